/*
 * Runs the game as a canvas-driven state machine. tick advances the timers and calls the update
 * routine chosen by pendingAction2, and paint, only when levelDone is set, calls the draw routine
 * for the same state code. A stack of state, menu array and cursor lets overlays and submenus
 * return to where they left off. Menus are int arrays: the low 16 bits of each entry are a text id
 * and the high bits hide a row, grey it out or make it unselectable. loadLevel measures a menu,
 * drawRows and drawCursorRow lay it out from that measurement, updateScroll keeps the cursor row
 * in view, and handleInput moves the cursor and dispatches commands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
  public static final int[] valueTable;
  public static int selectedIndex;
  /**
   * Set to 1 by updateScroll when the visible window moves, and to -1 after the full key sequence.
   */
  public static int paintState;
  public static SpriteFont[] sprites;
  public static SpriteFont textFont;
  public static SpriteFont smallFont;
  public static int frameCount;
  public static int bonusCount;
  public static int lastKey2;
  /**
   * -1 means no deadline is pending; otherwise tick plays sound 22 once, when animTick reaches
   * this value plus 20.
   */
  public static long deadlineTick;
  /**
   * paint draws only while this is set and then clears it, so each set gives exactly one drawing
   * pass.
   */
  public static boolean levelDone;
  public static int frameDelta;
  private static long startTime;
  private static long pauseTime;
  public static Graphics screenGraphics;
  public static Graphics bufferGraphics;
  public static int animTick;
  public static int stateTimer;
  /**
   * Current state code; the same value picks tick's updater and paint's painter.
   */
  public static int pendingAction2;
  public static int[] codes;
  public static int[] mainMenu;
  public static int[] helpFlags;
  /**
   * X position of the scrolling description text; 186 starts it just past the 176-pixel-wide
   * screen.
   */
  public static int command;
  public static int[] gameFlags;
  /**
   * Active menu: entry 0 is the title id, entries 1..length-3 are rows, and the last two are the
   * softkey command ids.
   */
  public static int[] currentFlags;
  /**
   * Index of the highlighted row in currentFlags, kept within 1..length-3.
   */
  public static int menuCursor;
  /**
   * Running total of extra wrapped lines: entry i sums (lines - 1) over rows 1..i, and entry 0
   * stays 0 as the base.
   */
  public static byte[] scratchBytes;
  public static byte lastRowOffset;
  /**
   * First row index shown when the menu has more visible rows than lineCount fit.
   */
  public static int firstVisibleRow;
  public static int lineCount;
  public static int rowCount;
  /**
   * Number of visible, selectable rows; at 0, cursor movement, row activation and the highlight
   * are all skipped.
   */
  public static int pageIndex;
  public static int inputLock;
  /**
   * stateStack, flagStack and rowStack share the index pendingLoads, which is -1 when the stack is
   * empty.
   */
  public static int[] stateStack;
  public static int[][] flagStack;
  public static int[] rowStack;
  public static int pendingLoads;
  public static boolean inGameFlag;
  /**
   * Y position of the row whose entry is exactly 67, used to place the blinking marker; -1 when no
   * such row was drawn.
   */
  public static int coinCount2;
  public static boolean forceRedraw;
  public static int alphaStep;
  public static int bottomRowId;
  public static boolean gameOver;
  public static int choiceYes;
  public static int loadStep;
  public static int coinCount;
  public static int barCounter;
  public static boolean barFinished;
  public static int cursorX;
  public static int cursorY;
  public static int bossTimer;
  public static int animFrame;
  public static byte[] itemData;
  public static int cameraX;
  public static VideoCapture resources;
  public static int ammoCount;
  public static int energyLevel;
  public static int keyState;
  public static int alphaLevel;
  public static int cellX;
  public static int cursorIndex;
  public static int heroX;
  public static int animStep;
  public static int animTimer;
  public static int maxLevel;
  public static int backgroundColor;
  public static int exitFlag;
  /**
   * Input masks that must arrive in this order to complete the key sequence in handleInput.
   */
  public static final int[] thresholds;
  /**
   * comboStep is the next expected position in thresholds; comboTimer counts ticks left before the
   * sequence resets.
   */
  public static int comboStep;
  public static int comboTimer;
  public static int attackTimer;
  public static int boardWidth;
  public static final int[][] keyMap;
  public static byte[] completedFlags;
  public static byte extraFlag;
  public static boolean hasBonusA;
  public static boolean hasBonusB;
  public static int dragOffset;
  public static int inputFlags;
  public static int coinsEarned;

  private static void tick() {
    try {
      ++animTick;
      ++stateTimer;
      // The check fires only on the exact tick, and deadlineTick is then set to -1, so the sound
      // plays once per deadline.
      if(deadlineTick != -1L && animTick == deadlineTick + 20L && (getState() == 2 && currentFlags == codes &&
            inputLock == 0 || getState() == 1 && loadStep == -2)) {
        stopSound();
        playSound(22);
        deadlineTick = -1L;
      }

      switch(pendingAction2) {
        case 0:
          updateLoadStep();
          break;
        case 1:
          updateState();
          break;
        case 2:
          updateTick();
          break;
        case 4:
          updateGame();
          break;
        case 5:
          handleInput2();
          break;
        case 6:
          updateIdle();
          break;
        case 10:
          loadStage();
          break;
        case 11:
          advanceLoad();
          break;
        case 12:
          updateStage();
          break;
        case 13:
          updateMenu();
          break;
        case 14:
          handleInput();
          break;
        case 21:
          SpriteFont.clearCache();
          // Translates the first matching input mask into the key code OverlayMenu.handleKey
          // expects; earlier tests win when several bits are set.
          int key = 0;
          if((inputFlags & 32768) != 0) {
            key = 26;
          } else if((inputFlags & 65536) != 0) {
            key = 25;
          } else if((inputFlags & 16416) != 0) {
            key = 25;
          } else if((inputFlags & 1028) != 0) {
            key = 21;
          } else if((inputFlags & 2304) != 0) {
            key = 32;
          } else if((inputFlags & 4112) != 0) {
            key = 23;
          } else if((inputFlags & 8256) != 0) {
            key = 24;
          }

          boolean finished;
          if(finished = OverlayMenu.handleKey(key)) {
            // When the overlay finishes and sprites[42] is missing, the code switches to state 11
            // and pushes it; otherwise it returns to the stacked state.
            if(sprites[42] == null) {
              setState(11);
              pushState();
              break;
            }
            popState();
            break;
          }
          // The overlay is still active, so nothing else runs this tick.
          return;
        case 23:
          updateItemInput();
          break;
        case 24:
          updateInput();
          break;
        case 25:
          checkMenuTransition();
          return;
        case 100:
          updateSplash();
          break;
        case 101:
          updateIntro();
          break;
        case 200:
          resetLevelState();
          break;
        case 201:
          updateMapInput();
          break;
        case 202:
          updateLoading();
          break;
        case 203:
          updateDialog();
          break;
        case 204:
          handleInput();
          break;
        case 205:
          moveSelection(false);
          break;
        case 206:
          moveSelection(true);
          break;
        default:
          return;
      }
    } catch (Exception e) {
    }

  }

  public final synchronized void paint(Graphics graphics) {
    if(levelDone) {
      levelDone = false;
      bufferGraphics = graphics;

      try {
        // Exceptions thrown by a painter are swallowed, so a failed frame draws nothing more.
        switch(pendingAction2) {
          case 0:
            paintLoading2(graphics);
            break;
          case 1:
            paintScene(graphics);
            break;
          case 2:
          case 6:
            paintScreen(graphics);
            break;
          case 4:
            paintGame(graphics);
            break;
          case 5:
            paintPreview(graphics);
            break;
          case 10:
            paintTitle(graphics);
            break;
          case 11:
            paintLoading(graphics);
            break;
          case 12:
            drawTitle(graphics);
            break;
          case 13:
            paintStage(graphics);
            break;
          case 14:
            paintScreen(graphics);
            break;
          case 21:
            OverlayMenu.paint(graphics);
            break;
          case 23:
            drawMenu(graphics);
            break;
          case 24:
            drawTitleScreen(graphics);
            break;
          case 25:
            drawResultsScreen(graphics);
            break;
          case 100:
            paintIntro(graphics);
            break;
          case 101:
            paintBackground(graphics);
            break;
          case 200:
            paintEnding(graphics);
            break;
          case 201:
            paintResult(graphics);
            // Each draw in state 201 uses up one ammoCount; at 0 the method returns right after
            // drawing.
            if(ammoCount == 0) {
              return;
            }
            --ammoCount;
            break;
          case 202:
            drawLevelPreview(graphics);
            break;
          case 203:
            paintCredits(graphics);
            break;
          case 204:
            paintScreen(graphics);
            break;
          case 205:
            paintSelection(graphics, false);
            break;
          case 206:
            paintSelection(graphics, true);
            break;
          default:
            break;
        }
      } catch (Exception e) {
      }

      bufferGraphics = null;
    }
  }

  public static void setState(int state) {
    pendingAction2 = state;
    // -1 makes the next tick's increment bring stateTimer to 0 on the first update in the new
    // state.
    stateTimer = -1;
    barFinished = false;
    barCounter = -1;
  }

  private static int getState() {
    return pendingAction2;
  }

  /**
   * Saves the state, the menu and the cursor at the next stack slot and resets the cursor to row 1
   * for the menu loaded next.
   */
  private static void pushState() {
    ++pendingLoads;
    stateStack[pendingLoads] = pendingAction2;
    flagStack[pendingLoads] = currentFlags;
    rowStack[pendingLoads] = menuCursor;
    menuCursor = 1;
    stateTimer = 0;
  }

  /**
   * Restores the saved state, and loadLevel rebuilds the saved menu's visibility and layout with
   * its saved cursor before the slot is released.
   */
  private static void popState() {
    pendingAction2 = stateStack[pendingLoads];
    loadLevel(flagStack[pendingLoads], rowStack[pendingLoads]);
    --pendingLoads;
    stateTimer = 0;
  }

  private static void resetStack() {
    pendingLoads = -1;
    stateTimer = 0;
  }

  private static void pushFlags(int[] menu) {
    pushState();
    loadLevel(menu, 1);
  }

  /**
   * Searches only the row entries 1..length-3, comparing low 16 bits so that flag bits are
   * ignored; returns -1 when the id is absent.
   */
  private static int indexOfFlag(int[] menu, int id) {
    for(int i = 1; i < menu.length - 2; ++i) {
      if((menu[i] & '\uffff') == id) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Prepares a menu for display: sets row flags from progress, measures wrapped text, picks a
   * selectable cursor, and reads the softkey ids. Call it before drawRows, drawCursorRow or
   * handleInput use the menu.
   */
  public static void loadLevel(int[] menu, int cursor) {
    comboStep = 0;
    comboTimer = 0;
    inGameFlag = false;

    // Any game state (4) on the stack means this menu is shown over the game, which changes where
    // drawRows centres it.
    for(int i = 0; i <= pendingLoads; ++i) {
      if(stateStack[i] == 4) {
        inGameFlag = true;
        gameOver = true;
        break;
      }
    }

    int index;
    // 589824 is the greyed bit plus the unselectable bit, so row 19 of the main menu is shown but
    // skipped while maxLevel is below 2.
    if(menu == mainMenu) {
      if((index = indexOfFlag(menu, 19)) != -1 && maxLevel < 2) {
        menu[index] |= 589824;
      } else {
        menu[index] &= -589825;
      }
    }

    if(menu == codes) {
      if((index = indexOfFlag(menu, 2)) != -1) {
        // Row 2 is hidden while extraFlag is -1; when shown and the caller asked for the default
        // cursor 1, the cursor starts on that row.
        if(extraFlag == -1) {
          menu[index] |= 131072;
        } else {
          menu[index] &= -131073;
          if(cursor == 1) {
            cursor = index;
          }
        }
      }

      if((index = indexOfFlag(menu, 83)) != -1) {
        if(maxLevel < 2) {
          menu[index] |= 589824;
        } else {
          menu[index] &= -589825;
        }
      }

      if((index = indexOfFlag(menu, 64)) != -1) {
        if(extraFlag == -1 && maxLevel == 1) {
          menu[index] |= 131072;
        } else {
          menu[index] &= -131073;
          if(cursor == 1) {
            cursor = index;
          }
        }
      }
    }

    // Clears the line totals so that rows skipped below don't keep values from the previous menu.
    for(int i = 0; i < scratchBytes.length; ++i) {
      scratchBytes[i] = 0;
    }

    lastRowOffset = 0;
    int[] lineBuffer = new int[40];
    currentFlags = menu;
    menuCursor = cursor;
    rowCount = 0;
    pageIndex = 0;

    // For example, rows of 1, 3 and 1 wrapped lines give scratchBytes 0, 0, 2, 2. Hidden rows
    // still add to the totals but not to rowCount.
    for(int i = 1; i <= currentFlags.length - 3; ++i) {
      int item = currentFlags[i];
      if((currentFlags[i] & 131072) == 0 || (item & '\uffff') != 67) {
        byte[] text = getImageBytes(item & '\uffff');
        scratchBytes[i] = (byte)(scratchBytes[i - 1] + (SpriteFont.splitLines(text, 0, text.length, 10, lineBuffer)
              - 1));
        if((currentFlags[i] & 131072) == 0) {
          ++rowCount;
          if((currentFlags[i] & 524288) == 0) {
            ++pageIndex;
            lastRowOffset = scratchBytes[i];
          }
        }
      }
    }

    if(pageIndex > 0) {
      // Moves forward with wraparound past hidden or unselectable rows; the guard on pageIndex
      // ensures a selectable row exists, so the loop ends.
      while((currentFlags[menuCursor] & 655360) != 0) {
        ++menuCursor;
        if(menuCursor > currentFlags.length - 3) {
          menuCursor = 1;
        }
      }
    }

    // Eight row slots fit before the menu scrolls.
    lineCount = 8;
    updateScroll();
    alphaStep = currentFlags[currentFlags.length - 2];
    bottomRowId = currentFlags[currentFlags.length - 1];
  }

  /**
   * Draws the bottom band: it is cleared in game, and otherwise the menu footer sprite and text
   * are drawn.
   */
  private static void drawTitle2(Graphics graphics) {
    graphics.setClip(0, 206, 176, 14);
    if(inGameFlag) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 220, 176, 0);
    } else {
      sprites[41].setFrame(0);
      sprites[41].drawCellParts(graphics, 0, 88, 120, 0);
      textFont.setFrame(0);
      textFont.drawText(screenGraphics, getSpriteBytes(81), 88, 204, 33);
    }

  }

  /**
   * Draws the softkey bar; the second id is placed at the left edge and the first at the right,
   * and id 66 leaves a side blank.
   */
  private static void drawHints(Graphics graphics, int first, int second) {
    graphics.setColor(0);
    graphics.fillRect(0, 210, 176, 10);
    int firstId = first;
    int leftId = second;
    int rightId = firstId;
    if(leftId != 66) {
      smallFont.setFrame(0);
      smallFont.drawText(graphics, getSpriteBytes(leftId), 3, 217, 36);
    }

    if(rightId != 66) {
      smallFont.setFrame(0);
      smallFont.drawText(graphics, getSpriteBytes(rightId), 173, 217, 40);
    }

  }

  private static void drawRows(Graphics graphics) {
    if(currentFlags == codes) {
      sprites[8].drawCellParts(graphics, 17, 88, 102, 0);
    }

    textFont.lineSpacing = 4;
    // Height spans the rows plus the extra wrapped lines; for example, 3 single-line rows give 26,
    // so top = 128 - 13 - 13 = 102 and the rows land at 115, 128 and 141, centred on y 128.
    int height = (rowCount - 1) * 13 + lastRowOffset * (textFont.lineSpacing +
          (textFont.frameHeights[0] & 255));
    if(rowCount > lineCount) {
      height = (lineCount - 1) * 13;
    }

    int top = 128 - height / 2 - 13;
    if(inGameFlag) {
      top = attackTimer + boardWidth / 2 - height / 2 - 13;
    }

    // The codes and help menus get neither a title box nor a background panel.
    if(currentFlags != codes && currentFlags != helpFlags) {
      if((currentFlags[0] & '\uffff') != 66) {
        drawPanel(graphics, top - 32, 26, -3004672, -181746, 16777215);
        textFont.setFrame(0);
        short[] lines = textFont.wrapLines(getImageBytes(currentFlags[0] & '\uffff'), 176);
        textFont.lineSpacing = 4;
        textFont.drawWrappedLines(getImageBytes(currentFlags[0] & '\uffff'), lines, 88, top - 16 - 3, 0, -1, 3);
      }

      drawPanel(graphics, top - 4, height + 32 + 2, -847151431, -843467302, 16777215);
    }

    int first = 1;
    int last = currentFlags.length - 3;
    // On overflow, arrows are drawn above and below, and only lineCount rows from firstVisibleRow
    // are drawn.
    if(rowCount > lineCount) {
      sprites[10].drawCellParts(graphics, 59, 88, top + 13 - 14, 0);
      sprites[10].drawCellParts(graphics, 60, 88, top + 13 + height + 14, 0);
      coinCount2 = -1;
      // In the codes menu, the window is pinned to its end while the overlay is unavailable.
      if(currentFlags == codes && firstVisibleRow + lineCount >= currentFlags.length - 3 && !OverlayMenu.isAvailable()) {
        firstVisibleRow = currentFlags.length - 3 - lineCount;
      }

      last = (first = firstVisibleRow) + lineCount - 1;
    }

    int slot = 1;

    for(int row = first; row <= last; ++row) {
      int item;
      if(((item = currentFlags[row]) & 131072) != 0) {
        // hidden rows do not use a visible slot
        if(rowCount > lineCount) {
          // Extending the range keeps lineCount visible rows on screen.
          ++last;
        }
      } else if((item & 131072) == 0) {
        int frame;
        // Font frame 2 marks greyed rows, frame 3 row 67 and frame 0 normal rows; drawCursorRow
        // later redraws the cursor row in frame 1.
        if((item & 65536) != 0) {
          frame = 2;
        } else if((item & '\uffff') == 67) {
          frame = 3;
        } else {
          frame = 0;
        }

        textFont.setFrame(frame);
        int extraLines;
        // Multi-line rows are shifted down by half their extra lines so that they are centred on
        // their slot.
        if((extraLines = scratchBytes[row] - scratchBytes[row - 1]) == 0) {
          textFont.drawText(graphics, getImageBytes(item & '\uffff'), 88, top + slot * 13 + scratchBytes[row] *
              (textFont.lineSpacing + textFont.frameHeights[0] & 255), 3);
          graphics.setClip(0, 0, 176, 220);
        } else {
          textFont.drawMultiline(graphics, getImageBytes(item & '\uffff'), 88, top + slot * 13 + scratchBytes[row - 1]
              * (textFont.lineSpacing + textFont.frameHeights[0] & 255) + extraLines *
              (textFont.lineSpacing + textFont.frameHeights[0] & 255) / 2, 3);
        }

        if(item == 67) {
          coinCount2 = top + slot * 13 + scratchBytes[row - 1] * (textFont.lineSpacing +
                textFont.frameHeights[0] & 255) + extraLines * (textFont.lineSpacing +
                textFont.frameHeights[0] & 255) / 2;
        }

        ++slot;
      }
    }

  }

  /**
   * Redraws the cursor row over drawRows' output using the same geometry, so both methods must
   * keep the same height and top formulas.
   */
  private static void drawCursorRow(Graphics graphics) {
    if(pageIndex > 0) {
      textFont.lineSpacing = 4;
      int height = (rowCount - 1) * 13 + lastRowOffset * (textFont.lineSpacing +
            textFont.frameHeights[0] & 255);
      if(rowCount > lineCount) {
        height = (lineCount - 1) * 13;
      }

      int top = 128 - height / 2 - 13;
      if(inGameFlag) {
        top = attackTimer + boardWidth / 2 - height / 2 - 13;
      }

      int item = currentFlags[menuCursor];
      int visibleIndex = menuCursor;
      int extraLines = scratchBytes[visibleIndex] - scratchBytes[visibleIndex - 1];

      // Hidden rows between the window start and the cursor take no slot, so they are taken off
      // the cursor's slot number.
      for(int row = firstVisibleRow; row < menuCursor; ++row) {
        if((currentFlags[row] & 131072) != 0) {
          --visibleIndex;
        }
      }

      int slot = visibleIndex - (firstVisibleRow - 1);
      int y;
      if(extraLines > 0) {
        y = top + slot * 13 + scratchBytes[menuCursor - 1] *
            (textFont.lineSpacing + textFont.frameHeights[0] & 255) + extraLines *
            (textFont.lineSpacing + textFont.frameHeights[0] & 255) / 2;
      } else {
        y = top + slot * 13 + scratchBytes[menuCursor] *
            (textFont.lineSpacing + textFont.frameHeights[0] & 255);
      }

      byte[] text = getImageBytes(item & '\uffff');
      textFont.computeTextSize(text);
      int frame;
      // An input lock, or a greyed row other than 67, shows the cursor in the greyed frame.
      if(inputLock > 0) {
        frame = 2;
      } else if((item & '\uffff') == 67 || (item & 65536) == 0) {
        frame = 1;
      } else {
        frame = 2;
      }

      textFont.setFrame(frame);
      if(extraLines > 0) {
        textFont.drawMultiline(graphics, text, 88, y, 3);
      } else {
        textFont.drawText(graphics, text, 88, y, 3);
      }

      // Blinks the marker for 4 ticks out of every 8, placed just right of the measured text width
      // of row 67.
      if(currentFlags == codes && animTick % 8 < 4 && coinCount2 != -1 && !forceRedraw && OverlayMenu.isAvailable()) {
        textFont.computeTextSize(getImageBytes(67));
        sprites[44].drawCellParts(graphics, 0, 88 + SpriteFont.maxLineWidth / 2, coinCount2, 0);
      }

      if(currentFlags == gameFlags) {
        // scrolling description line below the menu
        drawPanel(graphics, 175, 20, -847151431, -843467302, 16777215);
        textFont.setFrame(0);
        textFont.drawText(graphics, getSpriteBytes(435 + menuCursor - 1), command, 185, 6);
        // Moves the description 3 pixels left per paint and restarts it at the right edge once its
        // whole width has scrolled off.
        command -= 3;
        int width = textFont.getTextWidth(getSpriteBytes(435 + menuCursor - 1));
        if(command < -width) {
          command = 186;
        }
      }

    }
  }

  /**
   * Maps a row id to its text: ids 12 and 14 use id + 1 when their bonus is not held, 67 follows
   * the overlay status, and 16 and 52 are offset by cursorIndex and heroX.
   */
  private static byte[] getImageBytes(int id) {
    if(id == 12) {
      return getSpriteBytes(hasBonusA?id:id + 1);
    } else if(id == 14) {
      return getSpriteBytes(hasBonusB?id:id + 1);
    } else if(id == 67) {
      int status;
      if((status = OverlayMenu.getStatus()) == 2) {
        return getSpriteBytes(67);
      } else {
        return status == 1?getSpriteBytes(540):getSpriteBytes(539);
      }
    } else if(id == 16) {
      return getSpriteBytes(id + cursorIndex);
    } else {
      return id == 52?getSpriteBytes(id + heroX):getSpriteBytes(id);
    }
  }

  private static void drawStatus(Graphics graphics) {
    alphaStep = currentFlags[currentFlags.length - 2];
    bottomRowId = currentFlags[currentFlags.length - 1];
    // On a greyed row, softkey id 59 becomes 66, so that label is not drawn.
    if((currentFlags[menuCursor] & 65536) != 0) {
      if(alphaStep == 59) {
        alphaStep = 66;
      }

      if(bottomRowId == 59) {
        bottomRowId = 66;
      }
    }

    drawTitle2(graphics);
    drawHints(graphics, alphaStep, bottomRowId);
  }

  /**
   * Centres the window on the cursor, counting only visible rows. With lineCount 8 and 12 visible
   * rows, cursor row 12 finds top 8 and 1 row below it, so first = 8 - (4 - 1) = 5 and rows 5..12
   * are shown.
   */
  private static void updateScroll() {
    int half = lineCount / 2;
    if(rowCount > lineCount) {
      int above = 0;

      int row;
      for(row = menuCursor - 1; row > 0 && above < half; --row) {
        if((currentFlags[row] & 131072) == 0) {
          ++above;
        }
      }

      int top = row + 1;
      int below = 0;

      // With an even lineCount the count starts at the cursor itself, so the cursor counts toward
      // the rows below.
      for(int next = menuCursor + lineCount % 2; next <= currentFlags.length - 3 && below < half; ++next) {
        if((currentFlags[next] & 131072) == 0) {
          ++below;
        }
      }

      int first;
      if((first = top - (half - below)) != firstVisibleRow) {
        firstVisibleRow = first;
        paintState = 1;
        return;
      }
    } else {
      firstVisibleRow = 1;
    }

  }

  private static void handleInput() {
    // A matching key only advances the sequence and returns, so that key does not also move the
    // cursor or run a command.
    if((inputFlags & thresholds[comboStep]) != 0) {
      ++comboStep;
      // the full key sequence unlocks all levels and adds coins
      if(comboStep == thresholds.length) {
        comboTimer = 20;
        comboStep = 0;
        maxLevel = 15;
        coinsEarned = 100000;

        // Completing the sequence unlocks every level and reloads the menu, so its visibility
        // rules see the new progress.
        for(int i = 0; i < keyMap.length; ++i) {
          completedFlags[i] = 1;
        }

        extraFlag = 0;
        loadLevel(currentFlags, menuCursor);
        selectedIndex = -1;
        paintState = -1;
      }

      comboTimer = 20;
      return;
    }

    // Each tick without the next expected key uses up the timer; after 20 such ticks the sequence
    // starts over.
    --comboTimer;
    if(comboTimer <= 0) {
      comboTimer = 20;
      comboStep = 0;
    }

    if(pageIndex > 0) {
      if((inputFlags & 1028) != 0) {
        playSound(13);
        selectedIndex = -1;

        // Moves with wraparound past hidden and unselectable rows; resetting command restarts the
        // description scroll for the new row.
        do {
          command = 186;
          --menuCursor;
          if(menuCursor <= 0) {
            menuCursor = currentFlags.length - 3;
          }
        } while((currentFlags[menuCursor] & 655360) != 0);

        updateScroll();
      } else if((inputFlags & 2304) != 0) {
        playSound(13);
        selectedIndex = -1;

        do {
          command = 186;
          ++menuCursor;
          if(menuCursor > currentFlags.length - 3) {
            menuCursor = 1;
          }
        } while((currentFlags[menuCursor] & 655360) != 0);

        updateScroll();
      }
    }

    // The two softkey masks run the command ids loaded from the menu's last two entries; id 66
    // means that key does nothing.
    if((inputFlags & 4227072) != 0) {
      selectedIndex = -1;
      if(alphaStep != 66) {
        handleCommand(alphaStep);
        return;
      }
    } else if((inputFlags & 8454144) != 0) {
      selectedIndex = -1;
      if(bottomRowId != 66) {
        if(dragOffset < 0) {
          playSound(17);
        }

        handleCommand(bottomRowId);
        return;
      }
    } else if((inputFlags & 16416) != 0) {
      selectedIndex = -1;
      // Only rows that are not greyed are activated, and the whole entry, including its flag bits,
      // is passed to handleCommand.
      if((currentFlags[menuCursor] & 65536) == 0 && pageIndex > 0) {
        handleCommand(currentFlags[menuCursor]);
        playSound(17);
      }
    }

  }
}
