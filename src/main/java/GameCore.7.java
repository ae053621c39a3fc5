/*
 * Runs one canvas-based game screen as a pair of per-frame halves: updateGame advances timers, a
 * bouncing colour value and the branch chosen by controlMode, and paintState draws the matching
 * screen and then the HUD. The two halves share nothing but the static fields, so the update side
 * talks to the paint side through them. For example, selectedIndex bits request HUD regions, and
 * pendingTarget asks for one progress bar. scrollMap keeps the tile buffer, camera and every
 * object and bullet coordinate in step when the map advances by a chunk. Positions are fixed point
 * with 8 fraction bits, and one tile is 16 pixels, i.e. 16 << 8 units.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {

 public static int frameCounter;

 public static int spriteY;

 /**
  * Bit flags for HUD regions: 2 is the top bar, 4 the bottom bar (which in turn sets 0x20) and
  * 0x20 the health bar. Writing -1 requests everything.
  */
 public static int selectedIndex;

 /**
  * A non-zero value at paint time forces a full redraw, and paintState clears it after every
  * paint.
  */
 public static int paintState;

 public static SpriteFont[] sprites;

 public static SpriteFont textFont;

 public static SpriteFont smallFont;

 public static int frameCount;

 private static String appPropertyKey;

 private static String recordStoreName;

 public static int lastKey2;

 public static boolean levelDone;

 public static int frameDelta;

 public static int animTick;

 public static int stateTimer;

 public static int pendingAction2;

 public static int[] helpFlags;

 public static int creditsY;

 public static int inputLock;

 public static int pendingLoads;

 public static int coinCount2;

 public static int alphaStep;

 public static int cursorX2;

 public static int blinkTimer;

 public static int loadStep;

 public static int coinCount;

 public static int barCounter;

 public static int killCount;

 public static int bannerTimer;

 public static int bossTimer;

 public static short[] digitCodes;

 public static byte[] itemData;

 public static int cameraX2;

 public static int cameraY;

 public static int lastY;

 public static VideoCapture resources;

 public static int ammoCount;

 public static int fuelLevel;

 public static int overlayX;

 public static int energyLevel;

 public static int pendingState;

 public static int lastKey;

 public static Actor activeEvent;

 public static long elapsedMillis2;

 public static Actor heroState;

 public static long timedElapsed;

 public static long flashTimer;

 public static Actor effectSprites;

 public static long slowTimer;

 public static long freezeTimer;

 public static int bonusAttack;

 public static Actor pendingTarget;

 public static int cursorIndex;

 public static int hintTimer;

 public static final int[] bonusSmall;

 public static final int[] bonusMedium;

 public static final int[] bonusLarge;

 public static final int[] bonusHuge;

 public static final int[] bonusMax;

 /**
  * Selects both the update branch and the paint branch. 0 is normal play, and 1, 11, 110 and 111
  * are other screens. When energy is not -1, the play branch copies it in.
  */
 public static int controlMode;

 public static int energy;

 public static int currentLevel;

 public static Actor hero;

 public static Actor camera;

 /**
  * Moved by cameraRange every frame and bounced between backgroundColor and cameraLimit. The HUD
  * uses it as the fill colour of the bars.
  */
 public static int cameraMode;

 public static int backgroundColor;

 public static int cameraLimit;

 public static int cameraRange;

 /**
  * When focusX is -1, the hero-distance speed adjustment in updateGame is skipped.
  */
 public static int focusX;

 public static int focusY;

 public static int fadeTimer;

 /**
  * The input bits that must be seen in order. fireCooldown is the position reached, and
  * jumpCooldown is the number of frames left before that progress resets.
  */
 public static final int[] keyMasks;

 public static int fireCooldown;

 public static int jumpCooldown;

 public static int lastCursor;

 public static byte[] messageBytes;

 public static int messageTimer;

 public static boolean bossFlag;

 public static boolean firstFrame;

 public static final int[] difficultyTable;

 public static int exitCount;

 /**
  * Per-level limits in seconds, or -1 for none. exitCount accumulates milliseconds against the
  * limit.
  */
 public static final int[] stageTimeLimits;

 /**
  * Row-major tile grid, mapWidthTiles wide and mapHeightTiles tall. bgBytes holds the next chunk
  * with a row stride of dataSize.
  */
 public static byte[] mapBytes;

 public static byte[] levelBytes;

 public static int mapWidthTiles;

 public static int mapHeightTiles;

 public static int bufferSize;

 public static int dataSize;

 public static int extraSize;

 public static byte[] bgBytes;

 public static byte[] backupBytes;

 public static int spawnCount;

 public static int mapOffsetX;

 public static byte[] completedFlags;

 public static Actor boss;

 public static Actor bossUnit;

 public static Actor focusActor;

 public static Actor altarUnit;

 public static Actor[] activeObjects;

 public static int objectCountA;

 public static Actor[] bullets;

 public static int effectCount;

 public static int entryCount;

 public static int enemyCount;

 public static int inputFlags;

 public static short countSmall;

 public static short agility;

 public static short countLarge;

 public static short countHuge;

 public static short countMax;

 public static short attackPower;

 // Keeps the last 14 columns of the map, appends the next chunk and shifts all objects left.
 private static void scrollMap() {
  boolean widened = false;
  int oldWidth = mapWidthTiles;
  int oldHeight = mapHeightTiles;
  // The resize runs only while levelBytes still differs from backupBytes, and it assigns them
  // equal, so later scrolls skip it.
  if(levelBytes != backupBytes) {
   widened = true;
   entryCount = enemyCount = 0;
   levelBytes = backupBytes;
   // Example with oldWidth 30 and dataSize 20: the new width is 34. The loop copies old columns
   // 16..29 to new columns 20..33 (col - 30 + 34), keeping the last 14 at the right edge.
   mapWidthTiles = 14 + dataSize;
   mapHeightTiles = extraSize;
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
  int shift = dataSize * 16 << 8;
  if(widened)
   shift = (oldWidth - 14) * 16 << 8;
  // The camera moves by +shift while every object and bullet below moves by -shift.
  camera.posX += shift;

  for(int n = 0; n < objectCountA; n++) {
   activeObjects[n].posX -= shift;
   if(activeObjects[n].hitBox != null) {
    activeObjects[n].hitBox[0] -= shift;
    activeObjects[n].hitBox[2] -= shift;
   }
   // Kind 7 keeps an offset in params[0], which is corrected only when the buffer was rebuilt.
   if(activeObjects[n].kind == 7 && widened)
    activeObjects[n].params[0] -= mapOffsetX;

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
  // bgBytes starting at column 14.
  for(int row = 0; row < mapHeightTiles; row++) {
   for(int col = 0; col < 14; col++)
    mapBytes[col + row * mapWidthTiles] = mapBytes[(col + mapWidthTiles - 14) + row * mapWidthTiles];
  }
  for(int row = 0; row < mapHeightTiles; row++) {
   for(int col = 14; col < mapWidthTiles; col++)
    mapBytes[col + row * mapWidthTiles] = bgBytes[(col - 14) + row * dataSize];
  }
  loadLevel(true, widened, 14, false);
 }

 private static void setState2(int i) {
  controlMode = i;
 }

 private static void  setNextState(int i) {
  energy = i;
 }

 /**
  * Requires pendingAction2 == 4, play mode 0 and no fade in progress. Modes 110, 111 and 11 are
  * rejected before the mode-0 test.
  */
 private static boolean canPlayRound() {
     if (pendingAction2 != 4)
	return false;
     if (controlMode == 110 || controlMode == 111 || controlMode == 11)
	return false;
     if (controlMode == 0 && fadeTimer <= 0)
	return true;
     return false;
 }

 /**
  * Returns false with no side effects when a round is not allowed. Otherwise it runs sound
  * suspension, garbage collection, state push, level load and the switch to state 6, in that
  * order.
  */
 private static boolean startRound() {
  if(!canPlayRound())
   return false;
  suspendSound();
  collectGarbage();
  pushState();
  loadLevel(helpFlags, 1);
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
     // lastKey2 counts down to -1 and reads 0 for exactly one frame.
     if (lastKey2 >= 0)
	lastKey2--;
     // startRound is attempted only when input bit 0x8000 is set or lastKey2 is 0. If the attempt
     // succeeds, the rest of the frame's update is skipped. If it fails or is not attempted, the
     // normal update runs.
     if ((inputFlags & 0x8000) == 0 && lastKey2 != 0 || !startRound()) {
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
            int dx = (hero.posX - focusX) >> 8;
            int dy = (hero.posY - focusY) >> 8;
            int distSq = dx * dx + dy * dy;
            int maxDistSq = 0x64000;
            // The speed falls from 8 at distance 0 to 4 at squared distance 0x64000. Halfway,
            // 0x32000 gives 8 - 2 = 6. The speed is scaled by << 16 and keeps the current
            // direction's sign.
            int speedStep = distSq > maxDistSq ? 4 : distSq == 0 ? 8 : 8 - (4 * distSq) / maxDistSq;
            if(cameraRange < 0)
             cameraRange = -speedStep << 16;
            else
             cameraRange = speedStep << 16;
           }
	cameraMode += cameraRange;
        // The value reflects at either bound by flipping cameraRange's sign.
        if(cameraMode >= cameraLimit) {
         cameraMode = cameraLimit;
         cameraRange = -cameraRange;
        }
        if(cameraMode <= backgroundColor) {
         cameraMode = backgroundColor;
         cameraRange = -cameraRange;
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
	    rebuildActorList();
	    advanceSprites();
            if(energy != -1) {
             controlMode = energy;
             energy = 0;
            }
            if(activeEvent != null) {
             // When params[1] is not -1, it is a limit in seconds. Below it, sound 21 is played
             // each frame, after stopping any sound on the first frame. At or after it,
             // enterMenu(70) is called.
             if(activeEvent.params[1] != -1 && elapsedMillis2 / 1000L < activeEvent.params[1]) {
              if(elapsedMillis2 == 0L)
               stopSound();
              playSound(21);
             } else if(activeEvent.params[1] != -1 && elapsedMillis2 / 1000L >= activeEvent.params[1])
              enterMenu(70);
             elapsedMillis2 += frameDelta;
            }
            // The stage clock pauses while bossTimer runs or Actor.phase is 57. Example: a limit
            // of 90 calls enterMenu(70) once exitCount reaches 90000 ms.
            if(stageTimeLimits[currentLevel] != -1 && bossTimer <= 0 && Actor.phase != 57) {
             exitCount += frameDelta;
             if(exitCount >= stageTimeLimits[currentLevel] * 1000)
              enterMenu(70);
            }
            updateBonusTimer();
            updateKeySequence();
            if(flashTimer > 0L)
             flashTimer -= frameDelta;
	    break;

	    case 1: // '\001'
            checkAdvance();
	    break;

	    case 11: // '\013'
            updateStateTimer();
	    // Mode 11 returns here, so updateCamera is skipped for it.
	    return;

	    case 110:
            updateBonusTimer();
            updateFrame();
	    break;

	    case 111:
            resetScene();
	    break;
         }
        if(pendingAction2 == 4)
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
    // Each count is weighted by its bonus table at column cursorIndex, and attackPower is weighted
    // by a fixed 200. For example, 3 smalls at 10 plus 2 attackPower give 30 + 400 = 430.
    int score = countSmall * bonusSmall[cursorIndex] + agility * bonusMedium[cursorIndex] + countHuge * bonusHuge[cursorIndex] + countLarge * bonusLarge[cursorIndex] + countMax * bonusMax[cursorIndex] + attackPower * 200;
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
    graphics.setColor(cameraMode);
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
    graphics.setColor(cameraMode);
    graphics.fillRect(0, 220, 176, 0);
   }
   if(canPlayRound())
    sprites[8].drawCellParts(graphics, 0, 166, 213, 0);
   selectedIndex &= ~4;
   selectedIndex |= 0x20;
  }
  if((selectedIndex & 0x20) != 0) {
   // The health-bar flag stays set while health keeps changing on even ticks. Once it is stable,
   // the flag clears, but the bar below is still drawn this call.
   if(Actor.health != lastCursor && animTick % 2 == 0) {
    lastCursor = Actor.health;
   } else {
    selectedIndex &= ~0x20;
   }
   if(Actor.health > 0) {
    // The bar is 45 pixels wide plus 5 for each of completedFlags[0] and [11] above 1. The end-cap
    // cells shift by one for each. The fill is barWidth * health / baseSpeed, e.g. half health at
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
    graphics.fillRect(23, 6, barWidth * Actor.health / Actor.baseSpeed - 2, 1);
    graphics.setColor(0xff0000);
    graphics.fillRect(22, 7, barWidth * Actor.health / Actor.baseSpeed, 4);
    graphics.setColor(0xb61200);
    graphics.fillRect(23, 11, barWidth * Actor.health / Actor.baseSpeed - 2, 1);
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
   drawBanner(graphics, 406);
   cueFrame = 30;
   if(bossTimer == cueFrame) {
    stopSound();
    playSound(25);
   }
   if(bossTimer > 0) {
    bossTimer--;
    if(bossTimer == 0)
     enterLevel(Actor.entryPoint, 0, 0, 0);
   }
  } else if(bannerTimer > 0) {
   drawBanner(graphics, 405);
   bannerTimer--;
  }
  // Hero info is shown before the value switch and again after the post-switch countdown has
  // expired.
  if(heroState != null && (heroState.params[1] != heroState.params[3] || heroState.params[4] < 0))
   drawHeroInfo(graphics);
 }

 private static void drawStatusBar(Graphics graphics) {
  // Set true only for event type 5 below.
  bossFlag = false;
  // Level 3 shows the sum of the four counts over spawnCount.
  if(currentLevel == 3) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   textFont.setFrame(1);
   textFont.drawString(countSmall + agility + countLarge + countHuge
                       + "/"
                       + spawnCount, 139, 15, 17);
   smallFont.setFrame(4);
   smallFont.drawText(getSpriteBytes(542), 139, 6, 17);
  }
  if(stageTimeLimits[currentLevel] != -1) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   textFont.setFrame(1);
   // Remaining seconds. At 5 or below, the number hides whenever animTick % 8 is 4 to 7. Under 6,
   // an extra highlight cell is drawn.
   long left = stageTimeLimits[currentLevel] - exitCount / 1000;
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
    long left = activeEvent.params[1] - elapsedMillis2 / 1000L;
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
   effectSprites.paintAt(graphics, frameCounter, spriteY + 0);
  }
  if(activeEvent.params[2] == 6) {
   sprites[8].drawCellParts(graphics, 9, 175, 1, 0);
   if(activeEvent.params[1] != -1) {
    textFont.setFrame(1);
    long left = activeEvent.params[1] - elapsedMillis2 / 1000L;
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
    long left = activeEvent.params[1] - elapsedMillis2 / 1000L;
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
    long left = activeEvent.params[1] - elapsedMillis2 / 1000L;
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
   long left = activeEvent.params[1] - elapsedMillis2 / 1000L;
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

 private static void paintState(Graphics graphics) {
  SpriteFont.drawMode = 0;
  // A pending full-redraw request resets every HUD flag and marks the first frame before the
  // mode's painters run.
  if(paintState != 0)
   selectedIndex = -1;
  if(paintState != 0)
   firstFrame = true;
  switch(controlMode) {
  case 0: // '\0'
   paintSceneOverlay(graphics);
   drawActors(graphics);
   paintActors(graphics);
   tickEffects();
   drawHud(graphics);
   drawOverlay(graphics);
   break;

  case 1: // '\001'
   drawPageFlip(graphics);
   break;

  case 11: // '\013'
   drawHud(graphics);
   paintTitle2(graphics);
   break;

  case 110: // 'n'
   paintBackground2(graphics);
   drawOverlay(graphics);
   break;

  case 111: // 'o'
   drawResetScene(graphics);
   tickEffects();
   break;
  }
  // The choice list is drawn over any mode while a fade is in progress.
  if(fadeTimer > 0)
   drawChoiceList(graphics);
  paintState = 0;
     }

}
