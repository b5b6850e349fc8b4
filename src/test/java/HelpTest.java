/*
 * Opens each help page from the help menu and compares the shown text with the expected lines or
 * with getString. It then calls getString directly with indexes in both locale files, past their
 * ends and in a file number beyond them; any unknown entry yields the empty string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The help pages, and the text they read from the two locale files. */
public class HelpTest extends GameTestSupport {

  @Before
  public void helpMenu() throws Exception {
    toMainMenu();
    select(57);
  }

  @Test
  public void helpOpensEachPage() throws Exception {
    select(59);
    assertTrue(sceneLines().startsWith("Walk along the pier"));
    press(SOFT2);
    select(58);
    String controls = sceneLines();
    String[] lines = {"LEFT: Walk left", "RIGHT: Walk right", "SELECT: Cast, strike", "DOWN: Hook down", "UP: Hook up",
        "SOFT1: Pause", "SOFT2: Game menu", "SELECT: Continue"};
    for (int i = 0; i < lines.length; i++) assertTrue(controls, controls.contains(lines[i]));
    press(SOFT2);

    // On the modes page each mode item opens scene 17, and its text must equal the string at the
    // index paired with it in texts.
    select(65738);
    int[] modes = {65741, 46, 65735, 65751};
    int[] texts = {65742, 65740, 65739, 65744};
    for (int m = 0; m < modes.length; m++) {
      select(modes[m]);
      assertEquals(17, GameMidlet.currentScene);
      assertEquals(GameMidlet.getString(texts[m]), sceneLines().trim());
      press(SOFT2);
    }
    press(SOFT2);

    // The fish list (scene 11) must hold exactly 20 items of type 101, counted over itemCount
    // groups of four ints; selecting one opens its page in scene 16.
    select(65745);
    int kinds = 0;
    for (int i = 0; i < GameMidlet.itemCount; i++) if (GameMidlet.scenes[11][i * 4 + 2] == 101) kinds++;
    assertEquals(20, kinds);
    select(95);
    assertEquals(16, GameMidlet.currentScene);
    assertTrue(sceneLines().startsWith("Roach Silver and common"));
  }

  @Test
  public void textIsLookedUpAcrossTheTwoFiles() {
    assertEquals("Fishing", GameMidlet.getString(0));
    assertEquals("Heaviest catch", GameMidlet.getString(65536));
    // An index carries the file in its high 16 bits and the entry in its low 16, so 65536 + 215 is
    // entry 215 of the second file and 2 << 16 names a third file.
    assertEquals("Tutorial", GameMidlet.getString(65536 + 215));
    assertEquals("", GameMidlet.getString(1));
    assertEquals("", GameMidlet.getString(65536 + 5000));
    assertEquals("", GameMidlet.getString(2 << 16));
  }
}
