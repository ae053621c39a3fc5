import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game entity: hero (kind 2), enemies (3), items, crates, blocks, platforms, event zones
 * (100..109), menu/HUD sprites (1) and the camera. Positions are 8.8 fixed point, the feet (or the
 * top-left corner for zones) at (posX, posY); z is the height above the floor (jumps, carried crates).
 * The constructor registers nothing: callers put actors into GameCore's lists.
 *
 * Map: a tile cell whose index in GameCore.mapBytes is 0x80..0xFE is a wall; cells outside the map
 * are walls too. Zones: the rectangle is (x, y) with width params[0] and height params[1] pixels
 * (0: 16 wide, the whole map high).
 */
public class Actor {

    // input bits (GameCore.keyToMask): arrows and the digit keys around 5
    static final int K_LEFT = 0x1010, K_RIGHT = 0x2040, K_UP = 0x404, K_DOWN = 0x900, K_FIRE = 0x4020, K_JUMP = 0x80001;
    // hero animations (each followed by its facing-1 twin)
    static final int A_IDLE = 0, A_WALK = 19, A_JUMP = 31, A_HURT = 41, A_DOWN = 53, A_CARRY = 55, A_ATTACK = 57, A_RIDE = 63, A_THROW = 65;
    // enemy animations; 16 is the attack that raises dust (see GameCore.updateActors)
    static final int E_IDLE = 0, E_WALK = 2, E_HURT = 4, E_DOWN = 6, E_ATTACK = 16;
    // actions
    static final int NORMAL = 0, ATTACK = 1, HURT = 2, DOWN = 3, THROWN = 4, WAIT = 5;

