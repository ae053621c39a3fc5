/*
 * Runs a stack-based menu and screen system for a MIDP canvas. paint dispatches on screenState to
 * a painter for each screen, while handleKeys reads inputBits, moves menuCursor and passes the
 * chosen item id or soft-key id to handleAction. Menus are int arrays: slot 0 is a title, slots 1
 * to length-3 are item ids with flag bits above 0xffff, and the last two slots are the two
 * soft-key actions. buildMenu recomputes flags and line layout every time a menu is shown.
 * pushState and popState keep parallel stacks of screen, menu and cursor so that back actions
 * restore the previous view.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is kept in static fields, so the static painters and input handlers share it; paint is
 * the only instance method here.
 */
public final class SoundManager extends Canvas implements Runnable {
    public static final int dataLength = SoundManager.emptyBytes.length;
    public static int scrollX;
    public static int scrollY;
    public static SpriteFont[] sprites;
    public static SpriteFont font;
    public static SpriteFont activeSheet;
    public static int phase;
    public static boolean started = false;
    public static int selectedItem = -1;
    public static boolean exitRequested = false;
    /**
     * Set to request a repaint. paint returns at once while it is false and clears it before
     * drawing, so a set made during painting asks for one more frame.
     */
    public static boolean dirty;
    public static int animTick = 0;
    private static long lastTickMs = 0L;
    public static Graphics screenGraphics;
    public static Graphics savedScreenGraphics;
    public static int frameCounter;
    public static int subState;
    public static int screenState;
    /**
     * Slot 0 is 66 (no title) and slots 1 to 9 are items. The last two are the soft-key actions 66
     * (none) and 59 (select the current item). Entry 131074 is id 2 with the hidden flag 0x20000
     * already set; buildMenu sets or clears that flag from difficulty.
     */
    public static int[] mainMenu = { 66, 1, 131074, 83, 67, 3, 64, 20, 4, 5, 66, 59 };
    /**
     * Slot 0 (83) is the title. Slots 1 to 13 hold ids 84 to 96, which handleAction maps through
     * keyToSlot. Case 83 hides every slot past the current level before opening this menu.
     */
    public static int[] pauseMenuItems = { 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59 };
    /**
     * The title is 3 and the items are 12, 14, 16 and 19, followed by back (58) and select (59) as
     * the soft keys. buildMenu disables item 19 while level is below 2.
     */
    public static int[] numericKeyCodes = { 3, 12, 14, 16, 19, 58, 59 };
    public static int[] actionKeyCodes = { 66, 35, 45, 12, 14, 20, 0, 5, 58, 59 };
    /**
     * X position of the scrolling credits line. paintCursor moves it 3 pixels left per paint, and
     * every cursor move or entry into credits resets it to 250.
     */
    public static int mode2;
    public static int[] creditsItems;
    public static int[] currentMenu;
    public static int menuCursor;
    /**
     * Running total, per menu index, of extra text lines. Entry i adds the line count of item i
     * minus one to entry i-1, so a menu whose items wrap to 1, 2 and 1 lines gives 0, 0, 1, 1.
     * Index 0 stays 0 as the base.
     */
    public static byte[] compressedData;
    /**
     * Total extra lines up to the last visible selectable item; the painters multiply it by the
     * line height to size the menu block.
     */
    public static byte cursorMode;
    /**
     * First menu index drawn when the menu scrolls; updateWindow keeps it around the cursor.
     */
    public static int firstVisible;
    public static int visibleRows;
    /**
     * Count of menu items without the hidden flag.
     */
    public static int itemCount2;
    /**
     * Count of items that are neither hidden nor unselectable. Navigation and cursor drawing are
     * skipped when it is zero, which also keeps the cursor skip loops from spinning forever.
     */
    public static int cursorX2;
    public static int cursorY2;
    /**
     * Parallel stacks indexed by stackTop, holding the saved screen state, the saved menu array
     * and the saved cursor.
     */
    public static int[] fieldValues;
    public static int[][] fixedPointTable;
    public static int[] cursorStack;
    /**
     * Index of the top saved entry; -1 means empty.
     */
    public static int stackTop;
    /**
     * True when screen state 4 is anywhere on the stack. Menus are then centred in
     * clipY/clipHeight and the footer is a plain fill.
     */
    public static boolean inMenu;
    /**
     * Y of item 67 as drawn in the last menu paint, or -1 when it was not drawn; paintCursor puts
     * the blinking marker there.
     */
    public static int countdown;
    public static boolean busy;
    /**
     * Action of the soft key drawn at the right edge and fired by input bits 0x408000; 66 means no
     * key.
     */
    public static int leftAction;
    /**
     * Action of the soft key drawn at the left edge and fired by input bits 0x810000; 66 means no
     * key.
     */
    public static int cameraX2;
    public static int offsetX;
    public static boolean audioReady;
    public static int stageTime;
    public static int stageCount;
    public static int scoreTotal;
    public static int bonusTotal;
    public static int lineTotal;
    public static short[] bitProbs;
    public static final int[] menuItemIds;
    public static int viewIndex;
    public static int cursorX;
    public static int comboCount;
    public static int level;
    public static int selectedDifficulty;
    public static int footerColor;
    public static int soundIndex;
    public static int soundVolume;
    public static final int[] cheatSequence;
    /**
     * How many entries of cheatSequence have matched in a row.
     */
    public static int keyIndex;
    /**
     * Calls left before a partial cheatSequence match is dropped; each match reloads it to 20.
     */
    public static int delayTimer;
    public static int clipY;
    public static int clipHeight;
    public static final int[] keyToSlot;
    public static boolean fadeIn;
    public static boolean cacheDirty;
    /**
     * Slot taken from keyToSlot and kept until the confirm action 33 runs handleSlot with it.
     */
    public static int pendingSlot;
    public static int lastCommand;
    public static boolean cooldown2;
    public static boolean enteredLevelSelect;
    public static int levelIndex;
    public static final int[][] flagTable;
    public static byte[] flagBytes;
    public static int menuState;
    public static short[][] table;
    /**
     * The value -1 is handled on its own. It hides main menu item 2 and sends items 84 to 96
     * straight to handleSlot, and it is restored when progress is wiped.
     */
    public static byte difficulty;
    public static Random random;
    public static boolean musicOn;
    public static boolean tutorialDone;
    public static int pendingSelection;
    public static boolean pendingReset;
    public static int inputBits;
    public static int coinsCollected;
    public static short coins2;

