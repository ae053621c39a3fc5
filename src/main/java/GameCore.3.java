/*
 * A Canvas that keeps the game's shared state in static fields and drives its menus, confirmation
 * dialogs and start-up loading. handleCommand takes menu command codes and turns them into state
 * changes through pushState, setState and popState, settings toggles and saves. setSceneArgs and
 * handleInput2 build and answer two-choice dialogs whose answers are fed back into handleCommand.
 * The paint methods draw into a 176x220 area, often through the shared backBuffer. Setting
 * selectedIndex and paintState to -1 asks for a full redraw. loadNextStep runs one loading step
 * per value of stateTimer and ends by reading the packed "/s" resource through readStreamData into
 * spriteBlobs[0] and spriteOffsets[0].
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field shown is static, so all the methods here read and write one shared set of values
 * rather than per-instance state.
 */
public final class GameCore extends Canvas implements Runnable {
    public static final int baseScore;
    public static final int[] tileWidths;
    /**
     * Set to -1 to force a repaint. paintScreen redraws the in-game menu only while bit 0x40 is
     * set, and -1 has every bit set. Afterwards it stores -65, which is ~0x40, so only that bit is
     * cleared.
     */
    public static int selectedIndex;
    /**
     * Outside the game, any value other than 0 makes paintScreen rebuild backBuffer; paintScreen
     * then resets it to 0.
     */
    public static int paintState;
    public static SpriteFont[] sprites;
    public static SpriteFont textFont;
    public static SpriteFont smallFont;
    public static int frameCount;
    public static boolean loaded;
    public static String appProperty;
    public static int bonusCount;
    public static int lastKey2;
    public static boolean exitRequested;
    public static int frameDelta;
    private static long startTime;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int animTick;
    public static int stateTimer;
    public static int pendingAction2;
    /**
     * codes, mainMenu and menuScript are compared by reference against currentFlags to tell which
     * menu is on screen.
     */
    public static int[] codes;
    public static int[] mapFlags;
    public static int[] mainMenu;
    public static int[] menuScript;
    public static int creditsY;
    public static int[] gameFlags;
    /**
     * Holds command words; handleCommand(currentFlags[menuCursor]) runs the highlighted entry.
     */
    public static int[] currentFlags;
    public static int menuCursor;
    public static byte[] scratchBytes;
    public static int lineCount;
    public static int rowCount;
    public static int pageIndex;
    public static int inputLock;
    public static int pendingLoads;
    public static boolean inGameFlag;
    public static int coinCount2;
    public static boolean forceRedraw;
    public static int alphaStep;
    public static int bottomRowId;
    public static boolean gameOver;
    public static int cursorX2;
    public static int choiceYes;
    public static int blinkTimer;
    public static long loadStartMillis;
    public static Image splashImage;
    public static boolean confirmed;
    private static int bytesRead;
    public static int loadStep;
    public static byte[] itemData;
    public static int cameraX2;
    public static int cameraY;
    public static short[] flagTable;
    public static VideoCapture resources;
    public static boolean finishedFlag;
    public static int fuelLevel;
    public static int hudScale;
    public static int menuType;
    /**
     * Its length sets how many entries case 20 passes to initMenu.
     */
    public static final int[] itemCostTable;
    public static int itemCount2;
    public static int scrollOffset;
    public static int cursorIndex;
    public static int heroX;
    public static int animStep;
    public static int animTimer;
    public static int energy;
    public static int maxLevel;
    public static int currentLevel;
    public static int backgroundColor;
    public static int dialogState;
    public static int animOffset;
    public static int fireCooldown;
    public static int attackTimer;
    public static int boardWidth;
    /**
     * Maps command codes 84 to 96 to the button values; index is code minus 84.
     */
    public static final int[] buttonCodes;
    public static boolean pendingReload;
    public static boolean menuOpen;
    public static int selectedButton;
    public static int pendingIndex;
    public static boolean actionPending;
    public static boolean flagWon;
    public static int currentLevel2;
    /**
     * Column 10 of each row holds the coin cost that case 393 charges for item currentLevel2.
     */
    public static final int[][] keyMap;
    public static byte[] completedFlags;
    public static int phaseId;
    public static short[][] cellBuckets;
    public static byte extraFlag;
    public static short[] curveTable;
    public static boolean hasBonusA;
    public static boolean hasBonusB;
    public static int dragOffset;
    public static int inputFlags;
    public static byte[][] spriteBlobs;
    public static short[][] spriteOffsets;
    public static String resourcePath;
    public static int coinsEarned;
    public static int coins;
    public static short bonusRank;

