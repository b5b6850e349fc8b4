/*
 * Starts the menu music before each test, then checks looping, pausing with the canvas, priority
 * and grouped sounds. A playerStatus of 0 means a sound is playing. Tests change the shared
 * soundTable and option flags, then put them back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Menu music that loops and pauses with the game; sound priority and groups. */
public class SoundTest extends GameTestSupport {

  static int music;

  @Before
  public void menuMusic() throws Exception {
    toMainMenu();
    music = GameMidlet.findSoundIndex(1);
    // Stopping all sounds first makes sure that status 0 afterwards comes from this trigger alone.
    GameMidlet.stopAllSounds();
    GameMidlet.triggerSound(1);
    waitFor("the menu music", () -> GameMidlet.playerStatus[music] == 0);
  }

  @Test
  public void musicLoopsAndPausesWithTheGame() throws Exception {
    long end = GameMidlet.playerStopTime[music];
    // Moving the stop time to now ends the music's time; a restart sets a new stop time, which the
    // wait detects as later than end minus one second.
    GameMidlet.playerStopTime[music] = System.currentTimeMillis();
    waitFor("the music to start again", () -> GameMidlet.playerStopTime[music] > end - 1000);
    assertEquals(0, GameMidlet.playerStatus[music]);

    canvas().hideNotify();
    assertTrue(canvas().paused);
    // Hiding the canvas pauses the game and puts the music into status 3.
    assertEquals(3, GameMidlet.playerStatus[music]);
    canvas().showNotify();
    waitFor("the music to resume", () -> GameMidlet.playerStatus[music] == 0);
  }

  @Test
  public void onlyAHigherPriorityInterrupts() throws Exception {
    GameMidlet.setOptionFlag(3, 1);
    int low = GameMidlet.findSoundIndex(9), high = GameMidlet.findSoundIndex(27);
    GameMidlet.triggerSound(9);
    frames(4);
    // Sound 9 is not started while the music plays, because only a higher priority interrupts.
    assertTrue("equal priority does not start", GameMidlet.playerStatus[low] != 0);
    assertEquals(0, GameMidlet.playerStatus[music]);
    GameMidlet.triggerSound(27);
    waitFor("the higher sound", () -> GameMidlet.playerStatus[high] == 0);
    assertTrue("the music stops", GameMidlet.playerStatus[music] != 0);
    GameMidlet.setOptionFlag(1, 1);
  }

  @Test
  public void aGroupPlaysEachOfItsMembers() throws Exception {
    GameMidlet.setOptionFlag(3, 1);
    int a = GameMidlet.findSoundIndex(10), b = GameMidlet.findSoundIndex(11);
    // Giving both rows the same value 7 in column 5 groups them, so triggering 10 may start either
    // one.
    GameMidlet.soundTable[a][5] = 7;
    GameMidlet.soundTable[b][5] = 7;
    boolean playedA = false, playedB = false;
    // The member is picked per trigger, so up to 40 tries are made until each one has been seen
    // playing.
    for (int i = 0; i < 40 && !(playedA && playedB); i++) {
      GameMidlet.stopAllSounds();
      GameMidlet.triggerSound(10);
      waitFor("a member", () -> GameMidlet.playerStatus[a] == 0 || GameMidlet.playerStatus[b] == 0);
      playedA |= GameMidlet.playerStatus[a] == 0;
      playedB |= GameMidlet.playerStatus[b] == 0;
    }
    assertTrue(playedA && playedB);
    // soundTable is static, so -1 is restored for the other tests.
    GameMidlet.soundTable[a][5] = -1;
    GameMidlet.soundTable[b][5] = -1;
    GameMidlet.setOptionFlag(1, 1);
  }
}
