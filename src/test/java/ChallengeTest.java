/*
 * Plays challenge mode (level 33, no goal) from the play menu through two catches to the end of
 * its time. It checks that the largest challengeResult becomes bestChallengeResult, that the value
 * survives a reload of the saved game, and that the scene reached by select(61) shows it in whole
 * kilograms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The heaviest fish within the time, kept as the heaviest catch. */
public class ChallengeTest extends GameTestSupport {

  @Test
  public void theHeaviestCatchIsKept() throws Exception {
    toMainMenu();
    // Zeroed first so the later equality proves this run stored its result, since the MIDlet's
    // statics carry over between tests.
    GameCanvas.bestChallengeResult = 0;
    select(56);
    select(65735);
    assertEquals(33, GameCanvas.currentLevel);
    assertEquals("no goal", 0, GameCanvas.modeSettings[0]);
    toPlay();
    catchFish();
    int first = GameCanvas.challengeResult;
    assertTrue(first >= 10);
    catchFish();
    assertTrue(GameCanvas.challengeResult >= first);
    paintScreen();
    // Setting stageCounter to the time limit held in modeSettings[2] ends the round at once
    // instead of waiting it out.
    GameCanvas.stageCounter = GameCanvas.modeSettings[2];
    waitFor("the end", () -> GameCanvas.gameState == 4);
    int heaviest = GameCanvas.challengeResult;
    press(FIRE);
    assertEquals(heaviest, GameCanvas.bestChallengeResult);
    // Clearing the field before loadSavedGame shows that the value comes back from stored data and
    // not from the live field.
    GameCanvas.bestChallengeResult = 0;
    GameCanvas.loadSavedGame();
    assertEquals(heaviest, GameCanvas.bestChallengeResult);
    select(61);
    // The result is kept in tenths, so integer division gives the shown weight: a result of 57
    // would read "5 kg".
    assertTrue(sceneLines().contains("Heaviest catch " + heaviest / 10 + " kg"));
  }
}
