/*
 * Exercises the main menu entry with action 32000. With extra links it passes a transition
 * (gameState 9) to list scene 19; with extraCount 0 it opens the featured scene 12; with
 * configType 0, handleCommand(14, 0) opens the URL straight away. Opened links are seen through
 * the MicroEmulator messages that GameTestSupport collects, so each test clears them first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The more-games entry, its list and featured page, and its links. */
public class MoreGamesTest extends GameTestSupport {

  @Before
  public void mainMenu() throws Exception {
    toMainMenu();
    messages.removeAllElements();
  }

  @Test
  public void entryPassesATransitionToTheListWhoseSelectOpensTheLink() throws Exception {
    // findItemByAction finds items by their action, so this checks that the entry sits right after
    // Help without relying on a fixed index.
    assertEquals("the entry follows Help", GameMidlet.findItemByAction(0, 57) + 1, GameMidlet.findItemByAction(0, 32000));
    assertEquals("More games", GameMidlet.getItemText(0, GameMidlet.findItemByAction(0, 32000)));
    select(32000);
    waitFor("the list", () -> GameMidlet.currentScene == 19 && GameCanvas.loader == null);
    assertEquals(9, GameCanvas.gameState);
    assertEquals("Puzzle game", GameMidlet.getItemText(19, GameMidlet.sceneItem));
    paintScreen();
    press(SOFT1);
    waitFor("the link", () -> messages.toString().contains("http://localhost/games/puzzle"));
    assertEquals(19, GameMidlet.currentScene);
    press(SOFT2);
    assertEquals(0, GameMidlet.currentScene);
  }

  @Test
  public void withoutExtraLinksTheEntryOpensTheFeaturedPage() throws Exception {
    GameMidlet.extraCount = 0;
    select(32000);
    waitFor("the featured page", () -> GameMidlet.currentScene == 12 && GameCanvas.loader == null);
    // extraCount goes back to 2 as soon as the scene opens, because the static stays set for later
    // tests.
    GameMidlet.extraCount = 2;
    assertEquals(GameMidlet.strings[3], GameMidlet.getItemText(12, GameMidlet.sceneItem));
    press(SOFT1);
    waitFor("the link", () -> messages.toString().contains("http://localhost/games/featured"));
    press(SOFT2);
    assertEquals(0, GameMidlet.currentScene);
  }

  @Test
  public void typesZeroAndOneOpenTheLinkStraightFromTheEntry() throws Exception {
    // configType is 0 only for the handleCommand call and goes back to 2 right after it; the scene
    // stays 0, because the link opens without any list.
    GameMidlet.configType = 0;
    GameMidlet.platformUrl = "http://localhost/games/direct";
    GameMidlet.handleCommand(14, 0);
    GameMidlet.configType = 2;
    waitFor("the link", () -> messages.toString().contains("http://localhost/games/direct"));
    assertEquals(0, GameMidlet.currentScene);
  }
}
