/*
 * Keeps the game's objects in fixed-size pools and draws each frame in depth order, with positions
 * in fixed point that has 8 fractional bits. New objects go into a list ordered by priority. While
 * updateObjects runs they are queued instead and added once the pass ends. Removed objects are
 * marked with type 0 and dropped during the update pass. renderObjects then sorts that list by a
 * packed key and draws it mixed with depth-sorted tiles. All state is static and shared, and
 * clearAll empties every pool and counter between stages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Manages game objects, their rendering and the lists that hold them.
public final class SoundManager extends Canvas implements Runnable {

  public static int halfWidth = 120;
  public static int halfHeight = 160;
  public static int canvasWidth;
  public static int canvasHeight;
  public static Sprite[] sprites;
  public static Sprite overlaySprite;
  public static int frameCount;
  private static String playerName = "Chuk";
  public static int phase;
  public static boolean paused = false;
  public static int selection = -1;
  public static boolean loading = false;
  public static boolean gameOver = false;
  public static long lastTime = -1L;
  public static Image bufferImage;
  public static int[] valueTable = {66, 35, 45, 12, 14, 20, 0, 5, 58, 59};
  public static boolean resetPending;
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int viewLayer;
  public static GameObject bonusSprite;
  public static int stage;
  public static int levelIndex;
  public static GameObject player;
  public static GameObject cameraPos;
  public static int clipX;
  public static int clipY;
  public static final int[] difficultyLevels;
  public static final int[][] flagTable;
  public static int menuState;
  public static GameObject player2;
  public static GameObject menuCursorB;
  public static GameObject enemySprite;
  public static GameObject[] enemies;
  public static GameObject[] bullets;
  public static GameObject[] tableEntries;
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
  public static int[] sortKeys;
  public static GameObject[] enemies2;
  public static int enemyCount2;
  public static GameObject[] blocks;
  public static int itemCount;
  public static int deferredCount;
  public static GameObject[] deferredObjects;
  public static int tempCount;
  public static GameObject[] tempObjects;
  public static GameObject[] allObjects;
  public static boolean deferring;
  public static int[] sortOrder;
  public static int effectCount;
  public static int effectCount2;
  public static byte[] effectTypes;
  public static short[] effectSlots;
  public static byte[] effectFlags;
  public static short[] effectXs;
  public static short[] effectYs;
  public static GameObject[] actors2;
  public static int[] cellCounts;
  public static short[][] cellLists;
  public static short[] overlayTiles;

  /**
   * Shifts player2's fixed-point position by the camera and reference point, then by the clip
   * offset. For x = 2560, camera 512 and refX 256, the result is (2816 >> 8) + clipX = 11 + clipX.
   * It then plays sounds keyed to frames counted from spriteOffset.
   */
  private static void drawPlayer2(Graphics g) {
    int x =((player2.x + cameraPos.x) - player2.refX >> 8) + clipX;
    int y =((player2.y + cameraPos.y) - player2.refY >> 8) + clipY;
    if(menuState == 4)
    {
      x +=34;
      y -=115; 
    }
   
    // Difficulty 2 selects sheet 6 and any other value sheet 5. The mask clears bit 0x10000, the
    // same flag addParticle sets on its actors.
    if(difficultyLevels[levelIndex] == 2)
    {
      sprites[6].draw(g, player2.frame, player2.animation, x, y, player2.flags & 0xfffeffff); 
    }
    else
    {
       sprites[5].draw(g, player2.frame, player2.animation, x, y, player2.flags & 0xfffeffff); 
    }
    if((player2.frame == 41 +player2.spriteOffset && player2.animation == 0) || (player2.frame == 63 + player2.spriteOffset && player2.animation == 0) ||  (player2.frame == 31+ player2.spriteOffset && player2.animation == 0) || (player2.frame == 19+ player2.spriteOffset && player2.animation == 0) || (player2.frame == 53+ player2.spriteOffset && player2.animation == 0) || (player2.frame == 55+ player2.spriteOffset && player2.animation == 0) || (player2.frame == 65+ player2.spriteOffset && player2.animation == 4) || (player2.frame == 201+ player2.spriteOffset && player2.animation == 1))
    {
    	// This sound plays only while prevAnim differs from animation. When they match, the frame
    	// can be held without the sound starting again.
    	if(player2.prevAnim != player2.animation)
      {
    		SoundManager.playSound(13);
      }
    }
    if(player2.frame == 171 +player2.spriteOffset && player2.animation == 1)
    {
    	if(player2.prevAnim != player2.animation)
      {
    		SoundManager.playSound(8);
      }
    }
    // No prevAnim guard here, so on every call while this frame shows, sound 13 is stopped and
    // sound 4 is started.
    if(player2.frame == 65 +player2.spriteOffset && player2.animation == 7)
    {
    	SoundManager.stopSound(13);
    	SoundManager.playSound(4);
     
    }
    // Unlike the later checks, these frames play sound 4 on every call, with no check on prevAnim.
    if((player2.frame == 57 + player2.spriteOffset && player2.animation == 1 && difficultyLevels[levelIndex] != 2) || (player2.frame == 59 + player2.spriteOffset && player2.animation == 6 && difficultyLevels[levelIndex] != 2))
    {
      
    		SoundManager.playSound(4);
    	} 
    
    if(player2.frame == 59 +player2.spriteOffset  && player2.animation == 0 && difficultyLevels[levelIndex] == 2)
    {
      SoundManager.playSound(4);
    }
    if(player2.frame == 61 + player2.spriteOffset && player2.animation == 1)
    {
      if(player2.prevAnim != player2.animation  && difficultyLevels[levelIndex] != 2)
      {
        SoundManager.playSound(4);
      }
    }
    if(player2.frame == 57 + player2.spriteOffset && player2.animation == 0)
    {
      if(player2.prevAnim != player2.animation  && difficultyLevels[levelIndex] == 2)
      {
        SoundManager.playSound(6);
      }
    }

    drawLabel(g, x, y + 1);
  }

  private static void drawEnemySprite(Graphics g)
  {
    int x = ((enemySprite.x + cameraPos.x) - enemySprite.refX >> 8) + clipX;
    int y = ((enemySprite.y + cameraPos.y) - enemySprite.refY >> 8) + clipY;
  
  
  sprites[34].draw(g, enemySprite.frame, enemySprite.animation, x, y, enemySprite.flags & 0xfffeffff);
   
   
    drawLabel(g, x, y - 20);
  }

  private static void drawMenuCursorB(Graphics g)
  {
    int x = (menuCursorB.x + cameraPos.x >> 8) + clipX + 31;
    int y = (menuCursorB.y + cameraPos.y >> 8) + clipY;
    sprites[10].draw(g, menuCursorB.frame, menuCursorB.animation, x, y, menuCursorB.flags & 0xfffeffff);
  }

  /**
   * Always draws frame 0 of sheet 7 at the given point. The last setFrame call sets the sheet's
   * frame to 2.
   */
  private static void drawLabel(Graphics g, int x, int y) {
    sprites[7].setFrame(difficultyLevels[levelIndex]);
    sprites[7].setFrame(2);
    sprites[7].drawFrame(g, 0, x, y, 0);
  }

  /**
   * Column 16 of the row decides the answer. Value 2 means always available, 0 means only at
   * difficulty 2, and 1 means never at difficulty 2. Any other value means available.
   */
  private static boolean isAvailableFor(int index)
  {
  
    if(flagTable[index][16] == 2)
    {
      return true;
    }
    else if(flagTable[index][16] == 0 && difficultyLevels[levelIndex] != 2){
      return false;
    }
    else if (flagTable[index][16] == 1 && difficultyLevels[levelIndex] == 2)
    {
      return false;
    }
    return true;
  }

  /**
   * Linear search over all 706 registry slots, skipping nulls. Returns the first slot with a
   * matching id, or -1.
   */
  public static int findInAll(int id) {
    for (int i = 0; i < 706; i++) {
      if (allObjects[i] != null && allObjects[i].id == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Searches only the first tempCount entries, so slots past the count are never matched.
   */
  public static int findInTemp(int id) {
    for (int i = 0; i < tempCount; i++) {
      if (tempObjects[i] != null && tempObjects[i].id == id) {
        return i;
      }
    }
    return -1;
  }

  public static int findInItems(int id) {
    for (int i = 0; i < items.length; i++) {
      if (items[i] != null && items[i].id == id) {
        return i;
      }
    }
    return -1;
  }

  public static void addObject(GameObject obj) {
    addWithPriority(obj, (byte) 6);
  }

  /**
   * The priority is stored on the object before any branch, so a deferred object keeps it until
   * the update pass replays it.
   */
  public static void addWithPriority(GameObject obj, byte priority) {
    obj.priority = priority;
    // While objects are being updated, additions are queued and applied afterwards
    if (deferring) {
      // When the queue is full at 112, or the list is full at 450 below, the object is dropped
      // without notice.
      if (deferredCount == 112) {
        return;
      }
      deferredObjects[(deferredCount++)] = obj;
      return;
    }
    if (enemyCount2 == 450) {
      return;
    }
    // Takes the first free registry slot. If all 706 are taken, the object still joins the ordered
    // list but findInAll cannot find it.
    for (int i = 0; i < 706; i++) {
      if (allObjects[i] == null) {
        allObjects[i] =  obj;
        break;
      }
    }
    // Insert keeping the list ordered by priority
    int insertAt = enemyCount2;
    // Walks back only past strictly higher priorities, so equal priorities keep insertion order.
    // With priorities [2,6,6,7], adding a 6 stops at index 3. The 7 shifts to index 4 and the new
    // object lands before it.
    while ((insertAt > 0) && enemies2[(insertAt - 1)].priority > priority)
    {
      insertAt--;
    }
    for (int j = enemyCount2; j > insertAt; j--) {
      enemies2[j] = enemies2[(j - 1)];
    }
    enemies2[insertAt] = obj;
    enemyCount2++;
    // The depth permutation is reset to identity because the old indices no longer match the
    // shifted list.
    for (int i = 0; i < enemyCount2; i++) {
      sortOrder[i] = i;
    }
  }

  private static void addTemp(GameObject obj) {
    if (tempCount == 20) {
      return;
    }
    tempObjects[tempCount] = obj;
    tempCount++;
  }

  /**
   * Registers the object in allObjects and appends it to blocks, which is updated and drawn every
   * frame ahead of the sorted list. The cap is 256.
   */
  private static void addStatic(GameObject obj) {
    if (itemCount == 256) {
      return;
    }
    for (int i = 0; i < 706; i++) {
      if (allObjects[i] == null) {
        allObjects[i] = obj;
        break;
      }
    }
    blocks[itemCount] = obj;
    itemCount++;
  }

  /**
   * Reuses the first slot that is null or holds a dead type-0 object. If none is free, the object
   * is not stored.
   */
  public static void addToArray(GameObject obj, GameObject[] objs)
  {
    for (int i = 0; i < objs.length; i++) {
      if ((objs[i] == null) || (objs[i].type == 0)) {
        objs[i] = obj;
        return;
      }
    }

  }

  /**
   * Dead type-0 entries never match, even if their id is equal.
   */
  public static int findIndexById(int id, GameObject[] objs)
  {
    for (int i = 0; i < objs.length; i++) {
      if ((objs[i] != null) && (objs[i].type != 0) && (objs[i].id == id)) {
        return i;
      }
    }
    return -1;
  }

  private static void updateObjects() {
    int removedCount = 0;
    // From here until the flag is cleared, addWithPriority queues objects. Spawns during this pass
    // therefore cannot shift the list being walked.
    deferring = true;
    for (int i = 0; i < enemyCount2; i++) {
      GameObject obj;
      // The player is skipped because it moves later through applyMovement and is never removed
      // here.
      if ((obj = enemies2[i]) == player || obj == null) {
        continue;
      }
      // Type 0 marks an object for removal. It is freed from the registry and leaves a null gap,
      // which is filled in after the loop.
      if (obj.type == 0) {
        for (int j = 0; j < 706; j++) {
          if (allObjects[j] == obj) {
            allObjects[j] = null;
            break;
          }
        }
        enemies2[i] = null;
        removedCount++;
      } else {
        obj.update();
      }

    }
    for (int i = 0; i < effectCount2; i++) {
      actors2[i].update();
    }
    // The position before the move is saved so later code can compare the old and new positions.
    player.prevX = player.x;
    player.prevY = player.y;
    player.applyMovement();
    for (int i = 0; i < enemies.length; i++) {
      int[] bounds;
      // Only type-3 enemies on one of five frames, counted from spriteOffset, spawn an object. The
      // frame must have just changed animation, and their bounds must pass checkBounds.
      if ((enemies[i] == null) || (enemies[i].type != 3) || ((enemies[i].frame != enemies[i].spriteOffset + 16) && (enemies[i].frame != enemies[i].spriteOffset + 18) && (enemies[i].frame != enemies[i].spriteOffset + 22) && (enemies[i].frame != enemies[i].spriteOffset + 30) && (enemies[i].frame != enemies[i].spriteOffset + 48)) || !GameObject.checkBounds(bounds = enemies[i].getBounds())
        || (enemies[i].prevAnim == enemies[i].animation)) {
        continue;
      }
      GameObject obj;
      // The spawned type-13 object goes through addObject, so it is queued now and inserted after
      // the pass. Its x is the left bound when spriteOffset is 1 and the right bound otherwise.
      addObject(obj = new GameObject((byte) 13, new int[]{3, (enemies[i].y >> 8) - bounds[1], 0}, 22, enemies[i].spriteOffset == 1 ? bounds[0] : bounds[2], (enemies[i].y >> 8) + 1, ++GameObject.nextId));
    }
    if (removedCount > 0)
    {
      // Compact the list by moving later entries into the gaps
      int write = 0;
      for (int i = 0; i < enemyCount2; i++) {
        if (enemies2[i] == null) {
          if (write <= i) {
            write = i + 1;
          }
          while ((write < enemyCount2) && (enemies2[write] == null)) {
            write++;
          }
          if (write == enemyCount2) {
            break;
          }
          enemies2[i] = enemies2[write];
          enemies2[write] = null;
        }

      }

      enemyCount2 -= removedCount;
      for (int i = 0; i < enemyCount2; i++) {
        sortOrder[i] = i;
      }

    }

    for (int i = 0; i < itemCount; i++) {
      blocks[i].update();
    }
    deferring = false;
    // Queued objects are replayed in arrival order with their stored priority. Because deferring
    // is now false, they go straight into the list.
    for (int i = 0; i < deferredCount; i++) {
      addWithPriority(deferredObjects[i], deferredObjects[i].priority);
    }
    deferredCount = 0;
  }

  private static void renderObjects(Graphics g) {
    for (int i = 0; i < enemyCount2; i++) {
      sortOrder[i] = i;
    }
    // Sort key packs priority, y, negated x and the low byte of the id
    for (int i = 0; i < enemyCount2; i++) {
      // Priority sits in the top bits, then the screen row, then the negated pixel column, then
      // the low byte of the id. Lower priority therefore draws first, and within a priority
      // smaller y draws first. At the same y, larger x draws first.
      sortKeys[i] = ((enemies2[i].priority << 28) + (enemies2[i].y >> 8 << 18) + ((-enemies2[i].x >> 8) << 8) + (enemies2[i].id & 0xFF));
    }

    // With an empty list this is sortByKey(0, -1), and no loop or recursion runs.
    sortByKey(0, enemyCount2 - 1);

    for (int i = 0; i < itemCount; i++) {
      blocks[i].render(g);
    }

    for (int i = 0; i < effectCount2; i++) {
      // Particles given priority 2 by addParticle draw here, beneath every sorted object.
      if(actors2[i].priority <= 2)
      {
        actors2[i].render(g);
      }
    }
    short[] order = cellLists[0];
    int limit = cellCounts[0];
    int p = 0;
    for (int i = 0; i < enemyCount2; i++) {
      int idx = sortOrder[i];
      GameObject obj = enemies2[idx];
      // Tiles come from cellLists[0] and are drawn in their stored order. Each tile is drawn just
      // before the first object of priority 6 or more whose y is at or below the tile's y,
      // converted to fixed point. Objects below priority 6 never pull tiles in front of
      // themselves.
      while ((p < limit) && (effectYs[order[p]] << 8 <= obj.y) && obj.priority >= 6) {
        drawTile(g, order[p]);
        p++;
      }
      if (obj.isVisible(1)) {
        obj.render(g);
      }
    }
    

    // Tiles not yet drawn go on top of every object, and then the overlay tiles counted in
    // cellCounts[1].
    for (; p < limit; p++) {
      drawTile(g, order[p]);
    }

    int extra = cellCounts[1];
    for (int i = 0; i < extra; i++) {
      drawTile(g, overlayTiles[i]);
    }
    renderEffects(g);
  }

  private static void renderEffects(Graphics g) {
    // The overlay draw mode is set once before this loop. Every renderParams call here draws with
    // mode 2.
    overlaySprite.drawMode = 2;
    for (int i = 0; i < enemyCount2; i++) {
      GameObject obj;
      if ((obj = enemies2[i]) == null || obj.active == 0) {
        continue;
      }
      // Each object type keeps its overlay position and frame at fixed params indices. A type
      // draws its overlay only while the counter index checked for it is positive.
      if ((obj.type == 3) && (obj.params[16] > 0)) {
        obj.renderParams(g, obj.params[15], obj.params[17], obj.params[18]);
      }
      if ((obj.type == 17) && (obj.params[3] > 0)) {
        obj.renderParams(g, obj.params[0], obj.params[1], obj.params[2]);
      }
      if ((obj.type == 27) && (obj.params[16] > 0)) {
        obj.renderParams(g, obj.params[15], obj.params[3], obj.params[4]);
      }
      // Type 31 overlays are suppressed entirely while bonusSprite is set.
      if ((bonusSprite == null) && (obj.type == 31) && (obj.params[0] != 1) && (obj.params[10] > 0)) {
        obj.renderParams(g, obj.params[11], obj.params[12], obj.params[13]);
      }
    }
    if (GameObject.hudCount > 0) {
      player.renderParams(g, GameObject.hudX, GameObject.hudY, GameObject.hudFrame);
    }
  }

  /**
   * Fixed pools are nulled in full, but counted lists only up to their counts. The counters are
   * reset last because the loops above read them as bounds.
   */
  private static void clearAll()
  {
    for (int i = 0; i < enemies.length; i++) {
      enemies[i] = null;
    }

    for (int i = 0; i < bullets.length; i++) {
      bullets[i] = null;
    }

    for (int i = 0; i < tableEntries.length; i++) {
      tableEntries[i] = null;
    }

    for (int i = 0; i < coins.length; i++) {
      coins[i] = null;
    }

    for (int i = 0; i < items.length; i++) {
      items[i] = null;
    }

    for (int i = 0; i < tempObjects.length; i++) {
      tempObjects[i] = null;
    }

    for (int i = 0; i < effects.length; i++) {
      effects[i] = null;
    }

    for (int i = 0; i < itemList.length; i++) {
      itemList[i] = null;
    }

    for (int i = 0; i < enemyList.length; i++) {
      enemyList[i] = null;
    }

    for (int i = 0; i < effectList.length; i++) {
      effectList[i] = null;
    }

    for (int i = 0; i < decorations.length; i++) {
      decorations[i] = null;
    }

    bossObject = null;

    for (int i = 0; i < tileList.length; i++) {
      tileList[i] = null;
    }

    for (int i = 0; i < doors.length; i++) {
      doors[i] = null;
    }

    exitSprite = null;

    for (int i = 0; i < chestList.length; i++) {
      chestList[i] = null;
    }

    exitObject = null;
    goal = null;
    checkpoint = null;

    for (int i = 0; i < enemyCount2; i++) {
      enemies2[i] = null;
    }

    // All 450 order slots are reset, not just the used count, so any later count starts from
    // identity.
    for (int i = 0; i < 450; i++) {
      sortOrder[i] = i;
    }

    for (int i = 0; i < itemCount; i++) {
      blocks[i] = null;
    }

    for (int i = 0; i < 706; i++) {
      allObjects[i] = null;
    }

    for (int i = 0; i < effectCount2; i++) {
      actors2[i] = null;
    }

    for (int i = 0; i < deferredCount; i++) {
      deferredObjects[i] = null;
    }

    for (int i = 0; i < pickups.length; i++) {
      pickups[i] = null;
    }

    deferredCount = 0;
    enemyCount2 = 0;
    itemCount = 0;
    tempCount = 0;
    effectCount = 0;
    effectCount2 = 0;
    for (int i = 0; i < 3; i++)
      cellCounts[i] = 0;
  }

  // Quicksort of sortOrder by the keys in sortKeys
  private static void sortByKey(int lo, int hi)
  {
    int i = lo; int j = hi;
    // Sorts the permutation in sortOrder, not the objects, and leaves enemies2 in
    // priority-insertion order. The pivot is the key at the middle position.
    int pivot = sortKeys[sortOrder[((lo + hi) / 2)]];
    do
    {
      while ((i < hi) && (sortKeys[sortOrder[i]] < pivot))
      {
        i++;
      }
      while ((j > lo) && (pivot < sortKeys[sortOrder[j]]))
      {
        j--;
      }
      if (i <= j)
      {
        int tmp = sortOrder[i];
        sortOrder[i] = sortOrder[j];
        sortOrder[j] = tmp;
        i++;
        j--;
      }
    }
    while (i <= j);
    // Each side is sorted recursively, so stack depth grows with how uneven the partitions are.
    if (lo < j) {
      sortByKey(lo, j);
    }
    if (i < hi)
      sortByKey(i, hi);
  }

  private static void addEffect(int flags, int type, int slot, int x, int y)
  {
    // Writes one record at index effectCount across the five parallel arrays. The 368 cap is
    // shared with addParticle.
    if (effectCount == 368) {
      return;
    }
    effectTypes[effectCount] = (byte)type;
    effectSlots[effectCount] = (short)slot;
    effectXs[effectCount] = (short)x;
    effectYs[effectCount] = (short)y;
    effectFlags[effectCount] = (byte)flags;
    effectCount++;
  }

  private static void addParticle(int x, int y, int z, int[] pp)
  {
    // Limited both by the shared record cap of 368 and by the 50 actor slots.
    if ((effectCount == 368) || (effectCount2 == 50)) {
      return;
    }
    actors2[effectCount2] = new GameObject((byte) 1, new int[] { pp[2] }, pp[1], x, y, z);
    // Sets the same flag bit that the draw helpers above mask out before drawing. A zero in pp[4]
    // also sets 262144.
    actors2[effectCount2].flags |= 65536;
    actors2[effectCount2].setDirection(pp[3]);
    if (pp[4] == 0) {
      actors2[effectCount2].flags |= 262144;
    }
    // A type of -1 marks the record as a particle. Its slot then holds the actor index rather than
    // a tile value.
    effectTypes[effectCount] = -1;
    effectSlots[effectCount] = (short)effectCount2;
    effectXs[effectCount] = (short)x;
    // pp[0] chooses the draw layer. 0 gives priority 6, 1 gives priority 7 with record flag 1, and
    // 2 gives priority 2. Any other value leaves the default priority and the record flag unset.
    effectYs[effectCount] = (short)y; switch (pp[0]) {
    case 0:
      actors2[effectCount2].priority = 6;
      effectFlags[effectCount] = 0;
      break;
    case 1:
      actors2[effectCount2].priority = 7;
      effectFlags[effectCount] = 1;
      break;
    case 2:
      actors2[effectCount2].priority = 2;
      effectFlags[effectCount] = 0;
    }

    effectCount2 += 1;
    effectCount += 1;
  }

  // Quicksort of order by (ys << 16) + xs
  private static void sortTiles(int lo, int hi, short[] order, short[] ys, short[] xs)
  {
    int i = lo; int j = hi;
    // The key puts y in the upper half and x, read as unsigned 16 bits, in the lower half. For y =
    // 3 and x = -1 the key is 196608 + 65535, so x = -1 sorts after every other x on the same row.
    int pivot = (ys[order[((lo + hi) / 2)]] << 16) + (xs[order[((lo + hi) / 2)]] & 0xFFFF);
    do
    {
      while ((i < hi) && ((ys[order[i]] << 16) + (xs[order[i]] & 0xFFFF) < pivot))
      {
        i++;
      }
      while ((j > lo) && (pivot < (ys[order[j]] << 16) + (xs[order[j]] & 0xFFFF)))
      {
        j--;
      }
      if (i <= j)
      {
        short tmp = order[i];
        order[i] = order[j];
        order[j] = tmp;
        i++;
        j--;
      }
    }
    while (i <= j);
    if (lo < j) {
      sortTiles(lo, j, order, ys, xs);
    }
    if (i < hi)
      sortTiles(i, hi, order, ys, xs);
  }
}