    public static SpriteFont[] sprites;
    public static Actor camera;
    public static int nextId;
    /** Hero phase: 0 play, 30 riding a vehicle, 57 level exit reached. */
    public static int phase;
    public static int energy = 100;
    public static int maxEnergy = 100;
    public static int energyLost;
    public static int scoreTotal;
    public static int scoreBonus;
    /** Shop upgrade: added to the hero's hit damage. */
    public static int bonus;
    public static int maxPower;
    /** Hit streak shown under the health bar, up to 10. */
    public static int experience;
    public static int cameraOffset;
    public static int shakeTimer = -1;
    public static boolean bossActive;
    public static boolean active;
    /** Toggled by the key sequence: the hero takes no damage. */
    public static boolean armored;
    /** Map entered when bossTimer runs out after the exit was reached. */
    public static int entryPoint;
    public static int frameTick = -1;
    public static int targetIndex;
    public static int animStep2;
    public static int animSub;
    public static int sharedTimer;
    public static int count;
    public static int[] ids = new int[8];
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
    public static int[] clipLeft = new int[8];
    public static int[] clipTop = new int[8];
    public static int[] bufferedInputs = new int[8];
    public static int[] clipBottom = new int[8];
    public static int[][] animationSets = { { 0, 0, 2, 4, 6 } };
    /** Item icon -> animation of the item bank (sprite 25). */
    public static int[][] frameTable = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } };
    public static Actor partner;
    public static Actor companion;
    public static Actor activeCompanion;
    public static Actor indicator;
    public static Actor playerActor;
    public static Actor followTarget;
    public static Actor hintTarget;
    /** Weapon item the hero holds (kind 14); params[1] icon, params[3] uses left. */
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
    public int frameX, animFrame, lastAnimFrame;
    public int facing;
    public byte layer = 6;
    public int[] hitBox = new int[4];
    /** parent: platform or vehicle carrying this actor; target: what the hero rides; heldItem: crate the hero carries. */
    public Actor parent, target, heldItem;
    public int variant, powerState, collisionFlags = 1;
    public boolean positioned;
    public int[] messageIds = { -1, -1 };

    int animTick, action, timer, cool, age, spawned, z, vz, vx, homeX, visible;
    boolean animEnd, animated;

    public Actor() {
        params = new int[32];
    }

    public Actor(byte kind, int[] params, int spriteId, int x, int y, int id) {
        this.kind = kind;
        this.params = new int[params.length < 32 ? 32 : params.length];
        System.arraycopy(params, 0, this.params, 0, params.length);
        this.spriteId = spriteId;
        variant = spriteId;
        posX = prevX = homeX = x << 8;
        posY = prevY = y << 8;
        this.id = id;
        visible = spriteId >= 0 ? 1 : 0;
        switch (kind) {
            case 1:
            case 13:
                setAnimation(this.params[0]);
                break;
            case 3:
            case 10:
                if (this.params[5] <= 0)
                    this.params[5] = kind == 3 ? 30 : 1;
                this.params[22] = this.params[5];
                break;
            case 6:
                this.params[25] = x + (this.params[3] != 0 ? this.params[3] : 176) << 8;
                break;
            case 14:
                if (this.params[3] <= 0)
                    this.params[3] = 10;
                setAnimation(frameTable[this.params[1] & 7][0]);
                break;
            case 17:
                setAnimation(this.params[1]);
                break;
        }
        if (kind >= 100 || kind == 7)
            flags |= 0x1000;
        getBounds();
    }

    // ----- animation (rows of the sprite bank: frame count and per-frame ticks) -----

    SpriteFont bank() {
        return spriteId >= 0 && sprites != null && spriteId < sprites.length ? sprites[spriteId] : null;
    }

    static int rows(SpriteFont s) {
        return s == null || s.rowWidths == null ? 0 : s.rowWidths.length;
    }

    /** Starts animation anim; the animation already playing is not restarted. */
    public void setAnimation(int anim) {
        if (anim == frameX)
            return;
        frameX = anim;
        animFrame = lastAnimFrame = animTick = 0;
        animEnd = false;
    }

    public void refreshAnimation() {
        animated = true;
        lastAnimFrame = animFrame;
        SpriteFont s = bank();
        int n = frameX >= 0 && frameX < rows(s) ? s.getRowWidth(frameX) : 0;
        int ticks = n > 0 ? s.getFrameData(frameX, animFrame) : 1;
        if (++animTick >= ticks) {
            animTick = 0;
            if (++animFrame >= n) {
                animFrame = 0;
                animEnd = true;
            }
        }
    }

    /** True once the current animation has played its last frame. */
    public boolean isSequenceEnd() {
        return animEnd;
    }

    // ----- drawing -----

    public void draw(Graphics g) {
        int x = (posX + camera.posX - offsetX >> 8) + GameCore.cameraOffsetX;
        int y = (posY - z + camera.posY - offsetY >> 8) + GameCore.viewTop;
        if (kind == 3 && action == DOWN && timer < 16 && (timer & 2) != 0)
            return;
        if (kind == 2)
            SpriteFont.hintMode = 1;
        paintAt(g, x, y);
        SpriteFont.hintMode = 0;
    }

    /** Draws the current frame at a fixed screen point. */
    public void paintAt(Graphics g, int x, int y) {
        SpriteFont s = bank();
        if ((flags & 0x40000) != 0 || frameX < 0 || frameX >= rows(s) || s.getRowWidth(frameX) == 0)
            return;
        int transform = flags & 7;
        if ((flags & 0x10000) != 0)
            transform ^= facing & 7;
        s.drawCell(g, frameX, animFrame, x, y, transform);
    }

    /** Bit 1: to be drawn this frame (has a sprite, not hidden, on screen; spawn points never), refreshed by reset2. */
    public boolean hasFlag(int mask) {
        return (visible & mask) != 0;
    }

    public void reset2() {
        visible = spriteId >= 0 && kind != 0 && kind != 6 && (flags & 0x40000) == 0 && isOnScreen(getBounds()) ? 1 : 0;
    }

    public void setFacing(int f) {
        facing = f;
    }

    /** Text box with text textId, w x h pixels, centred on the actor's (screen) position. */
    public void paintMessage(Graphics g, int textId, int w, int h) {
        int x = (posX >> 8) - w / 2, y = (posY >> 8) - h / 2;
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        drawText(g, textId, x + w / 2, y + h / 2, w - 4);
    }

    /** Text textId in a box dy pixels above the actor's feet, shifted dx pixels. */
    public void drawTooltip(Graphics g, int textId, int dy, int dx) {
        SpriteFont f = GameCore.smallFont;
        byte[] text = GameCore.getSpriteBytes(textId);
        if (f == null || text == null)
            return;
        int h = (f.getLineHeight() + f.lineSpacing) * f.wrapLines(text, 96)[0] + 4;
        int x = (posX + camera.posX >> 8) + GameCore.cameraOffsetX + dx;
        int y = (posY + camera.posY >> 8) + GameCore.viewTop - dy - h;
        g.setColor(0xffffff);
        g.fillRect(x - 50, y, 100, h);
        g.setColor(0);
        g.drawRect(x - 50, y, 100, h);
        drawText(g, textId, x, y + h / 2, 96);
    }

    static void drawText(Graphics g, int textId, int x, int y, int width) {
        SpriteFont f = GameCore.smallFont;
        byte[] text = GameCore.getSpriteBytes(textId);
        if (f == null || text == null)
            return;
        SpriteFont.setGraphics(g);
        f.drawWrappedLines(text, f.wrapLines(text, width), x, y, 0, -1, 3);
    }

    // ----- bounds -----

    /** Collision rectangle {left, top, right, bottom} in 8.8 world coordinates (also kept in hitBox). */
    public int[] getBounds() {
        int[] b = hitBox;
        if (kind >= 100) {
            b[0] = posX;
            b[1] = params[1] > 0 ? posY : 0;
            b[2] = posX + ((params[0] > 0 ? params[0] : 16) << 8);
            b[3] = params[1] > 0 ? posY + (params[1] << 8) : 0x7fffffff;
            return b;
        }
        if (kind == 7) {
            b[0] = posX;
            b[1] = 0;
            b[2] = params[0] << 8 > posX ? params[0] << 8 : posX + 45056;
            b[3] = 0x7fffffff;
            return b;
        }
        if (kind == 2 || kind == 3) {
            b[0] = posX - 2560;
            b[1] = posY - z - 10240;
            b[2] = posX + 2560;
            b[3] = posY - z;
            return b;
        }
        int[] f = getFrameBounds();
        b[0] = posX + (f[0] << 8);
        b[1] = posY - z + (f[1] << 8);
        b[2] = posX + (f[2] << 8);
        b[3] = posY - z + (f[3] << 8);
        return b;
    }

    /** Pixel bounds of the current frame around the anchor (a 16x16 box above the feet without art). */
    public int[] getFrameBounds() {
        int[] f = { -8, -16, 8, 0 };
        SpriteFont s = bank();
        if (frameX >= 0 && frameX < rows(s) && s.getRowWidth(frameX) > 0) {
            int[] m = new int[4];
            s.getCellBounds(m, frameX, animFrame, 0, 0, flags & 7);
            if (m[0] <= m[2])
                f = m;
        }
        return f;
    }

    public int[] getPoint(int dx, int dy) {
        return new int[] { posX + (dx << 8), posY + (dy << 8) };
    }

    public static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** x, y in pixels, r in 8.8. */
    public static boolean pointInRect(int x, int y, int[] r) {
        return (x << 8) >= r[0] && (x << 8) < r[2] && (y << 8) >= r[1] && (y << 8) < r[3];
    }

    /** r in 8.8 world coordinates, tested against the 176x220 view. */
    public static boolean isOnScreen(int[] r) {
        int left = -camera.posX, top = -camera.posY;
        return r[2] > left && r[0] < left + (176 << 8) && r[3] > top && r[1] < top + (220 << 8);
    }

    /** Feet of a and b within dx, dy pixels of each other (a z gap under 24 pixels). */
    static boolean near(Actor a, Actor b, int dx, int dy) {
        return a != null && b != null && Math.abs(a.posX - b.posX) < dx << 8 && Math.abs(a.posY - b.posY) < dy << 8
                && Math.abs(a.z - b.z) < 6144;
    }

    /** A wall: outside the map or a tile 0x80..0xFE. x, y in 8.8. */
    static boolean wall(int x, int y) {
        int tx = x >> 12, ty = y >> 12;
        if (x < 0 || y < 0 || tx >= GameCore.mapWidthTiles || ty >= GameCore.mapHeightTiles)
            return true;
        int tile = GameCore.mapBytes == null ? 0 : GameCore.mapBytes[tx + ty * GameCore.mapWidthTiles] & 0xff;
        return tile >= 0x80 && tile != 0xff;
    }

    /** Whether the feet may stand at (x, y): no wall, no block or crate there, and for the hero inside the view and the event area. */
    boolean free(int x, int y) {
        if (wall(x, y))
            return false;
        if (kind == 2) {
            if (x < -camera.posX + 2048 || x > -camera.posX + (168 << 8))
                return false;
            if (GameCore.activeEvent != null) {
                int[] r = GameCore.activeEvent.getBounds();
                if (x < r[0] + 2048 || x > r[2] - 2048)
                    return false;
            }
        }
        for (int i = 0; i < GameCore.allActors.length; i++) {
            Actor a = GameCore.allActors[i];
            if (a != null && a != this && (a.kind == 23 || a.kind == 16 && a.parent == null && a.action != THROWN)
                    && (a.flags & 0x40000) == 0 && Math.abs(a.posY - y) < 2048) {
                int[] r = a.getBounds();
                // blocks the feet unless they already stand inside it (so an actor can step out)
                if (x > r[0] && x < r[2] && !(posX > r[0] && posX < r[2] && Math.abs(a.posY - posY) < 2048))
                    return false;
            }
        }
        return true;
    }

    void move(int dx, int dy) {
        if (dx != 0 && free(posX + dx, posY))
            posX += dx;
        if (dy != 0 && free(posX, posY + dy))
            posY += dy;
    }

    // ----- behaviour -----

    public void setAction(int a) {
        action = a;
        timer = 0;
    }

    /** 22 activates (zones arm, hidden actors show), 23 releases (zones disarm). */
    public void onEvent(int ev, int a, int b) {
        switch (ev) {
            case 22:
                if (kind >= 100 || kind == 7)
                    flags |= 0x1000;
                else
                    flags &= ~0x40000;
                break;
            case 23:
                if (kind >= 100 || kind == 7)
                    flags &= ~0x1000;
                break;
        }
    }

    public void postLoad() {
        getBounds();
    }

    /** Hero setup at the start of a level: full energy, normal play, the companion weapon in hand, the camera following. */
    public void initPlayer() {
        energy = maxEnergy;
        phase = 0;
        experience = 0;
        frameTick = -1;
        setAction(NORMAL);
        z = vz = 0;
        parent = target = heldItem = null;
        grabbed = companion;
        GameCore.cameraReady = true;
        setAnimation(A_IDLE + facing);
    }

    public void update() {
        boolean animate = !animated;
        animated = false;
        Actor h = playerActor;
        if (timer > 0)
            timer--;
        if (cool > 0)
            cool--;
        age++;
        switch (kind) {
            case 3:
                updateEnemy(h);
                break;
            case 4:
            case 19:
            case 20:
                if (near(this, h, 12, 8) && h.action != DOWN) {
                    if (kind == 19)
                        energy = Math.min(maxEnergy, energy + 30);
                    else
                        GameCore.attackPower++;
                    GameCore.hintTimer = 18;
                    kind = 0;
                }
                break;
            case 6:
                // spawner: params[0] != 0 while active, params[18] enemies of type params[1] with sprite params[2],
                // every 50 frames, alternately at x and params[3] pixels further
                if (params[0] != 0 && h != null && Math.abs(h.posX - posX) < 45056 && timer == 0) {
                    int[] p = new int[26];
                    System.arraycopy(params, 0, p, 0, 22);
                    p[0] = params[1];
                    p[3] = 0;
                    Actor e = new Actor((byte) 3, p, params[2], ((spawned & 1) == 0 ? posX : params[25]) >> 8, posY >> 8, ++nextId);
                    e.facing = spawned & 1;
                    GameCore.addActor(e);
                    GameCore.addToGroup(e, GameCore.enemies);
                    timer = 50;
                    if (++spawned >= params[18])
                        params[0] = 0;
                }
                break;
            case 7:
                // fight area from x to params[0]: when the hero reaches it, it becomes GameCore's
                // active event (params[1..6] as updateEvents reads them) and holds the camera
                if ((flags & 0x1000) != 0 && h != null && h.kind == 2 && h.posX >= posX && GameCore.activeEvent == null) {
                    flags &= ~0x1000;
                    GameCore.activeEvent = this;
                    GameCore.killCount = 0;
                    GameCore.eventMillis = 0;
                }
                break;
            case 12:
                // moving platform (params[0] 2): params[5] pixels a frame over params[6] pixels
                vx = 0;
                if (params[0] == 2) {
                    if (facing == 0 && posX > homeX + ((params[6] > 0 ? params[6] : 64) << 8) || facing == 1 && posX < homeX)
                        facing ^= 1;
                    vx = (facing == 0 ? params[5] : -params[5]) << 8;
                    posX += vx;
                }
                break;
            case 13:
                // effect / thrown weapon: animation params[0], params[3] speed, params[2] 1 hurts enemies
                posX += params[3];
                if (params[2] == 1 && strike(getBounds(), 10 + bonus, params[3] > 0 ? 0 : 1))
                    kind = 0;
                if (params[3] == 0 ? animEnd : age > 40 || wall(posX, posY))
                    kind = 0;
                break;
            case 14:
                if (this == grabbed && h != null) {
                    posX = h.posX;
                    posY = h.posY;
                }
                break;
            case 15:
                // vehicle: carries the hero right at params[10] (8.8 a frame)
                vx = 0;
                if (h != null && h.parent == this) {
                    vx = params[10] != 0 ? params[10] : 768;
                    if (wall(posX + vx + 4096, posY))
                        vx = 0;
                    posX += vx;
                }
                break;
            case 16:
                updateCrate(h);
                break;
            case 17:
                if (this == indicator && h != null) {
                    posX = h.posX;
                    posY = h.posY + 1;
                }
                break;
            default:
                if (kind >= 100)
                    updateZone(h);
        }
        getBounds();
        if (animate)
            refreshAnimation();
    }

    /** Zones act while armed (flag 0x1000) and the hero's body overlaps them. */
    void updateZone(Actor h) {
        if ((flags & 0x1000) == 0 || h == null || h.kind != 2 || h.action == DOWN || phase == 57 || !rectsOverlap(h.getBounds(), getBounds()))
            return;
        switch (kind) {
            case 100:
                // level exit into map params[2] (0: the next level)
                flags &= ~0x1000;
                phase = 57;
                entryPoint = params[2] != 0 ? params[2] : GameCore.currentLevel + 1;
                GameCore.bossTimer = 60;
                h.setAction(NORMAL);
                break;
            case 101:
                flags &= ~0x1000;
                GameCore.changeMap(params[2], params[3], params[4], params[5]);
                break;
            case 102:
                flags &= ~0x1000;
                break;
            case 104:
                h.hurt(params[2] > 0 ? params[2] : 5, h.facing ^ 1);
                break;
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                flags &= ~0x1000;
                GameCore.loadLevelById(params[2]);
                break;
        }
    }

    void updateEnemy(Actor h) {
        if ((flags & 0x40000) != 0)
            return;
        int dx = h == null ? 0x7fffff : h.posX - posX;
        switch (action) {
            case DOWN:
                setAnimation(E_DOWN + facing);
                if (timer == 0)
                    kind = 0;
                return;
            case HURT:
                setAnimation(E_HURT + facing);
                move(facing == 0 ? -512 : 512, 0);
                if (timer == 0)
                    action = NORMAL;
                return;
            case ATTACK:
                setAnimation(E_ATTACK + facing);
                if (timer == 8 && near(this, h, 40, 10) && (facing == 0) == (dx >= 0))
                    h.hurt(params[6] > 0 ? params[6] : 8, facing);
                if (timer == 0) {
                    action = NORMAL;
                    cool = 30;
                }
                return;
            case WAIT:
                setAnimation(E_IDLE + facing);
                if (Math.abs(dx) < 38400 && h.action != DOWN)
                    action = NORMAL;
                return;
        }
        if (h == null || h.kind != 2 || h.action == DOWN || phase == 57) {
            setAnimation(E_IDLE + facing);
            return;
        }
        facing = dx < 0 ? 1 : 0;
        int speed = (params[3] > 0 ? params[3] : 1) << 8;
        int gx = h.posX + (dx < 0 ? 7680 : -7680) - posX, gy = h.posY - posY;
        if (Math.abs(dx) < 10240 && Math.abs(gy) < 2048 && cool == 0) {
            setAction(ATTACK);
            timer = 20;
            return;
        }
        if (Math.abs(gx) > speed || Math.abs(gy) > 256) {
            move(gx > speed ? speed : gx < -speed ? -speed : 0, gy > 256 ? 256 : gy < -256 ? -256 : 0);
            setAnimation(E_WALK + facing);
        } else
            setAnimation(E_IDLE + facing);
    }

    void updateCrate(Actor h) {
        if (parent != null) {
            posX = parent.posX;
            posY = parent.posY + 1;
            z = 10240;
        } else if (action == THROWN) {
            posX += vx;
            z -= 256;
            if (strike(getBounds(), 20 + bonus, vx > 0 ? 0 : 1) || z <= 0 || wall(posX, posY))
                kind = 0;
        }
    }

    /** Damage from a hit coming from direction dir (0 from the left, 1 from the right). */
    boolean hurt(int damage, int dir) {
        if ((flags & 0x40000) != 0 || action == DOWN)
            return false;
        switch (kind) {
            case 2:
                if (cool > 0 || armored || phase == 57)
                    return false;
                cool = 40;
                energy -= damage;
                energyLost += damage;
                experience = 0;
                GameCore.dirX = 4;
                if (heldItem != null) {
                    heldItem.parent = null;
                    heldItem.z = 0;
                    heldItem = null;
                }
                facing = dir ^ 1;
                setAction(energy <= 0 ? DOWN : HURT);
                timer = energy <= 0 ? 60 : 12;
                if (energy <= 0)
                    energy = 0;
                return true;
            case 3:
                GameCore.pendingTarget = this;
                params[5] -= damage;
                facing = dir ^ 1;
                setAction(params[5] <= 0 ? DOWN : HURT);
                timer = params[5] <= 0 ? 40 : 10;
                if (params[5] <= 0) {
                    params[5] = 0;
                    GameCore.killCount++;
                    GameCore.countSmall++;
                    GameCore.hintTimer = 18;
                    GameCore.dirY = 4;
                }
                return true;
            case 10:
                if ((params[5] -= damage) <= 0)
                    kind = 0;
                return true;
            case 25:
                if (params[0] != 4)
                    return false;
                GameCore.pendingTarget = this;
                if ((params[4] -= damage) <= 0) {
                    params[0] = 1;
                    flags |= 0x40000;
                }
                return true;
        }
        return false;
    }

    /** Hits every hittable actor (not the hero) inside rect r; true if one was hit. */
    boolean strike(int[] r, int damage, int dir) {
        boolean hit = false;
        for (int i = 0; i < GameCore.allActors.length; i++) {
            Actor a = GameCore.allActors[i];
            if (a != null && a != this && a.kind != 2 && a.kind != 0 && Math.abs(a.posY - posY) < 3072 && rectsOverlap(r, a.getBounds()) && a.hurt(damage, dir))
                hit = true;
        }
        return hit;
    }

    /** The first live actor of kind k whose feet are near the hero's. */
    Actor touching(int k) {
        for (int i = 0; i < GameCore.allActors.length; i++) {
            Actor a = GameCore.allActors[i];
            if (a != null && a.kind == k && a.parent == null && a != grabbed && (a.flags & 0x40000) == 0 && near(this, a, 20, 10))
                return a;
        }
        return null;
    }

    /** The hero: input, moving with the map and solid actors, jump, attack, items, vehicles, warps. */
    public void updateMotion() {
        int held = GameCore.keysHeld, press = GameCore.inputFlags;
        stepCounter++;
        if (timer > 0)
            timer--;
        if (cool > 0)
            cool--;
        if (z > 0 || vz != 0) {
            z += vz;
            vz -= 80;
            if (z <= 0) {
                z = vz = 0;
            }
        }
        if (phase == 57) {
            setAnimation(A_IDLE + facing);
        } else if (action == DOWN) {
            setAnimation(A_DOWN + facing);
            if (timer == 1)
                GameCore.showFailMessage(366);
        } else if (action == HURT) {
            setAnimation(A_HURT + facing);
            move(facing == 0 ? -512 : 512, 0);
            if (timer == 0)
                setAction(NORMAL);
        } else if (action == ATTACK) {
            if (timer == 8) {
                int[] r = { facing == 0 ? posX : posX - 10240, posY - z - 10240, facing == 0 ? posX + 10240 : posX, posY - z };
                if (strike(r, 10 + bonus, facing)) {
                    GameCore.playSound(4);
                    if (experience < 10)
                        experience++;
                }
            }
            if (timer == 0)
                setAction(NORMAL);
        } else {
            int dx = (held & K_LEFT) != 0 ? -512 : (held & K_RIGHT) != 0 ? 512 : 0;
            int dy = (held & K_UP) != 0 ? -256 : (held & K_DOWN) != 0 ? 256 : 0;
            if (dx != 0)
                facing = dx < 0 ? 1 : 0;
            if (phase == 30) {
                // riding: the vehicle moves on, down gets off
                dx = 0;
                if ((press & K_DOWN) != 0) {
                    phase = 0;
                    parent = null;
                }
            }
            move(dx, dy);
            Actor a;
            if ((press & K_FIRE) != 0) {
                if (heldItem != null) {
                    heldItem.parent = null;
                    heldItem.action = THROWN;
                    heldItem.vx = facing == 0 ? 1024 : -1024;
                    heldItem = null;
                    setAnimation(A_THROW + facing);
                    setAction(ATTACK);
                    timer = 10;
                } else if ((a = touching(16)) != null) {
                    heldItem = a;
                    a.parent = this;
                } else if ((a = touching(14)) != null) {
                    grabbed = a;
                    a.flags |= 0x40000;
                } else if (grabbed != null && grabbed.params[3] > 0) {
                    GameCore.addActor(new Actor((byte) 13, new int[] { frameTable[grabbed.params[1] & 7][0], 24, 1, facing == 0 ? 1024 : -1024 },
                            25, posX >> 8, posY >> 8, ++nextId));
                    if (--grabbed.params[3] == 0) {
                        grabbed.kind = 0;
                        grabbed = null;
                    }
                    setAnimation(A_THROW + facing);
                    setAction(ATTACK);
                    timer = 10;
                } else {
                    setAnimation(A_ATTACK + facing);
                    setAction(ATTACK);
                    timer = 14;
                }
            } else if ((press & K_JUMP) != 0 && z == 0 && phase != 30) {
                vz = 1280;
                z = 1;
            } else if ((press & K_UP) != 0 && phase != 30 && (a = touching(15)) != null) {
                parent = target = a;
                phase = 30;
                posX = a.posX;
            } else if ((press & K_UP) != 0) {
                for (int i = 0; i < warpCount; i++) {
                    if (Math.abs(posX - warpX[i]) < 3072 && Math.abs(posY - warpY[i]) < 3072) {
                        posX = warpTargetX[i];
                        posY = warpTargetY[i];
                        GameCore.centerCamera(this);
                        break;
                    }
                }
            }
            if (action == NORMAL)
                setAnimation((phase == 30 ? A_RIDE : z > 0 ? A_JUMP : heldItem != null ? A_CARRY : dx != 0 || dy != 0 ? A_WALK : A_IDLE) + facing);
        }
        // stand on a platform (kind 12) or stay on the vehicle, and move with it
        if (phase != 30) {
            parent = null;
            for (int i = 0; i < GameCore.allActors.length && z == 0; i++) {
                Actor a = GameCore.allActors[i];
                if (a != null && a.kind == 12 && pointInRect(posX >> 8, (posY >> 8) - 1, a.getBounds()))
                    parent = a;
            }
        }
        if (parent != null && parent.kind == 0) {
            parent = null;
            phase = 0;
        }
        if (parent != null)
            posX += parent.vx;
        if (grabbed != null && grabbed.kind == 0)
            grabbed = null;
        GameCore.updateEvents();
        getBounds();
        refreshAnimation();
    }

    // ----- snapshot: id (short), kind (byte) — the caller reads these 3 bytes — then the state -----

    public int save(byte[] buf, int off) {
        int p = GameCore.writeShort(buf, off, (short) id);
        buf[p++] = kind;
        p = GameCore.writeInt(buf, p, posX);
        p = GameCore.writeInt(buf, p, posY);
        p = GameCore.writeInt(buf, p, flags);
        p = GameCore.writeShort(buf, p, (short) frameX);
        buf[p++] = (byte) facing;
        buf[p++] = (byte) action;
        for (int i = 0; i < 26; i++)
            p = GameCore.writeInt(buf, p, params[i]);
        return p - off;
    }

    public int load(byte[] buf, int off) {
        int p = off;
        posX = GameCore.readInt(buf, p);
        posY = GameCore.readInt(buf, p + 4);
        flags = GameCore.readInt(buf, p + 8);
        setAnimation(GameCore.readShort(buf, p + 12));
        facing = buf[p + 14];
        action = buf[p + 15];
        p += 16;
        for (int i = 0; i < 26; i++, p += 4)
            params[i] = GameCore.readInt(buf, p);
        getBounds();
        return p - off;
    }

    // ----- static drawing helpers -----

    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        if (max > 0 && value > 0) {
            g.setColor(color);
            g.fillRect(x + 1, y + 1, (w - 2) * Math.min(value, max) / max, h - 2);
        }
    }

    /** Ten small boxes, the first value of them filled. */
    public static void drawHealthSegments(Graphics g, int x, int y, int value) {
        for (int i = 0; i < 10; i++) {
            g.setColor(i < value ? 0xffd800 : 0x404040);
            g.fillRect(x + 3 + i * 5, y, 4, 3);
        }
    }

    /**
     * Draws a w x h ARGB picture whose top-left corner is (x, y), turned by angle degrees
     * (clockwise) around the screen point (pivotX, pivotY) and mirrored by transform bits 1 and 2
     * (a swap, bit 4, is already in the angle), on SpriteFont's current Graphics.
     */
    public static void drawEffect(int[] pixels, int w, int h, int pivotX, int pivotY, int x, int y, int angle, int transform) {
        Graphics g = SpriteFont.currentGraphics;
        if (g == null || pixels == null || w <= 0 || h <= 0)
            return;
        boolean mirrorX = (transform & 5) == 1, mirrorY = (transform & 6) == 2;
        if (angle % 360 == 0) {
            int[] out = new int[w * h];
            for (int v = 0; v < h; v++)
                for (int u = 0; u < w; u++)
                    out[v * w + u] = pixels[(mirrorY ? h - 1 - v : v) * w + (mirrorX ? w - 1 - u : u)];
            g.drawImage(Image.createRGBImage(out, w, h, true), x, y, 0);
            return;
        }
        double a = Math.toRadians(angle), c = Math.cos(a), s = Math.sin(a);
        int r = w + h, size = 2 * r;
        int[] out = new int[size * size];
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int dx = i - r, dy = j - r;
                int u = (int) Math.floor(pivotX + c * dx + s * dy) - x;
                int v = (int) Math.floor(pivotY - s * dx + c * dy) - y;
                if (u >= 0 && u < w && v >= 0 && v < h)
                    out[j * size + i] = pixels[(mirrorY ? h - 1 - v : v) * w + (mirrorX ? w - 1 - u : u)];
            }
        }
        g.drawImage(Image.createRGBImage(out, size, size, true), pivotX - r, pivotY - r, 0);
    }
}