    /**
     * Bit 0x10000 marks a command that is ignored; the low 16 bits carry the code. Many codes open
     * a confirmation through setSceneArgs(text, second, first). The dialog's answers are
     * themselves codes that come back here through handleInput2, so related cases form pairs, such
     * as 32/34/33, 29/31/30 and 36/38/37.
     */
    private static void handleCommand(int command) {
        if ((command & 0x10000) != 0) {
            return;
        }
        int code;
        // Thirteen codes share one path. For example, code 86 selects buttonCodes[2]. With no
        // saved progress (extraFlag == -1) the level restarts at once. Otherwise the choice is
        // kept in selectedButton so that answer 33 can restart it later.
        if ((code = command & 0xffff) >= 84 && code <= 96) {
            selectedButton = buttonCodes[code - 84];
            if (extraFlag == -1) {
                restartLevel(buttonCodes[code - 84]);
                resetTimers();
                return;
            }
            setSceneArgs(32, 34, 33);
            return;
        }
        switch (code) {
            case 0:
            case 60:
                setSceneArgs(39, 41, 40);
                return;
            // A new game starts straight away when there is no progress to lose. Otherwise answer
            // 30 wipes progress first and answer 31 backs out.
            case 1:
                if (extraFlag == -1) {
                    pushState();
                    loadLevel(gameFlags, cursorIndex + 1);
                    creditsY = 186;
                    setState(14);
                    return;
                }
                setSceneArgs(29, 31, 30);
                return;
            case 2:
                // Continues from the saved level held in extraFlag. pendingIndex, selectedIndex
                // and paintState are reset so state 10 starts with nothing selected and a full
                // redraw.
                pushState();
                currentLevel = extraFlag;
                pendingReload = true;
                menuOpen = false;
                loadBackground();
                pendingIndex = -1;
                setState(10);
                selectedIndex = -1;
                paintState = -1;
                return;
            case 3:
                showMenu(mainMenu);
                return;
            case 4:
                initMenu(1, 0, 4);
                return;
            case 5:
                {
                    // dragOffset is captured before stopSound and written back after it when it
                    // was non-negative. The dialog's answer 37 sets exitRequested and answer 38
                    // pops back.
                    int index = -1;
                    if (dragOffset >= 0) {
                        index = dragOffset;
                    }
                    stopSound();
                    if (index >= 0) {
                        dragOffset = index;
                    }
                    setSceneArgs(36, 38, 37);
                    return;
                }
            case 6:
                pushState();
                creditsY = 186;
                setState(203);
                stopSound();
                return;
            // Zeroing stateTimer makes the non-game branch of paintScreen rebuild the back buffer,
            // so the toggled option shows at once. The sound played when switching on depends on
            // whether the main menu is the one showing.
            case 12:
                hasBonusA = !hasBonusA;
                if (hasBonusA) {
                    if (currentFlags == mainMenu) {
                        playSound(22);
                    } else {
                        playSound(3);
                    }
                } else {
                    stopSound();
                }
                stateTimer = 0;
                return;
            case 14:
                hasBonusB = !hasBonusB;
                if (hasBonusB) {
                    playSound(-2);
                }
                stateTimer = 0;
                saveGame(true);
                return;
            case 16:
                // Cycles through 0, 1, 2 and back to 0, and the choice is saved immediately.
                cursorIndex++;
                if (cursorIndex > 2) {
                    cursorIndex = 0;
                }
                stateTimer = 0;
                saveGame(true);
                return;
            case 19:
                stopSound();
                setSceneArgs(25, 27, 26);
                return;
            case 20:
                // Opens a menu with one entry per item in itemCostTable.
                initMenu(0, itemCostTable.length, 20);
                return;
            case 22:
                cursorIndex = 0;
                resetGame();
                return;
            case 23:
                cursorIndex = 1;
                resetGame();
                return;
            case 24:
                cursorIndex = 2;
                resetGame();
                return;
            case 26:
                // Wipes all progress: level 1, no saved level, no flags, no earned coins, nothing
                // bought. Then the state is popped and screen 28 is entered.
                maxLevel = 1;
                extraFlag = -1;
                for (int index = 0; index < flagTable.length; index++) {
                    flagTable[index] = 0;
                }
                coinsEarned = 0;
                for (int index = 0; index < completedFlags.length; index++) {
                    completedFlags[index] = 0;
                }
                saveGame(true);
                setKeyMode(10);
                popState();
                enterScreen(28, true);
                return;
            case 27:
            // Leaving a menu saves settings from the main menu, and releases and persists records
            // from menuScript. Only code 58 resumes sound; 27 and 38 break out after the shared
            // cleanup.
            case 38:
            case 58:
                if (currentFlags == mainMenu) {
                    saveGame(true);
                }
                if (currentFlags == menuScript) {
                    releaseResources();
                    persistRecords(true);
                }
                setKeyMode(2);
                popState();
                selectedIndex = -1;
                paintState = -1;
                if (code != 38 && code != 27) {
                    resumeSound();
                    return;
                }
                break;
            case 30:
                // Same progress wipe as case 26, but it goes straight into a new game the same way
                // case 1 does.
                maxLevel = 1;
                extraFlag = -1;
                for (int index = 0; index < flagTable.length; index++) {
                    flagTable[index] = 0;
                }
                coinsEarned = 0;
                for (int index = 0; index < completedFlags.length; index++) {
                    completedFlags[index] = 0;
                }
                saveGame(true);
                loadLevel(gameFlags, cursorIndex + 1);
                creditsY = 186;
                setState(14);
                return;
            case 31:
            // The "no" answers of the confirmations; popState goes back to the screen under the
            // dialog.
            case 34:
            case 41:
            case 48:
                popState();
                selectedIndex = -1;
                paintState = -1;
                setKeyMode(0);
                return;
            case 33:
                // The "yes" answer of the 32/34/33 dialog, reusing the button stored when the
                // dialog was opened.
                restartLevel(selectedButton);
                resetTimers();
                return;
            case 35:
                setKeyMode(0);
                popState();
                selectedIndex = -1;
                paintState = -1;
                resumeSound();
                return;
            case 37:
                exitRequested = true;
                return;
            case 40:
                clearAllLists();
                setState(11);
                pushState();
                return;
            case 43:
                hasBonusA = true;
                saveGame(true);
                resetStack();
                setState(1);
                return;
            case 44:
                hasBonusA = false;
                saveGame(true);
                resetStack();
                setState(1);
                return;
            case 45:
                setSceneArgs(46, 48, 47);
                return;
            case 47:
                // Pops twice to drop both the dialog and the screen beneath it before starting
                // state 10 again with bonusRank raised by one.
                popState();
                popState();
                bonusRank++;
                pendingReload = true;
                menuOpen = false;
                loadBackground();
                pendingIndex = -1;
                setState(10);
                stateTimer = 0;
                selectedIndex = -1;
                paintState = -1;
                return;
            case 50:
                // When animStep is 3 a confirmation is asked first. Its answer 55 clears fuel,
                // animation and the three VideoCapture frames before entering state 200, and
                // answer 56 pops back.
                if (animStep == 3) {
                    setSceneArgs(54, 56, 55);
                    return;
                }
                pushState();
                setState(200);
                finishedFlag = false;
                loadStep = 0;
                return;
            case 51:
                pushState();
                fuelLevel = animTimer;
                setState(205);
                return;
            case 52:
                // Flips heroX between 0 and 1.
                heroX = 1 - heroX;
                stateTimer = 0;
                return;
            case 55:
                fuelLevel = 0;
                animStep = 0;
                animTimer = 0;
                VideoCapture.frames[0] = null;
                VideoCapture.frames[1] = null;
                VideoCapture.frames[2] = null;
                setState(200);
                return;
            case 56:
                popState();
                return;
            case 59:
                // Re-enters handleCommand with the command of the highlighted entry, but only when
                // pageIndex is above 0.
                if (pageIndex > 0) {
                    handleCommand(currentFlags[menuCursor]);
                    return;
                }
                break;
            case 64:
                // With no saved level, level 5 is used.
                currentLevel = extraFlag;
                if (currentLevel == -1) {
                    currentLevel = 5;
                }
                loadBackground();
                flagWon = true;
                setState(12);
                break;
            case 67:
                {
                    stopSound();
                    pushState();
                    setState(21);
                    selectedIndex = -1;
                    paintState = -1;
                    byte[] levelBytes = getSpriteBytes(76);
                    if (code == 67) {
                        forceRedraw = true;
                        saveGame(true);
                        Sound.play(bytesToString(levelBytes, 0, levelBytes.length), 0);
                        return;
                    }
                    break;
                }
            case 83:
                // Unlock entries up to the highest reached level, lock the rest
                for (int index = 1; index < mapFlags.length - 2; index++) {
                    if (index < maxLevel + 1) {
                        mapFlags[index] &= ~0x20000;
                    } else {
                        mapFlags[index] |= 0x20000;
                    }
                }
                showMenu(mapFlags);
                return;
            case 393:
                // The purchase goes through only when coinsEarned covers the cost, which is then
                // taken from both coinsEarned and coins. completedFlags counts purchases per item.
                if (coinsEarned >= keyMap[currentLevel2][10]) {
                    coinsEarned -= keyMap[currentLevel2][10];
                    coins -= keyMap[currentLevel2][10];
                    completedFlags[currentLevel2]++;
                    if (currentLevel2 == 0 || currentLevel2 == 11) {
                        // Items 0 and 11 raise baseSpeed by 15 and refill health to it. Items 1
                        // and 12 add 10 to bonus.
                        Actor.baseSpeed += 15;
                        Actor.health = Actor.baseSpeed;
                    }
                    if (currentLevel2 == 1 || currentLevel2 == 12) {
                        Actor.bonus += 10;
                    }
                    // maxPower is only ever raised here, never lowered. Item 6 also forces
                    // completedFlags[4] to 2.
                    if (currentLevel2 == 2 && Actor.maxPower < 1) {
                        Actor.maxPower = 1;
                    }
                    if (currentLevel2 == 4 && Actor.maxPower < 2) {
                        Actor.maxPower = 2;
                    }
                    if (currentLevel2 == 6) {
                        completedFlags[4] = 2;
                        if (Actor.maxPower < 3) {
                            Actor.maxPower = 3;
                        }
                    }
                    saveScores();
                    saveGame(true);
                }
                // Whether or not the purchase succeeded, the shop dialog closes and phaseId and
                // actionPending are cleared.
                popState();
                phaseId = 0;
                actionPending = false;
                return;
            case 394:
                popState();
                phaseId = 0;
                actionPending = false;
                return;
            default:
                break;
        }
    }

