/*
 * A single static game screen built on the MIDP lcdui canvas. It updates and draws the loaded item
 * entries, runs a level-exit scene in which letterbox bars close in, and dispatches numbered
 * script commands. It also builds help and menu pages from text resources and moves the camera in
 * fixed point with 8 fractional bits (pixel value << 8). Every routine shares the static fields
 * below, so call order matters. The scene and screen draws also advance the game through
 * updateAll. updateCamera runs the mode-specific camera step first, then clamps the view to the
 * level, then adds a shake that the next call takes away.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and every method shown is static, so all callers read and write one shared copy of
 * this state.
 */
public final class SoundManager extends Canvas implements Runnable {

    /**
     * 120 is half of the 240-pixel width that the drawing code clips and fills against.
     */
    public static int centerX = 120;
    /**
     * In the menu code, scrollX and scrollY work as dirty flags: any non-zero value makes drawMenu
     * repaint that layer, and the code sets them to -1 to ask for a repaint.
     */
    public static int scrollX;
    public static int scrollY;
    public static SpriteFont[] sprites;
    public static SpriteFont font;
    public static SpriteFont activeSheet;
    public static int frameCount2;
    /**
     * drawMenu appends this text to the help page right after text entry 2. It substitutes "1.0.0"
     * only when the field is null.
     */
    public static String appVersion = "x.x.x";
    /**
     * A value of 1 makes drawMenu repaint both of its layers whatever the dirty flags say.
     */
    public static int forceRedraw;
    public static boolean paused = false;
    public static int animTick = 0;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKeyCode;
    public static int loadStep;
    public static int loadTotal;
    public static int[] keyCodes;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int menuTop;
    public static int selectedItem;
    public static int dialogState;
    public static int dialogTimer;
    public static int hudTimer;
    /**
     * numberTable holds group ids and flagBuffer holds group sizes, in the same order. hudTimer is
     * the number of groups; command 35 scans them this way.
     */
    public static short[] numberTable;
    public static byte[] flagBuffer;
    public static int actorCount;
    /**
     * Per-entry state for updateItems. Only entries flagged active are updated, and bit 2 of
     * actionBytes decides whether a finished entry is reloaded or unloaded.
     */
    public static boolean[] actorActive;
    public static byte[] actionBytes;
    public static GameObject[] actors;
    /**
     * The contiguous run of entries that command 35 loaded last, so the next command 35 knows
     * which ones to unload.
     */
    public static int activeCount;
    public static int activeStart;
    public static boolean hasSave;
    public static GameObject previousPlayer;
    public static int mapWidth;
    public static boolean inCutscene;
    /**
     * In the menus, count is the current page, coinCount is the number of pages and lifeCount
     * picks the menu kind (0 is the titled main menu, 1 is the paged text).
     */
    public static int count;
    public static int coinCount;
    public static int lifeCount;
    /**
     * Indexed by count to find the title text resource of each main-menu page.
     */
    public static final int[] menuItemIds;
    /**
     * When false, layoutMenu and measureText only measure. When true, they also draw.
     */
    public static boolean drawText;
    public static int textY;
    public static GameObject activeEvent;
    public static GameObject cameraTarget2;
    /**
     * 0 follows the target with a dead zone, 1 moves screen by screen, 2 centres once and then
     * falls back to following the player, 3 keeps easing toward a centre point.
     */
    public static byte cameraMode;
    public static int camTargetX;
    public static int camTargetY;
    public static boolean cameraActive;
    /**
     * Target offsets in whole pixels. updateCameraFollow shifts them by 8 before comparing them
     * with fixed-point distances.
     */
    public static int minCamX;
    public static int minCamY;
    /**
     * updateCameraTiles uses hitFlash and tileY as the fixed-point origin of the screen cell the
     * view currently sits in. A change to either triggers a full redraw.
     */
    public static int hitFlash;
    public static int tileY;
    public static int gameState;
    public static int levelId;
    public static int currentLevel;
    public static GameObject player;
    /**
     * Holds the negated view position in fixed point. A target at world x appears on screen at x +
     * cameraPos.x, so the centring code sets cameraPos.x = -target.x + (120 << 8).
     */
    public static GameObject cameraPos;
    public static int borderColor;
    /**
     * Commands 110 to 113 set these fade values.
     */
    public static int fadeLevel;
    public static int fadeTarget;
    public static int colorStep;
    public static int frameCount;
    public static int fadeY;
    public static int deathTimer;
    public static int animTimer;
    public static boolean needRedraw;
    public static int cameraLock;
    /**
     * Frames of shake left on each axis. Each frame moves the view by shake << 7, which is half a
     * pixel per unit, and the sign flips with parity.
     */
    public static byte shakeX;
    public static byte shakeY;
    /**
     * The shake applied last frame. updateCamera removes it before it computes the next position.
     */
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    /**
     * The visible band runs from clipY for clipHeight pixels. The code fills everything outside
     * the band with borderColor.
     */
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * Per level: -1 clamps the camera on both horizontal edges. Any other value calls scrollLevel
     * once the view passes the right end.
     */
    public static final int[] axisMask;
    /**
     * Level size in 22-pixel tiles, used for the camera clamp.
     */
    public static int levelW;
    public static int levelH;
    /**
     * sendToActor searches these three lists, in this order, when it routes a message by id.
     */
    public static GameObject[] enemies2;
    public static int enemyCount2;
    public static GameObject[] blocks;
    public static int itemCount;
    public static int effectCount2;
    public static GameObject[] actors2;
    public static short[][] lineTables;
    /**
     * A bit mask of inputs that the menu and scene code test against fixed masks.
     */
    public static int inputBits;

