/*
 * Runs scripted cutscenes and several screens on a 128x160 canvas. Each object in levelData2 has a
 * track of timed keyframes. updateActor steps one track per frame: it runs the opcodes that move
 * the camera, an actor or an ally, change animations and flags, or raise events through
 * handleEvent and dispatchToActor, and it interpolates between keyframes. updateAll advances the
 * loaded group of tracks and reports when all have ended; updateScroll and startTransition use
 * that to play or fast-forward a cutscene, then exitLevel and resetLevel restore play. All state
 * is static and shared by these methods and the draw routines.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {
	/**
	 * Pixel size of each entry in CameraCapture.snapshots, indexed by holdFrames in drawTitle.
	 */
	public static final int[] widths = { 30, 30, 30 };
	public static final int[] heights = { 30, 30, 30 };
	public static int selectedIndex;
	public static Sprite[] sprites;
	public static Sprite font, caption;
	public static int frameCount;
	public static boolean paused = false;
	private static long startTime = 0, lastTime = -1;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static int frameCounter;
	public static int phase;
	public static int[] screenIds = { 6, 45, 46, 47, 53, 54 };
	public static int nextScene, cursor, cursorX2, cursorY, cursorX, coinCount2, cursorY3;
	public static int focusedItem = -1, itemCount, bounceStep = -1, animFrame, levelIdCount;
	/**
	 * Group ids; levelData holds the matching group sizes, and groups are stored back to back, so
	 * a group's first track is the sum of the sizes before it.
	 */
	public static short[] levelIds;
	public static byte[] levelData;
	public static int mapHeight;
	public static byte[] levelData2;
	/**
	 * Per-track switch; updateAll and updateActors only step tracks whose entry is true.
	 */
	public static boolean[] flags;
	/**
	 * Per-track frame counter, compared in updateActor with the time stored at the head of the
	 * next keyframe.
	 */
	public static int[] objectDrawFlags;
	/**
	 * Per-track interpolation target: 1 moves cameraPos, 2 the actorList entry, 3 the allyList
	 * entry.
	 */
	public static byte[] fileBuffer;
	/**
	 * Per-track bits: bit 0 turns on stepping between keyframes, bit 1 makes updateActors reload a
	 * finished track instead of unloading it.
	 */
	public static byte[] collisionData;
	/**
	 * columnIndexes keeps the offset of the last keyframe run, objectDataOffsets the next one or
	 * -1 once finished, layerIndexes each track's end offset, and enemyIndexes and itemIndexes the
	 * per-frame x and y steps in 8-bit fixed point.
	 */
	public static int[] columnIndexes, objectDataOffsets, layerIndexes, enemyIndexes, itemIndexes;
	public static Actor[] actorList, allyList;
	public static int allyCount, allyStart;
	public static boolean levelVisited;
	public static Actor currentLevelObject;
	public static int hintWidth, animTimer2;
	public static Actor dialogSpeaker;
	public static int animTimer;

	// Advances the scripted track of one object; returns true once its script has ended.
	private static boolean updateActor(int index) {
		// A keyframe is a 2-byte frame time, a 1-byte opcode count, then the opcodes with their
		// operands; each opcode case must advance offset past exactly its own operands or the rest
		// of the keyframe is misread.
		if (actorList[index] != null) {
			actorList[index].animate();
			actorList[index].move();
			// These countdowns run every frame while the track is active, independent of
			// keyframes.
			if (actorList[index].kind == 3 && actorList[index].stats[16] > 0) {
				actorList[index].stats[16]--;
			}
			if (actorList[index].kind == 17 && actorList[index].stats[3] > 0) {
				actorList[index].stats[3]--;
			}
			if (actorList[index].kind == 2 && Actor.cooldown > 0) {
				Actor.cooldown--;
			}
		}
		if (allyList[index] != null) {
			allyList[index].animate();
			allyList[index].move();
		}
		// A finished track still animates and moves its actors above, and reports done.
		if (objectDataOffsets[index] == -1) {
			return true;
		}
		objectDrawFlags[index]++;
		short frameTime = readShort(levelData2, objectDataOffsets[index]);
		if (objectDrawFlags[index] == frameTime) {
			int offset = objectDataOffsets[index] + 2;
			int count = levelData2[offset++] & 255;
			for (int n = 0; n < count; n++) {
				int op;
				switch (op = levelData2[offset++] & 255) {
					case 11: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						if (gameMode == 110) {
							// The camera stores the negated view origin in fixed point, so a
							// target x of 10 pixels gives cameraPos.x = -2560; clearing
							// currentLevelObject stops updateAll from overriding it.
							cameraPos.x = -(x << 8);
							cameraPos.y = -(y << 8);
							currentLevelObject = null;
						}
					} break;
					case 12: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						if (gameMode == 110) {
							// Like opcode 11 but centres the given point: with screenBoundW 128
							// and x 200 the origin x becomes 136.
							int tx = x - screenBoundW / 2;
							int ty = y - bottomLimit / 2;
							cameraPos.x = -(tx << 8);
							cameraPos.y = -(ty << 8);
							currentLevelObject = null;
						}
					} break;
					case 13:
						// One operand byte is skipped; the two shorts become the offset updateAll
						// adds when the camera follows currentLevelObject.
						offset++;
						hintWidth = readShort(levelData2, offset);
						offset += 2;
						animTimer2 = readShort(levelData2, offset);
						offset += 2;
						if (gameMode == 110) {}
						break;
					case 21: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						actorList[index].x = x << 8;
						actorList[index].y = y << 8;
						actorList[index].snapToGrid = false;
					} break;
					case 22: {
						int state = levelData2[offset++] & 255;
						// While the hero is paired with Actor.focusActor, states 0 to 7 pick from
						// that actor's cutsceneTargets row: 0-1 from column 0, 2-3 from column 2,
						// 4-5 from column 3, 6-7 from column 4, adding the state's place within
						// its pair, so state 5 plays column 3's value plus 1. Other states and
						// other actors use the state directly.
						if (actorList[index] == heroActor && Actor.focusActor != null) {
							if (state >= 0 && state <= 1) {
								heroActor.setAnimation(Actor.cutsceneTargets[Actor.focusActor.stats[1]][0] + state - 0);
								break;
							}
							if (state >= 2 && state <= 3) {
								heroActor.setAnimation(Actor.cutsceneTargets[Actor.focusActor.stats[1]][2] + state - 2);
								break;
							}
							if (state >= 4 && state <= 5) {
								heroActor.setAnimation(Actor.cutsceneTargets[Actor.focusActor.stats[1]][3] + state - 4);
								break;
							}
							if (state >= 6 && state <= 7) {
								heroActor.setAnimation(Actor.cutsceneTargets[Actor.focusActor.stats[1]][4] + state - 6);
								break;
							}
							actorList[index].setAnimation(state);
							break;
						}
						actorList[index].setAnimation(state);
					} break;
					case 23: {
						int flagBits = readInt(levelData2, offset);
						offset += 4;
						// Bit 23 in the operand means set only bit 18 instead of the whole mask;
						// opcode 24 and the ally opcodes 43 and 44 follow the same rule.
						if ((flagBits & 8388608) != 0) {
							actorList[index].flags |= 262144;
							break;
						}
						actorList[index].flags |= flagBits;
					} break;
					case 24: {
						int flagBits = readInt(levelData2, offset);
						offset += 4;
						if ((flagBits & 8388608) != 0) {
							actorList[index].flags &= ~262144;
							break;
						}
						actorList[index].flags &= ~flagBits;
					} break;
					case 31:
						// Opcodes 31 and 32 carry operands that are only skipped, keeping later
						// opcodes aligned.
						offset += 2;
						offset += 2;
						break;
					case 32:
						offset += 2;
						break;
					case 34: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						dispatchToActor(x, y, -1, -1);
					} break;
					case 35: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						short am = readShort(levelData2, offset);
						offset += 2;
						dispatchToActor(x, y, am, -1);
					} break;
					case 36: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						short am = readShort(levelData2, offset);
						offset += 2;
						short k = readShort(levelData2, offset);
						offset += 2;
						dispatchToActor(x, y, am, k);
					} break;
					case 37: {
						short x = readShort(levelData2, offset);
						offset += 2;
						handleEvent(x, -1, -1);
					} break;
					case 38: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						handleEvent(x, y, -1);
					} break;
					case 39: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						short z = readShort(levelData2, offset);
						offset += 2;
						handleEvent(x, y, z);
					} break;
					case 41: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						allyList[index].x = x << 8;
						allyList[index].y = y << 8;
					} break;
					case 42: {
						int state = levelData2[offset++] & 255;
						allyList[index].setAnimation(state);
						allyList[index].refresh();
					} break;
					case 43: {
						int flagBits = readInt(levelData2, offset);
						offset += 4;
						if ((flagBits & 8388608) != 0) {
							allyList[index].flags |= 262144;
							break;
						}
						allyList[index].flags |= flagBits;
					} break;
					case 44: {
						int flagBits = readInt(levelData2, offset);
						offset += 4;
						if ((flagBits & 8388608) != 0) {
							allyList[index].flags &= ~262144;
							break;
						}
						allyList[index].flags &= ~flagBits;
					} break;
					case 100: {
						short x = readShort(levelData2, offset);
						offset += 2;
						handleEvent(2, x, -1);
					} break;
					case 101: {
						short x = readShort(levelData2, offset);
						offset += 2;
						handleEvent(0, x, -1);
					} break;
					case 102: {
						short x = readShort(levelData2, offset);
						offset += 2;
						// The third argument is a signed byte operand read after the short.
						handleEvent(31, x, (short) levelData2[offset++]);
					} break;
					case 103: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						short z = readShort(levelData2, offset);
						offset += 2;
						// Opcode 103 always passes 40 as the first event argument.
						dispatchToActor(x, 40, y, z);
					} break;
					case 104: {
						short x = readShort(levelData2, offset);
						offset += 2;
						short y = readShort(levelData2, offset);
						offset += 2;
						handleEvent(160, x, y);
					} break;
				}
			}
			// Steps are cleared first, so if the next keyframe's first opcode does not place this
			// track's target, the object stays still until then.
			enemyIndexes[index] = 0;
			itemIndexes[index] = 0;
			columnIndexes[index] = objectDataOffsets[index];
			// Reaching the track's end offset marks it finished; the next call returns true.
			if (offset >= layerIndexes[index]) {
				objectDataOffsets[index] = -1;
			}
			else {
				// Compute per-frame steps towards the next keyframe's target position.
				objectDataOffsets[index] = offset;
				int prevFrame = objectDrawFlags[index];
				// Relative to the next keyframe: +2 is its count, +3 its first opcode, +4 and +6
				// that opcode's x and y. The next frame time must exceed the current counter,
				// since their difference is the divisor.
				short nextFrame = readShort(levelData2, offset);
				switch (fileBuffer[index]) {
					case 1:
						// While the camera follows currentLevelObject, no camera step is set.
						if (currentLevelObject != null) {
							break;
						}
						if (levelData2[offset + 3] == 11) {
							int ty = readShort(levelData2, offset + 6) << 8;
							int tx = readShort(levelData2, offset + 4) << 8;
							// Example: camera at 0, target x 50 (12800) and 10 frames to go give a
							// step of -1280, reaching -12800 when the keyframe places it there.
							enemyIndexes[index] = (-tx - cameraPos.x) / (nextFrame - prevFrame);
							itemIndexes[index] = (-ty - cameraPos.y) / (nextFrame - prevFrame);
							break;
						}
						if (levelData2[offset + 3] == 12) {
							int ty = (readShort(levelData2, offset + 6) - bottomLimit / 2) << 8;
							int tx = (readShort(levelData2, offset + 4) - screenBoundW / 2) << 8;
							enemyIndexes[index] = (-tx - cameraPos.x) / (nextFrame - prevFrame);
							itemIndexes[index] = (-ty - cameraPos.y) / (nextFrame - prevFrame);
						}
						break;
					case 2:
						if (levelData2[offset + 3] == 21) {
							int ty = readShort(levelData2, offset + 6) << 8;
							int tx = readShort(levelData2, offset + 4) << 8;
							enemyIndexes[index] = (tx - actorList[index].x) / (nextFrame - prevFrame);
							itemIndexes[index] = (ty - actorList[index].y) / (nextFrame - prevFrame);
						}
						break;
					case 3:
						if (levelData2[offset + 3] == 41) {
							// The short at +4 is added to x and the one at +6 to y, as in case 2.
							int ty = readShort(levelData2, offset + 4) << 8;
							int tx = readShort(levelData2, offset + 6) << 8;
							enemyIndexes[index] = (ty - allyList[index].x) / (nextFrame - prevFrame);
							itemIndexes[index] = (tx - allyList[index].y) / (nextFrame - prevFrame);
						}
						break;
				}
			}
		}
		else if ((collisionData[index] & 0x1) != 0) {
			switch (fileBuffer[index]) {
				case 1:
					cameraPos.x += enemyIndexes[index];
					cameraPos.y += itemIndexes[index];
					break;
				case 2:
					actorList[index].x += enemyIndexes[index];
					actorList[index].y += itemIndexes[index];
					actorList[index].snapToGrid = false;
					break;
				case 3:
					allyList[index].x += enemyIndexes[index];
					allyList[index].y += itemIndexes[index];
					break;
			}
		}
		return false;
	}

	/**
	 * Steps every active track of the loaded group and returns true only when each has ended;
	 * inactive tracks count as ended, so an empty group returns true at once. With dialogDone set,
	 * sprite updates and ghost movement are skipped, so only the scripts run.
	 */
	private static boolean updateAll() {
		if (!dialogDone) {
			updateSprites();
		}
		boolean allDone = true;
		for (int i = 0; i < allyCount; i++) {
			if (flags[allyStart + i]) {
				allDone &= updateActor(allyStart + i);
			}
		}
		if (currentLevelObject != null) {
			// Follow mode overrides any camera step applied by the tracks above, offset by the
			// values from opcode 13.
			cameraPos.x = -currentLevelObject.x - hintWidth;
			cameraPos.y = -currentLevelObject.y - animTimer2;
		}
		if (!dialogDone) {
			for (int i = 0; i < ghostCount; i++) {
				ghosts[i].move();
			}
		}
		return allDone;
	}

	/**
	 * Covers every track in the level, not only the loaded group; a track that ends is restarted
	 * by loadObject when bit 1 of its collisionData is set, otherwise unloaded.
	 */
	private static void updateActors() {
		for (int i = 0; i < mapHeight; i++) {
			boolean moved;
			if (flags[i] && (moved = updateActor(i))) {
				if ((collisionData[i] & 0x2) != 0) {
					loadObject(i, true);
				}
				else {
					unloadObject(i);
				}
			}
		}
	}

	/**
	 * Set while startTransition fast-forwards; updateAll then skips updateSprites and ghost
	 * movement.
	 */
	public static boolean dialogDone = false;
	/**
	 * Fast-forward progress, set to 0 when skipping starts; it also sizes the closing bars in
	 * drawBackground2.
	 */
	public static int counter = -1;

	private static void drawSprites2(Graphics graphics) {
		for (int i = 0; i < mapHeight; i++) {
			Actor actor;
			if ((actor = allyList[i]) != null) {
				actor.render(graphics);
			}
		}
	}

	/**
	 * Each call runs up to ten script steps; if the cutscene ends it restores play, otherwise
	 * counter grows, so the bars close over ten calls. Once counter reaches 10, the rest of the
	 * cutscene runs to its end within one call.
	 */
	private static void startTransition() {
		dialogDone = true;
		if (counter < 10) {
			for (int i = 0; i < 10; i++) {
				if (updateAll()) {
					exitLevel();
					resetLevel();
					dialogDone = false;
					resetInput(5);
					return;
				}
			}
			counter++;
			return;
		}
		// Returns only when every loaded track has reached its end.
		while (!updateAll()) {
		}
		exitLevel();
		resetLevel();
		dialogDone = false;
		resetInput(5);
	}

	/**
	 * Camera snapshot taken by updateScroll when skipping starts; drawBackground2 draws from it
	 * instead of the live camera.
	 */
	public static int cameraX = 0, cameraY = 0;
	public static int currentPage;

	private static void drawBackground2(Graphics graphics) {
		int x = -(cameraX >> 8), y;
		y = -(cameraY >> 8);
		int y2 = -y + (mapRows * 12 - 168) + viewY;
		// The background repeats every 132 pixels and is drawn in two clipped parts split at w;
		// for x = 140, w = 8, so the first copy is drawn at -8 and the second at 124.
		int w = x % 132;
		graphics.setClip(viewX, viewY, 132 - w, bottomLimit);
		graphics.drawImage(backBuffer, -w, y2, 0);
		graphics.setClip(132 - w, viewY, w, bottomLimit);
		graphics.drawImage(backBuffer, 132 - w, y2, 0);
		// Bar growth per counter step: with animTimer 12, band = 136 / 20 + 2 = 8, so each bar is
		// 12 + 8 * counter high; they pass the middle (80) at counter 9, when text 70 appears.
		int band = (160 - 2 * animTimer) / 20 + 2;
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, 160);
		graphics.fillRect(0, 0, 128, animTimer + band * counter);
		graphics.fillRect(0, 160 - (animTimer + band * counter), 128, animTimer + band * counter);
		if (animTimer + band * counter >= 80) {
			font.setPalette(0);
			font.drawString(getText(70), 64, 80, 3);
		}
	}

	/**
	 * Plays a cutscene one step per call. Input bit 0 after the level is visited switches to mode
	 * 112 and freezes the camera for the closing bars. Otherwise the letterbox narrows by 2 pixels
	 * per call up to animTimer 12: after six calls viewY is 12 and bottomLimit 136, with the
	 * camera moved 512 (2 pixels) each time.
	 */
	private static void updateScroll() {
		dialogDone = false;
		if (levelVisited && (inputMask & 1) != 0) {
			counter = 0;
			setGameMode(112);
			cameraX = cameraPos.x;
			cameraY = cameraPos.y;
			return;
		}
		if (animTimer < 12) {
			animTimer += 2;
			fadeStep += 12;
			viewY = 0 + animTimer;
			if (viewY < 0) {
				viewY = 0;
			}
			bottomLimit = 160 - 2 * animTimer;
			cameraPos.y -= 512;
		}
		// Only exitLevel runs here; startTransition also calls resetLevel after it.
		if (updateAll()) {
			exitLevel();
		}
	}

	private static void drawWorld(Graphics graphics) {
		drawSprites(graphics);
		updateHud();
	}

	private static void drawMessageScreen(Graphics graphics) {
		drawMap(graphics);
		graphics.setClip(0, 0, 128, 160);
		drawWorld(graphics);
		graphics.setClip(0, 0, 128, 160);
		// The 15-pixel bars and text 76 appear only after the level has been visited and while
		// flashTimer is not positive.
		if (levelVisited && flashTimer <= 0) {
			graphics.setClip(0, 0, 128, 160);
			caption.setPalette(0);
			graphics.setColor(bgColor);
			graphics.fillRect(0, 0, 128, 15);
			graphics.fillRect(0, 145, 128, 15);
			caption.drawText(graphics, getText(76), 64, viewY + 139, 17);
		}
	}

	/**
	 * Dispatches script and game events by type; a and b mean different things per type, and
	 * unlisted types are ignored.
	 */
	private static void handleEvent(int type, int a, int b) {
		switch (type) {
			case -6:
				setMoveX((byte) a);
				setMoveY((byte) b);
				break;
			case -4:
				stopSnow(false);
				break;
			case -3:
				initSnow();
				break;
			case -1:
				loadLevel(false, false, 0, true);
				break;
			case 10:
				break;
			case 15:
				break;
			case 16:
				break;
			case 35: {
				// Event 35 swaps the loaded group: every track of the current group is unloaded,
				// then the group whose id equals a is loaded.
				for (int i = 0; i < allyCount; i++) {
					unloadObject(allyStart + i);
				}
				for (int i = 0; i < levelIdCount; i++) {
					if (levelIds[i] == a) {
						// Example: sizes {3, 2, 4} with a match at index 2 give allyStart 5 and
						// tracks 5 to 8.
						int start = 0;
						for (int j = 0; j < i; j++) {
							start += levelData[j];
						}
						allyStart = start;
						allyCount = levelData[i];
						for (int j = 0; j < allyCount; j++) {
							loadObject(allyStart + j, false);
						}
					}
				}
			} break;
			case 110: {
				// Events 110 to 113 reset bossTimer2 and set the boss fields; 113 also takes a and
				// b in pixels and stores them in fixed point.
				bossTimer2 = 0;
				bossHits = 4194304;
				bossShield = 262144;
			} break;
			case 111: {
				bossTimer2 = 0;
				bossHits = 4194304;
				bossShield = 524288;
			} break;
			case 112: {
				bossTimer2 = 0;
				bossShield = bossHits = 0;
				bossRage = animTimer3 = -1;
			} break;
			case 113: {
				bossTimer2 = 0;
				bossShield = bossHits = 4194304;
				bossRage = a << 8;
				animTimer3 = b << 8;
				bossShield = 262144;
			} break;
			case 120:
				break;
			case 121:
				selectedIndex |= 4;
				break;
			case 122:
				selectedIndex |= 4;
				break;
			case 200:
				prepareFrame();
				showMessage(getText(73), 20);
				break;
		}
	}

	/**
	 * Returns from a cutscene to play: full-height view, camera centred on dialogSpeaker, which
	 * also becomes cameraFocus, selection cleared and game mode 0. updateSprites runs first, as
	 * dialogDone may have held sprites still.
	 */
	private static void resetLevel() {
		updateSprites();
		animTimer = 0;
		fadeStep = 0;
		viewY = 0;
		bottomLimit = 160;
		cameraPos.y -= 12 << 8;
		selectedIndex = -1;
		cameraFocus = dialogSpeaker;
		centerCameraOn(dialogSpeaker);
		setGameMode(0);
	}

	/**
	 * Draws the letterboxed scene: the map, bgColor bars above viewY and below viewY +
	 * bottomLimit, then sprites clipped to the band between.
	 */
	private static void drawMenu3(Graphics graphics) {
		drawMap(graphics);
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, 128, viewY);
		graphics.fillRect(0, viewY + bottomLimit, 128, 160 - viewY - bottomLimit);
		graphics.setClip(0, viewY, 128, bottomLimit);
		drawSprites(graphics);
		updateHud();
	}

	/**
	 * Sends an event to the first object with the given id, searching ghosts, then overlays, then
	 * teleport objects; an id with no match is ignored.
	 */
	private static void dispatchToActor(int id, int a, int b, int c) {
		for (int i = 0; i < ghostCount; i++) {
			if (ghosts[i] != null && ghosts[i].id == id) {
				ghosts[i].applyEvent(a, b, c);
				return;
			}
		}
		for (int i = 0; i < overlayCount; i++) {
			if (overlaySprites[i].id == id) {
				overlaySprites[i].applyEvent(a, b, c);
				return;
			}
		}
		for (int i = 0; i < reloadCount; i++) {
			if (teleportObjects[i] != null && teleportObjects[i].id == id) {
				teleportObjects[i].applyEvent(a, b, c);
				return;
			}
		}
		for (int i = 0; i < Actor.activeCount; i++) {
			if (Actor.removedIds[i] == id) {
				return;
			}
		}
	}

	// Coordinates are fixed-point with 8 fractional bits; r is in whole pixels.
	private static boolean isNear(int x1, int y1, int x2, int y2, int r) {
		// Square test with strict bounds: r = 4 allows differences up to 1023 on each axis.
		if (Math.abs(x1 - x2) < (r << 8) && Math.abs(y1 - y2) < (r << 8)) {
			return true;
		}
		return false;
	}

	public static boolean isNearSprite(Actor a, Actor b, int r) {
		return isNear(a.x, a.y, b.x, b.y, r);
	}

	/**
	 * Index of the snapshot drawn by drawTitle.
	 */
	public static int holdFrames = 0;
	/**
	 * Scroll position and step count of the info-screen text.
	 */
	public static int textScrollY = 60, menuIndex = 0;
	public static int inputMask;
	public static Actor[] ghosts, overlaySprites, teleportObjects;
	public static int ghostCount, overlayCount, reloadCount;

	/**
	 * With animCounter 0, only text 52 and its soft keys are drawn. Otherwise the selected
	 * snapshot, if one exists, is drawn centred at x 64 with its bottom at y 60; from animCounter
	 * 2, two animated markers appear at x 10 and 118; flag picks the right soft-key label.
	 */
	private static void drawTitle(Graphics graphics, boolean flag) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
		Sprite.bindGraphics(graphics);
		if (animCounter == 0) {
			font.drawString(getText(52), 64, 80, 3);
			drawSoftKeys(graphics, 53, 60);
			return;
		}
		if (CameraCapture.snapshots[holdFrames] != null) {
			sprites[0].setRegion(86, 64, 86, 0);
			Actor.drawImageRegion(CameraCapture.snapshots[holdFrames], widths[holdFrames], heights[holdFrames],
					widths[holdFrames] / 2, heights[holdFrames], 64 - widths[holdFrames] / 2, 60 - heights[holdFrames], 0, 0);
		}
		if (animCounter > 1) {
			// Each frame shows for 3 ticks: with 4 frames the cycle is 12, and frameCounter 7
			// shows frame 2.
			int cycle = sprites[8].getFrameCount(2) * 3;
			sprites[8].drawFrame(graphics, 2, frameCounter % cycle / 3, 10, 80, 0);
			sprites[8].drawFrame(graphics, 3, frameCounter % cycle / 3, 118, 80, 0);
		}
		drawSoftKeys(graphics, 53, flag ? 56 : 54);
	}

	public static int animCounter;
	public static int baseFrame, gameMode;
	public static int difficulty;
	public static Actor heroActor, cameraPos;
	public static int bgColor;
	public static int bossTimer2, bossHits, bossShield, bossRage, animTimer3;
	public static int flashTimer, fadeStep;
	public static int viewX, viewY;
	public static int screenBoundW;
	public static int bottomLimit;
	public static int mapRows;

	/**
	 * Composes the screen through screenGraphics: title bar, a 100-pixel text box, a scrolling
	 * ticker and soft keys, then draws backBuffer onto graphics.
	 */
	private static void drawInfoScreen(Graphics graphics) {
		screenGraphics.setClip(0, 0, 128, 160);
		Sprite.bindGraphics(screenGraphics);
		drawBannerBar(screenGraphics, 8, 20, -3004672, -181746, 16777215);
		font.setPalette(0);
		font.drawString(getText(6), 64, 18, 3);
		drawBannerBar(screenGraphics, 30, 100, -847151431, -843467302, 16777215);
		short[] ss = font.wrapLines(getText(44), 108);
		font.setPalette(0);
		font.lineSpacing = 4;
		int lineWidth;
		// Text taller than the box scrolls upwards, then restarts.
		if ((lineWidth = font.lineHeight() * ss[0] + font.lineSpacing * (ss[0] - 1)) > 100) {
			screenGraphics.setClip(0, 32, 128, 96);
			// Scrolling lasts overflow + 50 steps before restarting: text 136 pixels high scrolls
			// 87 times from y 60.
			if (menuIndex <= lineWidth - 100 + 50) {
				textScrollY--;
				menuIndex++;
			}
			else {
				textScrollY = 60;
				menuIndex = 0;
			}
			font.drawWrappedText(screenGraphics, getText(44), ss, 64, textScrollY, 0, -1, 17);
			screenGraphics.setClip(0, 0, 128, 160);
		}
		else {
			font.drawWrappedText(screenGraphics, getText(44), ss, 64, 80, 0, -1, 3);
		}
		drawBannerBar(screenGraphics, 130, 12, -847151431, -843467302, 16777215);
		font.setPalette(0);
		font.drawText(screenGraphics, getText(430), nextScene, 136, 6);
		// The ticker moves 1 pixel left per frame and restarts at x 138 once its full width has
		// left the screen.
		nextScene--;
		int textWidth = font.textWidth(getText(430));
		if (nextScene < -textWidth) {
			nextScene = 138;
		}
		drawSoftKeys(screenGraphics, 53, 434);
		Sprite.bindGraphics(graphics);
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(backBuffer, 0, 0, 0);
	}

	public static Actor cameraFocus;

	/**
	 * Draws text 429 wrapped to 108 pixels over black, a packed sprite, and a progress step driven
	 * by focusedItem, which grows by one each frame.
	 */
	private static void drawCredits(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, 128, 160);
		graphics.fillRect(0, 0, 128, 160);
		currentPage = 4;
		byte[] bs1 = getText(429);
		short[] ss = caption.wrapLines(bs1, 108);
		caption.drawWrappedString(bs1, ss, 64, 80, 0, -1, 3);
		drawPackedSprite(caption, graphics, 70, 64, 131, 3);
		drawProgressStep(graphics, 140, focusedItem++, 10);
	}

}
