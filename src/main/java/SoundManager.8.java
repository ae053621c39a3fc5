/*
 * Runs the game's screens from one set of shared static fields: level loading, level entry and
 * reset, and painters for the title, level preview, dialog, level-clear and flash screens on a
 * 240x320 area. Entry points (startLevelAt, switchLevel, resetGame) record the target stage and
 * saved position, then pick a screen through setScreen or resetRound. loadLevelAssets and
 * initLevelState then read that stage's resources and build the level, joining a second map when
 * axisMask[stage] is not -1. Setting scrollX or scrollY to -1 asks a painter to rebuild its
 * off-screen content; otherwise the painter only draws backgroundImage.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundManager extends Canvas implements Runnable {
    public static final int dataLength = ((SoundManager) null).emptyBytes.length;

    public static int scrollX, scrollY;

    public static SpriteFont[] sprites;
    public static SpriteFont font;
    public static SpriteFont activeSheet;

    public static boolean paused = false;

    public static boolean dirty;

    public static Image backgroundImage;
    public static Graphics screenGraphics;

    public static int frameCounter;
    public static int subState;

    public static int screenState;

    public static int[] actionKeyCodes = { 66, 35, 45, 12, 14, 20, 0, 5, 58, 59 };

    public static int mode2;

    public static int menuCursor;

    public static int cursorX2;

    public static int counter;

    public static int countdown;

    public static boolean busy;

    public static int leftAction;

    public static int cameraX2;

    public static int bonusPoints;

    public static int bossTimer;

    public static int cameraOffsetY;

    public static int clickX;

    public static int clickY;

    public static int enemyCount;

    public static int endTimer;

    public static byte[] tileData;

    public static int activeCount;

    public static short[] bitProbs;

    public static int mapWidth;

    public static int count;

    public static int textY;

    public static GameObject activeEvent;

    public static GameObject bonusSprite;

    public static GameObject cameraTarget2;

    public static byte cameraMode;

    public static int spawnX;

    public static int camTargetY;

    public static int minCamX;

    public static int minCamY;

    public static int hitFlash;

    public static int tileY;

    public static int cursorX;
    public static int gameState;
    public static int level;
    public static int stage;
    public static int mode;
    public static GameObject player;
    public static int menuFocus;
    public static int deltaX;
    public static int deathTimer;
    public static int introOffset;
    public static int introDuration;
    public static int introProgress;
    public static int lastEnergy;
    public static int animTimer;
    public static boolean needRedraw;
    public static int cameraLock;
    public static byte shakeX;
    public static byte shakeY;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int clipY;
    public static int clipHeight;
    public static int idleTimer;
    public static int levelChoice;
    public static boolean startPending;

    public static int initDone;
    public static int gameTimeMs;

    public static final int[][] sceneTable;

    public static final int[] difficultyLevels;

    public static final int[] axisMask;

    public static final int[] keyToSlot;

    public static byte[] levelPixels;

    public static byte[] cachedLevelSource;

    public static int levelW;

    public static int levelH;

    public static int levelArea;

    public static int pageOffset;

    public static int sourceHeight;

    public static byte[] sourceLevel;

    public static byte[] frameCount3;

    public static byte[] levelSource;

    public static boolean needsRedraw;

    public static int savedX, savedY;

    public static boolean fadeIn;

    public static boolean cacheDirty;

    public static byte[] titleBytes;

    public static byte[] subtitleBytes;

    public static int lastCommand;

    public static boolean introDone;

    public static byte[] flagBytes;

    public static boolean deferring;

    public static short[][] cellLists;

    public static byte difficulty;

    public static int inputBits;

    public static boolean hardMode;

    public static int coinsCollected;

    public static short itemG, state;

    public static int cursorY, offsetY;

    public static boolean advance;

    public static int nextY;

    /**
     * Renders map, objects and items into graphics, then reads the frame back two rows at a time
     * as 8888 ARGB pixels. Each pixel is averaged with its left neighbour and turned into a tinted
     * grey, and the result is written to screenGraphics. backgroundImage is drawn over graphics
     * last. needRedraw is set so the next normal frame repaints everything.
     */
    private static void applyBlur(Graphics graphics) {
        drawMap(graphics);
        renderObjects(graphics);
        drawItems(graphics);
        updateAll();
        needRedraw = true;
        // Holds two 240-pixel rows, so the loop below does 160 reads for the 320 screen rows.
        int[] segmentPixels = new int[240 * 2];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        DirectGraphics directGraphics1 = DirectUtils.getDirectGraphics(screenGraphics);
        for (int y = 0; y < 320; y += 2) {
            directGraphics.getPixels(segmentPixels, 0, 240, 0, y, 240, 2, 8888);
            int pidx = 0;
            int prevArgb = 0;
            for (int dy = 0; dy < 2; dy++) {
                for (int x = 0; x < 240; x++) {
                    int argb = segmentPixels[pidx];
                    int r = (argb & 0xff0000) >> 16;
                    int g = (argb & 0xff00) >> 8;
                    int b = (argb & 0xff);
                    // At x == 0 a black neighbour is used, because the saved neighbour on the second
                    // row would otherwise be the last pixel of the first row.
                    int argb2 = (x != 0 ? prevArgb : 0);
                    prevArgb = argb;
                    int r2 = (argb2 & 0xff0000) >> 16;
                    int g2 = (argb2 & 0xff00) >> 8;
                    int b2 = (argb2 & 0xff);
                    int avgR = ((r + r2) / 2);
                    int avgG = ((g + g2) / 2);
                    int avgB = ((b + b2) / 2);
                    // Example with averaged channels (200,100,0): grey is 100, red/green become
                    // 100 - 255/4 = 37 and blue is 100 + 0 = 100, giving (37,37,100).
                    int newGray = (((avgR + avgG + avgB) / 3) & 0xff);
                    int newR = (newGray - ((255 - avgB) / 4));
                    if (newR < 0) {
                        newR = 0;
                    }
                    int newB = (newGray + avgB);
                    if (newB > 255) {
                        newB = 255;
                    }
                    // Red and green both take newR and blue takes newB; the alpha bits stay zero.
                    segmentPixels[pidx++] = newB | newR << 8 | newR << 16;
                }
            }
            directGraphics1.drawPixels(segmentPixels, false, 0, 240, 0, y, 240, 2, 0, 8888);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Clears to black and shows the blurred frame only while idleTimer is 24–27 or 32–35 (values
     * 20–39 where idleTimer % 8 < 4). Below 20, the other values up to 39, and from 40 on, the
     * screen stays black.
     */
    private static void paintFlash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (idleTimer < 20) {
            return;
        } else {
            if (idleTimer >= 20 && idleTimer < 40 && idleTimer % 8 < 4) {
                applyBlur(graphics);
            }
        }
    }

    /**
     * Pushes the current state so updateIntro can pop back to it. startPending tells updateIntro
     * whether to call storeState(true) when subState reaches 1. scrollY = -1 makes
     * paintLevelPreview rebuild on its next call.
     */
    private static void openLevel(int i, boolean pending) {
        pushState();
        levelChoice = i;
        startPending = pending;
        setScreen(24);
        scrollY = -1;
    }

    private static void paintLevelPreview(Graphics graphics) {
        // The preview is built only once per request; zeroing scrollY makes later frames just draw
        // backgroundImage.
        if (scrollY != 0) {
            scrollY = 0;
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            paintBand(screenGraphics, 125, 70, -847151431, -843467302, 16777215);
            short[] array = font.wrapText(getTileData(levelChoice), 236);
            font.setFrame(0);
            font.baseline = 1;
            font.drawWrapped(screenGraphics, getTileData(levelChoice), array, 120, 160, 0, -1, 3);
            // The prompt tile appears only from subState 5, which is when updateIntro sets scrollY
            // to -1 again so this block runs once more.
            if (subState >= 5) {
                activeSheet.setFrame(0);
                drawTile(activeSheet, screenGraphics, 75, 120, 261, 3);
            }
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Input is ignored until subState 5. At 5 a redraw is requested so the prompt appears. After
     * that, any input, or subState passing 60, requests a redraw and pops the state that openLevel
     * pushed.
     */
    private static void updateIntro() {
        if (subState == 1) {
            if (startPending) {
                startPending = false;
                storeState(true);
            }
        }
        if (subState < 5) {
            return;
        } else if (subState == 5) {
            scrollY = -1;
        }
        if (inputBits != 0 || subState > 60) {
            scrollY = -1;
            popState();
        }
    }

    /**
     * Draws only when bonusSprite.cellIndices[1] is non-negative. The box height is max(lines, 2)
     * * (first line height + 6); for example, 3 lines of height 12 give 54, so icon and text are
     * centred at y = 32 + 27 = 59. Sound 1 is played on every call that draws the box.
     */
    private static void paintDialogBox(Graphics graphics) {
        if (bonusSprite.cellIndices[1] >= 0) {
            byte[] arrby = getTileData(bonusSprite.cellIndices[1]);
            short[] array = activeSheet.wrapText(arrby, 170);
            int lineCount = (array[0] < 2 ? (short) 2 : array[0]) * (activeSheet.getFirstHeight() + 6);
            activeSheet.baseline = 3;
            activeSheet.setFrame(4);
            graphics.setColor(16777215);
            graphics.fillRoundRect(35, 32, 190, lineCount + 0, 20, 20);
            graphics.setColor(16711680);
            graphics.drawRoundRect(35, 32, 190, lineCount + 0, 20, 20);
            sprites[10].drawCell(graphics, 75, 35, 32 + lineCount / 2, 0);
            activeSheet.drawWrappedText(arrby, array, 130, 32 + lineCount / 2, 0, -1, 3);
            GameObject.sound.play(1);
        }
    }

    /**
     * Fills rows 100–149 with the vertical gradient and frames them with lines at y 100 and 150;
     * text i is centred at (140,125).
     */
    private static void paintTitleBand(Graphics graphics, int i) {
        fillGradientV(graphics, 0, 100, 240, 50, 16711680, 15967766);
        sprites[9].drawCellParts(17, 10, 145, 0);
        font.setFrame(1);
        font.renderText(getTileData(i), 140, 125, 3);
        graphics.setColor(16777215);
        graphics.fillRect(0, 100, 240, 1);
        graphics.fillRect(0, 150, 240, 1);
    }

    // 渐变以屏幕纵向中线 160 为界，过中线后从终点色往回过渡
    private static void fillGradientV(Graphics graphics, int x, int y, int width, int height, int rgb1, int rgb2) {
        // The factor a is the absolute screen row, not the row within the band. With red going
        // from 0 to 160, row 80 gives 0 + 160*80/160 = 80. At row 160 the base switches to rgb2,
        // and a becomes negative, so row 200 gives 160 + 160*(-40)/160 = 120. The switch happens
        // only when the loop passes row 160 exactly.
        int r1 = rgb1 >> 16;
        int g1 = (rgb1 >> 8) & 255;
        int b1 = rgb1 & 255;
        int r2 = rgb2 >> 16;
        int g2 = (rgb2 >> 8) & 255;
        int b2 = rgb2 & 255;
        int newH = height;
        int newW = width;
        // Width and height are cut back so the band never passes the 240x320 screen edge.
        if (y + newH > 320) {
            newH = 320 - y;
        }
        if (x + newW > 240) {
            newW = 240 - x;
        }
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int cr;
        int cg;
        int cb;
        int a;
        cr = r1;
        cg = g1;
        cb = b1;
        a = 0;
        for (int yy = y; yy < y + newH; yy++) {
            if (yy < 160) {
                a = yy;
            } else if (yy == 160) {
                cr = r2;
                cg = g2;
                cb = b2;
                a = 0;
            } else {
                a = 160 - yy;
            }
            int hr = cr + dr * a / 160;
            int hg = cg + dg * a / 160;
            int hb = cb + db * a / 160;
            graphics.setColor(hr, hg, hb);
            graphics.drawLine(x, yy, x + newW, yy);
        }
    }

    // 渐变以屏幕横向中线 120 为界，过中线后从终点色往回过渡
    private static void fillGradientH(Graphics graphics, int x, int y, int w, int h, int argb1, int argb2) {
        // Works like fillGradientV but column by column across x = 120, and it also interpolates
        // the top (alpha) byte.
        int a1 = argb1 >> 24;
        int r1 = argb1 >> 16;
        int g1 = (argb1 >> 8) & 255;
        int b1 = argb1 & 255;
        int a2 = argb2 >> 24;
        int r2 = argb2 >> 16;
        int g2 = (argb2 >> 8) & 255;
        int b2 = argb2 & 255;
        int newH = h;
        int newW = w;
        if (y + newH > 320) {
            newH = 320 - y;
        }
        if (x + newW > 240) {
            newW = 240 - x;
        }
        int da = a2 - a1;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int cr;
        int cg;
        int cb;
        int ca;
        int a;
        ca = a1;
        cr = r1;
        cg = g1;
        cb = b1;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        a = 0;
        for (int xx = x; xx < x + newW; xx++) {
            if (xx < 120) {
                a = xx;
            } else if (xx == 120) {
                ca = a2;
                cr = r2;
                cg = g2;
                cb = b2;
                a = 0;
            } else {
                a = 120 - xx;
            }
            int ha = ca + da * a / 120;
            int hr = cr + dr * a / 120;
            int hg = cg + dg * a / 120;
            int hb = cb + db * a / 120;
            // The interpolated channels are packed into one ARGB value for
            // DirectGraphics.setARGBColor, so the alpha is carried into each vertical line.
            directGraphics.setARGBColor(ha << 24 | hr << 16 | hg << 8 | hb);
            graphics.drawLine(xx, y, xx, y + newH);
        }
    }

    /**
     * Here i is the top row and y is the height. The gradient covers rows i to i + y, and the two
     * rgb lines sit just above and just below it.
     */
    private static void paintBand(Graphics graphics, int i, int y, int argb1, int argb2, int rgb) {
        fillGradientH(graphics, 0, i, 240, y, argb1, argb2);
        graphics.setColor(rgb);
        graphics.drawLine(0, i - 1, 240, i - 1);
        graphics.drawLine(0, i + y + 1, 240, i + y + 1);
    }

    /**
     * Resets state, prepares the attempt and plays the start sound. Sound 24 is played if the
     * player carries an object with typeId 15 and subType 33. Otherwise difficultyLevels[stage]
     * picks the sound: 2 gives 18, 1 gives 20, anything else gives 23.
     */
    private static void startAttempt() {
        setCurrentState(0);
        prepareAttempt();
        if (player.carried != null && player.carried.typeId == 15 && player.carried.subType == 33) {
            playSound(24);
        } else if (difficultyLevels[stage] == 2) {
            playSound(18);
        } else if (difficultyLevels[stage] == 1) {
            playSound(20);
        } else {
            playSound(23);
        }
        beginAttempt();
        // In gameState 110, advanceScene is called repeatedly until mapWidth reaches 22, and
        // updateItems is skipped.
        if (gameState == 110) {
            while (mapWidth < 22) {
                advanceScene();
            }
            return;
        } else {
            updateItems();
        }
    }

    /**
     * initDone is the page index into sceneTable[stage], where index 0 is the heading drawn by
     * paintLevelClear. One key group moves to the next page. The attempt starts once the index
     * passes the last entry, or when the other key group is pressed on any page but the last. For
     * a table of length 4, it starts when initDone reaches 4.
     */
    private static void checkLevelEnd() {
        if ((inputBits & 8454144) != 0 || (inputBits & 16416) != 0) {
            initDone++;
        }
        if (initDone > sceneTable[stage].length - 1 || (inputBits & 4227072) != 0 && initDone != sceneTable[stage].length - 1) {
            startAttempt();
        }
    }

    private static void paintLevelClear(Graphics graphics) {
        // Nothing is drawn unless the table has at least one page beyond the heading.
        if (sceneTable[stage].length > 1) {
            sprites[41].setFrame(1);
            sprites[41].drawCell(graphics, 0, 120, 160, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 40);
            graphics.fillRect(0, 280, 240, 40);
            // On the last page the soft key shows label 66 instead of 63.
            if (initDone == sceneTable[stage].length - 1) {
                paintSoftKeys(graphics, 66, 65);
            } else {
                paintSoftKeys(graphics, 63, 65);
            }
            font.setFrame(0);
            paintBand(graphics, 17, 20, -3004672, -181746, 16777215);
            font.renderText(getTileData(sceneTable[stage][0]), 120, 27, 3);
            short[] array = font.wrapText(getTileData(sceneTable[stage][initDone]), 230);
            font.baseline = 4;
            int texH = font.getFirstHeight();
            int totalH = ((array[0] - 1) * font.baseline) + array[0] * texH;
            // The body band is centred vertically. For example, 3 lines of height 14 with baseline
            // gap 4 give totalH = 2*4 + 42 = 50, so the band is 60 high with its top at (320 - 60)
            // >> 1 = 130.
            paintBand(graphics, (320 - totalH - 10) >> 1, totalH + 10, -847151431, -843467302, 16777215);
            font.drawWrapped(graphics, getTileData(sceneTable[stage][initDone]), array, 120, 160, 0, -1, 3);
        }
    }

    /**
     * Resources are read per stage at offsets 0 (map bytes), 16 (size header), 32 (level source)
     * and 48 (tile data).
     */
    private static void loadLevelAssets() {
        byte[] buf = readResource(stage + 16);
        // The header holds two little-endian 16-bit values, width then height; bytes 0x2C, 0x01
        // give 300.
        levelW = (short) ((buf[0] & 255) + ((buf[1] & 255) << 8));
        levelH = (short) ((buf[2] & 255) + ((buf[3] & 255) << 8));
        levelArea = levelW * levelH;
        // Asks for a collection before the next large resource is read.
        System.gc();
        levelPixels = readResource(stage + 0);
        if (axisMask[stage] != -1) {
            buf = readResource(axisMask[stage] + 16);
            pageOffset = (short) ((buf[0] & 255) + ((buf[1] & 255) << 8));
            sourceHeight = (short) ((buf[2] & 255) + ((buf[3] & 255) << 8));
            System.gc();
            sourceLevel = readResource(axisMask[stage] + 0);
            // Joins the second map to the right of the first. With width 100 and pageOffset 20,
            // the new width is 120, and column 105, row y reads sourceLevel[105 - 120 + 20 + y*20]
            // = sourceLevel[5 + y*20].
            levelW += pageOffset;
            levelArea = levelW * levelH;
            byte[] tmp = new byte[levelArea];
            // Copies the original map into the wider row-major buffer; the old row stride is
            // levelW - pageOffset.
            for (int x = 0; x < levelW - pageOffset; x++) {
                for (int y = 0; y < levelH; y++) {
                    tmp[x + y * levelW] = levelPixels[x + y * (levelW - pageOffset)];
                }
            }
            for (int x = levelW - pageOffset; x < levelW; x++) {
                for (int y = 0; y < levelH; y++) {
                    tmp[x + y * levelW] = sourceLevel[x - levelW + pageOffset + y * pageOffset];
                }
            }
            levelPixels = tmp;
        }
        frameCount3 = new byte[pageOffset * sourceHeight];
        cachedLevelSource = readResource(stage + 32);
        if (axisMask[stage] != -1) {
            levelSource = readResource(axisMask[stage] + 32);
        }
        tileData = readResource(stage + 48);
    }

    /**
     * Clears the per-level counters, then builds the main level from column 0.
     */
    private static void initLevelState() {
        introDuration = 0;
        introProgress = 0;
        enemyCount = 0;
        endTimer = -1;
        gameTimeMs = 0;
        needRedraw = true;
        setStateByte(0);
        setDifficultyByte(0);
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        cameraLock = 0;
        loadLevelData(tileData);
        resetInput(4);
        clipY = 0;
        clipHeight = 320;
        activeEvent = null;
        bonusSprite = null;
        animTimer = 0;
        deferring = false;
        boolean cacheFlag = false;
        // cacheDirty and fadeIn are cleared before the first buildLevel, so the main build sees
        // them as false. They are restored only for the joined map's build.
        if (axisMask[stage] != -1) {
            if (cacheDirty) {
                cacheFlag = true;
                cacheDirty = false;
            }
        }
        boolean fadeFlag = false;
        if (axisMask[stage] != -1) {
            if (fadeIn) {
                fadeFlag = true;
                fadeIn = false;
            }
        }
        buildLevel(false, false, 0, true);
        // For a joined map, buildLevel runs a second time from column levelW - pageOffset, with
        // cachedLevelSource temporarily set to the second map's source. The original source is put
        // back afterwards.
        if (axisMask[stage] != -1) {
            byte[] saved = cachedLevelSource;
            cachedLevelSource = levelSource;
            if (cacheFlag) {
                cacheDirty = true;
            }
            if (fadeFlag) {
                fadeIn = true;
            }
            buildLevel(false, false, levelW - pageOffset, false);
            cachedLevelSource = saved;
        }
        handleCommand(112, -1, -1);
    }

    /**
     * 进入指定关卡
     *
     * @param targetKey 目标关卡（1000 时清空状态栈并切到画面 100）
     * @param targetX   目标 X 坐标（按 22 对齐）
     * @param targetY   目标 Y 坐标（按 22 对齐）
     * @param direction 初始朝向
     */
    public static void startLevelAt(int targetKey, int targetX, int targetY, int direction) {
        // If targetKey appears in keyToSlot at index i, the move counts as a teleport. level is
        // raised to i + 1 only when that is higher, and then lastCommand = i so paintTitle shows
        // message 84 + i.
        mode = stage;
        boolean isTeleport = false;
        int matchIdx = 0;

        lastCommand = -1;
        for (int i = 0; i < keyToSlot.length; i++) {
            if (keyToSlot[i] == targetKey) {
                matchIdx = i + 1;
                isTeleport = true;
                if (level < matchIdx) {
                    level = matchIdx;
                    lastCommand = i;
                }
                break;
            }
        }

        // The check runs before the teleport refill, so itemG is 500 only when energy was already
        // full on arrival.
        if (GameObject.energy == GameObject.maxEnergy) {
            itemG = 500;
        } else {
            itemG = 0;
        }

        if (isTeleport) {
            GameObject.energy = GameObject.maxEnergy;
            GameObject.energyLoss = 0;
            lastEnergy = GameObject.energy;
        }

        // State is stored before the 1000 check, so even the return to screen 100 saves it.
        storeState(true);

        if (targetKey == 1000) {
            difficulty = -1;
            clearStack();
            setScreen(100);
            introDone = false;
            scrollX = -1;
            scrollY = -1;
            return;
        }

        stage = targetKey;
        // Snaps to the 22-pixel grid and shifts into fixed point; targetX 50 becomes 44 << 8 =
        // 11264.
        savedX = targetX / 22 * 22 << 8;
        savedY = targetY / 22 * 22 << 8;

        player.setState(0);
        player.setFacing(direction);
        loadSkin();

        // A teleport resets the score and the intro fields and goes to screen 25; any other move
        // goes to screen 10.
        if (isTeleport) {
            subState = -1;
            hardMode = false;
            resetScore();
            setScreen(25);
            state = -1;
            cursorY = 0x78;
            offsetY = 0;
            advance = false;
            nextY = 0x78;
        } else {
            setScreen(10);
        }

        cacheDirty = true;
        fadeIn = false;
        scrollX = -1;
    }

    /**
     * Starts a new game: stage 0, full energy, items, score and coins cleared, every flag byte
     * zeroed, then the same round reset used for level switches.
     */
    private static void resetGame() {
        mode = -1;
        stage = 0;
        GameObject.energy = GameObject.maxEnergy;
        GameObject.energyLoss = 0;
        GameObject.itemCount = 0;
        GameObject.itemScore = 0;
        lastEnergy = GameObject.energy;
        coinsCollected = 0;
        for (int i = 0; i < flagBytes.length; i++) {
            flagBytes[i] = 0;
        }
        cacheDirty = true;
        fadeIn = false;
        resetCounters();
        resetRound();
    }

    /**
     * Points the camera at the player, clears shake and camera lock, picks a new title text, and
     * shows screen 10 with a full repaint requested.
     */
    private static void resetRound() {
        scrollX = -1;
        scrollY = -1;
        needRedraw = true;
        cameraTarget2 = player;
        cameraMode = 0;
        spawnX = 0;
        camTargetY = 0;
        deathTimer = 0;
        loadSkin();
        lastCommand = -1;
        setScreen(10);
        needsRedraw = false;
        shakeX = 0;
        shakeY = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        cameraLock = 0;
    }

    /**
     * Writes shakeX, and setDifficultyByte writes shakeY. Both truncate to byte, so 200 is stored
     * as -56.
     */
    public static void setStateByte(int v) {
        shakeX = (byte) v;
    }

    public static void setDifficultyByte(int v) {
        shakeY = (byte) v;
    }

    /**
     * 根据关卡偏移切换到指定关卡
     */
    private static void switchLevel(int levelOffset) {
        // Pops pushed states while counter is at least 1, then pushes the current state once.
        while (counter >= 1) {
            popState();
        }

        pushState();
        mode = -1;
        stage = levelOffset;
        cacheDirty = true;
        fadeIn = false;
        GameObject.energy = GameObject.maxEnergy;
        GameObject.energyLoss = 0;
        lastEnergy = GameObject.energy;
        resetRound();
    }

    /**
     * 从文本 99 起按 resetScoreIndex(41) 选取一条标题文本
     */
    private static void loadSkin() {
        int skinIndex = resetScoreIndex(41);
        titleBytes = getTileData(99 + skinIndex);
    }

    /**
     * If lastCommand was set by startLevelAt, a banner at the top joins text 97 with text 84 +
     * lastCommand, and the title block moves down from y 106 to 160. The subtitle is drawn at x
     * 236, 22 pixels below the title's half height.
     */
    private static void paintTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        activeSheet.setFrame(0);
        activeSheet.baseline = 6;
        int startY = 106;
        short[] wrapped;
        if (lastCommand != -1) {
            byte[] msgBytes = concatBytes(getTileData(97), getTileData(84 + lastCommand));
            font.setFrame(0);
            font.baseline = 6;
            wrapped = font.wrapText(msgBytes, 232);
            paintBand(graphics, 5, 40, -3004672, -181746, 16777215);
            font.drawWrapped(graphics, msgBytes, wrapped, 120, 10, 0, -1, 17);
            startY = 160;
        }
        wrapped = activeSheet.wrapText(titleBytes, 232);
        int skinHeight = wrapped[0] * (activeSheet.getFirstHeight() + activeSheet.baseline);
        activeSheet.drawWrapped(graphics, titleBytes, wrapped, 120, startY, 0, -1, 3);
        if (subtitleBytes != null) {
            wrapped = activeSheet.wrapText(subtitleBytes, 232);
            activeSheet.drawWrapped(graphics, subtitleBytes, wrapped, 236, startY + skinHeight / 2 + 0x16, 0, -1, 24);
        }
        activeSheet.setFrame(0);
        // At subState 14, text 75 blinks on a 14-frame cycle: frame 0 for counts 0–6 and frame 1
        // for counts 7–13. At any other subState, tile 76 is shown with progress subState out of
        // 12.
        if (subState == 14) {
            activeSheet.setFrame(frameCounter % 14 < 7 ? 0 : 1);
            activeSheet.renderText(getTileData(75), 120, 276, 3);
            return;
        }
        drawTile(activeSheet, graphics, 76, 120, 276, 3);
        paintProgress(graphics, 298, subState, 12);
    }
}