    /**
     * States 2, 6 and 14 share paintScene, and a state with no case draws nothing.
     */
    public final synchronized void paint(Graphics g) {
        if (!dirty) {
            return;
        }
        // Cleared before drawing so that a request to repaint made while painting is not lost.
        dirty = false;
        // Exposes the paint Graphics to helpers only for the length of this call; it is set back
        // to null after the switch.
        savedScreenGraphics = g;
        try {
            switch (screenState) {

                case 0:
                    paintLoading(g);
                    break;
                case 1:
                    paintScreen(g);
                    break;
                case 2:
                case 6:
                    paintScene(g);
                    break;
                case 4:
                    paintGame(g);
                    break;
                case 5:
                    paintLevelInfo(g);
                    break;
                case 10:
                    drawShop(g);
                    break;
                case 12:
                    paintLevelSelect(g);
                    break;
                case 13:
                    paintMenu(g);
                    break;
                case 14:
                    paintScene(g);
                    break;
                case 21:
                    DialogOverlay.paint(g);
                    break;
                case 23:
                    drawMenu(g);
                    break;
                case 24:
                    drawCredits(g);
                    break;
                case 25:
                    drawResults(g);
                    break;
                case 100:
                    paintTitle(g);
                    break;
                case 101:
                    paintLogo(g);
                    break;
            }
        } catch (Exception exception) {
        }
        // Reached even when a painter throws, because the exception is caught and dropped above.
        savedScreenGraphics = null;
    }

    /**
     * subState becomes -1 here, unlike pushState, popState and clearStack, which set it to 0.
     */
    private static void setScreen(int state) {
        screenState = state;
        subState = -1;
    }

    private static int getScreenState() {
        return screenState;
    }

    /**
     * Must run before the new menu or screen replaces the current one. It saves screenState,
     * currentMenu and menuCursor in the next stack slot, then resets the cursor to the first item.
     * The length of the stack arrays caps how deep menus can nest.
     */
    private static void pushState() {
        stackTop++;
        fieldValues[stackTop] = screenState;
        fixedPointTable[stackTop] = currentMenu;
        cursorStack[stackTop] = menuCursor;
        menuCursor = 1;
        subState = 0;
    }

    private static void popState() {
        // Requires stackTop >= 0. The saved menu is rebuilt through buildMenu, so its flags are
        // recomputed from the current level and difficulty rather than reused as saved.
        screenState = fieldValues[stackTop];
        buildMenu(fixedPointTable[stackTop], cursorStack[stackTop]);
        stackTop--;
        subState = 0;
    }

    private static void clearStack() {
        // Drops all saved entries without touching the arrays; later pushes overwrite them.
        stackTop = -1;
        subState = 0;
    }

    private static void openMenu(int[] newMenu) {
        // Saves the current view first, then shows newMenu with the cursor on its first item.
        pushState();
        buildMenu(newMenu, 1);
    }

    private static int findItemIndex(int[] menu, int itemId) {
        // Searches only the item slots, 1 to length-3, and compares the low 16 bits so that flags
        // are ignored. It returns -1 when the id is absent. For example, in mainMenu id 2 matches
        // 131074 at index 2.
        for (int j = 1; j < menu.length - 2; j++) {
            if ((menu[j] & 0xffff) == itemId) {
                return j;
            }
        }
        return -1;
    }

