/*
 * Holds the game's shared static state and the services built on it: record-store saving of
 * progress and captured frame pixels, packing and restoring of actor state, a slanted
 * weather-streak effect drawn on the back buffer, integer math helpers, MMAPI sound playback and
 * buffered key input. The Canvas key callbacks only gather press and release bits, which pollInput
 * folds once per frame into held, newly pressed and double-press state. Each record-store routine
 * keeps a single record, overwriting the first one it finds or adding one to an empty store.
 * Playback keeps at most one Player, closing the old one before starting another, and a per-track
 * priority decides whether a new request may interrupt.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMain extends Canvas implements Runnable {

    /**
     * Per-frame sizes used by syncGrid: frame i holds widths[i] * heights[i] pixels, so a 30 by 30
     * frame is 900 ints, 3600 bytes once saved.
     */
    public static final int[] widths = {30, 30, 30};
    public static final int[] heights = {30, 30, 30};
    public static int screenMode;
    public static int gameMode;
    private static String brandName = "Chuk";
    public static int selectedItem = -1;
    public static int frameDelta = 0;
    public static Image backImage;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;

    public static int[] menuItemIds = new int[] {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};

    public static int[] equipIds = new int[] {3, 7, 11, 14, 53, 54};

    public static int[] fallbackIds = new int[] {60, 30, 40, 7, 15, 0, 5, 53, 54};

    public static int[] screenIds = new int[] {6, 45, 46, 47, 53, 54};

    public static int[] optionItems = new int[] {16, 17, 18, 19, 53, 54};

    public static byte loadStage = 0;
    public static int frameCount;
    public static int[][] layerData = new int[8][];
    public static short[] mapData;
    public static boolean[] switchFlags;
    public static byte[] stateBytes;
    /**
     * Saved as 128 two-byte values, which is where the 256 extra bytes in the progress record size
     * come from.
     */
    public static short[] dialogChars = new short[128];

    public static int cursorX2;

    public static boolean inDialog;
    public static boolean bossDefeated;

    public static byte[] fileBuffer = new byte[40];

    public static int animPhase, animDelay, animCounter, animLimit;

    public static int choice, difficulty, difficulty2, lastWave;

    public static int bossTimer2, bossHits, bossShield, bossRage, animTimer3;

    public static int messageOffset;

    public static int viewX, viewY, screenBoundW, bottomLimit;

    public static final int[] difficultyTable;

    public static final int[][] stageTable;

    public static byte[] itemCounts;

    public static Actor[] ghosts;
    public static int ghostCount;

    public static Actor[] overlaySprites;
    public static int overlayCount;

    public static int saveSize;
    public static boolean saveLoaded;
    private static String cameraName;

    public static byte[] extraData;
    public static byte currentCategory;
    public static int[] scoreTable;
    public static int[] bestScores;

    public static int menuCursor, menuScroll, menuRow, rowHeight, rowSpacing, fontSize;

    public static Random randomSource;
    public static short[] frameOffsets;

    public static int[] hashTable;

    public static boolean audioOk;
    public static int musicId;

    public static byte[][] soundBlobs;
    public static int[] soundOffsets;

    public static byte[] musicData;

    /**
     * A null argument counts as empty, and the result is always a new array: null and {1, 2} give
     * {1, 2}.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        int la = 0, lb = 0;
        if (a != null) la = a.length;
        if (b != null) lb = b.length;
        byte[] c = new byte[la + lb];
        if (a != null) System.arraycopy(a, 0, c, 0, la);
        if (b != null) System.arraycopy(b, 0, c, la, lb);
        return c;
    }

    /**
     * The string is turned into bytes with the platform default encoding before being appended.
     */
    private static byte[] concatString(byte[] a, String s) {
        return concat(a, s.getBytes());
    }

    // Saves or loads the game progress record.
    private static void syncProgress(boolean save) {
        RecordStore rs = null;
        try {
            // The store is created on first use; every progress field lives in one record of it.
            rs = RecordStore.openRecordStore(brandName, true);
            // No filter or ordering is given, so only whichever record the enumeration returns
            // first is ever read or overwritten.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                // Only the 256 bytes of dialog values and the one category byte are added to
                // saveSize here, so saveSize has to cover the header, flag, counters and per-stage
                // bytes; otherwise the write runs past the array, the exception is swallowed and
                // nothing is stored.
                int size = saveSize + 256 + 1;
                if (currentCategory != -1) {
                    // Two extra bytes for the length prefix, matching the loader, which skips two
                    // bytes plus the array length after readBytes.
                    size += 2;
                    if (extraData != null) size += extraData.length;
                }
                byte[] data = new byte[size];
                int p = 0;
                // A format byte of 2 followed by a zero byte; the loader ignores records whose
                // first byte differs and skips the second.
                data[p++] = 2;
                data[p++] = 0;
                data[p++] = (byte) difficulty;
                data[p++] = (byte) animPhase;
                data[p++] = (byte) Actor.progressLevel;
                data[p++] = (byte) Actor.progressPoint;
                data[p++] = (byte) (bossDefeated ? 1 : 0);
                for (int i = 0; i < 128; i++) {
                    p = writeShort(data, p, dialogChars[i]);
                }
                // A category of -1 means no extra data block follows.
                data[p++] = currentCategory;
                if (currentCategory != -1) p = writeBytes(data, p, extraData);
                data[p++] = (byte) (flagB ? 1 : 0);
                p = writeInt(data, p, bonusB2);
                p = writeInt(data, p, bonusA2);
                p = writeShort(data, p, bonusH);
                p = writeShort(data, p, bonusI);
                p = writeShort(data, p, bonusJ);
                p = writeShort(data, p, bonusK);
                p = writeShort(data, p, bonusL);
                p = writeShort(data, p, bonusF);
                p = writeShort(data, p, bonusM);
                // One byte per stageTable row, so itemCounts needs at least stageTable.length
                // entries and each count must fit in a signed byte.
                for (int i = 0; i < stageTable.length; i++) {
                    data[p++] = itemCounts[i];
                }
                // Overwriting the existing record keeps the store at exactly one record.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                // saveLoaded is cleared while a record is being read and set again afterwards, so
                // it ends false only if the read throws partway through.
                saveLoaded = true;
                if (re.hasNextElement()) {
                    saveLoaded = false;
                    byte[] data = rs.getRecord(re.nextRecordId());
                    int ver, p = 0;
                    // A record with any other format byte leaves every field untouched.
                    ver = data[p++];
                    if (ver == 2) {
                        p++;
                        difficulty = data[p++];
                        animPhase = data[p++];
                        Actor.progressLevel = data[p++];
                        Actor.progressPoint = data[p++];
                        // Any stored value other than 1 reads back as false.
                        bossDefeated = (data[p++] == 1);
                        for (int k = 0; k < 128; k++) {
                            // readShort returns a value rather than a position, so the offset is
                            // advanced by hand, unlike writeShort in the save path.
                            dialogChars[k] = readShort(data, p);
                            p += 2;
                        }
                        currentCategory = data[p++];
                        if (currentCategory != -1) {
                            extraData = readBytes(data, p);
                            p += 2;
                            if (extraData != null) p += extraData.length;
                        }
                        flagB = data[p++] == 1;
                        bonus = readInt(data, p);
                        p += 4;
                        pauseFrames = readInt(data, p);
                        p += 4;
                        bonusA = readShort(data, p);
                        p += 2;
                        bonusB = readShort(data, p);
                        p += 2;
                        atkStat = readShort(data, p);
                        p += 2;
                        bonusD = readShort(data, p);
                        p += 2;
                        agiStat = readShort(data, p);
                        p += 2;
                        bonusF = readShort(data, p);
                        p += 2;
                        bonusG = readShort(data, p);
                        p += 2;
                        clearResources();
                        // Rebuilds the start time so the clock continues from the saved duration:
                        // a saved pauseFrames of 60000 puts elapsed 60000 ms before now.
                        pauseStart = System.currentTimeMillis();
                        elapsed = pauseStart - pauseFrames;
                        for (int i = 0; i < stageTable.length; i++) {
                            itemCounts[i] = data[p++];
                        }
                    }
                    saveLoaded = true;
                }
            }
            // The enumeration is released before the store is closed.
            re.destroy();
        } catch (Exception e) {
        }
        // Closing has its own try so it still runs after a failed read or write; a failure partway
        // through a load leaves the fields read so far with their new values.
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Zeroes the counters that a load fills in, leaving the int bonuses and flagB as they are.
     */
    private static void resetStats() {
        pauseFrames = 0;
        bonusA = 0;
        bonusB = 0;
        atkStat = 0;
        bonusD = 0;
        agiStat = 0;
        bonusF = 0;
        bonusG = 0;
    }

    // Saves or loads the captured frame pixels.
    private static void syncGrid(boolean save) {
        RecordStore rs = null;
        try {
            // Frame pixels use a separate store from progress, again holding a single record.
            rs = RecordStore.openRecordStore(cameraName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            int k = 0;
            // Total pixel count over the frames in use: with animCounter 2 and 30 by 30 frames, k
            // is 1800.
            for (int i = 0; i < animCounter; i++) {
                k += widths[i] * heights[i];
            }
            if (save) {
                // Four bytes per pixel plus a four-byte header of format, animDelay, animCounter
                // and animLimit, each stored as a single signed byte.
                byte[] data = new byte[4 * k + 4];
                int p = 0;
                data[p++] = 2;
                data[p++] = (byte) animDelay;
                data[p++] = (byte) animCounter;
                data[p++] = (byte) animLimit;
                for (int i = 0; i < animCounter; i++) {
                    for (int j = 0; j < widths[i] * heights[i]; j++) {
                        p = writeInt(data, p, CameraCapture.framePixels[i][j]);
                    }
                }
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                if (re.hasNextElement()) {
                    byte[] data = rs.getRecord(re.nextRecordId());
                    int ver, p = 0;
                    ver = data[p++];
                    if (ver == 2) {
                        animDelay = data[p++];
                        // On load the stored counter drives the loop, not k; a count above the
                        // three entries in widths throws, and the swallowed exception ends the
                        // load.
                        animCounter = data[p++];
                        animLimit = data[p++];
                        for (int i = 0; i < animCounter; i++) {
                            // Each frame array is replaced with a new one sized from widths and
                            // heights before being filled.
                            CameraCapture.framePixels[i] = new int[widths[i] * heights[i]];
                            for (int j = 0; j < widths[i] * heights[i]; j++) {
                                CameraCapture.framePixels[i][j] = readInt(data, p);
                                p += 4;
                            }
                        }
                    }
                }
            }
            re.destroy();
        } catch (Exception e) {
        }
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Two passes: each object is first serialized into a 256-byte scratch buffer only to measure
     * it, then the exact-size array is filled in the same order, ghosts before overlays. Every
     * object's serialized form must fit in 256 bytes.
     */
    private static byte[] packObjects() {
        int size = 0;
        byte[] tmp = new byte[256];
        for (int i = 0; i < ghostCount; i++) {
            size += ghosts[i].serialize(tmp, 0);
        }
        for (int i = 0; i < overlayCount; i++) {
            size += overlaySprites[i].serialize(tmp, 0);
        }
        byte[] m = new byte[size];
        int k = 0;
        for (int i = 0; i < ghostCount; i++) {
            k += ghosts[i].serialize(m, k);
        }
        for (int i = 0; i < overlayCount; i++) {
            k += overlaySprites[i].serialize(m, k);
        }
        return m;
    }

    /**
     * Each record starts with a two-byte id and one byte, after which deserialize reads the body
     * and returns how many bytes it used. Ghosts other than the player and companion have their
     * state negated first as an unseen mark; a ghost whose id appears is negated back, and any
     * still negative afterwards is reset to 0.
     */
    static private void unpackObjects(byte[] m) {
        if (m == null) {
            return;
        }
        int k = 0;
        boolean done;
        for (int i = 0; i < ghostCount; i++) {
            if (ghosts[i] == Actor.player ||
                    ghosts[i] == Actor.companion) {
                continue;
            }
            ghosts[i].state = (byte)-ghosts[i].state;
        }
        while (k < m.length) {
            done = false;
            short pid = readShort(m, k);
            k += 2;
            byte ed = m[k];
            ++k;
            for (int i = 0; i < ghostCount; i++) {
                if (ghosts[i].id == pid) {
                    ghosts[i].state = (byte)-ghosts[i].state;
                    k += ghosts[i].deserialize(m, k);
                    // Setting the index to the count ends the search after the first match.
                    i = ghostCount;
                    done = true;
                }
            }
            if (!done) {
                for (int i = 0; i < overlayCount; i++) {
                    if (overlaySprites[i].id == pid) {
                        k += overlaySprites[i].deserialize(m, k);
                        i = overlayCount;
                        done = true;
                    }
                }
            }
            // An id matching neither list still gets a fresh Actor to read into, so the record's
            // bytes are consumed and later records stay aligned.
            if (!done) {
                int[] cnds = new int[22];
                Actor ai;
                // The byte read after the id is the Actor's first argument, and the third argument
                // is 4 only when difficultyTable[difficulty2] is 2.
                if (difficultyTable[difficulty2] == 2) {
                    ai = new Actor(ed, cnds, 4, 0, 0, -1);
                } else {
                    ai = new Actor(ed, cnds, 0, 0, 0, -1);
                }
                k += ai.deserialize(m, k);
            }
        }
        for (int i = 0; i < ghostCount; i++) {
            if (ghosts[i].state < 0 && (ghosts[i] != Actor.player &&
                    ghosts[i] != Actor.companion)) {
                ghosts[i].state = 0;
            }
        }
    }

    public static int[] snowSpeed;

    /**
     * Starts the weather effect: menuScroll is the target intensity and menuCursor the current
     * one, which updateSnow ramps toward it. Streaks are spread over twice the view width from
     * viewX so leftward drift carries them into view.
     */
    private static void initSnow() {
        scoreTable = new int[10];
        bestScores = new int[10];
        snowSpeed = new int[10];
        flakeX = new int[50];
        flakeY = new int[50];
        menuScroll = 64;
        for (int i = 0; i < 10; i++) {
            scoreTable[i] = -screenBoundW;
            bestScores[i] = -bottomLimit;
            // Each speed is 0 or 1.
            snowSpeed[i] = randomInt(2);
        }
        for (int i = 0; i < 50; i++) {
            flakeX[i] = viewX + randomInt(screenBoundW * 2);
            flakeY[i] = viewY + randomInt(bottomLimit);
        }
        menuRow = 0;
        rowHeight = 6;
    }

    /**
     * Setting the target to 0 makes updateSnow fade the effect out; passing true instead frees the
     * arrays at once and drops the intensity to 0.
     */
    private static void stopSnow(boolean scores) {
        menuScroll = 0;
        if (scores) {
            menuCursor = 0;
            scoreTable = null;
            bestScores = null;
            snowSpeed = null;
            flakeX = null;
            flakeY = null;
        }
    }

    private static void updateSnow() {
        // The target is re-picked from heavyWeather only while the effect is running and not
        // fading out.
        if (menuCursor != 0 && menuScroll != 0) {
            if (Actor.heavyWeather) {
                menuScroll = 128;
                rowSpacing = 96;
                fontSize = 6;
            } else {
                menuScroll = 64;
                rowSpacing = 48;
                fontSize = 10;
            }
        }
        menuRow += frameDelta;
        // Intensity moves 4 per frame toward the target without overshooting: from 0 to 64 takes
        // 16 frames.
        if (menuCursor < menuScroll) {
            menuCursor += 4;
            if (menuCursor > menuScroll) {
                menuCursor = menuScroll;
            }
        }
        if (menuCursor > menuScroll) {
            menuCursor -= 4;
            if (menuCursor < menuScroll) {
                menuCursor = menuScroll;
            }
            // Once a fade-out reaches 0 the arrays are freed, so drawSnow must not run afterwards,
            // which the return below ensures.
            if (menuCursor == 0) {
                stopSnow(true);
            }
        }
        if (menuCursor == 0) {
            return;
        }
        // Once menuRow / 1000 passes fontSize (a total above 10999 when fontSize is 10), rowHeight
        // drops by one every frame because menuRow is not reset until rowHeight hits 0; starting
        // from 8, sound 4 plays on the third frame and the cycle restarts on the eighth.
        if (menuRow / 1000 > fontSize) {
            rowHeight--;
            if (rowHeight == 5) {
                playSound(4);
            }
            if (rowHeight == 0) {
                menuRow = 0;
                rowHeight = 8;
            }
        }
        drawSnow();
    }

    /**
     * Streaks appear only once intensity reaches rowSpacing (48, or 96 in heavy weather). Heavy
     * weather also uses a longer, steeper slant of 9 by 7 instead of 7 by 5.
     */
    private static void drawSnow() {
        int x2;
        int y2;
        if (Actor.heavyWeather) {
            x2 = 9;
            y2 = 7;
        } else {
            x2 = 7;
            y2 = 5;
        }
        if (menuCursor < rowSpacing) {
            return;
        }
        backGraphics.setClip(viewX, viewY, screenBoundW, bottomLimit);
        backGraphics.setColor(0x8f8f8f);
        // The first 25 streaks get a short one-pixel head plus one slanted segment; the last 25
        // get two full segments, so they are about twice as long.
        for (int i = 0; i < 25; i++) {
            backGraphics.drawLine(flakeX[i], flakeY[i], flakeX[i] - 1, flakeY[i] + 3);
        }
        backGraphics.setColor(0x727272);
        for (int i = 0; i < 25; i++) {
            backGraphics.drawLine(flakeX[i] - 1, flakeY[i] + 3, flakeX[i] - x2, flakeY[i] + y2);
        }
        backGraphics.setColor(0xa9a9a9);
        for (int i = 25; i < 50; i++) {
            backGraphics.drawLine(flakeX[i], flakeY[i], flakeX[i] - x2, flakeY[i] + y2);
        }
        backGraphics.setColor(0x969696);
        for (int i = 25; i < 50; i++) {
            backGraphics.drawLine(flakeX[i] - x2, flakeY[i] + y2, flakeX[i] - x2 * 2, flakeY[i] + y2 * 2);
        }
        // Every streak moves 5 left and 18 down per frame; one leaving the left edge or the bottom
        // of the view is respawned at a random x across twice the view width and up to 16 pixels
        // above the top.
        for (int i = 0; i < 50; i++) {
            flakeX[i] -= 5;
            flakeY[i] += 18;
            if (flakeX[i] < 0 || (flakeY[i]) > viewY + bottomLimit) {
                flakeX[i] = viewX + randomInt(screenBoundW * 2);
                flakeY[i] = viewY + randomInt(16) - 16;
            }
        }
        // The clip is reset to a fixed 128 by 160 area rather than to the value it had before.
        backGraphics.setClip(0, 0, 128, 160);
    }

    public static int[] flakeX, flakeY;

    public static final int randomInt(int r) {
        // Reduces the generator's value modulo r, so r = 2 gives 0 or 1; r = 0 is treated as 1 and
        // yields 0 instead of dividing by zero.
        return Math.abs(randomSource.nextInt()) % (r == 0 ? 1 : r);
    }

    /**
     * Normalizes the angle to 0..359 and mirrors angles above 180 to 360 - a, so frameOffsets
     * needs 181 entries; -30 becomes 330 and reads index 30.
     */
    public static int sin(int angle) {
        int a;
        if ((a = angle % 360) < 0) {
            a += 360;
        }
        if (a <= 180) {
            return frameOffsets[a];
        } else {
            return frameOffsets[360 - a];
        }
    }

    public static int cos(int angle) {
        // Shifts the angle by 90 before the table lookup, so an angle of 0 reads index 90.
        return sin(90 - angle);
    }

    // Integer square root; returns 1 instead of 0.
    public static long sqrt(long n) {
        // Finds the root bit by bit from 2^15 down, so roots up to 16 bits; since b always equals
        // 2^shift, tmp is (2x + b) * b, the amount the square grows if bit b is set. For n = 10
        // the bits 2 and 1 are accepted, giving 3.
        long x = 0;
        long b = 1 << 15;
        long shift = 15;
        do {
            long tmp = 0;
            if (n >= (tmp = ((x << 1) + b) << shift--)) {
                x += b;
                n -= tmp;
            }
        } while ((b >>= 1) != 0);
        if (x == 0) {
            return 1;
        }
        return x;
    }

    private static void initSeen() {
        // 100 slots, with -1 marking an empty one.
        hashTable = new int[100];
        for (int i = 0; i < hashTable.length; i++) {
            hashTable[i] = -1;
        }
    }

    // Stores the pair (i, j) packed into one int, unless already present.
    private static void markSeen(int i, int j) {
        // Scans in order and stops at the first match or empty slot; when all 100 slots are filled
        // with other pairs, the new pair is dropped without notice. i occupies the high 16 bits
        // and j the low 16.
        for (int k = 0; k < hashTable.length; k++) {
            if (hashTable[k] == ((j & 0xffff) | (i << 16 & 0xffff0000))) {
                return;
            }
            if (hashTable[k] == -1) {
                hashTable[k] = ((j & 0xffff) | (i << 16 & 0xffff0000));
                return;
            }
        }
    }

    private static void loadSounds() {
        // Nothing is reloaded while mediaPlaying is set.
        if (mediaPlaying) {
            return;
        }
        musicData = new byte[33];
        loadResource("/snd", true);
        soundBlobs = new byte[33][];
        soundOffsets = new int[33];
        for (int i = 0; i < 33; i++) {
            // pairTable holds (track, priority) pairs; a track not listed keeps priority 0.
            for (int k = 0; k < pairTable.length; k += 2) {
                if (pairTable[k] == i) {
                    musicData[i] = pairTable[k + 1];
                }
            }
            // A track that fails to load keeps a null blob, and playMusic refuses null blobs.
            try {
                byte[] music = readResource(i);
                int type = findSoundType(music);
                soundBlobs[i] = music;
                soundOffsets[i] = type;
            } catch (Exception e) {
            }
            // Collecting after each track keeps the peak heap lower while all 33 are read.
            Runtime.getRuntime().gc();
        }
        initAudio();
    }

    /**
     * Only the first byte is matched against mimeMagic, and when several entries match the last
     * one wins; the index selects the entry in mimeTypes, and null or data shorter than 4 bytes
     * gives -1.
     */
    private static int findSoundType(byte[] mus) {
        if (mus == null || mus.length < 4) {
            return -1;
        }
        int matched = -1;
        byte v = mus[0];
        for (int i = 0; i < mimeMagic.length; i++) {
            if (v == mimeMagic[i]) {
                matched = i;
            }
        }
        return matched;
    }

    private static Player createPlayer(byte[] music, int type) {
        if (type == -1) {
            return null;
        }
        Player p = null;
        try {
            if ((p = Manager.createPlayer(new ByteArrayInputStream(music), mimeTypes[type])) == null) {
                return null;
            }
            // Realizing and prefetching now lets start() begin with less delay; any failure yields
            // null instead of an exception.
            p.realize();
            p.prefetch();
        } catch (Exception e) {
            if (p != null) {
                p.close();
            }
            return null;
        }
        return p;
    }

    public static String[] mimeTypes;
    public static final byte[] mimeMagic;
    public static boolean mediaPlaying;
    public static Player musicPlayer;

    /**
     * True only when a player exists and reports STARTED; an exception from getState counts as not
     * playing.
     */
    private static boolean isPlaying() {
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() != Player.STARTED) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void preparePlayer(int soundId) {
        musicPlayer = createPlayer(soundBlobs[soundId], soundOffsets[soundId]);
    }

    public static void playSound(int soundId) {
        playMusic(soundId, 1);
    }

    /**
     * Requests are ignored when audio is off, the id is outside 0..32 (including -2), the same
     * track is already playing, or the track has no usable data. While another track plays, a new
     * one interrupts only if its musicData value is strictly lower: with the current at 3, a
     * request at 1 plays but one at 3 or 5 is ignored.
     */
    public static void playMusic(int soundId, int loop) {
        if (soundId == -2) {
            return;
        }
        if (!audioOk || (soundId < 0 || soundId >= 33)) {
            return;
        }
        if (isPlaying() && soundId == musicId) {
            return;
        }
        if (musicId != -1 && isPlaying() &&
                musicData[musicId] <= musicData[soundId]) {
            return;
        }
        if (soundBlobs[soundId] == null ||
                soundOffsets[soundId] == -1) {
            return;
        }
        stopAll();
        preparePlayer(soundId);
        try {
            // If preparePlayer returned null this throws, and the catch records that nothing is
            // playing.
            musicPlayer.setLoopCount(loop);
            musicPlayer.start();
            // The current id is recorded only after start succeeds.
            musicId = soundId;
        } catch (Exception e) {
            musicId = -1;
        }
    }

    public static void stopSound() {
        stopAll();
    }

    /**
     * Stops playback only when the given track is the one recorded as playing.
     */
    public static void stopIfCurrent(int track) {
        if (track == musicId) {
            stopAll();
        }
    }

    private static void stopAll() {
        closePlayer();
    }

    private static void closePlayer() {
        if (musicPlayer == null) {
            return;
        }
        // Stop and close errors are ignored so the id and reference below are always cleared.
        try {
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception e) {
        }
        musicId = -1;
        musicPlayer = null;
        Runtime.getRuntime().gc();
    }

    public static int inputLock, keysHeld, inputMask;
    public static int inputPrev, inputEdge, inputRelease, inputRepeat;
    public static boolean inputLocked;
    static private int chCount, ciCount;

    /**
     * lock is how many pollInput calls must pass before key presses are accepted again. Clears
     * pending press and release bits and the queue position and count; -1 means no double-press
     * window is open.
     */
    public static void resetInput(int lock) {
        inputLock = lock;
        keysHeld =
                inputMask =
                inputPrev =
                chCount =
                ciCount = bufferX = bufferY = 0;
        inputRelease = -1;
        inputLocked = false;
    }

    public final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        // Presses are held in chCount until pollInput, and also appended to a 32-slot ring in
        // keyQueue: the write index wraps with & 31 and the count stops at 32. keyQueue needs at
        // least 32 entries.
        int m = keyToMask(keyCode);
        chCount |= m;
        keyQueue[bufferX] = m;
        bufferX = (bufferX + 1) & 31;
        if (bufferY < 32) {
            bufferY++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }
        chCount |= keyToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are accepted even while input is locked, so a key held through a lock is not
        // left stuck; they also reset the hold counter.
        ciCount |= keyToMask(keyCode);
        inputEdge = 0;
    }

    /**
     * Negative key codes are folded to positive ones before lookup; each known code maps to a
     * single bit and any other code gives 0, which the callers ignore.
     */
    private static int keyToMask(int k) {
        if (k < 0) {
            k = -k;
        }
        switch (k) {
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        case 1:
            return 1024;
        case 2:
            return 2048;
        case 3:
            return 4096;
        case 4:
            return 8192;
        case 5:
            return 16384;
        case 7:
            return 32768;
        case 255:
            return 131072;
        case 6:
            return 65536;
        case 42:
            return 262144;
        case 35:
            return 524288;
        case 100:
            return 1048576;
        case 101:
            return 2097152;
        case 102:
            return 4194304;
        case 103:
            return 8388608;
        }
        return 0;
    }

    private static void pollInput() {
        if (inputLock > 0) {
            inputLock--;
        }
        // Removing released bits before adding pressed ones lets a key pressed and released within
        // one frame still count as held for this frame.
        keysHeld &= ~ciCount;
        keysHeld |= chCount;
        // Releases of keys pressed this same frame stay pending, so they clear on the next poll
        // instead of being lost.
        ciCount &= chCount;
        chCount = 0;
        // Bits held now but not last frame, that is, the keys newly pressed this frame.
        inputMask = keysHeld & ~inputPrev;
        inputPrev = keysHeld;
        // Counts frames with any key held; keyReleased resets it.
        if (keysHeld != 0) {
            inputEdge++;
        }
        // After a press, a window of about five polls opens; if the same set of keys is pressed
        // anew inside it, inputLocked is set as a double press. inputMask is 0 on frames without a
        // new press, so such frames never match.
        if (inputRelease >= 0) {
            inputRelease--;
            if (inputMask == inputRepeat) {
                inputLocked = true;
                return;
            }
        } else {
            inputLocked = false;
            if (inputMask != 0) {
                inputRelease = 4;
                inputRepeat = inputMask;
            }
        }
    }

    public static int[] keyQueue;
    public static int bufferX, bufferY;

    /**
     * Set to the current time on load; elapsed is then taken back from it by the saved duration.
     */
    public static long pauseStart;
    public static long elapsed;
    public static int pauseFrames;

    public static int bonusA2;
    public static boolean flagB;
    public static int bonus;
    public static int bonusB2;

    public static short bonusA, bonusB, atkStat, bonusD;
    public static short agiStat, bonusF, bonusG, bonusH;
    public static short bonusI, bonusJ, bonusK, bonusL;
    public static short bonusM;

}
