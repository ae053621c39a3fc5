/*
 * Runs a 128x160 game canvas whose state lives in static fields shared by all methods. Text
 * entries come from one packed byte buffer cut up by an offset table. Binary resources come from a
 * chunked file that is either cached whole or reread one chunk at a time. The stage results screen
 * is driven by resultStep. paintResults draws one line per frame into backBuffer, slides each
 * label in from slideStartX, adds its bonus to stageScore, then adds that to totalScore.
 * updateResults reads inputMask to leave the screen, and saveScores/restoreScores snapshot the
 * running totals.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All data is held in static fields, so every helper below reads and writes the same shared state
 * rather than instance state.
 */
public final class GameMain extends Canvas implements Runnable {
    public static Sprite[] sprites;
    public static Sprite font;
    public static int frameCount;
    public static boolean running;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    /**
     * Fixed at 40 bytes and allocated once when the class loads.
     */
    public static byte[] flags = new byte[40];
    public static Actor[] actors;
    public static int item = -1;
    public static int selection = 0;
    public static int level;
    /**
     * Per-level multipliers indexed by level; each results line multiplies one item counter by one
     * of these.
     */
    public static final int[] bonusFactorA;
    public static final int[] bonusFactorB;
    public static final int[] bonusFactorC;
    public static final int[] bonusFactorD;
    public static final int[] bonusFactorE;
    /**
     * Indexed as bonusTable[level][rank column], where the column is rankLevel capped at 5.
     */
    public static final int[][] bonusTable;
    public static int cameraX;
    public static int cameraY;
    public static int player;
    public static int currentGroup;
    public static int mapWidth;
    public static int mapHeight;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    // each row: {text id, ..., ..., group}
    public static final int[][] rewardTable;
    /**
     * One byte per rewardTable row; set to 1 once the row has been listed, so each reward is shown
     * only once across results screens.
     */
    public static byte[] rewardShown;
    public static byte currentCategory;
    /**
     * Bit set of pressed inputs tested by paintResults and updateResults; which bit means which
     * key is decided outside these methods.
     */
    public static int inputMask;
    /**
     * Only textData[0] and textOffsets[0] are read here; entry i spans offsets[i] up to
     * offsets[i+1] in the buffer.
     */
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static String chunkFileName;
    public static int[] chunkOffsets;
    /** Number of packed chunks in the resource table. */
    public static int chunkCount;
    /**
     * When non-null, holds every chunk read at load time, and loadChunk returns these arrays
     * directly instead of reopening the file.
     */
    public static byte[][] chunkCache;
    public static int playTime;
    public static int savedPlayTime;
    public static boolean finished;
    /**
     * Points gathered on the current results screen; added to totalScore once at step 13 and
     * graded at step 14.
     */
    public static int stageScore;
    /**
     * Set by resetStageScore and consumed by paintResults, which then calls refreshScreen(true)
     * once and clears it.
     */
    public static boolean refreshPending;
    public static int totalScore;
    public static int savedTotalScore;
    public static short itemCountA;
    public static short itemCountB;
    public static short itemCountC;
    public static short itemCountD;
    public static short itemCountE;
    /**
     * Selects the bonusTable column at step 9; any value above 4 uses column 5.
     */
    public static short rankLevel;
    public static short itemCountG;
    public static short savedItemCountA;
    public static short savedItemCountB;
    public static short savedItemCountC;
    public static short savedItemCountD;
    public static short savedItemCountE;
    public static short savedItemCountG;
    public static short extraBonus;
    /**
     * Results state machine counter: -1 lists rewards, 0..14 draw lines, 15 reinitialises the
     * stage, and values up to 19 are idle frames.
     */
    public static short resultStep;
    public static int textX;
    /**
     * Baseline y of the next results line; each finished line moves it down by 8 to 10 pixels.
     */
    public static int lineY;
    /**
     * Vertical shift applied to the results layout; case -1 sets it to 22 when at least one reward
     * line was drawn, and leaves it unchanged otherwise.
     */
    public static int resultOffsetY;
    /**
     * When true, each finished step falls through to the next case in the same frame instead of
     * waiting for the next call.
     */
    public static boolean instantResults;
    /**
     * x position where every sliding label starts; textX is reset to it after each line so the
     * next line starts its slide from the same place.
     */
    public static int slideStartX;
    /**
     * 0 for the first pass of the results screen and 1 after the player confirms; the phase
     * changes which steps are drawn and which input is accepted.
     */
    public static int resultPhase;