    // Cờ của mục menu: 0x10000 vô hiệu, 0x20000 ẩn, 0x80000 không chọn được
    private static void buildMenu(int[] newMenu, int cursorStart) {
        // Reapplies the flags that depend on state, lays out wrapped lines, counts visible and
        // selectable items, moves the cursor off hidden or unselectable items and loads the soft
        // keys. Cheat progress is reset first so that a half-entered sequence does not carry into
        // the new menu.
        keyIndex = 0;
        delayTimer = 0;
        inMenu = false;
        // Looks only at saved states, not at the current screenState.
        for (int i = 0; i <= stackTop; i++) {
            if (fieldValues[i] == 4) {
                inMenu = true;
                break;
            }
        }
        // This is a reference comparison, so the flags belong to the shared array itself and
        // persist in it between visits.
        if (newMenu == numericKeyCodes) {
            int idx;
            if ((idx = findItemIndex(newMenu, 19)) != -1 && level < 2) {
                newMenu[idx] |= 0x90000;
            } else {
                newMenu[idx] &= ~0x90000;
            }
        }
        // Item 2 is checked before item 64. When both become visible and the caller passed 1, the
        // cursor lands on item 2, and the check for 64 finds cursorStart already moved.
        if (newMenu == mainMenu) {
            int idx;
            if ((idx = findItemIndex(newMenu, 2)) != -1) {
                if (difficulty == -1) {
                    newMenu[idx] |= 0x20000;
                } else {
                    newMenu[idx] &= ~0x20000;
                    if (cursorStart == 1) {
                        cursorStart = idx;
                    }
                }
            }
            int idx2;
            if ((idx2 = findItemIndex(newMenu, 83)) != -1) {
                // 0x90000 sets both the disabled and the not-selectable flags, so item 83 is
                // greyed out and skipped by the cursor until level reaches 2.
                if (level < 2) {
                    newMenu[idx2] |= 0x90000;
                } else {
                    newMenu[idx2] &= ~0x90000;
                }
            }
            int idx4;
            if ((idx4 = findItemIndex(newMenu, 64)) != -1) {
                // Item 64 stays hidden only while difficulty is -1 and level is 1; in every other
                // case it is shown.
                if (difficulty == -1 && level == 1) {
                    newMenu[idx4] |= 0x20000;
                } else {
                    newMenu[idx4] &= ~0x20000;
                    if (cursorStart == 1) {
                        cursorStart = idx4;
                    }
                }
            }
        }
        // Clears every layout entry, including those past this menu's length, because the buffer
        // is shared by all menus.
        for (int k = 0; k < compressedData.length; k++) {
            compressedData[k] = 0;
        }
        cursorMode = 0;
        // Scratch buffer for splitLines; only the returned count is used here.
        int[] outTr = new int[40];
        currentMenu = newMenu;
        menuCursor = cursorStart;
        itemCount2 = 0;
        cursorX2 = 0;
        // Covers item slots only; the last two slots are soft-key actions, not items.
        for (int i = 1; i <= currentMenu.length - 3; i++) {
            int currentFlags = currentMenu[i];
            // Hidden items other than id 67 still get a line count, so the running total continues
            // across them.
            if ((currentMenu[i] & 0x20000) == 0 || (currentFlags & 0xffff) != 67) {
                byte[] label = loadLabel(currentFlags & 0xffff);
                // A label that fits on one line adds 0 to the total, and one that wraps to two
                // lines adds 1.
                compressedData[i] = (byte) (compressedData[i - 1]
                        + (SpriteFont.splitLines(label, 0, label.length, 10, outTr) - 1));
                if ((currentMenu[i] & 0x20000) == 0) {
                    itemCount2++;
                    if ((currentMenu[i] & 0x80000) == 0) {
                        cursorX2++;
                        // Ends holding the running total at the last visible selectable item,
                        // which the painters use as the menu's total of extra lines.
                        cursorMode = (byte) compressedData[i];
                    }
                }
            }
        }
        if (cursorX2 > 0) {
            // Walks forward from cursorStart, wrapping to 1 after the last item slot, past any
            // slot that has the hidden or unselectable flag (0xa0000). It runs only when cursorX2
            // > 0, so a stopping slot always exists.
            while ((currentMenu[menuCursor] & 0xa0000) != 0) {
                menuCursor++;
                if (menuCursor > currentMenu.length - 3) {
                    menuCursor = 1;
                }
            }
        }
        // The window is fixed at 14 rows; updateWindow then decides firstVisible.
        visibleRows = 14;
        updateWindow();
        leftAction = currentMenu[currentMenu.length - 2];
        cameraX2 = currentMenu[currentMenu.length - 1];
    }

    private static void paintFooter(Graphics graphics) {
        // The clip covers the bottom 14 pixels of the 240x320 screen (y 306 to 320), so the footer
        // cannot draw over the menu.
        graphics.setClip(0, 306, 240, 14);

        if (inMenu) {
            graphics.setColor(footerColor);
            graphics.fillRect(0, 320, 240, 0);
            return;
        }

        // Outside a menu opened over the game, the footer strip is redrawn from the full-screen
        // backdrop sprite 41, limited by the clip.
        sprites[41].setFrame(0);
        sprites[41].drawCell(graphics, 0, 120, 160, 0);
    }

