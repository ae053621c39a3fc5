/*
 * Drives a MIDP canvas game from shared static state. updateState runs one start-up step per call,
 * chosen by controlMode, and paintScene draws the back buffer, a loading bar and a blinking prompt
 * from loadStep. loadLevel splits a level script into segments of frames. startLevel,
 * setLevelActive and finishLevel activate or release a segment's frames. updateEvents polls the
 * current activeEvent each tick and, once its end condition holds, runs applyEventEffects and
 * either loads the next segment or starts the shared end animation. loadLevel must run before any
 * segment lookup, since it allocates every frame-indexed array.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCore extends Canvas implements Runnable {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static int baseScore;
    public static int displayMode;
    public static SpriteFont[] sprites;
    public static SpriteFont textFont;
    public static SpriteFont smallFont;
    public static int elapsedTime;
    public static boolean interrupted;
    public static String appProperty;
    private static String appPropertyKey;
    public static int keyPressed;
    public static int keyReleased;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int animTick;
    public static int controlMode;
    public static int keyRepeat;
    public static int[] codes;
    public static int[] mapFlags;
    public static int[] tileFlags;
    public static byte[] resourceData;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int zoom;
    public static boolean confirmed;
    public static int loadStep;
    public static int coinCount;
    public static int barCounter;
    public static boolean barFinished;
    public static int selectedIndex;
    public static int eventTimer;
    public static int flagCount;
    public static short[] digitCodes;
    public static byte[] itemData;
    public static int frameCount;
    /**
     * Byte offset in scriptData where each frame begins. It has frameCount + 1 entries, so frame i
     * spans frameOffsets[i] up to frameOffsets[i + 1].
     */
    public static short[] frameOffsets;
    public static byte[] scriptData;
    public static boolean[] frameActive;
    public static int[] frameTimers;
    public static byte[] collisionData;
    public static byte[] frameFlags;
    public static int[] frameTargets;
    /**
     * Offset of each active frame's first command, just past its header, group id and command
     * count.
     */
    public static int[] frameCursor;
    public static int[] frameEnds;
    public static int[] frameAnimX;
    public static int[] frameAnimY;
    /**
     * Actor bound to each frame by activateFrame for collision type 2; effects holds the actor it
     * creates for type 3.
     */
    public static Actor[] actors;
    public static Actor[] effects;
    /**
     * Number of frames in the segment started by startLevel; activeBase is that segment's first
     * frame index. finishLevel releases exactly this range.
     */
    public static int activeStart;
    public static int activeBase;
    public static boolean gameOver2;
    public static Actor currentSprite;
    /**
     * Table scanned by startLevel; its loops stop at 128 entries or the first zero entry.
     */
    public static short[] flagTable;
    public static Actor previousPlayer;
    public static int lastY;
    public static VideoCapture resources;
    public static Actor activeEvent;
    public static Actor heroState;
    public static Actor effectSprites;
    public static long slowTimer;
    public static Actor cameraTarget;
    public static int levelState;
    public static int currentLevel;
    public static Actor hero;
    public static Actor camera;
    public static int menuIndex;
    public static int menuCount;
    public static int needRedraw;
    public static int attackTimer;
    public static int boardWidth;
    public static Actor[] enemies;
    public static Actor[] projectiles;
    public static Actor[] crateList;
    public static Actor[] decorations;
    public static Actor boss;
    public static Actor[] blocks;
    public static Actor bossUnit;
    public static Actor[] decorations2;
    public static Actor focusActor;
    public static Actor chestUnit;
    public static Actor altarUnit;
    public static Actor[] activeObjects;
    public static int objectCountA;
    public static Actor[] bullets;
    public static int effectCount;
    public static int enemyCount;
    public static Actor[] enemies2;
    public static boolean sceneLoaded;
    public static int inputFlags;

    // Runs one step of the start-up loading sequence selected by controlMode.
    private static void updateState() {
        // loadStep rises by one on every call and feeds the loading bar. Cases that set it
        // negative hide the bar, because drawProgressBar returns early on negative progress.
        loadStep++;
        switch (controlMode) {
            case 0:
                SpriteFont.clearCache();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                break;
            case 1:
                appProperty = ((MIDlet) GloftCHUK.getInstance()).getAppProperty(appPropertyKey);
                Platform.init(GloftCHUK.getInstance(), getInstance(), 176, 220);
                for (int i = 0; i < codes.length; i++) {
                    // Code entries equal to 67 get bit 0x20000 set when the Platform reports no
                    // support.
                    if (codes[i] == 67 && !Platform.isSupported()) {
                        codes[i] |= 0x20000;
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
                // controlMode makes the same case run again on the next call, assuming the caller
                // advances controlMode after each step; coinCount 12 ends the loop. For example,
                // coinCount 9 loads entry 2 into sprites[9].
                if (coinCount < 12) {
                    sprites[coinCount] = new SpriteFont();
                    sprites[coinCount].load(loadResource(coinCount - 7), 0);
                    coinCount++;
                    controlMode--;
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
                    // then frees the sprite's buffers. Repeats this case through controlMode--
                    // until coinCount reaches 12.
                    if ((sprite = sprites[coinCount]) != null && isAllowedId(coinCount)) {
                        for (int frameSet = 0; frameSet < sprite.frameSetCount; frameSet++) {
                            sprite.buildFrames(frameSet, 0, -1, -1);
                        }

                        sprite.releaseBuffers();
                    }

                    coinCount++;
                    controlMode--;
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
                // or 0x200000 is set, the step completes. Otherwise controlMode-- repeats it.
                // loadStep -2 makes paintScene blink the prompt while waiting.
                if (inputFlags != 0 && (inputFlags & 0x100000) == 0 && (inputFlags & 0x400000) == 0 && (inputFlags & 0x200000) == 0) {
                    break;
                }
                controlMode--;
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
                // Last start-up step: marks confirmation, applies the codes table with argument 1
                // and switches to state 2.
                applyCodes(codes, 1);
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
        setSceneArgs(42, 44, 43);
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
                        hero.setState(0);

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
                hero.setState(0);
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
            for (count = 0; count < activeEvent.params[4]; ++count) {
                // x is drawn from a 176-pixel range shifted by the camera. With camera.posX 12800,
                // posX >> 8 is 50, x falls in [-50, 126), and any x <= 0 is redrawn. y falls in
                // [170, 220) and must stay below boardWidth.
                scroll = -(camera.posX >> 8);
                x = scroll + GameCore.randomInt(176);
                int y = 170 + GameCore.randomInt(50);
                // positions outside the visible area are retried
                if (x + (camera.posX >> 8) <= 50 || y - boardWidth >= 0) {
                    --count;
                } else {

                    for (int i = 0; i < effectCount; ++i) {
                        Actor zone;
                        if ((zone = bullets[i]) != null && zone.kind == 103 && (zone.flags & 4096) != 0 && Actor.pointInRect(x, y, zone.getBounds())) {
                            --count;
                        }
                    }

                    // Each actor gets a fresh id from Actor.nextId and is registered both globally
                    // and in the decorations slots.
                    actor = new Actor((byte) 4, params, 11, x, y, ++Actor.nextId);
                    addActor(actor);
                    addToSlots(actor, decorations);
                }
            }
        }
        drawSpritesInRect(21);
        // params[6] == 1 also starts an 80-tick eventTimer with sound 17.
        if (activeEvent.params[6] == 1) {
            eventTimer = 80;
            playSound(17);
        }

    }

    /**
     * Parses a level script. Byte 0 is the segment count. Each segment then has a 2-byte id and a
     * 1-byte frame count, and the frames follow. Every frame-indexed array is sized from the
     * summed frame counts, and the buffer is kept as scriptData for later reads.
     */
    private static void loadLevel(byte[] data) {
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

                for (int i = 0; i < objectCountA; i++) {
                    // Every object and enemy in the group receives event 22. When several match,
                    // actors[index] keeps the last one found, with enemies2 checked after
                    // activeObjects.
                    if (activeObjects[i] != null && activeObjects[i].groupId == groupId) {
                        actors[index] = activeObjects[i];
                        activeObjects[i].onEvent(22, -1, -1);
                    }
                }

                for (int i = 0; i < enemyCount; i++) {
                    if (enemies2[i] != null && enemies2[i].groupId == groupId) {
                        actors[index] = enemies2[i];
                        enemies2[i].onEvent(22, -1, -1);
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
                actor.setState(0);
            }
        }

        actors[index] = null;
        effects[index] = null;
    }

    public static void unloadLevel() {
        // 110 is the value startLevel passes to setState2. In that case the running segment is
        // finished first, so its hero event and state change happen before every frame is
        // released.
        if (levelState == 110) {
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
                if ((hero.flags & 524288) != 0 && Actor.followTarget != null) {
                    Actor.followTarget.startAction(5);
                }

                return true;
            }
        }

        return false;
    }

    private static void startLevel(int id) {
        setState2(110);
        setNextState(-1);
        Actor.targetIndex = -1;
        if (Actor.phase == 20) {
            Actor.experience = 0;
        }

        eventTimer = 0;
        gameOver2 = true;
        // Packs the level and the segment as (currentLevel << 8) + id + 1. For example, level 2,
        // segment 3 gives 512 + 4 = 516.
        int key = (currentLevel << 8) + id + 1;

        int i;
        int start;
        for (i = 0; i < 128 && flagTable[i] != 0 && !gameOver2; i++) {
            if (key == flagTable[i]) {
                gameOver2 = true;
            }
        }

        if (!gameOver2) {
            for (start = 0; start < 128 && flagTable[start] != 0; start++) {
                ;
            }

            if (start < 128) {
                flagTable[start] = (short) key;
            }
        }

        needRedraw = 0;
        lastY = 0;
        attackTimer = 0;
        boardWidth = 220;
        previousPlayer = cameraTarget;
        cameraTarget = null;
        currentSprite = null;
        Actor.animStep2 = 0;
        Actor.animSub = 0;
        start = 0;

        // The first frame of segment id is the sum of the earlier segments' frame counts. For
        // example, with itemData {3, 2, 4} and id 2, activeBase is 5 and frames 5 to 8 are
        // activated.
        for (i = 0; i < id; i++) {
            start += itemData[i];
        }

        activeBase = start;
        activeStart = itemData[id];

        for (i = 0; i < activeStart; i++) {
            activateFrame(activeBase + i, false);
        }

    }

    /**
     * Re-activates every frame of the first segment whose id matches, with the given flag. It does
     * not change activeBase or the game state, and an unknown id does nothing.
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
        drawSpritesInRect(30);
        hero.onEvent(23, -1, -1);

        for (int i = 0; i < activeStart; i++) {
            deactivateFrame(activeBase + i);
        }

        setState2(111);
    }

}
