/*
 * Renders the game's screen: paint2 picks a drawing path from gameState each frame, and the play
 * path draws a scrolling tile map, the objects and overlays, and an optional centered message
 * band. The map is kept in a wrapped tile buffer 13 tiles wide and 16 tiles high, with 22-pixel
 * tiles, so 286 by 352 pixels. scrollTo redraws only the rows or columns that scrolling exposes,
 * and drawMapWrapped copies that buffer to the screen in up to four pieces. Nearly all state is
 * static and shared, so call order matters: drawMap clamps the camera and collects layer entries
 * first, scrollTo then updates the wrap fields, and drawMapWrapped reads those fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundManager extends Canvas implements Runnable {
    public static int centerX = 120;
    public static int panelY = 160;
    public static int scrollX, scrollY;
    public static SpriteFont[] sprites;
    public static SpriteFont font, activeSheet;
    private static long lastTickMs = 0L;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int frameCounter, subState, screenState, mode2;
    public static int firstVisible, itemCount2, cursorX2, cursorY2;
    public static int counter, countdown, cameraX2, cameraOffsetY2, clickY2;
    public static int deathCount, activeCount, activeStart, count, coinCount, lifeCount;
    public static GameObject activeEvent;
    public static long eventElapsedMs;
    public static GameObject effectPlayer;
    public static boolean mapLoaded;
    public static int gameState, gameMode;
    public static GameObject cameraPos;
    public static int fxPhase;
    public static byte[] messageText;
    public static int deathTimer, messageIcon, messageOffset, messageOffsetStep;
    public static byte[] mapData;
    public static int mapDataSize;
    /**
     * touchStartX/Y hold the last pixel position given to scrollTo. viewTileX/Y is the world tile
     * at the buffer's logical top-left corner. wrapTileX/Y is the buffer cell (0..12, 0..15) that
     * currently holds that tile.
     */
    public static int touchStartX, touchStartY, viewTileX, viewTileY, wrapTileX, wrapTileY;
    public static boolean needRedraw;
    /**
     * Screen rectangle the map view is drawn into; drawMap restores it as the clip when it
     * finishes.
     */
    public static int clipX, clipY, clipWidth, clipHeight;
    public static int fadeTimer, idleTimer;
    /**
     * Indexed by gameMode; drawMap clamps the camera horizontally only where the entry is -1.
     */
    public static final int[] axisMask;
    public static int gameTimeMs;
    /**
     * Indexed by gameMode, in seconds of gameTimeMs; -1 means the stage has no time limit.
     */
    public static final int[] stageLimits;
    /**
     * One byte per tile, stored row-major and levelW tiles wide; levelArea bounds the index, and a
     * value of 255 draws nothing.
     */
    public static byte[] levelPixels;
    public static int levelW, levelH, levelArea;
    public static byte[] frameCount3;
    public static int spawnCount;
    public static GameObject bossObject, exitSprite, exitObject, checkpoint;
    public static GameObject[] enemies2;
    public static int enemyCount2;
    public static byte[] effectTypes;
    /**
     * Parallel per-sprite arrays: the sheet index, the cell within that sheet, and the world pixel
     * position. They are addressed through the indices in visibleIndex.
     */
    public static short[] effectSlots, effectXs, effectYs;
    public static boolean[] spriteVisible;
    public static int[] cellCounts;
    public static short[][] cellLists;
    /**
     * Indices of the layer-2 sprites currently collected; cellCounts[2] is how many of them are
     * valid.
     */
    public static short[] visibleIndex;
    /**
     * The 88-pixel cell (4 tiles) the view was last in; the layer lists are collected again only
     * when this changes.
     */
    public static int lastCellX, lastCellY;
    public static short bonusA, ammo, bonusC, bonusD;

    /**
     * Draws the top-of-screen counters and timers for the current mode or active event, then a
     * health bar for some event types. A stage time limit takes priority and returns early, so
     * event timers never show in a mode that has one.
     */
    private static void drawHud(Graphics g) {
        // Mode 3 shows the sum of the four bonus counters over spawnCount.
        if (gameMode == 3) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            font.setFrame(1);
            font.drawString(new StringBuffer().append(bonusA + ammo + bonusC + bonusD).append("/").append(spawnCount).toString(), 189, 22, 17);
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(539), 189, 12, 17);
        }

        // stage time limit; the remaining seconds blink once five or fewer are left
        if (stageLimits[gameMode] != -1) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            font.setFrame(1);
            long remaining;
            // Each timer blinks the same way: with 5 or fewer seconds left it is hidden while
            // frameCounter % 8 is 0..3, giving 4 frames on and 4 off. For example, a 30 s limit at
            // gameTimeMs 26000 leaves 4.
            if ((remaining = stageLimits[gameMode] - gameTimeMs / 1000) <= 5L && frameCounter % 8 < 4)
                ;
            else {
                // Under 6 seconds, an extra backing cell (18) is drawn behind the digits while
                // they are visible.
                if (remaining < 6L)
                    sprites[8].drawCell(g, 18, 195, 42, 0);
                font.drawString(new StringBuffer().append("").append(remaining).toString(), 189, 22, 17);
            }
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(537), 189, 12, 17);
            return;
        }
        if (activeEvent == null)
            return;

        // attrs[2] selects the event type, attrs[1] its time limit in seconds (-1 for none), and
        // attrs[3] the target that deathCount is shown against.
        if (activeEvent.attrs[2] == 3) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            if (activeEvent.attrs[1] != -1) {
                font.setFrame(1);
                long remaining;
                if ((remaining = (long) activeEvent.attrs[1] - (long) eventElapsedMs / 1000L) <= 5L && frameCounter % 8 < 4)
                    ;
                else {
                    if (remaining < 6L)
                        sprites[8].drawCell(g, 18, 195, 42, 0);
                    // With a counter on the right at x 210, the timer sits to the left at x 165.
                    // When the timer is shown alone it is centered at x 189.
                    font.drawString(new StringBuffer().append("").append(remaining).toString(), 165, 22, 17);
                }
                activeSheet.setFrame(4);
                activeSheet.renderText(getTileData(537), 165, 12, 17);
            }
            font.setFrame(1);
            font.drawString(new StringBuffer().append(deathCount).append("/").append(activeEvent.attrs[3]).toString(), 210, 22, 17);
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(538), 210, 12, 17);
            // Event types 3 and 6 also draw effectPlayer at the panel anchor; types 5, 1 and 2
            // draw the same counters without it.
            effectPlayer.draw(g, centerX, panelY);
        }
        if (activeEvent.attrs[2] == 6) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            if (activeEvent.attrs[1] != -1) {
                font.setFrame(1);
                long remaining;
                if ((remaining = (long) activeEvent.attrs[1] - (long) eventElapsedMs / 1000L) <= 5L && frameCounter % 8 < 4)
                    ;
                else {
                    if (remaining < 6L)
                        sprites[8].drawCell(g, 18, 195, 42, 0);
                    font.drawString(new StringBuffer().append("").append(remaining).toString(), 165, 22, 17);
                }
                activeSheet.setFrame(4);
                activeSheet.renderText(getTileData(537), 165, 12, 17);
            }
            font.setFrame(1);
            font.drawString(new StringBuffer().append(deathCount).append("/").append(activeEvent.attrs[3]).toString(), 210, 22, 17);
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(538), 210, 12, 17);
            effectPlayer.draw(g, centerX, panelY);
        }
        if (activeEvent.attrs[2] == 5) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            if (activeEvent.attrs[1] != -1) {
                font.setFrame(1);
                long remaining;
                if ((remaining = (long) activeEvent.attrs[1] - (long) eventElapsedMs / 1000L) <= 5L && frameCounter % 8 < 4)
                    ;
                else {
                    if (remaining < 6L)
                        sprites[8].drawCell(g, 18, 195, 42, 0);
                    font.drawString(new StringBuffer().append("").append(remaining).toString(), 165, 22, 17);
                }
                activeSheet.setFrame(4);
                activeSheet.renderText(getTileData(537), 165, 12, 17);
            }
            font.setFrame(1);
            font.drawString(new StringBuffer().append(deathCount).append("/").append(activeEvent.attrs[3]).toString(), 210, 22, 17);
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(538), 210, 12, 17);
        }
        if (activeEvent.attrs[2] == 1 || activeEvent.attrs[2] == 2) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            if (activeEvent.attrs[1] != -1) {
                font.setFrame(1);
                long remaining;
                if ((remaining = (long) activeEvent.attrs[1] - (long) eventElapsedMs / 1000L) <= 5L && frameCounter % 8 < 4)
                    ;
                else {
                    if (remaining < 6L)
                        sprites[8].drawCell(g, 18, 195, 42, 0);
                    font.drawString(new StringBuffer().append("").append(remaining).toString(), 165, 22, 17);
                }
                activeSheet.setFrame(4);
                activeSheet.renderText(getTileData(537), 165, 12, 17);
            }
            font.setFrame(1);
            font.drawString(new StringBuffer().append(deathCount).append("/").append(activeEvent.attrs[3]).toString(), 210, 22, 17);
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(538), 210, 12, 17);
        }
        // These types show only a timer, and only when the event has a time limit.
        if ((activeEvent.attrs[2] == 0 || activeEvent.attrs[2] == 4 || activeEvent.attrs[2] == 7 || activeEvent.attrs[2] == 8 || activeEvent.attrs[2] == 9 || activeEvent.attrs[2] == 10 || activeEvent.attrs[2] == 11) && activeEvent.attrs[1] != -1) {
            sprites[8].drawCell(g, 9, 195, 42, 0);
            font.setFrame(1);
            long remaining;
            if ((remaining = (long) activeEvent.attrs[1] - (long) eventElapsedMs / 1000L) <= 5L && frameCounter % 8 < 4)
                ;
            else {
                if (remaining < 6L)
                    sprites[8].drawCell(g, 18, 195, 42, 0);
                font.drawString(new StringBuffer().append("").append(remaining).toString(), 189, 22, 17);
            }
            activeSheet.setFrame(4);
            activeSheet.renderText(getTileData(537), 189, 12, 17);
        }
        // health bars of the event's target object
        if (activeEvent.attrs[2] == 7 && exitSprite.state != 0) {
            sprites[9].drawCellParts(13, 140, 320, 0);
            GameObject.drawBar(g, 172, 305, 60, 7, exitSprite.attrs[1], exitSprite.attrs[6], 0x90f3);
        }
        if (activeEvent.attrs[2] == 9) {
            sprites[9].drawCellParts(12, 140, 320, 0);
            GameObject.drawBar(g, 172, 305, 60, 7, bossObject.attrs[1], bossObject.attrs[10], 0x90f3);
        }
        if (activeEvent.attrs[2] == 8) {
            sprites[9].drawCellParts(14, 140, 320, 0);
            GameObject.drawBar(g, 172, 305, 60, 7, exitObject.attrs[1], exitObject.attrs[17], 0x90f3);
        }
        if (activeEvent.attrs[2] == 11) {
            sprites[9].drawCellParts(15, 140, 320, 0);
            GameObject.drawBar(g, 172, 305, 60, 7, checkpoint.attrs[4], checkpoint.attrs[9], 0x90f3);
        }
    }

    private static void updateAll() {
        updateFade();
    }

    /**
     * Entry point for drawing one frame. It resets SpriteFont.renderMode, then draws by gameState,
     * and any state not listed draws nothing except the message.
     */
    private static void paint2(Graphics g) {
        SpriteFont.renderMode = 0;
        // A non-zero scrollY requests a full rebuild: scrollX becomes -1 and needRedraw forces
        // scrollTo to repaint the whole buffer on its next call.
        if (scrollY != 0) {
            scrollX = -1;
        }
        if (scrollY != 0) {
            needRedraw = true;
        }
        switch (gameState) {
            case 0:
                drawMap(g);
                renderObjects(g);
                drawItems(g);
                updateAll();
                renderFrame(g);
                renderEffects(g);
                break;

            case 1:
                drawLeaveLevel(g);
                break;

            case 8:
                drawResetState(g);
                break;

            case 9:
                drawFadeIn(g);
                break;

            case 11:
                renderFrame(g);
                paintOverlay(g);
                break;

            case 110:
                drawFrame(g);
                renderEffects(g);
                break;

            case 111:
                drawScreen(g);
                updateAll();
                break;
        }
        // The message band is drawn last, over whatever the state drew, for as long as deathTimer
        // is positive.
        if (deathTimer > 0) {
            drawMessage(g);
        }
        // Cleared every frame so that a request through scrollY takes effect only once.
        scrollY = 0;
    }

    // scrolls the wrapped tile buffer, or redraws it whole when the jump is too large
    private static void scrollTo(int x, int y) {
        // needRedraw skips the incremental checks and goes straight to a full refresh.
        boolean useFullRefresh = needRedraw;
        int tiles;
        if (!useFullRefresh) {
            // diffX is how far the wanted view left edge lies from the buffer's left edge, in
            // pixels.
            int diffX = x - viewTileX * 22;
            if (diffX < 0) {
                // Moving left needs ceil(-diffX / 22) new columns; for example diffX -5 gives (21
                // + 5) / 22 = 1. A shift of 13 or more replaces the whole buffer, so a full
                // refresh is used.
                if ((tiles = (22 - 1 - diffX) / 22) >= 13)
                    useFullRefresh = true;
                else {
                    viewTileX -= tiles;
                    wrapTileX -= tiles;
                    if (wrapTileX < 0)
                        wrapTileX += 13;
                    // The new columns go into the buffer cells freed at the wrapped left edge;
                    // refreshRegion draws them across all 16 rows.
                    refreshRegion(viewTileX, viewTileY, tiles, 16);
                }
            } else if (diffX > 46) {
                if ((tiles = (diffX - 23) / 22) >= 13)
                    useFullRefresh = true;
                else {
                    viewTileX += tiles;
                    wrapTileX += tiles;
                    if (wrapTileX >= 13)
                        wrapTileX -= 13;
                    // Newly exposed world columns are the last `tiles` columns of the 13-wide
                    // window.
                    refreshRegion((viewTileX + 13) - tiles, viewTileY, tiles, 16);
                }
            }
        }
        if (!useFullRefresh) {
            int diffY = y - viewTileY * 22;
            if (diffY < 0) {
                if ((tiles = (22 - 1 - diffY) / 22) >= 16)
                    useFullRefresh = true;
                else {
                    viewTileY -= tiles;
                    wrapTileY -= tiles;
                    if (wrapTileY < 0)
                        wrapTileY += 16;
                    refreshRegion(viewTileX, viewTileY, 13, tiles);
                }
            } else if (diffY > 32) {
                if ((tiles = (diffY - 1) / 22) >= 16)
                    useFullRefresh = true;
                else {
                    viewTileY += tiles;
                    wrapTileY += tiles;
                    if (wrapTileY >= 16)
                        wrapTileY -= 16;
                    refreshRegion(viewTileX, (viewTileY + 16) - tiles, 13, tiles);
                }
            }
        }
        if (useFullRefresh) {
            // A full refresh resets the wrap to 0 and anchors at the tile under the view.
            viewTileX = x / 22;
            viewTileY = y / 22;
            wrapTileX = 0;
            wrapTileY = 0;
            // The buffer window is kept inside the level, and the excess goes into the wrap
            // offset. For example, with levelW 20 and x / 22 = 10, viewTileX becomes 7 and
            // wrapTileX 3.
            if (viewTileX > levelW - 13) {
                wrapTileX = viewTileX - (levelW - 13);
                viewTileX = levelW - 13;
            }
            if (viewTileY > levelH - 16) {
                wrapTileY = viewTileY - (levelH - 16);
                viewTileY = levelH - 16;
            }
            refreshRegion(viewTileX, viewTileY, 13, 16);
        }
        screenGraphics.setClip(0, 0, 286, 352);
        needRedraw = false;
        // Stored so drawMapWrapped can work out the sub-tile position of the view inside the
        // buffer.
        touchStartX = x;
        touchStartY = y;
    }

    /**
     * Draws world tiles [startTile, startTile + count) into the wrapped buffer through
     * screenGraphics, and then the layer-2 sprites over the affected buffer rectangles.
     */
    private static void refreshRegion(int startTileX, int startTileY, int tileCountX, int tileCountY) {
        // When mapLoaded is false, layer 2 is collected here for exactly the refreshed area, and
        // the previous list's visibility flags are cleared first. The area is in 4-tile cells,
        // rounded up with (count + 3) / 4.
        if (!mapLoaded) {
            for (int i = 0; i < cellCounts[2]; i++) {
                spriteVisible[visibleIndex[i]] = false;
            }
            cellCounts[2] = 0;
            collectCellEntries(2, startTileX / 4, startTileY / 4, (tileCountX + 4 - 1) / 4, (tileCountY + 4 - 1) / 4);
        }
        int endTileX = startTileX + tileCountX;
        int endTileY = startTileY + tileCountY;
        // The range is clamped to the 13 by 16 window; an empty result draws nothing.
        if (startTileX < viewTileX)
            startTileX = viewTileX;
        if (endTileX > viewTileX + 13)
            endTileX = viewTileX + 13;
        if (startTileY < viewTileY)
            startTileY = viewTileY;
        if (endTileY > viewTileY + 16)
            endTileY = viewTileY + 16;
        if (startTileX >= endTileX || startTileY >= endTileY)
            return;
        screenGraphics.setClip(0, 0, 286, 352);
        SpriteFont.setGraphics(screenGraphics);
        int tileY = startTileY * levelW;
        // A world tile t lands in buffer column (t + wrapTileX - viewTileX) % 13. The loops below
        // subtract 286 or 352 when a position passes the buffer edge.
        int screenX = (startTileX + (wrapTileX - viewTileX)) % 13 * 22;
        int screenY = (startTileY + (wrapTileY - viewTileY)) % 16 * 22;
        // Single column and single row, the usual incremental cases, use simpler loops than the
        // general two-dimensional one.
        if (tileCountX == 1) {
            int currentScreenY = screenY;
            for (int ty = startTileY; ty < endTileY; ty++) {
                if (currentScreenY >= 352)
                    currentScreenY -= 352;
                drawTile(startTileX + tileY, screenX, currentScreenY);
                tileY += levelW;
                currentScreenY += 22;
            }
        } else if (tileCountY == 1) {
            int currentScreenX = screenX;
            for (int tx = startTileX; tx < endTileX; tx++) {
                if (currentScreenX >= 286)
                    currentScreenX -= 286;
                drawTile(tx + tileY, currentScreenX, screenY);
                currentScreenX += 22;
            }
        } else {
            int currentScreenX = screenX;
            for (int tx = startTileX; tx < endTileX; tx++) {
                if (currentScreenX >= 286)
                    currentScreenX -= 286;
                int currentTileY = tileY;
                int currentScreenY = screenY;
                for (int ty = startTileY; ty < endTileY; ty++) {
                    if (currentScreenY >= 352)
                        currentScreenY -= 352;
                    drawTile(tx + currentTileY, currentScreenX, currentScreenY);
                    currentTileY += levelW;
                    currentScreenY += 22;
                }
                currentScreenX += 22;
            }
        }
        // Buffer cell range of the refresh, with the end exclusive. If the start is not below the
        // end, the range wraps past the buffer edge and is split. For example, with wrapTileX 10
        // and viewTileX 0, tiles 2..4 give 12 and 2, so columns 12 and 0..1 are drawn.
        int alignedX1 = (startTileX + wrapTileX - viewTileX) % 13;
        int alignedX2 = (endTileX - 1 + wrapTileX - viewTileX) % 13 + 1;
        int alignedY1 = (startTileY + wrapTileY - viewTileY) % 16;
        int alignedY2 = (endTileY - 1 + wrapTileY - viewTileY) % 16 + 1;
        if (alignedX1 < alignedX2) {
            if (alignedY1 < alignedY2) {
                drawTileRect(alignedX1, alignedY1, alignedX2 - alignedX1, alignedY2 - alignedY1);
            } else {
                drawTileRect(alignedX1, alignedY1, alignedX2 - alignedX1, 16 - alignedY1);
                drawTileRect(alignedX1, 0, alignedX2 - alignedX1, alignedY2);
            }
        } else if (alignedY1 < alignedY2) {
            drawTileRect(alignedX1, alignedY1, 13 - alignedX1, alignedY2 - alignedY1);
            drawTileRect(0, alignedY1, alignedX2, alignedY2 - alignedY1);
        } else {
            // Wrapping on both axes needs four rectangles, one for each corner piece.
            drawTileRect(alignedX1, alignedY1, 13 - alignedX1, 16 - alignedY1);
            drawTileRect(alignedX1, 0, 13 - alignedX1, alignedY2);
            drawTileRect(0, alignedY1, alignedX2, 16 - alignedY1);
            drawTileRect(0, 0, alignedX2, alignedY2);
        }
    }

    /**
     * Redraws every collected layer-2 sprite, clipped to one rectangle of buffer cells, so sprites
     * straddling refreshed and untouched tiles are repainted consistently.
     */
    private static void drawTileRect(int left, int top, int width, int height) {
        int offsetX = wrapTileX - viewTileX;
        // Buffer cells left of wrapTileX hold world tiles one buffer-width further on, so the
        // world-to-buffer offset shifts back by 13 tiles (16 vertically).
        if (left < wrapTileX)
            offsetX -= 13;
        int offsetY = wrapTileY - viewTileY;
        if (top < wrapTileY)
            offsetY -= 16;
        screenGraphics.setClip(left * 22, top * 22, width * 22, height * 22);
        // screenX/Y convert a sprite's world pixel position into buffer pixels.
        int screenX = ((offsetX * 22) << 8) - 0 >> 8;
        screenX += 0;
        int screenY = ((offsetY * 22) << 8) - 0 >> 8;
        screenY += 0;
        int count = cellCounts[2];
        for (int i = 0; i < count; i++) {
            int spriteIdx = visibleIndex[i];
            sprites[effectTypes[spriteIdx]].drawCellParts(effectSlots[spriteIdx], screenX + effectXs[spriteIdx], screenY + effectYs[spriteIdx], 0);
        }
    }

    /**
     * Draws one tile from levelPixels into the buffer; indices outside the level are ignored.
     */
    private static void drawTile(int tileIndex, int screenX, int screenY) {
        if (tileIndex < 0 || tileIndex >= levelArea)
            return;
        int data;
        if ((data = levelPixels[tileIndex] & 0xFF) == 255)
            ;
        else {
            // The clip keeps the sheet cell inside its 22 by 22 slot so it cannot spill into
            // neighboring buffer cells.
            screenGraphics.setClip(screenX, screenY, 22, 22);
            sprites[45].drawCellParts(data, screenX, screenY, 0);
        }
    }

    /**
     * Positions the camera, refreshes the tile buffer for it and draws the map into the clip
     * rectangle. Enemy updates run here as well, once per drawn frame.
     */
    private static void drawMap(Graphics g) {
        cameraPos.x = cameraPos.x * 1 / 1;
        // cameraPos is fixed point with 8 fraction bits; masking with -256 drops the fraction so
        // the view moves in whole pixels. For example -5000 becomes -5120, which is 20 px.
        cameraPos.x &= -256;
        cameraPos.x = cameraPos.x * 1 / 1;
        cameraPos.y = cameraPos.y * 1 / 1;
        cameraPos.y &= -256;
        cameraPos.y = cameraPos.y * 1 / 1;
        // The camera is a negative offset, so it is clamped to the range from -(level size - view
        // size) to 0.
        int maxOffsetX = -((levelW * 22 - clipWidth) << 8);
        int maxOffsetY = -((levelH * 22 - clipHeight) << 8);
        if (axisMask[gameMode] == -1) {
            if (cameraPos.x > 0)
                cameraPos.x = 0;
            if (cameraPos.x < maxOffsetX)
                cameraPos.x = maxOffsetX;
        }
        if (cameraPos.y > 0)
            cameraPos.y = 0;
        if (cameraPos.y < maxOffsetY)
            cameraPos.y = maxOffsetY;
        int scrollX2 = -(cameraPos.x >> 8);
        int scrollY2 = -(cameraPos.y >> 8);
        // Cells are 88 px, 4 tiles. Layers 0 and 1, and layer 2 when mapLoaded is set, are
        // collected again over 3 by 4 cells only when the view enters a new cell.
        int cellX = scrollX2 / 88;
        int cellY = scrollY2 / 88;
        if (cellX != lastCellX || cellY != lastCellY) {
            lastCellX = cellX;
            lastCellY = cellY;
            collectCellEntries(0, cellX, cellY, 3, 4);
            collectCellEntries(1, cellX, cellY, 3, 4);
            if (mapLoaded) {
                for (int i = 0; i < cellCounts[2]; i++) {
                    spriteVisible[visibleIndex[i]] = false;
                }
                cellCounts[2] = 0;
                collectCellEntries(2, cellX, cellY, 3, 4);
            }
        }
        for (int j = 0; j < enemyCount2; j++) {
            enemies2[j].update();
        }
        // Any exception from scrolling or blitting is swallowed so the frame continues, and the
        // clip below is restored either way.
        try {
            scrollTo(scrollX2, scrollY2);
            drawMapWrapped(g);
        } catch (Exception ex) {
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Copies the wrapped buffer so that the view appears unwrapped on screen. Each axis is split
     * into two blits when the view crosses the buffer edge.
     */
    private static void drawMapWrapped(Graphics g) {
        int srcX1_0 = wrapTileX * 22;
        int srcY1_0 = wrapTileY * 22;
        // srcX2/Y2 is the buffer pixel shown at the view's top-left corner: the wrap position plus
        // the view's offset inside the buffer.
        int srcX2 = (wrapTileX - viewTileX) * 22 + touchStartX;
        int srcY2 = (wrapTileY - viewTileY) * 22 + touchStartY;
        if (srcX2 > 286)
            srcX2 -= 286;
        if (srcY2 > 352)
            srcY2 -= 352;
        // flagA and flagB mean no split is needed on that axis.
        boolean flagA = (srcX2 < srcX1_0 || srcX2 <= 286 - clipWidth);
        boolean flagB = (srcY2 < srcY1_0 || srcY2 <= 352 - clipHeight);
        if (flagA) {
            if (flagB) {
                drawImageClipped(g, clipX, clipY, clipWidth, clipHeight, clipX - srcX2, clipY - srcY2);
            } else {
                int topH = 352 - srcY2;
                drawImageClipped(g, clipX, clipY, clipWidth, topH, clipX - srcX2, clipY - srcY2);
                drawImageClipped(g, clipX, clipY + topH, clipWidth, clipHeight - topH, clipX - srcX2, clipY + topH);
            }
        } else if (flagB) {
            // leftW pixels come from the buffer's right end, and the rest from buffer x 0 placed
            // right after it. For example, srcX2 250 and clipWidth 240 give 36 px plus 204 px.
            int leftW = 286 - srcX2;
            drawImageClipped(g, clipX, clipY, leftW, clipHeight, clipX - srcX2, clipY - srcY2);
            drawImageClipped(g, clipX + leftW, clipY, clipWidth - leftW, clipHeight, clipX + leftW, clipY - srcY2);
        } else {
            int leftW = 286 - srcX2;
            int topH = 352 - srcY2;
            drawImageClipped(g, clipX, clipY, leftW, topH, clipX - srcX2, clipY - srcY2);
            drawImageClipped(g, clipX + leftW, clipY, clipWidth - leftW, topH, clipX + leftW, clipY - srcY2);
            drawImageClipped(g, clipX, clipY + topH, leftW, clipHeight - topH, clipX - srcX2, clipY + topH);
            drawImageClipped(g, clipX + leftW, clipY + topH, clipWidth - leftW, clipHeight - topH, clipX + leftW, clipY + topH);
        }
    }

    /**
     * Anchor 0 places the image's top-left corner at the offset; the clip limits what is drawn to
     * the target rectangle.
     */
    private static void drawImageClipped(Graphics g, int clipLeft, int clipTop, int clipWidth, int clipHeight, int offsetX, int offsetY) {
        g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        g.drawImage(backgroundImage, offsetX, offsetY, 0);
    }

    private static void loadMapData(byte[] data, int size) {
        mapData = data;
        mapDataSize = size;
        // Sets the 2 bit of scrollX and leaves the other bits unchanged.
        scrollX |= 2;
    }

    /**
     * Draws a black full-width band centered in the clip area, with wrapped message text and an
     * optional icon.
     */
    private static void drawMessage(Graphics g) {
        SpriteFont.setGraphics(g);
        g.setColor(0);
        activeSheet.baseline = 4;
        int effectMargin = 0;
        if (messageIcon != -1) {
            // The icon takes 16 px of wrap width, and the text is shifted 8 px right to leave room
            // for it.
            effectMargin += 16;
        }
        short[] lines = activeSheet.wrapText(messageText, 240 - 8 - effectMargin);
        int cx = 240 / 2;
        if (messageIcon != -1) {
            cx += 8;
        }
        // lines[0] is the line count. For example, 2 lines with a line height of 14 and spacing 4
        // give 2*14 + 4 + 10 = 42 px.
        int h = lines[0] * activeSheet.getFirstHeight() + (lines[0] - 1) * activeSheet.baseline + 10;
        int cy = clipY + (clipHeight - h) / 2;
        g.fillRect(0, cy, 240, h);
        activeSheet.setFrame(0);
        activeSheet.drawLines(messageText, lines, cx + messageOffset, cy + h / 2 + 0, 0, -1, 3);
        if (messageIcon != -1) {
            short maxW = 0;
            // Line widths are stored at lines[2], lines[4], and so on; the widest decides where
            // the icon goes.
            for (int i = 0, off = 2; i < lines[0]; i++, off += 2) {
                if (lines[off] > maxW)
                    maxW = lines[off];
            }
            // The icon sits 16 px left of the widest line's left edge; if that is under 8 it is
            // placed at 10.
            int x1 = cx - (maxW / 2) - 16 + messageOffset;
            if (x1 < 8)
                x1 = 8 + 2;
            sprites[10].drawCellParts(messageIcon, x1, cy + h / 2, 0);
        }
        // messageOffset shrinks by messageOffsetStep every frame, sliding the text into place, and
        // both reset to 0 once it reaches 0.
        messageOffset -= messageOffsetStep;
        if (messageOffset <= 0) {
            messageOffset = messageOffsetStep = 0;
        }
    }

    /**
     * Lowers fadeTimer by 8 per call; when it reaches 0 it stops there and switches to state 0.
     */
    private static void fadeOut() {
        if ((fadeTimer -= 8) <= 0) {
            fadeTimer = 0;
            setCurrentState(0);
        }
    }

    /**
     * Draws the normal play scene, then covers the screen with black whose alpha is fadeTimer. For
     * example, fadeTimer 200 gives ARGB 0xC8000000, and 0 leaves the scene uncovered.
     */
    private static void drawFadeIn(Graphics g) {
        drawMap(g);
        renderObjects(g);
        drawItems(g);
        updateAll();
        renderFrame(g);
        DirectGraphics dg;
        (dg = DirectUtils.getDirectGraphics(g)).setARGBColor(fadeTimer << 24);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * After 60 calls it switches to state 0, forces a full buffer redraw and sets the 2 and 4 bits
     * of scrollX.
     */
    private static void timerTick() {
        if (++idleTimer >= 60) {
            setCurrentState(0);
            needRedraw = true;
            scrollX |= 6;
        }
    }
}