    /**
     * Returns a fresh copy of the entry's bytes. An empty entry gives null, while an out-of-range
     * index or unloaded text gives a one-byte space. Example: offsets {0, 5, 5} make entry 0 five
     * bytes and entry 1 null.
     */
    public static byte[] getText(int index) {
        if (textData[0] != null && index >= 0 && index < textOffsets[0].length - 1) {
            short start = textOffsets[0][index];
            int length;
            if ((length = textOffsets[0][index + 1] - textOffsets[0][index]) == 0) {
                return null;
            }
            byte[] text = new byte[length];
            System.arraycopy(textData[0], start, text, 0, length);
            return text;
        }
        // no text loaded or index out of range: a single space
        byte[] blank;
        (blank = new byte[1])[0] = 32;
        return blank;
    }

    /**
     * Draws an entry in place by setting the Sprite.textStart/textEnd window over the whole buffer
     * instead of copying it. Empty or out-of-range entries draw nothing.
     */
    private static void drawTextEntry(Sprite sprite, Graphics graphics, int index, int x, int y, int anchor) {
        if (textData[0] != null && index >= 0 && index < textOffsets[0].length - 1) {
            short start = textOffsets[0][index];
            int length;
            if ((length = textOffsets[0][index + 1] - textOffsets[0][index]) == 0) {
                return;
            }
            Sprite.textStart = start;
            Sprite.textEnd = start + length;
            sprite.drawText(graphics, textData[0], x, y, anchor);
            // The window is reset to -1 afterwards so later drawText calls are not limited to this
            // entry.
            Sprite.textStart = -1;
            Sprite.textEnd = -1;
        }
    }

