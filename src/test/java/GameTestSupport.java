import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the MIDlet headless in the test JVM, as MicroEmulator runs it (one MIDlet a JVM, so
 * one a test class), and drives it by the phone's keys.
 */
public abstract class GameTestSupport {

  /**
   * Key codes the canvas receives for the phone's keys.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
  static int maxLoadProgress = 0;
  /** The messages MicroEmulator shows, among them the URLs of platformRequest. */
  static final Vector messages = new Vector();

  @BeforeClass
  public static void startMidlet() throws Exception {
    // Only one MIDlet runs in a JVM. Later classes in the same JVM reuse the one already started.
    if (GameMidlet.gameCanvas != null) return;
    Message.addListener((level, title, text, t) -> messages.addElement(title + " " + text));
    // The built jar's manifest serves as the JAD for the MIDlet's properties.
    String jad = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
    Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad, "GameMidlet"});
    long end = System.currentTimeMillis() + 20000;
    // The start is done when scene 14, the sound question, is up and no transition runs. Meanwhile
    // the highest load progress seen is recorded.
    while (GameMidlet.currentScene != 14 || GameCanvas.loader != null) {
      SceneTransition loader = GameCanvas.loader;
      if (loader != null) maxLoadProgress = Math.max(maxLoadProgress, loader.progress);
      if (System.currentTimeMillis() > end) fail("the sound question did not open");
      Thread.sleep(1);
    }
    frames(2);
  }

  static GameCanvas canvas() {
    return GameMidlet.gameCanvas;
  }

  /** Presses and releases a key, then lets the game thread handle it and paint. */
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      // Press and release are both sent before waiting. The key counts as handled when the queue
      // is empty and no transition is running.
      canvas().keyPressed(key);
      canvas().keyReleased(key);
      waitFor("the key to be handled", () -> GameCanvas.keyQueue.isEmpty() && GameCanvas.loader == null);
      frames(3);
    }
  }

  static void frames(int n) throws Exception {
    // n frames plus 20 ms of slack. With a 100 ms base, frames(3) sleeps 320 ms.
    Thread.sleep(n * GameCanvas.timeScaleBase + 20);
  }

  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      Thread.sleep(5);
    }
  }

  /** From the sound question, Yes (sound on) or No. */
  static void answerSoundQuestion(boolean yes) throws Exception {
    press(yes ? SOFT1 : SOFT2);
    waitFor("the main menu", () -> GameMidlet.currentScene == 0);
  }

  /** Back to the main menu by keys: back, or a running game's menu and Quit. */
  static void toMainMenu() throws Exception {
    if (GameMidlet.currentScene == 14) answerSoundQuestion(true);
    // At most 12 steps. It stops only on the main menu with an empty scene stack and input
    // enabled.
    for (int i = 0; i < 12 && (GameMidlet.currentScene != 0 || !GameMidlet.sceneStack.isEmpty() || !GameMidlet.inputEnabled); i++) {
      int scene = GameMidlet.currentScene, back = GameMidlet.rightSoftkeyState;
      // With input disabled, SOFT2 is pressed. Scene 13 is left by item 48, and scenes 18 and 21
      // by SOFT1.
      if (!GameMidlet.inputEnabled) press(SOFT2);
      else if (scene == 13) select(48);
      else if (scene == 18 || scene == 21) press(SOFT1);
      else if (scene == 15 || back == 2 || back == 16 || back == 19) press(SOFT2);
      else fail("no way back from scene " + scene);
    }
    assertTrue(GameMidlet.currentScene == 0 && GameMidlet.inputEnabled);
  }

  /** Moves the cursor down to the item with this text index and selects it. */
  static void select(int textIndex) throws Exception {
    int item = itemWithText(textIndex);
    assertTrue("no item " + textIndex + " in scene " + GameMidlet.currentScene, item >= 0);
    // At most 40 presses. The cursor wraps, so DOWN alone reaches any selectable item.
    for (int i = 0; i < 40 && GameMidlet.sceneItem != item; i++) press(DOWN);
    assertTrue("cursor did not reach item " + textIndex, GameMidlet.sceneItem == item);
    press(FIRE);
  }

  /** The selectable item of the current scene with this text index, or -1. */
  static int itemWithText(int textIndex) {
    int[] items = GameMidlet.scenes[GameMidlet.currentScene];
    for (int i = 0; i < items.length / 4; i++) {
      // A scene stores 4 ints per item: text index first, type third. Types 100 to 199 are
      // selectable. The item number is returned, not its text.
      if (items[i * 4] == textIndex && items[i * 4 + 2] > 99 && items[i * 4 + 2] < 200) return i;
    }
    return -1;
  }

  /** From the intro or get-ready screen on to play (state 32). */
  static void toPlay() throws Exception {
    if (GameCanvas.gameState == 80) press(FIRE);
    waitFor("play", () -> GameCanvas.gameState == 32);
  }

  /** Casts if the hook is at the rod, brings a fish to the hook, and strikes once it bites. */
  static void catchFish() throws Exception {
    waitForBite();
    press(FIRE);
  }

  static void waitForBite() throws Exception {
    // A hook state of 0 means the hook is at the rod, so FIRE casts it.
    if (GameCanvas.hookState == 0) press(FIRE);
    waitFor("the hook in the water", () -> GameCanvas.hookState == 2);
    waitFor("a fish", () -> GameCanvas.fishCount > 0);
    // Puts the first fish on the hook in state 0, so it bites without waiting for it to swim
    // there.
    GameCanvas.fishState[0] = 0;
    GameCanvas.fishX[0] = GameCanvas.hookX;
    GameCanvas.fishY[0] = GameCanvas.hookY;
    waitFor("a bite", () -> GameCanvas.bitingFish >= 0);
  }

  static void hold(int key, int frames) throws Exception {
    canvas().keyPressed(key);
    frames(frames);
    canvas().keyReleased(key);
    frames(1);
  }

  /** The whole screen as the canvas paints it now. */
  static int[] paintScreen() {
    int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
    Image image = Image.createImage(w, h);
    // Paints into an offscreen image so the pixels can be read back.
    canvas().paint(image.getGraphics());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    return rgb;
  }

  /** How many pixels of the screen's rows from top to bottom have this colour. */
  static int countColor(int[] screen, int color, int top, int bottom) {
    int n = 0;
    // Rows from top up to but not including bottom. (y, y+1) counts a single row.
    for (int i = top * GameCanvas.screenWidth; i < bottom * GameCanvas.screenWidth; i++) {
      // The alpha byte is masked off before comparing.
      if ((screen[i] & 0xFFFFFF) == color) n++;
    }
    return n;
  }

  static String joined(String[] lines) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < lines.length; i++) {
      // Null lines are skipped. Each line is followed by a space, so callers trim before comparing
      // whole text.
      if (lines[i] != null) b.append(lines[i]).append(' ');
    }
    return b.toString();
  }

  /** The text of a scene's lines item (type 151 or 153) as the list shows it. */
  static String sceneLines() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; GameMidlet.itemLines != null && i < GameMidlet.itemLines.length; i++) {
      b.append(joined(GameMidlet.itemLines[i]));
    }
    return b.toString();
  }
}
