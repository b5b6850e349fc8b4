/*
 * Before each test, starts level 1 with the saved-game flag cleared. The left softkey then pauses
 * it: scene 15 opens, the level music goes to status 3 and the game is saved. One test walks the
 * pause prompt and the game menu (scene 13) with its sub-scenes back to play. The other pauses
 * after a catch, quits, and checks that Continue restores the level's money, progress, bonus and
 * elapsed seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Pausing a level (which saves it), its menus, and continuing the saved game. */
public class PauseAndContinueTest extends GameTestSupport {

  @Before
  public void playLevelOne() throws Exception {
    toMainMenu();
    // With no saved game, two selects of text 56 reach the tutorial question, and SOFT2 answers it
    // the other way from PlayMenuTest's SOFT1, which leads to level 1.
    GameCanvas.savedGameFlag = 0;
    select(56);
    select(56);
    press(SOFT2);
    toPlay();
  }

  @Test
  public void pausePromptAndGameMenu() throws Exception {
    int music = GameMidlet.findSoundIndex(6);
    waitFor("the level music", () -> GameMidlet.playerStatus[music] == 0);
    press(SOFT1);
    assertTrue(canvas().paused);
    assertEquals(15, GameMidlet.currentScene);
    assertEquals(3, GameMidlet.playerStatus[music]);
    paintScreen();
    press(FIRE);
    assertFalse(canvas().paused);
    // Input is still off right after resuming, so the test waits for the music instead of pressing
    // again at once.
    assertFalse(GameMidlet.inputEnabled);
    waitFor("the music again", () -> GameMidlet.playerStatus[music] == 0);

    // hideNotify and showNotify, as the platform calls them when the MIDlet is interrupted, must
    // keep the prompt and the pause.
    canvas().hideNotify();
    assertEquals(15, GameMidlet.currentScene);
    canvas().showNotify();
    assertTrue("a game stays paused", canvas().paused);
    press(SOFT1);
    assertFalse(canvas().paused);

    press(SOFT2);
    assertTrue(canvas().paused);
    assertEquals(13, GameMidlet.currentScene);
    select(51);
    assertEquals("continue returns to the prompt", 15, GameMidlet.currentScene);
    press(SOFT2);
    select(48);
    assertEquals(18, GameMidlet.currentScene);
    press(SOFT2);
    assertEquals(13, GameMidlet.currentScene);
    select(67);
    assertEquals(5, GameMidlet.currentScene);
    press(SOFT2);
    select(57);
    assertEquals(7, GameMidlet.currentScene);
    // Two backs and FIRE bring the game from the help scene back to play, no longer paused.
    press(SOFT2, SOFT2, FIRE);
    assertEquals(32, GameCanvas.gameState);
    assertFalse(canvas().paused);
  }

  @Test
  public void continueResumesTheSavedLevel() throws Exception {
    catchFish();
    int money = GameCanvas.levelScore;
    // The bonus is given a known value by hand so that its restore can be checked exactly.
    GameCanvas.bonus = 7;
    waitFor("some seconds", () -> GameCanvas.stageCounter >= 1);
    press(SOFT1);
    int seconds = GameCanvas.stageCounter;
    assertEquals(1, GameCanvas.savedGameFlag);
    toMainMenu();
    assertEquals(-1, GameCanvas.gameState);

    // savedLevel is zeroed so that the level asserted below must come from what pausing stored.
    GameCanvas.savedLevel = 0;
    select(56);
    select(51);
    waitFor("the level's intro", () -> GameCanvas.gameState == 80);
    assertEquals(1, GameCanvas.currentLevel);
    assertEquals(money, GameCanvas.levelScore);
    assertEquals(money, GameCanvas.sessionScore);
    assertEquals(1, GameCanvas.progress);
    assertEquals(7, GameCanvas.bonus);
    assertEquals(seconds, GameCanvas.stageCounter);
    toPlay();
    // One more catch takes progress from the restored 1 to 2, which shows that play goes on from
    // the saved state.
    catchFish();
    assertEquals(2, GameCanvas.progress);
  }
}
