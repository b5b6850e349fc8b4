import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The About screen shows the year, maker, title and the jar's version. */
public class AboutTest extends GameTestSupport {

  @Test
  public void aboutShowsYearMakerTitleAndVersion() throws Exception {
    toMainMenu();
    // select goes by text index. 64 is the text of the main menu item that opens About.
    select(64);
    String text = sceneLines();
    assertTrue(text, text.contains("(c) 2008, Made by the game's developers Fishing 1.0.0"));
  }
}
