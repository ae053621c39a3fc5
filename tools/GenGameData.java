import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's packed resources into src/main/resources in their plainest working form:
 * plain-label texts, fonts rasterised from a JDK font, a cosine table, blank (flat-fill) sprite
 * banks, one short MIDI tone per sound, a blank splash, small level packs and the camera mask.
 * Run from the repository root:
 * java tools/GenGameData.java
 *
 * Formats, as GameCore and SpriteFont read them (all little-endian):
 * pack: u16 N, N x u32 offsets (entry i = [off[i], off[i+1]) of the data after the index), data.
 * /s: u32 count, count x u32 end offsets, blob (at most 32767 bytes).
 * bank (SpriteFont.load): tiles, parts, cells, rects, anim frames, rows, 2 skipped bytes,
 * u32 flags 0x01000000, palettes (0x8888 ARGB), compression 0x64F0 (run-length) and per-tile data.
 */
public class GenGameData {
    static final String OUT = "src/main/resources/";
    static final int TEXTS = 543;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new File(OUT).mkdirs();
        String[] t = texts();
        String charset = t[439];
        write("s", textTable(t));
        write("d1", pack(font(charset, new Font("SansSerif", Font.BOLD, 11)),
                font(charset, new Font("SansSerif", Font.PLAIN, 9)), null, null, null, cosTable()));
        write("d2", pack(screens(0xFF203048, 0xFF305068)));
        write("a", pack(blank(1, 1, 0xFFFFD000, 1)));
        write("d4", pack(blank(4, 4, 0x80000000, 3), blank(32, 16, 0xFFFF8000, 1, 17),
                blank(32, 64, 0xFF00C0C0, 1), blank(128, 128, 0xFFC0C000, 1), blank(32, 32, 0xFFC000C0, 1)));
        write("d12", pack());
        write("snd", sounds());
        write("g", png(splash()));
        levels();
    }

    // ---- level packs (state 10 loadStepMap, shop, camera) -----------------------------------

    static final int W = 40, H = 15, TOP = 6;
    /** The levels in level select order (GameCore.buttonCodes): each exit leads to the next one. */
    static final int[] ORDER = {0, 1, 2, 5, 6, 7, 11, 12, 13, 3, 4, 9, 10};

    /**
     * /d13: for level L (0..15) entry L = tile map (W x H bytes, row-major, one cell of the theme
     * bank per 16x16 tile), L+16 = u16 width, u16 height, L+32 = object records, L+48 = level
     * script. Seen from the side: the hero walks on the floor (rows TOP..H-1, tiles 0 and 1);
     * tiles 0x80..0xFE are walls (the back wall above the floor and a pillar on it). Levels 8 and
     * 14 are the extension maps of 7 and 12 (levelFlags, repeated while the view scrolls on), so
     * they hold those levels' exits. Sprite slot packs hold blank banks; /d10 holds the three themes.
     */
    static void levels() throws Exception {
        byte[][] d13 = new byte[64][];
        for (int l = 0; l < 16; l++) {
            int w = l == 8 || l == 14 ? 20 : W;
            byte[] map = new byte[w * H];
            for (int y = 0; y < H; y++)
                for (int x = 0; x < w; x++) {
                    int t = y < TOP ? 0x80 : y == TOP ? 1 : 0;
                    if (w == W && x >= 14 && x <= 15 && y >= 12 && y <= 13) t = 0x81;
                    map[y * w + x] = (byte) t;
                }
            Buf head = new Buf();
            head.u16(w);
            head.u16(H);
            d13[l] = map;
            d13[l + 16] = head.toByteArray();
            d13[l + 32] = records(l, w);
            d13[l + 48] = script(l == 0);
        }
        write("d13", pack(d13));
        write("d10", pack(theme(0xFF806040, 0xFF604830, 0xFF80A0C0, 0xFF808080),
                theme(0xFF504030, 0xFF403020, 0xFF204080, 0xFF606060),
                theme(0xFFA08040, 0xFF806030, 0xFFFFC080, 0xFF907050)));
        byte[] remap = {0, 0, 0, 0};
        write("d3", pack(actors(0xFFE04040, 128), actors(0xFF40E040, 128), actors(0xFF4040E0, 128),
                actors(0xFFE0E040, 128), actors(0xFFE040E0, 128), null, null, null, null, remap, remap, remap, remap));
        write("d3_1", pack(actors(0xFFFF6000, 256), actors(0xFF00A0FF, 256), remap, remap));
        write("d5", pack(actors(0xFFC06060, 64), actors(0xFF60C060, 64), actors(0xFF6060C0, 64),
                actors(0xFFC0C060, 64), actors(0xFFC060C0, 64), actors(0xFF60C0C0, 64)));
        // Slots 19 and 20: on level 7 load step 12 drops their tile images up to 73 and 87.
        write("d5_1", pack(actors(0xFFA04000, 64), actors(0xFF00A040, 96, 96), actors(0xFF4000A0, 96, 96),
                actors(0xFFA0A000, 64)));
        write("d6", pack(actors(0xFF804000, 64), actors(0xFF008040, 64), actors(0xFF400080, 64),
                actors(0xFF808000, 64), actors(0xFF800080, 64)));
        write("d7", pack(actors(0xFFFF8080, 64), actors(0xFF80FF80, 64), actors(0xFF8080FF, 64)));
        write("d7_1", pack(actors(0xFFFFC080, 64), actors(0xFFC0FF80, 64), actors(0xFF80C0FF, 64),
                actors(0xFFFF80C0, 64)));
        write("d8", pack(shop(), actors(0xFF404040, 64), actors(0xFF606060, 64), actors(0xFF909090, 64)));
        write("d9", pack(actors(0xFFB0B0B0, 64)));
        write("mask", png(mask()));
    }

    /**
     * Records: u8 n, u16 kind, u16 id, s16 x, s16 y, (n-4) x s16 params, u16 points (0); x, y in
     * pixels, the feet (a zone's top-left corner). Enemies use slot 21, which step 7 skips on level
     * 7 (slot 22 there); the energy item (slot 25) is left out where step 8 skips that slot. Level 7
     * also asks for slots 19 and 20, which its load step 12 needs.
     */
    static byte[] records(int level, int w) {
        Buf b = new Buf();
        int floor = TOP * 16, depth = (H - TOP) * 16;
        if (w == W) {
            rec(b, 2, 1, 40, 160, 0, 0);                                 // player, facing params[0]
            rec(b, 3, 2, 260, 160, 0, 0, level == 7 ? 22 : 21, 1, 0, 30, 8); // enemy: sprite [2], speed [3], health [5], damage [6]
            rec(b, 4, 3, 120, 190);                                      // score item (kind 4)
            if (level != 5 && level != 7 && level != 9 && level != 10)
                rec(b, 18, 4, 160, 120);                                 // energy item (kind 19)
            rec(b, 15, 5, 340, 200, 22, 0, 0, 0, 0, 0, 0, 0, 0, 6);      // crate (kind 16): sprite [0], layer [9]
            rec(b, 12, 6, 420, 140, 2, 0, 0, 0, 0, 1, 64);               // platform: [0] 2 moves (sprite 2), [5] speed, [6] range
            if (level == 0)
                rec(b, 105, 7, 0, floor, 96, depth, 1);                  // zone at the start: plays script segment 1
            if (level == 7) {
                rec(b, 17, 8, 200, 100, 19);                             // decorations (kind 18), sprite [0]
                rec(b, 17, 9, 240, 100, 20);
            }
        }
        if (w == W && level != 7 && level != 12)
            rec(b, 100, 10, w * 16 - 48, floor, 48, depth, next(level)); // exit zone 48 x depth into map [2]
        if (w != W)
            rec(b, 100, 10, 128, floor, 48, depth, next(level == 8 ? 7 : 12));
        return b.toByteArray();
    }

    /** The level after l in level select order; after the last, the ending (map 1000). */
    static int next(int l) {
        for (int i = 0; i < ORDER.length - 1; i++)
            if (ORDER[i] == l) return ORDER[i + 1];
        return 1000;
    }

    static void rec(Buf b, int kind, int id, int x, int y, int... params) {
        b.u8(4 + params.length);
        b.u16(kind);
        b.u16(id);
        b.u16(x);
        b.u16(y);
        for (int p : params) b.u16(p);
        b.u16(0);
    }

    /**
     * Level script: u8 segment count, per segment (u16 id, u8 track count), then per track: u8 type
     * (1 = camera), u8 flags (1 = glide between key frames), u16 key-frame count, key frames of
     * u16 time, u8 opcode count, opcodes (11 = camera to x, y). With a cutscene: segment 1 pans
     * the camera from (0,0) to (64,0) over 60 ticks.
     */
    static byte[] script(boolean cutscene) {
        Buf b = new Buf();
        if (!cutscene) {
            b.u8(0);
            return b.toByteArray();
        }
        b.u8(1);
        b.u16(1);
        b.u8(1);
        b.u8(1);
        b.u8(1);
        b.u16(2);
        b.u16(1);
        b.u8(1);
        b.u8(11);
        b.u16(0);
        b.u16(0);
        b.u16(60);
        b.u8(1);
        b.u8(11);
        b.u16(64);
        b.u16(0);
        return b.toByteArray();
    }

    /** A theme bank (slot 45): cell c (a map tile value) is a flat 16x16 tile drawn at the tile corner: floor, floor edge, wall, pillar. */
    static byte[] theme(int... colours) {
        Bank b = new Bank();
        for (int t = 0; t < 4; t++) {
            int[] px = new int[256];
            java.util.Arrays.fill(px, t);
            b.tile(16, 16, px);
        }
        for (int c = 0; c < 256; c++) {
            b.part(c < 0x80 ? c & 1 : 2 + (c & 1), 0, 0);
            b.cell(1, 0);
        }
        b.row(0);
        b.palette(colours);
        return b.bytes();
    }

    /**
     * An actor bank: `tiles` flat 16x24 tiles standing on the origin (bottom centre, so the frame
     * bounds give a 16x24 hit box), `cells` cells (cell c shows tile c % tiles) and 256 animation
     * rows of one frame (row r shows cell r % cells).
     */
    static byte[] actors(int argb, int cells) {
        return actors(argb, cells, 64);
    }

    static byte[] actors(int argb, int cells, int tiles) {
        Bank b = new Bank();
        for (int t = 0; t < tiles; t++) b.tile(16, 24, new int[16 * 24]);
        for (int c = 0; c < cells; c++) {
            b.part(c % tiles, -8, -24);
            b.cell(1, 0);
        }
        for (int r = 0; r < 256; r++) b.row(r % cells);
        b.palette(argb);
        return b.bytes();
    }

    /** Slot 34: cell 0 = shop background 176x220 drawn from (88,220), cell 1 empty, then actor cells. */
    static byte[] shop() {
        Bank b = new Bank();
        b.tile(176, 220, new int[176 * 220]);
        int[] px = new int[16 * 24];
        java.util.Arrays.fill(px, 1);
        b.tile(16, 24, px);
        b.part(0, -88, -220);
        b.cell(1, 0);
        b.cell(0, 0);
        for (int c = 2; c < 64; c++) {
            b.part(1, -8, -24);
            b.cell(1, 0);
        }
        for (int r = 0; r < 256; r++) b.row(2 + r % 62);
        b.palette(0xFF283850, 0xFFD0A060);
        return b.bytes();
    }

    /** /mask: 60x60 reference for the face crop; opaque black outside the oval (made transparent). */
    static BufferedImage mask() {
        BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 60, 60);
        g.setColor(Color.WHITE);
        g.fillOval(8, 0, 44, 60);
        return img;
    }

    // ---- texts ----------------------------------------------------------------------------

    static String[] texts() {
        String[] t = new String[TEXTS];
        for (int i = 0; i < TEXTS; i++) t[i] = "text " + i;
        // Title menu rows, the commands they run in handleCommand, and their dialogs.
        set(t, 0, "Quit to title", "New game", "Continue", "Options", "About", "Exit", "Camera",
                "Photo for the hero", "Your photos can be shown on the hero.", "Face in the oval",
                "5: snap/crop, arrows: move");
        set(t, 12, "Sound: on", "Sound: off", "Vibration: on", "Vibration: off", "Difficulty: easy",
                "Difficulty: normal", "Difficulty: hard", "Reset progress", "Help", "Difficulty", "Easy",
                "Normal", "Hard", "Delete all progress?", "Yes", "No", "Progress deleted.",
                "Start a new game? The saved game will be lost.", "Yes", "No", "Play this level?", "Yes", "No",
                "Resume", "Exit the game?", "Yes", "No", "Quit to the title menu?", "Yes", "No",
                "Enable sound?", "Yes", "No", "Restart level", "Restart this level?", "Yes", "No",
                "Take up to 3 photos and show one on the hero.", "Take photo", "Choose photo",
                "Photo on hero: off", "Photo on hero: on", "3 photos kept. Delete them and take a new one?",
                "Yes", "No", "No photos yet", "Back", "Select", "Paused", "Delete", "Next", "Skip", "Shop",
                "OK", " ", "More games");
        set(t, 69, "Time is up!", "The time limit ran out.");
        set(t, 75, "Press any key", "Loading", "The end", "You finished the last level.", "Script message");
        set(t, 81, "Title screen footer", "0: skip", "Level select");
        for (int i = 0; i < 13; i++) t[84 + i] = "Level " + (i + 1);
        t[97] = "Unlocked: ";
        for (int i = 99; i < 313; i++) t[i] = "Map " + (i - 99);
        // Briefing pages: pageLayouts[level] = {title, page, ...}; named by the level select row
        // (buttonCodes) that starts the level.
        int[][] brief = {{313, 314, 315}, {316, 317}, {318, 319}, {332, 333}, {334, 335}, {320, 321},
                {322, 323}, {324, 325}, {}, {336, 337}, {338, 339}, {326, 327}, {328, 329}, {330, 331}, {}};
        int[] rows = {0, 1, 2, 5, 6, 7, 11, 12, 13, 3, 4, 9, 10};
        for (int r = 0; r < rows.length; r++) {
            int[] b = brief[rows[r]];
            t[b[0]] = "Level " + (r + 1) + " briefing";
            for (int p = 1; p < b.length; p++) t[b[p]] = "Level " + (r + 1) + " briefing, page " + p + ".";
        }
        // Help: page headings 341, 346, 354, 357, 360, 362 and the lines laid out under them.
        int[] heads = {341, 346, 354, 357, 360, 362};
        for (int p = 0; p < 6; p++) t[heads[p]] = "Help page " + (p + 1);
        int[][] lines = {{342, 343, 344, 345}, {347, 348, 349, 351, 352, 353}, {355, 356}, {358, 359}, {361}, {363}};
        for (int p = 0; p < 6; p++)
            for (int l = 0; l < lines[p].length; l++)
                t[lines[p][l]] = "Help page " + (p + 1) + ", line " + (l + 1) + ".";
        t[364] = "More games page";
        t[365] = "Loading";
        t[366] = "The hero was beaten. A key retries the level.";
        // Results lines (drawResultsScreen).
        set(t, 367, "Level results");
        set(t, 369, "Time", "Counts:", "Count 1", "Count 2", "Count 3", "Count 4", "Count 5", "Retry bonus",
                "Extra", "Count 6", "Level score", "Grade", "Coins", "New in the shop:");
        // Shop.
        set(t, 389, "5: buy");
        set(t, 391, "Buy this item?");
        set(t, 393, "Buy", "Cancel", "Not available yet", "Bought", "Not enough coins.", "Stat 1", "Stat 2",
                "Stat 3", "Shop message", "Health", "5: buy", "Shop page hint", "In-game banner",
                "Leaving this area");
        // keyMap: name id (col 0) and description id (col 1) of the 15 shop items.
        int[][] items = {{407, 421}, {416, 430}, {420, 434}, {414, 428}, {418, 432}, {409, 423}, {419, 433},
                {411, 425}, {410, 424}, {413, 427}, {414, 428}, {408, 422}, {417, 431}, {412, 426}, {415, 429}};
        for (int i = 0; i < items.length; i++) {
            t[items[i][0]] = "Shop item " + (i + 1);
            t[items[i][1]] = "Shop item " + (i + 1) + ": description.";
        }
        items(t, items[0], "Health +15", "Raises maximum health by 15.");
        items(t, items[11], "Health +15 (2)", "Raises maximum health by 15.");
        items(t, items[1], "Bonus +10", "Adds 10 to the bonus.");
        items(t, items[12], "Bonus +10 (2)", "Adds 10 to the bonus.");
        items(t, items[2], "Power level 1", "Raises the power level to 1.");
        items(t, items[4], "Power level 2", "Raises the power level to 2.");
        items(t, items[6], "Power level 3", "Raises the power level to 3.");
        items(t, items[3], "Shop item 4 / 11", "Shop item 4 / 11: description.");
        set(t, 435, "Easy: lower score bonuses", "Normal: middle score bonuses", "Hard: higher score bonuses");
        // The font's character set: byte b is glyph (position of b here); ASCII 32..126.
        StringBuilder cs = new StringBuilder();
        for (char c = 32; c < 127; c++) cs.append(c);
        t[439] = cs.toString();
        // About pages: entries 441..535, pages split by entries that are exactly "*"; the
        // MIDlet-Version is appended to entry 443.
        t[441] = "About";
        t[442] = "A MIDP 2.0 game, 176x220.";
        t[443] = "Version ";
        for (int i = 444; i <= 535; i++) t[i] = (i - 444) % 8 == 0 ? "*" : "About line " + i;
        set(t, 537, "TIME", "GOAL", "More games", "More games (new)",
                "Hold the face in the oval, then press 5 to take the photo.", "COUNT");
        return t;
    }

    static void set(String[] t, int id, String... s) {
        System.arraycopy(s, 0, t, id, s.length);
    }

    static void items(String[] t, int[] ids, String name, String desc) {
        t[ids[0]] = name;
        t[ids[1]] = desc;
    }

    static byte[] textTable(String[] t) {
        Buf head = new Buf();
        Buf blob = new Buf();
        head.u32(t.length);
        for (String s : t) {
            for (char c : s.toCharArray()) blob.u8(c == '\n' ? 10 : c);
            head.u32(blob.size());
        }
        if (blob.size() > 32767) throw new IllegalStateException("text blob too big");
        head.bytes(blob.toByteArray());
        return head.toByteArray();
    }

    // ---- fonts ----------------------------------------------------------------------------

    /**
     * Glyph g is part g of cell 0 and tile g (the character at position g of the character set);
     * tile 0 is the space (its height is the line height). Parts 95..255 show the blank tile 0, so
     * a byte missing from the set (glyph 255) draws nothing. Palette: 0 clear, 1 fill, 2 outline.
     */
    static byte[] font(String charset, Font f) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        int top = 64, bottom = 0;
        boolean[][][] ink = new boolean[charset.length()][][];
        for (int i = 1; i < charset.length(); i++) {
            ink[i] = render(img, g, charset.charAt(i), fm.getAscent() + 4);
            if (!Character.isLetterOrDigit(charset.charAt(i))) continue;
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    if (ink[i][y][x]) { top = Math.min(top, y); bottom = Math.max(bottom, y); }
        }
        int h = bottom - top + 3;
        Bank b = new Bank();
        b.tile(fm.charWidth(' ') + 1, h, new int[(fm.charWidth(' ') + 1) * h]);
        for (int i = 1; i < charset.length(); i++) {
            int x0 = 64, x1 = -1;
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    if (ink[i][y][x]) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); }
            int w = x1 - x0 + 3;
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    if (ink(ink[i], x0 + x - 1, top + y - 1)) px[y * w + x] = 1;
                    else for (int d = 0; d < 9; d++)
                        if (ink(ink[i], x0 + x - 2 + d % 3, top + y - 2 + d / 3)) px[y * w + x] = 2;
                }
            b.tile(w, h, px);
        }
        for (int p = 0; p < 256; p++) b.part(p < charset.length() ? p : 0, 0, 0);
        b.cell(255, 0);
        b.cell(1, 0);
        int[] fill = {0xFFFFFFFF, 0xFFFFE040, 0xFF909090, 0xFF80FF80, 0xFF80C0FF};
        for (int c : fill) b.palette(0x00000000, c, 0xFF000000);
        return b.bytes();
    }

    static boolean[][] render(BufferedImage img, Graphics2D g, char c, int baseline) {
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillRect(0, 0, 64, 64);
        g.setComposite(java.awt.AlphaComposite.SrcOver);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 4, baseline);
        boolean[][] r = new boolean[64][64];
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) r[y][x] = (img.getRGB(x, y) >>> 24) > 127;
        return r;
    }

    static boolean ink(boolean[][] a, int x, int y) {
        return x >= 0 && y >= 0 && x < 64 && y < 64 && a[y][x];
    }

    /** 181 values of 256 * cos(degrees), 0..180 (GameCore.sinDeg/cosDeg, SpriteFont 8.8 rotation). */
    static byte[] cosTable() {
        Buf b = new Buf();
        for (int d = 0; d <= 180; d++) b.u16((int) Math.round(256 * Math.cos(Math.toRadians(d))));
        return b.toByteArray();
    }

    // ---- blank banks ----------------------------------------------------------------------

    /** /d2 #0: cell 0 = menu background, cell 1 = title picture, both 176x220 drawn at (88,120). */
    static byte[] screens(int menu, int title) {
        Bank b = new Bank();
        b.tile(176, 220, new int[176 * 220]);
        int[] px = new int[176 * 220];
        java.util.Arrays.fill(px, 1);
        b.tile(176, 220, px);
        b.part(0, -88, -120);
        b.part(1, -88, -120);
        b.cell(1, 0);
        b.cell(1, 0);
        b.row(0);
        b.palette(menu, title);
        return b.bytes();
    }

    /**
     * A bank of flat 6x6 markers centred on each cell's origin: `cells` cells of one part, `rows`
     * animation rows of one frame (row r shows cell r % cells), `sets` copies of the palette.
     * Cells listed in `empty` have no part (nothing drawn).
     */
    static byte[] blank(int cells, int rows, int argb, int sets, int... empty) {
        Bank b = new Bank();
        int[] px = new int[36];
        b.tile(6, 6, px);
        for (int i = 0; i < cells; i++) {
            boolean none = false;
            for (int e : empty) none |= e == i;
            if (!none) b.part(0, -3, -3);
            b.cell(none ? 0 : 1, 0);
        }
        for (int r = 0; r < rows; r++) b.row(r % cells);
        for (int s = 0; s < sets; s++) b.palette(argb);
        return b.bytes();
    }

    static class Bank {
        List<int[]> tiles = new ArrayList<>();
        List<int[]> parts = new ArrayList<>();
        List<int[]> cells = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();

        int tile(int w, int h, int[] px) {
            int[] t = new int[2 + w * h];
            t[0] = w;
            t[1] = h;
            System.arraycopy(px, 0, t, 2, w * h);
            tiles.add(t);
            return tiles.size() - 1;
        }

        void part(int tile, int dx, int dy) {
            parts.add(new int[]{tile, dx, dy});
        }

        void cell(int partCount, int layers) {
            cells.add(new int[]{partCount, layers});
        }

        /** An animation row of one frame showing `cell` for 2 ticks. */
        void row(int... cellsInRow) {
            for (int c : cellsInRow) frames.add(new int[]{c, 2, 0, 0, 0});
            rows.add(cellsInRow.length);
        }

        void palette(int... argb) {
            palettes.add(argb);
        }

        byte[] bytes() {
            Buf b = new Buf();
            b.u8(0);
            b.u16(tiles.size());
            for (int[] t : tiles) b.u8(t[0]);
            for (int[] t : tiles) b.u8(t[1]);
            b.u16(parts.size());
            for (int[] p : parts) b.u8(p[0]);
            for (int[] p : parts) b.u16(p[1]);
            for (int[] p : parts) b.u16(p[2]);
            for (int[] p : parts) b.u8(0);
            b.u16(cells.size());
            for (int[] c : cells) { b.u8(c[0]); b.u8(c[1]); }
            b.u16(0);
            b.u16(frames.size());
            for (int k = 0; k < 5; k++)
                for (int[] f : frames) b.u8(f[k]);
            b.u16(rows.size());
            for (int r : rows) b.u8(r);
            b.u16(0);
            b.u32(0x01000000);
            int size = palettes.get(0).length;
            b.u16(0x8888);
            b.u8(palettes.size());
            b.u8(size & 0xFF);
            for (int[] p : palettes)
                for (int c : p) b.u32(c);
            b.u16(0x64F0);
            int shift = 32 - Integer.numberOfLeadingZeros(size - 1);
            for (int[] t : tiles) {
                Buf d = new Buf();
                int n = t[0] * t[1];
                for (int i = 0; i < n; ) {
                    int run = 1;
                    while (i + run < n && t[2 + i + run] == t[2 + i] && run <= (255 >> shift)) run++;
                    d.u8((run - 1) << shift | t[2 + i]);
                    i += run;
                }
                b.u16(d.size());
                b.bytes(d.toByteArray());
            }
            return b.toByteArray();
        }
    }

    // ---- sounds, images, packs ------------------------------------------------------------

    /** /snd: 32 one-note format-0 MIDI files (first byte 'M' selects audio/midi). */
    static byte[] sounds() {
        byte[][] e = new byte[32][];
        for (int i = 0; i < 32; i++) {
            Buf trk = new Buf();
            int note = 60 + (i * 5) % 24;
            trk.bytes(new byte[]{0, (byte) 0xC0, 80, 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80,
                    (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0});
            Buf m = new Buf();
            m.bytes("MThd".getBytes());
            m.be32(6);
            m.be16(0);
            m.be16(1);
            m.be16(96);
            m.bytes("MTrk".getBytes());
            m.be32(trk.size());
            m.bytes(trk.toByteArray());
            e[i] = m.toByteArray();
        }
        return pack(e);
    }

    static BufferedImage splash() {
        BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xC0C0C0));
        g.fillRect(0, 0, 96, 48);
        return img;
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** A pack; a null entry is stored with size 0 (loadResource returns null for it). */
    static byte[] pack(byte[]... entries) {
        Buf b = new Buf();
        b.u16(entries.length + 1);
        int off = 0;
        b.u32(0);
        for (byte[] e : entries) {
            off += e == null ? 0 : e.length;
            b.u32(off);
        }
        for (byte[] e : entries)
            if (e != null) b.bytes(e);
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream o = new FileOutputStream(OUT + name)) {
            o.write(data);
        }
        System.out.println(name + ": " + data.length + " bytes");
    }

    static class Buf extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        void u16(int v) { write(v); write(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void be16(int v) { write(v >> 8); write(v); }
        void be32(int v) { be16(v >> 16); be16(v); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }
}
