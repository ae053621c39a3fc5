/*
 * Runs the game canvas one frame at a time. updateGame advances timers, the pulsing background
 * colour and whichever state cellsY selects, and paintMenuScreen draws the screen for that same
 * state. Every piece of state is a static field shared by the update and paint paths; for example,
 * a positive coinsSpent freezes updates and adds drawMessageBox on top of the painted frame. Bits
 * 2, 4 and 32 of redrawFlags ask for the top HUD area, the bottom strip and the health bar to be
 * repainted. Actor positions are fixed point with 8 fraction bits, which is why the code uses >> 8
 * and &= -256.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: per-frame update of the playing screen, HUD and message boxes.
public final class GameMain extends Canvas implements Runnable {
    /**
     * X and Y passed to centerTarget.draw by the footer layouts for event types 3 and 6.
     */
    public static int frameDelay = 120;
    public static int hudY2 = 160;
    /**
     * Bit 2 repaints the top HUD area, bit 4 the bottom strip and bit 32 the health bar; -1 sets
     * every bit.
     */
    public static int redrawFlags;
    /**
     * When nonzero, paintMenuScreen sets every redraw bit for one frame and then clears this
     * field; drawTitleBox repaints its dialog only while this is nonzero.
     */
    public static int pendingAction;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite caption;
    public static int screenMode;
    private static String versionKey = "MIDlet-Version";
    private static String brandName = "Chuk";
    /**
     * Counts down once per updateGame call. On the frame it reaches 0, tryStartGame runs as if
     * input bit 0x10000 were pressed; -1 means idle.
     */
    public static int selectedIndex2 = -1;
    /**
     * Time passed in this frame. It is subtracted from or added to the millisecond timers;
     * levelElapsed, for example, is compared against seconds * 1000.
     */
    public static int frameDelta = 0;
    private static long startTime = 0L;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int frameCount;
    public static int phase;
    public static int phase2;
    public static int cursorIdx;
    public static int cursorX2;
    public static boolean inDialog;
    public static int cursorX3;
    public static int battleTurn;
    public static int playerLevel;
    public static int messageTimer;
    public static int cursorY3;
    public static int playerLuck;
    public static int focusedItem = -1;
    public static int itemCount;
    public static int bounceStep = -1;
    public static int coinCount;
    /**
     * Frames left to draw the notice screen 396 while no boss countdown is running; -1 or 0 draws
     * nothing.
     */
    public static int noticeTimer = -1;
    /**
     * Boss countdown in frames, decremented by drawHud. At 30 it switches the sound, and at 0 it
     * enters Actor.pendingScene.
     */
    public static int bossTimer = -1;
    public static Actor[] actorList;
    public static int animTimer2;
    public static int counter;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int bonusCounter;
    public static int holdFrames = 0;
    public static int targetFrameRate = 60;
    public static int bonusTimer;
    public static Actor activeEvent;
    public static long eventElapsed;
    public static Actor cutsceneTarget;
    public static long pendingElapsed;
    public static long centerTimestamp;
    public static Actor centerTarget;
    /**
     * While positive, centerTarget is ticked by updateGame and drawn at (110, 100) by drawHud, and
     * frameDelta is taken off each frame.
     */
    public static long dragStartTime;
    public static long bannerTimer;
    public static boolean tilesDirty;
    public static Actor queuedEvent;
    public static int animPhase;
    public static int animFrame;
    /**
     * Per-stat score weights indexed by animPhase; drawHud multiplies each bonus or stat counter
     * by its weight.
     */
    public static final int[] bonusFactorA;
    public static final int[] bonusFactorB;
    public static final int[] bonusFactorC;
    public static final int[] bonusFactorD;
    public static final int[] bonusFactorE;
    public static int baseFrame;
    public static int cellsY;
    public static int hudY;
    public static int difficulty2;
    public static Actor heroActor;
    public static Actor cameraPos;
    /**
     * Fill colour for the HUD areas. It moves by bgColorStep each frame and bounces between
     * bgColorMin and bgColorMax.
     */
    public static int bgColor;
    public static int bgColorMin;
    public static int bgColorMax;
    public static int bgColorStep;
    /**
     * Point whose distance from heroActor sets the pulse speed of bgColor; -1 turns distance
     * scaling off.
     */
    public static int pulseTargetX;
    public static int pulseTargetY;
    public static byte[] bossScript;
    /**
     * While positive, updateGame only counts it down and paintMenuScreen overlays the bossScript
     * message box. Reaching 0 forces a HUD repaint.
     */
    public static int coinsSpent;
    public static int messageIcon;
    /**
     * Horizontal slide of the message box text, reduced by deltaCounter each frame until it
     * reaches 0.
     */
    public static int messageOffset;
    public static int deltaCounter;
    /**
     * Input bit masks that must be pressed in order to toggle Actor.centerOn; blinkIndex is the
     * current position in this sequence.
     */
    public static final int[] blinkPattern;
    public static int blinkIndex;
    public static int blinkDelay;
    public static int shownHealth;
    /**
     * Text shown in the top HUD area while soundTimer counts down; it is set to null when the
     * timer reaches 0.
     */
    public static byte[] landingMask;
    public static int soundTimer;
    public static int viewX;
    public static int viewY;
    public static int screenBoundW;
    public static int bottomLimit;
    public static int dialogId;
    public static boolean awaitingStart;
    public static final int[] difficultyTable2;
    /**
     * Per-difficulty flag; -1 makes drawMap clamp the camera horizontally to the map.
     */
    public static final int[] blankTable;
    public static int levelElapsed;
    /**
     * Per-difficulty time limit in seconds, indexed by difficulty2; -1 means no limit.
     */
    public static final int[] difficultyTable;
    public static int mapCols;
    public static int mapRows;
    public static int enemyCount;
    public static byte[] itemCounts;
    public static Actor spawnSprite;
    public static Actor exitObject;
    public static Actor[] ghosts;
    public static int ghostCount;
    public static boolean[] tileVisited;
    /**
     * Entry 2 holds how many tile indices in statRow are currently marked in tileVisited.
     */
    public static int[] gridCellCounts;
    public static short[] statRow;
    /**
     * The last 48-pixel camera block seen by drawMap; a change in it triggers an object reload.
     */
    public static int lastCellX;
    public static int lastCellY;
    public static int inputMask;
    public static short bonusA;
    public static short bonusB;
    public static short atkStat;
    public static short bonusD;
    public static short agiStat;
    public static short bonusG;

    /**
     * Moves cutsceneTarget from state params[1] to params[3] after params[2] whole seconds of
     * pendingElapsed. On the switch it resets the timer and scales params[4] from seconds to
     * milliseconds. After that, params[4] counts down and pendingElapsed stays frozen until
     * params[4] goes negative; the next time the seconds check passes, the target is cleared.
     * Example: with params[2] = 3, the switch happens once pendingElapsed reaches 4000, because
     * 4000 / 1000 = 4 > 3.
     */
    private static void updateCutscene() {
        if (cutsceneTarget != null) {
            if (pendingElapsed / 1000 > (long) cutsceneTarget.params[2]) {
                if (cutsceneTarget.params[1] != cutsceneTarget.params[3] && cutsceneTarget.params[3] != -1) {
                    pendingElapsed = 0L;
                    cutsceneTarget.params[1] = cutsceneTarget.params[3];
                    cutsceneTarget.params[4] *= 1000;
                } else {
                    cutsceneTarget = null;
                }
            }
            if (cutsceneTarget != null) {
                if (cutsceneTarget.params[1] == cutsceneTarget.params[3]) {
                    cutsceneTarget.params[4] -= frameDelta;
                    if (cutsceneTarget.params[4] >= 0) {
                        return;
                    }
                }
                // Reached before the switch, or after the params[4] countdown has gone below zero.
                pendingElapsed += frameDelta;
            }
        }
    }

    // Toggles Actor.centerOn when the keys of blinkPattern are pressed in sequence.
    private static void updateBlink() {
        // Each frame that shows the expected key moves one step along the sequence and refills the
        // 20-frame window. After 20 frames without a matching key, the sequence starts over.
        if ((inputMask & blinkPattern[blinkIndex]) != 0) {
            blinkIndex++;
            if (blinkIndex == blinkPattern.length) {
                Actor.centerOn = !Actor.centerOn;
                blinkIndex = 0;
            }
            blinkDelay = 20;
            return;
        }
        blinkDelay--;
        if (blinkDelay <= 0) {
            blinkDelay = 20;
            blinkIndex = 0;
        }
    }

    /**
     * Runs one game tick. A start request can end the tick early. Otherwise it handles text and
     * drag timers, pulses bgColor, and returns early while a message box is showing. Only after
     * that does it run the state handler chosen by cellsY, then the camera update when phase2 is
     * 4.
     */
    private static void updateGame() {
        if (selectedIndex2 >= 0) {
            selectedIndex2--;
        }
        // Returning here skips all other per-frame work once tryStartGame reports success.
        if (((inputMask & 0x10000) != 0 || selectedIndex2 == 0) && tryStartGame()) {
            return;
        }
        if (soundTimer > 0) {
            soundTimer--;
            if (soundTimer == 0) {
                landingMask = null;
            }
        }
        if (dragStartTime > 0L) {
            centerTarget.tick();
            dragStartTime -= frameDelta;
        }
        if (bannerTimer > 0L) {
            bannerTimer -= frameDelta;
        }
        // dx and dy are whole pixels. limit equals 480 squared. The acceleration falls from 8 at
        // distance 0 to 4 at 480 pixels or more; for example, distSq 115200 gives 8 - 2 = 6. The
        // current sign of bgColorStep is kept.
        if (pulseTargetX != -1) {
            int dx = (heroActor.posX - pulseTargetX) >> 8;
            int dy = (heroActor.posY - pulseTargetY) >> 8;
            int distSq = dx * dx + dy * dy;
            int limit = 48 * 48 * 100;
            int accel;
            if (distSq > limit) {
                accel = 4;
            } else if (distSq == 0) {
                accel = 8;
            } else {
                accel = 8 - 4 * distSq / limit;
            }
            if (bgColorStep < 0) {
                // Shifting by 16 moves the value into bits 16 to 23, which is the red byte of the
                // 0xRRGGBB value later passed to setColor.
                bgColorStep = -accel << 16;
            } else {
                bgColorStep = accel << 16;
            }
        }
        // Clamping at either limit and negating the step makes the colour bounce back and forth.
        bgColor += bgColorStep;
        if (bgColor >= bgColorMax) {
            bgColor = bgColorMax;
            bgColorStep = -bgColorStep;
        }
        if (bgColor <= bgColorMin) {
            bgColor = bgColorMin;
            bgColorStep = -bgColorStep;
        }
        // While a message box is up, gameplay stays frozen. The HUD repaint is requested on the
        // frame the box closes.
        if (coinsSpent > 0) {
            coinsSpent--;
            if (coinsSpent <= 0) {
                redrawFlags |= 2 | 4;
            }
            return;
        }
        switch (cellsY) {
            case 0:
                updateActors();
                updateSprites();
                // A pending next state in hudY is copied into cellsY, and hudY is then left at 0.
                if (hudY != -1) {
                    cellsY = hudY;
                    hudY = 0;
                }
                if (activeEvent != null) {
                    // params[1] is measured in units of 16 ticks, because eventElapsed rises by
                    // one per tick here. The first tick stops all sound, sound 21 is played on
                    // every tick before the limit, and once the limit is reached the code calls
                    // startStage(64).
                    if (activeEvent.params[1] != -1 && eventElapsed < activeEvent.params[1] * 16) {
                        if (eventElapsed == 0L) {
                            stopAll();
                        }
                        playSound(21);
                    } else if (activeEvent.params[1] != -1 && eventElapsed >= activeEvent.params[1] * 16) {
                        startStage(64);
                    }
                    eventElapsed++;
                }
                // levelElapsed is in milliseconds and the table is in seconds. The clock pauses
                // while a boss countdown runs or while the mode is 57.
                if (difficultyTable[difficulty2] != -1 && bossTimer <= 0 && Actor.currentMode != 57) {
                    levelElapsed += frameDelta;
                    if (levelElapsed >= difficultyTable[difficulty2] * 1000) {
                        startStage(64);
                    }
                }
                updateCutscene();
                updateBlink();
                if (centerTimestamp > 0L) {
                    centerTimestamp -= frameDelta;
                }
                break;
            case 1:
                checkStageCompletion();
                break;
            case 111:
                resetLevel();
                break;
            case 110:
                updateCutscene();
                updateScroll();
                break;
            case 112:
                startTransition();
                break;
            // Returns at once, so this state never reaches the camera update.
            case 11:
                cancelTransition();
                return;
        }
        if (phase2 == 4) {
            updateCamera();
        }
    }

    /**
     * Paints the playing HUD: the tilt gauge, score, timers, health bar, queued event bar and
     * notice or boss screens. It also advances the shake, flash, health and boss timers that
     * belong to them.
     */
    private static void drawHud(Graphics graphics) {
        // Both area bits are set on every call, so the top and bottom HUD areas repaint each
        // frame.
        redrawFlags |= 2 | 4;
        graphics.setClip(0, 0, 128, 160);
        Sprite.resetClip(graphics);
        if (Actor.currentMode == 39 && Actor.isPlaying || Actor.currentMode == 44
                || Actor.currentMode == 56 || Actor.currentMode == 55) {
            int offset = 0;
            // While shakeTimer is 0 or more, the gauge is drawn for only 4 frames out of every 8.
            if (Actor.shakeTimer < 0 || Actor.shakeTimer % 8 < 4) {
                sprites[10].drawFrame(graphics, 84, 75, 115 + offset, 0);
                // tiltAngle >> 8 is scaled by 25/64. For example, a tiltAngle of 16384 gives 64,
                // so tipX = 75 + 25 - 1 = 99, and a tiltAngle of 0 gives 74.
                int tipX = 75 + (Actor.tiltAngle >> 8) * 25 / 64 - 1;
                graphics.setColor(0);
                graphics.drawLine(75, 132 + offset, tipX, 105 + offset);
                graphics.drawLine(77, 130 + offset, tipX, 105 + offset);
                graphics.setColor(16711680); // red
                graphics.drawLine(75, 130 + offset, tipX, 105 + offset);
                graphics.drawLine(75, 131 + offset, tipX, 105 + offset);
                graphics.drawLine(76, 130 + offset, tipX, 105 + offset);
                graphics.drawLine(76, 131 + offset, tipX, 105 + offset);
            }
            if (Actor.shakeTimer >= 0) {
                Actor.shakeTimer--;
            }
            // Tilt arrows
            if (Actor.currentMode == 44 || Actor.currentMode == 56 || Actor.currentMode == 55) {
                centerTarget.setFrame(19);
                centerTarget.draw(graphics, 75, 85);
            } else if (Math.abs(Actor.tiltAngle) < 8192) {
                if (Actor.tiltAngle > 0) {
                    centerTarget.setFrame(39);
                    centerTarget.draw(graphics, 75 - 20 - 9, 85 + 20 + offset);
                }
                if (Actor.tiltAngle < 0) {
                    centerTarget.setFrame(41);
                    centerTarget.draw(graphics, 75 + 20 + 9, 85 + 20 + offset);
                }
            } else {
                if (Actor.tiltAngle > 0) {
                    centerTarget.setFrame(40);
                    centerTarget.draw(graphics, 75 - 20 - 9, 85 + 20 + offset);
                }
                if (Actor.tiltAngle < 0) {
                    centerTarget.setFrame(42);
                    centerTarget.draw(graphics, 75 + 20 + 9, 85 + 20 + offset);
                }
            }
        }
        if (dragStartTime > 0L) {
            centerTarget.draw(graphics, 110, 100);
        }
        // Top area: score, tracked item and notice text
        if ((redrawFlags & 2) != 0) {
            // The score is hidden when the active event's type is 1, 2, 3, 5 or 6.
            if (difficulty2 != -1 && (activeEvent == null || activeEvent.params[2] != 1 && activeEvent.params[2] != 3 && activeEvent.params[2] != 6 && activeEvent.params[2] != 5 && activeEvent.params[2] != 2)) {

                // Example: with bonusA 2 and bonusFactorA[animPhase] 50 and the other counters at
                // zero, the score is 100.
                int score = bonusA * bonusFactorA[animPhase] + bonusB * bonusFactorB[animPhase] + bonusD * bonusFactorD[animPhase] + atkStat * bonusFactorC[animPhase] + agiStat * bonusFactorE[animPhase] + bonusG * 100;

                font.setColorIndex(0);
                if (animFrame > 0) {
                    animFrame--;
                }
                // While animFrame counts down, the score colour switches every 3 frames.
                if (animFrame > 0 && animFrame / 3 % 2 == 0) {
                    font.setColorIndex(1);
                }
                sprites[8].drawFrame(graphics, 13, 85, 29, 0);
                font.drawText(score + "", 100, 24, 36);
                if (Actor.trackedActor != null && Actor.trackedActor.kind == 14
                        && Actor.trackedActor.params[3] > 0 && difficultyTable2[difficulty2] != 1) {
                    sprites[25].drawFrame(
                            graphics,
                            sprites[25].frameAt(
                                    Actor.explosionFrames[Actor.trackedActor.params[1]][0],
                                    0),
                            108, 150, 0);
                    font.setColorIndex(1);
                    font.drawText(Actor.trackedActor.params[3] + "", 108, 130, 33);
                }
            }
            if (cellsY != 110) {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, 128, 0);
            }
            if (landingMask != null) {
                // The text is drawn on 2 frames out of every 4. Once landingMask is gone, bit 2 is
                // cleared.
                if (soundTimer % 4 < 2) {
                    caption.setColorIndex(4);
                    caption.drawLines(landingMask, 3, 2, 20);
                }
            } else {
                redrawFlags &= -3;
            }
        }
        if ((redrawFlags & 4) != 0) {
            if (cellsY != 110) {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 100 + 60, 128, 160 - (100 + 60));
            }
            if (isReadyToStart()) {
                sprites[8].drawFrame(graphics, 0, 4, 155, 0);
            }
            // Finishing the bottom strip always queues a health bar repaint through bit 32.
            redrawFlags &= -5;
            redrawFlags |= 32;
        }
        // Health bar
        if ((redrawFlags & 0x20) != 0) {
            // shownHealth catches up with the real value only on even frames. Bit 32 is cleared on
            // any frame that does not update it.
            if (Actor.healthValue != shownHealth && frameCount % 2 == 0) {
                shownHealth = Actor.healthValue;
            } else {
                redrawFlags &= -33;
            }
            if (Actor.healthValue > 0) {
                // The bar is 54 wide, plus 12 for each of items 0 and 4 whose count is above 1,
                // and the icon frame moves on by one for each. The filled part is barWidth *
                // health / healthMax; for example, 54 * 30 / 60 = 27.
                int barWidth = 54;
                int iconIndex = 4;
                if (itemCounts[0] > 1) {
                    barWidth += 12;
                    iconIndex++;
                }
                if (itemCounts[4] > 1) {
                    barWidth += 12;
                    iconIndex++;
                }
                graphics.setColor(16777215);
                graphics.fillRoundRect(23, 4, barWidth + 3, 10, 3, 3);
                graphics.setColor(2166540);
                graphics.fillRoundRect(24, 5, barWidth - 2 + 3, 8, 3, 3);
                graphics.setColor(16753152);
                graphics.fillRect(26, 6, barWidth * Actor.healthValue / Actor.healthMax - 2, 1);
                graphics.setColor(16711680);
                graphics.fillRect(25, 7, barWidth * Actor.healthValue / Actor.healthMax, 4);
                graphics.setColor(11932160);
                graphics.fillRect(26, 11, barWidth * Actor.healthValue / Actor.healthMax - 2, 1);
                sprites[8].drawFrame(graphics, iconIndex, 29, 4, 0);
                if (Actor.currentMode != 30) {
                    Actor.drawStat(graphics, 23, 18,
                            Actor.statValue);
                }
            }
        }
        // When the sprite was visible before its tick, its frame is reset to 0 after the tick.
        boolean wasVisible = Actor.hudSprite.isVisible();
        Actor.hudSprite.tick();
        if (wasVisible) {
            Actor.hudSprite.setFrame(0);
        }
        Actor.hudSprite.draw(graphics, 1, 20);
        sprites[9].setColorIndex(0);
        // queuedEvent lasts one frame. It is cleared here whether or not its bar was drawn.
        if (queuedEvent != null) {
            if (queuedEvent.kind == 3 && queuedEvent.params[1] == 3) {
                sprites[9].drawTile(6, 1, 155, 0);
                Actor.drawBar(graphics, 23, 150, 60, 7,
                        queuedEvent.params[5], queuedEvent.params[22], 37107);
            }
            queuedEvent = null;
        }
        drawFooter(graphics);
        // Outside mode 57 and with no boss countdown, only the notice is shown. Otherwise screen
        // 397 is drawn every frame while the countdown runs.
        if (Actor.currentMode != 57 && bossTimer <= 0) {
            if (noticeTimer > 0) {
                drawTitleScreen(graphics, 396);
                noticeTimer--;
            }
        } else {
            drawTitleScreen(graphics, 397);
            if (bossTimer == 30) {
                stopSound();
                playSound(25);
            }
            if (bossTimer > 0) {
                bossTimer--;
                if (bossTimer == 0) {
                    enterScene(Actor.pendingScene, 0, 0, 0);
                }
            }
        }
        // The info panel shows while the cutscene has not yet switched states, or once its
        // params[4] countdown has gone negative.
        if (cutsceneTarget != null && (cutsceneTarget.params[1] != cutsceneTarget.params[3] || cutsceneTarget.params[4] < 0)) {
            drawInfoPanel(graphics);
        }
    }

    /**
     * Draws the bottom counters that fit the current mode: a collected/enemy count, a level time
     * limit, or a layout chosen by the active event's type in params[2].
     */
    private static void drawFooter(Graphics graphics) {
        if (difficulty2 == -1) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            int collected = bonusA + bonusB + atkStat + bonusD;
            font.setColorIndex(1);
            font.drawText(collected + " / " + enemyCount, 94, 146, 17);
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(525), 94, 137, 17);
        }
        if (difficultyTable[difficulty2] != -1) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            font.setColorIndex(1);
            long remaining;
            // Remaining seconds are whole seconds. At 5 or fewer, the number shows on only 4 of
            // every 8 frames; for example, a 60 second limit with 57500 ms elapsed shows a
            // blinking 3.
            if ((remaining = difficultyTable[difficulty2] - (long) levelElapsed / 1000) > 5L || frameCount % 8 < 4) {
                font.drawText(remaining + "", 94, 146, 17);
            }
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(524), 94, 137, 17);
            // A level time limit replaces all of the event layouts below.
            return;
        }
        if (activeEvent == null) {
            return;
        }
        if (activeEvent.params[2] == 3) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            if (activeEvent.params[1] != -1) {
                font.setColorIndex(1);
                long remaining;
                // Types 3 and 5 count down in 16-tick units, the same units updateGame uses for
                // params[1]. Types 1, 2, 6 and the generic types divide eventElapsed by 1000.
                if ((remaining = (activeEvent.params[1] * 16 - eventElapsed) / 16L) > 5L || frameCount % 8 < 4) {
                    font.drawText(remaining + "", 77, 146, 17);
                }
                caption.setColorIndex(4);
                caption.drawLines(getPackedBytes(524), 77, 137, 17);
            }
            font.setColorIndex(1);
            font.drawText(coinCount + " / " + activeEvent.params[3], 105, 146, 17);
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(525), 105, 137, 17);
            centerTarget.draw(graphics, frameDelay, hudY2);
        }
        if (activeEvent.params[2] == 6) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            if (activeEvent.params[1] != -1) {
                font.setColorIndex(1);
                long remaining;
                if ((remaining = activeEvent.params[1] - eventElapsed / 1000L) > 5L || frameCount % 8 < 4) {
                    font.drawText(remaining + "", 77, 146, 17);
                }
                caption.setColorIndex(4);
                caption.drawLines(getPackedBytes(524), 77, 137, 17);
            }
            font.setColorIndex(1);
            font.drawText(coinCount + " / " + activeEvent.params[3], 105, 146, 17);
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(525), 105, 137, 17);
            centerTarget.draw(graphics, frameDelay, hudY2);
        }
        if (activeEvent.params[2] == 5) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            if (activeEvent.params[1] != -1) {
                font.setColorIndex(1);
                long remaining;
                if ((remaining = (activeEvent.params[1] * 16 - eventElapsed) / 16L) > 5L || frameCount % 8 < 4) {
                    font.drawText(remaining + "", 77, 146, 17);
                }
                caption.setColorIndex(4);
                caption.drawLines(getPackedBytes(524), 77, 137, 17);
            }
            font.setColorIndex(1);
            font.drawText(coinCount + " / " + activeEvent.params[3], 105, 146, 17);
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(525), 105, 137, 17);
        }
        if (activeEvent.params[2] == 1 || activeEvent.params[2] == 2) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            if (activeEvent.params[1] != -1) {
                font.setColorIndex(1);
                long remaining;
                if ((remaining = activeEvent.params[1] - eventElapsed / 1000L) > 5L || frameCount % 8 < 4) {
                    font.drawText(remaining + "", 77, 146, 17);
                }
                caption.setColorIndex(4);
                caption.drawLines(getPackedBytes(524), 77, 133, 17);
            }
            font.setColorIndex(1);
            font.drawText(coinCount + "/" + activeEvent.params[3], 105, 146, 17);
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(525), 105, 137, 17);
        }
        // These event types show only the remaining time, and only when they have a limit.
        if ((activeEvent.params[2] == 0 || activeEvent.params[2] == 4 || activeEvent.params[2] == 7 || activeEvent.params[2] == 8 || activeEvent.params[2] == 9 || activeEvent.params[2] == 10 || activeEvent.params[2] == 11) && activeEvent.params[1] != -1) {
            sprites[8].drawFrame(graphics, 9, 94, 155, 0);
            font.setColorIndex(1);
            long remaining;
            if ((remaining = activeEvent.params[1] - eventElapsed / 1000L) > 5L || frameCount % 8 < 4) {
                font.drawText(remaining + "", 94, 146, 17);
            }
            caption.setColorIndex(4);
            caption.drawLines(getPackedBytes(524), 94, 137, 17);
        }
        // Types 7 and 8 also draw a progress bar from fields of spawnSprite or exitObject.
        if (activeEvent.params[2] == 7) {
            sprites[9].drawTile(13, 1, 155, 0);
            Actor.drawBar(graphics, 23, 150, 60, 7,
                    spawnSprite.params[1], spawnSprite.params[6], 37107);
        }
        if (activeEvent.params[2] == 8) {
            sprites[9].drawTile(14, 1, 155, 0);
            Actor.drawBar(graphics, 23, 150, 60, 7,
                    exitObject.params[1], exitObject.params[16], 37107);
        }
    }

    private static void tickSnow() {
        updateSnow();
    }

    // Main paint dispatcher — routes to the drawers for the current state.
    private static void paintMenuScreen(Graphics graphics) { Sprite.drawCount = 0; if (pendingAction != 0) redrawFlags = -1; switch (cellsY) {

            // Order sets layering: map, then sprites, background and snow, with the HUD and
            // effects drawn last so they cover the play area.
            case 0:
                drawMap(graphics);
                drawSprites(graphics);
                drawBackground(graphics);
                tickSnow();
                drawHud(graphics);
                drawEffects(graphics);
                break;

            case 110:
                drawMessageScreen(graphics);
                drawEffects(graphics);
                break;

            case 112:
                drawBackground2(graphics);
                break;

            case 1:
                drawStageCarousel(graphics);
                break;

            case 11:
                drawHud(graphics);
                drawTitle(graphics);
                break;

            case 111:
                drawPlayScreen(graphics);
                tickSnow();
                break;

            default:
                break;
        }
        // The message box is laid over whatever state was drawn, matching the freeze in
        // updateGame.
        if (coinsSpent > 0) {
            drawMessageBox(graphics);
        }
        pendingAction = 0;
    }

    /**
     * Snaps the camera to whole pixels and clamps it to the map. When the camera enters a new
     * 48-pixel block it reloads object channels, it updates every ghost, and it draws the
     * background strip so that it wraps. Camera values are negative, so the view scrolls right as
     * posX goes down.
     */
    private static void drawMap(Graphics graphics) { cameraPos.posX = cameraPos.posX * 1 / 1;
    cameraPos.posX &= -256; // Snap to pixel boundary.
    cameraPos.posX = cameraPos.posX * 1 / 1;
    cameraPos.posY = cameraPos.posY * 1 / 1;
    cameraPos.posY &= -256; // Snap to pixel boundary.
    cameraPos.posY = cameraPos.posY * 1 / 1; // Calculate min camera bounds based on map size
    // Example: 20 columns of 12 pixels is 240 pixels. With screenBoundW 128, minCamX = -(112 << 8)
    // = -28672.
    int minCamX = -((mapCols * 12 - screenBoundW) << 8);
    int minCamY = -((mapRows * 12 - bottomLimit) << 8);
    if (blankTable[difficulty2] == -1) {
        // Standard scrolling: stay within map bounds
        if (cameraPos.posX > 0) cameraPos.posX = 0;
        if (cameraPos.posX < minCamX) cameraPos.posX = minCamX;
    }
    // Vertical bounds are always applied
    if (cameraPos.posY > -((mapRows * 12 - 168) << 8)) cameraPos.posY = -((mapRows * 12 - 168) << 8);
    if (cameraPos.posY < minCamY) cameraPos.posY = minCamY;
    // Camera position in pixels
    int camPxX = -(cameraPos.posX >> 8);
    int camPxY = -(cameraPos.posY >> 8);
    int tileX = camPxX / 48;
    int tileY = camPxY / 48;
    // Reload objects when the camera enters another 48-pixel block
    if (tileX != lastCellX || tileY != lastCellY) {
        lastCellX = tileX;
        lastCellY = tileY;
        handleEvent(0, tileX, tileY, 3, 4);
        handleEvent(1, tileX, tileY, 3, 4);
        if (tilesDirty) {
            for (int k = 0; k < gridCellCounts[2]; k++) {
                tileVisited[statRow[k]] = false;
            }
            gridCellCounts[2] = 0;
            handleEvent(2, tileX, tileY, 3, 4);
        }
    }
    // Update all ghosts
    for (int index = 0; index < ghostCount; index++) {
        if (ghosts[index] != null) {
            ghosts[index].update();
        }
    }
    // Background strip wraps horizontally every 132 pixels
    try {
        // The image is 132 pixels wide and is drawn twice. Example: camPxX 200 gives offset 68;
        // the first clip is 64 wide with the image at -68, and the second starts at x 64 and is 68
        // wide.
        int stripY = -camPxY + (mapRows * 12 - 168) + viewY;
        int stripOffset = camPxX % 132;
        // First draw - from screen left to wrap point
        graphics.setClip(viewX, viewY, (132 - stripOffset), bottomLimit);
        graphics.drawImage(backBuffer, -stripOffset, stripY, 0);
        // Second draw - from wrap point to end, creates seamless loop
        graphics.setClip(132 - stripOffset, viewY, stripOffset, bottomLimit);
        graphics.drawImage(backBuffer, 132 - stripOffset, stripY, 0);
    } catch (Exception error) {

    }
    // Leaves the clip on the viewport for the drawers that follow.
    graphics.setClip(viewX, viewY, screenBoundW, bottomLimit); }
    /**
     * Shows text in the top HUD area for delay frames and asks for that area to be repainted.
     */
    private static void queueSoundAt(byte[] data, int delay) { landingMask = data; soundTimer = delay; redrawFlags |= 2; }
    /**
     * Draws bossScript in a black band centred in the viewport. lines[0] holds the line count, and
     * the line widths sit at even indices from 2. Example: 3 lines of height 8 with spacing 4 give
     * 24 + 8 + 10 = 42 pixels. An icon narrows the text by 16 and shifts it right by 8.
     */
    private static void drawMessageBox(Graphics graphics) { Sprite.resetClip(graphics); graphics.setColor(0); caption.lineSpacing = 4; int maxWidth = 160 - 32 - 8; if (messageIcon != -1) maxWidth -= 16; short[] lines = caption.layoutText(bossScript, maxWidth); int baseX = 64; if (messageIcon != -1) baseX += 8; int blockHeight = lines[0] * caption.getCharHeight() + (lines[0] - 1) * caption.lineSpacing + 10;
    int blockY = viewY + (bottomLimit - blockHeight) / 2; // Box top-left
    graphics.fillRect(0, blockY, 128, blockHeight);
    caption.setColorIndex(0);
    caption.drawLayout(bossScript, lines, baseX + messageOffset, blockY + blockHeight / 2 + 0, 0, -1, 3);
    if (messageIcon != -1) {
        // Widest line decides where the icon goes
        short result = 0;
        int lineIndex = 0;
        int offsetIndex = 2;
        while (lineIndex < lines[0]) {
            if (lines[offsetIndex] > result) result = lines[offsetIndex];
            lineIndex++;
            offsetIndex += 2;
        }
        // The icon sits 16 pixels left of the widest line. If that would put it below x 8, it is
        // moved to x 10.
        int iconX = baseX - result / 2 - 16 + messageOffset;
        if (iconX < 8) iconX = 10;
        sprites[10].drawTile(messageIcon, iconX, blockY + blockHeight / 2, 0);
    }
    // The text slides in by deltaCounter per frame, and the slide stops at offset 0.
    messageOffset -= deltaCounter;
    if (messageOffset <= 0) {
        messageOffset = 0;
        deltaCounter = 0;
    }
}
    /**
     * Records which dialog text to show and whether to wait for a start, switches to screen 24,
     * and sets pendingAction so drawTitleBox repaints on its next call.
     */
    private static void showDialogBox(int id, boolean waitStart) { resetStack(); dialogId = id; awaitingStart = waitStart; setScreen(24); pendingAction = -1; }
    /**
     * Builds the dialog through screenGraphics only while pendingAction is nonzero, clearing it
     * first so later calls skip the build. Every call then blits backBuffer at the origin.
     */
    private static void drawTitleBox(Graphics graphics) { if (pendingAction != 0) { pendingAction = 0; screenGraphics.setClip(0, 0, 128, 160); screenGraphics.setColor(0); screenGraphics.fillRect(0, 0, 128, 160);
    drawBannerBar(screenGraphics, 45, 70, -847151431, -843467302, 16777215);
    short[] lines = font.layoutText(getPackedBytes(dialogId), 124);
    font.setColorIndex(0);
    font.lineSpacing = 1;
    font.drawLayoutTo(screenGraphics, getPackedBytes(dialogId), lines, 64, 80, 0, -1, 3);
    // The extra caption sprite appears only once phase has reached 5.
    if (phase >= 5) {
        caption.setColorIndex(0); drawPackedSprite(caption, screenGraphics, 69, 64, 140, 3); } }
    graphics.drawImage(backBuffer, 0, 0, 0);
}
}
