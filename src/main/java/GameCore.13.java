/*
 * Keeps the game's state in static fields shared by every method. It reads indexed resource packs
 * and serves single entries from them, either from a preloaded cache or by reading the pack again.
 * It also draws the end-of-level results screen. That screen is a phase machine driven by
 * screenPhase and resultsPhase: each call draws into screenGraphics, slides the current line in,
 * adds that line's bonus to roundScore, and then copies backBuffer to the real Graphics. Later
 * phases add roundScore into coinsEarned, grade the round and save. checkMenuTransition moves on
 * once the screen is done, and saveScores/restoreScores take and roll back a copy of the scoring
 * counters.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
    public static int selectedIndex;

    /**
     * Sprite sheets indexed by number; entry 41 may be null, and the drawing code then falls back
     * to a filled background.
     */
    public static SpriteFont[] sprites;

    /**
     * Font used for all results text; drawResultsScreen temporarily sets its lineSpacing to 5 and
     * restores the saved value at its end.
     */
    public static SpriteFont textFont;

    public static int frameCount;
    public static int bonusCount;

    /**
     * Off-screen image copied onto the Graphics passed to drawResultsScreen after each drawing
     * step.
     */
    public static Image backBuffer;

    /**
     * Target of all results-screen drawing, kept apart from the Graphics passed to
     * drawResultsScreen.
     */
    public static Graphics screenGraphics;

    public static byte[] scratchBytes;

    public static short[] digitCodes;

    public static int lastY;

    public static VideoCapture resources;

    public static int ammoCount;

    /**
     * Column used for every per-item bonus table and the row of bonusGrid.
     */
    public static int cursorIndex;

    /**
     * Per-item multipliers, indexed by cursorIndex; the results screen multiplies countSmall by
     * the selected entry.
     */
    public static final int[] bonusSmall;

    public static final int[] bonusMedium;

    public static final int[] bonusLarge;

    public static final int[] bonusHuge;

    public static final int[] bonusMax;

    /**
     * Rank bonuses read as bonusGrid[cursorIndex][rank], where any bonusRank above 4 uses column
     * 5.
     */
    public static final int[][] bonusGrid;

    public static int energy;

    public static int maxLevel;
    public static int currentLevel;
    /**
     * Compared with column 3 of keyMap to choose which entries are listed; it also selects the
     * hint layout and permits the first branch of checkMenuTransition.
     */
    public static int effectDelay;
    public static int animOffset;
    public static int exitFlag;
    public static int comboCount;

    public static int fireCooldown;
    public static int jumpCooldown;

    /**
     * Rows whose column 0 is a text id passed to getSpriteBytes and whose column 3 is matched
     * against effectDelay.
     */
    public static final int[][] keyMap;

    /**
     * One flag per keyMap row; it is set to 1 once that row has been listed, so each row appears
     * on the results screen only once.
     */
    public static byte[] completedFlags;

    /**
     * Set to currentLevel just before the results screen calls saveGame.
     */
    public static byte extraFlag;

    /**
     * Input bitmask tested against fixed bit groups to advance or leave the results screen.
     */
    public static int inputFlags;
    /**
     * Pack path kept for loadResource when entries are read on demand.
     */
    public static String resourcePath;

    /**
     * Byte offset of each entry relative to the start of the data; entry i spans from offsets[i]
     * to offsets[i+1], so the last offset only marks the end.
     */
    public static int[] resourceOffsets;

    public static int resourceCount;
    /**
     * Preloaded entry data; null when the pack was indexed without loadAll, which makes
     * loadResource read from the stream.
     */
    public static byte[][] resourceBuffers;

    /**
     * Round time shown as m:ss; rounds shorter than 240 seconds earn the larger time bonus.
     */
    public static int elapsedMillis;

    public static int savedMillis;
    public static boolean bonusEnabled;

    /**
     * Sum of the bonuses added as each results line is finished; it is added to coinsEarned and
     * sets the letter grade.
     */
    public static int roundScore;

    /**
     * When set, the next results-screen step calls refreshDisplay(true) and clears it.
     */
    public static boolean needsRedraw;

    public static int coinsEarned;
    /**
     * Copy of coinsEarned written by saveScores and read back by restoreScores.
     */
    public static int coins;

    /**
     * The results screen multiplies this counter and the four that follow by their bonus tables;
     * the product is cast to short.
     */
    public static short countSmall;

    public static short agility;

    public static short countLarge;

    public static short countHuge;

    public static short countMax;

    /**
     * Selects the bonusGrid column; values above 4 all use column 5.
     */
    public static short bonusRank;

    /**
     * Multiplied by a fixed 200 on the results screen, as an int and without a short cast.
     */
    public static short attackPower;

    /**
     * This field and the saved fields below it hold the snapshot taken by saveScores. The names do
     * not match the counters: magic holds countSmall, charm holds countHuge and savedCountX holds
     * attackPower.
     */
    public static short magic;

    public static short savedCountMedium;

    public static short savedCountLarge;

    public static short charm;

    public static short savedCountMax;

    public static short savedCountX;

    public static short countY;

    /**
     * Results-screen step: -1 starts the screen, phases 0 to 14 draw lines, 15 saves, and from 20
     * onward input may restart the screen in resultsPhase 1.
     */
    public static short screenPhase;

    /**
     * Current x position of the line that is sliding in; it is reset to dialogHeight before each
     * line and drops by 20 per call.
     */
    public static int dialogX;

    /**
     * Baseline y of the next results line; each finished line adds 13.
     */
    public static int cursorY2;

    /**
     * Vertical offset of the results panel; it becomes 68 when keyMap entries are listed above it.
     */
    public static int dialogY;

    /**
     * When true, a finished phase falls straight into the next case in the same call, so several
     * lines can complete in one frame.
     */
    public static boolean animationDone;

    public static int dialogHeight;

    /**
     * 0 on the first pass, which shows phases -1 to 7. It becomes 1 after input, and that pass
     * replays phases 0, 1 and 8 to 15.
     */
    public static int resultsPhase;

    // Pack layout: 16-bit entry count, then a 32-bit little-endian offset per entry, then the entry data.
    private static boolean loadResourceIndex(String path, boolean loadAll) {
        // Clears any earlier pack first, so a failed load leaves no entries from it reachable.
        clearResources();
        resourcePath = path;
        try {
            System.gc();
            // Reads the pack as a resource of the String class; if it is missing, in is null, the
            // first read throws, and the method returns false.
            InputStream in = "a".getClass().getResourceAsStream(path);
            System.gc();
            // Count bytes 0x03, 0x00 give 3 + (0 << 8) = 3 entries.
            resourceCount = in.read() & 0xFF;
            resourceCount += (in.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            int i = 0;
            while (i < resourceCount) {
                resourceOffsets[i] = in.read() & 0xFF;
                resourceOffsets[i] += (in.read() & 0xFF) << 8;
                resourceOffsets[i] += (in.read() & 0xFF) << 16;
                resourceOffsets[i] += (in.read() & 0xFF) << 24;
                i++;
            }
            // Buffers are filled in order straight after the index, one per entry with a following
            // offset; the last entry only closes the previous span and gets no buffer.
            if (loadAll) {
                resourceBuffers = new byte[resourceCount][];
                for (i = 0; i < resourceCount - 1; i++) {
                    int size;
                    // An entry of zero size keeps a null buffer and consumes no bytes.
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceBuffers[i] = new byte[size];
                        in.read(resourceBuffers[i]);
                    }
                }
            }
            in.close();
            // Asks the VM to collect garbage around the large stream and buffer allocations.
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * After this call resourceCount is 0, so loadResource returns null for every index until
     * another pack is indexed.
     */
    private static void clearResources() {
        resourcePath = null;
        resourceOffsets = null;
        resourceBuffers = (byte[][]) null;
        resourceCount = 0;
        System.gc();
    }

    // Returns the cached entry, or reads it from the pack when entries were not preloaded.
    private static byte[] loadResource(int index) {
        // Only indices 0 to resourceCount-2 have data, because each size is taken from the next
        // offset.
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        byte[] data = null;
        int size;
        // Empty entries return null whether or not the pack was preloaded.
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
        }
        if (resourceBuffers != null) {
            data = resourceBuffers[index];
        } else {
            try {
                InputStream in;
                (in = "a".getClass().getResourceAsStream(resourcePath))
                        .skip(2 + 4 * resourceCount + resourceOffsets[index]);
                data = new byte[size];
                in.read(data);
                in.close();
            } catch (Exception e) {
            }
            System.gc();
        }
        return data;
    }

    /**
     * Clips to a 36-pixel band starting 8 pixels above cursorY2 and repaints the background there,
     * which erases the previous position of the sliding line before it is redrawn.
     */
    private static void drawBanner(Graphics g) {
        g.setClip(0, cursorY2 - 8, 176, 36);
        g.setColor(16711680);
        if (sprites[41] != null) {
            sprites[41].setFrame(0);
            sprites[41].drawCellParts(g, 0, 88, 120, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(16711680);
        }
        // The panel is always drawn on screenGraphics, whatever Graphics is passed in.
        drawPanel(screenGraphics, 18 + dialogY, 200, -847151431, -843467302, 16777215);
    }

    // Steps through the results screen one line per phase; each line slides in before its score is added.
    private static void drawResultsScreen(Graphics g) {
        // Once the first pass has counted past 20, a press in bits 0x900 restarts the screen at
        // phase 0 with resultsPhase 1, lowering the first line to 40 + dialogY.
        if (screenPhase >= 20 && (inputFlags & 0x900) != 0 && resultsPhase != 1) {
            resultsPhase = 1;
            screenPhase = 0;
            cursorY2 = 40 + dialogY;
        }
        int savedLineSpacing = textFont.lineSpacing;
        textFont.lineSpacing = 5;

        // Phases 20 and beyond draw nothing new; they only copy the buffer and show hints.
        if (screenPhase < 20) {
            SpriteFont.setGraphics(screenGraphics);
            screenGraphics.setClip(0, 0, 176, 220);
            if (screenPhase == 15 && resultsPhase == 0) {
                sprites[8].drawCellParts(screenGraphics, 18, 88, 210, 0);
            }
            // Phases outside the current pass are counted off one per call without drawing, so
            // timing stays the same. In the first pass these are phases 8 to 19, and in the second
            // pass phases 2 to 7.
            if (resultsPhase == 0) {
                if (screenPhase > 7) {
                    screenPhase++;
                    return;
                }
            } else {
                if (screenPhase > 1 && screenPhase <= 7) {
                    screenPhase++;
                    return;
                }
            }
            switch (screenPhase) {
                case -1:
                    {
                        screenGraphics.setClip(0, 0, 176, 220);
                        if (sprites[41] != null) {
                            sprites[41].setFrame(0);
                            sprites[41].drawCellParts(screenGraphics, 0, 88, 120, 0);
                        } else {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 176, 220);
                        }
                        cursorY2 = 18;
                        textFont.setFrame(0);
                        boolean drawTitle = true;
                        // The first matching keyMap row draws the title panels and text 382 once;
                        // every matching row adds a centred line and moves the main panel down by
                        // setting dialogY to 68.
                        for (int i = 0; i < keyMap.length; i++) {
                            if (completedFlags[i] == 0 && keyMap[i][3] == effectDelay) {
                                completedFlags[i] = 1;
                                if (drawTitle) {
                                    drawPanel(screenGraphics, cursorY2 - 18 + 1, 33, -3004672, -181746, 16777215);
                                    drawPanel(screenGraphics, cursorY2 + 18, 39, -847151431, -843467302, 16777215);
                                    textFont.setFrame(1);
                                    byte[] buf = getSpriteBytes(382);
                                    short[] info = textFont.wrapLines(buf, 172);
                                    textFont.drawLines(screenGraphics, buf, info, 88, cursorY2 - 2, 0, -1, 3);
                                    cursorY2 += 20;
                                    drawTitle = false;
                                }
                                textFont.setFrame(0);
                                cursorY2 += 13;
                                byte[] buf = getSpriteBytes(keyMap[i][0]);
                                short[] info = textFont.wrapLines(buf, 172);
                                textFont.drawLines(screenGraphics, buf, info, 88, cursorY2, 0, -1, 3);
                                cursorY2 += 13;
                                dialogY = 68;
                            }
                        }
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 0:
                    {
                        cursorY2 = 27 + dialogY;
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawPanel(screenGraphics, 0 + dialogY + 1, 18, -3004672, -181746, 16777215);
                        drawPanel(screenGraphics, 18 + dialogY, 200, -847151431, -843467302, 16777215);
                        textFont.setFrame(1);
                        textFont.drawText(getSpriteBytes(367), 88, 9 + dialogY - 2, 3);
                        // Starts the first sliding line at its reset position.
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 1:
                    {
                        // Keeps the line list clear of the header: a cursor above 40 is moved down
                        // by 40.
                        if (cursorY2 < 40) {
                            cursorY2 += 40;
                        }
                        drawBanner(screenGraphics);
                        textFont.setFrame(0);
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 2:
                    {
                        drawBanner(screenGraphics);
                        // While dialogX is above the stop position, the line is drawn at dialogX
                        // and the method returns without advancing the phase, so the line moves 20
                        // pixels per call. Starting from 100 it is drawn at 80, 60, 40, 20 and 0,
                        // and the next call finishes at x = 2.
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(369);
                        int sec = elapsedMillis / 1000;
                        int min = sec / 60;
                        int remSec = sec % 60;
                        // 185000 ms gives 185 s, which is 3 min and 5 s. The seconds are padded to
                        // " 3:05", and since 185 < 240 the bonus is 1000.
                        String timeStr = new StringBuffer().append(" ").append(min).append(":").toString();
                        if (remSec < 10) {
                            timeStr = new StringBuffer().append(timeStr).append("0").toString();
                        }
                        timeStr = new StringBuffer().append(timeStr).append(remSec).toString();
                        int bonus = 0;
                        if (elapsedMillis / 1000 < 240) {
                            bonus = 1000;
                        } else {
                            bonus = 500;
                        }
                        if (dialogX > 2) {
                            textFont.drawText(concatBytes(s, timeStr), dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(concatBytes(s, timeStr), 2, cursorY2, 2);
                        // The bonus is added only on the call that places the line in its final
                        // position, so each line counts once per pass.
                        roundScore += bonus;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(bonus)).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 3:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(370);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 4:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(371);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        // Moves down 13 pixels for each wrapped line after the first, taking
                        // info[0] as the line count; the amount is then right-aligned on the last
                        // line.
                        cursorY2 += (info[0] - 1) * 13;
                        // For example, countSmall 3 with a multiplier of 50 adds 150. The short
                        // cast keeps only the low 16 bits of the product.
                        short score = (short) (countSmall * bonusSmall[cursorIndex]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countSmall)).append("X").append(bonusSmall[cursorIndex]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 5:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(372);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        short score = (short) (agility * bonusMedium[cursorIndex]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(agility)).append("X").append(bonusMedium[cursorIndex]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 6:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(373);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        short score = (short) (countHuge * bonusHuge[cursorIndex]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countHuge)).append("X").append(bonusHuge[cursorIndex]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 7:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(374);
                        if (dialogX > 7) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 7, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        short score = (short) (countLarge * bonusLarge[cursorIndex]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countLarge)).append("X").append(bonusLarge[cursorIndex]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 8:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(375);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        short score = (short) (countMax * bonusMax[cursorIndex]);
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(countMax)).append("X").append(bonusMax[cursorIndex]).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 9:
                    {
                        if (cursorY2 < 40) {
                            cursorY2 += 40;
                        }
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(376);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        // bonusRank 7 reads column 5, and bonusRank 2 reads column 2.
                        roundScore += bonusGrid[cursorIndex][bonusRank > 4 ? (short) 5 : bonusRank];
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(bonusGrid[cursorIndex][bonusRank > 4 ? (short) 5 : bonusRank])).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 10:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(377);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(s, 2, cursorY2, 2);
                        short score = countY;
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(score)).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 11:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        byte[] s = getSpriteBytes(378);
                        if (dialogX > 2) {
                            textFont.drawText(s, dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        short[] info = textFont.wrapLines(s, 128);
                        textFont.drawLines(screenGraphics, s, info, 2, cursorY2 - 4, 0, -1, 20);
                        cursorY2 += (info[0] - 1) * 13;
                        // Computed in int and shown as "nX200".
                        int score = attackPower * 200;
                        roundScore += score;
                        textFont.drawString(new StringBuffer().append("").append(attackPower).append("X").append(200).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 12:
                    {
                        // Copies the buffer and resets dialogX for the total line without drawing
                        // a line of its own.
                        g.drawImage(backBuffer, 0, 0, 0);
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 13:
                    {
                        drawBanner(screenGraphics);
                        dialogX -= 20;
                        textFont.setFrame(0);
                        if (dialogX > 2) {
                            textFont.drawText(getSpriteBytes(379), dialogX, cursorY2, 2);
                            SpriteFont.setGraphics(g);
                            g.setClip(0, 0, 176, 200);
                            g.drawImage(backBuffer, 0, 0, 0);
                            return;
                        }
                        textFont.drawText(getSpriteBytes(379), 2, cursorY2, 2);
                        textFont.drawString(new StringBuffer().append("").append(formatMoney(roundScore)).toString(), 174, cursorY2, 10);
                        // The finished round total is added into the running coin count; later
                        // phases show that count and a grade.
                        coinsEarned += roundScore;
                        cursorY2 += 13;
                        dialogX = dialogHeight;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 14:
                    {
                        screenGraphics.setColor(12874550);
                        screenGraphics.setClip(0, 0, 176, 220);
                        textFont.setFrame(1);
                        textFont.drawText(getSpriteBytes(381), 2, cursorY2, 2);
                        textFont.drawString(new StringBuffer().append("").append(coinsEarned).toString(), 174, cursorY2, 10);
                        cursorY2 += 13;
                        textFont.drawText(getSpriteBytes(380), 2, cursorY2, 2);
                        // Grades the round: 1500 is above 1000 but not above 1800, so it gets "B".
                        // Exactly 1000 gets "C".
                        if (roundScore > 1800) {
                            textFont.drawString("A", 174, cursorY2 - 0, 10);
                        } else {
                            if (roundScore > 1000) {
                                textFont.drawString("B", 174, cursorY2 - 0, 10);
                            } else {
                                textFont.drawString("C", 174, cursorY2 - 0, 10);
                            }
                        }
                        cursorY2 += 13;
                        if (animationDone) {
                            screenPhase++;
                        } else {
                            break;
                        }
                    }
                case 15:
                    {
                        // Stores the level and saves; this case ends the switch, so no phase after
                        // 15 draws content.
                        extraFlag = (byte) currentLevel;
                        clearAllLists();
                        saveGame();
                        refreshDisplay(true);
                    }
            }

            // Runs after a case breaks or after the last case, so a phase that has to wait still
            // moves on by one.
            screenPhase++;
            SpriteFont.setGraphics(g);
            if (needsRedraw) {
                refreshDisplay(true);
                needsRedraw = false;
            }
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(backBuffer, 0, 0, 0);
        // Hints appear while lines are still arriving and, after phase 15, only in the second
        // pass; the effectDelay choice picks which pair of hint arguments is used.
        if (effectDelay == 0) {
            if (screenPhase < 15) {
                drawHints(g, 66, 66);
            } else {
                if (resultsPhase != 0) {
                    drawHints(g, 66, 64);
                }
            }
        } else {
            if (screenPhase < 15) {
                drawHints(g, 66, 66);
            } else {
                if (resultsPhase != 0) {
                    drawHints(g, 62, 64);
                }
            }
        }
        textFont.lineSpacing = savedLineSpacing;
    }

    /**
     * Acts only after the second pass has reached the save phase. The first branch requires
     * effectDelay to be non-zero and picks state 100 or 10 from bonusEnabled.
     */
    private static void checkMenuTransition() {
        if ((inputFlags & 0x408000) != 0
                && effectDelay != 0 && screenPhase >= 15 && resultsPhase != 0) {
            resetTimers();
            if (bonusEnabled) {
                setState(100);
            } else {
                setState(10);
            }
            // Resetting resultsPhase here also keeps the second branch from running in the same
            // call.
            resultsPhase = 0;
        }
        // Either of the two input groups leaves for state 12.
        if (((inputFlags & 0x4020) != 0
                || (inputFlags & 0x810000) != 0) && screenPhase >= 15 && resultsPhase != 0) {
            if (screenPhase < 15) {
                extraFlag = (byte) currentLevel;
                clearAllLists();
                saveGame();
                refreshDisplay(true);
            }
            resetTimers();
            setState(12);
            resultsPhase = 0;
        }
    }

    /**
     * Clears the round total and flags a redraw for the next results-screen step.
     */
    private static void resetRoundScore() {
        roundScore = 0;
        if (roundScore < 0) {
            roundScore = 0;
        }
        needsRedraw = true;
    }

    /**
     * Takes a copy of the coin count, time and scoring counters that restoreScores can bring back.
     */
    private static void saveScores() {
        coins = coinsEarned;
        savedMillis = elapsedMillis;
        magic = countSmall;
        savedCountMedium = agility;
        savedCountLarge = countLarge;
        charm = countHuge;
        savedCountMax = countMax;
        savedCountX = attackPower;
    }

    /**
     * Undoes any change made to these counters since the last saveScores; the counters not listed
     * here keep their current values.
     */
    private static void restoreScores() {
        coinsEarned = coins;
        elapsedMillis = savedMillis;
        countSmall = magic;
        agility = savedCountMedium;
        countLarge = savedCountLarge;
        countHuge = charm;
        countMax = savedCountMax;
        attackPower = savedCountX;
    }
}
