/*
 * Holds the whole game state in static fields and draws the info panel, title band, stage text
 * carousel, chapter dialog and loading screen onto a 128x160 canvas. enterScene, switchToScene and
 * resetGameState reset that state and pick a screen. runLoadStep then builds a stage one phase
 * value at a time. Phase 1 decides which of the 40 sprite sets are needed, phase 3 adds those
 * named by the stage's records, and phases 5 to 11 load only the flagged sets that are still null.
 * Phase 14 builds the level from the map data loaded in phase 2, and phase 15 waits for a key
 * before starting play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {

	public static int frameDelay = 120;

	public static int selectedIndex;

	public static int pendingAction;

	public static Sprite[] sprites;

	public static Sprite font;

	public static Sprite caption;

	public static int screenId;

	public static int nextScreenId = -1;

	public static boolean started = false;

	private static long startTime = 0L;

	private static long lastTime = -1L;

	public static Graphics screenGraphics;

	public static Graphics backGraphics;

	public static int frameCounter;

	public static int phase;

	public static int[] menuIds = { 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54 };

	public static int[] shortMenuIds = { 6, 45, 46, 47, 53, 54 };

	public static int menuIndex;

	public static byte[] slotData = new byte[40];

	/**
	 * switchToScene pops states until this falls below 1, then pushes one new state.
	 */
	public static int activeLayer = -1;

	public static boolean soundOn;

	public static int targetIndex = -1;

	public static int targetTimer;

	public static int focusIndex = -1;

	public static int focusTimer;

	public static int cursorX = -1;

	public static int bossTimer = -1;

	public static byte[] mapData;

	public static Actor[] actors;

	public static int counter;

	public static Image backgroundImage;

	public static int scoreValue = 0;

	public static int hudValue;

	public static int hudLimit;

	public static int hudOffsetX;

	public static int hudOffsetY;

	public static int hudWidth;

	public static int hudHeight;

	public static Actor activeEvent;

	public static Actor cutsceneTarget;

	public static Actor cameraFocus;

	public static byte cameraMode;

	public static int actionTimer;

	public static int cameraTargetY;

	public static int stepCount;

	public static int actorCount;

	public static int eventCount;

	public static int timerCount;

	public static int baseFrame;

	public static int cellsY;

	public static int statsCount;

	/**
	 * One plus the highest indexTable position entered so far; it only grows in enterScene.
	 */
	public static int difficulty;

	/**
	 * Index of the current stage; it selects rows of comboTable, difficultyTable and dirDx, and
	 * offsets the stage resource ids.
	 */
	public static int difficulty2;

	public static int lastWave;

	public static Actor heroActor;

	public static int seenCount;

	public static int resourceCount;

	public static int coinsSpent;

	public static int scoreCount;

	public static int blinkIndex;

	public static int blinkDelay;

	public static int landedIndex;

	public static int flashTimer;

	public static int ceilHits;

	public static byte moveX;

	public static byte moveY;

	public static int gravityTick;

	public static int gravityRate;

	public static int viewY;

	public static int bottomLimit;

	public static boolean awaitingStart;

	/**
	 * Page of the current comboTable row shown by drawStageCarousel; page 0 is the heading, so
	 * paging starts at 1.
	 */
	public static int flashTimer2;

	/**
	 * Each row holds text ids for one stage: entry 0 is the carousel heading and the remaining
	 * entries are its pages.
	 */
	public static final int[][] comboTable;

	/**
	 * Vertical text position of a scrolling carousel page; it falls by one each frame and is reset
	 * to 59.
	 */
	public static int comboWindow;

	public static int comboIndex2;

	public static final int[] dirDx;

	/**
	 * Theme value (0, 1 or 2) per stage, used to choose music, base sprite sets and the background
	 * resource.
	 */
	public static final int[] difficultyTable;

	public static int levelElapsed;

	public static final int[] indexTable;

	/**
	 * Theme whose background was built last; phase 4 rebuilds the background only when the new
	 * stage's theme differs.
	 */
	public static int lastKey;

	/**
	 * Stage record stream parsed in phase 3 of runLoadStep.
	 */
	public static byte[] keyBuffer;

	public static int mapCols;

	public static int mapRows;

	public static boolean dialogOpen2;

	public static int cameraPixelX;

	public static int cameraPixelY;

	public static boolean isPaused;

	public static boolean isMenuOpen;

	public static byte[] textBuffer;

	public static byte[] subtitleData;

	public static long lastFrameNanos;

	/**
	 * -1 when no stage was newly reached; otherwise the indexTable position whose title drawDialog
	 * shows above the text.
	 */
	public static int hoverIndex;

	/**
	 * One flag per sprites[0..39]; phase 3 of runLoadStep nulls every set whose flag is still
	 * false after the stage records are read.
	 */
	public static boolean[] unlockFlags;

	/**
	 * Set in phase 14 to !isPaused; phase 15 then calls setGameMode(1) instead of prepareStage.
	 */
	public static boolean restartRequested;

	public static boolean confirmQuit;

	public static byte[] itemCounts;

	public static boolean cheatEnabled;

	public static byte currentCategory;

	/**
	 * Entries of -1 are skipped when items are applied in phase 12.
	 */
	public static int[] hashTable;

	public static int inputMask;

	public static boolean finished;

	public static int bonus;

	public static short bonusN;

	public static short animStep;

	public static int bonusTotal;

	public static int bonusLevel;

	public static boolean animating;

	public static int bonusPhase;

	private static void tickPhase() {
		// The world is reset once per wait, because the flag is cleared before resetWorld runs.
		if (phase == 1 && awaitingStart) {
			awaitingStart = false;
			resetWorld(true);
		}
		if (phase < 5) return;
		if (phase == 5) {
			pendingAction = -1;
		}
		// Any input, or a phase counter past 60, leaves this state.
		if (inputMask != 0 || phase > 60) {
			pendingAction = -1;
			popState();
		}
	}

	private static void drawInfoPanel(Graphics graphics) {
		// A negative text id means there is nothing to show, and then nothing is drawn and no
		// sound plays.
		if (cutsceneTarget.values[1] >= 0) {
			byte[] textBytes = getPackedBytes(cutsceneTarget.values[1]);
			short[] lines = caption.measureLines(textBytes, 90);
			// At least two lines high, with each line taking its height plus 6; three lines of
			// height 8 give 3*14 = 42 pixels.
			int boxHeight = (lines[0] < 2 ? 2 : lines[0])
					* (caption.getLineHeight() + 6);
			caption.lineSpacing = 3;
			caption.setPalette(4);
			graphics.setColor(0xFFFFFF);
			graphics.fillRoundRect(12, 25, 110, 0 + boxHeight, 20, 20);
			graphics.setColor(0xFF0000);
			graphics.drawRoundRect(12, 25, 110, 0 + boxHeight, 20, 20);
			sprites[10].paint(graphics, 75, 12, 25 + boxHeight / 2, 0);
			caption.drawText(textBytes, lines, 67, 25 + boxHeight / 2 - 2,
					0, -1, 0x03);
			// Sound 1 is played on every call that draws the panel.
			Actor.audio.play(1);
		}
	}

	private static void drawTitleScreen(Graphics graphics, int labelId) {
		// A 40-pixel band from y 60 to 100, edged with white lines at its top and bottom rows,
		// with the label centred in it.
		fillGradientRect(graphics, 0, 60, 128, 40, 0xFF0000, 0xF3A616);
		sprites[9].placeAt(5, 5, 92, 0);
		font.setPalette(0);
		font.drawText(getPackedBytes(labelId), 74, 80, 3);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 60, 128, 1);
		graphics.fillRect(0, 100, 128, 1);
	}

	// The interpolation factor is fixed at 0, so the first color fills the whole area.
	private static void fillGradientRect(Graphics graphics, int x, int y,
			int w, int h, int colorA, int colorB) {
		int r1 = colorA >> 16, g1 = (colorA >> 8) & 0xFF, b1 = colorA & 0xFF;
		int r2 = colorB >> 16, g2 = (colorB >> 8) & 0xFF, b2 = colorB & 0xFF;
		int r = r1 + (r2 - r1) * 0 / 80, g = g1 + (g2 - g1) * 0 / 80, b = b1
				+ (b2 - b1) * 0 / 80;
		// Clips to the 128x160 screen; y 140 with h 40 gives h 20.
		if (y + h > 160)
			h = 160 - y;
		if (x + w > 128)
			w = 128 - x;
		graphics.setColor(r, g, b);
		graphics.fillRect(x, y, w, h);
	}

	private static void fillGradientRectAlpha(Graphics graphics, int x,
			int y, int w, int h, int colorA, int colorB) {
		int a1 = colorA >> 24, r1 = colorA >> 16, g1 = (colorA >> 8) & 0xFF, b1 = colorA & 0xFF;
		int a2 = colorB >> 24, r2 = colorB >> 16, g2 = (colorB >> 8) & 0xFF, b2 = colorB & 0xFF;
		int a = a1 + (a2 - a1) * 0 / 64, r = r1 + (r2 - r1) * 0 / 64, g = g1
				+ (g2 - g1) * 0 / 64, b = b1 + (b2 - b1) * 0 / 64;
		if (y + h > 160)
			h = 160 - y;
		if (x + w > 128)
			w = 128 - x;
		// With the factor at 0, the OR of the shifted fields rebuilds colorA exactly, so the fill
		// uses colorA.
		graphics.setColor(a << 24 | r << 16 | g << 8 | b);
		graphics.fillRect(x, y, w, h);
	}

	private static void drawBannerBar(Graphics graphics, int y, int h,
			int topColor, int bottomColor, int lineColor) {
		fillGradientRectAlpha(graphics, 0, y, 128, h, topColor,
				bottomColor);
		// The lines sit one pixel above the bar and one pixel below its last row.
		graphics.setColor(lineColor);
		graphics.fillRect(0, y - 1, 128, 1);
		graphics.fillRect(0, y + h, 128, 1);
	}

	private static void prepareStage() {
		setGameMode(0);
		stopSound();
		// A hero with detail kind 15 and subKind 33 overrides the theme music.
		if (heroActor.detail != null
				&& heroActor.detail.kind == 15
				&& heroActor.detail.subKind == 33) {
			playSound(24);
		} else if (difficultyTable[difficulty2] == 2) {
			playSound(18);
		} else if (difficultyTable[difficulty2] == 1) {
			playSound(20);
		} else {
			playSound(23);
		}
		updateSprites();
		if (cellsY == 110) {
			// The loop ends only once counter reaches 12, so updateScroll must advance it.
			while (counter < 12)
				updateScroll();
		} else {
			updateActors();
		}
	}

	private static void checkStageCompletion() {
		// Either of these input bit groups advances to the next page.
		if ((inputMask & 0x408000) != 0
				|| (inputMask & 0x4020) != 0) {
			flashTimer2++;
		}
		// With a row of length 4, pages run from 1 to 3, and a page index of 4 starts the stage;
		// the 0x810000 bits skip straight to the stage from any page except the last.
		if (flashTimer2 > comboTable[difficulty2].length - 1) {
			prepareStage();
		} else if ((inputMask & 0x810000) != 0
				&& flashTimer2 != comboTable[difficulty2].length - 1) {
			prepareStage();
		}
	}

	private static void drawStageCarousel(Graphics graphics) {
		// Only rows with at least one page beyond the heading are drawn.
		if (comboTable[difficulty2].length > 1) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			// The last page gets different soft-key labels.
			if (flashTimer2 == comboTable[difficulty2].length - 1) {
				drawSoftKeys(graphics, 57, 60);
			} else {
				drawSoftKeys(graphics, 57, 58);
			}
			font.setPalette(0);
			drawBannerBar(graphics, 9, 20, -3004672, -181746, 0xFFFFFF);
			font.drawText(getPackedBytes(comboTable[difficulty2][0]),
					64, 19, 0x03);
			short[] lineSizes = font.measureLines(getPackedBytes(comboTable[difficulty2][flashTimer2]), 118);
			font.lineSpacing = 5;
			// Line count times line height plus 5 pixels between lines; 8 lines of height 10 give
			// 80 + 35 = 115, which is over 101, so that text scrolls.
			int textHeight = font.getLineHeight()
					* lineSizes[0]
					+ font.lineSpacing * (lineSizes[0] - 1);
			if (textHeight > 101) {
				// Long text scrolls upward and restarts once it has passed.
				drawBannerBar(graphics, 34, 111, -847151431, -843467302,
						0xFFFFFF);
				graphics.setClip(0, 35, 128, 109);
				// With textHeight 115, the text moves up for 50 frames (comboIndex2 0 through 49)
				// before jumping back to y 59.
				if (comboIndex2 <= textHeight - 116 + 50) {
					comboWindow--;
					comboIndex2++;
				} else {
					comboWindow = 59;
					comboIndex2 = 0;
				}
				font.drawText(graphics, getPackedBytes(comboTable[difficulty2][flashTimer2]),
						lineSizes, 64, comboWindow, 0, -1, 0x11);
				graphics.setClip(0, 0, 128, 160);
			} else {
				// Centres the bar in the 150 pixels below y 10; a 60-pixel text gives a bar at y
				// 55 that is 70 high.
				drawBannerBar(graphics, (160 - textHeight - 10 >> 1) + 10,
						textHeight + 10, -847151431, -843467302, 0xFFFFFF);
				font.drawText(graphics, getPackedBytes(comboTable[difficulty2][flashTimer2]),
						lineSizes, 64, 90, 0, -1, 0x03);
			}
		}
	}

	private static void loadStageData() {
		byte[] dims = readResource(difficulty2 + 9);
		// Little-endian 16-bit values; the cast to short makes values above 32767 negative.
		mapCols = (short) ((dims[0] & 0xFF) + ((dims[1] & 0xFF) << 8));
		mapRows = (short) ((dims[2] & 0xFF) + ((dims[3] & 0xFF) << 8));
		System.gc();
		// Dimensions, records and map use resource ids offset by the stage index: +9, +18 and +27.
		keyBuffer = readResource(difficulty2 + 18);
		mapData = readResource(difficulty2 + 27);
	}

	private static void resetStageState() {
		blinkIndex = 0;
		blinkDelay = 0;
		cursorX = 0;
		bossTimer = -1;
		levelElapsed = 0;
		moveX = 0;
		moveY = 0;
		gravityTick = 0;
		gravityRate = 0;
		ceilHits = 0;
		// mapData must already be loaded by loadStageData, which is why phase 2 comes before phase
		// 14.
		loadLevelData(mapData);
		resetInput(4);
		viewY = 0;
		bottomLimit = 160;
		activeEvent = null;
		cutsceneTarget = null;
		flashTimer = 0;
		cheatEnabled = false;
		loadLevel(false, false, 0, true);
		handleEvent(112, -1, -1);
	}

	public static void enterScene(int sceneId, int mapX, int mapY, int heroY) {
		lastWave = difficulty2;
		boolean known = false;
		boolean unlocked = false;
		hoverIndex = -1;
		// A scene found at position i raises difficulty to i+1 only when that is new; from
		// difficulty 1, position 2 gives difficulty 3 and hoverIndex 2.
		for (int i = 0; i < indexTable.length; i++) {
			if (indexTable[i] == sceneId) {
				known = true;
				unlocked = true;
				if (difficulty < i + 1) {
					difficulty = i + 1;
					hoverIndex = i;
				}
				break;
			}
		}
		// bonusN is taken from the state before the reset below overwrites it.
		if (Actor.state == Actor.defaultState) {
			bonusN = 1000;
		} else {
			bonusN = 0;
		}
		if (unlocked) {
			Actor.state = Actor.defaultState;
			Actor.stateTime = 0;
			landedIndex = Actor.state;
		}
		resetWorld(true);
		// Scene 1000 returns to screen 100 with a cleared stack and loads no stage.
		if (sceneId == 1000) {
			currentCategory = -1;
			resetStack();
			setScreen(100);
			confirmQuit = false;
			selectedIndex = -1;
			pendingAction = -1;
			return;
		} else {
			difficulty2 = sceneId;
			// Snaps to a 12-pixel grid and shifts left by 8 bits; mapX 30 becomes 24, then 6144.
			cameraPixelX = mapX / 12 * 12 << 8;
			cameraPixelY = mapY / 12 * 12 << 8;
			heroActor.setX(0);
			heroActor.setY(heroY);
		}
		loadTileSet();
		// known and unlocked are always set together; a known scene starts the phased loader on
		// screen 25 with phase -1.
		if (known) {
			phase = -1;
			finished = false;
			resetScore();
			setScreen(25);
			animStep = -1;
			bonusTotal = 120;
			bonusLevel = 0;
			animating = false;
			bonusPhase = 120;
		} else {
			setScreen(10);
		}
		isMenuOpen = true;
		isPaused = false;
		selectedIndex = -1;
	}

	private static void resetGameState() {
		lastWave = -1;
		difficulty2 = 0;
		Actor.state = Actor.defaultState;
		Actor.stateTime = 0;
		Actor.vx = 0;
		Actor.vy = 0;
		landedIndex = Actor.state;
		bonus = 0;
		// Item counts are cleared only here, on a full game reset.
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
		}
		isMenuOpen = true;
		isPaused = false;
		resetStats();
		resetLevelState();
	}

	private static void resetLevelState() {
		selectedIndex = -1;
		pendingAction = -1;
		cameraFocus = heroActor;
		cameraMode = 0;
		actionTimer = 0;
		cameraTargetY = 0;
		coinsSpent = 0;
		loadTileSet();
		hoverIndex = -1;
		setScreen(10);
		dialogOpen2 = false;
		moveX = 0;
		moveY = 0;
		gravityTick = 0;
		gravityRate = 0;
		ceilHits = 0;
	}

	public static void setMoveX(int value) {
		// The value is cut to a byte, so 200 becomes -56.
		moveX = (byte) value;
	}

	public static void setMoveY(int value) {
		moveY = (byte) value;
	}

	private static void switchToScene(int sceneId) {
		// Unwinds to the base layer before pushing the state for the new scene.
		while (activeLayer >= 1) {
			popState();
		}
		pushState();
		lastWave = -1;
		difficulty2 = sceneId;
		isMenuOpen = true;
		isPaused = false;
		Actor.state = Actor.defaultState;
		Actor.stateTime = 0;
		landedIndex = Actor.state;
		resetLevelState();
	}

	private static void loadTileSet() {
		int chapterTextId = randomInt(41);
		// These four picks are replaced by 14, so text ids 95, 98, 109 and 133 are never chosen
		// here.
		if (chapterTextId == 2 || chapterTextId == 5
				|| chapterTextId == 16 || chapterTextId == 40) {
			chapterTextId = 14;
		}
		textBuffer = getPackedBytes(93 + chapterTextId);
	}

	private static void drawDialog(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, 160);
		graphics.fillRect(0, 0, 128, 160);
		caption.setPalette(0);
		caption.lineSpacing = 3;
		int threshold = 53;
		if (hoverIndex != -1) {
			byte[] title = concat(getPackedBytes(91),
					getPackedBytes(78 + hoverIndex));
			font.setPalette(0);
			font.lineSpacing = 5;
			short[] titleLines = font.measureLines(title, 120);
			drawBannerBar(graphics, -2, 42, -3004672, -181746, 0xFFFFFF);
			font.drawText(graphics, title, titleLines, 64, 3, 0, -1,
					0x11);
			// A title block moves the body text down from y 53 to y 89.
			threshold = 89;
		}
		short[] textLines = caption.measureLines(textBuffer, 120);
		int textHeight = textLines[0]
				* (caption.getLineHeight() + caption.lineSpacing);
		caption.drawText(graphics, textBuffer, textLines, 64,
				threshold, 0, -1, 0x03);
		if (subtitleData != null) {
			short[] subLines = caption.measureLines(subtitleData, 120);
			caption.drawText(graphics, subtitleData, subLines, 124,
					threshold + textHeight / 2 + 12, 0, -1, 0x18);
		}
		caption.setPalette(0);
		// In phase 14 the prompt switches palette every 7 frames; in every other phase a fixed
		// text is drawn instead.
		if (phase == 0x0E) {
			caption.setPalette(frameCounter % 14 < 7 ? 0 : 1);
			caption.drawText(getPackedBytes(69), 64, 140, 0x03);
		} else {
			drawPackedSprite(caption, graphics, 70, 64, 136, 0x03);
		}
		drawProgressStep(graphics, 148, phase, 12);
	}

	private static void drawLoadingScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, 160);
		graphics.fillRect(0, 0, 128, 160);
		drawPackedSprite(caption, graphics, 70, 64, 80, 0x03);
		drawProgressStep(graphics, 106, phase, 5);
	}

	// Runs one step of the staged level loading, selected by the current phase.
	private static void runLoadStep() {
		switch (phase) {
		case 0:
			backgroundImage = null;
			break;
		case 1:
			// The stage's dirDx entry becomes baseFrame.
			baseFrame = dirDx[difficulty2];
			lastFrameNanos = System.currentTimeMillis();
			stopSound();
			initLevelObjects();
			initActorTable();
			initTimers();
			// All flags are cleared and then set again for the base sets of each theme, plus a set
			// common to every stage.
			for (int i = 0; i < 40; i++) {
				unlockFlags[i] = false;
			}
			unlockFlags[8] = true;
			if (difficultyTable[difficulty2] == 1) {
				unlockFlags[0] = true;
				unlockFlags[1] = true;
				unlockFlags[6] = true;
			}
			if (difficultyTable[difficulty2] == 2) {
				unlockFlags[4] = true;
				unlockFlags[6] = true;
			}
			if (difficultyTable[difficulty2] == 0) {
				unlockFlags[6] = true;
				unlockFlags[0] = true;
				unlockFlags[1] = true;
			}
			unlockFlags[10] = true;
			unlockFlags[11] = true;
			unlockFlags[7] = true;
			unlockFlags[9] = true;
			unlockFlags[21] = true;
			unlockFlags[22] = true;
			unlockFlags[25] = true;
			refreshScreen();
			break;
		case 2: {
			loadResource("/d13", false);
			loadStageData();
			clearResources();
			refreshScreen();
			break;
		}
		case 3: {
			initSeen();
			int i = 0;
			int[] ids = new int[22];
			// Each record names the sprite sets that the stage needs.
			while (i < keyBuffer.length) {
				// Record layout: a count byte, a 16-bit type, 6 skipped bytes, count-4 16-bit ids,
				// then a 16-bit number of 6-byte entries that are skipped. A count of 6 reads two
				// ids; ids holds 22, so at most a count of 26.
				int count = keyBuffer[i++] & 0xFF;
				int type = (short) ((keyBuffer[i++] & 0xFF)
						+ ((keyBuffer[i++] & 0xFF) << 8));
				i += 6;
				for (int j = 0; j < count - 4; j++) {
					ids[j] = (short) ((keyBuffer[i++] & 0xFF) + ((keyBuffer[i++] & 0xFF) << 8));
				}
				int skip = (short) ((keyBuffer[i++] & 0xFF) + ((keyBuffer[i++] & 0xFF) << 8)) * 6;
				i += skip;
				switch (type) {
				case 0:
					unlockFlags[ids[1]] = true;
					break;
				case 1:
					unlockFlags[ids[1]] = true;
					break;
				case 9: case 12: case 14: case 15: case 16: case 17: case 21: case 28: case 29:
					unlockFlags[ids[0]] = true;
					break;
				case 10:
					unlockFlags[ids[0]] = true;
					markSeen(ids[0], ids[3]);
					break;
				case 22:
					unlockFlags[35] = true;
					break;
				case 23:
					unlockFlags[36] = true;
					break;
				case 26:
					unlockFlags[39] = true;
					break;
				case 27:
					unlockFlags[39] = true;
					break;
				}
			}
			// Sets not needed by this stage are released before the new sets are loaded.
			for (int k = 0; k < 40; k++) {
				if (!unlockFlags[k]) {
					sprites[k] = null;
				}
			}
			refreshScreen();
			break;
		}
		case 4:
			// The background is rebuilt when the theme changed or sprites[46] is missing; it is
			// released again after drawing.
			if (difficultyTable[difficulty2] != lastKey
					|| sprites[46] == null) {
				loadResource("/d10", true);
				sprites[46] = new Sprite();
				sprites[46].load(
						readResource(difficultyTable[difficulty2]), 0);
				clearResources();
			}
			Sprite.render(screenGraphics);
			screenGraphics.setClip(0, 0, 132, 168);
			// Offsets the drawing so that the bottom of a map mapRows*12 pixels tall meets the
			// bottom of the 168-pixel back area.
			updateSpriteAt(0, -(mapRows * 12 - 168));
			Sprite.render(backGraphics);
			sprites[46] = null;
			refreshScreen();
			break;
		case 5: {
			loadResource("/d3", false);
			for (int i = 0; i < 7; i++) {
				if (unlockFlags[0 + i]
						&& sprites[0 + i] == null) {
					sprites[0 + i] = new Sprite();
					// Resource i of the bank becomes sprite set i, loaded only when flagged and
					// not already present.
					sprites[0 + i].load(readResource(i), 0);
					for (int j = 0; j < sprites[0 + i].partCount; j++) {
						sprites[0 + i].setFrame(j, 0, -1, -1);
					}
					// Sets 2, 3 and 4 keep parts 42 and 46, and the other sets in this bank drop
					// them.
					if (0 + i != 2 && 0 + i != 3
							&& 0 + i != 4) {
						sprites[0 + i].removePart(42);
						sprites[0 + i].removePart(46);
					}
					sprites[0 + i].build();
					if (0 + i == 6) {
						// Sets 6, 1 and 4 take two extra parts each, from bank resources 7-8, 9-10
						// and 11-12.
						byte[][] parts = new byte[2][];
						for (int j = 0; j < 2; j++) {
							parts[j] = readResource(7 + j);
						}
						for (int j = 0; j < 2; j++) {
							sprites[6].loadPart(j, parts[j]);
						}
					}
					if (0 + i == 1) {
						byte[][] parts = new byte[2][];
						for (int j = 0; j < 2; j++) {
							parts[j] = readResource(9 + j);
						}
						for (int j = 0; j < 2; j++) {
							sprites[1].loadPart(j, parts[j]);
						}
					}
					if (0 + i == 4) {
						byte[][] parts = new byte[2][];
						for (int j = 0; j < 2; j++) {
							parts[j] = readResource(11 + j);
						}
						for (int j = 0; j < 2; j++) {
							sprites[4].loadPart(j, parts[j]);
						}
					}
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 6: {
			loadResource("/d4", false);
			// Phases 6 to 11 fill sets 7-11, 12-21, 22-26, 27-33, 34-38 and 39 from their banks,
			// with resource numbers counted from each range's start.
			for (int i = 0; i < 5; i++) {
				if (unlockFlags[7 + i]
						&& sprites[7 + i] == null) {
					sprites[7 + i] = new Sprite();
					sprites[7 + i].load(readResource(i), 0);
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 7: {
			loadResource("/d5", false);
			for (int i = 0; i < 10; i++) {
				if (unlockFlags[12 + i]
						&& sprites[12 + i] == null) {
					sprites[12 + i] = new Sprite();
					sprites[12 + i].load(readResource(i), 0);
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 8: {
			loadResource("/d6", false);
			for (int i = 0; i < 5; i++) {
				if (unlockFlags[22 + i]
						&& sprites[22 + i] == null) {
					sprites[22 + i] = new Sprite();
					sprites[22 + i].load(readResource(i), 0);
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 9: {
			loadResource("/d7", false);
			for (int i = 0; i < 7; i++) {
				if (unlockFlags[27 + i]
						&& sprites[27 + i] == null) {
					sprites[27 + i] = new Sprite();
					sprites[27 + i].load(readResource(i), 0);
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 10: {
			loadResource("/d8", false);
			for (int i = 0; i < 5; i++) {
				if (unlockFlags[34 + i]
						&& sprites[34 + i] == null) {
					sprites[34 + i] = new Sprite();
					sprites[34 + i].load(readResource(i), 0);
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 11: {
			loadResource("/d9", false);
			for (int i = 0; i < 1; i++) {
				if (unlockFlags[39]
						&& sprites[39] == null) {
					sprites[39] = new Sprite();
					sprites[39].load(readResource(0), 0);
				}
			}
			clearResources();
			refreshScreen();
			break;
		}
		case 12:
			// The upper 16 bits of an entry name the sprite set, the lower ones the item.
			for (int i = 0; i < unlockFlags.length; i++) {
				if (unlockFlags[i]) {
					for (int j = 0; j < hashTable.length; j++) {
						if (hashTable[j] != -1
								&& (hashTable[j] & ~0xFFFF) >> 16 == i) {
							sprites[i].setItem(hashTable[j] & 0xFFFF);
						}
					}
				}
			}
			// Rebuilds every loaded set except 0 and 9 so that the items applied above take
			// effect.
			for (int i = 1; i < 40; i++) {
				if (sprites[i] != null && sprites[i].bitmap != null
						&& isUnlockedId(i) && i != 9) {
					for (int j = 0; j < sprites[i].partCount; j++) {
						sprites[i].setFrame(j, 0, -1, -1);
					}
					sprites[i].build();
				}
			}
			refreshScreen();
			break;
		case 13:
			// Records the theme so that phase 4 can reuse this background for the next stage of
			// the same theme.
			lastKey = difficultyTable[difficulty2];
			refreshScreen();
			break;
		case 14:
			restartRequested = !isPaused;
			resetStageState();
			refreshScreen();
			break;
		case 15: {
			long now = System.currentTimeMillis();
			long timestamp = 0;
			// Key bit 0x100000 on its own does not count as the start key.
			if (inputMask != 0
					&& (inputMask & 0x100000) == 0) {
				Actor.frameIndex = 0;
				resetInput(4);
				setScreen(4);
				if (difficulty2 != lastWave) {
					lastWave = difficulty2;
				}
				if (restartRequested) {
					setGameMode(1);
				} else {
					prepareStage();
				}
				flashTimer2 = 1;
				refreshScreen();
			} else {
				// Stay on this step until a key is pressed.
				phase--;
			}
			break;
		}
		}
	}

}
