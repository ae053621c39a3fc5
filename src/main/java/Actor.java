import javax.microedition.lcdui.Graphics;

/**
 * The game entity: hero, enemies, items, platforms, event zones, menu/HUD sprites and the camera.
 * Positions are 8.8 fixed point.
 */
public class Actor {

    public static SpriteFont[] sprites;
    public static Actor camera;
    public static int nextId;
    public static int phase;
    public static int energy = 100;
    public static int maxEnergy = 100;
    public static int energyLost;
    public static int scoreTotal;
    public static int scoreBonus;
    public static int bonus;
    public static int maxPower;
    public static int experience;
    public static int cameraOffset;
    public static int shakeTimer = -1;
    public static boolean bossActive;
    public static boolean active;
    public static boolean armored;
    public static int entryPoint;
    public static int frameTick;
    public static int targetIndex;
    public static int animStep2;
    public static int animSub;
    public static int sharedTimer;
    public static int count;
    public static int[] ids = new int[32];
    public static int controlMode;
    public static int defaultControlMode;
    public static int gameMode;
    public static int spawnParam;
    public static int stepCounter;
    public static int tickCounter;
    public static int deathCount;
    public static int goldCount;
    public static int freezeTimer;
    public static int chargeLevel;
    public static int[] startPoint;
    public static int warpCount;
    public static int[] warpIds = new int[32];
    public static int[] warpX = new int[32];
    public static int[] warpY = new int[32];
    public static int[] warpTargetX = new int[32];
    public static int[] warpTargetY = new int[32];
    public static int[] clipLeft = new int[32];
    public static int[] clipTop = new int[32];
    public static int[] bufferedInputs = new int[32];
    public static int[] clipBottom = new int[32];
    public static int[][] animationSets = new int[4][5];
    public static int[][] frameTable = new int[32][1];
    public static Actor partner;
    public static Actor companion;
    public static Actor activeCompanion;
    public static Actor indicator;
    public static Actor playerActor;
    public static Actor followTarget;
    public static Actor hintTarget;
    public static Actor grabbed;
    public static Actor carried;
    public static Actor fallbackTarget;
    public static Actor pendingAction;
    public static Actor touchedActor;
    public static Actor platformActor;

    public byte kind;
    public int[] params;
    public int spriteId;
    public int id;
    public int posX, posY, prevX, prevY, offsetX, offsetY;
    public int flags;
    public int frameX, animFrame, lastAnimFrame, animTick;
    public boolean sequenceEnd;
    public int facing;
    public byte layer = 6;
    public int[] hitBox = new int[4];
    public Actor parent, target, heldItem;
    public int variant, powerState, collisionFlags;
    public boolean positioned;
    public int[] messageIds = new int[2];

    public Actor() {
    }

    public Actor(byte kind, int[] params, int spriteId, int x, int y, int id) {
        this.kind = kind;
        this.params = new int[Math.max(params.length, 32)];
        System.arraycopy(params, 0, this.params, 0, params.length);
        this.spriteId = spriteId;
        this.variant = spriteId;
        this.posX = x << 8;
        this.posY = y << 8;
        this.id = id;
        if (spriteId >= 0) flags = 1;
    }

    public void update() {}
    public void updateMotion() {}
    public void refreshAnimation() {}
    public void setAnimation(int anim) {}
    public boolean isSequenceEnd() { return sequenceEnd; }
    public void draw(Graphics g) {}
    public void paintAt(Graphics g, int x, int y) {}
    public boolean hasFlag(int mask) { return (flags & mask) != 0; }
    public int[] getBounds() { return hitBox; }
    public int[] getFrameBounds() { return hitBox; }
    public int[] getPoint(int dx, int dy) { return new int[] { posX + dx, posY + dy }; }
    public void setFacing(int f) { facing = f; }
    public void setAction(int a) {}
    public void onEvent(int ev, int a, int b) {}
    public void drawTooltip(Graphics g, int value, int max, int extra) {}
    public void paintMessage(Graphics g, int textId, int w, int h) {}
    public int save(byte[] buf, int off) { return 3; }
    public int load(byte[] buf, int off) { return 0; }
    public void postLoad() {}
    public void initPlayer() {}
    public void reset2() {}

    public static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }
    public static boolean pointInRect(int x, int y, int[] r) {
        return (x << 8) >= r[0] && (x << 8) < r[2] && (y << 8) >= r[1] && (y << 8) < r[3];
    }
    public static boolean isOnScreen(int[] r) { return true; }
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {}
    public static void drawHealthSegments(Graphics g, int x, int y, int value) {}
    public static void drawEffect(int[] pixels, int w, int h, int ax, int ay, int x, int y, int angle, int transform) {}
}
