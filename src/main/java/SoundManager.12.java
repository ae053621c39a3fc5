/*
 * Holds the game's shared static state and several subsystems that use it. Scenery objects are
 * bucketed into 88-pixel grid cells, and per-layer visible lists are gathered from those cells for
 * drawing. Progress, a checkpoint actor snapshot and statistics are saved to and loaded from one
 * record-store record in a little-endian byte layout. A rain and lightning overlay is drawn over
 * the view with Nokia DirectGraphics, and the trigonometry helpers read cosTable. buildObjectGrid
 * must run after the scenery arrays and map size are set and before collectVisibleObjects or
 * drawObject use the grid.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SoundManager
extends Canvas
implements Runnable {
    public static int gameState;
    public static SpriteSheet[] spriteSheets;
    public static int currentFrame;
    /**
     * Name of the record store; persistRecords keeps at most one record in it and overwrites the
     * first enumerated one.
     */
    private static String recordStoreName = "Chuk";
    public static boolean running;
    public static long lastTime;
    /**
     * Length of the last frame in milliseconds; updateRain adds it to lightningTimer.
     */
    public static int frameDeltaMs = 0;
    public static Graphics screenGraphics;
    public static Graphics drawGraphics;
    public static int[] primaryCodes = {66, 1, 131074, 83, 67, 3, 64, 20, 4, 5, 66, 59};
    public static int[] secondaryCodes = {66, 35, 45, 12, 14, 20, 0, 5, 58, 59};
    public static int[] extraCodes;
    public static byte currentMode;
    public static boolean hintsEnabled;
    public static int cursorX;
    public static int cursorY;
    /**
     * 128 shorts, saved and loaded in order as 256 bytes right after the seven header bytes.
     */
    public static short[] progressData;
    public static int selectedLevel;
    public static int unlockedLevel;
    public static int currentStage;
    public static int previousStage;
    public static Actor player;
    public static Actor camera;
    public static int offsetX;
    public static int offsetY;
    public static int timer;
    public static int levelTimer;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Indexed by currentStage; type 2 changes the heavy-rain rule in updateRain and the
     * constructor arguments of actors created in restoreActors.
     */
    public static final int[] stageTypes;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Only its length is used here: one unlockStates byte per row is appended at the end of the
     * save record.
     */
    public static final int[][] unlockTable;
    public static byte[] unlockStates;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] extraActors;
    public static int extraActorCount;
    /**
     * Number of entries in the parallel object arrays below. Each scenery object is either a
     * sprite frame or, when objectSheet is negative, an actor picked from objectActors by
     * objectFrame.
     */
    public static int sceneryCount;
    public static byte[] objectSheet;
    public static short[] objectFrame;
    /**
     * Draw layer 0..2 per object; collectVisibleObjects keeps one visible list per layer.
     */
    public static byte[] objectLayer;
    public static short[] objectX;
    public static short[] objectY;
    /**
     * Dedup flags used while filling a layer's visible list; buildObjectGrid clears 368 entries,
     * so the array must hold at least that many.
     */
    public static boolean[] objectListed;
    public static Actor[] objectActors;
    /**
     * Object indices for all cells, laid out cell by cell in row-major order; cell c owns slots
     * cellStart[c] up to cellStart[c+1]-1.
     */
    public static short[] cellObjects;
    /**
     * One entry per cell plus a final sentinel equal to the total, so cellStart[c+1] exists even
     * for the last cell.
     */
    public static short[] cellStart;
    public static int[] layerVisibleCount;
    public static short[][] layerVisibleObjects;
    public static int lastCellX;
    public static int lastCellY;
    public static int gridColumns;
    public static int gridRows;
    /**
     * Added to the fixed 257 bytes of the save buffer. It must cover the header, ending flag,
     * statistics and unlock bytes: 7+1+8+14 = 30 bytes plus one per unlockTable row.
     */
    public static int saveExtraSize;
    /**
     * False only while a record is being read; it stays false if reading throws, and is true
     * otherwise, including when no record exists.
     */
    public static boolean saveLoaded;
    /**
     * Length-prefixed actor snapshot; it is written and read only when checkpointId is not -1.
     */
    public static byte[] checkpointData;
    public static byte checkpointId;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudSpeed;
    public static int[] rainX;
    public static int[] rainY;
    /**
     * Overlay strength, stepped by 4 per frame toward rainTarget; when it falls to 0 the rain
     * buffers are released.
     */
    public static int rainIntensity;
    public static int rainTarget;
    /**
     * Milliseconds since the last flash ended; lightningStep counts down the frames of a flash.
     */
    public static int lightningTimer;
    public static int lightningStep;
    public static int rainThreshold;
    public static int lightningInterval;
    /**
     * One full 240x320 ARGB screen (76800 pixels), refilled with a single colour every frame.
     */
    public static int[] overlayPixels;
    public static Random random;
    /**
     * Indexed by whole degrees 0..180; arcCos relies on the values falling as the index rises.
     */
    public static short[] cosTable;
    public static boolean introSeen;
    /**
     * Set on load, where playStartTime is backdated by the saved play time.
     */
    public static long resumeTime;
    public static long playStartTime;
    public static int sessionPlayTime;
    public static int totalPlayTime;
    public static boolean endingSeen;
    public static int sessionScore;
    public static int totalScore;
    public static short sessionEnemies;
    public static short sessionCoins;
    public static short sessionJumps;
    public static short sessionDeaths;
    public static short sessionBonuses;
    public static short sessionSecrets;
    public static short sessionHits;
    public static short totalEnemies;
    public static short totalCoins;
    public static short totalJumps;
    public static short totalDeaths;
    public static short totalBonuses;
    public static short totalHits;

    // Builds a grid of 88-pixel cells, each listing the scenery objects that overlap it.
    private static void buildObjectGrid() {
        // -1 lies outside the 0-based cell range, so no valid cell matches it.
        lastCellX = -1;
        lastCellY = -1;
        // Map size is in 22-pixel tiles, and ceiling division gives enough 88-pixel cells to cover
        // it. A 10-tile (220 px) width needs (220+87)/88 = 3 columns.
        gridColumns = (mapWidth * 22 + 88 - 1) / 88;
        gridRows = (mapHeight * 22 + 88 - 1) / 88;
        // The extra slot holds the end sentinel. The array is allocated even with no scenery, so
        // lookups see empty cells.
        cellStart = new short[gridColumns * gridRows + 1];
        if (sceneryCount == 0) {
            return;
        }
        int count = 0;
        // Head link per cell; 0 means empty, which is why links start at index 1.
        short[] cellHeads = new short[gridColumns * gridRows];
        int[] bounds = new int[4];
        int entryCount = 0;
        // First pass only counts cell memberships, to size the link array. Each object covers a
        // rectangle of cells clamped to the grid.
        for (short obj = 0; obj < sceneryCount; obj++) {
            if (objectSheet[obj] >= 0) {
                spriteSheets[objectSheet[obj]].getFrameBounds(bounds, objectFrame[obj], objectX[obj], objectY[obj], 0);
            } else {
                int[] actorBounds = objectActors[objectFrame[obj]].getBounds();
                bounds[0] = actorBounds[0] >> 8;
                bounds[1] = actorBounds[1] >> 8;
                bounds[2] = actorBounds[2] >> 8;
                bounds[3] = actorBounds[3] >> 8;
                Object ignored = null;
            }
            // Division truncates toward zero, so coordinates from -87 to -1 land in cell 0 as
            // well; the clamps below keep every edge inside the grid.
            int left = bounds[0] / 88;
            int top = bounds[1] / 88;
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            int right = bounds[2] / 88;
            int bottom = bounds[3] / 88;
            if (right >= gridColumns) {
                right = gridColumns - 1;
            }
            if (bottom >= gridRows) {
                bottom = gridRows - 1;
            }
            // An object lying wholly outside the grid horizontally ends with right below left and
            // is counted in no cell.
            if (right < left) {
                if (objectSheet[obj] >= 0) {}
            } else {
                entryCount += (right - left + 1) * (bottom - top + 1);
            }
        }
        // Linked lists per cell: pairs of (object index, next link).
        short[] links = new short[2 * entryCount + 300];
        // Links are (object, next) pairs at indices 1, 3, 5 and so on. Index 0 is never used, so a
        // next value of 0 ends a list.
        short next = 1;
        System.currentTimeMillis();
        long startTime = 0L;
        int total = 0;
        // Second pass pushes each object onto the front of every cell list it covers. Each list
        // therefore holds objects in descending index order until it is sorted.
        for (short obj = 0; obj < sceneryCount; obj++) {
            int left;
            int top;
            int right;
            int bottom;
            if (objectSheet[obj] >= 0) {
                spriteSheets[objectSheet[obj]].getFrameBounds(bounds, objectFrame[obj], objectX[obj], objectY[obj], 0);
                left = bounds[0] / 88;
                top = bounds[1] / 88;
                right = bounds[2] / 88;
                bottom = bounds[3] / 88;
            } else {
                int[] actorBounds;
                // Actor bounds are fixed point with 8 fractional bits. Shifting by 8 gives pixels:
                // 45056 >> 8 = 176 px, which is cell 2.
                left = ((actorBounds = objectActors[objectFrame[obj]].getBounds())[0] >> 8) / 88;
                top = (actorBounds[1] >> 8) / 88;
                right = (actorBounds[2] >> 8) / 88;
                bottom = (actorBounds[3] >> 8) / 88;
            }
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (right >= gridColumns) {
                right = gridColumns - 1;
            }
            if (bottom >= gridRows) {
                bottom = gridRows - 1;
            }
            if (right >= left) {
                for (int row = top; row <= bottom; row++) {
                    // Row-major cell index; cell++ then steps across the row's columns.
                    short cell = (short) (left + row * gridColumns);
                    for (int col = left; col <= right; col++) {
                        links[next] = obj;
                        links[next + 1] = cellHeads[cell];
                        cellHeads[cell] = next;
                        next += 2;
                        total++;
                        cell++;
                    }
                }
            }
        }
        System.currentTimeMillis();
        long middleTime = 0L;
        short fill = 0;
        short cellIndex = 0;
        // total equals the number of links pushed, so every cell's entries fit exactly.
        cellObjects = new short[total];
        // Third pass flattens the lists into cellObjects in row-major order and records where each
        // cell's run starts. Each run is then sorted by sortObjects with objectY and objectX.
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridColumns; col++) {
                cellStart[cellIndex] = fill;
                for (short link = cellHeads[cellIndex]; link != 0; link = links[link + 1]) {
                    short[] target = cellObjects;
                    short slot = fill;
                    fill++;
                    target[slot] = links[link];
                }
                // For an empty cell the end is start - 1, an empty range.
                sortObjects(cellStart[cellIndex], fill - 1, cellObjects, objectY, objectX);
                cellIndex++;
            }
        }
        System.currentTimeMillis();
        long endTime = 0L;
        // Closing sentinel; the last cell's run ends at cellStart[gridColumns * gridRows].
        cellStart[cellIndex] = fill;
        // Old visible lists refer to the previous grid, so their counts and flags are cleared.
        for (int layer = 0; layer < 3; layer++) {
            layerVisibleCount[layer] = 0;
        }
        for (int obj = 0; obj < 368; obj++) {
            objectListed[obj] = false;
        }
    }

    /**
     * Rebuilds one layer's visible list from an inclusive cell rectangle starting at (cellX,
     * cellY). columns and rows count cells beyond the first, so 0 covers a single cell. An object
     * spanning several cells is added once, and the list is then sorted by sortObjects with
     * objectY and objectX.
     */
    private static void collectVisibleObjects(int layer, int cellX, int cellY, int columns, int rows) {
        if (cellX < 0) {
            cellX = 0;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        // Clamping keeps the last column at gridColumns-1. With gridColumns 5, cellX 3 and columns
        // 4, columns becomes 1, covering cells 3 and 4.
        if (cellX + columns >= gridColumns) {
            columns = gridColumns - cellX - 1;
        }
        if (cellY + rows >= gridRows) {
            rows = gridRows - cellY - 1;
        }
        short[] visible = layerVisibleObjects[layer];
        // Clears flags only for this layer's previous entries; each object has one layer, so the
        // other layers' flags stay valid.
        for (int i = 0; i < layerVisibleCount[layer]; i++) {
            objectListed[visible[i]] = false;
        }
        int count = 0;
        for (int row = 0; row <= rows; row++) {
            int cell = cellX + (cellY + row) * gridColumns;
            for (int col = 0; col <= columns; col++) {
                short first = cellStart[cell];
                // The sentinel entry makes cell + 1 valid for the last cell.
                short end = cellStart[cell + 1];
                for (int k = first; k < end; k++) {
                    short obj = cellObjects[k];
                    if (objectLayer[obj] == layer && !objectListed[obj]) {
                        objectListed[obj] = true;
                        visible[count++] = obj;
                    }
                }
                cell++;
            }
        }
        layerVisibleCount[layer] = count;
        sortObjects(0, layerVisibleCount[layer] - 1, visible, objectY, objectX);
    }

    /**
     * Adds the camera position (fixed point, shifted to pixels) and the view origin to the
     * object's map position. Actor-backed objects are drawn only when their state exceeds 2.
     */
    private static void drawObject(Graphics graphics, int obj) {
        int screenX = (camera.posX >> 8) + objectX[obj] + viewX;
        int screenY = (camera.posY >> 8) + objectY[obj] + viewY;
        if (objectSheet[obj] >= 0) {
            spriteSheets[objectSheet[obj]].drawFrame(graphics, objectFrame[obj], screenX, screenY, 0);
            return;
        }
        Actor actor;
        if ((actor = objectActors[objectFrame[obj]]).state > 2) {
            actor.draw(graphics);
        }
    }

    // Little-endian writers; each returns the offset after the written value.
    public static int writeShort(byte[] buffer, int offset, short value) {
        // Low byte first: 0x1234 is written as 0x34, then 0x12.
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        return offset;
    }

    public static int writeInt(byte[] buffer, int offset, int value) {
        // 0x01020304 becomes the bytes 04 03 02 01.
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) (value >>> 8 & 0xff);
        buffer[offset++] = (byte) (value >>> 16 & 0xff);
        buffer[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    // Writes a length-prefixed byte array; null is stored as length 0.
    private static int writeBytes(byte[] buffer, int offset, byte[] data) {
        if (data == null) {
            return writeShort(buffer, offset, (short) 0);
        }
        int length = data.length;
        // The length must fit in a short for readBytes to read it back.
        int end = writeShort(buffer, offset, (short) length);
        System.arraycopy(data, 0, buffer, end, length);
        return end + length;
    }

    /**
     * Each byte is masked to 0..255 before combining so its sign bits don't spill. The cast
     * restores the sign, so FF FF reads as -1.
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    /**
     * Inverse of writeInt; nothing is range checked, so offset+3 must lie inside the buffer.
     */
    public static int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    /**
     * A zero length gives null, as writeBytes stores null with length 0. The caller advances its
     * own offset by 2 plus the data length.
     */
    private static byte[] readBytes(byte[] buffer, int offset) {
        short length = readShort(buffer, offset);
        offset += 2;
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        return data;
    }

    private static void persist(boolean save) {
        persistRecords(save);
    }

    // Saves (save == true) or loads the game state in the record store.
    private static void persistRecords(boolean save) {
        // Declared outside the try block so the close step after the catch can reach it.
        RecordStore store = null;
        try {
            // Creates the store if needed; only the first enumerated record is ever read or
            // written.
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordStoreName, true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // 256 bytes cover progressData and 1 byte the checkpoint id. Everything else
                // written must fit in saveExtraSize, or the write throws and nothing is stored.
                int size = saveExtraSize + 256 + 1;
                // A stored checkpoint adds a 2-byte length followed by its data.
                if (checkpointId != -1) {
                    size += 2;
                    if (checkpointData != null) {
                        size += checkpointData.length;
                    }
                }
                byte[] buffer = new byte[size];
                int pos = 0;
                pos++;
                // Byte 0 is the format version; the load path accepts only 2.
                buffer[0] = 2;
                pos++;
                buffer[1] = (byte) (introSeen ? 1 : 0);
                pos++;
                // Header fields are stored as one byte each and read back as signed bytes, so only
                // values -128..127 survive a save and load.
                buffer[2] = (byte) unlockedLevel;
                pos++;
                buffer[3] = (byte) selectedLevel;
                pos++;
                buffer[4] = (byte) Actor.checkpoint;
                pos++;
                buffer[5] = (byte) Actor.checkpointRoom;
                if (hintsEnabled) {
                    pos++;
                    buffer[6] = 1;
                } else {
                    pos++;
                    buffer[6] = 0;
                }
                // progressData occupies bytes 7 to 262.
                for (int i = 0; i < 128; i++) {
                    pos = writeShort(buffer, pos, progressData[i]);
                }
                // -1 means no checkpoint, and no length-prefixed data follows.
                buffer[pos++] = checkpointId;
                if (checkpointId != -1) {
                    pos = writeBytes(buffer, pos, checkpointData);
                }
                buffer[pos++] = (byte) (endingSeen ? 1 : 0);
                // The nested calls write two ints and then seven shorts, each call passing its end
                // offset to the enclosing one: 8 bytes, then 14.
                int end = writeShort(buffer,
                        writeShort(buffer,
                        writeShort(buffer, writeShort(buffer, writeShort(buffer, writeShort(buffer, writeShort(buffer, writeInt(buffer, writeInt(buffer, pos, totalScore), totalPlayTime), totalEnemies), totalCoins), totalJumps), totalDeaths), totalBonuses),
                        sessionSecrets), totalHits);
                for (int i = 0; i < unlockTable.length; i++) {
                    buffer[end++] = unlockStates[i];
                }
                // Overwriting the existing record keeps the store at one record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), buffer, 0, buffer.length);
                } else {
                    store.addRecord(buffer, 0, buffer.length);
                }
            } else {
                // A missing record counts as loaded, leaving defaults in place; the flag drops to
                // false while reading, so an exception leaves it false.
                saveLoaded = true;
                if (enumeration.hasNextElement()) {
                    saveLoaded = false;
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    int pos = 0;
                    pos++;
                    byte version;
                    // A record of any other version changes no fields but still sets saveLoaded.
                    if ((version = record[0]) == 2) {
                        pos++;
                        introSeen = record[1] == 1;
                        pos++;
                        unlockedLevel = record[2];
                        pos++;
                        selectedLevel = record[3];
                        pos++;
                        Actor.checkpoint = record[4];
                        pos++;
                        Actor.checkpointRoom = record[5];
                        pos++;
                        hintsEnabled = record[6] == 1;
                        for (int i = 0; i < 128; i++) {
                            progressData[i] = readShort(record, pos);
                            pos += 2;
                        }
                        // Offsets follow the save layout: the id byte is at 263, then an optional
                        // 2-byte length and data.
                        checkpointId = record[pos++];
                        if (checkpointId != -1) {
                            // readBytes does not advance pos, so the length prefix and the data
                            // are skipped here.
                            checkpointData = readBytes(record, pos);
                            pos += 2;
                            if (checkpointData != null) {
                                pos += checkpointData.length;
                            }
                        }
                        endingSeen = record[pos++] == 1;
                        // The stored statistics are read back in the order they were written.
                        sessionScore = readInt(record, pos);
                        pos += 4;
                        sessionPlayTime = readInt(record, pos);
                        pos += 4;
                        sessionEnemies = readShort(record, pos);
                        pos += 2;
                        sessionCoins = readShort(record, pos);
                        pos += 2;
                        sessionJumps = readShort(record, pos);
                        pos += 2;
                        sessionDeaths = readShort(record, pos);
                        pos += 2;
                        sessionBonuses = readShort(record, pos);
                        pos += 2;
                        sessionSecrets = readShort(record, pos);
                        pos += 2;
                        sessionHits = readShort(record, pos);
                        pos += 2;
                        recomputeTotals();
                        // Backdating keeps elapsed play time continuous: 90000 ms saved gives a
                        // start 90 s before now.
                        resumeTime = System.currentTimeMillis();
                        playStartTime = resumeTime - sessionPlayTime;
                        for (int i = 0; i < unlockTable.length; i++) {
                            unlockStates[i] = record[pos++];
                        }
                    }
                    saveLoaded = true;
                }
            }
            // Any exception, such as an index past the end of a short record, skips the rest of
            // this block; the store is still closed below.
            enumeration.destroy();
        } catch (Exception ignored) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Zeroes the per-session counters; sessionScore is left as it is.
     */
    private static void resetSessionStats() {
        sessionPlayTime = 0;
        sessionEnemies = 0;
        sessionCoins = 0;
        sessionJumps = 0;
        sessionDeaths = 0;
        sessionBonuses = 0;
        sessionSecrets = 0;
        sessionHits = 0;
    }

    /**
     * Works in two passes. The first serializes each actor into a scratch buffer only to learn its
     * size; the second writes all actors back to back into an exactly sized array. Each actor's
     * output must fit in 256 bytes, and serialize must return the same count both times.
     */
    private static byte[] serializeActors() {
        int size = 0;
        byte[] scratch = new byte[256];
        for (int i = 0; i < actorCount; i++) {
            size += actors[i].serialize(scratch, 0);
        }
        for (int i = 0; i < extraActorCount; i++) {
            size += extraActors[i].serialize(scratch, 0);
        }
        byte[] data = new byte[size];
        int pos = 0;
        for (int i = 0; i < actorCount; i++) {
            pos += actors[i].serialize(data, pos);
        }
        for (int i = 0; i < extraActorCount; i++) {
            pos += extraActors[i].serialize(data, pos);
        }
        return data;
    }

    /**
     * Applies a snapshot made by serializeActors; null leaves every actor unchanged. The loop
     * reads a 2-byte id and a type byte, then lets the matching actor's deserialize consume the
     * rest of the entry and return how many bytes it read.
     */
    private static void restoreActors(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        // Negated status marks actors that were not found in the saved data.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != Actor.mainActor && actors[i] != Actor.secondaryActor) {
                actors[i].status = (byte) -actors[i].status;
            }
        }
        while (pos < data.length) {
            short id = readShort(data, pos);
            pos += 2;
            byte type = data[pos++];
            int found = 0;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i].id == id) {
                    // Negating again makes a found actor's status positive before it reads its
                    // saved state.
                    actors[i].status = (byte) -actors[i].status;
                    pos += actors[i].deserialize(data, pos);
                    found = 1;
                    // Setting i to the count ends the search at the first id match.
                    i = actorCount;
                }
            }
            if (found == 0) {
                for (int i = 0; i < extraActorCount; i++) {
                    if (extraActors[i].id == id) {
                        pos += extraActors[i].deserialize(data, pos);
                        found = 1;
                        i = extraActorCount;
                    }
                }
            }
            // An id matching no actor still has its data consumed by a temporary actor, so pos
            // stays aligned with the next entry. That actor is kept nowhere; stage type 2 only
            // changes its third constructor argument.
            if (found == 0) {
                int[] params = new int[22];
                Actor actor;
                if (stageTypes[currentStage] == 2) {
                    actor = new Actor(type, params, 4, 0, 0, -1);
                } else {
                    actor = new Actor(type, params, 0, 0, 0, -1);
                }
                pos += actor.deserialize(data, pos);
            }
        }
        // Actors still negative were absent from the snapshot and get status 0.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].status < 0 && actors[i] != Actor.mainActor && actors[i] != Actor.secondaryActor) {
                actors[i].status = 0;
            }
        }
    }

    /**
     * Allocates the rain buffers and seeds drops across twice the view width, so drops drifting
     * left keep entering from the right. rainIntensity is not reset, so updateRain raises it from
     * its current value toward the target.
     */
    public static void startRain() {
        cloudX = new int[10];
        cloudY = new int[10];
        cloudSpeed = new int[10];
        rainX = new int[200];
        rainY = new int[200];
        overlayPixels = new int[76800];
        rainTarget = 64;
        for (int i = 0; i < 10; i++) {
            cloudX[i] = -viewWidth;
            cloudY[i] = -viewHeight;
            // randomInt(2) gives 0 or 1.
            cloudSpeed[i] = randomInt(2);
        }
        for (int i = 0; i < 200; i++) {
            rainX[i] = viewX + randomInt(viewWidth * 2);
            rainY[i] = viewY + randomInt(viewHeight);
        }
        lightningTimer = 0;
        lightningStep = 6;
    }

    /**
     * Without release only the target drops to 0, so updateRain fades intensity by 4 per frame and
     * releases the buffers itself at 0. With release the effect ends at once.
     */
    public static void stopRain(boolean release) {
        rainTarget = 0;
        if (release) {
            rainIntensity = 0;
            cloudX = null;
            cloudY = null;
            cloudSpeed = null;
            rainX = null;
            rainY = null;
            overlayPixels = null;
        }
    }

    /**
     * Runs once per frame: retunes the target from the weather, steps intensity toward it and
     * advances the lightning timer. While intensity is nonzero it fills the overlay with one ARGB
     * colour, draws it over the view, then draws the drops.
     */
    private static void updateRain() {
        // The target is only retuned while rain is active, so a target of 0 set by stopRain is
        // kept and the fade completes.
        if (rainIntensity != 0 && rainTarget != 0) {
            // Heavy rain applies when Actor.heavyWeather is set, or in area 20 on a type-2 stage
            // while the player's animation is 61 or 62.
            if (!Actor.heavyWeather && (Actor.currentArea != 20 || player.animation != 61 && player.animation != 62 || stageTypes[currentStage] != 2)) {
                rainTarget = 64;
                rainThreshold = 48;
                lightningInterval = 10;
            } else {
                rainTarget = 128;
                rainThreshold = 96;
                lightningInterval = 6;
            }
        }
        lightningTimer += frameDeltaMs;
        // Clamping makes 4-unit steps land on the target exactly: 62 heading for 64 becomes 64,
        // not 66.
        if (rainIntensity < rainTarget) {
            rainIntensity += 4;
            if (rainIntensity > rainTarget) {
                rainIntensity = rainTarget;
            }
        }
        if (rainIntensity > rainTarget) {
            rainIntensity -= 4;
            if (rainIntensity < rainTarget) {
                rainIntensity = rainTarget;
            }
            // This release nulls overlayPixels, so the return below must come before anything
            // reads it.
            if (rainIntensity == 0) {
                stopRain(true);
            }
        }
        if (rainIntensity == 0) {
            return;
        }
        int alpha;
        int color;
        // A lightning flash runs through several steps once the interval (in seconds) has passed.
        if (lightningTimer / 1000 > lightningInterval) {
            alpha = 200;
            color = 16777215;
            // Steps 5, 4 and 2 show the normal tint and the others a white flash at alpha 200,
            // giving a flicker. Sound 4 is played once, at step 5.
            lightningStep--;
            if (lightningStep == 5 || lightningStep == 4 || lightningStep == 2) {
                // Both values blend by rainIntensity out of 256. At 64, alpha is 64*255 >> 8 = 63
                // and the blue channel is 192*170 >> 8 = 127; at 128 they are 127 and 85, so
                // heavier rain gives a more opaque, darker tint.
                alpha = rainIntensity * 255 + (256 - rainIntensity) * 0 >> 8 & 0xff;
                color = rainIntensity * 0 + (256 - rainIntensity) * 170 >> 8 & 0xff;
            }
            if (lightningStep == 5) {
                playSound(4);
            }
            // After a flash the timer restarts, and later flashes count down from 8.
            if (lightningStep == 0) {
                lightningTimer = 0;
                lightningStep = 8;
            }
        } else {
            alpha = rainIntensity * 255 + (256 - rainIntensity) * 0 >> 8 & 0xff;
            color = rainIntensity * 0 + (256 - rainIntensity) * 170 >> 8 & 0xff;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(drawGraphics);
        // Every pixel gets the same colour. drawPixels reads viewWidth pixels per row for
        // viewHeight rows as 32-bit ARGB (format 8888), with transparency enabled.
        for (int i = 0; i < overlayPixels.length; i++) {
            overlayPixels[i] = alpha << 24 | color;
        }
        directGraphics.drawPixels(overlayPixels, true, 0, viewWidth, viewX, viewY, viewWidth, viewHeight, 0, 8888);
        drawRainDrops();
    }

    private static void drawRainDrops() {
        int shiftX = 0;
        int shiftY = 0;
        int slantX;
        int slantY;
        if (Actor.heavyWeather) {
            slantX = 9;
            slantY = 7;
        } else {
            slantX = 7;
            slantY = 5;
        }
        // Below rainThreshold no drops are drawn or moved, so light rain shows only the tint.
        if (rainIntensity < rainThreshold) {
            return;
        }
        drawGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(drawGraphics)).setARGBColor(95 << 24 | 0x8f8f8f);
        // Drops 0-99 are drawn as a short near-vertical head plus a slanted tail, and drops
        // 100-199 as two slanted segments; each pass uses its own translucent gray.
        for (int i = 0; i < 100; i++) {
            drawGraphics.drawLine(rainX[i], rainY[i], rainX[i] - 1, rainY[i] + 3);
        }
        directGraphics.setARGBColor(95 << 24 | 0x727272);
        for (int i = 0; i < 100; i++) {
            drawGraphics.drawLine(rainX[i] - 1, rainY[i] + 3, rainX[i] - slantX, rainY[i] + slantY);
        }
        directGraphics.setARGBColor(65 << 24 | 0xa9a9a9);
        for (int i = 100; i < 200; i++) {
            drawGraphics.drawLine(rainX[i], rainY[i], rainX[i] - slantX, rainY[i] + slantY);
        }
        directGraphics.setARGBColor(95 << 24 | 0x969696);
        for (int i = 100; i < 200; i++) {
            drawGraphics.drawLine(rainX[i] - slantX, rainY[i] + slantY, rainX[i] - slantX * 2, rainY[i] + slantY * 2);
        }
        // Drops move 5 px left and 18 px down per frame. A drop leaving the view respawns at a
        // random x and up to 16 px above the top.
        for (int i = 0; i < 200; i++) {
            rainX[i] -= 5;
            rainY[i] += 18;
            if (rainX[i] < 0 || rainY[i] > viewY + viewHeight) {
                rainX[i] = viewX + randomInt(viewWidth * 2);
                rainY[i] = viewY + randomInt(16) - 16;
            }
        }
        // Restores the full 240x320 clip for later drawing.
        drawGraphics.setClip(0, 0, 240, 320);
    }

    public static final int randomInt(int bound) {
        // Bounds below 1 are treated as 1, which always returns 0.
        return Math.abs(random.nextInt()) % (bound < 1 ? 1 : bound);
    }

    // Cosine from a table covering 0..180 degrees.
    public static int cos(int degrees) {
        int angle;
        // Java's % keeps the sign, so negatives are wrapped: -30 gives 330, read as cosTable[30]
        // by symmetry.
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        if (angle <= 180) {
            return cosTable[angle];
        }
        return cosTable[360 - angle];
    }

    public static int sin(int degrees) {
        // Uses sin(x) = cos(90 - x), so sin(30) reads cosTable[60].
        return cos(90 - degrees);
    }

    public static int arcSin(long value) {
        // arcCos gives 0..180, so this returns degrees in -90..90.
        return 90 - arcCos(value);
    }

    // Binary search in the descending cosine table.
    private static int arcCos(long value) {
        // Halves the index range until the value equals an entry or falls strictly between two
        // neighbours, then returns one of those neighbouring indices. The table must be strictly
        // descending, and the value should lie within its range.
        int low = 0;
        int high;
        int mid = ((high = cosTable.length - 1) - 0) / 2;
        while (value != cosTable[mid]) {
            if (value > cosTable[mid]) {
                if (value < cosTable[mid - 1]) {
                    return mid;
                }
                high = mid;
                if ((mid = low + (high - low) / 2) == 0) {
                    return mid;
                }
                continue;
            }
            if (value < cosTable[mid]) {
                if (value > cosTable[mid + 1]) {
                    return mid;
                }
                low = mid;
                if ((mid += (high - low + 1) / 2) == cosTable.length - 1) {
                    return mid;
                }
            }
        }
        return mid;
    }
}
