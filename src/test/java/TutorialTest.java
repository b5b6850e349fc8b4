/*
 * Plays the tutorial's hints in order and checks where each of its two entry paths leads
 * afterwards. playTutorial holds the shared play-through: cast, wait for a bite, strike, then
 * catch the remaining fish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The tutorial's hints, and its two ends. */
public class TutorialTest extends GameTestSupport {

  @Before
  public void mainMenu() throws Exception {
    toMainMenu();
    GameCanvas.savedGameFlag = 0;
  }

  /**
   * The tutorial runs as level 31.
   */
  static void playTutorial() throws Exception {
    assertEquals(31, GameCanvas.currentLevel);
    toPlay();
    assertEquals("SELECT: cast the line", GameCanvas.stateText());
    press(FIRE);
    waitFor("the hook in the water", () -> GameCanvas.hookState == 2);
    assertTrue(GameCanvas.stateText().startsWith("Wait for a bite"));
    waitForBite();
    assertEquals("SELECT: strike now!", GameCanvas.stateText());
    press(FIRE);
    // The strike lands the first fish, so the count starts at 1: with modeSettings[0] at 3, two
    // more fish are caught.
    for (int i = 1; i < GameCanvas.modeSettings[0]; i++) catchFish();
  }

  @Test
  public void fromThePlayMenuItEndsInTheMainMenu() throws Exception {
    // Entered from the play menu, the tutorial returns to the main menu.
    select(56);
    select(65751);
    playTutorial();
    waitFor("the main menu", () -> GameMidlet.currentScene == 0 && GameMidlet.inputEnabled);
    assertEquals(-1, GameCanvas.gameState);
  }

  @Test
  public void fromTheTutorialQuestionItEndsInLevelOne() throws Exception {
    select(56);
    select(56);
    // Entered through SOFT1 at the tutorial question, it goes on into level 1.
    press(SOFT1);
    playTutorial();
    waitFor("level 1", () -> GameCanvas.gameState == 80 && GameCanvas.currentLevel == 1);
  }
}