    /**
     * The clip is reset first because earlier drawing may have narrowed it. Sprite 41 is created
     * in loading step 8; until then the screen is filled with black instead.
     */
    private static void drawBackground() {
        screenGraphics.setClip(0, 0, 176, 220);
        if (sprites[41] != null) {
            sprites[41].setFrame(0);
            sprites[41].drawCellParts(screenGraphics, 0, 88, 120, 0);
            return;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
    }

    private static void updateTick() {
        // Runs once on the first tick of the codes menu. It plays sound 22 when gameOver is set
        // and confirmed is not, then clears both flags so it does not repeat.
        if (stateTimer == 1 && currentFlags == codes) {
            if (!confirmed && gameOver) {
                playSound(22);
            }
            confirmed = false;
            gameOver = false;
        }
        handleInput();
    }

    private static void updateIdle() {
        handleInput();
    }

    /**
     * In game, the menu is drawn straight over the live scene, only while bit 0x40 of
     * selectedIndex is set. Otherwise the menu is built into backBuffer only when asked for, and
     * the buffer is copied every frame. Cursor row and scroll arrows are drawn every call in both
     * cases.
     */
    private static void paintScreen(Graphics graphics) {
        if (stateTimer == -1) {
            stateTimer = 0;
        }
        if (inGameFlag) {
            graphics.setClip(0, 0, 176, 220);
            if ((selectedIndex & 0x40) != 0) {
                renderMap(graphics);
                drawActors(graphics);
                paintActors(graphics);
                refreshHud();
                drawOverlay(graphics);
                selectedIndex = -65;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, 176, 0);
                graphics.fillRect(0, 220, 176, 0);
                int pad = 0;
                // Centres the 126-pixel panel in boardWidth, shifted by attackTimer. For example,
                // boardWidth 220 and attackTimer 0 give baseY 47; the 31-pixel title panel starts
                // at 15 and its text is centred at 31.
                int baseY = attackTimer + (boardWidth - 126) / 2;
                drawPanel(graphics, baseY - 32, 31, -3004672, -181746, 16777215);
                drawPanel(graphics, baseY, 126, -847151431, -843467302, 16777215);
                textFont.setFrame(0);
                textFont.drawText(getSpriteBytes(60), 88, baseY - 16, 3);
                drawRows(graphics);
                drawStatus(graphics);
            }
        } else {
            if (paintState != 0 || stateTimer == 0) {
                drawBackground();
                drawRows(screenGraphics);
                drawStatus(screenGraphics);
                paintState = 0;
            }
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        graphics.setClip(0, 0, 176, 220);
        drawCursorRow(graphics);
        // Scroll arrows when there are more rows than fit on screen
        if (rowCount > lineCount) {
            // Rows are 13 pixels apart. For example, lineCount 5 gives lineTotal 52, and out of
            // game baseY is 128 - 26 - 13 = 89, which puts the arrows at y 94 and 162.
            int lineTotal = (lineCount - 1) * 13;
            int baseY = 128 - lineTotal / 2 - 13;
            if (inGameFlag) {
                baseY = attackTimer + boardWidth / 2 - lineTotal / 2 - 13;
            }
            // Dividing animTick modulo arrowStep by 3 advances the arrow cell once every three
            // ticks and wraps after getRowWidth(2) steps.
            int arrowStep = sprites[8].getRowWidth(2) * 3;
            if (inGameFlag) {
                // The in-game path copies no back buffer, so a patch is filled behind each arrow
                // to cover its previous frame.
                graphics.setColor(-847151431);
                graphics.fillRect(83, baseY + 13 - 14 - 6, 10, 10);
                graphics.fillRect(83, baseY + 13 + lineTotal + 14 + 10, 10, 8);
                sprites[8].drawCell(graphics, 5, animTick % arrowStep / 3, 88, baseY + 13 - 14, 0);
                sprites[8].drawCell(graphics, 4, animTick % arrowStep / 3, 88, baseY + 13 + lineTotal + 14 + 10, 0);
                return;
            }
            sprites[8].drawCell(graphics, 5, animTick % arrowStep / 3, 88, baseY + 13 - 14 + 6, 0);
            sprites[8].drawCell(graphics, 4, animTick % arrowStep / 3, 88, baseY + 13 + lineTotal + 14 - 6, 0);
        }
    }

    /**
     * xArg becomes the message text, yArg the first answer and zArg the second. handleInput2 sends
     * yArg when menuCursor is 0 and zArg when it is 1. The current state is pushed so that
     * popState in an answer returns to it.
     */
    private static void setSceneArgs(int xArg, int zArg, int yArg) {
        choiceYes = yArg;
        blinkTimer = zArg;
        cursorX2 = xArg;
        pushState();
        setState(5);
        selectedIndex = -1;
        paintState = -1;
    }

    private static void paintPreview(Graphics graphics) {
        // Redraws only when selectedIndex is nonzero or bonusCount is 1, then sets selectedIndex
        // to 0 so later frames skip the work. With actionPending set, the dialog is drawn over the
        // backBuffer snapshot instead of on black.
        if (actionPending) {
            if (selectedIndex != 0 || bonusCount == 1) {
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(backBuffer, 0, 0, 0);
                SpriteFont.setGraphics(graphics);
                graphics.setClip(0, 0, 176, 220);
                int lineHeight = textFont.getLineHeight();
                drawFrame(graphics, 1, 75, 174, 92, -847151431, -843467302);
                byte[] textBytes = getSpriteBytes(cursorX2);
                textFont.setFrame(0);
                textFont.lineSpacing = 4;
                short[] lineWidths;
                // wrapLines returns the line count in element 0. Two extra lines of padding are
                // added. For example, 3 lines with lineHeight 10 and spacing 4 give 5 * 14 = 70, a
                // box from y 40 to 110, where the answer rows begin.
                int blockHeight = ((lineWidths = textFont.wrapLines(textBytes, 176))[0] + 2) * (textFont.lineSpacing + lineHeight);
                drawFrame(graphics, 1, 75 - (blockHeight >> 1), 174, blockHeight, -3004672, -181746);
                graphics.setColor(-1);
                graphics.drawLine(1, 75 - (blockHeight >> 1), 174, 75 - (blockHeight >> 1));
                graphics.drawLine(1, 75 + (blockHeight >> 1), 174, 75 + (blockHeight >> 1));
                textFont.drawWrappedLines(textBytes, lineWidths, 88, 75, 0, -1, 3);
                // Answer rows are 16 pixels tall from y 110. Cursor 0 highlights 110 to 126, where
                // the first answer is drawn at 118; cursor 1 highlights 126 to 142, with text at
                // 134.
                drawFrame(graphics, 1, 110 + menuCursor * 16, 174, 16, -3004672, -181746);
                graphics.setColor(-1);
                graphics.drawLine(1, 110 + menuCursor * 16, 174, 110 + menuCursor * 16);
                graphics.drawLine(1, 110 + (menuCursor + 1) * 16, 174, 110 + (menuCursor + 1) * 16);
                graphics.drawLine(0, 75 - (blockHeight >> 1), 0, 167);
                graphics.drawLine(175, 75 - (blockHeight >> 1), 175, 167);
                graphics.drawLine(0, 167, 175, 167);
                smallFont.drawText(getSpriteBytes(choiceYes), 88, 118, 3);
                smallFont.drawText(getSpriteBytes(blinkTimer), 88, 134, 3);
                drawHints(graphics, 66, 59);
                selectedIndex = 0;
                return;
            }
        } else if (selectedIndex != 0 || bonusCount == 1) {
            SpriteFont.setGraphics(graphics);
            graphics.setClip(0, 0, 176, 220);
            int lineHeight = textFont.getLineHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            byte[] textBytes = getSpriteBytes(cursorX2);
            textFont.setFrame(0);
            textFont.lineSpacing = 4;
            short[] lineWidths;
            // The full-screen version pads by three lines and centres the message at 55 instead of
            // 75.
            int blockHeight = ((lineWidths = textFont.wrapLines(textBytes, 176))[0] + 3) * (textFont.lineSpacing + lineHeight);
            drawFrame(graphics, 0, 55 - (blockHeight >> 1), 176, blockHeight, -3004672, -181746);
            graphics.setColor(-1);
            graphics.drawLine(0, 55 - (blockHeight >> 1), 176, 55 - (blockHeight >> 1));
            graphics.drawLine(0, 55 + (blockHeight >> 1), 176, 55 + (blockHeight >> 1));
            textFont.drawWrappedLines(textBytes, lineWidths, 88, 56, 0, -1, 3);
            drawFrame(graphics, 0, 110 + menuCursor * 16, 176, 16, -3004672, -181746);
            graphics.setColor(-1);
            graphics.drawLine(0, 110 + menuCursor * 16, 176, 110 + menuCursor * 16);
            graphics.drawLine(0, 110 + (menuCursor + 1) * 16, 176, 110 + (menuCursor + 1) * 16);
            smallFont.drawText(getSpriteBytes(choiceYes), 88, 118, 3);
            smallFont.drawText(getSpriteBytes(blinkTimer), 88, 134, 3);
            drawHints(graphics, 66, 59);
            selectedIndex = 0;
        }
    }

    private static void handleInput2() {
        // One input mask moves to the next answer and another to the previous one, both wrapping
        // within 0 and 1. Either confirm mask sends the highlighted answer to handleCommand.
        if ((inputFlags & 0x900) != 0) {
            playSound(13);
            menuCursor++;
            if (menuCursor > 1) {
                menuCursor = 0;
            }
            selectedIndex = -1;
            paintState = -1;
            return;
        }
        if ((inputFlags & 0x404) != 0) {
            playSound(13);
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 1;
            }
            selectedIndex = -1;
            paintState = -1;
            return;
        }
        if ((inputFlags & 0x810000) == 0 && (inputFlags & 0x4020) == 0) {
            return;
        }
        playSound(3);
        handleCommand(menuCursor == 0 ? choiceYes : blinkTimer);
    }

