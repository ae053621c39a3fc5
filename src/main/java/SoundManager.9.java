/*
 * Drives a staged level load and builds the level from a packed record list. updateState runs one
 * step per value of subState. Steps 1 and 4 decide which sprite sets (0 to 38) the stage and its
 * level records need, steps 5 to 11 load the flagged, still missing sets from their resource
 * packs, and steps 12 and 13 pre-render and cache frames. buildLevel walks the same
 * cachedLevelSource records to create GameObjects and file them into the shared static arrays,
 * then settles the player and camera. saveGame packs the current state into extraData, which
 * buildLevel unpacks on its next run when fadeIn is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundManager extends Canvas
  implements Runnable
{
  public static final int dataLength = SoundManager.dataBytes.length;
  public static int centerX = 120;

  public static int scrollX = 0;
  public static int scrollY = 0;
  /**
   * Sprite sets by index: 0 to 38 are switched on by enabledFlags, and 45 is tied to the current
   * value of difficultyLevels[stageIndex].
   */
  public static SpriteFont[] sprites;
  public static int frameCount2;
  private static String versionKey = "MIDlet-Version";
  private static String chukName = "Chuk";
  public static boolean paused = false;
  public static int lastKey = -1;
  public static boolean paused2 = false;
  public static long lastBacklightFlash = -1L;
  public static long startTime;
  public static int animTick = 0;

  public static Image backgroundImage;
  public static Graphics screenGraphics2;
  public static int frameCounter;
  public static int subState;
  public static int[] actionKeyCodes = { 66, 35, 45, 12, 14, 20, 0, 5, 58, 59 };
  public static byte[] compressedData;
  public static int itemCount2;
  public static int[] fieldValues;
  public static int[] cursorStack;
  public static int countdown;
  public static boolean busy;
  public static long lastPlayTime;
  public static boolean audioReady;
  public static byte[] flagBuffer;
  public static int actorCount;
  public static int[] entryFrame;
  public static byte[] entryType;
  public static byte[] actionBytes;
  public static int[] entryScriptStart;
  public static int[] entryScriptPos;
  public static short[] bitProbs;
  public static int count;
  public static final int[] menuItemIds;
  public static long elapsedMs;
  public static long lastSave;
  public static GameObject cameraTarget2;
  public static byte cameraMode;
  public static int camTargetX;
  public static int camTargetY;
  public static boolean cameraActive;
  public static int minCamX;
  public static int minCamY;
  public static int blinkTimer;
  public static int stageIndex;
  public static int mode;
  public static GameObject player;
  public static int colorStep;
  public static int soundStep;
  public static int loadStep;
  public static int scoreStep;
  public static int restoreStep;
  public static int initDone;
  public static final int[] difficultyLevels;
  public static int prevLevel;
  /**
   * Level records read by both updateState step 4 and buildLevel. Each record is a byte count,
   * then little-endian shorts for type, row, x, y, count minus 4 params, an extra-value count, and
   * three shorts per extra value.
   */
  public static byte[] cachedLevelSource;
  /**
   * Measured in pages of 22 columns. buildLevel uses it to place shifted copies of type 0 and 1
   * records.
   */
  public static int pageOffset;
  public static boolean needsRedraw;
  public static int savedX;
  public static int savedY;
  public static int savedDir;
  public static boolean fadeIn;
  public static boolean cacheDirty;
  public static long startTimeMs;
  /**
   * One flag per sprite set 0 to 38. It is cleared and refilled in step 1, then extended in step 4
   * from the level records.
   */
  public static boolean[] enabledFlags;
  public static boolean muted;
  public static int spawnCount;
  /**
   * Highest row key seen so far. A later buildLevel call without clearFirst or forceAll numbers
   * its rows after this value.
   */
  public static int maxRow;
  public static int offsetDelta;
  public static GameObject[] enemies;
  public static GameObject[] bullets;
  public static GameObject[] coins;
  public static GameObject[] items;
  public static GameObject[] effects;
  public static GameObject[] itemList;
  public static GameObject[] enemyList;
  public static GameObject[] effectList;
  public static GameObject[] decorations;
  public static GameObject bossObject;
  public static GameObject[] tileList;
  public static GameObject[] doors;
  public static GameObject exitSprite;
  public static GameObject[] chestList;
  public static GameObject[] pickups;
  public static GameObject exitObject;
  public static GameObject goal;
  public static GameObject checkpoint;
  public static GameObject[] allObjects;
  public static byte[] extraData;
  public static byte difficulty;
  /**
   * Each entry packs a sprite set index in its high 16 bits and a cell in its low 16 bits, or is
   * -1 when unused.
   */
  public static int[] eventTable;
  public static int inputBits;

  /**
   * Runs the single load step selected by subState. Step 0 does nothing, and unknown values fall
   * through without effect. Step 4 must run before steps 5 to 11, because it sets the enabledFlags
   * those steps read and nulls out the sets that will not be used.
   */
  private static void updateState()
  {
    switch (subState)
    {
    case 0:
      return;
    case 1:
      startTimeMs = System.currentTimeMillis();
      stopAllSounds();

      // Starts every stage from a clean set, so flags from the previous stage never keep its
      // sprite sets loaded.
      for (int idx = 0; idx < 39; idx++)
        enabledFlags[idx] = false;
      enabledFlags[8] = true;

      if (difficultyLevels[stageIndex] == 1)
      {
        enabledFlags[0] = true;
        enabledFlags[1] = true;
        enabledFlags[2] = true;
        enabledFlags[5] = true;
      }

      if (difficultyLevels[stageIndex] == 2)
      {
        enabledFlags[4] = true;
        enabledFlags[6] = true;
      }

      if (difficultyLevels[stageIndex] == 0)
      {
        enabledFlags[5] = true;
        enabledFlags[0] = true;
        enabledFlags[1] = true;
        enabledFlags[3] = true;
      }

      enabledFlags[10] = true;
      enabledFlags[11] = true;
      enabledFlags[7] = true;
      enabledFlags[9] = true;
      enabledFlags[21] = true;
      enabledFlags[22] = true;
      enabledFlags[25] = true;

      // Set 45 is reloaded only when the level value differs from prevLevel or the set is missing.
      // prevLevel is updated in step 13, after this load has happened.
      if ((difficultyLevels[stageIndex] != prevLevel) || (sprites[45] == null))
      {
        loadResource("/d10", true);
        sprites[45] = new SpriteFont();
        sprites[45].load(readResource(difficultyLevels[stageIndex]), 0);
        clearResource();
      }

      break;
    case 2:
      loadResource("/d13", false);
      break;
    case 3:
      resetCamera();
      break;
    case 4:
      clearResource();
      initKeyBuffer();

      // params is not zero-filled here, so any entry past a record's own count keeps a value from
      // an earlier record.
      int pos = 0;
      int[] params = new int[22];

      // scan the level records to find which sprite sets are needed
      while (pos < cachedLevelSource.length) {
        int paramCount = cachedLevelSource[(pos++)] & 0xFF;
        short type = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
        int idx = 0;

        // Skips the row, x and y shorts, which only buildLevel needs.
        pos += 6;

        // paramCount includes the four shorts for type, row, x and y. A count of 6 therefore reads
        // two params.
        for (int k = 0; k < paramCount - 4; k++)
          params[(idx++)] = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
        // Each extra value is three shorts, or six bytes. Two extra values mean 12 bytes are
        // skipped, so pos lands on the next record.
        int skip = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8)) * 6;
        pos += skip;

        // Marks the sprite set a record needs. Some types name the set in a param, and the others
        // always need a fixed set.
        switch (type) {
        case 0:
          enabledFlags[params[1]] = true; break;
        case 1:
          enabledFlags[params[1]] = true; break;
        case 21:
          enabledFlags[params[0]] = true; break;
        case 20:
          enabledFlags[33] = true; break;
        case 22:
          enabledFlags[35] = true; break;
        case 23:
          enabledFlags[36] = true; break;
        case 24:
          enabledFlags[37] = true; break;
        case 25:
          enabledFlags[37] = true; break;
        case 26:
          enabledFlags[38] = true; break;
        case 27:
          enabledFlags[38] = true; break;
        case 15:
          enabledFlags[params[0]] = true; break;

        case 16:
          enabledFlags[params[0]] = true; break;

        case 14:
          enabledFlags[params[0]] = true; break;
        case 9:
          enabledFlags[params[0]] = true; break;
        case 12:
          enabledFlags[params[0]] = true; break;
        case 17:
          enabledFlags[params[0]] = true; break;
        case 28:
          enabledFlags[params[0]] = true; break;
        case 29:
          enabledFlags[params[0]] = true; break;
        case 10:
          enabledFlags[params[0]] = true;
          addKeyEvent(params[0], params[3]);
          // A set that is already loaded but lacks the alpha mask for cell params[3] is dropped.
          // Its flag is still set, so the loading step for its index range builds it again.
          if ((sprites[params[0]] != null) && ((sprites[params[0]].alphaMask == null) || (sprites[params[0]].alphaMask[params[3]] == null)))
            sprites[params[0]] = null;
          break;
        }
      }
      // Frees every set 0 to 38 that no flag asks for before the loading steps run. This keeps
      // memory low for the gc call below.
      for (int id = 0; id < 39; id++)
        if (!enabledFlags[id])
          sprites[id] = null;
      System.gc();

      break;
    case 5:
      loadResource("/d3", false);
      // Pack /d3 holds sets 0 to 6 at entries 0 to 6. Entries 7 to 12 hold two remap tables each
      // for sets 5, 1 and 4.
      for (int idx = 0; idx < 7; idx++)
        if ((enabledFlags[idx]) && (sprites[idx] == null)) {
          sprites[idx] = new SpriteFont();

          sprites[idx].load(readResource(idx), 0);
          for (int j = 0; j < sprites[idx].paletteCount; j++)
            sprites[idx].renderFrames(j, 0, -1, -1);
          // Sets 2, 3 and 4 are left out of these two cacheParts calls.
          if ((idx != 2) && (idx != 3) && (idx != 4))
          {
            sprites[idx].cacheParts(42);
            sprites[idx].cacheParts(46);
          }
          // Clears the cache only after all palette frames are rendered and the parts are cached.
          sprites[idx].clearCache();

          if (idx == 5) {
            byte[][] frames = new byte[2][];
            for (int j = 0; j < 2; j++) {
              frames[j] = readResource(7 + j);
            }
            for (int j = 0; j < 2; j++) sprites[5].setRemap(j, frames[j]);
          }
          if (idx == 1) {
            byte[][] frames = new byte[2][];
            for (int j = 0; j < 2; j++) {
              frames[j] = readResource(9 + j);
            }
            for (int j = 0; j < 2; j++) sprites[1].setRemap(j, frames[j]);
          }
          if (idx == 4) {
            byte[][] frames = new byte[2][];
            for (int j = 0; j < 2; j++) {
              frames[j] = readResource(11 + j);
            }
            for (int j = 0; j < 2; j++) sprites[4].setRemap(j, frames[j]);
          }
        }
      clearResource();
      break;
    case 6:
      loadResource("/d4", false);
      // Each pack's entry index is relative. In /d4, entry 0 is set 7, so set 7+idx comes from
      // entry idx. The same pattern maps /d5 to sets 12 to 21, /d6 to 22 to 26, /d7 to 27 to 33
      // and /d8 to 34 to 37.
      for (int idx = 0; idx < 5; idx++)
        if ((enabledFlags[(7 + idx)]) && (sprites[(7 + idx)] == null)) {
          sprites[(7 + idx)] = new SpriteFont();
          sprites[(7 + idx)].load(readResource(idx), 0);
        }
      clearResource();
      break;
    case 7:
      loadResource("/d5", false);
      for (int idx = 0; idx < 10; idx++)
        if ((enabledFlags[(12 + idx)]) && (sprites[(12 + idx)] == null)) {
          sprites[(12 + idx)] = new SpriteFont();
          sprites[(12 + idx)].load(readResource(idx), 0);
        }
      clearResource();
      break;
    case 8:
      loadResource("/d6", false);
      for (int idx = 0; idx < 5; idx++)
        if ((enabledFlags[(22 + idx)]) && (sprites[(22 + idx)] == null)) {
          sprites[(22 + idx)] = new SpriteFont();
          sprites[(22 + idx)].load(readResource(idx), 0);
        }
      clearResource();
      break;
    case 9:
      loadResource("/d7", false);
      for (int idx = 0; idx < 7; idx++)
        if ((enabledFlags[(27 + idx)]) && (sprites[(27 + idx)] == null)) {
          sprites[(27 + idx)] = new SpriteFont();
          sprites[(27 + idx)].load(readResource(idx), 0);
        }
      clearResource();
      break;
    case 10:
      loadResource("/d8", false);
      for (int idx = 0; idx < 4; idx++)
        if ((enabledFlags[(34 + idx)]) && (sprites[(34 + idx)] == null)) {
          sprites[(34 + idx)] = new SpriteFont();
          sprites[(34 + idx)].load(readResource(idx), 0);
        }
      clearResource();
      break;
    case 11:
      loadResource("/d9", false);
      // /d9 holds only set 38, at entry 0.
      for (int idx = 0; idx < 1; idx++) {
        if ((enabledFlags[38]) && (sprites[38] == null)) {
          sprites[38] = new SpriteFont();
          sprites[38].load(readResource(idx), 0);
        }
      }
      clearResource();
      break;
    case 12:
      for (int idx = 0; idx < enabledFlags.length; idx++) {
        if (enabledFlags[idx]) for (int j = 0; j < eventTable.length; j++) {
            if (eventTable[j] != -1)
            {
              // high 16 bits: sprite set, low 16 bits: cell
              if ((eventTable[j] & 0xFFFF0000) >> 16 == idx) {
                sprites[idx].cacheCell(eventTable[j] & 0xFFFF);
              }
            }
        }
      }
      if (sprites[26] != null) {
        sprites[26].cacheParts(3);
        sprites[26].cacheParts(5);
        sprites[26].cacheParts(7);
      }

      // Pre-renders every palette of each loaded set that still holds compressed data. It leaves
      // out set 0, set 9 and the sets isNotExcluded rejects, then clears the cache.
      for (int idx = 1; idx < 39; idx++) {
        if ((sprites[idx] != null) && (sprites[idx].compressedData != null) && (isNotExcluded(idx)) && (idx != 9)) {
          for (int j = 0; j < sprites[idx].paletteCount; j++)
            sprites[idx].renderFrames(j, 0, -1, -1);
          sprites[idx].clearCache();
        }
      }
      System.gc();

      break;
    case 13:
      // Renders set 45 once per level change and records the level in prevLevel, so step 1 skips
      // reloading it next time the level is the same.
      if (difficultyLevels[stageIndex] != prevLevel) {
        if (isNotExcluded(45)) {
          sprites[45].renderFrames(0, 0, -1, -1);
          sprites[45].clearCache();
        }
        prevLevel = difficultyLevels[stageIndex];
      }
      System.gc();
      break;
    case 14:
      // muted ends up true exactly when no saved state is pending in fadeIn. It then picks
      // setCurrentState(1) over restoreState in step 15.
      muted = !fadeIn;
      updateCamera();
      break;
    case 15:
      System.currentTimeMillis();
      long timestamp = 0L;
      // With no input bits, subState is stepped back by one and the rest of this step is skipped.
      if (inputBits == 0)
      {
        subState -= 1;
        return;
      }
      prepareState(4);
      enterState(4);
      if (stageIndex != mode)
      {
        mode = stageIndex;
      }

      if (muted)
        setCurrentState(1);
      else {
        restoreState();
      }
      initDone = 1;
      break;
    }
  }

  /**
   * Creates the level's objects from cachedLevelSource. forceAll skips player setup and one-off
   * records, and if inView is also set, type 0 and 1 records are added a second time. pageIndex
   * shifts every x by 22 columns per page. clearFirst empties the world first. Both clearFirst and
   * forceAll restart row numbering at 0.
   */
  private static void buildLevel(boolean forceAll, boolean inView, int pageIndex, boolean clearFirst)
  {
    int pos = 0;
    spawnCount = 0;

    int[] params = new int[22];
    int[] extra = new int[60];

    if (clearFirst)
      clearAll();
    if ((clearFirst) || (forceAll))
      maxRow = 0;
    // Rows of this build are offset by the maximum reached before it. After a build that reached
    // maxRow 12, rawRow 3 becomes rowKey 15.
    offsetDelta = maxRow;

    // The rectangle table filled by type 5 records restarts at slot 0 on every build.
    GameObject.slotIndex = 0;
    stopSnow(true);
    GameObject.updatePending = false;

    // each record: param count, type, row, x, y, params, then triples of extra values
    while (pos < cachedLevelSource.length)
    {
      int paramCount = cachedLevelSource[(pos++)] & 0xFF;
      short type = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
      int idx = 0;
      short rawRow = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
      // The short cast wraps any sum past 32767 to a negative value.
      short rowKey = (short)(rawRow + offsetDelta);
      short localX = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
      short posY = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));

      if (maxRow < rowKey) {
        maxRow = rowKey;
      }
      // With pageIndex 2 and localX 5, globalX is 49.
      short globalX = (short)(localX + pageIndex * 22);

      for (int j = 0; j < paramCount - 4; j++) {
        params[(idx++)] = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
      }

      // Zero-fills the params this record does not supply, so GameObject constructors never see
      // stale values from earlier records.
      while (idx < 22) {
        params[idx++] = 0;
      }
      int extraCount = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));

      // At most 60 values fit in extra, so a record may carry up to 20 triples.
      for (int j = 0; j < extraCount * 3; j++) {
        extra[j] = (short)((cachedLevelSource[pos++] & 0xFF) + ((cachedLevelSource[pos++] & 0xFF) << 8));
      }
      switch (type)
      {
      case 0:
        if (!forceAll) {
          // A params[2] below zero means no effect is added. This holds for a raw short of 0xFFFF,
          // which reads as -1.
          if (params[2] >= 0) {
            addEffect(params[0], params[1], params[2], globalX, posY);
          }
        }
        else if (inView)
        {
          if (params[2] >= 0) {
            addEffect(params[0], params[1], params[2], globalX, posY);
          }
          // The copy is shifted left by pageOffset pages. With pageOffset 1, an object at globalX
          // 30 is also added at 8.
          if ((globalX >= pageOffset * 22) && (params[2] >= 0)) {
            addEffect(params[0], params[1], params[2], globalX - pageOffset * 22, posY);
          }
        }
        continue;
      case 1:
        if (!forceAll) {
          addParticle(globalX, posY, rowKey, params);
        }
        else if (inView) {
          addParticle(globalX, posY, rowKey, params);
          if (globalX >= pageOffset * 22) {
            addParticle(globalX - pageOffset * 22, posY, rowKey, params);
          }
        }
        continue;
      case 2:
        if (!forceAll) {
          // The level value selects the player setup. Value 2 also creates and registers a
          // companion object, while values 1 and 0 leave none and differ only in the player's
          // stateValue.
          if (difficultyLevels[stageIndex] == 1)
          {
            player = new GameObject((byte)2, new int[] { 0 }, 5, 0, 0, rowKey);
            GameObject.specialObject = null;
            player.stateValue = 0;
          }
          else if (difficultyLevels[stageIndex] == 2)
          {
            player = new GameObject((byte)2, new int[] { 0 }, 6, 0, 0, rowKey);
            GameObject.specialObject = new GameObject((byte)14, new int[] { 2, 0, -1, 50 }, 25, globalX, posY, ++GameObject.nextId);
            addObject(GameObject.specialObject);
            addToArray(GameObject.specialObject, effects);
            GameObject.specialObject.flags |= 262144;
            player.stateValue = 0;
          }
          else if (difficultyLevels[stageIndex] == 0)
          {
            player = new GameObject((byte)2, new int[] { 0 }, 5, 0, 0, rowKey);
            GameObject.specialObject = null;
            player.stateValue = 1;
          }
          GameObject.focusObject = player;
          GameObject.currentAction = GameObject.defaultAction;

          GameObject.pendingObject = GameObject.specialObject;
          player.setState(0);
          addObject(player);

          GameObject.pendingRef = player.getSlot(0, 0);
          GameObject.selectedIndex = 0;
          GameObject.frameLimit = 0;

          player.animFrames = null;
          player.childSprites = null;
          GameObject.lastRef = null;
          GameObject.tempRef = null;
          GameObject.headRef = null;
          GameObject.tailRef = new GameObject((byte)17, new int[] { 10, 37, 7, 0, -1 }, 10, 0, 0, ++GameObject.nextId);
          GameObject.tailRef.flags |= 262144;
          addWithPriority(GameObject.tailRef, (byte)7);

          // Positions are fixed point with 8 fractional bits, so column 10 is stored as 2560.
          player.fixedX = (globalX << 8);
          player.fixedY = (posY << 8);
          player.setDirection(params[0]);
          GameObject.score = params[1];

          if (GameObject.phase == 3)
            player.facing = 1;
          else
            player.facing = 0;
          centerOn(player);
        }
        continue;
      case 3:
        GameObject go;
        addToArray(go = new GameObject((byte)3, params, params[2], globalX, posY, rowKey), enemies);
        go.setLayer(5);
        addObject(go);
        spawnCount += 1;
        continue;
      case 4:
        addObject(go = new GameObject((byte)4, params, 11, globalX, posY, rowKey));
        addToArray(go, effectList);
        continue;
      case 5:
        GameObject.typeIds[GameObject.slotIndex] = rowKey;
        GameObject.xTable[GameObject.slotIndex] = (globalX << 8);
        GameObject.yTable[GameObject.slotIndex] = (posY << 8);
        // Addition binds tighter than the shift, so x 10 with width 4 gives (10+4)<<8 = 3584.
        GameObject.xEnd[GameObject.slotIndex] = (globalX + params[0] << 8);
        GameObject.yEnd[GameObject.slotIndex] = (posY + params[1] << 8);
        GameObject.slotIndex += 1;
        continue;
      case 6:
        addWithPriority(go = new GameObject((byte)5, params, 10, globalX, posY, rowKey), (byte)7);

        continue;
      case 7:
        addToArray(go = new GameObject((byte)6, params, params[2], globalX, posY, rowKey), bullets);
        addObject(go);
        // Unlike type 3, which counts one, this record adds the count held in the new object's
        // stats[18].
        spawnCount += go.stats[18];
        continue;
      case 8:
        addWithPriority(go = new GameObject((byte)7, params, -1, globalX, posY, rowKey), (byte)2);

        continue;
      case 9:
        addObject(go = new GameObject((byte)8, params, params[0], globalX, posY, rowKey));

        continue;
      case 10:
        addObject(go = new GameObject((byte)10, params, params[0], globalX, posY, rowKey));
        addToArray(go, coins);

        continue;
      case 11:
        // One-off records of this type are only created on a build that is not forceAll.
        if (!forceAll) {
          addTemp(new GameObject((byte)11, params, -1, globalX, posY, rowKey));
        }
        continue;
      case 12:
        addObject(go = new GameObject((byte)12, params, params[0], globalX, posY, rowKey));
        addToArray(go, items);

        continue;
      case 13:
        addObject(go = new GameObject((byte)14, params, 25, globalX, posY, rowKey));
        addToArray(go, effects);

        continue;
      case 14:
        addObject(go = new GameObject((byte)15, params, params[0], globalX, posY, rowKey));
        addToArray(go, itemList);

        continue;
      case 15:
        addWithPriority(go = new GameObject((byte)16, params, params[0], globalX, posY, rowKey), (byte)go.stats[9]);

        addToArray(go, enemyList);

        continue;
      case 16:
        addWithPriority(go = new GameObject((byte)17, params, params[0], globalX, posY, rowKey), (byte)params[2]);

        continue;
      case 17:
        addObject(go = new GameObject((byte)18, params, params[0], globalX, posY, rowKey));

        continue;
      case 18:
        addObject(go = new GameObject((byte)19, params, 25, globalX, posY, rowKey));
        addToArray(go, decorations);

        continue;
      case 19:
        addObject(go = new GameObject((byte)20, params, 25, globalX, posY, rowKey));

        continue;
      case 20:
        addObject(go = new GameObject((byte)21, params, 33, globalX, posY, rowKey));
        bossObject = go;
        continue;
      case 21:
        addObject(go = new GameObject((byte)22, params, params[0], globalX, posY, rowKey));
        addToArray(go, tileList);

        continue;
      case 22:
        addObject(go = new GameObject((byte)23, params, 35, globalX, posY, rowKey));
        addToArray(go, doors);

        continue;
      case 23:
        addObject(go = new GameObject((byte)24, params, 36, globalX, posY, rowKey));
        exitSprite = go;
        continue;
      case 24:
        addObject(go = new GameObject((byte)25, params, 37, globalX, posY, rowKey));
        addToArray(go, chestList);

        continue;
      case 25:
        addObject(go = new GameObject((byte)26, params, 37, globalX, posY, rowKey));
        addToArray(go, pickups);

        continue;
      case 26:
        addObject(go = new GameObject((byte)27, params, 38, globalX, posY, rowKey));
        exitObject = go;
        continue;
      case 27:
        addObject(go = new GameObject((byte)28, params, 38, globalX, posY, rowKey));
        continue;
      case 28:
        addObject(go = new GameObject((byte)30, params, params[0], globalX, posY, rowKey));
        goal = go;
        continue;
      case 29:
        addObject(go = new GameObject((byte)31, params, params[0], globalX, posY, rowKey));
        checkpoint = go;
        continue;
      // Types 100 to 109 become static objects of the same type. Any type not listed is read and
      // then ignored.
      case 100:
        addStatic(new GameObject((byte)100, params, -1, globalX, posY, rowKey));
        continue;
      case 101:
        addStatic(new GameObject((byte)101, params, -1, globalX, posY, rowKey));
        continue;
      case 102:
        addStatic(new GameObject((byte)102, params, -1, globalX, posY, rowKey));
        continue;
      case 103:
        addStatic(new GameObject((byte)103, params, -1, globalX, posY, rowKey));
        continue;
      case 104:
        addStatic(new GameObject((byte)104, params, -1, globalX, posY, rowKey));
        continue;
      case 105:
        addStatic(new GameObject((byte)105, params, -1, globalX, posY, rowKey));
        continue;
      case 106:
        addStatic(new GameObject((byte)106, params, -1, globalX, posY, rowKey));
        continue;
      case 107:
        addStatic(new GameObject((byte)107, params, -1, globalX, posY, rowKey));
        continue;
      case 108:
        addStatic(new GameObject((byte)108, params, -1, globalX, posY, rowKey));
        continue;
      case 109:
        addStatic(new GameObject((byte)109, params, -1, globalX, posY, rowKey));
      }

    }

    // Restores the state packed by saveGame. needsRedraw is cleared first, so the saved player
    // position below is not applied on top of it.
    if (fadeIn) {
      unpackState(extraData);
      needsRedraw = false;
      restoreScores();
    }

    // Only the first 706 slots of allObjects are updated. Empty slots are skipped, and
    // buildCellIndex runs after every object has been updated.
    for (int i = 0; i < 706; i++) {
      GameObject go;
      if ((go = allObjects[i]) == null) {
        continue;
      }
      go.update();
    }buildCellIndex();

    // fadeIn is cleared so the saved state is unpacked only once.
    fadeIn = false;

    if (!forceAll) {
      player.resetState();
      centerOn(player);
    }
    // Puts the player back at the saved position and direction, then centers the view on it again.
    if (needsRedraw) {
      player.fixedX = savedX;
      player.fixedY = savedY;
      player.setDirection(savedDir);

      needsRedraw = false;
      centerOn(player);
    }

    // A pending save is written once, after the level is built, and the flag is then cleared.
    if (cacheDirty) {
      saveGame();
      cacheDirty = false;
    }

    // On a full build the camera follows the player again, with its mode and target offsets reset
    // to 0.
    if (!forceAll) {
      cameraTarget2 = player;
      cameraMode = 0;
      camTargetX = 0;
      camTargetY = 0;
    }
  }

  /**
   * Stores stageIndex narrowed to a byte, so values above 127 wrap to negative. It then packs the
   * world into extraData, which buildLevel unpacks when fadeIn is set, and saves the scores.
   */
  public static void saveGame()
  {
    difficulty = ((byte)stageIndex);
    extraData = packState();
    saveScores();
  }

}
