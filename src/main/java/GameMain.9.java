/*
 * A Canvas game runner whose static fields hold all global state: which screen is showing, loaded
 * sprites, level arrays and the actor lists. handlePhase performs one loading or unloading step
 * per call, chosen by phase. loadLevel reads the record stream in keyBuffer and turns each record
 * into actors, markers or draw entries. The title and menu screens repaint through screenGraphics
 * only while pendingAction is nonzero, then copy backBuffer to the screen every frame.
 * advanceChoice and advanceMenuTimer count frames in choice and react to inputMask. prepareFrame
 * saves a snapshot that a later loadLevel restores when isPaused is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so methods pass results through these fields rather than through
 * return values, and the values stay set across screens.
 */
public final class GameMain extends Canvas implements Runnable {
   public static final int dataSize;
   public static int frameDelay = 120;
   public static final int[] widths = new int[]{30, 30, 30};
   public static int selectedIndex;
   /**
    * A nonzero value makes drawTitle and drawMenu rebuild the off-screen picture. drawTitle clears
    * it afterwards, but drawMenu does not, so the menu is rebuilt on every frame while it stays
    * nonzero; the scrolling text depends on this.
    */
   public static int pendingAction;
   public static Sprite[] sprites;
   public static Sprite font;
   public static Sprite caption;
   public static int frameCount_;
   public static String appVersion;
   public static int selectedIndex2;
   public static boolean paused;
   public static long frameStartTime;
   public static int frameDelta;
   private static long startTime;
   private static long lastTime;
   public static Image backBuffer;
   public static Graphics screenGraphics;
   public static Graphics backGraphics;
   public static int frameCounter;
   /**
    * Selects the step handlePhase runs; advanceChoice resets it to 0.
    */
   public static int phase;
   public static int phase2;
   public static int[] mainMenuItems;
   public static int[] menuItemIds;
   public static int[] equipIds;
   public static int[] screenIds;
   public static int[] optionItems;
   public static int[] activeSeq;
   public static int cursor;
   public static byte[] pageBuffer;
   public static int[] inventorySlots;
   /**
    * A value of -1 means no state has been pushed; handlePhase case 6 pops back down to it.
    */
   public static int activeLayer;
   public static boolean inDialog;
   public static boolean gameOverShown;
   public static boolean controlsEnabled;
   public static int coinCount2;
   public static boolean debugMode;
   public static int focusedItem;
   public static int cursorX;
   public static int bossTimer;
   public static byte[] mapData;
   public static byte[] levelData;
   public static byte[] levelData2;
   public static int[] objectDrawFlags;
   public static byte[] fileBuffer;
   public static byte[] collisionData;
   public static int[] columnIndexes;
   public static int[] objectDataOffsets;
   public static int[] layerIndexes;
   public static int[] enemyIndexes;
   public static int[] itemIndexes;
   public static Actor[] actorList;
   public static int cameraOffsetX;
   public static long centerTimestamp;
   public static long dragStartTime;
   public static Actor cameraFocus;
   public static byte cameraMode;
   public static int actionTimer;
   public static int cameraTargetY;
   public static int bonusTimer2;
   public static int clampY;
   public static int handleState;
   public static int coinCount;
   public static int animPhase;
   public static int animFrame;
   public static int animDelay;
   public static int cellsY;
   public static int hudY;
   /**
    * Frame counter for the stage-intro and menu screens; startStage and the menu's confirm step
    * reset it to 0.
    */
   public static int choice;
   public static int difficulty2;
   public static Actor heroActor;
   public static int animTimer3;
   public static int messageOffset;
   public static int deltaCounter;
   /**
    * Indexed by difficulty2; loadLevel uses the values 0, 1 and 2 to pick how the hero and helper
    * are set up.
    */
   public static final int[] difficultyTable;
   /**
    * Little-endian record stream parsed by loadLevel; clearLevelData nulls it.
    */
   public static byte[] keyBuffer;
   public static int mapCols;
   public static int mapRows;
   /**
    * Wrap width in map columns; wrapped copies are shifted keyRepeat * 12 units to the left.
    */
   public static int keyRepeat;
   public static boolean dialogOpen2;
   public static int cameraPixelX;
   public static int cameraPixelY;
   public static int resumeHealth;
   public static boolean isPaused;
   public static boolean isMenuOpen;
   public static int hoverIndex;
   public static int enemyCount;
   public static int maxHeight;
   public static int baseHeight;
   /**
    * Set by startStage and used by drawTitle both as a text id and to choose the layout; the value
    * 64 gets an extra line and different offsets.
    */
   public static int sceneFlags;
   public static boolean confirmQuit;
   /**
    * Vertical text position and step counter for drawMenu's scrolling text.
    */
   public static int fadeLevel;
   public static int fadeTimer;
   public static Actor[] activeSprites;
   public static Actor[] doorObjects;
   public static Actor[] bulletSprites;
   public static Actor[] allActors;
   public static Actor[] bombObjects;
   public static Actor[] doorObjects2;
   public static Actor[] platformSprites;
   public static Actor[] hazardSprites;
   public static Actor[] missiles;
   public static Actor[] projectileSprites;
   public static Actor spawnSprite;
   public static Actor exitObject;
   public static Actor bossObject2;
   /**
    * loadLevel walks indexes 0 to 327, so the array must hold at least 328 slots.
    */
   public static Actor[] doors;
   public static short[] armorValues;
   public static short[] gridCellStart;
   public static byte[] extraData;
   public static byte currentCategory;
   public static int inputMask;
   public static short bonusF;

