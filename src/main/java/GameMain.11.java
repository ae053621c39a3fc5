/*
 * Runs the per-frame world logic and drawing for the game canvas, with all state held in static
 * fields. updateSprites steps every live actor in the slot list, drops dead ones and closes the
 * gaps, queues new actors spawned from bullets, and only then inserts the queued actors. Static
 * draw entries are registered through addDrawEntry and addTileSprite. buildGrid then buckets them
 * into 48-pixel cells, and collectNearby gathers one layer's entries around a cell region for
 * drawSprites to interleave with depth-sorted actors. clearSprites resets everything before a
 * rebuild, and little-endian helpers pack shorts, ints and length-prefixed byte arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {
    public static int tickCount;
    public static Sprite[] sprites;
    public static Sprite caption;
    public static int frameCount;
    public static long frameStartTime;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static byte gameState = 0;
    public static int animTimer2;
    public static int counter;
    public static int baseFrame;
    public static int cellsY;
    public static int hudY;
    public static Actor heroActor;
    public static Actor cameraPos;
    public static int viewX;
    public static int viewY;
    public static int mapCols;
    public static int mapRows;
    public static Actor bulletSprites[];
    public static Actor allActors[];
    public static Actor bigEnemies[];
    public static Actor[] gridGates;
    public static Actor[] gridPlatforms;
    public static Actor[] gridSwitches;
    public static Actor[] gridDoors;
    public static Actor[] gridPickups;
    public static Actor[] gridTraps;
    public static Actor[] gridEnemies;
    public static Actor gridBoss;
    public static Actor[] gridMissiles;
    public static Actor[] gridEffects;
    public static Actor spawnSprite;
    public static Actor exitObject;
    public static Actor bossObject2;
    public static Actor ghostSlots[];
    /**
     * Count of used ghostSlots; after each update the live actors occupy indexes 0 to ghostCount-1
     * with no null gaps.
     */
    public static int ghostCount;
    public static Actor[] overlaySprites;
    public static int overlayCount;
    public static int pendingRemovalCount;
    public static Actor[] pendingRemovals;
    public static int tileEntryCount;
    public static Actor[] gridHazards;
    public static Actor[] reloadSources;
    public static int drawEntryCount;
    public static int reloadCount;
    public static boolean cheatEnabled;
    /**
     * Set back to the identity mapping (slot i maps to i) whenever the slot list is compacted or
     * cleared.
     */
    public static int[] ammoLeft;
    /**
     * Scratch buffers for drawSprites: ammoType holds one sort key per visible actor and ammoMax
     * the index order that sortByKey rearranges.
     */
    public static int[] ammoMax;
    public static int[] ammoType;
    /**
     * Parallel arrays describing up to 100 static draw entries; a tile set index of -1 means
     * entrySpriteIndex points into teleportObjects instead of a sprite frame.
     */
    public static byte[] entryTileSetIndex;
    public static short[] entrySpriteIndex;
    public static byte[] entryLayer;
    public static short[] entryX, entryY;
    public static boolean[] tileVisited;
    public static Actor[] teleportObjects;
    public static short[] armorValues;
    /**
     * Cell c owns the slice armorValues[gridCellStart[c]] to armorValues[gridCellStart[c+1]-1],
     * with one extra trailing element closing the last cell.
     */
    public static short[] gridCellStart;
    public static int[] gridCellCounts;
    /**
     * One list per entry layer (0 to 2), filled by collectNearby; gridCellCounts holds the used
     * length of each.
     */
    public static short[][] cellEntryLists;
    public static int lastCellX;
    public static int lastCellY;
    public static int gridCols;
    public static int gridRows;
    /**
     * Linear scan that returns the first non-null actor with a non-zero state and the given
     * typeId, or -1 when none matches.
     */
    public static int indexOfKind(int n, Actor array[]) {
        for (int i = 0; i < array.length; i++)
            if (array[i] != null && array[i].state != 0 && array[i].typeId == n)
                return i;
        return -1;
    }
    private static void updateSprites() {
        int n = 0;
        // Stays true while actors update and is cleared before the queued actors are inserted at
        // the end.
        cheatEnabled = true;
        for (int i = 0; i < ghostCount; i++) {
            Actor s;
            // The hero is skipped here because it is stepped once, separately, below.
            if ((s = ghostSlots[i]) == heroActor || s == null)
                continue;
            if (s.state == 0) {
                // A removed actor is also cleared from the fixed 328-entry reloadSources table so
                // no stale reference remains.
                for (int j = 0; j < 328; j++)
                    if (reloadSources[j] == s) {
                        reloadSources[j] = null;
                        break;
                    }
                ghostSlots[i] = null;
                n++;
            } else
                s.update();
        }
        for (int i = 0; i < reloadCount; i++)
            teleportObjects[i].update();
        // The position before this step is kept so later code can compare old and new hero
        // positions.
        heroActor.prevX = heroActor.x;
        heroActor.prevY = heroActor.y;
        heroActor.step();
        for (int i = 0; i < bulletSprites.length; i++) {
            int[] arrn;
            // Spawns a type-13 actor only for visible state-3 bullets showing one of five
            // animation frames relative to animBase, whose bounds pass isInBounds and whose
            // lastTarget differs from targetId.
            if (bulletSprites[i] == null || bulletSprites[i].state != 3 || !bulletSprites[i].visible
                    || bulletSprites[i].animFrame != 16 + bulletSprites[i].animBase
                    && bulletSprites[i].animFrame != 18 + bulletSprites[i].animBase
                    && bulletSprites[i].animFrame != 22 + bulletSprites[i].animBase
                    && bulletSprites[i].animFrame != 30 + bulletSprites[i].animBase
                    && bulletSprites[i].animFrame != 48 + bulletSprites[i].animBase
                    || !Actor.isInBounds(arrn = bulletSprites[i].getBounds())
                    || bulletSprites[i].lastTarget == bulletSprites[i].targetId)
                continue;
            Actor s;
            // The x comes from the left or right bound (arrn[0] or arrn[2]) depending on animBase,
            // and the height parameter is the distance from the bounds top to the bullet's pixel
            // y.
            addPendingActor(s = new Actor((byte)13, new int[]{3, (bulletSprites[i].y >> 8) - arrn[1], 0}, 22, bulletSprites[i].animBase == 1 ? arrn[0] : arrn[2], (bulletSprites[i].y >> 8) + 1, ++Actor.nextActorId));
        }
        if (n > 0) {
            // compact the slot list so the active actors stay contiguous
            int n2 = 0;
            // Moves each later live actor down into the nearest hole. For example, [A, null, B,
            // null, C] becomes [A, B, C], and ghostCount drops from 5 to 3.
            for (int i = 0; i < ghostCount; i++) {
                if (ghostSlots[i] == null) {
                    if (n2 <= i)
                        n2 = i + 1;
                    while (n2 < ghostCount && ghostSlots[n2] == null)
                        n2++;
                    if (n2 == ghostCount)
                        break;
                    ghostSlots[i] = ghostSlots[n2];
                    ghostSlots[n2] = null;
                }
            }
            ghostCount -= n;
            for (int i = 0; i < ghostCount; i++)
                ammoLeft[i] = i;
        }
        for (int i = 0; i < overlayCount; i++)
            overlaySprites[i].update();
        cheatEnabled = false;
        // Actors queued during the update are inserted only now, so the slot list is not changed
        // while it is being iterated.
        for (int i = 0; i < pendingRemovalCount; i++)
            insertActorByPriority(pendingRemovals[i], pendingRemovals[i].layer);
        pendingRemovalCount = 0;
    }
    /**
     * Hoare-style quicksort of the index array ammoMax over [arg0, arg1], ordered by
     * ammoType[index] with the middle element as pivot. An empty range such as (0, -1) performs no
     * swaps.
     */
    private static void sortByKey(int arg0, int arg1) {
        int n = arg0, n2 = arg1;
        int n3 = ammoType[ammoMax[(arg0 + arg1) / 2]];
        do {
            while (n < arg1 && ammoType[ammoMax[n]] < n3)
                ++n;
            while (n2 > arg0 && n3 < ammoType[ammoMax[n2]])
                --n2;
            if (n <= n2) {
                int n4 = ammoMax[n];
                ammoMax[n] = ammoMax[n2];
                ammoMax[n2] = n4;
                ++n;
                --n2;
            }
        } while (n <= n2);
        if (arg0 < n2)
            sortByKey(arg0, n2);
        if (n < arg1)
            sortByKey(n, arg1);
    }
    private static void drawSprites(Graphics g) {
        int n = 0;
        // Room for at most 100 visible actors per frame.
        Actor[] sx = new Actor[100];
        for (int i = 0; i < ghostCount; i++) {
            Actor s;
            if ((s = ghostSlots[i]) == null || !s.visible)
                continue;
            sx[n++] = s;
        }
        for (int i = 0; i < n; i++) {
            // draw order key: layer, then y, then descending x, then type
            ammoType[i] = (sx[i].layer << 28) + ((sx[i].y >> 8) << 18) + ((-sx[i].x >> 8) << 8) + (sx[i].typeId & 255);
            ammoMax[i] = i;
        }
        sortByKey(0, n - 1);
        int n2 = 0;
        // List 0 is the layer-0 entries gathered by collectNearby, already sorted by y and then x.
        short[] vi = cellEntryLists[0];
        int n3 = gridCellCounts[0];
        for (int i = 0; i < n; i++) {
            Actor s = sx[ammoMax[i]];
            // Before an actor on layer 6 or above, every pending entry whose pixel y (shifted to
            // match the actor's 8-bit fixed y) is at or above the actor is drawn. Lower-layer
            // actors never let entries through ahead of them.
            while (n2 < n3 && entryY[vi[n2]] << 8 <= s.y && s.layer >= 6)
                drawEntry(g, vi[n2++]);
            s.draw(g);
        }
        // Entries below every actor are drawn last, followed by the overlay effects.
        while (n2 < n3)
            drawEntry(g, vi[n2++]);
        drawEffects(g);
    }
    private static void drawEffects(Graphics g) {
        caption.layer = 2;
        for (int i = 0; i < ghostCount; i++) {
            Actor s;
            if ((s = ghostSlots[i]) == null || s.drawable == 0)
                continue;
            // Each actor state stores its effect arguments at different params offsets, and the
            // effect is drawn only while its counter parameter is positive.
            if (s.state == 3 && s.params[16] > 0)
                s.drawEffect(g, s.params[15], s.params[17], s.params[18]);
            if (s.state == 17 && s.params[3] > 0)
                s.drawEffect(g, s.params[0], s.params[1], s.params[2]);
            if (s.state != 27 || s.params[15] <= 0)
                continue;
            s.drawEffect(g, s.params[2], s.params[3], s.params[4]);
        }
        if (Actor.glowTimer > 0 && Actor.glowAlpha != 192)
            heroActor.drawEffect(g, Actor.glowAlpha, Actor.glowX, Actor.glowY);
    }
    private static void clearSprites() {
        for (int i = 0; i < bulletSprites.length; i++)
            bulletSprites[i] = null;
        for (int i = 0; i < allActors.length; i++)
            allActors[i] = null;
        for (int i = 0; i < bigEnemies.length; i++)
            bigEnemies[i] = null;
        for (int i = 0; i < gridGates.length; i++)
            gridGates[i] = null;
        for (int i = 0; i < gridPlatforms.length; i++)
            gridPlatforms[i] = null;
        for (int i = 0; i < gridHazards.length; i++)
            gridHazards[i] = null;
        for (int i = 0; i < gridSwitches.length; i++)
            gridSwitches[i] = null;
        for (int i = 0; i < gridDoors.length; i++)
            gridDoors[i] = null;
        for (int i = 0; i < gridPickups.length; i++)
            gridPickups[i] = null;
        for (int i = 0; i < gridTraps.length; i++)
            gridTraps[i] = null;
        for (int i = 0; i < gridEnemies.length; i++)
            gridEnemies[i] = null;
        gridBoss = null;
        for (int i = 0; i < gridMissiles.length; i++)
            gridMissiles[i] = null;
        for (int i = 0; i < gridEffects.length; i++)
            gridEffects[i] = null;
        spawnSprite = null;
        exitObject = null;
        bossObject2 = null;
        for (int i = 0; i < ghostCount; i++)
            ghostSlots[i] = null;
        // All 200 slots are reset to the identity mapping, not only the slots in use.
        for (int i = 0; i < 200; i++)
            ammoLeft[i] = i;
        for (int i = 0; i < overlayCount; i++)
            overlaySprites[i] = null;
        for (int i = 0; i < 328; i++)
            reloadSources[i] = null;
        for (int i = 0; i < reloadCount; i++)
            teleportObjects[i] = null;
        for (int i = 0; i < pendingRemovalCount; i++)
            pendingRemovals[i] = null;
        // Every counter goes to zero together, so the next level starts with empty slot, overlay,
        // entry and pending lists.
        pendingRemovalCount = ghostCount = overlayCount = tileEntryCount = drawEntryCount = reloadCount = 0;
        for (int i = 0; i < 3; i++)
            gridCellCounts[i] = 0;
    }
    /**
     * Arguments are layer, tile set index, frame index, x and y. Once 100 entries exist, further
     * entries are dropped without notice.
     */
    private static void addDrawEntry(int arg0, int arg1, int arg2, int arg3, int arg4) {
        if (drawEntryCount == 100)
            return;
        entryTileSetIndex[drawEntryCount] = (byte)arg1;
        entrySpriteIndex[drawEntryCount] = (short)arg2;
        entryX[drawEntryCount] = (short)arg3;
        entryY[drawEntryCount] = (short)arg4;
        entryLayer[drawEntryCount] = (byte)arg0;
        ++drawEntryCount;
    }
    /**
     * Registers a tile-backed actor and a draw entry pointing at it. Nothing is added once either
     * 100 entries or 25 tile actors exist.
     */
    private static void addTileSprite(int n, int n2, int n3, int[] tile) {
        if (drawEntryCount == 100 || reloadCount == 25)
            return;
        (teleportObjects[reloadCount] = new Actor((byte)1, new int[]{tile[2]}, tile[1], n, n2, n3)).flags |= 65536;
        teleportObjects[reloadCount].setDirection(tile[3]);
        if (tile[4] == 0)
            teleportObjects[reloadCount].flags |= 262144;
        entryTileSetIndex[drawEntryCount] = -1;
        entrySpriteIndex[drawEntryCount] = (short)reloadCount;
        entryX[drawEntryCount] = (short)n;
        entryY[drawEntryCount] = (short)n2;
        // tile[0] chooses the depths: 0 puts the actor on layer 6 with entry layer 0, 1 puts it on
        // layer 7 with entry layer 1, and 2 puts it on layer 2 with entry layer 0.
        switch (tile[0]) {
            case 0: {
                teleportObjects[reloadCount].layer = 6;
                entryLayer[drawEntryCount] = 0;
                break;
            }
            case 1: {
                teleportObjects[reloadCount].layer = 7;
                entryLayer[drawEntryCount] = 1;
                break;
            }
            case 2: {
                teleportObjects[reloadCount].layer = 2;
                entryLayer[drawEntryCount] = 0;
                break;
            }
        }
        ++reloadCount;
        ++drawEntryCount;
    }
    /**
     * Quicksorts the index slice vi2[arg0..arg1] by (vi3 << 16) + unsigned low 16 bits of vi4.
     * Called with entryY and entryX, it orders by y and then x. For example, y 3 and x 5 give key
     * 196613, and x -1 counts as 65535, which places it after every non-negative x in that row.
     */
    private static void sortByPosition(int arg0, int arg1, short[] vi2, short[] vi3, short[] vi4) {
        int n = arg0, n2 = arg1;
        int n3 = (vi3[vi2[(arg0 + arg1) / 2]] << 16) + (vi4[vi2[(arg0 + arg1) / 2]] & 65535);
        do {
            while (n < arg1 && (vi3[vi2[n]] << 16) + (vi4[vi2[n]] & 65535) < n3)
                ++n;
            while (n2 > arg0 && n3 < (vi3[vi2[n2]] << 16) + (vi4[vi2[n2]] & 65535))
                --n2;
            if (n <= n2) {
                short s = vi2[n];
                vi2[n] = vi2[n2];
                vi2[n2] = s;
                ++n;
                --n2;
            }
        } while (n <= n2);
        if (arg0 < n2)
            sortByPosition(arg0, n2, vi2, vi3, vi4);
        if (n < arg1)
            sortByPosition(n, arg1, vi2, vi3, vi4);
    }
    private static void buildGrid() {
        lastCellX = -1;
        lastCellY = -1;
        // Grid cells are 48 pixels and map cells 12, rounded up. For example, 30 map columns are
        // 360 pixels, giving (360+47)/48 = 8 grid columns.
        gridCols = (mapCols * 12 + 48 - 1) / 48;
        gridRows = (mapRows * 12 + 48 - 1) / 48;
        gridCellStart = new short[gridCols * gridRows + 1];
        // With no entries, every gridCellStart value stays 0, so every cell is empty.
        if (drawEntryCount == 0) {
            return;
        }
        int n = 0;
        short[] vi2 = new short[gridCols * gridRows];
        int[] z = new int[4];
        int n2 = 0;
        for (short s = 0; s < drawEntryCount; ++s) {
            if (entryTileSetIndex[s] >= 0) {
                sprites[entryTileSetIndex[s]].getFrameBounds(z, entrySpriteIndex[s], entryX[s], entryY[s], 0);
            } else {
                int[] h = teleportObjects[entrySpriteIndex[s]].getBoundsScaled();
                h = null;
            }
            // Bounds are converted to cell ranges, clamped to the grid, and entries lying wholly
            // outside are skipped. This first pass only totals cell coverage to size the link
            // buffer.
            int n3 = z[0] / 48;
            int n4 = z[1] / 48;
            if (n3 < 0) {
                n3 = 0;
            }
            if (n4 < 0) {
                n4 = 0;
            }
            int n5 = z[2] / 48;
            int n6 = z[3] / 48;
            if (n5 >= gridCols) {
                n5 = gridCols - 1;
            }
            if (n6 >= gridRows) {
                n6 = gridRows - 1;
            }
            if (n5 < n3) {
                if (entryTileSetIndex[s] >= 0) {
                }
                continue;
            }
            n2 += (n5 - n3 + 1) * (n6 - n4 + 1);
        }
        // per-cell linked lists: pairs of (entry index, next link) in vi3, heads in vi2
        short[] vi3 = new short[2 * n2 + 300];
        short n7 = 1;
        long l = System.currentTimeMillis();
        int n8 = 0;
        for (short s2 = 0; s2 < drawEntryCount; ++s2) {
            int n9;
            int n10;
            int n11;
            int n12;
            if (entryTileSetIndex[s2] >= 0) {
                sprites[entryTileSetIndex[s2]].getFrameBounds(z, entrySpriteIndex[s2], entryX[s2], entryY[s2], 0);
                n9 = z[0] / 48;
                n10 = z[1] / 48;
                n11 = z[2] / 48;
                n12 = z[3] / 48;
            } else {
                int[] h3 = teleportObjects[entrySpriteIndex[s2]].getBoundsScaled();
                // Tile actors report 8-bit fixed-point bounds, so they are shifted to pixels
                // before dividing into cells.
                n9 = (h3[0] >> 8) / 48;
                n10 = (h3[1] >> 8) / 48;
                n11 = (h3[2] >> 8) / 48;
                n12 = (h3[3] >> 8) / 48;
            }
            if (n9 < 0) {
                n9 = 0;
            }
            if (n10 < 0) {
                n10 = 0;
            }
            if (n11 >= gridCols) {
                n11 = gridCols - 1;
            }
            if (n12 >= gridRows) {
                n12 = gridRows - 1;
            }
            if (n11 < n9) {
                continue;
            }
            // Each entry is pushed onto the head of every cell list it covers. An entry spanning
            // pixel x 40 to 100 in one row adds three links, for cells 0, 1 and 2.
            for (int i = n10; i <= n12; ++i) {
                short n13 = (short)(n9 + i * gridCols);
                for (int j = n9; j <= n11; ++j) {
                    vi3[n7] = s2;
                    vi3[n7 + 1] = vi2[n13];
                    vi2[n13] = n7;
                    n7 += 2;
                    ++n8;
                    ++n13;
                }
            }
        }
        long l2 = System.currentTimeMillis();
        short s3 = 0;
        armorValues = new short[n8];
        short s5 = 0;
        // Flattens the linked lists row by row into armorValues and records each cell's start.
        // Each cell's slice is then sorted by y and x, because head insertion left it in reverse
        // order.
        for (int i = 0; i < gridRows; ++i) {
            for (int j = 0; j < gridCols; ++j) {
                gridCellStart[s3] = s5;
                short s2 = vi2[s3];
                while (s2 != 0) {
                    armorValues[s5++] = vi3[s2];
                    s2 = vi3[s2 + 1];
                }
                sortByPosition(gridCellStart[s3], s5 - 1, armorValues, entryY, entryX);
                ++s3;
            }
        }
        long l3 = System.currentTimeMillis();
        // The trailing element lets the last cell's range be read the same way as every other
        // cell's.
        gridCellStart[s3] = s5;
        for (int i = 0; i < 3; ++i) {
            gridCellCounts[i] = 0;
        }
        // Resets all 100 visited marks, one per possible entry, so collectNearby starts from a
        // clear state.
        for (int i = 0; i < 100; ++i) {
            tileVisited[i] = false;
        }
    }
    /**
     * Arguments are layer, start cell x and y, and extra columns and rows. For example, a start x
     * of 2 with 3 extra columns on a 4-column grid is clamped to 1 extra, covering columns 2 and
     * 3.
     */
    private static void collectNearby(int n, int n2, int n3, int n4, int n5) {
        if (n2 < 0) {
            n2 = 0;
        }
        if (n3 < 0) {
            n3 = 0;
        }
        if (n2 + n4 >= gridCols) {
            n4 = gridCols - n2 - 1;
        }
        if (n3 + n5 >= gridRows) {
            n5 = gridRows - n3 - 1;
        }
        short[] vi = cellEntryLists[n];
        // Only marks left by this layer's previous list need clearing, because entries of other
        // layers are never marked by this call.
        for (int i = 0; i < gridCellCounts[n]; ++i) {
            tileVisited[vi[i]] = false;
        }
        int n6 = 0;
        for (int i = 0; i <= n5; ++i) {
            int n7 = n2 + (n3 + i) * gridCols;
            for (int j = 0; j <= n4; ++j) {
                int n8 = gridCellStart[n7];
                int n9 = gridCellStart[n7 + 1];
                for (int k = n8; k < n9; ++k) {
                    short s = armorValues[k];
                    // An entry covering several cells appears in each of their slices, and the
                    // visited mark keeps it to a single copy in the list.
                    if (entryLayer[s] == n && !tileVisited[s]) {
                        tileVisited[s] = true;
                        vi[n6++] = s;
                    }
                }
                ++n7;
            }
        }
        gridCellCounts[n] = n6;
        // The merged list is re-sorted by y and then x, so drawSprites can walk it in the same
        // order as the actors.
        sortByPosition(0, gridCellCounts[n] - 1, vi, entryY, entryX);
    }
    private static void drawEntry(Graphics g, int n) {
        // Screen position is the camera's pixel position plus the entry offset plus the view
        // offset.
        int n2 = (cameraPos.x >> 8) + entryX[n] + viewX;
        int n3 = (cameraPos.y >> 8) + entryY[n] + viewY;
        if (entryTileSetIndex[n] >= 0) {
            sprites[entryTileSetIndex[n]].drawFrame(g, entrySpriteIndex[n], n2, n3, 0);
        } else {
            Actor s;
            // Tile actors on layer 2 are skipped here and drawn only through their own actor code.
            if ((s = teleportObjects[entrySpriteIndex[n]]).layer > 2) {
                s.draw(g);
            }
        }
    }
    /**
     * Writes the value little-endian and returns the offset just after it.
     */
    public static int writeShort(byte[] by, int n, short s) {
        by[n++] = (byte)(s & 255);
        by[n++] = (byte)(s >>> 8 & 255);
        return n;
    }
    /**
     * Low byte first, so 0x01020304 is stored as 04 03 02 01. Returns the next offset.
     */
    public static int writeInt(byte[] by, int n, int n2) {
        by[n++] = (byte)(n2 & 255);
        by[n++] = (byte)(n2 >>> 8 & 255);
        by[n++] = (byte)(n2 >>> 16 & 255);
        by[n++] = (byte)(n2 >>> 24 & 255);
        return n;
    }
    /**
     * Writes a 16-bit length followed by the bytes. A null array is written as length 0, the same
     * as an empty array.
     */
    private static int writeBytes(byte[] by, int n, byte[] by2) {
        if (by2 == null) {
            return writeShort(by, n, (short)0);
        }
        int n2 = by2.length;
        int n3 = writeShort(by, n, (short)n2);
        System.arraycopy(by2, 0, by, n3, n2);
        n3 += n2;
        return n3;
    }
    public static short readShort(byte[] by, int n) {
        // The cast sign-extends, so the bytes FF FF read back as -1.
        return (short)((by[n++] & 255) | (by[n] & 255) << 8);
    }
    public static int readInt(byte[] by, int n) {
        return (by[n++] & 255) | (by[n++] & 255) << 8 | (by[n++] & 255) << 16 | (by[n] & 255) << 24;
    }
    /**
     * Returns null for length 0, so an empty array written earlier reads back as null. The offset
     * is not advanced for the caller, who must skip 2 plus the length.
     */
    private static byte[] readBytes(byte[] by, int n) {
        short s = readShort(by, n);
        n += 2;
        if (s == 0) return null;
        byte[] by2 = new byte[s];
        System.arraycopy(by, n, by2, 0, s);
        return by2;
    }
    private static void resetWorld(boolean bl) {
        // The flag is passed through unchanged to syncProgress.
        syncProgress(bl);
    }
}
