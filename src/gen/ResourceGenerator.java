/*
 * Build-time generator of the game's resources; it is not part of the MIDlet. Maven runs it
 * (java ResourceGenerator.java <this folder> <classes folder>) before the tests and the jar.
 * It writes every resource GameMidlet reads, in the formats its readers expect:
 * /ldf, /en.MAIN.lng, /en.MAIN_LARGE.lng (from the .properties text files beside it),
 * /c, /f, /gt, /i, /s, /mg/softkeyicons.png, /mg/mgsplash.png and /mi (from mi.properties).
 * All art and sound is a blank placeholder: each PNG is a grid of flat-colour cells (the cells
 * of one sprite in different shades), each sound a valid, silent standard MIDI file.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import javax.imageio.ImageIO;

public class ResourceGenerator {

    /** Colours of GameCanvas.colors (/c), by index. */
    static final int[] COLORS = {
        0x1F3552, // 0 softkey bar
        0xFFFFFF, // 1
        0xFFFFFF, // 2 softkey text
        0x000000, // 3 softkey text shadow
        0xFFFFFF, // 4 item text
        0x1F3552, // 5 item text shadow
        0xFFFFFF, // 6 selected item
        0x000000, // 7 selected item shadow
        0xD8E4F0, // 8 type-100 item
        0x000000, // 9
        0x0C1A33, // 10 info text
        0x000000, // 11
        0xFFFFFF, // 12 centred text
    };

    /** Font descriptors (/f): bit 2 proportional, bit 4 small, bit 6 bold. */
    static final short[] FONTS = {
        4 | 16 | 64, // 0 numbers
        4 | 16 | 64, // 1 softkeys
        4,           // 2 lists and text
    };

    /**
     * Sprites with an image: index, columns, rows, anchor, cell width, cell height, colour. The
     * image id is the sprite index, so /i holds them in ascending order. Anchor 1 centres
     * horizontally. Every other sprite up to 58 has no image.
     */
    static final int[][] SPRITES = {
        {0, 1, 1, 1, 176, 22, 0x2E4A7A},  // top bar
        {1, 3, 1, 0, 16, 16, 0x3C7A3C},   // check box: cursor, checked, pressed
        {7, 4, 1, 0, 12, 24, 0xB03030},   // player
        {8, 2, 1, 0, 6, 6, 0x404040},     // hook
        {9, 3, 1, 0, 16, 8, 0x7A5230},    // pier tile
        {55, 4, 1, 0, 16, 20, 0x1E4E8C},  // water, bottom layer
        {56, 4, 1, 0, 16, 20, 0x2A64A8},  // water, middle layer
        {57, 4, 1, 0, 16, 20, 0x3A7CC4},  // water, top layer
        {58, 4, 1, 0, 12, 10, 0xE8F4FF},  // splash
    };
    /**
     * Indices 0 to 58; 58, the splash, is the highest sprite index.
     */
    static final int SPRITE_COUNT = 59;
    /**
     * Fish kind k uses sprite 10 + k, so kinds 0-19 take sprites 10-29; GameCanvas spawns fish
     * with the same offset.
     */
    static final int FISH_FIRST_SPRITE = 10;
    static final int FISH_KINDS = 20;

    /** Resource ids of the sound table's entries in /s. */
    static final int[] SOUND_IDS = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        // The mg folder must exist before mg/softkeyicons.png and mg/mgsplash.png are written.
        new File(out, "mg").mkdirs();

        // /ldf: one skipped byte, mode 1 (always the default locale), default locale "en".
        write(out, "ldf", new byte[]{0, 1, 2, 'e', 'n'});
        write(out, "en.MAIN.lng", locale(new File(src, "en.MAIN.properties")));
        write(out, "en.MAIN_LARGE.lng", locale(new File(src, "en.MAIN_LARGE.properties")));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(COLORS.length);
        for (int c : COLORS) d.writeInt(c);
        write(out, "c", bytes.toByteArray());

        // Reusing the buffer works because DataOutputStream passes every write straight through to
        // it.
        bytes.reset();
        d.writeShort(FONTS.length);
        for (short f : FONTS) d.writeShort(f);
        write(out, "f", bytes.toByteArray());

        writeSprites(out);

        bytes.reset();
        for (int id : SOUND_IDS) {
            byte[] midi = silentMidi();
            // Each entry is the id, the byte length, then the 26-byte silent file.
            d.writeShort(id);
            d.writeShort(midi.length);
            d.write(midi);
        }
        write(out, "s", bytes.toByteArray());

        write(out, "mg/softkeyicons.png", png(6, 1, 16, 16, 0xC8D8E8));
        write(out, "mg/mgsplash.png", png(1, 1, 120, 40, 0x4A6A9A));
        write(out, "mi", moreGames(new File(src, "mi.properties")));
    }

    /** The sprite table /gt and the images /i. */
    static void writeSprites(File out) throws Exception {
        int[][] table = new int[SPRITE_COUNT][];
        for (int[] s : SPRITES) table[s[0]] = s;
        for (int k = 0; k < FISH_KINDS; k++) {
            // Fish grow with their kind; two cells, the swim frames.
            int hue = java.awt.Color.HSBtoRGB(k / (float) FISH_KINDS, 0.6f, 0.9f) & 0xFFFFFF;
            // Kind 0 is 10 by 5 pixels; kind 19 is 29 by 11 (5 + 19 / 3).
            table[FISH_FIRST_SPRITE + k] = new int[]{FISH_FIRST_SPRITE + k, 2, 1, 0, 10 + k, 5 + k / 3, hue};
        }

        ByteArrayOutputStream gt = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(gt);
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        DataOutputStream di = new DataOutputStream(images);
        d.writeShort(SPRITE_COUNT);
        for (int i = 0; i < SPRITE_COUNT; i++) {
            int[] s = table[i];
            if (s == null) {
                // A sprite without an entry is only the marker -1, with no fields and no image.
                d.writeShort(-1);
                continue;
            }
            d.writeShort(i);
            d.writeByte(s[1]);
            d.writeByte(s[2]);
            d.writeByte(s[3]);
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(0);
            // Images are written in ascending index, so /i keeps the order of /gt.
            byte[] png = png(s[1], s[2], s[4], s[5], s[6]);
            di.writeShort(i);
            di.writeShort(png.length);
            di.write(png);
        }
        // Frames 0-3: the player's cells, lifted so that the feet stand on the pier.
        int lift = -(table[57][5] + table[9][5]);
        d.writeShort(4);
        for (int f = 0; f < 4; f++) {
            // Frame f shows cell f of the player.
            d.writeByte(f);
            d.writeByte(0);
            d.writeShort(-1);
            d.writeShort(-1);
            d.writeShort(0);
            d.writeShort(lift);
            d.writeByte(0);
        }
        // Sequences (file sequence 1 is the first): fish swim, looping; splash, then -1.
        d.writeShort(2);
        writeSequence(d, 1, new int[]{0, 1});
        writeSequence(d, -1, new int[]{0, 1, 2, 3});
        write(out, "gt", gt.toByteArray());
        write(out, "i", images.toByteArray());
    }

    /**
     * The frame count is one byte, so a sequence holds at most 255 frames.
     */
    static void writeSequence(DataOutputStream d, int next, int[] frames) throws Exception {
        d.writeShort(-1);
        d.writeShort(next);
        d.writeByte(frames.length);
        for (int f : frames) d.writeShort(f);
    }

    /** A grid of flat cells, each a shade of the colour, darker from cell to cell. */
    static byte[] png(int columns, int rows, int cellW, int cellH, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(columns * cellW, rows * cellH, BufferedImage.TYPE_INT_RGB);
        for (int cell = 0; cell < columns * rows; cell++) {
            // Shades run from 100 down to 30 percent: 4 cells give 100, 77, 54 and 30. A single
            // cell stays at 100.
            int shade = 100 - cell * 70 / Math.max(1, columns * rows - 1);
            // Each channel is scaled on its own, so no carry spills into the next.
            int c = (((rgb >> 16 & 0xFF) * shade / 100) << 16) | (((rgb >> 8 & 0xFF) * shade / 100) << 8)
                    | ((rgb & 0xFF) * shade / 100);
            int x0 = cell % columns * cellW, y0 = cell / columns * cellH;
            for (int y = 0; y < cellH; y++) {
                for (int x = 0; x < cellW; x++) img.setRGB(x0 + x, y0 + y, c);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Format 0, one track that holds only its end: plays nothing. */
    static byte[] silentMidi() {
        // MIDI header of length 6: format 0, one track, 96 ticks per quarter note. The track's 4
        // bytes are delta 0 and the end-of-track meta event.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    /**
     * A .lng file: its length (little endian, counting itself), encoding 2 (UTF), the entry count,
     * count + 1 offsets from the encoding byte, then the entries. Missing indices stay empty.
     */
    static byte[] locale(File file) throws Exception {
        Properties p = load(file);
        int count = 0;
        // Every key must be an integer. The count is the highest key plus one, or 0 for an empty
        // file.
        for (String key : p.stringPropertyNames()) count = Math.max(count, Integer.parseInt(key) + 1);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int[] offsets = new int[count + 1];
        // The encoding byte, the count and count + 1 offsets. For 2 entries head is 3 + 6 = 9, so
        // the first string starts 9 bytes after the encoding byte.
        int head = 3 + 2 * (count + 1);
        for (int i = 0; i < count; i++) {
            offsets[i] = head + text.size();
            text.write(p.getProperty(String.valueOf(i), "").getBytes(StandardCharsets.UTF_8));
        }
        // The closing offset lets each entry's length be the difference of two offsets.
        offsets[count] = head + text.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The 2 counts the length field itself; the length and all offsets must fit in 16 bits.
        int length = 2 + head + text.size();
        if (length > 0xFFFF) throw new IllegalStateException(file + " is too long for a .lng file");
        writeLe(b, length);
        b.write(2);
        writeLe(b, count);
        for (int o : offsets) writeLe(b, o);
        text.writeTo(b);
        return b.toByteArray();
    }

    /** /mi type 2: title, type digit, menu triples, extra pairs, six colours. */
    static byte[] moreGames(File file) throws Exception {
        Properties p = load(file);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        writeShortString(d, p.getProperty("title"));
        // The type is the character '2', not the byte 2.
        d.writeByte('2');
        // One menu triple follows: name, link, text.
        d.writeByte(1);
        writeShortString(d, p.getProperty("featured.name"));
        writeShortString(d, p.getProperty("featured.link"));
        writeShortString(d, p.getProperty("featured.text"));
        // Links are numbered from 1. A missing property fails the build, since parseInt rejects
        // null and getBytes on null throws.
        int extras = Integer.parseInt(p.getProperty("links"));
        d.writeByte(extras);
        for (int i = 1; i <= extras; i++) {
            writeShortString(d, p.getProperty("link." + i + ".name"));
            writeShortString(d, p.getProperty("link." + i));
        }
        // One int per comma-separated value; Integer.decode takes decimal, 0x and # forms.
        for (String c : p.getProperty("colors").split(",")) d.writeInt(Integer.decode(c.trim()));
        return b.toByteArray();
    }

    static void writeShortString(DataOutputStream d, String s) throws Exception {
        // Plain UTF-8 with a 16-bit length, unlike the modified UTF-8 of writeUTF.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeShort(b.length);
        d.write(b);
    }

    static void writeLe(ByteArrayOutputStream b, int v) {
        // Low byte first; only the low 16 bits are kept.
        b.write(v & 0xFF);
        b.write(v >> 8 & 0xFF);
    }

    static Properties load(File file) throws Exception {
        Properties p = new Properties();
        // A UTF-8 Reader, so the .properties files can hold non-ASCII text unescaped.
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    static void write(File out, String name, byte[] data) throws Exception {
        try (FileOutputStream o = new FileOutputStream(new File(out, name))) {
            o.write(data);
        }
    }
}
