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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all methods read and write the same game state no matter which
 * instance is painted.
 */
public final class GameCore extends Canvas implements Runnable {
    public static int subState;
    /**
     * Pixel sizes per photo, read with the same index as PhotoStore.photos when the picker draws a
     * photo.
     */
    public static final int[] photoWidths;
    public static final int[] photoHeights;
    public static int eventFlags;
    public static SpriteFont[] sprites;
    public static SpriteFont mainFont;
    public static SpriteFont hudFont;
    public static int currentScreen;
    public static int nextScreen;
    public static int previousScreen;
    public static boolean paused;
    public static int level;
    private static long lastFrameTime;
    private static long frameDelay;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int tickCount;
    public static int keyState;
    public static int keyState2;
    public static int[] keyBuffer;
    public static int tickerX;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int loadStep;
    public static int loadTotal;
    public static int textScroll;
    public static int scriptGroupCount;
    public static short[] scriptGroupIds;
    public static byte[] scriptGroupSizes;
    public static int scriptCount;
    /**
     * Each frame starts with a two-byte tick time, then a one-byte opcode count, then that many
     * opcodes, each followed by its own arguments. A slot's frames follow one another up to
     * scriptEnd.
     */
    public static byte[] scriptData;
    public static boolean[] scriptActive;
    /**
     * Ticks counted per slot; a frame fires only on the tick where this count equals the frame's
     * stored time exactly.
     */
    public static int[] scriptTimers;
    /** What each script slot moves: 1 = camera, 2 = its actor, 3 = its object. */
    public static byte[] scriptTargets;
    /**
     * Bit value 1 makes a slot glide toward its next key frame between frames. Bit value 2 makes
     * updateAllScripts restart the slot when it ends instead of stopping it.
     */
    public static byte[] scriptOptions;
    /**
     * Start of the frame most recently executed by each slot.
     */
    public static int[] scriptLastPos;
    /** Read position of each script slot; -1 once the script has ended. */
    public static int[] scriptPos;
    /**
     * Exclusive end of each slot's bytes; a frame that reads up to or past it marks the slot
     * ended.
     */
    public static int[] scriptEnd;
    /**
     * Per-tick movement toward the next key frame, in fixed point; zeroed each time a frame fires.
     */
    public static int[] scriptStepX;
    public static int[] scriptStepY;
    public static Actor[] scriptActors;
    public static Actor[] scriptObjects;
    /**
     * The current group is the contiguous slot range from groupStart to groupStart + groupSize -
     * 1, chosen by command 35.
     */
    public static int groupSize;
    public static int groupStart;
    public static boolean skippable;
    /**
     * While set, updateScripts locks the camera to this actor every tick, with cameraOffsetX and
     * cameraOffsetY subtracted. Script camera opcodes 11 and 12 clear it.
     */
    public static Actor cameraTarget;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static Actor playerActor;
    /**
     * Letterbox bar height in pixels; updateCutscene grows it by 2 per tick up to 16.
     */
    public static int letterbox;
    /**
     * True while a skip fast-forwards the scripts; sound opcode 105 is muted while it is set.
     */
    public static boolean skipping;
    public static PhotoStore photoStore;
    public static boolean repaintPending;
    public static Image overlayImage;
    public static int infoPage;
    public static int photoIndex;
    public static int overlayOffsetX;
    public static int overlayOffsetY;
    public static int flashTimer;
    public static Actor focusActor;
    public static int photoCount;
    /**
     * Script camera opcodes 11 and 12 act only while this equals 110.
     */
    public static int cameraMode;
    public static Actor partnerActor;
    /**
     * The camera position is stored negated. A view whose left edge is at pixel 40 has camera.x =
     * -(40 << 8) = -10240.
     */
    public static Actor camera;
    public static int borderColor;
    public static int shakeTime;
    public static int shakeRange;
    public static int shakeSpeed;
    public static int shakeX;
    public static int shakeY;
    public static int hintDelay;
    public static int fadeLevel;
    public static int viewTop;
    public static int viewWidth;
    public static int viewHeight;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] props;
    public static int propCount;
    public static int particleCount;
    public static Actor[] particles;
    /**
     * Bit value 1 requests a cutscene skip when skippable is true.
     */
    public static int keyFlags;

    /** Advances the script in the given slot by one tick; returns true once the script has ended. */
    private static boolean runScript(int slot) {
        // The attached actor and object are animated and updated on every call, even after the
        // script has ended, so they keep moving while other slots of the group finish.
        if (scriptActors[slot] != null) {
            scriptActors[slot].animate();
            scriptActors[slot].update();
            // Type-specific countdowns drop by one per tick and stop at zero.
            if (scriptActors[slot].type == 3 && scriptActors[slot].vars[16] > 0) {
                scriptActors[slot].vars[16]--;
            }
            if (scriptActors[slot].type == 17 && scriptActors[slot].vars[3] > 0) {
                scriptActors[slot].vars[3]--;
            }
            if (scriptActors[slot].type == 2 && Actor.sharedTimer > 0) {
                Actor.sharedTimer--;
            }
        }
        if (scriptObjects[slot] != null) {
            scriptObjects[slot].animate();
            scriptObjects[slot].update();
        }
        // An ended slot reports true only on the call after the one that ran its last frame.
        if (scriptPos[slot] == -1) {
            return true;
        }
        scriptTimers[slot]++;
        // The frame time is re-read every tick; the frame's opcodes wait until the timer reaches
        // it.
        short frameTime = readShort(scriptData, scriptPos[slot]);
        if (scriptTimers[slot] == frameTime) {
            // Skips the two-byte time to reach the opcode count. After that, pos walks through the
            // arguments, so each case must consume exactly its own bytes or every later opcode is
            // misread.
            int pos = scriptPos[slot] + 2;
            int opCount = scriptData[pos++] & 0xff;
            for (int op = 0; op < opCount; op++) {
                switch (scriptData[pos++] & 0xff) {
                    case 11:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            if (cameraMode == 110) {
                                // Sets the view's top-left corner. For example, first = 40 and
                                // second = 16 give camera.x = -10240 and camera.y = -4096.
                                camera.x = -(first << 8);
                                camera.y = -(second << 8);
                                cameraTarget = null;
                            }
                            break;
                        }
                    case 12:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            if (cameraMode == 110) {
                                // Centers the view on the given point. With viewWidth 176, a point
                                // x of 100 gives left = 12 and camera.x = -3072.
                                int left = first - viewWidth / 2;
                                int top = second - viewHeight / 2;
                                camera.x = -(left << 8);
                                camera.y = -(top << 8);
                                cameraTarget = null;
                            }
                            break;
                        }
                    case 13:
                        // One byte is passed over before the two offset shorts.
                        pos++;
                        cameraOffsetX = readShort(scriptData, pos);
                        pos += 2;
                        cameraOffsetY = readShort(scriptData, pos);
                        pos += 2;
                        if (cameraMode == 110) {}
                        break;
                    case 21:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            // The actor is moved at once, and positioned is cleared; the stepwise
                            // glide below clears it the same way.
                            scriptActors[slot].x = first << 8;
                            scriptActors[slot].y = second << 8;
                            scriptActors[slot].positioned = false;
                            break;
                        }
                    case 22:
                        {
                            int animation = scriptData[pos++] & 0xff;
                            // For the partner, animations 0 to 7 come in pairs mapped onto entries
                            // 0, 2, 3 and 4 of the main actor's animation set. So animation 5
                            // becomes entry 3 plus 1. Other values, or any value for another
                            // actor, are used unchanged.
                            if (scriptActors[slot] == partnerActor && Actor.mainActor != null) {
                                // the partner's animations follow the main actor's set
                                if (animation >= 0 && animation <= 1) {
                                    partnerActor.setAnimation(Actor.animationSets[Actor.mainActor.vars[1]][0] + animation - 0);
                                    break;
                                }
                                if (animation >= 2 && animation <= 3) {
                                    partnerActor.setAnimation(Actor.animationSets[Actor.mainActor.vars[1]][2] + animation - 2);
                                    break;
                                }
                                if (animation >= 4 && animation <= 5) {
                                    partnerActor.setAnimation(Actor.animationSets[Actor.mainActor.vars[1]][3] + animation - 4);
                                    break;
                                }
                                if (animation >= 6 && animation <= 7) {
                                    partnerActor.setAnimation(Actor.animationSets[Actor.mainActor.vars[1]][4] + animation - 6);
                                    break;
                                }
                                scriptActors[slot].setAnimation(animation);
                                break;
                            }
                            scriptActors[slot].setAnimation(animation);
                            break;
                        }
                    case 23:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            // If bit 0x800000 is present, the mask is replaced by 0x40000 alone;
                            // otherwise every bit of the mask is set.
                            if ((mask & 0x800000) != 0) {
                                scriptActors[slot].flags |= 0x40000;
                                break;
                            }
                            scriptActors[slot].flags |= mask;
                            break;
                        }
                    case 24:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            // Same rule as opcode 23, but clearing bits instead of setting them.
                            if ((mask & 0x800000) != 0) {
                                scriptActors[slot].flags &= ~0x40000;
                                break;
                            }
                            scriptActors[slot].flags &= ~mask;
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
                            handleCommand(first, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            short second = readShort(scriptData, pos);
                            pos += 2;
                            handleCommand(first, second, -1);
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
                            handleCommand(first, second, third);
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
                            scriptObjects[slot].x = first << 8;
                            scriptObjects[slot].y = second << 8;
                            break;
                        }
                    case 42:
                        {
                            int animation = scriptData[pos++] & 0xff;
                            scriptObjects[slot].setAnimation(animation);
                            break;
                        }
                    case 43:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                scriptObjects[slot].flags |= 0x40000;
                                break;
                            }
                            scriptObjects[slot].flags |= mask;
                            break;
                        }
                    case 44:
                        {
                            int mask = readInt(scriptData, pos);
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                scriptObjects[slot].flags &= ~0x40000;
                                break;
                            }
                            scriptObjects[slot].flags &= ~mask;
                            break;
                        }
                    case 100:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            // Opcodes 100 and 101 are shortcuts for commands 2 and 0 with a single
                            // argument.
                            handleCommand(2, first, -1);
                            break;
                        }
                    case 101:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            handleCommand(0, first, -1);
                            break;
                        }
                    case 102:
                        {
                            short first = readShort(scriptData, pos);
                            pos += 2;
                            // The third argument is a signed byte, so stored values above 127
                            // arrive negative.
                            handleCommand(31, first, (short) scriptData[pos++]);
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
                            handleCommand(160, first, second);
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
            scriptStepX[slot] = 0;
            scriptStepY[slot] = 0;
            scriptLastPos[slot] = scriptPos[slot];
            // If this frame consumed the last bytes, the slot is marked ended. Otherwise pos now
            // points at the next frame's time.
            if (pos >= scriptEnd[slot]) {
                scriptPos[slot] = -1;
            } else {
                scriptPos[slot] = pos;
                int now = scriptTimers[slot];
                short nextTime = readShort(scriptData, pos);
                // spread the movement to the next key frame over the ticks until it
                switch (scriptTargets[slot]) {
                    case 1:
                        // No camera glide while cameraTarget is set, since updateScripts
                        // overwrites the camera position after the scripts run.
                        if (cameraTarget != null) {
                            break;
                        }
                        // Only the first opcode of the next frame is examined: its code is at pos
                        // + 3 and its two shorts at pos + 4 and pos + 6. The glide runs on ticks
                        // now + 1 through nextTime - 1, and the frame then sets the exact spot.
                        // Example: camera.x = 0, target x 30, frames 4 ticks apart gives a step of
                        // -7680 / 4 = -1920. Three steps reach -5760, then the frame sets -7680.
                        // Integer division truncates, so small remainders are left to that final
                        // placement.
                        if (scriptData[pos + 3] == 11) {
                            int targetY = readShort(scriptData, pos + 6) << 8;
                            int targetX = readShort(scriptData, pos + 4) << 8;
                            scriptStepX[slot] = (-targetX - camera.x) / (nextTime - now);
                            scriptStepY[slot] = (-targetY - camera.y) / (nextTime - now);
                            break;
                        }
                        if (scriptData[pos + 3] == 12) {
                            // Subtraction binds before the shift, so half the view is taken off in
                            // pixels before conversion to fixed point.
                            int targetY = readShort(scriptData, pos + 6) - viewHeight / 2 << 8;
                            int targetX = readShort(scriptData, pos + 4) - viewWidth / 2 << 8;
                            scriptStepX[slot] = (-targetX - camera.x) / (nextTime - now);
                            scriptStepY[slot] = (-targetY - camera.y) / (nextTime - now);
                        }
                        break;
                    case 2:
                        if (scriptData[pos + 3] == 21) {
                            int targetY = readShort(scriptData, pos + 6) << 8;
                            int targetX = readShort(scriptData, pos + 4) << 8;
                            scriptStepX[slot] = (targetX - scriptActors[slot].x) / (nextTime - now);
                            scriptStepY[slot] = (targetY - scriptActors[slot].y) / (nextTime - now);
                        }
                        break;
                    case 3:
                        if (scriptData[pos + 3] == 41) {
                            int targetX = readShort(scriptData, pos + 4) << 8;
                            int targetY = readShort(scriptData, pos + 6) << 8;
                            scriptStepX[slot] = (targetX - scriptObjects[slot].x) / (nextTime - now);
                            scriptStepY[slot] = (targetY - scriptObjects[slot].y) / (nextTime - now);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((scriptOptions[slot] & 1) != 0) {
            switch (scriptTargets[slot]) {
                case 1:
                    camera.x += scriptStepX[slot];
                    camera.y += scriptStepY[slot];
                    break;
                case 2:
                    scriptActors[slot].x += scriptStepX[slot];
                    scriptActors[slot].y += scriptStepY[slot];
                    scriptActors[slot].positioned = false;
                    break;
                case 3:
                    scriptObjects[slot].x += scriptStepX[slot];
                    scriptObjects[slot].y += scriptStepY[slot];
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
        refreshActors();
        boolean done = true;
        for (int i = 0; i < groupSize; i++) {
            if (scriptActive[groupStart + i]) {
                // The &= does not short-circuit, so every active slot runs every tick even once
                // one reports unfinished. Inactive slots count as ended.
                done &= runScript(groupStart + i);
            }
        }
        // The lock is applied after the scripts, so it overrides any scripted camera movement this
        // tick.
        if (cameraTarget != null) {
            camera.x = -cameraTarget.x - cameraOffsetX;
            camera.y = -cameraTarget.y - cameraOffsetY;
        }
        // All actors are updated once after the scripts, with the camera already settled.
        for (int i = 0; i < actorCount; i++) {
            actors[i].update();
        }
        return done;
    }

    /**
     * Runs every active slot across all groups. A slot that reports its end is restarted with true
     * when option bit 2 is set, or stopped otherwise, in the same tick.
     */
    private static void updateAllScripts() {
        for (int i = 0; i < scriptCount; i++) {
            if (scriptActive[i] && runScript(i)) {
                if ((scriptOptions[i] & 2) != 0) {
                    startScript(i, true);
                } else {
                    stopScript(i);
                }
            }
        }
    }

    /**
     * Draws every slot's object that exists, in slot order, so later slots are drawn after earlier
     * ones.
     */
    private static void drawScriptObjects(Graphics graphics) {
        for (int i = 0; i < scriptCount; i++) {
            Actor object;
            if ((object = scriptObjects[i]) != null) {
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
        if (skippable && (keyFlags & 1) != 0) {
            // skip: run the remaining scripts to their end at once
            skipping = true;
            // Fast-forwarding needs every active slot in the group to reach its end. With skipping
            // set, no sounds play during the loop.
            while (!updateScripts()) {}
            onScriptsDone();
            endCutscene();
            skipping = false;
            setState(5);
            return;
        }
        // The bars grow 2 pixels per tick, so they reach 16 after 8 ticks. The view then spans
        // viewTop 16 to 204, a height of 188, and fadeLevel has reached 96.
        if (letterbox < 16) {
            letterbox += 2;
            fadeLevel += 12;
            viewTop = 0 + letterbox;
            if (viewTop < 0) {
                viewTop = 0;
            }
            viewHeight = 220 - 2 * letterbox;
            // 512 is two pixels in fixed point, so the 8 growth ticks move camera.y by 4096 in
            // total.
            camera.y -= 512;
        }
        // onScriptsDone runs when every active slot in the group has ended.
        if (updateScripts()) {
            onScriptsDone();
        }
    }

    private static void drawScene(Graphics graphics) {
        drawWorld(graphics);
        // The camera is updated after drawing, so each frame shows the position from before this
        // update.
        updateCamera();
    }

    private static void paintCutscene(Graphics graphics) {
        drawBackground(graphics);
        // Bars above and below the view strip are filled with borderColor. The clip then confines
        // the scene to the strip and is reset afterwards for the hint text.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(borderColor);
        graphics.fillRect(0, 0, 176, viewTop);
        graphics.fillRect(0, viewTop + viewHeight, 176, 220 - viewTop - viewHeight);
        graphics.setClip(0, viewTop, 176, viewHeight);
        drawScene(graphics);
        graphics.setClip(0, 0, 176, 220);
        // The skip hint shows only when skipping is allowed and hintDelay has run down to zero or
        // below.
        if (skippable && hintDelay <= 0) {
            graphics.setClip(0, 0, 176, 220);
            hudFont.setPalette(0);
            hudFont.drawTextOn(graphics, getText(82), 88, viewTop + 193, 17);
        }
    }

    /**
     * Executes a numbered command from scripts or menus; commands not listed, and the empty cases,
     * do nothing.
     */
    private static void handleCommand(int command, int arg1, int arg2) {
        switch (command) {
            case -6:
                setSetting((byte) arg1);
                setSettingValue((byte) arg2);
                return;
            case -4:
                showMenu(false);
                return;
            case -3:
                resumeGame();
                return;
            case -1:
                restartLevel(false, false, 0, true);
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
                    stopScript(groupStart + i);
                }
                for (int group = 0; group < scriptGroupCount; group++) {
                    if (scriptGroupIds[group] == arg1) {
                        // Groups are stored back to back, so a group's first slot is the sum of
                        // the sizes before it. With sizes {3, 2, 4}, group 2 starts at slot 5 and
                        // covers slots 5 to 8.
                        int start = 0;
                        for (int i = 0; i < group; i++) {
                            start += scriptGroupSizes[i];
                        }
                        groupStart = start;
                        groupSize = scriptGroupSizes[group];
                        for (int i = 0; i < groupSize; i++) {
                            startScript(groupStart + i, false);
                        }
                    }
                }
                break;
            case 110:
                // Commands 110 and 111 set the same shakeRange and differ only in shakeSpeed,
                // which 111 doubles. Command 112 zeroes both and sets shakeX and shakeY to -1.
                // Command 113 uses arg1 and arg2 as pixel coordinates converted to fixed point.
                shakeTime = 0;
                shakeRange = 4194304;
                shakeSpeed = 262144;
                return;
            case 111:
                shakeTime = 0;
                shakeRange = 4194304;
                shakeSpeed = 524288;
                return;
            case 112:
                shakeTime = 0;
                shakeRange = 0;
                shakeSpeed = 0;
                shakeX = -1;
                shakeY = -1;
                return;
            case 113:
                shakeTime = 0;
                shakeRange = 4194304;
                shakeSpeed = 262144;
                shakeX = arg1 << 8;
                shakeY = arg2 << 8;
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
                clearDialog();
                showMessage(getText(79), 20);
                return;
            default:
                break;
        }
    }

    /**
     * Restores the full 176 by 220 view and hands the camera back to the player actor.
     */
    private static void endCutscene() {
        refreshActors();
        letterbox = 0;
        fadeLevel = 0;
        viewTop = 0;
        viewHeight = 220;
        camera.y -= 4096;
        // -1 sets every bit of eventFlags.
        eventFlags = -1;
        focusActor = playerActor;
        followActor(playerActor);
        setCameraMode(0);
    }

    /**
     * Same layout as paintCutscene, without the skip hint.
     */
    private static void paintLetterboxed(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(borderColor);
        graphics.fillRect(0, 0, 176, viewTop);
        graphics.fillRect(0, viewTop + viewHeight, 176, 220 - viewTop - viewHeight);
        graphics.setClip(0, viewTop, 176, viewHeight);
        drawWorld(graphics);
        updateCamera();
    }

    /** Passes an event to the first actor, prop or particle with the given id. */
    private static void sendActorEvent(int id, int arg1, int arg2, int arg3) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].id == id) {
                actors[i].sendEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < propCount; i++) {
            // Props are read without a null check, so every slot below propCount must hold an
            // actor.
            if (props[i].id == id) {
                props[i].sendEvent(arg1, arg2, arg3);
                return;
            }
        }
        for (int i = 0; i < particleCount; i++) {
            if (particles[i] != null && particles[i].id == id) {
                particles[i].sendEvent(arg1, arg2, arg3);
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
        return isNear(first.x, first.y, second.x, second.y, range);
    }

    private static void paintPhotoSelect(Graphics graphics, boolean confirm) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        SpriteFont.setTarget(graphics);
        // With no photos, only a message and soft keys 58 and 66 are drawn.
        if (photoCount == 0) {
            mainFont.drawText(getText(57), 88, 110, 3);
            drawSoftKeys(graphics, 58, 66);
            return;
        }
        if (PhotoStore.photos[photoIndex] != null) {
            sprites[0].drawPanel(90, 95, 175, 0);
            // The photo is drawn with its bottom edge at y 140, horizontally centered on x 95.
            Actor.drawImage(PhotoStore.photos[photoIndex], photoWidths[photoIndex], photoHeights[photoIndex], photoWidths[photoIndex] / 2, photoHeights[photoIndex], 95 - photoWidths[photoIndex] / 2, 140 - photoHeights[photoIndex], 0, 0);
        }
        if (photoCount > 1) {
            // Each arrow frame is held for 3 ticks. With 4 frames the period is 12, and tick 7
            // shows frame 2.
            int period = sprites[8].getFrameCount(2) * 3;
            sprites[8].drawFrame(graphics, 2, tickCount % period / 3, 10, 110, 0);
            sprites[8].drawFrame(graphics, 3, tickCount % period / 3, 166, 110, 0);
        }
        // The right soft key label depends on confirm: 61 when set, 59 otherwise.
        drawSoftKeys(graphics, 58, confirm ? 61 : 59);
    }

    private static void paintAbout(Graphics graphics) {
        // Everything is drawn into the back buffer first and copied to the target Graphics at the
        // end. The SpriteFont target is switched back before the copy.
        screenGraphics.setClip(0, 0, 176, 220);
        SpriteFont.setTarget(screenGraphics);
        sprites[41].setPalette(0);
        sprites[41].drawSprite(screenGraphics, 0, 88, 120, 0);
        drawBand(screenGraphics, 38, 20, -3004672, -181746, 16777215);
        mainFont.setPalette(0);
        mainFont.drawText(getText(6), 88, 48, 3);
        drawBand(screenGraphics, 60, 100, -847151431, -843467302, 16777215);
        short[] lines = mainFont.wrapLines(getText(49), 166);
        mainFont.setPalette(0);
        mainFont.lineGap = 4;
        mainFont.drawWrappedOn(screenGraphics, getText(49), lines, 88, 110, 0, -1, 3);
        drawBand(screenGraphics, 175, 20, -847151431, -843467302, 16777215);
        mainFont.setPalette(0);
        mainFont.drawTextOn(screenGraphics, getText(8), tickerX, 185, 6);
        // scrolling ticker line
        tickerX -= 4;
        int width = mainFont.stringWidth(getText(8));
        if (tickerX < -(176 + width - 10)) {
            tickerX = 186;
        }
        drawSoftKeys(screenGraphics, 58, 65);
        SpriteFont.setTarget(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static void paintIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
        // Paints the intro text and a loading indicator; infoPage is set to 4 on every paint.
        infoPage = 4;
        // Line gap and palette are changed for this screen only and restored before returning,
        // since hudFont is shared.
        int savedGap = hudFont.lineGap;
        hudFont.lineGap = 4;
        byte[] body = getText(541);
        byte[] title = getText(7);
        short[] titleLines = hudFont.wrapLines(title, 172);
        hudFont.drawWrapped(title, titleLines, 88, 10, 0, -1, 17);
        int savedPalette = hudFont.palette;
        hudFont.setPalette(3);
        short[] bodyLines = hudFont.wrapLines(body, 172);
        hudFont.drawWrapped(body, bodyLines, 88, 100, 0, -1, 17);
        hudFont.setPalette(savedPalette);
        // loadStep advances once per paint, so the progress bar shows values 0 to 9 over ten
        // paints. After that, label 75 replaces label 76 and the bar is no longer drawn.
        if (loadStep >= 10) {
            drawLabel(hudFont, graphics, 75, 88, 188, 3);
        } else {
            drawLabel(hudFont, graphics, 76, 88, 188, 3);
            drawProgress(graphics, 200, loadStep++, 10);
        }
        hudFont.lineGap = savedGap;
    }

    private static void paintCapture(Graphics graphics) {
        // Nothing is drawn until a preview image exists.
        if (PhotoStore.preview == null) {
            return;
        }
        if (photoStore != null) {
            // The preview is drawn centered on screen only while capturing with no repaint
            // pending.
            if (photoStore.capturing && !repaintPending) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(PhotoStore.preview, 88, 110, 3);
                if (overlayImage != null) {
                    // guide ellipse with arrows on its four sides
                    graphics.setColor(16711680);
                    // The ellipse's bounding box starts at x 73 plus the offset and is 44 by 60,
                    // so it is centered on x 95 and y 110 plus the offsets. The arrows sit just
                    // outside its top, bottom, left and right edges.
                    graphics.drawArc(65 + overlayOffsetX + 8, 80 + overlayOffsetY, 44, 60, 0, 360);
                    drawArrow(graphics, 95 + overlayOffsetX, 80 + overlayOffsetY - 2, 5, 16711680, 0);
                    drawArrow(graphics, 95 + overlayOffsetX, 140 + overlayOffsetY + 2, 5, 16711680, 1);
                    drawArrow(graphics, 65 + overlayOffsetX - 2, 110 + overlayOffsetY, 5, 16711680, 2);
                    drawArrow(graphics, 125 + overlayOffsetX + 2, 110 + overlayOffsetY, 5, 16711680, 3);
                }
                // The counter shows the number of the next photo out of three, from photoCount +
                // 1.
                hudFont.drawStringOn(graphics, new StringBuffer().append("").append(photoCount + 1).append("/3").toString(), 88, 20, 3);
                hudFont.drawTextOn(graphics, getText(9), 88, 40, 3);
                hudFont.drawTextOn(graphics, getText(10), 88, 200, 3);
                hudFont.drawTextOn(graphics, getText(58), 173, 217, 40);
                hudFont.drawTextOn(graphics, getText(59), 3, 217, 36);
                // A zero-size clip makes any later drawing in this paint invisible.
                graphics.setClip(0, 0, 0, 0);
                return;
            }
            // When a repaint is pending, nothing is drawn on this pass; a repaint is requested and
            // the flag cleared, so the next paint draws the preview.
            if (repaintPending) {
                ((Canvas) getInstance()).repaint();
                repaintPending = false;
            }
        }
    }
}
