/*
 * Drives the game's menus, confirmation dialogs and startup loading on a MIDP Canvas, with all
 * state kept in static fields. handleCommand takes menu command codes and moves between screens
 * through pushState, popState and setScreen. setPendingChoice stores a question and two answer
 * codes; paintMenu draws them, and handleInput2 moves the two-row cursor and sends the chosen code
 * back into handleCommand. Setting selectedIndex and pendingAction to -1 asks for a repaint, and
 * the paint methods clear them once drawn. loadStage performs one loading step per call, chosen by
 * phase, and paintLoading shows the splash or the progress bar meanwhile. loadResource reads a
 * little-endian chunk table into chunkIndex and chunkData.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {

    public static int frameDelay = 120;
    public static int hudY2 = 160;
    public static final int[] widths = {30, 30, 30};
    /**
     * Set to -1 to ask for a redraw; paintMenu sets it to 0 after drawing, and paintScene tests
     * bit 0x40 and then stores -65 (that is, ~0x40), so the dialog is not redrawn until -1 is set
     * again.
     */
    public static int selectedIndex;
    /**
     * A nonzero value, or phase 0, makes paintScene rebuild backBuffer; it is reset to 0 once the
     * rebuild is done.
     */
    public static int pendingAction;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite caption;
    public static int frameCount;
    public static boolean hasSaveData;
    public static int selectedIndex2 = -1;
    public static boolean paused = false;
    public static int frameDelta = 0;
    private static long startTime = 0L;
    private static long lastTime = -1L;
    /**
     * Offscreen image created in loading step 2 at 132x168; screenGraphics draws into it with a
     * 128x160 clip.
     */
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int frameCounter;
    /**
     * loadStage reads it as the loading step; elsewhere, setting it to 0 forces a full redraw, and
     * paintScene turns -1 into 0.
     */
    public static int phase;
    /**
     * 131074 is 0x20000 | 2, so the entry is command 2 carrying the same 0x20000 bit that case 77
     * toggles; handleCommand masks it off with & 0xffff.
     */
    public static int[] mainMenuItems = {60, 1, 131074, 77, 61, 3, 6, 59, 15, 4, 5, 60, 54};
    /**
     * Case 77 sets or clears bit 0x20000 on entries 1 to length-3 according to difficulty, and
     * leaves the first entry and the last two unchanged.
     */
    public static int[] menuItemIds = {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
    public static int[] equipIds = {3, 7, 11, 14, 53, 54};
    public static int[] screenIds = {6, 45, 46, 47, 53, 54};
    public static int nextScene;
    public static int[] optionItems = {16, 17, 18, 19, 53, 54};
    /**
     * Always compared by reference to the item arrays (equipIds, screenIds, mainMenuItems) to find
     * out which menu is open.
     */
    public static int[] activeSeq;
    public static int cursor;
    public static byte[] pageBuffer = new byte[40];
    public static int cursorY;
    public static int currentPage;
    public static int cursorY2;
    /**
     * Set to 3 by command 54 when cursorY2 is positive.
     */
    public static int cooldown = 0;
    public static int activeLayer = -1;
    public static boolean inDialog;
    public static int cursorX3;
    public static boolean bossDefeated;
    public static boolean controlsEnabled = true;
    public static int coinCount2;
    public static int messageTimer;
    public static int cursorY3;
    public static long elapsedTime;
    public static Image splashImage;
    public static boolean debugMode = false;
    private static int bytesRead = 0;
    public static int focusedItem = -1;
    public static Actor[] actorList;
    public static int secretMode;
    public static short[] dialogChars = new short[128];
    public static int counter;
    public static boolean iconVisible = false;
    public static int holdFrames = 0;
    public static int targetFps = 60;
    public static int healthPoints;
    /**
     * Only its length is used here, as the row count passed to startScreen by command 15.
     */
    public static final int[] optionRows = {334, 339, 334, 347, 350, 353, 355};
    public static int actionTimer;
    public static int bonusTimer2;
    public static int animPhase;
    public static int animDelay;
    public static int animCounter;
    public static int animLimit;
    public static int cellsY;
    public static int choice;
    public static int difficulty;
    public static int difficulty2;
    public static int bgColor;
    public static int animTimer3;
    public static int messageOffset;
    public static int viewY;
    public static int bottomLimit;
    /**
     * Read at index code-78 for command codes 78 to 86, so it needs at least nine entries.
     */
    public static final int[] indexTable;
    public static boolean isPaused;
    public static boolean isMenuOpen;
    public static int selectedCharacter;
    public static int hoverIndex;
    public static boolean fadeIn;
    public static boolean fadeOut;
    public static int currentLevel;
    /**
     * Column 10 of the row for currentLevel is the bonus price that command 384 charges.
     */
    public static final int[][] stageTable;
    /**
     * One purchase counter per level, incremented by command 384 and zeroed by the progress
     * resets.
     */
    public static byte[] itemCounts;
    public static int castTimer;
    /**
     * -1 means no progress, which the reset commands set; handleCommand then starts directly
     * instead of asking for confirmation.
     */
    public static byte currentCategory;
    /**
     * 181 values read in loading step 7 as two-byte little-endian numbers.
     */
    public static short[] frameOffsets;
    public static boolean audioOk;
    /**
     * Bit mask of input that handleInput2 tests in groups: 0x900, 0x404, 0x810000 and 0x4020.
     */
    public static int inputMask;
    public static byte[][] chunkData;
    /**
     * Slot 0 holds count+1 shorts: entry 0 is left at 0, and the last entry gives the byte length
     * of chunkData[0].
     */
    public static short[][] chunkIndex;
    public static String chunkName;
    public static int bonus;
    public static short bonusF;

    /**
     * Bit 0x10000 cancels the command; otherwise only the low 16 bits pick the action, so 0x1004E
     * is ignored while 0x2004E acts like 78. Many actions open a confirmation through
     * setPendingChoice, whose answer codes lead back into this switch.
     */
    private static void handleCommand(int command) {
        // Команды с флагом 0x10000 не обрабатываются
        if ((command & 0x10000) != 0) {
            return;
        }
        int code;
        // Codes 78 to 86 select a character: code 80, for example, uses indexTable[2].
        if ((code = command & 0xffff) >= 78 && code <= 86) {
            selectedCharacter = indexTable[code - 78];
            // With no saved progress, the scene switches at once; otherwise a confirmation with
            // question 27 is shown, where answer 28 (case 28) switches using the stored
            // selectedCharacter and answer 29 cancels.
            if (currentCategory == -1) {
                switchToScene(indexTable[code - 78]);
                resetStats();
                return;
            }
            // The arguments are: question text, lower answer code, upper answer code. The upper
            // answer sits at cursor 0 and is the default.
            setPendingChoice(27, 29, 28);
            return;
        }

        switch (code) {
            case 0:
            case 55:
                setPendingChoice(34, 36, 35);
                return;

            // With no progress, the option menu opens at once; otherwise question 24 asks first,
            // answer 25 wipes progress and starts, and answer 26 cancels.
            case 1:
                if (currentCategory == -1) {
                    pushState();
                    loadItems(optionItems, animPhase + 1);
                    nextScene = 138;
                    setScreen(14);
                    return;
                }
                // Same order as above: question 24, lower answer 26, upper answer 25.
                setPendingChoice(24, 26, 25);
                return;

            case 2:
                pushState();
                // Stores the category before loadTileSet, which runs next.
                difficulty2 = currentCategory;
                isPaused = true;
                isMenuOpen = false;
                loadTileSet();
                hoverIndex = -1;
                setScreen(10);
                selectedIndex = -1;
                pendingAction = -1;
                return;

            case 3:
                pushItems(equipIds);
                return;

            case 4:
                startScreen(1, 0, 4);
                return;

            case 5:
                stopSound();
                setPendingChoice(31, 33, 32);
                return;

            case 6:
                pushState();
                nextScene = 138;
                setScreen(203);
                stopSound();
                return;

            // Переключение звука (on/off)
            case 7:
                // The sound played on switching back on depends on the open menu: 22 when the
                // equipment menu is active, 32 otherwise. phase = 0 repaints the label.
                audioOk = !audioOk;
                if (audioOk) {
                    if (activeSeq == equipIds) {
                        playSound(22);
                    } else {
                        playSound(32);
                    }
                } else {
                    stopSound();
                }
                phase = 0;
                return;

            case 11:
                // Cycles through 0, 1, 2, so 2 wraps back to 0, and then rebuilds the world.
                animPhase++;
                if (animPhase > 2) {
                    animPhase = 0;
                }
                phase = 0;
                resetWorld(true);
                return;

            case 14:
                stopSound();
                // Question 20: answer 21 wipes all progress, answer 22 goes back.
                setPendingChoice(20, 22, 21);
                return;

            case 15:
                startScreen(0, optionRows.length, 15);
                return;

            case 17:
                // Commands 17, 18 and 19 set animPhase directly to 0, 1 and 2.
                animPhase = 0;
                resetGameState();
                return;

            case 18:
                animPhase = 1;
                resetGameState();
                return;

            case 19:
                animPhase = 2;
                resetGameState();
                return;

            // Полный сброс прогресса
            case 21:
                // Same wipe as case 25, but afterwards it returns to the previous screen and shows
                // dialog 23 instead of starting a game.
                difficulty = 1;
                currentCategory = -1;
                for (int i = 0; i < dialogChars.length; i++) {
                    dialogChars[i] = 0;
                }
                bonus = 0;
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = 0;
                }
                resetWorld(true);
                resetInput(10);
                popState();
                showDialog(23, true);
                return;

            case 22:
            // A shared "back" handler: leaving the equipment menu rebuilds the world, and leaving
            // the screenIds menu releases resources and resyncs the grid before the pop.
            case 33:
            case 53:
                if (activeSeq == equipIds) {
                    resetWorld(true);
                }
                if (activeSeq == screenIds) {
                    releaseResources();
                    syncGrid(true);
                }
                resetInput(2);
                popState();
                selectedIndex = -1;
                pendingAction = -1;
                return;

            // Сброс прогресса и начало новой игры
            case 25:
                difficulty = 1;
                currentCategory = -1;
                for (int i = 0; i < dialogChars.length; i++) {
                    dialogChars[i] = 0;
                }
                bonus = 0;
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = 0;
                }
                resetWorld(true);
                loadItems(optionItems, animPhase + 1);
                nextScene = 138;
                setScreen(14);
                return;

            case 26:
            // Cancel answers of the confirmations: pop the dialog and request a redraw.
            case 29:
            case 36:
            case 43:
                popState();
                selectedIndex = -1;
                pendingAction = -1;
                resetInput(0);
                return;

            case 28:
                switchToScene(selectedCharacter);
                resetStats();
                return;

            case 30:
                resetInput(0);
                popState();
                selectedIndex = -1;
                pendingAction = -1;
                return;

            case 32:
                // Answer 32 of question 31 only sets the flag; the dialog stays pushed.
                paused = true;
                return;

            case 35:
                clearSprites();
                setScreen(11);
                pushState();
                return;

            case 38:
                // Commands 38 and 39 differ only in the audio flag; both reset the world and the
                // screen stack and then open screen 1.
                audioOk = true;
                resetWorld(true);
                resetStack();
                setScreen(1);
                return;

            case 39:
                audioOk = false;
                resetWorld(true);
                resetStack();
                setScreen(1);
                return;

            case 40:
                // Question 41: answer 42 applies the change and answer 43 cancels.
                setPendingChoice(41, 43, 42);
                return;

            case 42:
                // Two pops remove both the confirmation and the screen under it before screen 10
                // is opened.
                popState();
                popState();
                bonusF++;
                isPaused = true;
                isMenuOpen = false;
                loadTileSet();
                hoverIndex = -1;
                setScreen(10);
                phase = 0;
                selectedIndex = -1;
                pendingAction = -1;
                return;

            case 45:
                // When animCounter is 3, question 49 comes first: answer 50 clears the three
                // captured frames and counters and opens screen 200, and answer 51 just closes the
                // dialog.
                if (animCounter == 3) {
                    setPendingChoice(49, 51, 50);
                    return;
                }
                pushState();
                setScreen(200);
                iconVisible = false;
                focusedItem = 0;
                return;

            case 46:
                pushState();
                holdFrames = animLimit;
                setScreen(205);
                return;

            case 47:
                // Toggles between 0 and 1: 1-0 is 1 and 1-1 is 0.
                animDelay = 1 - animDelay;
                phase = 0;
                return;

            case 50:
                holdFrames = 0;
                animCounter = 0;
                animLimit = 0;
                CameraCapture.framePixels[0] = null;
                CameraCapture.framePixels[1] = null;
                CameraCapture.framePixels[2] = null;
                setScreen(200);
                return;

            case 51:
                popState();
                return;

            case 54:
                // While cursorY2 is positive, the command only starts a 3-step cooldown.
                if (cursorY2 > 0) {
                    cooldown = 3;
                    return;
                }
                break;

            case 59:
                difficulty2 = currentCategory;
                // A category of -1 (no progress) is replaced by 3 before the tile set loads.
                if (difficulty2 == -1) {
                    difficulty2 = 3;
                }
                loadTileSet();
                fadeOut = true;
                setScreen(12);
                break;

            case 61: {
                stopSound();
                pushState();
                setScreen(21);
                selectedIndex = -1;
                pendingAction = -1;
                getPackedBytes(70);
                Object unused = null;
                // code is 61 on this path, so the boss flag is set, the world reset and the cue
                // played before returning.
                if (code == 61) {
                    bossDefeated = true;
                    resetWorld(true);
                    Assets.playCue("NAČÍTÁM", 0);
                    return;
                }
                break;
            }

            case 77:
                // With 12 entries, i runs from 1 to 9. With difficulty 1, only i = 1 (id 78) is
                // unlocked and ids 79 to 86 stay locked.
                for (int i = 1; i < menuItemIds.length - 2; i++) {
                    if (i < difficulty + 1) {
                        menuItemIds[i] &= ~0x20000;  // Снимаем бит блокировки
                    } else {
                        menuItemIds[i] |= 0x20000;   // Ставим бит блокировки
                    }
                }
                pushItems(menuItemIds);
                return;

            // Покупка улучшения за бонусы
            case 384:
                // The purchase happens only if it is affordable; in every case the dialog is
                // popped and castTimer and fadeIn are cleared afterwards.
                if (bonus >= stageTable[currentLevel][10]) {
                    bonus -= stageTable[currentLevel][10];
                    itemCounts[currentLevel]++;
                    if (currentLevel == 0 || currentLevel == 4) {
                        Actor.gold += 15;
                        // The maximum is raised to the new amount, so the purchase leaves the
                        // value full.
                        Actor.maxGold = Actor.gold;
                    }
                    if (currentLevel == 1 || currentLevel == 8) {
                        Actor.shots += 10;
                    }
                    // Only raises lives to 1 when they are below it; otherwise buying this level
                    // has no effect on lives.
                    if (currentLevel == 2 && Actor.lives < 1) {
                        Actor.lives = 1;
                    }
                    saveState();
                    resetWorld(true);
                }
                popState();
                castTimer = 0;
                fadeIn = false;
                return;

            case 385:
                // Cancels the purchase dialog with the same cleanup as case 384, but without
                // spending.
                popState();
                castTimer = 0;
                fadeIn = false;
                return;

            default:
                break;
        }
    }

    private static void drawBackdrop() {
        // Resets the clip so that an earlier, narrower clip cannot cut the backdrop.
        screenGraphics.setClip(0, 0, 128, 160);

        // Фоновый спрайт 42, если загружен
        if (sprites[42] != null) {
            sprites[42].setFrame(0);
            sprites[42].draw(screenGraphics, 0, 64, 74, 0);
            return;
        }
        // Иначе чёрный фон
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
    }

    private static void updateScene() {
        // Runs on the first main-menu step only: the sound plays once unless debugMode is set, and
        // clearing both flags stops it from repeating.
        if (phase == 1 && activeSeq == mainMenuItems) {
            if (!debugMode && controlsEnabled) {
                playSound(22);
            }
            debugMode = false;
            controlsEnabled = false;
        }
        handleInput();
    }

    private static void refreshScreen() {
        handleInput();
    }

    /**
     * In dialog mode, the game field and the panel are drawn straight into g whenever bit 0x40 of
     * selectedIndex is set. Otherwise the menu is cached in backBuffer and only rebuilt when a
     * redraw is requested. Scroll arrows are drawn on every call in both modes.
     */
    private static void paintScene(Graphics g) {
        if (phase == -1) {
            phase = 0;
        }
        if (inDialog) {
            g.setClip(0, 0, 128, 160);

            if ((selectedIndex & 0x40) != 0) {
                // Игровое поле как фон диалога
                drawMap(g);
                drawSprites(g);
                drawSprites2(g);
                advanceAnimation();
                drawEffects(g);

                selectedIndex = -65;

                g.setClip(0, 0, 128, 160);

                g.setColor(bgColor);
                g.fillRect(0, 0, 128, 0);
                g.fillRect(0, 160, 128, 0);

                int borderColor = 0;
                // Centers the 100-pixel panel in the view: with viewY 0 and bottomLimit 160,
                // dialogY is 30 and the title bar starts at -2.
                int dialogY = viewY + (bottomLimit - 100) / 2;
                drawBannerBar(g, dialogY - 32, 31, -3004672, -181746, 0xFFFFFF);
                drawBannerBar(g, dialogY, 100, -847151431, -843467302, 0xFFFFFF);

                // Заголовок диалога
                font.setFrame(0);
                font.drawText(getPackedBytes(55), 64, dialogY - 16, 3);

                drawMenu2(g);
                drawFooter(g);
            }
        }
        else {
            // Перерисовываем буфер, если что-то изменилось
            if (pendingAction != 0 || phase == 0) {
                drawBackdrop();
                drawMenu2(screenGraphics);
                drawFooter(screenGraphics);
                pendingAction = 0;
            }
            // Anchor 0x14 is Graphics.TOP | LEFT, so the buffer is copied to the screen origin.
            g.drawImage(backBuffer, 0, 0, 0x14);
        }

        g.setClip(0, 0, 128, 160);
        drawCursor(g);

        // Стрелки прокрутки, если пунктов больше, чем помещается на экране
        if (currentPage > cursorY) {
            // Rows are 14 pixels apart. With cursorY 5, menuHeight is 56 and contentTopY is
            // 93-28-14 = 51, so the arrows sit at y 57 and 129.
            int menuHeight = (cursorY - 1) * 14;
            int contentTopY = 93 - menuHeight / 2 - 14;
            if (inDialog) {
                contentTopY = viewY + bottomLimit / 2 - menuHeight / 2 - 14;
            }

            // Each arrow frame is held for 3 ticks. With a sequence length of 4 the cycle is 12,
            // and frameCounter 7 gives frame 7 % 12 / 3 = 2.
            int totalAnimLength = sprites[8].getSequenceLength(2) * 3;
            int activeFrame = frameCounter % totalAnimLength / 3;

            if (inDialog) {
                g.setColor(-847151431);
                // Panel-colored patches behind the arrows, so the frames do not smear over earlier
                // ones.
                g.fillRect(59, contentTopY + 14 - 8 - 6, 10, 10);
                g.fillRect(59, contentTopY + 14 + menuHeight + 8 + 10, 10, 8);
                sprites[8].drawFrame(g, 4, activeFrame, 64, contentTopY + 14 - 8, 0);
                sprites[8].drawFrame(g, 5, activeFrame, 64, contentTopY + 14 + menuHeight + 8 + 10, 0);
                return;
            }
            sprites[8].drawFrame(g, 4, activeFrame, 64, contentTopY + 14 - 8, 0);
            sprites[8].drawFrame(g, 5, activeFrame, 64, contentTopY + 14 + menuHeight + 8, 0);
        }
    }

    private static void setPendingChoice(int coinCount2, int cursorY3, int messageTimer) {
        // The fields must be set before setScreen(5) so that paintMenu and handleInput2 see the
        // new question and answers.
        GameMain.messageTimer = messageTimer;
        GameMain.cursorY3 = cursorY3;
        GameMain.coinCount2 = coinCount2;
        pushState();
        setScreen(5);
        selectedIndex = -1;
        pendingAction = -1;
    }

    // Окно подтверждения с двумя вариантами ответа
    private static void paintMenu(Graphics g) {
        // With fadeIn, translucent panels are drawn over the cached backBuffer; otherwise the
        // screen is cleared to black first. Either way, drawing happens only while selectedIndex
        // is nonzero.
        if (fadeIn) {
            if (selectedIndex != 0) {
                g.setClip(0, 0, 128, 160);
                g.drawImage(backBuffer, 0, 0, 0);

                Sprite.paintBackdrop(g);
                g.setClip(0, 0, 128, 160);

                int fh = font.getLineSpacing();

                fillGradientRectAlpha(g, 1, 40, 126, 82, -847151431, -843467302);

                // Текст вопроса
                byte[] mtext = getPackedBytes(coinCount2);
                font.setFrame(0);
                font.spacing = 3;
                short[] lines = font.decodeLayout(mtext, 128);
                int lh = fh + font.spacing;
                int lineCount = lines[0];
                // The band is two lines taller than the text. With 2 lines and lh 12 it is 48 high
                // and spans y 16 to 64, centered on y 40.
                int h = (lineCount + 2) * lh;
                fillGradientRectAlpha(g, 1, 40 - (h >> 1), 126, h, -3004672, -181746);
                g.setColor(-1);
                g.drawLine(1, 40 - (h >> 1), 126, 40 - (h >> 1));
                g.drawLine(1, 40 + (h >> 1), 126, 40 + (h >> 1));
                font.drawTextLines(mtext, lines, 64, 40, 0, -1, 3);

                // Выделение выбранного варианта
                fillGradientRectAlpha(g, 1, 80 + cursor * 16, 126, 16, -3004672, -181746);
                g.setColor(-1);
                g.drawLine(1, 80 + cursor * 16, 126, 80 + cursor * 16);
                g.drawLine(1, 80 + (cursor + 1) * 16, 126, 80 + (cursor + 1) * 16);

                // Рамка окна
                g.drawLine(0, 40 - (h >> 1), 0, 122);
                g.drawLine(127, 40 - (h >> 1), 127, 122);
                g.drawLine(0, 122, 127, 122);

                // Варианты ответа
                caption.setFrame(0);
                caption.drawText(getPackedBytes(messageTimer), 64, 88, 3);
                caption.drawText(getPackedBytes(cursorY3), 64, 104, 3);
                drawSoftKeys(g, 60, 54);

                // Drawn once; handleInput2 sets -1 again when the cursor moves.
                selectedIndex = 0;
            }
        } else {
            if (selectedIndex != 0) {
                Sprite.paintBackdrop(g);
                g.setClip(0, 0, 128, 160);

                int fh = font.getLineSpacing();

                g.setColor(0);
                g.fillRect(0, 0, 128, 160);

                // Текст вопроса
                byte[] ftext = getPackedBytes(coinCount2);
                font.setFrame(0);
                font.spacing = 3;
                short[] lines = font.decodeLayout(ftext, 128);
                int lh = fh + font.spacing;
                int lineCount = lines[0];
                // Three extra lines instead of two, because there is no frame here and the band
                // fills the full width.
                int h = (lineCount + 3) * lh;

                fillGradientRectAlpha(g, 0, 40 - (h >> 1), 128, h, -3004672, -181746);
                g.setColor(-1);
                g.drawLine(0, 40 - (h >> 1), 128, 40 - (h >> 1));
                g.drawLine(0, 40 + (h >> 1), 128, 40 + (h >> 1));
                font.drawTextLines(ftext, lines, 64, 41, 0, -1, 3);

                // Выделение выбранного варианта
                fillGradientRectAlpha(g, 0, 80 + cursor * 16, 128, 16, -3004672, -181746);
                g.setColor(-1);
                g.drawLine(0, 80 + cursor * 16, 128, 80 + cursor * 16);
                g.drawLine(0, 80 + (cursor + 1) * 16, 128, 80 + (cursor + 1) * 16);

                // Варианты ответа
                caption.setFrame(0);
                caption.drawText(getPackedBytes(messageTimer), 64, 88, 3);
                caption.drawText(getPackedBytes(cursorY3), 64, 104, 3);
                drawSoftKeys(g, 60, 54);

                selectedIndex = 0;
            }
        }
    }

    /**
     * The cursor has only two positions and wraps both ways. A confirm bit in inputMask plays
     * sound 3 and runs the code of the highlighted answer: messageTimer for cursor 0, cursorY3 for
     * cursor 1.
     */
    private static void handleInput2() {
        if ((inputMask & 0x900) != 0) {
            playSound(13);
            cursor++;
            if (cursor > 1) {
                cursor = 0;
            }
            selectedIndex = -1;
            pendingAction = -1;
            return;
        }
        if ((inputMask & 0x404) != 0) {
            playSound(13);
            cursor--;
            if (cursor < 0) {
                cursor = 1;
            }
            selectedIndex = -1;
            pendingAction = -1;
            return;
        }
        if ((inputMask & 0x810000) == 0 && (inputMask & 0x4020) == 0) {
            return;
        }
        playSound(3);
        handleCommand(cursor == 0 ? messageTimer : cursorY3);
    }

    // Пошаговая загрузка ресурсов; шаг задаётся phase
    private static void loadStage() {
        // Each call performs only the step named by phase; the caller must advance phase between
        // calls.
        switch (phase) {
            case 0:
                return;
            case 1:
                // Failure is ignored, which leaves splashImage null, so paintLoading shows only
                // white.
                try {
                    splashImage = Image.createImage("/g");
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 2:
                try {
                    backBuffer = Image.createImage(132, 168);
                    screenGraphics = backBuffer.getGraphics();
                    screenGraphics.setClip(0, 0, 128, 160);
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 3:
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(0, 0, 128, 160);
                // Anchor 3 is HCENTER | VCENTER, so the splash is centered on the 128x160 screen
                // and dropped once it has been copied into the buffer.
                screenGraphics.drawImage(splashImage, 64, 80, 0x3);
                splashImage = null;
                updateBonusTimer();
                elapsedTime = System.currentTimeMillis();
                return;
            case 4:
                // One array shared with Actor, so sprites loaded here are visible there too.
                sprites = new Sprite[47];
                Actor.sprites = sprites;
                // focusedItem counts loading steps for drawProgressStep; each later step
                // increments it, and the final step sets it to -1.
                focusedItem = 0;
                syncProgress(false);
                syncGrid(false);
                return;
            case 5: {
                focusedItem++;
                loadPack("/d12", false);
                clearResources();
                return;
            }
            case 6: {
                focusedItem++;
                loadPack("/d1", true);
                sprites[40] = new Sprite();
                font = sprites[40];
                // Chunk 0 of the pack becomes the font and chunk 1 the caption sprite.
                font.load(readResource(0), 0);
                sprites[41] = new Sprite();
                caption = sprites[41];
                caption.load(readResource(1), 0);
                return;
            }
            case 7: {
                focusedItem++;
                frameOffsets = new short[181];
                int pos = 0;
                byte[] data = readResource(5);
                for (int i = 0; i < 181; i++) {
                    // Low byte first: the bytes 0x34, 0x12 give 0x1234.
                    frameOffsets[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                clearResources();
                loadPack("/d2", true);
                return;
            }
            case 8:
                focusedItem++;
                sprites[42] = new Sprite();
                sprites[42].load(readResource(0), 0);
                if (isUnlockedId(42)) {
                    sprites[42].setBounds(0, 0, -1, -1);
                }
                clearResources();
                return;
            default: {
                // Заставка держится не менее трёх секунд
                long currentTime;
                // Also finishes if the clock went backwards, so a clock change cannot hold the
                // splash on screen forever.
                if ((currentTime = System.currentTimeMillis()) < elapsedTime || currentTime - elapsedTime > 3000L) {
                    focusedItem = -1;
                    loadResource("/s");
                    clearResources();
                    // caption shares the font's glyph table instead of building its own.
                    font.charIndex = buildIndexTable();
                    caption.charIndex = font.charIndex;
                    setScreen(101);
                }
                return;
            }
        }
    }

    // Таблица перевода кода символа в номер глифа (-1 — глифа нет)
    private static byte[] buildIndexTable() {
        byte[] result = new byte[256];
        byte[] data;
        // The position of each byte in packed string 436 becomes its glyph number. Data {65, 66}
        // gives result[65]=0 and result[66]=1; a later duplicate overwrites an earlier one.
        int count = (data = getPackedBytes(436)).length;
        for (int i = 0; i < 256; i++) {
            result[i] = -1;
        }
        for (int i = 0; i < count; i++) {
            result[data[i] & 255] = (byte) i;
        }
        return result;
    }

    // Читает таблицу чанков из ресурса JAR по пути path
    private static boolean loadResource(String path) {
        clearResources();
        chunkName = path;
        try {
            updateBonusTimer();
            // The lookup goes through the String class, so path is resolved as an absolute
            // resource path. Any exception, including a missing resource, returns false.
            InputStream in = "a".getClass().getResourceAsStream(path);
            updateBonusTimer();
            readChunkTable(in);
            in.close();
            updateBonusTimer();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Читает число чанков, их смещения и сами данные
    // Числа хранятся в little-endian формате
    private static int readChunkTable(InputStream in) {
        int count = 0;
        try {
            count = readInt32(in);
            chunkIndex[0] = new short[count + 1];
            for (int k = 1; k < count + 1; k++) {
                chunkIndex[0][k] = (short) readInt32(in);
            }
            chunkData[0] = new byte[chunkIndex[0][count]];
            readFully(in, chunkData[0], 0, chunkData[0].length);
        } catch (Exception ignored) {
        }
        // Returns the bytes consumed: the data plus 4 bytes for the count and for each offset.
        // With count 3 and 100 data bytes that is 100 + 16 = 116.
        return chunkData[0].length + (count + 1 << 2);
    }

    // Читает 4-байтное int-число (little-endian)
    private static int readInt32(InputStream data) throws Exception {
        // Java evaluates the operands left to right, so the first byte read lands in the lowest
        // position: 0x10 0x00 0x00 0x00 gives 16.
        return readUnsignedByte(data) & 255
                | (readUnsignedByte(data) & 255) << 8
                | ((readUnsignedByte(data) & 255) << 16
                | (readUnsignedByte(data) & 255) << 24);
    }

    // Читает один байт; возвращает -1 при окончании потока
    private static int readUnsignedByte(InputStream input) throws Exception {
        int value;
        // Only bytes actually returned are counted; end of stream passes -1 through.
        if ((value = input.read()) >= 0) {
            bytesRead++;
        }
        return value;
    }

    // Читает remaining байт из потока в buffer начиная с offset
    private static int readFully(InputStream input, byte[] buffer, int offset, int remaining) {
        int readOffset = offset;
        int position = remaining;
        try {
            while (position > 0) {
                int read = input.read(buffer, readOffset, position);
                position -= read;
                readOffset += read;
            }
        } catch (Exception ignored) {
        }
        // The counter and the return value both use the requested length.
        bytesRead += remaining;
        return remaining;
    }

    /**
     * Up to step 2 the splash (or plain white) is painted directly, because backBuffer may not
     * exist yet. Afterwards the progress bar is drawn into the buffer and the buffer is copied to
     * the screen.
     */
    private static void paintLoading(Graphics g) {
        if (phase <= 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 160);
            if (splashImage != null) {
                g.drawImage(splashImage, 64, 80, 0x3);
                return;
            }
        } else {
            drawProgressStep(screenGraphics, 140, focusedItem, 4);
            g.drawImage(backBuffer, 0, 0, 0x14);
        }
    }
}
