/*
 * Runs one game frame's logic and draws the in-game overlay on a 240x320 canvas, all through
 * static state shared by the whole class. updateFrame counts down timers, may hand off to the
 * restart path, moves the border colour, then dispatches on gameState (0 is active play) and
 * finishes with the camera. renderFrame draws aim overlays, score, energy bar, HUD animation and
 * end-of-stage messages, using the bits of dirty to pick which panels to redraw. scrollLevel
 * shifts the loaded level one page left, moving objects by the same fixed-point amount and pulling
 * new columns from sourceLevel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SoundManager extends Canvas implements Runnable {

	public static final int dataLength = ((SoundManager) null).emptyBytes.length;

	public static int panelY = 160;

	/**
	 * Bit flags read by renderFrame: 2 redraws the top panel, 4 the bottom panel, and 32 keeps the
	 * energy bar redrawing until lastEnergy catches up with GameObject.Progress.
	 */
	public static int dirty;

	public static SpriteFont[] sprites;

	public static SpriteFont font;

	public static SpriteFont activeSheet;

	private static String versionKey = "MIDlet-Version";

	private static String chukName = "Chuk";

	public static boolean paused2 = false;

	/**
	 * Counted down once per updateFrame call; when it reaches 1, a restart is attempted even
	 * without input bit 0x10000.
	 */
	public static int lastKey = -1;

	public static boolean menuFlag = false;

	public static boolean levelFlag;

	public static int animTick = 0;

	private static long lastTickTime = 0L;

	public static int frameCounter;

	public static int tickCount;

	public static int screenState;

	public static int[] actionKeyCodes = { 66, 35, 45, 12, 14, 20, 0, 5, 58, 59 };

	public static int menuIndex;

	public static int[] currentMenu;

	public static int firstVisible;

	public static int countdown;

	public static int leftAction;

	public static int bossTimer;

	public static int clickX;

	public static int clickY;

	public static int delayTimer;

	public static int enemyCount;

	public static int endTimer;

	public static byte[] tileData;

	public static short[] numberTable;

	public static byte[] entryType;

	public static int activeCount;

	public static int activeStart;

	public static int cameraX;

	public static int cameraY;

	public static int mapWidth;

	public static int coinCount;

	public static int lifeCount;

	public static GameObject activeEvent;

	public static long eventElapsedMs;

	public static GameObject bonusSprite;

	public static long elapsedMs;

	public static long lastSave;

	public static GameObject effectPlayer;

	public static long effectTimerMs;

	public static long invulnerableMs;

	public static GameObject cameraTarget2;

	public static int camTargetY;

	public static int hitFlash;

	public static int tileY;

	public static GameObject pickupEvent;

	public static int cursorX;

	public static int blinkTimer;

	public static int comboCount;

	public static final int[] prices1;

	public static final int[] prices2;

	public static final int[] prices3;

	public static final int[] prices4;

	public static final int[] prices5;

	public static int gameState;

	/**
	 * State queued for gameState; -1 means nothing is queued. Case 0 of updateFrame moves it into
	 * gameState and resets it to -1.
	 */
	public static int lastMenuIndex;

	public static int stateCounter;

	public static int stageIndex;

	public static GameObject player;

	public static GameObject cameraPos;

	public static int borderColor;

	public static int fxPhase;

	public static int fxAmplitude;

	/**
	 * Per-frame change of borderColor, kept as tier << 16; its sign gives the direction of the
	 * bounce between fxPhase and fxAmplitude.
	 */
	public static int colorStep;

	public static int frameCount;

	public static int focusY;

	public static int deathTimer;

	public static final int[] comboMasks;

	public static int comboIndex;

	public static int comboTimeout;

	public static int lastEnergy;

	public static byte[] mapData;

	/**
	 * Frames left to show mapData; when it reaches 0 the bytes are dropped, and while counting
	 * renderFrame blinks them, shown when mapDataSize % 4 < 2.
	 */
	public static int mapDataSize;

	public static final int[] difficultyLevels;

	public static int gameTimeMs;

	public static final int[] stageLimits;

	/**
	 * Level grid stored row-major, levelW bytes per row and levelH rows, so cell (x, y) is at x +
	 * y * levelW.
	 */
	public static byte[] levelPixels;

	public static byte[] cachedLevelSource;

	public static int levelW;

	public static int levelH;

	public static int levelArea;

	public static int pageOffset;

	public static int sourceHeight;

	public static byte[] sourceLevel;

	public static byte[] levelSource;

	public static int offsetDelta;

	public static byte[] flagBytes;

	public static GameObject[] objectPool;

	public static GameObject bossObject;

	public static GameObject[] enemies2;

	public static int enemyCount2;

	public static GameObject[] blocks;

	public static int itemCount;

	public static int effectCount;

	public static int effectCount2;

	public static boolean pendingReset;

	public static int inputBits;

	public static int elapsedGameTicks;

	public static short bonusA;

	public static short ammo;

	public static short bonusC;

	public static short bonusD;

	public static short armor;

	public static short itemF;

	// Moves the level one page to the left, keeping the last 13 columns and loading new ones behind them.
	private static void scrollLevel() {
		boolean shifted = false;
		int oldW = levelW;
		int oldH = levelH;
		// A new source means the grid width changes to pageOffset + 13, so the old right-hand 13
		// columns are first copied into the right edge of a fresh array; the copy loop below then
		// moves them to columns 0..12.
		if (cachedLevelSource != levelSource) {
			shifted = true;
			effectCount = 0;
			effectCount2 = 0;
			cachedLevelSource = levelSource;
			levelW = pageOffset + 13;
			levelH = sourceHeight;
			levelArea = levelW * levelH;
			byte[] newPixels = new byte[levelArea];
			for (int srcX = oldW - 13; srcX < oldW; srcX++) {
				for (int srcY = 0; srcY < oldH; srcY++) {
					newPixels[srcX - oldW + levelW + srcY * levelW] = levelPixels[srcX + srcY * oldW];
				}
			}
			levelPixels = newPixels;
		}
		int scroll = pageOffset * 22 << 8;
		if (shifted) {
			// After a width change the old width sets the distance. With oldW 33 it is 20 * 22 <<
			// 8 = 112640, the same as an unchanged page with pageOffset 20.
			scroll = (oldW - 13) * 22 << 8;
		}
		cameraPos.x += scroll;
		for (int idx = 0; idx < enemyCount2; idx++) {
			enemies2[idx].x -= scroll;
			if (enemies2[idx].bounds != null) {
				enemies2[idx].bounds[0] -= scroll;
				enemies2[idx].bounds[2] -= scroll;
			}
			if (enemies2[idx].type == 7 && shifted) {
				enemies2[idx].params[0] -= offsetDelta;
			}
			if (enemies2[idx].type == 6) {
				enemies2[idx].params[25] -= scroll;
			}
			// Objects pushed past the left edge are disabled by setting type 0. Type 25 objects
			// with params[0] == 2 and the anchor, linked and carried objects stay, so they are
			// never lost by a scroll.
			if ((enemies2[idx].type != 25 || enemies2[idx].params[0] != 2) && enemies2[idx].x < 0 && enemies2[idx] != GameObject.anchorObject && enemies2[idx] != GameObject.linkedObject
					&& enemies2[idx] != GameObject.carriedItem) {
				enemies2[idx].type = 0;
			}
		}
		for (int idx = 0; idx < itemCount; idx++) {
			blocks[idx].x -= scroll;
			blocks[idx].bounds[0] -= scroll;
			blocks[idx].bounds[2] -= scroll;
			// A block whose right bound has gone negative is removed by shifting later entries
			// down; idx-- makes the slot that was just filled get checked again.
			if (blocks[idx].bounds[2] < 0) {
				itemCount--;
				for (int k = idx; k < itemCount; k++) {
					blocks[k] = blocks[k + 1];
				}
				idx--;
			}
		}
		for (int row = 0; row < levelH; row++) {
			for (int col = 0; col < 13; col++) {
				levelPixels[col + row * levelW] = levelPixels[col + levelW - 13 + row * levelW];
			}
		}
		for (int row = 0; row < levelH; row++) {
			for (int col = 13; col < levelW; col++) {
				// Rows in sourceLevel are pageOffset bytes wide, so it must hold at least
				// pageOffset * levelH bytes.
				levelPixels[col + row * levelW] = sourceLevel[col - 13 + row * pageOffset];
			}
		}
		buildLevel(true, shifted, 13, false);
	}

	private static void setCurrentState(int state) {
		gameState = state;
	}

	private static void setQueuedState(int state) {
		lastMenuIndex = state;
	}

	/**
	 * True only on screen 4, in gameState 0, and when no death countdown is running.
	 */
	private static boolean isInGameplay() {
		if (screenState != 4) {
			return false;
		}
		if (gameState != 110 && gameState != 9 && gameState != 111 && gameState != 11) {
			if (gameState == 0 && deathTimer <= 0) {
				return true;
			}
			if (gameState == 8) {
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Does nothing outside active play. Otherwise it applies the pending selection, sets
	 * pendingReset, saves the state and switches to screen 6 with a menu built from
	 * actionKeyCodes.
	 */
	private static boolean tryRestart() {
		if (!isInGameplay()) {
			return false;
		}
		applyPendingSelection();
		pendingReset = true;
		System.gc();
		pushState();
		buildMenu(actionKeyCodes, 1);
		setScreen(6);
		return true;
	}

	private static void updateEvent() {
		if (bonusSprite != null) {
			// Each phase lasts params[2] + 1 full seconds; with params[2] = 3 it ends once
			// elapsedMs reaches 5000. Then it moves to phase params[3] (scaling params[4] by 1000)
			// or, if already there or params[3] is -1, drops the sprite.
			if (elapsedMs / 1000L > bonusSprite.params[2] + 1) {
				if (bonusSprite.params[1] != bonusSprite.params[3] && bonusSprite.params[3] != -1) {
					elapsedMs = 0L;
					bonusSprite.params[1] = bonusSprite.params[3];
					bonusSprite.params[4] *= 1000;
				} else {
					bonusSprite = null;
				}
			}
			if (bonusSprite != null) {
				// In the final phase params[4] is a hold countdown; elapsedMs only advances once
				// it goes negative.
				if (bonusSprite.params[1] == bonusSprite.params[3]) {
					bonusSprite.params[4] -= animTick;
					if (bonusSprite.params[4] >= 0) {
						return;
					}
				}
				elapsedMs += (long) animTick;
			}
		}
	}

	// Tracks a key sequence; entering all of it toggles the flag.
	private static void updateCombo() {
		if ((inputBits & comboMasks[comboIndex]) != 0) {
			comboIndex++;
			if (comboIndex == comboMasks.length) {
				GameObject.cheatEnabled = !GameObject.cheatEnabled;
				comboIndex = 0;
			}
			comboTimeout = 20;
			return;
		}
		// A frame without the expected key counts toward the 20-call timeout, after which the
		// sequence starts over.
		comboTimeout--;
		if (comboTimeout <= 0) {
			comboTimeout = 20;
			comboIndex = 0;
		}
	}

	private static void updateFrame() {
		if (lastKey >= 0) {
			lastKey--;
		}
		// The || short-circuits, so tryRestart runs only when bit 0x10000 is held or lastKey has
		// just reached 1. The rest of the frame is skipped only if it actually restarted.
		if ((inputBits & 0x10000) == 0 && lastKey != 1 || !tryRestart()) {
			if (mapDataSize > 0) {
				mapDataSize--;
				if (mapDataSize == 0) {
					mapData = null;
				}
			}
			if (effectTimerMs > 0L) {
				effectPlayer.animate();
				effectTimerMs -= (long) animTick;
			}
			if (invulnerableMs > 0L) {
				invulnerableMs -= (long) animTick;
			}
			if (frameCount != -1) {
				// Distance from the player to the focus point is measured after dropping the 8
				// fractional bits. The squared distance maps to a speed tier from 8 (on the point)
				// down to 4 (beyond 880). For example, distSq 387200 gives 8 - 4 * 387200 / 774400
				// = 6.
				int dx = player.x - frameCount >> 8;
				int dy = player.y - focusY >> 8;
				int distSq = dx * dx + dy * dy;
				int maxDistSq = 774400;
				int tier;
				if (distSq > maxDistSq) {
					tier = 4;
				} else if (distSq == 0) {
					tier = 8;
				} else {
					tier = 8 - 4 * distSq / maxDistSq;
				}
				if (colorStep < 0) {
					colorStep = -tier << 16;
				} else {
					colorStep = tier << 16;
				}
			}
			// The colour bounces: on hitting either limit it is clamped and the step reverses, so
			// it sweeps back and forth between fxPhase and fxAmplitude.
			borderColor += colorStep;
			if (borderColor >= fxAmplitude) {
				borderColor = fxAmplitude;
				colorStep = -colorStep;
			}
			if (borderColor <= fxPhase) {
				borderColor = fxPhase;
				colorStep = -colorStep;
			}
			// While dying, no state logic or camera update runs; the last tick marks both panels
			// for redraw.
			if (deathTimer > 0) {
				deathTimer--;
				if (deathTimer <= 0) {
					dirty |= 6;
				}
				return;
			}
			switch (gameState) {
			case 0:
				updateObjects();
				updateItems();
				if (lastMenuIndex != -1) {
					gameState = lastMenuIndex;
					lastMenuIndex = -1;
				}
				if (activeEvent != null) {
					// params[1] == -1 means the event has no time limit. Otherwise sound 21 plays
					// every frame until that many seconds pass, with other effects stopped on the
					// first frame, and then stage 70 is started.
					if (activeEvent.params[1] != -1 && eventElapsedMs / 1000L < activeEvent.params[1]) {
						if (eventElapsedMs == 0L) {
							stopSoundEffects();
						}
						playSound(21);
					} else if (activeEvent.params[1] != -1 && eventElapsedMs / 1000L >= activeEvent.params[1]) {
						startStage(70);
					}
					eventElapsedMs += (long) animTick;
				}
				// stageLimits is in seconds, -1 meaning unlimited; the clock pauses once the end
				// countdown runs or the player is in state 57.
				if (stageLimits[stageIndex] != -1 && endTimer <= 0 && GameObject.playerState != 57) {
					gameTimeMs += animTick;
					if (gameTimeMs >= stageLimits[stageIndex] * 1000) {
						startStage(70);
					}
				}
				if (difficultyLevels[stageIndex] == 2 && elapsedGameTicks < 10000 && randomBelow(20) == elapsedGameTicks % 15) {
					playSound(15);
				}
				updateEvent();
				updateCombo();
				if (lastSave > 0L) {
					lastSave -= (long) animTick;
				}
				break;
			case 1:
				updateCameraTarget();
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			default:
				break;
			case 8:
				timerTick();
				break;
			case 9:
				fadeOut();
				break;
			// The intro returns before updateCamera, unlike every other state.
			case 11:
				tickIntro();
				return;
			case 110:
				updateEvent();
				advanceScene();
				break;
			case 111:
				resetLevel();
				break;
			}
			if (screenState == 4) {
				updateCamera();
			}
			return;
		}
	}

	private static void renderFrame(Graphics gPtr) {
		// Both panel bits are forced on each frame, so the top and bottom panels are redrawn every
		// call.
		dirty |= 6;
		gPtr.setClip(0, 0, 240, 320);
		SpriteFont.setGraphics(gPtr);
		if (GameObject.playerState == 39 && GameObject.aimActive || GameObject.playerState == 44 || GameObject.playerState == 56 || GameObject.playerState == 55) {
			int unusedA = 0;
			int unusedB = 0;
			// A negative aimBlink keeps the gauge shown. Counting down, it shows for 4 frames and
			// hides for 4. The needle tip is 120 + (aimAngle >> 8) * 35 / 64 - 1, so aimAngle 8192
			// gives 136.
			if (GameObject.aimBlink < 0 || GameObject.aimBlink % 8 < 4) {
				sprites[10].drawFrame(gPtr, 84, 120, 115, 0);
				int arrowX = 120 + (GameObject.aimAngle >> 8) * 35 / 64 - 1;
				gPtr.setColor(0);
				gPtr.drawLine(120, 132, arrowX, 105);
				gPtr.drawLine(122, 130, arrowX, 105);
				gPtr.setColor(16711680);
				gPtr.drawLine(120, 130, arrowX, 105);
				gPtr.drawLine(120, 131, arrowX, 105);
				gPtr.drawLine(121, 130, arrowX, 105);
				gPtr.drawLine(121, 131, arrowX, 105);
			}
			if (GameObject.aimBlink >= 0) {
				GameObject.aimBlink--;
			}
			if (GameObject.playerState != 44 && GameObject.playerState != 56 && GameObject.playerState != 55) {
				// Angles under 8192 in size use animations 39/41, larger ones 40/42, left or right
				// by sign; an angle of exactly 0 draws neither.
				if (Math.abs(GameObject.aimAngle) < 8192) {
					if (GameObject.aimAngle > 0) {
						effectPlayer.setAnimation(39);
						effectPlayer.draw(gPtr, 62, 105);
					}
					if (GameObject.aimAngle < 0) {
						effectPlayer.setAnimation(41);
						effectPlayer.draw(gPtr, 178, 105);
					}
				} else {
					if (GameObject.aimAngle > 0) {
						effectPlayer.setAnimation(40);
						effectPlayer.draw(gPtr, 62, 105);
					}
					if (GameObject.aimAngle < 0) {
						effectPlayer.setAnimation(42);
						effectPlayer.draw(gPtr, 178, 105);
					}
				}
			} else {
				effectPlayer.setAnimation(19);
				effectPlayer.draw(gPtr, 120, 85);
			}
		}
		if (effectTimerMs > 0L) {
			effectPlayer.draw(gPtr, 180, 230);
		}
		if ((dirty & 2) != 0) {
			if (stageIndex != 3 && (activeEvent == null
					|| activeEvent.params[2] != 1 && activeEvent.params[2] != 3 && activeEvent.params[2] != 6 && activeEvent.params[2] != 5 && activeEvent.params[2] != 2)) {
				// Weighted sum of the six counters, with weights taken from the price tables at
				// column cursorX.
				int score = bonusA * prices1[cursorX] + ammo * prices2[cursorX] + bonusD * prices4[cursorX] + bonusC * prices3[cursorX] + armor * prices5[cursorX] + itemF * 200;
				font.setPalette(0);
				if (blinkTimer > 0) {
					blinkTimer--;
				}
				// While blinkTimer runs, the score alternates palettes every 3 frames: 9..7
				// highlighted, 6..4 normal, and so on.
				if (blinkTimer > 0 && blinkTimer / 3 % 2 == 0) {
					font.setPalette(1);
				}
				font.drawString("" + intToString(score) + "", 202, 20, 40);
				sprites[8].drawFrame(gPtr, 13, 215, 30, 0);
				if (GameObject.carriedItem != null && GameObject.carriedItem.type == 14 && GameObject.carriedItem.params[3] > 0 && difficultyLevels[stageIndex] != 1) {
					sprites[25].drawFrame(gPtr, sprites[25].frameIndex(GameObject.itemFrames[GameObject.carriedItem.params[1]][0], 0), 202, 70, 0);
					font.setPalette(1);
					font.drawString("" + GameObject.carriedItem.params[3] + "", 212, 50, 33);
				}
			}
			if (gameState != 110) {
				gPtr.setColor(borderColor);
				gPtr.fillRect(0, 0, 240, 0);
			}
			if (mapData != null) {
				if (mapDataSize % 4 < 2) {
					activeSheet.setPalette(4);
					activeSheet.drawBytes(mapData, 3, 5, 20);
				}
			} else {
				dirty &= ~2;
			}
		}
		if ((dirty & 4) != 0) {
			if (gameState != 110) {
				gPtr.setColor(borderColor);
				gPtr.fillRect(0, 320, 240, 0);
			}
			if (isInGameplay()) {
				sprites[8].drawFrame(gPtr, 0, 10, 313, 0);
			}
			dirty &= ~4;
			dirty |= 32;
		}
		if ((dirty & 32) != 0) {
			// lastEnergy follows Progress only on even frames; once they match or the frame is
			// odd, the bar's redraw bit is cleared.
			if (GameObject.Progress != lastEnergy && frameCounter % 2 == 0) {
				lastEnergy = GameObject.Progress;
			} else {
				dirty &= ~32;
			}
			if (GameObject.Progress > 0) {
				int barWidth = 80;
				int leftFrame = 1;
				int rightFrame = 4;
				// Each of flagBytes[0] and flagBytes[11] above 1 widens the bar by 12 and picks
				// the next frame pair, so width is 80, 92 or 104.
				if (flagBytes[0] > 1) {
					barWidth += 12;
					leftFrame++;
					rightFrame++;
				}
				if (flagBytes[11] > 1) {
					barWidth += 12;
					leftFrame++;
					rightFrame++;
				}
				sprites[8].drawFrame(gPtr, leftFrame, 30, 7, 0);
				gPtr.setColor(16753152);
				// Fill is proportional to Progress / GameObject.dataLength; at half, an 80-wide
				// bar fills 40. The highlight and shadow lines are 2 narrower and start one
				// further right.
				gPtr.fillRect(33, 9, barWidth * GameObject.Progress / GameObject.dataLength - 2, 1);
				gPtr.setColor(16711680);
				gPtr.fillRect(32, 10, barWidth * GameObject.Progress / GameObject.dataLength, 8);
				gPtr.setColor(11932160);
				gPtr.fillRect(33, 18, barWidth * GameObject.Progress / GameObject.dataLength - 2, 1);
				sprites[8].drawFrame(gPtr, rightFrame, 30, 7, 0);
				if (GameObject.playerState != 30 && (activeEvent == null || activeEvent.params[2] != 9) && (bossObject == null || bossObject.type != 0)) {
					GameObject.drawCounter(gPtr, 30, 25, GameObject.nextLevel);
				}
			}
		}
		// Checked before animate: an animation that had already finished is put back to animation
		// 0 after this step.
		boolean soundPlaying = GameObject.hudAnimation.isFinished();
		GameObject.hudAnimation.animate();
		if (soundPlaying) {
			GameObject.hudAnimation.setAnimation(0);
		}
		GameObject.hudAnimation.draw(gPtr, 0, 35);
		sprites[9].setPalette(0);
		if (pickupEvent != null) {
			if (pickupEvent.type == 3 && pickupEvent.params[1] == 3) {
				sprites[9].queueFrame(6, 140, 320, 0);
				GameObject.drawBar(gPtr, 172, 305, 60, 7, pickupEvent.params[5], pickupEvent.params[22], 37107);
			}
			if (pickupEvent.type == 25 && pickupEvent.params[0] == 4) {
				sprites[9].queueFrame(16, 140, 320, 0);
				GameObject.drawBar(gPtr, 172, 305, 60, 7, pickupEvent.params[4], pickupEvent.params[5], 37107);
			}
			// Cleared after drawing, so its bar shows only in frames where pickupEvent is set
			// again.
			pickupEvent = null;
		}
		drawHud(gPtr);
		if (GameObject.playerState != 57 && endTimer <= 0) {
			if (enemyCount > 0) {
				drawMessage(gPtr, 405);
				enemyCount--;
			}
		} else {
			drawMessage(gPtr, 406);
			// At endTimer 30 the other effects stop and sound 25 plays. When the countdown hits 0
			// the player is spawned at GameObject.respawnPoint.
			if (endTimer == 30) {
				stopSoundEffects();
				playSound(25);
			}
			if (endTimer > 0) {
				endTimer--;
				if (endTimer == 0) {
					spawnAt(GameObject.respawnPoint, 0, 0, 0);
				}
			}
		}
		// The boss bar shows before the final phase is reached or once its hold countdown has run
		// out.
		if (bonusSprite != null && (bonusSprite.params[1] != bonusSprite.params[3] || bonusSprite.params[4] < 0)) {
			drawBossBar(gPtr);
		}
	}
}
