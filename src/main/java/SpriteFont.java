/*
 * Parses a packed binary sprite resource into parallel arrays for tiles, for composite cells built
 * from offset parts, and for animation rows of cells. It then paints them on a MIDP Graphics,
 * either from prebuilt Images or from palette-indexed pixels decoded on demand. load runs first;
 * buildFrames turns decoded data into per-palette-set Images, and releaseBuffers then drops the
 * decode buffers. Drawing descends drawCell, drawCellParts, drawPartAt and drawTile, where the
 * static drawMode turns painting into bounds measuring or dirty marking. Text reuses cell 0's
 * parts as glyphs. All instances share static state, so one call must finish before another
 * begins.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
    /**
     * Target of every drawing method that takes no Graphics argument. It is static, so it stays
     * pointed at whatever setGraphics or cacheCell last stored, including an offscreen image.
     */
    public static Graphics currentGraphics;
    /**
     * Maps this class's three transform bits (1 mirrors x, 2 mirrors y, 4 swaps the axes) to the
     * MIDP Sprite transform value passed to drawRegion. For example, index 1 gives 2, which is
     * TRANS_MIRROR.
     */
    public static final int[] flipOrder = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    public int frameWidth;
    public int frameHeight;
    /**
     * Base angles handed to Actor.drawEffect for tiles 0, 1 and 2 in the overlay drawn by
     * drawTile; hintMode 1 and 2 add a quarter turn to them when the axes are swapped.
     */
    public int[] offsetTable = new int[]{-15, 15, 0};
    /**
     * Width and height of the last transformPixels result; the two are swapped for the
     * axis-swapping transforms 4 to 7.
     */
    public static int[] lastSize = new int[2];
    /**
     * When true, decodeFrame maps each index through the current palette to ARGB. When false it
     * stores the raw index, sign-extended through a byte cast, which cacheCell relies on.
     */
    public static boolean paletteIndexed = true;
    /**
     * Outputs of computeTextSize: the widest line, without one trailing gap, and the total text
     * height in pixels.
     */
    public static int maxLineWidth;
    public static int textHeight;
    /**
     * Maps a character byte (0..255) to a glyph number, which is a part index within cell 0.
     */
    public byte[] charIndex;
    /**
     * Extra pixels between text lines; one line advances by lineSpacing plus the height of tile 0.
     */
    public int lineSpacing = 0;
    /**
     * Shared result of wrapLines. Slot 0 holds the line count, followed by one (end index, pixel
     * width) pair per line, so at most 49 lines fit in its 100 entries.
     */
    public static short[] wrapBuffer = new short[100];
    /**
     * When non-negative, textStart and textEnd narrow computeTextSize and drawText to the
     * half-open range [textStart, textEnd); -1 means the whole array.
     */
    public static int textStart = -1;
    public static int textEnd = -1;
    /**
     * Palette set restored after inline palette-switch codes in text; drawWrappedLines also uses
     * it to restore the set after drawing all its lines.
     */
    public int savedFrame;
    /**
     * drawText sets this to true on every call and saves and restores currentFrame only if it was
     * already true on entry. drawWrappedLines clears it before each line, so a palette switch
     * carries over from one line to the next.
     */
    public boolean frameLocked;
    /**
     * Shared 40000-entry scratch buffer: decodeFrame writes into it and returns it, cacheCell
     * reads tile pixels from it, and drawScaled and drawRotatedQuad compose their output in it.
     * Any call may overwrite the contents.
     */
    public static int[] pixelBuffer = new int[40000];
    /**
     * Selects the overlay that drawTile adds after drawing certain tiles: 0 turns it off, 1 and 2
     * apply to tiles 0 to 2, and 3 to 5 apply to tile 49.
     */
    public static int hintMode = 0;
    public int frameCount;
    /**
     * Source position of each tile inside the per-set atlas image; these are only read when the
     * format byte is 1, and are used by drawRegion and cacheCell.
     */
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    /**
     * Tile sizes stored as unsigned bytes; every reader masks with 0xFF, so a tile is at most 255
     * by 255, and a zero size makes drawTile skip the tile.
     */
    public byte[] frameWidths;
    public byte[] frameHeights;
    /**
     * Per-tile bitmask. drawMode 3 sets bit (transform & 7) for each tile reached, and buildFrames
     * then decodes only tiles whose mask is nonzero. A null array means every tile is built.
     */
    public byte[] dirtyFlags;
    public int cellCount;
    /**
     * partCount and partStart locate cell i's parts at partStart[i] up to partStart[i] +
     * partCount[i] - 1 in the part arrays.
     */
    public byte[] partCount;
    public short[] partStart;
    public byte[] partLayers;
    public short[] partData;
    public short[] rotationSlot3;
    /**
     * Per-layer rectangle tables filled by expandParts, four shorts (x, y, width, height) per
     * cell. Layers 1 to 4 go into slots 0, 1, 2 and 4, in that order.
     */
    public short[] rotationSlot0;
    public short[] rotationSlot2;
    public short[] rotationSlot4;
    public short[] rotationSlot1;
    /**
     * Per-cell caches made by cacheCell: palette indices or ARGB pixels, plus bounds stored as
     * width, height, min x and min y.
     */
    public byte[][] cachedPixels;
    public int[][] cachedArgb;
    public short[][] cachedBounds;
    /**
     * Per-part data: the low 8 bits of the tile or cell index, its x and y offsets, and attribute
     * bits (low 4 are xored into the transform, 4 swaps the axes, 16 marks a nested cell, and 192
     * supplies index bits 8 and 9).
     */
    public byte[] partTiles;
    public short[] partDX;
    public short[] partDY;
    public byte[] partAttribs;
    /**
     * Animation rows: rowWidths is the element count of each row and rowOffsets its running sum,
     * so element j of row r sits at rowOffsets[r] + j in the five element arrays.
     */
    public byte[] rowWidths;
    public short[] rowOffsets;
    /**
     * Per-row-element data: the low 8 bits of the cell index, a free data byte, x and y offsets,
     * and flags whose low 4 bits are a transform and whose top 2 bits are cell index bits 8 and 9.
     */
    public byte[] pixelIndices;
    public byte[] frameData;
    public byte[] dataXOffsets;
    public byte[] dataYOffsets;
    public byte[] dataFlags;
    /**
     * Up to 25 tile remap tables built by setRemap; when remapIndex is non-negative and the table
     * exists, drawTile substitutes the tile index through it.
     */
    public short[][] frameRemaps;
    public int remapIndex;
    /**
     * Bit 16777216 enables the palette-indexed, compressed tile section; bit 536870912 enables the
     * section that assembles one atlas image per palette set.
     */
    public int formatFlags;
    /**
     * 17 palette slots are allocated regardless of frameSetCount; the backup copy is filled with
     * the same colors at load time.
     */
    public int[][] paletteBackup;
    public int[][] palettes;
    public byte[][] rawFrames;
    public int frameSetCount;
    /**
     * Number of palette entries, 1 to 256; a stored 0 is read as 256.
     */
    public int paletteSize;
    /**
     * Active palette set used by decodeFrame, drawScaled, drawRotatedQuad and the image lookups in
     * drawTile.
     */
    public int currentFrame;
    public short compressionType;
    /**
     * Used only with compression 25840: indexMask extracts the palette index from a packed byte,
     * and indexShift moves the repeat count down.
     */
    public int indexMask;
    public int indexShift;
    /**
     * In the palette section, the concatenated compressed streams of all tiles. In the image
     * section it is only a temporary byte template and is cleared after the images are built.
     */
    public byte[] decodedPixels;
    /**
     * Start offset of each tile's compressed stream within decodedPixels.
     */
    public int[] rowStarts;
    /**
     * Indexed by palette set and then by tile; in the atlas-image mode each set holds a single
     * image at index 0.
     */
    public Image[][] images;
    /**
     * 0 paints, 1 only grows the bound fields, and 3 only marks dirtyFlags; the measure methods
     * set 1 and reset it to 0, not to its previous value.
     */
    public static int drawMode = 0;
    /**
     * Bounds accumulated by drawTile in drawMode 1, as the min corner and the exclusive max
     * corner.
     */
    public static int boundMinX;
    public static int boundMinY;
    public static int boundMaxX;
    public static int boundMaxY;
    /**
     * While nonzero, buildFrames and releaseBuffers run without checking the GameCore flags.
     */
    private static int cacheEnabled = 1;
    /**
     * Two cache pools with capacities 50 and 120. Each slot records an owning sprite, a set index
     * and a tile index, so clearCache can null that sprite's image.
     */
    private static final int[] cacheCapacity = new int[]{50, 120};
    private static SpriteFont[][] cacheSprites = new SpriteFont[2][];
    private static int[][] cacheFrameIndex = new int[2][];
    private static int[][] cacheSetIndex = new int[2][];
    private static int[] cacheCount = new int[]{0, 0};

    /**
     * Reads sections in a fixed order, advancing pos through tiles, parts, cells, cell layer
     * rectangles, row elements, rows, two skipped bytes, 32-bit flags, and then the optional
     * palette and image sections. Every integer is little-endian, and any misread length shifts
     * all later sections.
     */
    public final void load(byte[] data, int pos) {
        // Only format 1 carries per-tile atlas offsets; any other value leaves frameOffsetX and
        // frameOffsetY null.
        byte format = data[pos++];
        byte layerCount = 0;
        // 16-bit count as low byte plus high byte times 256; for example, bytes 0x2C 0x01 give 44
        // + 256 = 300 tiles.
        frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (frameCount > 0) {
            if (format == 1) {
                frameOffsetX = new short[frameCount];
                frameOffsetY = new short[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    // All X offsets come before all Y offsets. The short cast turns stored values
                    // of 32768 and above into negative offsets.
                    frameOffsetX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }

                for (int i = 0; i < frameCount; i++) {
                    frameOffsetY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }

            frameWidths = new byte[frameCount];
            frameHeights = new byte[frameCount];
            System.arraycopy(data, pos, frameWidths, 0, frameCount);
            pos += frameCount;
            System.arraycopy(data, pos, frameHeights, 0, frameCount);
            pos += frameCount;
        }

        // Parts are stored as four separate runs: all tile bytes, all dx shorts, all dy shorts,
        // then all attribute bytes.
        int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            partTiles = new byte[count];
            partDX = new short[count];
            partDY = new short[count];
            partAttribs = new byte[count];
            System.arraycopy(data, pos, partTiles, 0, count);
            pos += count;

            for (int i = 0; i < count; i++) {
                partDX[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }

            for (int i = 0; i < count; i++) {
                partDY[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }

            System.arraycopy(data, pos, partAttribs, 0, count);
            pos += count;
        }

        // Each cell stores a part-count byte and a layer-count byte; partStart is the running sum
        // of the counts, so counts 3, 2 and 4 give starts 0, 3 and 5.
        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        cellCount = count;
        if (count > 0) {
            partCount = new byte[count];
            partStart = new short[count];
            partLayers = new byte[count];
            short offset = 0;

            for (int i = 0; i < count; i++) {
                partCount[i] = (byte) (data[pos++] & 0xFF);
                partLayers[i] = (byte) (data[pos++] & 0xFF);
                // Tracks the largest layer count of any cell so expandParts allocates only as many
                // layer tables as some cell needs.
                if (partLayers[i] > layerCount) {
                    layerCount = partLayers[i];
                }

                partStart[i] = offset;
                offset = (short) (offset + (partCount[i] & 0xFF));
            }
        }

        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        // Each stored rectangle has four shorts, so the array holds count * 4 entries.
        partData = new short[(short) count << 2];

        for (int i = 0; i < partData.length; i++) {
            partData[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        }

        // Must run right after partData and partLayers are read, since it distributes them into
        // the layer tables and then nulls both.
        expandParts(layerCount);
        // Row elements: five byte arrays of equal length, stored one after another.
        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            pixelIndices = new byte[count];
            frameData = new byte[count];
            dataXOffsets = new byte[count];
            dataYOffsets = new byte[count];
            dataFlags = new byte[count];
            System.arraycopy(data, pos, pixelIndices, 0, count);
            pos += count;
            System.arraycopy(data, pos, frameData, 0, count);
            pos += count;
            System.arraycopy(data, pos, dataXOffsets, 0, count);
            pos += count;
            System.arraycopy(data, pos, dataYOffsets, 0, count);
            pos += count;
            System.arraycopy(data, pos, dataFlags, 0, count);
            pos += count;
        }

        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            rowWidths = new byte[count];
            rowOffsets = new short[count];
            System.arraycopy(data, pos, rowWidths, 0, count);
            pos += count;
            short run = 0;

            // Running offset; for example, widths 4, 0 and 3 give offsets 0, 4 and 4.
            for (int i = 0; i < count; i++) {
                rowOffsets[i] = run;
                run = (short) (run + (rowWidths[i] & 0xFF));
            }
        }

        // Two bytes are skipped without being read.
        pos++;
        pos++;
        // 32-bit little-endian flags word that decides which of the optional sections follow.
        formatFlags = (data[pos++] & 0xFF)
                + ((data[pos++] & 0xFF) << 8)
                + ((data[pos++] & 0xFF) << 16)
                + ((data[pos++] & 0xFF) << 24);
        if ((formatFlags & 16777216) != 0) {
            short paletteFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            // Number of palette sets; only 17 slots exist, so a larger count would overflow the
            // arrays.
            frameSetCount = data[pos++] & 0xFF;
            paletteSize = data[pos++] & 0xFF;
            if (paletteSize == 0) {
                paletteSize = 256;
            }

            palettes = new int[17][];
            paletteBackup = new int[17][];

            for (int i = 0; i < frameSetCount; i++) {
                palettes[i] = new int[paletteSize];
                paletteBackup[i] = new int[paletteSize];
                // Four bytes per entry, assembled little-endian and used directly as an ARGB int.
                if (paletteFormat == -30584) {
                    for (int j = 0; j < paletteSize; j++) {
                        int rgb = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        palettes[i][j] = rgb;
                        paletteBackup[i][j] = rgb;
                    }
                } else if (paletteFormat == 17476) {
                    // 4 bits per channel, each nibble widened to a byte
                    for (int j = 0; j < paletteSize; j++) {
                        int val = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        // Each nibble is copied into both halves of its byte; for example, 0xF8C4
                        // becomes 0xFF88CC44.
                        int a = (val & 0xF000) << 16 | (val & 0xF000) << 12;
                        int r = (val & 3840) << 12 | (val & 3840) << 8;
                        int g = (val & 240) << 8 | (val & 240) << 4;
                        int b = (val & 15) << 4 | val & 15;
                        int rgb = a | r | g | b;
                        palettes[i][j] = rgb;
                        paletteBackup[i][j] = rgb;
                    }
                } else if (paletteFormat == 25861) {
                    // RGB565, with 63519 as the transparent color
                    for (int j = 0; j < paletteSize; j++) {
                        int val = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        // Opaque alpha (0xFF000000) unless the entry equals the transparent value.
                        int alpha = -16777216;
                        if (val == 63519) {
                            alpha = 0;
                        }
                        // Each channel moves to the top of its byte without filling the low bits;
                        // for example, 0x07E0 gives green 0xFC and the color 0xFF00FC00.
                        int r = (val & 63488) << 8;
                        int g = (val & 2016) << 5;
                        int b = (val & 31) << 3;
                        int rgb = alpha | r | g | b;
                        palettes[i][j] = rgb;
                        paletteBackup[i][j] = rgb;
                    }
                }
            }

            // Compression type follows all palettes and selects the decoder branch in decodeFrame.
            compressionType = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (compressionType == 25840) {
                // Counts the bits needed for the largest index. With 16 entries, n = 15 loops four
                // times, giving indexMask 15 and indexShift 4; with 256 entries the shift is 8, so
                // the count field is always 0.
                int n = paletteSize - 1;
                indexMask = 1;
                indexShift = 0;

                while (n != 0) {
                    n >>= 1;
                    indexMask <<= 1;
                    indexShift++;
                }

                indexMask--;
            }

            if (frameCount > 0) {
                rowStarts = new int[frameCount];
                int off = 0;
                // First pass walks only the 2-byte length prefixes, to compute each tile's offset
                // and the total size, so decodedPixels can be allocated once before the second
                // pass copies the data.
                int tmp = pos;

                for (int i = 0; i < frameCount; i++) {
                    int len = (data[tmp++] & 0xFF) + ((data[tmp++] & 0xFF) << 8);
                    rowStarts[i] = off;
                    tmp += len;
                    off += len;
                }

                decodedPixels = new byte[off];

                for (int i = 0; i < frameCount; i++) {
                    int len = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                    System.arraycopy(data, pos, decodedPixels, rowStarts[i], len);
                    pos += len;
                }
            }
        }

        // Builds a byte template laid out as a 41-byte head, a palette block of paletteSize*3+4
        // bytes, 8 fixed bytes, an alpha block of paletteSize+4 bytes, then the body. With 16
        // entries, paletteEnd is 33+48+12 = 93 and bodyStart is 93+16+12 = 121.
        if ((formatFlags & 536870912) != 0) {
            frameSetCount = data[pos++] & 0xFF;
            paletteSize = data[pos++] & 0xFF;
            if (paletteSize == 0) {
                paletteSize = 256;
            }

            int bodyLen = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            int paletteEnd = 33 + paletteSize * 3 + 12;
            int bodyStart = paletteEnd + paletteSize + 12;
            int totalLen = bodyStart + bodyLen;
            decodedPixels = new byte[totalLen];
            // Copies the fixed pieces into the template now; the palette and alpha gaps are filled
            // separately for each set below.
            System.arraycopy(data, pos, decodedPixels, 0, 41);
            pos += 41;
            System.arraycopy(data, pos, decodedPixels, paletteEnd, 8);
            pos += 8;
            System.arraycopy(data, pos, decodedPixels, bodyStart, bodyLen);
            int framePos = pos + bodyLen;
            rawFrames = new byte[frameSetCount][];
            int paletteLen = paletteSize * 3 + 4;

            for (int i = 0; i < frameSetCount; i++) {
                // Each set record is one length byte L, then paletteLen palette bytes, L alpha
                // bytes and 4 trailing bytes, so the record is paletteLen + L + 4 bytes long.
                int len = paletteLen + (data[framePos++] & 0xFF) + 4;
                rawFrames[i] = new byte[len];
                System.arraycopy(data, framePos, rawFrames[i], 0, len);
                framePos += len;
            }

            images = new Image[frameSetCount][];

            // build one image per palette set from the shared template
            for (int i = 0; i < frameSetCount; i++) {
                System.arraycopy(rawFrames[i], 0, decodedPixels, 41, paletteLen);
                int dst = 41 + paletteLen;
                dst += 8;
                int alphaLen = rawFrames[i].length - paletteLen - 4;
                System.arraycopy(rawFrames[i], paletteLen, decodedPixels, dst, alphaLen);
                int fill = dst + alphaLen;
                // Pads the alpha block to paletteSize bytes with 0xFF, so the 4 trailing bytes and
                // the body always land at fixed offsets. For example, with 16 entries and L = 3,
                // 13 bytes are padded.
                for (int k = alphaLen; k < paletteSize; k++) {
                    decodedPixels[fill++] = -1;
                }
                System.arraycopy(rawFrames[i], paletteLen + alphaLen, decodedPixels, fill, 4);
                images[i] = new Image[1];
                // Every set decodes the same template with only its palette and alpha pieces
                // replaced, so all sets share geometry and differ in colors.
                images[i][0] = Image.createImage(decodedPixels, 0, totalLen);
            }

            decodedPixels = null;
            rawFrames = (byte[][]) null;
        }

        // Remap table slots are created empty, and remapIndex -1 makes drawTile use tile indices
        // unchanged.
        frameRemaps = new short[25][];
        remapIndex = -1;
        System.gc();
    }

    /**
     * Moves each cell's rectangles from the flat partData into one table per layer, four shorts
     * per layer in order. A cell with two layers sends its first four shorts to rotationSlot0 and
     * the next four to rotationSlot1, and cells with fewer layers leave zeros.
     */
    private void expandParts(int layers) {
        if (partData != null) {
            int src = 0;
            if (layers > 0) {
                rotationSlot0 = new short[cellCount << 2];
            }

            if (layers > 1) {
                rotationSlot1 = new short[cellCount << 2];
            }

            if (layers > 2) {
                rotationSlot2 = new short[cellCount << 2];
            }

            if (layers > 3) {
                rotationSlot4 = new short[cellCount << 2];
            }

            for (int i = 0; i < cellCount; i++) {
                byte maxLayer = partLayers[i];
                if (maxLayer > 0) {
                    System.arraycopy(partData, src, rotationSlot0, i * 4, 4);
                    src += 4;
                }

                if (maxLayer > 1) {
                    System.arraycopy(partData, src, rotationSlot1, i * 4, 4);
                    src += 4;
                }

                if (maxLayer > 2) {
                    System.arraycopy(partData, src, rotationSlot2, i * 4, 4);
                    src += 4;
                }

                if (maxLayer > 3) {
                    System.arraycopy(partData, src, rotationSlot4, i * 4, 4);
                    src += 4;
                }
            }

            // Both sources are released, so expandParts can only do its work once after load.
            partData = null;
            partLayers = null;
        }
    }

    /**
     * Builds the Images of palette set frame for tiles startIndex to endIndex, where -1 means the
     * last tile. It runs only when cacheEnabled is nonzero, GameCore.frameDirty is set, or the
     * palette section is absent, and it turns frameDirty into frameReady. A non-negative copyFrom
     * shares the other set's Image references instead of decoding.
     */
    public final void buildFrames(int frame, int startIndex, int endIndex, int copyFrom) {
        if (cacheEnabled != 0 || GameCore.frameDirty || (formatFlags & 16777216) == 0) {
            if (GameCore.frameDirty) {
                GameCore.frameDirty = false;
                GameCore.frameReady = true;
            }

            if (frameCount != 0) {
                if (endIndex == -1) {
                    endIndex = frameCount - 1;
                }

                // The outer array is sized by frameSetCount, so frame must be below that count.
                if (images == null) {
                    images = new Image[frameSetCount][];
                }

                if ((formatFlags & 16777216) != 0) {
                    if (images[frame] == null) {
                        images[frame] = new Image[frameCount];
                    }

                    if (copyFrom >= 0) {
                        for (int i = startIndex; i <= endIndex; i++) {
                            images[frame][i] = images[copyFrom][i];
                        }
                    } else {
                        // decodeFrame reads currentFrame's palette, so the set being built is made
                        // current and restored afterwards.
                        int saved = currentFrame;
                        currentFrame = frame;
                        System.gc();

                        for (int i = startIndex; i <= endIndex; i++) {
                            if (dirtyFlags == null || dirtyFlags[i] != 0) {
                                int w = frameWidths[i] & 0xFF;
                                int h = frameHeights[i] & 0xFF;
                                int[] pixels;
                                // Zero-size tiles and tiles whose decode fails get no Image, and
                                // drawTile later falls back to decoding them directly if the
                                // buffers still exist.
                                if (w > 0 && h > 0 && (pixels = decodeFrame(i)) != null) {
                                    int size = w * h;
                                    boolean hasTrans = false;

                                    for (int j = 0; j < size; j++) {
                                        // Alpha is processed only if some pixel's top byte is not
                                        // 0xFF; for example, 0x00FF00FF sets hasTrans, while a
                                        // fully opaque tile is created without alpha processing.
                                        if ((pixels[j] & -16777216) != -16777216) {
                                            hasTrans = true;
                                            break;
                                        }
                                    }

                                    images[frame][i] = Image.createRGBImage(pixels, w, h, hasTrans);
                                }
                            }
                        }

                        System.gc();
                        currentFrame = saved;
                    }
                }

                // For the atlas-image section, rewrites the set's palette pieces into the template
                // and recreates its single image; any exception here is caught and ignored,
                // leaving the entry possibly null.
                if ((formatFlags & 536870912) != 0) {
                    try {
                        if (images[frame] == null) {
                            images[frame] = new Image[1];
                        }

                        int alpha1Size = paletteSize * 3 + 4;
                        int alpha2Size = paletteSize + 4;
                        System.arraycopy(rawFrames, frame * (alpha1Size + alpha2Size), decodedPixels, 41, alpha1Size);
                        System.arraycopy(rawFrames, frame * (alpha1Size + alpha2Size) + alpha1Size, decodedPixels, 41 + alpha1Size + 8, alpha2Size);
                        Image img = Image.createImage(decodedPixels, 0, decodedPixels.length);
                        images[frame][0] = img;
                    } catch (Exception e) {
                    }
                }

                System.gc();
            }
        }
    }

    /**
     * Drops the decode buffers under the same kind of guard as buildFrames, consuming frameReady.
     * Afterwards decodeFrame returns null, so tiles without a prebuilt Image no longer draw, and
     * all needed buildFrames calls must come first.
     */
    public final void releaseBuffers() {
        if (cacheEnabled != 0 || GameCore.frameReady || (formatFlags & 16777216) == 0) {
            if (GameCore.frameReady) {
                GameCore.frameReady = false;
            }

            if ((formatFlags & 536870912) != 0) {
                rawFrames = (byte[][]) null;
            }

            decodedPixels = null;
            rowStarts = null;
            System.gc();
        }
    }

    /**
     * Lazily creates an identity table for slot frameIdx, then applies (from, to) pairs of 16-bit
     * little-endian values. For example, bytes 05 00 09 00 make tile 5 draw as tile 9; later calls
     * keep earlier changes.
     */
    public final void setRemap(int frameIdx, byte[] remap) {
        if (remap != null) {
            if (frameRemaps[frameIdx] == null) {
                frameRemaps[frameIdx] = new short[frameCount];

                for (short i = 0; i < frameCount; i++) {
                    frameRemaps[frameIdx][i] = i;
                }
            }

            int p = 0;

            while (p < remap.length) {
                int from = (remap[p++] & 0xFF) + ((remap[p++] & 0xFF) << 8);
                int to = (remap[p++] & 0xFF) + ((remap[p++] & 0xFF) << 8);
                frameRemaps[frameIdx][from] = (short) to;
            }
        }
    }

    public final int getFrameData(int index, int par) {
        // Row element par of row index; the data byte is read as unsigned.
        index = rowOffsets[index];
        return frameData[index + par] & 0xFF;
    }

    public final int getRowWidth(int index) {
        return rowWidths[index] & 0xFF;
    }

    public final int getPartCount(int cellIndex) {
        return partCount[cellIndex] & 0xFF;
    }

    /**
     * Returns {left, top, right, bottom, 0} for cell partIndex from the layer table chosen by
     * slot; slots other than 0 to 4 leave no table. With transform bit 1, x is mirrored about 0
     * and reordered, so px 2 and pw 5 give left -7 and right -2 instead of 2 and 7.
     */
    public final int[] getPartRect(int partIndex, int transForm, int slot) {
        short[] dataArr = null;
        int[] off = new int[5];
        int i = partIndex << 2;
        if (slot == 3) {
            dataArr = rotationSlot3;
        } else if (slot == 0) {
            dataArr = rotationSlot0;
        } else if (slot == 1) {
            dataArr = rotationSlot1;
        } else if (slot == 2) {
            dataArr = rotationSlot2;
        } else if (slot == 4) {
            dataArr = rotationSlot4;
        }

        int px = dataArr[i++];
        int py = dataArr[i++];
        int pw = dataArr[i++];
        int ph = dataArr[i++];
        if ((transForm & 1) != 0) {
            off[0] = -px;
            off[2] = -(px + pw);
            if (off[0] > off[2]) {
                int tmp = off[0];
                off[0] = off[2];
                off[2] = tmp;
            }
        } else {
            off[0] = px;
            off[2] = px + pw;
        }

        off[1] = py;
        off[3] = py + ph;
        return off;
    }

    /**
     * Combines the element's 8-bit index with bits 8 and 9 taken from the top of its flags. For
     * example, an index of 0x10 with flags 0x40 gives 0x110, which is 272.
     */
    public final int getPixelAttribs(int cell, int index) {
        index = rowOffsets[cell] + index;
        return (pixelIndices[index] & 255) | (dataFlags[index] & 192) << 2;
    }

    /**
     * Measures a row element by drawing it in drawMode 1 from sentinels of plus and minus 102400.
     * If no tile has a nonzero size, the sentinels come back unchanged, with min above max.
     */
    private void measureCellBounds(int[] bounds, int anim, int frame, int x, int y, int transForm) {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        drawMode = 1;
        drawCell(anim, frame, x, y, transForm);
        drawMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Same measuring pass for a cell, with wider sentinels; cacheCell relies on it to size its
     * buffer.
     */
    public final void measureCellParts(int[] bounds, int cellIndex, int x, int y, int transForm) {
        boundMinX = 26214400;
        boundMinY = 26214400;
        boundMaxX = -26214400;
        boundMaxY = -26214400;
        drawMode = 1;
        drawCellParts(cellIndex, x, y, transForm);
        drawMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Measures one tile alone; the remap table still applies, because drawTile substitutes the
     * index before measuring.
     */
    public final void measureTile(int[] bounds, int tileIndex, int x, int y, int transForm) {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        drawMode = 1;
        drawTile(tileIndex, x, y, transForm);
        drawMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    public static void setGraphics(Graphics g) {
        currentGraphics = g;
    }

    /**
     * The overloads that take a Graphics store it as the static target, which then stays set for
     * later calls that take no Graphics.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        setGraphics(g);
        drawString(text, x, y, anchor);
    }

    public final void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        setGraphics(g);
        drawText(text, x, y, anchor);
    }

    public final void drawLines(Graphics g, byte[] text, short[] lineInfo, int x, int y, int startLine, int lineCount, int anchor) {
        setGraphics(g);
        drawWrappedLines(text, lineInfo, x, y, startLine, lineCount, anchor);
    }

    public final void drawMultiline(Graphics g, byte[] text, int x, int y, int anchor) {
        setGraphics(g);
        drawMultiline(text, x, y, anchor);
    }

    public final void drawCell(Graphics g, int anim, int frame, int x, int y, int transForm) {
        setGraphics(g);
        drawCell(anim, frame, x, y, transForm);
    }

    public final void drawCellParts(Graphics g, int cellIndex, int x, int y, int transForm) {
        setGraphics(g);
        drawCellParts(cellIndex, x, y, transForm);
    }

    public final void drawTile(Graphics g, int tileIndex, int x, int y, int transForm) {
        setGraphics(g);
        drawTile(tileIndex, x, y, transForm);
    }

    public final void getCellBounds(int[] bounds, int anim, int frame, int x, int y, int transForm) {
        measureCellBounds(bounds, anim, frame, x, y, transForm);
    }

    public final void getCellPartsBounds(int[] bounds, int cellIndex, int x, int y, int transForm) {
        measureCellParts(bounds, cellIndex, x, y, transForm);
    }

    /**
     * Resolves a row element to its 10-bit cell index and shifts the anchor by the element
     * offsets, negated when the matching mirror bit is set. With x = 100, offset 6 and bit 1 set,
     * the cell is drawn at 94. The element's low 4 flag bits are xored into the transform.
     */
    public final void drawCell(int anim, int frame, int x, int y, int transForm) {
        int idx = rowOffsets[anim] + frame;
        int pIdx = (pixelIndices[idx] & 255) | (dataFlags[idx] & 192) << 2;
        int dx;
        int dy;
        if ((transForm & 4) != 0) {
            if ((transForm & 1) != 0) {
                dx = x - dataXOffsets[idx];
            } else {
                dx = x + dataXOffsets[idx];
            }

            if ((transForm & 2) != 0) {
                dy = y - dataYOffsets[idx];
            } else {
                dy = y + dataYOffsets[idx];
            }
        } else {
            if ((transForm & 1) != 0) {
                dx = x - dataXOffsets[idx];
            } else {
                dx = x + dataXOffsets[idx];
            }

            if ((transForm & 2) != 0) {
                dy = y - dataYOffsets[idx];
            } else {
                dy = y + dataYOffsets[idx];
            }
        }
        drawCellParts(pIdx, dx, dy, transForm ^ dataFlags[idx] & 15);
    }

    /**
     * Parts are drawn in stored order, so later parts paint over earlier ones.
     */
    public final void drawCellParts(int cellIndex, int x, int y, int transForm) {
        int count = partCount[cellIndex] & 0xFF;

        for (int i = 0; i < count; i++) {
            drawPartAt(cellIndex, i, x, y, transForm);
        }
    }

    /**
     * Positions one part relative to the cell anchor. For a mirrored tile, the far edge is
     * mirrored: with x = 50, dx = 4 and width 10, the tile spans 36 to 46 instead of 54 to 64.
     * With axis swap, dx moves y and dy moves x. Nested cells mirror only the offset, because they
     * mirror their own parts.
     */
    private void drawPartAt(int cellIndex, int part, int x, int y, int transForm) {
        int idx = partStart[cellIndex] + part;
        int px = partAttribs[idx] & 0xFF;
        int tileIndex = partTiles[idx] & 0xFF;
        // The 8-bit tile byte plus attribute bits 6 and 7 form a 10-bit tile or cell index.
        int drawIdx = tileIndex | (px & 192) << 2;
        boolean isRot90 = (px & 4) != 0;

        int dx;
        int dy;
        if ((transForm & 4) != 0) {
            if ((px & 16) != 0) {
                if ((transForm & 1) != 0) {
                    dy = y - partDX[idx];
                } else {
                    dy = y + partDX[idx];
                }

                if ((transForm & 2) != 0) {
                    dx = x - partDY[idx];
                } else {
                    dx = x + partDY[idx];
                }
            } else {
                if ((transForm & 1) != 0) {
                    dy = y - (partDX[idx] + (frameWidths[drawIdx] & 0xFF));
                } else {
                    dy = y + partDX[idx];
                }

                if ((transForm & 2) != 0) {
                    dx = x - (partDY[idx] + (frameHeights[drawIdx] & 0xFF));
                } else {
                    dx = x + partDY[idx];
                }
            }
        } else if ((px & 16) != 0) {
            if ((transForm & 1) != 0) {
                dx = x - partDX[idx];
            } else {
                dx = x + partDX[idx];
            }

            if ((transForm & 2) != 0) {
                dy = y - partDY[idx];
            } else {
                dy = y + partDY[idx];
            }
        } else {
            if ((transForm & 1) != 0) {
                // For a rotated part (attribute bit 4), the mirrored extent uses the height along
                // x and the width along y.
                dx = x - (partDX[idx] + (isRot90 ? frameHeights[drawIdx] & 0xFF : frameWidths[drawIdx] & 0xFF));
            } else {
                dx = x + partDX[idx];
            }

            if ((transForm & 2) != 0) {
                dy = y - (partDY[idx] + (isRot90 ? frameWidths[drawIdx] & 0xFF : frameHeights[drawIdx] & 0xFF));
            } else {
                dy = y + partDY[idx];
            }
        }

        // A rotated part under a nonzero transform gets (~transForm) & 3: the axis-swap bit is
        // cleared and both mirror bits are inverted, so 1 becomes 2 and 4 becomes 3, before the
        // part's own bits are xored in.
        if (isRot90 && (transForm & 7) != 0) {
            transForm = ~transForm & 3;
        }

        // bit 0x10 marks a part that is itself a cell
        if ((px & 16) != 0) {
            // Nested cells recurse through drawCellParts, so a cell must not contain itself
            // directly or through other cells.
            drawCellParts(drawIdx, dx, dy, transForm ^ px & 15);
            return;
        }

        drawTile(drawIdx, dx, dy, transForm ^ px & 15);
    }

    /**
     * The remap applies first, so painting, measuring and dirty marking all see the substituted
     * index.
     */
    private void drawTile(int index, int x, int y, int transForm) {
        if (remapIndex >= 0 && frameRemaps[remapIndex] != null) {
            index = frameRemaps[remapIndex][index];
        }

        if (drawMode == 3) {
            // Records which orientation the tile is used in; for example, transform 5 sets bit 32.
            // dirtyFlags must already exist in this mode.
            dirtyFlags[index] = (byte) (dirtyFlags[index] | 1 << (transForm & 7));
            return;
        }

        frameWidth = frameWidths[index] & 0xFF;
        frameHeight = frameHeights[index] & 0xFF;
        if (frameWidth > 0 && frameHeight > 0) {
            if (drawMode == 1) {
                // With axis swap, the footprint uses the height as the width, so bounds match the
                // rotated tile.
                int boundW = (transForm & 4) != 0 ? frameHeight : frameWidth;
                int boundH = (transForm & 4) != 0 ? frameWidth : frameHeight;
                if (x < boundMinX) {
                    boundMinX = x;
                }

                if (y < boundMinY) {
                    boundMinY = y;
                }

                if (x + boundW > boundMaxX) {
                    boundMaxX = x + boundW;
                }

                if (y + boundH > boundMaxY) {
                    boundMaxY = y + boundH;
                }

                return;
            }

            int clipX = currentGraphics.getClipX();
            int clipY = currentGraphics.getClipY();
            int clipW = currentGraphics.getClipWidth();
            int clipH = currentGraphics.getClipHeight();
            // Culls against the current clip using the unrotated size; a tile whose right edge
            // just touches the clip's left edge still passes.
            if (x + frameWidth >= clipX && y + frameHeight >= clipY && x < clipX + clipW && y < clipY + clipH) {
                Image tileImage = null;
                // Atlas-image mode draws a region of the set's single image at the tile's stored
                // offset, building the image on demand. Only drawMode 0 paints here.
                if ((formatFlags & 536870912) != 0) {
                    if (images == null || images[currentFrame] == null) {
                        buildFrames(currentFrame, 0, 0, 0);
                    }

                    Image img = images[currentFrame][0];
                    switch (drawMode) {
                        case 0:
                            currentGraphics.drawRegion(img, frameOffsetX[index], frameOffsetY[index], frameWidth, frameHeight, flipOrder[transForm & 7], x, y, 0);
                            // The overlay runs only when GameCore.usePhoto is 1, the chosen
                            // VideoCapture.frames entry exists and hintMode is positive.
                            if (GameCore.usePhoto == 1 && VideoCapture.frames[GameCore.chosenPhoto] != null && hintMode > 0) {
                                // For tile 49, the overlay anchors at (x - 10, y - 14), moved by
                                // (5, 1) in mode 4 and (11, 2) in mode 5, with angle 0. It returns
                                // right after drawing.
                                if (hintMode >= 3 && hintMode <= 5 && index == 49) {
                                    int snapX = x - 10;
                                    int snapY = y - 14;
                                    if (hintMode == 4) {
                                        snapX += 5;
                                        snapY++;
                                    }

                                    if (hintMode == 5) {
                                        snapX += 11;
                                        snapY += 2;
                                    }

                                    Actor.drawEffect(VideoCapture.frames[GameCore.chosenPhoto],
                                            GameCore.photoWidths[GameCore.chosenPhoto],
                                            GameCore.photoHeights[GameCore.chosenPhoto],
                                            snapX + GameCore.photoWidths[GameCore.chosenPhoto] / 2,
                                            snapY + GameCore.photoHeights[GameCore.chosenPhoto],
                                            snapX,
                                            snapY,
                                            0,
                                            transForm & 7);
                                    return;
                                }

                                if (index >= 0 && index < 3) {
                                    int angle = offsetTable[index];
                                    int effX = 0;
                                    int effY = 0;
                                    int tw = frameWidths[index] & 255;
                                    int th = frameHeights[index] & 255;
                                    int anchorX = 0;
                                    int anchorY = 0;
                                    // Mode 1 centers the overlay horizontally on the tile and
                                    // aligns their bottoms. With x = 100, a tile width of 40 and
                                    // an overlay width of 20, anchorX is 110 and effX is 120, the
                                    // tile's center.
                                    if (hintMode == 1) {
                                        anchorX = x + tw / 2 - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                        anchorY = y + th - GameCore.photoHeights[GameCore.chosenPhoto];
                                        effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                        effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                        // With axis swap, the overlay follows the rotated tile and
                                        // turns by 90 degrees, negated for mirror x and negated
                                        // again for mirror y, which also moves the anchor to the
                                        // tile's far side.
                                        if ((transForm & 4) != 0) {
                                            int turn = 90;
                                            anchorX = x - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            anchorY = y + tw / 2 - GameCore.photoHeights[GameCore.chosenPhoto];
                                            effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                            if ((transForm & 1) != 0) {
                                                turn = -90;
                                            }

                                            if ((transForm & 2) != 0) {
                                                turn = -turn;
                                                anchorX = x + th - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                anchorY = y + tw / 2;
                                                effY = anchorY;
                                            }

                                            angle += turn;
                                        }
                                    }

                                    if (hintMode == 2) {
                                        // Mode 2 uses a fixed point per tile in tile-local
                                        // coordinates, (23, 33), (34, 29) and (32, 27), mirrored
                                        // within the tile's width or height when the flip bits are
                                        // set.
                                        int[] hookX = new int[]{23, 34, 32};
                                        int[] hookY = new int[]{33, 29, 27};
                                        if ((transForm & 4) != 0) {
                                            int turn = 90;
                                            anchorX = x + th - hookY[index] - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            anchorY = y + hookX[index] - GameCore.photoHeights[GameCore.chosenPhoto];
                                            effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                            int along = hookX[index];
                                            if ((transForm & 1) != 0) {
                                                turn = -90;
                                                along = tw - along;
                                                anchorY = y + along - GameCore.photoHeights[GameCore.chosenPhoto];
                                                effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                            }

                                            if ((transForm & 2) != 0) {
                                                turn = -turn;
                                                anchorX = x + hookY[index] - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                anchorY = y + along;
                                                effY = anchorY;
                                            }

                                            angle += turn;
                                        } else {
                                            if ((transForm & 1) != 0) {
                                                // Mirroring measures the point from the opposite
                                                // edge; for example, tile 0 at x = 100 with width 40
                                                // mirrored puts the point at 100 - 23 + 40 = 117.
                                                anchorX = x - hookX[index] + tw - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            } else {
                                                anchorX = x + hookX[index] - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            }

                                            if ((transForm & 2) != 0) {
                                                anchorY = y - hookY[index] + th - GameCore.photoHeights[GameCore.chosenPhoto];
                                            } else {
                                                anchorY = y + hookY[index] - GameCore.photoHeights[GameCore.chosenPhoto];
                                            }

                                            effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                        }
                                    }

                                    Actor.drawEffect(VideoCapture.frames[GameCore.chosenPhoto],
                                            GameCore.photoWidths[GameCore.chosenPhoto],
                                            GameCore.photoHeights[GameCore.chosenPhoto],
                                            effX,
                                            effY,
                                            anchorX,
                                            anchorY,
                                            angle,
                                            transForm & 7);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    return;
                }

                // Palette mode prefers a prebuilt Image. Otherwise it decodes the tile, applies
                // the transform in software and blits ARGB ints with DirectGraphics.drawPixels
                // (format 8888).
                if ((formatFlags & 16777216) != 0) {
                    if (images != null && images[currentFrame] != null) {
                        tileImage = images[currentFrame][index];
                    }

                    if (tileImage == null) {
                        int[] pixels = decodeFrame(index);
                        if (pixels == null) {
                            return;
                        }

                        // transformPixels swaps frameWidth and frameHeight for axis swaps, so the
                        // blit below uses the rotated size.
                        pixels = transformPixels(pixels, flipOrder[transForm & 7]);
                        DirectGraphics gfx = DirectUtils.getDirectGraphics(currentGraphics);
                        gfx.drawPixels(pixels, true, 0, frameWidth, x, y, frameWidth, frameHeight, 0, 8888);
                        return;
                    }

                    switch (drawMode) {
                        case 0:
                            if (tileImage != null) {
                                // An untransformed tile takes the cheaper drawImage; any other
                                // transform goes through drawRegion with the mapped Sprite value.
                                if ((transForm & 7) == 0) {
                                    currentGraphics.drawImage(tileImage, x, y, 0);
                                } else {
                                    currentGraphics.drawRegion(tileImage, 0, 0, frameWidth, frameHeight, flipOrder[transForm & 7], x, y, 0);
                                }

                                // This overlay follows the same rules as in the atlas-image
                                // branch, for tile 49 and tiles 0 to 2.
                                if (GameCore.usePhoto == 1 && VideoCapture.frames[GameCore.chosenPhoto] != null && hintMode > 0) {
                                    if (hintMode >= 3 && hintMode <= 5 && index == 49) {
                                        int snapX = x - 10;
                                        int snapY = y - 14;
                                        if (hintMode == 4) {
                                            snapX += 5;
                                            snapY++;
                                        }

                                        if (hintMode == 5) {
                                            snapX += 11;
                                            snapY += 2;
                                        }

                                        Actor.drawEffect(VideoCapture.frames[GameCore.chosenPhoto],
                                                GameCore.photoWidths[GameCore.chosenPhoto],
                                                GameCore.photoHeights[GameCore.chosenPhoto],
                                                snapX + GameCore.photoWidths[GameCore.chosenPhoto] / 2,
                                                snapY + GameCore.photoHeights[GameCore.chosenPhoto],
                                                snapX,
                                                snapY,
                                                0,
                                                transForm & 7);
                                        return;
                                    }

                                    if (index >= 0 && index < 3) {
                                        int angle = offsetTable[index];
                                        int effX = 0;
                                        int effY = 0;
                                        int tw = frameWidths[index] & 255;
                                        int th = frameHeights[index] & 255;
                                        int anchorX = 0;
                                        int anchorY = 0;
                                        if (hintMode == 1) {
                                            anchorX = x + tw / 2 - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            anchorY = y + th - GameCore.photoHeights[GameCore.chosenPhoto];
                                            effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                            effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                            if ((transForm & 4) != 0) {
                                                int turn = 90;
                                                anchorX = x - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                anchorY = y + tw / 2 - GameCore.photoHeights[GameCore.chosenPhoto];
                                                effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                                if ((transForm & 1) != 0) {
                                                    turn = -90;
                                                }

                                                if ((transForm & 2) != 0) {
                                                    turn = -turn;
                                                    anchorX = x + th - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                    effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                    anchorY = y + tw / 2;
                                                    effY = anchorY;
                                                }

                                                angle += turn;
                                            }
                                        }

                                        if (hintMode == 2) {
                                            int[] hookX = new int[]{23, 34, 32};
                                            int[] hookY = new int[]{33, 29, 27};
                                            if ((transForm & 4) != 0) {
                                                int turn = 90;
                                                anchorX = x + th - hookY[index] - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                anchorY = y + hookX[index] - GameCore.photoHeights[GameCore.chosenPhoto];
                                                effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                                int along = hookX[index];
                                                if ((transForm & 1) != 0) {
                                                    turn = -90;
                                                    along = tw - along;
                                                    anchorY = y + along - GameCore.photoHeights[GameCore.chosenPhoto];
                                                    effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                                }

                                                if ((transForm & 2) != 0) {
                                                    turn = -turn;
                                                    anchorX = x + hookY[index] - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                    effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                    anchorY = y + along;
                                                    effY = anchorY;
                                                }

                                                angle += turn;
                                            } else {
                                                if ((transForm & 1) != 0) {
                                                    anchorX = x - hookX[index] + tw - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                } else {
                                                    anchorX = x + hookX[index] - GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                }

                                                if ((transForm & 2) != 0) {
                                                    anchorY = y - hookY[index] + th - GameCore.photoHeights[GameCore.chosenPhoto];
                                                } else {
                                                    anchorY = y + hookY[index] - GameCore.photoHeights[GameCore.chosenPhoto];
                                                }

                                                effX = anchorX + GameCore.photoWidths[GameCore.chosenPhoto] / 2;
                                                effY = anchorY + GameCore.photoHeights[GameCore.chosenPhoto];
                                            }
                                        }

                                        Actor.drawEffect(VideoCapture.frames[GameCore.chosenPhoto],
                                                GameCore.photoWidths[GameCore.chosenPhoto],
                                                GameCore.photoHeights[GameCore.chosenPhoto],
                                                effX,
                                                effY,
                                                anchorX,
                                                anchorY,
                                                angle,
                                                transForm & 7);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes a MIDP Sprite transform value, already mapped through flipOrder, and returns a new
     * array. For values 4 to 7 it also swaps the instance's frameWidth and frameHeight, so later
     * reads see the rotated size.
     */
    private int[] transformPixels(int[] data, int transForm) {
        int[] dst = data;
        switch (transForm) {
            case 1:
                dst = flipVertical(dst, frameWidth, frameHeight);
                break;
            case 2:
                dst = mirrorHorizontal(dst, frameWidth, frameHeight);
                break;
            case 3:
                dst = rotate180(dst, frameWidth, frameHeight);
                break;
            case 4: {
                // Rotates, swaps the size, then flips using the rotated dimensions, since the
                // rotated array has height columns and width rows.
                int[] rotated = rotateQuarter(dst, frameWidth, frameHeight);
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
                dst = flipVertical(rotated, frameWidth, frameHeight);
                break;
            }
            case 5: {
                dst = rotate270(dst, frameWidth, frameHeight);
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
                break;
            }
            case 6: {
                dst = rotateQuarter(dst, frameWidth, frameHeight);
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
                break;
            }
            case 7: {
                int[] rotated = rotateQuarter(dst, frameWidth, frameHeight);
                int tmp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = tmp;
                dst = mirrorHorizontal(rotated, frameWidth, frameHeight);
                break;
            }
            default:
                break;
        }

        lastSize[0] = frameWidth;
        lastSize[1] = frameHeight;
        return dst;
    }

    /**
     * Output row r comes from source row height - 1 - r; with width 3 and height 2, output index 0
     * reads source index 3.
     */
    private static int[] flipVertical(int[] data, int width, int height) {
        int size = width * height;
        int[] dst = new int[size];

        for (int i = 0; i < size; i++) {
            dst[i] = data[(height - i / width - 1) * width + i % width];
        }

        return dst;
    }

    /**
     * Reverses each row; with width 3, output index 0 reads source index 2.
     */
    private static int[] mirrorHorizontal(int[] data, int width, int height) {
        int size = width * height;
        int[] dst = new int[size];

        for (int i = 0; i < size; i++) {
            dst[i] = data[i / width * width + (width - i % width - 1)];
        }

        return dst;
    }

    /**
     * Quarter turn counterclockwise, giving an output height wide and width tall. A 3x2 source
     * with rows 0 1 2 and 3 4 5 becomes rows 2 5, 1 4 and 0 3.
     */
    private static int[] rotateQuarter(int[] data, int width, int height) {
        int size = width * height;
        int[] dst = new int[size];

        for (int i = 0; i < size; i++) {
            dst[i] = data[((i + 1) * width - i / height - 1) % size];
        }

        return dst;
    }

    /**
     * Reversing the whole array turns it by half a turn.
     */
    private static int[] rotate180(int[] data, int width, int height) {
        int[] dst = new int[width * height];
        System.arraycopy(data, 0, dst, 0, dst.length);
        int size = width * height;

        for (int i = 0; i < size / 2; i++) {
            int temp = dst[i];
            dst[i] = dst[size - i - 1];
            dst[size - i - 1] = temp;
        }

        return dst;
    }

    /**
     * Quarter turn the other way from rotateQuarter. The same 3x2 source becomes rows 3 0, 4 1 and
     * 5 2; a product of exactly size is treated as size, not 0.
     */
    private static int[] rotate270(int[] data, int width, int height) {
        int size = width * height;
        int[] dst = new int[size];

        for (int i = 0; i < size; i++) {
            int srcIndex = width * (i + 1) % size;
            if (srcIndex == 0) {
                srcIndex = size;
            }

            dst[i] = data[size + i / height - srcIndex];
        }

        return dst;
    }

    /**
     * Decodes one tile into the shared pixelBuffer and returns that buffer, which the next decode
     * overwrites. It returns null when the buffers were released or the current set has no
     * palette. Any other compressionType returns the buffer unchanged.
     */
    private int[] decodeFrame(int frame) {
        if (decodedPixels != null && rowStarts != null) {
            int fw = frameWidths[frame] & 0xFF;
            int fh = frameHeights[frame] & 0xFF;
            byte[] src = decodedPixels;
            int pos = rowStarts[frame];
            int idx = 0;
            int total = fw * fh;
            int[] out = pixelBuffer;
            int[] palette = palettes[currentFrame];
            if (palette == null) {
                return null;
            }

            if (compressionType == 25840) {
                // run-length packed into one byte: count in the high bits, index in the low bits
                while (idx < total) {
                    int value = src[pos++] & 0xFF;
                    // For example, with 16 entries, byte 0x23 gives index 3 with count 2, and the
                    // post-decrement loop writes count + 1, so three pixels.
                    int color = paletteIndexed ? palette[value & indexMask] : (byte) (value & indexMask);
                    int count = value >> indexShift;

                    while (count-- >= 0) {
                        out[idx++] = color;
                    }
                }
            } else if (compressionType == 10225) {
                // A byte above 127 repeats the next byte's index (value - 128) times, so 0x83 0x05
                // gives three pixels of index 5; a byte of 127 or less is itself a single literal
                // index.
                while (idx < total) {
                    int value = src[pos++] & 0xFF;
                    if (value > 127) {
                        int color = src[pos++] & 0xFF;
                        color = paletteIndexed ? palette[color] : (byte) color;
                        value -= 128;

                        while (value-- > 0) {
                            out[idx++] = color;
                        }
                        continue;
                    }

                    out[idx++] = paletteIndexed ? palette[value] : (byte) value;
                }
            } else if (compressionType == 22258) {
                // Opposite of the previous scheme: a byte above 127 is followed by (value - 128)
                // literal indices, so 0x82 0x01 0x02 gives 1, 2; otherwise the next byte repeats
                // value times, so 0x04 0x09 gives four 9s.
                while (idx < total) {
                    int value = src[pos++] & 0xFF;
                    if (value > 127) {
                        value -= 128;

                        while (value-- > 0) {
                            out[idx++] = paletteIndexed ? palette[src[pos++] & 0xFF] : (byte) (src[pos++] & 0xFF);
                        }
                        continue;
                    }

                    int color = paletteIndexed ? palette[src[pos++] & 0xFF] : (byte) (src[pos++] & 0xFF);

                    while (value-- > 0) {
                        out[idx++] = color;
                    }
                }
            } else if (compressionType == 5632) {
                // Two 4-bit indices per byte, high nibble first; an odd pixel count still writes a
                // second pixel into the scratch buffer.
                for (; idx < total; pos++) {
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 4 & 15] : (byte) (src[pos] >> 4 & 15);
                    out[idx++] = paletteIndexed ? palette[src[pos] & 15] : (byte) (src[pos] & 15);
                }
            } else if (compressionType == 2048) {
                // 3 bits per pixel, 8 pixels in 3 bytes
                while (true) {
                    if (idx >= total) {
                        break;
                    }

                    // Bits are read from the top of each byte. Pixel 2 takes byte 0's low two bits
                    // and byte 1's top bit, and pixel 5 takes byte 1's low bit and byte 2's top
                    // two bits.
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 5 & 7] : (byte) (src[pos] >> 5 & 7);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 2 & 7] : (byte) (src[pos] >> 2 & 7);
                    if (idx >= total) {
                        break;
                    }

                    out[idx++] = paletteIndexed
                            ? palette[src[pos] << 1 & 6 | src[++pos] >> 7 & 1]
                            : (byte) (src[pos] << 1 & 6 | src[++pos] >> 7 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 4 & 7] : (byte) (src[pos] >> 4 & 7);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 1 & 7] : (byte) (src[pos] >> 1 & 7);
                    if (idx >= total) {
                        break;
                    }

                    out[idx++] = paletteIndexed
                            ? palette[src[pos] << 2 & 4 | src[++pos] >> 6 & 3]
                            : (byte) (src[pos] << 2 & 4 | src[++pos] >> 6 & 3);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 3 & 7] : (byte) (src[pos] >> 3 & 7);
                    out[idx++] = paletteIndexed ? palette[src[pos] & 7] : (byte) (src[pos] & 7);
                    ++pos;
                }
            } else if (compressionType == 1024) {
                while (idx < total) {
                    // Four 2-bit indices per byte, most significant pair first.
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 6 & 3] : (byte) (src[pos] >> 6 & 3);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 4 & 3] : (byte) (src[pos] >> 4 & 3);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 2 & 3] : (byte) (src[pos] >> 2 & 3);
                    out[idx++] = paletteIndexed ? palette[src[pos] & 3] : (byte) (src[pos] & 3);
                    ++pos;
                }
            } else if (compressionType == 512) {
                while (idx < total) {
                    // Eight 1-bit indices per byte, most significant bit first, so only palette
                    // entries 0 and 1 are used.
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 7 & 1] : (byte) (src[pos] >> 7 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 6 & 1] : (byte) (src[pos] >> 6 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 5 & 1] : (byte) (src[pos] >> 5 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 4 & 1] : (byte) (src[pos] >> 4 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 3 & 1] : (byte) (src[pos] >> 3 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 2 & 1] : (byte) (src[pos] >> 2 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] >> 1 & 1] : (byte) (src[pos] >> 1 & 1);
                    out[idx++] = paletteIndexed ? palette[src[pos] & 1] : (byte) (src[pos] & 1);
                    ++pos;
                }
            } else if (compressionType == 22018) {
                // One full byte per pixel.
                while (idx < total) {
                    out[idx++] = paletteIndexed ? palette[src[pos++] & 255] : (byte) (src[pos++] & 255);
                }
            }

            return out;
        } else {
            return null;
        }
    }

    /**
     * Half the height of tile 0; for example, a height of 12 gives a spacing of 6.
     */
    public final void updateLineSpacing() {
        lineSpacing = (frameHeights[0] & 255) >> 1;
    }

    public final int getLineHeight() {
        return frameHeights[0] & 255;
    }

    /**
     * Greedy word wrap into the shared wrapBuffer, using the same glyph advances as drawText. A
     * space advances by the width of tile 0 plus partDX[0], and a glyph by its tile width plus its
     * own partDX plus partDX[0]. A single word wider than maxWidth with no earlier space on the
     * line is not split.
     */
    public final short[] wrapLines(byte[] text, int maxWidth) {
        int len = text.length;
        short lineWidth = 0;
        short lineCount = 1;
        short spacePos = 0;
        short wordWidth = 0;
        boolean isSpace = false;

        for (int i = 0; i < len; i++) {
            int chInfo = text[i] & 255;
            if (chInfo == 32) {
                lineWidth += (frameWidths[0] & 255) + partDX[0];
                spacePos = (short) i;
                wordWidth = 0;
                isSpace = true;
                // A space that overflows ends the line. The widths of trailing spaces are backed
                // out, the scan skips past the whole run of spaces, and the stored end is the
                // first non-space index, so the next line starts there.
                if (lineWidth > maxWidth) {
                    isSpace = false;
                    int back = spacePos;

                    while (back >= 0 && (text[back] & 255) == 32) {
                        --back;
                        lineWidth -= (frameWidths[0] & 255) + partDX[0];
                    }

                    while (spacePos < len && (text[spacePos] & 255) == 32) {
                        ++spacePos;
                    }

                    i = --spacePos;
                    wrapBuffer[lineCount++] = (short) (spacePos + 1);
                    wrapBuffer[lineCount++] = lineWidth;
                    lineWidth = 0;
                }
            } else {
                int glyph;
                if (chInfo == 33) {
                    // A '!' arriving at the very start of a wrapped line is attached to the
                    // previous line by extending that line's end index.
                    if (lineWidth == 0 && lineCount > 1) {
                        wrapBuffer[lineCount - 2] = (short) (wrapBuffer[lineCount - 2] + 1);
                        if (i != len - 1) {
                            ++i;
                            wrapBuffer[lineCount++] = (short) i;
                            wrapBuffer[lineCount++] = lineWidth;
                            lineWidth = 0;
                            wordWidth = 0;
                        }
                        continue;
                    }

                    glyph = charIndex[chInfo] & 255;
                } else {
                    // A newline ends the line at its own index; drawWrappedLines skips the newline
                    // at the start of the next range.
                    if (chInfo == 10) {
                        wrapBuffer[lineCount++] = (short) i;
                        wrapBuffer[lineCount++] = lineWidth;
                        lineWidth = 0;
                        wordWidth = 0;
                        continue;
                    }

                    if (chInfo < 32) {
                        // Code 1 and its argument byte take no width; code 2 measures the next
                        // byte as a raw glyph index; codes 7 and 8 use their own values as glyph
                        // indices, and other codes below 32 are ignored.
                        if (chInfo == 1) {
                            ++i;
                            continue;
                        }

                        if (chInfo == 2) {
                            ++i;
                            glyph = text[i] & 255;
                        } else {
                            if (chInfo != 7 && chInfo != 8) {
                                continue;
                            }

                            glyph = text[i] & 255;
                        }
                    } else {
                        glyph = charIndex[chInfo] & 255;
                    }
                }

                // Glyphs outside cell 0's parts, or whose tile is out of range, fall back to glyph
                // 0 and get the space width.
                if (glyph >= getPartCount(0)) {
                    glyph = 0;
                }

                int tile;
                if ((tile = partTiles[glyph] & 255) >= frameCount) {
                    tile = 0;
                    glyph = 0;
                }

                int advance;
                if (tile == 0) {
                    advance = (frameWidths[0] & 255) + partDX[0];
                } else {
                    advance = (frameWidths[tile] & 255) + partDX[glyph] + partDX[0];
                }

                wordWidth += advance;
                lineWidth += advance;
                // Breaks after the last space seen on this line and rescans the current word on
                // the next line. With spaces of 4, glyphs of 8 and maxWidth 50, "aaa bbb"
                // overflows at 52 and stores line end 4 with width 52 - 4 - 24 = 24.
                if (lineWidth > maxWidth && isSpace) {
                    isSpace = false;
                    int back = spacePos;

                    while (back >= 0 && (text[back] & 255) == 32) {
                        --back;
                        lineWidth -= (frameWidths[0] & 255) + partDX[0];
                    }

                    wrapBuffer[lineCount++] = (short) (spacePos + 1);
                    wrapBuffer[lineCount++] = (short) (lineWidth - wordWidth);
                    lineWidth = 0;
                    i = spacePos;
                }
            }
        }

        // The final partial line is added only if it has width, so a trailing newline adds no
        // empty line.
        if (lineWidth != 0) {
            wrapBuffer[lineCount++] = (short) len;
            wrapBuffer[lineCount++] = lineWidth;
        }

        // With n lines stored, lineCount is 2n + 1, so half of it is n.
        wrapBuffer[0] = (short) (lineCount / 2);
        return wrapBuffer;
    }

    /**
     * Draws lines of a wrapLines result starting at startLine; a negative or too large lineCount
     * means all remaining lines. The bottom (32) and vcenter (2) anchors first shift the whole
     * block up, and each line is then drawn at anchor 0 after its own horizontal adjustment.
     */
    public final void drawWrappedLines(byte[] text, short[] lineInfo, int x, int y, int startLine, int lineCount, int anchor) {
        short totalLines = lineInfo[0];
        if (lineCount < 0 || lineCount > totalLines - startLine) {
            lineCount = totalLines - startLine;
        }

        int fontHeight = frameHeights[0] & 255;
        int lineHeight = lineSpacing + fontHeight;
        if ((anchor & 32) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }

        savedFrame = currentFrame;
        int drawn = 0;
        int index = startLine;
        while (drawn < lineCount) {
            // Line k ends at lineInfo[2k + 1] and starts at the previous line's end, or at 0 for
            // the first line.
            textStart = index > 0 ? (int) lineInfo[(index - 1) * 2 + 1] : 0;
            textEnd = lineInfo[index * 2 + 1];
            if (text[textStart] == 10) {
                ++textStart;
            }

            int lineX = x;
            int lineY = y + drawn * lineHeight;
            if ((anchor & 43) != 0) {
                if ((anchor & 8) != 0) {
                    // The right (8) and hcenter (1) anchors use the width stored for this line, at
                    // lineInfo[2k + 2]; the vertical adjustment per line uses the height of tile
                    // 1.
                    lineX -= lineInfo[(index + 1) * 2];
                } else if ((anchor & 1) != 0) {
                    lineX -= lineInfo[(index + 1) * 2] >> 1;
                }

                if ((anchor & 32) != 0) {
                    lineY -= frameHeights[1] & 255;
                } else if ((anchor & 2) != 0) {
                    lineY -= (frameHeights[1] & 255) >> 1;
                }
            }

            // Cleared before every line so drawText does not restore the palette set, letting a
            // palette code carry across lines; the set saved on entry is restored after the loop.
            frameLocked = false;
            drawText(text, lineX, lineY, 0);
            drawn++;
            index++;
        }

        textStart = -1;
        textEnd = -1;
        currentFrame = savedFrame;
    }

    /**
     * Measured width plus 2 pixels.
     */
    public final int getTextWidth(byte[] text) {
        computeTextSize(text);
        return maxLineWidth + 2;
    }

    /**
     * Measures the current text range with the same advances drawText uses. Each newline adds
     * lineSpacing plus the height of tile 0 to textHeight. One trailing partDX[0] gap is removed
     * at the end, so two glyphs of width 6 with a gap of 1 measure 13.
     */
    public final void computeTextSize(byte[] text) {
        maxLineWidth = 0;
        textHeight = frameHeights[0] & 0xFF;
        int lineWidth = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length;

        for (int i = start; i < end; i++) {
            int chInfo = text[i] & 0xFF;
            int glyph;
            if (chInfo > 32) {
                glyph = charIndex[chInfo] & 0xFF;
            } else {
                if (chInfo == 32) {
                    lineWidth += (frameWidths[0] & 0xFF) + partDX[0];
                    continue;
                }

                if (chInfo == 10) {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }

                    lineWidth = 0;
                    textHeight += lineSpacing + (frameHeights[0] & 0xFF);
                    continue;
                }

                if (chInfo == 1) {
                    ++i;
                    continue;
                }

                if (chInfo == 2) {
                    ++i;
                } else if (chInfo != 7 && chInfo != 8) {
                    continue;
                }

                glyph = text[i] & 0xFF;
            }

            int tile;
            // A glyph whose tile is 0 takes the width of a space.
            if ((tile = partTiles[glyph] & 0xFF) == 0) {
                lineWidth += (frameWidths[0] & 0xFF) + partDX[0];
            } else {
                lineWidth += (frameWidths[tile] & 0xFF) + partDX[glyph] + partDX[0];
            }
        }

        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }

        if (maxLineWidth > 0) {
            maxLineWidth -= partDX[0];
        }
    }

    /**
     * Converts with String.getBytes in the platform's default encoding, so each resulting byte is
     * looked up through charIndex.
     */
    public final void drawString(String text, int x, int y, int anchor) {
        drawText(text.getBytes(), x, y, anchor);
    }

    /**
     * Draws glyphs as parts of cell 0 from a top edge raised by partDY[0]. The right, hcenter,
     * bottom and vcenter anchors first measure the same text range. Spaces and newlines only move
     * the pen; code 1 switches the palette set and code 2 escapes a raw glyph.
     */
    public final void drawText(byte[] text, int x, int y, int anchor) {
        boolean wasLocked = frameLocked;
        frameLocked = true;
        int lineTop = y - partDY[0];
        if ((anchor & 43) != 0) {
            computeTextSize(text);
            if ((anchor & 8) != 0) {
                x -= maxLineWidth;
            } else if ((anchor & 1) != 0) {
                x -= maxLineWidth >> 1;
            }

            if ((anchor & 32) != 0) {
                lineTop -= textHeight;
            } else if ((anchor & 2) != 0) {
                lineTop -= textHeight >> 1;
            }
        }

        int actorX = x;
        int actorY = lineTop;
        if (wasLocked) {
            savedFrame = currentFrame;
        }

        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length;

        for (int i = start; i < end; i++) {
            int chInfo = text[i] & 0xFF;
            int glyph;
            if (chInfo > 32) {
                glyph = charIndex[chInfo] & 0xFF;
            } else {
                if (chInfo == 32) {
                    actorX += (frameWidths[0] & 0xFF) + partDX[0];
                    continue;
                }

                if (chInfo == 10) {
                    actorX = x;
                    actorY += lineSpacing + (frameHeights[0] & 0xFF);
                    continue;
                }

                if (chInfo != 7 && chInfo != 8) {
                    // 1 selects a palette set (15 restores the saved one), 2 escapes a raw glyph index
                    if (chInfo == 1) {
                        ++i;
                        int frame = text[i] & 0xFF;
                        if (frame == 15) {
                            currentFrame = savedFrame;
                            continue;
                        }

                        // Set numbers at or above frameSetCount are ignored.
                        if (frame < frameSetCount) {
                            currentFrame = frame;
                        }
                        continue;
                    }

                    if (chInfo != 2) {
                        continue;
                    }

                    ++i;
                    glyph = text[i] & 0xFF;
                } else {
                    glyph = charIndex[chInfo] & 0xFF;
                }
            }

            int chCol = partTiles[glyph] & 0xFF;
            // Glyph g is part g of cell 0, which only matches because partStart[0] is 0; the
            // part's own offsets position it relative to the pen.
            drawPartAt(0, glyph, actorX, actorY, 0);
            if (chCol == 0) {
                actorX += (frameWidths[0] & 0xFF) + partDX[0];
            } else {
                actorX += (frameWidths[chCol] & 0xFF) + partDX[glyph] + partDX[0];
            }
        }

        if (wasLocked) {
            currentFrame = savedFrame;
        }
    }

    /**
     * Fills lines with start - 1, each separator index and end, and returns the number of
     * segments. For "ab\ncd" over 0 to 5, lines is [-1, 2, 5] and the result is 2, with segment k
     * spanning lines[k] + 1 up to lines[k + 1].
     */
    public static int splitLines(byte[] text, int start, int end, int ch, int[] lines) {
        int count = 0;
        lines[0] = start - 1;

        for (int i = start; i < end; i++) {
            if ((text[i] & 0xFF) == ch) {
                ++count;
                lines[count] = i;
            }
        }

        ++count;
        lines[count] = end;
        return count;
    }

    public final void drawMultiline(byte[] text, int x, int y, int anchor) {
        drawLinesInRange(text, x, y, anchor, 0, text.length);
    }

    /**
     * Splits the range at newlines into at most 99 lines, shifts the block for the bottom or
     * vcenter anchors, and passes the same anchor to each line. drawText also applies each line's
     * own height, so with the bottom anchor the last line ends at y.
     */
    private void drawLinesInRange(byte[] text, int x, int y, int anchor, int start, int end) {
        int[] lines = new int[100];
        int lineCount = splitLines(text, start, end, 10, lines);
        int lineHeight = lineSpacing + (frameHeights[0] & 0xFF);
        if ((anchor & 32) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }

        for (int i = 0; i < lineCount; i++) {
            textStart = lines[i] + 1;
            textEnd = lines[i + 1];
            drawText(text, x, y + i * lineHeight, anchor);
        }

        // Resets the range so later text calls cover whole arrays again.
        textStart = -1;
        textEnd = -1;
    }

    /**
     * Out-of-range sets are ignored, so the current set stays as it was.
     */
    public final void setFrame(int frame) {
        if (frame < frameSetCount) {
            currentFrame = frame;
        }
    }

    /**
     * Caches every cell referenced by row index, so drawScaled and drawPartInCell can draw that
     * row.
     */
    public final void cacheCellParts(int index) {
        for (int i = 0; i < getRowWidth(index); i++) {
            cacheCell(getPixelAttribs(index, i));
        }
    }

    /**
     * Flattens a cell into one cached bitmap with its bounds measured at the origin. In
     * software-render mode it paints the cell into a mutable image keyed with 0xFF00FF and reads
     * back ARGB. Otherwise it composites raw palette indices, skipping index 0 as transparent.
     * Already cached cells are skipped.
     */
    public final void cacheCell(int index) {
        if (GameCore.softwareRender) {
            if (cachedArgb == null) {
                cachedArgb = new int[cellCount][];
            }

            if (cachedArgb[index] != null) {
                return;
            }
        } else {
            if (cachedPixels == null) {
                cachedPixels = new byte[cellCount][];
            }

            if (cachedPixels[index] != null) {
                return;
            }
        }

        if (cachedBounds == null) {
            cachedBounds = new short[cellCount][];
        }

        int[] bounds = new int[4];
        // ax and ay are the cell's min corner relative to its anchor and may be negative; each
        // part is placed at its offset minus this corner.
        measureCellParts(bounds, index, 0, 0, 0);
        int ax = bounds[0];
        int ay = bounds[1];
        int aw = bounds[2] - bounds[0];
        int ah = bounds[3] - bounds[1];
        System.gc();
        int[] rgb = new int[aw * ah];
        if (GameCore.softwareRender) {
            Image img = null;
            Graphics g = null;

            try {
                img = Image.createImage(aw, ah);
                g = img.getGraphics();
            } catch (Exception e) {
                return;
            }

            // Leaves currentGraphics pointing at the offscreen image, so the caller must set the
            // real target again before drawing.
            setGraphics(g);
            g.setColor(16711935);
            g.fillRect(0, 0, aw, ah);
            // The cell is drawn shifted by minus its min corner, so the bitmap starts at (0, 0).
            drawCellParts(index, ax * -1, ay * -1, 0);
            img.getRGB(rgb, 0, aw, 0, 0, aw, ah);
        } else {
            byte partNum = partCount[index];
            int partIdx = partStart[index];

            for (int i = 0; i < partNum; i++) {
                int pIndex = partTiles[partIdx] & 255;
                int dx = partDX[partIdx] - ax;
                int dy = partDY[partIdx] - ay;
                byte attribs = partAttribs[partIdx];
                partIdx++;
                int tw = frameWidths[pIndex] & 255;
                int th = frameHeights[pIndex] & 255;
                boolean hFlip = (attribs & 1) != 0;
                boolean vFlip = (attribs & 2) != 0;
                boolean transXY = (attribs & 4) != 0;
                if (GameCore.softwareRender) {
                    short fx = frameOffsetX[pIndex];
                    short fy = frameOffsetY[pIndex];
                    if (images != null && images[0] != null && images[0][0] != null) {
                        images[0][0].getRGB(pixelBuffer, 0, tw, fx, fy, tw, th);
                    }
                } else if (decodedPixels != null) {
                    // decode raw palette indices instead of colors
                    boolean savedIdx = paletteIndexed;
                    paletteIndexed = false;
                    decodeFrame(pIndex);
                    paletteIndexed = savedIdx;
                }

                int srcOff = 0;
                int y;
                int yEnd;
                int yStep;
                // Vertical flip writes source rows into destination rows in reverse while still
                // reading the source forward.
                if (vFlip) {
                    y = th - 1;
                    yEnd = -1;
                    yStep = -1;
                } else {
                    y = 0;
                    yEnd = th;
                    yStep = 1;
                }

                for (; y != yEnd; y += yStep) {
                    int idx = (dy + y) * aw + dx;
                    if (hFlip) {
                        // Horizontal flip reads each source row from its end and then moves to the
                        // start of the next row.
                        srcOff += tw - 1;

                        for (int x = 0; x < tw; x++) {
                            if ((pixelBuffer[srcOff - x] & 16711935) != 0 || GameCore.softwareRender) {
                                if (transXY) {
                                    // Axis swap writes source pixel (x, y) to row x and column th
                                    // - 1 - y, turning the part a quarter turn inside the cell
                                    // bitmap.
                                    rgb[(x + dy) * aw + th - y - 1 + dx] = pixelBuffer[srcOff - x];
                                } else {
                                    rgb[idx] = pixelBuffer[srcOff - x];
                                }
                            }

                            ++idx;
                        }

                        ++srcOff;
                    } else {
                        for (int x = 0; x < tw; x++) {
                            if ((pixelBuffer[srcOff] & 16711935) != 0 || GameCore.softwareRender) {
                                if (transXY) {
                                    rgb[(x + dy) * aw + th - y - 1 + dx] = pixelBuffer[srcOff];
                                } else {
                                    rgb[idx] = pixelBuffer[srcOff];
                                }
                            }

                            ++srcOff;
                            ++idx;
                        }
                    }
                }
            }
        }

        if (GameCore.softwareRender) {
            cachedArgb[index] = new int[rgb.length];

            for (int i = 0; i < rgb.length; i++) {
                cachedArgb[index][i] = rgb[i];
            }
        } else {
            // The byte cache keeps only the low 8 bits, which in this mode are the palette index.
            cachedPixels[index] = new byte[rgb.length];

            for (int i = 0; i < rgb.length; i++) {
                cachedPixels[index][i] = (byte) rgb[i];
            }
        }

        cachedBounds[index] = new short[4];
        cachedBounds[index][0] = (short) aw;
        cachedBounds[index][1] = (short) ah;
        cachedBounds[index][2] = (short) ax;
        cachedBounds[index][3] = (short) ay;
    }

    /**
     * Like drawCell, but draws the cached cell scaled; the cell must already have been cached with
     * cacheCell.
     */
    public final void drawPartInCell(int anim, int frame, int scale, int x, int y, int transForm) {
        int idx = rowOffsets[anim] + frame;
        int param = (pixelIndices[idx] & 255) | (dataFlags[idx] & 192) << 2;
        int dx;
        int dy;
        if ((transForm & 4) != 0) {
            if ((transForm & 1) != 0) {
                dx = x - dataXOffsets[idx];
            } else {
                dx = x + dataXOffsets[idx];
            }

            if ((transForm & 2) != 0) {
                dy = y - dataYOffsets[idx];
            } else {
                dy = y + dataYOffsets[idx];
            }
        } else {
            if ((transForm & 1) != 0) {
                dx = x - dataXOffsets[idx];
            } else {
                dx = x + dataXOffsets[idx];
            }

            if ((transForm & 2) != 0) {
                dy = y - dataYOffsets[idx];
            } else {
                dy = y + dataYOffsets[idx];
            }
        }

        drawScaled(param, scale, dx, dy, transForm ^ dataFlags[idx] & 15);
    }

    /**
     * Scales the cached cell by nearest neighbour into pixelBuffer and blits it. y is the bottom
     * edge, and x is shifted by the scaled min x. Drawing is clipped to x from 0 to 176 and y from
     * 0 to 220 by skipping rows and columns, and it returns if fully outside or if the visible
     * area reaches pixelBuffer's size.
     */
    public final void drawScaled(int cellIndex, int scale, int x, int y, int transForm) {
        short cw = cachedBounds[cellIndex][0];
        short ch = cachedBounds[cellIndex][1];
        short gx = cachedBounds[cellIndex][2];
        int skipLeft = 0;
        int skipTop = 0;
        int skipRight = 0;
        int skipBottom = 0;
        // scale is 8.8 fixed point
        int w = cw * scale >> 8;
        int h = ch * scale >> 8;
        if (w == 0) {
            return;
        }

        if (h == 0) {
            return;
        }

        // For example, cw = 40 at scale 128 gives w = 20, and a min x of -8 becomes -4.
        int scaledGx = gx * scale >> 8;
        int startX;
        int stepX;
        int drawX;
        if ((transForm & 1) == 0) {
            if (x + scaledGx >= 176) {
                return;
            }

            if (x + scaledGx + w < 0) {
                return;
            }

            if (x + w + scaledGx > 176) {
                skipRight = x + w + scaledGx - 176;
            }

            if (x + scaledGx < 0) {
                skipLeft = -(x + scaledGx);
                x = -scaledGx;
            }

            startX = 0;
            stepX = 1;
            drawX = x + scaledGx;
        } else {
            // Mirrored drawing treats x as the right edge and fills each buffer row from its end
            // with step -1.
            if (x - w - scaledGx >= 176) {
                return;
            }

            if (x - scaledGx < 0) {
                return;
            }

            if (x - scaledGx > 176) {
                skipLeft = x - scaledGx - 176;
            }

            if (x - w - scaledGx < 0) {
                skipRight = -(x - w - scaledGx);
                x += skipRight;
            }

            startX = w - 1 - skipLeft - skipRight;
            stepX = -1;
            drawX = x - (scaledGx + w);
        }

        int startY;
        int stepY;
        int drawY;
        if ((transForm & 2) == 0) {
            if (y - h >= 220) {
                return;
            }

            if (y < 0) {
                return;
            }

            if (y > 220) {
                skipBottom = y - 220;
            }

            if (y - h < 0) {
                skipTop = -(y - h);
                y = h;
            }

            startY = 0;
            stepY = 1;
            drawY = y - h;
        } else {
            // With vertical mirroring, rows are written from the bottom of the buffer upward, and
            // no vertical clipping is applied.
            startY = h - 1;
            stepY = -1;
            drawY = y - h;
        }

        if ((w - skipLeft - skipRight) * (h - skipTop - skipBottom) >= pixelBuffer.length) {
            return;
        }

        // Source step per output pixel in 8.8 fixed point; in the example above, (40 << 8) / 20 =
        // 512, so every second source pixel is used. The vertical step reuses the horizontal
        // ratio.
        int fdu = (cw << 8) / w;
        int u0 = skipLeft * fdu;
        int fdv = fdu;
        int v = skipTop * fdv;
        int dstOff = startX + startY * (w - skipLeft - skipRight);
        int rowStep = stepY * (w - skipLeft - skipRight);

        for (int row = skipTop; row < h - skipBottom; row++) {
            int srcY = v >> 8;
            int u = u0;
            int rowStart = dstOff;
            if (srcY < 0) {
                srcY = 0;
            }

            if (srcY >= ch) {
                srcY = ch - 1;
            }

            int srcRow = srcY * cw;

            for (int col = skipLeft; col < w - skipRight; col++) {
                int srcX;
                if ((srcX = u >> 8) < 0) {
                    srcX = 0;
                }

                if (srcX >= cw) {
                    srcX = cw - 1;
                }

                // When both caches exist, the palette-index cache wins, read through the current
                // set's palette.
                if (cachedPixels != null) {
                    pixelBuffer[dstOff] = palettes[currentFrame][cachedPixels[cellIndex][srcX + srcRow] & 255];
                } else if (cachedArgb != null) {
                    // magenta marks transparent pixels
                    if ((cachedArgb[cellIndex][srcX + srcRow] & 16777215) == 16711935) {
                        pixelBuffer[dstOff] = 0;
                    } else {
                        pixelBuffer[dstOff] = 0xFF000000 | cachedArgb[cellIndex][srcX + srcRow] & 16777215;
                    }
                }

                dstOff += stepX;
                u += fdu;
            }

            dstOff = rowStart + rowStep;
            v += fdv;
        }

        DirectGraphics gfx = DirectUtils.getDirectGraphics(currentGraphics);
        gfx.drawPixels(pixelBuffer, true, 0, w - skipLeft - skipRight, drawX, drawY, w - skipLeft - skipRight, h - skipTop - skipBottom, 0, 8888);
    }

    /**
     * Rotates the cached cell's rectangle about the pivot (x, y) and fills the rotated quad row by
     * row into pixelBuffer, using a row stride of 200. sinDeg and cosDeg results are scaled down
     * by 256. Only the palette-index cache is sampled, so the cell must be cached in that form.
     */
    public final void drawRotatedQuad(int cellIndex, int x, int y, int offsetX, int offsetY, int angle, int transForm) {
        short sx = cachedBounds[cellIndex][0];
        short sy = cachedBounds[cellIndex][1];
        short ox = cachedBounds[cellIndex][2];
        short oy = cachedBounds[cellIndex][3];

        // The buffer is cleared to 0, which DirectGraphics treats as fully transparent, so pixels
        // outside the quad show through.
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0;
        }

        int[] outLeft = new int[220];
        int[] outRight = new int[220];
        int[] outLTU = new int[220];
        int[] outLTV = new int[220];
        int[] outRTU = new int[220];
        int[] outRTV = new int[220];
        int[] x2 = new int[4];
        int[] y2 = new int[4];
        int[] u2 = new int[4];
        int[] v2 = new int[4];
        // Corners are in order top-left, top-right, bottom-right, bottom-left, relative to the
        // pivot, so adjacent indices form edges and (i + 2) % 4 is the opposite corner.
        x2[0] = offsetX + ox - x;
        y2[0] = offsetY + oy - y;
        x2[1] = offsetX + ox + sx - x;
        y2[1] = offsetY + oy - y;
        x2[2] = offsetX + ox + sx - x;
        y2[2] = offsetY + oy + sy - y;
        x2[3] = offsetX + ox - x;
        y2[3] = offsetY + oy + sy - y;
        u2[0] = 0;
        v2[0] = 0;
        u2[1] = sx - 1;
        v2[1] = 0;
        u2[2] = sx - 1;
        v2[2] = sy - 1;
        u2[3] = 0;
        v2[3] = sy - 1;
        // Bit 1 mirrors u across the texture, and bit 2 reverses the corner order, which mirrors
        // v.
        if ((transForm & 1) != 0) {
            u2[0] = sx - 1;
            v2[0] = 0;
            u2[1] = 0;
            v2[1] = 0;
            u2[2] = 0;
            v2[2] = sy - 1;
            u2[3] = sx - 1;
            v2[3] = sy - 1;
        }

        if ((transForm & 2) != 0) {
            int[] x3 = new int[4];
            int[] y3 = new int[4];

            for (int i = 0; i < 4; i++) {
                x3[i] = u2[i];
                y3[i] = v2[i];
            }

            u2[0] = x3[3];
            v2[0] = y3[3];
            u2[1] = x3[2];
            v2[1] = y3[2];
            u2[2] = x3[1];
            v2[2] = y3[1];
            u2[3] = x3[0];
            v2[3] = y3[0];
        }

        int[] x2rot = new int[4];
        int[] y2rot = new int[4];
        int sine = GameCore.sinDeg(angle);
        int cosine = GameCore.cosDeg(angle);

        for (int i = 0; i < 4; i++) {
            x2rot[i] = x2[i] * cosine - y2[i] * sine >> 8;
            y2rot[i] = x2[i] * sine + y2[i] * cosine >> 8;
        }

        int top = 0;
        int minY = y2rot[0];

        for (int i = 1; i < 4; i++) {
            if (y2rot[i] < minY) {
                minY = y2rot[i];
                top = i;
            }
        }

        // The corner opposite the top one is the lowest; if both have the same y, the quad has no
        // height and nothing is drawn.
        int bottom = (top + 2) % 4;
        if (minY == y2rot[bottom]) {
            return;
        }

        int left;
        if ((left = top - 1) < 0) {
            left = 3;
        }

        int right;
        if ((right = top + 1) > 3) {
            right = 0;
        }

        // The two corners adjacent to the top are ordered by x, so left and right name the outer
        // edges of each row.
        if (x2rot[left] > x2rot[right]) {
            int tmp = left;
            left = right;
            right = tmp;
        }

        int minX;
        if ((minX = x2rot[left]) > x2rot[top]) {
            minX = x2rot[top];
        }

        if (minX > x2rot[bottom]) {
            minX = x2rot[bottom];
        }

        // Coordinates are moved so the quad's bounding box starts at (0, 0), matching the buffer
        // and the blit position x + minX, y + minY.
        for (int i = 0; i < 4; i++) {
            x2rot[i] -= minX;
            y2rot[i] -= minY;
        }

        // walk the left and right edges, storing x and texture coordinates per scanline
        int ku = 0;
        int kv = 0;
        if (y2rot[left] - y2rot[top] != 0) {
            ku = (u2[left] - u2[top] << 8) / (y2rot[left] - y2rot[top]);
            kv = (v2[left] - v2[top] << 8) / (y2rot[left] - y2rot[top]);
            int ulu = u2[top] << 8;
            int ulv = v2[top] << 8;
            int xStep = (x2rot[left] - x2rot[top] << 8) / (y2rot[left] - y2rot[top]);
            int xPos = x2rot[top] << 8;

            for (int row = 0; row < y2rot[left]; row++) {
                outLeft[row] = xPos >> 8;
                outLTU[row] = ulu;
                outLTV[row] = ulv;
                xPos += xStep;
                ulu += ku;
                ulv += kv;
            }
        }

        if (y2rot[bottom] - y2rot[left] != 0) {
            ku = (u2[bottom] - u2[left] << 8) / (y2rot[bottom] - y2rot[left]);
            kv = (v2[bottom] - v2[left] << 8) / (y2rot[bottom] - y2rot[left]);
            int ulu = u2[left] << 8;
            int ulv = v2[left] << 8;
            int xStep = (x2rot[bottom] << 8) / (y2rot[bottom] - y2rot[left]);
            int xPos = x2rot[left] << 8;

            for (int row = y2rot[left]; row < y2rot[bottom]; row++) {
                outLeft[row] = xPos >> 8;
                outLTU[row] = ulu;
                outLTV[row] = ulv;
                xPos += xStep;
                ulu += ku;
                ulv += kv;
            }
        }

        if (y2rot[right] - y2rot[top] != 0) {
            ku = (u2[right] - u2[top] << 8) / (y2rot[right] - y2rot[top]);
            kv = (v2[right] - v2[top] << 8) / (y2rot[right] - y2rot[top]);
            int ulu = u2[top] << 8;
            int ulv = v2[top] << 8;
            int xStep = (x2rot[right] - x2rot[top] << 8) / (y2rot[right] - y2rot[top]);
            int xPos = x2rot[top] << 8;

            for (int row = 0; row < y2rot[right]; row++) {
                outRight[row] = xPos >> 8;
                outRTU[row] = ulu;
                outRTV[row] = ulv;
                xPos += xStep;
                ulu += ku;
                ulv += kv;
            }
        }

        if (y2rot[bottom] - y2rot[right] != 0) {
            ku = (u2[bottom] - u2[right] << 8) / (y2rot[bottom] - y2rot[right]);
            kv = (v2[bottom] - v2[right] << 8) / (y2rot[bottom] - y2rot[right]);
            int ulu = u2[right] << 8;
            int ulv = v2[right] << 8;
            int xStep = (x2rot[bottom] - x2rot[right] << 8) / (y2rot[bottom] - y2rot[right]);
            int xPos = x2rot[right] << 8;

            for (int row = y2rot[right]; row < y2rot[bottom]; row++) {
                outRight[row] = xPos >> 8;
                outRTU[row] = ulu;
                outRTV[row] = ulv;
                xPos += xStep;
                ulu += ku;
                ulv += kv;
            }
        }

        int colorPtr = 0;

        // Each row interpolates u and v between its edge values; a fraction above 128 of 256
        // rounds the sample up to the next texel.
        for (int row = 0; row < y2rot[bottom]; row++) {
            if (outRight[row] != outLeft[row]) {
                ku = (outRTU[row] - outLTU[row]) / (outRight[row] - outLeft[row]);
                kv = (outRTV[row] - outLTV[row]) / (outRight[row] - outLeft[row]);
            }

            int u = outLTU[row];
            int v = outLTV[row];

            for (int col = outLeft[row]; col < outRight[row]; col++) {
                pixelBuffer[colorPtr + col] = palettes[currentFrame][cachedPixels[cellIndex][((v & 255) > 128 ? (v >> 8) + 1 : v >> 8) * sx + ((u & 255) > 128 ? (u >> 8) + 1 : u >> 8)] & 255];
                u += ku;
                v += kv;
            }

            colorPtr += 200;
        }

        DirectGraphics gfx = DirectUtils.getDirectGraphics(currentGraphics);
        gfx.drawPixels(pixelBuffer, true, 0, 200, x + minX, y + minY, x2rot[right], y2rot[bottom], 0, 8888);
    }

    /**
     * Must run before clearCache: it sizes both pools and marks every slot empty with -1.
     */
    public static void initCache() {
        for (int n = 0; n < 2; ++n) {
            cacheSprites[n] = new SpriteFont[cacheCapacity[n]];
            cacheFrameIndex[n] = new int[cacheCapacity[n]];
            cacheSetIndex[n] = new int[cacheCapacity[n]];

            for (int i = 0; i < cacheCapacity[n]; ++i) {
                cacheSprites[n][i] = null;
                cacheSetIndex[n][i] = -1;
                cacheFrameIndex[n][i] = -1;
            }

            cacheCount[n] = 0;
        }
    }

    /**
     * For each occupied slot, nulls the recorded image in its owning sprite so that image can be
     * rebuilt or collected, then empties all slots.
     */
    public static void clearCache() {
        for (int n = 0; n < 2; ++n) {
            for (int i = 0; i < cacheCapacity[n]; ++i) {
                if (cacheSprites[n][i] != null) {
                    cacheSprites[n][i].images[cacheSetIndex[n][i]][cacheFrameIndex[n][i]] = null;
                }

                cacheSprites[n][i] = null;
                cacheSetIndex[n][i] = -1;
                cacheFrameIndex[n][i] = -1;
            }

            cacheCount[n] = 0;
        }

        System.gc();
    }
}
