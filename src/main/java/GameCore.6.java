/*
 * Runs the game's screen states and the camera from static fields, all coordinates being 8.8 fixed
 * point. A capture flow moves through loading, viewfinder, cropping and confirm states, and a help
 * menu pages through text entries. The menu draws into backBuffer only when marked dirty, then
 * copies it to the screen. The camera is driven once per frame by updateCamera, which picks a
 * follow mode from cameraMode2 and then clamps to the map and adds screen shake. Each state method
 * reads the input bits in inputFlags and changes state through setState, pushState and popState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
	public static final int baseScore;

	public static final int[] tileWidths;

	public static final int[] cellHeights;

	/**
	 * Set to -1 to make drawMenu copy backBuffer to the screen again on the next paint; drawMenu
	 * sets it back to 0 after copying.
	 */
	public static int targetX;

	/**
	 * Set to -1 to make drawMenu rebuild the whole menu image; drawMenu sets it back to 0 after
	 * redrawing, so later paints only copy it.
	 */
	public static int paintState;

	public static SpriteFont[] sprites;

	public static SpriteFont textFont;

	public static int frameCount;

	public static String appProperty;

	public static int bonusCount;

	public static boolean levelDone;

	/**
	 * moveX and moveY hold the shake offset added last frame, which updateCamera takes off camera
	 * before working out the new position.
	 */
	public static int frameDelta;

	public static Image backBuffer;

	public static Graphics screenGraphics;

	public static int animTick;

	public static int stateTimer;

	public static int pendingAction2;

	public static int[] codes;

	public static int[] menuScript;

	public static int creditsY;

	public static byte[] scratchBytes;

	public static int rowCount;

	public static int pageIndex;

	public static int pendingLoads;

	public static boolean inGameFlag;

	/**
	 * updateLoading ignores input and does no loading until this reaches 10.
	 */
	public static int loadStep;

	public static int cursorX;

	public static int cursorY;

	public static int bossTimer;

	/**
	 * animStep counts the frames held in VideoCapture.frames; animTimer is the index of the chosen
	 * frame, and fuelLevel is the cursor in moveSelection.
	 */
	public static int animFrame;

	public static int cameraX;

	public static int activeStart;

	public static int activeBase;

	public static int cameraX2;

	public static int cameraY;

	public static int lastY;

	public static int ammoCount;

	public static int fuelLevel;

	/**
	 * overlayX and energyLevel are the crop offsets; updateMapInput keeps them within
	 * [-overlayMinX, cameraX3] and [-keyState, lastKey].
	 */
	public static int overlayX;

	public static int energyLevel;

	public static int overlayMinX;

	public static int keyState;

	public static int cameraX3;

	public static int lastKey;

	public static int cameraY2;

	public static int itemCount;

	public static int menuType;

	public static int fadeLevel;

	public static int cursorPos;

	public static int alphaLevel;

	public static int itemCount2;

	public static int keyRepeat;

	/**
	 * Top-left of the 192x160 pixel cell that smoothCamera last panned to; a change to either
	 * value triggers a new pan.
	 */
	public static int cellX;

	public static int cellY;

	public static int animStep;

	public static int animTimer;

	public static int controlMode;

	public static int currentLevel;

	public static int animOffset;

	public static VideoCapture resources;

	public static boolean loadStarted2;

	public static boolean finishedFlag;

	public static boolean exitRequested2;

	public static boolean pendingExit;

	public static Image backBuffer2;

	public static int pauseCount;

	public static int moveX;

	public static int moveY;

	public static int clipWidth;

	public static int boardWidth;

	public static final int[] levelFlags;

	public static int mapWidthTiles;

	public static int mapHeightTiles;

	public static final int[] itemCostTable;

	public static boolean drawIcons;

	public static Actor activeEvent;

	public static Actor cameraTarget;

	/**
	 * Picks the follow mode in updateCamera: 0 follows with a lag, 1 works cell by cell, 2 centres
	 * once and then targets the hero, 3 keeps centring.
	 */
	public static byte cameraMode2;

	public static boolean cameraReady;

	public static Actor hero;

	/**
	 * Holds the negated scroll offset, so a point at world x is drawn at x + camera.posX; 0 is the
	 * map's left and top edge.
	 */
	public static Actor camera;

	public static boolean firstFrame;

	/**
	 * Shake counters: while above zero, each frame shifts the camera by the count times 128 (half
	 * a pixel in 8.8), flipping side on odd counts, then counts down.
	 */
	public static byte dirX;

	public static byte dirY;

	/**
	 * inputFlags supplies the confirm and back bits for every state; updateMapInput reads movement
	 * from inputKeysPrev instead.
	 */
	public static int inputFlags;

	public static int inputKeysPrev;

	// Fills a triangle with its base at (px, py); type 0 points up, 1 down, 2 left, 3 right.
	private static void drawHatch(final Graphics g, final int px, final int py, final int iter, final int color,
			final int type) {
		g.setColor(color);

		// Each row is one pixel shorter at both ends, so the base is 2*iter wide and the last row
		// is iter-1 pixels from it; iter of 0 or less, or any other type, draws nothing.
		if (type == 0) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine((int) ((px - iter) + count), (int) (py - count), (int) ((px + iter) - count), (int) (py - count));
			}
		} else if (type == 1) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine((int) ((px - iter) + count), (int) (py + count), (int) ((px + iter) - count), (int) (py + count));
			}
		} else if (type == 2) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine((int) (px - count), (int) (py - iter + count), (int) (px - count), (int) ((py + iter) - count));
			}
		} else if (type == 3) {
			for (int count = 0; count < iter; ++count) {
				g.drawLine((int) (px + count), (int) (py - iter + count), (int) (px + count), (int) ((py + iter) - count));
			}
		}
	}

	private static void drawLevelPreview(Graphics g) {

		// Clears the full 176x220 screen to black before drawing the preview.
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		// animStep is the next free slot, so this draws only when that slot already holds a frame,
		// sized by tileWidths and cellHeights at the same index.
		if (VideoCapture.frames[animStep] != null) {
			sprites[0].drawCellParts(90, 95, 175, 0);
			Actor.drawRotatedTexture(VideoCapture.frames[animStep], tileWidths[animStep], cellHeights[animStep],
					tileWidths[animStep] / 2, cellHeights[animStep], 95 - tileWidths[animStep] / 2,
					140 - cellHeights[animStep], 0, 0);
		}
		drawHints(g, 58, 65);
	}

	/**
	 * Called each frame; waits for input, then starts loading once, then polls until finishedFlag
	 * is set.
	 */
	private static void updateLoading() {
		if (isPlayerRunning()) {
			stopSound();
		}
		if (loadStep >= 10 && !pendingExit) {
			// Any input bit except the three checked below arms pendingExit; those three leave the
			// loading screen as it is.
			if ((inputFlags & ~0) != 0) {
				if ((inputFlags & 4194304) != 0) {
					return;
				}
				if ((inputFlags & 2097152) != 0) {
					return;
				}
				if ((inputFlags & 1048576) != 0) {
					return;
				}
				pendingExit = true;
			}
		}

		if (loadStep >= 10 && pendingExit) {
			// Runs once per load; loadStarted2 keeps the gc, the image load and the VideoCapture
			// creation from happening again while the poll below waits.
			if (!loadStarted2) {
				System.gc();
				if (backBuffer2 == null) {
					try {
						// If loading fails, backBuffer2 stays null and the code after loading
						// takes the branch without capture.
						backBuffer2 = Image.createImage("/mask");
					} catch (Exception ex) {
					}
				}

				GameCore.levelDone = true;
				if (resources == null) {
					resources = new VideoCapture(getInstance());
				} else {
					// A VideoCapture that already exists needs no new setup, so loading counts as
					// done at once.
					finishedFlag = true;
				}

				loadStarted2 = true;
			}

			if (!finishedFlag) {
				// Sleeps 100 ms each frame until the loader sets finishedFlag, which keeps this
				// loop from using the CPU.
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
				Thread.yield();
				return;
			}

			GameCore.levelDone = true;
			// Clears the flags so a later load starts from the first pass again.
			loadStarted2 = false;
			pendingExit = false;
			// With the image loaded, capture goes on in state 201 with the viewfinder shown;
			// without it, the level script in codes is loaded and state 2 begins.
			if (backBuffer2 != null) {
				setState(201);
				if (VideoCapture.videoControl != null) {
					VideoCapture.videoControl.setVisible(true);
				}
			} else {
				loadLevel(codes, 1);
				setState(2);
				stateTimer = 0;
			}

			return;
		}
	}

	private static void updateMapInput() {

		// Only one direction moves per frame because of the else-if chain, and each step is one
		// pixel, clamped to the limits given for overlayX and energyLevel.
		if (VideoCapture.snapshot != null) {
			if ((inputKeysPrev & 4112) != 0) {
				--overlayX;
				if (overlayX + overlayMinX < 0) {
					overlayX = -overlayMinX;
				}
			} else if ((inputKeysPrev & 8256) != 0) {
				++overlayX;
				if (overlayX - cameraX3 > 0) {
					overlayX = cameraX3;
				}
			} else if ((inputKeysPrev & 1028) != 0) {
				--energyLevel;
				if (energyLevel + keyState < 0) {
					energyLevel = -keyState;
				}
			} else if ((inputKeysPrev & 2304) != 0) {
				++energyLevel;
				if (energyLevel - lastKey > 0) {
					energyLevel = lastKey;
				}
			}
		}
		if ((inputFlags & 8454144) != 0 || (inputFlags & 16416) != 0) {
			if (VideoCapture.snapshot != null) {
				// A second confirm crops the held snapshot at the chosen offsets and goes on to
				// state 202.
				VideoCapture.cropFrame(overlayX, energyLevel);
				setState(202);
				return;
			}

			// The first confirm takes the snapshot; the viewfinder is hidden only when the
			// snapshot succeeds and a videoControl exists.
			VideoCapture.snapshotState = -9;
			if (VideoCapture.takeSnapshot()) {
				if (VideoCapture.videoControl != null) {
					VideoCapture.videoControl.setVisible(false);
					exitRequested2 = true;
					return;
				}
			}

		} else if ((inputFlags & 4227072) != 0) {
			if (VideoCapture.videoControl != null) {
				VideoCapture.videoControl.setVisible(false);
				// Back drops any snapshot, so the next visit starts in viewfinder mode again.
				VideoCapture.snapshot = null;
			}

			exitRequested2 = true;
			popState();
			stateTimer = 0;
		}
	}

	private static void updateDialog() {
		System.gc();
		if ((inputFlags & 8454144) != 0 || (inputFlags & 16416) != 0) {
			exitRequested2 = true;
			// Confirm keeps the frame by raising animStep, which makes it count among the stored
			// frames.
			animStep++;
			popState();
			stateTimer = 0;
		} else if ((inputFlags & 4227072) != 0) {
			if (VideoCapture.videoControl != null) {
				VideoCapture.videoControl.setVisible(true);
			}
			exitRequested2 = true;
			setState(201);
		}
	}

	/**
	 * Every step shares one try, so the first exception, for example resources being null, skips
	 * the rest; the gc runs anyway.
	 */
	public static void releaseResources() {
		try {
			// Clearing this slot makes updateTitle load the sprite again next time it runs.
			sprites[0] = null;
			VideoCapture.videoControl = null;
			backBuffer2 = null;
			resources.player.stop();
			resources.player.close();
			resources.player = null;
			resources = null;
		} catch (Exception ex) {
		}

		System.gc();
	}

	private static void updateTitle() {
		// Loads sprites[0] lazily from the resource index, builds its frames and then releases the
		// buffers and resources it loaded from.
		if (sprites[0] == null) {
			loadResourceIndex("/d3", true);
			sprites[0] = new SpriteFont();
			sprites[0].load(loadResource(0), 0);
			sprites[0].buildFrames(0, 0, -1, -1);
			sprites[0].releaseBuffers();
			clearResources();
		}
		if ((inputFlags & 4227072) != 0) {
			// Pops states until pendingLoads drops below zero, taking back every state pushed so
			// far.
			while (pendingLoads >= 0) {
				popState();
			}
		}
		if ((inputFlags & 8454144) != 0 || (inputFlags & 32) != 0) {
			loadLevel(menuScript, 1);
			setState(204);
		}
	}

	private static void moveSelection(final boolean isRemove) {
		// The cursor wraps over [0, animStep-1]; with no frames the decrement sets it to -1, and
		// confirm is then ignored because animStep is 0.
		if ((inputFlags & 4112) != 0) {
			--fuelLevel;
			if (fuelLevel < 0) {
				fuelLevel = animStep - 1;
			}
		}
		if ((inputFlags & 8256) != 0) {
			++fuelLevel;
			if (fuelLevel >= animStep) {
				fuelLevel = 0;
			}
		}
		if ((inputFlags & 4227072) != 0) {
			popState();
		}
		if (animStep > 0 && (inputFlags & 8454144) != 0) {
			if (isRemove) {
				if (fuelLevel < animStep - 1) {
					// Removal moves each later frame's contents one slot down with arraycopy,
					// which needs each target array to be at least as long as the one after it,
					// then clears the last slot.
					for (int i = fuelLevel; i < animStep - 1; ++i) {
						System.arraycopy(VideoCapture.frames[i + 1], 0, VideoCapture.frames[i], 0,
								VideoCapture.frames[i + 1].length);
					}
					VideoCapture.frames[animStep - 1] = null;
				} else {
					VideoCapture.frames[fuelLevel] = null;
					--fuelLevel;
				}
				--animStep;
				// Keeps the chosen frame index inside the shorter list; when the list is now empty
				// it is left unchanged.
				if (animTimer > animStep - 1 && animStep > 0) {
					animTimer = animStep - 1;
				}
			} else {
				animTimer = fuelLevel;
				popState();
			}
		}
	}

	private static void initMenu(final int type, int count, final int statusPage) {
		// The caller's state is pushed first so popState in updateItemInput returns to it.
		pushState();
		targetX = -1;
		paintState = -1;
		setState(23);
		cameraY2 = 0;
		// For type 0 the caller gives the page count; type 1 works it out from the text below.
		itemCount = count;
		menuType = type;
		if (type == 1) {
			// one page per section; sections are separated by entries holding a single '*'
			itemCount = 1;
			byte[] entry;
			for (int i = 0; i < 95; ++i) {
				// Entries 441 to 535 are scanned; for example, two separators give three pages.
				if ((entry = getSpriteBytes(441 + i)) != null && entry.length == 1 && entry[0] == 42) {
					++itemCount;
				}
			}
		}
	}

	private static void updateItemInput() {
		if ((inputFlags & 4112) != 0) {
			targetX = -1;
			paintState = -1;
			--cameraY2;
			if (cameraY2 < 0) {
				// Page index wraps: stepping back from page 0 goes to the last page, stepping past
				// the last goes to 0, and every change marks the menu dirty.
				cameraY2 = itemCount - 1;
			}
		}

		if ((inputFlags & 8256) != 0) {
			targetX = -1;
			paintState = -1;
			++cameraY2;
			if (cameraY2 >= itemCount) {
				cameraY2 = 0;
			}
		}

		if ((inputFlags & 4227072) != 0) {
			targetX = -1;
			paintState = -1;
			firstFrame = true;
			popState();
		}

		if (menuType == 0) {
			// The main menu copies its image every frame so the animated sprite drawn in drawMenu
			// keeps moving.
			targetX = -1;
		}
	}

	private static void drawMenu(Graphics g) {
		if (paintState != 0) {
			paintState = 0;
			drawBackground();
			// Rebuilds the full menu into backBuffer through screenGraphics: header panel with
			// title, body panel, hints, then the page contents.
			drawPanel(screenGraphics, 0, 19, -3004672, -181746, 16777215);
			textFont.setFrame(0);
			textFont.drawText(screenGraphics, getSpriteBytes(menuType == 0 ? 20 : 4), 88, 10, 3);
			drawPanel(screenGraphics, 20, 195, -847151431, -843467302, 16777215);
			drawHints(screenGraphics, 58, 66);
			textFont.lineSpacing = 2;
			textFont.setFrame(0);
			switch (menuType) {
			case 0:
				drawMainMenu();
				break;
			case 1:
				textFont.lineSpacing = 4;
				int beginItem = 0;
				byte[] entry = null;
				int endItem = -1;
				int index = 0;
				// Page n starts just after the n-th separator; page 0 starts at entry 0.
				if (cameraY2 != 0) {
					for (int i = 0; i < 95; ++i) {
						if ((entry = getSpriteBytes(441 + i)) != null && entry.length == 1 && entry[0] == 42) {
							++index;
							if (index == cameraY2) {
								beginItem = i + 1;
								break;
							}
						}
					}
				}

				// The page runs up to the next separator, or to entry 95 if none follows.
				endItem = 95;
				for (int i = beginItem + 1; i < 95; ++i) {
					if ((entry = getSpriteBytes(441 + i)) != null && entry.length == 1 && entry[0] == 42) {
						endItem = i;
						break;
					}
				}

				byte[] osb = "".getBytes();
				for (int i = beginItem; i < endItem; ++i) {
					osb = concatBytes(osb, getSpriteBytes(441 + i));
					// Defaults to "1.0.0" when no property was set; it is appended only to entry
					// 2, which shows only on the first page.
					appProperty = ((appProperty == null) ? "" + 1 + '.' + 0 + '.' + 0 : appProperty);
					if (i == 2) {
						osb = concatBytes(osb, appProperty);
					}
					if (i != endItem - 1) {
						osb = concatBytes(osb, "\n");
					}
					osb = concatBytes(osb, "  ");
					// Every entry ends with two bytes replaced by the values 1 and 15 for
					// SpriteFont to handle.
					osb[osb.length - 2] = 1;
					osb[osb.length - 1] = 15;
				}
				// The joined text is wrapped to 172 pixels and drawn centred on point (88, 114).
				short[] lines = textFont.wrapLines(osb, 172);
				textFont.drawWrappedLines(osb, lines, 88, 114, 0, -1, 3);
				break;
			}
			sprites[8].drawCellParts(screenGraphics, 15, 80, 214, 0);
			sprites[8].drawCellParts(screenGraphics, 14, 96, 214, 0);
		}
		if (targetX != 0) {
			targetX = 0;
			g.drawImage((Image) backBuffer, 0, 0, (int) 20);
			// fadeLevel, set by layoutItems for page 5, gives the y of this animated cell, whose
			// frame is animTick modulo the row width.
			if (menuType == 0 && itemCostTable[cameraY2] == 362) {
				int rows = sprites[10].getRowWidth(19);
				sprites[10].drawCell(g, 19, animTick % rows, 88, fadeLevel, 0);
			}
		}
	}

	private static int getItemHeight(final int id, final int y) {
		byte[] bytes = getSpriteBytes(id);
		// lines[0] holds the wrapped line count, so 3 lines of height 10 with spacing 2 give 3*10
		// + 2*2 = 34 pixels.
		short[] lines = textFont.wrapLines(bytes, 172);
		if (drawIcons) {
			// Anchor 17 is HCENTER|TOP, so the text hangs centred below y at x 88.
			textFont.drawWrappedLines(bytes, lines, 88, y, 0, -1, 17);
		}
		int height = lines[0] * textFont.getLineHeight() + (lines[0] - 1) * textFont.lineSpacing;
		return height;
	}

	// Lays out (and, when drawIcons is set, draws) the current help page; returns the bottom y.
	private static int layoutItems(int y) {
		switch (cameraY2) {
		case 0:
			if (drawIcons) {
				sprites[10].drawCellParts(30, 64, y, 0);
				sprites[10].drawCellParts(31, 80, y, 0);
				sprites[10].drawCellParts(32, 96, y, 0);
				sprites[10].drawCellParts(33, 112, y, 0);
			}
			// Each icon row takes 11 pixels and each gap 12; the same advances happen whether or
			// not drawIcons is set, so both passes give the same height.
			y += 11;
			y += getItemHeight(342, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(31, 17, y, 0);
				sprites[10].drawCellParts(33, 33, y, 0);
				sprites[10].drawCellParts(31, 59, y, 0);
				sprites[10].drawCellParts(32, 75, y, 0);
				sprites[10].drawCellParts(32, 101, y, 0);
				sprites[10].drawCellParts(30, 117, y, 0);
				sprites[10].drawCellParts(30, 143, y, 0);
				sprites[10].drawCellParts(33, 159, y, 0);
			}
			y += 11;
			y += getItemHeight(343, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(34, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(344, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(69, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(345, y);
			break;
		case 1:
			y += getItemHeight(347, y);
			y += 12;
			// The height of this line is not added; the 12 pixel step covers it, and the icons
			// draw 6 pixels down inside it.
			getItemHeight(348, y);
			if (drawIcons) {
				sprites[10].drawCellParts(32, 40, y + 6, 0);
				sprites[10].drawCellParts(32, 56, y + 6, 0);
				sprites[10].drawCellParts(33, 120, y + 6, 0);
				sprites[10].drawCellParts(33, 136, y + 6, 0);
			}
			y += 12;
			y += getItemHeight(349, y);
			y += 12;
			getItemHeight(348, y);
			if (drawIcons) {
				sprites[10].drawCellParts(65, 56, y + 6, 0);
				sprites[10].drawCellParts(66, 120, y + 6, 0);
			}
			y += 12;
			y += getItemHeight(351, y);
			y += 12;
			y += getItemHeight(352, y);
			y += 12;
			if (drawIcons) {
				sprites[10].drawCellParts(30, 80, y, 0);
				sprites[10].drawCellParts(31, 96, y, 0);
			}
			y += 12;
			y += getItemHeight(353, y);
			break;
		case 2:
			y += getItemHeight(355, y);
			y += 12;
			y += getItemHeight(356, y);
			break;
		case 3:
			if (drawIcons) {
				sprites[11].drawCellParts(8, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(358, y);
			y += 24;
			if (drawIcons) {
				sprites[11].drawCellParts(0, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(359, y);
			break;
		case 4:
			if (drawIcons) {
				sprites[10].drawCellParts(69, 88, y, 0);
			}
			y += 11;
			y += getItemHeight(361, y);
			break;
		case 5:
			y += 22;
			// Saves where drawMenu will draw the animated cell for this page.
			fadeLevel = y;
			y += 11;
			y += getItemHeight(363, y);
			break;
		}
		return y;
	}

	private static void drawMainMenu() {
		textFont.lineSpacing = 2;
		textFont.setFrame(0);
		SpriteFont.setGraphics(screenGraphics);
		textFont.drawText(getSpriteBytes(itemCostTable[cameraY2]), 88, 23, 17);
		// first pass measures the page, second pass draws it vertically centred
		drawIcons = false;
		int height = layoutItems(0);
		drawIcons = true;
		// Centres around y 120: a page 100 pixels high starts at 110 - 50 + 10 = 70, under the
		// title drawn at y 23.
		layoutItems(110 - height / 2 + 10);
	}

	// Coordinates are 8.8 fixed point; 22528 and 28160 are the screen centre (88, 110).
	private static void followCamera() {
		if (cameraTarget == null) {
			return;
		}

		if (!cameraReady) {
			return;
		}
		// camX is how far the camera is off centring the target; the code below moves it toward
		// the rest offsets itemCount2 and keyRepeat.
		int camX = 22528 - (camera.posX + cameraTarget.posX);
		int camY = 28160 - (camera.posY + cameraTarget.posY) + 4096;
		int pad = 8;
		int speedUp = 0;
		if (cameraTarget.kind == 2 && Actor.phase == 30) {
			int step;
			// When following the hero in phase 30 the step grows with the parent's params[10]: the
			// speed in pixels plus a tenth of it, at least 2 more pixels.
			if ((step = hero.parent.params[10] / 10 >> 8) < 2) {
				step = 2;
			}
			pad = (hero.parent.params[10] >> 8) + step;
		} else if (cameraTarget.kind == 2 && hero.parent != null && hero.parent.kind == 12
				&& hero.parent.params[0] == 2) {
			speedUp = hero.parent.params[5];
		}
		if (camX < itemCount2 << 8) {
			// Values 2, 3, 0 and 1 of frameTick each block one of the four moves; a nonzero
			// speedUp lifts the horizontal blocks.
			if (Actor.frameTick != 2 || speedUp != 0) {
				// Shift binds looser than plus, so this adds (pad + speedUp) pixels; with pad 8,
				// camX 0 and itemCount2 20 it moves to 2048, still short of the 5120 limit.
				camX += pad + speedUp << 8;
				if (camX > itemCount2 << 8) {
					camX = itemCount2 << 8;
				}
			}
		} else if (camX > itemCount2 << 8 && (Actor.frameTick != 3 || speedUp != 0)) {
			camX -= pad - speedUp << 8;
			if (camX < itemCount2 << 8) {
				camX = itemCount2 << 8;
			}
		}
		if (camY < keyRepeat << 8) {
			if (Actor.frameTick != 0) {
				camY += pad << 8;
				if (camY > keyRepeat << 8) {
					camY = keyRepeat << 8;
				}
			}
		} else if (camY > keyRepeat << 8 && Actor.frameTick != 1) {
			camY -= pad << 8;
			if (camY < keyRepeat << 8) {
				camY = keyRepeat << 8;
			}
		}
		// tx is the camera x that would leave the target camX off centre; 45056 below is the 176
		// pixel screen width.
		int tx = -cameraTarget.posX + 22528 - camX;
		if (cameraTarget == Actor.carried) {
			int slot = Actor.pendingAction.params[3];
			int[] clip = { Actor.clipLeft[slot], Actor.clipTop[slot], Actor.bufferedInputs[slot],
					Actor.clipBottom[slot] };
			// Inside an area the camera takes tx only while the 176 pixel view stays inside the
			// bounds; at an edge it is held there instead.
			if ((-tx < clip[0] && tx >= camera.posX) || (-tx + 45056 > clip[2] && tx <= camera.posX)) {
				if (-tx + 45056 >= clip[2]) {
					camera.posX = 45056 - clip[2];
				}
			} else {
				camera.posX = tx;
			}
		} else if (activeEvent != null) {
			int[] clip = activeEvent.getBounds();
			if ((-tx < clip[0] && tx >= camera.posX) || (-tx + 45056 > clip[2] && tx <= camera.posX)) {
				if (-tx + 45056 >= clip[2]) {
					camera.posX = 45056 - clip[2];
				} else if (-tx <= clip[0] && tx > camera.posX && activeEvent != null && activeEvent.params[2] == 7) {
					camera.posX = -clip[0];
				}
			} else {
				camera.posX = tx;
			}
		} else if (camera.posX > tx) {
			camera.posX = tx;
		}
		// Vertical follow has no bounds of its own; updateCamera clamps it later.
		camera.posY = -cameraTarget.posY + 28160 - camY + 4096;
	}

	private static void smoothCamera() {
		if (cameraTarget == null) {
			return;
		}
		int baseX = -cameraTarget.posX + 22528;
		int baseYPad = -cameraTarget.posY + 28160 + 4096;
		int tx = -camera.posX;
		int ty = -camera.posY;
		if (cameraTarget != null) {
			tx = cameraTarget.posX - 0;
			ty = cameraTarget.posY - 8192;
		}
		// snap to the screen-sized cell that holds the target
		int gridX = tx / 49152 * 49152;
		// Cells are 192 by 160 pixels; the target is taken 32 pixels higher before snapping.
		int gridY = ty / 40960 * 40960;
		if (cellX != gridX || cellY != gridY) {
			cellX = gridX;
			cellY = gridY;
			firstFrame = true;
			panTo(gridX >> 8, gridY >> 8);
			camera.posX = baseX;
			camera.posY = baseYPad;
		}
		if (Actor.phase == 0) {
			// Easing: with posX 0 and baseX 800, the move is (0 + 800) >> 3 = 100 per frame when
			// phase is 0, or 200 with the quarter blend used otherwise.
			camera.posX = 7 * camera.posX + baseX >> 3;
			camera.posY = 7 * camera.posY + baseYPad >> 3;
		} else {
			camera.posX = 3 * camera.posX + baseX >> 2;
			camera.posY = 3 * camera.posY + baseYPad >> 2;
		}
		// Keeps the 176 pixel view inside the current 192 pixel cell.
		if (-camera.posX < gridX) {
			camera.posX = -gridX;
		}
		if (-camera.posX + 45056 > gridX + 49152) {
			camera.posX = -gridX - 49152 + 45056;
		}
	}

	private static void centerCamera() {
		int x;
		int y;
		if (cameraTarget == null) {
			// Without a target, (cursorPos, alphaLevel) in pixels is put at the screen centre;
			// with one, it is taken as an offset from the target.
			x = -cursorPos + 88 << 8;
			y = -alphaLevel + 110 << 8;
		} else {
			int tx = -cameraTarget.posX + 22528;
			int ty = -cameraTarget.posY + 28160;
			x = tx - (cursorPos << 8);
			y = ty - (alphaLevel << 8);
		}
		// Moves half way to the goal each call, so the gap halves every frame.
		camera.posX = x + camera.posX >> 1;
		camera.posY = y + camera.posY >> 1;
	}

	private static void updateCamera() {
		// Takes off last frame's shake, with its low 8 bits cleared, before this frame's position
		// is worked out.
		camera.posX -= (moveX & 0xFFFFFF00);
		moveX = 0;
		camera.posY -= (moveY & 0xFFFFFF00);
		moveY = 0;
		// In control modes 110 and 111 only shake is applied, with no follow and no map clamping.
		if (controlMode == 110 || controlMode == 111) {
			if (dirX > 0) {
				int adj = (dirX % 2 == 0) ? (dirX << 7) : (-(dirX << 7));
				camera.posX += adj;
				moveX = adj;
				--dirX;
			}
			if (dirY > 0) {
				int adj = (dirY % 2 == 0) ? (dirY << 7) : (-(dirY << 7));
				camera.posY += adj;
				moveY = adj;
				--dirY;
			}
			return;
		}
		switch (cameraMode2) {
		case 0:
			followCamera();
			break;
		case 1:
			smoothCamera();
			break;
		case 2:
			cameraMode2 = 0;
			centerCamera();
			cameraTarget = hero;
			break;
		case 3:
			centerCamera();
			break;
		}
		if (pauseCount > 0) {
			--pauseCount;
		}
		// Tiles are 16 pixels; a 20 tile map with clipWidth 176 gives (320 - 176) << 8 = -36864 as
		// the furthest left scroll.
		int minX = -(mapWidthTiles * 16 - clipWidth << 8);
		int minY = -(mapHeightTiles * 16 - boardWidth << 8);
		// Levels flagged -1 are clamped on both sides; others call scrollMap once the camera
		// passes the right edge.
		if (levelFlags[currentLevel] == -1) {
			if (camera.posX > 0) {
				camera.posX = 0;
			}
			if (camera.posX < minX) {
				camera.posX = minX;
			}
		} else if (camera.posX < minX) {
			scrollMap();
		}
		if (camera.posY > 0) {
			camera.posY = 0;
		}
		if (camera.posY < minY) {
			camera.posY = minY;
		}
		// screen shake, alternating direction and fading out
		if (dirX > 0) {
			int shiftPos = dirX << 7;
			int shiftNeg = -(dirX << 7);
			camera.posX += ((dirX % 2 == 0) ? shiftPos : shiftNeg);
			moveX = ((dirX % 2 == 0) ? shiftPos : shiftNeg);
			--dirX;
		}
		if (dirY > 0) {
			int shiftPos = dirY << 7;
			int shiftNeg = -(dirY << 7);
			camera.posY += ((dirY % 2 == 0) ? shiftPos : shiftNeg);
			moveY = ((dirY % 2 == 0) ? shiftPos : shiftNeg);
			--dirY;
		}
	}

	public static void focusOn(final Actor target) {
		// Places the target at pixel (88, 126); when the hero is attached to a kind 15 parent, x
		// comes from the parent's position less its frame bounds.
		if (target == hero && hero.parent != null && hero.parent.kind == 15) {
			final int[] clip = hero.parent.getFrameBounds();
			int tileX = (hero.parent.posX >> 8) - clip[0];
			camera.posX = -target.posX + (tileX << 8);
			camera.posY = -target.posY + 32256;
		} else {
			camera.posX = -target.posX + 22528;
			camera.posY = -target.posY + 32256;
		}
	}
}