   /**
    * Asks the VM to reclaim the sprites and level arrays that callers have just nulled; the VM may
    * ignore the request.
    */
   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Drops sprite slots 0 to 6 and 12 to 39, keeping 7 to 11. It also drops 46, and drops 42 only
    * when isUnlockedId(42) is true.
    */
   private static void releaseSprites() {
      for(int i = 0; i < 40; ++i) {
         if (i < 7 || i >= 12) {
            sprites[i] = null;
         }
      }

      sprites[46] = null;
      if (isUnlockedId(42)) {
         sprites[42] = null;
      }

      collectGarbage();
   }

   /**
    * Runs one step per call, chosen by phase. Phases 0 and 2 and any unlisted value do nothing.
    */
   private static void handlePhase() {
      switch(phase) {
      case 0:
      default:
         return;
      case 1:
         releaseSprites();
         return;
      case 2:
         return;
      case 3:
         clearLevelData();
         clearGridTables();
         return;
      case 4:
         loadResource("/d2", true);
         return;
      case 5:
         ++focusedItem;
         // The new sprite is filled from readResource(0) before clearResources runs, so the read
         // must come first.
         sprites[42] = new Sprite();
         sprites[42].loadFrom(readResource(0), 0);
         if (isUnlockedId(42)) {
            sprites[42].setBounds(0, 0, -1, -1);
            sprites[42].reset();
         }

         clearResources();
         return;
      case 6:
         collectGarbage();

         // popState must lower activeLayer each time, or this loop never ends; afterwards, the
         // stack is empty at -1.
         while(activeLayer >= 0) {
            popState();
         }

         controlsEnabled = true;
      }
   }

   /**
    * Nulls every per-level array so the next load starts empty. It sets mapCols, mapRows and
    * keyRepeat to -1 to mark them unset.
    */
   private static void clearLevelData() {
      fileBuffer = null;
      collisionData = null;
      levelData2 = null;
      objectDrawFlags = null;
      enemyIndexes = null;
      itemIndexes = null;
      columnIndexes = null;
      objectDataOffsets = null;
      layerIndexes = null;
      mapData = null;
      levelData = null;
      keyBuffer = null;
      mapCols = mapRows = keyRepeat = -1;
   }

