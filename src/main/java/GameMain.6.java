/*
 * Runs the photo capture flow, the info and help pages, and the viewport camera, all over shared
 * static state; input arrives as key bitmasks in keysPressed and keysRepeated. The capture flow
 * waits in updateLoading until the camera is ready. It then takes a snapshot in updateConfirm,
 * lets the player move a 30-pixel frame over it in updatePanelInput, and previews the copied
 * region. updateNavigation commits that region by incrementing photoCount. Help pages are laid out
 * twice, once to measure and once to draw. The camera modes move viewport in 8-bit fixed point,
 * where 256 units make one pixel, on a 128x160 screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {

    /**
     * Pixel size of each of the three photo slots; indexing by photoCount requires photoCount to
     * be 0, 1 or 2.
     */
    public static final int[] widths = {30, 30, 30};
    public static final int[] heights = {30, 30, 30};
    /**
     * paintScreen redraws a layer whenever its flag is nonzero and clears it afterwards; callers
     * set -1 to force the redraw.
     */
    public static int overlayDirty;
    public static int contentDirty;
    public static Sprite[] sprites;
    public static Sprite textFont;
    public static Sprite labelFont;
    public static int state;
    public static String appVersion = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static String brandName = "Lumo";
    public static int shopFocus = -1;
    public static boolean cacheReady;
    private static long startTime = 0L;
    private static long lastTime = -1L;
    public static Image backBuffer;
    public static Graphics buffer;
    public static int tick;
    public static int menuFocus;
    public static int gameMode;
    public static int[] menuList = {60, 1, 131074, 77, 61, 3, 6, 59, 15, 4, 5, 60, 54};
    public static int[] resultList = {60, 30, 40, 7, 15, 0, 5, 53, 54};
    public static int[] highscoreList = {6, 45, 46, 47, 53, 54};
    public static byte[] resourceData = new byte[40];
    public static int listOffset;
    public static int listSize;
    public static int listCursor = 0;
    /**
     * States saved by pushState, at most eight deep; stackTop is -1 when the stack is empty.
     */
    public static int[] stateStack = new int[8];
    public static int stackTop = -1;
    public static int loadTicks = -1;
    public static int pendingState = -1;
    public static int returnState = -1;
    public static int itemCount;
    public static int itemOffset;
    public static Actor[] actors;
    public static int roundIndex;
    public static int roundCount;
    public static int scoreValue;
    public static int bonusValue;
    public static int comboValue;
    public static int lastKeyCode = -1;
    public static int keyHoldTicks = 0;
    public static CameraCapture camera = null;
    public static Image maskImage;
    public static Image maskFrame;
    public static boolean cameraReady = false;
    public static boolean cameraStarted = false;
    public static int slotCursor = 0;
    /**
     * Top-left corner of the 30-pixel selection frame on the snapshot; updatePanelInput keeps
     * areaX in 1..95 and areaY in 1..90.
     */
    public static int areaX;
    public static int areaY;
    public static int page;
    public static int pageCount;
    public static int infoMode;
    /**
     * Packed text id of each help page title; the page whose title is 355 also gets the overlay
     * arrow at arrowY.
     */
    public static final int[] helpTitles = {334, 339, 334, 347, 350, 353, 355};
    /**
     * Set to false by paintTitleBlock for the measuring pass and to true for the drawing pass;
     * layTextBlock and layoutOptions draw only while it is true.
     */
    public static boolean paint;
    public static int arrowY;
    public static Actor boundsActor;
    public static Actor cameraTarget;
    public static byte cameraMode;
    public static int focusX;
    public static int focusY;
    public static boolean followEnabled;
    public static int followOffsetX;
    public static int followOffsetY;
    public static int pageX;
    public static int pageY;
    /**
     * Number of committed photos, which is also the slot index of the frame being previewed and
     * not yet confirmed.
     */
    public static int photoCount;
    public static int selectedPhoto;
    public static int playMode;
    public static int playSubMode;
    public static int mapIndex;
    public static Actor player;
    /**
     * Its x and y are the screen offset of the world in 8-bit fixed point, so a world point
     * appears at viewport.x + x.
     */
    public static Actor viewport;
    public static int spawnTimer;
    public static int pendingTimer;
    public static int cooldown;
    /**
     * Shake amplitude counters; each tick of updateCamera applies one step and counts them down to
     * zero.
     */
    public static byte shakeX;
    public static byte shakeY;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int viewMarginX;
    public static int viewMarginY;
    public static final int[] mapScrollModes;
    public static int mapWidth;
    public static int mapHeight;
    public static int keysRepeated;
    public static int keysPressed;

    private static void paintPreview(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // A null slot means no frame has been copied yet, so only the background and soft keys are
        // drawn.
        if (CameraCapture.framePixels[photoCount] != null) {
            sprites[0].drawAt(86, 64, 86, 0);
            // The image's top-left lands at (64 - w/2, 60 - h), so a 30x30 frame covers x 49..79
            // and y 30..60.
            Actor.drawRgb(CameraCapture.framePixels[photoCount], widths[photoCount], heights[photoCount], widths[photoCount] / 2,
                    heights[photoCount], 64 - widths[photoCount] / 2, 60 - heights[photoCount], 0, 0);
        }
        drawSoftKeys(g, 53, 434);
    }

    private static void updatePanelInput() {
        // 0x810000 / 0x4020: confirm keys, 0x408000: back keys
        if ((keysPressed & 0x810000) == 0 && (keysPressed & 0x4020) == 0) {
            if ((keysPressed & 0x408000) != 0) {
                if (CameraCapture.videoControl != null) {
                    CameraCapture.videoControl.setVisible(false);
                }
                // The video overlay is hidden before leaving, or it would stay visible over the
                // next screen.
                popState();
                menuFocus = 0;
                return;
            }
            if ((keysRepeated & 0x404) != 0) {
                if (areaY > 1) {
                    areaY--;
                    return;
                }
            } else if ((keysRepeated & 0x900) != 0) {
                // The frame stops at 90, so a 30-pixel frame ends at y 120, above the caption band
                // that starts at 130.
                if (areaY < 99 && areaY < 90) {
                    areaY++;
                    return;
                }
            } else if ((keysRepeated & 0x1010) != 0) {
                if (areaX > 1) {
                    areaX--;
                    return;
                }
            } else if ((keysRepeated & 0x2040) != 0 && areaX < 95) {
                areaX++;
            }
        } else if (CameraCapture.videoControl != null) {
            // copyFrameRegion is only reached while videoControl is non-null; with no video
            // control, confirm does nothing.
            CameraCapture.copyFrameRegion();
            setState(202);
            return;
        }
    }

    private static void paintAreaChooser(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(CameraCapture.snapshot, 0, 0, 0);
        g.drawImage(maskFrame, areaX, areaY, 0);
        // Each arrow frame is held for 3 ticks; with 4 frames the cycle is 12 ticks, so tick 7
        // shows frame 7 % 12 / 3 = 2. All four arrows use the cycle length taken from animation 2.
        int span = sprites[8].getFrameCount(2) * 3;
        // The arrows sit 5 pixels outside the middle of each edge of the 30-pixel frame: above,
        // below, left and right.
        sprites[8].drawFrame(g, 4, tick % span / 3, areaX + 15, areaY - 5, 0);
        sprites[8].drawFrame(g, 5, tick % span / 3, areaX + 15, areaY + 30 + 5, 0);
        sprites[8].drawFrame(g, 2, tick % span / 3, areaX - 5, areaY + 15, 0);
        sprites[8].drawFrame(g, 3, tick % span / 3, areaX + 30 + 5, areaY + 15, 0);
        // The colour is still 0 from the earlier fill, so this blacks out the bottom 30 pixels
        // behind the caption.
        g.fillRect(0, 130, 128, 30);
        labelFont.drawText(g, "please choose the area", 64, 140, 3);
        drawSoftKeys(g, 53, 434);
    }

    private static void updateLoading() {
        // Nothing happens until loadTicks reaches 10.
        if (loadTicks < 10) {
            return;
        }
        // cameraStarted makes this setup run once per loading visit; it is cleared again once the
        // camera is ready, so the next visit repeats it.
        if (!cameraStarted) {
            System.gc();
            if (maskImage == null) {
                try {
                    // A failure here leaves maskImage null, which later sends the flow to state 2
                    // instead of the viewfinder.
                    maskImage = Image.createImage("/mask");
                    maskFrame = Image.createImage("/mask1");
                } catch (Exception ex) {
                }
            }
            cacheReady = true;
            if (camera == null) {
                camera = new CameraCapture(getInstance());
            } else {
                cameraReady = true;
            }
            cameraStarted = true;
        }
        // Polls once per call, blocking the calling thread for 100 ms each time, until cameraReady
        // becomes true.
        if (!cameraReady) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            Thread.yield();
            return;
        }
        cacheReady = true;
        cameraStarted = false;
        if (maskImage != null) {
            setState(201);
            if (CameraCapture.videoControl != null) {
                CameraCapture.videoControl.setVisible(true);
                return;
            }
        } else {
            // Without mask images the area chooser cannot be drawn, so the flow falls back to
            // state 2 with menuList.
            loadItems(menuList, 1);
            setState(2);
            menuFocus = 0;
        }
    }

    private static void updateConfirm() {
        System.gc();
        // Only bit 0x4000 takes the snapshot; a failed snapshot or a missing video control leaves
        // the state unchanged so the key can be pressed again.
        if ((keysPressed & 0x4000) != 0) {
            if (CameraCapture.takeSnapshot() && CameraCapture.videoControl != null) {
                CameraCapture.videoControl.setVisible(false);
                setState(207);
                // 49 + 15 = 64, so the 30-pixel frame starts centred horizontally on the 128-pixel
                // screen.
                areaX = 49;
                areaY = 30;
                return;
            }
        } else if ((keysPressed & 0x408000) != 0) {
            if (CameraCapture.videoControl != null) {
                CameraCapture.videoControl.setVisible(false);
            }
            popState();
            menuFocus = 0;
        }
    }

    private static void updateNavigation() {
        System.gc();
        if ((keysPressed & 0x810000) == 0 && (keysPressed & 0x4020) == 0) {
            // Back shows the live video again and returns to state 201 for a retake; the pending
            // slot is left unconsumed.
            if ((keysPressed & 0x408000) != 0) {
                if (CameraCapture.videoControl != null) {
                    CameraCapture.videoControl.setVisible(true);
                }
                setState(201);
            }
            return;
        }
        // Counting the previewed slot commits it; the next capture then fills the following slot.
        photoCount++;
        popState();
        menuFocus = 0;
    }

    public static void releaseResources() {
        // The steps run in order inside one try: if camera is null, sprites[0] and videoControl
        // are already cleared when the NullPointerException is swallowed. The player is stopped
        // before it is closed.
        try {
            sprites[0] = null;
            CameraCapture.videoControl = null;
            camera.player.stop();
            camera.player.close();
            camera.player = null;
            camera = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    private static void setStatistics() {
        // sprites[0] is loaded lazily from "/d3". The raw resource bytes are released by
        // clearResources only after init, because load reads them through getResourceBytes(0).
        if (sprites[0] == null) {
            loadResource("/d3", true);
            sprites[0] = new Sprite();
            sprites[0].load(getResourceBytes(0), 0);
            sprites[0].setBounds(0, 0, -1, -1);
            sprites[0].init();
            clearResources();
        }
        if ((keysPressed & 0x408000) != 0) {
            // Back unwinds every saved state until stackTop is -1. Confirm is still checked
            // afterwards in the same tick.
            while (stackTop >= 0) {
                popState();
            }
        }
        if ((keysPressed & 0x810000) != 0 || (keysPressed & 0x20) != 0) {
            loadItems(highscoreList, 1);
            setState(204);
        }
    }

    private static void updateSaveSlots(boolean ssl) {
        // Left and right wrap the cursor over 0..photoCount-1; with no photos, left leaves it at
        // -1.
        if ((keysPressed & 0x1010) != 0) {
            slotCursor--;
            if (slotCursor < 0) {
                slotCursor = photoCount - 1;
            }
        }
        if ((keysPressed & 0x2040) != 0) {
            slotCursor++;
            if (slotCursor >= photoCount) {
                slotCursor = 0;
            }
        }
        // popState does not return here, so a confirm key in the same tick is still handled below.
        if ((keysPressed & 0x408000) != 0) {
            popState();
        }
        if (photoCount > 0 && (keysPressed & 0x810000) != 0) {
            if (ssl) {
                // delete the selected photo and close the gap
                if (slotCursor < photoCount - 1) {
                    for (int n = slotCursor; n < photoCount - 1; n++) {
                        System.arraycopy(CameraCapture.framePixels[n + 1], 0,
                                CameraCapture.framePixels[n], 0, CameraCapture.framePixels[n + 1].length);
                    }
                    CameraCapture.framePixels[photoCount - 1] = null;
                } else {
                    // Deleting the last slot moves the cursor back one, to -1 when it was the only
                    // photo.
                    CameraCapture.framePixels[slotCursor] = null;
                    slotCursor--;
                }
                photoCount--;
                // Keeps selectedPhoto pointing at an existing photo after the list shrinks.
                if (selectedPhoto > photoCount - 1 && photoCount > 0) {
                    selectedPhoto = photoCount - 1;
                    return;
                }
            } else {
                selectedPhoto = slotCursor;
                popState();
            }
        }
    }

    private static void setAbout(int mode, int pages, int extra) {
        pushState();
        // Both layers are marked dirty so the first paint of state 23 redraws everything.
        overlayDirty = -1;
        contentDirty = -1;
        setState(23);
        page = 0;
        pageCount = pages;
        infoMode = mode;
        // In mode 1 the pages parameter is ignored: pages are counted from the '*' separators
        // among packed entries 437..523. Two separators give 3 pages.
        if (mode == 1) {
            // pages of the about text are separated by single '*' entries
            pageCount = 1;
            for (int n = 0; n < 87; n++) {
                byte[] data;
                if ((data = getPackedBytes(437 + n)) != null && data.length == 1 && data[0] == '*') {
                    pageCount++;
                }
            }
        }
    }

    private static void updateOptions() {
        // Every page change marks both layers dirty so the new page is laid out again. Paging
        // wraps in both directions.
        if ((keysPressed & 0x1010) != 0) {
            overlayDirty = -1;
            contentDirty = -1;
            page--;
            if (page < 0) {
                page = pageCount - 1;
            }
        }
        if ((keysPressed & 0x2040) != 0) {
            overlayDirty = -1;
            contentDirty = -1;
            page++;
            if (page >= pageCount) {
                page = 0;
            }
        }
        if ((keysPressed & 0x408000) != 0) {
            overlayDirty = -1;
            contentDirty = -1;
            popState();
        }
        // In mode 0 the overlay is redrawn every tick, even when nothing changed.
        if (infoMode == 0) {
            overlayDirty = -1;
        }
    }

    private static void paintScreen(Graphics g) {
        // The content is drawn once into buffer and then only blitted. When the state on top of
        // the stack is 6, it is drawn straight to the screen instead; buffer is restored
        // afterwards. This needs stackTop >= 0.
        if (contentDirty != 0) {
            Graphics bu = buffer;
            if (stateStack[stackTop] == 6) {
                buffer = g;
            }
            contentDirty = 0;
            drawBackdrop();
            drawBannerBar(buffer, -2, 19, -3004672, -181746, 16777215);
            textFont.selectFont(0);
            textFont.drawBytes(buffer, getPackedBytes(infoMode == 0 ? 15 : 4), 64, 8, 3);
            drawBannerBar(buffer, 18, 160, -847151431, -843467302, 16777215);
            drawSoftKeys(buffer, 53, 60);
            textFont.lineSpacing = 1;
            textFont.selectFont(0);
            switch (infoMode) {
                case 0:
                    paintTitleBlock();
                    break;
                case 1: {
                    textFont.lineSpacing = 4;
                    int first = 0;
                    int found = 0;
                    // Finds the entry after the page-th separator. With separators at 10 and 30,
                    // page 1 starts at 11 and ends before 30.
                    if (page != 0) {
                        for (int v = 0; v < 87; v++) {
                            byte[] data;
                            if ((data = getPackedBytes(437 + v)) != null && data.length == 1 && data[0] == '*') {
                                found++;
                                if (found == page) {
                                    first = v + 1;
                                    break;
                                }
                            }
                        }
                    }
                    int last = 87;
                    for (int v = first + 1; v < 87; v++) {
                        byte[] data;
                        if ((data = getPackedBytes(437 + v)) != null && data.length == 1 && data[0] == '*') {
                            last = v;
                            break;
                        }
                    }
                    // cost accumulates the whole page. Each entry is followed by a newline, except
                    // the last, and then by the byte pair 1, 15, which stays in the text handed to
                    // layoutLines. Entry 2 also gets the version string appended.
                    String ac = "";
                    byte[] cost = ac.getBytes();
                    for (int v = first; v < last; v++) {
                        byte[] line = concat(cost, getPackedBytes(437 + v));
                        // A null version string falls back to "1.0.0" before entry 2 uses it.
                        appVersion = appVersion == null ? "1.0.0" : appVersion;
                        if (v == 2) {
                            line = concatString(line, appVersion);
                        }
                        if (v != last - 1) {
                            line = concatString(line, "\n");
                        }
                        cost = concatString(line, "  ");
                        cost[cost.length - 2] = 1;
                        cost[cost.length - 1] = 15;
                    }
                    // Lines are wrapped at 118 pixels and drawn around x 64, y 80.
                    short[] txSize = textFont.layoutLines(cost, 118);
                    textFont.drawWrapped(cost, txSize, 64, 80, 0, -1, 3);
                    break;
                }
                default:
                    break;
            }
            // Two modules are drawn at the left and right edges, at mid-height y 80.
            sprites[8].drawModule(buffer, 15, 5, 80, 0);
            sprites[8].drawModule(buffer, 14, 123, 80, 0);
            if (stateStack[stackTop] == 6) {
                buffer = bu;
            }
        }

        if (overlayDirty != 0) {
            overlayDirty = 0;
            // When state 6 is on top, the content was already drawn straight to the screen, so the
            // blit from backBuffer is skipped.
            if (stateStack[stackTop] != 6) {
                g.drawImage(backBuffer, 0, 0, 20);
            }
            // arrowY is set by layoutOptions for the page whose title is 355, so the arrow follows
            // that page's layout.
            if (infoMode == 0 && helpTitles[page] == 355) {
                sprites[10].drawFrame(g, 19, 0, 64, arrowY, 0);
            }
        }
    }

    private static int layTextBlock(int idx, int yy) {
        byte[] bt = getPackedBytes(idx);
        // The height counts txSize[0] lines plus the gaps between them: 3 lines of height 10 with
        // spacing 3 give 30 + 6 = 36.
        short[] txSize = textFont.layoutLines(bt, 118);
        if (paint) {
            textFont.drawWrapped(bt, txSize, 64, yy, 0, -1, 17);
        }
        return txSize[0] * textFont.lineHeight() + (txSize[0] - 1) * textFont.lineSpacing;
    }

    // lays out (and, when paint is set, draws) the current help page; returns the bottom y
    private static int layoutOptions(int yy) {
        // Both passes advance yy by the same amounts, so the measured height matches what is
        // drawn. Each icon row adds 9 or 12 pixels before its text block.
        switch (page) {
            case 0:
                if (paint) {
                    sprites[10].drawAt(30, 46, yy, 0);
                    sprites[10].drawAt(31, 58, yy, 0);
                    sprites[10].drawAt(32, 70, yy, 0);
                    sprites[10].drawAt(33, 82, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(335, yy);
                yy += 12;
                if (paint) {
                    sprites[10].drawAt(31, 13, yy, 0);
                    sprites[10].drawAt(33, 25, yy, 0);
                    sprites[10].drawAt(31, 43, yy, 0);
                    sprites[10].drawAt(32, 55, yy, 0);
                    sprites[10].drawAt(32, 73, yy, 0);
                    sprites[10].drawAt(30, 85, yy, 0);
                    sprites[10].drawAt(30, 103, yy, 0);
                    sprites[10].drawAt(33, 115, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(336, yy);
                yy += 12;
                if (paint) {
                    sprites[10].drawAt(69, 64, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(338, yy);
                break;

            case 1:
                yy += layTextBlock(528, yy);
                yy += 12;
                break;

            case 2:
                if (paint) {
                    sprites[10].drawAt(32, 16, yy + 6, 0);
                    sprites[10].drawAt(32, 28, yy + 6, 0);
                    sprites[10].drawAt(33, 100, yy + 6, 0);
                    sprites[10].drawAt(33, 112, yy + 6, 0);
                }
                yy += 12;
                yy += layTextBlock(342, yy);
                yy += 12;
                if (paint) {
                    sprites[10].drawAt(34, 64, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(337, yy);
                break;

            case 3:
                yy += layTextBlock(348, yy);
                yy += 12;
                yy += layTextBlock(349, yy);
                break;

            case 4:
                if (paint) {
                    sprites[11].drawAt(8, 64, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(351, yy);
                yy += 24;
                if (paint) {
                    sprites[11].drawAt(0, 64, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(352, yy);
                break;

            case 5:
                if (paint) {
                    sprites[10].drawAt(69, 64, yy, 0);
                }
                yy += 9;
                yy += layTextBlock(354, yy);
                break;

            case 6:
                // This page starts 31 pixels higher and records arrowY there, where paintScreen
                // draws the arrow overlay.
                yy -= 31;
                arrowY = yy;
                yy += 9;
                yy += layTextBlock(356, yy);
                break;

            default:
                break;
        }

        return yy;
    }

    private static void paintTitleBlock() {
        textFont.lineSpacing = 3;
        textFont.selectFont(0);

        Sprite.drawHeader(buffer);

        paint = true;
        layTextBlock(helpTitles[page], 20);
        paint = false;
        // The measuring pass starts at 0, so yy is the total height. The drawing pass then starts
        // at 80 - yy/2 + 10: a 60-pixel block runs from y 60 to y 120, centred on y 90.
        int yy = layoutOptions(0);

        paint = true;
        layoutOptions(80 - yy / 2 + 10);
    }

    private static void updateCameraFollow() {
        if (cameraTarget == null) {
            return;
        }
        if (!followEnabled) {
            return;
        }
        // l and n are the gap between the screen centre (64, 80 + 12 pixels) and the target's
        // screen position. Each axis moves its gap toward the follow offset by 8 pixels per tick
        // and snaps when it would overshoot.
        int l = 16384 - (viewport.x + cameraTarget.x);
        int n = 20480 - (viewport.y + cameraTarget.y) + 3072;

        int m = 0;
        // When the player rides a type-12 actor whose data[0] is 2, that actor's data[5] is added
        // to the horizontal step.
        if (cameraTarget.type == 2 && player.attached != null && player.attached.type == 12 && player.attached.data[0] == 2) {
            m = player.attached.data[5];
        }

        // A scrollMode of 2 blocks this direction unless the extra step m is nonzero. Mode 3
        // blocks the opposite direction, and modes 0 and 1 block the vertical ones.
        if (l < followOffsetX << 8) {
            if ((Actor.scrollMode != 2 || m != 0) && (l += (8 + m) << 8) > followOffsetX << 8) {
                l = followOffsetX << 8;
            }
        } else if (l > followOffsetX << 8 && (Actor.scrollMode != 3 || m != 0) && (l -= (8 - m) << 8) < followOffsetX << 8) {
            l = followOffsetX << 8;
        }
        if (n < followOffsetY << 8) {
            if (Actor.scrollMode != 0 && (n += 2048) > followOffsetY << 8) {
                n = followOffsetY << 8;
            }
        } else if (n > followOffsetY << 8 && Actor.scrollMode != 1 && (n -= 2048) < followOffsetY << 8) {
            n = followOffsetY << 8;
        }

        // Example: target 6 pixels right of centre with followOffsetX 0 gives l = -1536; adding
        // 2048 overshoots to 512, so l snaps to 0 and newX centres the target.
        int newX = -cameraTarget.x + 16384 - l;
        if (cameraTarget == Actor.primary) {
            int area = Actor.stage.data[3];
            int[] bt = {Actor.minX[area], Actor.minY[area], Actor.maxX[area], Actor.maxY[area]};
            // The left edge is -newX and the right edge is -newX + 32768, which is 128 pixels
            // further. A move that would cross the area bounds pins the right edge to bt[2]
            // instead of following.
            if (-newX < bt[0] && newX >= viewport.x || -newX + 32768 > bt[2] && newX <= viewport.x) {
                if (-newX + 32768 >= bt[2]) {
                    viewport.x = 32768 - bt[2];
                }
            } else {
                viewport.x = newX;
            }
        } else if (boundsActor != null) {
            int[] bt = boundsActor.getBounds();
            if (-newX < bt[0] && newX >= viewport.x || -newX + 32768 > bt[2] && newX <= viewport.x) {
                if (-newX + 32768 >= bt[2]) {
                    viewport.x = 32768 - bt[2];
                } else if (-newX <= bt[0] && newX > viewport.x && boundsActor != null && boundsActor.data[2] == 7) {
                    viewport.x = -bt[0];
                }
            } else {
                viewport.x = newX;
            }
        } else if (viewport.x > newX) {
            viewport.x = newX;
        }

        viewport.y = -cameraTarget.y + 20480 - n + 3072;
    }

    private static void updateCameraSmooth() {
        if (cameraTarget == null) {
            return;
        }
        // l and n are the offsets that would centre the target at (64, 92) pixels.
        int l = -cameraTarget.x + 16384;
        int n = -cameraTarget.y + 20480 + 3072;

        int X = -viewport.x;
        int Y = -viewport.y;
        if (cameraTarget != null) {
            X = cameraTarget.x - 0;
            Y = cameraTarget.y - 6144;
        }
        // The world is cut into pages 144 pixels wide and 120 pixels high; the integer division
        // truncates toward zero. Vertically, the target is measured 24 pixels higher.
        X = X / 36864 * 36864;
        Y = Y / 30720 * 30720;

        // Entering a new page jumps the view straight to the target instead of easing.
        if (pageX != X || pageY != Y) {
            pageX = X;
            pageY = Y;
            viewport.x = l;
            viewport.y = n;
        }
        if (Actor.easing == 0) {
            // Eases 1/8 of the way per tick, or 1/4 when easing is nonzero: from 0 toward 800, the
            // first step gives (0 + 800) >> 3 = 100.
            viewport.x = (viewport.x * 7 + l) >> 3;
            viewport.y = (viewport.y * 7 + n) >> 3;
        } else {
            viewport.x = (viewport.x * 3 + l) >> 2;
            viewport.y = (viewport.y * 3 + n) >> 2;
        }
        // Keeps the 128-pixel view inside the current page horizontally.
        if (-viewport.x < X) {
            viewport.x = -X;
        }
        if (-viewport.x + 32768 > X + 36864) {
            viewport.x = -X - 36864 + 32768;
        }
    }

    private static void updateCameraSnap() {
        int nx;
        int ny;
        if (cameraTarget == null) {
            // The view eases halfway per tick toward putting the target, or the world origin when
            // there is no target, at screen point (64 - focusX, 80 - focusY). A 100-pixel gap
            // shrinks to 50, then 25.
            nx = (64 - focusX) << 8;
            ny = (80 - focusY) << 8;
        } else {
            int tx = -cameraTarget.x + 16384;
            int ty = -cameraTarget.y + 20480;
            nx = tx - (focusX << 8);
            ny = ty - (focusY << 8);
        }
        viewport.x = (nx + viewport.x) >> 1;
        viewport.y = (ny + viewport.y) >> 1;
    }

    private static void updateCamera() {
        // Removes last tick's shake before tracking, then clears it, so
        // tracking starts from the unshaken view.
        viewport.x -= shakeOffsetX;
        shakeOffsetX = 0;
        viewport.y -= shakeOffsetY;
        shakeOffsetY = 0;
        if (playMode != 110 && playMode != 111) {
            switch (cameraMode) {
                case 0:
                    updateCameraFollow();
                    break;
                case 1:
                    updateCameraSmooth();
                    break;
                case 2:
                    // Mode 2 is a one-shot: it snaps once, then switches to follow mode on the
                    // player.
                    cameraMode = 0;
                    updateCameraSnap();
                    cameraTarget = player;
                    break;
                case 3:
                    updateCameraSnap();
                    break;
                default:
                    break;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            // The lowest allowed offsets come from mapWidth * 12 and mapHeight * 12 pixels less
            // the view margins. Horizontal clamping applies only when the map's scroll mode is -1;
            // vertical clamping always applies.
            int minViewX = -((mapWidth * 12 - viewMarginX) << 8);
            int minViewY = -((mapHeight * 12 - viewMarginY) << 8);

            if (mapScrollModes[mapIndex] == -1) {
                if (viewport.x > 0) {
                    viewport.x = 0;
                }
                if (viewport.x < minViewX) {
                    viewport.x = minViewX;
                }
            }
            if (viewport.y > 0) {
                viewport.y = 0;
            }
            if (viewport.y < minViewY) {
                viewport.y = minViewY;
            }
            // The shake alternates sign with the counter's parity at half a pixel per count:
            // shakeX 4 gives +2 px, then -1.5, +1, -0.5.
            if (shakeX > 0) {
                int right = shakeX << 7;
                int left = -(shakeX << 7);
                viewport.x += shakeX % 2 == 0 ? right : left;
                shakeOffsetX = shakeX % 2 == 0 ? right : left;
                shakeX--;
            }
            if (shakeY > 0) {
                int down = shakeY << 7;
                int up = -(shakeY << 7);
                viewport.y += shakeY % 2 == 0 ? down : up;
                shakeOffsetY = shakeY % 2 == 0 ? down : up;
                shakeY--;
            }
            return;
        }
        // Play modes 110 and 111 skip tracking and clamping; only the shake is applied.
        if (shakeX > 0) {
            viewport.x += shakeX % 2 == 0 ? (shakeX << 7) : -(shakeX << 7);
            shakeOffsetX = shakeX % 2 == 0 ? (shakeX << 7) : -(shakeX << 7);
            shakeX--;
        }
        if (shakeY > 0) {
            viewport.y += shakeY % 2 == 0 ? (shakeY << 7) : -(shakeY << 7);
            shakeOffsetY = shakeY % 2 == 0 ? (shakeY << 7) : -(shakeY << 7);
            shakeY--;
        }
    }

    private static void centerCameraOn(Actor focusPar) {
        // Places the actor at screen point (64, 92) pixels, the same point the smooth mode aims
        // for.
        viewport.x = -focusPar.x + 16384;
        viewport.y = -focusPar.y + 23552;
    }

    private static void setPlayMode(int mode) {
        playMode = mode;
    }

    private static void setPlaySubMode(int mode) {
        playSubMode = mode;
    }

    private static boolean stateChange() {
        // A round ends only in game mode 4, with playMode 0 and pendingTimer run out; modes 110,
        // 111 and 11 never end it here.
        if (gameMode != 4) {
            return false;
        }
        if (playMode != 110 && playMode != 111 && playMode != 11) {
            if (playMode == 0 && pendingTimer <= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean updateStateChange() {
        if (!stateChange()) {
            return false;
        }
        // Sound is stopped and the play state reset before the current state is pushed, so the
        // result screen, state 6 with resultList, can return to it.
        stopSound();
        resetPlayState();
        pushState();
        loadItems(resultList, 1);
        setState(6);
        return true;
    }
}