    private static void loadNextStep() {
        // Performs one step per call, chosen by stateTimer, so the loading screen can repaint
        // between steps. Order matters: step 2 creates backBuffer before step 3 draws the splash
        // into it, and step 6 creates the fonts that the final step gives a character index.
        // Failures in steps 1 and 2 are swallowed and leave the fields null.
        switch (stateTimer) {
            case 0:
                SpriteFont.clearCache();
                return;
            case 1:
                try {
                    splashImage = Image.createImage("/g");
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 2:
                try {
                    backBuffer = Image.createImage(192, 240);
                    screenGraphics = backBuffer.getGraphics();
                    screenGraphics.setClip(0, 0, 176, 220);
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 3:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 176, 220);
                screenGraphics.drawImage(splashImage, 88, 110, 3);
                splashImage = null;
                collectGarbage();
                loadStartMillis = System.currentTimeMillis();
                return;
            case 4:
                // Actor gets the same array reference, so sprites loaded later are visible to it.
                sprites = new SpriteFont[46];
                Actor.sprites = sprites;
                // Reset here and raised once in each of steps 5 to 8, so it reaches 4, which
                // matches the total that paintLoading2 passes to drawProgress.
                loadStep = 0;
                saveOrLoadRecord(false);
                persistRecords(false);
                return;
            case 5:
                {
                    loadStep++;
                    loadResourceIndex("/d12", false);
                    clearResources();
                    return;
                }
            case 6:
                {
                    loadStep++;
                    loadResourceIndex("/d1", true);
                    sprites[39] = new SpriteFont();
                    textFont = sprites[39];
                    textFont.lineSpacing = 4;
                    textFont.load(getResourceBytes(0), 0);
                    sprites[40] = new SpriteFont();
                    smallFont = sprites[40];
                    smallFont.load(getResourceBytes(1), 0);
                    return;
                }
            case 7:
                {
                    loadStep++;
                    curveTable = new short[181];
                    int pos = 0;
                    byte[] curveBytes = getResourceBytes(5);
                    // 181 little-endian 16-bit values
                    for (int index = 0; index < 181; index++) {
                        // Each pair of bytes is read low byte first, so 0x34 then 0x12 gives
                        // 0x1234; 362 bytes are consumed in all.
                        curveTable[index] = (short) ((curveBytes[pos++] & 0xff) + ((curveBytes[pos++] & 0xff) << 8));
                    }
                    clearResources();
                    loadResourceIndex("/d2", true);
                    return;
                }
            case 8:
                loadStep++;
                sprites[41] = new SpriteFont();
                sprites[41].load(getResourceBytes(0), 0);
                if (isAllowedId(41)) {
                    sprites[41].drawBounds(0, 0, -1, -1);
                }
                clearResources();
                return;
            default:
                {
                    // Keep the splash screen up for at least three seconds
                    long currentTimeMillis;
                    // Also finishes if the clock reads earlier than the start time. Then loadStep
                    // becomes -1, the packed "/s" text is loaded and both fonts share one
                    // character index before state 101 begins.
                    if ((currentTimeMillis = System.currentTimeMillis()) < loadStartMillis || currentTimeMillis - loadStartMillis > 3000L) {
                        loadStep = -1;
                        loadResource("/s");
                        clearResources();
                        textFont.charIndex = buildLookupTable();
                        smallFont.charIndex = textFont.charIndex;
                        setState(101);
                    }
                    return;
                }
        }
    }

    // Maps each byte value to its position in text 439, or -1 if absent
    private static byte[] buildLookupTable() {
        // If a byte appears more than once, its last position wins. For example, text "AB" gives
        // table['A'] = 0 and table['B'] = 1, and positions above 127 wrap to negative when cast to
        // byte.
        byte[] table = new byte[256];
        byte[] source;
        int sourceLength = (source = getSpriteBytes(439)).length;
        for (int i = 0; i < 256; i++) {
            table[i] = -1;
        }
        for (int i = 0; i < sourceLength; i++) {
            table[source[i] & 0xff] = (byte) i;
        }
        return table;
    }

    /**
     * Earlier resources are cleared before resourcePath changes. Any exception, including a
     * missing resource, makes it return false.
     */
    private static boolean loadResource(String path) {
        clearResources();
        resourcePath = path;
        try {
            collectGarbage();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            collectGarbage();
            readStreamData(stream);
            stream.close();
            collectGarbage();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // Reads an entry count, the end offsets of the entries, then the packed entry data
    private static int readStreamData(InputStream stream) {
        // spriteOffsets[0][0] stays 0, so entry i spans offsets i to i+1, and the last offset
        // gives the blob size. The result counts blob bytes plus 4 per stored integer: count 3
        // with a 100-byte blob returns 100 + (4 << 2) = 116.
        int count = 0;
        try {
            count = readInt(stream);
            spriteOffsets[0] = new short[count + 1];
            for (int i = 1; i < count + 1; i++) {
                spriteOffsets[0][i] = (short) readInt(stream);
            }
            spriteBlobs[0] = new byte[spriteOffsets[0][count]];
            readFully(stream, spriteBlobs[0], 0, spriteBlobs[0].length);
        } catch (Exception ex) {}
        return spriteBlobs[0].length + (count + 1 << 2);
    }

    // Little-endian 32-bit integer
    private static int readInt(InputStream stream) throws Exception {
        // The reads happen left to right, so the first byte is the lowest; bytes 01 00 00 00 give
        // 1.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8 | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    private static int readByte(InputStream stream) throws Exception {
        int value;
        // At end of stream read returns -1, which is passed back uncounted, so bytesRead only
        // counts real bytes.
        if ((value = stream.read()) >= 0) {
            bytesRead++;
        }
        return value;
    }

    private static int readFully(InputStream stream, byte[] bytes, int start, int length) {
        int pos = start;
        int remaining = length;
        try {
            // Loops until the requested length has arrived, since one read may return fewer bytes;
            // bytesRead is then raised by the full length.
            while (remaining > 0) {
                int n = stream.read(bytes, pos, remaining);
                remaining -= n;
                pos += n;
            }
        } catch (Exception ex) {}
        bytesRead += length;
        return length;
    }

    private static void paintLoading2(Graphics graphics) {
        // During the first three steps the splash is drawn directly on white. From step 3 on it
        // has been copied into backBuffer, so a progress bar is drawn there and the buffer is
        // shown instead.
        if (stateTimer <= 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 220);
            if (splashImage != null) {
                graphics.drawImage(splashImage, 88, 110, 3);
                return;
            }
        } else {
            drawProgress(screenGraphics, 200, loadStep, 4);
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }
}