    // Phím đầu tiên vẽ bên phải, phím thứ hai vẽ bên trái
    private static void paintSoftKeys(Graphics graphics, int rightKey, int leftKey) {
        // 66 means no key, so nothing is drawn for that side.
        if (leftKey != 66) {
            if (screenState == 2) {
            }
            activeSheet.setFrame(0);
            // 36 and 40 equal the MIDP LEFT|BOTTOM and RIGHT|BOTTOM anchor sums, matching the x
            // positions 3 and 237 at the screen edges.
            activeSheet.drawText(graphics, getTileData(leftKey), 3, 317, 36);
        }
        if (rightKey != 66) {
            activeSheet.setFrame(0);
            activeSheet.drawText(graphics, getTileData(rightKey), 237, 317, 40);
        }
    }

    private static void paintMenuList(Graphics graphics) {
        // Draws the title panel, body panel, scroll arrows and every visible item in its normal
        // style; paintCursor then draws the selected item again on top.
        if (currentMenu == mainMenu) {
            sprites[8].drawCell(graphics, 17, 120, 160, 0);
        }
        font.baseline = 1;
        // Height of the item block: 16 pixels between item rows plus one line height for each
        // extra wrapped line. For example, 5 items with no wrapping give 4*16 = 64.
        int totalHeight = (itemCount2 - 1) * 16
                + (cursorMode * (font.baseline + (font.normalHeight[0] & 0xff)));
        if (itemCount2 > visibleRows) {
            // While the menu scrolls, the height is fixed at 14 rows: 13*16 = 208.
            totalHeight = (visibleRows - 1) * 16;
        }
        // Centres the block on y 191 and shifts it up by 16. Menus other than the main menu go 15
        // pixels higher to leave room for a title. With a height of 64, the main menu starts at
        // 191-32-16 = 143, so row 1 sits at 159.
        int yStart = (191 - totalHeight / 2) - 16
                + ((currentMenu == mainMenu) ? 0 : -15);
        if (inMenu) {
            yStart = clipY + clipHeight / 2 - totalHeight / 2
                    - 16;
        }
        // mainMenu and actionKeyCodes get no panels. Other menus get a title panel only when slot
        // 0 is not 66.
        if (currentMenu != mainMenu && currentMenu != actionKeyCodes) {
            if ((currentMenu[0] & 0xffff) != 66) {
                int titleHighlight = 0;
                drawPanel(graphics, yStart - 32, 30, 0xffd22700,
                        0xfffd3a0e, 0xffffff);
                font.setFrame(0);
                font.drawText(graphics,
                        loadLabel(currentMenu[0] & 0xffff),
                        120, (yStart - 16), 3);
            }
            drawPanel(graphics, yStart, totalHeight + 32, 0xcd817eb9,
                    0xcdb9b5da, 0xffffff);
        }
        int firstIndex = 1;
        int lastIndex = currentMenu.length - 3;

        // Vẽ các mũi tên scroll khi có nhiều item hơn visibleRows
        if (itemCount2 > visibleRows) {
            int safeArrowSize = 0;
            sprites[10].drawCell(graphics, 59, 120, yStart + 16 - 3, 0);
            sprites[10].drawCell(graphics, 60,
                    120, yStart + 16 + totalHeight + 3,
                    0);

            // Reset on every paint and set again only if item 67 is drawn in this pass.
            countdown = -1;
            // Draws visibleRows non-hidden items starting at firstVisible; each hidden slot met on
            // the way pushes lastIndex one further so that it uses no row.
            firstIndex = firstVisible;
            lastIndex = firstIndex + visibleRows - 1;
        }

        int row = 1;
        for (int idx = firstIndex; idx <= lastIndex; idx++) {
            int menuItem;
            if (((menuItem = currentMenu[idx]) & 0x20000) != 0) {
                if (itemCount2 > visibleRows) {
                    lastIndex++;
                }
                continue;
            }
            if ((menuItem & 0x20000) == 0) {
                int fontStyle;
                // Style frames are 2 for disabled items, 3 for id 67 and 0 for all others.
                if ((menuItem & 0x10000) != 0) {
                    fontStyle = 2;
                } else if ((menuItem & 0xffff) == 67) {
                    fontStyle = 3;
                } else {
                    fontStyle = 0;
                }
                font.setFrame(fontStyle);

                int lineCount;
                // A single-line label is placed after all extra lines up to and including its own
                // entry, while a wrapped label is centred on the middle of its lines.
                if ((lineCount = (compressedData[idx] - compressedData[idx - 1])) == 0) {
                    font.drawText(graphics,
                            loadLabel(menuItem & 0xffff),
                            120,
                            yStart + row * 16
                                    + (compressedData[idx]
                                    * (font.baseline + font.normalHeight[0] & 0xff)),
                            3);
                } else {
                    font.drawTextLine(graphics,
                            loadLabel(menuItem & 0xffff),
                            120,
                            yStart + row * 16
                                    + (compressedData[idx - 1]
                                    * (font.baseline + font.normalHeight[0] & 0xff))
                                    + (lineCount) * (font.baseline + font.normalHeight[0] & 0xff) / 2,
                            3);
                }
                // This is an exact comparison with 67, so an entry for 67 that carries flags does
                // not record the marker position.
                if (menuItem == 67) {
                    countdown = yStart + row * 16
                            + (compressedData[idx - 1] * (font.baseline + font.normalHeight[0] & 0xff))
                            + (lineCount) * (font.baseline + font.normalHeight[0] & 0xff) / 2;
                }
                // Counts only drawn items, so hidden ones leave no gap.
                row++;
            }
        }
    }

