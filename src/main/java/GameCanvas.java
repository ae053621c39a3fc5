/*
 * Drives map changes and the step-by-step loading that follows them on a fixed 176×220 MIDP
 * canvas, with all game state held in static fields. changeMap records checkpoint progress, energy
 * and a spawn point, then switches state; loadStepMap then runs one case per value of loadStep.
 * Those cases clear level data, mark which sprite slots the map needs by scanning its event
 * records, load only those slots from resource packs, prerender palettes, reset per-map state and
 * finally wait for a key. loadStepGlobal is a shorter sequence of the same kind. The two draw
 * methods show progress by reading loadStep.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   public static final int[] presetValues;
   public static int pressedKey;
   public static int releasedKey;
   /**
    * Slots 0 to 38 hold level sprites chosen through spriteNeeded. Slot 41 is loaded from "/d2"
    * and slot 45 holds the theme sprite from "/d10".
    */
   public static SpriteFont[] sprites;
   public static SpriteFont titleFont;
   public static SpriteFont textFont;
   public static int gameMode;
   public static boolean optionEnabled;
   public static int menuIndex;
   private static long lastTickTime;
   public static int frameCounter;
   /**
    * Selects which case of loadStepMap or loadStepGlobal runs, and is also the fill amount of the
    * progress bar. Case 15 of loadStepMap decrements it while no key is held.
    */
   public static int loadStep;
   public static int screenId;
   public static int[] valueTable;
   public static int[] softKeyTable;
   public static int subState;
   public static byte[] entryBuffer;
   public static int screenDepth;
   public static boolean loadingDone;
   public static int reloadCount;
   public static int auxCounter;
   public static int auxValue;
   public static int eventTimer;
   public static int activeEvent;
   public static byte[] mapLayout;
   public static byte[] tileLayer;
   public static byte[] collisionData;
   public static int[] tileIndices;
   public static byte[] backgroundData;
   public static byte[] foregroundData;
   public static int[] objectX;
   public static int[] objectY;
   public static int[] objectTypes;
   public static int[] areaBounds;
   public static int[] areaFlags;
   public static VideoCapture capture;
   public static Image splashImage;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewOffset;
   public static Actor focusActor;
   public static Actor partnerActor;
   public static Actor cameraActor;
   public static byte cameraMode;
   public static int cameraX;
   public static int cameraY;
   public static int shakeX;
   public static int shakeY;
   public static int fadeLevel;
   public static int fadeTarget;
   public static int fadeSpeed;
   public static int checkpointsReached;
   public static int currentMap;
   public static int previousMap;
   public static Actor player;
   public static int musicTrack;
   public static int musicVolume;
   public static int timerTicks;
   public static int dialogLine;
   public static int dialogPage;
   public static int messageTimer;
   public static int messageIndex;
   public static int savedEnergy;
   public static int comboCount;
   public static boolean hudVisible;
   public static int hudTimer;
   public static byte hudMode;
   public static byte hudSubMode;
   public static int hudValue;
   public static int hudTarget;
   public static int scrollOffset;
   public static int scrollLimit;
   public static int sceneState;
   public static int sceneTimer;
   /**
    * Indexed by currentMap. Values 0, 1 and 2 pick the base sprite set in load step 1, and the
    * value is also the entry read from "/d10" for slot 45.
    */
   public static final int[] mapThemes;
   /**
    * Indexed by currentMap. -1 means the map has no overlay events, so resetState makes only one
    * event pass.
    */
   public static final int[] mapOverlays;
   public static int eventCount;
   /**
    * The position of a map in this array, plus one, is the checkpoint count that reaching it
    * grants. checkpointsReached never goes down.
    */
   public static final int[] checkpointMaps;
   public static int loadedTheme;
   public static byte[] layerData;
   public static byte[] eventData;
   public static int eventOffset;
   public static int layerOffset;
   public static int objectOffset;
   public static int eventBase;
   public static int tileOffset;
   public static byte[] objectData;
   public static byte[] scriptData;
   public static byte[] overlayEventData;
   public static boolean scrollLocked;
   public static int spawnX;
   public static int spawnY;
   public static boolean resumingMap;
   public static boolean enteringMap;
   public static byte[] mapTitle;
   public static byte[] mapSubtitle;
   public static long loadStartTime;
   public static int reachedCheckpoint;
   /**
    * One flag per sprite slot 0 to 38. It is rebuilt from scratch in load step 1, extended by the
    * event scan in step 3, and read by steps 5 to 12.
    */
   public static boolean[] spriteNeeded;
   public static boolean freshStart;
   public static boolean mirrorFrames;
   public static boolean creditsShown;
   public static byte[] progressFlags;
   public static boolean eventLock;
   public static byte endingState;
   /**
    * Packed entries as described in load step 12. -1 marks an unused entry.
    */
   public static int[] preloadFrames;
   public static int keyState;
   public static boolean checkpointSaved;
   public static int collectedCount;
   public static short energyBonus;
   public static short bonusTimer;
   public static int meterValue;
   public static int meterDelta;
   public static boolean meterActive;
   public static int meterTarget;


   /**
    * Resets message, event and HUD counters, applies the map layout and runs the map's event
    * scripts. Load step 14 calls it after every sprite is in place.
    */
   private static void resetState() {
      messageTimer = 0;
      messageIndex = 0;
      eventTimer = 0;
      activeEvent = -1;
      eventCount = 0;
      hudVisible = true;
      hudMode = 0;
      hudSubMode = 0;
      hudValue = 0;
      hudTarget = 0;
      hudTimer = 0;
      applyMapLayout(mapLayout);
      setSoftKeys(4);
      scrollOffset = 0;
      scrollLimit = 220;
      focusActor = null;
      partnerActor = null;
      comboCount = 0;
      eventLock = false;
      // If the map has an overlay, both entry flags are cleared before the main pass and
      // remembered here. Without an overlay this code leaves them as they are, so the single pass
      // sees them.
      boolean restoreEntering = false;
      if(mapOverlays[currentMap] != -1 && enteringMap) {
         restoreEntering = true;
         enteringMap = false;
      }

      boolean restoreResuming = false;
      if(mapOverlays[currentMap] != -1 && resumingMap) {
         restoreResuming = true;
         resumingMap = false;
      }

      runEvents(false, false, 0, true);
      if(mapOverlays[currentMap] != -1) {
         // the overlay's events run with the entry flags the main events did not get
         byte[] savedEvents = eventData;
         eventData = overlayEventData;
         if(restoreEntering) {
            enteringMap = true;
         }

         if(restoreResuming) {
            resumingMap = true;
         }

         // The overlay pass gets eventOffset - eventBase as its start. eventData must be put back
         // afterwards, or every later reader of eventData would see the overlay bytes. After this
         // pass the restored entry flags stay true unless runEvents changes them.
         runEvents(false, false, eventOffset - eventBase, false);
         eventData = savedEvents;
      }

      queueEvent(112, -1, -1);
   }

   /**
    * Begins a move to another map. Nothing is loaded here; it only sets fields and chooses the
    * next state, and the loading steps read those fields.
    */
   public static void changeMap(int map, int x, int y, int direction) {
      sprites[45] = null;
      previousMap = currentMap;
      boolean checkpoint = false;
      boolean restoreEnergy = false;
      reachedCheckpoint = -1;

      // reachedCheckpoint is set only the first time a checkpoint map is entered. Suppose
      // checkpointsReached is 1 and the map sits at index 2: the count becomes 3 and
      // reachedCheckpoint becomes 2. Entering that map again leaves reachedCheckpoint at -1, so no
      // banner is drawn.
      for(int index = 0; index < checkpointMaps.length; ++index) {
         if(checkpointMaps[index] == map) {
            checkpoint = true;
            restoreEnergy = true;
            if(checkpointsReached < index + 1) {
               checkpointsReached = index + 1;
               reachedCheckpoint = index;
            }
            break;
         }
      }

      // The bonus depends on energy before the checkpoint refill below. A refill therefore cannot
      // earn the 500 by itself.
      if(Actor.energy == Actor.maxEnergy) {
         energyBonus = 500;
      } else {
         energyBonus = 0;
      }

      if(restoreEnergy) {
         Actor.energy = Actor.maxEnergy;
         Actor.energyLost = 0;
         savedEnergy = Actor.energy;
      }

      resetActors(true);
      // Map number 1000 never becomes currentMap. It starts the ending and clears both key fields
      // so that a held key does not carry over.
      if(map == 1000) {
         endingState = -1;
         startEnding();
         setState(100);
         creditsShown = false;
         pressedKey = -1;
         releasedKey = -1;
      } else {
         currentMap = map;
         // spawn position snapped to the 16-pixel grid, in 8.8 fixed point
         spawnX = x / 16 * 16 << 8;
         // For example, x = 37 gives 37 / 16 * 16 = 32, and 32 << 8 = 8192. Integer division
         // truncates toward zero, so a negative coordinate rounds toward zero, not down.
         spawnY = y / 16 * 16 << 8;
         player.setAction(0);
         player.setDirection(direction);
         loadMapTitle();
         // Checkpoint maps save progress and go to state 25. They also reset the meter fields to
         // 88 and set bonusTimer to -1. Other maps go straight to state 10.
         if(checkpoint) {
            loadStep = -1;
            checkpointSaved = false;
            saveCheckpoint();
            setState(25);
            bonusTimer = -1;
            meterValue = 88;
            meterDelta = 0;
            meterActive = false;
            meterTarget = 88;
         } else {
            setState(10);
         }

         // These flags are read when resetState runs at load step 14, after the move. Load step 14
         // copies the inverse of resumingMap into freshStart.
         enteringMap = true;
         resumingMap = false;
         pressedKey = -1;
      }
   }

   /**
    * Starts a new game on map 0 with full energy, zero score, no collected items and every
    * progress flag cleared. previousMap is set to -1 so that the first load counts as a map
    * change.
    */
   private static void newGame() {
      previousMap = -1;
      currentMap = 0;
      Actor.energy = Actor.maxEnergy;
      Actor.energyLost = 0;
      Actor.scoreTotal = 0;
      Actor.scoreBonus = 0;
      savedEnergy = Actor.energy;
      collectedCount = 0;

      for(int index = 0; index < progressFlags.length; ++index) {
         progressFlags[index] = 0;
      }

      enteringMap = true;
      resumingMap = false;
      resetProgress();
      resetMapState();
   }

   /**
    * Shared tail of newGame and jumpToMap. Both key fields are cleared so a key held during the
    * transition is not read as fresh input, and the camera is pointed back at the player.
    */
   private static void resetMapState() {
      pressedKey = -1;
      releasedKey = -1;
      hudVisible = true;
      cameraActor = player;
      cameraMode = 0;
      cameraX = 0;
      cameraY = 0;
      timerTicks = 0;
      loadMapTitle();
      reachedCheckpoint = -1;
      setState(10);
      scrollLocked = false;
      hudMode = 0;
      hudSubMode = 0;
      hudValue = 0;
      hudTarget = 0;
      hudTimer = 0;
   }

   /**
    * The int is cast to byte, so any value outside -128..127 wraps around.
    */
   public static void setHudMode(int mode) {
      hudMode = (byte)mode;
   }

   public static void setHudSubMode(int mode) {
      hudSubMode = (byte)mode;
   }

   /**
    * Pops screens only while screenDepth is 1 or more; loadStepGlobal pops down through depth 0.
    * Energy is refilled, but checkpoint counting and energyBonus are skipped, and resetMapState
    * leaves reachedCheckpoint at -1.
    */
   private static void jumpToMap(int map) {
      while(screenDepth >= 1) {
         popScreen();
      }

      closeScreens();
      previousMap = -1;
      currentMap = map;
      enteringMap = true;
      resumingMap = false;
      Actor.energy = Actor.maxEnergy;
      Actor.energyLost = 0;
      savedEnergy = Actor.energy;
      resetMapState();
   }

   private static void loadMapTitle() {
      // The title text id is 99 plus the value at index 41, so that value chooses which title is
      // shown.
      mapTitle = getText(99 + getValue(41));
   }

   /**
    * Fills the whole 176×220 screen in black, then draws text centred on x = 88 with a wrap width
    * of 168. On a first checkpoint arrival a banner is built from text 97 followed by the
    * checkpoint name, text 84 + reachedCheckpoint, and the map title moves down from y 73 to y
    * 110.
    */
   private static void drawLoadingScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 220);
      graphics.fillRect(0, 0, 176, 220);
      textFont.setColor(0);
      textFont.lineSpacing = 6;
      short[] lines = null;
      short[] titleLines = null;
      int textY = 73;
      if(reachedCheckpoint != -1) {
         byte[] banner = getText(97);
         byte[] checkpointName = getText(84 + reachedCheckpoint);
         banner = joinText(banner, checkpointName);
         titleFont.setColor(0);
         titleFont.lineSpacing = 6;
         titleLines = titleFont.wrapText(banner, 168);
         drawBanner(graphics, 5, 44, -3004672, -181746, 16777215);
         titleFont.drawWrapped(graphics, banner, titleLines, 88, 10, 0, -1, 17);
         textY = 110;
      }

      lines = textFont.wrapText(mapTitle, 168);
      // lines[0] is multiplied by the line height, so it serves as the number of wrapped lines.
      // The subtitle is then placed half that height plus 16 below textY.
      int textHeight = lines[0] * (textFont.getHeight() + textFont.lineSpacing);
      textFont.drawWrapped(graphics, mapTitle, lines, 88, textY, 0, -1, 3);
      if(mapSubtitle != null) {
         lines = textFont.wrapText(mapSubtitle, 168);
         textFont.drawWrapped(graphics, mapSubtitle, lines, 172, textY + textHeight / 2 + 16, 0, -1, 24);
      }

      textFont.setColor(0);
      if(loadStep == 14) {
         // blinking prompt once loading has finished
         textFont.setColor(frameCounter % 14 < 7?0:1);
         // frameCounter % 14 below 7 selects colour 0 and otherwise colour 1. The prompt therefore
         // switches every 7 frames once loadStep reaches 14.
         textFont.drawText(getText(75), 88, 188, 3);
      } else {
         drawTextById(textFont, graphics, 76, 88, 188, 3);
         // The bar here is scaled to 12 steps, while the unloading screen scales it to 6, the last
         // case of loadStepGlobal.
         drawProgressBar(graphics, 204, loadStep, 12);
      }

   }

   private static void drawUnloadingScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 220);
      graphics.fillRect(0, 0, 176, 220);
      drawTextById(textFont, graphics, 76, 88, 110, 3);
      drawProgressBar(graphics, 146, loadStep, 6);
   }

   /**
    * Each case does one slice of the map load so that a screen can be drawn between slices. The
    * order matters: step 1 clears the slots, step 3 needs the event data, steps 5 to 11 read
    * spriteNeeded, and step 12 works on the sprites those steps loaded.
    */
   private static void loadStepMap() {
      switch(loadStep) {
      case 0:
         stopSounds();
         splashImage = null;
         break;
      case 1:
         loadStartTime = System.currentTimeMillis();
         stopMusic();
         releaseSprites();
         clearLevelData();
         loadLevel();

         // All 39 flags are cleared first, so slots from the previous map are loaded only if this
         // map asks for them again.
         for(int n = 0; n < 39; ++n) {
            spriteNeeded[n] = false;
         }

         spriteNeeded[8] = true;
         if(mapThemes[currentMap] == 1) {
            spriteNeeded[0] = true;
            spriteNeeded[1] = true;
            spriteNeeded[2] = true;
            spriteNeeded[5] = true;
         }

         if(mapThemes[currentMap] == 2) {
            spriteNeeded[4] = true;
            spriteNeeded[6] = true;
         }

         if(mapThemes[currentMap] == 0) {
            spriteNeeded[5] = true;
            spriteNeeded[0] = true;
            spriteNeeded[1] = true;
            spriteNeeded[3] = true;
         }

         spriteNeeded[10] = true;
         spriteNeeded[11] = true;
         spriteNeeded[7] = true;
         spriteNeeded[9] = true;
         spriteNeeded[21] = true;
         spriteNeeded[22] = true;
         spriteNeeded[25] = true;
         break;
      case 2:
         openPack("/d13", false);
         loadTileset();
         closePack();
         break;
      case 3:
         loadEvents();
         int pos = 0;
         int[] params = new int[22];

         int idx;
         // each record: parameter count, event type, six skipped bytes, the parameters,
         // then a counted block of six-byte entries
         while(pos < eventData.length) {
            // Record size is 1 + 2 + 6 + 2 × (paramCount − 4) + 2 + 6 × count bytes. For example,
            // paramCount 6 with a count of 1 reads two parameters and spans 21 bytes. params has
            // room for 22 entries, so paramCount can be at most 26.
            int paramCount = eventData[pos++] & 255;
            short eventType = (short)((eventData[pos++] & 255) + ((eventData[pos++] & 255) << 8));
            pos += 6;

            for(int p = 0; p < paramCount - 4; ++p) {
               params[p] = (short)((eventData[pos++] & 255) + ((eventData[pos++] & 255) << 8));
            }

            int skip = (short)((eventData[pos++] & 255) + ((eventData[pos++] & 255) << 8)) * 6;
            pos += skip;
            // The event type decides which sprite slot is marked as needed. For most types a
            // parameter gives the slot; for others the slot is fixed.
            switch(eventType) {
            case 0:
            case 1:
               spriteNeeded[params[1]] = true;
               break;
            case 9:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 21:
            case 28:
            case 29:
               spriteNeeded[params[0]] = true;
               break;
            case 10:
               spriteNeeded[params[0]] = true;
               // Type 10 also loads one animation. If that animation is still missing afterwards,
               // the slot is emptied so a later step loads it again.
               loadSpriteAnimation(params[0], params[3]);
               if(sprites[params[0]] != null && (sprites[params[0]].animations == null || sprites[params[0]].animations[params[3]] == null)) {
                  sprites[params[0]] = null;
               }
               break;
            case 20:
               spriteNeeded[33] = true;
               break;
            case 22:
               spriteNeeded[35] = true;
               break;
            case 23:
               spriteNeeded[36] = true;
               break;
            case 24:
            case 25:
               spriteNeeded[37] = true;
               break;
            case 26:
            case 27:
               spriteNeeded[38] = true;
            }
         }

         // Slots this map does not need are dropped before the new packs load, which frees memory
         // ahead of the largest allocations.
         for(idx = 0; idx < 39; ++idx) {
            if(!spriteNeeded[idx]) {
               sprites[idx] = null;
            }
         }

         System.gc();
         break;
      case 4:
         // The theme sprite is reloaded only when the theme differs from loadedTheme, which step
         // 13 sets, or when the slot is empty. changeMap always empties it.
         if(mapThemes[currentMap] != loadedTheme || sprites[45] == null) {
            openPack("/d10", true);
            sprites[45] = new SpriteFont();
            sprites[45].load(readEntry(mapThemes[currentMap]), 0);
            closePack();
            break;
         }
         break;
      case 5:
         openPack("/d3", false);

         int part;
         for(part = 0; part < 7; ++part) {
            if(part == 5) {
               closePack();
               openPack("/d3_1", false);
            }

            // Slots 0 to 4 come from "/d3" entries 0 to 4, and slots 5 and 6 from "/d3_1" entries
            // 0 and 1. Slot 2 is skipped on maps 6 and 10. A slot that is already loaded is kept.
            if(spriteNeeded[0 + part] && sprites[0 + part] == null && ((currentMap != 6 && currentMap != 10) || 0 + part != 2)) {
               sprites[0 + part] = new SpriteFont();
               if(part >= 5) {
                  sprites[0 + part].load(readEntry(part - 5), 0);
               } else {
                  sprites[0 + part].load(readEntry(part), 0);
               }

               // Frames 42 and 46 are built for slots 0, 1, 5 and 6. mirrorFrames is true only for
               // slots 0 and 1 and is reset to false afterwards, so no later buildFrame call
               // inherits it.
               if(0 + part != 2 && 0 + part != 3 && 0 + part != 4) {
                  if(0 + part != 1 && 0 + part != 0) {
                     mirrorFrames = false;
                  } else {
                     mirrorFrames = true;
                  }

                  sprites[0 + part].buildFrame(42);
                  sprites[0 + part].buildFrame(46);
                  mirrorFrames = false;
               }

               if(0 + part == 5) {
                  byte[][] palettes = new byte[2][];

                  int p;
                  for(p = 0; p < 2; ++p) {
                     // 7 + p − 5 reads entries 2 and 3 of "/d3_1", which is the open pack when
                     // slot 5 loads. Slot 1 reads entries 9 and 10 of "/d3", and slot 4 reads
                     // entries 11 and 12.
                     palettes[p] = readEntry(7 + p - 5);
                  }

                  for(p = 0; p < 2; ++p) {
                     sprites[5].loadPalette(p, palettes[p]);
                  }
               }

               if(0 + part == 1) {
                  byte[][] palettes = new byte[2][];

                  int p;
                  for(p = 0; p < 2; ++p) {
                     palettes[p] = readEntry(9 + p);
                  }

                  for(p = 0; p < 2; ++p) {
                     sprites[1].loadPalette(p, palettes[p]);
                  }
               }

               if(0 + part == 4) {
                  byte[][] palettes = new byte[2][];

                  int p;
                  for(p = 0; p < 2; ++p) {
                     palettes[p] = readEntry(11 + p);
                  }

                  for(p = 0; p < 2; ++p) {
                     sprites[4].loadPalette(p, palettes[p]);
                  }
               }
            }
         }

         if(currentMap == 7) {
            sprites[1] = null;
         }

         closePack();
         break;
      case 6:
         // Slot 7 is kept across loads by releaseSprites. If map 7 has stripped frame 0 or 2 from
         // it, it is discarded here so the loop reloads it whole.
         if(sprites[7].frames[0] == null || sprites[7].frames[2] == null) {
            sprites[7] = null;
         }

         openPack("/d4", false);

         for(part = 0; part < 5; ++part) {
            if(spriteNeeded[7 + part] && sprites[7 + part] == null) {
               sprites[7 + part] = new SpriteFont();
               sprites[7 + part].load(readEntry(part), 0);
            }
         }

         closePack();
         if(currentMap == 7) {
            sprites[7].frames[0] = null;
            sprites[7].frames[2] = null;
         }
         break;
      case 7:
         openPack("/d5", false);

         for(idx = 0; idx < 10; ++idx) {
            // Slots 12 to 21 load from "/d5" entries 0 to 5 and "/d5_1" entries 0 to 3, with slot
            // 21 skipped on map 7. Only index 9 is excluded, so the pack switch at index 6 always
            // happens.
            if(currentMap != 7 || 12 + idx != 21) {
               if(idx == 6) {
                  closePack();
                  openPack("/d5_1", false);
               }

               if(spriteNeeded[12 + idx] && sprites[12 + idx] == null) {
                  sprites[12 + idx] = new SpriteFont();
                  if(idx >= 6) {
                     sprites[12 + idx].load(readEntry(idx - 6), 0);
                  } else {
                     sprites[12 + idx].load(readEntry(idx), 0);
                  }
               }
            }
         }

         closePack();
         break;
      case 8:
         openPack("/d6", false);

         for(idx = 0; idx < 5; ++idx) {
            // Slots 22 to 26 load from "/d6". Slot 25 is skipped on maps 5, 7, 9 and 10 even when
            // events ask for it.
            if((currentMap != 5 && currentMap != 7 && currentMap != 9 && currentMap != 10 || 22 + idx != 25) && spriteNeeded[22 + idx] && sprites[22 + idx] == null) {
               sprites[22 + idx] = new SpriteFont();
               sprites[22 + idx].load(readEntry(idx), 0);
            }
         }

         closePack();
         break;
      case 9:
         openPack("/d7", false);

         // Slots 27 to 29 load from "/d7" entries 0 to 2, and slots 30 to 33 from "/d7_1" entries
         // 0 to 3.
         for(idx = 0; idx < 7; ++idx) {
            if(idx == 3) {
               closePack();
               openPack("/d7_1", false);
            }

            if(spriteNeeded[27 + idx] && sprites[27 + idx] == null) {
               sprites[27 + idx] = new SpriteFont();
               if(idx >= 3) {
                  sprites[27 + idx].load(readEntry(idx - 3), 0);
               } else {
                  sprites[27 + idx].load(readEntry(idx), 0);
               }
            }
         }

         closePack();
         break;
      case 10:
         openPack("/d8", false);

         for(idx = 0; idx < 4; ++idx) {
            if(spriteNeeded[34 + idx] && sprites[34 + idx] == null) {
               sprites[34 + idx] = new SpriteFont();
               sprites[34 + idx].load(readEntry(idx), 0);
            }
         }

         closePack();
         break;
      case 11:
         openPack("/d9", false);

         for(idx = 0; idx < 1; ++idx) {
            if(spriteNeeded[38] && sprites[38] == null) {
               sprites[38] = new SpriteFont();
               sprites[38].load(readEntry(0), 0);
            }
         }

         closePack();
         break;
      case 12:
         int slot;
         // entries hold the sprite index in the high 16 bits and the frame in the low 16 bits
         for(slot = 0; slot < spriteNeeded.length; ++slot) {
            if(spriteNeeded[slot]) {
               for(int entry = 0; entry < preloadFrames.length; ++entry) {
                  // For example, an entry of 0x001F0004 preloads frame 4 of slot 31. Entries are
                  // checked only for slots that spriteNeeded marks.
                  if(preloadFrames[entry] != -1 && (preloadFrames[entry] & -65536) >> 16 == slot) {
                     sprites[slot].preloadFrame(preloadFrames[entry] & '\uffff');
                  }
               }
            }
         }

         if(sprites[26] != null) {
            sprites[26].buildFrame(3);
            sprites[26].buildFrame(5);
            sprites[26].buildFrame(7);
         }

         for(slot = 1; slot < 39; ++slot) {
            // Slots 1 to 38, except 9, that have palette data and are prerendered get every
            // palette rendered. Their data is then released, so a palette cannot be rendered again
            // without reloading the slot.
            if(sprites[slot] != null && sprites[slot].paletteData != null && isPrerendered(slot) && slot != 9) {
               for(int p = 0; p < sprites[slot].paletteCount; ++p) {
                  sprites[slot].renderPalette(p, 0, -1, -1);
               }

               if(currentMap == 7) {
                  int frame;
                  if(slot == 31) {
                     for(frame = 58; frame < 77; ++frame) {
                        sprites[slot].frames[frame] = null;
                     }
                  } else if(slot == 32) {
                     for(frame = 36; frame < 89; ++frame) {
                        sprites[slot].frames[frame] = null;
                     }
                  }
               }

               sprites[slot].releaseData();
            }
         }

         // On map 7 only, set ranges of frame entries are removed from slots 19 and 20, in
         // addition to the ranges removed from slots 31 and 32 above.
         if(currentMap == 7) {
            for(slot = 25; slot < 39; ++slot) {
               sprites[19].frames[0][slot] = null;
            }

            for(slot = 57; slot < 74; ++slot) {
               sprites[19].frames[0][slot] = null;
            }

            for(slot = 43; slot < 88; ++slot) {
               sprites[20].frames[0][slot] = null;
            }
         }

         System.gc();
         break;
      case 13:
         // Recording the theme only here, after every slot has loaded, means a load that stops
         // early still forces step 4 to reload the theme next time.
         loadedTheme = mapThemes[currentMap];
         System.gc();
         break;
      case 14:
         // freshStart is taken before resetState runs, because resetState clears resumingMap for
         // maps with an overlay and may not restore it.
         freshStart = !resumingMap;
         resetState();
         break;
      case 15:
         System.currentTimeMillis();
         long elapsed = 0L;
         // wait for a key other than the soft keys before leaving the loading screen
         if(keyState != 0 && (keyState & 4194304) == 0 && (keyState & 2097152) == 0 && (keyState & 1048576) == 0) {
            setSoftKeys(4);
            setState(4);
            if(currentMap != previousMap) {
               previousMap = currentMap;
            }

            // A fresh entry starts scene 1 with sceneTimer set to -999. A resume calls startPlay
            // instead. Both paths set sceneState to 1.
            if(freshStart) {
               startScene(1);
               sceneTimer = -999;
            } else {
               startPlay();
            }

            sceneState = 1;
            break;
         }

         --loadStep;
      }

   }

   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Slots 7 to 11 survive this call, and 41 is dropped only when prerendered. The sprite cache is
    * cleared before the slots are released so that the following gc can free them.
    */
   private static void releaseSprites() {
      SpriteFont.clearCache();

      for(int n = 0; n < 39; ++n) {
         if(n < 7 || n >= 12) {
            sprites[n] = null;
         }
      }

      sprites[45] = null;
      if(isPrerendered(41)) {
         sprites[41] = null;
      }

      System.gc();
   }

   /**
    * Seven steps, 0 to 6. Step 4 opens "/d2" and step 5 reads from it and closes it, so they must
    * run in that order. Step 2 does nothing.
    */
   private static void loadStepGlobal() {
      switch(loadStep) {
      case 0:
         stopSounds();
         SpriteFont.clearCache();
         break;
      case 1:
         releaseSprites();
         break;
      case 2:
         break;
      case 3:
         clearLevelData();
         loadLevel();
         break;
      case 4:
         openPack("/d2", true);
         break;
      case 5:
         ++reloadCount;
         sprites[41] = new SpriteFont();
         sprites[41].load(readEntry(0), 0);
         if(isPrerendered(41)) {
            sprites[41].renderPalette(0, 0, -1, -1);
            sprites[41].releaseData();
         }

         closePack();
         // Same check as load step 6: slot 7 is reloaded from "/d4" entry 0 if map 7 stripped its
         // frames.
         if(sprites[7].frames[0] == null || sprites[7].frames[2] == null) {
            sprites[7] = null;
            openPack("/d4", false);
            sprites[7] = new SpriteFont();
            sprites[7].load(readEntry(0), 0);
            closePack();
         }
         break;
      case 6:
         System.gc();

         // Pops down through depth 0, so every screen is closed before loadingDone is set.
         while(screenDepth >= 0) {
            popScreen();
         }

         loadingDone = true;
      }

   }

   /**
    * Drops every reference to level data so it can be collected. The offsets go to -1, which marks
    * them as not yet read by the next loadLevel.
    */
   private static void clearLevelData() {
      backgroundData = null;
      foregroundData = null;
      collisionData = null;
      tileIndices = null;
      areaBounds = null;
      areaFlags = null;
      objectX = null;
      objectY = null;
      objectTypes = null;
      mapLayout = null;
      scriptData = null;
      tileLayer = null;
      layerData = null;
      objectData = null;
      eventData = null;
      overlayEventData = null;
      eventOffset = -1;
      eventBase = -1;
      layerOffset = -1;
      tileOffset = -1;
      objectOffset = -1;
   }



}
