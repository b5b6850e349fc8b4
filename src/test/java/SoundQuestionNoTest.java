import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** No opens the main menu silent, and the choice is stored. */
public class SoundQuestionNoTest extends GameTestSupport {

  @Test
  public void noOpensTheMenuSilent() throws Exception {
    answerSoundQuestion(false);
    assertTrue(GameMidlet.getOptionFlag(0));
    assertEquals(0, GameMidlet.readRecord(1)[1]);
    frames(4);
    for (int i = 0; i < GameMidlet.soundCount; i++) {
      assertTrue("sound " + i + " plays", GameMidlet.playerStatus[i] != 0);
    }
  }
}
