/*
 * A full-screen game canvas that runs its own thread with a paced loop. Each pass waits so frames
 * come about 55 ms apart, skips all work while paused, reads keys, runs tick(), then repaints and
 * waits for that paint to finish. After that it updates a play timer and a five-step key-sequence
 * matcher. Nearly all game state is kept in public static fields that the rest of the program
 * shares, so other code reads and writes it without a GameCore reference. hideNotify pauses the
 * game by setting gamePaused and suspending sound, and showNotify clears gamePaused again. The loop
 * stops when exitRequested becomes true, and the application is then destroyed.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.InputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;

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
	 * This and photoHeights both hold three entries of 30, so each of the three indices maps to a
	 * square 30 by 30 size.
	 */
	public static final int[] photoWidths =
	{
		30,
		30,
		30
	};

	public static final int[] photoHeights =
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
	public static boolean soundWasPlaying = false;
	public static String appProperty = "x.x.x";
	private static String appPropertyKey = "MIDlet-Version";
	private static String recordStoreName = "Chuk";
	/**
	 * Set by the constructor before the loop thread starts, so getInstance() returns null until a
	 * GameCore has been built.
	 */
	public static GameCore instance;
	public static int sonyEricssonK850;
	public static boolean gamePaused = false;
	public static int pauseMenuDelay = -1;
	/**
	 * restoreState stores animTick here in the two resume cases where it returns early without
	 * resuming sound.
	 */
	public static long musicRestartTick = -1;
	public static boolean exitRequested = false;
	public static boolean tickDone;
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
	public static int currentState;
	/**
	 * This list and the five menus below are candidates for activeMenu; restoreState
	 * compares activeMenu to titleMenu by reference, not by contents.
	 */
	public static int[] titleMenu =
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
	 * levelMenu, optionsMenu, pauseMenu, cameraMenu and difficultyMenu all end with the pair 58,
	 * 59, while titleMenu does not.
	 */
	public static int[] levelMenu =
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
	public static int[] optionsMenu =
	{
		3,
		12,
		14,
		16,
		19,
		58,
		59
	};
	public static int[] pauseMenu =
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
	public static int[] cameraMenu =
	{
		6,
		50,
		51,
		52,
		58,
		59
	};
	public static int menuMode;
	public static int[] difficultyMenu =
	{
		21,
		22,
		23,
		24,
		58,
		59
	};
	public static int[] activeMenu;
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
	public static int[][] menuStack = new int[8][];
	public static int[] cursorStack = new int[8];
	/**
	 * Starts at -1, which differs from any count of zero or more.
	 */
	public static int stackTop = -1;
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
	public static short[] digitCodes;
	public static byte[] itemData;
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
	public static boolean cutsceneSkippable=false;
	public static Actor currentSprite;
	public static int cameraX2;
	public static short[] flagTable = new short[128];
	public static Actor previousPlayer;
	public static boolean scripting = false;
	public static VideoCapture cameraCapture;
	public static boolean exitRequested2 = false;
	public static Image photoMask;
	public static int ammoCount;
	public static boolean captureReady = false;
	public static boolean loadStarted=false;
	public static int photoCursor;
	public static boolean pendingExit = false;
	public static int cropX;
	public static int cropY;
	public static int cropMaxLeft = 37;
	public static int cropMaxUp = 50;
	public static int cropMaxRight = 23;
	public static int cropMaxDown = 50;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	/**
	 * Six ascending values; each stays fixed because the array is final.
	 */
	public static final int[] helpPageTitles =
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
	public static int cameraRestX = 0;
	public static int cameraRestY = 0;
	public static int cellX = -1;
	public static int cellY = -1;
	public static boolean batchMode = false;
	public static Actor pendingTarget;
	public static int difficultyLevel = 0;
	public static int hintTimer = 0;
	public static int usePhoto = 0;
	public static int photoCount = 0;
	public static int chosenPhoto = 0;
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
	public static int nextControlMode = -1;
	public static int gold;
	public static int maxLevel = 1;
	public static int currentLevel = -1;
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
	public static int shownEnergy = -1;
	public static int keyIndex;
	public static byte[] keySequence;
	public static int keySequenceLength;
	public static boolean keySequenceDone;
	public static int lastX = 0;
	public static int lastY = 0;
	public static int tileOriginX = 0, tileOriginY = 0;
	public static int wrapX = 0, wrapY = 0;
	public static boolean firstFrame = false;
	public static int popupTimer;
	public static byte popupType;
	public static byte popupState;
	public static int popupX;
	public static int popupY;
	public static int cameraOffsetX = 0;
	public static int viewTop = 0;
	public static int clipWidth = 176;
	public static int viewHeight = 220;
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
	public static byte[] levelBackup;
	public static int bufferSize;
	public static int mapHeight;
	public static int tileCount;
	public static byte[] attrData;
	public static byte[] backupBytes;
	public static boolean needsReload = false;
	public static int playerWorldX;
	public static int playerWorldY;
	public static int savedState;
	public static int selectedButton;
	public static long lastFrameMillis;
	public static boolean introShown = false;
	public static boolean sceneReady = false;
	public static boolean wasPaused = false;
	public static boolean useAltPalette = false;
	public static int maxRow;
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
	public static int objectCount = 0;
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
	public static int sceneryCount = 0;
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
	public static Actor[] sceneryActors = new Actor[50];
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
	public static boolean saveLoaded = false;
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
	public static boolean soundEnabled = false;
	public static boolean vibrationEnabled = true;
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
	public static int suspendedSound = -1;
	public static int pendingLoops = 1;
	public static boolean soundsLoaded = false;
	public static long soundStartTime = -1;
	public static int keyLock = 0;
	public static int keysHeld = 0;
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
		// Stores what the first helper returns in sonyEricssonK850 before any display work happens.
		sonyEricssonK850 = detectSonyEricsson();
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
		// Clearing gamePaused lets the main loop go back to reading input, ticking and painting.
		gamePaused = false;
		selectedIndex = -1;
		setKeyMode(5);
		if (getState() == 5)
		{
			menuCursor = 1;
		}
		// soundWasPlaying is the isPlayerRunning() result that pauseGame saved. Only when it is true can
		// the two states below skip resumeSound; otherwise sound always resumes.
		if (soundWasPlaying)
		{
			// In state 2 with activeMenu holding titleMenu and no input lock, or in state 1
			// with loadStep at -2, the method records the tick and returns early so sound stays
			// suspended.
			if (getState() == 2 && activeMenu == titleMenu && inputLock == 0 || getState() == 1 && loadStep == -2)
			{
				musicRestartTick = animTick;
				return;
			}
		}
		resumeSound();
	}

	/**
	 * Called when the canvas is hidden; the yield gives the loop thread a chance to finish its
	 * pass before pauseGame sets gamePaused.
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
	 * Pauses gameplay and sound. While gamePaused is true the main loop skips updateKeys, tick and
	 * repaint, but it still updates its frame timestamps.
	 */
	public static void pauseGame()
	{
		gamePaused = true;
		selectedIndex = -1;
		// soundWasPlaying is only ever set here, and only while it is false. Once a pause finds the player
		// running, it stays true through later pauses.
		if (!soundWasPlaying)
		{
			soundWasPlaying = isPlayerRunning();
		}
		suspendSound();
		setKeyMode(3);
		// Clearing inputLock means the resume test in restoreState sees inputLock as 0.
		inputLock = 0;
		switch (getState())
		{
			// In state 4, pauseMenuDelay is set to 2 only when canPause() allows it; every other
			// state leaves pauseMenuDelay unchanged.
			case 4:
			{
				if (canPause())
				{
					pauseMenuDelay = 2;
				}
				break;
			}
		}

		exitRequested2 = true;
	}

	/**
	 * Stops sound first, then saves only if both saveLoaded and saveEnabled are true, so turning
	 * off saveEnabled skips the save on shutdown.
	 */
	public static void shutdownGame()
	{
		stopSound();
		if (saveLoaded && saveEnabled)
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
			// While currentState is 201 and no VideoCapture snapshot exists, each pass first
			// sleeps a full second, which slows the loop to about one pass per second.
			if (currentState == 201 && VideoCapture.snapshot == null)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception exception)
				{
				}
			}
			// Pacing is skipped when currentState is 21 or 10, when it is 0 with stateTimer not
			// equal to 1, and when it is 1 with loadStep not equal to -2, so those passes run
			// without a delay.
			boolean flag = true;
			if (currentState == 21
					|| currentState == 10
					|| currentState == 0 && stateTimer != 1
					|| currentState == 1 && loadStep != -2)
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
			if (gamePaused)
			{
				continue;
			}
			updateKeys();
			// tickDone is false only while tick() runs, so other threads can check it to see
			// whether an update is in progress.
			tickDone = false;
			tick();
			tickDone = true;
			repaint();
			// serviceRepaints blocks until paint has finished, so the next tick never overlaps a
			// paint still drawing the previous frame.
			serviceRepaints();
			// Because of the first test, the condition is true exactly when currentState is 4
			// and canPause() returns true.
			if (currentState == 4 && (currentState != 4 || canPause()))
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
	/*
	 * Runs the game as a canvas-driven state machine. tick advances the timers and calls the update
	 * routine chosen by currentState, and paint, only when tickDone is set, calls the draw routine
	 * for the same state code. A stack of state, menu array and cursor lets overlays and submenus
	 * return to where they left off. Menus are int arrays: the low 16 bits of each entry are a text id
	 * and the high bits hide a row, grey it out or make it unselectable. loadMenu measures a menu,
	 * drawRows and drawCursorRow lay it out from that measurement, updateScroll keeps the cursor row
	 * in view, and handleInput moves the cursor and dispatches commands.
	 */
  /**
   * X position of the scrolling description text; 186 starts it just past the 176-pixel-wide
   * screen.
   */
  public static int command;
  public static boolean inGameFlag;
  /**
   * Y position of the row whose entry is exactly 67, used to place the blinking marker; -1 when no
   * such row was drawn.
   */
  public static int moreGamesRowY;
  public static boolean forceRedraw;
  public static int alphaStep;
  public static int bottomRowId;
  public static int choiceYes;
  public static int alphaLevel;
  public static int exitFlag;

  private static void tick() {
    try {
      ++animTick;
      ++stateTimer;
      // The check fires only on the exact tick, and musicRestartTick is then set to -1, so
      // the sound plays once per deadline.
      if(musicRestartTick != -1L && animTick == musicRestartTick + 20L && (getState() == 2 && activeMenu == titleMenu &&
            inputLock == 0 || getState() == 1 && loadStep == -2)) {
        stopSound();
        playSound(22);
        musicRestartTick = -1L;
      }

      switch(currentState) {
        case 0:
          loadNextStep();
          break;
        case 1:
          updateState();
          break;
        case 2:
          updateTitleMenu();
          break;
        case 4:
          updateGame();
          break;
        case 5:
          handleDialogInput();
          break;
        case 6:
          updatePauseMenu();
          break;
        case 10:
          loadStepMap();
          break;
        case 11:
          loadStepGlobal();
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
          } else if((inputFlags & Actor.K_FIRE) != 0) {
            key = 25;
          } else if((inputFlags & Actor.K_UP) != 0) {
            key = 21;
          } else if((inputFlags & Actor.K_DOWN) != 0) {
            key = 32;
          } else if((inputFlags & Actor.K_LEFT) != 0) {
            key = 23;
          } else if((inputFlags & Actor.K_RIGHT) != 0) {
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
          updatePageInput();
          break;
        case 24:
          updateMessage();
          break;
        case 25:
          checkMenuTransition();
          return;
        case 100:
          updateIntroScreen();
          break;
        case 101:
          resetLevelState();
          break;
        case 200:
          updateCaptureLoading();
          break;
        case 201:
          updateCapture();
          break;
        case 202:
          updatePhotoConfirm();
          break;
        case 203:
          updateCameraPage();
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
    if(tickDone) {
      tickDone = false;
      bufferGraphics = graphics;

      try {
        // Exceptions thrown by a painter are swallowed, so a failed frame draws nothing more.
        switch(currentState) {
          case 0:
            paintSplash(graphics);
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
            paintDialog(graphics);
            break;
          case 10:
            drawLoadingScreen(graphics);
            break;
          case 11:
            drawUnloadingScreen(graphics);
            break;
          case 12:
            drawTitle(graphics);
            break;
          case 13:
            paintShop(graphics);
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
            paintMessage(graphics);
            break;
          case 25:
            drawResultsScreen(graphics);
            break;
          case 100:
            paintIntroScreen(graphics);
            break;
          case 101:
            paintBackground(graphics);
            break;
          case 200:
            paintCaptureLoading(graphics);
            break;
          case 201:
            paintCapture(graphics);
            // Each draw in state 201 uses up one ammoCount; at 0 the method returns right after
            // drawing.
            if(ammoCount == 0) {
              return;
            }
            --ammoCount;
            break;
          case 202:
            drawPhotoConfirm(graphics);
            break;
          case 203:
            paintCameraPage(graphics);
            break;
          case 204:
            paintScreen(graphics);
            break;
          case 205:
            paintPhotoSelect(graphics, false);
            break;
          case 206:
            paintPhotoSelect(graphics, true);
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
    currentState = state;
    // -1 makes the next tick's increment bring stateTimer to 0 on the first update in the new
    // state.
    stateTimer = -1;
    barFinished = false;
    barCounter = -1;
  }

  private static int getState() {
    return currentState;
  }

  /**
   * Saves the state, the menu and the cursor at the next stack slot and resets the cursor to row 1
   * for the menu loaded next.
   */
  private static void pushState() {
    ++stackTop;
    stateStack[stackTop] = currentState;
    menuStack[stackTop] = activeMenu;
    cursorStack[stackTop] = menuCursor;
    menuCursor = 1;
    stateTimer = 0;
  }

  /**
   * Restores the saved state, and loadMenu rebuilds the saved menu's visibility and layout with
   * its saved cursor before the slot is released.
   */
  private static void popState() {
    currentState = stateStack[stackTop];
    loadMenu(menuStack[stackTop], cursorStack[stackTop]);
    --stackTop;
    stateTimer = 0;
  }

  static void resetStack() {
    stackTop = -1;
    stateTimer = 0;
  }

  private static void pushMenu(int[] menu) {
    pushState();
    loadMenu(menu, 1);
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
  public static void loadMenu(int[] menu, int cursor) {
    comboStep = 0;
    comboTimer = 0;
    inGameFlag = false;

    // Any game state (4) on the stack means this menu is shown over the game, which changes where
    // drawRows centres it.
    for(int i = 0; i <= stackTop; ++i) {
      if(stateStack[i] == 4) {
        inGameFlag = true;
        gameOver = true;
        break;
      }
    }

    int index;
    // 589824 is the greyed bit plus the unselectable bit, so row 19 of the options menu is shown
    // but skipped while maxLevel is below 2.
    if(menu == optionsMenu) {
      if((index = indexOfFlag(menu, 19)) != -1 && maxLevel < 2) {
        menu[index] |= 589824;
      } else {
        menu[index] &= -589825;
      }
    }

    if(menu == titleMenu) {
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
    activeMenu = menu;
    menuCursor = cursor;
    rowCount = 0;
    pageIndex = 0;

    // For example, rows of 1, 3 and 1 wrapped lines give scratchBytes 0, 0, 2, 2. Hidden rows
    // still add to the totals but not to rowCount.
    for(int i = 1; i <= activeMenu.length - 3; ++i) {
      int item = activeMenu[i];
      if((activeMenu[i] & 131072) == 0 || (item & '\uffff') != 67) {
        byte[] text = getImageBytes(item & '\uffff');
        scratchBytes[i] = (byte)(scratchBytes[i - 1] + (SpriteFont.splitLines(text, 0, text.length, 10, lineBuffer)
              - 1));
        if((activeMenu[i] & 131072) == 0) {
          ++rowCount;
          if((activeMenu[i] & 524288) == 0) {
            ++pageIndex;
            lastRowOffset = scratchBytes[i];
          }
        }
      }
    }

    if(pageIndex > 0) {
      // Moves forward with wraparound past hidden or unselectable rows; the guard on pageIndex
      // ensures a selectable row exists, so the loop ends.
      while((activeMenu[menuCursor] & 655360) != 0) {
        ++menuCursor;
        if(menuCursor > activeMenu.length - 3) {
          menuCursor = 1;
        }
      }
    }

    // Eight row slots fit before the menu scrolls.
    lineCount = 8;
    updateScroll();
    alphaStep = activeMenu[activeMenu.length - 2];
    bottomRowId = activeMenu[activeMenu.length - 1];
  }

  /**
   * Draws the bottom band: it is cleared in game, and otherwise the menu footer sprite and text
   * are drawn.
   */
  private static void drawMenuFooter(Graphics graphics) {
    graphics.setClip(0, 206, 176, 14);
    if(inGameFlag) {
      graphics.setColor(bandColor);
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
    if(activeMenu == titleMenu) {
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
      top = viewTop + viewHeight / 2 - height / 2 - 13;
    }

    // The title and pause menus get neither a title box nor a background panel.
    if(activeMenu != titleMenu && activeMenu != pauseMenu) {
      if((activeMenu[0] & '\uffff') != 66) {
        drawBar(graphics, top - 32, 26, -3004672, -181746, 16777215);
        textFont.setFrame(0);
        short[] lines = textFont.wrapLines(getImageBytes(activeMenu[0] & '\uffff'), 176);
        textFont.lineSpacing = 4;
        textFont.drawWrappedLines(getImageBytes(activeMenu[0] & '\uffff'), lines, 88, top - 16 - 3, 0, -1, 3);
      }

      drawBar(graphics, top - 4, height + 32 + 2, -847151431, -843467302, 16777215);
    }

    int first = 1;
    int last = activeMenu.length - 3;
    // On overflow, arrows are drawn above and below, and only lineCount rows from firstVisibleRow
    // are drawn.
    if(rowCount > lineCount) {
      sprites[10].drawCellParts(graphics, 59, 88, top + 13 - 14, 0);
      sprites[10].drawCellParts(graphics, 60, 88, top + 13 + height + 14, 0);
      moreGamesRowY = -1;
      // In the title menu, the window is pinned to its end while the overlay is unavailable.
      if(activeMenu == titleMenu && firstVisibleRow + lineCount >= activeMenu.length - 3 && !OverlayMenu.isAvailable()) {
        firstVisibleRow = activeMenu.length - 3 - lineCount;
      }

      last = (first = firstVisibleRow) + lineCount - 1;
    }

    int slot = 1;

    for(int row = first; row <= last; ++row) {
      int item;
      if(((item = activeMenu[row]) & 131072) != 0) {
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
          moreGamesRowY = top + slot * 13 + scratchBytes[row - 1] * (textFont.lineSpacing +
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
        top = viewTop + viewHeight / 2 - height / 2 - 13;
      }

      int item = activeMenu[menuCursor];
      int visibleIndex = menuCursor;
      int extraLines = scratchBytes[visibleIndex] - scratchBytes[visibleIndex - 1];

      // Hidden rows between the window start and the cursor take no slot, so they are taken off
      // the cursor's slot number.
      for(int row = firstVisibleRow; row < menuCursor; ++row) {
        if((activeMenu[row] & 131072) != 0) {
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
      if(activeMenu == titleMenu && animTick % 8 < 4 && moreGamesRowY != -1 && !forceRedraw && OverlayMenu.isAvailable()) {
        textFont.computeTextSize(getImageBytes(67));
        sprites[44].drawCellParts(graphics, 0, 88 + SpriteFont.maxLineWidth / 2, moreGamesRowY, 0);
      }

      if(activeMenu == difficultyMenu) {
        // scrolling description line below the menu
        drawBar(graphics, 175, 20, -847151431, -843467302, 16777215);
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
   * Maps a row id to its text: ids 12 and 14 use id + 1 when sound or vibration is off, 67 follows
   * the overlay status, and 16 and 52 are offset by difficultyLevel and usePhoto.
   */
  private static byte[] getImageBytes(int id) {
    if(id == 12) {
      return getSpriteBytes(soundEnabled?id:id + 1);
    } else if(id == 14) {
      return getSpriteBytes(vibrationEnabled?id:id + 1);
    } else if(id == 67) {
      int status;
      if((status = OverlayMenu.getStatus()) == 2) {
        return getSpriteBytes(67);
      } else {
        return status == 1?getSpriteBytes(540):getSpriteBytes(539);
      }
    } else if(id == 16) {
      return getSpriteBytes(id + difficultyLevel);
    } else {
      return id == 52?getSpriteBytes(id + usePhoto):getSpriteBytes(id);
    }
  }

  private static void drawStatus(Graphics graphics) {
    alphaStep = activeMenu[activeMenu.length - 2];
    bottomRowId = activeMenu[activeMenu.length - 1];
    // On a greyed row, softkey id 59 becomes 66, so that label is not drawn.
    if((activeMenu[menuCursor] & 65536) != 0) {
      if(alphaStep == 59) {
        alphaStep = 66;
      }

      if(bottomRowId == 59) {
        bottomRowId = 66;
      }
    }

    drawMenuFooter(graphics);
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
        if((activeMenu[row] & 131072) == 0) {
          ++above;
        }
      }

      int top = row + 1;
      int below = 0;

      // With an even lineCount the count starts at the cursor itself, so the cursor counts toward
      // the rows below.
      for(int next = menuCursor + lineCount % 2; next <= activeMenu.length - 3 && below < half; ++next) {
        if((activeMenu[next] & 131072) == 0) {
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
        loadMenu(activeMenu, menuCursor);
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
      if((inputFlags & Actor.K_UP) != 0) {
        playSound(13);
        selectedIndex = -1;

        // Moves with wraparound past hidden and unselectable rows; resetting command restarts the
        // description scroll for the new row.
        do {
          command = 186;
          --menuCursor;
          if(menuCursor <= 0) {
            menuCursor = activeMenu.length - 3;
          }
        } while((activeMenu[menuCursor] & 655360) != 0);

        updateScroll();
      } else if((inputFlags & Actor.K_DOWN) != 0) {
        playSound(13);
        selectedIndex = -1;

        do {
          command = 186;
          ++menuCursor;
          if(menuCursor > activeMenu.length - 3) {
            menuCursor = 1;
          }
        } while((activeMenu[menuCursor] & 655360) != 0);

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
        if(suspendedSound < 0) {
          playSound(17);
        }

        handleCommand(bottomRowId);
        return;
      }
    } else if((inputFlags & Actor.K_FIRE) != 0) {
      selectedIndex = -1;
      // Only rows that are not greyed are activated, and the whole entry, including its flag bits,
      // is passed to handleCommand.
      if((activeMenu[menuCursor] & 65536) == 0 && pageIndex > 0) {
        handleCommand(activeMenu[menuCursor]);
        playSound(17);
      }
    }

  }
	/*
	 * A Canvas that keeps the game's shared state in static fields and drives its menus, confirmation
	 * dialogs and start-up loading. handleCommand takes menu command codes and turns them into state
	 * changes through pushState, setState and popState, settings toggles and saves. showDialog and
	 * handleDialogInput build and answer two-choice dialogs whose answers are fed back into
	 * handleCommand.
	 * The paint methods draw into a 176x220 area, often through the shared backBuffer. Setting
	 * selectedIndex and paintState to -1 asks for a full redraw. loadNextStep runs one loading step
	 * per value of stateTimer and ends by reading the packed "/s" resource through readStreamData into
	 * spriteBlobs[0] and spriteOffsets[0].
	 */
    public static int dialogTextId;
    public static int choiceNo;
    public static long loadStartMillis;
    public static int hudScale;
    public static int menuType;
    public static int dialogState;
    public static int animOffset;
    public static int coins;

    /**
     * Bit 0x10000 marks a command that is ignored; the low 16 bits carry the code. Many codes open
     * a confirmation through showDialog(text, second, first). The dialog's answers are themselves
     * codes that come back here through handleDialogInput, so related cases form pairs, such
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
                jumpToMap(buttonCodes[code - 84]);
                resetTimers();
                return;
            }
            showDialog(32, 34, 33);
            return;
        }
        switch (code) {
            case 0:
            case 60:
                showDialog(39, 41, 40);
                return;
            // A new game starts straight away when there is no progress to lose. Otherwise answer
            // 30 wipes progress first and answer 31 backs out.
            case 1:
                if (extraFlag == -1) {
                    pushState();
                    loadMenu(difficultyMenu, difficultyLevel + 1);
                    tickerX = 186;
                    setState(14);
                    return;
                }
                showDialog(29, 31, 30);
                return;
            case 2:
                // Continues from the saved level held in extraFlag. reachedCheckpoint, selectedIndex
                // and paintState are reset so state 10 starts with nothing selected and a full
                // redraw.
                pushState();
                currentLevel = extraFlag;
                resumingMap = true;
                enteringMap = false;
                loadMapTitle();
                reachedCheckpoint = -1;
                setState(10);
                selectedIndex = -1;
                paintState = -1;
                return;
            case 3:
                pushMenu(optionsMenu);
                return;
            case 4:
                openPages(1, 0, 4);
                return;
            case 5:
                {
                    // suspendedSound is captured before stopSound and written back after it when it
                    // was non-negative. The dialog's answer 37 sets exitRequested and answer 38
                    // pops back.
                    int index = -1;
                    if (suspendedSound >= 0) {
                        index = suspendedSound;
                    }
                    stopSound();
                    if (index >= 0) {
                        suspendedSound = index;
                    }
                    showDialog(36, 38, 37);
                    return;
                }
            case 6:
                pushState();
                tickerX = 186;
                setState(203);
                stopSound();
                return;
            // Zeroing stateTimer makes the non-game branch of paintScreen rebuild the back buffer,
            // so the toggled option shows at once. The sound played when switching on depends on
            // whether the options menu is the one showing.
            case 12:
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    if (activeMenu == optionsMenu) {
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
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    playSound(-2);
                }
                stateTimer = 0;
                saveGame(true);
                return;
            case 16:
                // Cycles through 0, 1, 2 and back to 0, and the choice is saved immediately.
                difficultyLevel++;
                if (difficultyLevel > 2) {
                    difficultyLevel = 0;
                }
                stateTimer = 0;
                saveGame(true);
                return;
            case 19:
                stopSound();
                showDialog(25, 27, 26);
                return;
            case 20:
                // Opens the help pages, one per entry in helpPageTitles.
                openPages(0, helpPageTitles.length, 20);
                return;
            case 22:
                difficultyLevel = 0;
                newGame();
                return;
            case 23:
                difficultyLevel = 1;
                newGame();
                return;
            case 24:
                difficultyLevel = 2;
                newGame();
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
                // The save writes coins, the copy saveScores takes of coinsEarned.
                coins = 0;
                saveGame(true);
                setKeyMode(10);
                popState();
                showMessage(28, true);
                return;
            case 27:
            // Leaving a menu saves settings from the options menu, and releases and persists
            // records from cameraMenu. Only code 58 resumes sound; 27 and 38 break out after
            // the shared cleanup.
            case 38:
            case 58:
                if (activeMenu == optionsMenu) {
                    saveGame(true);
                }
                if (activeMenu == cameraMenu) {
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
                loadMenu(difficultyMenu, difficultyLevel + 1);
                tickerX = 186;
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
                jumpToMap(selectedButton);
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
                soundEnabled = true;
                saveGame(true);
                resetStack();
                setState(1);
                return;
            case 44:
                soundEnabled = false;
                saveGame(true);
                resetStack();
                setState(1);
                return;
            case 45:
                showDialog(46, 48, 47);
                return;
            case 47:
                // Pops twice to drop both the dialog and the screen beneath it before starting
                // state 10 again with bonusRank raised by one.
                popState();
                popState();
                bonusRank++;
                resumingMap = true;
                enteringMap = false;
                loadMapTitle();
                reachedCheckpoint = -1;
                setState(10);
                stateTimer = 0;
                selectedIndex = -1;
                paintState = -1;
                return;
            case 50:
                // When photoCount is 3 a confirmation is asked first. Its answer 55 clears the cursor,
                // the chosen photo and the three VideoCapture frames before entering state 200, and
                // answer 56 pops back.
                if (photoCount == 3) {
                    showDialog(54, 56, 55);
                    return;
                }
                pushState();
                setState(200);
                captureReady = false;
                loadStep = 0;
                return;
            case 51:
                pushState();
                photoCursor = chosenPhoto;
                setState(205);
                return;
            case 52:
                // Flips usePhoto between 0 and 1.
                usePhoto = 1 - usePhoto;
                stateTimer = 0;
                return;
            case 55:
                photoCursor = 0;
                photoCount = 0;
                chosenPhoto = 0;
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
                    handleCommand(activeMenu[menuCursor]);
                    return;
                }
                break;
            case 64:
                // With no saved level, level 5 is used.
                currentLevel = extraFlag;
                if (currentLevel == -1) {
                    currentLevel = 5;
                }
                loadMapTitle();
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
                        OverlayMenu.play(bytesToString(levelBytes, 0, levelBytes.length), 0);
                        return;
                    }
                    break;
                }
            case 83:
                // Unlock entries up to the highest reached level, lock the rest
                for (int index = 1; index < levelMenu.length - 2; index++) {
                    if (index < maxLevel + 1) {
                        levelMenu[index] &= ~0x20000;
                    } else {
                        levelMenu[index] |= 0x20000;
                    }
                }
                pushMenu(levelMenu);
                return;
            case 393:
                // The purchase goes through only when coinsEarned covers the cost, which is then
                // taken from both coinsEarned and coins. completedFlags counts purchases per item.
                if (coinsEarned >= keyMap[currentLevel2][10]) {
                    coinsEarned -= keyMap[currentLevel2][10];
                    coins -= keyMap[currentLevel2][10];
                    completedFlags[currentLevel2]++;
                    if (currentLevel2 == 0 || currentLevel2 == 11) {
                        // Items 0 and 11 raise maxEnergy by 15 and refill energy to it. Items 1
                        // and 12 add 10 to bonus.
                        Actor.maxEnergy += 15;
                        Actor.energy = Actor.maxEnergy;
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

    private static void updateTitleMenu() {
        // Runs once on the first tick of the title menu. It plays sound 22 when gameOver is set
        // and confirmed is not, then clears both flags so it does not repeat.
        if (stateTimer == 1 && activeMenu == titleMenu) {
            if (!confirmed && gameOver) {
                playSound(22);
            }
            confirmed = false;
            gameOver = false;
        }
        handleInput();
    }

    private static void updatePauseMenu() {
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
                tickEffects();
                drawOverlay(graphics);
                selectedIndex = -65;
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(bandColor);
                graphics.fillRect(0, 0, 176, 0);
                graphics.fillRect(0, 220, 176, 0);
                int pad = 0;
                // Centres the 126-pixel panel in viewHeight, shifted by viewTop. For example,
                // viewHeight 220 and viewTop 0 give baseY 47; the 31-pixel title panel starts
                // at 15 and its text is centred at 31.
                int baseY = viewTop + (viewHeight - 126) / 2;
                drawBar(graphics, baseY - 32, 31, -3004672, -181746, 16777215);
                drawBar(graphics, baseY, 126, -847151431, -843467302, 16777215);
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
                baseY = viewTop + viewHeight / 2 - lineTotal / 2 - 13;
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
     * xArg becomes the message text, yArg the first answer and zArg the second. handleDialogInput
     * sends yArg when menuCursor is 0 and zArg when it is 1. The current state is pushed so that
     * popState in an answer returns to it.
     */
    private static void showDialog(int xArg, int zArg, int yArg) {
        choiceYes = yArg;
        choiceNo = zArg;
        dialogTextId = xArg;
        pushState();
        setState(5);
        selectedIndex = -1;
        paintState = -1;
    }

    private static void paintDialog(Graphics graphics) {
        // Redraws only when selectedIndex is nonzero or sonyEricssonK850 is 1, then sets
        // selectedIndex to 0 so later frames skip the work. With actionPending set, the dialog is
        // drawn over the backBuffer snapshot instead of on black.
        if (actionPending) {
            if (selectedIndex != 0 || sonyEricssonK850 == 1) {
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(backBuffer, 0, 0, 0);
                SpriteFont.setGraphics(graphics);
                graphics.setClip(0, 0, 176, 220);
                int lineHeight = textFont.getLineHeight();
                fillBlendRectArgb(graphics, 1, 75, 174, 92, -847151431, -843467302);
                byte[] textBytes = getSpriteBytes(dialogTextId);
                textFont.setFrame(0);
                textFont.lineSpacing = 4;
                short[] lineWidths;
                // wrapLines returns the line count in element 0. Two extra lines of padding are
                // added. For example, 3 lines with lineHeight 10 and spacing 4 give 5 * 14 = 70, a
                // box from y 40 to 110, where the answer rows begin.
                int blockHeight = ((lineWidths = textFont.wrapLines(textBytes, 176))[0] + 2) * (textFont.lineSpacing + lineHeight);
                fillBlendRectArgb(graphics, 1, 75 - (blockHeight >> 1), 174, blockHeight, -3004672, -181746);
                graphics.setColor(-1);
                graphics.drawLine(1, 75 - (blockHeight >> 1), 174, 75 - (blockHeight >> 1));
                graphics.drawLine(1, 75 + (blockHeight >> 1), 174, 75 + (blockHeight >> 1));
                textFont.drawWrappedLines(textBytes, lineWidths, 88, 75, 0, -1, 3);
                // Answer rows are 16 pixels tall from y 110. Cursor 0 highlights 110 to 126, where
                // the first answer is drawn at 118; cursor 1 highlights 126 to 142, with text at
                // 134.
                fillBlendRectArgb(graphics, 1, 110 + menuCursor * 16, 174, 16, -3004672, -181746);
                graphics.setColor(-1);
                graphics.drawLine(1, 110 + menuCursor * 16, 174, 110 + menuCursor * 16);
                graphics.drawLine(1, 110 + (menuCursor + 1) * 16, 174, 110 + (menuCursor + 1) * 16);
                graphics.drawLine(0, 75 - (blockHeight >> 1), 0, 167);
                graphics.drawLine(175, 75 - (blockHeight >> 1), 175, 167);
                graphics.drawLine(0, 167, 175, 167);
                smallFont.drawText(getSpriteBytes(choiceYes), 88, 118, 3);
                smallFont.drawText(getSpriteBytes(choiceNo), 88, 134, 3);
                drawHints(graphics, 66, 59);
                selectedIndex = 0;
                return;
            }
        } else if (selectedIndex != 0 || sonyEricssonK850 == 1) {
            SpriteFont.setGraphics(graphics);
            graphics.setClip(0, 0, 176, 220);
            int lineHeight = textFont.getLineHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            byte[] textBytes = getSpriteBytes(dialogTextId);
            textFont.setFrame(0);
            textFont.lineSpacing = 4;
            short[] lineWidths;
            // The full-screen version pads by three lines and centres the message at 55 instead of
            // 75.
            int blockHeight = ((lineWidths = textFont.wrapLines(textBytes, 176))[0] + 3) * (textFont.lineSpacing + lineHeight);
            fillBlendRectArgb(graphics, 0, 55 - (blockHeight >> 1), 176, blockHeight, -3004672, -181746);
            graphics.setColor(-1);
            graphics.drawLine(0, 55 - (blockHeight >> 1), 176, 55 - (blockHeight >> 1));
            graphics.drawLine(0, 55 + (blockHeight >> 1), 176, 55 + (blockHeight >> 1));
            textFont.drawWrappedLines(textBytes, lineWidths, 88, 56, 0, -1, 3);
            fillBlendRectArgb(graphics, 0, 110 + menuCursor * 16, 176, 16, -3004672, -181746);
            graphics.setColor(-1);
            graphics.drawLine(0, 110 + menuCursor * 16, 176, 110 + menuCursor * 16);
            graphics.drawLine(0, 110 + (menuCursor + 1) * 16, 176, 110 + (menuCursor + 1) * 16);
            smallFont.drawText(getSpriteBytes(choiceYes), 88, 118, 3);
            smallFont.drawText(getSpriteBytes(choiceNo), 88, 134, 3);
            drawHints(graphics, 66, 59);
            selectedIndex = 0;
        }
    }

    private static void handleDialogInput() {
        // One input mask moves to the next answer and another to the previous one, both wrapping
        // within 0 and 1. Either confirm mask sends the highlighted answer to handleCommand.
        if ((inputFlags & Actor.K_DOWN) != 0) {
            playSound(13);
            menuCursor++;
            if (menuCursor > 1) {
                menuCursor = 0;
            }
            selectedIndex = -1;
            paintState = -1;
            return;
        }
        if ((inputFlags & Actor.K_UP) != 0) {
            playSound(13);
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 1;
            }
            selectedIndex = -1;
            paintState = -1;
            return;
        }
        if ((inputFlags & 0x810000) == 0 && (inputFlags & Actor.K_FIRE) == 0) {
            return;
        }
        playSound(3);
        handleCommand(menuCursor == 0 ? choiceYes : choiceNo);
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
                // matches the total that paintSplash passes to drawProgress.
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
                    textFont.load(loadResource(0), 0);
                    sprites[40] = new SpriteFont();
                    smallFont = sprites[40];
                    smallFont.load(loadResource(1), 0);
                    return;
                }
            case 7:
                {
                    loadStep++;
                    curveTable = new short[181];
                    int pos = 0;
                    byte[] curveBytes = loadResource(5);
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
                sprites[41].load(loadResource(0), 0);
                if (isAllowedId(41)) {
                    sprites[41].buildFrames(0, 0, -1, -1);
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
                        loadTexts("/s");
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
    private static boolean loadTexts(String path) {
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

    private static void paintSplash(Graphics graphics) {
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
	/*
	 * Drives a MIDP canvas game from shared static state. updateState runs one start-up step per call,
	 * chosen by controlMode, and paintScene draws the back buffer, a loading bar and a blinking prompt
	 * from loadStep. loadLevel splits a level script into segments of frames. startLevel,
	 * setLevelActive and finishLevel activate or release a segment's frames. updateEvents polls the
	 * current activeEvent each tick and, once its end condition holds, runs applyEventEffects and
	 * either loads the next segment or starts the shared end animation. loadLevel must run before any
	 * segment lookup, since it allocates every frame-indexed array.
	 */
    public static int displayMode;
    public static boolean interrupted;
    public static int keyPressed;
    public static int keyReleased;
    public static short[] tileFlags;
    public static byte[] resourceData;
    public static int zoom;
    public static int flagCount;
    /**
     * Offset of each active frame's first command, just past its header, group id and command
     * count.
     */
    public static int[] frameCursor;
    public static Actor activeEvent;
    public static Actor heroState;
    public static Actor effectSprites;
    public static long slowTimer;
    public static Actor cameraTarget;
    public static Actor camera;
    public static int menuIndex;
    public static int menuCount;
    public static boolean sceneLoaded;

    // Runs one step of the start-up loading sequence selected by stateTimer.
    private static void updateState() {
        // loadStep rises by one on every call and feeds the loading bar. Cases that set it
        // negative hide the bar, because drawProgressBar returns early on negative progress.
        loadStep++;
        switch (stateTimer) {
            case 0:
                SpriteFont.clearCache();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                break;
            case 1:
                appProperty = GloftCHUK.getInstance().getAppProperty(appPropertyKey);
                OverlayMenu.init(GloftCHUK.getInstance(), getInstance(), 176, 220);
                for (int i = 0; i < titleMenu.length; i++) {
                    // Code entries equal to 67 get bit 0x20000 set when the Platform reports no
                    // support.
                    if (titleMenu[i] == 67 && !OverlayMenu.isSupported()) {
                        titleMenu[i] |= 0x20000;
                    }
                }

                loadSounds();
                break;
            case 2:
                textFont.buildFrames(4, 0, -1, -1);
                textFont.buildFrames(0, 16, 25, -1);
                textFont.buildFrames(1, 16, 25, -1);

                smallFont.updateLineSpacing();
                smallFont.buildFrames(3, 0, -1, -1);
                smallFont.buildFrames(0, 0, -1, -1);
                smallFont.buildFrames(4, 0, -1, -1);
                break;
            case 3:
                loadResourceIndex("/a", true);
                sprites[44] = new SpriteFont();
                sprites[44].load(loadResource(0), 0);
                clearResources();
                break;
            case 4:

                loadResourceIndex("/d3", true);
                break;
            case 5:
                break;
            case 6:
                clearResources();
                loadResourceIndex("/d4", true);

                coinCount = 7;
                break;
            case 7:
                // Loads sprites 7 to 11 from resource entries 0 to 4, one per call. Decrementing
                // stateTimer makes the same case run again on the next call, assuming the caller
                // advances stateTimer after each step; coinCount 12 ends the loop. For example,
                // coinCount 9 loads entry 2 into sprites[9].
                if (coinCount < 12) {
                    sprites[coinCount] = new SpriteFont();
                    sprites[coinCount].load(loadResource(coinCount - 7), 0);
                    coinCount++;
                    stateTimer--;
                } else {
                    clearResources();
                    // Resets coinCount so case 8 walks the same sprite range 7 to 11.
                    coinCount = 7;
                }
                break;
            case 8:

                Actor.partner = new Actor((byte) 1, new int[]{0}, 9, 0, 0, -1);

                if (coinCount < 12) {
                    SpriteFont sprite;
                    // Builds every frame set of each loaded sprite whose id passes isAllowedId,
                    // then frees the sprite's buffers. Repeats this case through stateTimer--
                    // until coinCount reaches 12.
                    if ((sprite = sprites[coinCount]) != null && isAllowedId(coinCount)) {
                        for (int frameSet = 0; frameSet < sprite.frameSetCount; frameSet++) {
                            sprite.buildFrames(frameSet, 0, -1, -1);
                        }

                        sprite.releaseBuffers();
                    }

                    coinCount++;
                    stateTimer--;
                }

                effectSprites = new Actor((byte) 1, new int[]{0}, 10, 0, 0, -1);
                break;
            case 9:


                camera = new Actor();
                // Publishes the new camera on Actor so actor code shares the same instance.
                Actor.camera = camera;
                sprites[41].setFrame(0);
                sprites[41].drawCellParts(screenGraphics, 1, 88, 120, 0);
                textFont.setFrame(0);
                textFont.drawText(screenGraphics, getSpriteBytes(81), 88, 219, 33);
                loadStep = -3;
                break;

            case 10:
                loadStep = -3;

                playSound(22);
                break;
            case 11:
                loadStep = -2;
                // Waits for input. If inputFlags is non-zero and none of bits 0x100000, 0x400000
                // or 0x200000 is set, the step completes. Otherwise stateTimer-- repeats it.
                // loadStep -2 makes paintScene blink the prompt while waiting.
                if (inputFlags != 0 && (inputFlags & 0x100000) == 0 && (inputFlags & 0x400000) == 0 && (inputFlags & 0x200000) == 0) {
                    break;
                }
                stateTimer--;
                break;
            case 12:
            case 13:
            case 14:
                loadStep = -3;
                sprites[41].setFrame(0);
                sprites[41].drawCellParts(screenGraphics, 0, 88, 120, 0);
                textFont.setFrame(0);
                textFont.drawText(screenGraphics, getSpriteBytes(81), 88, 219, 33);
                break;
            case 15:
                loadStep = -3;
                confirmed = true;
                // Last start-up step: marks confirmation, loads titleMenu with cursor 1
                // and switches to state 2.
                loadMenu(titleMenu, 1);
                setState(2);
                break;
        }
    }

    /**
     * Draws the partial bar while progress is below total. Once progress reaches total, it keeps
     * drawing the full bar for the calls that raise barCounter to 4, then sets barFinished and
     * stops drawing. barCounter becomes -1 at that point.
     */
    private static void drawProgress(Graphics screen, int y, int progress, int total) {
        if (progress < total) {
            drawProgressBar(screen, y, progress, total);
            return;
        }
        if (!barFinished && progress >= total) {
            if (barCounter < 4) {
                barCounter++;
                drawProgressBar(screen, y, progress, total);
                return;
            }
            barFinished = true;
            barCounter = -1;
        }

    }

    private static void drawProgressBar(Graphics screen, int y, int progress, int total) {
        int width;
        // Progress is clamped to total, so the fill never passes the frame.
        if (progress > total) {
            progress = total;
        }
        if (progress < 0) {
            return;
        }
        screen.setColor(0xFF000000);
        screen.fillRect(7, y - 1, 162, 6);
        screen.setColor(0xFFD22700);
        screen.drawRect(6, y - 2, 163, 7);
        // Fill width scales progress onto 160 pixels. For example, progress 7 of 21 gives 7 * 160
        // / 21 = 53.
        if ((width = ((progress * (160))) / total) > 160) {
            width = 160;
        }
        screen.setColor(0xFFFFFFFF);
        screen.fillRect(8, y, width, 4);
    }

    private static void paintScene(Graphics screen) {
        // A negative controlMode skips the whole loading screen.
        if (controlMode < 0) {
            return;
        }
        screen.fillRect(0, 0, 176, 220);
        screen.drawImage(backBuffer, 0, 0, 0x14);
        // The bar counts loadStep against 21 steps.
        drawProgress(screen, 200, loadStep, 21);
        if (loadStep == -2) {
            // animTick % 10 < 5 shows the prompt on 5 of every 10 ticks, which makes it blink
            // while updateState waits for input.
            if (animTick % 10 < 5) {
                textFont.setFrame(0);
                drawSprite(textFont, screen, 75, 88, 121, 3);
            }
        } else if (loadStep >= 0) {
            textFont.setFrame(0);
            drawSprite(textFont, screen, 365, 88, 121, 3);
        }
    }

    private static void paintBackground(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0x14);
    }

    private static void resetLevelState() {
        showDialog(42, 44, 43);
        sceneLoaded = false;
    }

    private static boolean isAllowedId(int id) {
        // A negative baseScore rejects every id. With baseScore 0 the loop is skipped and every id
        // is allowed.
        if (baseScore < 0) {
            return false;
        } else {
            for (int i = 0; i < baseScore; i++) {
                if (id == EMPTY_BYTES[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Polls the active event once per call and finishes it when its end condition holds. The type
     * in params[2] picks the condition, params[3] is the selectedIndex threshold, and params[5] is
     * the next segment id, or -1. Most endings run applyEventEffects, clear activeEvent, and start
     * animation 36 with slowTimer 3000.
     */
    public static void updateEvents() {
        Actor actor;
        if (activeEvent == null) {
            return;
        }
        int index;
        // Type 0 waits until three things are true: no flagged kind-102 bullet overlaps the event,
        // no blocking enemy remains, and no kind-6 projectile has a non-zero params[0].
        if (activeEvent.params[2] == 0) {
            for (index = 0; index < effectCount; ++index) {
                if ((actor = bullets[index]) != null && actor.kind == 102 && (actor.flags & 4096) != 0 && Actor.rectsOverlap(activeEvent.getBounds(), actor.getBounds())) {
                    return;
                }
            }

            if (hasBlockingEnemy()) {
                return;
            }

            for (index = 0; index < projectiles.length; ++index) {
                if ((actor = projectiles[index]) != null && actor.kind == 6 && actor.params[0] != 0) {
                    return;
                }
            }

            applyEventEffects();
            index = activeEvent.params[5];
            activeEvent = null;
            if (index != -1) {
                // A next id jumps to that segment instead of playing the end animation. If no
                // segment has that id, loadLevelById returns false and nothing follows.
                loadLevelById(index);
            } else {
                slowTimer = 3000L;
                effectSprites.setAnimation(36);
            }
        } else {
            if (activeEvent.params[2] == 1) {
                // Type 1 ends through abortEvent, which also removes the remaining kind-6
                // projectiles.
                if (selectedIndex >= activeEvent.params[3]) {
                    applyEventEffects();
                    abortEvent();
                    return;
                }
            } else if (activeEvent.params[2] == 2) {
                if (selectedIndex >= activeEvent.params[3]) {
                    heroState = null;
                    slowTimer = 3000L;
                    effectSprites.setAnimation(36);
                    applyEventEffects();
                    activeEvent = null;
                    return;
                }
            } else if (activeEvent.params[2] != 3 && activeEvent.params[2] != 6) {
                if (activeEvent.params[2] == 5) {
                    if (selectedIndex >= activeEvent.params[3]) {
                        applyEventEffects();
                        activeEvent = null;
                        slowTimer = 3000L;
                        effectSprites.setAnimation(36);
                        heroState = null;
                        player.setAction(0);

                        // Type 5 also retires every kind-23 block by setting its kind to 0.
                        for (index = 0; index < blocks.length; ++index) {
                            if ((actor = blocks[index]) != null && actor.kind == 23) {
                                actor.kind = 0;
                            }
                        }
                    }
                } else if (activeEvent.params[2] == 4) {
                    // Type 4 waits only for Actor.phase to reach 30 and plays no end animation.
                    if (Actor.phase != 30) {
                        return;
                    }
                    applyEventEffects();
                    heroState = null;
                    activeEvent = null;
                } else if (activeEvent.params[2] == 7) {
                    // Types 7, 9 and 10 end once their tracked unit is missing, has kind 0, or
                    // carries flag 262144. Type 7 also waits until hasBlockingEnemy is false.
                    if (bossUnit == null || bossUnit.kind == 0 || (bossUnit.flags & 262144) != 0) {
                        if (hasBlockingEnemy()) {
                            return;
                        }
                        applyEventEffects();
                        activeEvent = null;
                        slowTimer = 3000L;
                        effectSprites.setAnimation(36);
                    }
                } else if (activeEvent.params[2] == 8) {
                    // Type 8 waits for focusActor in the same way, then retires every kind-3 enemy
                    // before moving to params[5] or playing the end animation.
                    if (focusActor != null && focusActor.kind != 0 && (focusActor.flags & 262144) == 0) {
                        return;
                    }
                    applyEventEffects();
                    index = activeEvent.params[5];
                    activeEvent = null;

                    for (int i = 0; i < enemies.length; ++i) {
                        if ((actor = enemies[i]) != null && actor.kind == 3) {
                            actor.kind = 0;
                        }
                    }

                    if (index != -1) {
                        loadLevelById(index);
                    } else {
                        slowTimer = 3000L;
                        effectSprites.setAnimation(36);
                    }
                } else if (activeEvent.params[2] == 9) {
                    if (boss == null || boss.kind == 0 || (boss.flags & 262144) != 0) {
                        applyEventEffects();
                        activeEvent = null;
                        slowTimer = 3000L;
                        effectSprites.setAnimation(36);
                    }
                } else if (activeEvent.params[2] == 10) {
                    if (chestUnit == null || chestUnit.kind == 0 || (chestUnit.flags & 262144) != 0) {
                        applyEventEffects();
                        activeEvent = null;
                        slowTimer = 3000L;
                        effectSprites.setAnimation(36);
                    }
                } else if (activeEvent.params[2] == 11) {
                    // Type 11 checks altarUnit.params[0] == 1 instead of its kind.
                    if (altarUnit == null || altarUnit.params[0] == 1 || (altarUnit.flags & 262144) != 0) {
                        applyEventEffects();
                        activeEvent = null;
                        slowTimer = 3000L;
                        effectSprites.setAnimation(36);
                    }
                }
            } else if (selectedIndex >= activeEvent.params[3]) {
                if (activeEvent != null && activeEvent.params[2] == 6) {
                    for (index = 0; index < decorations2.length; ++index) {
                        if ((actor = decorations2[index]) != null && actor.kind == 26) {
                            actor.kind = 0;
                        }
                    }
                } else {
                    for (index = 0; index < crateList.length; ++index) {
                        if ((actor = crateList[index]) != null && actor.kind == 16) {
                            actor.kind = 0;
                        }
                    }
                }

                applyEventEffects();
                activeEvent = null;
                slowTimer = 3000L;
                effectSprites.setAnimation(36);
                heroState = null;
                player.setAction(0);
            }
        }

    }

    /**
     * Ends the current event without applyEventEffects. It starts the end animation and clears
     * kind-6 projectiles whose params[0] is non-zero.
     */
    private static void abortEvent() {
        Actor actor;
        activeEvent = null;
        slowTimer = 3000L;
        effectSprites.setAnimation(36);
        heroState = null;
        for (int i = 0; i < projectiles.length; i++) {
            if ((actor = projectiles[i]) != null && actor.kind == 6 && actor.params[0] != 0) {
                actor.kind = 0;
            }
        }
    }

    /**
     * An enemy blocks when it has kind 3, neither flag 262144 nor 524288, and a params[0] other
     * than 3, 4, 19, 20 or 21. The first match returns true.
     */
    public static boolean hasBlockingEnemy() {
        Actor actor;
        for (int i = 0; i < enemies.length; i++) {
            if ((actor = enemies[i]) != null && (actor.flags & 262144) == 0 && (actor.flags & 524288) == 0 && actor.kind == 3 && actor.params[0] != 19 && actor.params[0] != 20 && actor.params[0] != 3 && actor.params[0] != 21 && actor.params[0] != 4) {
                return true;
            }
        }
        return false;
    }

    private static void applyEventEffects() {
        Actor actor;
        int x;
        // Spawns params[4] new type-11 actors at random positions near the bottom of the view. A
        // rejected position decrements count, so the loop draws again.
        if (activeEvent.params[4] != 0) {
            int[] params = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            int scroll;
            int count;
            spawnLoop:
            for (count = 0; count < activeEvent.params[4]; ++count) {
                // x is drawn from a 176-pixel range shifted by the camera. With camera.posX 12800,
                // posX >> 8 is 50, x falls in [-50, 126), and any x <= 0 is redrawn. y falls in
                // [170, 220) and must stay below viewHeight.
                scroll = -(camera.posX >> 8);
                x = scroll + GameCore.randomInt(176);
                int y = 170 + GameCore.randomInt(50);
                // positions outside the visible area are retried
                if (x + (camera.posX >> 8) <= 50 || y - viewHeight >= 0) {
                    --count;
                } else {

                    for (int i = 0; i < effectCount; ++i) {
                        Actor zone;
                        if ((zone = bullets[i]) != null && zone.kind == 103 && (zone.flags & 4096) != 0 && Actor.pointInRect(x, y, zone.getBounds())) {
                            --count;
                            continue spawnLoop;
                        }
                    }

                    // Each actor gets a fresh id from Actor.nextId and is registered both globally
                    // and in the decorations slots.
                    actor = new Actor((byte) 4, params, 11, x, y, ++Actor.nextId);
                    addActor(actor);
                    addToGroup(actor, decorations);
                }
            }
        }
        stopSoundIfCurrent(21);
        // params[6] == 1 also starts an 80-tick bannerTimer with sound 17.
        if (activeEvent.params[6] == 1) {
            bannerTimer = 80;
            playSound(17);
        }

    }

    /**
     * Parses a level script. Byte 0 is the segment count. Each segment then has a 2-byte id and a
     * 1-byte frame count, and the frames follow. Every frame-indexed array is sized from the
     * summed frame counts, and the buffer is kept as scriptData for later reads.
     */
    private static void applyMapLayout(byte[] data) {
        frameCount = 0;
        // Offsets are held in shorts, so frame positions beyond 32767 do not fit.
        short pos = 1;
        flagCount = data[0];

        digitCodes = new short[flagCount];
        itemData = new byte[flagCount];

        int index;
        for (index = 0; index < flagCount; index++) {
            digitCodes[index] = readShort(data, pos);
            pos += 2;
            itemData[index] = data[pos++];
            frameCount += itemData[index];
        }

        frameOffsets = new short[frameCount + 1];
        frameActive = new boolean[frameCount];
        frameTimers = new int[frameCount];
        collisionData = new byte[frameCount];
        frameFlags = new byte[frameCount];
        frameTargets = new int[frameCount];
        frameCursor = new int[frameCount];
        frameEnds = new int[frameCount];
        frameAnimX = new int[frameCount];
        frameAnimY = new int[frameCount];
        actors = new Actor[frameCount];
        effects = new Actor[frameCount];
        scriptData = data;
        index = 0;

        short cursor;
        for (int group = 0; group < flagCount; group++) {
            for (int item = 0; item < itemData[group]; item++) {
                // Frame layout: a collision type byte, a flags byte, and a 2-byte group id only
                // for types 2 and 3. Then comes a 2-byte command count, and each command has 2
                // bytes, an argument-count byte and typed arguments. For example, a type-2 frame
                // with one command holding one type-22 argument spans 2 + 2 + 2 + 3 + 1 + 1 = 11
                // bytes.
                frameOffsets[index] = pos;

                collisionData[index] = data[pos];
                frameFlags[index] = data[pos + 1];
                cursor = (short) (pos + 2);
                if (collisionData[index] == 2 || collisionData[index] == 3) {
                    cursor += 2;
                }

                short commandCount = readShort(data, cursor);
                cursor += 2;
                for (int command = 0; command < commandCount; command++) {
                    cursor += 2;
                    byte argCount = data[cursor++];

                    // skip the payload of each argument according to its type
                    for (int arg = 0; arg < argCount; arg++) {
                        // Each argument starts with a type byte followed by a fixed-size payload.
                        // A type not listed here adds no payload bytes.
                        switch (data[cursor++]) {
                            case 11:
                                cursor += 4;
                                break;
                            case 12:
                                cursor += 4;
                                break;
                            case 13:
                                cursor += 5;
                                break;
                            case 21:
                                cursor += 4;
                                break;
                            case 22:
                                ++cursor;
                                break;
                            case 23:
                                cursor += 4;
                                break;
                            case 24:
                                cursor += 4;
                                break;
                            case 31:
                                cursor += 4;
                                break;
                            case 32:
                                cursor += 2;
                                break;
                            case 34:
                                cursor += 4;
                                break;
                            case 35:
                                cursor += 6;
                                break;
                            case 36:
                                cursor += 8;
                                break;
                            case 37:
                                cursor += 2;
                                break;
                            case 38:
                                cursor += 4;
                                break;
                            case 39:
                                cursor += 6;
                                break;
                            case 41:
                                cursor += 4;
                                break;
                            case 42:
                                ++cursor;
                                break;
                            case 43:
                                cursor += 4;
                                break;
                            case 44:
                                cursor += 4;
                                break;
                            case 100:
                                cursor += 2;
                                break;
                            case 101:
                                cursor += 2;
                                break;
                            case 102:
                                cursor += 3;
                                break;
                            case 103:
                                cursor += 6;
                                break;
                            case 104:
                                cursor += 4;
                                break;
                            case 105:
                                cursor += 2;
                        }
                    }
                }

                ++index;
                pos = cursor;
            }
        }

        // The sentinel entry marks where the last frame ends, so frameEnds can use index + 1 for
        // every frame.
        frameOffsets[frameCount] = pos;
    }

    private static void activateFrame(int index, boolean active) {
        // Releasing first gives any actor still bound to this slot event 23 before the slot is
        // rebound.
        deactivateFrame(index);
        frameActive[index] = true;
        frameTimers[index] = -1;
        frameTargets[index] = -1;
        frameEnds[index] = frameOffsets[index + 1];
        frameAnimX[index] = 0;
        frameAnimY[index] = 0;

        // Skips the collision type and flags bytes.
        int pos = frameOffsets[index] + 2;
        short groupId;
        Actor effect;
        switch (collisionData[index]) {
            case 2:
                groupId = readShort(scriptData, pos);
                pos += 2;

                for (int i = 0; i < objectCount; i++) {
                    // Every object and scenery actor in the group receives event 22. When several
                    // match, actors[index] keeps the last one found, with sceneryActors checked
                    // after activeObjects.
                    if (activeObjects[i] != null && activeObjects[i].id == groupId) {
                        actors[index] = activeObjects[i];
                        activeObjects[i].onEvent(22, -1, -1);
                    }
                }

                for (int i = 0; i < sceneryCount; i++) {
                    if (sceneryActors[i] != null && sceneryActors[i].id == groupId) {
                        actors[index] = sceneryActors[i];
                        sceneryActors[i].onEvent(22, -1, -1);
                    }
                }
                break;
            case 3:
                groupId = readShort(scriptData, pos);
                pos += 2;

                // Type 3 creates a standalone effect actor. The group id is narrowed to a byte and
                // used as its third constructor argument, and flag 65536 is set on it.
                effect = new Actor((byte) 1, new int[]{0}, (byte) groupId, 0, 0, -1);
                effects[index] = effect;
                effect.flags |= 65536;
                break;
            default:
                break;
        }

        // Skips the command count, so frameCursor points at the first command.
        pos += 2;
        frameCursor[index] = pos;
        if (active) {
            // Bit 2 of the frame flags records the requested active state. startLevel always
            // clears it, and setLevelActive can set it.
            frameFlags[index] |= 2;
        } else {
            frameFlags[index] &= ~2;
        }

    }

    private static void deactivateFrame(int index) {
        frameActive[index] = false;
        Actor actor;
        if ((actor = actors[index]) != null) {
            actor.onEvent(23, -1, -1);
            // Bound actors of kind 2 are also reset to state 0 on release.
            if (actor.kind == 2) {
                actor.setAction(0);
            }
        }

        actors[index] = null;
        effects[index] = null;
    }

    public static void unloadLevel() {
        // 110 is the value startLevel passes to setControlMode. In that case the running segment is
        // finished first, so its hero event and state change happen before every frame is
        // released.
        if (controlMode == 110) {
            finishLevel();
        }

        for (int i = 0; i < frameCount; i++) {
            deactivateFrame(i);
        }

    }

    public static boolean loadLevelById(int levelId) {
        // Sound 30 plays even when no segment matches the id.
        playSound(30);

        for (int i = 0; i < flagCount; i++) {
            // Linear search, so the first segment with a matching id wins.
            if (digitCodes[i] == levelId) {
                startLevel(i);
                if ((player.flags & 524288) != 0 && Actor.followTarget != null) {
                    Actor.followTarget.setAction(5);
                }

                return true;
            }
        }

        return false;
    }

    private static void startLevel(int id) {
        setControlMode(110);
        setNextControlMode(-1);
        Actor.targetIndex = -1;
        if (Actor.phase == 20) {
            Actor.experience = 0;
        }

        bannerTimer = 0;
        cutsceneSkippable = true;
        // Packs the level and the segment as (currentLevel << 8) + id + 1. For example, level 2,
        // segment 3 gives 512 + 4 = 516.
        int key = (currentLevel << 8) + id + 1;

        int i;
        int start;
        for (i = 0; i < 128 && flagTable[i] != 0 && !cutsceneSkippable; i++) {
            if (key == flagTable[i]) {
                cutsceneSkippable = true;
            }
        }

        if (!cutsceneSkippable) {
            for (start = 0; start < 128 && flagTable[start] != 0; start++) {
                ;
            }

            if (start < 128) {
                flagTable[start] = (short) key;
            }
        }

        fadeLevel = 0;
        letterbox = 0;
        viewTop = 0;
        viewHeight = 220;
        previousPlayer = cameraTarget;
        cameraTarget = null;
        currentSprite = null;
        Actor.animStep2 = 0;
        Actor.animSub = 0;
        start = 0;

        // The first frame of segment id is the sum of the earlier segments' frame counts. For
        // example, with itemData {3, 2, 4} and id 2, groupStart is 5 and frames 5 to 8 are
        // activated.
        for (i = 0; i < id; i++) {
            start += itemData[i];
        }

        groupStart = start;
        groupSize = itemData[id];

        for (i = 0; i < groupSize; i++) {
            activateFrame(groupStart + i, false);
        }

    }

    /**
     * Re-activates every frame of the first segment whose id matches, with the given flag. It does
     * not change groupStart or the game state, and an unknown id does nothing.
     */
    public static void setLevelActive(int levelId, boolean active) {
        for (int i = 0; i < flagCount; i++) {
            if (digitCodes[i] == levelId) {
                setSegmentActive(i, active);
                return;
            }
        }

    }

    private static void setSegmentActive(int segment, boolean active) {
        int start = 0;

        int i;
        for (i = 0; i < segment; i++) {
            start += itemData[i];
        }

        for (i = 0; i < itemData[segment]; i++) {
            activateFrame(start + i, active);
        }

    }

    /**
     * Sends event 23 to the hero, releases only the frames of the segment recorded by startLevel,
     * and then moves to state 111.
     */
    private static void finishLevel() {
        stopSoundIfCurrent(30);
        player.onEvent(23, -1, -1);

        for (int i = 0; i < groupSize; i++) {
            deactivateFrame(groupStart + i);
        }

        setControlMode(111);
    }
	/*
	 * Game state lives in static fields that every method shares, and its core is a byte-coded
	 * key-frame interpreter. Each script slot reads timed frames of opcodes from scriptData that place
	 * or animate its camera, actor or object, send events to entities, or issue commands through
	 * handleCommand. updateCutscene drives one contiguous group of slots per tick through
	 * updateScripts, growing a letterbox while it runs, and calls endCutscene once every slot has
	 * ended or a skip is requested. updateAllScripts instead runs every active slot and loops or stops
	 * each one on its own. The paint methods draw the cutscene view, photo picker, about page, intro
	 * loading screen and capture guide on a 176 by 220 screen; positions are fixed point with 8
	 * fraction bits, so n << 8 is n pixels.
	 */
	/**
	 * Every member shown is static, so all methods read and write the same game state no matter which
	 * instance is painted.
	 */
    public static int subState;
    public static int eventFlags;
    public static int currentScreen;
    public static int nextScreen;
    public static int previousScreen;
    public static boolean paused;
    public static int level;
    private static long lastFrameTime;
    private static long frameDelay;
    public static int[] keyBuffer;
    public static int tickerX;
    public static int menuTop;
    public static int loadTotal;
    public static int textScroll;
    /**
     * The current group is the contiguous slot range from groupStart to groupStart + groupSize -
     * 1, chosen by command 35.
     */
    public static int groupSize;
    public static int groupStart;
    public static int followOffsetX;
    public static int cameraOffsetY;
    /**
     * Letterbox bar height in pixels; updateCutscene grows it by 2 per tick up to 16.
     */
    public static int letterbox;
    /**
     * True while a skip fast-forwards the scripts; sound opcode 105 is muted while it is set.
     */
    public static boolean skipping;
    public static boolean repaintPending;
    public static int infoPage;
    public static long flashTimer;
    /**
     * Fill colour of the HUD and letterbox bands; commands 110 to 113 make updateGame bounce it
     * between backgroundColor and bandColorMax in steps of bandColorStep.
     */
    public static int bandColor;
    public static int fadeLevel;

    /** Advances the script in the given slot by one tick; returns true once the script has ended. */
    private static boolean runScript(int slot) {
        // The attached actor and object are animated and updated on every call, even after the
        // script has ended, so they keep moving while other slots of the group finish.
        if (actors[slot] != null) {
            actors[slot].refreshAnimation();
            actors[slot].update();
            // Type-specific countdowns drop by one per tick and stop at zero.
            if (actors[slot].kind == 3 && actors[slot].params[16] > 0) {
                actors[slot].params[16]--;
            }
            if (actors[slot].kind == 17 && actors[slot].params[3] > 0) {
                actors[slot].params[3]--;
            }
            if (actors[slot].kind == 2 && Actor.sharedTimer > 0) {
                Actor.sharedTimer--;
            }
        }
        if (effects[slot] != null) {
            effects[slot].refreshAnimation();
            effects[slot].update();
        }
        // An ended slot reports true only on the call after the one that ran its last frame.
        if (frameCursor[slot] == -1) {
            return true;
        }
        frameTimers[slot]++;
        // The frame time is re-read every tick; the frame's opcodes wait until the timer reaches
        // it.
        short frameTime = readShort(scriptData, frameCursor[slot]);
        if (frameTimers[slot] == frameTime) {
            // Skips the two-byte time to reach the opcode count. After that, pos walks through the
            // arguments, so each case must consume exactly its own bytes or every later opcode is
            // misread.
            int pos = frameCursor[slot] + 2;
            int opCount = scriptData[pos++] & 0xff;
            for (int op = 0; op < opCount; op++) {
                switch (scriptData[pos++] & 0xff) {
                    case 11:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            if (controlMode == 110) {
                                // Sets the view's top-left corner. For example, first = 40 and
                                // second = 16 give camera.posX = -10240 and camera.posY = -4096.
                                camera.posX = -(first << 8);
                                camera.posY = -(second << 8);
                                currentSprite = null;
                            }
                            break;
                        }
                    case 12:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            if (controlMode == 110) {
                                // Centers the view on the given point. With clipWidth 176, a point
                                // x of 100 gives left = 12 and camera.posX = -3072.
                                int left = first - clipWidth / 2;
                                int top = second - viewHeight / 2;
                                camera.posX = -(left << 8);
                                camera.posY = -(top << 8);
                                currentSprite = null;
                            }
                            break;
                        }
                    case 13:
                        // One byte is passed over before the two offset shorts.
                        pos++;
                        followOffsetX = readShort(scriptData, pos);
                        pos += 2;
                        cameraOffsetY = readShort(scriptData, pos);
                        pos += 2;
                        if (controlMode == 110) {}
                        break;
                    case 21:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            // The actor is moved at once, and positioned is cleared; the stepwise
                            // glide below clears it the same way.
                            actors[slot].posX = first << 8;
                            actors[slot].posY = second << 8;
                            actors[slot].positioned = false;
                            break;
                        }
                    case 22:
                        {
                            int animation = scriptData[pos++] & 0xff;
                            // For the partner, animations 0 to 7 come in pairs mapped onto entries
                            // 0, 2, 3 and 4 of the main actor's animation set. So animation 5
                            // becomes entry 3 plus 1. Other values, or any value for another
                            // actor, are used unchanged.
                            if (actors[slot] == player && Actor.playerActor != null) {
                                // the partner's animations follow the main actor's set
                                if (animation >= 0 && animation <= 1) {
                                    player.setAnimation(Actor.animationSets[Actor.playerActor.params[1]][0] + animation);
                                    break;
                                }
                                if (animation >= 2 && animation <= 3) {
                                    player.setAnimation(Actor.animationSets[Actor.playerActor.params[1]][2] + animation - 2);
                                    break;
                                }
                                if (animation >= 4 && animation <= 5) {
                                    player.setAnimation(Actor.animationSets[Actor.playerActor.params[1]][3] + animation - 4);
                                    break;
                                }
                                if (animation >= 6 && animation <= 7) {
                                    player.setAnimation(Actor.animationSets[Actor.playerActor.params[1]][4] + animation - 6);
                                    break;
                                }
                                actors[slot].setAnimation(animation);
                                break;
                            }
                            actors[slot].setAnimation(animation);
                            break;
                        }
                    case 23:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            // If bit 0x800000 is present, the mask is replaced by 0x40000 alone;
                            // otherwise every bit of the mask is set.
                            if ((mask & 0x800000) != 0) {
                                actors[slot].flags |= 0x40000;
                                break;
                            }
                            actors[slot].flags |= mask;
                            break;
                        }
                    case 24:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            // Same rule as opcode 23, but clearing bits instead of setting them.
                            if ((mask & 0x800000) != 0) {
                                actors[slot].flags &= ~0x40000;
                                break;
                            }
                            actors[slot].flags &= ~mask;
                            break;
                        }
                    case 31:
                        // Arguments are read past without effect, so the next opcode is found at
                        // the right offset.
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    case 34:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            // Opcodes 34 to 36 send an event with two, three or four shorts to the
                            // entity whose id is first. Arguments not supplied are passed as -1.
                            sendActorEvent(first, second, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            short third = readShort(scriptData, pos);
                            pos += 2;
                            sendActorEvent(first, second, third, -1);
                            break;
                        }
                    case 36:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            short third = readShort(scriptData, pos);
                            pos += 2;
                            short fourth = readShort(scriptData, pos);
                            pos += 2;
                            sendActorEvent(first, second, third, fourth);
                            break;
                        }
                    case 37:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            // Opcodes 37 to 39 pass one to three shorts to handleCommand, with -1
                            // filling the missing ones.
                            handleEvent(first, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            handleEvent(first, second, -1);
                            break;
                        }
                    case 39:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            short third = readShort(scriptData, pos);
                            pos += 2;
                            handleEvent(first, second, third);
                            break;
                        }
                    case 41:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            // Object slots are placed like actor slots, but nothing is cleared
                            // afterwards.
                            effects[slot].posX = first << 8;
                            effects[slot].posY = second << 8;
                            break;
                        }
                    case 42:
                        {
                            int animation = scriptData[pos++] & 0xff;
                            effects[slot].setAnimation(animation);
                            break;
                        }
                    case 43:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                effects[slot].flags |= 0x40000;
                                break;
                            }
                            effects[slot].flags |= mask;
                            break;
                        }
                    case 44:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                effects[slot].flags &= ~0x40000;
                                break;
                            }
                            effects[slot].flags &= ~mask;
                            break;
                        }
                    case 100:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            // Opcodes 100 and 101 are shortcuts for commands 2 and 0 with a single
                            // argument.
                            handleEvent(2, first, -1);
                            break;
                        }
                    case 101:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            handleEvent(0, first, -1);
                            break;
                        }
                    case 102:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            // The third argument is a signed byte, so stored values above 127
                            // arrive negative.
                            handleEvent(31, first, (short) scriptData[pos++]);
                            break;
                        }
                    case 103:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            short third = readShort(scriptData, pos);
                            pos += 2;
                            // Opcode 103 always sends 40 as the event's first argument, followed
                            // by the two shorts.
                            sendActorEvent(first, 40, second, third);
                            break;
                        }
                    case 104:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            handleEvent(160, first, second);
                            break;
                        }
                    case 105:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            if (!skipping) {
                                playSound(first);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
            // Steps are reset so a slot whose next frame has no move target stays still between
            // frames.
            frameAnimX[slot] = 0;
            frameAnimY[slot] = 0;
            frameTargets[slot] = frameCursor[slot];
            // If this frame consumed the last bytes, the slot is marked ended. Otherwise pos now
            // points at the next frame's time.
            if (pos >= frameEnds[slot]) {
                frameCursor[slot] = -1;
            } else {
                frameCursor[slot] = pos;
                int now = frameTimers[slot];
                short nextTime = readShort(scriptData, pos);
                // spread the movement to the next key frame over the ticks until it
                switch (collisionData[slot]) {
                    case 1:
                        // No camera glide while currentSprite is set, since updateScripts
                        // overwrites the camera position after the scripts run.
                        if (currentSprite != null) {
                            break;
                        }
                        // Only the first opcode of the next frame is examined: its code is at pos
                        // + 3 and its two shorts at pos + 4 and pos + 6. The glide runs on ticks
                        // now + 1 through nextTime - 1, and the frame then sets the exact spot.
                        // Example: camera.posX = 0, target x 30, frames 4 ticks apart gives a step of
                        // -7680 / 4 = -1920. Three steps reach -5760, then the frame sets -7680.
                        // Integer division truncates, so small remainders are left to that final
                        // placement.
                        if (scriptData[pos + 3] == 11) {
                            int targetY = readShort(scriptData, pos + 6) << 8;
                            int targetX = readShort(scriptData, pos + 4) << 8;
                            frameAnimX[slot] = (-targetX - camera.posX) / (nextTime - now);
                            frameAnimY[slot] = (-targetY - camera.posY) / (nextTime - now);
                            break;
                        }
                        if (scriptData[pos + 3] == 12) {
                            // Subtraction binds before the shift, so half the view is taken off in
                            // pixels before conversion to fixed point.
                            int targetY = readShort(scriptData, pos + 6) - viewHeight / 2 << 8;
                            int targetX = readShort(scriptData, pos + 4) - clipWidth / 2 << 8;
                            frameAnimX[slot] = (-targetX - camera.posX) / (nextTime - now);
                            frameAnimY[slot] = (-targetY - camera.posY) / (nextTime - now);
                        }
                        break;
                    case 2:
                        if (scriptData[pos + 3] == 21) {
                            int targetY = readShort(scriptData, pos + 6) << 8;
                            int targetX = readShort(scriptData, pos + 4) << 8;
                            frameAnimX[slot] = (targetX - actors[slot].posX) / (nextTime - now);
                            frameAnimY[slot] = (targetY - actors[slot].posY) / (nextTime - now);
                        }
                        break;
                    case 3:
                        if (scriptData[pos + 3] == 41) {
                            int targetX = readShort(scriptData, pos + 4) << 8;
                            int targetY = readShort(scriptData, pos + 6) << 8;
                            frameAnimX[slot] = (targetX - effects[slot].posX) / (nextTime - now);
                            frameAnimY[slot] = (targetY - effects[slot].posY) / (nextTime - now);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((frameFlags[slot] & 1) != 0) {
            switch (collisionData[slot]) {
                case 1:
                    camera.posX += frameAnimX[slot];
                    camera.posY += frameAnimY[slot];
                    break;
                case 2:
                    actors[slot].posX += frameAnimX[slot];
                    actors[slot].posY += frameAnimY[slot];
                    actors[slot].positioned = false;
                    break;
                case 3:
                    effects[slot].posX += frameAnimX[slot];
                    effects[slot].posY += frameAnimY[slot];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /** Runs the active scripts of the current group; returns true when all of them have ended. */
    private static boolean updateScripts() {
        // Actors are refreshed before any script reads or moves them this tick.
        updateActors();
        boolean done = true;
        for (int i = 0; i < groupSize; i++) {
            if (frameActive[groupStart + i]) {
                // The &= does not short-circuit, so every active slot runs every tick even once
                // one reports unfinished. Inactive slots count as ended.
                done &= runScript(groupStart + i);
            }
        }
        // The lock is applied after the scripts, so it overrides any scripted camera movement this
        // tick.
        if (currentSprite != null) {
            camera.posX = -currentSprite.posX - followOffsetX;
            camera.posY = -currentSprite.posY - cameraOffsetY;
        }
        // All actors are updated once after the scripts, with the camera already settled.
        for (int i = 0; i < objectCount; i++) {
            activeObjects[i].update();
        }
        return done;
    }

    /**
     * Runs every active slot across all groups. A slot that reports its end is restarted with true
     * when option bit 2 is set, or stopped otherwise, in the same tick.
     */
    private static void updateAllScripts() {
        for (int i = 0; i < frameCount; i++) {
            if (frameActive[i] && runScript(i)) {
                if ((frameFlags[i] & 2) != 0) {
                    activateFrame(i, true);
                } else {
                    deactivateFrame(i);
                }
            }
        }
    }

    /**
     * Draws every slot's object that exists, in slot order, so later slots are drawn after earlier
     * ones.
     */
    private static void paintActors(Graphics graphics) {
        for (int i = 0; i < frameCount; i++) {
            Actor object;
            if ((object = effects[i]) != null) {
                object.draw(graphics);
            }
        }
    }

    /**
     * Advances a cutscene by one tick, or finishes it at once when a skip is requested and
     * allowed.
     */
    private static void updateCutscene() {
        skipping = false;
        if (cutsceneSkippable && (inputFlags & 1) != 0) {
            // skip: run the remaining scripts to their end at once
            skipping = true;
            // Fast-forwarding needs every active slot in the group to reach its end. With skipping
            // set, no sounds play during the loop.
            while (!updateScripts()) {}
            finishLevel();
            endCutscene();
            skipping = false;
            setKeyMode(5);
            return;
        }
        // The bars grow 2 pixels per tick, so they reach 16 after 8 ticks. The view then spans
        // viewTop 16 to 204, a height of 188, and fadeLevel has reached 96.
        if (letterbox < 16) {
            letterbox += 2;
            fadeLevel += 12;
            viewTop = letterbox;
            if (viewTop < 0) {
                viewTop = 0;
            }
            viewHeight = 220 - 2 * letterbox;
            // 512 is two pixels in fixed point, so the 8 growth ticks move camera.posY by 4096 in
            // total.
            camera.posY -= 512;
        }
        // onScriptsDone runs when every active slot in the group has ended.
        if (updateScripts()) {
            finishLevel();
        }
    }

    private static void drawScene(Graphics graphics) {
        drawActors(graphics);
        // The camera is updated after drawing, so each frame shows the position from before this
        // update.
        updateCamera();
    }

    private static void paintCutscene(Graphics graphics) {
        renderMap(graphics);
        // Bars above and below the view strip are filled with bandColor. The clip then confines
        // the scene to the strip and is reset afterwards for the hint text.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(bandColor);
        graphics.fillRect(0, 0, 176, viewTop);
        graphics.fillRect(0, viewTop + viewHeight, 176, 220 - viewTop - viewHeight);
        graphics.setClip(0, viewTop, 176, viewHeight);
        drawScene(graphics);
        graphics.setClip(0, 0, 176, 220);
        // The skip hint shows only when skipping is allowed and fadeTimer has run down to zero or
        // below.
        if (cutsceneSkippable && fadeTimer <= 0) {
            graphics.setClip(0, 0, 176, 220);
            smallFont.setFrame(0);
            smallFont.drawText(graphics, getSpriteBytes(82), 88, viewTop + 193, 17);
        }
    }

    /**
     * Executes a numbered command from scripts or menus; commands not listed, and the empty cases,
     * do nothing.
     */
    private static void handleEvent(int command, int arg1, int arg2) {
        switch (command) {
            case -6:
                setHudMode((byte) arg1);
                setHudSubMode((byte) arg2);
                return;
            case -4:
                resetEffects(false);
                return;
            case -3:
                initSnow();
                return;
            case -1:
                spawnObjects(false, false, 0, true);
                return;
            case 10:
                return;
            case 15:
                return;
            case 16:
                return;
            case 35:
                // Command 35 stops the current group, then starts every slot of the group whose id
                // equals arg1. If no group matches, the old slots stay stopped and groupStart and
                // groupSize keep their values.
                for (int i = 0; i < groupSize; i++) {
                    deactivateFrame(groupStart + i);
                }
                for (int group = 0; group < flagCount; group++) {
                    if (digitCodes[group] == arg1) {
                        // Groups are stored back to back, so a group's first slot is the sum of
                        // the sizes before it. With sizes {3, 2, 4}, group 2 starts at slot 5 and
                        // covers slots 5 to 8.
                        int start = 0;
                        for (int i = 0; i < group; i++) {
                            start += itemData[i];
                        }
                        groupStart = start;
                        groupSize = itemData[group];
                        for (int i = 0; i < groupSize; i++) {
                            activateFrame(groupStart + i, false);
                        }
                    }
                }
                break;
            case 110:
                // Commands 110 and 111 set the same bandColorMax and differ only in bandColorStep,
                // which 111 doubles. Command 112 zeroes both and sets focusX and focusY to -1.
                // Command 113 uses arg1 and arg2 as pixel coordinates converted to fixed point.
                bandColor = 0;
                bandColorMax = 4194304;
                bandColorStep = 262144;
                return;
            case 111:
                bandColor = 0;
                bandColorMax = 4194304;
                bandColorStep = 524288;
                return;
            case 112:
                bandColor = 0;
                bandColorMax = 0;
                bandColorStep = 0;
                focusX = -1;
                focusY = -1;
                return;
            case 113:
                bandColor = 0;
                bandColorMax = 4194304;
                bandColorStep = 262144;
                focusX = arg1 << 8;
                focusY = arg2 << 8;
                return;
            case 120:
                return;
            case 121:
                // Commands 121 and 122 both set bit value 4 of eventFlags.
                eventFlags |= 4;
                return;
            case 122:
                eventFlags |= 4;
                break;
            case 200:
                // Clears any dialog before showing text 79 with the value 20.
                saveSnapshot();
                setPendingData(getSpriteBytes(79), 20);
                return;
            default:
                break;
        }
    }

    /**
     * Restores the full 176 by 220 view and hands the camera back to the player actor.
     */
    private static void endCutscene() {
        updateActors();
        letterbox = 0;
        fadeLevel = 0;
        viewTop = 0;
        viewHeight = 220;
        camera.posY -= 4096;
        // -1 sets every bit of eventFlags.
        eventFlags = -1;
        cameraTarget = previousPlayer;
        centerCamera(previousPlayer);
        setControlMode(0);
    }

    /**
     * Same layout as paintCutscene, without the skip hint.
     */
    private static void paintLetterboxed(Graphics graphics) {
        renderMap(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(bandColor);
        graphics.fillRect(0, 0, 176, viewTop);
        graphics.fillRect(0, viewTop + viewHeight, 176, 220 - viewTop - viewHeight);
        graphics.setClip(0, viewTop, 176, viewHeight);
        drawActors(graphics);
        updateCamera();
    }

    /** Passes an event to the first actor, prop or particle with the given id. */
    private static void sendActorEvent(int id, int arg1, int arg2, int arg3) {
        for (int i = 0; i < objectCount; i++) {
            if (activeObjects[i] != null && activeObjects[i].id == id) {
                activeObjects[i].onEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < effectCount; i++) {
            // Props are read without a null check, so every slot below effectCount must hold an
            // actor.
            if (bullets[i].id == id) {
                bullets[i].onEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < sceneryCount; i++) {
            if (sceneryActors[i] != null && sceneryActors[i].id == id) {
                sceneryActors[i].onEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < Actor.count; i++) {
            if (Actor.ids[i] == id) {
                return;
            }
        }
    }

    /**
     * This is a square test, not a circle, and both bounds are strict. With range 10 the limit is
     * 2560, so a gap of 2559 on each axis is near but 2560 is not.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2, int range) {
        if (Math.abs(x1 - x2) < range << 8 && Math.abs(y1 - y2) < range << 8) {
            return true;
        }
        return false;
    }

    /**
     * Compares the two actors' fixed-point positions using isNear's square, with range in pixels.
     */
    public static boolean actorsNear(Actor first, Actor second, int range) {
        return isNear(first.posX, first.posY, second.posX, second.posY, range);
    }

    private static void paintPhotoSelect(Graphics graphics, boolean confirm) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        SpriteFont.setGraphics(graphics);
        // With no photos, only a message and soft keys 58 and 66 are drawn.
        if (photoCount == 0) {
            textFont.drawText(getSpriteBytes(57), 88, 110, 3);
            drawHints(graphics, 58, 66);
            return;
        }
        if (VideoCapture.frames[photoCursor] != null) {
            sprites[0].drawCellParts(90, 95, 175, 0);
            // The photo is drawn with its bottom edge at y 140, horizontally centered on x 95.
            Actor.drawEffect(VideoCapture.frames[photoCursor], photoWidths[photoCursor], photoHeights[photoCursor], photoWidths[photoCursor] / 2, photoHeights[photoCursor], 95 - photoWidths[photoCursor] / 2, 140 - photoHeights[photoCursor], 0, 0);
        }
        if (photoCount > 1) {
            // Each arrow frame is held for 3 ticks. With 4 frames the period is 12, and tick 7
            // shows frame 2.
            int period = sprites[8].getRowWidth(2) * 3;
            sprites[8].drawCell(graphics, 2, animTick % period / 3, 10, 110, 0);
            sprites[8].drawCell(graphics, 3, animTick % period / 3, 166, 110, 0);
        }
        // The right soft key label depends on confirm: 61 when set, 59 otherwise.
        drawHints(graphics, 58, confirm ? 61 : 59);
    }

    private static void paintCameraPage(Graphics graphics) {
        // Everything is drawn into the back buffer first and copied to the target Graphics at the
        // end. The SpriteFont target is switched back before the copy.
        screenGraphics.setClip(0, 0, 176, 220);
        SpriteFont.setGraphics(screenGraphics);
        sprites[41].setFrame(0);
        sprites[41].drawCellParts(screenGraphics, 0, 88, 120, 0);
        drawBar(screenGraphics, 38, 20, -3004672, -181746, 16777215);
        textFont.setFrame(0);
        textFont.drawText(getSpriteBytes(6), 88, 48, 3);
        drawBar(screenGraphics, 60, 100, -847151431, -843467302, 16777215);
        short[] lines = textFont.wrapLines(getSpriteBytes(49), 166);
        textFont.setFrame(0);
        textFont.lineSpacing = 4;
        textFont.drawLines(screenGraphics, getSpriteBytes(49), lines, 88, 110, 0, -1, 3);
        drawBar(screenGraphics, 175, 20, -847151431, -843467302, 16777215);
        textFont.setFrame(0);
        textFont.drawText(screenGraphics, getSpriteBytes(8), tickerX, 185, 6);
        // scrolling ticker line
        tickerX -= 4;
        int width = textFont.getTextWidth(getSpriteBytes(8));
        if (tickerX < -(176 + width - 10)) {
            tickerX = 186;
        }
        drawHints(screenGraphics, 58, 65);
        SpriteFont.setGraphics(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static void paintCaptureLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
        // Paints the intro text and a loading indicator; infoPage is set to 4 on every paint.
        infoPage = 4;
        // Line gap and palette are changed for this screen only and restored before returning,
        // since smallFont is shared.
        int savedGap = smallFont.lineSpacing;
        smallFont.lineSpacing = 4;
        byte[] body = getSpriteBytes(541);
        byte[] title = getSpriteBytes(7);
        short[] titleLines = smallFont.wrapLines(title, 172);
        smallFont.drawWrappedLines(title, titleLines, 88, 10, 0, -1, 17);
        int savedPalette = smallFont.currentFrame;
        smallFont.setFrame(3);
        short[] bodyLines = smallFont.wrapLines(body, 172);
        smallFont.drawWrappedLines(body, bodyLines, 88, 100, 0, -1, 17);
        smallFont.setFrame(savedPalette);
        // loadStep advances once per paint, so the progress bar shows values 0 to 9 over ten
        // paints. After that, label 75 replaces label 76 and the bar is no longer drawn.
        if (loadStep >= 10) {
            drawSprite(smallFont, graphics, 75, 88, 188, 3);
        } else {
            drawSprite(smallFont, graphics, 76, 88, 188, 3);
            drawProgress(graphics, 200, loadStep++, 10);
        }
        smallFont.lineSpacing = savedGap;
    }

    private static void paintCapture(Graphics graphics) {
        // Nothing is drawn until a preview image exists.
        if (VideoCapture.snapshot == null) {
            return;
        }
        if (cameraCapture != null) {
            // The preview is drawn centered on screen only while capturing with no repaint
            // pending.
            if (cameraCapture.ready && !repaintPending) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(VideoCapture.snapshot, 88, 110, 3);
                if (photoMask != null) {
                    // guide ellipse with arrows on its four sides
                    graphics.setColor(16711680);
                    // The ellipse's bounding box starts at x 73 plus the offset and is 44 by 60,
                    // so it is centered on x 95 and y 110 plus the offsets. The arrows sit just
                    // outside its top, bottom, left and right edges.
                    graphics.drawArc(65 + cropX + 8, 80 + cropY, 44, 60, 0, 360);
                    drawArrow(graphics, 95 + cropX, 80 + cropY - 2, 5, 16711680, 0);
                    drawArrow(graphics, 95 + cropX, 140 + cropY + 2, 5, 16711680, 1);
                    drawArrow(graphics, 65 + cropX - 2, 110 + cropY, 5, 16711680, 2);
                    drawArrow(graphics, 125 + cropX + 2, 110 + cropY, 5, 16711680, 3);
                }
                // The counter shows the number of the next photo out of three, from photoCount +
                // 1.
                smallFont.drawString(graphics, new StringBuffer().append("").append(photoCount + 1).append("/3").toString(), 88, 20, 3);
                smallFont.drawText(graphics, getSpriteBytes(9), 88, 40, 3);
                smallFont.drawText(graphics, getSpriteBytes(10), 88, 200, 3);
                smallFont.drawText(graphics, getSpriteBytes(58), 173, 217, 40);
                smallFont.drawText(graphics, getSpriteBytes(59), 3, 217, 36);
                // A zero-size clip makes any later drawing in this paint invisible.
                graphics.setClip(0, 0, 0, 0);
                return;
            }
            // When a repaint is pending, nothing is drawn on this pass; a repaint is requested and
            // the flag cleared, so the next paint draws the preview.
            if (repaintPending) {
                getInstance().repaint();
                repaintPending = false;
            }
        }
    }
	/*
	 * Runs the game's screen states and the camera from static fields, all coordinates being 8.8 fixed
	 * point. A capture flow moves through loading, viewfinder, cropping and confirm states, and a help
	 * menu pages through text entries. The menu draws into backBuffer only when marked dirty, then
	 * copies it to the screen. The camera is driven once per frame by updateCamera, which picks a
	 * follow mode from followMode and then clamps to the map and adds screen shake. Each state method
	 * reads the input bits in inputFlags and changes state through setState, pushState and popState.
	 */

	public static int currentPage;

	public static int pageCount;

	public static int cursorPos;

	public static boolean captureSetupDone;

	public static int pauseCount;

	public static int moveX;

	public static int moveY;

	public static int mapWidthTiles;

	public static int mapHeightTiles;

	public static boolean drawIcons;

	/**
	 * Picks the follow mode in updateCamera: 0 follows with a lag, 1 works cell by cell, 2 centres
	 * once and then targets the hero, 3 keeps centring.
	 */
	public static byte followMode;

	/**
	 * Shake counters: while above zero, each frame shifts the camera by the count times 128 (half
	 * a pixel in 8.8), flipping side on odd counts, then counts down.
	 */
	public static byte dirX;

	public static byte dirY;

	// Fills a triangle with its base at (px, py); type 0 points up, 1 down, 2 left, 3 right.
	private static void drawArrow(final Graphics g, final int px, final int py, final int iter, final int color,
			final int type) {
		g.setColor(color);

		// Each row is one pixel shorter at both ends, so the base is 2*iter wide and the last row
		// is iter-1 pixels from it; iter of 0 or less, or any other type, draws nothing.
		if (type == 0) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine((px - iter) + count, py - count, (px + iter) - count, py - count);
			}
		} else if (type == 1) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine((px - iter) + count, py + count, (px + iter) - count, py + count);
			}
		} else if (type == 2) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine(px - count, py - iter + count, px - count, (py + iter) - count);
			}
		} else if (type == 3) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine(px + count, py - iter + count, px + count, (py + iter) - count);
			}
		}
	}

	private static void drawPhotoConfirm(Graphics g) {

		// Clears the full 176x220 screen to black before drawing the preview.
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		// photoCount is the next free slot, so this draws only when that slot already holds a frame,
		// sized by photoWidths and photoHeights at the same index.
		if (VideoCapture.frames[photoCount] != null) {
			sprites[0].drawCellParts(90, 95, 175, 0);
			Actor.drawEffect(VideoCapture.frames[photoCount], photoWidths[photoCount], photoHeights[photoCount],
					photoWidths[photoCount] / 2, photoHeights[photoCount], 95 - photoWidths[photoCount] / 2,
					140 - photoHeights[photoCount], 0, 0);
		}
		drawHints(g, 58, 65);
	}

	/**
	 * Called each frame; waits for input, then starts loading once, then polls until captureReady
	 * is set.
	 */
	private static void updateCaptureLoading() {
		if (isPlayerRunning()) {
			stopSound();
		}
		if (loadStep >= 10 && !pendingExit) {
			// Any input bit except the three checked below arms pendingExit; those three leave the
			// loading screen as it is.
			if ((inputFlags & ~0) != 0) {
				if ((inputFlags & 4194304) != 0) {
					return;
				}
				if ((inputFlags & 2097152) != 0) {
					return;
				}
				if ((inputFlags & 1048576) != 0) {
					return;
				}
				pendingExit = true;
			}
		}

		if (loadStep >= 10 && pendingExit) {
			// Runs once per load; captureSetupDone keeps the gc, the image load and the VideoCapture
			// creation from happening again while the poll below waits.
			if (!captureSetupDone) {
				System.gc();
				if (photoMask == null) {
					try {
						// If loading fails, photoMask stays null and the code after loading
						// takes the branch without capture.
						photoMask = Image.createImage("/mask");
					} catch (Exception ex) {
					}
				}

				GameCore.tickDone = true;
				if (cameraCapture == null) {
					cameraCapture = new VideoCapture(getInstance());
				} else {
					// A VideoCapture that already exists needs no new setup, so loading counts as
					// done at once.
					captureReady = true;
				}

				captureSetupDone = true;
			}

			if (!captureReady) {
				// Sleeps 100 ms each frame until the loader sets captureReady, which keeps this
				// loop from using the CPU.
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				Thread.yield();
				return;
			}

			GameCore.tickDone = true;
			// Clears the flags so a later load starts from the first pass again.
			captureSetupDone = false;
			pendingExit = false;
			// With the image loaded, capture goes on in state 201 with the viewfinder shown;
			// without it, titleMenu is loaded and state 2 begins.
			if (photoMask != null) {
				setState(201);
				if (VideoCapture.videoControl != null) {
					VideoCapture.videoControl.setVisible(true);
				}
			} else {
				loadMenu(titleMenu, 1);
				setState(2);
				stateTimer = 0;
			}

			return;
		}
	}

	private static void updateCapture() {

		// Only one direction moves per frame because of the else-if chain, and each step is one
		// pixel, clamped to the limits given for cropX and cropY.
		if (VideoCapture.snapshot != null) {
			if ((inputKeysPrev & Actor.K_LEFT) != 0) {
				--cropX;
				if (cropX + cropMaxLeft < 0) {
					cropX = -cropMaxLeft;
				}
			} else if ((inputKeysPrev & Actor.K_RIGHT) != 0) {
				++cropX;
				if (cropX - cropMaxRight > 0) {
					cropX = cropMaxRight;
				}
			} else if ((inputKeysPrev & Actor.K_UP) != 0) {
				--cropY;
				if (cropY + cropMaxUp < 0) {
					cropY = -cropMaxUp;
				}
			} else if ((inputKeysPrev & Actor.K_DOWN) != 0) {
				++cropY;
				if (cropY - cropMaxDown > 0) {
					cropY = cropMaxDown;
				}
			}
		}
		if ((inputFlags & 8454144) != 0 || (inputFlags & Actor.K_FIRE) != 0) {
			if (VideoCapture.snapshot != null) {
				// A second confirm crops the held snapshot at the chosen offsets and goes on to
				// state 202.
				VideoCapture.cropFrame(cropX, cropY);
				setState(202);
				return;
			}

			// The first confirm takes the snapshot; the viewfinder is hidden only when the
			// snapshot succeeds and a videoControl exists.
			VideoCapture.snapshotState = -9;
			if (VideoCapture.takeSnapshot()) {
				if (VideoCapture.videoControl != null) {
					VideoCapture.videoControl.setVisible(false);
					exitRequested2 = true;
					return;
				}
			}

		} else if ((inputFlags & 4227072) != 0) {
			if (VideoCapture.videoControl != null) {
				VideoCapture.videoControl.setVisible(false);
				// Back drops any snapshot, so the next visit starts in viewfinder mode again.
				VideoCapture.snapshot = null;
			}

			exitRequested2 = true;
			popState();
			stateTimer = 0;
		}
	}

	private static void updatePhotoConfirm() {
		System.gc();
		if ((inputFlags & 8454144) != 0 || (inputFlags & Actor.K_FIRE) != 0) {
			exitRequested2 = true;
			// Confirm keeps the frame by raising photoCount, which makes it count among the stored
			// frames.
			photoCount++;
			popState();
			stateTimer = 0;
		} else if ((inputFlags & 4227072) != 0) {
			if (VideoCapture.videoControl != null) {
				VideoCapture.videoControl.setVisible(true);
			}
			exitRequested2 = true;
			setState(201);
		}
	}

	/**
	 * Every step shares one try, so the first exception, for example cameraCapture being null, skips
	 * the rest; the gc runs anyway.
	 */
	public static void releaseResources() {
		try {
			// Clearing this slot makes updateCameraPage load the sprite again next time it runs.
			sprites[0] = null;
			VideoCapture.videoControl = null;
			photoMask = null;
			cameraCapture.player.stop();
			cameraCapture.player.close();
			cameraCapture.player = null;
			cameraCapture = null;
		} catch (Exception ex) {
		}

		System.gc();
	}

	private static void updateCameraPage() {
		// Loads sprites[0] lazily from the resource index, builds its frames and then releases the
		// buffers and resources it loaded from.
		if (sprites[0] == null) {
			loadResourceIndex("/d3", true);
			sprites[0] = new SpriteFont();
			sprites[0].load(loadResource(0), 0);
			sprites[0].buildFrames(0, 0, -1, -1);
			sprites[0].releaseBuffers();
			clearResources();
		}
		if ((inputFlags & 4227072) != 0) {
			// Pops states until stackTop drops below zero, taking back every state pushed so
			// far.
			while (stackTop >= 0) {
				popState();
			}
		}
		if ((inputFlags & 8454144) != 0 || (inputFlags & 32) != 0) {
			loadMenu(cameraMenu, 1);
			setState(204);
		}
	}

	private static void moveSelection(final boolean isRemove) {
		// The cursor wraps over [0, photoCount-1]; with no frames the decrement sets it to -1, and
		// confirm is then ignored because photoCount is 0.
		if ((inputFlags & Actor.K_LEFT) != 0) {
			--photoCursor;
			if (photoCursor < 0) {
				photoCursor = photoCount - 1;
			}
		}
		if ((inputFlags & Actor.K_RIGHT) != 0) {
			++photoCursor;
			if (photoCursor >= photoCount) {
				photoCursor = 0;
			}
		}
		if ((inputFlags & 4227072) != 0) {
			popState();
		}
		if (photoCount > 0 && (inputFlags & 8454144) != 0) {
			if (isRemove) {
				if (photoCursor < photoCount - 1) {
					// Removal moves each later frame's contents one slot down with arraycopy,
					// which needs each target array to be at least as long as the one after it,
					// then clears the last slot.
					for (int i = photoCursor; i < photoCount - 1; ++i) {
						System.arraycopy(VideoCapture.frames[i + 1], 0, VideoCapture.frames[i], 0,
								VideoCapture.frames[i + 1].length);
					}
					VideoCapture.frames[photoCount - 1] = null;
				} else {
					VideoCapture.frames[photoCursor] = null;
					--photoCursor;
				}
				--photoCount;
				// Keeps the chosen frame index inside the shorter list; when the list is now empty
				// it is left unchanged.
				if (chosenPhoto > photoCount - 1 && photoCount > 0) {
					chosenPhoto = photoCount - 1;
				}
			} else {
				chosenPhoto = photoCursor;
				popState();
			}
		}
	}

	private static void openPages(final int type, int count, final int statusPage) {
		// The caller's state is pushed first so popState in updatePageInput returns to it.
		pushState();
		targetX = -1;
		paintState = -1;
		setState(23);
		currentPage = 0;
		// For type 0 the caller gives the page count; type 1 works it out from the text below.
		pageCount = count;
		menuType = type;
		if (type == 1) {
			// one page per section; sections are separated by entries holding a single '*'
			pageCount = 1;
			byte[] entry;
			for (int i = 0; i < 95; ++i) {
				// Entries 441 to 535 are scanned; for example, two separators give three pages.
				if ((entry = getSpriteBytes(441 + i)) != null && entry.length == 1 && entry[0] == 42) {
					++pageCount;
				}
			}
		}
	}

	private static void updatePageInput() {
		if ((inputFlags & Actor.K_LEFT) != 0) {
			targetX = -1;
			paintState = -1;
			--currentPage;
			if (currentPage < 0) {
				// Page index wraps: stepping back from page 0 goes to the last page, stepping past
				// the last goes to 0, and every change marks the menu dirty.
				currentPage = pageCount - 1;
			}
		}

		if ((inputFlags & Actor.K_RIGHT) != 0) {
			targetX = -1;
			paintState = -1;
			++currentPage;
			if (currentPage >= pageCount) {
				currentPage = 0;
			}
		}

		if ((inputFlags & 4227072) != 0) {
			targetX = -1;
			paintState = -1;
			firstFrame = true;
			popState();
		}

		if (menuType == 0) {
			// The main menu copies its image every frame so the animated sprite drawn in drawMenu
			// keeps moving.
			targetX = -1;
		}
	}

	private static void drawMenu(Graphics g) {
		if (paintState != 0) {
			paintState = 0;
			drawBackground();
			// Rebuilds the full menu into backBuffer through screenGraphics: header panel with
			// title, body panel, hints, then the page contents.
			drawBar(screenGraphics, 0, 19, -3004672, -181746, 16777215);
			textFont.setFrame(0);
			textFont.drawText(screenGraphics, getSpriteBytes(menuType == 0 ? 20 : 4), 88, 10, 3);
			drawBar(screenGraphics, 20, 195, -847151431, -843467302, 16777215);
			drawHints(screenGraphics, 58, 66);
			textFont.lineSpacing = 2;
			textFont.setFrame(0);
			switch (menuType) {
			case 0:
				drawHelpPage();
				break;
			case 1:
				textFont.lineSpacing = 4;
				int beginItem = 0;
				byte[] entry = null;
				int endItem = -1;
				int index = 0;
				// Page n starts just after the n-th separator; page 0 starts at entry 0.
				if (currentPage != 0) {
					for (int i = 0; i < 95; ++i) {
						if ((entry = getSpriteBytes(441 + i)) != null && entry.length == 1 && entry[0] == 42) {
							++index;
							if (index == currentPage) {
								beginItem = i + 1;
								break;
							}
						}
					}
				}

				// The page runs up to the next separator, or to entry 95 if none follows.
				endItem = 95;
				for (int i = beginItem + 1; i < 95; ++i) {
					if ((entry = getSpriteBytes(441 + i)) != null && entry.length == 1 && entry[0] == 42) {
						endItem = i;
						break;
					}
				}

				byte[] osb = "".getBytes();
				for (int i = beginItem; i < endItem; ++i) {
					osb = concatBytes(osb, getSpriteBytes(441 + i));
					// Defaults to "1.0.0" when no property was set; it is appended only to entry
					// 2, which shows only on the first page.
					appProperty = ((appProperty == null) ? "" + 1 + '.' + 0 + '.' + 0 : appProperty);
					if (i == 2) {
						osb = concatBytes(osb, appProperty);
					}
					if (i != endItem - 1) {
						osb = concatBytes(osb, "\n");
					}
					osb = concatBytes(osb, "  ");
					// Every entry ends with two bytes replaced by the values 1 and 15 for
					// SpriteFont to handle.
					osb[osb.length - 2] = 1;
					osb[osb.length - 1] = 15;
				}
				// The joined text is wrapped to 172 pixels and drawn centred on point (88, 114).
				short[] lines = textFont.wrapLines(osb, 172);
				textFont.drawWrappedLines(osb, lines, 88, 114, 0, -1, 3);
				break;
			}
			sprites[8].drawCellParts(screenGraphics, 15, 80, 214, 0);
			sprites[8].drawCellParts(screenGraphics, 14, 96, 214, 0);
		}
		if (targetX != 0) {
			targetX = 0;
			g.drawImage(backBuffer, 0, 0, 20);
			// fadeLevel, set by layoutItems for page 5, gives the y of this animated cell, whose
			// frame is animTick modulo the row width.
			if (menuType == 0 && helpPageTitles[currentPage] == 362) {
				int rows = sprites[10].getRowWidth(19);
				sprites[10].drawCell(g, 19, animTick % rows, 88, fadeLevel, 0);
			}
		}
	}

	private static int getItemHeight(final int id, final int y) {
		byte[] bytes = getSpriteBytes(id);
		// lines[0] holds the wrapped line count, so 3 lines of height 10 with spacing 2 give 3*10
		// + 2*2 = 34 pixels.
		short[] lines = textFont.wrapLines(bytes, 172);
		if (drawIcons) {
			// Anchor 17 is HCENTER|TOP, so the text hangs centred below y at x 88.
			textFont.drawWrappedLines(bytes, lines, 88, y, 0, -1, 17);
		}
		int height = lines[0] * textFont.getLineHeight() + (lines[0] - 1) * textFont.lineSpacing;
		return height;
	}

	// Lays out (and, when drawIcons is set, draws) the current help page; returns the bottom y.
	private static int layoutItems(int y) {
		switch (currentPage) {
		case 0:
			if (drawIcons) {
				sprites[10].drawCellParts(30, 64, y, 0);
				sprites[10].drawCellParts(31, 80, y, 0);
				sprites[10].drawCellParts(32, 96, y, 0);
				sprites[10].drawCellParts(33, 112, y, 0);
			}
			// Each icon row takes 11 pixels and each gap 12; the same advances happen whether or
			// not drawIcons is set, so both passes give the same height.
			y += 11;
			y += getItemHeight(342, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(31, 17, y, 0);
				sprites[10].drawCellParts(33, 33, y, 0);
				sprites[10].drawCellParts(31, 59, y, 0);
				sprites[10].drawCellParts(32, 75, y, 0);
				sprites[10].drawCellParts(32, 101, y, 0);
				sprites[10].drawCellParts(30, 117, y, 0);
				sprites[10].drawCellParts(30, 143, y, 0);
				sprites[10].drawCellParts(33, 159, y, 0);
			}
			y += 11;
			y += getItemHeight(343, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(34, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(344, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(69, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(345, y);
			break;
		case 1:
			y += getItemHeight(347, y);
			y += 12;
			// The height of this line is not added; the 12 pixel step covers it, and the icons
			// draw 6 pixels down inside it.
			getItemHeight(348, y);
			if (drawIcons) {
				sprites[10].drawCellParts(32, 40, y + 6, 0);
				sprites[10].drawCellParts(32, 56, y + 6, 0);
				sprites[10].drawCellParts(33, 120, y + 6, 0);
				sprites[10].drawCellParts(33, 136, y + 6, 0);
			}
			y += 12;
			y += getItemHeight(349, y);
			y += 12;
			getItemHeight(348, y);
			if (drawIcons) {
				sprites[10].drawCellParts(65, 56, y + 6, 0);
				sprites[10].drawCellParts(66, 120, y + 6, 0);
			}
			y += 12;
			y += getItemHeight(351, y);
			y += 12;
			y += getItemHeight(352, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(30, 80, y, 0);
				sprites[10].drawCellParts(31, 96, y, 0);
			}
			y += 12;
			y += getItemHeight(353, y);
			break;
		case 2:
			y += getItemHeight(355, y);
			y += 12;
			y += getItemHeight(356, y);
			break;
		case 3:
			if (drawIcons) {
				sprites[11].drawCellParts(8, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(358, y);
			y += 24;
			if (drawIcons) {
				sprites[11].drawCellParts(0, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(359, y);
			break;
		case 4:
			if (drawIcons) {
				sprites[10].drawCellParts(69, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(361, y);
			break;
		case 5:
			y += 22;
			// Saves where drawMenu will draw the animated cell for this page.
			fadeLevel = y;
			y += 11;
			y += getItemHeight(363, y);
			break;
		}
		return y;
	}

	private static void drawHelpPage() {
		textFont.lineSpacing = 2;
		textFont.setFrame(0);
		SpriteFont.setGraphics(screenGraphics);
		textFont.drawText(getSpriteBytes(helpPageTitles[currentPage]), 88, 23, 17);
		// first pass measures the page, second pass draws it vertically centred
		drawIcons = false;
		int height = layoutItems(0);
		drawIcons = true;
		// Centres around y 120: a page 100 pixels high starts at 110 - 50 + 10 = 70, under the
		// title drawn at y 23.
		layoutItems(110 - height / 2 + 10);
	}

	// Coordinates are 8.8 fixed point; 22528 and 28160 are the screen centre (88, 110).
	private static void followCamera() {
		if (cameraTarget == null) {
			return;
		}

		if (!cameraReady) {
			return;
		}
		// camX is how far the camera is off centring the target; the code below moves it toward
		// the rest offsets cameraRestX and cameraRestY.
		int camX = 22528 - (camera.posX + cameraTarget.posX);
		int camY = 28160 - (camera.posY + cameraTarget.posY) + 4096;
		int pad = 8;
		int speedUp = 0;
		if (cameraTarget.kind == 2 && Actor.phase == 30) {
			int step;
			// When following the hero in phase 30 the step grows with the parent's params[10]: the
			// speed in pixels plus a tenth of it, at least 2 more pixels.
			if ((step = player.parent.params[10] / 10 >> 8) < 2) {
				step = 2;
			}
			pad = (player.parent.params[10] >> 8) + step;
		} else if (cameraTarget.kind == 2 && player.parent != null && player.parent.kind == 12
				&& player.parent.params[0] == 2) {
			speedUp = player.parent.params[5];
		}
		if (camX < cameraRestX << 8) {
			// Values 2, 3, 0 and 1 of frameTick each block one of the four moves; a nonzero
			// speedUp lifts the horizontal blocks.
			if (Actor.frameTick != 2 || speedUp != 0) {
				// Shift binds looser than plus, so this adds (pad + speedUp) pixels; with pad 8,
				// camX 0 and cameraRestX 20 it moves to 2048, still short of the 5120 limit.
				camX += pad + speedUp << 8;
				if (camX > cameraRestX << 8) {
					camX = cameraRestX << 8;
				}
			}
		} else if (camX > cameraRestX << 8 && (Actor.frameTick != 3 || speedUp != 0)) {
			camX -= pad - speedUp << 8;
			if (camX < cameraRestX << 8) {
				camX = cameraRestX << 8;
			}
		}
		if (camY < cameraRestY << 8) {
			if (Actor.frameTick != 0) {
				camY += pad << 8;
				if (camY > cameraRestY << 8) {
					camY = cameraRestY << 8;
				}
			}
		} else if (camY > cameraRestY << 8 && Actor.frameTick != 1) {
			camY -= pad << 8;
			if (camY < cameraRestY << 8) {
				camY = cameraRestY << 8;
			}
		}
		// tx is the camera x that would leave the target camX off centre; 45056 below is the 176
		// pixel screen width.
		int tx = -cameraTarget.posX + 22528 - camX;
		if (cameraTarget == Actor.carried) {
			int slot = Actor.pendingAction.params[3];
			int[] clip = { Actor.clipLeft[slot], Actor.clipTop[slot], Actor.bufferedInputs[slot],
					Actor.clipBottom[slot] };
			// Inside an area the camera takes tx only while the 176 pixel view stays inside the
			// bounds; at an edge it is held there instead.
			if ((-tx < clip[0] && tx >= camera.posX) || (-tx + 45056 > clip[2] && tx <= camera.posX)) {
				if (-tx + 45056 >= clip[2]) {
					camera.posX = 45056 - clip[2];
				}
			} else {
				camera.posX = tx;
			}
		} else if (activeEvent != null) {
			int[] clip = activeEvent.getBounds();
			if ((-tx < clip[0] && tx >= camera.posX) || (-tx + 45056 > clip[2] && tx <= camera.posX)) {
				if (-tx + 45056 >= clip[2]) {
					camera.posX = 45056 - clip[2];
				} else if (-tx <= clip[0] && tx > camera.posX && activeEvent != null && activeEvent.params[2] == 7) {
					camera.posX = -clip[0];
				}
			} else {
				camera.posX = tx;
			}
		} else if (camera.posX > tx) {
			camera.posX = tx;
		}
		// Vertical follow has no bounds of its own; updateCamera clamps it later.
		camera.posY = -cameraTarget.posY + 28160 - camY + 4096;
	}

	private static void smoothCamera() {
		if (cameraTarget == null) {
			return;
		}
		int baseX = -cameraTarget.posX + 22528;
		int baseYPad = -cameraTarget.posY + 28160 + 4096;
		int tx = -camera.posX;
		int ty = -camera.posY;
		if (cameraTarget != null) {
			tx = cameraTarget.posX;
			ty = cameraTarget.posY - 8192;
		}
		// snap to the screen-sized cell that holds the target
		int gridX = tx / 49152 * 49152;
		// Cells are 192 by 160 pixels; the target is taken 32 pixels higher before snapping.
		int gridY = ty / 40960 * 40960;
		if (cellX != gridX || cellY != gridY) {
			cellX = gridX;
			cellY = gridY;
			firstFrame = true;
			panTo(gridX >> 8, gridY >> 8);
			camera.posX = baseX;
			camera.posY = baseYPad;
		}
		if (Actor.phase == 0) {
			// Easing: with posX 0 and baseX 800, the move is (0 + 800) >> 3 = 100 per frame when
			// phase is 0, or 200 with the quarter blend used otherwise.
			camera.posX = 7 * camera.posX + baseX >> 3;
			camera.posY = 7 * camera.posY + baseYPad >> 3;
		} else {
			camera.posX = 3 * camera.posX + baseX >> 2;
			camera.posY = 3 * camera.posY + baseYPad >> 2;
		}
		// Keeps the 176 pixel view inside the current 192 pixel cell.
		if (-camera.posX < gridX) {
			camera.posX = -gridX;
		}
		if (-camera.posX + 45056 > gridX + 49152) {
			camera.posX = -gridX - 49152 + 45056;
		}
	}

	private static void centerCamera() {
		int x;
		int y;
		if (cameraTarget == null) {
			// Without a target, (cursorPos, alphaLevel) in pixels is put at the screen centre;
			// with one, it is taken as an offset from the target.
			x = -cursorPos + 88 << 8;
			y = -alphaLevel + 110 << 8;
		} else {
			int tx = -cameraTarget.posX + 22528;
			int ty = -cameraTarget.posY + 28160;
			x = tx - (cursorPos << 8);
			y = ty - (alphaLevel << 8);
		}
		// Moves half way to the goal each call, so the gap halves every frame.
		camera.posX = x + camera.posX >> 1;
		camera.posY = y + camera.posY >> 1;
	}

	private static void updateCamera() {
		// Takes off last frame's shake before this frame's position is worked out.
		camera.posX -= moveX;
		moveX = 0;
		camera.posY -= moveY;
		moveY = 0;
		// In control modes 110 and 111 only shake is applied, with no follow and no map clamping.
		if (controlMode == 110 || controlMode == 111) {
			if (dirX > 0) {
				int adj = (dirX % 2 == 0) ? (dirX << 7) : (-(dirX << 7));
				camera.posX += adj;
				moveX = adj;
				--dirX;
			}
			if (dirY > 0) {
				int adj = (dirY % 2 == 0) ? (dirY << 7) : (-(dirY << 7));
				camera.posY += adj;
				moveY = adj;
				--dirY;
			}
			return;
		}
		switch (followMode) {
		case 0:
			followCamera();
			break;
		case 1:
			smoothCamera();
			break;
		case 2:
			followMode = 0;
			centerCamera();
			cameraTarget = player;
			break;
		case 3:
			centerCamera();
			break;
		}
		if (pauseCount > 0) {
			--pauseCount;
		}
		// Tiles are 16 pixels; a 20 tile map with clipWidth 176 gives (320 - 176) << 8 = -36864 as
		// the furthest left scroll.
		int minX = -(mapWidthTiles * 16 - clipWidth << 8);
		int minY = -(mapHeightTiles * 16 - viewHeight << 8);
		// Levels flagged -1 are clamped on both sides; others call scrollMap once the camera
		// passes the right edge.
		if (levelFlags[currentLevel] == -1) {
			if (camera.posX > 0) {
				camera.posX = 0;
			}
			if (camera.posX < minX) {
				camera.posX = minX;
			}
		} else if (camera.posX < minX) {
			scrollMap();
		}
		if (camera.posY > 0) {
			camera.posY = 0;
		}
		if (camera.posY < minY) {
			camera.posY = minY;
		}
		// screen shake, alternating direction and fading out
		if (dirX > 0) {
			int shiftPos = dirX << 7;
			int shiftNeg = -(dirX << 7);
			camera.posX += ((dirX % 2 == 0) ? shiftPos : shiftNeg);
			moveX = ((dirX % 2 == 0) ? shiftPos : shiftNeg);
			--dirX;
		}
		if (dirY > 0) {
			int shiftPos = dirY << 7;
			int shiftNeg = -(dirY << 7);
			camera.posY += ((dirY % 2 == 0) ? shiftPos : shiftNeg);
			moveY = ((dirY % 2 == 0) ? shiftPos : shiftNeg);
			--dirY;
		}
	}

	public static void centerCamera(final Actor target) {
		// Places the target at pixel (88, 126); when the hero is attached to a kind 15 parent, x
		// comes from the parent's position less its frame bounds.
		if (target == player && player.parent != null && player.parent.kind == 15) {
			final int[] clip = player.parent.getFrameBounds();
			int tileX = (player.parent.posX >> 8) - clip[0];
			camera.posX = -target.posX + (tileX << 8);
			camera.posY = -target.posY + 32256;
		} else {
			camera.posX = -target.posX + 22528;
			camera.posY = -target.posY + 32256;
		}
	}
	/*
	 * Runs one canvas-based game screen as a pair of per-frame halves: updateGame advances timers, a
	 * bouncing colour value and the branch chosen by controlMode, and paintState draws the matching
	 * screen and then the HUD. The two halves share nothing but the static fields, so the update side
	 * talks to the paint side through them. For example, selectedIndex bits request HUD regions, and
	 * pendingTarget asks for one progress bar. scrollMap keeps the tile buffer, camera and every
	 * object and bullet coordinate in step when the map advances by a chunk. Positions are fixed point
	 * with 8 fraction bits, and one tile is 16 pixels, i.e. 16 << 8 units.
	 */

 public static int killCount;

 public static int bannerTimer;

 public static int pendingState;

 public static long eventMillis;

 public static long timedElapsed;

 public static long freezeTimer;

 public static int bonusAttack;

 public static int bandColorMax;

 public static int bandColorStep;

 /**
  * When focusX is -1, the hero-distance speed adjustment in updateGame is skipped.
  */
 public static int focusX;

 public static int focusY;

 public static int fadeTimer;

 public static byte[] messageBytes;

 public static int messageTimer;

 public static boolean bossFlag;

 public static int stageMillis;

 /**
  * Row-major tile grid, mapWidthTiles wide and mapHeightTiles tall. extMapBytes holds the next chunk
  * with a row stride of extWidthTiles.
  */
 public static byte[] mapBytes;


 // Keeps the last 14 columns of the map, appends the next chunk and shifts all objects left.
 private static void scrollMap() {
  boolean widened = false;
  int oldWidth = mapWidthTiles;
  int oldHeight = mapHeightTiles;
  // The resize runs only while levelData still differs from backupBytes, and it assigns them
  // equal, so later scrolls skip it.
  if(levelData != backupBytes) {
   widened = true;
   entryCount = sceneryCount = 0;
   levelData = backupBytes;
   // Example with oldWidth 30 and extWidthTiles 20: the new width is 34. The loop copies old columns
   // 16..29 to new columns 20..33 (col - 30 + 34), keeping the last 14 at the right edge.
   mapWidthTiles = 14 + extWidthTiles;
   mapHeightTiles = extHeightTiles;
   bufferSize = mapWidthTiles * mapHeightTiles;
   byte resized[] = new byte[bufferSize];
   for(int col = oldWidth - 14; col < oldWidth; col++) {
    for(int row = 0; row < oldHeight; row++)
     resized[col - oldWidth + mapWidthTiles + row * mapWidthTiles] = mapBytes[col + row * oldWidth];
   }
   mapBytes = resized;
  }
  // Distance moved in fixed point. Normally one chunk (20 tiles gives 20*16<<8 = 81920). After a
  // resize it is the old width less 14, e.g. (30-14)*16<<8 = 65536.
  int shift = extWidthTiles * 16 << 8;
  if(widened)
   shift = (oldWidth - 14) * 16 << 8;
  // The camera moves by +shift while every object and bullet below moves by -shift.
  camera.posX += shift;

  for(int n = 0; n < objectCount; n++) {
   activeObjects[n].posX -= shift;
   if(activeObjects[n].hitBox != null) {
    activeObjects[n].hitBox[0] -= shift;
    activeObjects[n].hitBox[2] -= shift;
   }
   // Kind 7 keeps an offset in params[0], which is corrected only when the buffer was rebuilt.
   if(activeObjects[n].kind == 7 && widened)
    activeObjects[n].params[0] -= idOffset;

   // Kind 6 stores a second x coordinate in params[25], so it must move with posX.
   if(activeObjects[n].kind == 6)
    activeObjects[n].params[25] -= shift;

   // An object pushed past the left edge is disabled by setting kind 0. Exempt are kind 25 with
   // params[0] 2, and the actors referenced by Actor.fallbackTarget, carried and grabbed.
   if(activeObjects[n].kind != 25 || activeObjects[n].params[0] != 2) {
    if(activeObjects[n].posX < 0 && activeObjects[n] != Actor.fallbackTarget && activeObjects[n] != Actor.carried && activeObjects[n] != Actor.grabbed)
     activeObjects[n].kind = 0;
   }
  }

  for(int n = 0; n < effectCount; n++) {
   bullets[n].posX -= shift;
   bullets[n].hitBox[0] -= shift;
   bullets[n].hitBox[2] -= shift;
   // A bullet whose right edge has left the map is removed by sliding later entries down.
   // Decrementing n re-examines the entry that moved into this slot, so order is kept and none is
   // skipped.
   if(bullets[n].hitBox[2] < 0) {
    effectCount--;
    for(int m = n; m < effectCount; m++)
     bullets[m] = bullets[m + 1];
    n--;
   }
  }
  // The last 14 columns become the first 14 columns. The rest of each row is then refilled from
  // extMapBytes starting at column 14.
  for(int row = 0; row < mapHeightTiles; row++) {
   for(int col = 0; col < 14; col++)
    mapBytes[col + row * mapWidthTiles] = mapBytes[(col + mapWidthTiles - 14) + row * mapWidthTiles];
  }
  for(int row = 0; row < mapHeightTiles; row++) {
   for(int col = 14; col < mapWidthTiles; col++)
    mapBytes[col + row * mapWidthTiles] = extMapBytes[(col - 14) + row * extWidthTiles];
  }
  spawnObjects(true, widened, 14, false);
 }

 private static void setControlMode(int i) {
  controlMode = i;
 }

 private static void  setNextControlMode(int i) {
  nextControlMode = i;
 }

 /**
  * Requires currentState == 4, play mode 0 and no fade in progress. Modes 110, 111 and 11 are
  * rejected before the mode-0 test.
  */
 private static boolean canPause() {
     if (currentState != 4)
	return false;
     if (controlMode == 110 || controlMode == 111 || controlMode == 11)
	return false;
     if (controlMode == 0 && fadeTimer <= 0)
	return true;
     return false;
 }

 /**
  * Returns false with no side effects when pausing is not allowed. Otherwise it runs sound
  * suspension, garbage collection, state push, level load and the switch to state 6, in that
  * order.
  */
 private static boolean openPauseMenu() {
  if(!canPause())
   return false;
  suspendSound();
  collectGarbage();
  pushState();
  loadMenu(pauseMenu, 1);
  setState(6);
  return true;
 }

 /**
  * heroState.params: [2] is a limit in seconds, [1] the current value, [3] the value switched to,
  * and [4] a further duration in seconds. Once [1] equals [3], [4] counts down in milliseconds.
  */
 private static void updateBonusTimer() {
  if(heroState != null) {
   // When the limit passes the first time, [1] becomes [3], the clock restarts and [4] is
   // converted to milliseconds, e.g. 3 becomes 3000. If [3] is -1 or already reached, heroState is
   // dropped.
   if(timedElapsed / 1000L > heroState.params[2]) {
    if(heroState.params[1] != heroState.params[3] && heroState.params[3] != -1) {
     timedElapsed = 0L;
     heroState.params[1] = heroState.params[3];
     heroState.params[4] *= 1000;
    } else {
     heroState = null;
    }
   }
   if(heroState != null) {
    // While the post-switch countdown in [4] is still non-negative, timedElapsed does not advance.
    // The limit in [2] starts being checked again only after [4] has run out.
    if(heroState.params[1] == heroState.params[3]) {
     heroState.params[4] -= frameDelta;
     if(heroState.params[4] >= 0)
      return;
    }
    timedElapsed += frameDelta;
   }
  }
 }

 // Entering the full key sequence toggles Actor.armored.
 private static void updateKeySequence() {
  // A frame whose input contains the expected bit advances one step. Holding the key across frames
  // therefore counts again on each frame. For example, with four masks, four matching frames each
  // within 20 frames of the last toggle Actor.armored.
  if((inputFlags & keyMasks[fireCooldown]) != 0) {
   fireCooldown++;
   if(fireCooldown == keyMasks.length) {
    Actor.armored = !Actor.armored;
    fireCooldown = 0;
   }
   jumpCooldown = 20;
  } else {
   jumpCooldown--;
   if(jumpCooldown <= 0) {
    jumpCooldown = 20;
    fireCooldown = 0;
   }
  }
 }

 private static void updateGame() {
     // pauseMenuDelay counts down to -1 and reads 0 for exactly one frame.
     if (pauseMenuDelay >= 0)
	pauseMenuDelay--;
     // openPauseMenu is attempted only when input bit 0x8000 is set or pauseMenuDelay is 0. If the attempt
     // succeeds, the rest of the frame's update is skipped. If it fails or is not attempted, the
     // normal update runs.
     if ((inputFlags & 0x8000) == 0 && pauseMenuDelay != 0 || !openPauseMenu()) {
         // delta holds the value before the decrement, so messageBytes is cleared exactly on the
         // frame the timer drops from 1 to 0.
         int delta = messageTimer > 0 ? messageTimer-- : 0;

	if(delta > 0 && messageTimer == 0)
	    messageBytes = null;

	if(slowTimer > 0L) {
           effectSprites.refreshAnimation();
           slowTimer -= frameDelta;
          }
	if(freezeTimer > 0L)
            freezeTimer -= frameDelta;
	if(focusX != -1) {
            int dx = (player.posX - focusX) >> 8;
            int dy = (player.posY - focusY) >> 8;
            int distSq = dx * dx + dy * dy;
            int maxDistSq = 0x64000;
            // The speed falls from 8 at distance 0 to 4 at squared distance 0x64000. Halfway,
            // 0x32000 gives 8 - 2 = 6. The speed is scaled by << 16 and keeps the current
            // direction's sign.
            int speedStep = distSq > maxDistSq ? 4 : distSq == 0 ? 8 : 8 - (4 * distSq) / maxDistSq;
            if(bandColorStep < 0)
             bandColorStep = -speedStep << 16;
            else
             bandColorStep = speedStep << 16;
           }
	bandColor += bandColorStep;
        // The value reflects at either bound by flipping bandColorStep's sign.
        if(bandColor >= bandColorMax) {
         bandColor = bandColorMax;
         bandColorStep = -bandColorStep;
        }
        if(bandColor <= backgroundColor) {
         bandColor = backgroundColor;
         bandColorStep = -bandColorStep;
        }
        // While a fade runs, only the colour bounce above is updated. When the fade ends, both HUD
        // bars are requested.
        if(fadeTimer > 0) {
           fadeTimer--;
           if(fadeTimer <= 0)
              selectedIndex |= 6;
           return;
        }
        switch (controlMode) {
	    case 0: // '\0'
	    updateAllScripts();
	    updateActors();
            if(nextControlMode != -1) {
             controlMode = nextControlMode;
             nextControlMode = 0;
            }
            if(activeEvent != null) {
             // When params[1] is not -1, it is a limit in seconds. Below it, sound 21 is played
             // each frame, after stopping any sound on the first frame. At or after it,
             // showFailMessage(70) is called.
             if(activeEvent.params[1] != -1 && eventMillis / 1000L < activeEvent.params[1]) {
              if(eventMillis == 0L)
               stopSound();
              playSound(21);
             } else if(activeEvent.params[1] != -1 && eventMillis / 1000L >= activeEvent.params[1])
              showFailMessage(70);
             eventMillis += frameDelta;
            }
            // The stage clock pauses while bossTimer runs or Actor.phase is 57. Example: a limit
            // of 90 calls showFailMessage(70) once stageMillis reaches 90000 ms.
            if(stageTimeLimits[currentLevel] != -1 && bossTimer <= 0 && Actor.phase != 57) {
             stageMillis += frameDelta;
             if(stageMillis >= stageTimeLimits[currentLevel] * 1000)
              showFailMessage(70);
            }
            updateBonusTimer();
            updateKeySequence();
            if(flashTimer > 0L)
             flashTimer -= frameDelta;
	    break;

	    case 1: // '\001'
            updatePages();
	    break;

	    case 11: // '\013'
            updateMessageScreen();
	    // Mode 11 returns here, so updateCamera is skipped for it.
	    return;

	    case 110:
            updateBonusTimer();
            updateCutscene();
	    break;

	    case 111:
            endCutscene();
	    break;
         }
        if(currentState == 4)
         updateCamera();
        return;
     }
 }

 private static void drawHud(Graphics graphics) {
  // Bits 2 and 4 are set on every call, so both bar sections below always run. The clears they
  // perform only matter to readers between paints.
  selectedIndex |= 6;
  graphics.setClip(0, 0, 176, 220);
  SpriteFont.setGraphics(graphics);
  // In these phases a dial is drawn, hidden on alternating 4-frame spans while shakeTimer runs.
  // Its needle tip x is 88 + (cameraOffset >> 8) * 26 / 64 - 1, e.g. an offset of 8192 gives 88 +
  // 13 - 1 = 100.
  if(Actor.phase == 39 && Actor.bossActive || Actor.phase == 44 || Actor.phase == 56 || Actor.phase == 55) {
   int i = 0;
   int l = 0;
   if(Actor.shakeTimer >= 0 && Actor.shakeTimer % 8 >= 4);
   else {
    sprites[10].drawCellParts(graphics, 84, 88, 65, 0);
    int tipX = 88 + (Actor.cameraOffset >> 8) * 26 / 64 - 1;
    graphics.setColor(0);
    graphics.drawLine(88, 82, tipX, 61);
    graphics.drawLine(90, 80, tipX, 61);
    graphics.setColor(0xff0000);
    graphics.drawLine(88, 80, tipX, 61);
    graphics.drawLine(88, 81, tipX, 61);
    graphics.drawLine(89, 80, tipX, 61);
    graphics.drawLine(89, 81, tipX, 61);
   }
   if(Actor.shakeTimer >= 0)
    Actor.shakeTimer--;
   if(Actor.phase == 44 || Actor.phase == 56 || Actor.phase == 55) {
    effectSprites.setAnimation(19);
    effectSprites.paintAt(graphics, 88, 35);
   } else if(Math.abs(Actor.cameraOffset) < 8192) {
    if(Actor.cameraOffset > 0) {
     effectSprites.setAnimation(39);
     effectSprites.paintAt(graphics, 48 - i, 55 + l);
    }
    if(Actor.cameraOffset < 0) {
     effectSprites.setAnimation(41);
     effectSprites.paintAt(graphics, 128 + i, 55 + l);
    }
   } else {
    if(Actor.cameraOffset > 0) {
     effectSprites.setAnimation(40);
     effectSprites.paintAt(graphics, 48 - i, 55 + l);
    }
    if(Actor.cameraOffset < 0) {
     effectSprites.setAnimation(42);
     effectSprites.paintAt(graphics, 128 + i, 55 + l);
    }
   }
  }
  if(slowTimer > 0L)
   effectSprites.paintAt(graphics, 220, 180);
  if((selectedIndex & 2) != 0) {
   if(currentLevel != 3 && (activeEvent == null || activeEvent.params[2] != 1 && activeEvent.params[2] != 3 && activeEvent.params[2] != 6 && activeEvent.params[2] != 5 && activeEvent.params[2] != 2)) {
    // Each count is weighted by its bonus table at column difficultyLevel, and attackPower is
    // weighted by a fixed 200. For example, 3 smalls at 10 plus 2 attackPower give 30 + 400 = 430.
    int score = countSmall * bonusSmall[difficultyLevel] + agility * bonusMedium[difficultyLevel] + countHuge * bonusHuge[difficultyLevel] + countLarge * bonusLarge[difficultyLevel] + countMax * bonusMax[difficultyLevel] + attackPower * 200;
    textFont.setFrame(0);
    if(hintTimer > 0)
     hintTimer--;
    // While hintTimer runs, the number switches to frame 1 for 3 ticks out of every 6.
    if(hintTimer > 0 && hintTimer / 3 % 2 == 0)
     textFont.setFrame(1);
    textFont.drawString(formatMoney(score) + "", 138, 15, 36);
    sprites[8].drawCellParts(graphics, 13, 128, 20, 0);
    if(Actor.grabbed != null && Actor.grabbed.kind == 14 && Actor.grabbed.params[3] > 0 && difficultyTable[currentLevel] != 1) {
     sprites[25].drawCellParts(graphics, sprites[25].getPixelAttribs(Actor.frameTable[Actor.grabbed.params[1]][0], 0), 146, 50, 0);
     textFont.setFrame(1);
     textFont.drawString(Actor.grabbed.params[3] + "", 146, 30, 33);
    }
   }
   if(controlMode != 110) {
    graphics.setColor(bandColor);
    graphics.fillRect(0, 0, 176, 0);
   }
   if(messageBytes != null) {
    if(messageTimer % 4 < 2) {
     smallFont.setFrame(4);
     smallFont.drawText(messageBytes, 3, 5, 20);
    }
   } else {
    selectedIndex &= ~2;
   }
  }
  if((selectedIndex & 4) != 0) {
   if(controlMode != 110) {
    graphics.setColor(bandColor);
    graphics.fillRect(0, 220, 176, 0);
   }
   if(canPause())
    sprites[8].drawCellParts(graphics, 0, 166, 213, 0);
   selectedIndex &= ~4;
   selectedIndex |= 0x20;
  }
  if((selectedIndex & 0x20) != 0) {
   // The health-bar flag stays set while health keeps changing on even ticks. Once it is stable,
   // the flag clears, but the bar below is still drawn this call.
   if(Actor.energy != shownEnergy && animTick % 2 == 0) {
    shownEnergy = Actor.energy;
   } else {
    selectedIndex &= ~0x20;
   }
   if(Actor.energy > 0) {
    // The bar is 45 pixels wide plus 5 for each of completedFlags[0] and [11] above 1. The end-cap
    // cells shift by one for each. The fill is barWidth * energy / maxEnergy, e.g. half energy at
    // width 45 gives 22.
    int barWidth = 45;
    int leftCell = 1;
    int rightCell = 4;
    if(completedFlags[0] > 1) {
     barWidth += 5;
     leftCell++;
     rightCell++;
    }
    if(completedFlags[11] > 1) {
     barWidth += 5;
     leftCell++;
     rightCell++;
    }
    sprites[8].drawCellParts(graphics, leftCell, 20, 4, 0);
    graphics.setColor(0xffa200);
    graphics.fillRect(23, 6, barWidth * Actor.energy / Actor.maxEnergy - 2, 1);
    graphics.setColor(0xff0000);
    graphics.fillRect(22, 7, barWidth * Actor.energy / Actor.maxEnergy, 4);
    graphics.setColor(0xb61200);
    graphics.fillRect(23, 11, barWidth * Actor.energy / Actor.maxEnergy - 2, 1);
    sprites[8].drawCellParts(graphics, rightCell, 20, 4, 0);
    if(Actor.phase != 30 && (activeEvent == null || activeEvent.params[2] != 9) && (boss == null || boss.kind != 0))
     Actor.drawHealthSegments(graphics, 20, 18, Actor.experience);
   }
  }
  // End of sequence is read before the refresh, so the partner returns to animation 0 on the frame
  // after its sequence finishes.
  boolean partnerDone = Actor.partner.isSequenceEnd();
  Actor.partner.refreshAnimation();
  if(partnerDone)
   Actor.partner.setAnimation(0);
  Actor.partner.paintAt(graphics, -3, 25);
  sprites[9].setFrame(0);
  // pendingTarget is shown for one paint and then cleared, so it must be set again before each
  // paint to stay visible.
  if(pendingTarget != null) {
   if(pendingTarget.kind == 3 && pendingTarget.params[1] == 3) {
    sprites[9].drawCellParts(6, 76, 220, 0);
    Actor.drawProgressBar(graphics, 99, 205, 60, 7, pendingTarget.params[5], pendingTarget.params[22], 37107);
   }
   if(pendingTarget.kind == 25 && pendingTarget.params[0] == 4) {
    sprites[9].drawCellParts(16, 76, 220, 0);
    Actor.drawProgressBar(graphics, 99, 205, 60, 7, pendingTarget.params[4], pendingTarget.params[5], 37107);
   }
   pendingTarget = null;
  }
  drawStatusBar(graphics);
  int cueFrame = 0;
  // bossTimer counts down here in the paint path. Sound 25 starts when it equals 30, and at 0 the
  // level is entered at Actor.entryPoint.
  if(Actor.phase == 57 || bossTimer > 0) {
   drawLabelBanner(graphics, 406);
   cueFrame = 30;
   if(bossTimer == cueFrame) {
    stopSound();
    playSound(25);
   }
   if(bossTimer > 0) {
    bossTimer--;
    if(bossTimer == 0)
     changeMap(Actor.entryPoint, 0, 0, 0);
   }
  } else if(bannerTimer > 0) {
   drawLabelBanner(graphics, 405);
   bannerTimer--;
  }
  // Hero info is shown before the value switch and again after the post-switch countdown has
  // expired.
  if(heroState != null && (heroState.params[1] != heroState.params[3] || heroState.params[4] < 0))
   drawHint(graphics);
 }

 private static void drawStatusBar(Graphics graphics) {
  // Set true only for event type 5 below.
  bossFlag = false;
  // Level 3 shows the sum of the four counts over targetCount.
  if(currentLevel == 3) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   textFont.setFrame(1);
   textFont.drawString(countSmall + agility + countLarge + countHuge
                       + "/"
                       + targetCount, 139, 15, 17);
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(542), 139, 6, 17);
  }
  if(stageTimeLimits[currentLevel] != -1) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   textFont.setFrame(1);
   // Remaining seconds. At 5 or below, the number hides whenever animTick % 8 is 4 to 7. Under 6,
   // an extra highlight cell is drawn.
   long left = stageTimeLimits[currentLevel] - stageMillis / 1000;
   if(left > 5L || animTick % 8 < 4) {
    if(left < 6L)
     sprites[8].drawCellParts(graphics, 20, 175, 1, 0);
    textFont.drawString(String.valueOf(left), 139, 15, 17);
   }
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(537), 139, 6, 17);
   // When a stage limit exists, none of the event displays below are drawn.
   return;
  }
  if(activeEvent == null)
   return;
  if(activeEvent.params[2] == 3) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   if(activeEvent.params[1] != -1) {
    textFont.setFrame(1);
    long left = activeEvent.params[1] - eventMillis / 1000L;
    if(left > 5L || animTick % 8 < 4) {
     if(left < 6L)
      sprites[8].drawCellParts(graphics, 20, 175, 1, 0);
     textFont.drawString(String.valueOf(left), 150, 15, 17);
    }
    smallFont.setFrame(4);
    smallFont.drawText(getSpriteBytes(537), 150, 6, 17);
   }
   textFont.setFrame(1);
   textFont.drawString(killCount
                       + "/"
                       + activeEvent.params[3], 110, 15, 17);
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(538), 110, 6, 17);
   effectSprites.paintAt(graphics, frameCounter, spriteY);
  }
  if(activeEvent.params[2] == 6) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   if(activeEvent.params[1] != -1) {
    textFont.setFrame(1);
    long left = activeEvent.params[1] - eventMillis / 1000L;
    if(left > 5L || animTick % 8 < 4) {
     if(left < 6L)
      sprites[8].drawCellParts(graphics, 20, 175, 1, 0);
     textFont.drawString(String.valueOf(left), 150, 15, 17);
    }
    smallFont.setFrame(4);
    smallFont.drawText(getSpriteBytes(537), 150, 6, 17);
   }
   textFont.setFrame(1);
   textFont.drawString(killCount
                       + "/"
                       + activeEvent.params[3], 110, 15, 17);
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(538), 110, 6, 17);
   effectSprites.paintAt(graphics, frameCounter, spriteY);
  }
  if(activeEvent.params[2] == 5) {
   bossFlag = true;
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   if(activeEvent.params[1] != -1) {
    textFont.setFrame(1);
    long left = activeEvent.params[1] - eventMillis / 1000L;
    if(left > 5L || animTick % 8 < 4) {
     if(left < 6L)
      sprites[8].drawCellParts(graphics, 20, 175, 1, 0);
     textFont.drawString(String.valueOf(left), 150, 15, 17);
    }
    smallFont.setFrame(4);
    smallFont.drawText(getSpriteBytes(537), 150, 6, 17);
   }
   textFont.setFrame(1);
   textFont.drawString(killCount
                       + "/"
                       + activeEvent.params[3], 110, 15, 17);
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(538), 110, 6, 17);
  }
  if(activeEvent.params[2] == 1 || activeEvent.params[2] == 2) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   if(activeEvent.params[1] != -1) {
    textFont.setFrame(1);
    long left = activeEvent.params[1] - eventMillis / 1000L;
    if(left > 5L || animTick % 8 < 4) {
     if(left < 6L)
      sprites[8].drawCellParts(graphics, 20, 175, 1, 0);
     textFont.drawString(String.valueOf(left), 150, 15, 17);
    }
    smallFont.setFrame(4);
    smallFont.drawText(getSpriteBytes(537), 150, 6, 17);
   }
   textFont.setFrame(1);
   textFont.drawString(killCount
                       + "/"
                       + activeEvent.params[3], 110, 15, 17);
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(538), 110, 6, 17);
  }
  if((activeEvent.params[2] == 0 || activeEvent.params[2] == 4 || activeEvent.params[2] == 7 || activeEvent.params[2] == 8 || activeEvent.params[2] == 9 || activeEvent.params[2] == 10 || activeEvent.params[2] == 11) && activeEvent.params[1] != -1) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   textFont.setFrame(1);
   long left = activeEvent.params[1] - eventMillis / 1000L;
   if(left > 5L || animTick % 8 < 4) {
    if(left < 6L)
     sprites[8].drawCellParts(graphics, 20, 175, 1, 0);
    textFont.drawString(String.valueOf(left), 139, 15, 17);
   }
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(537), 139, 6, 17);
  }
  // The event types below read bossUnit, boss, focusActor and altarUnit, so those must be set
  // whenever these types are active.
  if(activeEvent.params[2] == 7) {
   sprites[9].drawCellParts(13, 76, 220, 0);
   Actor.drawProgressBar(graphics, 99, 205, 60, 7, bossUnit.params[1], bossUnit.params[6], 37107);
  }
  if(activeEvent.params[2] == 9) {
   sprites[9].drawCellParts(12, 76, 220, 0);
   Actor.drawProgressBar(graphics, 99, 205, 60, 7, boss.params[1], boss.params[10], 37107);
  }
  if(activeEvent.params[2] == 8) {
   sprites[9].drawCellParts(14, 76, 220, 0);
   Actor.drawProgressBar(graphics, 99, 205, 60, 7, focusActor.params[1], focusActor.params[17], 37107);
  }
  if(activeEvent.params[2] == 11) {
   sprites[9].drawCellParts(15, 76, 220, 0);
   Actor.drawProgressBar(graphics, 99, 205, 60, 7, altarUnit.params[4], altarUnit.params[9], 37107);
  }
 }

 private static void tickEffects() {
     updateEffects();
 }

 private static void paintGame(Graphics graphics) {
  SpriteFont.drawMode = 0;
  // A pending full-redraw request resets every HUD flag and marks the first frame before the
  // mode's painters run.
  if(paintState != 0)
   selectedIndex = -1;
  if(paintState != 0)
   firstFrame = true;
  switch(controlMode) {
  case 0: // '\0'
   renderMap(graphics);
   drawActors(graphics);
   paintActors(graphics);
   tickEffects();
   drawHud(graphics);
   drawOverlay(graphics);
   break;

  case 1: // '\001'
   paintPages(graphics);
   break;

  case 11: // '\013'
   drawHud(graphics);
   paintMessageScreen(graphics);
   break;

  case 110: // 'n'
   paintCutscene(graphics);
   drawOverlay(graphics);
   break;

  case 111: // 'o'
   paintLetterboxed(graphics);
   tickEffects();
   break;
  }
  // The choice list is drawn over any mode while a fade is in progress.
  if(fadeTimer > 0)
   drawChoiceList(graphics);
  paintState = 0;
     }
	/*
	 * Scrolls a tile map through a 12 by 15 tile (192 by 240 pixel) back buffer whose rows and columns
	 * wrap, and also draws the message, hint, banner and multi-page text screens. renderMap snaps and
	 * clamps the camera, refreshes the sprite entry lists when the camera enters a new 64-pixel cell,
	 * and calls panTo. panTo redraws only the tile strips that scrolled into the buffer, and
	 * drawMapWrap then copies the buffer to the screen in up to four pieces. All state is static and
	 * shared, so loadLevelMaps must have filled the map fields before the first renderMap, and
	 * firstFrame must be set to force a full redraw.
	 */
	public static int screenDirty;
	public static int gameState;
	public static int nextState;
	public static int prevState;
	public static byte[] resourceBuffer;
	public static int menuScroll;
	public static int keyCode;
	public static int timeLeft;
	public static int livesLeft;
	public static int bonusValue;
	public static byte[] textBuf;
	public static int comboCount;
	public static boolean hintHidden;
	public static int messageTextId;
	public static boolean messageResume;
	public static int extWidthTiles;
	public static int extHeightTiles;
	public static byte[] extMapBytes;
	public static byte[] extBuffer;

	// Scrolls the wrapping tile buffer so that it shows the map at the given pixel position.
	private static void panTo(int gotoX, int gotoY) {
		// Each axis scrolls by at most 11 columns or 14 rows; a larger jump, or the first frame,
		// redraws everything.
		boolean refresh = firstFrame;
		if (!refresh) {
			if ((gotoX - tileOriginX * 16) < 0) {
				// Rounds the distance up to whole tiles; gotoX 100 with tileOriginX 8 gives (15 +
				// 28) / 16 = 2 new columns on the left.
				int count = (16 - 1 + (-(gotoX - tileOriginX * 16))) / 16;
				if (count >= 12) {
					refresh = true;
				} else {
					tileOriginX -= count;
					wrapX -= count;
					if (wrapX < 0)
						wrapX += 12;
					redrawRegion(tileOriginX, tileOriginY, count, 15);
				}
			} else if ((gotoX - tileOriginX * 16) > 16) {
				// Rounds down, so the buffer keeps one partial column of slack; a distance of 40
				// pixels shifts by 39 / 16 = 2 columns.
				int count = ((gotoX - tileOriginX * 16) - 1) / 16;
				if (count >= 12) {
					refresh = true;
				} else {
					tileOriginX += count;
					wrapX += count;
					if (wrapX >= 12)
						wrapX -= 12;
					// The new columns are the rightmost count columns of the shifted 12-column
					// window.
					redrawRegion(12 + tileOriginX - count, tileOriginY, count, 15);
				}
			}
		}
		if (!refresh) {
			if ((gotoY - tileOriginY * 16) < 0) {
				int count = (16 - 1 + (-(gotoY - tileOriginY * 16))) / 16;
				if (count >= 15) {
					refresh = true;
				} else {
					tileOriginY -= count;
					wrapY -= count;
					if (wrapY < 0)
						wrapY += 15;
					redrawRegion(tileOriginX, tileOriginY, 12, count);
				}
			} else if ((gotoY - tileOriginY * 16) > 20) {
				int count = ((gotoY - tileOriginY * 16) - 1) / 16;
				if (count >= 15) {
					refresh = true;
				} else {
					tileOriginY += count;
					wrapY += count;
					if (wrapY >= 15)
						wrapY -= 15;
					redrawRegion(tileOriginX, 15 + tileOriginY - count, 12, count);
				}
			}
		}
		if (refresh) {
			// Places the buffer origin on the target tile, with no wrap offset.
			tileOriginX = gotoX / 16;
			tileOriginY = gotoY / 16;
			wrapX = 0;
			wrapY = 0;
			// Near the map's right or bottom edge the origin is held back so the window stays
			// inside the map, and the excess moves into wrapX or wrapY instead.
			if (tileOriginX > mapWidthTiles - 12) {
				wrapX = tileOriginX - (mapWidthTiles - 12);
				tileOriginX = mapWidthTiles - 12;
			}
			if (tileOriginY > mapHeightTiles - 15) {
				wrapY = tileOriginY - (mapHeightTiles - 15);
				tileOriginY = mapHeightTiles - 15;
			}
			redrawRegion(tileOriginX, tileOriginY, 12, 15);
		}
		// Resets the clip left behind by the tile and sprite drawing to the full buffer.
		screenGraphics.setClip(0, 0, 192, 240);
		firstFrame = false;
		// drawMapWrap uses these to find the camera's pixel position inside the buffer.
		lastX = gotoX;
		lastY = gotoY;
	}

	private static void redrawRegion(int destX, int destY, int width, int height) {
		// In batch mode, renderMap collects list 2 once per cell change; otherwise each redrawn
		// region collects it for its own 4-tile cells.
		if (!batchMode) {
			for (int i = 0; i < cellCounts[2]; i++)
				cellVisited[visibleList[i]] = false;
			cellCounts[2] = 0;
			// Region size is rounded up to whole cells, so 3 tiles starting at tile 5 cover cell 1
			// only.
			collectCellEntries(2,
					destX / 4, destY / 4,
					(width + 4 - 1) / 4, (height + 4 - 1) / 4);
		}
		int rightX = destX + width;
		int bottomY = destY + height;
		// Clips the region to the 12 by 15 tile window, so parts outside the buffer are never
		// drawn.
		if (destX < tileOriginX)
			destX = tileOriginX;
		if (rightX > tileOriginX + 12)
			rightX = tileOriginX + 12;
		if (destY < tileOriginY)
			destY = tileOriginY;
		if (bottomY > tileOriginY + 15)
			bottomY = tileOriginY + 15;
		if ((destX < rightX) && (destY < bottomY)) {
			screenGraphics.setClip(0, 0, 192, 240);
			SpriteFont.setGraphics(screenGraphics);
			int tileOffset = destY * mapWidthTiles;
			// Buffer pixel position of the first tile: the map offset from the origin plus wrapX,
			// taken modulo the buffer size.
			int px = (destX + (wrapX - tileOriginX)) % 12 * 16;
			int py = (destY + (wrapY - tileOriginY)) % 15 * 16;
			// Single column and single row strips use one loop, with a wrap check only on the axis
			// that advances.
			if (width == 1) {
				for (int y = destY; y < bottomY; y++) {
					if (py >= 240)
						py -= 240;
					drawTileOverlay((destX + tileOffset), px, py);
					tileOffset += mapWidthTiles;
					py += 16;
				}
			} else if (height == 1) {
				for (int x = destX; x < rightX; x++) {
					if (px >= 192)
						px -= 192;
					drawTileOverlay((x + tileOffset), px, py);
					px += 16;
				}
			} else {
				for (int x = destX; x < rightX; x++) {
					if (px >= 192)
						px -= 192;
					int offset = tileOffset;
					int screenY = py;
					for (int y = destY; y < bottomY; y++) {
						if (screenY >= 240)
							screenY -= 240;
						drawTileOverlay((x + offset), px, screenY);
						offset += mapWidthTiles;
						screenY += 16;
					}
					px += 16;
				}
			}
			// Buffer tile bounds of the region, with x2 and y2 exclusive; three columns starting
			// at buffer column 10 give x1 10 and x2 1, so the region is split into columns 10 to
			// 11 and column 0.
			int x1 = (destX + wrapX - tileOriginX) % 12;
			int x2 = (rightX - 1 + wrapX - tileOriginX) % 12 + 1;
			int y1 = (destY + wrapY - tileOriginY) % 15;
			int y2 = (bottomY - 1 + wrapY - tileOriginY) % 15 + 1;
			// A full-width region with wrapX 3 gives x1 equal to x2 and also takes the split path,
			// drawing columns 3 to 11 and then 0 to 2.
			if (x1 < x2) {
				if (y1 < y2) {
					drawSpritesInRect(x1, y1, (x2 - x1), (y2 - y1));
				} else {
					drawSpritesInRect(x1, y1, (x2 - x1), (15 - y1));
					drawSpritesInRect(x1, 0, (x2 - x1), y2);
				}
			} else {
				if (y1 < y2) {
					drawSpritesInRect(x1, y1, (12 - x1), (y2 - y1));
					drawSpritesInRect(0, y1, x2, (y2 - y1));
				} else {
					drawSpritesInRect(x1, y1, (12 - x1), (15 - y1));
					drawSpritesInRect(x1, 0, (12 - x1), y2);
					drawSpritesInRect(0, y1, x2, (15 - y1));
					drawSpritesInRect(0, 0, x2, y2);
				}
			}
		}
	}

	private static void drawSpritesInRect(int tileX, int tileY, int width, int height) {
        // Converts map tile coordinates to buffer tile coordinates; buffer columns left of wrapX
        // hold map columns that wrapped past 12, so they are moved back by 12.
        int offsetX = wrapX - tileOriginX;
        if (tileX < wrapX)
        	offsetX -= 12;
        int offsetY = wrapY - tileOriginY;
        if (tileY < wrapY)
        	offsetY -= 15;
		screenGraphics.setClip(tileX * 16, tileY * 16, width * 16, height * 16);
	    // Shifting left and then right by 8 leaves values that fit in 24 bits unchanged.
	    int x = (offsetX * 16 << 8) >> 8;
        int y = (offsetY * 16 << 8) >> 8;
        int count = cellCounts[2];
        for (int i = 0; i < count; i++) {
        	short id = visibleList[i];
            // Every collected entry is drawn, and the clip set above keeps pixels inside the
            // rectangle.
            sprites[entryKinds[id]].drawCellParts(
                    entryIndex[id],
                    x + entryX[id],
                    y + entryY[id],
                    0);
        }
	}

	private static void drawTileOverlay(int tileIndex, int x, int y) {
		// Indices outside the map, such as those of columns past the map edge, are skipped.
		if ((tileIndex < 0) || (tileIndex >= bufferSize))
			return;
		int tile = mapBytes[tileIndex] & 0xff;
		// Tile value 255 draws nothing, so the buffer keeps what was there before.
		if (tile == 255)
			return;
		screenGraphics.setClip(x, y, 16, 16);
    	sprites[45].drawCellParts(tile, x, y, 0);
	}

    private static void renderMap(Graphics gfx) {
    	// Camera position is fixed point with 8 fractional bits; clearing the low byte snaps it to
    	// whole pixels.
    	camera.posX = (camera.posX * 1) / 1;
		camera.posX &= ~0xff;
		camera.posX = (camera.posX * 1) / 1;
		camera.posY = (camera.posY * 1) / 1;
		camera.posY &= ~0xff;
		camera.posY = (camera.posY * 1) / 1;
        // The camera position is the negated scroll, so 0 is the left or top edge and sideX or
        // sideY is the farthest the view can scroll.
        int sideX = -((mapWidthTiles * 16 - clipWidth) <<  8);
    	int sideY = -((mapHeightTiles * 16 - viewHeight) << 8);
		// The horizontal clamp applies only to levels without an extension map; the vertical clamp
		// always applies.
		if (levelFlags[currentLevel] == -1) {
			if (camera.posX > 0)
				camera.posX = 0;
			if (camera.posX < sideX)
				camera.posX = sideX;
		}
		if (camera.posY > 0)
			camera.posY = 0;
		if (camera.posY < sideY)
			camera.posY = sideY;
		int camX = -(camera.posX >>  8);
		int camY = -(camera.posY >>  8);
        // Entries are collected for a 3 by 4 block of 64-pixel cells starting at the camera's
        // cell.
        int col = camX / 64;
        int row = camY / 64;
        if ((col != lastCellX) || (row != lastCellY)) {
        	lastCellX = col;
        	lastCellY = row;
        	collectCellEntries(0, col, row, 3, 4);
        	collectCellEntries(1, col, row, 3, 4);
        	// Clears the old visited flags first so the new collection starts with no entry
        	// marked.
        	if (batchMode) {
                for (int i = 0; i < cellCounts[2]; i++)
                    cellVisited[visibleList[i]] = false;
                cellCounts[2] = 0;
        		collectCellEntries(2, col, row, 3, 4);
        	}
        }
        // Calls reset2 on every non-null active object each frame.
        for (int i = 0; i < objectCount; i++) {
        	if (activeObjects[i] != null)
            activeObjects[i].reset2();
        }
		// An exception in panning or copying ends this frame's map drawing without reaching the
		// caller.
		try {
			panTo(camX, camY);
			drawMapWrap(gfx);
		} catch (Exception ex) {
		}
		// Leaves the clip set to the view rectangle for whatever is drawn next.
		gfx.setClip(cameraOffsetX, viewTop, clipWidth, viewHeight);
    }

	// Copies the wrapping back buffer to the screen in up to four pieces.
	private static void drawMapWrap(Graphics gfx) {
		// Pixel position in the buffer where the tile at tileOriginX, tileOriginY is stored.
		int mapClipX = wrapX * 16;
		int mapClipY = wrapY * 16;
		// Buffer pixel that shows the camera's top-left corner, brought back into the buffer if it
		// lies past the wrap edge.
		int cellOffX = lastX + (wrapX - tileOriginX) * 16;
		int cellOffY = lastY + (wrapY - tileOriginY) * 16;
		if (cellOffX > 192)
			cellOffX -= 192;
		if (cellOffY > 240)
			cellOffY -= 240;
		boolean wrapHori = true;
		boolean wrapVert = true;
		// Needs a horizontal split only when the view runs past the buffer's right edge; clipWidth
		// 176 allows a single copy only for cellOffX up to 16.
		if (cellOffX < mapClipX || cellOffX <= 192 - clipWidth)
			wrapHori = false;
		if (cellOffY < mapClipY || cellOffY <= 240 - viewHeight)
			wrapVert = false;
		if (!wrapHori) {
			if (!wrapVert) {
				// The locals named clipY hold the horizontal clip origin and the ones named clipX
				// the vertical one; drawImageClipped takes them in that order.
				int clipY = cameraOffsetX;
				int clipX = viewTop;
				int width = clipWidth;
				int clipHeight = viewHeight;
				int x = cameraOffsetX - cellOffX;
				int y = viewTop - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			} else {
				// Top piece shows the buffer from cellOffY to its bottom; the bottom piece shows
				// buffer row 0 onwards, drawn at screen y viewTop + boundary.
				int boundary = 240 - cellOffY;
				int clipY = cameraOffsetX;
				int clipX = viewTop;
				int width = clipWidth;
				int clipHeight = boundary;
				int x = cameraOffsetX - cellOffX;
				int y = viewTop - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX;
				clipX = viewTop + boundary;
				width = clipWidth;
				clipHeight = viewHeight - boundary;
				x = cameraOffsetX - cellOffX;
				y = viewTop + boundary;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			}
		} else {
			if (!wrapVert) {
				// With cellOffX 100, the left piece is 92 pixels wide and the right piece of 84
				// pixels shows buffer column 0 onwards at screen x cameraOffsetX + 92.
				int boundary = 192 - cellOffX;
				int clipY = cameraOffsetX;
				int clipX = viewTop;
				int width = boundary;
				int clipHeight = viewHeight;
				int x = cameraOffsetX - cellOffX;
				int y = viewTop - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX + boundary;
				clipX = viewTop;
				width = clipWidth - boundary;
				clipHeight = viewHeight;
				x = cameraOffsetX + boundary;
				y = viewTop - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			} else {
				// Both axes wrap, so the four buffer corners are copied into the four quadrants of
				// the view.
				int boundaryX = 192 - cellOffX;
				int boundaryY = 240 - cellOffY;
				int clipY = cameraOffsetX;
				int clipX = viewTop;
				int width = boundaryX;
				int clipHeight = boundaryY;
				int x = cameraOffsetX - cellOffX;
				int y = viewTop - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX + boundaryX;
				clipX = viewTop;
				width = clipWidth - boundaryX;
				clipHeight = boundaryY;
				x = cameraOffsetX + boundaryX;
				y = viewTop - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX;
				clipX = viewTop + boundaryY;
				width = boundaryX;
				clipHeight = viewHeight - boundaryY;
				x = cameraOffsetX - cellOffX;
				y = viewTop + boundaryY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX + boundaryX;
				clipX = viewTop + boundaryY;
				width = clipWidth - boundaryX;
				clipHeight = viewHeight - boundaryY;
				x = cameraOffsetX + boundaryX;
				y = viewTop + boundaryY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			}
		}
	}

	private static void drawImageClipped(Graphics gfx, int clipX, int clipY, int clipWidth, int clipHeight, int destX, int destY) {
		gfx.setClip(clipX, clipY, clipWidth, clipHeight);
		// Anchor 0 is treated as top-left by MIDP Graphics.
		gfx.drawImage(backBuffer, destX, destY, 0);
	}

	private static void setPendingData(byte[] data, int duration) {
		messageBytes = data;
		messageTimer = duration;
		// Sets bit 2 of selectedIndex to mark the stored data as waiting.
		selectedIndex |= 2;
	}

	private static void drawChoiceList(Graphics gfx) {
		SpriteFont.setGraphics(gfx);
		gfx.setColor(0);
		smallFont.lineSpacing = 4;
		// Text width is 168 pixels, or 152 when an icon cell (animOffset not -1) takes room on the
		// left; the text centre then moves right by 8.
		int textBlockWidth = (184 - 16);
		if (animOffset != -1)
			textBlockWidth -= 16;
		short[] strSizes = smallFont.wrapLines(textBuf, textBlockWidth);
		int textMiddle = 88;
		if (animOffset != -1)
			textMiddle += 8;
		// Two lines of height 10 with spacing 4 give 20 + 4 + 10 = 34 pixels.
		int textBlockHeight =
				smallFont.getLineHeight() * strSizes[0] +
				smallFont.lineSpacing * (strSizes[0] - 1) + 10;
		// Centres the band vertically in the view rectangle.
		int textY = viewTop + (viewHeight - textBlockHeight) / 2;
		gfx.fillRect(0,
				textY,
				176,
				textBlockHeight);
		smallFont.setFrame(0);
		smallFont.drawWrappedLines(textBuf, strSizes,
				textMiddle + exitFlag,
				textY + textBlockHeight / 2,
				0, -1, 3);
		if (animOffset != -1) {
			int maxStrWidth = 0;
			// Takes the line count from strSizes[0] and reads the even entries from index 2 as
			// line widths, to place the icon left of the widest line.
			for (int i = 0, index = 2; i < strSizes[0]; i++, index += 2) {
				if (strSizes[index] > maxStrWidth)
					maxStrWidth = strSizes[index];
			}
			int arrowLeftX = textMiddle - maxStrWidth / 2 - 16 + exitFlag;
			// An icon x below 8 is placed at 10.
			if (arrowLeftX < (10 - 2))
				arrowLeftX =10;
			sprites[10].drawCellParts(animOffset, arrowLeftX, textY + textBlockHeight / 2, 0);
		}
		// exitFlag shifts the text right and shrinks by comboCount each frame, so the block slides
		// left until the offset reaches 0 and both values reset.
		exitFlag -= comboCount;
		if (exitFlag <= 0) {
			exitFlag = 0;
			comboCount = 0;
		}
	}

	private static void showMessage(int textId, boolean resume) {
		pushState();
		messageTextId = textId;
		messageResume = resume;
		setState(24);
		// Marks the screen dirty so the first paint draws it.
		screenDirty = -1;
	}

	// Redraws the message screen into the back buffer only when it is marked dirty.
	private static void paintMessage(Graphics gfx) {
		if (screenDirty != 0) {
			screenDirty = 0;
			// Draws into the back buffer, which also holds the map tiles, and then shows it with a
			// single copy.
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			drawBar(screenGraphics, 65, 90, -847151431, -843467302, 16777215);
			short[] lines = textFont.wrapLines(getSpriteBytes(messageTextId), 172);
			textFont.setFrame(0);
			textFont.lineSpacing = 4;
			textFont.drawLines(screenGraphics, getSpriteBytes(messageTextId), lines, 88, 90, 0, -1, 3);
			// The extra small-font text appears only once the message has been up for five ticks.
			if (stateTimer >= 5) {
				smallFont.setFrame(0);
				drawSprite(smallFont, screenGraphics, 75, 88, 117, 3);
			}
		}
		// Copies the whole buffer every frame, even when nothing was redrawn.
		gfx.drawImage(backBuffer, 0, 0, 0);
	}

	private static void updateMessage() {
		// Runs saveGame(true) once, on the first tick, and only when the message was opened
		// with resume set.
		if (stateTimer == 1 && messageResume) {
			messageResume = false;
			saveGame(true);
		}
		// Input is ignored for the first five ticks; tick 5 forces a repaint so the extra text
		// appears.
		if (stateTimer < 5) {
			return;
		}
		if (stateTimer == 5) {
			screenDirty = -1;
		}
		// Any key outside bits 0x400000 and 0x200000 closes the message, as does passing 60 ticks.
		if (inputFlags != 0 && (inputFlags & 0x400000) == 0 && (inputFlags & 0x200000) == 0 || stateTimer > 60) {
			screenDirty = -1;
			popState();
		}
	}

	private static void drawHint(Graphics gfx) {
		if (hintHidden) {
			return;
		}
		// The hint uses the actor's second message id, and a negative id shows no hint.
		if (heroState.messageIds[1] >= 0) {
			byte[] text = getSpriteBytes(heroState.messageIds[1]);
			short[] lines = smallFont.wrapLines(text, 156);
			// Line spacing is shared font state, so it is saved here and restored after drawing.
			int savedSpacing = smallFont.lineSpacing;
			smallFont.lineSpacing = 4;
			// Reserves one line more than the text has, for padding; two lines of height 10 with
			// spacing 4 give 3 * 10 + 3 * 4 = 42.
			int boxHeight = smallFont.getLineHeight() * (lines[0] + 1) + smallFont.lineSpacing * (lines[0] + 1);
			smallFont.setFrame(4);
			gfx.setColor(16777215);
			gfx.fillRect(14, 28, 160, boxHeight);
			gfx.setColor(16711680);
			gfx.drawRect(14, 28, 160, boxHeight);
			sprites[10].drawCellParts(gfx, 75, 14, 28 + boxHeight / 2, 0);
			smallFont.drawWrappedLines(text, lines, 94, 28 + boxHeight / 2, 0, -1, 3);
			// The hint target is signalled on every frame the box is drawn.
			Actor.hintTarget.onEvent(1, 0, 0);
			smallFont.lineSpacing = savedSpacing;
		}
	}

	private static void drawLabelBanner(Graphics gfx, int textId) {
		// Band from y 66 to 116, drawn before the icon and text so they lie on top of it.
		fillBlendRect(gfx, 0, 66, 176, 50, 16711680, 15967766);
		sprites[9].drawCellParts(17, 8, 104, 0);
		textFont.setFrame(0);
		short[] lines = textFont.wrapLines(getSpriteBytes(textId), 130);
		textFont.lineSpacing = 2;
		textFont.drawLines(gfx, getSpriteBytes(textId), lines, 98, 91, 0, -1, 3);
		gfx.setColor(16777215);
		// One-pixel lines along the top and bottom edges of the band.
		gfx.fillRect(0, 66, 176, 1);
		gfx.fillRect(0, 116, 176, 1);
	}

	// Fills a rectangle with the start colour of an RGB blend; the blend step is always zero.
	private static void fillBlendRect(Graphics gfx, int x, int y, int width, int height, int fromColor, int toColor) {
		int fromRed = fromColor >> 16;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toRed = toColor >> 16;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		// The rectangle is trimmed so it never extends past 176 by 220.
		if (y + height > 220) {
			height = 220 - y;
		}
		if (x + width > 176) {
			width = 176 - x;
		}
		// The blend factor is 0, so each channel equals the fromColor channel.
		gfx.setColor(fromRed + (toRed - fromRed) * 0 / 110, fromGreen + (toGreen - fromGreen) * 0 / 110,
				fromBlue + (toBlue - fromBlue) * 0 / 110);
		gfx.fillRect(x, y, width, height);
	}

	// Same as fillBlendRect, but for packed ARGB colours.
	private static void fillBlendRectArgb(Graphics gfx, int x, int y, int width, int height, int fromColor, int toColor) {
		// The arithmetic shift keeps the sign of negative colours, but only the low 8 bits of each
		// part count after the shifts below.
		int fromAlpha = fromColor >> 24;
		int fromRed = fromColor >> 16;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toAlpha = toColor >> 24;
		int toRed = toColor >> 16;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		if (y + height > 220) {
			height = 220 - y;
		}
		if (x + width > 176) {
			width = 176 - x;
		}
		// Graphics.setColor(int) ignores the top byte, so only the RGB part reaches the fill.
		gfx.setColor(fromAlpha + (toAlpha - fromAlpha) * 0 / 88 << 24 | fromRed + (toRed - fromRed) * 0 / 88 << 16
				| fromGreen + (toGreen - fromGreen) * 0 / 88 << 8 | fromBlue + (toBlue - fromBlue) * 0 / 88);
		gfx.fillRect(x, y, width, height);
	}

	// Full-width bar with a one-pixel border line above and below.
	private static void drawBar(Graphics gfx, int y, int height, int fromColor, int toColor, int borderColor) {
		fillBlendRectArgb(gfx, 0, y, 176, height, fromColor, toColor);
		gfx.setColor(borderColor);
		// Borders sit just outside the filled area, at y - 1 and y + height.
		gfx.fillRect(0, y - 1, 176, 1);
		gfx.fillRect(0, y + height, 176, 1);
	}

	private static void finishPages() {
		setControlMode(0);
		stopSound();
		// A hero target of kind 15 and variant 33 takes priority over the level type when choosing
		// the next mode.
		if (player.target != null && player.target.kind == 15 && player.target.variant == 33) {
			playSound(24);
		} else if (difficultyTable[currentLevel] == 2) {
			playSound(18);
		} else if (difficultyTable[currentLevel] == 1) {
			playSound(20);
		} else {
			playSound(23);
		}
		updateActors();
		// Mode 110 calls advanceStep until letterbox reaches 16, instead of calling startMode.
		if (controlMode == 110) {
			while (letterbox < 16) {
				updateCutscene();
			}
		} else {
			updateAllScripts();
		}
	}

	private static void updatePages() {
		// Either key group advances one page per update.
		if ((inputFlags & 0x408000) != 0 || (inputFlags & Actor.K_FIRE) != 0) {
			pageIndex++;
		}
		// Stepping past the last page ends the sequence, and the skip keys end it from any page
		// except the last.
		if (pageIndex > pageLayouts[currentLevel].length - 1
				|| (inputFlags & 0x810000) != 0 && pageIndex != pageLayouts[currentLevel].length - 1) {
			finishPages();
		}
	}

	private static void paintPages(Graphics gfx) {
		if (pageLayouts[currentLevel].length > 1) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			// The last page gets a different right soft key label.
			if (pageIndex == pageLayouts[currentLevel].length - 1) {
				drawHints(gfx, 62, 66);
			} else {
				drawHints(gfx, 62, 63);
			}
			textFont.setFrame(0);
			drawBar(gfx, 17, 20, -3004672, -181746, 16777215);
			textFont.drawText(getSpriteBytes(pageLayouts[currentLevel][0]), 88, 27, 3);
			short[] lines = textFont.wrapLines(getSpriteBytes(pageLayouts[currentLevel][pageIndex]), 166);
			textFont.lineSpacing = 5;
			// Line heights plus spacing between lines; text taller than 148 pixels scrolls instead
			// of being centred.
			int textHeight = textFont.getLineHeight() * lines[0] + textFont.lineSpacing * (lines[0] - 1);
			if (textHeight > 148) {
				// Text taller than the page scrolls upwards and restarts from the bottom.
				drawBar(gfx, 42, 158, -847151431, -843467302, 16777215);
				gfx.setClip(0, 43, 176, 156);
				// scrollY falls by one per frame until the text has moved 37 pixels past its own
				// height, then restarts at 116; the value -999 forces a restart. A 200-pixel text
				// runs from 116 down to -163.
				if (scrollY > 37 - textHeight && scrollY != -999) {
					scrollY--;
				} else {
					scrollY = 116;
				}
				textFont.drawLines(gfx, getSpriteBytes(pageLayouts[currentLevel][pageIndex]), lines, 88, scrollY, 0, -1, 17);
				gfx.setClip(0, 0, 176, 220);
				return;
			}
			// Centres a bar 10 pixels taller than the text; a 100-pixel text gives a bar at y 55
			// that is 110 pixels tall.
			drawBar(gfx, 220 - textHeight - 10 >> 1, textHeight + 10, -847151431, -843467302, 16777215);
			textFont.drawLines(gfx, getSpriteBytes(pageLayouts[currentLevel][pageIndex]), lines, 88, 110, 0, -1, 3);
		}
	}

	// Loads the level's tile map and, if the level has one, appends its extension map on the right.
	private static void loadLevelMaps() {
		byte[] header = loadResource(currentLevel + 16);
		// Width and height are 16-bit little-endian values at the start of the header resource.
		mapWidthTiles = (short) ((header[0] & 0xff) + ((header[1] & 0xff) << 8));
		mapHeightTiles = (short) ((header[2] & 0xff) + ((header[3] & 0xff) << 8));
		bufferSize = mapWidthTiles * mapHeightTiles;
		System.gc();
		mapBytes = loadResource(currentLevel);
		// The extension map supplies mapHeightTiles rows, so it is read at the main map's height,
		// whatever its own header says.
		if (levelFlags[currentLevel] != -1) {
			byte[] extHeader = loadResource(levelFlags[currentLevel] + 16);
			extWidthTiles = (short) ((extHeader[0] & 0xff) + ((extHeader[1] & 0xff) << 8));
			extHeightTiles = (short) ((extHeader[2] & 0xff) + ((extHeader[3] & 0xff) << 8));
			System.gc();
			extMapBytes = loadResource(levelFlags[currentLevel]);
			mapWidthTiles += extWidthTiles;
			bufferSize = mapWidthTiles * mapHeightTiles;
			byte[] merged = new byte[bufferSize];
			// Copies row by row into a buffer whose rows are wider; with a main width of 20 and an
			// extension width of 10, main tile (5, 2) moves from index 45 to 65.
			for (int x = 0; x < mapWidthTiles - extWidthTiles; x++) {
				for (int y = 0; y < mapHeightTiles; y++) {
					merged[x + y * mapWidthTiles] = mapBytes[x + y * (mapWidthTiles - extWidthTiles)];
				}
			}
			for (int x = mapWidthTiles - extWidthTiles; x < mapWidthTiles; x++) {
				for (int y = 0; y < mapHeightTiles; y++) {
					// Extension column x maps to column x - 20 of the extension rows; tile (25, 2)
					// comes from extMapBytes[5 + 20].
					merged[x + y * mapWidthTiles] = extMapBytes[x - mapWidthTiles + extWidthTiles + y * extWidthTiles];
				}
			}
			mapBytes = merged;
		}
		// Sized from the extension fields, which keep their last values when the level has no
		// extension.
		extBuffer = new byte[extWidthTiles * extHeightTiles];
		levelData = loadResource(currentLevel + 32);
		if (levelFlags[currentLevel] != -1) {
			backupBytes = loadResource(levelFlags[currentLevel] + 32);
		}
		// Resource ids are the level index plus a base per kind: 0 for tiles, 16 for the header,
		// 32 for layer data and 48 for event data.
		mapLayout = loadResource(currentLevel + 48);
	}
	/*
	 * Holds the game's shared state in static fields and drives level loading and several full-screen
	 * modes on a 176 by 220 canvas. spawnObjects reads the byte records in levelData and turns each
	 * record kind into one of these: tiles, warp entries, the player, or actors that are registered
	 * and sorted into per-type groups. After the records it restores or saves a snapshot and
	 * re-centres the camera on the player. The message, intro and shop routines draw into the
	 * off-screen backBuffer through screenGraphics and then copy that buffer to the screen. Their update
	 * routines advance screenTimer and read inputFlags to pick the next state through setState.
	 */

	/**
	 * Non-zero means backBuffer must be rebuilt before it is copied; paintMessageScreen sets it
	 * back to 0 after rebuilding.
	 */
	public static int bufferDirty;

	public static int adaptiveFps;

	public static int adaptiveUps;

	public static boolean running;

	public static int frameDuration;



	public static int cameraSpeed;

	public static byte[] textData;

	public static int tempA;

	public static int tempB;

	public static int tempC;


	public static int gameTimer;

	public static int score;

	public static int lives;

	public static int menuSelection;

	public static int screenTimer;

	public static Actor player;

	public static int levelProgress;


	public static boolean restorePosition;

	public static int savedX;

	public static int savedY;

	public static int savedFacing;




	/**
	 * Counted while spawning: one for each kind 3 record plus params[18] of each kind 7 actor.
	 */
	public static int targetCount;

	public static int maxObjectId;

	/**
	 * Added to each record's local id. It is 0 after a full reset or respawn; otherwise it is the
	 * highest id from the previous pass, so local id 3 after a pass that reached 40 becomes 43.
	 */
	public static int idOffset;

	public static int messageId;

	public static boolean confirmPending;




















	public static short[] tileIndices;




	public static short retryCount;

	/**
	 * Reads the level's object records and creates the actors they describe.
	 * Each record holds a field count, a kind, an id, a position, the parameters
	 * and a list of points.
	 */
	private static void spawnObjects(boolean respawn, boolean spawnWrapped, int tileOffset, boolean fullReset)
	{
		// Read cursor into levelData. Every multi-byte field is a little-endian 16-bit value, so
		// the bytes 0x34 0x12 read as 0x1234.
		int pos = 0;
		targetCount = 0;
		// Holds up to 22 parameters per record; slots past the record's own count are zeroed each
		// time, so values from an earlier record never carry over.
		int[] params = new int[22];
		// Points are stored as triples of shorts, so this holds up to 20 points.
		int[] points = new int[60];
		if (fullReset)
		{
			clearAllLists();
			// runtime spawns get ids past the record ids, the same on every load, so a snapshot finds them again
			Actor.nextId = 10000;
		}
		// Ids restart from the record values on a full reset or respawn; otherwise they are
		// shifted past the highest id from the previous pass.
		if (fullReset || respawn)
		{
			maxObjectId = 0;
		}
		idOffset = maxObjectId;
		Actor.warpCount = 0;
		resetEffects(true);
		Actor.active = false;
		while (pos < levelData.length)
		{
			// Record layout: a field count, then kind, local id, x and y, then count minus 4
			// parameters, then a point count and three shorts per point.
			int length = levelData[pos++] & 0xff;
			short kind = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			short localId;
			short id = (short) ((localId = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8))) + idOffset);
			short rawX = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			short y = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			if (maxObjectId < id)
			{
				maxObjectId = id;
			}
			// Shifts the record by whole 16-pixel tiles; rawX 20 with tileOffset 2 gives 52.
			short x = (short) (rawX + tileOffset * 16);
			int index;
			// The four header fields (kind, id, x, y) are part of the count, so a count of 7
			// yields 3 parameters.
			for (index = 0; index < length - 4; index++)
			{
				params[index] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			}
			while (index < 22)
			{
				params[index++] = 0;
			}
			short pointCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			// Consumes pointCount triples, e.g. a count of 2 reads 6 shorts, which keeps pos
			// aligned for the next record.
			for (int pointIndex = 0; pointIndex < pointCount * 3; pointIndex++)
			{
				points[pointIndex] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			}
			switch (kind)
			{
				// Tiles are placed on a first load whenever params[2] is not negative. On a
				// respawn they are placed only when spawnWrapped is set, and a copy past the map's
				// right edge is also placed one map width to the left: with extWidthTiles 100, x 1610
				// also places at x 10.
				case 0:
					if (!respawn)
					{
						if (params[2] >= 0)
						{
							placeTiles(params[0], params[1], params[2], x, y);
						}
						continue;
					}
					if (spawnWrapped)
					{
						if (params[2] >= 0)
						{
							placeTiles(params[0], params[1], params[2], x, y);
						}
						if (x >= extWidthTiles * 16 && params[2] >= 0)
						{
							placeTiles(params[0], params[1], params[2], x - extWidthTiles * 16, y);
						}
					}
					continue;
				// Same first-load and wrapped-respawn rule as kind 0, applied to spawnArea.
				case 1:
					if (!respawn)
					{
						spawnArea(x, y, id, params);
						continue;
					}
					if (spawnWrapped)
					{
						spawnArea(x, y, id, params);
						if (x >= extWidthTiles * 16)
						{
							spawnArea(x - extWidthTiles * 16, y, id, params);
						}
					}
					continue;
				// The player is built only on a first load. levelPlayerTypes[currentLevel] chooses
				// the setup: 1 gives argument 5 with no companion and variant 0. 2 gives argument
				// 6 plus a type 14 companion at the start point. 0 gives argument 5 with variant
				// 1.
				case 2:
					if (!respawn)
					{
						if (difficultyTable[currentLevel] == 1)
						{
							player = new Actor((byte) 2, new int[]{0}, 5, 0, 0, id);
							Actor.companion = null;
							player.variant = 0;
						}
						else if (difficultyTable[currentLevel] == 2)
						{
							player = new Actor((byte) 2, new int[]{0}, 6, 0, 0, id);
							Actor.companion = new Actor((byte) 14, new int[]{2, 0, -1, 50}, 25, x, y, ++Actor.nextId);
							addActor(Actor.companion);
							addToGroup(Actor.companion, doorList);
							Actor.companion.flags |= 0x40000;
							player.variant = 0;
						}
						else if (difficultyTable[currentLevel] == 0)
						{
							player = new Actor((byte) 2, new int[]{0}, 5, 0, 0, id);
							Actor.companion = null;
							player.variant = 1;
						}
						// Resets the shared player-related statics in Actor so that no reference
						// from the previous level survives into this one.
						Actor.playerActor = player;
						Actor.controlMode = Actor.defaultControlMode;
						Actor.activeCompanion = Actor.companion;
						player.setAction(0);
						addActor(player);
						Actor.startPoint = player.getPoint(0, 0);
						Actor.stepCounter = 0;
						Actor.tickCounter = 0;
						player.target = null;
						player.heldItem = null;
						Actor.grabbed = null;
						Actor.touchedActor = null;
						Actor.platformActor = null;
						Actor.indicator = new Actor((byte) 17, new int[]{10, 37, 7, 0, -1}, 10, 0, 0, ++Actor.nextId);
						Actor.indicator.flags |= 0x40000;
						insertActor(Actor.indicator, (byte) 7);
						// Positions are 8-bit fixed point, so tile-space x 30 becomes 7680.
						player.posX = x << 8;
						player.posY = y << 8;
						player.setFacing(params[0]);
						Actor.spawnParam = params[1];
						// powerState starts at 1 only in game mode 3, otherwise at 0.
						if (Actor.gameMode == 3)
						{
							player.powerState = 1;
						}
						else
						{
							player.powerState = 0;
						}
						centerCamera(player);
					}
					continue;
				case 3:
					{
						Actor actor;
						addToGroup(actor = new Actor((byte) 3, params, params[2], x, y, id), enemies);
						actor.setAction(5);
						addActor(actor);
						targetCount++;
						continue;
					}
				case 4:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 4, params, 11, x, y, id));
						addToGroup(actor, decorations);
						continue;
					}
				// Appends a warp entry whose target is offset by params[0] and params[1]. Addition
				// binds tighter than the shift, so x 10 with params[0] 5 stores 3840.
				case 5:
					Actor.warpIds[Actor.warpCount] = id;
					Actor.warpX[Actor.warpCount] = x << 8;
					Actor.warpY[Actor.warpCount] = y << 8;
					Actor.warpTargetX[Actor.warpCount] = x + params[0] << 8;
					Actor.warpTargetY[Actor.warpCount] = y + params[1] << 8;
					Actor.warpCount++;
					continue;
				// From this kind on, the record kind and the actor type byte differ; kind 6
				// creates type 5, and kinds 28 and 29 create types 30 and 31.
				case 6:
					{
						Actor actor;
						insertActor(actor = new Actor((byte) 5, params, 10, x, y, id), (byte) 7);
						continue;
					}
				case 7:
					{
						Actor actor;
						addToGroup(actor = new Actor((byte) 6, params, params[2], x, y, id), projectiles);
						addActor(actor);
						// Reads params[18] from the constructed actor's own params rather than
						// from the local array.
						targetCount += actor.params[18];
						continue;
					}
				case 8:
					{
						Actor actor;
						insertActor(actor = new Actor((byte) 7, params, -1, x, y, id), (byte) 2);
						continue;
					}
				case 9:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 8, params, params[0], x, y, id));
						continue;
					}
				case 10:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 10, params, params[0], x, y, id));
						addToGroup(actor, coinList);
						continue;
					}
				// Background actors are added only on a first load, never on a respawn.
				case 11:
					if (!respawn)
					{
						addBody(new Actor((byte) 11, params, -1, x, y, id));
					}
					continue;
				case 12:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 12, params, params[0], x, y, id));
						addToGroup(actor, idleActors);
						continue;
					}
				case 13:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 14, params, 25, x, y, id));
						addToGroup(actor, doorList);
						continue;
					}
				case 14:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 15, params, params[0], x, y, id));
						addToGroup(actor, chests);
						continue;
					}
				case 15:
					{
						Actor actor;
						// The layer is taken from the actor's params[9] after construction.
						insertActor(actor = new Actor((byte) 16, params, params[0], x, y, id), (byte) actor.params[9]);
						addToGroup(actor, crateList);
						continue;
					}
				case 16:
					{
						Actor actor;
						insertActor(actor = new Actor((byte) 17, params, params[0], x, y, id), (byte) params[2]);
						continue;
					}
				case 17:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 18, params, params[0], x, y, id));
						continue;
					}
				case 18:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 19, params, 25, x, y, id));
						addToGroup(actor, pipeList);
						continue;
					}
				case 19:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 20, params, 25, x, y, id));
						continue;
					}
				case 20:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 21, params, 33, x, y, id));
						boss = actor;
						continue;
					}
				case 21:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 22, params, params[0], x, y, id));
						addToGroup(actor, bridgeList);
						continue;
					}
				case 22:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 23, params, 35, x, y, id));
						addToGroup(actor, blocks);
						continue;
					}
				case 23:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 24, params, 36, x, y, id));
						bossUnit = actor;
						continue;
					}
				case 24:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 25, params, 37, x, y, id));
						addToGroup(actor, boxList);
						continue;
					}
				case 25:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 26, params, 37, x, y, id));
						addToGroup(actor, decorations2);
						continue;
					}
				case 26:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 27, params, 38, x, y, id));
						focusActor = actor;
						continue;
					}
				case 27:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 28, params, 38, x, y, id));
						continue;
					}
				case 28:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 30, params, params[0], x, y, id));
						chestUnit = actor;
						continue;
					}
				case 29:
					{
						Actor actor;
						addActor(actor = new Actor((byte) 31, params, params[0], x, y, id));
						altarUnit = actor;
						continue;
					}
				// Kinds 100 to 109 become event actors whose type byte equals the kind.
				case 100:
					addEventActor(new Actor((byte) 100, params, -1, x, y, id));
					continue;
				case 101:
					addEventActor(new Actor((byte) 101, params, -1, x, y, id));
					continue;
				case 102:
					addEventActor(new Actor((byte) 102, params, -1, x, y, id));
					continue;
				case 103:
					addEventActor(new Actor((byte) 103, params, -1, x, y, id));
					continue;
				case 104:
					addEventActor(new Actor((byte) 104, params, -1, x, y, id));
					continue;
				case 105:
					addEventActor(new Actor((byte) 105, params, -1, x, y, id));
					continue;
				case 106:
					addEventActor(new Actor((byte) 106, params, -1, x, y, id));
					continue;
				case 107:
					addEventActor(new Actor((byte) 107, params, -1, x, y, id));
					continue;
				case 108:
					addEventActor(new Actor((byte) 108, params, -1, x, y, id));
					continue;
				case 109:
					addEventActor(new Actor((byte) 109, params, -1, x, y, id));
					continue;
				// Unknown kinds create nothing; their bytes were already consumed, so parsing
				// stays aligned.
				default:
					continue;
			}
		}
		// The snapshot is applied after every record has spawned, so the restored state overwrites
		// the fresh actors; restorePosition is cleared so the saved coordinates are not applied on
		// top of it.
		if (resumingMap)
		{
			applySaveData(extraSaveBytes);
			restorePosition = false;
			restoreScores();
		}
		// Walks all 706 actor slots so postLoad runs on every registered actor, including any
		// state restored from the snapshot.
		for (int slot = 0; slot < 706; slot++)
		{
			Actor actor;
			if ((actor = allActors[slot]) != null)
			{
				actor.postLoad();
			}
		}
		buildSpatialGrid();
		resumingMap = false;
		if (!respawn)
		{
			// initPlayer runs only on a first load, because on a respawn no new player was built.
			player.initPlayer();
			centerCamera(player);
		}
		// Applied after initPlayer, so the saved position and facing win over the spawn point.
		if (restorePosition)
		{
			player.posX = savedX;
			player.posY = savedY;
			player.setFacing(savedFacing);
			restorePosition = false;
			centerCamera(player);
		}
		// Saving comes last, so the snapshot captures the fully set-up level.
		if (enteringMap)
		{
			saveSnapshot();
			enteringMap = false;
		}
		if (!respawn)
		{
			cameraTarget = player;
			followMode = 0;
			cursorPos = 0;
			alphaLevel = 0;
		}
	}

	private static void clearTileTables()
	{
		tileFlags = null;
		tileIndices = null;
	}

	public static void saveSnapshot()
	{
		// Stores the level number together with the snapshot bytes; saveGame writes both.
		extraFlag = (byte) currentLevel;
		extraSaveBytes = buildSaveData();
		saveScores();
	}

	/**
	 * Switches to state 4 with menu mode 11 and restarts the screen timer; both dirty flags are
	 * set to -1 to force a full repaint.
	 */
	public static void showFailMessage(int id)
	{
		messageId = id;
		setState(4);
		menuSelection = -1;
		setControlMode(11);
		screenTimer = 0;
		bufferDirty = -1;
		screenDirty = -1;
	}

	private static void updateMessageScreen()
	{
		// The sound starts on the fifth tick, and keys are ignored until the seventh.
		screenTimer++;
		if (screenTimer == 5)
		{
			stopSound();
			playSound(19);
		}
		// any key other than the two soft keys restarts the level
		if (screenTimer > 6 && inputFlags != 0 && (inputFlags & 0x400000) == 0 && (inputFlags & 0x200000) == 0)
		{
			// Counts the retry and sets resumingMap, so the reload restores the saved snapshot
			// instead of a fresh level; state 10 then takes over.
			retryCount++;
			resumingMap = true;
			enteringMap = false;
			loadMapTitle();
			reachedCheckpoint = -1;
			setState(10);
			stateTimer = 0;
			screenDirty = -1;
			bufferDirty = -1;
		}
	}

	private static void paintMessageScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		// The buffer is rebuilt only once per request. It holds a black screen with a band bounded
		// by red lines at rows 69 and 150.
		if (bufferDirty != 0)
		{
			bufferDirty = 0;
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 70, 176, 80);
			screenGraphics.setColor(16711680);
			screenGraphics.drawLine(0, 69, 176, 69);
			screenGraphics.drawLine(0, 150, 176, 150);
			SpriteFont.setGraphics(screenGraphics);
			// Message 70 also draws text 69 as a heading and moves the body to y 111; other
			// messages put the body at y 100.
			if (messageId == 70)
			{
				textFont.setFrame(1);
				textFont.drawText(getSpriteBytes(69), 88, 79, 3);
			}
			textFont.setFrame(0);
			byte[] text = getSpriteBytes(messageId);
			short[] lines = textFont.wrapLines(text, 172);
			textFont.drawWrappedLines(text, lines, 88, 110 + (messageId == 70 ? 1 : -10), 0, -1, 3);
		}
		graphics.drawImage(backBuffer, 0, 0, 0);
		SpriteFont.setGraphics(graphics);
		// The prompt blinks with animFrame: palette 0 for frames 0 to 3 of every 8, palette 1 for
		// 4 to 7. It is drawn straight to the screen, so it updates without a rebuild.
		smallFont.setFrame(animTick % 8 < 4 ? 0 : 1);
		smallFont.drawText(getSpriteBytes(75), 88, 220 - (messageId == 70 ? 29 : 23), 3);
	}

	private static void paintIntroScreen(Graphics graphics)
	{
		if (bufferDirty != 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			byte[] text;
			// The second page shows only text 364. The first shows sprite 41 (or black if it is
			// not loaded), a banner with title text 77 and body text 78.
			if (introShown)
			{
				text = getSpriteBytes(364);
			}
			else
			{
				if (sprites[41] != null)
				{
					sprites[41].setFrame(1);
					sprites[41].drawCellParts(screenGraphics, 0, 88, 120, 0);
				}
				else
				{
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 220);
				}
				text = getSpriteBytes(78);
				drawBar(screenGraphics, 8, 20, -3004672, -181746, 16777215);
				textFont.setFrame(0);
				textFont.drawText(getSpriteBytes(77), 88, 18, 3);
			}
			drawBar(screenGraphics, 30, 160, -847151431, -843467302, 16777215);
			short[] lines = textFont.wrapLines(text, 172);
			textFont.setFrame(0);
			textFont.lineSpacing = 4;
			textFont.drawLines(screenGraphics, text, lines, 88, 110, 0, -1, 3);
			// The key prompt appears only from tick 30 on, the same tick at which
			// updateIntroScreen requests a rebuild.
			if (screenTimer >= 30)
			{
				smallFont.setFrame(0);
				drawSprite(smallFont, screenGraphics, 75, 88, 198, 3);
			}
		}
		graphics.drawImage(backBuffer, 0, 0, 0);
	}

	private static void updateIntroScreen()
	{
		screenTimer++;
		if (screenTimer == 30)
		{
			bufferDirty = -1;
		}
		// Keys are accepted from tick 30 on. With stored data, the first press shows the second
		// intro page and restarts its timer.
		if (screenTimer >= 30 && inputFlags != 0 && (inputFlags & 0x400000) == 0 && (inputFlags & 0x200000) == 0)
		{
			if (!introShown && OverlayMenu.hasData())
			{
				introShown = true;
				screenTimer = 0;
				bufferDirty = -1;
				return;
			}
			// titleMenu is loaded before leaving the intro. With stored data, dialog 67 opens in
			// state 2; otherwise progress is reset and state 11 follows.
			loadMenu(titleMenu, 1);
			setState(2);
			if (OverlayMenu.hasData())
			{
				releaseSprites();
				handleCommand(67);
				return;
			}
			pushState();
			setState(11);
		}
	}

	private static void paintShop(Graphics graphics)
	{
		// The whole shop is repainted into backBuffer on every call, with the background made of
		// sprite 34 frames 0 and 1.
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(4899);
		screenGraphics.fillRect(0, 0, 176, 220);
		SpriteFont.setGraphics(screenGraphics);
		sprites[34].drawCellParts(0, 88, 220, 0);
		sprites[34].drawCellParts(1, 88, 220, 0);
		drawShopItem(true);
		if (completedFlags[currentLevel2] == 1)
		{
			textFont.drawText(getSpriteBytes(389), 88, 193, 1);
		}
		switch (phaseId)
		{
			case 0:
				screenGraphics.setClip(0, 0, 176, 148);
				drawBossActor(screenGraphics);
				drawPlayer(screenGraphics);
				// Items 0 and 11 show the shopPreview actor instead of stat bars.
				if (currentLevel2 != 0 && currentLevel2 != 11)
				{
					drawNpc(screenGraphics);
				}
				screenGraphics.setClip(0, 0, 176, 220);
				if (currentLevel2 == 0 || currentLevel2 == 11)
				{
					cursorActor.draw(screenGraphics);
				}
				// cursorBlink moves the cursor between x 58 and x 62.
				if (flagWon)
				{
					drawHints(screenGraphics, 58, 66);
					break;
				}
				drawHints(screenGraphics, 62, 66);
				break;
			case 1:
				drawBossActor(screenGraphics);
				break;
			case 2:
				{
					drawBossActor(screenGraphics);
					short[] lines = smallFont.wrapLines(getSpriteBytes(401), 140);
					int left = 0;
					int top = 0;
					int boxWidth;
					int boxHeight;
					// Text that wraps uses a fixed width of 142 and 25 pixels per line, so 3 lines
					// give a 75-pixel box; a single line is sized to its own text width.
					if (lines[0] > 1)
					{
						boxWidth = 142;
						boxHeight = 25 * lines[0];
					}
					else
					{
						boxWidth = smallFont.getTextWidth(getSpriteBytes(401));
						boxHeight = 25;
					}
					bossActor.paintMessage(screenGraphics, 401, boxWidth, boxHeight);
					break;
				}
			case 3:
				// not enough money for the selected item
				if (coinsEarned < keyMap[currentLevel2][10])
				{
					fillBlendRectArgb(screenGraphics, 0, 100, 176, 60, -847151431, -843467302);
					textFont.setFrame(1);
					short[] lines = textFont.wrapLines(getSpriteBytes(397), 146);
					textFont.drawWrappedLines(getSpriteBytes(397), lines, 88, 120, 0, -1, 1);
					drawHints(screenGraphics, 58, 66);
					break;
				}
				// An owned item opens a confirmation with texts 391, 394 and 393 and marks the
				// screen for repaint.
				if (completedFlags[currentLevel2] == 1)
				{
					screenDirty = -1;
					confirmPending = true;
					showDialog(391, 394, 393);
				}
				break;
			case 4:
				{
					textFont.setFrame(0);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(3, 1, 170, 129);
					screenGraphics.setColor(-138846);
					screenGraphics.fillRect(5, 3, 166, 125);
					screenGraphics.setColor(0);
					screenGraphics.drawRect(8, 62, 160, 63);
					if (currentLevel2 != 0 && currentLevel2 != 11)
					{
						textFont.drawText(getSpriteBytes(398), 21, 55, 20);
						textFont.drawText(getSpriteBytes(399), 21, 67, 20);
						textFont.drawText(getSpriteBytes(400), 21, 79, 20);
						// Each row reads the value pair at 4+2·row and 5+2·row, scaled by 55/100,
						// so 80 becomes a 44-pixel bar. The green bar is drawn over the red one,
						// and rows sit 12 pixels apart from y 55.
						for (int row = 0; row < 3; row++)
						{
							screenGraphics.setColor(0);
							screenGraphics.drawRect(70, 55 + row * 12, 85, 7);
							screenGraphics.setColor(16711680);
							int maxStat;
							int maxWidth = (maxStat = keyMap[currentLevel2][4 + row * 2]) * 55 / 100;
							screenGraphics.fillRect(71, 55 + row * 12 + 1, maxWidth, 6);
							screenGraphics.setColor(65280);
							int stat;
							int statWidth = (stat = keyMap[currentLevel2][5 + row * 2]) * 55 / 100;
							screenGraphics.fillRect(71, 55 + row * 12 + 1, statWidth, 6);
						}
					}
					else
					{
						textFont.drawText(getSpriteBytes(402), 21, 67, 20);
						screenGraphics.setColor(0);
						screenGraphics.drawRect(70, 67, 85, 7);
						screenGraphics.setColor(16711680);
						int barValue = 0;
						screenGraphics.fillRect(71, 68, 8, 6);
						screenGraphics.setColor(65280);
					}
					textFont.setFrame(0);
					short[] lines = textFont.wrapLines(getSpriteBytes(keyMap[currentLevel2][1]), 150);
					textFont.drawLines(screenGraphics, getSpriteBytes(keyMap[currentLevel2][1]), lines, 88, 183, 0, -1, 3);
					drawPlayer(screenGraphics);
					drawShopItem(false);
					if (completedFlags[currentLevel2] == 1)
					{
						textFont.drawText(getSpriteBytes(403), 88, 193, 1);
					}
					textFont.drawText(getSpriteBytes(404), 88, 192, 1);
					break;
				}
			default:
				break;
		}
		// Points SpriteFont back at the screen graphics before the buffer is copied out.
		SpriteFont.setGraphics(graphics);
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(backBuffer, 0, 0, 0);
	}
	/*
	 * Runs a menu for picking entries and the staged loading before it, and keeps the actor lists that
	 * the update and draw passes share. updateStage builds the menu one step per call and ends in
	 * state 13. From then on updateMenu reads inputFlags and moves the four menu actors through
	 * phaseId, and the draw helpers render them using camera offsets and fixed-point positions. During
	 * play, insertActor, addEventActor and addBody fill shared arrays. updateActors steps every actor,
	 * removes dead ones and holds back new ones until its loop ends. drawActors then sorts the actors
	 * and draws them between map tiles.
	 */
	/**
	 * 游戏主画布类，继承自 Canvas 并实现 Runnable。
	 */
    /**
     * menuFlags, menuCursor and the loader fields below are shared state. Of them, only titleMenu
     * and menuCursor are read here, both passed to loadMenu when flagWon is set.
     */
    public static int[] menuFlags;
    public static short offsetTable[];
    public static byte dataTable[];
    public static int counter;
    public static int step;
    public static int delay;
    public static int offset;
    public static int mode;
    public static int total;
    public static int limit;
    public static int index;
    public static int amount;

    /**
     * Shared marker value with no reads or writes in the methods shown.
     */
    public static int marker;



    /** 是否推迟添加对象 */
    public static boolean deferAdds;


    /**
     * 更新菜单界面状态，处理条目切换、确认和返回等逻辑。
     */
    private static void updateMenu()
    {
        // Both flags are sampled before refreshAnimation runs, so each one says whether the
        // previous animation had already finished when this frame began.
        boolean playerAnimEnd, npcAnimEnd;
        switch (phaseId)
        {
            // Phase 0 is normal browsing. Phases 1 and 2 play the boss animation when the menu
            // opens, phase 3 waits after a selection, and phase 4 is a separate idle view.
            case 0:
                // 记录玩家和NPC当前动画是否播放结束
                playerAnimEnd = playerActor.isSequenceEnd();
                npcAnimEnd = npcActor.isSequenceEnd();

                // 刷新玩家与Boss动画
                playerActor.refreshAnimation();
                bossActor.refreshAnimation();

                // 根据当前条目刷新NPC或光标动画
                if(currentLevel2 == 0 || currentLevel2 == 11)
                {
                    // Only entries 0 and 11 show the cursor actor; it plays animation 0 on entry 0
                    // and animation 1 on entry 11.
                    if(currentLevel2 == 0)
                        cursorActor.setAnimation(0);
                    else
                        cursorActor.setAnimation(1);
                    cursorActor.refreshAnimation();
                }
                else
                    npcActor.refreshAnimation();

                // 未配置NPC动画时使用默认动画
                if(keyMap[currentLevel2][11] == -1)
                    npcActor.setAnimation(0);
                else
                {
                    // 玩家处于动画0或1时，根据玩家朝向设置NPC动画
                    if(playerActor.frameX == 0 || playerActor.frameX == 1)
                    {
                        // Column 11 holds two animations per facing. For example, with column 11 =
                        // 4 and facing 1, an idle player (frameX 0 or 1) gives the NPC animation
                        // 7, and any other player animation gives 6.
                        if(npcAnimEnd)
                            npcActor.setAnimation(keyMap[currentLevel2][11
                                                                        + playerActor.facing
                                                                        * 2 + 1]);
                    }
                    else
                    {
                        // 否则切换为对应朝向的NPC动画
                        if(npcAnimEnd
                           && npcActor.frameX != keyMap[currentLevel2][11
                                                                       + playerActor.facing
                                                                       * 2])
                            npcActor.setAnimation(keyMap[currentLevel2][11
                                                                        + playerActor.facing
                                                                        * 2]);
                    }
                }

                // 菜单操作逻辑处理
                if((inputFlags & 0x408000) != 0)
                {
                    // Any bit of mask 0x408000 confirms. The three exits are checked in order:
                    // flagWon, then bonusEnabled, then state 10 with the background reload.
                    if(flagWon)
                    {
                        flagWon = false;
                        loadMenu(titleMenu, menuCursor);
                        setState(2);
                        SpriteFont.clearCache();

                        // These sprites and the four menu actors are only needed by the menu. They
                        // are dropped here after the cache is cleared, and updateStage rebuilds
                        // them the next time the menu is entered.
                        sprites[34] = null;
                        sprites[6] = null;
                        sprites[5] = null;
                        playerActor = null;
                        cursorActor = null;
                        npcActor = null;
                        bossActor = null;
                        return;
                    }
                    // This exit keeps the menu actors, unlike the other two exits, which null
                    // them.
                    if(bonusEnabled)
                    {
                        setState(100);
                        return;
                    }
                    playerActor = null;
                    cursorActor = null;
                    npcActor = null;
                    bossActor = null;
                    setState(10);
                    loadMapTitle();
                    return;
                }
                // 条目切换逻辑，跳过不可用的条目
                if((inputFlags & 0x1010) != 0)
                {
                    // Moving back wraps from 0 to levelCount - 1 and skips entries that
                    // isLevelAvailable rejects. For example, with 12 entries, starting at 0 and
                    // entry 11 unavailable, the result is 10.
                    selectedIndex = -1;
                    playSound(13);
                    currentLevel2--;
                    if(currentLevel2 < 0)
                        currentLevel2 = levelCount - 1;
                    while(!isLevelAvailable(currentLevel2))
                    {
                        currentLevel2--;
                        if(currentLevel2 < 0)
                            currentLevel2 = levelCount - 1;
                    }

                    // After a move the player faces 1 and is placed at the entry's column 15 X,
                    // shifted into 8.8 fixed point. It then plays the entry's column 2 animation
                    // offset by facing.
                    playerActor.facing = 1;
                    playerActor.posX = keyMap[currentLevel2][15] << 8;
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                }
                else if((inputFlags & 0x2040) != 0)
                {
                    // Same as the move above, but forward, wrapping from levelCount - 1 back to 0.
                    selectedIndex = -1;
                    playSound(13);
                    currentLevel2++;
                    if(currentLevel2 > levelCount - 1)
                        currentLevel2 = 0;
                    while(!isLevelAvailable(currentLevel2))
                    {
                        currentLevel2++;
                        if(currentLevel2 > levelCount - 1)
                            currentLevel2 = 0;
                    }

                    playerActor.facing = 1;
                    playerActor.posX = keyMap[currentLevel2][15] << 8;
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                }
                // 条目状态为1时进入阶段3
                if((inputFlags & 0x4020) != 0
                   && completedFlags[currentLevel2] == 1)
                    phaseId = 3;
                // 玩家动画结束后转身并重新播放动画
                if(playerAnimEnd && playerActor.frameX != 0
                   && playerActor.frameX != 1)
                {
                    // When a non-idle animation has finished, the player turns around and goes
                    // idle for a delay of 20. A facing of 0 moves the player to X 111 (28416 >> 8)
                    // unless the entry's column 15 is 120. A facing of 1 moves the player back to
                    // column 15.
                    waitTimer = 20;
                    playerActor.facing = 1 - playerActor.facing;
                    if(playerActor.facing == 0)
                    {
                        if(keyMap[currentLevel2][15] != 120)
                            playerActor.posX = 28416;
                    }
                    else
                        playerActor.posX = keyMap[currentLevel2][15] << 8;
                    playerActor.setAnimation(playerActor.facing);
                }
                // 倒计时等待后恢复正常动画
                if(waitTimer >= 0)
                    waitTimer--;
                // waitTimer is decremented only while it is at least 0, so a value of 20 reaches
                // -1 after 21 frames. From then on the entry animation is set again on every
                // frame.
                if(waitTimer < 0)
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                break;

            // Flag 0x20000 was set on the boss when it was created in updateStage. It is cleared
            // once the first boss animation ends, and the boss moves to X 30 (7680 >> 8) for
            // animation 2.
            case 1:
                // Boss 动画结束后切换到下一段动画并重置位置
                bossActor.refreshAnimation();
                if(bossActor.isSequenceEnd())
                {
                    bossActor.flags = bossActor.flags & ~0x20000;
                    bossActor.setAnimation(2);
                    bossActor.posX = 7680;
                    phaseId = 2;
                }
                break;

            case 2:
                // Boss 动画结束后回到阶段0
                bossActor.refreshAnimation();
                if(bossActor.isSequenceEnd())
                {
                    bossActor.setAnimation(0);
                    phaseId = 0;
                }
                break;

            // The condition groups as (status 1 and enough coins) or no bit of 0x408000. Phase 3
            // therefore returns to phase 0 only on a press of 0x408000 when the entry's status is
            // not 1 or coinsEarned is below its column 10 price.
            case 3:
                // 硬币足够或未按返回键时停留在本阶段
                if(completedFlags[currentLevel2] == 1
                   && coinsEarned >= keyMap[currentLevel2][10]
                   || (inputFlags & 0x408000) == 0)
                    break;
                phaseId = 0;
                break;

            // Plays the same idle and entry-animation cycle as phase 0, but without turning. Bit 1
            // returns to phase 0, and mask 0x4020 on an entry with status 1 goes to phase 3.
            case 4:
                playerAnimEnd = playerActor.isSequenceEnd();
                playerActor.refreshAnimation();
                if(playerAnimEnd)
                {
                    waitTimer = 20;
                    playerActor.setAnimation(playerActor.facing);
                }
                if(waitTimer >= 0)
                    waitTimer--;
                if(waitTimer < 0)
                    playerActor.setAnimation(keyMap[currentLevel2][2]
                                             + playerActor.facing);
                if((inputFlags & 1) != 0)
                    phaseId = 0;
                else if((inputFlags & 0x4020) != 0
                   && completedFlags[currentLevel2] == 1)
                    phaseId = 3;
                break;
        }
    }

    /**
     * 绘制文字说明界面，包括正文、附注文字、提示与进度。
     */
    private static void drawTitle(Graphics graphics)
    {
        // Clears the whole 176 by 220 screen to black before drawing any text.
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
        final int STAGE_DURATION = 7;
        smallFont.setFrame(0);
        smallFont.lineSpacing = 6;

        // lines[0] is used as the line count. For example, 3 lines with a line height of 10 and
        // spacing 6 give text_height 48, which places the second block at Y 73 + 24 + 16 = 113.
        short[] lines = smallFont.wrapLines(mapTitle, 168);
        int text_height = lines[0] * (smallFont.getLineHeight()
                + smallFont.lineSpacing);
        smallFont.drawLines(graphics, mapTitle, lines, 88, 73, 0, -1, 3);

        if(mapSubtitle != null)
        {
            lines = smallFont.wrapLines(mapSubtitle, 168);
            smallFont.drawLines(graphics,
                                mapSubtitle,
                                lines,
                                172,
                                73 + text_height / 2 + 16,
                                0,
                                -1,
                                24);
        }
        // 最后一步时提示文字闪烁
        smallFont.setFrame(0);
        // On the last step (stateTimer 7) the prompt text alternates frames every 7 ticks, a
        // 14-tick cycle. On earlier steps sprite 76 is drawn instead.
        if(stateTimer == STAGE_DURATION)
        {
            smallFont.setFrame(animTick % 14 < 7 ? 0 : 1);
            smallFont.drawText(getSpriteBytes(75), 88, 188, 3);
        }
        else
            drawSprite(smallFont, graphics, 76, 88, 188, 3);

        drawProgress(graphics, 204, stateTimer, STAGE_DURATION);
    }

    /**
     * 按步骤释放与加载界面资源并创建角色。
     */
    private static void updateStage()
    {
        // Each call performs only the step for the current stateTimer and returns, so loading is
        // spread across frames. Steps 4, 5 and values above 8 do nothing.
        switch(stateTimer)
        {
            case 0:
                // 停止声音并释放不需要的精灵
                stopSound();
                SpriteFont.clearCache();
                // Frees sprites 0 to 38, keeping 5 to 11 (player, shadow, cursor and NPC sets),
                // and also frees 45.
                for(int i = 0; i < 39; i++)
                {
                    if((i >= 7 && i < 12) || i == 5 || i == 6)
                        continue;
                    sprites[i] = null;
                }
                sprites[45] = null;

                // 重置摄像机位置与偏移
                camera.posX = 0;
                camera.posY = 0;
                cameraOffsetX = 0;
                viewTop = 0;
                return;

            case 1:
                // 加载 Boss 精灵
                if(sprites[34] == null)
                {
                    // Each load opens a resource index, builds the sprite from an entry, releases
                    // its buffers, and then calls clearResources. The check for null skips this
                    // when the sprite is still cached.
                    loadResourceIndex("/d8", false);
                    sprites[34] = new SpriteFont();
                    sprites[34].load(loadResource(0), 0);
                    sprites[34].buildFrames(0, 0, -1, -1);
                    sprites[34].releaseBuffers();
                    clearResources();
                }
                return;

            case 2:
                // 按角色类型加载主角精灵
                if(difficultyTable[currentLevel] == 2)
                {
                    if(sprites[6] == null)
                    {
                        loadResourceIndex("/d3_1", true);
                        sprites[6] = new SpriteFont();
                        sprites[6].load(loadResource(1), 0);
                        sprites[6].buildFrames(0, 0, -1, -1);
                        sprites[6].releaseBuffers();
                        clearResources();
                    }
                    sprites[6].remapIndex = 0;
                }
                else
                {
                    if(sprites[5] == null)
                    {
                        loadResourceIndex("/d3_1", true);
                        sprites[5] = new SpriteFont();
                        sprites[5].load(loadResource(0), 0);
                        sprites[5].buildFrames(0, 0, -1, -1);
                        sprites[5].releaseBuffers();
                        byte hero5[][] = new byte[2][];
                        for(int i = 0; i < 2; i++)
                            hero5[i] = loadResource(7 + i - 5);
                        for(int i = 0; i < 2; i++)
                            sprites[5].setRemap(i, hero5[i]);
                        clearResources();
                    }

                    if(difficultyTable[currentLevel] == 1)
                        sprites[5].remapIndex = 0;
                    else
                        sprites[5].remapIndex = 1;
                }
                return;

            case 3:
                // 创建玩家角色
                if(difficultyTable[currentLevel] == 2)
                    playerActor = new Actor((byte)1,
                                                     new int[]
                                                     {
                                                         1
                                                     },
                                                     6,
                                                     spawnX,
                                                     spawnY,
                                                     -1);
                else
                    playerActor = new Actor((byte)1,
                                                     new int[]
                                                     {
                                                         1
                                                     },
                                                     5,
                                                     spawnX,
                                                     spawnY,
                                                     -1);

                // The player starts facing 1 at the entry's column 15 X in 8.8 fixed point.
                // currentLevel2 still holds the previous menu position here, because step 8 resets
                // it only afterwards.
                playerActor.facing = 1;
                playerActor.posX = keyMap[currentLevel2][15] << 8;
                playerActor.setAnimation(playerActor.facing);
                return;

            case 4:
                return;

            case 6:
                // 创建光标、NPC 与 Boss 角色
                cursorActor = new Actor((byte)1,
                                                        new int[]
                                                        {
                                                            0
                                                        },
                                                        8,
                                                        67,
                                                        265,
                                                        -1);
                npcActor = new Actor((byte)1,
                                                     new int[]
                                                     {
                                                         0
                                                     },
                                                     10,
                                                     85,
                                                     120,
                                                     -1);
                bossActor = new Actor((byte)1,
                                                      new int[]
                                                      {
                                                          1
                                                      },
                                                      34,
                                                      0,
                                                      138,
                                                      -1);
                // Flag 0x20000 stays set until updateMenu phase 1 sees the first boss animation
                // end.
                bossActor.flags = bossActor.flags | 0x20000;
                return;

            case 7:
                // 重新加载阴影
                if(sprites[7].images[0] == null
                   || sprites[7].images[2] == null)
                {
                    sprites[7] = null;
                    loadResourceIndex("/d4", false);
                    sprites[7] = new SpriteFont();
                    sprites[7].load(loadResource(0), 0);
                    clearResources();
                }
                return;

            // Only a press with none of the bits 0x100000, 0x400000 or 0x200000 continues. It
            // enters state 13 at entry 0 with phaseId 1, so the boss intro runs first, and sets
            // levelCount from keyMap.
            case 8:
                // 有按键时进入状态13，否则停留在本步骤
                if(inputFlags != 0 && (inputFlags & 0x100000) == 0
                   && (inputFlags & 0x400000) == 0
                   && (inputFlags & 0x200000) == 0)
                {
                    setState(13);
                    currentLevel2 = 0;
                    phaseId = 1;
                    waitTimer = 20;
                    levelCount = keyMap.length;
                    return;
                }
                // Without a qualifying press, stateTimer is stepped back by one so this wait step
                // is not passed.
                stateTimer--;
                return;
            default:
                return;
        }
    }

    /**
     * 绘制一个尖端朝左的指示箭头。
     *
     * @param graphics Graphics 对象，用于绘制图形。
     * @param x        尖端 X 坐标。
     * @param y        中心 Y 坐标。
     */
    private static void drawArrowRight(Graphics graphics, int x, int y)
    {
        // The base is 7 pixels to the right of the tip and 10 pixels tall.
        graphics.setColor(0x000000);
        graphics.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
    }

    /**
     * 绘制一个尖端朝右的指示箭头。
     *
     * @param graphics Graphics 对象，用于绘制图形。
     * @param x        尖端 X 坐标。
     * @param y        中心 Y 坐标。
     */
    private static void drawArrowLeft(Graphics graphics, int x, int y)
    {
        graphics.setColor(0x000000);
        graphics.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
    }

    /**
     * 绘制商店界面中的物品信息。
     */
    private static void drawShopItem(boolean isFramed)
    {
        // The description comes from the entry's column 0 text id. It is wrapped at 148 pixels
        // with 3 extra pixels of spacing, and the spacing is restored afterwards so other callers
        // of textFont are not affected.
        sprites[8].drawCellParts(16, 88, 210, 0);

        textFont.setFrame(0);
        byte txt[] = getSpriteBytes(keyMap[currentLevel2][0]);
        short[] lines = textFont.wrapLines(txt, 148);
        int old_lspace = textFont.lineSpacing;
        textFont.lineSpacing = old_lspace + 3;
        textFont.drawLines(screenGraphics,
                           txt,
                           lines,
                           88,
                           154,
                           0,
                           -1, 1);
        textFont.lineSpacing = old_lspace;

        if(isFramed)
        {
            // This is evaluated as (2 * stateTimer) % 3, which cycles through 0, 2, 1. The arrows
            // therefore move 0 to 2 pixels outward in a 3-step pattern.
            drawArrowRight(screenGraphics,
                           14 - 2 * stateTimer % 3,
                           172);
            drawArrowLeft(screenGraphics,
                          162 + 2 * stateTimer % 3,
                          172);
        }

        String priceText = "$" + formatMoney(keyMap[currentLevel2][10]);
        String totalCoins = "$" + formatMoney(coinsEarned);

        // Entry status 0 shows text 395, status 1 shows the column 10 price, and any other status
        // shows text 396.
        if(completedFlags[currentLevel2] == 0)
            textFont.drawText(getSpriteBytes(395),
                              88,
                              180,
                              1);
        else if(completedFlags[currentLevel2] == 1)
            textFont.drawString(priceText, 88, 180, 1);
        else
            textFont.drawText(getSpriteBytes(396),
                              88,
                              180,
                              1);

        textFont.setFrame(0);
        textFont.drawString(totalCoins, 35, 5, 1);
    }

    /**
     * 绘制玩家角色，并在特定动画帧播放音效。
     */
    private static void drawPlayer(Graphics graphics)
    {
        // Positions are 8.8 fixed point. Camera and offset are added before shifting, and then the
        // whole-pixel shake offsets are added. For example, a posX of 2560 with no camera offset
        // draws at X 10.
        int tx = (playerActor.posX + camera.posX - playerActor.offsetX >> 8)
                 + cameraOffsetX;
        int ty = (playerActor.posY + camera.posY - playerActor.offsetY >> 8)
                 + viewTop;

        // Phase 4 draws the player 23 pixels right of and 87 pixels above its normal position.
        if(phaseId == 4)
        {
            ty -= 87;
            tx += 23;
        }
        // Bit 16 is masked out of the flags before they are passed to drawCell.
        if(difficultyTable[currentLevel] == 2)
            sprites[6].drawCell(graphics,
                                                       playerActor.frameX,
                                                       playerActor.animFrame,
                                                       tx,
                                                       ty,
                                                       playerActor.flags & 0xfffeffff);
        else
            sprites[5].drawCell(graphics,
                                                       playerActor.frameX,
                                                       playerActor.animFrame,
                                                       tx,
                                                       ty,
                                                       playerActor.flags & 0xfffeffff);
        // These step sounds fire on frame 0 of the listed animation pairs. The lastAnimFrame check
        // makes each one fire once per new frame rather than on every draw.
        if((((playerActor.frameX == (41 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (63 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (31 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (19 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (53 + playerActor.facing) && playerActor.animFrame == 0)
             || (playerActor.frameX == (55 + playerActor.facing) && playerActor.animFrame == 0) || (playerActor.frameX == (65 + playerActor.facing) && playerActor.animFrame == 0)) && (playerActor.lastAnimFrame != playerActor.animFrame)))
            playSound(13);
        if(playerActor.frameX == (171 + playerActor.facing) && playerActor.animFrame == 1 && playerActor.lastAnimFrame != playerActor.animFrame)
            playSound(8);
        // On frame 7 of animation 65 + facing, sound 13 is stopped if it is the one playing, and
        // sound 4 plays. This test has no lastAnimFrame check.
        if(playerActor.frameX == (65 + playerActor.facing) && playerActor.animFrame == 7)
        {
            stopSoundIfCurrent(13);
            playSound(4);
        }
        // Sounds that depend on the player variant: sound 4 plays only when
        // difficultyTable[currentLevel] is 1, and sound 6 only when it is 2.
        if((((playerActor.frameX == (57 + playerActor.facing) && playerActor.animFrame == 1)
             || (playerActor.frameX == (59 + playerActor.facing) && playerActor.animFrame == 6) || (playerActor.frameX == (61 + playerActor.facing) && playerActor.animFrame == 1 && playerActor.lastAnimFrame != playerActor.animFrame)) && difficultyTable[currentLevel] == 1))
            playSound(4);
        if((((playerActor.frameX == (57 + playerActor.facing) && playerActor.animFrame == 0) || (playerActor.frameX == (59 + playerActor.facing) && playerActor.animFrame == 0)) && (playerActor.lastAnimFrame != playerActor.animFrame) && (difficultyTable[currentLevel] == 2)))
            playSound(6);
        drawShadow(graphics, tx, ty + 1);
    }

    /**
     * 绘制 Boss 角色。
     */
    private static void drawBossActor(Graphics graphics)
    {
        int tx = (bossActor.posX + camera.posX - bossActor.offsetX >> 8)
                 + cameraOffsetX;
        int ty = (bossActor.posY + camera.posY - bossActor.offsetY >> 8)
                 + viewTop;
        sprites[34].drawCell(graphics,
                              bossActor.frameX,
                              bossActor.animFrame,
                              tx,
                              ty,
                              bossActor.flags & 0xfffeffff);
        drawShadow(graphics, tx, ty);
    }

    /**
     * 绘制 NPC 角色。
     */
    private static void drawNpc(Graphics graphics)
    {
        // Unlike the player and the boss, the NPC's offsetX and offsetY are not subtracted. It is
        // instead shifted a fixed 31 pixels to the right.
        int tx = (npcActor.posX + camera.posX >> 8) + cameraOffsetX
                 + 31;
        int ty = (npcActor.posY + camera.posY >> 8) + viewTop;
        sprites[10].drawCell(graphics,
                           npcActor.frameX,
                           npcActor.animFrame,
                           tx,
                           ty,
                           npcActor.flags & 0xfffeffff);
    }

    /**
     * 绘制角色的阴影。
     *
     * @param graphics  要绘制的图形上下文。
     * @param x        x坐标。
     * @param y        y坐标。
     */
    private static void drawShadow(Graphics graphics, int x, int y)
    {
        sprites[7].setFrame(difficultyTable[currentLevel]);
        sprites[7].setFrame(2);

        sprites[7].drawCellParts(graphics, 0, x, y, 0);
    }

    /**
     * 检查指定的条目对当前角色类型是否可用。
     *
     * @param levelIndex 条目索引。
     * @return 如果条目可用则返回 true，否则返回 false。
     */
    private static boolean isLevelAvailable(int levelIndex)
    {
        // Column 16 decides which variant may use the entry. Value 2 allows every variant, 0
        // allows only variant 2, 1 allows every variant except 2, and any other value allows every
        // variant.
        if((keyMap[levelIndex][16] == 2)) return true;
        if((keyMap[levelIndex][16] == 0)
           && (difficultyTable[currentLevel] != 2))
            return false;
        if((keyMap[levelIndex][16] == 1)
           && (difficultyTable[currentLevel] == 2))
            return false;

        return true;
    }

    /**
     * 在所有已登记角色中按编号查找。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findActorIndex(int id)
    {
        // Scans all 706 registry slots, because removals leave holes instead of packing the array.
        for(int i = 0; i < 706; i++)
        {
            if(allActors[i] != null && allActors[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 在静止对象中按编号查找。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findBodyIndex(int id)
    {
        // Only the first idleCount entries are searched, since addBody fills bodies in order.
        for(int i = 0; i < idleCount; i++)
        {
            if(bodies[i] != null && bodies[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 在可查找角色数组中按编号查找。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findExtraIndex(int id)
    {
        for(int i = 0; i < idleActors.length; i++)
        {
            if(idleActors[i] != null && idleActors[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 以默认层级 6 添加活动对象。
     */
    public static void addActor(Actor actor)
    {
        insertActor(actor, (byte)6);
    }

    /**
     * 按层级把对象插入活动对象列表；更新期间则先放入待处理列表。
     */
    public static void insertActor(Actor actor, byte layer)
    {
        // The layer is stored on the actor before any deferral, so updateActors can insert it
        // later with the same layer.
        actor.layer = layer;
        if(deferAdds)
        {
            // Up to 112 actors can wait while updateActors runs. Any beyond that are dropped.
            if(deferredCount == 112)
                return;
            deferredActors[deferredCount++] = actor;
            return;
        }
        // The list holds at most 450 actors, and further inserts are ignored. The actor takes the
        // first free registry slot; if all 706 are used, it is still listed but not registered.
        if(objectCount == 450)
            return;
        for(int i = 0; i < 706; i++)
        {
            if(allActors[i] == null)
            {
                allActors[i] = actor;
                break;
            }
        }
        // 找到插入位置，保持列表按层级升序
        int pos;
        // Walks back past every actor with a higher layer. Equal layers stay ahead, so insertion
        // is stable. For example, inserting layer 6 into layers [2,6,6,9] gives pos 3, and the 9
        // shifts to index 4.
        for(pos = objectCount; pos > 0 && activeObjects[pos - 1].layer > layer; pos--) {}
        for(int i = objectCount; i > pos; i--)
            activeObjects[i] = activeObjects[i - 1];
        activeObjects[pos] = actor;
        objectCount++;
        // drawOrder is reset to the identity because inserting shifts indices. drawActors rebuilds
        // it before sorting anyway.
        for(int i = 0; i < objectCount; i++)
            drawOrder[i] = i;
    }

    /**
     * 添加静止对象。
     */
    private static void addBody(Actor actor)
    {
        // At most 20 idle bodies are kept, and any beyond that are ignored.
        if(idleCount == 20)
            return;
        bodies[idleCount] = actor;
        idleCount++;
    }

    /**
     * 添加子弹并登记到所有角色中。
     */
    private static void addEventActor(Actor actor)
    {
        // The cap of 256 is checked before registering, so a rejected bullet never takes a
        // registry slot.
        if(effectCount == 256)
            return;
        for(int i = 0; i < 706; i++)
        {
            if(allActors[i] == null)
            {
                allActors[i] = actor;
                break;
            }
        }
        bullets[effectCount] = actor;
        effectCount++;
    }

    /**
     * 把角色放入数组中第一个空位或已失效的位置。
     */
    public static void addToGroup(Actor actor, Actor actors[])
    {
        for(int i = 0; i < actors.length; i++)
        {
            // A slot with state 0 counts as free and is overwritten. If no slot qualifies, the
            // actor is not stored.
            if(actors[i] == null || actors[i].kind == 0)
            {
                actors[i] = actor;
                return;
            }
        }
    }

    /**
     * 在数组中查找编号相符且仍有效的角色。
     *
     * @return 找到的位置，找不到时返回 -1。
     */
    public static int findLiveActor(int id, Actor actors[])
    {
        for(int i = 0; i < actors.length; i++)
        {
            if(actors[i] != null && actors[i].kind != 0 && actors[i].id == id)
                return i;
        }
        return -1;
    }

    /**
     * 更新所有角色，移除已失效的对象并处理待添加的对象。
     */
    private static void updateActors()
    {
        int removed = 0;
        // While this flag is set, insertActor queues new actors instead of shifting activeObjects
        // under the loop. Actors spawned during update() or by the enemy pass are therefore only
        // listed after compaction.
        deferAdds = true;
        for(int i = 0; i < objectCount; i++)
        {
            Actor actor;
            // The hero is skipped here and advanced separately below, after its previous position
            // is saved.
            if((actor = activeObjects[i]) != player && actor != null)
            {
                // A dead actor (state 0) is unregistered and leaves a null hole. The holes are
                // counted in removed and filled during compaction.
                if(actor.kind == 0)
                {
                    for(int j = 0; j < 706; j++)
                    {
                        if(allActors[j] == actor)
                        {
                            allActors[j] = null;
                            break;
                        }
                    }
                    activeObjects[i] = null;
                    removed++;
                    continue;
                }
                actor.update();
            }
        }
        for(int i = 0; i < sceneryCount; i++)
            sceneryActors[i].update();
        player.prevX = player.posX;
        player.prevY = player.posY;
        player.updateMotion();
        // 敌人在特定动画的新帧上且在屏幕内时生成新对象
        for(int i = 0; i < enemies.length; i++)
        {
            int[] bounds;
            // An enemy in state 3, showing one of the listed animations on a new frame while on
            // screen, spawns a type-13 actor with sprite 22. The spawn is placed at the enemy's
            // front edge (bounds[0] when facing 1, otherwise bounds[2]) one pixel below its feet.
            if(enemies[i] != null && enemies[i].kind == 3
               && (enemies[i].frameX == 16 + enemies[i].facing
                   || enemies[i].frameX == 18 + enemies[i].facing
                   || enemies[i].frameX == 22 + enemies[i].facing
                   || enemies[i].frameX == 30 + enemies[i].facing
                   || enemies[i].frameX == 48 + enemies[i].facing)
               && Actor.isOnScreen(bounds = enemies[i].getBounds())
               && enemies[i].lastAnimFrame != enemies[i].animFrame)
            {
                // The data holds 3, the enemy's height above its feet ((posY - bounds[1]) >> 8)
                // and 0. Pre-incrementing Actor.nextId gives the spawn a new id.
                addActor(new Actor((byte)13,
                                   new int[]
                                   {
                                       3, (enemies[i].posY - bounds[1]) >> 8, 0
                                   },
                                   22,
                                   (enemies[i].facing == 1 ? bounds[0] : bounds[2]) >> 8,
                                   (enemies[i].posY >> 8) + 1,
                                   ++Actor.nextId));
            }
        }
        // 压缩活动对象列表，去掉空位
        if(removed > 0)
        {
            // Later actors are pulled forward in order, so the layer ordering survives. For
            // example, [A,null,B,null,C] with 2 removed becomes [A,B,C] and objectCount drops from
            // 5 to 3.
            int next = 0;
            for(int i = 0; i < objectCount; i++)
            {
                if(activeObjects[i] == null)
                {
                    if(next <= i)
                        next = i + 1;
                    for(; next < objectCount && activeObjects[next] == null; next++) {}
                    if(next == objectCount)
                        break;
                    activeObjects[i] = activeObjects[next];
                    activeObjects[next] = null;
                }
            }
            objectCount -= removed;
            for(int i = 0; i < objectCount; i++)
                drawOrder[i] = i;
        }
        for(int i = 0; i < effectCount; i++)
            bullets[i].update();
        // The flag is cleared first, so the queued actors are inserted directly into the packed
        // list.
        deferAdds = false;
        for(int i = 0; i < deferredCount; i++)
            insertActor(deferredActors[i], deferredActors[i].layer);
        deferredCount = 0;
    }

    /**
     * 按层级与坐标排序后绘制所有角色和图块。
     */
    private static void drawActors(Graphics graphics)
    {
        // Key layout: layer in bits 28 and up, Y pixel from bit 18, negated X pixel from bit 8,
        // and the low id byte. For example, layer 6, Y 40, X 10, id 3 gives 6<<28 + 40<<18 - 10<<8
        // + 3, so lower layers and smaller Y come first.
        for(int i = 0; i < objectCount; i++)
            drawOrder[i] = i;
        // 排序键：层级、Y 坐标、X 坐标取反、编号低 8 位
        for(int i = 0; i < objectCount; i++)
            sortKeys[i] = (activeObjects[i].layer << 28) + (activeObjects[i].posY >> 8 << 18)
                          + (-activeObjects[i].posX >> 8 << 8) + (activeObjects[i].id & 0xff);
        sortByKey(0, objectCount - 1);
        // Bullets and layer actors at layer 2 or below are drawn before everything else, so they
        // sit behind the sorted actors and tiles.
        for(int i = 0; i < effectCount; i++)
            bullets[i].draw(graphics);
        for(int i = 0; i < sceneryCount; i++)
        {
            if(sceneryActors[i].layer <= 2)
                sceneryActors[i].draw(graphics);
        }
        short[] tiles = cellBuckets[0];
        int tileCount = cellCounts[0];
        int tileIndex = 0;
        // Tiles from bucket 0 are merged in list order. Before each actor of layer 6 or above,
        // every pending tile whose Y (shifted to 8.8) is at or above the actor's posY is drawn.
        // Actors without flag 1 are skipped but still advance this merge.
        for(int i = 0; i < objectCount; i++)
        {
            int order = drawOrder[i];
            Actor actor = activeObjects[order];
            // 先画位于角色上方的图块
            for(; tileIndex < tileCount && entryY[tiles[tileIndex]] << 8 <= actor.posY && actor.layer >= 6; tileIndex++)
                drawTile(graphics, tiles[tileIndex]);
            if(actor.hasFlag(1))
                actor.draw(graphics);
        }
        // Tiles not yet drawn, then foreground tiles (counted by cellCounts[1]), then drawTopLayer
        // are drawn over all actors.
        for(; tileIndex < tileCount; tileIndex++)
            drawTile(graphics, tiles[tileIndex]);
        int foregroundCount = cellCounts[1];
        for(int i = 0; i < foregroundCount; i++)
            drawTile(graphics, foregroundTiles[i]);
        drawOverlay(graphics);
    }
	/*
	 * Holds the game's shared state in static fields and provides the bookkeeping and persistence
	 * around it. Level scenery and placed actors are registered as entries in parallel arrays through
	 * placeTiles and spawnArea. buildSpatialGrid then sorts those entries into 64-pixel cells, so
	 * collectCellEntries can gather the entries of one side near a view rectangle, in y-then-x order,
	 * for drawTile to paint. clearAllLists empties every actor list and counter, and drawOverlay
	 * paints tooltips over the scene. Progress is stored as one little-endian record in an MIDP record
	 * store through saveOrLoadRecord and the byte helpers.
	 */

    /**
     * Draws tooltips for actors whose kind has one. Each kind reads its text and position
     * arguments from its own params slots, and actors that are null or have collisionFlags of 0
     * are skipped. Kind 31 is drawn only while heroState is null, params[0] is not 1 and
     * params[10] is positive.
     */
    private static void drawOverlay(Graphics graphics) {
        smallFont.lineSpacing = 2;
        for (int i = 0; i < objectCount; ++i) {
            Actor actor;
            if ((actor = activeObjects[i]) == null || actor.collisionFlags == 0) continue;
            if (actor.kind == 3 && actor.params[16] > 0) {
                actor.drawTooltip(graphics, actor.params[15], actor.params[17], actor.params[18]);
            }
            if (actor.kind == 17 && actor.params[3] > 0) {
                actor.drawTooltip(graphics, actor.params[0], actor.params[1], actor.params[2]);
            }
            if (actor.kind == 27 && actor.params[16] > 0) {
                actor.drawTooltip(graphics, actor.params[15], actor.params[3], actor.params[4]);
            }
            if (GameCore.heroState != null || actor.kind != 31 || actor.params[0] == 1 || actor.params[10] <= 0) continue;
            actor.drawTooltip(graphics, actor.params[11], actor.params[12], actor.params[13]);
        }
        // The hero's tooltip takes its three arguments from the static counters on Actor rather
        // than from the hero's own params.
        if (Actor.deathCount > 0 && Actor.goldCount != 198) {
            GameCore.player.drawTooltip(graphics, Actor.goldCount, Actor.freezeTimer, Actor.chargeLevel);
        }
    }

    /**
     * Drops every actor reference and resets all counts, so the next level starts with empty
     * lists. The loops bounded by objectCount, effectCount, sceneryCount and deferredCount must run
     * before those counters are zeroed below, or the old references would stay in place.
     */
    private static void clearAllLists() {
        int i;
        for (i = 0; i < GameCore.enemies.length; ++i) {
            GameCore.enemies[i] = null;
        }
        for (i = 0; i < GameCore.projectiles.length; ++i) {
            GameCore.projectiles[i] = null;
        }
        for (i = 0; i < GameCore.items.length; ++i) {
            GameCore.items[i] = null;
        }
        for (i = 0; i < GameCore.coinList.length; ++i) {
            GameCore.coinList[i] = null;
        }
        for (i = 0; i < GameCore.idleActors.length; ++i) {
            GameCore.idleActors[i] = null;
        }
        for (i = 0; i < GameCore.bodies.length; ++i) {
            GameCore.bodies[i] = null;
        }
        for (i = 0; i < GameCore.doorList.length; ++i) {
            GameCore.doorList[i] = null;
        }
        for (i = 0; i < GameCore.chests.length; ++i) {
            GameCore.chests[i] = null;
        }
        for (i = 0; i < GameCore.crateList.length; ++i) {
            GameCore.crateList[i] = null;
        }
        for (i = 0; i < GameCore.decorations.length; ++i) {
            GameCore.decorations[i] = null;
        }
        for (i = 0; i < GameCore.pipeList.length; ++i) {
            GameCore.pipeList[i] = null;
        }
        GameCore.boss = null;
        for (i = 0; i < GameCore.bridgeList.length; ++i) {
            GameCore.bridgeList[i] = null;
        }
        for (i = 0; i < GameCore.blocks.length; ++i) {
            GameCore.blocks[i] = null;
        }
        GameCore.bossUnit = null;
        for (i = 0; i < GameCore.boxList.length; ++i) {
            GameCore.boxList[i] = null;
        }
        GameCore.focusActor = null;
        GameCore.chestUnit = null;
        GameCore.altarUnit = null;
        for (i = 0; i < GameCore.objectCount; ++i) {
            GameCore.activeObjects[i] = null;
        }
        // Restores drawOrder to the identity permutation, so sortByKey starts again from slot
        // order.
        for (i = 0; i < 450; ++i) {
            GameCore.drawOrder[i] = i;
        }
        for (i = 0; i < GameCore.effectCount; ++i) {
            GameCore.bullets[i] = null;
        }
        for (i = 0; i < 706; ++i) {
            GameCore.allActors[i] = null;
        }
        for (i = 0; i < GameCore.sceneryCount; ++i) {
            GameCore.sceneryActors[i] = null;
        }
        for (i = 0; i < GameCore.deferredCount; ++i) {
            GameCore.deferredActors[i] = null;
        }
        for (i = 0; i < GameCore.decorations2.length; ++i) {
            GameCore.decorations2[i] = null;
        }
        GameCore.deferredCount = 0;
        GameCore.objectCount = 0;
        GameCore.effectCount = 0;
        GameCore.idleCount = 0;
        GameCore.entryCount = 0;
        GameCore.sceneryCount = 0;
        for (i = 0; i < 3; ++i) {
            GameCore.cellCounts[i] = 0;
        }
    }

    /**
     * Recursive quicksort of drawOrder[low..high] into ascending sortKeys order, with the middle
     * element as pivot. Only drawOrder changes. For keys {5, 1, 3} at slots 0..2, drawOrder
     * becomes 1, 2, 0. Equal keys may change relative order.
     */
    private static void sortByKey(int low, int high) {
        int i = low;
        int j = high;
        int pivot = GameCore.sortKeys[GameCore.drawOrder[(low + high) / 2]];
        while (true) {
            if (i < high && GameCore.sortKeys[GameCore.drawOrder[i]] < pivot) {
                ++i;
                continue;
            }
            while (j > low && pivot < GameCore.sortKeys[GameCore.drawOrder[j]]) {
                --j;
            }
            if (i <= j) {
                int tmp = GameCore.drawOrder[i];
                GameCore.drawOrder[i] = GameCore.drawOrder[j];
                GameCore.drawOrder[j] = tmp;
                ++i;
                --j;
            }
            // Both scans have crossed, so drawOrder[low..j] is at most the pivot and
            // drawOrder[i..high] is at least the pivot, and the two halves are sorted separately.
            if (i > j) break;
        }
        if (low < j) GameCore.sortByKey(low, j);
        if (i < high) GameCore.sortByKey(i, high);
    }

    /**
     * Appends a sprite entry. Once 368 entries exist, further calls are dropped silently.
     * Coordinates and index are narrowed to short and kind and side to byte, so callers must keep
     * them within those ranges.
     */
    private static void placeTiles(int side, int kind, int index, int x, int y) {
        if (GameCore.entryCount == 368) return;
        GameCore.entryKinds[GameCore.entryCount] = (byte)kind;
        GameCore.entryIndex[GameCore.entryCount] = (short)index;
        GameCore.entryX[GameCore.entryCount] = (short)x;
        GameCore.entryY[GameCore.entryCount] = (short)y;
        GameCore.entrySide[GameCore.entryCount] = (byte)side;
        ++GameCore.entryCount;
    }

    /**
     * Creates an actor from the descriptor in the array and registers it as an entry with kind -1.
     * is[1] and is[2] go to the constructor, is[3] sets the layer, is[4] of 0 sets flag bit
     * 262144, and is[0] picks the layer and side. The call does nothing when either the entry
     * table (368) or the actor table (50) is full.
     */
    private static void spawnArea(int x, int y, int z, int[] is) {
        if (GameCore.entryCount == 368 || GameCore.sceneryCount == 50) return;
        GameCore.sceneryActors[GameCore.sceneryCount] = new Actor((byte)1, new int[]{is[2]}, is[1], x, y, z);
        GameCore.sceneryActors[GameCore.sceneryCount].flags |= 65536;
        GameCore.sceneryActors[GameCore.sceneryCount].setFacing(is[3]);
        if (is[4] == 0) {
            GameCore.sceneryActors[GameCore.sceneryCount].flags |= 262144;
        }
        GameCore.entryKinds[GameCore.entryCount] = -1;
        GameCore.entryIndex[GameCore.entryCount] = (short)GameCore.sceneryCount;
        GameCore.entryX[GameCore.entryCount] = (short)x;
        GameCore.entryY[GameCore.entryCount] = (short)y;
        // Values of is[0] other than 0, 1 and 2 leave the default layer and write nothing to
        // this entry's side slot.
        switch (is[0]) {
            case 0: {
                GameCore.sceneryActors[GameCore.sceneryCount].layer = 6;
                GameCore.entrySide[GameCore.entryCount] = 0;
                break;
            }
            case 1: {
                GameCore.sceneryActors[GameCore.sceneryCount].layer = 7;
                GameCore.entrySide[GameCore.entryCount] = 1;
                break;
            }
            case 2: {
                GameCore.sceneryActors[GameCore.sceneryCount].layer = 2;
                GameCore.entrySide[GameCore.entryCount] = 0;
                break;
            }
        }
        ++GameCore.sceneryCount;
        ++GameCore.entryCount;
    }

    // Sorts order[low..high] by primary value, then by secondary value.
    private static void sortByPosition(int low, int high, short[] order, short[] primary, short[] secondary) {
        int i = low;
        int j = high;
        // The primary value fills the upper 16 bits and the secondary value, masked to unsigned,
        // fills the lower 16 bits, so one int comparison orders by primary and then by secondary.
        // For example, y=3, x=5 gives 196613, and y=3, x=-1 gives 262143, so a negative secondary
        // sorts after positive ones in the same row.
        int key = (primary[order[(low + high) / 2]] << 16) + (65535 & secondary[order[(low + high) / 2]]);
        while (true) {
            if (i < high && (primary[order[i]] << 16) + (65535 & secondary[order[i]]) < key) {
                ++i;
                continue;
            }
            while (j > low && key < (primary[order[j]] << 16) + (65535 & secondary[order[j]])) {
                --j;
            }
            if (i <= j) {
                short tmp = order[i];
                order[i] = order[j];
                order[j] = tmp;
                ++i;
                --j;
            }
            if (i > j) break;
        }
        if (low < j) GameCore.sortByPosition(low, j, order, primary, secondary);
        if (i < high) GameCore.sortByPosition(i, high, order, primary, secondary);
    }

    // Buckets every entry into 64-pixel grid cells; each cell's entries are sorted by position.
    private static void buildSpatialGrid() {
        GameCore.lastCellX = -1;
        GameCore.lastCellY = -1;
        // Computes the number of 64-pixel cells needed to cover the map, rounded up. For example,
        // 50 tiles × 16 = 800 pixels, and (800 + 63) / 64 = 13 columns.
        GameCore.gridCols = (GameCore.mapWidthTiles * 16 + 64 - 1) / 64;
        GameCore.gridRows = (GameCore.mapHeightTiles * 16 + 64 - 1) / 64;
        // cellStart has one extra slot so the last cell's end offset can be read as cellStart[c +
        // 1]. With no entries every slot stays 0, so every cell is empty.
        GameCore.cellStart = new short[GameCore.gridCols * GameCore.gridRows + 1];
        if (GameCore.entryCount == 0) return;
        int index = 0;
        short[] cellHeads = new short[GameCore.gridCols * GameCore.gridRows];
        int[] bounds = new int[4];
        int totalRefs = 0;
        for (short entry = 0; entry < GameCore.entryCount; ++entry) {
            if (GameCore.entryKinds[entry] >= 0) {
                GameCore.sprites[GameCore.entryKinds[entry]].measureCellParts(bounds, GameCore.entryIndex[entry], GameCore.entryX[entry], GameCore.entryY[entry], 0);
            } else {
                int[] actorBounds = GameCore.sceneryActors[GameCore.entryIndex[entry]].getBounds();
                bounds[0] = actorBounds[0] >> 8;
                bounds[1] = actorBounds[1] >> 8;
                bounds[2] = actorBounds[2] >> 8;
                bounds[3] = actorBounds[3] >> 8;
            }
            // Bounds are in pixels here. An entry covering x 100..200 and y 30..70 spans columns
            // 1..3 and rows 0..1, which is six references.
            int minCol = bounds[0] / 64;
            int minRow = bounds[1] / 64;
            if (minCol < 0) {
                minCol = 0;
            }
            if (minRow < 0) {
                minRow = 0;
            }
            int maxCol = bounds[2] / 64;
            int maxRow = bounds[3] / 64;
            if (maxCol >= GameCore.gridCols) {
                maxCol = GameCore.gridCols - 1;
            }
            if (maxRow >= GameCore.gridRows) {
                maxRow = GameCore.gridRows - 1;
            }
            if (maxCol < minCol) {
                if (GameCore.entryKinds[entry] >= 0) continue;
            } else {
                totalRefs += (maxCol - minCol + 1) * (maxRow - minRow + 1);
            }
        }
        // Each reference takes two shorts: the entry index and the link to the next node in the
        // same cell.
        short[] cellLinks = new short[2 * totalRefs + 300];
        // Starts at 1 so that a link value of 0, the default in cellHeads, marks the end of a
        // cell's list.
        short linkPos = 1;
        int refCount = 0;
        for (short entry = 0; entry < GameCore.entryCount; ++entry) {
            int minCol;
            int minRow;
            int maxCol;
            int maxRow;
            if (GameCore.entryKinds[entry] >= 0) {
                GameCore.sprites[GameCore.entryKinds[entry]].measureCellParts(bounds, GameCore.entryIndex[entry], GameCore.entryX[entry], GameCore.entryY[entry], 0);
                minCol = bounds[0] / 64;
                minRow = bounds[1] / 64;
                maxCol = bounds[2] / 64;
                maxRow = bounds[3] / 64;
            } else {
                int[] b = GameCore.sceneryActors[GameCore.entryIndex[entry]].getBounds();
                // Actor bounds are in fixed point with 8 fractional bits, so they are shifted down
                // to pixels before being divided into cells.
                minCol = b[0] >> 8;
                minRow = b[1] >> 8;
                maxCol = b[2] >> 8;
                maxRow = b[3] >> 8;
                minCol /= 64;
                minRow /= 64;
                maxCol /= 64;
                maxRow /= 64;
            }
            if (minCol < 0) {
                minCol = 0;
            }
            if (minRow < 0) {
                minRow = 0;
            }
            if (maxCol >= GameCore.gridCols) {
                maxCol = GameCore.gridCols - 1;
            }
            if (maxRow >= GameCore.gridRows) {
                maxRow = GameCore.gridRows - 1;
            }
            // An entry whose clamped column range is empty, such as one lying wholly past the
            // right edge, gets no cell references.
            if (maxCol < minCol) continue;
            for (int row = minRow; row <= maxRow; ++row) {
                short cell = (short)(minCol + row * GameCore.gridCols);
                for (int col = minCol; col <= maxCol; ++col) {
                    // Pushes the entry on the front of this cell's list, so each list comes out in
                    // reverse insertion order; the sort during flattening puts it back in order.
                    cellLinks[linkPos] = entry;
                    cellLinks[linkPos + 1] = cellHeads[cell];
                    cellHeads[cell] = linkPos;
                    linkPos = (short)(linkPos + 2);
                    ++refCount;
                    ++cell;
                }
            }
        }
        short fill = 0;
        short cellIndex = 0;
        GameCore.cellEntries = new short[refCount];
        for (int row = 0; row < GameCore.gridRows; ++row) {
            for (int col = 0; col < GameCore.gridCols; ++col) {
                GameCore.cellStart[cellIndex] = fill;
                for (short link = cellHeads[cellIndex]; link != 0; link = cellLinks[link + 1]) {
                    GameCore.cellEntries[fill++] = cellLinks[link];
                }
                // Sorts each cell's slice by entryY and then entryX. An empty cell passes a high
                // bound below the low bound, so nothing happens.
                GameCore.sortByPosition(GameCore.cellStart[cellIndex], fill - 1, GameCore.cellEntries, GameCore.entryY, GameCore.entryX);
                ++cellIndex;
            }
        }
        GameCore.cellStart[cellIndex] = fill;
        for (int i = 0; i < 3; ++i) {
            GameCore.cellCounts[i] = 0;
        }
        for (int i = 0; i < 368; ++i) {
            GameCore.cellVisited[i] = false;
        }
    }

    /**
     * Fills cellBuckets[bucket] with the distinct entries of that side whose cells fall in the
     * rectangle from (col0, row0) spanning colSpan and rowSpan further cells, then sorts them by y
     * and then x. The span is inclusive, so a span of 0 covers one cell.
     */
    private static void collectCellEntries(int bucket, int col0, int row0, int colSpan, int rowSpan) {
        if (col0 < 0) {
            col0 = 0;
        }
        if (row0 < 0) {
            row0 = 0;
        }
        if (col0 + colSpan >= GameCore.gridCols) {
            // Clamps so the rectangle stops at the last column. For example, with 13 columns, col0
            // 11 and colSpan 3, colSpan becomes 1 and columns 11 and 12 are scanned.
            colSpan = GameCore.gridCols - col0 - 1;
        }
        if (row0 + rowSpan >= GameCore.gridRows) {
            rowSpan = GameCore.gridRows - row0 - 1;
        }
        short[] bucketEntries = GameCore.cellBuckets[bucket];
        // Clears only the marks set by this bucket's previous gathering, rather than all 368,
        // before marking again.
        for (int k = 0; k < GameCore.cellCounts[bucket]; ++k) {
            GameCore.cellVisited[bucketEntries[k]] = false;
        }
        int count = 0;
        for (int dy = 0; dy <= rowSpan; ++dy) {
            int cell = col0 + (row0 + dy) * GameCore.gridCols;
            for (int dx = 0; dx <= colSpan; ++dx) {
                short from = GameCore.cellStart[cell];
                short to = GameCore.cellStart[cell + 1];
                for (int pos = from; pos < to; ++pos) {
                    short entry = GameCore.cellEntries[pos];
                    if (GameCore.entrySide[entry] != bucket || GameCore.cellVisited[entry]) continue;
                    GameCore.cellVisited[entry] = true;
                    bucketEntries[count++] = entry;
                }
                ++cell;
            }
        }
        GameCore.cellCounts[bucket] = count;
        GameCore.sortByPosition(0, GameCore.cellCounts[bucket] - 1, bucketEntries, GameCore.entryY, GameCore.entryX);
    }

    private static void drawTile(Graphics graphics, int entry) {
        // Converts the camera position from fixed point to pixels and adds the entry's level
        // offset plus the shake offsets cameraOffsetX and viewTop.
        int x = (GameCore.camera.posX >> 8) + GameCore.entryX[entry] + GameCore.cameraOffsetX;
        int y = (GameCore.camera.posY >> 8) + GameCore.entryY[entry] + GameCore.viewTop;
        if (GameCore.entryKinds[entry] >= 0) {
            GameCore.sprites[GameCore.entryKinds[entry]].drawCellParts(graphics, GameCore.entryIndex[entry], x, y, 0);
            return;
        }
        Actor actor = GameCore.sceneryActors[GameCore.entryIndex[entry]];
        // Actor entries with layer 2 or less are not painted here; spawnArea gives type 2 a
        // layer of 2, so those actors never draw through this path.
        if (actor.layer > 2) {
            actor.draw(graphics);
        }
    }

    /**
     * Writes the low byte first, so 0x1234 is stored as 0x34, 0x12. Returns the position just past
     * the written bytes, so calls can be chained.
     */
    public static int writeShort(byte[] bytes, int pos, short value) {
        bytes[pos++] = (byte)(value & 255);
        bytes[pos++] = (byte)(value >>> 8 & 255);
        return pos;
    }

    /**
     * Writes four bytes, least significant first, and returns the next write position.
     */
    public static int writeInt(byte[] bytes, int pos, int value) {
        bytes[pos++] = (byte)(value & 255);
        bytes[pos++] = (byte)(value >>> 8 & 255);
        bytes[pos++] = (byte)(value >>> 16 & 255);
        bytes[pos++] = (byte)(value >>> 24 & 255);
        return pos;
    }

    /**
     * Writes a 2-byte length and then the bytes. A null array is written as length 0, and
     * readBytes turns that back into null.
     */
    private static int writeBytes(byte[] bytes, int pos, byte[] data) {
        if (data == null) {
            return GameCore.writeShort(bytes, pos, (short)0);
        }
        int length = data.length;
        int next = GameCore.writeShort(bytes, pos, (short)length);
        System.arraycopy(data, 0, bytes, next, length);
        return next + length;
    }

    public static short readShort(byte[] bytes, int pos) {
        // Masks each byte to unsigned before combining them, so 0xFF, 0xFF reads back as the short
        // -1.
        return (short)((255 & bytes[pos++]) | (255 & bytes[pos]) << 8);
    }

    public static int readInt(byte[] bytes, int pos) {
        return (255 & bytes[pos++]) | (255 & bytes[pos++]) << 8 | (255 & bytes[pos++]) << 16 | (255 & bytes[pos]) << 24;
    }

    /**
     * Returns only the data. The caller must advance its own position by 2 plus the returned
     * length, as the loader does.
     */
    private static byte[] readBytes(byte[] bytes, int pos) {
        short length = GameCore.readShort(bytes, pos);
        pos += 2;
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(bytes, pos, data, 0, length);
        return data;
    }

    private static void saveGame(boolean save) {
        GameCore.saveOrLoadRecord(save);
    }

    // Writes the save record when save is true, otherwise reads it back.
    private static void saveOrLoadRecord(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameCore.recordStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // The 256 bytes hold the 128 flag shorts and the 1 byte holds extraFlag.
                // baseSaveSize must cover the other fields: 7 header bytes, the redraw byte, 8
                // bytes of ints, 14 bytes of shorts and one byte per keyMap row. A smaller value
                // makes the write throw, and nothing is stored.
                int size = GameCore.baseSaveSize + 256 + 1;
                if (GameCore.extraFlag != -1) {
                    size += 2;
                    if (GameCore.extraSaveBytes != null) {
                        size += GameCore.extraSaveBytes.length;
                    }
                }
                byte[] data = new byte[size];
                int pos = 0;
                pos = pos + 1;
                // The first byte is the format version; the loader applies a record only if this
                // byte is 2.
                data[0] = 2;
                pos = pos + 1;
                data[1] = (byte)(GameCore.vibrationEnabled ? 1 : 0);
                pos = pos + 1;
                data[2] = (byte)GameCore.maxLevel;
                pos = pos + 1;
                data[3] = (byte)GameCore.difficultyLevel;
                pos = pos + 1;
                data[4] = (byte)Actor.maxPower;
                pos = pos + 1;
                data[5] = (byte)Actor.bonus;
                if (GameCore.forceRedraw) {
                    pos = pos + 1;
                    data[6] = 1;
                } else {
                    pos = pos + 1;
                    data[6] = 0;
                }
                int i = 0;
                while (i < 128) {
                    pos = GameCore.writeShort(data, pos, GameCore.flagTable[i]);
                    ++i;
                }
                data[pos++] = GameCore.extraFlag;
                // An extraFlag of -1 means no extra block is stored, and the reader then skips the
                // length and data.
                if (GameCore.extraFlag != -1) {
                    pos = GameCore.writeBytes(data, pos, GameCore.extraSaveBytes);
                }
                data[pos++] = (byte)(GameCore.needsRedraw ? 1 : 0);
                // Writes two ints and then seven shorts in the order shown. The loader reads back
                // the same sequence of sizes, which keeps the layout aligned.
                int next = GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeInt(data, GameCore.writeInt(data, pos, GameCore.coins), GameCore.savedMillis), GameCore.magic), GameCore.savedCountMedium), GameCore.savedCountLarge), GameCore.charm), GameCore.savedCountMax), GameCore.bonusRank), GameCore.savedCountX);
                for (int i2 = 0; i2 < GameCore.keyMap.length; ++i2) {
                    data[next++] = GameCore.completedFlags[i2];
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                // saveLoaded is cleared while a record is being read and set again afterwards, so
                // it ends false only if the read throws partway through.
                GameCore.saveLoaded = true;
                if (enumeration.hasNextElement()) {
                    GameCore.saveLoaded = false;
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    int readPos = 0;
                    ++readPos;
                    byte version = record[0];
                    if (version == 2) {
                        ++readPos;
                        GameCore.vibrationEnabled = record[1] == 1;
                        ++readPos;
                        GameCore.maxLevel = record[2];
                        ++readPos;
                        GameCore.difficultyLevel = record[3];
                        ++readPos;
                        Actor.maxPower = record[4];
                        ++readPos;
                        Actor.bonus = record[5];
                        ++readPos;
                        GameCore.forceRedraw = record[6] == 1;
                        int i = 0;
                        while (i < 128) {
                            GameCore.flagTable[i] = GameCore.readShort(record, readPos);
                            readPos += 2;
                            ++i;
                        }
                        GameCore.extraFlag = record[readPos++];
                        if (GameCore.extraFlag != -1) {
                            GameCore.extraSaveBytes = GameCore.readBytes(record, readPos);
                            // Skips the 2-byte length prefix; the data length is added next only
                            // when a block was present.
                            readPos += 2;
                            if (GameCore.extraSaveBytes != null) {
                                readPos += GameCore.extraSaveBytes.length;
                            }
                        }
                        GameCore.needsRedraw = record[readPos++] == 1;
                        GameCore.coinsEarned = GameCore.readInt(record, readPos);
                        readPos += 4;
                        GameCore.elapsedMillis = GameCore.readInt(record, readPos);
                        readPos += 4;
                        GameCore.countSmall = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.agility = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.countLarge = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.countHuge = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.countMax = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.bonusRank = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.attackPower = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.saveScores();
                        GameCore.lastSaveTime = System.currentTimeMillis();
                        // Backdates elapsedTime by the saved play time so that later measurements
                        // against the clock continue the total. For example, 90000 saved
                        // milliseconds set the start 90 seconds before now.
                        GameCore.elapsedTime = GameCore.lastSaveTime - (long)GameCore.elapsedMillis;
                        for (int i3 = 0; i3 < GameCore.keyMap.length; ++i3) {
                            GameCore.completedFlags[i3] = record[readPos++];
                        }
                    }
                    GameCore.saveLoaded = true;
                }
            }
            enumeration.destroy();
        }
        catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Zeroes the play-time counter and the counters restored by the loader; the values the save
     * writes from other fields are left as they are.
     */
    private static void resetTimers() {
        GameCore.elapsedMillis = 0;
        GameCore.countSmall = 0;
        GameCore.agility = 0;
        GameCore.countLarge = 0;
        GameCore.countHuge = 0;
        GameCore.countMax = 0;
        GameCore.bonusRank = 0;
        GameCore.attackPower = 0;
    }
	/*
	 * Provides the game's shared static services: saving and loading per-group cell grids in the
	 * record store, a byte-stream snapshot of live objects, a falling-streak overlay drawn into the
	 * back buffer, table-based angle helpers, a prioritised sound player with suspend and resume, and
	 * key input. Key events arrive through the canvas callbacks and only set pending bit masks.
	 * updateKeys folds those masks into per-frame state, so it must run once per frame before input is
	 * read. Sounds go through playSound, which keeps one current Player. stopAndReset and suspendSound
	 * share the resume slot that resumeSound consumes.
	 */

	// Record layout: format version, three header bytes, then one int per cell
	private static void persistRecords(boolean save) {
		// Saves when save is true and loads otherwise; only the first record in the store is used,
		// and once a record exists it is overwritten rather than a new one appended.
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			// The cell total covers the first photoCount groups, each photoWidths[g] by
			// photoHeights[g]; for example, groups of 4x3 and 5x2 give 22 cells and a 92-byte
			// record.
			int cellCount = 0;
			for (int i = 0; i < photoCount; i++) {
				cellCount += photoWidths[i] * photoHeights[i];
			}
			if (save) {
				data = new byte[(4 * cellCount) + 4];
				int pos = 0;
				data[pos] = (byte) 2;
				pos++;
				// The three header values are cut to single bytes and read back as signed bytes,
				// so each survives a round trip only within -128 to 127.
				data[pos] = (byte) usePhoto;
				pos++;
				data[pos] = (byte) photoCount;
				pos++;
				data[pos] = (byte) chosenPhoto;
				pos++;
				for (int g = 0; g < photoCount; g++) {
					for (int k = 0; k < (photoWidths[g] * photoHeights[g]); k++) {
						// writeInt returns the advanced position, while the load loop below
						// advances pos by 4 itself after each readInt.
						pos = writeInt(data, pos, VideoCapture.frames[g][k]);
					}
				}
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] record = store.getRecord(enumeration.nextRecordId());
				int pos = 0;
				byte version = record[pos];
				pos++;
				// A record of any other version is ignored and leaves the current state as it is.
				if (version == 2) {
					usePhoto = record[pos];
					pos++;
					// The grid loop below is bounded by this stored photoCount, so the record
					// decides how many grids are rebuilt, and each grid is reallocated at its
					// current width times height.
					photoCount = record[pos];
					pos++;
					chosenPhoto = record[pos];
					pos++;
					for (int g = 0; g < photoCount; g++) {
						VideoCapture.frames[g] = new int[photoWidths[g] * photoHeights[g]];
						for (int k = 0; k < (photoWidths[g] * photoHeights[g]); k++) {
							VideoCapture.frames[g][k] = readInt(record, pos);
							pos += 4;
						}
					}
				}
			}
			enumeration.destroy();
		} catch (Exception ex) {
		}
		// Closing has its own try so it still runs after any failure above, and those failures are
		// silently dropped.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Serialises the active objects and then the bullets into one array, in the same order that
	 * applySaveData matches them.
	 */
	private static byte[] buildSaveData() {
		int size = 0;
		// Each save is first written into this scratch array only to learn its length, then
		// written again into the exact-size result, so one object's save must fit in 256 bytes.
		byte[] probe = new byte[256];
		for (int i = 0; i < objectCount; i++) {
			size += activeObjects[i].save(probe, 0);
		}
		for (int i = 0; i < effectCount; i++) {
			size += bullets[i].save(probe, 0);
		}
		byte[] data = new byte[size];
		int offset = 0;
		for (int i = 0; i < objectCount; i++) {
			offset += activeObjects[i].save(data, offset);
		}
		for (int i = 0; i < effectCount; i++) {
			offset += bullets[i].save(data, offset);
		}
		return data;
	}

	/**
	 * Each entry in the stream starts with a two-byte group tag and a kind byte, followed by
	 * object data whose length load returns.
	 */
	private static void applySaveData(byte[] data) {
		// A null stream returns before any kind is negated, so every object is left unchanged.
		if (data == null) {
			return;
		}
		int pos = 0;
		// Negated kinds mark objects not yet found in the saved data
		for (int i = 0; i < objectCount; i++) {
			// fallbackTarget and carried are never marked, so they survive even when they are
			// absent from the stream.
			if (activeObjects[i] != Actor.fallbackTarget && activeObjects[i] != Actor.carried) {
				activeObjects[i].kind = (byte) -activeObjects[i].kind;
			}
		}
		while (pos < data.length) {
			short tag = readShort(data, pos);
			pos += 2;
			byte kind = data[pos];
			pos++;
			boolean found = false;
			for (int j = 0; j < objectCount; j++) {
				if (activeObjects[j].id == tag) {
					// Negating again restores the kind of an object found in the stream, and
					// setting j past the end stops the search at the first match.
					activeObjects[j].kind = (byte) -activeObjects[j].kind;
					pos += activeObjects[j].load(data, pos);
					found = true;
					j = objectCount;
				}
			}
			if (!found) {
				for (int j = 0; j < effectCount; j++) {
					if (bullets[j].id == tag) {
						pos += bullets[j].load(data, pos);
						found = true;
						j = effectCount;
					}
				}
			}
			if (!found) {
				// An unknown tag still has to be consumed, so a throwaway Actor is built only so
				// that its load advances pos past the entry.
				int[] stats = new int[22];
				Actor actor;
				if (difficultyTable[currentLevel] == 2) {
					actor = new Actor(kind, stats, 4, 0, 0, -1);
				} else {
					actor = new Actor(kind, stats, 0, 0, 0, -1);
				}
				pos += actor.load(data, pos);
			}
		}
		// Objects still negative were not in the stream and end with kind 0; for example, kinds 3
		// and 5 become -3 and -5, a tag match turns the first back to 3, and the second ends as 0.
		for (int i = 0; i < objectCount; i++) {
			if (activeObjects[i].kind < 0 && activeObjects[i] != Actor.fallbackTarget && activeObjects[i] != Actor.carried) {
				activeObjects[i].kind = (byte) 0;
			}
		}
	}

	/**
	 * Allocates 200 streak positions and starts the overlay fading in toward strength 64.
	 */
	public static void initSnow() {
		snowSpeedX = new int[10];
		snowSpeedY = new int[10];
		snowPhase = new int[10];
		snowPosX = new int[200];
		snowPosY = new int[200];
		effectTarget = 64;
		for (int i = 0; i < 10; i++) {
			snowSpeedX[i] = -clipWidth;
			snowSpeedY[i] = -viewHeight;
			snowPhase[i] = randomInt(2);
		}
		for (int i = 0; i < 200; i++) {
			// X positions span twice the clip width from the left edge because streaks drift left,
			// so the right-hand half feeds the visible area.
			snowPosX[i] = cameraOffsetX + randomInt(2 * clipWidth);
			snowPosY[i] = viewTop + randomInt(viewHeight);
		}
		effectTimer = 0;
		effectStep = 6;
	}

	/**
	 * A zero target makes updateEffects fade the overlay out; with clear set, the overlay is
	 * dropped at once and its arrays are released.
	 */
	public static void resetEffects(boolean clear) {
		effectTarget = 0;
		if (clear) {
			effectAlpha = 0;
			snowSpeedX = null;
			snowSpeedY = null;
			snowPhase = null;
			snowPosX = null;
			snowPosY = null;
		}
	}

	private static void updateEffects() {
		if (effectAlpha != 0 && effectTarget != 0) {
			// Because && binds tighter than ||, bossActive alone selects the stronger 128 setting,
			// and the difficulty test only qualifies the phase and frame check.
			if (Actor.bossActive || (Actor.phase == 20 && (player.frameX == 61 || player.frameX == 62)) && difficultyTable[currentLevel] == 2) {
				effectTarget = 128;
				effectHigh = 96;
				effectLow = 6;
			} else {
				effectTarget = 64;
				effectHigh = 48;
				effectLow = 10;
			}
		}
		effectTimer += frameDelta;
		// Strength steps by 4 toward the target and is clamped so it never overshoots; for
		// example, it goes from 0 to 64 in 16 updates.
		if (effectAlpha < effectTarget) {
			effectAlpha += 4;
			if (effectAlpha > effectTarget) {
				effectAlpha = effectTarget;
			}
		}
		if (effectAlpha > effectTarget) {
			effectAlpha -= 4;
			if (effectAlpha < effectTarget) {
				effectAlpha = effectTarget;
			}
			if (effectAlpha == 0) {
				// Reaching 0 while fading out releases the streak arrays, and the return below
				// keeps drawSnow from touching them.
				resetEffects(true);
			}
		}
		if (effectAlpha == 0) {
			return;
		}
		// Once more than effectLow whole seconds have passed, effectStep counts down one per
		// update: sound 4 plays at step 5, and at 0 the timer restarts with step 8. With effectLow
		// 10, this begins once effectTimer reaches 11000 ms.
		if (effectTimer / 1000 > effectLow) {
			effectStep--;
			if (effectStep == 5) {
				playSound(4);
			}
			if (effectStep == 0) {
				effectTimer = 0;
				effectStep = 8;
			}
		}
		drawSnow();
	}

	/**
	 * Draws and then advances the streaks, and does nothing while strength is below effectHigh.
	 */
	private static void drawSnow() {
		int mx = 0;
		int my = 0;
		// mx and my set each segment's slant and length, which are larger during a boss.
		if (Actor.bossActive) {
			mx = 9;
			my = 7;
		} else {
			mx = 7;
			my = 5;
		}
		if (effectAlpha < effectHigh) {
			return;
		}
		bufferGraphics.setClip(cameraOffsetX, viewTop, clipWidth, viewHeight);
		bufferGraphics.setColor(9408399);
		// The first 100 streaks are each drawn as two short segments in two colours; the second
		// 100 use two segments of length (mx, my) each, so they are longer.
		for (int p = 0; p < 100; p++) {
			bufferGraphics.drawLine(snowPosX[p], snowPosY[p], snowPosX[p] - 1, snowPosY[p] + 3);
		}
		bufferGraphics.setColor(7500402);
		for (int p = 0; p < 100; p++) {
			bufferGraphics.drawLine(snowPosX[p] - 1, snowPosY[p] + 3, snowPosX[p] - mx, snowPosY[p] + my);
		}
		bufferGraphics.setColor(11119017);
		for (int p = 100; p < 200; p++) {
			bufferGraphics.drawLine(snowPosX[p], snowPosY[p], snowPosX[p] - mx, snowPosY[p] + my);
		}
		bufferGraphics.setColor(9868950);
		for (int p = 100; p < 200; p++) {
			bufferGraphics.drawLine(snowPosX[p] - mx, snowPosY[p] + my, snowPosX[p] - mx * 2, snowPosY[p] + my * 2);
		}
		// Each streak moves 5 left and 18 down per drawn frame; one that passes the left edge or
		// the bottom of the clip respawns within 16 pixels above the top.
		for (int p = 0; p < 200; p++) {
			snowPosX[p] -= 5;
			snowPosY[p] += 18;
			if (snowPosX[p] < 0 || snowPosY[p] > viewTop + viewHeight) {
				snowPosX[p] = cameraOffsetX + randomInt(2 * clipWidth);
				snowPosY[p] = viewTop + randomInt(16) - 16;
			}
		}
		// The clip is restored to the full 176 by 220 area for later drawing.
		bufferGraphics.setClip(0, 0, 176, 220);
	}

	/**
	 * Returns 0 to count-1; a count of 0 is treated as 1, so it gives 0.
	 */
	public static final int randomInt(int count) {
		return Math.abs(random.nextInt()) % (count == 0 ? 1 : count);
	}

	/**
	 * Folds any angle into 0 to 359, so -30 becomes 330. Angles above 180 read the entry mirrored
	 * about 180, so 330 reads curveTable[30], and the table needs 181 entries.
	 */
	public static int sinDeg(int angle) {
		int deg = angle % 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 180) {
			return curveTable[deg];
		}
		return curveTable[360 - deg];
	}

	/**
	 * Shifts the angle by 90, so cosDeg(0) reads curveTable[90].
	 */
	public static int cosDeg(int angle) {
		return sinDeg(90 - angle);
	}

	/**
	 * Inverts cosDeg by finding the table index for value and subtracting it from 90.
	 */
	public static int angleFromCos(long value) {
		return 90 - findSineIndex(value);
	}

	// Binary search over the descending table
	private static int findSineIndex(long value) {
		int lo = 0;
		int hi = curveTable.length - 1;
		int mid = lo + (hi - lo) / 2;
		while (value != curveTable[mid]) {
			// A value above mid's entry lies toward the start of the table; if it is also below
			// the previous entry, mid is returned as its bracket.
			if (value > curveTable[mid]) {
				if (value < curveTable[mid - 1]) {
					return mid;
				}
				hi = mid;
				mid = lo + (hi - lo) / 2;
				if (mid == 0) {
					return mid;
				}
			} else if (value < curveTable[mid]) {
				// A value below mid's entry lies toward the end of the table, and mid is returned
				// when the value sits above the next entry.
				if (value > curveTable[mid + 1]) {
					return mid;
				}
				lo = mid;
				mid += (hi - lo) / 2;
				if (mid == curveTable.length - 1) {
					return mid;
				}
			}
		}
		return mid;
	}

	// Bitwise integer square root; never returns 0
	public static long isqrt(long value) {
		// Builds the root one bit at a time from bit 15 down, so results stay under 65536; trial
		// is how much value drops if the current bit is set. For example, 16 gives 4 and 15 gives
		// 3.
		long result = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long s = shift;
			shift = s - 1L;
			long trial;
			if (value >= (trial = (result << 1) + bit << (int) s)) {
				result += bit;
				value -= trial;
			}
		} while ((bit >>= 1) != 0L);
		if (result == 0L) {
			return 1L;
		}
		return result;
	}

	// Formats a number with comma thousands separators
	private static String formatMoney(int value) {
		// For 1234567, digits is 7 and groups is 2, so untilComma starts at 1: the leading 1 is
		// followed by a comma, and another comes every three digits, giving 1,234,567. The last
		// digit is written after the loop.
		byte[] chars = new byte[20];
		int digits = 1;
		int groups = 0;
		int pos = 0;
		int divisor = 1;
		int tmp = value;
		while ((tmp /= 10) != 0) {
			digits++;
		}
		int tmp2 = value;
		while ((tmp2 /= 1000) != 0) {
			groups++;
		}
		int rest = value;
		int untilComma = digits - (3 * groups);
		for (int k = 0; k < digits - 1; k++) {
			divisor *= 10;
		}
		for (int k = digits - 1; k > 0; k--) {
			chars[pos] = (byte) ((rest / divisor) + 48);
			pos++;
			rest %= divisor;
			divisor /= 10;
			untilComma--;
			if (untilComma == 0) {
				chars[pos] = (byte) 44;
				pos++;
				untilComma = 3;
			}
		}
		chars[pos] = (byte) (rest + 48);
		return new String(chars, 0, pos + 1);
	}

	/**
	 * Returns 1 only when the microedition.platform property starts with the checked prefix, and 0
	 * otherwise, including when the property is absent.
	 */
	private static int detectSonyEricsson() {
		String property = System.getProperty("microedition.platform");
		if (property == null) {
			return 0;
		}
		if (property.startsWith("SonyEricssonK850")) {
			return 1;
		}
		return 0;
	}

	private static void initCache() {
		cacheKeys = new int[100];
		for (int i = 0; i < cacheKeys.length; i++) {
			// -1 marks a free slot.
			cacheKeys[i] = -1;
		}
	}

	// Stores (high << 16 | low) in the first free slot unless already present
	private static void cacheInsert(int high, int low) {
		// Scans in order, so used slots always precede free ones; a duplicate or a full table of
		// 100 keys leaves the cache unchanged. For example, high 2 and low 5 pack to 131077.
		for (int i = 0; i < cacheKeys.length; i++) {
			if (cacheKeys[i] == ((0xFFFF & low) | ((high << 16) & 0xFFFF0000))) {
				return;
			}
			if (cacheKeys[i] == -1) {
				cacheKeys[i] = (0xFFFF & low) | ((high << 16) & 0xFFFF0000);
				return;
			}
		}
	}

	private static void loadSounds() {
		if (soundsLoaded) {
			return;
		}
		soundVolume = new byte[32];
		loadResourceIndex("/snd", true);
		players = new Player[32];
		for (int i = 0; i < 32; i++) {
			// A sound's priority is the value after its last matching id in soundIds; ids without
			// a pair keep 0.
			for (int j = 0; j < soundIds.length; j += 2) {
				if (soundIds[j] == i) {
					soundVolume[i] = soundIds[j + 1];
				}
			}
			// A sound that fails to load or is not recognised leaves its Player null, and
			// playSound skips it.
			try {
				byte[] data = loadResource(i);
				int mimeIndex = findSoundMagic(data);
				players[i] = createPlayer(data, mimeIndex);
			} catch (Exception ex) {
			}
			System.gc();
		}
		clearResources();
	}

	/**
	 * Chooses the MIME index by matching the first byte against soundMagic; the last matching
	 * entry wins, and data under 4 bytes yields -1.
	 */
	private static int findSoundMagic(byte[] data) {
		if (data == null || data.length < 4) {
			return -1;
		}
		int found = -1;
		byte magic = data[0];
		for (int i = 0; i < soundMagic.length; i++) {
			if (magic == soundMagic[i]) {
				found = i;
			}
		}
		return found;
	}

	private static Player createPlayer(byte[] data, int mimeIndex) {
		if (mimeIndex == -1) {
			return null;
		}
		Player player = null;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[mimeIndex]);
			if (player == null) {
				return null;
			}
			// Realizing and prefetching here means playSound starts an already prefetched player;
			// any failure yields null.
			player.realize();
			player.prefetch();
			return player;
		} catch (Exception ex) {
			if (player != null) {
				player.close();
			}
			return null;
		}
	}

	/**
	 * True only when id is the current sound and its Player is in the STARTED state.
	 */
	public static boolean isSoundPlaying(int id) {
		if (id != soundIndex) {
			return false;
		}
		return isPlayerRunning();
	}

	private static boolean isPlayerRunning() {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() != Player.STARTED) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	private static void selectPlayer(int index) {
		currentPlayer = players[index];
	}

	public static void playSound(int id) {
		playSound(id, 1);
	}

	// Sound id -2 triggers vibration instead of a sound
	public static void playSound(int soundId, int loops) {
		if (soundId == -2) {
			// Vibration needs vibrationEnabled and is limited to one 500 ms pulse per second.
			if (vibrationEnabled && System.currentTimeMillis() - vibrateStamp > 1000L) {
				Display.getDisplay(GloftCHUK.getInstance()).vibrate(500);
				vibrateStamp = System.currentTimeMillis();
			}
			return;
		}
		if (!soundEnabled || soundId < 0 || soundId >= 32) {
			return;
		}
		if (isPlayerRunning() && soundId == soundIndex) {
			return;
		}
		// A running sound is interrupted only by one with a strictly lower soundVolume value; with
		// value 2 playing, a sound of value 2 or 3 is dropped and one of value 1 replaces it.
		if (isPlayerRunning() && soundVolume[soundIndex] <= soundVolume[soundId]) {
			return;
		}
		if (players[soundId] == null) {
			return;
		}
		// Ids below 18 are also dropped within 1500 ms of the last start.
		if (soundId < 18 && System.currentTimeMillis() - soundStartTime < 1500L) {
			return;
		}
		// stopAndReset also clears the saved resume, so a new sound cancels any restart pending in
		// resumeSound.
		stopAndReset();
		selectPlayer(soundId);
		try {
			soundStartTime = System.currentTimeMillis();
			currentPlayer.setLoopCount(loops);
			currentPlayer.start();
			soundLoops = loops;
			soundIndex = soundId;
		} catch (Exception ex) {
			// After a start failure, the current sound is recorded as none.
			soundIndex = -1;
			soundLoops = 1;
		}
	}

	public static void stopSound() {
		stopAndReset();
	}

	public static void stopSoundIfCurrent(int id) {
		if (id == soundIndex) {
			stopAndReset();
		}
	}

	private static void stopAndReset() {
		stopPlayer();
		suspendedSound = -1;
		pendingLoops = 1;
	}

	private static void stopPlayer() {
		if (currentPlayer == null) {
			return;
		}
		try {
			currentPlayer.stop();
		} catch (Exception ex) {
		}
		soundIndex = -1;
		soundLoops = 1;
		// Only the reference is cleared; the Player stays in players, so the sound can be started
		// again.
		currentPlayer = null;
		System.gc();
	}

	/**
	 * Saves the running sound and its loop count for resumeSound, or clears the slot when nothing
	 * is playing, then stops playback.
	 */
	private static void suspendSound() {
		if (isPlayerRunning()) {
			suspendedSound = soundIndex;
			pendingLoops = soundLoops;
		} else {
			suspendedSound = -1;
			pendingLoops = 1;
		}
		stopPlayer();
	}

	private static void resumeSound() {
		if (suspendedSound > -1) {
			// playSound's usual checks still apply, so the restart can be refused.
			playSound(suspendedSound, pendingLoops);
			suspendedSound = -1;
			pendingLoops = 1;
		}
	}

	/**
	 * Clears all key state and ignores presses for mode frames, counted down by updateKeys.
	 */
	public static void setKeyMode(int mode) {
		keyLock = mode;
		keysHeld = 0;
		inputFlags = 0;
		inputKeysPrev = 0;
		keyDownBits = 0;
		keyUpBits = 0;
		keyQueueHead = 0;
		keyQueueCount = 0;
		repeatCounter = -1;
		keyRepeating = false;
	}

	public final void keyPressed(int keyCode) {
		if (keyLock > 0) {
			return;
		}
		int keyMask = keyToMask(keyCode);
		keyDownBits |= keyMask;
		// Every press is queued as its mask, even one that maps to 0, and the & 0x1F wrap keeps
		// the head inside the 32 slots.
		keyQueue[keyQueueHead] = keyMask;
		keyQueueHead = (keyQueueHead + 1) & 0x1F;
		if (keyQueueCount < 32) {
			keyQueueCount++;
		}
	}

	public final void keyRepeated(int keyCode) {
		if (keyLock > 0) {
			return;
		}
		// Repeats only refresh the down bits and are not queued.
		keyDownBits |= keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// Releases are recorded even while keyLock is set.
		keyUpBits |= keyToMask(keyCode);
		keyHoldFrames = 0;
	}

	// Maps a device key code to a single input bit
	private static int keyToMask(int keyCode) {
		// The sign is dropped first, and codes not listed below map to 0, which sets no bit.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 65536;
			case 7:
				return 32768;
			case -8:
				return 8388608;
			case 10:
				return 1048576;
			case 11:
				return 2097152;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 255:
				return 131072;
			case -11:
				return 4194304;
			default:
				return 0;
		}
	}

	private static void updateKeys() {
		if (keyLock > 0) {
			keyLock--;
		}
		// Clearing released bits before setting pressed ones lets a key that is pressed and
		// released within one frame still count as down for that frame.
		keysHeld &= ~keyUpBits;
		keysHeld |= keyDownBits;
		// Release bits of such keys are kept so they clear on the next frame; all other releases
		// are spent here.
		keyUpBits &= keyDownBits;
		keyDownBits = 0;
		// Only bits newly down compared with the previous frame.
		inputFlags = keysHeld & ~inputKeysPrev;
		inputKeysPrev = keysHeld;
		if (keysHeld != 0) {
			keyHoldFrames++;
		}
		// A new press opens a five-frame window, with the counter going from 4 down to -1. The
		// same mask pressed again inside that window sets keyRepeating, which stays true until the
		// window runs out.
		if (repeatCounter >= 0) {
			repeatCounter--;
			if (inputFlags == repeatKey) {
				keyRepeating = true;
				return;
			}
		} else {
			keyRepeating = false;
			if (inputFlags != 0) {
				repeatCounter = 4;
				repeatKey = inputFlags;
			}
		}
	}

	private static byte[] concatBytes(byte[] first, byte[] second) {
		int firstLength = 0;
		int secondLength = 0;
		// A null array counts as empty, so two nulls give a zero-length result.
		if (first != null) {
			firstLength = first.length;
		}
		if (second != null) {
			secondLength = second.length;
		}
		byte[] result = new byte[firstLength + secondLength];
		if (first != null) {
			System.arraycopy(first, 0, result, 0, firstLength);
		}
		if (second != null) {
			System.arraycopy(second, 0, result, firstLength, secondLength);
		}
		return result;
	}

	/**
	 * The string is encoded with the platform's default charset.
	 */
	private static byte[] concatBytes(byte[] first, String second) {
		return concatBytes(first, second.getBytes());
	}

	public static byte[] getSpriteBytes(int index) {
		// A missing blob or an out-of-range index returns a single space byte, while an empty
		// entry returns null, so callers must handle both.
		if (spriteBlobs[0] == null || index < 0 || index >= spriteOffsets[0].length - 1) {
			byte[] space = new byte[1];
			space[0] = 32;
			return space;
		}
		short start = spriteOffsets[0][index];
		int len = spriteOffsets[0][index + 1] - spriteOffsets[0][index];
		if (len == 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		System.arraycopy(spriteBlobs[0], start, bytes, 0, len);
		return bytes;
	}

	private static String bytesToString(byte[] data, int start, int length) {
		StringBuffer buffer = new StringBuffer(length);
		int end = start + length;
		for (int i = start; i < end; i++) {
			// Each byte becomes the char with the same unsigned value, 0 to 255, with no charset
			// decoding.
			buffer.append((char) (data[i] & 0xFF));
		}
		return buffer.toString();
	}

	private static void drawSprite(SpriteFont font, Graphics graphics, int index, int x, int y, int flags) {
		if (spriteBlobs[0] == null || index < 0 || index >= spriteOffsets[0].length - 1) {
			return;
		}
		short start = spriteOffsets[0][index];
		int len = spriteOffsets[0][index + 1] - spriteOffsets[0][index];
		if (len == 0) {
			return;
		}
		// The entry's range is passed through SpriteFont's static textStart and textEnd rather
		// than as parameters, and both are reset to -1 after drawing.
		SpriteFont.textStart = start;
		SpriteFont.textEnd = start + len;
		font.drawText(graphics, spriteBlobs[0], x, y, flags);
		SpriteFont.textStart = -1;
		SpriteFont.textEnd = -1;
	}
	/*
	 * Keeps the game's state in static fields shared by every method. It reads indexed resource packs
	 * and serves single entries from them, either from a preloaded cache or by reading the pack again.
	 * It also draws the end-of-level results screen. That screen is a phase machine driven by
	 * screenPhase and resultsPhase: each call draws into screenGraphics, slides the current line in,
	 * adds that line's bonus to roundScore, and then copies backBuffer to the real Graphics. Later
	 * phases add roundScore into coinsEarned, grade the round and save. checkMenuTransition moves on
	 * once the screen is done, and saveScores/restoreScores take and roll back a copy of the scoring
	 * counters.
	 */

    // Pack layout: 16-bit entry count, then a 32-bit little-endian offset per entry, then the entry data.
    private static boolean loadResourceIndex(String path, boolean loadAll) {
        // Clears any earlier pack first, so a failed load leaves no entries from it reachable.
        clearResources();
        resourcePath = path;
        try {
            System.gc();
            // Reads the pack as a resource of the String class; if it is missing, in is null, the
            // first read throws, and the method returns false.
            InputStream in = "a".getClass().getResourceAsStream(path);
            System.gc();
            // Count bytes 0x03, 0x00 give 3 + (0 << 8) = 3 entries.
            resourceCount = in.read() & 0xFF;
            resourceCount += (in.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            int i = 0;
            while (i < resourceCount) {
                resourceOffsets[i] = in.read() & 0xFF;
                resourceOffsets[i] += (in.read() & 0xFF) << 8;
                resourceOffsets[i] += (in.read() & 0xFF) << 16;
                resourceOffsets[i] += (in.read() & 0xFF) << 24;
                i++;
            }
            // Buffers are filled in order straight after the index, one per entry with a following
            // offset; the last entry only closes the previous span and gets no buffer.
            if (loadAll) {
                resourceBuffers = new byte[resourceCount][];
                for (i = 0; i < resourceCount - 1; i++) {
                    int size;
                    // An entry of zero size keeps a null buffer and consumes no bytes.
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceBuffers[i] = new byte[size];
                        readFully(in, resourceBuffers[i], 0, size);
                    }
                }
            }
            in.close();
            // Asks the VM to collect garbage around the large stream and buffer allocations.
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * After this call resourceCount is 0, so loadResource returns null for every index until
     * another pack is indexed.
     */
    private static void clearResources() {
        resourcePath = null;
        resourceOffsets = null;
        resourceBuffers = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    // Returns the cached entry, or reads it from the pack when entries were not preloaded.
    private static byte[] loadResource(int index) {
        // Only indices 0 to resourceCount-2 have data, because each size is taken from the next
        // offset.
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        byte[] data = null;
        int size;
        // Empty entries return null whether or not the pack was preloaded.
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
        }
        if (resourceBuffers != null) {
            data = resourceBuffers[index];
        } else {
            try {
                InputStream in;
                (in = "a".getClass().getResourceAsStream(resourcePath))
                        .skip(2 + 4 * resourceCount + resourceOffsets[index]);
                data = new byte[size];
                readFully(in, data, 0, size);
                in.close();
            } catch (Exception e) {
            }
            System.gc();
        }
        return data;
    }

    /**
     * Clips to a 36-pixel band starting 8 pixels above cursorY2 and repaints the background there,
     * which erases the previous position of the sliding line before it is redrawn.
     */
    private static void drawBanner(Graphics g) {
        g.setClip(0, cursorY2 - 8, 176, 36);
        g.setColor(16711680);
        if (sprites[41] != null) {
            sprites[41].setFrame(0);
            sprites[41].drawCellParts(g, 0, 88, 120, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16711680);
        }
        // The panel is always drawn on screenGraphics, whatever Graphics is passed in.
        drawBar(screenGraphics, 18 + dialogY, 200, -847151431, -843467302, 16777215);
    }

    // Steps through the results screen one line per phase; each line slides in before its score is added.
    private static void drawResultsScreen(Graphics g) {
        // Once the first pass has counted past 20, a press in bits 0x900 restarts the screen at
        // phase 0 with resultsPhase 1, lowering the first line to 40 + dialogY.
        if (screenPhase >= 20 && (inputFlags & Actor.K_DOWN) != 0 && resultsPhase != 1) {
            resultsPhase = 1;
            screenPhase = 0;
            cursorY2 = 40 + dialogY;
        }
        int savedLineSpacing = textFont.lineSpacing;
        textFont.lineSpacing = 5;

        // Phases 20 and beyond draw nothing new; they only copy the buffer and show hints.
        if (screenPhase < 20) {
            SpriteFont.setGraphics(screenGraphics);
            screenGraphics.setClip(0, 0, 176, 220);
            if (screenPhase == 15 && resultsPhase == 0) {
                sprites[8].drawCellParts(screenGraphics, 18, 88, 210, 0);
            }
            // Phases outside the current pass are counted off one per call without drawing, so
            // timing stays the same. In the first pass these are phases 8 to 19, and in the second
            // pass phases 2 to 7.
            if (resultsPhase == 0) {
                if (screenPhase > 7) {
                    screenPhase++;
                    return;
                }
            } else {
                if (screenPhase > 1 && screenPhase <= 7) {
                    screenPhase++;
                    return;
                }
            }
            switch (screenPhase) {
                case -1:
                    {
                        screenGraphics.setClip(0, 0, 176, 220);
                        if (sprites[41] != null) {
                            sprites[41].setFrame(0);
                            sprites[41].drawCellParts(screenGraphics, 0, 88, 120, 0);
                        } else {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, 220);
                        }
                        cursorY2 = 18;
                        textFont.setFrame(0);
                        boolean drawTitle = true;
                        // The first matching keyMap row draws the title panels and text 382 once;
                        // every matching row adds a centred line and moves the main panel down by
                        // setting dialogY to 68.
                        for (int i = 0; i < keyMap.length; i++) {
                            if (completedFlags[i] == 0 && keyMap[i][3] == previousMap) {
                                completedFlags[i] = 1;
                                if (drawTitle) {
                                    drawBar(screenGraphics, cursorY2 - 18 + 1, 33, -3004672, -181746, 16777215);
                                    drawBar(screenGraphics, cursorY2 + 18, 39, -847151431, -843467302, 16777215);
                                    textFont.setFrame(1);
                                    byte[] buf = getSpriteBytes(382);
                                    short[] info = textFont.wrapLines(buf, 172);
                                    textFont.drawLines(screenGraphics, buf, info, 88, cursorY2 - 2, 0, -1, 3);
                                    cursorY2 += 20;
                                    drawTitle = false;
                                }
                                textFont.setFrame(0);
                                cursorY2 += 13;
                                byte[] buf = getSpriteBytes(keyMap[i][0]);
                                short[] info = textFont.wrapLines(buf, 172);
                                textFont.drawLines(screenGraphics, buf, info, 88, cursorY2, 0, -1, 3);
                                cursorY2 += 13;
                                dialogY = 68;
                            }
                        }
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 0:
                    {
                        cursorY2 = 27 + dialogY;
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawBar(screenGraphics, dialogY + 1, 18, -3004672, -181746, 16777215);
                        drawBar(screenGraphics, 18 + dialogY, 200, -847151431, -843467302, 16777215);
                        textFont.setFrame(1);
                        textFont.drawText(getSpriteBytes(367), 88, 9 + dialogY - 2, 3);
                        // Starts the first sliding line at its reset position.
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 1:
                    {
                        // Keeps the line list clear of the header: a cursor above 40 is moved down
                        // by 40.
                        if (cursorY2 < 40) {
                            cursorY2 += 40;
                        }
                        drawBanner(screenGraphics);
                        textFont.setFrame(0);
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 2:
                    {
                        drawBanner(screenGraphics);
                        // While dialogX is above the stop position, the line is drawn at dialogX
                        // and the method returns without advancing the phase, so the line moves 20
                        // pixels per call. Starting from 100 it is drawn at 80, 60, 40, 20 and 0,
                        // and the next call finishes at x = 2.
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(369);
                        int sec = elapsedMillis / 1000;
                        int min = sec / 60;
                        int remSec = sec % 60;
                        // 185000 ms gives 185 s, which is 3 min and 5 s. The seconds are padded to
                        // " 3:05", and since 185 < 240 the bonus is 1000.
                        String timeStr = new StringBuffer().append(" ").append(min).append(":").toString();
                        if (remSec < 10) {
                            timeStr = new StringBuffer().append(timeStr).append("0").toString();
                        }
                        timeStr = new StringBuffer().append(timeStr).append(remSec).toString();
                        int bonus = 0;
                        if (elapsedMillis / 1000 < 240) {
                            bonus = 1000;
                        } else {
                            bonus = 500;
                        }
                        if (dialogX > 2) {
                            textFont.drawText(concatBytes(s, timeStr), dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(concatBytes(s, timeStr), 2, cursorY2, 2);
                        // The bonus is added only on the call that places the line in its final
                        // position, so each line counts once per pass.
                        roundScore += bonus;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(bonus)).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 3:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(370);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 4:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(371);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        // Moves down 13 pixels for each wrapped line after the first, taking
                        // info[0] as the line count; the amount is then right-aligned on the last
                        // line.
                        cursorY2 += (info[0] - 1) * 13;
                        // For example, countSmall 3 with a multiplier of 50 adds 150. The short
                        // cast keeps only the low 16 bits of the product.
                        short score = (short) (countSmall * bonusSmall[difficultyLevel]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countSmall)).append("X").append(bonusSmall[difficultyLevel]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 5:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(372);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        short score = (short) (agility * bonusMedium[difficultyLevel]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(agility)).append("X").append(bonusMedium[difficultyLevel]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 6:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(373);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        short score = (short) (countHuge * bonusHuge[difficultyLevel]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countHuge)).append("X").append(bonusHuge[difficultyLevel]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 7:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(374);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        short score = (short) (countLarge * bonusLarge[difficultyLevel]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countLarge)).append("X").append(bonusLarge[difficultyLevel]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 8:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(375);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        short score = (short) (countMax * bonusMax[difficultyLevel]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countMax)).append("X").append(bonusMax[difficultyLevel]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 9:
                    {
                        if (cursorY2 < 40) {
                            cursorY2 += 40;
                        }
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(376);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        // bonusRank 7 reads column 5, and bonusRank 2 reads column 2.
                        roundScore += bonusGrid[difficultyLevel][bonusRank > 4 ? (short) 5 : bonusRank];
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(bonusGrid[difficultyLevel][bonusRank > 4 ? (short) 5 : bonusRank])).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 10:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(377);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        short score = energyBonus;
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(score)).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 11:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(378);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 2, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        // Computed in int and shown as "nX200".
                        int score = attackPower * 200;
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(attackPower).append("X").append(200).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 12:
                    {
                        // Copies the buffer and resets dialogX for the total line without drawing
                        // a line of its own.
                        g.drawImage(backBuffer, 0, 0, 0);
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 13:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        textFont.setFrame(0);
                        if (dialogX > 2) {
                            textFont.drawText(getSpriteBytes(379), dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(getSpriteBytes(379), 2, cursorY2, 2);
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(roundScore)).toString(), 174, cursorY2, 10);
                        // The finished round total is added into the running coin count; later
                        // phases show that count and a grade.
                        coinsEarned += roundScore;
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 14:
                    {
                        screenGraphics.setColor(12874550);
                        screenGraphics.setClip(0, 0, 176, 220);
                        textFont.setFrame(1);
                        textFont.drawText(getSpriteBytes(381), 2, cursorY2, 2);
                        textFont.drawString(new StringBuffer().append("").append(coinsEarned).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        textFont.drawText(getSpriteBytes(380), 2, cursorY2, 2);
                        // Grades the round: 1500 is above 1000 but not above 1800, so it gets "B".
                        // Exactly 1000 gets "C".
                        if (roundScore > 1800) {
                            textFont.drawString("A", 174, cursorY2, 10);
                        } else {
                            if (roundScore > 1000) {
                                textFont.drawString("B", 174, cursorY2, 10);
                            } else {
                                textFont.drawString("C", 174, cursorY2, 10);
                            }
                        }
                        cursorY2 += 13;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 15:
                    {
                        // Stores the level and saves; this case ends the switch, so no phase after
                        // 15 draws content.
                        extraFlag = (byte) currentLevel;
                        clearAllLists();
                        saveSnapshot();
                        saveGame(true);
                    }
            }

            // Runs after a case breaks or after the last case, so a phase that has to wait still
            // moves on by one.
            screenPhase++;
            SpriteFont.setGraphics(g);
            if (needsRedraw) {
                saveGame(true);
                needsRedraw = false;
            }
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(backBuffer, 0, 0, 0);
        // Hints appear while lines are still arriving and, after phase 15, only in the second
        // pass; the previousMap choice picks which pair of hint arguments is used.
        if (previousMap == 0) {
            if (screenPhase < 15) {
                drawHints(g, 66, 66);
            } else {
                if (resultsPhase != 0) {
                    drawHints(g, 66, 64);
                }
            }
        } else {
            if (screenPhase < 15) {
                drawHints(g, 66, 66);
            } else {
                if (resultsPhase != 0) {
                    drawHints(g, 62, 64);
                }
            }
        }
        textFont.lineSpacing = savedLineSpacing;
    }

    /**
     * Acts only after the second pass has reached the save phase. The first branch requires
     * previousMap to be non-zero and picks state 100 or 10 from bonusEnabled.
     */
    private static void checkMenuTransition() {
        if ((inputFlags & 0x408000) != 0
                && previousMap != 0 && screenPhase >= 15 && resultsPhase != 0) {
            resetTimers();
            if (bonusEnabled) {
                setState(100);
            } else {
                setState(10);
            }
            // Resetting resultsPhase here also keeps the second branch from running in the same
            // call.
            resultsPhase = 0;
        }
        // Either of the two input groups leaves for state 12.
        if (((inputFlags & Actor.K_FIRE) != 0
                || (inputFlags & 0x810000) != 0) && screenPhase >= 15 && resultsPhase != 0) {
            if (screenPhase < 15) {
                extraFlag = (byte) currentLevel;
                clearAllLists();
                saveSnapshot();
                saveGame(true);
            }
            resetTimers();
            setState(12);
            resultsPhase = 0;
        }
    }

    /**
     * Clears the round total and flags a redraw for the next results-screen step.
     */
    private static void resetRoundScore() {
        roundScore = 0;
        if (roundScore < 0) {
            roundScore = 0;
        }
        needsRedraw = true;
    }

    /**
     * Takes a copy of the coin count, time and scoring counters that restoreScores can bring back.
     */
    private static void saveScores() {
        coins = coinsEarned;
        savedMillis = elapsedMillis;
        magic = countSmall;
        savedCountMedium = agility;
        savedCountLarge = countLarge;
        charm = countHuge;
        savedCountMax = countMax;
        savedCountX = attackPower;
    }

    /**
     * Undoes any change made to these counters since the last saveScores; the counters not listed
     * here keep their current values.
     */
    private static void restoreScores() {
        coinsEarned = coins;
        elapsedMillis = savedMillis;
        countSmall = magic;
        agility = savedCountMedium;
        countLarge = savedCountLarge;
        countHuge = charm;
        countMax = savedCountMax;
        attackPower = savedCountX;
    }
	/*
	 * Drives map changes and the step-by-step loading that follows them on a fixed 176×220 MIDP
	 * canvas, with all game state held in static fields. changeMap records checkpoint progress, energy
	 * and a spawn point, then switches state; loadStepMap then runs one case per value of loadStep.
	 * Those cases clear level data, mark which sprite slots the map needs by scanning its event
	 * records, load only those slots from resource packs, prerender palettes, reset per-map state and
	 * finally wait for a key. loadStepGlobal is a shorter sequence of the same kind. The two draw
	 * methods show progress by reading loadStep.
	 */

   public static int gameMode;
   public static boolean optionEnabled;
   private static long lastTickTime;
   public static int screenId;
   public static int[] softKeyTable;
   public static byte[] entryBuffer;
   public static int reloadCount;
   public static int auxCounter;
   public static int auxValue;
   public static byte[] mapLayout;
   public static byte[] tileLayer;
   public static byte[] backgroundData;
   public static byte[] foregroundData;
   public static int[] objectX;
   public static int[] objectY;
   public static int[] objectTypes;
   public static int[] areaBounds;
   public static int[] areaFlags;
   public static VideoCapture capture;
   public static int viewX;
   public static int viewY;
   public static int viewOffset;
   public static int fadeTarget;
   public static int fadeSpeed;
   public static int previousMap;
   public static int musicTrack;
   public static int musicVolume;
   public static int dialogLine;
   public static int dialogPage;
   public static int sceneState;
   public static int sceneTimer;
   public static int loadedTheme;
   public static byte[] layerData;
   public static int eventOffset;
   public static int layerOffset;
   public static int objectOffset;
   public static int eventBase;
   public static int tileOffset;
   public static byte[] objectData;
   public static boolean resumingMap;
   public static boolean enteringMap;
   public static byte[] mapTitle;
   public static byte[] mapSubtitle;
   public static long loadStartTime;
   public static int reachedCheckpoint;
   /**
    * One flag per sprite slot 0 to 38. It is rebuilt from scratch in load step 1, extended by the
    * event scan in step 3, and read by steps 5 to 12.
    */
   public static boolean[] spriteNeeded = new boolean[39];
   public static boolean freshStart;
   public static boolean softwareRender;
   public static boolean frameDirty;
   public static boolean frameReady;
   public static short energyBonus;


   /**
    * Resets message, event and HUD counters, applies the map layout and runs the map's event
    * scripts. Load step 14 calls it after every sprite is in place.
    */
   private static void resetState() {
      fireCooldown = 0;
      jumpCooldown = 0;
      bannerTimer = 0;
      bossTimer = -1;
      stageMillis = 0;
      firstFrame = true;
      dirX = 0;
      dirY = 0;
      moveX = 0;
      moveY = 0;
      pauseCount = 0;
      applyMapLayout(mapLayout);
      setKeyMode(4);
      viewTop = 0;
      viewHeight = 220;
      activeEvent = null;
      heroState = null;
      comboCount = 0;
      deferAdds = false;
      // If the map has an overlay, both entry flags are cleared before the main pass and
      // remembered here. Without an overlay this code leaves them as they are, so the single pass
      // sees them.
      boolean restoreEntering = false;
      if(levelFlags[currentLevel] != -1 && enteringMap) {
         restoreEntering = true;
         enteringMap = false;
      }

      boolean restoreResuming = false;
      if(levelFlags[currentLevel] != -1 && resumingMap) {
         restoreResuming = true;
         resumingMap = false;
      }

      spawnObjects(false, false, 0, true);
      if(levelFlags[currentLevel] != -1) {
         // the overlay's events run with the entry flags the main events did not get
         byte[] savedEvents = levelData;
         levelData = backupBytes;
         if(restoreEntering) {
            enteringMap = true;
         }

         if(restoreResuming) {
            resumingMap = true;
         }

         // The overlay pass gets mapWidthTiles - extWidthTiles as its start. levelData must be put back
         // afterwards, or every later reader of levelData would see the overlay bytes. After this
         // pass the restored entry flags stay true unless runEvents changes them.
         spawnObjects(false, false, mapWidthTiles - extWidthTiles, false);
         levelData = savedEvents;
      }

      handleEvent(112, -1, -1);
   }

   /**
    * Begins a move to another map. Nothing is loaded here; it only sets fields and chooses the
    * next state, and the loading steps read those fields.
    */
   public static void changeMap(int map, int x, int y, int direction) {
      sprites[45] = null;
      previousMap = currentLevel;
      boolean checkpoint = false;
      boolean restoreEnergy = false;
      reachedCheckpoint = -1;

      // reachedCheckpoint is set only the first time a checkpoint map is entered. Suppose
      // maxLevel is 1 and the map sits at index 2: the count becomes 3 and
      // reachedCheckpoint becomes 2. Entering that map again leaves reachedCheckpoint at -1, so no
      // banner is drawn.
      for(int index = 0; index < buttonCodes.length; ++index) {
         if(buttonCodes[index] == map) {
            checkpoint = true;
            restoreEnergy = true;
            if(maxLevel < index + 1) {
               maxLevel = index + 1;
               reachedCheckpoint = index;
            }
            break;
         }
      }

      // The bonus depends on energy before the checkpoint refill below. A refill therefore cannot
      // earn the 500 by itself.
      if(Actor.energy == Actor.maxEnergy) {
         energyBonus = 500;
      } else {
         energyBonus = 0;
      }

      if(restoreEnergy) {
         Actor.energy = Actor.maxEnergy;
         Actor.energyLost = 0;
         shownEnergy = Actor.energy;
      }

      saveGame(true);
      // Map number 1000 never becomes currentLevel. It starts the ending and asks for a full
      // redraw.
      if(map == 1000) {
         extraFlag = -1;
         resetStack();
         setState(100);
         introShown = false;
         selectedIndex = -1;
         paintState = -1;
      } else {
         currentLevel = map;
         // spawn position snapped to the 16-pixel grid, in 8.8 fixed point
         savedX = x / 16 * 16 << 8;
         // For example, x = 37 gives 37 / 16 * 16 = 32, and 32 << 8 = 8192. Integer division
         // truncates toward zero, so a negative coordinate rounds toward zero, not down.
         savedY = y / 16 * 16 << 8;
         player.setAction(0);
         player.setFacing(direction);
         loadMapTitle();
         // Checkpoint maps save progress and go to state 25. They also start the results screen at
         // phase -1 with its lines sliding in from x 88. Other maps go straight to state 10.
         if(checkpoint) {
            loadStep = -1;
            bonusEnabled = false;
            resetRoundScore();
            setState(25);
            screenPhase = -1;
            dialogX = 88;
            dialogY = 0;
            animationDone = false;
            dialogHeight = 88;
         } else {
            setState(10);
         }

         // These flags are read when resetState runs at load step 14, after the move. Load step 14
         // copies the inverse of resumingMap into freshStart.
         enteringMap = true;
         resumingMap = false;
         selectedIndex = -1;
      }
   }

   /**
    * Starts a new game on map 0 with full energy, zero score, no collected items and every
    * progress flag cleared. previousMap is set to -1 so that the first load counts as a map
    * change.
    */
   private static void newGame() {
      previousMap = -1;
      currentLevel = 0;
      Actor.energy = Actor.maxEnergy;
      Actor.energyLost = 0;
      Actor.scoreTotal = 0;
      Actor.scoreBonus = 0;
      shownEnergy = Actor.energy;
      coinsEarned = 0;

      for(int index = 0; index < completedFlags.length; ++index) {
         completedFlags[index] = 0;
      }

      enteringMap = true;
      resumingMap = false;
      resetTimers();
      resetMapState();
   }

   /**
    * Shared tail of newGame and jumpToMap. selectedIndex and paintState at -1 ask for a full
    * redraw, and the camera is pointed back at the player.
    */
   private static void resetMapState() {
      selectedIndex = -1;
      paintState = -1;
      firstFrame = true;
      cameraTarget = player;
      followMode = 0;
      cursorPos = 0;
      alphaLevel = 0;
      fadeTimer = 0;
      loadMapTitle();
      reachedCheckpoint = -1;
      setState(10);
      restorePosition = false;
      dirX = 0;
      dirY = 0;
      moveX = 0;
      moveY = 0;
      pauseCount = 0;
   }

   /**
    * The int is cast to byte, so any value outside -128..127 wraps around.
    */
   public static void setHudMode(int mode) {
      dirX = (byte)mode;
   }

   public static void setHudSubMode(int mode) {
      dirY = (byte)mode;
   }

   /**
    * Pops screens only while stackTop is 1 or more; loadStepGlobal pops down through depth 0.
    * Energy is refilled, but checkpoint counting and energyBonus are skipped, and resetMapState
    * leaves reachedCheckpoint at -1.
    */
   private static void jumpToMap(int map) {
      while(stackTop >= 1) {
         popState();
      }

      pushState();
      previousMap = -1;
      currentLevel = map;
      enteringMap = true;
      resumingMap = false;
      Actor.energy = Actor.maxEnergy;
      Actor.energyLost = 0;
      shownEnergy = Actor.energy;
      resetMapState();
   }

   private static void loadMapTitle() {
      // The title text id is 99 plus the value at index 41, so that value chooses which title is
      // shown.
      mapTitle = getSpriteBytes(99 + randomInt(41));
   }

   /**
    * Fills the whole 176×220 screen in black, then draws text centred on x = 88 with a wrap width
    * of 168. On a first checkpoint arrival a banner is built from text 97 followed by the
    * checkpoint name, text 84 + reachedCheckpoint, and the map title moves down from y 73 to y
    * 110.
    */
   private static void drawLoadingScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 220);
      graphics.fillRect(0, 0, 176, 220);
      textFont.setFrame(0);
      textFont.lineSpacing = 6;
      short[] lines = null;
      short[] titleLines = null;
      int textY = 73;
      if(reachedCheckpoint != -1) {
         byte[] banner = getSpriteBytes(97);
         byte[] checkpointName = getSpriteBytes(84 + reachedCheckpoint);
         banner = concatBytes(banner, checkpointName);
         textFont.setFrame(0);
         textFont.lineSpacing = 6;
         titleLines = textFont.wrapLines(banner, 168);
         drawBar(graphics, 5, 44, -3004672, -181746, 16777215);
         textFont.drawLines(graphics, banner, titleLines, 88, 10, 0, -1, 17);
         textY = 110;
      }

      lines = textFont.wrapLines(mapTitle, 168);
      // lines[0] is multiplied by the line height, so it serves as the number of wrapped lines.
      // The subtitle is then placed half that height plus 16 below textY.
      int textHeight = lines[0] * (textFont.getLineHeight() + textFont.lineSpacing);
      textFont.drawLines(graphics, mapTitle, lines, 88, textY, 0, -1, 3);
      if(mapSubtitle != null) {
         lines = textFont.wrapLines(mapSubtitle, 168);
         textFont.drawLines(graphics, mapSubtitle, lines, 172, textY + textHeight / 2 + 16, 0, -1, 24);
      }

      textFont.setFrame(0);
      if(stateTimer == 14) {
         // blinking prompt once loading has finished
         textFont.setFrame(animTick % 14 < 7?0:1);
         // frameCounter % 14 below 7 selects colour 0 and otherwise colour 1. The prompt therefore
         // switches every 7 frames once stateTimer reaches 14.
         textFont.drawText(getSpriteBytes(75), 88, 188, 3);
      } else {
         drawSprite(textFont, graphics, 76, 88, 188, 3);
         // The bar here is scaled to 12 steps, while the unloading screen scales it to 6, the last
         // case of loadStepGlobal.
         drawProgressBar(graphics, 204, stateTimer, 12);
      }

   }

   private static void drawUnloadingScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 220);
      graphics.fillRect(0, 0, 176, 220);
      drawSprite(textFont, graphics, 76, 88, 110, 3);
      drawProgressBar(graphics, 146, stateTimer, 6);
   }

   /**
    * Each case does one slice of the map load so that a screen can be drawn between slices. The
    * order matters: step 1 clears the slots, step 3 needs the event data, steps 5 to 11 read
    * spriteNeeded, and step 12 works on the sprites those steps loaded.
    */
   private static void loadStepMap() {
      switch(stateTimer) {
      case 0:
         stopSound();
         splashImage = null;
         break;
      case 1:
         loadStartTime = System.currentTimeMillis();
         stopSound();
         releaseSprites();
         clearLevelData();
         clearTileTables();

         // All 39 flags are cleared first, so slots from the previous map are loaded only if this
         // map asks for them again.
         for(int n = 0; n < 39; ++n) {
            spriteNeeded[n] = false;
         }

         spriteNeeded[8] = true;
         if(difficultyTable[currentLevel] == 1) {
            spriteNeeded[0] = true;
            spriteNeeded[1] = true;
            spriteNeeded[2] = true;
            spriteNeeded[5] = true;
         }

         if(difficultyTable[currentLevel] == 2) {
            spriteNeeded[4] = true;
            spriteNeeded[6] = true;
         }

         if(difficultyTable[currentLevel] == 0) {
            spriteNeeded[5] = true;
            spriteNeeded[0] = true;
            spriteNeeded[1] = true;
            spriteNeeded[3] = true;
         }

         spriteNeeded[10] = true;
         spriteNeeded[11] = true;
         spriteNeeded[7] = true;
         spriteNeeded[9] = true;
         spriteNeeded[21] = true;
         spriteNeeded[22] = true;
         spriteNeeded[25] = true;
         break;
      case 2:
         loadResourceIndex("/d13", false);
         loadLevelMaps();
         clearResources();
         break;
      case 3:
         initCache();
         int pos = 0;
         int[] params = new int[22];

         int idx;
         // each record: parameter count, event type, six skipped bytes, the parameters,
         // then a counted block of six-byte entries
         while(pos < levelData.length) {
            // Record size is 1 + 2 + 6 + 2 × (paramCount − 4) + 2 + 6 × count bytes. For example,
            // paramCount 6 with a count of 1 reads two parameters and spans 21 bytes. params has
            // room for 22 entries, so paramCount can be at most 26.
            int paramCount = levelData[pos++] & 255;
            short eventType = (short)((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8));
            pos += 6;

            for(int p = 0; p < paramCount - 4; ++p) {
               params[p] = (short)((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8));
            }

            int skip = (short)((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8)) * 6;
            pos += skip;
            // The event type decides which sprite slot is marked as needed. For most types a
            // parameter gives the slot; for others the slot is fixed.
            switch(eventType) {
            case 0:
            case 1:
               spriteNeeded[params[1]] = true;
               break;
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 21:
            case 28:
            case 29:
               spriteNeeded[params[0]] = true;
               break;
            case 10:
               spriteNeeded[params[0]] = true;
               // Type 10 also loads one animation. If that animation is still missing afterwards,
               // the slot is emptied so a later step loads it again.
               cacheInsert(params[0], params[3]);
               if(sprites[params[0]] != null && (sprites[params[0]].cachedBounds == null || sprites[params[0]].cachedBounds[params[3]] == null)) {
                  sprites[params[0]] = null;
               }
               break;
            case 20:
               spriteNeeded[33] = true;
               break;
            case 22:
               spriteNeeded[35] = true;
               break;
            case 23:
               spriteNeeded[36] = true;
               break;
            case 24:
            case 25:
               spriteNeeded[37] = true;
               break;
            case 26:
            case 27:
               spriteNeeded[38] = true;
            }
         }

         // Slots this map does not need are dropped before the new packs load, which frees memory
         // ahead of the largest allocations.
         for(idx = 0; idx < 39; ++idx) {
            if(!spriteNeeded[idx]) {
               sprites[idx] = null;
            }
         }

         System.gc();
         break;
      case 4:
         // The theme sprite is reloaded only when the theme differs from loadedTheme, which step
         // 13 sets, or when the slot is empty. changeMap always empties it.
         if(difficultyTable[currentLevel] != loadedTheme || sprites[45] == null) {
            loadResourceIndex("/d10", true);
            sprites[45] = new SpriteFont();
            sprites[45].load(loadResource(difficultyTable[currentLevel]), 0);
            clearResources();
            break;
         }
         break;
      case 5:
         loadResourceIndex("/d3", false);

         int part;
         for(part = 0; part < 7; ++part) {
            if(part == 5) {
               clearResources();
               loadResourceIndex("/d3_1", false);
            }

            // Slots 0 to 4 come from "/d3" entries 0 to 4, and slots 5 and 6 from "/d3_1" entries
            // 0 and 1. Slot 2 is skipped on maps 6 and 10. A slot that is already loaded is kept.
            if(spriteNeeded[part] && sprites[part] == null && ((currentLevel != 6 && currentLevel != 10) || part != 2)) {
               sprites[part] = new SpriteFont();
               if(part >= 5) {
                  sprites[part].load(loadResource(part - 5), 0);
               } else {
                  sprites[part].load(loadResource(part), 0);
               }

               // Frames 42 and 46 are built for slots 0, 1, 5 and 6. softwareRender is true only for
               // slots 0 and 1 and is reset to false afterwards, so no later buildFrame call
               // inherits it.
               if(part != 2 && part != 3 && part != 4) {
                  if(part != 1 && part != 0) {
                     softwareRender = false;
                  } else {
                     softwareRender = true;
                  }

                  sprites[part].cacheCellParts(42);
                  sprites[part].cacheCellParts(46);
                  softwareRender = false;
               }

               if(part == 5) {
                  byte[][] palettes = new byte[2][];

                  int p;
                  for(p = 0; p < 2; ++p) {
                     // 7 + p − 5 reads entries 2 and 3 of "/d3_1", which is the open pack when
                     // slot 5 loads. Slot 1 reads entries 9 and 10 of "/d3", and slot 4 reads
                     // entries 11 and 12.
                     palettes[p] = loadResource(7 + p - 5);
                  }

                  for(p = 0; p < 2; ++p) {
                     sprites[5].setRemap(p, palettes[p]);
                  }
               }

               if(part == 1) {
                  byte[][] palettes = new byte[2][];

                  int p;
                  for(p = 0; p < 2; ++p) {
                     palettes[p] = loadResource(9 + p);
                  }

                  for(p = 0; p < 2; ++p) {
                     sprites[1].setRemap(p, palettes[p]);
                  }
               }

               if(part == 4) {
                  byte[][] palettes = new byte[2][];

                  int p;
                  for(p = 0; p < 2; ++p) {
                     palettes[p] = loadResource(11 + p);
                  }

                  for(p = 0; p < 2; ++p) {
                     sprites[4].setRemap(p, palettes[p]);
                  }
               }
            }
         }

         if(currentLevel == 7) {
            sprites[1] = null;
         }

         clearResources();
         break;
      case 6:
         // Slot 7 is kept across loads by releaseSprites. If map 7 has stripped frame 0 or 2 from
         // it, it is discarded here so the loop reloads it whole.
         if(sprites[7].images[0] == null || sprites[7].images[2] == null) {
            sprites[7] = null;
         }

         loadResourceIndex("/d4", false);

         for(part = 0; part < 5; ++part) {
            if(spriteNeeded[7 + part] && sprites[7 + part] == null) {
               sprites[7 + part] = new SpriteFont();
               sprites[7 + part].load(loadResource(part), 0);
            }
         }

         clearResources();
         if(currentLevel == 7) {
            sprites[7].images[0] = null;
            sprites[7].images[2] = null;
         }
         break;
      case 7:
         loadResourceIndex("/d5", false);

         for(idx = 0; idx < 10; ++idx) {
            // Slots 12 to 21 load from "/d5" entries 0 to 5 and "/d5_1" entries 0 to 3, with slot
            // 21 skipped on map 7. Only index 9 is excluded, so the pack switch at index 6 always
            // happens.
            if(currentLevel != 7 || 12 + idx != 21) {
               if(idx == 6) {
                  clearResources();
                  loadResourceIndex("/d5_1", false);
               }

               if(spriteNeeded[12 + idx] && sprites[12 + idx] == null) {
                  sprites[12 + idx] = new SpriteFont();
                  if(idx >= 6) {
                     sprites[12 + idx].load(loadResource(idx - 6), 0);
                  } else {
                     sprites[12 + idx].load(loadResource(idx), 0);
                  }
               }
            }
         }

         clearResources();
         break;
      case 8:
         loadResourceIndex("/d6", false);

         for(idx = 0; idx < 5; ++idx) {
            // Slots 22 to 26 load from "/d6". Slot 25 is skipped on maps 5, 7, 9 and 10 even when
            // events ask for it.
            if((currentLevel != 5 && currentLevel != 7 && currentLevel != 9 && currentLevel != 10 || 22 + idx != 25) && spriteNeeded[22 + idx] && sprites[22 + idx] == null) {
               sprites[22 + idx] = new SpriteFont();
               sprites[22 + idx].load(loadResource(idx), 0);
            }
         }

         clearResources();
         break;
      case 9:
         loadResourceIndex("/d7", false);

         // Slots 27 to 29 load from "/d7" entries 0 to 2, and slots 30 to 33 from "/d7_1" entries
         // 0 to 3.
         for(idx = 0; idx < 7; ++idx) {
            if(idx == 3) {
               clearResources();
               loadResourceIndex("/d7_1", false);
            }

            if(spriteNeeded[27 + idx] && sprites[27 + idx] == null) {
               sprites[27 + idx] = new SpriteFont();
               if(idx >= 3) {
                  sprites[27 + idx].load(loadResource(idx - 3), 0);
               } else {
                  sprites[27 + idx].load(loadResource(idx), 0);
               }
            }
         }

         clearResources();
         break;
      case 10:
         loadResourceIndex("/d8", false);

         for(idx = 0; idx < 4; ++idx) {
            if(spriteNeeded[34 + idx] && sprites[34 + idx] == null) {
               sprites[34 + idx] = new SpriteFont();
               sprites[34 + idx].load(loadResource(idx), 0);
            }
         }

         clearResources();
         break;
      case 11:
         loadResourceIndex("/d9", false);

         for(idx = 0; idx < 1; ++idx) {
            if(spriteNeeded[38] && sprites[38] == null) {
               sprites[38] = new SpriteFont();
               sprites[38].load(loadResource(0), 0);
            }
         }

         clearResources();
         break;
      case 12:
         int slot;
         // entries hold the sprite index in the high 16 bits and the frame in the low 16 bits
         for(slot = 0; slot < spriteNeeded.length; ++slot) {
            if(spriteNeeded[slot]) {
               for(int entry = 0; entry < cacheKeys.length; ++entry) {
                  // For example, an entry of 0x001F0004 preloads frame 4 of slot 31. Entries are
                  // checked only for slots that spriteNeeded marks.
                  if(cacheKeys[entry] != -1 && (cacheKeys[entry] & -65536) >> 16 == slot) {
                     sprites[slot].cacheCell(cacheKeys[entry] & '\uffff');
                  }
               }
            }
         }

         if(sprites[26] != null) {
            sprites[26].cacheCellParts(3);
            sprites[26].cacheCellParts(5);
            sprites[26].cacheCellParts(7);
         }

         for(slot = 1; slot < 39; ++slot) {
            // Slots 1 to 38, except 9, that have palette data and are prerendered get every
            // palette rendered. Their data is then released, so a palette cannot be rendered again
            // without reloading the slot.
            if(sprites[slot] != null && sprites[slot].decodedPixels != null && isAllowedId(slot) && slot != 9) {
               for(int p = 0; p < sprites[slot].frameSetCount; ++p) {
                  sprites[slot].buildFrames(p, 0, -1, -1);
               }

               if(currentLevel == 7) {
                  int frame;
                  if(slot == 31) {
                     for(frame = 58; frame < 77; ++frame) {
                        sprites[slot].images[frame] = null;
                     }
                  } else if(slot == 32) {
                     for(frame = 36; frame < 89; ++frame) {
                        sprites[slot].images[frame] = null;
                     }
                  }
               }

               sprites[slot].releaseBuffers();
            }
         }

         // On map 7 only, set ranges of frame entries are removed from slots 19 and 20, in
         // addition to the ranges removed from slots 31 and 32 above.
         if(currentLevel == 7) {
            for(slot = 25; slot < 39; ++slot) {
               sprites[19].images[0][slot] = null;
            }

            for(slot = 57; slot < 74; ++slot) {
               sprites[19].images[0][slot] = null;
            }

            for(slot = 43; slot < 88; ++slot) {
               sprites[20].images[0][slot] = null;
            }
         }

         System.gc();
         break;
      case 13:
         // Recording the theme only here, after every slot has loaded, means a load that stops
         // early still forces step 4 to reload the theme next time.
         loadedTheme = difficultyTable[currentLevel];
         System.gc();
         break;
      case 14:
         // freshStart is taken before resetState runs, because resetState clears resumingMap for
         // maps with an overlay and may not restore it.
         freshStart = !resumingMap;
         resetState();
         break;
      case 15:
         System.currentTimeMillis();
         long elapsed = 0L;
         // wait for a key other than the soft keys before leaving the loading screen
         if(inputFlags != 0 && (inputFlags & 4194304) == 0 && (inputFlags & 2097152) == 0 && (inputFlags & 1048576) == 0) {
            setKeyMode(4);
            setState(4);
            if(currentLevel != previousMap) {
               previousMap = currentLevel;
            }

            // A fresh entry starts scene 1 with sceneTimer set to -999. A resume calls startPlay
            // instead. Both paths set sceneState to 1.
            if(freshStart) {
               setControlMode(1);
               sceneTimer = -999;
            } else {
               finishPages();
            }

            sceneState = 1;
            break;
         }

         --stateTimer;
      }

   }

   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Slots 7 to 11 survive this call, and 41 is dropped only when prerendered. The sprite cache is
    * cleared before the slots are released so that the following gc can free them.
    */
   private static void releaseSprites() {
      SpriteFont.clearCache();

      for(int n = 0; n < 39; ++n) {
         if(n < 7 || n >= 12) {
            sprites[n] = null;
         }
      }

      sprites[45] = null;
      if(isAllowedId(41)) {
         sprites[41] = null;
      }

      System.gc();
   }

   /**
    * Seven steps, 0 to 6. Step 4 opens "/d2" and step 5 reads from it and closes it, so they must
    * run in that order. Step 2 does nothing.
    */
   private static void loadStepGlobal() {
      switch(stateTimer) {
      case 0:
         stopSound();
         SpriteFont.clearCache();
         break;
      case 1:
         releaseSprites();
         break;
      case 2:
         break;
      case 3:
         clearLevelData();
         clearTileTables();
         break;
      case 4:
         loadResourceIndex("/d2", true);
         break;
      case 5:
         ++reloadCount;
         sprites[41] = new SpriteFont();
         sprites[41].load(loadResource(0), 0);
         if(isAllowedId(41)) {
            sprites[41].buildFrames(0, 0, -1, -1);
            sprites[41].releaseBuffers();
         }

         clearResources();
         // Same check as load step 6: slot 7 is reloaded from "/d4" entry 0 if map 7 stripped its
         // frames.
         if(sprites[7].images[0] == null || sprites[7].images[2] == null) {
            sprites[7] = null;
            loadResourceIndex("/d4", false);
            sprites[7] = new SpriteFont();
            sprites[7].load(loadResource(0), 0);
            clearResources();
         }
         break;
      case 6:
         System.gc();

         // Pops down through depth 0, so every screen is closed before gameOver is set.
         while(stackTop >= 0) {
            popState();
         }

         gameOver = true;
      }

   }

   /**
    * Drops every reference to level data so it can be collected. The offsets go to -1, which marks
    * them as not yet read by the next loadLevel.
    */
   private static void clearLevelData() {
      backgroundData = null;
      foregroundData = null;
      collisionData = null;
      tileIndices = null;
      areaBounds = null;
      areaFlags = null;
      objectX = null;
      objectY = null;
      objectTypes = null;
      mapLayout = null;
      scriptData = null;
      tileLayer = null;
      layerData = null;
      objectData = null;
      levelData = null;
      backupBytes = null;
      eventOffset = -1;
      eventBase = -1;
      layerOffset = -1;
      tileOffset = -1;
      objectOffset = -1;
   }
}
