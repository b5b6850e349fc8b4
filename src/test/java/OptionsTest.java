/*
 * Opens the options scene (5) and picks radio items. Picking an item changes only its own pair in
 * itemChecked. Save writes the choice to record 1 and either stops every player or restarts the
 * menu music, and Cancel brings back the stored flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The options, their radio groups, Save with the music and Cancel. */
public class OptionsTest extends GameTestSupport {

  @Before
  public void mainMenu() throws Exception {
    toMainMenu();
  }

  @Test
  public void saveKeepsTheChoiceAndStopsOrStartsTheMusic() throws Exception {
    // The player index for sound id 1 is looked up first, so that after sound is turned back on
    // the test can wait for that player to reach status 0, the status the waits in these tests
    // treat as playing.
    int music = GameMidlet.findSoundIndex(1);
    select(67);
    // itemChecked follows the type 103 items: sound off, on, vibration on, off.
    assertArrayEquals(new byte[]{2, 1, 1, 2}, GameMidlet.itemChecked);
    select(72);
    assertArrayEquals("only the sound group changes", new byte[]{1, 2, 1, 2}, GameMidlet.itemChecked);
    press(SOFT1);
    assertEquals(0, GameMidlet.currentScene);
    assertTrue(GameMidlet.getOptionFlag(0));
    // Byte 1 of record 1 holds the sound choice: 0 after choosing off here, and 1 after choosing
    // on below.
    assertEquals(0, GameMidlet.readRecord(1)[1]);
    for (int i = 0; i < GameMidlet.soundCount; i++) assertTrue(GameMidlet.playerStatus[i] != 0);

    select(67);
    select(70);
    press(SOFT1);
    assertTrue(GameMidlet.getOptionFlag(1));
    assertEquals(1, GameMidlet.readRecord(1)[1]);
    waitFor("the menu music", () -> GameMidlet.playerStatus[music] == 0);
  }

  @Test
  public void cancelRestoresTheStoredChoice() throws Exception {
    select(67);
    select(83);
    // Picking text 83 clears flag 4 at once, before any save, so that Cancel has a change to undo.
    assertFalse(GameMidlet.getOptionFlag(4));
    press(SOFT2);
    assertEquals(0, GameMidlet.currentScene);
    assertTrue(GameMidlet.getOptionFlag(4));
  }
}
