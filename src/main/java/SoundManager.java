/*
 * Runs the game on a full-screen MIDP canvas. It also runs the game's main loop on its own thread
 * and keeps nearly all shared game state in static fields. The constructor shows the canvas and
 * starts the loop thread, plus a SoundPlayer thread on one detected model. Each loop pass does
 * several things in order. It measures frame time and keeps the backlight lit. It polls input and
 * runs one screenState-specific update under the class lock. It repaints synchronously and paces
 * the frame to about 62 ms. It then accumulates in-game time and tracks a five-step held-key
 * sequence. showNotify, hideNotify and pauseGame use pendingSelection so that a remembered
 * background sound can be restarted when the canvas is shown again.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so other classes read and write this state directly. The one canvas
 * object is published through instance.
 */
public final class SoundManager extends Canvas implements Runnable {
    public static final byte[] emptyBytes = new byte[0];
    public static final byte[] twoBytes = {2};
    public static final byte[] indexPairs = {0, 2, 1, 2, 2, 2, 3, 4, 4, 4, 5, 3, 6, 3, 7, 3, 8, 4, 9, 3, 10, 3, 11, 3, 12, 3,
            13, 2, 14, 3, 15, 3, 16, 3, 17, 2, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25, 1, 26, 1, 27, 1, 28,
            2, 29, 1, 30, 1, 31, 1};
    /**
     * Always 0, because it is taken from the length of emptyBytes, which has no elements.
     */
    public static final int dataLength = emptyBytes.length;
    /**
     * Starts at half of the 240-pixel screenWidth set in the static block. It is a separate value
     * and is not recomputed if screenWidth changes.
     */
    public static int centerX = 120;
    /**
     * Starts at half of the 320-pixel screenHeight, again as an independent copy.
     */
    public static int panelY = 160;
    public static int scrollX;
    public static int scrollY;
    public static ImageFont[] sprites;
    public static ImageFont font;
    public static ImageFont activeSheet;
    public static int frameCount2;
    /**
     * Holds placeholder text until something assigns the real version.
     */
    public static String version = "x.x.x";
    /**
     * The standard MIDlet attribute name under which a suite declares its version.
     */
    private static String versionKey = "MIDlet-Version";
    private static String chukName = "Chuk";
    public static SoundManager instance;
    /**
     * Set from detectPhoneModel() in the constructor. Only the value 1 makes the constructor start
     * the SoundPlayer thread.
     */
    public static int forceRedraw;
    /**
     * Set by pauseGame and cleared by showNotify. While true, the run loop skips input, update,
     * repaint and frame pacing.
     */
    public static boolean paused = false;
    /**
     * Starts at -1. applyDeferredSelection restarts a sound only while this is below 1, and
     * pauseGame sets it to 2 during gameplay.
     */
    public static int lastKey = -1;
    public static boolean fullRedraw = false;
    /**
     * Once true, the run loop exits and the MIDlet is destroyed.
     */
    public static boolean paused2 = false;
    /**
     * False only while updateState2 is running. It is set back to true just before the repaint is
     * requested.
     */
    public static boolean dirty;
    /**
     * Starts at -1 so the very first loop pass is more than 3000 ms past it and flashes the
     * backlight at once.
     */
    public static long lastBacklightFlash = -1L;
    public static long startTime;
    /**
     * Milliseconds between the starts of two consecutive loop passes. Because lastTickMs starts at
     * 0, the first pass measures from 0 and stores the whole clock value narrowed to int.
     */
    public static int animTick = 0;
    private static long lastTickMs = 0L;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static Graphics screenGraphics2;
    public static int frameCounter;
    /**
     * Incremented once per frame before the screen handler runs, so handlers see a per-frame
     * counter.
     */
    public static int subState;
    /**
     * Selects which handler updateState2 calls each frame. Values with no case do nothing beyond
     * the counter increments.
     */
    public static int screenState;
    public static int[] codeTableA = {66, 1, 131074, 83, 67, 3, 64, 20, 4, 5, 66, 59};
    public static int[] pauseMenuItems = {83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59};
    public static int[] numericKeyCodes = {3, 12, 14, 16, 19, 58, 59};
    public static int[] actionKeyCodes = {66, 35, 45, 12, 14, 20, 0, 5, 58, 59};
    public static int menuId;
    public static int[] creditsItems;
    public static int[] currentMenu;
    public static int menuCursor;
    public static byte[] compressedData;
    public static byte firstVisible;
    public static int visibleRows;
    public static int itemCount;
    public static int lastCommand;
    public static int scrollOffset;
    /**
     * Depth of cursorStack. pauseGame resets it to 0, emptying the stack.
     */
    public static int cursorStackTop;
    public static int[] fieldValues;
    /**
     * Created with 8 rows that stay null until assigned elsewhere.
     */
    public static int[][] fixedPointTable;
    /**
     * Eight slots, so cursorStackTop above 8 would index past the end.
     */
    public static int[] cursorStack;
    public static int lastMenuIndex;
    public static boolean canSkip;
    public static int scanPos;
    public static boolean enterHeld;
    public static int selectMax;
    public static int selectIndex;
    public static int cursorX;
    public static int cursorY;
    public static int count;
    public static long menuTimer;
    public static Image bufferImage;
    public static boolean inMenu;
    private static int repeatDelay;
    public static int cursorX2;
    public static int cursorY2;
    public static int timer;
    public static int speed;
    public static int level;
    public static int nextLevel;
    public static byte[] mapData;
    public static int mapDataSize;
    public static short[] fpTable;
    public static byte[] fpBuffer;
    public static int tileCount;
    public static short[] tileData;
    public static byte[] tileFlags;
    public static boolean[] tileVisible;
    public static int[] tileOffsets;
    public static byte[] layerA;
    public static byte[] layerB;
    public static int[] posX;
    public static int[] posY;
    public static int[] velX;
    public static int[] velY;
    public static int[] objectFlags;
    public static Sprite[] activeSprites;
    public static Sprite[] spritePool;
    public static int activeCount;
    public static int poolCount;
    public static boolean playerVisible;
    public static Sprite player;
    public static int playerX;
    public static int playerY;
    public static short[] eventQueue;
    public static Sprite bossObject;
    public static int bossHealth;
    public static boolean bossActive;
    public static int bossX;
    public static int bossY;
    public static int bossTimer;
    public static final int[] bossFrames;
    public static boolean shaking;
    public static int shakeTimer;
    public static Sprite target;
    public static long targetTime;
    public static Sprite pickup;
    public static long pickupTime;
    public static long bonusTime;
    public static Sprite bonusObject;
    public static long effectStart;
    public static long effectEnd;
    public static Sprite effectObject;
    public static byte effectType;
    public static int score;
    public static int hiScore;
    public static boolean scoreChanged;
    public static int combo;
    public static int comboTimer;
    public static int comboTarget;
    public static int lastHitId;
    public static boolean hitPending;
    public static Sprite lastHit;
    public static int hitCount;
    public static int missCount;
    public static int bonusCount;
    public static final int[] scoreTier1;
    public static final int[] scoreTier2;
    public static final int[] scoreTier3;
    public static final int[] scoreTier4;
    public static final int[] scoreTier5;
    /**
     * Three rows of six reward values each.
     */
    public static final int[][] rewardTable;
    public static int coins;
    public static int selectedItem;
    public static int itemTimer;
    public static int multiplier;
    public static int pendingItem;
    public static int activeItem;
    public static Sprite itemObject;
    public static Sprite itemTarget;
    public static int itemPhase;
    public static int itemX;
    public static int itemY;
    public static int itemDx;
    public static int itemDy;
    public static int itemFrame;
    public static byte[] itemStates;
    public static int dirIndex;
    public static int dirTimer;
    public static int dirCount;
    public static int dirLast;
    /**
     * Starts and ends with the same value. directionKeysB holds the four middle entries of this
     * array in reverse order.
     */
    public static final int[] directionKeysA;
    public static int directionStepA;
    public static int directionStepB;
    public static final int[] directionKeysB;
    public static int sequenceIndex;
    public static int sequenceTimer;
    public static int sequenceTarget;
    public static int sequenceLength;
    public static byte[] sequenceData;
    public static int moveStep;
    public static int targetX;
    public static int targetY;
    public static int targetDx;
    public static int targetDy;
    public static int targetTimer;
    public static int targetState;
    public static boolean targetLocked;
    public static int ringIndex;
    public static byte ringType;
    public static byte ringColor;
    public static int ringX;
    public static int ringY;
    public static int ringTimer;
    public static int ringCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewportX;
    public static int viewportY;
    public static int viewportMode;
    public static boolean viewportLocked;
    public static int tutorialStep;
    public static final int[][] tutorialTexts;
    public static final int[] stageGroups;
    public static final int[] stageBonusA;
    public static final int[] stageBonusB;
    public static int stageIndex;
    public static final int[] stageOrder;
    public static int selectedStage;
    public static byte[] stageStars;
    public static byte[] stageScores;
    public static int totalStars;
    public static int unlockedCount;
    public static int stageCount;
    public static int stageCursor;
    public static int stageScroll;
    public static byte[] saveData;
    public static byte[] saveBackup;
    public static byte[] settingsData;
    public static boolean saveDirty;
    public static int saveSlot;
    public static int loadProgress;
    public static int loadStep;
    public static boolean loadDone;
    public static boolean loadFailed;
    public static int achievementIndex;
    public static byte[] achievementData;
    public static byte[] achievementShown;
    public static long achievementTime;
    public static int achievementCount;
    public static boolean[] achievements;
    public static boolean achievementPending;
    public static int popupId;
    public static int popupTimer;
    public static int popupY;
    public static int popupHeight;
    public static boolean popupVisible;
    public static boolean popupClosing;
    public static boolean popupOpening;
    public static int shopIndex;
    /**
     * Fifteen rows of 17 ints each. shopOwned gets one byte per row.
     */
    public static final int[][] shopItems;
    public static int shopCursor;
    public static byte[] shopOwned;
    public static int shopScroll;
    public static int shopPrice;
    public static Sprite cursorSprite;
    public static Sprite highlightSprite;
    public static Sprite arrowLeft;
    public static Sprite arrowRight;
    public static int buttonX;
    public static int buttonY;
    public static Sprite[] enemies;
    public static Sprite[] bullets;
    public static Sprite[] enemyBullets;
    public static Sprite[] particles;
    public static Sprite[] debris;
    public static Sprite[] bonuses;
    public static Sprite[] explosions;
    public static Sprite[] coinSprites;
    public static Sprite[] scenery;
    public static Sprite[] platforms;
    public static Sprite portal;
    public static Sprite[] switches;
    public static Sprite[] doors;
    public static Sprite exitSprite;
    public static Sprite[] traps;
    public static Sprite[] decorations;
    public static Sprite helperSprite;
    public static Sprite shieldSprite;
    public static Sprite markerSprite;
    /**
     * drawOrder, drawList and drawDepth all have 450 entries and are meant to be indexed together.
     */
    public static int[] drawOrder;
    public static Sprite[] drawList;
    public static int drawCount;
    public static Sprite[] updateList;
    public static int updateCount;
    public static int collideCount;
    public static Sprite[] collideList;
    public static int freeCount;
    public static Sprite[] freeList;
    public static Sprite[] allSprites;
    public static boolean spritesReady;
    public static int[] drawDepth;
    public static int spriteIndex;
    public static int spriteTotal;
    /**
     * spriteTypes, spriteX, spriteFrames, spriteY, spriteZ and spriteActive are parallel arrays of
     * 368 entries.
     */
    public static byte[] spriteTypes;
    public static short[] spriteX;
    public static byte[] spriteFrames;
    public static short[] spriteY;
    public static short[] spriteZ;
    public static boolean[] spriteActive;
    public static Sprite[] spriteCache;
    public static short[] pathX;
    public static short[] pathY;
    public static int[] channelCounts;
    /**
     * Three rows of 100 shorts. channelB and channelC are the same row objects, not copies, so a
     * write through either changes channelData.
     */
    public static short[][] channelData;
    public static short[] channelC;
    public static short[] channelB;
    public static int channelIndex;
    public static int channelPos;
    public static int channelLength;
    public static int channelTimer;
    public static int channelLimit;
    /**
     * Together with musicEnabled, this decides whether resumeGame calls storeState(true).
     */
    public static boolean musicWasPlaying;
    public static boolean musicEnabled;
    public static byte[] musicData;
    public static byte currentTrack;
    public static int[] soundIds;
    public static int[] soundLengths;
    public static int[] soundPriorities;
    public static int[] soundOffsets;
    public static int[] soundVolumes;
    public static int soundCount;
    public static int soundIndex;
    public static int soundTimer;
    public static int fadeSteps;
    public static int fadeDuration;
    public static int fadeStep;
    public static int[] fadePixels;
    public static Random random;
    public static short[] noiseTable;
    public static int[] colorTable;
    public static boolean vibrationEnabled;
    public static boolean soundOn;
    public static ByteArrayInputStream[] soundStreams;
    public static Player[] players;
    public static byte[] playerStates;
    public static long lastSoundTime;
    public static byte[] soundTypes;
    /**
     * The order fixes index 0 to tone sequences, 1 to WAV and 2 to MIDI content types.
     */
    public static String[] mimeTypes;
    public static boolean[] soundLoaded;
    /**
     * -1 means none. applyPendingSelection copies this into pendingSelection only when that player
     * reports prefetched.
     */
    public static int bgSoundId;
    public static int lastSoundIndex;
    /**
     * The sound that applyDeferredSelection plays on the next showNotify. It is reset to -1 once
     * played.
     */
    public static int pendingSelection;
    public static long soundStartTime;
    /**
     * While true, applyDeferredSelection does not play the pending sound.
     */
    public static boolean pendingReset;
    public static short[] textOffsets;
    public static byte[] textData;
    public static int textCount;
    public static long keyPressTime;
    public static long keyReleaseTime;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysHeld;
    public static int lastKeyCode;
    public static int keyRepeatCount;
    public static int repeatKey;
    public static boolean keyLocked;
    private static int pointerPressX;
    private static int pointerPressY;
    /**
     * A 32-slot key buffer addressed through keyQueueHead and keyQueueTail, which both start at 0.
     */
    public static int[] keyQueue;
    public static int keyQueueHead;
    public static int keyQueueTail;
    /**
     * Two banks whose inner arrays stay null until loaded.
     */
    public static byte[][][] textBanks;
    public static String language;
    public static int[] lineBreaks;
    public static int lineCount;
    public static byte[][] fontData;
    public static byte[] fontWidths;
    public static byte[] fontMap;
    public static int fontHeight;
    public static boolean firstFrame;
    public static long gameStartTime;
    public static long accumulatedGameTime;
    public static int elapsedGameTicks;
    public static int bestTime;
    public static boolean timerRunning;
    public static int pauseCount;
    public static boolean statsLoaded;
    public static int statJumps;
    public static int statDeaths;
    public static short statKills;
    public static short statCoins;
    public static short statGems;
    public static short statHits;
    public static short statShots;
    public static short statBonuses;
    public static short statLevels;
    public static short statRetries;
    public static short statSecrets;
    public static short statPowerUps;
    public static short statCombos;
    public static short statBosses;
    public static short statStars;
    public static short statItems;
    public static short statPlayTime;
    public static int colorState;
    public static int idleTimer;
    public static int idleTimer2;
    public static boolean idleActive;
    public static int idleFrame;