    /**
     * updateEntry reports whether an active entry has finished. A finished entry with bit 2 set in
     * actionBytes is loaded again with the true flag, and any other finished entry is unloaded.
     */
    private static void updateItems() {
        for (int i = 0; i < actorCount; i++) {
            if (!actorActive[i])
                continue;
            boolean finished = updateEntry(i);
            if (finished) {
                if ((actionBytes[i] & 2) != 0)
                    loadEntry(i, true);
                else
                    unloadEntry(i);
            }
        }
    }

    /**
     * Draws every non-null actor slot in index order, active or not, so later indices paint on
     * top.
     */
    private static void drawItems(Graphics graphics) {
        for (int i = 0; i < actorCount; i++) {
            GameObject spawn;
            if ((spawn = actors[i]) != null)
                spawn.draw(graphics);
        }
    }

    /**
     * Runs one frame of the level-exit scene. Either the player skips it, or the letterbox closes
     * by 2 pixels a frame until updateAll2 reports the scene done.
     */
    private static void advanceScene() {
        inCutscene = false;
        // Skipping needs a save and input bit 0x1. inCutscene stays true while the rest of the
        // scene runs so the callees can tell it is being fast-forwarded.
        if (hasSave && ((inputBits & 0x1) != 0)) {
            inCutscene = true;
            // Runs the remaining scene steps with no drawing. It returns only once updateAll2
            // reports true.
            while (!updateAll2()) {
            }
            leaveLevel();
            resetLevel();
            inCutscene = false;
            return;
        }
        // Eleven steps of 2 pixels take mapWidth from 0 to 22. At 10, for example, the band starts
        // at y 10 and is 300 pixels tall.
        if (mapWidth < 22) {
            mapWidth += 2;
            animTimer += 12;
            clipY = 0 + mapWidth;
            if (clipY < 0)
                clipY = 0;
            clipHeight = 320 - 2 * mapWidth;
            // Scrolls the view by 2 pixels (512 in fixed point) on each step, in time with the
            // bars.
            cameraPos.y -= 512;
        }
        // Here the scene advances one step per frame rather than all at once.
        if (updateAll2())
            leaveLevel();
    }

    private static void drawScene(Graphics graphics) {
        renderObjects(graphics);
        updateAll();
    }

