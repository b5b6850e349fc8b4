/*
 * Opens the scores screen with preset values, checks its text, then resets through two SOFT1
 * presses and reloads to prove the zeros were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scores screen, and its reset. */
public class ScoresTest extends GameTestSupport {

  @Test
  public void scoresShowAndResetZeroesAndSaves() throws Exception {
    toMainMenu();
    GameMidlet.score = 120;
    GameCanvas.bestScore = 300;
    GameCanvas.bestLevel = 2;
    GameCanvas.bestChallengeResult = 57;
    select(61);
    String text = sceneLines();
    assertTrue(text, text.contains("Scores $120"));
    // bestLevel 2 shows as Level: 3, and bestChallengeResult 57 shows as 5 kg.
    assertTrue(text, text.contains("Endless $300 Level: 3"));
    assertTrue(text, text.contains("Challenge Heaviest catch 5 kg"));

    press(SOFT1);
    assertEquals(4, GameMidlet.currentScene);
    // The first SOFT1 moves to scene 4; the second returns to scene 3, where the zeroed score is
    // shown.
    press(SOFT1);
    assertEquals(3, GameMidlet.currentScene);
    assertTrue(sceneLines().contains("Scores $0"));
    GameCanvas.bestScore = 1;
    GameCanvas.loadSavedGame();
    assertEquals(0, GameCanvas.bestScore);
    assertEquals(0, GameCanvas.bestLevel);
    assertEquals(0, GameCanvas.bestChallengeResult);
    assertEquals(0, GameMidlet.score);
  }
}
