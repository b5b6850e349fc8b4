/*
 * Checks the play menu (scene 1) against the saved-game flag and the unlocked levels. Without a
 * save, Continue has type -1 and New game goes straight to the tutorial question (21). With a
 * save, New game warns first (scene 2) and then goes to the question when one level is unlocked,
 * or to level select (20) when more are. The level select cursor covers only unlocked levels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The play menu, the new-game warning, level select and the tutorial question. */
public class PlayMenuTest extends GameTestSupport {

  @Before
  public void mainMenu() throws Exception {
    toMainMenu();
  }

  @Test
  public void continueOnlyWithASavedGameAndNewGameWarnsThenChoosesTheLevel() throws Exception {
    GameCanvas.savedGameFlag = 0;
    select(56);
    // scenes[1][6] is item 1's type (four ints per item, type at offset 2): -1 hides Continue, and
    // 102 shows it.
    assertEquals(-1, GameMidlet.scenes[1][6]);
    select(56);
    assertEquals("no saved game: the tutorial question", 21, GameMidlet.currentScene);
    press(SOFT1);
    // Yes to the question starts the tutorial, level 31, in gameState 17.
    waitFor("the tutorial", () -> GameCanvas.gameState == 17 && GameCanvas.currentLevel == 31);
    toMainMenu();

    GameCanvas.savedGameFlag = 1;
    GameCanvas.unlockedLevels = 1;
    select(56);
    assertEquals(102, GameMidlet.scenes[1][6]);
    select(56);
    assertEquals("the warning", 2, GameMidlet.currentScene);
    press(SOFT1);
    assertEquals(21, GameMidlet.currentScene);
    toMainMenu();
    GameCanvas.unlockedLevels = 3;
    select(56);
    select(56);
    press(SOFT1);
    assertEquals(20, GameMidlet.currentScene);
  }

  @Test
  public void levelSelectPicksOnlyUnlockedLevels() throws Exception {
    GameCanvas.savedGameFlag = 1;
    GameCanvas.unlockedLevels = 3;
    select(56);
    select(56);
    press(SOFT1);
    assertEquals(20, GameMidlet.currentScene);
    assertEquals(1, GameMidlet.sceneItem);
    press(UP);
    assertEquals("wraps to the last unlocked level", 3, GameMidlet.sceneItem);
    press(DOWN);
    assertEquals(1, GameMidlet.sceneItem);
    // Item 4, past the three unlocked levels, has type -1, so the cursor never reaches it.
    assertEquals(-1, GameMidlet.scenes[20][4 * 4 + 2]);
    press(FIRE);
    assertEquals("level 1 asks the tutorial question", 21, GameMidlet.currentScene);
    toMainMenu();
    select(56);
    select(56);
    // One press call accepts the warning, moves the cursor to level 2 and picks it; a level picked
    // this way starts with sessionScore 0.
    press(SOFT1, DOWN, FIRE);
    waitFor("level 2", () -> GameCanvas.gameState == 80 && GameCanvas.currentLevel == 2);
    assertEquals(0, GameCanvas.sessionScore);
  }
}
