/*
 * Holds the game's shared state in static fields and provides the bookkeeping and persistence
 * around it. Level scenery and placed actors are registered as entries in parallel arrays through
 * addEntry and addObject. buildSpatialGrid then sorts those entries into 64-pixel cells, so
 * collectCellEntries can gather the entries of one side near a view rectangle, in y-then-x order,
 * for drawEntry to paint. clearAllLists empties every actor list and counter, and drawOverlay
 * paints tooltips over the scene. Progress is stored as one little-endian record in an MIDP record
 * store through saveOrLoadRecord and the byte helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCore
extends Canvas
implements Runnable {
    public static int selectedIndex;
    public static SpriteFont[] sprites;
    public static SpriteFont smallFont;
    public static int frameCount;
    private static String recordStoreName;
    public static long deadlineTick;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static byte lastRowOffset;
    public static boolean forceRedraw;
    public static int cameraY;
    public static short[] flagTable;
    public static Actor heroState;
    public static int cursorIndex;
    public static int energy;
    public static int gold;
    public static int maxLevel;
    public static Actor hero;
    public static Actor camera;
    public static int fireCooldown;
    public static int cameraOffsetX;
    public static int attackTimer;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * The number of rows in this table also sets how many completedFlags bytes the save record
     * holds and reads back.
     */
    public static final int[][] keyMap;
    public static byte[] completedFlags;
    public static Actor[] enemies;
    public static Actor[] projectiles;
    public static Actor[] items;
    public static Actor[] coinList;
    public static Actor[] idleActors;
    public static Actor[] doorList;
    public static Actor[] chests;
    public static Actor[] crateList;
    public static Actor[] decorations;
    public static Actor[] pipeList;
    public static Actor boss;
    public static Actor[] bridgeList;
    public static Actor[] blocks;
    public static Actor bossUnit;
    public static Actor[] boxList;
    public static Actor[] decorations2;
    public static Actor focusActor;
    public static Actor chestUnit;
    public static Actor altarUnit;
    /**
     * Sort keys indexed by actor slot; sortByKey reorders drawOrder by these values without moving
     * the actors.
     */
    public static int[] sortKeys;
    public static Actor[] activeObjects;
    public static int objectCountA;
    public static Actor[] bullets;
    public static int effectCount;
    public static int deferredCount;
    public static Actor[] deferredActors;
    public static int idleCount;
    public static Actor[] bodies;
    public static Actor[] allActors;
    /**
     * A permutation of slot indices, reset to 0..449 by clearAllLists and reordered by sortByKey.
     */
    public static int[] drawOrder;
    public static int entryCount;
    public static int enemyCount;
    /**
     * entryKinds, entryIndex, entrySide, entryX and entryY are parallel arrays of up to 368
     * entries. A kind of 0 or more selects a SpriteFont in sprites, and -1 marks an actor held in
     * enemies2.
     */
    public static byte[] entryKinds;
    public static short[] entryIndex;
    public static byte[] entrySide;
    public static short[] entryX;
    public static short[] entryY;
    /**
     * Marks entries already gathered into a bucket so that an entry spanning several cells is
     * added only once.
     */
    public static boolean[] cellVisited;
    public static Actor[] enemies2;
    /**
     * Entry indices grouped by cell; the entries of cell c occupy cellStart[c] up to, but not
     * including, cellStart[c + 1].
     */
    public static short[] cellEntries;
    public static short[] cellStart;
    public static int[] cellCounts;
    /**
     * One gathered entry list per side value; cellCounts holds how many slots of each list are
     * valid.
     */
    public static short[][] cellBuckets;
    public static int lastCellX;
    public static int lastCellY;
    public static int gridCols;
    public static int gridRows;
    public static int baseSaveSize;
    public static boolean loadPending;
    public static byte[] extraSaveBytes;
    public static byte extraFlag;
    public static boolean hasBonusB;
    public static long lastSaveTime;
    public static long elapsedTime;
    public static int elapsedMillis;
    public static int savedMillis;
    public static boolean needsRedraw;
    public static int coinsEarned;
    public static int coins;
    public static short countSmall;
    public static short agility;
    public static short countLarge;
    public static short countHuge;
    public static short countMax;
    public static short bonusRank;
    public static short attackPower;
    public static short magic;
    public static short savedCountMedium;
    public static short savedCountLarge;
    public static short charm;
    public static short savedCountMax;
    public static short savedCountX;

    /**
     * Draws tooltips for actors whose kind has one. Each kind reads its text and position
     * arguments from its own params slots, and actors that are null or have collisionFlags of 0
     * are skipped. Kind 31 is drawn only while heroState is null, params[0] is not 1 and
     * params[10] is positive.
     */
    private static void drawOverlay(Graphics graphics) {
        smallFont.lineSpacing = 2;
        for (int i = 0; i < objectCountA; ++i) {
            Actor actor;
            if ((actor = activeObjects[i]) == null || actor.collisionFlags == 0) continue;
            if (actor.kind == 3 && actor.params[16] > 0) {
                actor.drawTooltip(graphics, actor.params[15], actor.params[17], actor.params[18]);
            }
            if (actor.kind == 17 && actor.params[3] > 0) {
                actor.drawTooltip(graphics, actor.params[0], actor.params[1], actor.params[2]);
            }
            if (actor.kind == 27 && actor.params[16] > 0) {
                actor.drawTooltip(graphics, actor.params[15], actor.params[3], actor.params[4]);
            }
            if (GameCore.heroState != null || actor.kind != 31 || actor.params[0] == 1 || actor.params[10] <= 0) continue;
            actor.drawTooltip(graphics, actor.params[11], actor.params[12], actor.params[13]);
        }
        // The hero's tooltip takes its three arguments from the static counters on Actor rather
        // than from the hero's own params.
        if (Actor.deathCount > 0 && Actor.goldCount != 198) {
            GameCore.hero.drawTooltip(graphics, Actor.goldCount, Actor.freezeTimer, Actor.chargeLevel);
        }
    }

    /**
     * Drops every actor reference and resets all counts, so the next level starts with empty
     * lists. The loops bounded by objectCountA, effectCount, enemyCount and deferredCount must run
     * before those counters are zeroed below, or the old references would stay in place.
     */
    private static void clearAllLists() {
        int i;
        for (i = 0; i < GameCore.enemies.length; ++i) {
            GameCore.enemies[i] = null;
        }
        for (i = 0; i < GameCore.projectiles.length; ++i) {
            GameCore.projectiles[i] = null;
        }
        for (i = 0; i < GameCore.items.length; ++i) {
            GameCore.items[i] = null;
        }
        for (i = 0; i < GameCore.coinList.length; ++i) {
            GameCore.coinList[i] = null;
        }
        for (i = 0; i < GameCore.idleActors.length; ++i) {
            GameCore.idleActors[i] = null;
        }
        for (i = 0; i < GameCore.bodies.length; ++i) {
            GameCore.bodies[i] = null;
        }
        for (i = 0; i < GameCore.doorList.length; ++i) {
            GameCore.doorList[i] = null;
        }
        for (i = 0; i < GameCore.chests.length; ++i) {
            GameCore.chests[i] = null;
        }
        for (i = 0; i < GameCore.crateList.length; ++i) {
            GameCore.crateList[i] = null;
        }
        for (i = 0; i < GameCore.decorations.length; ++i) {
            GameCore.decorations[i] = null;
        }
        for (i = 0; i < GameCore.pipeList.length; ++i) {
            GameCore.pipeList[i] = null;
        }
        GameCore.boss = null;
        for (i = 0; i < GameCore.bridgeList.length; ++i) {
            GameCore.bridgeList[i] = null;
        }
        for (i = 0; i < GameCore.blocks.length; ++i) {
            GameCore.blocks[i] = null;
        }
        GameCore.bossUnit = null;
        for (i = 0; i < GameCore.boxList.length; ++i) {
            GameCore.boxList[i] = null;
        }
        GameCore.focusActor = null;
        GameCore.chestUnit = null;
        GameCore.altarUnit = null;
        for (i = 0; i < GameCore.objectCountA; ++i) {
            GameCore.activeObjects[i] = null;
        }
        // Restores drawOrder to the identity permutation, so sortByKey starts again from slot
        // order.
        for (i = 0; i < 450; ++i) {
            GameCore.drawOrder[i] = i;
        }
        for (i = 0; i < GameCore.effectCount; ++i) {
            GameCore.bullets[i] = null;
        }
        for (i = 0; i < 706; ++i) {
            GameCore.allActors[i] = null;
        }
        for (i = 0; i < GameCore.enemyCount; ++i) {
            GameCore.enemies2[i] = null;
        }
        for (i = 0; i < GameCore.deferredCount; ++i) {
            GameCore.deferredActors[i] = null;
        }
        for (i = 0; i < GameCore.decorations2.length; ++i) {
            GameCore.decorations2[i] = null;
        }
        GameCore.deferredCount = 0;
        GameCore.objectCountA = 0;
        GameCore.effectCount = 0;
        GameCore.idleCount = 0;
        GameCore.entryCount = 0;
        GameCore.enemyCount = 0;
        for (i = 0; i < 3; ++i) {
            GameCore.cellCounts[i] = 0;
        }
    }

    /**
     * Recursive quicksort of drawOrder[low..high] into ascending sortKeys order, with the middle
     * element as pivot. Only drawOrder changes. For keys {5, 1, 3} at slots 0..2, drawOrder
     * becomes 1, 2, 0. Equal keys may change relative order.
     */
    private static void sortByKey(int low, int high) {
        int i = low;
        int j = high;
        int pivot = GameCore.sortKeys[GameCore.drawOrder[(low + high) / 2]];
        while (true) {
            if (i < high && GameCore.sortKeys[GameCore.drawOrder[i]] < pivot) {
                ++i;
                continue;
            }
            while (j > low && pivot < GameCore.sortKeys[GameCore.drawOrder[j]]) {
                --j;
            }
            if (i <= j) {
                int tmp = GameCore.drawOrder[i];
                GameCore.drawOrder[i] = GameCore.drawOrder[j];
                GameCore.drawOrder[j] = tmp;
                ++i;
                --j;
            }
            // Both scans have crossed, so drawOrder[low..j] is at most the pivot and
            // drawOrder[i..high] is at least the pivot, and the two halves are sorted separately.
            if (i > j) break;
        }
        if (low < j) GameCore.sortByKey(low, j);
        if (i < high) GameCore.sortByKey(i, high);
    }

    /**
     * Appends a sprite entry. Once 368 entries exist, further calls are dropped silently.
     * Coordinates and index are narrowed to short and kind and side to byte, so callers must keep
     * them within those ranges.
     */
    private static void addEntry(int side, int kind, int index, int x, int y) {
        if (GameCore.entryCount == 368) return;
        GameCore.entryKinds[GameCore.entryCount] = (byte)kind;
        GameCore.entryIndex[GameCore.entryCount] = (short)index;
        GameCore.entryX[GameCore.entryCount] = (short)x;
        GameCore.entryY[GameCore.entryCount] = (short)y;
        GameCore.entrySide[GameCore.entryCount] = (byte)side;
        ++GameCore.entryCount;
    }

    /**
     * Creates an actor from the descriptor in the array and registers it as an entry with kind -1.
     * is[1] and is[2] go to the constructor, is[3] sets the layer, is[4] of 0 sets flag bit
     * 262144, and is[0] picks the moveDelay and side. The call does nothing when either the entry
     * table (368) or the actor table (50) is full.
     */
    private static void addObject(int x, int y, int z, int[] is) {
        if (GameCore.entryCount == 368 || GameCore.enemyCount == 50) return;
        GameCore.enemies2[GameCore.enemyCount] = new Actor((byte)1, new int[]{is[2]}, is[1], x, y, z);
        GameCore.enemies2[GameCore.enemyCount].flags |= 65536;
        GameCore.enemies2[GameCore.enemyCount].setLayer(is[3]);
        if (is[4] == 0) {
            GameCore.enemies2[GameCore.enemyCount].flags |= 262144;
        }
        GameCore.entryKinds[GameCore.entryCount] = -1;
        GameCore.entryIndex[GameCore.entryCount] = (short)GameCore.enemyCount;
        GameCore.entryX[GameCore.entryCount] = (short)x;
        GameCore.entryY[GameCore.entryCount] = (short)y;
        // Values of is[0] other than 0, 1 and 2 leave the default moveDelay and write nothing to
        // this entry's side slot.
        switch (is[0]) {
            case 0: {
                GameCore.enemies2[GameCore.enemyCount].moveDelay = 6;
                GameCore.entrySide[GameCore.entryCount] = 0;
                break;
            }
            case 1: {
                GameCore.enemies2[GameCore.enemyCount].moveDelay = 7;
                GameCore.entrySide[GameCore.entryCount] = 1;
                break;
            }
            case 2: {
                GameCore.enemies2[GameCore.enemyCount].moveDelay = 2;
                GameCore.entrySide[GameCore.entryCount] = 0;
                break;
            }
        }
        ++GameCore.enemyCount;
        ++GameCore.entryCount;
    }

    // Sorts order[low..high] by primary value, then by secondary value.
    private static void sortByPosition(int low, int high, short[] order, short[] primary, short[] secondary) {
        int i = low;
        int j = high;
        // The primary value fills the upper 16 bits and the secondary value, masked to unsigned,
        // fills the lower 16 bits, so one int comparison orders by primary and then by secondary.
        // For example, y=3, x=5 gives 196613, and y=3, x=-1 gives 262143, so a negative secondary
        // sorts after positive ones in the same row.
        int key = (primary[order[(low + high) / 2]] << 16) + (65535 & secondary[order[(low + high) / 2]]);
        while (true) {
            if (i < high && (primary[order[i]] << 16) + (65535 & secondary[order[i]]) < key) {
                ++i;
                continue;
            }
            while (j > low && key < (primary[order[j]] << 16) + (65535 & secondary[order[j]])) {
                --j;
            }
            if (i <= j) {
                short tmp = order[i];
                order[i] = order[j];
                order[j] = tmp;
                ++i;
                --j;
            }
            if (i > j) break;
        }
        if (low < j) GameCore.sortByPosition(low, j, order, primary, secondary);
        if (i < high) GameCore.sortByPosition(i, high, order, primary, secondary);
    }

    // Buckets every entry into 64-pixel grid cells; each cell's entries are sorted by position.
    private static void buildSpatialGrid() {
        GameCore.lastCellX = -1;
        GameCore.lastCellY = -1;
        // Computes the number of 64-pixel cells needed to cover the map, rounded up. For example,
        // 50 tiles × 16 = 800 pixels, and (800 + 63) / 64 = 13 columns.
        GameCore.gridCols = (GameCore.mapWidthTiles * 16 + 64 - 1) / 64;
        GameCore.gridRows = (GameCore.mapHeightTiles * 16 + 64 - 1) / 64;
        // cellStart has one extra slot so the last cell's end offset can be read as cellStart[c +
        // 1]. With no entries every slot stays 0, so every cell is empty.
        GameCore.cellStart = new short[GameCore.gridCols * GameCore.gridRows + 1];
        if (GameCore.entryCount == 0) return;
        int index = 0;
        short[] cellHeads = new short[GameCore.gridCols * GameCore.gridRows];
        int[] bounds = new int[4];
        int totalRefs = 0;
        for (short entry = 0; entry < GameCore.entryCount; ++entry) {
            if (GameCore.entryKinds[entry] >= 0) {
                GameCore.sprites[GameCore.entryKinds[entry]].measureBounds(bounds, GameCore.entryIndex[entry], GameCore.entryX[entry], GameCore.entryY[entry], 0);
            } else {
                GameCore.enemies2[GameCore.entryIndex[entry]].getBounds();
                Object placeholder = null;
            }
            // Bounds are in pixels here. An entry covering x 100..200 and y 30..70 spans columns
            // 1..3 and rows 0..1, which is six references.
            int minCol = bounds[0] / 64;
            int minRow = bounds[1] / 64;
            if (minCol < 0) {
                minCol = 0;
            }
            if (minRow < 0) {
                minRow = 0;
            }
            int maxCol = bounds[2] / 64;
            int maxRow = bounds[3] / 64;
            if (maxCol >= GameCore.gridCols) {
                maxCol = GameCore.gridCols - 1;
            }
            if (maxRow >= GameCore.gridRows) {
                maxRow = GameCore.gridRows - 1;
            }
            if (maxCol < minCol) {
                if (GameCore.entryKinds[entry] >= 0) continue;
            } else {
                totalRefs += (maxCol - minCol + 1) * (maxRow - minRow + 1);
            }
        }
        // Each reference takes two shorts: the entry index and the link to the next node in the
        // same cell.
        short[] cellLinks = new short[2 * totalRefs + 300];
        // Starts at 1 so that a link value of 0, the default in cellHeads, marks the end of a
        // cell's list.
        short linkPos = 1;
        long startTime = System.currentTimeMillis();
        long midTimeUnused = 0L;
        int refCount = 0;
        for (short entry = 0; entry < GameCore.entryCount; ++entry) {
            int minCol;
            int minRow;
            int maxCol;
            int maxRow;
            if (GameCore.entryKinds[entry] >= 0) {
                GameCore.sprites[GameCore.entryKinds[entry]].measureBounds(bounds, GameCore.entryIndex[entry], GameCore.entryX[entry], GameCore.entryY[entry], 0);
                minCol = bounds[0] / 64;
                minRow = bounds[1] / 64;
                maxCol = bounds[2] / 64;
                maxRow = bounds[3] / 64;
            } else {
                int[] b = GameCore.enemies2[GameCore.entryIndex[entry]].getBounds();
                // Actor bounds are in fixed point with 8 fractional bits, so they are shifted down
                // to pixels before being divided into cells.
                minCol = b[0] >> 8;
                minRow = b[1] >> 8;
                maxCol = b[2] >> 8;
                maxRow = b[3] >> 8;
                minCol /= 64;
                minRow /= 64;
                maxCol /= 64;
                maxRow /= 64;
            }
            if (minCol < 0) {
                minCol = 0;
            }
            if (minRow < 0) {
                minRow = 0;
            }
            if (maxCol >= GameCore.gridCols) {
                maxCol = GameCore.gridCols - 1;
            }
            if (maxRow >= GameCore.gridRows) {
                maxRow = GameCore.gridRows - 1;
            }
            // An entry whose clamped column range is empty, such as one lying wholly past the
            // right edge, gets no cell references.
            if (maxCol < minCol) continue;
            for (int row = minRow; row <= maxRow; ++row) {
                short cell = (short)(minCol + row * GameCore.gridCols);
                for (int col = minCol; col <= maxCol; ++col) {
                    // Pushes the entry on the front of this cell's list, so each list comes out in
                    // reverse insertion order; the sort during flattening puts it back in order.
                    cellLinks[linkPos] = entry;
                    cellLinks[linkPos + 1] = cellHeads[cell];
                    cellHeads[cell] = linkPos;
                    linkPos = (short)(linkPos + 2);
                    ++refCount;
                    ++cell;
                }
            }
        }
        long midTime = System.currentTimeMillis();
        long endTimeUnused = 0L;
        short fill = 0;
        short cellIndex = 0;
        GameCore.cellEntries = new short[refCount];
        for (int row = 0; row < GameCore.gridRows; ++row) {
            for (int col = 0; col < GameCore.gridCols; ++col) {
                GameCore.cellStart[cellIndex] = fill;
                for (short link = cellHeads[cellIndex]; link != 0; link = cellLinks[link + 1]) {
                    short[] cells = GameCore.cellEntries;
                    short slot = fill;
                    fill = (short)(slot + 1);
                    cells[slot] = cellLinks[link];
                }
                // Sorts each cell's slice by entryY and then entryX. An empty cell passes a high
                // bound below the low bound, so nothing happens.
                GameCore.sortByPosition(GameCore.cellStart[cellIndex], fill - 1, GameCore.cellEntries, GameCore.entryY, GameCore.entryX);
                ++cellIndex;
            }
        }
        long finalTime = System.currentTimeMillis();
        long finalTimeUnused = 0L;
        GameCore.cellStart[cellIndex] = fill;
        for (int i = 0; i < 3; ++i) {
            GameCore.cellCounts[i] = 0;
        }
        for (int i = 0; i < 368; ++i) {
            GameCore.cellVisited[i] = false;
        }
    }

    /**
     * Fills cellBuckets[bucket] with the distinct entries of that side whose cells fall in the
     * rectangle from (col0, row0) spanning colSpan and rowSpan further cells, then sorts them by y
     * and then x. The span is inclusive, so a span of 0 covers one cell.
     */
    private static void collectCellEntries(int bucket, int col0, int row0, int colSpan, int rowSpan) {
        if (col0 < 0) {
            col0 = 0;
        }
        if (row0 < 0) {
            row0 = 0;
        }
        if (col0 + colSpan >= GameCore.gridCols) {
            // Clamps so the rectangle stops at the last column. For example, with 13 columns, col0
            // 11 and colSpan 3, colSpan becomes 1 and columns 11 and 12 are scanned.
            colSpan = GameCore.gridCols - col0 - 1;
        }
        if (row0 + rowSpan >= GameCore.gridRows) {
            rowSpan = GameCore.gridRows - row0 - 1;
        }
        short[] bucketEntries = GameCore.cellBuckets[bucket];
        // Clears only the marks set by this bucket's previous gathering, rather than all 368,
        // before marking again.
        for (int k = 0; k < GameCore.cellCounts[bucket]; ++k) {
            GameCore.cellVisited[bucketEntries[k]] = false;
        }
        int count = 0;
        for (int dy = 0; dy <= rowSpan; ++dy) {
            int cell = col0 + (row0 + dy) * GameCore.gridCols;
            for (int dx = 0; dx <= colSpan; ++dx) {
                short from = GameCore.cellStart[cell];
                short to = GameCore.cellStart[cell + 1];
                for (int pos = from; pos < to; ++pos) {
                    short entry = GameCore.cellEntries[pos];
                    if (GameCore.entrySide[entry] != bucket || GameCore.cellVisited[entry]) continue;
                    GameCore.cellVisited[entry] = true;
                    bucketEntries[count++] = entry;
                }
                ++cell;
            }
        }
        GameCore.cellCounts[bucket] = count;
        GameCore.sortByPosition(0, GameCore.cellCounts[bucket] - 1, bucketEntries, GameCore.entryY, GameCore.entryX);
    }

    private static void drawEntry(Graphics graphics, int entry) {
        // Converts the camera position from fixed point to pixels and adds the entry's level
        // offset plus the shake offsets cameraOffsetX and attackTimer.
        int x = (GameCore.camera.posX >> 8) + GameCore.entryX[entry] + GameCore.cameraOffsetX;
        int y = (GameCore.camera.posY >> 8) + GameCore.entryY[entry] + GameCore.attackTimer;
        if (GameCore.entryKinds[entry] >= 0) {
            GameCore.sprites[GameCore.entryKinds[entry]].drawCellParts(graphics, GameCore.entryIndex[entry], x, y, 0);
            return;
        }
        Actor actor = GameCore.enemies2[GameCore.entryIndex[entry]];
        // Actor entries with moveDelay 2 or less are not painted here; addObject gives type 2 a
        // moveDelay of 2, so those actors never draw through this path.
        if (actor.moveDelay > 2) {
            actor.paintLayer(graphics);
        }
    }

    /**
     * Writes the low byte first, so 0x1234 is stored as 0x34, 0x12. Returns the position just past
     * the written bytes, so calls can be chained.
     */
    public static int writeShort(byte[] bytes, int pos, short value) {
        bytes[pos++] = (byte)(value & 255);
        bytes[pos++] = (byte)(value >>> 8 & 255);
        return pos;
    }

    /**
     * Writes four bytes, least significant first, and returns the next write position.
     */
    public static int writeInt(byte[] bytes, int pos, int value) {
        bytes[pos++] = (byte)(value & 255);
        bytes[pos++] = (byte)(value >>> 8 & 255);
        bytes[pos++] = (byte)(value >>> 16 & 255);
        bytes[pos++] = (byte)(value >>> 24 & 255);
        return pos;
    }

    /**
     * Writes a 2-byte length and then the bytes. A null array is written as length 0, and
     * readBytes turns that back into null.
     */
    private static int writeBytes(byte[] bytes, int pos, byte[] data) {
        if (data == null) {
            return GameCore.writeShort(bytes, pos, (short)0);
        }
        int length = data.length;
        int next = GameCore.writeShort(bytes, pos, (short)length);
        System.arraycopy(data, 0, bytes, next, length);
        return next + length;
    }

    public static short readShort(byte[] bytes, int pos) {
        // Masks each byte to unsigned before combining them, so 0xFF, 0xFF reads back as the short
        // -1.
        return (short)((255 & bytes[pos++]) | (255 & bytes[pos]) << 8);
    }

    public static int readInt(byte[] bytes, int pos) {
        return (255 & bytes[pos++]) | (255 & bytes[pos++]) << 8 | (255 & bytes[pos++]) << 16 | (255 & bytes[pos]) << 24;
    }

    /**
     * Returns only the data. The caller must advance its own position by 2 plus the returned
     * length, as the loader does.
     */
    private static byte[] readBytes(byte[] bytes, int pos) {
        short length = GameCore.readShort(bytes, pos);
        pos += 2;
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(bytes, pos, data, 0, length);
        return data;
    }

    private static void saveGame(boolean save) {
        GameCore.saveOrLoadRecord(save);
    }

    // Writes the save record when save is true, otherwise reads it back.
    private static void saveOrLoadRecord(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameCore.recordStoreName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // The 256 bytes hold the 128 flag shorts and the 1 byte holds extraFlag.
                // baseSaveSize must cover the other fields: 7 header bytes, the redraw byte, 8
                // bytes of ints, 14 bytes of shorts and one byte per keyMap row. A smaller value
                // makes the write throw, and nothing is stored.
                int size = GameCore.baseSaveSize + 256 + 1;
                if (GameCore.extraFlag != -1) {
                    size += 2;
                    if (GameCore.extraSaveBytes != null) {
                        size += GameCore.extraSaveBytes.length;
                    }
                }
                byte[] data = new byte[size];
                int pos = 0;
                pos = pos + 1;
                // The first byte is the format version; the loader applies a record only if this
                // byte is 2.
                data[0] = 2;
                pos = pos + 1;
                data[1] = (byte)(GameCore.hasBonusB ? 1 : 0);
                pos = pos + 1;
                data[2] = (byte)GameCore.maxLevel;
                pos = pos + 1;
                data[3] = (byte)GameCore.cursorIndex;
                pos = pos + 1;
                data[4] = (byte)Actor.maxPower;
                pos = pos + 1;
                data[5] = (byte)Actor.bonus;
                if (GameCore.forceRedraw) {
                    pos = pos + 1;
                    data[6] = 1;
                } else {
                    pos = pos + 1;
                    data[6] = 0;
                }
                int i = 0;
                while (i < 128) {
                    pos = GameCore.writeShort(data, pos, GameCore.flagTable[i]);
                    ++i;
                }
                data[pos++] = GameCore.extraFlag;
                // An extraFlag of -1 means no extra block is stored, and the reader then skips the
                // length and data.
                if (GameCore.extraFlag != -1) {
                    pos = GameCore.writeBytes(data, pos, GameCore.extraSaveBytes);
                }
                data[pos++] = (byte)(GameCore.needsRedraw ? 1 : 0);
                // Writes two ints and then seven shorts in the order shown. The loader reads back
                // the same sequence of sizes, which keeps the layout aligned.
                int next = GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeShort(data, GameCore.writeInt(data, GameCore.writeInt(data, pos, GameCore.coins), GameCore.savedMillis), GameCore.magic), GameCore.savedCountMedium), GameCore.savedCountLarge), GameCore.charm), GameCore.savedCountMax), GameCore.bonusRank), GameCore.savedCountX);
                for (int i2 = 0; i2 < GameCore.keyMap.length; ++i2) {
                    data[next++] = GameCore.completedFlags[i2];
                }
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                // loadPending is cleared while a record is being read and set again afterwards, so
                // it ends false only if the read throws partway through.
                GameCore.loadPending = true;
                if (enumeration.hasNextElement()) {
                    GameCore.loadPending = false;
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    int readPos = 0;
                    ++readPos;
                    byte version = record[0];
                    if (version == 2) {
                        ++readPos;
                        GameCore.hasBonusB = record[1] == 1;
                        ++readPos;
                        GameCore.maxLevel = record[2];
                        ++readPos;
                        GameCore.cursorIndex = record[3];
                        ++readPos;
                        Actor.maxPower = record[4];
                        ++readPos;
                        Actor.bonus = record[5];
                        ++readPos;
                        GameCore.forceRedraw = record[6] == 1;
                        int i = 0;
                        while (i < 128) {
                            GameCore.flagTable[i] = GameCore.readShort(record, readPos);
                            readPos += 2;
                            ++i;
                        }
                        GameCore.extraFlag = record[readPos++];
                        if (GameCore.extraFlag != -1) {
                            GameCore.extraSaveBytes = GameCore.readBytes(record, readPos);
                            // Skips the 2-byte length prefix; the data length is added next only
                            // when a block was present.
                            readPos += 2;
                            if (GameCore.extraSaveBytes != null) {
                                readPos += GameCore.extraSaveBytes.length;
                            }
                        }
                        GameCore.needsRedraw = record[readPos++] == 1;
                        GameCore.coinsEarned = GameCore.readInt(record, readPos);
                        readPos += 4;
                        GameCore.elapsedMillis = GameCore.readInt(record, readPos);
                        readPos += 4;
                        GameCore.countSmall = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.agility = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.countLarge = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.countHuge = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.countMax = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.bonusRank = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.attackPower = GameCore.readShort(record, readPos);
                        readPos += 2;
                        GameCore.saveScores();
                        GameCore.lastSaveTime = System.currentTimeMillis();
                        // Backdates elapsedTime by the saved play time so that later measurements
                        // against the clock continue the total. For example, 90000 saved
                        // milliseconds set the start 90 seconds before now.
                        GameCore.elapsedTime = GameCore.lastSaveTime - (long)GameCore.elapsedMillis;
                        for (int i3 = 0; i3 < GameCore.keyMap.length; ++i3) {
                            GameCore.completedFlags[i3] = record[readPos++];
                        }
                    }
                    GameCore.loadPending = true;
                }
            }
            enumeration.destroy();
        }
        catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Zeroes the play-time counter and the counters restored by the loader; the values the save
     * writes from other fields are left as they are.
     */
    private static void resetTimers() {
        GameCore.elapsedMillis = 0;
        GameCore.countSmall = 0;
        GameCore.agility = 0;
        GameCore.countLarge = 0;
        GameCore.countHuge = 0;
        GameCore.countMax = 0;
        GameCore.bonusRank = 0;
        GameCore.attackPower = 0;
    }
}
