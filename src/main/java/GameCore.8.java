/*
 * Scrolls a tile map through a 12 by 15 tile (192 by 240 pixel) back buffer whose rows and columns
 * wrap, and also draws the message, hint, banner and multi-page text screens. renderMap snaps and
 * clamps the camera, refreshes the sprite entry lists when the camera enters a new 64-pixel cell,
 * and calls panTo. panTo redraws only the tile strips that scrolled into the buffer, and
 * drawMapWrap then copies the buffer to the screen in up to four pieces. All state is static and
 * shared, so loadLevelMaps must have filled the map fields before the first renderMap, and
 * firstFrame must be set to force a full redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {

	public static int selectedIndex;
	public static int screenDirty;
	public static SpriteFont[] sprites;
	public static SpriteFont mainFont;
	public static SpriteFont smallFont;
	public static int gameState;
	public static int subState;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static int stateTick;
	public static int nextState;
	public static int prevState;
	public static byte[] resourceBuffer;
	public static int menuIndex;
	public static int menuCount;
	public static int menuScroll;
	public static int cursorX;
	public static int cursorY;
	public static int keyCode;
	public static int keyRepeat;
	public static byte[] mapEventData;
	public static byte[] scratchBytes;
	public static int stepCount;
	public static DataStore dataStore;
	public static int scoreValue;
	public static int timeLeft;
	public static int livesLeft;
	public static int bonusValue;
	public static Actor dialogActor;
	public static boolean batchMode;
	public static int modeId;
	public static int currentLevel;
	public static Actor hero;
	public static Actor camera;
	public static byte[] textBuf;
	public static int animOffset;
	public static int exitFlag;
	public static int comboCount;
	public static byte[] mPendingMessageData;
	public static int mPendingMessageDuration;
	public static boolean hintHidden;
	public static int lastX;
	public static int lastY2;
	/**
	 * Map tile coordinates of the top-left tile held in the buffer; that tile sits at buffer
	 * column wrapX and row wrapY.
	 */
	public static int tileOriginX;
	public static int tileOriginY;
	public static int wrapX;
	public static int wrapY;
	/**
	 * When set, the next panTo redraws the whole buffer instead of scrolling it.
	 */
	public static boolean firstFrame;
	public static int cameraOffsetX;
	public static int attackTimer;
	public static int clipWidth;
	public static int boardWidth;
	public static int messageTextId;
	public static boolean messageResume;
	public static int pageIndex;
	/**
	 * Per level, entry 0 is the heading text id shown on every page and the other entries are page
	 * body text ids.
	 */
	public static final int[][] pageLayouts;
	public static int scrollY;
	public static final int[] levelTypes;
	/**
	 * -1 means the level has no extension map; any other value is the level index whose map is
	 * appended on the right.
	 */
	public static final int[] levelFlags;
	public static byte[] mapBytes;
	public static byte[] mapLayerData;
	public static int mapWidthTiles;
	public static int mapHeightTiles;
	public static int bufferSize;
	public static int extWidthTiles;
	public static int extHeightTiles;
	public static byte[] extMapBytes;
	public static byte[] extBuffer;
	public static byte[] extLayerData;
	public static Actor[] activeObjects;
	public static int objectCountA;
	public static byte[] entryKinds;
	public static short[] entryIndex;
	public static short[] entryX;
	public static short[] entryY;
	public static boolean[] cellVisited;
	public static int[] cellCounts;
	/**
	 * Entry ids collected for list 2; cellCounts[2] holds how many are valid, and their
	 * cellVisited flags are cleared before each new collection.
	 */
	public static short[] visibleList;
	/**
	 * Index of the 64-pixel cell at the camera's top-left; a change triggers a new entry
	 * collection in renderMap.
	 */
	public static int lastCellX;
	public static int lastCellY;
	public static int keyMask;

	// Scrolls the wrapping tile buffer so that it shows the map at the given pixel position.
	private static void panTo(int gotoX, int gotoY) {
		// Each axis scrolls by at most 11 columns or 14 rows; a larger jump, or the first frame,
		// redraws everything.
		boolean refresh = firstFrame;
		if (!refresh) {
			if ((gotoX - tileOriginX * 16) < 0) {
				// Rounds the distance up to whole tiles; gotoX 100 with tileOriginX 8 gives (15 +
				// 28) / 16 = 2 new columns on the left.
				int count = (16 - 1 + (-(gotoX - tileOriginX * 16))) / 16;
				if (count >= 12) {
					refresh = true;
				} else {
					tileOriginX -= count;
					wrapX -= count;
					if (wrapX < 0)
						wrapX += 12;
					redrawRegion(tileOriginX, tileOriginY, count, 15);
				}
			} else if ((gotoX - tileOriginX * 16) > 16) {
				// Rounds down, so the buffer keeps one partial column of slack; a distance of 40
				// pixels shifts by 39 / 16 = 2 columns.
				int count = ((gotoX - tileOriginX * 16) - 1) / 16;
				if (count >= 12) {
					refresh = true;
				} else {
					tileOriginX += count;
					wrapX += count;
					if (wrapX >= 12)
						wrapX -= 12;
					// The new columns are the rightmost count columns of the shifted 12-column
					// window.
					redrawRegion(12 + tileOriginX - count, tileOriginY, count, 15);
				}
			}
		}
		if (!refresh) {
			if ((gotoY - tileOriginY * 16) < 0) {
				int count = (16 - 1 + (-(gotoY - tileOriginY * 16))) / 16;
				if (count >= 15) {
					refresh = true;
				} else {
					tileOriginY -= count;
					wrapY -= count;
					if (wrapY < 0)
						wrapY += 15;
					redrawRegion(tileOriginX, tileOriginY, 12, count);
				}
			} else if ((gotoY - tileOriginY * 16) > 20) {
				int count = ((gotoY - tileOriginY * 16) - 1) / 16;
				if (count >= 15) {
					refresh = true;
				} else {
					tileOriginY += count;
					wrapY += count;
					if (wrapY >= 15)
						wrapY -= 15;
					redrawRegion(tileOriginX, 15 + tileOriginY - count, 12, count);
				}
			}
		}
		if (refresh) {
			// Places the buffer origin on the target tile, with no wrap offset.
			tileOriginX = gotoX / 16;
			tileOriginY = gotoY / 16;
			wrapX = 0;
			wrapY = 0;
			// Near the map's right or bottom edge the origin is held back so the window stays
			// inside the map, and the excess moves into wrapX or wrapY instead.
			if (tileOriginX > mapWidthTiles - 12) {
				wrapX = tileOriginX - (mapWidthTiles - 12);
				tileOriginX = mapWidthTiles - 12;
			}
			if (tileOriginY > mapHeightTiles - 15) {
				wrapY = tileOriginY - (mapHeightTiles - 15);
				tileOriginY = mapHeightTiles - 15;
			}
			redrawRegion(tileOriginX, tileOriginY, 12, 15);
		}
		// Resets the clip left behind by the tile and sprite drawing to the full buffer.
		screenGraphics.setClip(0, 0, 192, 240);
		firstFrame = false;
		// drawMapWrap uses these to find the camera's pixel position inside the buffer.
		lastX = gotoX;
		lastY2 = gotoY;
	}

	private static void redrawRegion(int destX, int destY, int width, int height) {
		// In batch mode, renderMap collects list 2 once per cell change; otherwise each redrawn
		// region collects it for its own 4-tile cells.
		if (!batchMode) {
			for (int i = 0; i < cellCounts[2]; i++)
				cellVisited[visibleList[i]] = false;
			cellCounts[2] = 0;
			// Region size is rounded up to whole cells, so 3 tiles starting at tile 5 cover cell 1
			// only.
			collectCellEntries(2,
					destX / 4, destY / 4,
					(width + 4 - 1) / 4, (height + 4 - 1) / 4);
		}
		int rightX = destX + width;
		int bottomY = destY + height;
		// Clips the region to the 12 by 15 tile window, so parts outside the buffer are never
		// drawn.
		if (destX < tileOriginX)
			destX = tileOriginX;
		if (rightX > tileOriginX + 12)
			rightX = tileOriginX + 12;
		if (destY < tileOriginY)
			destY = tileOriginY;
		if (bottomY > tileOriginY + 15)
			bottomY = tileOriginY + 15;
		if ((destX < rightX) && (destY < bottomY)) {
			screenGraphics.setClip(0, 0, 192, 240);
			SpriteFont.setGraphics(screenGraphics);
			int tileOffset = destY * mapWidthTiles;
			// Buffer pixel position of the first tile: the map offset from the origin plus wrapX,
			// taken modulo the buffer size.
			int px = (destX + (wrapX - tileOriginX)) % 12 * 16;
			int py = (destY + (wrapY - tileOriginY)) % 15 * 16;
			// Single column and single row strips use one loop, with a wrap check only on the axis
			// that advances.
			if (width == 1) {
				for (int y = destY; y < bottomY; y++) {
					if (py >= 240)
						py -= 240;
					drawTileOverlay((destX + tileOffset), px, py);
					tileOffset += mapWidthTiles;
					py += 16;
				}
			} else if (height == 1) {
				for (int x = destX; x < rightX; x++) {
					if (px >= 192)
						px -= 192;
					drawTileOverlay((x + tileOffset), px, py);
					px += 16;
				}
			} else {
				for (int x = destX; x < rightX; x++) {
					if (px >= 192)
						px -= 192;
					int offset = tileOffset;
					int screenY = py;
					for (int y = destY; y < bottomY; y++) {
						if (screenY >= 240)
							screenY -= 240;
						drawTileOverlay((x + offset), px, screenY);
						offset += mapWidthTiles;
						screenY += 16;
					}
					px += 16;
				}
			}
			// Buffer tile bounds of the region, with x2 and y2 exclusive; three columns starting
			// at buffer column 10 give x1 10 and x2 1, so the region is split into columns 10 to
			// 11 and column 0.
			int x1 = (destX + wrapX - tileOriginX) % 12;
			int x2 = (rightX - 1 + wrapX - tileOriginX) % 12 + 1;
			int y1 = (destY + wrapY - tileOriginY) % 15;
			int y2 = (bottomY - 1 + wrapY - tileOriginY) % 15 + 1;
			// A full-width region with wrapX 3 gives x1 equal to x2 and also takes the split path,
			// drawing columns 3 to 11 and then 0 to 2.
			if (x1 < x2) {
				if (y1 < y2) {
					drawSpritesInRect(x1, y1, (x2 - x1), (y2 - y1));
				} else {
					drawSpritesInRect(x1, y1, (x2 - x1), (15 - y1));
					drawSpritesInRect(x1, 0, (x2 - x1), y2);
				}
			} else {
				if (y1 < y2) {
					drawSpritesInRect(x1, y1, (12 - x1), (y2 - y1));
					drawSpritesInRect(0, y1, x2, (y2 - y1));
				} else {
					drawSpritesInRect(x1, y1, (12 - x1), (15 - y1));
					drawSpritesInRect(x1, 0, (12 - x1), y2);
					drawSpritesInRect(0, y1, x2, (15 - y1));
					drawSpritesInRect(0, 0, x2, y2);
				}
			}
		}
	}

	private static void drawSpritesInRect(int tileX, int tileY, int width, int height) {
        // Converts map tile coordinates to buffer tile coordinates; buffer columns left of wrapX
        // hold map columns that wrapped past 12, so they are moved back by 12.
        int offsetX = wrapX - tileOriginX;
        if (tileX < wrapX)
        	offsetX -= 12;
        int offsetY = wrapY - tileOriginY;
        if (tileY < wrapY)
        	offsetY -= 15;
		screenGraphics.setClip(tileX * 16, tileY * 16, width * 16, height * 16);
	    // Shifting left and then right by 8 leaves values that fit in 24 bits unchanged.
	    int x = (offsetX * 16 << 8) >> 8;
        int y = (offsetY * 16 << 8) >> 8;
        int count = cellCounts[2];
        for (int i = 0; i < count; i++) {
        	short id = visibleList[i];
            // Every collected entry is drawn, and the clip set above keeps pixels inside the
            // rectangle.
            sprites[entryKinds[id]].drawCellParts(
                    entryIndex[id],
                    x + entryX[id],
                    y + entryY[id],
                    0);
        }
	}

	private static void drawTileOverlay(int tileIndex, int x, int y) {
		// Indices outside the map, such as those of columns past the map edge, are skipped.
		if ((tileIndex < 0) || (tileIndex >= bufferSize))
			return;
		int tile = mapBytes[tileIndex] & 0xff;
		// Tile value 255 draws nothing, so the buffer keeps what was there before.
		if (tile == 255)
			return;
		screenGraphics.setClip(x, y, 16, 16);
    	sprites[45].drawCellParts(tile, x, y, 0);
	}

    private static void renderMap(Graphics gfx) {
    	// Camera position is fixed point with 8 fractional bits; clearing the low byte snaps it to
    	// whole pixels.
    	camera.posX = (camera.posX * 1) / 1;
		camera.posX &= ~0xff;
		camera.posX = (camera.posX * 1) / 1;
		camera.posY = (camera.posY * 1) / 1;
		camera.posY &= ~0xff;
		camera.posY = (camera.posY * 1) / 1;
        // The camera position is the negated scroll, so 0 is the left or top edge and sideX or
        // sideY is the farthest the view can scroll.
        int sideX = -((mapWidthTiles * 16 - clipWidth) <<  8);
    	int sideY = -((mapHeightTiles * 16 - boardWidth) << 8);
		// The horizontal clamp applies only to levels without an extension map; the vertical clamp
		// always applies.
		if (levelFlags[currentLevel] == -1) {
			if (camera.posX > 0)
				camera.posX = 0;
			if (camera.posX < sideX)
				camera.posX = sideX;
		}
		if (camera.posY > 0)
			camera.posY = 0;
		if (camera.posY < sideY)
			camera.posY = sideY;
		int camX = -(camera.posX >>  8);
		int camY = -(camera.posY >>  8);
        // Entries are collected for a 3 by 4 block of 64-pixel cells starting at the camera's
        // cell.
        int col = camX / 64;
        int row = camY / 64;
        if ((col != lastCellX) || (row != lastCellY)) {
        	lastCellX = col;
        	lastCellY = row;
        	collectCellEntries(0, col, row, 3, 4);
        	collectCellEntries(1, col, row, 3, 4);
        	// Clears the old visited flags first so the new collection starts with no entry
        	// marked.
        	if (batchMode) {
                for (int i = 0; i < cellCounts[2]; i++)
                    cellVisited[visibleList[i]] = false;
                cellCounts[2] = 0;
        		collectCellEntries(2, col, row, 3, 4);
        	}
        }
        // Calls reset2 on every non-null active object each frame.
        for (int i = 0; i < objectCountA; i++) {
        	if (activeObjects[i] != null)
            activeObjects[i].reset2();
        }
		// An exception in panning or copying ends this frame's map drawing without reaching the
		// caller.
		try {
			panTo(camX, camY);
			drawMapWrap(gfx);
		} catch (Exception ex) {
		}
		// Leaves the clip set to the view rectangle for whatever is drawn next.
		gfx.setClip(cameraOffsetX, attackTimer, clipWidth, boardWidth);
    }

	// Copies the wrapping back buffer to the screen in up to four pieces.
	private static void drawMapWrap(Graphics gfx) {
		// Pixel position in the buffer where the tile at tileOriginX, tileOriginY is stored.
		int mapClipX = wrapX * 16;
		int mapClipY = wrapY * 16;
		// Buffer pixel that shows the camera's top-left corner, brought back into the buffer if it
		// lies past the wrap edge.
		int cellOffX = lastX + (wrapX - tileOriginX) * 16;
		int cellOffY = lastY2 + (wrapY - tileOriginY) * 16;
		if (cellOffX > 192)
			cellOffX -= 192;
		if (cellOffY > 240)
			cellOffY -= 240;
		boolean wrapHori = true;
		boolean wrapVert = true;
		// Needs a horizontal split only when the view runs past the buffer's right edge; clipWidth
		// 176 allows a single copy only for cellOffX up to 16.
		if (cellOffX < mapClipX || cellOffX <= 192 - clipWidth)
			wrapHori = false;
		if (cellOffY < mapClipY || cellOffY <= 240 - boardWidth)
			wrapVert = false;
		if (!wrapHori) {
			if (!wrapVert) {
				// The locals named clipY hold the horizontal clip origin and the ones named clipX
				// the vertical one; drawImageClipped takes them in that order.
				int clipY = cameraOffsetX;
				int clipX = attackTimer;
				int width = clipWidth;
				int clipHeight = boardWidth;
				int x = cameraOffsetX - cellOffX;
				int y = attackTimer - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			} else {
				// Top piece shows the buffer from cellOffY to its bottom; the bottom piece shows
				// buffer row 0 onwards, drawn at screen y attackTimer + boundary.
				int boundary = 240 - cellOffY;
				int clipY = cameraOffsetX;
				int clipX = attackTimer;
				int width = clipWidth;
				int clipHeight = boundary;
				int x = cameraOffsetX - cellOffX;
				int y = attackTimer - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX;
				clipX = attackTimer + boundary;
				width = clipWidth;
				clipHeight = boardWidth - boundary;
				x = cameraOffsetX - cellOffX;
				y = attackTimer + boundary;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			}
		} else {
			if (!wrapVert) {
				// With cellOffX 100, the left piece is 92 pixels wide and the right piece of 84
				// pixels shows buffer column 0 onwards at screen x cameraOffsetX + 92.
				int boundary = 192 - cellOffX;
				int clipY = cameraOffsetX;
				int clipX = attackTimer;
				int width = boundary;
				int clipHeight = boardWidth;
				int x = cameraOffsetX - cellOffX;
				int y = attackTimer - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX + boundary;
				clipX = attackTimer;
				width = clipWidth - boundary;
				clipHeight = boardWidth;
				x = cameraOffsetX + boundary;
				y = attackTimer - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			} else {
				// Both axes wrap, so the four buffer corners are copied into the four quadrants of
				// the view.
				int boundaryX = 192 - cellOffX;
				int boundaryY = 240 - cellOffY;
				int clipY = cameraOffsetX;
				int clipX = attackTimer;
				int width = boundaryX;
				int clipHeight = boundaryY;
				int x = cameraOffsetX - cellOffX;
				int y = attackTimer - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX + boundaryX;
				clipX = attackTimer;
				width = clipWidth - boundaryX;
				clipHeight = boundaryY;
				x = cameraOffsetX + boundaryX;
				y = attackTimer - cellOffY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX;
				clipX = attackTimer + boundaryY;
				width = boundaryX;
				clipHeight = boardWidth - boundaryY;
				x = cameraOffsetX - cellOffX;
				y = attackTimer + boundaryY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
				clipY = cameraOffsetX + boundaryX;
				clipX = attackTimer + boundaryY;
				width = clipWidth - boundaryX;
				clipHeight = boardWidth - boundaryY;
				x = cameraOffsetX + boundaryX;
				y = attackTimer + boundaryY;
				drawImageClipped(gfx, clipY, clipX, width, clipHeight, x, y);
			}
		}
	}

	private static void drawImageClipped(Graphics gfx, int clipX, int clipY, int clipWidth, int clipHeight, int destX, int destY) {
		gfx.setClip(clipX, clipY, clipWidth, clipHeight);
		// Anchor 0 is treated as top-left by MIDP Graphics.
		gfx.drawImage(backBuffer, destX, destY, 0);
	}

	private static void setPendingData(byte[] data, int duration) {
		mPendingMessageData = data;
		mPendingMessageDuration = duration;
		// Sets bit 2 of selectedIndex to mark the stored data as waiting.
		selectedIndex |= 2;
	}

	private static void drawChoiceList(Graphics gfx) {
		SpriteFont.setGraphics(gfx);
		gfx.setColor(0);
		smallFont.lineSpacing = 4;
		// Text width is 168 pixels, or 152 when an icon cell (animOffset not -1) takes room on the
		// left; the text centre then moves right by 8.
		int textBlockWidth = (184 - 16);
		if (animOffset != -1)
			textBlockWidth -= 16;
		short[] strSizes = smallFont.wrapLines(textBuf, textBlockWidth);
		int textMiddle = 88;
		if (animOffset != -1)
			textMiddle += 8;
		// Two lines of height 10 with spacing 4 give 20 + 4 + 10 = 34 pixels.
		int textBlockHeight =
				smallFont.getLineHeight() * strSizes[0] +
				smallFont.lineSpacing * (strSizes[0] - 1) + 10;
		// Centres the band vertically in the view rectangle.
		int textY = attackTimer + (boardWidth - textBlockHeight) / 2;
		gfx.fillRect(0,
				textY,
				176,
				textBlockHeight);
		smallFont.setFrame(0);
		smallFont.drawWrappedLines(textBuf, strSizes,
				textMiddle + exitFlag,
				textY + textBlockHeight / 2 + 0,
				0, -1, 3);
		if (animOffset != -1) {
			int maxStrWidth = 0;
			// Takes the line count from strSizes[0] and reads the even entries from index 2 as
			// line widths, to place the icon left of the widest line.
			for (int i = 0, index = 2; i < strSizes[0]; i++, index += 2) {
				if (strSizes[index] > maxStrWidth)
					maxStrWidth = strSizes[index];
			}
			int arrowLeftX = textMiddle - maxStrWidth / 2 - 16 + exitFlag;
			// An icon x below 8 is placed at 10.
			if (arrowLeftX < (10 - 2))
				arrowLeftX =10;
			sprites[10].drawCellParts(animOffset, arrowLeftX, textY + textBlockHeight / 2, 0);
		}
		// exitFlag shifts the text right and shrinks by comboCount each frame, so the block slides
		// left until the offset reaches 0 and both values reset.
		exitFlag -= comboCount;
		if (exitFlag <= 0) {
			exitFlag = 0;
			comboCount = 0;
		}
	}

	private static void showMessage(int textId, boolean resume) {
		resetState();
		messageTextId = textId;
		messageResume = resume;
		changeState(24);
		// Marks the screen dirty so the first paint draws it.
		screenDirty = -1;
	}

	// Redraws the message screen into the back buffer only when it is marked dirty.
	private static void paintMessage(Graphics gfx) {
		if (screenDirty != 0) {
			screenDirty = 0;
			// Draws into the back buffer, which also holds the map tiles, and then shows it with a
			// single copy.
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			drawBar(screenGraphics, 65, 90, -847151431, -843467302, 16777215);
			short[] lines = mainFont.wrapLines(getText(messageTextId), 172);
			mainFont.setFrame(0);
			mainFont.lineSpacing = 4;
			mainFont.drawWrappedLinesOn(screenGraphics, getText(messageTextId), lines, 88, 90, 0, -1, 3);
			// The extra small-font text appears only once the message has been up for five ticks.
			if (stateTick >= 5) {
				smallFont.setFrame(0);
				drawFontText(smallFont, screenGraphics, 75, 88, 117, 3);
			}
		}
		// Copies the whole buffer every frame, even when nothing was redrawn.
		gfx.drawImage(backBuffer, 0, 0, 0);
	}

	private static void updateMessage() {
		// Runs refreshDisplay(true) once, on the first tick, and only when the message was opened
		// with resume set.
		if (stateTick == 1 && messageResume) {
			messageResume = false;
			refreshDisplay(true);
		}
		// Input is ignored for the first five ticks; tick 5 forces a repaint so the extra text
		// appears.
		if (stateTick < 5) {
			return;
		}
		if (stateTick == 5) {
			screenDirty = -1;
		}
		// Any key outside bits 0x400000 and 0x200000 closes the message, as does passing 60 ticks.
		if (keyMask != 0 && (keyMask & 0x400000) == 0 && (keyMask & 0x200000) == 0 || stateTick > 60) {
			screenDirty = -1;
			leaveMessage();
		}
	}

	private static void drawHint(Graphics gfx) {
		if (hintHidden) {
			return;
		}
		// The hint uses the actor's second message id, and a negative id shows no hint.
		if (dialogActor.messageIds[1] >= 0) {
			byte[] text = getText(dialogActor.messageIds[1]);
			short[] lines = smallFont.wrapLines(text, 156);
			// Line spacing is shared font state, so it is saved here and restored after drawing.
			int savedSpacing = smallFont.lineSpacing;
			smallFont.lineSpacing = 4;
			// Reserves one line more than the text has, for padding; two lines of height 10 with
			// spacing 4 give 3 * 10 + 3 * 4 = 42.
			int boxHeight = smallFont.getLineHeight() * (lines[0] + 1) + smallFont.lineSpacing * (lines[0] + 1);
			smallFont.setFrame(4);
			gfx.setColor(16777215);
			gfx.fillRect(14, 28, 160, boxHeight + 0);
			gfx.setColor(16711680);
			gfx.drawRect(14, 28, 160, boxHeight + 0);
			sprites[10].drawCell(gfx, 75, 14, 28 + boxHeight / 2, 0);
			smallFont.drawWrappedLines(text, lines, 94, 28 + boxHeight / 2, 0, -1, 3);
			// The hint target is signalled on every frame the box is drawn.
			Actor.hintTarget.signal(1);
			smallFont.lineSpacing = savedSpacing;
		}
	}

	private static void drawBanner(Graphics gfx, int textId) {
		// Band from y 66 to 116, drawn before the icon and text so they lie on top of it.
		fillBlendRect(gfx, 0, 66, 176, 50, 16711680, 15967766);
		sprites[9].drawCellParts(17, 8, 104, 0);
		mainFont.setFrame(0);
		short[] lines = mainFont.wrapLines(getText(textId), 130);
		mainFont.lineSpacing = 2;
		mainFont.drawWrappedLinesOn(gfx, getText(textId), lines, 98, 91, 0, -1, 3);
		gfx.setColor(16777215);
		// One-pixel lines along the top and bottom edges of the band.
		gfx.fillRect(0, 66, 176, 1);
		gfx.fillRect(0, 116, 176, 1);
	}

	// Fills a rectangle with the start colour of an RGB blend; the blend step is always zero.
	private static void fillBlendRect(Graphics gfx, int x, int y, int width, int height, int fromColor, int toColor) {
		int fromRed = fromColor >> 16;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toRed = toColor >> 16;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		// The rectangle is trimmed so it never extends past 176 by 220.
		if (y + height > 220) {
			height = 220 - y;
		}
		if (x + width > 176) {
			width = 176 - x;
		}
		// The blend factor is 0, so each channel equals the fromColor channel.
		gfx.setColor(fromRed + (toRed - fromRed) * 0 / 110, fromGreen + (toGreen - fromGreen) * 0 / 110,
				fromBlue + (toBlue - fromBlue) * 0 / 110);
		gfx.fillRect(x, y, width, height);
	}

	// Same as fillBlendRect, but for packed ARGB colours.
	private static void fillBlendRectArgb(Graphics gfx, int x, int y, int width, int height, int fromColor, int toColor) {
		// The arithmetic shift keeps the sign of negative colours, but only the low 8 bits of each
		// part count after the shifts below.
		int fromAlpha = fromColor >> 24;
		int fromRed = fromColor >> 16;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toAlpha = toColor >> 24;
		int toRed = toColor >> 16;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		if (y + height > 220) {
			height = 220 - y;
		}
		if (x + width > 176) {
			width = 176 - x;
		}
		// Graphics.setColor(int) ignores the top byte, so only the RGB part reaches the fill.
		gfx.setColor(fromAlpha + (toAlpha - fromAlpha) * 0 / 88 << 24 | fromRed + (toRed - fromRed) * 0 / 88 << 16
				| fromGreen + (toGreen - fromGreen) * 0 / 88 << 8 | fromBlue + (toBlue - fromBlue) * 0 / 88);
		gfx.fillRect(x, y, width, height);
	}

	// Full-width bar with a one-pixel border line above and below.
	private static void drawBar(Graphics gfx, int y, int height, int fromColor, int toColor, int borderColor) {
		fillBlendRectArgb(gfx, 0, y, 176, height, fromColor, toColor);
		gfx.setColor(borderColor);
		// Borders sit just outside the filled area, at y - 1 and y + height.
		gfx.fillRect(0, y - 1, 176, 1);
		gfx.fillRect(0, y + height, 176, 1);
	}

	private static void finishPages() {
		setMode(0);
		resetView();
		// A hero target of kind 15 and variant 33 takes priority over the level type when choosing
		// the next mode.
		if (hero.target != null && hero.target.kind == 15 && hero.target.variant == 33) {
			enterMode(24);
		} else if (levelTypes[currentLevel] == 2) {
			enterMode(18);
		} else if (levelTypes[currentLevel] == 1) {
			enterMode(20);
		} else {
			enterMode(23);
		}
		applyMode();
		// Mode 110 calls advanceStep until stepCount reaches 16, instead of calling startMode.
		if (modeId == 110) {
			while (stepCount < 16) {
				advanceStep();
			}
		} else {
			startMode();
		}
	}

	private static void updatePages() {
		// Either key group advances one page per update.
		if ((keyMask & 0x408000) != 0 || (keyMask & 0x4020) != 0) {
			pageIndex++;
		}
		// Stepping past the last page ends the sequence, and the skip keys end it from any page
		// except the last.
		if (pageIndex > pageLayouts[currentLevel].length - 1
				|| (keyMask & 0x810000) != 0 && pageIndex != pageLayouts[currentLevel].length - 1) {
			finishPages();
		}
	}

	private static void paintPages(Graphics gfx) {
		if (pageLayouts[currentLevel].length > 1) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 220);
			// The last page gets a different right soft key label.
			if (pageIndex == pageLayouts[currentLevel].length - 1) {
				drawSoftKeyLabels(gfx, 62, 66);
			} else {
				drawSoftKeyLabels(gfx, 62, 63);
			}
			mainFont.setFrame(0);
			drawBar(gfx, 17, 20, -3004672, -181746, 16777215);
			mainFont.drawString(getText(pageLayouts[currentLevel][0]), 88, 27, 3);
			short[] lines = mainFont.wrapLines(getText(pageLayouts[currentLevel][pageIndex]), 166);
			mainFont.lineSpacing = 5;
			// Line heights plus spacing between lines; text taller than 148 pixels scrolls instead
			// of being centred.
			int textHeight = mainFont.getLineHeight() * lines[0] + mainFont.lineSpacing * (lines[0] - 1);
			if (textHeight > 148) {
				// Text taller than the page scrolls upwards and restarts from the bottom.
				drawBar(gfx, 42, 158, -847151431, -843467302, 16777215);
				gfx.setClip(0, 43, 176, 156);
				// scrollY falls by one per frame until the text has moved 37 pixels past its own
				// height, then restarts at 116; the value -999 forces a restart. A 200-pixel text
				// runs from 116 down to -163.
				if (scrollY > 37 - textHeight && scrollY != -999) {
					scrollY--;
				} else {
					scrollY = 116;
				}
				mainFont.drawWrappedLinesOn(gfx, getText(pageLayouts[currentLevel][pageIndex]), lines, 88, scrollY, 0, -1, 17);
				gfx.setClip(0, 0, 176, 220);
				return;
			}
			// Centres a bar 10 pixels taller than the text; a 100-pixel text gives a bar at y 55
			// that is 110 pixels tall.
			drawBar(gfx, (220 - textHeight - 10 >> 1) + 0, textHeight + 10, -847151431, -843467302, 16777215);
			mainFont.drawWrappedLinesOn(gfx, getText(pageLayouts[currentLevel][pageIndex]), lines, 88, 110, 0, -1, 3);
		}
	}

	// Loads the level's tile map and, if the level has one, appends its extension map on the right.
	private static void loadLevelMaps() {
		byte[] header = loadResource(currentLevel + 16);
		// Width and height are 16-bit little-endian values at the start of the header resource.
		mapWidthTiles = (short) ((header[0] & 0xff) + ((header[1] & 0xff) << 8));
		mapHeightTiles = (short) ((header[2] & 0xff) + ((header[3] & 0xff) << 8));
		bufferSize = mapWidthTiles * mapHeightTiles;
		System.gc();
		mapBytes = loadResource(currentLevel + 0);
		// The extension map supplies mapHeightTiles rows, so it is read at the main map's height,
		// whatever its own header says.
		if (levelFlags[currentLevel] != -1) {
			byte[] extHeader = loadResource(levelFlags[currentLevel] + 16);
			extWidthTiles = (short) ((extHeader[0] & 0xff) + ((extHeader[1] & 0xff) << 8));
			extHeightTiles = (short) ((extHeader[2] & 0xff) + ((extHeader[3] & 0xff) << 8));
			System.gc();
			extMapBytes = loadResource(levelFlags[currentLevel] + 0);
			mapWidthTiles += extWidthTiles;
			bufferSize = mapWidthTiles * mapHeightTiles;
			byte[] merged = new byte[bufferSize];
			// Copies row by row into a buffer whose rows are wider; with a main width of 20 and an
			// extension width of 10, main tile (5, 2) moves from index 45 to 65.
			for (int x = 0; x < mapWidthTiles - extWidthTiles; x++) {
				for (int y = 0; y < mapHeightTiles; y++) {
					merged[x + y * mapWidthTiles] = mapBytes[x + y * (mapWidthTiles - extWidthTiles)];
				}
			}
			for (int x = mapWidthTiles - extWidthTiles; x < mapWidthTiles; x++) {
				for (int y = 0; y < mapHeightTiles; y++) {
					// Extension column x maps to column x - 20 of the extension rows; tile (25, 2)
					// comes from extMapBytes[5 + 20].
					merged[x + y * mapWidthTiles] = extMapBytes[x - mapWidthTiles + extWidthTiles + y * extWidthTiles];
				}
			}
			mapBytes = merged;
		}
		// Sized from the extension fields, which keep their last values when the level has no
		// extension.
		extBuffer = new byte[extWidthTiles * extHeightTiles];
		mapLayerData = loadResource(currentLevel + 32);
		if (levelFlags[currentLevel] != -1) {
			extLayerData = loadResource(levelFlags[currentLevel] + 32);
		}
		// Resource ids are the level index plus a base per kind: 0 for tiles, 16 for the header,
		// 32 for layer data and 48 for event data.
		mapEventData = loadResource(currentLevel + 48);
	}

}
