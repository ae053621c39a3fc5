/*
 * Runs a stage-select shop screen and the level loading before it, all through static state shared
 * by the canvas. updateLevelLoad handles one loadStep per call: it frees and loads sprites, reads
 * the map size and creates the player, prop, partner and target actors, while drawTitleScreen
 * shows the title and a progress bar for that step. When a key is pressed at step 8, it switches
 * to screen 13 with shopState 1. From then on, updateState reads keysPressed to change
 * selectedLevel, animate the actors and move shopState among 0 to 4, and renderFrame draws the
 * cached background, HUD and per-state overlays. The lower helpers find actors by resourceId and
 * store them in fixed-size lists: the registry, the priority-sorted drawList, the deferred queue,
 * the pending list and the UI list.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {
    public static int menuCursor;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite titleFont;
    public static int gameMode;
    public static GameMain instance;
    public static boolean paused = false;
    public static int currentSound = -1;
    public static boolean initialized;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics paintGraphics;
    public static int tick;
    public static int loadStep;
    public static int[] menuItems = {60, 1, 131074, 77, 61, 3, 6, 59, 15, 4, 5, 60, 54};
    public static byte[] byteBuffer = new byte[40];
    public static boolean soundEnabled;
    public static int lastKeyCode;
    public static int keyRepeat;
    public static Actor[] actorPool;
    public static int stateTimer;
    public static int waitTimer;
    public static int menuIndex;
    public static int menuCount;
    public static int scrollY;
    public static int scrollX;
    public static int subIndex;
    public static int paletteIndex;
    public static int currentStage;
    public static int unlockedStages;
    public static Actor camera;
    public static int loadedCount;
    public static int offsetX;
    public static int offsetY;
    public static final int[] stagePalettes;
    public static final int[] stageTypes;
    public static int mapColumns;
    public static int mapRows;
    public static byte[] titleText;
    public static byte[] subtitleText;
    public static boolean choicePending;
    public static boolean openedFromMenu;
    public static int selectedLevel;
    /**
     * Columns read in this code: 0 name text id, 1 description text id, 2 walk animation base
     * (plus facing), 4 to 9 three bar pairs, 10 price, 11 to 14 partner animations by facing, 15
     * player x in pixels, 16 availability rule.
     */
    public static final int[][] levelData;
    public static int levelCount;
    /**
     * Per level: 0 shows text 386, 1 shows the price and allows buying, any other value shows text
     * 387.
     */
    public static byte[] levelStatus;
    public static int idleTimer;
    public static int shopState;
    public static Actor playerActor;
    public static Actor propActor;
    public static Actor partnerActor;
    public static Actor targetActor;
    public static int playerStartX;
    public static int playerStartY;
    public static boolean redrawBackground;
    public static int targetTextX;
    public static int targetTextOffset;
    public static boolean targetScrollForward;
    public static int loadedStage;
    public static int nameTextX;
    public static int nameTextOffset;
    public static boolean nameScrollForward;
    public static Actor[] spawnedActors;
    public static Actor[] drawList;
    public static int drawCount;
    public static Actor[] pendingActors;
    public static int pendingCount;
    public static int deferredCount;
    public static Actor[] deferredActors;
    public static int uiCount;
    public static Actor[] uiActors;
    public static Actor[] registry;
    public static boolean deferAdds;
    public static int[] drawOrder;
    public static int keysPressed;
    public static boolean fromPauseMenu;
    public static int money;

    /**
     * Scrolling text is clipped to the band from x 10 to x 118 of the 128-pixel-wide screen.
     */
    private static final int dialogAreaX = 10;
    private static final int dialogAreaWidth = 108;

    /**
     * Called every frame. It blits the cached background, then draws the HUD, the scrolling target
     * line and the overlay for the current shopState; per-frame scroll counters advance as a side
     * effect.
     */
    private static void renderFrame(Graphics graphics) {
        // The background is composed into bufferImage only once after redrawBackground is set, so
        // later frames only need a single drawImage.
        if (redrawBackground) {
            bufferGraphics.setClip(0, 0, 128, 160);
            bufferGraphics.setColor(0x132B);
            bufferGraphics.fillRect(0, 0, 128, 160);
            // Sprite draws go to the implicit target, so it is pointed at the off-screen buffer
            // here and set back to the screen graphics afterwards.
            Sprite.setTarget(bufferGraphics);
            // The y argument is 168 minus mapRows*12; for example, mapRows 20 gives 168 - 240 =
            // -72.
            updateSpriteAt(0, -(mapRows * 12 - 168));
            // The background sprite is released right after use; only step 5 of updateLevelLoad
            // creates it again.
            sprites[46] = null;
            bufferGraphics.setClip(0, 0, 128, 160);
            sprites[8].drawFrameAt(0x16, 64, 0x44, 0);
            Sprite.setTarget(graphics);
            redrawBackground = false;
        }

        graphics.setClip(0, 0, 128, 160);
        // Blitting the whole buffer also erases the previous frame's overlays, so everything below
        // must be drawn every frame.
        graphics.drawImage(bufferImage, 0, 0, 0);
        // State 4 calls drawHud(false) itself after its panel, so that the HUD sits above the
        // panel.
        if (shopState != 4) {
            drawHud(true);
        }

        if (levelStatus[selectedLevel] == 1) {
            int targetBoxWidth = font.textWidth(getPackedBytes(380));
            if (targetBoxWidth > dialogAreaWidth) {
                // text wider than the box scrolls back and forth
                if (targetTextOffset <= -((targetBoxWidth - dialogAreaWidth) << 1)) {
                    targetScrollForward = true;
                } else if (targetTextOffset >= ((targetBoxWidth - dialogAreaWidth) << 1)) {
                    targetScrollForward = false;
                }

                if (targetScrollForward) {
                    targetTextOffset++;
                    targetTextX++;
                } else {
                    targetTextOffset--;
                    targetTextX--;
                }
                graphics.setClip(dialogAreaX, 0x32, dialogAreaWidth, font.lineHeight() + 4);
                font.drawTextOn(graphics, getPackedBytes(380), targetTextX, 0x34, Graphics.HCENTER);
                graphics.setClip(0, 0, 128, 160);
            } else {
                font.drawText(getPackedBytes(380), 64, 0x34, Graphics.HCENTER);
            }
        }

        // States: 0 browsing, 1 and 2 the target actor's entrance and speech, 3 the purchase
        // check, 4 the detail panel.
        switch (shopState) {
            case 0:
                drawTarget(graphics);
                drawPlayer(graphics);
                // Levels 0 and 4 show the prop actor in place of the partner; updateState applies
                // the same split.
                if (selectedLevel != 0 && selectedLevel != 4) {
                    drawPartner(graphics);
                }
                graphics.setClip(0, 0, 128, 160);
                if (selectedLevel == 0 || selectedLevel == 4) {
                    propActor.draw(graphics);
                }
                // The left soft-key label depends on whether the screen was opened from the menu.
                drawSoftKeys(graphics, openedFromMenu ? 53 : 57, 60);
                break;
            case 1:
                drawTarget(graphics);
                break;
            case 2:
                drawTarget(graphics);
                short[] tEnemyRes = titleFont.wrapText(getPackedBytes(392), 102);
                int enemyX;
                int enemyY;
                // Wrapped speech uses a fixed width of 104 and 14 pixels per line. For example, 3
                // lines give a 104x42 bubble, while a single line uses its measured width and a
                // height of 14.
                if (tEnemyRes[0] > 1) {
                    enemyX = 104;
                    enemyY = 14 * tEnemyRes[0];
                } else {
                    enemyX = titleFont.textWidth(getPackedBytes(392));
                    enemyY = 14;
                }
                targetActor.drawSpeech(graphics, 392, enemyX, enemyY);
                break;
            case 3:
                // When the price is not affordable, a message box is drawn. Otherwise, for a
                // buyable level, a pending choice is posted again on every frame that state 3
                // lasts.
                if (money < levelData[selectedLevel][10]) {
                    fillGradientRectAlpha(graphics, 0, 100, 128, 60, -847151431, -843467302);
                    font.setPalette(1);
                    byte[] tpDetail = getPackedBytes(388);
                    short[] detailRes = font.wrapText(tpDetail, 118);
                    font.drawWrapped(tpDetail, detailRes, 64, 0x78, 0, -1, 1);
                    drawSoftKeys(graphics, 53, 60);
                } else if (levelStatus[selectedLevel] == 1) {
                    menuCursor = -1;
                    choicePending = true;
                    setPendingChoice(382, 385, 384);
                }
                break;
            case 4:
                font.setPalette(0);
                graphics.setColor(0);
                graphics.fillRect(7, 1, 114, 102);
                graphics.setColor(-138846);
                graphics.fillRect(9, 3, 110, 98);
                graphics.setColor(0);
                graphics.drawRect(16, 56, 96, 44);

                // Levels 0 and 4 show one line and a fixed 18-pixel red bar in place of the three
                // bars.
                if (selectedLevel == 0 || selectedLevel == 4) {
                    font.drawText(getPackedBytes(393), 21, 0x52, 20);
                    graphics.setColor(0);
                    graphics.drawRect(101, 132, 115, 6);
                    graphics.setColor(0xff0000);
                    graphics.fillRect(102, 133, 18, 5);
                    graphics.setColor(0xff00);
                } else {
                    font.drawText(getPackedBytes(389), 21, 70, 20);
                    font.drawText(getPackedBytes(390), 21, 82, 20);
                    font.drawText(getPackedBytes(391), 21, 94, 20);
                    int questBarWidth;
                    // Each bar value is scaled by 120/100; for example, 50 gives a 60-pixel fill.
                    // The green value is drawn over the red one, so red shows only where it is
                    // larger.
                    for (int i = 0; i < 3; i++) {
                        graphics.setColor(0);
                        graphics.drawRect(101, 120 + i * 12, 115, 6);
                        // red bar first, green bar drawn over it
                        graphics.setColor(0xff0000);
                        questBarWidth = levelData[selectedLevel][4 + i * 2];
                        graphics.fillRect(102, 120 + i * 12 + 1, questBarWidth * 120 / 100, 5);
                        graphics.setColor(0xff00);
                        questBarWidth = levelData[selectedLevel][5 + i * 2];
                        graphics.fillRect(102, 120 + i * 12 + 1, questBarWidth * 120 / 100, 5);
                    }
                }
                font.setPalette(0);
                // The description is wrapped to 86 pixels and drawn centred at x 64.
                short[] txtMenuA = font.wrapText(getPackedBytes(levelData[selectedLevel][1]), 86);
                font.drawWrappedOn(graphics, getPackedBytes(levelData[selectedLevel][1]), txtMenuA, 64, 0xB7, 0, -1, 3);
                drawPlayer(graphics);
                drawHud(false);
                if (levelStatus[selectedLevel] == 1) {
                    font.drawText(getPackedBytes(394), 64, 52, Graphics.HCENTER);
                }
                font.drawText(getPackedBytes(395), 64, 60, Graphics.HCENTER);

                break;
        }

        Sprite.setTarget(graphics);
    }

    /**
     * Advances the shop state machine once per tick from keysPressed. Keys in mask 0x408000 leave
     * the screen, masks 0x1010 and 0x2040 step the selection, and mask 0x4020 starts a purchase.
     */
    private static void updateState() {
        switch (shopState) {
            case 0:
                // Completion flags are read before update(), so they describe the animation as it
                // stood at the end of the previous tick.
                boolean playerMoveEnded = playerActor.isAnimDone();
                boolean partnerMoveEnded = partnerActor.isAnimDone();
                playerActor.update();
                targetActor.update();
                if (selectedLevel != 0 && selectedLevel != 4) {
                    partnerActor.update();
                } else {
                    if (selectedLevel == 0) {
                        propActor.setAnim(0);
                    } else {
                        propActor.setAnim(1);
                    }
                    propActor.update();
                }

                // A column-11 value of -1 keeps the partner on animation 0. Otherwise it uses
                // column 11+facing*2 while the player walks (animation not 0 or 1) and column
                // 12+facing*2 while the player idles, and it switches only after its own animation
                // ends. For example, with facing 1 it uses column 13 for walking and column 14 for
                // idling.
                if (levelData[selectedLevel][11] == -1) {
                    partnerActor.setAnim(0);
                } else if (playerActor.anim != 0 && playerActor.anim != 1) {
                    if (partnerMoveEnded && partnerActor.anim != levelData[selectedLevel][11 + playerActor.facing * 2]) {
                        partnerActor.setAnim(levelData[selectedLevel][11 + playerActor.facing * 2]);
                    }
                } else if (partnerMoveEnded) {
                    partnerActor.setAnim(levelData[selectedLevel][11 + playerActor.facing * 2 + 1]);
                }

                // Exit has three targets. From the menu, it goes to screen 2 and releases the shop
                // sprites. From the pause menu, it goes to screen 100 and keeps the actors.
                // Otherwise, it goes to screen 10 with the menu reset. Each path returns because
                // the actors may now be null.
                if ((keysPressed & 0x408000) != 0) {
                    if (openedFromMenu) {
                        openedFromMenu = false;
                        setupMenu(menuItems, 7);
                        setScreen(2);
                        sprites[34] = null;
                        sprites[6] = null;
                        sprites[6] = null;
                        playerActor = null;
                        propActor = null;
                        partnerActor = null;
                        targetActor = null;
                        return;
                    }
                    if (fromPauseMenu) {
                        setScreen(100);
                        return;
                    }
                    playerActor = null;
                    propActor = null;
                    partnerActor = null;
                    targetActor = null;
                    setScreen(10);
                    resetMenuState();
                    return;
                }

                // The selection wraps and skips unavailable levels. With levelCount 6, stepping
                // down from 0 lands on 5, and on 4 if 5 is unavailable. At least one level must be
                // available or the skip loop never ends.
                if ((keysPressed & 0x1010) != 0) {
                    menuCursor = -1;
                    playSound(13);
                    selectedLevel--;
                    if (selectedLevel < 0) {
                        selectedLevel = levelCount - 1;
                    }
                    while (!isLevelAvailable(selectedLevel)) {
                        selectedLevel--;
                        if (selectedLevel < 0) {
                            selectedLevel = levelCount - 1;
                        }
                    }
                    // Positions are 8.8 fixed point, so the pixel x from column 15 is shifted left
                    // by 8. The player restarts facing 1 on the level's walk animation.
                    playerActor.facing = 1;
                    playerActor.x = levelData[selectedLevel][15] << 8;
                    playerActor.setAnim(levelData[selectedLevel][2] + playerActor.facing);
                } else if ((keysPressed & 0x2040) != 0) {
                    menuCursor = -1;
                    playSound(13);
                    selectedLevel++;
                    if (selectedLevel > levelCount - 1) {
                        selectedLevel = 0;
                    }
                    while (!isLevelAvailable(selectedLevel)) {
                        selectedLevel++;
                        if (selectedLevel > levelCount - 1) {
                            selectedLevel = 0;
                        }
                    }
                    playerActor.facing = 1;
                    playerActor.x = levelData[selectedLevel][15] << 8;
                    playerActor.setAnim(levelData[selectedLevel][2] + playerActor.facing);
                }

                // Buying is only possible for status 1; the price is checked later in state 3.
                if ((keysPressed & 0x4020) != 0 && levelStatus[selectedLevel] == 1) {
                    shopState = 3;
                }

                // When a walk animation ends, the player turns around. Facing 0 moves it to x 65
                // unless column 15 is 50, and facing 1 moves it back to column 15. It then idles
                // on animation 0+facing.
                if (playerMoveEnded && playerActor.anim != 0 && playerActor.anim != 1) {
                    idleTimer = 20;
                    playerActor.facing = 1 - playerActor.facing;
                    if (playerActor.facing == 0) {
                        if (levelData[selectedLevel][15] != 50) {
                            playerActor.x = 65 << 8;
                        }
                    } else {
                        playerActor.x = levelData[selectedLevel][15] << 8;
                    }
                    playerActor.setAnim(0 + playerActor.facing);
                }

                // idleTimer counts 20, 19 … down to -1, and from then on the walk animation for
                // the current facing is set again on every tick.
                if (idleTimer >= 0) {
                    idleTimer--;
                }
                if (idleTimer < 0) {
                    playerActor.setAnim(levelData[selectedLevel][2] + playerActor.facing);
                }
                break;
            case 1:
                targetActor.update();
                // The target's entrance runs with flag 0x20000 set by load step 6. When it ends,
                // the flag is cleared, the target moves to x 10 and the speech state starts.
                if (targetActor.isAnimDone()) {
                    targetActor.flags &= ~0x20000;
                    targetActor.setAnim(2);
                    targetActor.x = 10 << 8;
                    shopState = 2;
                }
                break;
            case 2:
                targetActor.update();
                if (targetActor.isAnimDone()) {
                    targetActor.setAnim(0);
                    shopState = 0;
                }
                break;
            case 3:
                // State 3 holds while the level is buyable and affordable, because the choice then
                // takes over. It also holds until a key in mask 0x408000 is pressed, so only the
                // not-affordable message is closed this way.
                if (levelStatus[selectedLevel] == 1 && money >= levelData[selectedLevel][10] || (keysPressed & 0x408000) == 0) {
                    break;
                }
                shopState = 0;
                break;
            case 4:
                // Uses the same idle and walk timing as state 0, but the player never turns here.
                boolean tmr = playerActor.isAnimDone();
                playerActor.update();
                if (tmr) {
                    idleTimer = 20;
                    playerActor.setAnim(0 + playerActor.facing);
                }
                if (idleTimer >= 0) {
                    idleTimer--;
                }
                if (idleTimer < 0) {
                    playerActor.setAnim(levelData[selectedLevel][2] + playerActor.facing);
                }

                // Bit 1 closes the panel back to browsing. Otherwise the buy keys go to state 3
                // under the same status-1 rule as state 0.
                if ((keysPressed & 1) != 0) {
                    shopState = 0;
                } else if ((keysPressed & 0x4020) != 0 && levelStatus[selectedLevel] == 1) {
                    shopState = 3;
                }
                break;
        }
    }

    /**
     * Draws the loading screen: the wrapped title, the optional subtitle, a prompt or a loading
     * line, and the progress for loadStep out of 7.
     */
    private static void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        titleFont.setPalette(0);
        titleFont.lineSpacing = 3;
        short[] leveltitleres = titleFont.wrapText(titleText, 120);
        // This is the full pixel height of the wrapped title. For example, 2 lines with lineHeight
        // 10 and spacing 3 give 26, which puts the subtitle at 0x35 + 13 + 12 = 78.
        final int LEVELTITLE_HEIGHT = leveltitleres[0] * (titleFont.lineHeight() + titleFont.lineSpacing);
        titleFont.drawWrappedOn(graphics, titleText, leveltitleres, 64, 0x35, 0, -1, 3);
        if (subtitleText != null) {
            short[] levelsubtitleres = titleFont.wrapText(subtitleText, 120);
            titleFont.drawWrappedOn(graphics, subtitleText, levelsubtitleres, 124, 0x35 + LEVELTITLE_HEIGHT / 2 + 12, 0, -1, 24);
        }
        titleFont.setPalette(0);

        final int DESCRIPTION_X = 64;
        final int DESCRIPTION_Y = 0x88;
        final int LOADING_Y = 0x94;
        // Step 7 means loading is finished; the prompt switches palette every 7 ticks, so it
        // blinks with a 14-tick period.
        if (loadStep == 7) {
            // blinking prompt once loading is done
            titleFont.setPalette(tick % 14 < 7 ? 0 : 1);
            titleFont.drawText(getPackedBytes(0x45), DESCRIPTION_X, DESCRIPTION_Y, 3);
        } else {
            drawFontText(titleFont, graphics, 70, DESCRIPTION_X, DESCRIPTION_Y, 3);
        }
        drawProgressStep(graphics, LOADING_Y, loadStep, 7);
    }

    /**
     * Does the work for the current loadStep. Step 8 decrements loadStep to wait for a key, so the
     * step count comes back to 8 until one is pressed.
     */
    private static void updateLevelLoad() {
        switch (loadStep) {
            case 0:
                stopSound();
                loadedStage = currentStage;
                paletteIndex = stagePalettes[loadedStage];
                // Releases sprites 0 to 5 and 12 to 39 and keeps 6 to 11; slot 46 is released
                // separately.
                for (int i = 0; i < 40; i++) {
                    if ((i < 7 || i >= 7 + 5) && i != 6 && i != 6) {
                        sprites[i] = null;
                    }
                }
                sprites[46] = null;
                camera.x = 0;
                camera.y = 0;
                offsetX = 0;
                offsetY = 0;
                return;

            case 1:
                // The target sprite is loaded only if absent, so a repeated load keeps the
                // existing one. Each load opens an archive, reads entries, builds frames and
                // images, then releases the archive.
                if (sprites[34] == null) {
                    loadResource("/d8", false);
                    sprites[34] = new Sprite();
                    sprites[34].load(readResource(0), 0);
                    sprites[34].buildFrames(0, 0, -1, -1);
                    sprites[34].createImages();
                    clearResources();
                }
                return;

            case 2:
                // Either branch may find the player sprite loaded by the other, so both load
                // palette entries 7 and 8. Type-2 stages use variant 0; other types pick variant 0
                // for type 1 and variant 1 for any other type.
                if (stageTypes[currentStage] == 2) {
                    if (sprites[6] == null) {
                        loadResource("/d3", true);
                        sprites[6] = new Sprite();
                        sprites[6].load(readResource(6), 0);
                        sprites[6].buildFrames(0, 0, -1, -1);
                        sprites[6].createImages();
                        for (int i = 0; i < 2; i++) {
                            sprites[6].setPaletteData(i, readResource(7 + i));
                        }
                        clearResources();
                    }
                    sprites[6].paletteVariant = 0;
                    return;
                } else {
                    if (sprites[6] == null) {
                        loadResource("/d3", true);
                        sprites[6] = new Sprite();
                        sprites[6].load(readResource(6), 0);
                        sprites[6].buildFrames(0, 0, -1, -1);
                        sprites[6].createImages();
                        byte[][] bytesight = new byte[2][];
                        for (int i = 0; i < 2; i++) {
                            bytesight[i] = readResource(7 + i);
                        }
                        for (int i = 0; i < 2; i++) {
                            sprites[6].setPaletteData(i, bytesight[i]);
                        }
                        clearResources();
                    }
                    if (stageTypes[currentStage] == 1) {
                        sprites[6].paletteVariant = 0;
                    } else {
                        sprites[6].paletteVariant = 1;
                    }
                    return;
                }

            case 3:
                if (stageTypes[currentStage] == 2) {
                    // The player is created at the start position and then moved to the selected
                    // level's column-15 x, facing 1, on idle animation 1.
                    playerActor = new Actor((byte) 1, new int[]{1}, 6, playerStartX, playerStartY, -1);
                } else {
                    playerActor = new Actor((byte) 1, new int[]{1}, 6, playerStartX, playerStartY, -1);
                }
                playerActor.facing = 1;
                playerActor.x = levelData[selectedLevel][15] << 8;
                playerActor.setAnim(0 + playerActor.facing);
                return;

            case 4:
                loadResource("/d13", false);
                byte[] bres = readResource(loadedStage + 9);
                int bcount = 0;
                // The map entry begins with two little-endian 16-bit values, columns then rows;
                // bytes 0x14 0x00 give 20. The short cast sign-extends values of 0x8000 and above.
                mapColumns = (short) ((bres[bcount++] & 0xFF) + ((bres[bcount++] & 0xFF) << 8));
                mapRows = (short) ((bres[bcount++] & 0xFF) + ((bres[bcount++] & 0xFF) << 8));
                return;

            case 5:
                loadResource("/d10", true);
                // Loads the background sprite chosen by the stage type; renderFrame draws it once
                // and then releases it.
                sprites[46] = new Sprite();
                sprites[46].load(readResource(stageTypes[loadedStage]), 0);
                clearResources();
                beginLevelIntro();
                return;

            case 6:
                propActor = new Actor((byte) 1, new int[]{0}, 8, 20, 265, -1);
                partnerActor = new Actor((byte) 1, new int[]{0}, 10, 60, 120, -1);
                targetActor = new Actor((byte) 1, new int[]{1}, 34, 0, 120, -1);
                // Flag 0x20000 stays on the target during its entrance and is cleared by state 1
                // of updateState.
                targetActor.flags |= 0x20000;
                break;

            case 7:
                break;

            case 8:
                // wait on this step until a key is pressed
                if (keysPressed == 0 || (keysPressed & 0x100000) != 0) {
                    loadStep--;
                    break;
                }
                setScreen(13);
                selectedLevel = 0;
                shopState = 1;
                idleTimer = 20;
                redrawBackground = true;
                // Only 6 levels are offered while unlockedStages is 2 or less; otherwise every row
                // of levelData is offered.
                if (unlockedStages <= 2) {
                    levelCount = 2 * 3;
                } else {
                    levelCount = levelData.length;
                }
                break;
        }
    }

    private static void drawLeftArrow(Graphics graphics, int x, int y) {
        graphics.setColor(0);
        graphics.fillTriangle(x + 0, y + 0, x + 0 + 7, y + 0 - 5, x + 0 + 7, y + 0 + 5);
    }

    private static void drawRightArrow(Graphics graphics, int x, int y) {
        graphics.setColor(0);
        graphics.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
    }

    private static void drawHud(boolean showArrows) {
        font.setPalette(0);
        // Uses the same bouncing scroll as the target line in renderFrame, but draws through
        // paintGraphics rather than a parameter, with its own offset and direction.
        int targetbuttonX = font.textWidth(getPackedBytes(levelData[selectedLevel][0]));
        if (targetbuttonX > dialogAreaWidth) {
            if (nameTextOffset <= -((targetbuttonX - dialogAreaWidth) << 1)) {
                nameScrollForward = true;
            } else if (nameTextOffset >= ((targetbuttonX - dialogAreaWidth) << 1)) {
                nameScrollForward = false;
            }
            if (nameScrollForward) {
                nameTextOffset++;
                nameTextX++;
            } else {
                nameTextOffset--;
                nameTextX--;
            }
            paintGraphics.setClip(dialogAreaX, 0x1B, dialogAreaWidth, font.lineHeight() + 4);
            font.drawTextOn(paintGraphics, getPackedBytes(levelData[selectedLevel][0]), nameTextX, 0x1D, Graphics.HCENTER);
            paintGraphics.setClip(0, 0, 128, 160);
        } else {
            font.drawText(getPackedBytes(levelData[selectedLevel][0]), 64, 0x1D, Graphics.HCENTER);
        }
        if (showArrows) {
            // Both arrows shift by (2*loadStep)%3, which is always 0, 1 or 2 pixels.
            drawLeftArrow(paintGraphics, 0 + 16 - ((2 * loadStep) % 3), 43);
            drawRightArrow(paintGraphics, 110 + ((2 * loadStep) % 3), 43);
        }
        String stChargePrice = "" + levelData[selectedLevel][10] + " $";
        String stCurrentHP = "" + money + " $";
        // The status line shows text 386, the price, or text 387, using the same status values as
        // levelStatus; money is drawn near the top left.
        if (levelStatus[selectedLevel] == 0) {
            font.drawText(getPackedBytes(386), 64, 0x26, Graphics.HCENTER);
        } else if (levelStatus[selectedLevel] == 1) {
            font.drawString(stChargePrice, 64, 0x26, Graphics.HCENTER);
        } else {
            font.drawText(getPackedBytes(387), 64, 0x26, Graphics.HCENTER);
        }
        font.setPalette(0);
        font.drawString(stCurrentHP, 35, 9, Graphics.HCENTER);
    }

    private static void drawPlayer(Graphics graphics) {
        // Converts 8.8 fixed-point world coordinates to pixels. For example, x = 65<<8 with zero
        // camera, origin and offset gives 65.
        int drawX = ((playerActor.x + camera.x - playerActor.originX) >> 8) + offsetX;
        int drawY = ((playerActor.y + camera.y - playerActor.originY) >> 8) + offsetY;
        // In the detail panel, the player is drawn 55 pixels higher and 24 pixels further right.
        if (shopState == 4) {
            drawY -= 55;
            drawX += 24;
        }
        Object bLookat = null;
        if (stageTypes[currentStage] == 2) {
            bLookat = null;
        }
        Sprite sPlayer = sprites[6];
        int originX = 0, originY = 0;
        sPlayer.setPalette(paletteIndex);
        int frame = sPlayer.animFrameStart[playerActor.anim] + playerActor.frame;
        // Flag bits 1 and 2 negate the frame's x and y offsets, so the marker follows a mirrored
        // frame.
        if ((playerActor.flags & 0x1) != 0) {
            originX -= sPlayer.frameOffsetX[frame];
        } else {
            originX += sPlayer.frameOffsetX[frame];
        }
        if ((playerActor.flags & 0x2) != 0) {
            originY -= sPlayer.frameOffsetY[frame];
        } else {
            originY += sPlayer.frameOffsetY[frame];
        }
        // the marker uses the frame offset, the sprite itself does not
        drawMarker(graphics, drawX + originX, drawY + originY + 1);
        // Flag 0x10000 is masked out before the flags reach the sprite draw; the same is done for
        // the target and the partner.
        sPlayer.drawAnimFrame(graphics, playerActor.anim, playerActor.frame, drawX, drawY, playerActor.flags & (~0x10000));
    }

    private static void drawTarget(Graphics graphics) {
        int drawX = ((targetActor.x + camera.x - targetActor.originX) >> 8) + offsetX;
        int drawY = ((targetActor.y + camera.y - targetActor.originY) >> 8) + offsetY;
        // The marker uses the target's raw pixel position, without the camera, origin or offset
        // terms.
        drawMarker(graphics, targetActor.x >> 8, (targetActor.y >> 8) - 5);
        sprites[34].drawAnimFrame(graphics, targetActor.anim, targetActor.frame, drawX, drawY, targetActor.flags & (~0x10000));
    }

    private static void drawPartner(Graphics graphics) {
        // The partner ignores its origin and is drawn 31 pixels to the right of its position.
        int drawX = ((partnerActor.x + camera.x) >> 8) + offsetX + 31;
        int drawY = ((partnerActor.y + camera.y) >> 8) + offsetY;
        sprites[10].drawAnimFrame(graphics, partnerActor.anim, partnerActor.frame, drawX, drawY, partnerActor.flags & (~0x10000));
    }

    private static void drawMarker(Graphics graphics, int drawX, int drawY) {
        sprites[7].setPalette(0);
        sprites[7].drawFrame(graphics, 0, drawX, drawY, 0);
    }

    // column 16: 2 = always, 0 = only for stage type 2, 1 = never for stage type 2
    private static boolean isLevelAvailable(int levelId) {
        // Any value of column 16 other than 0 or 1 also falls through to available.
        if (levelData[levelId][16] == 2) {
            return true;
        }
        if (levelData[levelId][16] == 0 && stageTypes[currentStage] != 2) {
            return false;
        }
        if (levelData[levelId][16] == 1 && stageTypes[currentStage] == 2) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan of all 328 registry slots that skips nulls; it returns the first match or -1.
     */
    public static int indexOfRegistry(int spriteFileId) {
        for (int i = 0; i < 328; i++) {
            if (registry[i] != null && registry[i].resourceId == spriteFileId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans only the first uiCount entries, which addUiActor fills in order.
     */
    public static int indexOfUi(int uiFileId) {
        for (int i = 0; i < uiCount; i++) {
            if (uiActors[i] != null && uiActors[i].resourceId == uiFileId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the whole spawnedActors array, so unused null slots are allowed anywhere in it.
     */
    public static int indexOfActor(int spriteFileId) {
        for (int i = 0; i < spawnedActors.length; i++) {
            if (spawnedActors[i] != null && spawnedActors[i].resourceId == spriteFileId) {
                return i;
            }
        }
        return -1;
    }

    public static void addActor(Actor actor) {
        // Actors added this way always get priority 6.
        insertActorByPriority(actor, (byte) 6);
    }

    // keeps drawList sorted by priority; while deferAdds is set, actors are queued instead
    private static void insertActorByPriority(Actor actor, byte priority) {
        // The priority is stored even when a full list then drops the actor without any signal.
        actor.priority = priority;
        if (deferAdds) {
            if (deferredCount == 50) {
                return;
            }
            deferredActors[deferredCount++] = actor;
        } else {
            if (drawCount == 200) {
                return;
            }
            // The actor takes the first free registry slot. With no free slot it is still placed
            // in drawList, just not in the registry.
            for (int i = 0; i < 328; i++) {
                if (registry[i] == null) {
                    registry[i] = actor;
                    break;
                }
            }
            int insertAt = drawCount;
            // Moving back only past strictly larger priorities keeps equal priorities in insertion
            // order. For example, inserting 6 into [2,6,6,9] puts it at index 3, before the 9.
            while (insertAt > 0 && drawList[insertAt - 1].priority > priority) {
                insertAt--;
            }
            for (int i = drawCount; i > insertAt; i--) {
                drawList[i] = drawList[i - 1];
            }
            drawList[insertAt] = actor;
            drawCount++;
            // drawOrder is reset to the identity order after every insertion.
            for (int i = 0; i < drawCount; i++) {
                drawOrder[i] = i;
            }
        }
    }

    private static void addUiActor(Actor actor) {
        // Holds at most 10 UI actors; further ones are ignored.
        if (uiCount == 10) {
            return;
        }
        uiActors[uiCount] = actor;
        uiCount++;
    }

    private static void addPendingActor(Actor actor) {
        // Holds at most 128 pending actors. Each accepted one is also registered, but only if the
        // registry has a free slot.
        if (pendingCount == 128) {
            return;
        }
        for (int i = 0; i < 328; i++) {
            if (registry[i] == null) {
                registry[i] = actor;
                break;
            }
        }
        pendingActors[pendingCount] = actor;
        pendingCount++;
    }

    // puts the actor into the first empty or inactive slot
    public static void addActorToArray(Actor actor, Actor[] actorArray) {
        // A slot whose actor has state 0 is overwritten. If every slot holds an actor with a
        // nonzero state, the new actor is not stored.
        for (int i = 0; i < actorArray.length; i++) {
            if (actorArray[i] != null && actorArray[i].state != 0) {
                continue;
            }
            actorArray[i] = actor;
            break;
        }
    }
}
