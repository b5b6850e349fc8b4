/*
 * Drives the menu scenes by keys from the main menu and checks what GameMidlet keeps for them. It
 * covers the item texts and title pixels of each scene on a painted screen, and the full-width bar
 * drawn when the check-box sprite has no image. It also covers cursor wrapping past hidden items,
 * cursor restore on back, scrolling of long text, sliding of a narrow text box, and the softkey
 * states of each scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Titles and items, cursor moves, select, back, scrolling and sliding text. */
public class MenuTest extends GameTestSupport {

  @Before
  public void mainMenu() throws Exception {
    toMainMenu();
  }

  @Test
  public void everySceneShowsItsTitleAndItems() throws Exception {
    // Each path of text indexes, selected from the main menu, is paired by position with the scene
    // number it must reach; the empty path checks the main menu itself.
    int[][] paths = {{}, {56}, {61}, {67}, {57}, {57, 59}, {57, 58}, {57, 65738}, {57, 65738, 65741},
        {57, 65745}, {57, 65745, 95}, {64}};
    int[] scenes = {0, 1, 3, 5, 7, 8, 9, 10, 17, 11, 16, 6};
    for (int p = 0; p < paths.length; p++) {
      toMainMenu();
      for (int i = 0; i < paths[p].length; i++) select(paths[p][i]);
      assertEquals(scenes[p], GameMidlet.currentScene);
      int[] items = GameMidlet.scenes[GameMidlet.currentScene];
      int[] screen = paintScreen();
      // Scene data holds four ints per item, with the text index at offset 0 and the type at
      // offset 2.
      for (int i = 0; i < items.length / 4; i++) {
        int type = items[i * 4 + 2];
        String what = "scene " + scenes[p] + " item " + i;
        // Types 10 and 11 with a text index are titles: their text must not be empty, and some
        // pixel of colors[2] must appear in the rows above spriteData[5].
        if ((type == 10 || type == 11) && items[i * 4] >= 0) {
          assertFalse(what, GameMidlet.itemTexts[i].isEmpty());
          assertTrue(what + " title drawn", countColor(screen, GameCanvas.colors[2], 0, GameMidlet.spriteData[5]) > 0);
        }
        // Types 100 to 149 lie inside the 100 to 199 range that itemWithText treats as selectable,
        // and each must have text.
        if (type > 99 && type < 150) assertFalse(what, GameMidlet.itemTexts[i].isEmpty());
      }
      if (GameMidlet.itemLines != null) assertFalse(sceneLines().trim().isEmpty());
    }
  }

  @Test(timeout = 10000)
  public void selectedItemIsBarredWithoutTheCheckBoxImage() throws Exception {
    // The image and cell width are saved so the finally block can restore them, because later
    // tests paint with them.
    Image box = GameMidlet.spriteImages[1];
    short width = GameMidlet.spriteData[14];
    // What loading leaves when sprite 1 has no image: no image and no cell width.
    GameMidlet.spriteImages[1] = null;
    GameMidlet.spriteData[14] = 0;
    try {
      int[] screen = paintScreen();
      boolean barAcross = false;
      for (int y = 0; y < GameCanvas.screenHeight; y++) {
        // A row only counts when every pixel across the screen width has the bar colour, which
        // means the bar spans the whole screen.
        barAcross |= countColor(screen, 0x517FBE, y, y + 1) == GameCanvas.screenWidth;
      }
      assertTrue(barAcross);
    } finally {
      GameMidlet.spriteImages[1] = box;
      GameMidlet.spriteData[14] = width;
    }
  }

  @Test
  public void cursorWrapsAndSkipsWhatIsNotSelectable() throws Exception {
    select(56);
    // No saved game: Continue (item 1) is hidden, so the cursor starts on item 2.
    assertEquals(2, GameMidlet.sceneItem);
    // Up from the first shown item wraps to the last one, item 5, and down from there wraps back
    // to item 2.
    press(UP);
    assertEquals(5, GameMidlet.sceneItem);
    press(DOWN);
    assertEquals(2, GameMidlet.sceneItem);
    press(DOWN);
    assertEquals(3, GameMidlet.sceneItem);
  }

  @Test
  public void backReturnsToTheCursorAndScroll() throws Exception {
    // The cursor position of the Help item is read before leaving, because backing out must
    // restore exactly that item.
    int help = GameMidlet.findItemByAction(0, 57);
    select(57);
    select(58);
    assertEquals(9, GameMidlet.currentScene);
    press(SOFT2);
    assertEquals(7, GameMidlet.currentScene);
    assertEquals(GameMidlet.findItemByAction(7, 58), GameMidlet.sceneItem);
    press(SOFT2);
    assertEquals(0, GameMidlet.currentScene);
    assertEquals(help, GameMidlet.sceneItem);
  }

  @Test
  public void longTextScrollsAndLongItemSlides() throws Exception {
    select(57);
    select(59);
    // Two DOWN presses on the long help page move the text up to a negative scrollOffset; two UP
    // presses must bring it back to exactly 0.
    press(DOWN, DOWN);
    assertTrue(GameMidlet.scrollOffset < 0);
    press(UP, UP);
    assertEquals(0, GameMidlet.scrollOffset);

    // Box 3 is free: a one-line box narrower than its text slides by its step each frame.
    canvas().setTextBox(3, 0, 0, 30, 20, 256 | 20);
    canvas().setTextBoxScroll(3, -2, 0);
    Image image = Image.createImage(60, 20);
    // With a step of -2, two draws of the same too-wide text leave the offset in textBoxes[3][11]
    // at -4, one step for each draw.
    canvas().drawTextBox("a line far wider than the box", 3, 2, image.getGraphics(), 3, 0, 0);
    canvas().drawTextBox("a line far wider than the box", 3, 2, image.getGraphics(), 3, 0, 0);
    assertEquals(-4, GameCanvas.textBoxes[3][11]);
  }

  @Test
  public void softkeysDefaultToSelectAndBack() throws Exception {
    assertEquals(1, GameMidlet.leftSoftkeyState);
    assertEquals("Select", GameMidlet.leftSoftkeyText);
    // The main menu's right softkey state is -1, unlike the 2 (Back) that a submenu gets.
    assertEquals(-1, GameMidlet.rightSoftkeyState);
    select(57);
    assertEquals(1, GameMidlet.leftSoftkeyState);
    assertEquals(2, GameMidlet.rightSoftkeyState);
    assertEquals("Back", GameMidlet.rightSoftkeyText);
    press(SOFT2);
    select(67);
    // The options scene's own softkeys: save and cancel.
    assertEquals(15, GameMidlet.leftSoftkeyState);
    assertEquals(16, GameMidlet.rightSoftkeyState);
  }
}