    private static void paintCursor(Graphics graphics) {
        // Recomputes the same layout as paintMenuList so that the highlighted copy of the selected
        // item lands exactly on its normal copy.
        if (cursorX2 <= 0) {
            return;
        }
        font.baseline = 1;
        int totalHeight = (itemCount2 - 1) * 16
                + (cursorMode * (font.baseline + font.normalHeight[0] & 0xFF));

        if (itemCount2 > visibleRows) {
            totalHeight = (visibleRows - 1) * 16;
        }

        int yStart = (191 - totalHeight / 2) - 16
                + ((currentMenu == mainMenu) ? 0 : -15);

        if (inMenu) {
            yStart = clipY + clipHeight / 2 - totalHeight / 2
                    - 16;
        }

        int currentItem = (currentMenu[menuCursor]);

        int rawIndex = menuCursor;
        // Taken from menu indices, so a wrapped selected item is drawn with drawTextLine, as it is
        // in the list.
        int lineCount = compressedData[rawIndex] - compressedData[rawIndex - 1];

        // Turns the menu index into a row number counted from firstVisible by removing the hidden
        // slots passed on the way. For example, firstVisible 1, cursor 4 and slot 2 hidden give
        // rawIndex 3 and row 3.
        for (int j = firstVisible; j < menuCursor; j++) {
            if ((currentMenu[j] & 0x20000) != 0) {
                rawIndex--;
            }
        }

        int adjusted = rawIndex - (firstVisible - 1);
        int yPos;
        if (lineCount > 0) {
            yPos = yStart
                    + (adjusted * 16)
                    + compressedData[adjusted - 1]
                    * (font.baseline + font.normalHeight[0] & 0xFF)
                    + lineCount * (font.baseline + font.normalHeight[0] & 0xFF) / 2;
        } else {
            yPos = yStart
                    + (adjusted * 16)
                    + compressedData[adjusted]
                    * (font.baseline + font.normalHeight[0] & 0xFF);
        }

        byte[] label = loadLabel(currentItem & 0xffff);
        font.measureWidth(label);

        int state;
        // Style 1 highlights enabled items and item 67. Style 2 is used for disabled items, or
        // whenever cursorY2 is positive.
        if (cursorY2 > 0) {
            state = 2;
        } else if ((currentItem & 0xffff) == 67
                || (currentItem & 0x10000) == 0) {
            state = 1;
        } else {
            state = 2;
        }

        font.setFrame(state);

        if (lineCount > 0) {
            font.drawTextLine(graphics, label, 120, yPos, 3);
        } else {
            font.drawText(graphics, label, 120, yPos, 3);
        }
        // Blinks with a period of 8 frames: it shows while frameCounter % 8 is below 4, so 4
        // frames on and 4 off. It also needs the item 67 row drawn (countdown not -1) and busy
        // false.
        int freq = 4;
        if (currentMenu == mainMenu && frameCounter % (freq * 2) < freq && countdown != -1
                && !busy) {
            if (DialogOverlay.isShowing()) {
                font.measureWidth(loadLabel(67));
                // Placed at the right end of the centred item 67 label, half the measured width
                // from the centre x of 120.
                sprites[44].drawCell(graphics, 0,
                        120 + SpriteFont.maxLineWidth / 2, countdown, 0);
            }
        }
        // The credits menu shows a ticker with label 435 plus the cursor index minus one, so
        // cursor 1 shows label 435.
        if (currentMenu == creditsItems) {
            drawPanel(graphics, 260, 20, 0xcd817eb9,
                    0xcdb9b5da, 0xffffff);
            font.setFrame(0);
            font.drawText(graphics, getTileData(435 + menuCursor - 1), mode2, 270, 6);
            // Starting from 250, it falls below -480 after 244 paints (250 - 3*244 = -482) and
            // then restarts at 250.
            mode2 -= 3;
            if (mode2 < -480) {
                mode2 = 250;
            }
        }

    }

    private static byte[] loadLabel(int labelId) {
        // Some ids choose a neighbouring label from state; all other ids load their own. Id 12
        // shows label 12 with music on and 13 with it off. Id 16 shows 16, 17 or 18 for cursorX 0
        // to 2.
        if (labelId == 12) {
            return getTileData(musicOn ? labelId : labelId + 1);
        } else if (labelId == 14) {
            return getTileData(tutorialDone ? labelId : labelId + 1);
        } else if (labelId == 67) {
            // Dialog type 2 keeps label 67, type 1 gives 541 and any other type gives 540.
            int dialogType = DialogOverlay.getDialogType();
            if (dialogType == 2) {
                return getTileData(67);
            } else if (dialogType == 1) {
                return getTileData(541);
            } else {
                return getTileData(540);
            }
        } else if (labelId == 16) {
            return getTileData(labelId + cursorX);
        } else if (labelId == 52) {
            // Offsets by comboCount with no range check here.
            return getTileData(labelId + comboCount);
        }

        return getTileData(labelId);
    }

