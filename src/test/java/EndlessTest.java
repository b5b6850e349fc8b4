/*
 * Drives endless mode (level 32) from the play menu. A catch that reaches the goal raises
 * reachedLevel and the speed in modeSettings[1] and resets progress. Both the time-up end screen
 * and quitting must store sessionScore and the stage in bestScore and bestLevel, and the stored
 * values must survive a reload. A direct loadLevel check covers which modeSettings entries a
 * special level leaves as they were.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Endless stages, and the best money and stage at its end. */
public class EndlessTest extends GameTestSupport {

  @Before
  public void mainMenu() throws Exception {
    toMainMenu();
    // Bests are zeroed so that each test sees only its own values stored, since statics persist
    // across the class's tests.
    GameCanvas.bestScore = 0;
    GameCanvas.bestLevel = 0;
  }

  @Test
  public void eachGoalRaisesTheStageAndTimeUpKeepsTheBests() throws Exception {
    select(56);
    select(46);
    assertEquals(32, GameCanvas.currentLevel);
    toPlay();
    int speed = GameCanvas.modeSettings[1];
    // Progress is put one below the goal in modeSettings[0], so a single catch completes the
    // stage; the asserts then expect progress back at 0 and the speed one higher.
    GameCanvas.progress = GameCanvas.modeSettings[0] - 1;
    catchFish();
    assertEquals(1, GameCanvas.reachedLevel);
    assertEquals(0, GameCanvas.progress);
    assertEquals(speed + 1, GameCanvas.modeSettings[1]);
    GameCanvas.stageCounter = GameCanvas.modeSettings[2];
    waitFor("the end", () -> GameCanvas.gameState == 4);
    int money = GameCanvas.sessionScore;
    press(FIRE);
    assertEquals(0, GameMidlet.currentScene);
    assertEquals(money, GameCanvas.bestScore);
    assertEquals(1, GameCanvas.bestLevel);
    GameCanvas.bestScore = 0;
    GameCanvas.loadSavedGame();
    assertEquals(money, GameCanvas.bestScore);
  }

  @Test
  public void quittingKeepsTheBestsToo() throws Exception {
    select(56);
    select(46);
    toPlay();
    catchFish();
    int money = GameCanvas.sessionScore;
    // Quitting through the game menu, as toMainMenu does, must store the best money without
    // passing the end screen.
    toMainMenu();
    assertEquals(money, GameCanvas.bestScore);
  }

  @Test
  public void specialLevelsKeepWhatTheirCommandSet() {
    // modeSettings[3] and [11] are set by hand after resetGame; level 32 must keep them while
    // setting its goal to 5, and story level 5 must overwrite them.
    GameCanvas.resetGame();
    GameCanvas.modeSettings[3] = 20;
    GameCanvas.modeSettings[11] = 1;
    GameCanvas.loadLevel(32);
    assertEquals(20, GameCanvas.modeSettings[3]);
    assertEquals(1, GameCanvas.modeSettings[11]);
    assertEquals(5, GameCanvas.modeSettings[0]);
    GameCanvas.loadLevel(5);
    assertEquals("a story level sets every entry", 2, GameCanvas.modeSettings[3]);
    assertEquals(0, GameCanvas.modeSettings[11]);
  }
}
