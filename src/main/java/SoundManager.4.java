/*
 * Parses a level's sequence script from a byte array, indexes its entries, and plays them back
 * frame by frame against the game's actors and camera. loadLevelData must run first: it builds
 * parallel static arrays indexed by a global entry id, grouped into numbered sequences.
 * tryStartLevel or loadSequenceById selects one sequence and loadEntry resets each of its entries
 * and binds it to an actor. Each tick, updateAll2 calls updateEntry, which runs an entry's
 * commands when its frame counter reaches the next keyframe. Between keyframes it moves the camera
 * or actor by a precomputed per-frame step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SoundManager extends Canvas implements Runnable {

    public static int centerX = 240 >> 1;
    public static int centerY;
    public static int screenWidth;
    public static int screenHeight;
    public static SoundManager instance;
    public static int lastKey = -1;
    public static boolean paused2 = false;
    public static boolean running;
    public static int animTick = 0;
    public static Graphics graphics;
    public static int frameCounter;
    public static int subState;
    public static int screenState;
    public static int[] codeTableA = { 66, 1, 131074, 83, 67, 3, 64, 20, 4, 5, 66, 59 };
    public static int[] actionKeyCodes = {
            66, 35, 45, 12, 14, 20,
            0, 5, 58, 59
    };
    public static int[] currentMenu;
    public static boolean inMenu;
    public static int scrollX;
    public static int scrollY;
    public static int deathCount;
    public static int enemyCount;
    public static int sequenceCount;
    public static short[] numberTable;
    public static byte[] flagBuffer;
    public static int entryCount;
    public static short[] entryOffsets2;
    /**
     * Holds the whole level array passed to loadLevelData, so every offset in entryOffsets2 and
     * entryScriptPos indexes straight into it.
     */
    public static byte[] scriptData;
    public static boolean[] actorActive;
    public static int[] entryFrame;
    public static byte[] entryType;
    public static byte[] actionBytes;
    public static int[] entryScriptStart;
    public static int[] entryScriptPos;
    public static int[] entryScriptEnd;
    /**
     * Per-frame movement in 1/256 pixel units, recomputed at each keyframe from the first command
     * of the following keyframe.
     */
    public static int[] entryDx;
    public static int[] entryDy;
    /**
     * Existing objects bound to type 2 entries, found by id in enemies2 or actors2; the entry
     * controls them but does not create them.
     */
    public static GameObject[] entryActors;
    /**
     * Objects created and owned by type 3 entries, separate from entryActors.
     */
    public static GameObject[] actors;
    public static int activeCount;
    public static int activeStart;
    public static boolean hasSave;
    public static GameObject cameraTarget;
    public static int cameraX;
    public static int cameraY;
    public static short[] bitProbs;
    public static GameObject previousPlayer;
    public static int mapWidth;
    public static boolean inCutscene;
    public static GameObject activeEvent;
    public static GameObject bonusSprite;
    public static GameObject cameraTarget2;
    public static int gameState;
    public static int level;
    public static int stageId;
    public static GameObject player;
    /**
     * Scripted commands store the camera as the negated world position shifted left by 8, so a
     * pixel position of 100 becomes -25600.
     */
    public static GameObject cameraPos;
    public static int animTimer;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static GameObject[] enemies;
    public static GameObject[] effectList;
    public static GameObject[] enemies2;
    public static int enemyCount2;
    public static GameObject[] blocks;
    public static int itemCount;
    public static int effectCount2;
    public static GameObject[] actors2;


    /**
     * Returns true as soon as one enemy slot is non-null, has type 3, has neither flag 0x40000 nor
     * 0x80000 set, and has params[0] outside {3, 4, 19, 20, 21}. Null slots are skipped, so an
     * empty or all-null array gives false.
     */
    public static boolean hasLiveSprite() {
        for (int index = 0; index < enemies.length; index++) {
            GameObject obj;
            if ((obj = enemies[index]) != null && (obj.flags & 0x40000) == 0 && (obj.flags & 0x80000) == 0 && obj.type == 3
                    && obj.params[0] != 19 && obj.params[0] != 20 && obj.params[0] != 3 && obj.params[0] != 21 && obj.params[0] != 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns activeEvent.params[4] objects of kind 4 with frame 11 at random positions and adds
     * each to effectList and the general object list. It then stops sound 21, and when params[6]
     * is 1 it sets enemyCount to 80 and starts sound 17.
     */
    private static void spawnLevelSprites() {
        if (activeEvent.params[4] != 0) {
            // One parameter array is shared by every object spawned in this call.
            int[] params = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            spawnLoop:
            for (int index = 0; index < activeEvent.params[4]; index++) {
                // Adding back (cameraPos.x >> 8) cancels the offset, so the test below is really
                // on the randomBelow(240) draw alone.
                int spawnX = -(cameraPos.x >> 8) + randomBelow(240);
                int top = 240 + randomBelow(80);
                // If the draw is 120 or less, or top is not above clipHeight, the else branch
                // steps the counter back. That attempt is redrawn and the requested count still
                // holds.
                if (spawnX + (cameraPos.x >> 8) > 120 && top - clipHeight < 0) {
                    for (int index2 = 0; index2 < itemCount; index2++) {
                        GameObject obj;
                        if ((obj = blocks[index2]) != null && obj.type == 103 && (obj.flags & 0x1000) != 0 && GameObject.withinRadius(spawnX, top, obj.getRadius())) {
                            index--;
                            continue spawnLoop;
                        }
                    }
                    GameObject obj;
                    addObject(obj = new GameObject((byte) 4, params, 11, spawnX, top, ++GameObject.nextId));
                    addToArray(obj, effectList);
                } else {
                    index--;
                }
            }
        }
        stopSound(21);
        if (activeEvent.params[6] == 1) {
            enemyCount = 80;
            playSound(17);
        }
    }

    /**
     * Header layout: byte 0 is the sequence count, then for each sequence a 2-byte id and a 1-byte
     * entry count. Entries follow in sequence order. Each entry has a type byte and an action
     * byte, two id bytes for types 2 and 3, and a 2-byte keyframe count. Each keyframe holds a
     * 2-byte frame number, a 1-byte command count, then commands of one opcode byte plus
     * arguments. The parser only records where each entry starts.
     */
    private static void loadLevelData(byte[] levelData) {
        entryCount = 0;
        // Offsets are kept in shorts, so this walk relies on the data staying below 32768 bytes.
        short pos = 1;
        sequenceCount = levelData[0];
        numberTable = new short[sequenceCount];
        flagBuffer = new byte[sequenceCount];
        for (int i = 0; i < sequenceCount; i++) {
            numberTable[i] = readShort(levelData, pos);
            short next = (short) (pos + 2);
            byte[] flags = flagBuffer;
            pos = (short) (next + 1);
            flags[i] = levelData[next];
            // entryCount is the sum of all per-sequence counts, which sizes every per-entry array
            // below.
            entryCount += flagBuffer[i];
        }
        // Has one extra slot: the end offset of the last entry is stored at index entryCount. That
        // way entryOffsets2[e + 1] always bounds entry e.
        entryOffsets2 = new short[entryCount + 1];
        actorActive = new boolean[entryCount];
        entryFrame = new int[entryCount];
        entryType = new byte[entryCount];
        actionBytes = new byte[entryCount];
        entryScriptStart = new int[entryCount];
        entryScriptPos = new int[entryCount];
        entryScriptEnd = new int[entryCount];
        entryDx = new int[entryCount];
        entryDy = new int[entryCount];
        entryActors = new GameObject[entryCount];
        actors = new GameObject[entryCount];
        scriptData = levelData;
        int entryId = 0;
        for (int group = 0; group < sequenceCount; group++) {
            for (int inGroup = 0; inGroup < flagBuffer[group]; inGroup++) {
                entryOffsets2[entryId] = pos;
                byte type = levelData[pos];
                entryType[entryId] = type;
                actionBytes[entryId] = levelData[pos + 1];
                short next = (short) (pos + 2);
                if (type == 2 || type == 3) {
                    next += 2;
                }
                short commandCount = readShort(levelData, next);
                pos = (short) (next + 2);
                for (int c = 0; c < commandCount; c++) {
                    // Skips the 2-byte frame number; the byte at cmdStart is the number of
                    // commands in this keyframe.
                    short cmdStart = (short) (pos + 2);
                    pos = (short) (cmdStart + 1);
                    byte paramCount = levelData[cmdStart];
                    for (int p = 0; p < paramCount; p++) {
                        short opPos = pos;
                        pos++;
                        // skip the arguments of each command
                        switch (levelData[opPos]) {
                            case 11:
                                pos += 4;
                                continue;
                            case 12:
                                pos += 4;
                                continue;
                            case 13:
                                pos += 5;
                                continue;
                            case 21:
                                pos += 4;
                                continue;
                            case 22:
                                pos++;
                                continue;
                            case 23:
                                pos += 4;
                                continue;
                            case 24:
                                pos += 4;
                                continue;
                            case 31:
                                pos += 4;
                                continue;
                            case 32:
                                pos += 2;
                                continue;
                            case 34:
                                pos += 4;
                                continue;
                            case 35:
                                pos += 6;
                                continue;
                            case 36:
                                pos += 8;
                                continue;
                            case 37:
                                pos += 2;
                                continue;
                            case 38:
                                pos += 4;
                                continue;
                            case 39:
                                pos += 6;
                                continue;
                            case 41:
                                pos += 4;
                                continue;
                            case 42:
                                pos++;
                                continue;
                            case 43:
                                pos += 4;
                                continue;
                            case 44:
                                pos += 4;
                                continue;
                            case 100:
                                pos += 2;
                                continue;
                            case 101:
                                pos += 2;
                                continue;
                            case 102:
                                pos += 3;
                                continue;
                            case 103:
                                pos += 6;
                                continue;
                            case 104:
                                pos += 4;
                                continue;
                            case 105:
                                pos += 2;
                                continue;
                            default:
                                continue;
                        }
                    }
                }
                entryId++;
            }
        }
        entryOffsets2[entryCount] = pos;
    }

    /**
     * Any previous binding is released first, so reloading an entry does not leave an actor
     * holding message 22 without a matching 23. entryFrame starts at -1, so the first updateEntry
     * tick is frame 0. A true enabled sets action bit 2, and false clears it.
     */
    private static void loadEntry(int entry, boolean enabled) {
        unloadEntry(entry);
        actorActive[entry] = true;
        entryFrame[entry] = -1;
        entryScriptStart[entry] = -1;
        entryScriptEnd[entry] = entryOffsets2[entry + 1];
        entryDx[entry] = 0;
        entryDy[entry] = 0;
        // Skips the type and action bytes; for types 2 and 3 the actor id follows.
        int pos = entryOffsets2[entry] + 2;
        switch (entryType[entry]) {
            case 2: {
                short id = readShort(scriptData, pos);
                pos += 2;
                // Every match in enemies2 and then in actors2 gets message 22, but only the last
                // match stays bound in entryActors.
                for (int j = 0; j < enemyCount2; j++) {
                    if (enemies2[j] != null && enemies2[j].id == id) {
                        entryActors[entry] = enemies2[j];
                        enemies2[j].sendMessage(22, -1, -1);
                    }
                }
                for (int j = 0; j < effectCount2; j++) {
                    if (actors2[j] != null && actors2[j].id == id) {
                        entryActors[entry] = actors2[j];
                        actors2[j].sendMessage(22, -1, -1);
                    }
                }
                break;
            }
            case 3: {
                short id = readShort(scriptData, pos);
                pos += 2;
                // A new object owned by this entry, carrying the script id as its third argument.
                // It is not added to any shared list, so only updateEntry drives it.
                actors[entry] = new GameObject((byte) 1, new int[]{0}, (byte) id, 0, 0, -1);
                actors[entry].flags |= 0x10000;
                break;
            }
            default:
                break;
        }
        // Skips the keyframe count, leaving entryScriptPos on the first keyframe's frame number.
        pos += 2;
        entryScriptPos[entry] = pos;
        if (enabled) {
            actionBytes[entry] |= 2;
            return;
        }
        actionBytes[entry] &= ~2;
    }

    /**
     * Marks the entry inactive and sends message 23 to its bound actor. Type 2 actors are also
     * reset to action 0. Both slots are then cleared, and the created actor in actors is dropped
     * without any message.
     */
    private static void unloadEntry(int entry) {
        actorActive[entry] = false;
        GameObject obj;
        if ((obj = entryActors[entry]) != null) {
            obj.sendMessage(23, -1, -1);
            if (obj.type == 2) {
                obj.setAction(0);
            }
        }
        entryActors[entry] = null;
        actors[entry] = null;
    }

    /**
     * When state 110 is current, leaveLevel runs first, then every entry in all sequences is
     * unloaded. The active ones are therefore unloaded twice, which only repeats the clearing.
     */
    public static void unloadAllEntries() {
        if (gameState == 110) {
            leaveLevel();
        }
        for (int i = 0; i < entryCount; i++) {
            unloadEntry(i);
        }
    }

    /**
     * Sound 30 is started before the search, so it plays even when no sequence has this id and
     * false is returned. Only the first sequence whose id matches is started.
     */
    public static boolean tryStartLevel(int levelId) {
        playSound(30);
        for (int i = 0; i < sequenceCount; i++) {
            if (numberTable[i] == levelId) {
                startSequence(i);
                if ((player.flags & 0x80000) != 0 && GameObject.soundPlayer != null) {
                    GameObject.soundPlayer.play(5);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Enters state 110, resets the timer, camera offsets and clip, and moves cameraTarget2 into
     * previousPlayer. It then loads every entry of the sequence with action bit 2 cleared.
     */
    private static void startSequence(int sequence) {
        setCurrentState(110);
        setQueuedState(-1);
        GameObject.timer = -1;
        if (GameObject.mode == 20) {
            GameObject.nextLevel = 0;
        }
        enemyCount = 0;
        hasSave = true;
        int id = (stageId << 8) + sequence + 1;
        for (int i = 0; i < 128 && bitProbs[i] != 0 && !hasSave; i++) {
            if (id == bitProbs[i]) {
                hasSave = true;
            }
        }
        if (!hasSave) {
            int slot;
            for (slot = 0; slot < 128 && bitProbs[slot] != 0; slot++) {
            }
            if (slot < 128) {
                bitProbs[slot] = (short) id;
            }
        }
        animTimer = 0;
        mapWidth = 0;
        clipY = 0;
        clipHeight = 320;
        previousPlayer = cameraTarget2;
        cameraTarget2 = null;
        cameraTarget = null;
        GameObject.offsetX = 0;
        GameObject.offsetY = 0;
        int start = 0;
        // Entries are stored sequence after sequence, so the first entry is the sum of earlier
        // counts; with counts {3, 2, 4}, sequence 2 starts at entry 5.
        for (int k = 0; k < sequence; k++) {
            start += flagBuffer[k];
        }
        activeStart = start;
        activeCount = flagBuffer[sequence];
        for (int k = 0; k < activeCount; k++) {
            loadEntry(activeStart + k, false);
        }
    }

    /**
     * Unknown ids are ignored silently. Unlike tryStartLevel, this loads entries without changing
     * state, camera or activeStart and activeCount.
     */
    public static void loadSequenceById(int id, boolean enabled) {
        for (int i = 0; i < sequenceCount; i++) {
            if (numberTable[i] == id) {
                loadSequence(i, enabled);
                return;
            }
        }
    }

    private static void loadSequence(int index, boolean enabled) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start += flagBuffer[i];
        }
        for (int i = 0; i < flagBuffer[index]; i++) {
            loadEntry(start + i, enabled);
        }
    }

    /**
     * Stops sound 30 and sends message 23 to the player. It then unloads only the current
     * sequence's entries and switches to state 111.
     */
    private static void leaveLevel() {
        stopSound(30);
        player.sendMessage(23, -1, -1);
        for (int i = 0; i < activeCount; i++) {
            unloadEntry(activeStart + i);
        }
        setCurrentState(111);
    }

    /**
     * Advances one entry by one tick and returns true only once its script has run out
     * (entryScriptPos is -1). Bound and owned actors keep thinking and advancing after that.
     * Keyframes match by equality with entryFrame, so their frame numbers must strictly increase
     * or the script stalls.
     */
    private static boolean updateEntry(int entry) {
        if (entryActors[entry] != null) {
            entryActors[entry].think();
            entryActors[entry].advance();
            // Countdowns on the bound actor tick here once per frame while it is driven by a
            // script.
            if (entryActors[entry].type == 3 && entryActors[entry].params[16] > 0) {
                entryActors[entry].params[16]--;
            }
            if (entryActors[entry].type == 17 && entryActors[entry].params[3] > 0) {
                entryActors[entry].params[3]--;
            }
            if (entryActors[entry].type == 2 && GameObject.timer > 0) {
                GameObject.timer--;
            }
        }
        if (actors[entry] != null) {
            actors[entry].think();
            actors[entry].advance();
        }
        if (entryScriptPos[entry] == -1) {
            return true;
        }
        entryFrame[entry]++;
        short arg1 = readShort(scriptData, entryScriptPos[entry]);
        if (entryFrame[entry] == arg1) {
            int pos = entryScriptPos[entry] + 2;
            // Commands run in file order within the keyframe; the count is read unsigned, so up to
            // 255 per keyframe.
            int commandCount = scriptData[pos++] & 0xff;
            for (int c = 0; c < commandCount; c++) {
                int op;
                switch (op = scriptData[pos++] & 0xff) {
                    case 11:
                    {
                        short x = readShort(scriptData, pos);
                        pos += 2;
                        short y = readShort(scriptData, pos);
                        pos += 2;
                        if (gameState == 110) {
                            // Places the camera so its stored position is the negated world point
                            // in 1/256 pixel units; clearing cameraTarget stops updateAll2 from
                            // overriding it.
                            cameraPos.x = -(x << 8);
                            cameraPos.y = -(y << 8);
                            cameraTarget = null;
                        }
                        break;
                    }
                    case 12:
                    {
                        short x = readShort(scriptData, pos);
                        pos += 2;
                        short y = readShort(scriptData, pos);
                        pos += 2;
                        if (gameState == 110) {
                            // Centres the view on the point; with clipWidth 240 and x 400 the left
                            // edge is 280, stored as -(280 << 8) = -71680.
                            int tx = x - clipWidth / 2;
                            int ty = y - clipHeight / 2;
                            cameraPos.x = -(tx << 8);
                            cameraPos.y = -(ty << 8);
                            cameraTarget = null;
                        }
                        break;
                    }
                    case 13:
                        // The first argument byte is skipped; the two shorts become the offset
                        // updateAll2 subtracts when following cameraTarget.
                        pos++;
                        cameraX = readShort(scriptData, pos);
                        pos += 2;
                        cameraY = readShort(scriptData, pos);
                        pos += 2;
                        if (gameState == 110) {
                        }
                        break;
                    case 21: {
                        short x = readShort(scriptData, pos);
                        pos += 2;
                        short y = readShort(scriptData, pos);
                        pos += 2;
                        entryActors[entry].x = x << 8;
                        entryActors[entry].y = y << 8;
                        entryActors[entry].needsSnap = false;
                        break;
                    }
                    case 22:
                    {
                        int frame = scriptData[pos++] & 0xff;
                        // For the player with an active hero, frames 0 to 7 are pairs mapped onto
                        // heroFrameTable columns 0, 2, 3 and 4 of that hero's row. Frame 5, for
                        // example, gives column 3 plus 1. Other frames, and other actors, use the
                        // raw frame.
                        if (entryActors[entry] == player && GameObject.activeHero != null) {
                            if (frame >= 0 && frame <= 1) {
                                player.setFrame(GameObject.heroFrameTable[GameObject.activeHero.params[1]][0] + frame - 0);
                                break;
                            } else if (frame >= 2 && frame <= 3) {
                                player.setFrame(GameObject.heroFrameTable[GameObject.activeHero.params[1]][2] + frame - 2);
                                break;
                            } else if (frame >= 4 && frame <= 5) {
                                player.setFrame(GameObject.heroFrameTable[GameObject.activeHero.params[1]][3] + frame - 4);
                                break;
                            } else if (frame >= 6 && frame <= 7) {
                                player.setFrame(GameObject.heroFrameTable[GameObject.activeHero.params[1]][4] + frame - 6);
                                break;
                            } else {
                                entryActors[entry].setFrame(frame);
                                break;
                            }
                        } else {
                            entryActors[entry].setFrame(frame);
                            break;
                        }
                    }
                    case 23: {
                        int flags = readInt(scriptData, pos);
                        pos += 4;
                        // When bit 0x800000 is in the mask, only 0x40000 is set and the rest of
                        // the mask is ignored; case 24 clears in the same way.
                        if ((flags & 0x800000) != 0) {
                            entryActors[entry].flags |= 0x40000;
                        } else {
                            entryActors[entry].flags |= flags;
                        }
                        break;
                    }
                    case 24: {
                        int flags = readInt(scriptData, pos);
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            entryActors[entry].flags &= ~0x40000;
                        } else {
                            entryActors[entry].flags &= ~flags;
                        }
                        break;
                    }
                    case 31: {
                        // Both shorts are consumed without effect so the read position stays
                        // aligned.
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        sendToActor(arg1b, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        short arg3 = readShort(scriptData, pos);
                        pos += 2;
                        sendToActor(arg1b, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        short arg3 = readShort(scriptData, pos);
                        pos += 2;
                        short arg4 = readShort(scriptData, pos);
                        pos += 2;
                        sendToActor(arg1b, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        handleCommand(arg1b, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        handleCommand(arg1b, arg2, -1);
                        break;
                    }
                    case 39: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        short arg3 = readShort(scriptData, pos);
                        pos += 2;
                        handleCommand(arg1b, arg2, arg3);
                        break;
                    }
                    case 41: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        actors[entry].x = arg1b << 8;
                        actors[entry].y = arg2 << 8;
                        break;
                    }
                    case 42:
                    {
                        int frame = scriptData[pos++] & 0xff;
                        actors[entry].setFrame(frame);
                        break;
                    }
                    case 43:
                    {
                        int flags = readInt(scriptData, pos);
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            actors[entry].flags |= 0x40000;
                        } else {
                            actors[entry].flags |= flags;
                        }
                        break;
                    }
                    case 44: {
                        int flags = readInt(scriptData, pos);
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            actors[entry].flags &= ~0x40000;
                        } else {
                            actors[entry].flags &= ~flags;
                        }
                        break;
                    }
                    case 100: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        // Opcodes 100, 101, 102 and 104 are short forms of handleCommand with a
                        // fixed first argument of 2, 0, 31 or 160.
                        handleCommand(2, arg1b, -1);
                        break;
                    }
                    case 101: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        handleCommand(0, arg1b, -1);
                        break;
                    }
                    case 102: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        // Read as a signed byte, so stored values of 128 and above arrive
                        // negative.
                        short arg2 = (short) scriptData[pos++];
                        handleCommand(31, arg1b, arg2);
                        break;
                    }
                    case 103: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        short arg3 = readShort(scriptData, pos);
                        pos += 2;
                        // Short form of sendToActor with message 40 and two arguments.
                        sendToActor(arg1b, 40, arg2, arg3);
                        break;
                    }
                    case 104: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        short arg2 = readShort(scriptData, pos);
                        pos += 2;
                        handleCommand(160, arg1b, arg2);
                        break;
                    }
                    case 105: {
                        short arg1b = readShort(scriptData, pos);
                        pos += 2;
                        // Sounds are suppressed while inCutscene is set, but the argument is still
                        // consumed.
                        if (!inCutscene) {
                            playSound(arg1b);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Old steps are cleared so nothing moves past a keyframe unless the lookahead below
            // sets new ones. This also applies when the script has just finished.
            entryDx[entry] = 0;
            entryDy[entry] = 0;
            entryScriptStart[entry] = entryScriptPos[entry];
            // Reaching this entry's end offset from entryOffsets2 marks the script finished, which
            // makes later calls return true.
            if (pos >= entryScriptEnd[entry]) {
                entryScriptPos[entry] = -1;
            } else {
                entryScriptPos[entry] = pos;
                int currentFrame = entryFrame[entry];
                short arg1c = readShort(scriptData, pos);
                // look ahead at the next keyframe to compute per-frame movement
                switch (entryType[entry]) {
                    case 1: {
                        // A followed target owns the camera, so no scripted camera step is
                        // computed.
                        if (cameraTarget != null) {
                            break;
                        }
                        if (scriptData[pos + 3] == 11) {
                            int px = readShort(scriptData, pos + 4) << 8;
                            int py = readShort(scriptData, pos + 6) << 8;
                            // Camera values are negated, so the target is -px and the difference
                            // is taken from the current stored value.
                            entryDx[entry] = (-px - cameraPos.x) / (arg1c - currentFrame);
                            entryDy[entry] = (-py - cameraPos.y) / (arg1c - currentFrame);
                        } else if (scriptData[pos + 3] == 12) {
                            int px = readShort(scriptData, pos + 4) - clipWidth / 2 << 8;
                            int py = readShort(scriptData, pos + 6) - clipHeight / 2 << 8;
                            entryDx[entry] = (-px - cameraPos.x) / (arg1c - currentFrame);
                            entryDy[entry] = (-py - cameraPos.y) / (arg1c - currentFrame);
                        }
                        break;
                    }
                    case 2: {
                        if (scriptData[pos + 3] == 21) {
                            int px = readShort(scriptData, pos + 4) << 8;
                            int py = readShort(scriptData, pos + 6) << 8;
                            entryDx[entry] = (px - entryActors[entry].x) / (arg1c - currentFrame);
                            entryDy[entry] = (py - entryActors[entry].y) / (arg1c - currentFrame);
                        }
                        break;
                    }
                    case 3: {
                        if (scriptData[pos + 3] == 41) {
                            int px = readShort(scriptData, pos + 4) << 8;
                            int py = readShort(scriptData, pos + 6) << 8;
                            entryDx[entry] = (px - actors[entry].x) / (arg1c - currentFrame);
                            entryDy[entry] = (py - actors[entry].y) / (arg1c - currentFrame);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } else if ((actionBytes[entry] & 1) != 0) {
            switch (entryType[entry]) {
                case 1: {
                    cameraPos.x += entryDx[entry];
                    cameraPos.y += entryDy[entry];
                    break;
                }
                case 2: {
                    entryActors[entry].x += entryDx[entry];
                    entryActors[entry].y += entryDy[entry];
                    // Cleared on every move, as in opcode 21, whenever the script positions this
                    // actor.
                    entryActors[entry].needsSnap = false;
                    break;
                }
                case 3: {
                    actors[entry].x += entryDx[entry];
                    actors[entry].y += entryDy[entry];
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Updates general objects first, then ticks every active entry of the current sequence.
     * Inactive entries count as finished, so the result is true only when every active script has
     * ended. Camera following runs after the scripts, so a set cameraTarget overrides any scripted
     * camera move in the same tick. enemies2 is advanced last.
     */
    private static boolean updateAll2() {
        updateObjects();
        boolean allDone = true;
        for (int i = 0; i < activeCount; i++) {
            if (actorActive[activeStart + i]) {
                allDone &= updateEntry(activeStart + i);
            }
        }
        if (cameraTarget != null) {
            // Follows the target in the same negated form, shifted by the offset from opcode 13.
            cameraPos.x = -cameraTarget.x - cameraX;
            cameraPos.y = -cameraTarget.y - cameraY;
        }
        for (int i = 0; i < enemyCount2; i++) {
            enemies2[i].advance();
        }
        return allDone;
    }

}
