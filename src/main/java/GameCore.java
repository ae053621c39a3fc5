/*
 * A full-screen game canvas that runs its own thread with a paced loop. Each pass waits so frames
 * come about 55 ms apart, skips all work while paused, reads keys, runs tick(), then repaints and
 * waits for that paint to finish. After that it updates a play timer and a five-step key-sequence
 * matcher. Nearly all game state is kept in public static fields that the rest of the program
 * shares, so other code reads and writes it without a GameCore reference. hideNotify pauses the
 * game by setting loaded2 and suspending sound, and showNotify clears loaded2 again. The loop
 * stops when exitRequested becomes true, and the application is then destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCore extends Canvas implements Runnable
{
	/**
	 * A shared zero-length array, so callers needing an empty byte array don't each allocate one.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Stored as 32 (id, value) pairs read two at a time: even indices hold ids 0 to 31 in order,
	 * and each odd index holds the value for the id before it.
	 */
	public static final byte[] soundIds =
	{
		0,1, 1,2, 2,1, 3,2, 4,4, 5,3, 6,3, 7,3, 8,4, 9,3, 10,3, 11,3, 12,3, 13,2, 14,3, 15,3, 16,3, 17,2, 18,1, 19,1, 20,1, 21,1, 22,1, 23,1, 24,1, 25,1, 26,1, 27,1, 28,2, 29,1, 30,1, 31,1
	};
	/**
	 * Always 0, because it takes the length of the empty array above.
	 */
	public static final int baseScore = EMPTY_BYTES.length;
	public static int frameCounter = 88;
	public static int spriteY = 110;
	/**
	 * This and cellHeights both hold three entries of 30, so each of the three indices maps to a
	 * square 30 by 30 size.
	 */
	public static final int[] tileWidths =
	{
		30,
		30,
		30
	};

	public static final int[] cellHeights =
	{
		30,
		30,
		30
	};
	public static int selectedIndex;
	public static int paintState;
	public static SpriteFont[] sprites;
	public static SpriteFont textFont;
	public static SpriteFont smallFont;
	public static int frameCount = 0;
	public static boolean loaded = false;
	public static String appProperty = "x.x.x";
	private static String appPropertyKey = "MIDlet-Version";
	private static String recordStoreName = "Chuk";
	/**
	 * Set by the constructor before the loop thread starts, so getInstance() returns null until a
	 * GameCore has been built.
	 */
	public static GameCore instance;
	public static int bonusCount;
	public static boolean loaded2 = false;
	public static int lastKey2 = -1;
	/**
	 * restoreState stores animTick here in the two resume cases where it returns early without
	 * resuming sound.
	 */
	public static long deadlineTick = -1;
	public static boolean exitRequested = false;
	public static boolean levelDone;
	public static long lastVibrateTime;
	/**
	 * Milliseconds between the timestamps of two successive loop passes, recomputed once per pass.
	 */
	public static int frameDelta = 0;
	private static long startTime = 0L;
	/**
	 * A value of -1 means no frame has run yet, which makes the loop skip its pacing sleep on the
	 * very first pass.
	 */
	private static long pauseTime = -1L;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	public static int animTick;
	public static int stateTimer;
	public static int pendingAction2;
	/**
	 * This list and the five flag lists below are candidates for currentFlags; restoreState
	 * compares currentFlags to codes by reference, not by contents.
	 */
	public static int[] codes =
	{
		66,
		1,
		131074,
		83,
		67,
		3,
		6,
		64,
		20,
		4,
		5,
		66,
		59
	};
	/**
	 * mapFlags, mainMenu, helpFlags, menuScript and gameFlags all end with the pair 58, 59, while
	 * codes does not.
	 */
	public static int[] mapFlags =
	{
		83,
		84,
		85,
		86,
		87,
		88,
		89,
		90,
		91,
		92,
		93,
		94,
		95,
		96,
		58,
		59
	};
	public static int[] mainMenu =
	{
		3,
		12,
		14,
		16,
		19,
		58,
		59
	};
	public static int[] helpFlags =
	{
		66,
		35,
		45,
		12,
		14,
		20,
		0,
		5,
		58,
		59
	};
	public static int[] menuScript =
	{
		6,
		50,
		51,
		52,
		58,
		59
	};
	public static int menuMode;
	public static int[] gameFlags =
	{
		21,
		22,
		23,
		24,
		58,
		59
	};
	public static int[] currentFlags;
	public static int menuCursor = 0;
	public static byte[] scratchBytes = new byte[40];
	public static byte lastRowOffset = 0;
	public static int firstVisibleRow = 0;
	public static int lineCount = 0;
	public static int rowCount = 0;
	public static int pageIndex = 0;
	public static int inputLock = 0;
	/**
	 * These three arrays are parallel and each has 8 slots, so they can hold at most eight saved
	 * entries at the same time.
	 */
	public static int[] stateStack = new int[8];
	public static int[][] flagStack = new int[8][];
	public static int[] rowStack = new int[8];
	/**
	 * Starts at -1, which differs from any count of zero or more.
	 */
	public static int pendingLoads = -1;
	public static boolean transitionActive;
	public static int transitionStep;
	public static boolean scrollActive;
	public static int scrollX;
	public static int scrollY;
	public static boolean gameOver = true;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static long messageTime;
	public static Image splashImage;
	public static boolean confirmed = false;
	private static int bytesRead = 0;
	public static int loadStep = -1;
	public static int coinCount = 0;
	public static int barCounter = -1;
	public static boolean barFinished = false;
	public static int cursorX = 0;
	public static int cursorY = -1;
	public static int bossTimer = -1;
	public static byte[] levelData;
	public static int animFrame;
	public static short[] digitCodes;
	public static byte[] itemData;
	public static int cameraX;
	public static short[] frameOffsets;
	public static byte[] scriptData;
	public static boolean[] frameActive;
	public static int[] frameTimers;
	public static byte[] collisionData;
	public static byte[] frameFlags;
	public static int[] frameTargets;
	public static int[] frameEnds;
	public static int[] frameNext;
	public static int[] frameAnimX;
	public static int[] frameAnimY;
	public static Actor[] actors;
	public static Actor[] effects;
	public static int activeStart;
	public static int activeBase;
	public static boolean gameOver2=false;
	public static Actor currentSprite;
	public static int cameraX2;
	public static int cameraY;
	public static short[] flagTable = new short[128];
	public static Actor previousPlayer;
	public static int lastY;
	public static boolean scripting = false;
	public static VideoCapture resources;
	public static boolean exitRequested2 = false;
	public static Image backBuffer2;
	public static int ammoCount;
	public static boolean finishedFlag = false;
	public static boolean loadStarted=false;
	public static int fuelLevel;
	public static boolean pendingExit = false;
	public static int overlayX;
	public static int energyLevel;
	public static int menuRowOffset = 37;
	public static int menuRowHeight = 50;
	public static int menuTextY = 23;
	public static int menuItemGap = 50;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	/**
	 * Six ascending values; each stays fixed because the array is final.
	 */
	public static final int[] itemCostTable =
	{
		341,
		346,
		354,
		357,
		360,
		362
	};
	public static boolean shakeActive;
	public static int shakeAmount;
	public static Actor grabbedActor;
	public static long grabTime;
	public static Actor hitActor;
	public static long hitTime;
	public static long hitEndTime;
	public static Actor thrownActor;
	public static long throwTime;
	public static long throwEndTime;
	public static Actor landedActor;
	public static byte moveDirection;
	public static int targetX;
	public static int targetY;
	public static boolean cameraReady = false;
	public static int itemCount2 = 0;
	public static int keyRepeat = 0;
	public static int cellX = -1;
	public static int cellY = -1;
	public static boolean batchMode = false;
	public static Actor pendingTarget;
	public static int cursorIndex = 0;
	public static int hintTimer = 0;
	public static int heroX = 0;
	public static int animStep = 0;
	public static int animTimer = 0;
	public static final int[] bonusSmall =
	{
		10, 15, 20
	};
	public static final int[] bonusMedium =
	{
		20, 25, 30
	};
	public static final int[] bonusLarge =
	{
		30, 35, 40
	};
	public static final int[] bonusHuge =
	{
		40, 45, 50
	};
	public static final int[] bonusMax =
	{
		50, 75, 100
	};
	/**
	 * Three rows of six values each; the rows seem to line up with the three-entry bonus arrays
	 * above.
	 */
	public static final int[][] bonusGrid =
	{
		{
			500, 250, 100, 0, 0, 0
		},
		{
			500, 500, 400, 200, 0, 0
		},
		{
			500, 500, 500, 400, 200, 0
		}
	};
	public static int controlMode;
	public static int energy = -1;
	public static int gold;
	public static int maxLevel = 1;
	public static int currentLevel = -1;
	public static int effectDelay = -1;
	public static Actor leftMarker;
	public static Actor rightMarker;
	public static int backgroundColor = 0;
	public static int scoreX;
	public static int scoreY;
	public static int scoreTimer;
	public static int scoreValue;
	public static int scoreStep;
	public static byte[] scoreDigits;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	/**
	 * Holds the same six values as thresholds, but with the four middle entries in reverse order,
	 * so index i gives a different value in each table.
	 */
	public static final int[] keyMasks =
	{
		262144,
		128,
		512,
		8,
		2,
		262144
	};
	public static int fireCooldown = 0;
	public static int jumpCooldown = 0;
	public static final int[] thresholds =
	{
		262144,
		2,
		8,
		512,
		128,
		262144
	};
	public static int comboStep = 0;
	public static int comboTimer = 0;
	public static int lastCursor = -1;
	public static int keyIndex;
	public static byte[] keySequence;
	public static int keySequenceLength;
	public static boolean keySequenceDone;
	public static int lastX = 0;
	public static int lastY2 = 0;
	public static int tileOriginX = 0, tileOriginY = 0;
	public static int wrapX = 0, wrapY = 0;
	public static boolean firstFrame = false;
	public static int popupTimer;
	public static byte popupType;
	public static byte popupState;
	public static int popupX;
	public static int popupY;
	public static int cameraOffsetX = 0;
	public static int attackTimer = 0;
	public static int clipWidth = 176;
	public static int boardWidth = 220;
	public static int pageTarget;
	public static boolean pageChanging;
	public static int pageOffset;
	/**
	 * Rows 8 and 14 are empty, so code that indexes a row here must handle a length of zero.
	 */
	public static final int[][] pageLayouts =
	{
		{
			313, 314, 315
		},
		{
			316, 317
		},
		{
			318, 319
		},
		{
			332, 333
		},
		{
			334, 335
		},
		{
			320, 321
		},
		{
			322, 323
		},
		{
			324, 325
		},
		{
		},
		{
			336, 337
		},
		{
			338, 339
		},
		{
			326, 327
		},
		{
			328, 329
		},
		{
			330, 331
		},
		{
		}
	};
	public static int pendingAction = -999;
	/**
	 * This array and the three that follow hold 16 entries each, so one index between 0 and 15
	 * selects the matching value in all of them.
	 */
	public static final int[] difficultyTable =
	{
		2,
		2,
		2,
		2,
		2,
		1,
		1,
		1,
		1,
		1,
		1,
		0,
		0,
		0,
		0,
		0
	};
	public static final int[] levelFlags =
	{
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		8,
		-1,
		-1,
		-1,
		-1,
		14,
		-1,
		-1,
		-1
	};
	public static int levelIndex;
	/**
	 * Only index 12 has a limit (60); every other index holds -1.
	 */
	public static final int[] stageTimeLimits =
	{
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1
	};
	public static final int[] defaultMultipliers =
	{
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1
	};
	public static final int[] buttonCodes =
	{
		0,
		1,
		2,
		5,
		6,
		7,
		11,
		12,
		13,
		3,
		4,
		9,
		10
	};
	public static int lastLoadedLevel = -1;
	public static byte[] levelBytes;
	public static byte[] levelBackup;
	public static int bufferSize;
	public static int dataSize;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileCount;
	public static byte[] bgBytes;
	public static byte[] attrData;
	public static byte[] backupBytes;
	public static boolean needsReload = false;
	public static int playerWorldX;
	public static int playerWorldY;
	public static int savedState;
	public static boolean pendingReload = false;
	public static boolean menuOpen = false;
	public static int selectedButton;
	public static byte[] titleImage;
	public static byte[] overlayImageData;
	public static long lastFrameMillis;
	public static int pendingIndex;
	public static boolean[] unlockedFlags = new boolean[39];
	public static boolean introShown = false;
	public static boolean sceneReady = false;
	public static boolean wasPaused = false;
	public static boolean useAltPalette = false;
	public static int spawnCount;
	public static int maxRow;
	public static int mapOffsetX;
	public static int currentMenu;
	public static boolean inGame = false;
	public static boolean actionPending = false;
	public static boolean flagWon = false;
	public static int currentLevel2 = 0;
	/**
	 * Holds 15 rows of 17 columns each; completedFlags is sized from this array's length, so
	 * adding a row also adds a completion slot.
	 */
	public static final int[][] keyMap =
	{
		{
			407, 421, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 120, 2
		},
		{
			416, 430, 171, 1, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2
		},
		{
			420, 434, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 120, 2
		},
		{
			414, 428, 201, 1, 20, 20, 0, 5, 0, 2, 3000, -1, -1, -1, -1, 85, 0
		},
		{
			418, 432, 59, 2, 80, 25, 0, 44, 0, 13, 5000, -1, -1, -1, -1, 120, 2
		},
		{
			409, 423, 19, 5, 30, 20, 0, 50, 0, 4, 3500, 71, 72, 73, 74, 85, 1
		},
		{
			419, 433, 61, 6, 100, 25, 0, 55, 0, 66, 5000, -1, -1, -1, -1, 120, 1
		},
		{
			411, 425, 53, 6, 35, 20, 0, 83, 0, 4, 5000, 79, 80, 81, 82, 85, 1
		},
		{
			410, 424, 41, 7, 30, 20, 0, 25, 0, 8, 4000, 75, 76, 77, 78, 85, 1
		},
		{
			413, 427, 63, 11, 70, 20, 0, 22, 0, 8, 4500, 85, 86, 85, 86, 85, 1
		},
		{
			414, 428, 31, 11, 20, 20, 0, 5, 0, 2, 4000, -1, -1, -1, -1, 85, 1
		},
		{
			408, 422, 0, 12, 30, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2
		},
		{
			417, 431, 171, 3, 10, -1, -1, -1, -1, -1, 6000, -1, -1, -1, -1, 120, 2
		},
		{
			412, 426, 55, 4, 60, 20, 0, 83, 0, 8, 4000, 83, 84, 83, 84, 85, 1
		},
		{
			415, 429, 65, 9, 60, 20, 0, 77, 0, 6, 5500, 87, 88, 89, 90, 85, 1
		}
	};
	public static int levelCount = 0;
	/**
	 * Gets one byte per keyMap row, which is 15 here.
	 */
	public static byte[] completedFlags = new byte[keyMap.length];
	public static int waitTimer = 0;
	public static int phaseId = 0;
	public static Actor playerActor;
	public static Actor cursorActor;
	public static Actor npcActor;
	public static Actor bossActor;
	public static int spawnX = 120;
	public static int spawnY = 138;
	public static Actor[] enemies = new Actor[100];
	public static Actor[] projectiles = new Actor[50];
	public static Actor[] items = new Actor[50];
	public static Actor[] coinList = new Actor[200];
	public static Actor[] idleActors = new Actor[200];
	public static Actor[] doorList = new Actor[50];
	public static Actor[] chests = new Actor[10];
	public static Actor[] crateList = new Actor[50];
	public static Actor[] decorations = new Actor[100];
	public static Actor[] pipeList = new Actor[50];
	public static Actor boss = null;
	public static Actor[] bridgeList = new Actor[10];
	public static Actor[] blocks = new Actor[50];
	public static Actor bossUnit = null;
	public static Actor[] boxList = new Actor[30];
	public static Actor[] decorations2 = new Actor[50];
	public static Actor focusActor = null;
	public static Actor chestUnit = null;
	public static Actor altarUnit = null;
	/**
	 * sortKeys and activeObjects are parallel arrays of 450 entries, so a key at index i belongs
	 * to the object at index i.
	 */
	public static int[] sortKeys = new int[450];
	public static Actor[] activeObjects = new Actor[450];
	public static int objectCountA = 0;
	public static Actor[] bullets = new Actor[256];
	public static int effectCount = 0;
	public static int deferredCount = 0;
	public static Actor[] deferredActors = new Actor[112];
	public static int idleCount = 0;
	public static Actor[] bodies = new Actor[20];
	/**
	 * allActors and drawOrder are both 706 long, so drawOrder can hold one index for every slot in
	 * allActors.
	 */
	public static Actor[] allActors = new Actor[706];
	public static boolean sortDirty;
	public static int[] drawOrder = new int[706];
	public static int entryCount = 0;
	public static int enemyCount = 0;
	/**
	 * These six arrays are parallel, with 368 entries each, so one index describes a single entry
	 * across all of them.
	 */
	public static byte[] entryKinds = new byte[368];
	public static short[] entryIndex = new short[368];
	public static byte[] entrySide = new byte[368];
	public static short[] entryX = new short[368];
	public static short[] entryY = new short[368];
	public static boolean[] cellVisited = new boolean[368];
	public static Actor[] enemies2 = new Actor[50];
	public static short[] cellEntries;
	public static short[] cellStart;
	public static int[] cellCounts = new int[3];
	public static short[][] cellBuckets = new short[3][100];
	/**
	 * visibleList and foregroundTiles are aliases, not copies. Writing through either one changes
	 * cellBuckets[2] or cellBuckets[1] directly.
	 */
	public static short[] visibleList = cellBuckets[2];
	public static short[] foregroundTiles = cellBuckets[1];
	public static int lastCellX;
	public static int lastCellY;
	public static int gridCols;
	public static int gridRows;
	public static int baseSaveSize = 236;
	public static boolean loadPending = false;
	public static boolean saveEnabled = true;
	private static String recordName = "Chuck_camera";
	public static byte[] extraSaveBytes;
	public static byte extraFlag = -1;
	public static int[] snowSpeedX;
	public static int[] snowSpeedY;
	public static int[] snowPhase;
	public static int[] snowPosX;
	public static int[] snowPosY;
	public static int effectAlpha = 0;
	public static int effectTarget = 0;
	public static int effectTimer = 0;
	public static int effectStep = 8;
	public static int effectHigh = 48;
	public static int effectLow = 10;
	public static Random random = new Random();
	public static short[] curveTable;
	public static int[] cacheKeys;
	public static boolean hasBonusA = true;
	public static boolean hasBonusB = true;
	public static int soundIndex = -2;
	public static int soundLoops = 1;
	public static Player[] players;
	public static Player currentPlayer;
	public static long vibrateStamp = 0;
	public static byte[] soundVolume;
	public static String[] mimeTypes =
	{
		"audio/x-wav",
		"audio/midi"
	};
	public static final byte[] soundMagic =
	{
		82,
		77
	};
	public static int dragOffset = -1;
	public static int pendingLoops = 1;
	public static boolean soundsLoaded = false;
	public static long soundStartTime = -1;
	public static int keyLock = 0;
	public static int keyState2 = 0;
	public static int inputFlags = 0;
	public static int inputKeysPrev = 0;
	public static int keyHoldFrames = 0;
	public static int repeatCounter = -1;
	public static int repeatKey = 0;
	public static boolean keyRepeating = false;
	private static int keyDownBits = 0;
	private static int keyUpBits = 0;
	/**
	 * A 32-slot buffer read from keyQueueHead, with keyQueueCount giving how many slots are
	 * filled.
	 */
	public static int[] keyQueue = new int[32];
	public static int keyQueueHead = 0;
	public static int keyQueueCount = 0;
	/**
	 * Two slots each, so spriteBlobs[i] and spriteOffsets[i] form a pair.
	 */
	public static byte[][] spriteBlobs = new byte[2][];
	public static short[][] spriteOffsets = new short[2][];
	public static String resourcePath;
	public static int[] resourceOffsets;
	public static int resourceCount;
	public static byte[][] resourceBuffers;
	public static boolean timerReset = true;
	public static long lastSaveTime = 0;
	public static long elapsedTime = 0;
	public static int elapsedMillis = 0;
	public static int savedMillis = 0;
	public static boolean bonusEnabled;
	public static int roundScore = 0;
	public static boolean needsRedraw = false;
	public static int coinsEarned;
	public static int levelTimer;

	public static short countSmall;
	public static short agility;
	public static short countLarge;
	public static short countHuge;
	public static short countMax;
	public static short bonusRank;
	public static short attackPower;
	public static short magic;
	public static short savedCountMedium;
	public static short savedCountLarge;
	public static short charm;
	public static short savedCountMax;
	public static short savedCountX;
	public static short countY;
	public static short screenPhase;
	public static int dialogX;
	public static int cursorY2;
	public static int dialogY;
	public static boolean animationDone = false;
	public static int dialogHeight;
	public static int resultsPhase = 0;

	static
	{
		(new byte[1])[0] = 2;
		int[] soundVolumeTableA =
		{
			0,
			-5632,
			5632,
			0,
			-5632,
			5632,
			-14848,
			-11264,
			-11264,
			14848,
			11264,
			11264
		};
		int[] soundVolumeTableB =
		{
			-18688,
			-14080,
			-14080,
			18688,
			14080,
			14080,
			0,
			-6912,
			6912,
			0,
			-6912,
			6912
		};
		int[] thresholdValues =
		{
			262144,
			2,
			8,
			512,
			128,
			262144
		};
	}

	/**
	 * Returns null until the constructor has run.
	 */
	public static GameCore getInstance()
	{
		return instance;
	}

	/**
	 * Switches to full-screen mode and makes this canvas current before starting the thread.
	 * instance is assigned before the thread starts, so run() and its callees can see it.
	 */
	public GameCore()
	{
		// Stores what the first helper returns in bonusCount before any display work happens.
		bonusCount = detectSonyEricsson();
		setFullScreenMode(true);
		Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
		instance = this;
		new Thread(this).start();
	}

	/**
	 * Called when the canvas becomes visible again; all resume logic lives in restoreState.
	 */
	public final void showNotify()
	{
		restoreState();
	}

	private static void restoreState()
	{
		// Yields first so the loop thread can finish the pass it is in before the shared pause
		// flags change.
		Thread.yield();
		// Clearing loaded2 lets the main loop go back to reading input, ticking and painting.
		loaded2 = false;
		selectedIndex = -1;
		setKeyMode(5);
		if (getState() == 5)
		{
			menuCursor = 1;
		}
		// loaded is the isPlayerRunning() result that pauseGame saved. Only when it is true can
		// the two states below skip resumeSound; otherwise sound always resumes.
		if (loaded)
		{
			// In state 2 with currentFlags holding the codes list and no input lock, or in state 1
			// with loadStep at -2, the method records the tick and returns early so sound stays
			// suspended.
			if (getState() == 2 && currentFlags == codes && inputLock == 0 || getState() == 1 && loadStep == -2)
			{
				deadlineTick = animTick;
				return;
			}
		}
		resumeSound();
	}

	/**
	 * Called when the canvas is hidden; the yield gives the loop thread a chance to finish its
	 * pass before pauseGame sets loaded2.
	 */
	public final void hideNotify()
	{
		Thread.yield();
		pauseGame();
	}

	public final void showDisplay()
	{
		Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
	}

	/**
	 * Pauses gameplay and sound. While loaded2 is true the main loop skips updateKeys, tick and
	 * repaint, but it still updates its frame timestamps.
	 */
	public static void pauseGame()
	{
		loaded2 = true;
		selectedIndex = -1;
		// loaded is only ever set here, and only while it is false. Once a pause finds the player
		// running, it stays true through later pauses.
		if (!loaded)
		{
			loaded = isPlayerRunning();
		}
		suspendSound();
		setKeyMode(3);
		// Clearing inputLock means the resume test in restoreState sees inputLock as 0.
		inputLock = 0;
		switch (getState())
		{
			// In state 4, lastKey2 is set to 2 only when canPlayRound() allows it; every other
			// state leaves lastKey2 unchanged.
			case 4:
			{
				if (canPlayRound())
				{
					lastKey2 = 2;
				}
				break;
			}
		}

		exitRequested2 = true;
	}

	/**
	 * Stops sound first, then saves only if both loadPending and saveEnabled are true, so turning
	 * off saveEnabled skips the save on shutdown.
	 */
	public static void shutdownGame()
	{
		stopSound();
		if (loadPending && saveEnabled)
		{
			saveGame(true);
		}
	}

	/**
	 * The loop thread's body. It sets state 0 and initialises the sprite cache once, then loops
	 * until exitRequested is set, and finally calls destroyApp(true).
	 */
	public final void run()
	{
		setState(0);
		SpriteFont.initCache();

		while (!exitRequested)
		{
			lastVibrateTime = System.currentTimeMillis();
			// While pendingAction2 is 201 and no VideoCapture snapshot exists, each pass first
			// sleeps a full second, which slows the loop to about one pass per second.
			if (pendingAction2 == 201 && VideoCapture.snapshot == null)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception exception)
				{
				}
			}
			// Pacing is skipped when pendingAction2 is 21 or 10, when it is 0 with stateTimer not
			// equal to 1, and when it is 1 with loadStep not equal to -2, so those passes run
			// without a delay.
			boolean flag = true;
			if (pendingAction2 == 21
					|| pendingAction2 == 10
					|| pendingAction2 == 0 && stateTimer != 1
					|| pendingAction2 == 1 && loadStep != -2)
			{
				flag = false;
			}
			if (pauseTime < 0L)
			{
				flag = false;
			}
			if (flag)
			{
				try
				{
					long l;
					// l is the time since the previous pass's timestamp. For example, pauseTime
					// 1000 and now 1020 give l = 20, so the loop sleeps 35 ms and the pass starts
					// about 55 ms after the last one. A pass already 55 ms or later still sleeps
					// 10 ms, which gives other threads time to run.
					if ((l = lastVibrateTime - pauseTime) < 55L)
					{
						Thread.sleep(55L - l);
					}
					else
					{
						Thread.sleep(10L);
					}
				}
				catch (Exception _ex)
				{
				}
			}
			// The timestamp is read again after sleeping, so pauseTime and frameDelta count the
			// sleep as part of the frame.
			lastVibrateTime = System.currentTimeMillis();
			pauseTime = lastVibrateTime;
			frameDelta = (int) (lastVibrateTime - startTime);
			startTime = lastVibrateTime;
			Thread.yield();
			// While paused the loop keeps spinning, and keeps updating timestamps, but does no
			// input, update or drawing.
			if (loaded2)
			{
				continue;
			}
			updateKeys();
			// levelDone is false only while tick() runs, so other threads can check it to see
			// whether an update is in progress.
			levelDone = false;
			tick();
			levelDone = true;
			repaint();
			// serviceRepaints blocks until paint has finished, so the next tick never overlaps a
			// paint still drawing the previous frame.
			serviceRepaints();
			// Because of the first test, the condition is true exactly when pendingAction2 is 4
			// and canPlayRound() returns true.
			if (pendingAction2 == 4 && (pendingAction2 != 4 || canPlayRound()))
			{
				// When elapsedMillis is 0, the start is set 1 ms in the past, so elapsedMillis
				// comes out at least 1 and this reset does not happen again.
				if (elapsedMillis == 0)
				{
					elapsedTime = System.currentTimeMillis() - 1L;
				}
				// On the first counted pass after a break, the gap since lastSaveTime is added to
				// elapsedTime, which leaves the break out of the count. For example, lastSaveTime
				// 5000 and a return at 5800 shift the start forward by 800 ms.
				if (timerReset)
				{
					if (elapsedMillis != 0)
					{
						elapsedTime += System.currentTimeMillis() - lastSaveTime;
					}
					timerReset = false;
				}
				lastSaveTime = System.currentTimeMillis();
				elapsedMillis = (int) (System.currentTimeMillis() - elapsedTime);
			}
			else
			{
				// Any pass outside that state marks the timer for catch-up, so time spent
				// elsewhere is not counted.
				timerReset = true;
			}
			// five-step key sequence: each byte of the constant is the key bit expected at that step
			if (frameCount < 5)
			{
				// Passes with no input bits neither advance nor reset the sequence.
				if (inputFlags == 0)
				{
					continue;
				}
				// The shift (5 - frameCount - 1) * 8 picks byte 4 down to byte 0 as frameCount
				// goes from 0 to 4, so the steps use the constant's bytes from high to low. A pass
				// whose input lacks the expected bit sets the count back to 0.
				if ((inputFlags & 1 << (int) (77326780163L >> (5 - frameCount - 1 << 3) & 255L)) != 0)
				{
					frameCount++;
				}
				else
				{
					frameCount = 0;
				}
			}
		}

		// Reached only when exitRequested is true, and this thread is the one that destroys the
		// application.
		GloftCHUK.getInstance().destroyApp(true);
	}
}