   /**
    * With reload false, does a full load that also creates the hero and UI actors. With reload
    * true, draw entries and tile sprites are added only when wrapCopies is set. columnShift moves
    * every x by 12 units per column. clearAll removes existing sprites and restarts id numbering.
    */
   private static void loadLevel(boolean reload, boolean wrapCopies, int columnShift, boolean clearAll) {
      int pos = 0;
      enemyCount = 0;
      // Records may carry at most 22 parameters and 20 point triples; unused parameter slots are
      // zeroed for each record.
      int[] params = new int[22];
      int[] points = new int[60];
      if (clearAll) {
         clearSprites();
      }

      if (clearAll || reload) {
         maxHeight = 0;
      }

      Actor.markerCount = 0;
      // Record ids are offset by the highest id seen so far, so the ids of an appended level
      // follow on. For example, after a load ending at maxHeight 40 with clearAll and reload both
      // false, rawId 3 becomes objectId 43.
      baseHeight = maxHeight;
      stopSnow(true);

      // Each record: field count, type, id, x, y, parameters, then a count of point triples.
      while(pos < keyBuffer.length) {
         // The count includes the four header shorts (type, id, x and y), so a fieldCount of 7
         // means 3 parameters follow.
         int fieldCount = keyBuffer[pos++] & 255;
         // Low byte first: bytes 5 and 1 give 5 + 256 = 261. The short cast turns values of 32768
         // and above negative.
         short type = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));
         short rawId = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));
         short objectId = (short)(rawId + baseHeight);
         short x = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));
         short y = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));
         if (maxHeight < objectId) {
            maxHeight = objectId;
         }

         // For example, columnShift 2 adds 24 to x.
         x = (short)(x + columnShift * 12);

         int n;
         for(n = 0; n < fieldCount - 4; ++n) {
            params[n] = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));
         }

         while(n < 22) {
            params[n++] = 0;
         }

         short pointCount = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));

         // The triples are read only to advance pos past them. For example, a pointCount of 2
         // consumes 6 values, which is 12 bytes.
         for(n = 0; n < pointCount * 3; ++n) {
            points[n] = (short)((keyBuffer[pos++] & 255) + ((keyBuffer[pos++] & 255) << 8));
         }

         switch(type) {
         case 0:
            // Draw entries are skipped when params[2] is negative.
            if (!reload) {
               if (params[2] >= 0) {
                  addDrawEntry(params[0], params[1], params[2], x, y);
               }
            } else if (wrapCopies) {
               if (params[2] >= 0) {
                  addDrawEntry(params[0], params[1], params[2], x, y);
               }

               // If the object lies at or past the wrap width, a second copy is placed one width
               // to the left. For example, with keyRepeat 10, x 130 is at least 120, so the copy
               // goes at 10.
               if (x >= keyRepeat * 12 && params[2] >= 0) {
                  addDrawEntry(params[0], params[1], params[2], x - keyRepeat * 12, y);
               }
            }
            break;
         case 1:
            if (!reload) {
               addTileSprite(x, y, objectId, params);
            } else if (wrapCopies) {
               addTileSprite(x, y, objectId, params);
               if (x >= keyRepeat * 12) {
                  addTileSprite(x - keyRepeat * 12, y, objectId, params);
               }
            }
            break;
         case 2:
            if (!reload) {
               // A table value of 1 gives no helper and idleFlag 0. A value of 2 adds a helper
               // actor at the spawn point. A value of 0 gives no helper and idleFlag 1.
               if (difficultyTable[difficulty2] == 1) {
                  heroActor = new Actor((byte)2, new int[]{0}, 6, 0, 0, objectId);
                  Actor.helperActor = null;
                  heroActor.idleFlag = 0;
               } else if (difficultyTable[difficulty2] == 2) {
                  heroActor = new Actor((byte)2, new int[]{0}, 6, 0, 0, objectId);
                  // The helper takes a fresh id from Actor.nextId, leaving the record's id to the
                  // hero.
                  Actor.helperActor = new Actor((byte)14, new int[]{2, 0, -1, 50}, 25, x, y, ++Actor.nextId);
                  addActor(Actor.helperActor);
                  addActorToArray(Actor.helperActor, bombObjects);
                  Actor.helperActor.flags |= 262144;
                  heroActor.idleFlag = 0;
               } else if (difficultyTable[difficulty2] == 0) {
                  heroActor = new Actor((byte)2, new int[]{0}, 6, 0, 0, objectId);
                  Actor.helperActor = null;
                  heroActor.idleFlag = 1;
               }

               // Publishes the new hero through Actor's static fields and clears every link left
               // from a previous hero.
               Actor.activeHero = heroActor;
               Actor.heroSize = Actor.heroBaseSize;
               Actor.helperRef = Actor.helperActor;
               heroActor.update(0);
               addActor(heroActor);
               Actor.heroSlot = heroActor.lookupSlot(0, 0);
               Actor.heroState = Actor.heroFlag = 0;
               heroActor.ownerRef = null;
               heroActor.linkRef = null;
               Actor.cameraTarget = null;
               Actor.prevHero = null;
               Actor.heroCache = null;
               Actor.uiHelper = new Actor((byte)17, new int[]{10, 37, 7, 0}, 10, 0, 0, ++Actor.nextId);
               Actor.uiHelper.flags |= 262144;
               insertActorByPriority(Actor.uiHelper, (byte)7);
               // Positions are stored multiplied by 256, so x 20 becomes 5120.
               heroActor.posX = x << 8;
               heroActor.posY = y << 8;
               heroActor.setFacing(params[0]);
               if (Actor.worldId == 3) {
                  heroActor.mirrored = 1;
               } else {
                  heroActor.mirrored = 0;
               }

               centerCameraOn(heroActor);
            }
            break;
         case 3:
            Actor enemy;
            addActorToArray(enemy = new Actor((byte)3, params, params[2], x, y, objectId), activeSprites);
            enemy.setState(5);
            addActor(enemy);
            ++enemyCount;
            break;
         case 4:
            Actor platform;
            addActor(platform = new Actor((byte)4, params, 11, x, y, objectId));
            addActorToArray(platform, platformSprites);
            break;
         case 5:
            // The marker bound is (x + params[0]) << 8, because + binds tighter than <<. For
            // example, x 10 and params[0] 4 give 3584.
            Actor.markerKinds[Actor.markerCount] = objectId;
            Actor.markerX[Actor.markerCount] = x << 8;
            Actor.markerY[Actor.markerCount] = y << 8;
            Actor.markerMinX[Actor.markerCount] = x + params[0] << 8;
            Actor.markerMinY[Actor.markerCount] = y + params[1] << 8;
            ++Actor.markerCount;
            break;
         case 6:
            Actor layered;
            insertActorByPriority(layered = new Actor((byte)5, params, 10, x, y, objectId), (byte)7);
            break;
         case 7:
            Actor door;
            addActorToArray(door = new Actor((byte)6, params, params[2], x, y, objectId), doorObjects);
            addActor(door);
            // Each door adds its params[18] to the enemy total.
            enemyCount += door.params[18];
            break;
         case 10:
            Actor bullet;
            addActor(bullet = new Actor((byte)10, params, params[0], x, y, objectId));
            addActorToArray(bullet, bulletSprites);
            break;
         case 11:
            // UI actors are created only on a full load, so a reload does not add duplicates.
            if (!reload) {
               addUiActor(new Actor((byte)11, params, -1, x, y, objectId));
            }
            break;
         case 12:
            Actor member;
            addActor(member = new Actor((byte)12, params, params[0], x, y, objectId));
            addActorToArray(member, allActors);
            break;
         case 13:
            Actor bomb;
            addActor(bomb = new Actor((byte)14, params, 25, x, y, objectId));
            addActorToArray(bomb, bombObjects);
            break;
         case 15:
            Actor gate;
            // The priority comes from params[9] as read back from the constructed actor, while
            // type 16 uses params[2] directly.
            insertActorByPriority(gate = new Actor((byte)16, params, params[0], x, y, objectId), (byte)gate.params[9]);
            addActorToArray(gate, doorObjects2);
            break;
         case 16:
            Actor ranked;
            insertActorByPriority(ranked = new Actor((byte)17, params, params[0], x, y, objectId), (byte)params[2]);
            break;
         case 17:
            addActor(new Actor((byte)18, params, params[0], x, y, objectId));
            break;
         case 18:
            Actor hazard;
            addActor(hazard = new Actor((byte)19, params, 25, x, y, objectId));
            addActorToArray(hazard, hazardSprites);
            break;
         case 19:
            addActor(new Actor((byte)20, params, 25, x, y, objectId));
            break;
         case 21:
            Actor missile;
            addActor(missile = new Actor((byte)22, params, params[0], x, y, objectId));
            addActorToArray(missile, missiles);
            break;
         case 22:
            Actor projectile;
            addActor(projectile = new Actor((byte)23, params, 35, x, y, objectId));
            addActorToArray(projectile, projectileSprites);
            break;
         case 23:
            addActor(spawnSprite = new Actor((byte)24, params, 36, x, y, objectId));
            break;
         case 26:
            addActor(exitObject = new Actor((byte)27, params, 39, x, y, objectId));
            break;
         case 27:
            addActor(new Actor((byte)28, params, 39, x, y, objectId));
            break;
         case 28:
            addActor(bossObject2 = new Actor((byte)30, params, params[0], x, y, objectId));
            break;
         case 29:
            addActor(new Actor((byte)31, params, params[0], x, y, objectId));
            break;
         // For types 100 to 109, the actor kind equals the record type, and the actor is queued
         // through addPendingActor.
         case 100:
            addPendingActor(new Actor((byte)100, params, -1, x, y, objectId));
            break;
         case 101:
            addPendingActor(new Actor((byte)101, params, -1, x, y, objectId));
            break;
         case 102:
            addPendingActor(new Actor((byte)102, params, -1, x, y, objectId));
            break;
         case 103:
            addPendingActor(new Actor((byte)103, params, -1, x, y, objectId));
            break;
         case 104:
            addPendingActor(new Actor((byte)104, params, -1, x, y, objectId));
            break;
         case 105:
            addPendingActor(new Actor((byte)105, params, -1, x, y, objectId));
            break;
         case 106:
            addPendingActor(new Actor((byte)106, params, -1, x, y, objectId));
            break;
         case 107:
            addPendingActor(new Actor((byte)107, params, -1, x, y, objectId));
            break;
         case 108:
            addPendingActor(new Actor((byte)108, params, -1, x, y, objectId));
            break;
         case 109:
            addPendingActor(new Actor((byte)109, params, -1, x, y, objectId));
         }
      }

      // Restores the objects and state that prepareFrame saved; dialogOpen2 is cleared before
      // restoreState runs.
      if (isPaused) {
         unpackObjects(extraData);
         dialogOpen2 = false;
         restoreState();
      }

      // Updates every occupied door slot once all records are placed.
      for(int index = 0; index < 328; ++index) {
         Actor actor;
         if ((actor = doors[index]) != null) {
            actor.update();
         }
      }

      // Runs only after every actor from the stream has been added.
      buildGrid();
      isPaused = false;
      if (!reload) {
         heroActor.resetState();
         centerCameraOn(heroActor);
      }

      // When set, the hero goes back to the saved cameraPixelX and cameraPixelY with facing
      // resumeHealth, overriding the spawn record, and the camera is centered again.
      if (dialogOpen2) {
         heroActor.posX = cameraPixelX;
         heroActor.posY = cameraPixelY;
         heroActor.setFacing(resumeHealth);
         dialogOpen2 = false;
         centerCameraOn(heroActor);
      }

      // Takes a fresh snapshot of the loaded level through prepareFrame.
      if (isMenuOpen) {
         prepareFrame();
         isMenuOpen = false;
      }

      if (!reload) {
         cameraFocus = heroActor;
         cameraMode = 0;
         actionTimer = 0;
         cameraTargetY = 0;
      }

   }

   /**
    * Called together with clearLevelData in phase 3.
    */
   private static void clearGridTables() {
      gridCellStart = null;
      armorValues = null;
   }

   /**
    * Stores difficulty2, packs the objects into extraData and saves state; loadLevel unpacks
    * extraData when isPaused is set.
    */
   public static void prepareFrame() {
      currentCategory = (byte)difficulty2;
      extraData = packObjects();
      saveState();
   }

   /**
    * pendingAction -1 forces the first drawTitle call to compose the picture, and choice 0
    * restarts the intro timer.
    */
   public static void startStage(int scene) {
      sceneFlags = scene;
      setScreen(4);
      hudY = -1;
      setGameMode(11);
      choice = 0;
      pendingAction = selectedIndex = -1;
   }

   /**
    * At frame 5 the current sound is replaced by sound 19. Input is accepted only after frame 6.
    */
   private static void advanceChoice() {
      ++choice;
      if (choice == 5) {
         stopSound();
         playSound(19);
      }

      // Setting isPaused makes the next loadLevel restore the snapshot from prepareFrame.
      if (choice > 6 && inputMask != 0) {
         ++bonusF;
         isPaused = true;
         isMenuOpen = false;
         loadTileSet();
         hoverIndex = -1;
         setScreen(10);
         phase = 0;
         pendingAction = selectedIndex = -1;
      }

   }

   /**
    * Composes the text into screenGraphics once per request, then on every frame copies backBuffer
    * and draws the blinking caption on top.
    */
   private static void drawTitle(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      if (pendingAction != 0) {
         pendingAction = 0;
         screenGraphics.setClip(0, 0, 128, 160);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 128, 160);
         Sprite.drawBackdrop(screenGraphics);
         if (sceneFlags == 64) {
            font.setPalette(1);
            font.drawLabel(getPackedBytes(63), 64, 62, 3);
         }

         font.setPalette(0);
         // The y value is 81 when sceneFlags is 64 and 70 otherwise.
         font.drawLabel(getPackedBytes(sceneFlags), 64, 80 + (sceneFlags == 64 ? 1 : -10), 3);
      }

      graphics.drawImage(backBuffer, 0, 0, 0);
      Sprite.drawBackdrop(graphics);
      // Palette 0 is used when frameCounter % 8 is 0 to 3 and palette 1 when it is 4 to 7, so the
      // caption flips every four frames.
      caption.setPalette(frameCounter % 8 < 4 ? 0 : 1);
      // The y value is 121 when sceneFlags is 64 and 127 otherwise.
      caption.drawText(getPackedBytes(69), 64, 160 - (sceneFlags == 64 ? 39 : 33), 3);
   }

   private static void drawMenu(Graphics graphics) {
      if (pendingAction != 0) {
         screenGraphics.setColor(0);
         screenGraphics.fillRect(0, 0, 128, 160);
         byte[] text;
         // In confirm mode only text 357 is shown, with no sprite or header bar.
         if (confirmQuit) {
            text = getPackedBytes(357);
         } else {
            // Slot 42 is empty until handlePhase case 5 fills it and can be cleared again by
            // releaseSprites, so a black fill is used instead.
            if (sprites[42] != null) {
               sprites[42].setPalette(0);
               sprites[42].drawAt(screenGraphics, 0, 64, 74, 0);
            } else {
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 128, 160);
            }

            text = getPackedBytes(72);
            drawBannerBar(screenGraphics, 4, 20, -3004672, -181746, 16777215);
            font.setPalette(0);
            font.drawText(getPackedBytes(71), 64, 14, 3);
         }

         drawBannerBar(screenGraphics, 26, 108, -847151431, -843467302, 16777215);
         // lines[0] holds the line count, which the height test below uses.
         short[] lines = font.splitLines(text, 124);
         font.setPalette(0);
         font.lineSpacing = 4;
         int textHeight;
         // Text taller than the box scrolls upwards, then restarts after a pause.
         if ((textHeight = font.lineHeight() * lines[0] + font.lineSpacing * (lines[0] - 1)) > 108) {
            screenGraphics.setClip(0, 28, 128, 104);
            // The text moves up one unit per redraw while fadeTimer is at most textHeight - 58.
            // For 140, that is 83 redraws before the position resets to 56.
            if (fadeTimer <= textHeight - 108 + 50) {
               --fadeLevel;
               ++fadeTimer;
            } else {
               fadeLevel = 56;
               fadeTimer = 0;
            }

            font.drawLines(screenGraphics, text, lines, 64, fadeLevel, 0, -1, 17);
            screenGraphics.setClip(0, 0, 128, 160);
         } else {
            font.drawLines(screenGraphics, text, lines, 64, 80, 0, -1, 3);
         }

         // The prompt appears only from frame 30 onward, the same frame at which advanceMenuTimer
         // requests a repaint.
         if (choice >= 30) {
            caption.setPalette(0);
            drawPackedSprite(caption, screenGraphics, 69, 64, 150, 3);
         }
      }

      graphics.drawImage(backBuffer, 0, 0, 0);
   }

   /**
    * Setting pendingAction at frame 30 makes drawMenu repaint once choice reaches 30, so the
    * prompt appears.
    */
   private static void advanceMenuTimer() {
      ++choice;
      if (choice == 30) {
         pendingAction = -1;
      }

      if (choice >= 30 && inputMask != 0) {
         // When assets are ready, the first input switches to the confirm text and restarts the
         // timer, and the next input continues. When assets are not ready, the confirm step is
         // skipped and state is pushed for screen 11.
         if (!confirmQuit && Assets.isReady()) {
            confirmQuit = true;
            choice = 0;
            pendingAction = -1;
         } else {
            loadItems(mainMenuItems, 1);
            setScreen(2);
            if (Assets.isReady()) {
               // Sprites are released before command 61 runs.
               releaseSprites();
               handleCommand(61);
            } else {
               pushState();
               setScreen(11);
            }
         }

      }
   }

   /**
    * sprites[46] must be non-null here, and releaseSprites clears it.
    */
   private static void updateSpriteAt(int x, int y) {
      sprites[46].setFrame(0, x, y, 0);
   }

   static {
      appVersion = "x.x.x";
      selectedIndex2 = -1;
      paused = false;
      frameDelta = 0;
      startTime = 0L;
      lastTime = -1L;
      mainMenuItems = new int[]{60, 1, 131074, 77, 61, 3, 6, 59, 15, 4, 5, 60, 54};
      menuItemIds = new int[]{77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
      equipIds = new int[]{3, 7, 11, 14, 53, 54};
      screenIds = new int[]{6, 45, 46, 47, 53, 54};
      optionItems = new int[]{16, 17, 18, 19, 53, 54};
      pageBuffer = new byte[40];
      inventorySlots = new int[8];
      // No state layer is pushed at start.
      activeLayer = -1;
      gameOverShown = false;
      controlsEnabled = true;
      debugMode = false;
      focusedItem = -1;
      cursorX = -1;
      bossTimer = -1;
      // Assigned last, from the length of disabledIds.
      dataSize = disabledIds.length;
   }
}