    private static void paintActions(Graphics graphics) {
        // Reloads both soft-key actions from the menu on each paint. If the selected item is
        // disabled, a select action (59) becomes 66, so that soft key is hidden and also ignored
        // by handleKeys, which reads these same fields.
        leftAction = currentMenu[currentMenu.length - 2];
        cameraX2 = currentMenu[currentMenu.length - 1];
        if ((currentMenu[menuCursor] & 0x10000) != 0) {
            if (leftAction == 59) {
                leftAction = 66;
            }
            if (cameraX2 == 59) {
                cameraX2 = 66;
            }
        }
        // The footer is drawn first so that the soft-key text lands on top of it.
        paintFooter(graphics);
        paintSoftKeys(graphics, leftAction, cameraX2);
    }

    private static void updateWindow() {

        // Chooses firstVisible so the cursor sits near the middle of the 14-row window, counting
        // only non-hidden items, and pulls the window back near the end of the menu. scrollY is
        // set to 1 when the window moves.
        int half = visibleRows / 2;
        if (itemCount2 > visibleRows) {
            int count = 0;
            int idx;
            // Walks back over at most half (7) non-hidden items; start is the topmost index
            // reached and is never below 1.
            for (idx = menuCursor - 1; idx > 0 && count < half; idx--) {
                if ((currentMenu[idx] & 0x20000) != 0) {
                    continue;
                }
                count++;
            }
            int start = idx + 1;

            // Thêm items phía dưới
            int count2 = 0;
            // visibleRows % 2 is 0 for 14, so the count below includes the cursor row itself.
            int j = menuCursor + visibleRows % 2;
            for (; j <= currentMenu.length - 3 && count2 < half; j++) {
                if ((currentMenu[j] & 0x20000) != 0) {
                    continue;
                }
                count2++;
            }
            // If fewer than half the items remain below, the window moves up by the shortfall so
            // that it stays full. With 20 plain items, cursor 10 gives start 3 and count2 7, so
            // rows 3 to 16 show. Cursor 20 gives start 13, count2 1 and firstVisible 7, so rows 7
            // to 20 show.
            int next = start - (half - count2);
            if (next != firstVisible) {
                firstVisible = next;
                scrollY = 1;
            }
        } else {
            firstVisible = 1;
        }
    }

