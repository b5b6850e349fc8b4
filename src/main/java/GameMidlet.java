/*
 * Runs the game's MIDlet shell and menu engine, holding its state in static fields shared with
 * GameCanvas, SoundThread and SceneTransition. The constructor records the instance that
 * openResource and the /mi, /ldf, /s and /gt loaders read through, creates the canvas, loads
 * colours and fonts, starts the canvas thread, loads option flags and creates a SceneTransition.
 * Menus are scenes stored as flat arrays of four-int items: handleCommand and activateItem call
 * enterScene, which runs loadSceneItems, layoutScene and layoutAllItems, and paintSceneType draws
 * through paintItems and layoutItem. Sounds pass from triggerSound through requestSound or the
 * SoundThread queue to playSound, backed by rows of soundTable and MMAPI players. Option flags
 * persist as record 1 through writeRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements CommandListener, PlayerListener {

  /**
   * Each separator found by wrapText stays attached to the end of the word it closes, so spaces,
   * punctuation and '\n' survive into the wrapped lines.
   */
  public static char[] wordSeparators = new char[]{'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
  /**
   * Shared by randomInRange and randomInt, which clear the sign bit of nextInt before taking a
   * remainder.
   */
  public static final Random random = new Random();
  /**
   * Six colours, filled only in the configuration type 2 branch of loadConfig, each from four
   * big-endian bytes; paintFrame uses entries 0 to 2 and type 104 items use entries 3 to 5.
   */
  public static int[] colorPalette;

  /**
   * Address handed to platformRequest: read literally for configuration type 0, looked up as a
   * named application property for type 1, and for type 2 replaced on each activation by the
   * string the selected item points at.
   */
  public static String platformUrl;
  /**
   * Slot 0 holds the title from /mi; configuration type 2 then fills slots from 1 with menu
   * entries in threes and, after them, extras in pairs. Scene items refer to slot n through the
   * text index 32000 + n.
   */
  public static String[] strings;
  /**
   * Stays -1 when /mi is absent or its type byte is not a digit, which leaves every type-specific
   * step of loadConfig skipped.
   */
  public static int configType;
  /**
   * Number of three-string menu entries read from /mi; it fixes where the extra pairs start, at
   * slot 1 + 3 * menuCount.
   */
  public static int menuCount = 0;
  public static int spareCounter = 0;
  public static int extraCount = 0;
  /**
   * Loaded by layoutScene for scene 19 and dropped by command 19; paintFrame draws the default
   * splash and its text only while this is non-null.
   */
  public static Image splashImage = null;
  /**
   * One image split into six equal-width cells; paintSoftkeyBar and paintFrame show a single cell
   * at a time by clipping to it and shifting the whole strip.
   */
  public static Image softkeyIcons = null;

  /**
   * Colour count read from resource c by readColorPalette; -1 until that read succeeds.
   */
  int listLength = -1;
  /**
   * Outcome of the last readRecord or writeRecord: 0 for success, -1 for an error, -2 when
   * writeRecord finds too little space or gets RecordStoreNotFoundException.
   */
  static int recordStatus = 0;
  /**
   * Reused across saves: resetRecordBuffer empties it instead of reallocating, and
   * flushRecordBuffer writes its whole contents as one record.
   */
  static ByteArrayOutputStream recordBuffer;
  static DataOutputStream recordOut;
  /**
   * Created by openRecordForRead over record 1; they keep their previous streams when that record
   * cannot be read.
   */
  static ByteArrayInputStream recordBytesIn;
  static DataInputStream recordIn;

  /**
   * Each name becomes the middle part of a locale file name, /<locale>.<name>.lng; the same index
   * selects localeFlags, localeLoaded and localeStrings and is carried in bits 16 to 23 of a
   * getString index.
   */
  static String[] localeNames = {"MAIN","MAIN_LARGE"};
  /**
   * Load policy per table: 1 makes loadAllLocales load it, 4 leaves it for getString to load on
   * first use, and another non-zero value loads it only while localeLoaded is set.
   */
  static byte[] localeFlags = {1,1};
  static boolean[] localeLoaded = new boolean[localeNames.length];
  static String[][] localeStrings = new String[localeNames.length][];
  /**
   * Raw bytes of the locale file being parsed; they exist only while loadLocale runs
   * readLocaleString and are nulled in its finally block.
   */
  static byte[] localeData;
  /**
   * Mode byte from /ldf that drives selectLocale: 0 means no locales, 1 always uses defaultLocale,
   * 2 uses the requested name as is, 3 maps it through localeTable; readLocaleString returns a
   * placeholder in mode 0.
   */
  static byte localeMode = 0;
  static String defaultLocale = "";
  /**
   * Rows of {requested name, file name part}, read only in mode 3.
   */
  static String[][] localeTable = null;
  static String currentLocale = "";

  /**
   * Rows of eight ints built by loadSoundTable: sound id, resource id in /s, index into mimeTypes,
   * priority, flag bits, variant group (-1 for none), follow-on sound id and duration in
   * milliseconds.
   */
  public static int[][] soundTable=null;

  /**
   * One slot per soundTable row; a row whose resource is already loaded for another row leaves its
   * own slot empty and plays that row's player.
   */
  public static Object[] players;
  /**
   * Per row, entries 0 to 2 hold the sound id, the resource id and the index of the row whose
   * player is used; -1 in each means nothing is prepared.
   */
  public static int[][] playerState;
  /**
   * Per-row status: -1 none, 0 started, 1 stopped, 2 finished, 3 paused by pauseAllSounds, 4
   * triggered but not yet started. playSound compares priorities only against rows at 0.
   */
  public static byte[] playerStatus;
  /**
   * Sound id saved by pauseAllSounds so resumeAllSounds can trigger it again.
   */
  public static int[] playerQueued;
  /**
   * Millisecond time at which a row's sound should end, set by playSound when nativeLoop is on and
   * pushed forward by resumeAllSounds by the paused span.
   */
  public static long[] playerStopTime;
  public static short sfxVolume=100;
  public static short musicVolume=100;

  /**
   * Forward-only reader over /s shared by loadSoundTable and readSoundData; soundStreamPos keeps
   * the last id read so requests for rising ids continue from the current position instead of
   * reopening.
   */
  private static DataInputStream soundStream=null;
  private static int soundStreamPos=-1;

  /**
   * Indexed by column 2 of soundTable; an empty entry is passed as is to Manager.createPlayer.
   */
  public static final String[] mimeTypes = {"audio/midi" , "audio/amr" , "audio/x-wav" , "audio/mpeg" , "" , "audio/mmf" , "" , "audio/x-wav"};
  public static int soundCount=0;
  /**
   * Set when initSounds or triggerSound starts a SoundThread; triggerSound replaces it whenever
   * SoundThread.running is false.
   */
  public static SoundThread soundThreadRef;

  /**
   * When true, playSound accepts a player that is only REALIZED and stopSound deallocates after
   * every stop; when false, only a PREFETCHED player counts as ready.
   */
  static boolean syncMode = true;
  /**
   * When true, requestSound only remembers the highest-priority request in pendingSound, which
   * cancelPendingSound later plays, and onSoundRequest stops every sound rather than one.
   */
  static boolean sequentialMode = true;
  /**
   * When true, no PlayerListener is attached, every trigger and release goes through SoundThread,
   * and playSound records an end time per row instead of waiting for END_OF_MEDIA.
   */
  static boolean nativeLoop = true;
  /**
   * Counts failed player creations; prepareSound calls itself again only while this is at most 2.
   */
  static int retryCount = 0;
  /**
   * Bounds playSound's readiness loop to three passes and is reset to 0 after it.
   */
  public static int retryAttempts = 0;
  static boolean soundsReady = false;
  /**
   * Sound id waiting to be played in sequential mode, -1 for none.
   */
  static int pendingSound = -1;
  /**
   * Set by pauseAllSounds; requestSound and playerUpdate ignore events while it is true.
   */
  static boolean soundsPaused = false;
  /**
   * Time of the first pause in a run of pauses, so pausing twice does not move the start of the
   * paused span.
   */
  static long pauseTime = 0;
  /**
   * One row per scene, read in groups of four ints per item: text index, action or parameter, item
   * type, and an extra value used as sub-action, radio group, softkey frame or link string. Item
   * types 1 and 2 define the softkeys, 3 a top softkey, 5 to 7 set, add or clear textStyle bits,
   * 50 and 151 to 153 hold wrapped text, 100 to 104 are entries, 154 draws a sprite and 155 is a
   * spacer. Rows are edited and grown at runtime by loadConfig, layoutScene and insertItem.
   */
  static int[][] scenes = {
    {0,-1,11,-1,56,1,101,-1,61,3,101,-1,67,5,101,-1,57,7,101,-1,64,6,101,-1,50,11,102,-1},
    {56,-1,10,-1,51,41,102,-1,56,2,101,-1,46,65,102,-1,65735,67,102,-1,65751,63,102,-1},
    {56,-1,10,-1,66,-1,151,-1,-1,62,1,0,-1,2,2,1},
    {61,-1,10,-1,-1,3,153,0,-1,1027,1,3},
    {61,-1,10,-1,62,-1,151,0,-1,53,1,0,-1,2,2,1},
    {67,-1,10,-1,69,-1,50,-1,72,0,103,1,70,1,103,1,74,-1,50,-1,85,3,103,2,83,4,103,2,-1,15,1,0,-1,16,2,2},
    {64,-1,10,-1,64,-1,151,-1,-1,1,153,0,-1,-1,155,10},
    {57,-1,10,-1,59,8,101,-1,58,9,101,-1,65738,10,101,-1,65745,11,101,-1},
    {59,-1,10,-1,60,-1,151,-1,-1,-1,155,20},
    {58,-1,10,-1,-1,2,153,-1,-1,-1,155,20},
    {65738,-1,10,-1,65743,-1,151,-1,-1,-1,155,10,65741,17,101,65742,46,17,101,65740,65735,17,101,65739,65751,17,101,65744},
    {65745,-1,10,-1,65746,-1,151,-1,-1,-1,155,10,93,16,101,0,94,16,101,1,95,16,101,2,96,16,101,3,97,16,101,4,98,16,101,5,99,16,101,6,100,16,101,7,101,16,101,8,102,16,101,9,103,16,101,10,104,16,101,11,105,16,101,12,106,16,101,13,107,16,101,14,108,16,101,15,109,16,101,16,110,16,101,17,111,16,101,18,112,16,101,19},
    {-1,-1,151,-1,84,14,1,0,47,19,2,1},
    {-1,-1,10,-1,51,7,102,-1,48,18,101,-1,67,5,101,-1,57,7,101,-1,51,7,2,-1},
    {0,-1,10,-1,49,-1,151,-1,91,17,1,0,82,18,2,1},
    {-1,-1,12,-1,0,-1,151,12,-1,12,1,-1,-1,12,3,-1,-1,3331,2,-1},
    {93,-1,151,-1,-1,-1,155,10,65799,-1,151,-1},
    {65742,-1,151,0},
    {78,-1,11,-1,79,-1,151,-1,-1,13,1,0,-1,2,2,1},
    {84,14,1,0,47,19,2,1},
    {65750,-1,10,-1,65645,40,102,1,65646,40,102,2,65647,40,102,3,65648,40,102,4,65649,40,102,5,65650,40,102,6,65651,40,102,7,65652,40,102,8,65653,40,102,9,65654,40,102,10,65655,40,102,11,65656,40,102,12,65657,40,102,13,65658,40,102,14,65659,40,102,15,65660,40,102,16,65661,40,102,17,65662,40,102,18,65663,40,102,19,65664,40,102,20,65665,40,102,21,65666,40,102,22,65667,40,102,23,65668,40,102,24,65669,40,102,25,65670,40,102,26,65671,40,102,27,65672,40,102,28,65673,40,102,29,65674,40,102,30},
    {65751,-1,10,-1,65748,-1,151,-1,-1,63,1,0,-1,64,2,1},
  };
  /**
   * Cleared by disableInput when the menu hands control to the game; command 3 treats a cleared
   * flag as entering menus afresh and empties sceneStack before the new scene.
   */
  static boolean inputEnabled = true;
  /**
   * -1 until the first enterScene; paintItems draws nothing then, and command 3 treats it like
   * disabled input.
   */
  static int currentScene = -1;
    /**
     * Index of the selected item within the current scene row, counted over all items, not just
     * selectable ones; (sceneItem << 2) addresses its first field.
     */
    static int sceneItem = 0;
    /**
     * Item indices of the first and last selectable items, -1 when the scene has none; the softkey
     * painters compare sceneItem with them to decide which arrows to show.
     */
    static int firstSelectable = 0;
    static int lastSelectable = 0;
    /**
     * Bit field built from item types 5, 6 and 7; loadSceneItems starts it at 8 (1 << 3) for every
     * scene.
     */
    static int textStyle = 0;

  /**
   * Holds three Integers per level, pushed as scene, selected item and scroll offset, so popScene
   * pops them in reverse order.
   */
  static Stack sceneStack = new Stack();
  /**
   * Indexed by item position, filled only for items other than softkeys, style changes and wrapped
   * text.
   */
  static String[] itemTexts=null;
  /**
   * One wrapped line array per text item, in the order those items appear; layoutItem reaches it
   * through a running counter passed as itemIndex.
   */
  static String[][] itemLines=null;
  static int itemCount=0;
  /**
   * One entry per type 103 item, in scene order: 1 for checked, 2 for unchecked, matching
   * getItemFlag.
   */
  static byte[] itemChecked=null;
  /**
   * Zero or negative: items are drawn shifted up by its magnitude, and scrollBy and scrollClamped
   * keep it between -(contentHeight - innerHeight) and 0.
   */
  static int scrollOffset = 0;
  /**
   * Total height of all items as measured by layoutAllItems when the scene is loaded.
   */
  static int contentHeight = 0;
  /**
   * Outer list rectangle chosen by layoutScene and shortened at the bottom by the softkey bar in
   * loadSceneItems; the inner rectangle below is derived from it.
   */
  static int listTop = 0;
  static int listLeft = 0;
  static int listRight = 0;
  static int listBottom = 0;
  /**
   * Area items are clipped to and laid out in, ten pixels in from each side of the list and two in
   * from its top and bottom.
   */
  static int innerLeft = 0;
  static int innerTop = 0;
  static int innerWidth = 0;
  static int innerHeight = 0;
  /**
   * Set from type 3 items; -1 when the scene has none.
   */
  static int topSoftkeyItem = -1;
  /**
   * Softkey state from the item's second field, -1 for no softkey; the action fields hold the
   * frame drawn for the key and the text fields its label.
   */
  static int leftSoftkeyState = -1;
  static int rightSoftkeyState = -1;
  static int leftSoftkeyAction = -1;
  static int rightSoftkeyAction = -1;
  static String leftSoftkeyText = null;
  static String rightSoftkeyText = null;
  /**
   * Filled by paintItems on each draw and read by the cursor movers: whether a selectable item
   * follows a text item below the selection, and which items to jump to.
   */
  static boolean hasSelectableBelow = false;
    static boolean hiddenSelectionFlag = false;
    static boolean hasSelectable = false;
    /**
     * Item index of the most recent selectable item seen during the current paintItems pass.
     */
    static int lastSelectableIndex = 0;
  static int nextSelectable = -1;
  static int prevSelectable = -1;
  /**
   * Seven bytes persisted as record 1; entries 1 to 3 act as one exclusive choice and option 0 is
   * derived from them rather than read from its byte.
   */
  private static byte[] optionFlags = new byte[7];

  /**
   * Current paint bounds set by setPaintBounds; drawSprite culls and trims sprites against them.
   */
  public static int clipTop;
  public static int clipLeft;
  public static int clipRight;
  public static int clipBottom;
  public static int clipWidth;
  public static int clipHeight;
  /**
   * True when the bounds cover the whole screen, letting drawSprite skip edge trimming.
   */
  public static boolean clipFullScreen = false;
  /**
   * Last rectangle passed to setClipRegion, kept for isInsideClip.
   */
  public static int clipOriginY;
  public static int clipOriginX;
  public static int clipEndX;
  public static int clipEndY;
  /**
   * Set by setClipRegion and cleared by resetClip; drawSprite checks it before drawing.
   */
  public static boolean clipActive = false;
  /**
   * Ten shorts per sprite: image id in /i (-1 for none), grid columns, grid rows, anchor bits,
   * cell width, cell height, x and y offsets, a byte read from /gt, and a load flag at index 9
   * that loadSpriteImages acts on.
   */
  public static short[] spriteData = null;
  /**
   * One image per sprite, null when not loaded; drawSprite skips null entries.
   */
  public static Image[] spriteImages = null;
  /**
   * Seven shorts per frame entry: source x and y (grid cells when the width is -1, pixels
   * otherwise), width, height, x and y draw offsets, and the transform for drawRegion.
   */
  public static short[] frameData = null;
  /**
   * Entry 0 is the placeholder {-1, -1}; other entries hold the first frame, the next sequence (-2
   * for a random pick) and then the frames to step through.
   */
  public static short[][] animSequences = null;
    /**
     * State of the menu backdrop animation run by paintSceneType: playerX moves by playerDirX
     * scaled pixels per frame, castTimer counts down one casting cycle, the hook fields hold
     * position and velocity in hundredths of a pixel, and frameCounter drives tile animation
     * phases.
     */
    public static short playerX = 0;
    public static short playerY;
    public static short playerDirX = 2;
    public static short castTimer = 30;
    public static short hookX;
    public static short hookVelX;
    public static short hookY;
    public static short hookVelY;
    public static short subPixelX;
    public static short subPixelY;
    public static short frameCounter;
  /**
   * Shown on info page 3 and zeroed by command 53.
   */
  public static int score = 0;

  /**
   * Created once by the constructor; static so the static painters and loaders can reach it.
   */
  static GameCanvas gameCanvas = null;
  /**
   * Set first in the constructor; the resource loaders call getClass() and getAppProperty on it,
   * so they need the MIDlet constructed.
   */
  static GameMidlet midletInstance = null;

    /**
     * Wraps getResourceAsStream so that a missing resource raises NullPointerException instead of
     * returning null; readColorPalette and loadFonts fall back to defaults through their catch
     * blocks. Needs midletInstance set.
     */
    public static DataInputStream openResource(String resName) throws NullPointerException {
        DataInputStream in = null;
        try {
            InputStream resStream = midletInstance.getClass().getResourceAsStream(resName);
            if (resStream != null) {
                in = new DataInputStream(resStream);
            }
        } catch (Exception e) {
        }

        if (in == null) {
            throw new NullPointerException();
        }
        return in;
    }

    /**
     * Wraps text into lines narrower than maxWidth pixels in font and returns them trimmed, each
     * prefixed with indent spaces when indent is positive. It cuts the text into words ending at
     * their first separator, appends words to the current line while the line's width plus the
     * word's stays below maxWidth and the line holds no '\n', and otherwise flushes the line into
     * res followed by '\n'. Words wider than a whole line are broken character by character.
     * txtLines counts flushes, so the final split of res on '\n' fills an array of txtLines + 1
     * entries.
     */
    public static String[] wrapText(String text, Font font, int maxWidth, int indent) {
        String txt, word, line, res;
        int a, b, space, txtLines, lineWidth, wordWidth;
        txtLines = 0;
        lineWidth = 0;
        line = "";
        res = "";

        if (indent > 0) {
            // The pad added at the end takes indent spaces of width, so it is taken off the limit
            // first: indent 2 with a 4-pixel space turns 100 into 92.
            maxWidth -= indent * font.charWidth(' ');
        }

        while (text.length() > 0) {
            // b ends as the index of the earliest separator of any kind; with none, the rest of
            // the text becomes one final word.
            b = text.length();
            for (a = 0; a < wordSeparators.length; a++) {
                int i;
                i = text.indexOf(wordSeparators[a]);
                if (i < b && i != -1) {
                    b = i;
                }
            }
            if (b == text.length()) {
                word = text.substring(0, b);
                text = "";
            } else {
                // The separator stays at the end of the word, which is how a '\n' in the input
                // reaches the line tests below.
                word = text.substring(0, b + 1);
                text = text.substring(b + 1, text.length());
            }

            // A one-character word may be a lone separator such as a space, so it is measured
            // untrimmed; longer words are measured without leading or trailing whitespace.
            if (word.length() <= 1) {
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            } else {
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }

            // When the word carried whitespace, one space width is added to the running line
            // width, covering the gap before the next word.
            space = 0;
            if (word.trim().length() != word.length()) {
                space = font.charWidth(' ');
            }

            // With maxWidth 100, a line at 60 accepts a 30-pixel word (90 < 100) but not a
            // 40-pixel one, which then starts a new line.
            if ((lineWidth + wordWidth) < maxWidth && line.indexOf('\n') == -1) {
                line = line + word;
                lineWidth += wordWidth + space;
            } else {
                a = 0;
                // Only a word wider than a whole line takes the character-splitting path; a word
                // that merely does not fit the current line goes to the else branch and starts the
                // next line.
                if (wordWidth > maxWidth) {
                    // the word does not fit on any line: split it by characters
                    while (a < word.length()) {
                        // Advances a over characters that still fit after lineWidth; the loop
                        // leaves through the break or when a reaches the end of the word.
                        if (lineWidth + font.charWidth(word.charAt(a)) < maxWidth) {
                            lineWidth += font.charWidth(word.charAt(a));
                            a++;
                            continue;
                        }
                        // Moves all but the last fitting character onto the line and keeps the
                        // rest as the word to place, remeasured for the test below.
                        if (a > 1) {
                            line = line + word.substring(0, a - 1);
                            word = word.substring(a - 1, word.length());

                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        // Once the remainder fits within a line, the current line is flushed and
                        // the remainder starts the next one.
                        if (wordWidth < maxWidth) {
                            if (line.indexOf('\n') == 0) {
                                txtLines++;
                            }
                            res = res + line;
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
                                res = res + '\n';
                            }
                            line = word;
                            lineWidth = wordWidth + space;
                            txtLines++;
                            break;
                        }
                        // Otherwise the current line is flushed, and the scan restarts at
                        // character 0 of the remainder on an empty line.
                        if (line.indexOf('\n') == 0) {
                            txtLines++;
                        }
                        res = res + line;
                        if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
                            res = res + '\n';
                        }
                        line = "";
                        txtLines++;
                        lineWidth = 0;
                        a = 0;
                    }
                } else {
                    // A newline is appended only when the line holds none and the next word does
                    // not start with one, so an input '\n' is not doubled.
                    if (line.length() > 0) {
                        res = res + line;
                        if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            res = res + '\n';
                        }
                        if (word.indexOf('\n') != 0 || text.indexOf('\n') == 0 && word.indexOf('\n') == 0 || line.indexOf('\n') != -1) {
                            txtLines++;
                        }
                    }
                    line = word;

                    lineWidth = wordWidth + space;
                }
            }
            // With the text used up, whatever is pending in line is appended without a newline and
            // becomes the last line.
            if (text.length() == 0 && word.length() > 0) {
                res = res + line;
            }
        }
        txt = res;
        // txtLines counts line breaks, so the lines number one more.
        String[] aTxt = new String[txtLines + 1];
        String pad = "";
        if (indent > 0) {
            for (a = 0; a < indent; a++) {
                pad = pad + ' ';
            }
        }
        a = 0;
        b = 0;
        // Splits res back on '\n', trimming each piece, and stops either when no newline is left
        // or when the array is full.
        while (a != -1 && (txtLines + 1) != b) {
            a = txt.indexOf("\n");
            if (a == -1) {
                res = txt.substring(0, txt.length());
            } else {
                res = txt.substring(0, a);
            }
            aTxt[b] = res.trim();
            if (indent > 0) {
                aTxt[b] = pad + aTxt[b];
            }
            if (a >= txt.length() || a == -1) {
                txt = "";
                break;
            }
            txt = txt.substring(a + 1, txt.length());
            b++;
        }
        // Text left after the array filled up is placed whole, untrimmed, in the last slot
        // reached.
        if (txtLines > 0 && txt.length() > 0) {
            if (indent > 0) {
                aTxt[b] = pad + txt;
            } else {
                aTxt[b] = txt;
            }
        }

        return aTxt;
    }

    /**
     * Returns a value from min to max inclusive, swapping the bounds when given in reverse:
     * randomInRange(5, 2) yields 2 to 5. Masking with Integer.MAX_VALUE clears the sign bit so the
     * remainder is never negative.
     */
    public static final int randomInRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return min + (random.nextInt() & Integer.MAX_VALUE) % ((max - min) + 1);
    }

    /**
     * Returns 0 to nRandom - 1, and 0 for zero or negative counts. randomInt(10) gives 0 to 9.
     */
    public static final int randomInt(int nRandom) {
        if (nRandom <= 0) {
            return 0;
        }
        // Clearing the sign bit keeps the remainder non-negative, so the result always lies in
        // range.
        return (random.nextInt() & Integer.MAX_VALUE) % nRandom;
    }

    /**
     * Reads a two-byte big-endian length and then that many bytes, decoded in the platform's
     * default encoding: bytes 0x00 0x05 and five more give a five-byte string. Returns null for a
     * null stream, a zero length, a short read or any exception, which loadConfig treats as an
     * absent entry.
     */
    public static String readShortString(InputStream in) {
        String s = null;
        if (in == null) {
            return null;
        }
        try {
            byte[] bLength = new byte[2];
            in.read(bLength);
            int nLength = (bLength[0] & 0xFF) << 8 | (bLength[1] & 0xFF);
            if (nLength > 0) {
                bLength = new byte[nLength];
                int count = in.read(bLength);
                if (count == nLength) {
                    s = new String(bLength);
                }
            }
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    /**
     * Reads /mi: a title string, one ASCII digit giving the configuration type, and then
     * type-specific data as traced below. It also loads the softkey icon strip, adds items to
     * scenes 0 and 19 and edits scene 12 to point at the /mi strings. When /mi is missing the
     * method returns before any of that, so the icons, items and palette stay unset. Needs
     * midletInstance and gameCanvas set, since it reads resources through the former and
     * configures text box 4 on the latter.
     */
    public static void loadConfig() {
        InputStream iStr = null;

        platformUrl = null;
        strings = new String[767];
        configType = -1;
        extraCount = 0;
        try {
            iStr = midletInstance.getClass().getResourceAsStream("/mi");

            if (iStr == null) {
                return;
            }

            strings[0] = readShortString(iStr);
            if (strings[0] == null) {
                // Without a title in /mi, localized string 92 is used, so the strings[0] check
                // further down still passes.
                strings[0] = getString(92);
            }

            byte[] b = new byte[1];
            iStr.read(b);
            // The type is a single ASCII digit, so a byte '2' gives type 2; a non-digit throws,
            // which skips the rest of the file with configType still -1.
            configType = Integer.parseInt(new String(b));
            switch (configType) {
                case 0:
                case 1:
                    if (configType == 0) {
                        platformUrl = readShortString(iStr);
                    } else if (configType == 1) {
                        String property = readShortString(iStr);
                        platformUrl = midletInstance.getAppProperty(property);
                    }
                    break;

                case 2:

                    b = new byte[1];
                    iStr.read(b);
                    menuCount = b[0] & 0xFF;

                    // Entries go to slots from 1 in threes, so with menuCount 2 they fill slots 1
                    // to 6 and the extras, starting at 1 + menuCount * 3, begin at slot 7.
                    int slot = 1;
                    for (int i = 0; i < menuCount; i++) {
                        strings[slot + 0] = readShortString(iStr);
                        strings[slot + 1] = readShortString(iStr);
                        strings[slot + 2] = readShortString(iStr);
                        slot += 3;
                    }

                    b = new byte[1];
                    iStr.read(b);
                    extraCount = b[0] & 0xFF;

                    if (extraCount != 0) {
                        slot = 1 + menuCount * 3;
                        for (int i = 0; i < extraCount; i++) {
                            strings[slot + 0] = readShortString(iStr);
                            strings[slot + 1] = readShortString(iStr);
                            slot += 2;
                        }
                    }

                    colorPalette = new int[6];
                    for (int i = 0; i < 6; i++) {
                        b = new byte[4];
                        iStr.read(b);
                        // Assembles a big-endian int: bytes 0xFF 0x00 0x80 0x40 give 0xFF008040.
                        colorPalette[i] = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
                    }
                    break;
            }
        } catch (Exception e) {
        } finally {
            try {
                // iStr is null when the resource lookup threw, so the close is wrapped to absorb
                // that.
                iStr.close();
            } catch (Exception e) {
            }
        }

        try {
            softkeyIcons = Image.createImage("/mg/softkeyicons.png");
        } catch (Exception e) {
            softkeyIcons = null;
        }

        if (strings[0] != null) {
            // Looks for the item whose first field, the text index, is 57; the new item goes right
            // after it, or after the last item when none matches.
            int itemIndex = findItemByAction(0, 57);
            if (itemIndex == -1) {
                itemIndex = scenes[0].length / 4 - 1;
            }
            if (configType == 2) {
                // Text index 32000 makes getItemText show strings[0], and type 102 passes the
                // second field to handleCommand on activation: 2309, which is 9 << 8 | 5, creates
                // a SceneTransition with argument 9, while 14 opens platformUrl.
                insertItem(0, itemIndex + 1, 32000, 2309, 102, -1);
            } else {
                insertItem(0, itemIndex + 1, 32000, 14, 102, -1);
            }
        }

        // With type 2, scene 12's first selectable item shows strings[3] and its fourth field
        // 32002 makes openPlatformLink use strings[2]; text box 4 is placed over the lower half of
        // the screen with scrolling turned on through GameCanvas.
        if (configType == 2) {
            int firstItem = firstSelectableIndex(12);
            scenes[12][(firstItem << 2) + 0] = 32003;
            scenes[12][(firstItem << 2) + 3] = 32002;
            gameCanvas.setTextBox(4, 0, (GameCanvas.screenHeight >> 1), GameCanvas.screenWidth, (GameCanvas.screenHeight >> 1), 52);
            gameCanvas.setTextBoxScrolling(4, true);
            gameCanvas.setTextBoxScroll(4, 0, -2);
        }

        if (extraCount != 0) {
            int i;
            for (i = 0; i < extraCount; i++) {
                // Each extra becomes a type 104 item at position i of scene 19, so the extras lead
                // the list in file order; with menuCount 2 the first shows strings[7] and links
                // strings[8], and activating it runs command 14.
                insertItem(19, i, 32000 + 1 + menuCount * 3 + i * 2 + 0, 14, 104, 32000 + 1 + menuCount * 3 + i * 2 + 1);
            }
        }
    }

    /**
     * For configuration type 2 the URL is the string named by the selected item's fourth field
     * minus 32000, so 32002 selects strings[2]; other types use platformUrl as read at startup.
     * Returns what MIDlet.platformRequest returns, true when the MIDlet must exit before the
     * request can proceed, and false on any exception; command 14 destroys the app on true and
     * re-enters the scene on false.
     */
    public static boolean openPlatformLink() {
        boolean runRequest = false;

        try {
            if (configType == 2) {
                int stringsIndex = scenes[currentScene][(sceneItem << 2) + 3] - 32000;
                platformUrl = strings[stringsIndex];
                runRequest = midletInstance.platformRequest(platformUrl);
            } else {
                runRequest = midletInstance.platformRequest(platformUrl);
            }

        } catch (Exception e) {
        }
        return runRequest;
    }

    /**
     * Paints scenes 12 and 19, which paintSceneType routes here. It fills the screen with palette
     * colour 0, or 2 on scene 19; scene 19 then gets the splash at y 10 with its item list and
     * softkey bar, while other scenes get the splash with the text of the scene's first selectable
     * item in text box 4 below it. Arrow cells of the softkey strip are drawn at both screen edges
     * last.
     */
    static void paintFrame(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (currentScene == 19) {
            g.setColor(colorPalette[2]);
        } else {
            g.setColor(colorPalette[0]);
        }
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch (currentScene) {
            default: {
                if (splashImage != null) {
                    int splashY = 0;
                    try {
                        int splashX = GameCanvas.screenWidth >> 1;
                        // The top margin is a third of the width left beside the splash, and the
                        // text area starts that margin again below the image: screen width 240 and
                        // image width 180 give margin 20, so with a 180-pixel-high image the text
                        // starts at 40 + 180 = 220.
                        splashY = (GameCanvas.screenWidth - splashImage.getWidth()) / 3;
                        g.drawImage(splashImage, splashX, splashY, Graphics.HCENTER | Graphics.TOP);
                        splashY = splashY * 2 + splashImage.getHeight();
                    } catch (Exception e) {
                    }

                    // Index of the first selectable item; its text, not that of the current
                    // selection, fills the text box.
                    int sceneIndex = firstSelectableIndex(currentScene);

                    Font font = GameCanvas.fonts[2];
                    g.setFont(font);

                    // Drawn before the clip is narrowed so the bar stays visible; its height
                    // shortens the text area.
                    int skBarHeight = paintSoftkeyBar(g);

                    setPaintBounds(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setClip(0, splashY, GameCanvas.screenWidth, GameCanvas.screenHeight - splashY - skBarHeight);

                    gameCanvas.setTextBox(4, 0, splashY, GameCanvas.screenWidth, GameCanvas.screenHeight - splashY - skBarHeight, 52);

                    gameCanvas.drawTextBox(getItemText(currentScene, sceneIndex), 4, 2, g, 52, colorPalette[1], 0);
                }
                break;
            }

            case 19: {
                int x = GameCanvas.screenWidth >> 1;
                g.drawImage(splashImage, x, 10, Graphics.HCENTER | Graphics.TOP);

                setPaintBounds(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                paintItems(g);
                paintSoftkeyBar(g);
                break;
            }
        }

        if (softkeyIcons != null) {
            int iconY = GameCanvas.screenHeight >> 1;
            // The strip is six cells wide; shifting it left by five or four cell widths under a
            // one-cell clip shows cell 5 on the left edge and cell 4 on the right.
            int sm = softkeyIcons.getWidth() / 6;
            g.setClip(0, 0, sm, GameCanvas.screenHeight);
            g.drawImage(softkeyIcons, 0 - sm * 5, iconY, Graphics.VCENTER | Graphics.LEFT);

            g.setClip(GameCanvas.screenWidth - sm, 0, sm, GameCanvas.screenHeight);
            g.drawImage(softkeyIcons, GameCanvas.screenWidth - sm - sm * 4, iconY, Graphics.VCENTER | Graphics.LEFT);
        }
    }

  /**
   * Reads resource c as an int count followed by that many big-endian ints; returns null when the
   * resource is missing or cut short, which leaves GameCanvas.colors null.
   */
  public int[] readColorPalette(){
   int[] p=null;
   try{
    DataInputStream in=new DataInputStream(openResource("c"));
    listLength=in.readInt();
    p=new int[listLength];
    for(int i=0;i<listLength;i++){
     p[i]=in.readInt();
    }
    in.close();
   }catch (Exception e) {}
   return p;
  }

  /**
   * Starts with three default fonts and overwrites them in order from resource f: a short count,
   * then one descriptor short per font. Bits 0 and 2 pick monospace or proportional face, bits 4
   * and 5 small or large size, and bits 6 to 8 add bold, italic and underline; unset bits leave
   * MIDP's system face, medium size and plain style, all 0. Descriptor 0x0044 gives a proportional
   * bold medium font.
   */
  public static Font[] loadFonts(){
   Font f[]=null;
   f=new Font[3];
   for(int i=0;i<f.length;i++) f[i]=Font.getDefaultFont();
   try{
    DataInputStream in=new DataInputStream(openResource("f"));
    short n=in.readShort();
    for(int i1=0;i1<n;i1++){
     short descriptor=in.readShort();
     int face=0,size=0,style=0;
     if(((descriptor>>0)&1)==1) face=Font.FACE_MONOSPACE;
     else if(((descriptor>>2)&1)==1) face=Font.FACE_PROPORTIONAL;
     if(((descriptor>>4)&1)==1) size=Font.SIZE_SMALL;
     else if(((descriptor>>5)&1)==1) size=Font.SIZE_LARGE;
     if(((descriptor>>6)&1)==1) style=Font.STYLE_BOLD;
     if(((descriptor>>7)&1)==1) style|=Font.STYLE_ITALIC;
     if(((descriptor>>8)&1)==1) style|=Font.STYLE_UNDERLINED;
     f[i1]=Font.getFont(face,style,size);
    }
    in.close();
   }catch (Exception e) {}
   return f;
  }

  /**
   * Opening with create set to false throws when the store is absent, which is the only way this
   * test returns false.
   */
  public static final boolean recordExists(int rs) {
    RecordStore prs = null;
    try {
      prs = RecordStore.openRecordStore("RECSTR" + rs, false);
    } catch (Exception e) {
      return false;
    }
    if (prs != null) {
      try {
        prs.closeRecordStore();
      } catch (Exception e) {}
    }
    return true;
  }

  /**
   * Removes record 1 when it is the only record, then the store itself; does nothing when the
   * store is missing.
   */
  public static final void deleteRecord(int rs) {
    if (!recordExists(rs)) return;
    try {
      RecordStore prs = RecordStore.openRecordStore("RECSTR" + rs, false);
      if (prs.getNumRecords() == 1) {
        prs.deleteRecord(1);
      }
      prs.closeRecordStore();
      RecordStore.deleteRecordStore("RECSTR" + rs);
    } catch (Exception e) {}
  }

  /**
   * Returns record 1 of store RECSTR<rs>, or null with recordStatus -1 when the store or record is
   * missing.
   */
  public static final byte[] readRecord(int rs) {
    recordStatus = -1;
    byte[] b = null;
    RecordStore prs = null;
    try {
      prs = RecordStore.openRecordStore("RECSTR" + rs, false);
      b = prs.getRecord(1);
      recordStatus = 0;
    } catch (Exception e) {
      b = null;
      recordStatus = -1;
    }
    if (prs != null) {
      try {
        prs.closeRecordStore();
      } catch (Exception e) {}
    }
    return b;
  }

  /**
   * Stores data as record 1 of RECSTR<rs>, creating the store when needed. A new store first gets
   * a one-byte record so that record id 1 exists for setRecord. The write is refused with status
   * -2 when the available space is below twice the data size, so 7 bytes need 14 free; if that
   * happens on a new store, the store is deleted again. Returns recordStatus.
   */
  public static final int writeRecord(int rs, byte[] data) {
    recordStatus = 0;
    RecordStore prs = null;
    boolean create = false;
    try {
      prs = RecordStore.openRecordStore("RECSTR" + rs, true);

      if (prs.getNumRecords() < 1) {
        prs.addRecord(data, 0, 1);
        create = true;
      }

      if (prs.getSizeAvailable() < data.length * 2) {
        recordStatus = -2;
      } else {
        prs.setRecord(1, data, 0, data.length);
        create = false;
      }
    } catch (RecordStoreNotFoundException rsnfe) {
      recordStatus = -2;
    } catch (Exception e) {
      recordStatus = -1;
    }
    if (prs != null) {
      try {
        prs.closeRecordStore();
        if (create) {
          // a freshly created store that could not be filled is removed again
          deleteRecord(rs);
        }
      } catch (Exception e) {}
    }
    return recordStatus;
  }

  /**
   * Allocates the buffer and its DataOutputStream once and afterwards only empties the buffer;
   * recordOut keeps writing into the same buffer.
   */
  public static void resetRecordBuffer() {
    if (recordBuffer == null) recordBuffer = new ByteArrayOutputStream();
    else recordBuffer.reset();
    if (recordOut == null) recordOut = new DataOutputStream(recordBuffer);
  }

  /**
   * Writes nothing when the buffer is empty or was never created, so an unused save leaves the
   * stored record as it was.
   */
  public static void flushRecordBuffer(int rs) {
    if (recordBuffer != null) {
      byte[] data = recordBuffer.toByteArray();
      if (data.length > 0) {
        writeRecord(rs, data);
      }
    }
  }

  /**
   * Also empties the write buffer, then wraps record 1 in recordIn for reading; when the record is
   * missing recordIn keeps its previous stream.
   */
  public static void openRecordForRead(int rs) {
    resetRecordBuffer();
    byte[] data = readRecord(rs);
    if (data != null) {
      recordBytesIn = new ByteArrayInputStream(data);
      recordIn = new DataInputStream(recordBytesIn);
    }
  }

    /**
     * Reads /ldf: one skipped byte, the mode byte, a default locale name prefixed by a one-byte
     * length and, in mode 3, a count followed by pairs of such names. Returns 0, or -1 when the
     * file is missing or any read or close fails.
     */
    public static int loadLocaleFile() {
        int nRetVal = 0;
        InputStream iStr = null;
        try {
            iStr = midletInstance.getClass().getResourceAsStream("/ldf");
            if (iStr == null) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }

        byte[] b;
        try {
            iStr.read();
            localeMode = (byte) iStr.read();
            b = new byte[(byte) iStr.read()];
            iStr.read(b);
            defaultLocale = new String(b);
            if (localeMode == 3) {
                byte locCount = (byte) iStr.read();
                localeTable = new String[locCount][2];
                for (int i = 0; i < locCount; i++) {
                    b = new byte[(byte) iStr.read()];
                    iStr.read(b);
                    localeTable[i][0] = new String(b);
                    b = new byte[(byte) iStr.read()];
                    iStr.read(b);
                    localeTable[i][1] = new String(b);
                }
            }
        } catch (Exception e) {
            nRetVal = -1;
        } finally {
            try {
                iStr.close();
            } catch (Exception e) {
                nRetVal = -1;
            }
        }
        return nRetVal;
    }

    /**
     * Chooses the locale file prefix from the mode and then loads the tables. In mode 3 the first
     * row whose first name equals aLocale supplies the prefix, and with no match currentLocale
     * keeps its previous value. Mode 0 returns -1 without loading.
     */
    public static int selectLocale(String aLocale) {
        boolean searching = true;
        int nRetVal = 0;

        switch (localeMode) {
            case 0:
                nRetVal = -1;
                break;
            case 1:
                currentLocale = defaultLocale;
                break;
            case 2:
                currentLocale = aLocale;
                break;
            case 3:
                for (int i = 0; i < localeTable.length && searching; i++) {
                    if (localeTable[i][0].compareTo(aLocale) == 0) {
                        searching = false;
                        currentLocale = localeTable[i][1];
                    }
                }
                break;
        }
        if (nRetVal != -1) {
            nRetVal = loadAllLocales();
        }

        return nRetVal;
    }

  /**
   * Loads each table that is still null and flagged 1, or flagged another non-zero value with
   * localeLoaded set, and drops a loaded table whose flag is not 1 unless localeLoaded is set.
   * Returns -1 at the first failed load, leaving later tables untouched.
   */
  public static int loadAllLocales() {
    int result = 0;
    for (int i = 0; i < localeNames.length; i++) {
      if (localeStrings[i] == null) {
        if (localeFlags[i] == 1 || (localeFlags[i] != 0) && localeLoaded[i]) {
          result = loadLocale(i);
          if (result == -1) return -1;
        }
      } else {
        if (localeFlags[i] != 1) {
          if (!localeLoaded[i]) {
            localeStrings[i] = null;
          }
        }
      }
    }
    return result;
  }

    /**
     * Loads table index from /<currentLocale>.<name>.lng. The file starts with its total length as
     * two little-endian bytes, counting those two; the rest is read into localeData, where byte 0
     * is the encoding, bytes 1 and 2 the string count, and an offset table follows for
     * readLocaleString. A header of 0x10 0x00 means 14 more bytes. Returns -1 when the file is
     * missing or shorter than its header says; a short read leaves an empty table rather than
     * null.
     */
    public static int loadLocale(int index) {
        InputStream iStr = null;
        int nRetVal = 0;

        try {
            if (currentLocale == null) {
                currentLocale = defaultLocale;
            }
            String fileName = "/" + currentLocale + "." + localeNames[index] + "." + "lng";
            iStr = midletInstance.getClass().getResourceAsStream(fileName);

            if (iStr == null) {
                return -1;
            }

            byte[] b = new byte[2];
            iStr.read(b, 0, 2);
            int cLength = ((b[1] & 0xFF) << 8 | b[0] & 0xFF) - 2;
            if (cLength >= 0) {
                b = new byte[cLength];
                int readCount = iStr.read(b);
                if (readCount != cLength) {
                    localeStrings[index] = new String[0];
                    nRetVal = -1;
                } else {
                    int lstLength = (b[2] & 0xFF) << 8 | b[1] & 0xFF;

                    localeData = b;
                    localeStrings[index] = new String[lstLength];

                    for (int i = 0; i < lstLength; i++) {
                        localeStrings[index][i] = readLocaleString(i);
                    }
                }
            } else {
                nRetVal = -1;
            }
        } catch (Exception e) {
        } finally {
            try {
                iStr.close();
            } catch (Exception e) {
            }
            localeData = null;
        }
        return nRetVal;
    }

    /**
     * Returns string ind of localeData, decoded by the encoding in byte 0 with '\r' turned into
     * '\n'. Offsets are little-endian shorts: for string i the start is at bytes 2i+3 and 2i+4 and
     * the end at 2i+5 and 2i+6, so each string ends where the next begins, and string 0 reads its
     * start from bytes 3 and 4. A start at or beyond the data length gives an empty string.
     */
    public static String readLocaleString(int ind) {
        String ret = "";
        byte[] byteTmp;

        if (localeMode == 0) {
            return "null_" + 3;
        }
        ind++;

        int ind2 = ind * 2;
        if (ind2 >= 0 && ind2 < localeData.length) {
            int end = ((localeData[ind2 + 4] & 0xFF) << 8 | localeData[ind2 + 3] & 0xFF);
            int start = ((localeData[ind2 + 2] & 0xFF) << 8 | localeData[ind2 + 1] & 0xFF);
            if (start >= localeData.length) {
                return "";
            }
            byte[] b = new byte[end - start];
            System.arraycopy(localeData, start, b, 0, b.length);

            switch (localeData[0]) {
                case 0: // platform default encoding
                    ret = new String(b, 0, b.length).replace('\r', '\n');
                    break;
                case 1: // utf16
                    StringBuffer sb = new StringBuffer(b.length / 2);
                    // Each pair of bytes forms one char, low byte first; a trailing odd byte is
                    // ignored.
                    for (int i2 = 0; i2 < b.length - 1; i2 += 2) {
                        sb.append((char) ((b[i2 + 1] & 0xFF) << 8 | b[i2] & 0xFF));
                    }
                    ret = sb.toString().replace('\r', '\n');
                    break;
                case 2: // UTF
                    // readUTF expects a two-byte big-endian length before modified UTF-8 data, so
                    // that prefix is built from the slice length; a malformed slice leaves ret
                    // empty.
                    byteTmp = new byte[b.length + 2];
                    byteTmp[0] = (byte) (b.length >>> 8);
                    byteTmp[1] = (byte) (b.length);
                    System.arraycopy(b, 0, byteTmp, 2, b.length);
                    try {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteTmp));
                        ret = dis.readUTF().replace('\r', '\n');
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        } else {
            ret = "";
        }
        return ret;
    }

  /**
   * An index packs a table number in bits 16 to 23 and a position in the low 16 bits, so 65536 + 7
   * reads position 7 of table 1. A table flagged 4 that is not loaded yet is loaded here and the
   * lookup repeated once it exists. Missing tables, positions or strings give an empty string.
   */
  public static String getString(int index) {
    String ret = "";
    int localePosition = index & 65535;
    int localeId = (index & 16711680) >> 16 & 0xFF;

    if (localeStrings != null) {
      if (localeId >= 0 && localeId < localeStrings.length) {
        if (localeStrings[localeId] == null) {
          if (localeFlags[localeId] == 4) {
            loadLocale(localeId);
            if (localeStrings[localeId] != null) {
              ret = getString(index);
            }
          }
        } else {
          if (localePosition >= 0 && localePosition < localeStrings[localeId].length) {
            if (localeStrings[localeId][localePosition] != null) {
              ret = localeStrings[localeId][localePosition];
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * Makes a player ready for soundTable row index. A row that already has a resource id is left
   * alone, and a row whose resource is already prepared for another row just points at that row's
   * player. Otherwise the bytes are read from /s and a player is created, realized and prefetched,
   * each step's failure ignored. If the player it ends up pointing at is null, every row using
   * that resource is reset and the attempt repeats while retryCount allows.
   */
  public static void prepareSound(int index){
   if(index<0)return;

   int soundType=soundTable[index][0];
   int soundId=soundTable[index][1];
   int mimeTypeIndex=soundTable[index][2];

   boolean prepare=true;
   if(playerState[index][1]!=-1) prepare=false;

   if(prepare)
    for(int i=0;i<soundCount;i++){
     if(playerState[i][1]!=soundId) continue;
     prepare=false;
     playerState[index][0]=soundType;
     playerState[index][1]=playerState[i][1];
     playerState[index][2]=i;
     break;
    }

   if(prepare){
    String mimeType=mimeTypes[mimeTypeIndex];
    try{
     byte[] b=readSoundData(soundId);
     if(b!=null)
      players[index]=Manager.createPlayer(new ByteArrayInputStream(b),mimeType);
    }catch(Exception e){}

    Player player=(Player)players[index];
    try{player.realize();}catch(Exception e){}
    try{player.prefetch();}catch(Exception e){}
    // With native looping off, completion is learned through playerUpdate, so the MIDlet registers
    // as listener.
    if(!nativeLoop)
     try{player.addPlayerListener(midletInstance);}catch(Exception e){}

    players[index]=player;
    playerState[index][0]=soundType;
    playerState[index][2]=index;
    playerState[index][1]=soundId;
   }
   // A failed createPlayer leaves the slot null, making this the test for a failed preparation.
   if(players[playerState[index][2]]==null){
    for(int i=0;i<soundCount;i++){
     if(playerState[i][1]!=playerState[index][1]) continue;
     playerState[i][2]=-1;
     playerState[i][1]=-1;
     playerState[i][0]=-1;
    }
    retryCount++;
    if(retryCount<=2) prepareSound(index);
   }
  }

    /**
     * Plays the sound with id type only if its priority is strictly higher than that of every row
     * now at status 0; with nothing playing the bar is Integer.MIN_VALUE. A priority 3 sound is
     * refused while another priority 3 sound plays. On success it stops lower-priority sounds
     * through stopGroupSounds, tries up to three times to find a ready player, prefetches it if
     * needed, starts it once at the music or effects volume and, in native loop mode, records when
     * it should end.
     */
    public static void playSound(int type) {
        Player player = null;
        boolean canPlay = false;
        int i = findSoundIndex(type);
        int maxpriority;
        maxpriority = Integer.MIN_VALUE;
        if (i >= 0) {
            for (int j = 0; j < soundCount; j++) {
                if (playerStatus[j] == 0) {
                    int priority = soundTable[j][3];
                    if (maxpriority < priority) {
                        maxpriority = priority;
                    }
                }
            }
            if (i >= 0) {
                if (soundTable[i][3] > maxpriority) {
                    canPlay = true;
                }
            }
            if (canPlay) {
                stopGroupSounds(type);

                boolean working = false;
                int playerIndex = playerState[i][2];
                // Each pass prepares the row if it has no player and checks the player's state; a
                // player that is not ready triggers stopAllSounds before the next pass, freeing
                // players.
                while (!working && retryAttempts < 3) {
                    if (playerIndex < 0) {
                        prepareSound(i);
                        playerIndex = playerState[i][2];
                    }
                    if (playerIndex >= 0) {
                        if (players[playerIndex] != null) {
                            player = (Player) players[playerIndex];
                            if (syncMode) {
                                working = (player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED);
                            } else {
                                working = (player.getState() == Player.PREFETCHED);
                            }
                            if (!working) {
                                stopAllSounds();
                            }
                        }
                    }
                    retryAttempts++;
                }
                retryAttempts = 0;

                if (working) {
                    try {
                        // Closed players are not prefetched; a failing prefetch abandons the play
                        // without setting status 0.
                        int state = player.getState();
                        if (state != Player.PREFETCHED && state != Player.CLOSED) {
                            player.prefetch();
                        }
                    } catch (Exception e) {
                        return;
                    }

                    try {
                        // One loop only: repeats come from onSoundEnded or from the end time in
                        // playerStopTime, not from the player.
                        player.setLoopCount(1);
                        player.start();
                        playerStatus[i] = 0;
                    } catch (Exception e) {
                    }

                    try {
                        VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                        int volume = 0;
                        // Flag bit 5 picks musicVolume, otherwise sfxVolume applies.
                        boolean isBackground = ((soundTable[i][4] >> 5) & 1) == 1;
                        if (isBackground) {
                            // Volumes are scaled by 100/125 to the control's 0-100 range. 100 gives
                            // 80, and full scale 125 gives 100.
                            volume += (100 * musicVolume) / 125;
                        } else {
                            volume += (100 * sfxVolume) / 125;
                        }

                        vc.setLevel(volume);
                    } catch (Exception e) {
                    }

                    if (nativeLoop) {
                        int durationMs = soundTable[i][7];
                        // Column 7 gives the length in milliseconds; a non-positive value falls
                        // back to the player's duration, which MMAPI reports in microseconds,
                        // hence the division by 1000.
                        if (durationMs > 0) {
                            playerStopTime[i] = System.currentTimeMillis() + durationMs;
                        } else {
                            long duration = player.getDuration() / 1000;
                            playerStopTime[i] = System.currentTimeMillis() + duration;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes a sound id, maps it to its row and stops the player that row uses, setting status 1.
     * In sync mode the player is also deallocated. When flag bit 1 is clear, the player is closed
     * and the row's slot, state and status are reset to -1; with bit 1 set the player stays loaded
     * for reuse.
     */
    public static void stopSound(int index) {
        if (index < 0) {
            return;
        }

        index = findSoundIndex(index);

        int playeridx = playerState[index][2];

        if (playeridx >= 0) {
            Player player = (Player) players[playeridx];
            try {
                if (player.getState() != Player.CLOSED) {
                    player.stop();
                }
            } catch (Exception e) {
            }
            playerStatus[index] = 1;

            if (syncMode) {
                try {
                    if (player.getState() != Player.CLOSED) {
                        player.deallocate();
                    }
                } catch (Exception e) {
                }
            }

            boolean doUnload = (((soundTable[index][4] >> 1) & 1) != 1);

            if (doUnload) {
                try {
                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                    if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                        player.close();
                    }
                } catch (Exception e) {
                }
                players[index] = null;
                playerState[index][0] = -1;
                playerState[index][1] = -1;
                playerState[index][2] = -1;
                playerStatus[index] = -1;
            }
        }
    }

  /**
   * Acts only with nativeLoop off and while not paused. It finds the slot of the reporting player,
   * then the row at status 0 that uses it, and works with that row's sound id. STOPPED releases
   * the sound; END_OF_MEDIA releases it, marks the row finished with status 2 and lets
   * onSoundEnded start a follow-on or a repeat. Events are compared by reference with the
   * PlayerListener constants.
   */
  public void playerUpdate(Player player,String event,Object eventData){
    if (nativeLoop || soundsPaused) {
      return;
    }

    int playerIndex = -1;
    for (int i = 0; i < soundCount; i++) {
      if (player == players[i]) {
        playerIndex = i;
        break;
      }
    }

    int userSoundId = -1;
    int soundIdx = -1;
    for (int i = 0; i < soundCount; i++) {
      if (playerIndex != playerState[i][2]) {
        continue;
      }
      if (playerStatus[i] == 0) {
        userSoundId = playerState[i][0];
        soundIdx = findSoundIndex(userSoundId);
        break;
      }
    }

    if (soundIdx >= 0) {
      if (event == PlayerListener.STOPPED) {
        releaseSound(userSoundId);
      } else if (event == PlayerListener.END_OF_MEDIA) {
        releaseSound(userSoundId);
        playerStatus[soundIdx] = 2;
        onSoundEnded(soundIdx);
      }
    }
  }

    /**
     * Builds soundTable, allocates the per-row arrays once, resets every row to -1 and prepares
     * rows whose flag bit 0 is set. The /s stream left open by readSoundData is then closed. A
     * SoundThread is started if none exists and nativeLoop is on or any row has flag bit 2. Sets
     * soundsReady at the end.
     */
    public static void initSounds() {
        int flags;
        loadSoundTable();
        soundCount = soundTable.length;

        if (players == null) {
            players = new Object[soundCount];
            playerState = new int[soundCount][4];
            playerStatus = new byte[soundCount];
            playerQueued = new int[soundCount];
            playerStopTime = new long[soundCount];
        }
        for (int i = 0; i < soundCount; i++) {
            playerState[i][0] = -1;
            playerState[i][1] = -1;
            playerState[i][2] = -1;
            playerStatus[i] = -1;
            playerQueued[i] = -1;
            playerStopTime[i] = -1;
            players[i] = null;
        }
        System.gc();
        boolean create = false;

        for (int i = 0; i < soundCount; i++) {
            flags = soundTable[i][4];
            boolean loop = ((flags >> 2) & 1) == 1;
            boolean load = ((flags >> 0) & 1) == 1;

            if (load && players[i] == null) {
                prepareSound(i);
            }
            if (loop || nativeLoop) {
                create = true;
            }
        }

        closeSoundStream();

        if ((create) && soundThreadRef == null) {
            soundThreadRef = new SoundThread();
            soundThreadRef.start();
        }

        soundsReady = true;
    }

    /**
     * Flag bit 3 sounds play only when option flag 1 or 3 is set. Others play only with flag 2 or
     * 3, except table index 0. Sound id 0 and option flag 0 are special: flag 0 blocks every sound.
     * The setting is read through getOptionFlag.
     */
    public static void triggerSound(int soundId) {
        if (soundId < 0) {
            return;
        }

        int soundIndex = findSoundIndex(soundId);

        if (soundIndex >= 0) {
            int flags = soundTable[soundIndex][4];

            boolean doTrigger = true;
            if ((((flags >> 3) & 1) == 1) && !getOptionFlag(1) && !getOptionFlag(3) && soundId > 0) {
                doTrigger = false;
            } else if ((((flags >> 3) & 1) != 1) && !getOptionFlag(2) && soundIndex != 0 && !getOptionFlag(3) && soundId > 0) {
                doTrigger = false;
            }

            if (getOptionFlag(0)) {
                doTrigger = false;
            }

            if (doTrigger) {
                int newSoundId;

                // Flag bit 2, or native loop mode for every sound, hands the id to
                // SoundThread.enqueue; other sounds go to requestSound directly.
                boolean isdeferred = (((flags >> 2) & 1) == 1);
                boolean doDeferred = isdeferred;

                if (!doDeferred && nativeLoop) {
                    doDeferred = true;
                }

                newSoundId = soundId;
                // With a variant group in column 5, the id is replaced by a random member of the
                // group, the sound itself included: a group of three rows picks one with
                // randomInt(3).
                if (soundTable[soundIndex][5] >= 0) {
                    Vector variants = new Vector(1, 1);
                    int group = soundTable[soundIndex][5];
                    for (int i = 0; i < soundCount; i++) {
                        if (soundTable[soundIndex][5] < 0) {
                            continue;
                        }
                        if (soundTable[i][5] != group) {
                            continue;
                        }
                        variants.addElement(new Integer(soundTable[i][0]));
                    }
                    int nvars = variants.size();
                    if (nvars > 1) {
                        int rvar = randomInt(nvars);
                        newSoundId = ((Integer) variants.elementAt(rvar)).intValue();
                    }
                }
                if (doDeferred) {
                    if (!SoundThread.running) {
                        soundThreadRef = new SoundThread();
                        soundThreadRef.start();
                    }

                    SoundThread.enqueue(newSoundId);
                } else {
                    requestSound(newSoundId);
                }

                // Status 4 marks a row triggered but not started yet; a row already playing keeps
                // status 0.
                if (playerStatus[soundIndex] != 0) {
                    playerStatus[soundIndex] = 4;
                }
            }
        }
    }

    /**
     * Before sound type plays, asks onSoundRequest to stop every row with a lower priority that is
     * playing or queued, plus every finished row. A row with flag bit 4 set is stopped only when
     * its bit 3 matches the new sound's bit 3; rows without bit 4 are stopped regardless.
     */
    public static void stopGroupSounds(int type) {
        int soundIndex = findSoundIndex(type);
        if (soundIndex >= 0) {
            int priority = soundTable[soundIndex][3];
            int flags = soundTable[soundIndex][4];
            boolean isBackground = ((flags >> 3) & 1) == 1;

            for (int i = 0; i < soundCount; i++) {
                boolean shouldReleaseLowerPriority = soundTable[i][3] < priority;

                boolean isActive = playerStatus[i] == 0 || playerStatus[i] == 4;

                if (!isActive) {
                    shouldReleaseLowerPriority = false;
                }
                if (playerStatus[i] == 2) {
                    shouldReleaseLowerPriority = true;
                }
                if (shouldReleaseLowerPriority) {
                    int soundId = playerState[i][0];
                    int flagsSoundID = soundTable[i][4];

                    boolean iterBackground = ((flagsSoundID >> 3) & 1) == 1;
                    boolean doCompareBack = ((flagsSoundID >> 4) & 1) == 1;

                    boolean interrupt = false;
                    if (doCompareBack) {
                        if ((iterBackground && isBackground) || (!iterBackground && !isBackground)) {
                            interrupt = true;
                        }
                    } else {
                        interrupt = true;
                    }

                    if (interrupt) {
                        // The row's own sound id is passed first and the new sound second.
                        onSoundRequest(soundId, type);
                    }
                }
            }
        }
    }

    /**
     * Stops sound id type unless it maps to row 0 or to no row. In sequential mode every sound is
     * stopped; otherwise only this row is marked stopped and released.
     */
    public static void onSoundRequest(int type, int soundIndex) {
        int index = findSoundIndex(type);
        if (index > 0) {
            if (sequentialMode) {
                stopAllSounds();
            } else {
                playerStatus[index] = 1;
                releaseSound(type);
            }
        }
    }

    /**
     * Negative ids, such as the -1 of an empty row, are ignored. With flag bit 2 or native looping
     * the release goes to SoundThread.release; otherwise the sound is stopped at once.
     */
    public static void releaseSound(int type) {
        if (type >= 0) {
            int soundIndex = findSoundIndex(type);
            boolean doUnload = (((soundTable[soundIndex][4] >> 2) & 1) == 1);

            if (doUnload || nativeLoop) {
                SoundThread.release(type);
            } else {
                stopSound(type);
            }
        }
    }

    /**
     * Decides what follows a finished sound at row soundIdx. A positive column 6 triggers that
     * follow-on sound. Otherwise, with flag bit 3 and status 2, the sound triggers again, or
     * another member of its variant group chosen at random. Returns true when something was
     * triggered.
     */
    public static boolean onSoundEnded(int soundIdx) {
        int soundId;

        soundId = playerState[soundIdx][0];

        if (soundIdx < 0) {
            return false;
        }

        boolean doLoop = (((soundTable[soundIdx][4] >> 3) & 1) == 1);
        boolean isdone = (playerStatus[soundIdx] == 2);

        if (soundTable[soundIdx][6] > 0) {
            playerStatus[soundIdx] = 2;

            triggerSound(soundTable[soundIdx][6]);
            return true;
        } else {
            if (doLoop && isdone) {
                int newSoundId = soundId;
                if (soundTable[soundIdx][5] >= 0) {
                    int group = soundTable[soundIdx][5];
                    Vector variants = new Vector(1, 1);
                    for (int i = 0; i < soundCount; i++) {
                        if (soundTable[soundIdx][5] < 0) {
                            continue;
                        }
                        if (soundTable[i][5] != group) {
                            continue;
                        }
                        // The finished sound is left out of the candidates, so a change of variant
                        // never repeats it; with only one other member nvars is 1 and the sound
                        // itself is triggered again.
                        if (soundId == soundTable[i][0]) {
                            continue;
                        }
                        variants.addElement(new Integer(soundTable[i][0]));
                    }
                    int nvars = variants.size();
                    if (nvars > 1) {
                        while (newSoundId == soundId) {
                            int rvar = randomInt(nvars);
                            newSoundId = ((Integer) variants.elementAt(rvar)).intValue();
                        }
                    }
                }
                if (newSoundId < 0) {
                    newSoundId = soundTable[soundIdx][0];
                }
                playerStatus[soundIdx] = 2;
                triggerSound(newSoundId);
                return true;
            }
        }

        return false;
    }

  /**
   * Releases the sound id recorded for each row; rows still at -1 are skipped by releaseSound.
   */
  public static void stopAllSounds(){
   for(int i=0;i<soundCount;i++){
    releaseSound(playerState[i][0]);
   }
  }

    /**
     * Ignored while paused. In sequential mode nothing plays yet: the request replaces
     * pendingSound only when its priority is strictly higher, so against a pending priority 3 a
     * priority 4 request wins and another priority 3 loses. Otherwise the sound plays at once and
     * the /s stream is closed.
     */
    public static void requestSound(int type) {
        if (soundsPaused) {
            return;
        }
        if (sequentialMode) {
            boolean replacePending = true;
            if (pendingSound >= 0) {
                int pendingIndex = findSoundIndex(pendingSound);
                int newIndex = findSoundIndex(type);
                int pendingPriority = soundTable[pendingIndex][3];
                int newPriority = soundTable[newIndex][3];
                replacePending = !(newPriority <= pendingPriority);
            }
            if (replacePending) {
                pendingSound = type;
            }
        } else {
            playSound(type);
            closeSoundStream();
        }
    }

    /**
     * Plays the sound chosen by requestSound, clears pendingSound and closes the /s stream; does
     * nothing when no sound is pending.
     */
    public static void cancelPendingSound() {
        if (pendingSound >= 0) {
            playSound(pendingSound);
            pendingSound = -1;
            closeSoundStream();
        }
    }

    /**
     * Every row playing or queued is released, its sound id saved in playerQueued and its status
     * set to 3. pauseTime is taken only on the first pause, so a repeated pause does not restart
     * the paused span.
     */
    public static void pauseAllSounds() {
        if (!soundsPaused) {
            pauseTime = System.currentTimeMillis();
        }
        soundsPaused = true;
        for (int i = 0; i < soundCount; i++) {
            if (playerStatus[i] != 0 && playerStatus[i] != 4) {
                continue;
            }
            int type = playerState[i][0];
            playerQueued[i] = type;
            releaseSound(type);
            playerStatus[i] = 3;
        }
    }

    /**
     * Triggers again each row at status 3. In native loop mode its end time moves by the paused
     * span: an end at 10000 ms, paused at 8000 and resumed at 9500, becomes 11500.
     */
    public static void resumeAllSounds() {
        soundsPaused = false;
        for (int i = 0; i < soundCount; i++) {
            if (playerStatus[i] != 3) {
                continue;
            }
            int type = playerQueued[i];

            if (nativeLoop) {
                long now = System.currentTimeMillis();
                long delta = now - pauseTime;
                if (playerStopTime[i] > 0) {
                    playerStopTime[i] = playerStopTime[i] + delta;
                }
            }

            triggerSound(type);
        }
    }

    /**
     * Maps a sound id to a row, preferring a row whose prepared state carries that id and falling
     * back to column 0 of soundTable; -1 when neither matches.
     */
    public static int findSoundIndex(int type) {
        int ret = -1;
        for (int i = 0; i < soundCount; i++) {
            if (playerState[i][0] == type) {
                ret = i;
                break;
            }
        }
        if (ret == -1) {
            for (int i = 0; i < soundCount; i++) {
                if (soundTable[i][0] == type) {
                    return i;
                }
            }
        }
        return ret;
    }

    /**
     * Keeps only the built-in rows whose resource id occurs in /s, in their listed order. /s is a
     * series of entries, each a short id, a short length and that many bytes, ending at an id of
     * Short.MAX_VALUE or at the end of the stream, whose exception ends the scan.
     */
    private static void loadSoundTable() {
        int n = 0;
        int[][] s = new int[][]{
                {0, 0, 0, 1, 3, -1, 1, 45420},
                {1, 0, 0, 1, 11, -1, -1, 45420},
                {2, 1, 0, 1, 11, -1, -1, 55217},
                {3, 2, 0, 1, 11, -1, -1, 48071},
                {4, 3, 0, 1, 11, -1, -1, 70744},
                {5, 4, 0, 1, 11, -1, -1, 32934},
                {6, 5, 0, 1, 11, -1, -1, 67149},
                {7, 6, 0, 1, 11, -1, -1, 94301},
                {8, 7, 0, 1, 11, -1, -1, 111448},
                {9, 10, 0, 1, 3, -1, -1, 3653},
                {10, 11, 0, 1, 3, -1, -1, 8322},
                {11, 12, 0, 1, 3, -1, -1, 2197},
                {12, 13, 0, 1, 3, -1, -1, 1923},
                {13, 20, 0, 1, 3, -1, -1, 850},
                {14, 21, 0, 1, 3, -1, -1, 1486},
                {15, 22, 0, 1, 3, -1, -1, 1207},
                {16, 23, 0, 1, 3, -1, -1, 924},
                {17, 24, 0, 1, 3, -1, -1, 398},
                {18, 25, 0, 1, 3, -1, -1, 598},
                {19, 26, 0, 1, 3, -1, -1, 691},
                {20, 27, 0, 1, 3, -1, -1, 765},
                {21, 28, 0, 1, 3, -1, -1, 532},
                {22, 29, 0, 3, 3, -1, -1, 1038},
                {23, 30, 0, 2, 3, -1, -1, 1087},
                {24, 31, 0, 3, 3, -1, -1, 699},
                {25, 32, 0, 4, 3, -1, -1, 258},
                {26, 33, 0, 4, 3, -1, -1, 1658},
                {27, 34, 0, 5, 3, -1, -1, 2064},
                {28, 35, 0, 1, 3, -1, -1, 964},
                {29, 36, 0, 1, 3, -1, -1, 1289}
        };

        int[] flags = new int[s.length];

        try {
            soundStream = new DataInputStream(midletInstance.getClass().getResourceAsStream("/s"));
            short id;
            while ((id = soundStream.readShort()) < Short.MAX_VALUE) {
                short a = soundStream.readShort();
                soundStream.skip(a);

                for (int i = 0; i < s.length; i++) {
                    if (s[i][1] != id) {
                        continue;
                    }
                    flags[i] = 1;
                    n++;
                }
            }
        } catch (Exception e) {
        }
        closeSoundStream();
        soundTable = new int[n][8];
        n = 0;
        for (int i = 0; i < s.length; i++) {
            if (flags[i] != 1) {
                continue;
            }
            System.arraycopy(s[i], 0, soundTable[n], 0, s[i].length);
            n++;
        }
    }

  /**
   * Returns the bytes of entry id in /s, reading forward from the last position. It reopens /s
   * when the stream is closed or already at or past id, so requests in rising order share one
   * pass: after reading id 5, a request for 3 reopens the file. Returns null when the id is absent
   * or reading fails.
   */
  public static byte[] readSoundData(int id){
   byte[] b=null;
   try{
    if(soundStream==null || soundStreamPos>=id){
     closeSoundStream();
     soundStream=new DataInputStream(midletInstance.getClass().getResourceAsStream("/s"));
     soundStreamPos=-1;
    }

    short iId=-1,iLength=0;
    while(iId<id){
     iId=soundStream.readShort();
     iLength=soundStream.readShort();
     soundStreamPos=iId;
     if(iId<id) soundStream.skip(iLength);
    }

    if(iId==id){
     b=new byte[iLength];
     soundStream.read(b,0,iLength);
    }
   }catch(Exception e){
    b=null;
   }
   return b;
  }

  /**
   * Closes and forgets the shared /s stream, so the next readSoundData starts from the beginning.
   */
  private static void closeSoundStream(){
   try{soundStream.close();}catch(Exception e){}
   soundStream=null;
  }

    /**
     * Sets the list rectangle for a scene before its items are measured, then makes per-scene
     * edits to scene rows. It runs from loadSceneItems before sceneItem is reset, so the scene 16
     * and 17 edits read the selection still left from the previous scene. Scene 19 instead builds
     * its list under the splash image and centres the menu vertically.
     */
    public static void layoutScene(int index) {
        int i;

        // The top sits three pixels below sprite 0's cell height less a 5-pixel margin scaled by
        // timeScale / timeScaleBase; the bottom leaves room for sprite 9's cell height.
        listTop = spriteData[5] - 5 * GameCanvas.timeScale / GameCanvas.timeScaleBase;
        listTop += 3;

        listLeft = 5 * GameCanvas.timeScale / GameCanvas.timeScaleBase;
        listRight = GameCanvas.screenWidth - 5 * GameCanvas.timeScale / GameCanvas.timeScaleBase;
        listBottom = GameCanvas.screenHeight;
        listBottom -= spriteData[95];

        // The list gets at least half the screen height, but not past the top of sprite 2's cell
        // above the screen bottom; if that leaves under 24 pixels it extends to two pixels above
        // the bottom. A 320-pixel screen with top 40 and bottom 120 gets bottom 200 when that
        // still clears sprite 2.
        if (listBottom - listTop < GameCanvas.screenHeight / 2) {
            listBottom = listTop + GameCanvas.screenHeight / 2;
            if (listBottom > GameCanvas.screenHeight - 2 - spriteData[25]) {
                listBottom = GameCanvas.screenHeight - 2 - spriteData[25];
                if (listBottom - listTop < 24) {
                    listBottom = GameCanvas.screenHeight - 2;
                }
            }
        }

        switch (index) {
            case 16:
                // Scene 16's first text index becomes 93 plus the fourth field of the item
                // selected in scene 11, and its third item's text index is offset by the fourth
                // field of the item selected in scene 20.
                scenes[16][0] = 93 + scenes[11][(sceneItem << 2) + 3];
                scenes[16][8] = 65799 + scenes[20][(sceneItem << 2) + 3] - 3;
                break;

            case 17:
                // Scene 17 shows as its text the fourth field of the item selected in scene 10.
                scenes[17][0] = scenes[10][(sceneItem << 2) + 3];
                break;

            case 19:
                try {
                    splashImage = Image.createImage("/mg/mgsplash.png");
                } catch (Exception e) {
                    splashImage = null;
                }

                innerLeft = 10;
                // Relies on the splash image having loaded; innerTop sits 20 pixels below its
                // height.
                innerTop = 10 + 10 + splashImage.getHeight();
                innerWidth = GameCanvas.screenWidth - 10 - 10;
                innerHeight = GameCanvas.screenHeight - 10 - 10 - innerTop - paintSoftkeyBar(null);

                listTop = innerTop;
                listLeft = innerLeft;
                listRight = innerWidth;
                listBottom = GameCanvas.screenHeight - paintSoftkeyBar(null);
                // The height of one type 102 entry, measured without drawing, times the selectable
                // count estimates the menu; a shorter menu is centred on the screen.
                int menuHeight = layoutItem(null, 102, null, 4, 0, false, 0, 0) * countSelectable(currentScene);
                if (menuHeight < listBottom - listTop) {
                    listTop = (GameCanvas.screenHeight >> 1) - (menuHeight >> 1);
                }
                gameCanvas.setTextBoxArea(2, listLeft, 2, listRight - listLeft, listTop);

                gameCanvas.setTextBoxArea(0, innerLeft, innerTop, innerWidth, innerHeight);
                gameCanvas.setTextBoxArea(1, innerLeft, innerTop, innerWidth, innerHeight);
                break;

            case 20:
                // Items 1 to unlockedLevels become selectable type 102 entries and the rest up to
                // 30 get type -1, which paintItems skips and the cursor steps over.
                for (i = 1; i <= GameCanvas.unlockedLevels; i++) {
                    scenes[20][(i << 2) + 2] = 102;
                }
                if (GameCanvas.unlockedLevels < 30) {
                    for (i = GameCanvas.unlockedLevels + 1; i <= 30; i++) {
                        scenes[20][(i << 2) + 2] = -1;
                    }
                }
                break;

            case 1:
                // With a saved game item 1 becomes selectable and item 2 enters scene 2; without
                // one item 1 is hidden and item 2 enters scene 21.
                if (GameCanvas.savedGameFlag != 0) {
                    scenes[1][6] = 102;
                    scenes[1][9] = 2;
                } else {
                    scenes[1][6] = -1;
                    scenes[1][9] = 21;
                }
                GameCanvas.tutorialPromptActive = false;
                break;

            case 21:
                GameCanvas.tutorialPromptActive = true;
                break;
        }
    }

    /**
     * Draws a whole menu screen. Scenes 12 and 19 go to paintFrame. Other scenes get a flat
     * background, sprite 0 centred at the top, then either the animated backdrop or, for scenes 6,
     * 8, 9, 16 and 17, a static row of sprite 9 tiles, and finally the items and softkeys. The
     * animation advances only while the game canvas is not paused.
     */
    public static void paintSceneType(Graphics gr, int scene) {
        setPaintBounds(gr, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch (scene) {
            case 12:
            case 19:
                setPaintBounds(gr, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                paintFrame(gr);
                break;
            default:
                int y;
                gr.setColor(0x7DA1CF);
                gr.fillRect(clipLeft, clipTop, clipWidth, clipHeight);

                drawSprite(gr, GameCanvas.screenWidth / 2, 0, 0, 0);

                if (currentScene != 6 && currentScene != 8 && currentScene != 9 && currentScene != 16 &&
                        currentScene != 17) {

                    if (!gameCanvas.paused) {
                        frameCounter--;
                        // frameCounter counts down and wraps to 1000, feeding the tile animation
                        // phases below.
                        if (frameCounter <= 0) {
                            frameCounter = 1000;
                        }
                        castTimer--;
                        if (castTimer <= 0) {
                            // A new cast cycle starts at 21 to 30 frames; the hook launches at 20
                            // and shows its splash frames from 4 down to 1.
                            castTimer = (short) (21 + randomInt(10));
                        }
                        // At timer value 20 the hook is cast from the player. Its velocities
                        // are in hundredths of a pixel per frame: X 200 to 399 toward the screen
                        // centre, Y -900 to -401 upward.
                        if (castTimer == 20) {
                            hookX = (short) (playerX + spriteData[74] / 2);
                            hookY = (short) (playerY + spriteData[85]);
                            hookVelX = (short) (randomInt(200) + 200);
                            if (playerX > GameCanvas.screenWidth / 2) {
                                hookVelX *= -1;
                            }
                            hookVelY = (short) (randomInt(500) - 900);
                        }
                        if (castTimer < 20 && castTimer > 3) {
                            // Sub-pixel accumulators turn velocity into whole-pixel steps. A
                            // velocity of 250 moves the hook 2 pixels and keeps 50.
                            subPixelX += hookVelX * GameCanvas.timeScale / GameCanvas.timeScaleBase;
                            subPixelY += hookVelY * GameCanvas.timeScale / GameCanvas.timeScaleBase;
                            while (subPixelX >= 100) {
                                subPixelX -= 100;
                                hookX++;
                            }
                            while (subPixelX <= -100) {
                                subPixelX += 100;
                                hookX--;
                            }
                            while (subPixelY >= 100) {
                                subPixelY -= 100;
                                hookY++;
                            }
                            while (subPixelY <= -100) {
                                subPixelY += 100;
                                hookY--;
                            }
                            // Each frame the horizontal speed loses 2% and the vertical speed
                            // gains 60, so a launch at -900 slows to -840 and the hook later
                            // falls.
                            hookVelX = (short) (hookVelX * 98 / 100);
                            hookVelY += 60;
                        }
                        playerX += playerDirX * GameCanvas.timeScale / GameCanvas.timeScaleBase;
                    }

                    // The player turns around once half its width leaves either edge.
                    if (playerX > GameCanvas.screenWidth - spriteData[74] / 2) {
                        playerDirX = -2;
                    }
                    if (playerX < -spriteData[74] / 2) {
                        playerDirX = 2;
                    }

                    // Three tile rows stacked from the bottom, sprites 55, 56 and 57, each cycling
                    // four frames at its own pace: every 4, 8 and 7 frames.
                    y = GameCanvas.screenHeight - spriteData[555];
                    for (int x = 0; x < GameCanvas.screenWidth; x += spriteData[554]) {
                        drawSprite(gr, x, y, 55, (frameCounter / 4) % 4);
                        drawSprite(gr, x, y - spriteData[565], 56, (frameCounter / 8) % 4);
                        drawSprite(gr, x, y - spriteData[565] - spriteData[575], 57, (frameCounter / 7) % 4);
                    }

                    // playerY puts the bottom of sprite 7's cell at the top of the sprite 56 row,
                    // while y moves up to the line the sprite 9 row is drawn on.
                    y -= spriteData[565] + spriteData[575] + spriteData[95];
                    playerY = (short) (y + spriteData[575] + spriteData[95] - spriteData[75]);

                    // The sprite 9 row is drawn only when it lies below sprite 0's cell height.
                    if (y > spriteData[5]) {
                        drawSprite(gr, GameCanvas.screenWidth / 2, y, 9, 1);
                        int turn = 0;
                        // From the centre tile outwards, tiles alternate frames 0 and 2 on each
                        // side.
                        for (int x = GameCanvas.screenWidth / 2; x > 0; ) {
                            x -= spriteData[94];
                            drawSprite(gr, x, y, 9, turn);
                            if (turn == 0) {
                                turn = 2;
                            } else {
                                turn = 0;
                            }
                        }
                        turn = 2;
                        for (int x = GameCanvas.screenWidth / 2 + spriteData[94]; x < GameCanvas.screenWidth; ) {
                            drawSprite(gr, x, y, 9, turn);
                            x += spriteData[94];
                            if (turn == 0) {
                                turn = 2;
                            } else {
                                turn = 0;
                            }
                        }
                    }

                    // Values with 0x4000 use frame table entries 0 to 3: 2 or 3 when moving right,
                    // 0 or 1 when moving left, the odd entry during the cast window.
                    if (playerDirX > 0) {
                        if (castTimer > 16 && castTimer < 21) {
                            drawSprite(gr, playerX, playerY, 7, 3 | 0x4000);
                        } else {
                            drawSprite(gr, playerX, playerY, 7, 2 | 0x4000);
                        }
                    } else {
                        if (castTimer > 15 && castTimer < 21) {
                            drawSprite(gr, playerX, playerY, 7, 1 | 0x4000);
                        } else {
                            drawSprite(gr, playerX, playerY, 7, 16384);
                        }
                    }

                    if (castTimer <= 20) {
                        if (castTimer > 4) {
                            drawSprite(gr, hookX, hookY, 8, frameCounter % 2);
                        }
                        if (castTimer > 0 && castTimer < 5) {
                            drawSprite(gr, hookX - 5 * GameCanvas.timeScale / GameCanvas.timeScaleBase,
                                    hookY - 5 * GameCanvas.timeScale / GameCanvas.timeScaleBase, 58, castTimer - 1);
                        }
                    }
                } else {
                    // The static layout puts the sprite 9 row at the list bottom, or lower so it
                    // reaches the screen bottom when the list ends higher.
                    y = listBottom;
                    if (y + spriteData[95] < GameCanvas.screenHeight) {
                        y = GameCanvas.screenHeight - spriteData[95];
                    }
                    drawSprite(gr, GameCanvas.screenWidth / 2, y, 9, 1);
                    int turn = 0;
                    for (int x = GameCanvas.screenWidth / 2; x > 0; ) {
                        x -= spriteData[94];
                        drawSprite(gr, x, y, 9, turn);
                        if (turn == 0) {
                            turn = 2;
                        } else {
                            turn = 0;
                        }
                    }
                    turn = 2;
                    for (int x = GameCanvas.screenWidth / 2 + spriteData[94]; x < GameCanvas.screenWidth; ) {
                        drawSprite(gr, x, y, 9, turn);
                        x += spriteData[94];
                        if (turn == 0) {
                            turn = 2;
                        } else {
                            turn = 0;
                        }
                    }
                }
                paintItems(gr);
                paintSoftkeys(gr, false, true);
                break;
        }
    }

  /**
   * Measures one item and, when g is non-null, also draws it at itemTop, returning its height.
   * Passing g as null is how layoutAllItems, paintItems and layoutScene size items without
   * drawing, so both calls give the same height. Text, entry and link types add a 10-pixel gap,
   * and itemTop is moved down 3 pixels before drawing. itemIndex points into itemLines for text
   * types and into itemChecked for type 103, while arg1 and arg2 carry the item's second and
   * fourth fields.
   */
  public static int layoutItem(Graphics g,int type,String text,int itemIndex,int itemTop,boolean isSelected,int arg1,int arg2){
   int itemHeight=0;
   itemTop+=3;

   switch(type){
    case 12:
     if(g!=null){
      setPaintBounds(g,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
      setPaintBounds(g,innerLeft,innerTop,innerWidth,innerHeight);
     }
     break;
    case 13:
     if(g!=null){
      setPaintBounds(g,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
      setPaintBounds(g,innerLeft,innerTop,innerWidth,innerHeight);
     }
     break;
    case 50: {
     // Type 50 lines are drawn only where they overlap the inner area, though the full height is
     // still returned.
     String items[]=itemLines[itemIndex];
     if(items!=null){
      int nItems=items.length;
      int fh=getLineHeight(2);
      itemHeight=fh*nItems+10;
      if(g!=null){
       for(int i=0;i<nItems;i++){
        if(itemTop+fh>innerTop && itemTop<innerTop+innerHeight)
         drawTextItem(g,innerLeft+1,itemTop,items[i],2,0,3,GameCanvas.colors[2],GameCanvas.colors[3]);
        itemTop+=fh;
       }
      }
     }
     break;
    }

    case 100:
    case 101:
    case 102:
    case 103: {
     int fh=getLineHeight(2);
     // Entry height is sprite 1's cell height when its image is loaded, else the line height; sy
     // centres the text vertically within it.
     if(spriteImages[1]!=null) itemHeight=spriteData[15];
      else itemHeight=fh;

     if(g!=null){
      String itemText=text;
      int drawAnchor=3,back=0,fg=GameCanvas.colors[isSelected ? 6:4],fg2=GameCanvas.colors[isSelected ? 7:5],sy=itemTop+(itemHeight-fh>>1),sx=1,boxMode;
      // Holding key code 65 on a selected entry switches its second colour to yellow and, for type
      // 103, shows sprite 1 frame 2.
      boolean nextMenu=isSelected && GameCanvas.isKeyPressed(65);
      switch(type){
       case 100:
        if(isSelected) fg=GameCanvas.colors[6];
         else fg=GameCanvas.colors[8];
        back=1;drawAnchor=0;
        break;
       case 101: case 102:
        back=1;
        drawAnchor=isSelected ? 3:1;
        break;
       case 103:
        sx=spriteData[14]+4;
        drawAnchor=isSelected ? 3:1;
        break;
      }
      boxMode=(back==1)?276:273;

      // The selected entry gets a full-width bar under its text and uses text box 1; others share
      // text box 0.
      if(isSelected){
       setPaintBounds(g,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
       // The bar is laid cell by cell; without sprite 1's image the cell width is 0, so one cell spans it.
       short w=spriteData[14]>0?spriteData[14]:(short)GameCanvas.screenWidth;
       for(int x=0;x<GameCanvas.screenWidth;x+=w){
        int h=getLineHeight(2);
        g.setColor(81,127,190);
        g.fillRect(x,itemTop-2,w,h-2);
       }

       setPaintBounds(g,innerLeft,innerTop,innerWidth,innerHeight);
        gameCanvas.setTextBox(1,innerLeft+sx,sy,innerWidth-sx,itemHeight,boxMode);
        gameCanvas.drawTextBox(itemText,1,2,g,drawAnchor,fg,nextMenu?0xFFFF00:fg2);
      }else{
        gameCanvas.setTextBox(0,innerLeft+sx,sy,innerWidth-sx,itemHeight,boxMode);
        gameCanvas.drawTextBox(itemText,0,2,g,drawAnchor,fg,fg2);
      }
      switch(type){
       case 103:
        if(isSelected) drawSprite(g,innerLeft,itemTop,1,0);
        // Sprite 1 frame 0 marks the selection and frame 1 a checked entry, both at the inner left
        // edge.
        if(itemChecked[itemIndex]==1) drawSprite(g,innerLeft,itemTop,1,1);
        if(nextMenu) drawSprite(g,innerLeft,itemTop,1,2);
        break;
      }
     }
     itemHeight+=10;
     break;
    }
    case 104: {
      int fh2=getLineHeight(2);
      itemHeight=fh2;
      if(g!=null){
          // Link entries use palette colours 3 or 4 with 5 as second colour, left-aligned unless
          // selected.
          int fg=colorPalette[isSelected ? 4:3],fg2=colorPalette[5],sy=itemTop+(itemHeight-fh2>>1),sx=1;
          int drawAnchor=isSelected ? 3:0;

          if(isSelected){
           setPaintBounds(g,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
           setPaintBounds(g,innerLeft,innerTop,innerWidth,innerHeight);
            gameCanvas.setTextBox(1,innerLeft+sx,sy,innerWidth-sx,itemHeight,276);
            gameCanvas.drawTextBox(text,1,2,g,drawAnchor,fg,fg2);
          }else{
            gameCanvas.setTextBox(0,innerLeft+sx,sy,innerWidth-sx,itemHeight,276);
            gameCanvas.drawTextBox(text,0,2,g,drawAnchor,fg,fg2);
          }
      }
     itemHeight+=10;
     break;
    }

    case 151:
    case 152:
    case 153:
     if(itemLines!=null){
      String items[]=itemLines[itemIndex];
      if(items!=null){
       int nItems=items.length;
       int fh=getLineHeight(2);
       itemHeight=fh*nItems+10;
       if(g!=null){
        int fg=GameCanvas.colors[10];
        int a=0;
        int x1=innerLeft;
        // These types always centre their lines on the inner area; a fourth field of 12 only swaps
        // the colour.
        if(arg2==12){
         fg=GameCanvas.colors[12];
         a=1;
         x1=innerLeft+(innerWidth>>1);
        }
        if(type==152||type==153||type==151){
         a=1;
         x1=innerLeft+(innerWidth>>1);
        }
        for(int i=0;i<nItems;i++){
         if(itemTop+fh>innerTop && itemTop<innerTop+innerHeight)
          drawTextItem(g,x1,itemTop,items[i],2,a,0,fg,0);
         itemTop+=fh;
        }
       }
      }
     }
     break;
    case 154:
     // Type 154 takes its height from the sprite's cell height and centres the sprite horizontally
     // in the inner area.
     itemHeight=spriteData[arg1*10+5];
     if(g!=null){
      int sx=innerLeft+(innerWidth-spriteData[arg1*10+4])/2;
      drawSprite(g,sx,itemTop,arg1,0);
     }
     break;
    case 155:
     // Type 155 is a blank gap whose height is the item's fourth field.
     itemHeight=arg2;
     break;
   }
   return itemHeight;
  }

  /**
   * Paints softkeys and scroll arrows for list scenes and returns the height of a text softkey
   * bar. Arrows depend on the selection when the scene has entries of types 100 to 149, and on the
   * scroll position otherwise. With sprite 2's image the keys are sprite frames named by the
   * softkey action fields and the result is 0; without it, labels are drawn on a bar one line
   * tall. With g null only the height is computed.
   */
  public static int paintSoftkeys(Graphics g,boolean gvs,boolean arrow){
   int textH,skbTop;
   boolean hUp,hDown;

   hUp=false; hDown=false;

   if(countVisibleSelectable(currentScene)>0){
    if(sceneItem>firstSelectable) hUp=true;
    if(sceneItem<lastSelectable) hDown=true;
   }else{
    if(scrollOffset>-(contentHeight-innerHeight)) hDown=true;
    if(scrollOffset<0) hUp=true;
   }

   if(spriteImages[2]!=null){
    int gm=0;
    int skbHeight,vsbcWidth;

    skbHeight=spriteData[25]+gm;
    skbTop=GameCanvas.screenHeight - skbHeight;

    textH=0;
    if(g!=null){
     int sm=spriteData[24];
     int lsk=skbTop+gm;

     if(leftSoftkeyState!=-1 && leftSoftkeyAction!=-1){
      drawSprite(g,0,lsk,2,leftSoftkeyAction);
     }

     if(rightSoftkeyState!=-1 && rightSoftkeyAction!=-1){
      drawSprite(g,GameCanvas.screenWidth-sm-gm,lsk,2,rightSoftkeyAction);
     }

     if(arrow){
      vsbcWidth=spriteData[35];
      int digh=1;
      int barWidth, ih;
      barWidth=GameCanvas.screenWidth-(innerLeft+innerWidth);
      ih=innerHeight>>1;
      if(hUp){
       // Arrow frames 2 and 3 show the up and down keys held, codes 55 and 56, instead of frames 0
       // and 1; both arrows sit in the strip right of the inner area, around its vertical middle.
       drawSprite(g,innerLeft+innerWidth+(barWidth>>1),innerTop+ih-(vsbcWidth>>1)-digh,3,GameCanvas.isKeyPressed(55)?2:0);
      }
      if(hDown){
       drawSprite(g,innerLeft+innerWidth+(barWidth>>1),innerTop+ih+(vsbcWidth>>1)+digh,3,GameCanvas.isKeyPressed(56)?3:1);
      }
     }
    }
   }else{
    textH=getLineHeight(1);
    skbTop=GameCanvas.screenHeight-textH;
    if(g!=null){
     g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
     g.setColor(GameCanvas.colors[0]);
     g.fillRect(0,skbTop,GameCanvas.screenWidth,textH);
     if(leftSoftkeyState!=-1 && leftSoftkeyText!=null) drawTextItem(g,0,skbTop,leftSoftkeyText,1,0,3,GameCanvas.colors[2],GameCanvas.colors[3]);
     if(rightSoftkeyState!=-1 && rightSoftkeyText!=null) drawTextItem(g,GameCanvas.screenWidth,skbTop,rightSoftkeyText,1,2,3,GameCanvas.colors[2],GameCanvas.colors[3]);
    }
   }
   return textH;
  }

    /**
     * Softkey painter for the paintFrame screens, drawn from the softkeyIcons strip: cell 0 for
     * the left key, cell 1 for the right, cells 2 and 3 for the up and down arrows centred at the
     * bottom. The left key shows only when the selected item's fourth field names a non-null
     * string. Returns the strip height whether or not g is null, so softkeyIcons must be loaded.
     */
    public static int paintSoftkeyBar(Graphics g) {
        boolean hDown, hUp;
        hUp = false;
        hDown = false;

        if (countVisibleSelectable(currentScene) > 0) {
            if (sceneItem > firstSelectable) {
                hUp = true;
            }
            if (sceneItem < lastSelectable) {
                hDown = true;
            }
        } else {
            if (scrollOffset > -(contentHeight - innerHeight)) {
                hDown = true;
            }
            if (scrollOffset < 0) {
                hUp = true;
            }
        }

        int iw, baseX, barHeight;
        barHeight = softkeyIcons.getHeight();
        if (g != null) {
            int i = scenes[currentScene][(sceneItem << 2) + 3] - 32000;
            if (strings[i] == null) {
                leftSoftkeyState = -1;
            } else {
                leftSoftkeyState = 1;
            }
            int cH = GameCanvas.screenHeight;

            if (leftSoftkeyState != -1 && leftSoftkeyAction != -1) {
                iw = softkeyIcons.getWidth() / 6;
                g.setClip(0, 0, iw, cH);
                g.drawImage(softkeyIcons, 0 - iw * 0, cH, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (rightSoftkeyState != -1 && rightSoftkeyAction != -1) {
                iw = softkeyIcons.getWidth() / 6;
                g.setClip(GameCanvas.screenWidth - iw - 0, 0, iw, cH);
                g.drawImage(softkeyIcons, GameCanvas.screenWidth - iw - 0 - iw * 1, cH, Graphics.BOTTOM | Graphics.LEFT);
            }

            iw = softkeyIcons.getWidth() / 6;
            baseX = GameCanvas.screenWidth >> 1;

            if (hUp) {
                int lx = baseX - (iw >> 1) - iw;
                int iciadj = iw * 2;
                g.setClip(lx, 0, iw, cH);
                g.drawImage(softkeyIcons, lx - iciadj, cH, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (hDown) {
                int lx = baseX + (iw >> 1);
                int iciadj = iw * 3;
                g.setClip(lx, 0, iw, cH);
                g.drawImage(softkeyIcons, lx - iciadj, cH, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        return barHeight;
    }

    /**
     * Runs command, whose low byte selects the action; commands 3, 4 and 5 take an argument from
     * bits 8 to 15, so 3331 = 13 << 8 | 3 enters scene 13. Item activation passes an item's second
     * field here, and commands 7 and 51 call this method again with other commands.
     */
    static void handleCommand(int command, int arg) {
        switch (command & 0xFF) {
            case 1:
                activateItem();
                break;

            case 2:
                popScene();
                break;

            case 3:
                // Entering from outside the menus, with input disabled or no scene yet, clears the
                // back stack; inside the menus the current scene, selection and scroll are saved
                // for popScene.
                if (!inputEnabled || currentScene == -1) {
                    sceneStack.removeAllElements();
                    enableInput();
                } else {
                    sceneStack.push(new Integer(currentScene));
                    sceneStack.push(new Integer(sceneItem));
                    sceneStack.push(new Integer(scrollOffset));
                }
                enterScene(command >> 8 & 0xFF);
                break;

            case 4:
                disableInput();
                GameCanvas.changeState(command >> 8 & 0xFF);
                break;

            case 5:
                new SceneTransition(gameCanvas, command >> 8 & 0xFF, -1);
                disableInput();
                break;

            case 6:
                stopAllSounds();
                sceneStack.removeAllElements();
                enableInput();
                enterScene(0);
                break;

            case 7:
                // Acts as back: pops a scene when there is one, otherwise runs command 12 to
                // resume the game.
                if (sceneStack.size() > 0) {
                    handleCommand(2, 0);
                } else {
                    handleCommand(12, 0);
                }
                break;

            case 17:
                // Option 0 means none of choices 1 to 3 is set; this command then selects choice 1
                // before entering scene 0 and triggering sound 0.
                if (getOptionFlag(0)) {
                    setOptionFlag(1, 1);
                    saveOptionFlags();
                }

                enterScene(0);
                triggerSound(0);

                GameCanvas.releaseKeys();
                break;

            case 18:
                // Setting option 0 clears choices 1 to 3, and the result is saved at once.
                setOptionFlag(0, 1);
                saveOptionFlags();
                enterScene(0);

                GameCanvas.releaseKeys();
                break;

            case 16:
                // Reloads the saved option flags, discarding unsaved changes, before going back.
                loadOptionFlags();
                popScene();
                break;

            case 15:
                saveOptionFlags();
                popScene();

                // With choice 1 on, a sound is chosen by game state, unlisted states falling to
                // sound 1; state 32 cycles through sounds 6 to 8 by level, level 1 giving 6, level
                // 2 giving 7 and level 4 giving 6 again.
                if (getOptionFlag(1)) {
                    switch (GameCanvas.gameState) {
                        default:
                        case 96:
                            triggerSound(1);
                            break;
                        case 48:
                            triggerSound(2);
                            break;
                        case 4:
                            triggerSound(3);
                            break;
                        case 80:
                            triggerSound(4);
                            break;
                        case 7:
                            triggerSound(5);
                            break;
                        case 32:
                            triggerSound(6 + (GameCanvas.currentLevel - 1) % 3);
                            break;
                    }
                } else {
                    stopAllSounds();
                }
                break;

            case 11:
                GameCanvas.changeState(3);
                midletInstance.destroyApp(false);
                break;

            case 14:
                if (openPlatformLink()) {
                    midletInstance.destroyApp(false);
                } else {
                    enterScene(currentScene);
                }
                break;

            case 19:
                splashImage = null;
                sceneStack.removeAllElements();
                enterScene(0);
                break;

            case 13:
                // A game quit from its pause menu is no longer paused, so the menu's music plays.
                if (gameCanvas.paused) {
                    gameCanvas.resume();
                }
                // Levels 32 and 33 are the ones set up by commands 65 and 67; their results update
                // the best values before saving.
                if (GameCanvas.currentLevel == 32) {
                    if (GameCanvas.sessionScore > GameCanvas.bestScore) {
                        GameCanvas.bestScore = GameCanvas.sessionScore;
                    }
                    if (GameCanvas.reachedLevel > GameCanvas.bestLevel) {
                        GameCanvas.bestLevel = (byte) GameCanvas.reachedLevel;
                    }
                    GameCanvas.saveRecords();
                } else if (GameCanvas.currentLevel == 33) {
                    if (GameCanvas.challengeResult > GameCanvas.bestChallengeResult) {
                        GameCanvas.bestChallengeResult = GameCanvas.challengeResult;
                    }
                    GameCanvas.saveRecords();
                }

                stopAllSounds();
                GameCanvas.gameState = -1;
                triggerSound(1);

                sceneStack.removeAllElements();
                enterScene(0);
                break;

            case 12:
                gameCanvas.resume();
                disableInput();
                break;

            case 10:
                if (gameCanvas.paused) {
                    gameCanvas.resume();
                }

                disableInput();
                break;

            case 51:
                GameCanvas.saveRecords();
                handleCommand(13, 0);
                break;

            case 52:
                GameCanvas.saveRecords();
                break;

            case 53:
                // Clears the score shown on info page 3 and the stored bests, then saves.
                score = 0;
                GameCanvas.bestScore = 0;
                GameCanvas.bestLevel = 0;
                GameCanvas.bestChallengeResult = 0;

                GameCanvas.saveRecords();
                popScene();
                break;

            case 64:
                disableInput();
                GameCanvas.freePlayMode = false;
                GameCanvas.freshStart = true;
                GameCanvas.currentLevel = 1;

                GameCanvas.changeState(80);
                break;

            case 66:
                disableInput();
                GameCanvas.freePlayMode = true;
                GameCanvas.freePlayStage = 0;

                GameCanvas.changeState(80);
                break;

            // Commands 65, 67 and 63 set up level 32, 33 or 31 in the same order: reset the game,
            // player, objects, effects and counters, set mode settings, load the level and switch
            // to state 17.
            case 65:
                disableInput();
                GameCanvas.freePlayMode = false;
                GameCanvas.currentLevel = 32;

                GameCanvas.resetGame();

                GameCanvas.resetPlayer();
                GameCanvas.resetObjects();
                GameCanvas.resetEffects();
                GameCanvas.resetCounters();
                GameCanvas.progress = 0;
                GameCanvas.stageCounter = 0;
                GameCanvas.modeSettings[11] = 1;
                GameCanvas.modeSettings[3] = 20;
                GameCanvas.modeSettings[6] = 20;

                GameCanvas.loadLevel(GameCanvas.currentLevel);
                GameCanvas.changeState(17);
                break;

            case 67:
                disableInput();
                GameCanvas.freePlayMode = false;
                GameCanvas.currentLevel = 33;

                GameCanvas.resetGame();

                GameCanvas.resetPlayer();
                GameCanvas.resetObjects();
                GameCanvas.resetEffects();
                GameCanvas.resetCounters();
                GameCanvas.progress = 0;
                GameCanvas.stageCounter = 0;
                GameCanvas.modeSettings[11] = 1;

                GameCanvas.loadLevel(GameCanvas.currentLevel);
                GameCanvas.changeState(17);
                break;

            case 63:
                disableInput();
                GameCanvas.freePlayMode = false;
                GameCanvas.currentLevel = 31;

                GameCanvas.resetGame();

                GameCanvas.resetPlayer();
                GameCanvas.resetObjects();
                GameCanvas.resetEffects();
                GameCanvas.resetCounters();
                GameCanvas.progress = 0;
                GameCanvas.stageCounter = 0;
                GameCanvas.modeSettings[10] = 1;
                GameCanvas.modeSettings[2] = 99;

                GameCanvas.loadLevel(GameCanvas.currentLevel);
                GameCanvas.changeState(17);
                break;

            case 40:
                GameCanvas.freePlayMode = false;
                // The level number comes from the fourth field of the selected item in scene 20;
                // level 1 first shows scene 21.
                GameCanvas.currentLevel = (byte) scenes[20][(sceneItem << 2) + 3];

                GameCanvas.freshStart = true;
                if (GameCanvas.currentLevel == 1) {
                    enterScene(21);
                } else {
                    disableInput();
                    GameCanvas.changeState(80);
                }
                break;

            case 62:
                // With only one level unlocked the level list is skipped and scene 21 shows for
                // level 1.
                if (GameCanvas.unlockedLevels > 1) {
                    enterScene(20);
                } else {
                    GameCanvas.currentLevel = 1;
                    enterScene(21);
                }
                break;

            case 41:
                GameCanvas.freePlayMode = false;
                GameCanvas.freshStart = false;

                GameCanvas.loadSavedGame();

                // Copies the saved position into the live game fields after loadSavedGame fills
                // the saved ones.
                GameCanvas.currentLevel = GameCanvas.savedLevel;
                GameCanvas.levelScore = GameCanvas.savedLevelScore;
                GameCanvas.progress = GameCanvas.savedProgress;
                GameCanvas.bonus = GameCanvas.savedBonus;
                GameCanvas.stageCounter = GameCanvas.savedStageCounter;

                disableInput();
                GameCanvas.changeState(80);
                break;
        }
    }

    /**
     * Resets the scroll of text boxes 0 and 1; called after moving down and when a scene loads.
     */
    public static void resetCanvasState() {
        gameCanvas.setTextBoxScroll(0, 0, 0);
        gameCanvas.setTextBoxScroll(1, -2, 0);
    }

    public static String[] getInfoLines(int location, Font f, int maxLineLength) {
        String text = null;
        String t2 = null;
        String[] lines = null;

        switch (location) {
            case 1:
                t2 = "25-02-2008";
                text = "(c) 20" + t2.toCharArray()[8] + t2.toCharArray()[9] + ",\n" + getString(65) + "\n"
                        + getString(0) + "\n" + midletInstance.getAppProperty("MIDlet-Version");
                lines = wrapText(text, f, maxLineLength, 0);
                break;

            case 2:
                text = GameCanvas.keyName(25) + ": " + getString(16) + "\n\n"
                        + GameCanvas.keyName(30) + ": " + getString(17) + "\n\n"
                        + GameCanvas.keyName(35) + ": " + getString(15) + "\n\n"
                        + GameCanvas.keyName(37) + ": " + getString(19) + "\n\n" + GameCanvas.keyName(36) + ": " + getString(18) + "\n\n"
                        + GameCanvas.keyName(15) + ": " + getString(23) + "\n\n"
                        + GameCanvas.keyName(20) + ": " + getString(20) + "\n\n"
                        + GameCanvas.keyName(90) + ": " + getString(55) + "\n\n";
                lines = wrapText(text, f, maxLineLength, 0);
                break;

            case 3:
                String t1 = getString(61)
                        + "\n$" + score + "\n\n";

                // bestLevel is stored from 0, so 1 is added for display; bestChallengeResult is
                // shown divided by 10 with the remainder dropped.
                String t3 = t1
                        + getString(46)
                        + "\n$" + GameCanvas.bestScore + "\n" + getString(6)
                        + ": " + (GameCanvas.bestLevel + 1) + "\n\n";

                text = t3
                        + getString(65735)
                        + "\n" + getString(65536) + "\n" + GameCanvas.bestChallengeResult / 10 + getString(2);
                lines = wrapText(text, f, maxLineLength, 0);
                break;

            default:
                break;
        }

        return lines;
    }

  public static void enableInput(){
    if(!inputEnabled) inputEnabled=true;
  }

    public static void disableInput() {
        if (inputEnabled) {
            inputEnabled = false;
        }
    }

  public static void idleStep(){}

  /**
   * Returns 1 for checked and 2 for unchecked, matching the itemChecked values in activateItem.
   * Item 4 is the inverse of option flag 4.
   */
  public static byte getItemFlag(int id){
    int rv = 2;
    switch(id){
      case 0: if(getOptionFlag(0)) rv=1; break;
      case 1: if(getOptionFlag(1)) rv=1; break;
      case 2: if(getOptionFlag(2)) rv=1; break;
      case 3: if(getOptionFlag(4)) rv=1; break;
      case 4: if(!getOptionFlag(4)) rv=1; break;
      case 7: if(getOptionFlag(3)) rv=1; break;
    }
    return (byte)rv;
  }
  /**
   * Only value 1 changes a flag, which is all activateItem passes; ids 3 and 4 set and clear
   * option 4, working as a pair of radio entries, and other ids are ignored.
   */
  public static void setItemFlag(int id,int value){
    switch(id){
      case 0: if(value==1) setOptionFlag(0,1); break;
      case 1: if(value==1) setOptionFlag(1,1); break;
      case 2: if(value==1) setOptionFlag(2,1); break;
      case 3: if(value==1) setOptionFlag(4,1); break;
      case 4: if(value==1) setOptionFlag(4,0); break;
    }
  }

    /**
     * Every item is four ints, so the count is the row length divided by four.
     */
    static int countItems(int scene) {
        int count = 0;
        int[] items = scenes[scene];

        int nItems = items.length / 4;
        int pos = 0;

        for (int i = 0; i < nItems; i++) {
            pos += 4;
            count++;
        }
        return count;
    }

    /**
     * Counts items of types 100 to 199, text items 151 to 155 included.
     */
    static int countSelectable(int scene) {
        int count = 0;
        int[] items = scenes[scene];

        int nItems = items.length / 4;
        int pos = 0;

        for (int i = 0; i < nItems; i++) {
            int type = items[pos + 2];
            pos += 4;
            if (type > 99 && type < 200) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only entries of types 100 to 149, the ones the cursor lands on rather than scrolls
     * through.
     */
    static int countVisibleSelectable(int scene) {
        int count = 0;
        int[] items = scenes[scene];

        int nItems = items.length / 4;
        int pos = 0;

        for (int i = 0; i < nItems; i++) {
            int type = items[pos + 2];
            pos += 4;
            if (type > 99 && type < 150) {
                count++;
            }
        }
        return count;
    }

    /**
     * Negative text indices give an empty string; indices below 32000 or from 65536 up go through
     * getString.
     */
    static String getItemText(int scene, int item) {
        String text = "";
        int stringIndex = scenes[scene][(item << 2) + 0];

        if (stringIndex >= 0) {
            // indices from 32000 up to 65535 refer to the strings loaded from /mi
            if (stringIndex >= 32000 && stringIndex < 65536) {
                if (stringIndex - 32000 >= 0 && stringIndex - 32000 < strings.length) {
                    text = strings[stringIndex - 32000];
                }
            } else {
                text = getString(stringIndex);
            }
        }
        return text;
    }

    /**
     * Walks item types until one in 100 to 199 appears, returning that item's index, or -1 when
     * the row runs out.
     */
    static int firstSelectableIndex(int scene) {
        int index = -1, selectableIdx = 0, itemType;
        boolean set = false;
        int items[] = scenes[scene];
        while (!set) {
            int i = (selectableIdx << 2) + 2;
            if (i <= items.length) {
                itemType = items[i];
                if (itemType > 99 && itemType < 200) {
                    index = selectableIdx;
                    set = true;
                }
            } else {
                set = true;
            }
            selectableIdx++;
        }
        return index;
    }

    /**
     * Same test as firstSelectableIndex, scanning back from the last item.
     */
    static int lastSelectableIndex(int scene) {
        int index = -1;
        int[] items = scenes[scene];
        int nItem = items.length / 4;
        for (int a = nItem - 1; a >= 0; a--) {
            int itemType = items[(a << 2) + 2];
            if (itemType > 99 && itemType < 200) {
                index = a;
                break;
            }
        }
        return index;
    }

    /**
     * Matches the first field, the text index: a scene 0 item in position 3 with text index 57
     * makes findItemByAction(0, 57) return 3. Returns -1 for an unknown scene or no match.
     */
    static int findItemByAction(int scene, int action) {
        if (scene < 0 || scene >= scenes.length) {
            return -1;
        }
        int[] items = scenes[scene];
        for (int i = 0; i < items.length; i += 4) {
            if (items[i + 0] == action) {
                return (i / 4);
            }
        }
        return -1;
    }

    /**
     * Inserts a four-int item before item position, replacing the row array; a position equal to
     * the item count appends, and out-of-range scenes or positions do nothing. For a three-item
     * row and position 1, ints 0 to 3 stay, ints 4 to 11 shift to 8 to 15 and the new item fills 4
     * to 7.
     */
    static void insertItem(int scene, int position, int action, int param, int type, int color) {
        if (scene < 0 || scene >= scenes.length) {
            return;
        }

        int[] items = scenes[scene];
        position *= 4;

        if (position < 0 || position > items.length) {
            return;
        }

        int[] newItems = new int[items.length + 4];

        if (position == 0) {
            System.arraycopy(items, 0, newItems, 4, items.length);
        } else if (position == items.length) {
            System.arraycopy(items, 0, newItems, 0, items.length);
        } else {
            System.arraycopy(items, 0, newItems, 0, position);
            System.arraycopy(items, position, newItems, position + 4, items.length - position);
        }

        newItems[position + 0] = action;
        newItems[position + 1] = param;
        newItems[position + 2] = type;
        newItems[position + 3] = color;

        scenes[scene] = newItems;
    }

    /**
     * Moves the selection down. On a text or spacer item it scrolls one line of font 2 and, if
     * paintItems found a selectable item below, jumps to it. Otherwise it steps to the next item,
     * wrapping to item 0 with the scroll reset, and recurses until it lands on a selectable item;
     * the countSelectable check ensures one exists.
     */
    static void moveCursorDown() {
        boolean isSceneItems;
        int i, nItems, newType, itemType;

        isSceneItems = countSelectable(currentScene) > 0;
        if (isSceneItems) {
            int[] items = scenes[currentScene];
            i = sceneItem * 4 + 2;
            itemType = items[i];
            nItems = items.length / 4;
            switch (itemType) {
                case 151:
                case 153:
                case 154:
                case 155:
                    scrollClamped(scrollOffset - GameCanvas.fonts[2].getHeight());
                    if (hasSelectableBelow) {
                        if (nextSelectable >= 0) {
                            sceneItem = nextSelectable;
                        } else {
                            sceneItem++;
                        }
                    }
                    return;

                default:
                    sceneItem++;
                    if (sceneItem >= nItems) {
                        sceneItem = 0;
                        scrollOffset = 0;
                    }
                    i = sceneItem * 4 + 2;
                    newType = items[i];
                    if (newType <= 99 || newType >= 200) {
                        moveCursorDown();
                    }
                    break;
            }
        } else {
            idleStep();
        }
        resetCanvasState();
        layoutAllItems(currentScene);
    }

    /**
     * Moves the selection up. On text or spacer items it scrolls up a line while content is
     * scrolled and steps back otherwise; on entries it jumps to the item paintItems recorded in
     * prevSelectable, or steps back one. Going above the first selectable wraps to the last, and
     * non-selectable items are skipped by recursion.
     */
    static void moveCursorUp() {
        boolean isSceneItems;
        int i, i2, itemType;

        isSceneItems = countSelectable(currentScene) > 0;
        int oldItem = sceneItem;
        if (isSceneItems) {
            int[] items = scenes[currentScene];
            i = sceneItem * 4 + 2;
            itemType = items[i];

            switch (itemType) {
                case 151:
                case 153:
                case 154:
                case 155:
                    if (scrollOffset < 0) {
                        scrollClamped(scrollOffset + GameCanvas.fonts[2].getHeight());
                    } else {
                        sceneItem--;
                    }
                    if (hiddenSelectionFlag) {
                        if (oldItem == sceneItem) {
                            sceneItem--;
                        }
                    }
                    break;

                default:
                    if (prevSelectable >= 0 && prevSelectable < sceneItem) {
                        sceneItem = prevSelectable;
                    } else {
                        sceneItem--;
                    }
                    break;
            }
            i = firstSelectableIndex(currentScene);
            i2 = lastSelectableIndex(currentScene);
            if (sceneItem < i) {
                sceneItem = i2;
            }
            i = sceneItem * 4 + 2;
            itemType = items[i];
            if (itemType <= 99 || itemType >= 200) {
                moveCursorUp();
            }
        } else {
            idleStep();
        }
        layoutAllItems(currentScene);
    }

    /**
     * Acts on the selected item by type. Type 103 checks the entry, first unchecking entries of
     * the same radio group, and stores the choice through setItemFlag with the item's second
     * field. Type 101 saves scene, selection and scroll and enters the scene named by the second
     * field. Types 102 and 104 run the second field as a command with the fourth as argument. Held
     * keys are released afterwards.
     */
    static void activateItem() {
        int nItems = scenes[currentScene].length / 4;
        if (sceneItem >= 0 && sceneItem < nItems) {
            int[] items = scenes[currentScene];
            int actionPos = sceneItem * 4;

            int action = items[actionPos + 1];
            int subAction = items[actionPos + 3];

            int type = items[actionPos + 2];

            switch (type) {
                case 103:
                    int radioItemSelected = -1;
                    // radioItemSelected becomes the position of the selected item among the type
                    // 103 items, the index itemChecked uses: the third such entry gives 2.
                    for (int i = 0; i <= sceneItem; i++) {
                        if (scenes[currentScene][(i << 2) + 2] == 103) {
                            radioItemSelected++;
                        }
                    }

                    int numItems = countItems(currentScene);

                    // items sharing the same group value are unchecked before the selected one is checked
                    if (subAction >= 0) {
                        int radioItems = 0;
                        for (int i = 0; i < numItems; i++) {
                            if (scenes[currentScene][(i << 2) + 2] == 103) {
                                if (scenes[currentScene][(i << 2) + 3] == subAction) {
                                    itemChecked[radioItems] = 2;
                                }
                                radioItems++;
                            }
                        }

                    }

                    itemChecked[radioItemSelected] = 1;
                    setItemFlag(action, 1);
                    break;

                case 101:
                    sceneStack.push(new Integer(currentScene));
                    sceneStack.push(new Integer(sceneItem));
                    sceneStack.push(new Integer(scrollOffset));
                    enterScene(action);
                    break;

                case 102:
                case 104:
                    handleCommand(action, subAction);
                    break;

            }

        }

        GameCanvas.releaseKeys();

    }

    /**
     * Prepares a scene for display: resets layout and softkey state, lets layoutScene set the list
     * area, takes the softkey bar off the bottom and derives the inner area. It then reads each
     * item: softkey, style and text items set their state, other items keep their text in
     * itemTexts, and checkbox states and wrapped lines are built in item order before
     * contentHeight is measured. The selection starts at the first selectable item, and default
     * softkeys are added when the scene defines none.
     */
    static void loadSceneItems(int scene) {
        int textLines = 0, radioButtons = 0, selectables = 0;
        int[] items = scenes[scene];

        itemCount = countItems(scene);

        if (itemTexts == null || itemTexts.length != itemCount) {
            itemTexts = new String[itemCount];
        }
        lastSelectable = -1;
        firstSelectable = -1;
        textStyle = 1 << 3;
        listTop = 0;
        listLeft = 0;
        listRight = GameCanvas.screenWidth;
        listBottom = GameCanvas.screenHeight;
        contentHeight = 0;
        topSoftkeyItem = -1;
        rightSoftkeyState = -1;
        leftSoftkeyState = -1;
        rightSoftkeyAction = -1;
        leftSoftkeyAction = -1;
        rightSoftkeyText = null;
        leftSoftkeyText = null;

        layoutScene(scene);
        scrollOffset = 0;

        // With g null the call only returns the text softkey bar's height, 0 when softkey sprites
        // are used.
        listBottom -= paintSoftkeys(null, false, true);

        innerLeft = listLeft + 10;
        innerTop = listTop + 2;
        // Inner area: 10 pixels in on each side and 2 at top and bottom, so a list from 0 to 240
        // gives innerLeft 10 and innerWidth 220.
        innerWidth = (listRight - listLeft) - (10) - (10);
        innerHeight = (listBottom - listTop) - 2 - 2;

        for (int i = 0; i < itemCount; i++) {
            int itemType = scenes[scene][(i << 2) + 2];
            int itemActionId = scenes[scene][(i << 2) + 1];

            switch (itemType) {
                case 1:
                    leftSoftkeyState = itemActionId;
                    leftSoftkeyText = getString(items[(i << 2) + 0]);
                    leftSoftkeyAction = items[(i << 2) + 3];
                    break;

                case 2:
                    rightSoftkeyState = itemActionId;
                    rightSoftkeyText = getString(items[(i << 2) + 0]);
                    rightSoftkeyAction = items[(i << 2) + 3];
                    break;

                case 3:
                    topSoftkeyItem = itemActionId;
                    break;

                case 5:
                    textStyle = itemActionId;
                    break;

                case 6:
                    textStyle |= itemActionId;
                    break;

                case 7:
                    textStyle &= ~itemActionId;
                    break;

                case 151:
                case 153:
                case 50:
                case 152:
                    textLines++;
                    break;

                // Type 103 is counted and then falls through so its text is stored like any other
                // entry.
                case 103:
                    selectables++;
                default:
                    itemTexts[i] = getItemText(scene, i);
                    break;

            }

            // radioButtons records whether any entry of types 100 to 149 exists; it decides the
            // default left softkey below.
            if (itemType > 99 && itemType < 200) {
                if (firstSelectable == -1) {
                    firstSelectable = i;
                }
                lastSelectable = i;

                if (itemType > 99 && itemType < 150) {
                    radioButtons = 1;
                }
            }

        }

        if (selectables > 0) {
            // The array is reused only when its size matches the number of type 103 items.
            if (itemChecked == null || itemChecked.length != selectables) {
                itemChecked = new byte[selectables];
            }
            for (int k, i = k = 0; i < itemCount; i++) {
                if (items[(i << 2) + 2] != 103) {
                    continue;
                }
                int checkTypeIndex = items[(i << 2) + 1];
                itemChecked[k] = getItemFlag(checkTypeIndex);
                k++;
            }
        }

        if (textLines > 0) {
            itemLines = new String[textLines][];
            int i2;
            for (int i = i2 = 0; i < itemCount; i++) {
                switch (items[(i << 2) + 2]) {
                    case 151:
                    case 50:
                    case 152:
                        // Text items are wrapped to the inner width in font 2; type 153 builds its
                        // lines from getInfoLines with the page number in the second field.
                        itemLines[i2] = wrapText(getItemText(scene, i), GameCanvas.fonts[2], innerWidth, 0);
                        i2++;
                        break;

                    case 153:
                        int type = items[(i << 2) + 1];
                        itemLines[i2] = getInfoLines(type, GameCanvas.fonts[2], innerWidth);
                        i2++;
                        break;

                }
            }
        }
        contentHeight = layoutAllItems(scene);

        resetCanvasState();
        gameCanvas.setTextBoxScroll(2, -2, 0);

        gameCanvas.setTextBoxArea(0, innerLeft, innerTop, innerWidth, innerHeight);
        gameCanvas.setTextBoxArea(1, innerLeft, innerTop, innerWidth, innerHeight);
        // Reset only here, after layoutScene has read the previous selection.
        sceneItem = firstSelectableIndex(scene);

        if (leftSoftkeyState == -1) {
            // A scene with entries but no left softkey gets one labelled by string 84 with frame
            // 0.
            if (radioButtons == 1) {
                leftSoftkeyState = 1;
                leftSoftkeyText = getString(84);
                leftSoftkeyAction = 0;
            }
        }

        if (rightSoftkeyState == -1) {
            // The right key becomes a back key, labelled by string 47, whenever there is a scene
            // to return to.
            if (sceneStack.size() > 0) {
                rightSoftkeyState = 2;
                rightSoftkeyText = getString(47);
                rightSoftkeyAction = 2;
            }
        }
    }

    /**
     * Drops the item texts and wrapped lines so the next scene builds its own.
     */
    static void clearSceneItems(int scene) {
        itemTexts = null;
        itemLines = null;
        itemCount = 0;
    }

    /**
     * Sums the heights of all items without drawing, keeping the same running counters as
     * paintItems so each text or 103 item gets its own itemLines or itemChecked index. Items of
     * other types pass on the previous counter value, which their layout cases do not read.
     */
    static int layoutAllItems(int scene) {
        int textLines = 0, selectables = 0, itemIndex = 0;
        int height = 0;
        int[] items = scenes[scene];

        itemCount = countItems(scene);
        for (int i = 0; i < itemCount; i++) {
            int itemType = items[(i << 2) + 2];

            switch (itemType) {

                case 103:
                    itemIndex = selectables++;
                    break;

                case 151:
                case 153:
                case 50:
                case 152:
                    itemIndex = textLines++;
                    break;

            }
            height += layoutItem(null, itemType, itemTexts[i], itemIndex, height, (i == sceneItem), items[(i << 2) + 1], items[(i << 2) + 3]);
        }
        return height;
    }

    /**
     * Draws the items of the current scene inside the inner area, shifted by scrollOffset. Each
     * item is measured first and drawn only when visible, selected or not selectable. While
     * drawing it records the hints the cursor movers use and keeps the selected entry in view
     * through scrollToItem.
     */
    static void paintItems(Graphics g) {
        if (currentScene == -1) {
            return;
        }

        int[] items = scenes[currentScene];

        int itemTop = innerTop + scrollOffset, textLines = 0, itemIndex = 0, selectables = 0;

        hasSelectableBelow = false;
        hiddenSelectionFlag = false;
        boolean beforeSelectable = false;
        hasSelectable = false;
        nextSelectable = -1;
        prevSelectable = -1;

        setPaintBounds(g, innerLeft, innerTop, innerWidth, innerHeight);

        for (int i = 0; i < itemCount; i++) {
            int itemType = items[(i << 2) + 2];

            if (itemType < 0) {
                continue;
            }

            boolean isSelected = i == sceneItem;

            resetClip(g);

            switch (itemType) {
                case 151:
                case 153:
                case 50:
                case 152:
                    itemIndex = textLines++;
                    break;

                case 103:
                    itemIndex = selectables++;
                    break;
            }
            int itemHeight = layoutItem(null, itemType, itemTexts[i], itemIndex, itemTop, isSelected, items[(i << 2) + 1], items[(i << 2) + 3]);
            int itemBottom = itemTop + itemHeight;
            int listDisplayBottom = innerTop + innerHeight;

            // only visible items, the selected one and non-selectable items are drawn
            if ((itemBottom > innerTop && itemTop < listDisplayBottom) || isSelected || itemType <= 99 || itemType >= 200) {
                itemHeight = layoutItem(g, itemType, itemTexts[i], itemIndex, itemTop, isSelected, items[(i << 2) + 1], items[(i << 2) + 3]);

                switch (itemType) {

                    case 151:
                    case 153:
                    case 154:
                    case 155:
                        // A text or spacer item drawn after a selectable item sets
                        // hiddenSelectionFlag when the last selectable seen lies before the
                        // selection, and becomes where moveCursorUp goes next.
                        beforeSelectable = true;
                        if (hasSelectable) {
                            if (lastSelectableIndex < sceneItem) {
                                hiddenSelectionFlag = true;
                                prevSelectable = i;
                            }
                        }
                        break;

                    default:
                        if (itemType > 99 && itemType < 200) {
                            if (isSelected) {
                                // Each paint of the selected entry moves the scroll part of the
                                // way toward centring it.
                                scrollToItem(itemTop, itemHeight, sceneItem);
                            }
                            // The first selectable item below the selection that follows a text
                            // item becomes nextSelectable.
                            if (beforeSelectable) {
                                if (i > sceneItem) {
                                    hasSelectableBelow = true;
                                    if (nextSelectable < 0) {
                                        nextSelectable = i;
                                    }
                                }
                            }
                            hasSelectable = true;
                            lastSelectableIndex = i;
                        }
                        break;

                }
            }

            itemTop += itemHeight;
        }

        setPaintBounds(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

  /**
   * Computes the scroll offset that centres the item in the inner area and eases toward it.
   * itemTop already includes scrollOffset, so adding it back gives the target: inner height 200
   * and an item centre 310 below the list top give 100 - 310 + scrollOffset.
   */
  public static void scrollToItem(int itemTop,int itemHeight,int itemIndex){
   int itemCenter=itemTop-listTop+(itemHeight>>1),listCenter=innerHeight>>1;
   int off=listCenter-itemCenter + scrollOffset;
   scrollBy(off);
  }

    /**
     * Moves scrollOffset half way toward offset, clamped between -(contentHeight - innerHeight)
     * and 0, and returns the step. From 0 toward -100 the steps are 50, 25 and 12, and a remaining
     * distance of one pixel is taken whole. Called on every paint of the selection, this gives an
     * easing scroll.
     */
    static int scrollBy(int offset) {
        int nOff;
        int maxScroll = contentHeight - innerHeight;
        if (offset < -maxScroll) {
            offset = -maxScroll;
        }
        if (offset > 0) {
            offset = 0;
        }
        nOff = scrollOffset - offset;

        if (nOff > 1) {
            nOff >>= 1;
        }
        if (nOff < -1) {
            nOff >>= 1;
        }
        scrollOffset -= nOff;
        return nOff;
    }

    /**
     * Same clamping as scrollBy, but jumps straight to the target.
     */
    static int scrollClamped(int offset) {
        int nOff, maxScroll;
        maxScroll = contentHeight - innerHeight;
        if (offset < -maxScroll) {
            offset = -maxScroll;
        }
        if (offset > 0) {
            offset = 0;
        }

        nOff = scrollOffset - offset;

        scrollOffset -= nOff;
        return nOff;
    }

  /**
   * Pops scroll, selection and scene in reverse of how they were pushed. enterScene resets
   * selection and scroll, so the saved values are written back after it.
   */
  static void popScene(){
    if(sceneStack.empty()) return;

    int oldScroll=((Integer)sceneStack.pop()).intValue();
    int oldSel=((Integer)sceneStack.pop()).intValue();
    int oldSc=((Integer)sceneStack.pop()).intValue();

    enterScene(oldSc);
    sceneItem=oldSel;
    scrollOffset=oldScroll;
  }

  /**
   * Clears key state before switching, then frees the old scene's item data and loads the new one.
   */
  static void enterScene(int scene){
    GameCanvas.resetKeys();
    GameCanvas.releaseKeys();
    GameCanvas.flushInput();

    clearSceneItems(currentScene);

    currentScene=scene;
    loadSceneItems(scene);
  }

  /**
   * A stored record of the wrong size is replaced by an all-zero array, which getOptionFlag(0)
   * reads as set. A missing store gets defaults that are written at once.
   */
  public static void loadOptionFlags(){
    if(recordExists(1)){
     optionFlags=readRecord(1);
     if(optionFlags.length!=7){
       optionFlags=new byte[7];
     }
    }else{
      // Defaults: choice 1 and option 4 on, which getItemFlag shows as items 1 and 3 checked; they
      // are written at once so later loads find the store.
      optionFlags[0]=0;
      optionFlags[1]=1;
      optionFlags[2]=0;
      optionFlags[3]=0;
      optionFlags[4]=1;
      optionFlags[5]=0;
      saveOptionFlags();
    }
  }
  /**
   * Writes all seven bytes as record 1 of RECSTR1.
   */
  public static void saveOptionFlags(){
    writeRecord(1,optionFlags);
  }

  public static void setOptionFlag(int id,int value){
    // Values other than 0 and 1 are ignored, as are ids past the end of the array.
    if(id<-1 || id>=optionFlags.length || (value!=0 && value!=1)) return;

    // flags 1..3 are mutually exclusive; flag 0 means none of them is set
    if(id==1 && value==1){
      optionFlags[1]=1;
      optionFlags[2]=0;
      optionFlags[3]=0;
    }else{
      if(id==2 && value==1){
        optionFlags[1]=0;
        optionFlags[2]=1;
        optionFlags[3]=0;
      }else if(id==0 && value==1){
        optionFlags[1]=0;
        optionFlags[2]=0;
        optionFlags[3]=0;
      }else if(id==3 && value==1){
        optionFlags[1]=0;
        optionFlags[2]=0;
        optionFlags[3]=1;
      }else{
        // Clearing a choice, or setting options 4 to 6, writes the value directly.
        optionFlags[id]=(byte)value;
      }
    }
  }

  /**
   * Option 0 is not read from its byte: it is true exactly when choices 1 to 3 are all 0, so a
   * blank seven-byte array reads as option 0 set.
   */
  public static boolean getOptionFlag(int id){
    if(id<-1 || id>=optionFlags.length) return false;
    if(id==0){
     if(optionFlags[1]==0 && optionFlags[2]==0 && optionFlags[3]==0) return true;
     else return false;
    }else{
     if(optionFlags[id]==1) return true;
     else return false;
    }
  }

 /**
  * Records the paint bounds that drawSprite culls against and applies them as the clip;
  * clipFullScreen lets drawSprite skip edge trimming when they cover the screen.
  */
 public static void setPaintBounds(Graphics g,int left,int top,int width,int height){
  clipTop=top;
  clipLeft=left;
  clipRight=left+width;
  clipBottom=top+height;
  clipWidth=width;
  clipHeight=height;
  clipFullScreen=(left==0 && top==0 && width==GameCanvas.screenWidth && height==GameCanvas.screenHeight);
  resetClip(g);
 }

 public static void setClipRegion(Graphics g,int x,int y,int w,int h){
  clipOriginX=x;
  clipOriginY=y;
  g.setClip(x,y,w,h);

  clipEndX=x+w;
  clipEndY=y+h;
  clipActive=true;
 }

 /**
  * True when the rectangle lies wholly inside the last clip region.
  */
 public static boolean isInsideClip(int x,int y,int w,int h){
  return x >= clipOriginX && y >= clipOriginY && x + w <= clipEndX && y + h <= clipEndY;
 }

 /**
  * Restores the clip to the paint bounds; clipActive stays false until the next setClipRegion.
  */
 public static void resetClip(Graphics g){
  setClipRegion(g,clipLeft,clipTop,clipWidth,clipHeight);
  clipActive=false;
 }

 public static int getLineHeight(int i){
  return GameCanvas.fonts[i].getHeight();
 }

    /**
     * Draws one line of text at x, y. The low nibble of align positions it horizontally, 1
     * centring and 2 right-aligning on x; the high nibble 16 centres and 32 bottom-aligns on y.
     * palette 1 draws s_color one pixel down and right under color, palette 2 swaps the two, and
     * other values draw color only. Font index 99 instead draws digits from the sprite numbered
     * palette, so "42" centred with 8-pixel cells starts 8 pixels left of x.
     */
    public static void drawTextItem(Graphics g,int x,int y,String text,int index,int align,int palette,int color,int s_color){
     if(text==null) return;
     // font index 99 draws digits from the sprite strip given by palette
     if(index==99) if(spriteImages[palette]==null) index=0;
     if(index==99){
      short w=spriteData[palette*10+4];
      int cnt=text.length();
      switch(align&0xF0){
       case 16: y-=(spriteData[palette*10+5]>>1); break;
       case 32: y-=spriteData[palette*10+5]; break;
      }
      switch(align&0x0F){
       case 1:
        x-=(w*cnt)>>1;
        break;
       case 2:
        x-=(w*cnt);
        break;
      }
      for(int i=0;i<cnt;i++,x+=w){
       // Characters map to cells by subtracting '0'; anything outside the sprite's column count is
       // skipped but still takes a cell of space.
       int c=text.charAt(i)-48;
       if(c>=0 && c<spriteData[palette*10+1]) drawSprite(g,x,y,palette,c);
      }
     }else{
      switch(align&0xF0){
       case 16: y-=getLineHeight(index)>>1; break;
       case 32: y-=getLineHeight(index);break;
      }

      Font f=GameCanvas.fonts[index];
      g.setFont(f);
      switch(align&0x0F){
       case 1:
        x-=(f.stringWidth(text)>>1);
        break;
       case 2:
        x-=f.stringWidth(text);
        break;
      }

      switch(palette){
       case 1:
        g.setColor(s_color);
        g.drawString(text,x+1,y+1,Graphics.TOP|Graphics.LEFT);
        g.setColor(color);
        g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
        break;
       case 2:
        g.setColor(color);
        g.drawString(text,x+1,y+1,Graphics.TOP|Graphics.LEFT);
        g.setColor(s_color);
        g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
        break;
       default:
        g.setColor(color);
        g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
        break;
      }
     }
    }

  /**
   * Loads images for sprites whose load flag at index 9 is 1 and that have none yet, and drops
   * those flagged 0. /i holds entries of a short image id, a short length and the encoded bytes,
   * read forward in one pass, so sprites must be met in rising image id order. Each loaded image
   * sets the sprite's cell size. Loader progress rises from its starting value toward 100:
   * starting at 40, sprite 5 of 10 gives 70.
   */
  public static void loadSpriteImages(){
   int startPer=GameCanvas.loader.progress,maxPer=(100-startPer);
   short id=-1;
   int n=0;
   DataInputStream in;
   try{
    in=new DataInputStream(spriteImages.getClass().getResourceAsStream("/i"));
   }catch(Exception e){
    e.printStackTrace();
    return;
   }
   for(int i=0;i<spriteImages.length;i++){
    if(spriteData[i*10+9]==0) spriteImages[i]=null;
   }
   for(int i=0;i<spriteImages.length;i++){
    if(spriteData[i*10+9]==1 && (spriteImages[i]==null)){
     short iId=spriteData[i*10+0];
     if(iId!=-1){
      try{
       byte[] b;
       Image image=null;
       while(id<iId){
        id=in.readShort();
        n=in.readShort();
        if(id<iId) in.skip(n);
       }
       if(id==iId){
        b=new byte[n];
        n=in.read(b,0,n);
        image=Image.createImage(b,0,n);
       }
       spriteImages[i]=image;
       if(image!=null){
        // Cell size is the image size divided by the grid: a 96 by 32 image with 4 columns and 2
        // rows gives 24 by 16 cells.
        spriteData[i*10+4]=(short)(image.getWidth()/spriteData[i*10+1]);
        spriteData[i*10+5]=(short)(image.getHeight()/spriteData[i*10+2]);
       }
      }catch(Exception e){
       e.printStackTrace();
      }
     }
    }
    GameCanvas.loader.progress=maxPer*i/spriteImages.length+startPer;
    Thread.yield();
   }
   try{
    in.close();
   }catch(Exception e){
    e.printStackTrace();
   }
  }

  /**
   * Draws a frame of sprite spriteId at x, y. Without bit 0x4000, anim packs the grid column in
   * bits 0 to 3, the row in bits 4 to 7 and the drawRegion transform in bits 8 to 15, so 0x0213
   * draws column 3, row 1 with transform 2. The sprite's anchor bits shift the position, 0x01
   * centring and 0x08 right-aligning horizontally, 0x02 centring and 0x20 bottom-aligning
   * vertically, before its fixed offset is added. The frame is then culled against the paint
   * bounds and trimmed to them.
   */
  public static void drawSprite(Graphics g,int x,int y,int spriteId,int anim){
   if(spriteId==-1) return;
   int w,h,cw,ch;
   int tr;

   Image i=spriteImages[spriteId];
   if(i==null || anim==-1)
    return;
   short a=spriteData[3+(spriteId*10)];
   int frameEntry;
   int ax,ay,sx=0,sy=0;

   // bit 0x4000 selects an entry of the frame table instead of a grid cell
   if((anim&0x4000)==0) frameEntry=-1;
   else frameEntry=anim&0x3FFF;

   if(frameEntry!=-1){
    // Frame entries may use grid cells (width -1) or explicit pixel rectangles, and they add their
    // own draw offset.
    int frameOffset=frameEntry*7;
    int xc=frameData[frameOffset+0];
    int yc=frameData[frameOffset+1];
    cw=frameData[frameOffset+2];
    ch=frameData[frameOffset+3];
    tr=frameData[frameOffset+6];
    ax=frameData[frameOffset+4];
    ay=frameData[frameOffset+5];
    x+=ax;
    y+=ay;
    if(cw==-1){
     w=spriteData[4+(spriteId*10)];
     h=spriteData[5+(spriteId*10)];
     sx=w*xc;
     sy=h*yc;
    }else{
     sx=xc;
     sy=yc;
     w=cw;
     h=ch;
    }
   }else{
    int xc=(anim>>0)&0x0F;
    int yc=(anim>>4)&0x0F;
    tr=(anim>>8)&0xFF;
    w=spriteData[4+(spriteId*10)];
    h=spriteData[5+(spriteId*10)];
    sx=w*xc;
    sy=h*yc;
   }
   if(a!=0){
    if((a & 0x01)!=0)x-=w>>1;
    else if((a & 0x08)!=0)x-=w;
    if((a & 0x02)!=0)y-=h>>1;
    else if((a & 0x20)!=0)y-=h;
   }
   x+=spriteData[6+(spriteId*10)];
   y+=spriteData[7+(spriteId*10)];
   int d_x=x;
   int d_y=y;
   int tmp;
   int endX,endY;

   // The method returns when any test holds, so endX and endY have both been assigned once
   // execution continues.
   if((x>clipRight) || (y>clipBottom) || ((endX=x+w)<clipLeft) || ((endY=y+h)<clipTop)) return;

   if(!clipFullScreen){
    // Trimming moves the destination to the bound and advances the source by the same amount, so a
    // sprite 6 pixels left of the bound loses its first 6 columns.
    if(x<clipLeft){
     tmp=clipLeft-x;
     d_x=clipLeft;
     w-=tmp;
     sx+=tmp;
    }
    if(endX>clipRight){
     tmp=endX-clipRight;
     w-=tmp;
    }
    if(y<clipTop){
     tmp=clipTop-y;
     d_y=clipTop;
     h-=tmp;
     sy+=tmp;
    }
    if(endY>clipBottom){
     tmp=endY-clipBottom;
     h-=tmp;
    }
    if(w<0 || h<0) return;
   }

   if(clipActive){
    if(!GameMidlet.isInsideClip(sx,sy,w,h))
     resetClip(g);
   }

   g.drawRegion(i,sx, sy,w,h,tr, d_x,d_y,Graphics.TOP|Graphics.LEFT);
  }

  /**
   * Starts sequence animSeq on a sprite state whose entries 3 to 6 hold the sequence, the position
   * in it, the first frame and the current frame. The position is set to 2, the first frame entry,
   * and the current frame to that entry; the first frame is stored only when it is not -1. A
   * sequence whose next field is -2 instead picks a random sequence number from its entries 2 to
   * the end and starts that. animSeq -1 only stores -1, which stops advanceAnimation.
   */
  public static void setAnimSequence(int[] state,int animSeq){
   if(animSeq!=-1){
    short[] animSeqData=animSequences[animSeq];
    state[6]=animSeqData[2];
    short next=animSeqData[1];
    short firstFrame=animSeqData[0];
    if(next==-2){
     int nAnimFrames=animSeqData.length;
     short nextSeq=animSeqData[randomInRange(2,nAnimFrames-1)];
     setAnimSequence(state,nextSeq);
    }else{
     if(firstFrame!=-1){
      state[5]=firstFrame;
     }
     state[3]=animSeq;
     state[4]=2;
    }
   }else{
    state[3]=animSeq;
   }
  }

  /**
   * Steps to the next frame; past the end it starts the sequence named in entry 1, so a sequence
   * naming itself loops.
   */
  public static void advanceAnimation(int[] state){
   int animSeq=state[3];
   if(animSeq==-1) return;

   short[] animSeqData=animSequences[animSeq];
   int animFrame=state[4];
   int nAnimFrames=animSeqData.length;
   animFrame++;

   if(animFrame>=nAnimFrames){
    setAnimSequence(state,animSeqData[1]);
   }else{
   state[6]=animSeqData[animFrame];
    state[4]=animFrame;
   }
  }

  /**
   * Reads /gt: a sprite count and, per sprite, an image id followed, for ids other than -1, by
   * columns, rows, anchor bits, two offsets and one more byte; then a frame count with seven
   * values per frame; then animation sequences, stored from index 1 with first frame, next
   * sequence and a frame list prefixed by its length. Cell sizes stay 0 until loadSpriteImages
   * fills them. A read failure keeps whatever was read before it.
   */
  public static void loadSpriteData(){
   DataInputStream in=null;
   try{
    in=new DataInputStream(midletInstance.getClass().getResourceAsStream("/gt"));
    short nSprites=in.readShort();
    spriteImages=new Image[nSprites];
    spriteData=new short[nSprites*10];
    for(int i=0;i<nSprites;i++){
     int offset=i*10;
     short id=in.readShort();
     spriteData[offset+0]=id;
     if(id!=-1){
      spriteData[1+offset]=(short)in.readUnsignedByte();
      spriteData[2+offset]=(short)in.readUnsignedByte();
      spriteData[3+offset]=(short)in.readUnsignedByte();
      spriteData[6+offset]=in.readShort();
      spriteData[7+offset]=in.readShort();
      spriteData[8+offset]=(short)in.readUnsignedByte();
     }
    }

    short nFrames=in.readShort();
    frameData=new short[7*nFrames];
    for(int i=0;i<nFrames;i++){
     int offset=i*7;
     frameData[0+offset]=(short)in.readUnsignedByte();
     frameData[1+offset]=(short)in.readUnsignedByte();
     frameData[2+offset]=in.readShort();
     frameData[3+offset]=in.readShort();
     frameData[4+offset]=in.readShort();
     frameData[5+offset]=in.readShort();
     frameData[6+offset]=(short)in.readUnsignedByte();
    }
    short nAnims=in.readShort();
    animSequences=new short[nAnims+1][];
    animSequences[0]=new short[]{-1, -1};

    for(int i=1;i<=nAnims;i++){
     short firstFrame=in.readShort();
     short next=in.readShort();
     int len=in.readUnsignedByte();
     short[] a=new short[len+2];
     animSequences[i]=a;
     a[0]=firstFrame;
     a[1]=next;
     for(int j=0;j<len;j++) a[j+2]=in.readShort();
    }
   }catch(Exception e){
   }finally{
    try{in.close();}catch(Exception e){}
   }
  }


  /**
   * States made here have the eight entries createSpriteState lays out; entries 3 and 4 at -1 mean
   * no sequence runs yet.
   */
  public static int[] newSpriteState(int spriteId,int stateId,int firstFrame,int frame){
   return createSpriteState(8,spriteId,stateId,firstFrame,frame);
  }

  public static int[] createSpriteState(int size,int spriteId,int stateId,int firstFrame,int frame){
   int[] state=new int[size];
   state[1]=spriteId;
   state[2]=stateId;
   state[3]=-1;
   state[4]=-1;
   state[5]=firstFrame;
   state[6]=frame;
   state[7]=0;
   return state;
  }

  /**
   * midletInstance must be set first because the loaders called here read resources through it.
   * The gameCanvas check makes the setup run once: colours and fonts are loaded before the canvas
   * is shown and its thread starts, then option flags are loaded, input is disabled and a
   * SceneTransition is created with argument 1.
   */
  public GameMidlet(){
    midletInstance=this;
   if(gameCanvas==null){
    gameCanvas=new GameCanvas(this);
    GameCanvas.colors=readColorPalette();
    GameCanvas.fonts=loadFonts();
    Display.getDisplay(this).setCurrent(gameCanvas);
    gameCanvas.thread=new Thread(gameCanvas);
    gameCanvas.thread.start();
    loadOptionFlags();
    disableInput();
    new SceneTransition(gameCanvas,1,-1);
   }
  }

  /**
   * Ends the MIDlet through notifyDestroyed without further cleanup; commands 11 and 14 call it to
   * exit.
   */
  public void destroyApp(boolean unconditional){
    notifyDestroyed();
  }
  /**
   * Forwards a system pause to the canvas.
   */
  public void pauseApp(){
    if(gameCanvas!=null) gameCanvas.pause();
  }

  protected void startApp(){
  }
  public void commandAction(Command c,Displayable d){}
}
