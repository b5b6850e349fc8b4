import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Loading, the sound question, Yes with the intro and then the menu music. */
public class StartTest extends GameTestSupport {

  @Test
  public void loadingFillsTheBarThenYesOpensTheMenuWithIntroThenMusic() throws Exception {
    assertTrue("progress seen " + maxLoadProgress, maxLoadProgress >= 90);
    assertEquals(14, GameMidlet.currentScene);
    assertEquals("Play with sound?", GameMidlet.getString(49));
    int[] screen = paintScreen();
    assertTrue("the title is drawn", countColor(screen, 0xFFFFFF, 0, GameMidlet.spriteData[5]) > 0);

    answerSoundQuestion(true);
    assertTrue(GameMidlet.getOptionFlag(1));
    int intro = GameMidlet.findSoundIndex(0);
    waitFor("the intro to play", () -> GameMidlet.playerStatus[intro] == 0);
    // The intro's time is up: its follow-up, the menu music, starts.
    GameMidlet.playerStopTime[intro] = System.currentTimeMillis();
    int music = GameMidlet.findSoundIndex(1);
    waitFor("the menu music", () -> GameMidlet.playerStatus[music] == 0);
  }
}
