/*
 * Drives a menu-based game screen on a canvas and draws whichever screen `phase2` selects. `paint`
 * draws once for each time `assetsLoaded` is set and then clears the flag. A menu is an int array:
 * a title id, then item ids whose upper bits carry flags, then two soft-key actions. `loadItems`
 * applies the flags and lays out line offsets into `pageBuffer`, and `pushState`/`popState` save
 * and restore the screen, menu and cursor on an eight-level stack. `updateWindow` picks the
 * visible slice of the menu. `drawMenu2`, `drawCursor` and `drawFooter` render that slice, and
 * `handleInput` reads `keyMask` to move the cursor and pass chosen ids to `handleCommand`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas-based game screen controller: screen stack, menu drawing and menu input.
public final class GameMain extends Canvas implements Runnable {

	public static final int[] widths = { 30, 30, 30 };
	public static int selectedIndex;
	public static int pendingAction;
	public static Sprite sprites[];
	public static Sprite font;
	public static Sprite caption;
	public static int bossTimer;
	public static int selectedIndex2 = -1;
	/**
	 * Repaint request: `paint` draws nothing unless this is true and resets it each time, so every
	 * request yields exactly one frame.
	 */
	public static boolean assetsLoaded;
	public static int frameDelta = 0;
	private static long startTime = 0L;
	private static long lastTime = -1L;
	/**
	 * Holds `paint`'s Graphics only while a screen is being drawn; `paint` sets it back to null
	 * when the switch finishes normally.
	 */
	public static Graphics backGraphics;
	public static int frameCounter;
	public static int phase;
	public static int phase2;

	// Menu item lists: the first entry is the title, the last two are the soft key actions.
	// Item flags: 0x20000 hidden, 0x80000 not counted as selectable, 0x10000 disabled.
	public static int[] mainMenuItems = {
			0x3c, 0x01,
			0x20002, 0x4D,
			0x3d, 0x03, 0x06,
			0x3b, 0x0f, 0x04,
			0x05, 0x3C, 0x36
	};

	public static int[] equipIds = {
			0x03, 0x07, 0x0B, 0x0E,
			0x35, 0x36
	};

	public static int[] fallbackIds = {
			0x3C, 0x1e, 0x28, 0x07, 0x0F, 0x00, 0x05, 0x35, 0x36
	};

	public static int nextScene;

	public static int[] optionItems = {
			0x10, 0x11, 0x12, 0x13,
			0x35, 0x36
	};

	public static int activeSeq[];
	public static int cursor;
	/**
	 * Per item index, the running total of extra wrapped lines (beyond one per label) up to and
	 * including that item; entry 0 stays 0 as the base, and the length of 40 bounds how many items
	 * a menu can lay out.
	 */
	public static byte pageBuffer[] = new byte[40];
	/**
	 * Extra wrapped lines counted up to the last selectable item, used with `currentPage` to size
	 * the menu block.
	 */
	public static byte gameState = 0;
	/**
	 * First item index shown when the menu is longer than the window.
	 */
	public static int cursorX2;
	/**
	 * Window size in visible items, fixed at 3 by `loadItems`.
	 */
	public static int cursorY;
	/**
	 * Count of items not flagged hidden.
	 */
	public static int currentPage;
	/**
	 * Count of items that are neither hidden nor uncounted; zero turns off cursor movement and
	 * cursor drawing.
	 */
	public static int cursorY2;
	/**
	 * Frames left before a confirmed item is passed to `handleCommand`.
	 */
	public static int cooldown = 0;

	/**
	 * Stack of saved screens, with the menus and cursors held at the same level in the next two
	 * arrays; eight slots allow eight nested pushes.
	 */
	public static int[] inventorySlots = new int[8];
	public static int[][] bitmapRows = new int[8][];
	public static int[] layerFlags = new int[8];
	/**
	 * Top index of the stack; -1 means empty.
	 */
	public static int activeLayer = -1;
	public static boolean inDialog;
	public static int cursorX3;
	public static boolean bossDefeated;
	public static boolean gameOverShown = false;
	public static int battleTurn;
	public static int playerLevel;
	public static boolean controlsEnabled = true;
	public static int mapHeight;
	public static int lastSelection = -1;
	public static boolean canEnter = false;
	public static int fadeStep;
	public static int mainScore = -1;
	public static int ticks;
	public static int startDelay;
	public static Actor actorList[];
	public static int cameraX = 0;
	public static int bonusCounter;
	public static int animPhase;
	public static int animDelay;
	public static int difficulty;
	public static int bgColor;
	/**
	 * Key masks that must be pressed one per frame, in order.
	 */
	public static final int[] comboKeys;
	public static int comboIndex;
	public static int comboTimeout;
	public static int viewY;
	public static int bottomLimit;
	public static final int[][] stageTable;
	public static byte itemCounts[];
	public static byte currentCategory;
	public static boolean audioOk;
	public static int keyMask;
	public static int bonus;

	/**
	 * Case 201 draws nothing and only counts `bonusCounter` down. Any exception thrown by a drawer
	 * is swallowed, so that frame is simply left partly drawn.
	 */
	public final synchronized void paint(Graphics g) {
		if (!assetsLoaded)
			return;
		assetsLoaded = false;
		backGraphics = g;
		try {
			switch (phase2) {
				case 0:
					drawSplash(g);
					break;
				case 1:
					drawLoading(g);
					break;
				case 2:
				case 6:
					paintScene(g);
					break;
				case 4:
					drawPauseMenu(g);
					break;
				case 5:
					drawScene(g);
					break;
				case 10:
					drawTitleScreen(g);
					break;
				case 11:
					drawScores(g);
					break;
				case 12:
					drawHelp(g);
					break;
				case 13:
					renderFrame(g);
					break;
				case 14:
					paintScene(g);
					break;
				case 21:
					Assets.drawScreen(g);
					break;
				case 23:
					paintScreen(g);
					break;
				case 24:
					drawSettings(g);
					break;
				case 25:
					drawResults(g);
					break;
				case 100:
					drawMenu(g);
					break;
				case 101:
					drawBackground(g);
					break;
				case 200:
					drawWinScreen(g);
					break;
				case 201:
					if (bonusCounter == 0)
						return;
					bonusCounter--;
					break;
				case 202:
					drawLoseScreen(g);
					break;
				case 203:
					paintAreaChooser(g);
					break;
				case 204:
					paintScene(g);
					break;
				case 205:
					drawTitle(g, false);
					break;
				case 206:
					drawTitle(g, true);
					break;
				case 207:
					drawMenu3(g);
					break;
			}
		} catch (Exception ex) {
		}
		backGraphics = null;
	}

	/**
	 * Phase -1 and a cleared `lastSelection` and `canEnter` leave the new screen with fresh
	 * per-screen state.
	 */
	public static void setScreen(int state) {
		phase2 = state;
		phase = -1;
		canEnter = false;
		lastSelection = -1;
	}

	private static int getScreen() {
		return phase2;
	}

	/**
	 * Pushes the current screen, menu array and cursor, then starts the next menu with cursor 1
	 * and phase 0.
	 */
	private static void pushState() {
		activeLayer++;
		inventorySlots[activeLayer] = phase2;
		bitmapRows[activeLayer] = activeSeq;
		layerFlags[activeLayer] = cursor;
		cursor = 1;
		phase = 0;
	}

	/**
	 * Reloads the saved menu through `loadItems` rather than restoring the layout directly, so
	 * flags and layout are recomputed against the current difficulty and category.
	 */
	private static void popState() {
		phase2 = inventorySlots[activeLayer];
		loadItems(bitmapRows[activeLayer], layerFlags[activeLayer]);
		activeLayer--;
		phase = 0;
	}

	private static void resetStack() {
		activeLayer = -1;
		phase = 0;
	}

	private static void pushItems(int items[]) {
		pushState();
		loadItems(items, 1);
	}

	/**
	 * Searches only between the title and the two soft-key entries, comparing the low 16 bits so
	 * that flags are ignored; for example, id 2 in `mainMenuItems` matches `0x20002` at index 2.
	 * Returns -1 if the id is absent.
	 */
	private static int indexOfItem(int[] arr, int id) {
		for (int i = 1; i < arr.length - 2; i++)
			if ((arr[i] & 0xffff) == id)
				return i;

		return -1;
	}

	public static void loadItems(int items[], int initialCursor) {
		comboIndex = 0;
		comboTimeout = 0;
		inDialog = false;
		for (int i = 0; i <= activeLayer; i++)
			if (inventorySlots[i] == 0x04) {
				inDialog = true;
				controlsEnabled = true;
				break;
			}

		// Flag `0x90000` is `0x10000` (disabled) plus `0x80000` (uncounted); item 0x0e carries
		// both while difficulty is below 2.
		if (items == equipIds) {
			int idx;
			if ((idx = indexOfItem(items, 0x0e)) != -1 && difficulty < 2)
				items[idx] |= 0x90000;
			else
				items[idx] &= ~0x90000;
		}

		if (items == mainMenuItems) {
			int idx;
			// Item 2 is hidden while `currentCategory` is -1. Otherwise it is shown and becomes
			// the starting cursor when the caller asked for the default of 1.
			if ((idx = indexOfItem(items, 0x02)) != -1) {
				if (currentCategory == -1)
					items[idx] |= 0x20000;
				else {
					items[idx] &= ~0x20000;
					if (initialCursor == 1)
						initialCursor = idx;
				}
			}

			if ((idx = indexOfItem(items, 0x4d)) != -1) {
				if (difficulty < 2)
					items[idx] |= 0x90000;
				else
					items[idx] &= ~0x90000;
			}

			if ((idx = indexOfItem(items, 0x3b)) != -1) {
				if (currentCategory == -1 && difficulty == 1)
					items[idx] |= 0x20000;
				else {
					items[idx] &= ~0x20000;
					if (initialCursor == 1)
						initialCursor = idx;
				}
			}
		}

		for (int i = 0; i < pageBuffer.length; i++)
			pageBuffer[i] = 0;

		gameState = 0;
		int pixelHeights[] = new int[40];
		activeSeq = items;
		cursor = initialCursor;
		currentPage = 0;
		cursorY2 = 0;
		// Each label adds its line count minus one to the running offset, so labels of 1, 2 and 1
		// lines give `pageBuffer` values 0, 1, 1 at indexes 1 to 3.
		for (int i = 1; i <= activeSeq.length - 3; i++) {
			int itemId = activeSeq[i];
			// hidden entries with id 61 take no lines
			if ((activeSeq[i] & 0x20000) != 0 && (itemId & 0xffff) == 61)
				continue;
			byte labelBytes[] = getItemBytes(itemId & 0xffff);
			int height = Sprite.countLines(labelBytes, 0, labelBytes.length, 10, pixelHeights);
			pageBuffer[i] = (byte) (pageBuffer[i - 1] + (height - 1));
			if ((activeSeq[i] & 0x20000) == 0) {
				currentPage++;
				if ((activeSeq[i] & 0x80000) == 0) {
					cursorY2++;
					gameState = pageBuffer[i];
				}
			}
		}

		// Moves the start off hidden or uncounted items, wrapping to 1; the guard matters because
		// with no selectable item this loop would never end.
		if (cursorY2 > 0)
			while ((activeSeq[cursor] & 0xa0000) != 0) {
				cursor++;
				if (cursor > activeSeq.length - 3)
					cursor = 1;
			}

		cursorY = 3;
		updateWindow();
		// The last two entries become the soft-key actions that `handleInput` dispatches.
		battleTurn = activeSeq[activeSeq.length - 2];
		playerLevel = activeSeq[activeSeq.length - 1];
	}

	/**
	 * Limits drawing to the bottom 14-pixel strip. Inside a dialog the strip is filled with
	 * `bgColor` instead of the bar sprite.
	 */
	private static void drawBottomBar(Graphics g) {
		g.setClip(0, 146, 128, 14);
		if (inDialog) {
			g.setColor(bgColor);
			g.fillRect(0, 160, 128, 0);
			return;
		}
		sprites[42].setPalette(0);
		sprites[42].paintFrame(g, 0, 64, 74, 0);
	}

	/**
	 * Action id 0x3c means no key. The value passed as `rightAction` is drawn in the left box and
	 * `leftAction` in the right box. On screen 2 no boxes are drawn and the labels sit near the
	 * screen edges.
	 */
	private static void drawSoftKeys(Graphics g, int leftAction, int rightAction) {
		if (rightAction != 0x3c) {
			caption.setPalette(2);
			if (phase2 != 2) {
				g.setColor(0xD22700);
				g.fillRoundRect(1, 149, 56, 10, 5, 5);
				g.setColor(0xFFFFFF);
				g.drawRoundRect(1, 149, 56, 10, 5, 5);
			}
			if (phase2 == 2)
				caption.drawString(g, getPackedBytes(rightAction), 3, 157, 36);
			else
				caption.drawString(g, getPackedBytes(rightAction), 29, 157, 33);
		}
		if (leftAction != 0x3c) {
			caption.setPalette(2);
			if (phase2 != 2) {
				g.setColor(0xD22700);
				g.fillRoundRect(71, 149, 56, 10, 5, 5);
				g.setColor(0xFFFFFF);
				g.drawRoundRect(71, 149, 56, 10, 5, 5);
			}
			if (phase2 == 2)
				caption.drawString(g, getPackedBytes(leftAction), 125, 157, 40);
			else
				caption.drawString(g, getPackedBytes(leftAction), 99, 157, 33);
		}
	}

	private static void drawMenu2(Graphics g) {
		int baseY;
		if (activeSeq == mainMenuItems) {
			sprites[8].paintFrame(g, 23, 64, 74, 0);
		}

		font.lineSpacing = 3;
		// Block height is 14 pixels per visible item after the first, plus the extra wrapped lines
		// times the line height; three single-line items give 28, so `baseY` is 93 - 14 - 14 = 65.
		int top = (currentPage - 1) * 14 + gameState * (font.lineSpacing + (font.metrics[0] & 0xff));
		if (currentPage > cursorY) {
			top = (cursorY - 1) * 14;
		}
		baseY = 93 - top / 2 - 14;

		if (inDialog) {
			baseY = viewY + bottomLimit / 2 - top / 2 - 14;
		}

		// The title banner is skipped when the title id is 60 (0x3c), and the main and fallback
		// menus get no banners at all.
		if (activeSeq != mainMenuItems && activeSeq != fallbackIds) {
			if ((activeSeq[0] & 0xffff) != 60) {
				drawBannerBar(g, baseY - 32, 30, -3004672, -181746, 16777215);
				font.setPalette(0);
				byte labelBytes[] = getPackedBytes(activeSeq[0] & 0xffff);
				short sizes[] = font.wrapText(labelBytes, 118);
				font.drawLines(labelBytes, sizes, 64, baseY - 16, 0, -1, 3);
			}
			drawBannerBar(g, baseY, top + 28 + 2, -847151431, -843467302, 16777215);
		}

		int firstItem = 1;
		int maxItem = activeSeq.length - 3;
		// When the items outnumber the window, arrows are drawn and drawing starts at `cursorX2`.
		// Each hidden item met inside the window extends `maxItem` by one, so the window still
		// shows `cursorY` visible items.
		if (currentPage > cursorY) {
			// scroll arrows
			sprites[10].paintFrame(g, 59, 64, baseY + 14 - 8, 0);
			sprites[10].paintFrame(g, 60, 64, baseY + 14 + top + 8, 0);
			// Reset so the main-menu marker is shown only if an unflagged item 61 is drawn in this
			// frame.
			cursorX3 = -1;
			firstItem = cursorX2;
			maxItem = firstItem + cursorY - 1;
		}
		int pageIdx = 1;
		for (int i = firstItem; i <= maxItem; i++) {
			int itemId = activeSeq[i];
			if ((itemId & 0x20000) != 0) {
				if (currentPage > cursorY)
					maxItem++;
				continue;
			}
			if ((itemId & 0x20000) == 0) {
				int colorIndex;
				if ((itemId & 0x10000) != 0)
					colorIndex = 2;
				else if ((itemId & 0xffff) == 61)
					colorIndex = 3;
				else
					colorIndex = 0;
				font.setPalette(colorIndex);

				int lines = pageBuffer[i] - pageBuffer[i - 1];
				if (lines == 0) {
					font.drawString(g, getItemBytes(itemId & 0xffff), 64, baseY + pageIdx * 14
							+ pageBuffer[i] * (font.lineSpacing + font.metrics[0] & 0xff), 3);
					g.setClip(0, 0, 128, 160);
				} else
					font.drawWrappedString(g, getItemBytes(itemId & 0xffff), 64, baseY + pageIdx * 14
							+ pageBuffer[i - 1] * (font.lineSpacing + font.metrics[0] & 0xff) + (lines * (font.lineSpacing + font.metrics[0] & 0xff)) / 2, 3);

				if (itemId == 61)
					cursorX3 = baseY + pageIdx * 14
							+ pageBuffer[i - 1] * (font.lineSpacing + font.metrics[0] & 0xff)
							+ (lines * (font.lineSpacing + font.metrics[0] & 0xff)) / 2;
				pageIdx++;
			}
		}
	}

	/**
	 * Redraws the selected label over the list in a highlight palette, so its geometry must match
	 * `drawMenu2` exactly.
	 */
	private static void drawCursor(Graphics g) {
		if (cursorY2 <= 0)
			return;
		font.lineSpacing = 3;
		int top = (currentPage - 1) * 14 + gameState * (font.lineSpacing + font.metrics[0] & 0xff);
		if (currentPage > cursorY)
			top = (cursorY - 1) * 14;
		int baseY = 93 - top / 2 - 14;
		if (inDialog) {
			baseY = viewY + bottomLimit / 2 - top / 2 - 14;
		}

		int itemId = activeSeq[cursor];
		int gap = cursor;
		int lines = pageBuffer[gap] - pageBuffer[gap - 1];
		// Subtracts the hidden items between the window start and the cursor. For example, with
		// `cursorX2` 1, cursor 3 and item 2 hidden, the row is 2.
		for (int k = cursorX2; k < cursor; k++)
			if ((activeSeq[k] & 0x20000) != 0)
				gap--;

		int visIdx = gap - (cursorX2 - 1);
		int y;
		if (lines > 0)
			y = baseY + visIdx * 14 + pageBuffer[cursor - 1] * (font.lineSpacing + font.metrics[0] & 0xff) + (lines * (font.lineSpacing + font.metrics[0] & 0xff)) / 2;
		else
			y = baseY + visIdx * 14 + pageBuffer[cursor] * (font.lineSpacing + font.metrics[0] & 0xff);

		byte lab[] = getItemBytes(itemId & 0xffff);
		font.measureString(lab);
		int colorIndex;
		// While a confirm is pending, the label uses palette 2, the same one `drawMenu2` uses for
		// disabled items.
		if (cooldown > 0)
			colorIndex = 2;
		else if ((itemId & 0xffff) == 61)
			colorIndex = 1;
		else if ((itemId & 0x10000) != 0)
			colorIndex = 2;
		else
			colorIndex = 1;
		font.setPalette(colorIndex);
		if (lines > 0) {
			font.drawWrappedString(g, lab, 64, y, 3);
		} else {
			if (inDialog) {
				g.setColor(-847151431);
				g.fillRect(0, y - 4, 128, 12);
			}
			font.drawString(g, lab, 64, y, 3);
		}
		// blinking marker next to item 61 in the main menu
		if (activeSeq == mainMenuItems && frameCounter % 8 < 4 && cursorX3 != -1 && bossDefeated == false) {
			// Measures label 0x3d so that `Sprite.lastWidth` can place the marker half that width
			// to the right of the centre line.
			if (Assets.hasNotice()) {
				font.measureString(getItemBytes(0x3d));
				if (gameOverShown)
					sprites[45].paintFrame(g, 1, 110, cursorX3 - 12, 0);
				else
					sprites[45].paintFrame(g, 0, 64 + Sprite.lastWidth / 2, cursorX3, 0);
			}
		}

		if (activeSeq == optionItems) {
			// scrolling description of the selected option
			drawBannerBar(g, 130, 12, -847151431, -843467302, 16777215);
			font.setPalette(0);
			// `nextScene` is the text's x position and falls by 1 on each draw; once the text has
			// moved fully past the left edge it restarts at 138, just beyond the right edge.
			// Description ids start at 426 for cursor 1.
			font.drawString(g, getPackedBytes(426 + cursor - 1), nextScene, 136, 6);
			nextScene--;

			int descLen = font.stringWidth(getPackedBytes(426 + cursor - 1));
			if (nextScene < -descLen)
				nextScene = 138;
		}
	}

	/**
	 * Some ids are shown through a variant label: 7 becomes 8 when `audioOk` is false, 0x3d
	 * depends on `Assets.getStatus()`, and 0x0b and 0x2f are offset by `animPhase` and
	 * `animDelay`.
	 */
	private static byte[] getItemBytes(int itemId) {
		if (itemId == 0x07)
			return getPackedBytes(audioOk ? itemId : itemId + 1);
		else if (itemId == 0x3d) {
			int status;
			if ((status = Assets.getStatus()) == 2)
				return getPackedBytes(0x3d);
			if (status == 1)
				return getPackedBytes(527);
			return getPackedBytes(526);
		} else if (itemId == 0x0b) {
			return getPackedBytes(itemId + animPhase);
		} else if (itemId == 0x2f) {
			return getPackedBytes(itemId + animDelay);
		} else {
			return getPackedBytes(itemId);
		}
	}

	private static void drawFooter(Graphics g) {
		battleTurn = activeSeq[activeSeq.length - 2];
		playerLevel = activeSeq[activeSeq.length - 1];
		// On a disabled item, a soft key of 0x36 becomes 0x3c. Because this also rewrites the
		// fields `handleInput` dispatches, the key is both hidden and inert.
		if ((activeSeq[cursor] & 0x10000) != 0) {
			if (battleTurn == 0x36) {
				battleTurn = 0x3c;
			}
			if (playerLevel == 0x36) {
				playerLevel = 0x3c;
			}
		}
		drawBottomBar(g);
		drawSoftKeys(g, battleTurn, playerLevel);
	}

	// Keeps the cursor centred in the visible window of items.
	private static void updateWindow() {
		// With a window of 3, `half` is 1. For cursor 5 in a long list, the loops give `top` 4 and
		// one item after, so the window is 4 to 6. If item 5 is last there is nothing after, and
		// the window shifts back to 3 to 5.
		int half = cursorY / 2;
		if (currentPage > cursorY) {
			int needBefore = 0;
			int i;
			for (i = cursor - 1; i > 0 && needBefore < half; i--)
				if ((activeSeq[i] & 0x20000) == 0)
					needBefore++;

			int top = i + 1;
			int needAfter = 0;
			for (int j = cursor + cursorY % 2; j <= activeSeq.length - 3 && needAfter < half; j++)
				if ((activeSeq[j] & 0x20000) == 0)
					needAfter++;

			int start;
			if ((start = top - (half - needAfter)) != cursorX2) {
				cursorX2 = start;
				// Set only when the window actually moves.
				pendingAction = 1;
			}
		} else {
			cursorX2 = 1;
		}
	}

	private static void handleInput() {
		// key sequence that unlocks everything
		if ((keyMask & comboKeys[comboIndex]) != 0) {
			comboIndex++;
			if (comboIndex == comboKeys.length) {
				comboTimeout = 20;
				comboIndex = 0;

				// Once the full sequence is entered, category 0 and difficulty 15 take effect
				// through `loadItems` at the current cursor, showing items that `loadItems` hides
				// at category -1 or low difficulty.
				difficulty = 15;
				bonus = 100000;
				for (int i = 0; i < stageTable.length; i++)
					itemCounts[i] = 1;

				currentCategory = 0;
				loadItems(activeSeq, cursor);
				selectedIndex = -1;
				pendingAction = -1;
			}
			comboTimeout = 20;
			return;
		}
		// Counts down only on frames without the next combo key; after 20 such frames, any partial
		// progress is dropped.
		comboTimeout--;
		if (comboTimeout <= 0) {
			comboTimeout = 20;
			comboIndex = 0;
		}

		// During the confirm delay all other input is ignored. When it reaches zero, the selected
		// item's full value, flags included, goes to `handleCommand`.
		if (cooldown > 0) {
			cooldown--;
			if (cooldown == 0) {
				handleCommand(activeSeq[cursor]);
			}
			return;
		}

		if (cursorY2 > 0) {
			// Mask 0x404 moves up and 0x900 moves down, wrapping at the ends and skipping hidden
			// or uncounted items; either move restarts the scrolling description at x 138.
			if ((keyMask & 0x404) != 0) {
				playSound(13);
				selectedIndex = -1;
				do {
					nextScene = 138;
					cursor--;
					if (cursor <= 0)
						cursor = activeSeq.length - 3;
				} while ((activeSeq[cursor] & 0xa0000) != 0);
				updateWindow();
			} else if ((keyMask & 0x900) != 0) {
				playSound(13);
				selectedIndex = -1;
				do {
					nextScene = 138;
					cursor++;
					if (cursor > activeSeq.length - 3)
						cursor = 1;
				} while ((activeSeq[cursor] & 0xa0000) != 0);
				updateWindow();
			}
		}
		// The soft-key and confirm checks run even when the menu has no selectable items. Confirm
		// (0x4020) only starts the 3-frame delay on an item that is not disabled.
		if ((keyMask & 0x408000) != 0) {
			selectedIndex = -1;
			if (battleTurn != 0x3c)
				handleCommand(battleTurn);
		} else if ((keyMask & 0x810000) != 0) {
			selectedIndex = -1;
			if (playerLevel != 0x3c) {
				playSound(3);
				handleCommand(playerLevel);
			}
		} else if ((keyMask & 0x4020) != 0) {
			selectedIndex = -1;
			if ((activeSeq[cursor] & 0x10000) == 0 && cursorY2 > 0) {
				cooldown = 3;
			}
		}
	}
}