    private static void handleKeys() {
        // Nhập đủ chuỗi phím bí mật: mở khóa mọi level và vật phẩm
        if ((inputBits & cheatSequence[keyIndex]) != 0) {
            // A matching key is swallowed, because the method returns before any navigation below.
            keyIndex++;
            if (keyIndex == cheatSequence.length) {
                delayTimer = 20;
                keyIndex = 0;
                level = 15;
                coinsCollected = 100000;
                for (int i = 0; i < flagTable.length; i++) {
                    flagBytes[i] = 1;
                }
                difficulty = 0;
                // Rebuilt so the flags that depend on level and difficulty take the new values at
                // once.
                buildMenu(currentMenu, menuCursor);
                scrollX = -1;
                scrollY = -1;
            }
            delayTimer = 20;
            return;
        }
        // Every call without a match counts down, so the next key of the sequence must arrive
        // within 20 calls or progress restarts.
        delayTimer--;
        if (delayTimer <= 0) {
            delayTimer = 20;
            keyIndex = 0;
        }
        if (cursorX2 > 0) {
            int step = 0;
            // Bits 0x404 move the cursor up and 0x900 move it down. Both wrap around and skip
            // hidden or unselectable slots, and the loop ends because cursorX2 > 0 guarantees a
            // target.
            if ((inputBits & 0x404) != 0) {
                playSound(13);
                scrollX = -1;
                do {
                    // Resets the credits ticker on every step so the new item's text starts from
                    // the right.
                    mode2 = 250;
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = currentMenu.length - 3;
                    }
                } while ((currentMenu[menuCursor] & 0xa0000) != 0);
                updateWindow();
            } else if ((inputBits & 0x900) != 0) {
                playSound(13);
                scrollX = -1;
                do {
                    mode2 = 250;
                    menuCursor++;
                    if (menuCursor > currentMenu.length - 3) {
                        menuCursor = 1;
                    }
                } while ((currentMenu[menuCursor] & 0xa0000) != 0);
                updateWindow();
            }
        }
        // These branches exclude each other. The soft-key branches return after acting, and when
        // the key's action is 66 nothing happens.
        if ((inputBits & 0x408000) != 0) {
            scrollX = -1;
            if (leftAction != 66) {
                handleAction(leftAction);
                return;
            }
        } else if ((inputBits & 0x810000) != 0) {
            scrollX = -1;
            if (cameraX2 != 66) {
                playSound(3);
                handleAction(cameraX2);
                return;
            }
        } else if ((inputBits & 0x4020) != 0) {
            scrollX = -1;
            // Disabled items are ignored. Sound 3 plays after the action here, but before it in
            // the soft-key branch above.
            if ((currentMenu[menuCursor] & 0x10000) == 0 && cursorX2 > 0) {
                handleAction(currentMenu[menuCursor]);
                playSound(3);
            }
        }
    }

    private static void handleAction(int action) {
        // Only the low 16 bits choose the case, and an id carrying the disabled flag is dropped at
        // once. Several ids open a confirm step through startLevel with three ids. The cases
        // handled below show that the third id carries the request out and the second only pops
        // back.
        int mask = 0xffff;
        if ((action & 0x10000) != 0) {
            return;
        }
        int idx;
        if ((idx = action & mask) >= 84 && idx <= 96) {
            // Ids 84 to 96 index keyToSlot from 0 to 12. pendingSlot is saved before the confirm
            // step so that case 33 can use it later.
            pendingSlot = keyToSlot[idx - 84];
            if (difficulty == -1) {
                handleSlot(keyToSlot[idx - 84]);
                resetCounters();
            } else {
                startLevel(32, 34, 33);
            }
            return;
        }
        switch (idx) {
            case 19:
                startLevel(25, 27, 26);
                break;
            case 16:
                // Cycles 0, 1, 2, 0 and persists the choice; loadLabel shows label 16 plus this
                // value.
                cursorX++;
                if (cursorX > 2) {
                    cursorX = 0;
                }
                subState = 0;
                storeState(true);
                break;
            case 2:
                // Saves the menu before switching to the shop screen 10, so a later pop returns
                // here.
                pushState();
                selectedDifficulty = difficulty;
                fadeIn = true;
                cacheDirty = false;
                prepareStage();
                lastCommand = -1;
                setScreen(10);
                scrollX = -1;
                scrollY = -1;
                break;
            case 3:
                openMenu(numericKeyCodes);
                break;
            case 58:
                // On back, leaving actionKeyCodes plays any pending sound once and then clears it,
                // and leaving the options menu saves settings first.
                if (currentMenu == actionKeyCodes) {
                    pendingReset = false;
                    if (pendingSelection != -1) {
                        playSound(pendingSelection);
                        pendingSelection = -1;
                    }
                }
                if (currentMenu == numericKeyCodes) {
                    storeState(true);
                }
                resetInput(2);
                popState();
                scrollX = -1;
                scrollY = -1;
                break;
            case 5:
                startLevel(36, 38, 37);
                break;
            case 4:
                initMenu(1, 0, 4);
                break;
            case 0:
            case 60:
                startLevel(39, 41, 40);
                break;
            case 20:
                initMenu(0, menuItemIds.length, 20);
                break;
            case 12:
                musicOn = !musicOn;
                if (musicOn) {
                    if (currentMenu == numericKeyCodes) {
                        playSound(22);
                    } else {
                        System.out.println("Hello Jane Doe^^^&&&&");
                        playSound(3);
                    }
                } else {
                    stopAllSounds();
                }
                subState = 0;
                break;
            case 14:
                tutorialDone = !tutorialDone;
                if (tutorialDone) {
                    playSound(-2);
                }
                subState = 0;
                storeState(true);
                break;
            case 1:
                // With difficulty -1 the credits menu opens at once, with the cursor on item
                // cursorX + 1. Otherwise a confirm step comes first, and its id 30 wipes progress
                // before opening credits the same way.
                if (difficulty == -1) {
                    pushState();
                    buildMenu(creditsItems, (cursorX + 1));
                    mode2 = 250;
                    setScreen(14);
                } else {
                    startLevel(29, 31, 30);
                }
                break;
            case 26:
                // Wipes all progress and persists it, then pops the confirm step and opens screen
                // 28.
                level = 1;
                difficulty = -1;
                for (int i = 0; i < bitProbs.length; i++) {
                    bitProbs[i] = 0;
                }
                coinsCollected = 0;
                for (int i = 0; i < flagBytes.length; i++) {
                    flagBytes[i] = 0;
                }
                storeState(true);
                resetInput(10);
                popState();
                openScreen(28, true);
                break;
            case 22:
                cursorX = 0;
                refreshMenu();
                break;
            case 27:
            case 38:
                if (currentMenu == numericKeyCodes) {
                    storeState(true);
                }
                resetInput(2);
                popState();
                scrollX = -1;
                scrollY = -1;
                break;
            case 33:
                handleSlot(pendingSlot);
                resetCounters();
                break;
            case 34:
            case 31:
            case 41:
            case 48:
                popState();
                scrollX = -1;
                scrollY = -1;
                resetInput(0);
                break;
            case 23:
                cursorX = 1;
                refreshMenu();
                break;
            case 24:
                cursorX = 2;
                refreshMenu();
                break;
            case 30:
                level = 1;
                difficulty = -1;
                for (int i = 0; i < bitProbs.length; i++) {
                    bitProbs[i] = 0;
                }
                coinsCollected = 0;
                for (int i = 0; i < flagBytes.length; i++) {
                    flagBytes[i] = 0;
                }
                storeState(true);
                buildMenu(creditsItems, (cursorX + 1));
                mode2 = 250;
                setScreen(14);
                break;
            case 37:
                exitRequested = true;
                break;
            case 47:
                pendingReset = false;
                pendingSelection = -1;
                // Two pops remove the confirm step and the menu under it before returning to the
                // shop with coins2 raised by one.
                popState();
                popState();
                coins2++;
                fadeIn = true;
                cacheDirty = false;
                prepareStage();
                lastCommand = -1;
                setScreen(10);
                subState = 0;
                scrollX = -1;
                scrollY = -1;
                break;
            case 40:
                clearAll();
                audioReady = true;
                pendingReset = false;
                pendingSelection = -1;
                // Unwinds the whole stack, so the bottom saved screen and menu end up shown.
                while (stackTop >= 0) {
                    popState();
                }
                break;
            case 45:
                startLevel(46, 48, 47);
                break;
            case 35:
                resetInput(0);
                popState();
                scrollX = -1;
                scrollY = -1;
                pendingReset = false;
                if (pendingSelection != -1) {
                    playSound(pendingSelection);
                    pendingSelection = -1;
                }
                break;
            case 59:
                if (cursorX2 > 0) {
                    // The select soft key runs the current item through this method again, where
                    // the disabled check at the top still applies.
                    handleAction(currentMenu[menuCursor]);
                }
                break;
            case 64: {
                selectedDifficulty = difficulty;
                // A difficulty of -1 is replaced by 5 for the level select screen 12.
                if (selectedDifficulty == -1) {
                    selectedDifficulty = 5;
                }
                prepareStage();
                stopAllSounds();
                enteredLevelSelect = true;
                setScreen(12);
                break;
            }
            case 67: {
                stopAllSounds();
                pushState();
                setScreen(21);
                scrollX = -1;
                scrollY = -1;
                // The dialog text comes from label 76. busy stays set, which also stops the
                // blinking marker in paintCursor.
                byte[] message = getTileData(76);
                if (idx == 67) {
                    busy = true;
                    storeState(true);
                    DialogOverlay.show(bytesToString(message, 0, message.length), 0);
                }
                break;
            }
            case 44:
                // Both music choices drop every saved menu and go to screen 1.
                musicOn = false;
                storeState(true);
                clearStack();
                setScreen(1);
                break;
            case 43:
                musicOn = true;
                storeState(true);
                clearStack();
                setScreen(1);
                break;
            case 83:
                // Shows the first entries and hides the rest: slot v is visible when v is at most
                // level. Level 3, for example, shows ids 84, 85 and 86.
                for (int v = 1; v < pauseMenuItems.length - 2; v++) {
                    if (v < level + 1) {
                        pauseMenuItems[v] &= ~0x20000;
                    } else {
                        pauseMenuItems[v] |= 0x20000;
                    }
                }
                openMenu(pauseMenuItems);
                break;
            case 393:
                // Column 10 of the flagTable row is the price. With too few coins nothing changes,
                // and the menu still closes below.
                if (coinsCollected >= flagTable[levelIndex][10]) {
                    coinsCollected -= flagTable[levelIndex][10];
                    // flagBytes counts purchases of each entry. Entries 0 and 11 add 15 to
                    // HIGHSCORE.dataLength and copy it into Progress. Entries 1 and 12 add 10 to
                    // hintCount. Entries 4 and 6 raise lives to at least 2 and 3.
                    flagBytes[levelIndex] += 1;
                    if (levelIndex == 0 || levelIndex == 11) {
                        HIGHSCORE.dataLength += 15;
                        HIGHSCORE.Progress = HIGHSCORE.dataLength;
                    }
                    if (levelIndex == 1 || levelIndex == 12) {
                        HIGHSCORE.hintCount += 10;
                    }
                    if (levelIndex == 4 && HIGHSCORE.lives < 2) {
                        HIGHSCORE.lives = 2;
                    }
                    if (levelIndex == 6) {
                        flagBytes[4] = 2;
                        if (HIGHSCORE.lives < 3) {
                            HIGHSCORE.lives = 3;
                        }
                    }
                    // Saved only when the purchase went through.
                    saveScores();
                    storeState(true);
                }
                popState();
                menuState = 0;
                cooldown2 = false;
                break;
            case 394:
                // Closes the purchase menu without any change.
                popState();
                menuState = 0;
                cooldown2 = false;
                break;
        }
    }

    private static void drawBackdrop() {
        // Draws on screenGraphics, not on the paint Graphics, with the clip reset to the full
        // 240x320 screen.
        screenGraphics.setClip(0, 0, 240, 320);
        sprites[41].setFrame(0);
        sprites[41].drawCell(screenGraphics, 0, 120, 160, 0);
    }

    private static void updateNav() {
        // While subState is 1 on the main menu, sound 22 plays once unless its player is already
        // prefetched. audioReady is then cleared, so this fires again only after case 40 sets it.
        if (subState == 1 && currentMenu == mainMenu) {
            if (audioReady && !isPlayerPrefetched(22)) {
                playSound(22);
            }
            audioReady = false;
        }
        handleKeys();
    }

    private static void tick() {
        // Same input handling as updateNav, without the main-menu sound check.
        handleKeys();
    }

}