    /**
     * Returns false if opening or reading fails, including a missing resource. In that case the
     * earlier chunk state has already been cleared, but chunkFileName still holds the new name.
     */
    private static boolean loadChunkFile(String fileName, boolean cacheAll) {
        clearChunks();
        chunkFileName = fileName;
        try {
            System.gc();
            InputStream inputStream = "a".getClass().getResourceAsStream(fileName);
            System.gc();
            // header: 16-bit chunk count, then one 32-bit offset per chunk, little-endian
            chunkCount = inputStream.read() & 0xff;
            chunkCount += (inputStream.read() & 0xff) << 8;
            chunkOffsets = new int[chunkCount];
            for (int index = 0; index < chunkCount; index++) {
                chunkOffsets[index] = inputStream.read() & 0xff;
                chunkOffsets[index] += (inputStream.read() & 0xff) << 8;
                chunkOffsets[index] += (inputStream.read() & 0xff) << 16;
                chunkOffsets[index] += (inputStream.read() & 0xff) << 24;
            }
            // Chunks are read in order straight after the header, so each one starts where the
            // previous one ended. Zero-size chunks stay null in the cache.
            if (cacheAll) {
                chunkCache = new byte[chunkCount][];
                for (int index = 0; index < chunkCount - 1; index++) {
                    int size;
                    if ((size = chunkOffsets[index + 1] - chunkOffsets[index]) > 0) {
                        chunkCache[index] = new byte[size];
                        for (int read = 0, count; read < size; read += count) {
                            if ((count = inputStream.read(chunkCache[index], read, size - read)) < 0) {
                                throw new IOException();
                            }
                        }
                    }
                }
            }
            inputStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops all references and requests a collection so the old chunk data can be freed before a
     * new file is loaded.
     */
    private static void clearChunks() {
        chunkFileName = null;
        chunkOffsets = null;
        chunkCache = (byte[][]) null;
        chunkCount = 0;
        System.gc();
    }

    /**
     * Chunk i runs from offsets[i] to offsets[i+1], so the last table entry can't be requested.
     * Returns null for an index out of range or a zero-size chunk.
     */
    private static byte[] loadChunk(int index) {
        if (index >= 0 && index < chunkCount - 1) {
            byte[] chunk = null;
            int size;
            if ((size = chunkOffsets[index + 1] - chunkOffsets[index]) == 0) {
                return null;
            }
            if (chunkCache != null) {
                chunk = chunkCache[index];
            } else {
                // Any exception is swallowed; if the file can't be opened, chunk stays null.
                try {
                    // reopen the file and skip the header and the preceding chunks
                    InputStream inputStream;
                    (inputStream = "a".getClass().getResourceAsStream(chunkFileName))
                            .skip(2 + 4 * chunkCount + chunkOffsets[index]);
                    chunk = new byte[size];
                    inputStream.read(chunk);
                    inputStream.close();
                } catch (Exception e) {
                }
                System.gc();
            }
            return chunk;
        }
        return null;
    }

    /**
     * Erases one results row before a sliding label is redrawn. The clip band runs from lineY-2 to
     * lineY+12, so redrawing the background sprite or black fill and the bar only repaints that
     * row. This removes the label drawn at the previous textX.
     */
    private static void clearResultLine(Graphics graphics) {
        graphics.setClip(0, lineY - 2, 128, 14);
        graphics.setColor(0xFF0000);
        if (sprites[42] != null) {
            sprites[42].setFrame(0);
            sprites[42].draw(graphics, 0, 64, 74, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(0xFF0000);
        }
        // Drawn through screenGraphics; every caller passes screenGraphics, so this draw uses the
        // same band clip.
        drawBar(screenGraphics, 16 + resultOffsetY, 200, -847151431, -843467302, 16777215);
    }

    /**
     * Called once per frame. Each call advances resultStep by at most one drawn line, except when
     * instantResults chains cases. A sliding label returns early without advancing, so the same
     * step repeats next frame with textX 15 pixels further left.
     */
    private static void paintResults(Graphics graphics) {
        // After the first pass has finished its idle frames, confirm input starts phase 1 from
        // step 0, one row lower than the reward list would leave it.
        if (resultStep >= 20 && (inputMask & 0x900) != 0 && resultPhase != 1) {
            resultPhase = 1;
            resultStep = 0;
            lineY = 32 + resultOffsetY;
        }
        if (resultStep < 20) {
            Sprite.prepare(screenGraphics);
            screenGraphics.setClip(0, 0, 128, 160);
            // Only in phase 0, and only when step 15 is reached, which happens during the idle
            // frames.
            if (resultStep == 15 && resultPhase == 0) {
                sprites[8].draw(screenGraphics, 24, 64, 150, 0);
            }
            // Phase 0 draws steps -1..7 and then counts idle frames up to 20 without copying the
            // back buffer. Phase 1 skips steps 2..7 and draws 0, 1 and 8..15.
            if (resultPhase == 0) {
                if (resultStep > 7) {
                    ++resultStep;
                    return;
                }
            } else if (resultStep > 1 && resultStep <= 7) {
                ++resultStep;
                return;
            }
            // Step 11 has no case of its own, so it is passed over into step 12.
            if (resultStep == 11) {
                ++resultStep;
            }

            // each step draws one line; with instantResults the following steps run at once
            switch (resultStep) {
                case -1: {
                    screenGraphics.setClip(0, 0, 128, 160);
                    if (sprites[42] != null) {
                        sprites[42].setFrame(0);
                        sprites[42].draw(screenGraphics, 0, 64, 74, 0);
                    } else {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 128, 160);
                    }
                    lineY = 7;
                    font.setFrame(0);
                    int headerPending = 1;
                    // Lists each unshown reward of currentGroup. The header bar and title are
                    // drawn only before the first match, and nothing is drawn if there is none.
                    for (int index = 0; index < rewardTable.length; ++index) {
                        if (rewardShown[index] == 0 && rewardTable[index][3] == currentGroup) {
                            rewardShown[index] = 1;
                            if (headerPending != 0) {
                                drawBar(screenGraphics, lineY - 7 + 1, 11, -3004672, -181746, 16777215);
                                drawBar(screenGraphics, lineY + 7, 16, -847151431, -843467302, 16777215);
                                font.setFrame(3);
                                font.print(getText(374), 64, lineY - 2, 3);
                                lineY += 9;
                                headerPending = 0;
                            }
                            font.setFrame(0);
                            font.print(getText(rewardTable[index][0]), 64, lineY, 1);
                            lineY += 10;
                            resultOffsetY = 22;
                        }
                    }
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 0:
                    lineY = 24 + resultOffsetY;
                    screenGraphics.setClip(0, 0, 128, 160);
                    drawBar(screenGraphics, 2 + resultOffsetY + 1, 11, -3004672, -181746, 16777215);
                    drawBar(screenGraphics, 16 + resultOffsetY, 200, -847151431, -843467302, 16777215);
                    font.setFrame(3);
                    font.print(getText(359), 64, 9 + resultOffsetY - 2, 3);
                    // Every sliding case decrements textX by 15 and stops at a target x of 2 or 6.
                    // Example: slideStartX 128 gives 113, 98, …, 8, then -7, so the label lands on
                    // the ninth frame.
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                case 1:
                    textX -= 15;
                    font.setFrame(0);
                    font.print(getText(360), 2, lineY, 2);
                    lineY += 8;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                case 2: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(361);
                    int seconds;
                    // Example: playTime 185000 ms gives 185 s, minutes 3, remainder 5, shown as "
                    // 3:05". Since 185 < 240 the bonus is 1000; 240 s or more gives 500.
                    int minutes = (seconds = playTime / 1000) / 60;
                    int remainder = seconds % 60;
                    String time = " " + minutes + ":";
                    if (remainder < 10) {
                        time = time + "0";
                    }
                    String timeText = time + remainder;
                    int timeBonus;
                    if (playTime / 1000 < 240) {
                        timeBonus = 1000;
                    } else {
                        timeBonus = 500;
                    }
                    if (textX > 2) {
                        font.print(appendText(label, timeText), textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        // While a label slides, only the top 140 rows of the back buffer are
                        // copied to the screen.
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(appendText(label, timeText), 2, lineY + 2, 2);
                    // Bonuses are added only once the label has reached its target. Each step then
                    // advances, so no line is counted twice.
                    stageScore += timeBonus;
                    font.print("" + timeBonus, 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 3: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(362);
                    if (textX > 2) {
                        font.print(label, textX, lineY, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 2, lineY + 2, 2);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 4: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(363);
                    if (textX > 6) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 6, lineY + 2, 2);
                    // The product is narrowed to short before it is added. Example: 7 items with a
                    // factor of 50 add 350.
                    short points = (short) (itemCountA * bonusFactorA[level]);
                    stageScore += points;
                    font.print("" + itemCountA + " X " + bonusFactorA[level], 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 5: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(364);
                    if (textX > 6) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 6, lineY + 2, 2);
                    short points = (short) (itemCountB * bonusFactorB[level]);
                    stageScore += points;
                    font.print("" + itemCountB + " X " + bonusFactorB[level], 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 6: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(365);
                    if (textX > 6) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 6, lineY + 2, 2);
                    short points = (short) (itemCountD * bonusFactorD[level]);
                    stageScore += points;
                    font.print("" + itemCountD + " X " + bonusFactorD[level], 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 7: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(366);
                    if (textX > 6) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 6, lineY + 2, 2);
                    short points = (short) (itemCountC * bonusFactorC[level]);
                    stageScore += points;
                    font.print("" + itemCountC + " X " + bonusFactorC[level], 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 8: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(367);
                    if (textX > 2) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 2, lineY + 2, 2);
                    short points = (short) (itemCountE * bonusFactorE[level]);
                    stageScore += points;
                    font.print("" + itemCountE + " X " + bonusFactorE[level], 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 9: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(368);
                    if (textX > 2) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 2, lineY + 2, 2);
                    // Example: rankLevel 7 reads bonusTable[level][5], and rankLevel 3 reads
                    // column 3.
                    stageScore += bonusTable[level][rankLevel > 4 ? 5 : rankLevel];
                    font.print("" + bonusTable[level][rankLevel > 4 ? 5 : rankLevel], 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 10: {
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    byte[] label = getText(369);
                    if (textX > 2) {
                        font.print(label, textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(label, 2, lineY + 2, 2);
                    // extraBonus is added unchanged; its value is set elsewhere.
                    short extra = extraBonus;
                    stageScore += extra;
                    font.print("" + extra, 126, lineY + 2, 10);
                    lineY += 10;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                }
                case 12:
                    // Adds a 4-pixel gap before the stage total.
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    lineY += 4;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                case 13:
                    clearResultLine(screenGraphics);
                    textX -= 15;
                    font.setFrame(0);
                    if (textX > 2) {
                        font.print(getText(371), textX, lineY + 2, 2);
                        Sprite.prepare(graphics);
                        graphics.setClip(0, 0, 128, 140);
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        return;
                    }
                    font.print(getText(371), 2, lineY + 2, 2);
                    font.print("" + stageScore, 126, lineY + 2, 10);
                    // The only place totalScore grows here, and it runs once per pass because the
                    // step then advances.
                    totalScore += stageScore;
                    lineY += 9;
                    textX = slideStartX;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                case 14:
                    screenGraphics.setColor(12874550);
                    screenGraphics.setClip(0, 0, 128, 160);
                    font.setFrame(1);
                    lineY += 8;
                    font.print(getText(373), 2, lineY - 2, 2);
                    font.print("" + totalScore, 126, lineY - 2, 10);
                    lineY += 10;
                    font.print(getText(372), 2, lineY - 2, 2);
                    // Grade from stageScore alone: above 1800 is A, 1001..1800 is B, anything else
                    // is C.
                    if (stageScore > 1800) {
                        font.print("A", 126, lineY - 0 - 2, 10);
                    } else if (stageScore > 1000) {
                        font.print("B", 126, lineY - 0 - 2, 10);
                    } else {
                        font.print("C", 126, lineY - 0 - 2, 10);
                    }
                    lineY += 8;
                    if (!instantResults) {
                        break;
                    }
                    ++resultStep;
                case 15:
                    // Reached only in phase 1, because phase 0 treats step 15 as an idle frame.
                    // Runs clearSprites, initStage and refreshScreen in that order, with
                    // currentCategory taken from player first.
                    currentCategory = (byte) player;
                    clearSprites();
                    initStage();
                    refreshScreen(true);
                    break;
            }

            // Shared by every case that breaks. Sliding steps returned earlier, so they never
            // reach this increment.
            ++resultStep;
            Sprite.prepare(graphics);
            if (refreshPending) {
                refreshScreen(true);
                refreshPending = false;
            }
        }

        // Copies the whole back buffer, then passes drawIndicator coordinates chosen by group,
        // step and phase. In group 0 with phase 0 and step 15 or more, no indicator is drawn.
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (currentGroup == 0) {
            if (resultStep < 15) {
                drawIndicator(graphics, 60, 60);
                return;
            }
            if (resultPhase != 0) {
                drawIndicator(graphics, 60, 59);
                return;
            }
        } else {
            if (resultStep < 15) {
                drawIndicator(graphics, 60, 60);
                return;
            }
            if (resultPhase != 0) {
                drawIndicator(graphics, 57, 59);
            }
        }
    }

    /**
     * Leaves the results screen only after step 15 in phase 1. The first branch needs a nonzero
     * currentGroup and picks screen 100 or 10 from finished; the second branch goes to screen 12.
     */
    private static void updateResults() {
        if ((inputMask & 0x408000) != 0 && currentGroup != 0 && resultStep >= 15 && resultPhase != 0) {
            exitResults();
            if (finished) {
                changeScreen(100);
            } else {
                changeScreen(10);
            }
            // Clearing the phase makes the second check fail in the same call, so only one screen
            // change happens.
            resultPhase = 0;
        }

        if (((inputMask & 0x4020) != 0 || (inputMask & 0x810000) != 0) && resultStep >= 15 && resultPhase != 0) {
            if (resultStep < 15) {
                currentCategory = (byte) player;
                clearSprites();
                initStage();
                refreshScreen(true);
            }
            exitResults();
            changeScreen(12);
            resultPhase = 0;
        }
    }

    /**
     * Zeroes the stage points and asks the next paintResults frame to call refreshScreen(true).
     */
    private static void resetStageScore() {
        stageScore = 0;
        if (stageScore < 0) {
            stageScore = 0;
        }
        refreshPending = true;
    }

    /**
     * Snapshot for restoreScores; stageScore, rankLevel and extraBonus are not included.
     */
    private static void saveScores() {
        savedTotalScore = totalScore;
        savedPlayTime = playTime;
        savedItemCountA = itemCountA;
        savedItemCountB = itemCountB;
        savedItemCountC = itemCountC;
        savedItemCountD = itemCountD;
        savedItemCountE = itemCountE;
        savedItemCountG = itemCountG;
    }

    /**
     * Puts back the values from the last saveScores call; before any save, the saved fields still
     * hold their defaults.
     */
    private static void restoreScores() {
        totalScore = savedTotalScore;
        playTime = savedPlayTime;
        itemCountA = savedItemCountA;
        itemCountB = savedItemCountB;
        itemCountC = savedItemCountC;
        itemCountD = savedItemCountD;
        itemCountE = savedItemCountE;
        itemCountG = savedItemCountG;
    }
}