    /**
     * Paints the map, fills the bars above and below the clip band, and draws the objects only
     * inside the band. Full-screen clipping is restored before the prompt so it can fall outside
     * the band.
     */
    private static void drawFrame(Graphics graphics) {
        drawMap(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(borderColor);
        graphics.fillRect(0, 0, 240, clipY);
        graphics.fillRect(0, clipY + clipHeight, 240, 320 - clipY - clipHeight);
        graphics.setClip(0, clipY, 240, clipHeight);
        drawScene(graphics);
        graphics.setClip(0, 0, 240, 320);
        // The prompt is text resource 0x52, drawn 284 pixels below the band top. It appears only
        // when a save exists and deathTimer has run out.
        if (hasSave && deathTimer <= 0) {
            graphics.setClip(0, 0, 240, 320);
            activeSheet.setFrame(0);
            activeSheet.drawText(graphics, getTileData(0x52), 120, clipY + 284, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs one script command with its two arguments. Commands not listed here, and 10, 15, 16 and
     * 120, change nothing.
     */
    private static void handleCommand(int cmd, int arg1, int arg2) {
        switch (cmd) {
            case -1:
                buildLevel(false, false, 0, true);
                break;
            case 10:
                break;
            case 15:
                break;
            case 16:
                break;
            case -3:
                initSnow();
                break;
            case -4:
                stopSnow(false);
                break;
            case -6:
                setSceneTrack((byte) arg1);
                setSceneVariant((byte) arg2);
                break;
            // Unloads the previous group, then loads every entry of the group whose id equals
            // arg1. If no group matches, nothing is loaded and activeStart and activeCount keep
            // their old values.
            case 35: {
                for (int i = 0; i < activeCount; i++)
                    unloadEntry(activeStart + i);
                for (int group = 0; group < hudTimer; group++) {
                    if (numberTable[group] == arg1) {
                        // The group's first entry is the sum of the sizes before it. With sizes
                        // {3, 2, 4} and a match on group 2, start is 5 and entries 5 to 8 are
                        // loaded.
                        int start = 0;
                        for (int j = 0; j < group; j++)
                            start += flagBuffer[j];
                        activeStart = start;
                        activeCount = flagBuffer[group];
                        for (int j = 0; j < activeCount; j++)
                            loadEntry(activeStart + j, false);
                    }
                }
                break;
            }
            // 110 and 111 start the same fade toward 16384 << 8, but 111 uses twice the step, so
            // it reaches the target in half as many steps.
            case 110:
                fadeLevel = 0;
                fadeTarget = 16384 << 8;
                colorStep = 1024 << 8;
                break;
            case 111:
                fadeLevel = 0;
                fadeTarget = 16384 << 8;
                colorStep = 2048 << 8;
                break;
            // Clears the fade and marks both position values as -1.
            case 112:
                fadeLevel = 0;
                fadeTarget = 0;
                colorStep = 0;
                frameCount = -1;
                fadeY = -1;
                break;
            // Same as 110, plus a position given in pixels by the two arguments and stored in
            // fixed point.
            case 113:
                fadeLevel = 0;
                fadeTarget = 16384 << 8;
                colorStep = 1024 << 8;
                frameCount = arg1 << 8;
                fadeY = arg2 << 8;
                break;
            case 120:
                break;
            case 121:
                // Sets bit 2 so the value is non-zero, which any repaint check on non-zero scrollX
                // sees as dirty.
                scrollX |= 4;
                break;
            case 122:
                scrollX |= 4;
                break;
            // Saves first, then loads map data from text resource 0x4F with the argument 20.
            case 200: {
                saveGame();
                byte[] data = getTileData(0x4F);
                loadMapData(data, 20);
                break;
            }

        }
    }

    /**
     * Returns from the exit scene: reopens the band to the full 320 pixels and hands the camera
     * back to previousPlayer. centerOn then sets both camera coordinates.
     */
    private static void resetLevel() {
        updateObjects();
        mapWidth = 0;
        animTimer = 0;
        clipY = 0;
        clipHeight = 320;
        cameraPos.y -= 5632;
        scrollX = -1;
        cameraTarget2 = previousPlayer;
        centerOn(previousPlayer);
        setCurrentState(0);
    }

    private static void drawScreen(Graphics graphics) {
        drawMap(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(borderColor);
        graphics.fillRect(0, 0, 240, clipY);
        graphics.fillRect(0, clipY + clipHeight, 240, 320 - clipY - clipHeight);
        graphics.setClip(0, clipY, 240, clipHeight);
        renderObjects(graphics);
        updateAll();
    }

    /**
     * Delivers a message to the first object with a matching id and stops there, so a duplicate id
     * in a later list never receives it. The blocks entries up to itemCount must all be non-null
     * because they are not checked.
     */
    private static void sendToActor(int actorId, int msg, int p1, int p2) {
        for (int i = 0; i < enemyCount2; i++)
            if (enemies2[i] != null && enemies2[i].id == actorId) {
                enemies2[i].handleEvent(msg, p1, p2);
                return;
            }
        for (int i = 0; i < itemCount; i++)
            if (blocks[i].id == actorId) {
                blocks[i].handleEvent(msg, p1, p2);
                return;
            }
        for (int i = 0; i < effectCount2; i++)
            if (actors2[i] != null && actors2[i].id == actorId) {
                actors2[i].handleEvent(msg, p1, p2);
                return;
            }
        for (int i = 0; i < GameObject.activeTotal; i++)
            if (GameObject.activeIds[i] == actorId)
                return;
    }

    /**
     * A square box test, not a circle. range is in pixels and is shifted into fixed point, and
     * both bounds are strict.
     */
    private static boolean isWithinRange(int x1, int y1, int x2, int y2, int range) {
        // For example, with range 10 the limit is 2560, so a gap of 2559 on both axes passes and a
        // gap of 2560 on either axis fails.
        if (Math.abs(x1 - x2) < (range << 8) && Math.abs(y1 - y2) < (range << 8))
            return true;
        return false;
    }

    public static boolean isNear(GameObject first, GameObject second, int range) {
        return isWithinRange(first.x, first.y, second.x, second.y, range);
    }

    /**
     * Opens the menu screen with every layer dirty. lives becomes the menu kind and coins the page
     * count.
     */
    private static void initMenu(int lives, int coins, int unused) {
        resetMenuState();
        scrollX = -1;
        scrollY = -1;
        setScreen(23);
        count = 0;
        coinCount = coins;
        lifeCount = lives;
        // For the paged text, the page count is one more than the number of separator entries
        // among the 95 resources from 0x1B9. Two separators, for example, give three pages.
        if (lives == 1) {
            coinCount = 1;
            byte[] tileBytes;
            // a line holding only '*' separates two pages of this text
            for (int i = 0; i < 0x5F; i++) {
                if ((tileBytes = getTileData(0x1B9 + i)) != null && tileBytes.length == 1 && tileBytes[0] == 42)
                    coinCount++;
            }
        }
    }

    /**
     * Up and down masks move the page with wrap-around: with 3 pages, going back from page 0 gives
     * page 2. The exit mask leaves through popState with a redraw flagged.
     */
    private static void handleMenuInput() {
        if ((inputBits & 0x1010) != 0) {
            scrollX = -1;
            scrollY = -1;
            count--;
            if (count < 0)
                count = coinCount - 1;
        }
        if ((inputBits & 0x2040) != 0) {
            scrollX = -1;
            scrollY = -1;
            count++;
            if (count >= coinCount)
                count = 0;
        }
        // needRedraw is set before popState so the screen underneath repaints in full.
        if ((inputBits & 0x408000) != 0) {
            scrollX = -1;
            scrollY = -1;
            needRedraw = true;
            popState();
        }
        // The main menu keeps its top layer dirty every frame so that the animated sprite in
        // drawMenu keeps moving.
        if (lifeCount == 0)
            scrollX = -1;
    }

    /**
     * Paints in two layers. When scrollY is dirty, it rebuilds the boxes, title and page through
     * screenGraphics. When scrollX is dirty, it copies backgroundImage onto the given graphics and
     * adds the animation.
     */
    private static void drawMenu(Graphics graphics) {
        // Clearing the flag before painting means any change made while painting waits for the
        // next frame.
        if (scrollY != 0 || forceRedraw == 1) {
            scrollY = 0;
            clearBuffer();
            int top = 0;
            drawGradientBox(screenGraphics, 33, 31, -3004672, -181746, 0xFFFFFF);
            font.setFrame(0);
            font.drawText(screenGraphics, getTileData(lifeCount == 0 ? 20 : 4), 120, 49, Graphics.HCENTER | Graphics.VCENTER);
            drawGradientBox(screenGraphics, 65, 220, -847151431, -843467302, 0xFFFFFF);
            paintSoftKeys(screenGraphics, 58, 66);
            font.baseline = 2;
            font.setFrame(0);
            byte[] data;
            switch (lifeCount) {
                case 0: {
                    drawMainMenu();
                    break;
                }
                case 1: {
                    font.baseline = 3;
                    int start = 0;
                    int skipped = 0;
                    int pages = 0;
                    int line;
                    // Page 0 starts at entry 0. Page n starts just after the nth separator, so
                    // with separators at entries 4 and 9, page 1 starts at 5.
                    if (count != 0) {
                        for (int i = 0; i < 0x5F; i++) {
                            if ((data = getTileData(0x1B9 + i)) != null && data.length == 1 && data[0] == 42) {
                                pages++;
                                if (pages == count) {
                                    start = i + 1;
                                    break;
                                }
                            }
                        }
                    }
                    int end = 0x5F;
                    // The end search starts one entry past start, so the page runs up to the next
                    // separator, or to 95 when there is none. With start 5 and a separator at 9,
                    // entries 5 to 8 are shown.
                    for (line = start + 1; line < 0x5F; line++) {
                        if ((data = getTileData(0x1B9 + line)) != null && data.length == 1 && data[0] == 42) {
                            end = line;
                            break;
                        }
                    }
                    String text = "";
                    data = ("").getBytes();
                    // Joins the page's lines with newlines. Every line, the last included, ends
                    // with the bytes 1 and 15.
                    for (line = start; line < end; line++) {
                        data = concatBytes(data, getTileData(0x1B9 + line));
                        appVersion = appVersion == null ? "1.0.0" : appVersion;
                        // The test uses the absolute entry index, so the version text appears only
                        // on the page that holds entry 2.
                        if (line == 2)
                            data = concatBytesAndString(data, appVersion);
                        if (line != end - 1)
                            data = concatBytesAndString(data, "\n");
                        data = concatBytesAndString(data, "  ");
                        // The two spaces just appended are overwritten in place, so these bytes
                        // are always the last two of the buffer.
                        data[data.length - 2] = 1;
                        data[data.length - 1] = 15;
                    }
                    // Wraps at 202 pixels and centres the block on (120, 175), the middle of the
                    // lower box.
                    short[] lines = font.wrapText(data, 202);
                    font.drawLines(data, lines, 120, 175, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
            }
            // Cells 15 and 14 are drawn at x 10 and x 229 at the same height as the page centre.
            sprites[8].drawCell(screenGraphics, 15, 10, 175, 0);
            sprites[8].drawCell(screenGraphics, 14, 229, 175, 0);
        }
        // Copying the background first erases last frame's animation frame before the new one is
        // drawn.
        if (scrollX != 0 || forceRedraw == 1) {
            scrollX = 0;
            graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            int frames;
            // Only the main-menu page whose title id is 0x16A shows this animation, at the y that
            // layoutMenu recorded. The frame cycles as frameCounter modulo the frame count.
            if (lifeCount == 0 && menuItemIds[count] == 0x16A) {
                frames = sprites[10].getAdvance(19);
                int frame = frameCounter % frames;
                sprites[10].drawFrameAt(graphics, 19, frame, 120, textY, 0);
            }
        }
    }

    // draws one menu entry when drawText is set and returns its height
    private static int measureText(int idx, int y3) {
        // lines[0] holds the wrapped line count. The height is that many line heights plus one
        // baseline gap between each pair of lines.
        byte[] data = getTileData(idx);
        short[] lines = font.wrapText(data, 202);
        if (drawText)
            font.drawLines(data, lines, 120, y3, 0, -1, Graphics.HCENTER | Graphics.TOP);
        // For example, 3 lines of height 12 with baseline 2 give 36 + 4 = 40.
        return lines[0] * font.getFirstHeight() + (lines[0] - 1) * font.baseline;
    }

    /**
     * Lays out the main-menu page chosen by count from y3 downward and returns the y below the
     * last block. Icon rows take 11 pixels and text blocks are separated by 12. An unknown page
     * returns y3 unchanged.
     */
    private static int layoutMenu(int y3) {
        switch (count) {
            case 0: {
                int height = 0;
                if (drawText) {
                    sprites[10].drawCellParts(30, 84, y3, 0);
                    sprites[10].drawCellParts(31, 108, y3, 0);
                    sprites[10].drawCellParts(32, 132, y3, 0);
                    sprites[10].drawCellParts(33, 156, y3, 0);
                }
                y3 += 11;
                height = measureText(0x156, y3);
                y3 += height;
                y3 += 12;
                if (drawText) {
                    sprites[10].drawCellParts(31, 21, y3, 0);
                    sprites[10].drawCellParts(33, 45, y3, 0);
                    sprites[10].drawCellParts(31, 79, y3, 0);
                    sprites[10].drawCellParts(32, 103, y3, 0);
                    sprites[10].drawCellParts(32, 137, y3, 0);
                    sprites[10].drawCellParts(30, 161, y3, 0);
                    sprites[10].drawCellParts(30, 195, y3, 0);
                    sprites[10].drawCellParts(33, 219, y3, 0);
                }
                y3 += 11;
                height = measureText(0x157, y3);
                y3 += height;
                y3 += 12;
                if (drawText)
                    sprites[10].drawCellParts(34, 120, y3, 0);
                y3 += 11;
                height = measureText(0x158, y3);
                y3 += height;
                y3 += 12;
                if (drawText)
                    sprites[10].drawCellParts(69, 120, y3, 0);
                y3 += 11;
                height = measureText(0x159, y3);
                y3 += height;
                break;
            }
            case 1: {
                int height = 0;
                height = measureText(0x15B, y3);
                y3 += height;
                y3 += 12;
                measureText(0x15C, y3);
                int width;
                // Text 0x15C is measured so the icon pairs can sit either side of it. The width is
                // at least 24, so the icons never overlap the centre.
                if ((width = font.measureText(getTileData(0x15C))) < 24)
                    width = 24;
                // The left pair ends at the text's left edge and the right pair starts at 120 +
                // width. A 40-pixel width puts them at 56, 80, 160 and 184.
                int iconX = 120 - width - 24;
                if (drawText) {
                    sprites[10].drawCellParts(32, iconX, y3 + 6, 0);
                    iconX += 24;
                    sprites[10].drawCellParts(32, iconX, y3 + 6, 0);
                    iconX = 120 + width;
                    sprites[10].drawCellParts(33, iconX, y3 + 6, 0);
                    iconX += 24;
                    sprites[10].drawCellParts(33, iconX, y3 + 6, 0);
                }
                y3 += 12;
                height = measureText(0x15D, y3 + 1);
                y3 += height;
                y3 += 12;
                measureText(0x15C, y3);
                int left = 120 - width;
                if (drawText) {
                    sprites[10].drawCellParts(65, left, y3 + 6, 0);
                    sprites[10].drawCellParts(66, 120 + width, y3 + 6, 0);
                }
                y3 += 12;
                height = measureText(0x15F, y3 + 1);
                y3 += height;
                y3 += 12;
                height = measureText(0x160, y3);
                y3 += height;
                y3 += 12;
                if (drawText) {
                    sprites[10].drawCellParts(30, 108, y3, 0);
                    sprites[10].drawCellParts(31, 132, y3, 0);
                }
                y3 += 12;
                height = measureText(0x161, y3);
                y3 += height;
                break;
            }
            case 2: {
                int height = 0;
                height = measureText(0x163, y3);
                y3 += height;
                y3 += 12;
                height = measureText(0x164, y3);
                y3 += height;
                break;
            }
            case 3: {
                if (drawText)
                    sprites[11].drawCellParts(8, 120, y3, 0);
                y3 += 11;
                int height = 0;
                height = measureText(0x166, y3);
                y3 += height;
                y3 += 24;
                if (drawText)
                    sprites[11].drawCellParts(0, 120, y3, 0);
                y3 += 11;
                height = measureText(0x167, y3);
                y3 += height;
                break;
            }
            case 4: {
                int height = 0;
                if (drawText)
                    sprites[10].drawCellParts(69, 120, y3, 0);
                y3 += 11;
                height = measureText(0x169, y3);
                y3 += height;
                break;
            }
            case 5: {
                int height = 0;
                // Leaves 22 pixels for the animated sprite that drawMenu draws at textY.
                y3 += 22;
                textY = y3;
                y3 += 11;
                height = measureText(0x16B, y3);
                y3 += height;
                break;
            }
        }
        // The returned y is what drawMainMenu uses as the page height on its measuring pass.
        return y3;
    }

    /**
     * Draws the title at y 70, then runs layoutMenu twice: once to measure and once to draw,
     * centred on y 175.
     */
    private static void drawMainMenu() {
        font.baseline = 2;
        font.setFrame(0);
        SpriteFont.setGraphics(screenGraphics);
        font.renderText(getTileData(menuItemIds[count]), 120, 70, Graphics.HCENTER | Graphics.TOP);
        // first pass only measures the page, second pass draws it centred
        drawText = false;
        int totalHeight = 0;
        totalHeight = layoutMenu(0);
        // A 100-pixel page, for example, gives startY 125, and drawing then begins 10 pixels
        // lower, at 135.
        int startY = 175 - totalHeight / 2;
        drawText = true;
        int endY = 0;
        endY = layoutMenu(startY + 10);
    }

    /**
     * Keeps the target near a dead-zone offset: x1 and y1 are the fixed-point distances from the
     * screen centre (120, 160 + 22) to where the target appears. Each frame they move toward
     * minCamX and minCamY by at most delta1 pixels, never overshooting.
     */
    private static void updateCameraFollow() {
        if (cameraTarget2 == null)
            return;
        if (!cameraActive)
            return;
        // 30720 and 40960 are 120 and 160 pixels in fixed point, and 5632 is 22 pixels.
        int x1 = 30720 - (cameraPos.x + cameraTarget2.x);
        int y1 = 40960 - (cameraPos.y + cameraTarget2.y) + 5632;
        int delta1 = 8;
        int delta2 = 0;
        // In mode 30 the speed grows with parts[10]. With 5120 (20 pixels), for example, the first
        // term is 2 (and never below 2), so the speed is 2 + 20 = 22 pixels a frame.
        if (cameraTarget2.type == 2 && GameObject.mode == 30) {
            if ((delta1 = (player.sprite.parts[10] / 10) >> 8) < 2)
                delta1 = 2;
            delta1 += player.sprite.parts[10] >> 8;
        } else if (cameraTarget2.type == 2 && player.sprite != null && player.sprite.type == 12 && player.sprite.parts[0] == 2)
            delta2 = player.sprite.parts[5];
        // axisRule 2 and 3 block horizontal catch-up in one direction each unless delta2 is
        // non-zero. Rules 0 and 1 do the same vertically.
        if (x1 < minCamX << 8) {
            if (GameObject.axisRule != 2 || delta2 != 0) {
                if ((x1 += (delta1 + delta2) << 8) > minCamX << 8)
                    x1 = minCamX << 8;
            }
        } else if (x1 > minCamX << 8) {
            if (GameObject.axisRule != 3 || delta2 != 0) {
                if ((x1 -= (delta1 - delta2) << 8) < minCamX << 8)
                    x1 = minCamX << 8;
            }
        }
        if (y1 < minCamY << 8) {
            if (GameObject.axisRule != 0) {
                if ((y1 += delta1 << 8) > minCamY << 8)
                    y1 = minCamY << 8;
            }
        } else if (y1 > minCamY << 8) {
            if (GameObject.axisRule != 1) {
                if ((y1 -= delta1 << 8) < minCamY << 8)
                    y1 = minCamY << 8;
            }
        }
        // Turns the adjusted distance back into a candidate camera value. The view then spans
        // world x from -x1 to -x1 + 61440, which is 240 pixels.
        x1 = -cameraTarget2.x + 30720 - x1;
        // While following the leader, the view is kept inside the bound box indexed by
        // leaderSource.parts[3]. When neither this nor an event applies, the camera only moves
        // right: cameraPos.x may only decrease.
        if (cameraTarget2 == GameObject.leader) {
            int boundIndex = GameObject.leaderSource.parts[3];
            int[] bounds = {GameObject.boundLeft[boundIndex], GameObject.boundTop[boundIndex], GameObject.boundRight[boundIndex], GameObject.boundBottom[boundIndex]};
            // If the move would carry an edge outside the bounds, the camera does not take the
            // candidate. It is pinned so the right edge sits on the right bound, or left where it
            // is.
            if ((-x1 < bounds[0] && x1 >= cameraPos.x) || (-x1 + 61440 > bounds[2] && x1 <= cameraPos.x)) {
                if (-x1 + 61440 >= bounds[2])
                    cameraPos.x = 61440 - bounds[2];
            } else
                cameraPos.x = x1;
        } else if (activeEvent != null) {
            int[] bounds = activeEvent.getBounds();
            if ((-x1 < bounds[0] && x1 >= cameraPos.x) || (-x1 + 61440 > bounds[2] && x1 <= cameraPos.x)) {
                if (-x1 + 61440 >= bounds[2])
                    cameraPos.x = 61440 - bounds[2];
                else if (-x1 <= bounds[0] && x1 > cameraPos.x && activeEvent != null && activeEvent.parts[2] == 7)
                    cameraPos.x = -bounds[0];
            } else
                cameraPos.x = x1;
        } else if (cameraPos.x > x1)
            cameraPos.x = x1;
        // The vertical axis has no bounds check here. The level clamp in updateCamera handles it.
        cameraPos.y = -cameraTarget2.y + 40960 - y1 + 5632;
    }

    /**
     * Shows the world as cells of 264 by 220 pixels and eases the camera toward the target inside
     * the current cell.
     */
    private static void updateCameraTiles() {
        if (cameraTarget2 == null)
            return;
        int x1 = -cameraTarget2.x + 30720;
        int y1;
        int y2 = (y1 = -cameraTarget2.y + 40960) + 5632;
        int viewX = -cameraPos.x;
        int viewY = -cameraPos.y;
        if (cameraTarget2 != null) {
            viewX = cameraTarget2.x - 0;
            viewY = cameraTarget2.y - 11264;
        }
        // Java division truncates toward zero, so for non-negative positions this floors to the
        // cell origin. Target x 70000, for example, gives cell origin 67584.
        int screenX = viewX / 67584 * 67584;
        int screenY = viewY / 56320 * 56320;
        // Entering a new cell snaps the camera and asks for a full redraw at the new pixel origin.
        if (hitFlash != screenX || tileY != screenY) {
            hitFlash = screenX;
            tileY = screenY;
            needRedraw = true;
            scrollTo(screenX >> 8, screenY >> 8);
            cameraPos.x = x1;
            cameraPos.y = y2;
        }
        // Each frame closes 1/8 of the gap in mode 0 and 1/4 otherwise. From -8000 toward -16000,
        // for example, mode 0 gives -9000.
        if (GameObject.mode == 0) {
            cameraPos.x = (cameraPos.x * 7 + x1) >> 3;
            cameraPos.y = (cameraPos.y * 7 + y2) >> 3;
        } else {
            cameraPos.x = (cameraPos.x * 3 + x1) >> 2;
            cameraPos.y = (cameraPos.y * 3 + y2) >> 2;
        }
        // Keeps the 240-pixel view inside the 264-pixel cell: its left edge is at least the cell
        // origin and its right edge at most 264 pixels further on.
        if (-cameraPos.x < screenX)
            cameraPos.x = -screenX;
        if (-cameraPos.x + 61440 > screenX + 67584)
            cameraPos.x = -screenX - 67584 + 61440;
    }

    /**
     * Halves the distance to its goal on every call. The goal is a fixed world point when there is
     * no target, or an offset from the target when there is one.
     */
    private static void centerCamera() {
        int x1;
        int y2;
        if (cameraTarget2 == null) {
            // Shift binds looser than subtraction, so this is (120 - camTargetX) << 8, which puts
            // that world pixel at the screen centre.
            x1 = -camTargetX + 120 << 8;
            y2 = -camTargetY + 160 << 8;
        } else {
            int y1;
            x1 = -cameraTarget2.x + 30720;
            y1 = -cameraTarget2.y + 40960;
            x1 -= camTargetX << 8;
            y2 = (y1 -= camTargetY << 8);
        }
        // Going from 0 toward -10240, for example, gives -5120, then -7680, and so on.
        cameraPos.x = (x1 + cameraPos.x) >> 1;
        cameraPos.y = (y2 + cameraPos.y) >> 1;
    }

    /**
     * Runs the camera once per frame. Its order is: undo the last shake, apply the mode step,
     * clamp to the level, then add the new shake.
     */
    private static void updateCamera() {
        // The whole offset added last frame is taken away, fractional bits included.
        cameraPos.x -= shakeOffsetX;
        shakeOffsetX = 0;
        cameraPos.y -= shakeOffsetY;
        shakeOffsetY = 0;
        // In game states 110 and 111 only the shake runs: no following and no clamping.
        if (gameState == 110 || gameState == 111) {
            if (shakeX > 0) {
                // Starting from 4, for example, the offsets are +512, -384, +256 and -128, one per
                // frame.
                cameraPos.x += shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
                shakeOffsetX = shakeX % 2 == 0 ? (shakeX << 7) : -(shakeX << 7);
                shakeX--;
            }
            if (shakeY > 0) {
                cameraPos.y += shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
                shakeOffsetY = shakeY % 2 == 0 ? (shakeY << 7) : -(shakeY << 7);
                shakeY--;
            }
            return;
        }
        // Mode 2 runs only once and then switches to mode 0 with the player as the target.
        switch (cameraMode) {
            case 0: {
                updateCameraFollow();
                break;
            }
            case 1: {
                updateCameraTiles();
                break;
            }
            case 2: {
                cameraMode = 0;
                centerCamera();
                cameraTarget2 = player;
                break;
            }
            case 3: {
                centerCamera();
                break;
            }
        }
        if (cameraLock > 0)
            cameraLock--;
        // Shift binds looser than subtraction, so this is the level width minus the visible width,
        // in fixed point. A 50-tile level with a 240-pixel view gives -(860 << 8).
        int x1 = -(levelW * 22 - clipWidth << 8);
        int y1 = -(levelH * 22 - clipHeight << 8);
        // Levels that are not -1 keep no right limit and call scrollLevel once the view passes the
        // end. Their left edge is also not clamped.
        if (axisMask[currentLevel] == -1) {
            if (cameraPos.x > 0)
                cameraPos.x = 0;
            if (cameraPos.x < x1)
                cameraPos.x = x1;
        } else {
            if (cameraPos.x < x1) {
                scrollLevel();
            }
        }
        // The vertical clamp applies on every level and uses the band height, so a closed
        // letterbox lets the view reach further down.
        if (cameraPos.y > 0)
            cameraPos.y = 0;
        if (cameraPos.y < y1)
            cameraPos.y = y1;
        // The shake is added after clamping, so it can push the view past the level edge by up to
        // its amplitude.
        if (shakeX > 0) {
            cameraPos.x += shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
            shakeOffsetX = shakeX % 2 == 0 ? (shakeX << 7) : -(shakeX << 7);
            shakeX--;
        }
        if (shakeY > 0) {
            cameraPos.y += shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
            shakeOffsetY = shakeY % 2 == 0 ? (shakeY << 7) : -(shakeY << 7);
            shakeY--;
        }
    }

    /**
     * Snaps the camera with no easing: the target lands at x 120 and y 182, which is 22 pixels
     * below the vertical centre.
     */
    public static void centerOn(GameObject target) {
        // For a player sprite of type 15, the horizontal offset is the sprite's x minus the left
        // edge of its frame bounds, instead of the screen centre.
        if (target == player && player.sprite != null && player.sprite.type == 15) {
            int[] bounds = player.sprite.getFrameBounds();
            int offset = (player.sprite.x >> 8) - bounds[0];
            cameraPos.x = -target.x + (offset << 8);
            cameraPos.y = -target.y + 46592;
            return;
        }
        // 46592 is 182 pixels in fixed point, the same vertical spot that the follow camera aims
        // for.
        cameraPos.x = -target.x + 30720;
        cameraPos.y = -target.y + 46592;
    }

}
