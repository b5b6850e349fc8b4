/*
 * Plays story levels through the game's state machine, moving from the level intro (state 80) to
 * level complete (48), time up (4) or the all-done screen (7). Before each test it starts level 1
 * from the main menu with no saved game. The tests move the hook, catch fish and check the score,
 * bonus, unlocks and saved-game fields, then check which scene or level follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A story level from its intro to level complete, time up and the all-done screen. */
public class StoryLevelTest extends GameTestSupport {

  @Before
  public void levelOne() throws Exception {
    toMainMenu();
    // With no saved game, the two selections reach scene 21 directly and skip the saved-game
    // warning.
    GameCanvas.savedGameFlag = 0;
    select(56);
    select(56);
    assertEquals(21, GameMidlet.currentScene);
    press(SOFT2);
    waitFor("the intro", () -> GameCanvas.gameState == 80);
  }

  @Test
  public void aLevelIsPlayedToItsGoalAndOnToTheNext() throws Exception {
    assertEquals(1, GameCanvas.currentLevel);
    assertTrue(GameCanvas.stateText().startsWith("Level 1\nQuiet morning\n\nGoal: 3 fish\nTime: 60"));
    // Starting the level marks a saved game at once.
    assertEquals(1, GameCanvas.savedGameFlag);
    waitFor("the intro music", () -> GameMidlet.playerStatus[GameMidlet.findSoundIndex(4)] == 0);
    toPlay();
    waitFor("the level music", () -> GameMidlet.playerStatus[GameMidlet.findSoundIndex(6)] == 0);
    paintScreen();

    int x = GameCanvas.playerX;
    hold(RIGHT, 5);
    assertTrue(GameCanvas.playerX > x);
    press(FIRE);
    // FIRE casts the line: hookState 1 while it flies, then 2 once it splashes into the water.
    assertEquals(1, GameCanvas.hookState);
    waitFor("the splash", () -> GameCanvas.hookState == 2 && GameCanvas.splashCount > 0);
    // No fish may bite while the hook is moved: a biting fish holds it.
    int maxFish = GameCanvas.modeSettings[3];
    GameCanvas.modeSettings[3] = 0;
    for (int i = 0; i < GameCanvas.fishY.length; i++) GameCanvas.fishY[i] = -1000;
    waitFor("no bite", () -> GameCanvas.bitingFish < 0);
    int y = GameCanvas.hookY;
    hold(DOWN, 5);
    int lower = GameCanvas.hookY;
    assertTrue(lower > y);
    hold(UP, 3);
    assertTrue(GameCanvas.hookY < lower);
    // The fish limit is put back so that catchFish can get bites again.
    GameCanvas.modeSettings[3] = maxFish;

    catchFish();
    assertEquals(1, GameCanvas.progress);
    // The first fish earns at least 10, and sessionScore and levelScore are equal because this is
    // the first level.
    assertTrue(GameCanvas.sessionScore >= 10 && GameCanvas.sessionScore == GameCanvas.levelScore);
    assertTrue(GameCanvas.challengeResult >= 10);
    paintScreen();
    catchFish();
    catchFish();

    // The goal is 3 fish, so the third catch completes the level.
    waitFor("level complete", () -> GameCanvas.gameState == 48);
    int seconds = GameCanvas.stageCounter;
    // The bonus is 5 per second left of 60: with stageCounter 20 it is 200.
    assertEquals((60 - seconds) * 5, GameCanvas.bonus);
    assertEquals(2, GameCanvas.unlockedLevels);
    GameCanvas.unlockedLevels = 1;
    // Resetting unlockedLevels and reloading proves the unlock was written to the store.
    GameCanvas.loadSavedGame();
    assertEquals("unlock saved", 2, GameCanvas.unlockedLevels);
    int money = GameCanvas.sessionScore;
    press(FIRE);
    waitFor("level 2", () -> GameCanvas.gameState == 80 && GameCanvas.currentLevel == 2);
    // Money carries into level 2, while progress starts again at 0.
    assertEquals(money, GameCanvas.sessionScore);
    assertEquals(0, GameCanvas.progress);
    assertEquals(2, GameCanvas.savedLevel);
  }

  @Test
  public void timeUpEndsTheRunAndKeepsTheSavedGameForLevelSelect() throws Exception {
    GameCanvas.unlockedLevels = 2;
    toPlay();
    catchFish();
    // A stageCounter of 60 reaches the level's 60-second limit, which ends the run.
    GameCanvas.stageCounter = 60;
    waitFor("game over", () -> GameCanvas.gameState == 4);
    assertEquals(GameCanvas.sessionScore, GameMidlet.score);
    assertEquals(1, GameCanvas.savedGameFlag);
    press(FIRE);
    assertEquals(0, GameMidlet.currentScene);
    assertEquals(-1, GameCanvas.gameState);
    assertTrue(GameMidlet.inputEnabled);

    select(56);
    select(56);
    // The saved game is still marked, so the same two selections now reach the warning, scene 2,
    // instead of scene 21.
    assertEquals("the saved-game warning", 2, GameMidlet.currentScene);
    press(SOFT1);
    assertEquals("level select", 20, GameMidlet.currentScene);
    // With two levels unlocked, DOWN moves to the second entry and FIRE starts level 2.
    press(DOWN, FIRE);
    waitFor("level 2", () -> GameCanvas.gameState == 80 && GameCanvas.currentLevel == 2);
  }

  @Test
  public void afterLevel30TheAllDoneScreen() throws Exception {
    GameCanvas.currentLevel = 30;
    GameCanvas.changeState(48);
    press(FIRE);
    // After level 30, FIRE leads to state 7 instead of another level.
    assertEquals(7, GameCanvas.gameState);
    assertEquals(1, GameCanvas.savedGameFlag);
    paintScreen();
    press(FIRE);
    assertEquals(0, GameMidlet.currentScene);
  }
}
