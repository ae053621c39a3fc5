/*
 * Runs the game's main loop on a full-screen MIDP canvas and keeps nearly all game state in static
 * fields that every part of the game shares. The constructor makes the canvas current, stores
 * itself in context and starts a thread on run. Each pass of run paces frames, polls input, calls
 * updateState2 to dispatch on the state code in hitY, then repaints and waits for the paint to
 * finish. showNotify and hideNotify flip requestedHaltSound, which freezes update and drawing
 * while the canvas is hidden, and they save and resume sound around that. The loop ends when
 * nukeUsed becomes true, and the MIDlet is then destroyed.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Extends Canvas for drawing and key events, and implements Runnable so the instance can drive its
 * own game thread. The constructor stores the newest instance in context, which the static helpers
 * rely on.
 */
public final class GameMain extends Canvas implements Runnable {

    public static final byte[] works = new byte[0];
    public static final byte[] stats = {0, 1, 1, 2, 2, 1, 3, 2, 4, 4, 5, 3, 6, 3, 7, 3, 8, 4, 9, 3, 10, 3, 11, 3, 12, 3,
            13, 2, 14, 3, 15, 3, 16, 3, 17, 2, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25, 1, 26, 1, 27, 1, 28,
            2, 29, 1, 30, 1, 31, 1};
    /**
     * Reads works through a null-typed expression. Java resolves a static field by the declared
     * type without dereferencing the expression, so no exception is thrown and the value is
     * works.length, which is 0.
     */
    public static final int doorsPending = ((GameMain) null).works.length;
    public static int production = 120;
    public static int centerY = 160;
    /**
     * dates and dateLimits are separate arrays that start with the same values, so writing to one
     * leaves the other unchanged.
     */
    public static final int[] dates = {30, 30, 30};
    public static final int[] dateLimits = {30, 30, 30};
    public static int stage;
    public static int corners;
    public static Sprite[] factories;
    public static Sprite mainSprite;
    public static Sprite gold;
    public static int screen;
    public static boolean installedPonds;
    public static String user = "x.x.x";
    private static String error = "MIDlet-Version";
    private static String result = "Chuk";
    /**
     * Assigned by the constructor before the game thread starts. Until then it is null, and so is
     * the value of getInstance.
     */
    public static GameMain context;
    /**
     * pauseGame sets this flag and resumeGame clears it. While it is set, run keeps looping but
     * skips input, update, paint and the key-sequence check.
     */
    public static boolean requestedHaltSound = false;
    /**
     * pauseGame sets this to 2 only when getScreen() is 4 and isReadyToStart() holds; otherwise
     * the shown code leaves it at -1.
     */
    public static int assets = -1;
    /**
     * Exit flag for run. Once it is true, the thread finishes its current pass, leaves the loop
     * and destroys the MIDlet.
     */
    public static boolean nukeUsed = false;
    /**
     * Starts false. run sets it false just before each updateState2 call and true once that call
     * returns, so it is false exactly while a frame's update is running.
     */
    public static boolean facts;
    /**
     * Holds the wall-clock reading in milliseconds taken at the start of the current pass of run,
     * after any pacing sleep.
     */
    public static long clientSecondDelta;
    /**
     * Milliseconds between the starts of the last two frames, computed in run from
     * secondCrossDelta.
     */
    public static int lastLogicTimeMS = 0;
    private static long secondCrossDelta = 0L;
    /**
     * A value of -1 means no frame has started yet, so the first pass of run skips the pacing
     * sleep.
     */
    private static long wallDelta = -1L;
    public static Image result3;
    public static Graphics munged3d0;
    public static Graphics tilesetPng;
    public static int shootRecoilMax;
    public static int mall;
    public static int hitY;
    /**
     * resumeGame compares machines with this array by reference, so the main-menu sound resumes
     * only when machines points to this very array and not to an equal copy.
     */
    public static int[] mainMenuItems = {60, 1, 131074, 77, 61, 3, 6, 59, 15, 4, 5, 60, 54};
    public static int[] numberMenuItems = {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
    public static int[] optionsMenuItems = {3, 7, 11, 14, 53, 54};
    public static int[] pauseMenuItems = {60, 30, 40, 7, 15, 0, 5, 53, 54};
    public static int[] soundMenuItems = {6, 45, 46, 47, 53, 54};
    public static int menuItemCount;
    public static int[] difficultyMenuItems = {16, 17, 18, 19, 53, 54};
    public static int[] machines;
    public static int repairs;
    public static byte[] keyBuffer = new byte[40];
    public static byte keyBufferLength = 0;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int shop = 0;
    /**
     * clones, stateMenus and stateSelections each have eight slots. resumeGame indexes clones with
     * pickups, so a non-negative pickups must stay below 8.
     */
    public static int[] clones = new int[8];
    public static int[][] stateMenus = new int[8][];
    public static int[] stateSelections = new int[8];
    /**
     * -1 means no entry, and resumeGame reads clones only when this is zero or more.
     */
    public static int pickups = -1;
    public static boolean menuChanged;
    public static int menuScroll;
    public static boolean menuLocked;
    public static boolean menuAnimating = false;
    public static int menuCursorX;
    public static int menuCursorY;
    public static boolean firstFrame = true;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static long textStartTime;
    public static Image backgroundImage;
    public static boolean backgroundReady = false;
    private static int backgroundFrame = 0;
    public static int mapData = -1;
    public static int loadStep;
    public static int loadTarget = -1;
    public static boolean loadFinished = false;
    public static int levelIndex;
    public static int worldIndex = -1;
    public static int nextWorldIndex = -1;
    public static byte[] mapLayer;
    public static int mapWidth;
    public static short[] mapTiles;
    public static byte[] mapFlags;
    public static int mapHeight;
    public static short[] tileIds;
    public static byte[] tileFlags;
    public static boolean[] tileVisible;
    public static int[] tileColors;
    public static byte[] collisionMap;
    public static byte[] objectMap;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectTypes;
    public static int[] objectStates;
    public static int[] objectTimers;
    public static Actor[] actors;
    public static Actor[] activeActors;
    public static int actorCount;
    public static int activeActorCount;
    public static boolean actorsSorted;
    public static Actor hero;
    public static int playerX;
    public static int playerY;
    public static short[] pathPoints = new short[128];
    public static Actor camera;
    public static int cameraX;
    public static boolean cameraLocked = false;
    public static boolean cameraShaking;
    public static int cameraTarget = -1;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static Popup popup = null;
    public static Image popupImage;
    public static Image hudImage;
    public static int hudState;
    public static boolean hudVisible = false;
    public static boolean hudDirty = false;
    public static int score = 0;
    public static int timeLeft = 60;
    public static int lives = 0;
    public static int bonus;
    public static int combo;
    public static int maxCombo;
    public static int multiplier;
    public static int hits;
    public static final int[] rankFrames = {334, 339, 334, 347, 350, 353, 355};
    public static boolean rankShown;
    public static int rank;
    public static Actor rankActor;
    public static long rankTime;
    public static Actor bossActor;
    public static long bossTime;
    public static long bossHitTime;
    public static Actor targetActor;
    public static long targetTime;
    public static long targetEndTime;
    public static Actor cursorActor;
    public static byte cursorDirection;
    public static int cursorX;
    public static int cursorY;
    public static boolean aiming;
    public static int aimX;
    public static int aimY;
    public static int aimTarget;
    public static int lastAimTarget;
    public static boolean launching;
    public static Actor launchedActor;
    public static int launchPower;
    public static int launchAngle;
    public static int launchX;
    public static int launchY;
    public static int launchTimer;
    /**
     * These final fields get their arrays in the static block below. final fixes each reference,
     * but the array contents can still change.
     */
    public static final int[] result5;
    public static final int[] boulders;
    public static final int[] creeps;
    public static final int[] coins2;
    public static final int[] fruits;
    public static final int[][] levels;
    public static int gold3;
    public static int restHurt;
    public static int height;
    public static int cursor;
    public static int easy;
    public static int normal;
    public static int hard;
    public static Actor flightActor;
    public static Actor landingActor;
    public static int type2;
    public static int hitX;
    public static int hitYOffset;
    public static int vertical;
    public static int flags;
    public static int monkeyTail;
    public static byte[] trajectory;
    public static int flags2;
    public static int trajectoryLength;
    public static int trajectoryIndex;
    public static int trajectoryStep;
    public static final int[] anims;
    public static int animIndex;
    public static int animTimer;
    public static final int[] bugs;
    public static int bugIndex;
    public static int bugTimer;
    public static int selectedSlot;
    public static int slotCount;
    public static byte[] slotStates;
    public static int slotX;
    public static int slotY;
    public static byte slotType;
    public static byte slotLevel;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTop;
    public static boolean viewMoving;
    public static int frameSet;
    public static final int[][] castings;
    public static int castingFrame;
    public static int castingIndex;
    public static final int[] walls;
    public static final int[] spawns;
    public static final int[] states;
    public static final int[] keyFrameBlockStartMs;
    public static int keyFrame;
    public static final int[] itemGroups2;
    public static final int[] dirs;
    public static final int[] dirOrder;
    public static int groupIndex;
    public static byte[] groupData;
    public static int groupX;
    public static int groupY;
    public static int groupSize;
    public static boolean groupActive;
    public static int waveIndex;
    public static int waveCount;
    public static int waveTimer;
    public static boolean waveStarted;
    public static boolean waveCleared;
    public static int enemyCount;
    public static byte[] enemyTypes;
    public static byte[] enemyStates;
    public static long enemyTime;
    public static int enemyIndex;
    public static boolean[] enemyAlive;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static boolean bossAngry;
    public static int bossHealth;
    public static int bossPhase;
    public static int bossTimer;
    public static int bossX;
    public static boolean bossVisible;
    public static int bossY;
    public static int bossFrame;
    public static boolean bossHit;
    public static boolean bossDying;
    public static int bossDeathTimer;
    public static final int[][] unitDefinitions;
    public static int unitIndex;
    public static byte[] unitCounts;
    public static int unitX;
    public static int unitY;
    public static Actor unitActor;
    public static Actor shieldActor;
    public static Actor weaponActor;
    public static Actor effectActor;
    public static int effectX;
    public static int effectY;
    public static boolean effectActive;
    public static int effectWidth;
    public static int effectTimer;
    public static boolean flashActive;
    public static int flashColor;
    public static int flashSize;
    public static int flashTimer;
    public static boolean flashDone;
    public static Actor[] birds;
    public static Actor[] pigs;
    public static Actor[] blocks;
    public static Actor[] particles;
    public static Actor[] debris;
    public static Actor[] items;
    public static Actor[] heroSlot;
    public static Actor[] projectiles;
    public static Actor[] explosionsList;
    public static Actor[] platforms;
    public static Actor exitActor;
    public static Actor[] switches;
    public static Actor[] decorations;
    public static Actor startActor;
    public static Actor endActor;
    public static Actor guideActor;
    public static Actor[] allActors;
    public static int allActorCount;
    public static Actor[] drawList;
    public static int drawCount;
    public static int drawStart;
    public static Actor[] updateList;
    public static int updateCount;
    public static Actor[] removeList;
    public static Actor[] templates;
    public static boolean templatesLoaded;
    public static int[] actorIds;
    public static int[] spawnX;
    public static int[] spawnY;
    public static int spawnCount;
    public static int spawnIndex;
    public static byte[] spawnTypes;
    public static short[] spawnParams;
    public static byte[] spawnFlags;
    public static short[] spawnDelays;
    public static short[] spawnTimers;
    public static boolean[] spawnDone;
    public static Actor[] spawnedActors;
    public static short[] routeX;
    public static short[] routeY;
    public static int[] routeLengths;
    public static short[][] routes;
    public static short[] lastRoute;
    public static int routeIndex;
    public static int routeStep;
    public static int routeTimer;
    public static int routeSpeed;
    public static int routeLimit;
    public static boolean worldActive;
    public static boolean resetAllowed;
    private static String cameraName;
    public static byte[] cameraData;
    public static byte cameraMode;
    public static int[] layerX;
    public static int[] layerY;
    public static int[] layerSpeeds;
    public static int[] layerWidths;
    public static int[] layerOffsets;
    public static int layerCount;
    public static int parallaxX;
    public static int parallaxY;
    public static int tileSize;
    public static int rowHeight;
    public static int rowCount;
    public static Random random;
    public static short[] randomTable;
    public static int[] palette;
    public static boolean paletteDirty;
    public static int soundIndex;
    public static byte[][] soundData;
    public static int[] soundLengths;
    public static Player soundPlayer;
    public static byte[] soundBuffer;
    public static String[] soundTypes;
    public static final byte[] soundHeader;
    public static boolean soundPlaying;
    public static int soundVolume;
    public static int soundLoops;
    public static int input;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKey;
    public static int keyHoldTime;
    public static boolean keyRepeat;
    private static int keyQueueHead;
    private static int keyQueueTail;
    public static int[] keyQueue;
    public static int textLength;
    public static int textPage;
    public static byte[][] fontData;
    public static short[][] fontOffsets;
    public static String message;
    public static int[] lineBreaks;
    public static int lineCount;
    public static byte[][] strings;
    public static boolean maxy;
    public static long scale;
    public static long turretCooldownTimeUpToViewOfAir;
    public static int delays;
    public static int bestTime;
    public static boolean newRecord;
    public static int recordIndex;
    public static boolean recordSaved;
    public static int saveSlot;
    public static int saveVersion;
    public static short statJumps;
    public static short statShots;
    public static short statHits;
    public static short statMisses;
    public static short statKills;
    public static short statDeaths;
    public static short statCoins;
    public static short statGems;
    public static short statKeys;
    public static short statDoors;
    public static short statSecrets;
    public static short statBonuses;
    public static short statCombos;
    public static short statLevels;
    public static short statWorlds;
    public static int totalScore;
    public static int highScore;
    public static int unlockedLevels;
    public static boolean allUnlocked;
    public static int achievementIndex;
    public static int achievementTimer;

    static {
        // The static block runs once when the class loads, before the constructor, so every table
        // below exists before the game thread starts.
        int[] raised = {0, -4096, 4096, 0, -4096, 4096, -10752, -8192, -8192, 10752, 8192, 8192};
        int[] dropped = {-13568, -10240, -10240, 13568, 10240, 10240, 0, -5120, 5120, 0, -5120, 5120};
        aiming = false;
        aimX = 0;
        aimY = 0;
        aimTarget = -1;
        lastAimTarget = -1;
        launching = false;
        launchedActor = null;
        launchPower = 0;
        launchAngle = 0;
        launchX = 0;
        launchY = 0;
        launchTimer = 0;
        result5 = new int[]{10, 15, 20};
        boulders = new int[]{20, 25, 30};
        creeps = new int[]{30, 35, 40};
        coins2 = new int[]{40, 45, 50};
        fruits = new int[]{50, 75, 100};
        // Three rows of six values each. Every row is non-increasing and ends in zeros; for
        // example, the first row is 500, 250, 100 followed by three zeros.
        levels = new int[][]{{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
        gold3 = 0;
        height = -1;
        easy = 1;
        normal = -1;
        hard = -1;
        type2 = 0;
        // anims and bugs hold the same six values, with the four middle ones in reverse order.
        // Both begin and end with 262144.
        anims = new int[]{262144, 128, 512, 8, 2, 262144};
        animIndex = 0;
        animTimer = 0;
        int[] regen = {262144, 2, 8, 512, 128, 262144};
        bugs = new int[]{262144, 2, 8, 512, 128, 262144};
        bugIndex = 0;
        bugTimer = 0;
        selectedSlot = -1;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        viewWidth = 128;
        viewHeight = 160;
        // Nine rows of frame numbers. The first row has three entries and the others have two, so
        // code that reads a row must use that row's own length.
        castings = new int[][]{{306, 307, 308}, {309, 310}, {311, 312}, {313, 314}, {315, 316}, {319, 320}, {323, 324},
                {327, 328}, {331, 332}};
        castingFrame = 59;
        castingIndex = 0;
        // walls, spawns, dirs and dirOrder each have nine entries, the same as the number of rows
        // in castings. dirOrder starts as the identity order 0 to 8.
        walls = new int[]{0, 0, 0, 1, 1, 2, 2, 0, 1};
        spawns = new int[]{2, 2, 2, 1, 1, 0, 0, 2, 1};
        states = new int[]{8640241, 16777215, 9891071};
        keyFrameBlockStartMs = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // Sixteen entries, all -1 except index 12, which holds 60.
        itemGroups2 = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1};
        dirs = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
        dirOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        groupIndex = -1;
        groupActive = false;
        waveStarted = false;
        waveCleared = false;
        enemyAlive = new boolean[40];
        bossActive = false;
        bossDefeated = false;
        bossPhase = 0;
        bossTimer = 0;
        bossY = 56;
        bossFrame = 0;
        bossHit = false;
        bossDying = false;
        bossDeathTimer = 0;
        // Nine rows of seventeen ints. Several rows fill runs of columns with -1; in the first two
        // rows, for example, columns 5 to 9 and 11 to 14 are all -1.
        unitDefinitions = new int[][]{{398, 412, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 50, 2},
                {407, 421, 171, 0, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 50, 2},
                {411, 425, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 60, 2},
                {405, 419, 201, 1, 20, 20, 0, 5, 0, 2, 1500, -1, -1, -1, -1, 50, 0},
                {399, 413, 0, 2, 30, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 50, 2},
                {405, 419, 201, 3, 20, 20, 0, 5, 0, 2, 2000, -1, -1, -1, -1, 50, 1},
                {403, 417, 55, 5, 60, 20, 0, 83, 0, 8, 2500, 56, 57, 56, 57, 60, 1},
                {402, 416, 53, 7, 35, 20, 0, 83, 0, 4, 3000, 52, 53, 54, 55, 60, 1},
                {408, 422, 171, 6, 10, -1, -1, -1, -1, -1, 2500, -1, -1, -1, -1, 50, 2}};
        unitIndex = 0;
        // Sized from unitDefinitions, so there is one count per definition row, and adding a row
        // adds a slot without further edits.
        unitCounts = new byte[unitDefinitions.length];
        effectX = 50;
        effectY = 120;
        effectActive = false;
        effectWidth = 64;
        effectTimer = 0;
        flashActive = false;
        flashColor = -1;
        flashSize = 64;
        flashTimer = 0;
        flashDone = false;
        birds = new Actor[50];
        pigs = new Actor[25];
        blocks = new Actor[25];
        particles = new Actor[100];
        debris = new Actor[100];
        items = new Actor[25];
        heroSlot = new Actor[1];
        projectiles = new Actor[50];
        explosionsList = new Actor[50];
        platforms = new Actor[10];
        exitActor = null;
        switches = new Actor[10];
        decorations = new Actor[25];
        startActor = null;
        endActor = null;
        guideActor = null;
        allActors = new Actor[200];
        allActorCount = 0;
        drawList = new Actor[128];
        drawCount = 0;
        drawStart = 0;
        updateList = new Actor[50];
        updateCount = 0;
        removeList = new Actor[10];
        templates = new Actor[328];
        // Same length as allActors (200), so an index valid in one is valid in the other.
        actorIds = new int[200];
        // The spawn tables are all sized 100, so any index valid in one of them is valid in all of
        // them.
        spawnX = new int[100];
        spawnY = new int[100];
        spawnTypes = new byte[100];
        spawnParams = new short[100];
        spawnFlags = new byte[100];
        spawnDelays = new short[100];
        spawnTimers = new short[100];
        spawnDone = new boolean[100];
        spawnedActors = new Actor[25];
        routeLengths = new int[3];
        routes = new short[3][50];
        // This is the same array object as routes[2], not a copy, so a write through either name
        // shows in both.
        lastRoute = routes[2];
        routeLimit = 236;
        worldActive = false;
        resetAllowed = true;
        cameraName = "Chuck_camera";
        cameraMode = -1;
        layerCount = 0;
        parallaxX = 0;
        parallaxY = 0;
        tileSize = 8;
        rowHeight = 48;
        rowCount = 10;
        random = new Random();
        paletteDirty = true;
        soundIndex = -2;
        // Standard MIME types for WAV, MIDI and AMR audio, written in the form that Mobile Media
        // API players accept.
        soundTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
        soundHeader = new byte[]{82, 77, 35};
        soundPlaying = false;
        keysReleased = 0;
        lastKey = -1;
        keyRepeat = false;
        keyQueue = new int[32];
        textLength = 0;
        textPage = 0;
        fontData = new byte[2][];
        fontOffsets = new short[2][];
        // Starts true so that the first time run enters the timed state-4 branch it adds no pause
        // gap to the timer.
        maxy = true;
        scale = 0L;
        turretCooldownTimeUpToViewOfAir = 0L;
        delays = 0;
        bestTime = 0;
        recordIndex = 0;
        recordSaved = false;
        saveSlot = 0;
        saveVersion = 0;
        allUnlocked = false;
        achievementTimer = 0;
    }

    /**
     * Returns the instance stored by the constructor, or null if no GameMain has been built yet.
     */
    private static GameMain getInstance() {
        return context;
    }

    /**
     * setFullScreenMode is called before the canvas becomes current, so it takes the whole screen
     * from the start. context is assigned before the thread starts, so run and the static helpers
     * it calls can reach this instance.
     */
    public GameMain() {
        setFullScreenMode(true);
        Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
        context = this;
        new Thread(this).start();
    }

    /**
     * The platform calls this when the canvas becomes visible; all the work is done in resumeGame.
     */
    public final void showNotify() {
        resumeGame();
    }

    /**
     * Undoes what pauseGame did: clears the halt flag so run resumes updating, resets input and
     * resumes the menu sound when it was playing at the pause.
     */
    private static void resumeGame() {
        Thread.yield();
        requestedHaltSound = false;
        stage = -1;
        resetInput(5);
        // The null check guards clones, but the index is not bounded, so pickups must be a valid
        // index into clones whenever it is zero or more.
        if (pickups >= 0 && clones != null && clones[pickups] == 6) {
            corners = -1;
        }
        if (getScreen() == 5) {
            repairs = 1;
        }
        // installedPonds records whether sound was playing at a pause. Sound 22 restarts only on
        // screen 2 showing the main menu with shop at 0, or on screen 1 with mapData at -2. Once
        // installedPonds is true, pauseGame does not overwrite it.
        if (installedPonds && (getScreen() == 2 && machines == mainMenuItems && shop == 0 || getScreen() == 1 && mapData == -2)) {
            playSound(22);
        }
    }

    /**
     * The platform calls this when the canvas is hidden. Yielding first gives the game thread a
     * chance to run before the state is frozen.
     */
    public final void hideNotify() {
        Thread.yield();
        pauseGame();
    }

    /**
     * Makes this canvas the current displayable of the GloftCHUK MIDlet again. Once it is shown,
     * the platform calls showNotify, which resumes the game.
     */
    public final void refreshDisplay() {
        Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
    }

    /**
     * Freezes the game loop and silences sound when the canvas is hidden. Setting
     * requestedHaltSound first stops run from starting another update while the rest of this
     * method runs.
     */
    private static void pauseGame() {
        requestedHaltSound = true;
        stage = -1;
        // isPlaying is checked before stopSound; after stopSound it could no longer report the
        // sound that was playing.
        if (!installedPonds) {
            installedPonds = isPlaying();
        }
        stopSound();
        resetInput(3);
        shop = 0;
        // The local screen hides the static screen field used for the key sequence in run, and
        // this method does not change that field.
        int screen = getScreen();
        switch (screen) {
            case 2:
            case 6:
                return;
            case 4:
                if (isReadyToStart()) {
                    assets = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops sound, and resets the world only when a world is active and resetAllowed is true.
     */
    public static void restoreState2() {
        stopSound();
        if (worldActive && resetAllowed) {
            resetWorld(true);
        }
    }

    /**
     * Runs on the thread started by the constructor. Each pass of the loop is one frame, and the
     * loop ends only when nukeUsed becomes true.
     */
    public final void run() {
        // Screen 0 is set before the first frame, so updateState2 never runs before a screen is
        // chosen.
        setScreen(0);
        while (!nukeUsed) {
            clientSecondDelta = System.currentTimeMillis();
            // Frames are spaced at least 62 ms apart, except in the states listed here.
            boolean doInputInFuture = hitY != 21 && hitY != 10 && (hitY != 0 || mall == 1) && (hitY != 1 || mapData == -2);
            // For example, if the previous frame started at 1000 and the clock now reads 1040, the
            // delta is 40 and the thread sleeps 22 ms. A delta of 62 or more only yields.
            if (wallDelta >= 0 && doInputInFuture) {
                try {
                    long timeDelta = clientSecondDelta - wallDelta;
                    if (timeDelta < 62) {
                        Thread.sleep(62 - timeDelta);
                    } else {
                        Thread.yield();
                    }
                } catch (Exception ignored) {
                }
            }
            // The clock is read again after the sleep, so frame timing counts from when work
            // actually starts.
            clientSecondDelta = System.currentTimeMillis();
            wallDelta = clientSecondDelta;
            // secondCrossDelta holds the previous frame's start, so this gives the length of the
            // last frame in milliseconds, cut down to an int.
            lastLogicTimeMS = (int) (clientSecondDelta - secondCrossDelta);
            secondCrossDelta = clientSecondDelta;
            Thread.yield();
            // When halted, the pacing above still runs but nothing is updated or drawn, so a
            // hidden canvas costs little.
            if (!requestedHaltSound) {
                pollInput();
                facts = false;
                updateState2();
                facts = true;
                repaint();
                // serviceRepaints blocks until the requested paint has finished. This keeps
                // drawing from overlapping the next frame's update of the shared static state.
                serviceRepaints();
                // Times the span spent in state 4 while it is ready, leaving out any time spent
                // elsewhere. turretCooldownTimeUpToViewOfAir is the moving start point, scale is
                // the last tick, delays is the elapsed time and maxy marks a fresh entry.
                if (hitY == 4 && isReadyToStart()) {
                    // The start point is set 1 ms in the past, so delays becomes at least 1 and
                    // later passes do not take this branch again.
                    if (delays == 0) {
                        turretCooldownTimeUpToViewOfAir = System.currentTimeMillis() - 1;
                    }
                    // On re-entry, the gap since the last tick is added to the start point. For
                    // example: the start is 9999, the last tick was 15000 (delays 5001), and the
                    // state is entered again at 20000. The start moves to 14999, so delays stays
                    // at 5001.
                    if (maxy) {
                        if (delays != 0) {
                            turretCooldownTimeUpToViewOfAir += System.currentTimeMillis() - scale;
                        }
                        maxy = false;
                    }
                    scale = System.currentTimeMillis();
                    delays = (int) (System.currentTimeMillis() - turretCooldownTimeUpToViewOfAir);
                } else {
                    // Leaving the state marks the next entry as fresh, so that entry adds its gap
                    // once.
                    maxy = true;
                }
                // Steps through a fixed five-key sequence; a wrong key starts it over.
                if (screen < 5 && input != 0) {
                    // The constant holds one byte per step, and the shift picks step 0's byte at
                    // bits 32 to 39 down to step 4's byte at bits 0 to 7. That byte is used as a
                    // bit position in input. Frames with no input neither advance nor reset the
                    // sequence.
                    if ((input & 1 << (int) ((77326780163L >> ((4 - screen) << 3)) & 255)) != 0) {
                        screen++;
                    } else {
                        screen = 0;
                    }
                }
            }
        }
        // Reached only after nukeUsed is set; destroyApp(true) ends the MIDlet without asking it
        // to stay.
        GloftCHUK.getInstance().destroyApp(true);
    }

    /**
     * Runs one frame of game logic by calling the handler for the current hitY. Any exception
     * thrown by a handler is caught and ignored, so only that frame is lost and the next frame
     * calls the handler again.
     */
    private static void updateState2() {
        try {
            // Both counters advance on every update, whatever the state. In run, state 0 is paced
            // only while mall is 1.
            shootRecoilMax++;
            mall++;
            // A hitY value with no case, such as 3, does nothing in the frame beyond the two
            // counter increments.
            switch (hitY) {
                case 0:
                    loadStage();
                    break;
                case 1:
                    runStage();
                    break;
                case 2:
                    updateScene();
                    break;
                case 4:
                    updateMainMenu();
                    break;
                case 5:
                    handleInput2();
                    break;
                case 6:
                    refreshScreen();
                    break;
                case 10:
                    runLoadStep();
                    break;
                case 11:
                    handleState();
                    break;
                case 12:
                    updateLevelLoad();
                    break;
                case 13:
                    updateState();
                    break;
                case 14:
                    handleInput();
                    break;
                // The first matching input mask wins, in the order written. For example, input
                // holding both 0x8000 and 0x404 gives 26. With none of the masks set, i stays 0.
                case 21:
                    int i = 0;
                    if ((input & 0x8000) != 0) {
                        i = 26;
                    } else if ((input & 0x10000) != 0) {
                        i = 25;
                    } else if ((input & 0x4020) != 0) {
                        i = 25;
                    } else if ((input & 0x404) != 0) {
                        i = 21;
                    } else if ((input & 0x900) != 0) {
                        i = 32;
                    } else if ((input & 0x1010) != 0) {
                        i = 23;
                    } else if ((input & 0x2040) != 0) {
                        i = 24;
                    }

                    // While the asset for i is not ready, the frame ends here and hitY stays 21,
                    // so the same check repeats on the next frame.
                    if (!Assets.isReady(i)) {
                        return;
                    }

                    // A null factories[43] switches to screen 11 and pushes the state. Otherwise
                    // the previous state is popped.
                    if (factories[43] == null) {
                        setScreen(11);
                        pushState();
                    } else {
                        popState();
                    }
                    break;
                case 23:
                    updateOptions();
                    break;
                case 24:
                    tickPhase();
                    break;
                case 25:
                    updateBonusState();
                    break;
                case 100:
                    updateSplash();
                    break;
                case 101:
                    startMenu();
                    break;
                case 200:
                    updateLoading();
                    break;
                case 201:
                    updateConfirm();
                    break;
                case 202:
                    updateNavigation();
                    break;
                case 203:
                    initStage();
                    break;
                case 204:
                    handleInput();
                    break;
                case 205:
                    updateSaveSlots(false);
                    break;
                case 206:
                    updateSaveSlots(true);
                    break;
                case 207:
                    updatePanelInput();
                    break;

            }
        } catch (Exception ignored) {
        }
    }

}
