/*
 * Drives several screens of a Canvas game through shared static state: a stage overlay, a title
 * screen with a continue prompt, a step-by-step loading sequence and a level selection menu with
 * purchase and stats panels. Each screen pairs a tick method with a paint method. The tick method
 * reads inputBits and advances counters. The paint method draws into screenGraphics and then blits
 * backgroundImage onto the real Graphics. The overlay and title painters rebuild the back buffer
 * only while lastKey is nonzero, so setting lastKey to -1 forces one rebuild. The loading steps in
 * enterState must run in subState order, because later steps use sheets and objects that earlier
 * ones create.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundManager extends Canvas implements Runnable {

    public static int screenCenterX = 120;
    public static int delayTimer;
    /**
     * Used by the overlay and title painters as a rebuild flag. A nonzero value makes the next
     * paint redraw the back buffer, and that paint then resets it to 0.
     */
    public static int lastKey;
    /**
     * Sprite sheets are cached by index and loaded lazily in enterState. A null slot means that
     * sheet has not been loaded yet.
     */
    public static SpriteFont[] sprites;
    public static SpriteFont font;
    public static SpriteFont activeSheet;
    public static String versionString = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    public static boolean musicOn = false;
    public static int pauseButton = -1;
    /**
     * Cleared at the start of paintOverlay. When it is false, that method blits backgroundImage
     * instead of drawing directly onto the screen.
     */
    public static boolean fullRedraw = false;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int subState;
    public static int[] codeTableA = {66, 1, 131074, 83, 67, 3, 64, 20, 4, 5, 66, 59};
    public static int[] codeTableB = {66, 35, 45, 12, 14, 20, 0, 5, 58, 59};
    public static boolean audioReady;
    public static int enemyCount;
    public static int scrollX;
    public static int scrollY;
    public static int deathCount;
    public static int comboCount;
    public static int hudTimer;
    /**
     * Holds the loading step from 0 to 8 that enterState runs. paintMessage uses it as the
     * progress value out of 8, and drawLevelInfo uses it for its arrow offset.
     */
    public static short[] textOffsets;
    public static int introTimer;
    public static short[] resourceOffsets;
    public static int scoreMultiplier;
    public static int comboTimer;
    public static int shotPowerup;
    public static int lastMenuIndex;
    public static int stateTicks;                   // ticks since this state was entered
    public static int difficultyIndex;
    public static int mode;
    /**
     * Its position is zeroed by loading step 0, together with clipX and clipY.
     */
    public static GameObject cameraPos;
    public static int backBtn;
    public static int clipX;
    public static int clipY;
    public static final int[] difficultyLevels;
    public static boolean fadeIn;
    public static boolean cacheDirty;
    public static byte[] titleBytes;                // on-screen text
    public static byte[] subtitleBytes;             // on-screen text
    public static int lastCommand;
    public static int stageId;
    public static boolean introDone;
    public static boolean introDone2;
    public static boolean fromShop;
    public static int levelIndex;
    /**
     * One row per selectable level. The code reads these columns: 0 is the name tile, 1 is the
     * description tile, 2 is the base animation, 3 is the mode that preselects the level, 4 to 9
     * are three red/green stat pairs, 10 is the price, 11 to 14 are cursor animations indexed by
     * facing, and 15 is the player x position.
     */
    public static final int[][] flagTable;
    public static int levelCount;
    /**
     * Per-level status byte, indexed like flagTable. A value of 0 shows tile 395, 1 shows the
     * price and allows purchase, and any other value shows tile 396.
     */
    public static byte[] flagBytes;
    /**
     * Counts down once per menu tick. While it is still non-negative after the decrement, the
     * player's turn animation keeps playing; after that the level's base animation is restored.
     */
    public static int cooldown;
    /**
     * Level-select sub-state: 0 is browsing, 1 and 2 are the two-phase enemySprite intro, 3 is
     * purchase, and 4 is the stats panel.
     */
    public static int menuState;
    public static GameObject player2;
    public static GameObject menuCursorA;
    public static GameObject menuCursorB;
    public static GameObject enemySprite;
    public static int spawnX;
    public static int spawnY;
    public static short[][] textTable;
    /**
     * Bitmask of keys for the current tick. Menu code tests it against fixed masks, and zero means
     * no key is down.
     */
    public static int inputBits;
    public static boolean hardMode;
    public static int coinsCollected;
    public static short coins2;

    /**
     * Enters screen 4 and state 11 for the given stage. It resets stateTicks so tickIntro's tick-5
     * sound plays again. It also sets lastKey to -1 so the first paintOverlay rebuilds the back
     * buffer.
     */
    public static void startStage(int stage) {
        stageId = stage;
        setScreen(4);
        lastMenuIndex = -1;
        setCurrentState(11);
        stateTicks = 0;
        lastKey = -1;
        delayTimer = -1;
    }

    private static void tickIntro() {
        stateTicks++;

        // Fires once per entry, because stateTicks is reset in startStage and only increases here.
        // The sound effects are stopped before sound 19 starts.
        if (stateTicks == 5) {
            stopSoundEffects();
            playSound(19);
        }

        // After the intro, wait for any input to continue.
        if (stateTicks > 6 && inputBits != 0) {
            // The coins2 counter goes up once for each overlay that is dismissed.
            coins2++;
            fadeIn = true;
            cacheDirty = false;
            unloadStage();
            lastCommand = -1;
            setScreen(10);
            subState = 0;
            delayTimer = -1;
            lastKey = -1;
        }
    }

    /**
     * Draws the stage text centred in a horizontal band over a blurred, blue-tinted copy of the
     * last frame, with a blinking continue prompt below it.
     */
    private static void paintOverlay(Graphics g) {
        fullRedraw = false;
        g.setClip(0, 0, 240, 320);

        short[] stageBuf;
        // Band height is (lines+3)*lineHeight + (lines+2)*lineSpacing. For example, 2 lines with
        // lineHeight 10 and lineSpacing 2 give 5*10 + 4*2 = 58, so the band runs from y 131 to
        // 189.
        int firstLineH = ((stageBuf = font.wrapLines(getTileData(stageId), 225))[0] + 3) * font.lineHeight()
                + (stageBuf[0] + 2) * font.lineSpacing;

        // The expensive pixel pass runs only once per rebuild request; later frames just blit the
        // stored result.
        if (lastKey != 0) {
            lastKey = 0;

            // Blur the current frame and tint it blue into the back buffer.
            screenGraphics.setClip(0, 0, 240, 320);
            // The buffer holds two 240-pixel rows, so the screen is read and written in 160 strips
            // of 2 rows.
            int[] data = new int[480];
            DirectGraphics sourceDg = DirectUtils.getDirectGraphics(g);
            DirectGraphics targetDg = DirectUtils.getDirectGraphics(screenGraphics);
            for (int y = 0; y < 320; y += 2) {
                sourceDg.getPixels(data, 0, 240, 0, y, 240, 2, 8888);
                int k = 0;
                for (int row = 0; row < 2; row++) {
                    for (int x = 0; x < 240; x++) {
                        int rgb;
                        int r = ((rgb = data[k]) & 0xFF0000) >> 16;
                        int gc = (rgb & 0xFF00) >> 8;
                        int b = rgb & 0xFF;
                        // prev is the entry to the left, which this loop has already rewritten, so
                        // each pixel is averaged with the tinted result and the smear carries
                        // across the row. Column 0 averages with black, which halves it.
                        int prev = x != 0 ? data[k - 1] : 0;
                        int r1 = (r + ((prev & 0xFF0000) >> 16)) / 2;
                        int g1 = (gc + ((prev & 0xFF00) >> 8)) / 2;
                        int b1 = (b + (prev & 0xFF)) / 2;
                        int gray;
                        int dim;
                        // dim is the grey level minus a quarter of how far blue is from full,
                        // floored at 0, and it becomes both red and green. For example, input
                        // (200,100,50) at x 0 gives averages (100,50,25), gray 58, dim 58-57=1 and
                        // blue 83, so the output is 0x010153.
                        if ((dim = (gray = (r1 + g1 + b1) / 3 & 0xFF) - (255 - b1) / 4) < 0) {
                            dim = 0;
                        }
                        int blue;
                        if ((blue = b1 + gray) > 255) {
                            blue = 255;
                        }
                        data[k] = blue | dim << 8 | dim << 16;
                        k++;
                    }
                }

                targetDg.drawPixels(data, false, 0, 240, 0, y, 240, 2, 0, 8888);
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 160 - firstLineH / 2, 240, firstLineH);
            // The band is outlined with red lines at its top and bottom edges.
            screenGraphics.setColor(16711680);
            screenGraphics.drawLine(0, 160 - firstLineH / 2, 240, 160 - firstLineH / 2);
            screenGraphics.drawLine(0, 160 + firstLineH / 2, 240, 160 + firstLineH / 2);

            SpriteFont.setGraphics(screenGraphics);
            // Stage 70 gets an extra heading line from tile 69, drawn in font frame 1 near the top
            // of the band. Its body text then sits 1 pixel below centre instead of 8 above.
            if (stageId == 70) {
                font.setFrame(1);
                font.drawTextLine(getTileData(69),
                        120,
                        160 - firstLineH / 2 + font.lineSpacing * 2,
                        17);
            }
            font.setFrame(0);
            font.drawWrapped(getTileData(stageId),
                    stageBuf,
                    120,
                    160 + (stageId == 70 ? 1 : -8),
                    0,
                    -1,
                    3);
        }

        // This branch draws the same band text directly on a black screen without the blurred
        // backdrop.
        if (fullRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (stageId == 70) {
                font.setFrame(1);
                font.drawTextLine(getTileData(69),
                        120,
                        160 - firstLineH / 2 + font.lineSpacing * 2,
                        17);
            }
            font.setFrame(0);
            font.drawWrapped(getTileData(stageId),
                    stageBuf,
                    120,
                    160 + (stageId == 70 ? 1 : -8),
                    0,
                    -1,
                    3);
        } else {
            g.drawImage(backgroundImage, 0, 0, 0);
        }

        SpriteFont.setGraphics(g);
        // The sheet frame flips every 4 frames, which makes the prompt blink on an 8-frame cycle.
        activeSheet.setFrame(frameCounter % 8 < 4 ? 0 : 1);
        activeSheet.drawText(getTileData(75),
                120, 160 + firstLineH / 2 - font.lineSpacing * 2,
                33);
    }

    /**
     * Builds the title page in the back buffer only while lastKey is nonzero. Before introDone,
     * the page has the sprite, a heading and tile 78. After introDone, it shows only tile 364.
     */
    private static void paintTitle(Graphics g) {
        if (lastKey != 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);

            byte[] message;
            if (introDone) {
                message = getTileData(364);
            } else {
                sprites[41].setFrame(1);
                sprites[41].paintFrame(screenGraphics,
                        0,
                        120,
                        160, 0);
                message = getTileData(78);
                paintGradient(screenGraphics,
                        58,
                        20, -3004672, -181746, 16777215);
                font.setFrame(0);
                font.drawText(getTileData(77),
                        120, 68,
                        3);
            }

            paintGradient(screenGraphics, 80, 160, -847151431, -843467302, 16777215);

            short[] buf = font.wrapLines(message, 230);
            font.setFrame(0);

            // lineSpacing is a shared font field, so setting it here also changes the spacing of
            // every later font call.
            font.lineSpacing = 3;
            font.drawWrappedOn(screenGraphics, message, buf,
                    120, 160,
                    0,
                    -1, 3);

            // The continue prompt is drawn only from tick 30 onward. tickWait requests a rebuild
            // at exactly that tick so the prompt appears.
            if (stateTicks >= 30) {
                activeSheet.setFrame(0);
                drawTile(activeSheet, screenGraphics, 75,
                        120,
                        261,
                        3);
            }
        }
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Waits 30 ticks before taking input. The first key may flip introDone to show a second page
     * and restart the wait. The next key opens the menu built from codeTableA.
     */
    private static void tickWait() {
        stateTicks++;
        if (stateTicks == 30) {
            // The rebuild is forced here so paintTitle redraws with the prompt, which it only adds
            // once stateTicks reaches 30.
            lastKey = -1;
        }

        if (stateTicks >= 30 && inputBits != 0) {
            // The second page is shown only once, and only when DialogOverlay reports it is
            // dismissed. Returning here keeps the menu from opening on the same key.
            if (!introDone && DialogOverlay.isDismissed()) {
                introDone = true;
                stateTicks = 0;
                lastKey = -1;
                return;
            }

            audioReady = true;
            buildMenu(codeTableA, 1);
            setScreen(2);
            if (DialogOverlay.isDismissed()) {
                // Action 67 runs right after the menu is built, but only when DialogOverlay is
                // dismissed.
                handleAction(67);
            }
        }
    }

    /**
     * Unlike the title and overlay painters, this redraws the whole back buffer on every call and
     * then blits it. It draws the common frame and level info first, then the part for menuState.
     */
    private static void paintMenu(Graphics g) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(4899);
        screenGraphics.fillRect(0, 0, 240, 320);
        SpriteFont.setGraphics(screenGraphics);

        sprites[34].drawFrame(0, 120, 320, 0);
        sprites[34].drawFrame(1, 120, 320, 0);
        drawLevelInfo(true);
        if (flagBytes[levelIndex] == 1) {
            font.drawText(getTileData(389),
                    120, 285, 1);
        }

        switch (menuState) {

            case 0:
                // The clip stops the preview at y 226, so the characters cannot spill over the
                // level info drawn below.
                screenGraphics.setClip(0, 0, 240, 226);
                paintSelectBackground(screenGraphics);
                paintPlayerPreview(screenGraphics);
                // Levels 0 and 11 have no companion preview. menuCursorA is drawn instead, after
                // the full clip is restored.
                if (levelIndex != 0 && levelIndex != 11) {
                    paintCompanionPreview(screenGraphics);
                }
                screenGraphics.setClip(0, 0, 240, 320);
                if (levelIndex == 0 || levelIndex == 11) {
                    menuCursorA.draw(screenGraphics);
                }
                // The soft key on the left is 58 when the menu was reached from the shop and 62
                // otherwise.
                if (fromShop) {
                    paintSoftKeys(screenGraphics, 58, 66);
                    break;
                }
                paintSoftKeys(screenGraphics, 62, 66);
                break;

            case 1:
                paintSelectBackground(screenGraphics);
                break;

            case 2: {
                // Wrapped prompt uses a fixed width, a single line its own width.
                paintSelectBackground(screenGraphics);
                short[] glyphRow = activeSheet.wrapLines(getTileData(401), 192);
                int promptGlyph = 0;
                int promptWrap = 0;
                int promptW;
                int promptH;
                // A multi-line prompt uses a fixed width of 194 and 8 pixels per line, while a
                // single line uses its measured width. For example, 3 lines give 194 by 24.
                if (glyphRow[0] > 1) {
                    promptW = 194;
                    promptH = 8 * glyphRow[0];
                } else {
                    promptW = activeSheet.textWidth(getTileData(401));
                    promptH = 8;
                }
                enemySprite.drawAt(screenGraphics,
                        401, promptW, promptH);
                break;
            }

            case 3:
                // Not enough coins: show the hint; otherwise buy the level.
                if (coinsCollected < flagTable[levelIndex][10]) {
                    drawPaintGradientBox(screenGraphics,
                            0, 100, 240, 60, -847151431, -843467302);
                    font.setFrame(1);
                    short[] hintBuf = font.wrapLines(getTileData(397), 210);
                    font.drawWrapped(getTileData(397), hintBuf,
                            120, 120,
                            0, -1, 1);
                    paintSoftKeys(screenGraphics, 58, 66);
                    break;
                }
                // The purchase starts from this paint path. tickMenu's state 3 ignores input
                // whenever the level is buyable and affordable.
                if (flagBytes[levelIndex] == 1) {
                    delayTimer = -1;
                    introDone2 = true;
                    startLevel(391, 394, 393);
                }
                break;

            case 4: {
                // Stats panel with coloured bars.
                font.setFrame(0);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(7, 8, 226, 208);
                screenGraphics.setColor(-138846);
                screenGraphics.fillRect(9, 10, 222, 204);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(16, 115, 208, 94);
                int barW;
                if (levelIndex != 0 && levelIndex != 11) {
                    font.drawText(getTileData(398),
                            21,
                            121, 20);
                    font.drawText(getTileData(399),
                            21,
                            133, 20);
                    font.drawText(getTileData(400),
                            21,
                            145, 20);
                    // Each of the three rows reads one pair of columns, 4/5, 6/7 and 8/9. The red
                    // bar is drawn first, and the green bar is drawn over it from the same left
                    // edge. Width is value*120/100, so a value of 50 gives 60 pixels.
                    for (int row = 0; row < 3; row++) {
                        screenGraphics.setColor(0);
                        screenGraphics.drawRect(101,
                                120 + row * 12, 115, 10);
                        screenGraphics.setColor(16711680);
                        int statVal = flagTable[levelIndex][4 + row * 2];
                        barW = statVal * 120 / 100;
                        screenGraphics.fillRect(102,
                                120 + row * 12 + 1, barW, 9);
                        screenGraphics.setColor(65280);
                        statVal = flagTable[levelIndex][5 + row * 2];
                        barW = statVal * 120 / 100;
                        screenGraphics.fillRect(102,
                                120 + row * 12 + 1, barW, 9);
                    }
                } else {
                    font.drawText(getTileData(402),
                            21, 133, 20);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(101, 132, 115, 10);
                    screenGraphics.setColor(16711680);
                    int statVal0 = 0;
                    screenGraphics.fillRect(102, 133, 18, 9);
                    screenGraphics.setColor(65280);
                }
                font.setFrame(0);
                short[] descBuf = font.wrapLines(getTileData(flagTable[levelIndex][1]), 198);
                font.drawWrappedOn(screenGraphics, getTileData(flagTable[levelIndex][1]),
                        descBuf,
                        120,
                        183, 0, -1,
                        3);
                paintPlayerPreview(screenGraphics);
                drawLevelInfo(false);
                if (flagBytes[levelIndex] == 1) {
                    font.drawText(getTileData(403),
                            120, 285, 1);
                }
                font.drawText(getTileData(404),
                        120, 285, 1);
                break;
            }

            default:
                break;
        }

        SpriteFont.setGraphics(g);
        g.setClip(0, 0, 240, 320);
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Advances the level selection by one tick. It animates the preview characters, handles left,
     * right, confirm and buy input in state 0, and runs the short transitions between the other
     * states.
     */
    private static void tickMenu() {
        switch (menuState) {

            case 0: {
                // These flags are read before update(), so the checks below react to the state the
                // animations had at the start of this tick.
                boolean mainAnim = player2.isAnimating();
                boolean idleAnim = menuCursorB.isAnimating();
                player2.update();
                enemySprite.update();
                if (levelIndex != 0 && levelIndex != 11) {
                    menuCursorB.update();
                } else {
                    if (levelIndex == 0) {
                        menuCursorA.setAnimation(0);
                    } else {
                        menuCursorA.setAnimation(1);
                    }
                    menuCursorA.update();
                }
                // A -1 in column 11 means the level has no cursor animations, so animation 0 is
                // used. Otherwise column 11+facing*2 is used while player2 is outside states 0 and
                // 1, and the next column is used while player2 is in them.
                if (flagTable[levelIndex][11] == -1) {
                    menuCursorB.setAnimation(0);
                } else if (player2.state != 0 && player2.state != 1) {
                    if (idleAnim
                            && menuCursorB.state != flagTable[levelIndex][11
                                    + player2.facing * 2]) {
                        menuCursorB.setAnimation(flagTable[levelIndex][11
                                + player2.facing * 2]);
                    }
                } else if (idleAnim) {
                    menuCursorB.setAnimation(flagTable[levelIndex][11
                            + player2.facing * 2 + 1]);
                }
                // Confirm: leave the level selection.
                if ((inputBits & 0x408000) != 0) {
                    // Leaving from the shop goes back to the codeTableA menu with the item whose
                    // value is 64 selected. It also drops the preview objects so the next loading
                    // pass creates them again.
                    if (fromShop) {
                        fromShop = false;
                        audioReady = true;
                        buildMenu(codeTableA, findItemIndex(codeTableA, 64));
                        setScreen(2);
                        player2 = null;
                        menuCursorA = null;
                        menuCursorB = null;
                        enemySprite = null;
                        break;
                    }
                    // Hard mode moves to screen 100 and keeps the preview objects.
                    if (hardMode) {
                        setScreen(100);
                        break;
                    }
                    player2 = null;
                    menuCursorA = null;
                    menuCursorB = null;
                    enemySprite = null;
                    setScreen(10);
                    unloadStage();
                    break;
                }
                if ((inputBits & 0x1010) != 0) {
                    delayTimer = -1;
                    playSound(13);
                    // The index wraps from 0 to levelCount-1 and then keeps stepping past every
                    // level that isAvailableFor rejects. Moving right mirrors this and wraps to 0.
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex = levelCount - 1;
                    }
                    while (!isAvailableFor(levelIndex)) {
                        levelIndex--;
                        if (levelIndex < 0) {
                            levelIndex = levelCount - 1;
                        }
                    }
                    player2.facing = 1;
                    // Positions use 8 fractional bits, so column 15 is shifted left by 8. For
                    // example, 120 becomes 30720.
                    player2.posX = flagTable[levelIndex][15] << 8;
                    player2.setAnimation(flagTable[levelIndex][2]
                            + player2.facing);
                } else if ((inputBits & 0x2040) != 0) {
                    delayTimer = -1;
                    playSound(13);
                    levelIndex++;
                    if (levelIndex > levelCount - 1) {
                        levelIndex = 0;
                    }
                    while (!isAvailableFor(levelIndex)) {
                        levelIndex++;
                        if (levelIndex > levelCount - 1) {
                            levelIndex = 0;
                        }
                    }
                    player2.facing = 1;
                    player2.posX = flagTable[levelIndex][15] << 8;
                    player2.setAnimation(flagTable[levelIndex][2]
                            + player2.facing);
                }
                if ((inputBits & 0x4020) != 0) {
                    if (flagBytes[levelIndex] == 1) {
                        menuState = 3;
                    }
                }
                // When a turn animation was running, player2 turns around and starts a 20-tick
                // cooldown. Facing 0 moves it to 42240, which is 165<<8, unless the level's x is
                // 120. Facing 1 moves it back to the level's own x.
                if (mainAnim && player2.state != 0 && player2.state != 1) {
                    cooldown = 20;
                    player2.facing = 1 - player2.facing;
                    if (player2.facing == 0) {
                        if (flagTable[levelIndex][15] != 120) {
                            player2.posX = 42240;
                        }
                    } else {
                        player2.posX = flagTable[levelIndex][15] << 8;
                    }
                    int param = player2.facing;
                    player2.setAnimation(param);
                }
                // The decrement comes before the check, so the base animation is restored on the
                // tick the count drops below 0.
                if (cooldown >= 0) {
                    cooldown--;
                }
                if (cooldown >= 0) {
                    break;
                }
                player2.setAnimation(flagTable[levelIndex][2] + player2.facing);
                break;
            }

            // States 1 and 2 are the intro that menuState 1 starts after loading. Each phase ends
            // once isAnimating() returns true after an update, and control then passes to
            // browsing.
            case 1: {
                enemySprite.update();
                boolean animationCompleted = enemySprite.isAnimating();
                if (animationCompleted) {
                    // Clears the 0x20000 flag that loading step 6 set. The sprite is then placed
                    // at x 40 (10240>>8) for its second phase.
                    enemySprite.flags &= ~0x20000;
                    int param = 2;
                    enemySprite.setAnimation(param);
                    enemySprite.posX = 10240;
                    menuState = 2;
                }
                break;
            }

            case 2: {
                enemySprite.update();
                boolean animationCompleted2 = enemySprite.isAnimating();
                if (animationCompleted2) {
                    int param = 0;
                    enemySprite.setAnimation(param);
                    menuState = 0;
                }
                break;
            }

            case 3: {
                // When the level is buyable and affordable, input is ignored here, because
                // paintMenu's state 3 starts the purchase.
                if (flagBytes[levelIndex] == 1
                        && coinsCollected >= flagTable[levelIndex][10]) {
                    break;
                }
                if ((inputBits & 0x408000) != 0) {
                    menuState = 0;
                }
                break;
            }

            case 4: {
                boolean isAnim = player2.isAnimating();
                player2.update();
                if (isAnim) {
                    cooldown = 20;
                    int param = player2.facing;
                    player2.setAnimation(param);
                }
                if (cooldown >= 0) {
                    cooldown--;
                }
                if (cooldown < 0) {
                    player2.setAnimation(flagTable[levelIndex][2] + player2.facing);
                }
                // Bit 1 returns to browsing. The buy mask works as in state 0 and moves to
                // purchase only for levels whose status byte is 1.
                if ((inputBits & 1) != 0) {
                    menuState = 0;
                } else if ((inputBits & 0x4020) != 0) {
                    if (flagBytes[levelIndex] == 1) {
                        menuState = 3;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Loading screen painter. It draws the title and optional subtitle, then either a progress bar
     * out of 8 steps or, at the last step, a blinking continue prompt.
     */
    private static void paintMessage(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        activeSheet.setFrame(0);
        activeSheet.lineSpacing = 6;
        short[] titleBuf;
        // The title height is lines*(lineHeight+6). The subtitle is placed 22 pixels below the
        // title's lower half, measured from y 106.
        int titleH = (titleBuf = activeSheet.wrapLines(titleBytes, 232))[0]
                * (activeSheet.lineHeight() + activeSheet.lineSpacing);
        activeSheet.drawWrappedOn(g, titleBytes, titleBuf, 120, 106, 0, -1, 3);
        if (subtitleBytes != null) {
            short[] subtitleBuf = activeSheet.wrapLines(subtitleBytes, 232);
            activeSheet.drawWrappedOn(g, subtitleBytes, subtitleBuf, 236, 106 + titleH / 2 + 22, 0, -1, 24);
        }
        activeSheet.setFrame(0);
        if (subState == 7) {
            // The prompt blinks on a 14-frame cycle, 7 frames for each sheet frame.
            activeSheet.setFrame(frameCounter % 14 < 7 ? 0 : 1);
            activeSheet.drawText(getTileData(75), 120, 276, 3);
            return;
        }
        drawTile(activeSheet, g, 76, 120, 276, 3);
        paintProgress(g, 298, subState, 8);
    }

    // Runs one loading step of the level selection, chosen by subState.
    private static void enterState() {
        // Steps 1 and 2 load sprite sheets only while their slot is null, so repeated visits reuse
        // the cached sheets.
        switch (subState) {
        case 0:
            cameraPos.posX = 0;
            cameraPos.posY = 0;
            clipX = 0;
            clipY = 0;
            return;
        case 1:
            if (sprites[34] == null) {
                loadResource("/d8", false);
                sprites[34] = new SpriteFont();
                sprites[34].load(readResource(0), 0);
                sprites[34].renderFrames(0,
                        0, -1, -1);
                sprites[34].clearCache();
                clearResource();
                return;
            }
            break;
        case 2:
            // A difficulty value of 2 uses sheet 6 with remap 0. Other values use sheet 5, which
            // gets palette remaps from resources 7 and 8 and then uses remap 0 for value 1 and
            // remap 1 otherwise.
            if (difficultyLevels[difficultyIndex] == 2) {
                if (sprites[6] == null) {
                    loadResource("/d3", true);
                    sprites[6] = new SpriteFont();
                    sprites[6].load(readResource(6), 0);
                    sprites[6].renderFrames(0,
                            0, -1, -1);
                    sprites[6].clearCache();
                    clearResource();
                }
                sprites[6].activeRemap = 0;
                return;
            }
            if (sprites[5] == null) {
                loadResource("/d3", true);
                sprites[5] = new SpriteFont();
                sprites[5].load(readResource(5), 0);
                sprites[5].renderFrames(0,
                        0, -1, -1);
                sprites[5].clearCache();
                byte[][] paletteBlobs = new byte[2][];
                for (int i = 0; i < 2; i++) {
                    paletteBlobs[i] = readResource(7 + i);
                }
                for (int i = 0; i < 2; i++) {
                    sprites[5].setRemap(i, paletteBlobs[i]);
                }
                clearResource();
            }
            if (difficultyLevels[difficultyIndex] == 1) {
                sprites[5].activeRemap = 0;
                return;
            }
            sprites[5].activeRemap = 1;
            return;
        case 3:
            if (difficultyLevels[difficultyIndex] == 2) {
                // Sheet 6 or 5 is chosen by the same difficulty test as step 2, which must already
                // have loaded it.
                player2 = new GameObject((byte) 1, new int[]{1}, 6, spawnX, spawnY, -1);
            } else {
                player2 = new GameObject((byte) 1, new int[]{1}, 5, spawnX, spawnY, -1);
            }
            player2.facing = 1;
            player2.posX = flagTable[levelIndex][15] << 8;
            player2.setAnimation(0 + player2.facing);
            return;
        case 4:
            return;
        case 6:
            menuCursorA = new GameObject((byte) 1, new int[]{0}, 8, 67, 265, -1);
            menuCursorB = new GameObject((byte) 1, new int[]{0}, 10, 85, 120, -1);
            enemySprite = new GameObject((byte) 1, new int[]{1}, 34, 0, 220, -1);
            // Marks enemySprite for the intro phase; tickMenu state 1 clears the flag when that
            // phase ends.
            enemySprite.flags |= 0x20000;
            return;
        case 7:
            return;
        case 8:
            // Wait for a key, then open the selection at the current mode's level.
            if (inputBits == 0) {
                // With no key down, subState is stepped back by one, so an advance by the caller
                // lands on this step again.
                subState--;
                return;
            }
            setScreen(13);
            levelIndex = 0;
            if (mode != -1 && !fromShop) {
                // Preselects the first row whose column 3 equals mode. If none matches, the loop
                // ends at flagTable.length and the check below resets the index to 0.
                for (int i = 0; i < flagTable.length && flagTable[i][3] != mode; i++) {
                    levelIndex++;
                }
            }
            if (levelIndex == flagTable.length) {
                levelIndex = 0;
            }
            // Browsing does not start straight away: menuState 1 first plays the enemySprite
            // intro.
            menuState = 1;
            cooldown = 20;
            levelCount = flagTable.length;
            break;
        default:
            break;
        }
    }

    /**
     * Fills a black triangle with its tip at (x, y) and its base 7 pixels to the right, 10 pixels
     * tall. drawLevelInfo places it on the left side.
     */
    private static void drawRightArrow(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
    }

    /**
     * Mirror of drawRightArrow: the tip is at (x, y) and the base is 7 pixels to the left.
     */
    private static void drawLeftArrow(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
    }

    /**
     * Draws the level name, the price or status text and the player's coins, with optional arrows
     * on both sides.
     */
    private static void drawLevelInfo(boolean showArrows) {
        sprites[8].drawFrame(16, 120, 308, 0);
        font.setFrame(0);
        font.drawText(getTileData(flagTable[levelIndex][0]),
                120, 232, 1);
        if (showArrows) {
            drawRightArrow(screenGraphics,
                    45 - 2 * subState % 3,
                    250);
            drawLeftArrow(screenGraphics,
                    195 + 2 * subState % 3,
                    250);
        }
        int price = flagTable[levelIndex][10];
        String priceText = intToString(price) + "$";
        String coinsText = intToString(coinsCollected) + "$";
        // The price string is built every call but drawn only when the status byte is 1.
        if (flagBytes[levelIndex] == 0) {
            font.drawText(getTileData(395), 120, 250, 1);
        } else if (flagBytes[levelIndex] == 1) {
            font.drawString(priceText, 120, 250, 1);
        } else {
            font.drawText(getTileData(396), 120, 250, 1);
        }
        font.setFrame(0);
        font.drawString(coinsText, 40, 63, 1);
    }
}