    static {
        // Initialization order matters where a later line reads an earlier one. shopOwned is sized
        // from shopItems, and channelB and channelC are taken from channelData, so those sources
        // must be assigned first.
        int[] optionsItems = {6, 50, 51, 52, 58, 59};
        creditsItems = new int[]{21, 22, 23, 24, 58, 59};
        compressedData = new byte[40];
        firstVisible = 0;
        cursorStackTop = 0;
        fieldValues = new int[8];
        fixedPointTable = new int[8][];
        cursorStack = new int[8];
        lastMenuIndex = -1;
        inMenu = false;
        repeatDelay = 0;
        cursorX2 = -1;
        timer = 0;
        level = -1;
        nextLevel = -1;
        eventQueue = new short[128];
        bossFrames = new int[]{341, 346, 354, 357, 360, 362};
        int[] offsetX = {0, -7680, 7680, 0, -7680, 7680, -20480, -15360, -15360, 20480, 15360, 15360};
        int[] offsetY = {-27136, -20480, -20480, 27136, 20480, 20480, 0, -10240, 10240, 0, -10240, 10240};
        scoreChanged = false;
        combo = 0;
        comboTimer = 0;
        comboTarget = -1;
        lastHitId = -1;
        hitPending = false;
        lastHit = null;
        hitCount = 0;
        missCount = 0;
        bonusCount = 0;
        scoreTier1 = new int[]{10, 15, 20};
        scoreTier2 = new int[]{20, 25, 30};
        scoreTier3 = new int[]{30, 35, 40};
        scoreTier4 = new int[]{40, 45, 50};
        scoreTier5 = new int[]{50, 75, 100};
        rewardTable = new int[][]{{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
        selectedItem = -1;
        multiplier = 1;
        pendingItem = -1;
        activeItem = -1;
        itemPhase = 0;
        directionKeysA = new int[]{262144, 128, 512, 8, 2, 262144};
        directionStepA = 0;
        directionStepB = 0;
        int[] reverseKeys = {262144, 2, 8, 512, 128, 262144};
        directionKeysB = new int[]{262144, 2, 8, 512, 128, 262144};
        sequenceIndex = 0;
        sequenceTimer = 0;
        sequenceTarget = -1;
        targetX = 0;
        targetY = 0;
        targetDx = 0;
        targetDy = 0;
        targetTimer = 0;
        targetState = 0;
        targetLocked = false;
        ringTimer = 0;
        ringCount = 0;
        screenWidth = 240;
        screenHeight = 320;
        tutorialTexts = new int[][]{{313, 314, 315}, {316, 317}, {318, 319}, {332, 333}, {334, 335}, {320, 321}, {322, 323},
                {324, 325}, new int[0], {336, 337}, {338, 339}, {326, 327}, {328, 329}, {330, 331}, new int[0]};
        stageGroups = new int[]{2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
        stageBonusA = new int[]{-1, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, 14, -1, -1, -1};
        stageBonusB = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1};
        stageOrder = new int[]{0, 1, 2, 5, 6, 7, 11, 12, 13, 3, 4, 9, 10};
        selectedStage = -1;
        saveDirty = false;
        loadDone = false;
        loadFailed = false;
        achievements = new boolean[39];
        popupTimer = 0;
        popupY = 0;
        popupClosing = false;
        popupOpening = false;
        shopIndex = 0;
        shopItems = new int[][]{{407, 421, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 120, 2},
                {416, 430, 171, 1, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2},
                {420, 434, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 120, 2},
                {414, 428, 201, 1, 20, 20, 0, 5, 0, 2, 3000, -1, -1, -1, -1, 85, 0},
                {418, 432, 59, 2, 80, 25, 0, 44, 0, 13, 5000, -1, -1, -1, -1, 120, 2},
                {409, 423, 19, 5, 30, 20, 0, 50, 0, 4, 3500, 44, 45, 46, 47, 85, 1},
                {419, 433, 61, 6, 100, 25, 0, 55, 0, 66, 5000, -1, -1, -1, -1, 120, 1},
                {411, 425, 53, 6, 35, 20, 0, 83, 0, 4, 5000, 52, 53, 54, 55, 85, 1},
                {410, 424, 41, 7, 30, 20, 0, 25, 0, 8, 4000, 48, 49, 50, 51, 85, 1},
                {413, 427, 63, 11, 70, 20, 0, 22, 0, 8, 4500, 58, 59, 58, 59, 85, 1},
                {414, 428, 31, 11, 20, 20, 0, 5, 0, 2, 4000, -1, -1, -1, -1, 85, 1},
                {408, 422, 0, 12, 30, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2},
                {417, 431, 171, 3, 10, -1, -1, -1, -1, -1, 6000, -1, -1, -1, -1, 120, 2},
                {412, 426, 55, 4, 60, 20, 0, 83, 0, 8, 4000, 56, 57, 56, 57, 85, 1},
                {415, 429, 65, 9, 60, 20, 0, 77, 0, 6, 5500, 60, 61, 62, 63, 85, 1}};
        shopCursor = 0;
        // One owned flag per shop row. Adding a row to shopItems grows this array automatically.
        shopOwned = new byte[shopItems.length];
        buttonX = 120;
        buttonY = 220;
        enemies = new Sprite[100];
        bullets = new Sprite[50];
        enemyBullets = new Sprite[50];
        particles = new Sprite[200];
        debris = new Sprite[200];
        bonuses = new Sprite[50];
        explosions = new Sprite[10];
        coinSprites = new Sprite[50];
        scenery = new Sprite[100];
        platforms = new Sprite[15];
        portal = null;
        switches = new Sprite[10];
        doors = new Sprite[50];
        exitSprite = null;
        traps = new Sprite[30];
        decorations = new Sprite[50];
        helperSprite = null;
        shieldSprite = null;
        markerSprite = null;
        drawOrder = new int[450];
        drawList = new Sprite[450];
        drawCount = 0;
        updateList = new Sprite[256];
        updateCount = 0;
        collideCount = 0;
        collideList = new Sprite[112];
        freeCount = 0;
        freeList = new Sprite[20];
        allSprites = new Sprite[706];
        drawDepth = new int[450];
        spriteTypes = new byte[368];
        spriteX = new short[368];
        spriteFrames = new byte[368];
        spriteY = new short[368];
        spriteZ = new short[368];
        spriteActive = new boolean[368];
        spriteCache = new Sprite[50];
        channelCounts = new int[3];
        channelData = new short[3][100];
        // Aliases rows 2 and 1 of channelData, which is why this must follow the channelData
        // allocation.
        channelC = channelData[2];
        channelB = channelData[1];
        channelLimit = 236;
        musicWasPlaying = false;
        musicEnabled = true;
        currentTrack = -1;
        soundCount = 0;
        soundIndex = 0;
        soundTimer = 0;
        fadeSteps = 8;
        fadeDuration = 48;
        fadeStep = 10;
        random = new Random();
        vibrationEnabled = true;
        soundOn = true;
        lastSoundTime = 0L;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        // One loaded flag for each of 32 sound slots.
        soundLoaded = new boolean[32];
        bgSoundId = -1;
        lastSoundIndex = -1;
        pendingSelection = -1;
        soundStartTime = -1L;
        pendingReset = false;
        keyRepeatCount = 0;
        repeatKey = -1;
        keyLocked = false;
        keyQueue = new int[32];
        keyQueueHead = 0;
        keyQueueTail = 0;
        textBanks = new byte[2][][];
        firstFrame = true;
        gameStartTime = 0L;
        accumulatedGameTime = 0L;
        elapsedGameTicks = 0;
        bestTime = 0;
        pauseCount = 0;
        statsLoaded = false;
        statJumps = 0;
        statDeaths = 0;
        idleActive = false;
    }

    /**
     * Returns null until the constructor has run.
     */
    private static SoundManager getInstance() {
        return instance;
    }

    /**
     * The order here is fixed. instance is assigned before the canvas is made current and before
     * the loop thread starts, so anything those trigger already finds it set.
     */
    public SoundManager() {
        // Must come first, because the SoundPlayer decision at the end reads this value.
        forceRedraw = detectPhoneModel();
        setFullScreenMode(true);
        instance = this;
        Display.getDisplay(GameMidlet.getCurrent()).setCurrent(this);

        // Starts run(), which drives every frame until paused2 becomes true.
        new Thread(this).start();

        // The extra SoundPlayer thread is started only when detectPhoneModel() returned 1.
        if (forceRedraw == 1) {
            new Thread(new SoundPlayer()).start();
        }
    }

    /**
     * Called when the canvas becomes visible. It forces a full redraw, clears paused so the loop
     * resumes updating, resets input and then tries to restart a remembered sound.
     */
    public final void showNotify() {
        fullRedraw = true;
        Thread.yield();
        paused = false;

        scrollX = -1;

        // Uses argument 5 here, while pauseGame uses 3.
        resetInput(5);

        // On screen state 5 the cursor is placed on entry 1 whenever the canvas reappears.
        if (getScreenState() == 5) {
            menuCursor = 1;
        }

        applyDeferredSelection();
    }

    /**
     * Remembers the current background sound only if its player is prefetched, then stops
     * everything. Any playing sound is stopped even when nothing was remembered.
     */
    private static void applyPendingSelection() {
        if (bgSoundId >= 0 && isPlayerPrefetched(bgSoundId)) {
            pendingSelection = bgSoundId;
        }
        stopAllSounds();
    }

    /**
     * Plays pendingSelection and clears it to -1, so a later showNotify does not replay it. It
     * waits if the screen state is 6, lastKey is 1 or more, or pendingReset is set, and
     * pendingSelection is kept for a later call.
     */
    private static void applyDeferredSelection() {

        if (getScreenState() != 6 && lastKey < 1 && !pendingReset) {
            playSound(pendingSelection);
            pendingSelection = -1;
        }
    }

    /**
     * Called when the canvas is hidden. It pauses the game the same way as an explicit pauseGame
     * call.
     */
    public final void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    public final void restoreDisplay() {
        Display.getDisplay(GameMidlet.getCurrent()).setCurrent(this);
    }

    /**
     * Stops the loop's per-frame work, saves the background sound for later restart, clears input
     * and empties the cursor stack.
     */
    public static void pauseGame() {
        paused = true;

        scrollX = -1;

        applyPendingSelection();
        resetInput(3);
        cursorStackTop = 0;

        switch (getScreenState()) {
            case 2:
            case 6:
                return;
            case 4:
                if (isInGameplay()) {

                    // Setting lastKey to 2 during gameplay also makes applyDeferredSelection hold
                    // back the sound on the next showNotify.
                    lastKey = 2;
                }
                break;
            default:

                break;
        }
    }

    /**
     * Stops all sounds first, then calls storeState(true) only if music was playing and music is
     * enabled.
     */
    public static void resumeGame() {
        stopAllSounds();

        if (musicWasPlaying && musicEnabled) {
            storeState(true);
        }
    }

    /**
     * The game loop. It runs until paused2 becomes true, then destroys the MIDlet.
     */
    public final void run() {
        setScreen(0x0);
        while (!paused2) {
            startTime = System.currentTimeMillis();

            // With startTime stored first, the pacing wait below measures the whole pass,
            // including update and paint.
            animTick = (int) (startTime - lastTickMs);
            lastTickMs = startTime;

            Thread.yield();

            // keep the backlight on
            if (System.currentTimeMillis() - lastBacklightFlash > 3000) {
                // This runs before the paused test, so the backlight is refreshed every 3000 ms
                // even while paused.
                Display.getDisplay(GameMidlet.getCurrent()).flashBacklight(0);
                Display.getDisplay(GameMidlet.getCurrent()).flashBacklight(100);
                lastBacklightFlash = System.currentTimeMillis();
            }

            // Skips everything below, including frame pacing, so a paused loop only yields and
            // checks the backlight.
            if (paused) {

                continue;
            }

            updateInputState();

            // dirty stays false for exactly the span of the update call.
            dirty = false;
            updateState2();
            dirty = true;
            repaint();
            // serviceRepaints blocks until the requested paint has run, so drawing finishes before
            // the pacing wait starts.
            serviceRepaints();

            {
                // States 0x15 and 0xa are never paced. State 0 is paced only when subState is 1,
                // and state 1 only when cursorX2 is -2. All other states wait until 62 ms have
                // passed since startTime.
                boolean flag = true;
                if (screenState == 0x015) {
                    flag = false;
                } else if (screenState == 0x000a) {
                    flag = false;
                } else if (screenState == 0x0 && subState != 0x1) {
                    flag = false;
                } else if (screenState == 0x001 && cursorX2 != -2) {
                    flag = false;
                }
                if (flag) {
                    try {
                        long time = System.currentTimeMillis();
                        // The second condition ends the wait at once if the clock reads earlier
                        // than startTime. sleep(0) only yields between readings.
                        while ((time - startTime) < 62 && time >= startTime) {

                            Thread.sleep(0);
                            time = System.currentTimeMillis();
                        }
                    } catch (Exception ae) {
                    }
                }
            }

            // This block runs only when screenState is 4 and isInGameplay() returns true. Every
            // other frame marks firstFrame so that the next gameplay frame accounts for the gap.
            if (screenState == 0x04
                    && (screenState != 0x04 || isInGameplay())) {
                // On the first gameplay frame, the baseline is set 1 ms in the past, so
                // elapsedGameTicks becomes 1 rather than 0 and this branch does not repeat.
                if (elapsedGameTicks == 0) {
                    accumulatedGameTime = System.currentTimeMillis() - 1;
                }
                // On returning to gameplay, the baseline moves forward by the time since the last
                // gameplay frame, which excludes that time. For example, with baseline 999 and the
                // last gameplay frame at 5000, returning at 8000 adds 3000. The baseline becomes
                // 3999, and the ticks stay 8000 - 3999 = 4001.
                if (firstFrame) {
                    if (elapsedGameTicks != 0) {
                        accumulatedGameTime += (System.currentTimeMillis() - gameStartTime);
                    }
                    firstFrame = false;
                }
                gameStartTime = System.currentTimeMillis();
                // Milliseconds of gameplay since the baseline, narrowed to int.
                elapsedGameTicks = (int) (System.currentTimeMillis() - accumulatedGameTime);
            } else {
                firstFrame = true;
            }

            // key sequence: each byte of the constant is the bit of the next expected key
            if (frameCount2 < 5 && keysHeld != 0) {
                // The shift is (4 - frameCount2) * 8, so the expected bytes are taken from the
                // most significant of the five down to the lowest. Frames with no keys held leave
                // the count unchanged, and a held set lacking the expected bit restarts it at 0.
                if ((keysHeld & (1 << (int) ((0x1201090703L >> ((5 - frameCount2 - 1) << 3)) & 0xff))) != 0) {
                    frameCount2++;
                } else {
                    frameCount2 = 0;
                }
            }
        }
        // Reached only after paused2 is set.
        GameMidlet.getCurrent().destroyApp(true);
    }

    /**
     * Synchronized on the class, so other static synchronized code cannot interleave with one
     * frame's update. An exception from a handler ends that frame's update silently, and the loop
     * still repaints.
     */
    private static synchronized void updateState2() {
        try {

            // Both counters advance before dispatch, so a handler that resets subState sees 1 on
            // its next frame.
            frameCounter++;
            subState++;

            switch (screenState) {
                case 0x0:
                    runLoadStep();
                    break;
                case 0x1:
                    advanceState();
                    break;
                case 0xe:
                    handleKeys();
                    break;
                case 0xa:
                    updateState();
                    break;
                case 0xd:
                    tickMenu();
                    break;
                case 0x2:
                    updateNav();
                    break;
                case 0x6:
                    handleMenuInput2();
                    break;
                case 0x17:
                    handleMenuInput();
                    break;
                case 0x5:
                    tick();
                    break;
                case 0x15: {
                    // The tests run in priority order, and the first mask matching keysHeld
                    // chooses k. Two different masks both give 25, and k stays 0 when none match.
                    int k = 0;
                    if ((keysHeld & 0x8000) != 0) {
                        k = 26;
                    } else if ((keysHeld & 0x10000) != 0) {
                        k = 25;
                    } else if ((keysHeld & 0x4020) != 0) {
                        k = 25;
                    } else if ((keysHeld & 0x404) != 0) {
                        k = 21;
                    } else if ((keysHeld & 0x900) != 0) {
                        k = 32;
                    } else if ((keysHeld & 0x1010) != 0) {
                        k = 23;
                    } else if ((keysHeld & 0x2040) != 0) {
                        k = 24;
                    }
                    // Leaves this state through popState only when DialogOverlay.canShow accepts
                    // the chosen code.
                    if (DialogOverlay.canShow(k)) {
                        popState();
                    }
                }
                break;
                case 0x4:
                    updateFrame();
                    break;
                case 0x18:
                    updatePanel();
                    break;
                case 0x19:
                    handleInput();
                    break;
                case 0x64:
                    resetState();
                    break;
                case 0xc:
                    enterState();
                    break;
                case 0x65:
                    tickWait();
                    break;
            }
        } catch (Exception e) {
        }
    }
}
