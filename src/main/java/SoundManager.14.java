/*
 * Keeps the game's shared state in static fields and, in this part, does three jobs: loading
 * resource packs, drawing the level results screen, and saving and restoring score counters.
 * loadPack reads a whole resource, runs it through decodeData and parses its offset table. Entries
 * are then either copied into packEntries or fetched later by readPackEntry, which reads the
 * resource again. drawResults is called once per frame and draws one line at a time into
 * backBuffer through backGraphics, adding points to levelScore and totalScore as each line
 * settles. handleResultsKeys sets fastForward, which makes the step switch fall through every
 * remaining line within a single call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundManager extends Canvas implements Runnable {

    public static int gameState;
    public static Sprite[] sprites;
    public static Sprite font;
    public static int frameCounter;
    /**
     * Off-screen image that the results screen builds up across frames; backGraphics draws into it
     * and every drawResults call copies it to the screen.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static short[] mapData;
    public static GameMidlet midlet;
    public static int timerStart;
    public static int timerValue;
    public static short[] tileMap;
    public static int difficulty;
    /**
     * Points for one item of this kind, indexed by difficulty; the results screen multiplies the
     * item count by the entry for the current difficulty.
     */
    public static final int[] firstItemValues;
    public static final int[] secondItemValues;
    public static final int[] thirdItemValues;
    public static final int[] fourthItemValues;
    public static final int[] fifthItemValues;
    /**
     * Bonus points indexed by [difficulty][bonusLevel], where the column is bonusLevel for values
     * 0 to 4 and column 5 for anything larger.
     */
    public static final int[][] bonusTable;
    public static int stage;
    public static int chapter;
    public static int menuIndex;
    public static int menuOffset;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static int selection;
    public static int optionIndex;
    /**
     * Each row is compared with chapter through column 3, and column 0 holds the getTileData index
     * of the text shown when that row is unlocked.
     */
    public static final int[][] unlockTable;
    /**
     * Parallel to unlockTable: 0 means the row is not yet shown, and the results screen sets it to
     * 1 when it lists the row.
     */
    public static byte[] unlockFlags;
    public static short[][] levelTable;
    public static byte lastStage;
    public static int keyStates;
    public static String packName;
    /**
     * Offset of each entry, measured from the first byte after the header, so entry i spans
     * offsets[i] up to offsets[i + 1]; the last value only marks the end.
     */
    public static int[] packOffsets;
    /**
     * Number of offsets in the header, so the usable entries number one less than this.
     */
    public static int packEntryCount;
    /**
     * Cached copy of each entry when loadPack is asked to cache; null otherwise, and empty entries
     * stay null.
     */
    public static byte[][] packEntries;
    /**
     * Holds the bytes read from the resource only until decodeData has produced packData.
     */
    public static byte[] packRaw;
    public static byte[] packData;
    /**
     * Read cursor into packData; it is reset to 0 once each load or read finishes.
     */
    public static int packPos;
    public static int levelTime;
    /**
     * Snapshot values written by backupScores and put back by resetScores.
     */
    public static int savedLevelTime;
    public static boolean useAltExit;
    /**
     * Points gathered on the current results screen; each scoring step adds to it exactly once,
     * and step 13 moves it into totalScore.
     */
    public static int levelScore;
    /**
     * Set by clearLevelScore; drawResults stores state once while it is set and then clears it.
     */
    public static boolean saveNeeded;
    public static int totalScore;
    public static int savedTotalScore;
    public static short firstItemCount;
    public static short secondItemCount;
    public static short thirdItemCount;
    public static short fourthItemCount;
    public static short fifthItemCount;
    public static short bonusLevel;
    public static short specialCount;
    public static short savedFirstItemCount;
    public static short savedSecondItemCount;
    public static short savedThirdItemCount;
    public static short savedFourthItemCount;
    public static short savedFifthItemCount;
    public static short savedSpecialCount;
    public static short extraBonus;
    /**
     * Current line of the results screen: -1 starts from a clear buffer, 0 to 14 draw lines, 15
     * saves, and 20 or above only redraws the finished screen.
     */
    public static short resultsStep;
    /**
     * X position of the label that is sliding in; it drops by 20 per frame until it reaches the
     * line's resting column.
     */
    public static int slideX;
    /**
     * Y coordinate of the next results line; it moves down 15 pixels for each completed line.
     */
    public static int lineY;
    /**
     * Vertical shift of the score panel, set to 26 when step -1 lists unlocked entries above it.
     */
    public static int panelOffset;
    public static boolean fastForward;
    /**
     * Starting X for every sliding line; handleResultsKeys sets it to 5 so the remaining lines
     * settle on their first frame.
     */
    public static int slideStartX;

    // Loads a resource pack: a 2-byte entry count, then 4-byte offsets, then the entry data.
    // When cacheEntries is set, all entries are kept in memory.
    private static boolean loadPack(String name, boolean cacheEntries) {
        // Clears the previous pack's offsets and cache first, so data from the old pack is never
        // mixed with the new one.
        releasePack();
        packName = name;
        try {
            System.gc();
            InputStream resourceAsStream = "a".getClass().getResourceAsStream(name);
            System.gc();
            new DataInputStream(resourceAsStream);
            // The buffer is filled by reading the resource until the stream ends.
            packRaw = readFully(resourceAsStream);
            // Only the decoded bytes are parsed, and the raw copy is dropped at once so both
            // buffers are not held together.
            packData = decodeData(packRaw);
            packRaw = null;
            packPos = 0;
            // Entry count is 16-bit little-endian: bytes 0x05 0x01 give 5 + (1 << 8) = 261.
            packEntryCount = packData[packPos] & 0xff;
            packPos++;
            packEntryCount += (packData[packPos] & 0xff) << 8;
            packPos++;
            packOffsets = new int[packEntryCount];
            // Each offset is 32-bit little-endian, built from four bytes shifted by 0, 8, 16 and
            // 24.
            for (int index = 0; index < packEntryCount; index++) {
                packOffsets[index] = packData[packPos] & 0xff;
                packPos++;
                packOffsets[index] += (packData[packPos] & 0xff) << 8;
                packPos++;
                packOffsets[index] += (packData[packPos] & 0xff) << 16;
                packPos++;
                packOffsets[index] += (packData[packPos] & 0xff) << 24;
                packPos++;
            }
            // After the header, packPos already points at the first entry byte, and entries are
            // copied in order, each one following the previous.
            if (cacheEntries) {
                packEntries = new byte[packEntryCount][];
                // The loop stops before the last offset because that offset only closes the final
                // entry. For offsets 0, 40, 40, 100, entry 0 gets 40 bytes, entry 1 is empty and
                // stays null, and entry 2 gets 60 bytes.
                for (int index = 0; index < packEntryCount - 1; index++) {
                    int size;
                    if ((size = packOffsets[index + 1] - packOffsets[index]) > 0) {
                        packEntries[index] = new byte[size];
                        System.arraycopy(packData, packPos, packEntries[index], 0, size);
                        packPos += size;
                    }
                }
            }
            resourceAsStream.close();
            // packData is always released here, so in uncached mode every later readPackEntry call
            // reads and decodes the whole resource again.
            packPos = 0;
            packData = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops every reference to the loaded pack and sets the count to 0, so readPackEntry then
     * rejects every index until the next load.
     */
    private static void releasePack() {
        packName = null;
        packOffsets = null;
        packEntries = (byte[][]) null;
        packEntryCount = 0;
        System.gc();
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int count;
        while ((count = in.read(chunk, 0, chunk.length)) != -1) {
            out.write(chunk, 0, count);
        }
        return out.toByteArray();
    }

    // Returns one entry of the loaded pack, reading it from the resource again when entries are not cached.
    private static byte[] readPackEntry(int index) {
        // Valid indices run from 0 to packEntryCount - 2, because the last offset is only an end
        // marker; any other index gives null.
        if (index >= 0 && index < packEntryCount - 1) {
            byte[] entry = null;
            int size;
            // Empty entries return null whether or not the pack is cached, which matches the null
            // slots loadPack leaves for them.
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packEntries != null) {
                entry = packEntries[index];
            } else {
                try {
                    InputStream resourceAsStream = "a".getClass().getResourceAsStream(packName);
                    new DataInputStream(resourceAsStream);
                    packRaw = readFully(resourceAsStream);
                    packData = decodeData(packRaw);
                    packRaw = null;
                    // Entry data begins after the 2-byte count and 4 bytes per offset. With 4
                    // offsets the header is 18 bytes, so an entry at offset 40 starts at byte 58
                    // of packData.
                    packPos = 2 + 4 * packEntryCount + packOffsets[index];
                    entry = new byte[size];
                    System.arraycopy(packData, packPos, entry, 0, size);
                    resourceAsStream.close();
                    packData = null;
                    packPos = 0;
                } catch (Exception e) {}
                System.gc();
            }
            return entry;
        }
        return null;
    }

    /**
     * Wipes the 16-pixel strip around lineY by redrawing that part of the background sprite, so a
     * sliding label can be redrawn at its new X without leaving trails. It then draws the panel
     * bar again on backGraphics.
     */
    private static void drawBanner(Graphics graphics) {
        graphics.setClip(0, lineY - 8, 240, 16);
        sprites[41].setFrame(1);
        sprites[41].drawCell(graphics, 0, 120, 160, 0);
        drawGradientBar(backGraphics, 71 + panelOffset, 200, -847151431, -843467302, 16777215);
    }

    // Draws the level results screen one line per step; each line slides in from the right.
    private static void drawResults(Graphics graphics) {
        // Each step draws into backGraphics. While a label is still sliding, the step copies the
        // buffer to the screen and returns without advancing, so the next call runs the same step
        // again. With slideStartX 105, slideX goes 85, 65, 45, 25, 5, and the line settles on the
        // fifth call.
        if (resultsStep < 20) {
            Sprite.setGraphics(backGraphics);
            switch (resultsStep) {
                // Clears the whole buffer and draws the background. It then lists every
                // not-yet-shown unlockTable row for this chapter and marks each one as shown, so
                // each row appears only once. The heading and bars are drawn only before the first
                // listed row.
                case -1: {
                    backGraphics.setClip(0, 0, 240, 320);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 240, 320);
                    sprites[41].setFrame(1);
                    sprites[41].drawCell(backGraphics, 0, 120, 160, 0);
                    lineY = 12;
                    font.setFrame(0);
                    boolean firstUnlock = true;
                    for (int index = 0; index < unlockTable.length; ++index) {
                        if (unlockFlags[index] == 0 && unlockTable[index][3] == chapter) {
                            unlockFlags[index] = 1;
                            if (firstUnlock) {
                                drawGradientBar(backGraphics, lineY - 12 + 1, 21, -3004672, -181746, 16777215);
                                drawGradientBar(backGraphics, lineY + 12, 45, -847151431, -843467302, 16777215);
                                font.setFrame(0);
                                font.renderText(getTileData(382), 120, lineY, 3);
                                lineY += 22;
                                firstUnlock = false;
                            }

                            font.setFrame(0);
                            font.renderText(getTileData(unlockTable[index][0]), 120, lineY, 1);
                            lineY += 15;
                            panelOffset = 26;
                        }
                    }

                    // Without fastForward the step ends here and resultsStep is advanced below;
                    // with it, control falls through into the next case. Every case follows this
                    // same pattern.
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 0: {
                    lineY = 79 + panelOffset;
                    backGraphics.setClip(0, 0, 240, 320);
                    drawGradientBar(backGraphics, 47 + panelOffset + 1, 21, -3004672, -181746, 16777215);
                    drawGradientBar(backGraphics, 71 + panelOffset, 200, -847151431, -843467302, 16777215);
                    font.setFrame(0);
                    font.renderText(getTileData(367), 120, 59 + panelOffset, 3);
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                // Only clears the current line, so it adds a one-frame pause before the first
                // sliding line.
                case 1: {
                    drawBanner(backGraphics);
                    font.setFrame(0);
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 2: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(369);
                    // levelTime is in milliseconds. For example, 185000 gives 185 seconds, shown
                    // as "3:05" because the seconds part 5 is padded to two digits.
                    int seconds = levelTime / 1000;
                    String minutesText = new StringBuffer().append("").append(seconds / 60).toString();
                    String secondsText = "";
                    int secondsPart;
                    if ((secondsPart = seconds % 60) < 10) {
                        secondsText = new StringBuffer().append(secondsText).append("0").toString();
                    }
                    secondsText = new StringBuffer().append(secondsText).append(secondsPart).toString();
                    // Faster finish times earn a larger time bonus.
                    int timeBonus;
                    // Compares whole seconds with 240, so any time under four minutes earns 1000
                    // and anything longer earns 500.
                    if (levelTime / 1000 < 240) {
                        timeBonus = 1000;
                    } else {
                        timeBonus = 500;
                    }

                    int labelWidth = font.measureText(label);
                    String timeText = new StringBuffer().append(minutesText).append(":").append(secondsText).toString();
                    // Early returns copy only the top 300 rows and skip the soft keys, so the
                    // bottom strip keeps whatever the last full redraw left there.
                    if (slideX > 5) {
                        font.renderText(label, slideX, lineY, 2);
                        font.drawString(timeText, slideX + labelWidth + 12, lineY, 6);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 5, lineY, 2);
                    font.drawString(timeText, 5 + labelWidth + 12, lineY, 6);
                    // Reached only on the frame the line settles, and the step then advances, so
                    // the bonus is added once.
                    levelScore += timeBonus;
                    font.drawString(new StringBuffer().append("").append(formatNumber(timeBonus)).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                // Draws a label with no points added to levelScore.
                case 3: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(370);
                    if (slideX > 5) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 5, lineY, 2);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 4: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(371);
                    // Item lines settle at X 10 rather than 5, which indents them under the
                    // previous lines.
                    if (slideX > 10) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 10, lineY, 2);
                    // The product is cast to short before it is added; for example, 12 items at 50
                    // points add 600. The text on the right shows the count and unit value, not
                    // the product.
                    short points = (short) (firstItemCount * firstItemValues[difficulty]);
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(formatNumber(firstItemCount)).append(" X ").append(firstItemValues[difficulty]).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 5: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(372);
                    if (slideX > 10) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 10, lineY, 2);
                    short points = (short) (secondItemCount * secondItemValues[difficulty]);
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(formatNumber(secondItemCount)).append(" X ").append(secondItemValues[difficulty]).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 6: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(373);
                    if (slideX > 10) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 10, lineY, 2);
                    // This step scores fourthItemCount, and the next step scores thirdItemCount,
                    // in that order on screen.
                    short points = (short) (fourthItemCount * fourthItemValues[difficulty]);
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(formatNumber(fourthItemCount)).append(" X ").append(fourthItemValues[difficulty]).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 7: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(374);
                    if (slideX > 10) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 10, lineY, 2);
                    short points = (short) (thirdItemCount * thirdItemValues[difficulty]);
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(formatNumber(thirdItemCount)).append(" X ").append(thirdItemValues[difficulty]).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 8: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(375);
                    if (slideX > 5) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 5, lineY, 2);
                    short points = (short) (fifthItemCount * fifthItemValues[difficulty]);
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(formatNumber(fifthItemCount)).append(" X ").append(fifthItemValues[difficulty]).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 9: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(376);
                    if (slideX > 5) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 5, lineY, 2);
                    // The bonus level is capped at the last column of the table.
                    levelScore += bonusTable[difficulty][bonusLevel > 4 ? (short) 5 : bonusLevel];
                    font.drawString(new StringBuffer().append("").append(formatNumber(bonusTable[difficulty][bonusLevel > 4 ? (short) 5 : bonusLevel])).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 10: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(377);
                    if (slideX > 5) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 5, lineY, 2);
                    // extraBonus is added as it stands, with no multiplier.
                    short points = extraBonus;
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(formatNumber(points)).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 11: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    byte[] label = getTileData(378);
                    if (slideX > 5) {
                        font.renderText(label, slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(label, 5, lineY, 2);
                    // Each special is worth a flat 200 at every difficulty, so 3 specials add 600
                    // and are shown as "3 X 200".
                    int points = specialCount * 200;
                    levelScore += points;
                    font.drawString(new StringBuffer().append("").append(specialCount).append(" X ").append(200).toString(), 235, lineY, 10);
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 12: {
                    // Copies the buffer straight to the screen and scores nothing, which gives one
                    // pause frame before the level total.
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                case 13: {
                    drawBanner(backGraphics);
                    slideX -= 20;
                    font.setFrame(0);
                    if (slideX > 5) {
                        font.renderText(getTileData(379), slideX, lineY, 2);
                        Sprite.setGraphics(graphics);
                        graphics.setClip(0, 0, 240, 300);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }

                    font.renderText(getTileData(379), 5, lineY, 2);
                    font.drawString(new StringBuffer().append("").append(formatNumber(levelScore)).toString(), 235, lineY, 10);
                    // The level total goes into totalScore only here, after every earlier step has
                    // added its points.
                    totalScore += levelScore;
                    lineY += 15;
                    slideX = slideStartX;
                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                // Draws the running total and the grade at the bottom of the panel using font
                // frame 1.
                case 14: {
                    backGraphics.setColor(12874550);
                    backGraphics.setClip(0, 0, 240, 320);
                    font.setFrame(1);
                    font.renderText(getTileData(381), 5, 264 + panelOffset + 1, 2);
                    font.drawString(new StringBuffer().append("").append(formatNumber(totalScore)).toString(), 235, 264 + panelOffset + 1, 10);
                    font.renderText(getTileData(380), 5, 249 + panelOffset, 2);
                    // Both limits are strict: 1801 and above gets A, 1001 to 1800 gets B, and 1000
                    // or less gets C. A levelScore of 1500 gets B.
                    if (levelScore > 1800) {
                        font.drawString("A", 235, 249 + panelOffset, 10);
                    } else if (levelScore > 1000) {
                        font.drawString("B", 235, 249 + panelOffset, 10);
                    } else {
                        font.drawString("C", 235, 249 + panelOffset, 10);
                    }

                    if (!fastForward) {
                        break;
                    }
                    ++resultsStep;
                }
                // Records the stage, then runs clearAll, resetCounters, saveGame and storeState in
                // that order. After this the step becomes 16, so the save runs once.
                case 15: {
                    lastStage = (byte) stage;
                    clearAll();
                    resetCounters();
                    saveGame();
                    storeState(true);
                }
            }

            // Reached after a break or after step 15, never after an early return, so a step
            // advances only once its line has settled.
            ++resultsStep;
            Sprite.setGraphics(graphics);
            if (saveNeeded) {
                storeState(true);
                saveNeeded = false;
            }
        }

        // Every call that gets this far redraws the full screen and the soft keys. The key pair
        // changes when resultsStep reaches 15, and chapter 0 uses a different pair once finished.
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (chapter == 0) {
            if (resultsStep < 15) {
                drawSoftKeys(graphics, 63, 66);
                return;
            }

            drawSoftKeys(graphics, 66, 64);
            return;
        }

        if (resultsStep < 15) {
            drawSoftKeys(graphics, 63, 66);
            return;
        }

        drawSoftKeys(graphics, 62, 64);
    }

    /**
     * Reads keyStates against fixed bit masks. Both the exit check and the skip/continue check can
     * act in the same call.
     */
    private static void handleResultsKeys() {
        // Leaving through these keys works only once the screen is finished and chapter is not 0.
        // In chapter 0 only the keys tested at the end of the method leave.
        if ((keyStates & 0x408000) != 0 && chapter != 0 && resultsStep >= 15) {
            if (useAltExit) {
                setScreen(100);
            } else {
                setScreen(10);
            }
        }

        if (resultsStep < 15) {
            // Any key skips the slide-in animation.
            if ((keyStates & 0x4020) != 0 || (keyStates & 0x408000) != 0) {
                // With slideStartX at 5, each remaining line moves to -15 on its first frame and
                // settles at once. fastForward makes the rest of the steps run inside one
                // drawResults call.
                slideStartX = 5;
                fastForward = true;
            }
        } else if ((keyStates & 0x4020) != 0 || (keyStates & 0x810000) != 0) {
            resetCounters();
            stopAllSounds();
            setScreen(12);
        }
    }

    /**
     * Clears the level score and flags that state must be stored. drawResults acts on the flag
     * only while resultsStep is below 20.
     */
    private static void clearLevelScore() {
        levelScore = 0;
        if (levelScore < 0) {
            levelScore = 0;
        }

        saveNeeded = true;
    }

    /**
     * Takes a snapshot of the running total, time, item counts and special count, so resetScores
     * can later put the same values back.
     */
    private static void backupScores() {
        savedTotalScore = totalScore;
        savedLevelTime = levelTime;
        savedFirstItemCount = firstItemCount;
        savedSecondItemCount = secondItemCount;
        savedThirdItemCount = thirdItemCount;
        savedFourthItemCount = fourthItemCount;
        savedFifthItemCount = fifthItemCount;
        savedSpecialCount = specialCount;
    }

    /**
     * Restores exactly the fields backupScores saved; levelScore, bonusLevel and extraBonus are
     * left unchanged.
     */
    private static void resetScores() {
        totalScore = savedTotalScore;
        levelTime = savedLevelTime;
        firstItemCount = savedFirstItemCount;
        secondItemCount = savedSecondItemCount;
        thirdItemCount = savedThirdItemCount;
        fourthItemCount = savedFourthItemCount;
        fifthItemCount = savedFifthItemCount;
        specialCount = savedSpecialCount;
    }
}
