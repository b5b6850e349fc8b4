import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the game thread, the sound thread and the MIDlet. */
public class ExitTest extends GameTestSupport {

  @Test
  public void exitEndsTheMidlet() throws Exception {
    toMainMenu();
    select(50);
    // The join is bounded, so a game thread that never ends fails the assert instead of hanging
    // the test.
    canvas().thread.join(2000);
    assertFalse(canvas().thread.isAlive());
    assertFalse(SoundThread.running);
    assertTrue(MIDletBridge.getCurrentMIDlet() != GameMidlet.midletInstance);
  }
}
