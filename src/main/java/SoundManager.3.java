/*
 * Drives the startup loading screens, a two-option message dialog and the progress of scripted
 * level events for a MIDP canvas, with all state held in static fields. Loading runs as numbered
 * steps chosen by subState: runLoadStep and advanceState each do one step, while paintLoading and
 * paintScreen draw a logo, a progress bar driven by clickX, or a blinking prompt. Most drawing
 * goes into the off-screen screenGraphics, and backgroundImage is then copied to the display.
 * Resource packs are read whole, passed through decompressLzma and split into byte chunks by
 * readChunks; later steps read those chunks back by index. startLevel stores a message id and two
 * option ids, which paintLevelInfo draws and handleMenuInput2 acts on, and updateEvents checks
 * each frame whether the active event's condition now holds.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SoundManager extends Canvas implements Runnable {
    /**
     * Has no entries, so dataLength is 0 and the loop in isNotExcluded never runs; every id passes
     * that check.
     */
    public static final byte[] emptyBytes = new byte[0];
    public static final int dataLength = emptyBytes.length;
    /**
     * Repaint flag: paintScene redraws when bit 64 is set, and paintLevelInfo redraws when the
     * value is nonzero. Setting it to -1 sets every bit, so both conditions fire.
     */
    public static int scrollX;
    public static int scrollY;
    public static SpriteFont[] sprites;
    public static SpriteFont font;
    public static SpriteFont activeSheet;
    public static int frameCount2;
    public static String appVersion = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    public static SoundManager instance;
    public static int forceRedraw;
    public static boolean paused = false;
    public static int lastKey = -1;
    public static boolean paused2 = false;
    public static int animTick = 0;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int subState;
    public static int screenState;
    /**
     * Entry list passed to buildMenu once loading ends. During the second loading sequence,
     * entries equal to 67 may gain bit 131072, as 131074 already carries.
     */
    public static int[] codeTableA = {66, 1, 131074, 83, 67, 3, 64, 20, 4, 5, 66, 59};
    public static int[] actionKeyCodes = {66, 35, 45, 12, 14, 20, 0, 5, 58, 59};
    public static int mode2;
    public static int[] currentMenu;
    public static int menuCursor;
    public static int itemCount2;
    public static int cursorX2;
    /**
     * Not to be confused with the local count in readChunks, which shadows it.
     */
    public static int counter;
    public static boolean inMenu;
    public static int countdown;
    public static int leftAction;
    public static int cameraX2;
    /**
     * Holds the message id for the two-option dialog set by startLevel; it is not used as a score
     * here.
     */
    public static int bonusPoints;
    /**
     * Holds the id of the first dialog option, which is the one picked when menuCursor is 0.
     */
    public static int bossTimer;
    /**
     * Holds the id of the second dialog option, which is the one picked when menuCursor is 1.
     */
    public static int cameraOffsetY;
    /**
     * Time the logo was first drawn; the default load step compares against it to keep the logo
     * visible for a minimum time.
     */
    public static long lastPlayTime;
    public static Image logoImage;
    /**
     * Running count of stream bytes consumed by readByte and readFully.
     */
    private static int bytesRead;
    /**
     * Loading progress shown by the progress bars; a negative value hides the bar, and -2 switches
     * paintScreen to the blinking prompt.
     */
    public static int clickX;
    /**
     * Sheet index cursor, running from 7 up to 12, used by the repeating steps of advanceState.
     */
    public static int clickY;
    public static int delayTimer;
    public static int deathCount;
    public static int activeCount;
    public static int activeStart;
    public static GameObject cameraTarget;
    public static short[] bitProbs;
    public static int count;
    /**
     * Scripted event being waited on: params[2] selects the condition kind, params[3] is the
     * deathCount threshold, and params[5] is the follow-up level id, or -1 for none.
     */
    public static GameObject activeEvent;
    public static GameObject bonusSprite;
    public static GameObject effectPlayer;
    public static long effectTimerMs;
    public static GameObject player;
    public static GameObject cameraPos;
    public static int letterboxColor;
    public static int frameCount;
    public static int extraState;
    public static int clipY;
    public static int clipHeight;
    public static boolean cooldown2;
    public static GameObject[] enemies;
    public static GameObject[] bullets;
    public static GameObject[] enemyList;
    public static GameObject bossObject;
    public static GameObject[] doors;
    public static GameObject exitSprite;
    public static GameObject[] pickups;
    public static GameObject exitObject;
    public static GameObject goal;
    public static GameObject checkpoint;
    public static GameObject[] blocks;
    public static int itemCount;
    public static short[][] cellLists;
    /**
     * 181 values decoded during loading, one for each entry 0..180.
     */
    public static short[] sinTable;
    public static boolean musicOn;
    public static int inputBits;
    /**
     * Slot 0 holds the chunks of the most recently read pack; readChunks replaces it on each load.
     */
    public static byte[][][] streamChunks;
    public static String currentResource;
    public static byte[] rawData;
    public static byte[] data;

    /**
     * Reset -1 to 0 so the off-screen redraw condition below fires on the next frame.
     */
    private static void paintScene(Graphics graphics) {
        if (subState == -1) {
            subState = 0;
        }

        if (inMenu) {
            graphics.setClip(0, 0, 240, 320);

            // Redraws only when bit 64 is set or a full redraw is forced, then clears the bit so
            // later frames skip this work until something sets it again.
            if ((scrollX & 64) != 0 || forceRedraw == 1) {
                drawMap(graphics);
                renderObjects(graphics);
                drawItems(graphics);
                updateAll();
                renderEffects(graphics);

                scrollX &= ~64;

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(letterboxColor);
                graphics.fillRect(0, 0, 240, 0);
                graphics.fillRect(0, 320, 240, 0);

                // Centres the 126-pixel panel in the clip area; for example, clipY 0 and
                // clipHeight 320 give (320 - 126) / 2 = 97, so the title bar starts at 65 and its
                // text sits at 81.
                int panelY = clipY + (clipHeight - 126) / 2;

                drawGradientBar(graphics, panelY - 32, 31, -3004672, -181746, 16777215);
                drawGradientBar(graphics, panelY, 126, -847151431, -843467302, 16777215);

                font.setFrame(0);

                font.renderText(getTileData(60), 120, panelY - 16, 3);
                paintMenuList(graphics);
                paintActions(graphics);
            }
        } else {
            // Mode 2 draws straight onto the target Graphics, although prepareFrame and the
            // background copy come first.
            if (forceRedraw == 2) {
                prepareFrame();
                graphics.drawImage(backgroundImage, 0, 0, 20);
                paintMenuList(graphics);
                paintActions(graphics);

                scrollY = 0;

                font.setFrame(0);

                font.drawText(graphics, getTileData(81), 120, 308, 17);
            } else {
                // Otherwise the menu is redrawn into the off-screen buffer only when it is marked
                // dirty, and the buffer is then copied to the screen every frame.
                if (scrollY != 0 || subState == 0 || forceRedraw == 1) {
                    prepareFrame();
                    paintMenuList(screenGraphics);
                    paintActions(screenGraphics);

                    scrollY = 0;
                }

                font.setFrame(0);

                font.drawText(screenGraphics, getTileData(81), 120, 308, 17);
                graphics.drawImage(backgroundImage, 0, 0, 20);
            }
        }

        graphics.setClip(0, 0, 240, 320);
        paintCursor(graphics);
    }

    // Shows a message with two options to pick from.
    private static void startLevel(int messageId, int secondOptionId, int firstOptionId) {
        // The ids are stored here for paintLevelInfo and handleMenuInput2; pushState runs before
        // the screen changes, and both dirty flags are set to -1 so the dialog paints on its first
        // frame.
        bossTimer = firstOptionId;
        cameraOffsetY = secondOptionId;
        bonusPoints = messageId;
        pushState();
        setScreen(5);
        scrollX = -1;
        scrollY = -1;
    }

    /**
     * Draws the dialog set up by startLevel, in one of two layouts chosen by cooldown2: over the
     * saved background image, or on a cleared black screen. Each redraw clears scrollX, so later
     * frames draw nothing until input marks the dialog dirty again.
     */
    private static void paintLevelInfo(Graphics graphics) {
        if (cooldown2) {
            if (scrollX != 0 || forceRedraw == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(backgroundImage, 0, 0, 0);

                SpriteFont.setGraphics(graphics);

                graphics.setClip(0, 0, 240, 320);

                int lineHeight = font.getFirstHeight();

                drawPanel(graphics, 1, 100, 238, 92, -847151431, -843467302);

                byte[] text = getTileData(bonusPoints);

                font.setFrame(0);
                font.baseline = 1;

                short[] lines;
                // The first entry of wrapText's result is used as the line count, and the box is
                // two lines taller than the text. For example, 3 lines with lineHeight 15 and
                // baseline 1 give (3 + 2) * 16 = 80, so the box spans y 60 to 140 around centre
                // 100.
                int boxHeight = ((lines = font.wrapText(text, 240))[0] + 2) * (font.baseline + lineHeight);

                drawPanel(graphics, 1, 100 - (boxHeight >> 1), 238, boxHeight, -3004672, -181746);

                graphics.setColor(-1);
                graphics.drawLine(1, 100 - (boxHeight >> 1), 238, 100 - (boxHeight >> 1));
                graphics.drawLine(1, 100 + (boxHeight >> 1), 238, 100 + (boxHeight >> 1));

                font.drawLines(text, lines, 120, 100, 0, -1, 3);

                // The highlight row is at y 140 for option 0 and y 156 for option 1; the option
                // labels at 148 and 164 are the centres of those rows.
                drawPanel(graphics, 1, 140 + menuCursor * 16, 238, 16, -3004672, -181746);

                graphics.setColor(-1);
                graphics.drawLine(1, 140 + menuCursor * 16, 238, 140 + menuCursor * 16);
                graphics.drawLine(1, 140 + (menuCursor + 1) * 16, 238, 140 + (menuCursor + 1) * 16);

                graphics.drawLine(0, 100 - (boxHeight >> 1), 0, 192);
                graphics.drawLine(239, 100 - (boxHeight >> 1), 239, 192);
                graphics.drawLine(0, 192, 239, 192);

                activeSheet.renderText(getTileData(bossTimer), 120, 148, 3);
                activeSheet.renderText(getTileData(cameraOffsetY), 120, 164, 3);

                paintSoftKeys(graphics, 66, 59);

                scrollX = 0;
            }
        } else if (scrollX != 0 || forceRedraw == 1) {
            SpriteFont.setGraphics(graphics);

            graphics.setClip(0, 0, 240, 320);

            int lineHeight = font.getFirstHeight();

            graphics.setColor(0);

            graphics.fillRect(0, 0, 240, 320);

            byte[] text = getTileData(bonusPoints);

            font.setFrame(0);
            font.baseline = 1;

            short[] lines;
            // This layout adds three spare lines instead of two. For example, 3 lines at 16 pixels
            // each give 96, so the box spans y 32 to 128 around centre 80.
            int boxHeight = ((lines = font.wrapText(text, 240))[0] + 3) * (font.baseline + lineHeight);

            drawPanel(graphics, 0, 80 - (boxHeight >> 1), 240, boxHeight, -3004672, -181746);

            graphics.setColor(-1);
            graphics.drawLine(0, 80 - (boxHeight >> 1), 240, 80 - (boxHeight >> 1));
            graphics.drawLine(0, 80 + (boxHeight >> 1), 240, 80 + (boxHeight >> 1));

            font.drawLines(text, lines, 120, 81, 0, -1, 3);

            // The rows are at y 160 and 176, with the labels centred at 168 and 184.
            drawPanel(graphics, 0, 160 + menuCursor * 16, 240, 16, -3004672, -181746);

            graphics.setColor(-1);
            graphics.drawLine(0, 160 + menuCursor * 16, 240, 160 + menuCursor * 16);
            graphics.drawLine(0, 160 + (menuCursor + 1) * 16, 240, 160 + (menuCursor + 1) * 16);

            activeSheet.renderText(getTileData(bossTimer), 120, 168, 3);
            activeSheet.renderText(getTileData(cameraOffsetY), 120, 184, 3);

            paintSoftKeys(graphics, 66, 59);

            scrollX = 0;
        }
    }

    /**
     * Moves the two-entry dialog cursor and confirms the choice. The "next" mask is tested first,
     * so it wins when both direction masks are set.
     */
    private static void handleMenuInput2() {
        if ((inputBits & 2304) != 0) {
            playSound(13);

            menuCursor++;

            // The cursor wraps: moving past 1 goes to 0, and moving below 0 goes to 1, so it
            // always stays within the two options.
            if (menuCursor > 1)
                menuCursor = 0;

            scrollX = -1;
            scrollY = -1;
        } else {
            if ((inputBits & 1028) != 0) {
                playSound(13);

                menuCursor--;

                if (menuCursor < 0)
                    menuCursor = 1;

                scrollX = -1;
                scrollY = -1;
            } else {
                if ((inputBits & 8454144) != 0 || (inputBits & 16416) != 0) {
                    playSound(3);
                    // Passes on the id of the highlighted option, taken from bossTimer or
                    // cameraOffsetY.
                    handleAction(menuCursor == 0 ? bossTimer : cameraOffsetY);
                }
            }
        }
    }

    // One step of the startup loading sequence, chosen by subState.
    private static void runLoadStep() {
        switch (subState) {
            case 0:
                return;

            case 1:
                try {
                    // If loading fails, logoImage stays null; paintLoading checks for null, but
                    // step 3 draws it unchecked.
                    logoImage = Image.createImage("/g");
                } catch (Exception ignored) {
                }
                return;

            case 2:
                try {
                    // The buffer is larger than the 240x320 screen, and the clip keeps drawing
                    // inside the screen-sized area.
                    backgroundImage = Image.createImage(286, 352);
                    screenGraphics = backgroundImage.getGraphics();
                    screenGraphics.setClip(0, 0, 240, 320);
                } catch (Exception ignored) {
                }
                return;

            case 3:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.drawImage(logoImage, 120, 160, 3);

                // The logo is now copied into the buffer, so its reference is dropped and gc is
                // requested to free memory before the packs load.
                logoImage = null;

                System.gc();
                lastPlayTime = System.currentTimeMillis();
                return;

            case 4:
                // Slot numbers are fixed: 39 and 40 are the two fonts, 41 is the splash sheet, 44
                // is loaded later, and 7 to 11 are filled by advanceState. The table is shared
                // with GameObject.
                sprites = new SpriteFont[46];

                GameObject.spriteTable = sprites;
                // Progress starts at 0 here; steps 5 to 8 raise it to 4, which is the maximum
                // paintLoading passes to the bar.
                clickX = 0;

                accessRecordStore(false);
                return;

            case 5:
                clickX++;

                loadResource("/d12", false);
                clearResource();

                return;

            case 6:
                clickX++;

                loadResource("/d1", true);

                sprites[39] = new SpriteFont();
                font = sprites[39];
                font.load(readResource(0), 0);

                sprites[40] = new SpriteFont();
                activeSheet = sprites[40];
                activeSheet.load(readResource(1), 0);

                return;

            case 7:
                clickX++;

                sinTable = new short[181];

                int offset = 0;
                // Chunk 5 of the current pack must be read before clearResource drops the pack.
                byte[] table = readResource(5);

                // 16-bit little-endian values
                for (int i = 0; i < 181; i++) {
                    // Two bytes form each value, low byte first; for example, 0x34 then 0x12 gives
                    // 0x1234. The masks stop the sign of each byte from spreading into the sum.
                    sinTable[i] = (short) ((table[offset++] & 255) + ((table[offset++] & 255) << 8));
                }

                clearResource();
                loadResource("/d2", true);

                return;

            case 8:
                clickX++;

                sprites[41] = new SpriteFont();
                sprites[41].load(readResource(0), 0);

                clearResource();

                return;

            default:
                long now;

                // keeps the logo on screen for at least three seconds
                if ((now = System.currentTimeMillis()) < lastPlayTime || now - lastPlayTime > 3000L) {
                    // -1 hides the progress bar, because drawProgressBar returns on negative
                    // progress.
                    clickX = -1;
                    loadResource("/s");
                    clearResource();

                    // Both fonts share one map, so text that maps through one font maps the same
                    // way through the other.
                    font.charIndex = buildIndexMap();
                    activeSheet.charIndex = font.charIndex;

                    setScreen(101);
                }

                return;
        }
    }

    // Maps each byte value to its position in the character list, or -1.
    private static byte[] buildIndexMap() {
        byte[] map = new byte[256];
        byte[] chars;

        int length = (chars = getTileData(439)).length;

        for (int i = 0; i < 256; i++) {
            map[i] = -1;
        }

        // If a byte appears twice in the list, its later position overwrites the earlier one.
        for (int i = 0; i < length; i++) {
            map[chars[i] & 255] = (byte) i;
        }

        return map;
    }

    /**
     * Reads the whole stream into a buffer sized by available(), decompresses it and splits the
     * result into chunks. Any exception, including a missing resource, makes it return false, and
     * the previous pack is already cleared by then.
     */
    private static boolean loadResource(String name) {
        clearResource();

        currentResource = name;

        try {
            System.gc();

            InputStream is = "a".getClass().getResourceAsStream(name);

            System.gc();

            rawData = readFully(is);
            data = decompressLzma(rawData);
            // Only the decompressed copy is kept, which frees the compressed bytes before the
            // chunks are allocated.
            rawData = null;

            readChunks(new ByteArrayInputStream(data));
            is.close();
            System.gc();

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Reads a chunk count, the chunk end offsets and then the chunks themselves.
    private static int readChunks(InputStream inputStream) {
        // Layout: an int count, then count end offsets, then the chunk bytes. Offset 0 is implied,
        // because offsets[0][0] stays 0, so chunk i spans offsets[i] to offsets[i+1].
        int count = 0;

        try {
            int[][] offsets = new int[2][];

            count = readInt(inputStream);

            offsets[0] = new int[count + 1];

            streamChunks[0] = new byte[count][];

            for (int i = 1; i < count + 1; i++) {
                offsets[0][i] = readInt(inputStream);
            }

            for (int i = 0; i < count; i++) {
                streamChunks[0][i] = new byte[offsets[0][i + 1] - offsets[0][i]];

                readFully(inputStream, streamChunks[0][i], 0, streamChunks[0][i].length);
            }
        } catch (Exception ignored) {
        }

        // Returns the chunk count plus the header size in bytes: + binds tighter than <<, so this
        // is (count + 1) * 4. For example, 3 chunks give 3 + 16 = 19.
        return streamChunks[0].length + (count + 1 << 2);
    }

    // Little-endian 32-bit integer.
    private static int readInt(InputStream inputStream) throws IOException {
        // Low byte first; for example, bytes 0x10, 0, 0, 0 give 16.
        return readByte(inputStream) & 0xff
                | (readByte(inputStream) & 0xff) << 8
                | ((readByte(inputStream) & 0xff) << 16
                | (readByte(inputStream) & 0xff) << 24);
    }

    private static int readByte(InputStream inputStream) throws IOException {
        int read;

        // Only successful reads are counted; end of stream returns -1 without counting.
        if ((read = inputStream.read()) >= 0) {
            bytesRead++;
        }

        return read;
    }

    private static int readFully(InputStream inputStream, byte[] buffer, int offset, int length) {
        try {
            inputStream.read(buffer, offset, length);
        } catch (Exception ignored) {
        }

        // The full requested length is counted whatever read returned.
        bytesRead += length;

        return length;
    }

    private static void paintLoading(Graphics graphics) {
        // The early steps draw directly with the logo; from step 3 the logo is already in the
        // buffer, so the bar is drawn over it and the buffer is copied.
        if (subState <= 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);

            if (logoImage != null) {
                graphics.drawImage(logoImage, 120, 160, 3);
            }
        } else {
            drawProgressBar(screenGraphics, 300, clickX, 4);
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    // One step of the second loading sequence, chosen by subState.
    private static void advanceState() {
        // The increment runs before every step, so each call advances the bar by one unless the
        // step then sets clickX to a negative value.
        clickX++;

        switch (subState) {
            case 0:
                screenGraphics.setColor(0);

                screenGraphics.fillRect(0, 0, 240, 320);

                return;

            case 1:
                appVersion = ((MIDlet) GameMidlet.getCurrent()).getAppProperty(versionKey);
                return;

            case 2:
                DialogOverlay.init(GameMidlet.getCurrent(), getInstance(), 240, 320);

                // After the OR, the entry no longer equals 67, so running this step again cannot
                // match it a second time.
                for (int i = 0; i < codeTableA.length; i++) {
                    if (codeTableA[i] == 67 && !DialogOverlay.isActive()) {
                        codeTableA[i] |= 131072;
                    }
                }

                break;

            case 3:
                loadSounds();

                activeSheet.computeBaseline();
                activeSheet.renderFrames(0, 0, -1, -1);
                activeSheet.renderFrames(4, 0, -1, -1);

                return;

            case 4:
                loadResource("/a", true);

                sprites[44] = new SpriteFont();
                sprites[44].load(readResource(0), 0);
                clearResource();

                return;

            case 5:
                loadResource("/d3", true);

                return;

            case 6:
                return;

            case 7:
                clearResource();

                loadResource("/d4", true);

                clickY = 7;

                return;

            case 8:
                // loads one sheet per step, repeating this step until all are loaded
                if (clickY < 12) {
                    // Sheets 7 to 11 come from chunks 0 to 4 of the pack loaded in step 7;
                    // lowering subState makes this case run again until clickY reaches 12.
                    sprites[clickY] = new SpriteFont();
                    sprites[clickY].load(readResource(clickY - 7), 0);

                    clickY++;
                    subState--;
                    return;
                }

                clearResource();
                // The cursor is reset so that step 9 walks the same five sheets.
                clickY = 7;

                return;

            case 9:
                GameObject.Sound = new GameObject((byte) 1, new int[] {0}, 9, 0, 0, -1);

                if (clickY < 12) {
                    SpriteFont sprite;

                    // For each loaded sheet, every palette is rendered once and the sheet's cache
                    // is then cleared; one sheet is done per call.
                    if ((sprite = sprites[clickY]) != null && isNotExcluded(clickY)) {
                        for (int i = 0; i < sprite.paletteCount; i++) {
                            sprite.renderFrames(i, 0, -1, -1);
                        }

                        sprite.clearCache();
                    }

                    clickY++;
                    subState--;
                }

                effectPlayer = new GameObject((byte) 1, new int[] {0}, 10, 0, 0, -1);

                return;

            case 10:
                if (isNotExcluded(8)) {
                    sprites[8].renderFrames(0, 0, 0, -1);
                }

                cameraPos = new GameObject();
                GameObject.cameraRef = cameraPos;
                sprites[41].setFrame(0);
                sprites[41].drawCell(screenGraphics, 0, 120, 160, 0);
                sprites[41].drawCell(screenGraphics, 1, 120, 160, 0);

                // -3 hides the bar; the next call's opening increment turns it into -2.
                clickX = -3;

                return;

            case 11:
                clickX = -3;

                // This countdown is used by step 12; starting from 12, it reaches 1 after eleven
                // calls, and sound 22 then plays once.
                delayTimer = 12;

                return;

            case 12:
                clickX = -2;

                if (delayTimer > 1) {
                    delayTimer--;
                }

                // Resetting to 0 stops both branches, so the sound does not repeat while the
                // prompt waits.
                if (delayTimer == 1) {
                    delayTimer = 0;

                    playSound(22);
                }

                // waits here until a key is pressed
                if (inputBits == 0) {
                    // The step repeats until a key is pressed; clickX stays -2, so paintScreen
                    // keeps showing the blinking prompt.
                    subState--;
                    return;
                }

                break;

            case 13:
            case 14:
            case 15:
                clickX = -3;

                sprites[41].setFrame(0);
                sprites[41].drawCell(screenGraphics, 0, 120, 160, 0);

                return;

            case 16:
                clickX = -3;

                buildMenu(codeTableA, 1);
                setScreen(2);

                break;

            default:
                break;
        }
    }

    private static void drawProgressBar(Graphics graphics, int y, int progress, int max) {
        // Progress is clamped to max, and negative progress hides the bar entirely.
        if (progress > max) {
            progress = max;
        }

        if (progress < 0) {
            return;
        }

        graphics.setColor(-16777216);
        graphics.fillRect(39, y - 1, 162, 6);
        graphics.setColor(-3004672);
        graphics.drawRect(38, y - 2, 163, 7);

        int width;

        // For example, progress 7 of max 21 gives 1120 / 21 = 53 pixels of the 160-pixel track at
        // x 40.
        if ((width = 160 * progress / max) > 160) {
            width = 160;
        }

        graphics.setColor(-1);
        graphics.fillRect(40, y, width, 4);
    }

    private static void paintScreen(Graphics graphics) {
        if (subState < 0) {
            return;
        }

        // Fills with whatever colour the Graphics currently holds before copying the buffer.
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 20);

        // The maximum of 21 matches the number of opening increments in advanceState, not the
        // number of steps that show the bar.
        drawProgressBar(graphics, 300, clickX, 21);

        if (clickX == -2) {
            // blinking prompt
            if (frameCounter % 10 < 5) {
                font.setFrame(0);
                drawTile(font, graphics, 75, 120, 201, 3);
            }

            font.setFrame(0);
            font.drawText(graphics, getTileData(81), 120, 308, 17);
            return;
        }

        if (clickX >= 0) {
            font.setFrame(0);
            drawTile(font, graphics, 365, 120, 261, 3);
        }
    }

    private static void paintLogo(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    private static void resetState() {
        // Message 42 with first option 43 and second option 44.
        startLevel(42, 44, 43);
        musicOn = false;
    }

    /**
     * Returns false when id appears in emptyBytes.
     */
    private static boolean isNotExcluded(int id) {
        if (dataLength < 0) {
            return false;
        }

        for (int i = 0; i < dataLength; i++) {
            if (id == emptyBytes[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called each frame; it returns early while the event's condition is unmet, so the event stays
     * active and is checked again on the next frame.
     */
    public static void updateEvents() {
        if (activeEvent != null) {
            // Kind 0 waits until no flagged type-102 block overlaps the event, no sprite is live
            // and no type-6 bullet is active.
            if (activeEvent.params[2] == 0) {
                for (int i = 0; i < itemCount; i++) {
                    GameObject block;

                    if ((block = blocks[i]) != null && block.type == 102 && (block.flags & 0x1000) != 0 && GameObject.overlaps(activeEvent.getParams(), block.getParams())) {
                        return;
                    }
                }

                if (hasLiveSprite()) {
                    return;
                }

                for (int i = 0; i < bullets.length; i++) {
                    GameObject bullet;

                    if ((bullet = bullets[i]) != null && bullet.type == 6 && bullet.params[0] != 0) {
                        return;
                    }
                }

                spawnLevelSprites();

                // The follow-up id is read before activeEvent is cleared, since it is no longer
                // reachable afterwards.
                int next = activeEvent.params[5];

                activeEvent = null;

                // With a follow-up id the next level is tried; without one, effect 36 plays with a
                // 3000 ms timer.
                if (next != -1) {
                    tryStartLevel(next);
                    return;
                }

                effectTimerMs = 3000L;
                effectPlayer.playEffect(36);
                return;
            }

            if (activeEvent.params[2] == 1) {
                // Kinds 1, 2, 3, 5 and 6 complete once deathCount reaches the threshold in
                // params[3].
                if (deathCount >= activeEvent.params[3]) {
                    spawnLevelSprites();
                    finishEvent();
                    return;
                }
            } else if (activeEvent.params[2] == 2) {
                if (deathCount >= activeEvent.params[3]) {
                    bonusSprite = null;

                    effectTimerMs = 3000L;
                    effectPlayer.playEffect(36);
                    spawnLevelSprites();

                    activeEvent = null;

                    return;
                }
            } else if (activeEvent.params[2] != 3 && activeEvent.params[2] != 6) {
                if (activeEvent.params[2] == 5) {
                    if (deathCount >= activeEvent.params[3]) {
                        spawnLevelSprites();

                        activeEvent = null;

                        effectTimerMs = 3000L;
                        effectPlayer.playEffect(36);

                        bonusSprite = null;

                        player.setState(0);

                        for (int i = 0; i < doors.length; i++) {
                            GameObject door;

                            // Setting type to 0 is the same value the other waits treat as gone.
                            if ((door = doors[i]) != null && door.type == 23) {
                                door.type = 0;
                            }
                        }
                    }
                } else {
                    if (activeEvent.params[2] == 4) {
                        // Kind 4 completes only when GameObject.phase is 30.
                        if (GameObject.phase != 30) {
                            return;
                        }

                        spawnLevelSprites();

                        bonusSprite = null;

                        activeEvent = null;

                        return;
                    }

                    if (activeEvent.params[2] == 7) {
                        // Kinds 7 to 10 wait until their object is missing, has type 0, or carries
                        // flag 0x40000.
                        if (exitSprite != null && exitSprite.type != 0 && (exitSprite.flags & 0x40000) == 0) {
                            return;
                        }

                        if (hasLiveSprite()) {
                            return;
                        }

                        spawnLevelSprites();

                        activeEvent = null;

                        effectTimerMs = 3000L;
                        effectPlayer.playEffect(36);
                        return;
                    }

                    if (activeEvent.params[2] == 8) {
                        if (exitObject != null && exitObject.type != 0 && (exitObject.flags & 0x40000) == 0) {
                            return;
                        }

                        spawnLevelSprites();

                        int next = activeEvent.params[5];

                        activeEvent = null;

                        // Type-3 enemies are removed before the follow-up level is tried.
                        for (int i = 0; i < enemies.length; i++) {
                            GameObject enemy;

                            if ((enemy = enemies[i]) != null && enemy.type == 3) {
                                enemy.type = 0;
                            }
                        }

                        if (next != -1) {
                            tryStartLevel(next);
                            return;
                        }

                        effectTimerMs = 3000L;
                        effectPlayer.playEffect(36);
                        return;
                    }

                    if (activeEvent.params[2] == 9) {
                        if (bossObject != null && bossObject.type != 0 && (bossObject.flags & 0x40000) == 0) {
                            return;
                        }

                        spawnLevelSprites();

                        activeEvent = null;

                        effectTimerMs = 3000L;
                        effectPlayer.playEffect(36);
                        return;
                    }

                    if (activeEvent.params[2] == 10) {
                        if (goal != null && goal.type != 0 && (goal.flags & 0x40000) == 0) {
                            return;
                        }

                        spawnLevelSprites();

                        activeEvent = null;

                        effectTimerMs = 3000L;
                        effectPlayer.playEffect(36);
                        return;
                    }

                    if (activeEvent.params[2] == 11) {
                        // Kind 11 checks the checkpoint's params[0] rather than its type.
                        if (checkpoint != null && checkpoint.params[0] != 1 && (checkpoint.flags & 0x40000) == 0) {
                            return;
                        }

                        spawnLevelSprites();

                        activeEvent = null;

                        effectTimerMs = 3000L;
                        effectPlayer.playEffect(36);
                    }
                }
            } else if (deathCount >= activeEvent.params[3]) {
                // Kind 6 removes type-26 pickups; kind 3 removes type-16 entries from enemyList.
                if (activeEvent != null && activeEvent.params[2] == 6) {
                    for (int i = 0; i < pickups.length; i++) {
                        GameObject pickup;

                        if ((pickup = pickups[i]) != null && pickup.type == 26) {
                            pickup.type = 0;
                        }
                    }
                } else {
                    for (int i = 0; i < enemyList.length; i++) {
                        GameObject enemy;

                        if ((enemy = enemyList[i]) != null && enemy.type == 16) {
                            enemy.type = 0;
                        }
                    }
                }

                spawnLevelSprites();

                activeEvent = null;

                effectTimerMs = 3000L;
                effectPlayer.playEffect(36);

                bonusSprite = null;

                player.setState(0);

                return;
            }
        }
    }

    /**
     * Used when kind 1 completes: it plays the completion effect and removes every active type-6
     * bullet.
     */
    private static void finishEvent() {
        activeEvent = null;

        effectTimerMs = 3000L;
        effectPlayer.playEffect(36);
        bonusSprite = null;

        for (int i = 0; i < bullets.length; i++) {
            GameObject bullet;

            if ((bullet = bullets[i]) != null && bullet.type == 6 && bullet.params[0] != 0) {
                bullet.type = 0;
            }
        }
    }
}
