import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SmsWrapperCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Names the first JAD property or step that failed in loadSmsFields; it stays as set, and only
    * setErrorKey changes it afterwards.
    */
   private static String errorKey = "";
   private static int canvasWidth;
   private static int canvasHeight;
   /**
    * Index 0 holds the flag read by loadSmsEnabled, 1 the unlocked flag, 2 the unlock code and 3
    * the chosen language index; cleanRecordStores deletes every store whose name is not one of
    * these four.
    */
   public static final String recordStoreNames[] = new String[]{"rmsSMS", "rmsUnlocked", "rmsCode", "rmsLanguage"};
   /**
    * In this class only the length of this array is used, as the pass count in formatDemoTime.
    */
   public static final String countryCodes[] = new String[]{"EN", "IT", "FR", "ES", "COLUMBIAN SPANISH", "BR", "PT", "DE", "TR", "RU", "ZH", "ZT", "DA", "PL", "SV", "NO", "VS", "ET", "FI", "ID", "CS"};
   /**
    * Its length decides whether Back from state 5 returns to the selection menu (more than one
    * entry) or shuts the wrapper down.
    */
   public static int selectionIndices[];
   public static String languageNames[];
   public static String languageLabels[];
   public static int carrierIndices[];
   /**
    * One row per profile id, 12 columns each; the code reads column 0 as the id, 2 as the country,
    * 3 as the carrier, 4 as currency with an optional (L) or (R) marker, 5 as "SMS" or "WAP", 6 to
    * 8 as values put into prompts, 9 as an SMS prefix and 11 as "[CODE]text" entries.
    */
   public static String profileTable[][] = null;
   public static String pendingLabels[] = null;
   private static int pointerX = -1;
   private static int pointerY = -1;
   /**
    * Set to 1 on press or drag and 2 on release; nothing in this class reads it back.
    */
   private static int pointerState = 0;
   private static double unusedScale = 0.0D;
   /**
    * Start time of the current frame, used both to pad the frame to 76 ms and to advance
    * splashTimer.
    */
   private static long lastFrameStart;
   public static boolean configLoaded;
   public static int unusedCounter = 0;
   public static int profileLimit = 10;
   private static boolean isPainting = false;
   public static String smsTemplate = null;
   public static String wapTemplate = null;
   /**
    * Indexed by a menu key value to give the state entered when that item is confirmed; for
    * example key 5 leads to state 13, key 8 to state 24 and key 12 to state 15.
    */
   private static final int[] stateTargets = new int[]{5, 1, 22, 19, 7, 13, 18, 8, 24, 19, 9, 13, 15, 1};
   /**
    * Each keys array lists the key values a menu shows; drawMenu labels key k with texts[k + 5],
    * so key 8 shows texts[13].
    */
   private static final int[] keysProfileList = new int[]{5, 13, 6, 3, 4, 8};
   private static final int[] keysProfileNoCancel = new int[]{5, 13, 6, 4, 8};
   private static final int[] keysCountrySelect = new int[]{1, 3, 4, 8};
   private static final int[] keysEntry = new int[]{2, 7, 8};
   private static final int[] keysConfirm = new int[]{2, 8};
   private static final int[] keysWapPrompt = new int[]{5, 8};
   private static final int[] keysSmsPrompt = new int[]{1, 8};
   private static final int[] keysSingleBack = new int[]{0, 8};
   private static final int[] keysStartUp = new int[]{10, 8};
   private static final int[] keysBack = new int[]{12};
   private static final int[] keysRetry = new int[]{9, 8};
   private static final int[] keysCancel = new int[]{11, 8};
   private static final int[] keysDemo = new int[]{3, 8};
   private static final int[] keysEmpty = new int[]{8};
   public static SmsWrapperCanvas instance;
   private static Display display;
   private static Displayable previousDisplayable;
   private static Graphics graphics;
   private static int currentCountryIndex = -1;
   private static int currentCarrierIndex = -1;
   private static String[] countries = null;
   private static String[] carriers = null;
   private static int currentProfile = -1;
   private static int currentSelection = -1;
   /**
    * 0 none, 1 confirm (fire, '5', left softkey), 2 back (right softkey), 3 up, 4 down, 5 delete a
    * digit; setState clears it at the end of every call.
    */
   private static int pendingAction = -1;
   private static int lastAction = -1;
   private static int lastKeyCode = -1;
   /**
    * Stays -1 until the constructor enters state 0; setState both reads and writes it, including
    * in nested calls.
    */
   private static int state = -1;
   private static boolean running = true;
   /**
    * Phase 2 drawing runs only while this is set; input, size changes and several states set it,
    * and paint clears it after drawing.
    */
   private static boolean needsRedraw = true;
   /**
    * Raised by states 9 and 21 and consumed by the run loop, so the SMS send or URL request
    * happens on the wrapper thread after a frame is painted rather than inside paint.
    */
   private static boolean pendingPlatformRequest = false;
   /**
    * Loaded from the first record store being "1"; it selects which main-menu keys and prompts
    * appear and is forced on when a particular emulator class is present.
    */
   private static boolean smsDemo = false;
   public static boolean smsReady = false;
   public static boolean codeCorrect = false;
   public static boolean demoEnabled = false;
   public static boolean unavailable = false;
   public static boolean defaultProfileFound = false;
   public static boolean exitRequested = false;
   private static boolean useHighDetail = false;
   private static boolean useSoftkeyIcons = false;
   private static boolean landscape = false;
   private static boolean profileMatched = false;
   private static int[] currentKeys;
   private static String[] currentLabels = null;
   /**
    * Index into currentKeys of the highlighted row; listTopIndex is the first visible row and
    * visibleRows is recomputed by every list draw.
    */
   private static int selectedIndex = 0;
   private static String currentPrompt = null;
   private static int listBottomY = 0;
   private static int listTopIndex = 0;
   private static int visibleRows = 3;
   private static int itemHeight;
   public static int[] languageTextWidths;
   public static int maxWidthSelect = 0;
   public static int maxWidthCarrier = 0;
   public static int minTextWidth = 0;
   private static int topMargin;
   private static String enteredCode = "";
   private static int unusedIndex = -1;
   private static int unusedMarker = -1;
   private static final String[][] keypadLayoutLeftOk = new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"←", "0", "OK"}};
   private static final String[][] keypadLayoutOkLeft = new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"OK", "0", "←"}};
   private static final String[][] keypadWideLeftOk = new String[][]{{"1", "2", "3", "4"}, {"5", "6", "7", "8"}, {"9", "←", "0", "OK"}};
   private static final String[][] keypadWideOkLeft = new String[][]{{"1", "2", "3", "4"}, {"5", "6", "7", "8"}, {"9", "OK", "0", "←"}};
   private Image backgroundImage = null;
   private Image logoImage = null;
   private Image arrowUpImage = null;
   private Image arrowDownImage = null;
   /**
    * Even entries are normal and odd entries selected: 0 and 1 left caps, 2 and 3 right caps, 4
    * and 5 centre tiles; adding 1 to an index picks the selected look.
    */
   private Image[] itemImages = new Image[6];
   /**
    * Pairs of normal and pressed icons: 0 and 1 tick, 2 and 3 back, 4 and 5 cross, 6 and 7 next.
    */
   private Image[] softkeyImages = new Image[8];
   private static Image[] fontImages;
   private static String leftSoftkeyLabel;
   private static String rightSoftkeyLabel;
   private static boolean leftSoftkeySelected = false;
   private static boolean rightSoftkeySelected = false;
   private static Command leftCommand;
   private static Command rightCommand;
   private static Command[] commands = new Command[5];
   private static long demoTimeMs;
   private static String phoneModel = null;
   private static String gameCodeIgp = null;
   private static String serviceNumber = null;
   private static String debugNumber = null;
   private static String fullVersionUrl = null;
   private static String smscNumber = null;
   private static String smsBody = "";
   private static String unlockCode = "";
   private static String wrappedText = "";
   /**
    * pageIndex is 1-based; pageStart and pageEnd bound the substring of wrappedText shown on the
    * current page.
    */
   private static int pageIndex;
   private static int pageStart;
   private static int pageEnd;
   private static int linesPerPage;
   private static int byteReadPos;
   private static int barWidth;
   private static int barHeight;
   private static int barX;
   private static int barY;
   private static int slideX;
   private static int slideY;
   private static int slideStep;
   /**
    * Start offsets of each page in wrappedText, with pageBreaks[0] always 0; its length is the
    * page count.
    */
   private static int[] pageBreaks;
   private static long animStartTime = 0L;
   private static long animLastStep = 0L;
   private static String[] texts;
   /**
    * End offset of each string in the current language's string data, filled by loadTexts.
    */
   private static short[] stringOffsets;
   private static int textWrapWidth;
   /**
    * Per-line pixel widths of the last text measured by drawTextAligned, sized for at most 1000
    * lines.
    */
   private static int[] lineWidths = new int[1000];
   /**
    * Shared output buffer of computeLineBreaks; every call overwrites it, so callers must read the
    * result before the next call.
    */
   private static short[] shortBuffer = new short[1000];
   /**
    * Six bytes per character code, indexed by code times 6, built by loadFonts and read by
    * glyphMetric.
    */
   private static byte[] fontData;
   private static int fontHeight;
   private static int textBlockHeight;
   private static int maxLineWidth;
   private static boolean skipNextDraw;
   public static Image operatorLogo = null;
   /**
    * Milliseconds left on the splash; the run loop counts it down while it is non-negative and
    * state 25 ends the splash once it goes below zero.
    */
   public static int splashTimer = 0;
   public static boolean unusedFlag = false;
   private static long unusedLong = 0L;

   /**
    * Builds the wrapper and runs all loading synchronously through state 0 before the frame thread
    * starts, so the loop never sees half-loaded resources.
    */
   public SmsWrapperCanvas() {
      instance = this;
      this.setFullScreenMode(true);
      this.setState(0, 0);
      (new Thread(this)).start();
   }

   /**
    * Each paint runs phase 1 for the current state and phase 2 only when a redraw is pending, then
    * sleeps 10 ms.
    */
   public void paint(Graphics g) {
      graphics = g;
      // Guards against a nested paint while setState is still running for the previous one.
      if (!isPainting) {
         isPainting = true;
         if (canvasWidth > canvasHeight) {
            ;
         }

         // Input is processed on every frame even without a redraw, which lets timed states such
         // as the splash and the progress bar advance.
         this.setState(state, 1);
         if (needsRedraw) {
            this.setState(state, 2);
            needsRedraw = false;
         }

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }

         isPainting = false;
      }
   }

   /**
    * Frame loop: refresh the size, force a paint, service a deferred platform request, pad the
    * frame to at least 76 ms and count down the splash timer.
    */
   public void run() {
      while(running) {
         lastFrameStart = System.currentTimeMillis();
         // State 0 is the loading state; in it layout was already computed by its own phase 0.
         if (state != 0) {
            this.updateSize(this.getWidth(), this.getHeight());
         }

         this.repaint();
         // serviceRepaints blocks until paint has run, so the platform request below sees the
         // state that paint just set.
         this.serviceRepaints();
         if (pendingPlatformRequest) {
            this.handlePlatformRequest();
            pendingPlatformRequest = false;
         }

         try {
            // Busy-waits in 1 ms sleeps until 76 ms have passed since lastFrameStart, which caps
            // the loop near 13 frames per second.
            while(System.currentTimeMillis() - lastFrameStart < 76L) {
               Thread.sleep(1L);
            }
         } catch (Exception e) {
         }

         // Elapsed values outside 1 to 499 ms are ignored, so a clock jump or a long stall cannot
         // end the splash in one step; a 76 ms frame takes 76 off the timer.
         if (splashTimer >= 0) {
            long elapsed = System.currentTimeMillis() - lastFrameStart;
            if (elapsed > 0L && elapsed < 500L) {
               splashTimer = (int)((long)splashTimer - elapsed);
            }
         }
      }

      log("Wrapper Thread ended!");
      // The host MIDlet is ended when the unlocked record is not "1" or when the user chose exit
      // on the success screen; otherwise the wrapper thread just stops.
      if (!isWrapperUnlocked() || exitRequested) {
         log("notifyDestroyed() called");
         GloftCHUK.instance.notifyDestroyed();
      }

   }

   /**
    * Derives page height in lines, wrap width and minimum label width from the canvas size and
    * logo, and resets list scrolling.
    */
   private void computeLayout() {
      if (this.logoImage == null) {
         this.logoImage = this.loadImage("/smsWrapperLogo.png");
      }

      // Tall screens reserve a top margin of 3% (landscape) or 5% (portrait), the logo, and two
      // bands of fontHeight plus 4 pixels for the softkey bar.
      if (canvasHeight > 150) {
         int height = canvasHeight;
         topMargin = canvasHeight * (landscape ? 3 : 5) / 100;
         // Example: height 320 portrait, logo 40, fontHeight 10 gives topMargin 16 and (320 - 56 -
         // 28) / 12 - 1 = 18 lines per page.
         linesPerPage = (height - (topMargin + this.logoImage.getHeight()) - 2 * (2 + fontHeight + 2)) / (fontHeight + 2) - 1;
      } else {
         linesPerPage = canvasHeight / (fontHeight + 2) - 1;
      }

      textWrapWidth = canvasWidth - 10;
      // Labels are at least 40% of the canvas wide; measureText applies this floor to padded
      // widths.
      minTextWidth = canvasWidth * 40 / 100;
      selectedIndex = 0;
      listTopIndex = 0;
   }

   /**
    * Records the new size and recomputes layout only when it changed; a zero dimension skips
    * layout but still forces a redraw.
    */
   private void updateSize(int width, int height) {
      if (width != canvasWidth || height != canvasHeight) {
         log("Size Changed");
         landscape = width > height;
         canvasWidth = width;
         canvasHeight = height;
         if (canvasWidth != 0 && canvasHeight != 0) {
            this.computeLayout();
         }

         needsRedraw = true;
      }

      canvasWidth = width;
      canvasHeight = height;
   }

   /**
    * Takes the screen back from whatever the host MIDlet's Display currently shows and re-applies
    * full-screen mode, which can be lost while another Displayable is current.
    */
   public void showOnDisplay() {
      display = Display.getDisplay(GloftCHUK.instance);
      display.setCurrent(this);
      this.setFullScreenMode(true);
      needsRedraw = true;
   }

   /**
    * Frees images and stops the frame loop; the run method then decides whether to destroy the
    * host MIDlet.
    */
   private void shutdown() {
      this.unloadImages();
      running = false;
   }

   /**
    * Drops the logo, arrow and font image references and removes commands; after this no drawing
    * that needs the font or logo may run.
    */
   private void unloadImages() {
      log("Unloading SMS Wrapper Images...");
      this.logoImage = null;
      this.arrowUpImage = null;
      this.arrowDownImage = null;
      fontImages = null;
      this.removeCommands();
      System.gc();
      log("Unload Ok...");
   }

   private void clearPending() {
   }

   /**
    * Labels are taken from texts by index, with -1 meaning an empty label; an empty label also
    * disables the matching softkey in keyPressed.
    */
   private void setSoftkeyLabels(int rightTextIndex, int leftTextIndex) {
      leftSoftkeyLabel = "";
      rightSoftkeyLabel = "";
      if (rightTextIndex != -1) {
         rightSoftkeyLabel = texts[rightTextIndex];
      }

      if (leftTextIndex != -1) {
         leftSoftkeyLabel = texts[leftTextIndex];
      }

   }

   /**
    * Draws the softkey band and either icons or text labels at the bottom corners, left label
    * anchored top-left and right label top-right.
    */
   private void paintSoftkeys() {
      int margin = 2;
      int softkeyHeight = useSoftkeyIcons ? this.softkeyImages[2].getHeight() : fontHeight;
      int top = canvasHeight - softkeyHeight - 2;
      if (2 <= canvasWidth / 2 - canvasWidth * 15 / 100) {
         margin = 2;
      }

      // The translucent band is drawn only when at least one label is set, and fillBand itself
      // draws only in high-detail mode.
      if (!leftSoftkeyLabel.equalsIgnoreCase("") || !rightSoftkeyLabel.equalsIgnoreCase("")) {
         fillBand(graphics, 0, top - 1, canvasWidth, softkeyHeight, 1728053247, true);
      }

      int leftIcon = softkeyIndexOf(leftSoftkeyLabel);
      if (useSoftkeyIcons) {
         if (leftIcon != -1) {
            int pressed = leftSoftkeySelected ? 1 : 0;
            // softkeyIndexOf returns the normal icon index and adding 1 picks the pressed variant
            // while the softkey is marked selected.
            graphics.drawImage(this.softkeyImages[leftIcon + pressed], margin, top, 20);
         }
      } else {
         drawText(leftSoftkeyLabel, graphics, canvasWidth, margin, top, 20);
      }

      int rightIcon = softkeyIndexOf(rightSoftkeyLabel);
      if (useSoftkeyIcons) {
         if (rightIcon != -1) {
            int pressed = rightSoftkeySelected ? 1 : 0;
            graphics.drawImage(this.softkeyImages[rightIcon + pressed], canvasWidth - margin, top, 24);
         }
      } else {
         drawText(rightSoftkeyLabel, graphics, canvasWidth, canvasWidth - margin, top, 24);
      }

   }

   public void removeCommands() {
      // MicroEmulator throws on removeCommand(null), which MIDP ignores; no command is ever added
      if (leftCommand != null) this.removeCommand(leftCommand);
      if (rightCommand != null) this.removeCommand(rightCommand);
   }

   /**
    * Commands 0 to 2 act as confirm and 3 or 4 as back, matching the left and right softkey
    * actions of keyPressed.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command != commands[0] && command != commands[2] && command != commands[1]) {
         if (command == commands[3] || command == commands[4]) {
            pendingAction = 2;
            needsRedraw = true;
         }
      } else {
         pendingAction = 1;
         needsRedraw = true;
      }

   }

   protected void showNotify() {
      needsRedraw = true;
      log("SMSWrapperCanvas.showNotify() called");
   }

   protected void sizeChanged(int width, int height) {
      this.updateSize(width, height);
      log("SMSWrapperCanvas.sizeChanged() called");
   }

   /**
    * Maps a key code to pendingAction: -1 or '2' move up, -2 or '8' move down, -3 deletes, -5 or
    * '5' confirms, -6 and -7 act only when their softkey has a label; in state 13 the digit keys
    * are not treated as navigation so they reach handleCodeInput, and in state 14 '5' is not
    * treated as confirm.
    */
   protected void keyPressed(int keyCode) {
      lastKeyCode = keyCode;
      if (lastKeyCode != -1 && lastKeyCode != 50 || state == 13) {
         if (lastKeyCode != -2 && lastKeyCode != 56 || state == 13) {
            if (lastKeyCode == -3) {
               pendingAction = 5;
            } else if (lastKeyCode != -5 && (lastKeyCode != 53 || state == 13 || state == 14)) {
               if (lastKeyCode == -6 && !leftSoftkeyLabel.equals("")) {
                  pendingAction = 1;
               } else if (lastKeyCode == -7 && !rightSoftkeyLabel.equals("")) {
                  pendingAction = 2;
               } else {
                  pendingAction = 0;
               }
            } else {
               pendingAction = 1;
            }
         } else {
            pendingAction = 4;
         }
      } else {
         pendingAction = 3;
      }

      needsRedraw = true;
   }

   /**
    * Pointer events only store the position and press state and request a redraw.
    */
   protected void pointerPressed(int x, int y) {
      pointerState = 1;
      pointerX = x;
      pointerY = y;
      needsRedraw = true;
   }

   protected void pointerDragged(int x, int y) {
      pointerState = 1;
      pointerX = x;
      pointerY = y;
      needsRedraw = true;
   }

   protected void pointerReleased(int x, int y) {
      pointerState = 2;
      pointerX = x;
      pointerY = y;
      needsRedraw = true;
   }

   /**
    * Discards its message; callers still build their StringBuffer arguments.
    */
   public static void log(String message) {
   }

   /**
    * Reads the JAD properties in a fixed order and stops at the first missing or invalid one,
    * naming it in errorKey and returning false; true means profiles, demo time, phone model and
    * full-version URL are all set.
    */
   private boolean loadSmsFields() {
      debugNumber = GloftCHUK.instance.getAppProperty("SMS-DebugNumber");
      // The SMSC number is optional; when present it lets state 1 pick a country automatically.
      String smsc = System.getProperty("wireless.messaging.sms.smsc");
      if (smsc != null) {
         smscNumber = smsc;
      }

      gameCodeIgp = GloftCHUK.instance.getAppProperty("SMS-GameCodeIGP");
      if (gameCodeIgp != null) {
         try {
            demoTimeMs = Long.parseLong(GloftCHUK.instance.getAppProperty("SMS-DemoTime"));
         } catch (Exception e) {
            errorKey = "SMS-DemoTime";
            return false;
         }

         phoneModel = GloftCHUK.instance.getAppProperty("SMS-PhoneModel");
         if (phoneModel == null) {
            errorKey = "SMS-PhoneModel";
            return false;
         } else {
            String profileIds = GloftCHUK.instance.getAppProperty("SMS-Profiles");
            if (profileIds == null) {
               errorKey = "SMS-Profiles";
               return false;
            } else {
               String[] profileIdList = this.splitProfiles(profileIds);
               if (profileIdList == null) {
                  log("Failed: getProfilesID()");
                  errorKey = "getProfilesID()";
                  return false;
               } else if (!this.loadProfiles(profileIdList, this.loadProfilesResource())) {
                  log("Failed: loadProfileConfiguration()");
                  errorKey = "loadProfileConfiguration()";
                  return false;
               } else {
                  log("Profiles loaded OK!");
                  String defaultProfile = GloftCHUK.instance.getAppProperty("SMS-Default-Profile");
                  // The default profile counts only if it is non-empty and appears somewhere in
                  // SMS-Profiles; a listed id with no matching profile row fails the load.
                  if (defaultProfile != null && profileIds.indexOf(defaultProfile) != -1 && !defaultProfile.equals("")) {
                     currentProfile = this.findProfileIndex(defaultProfile);
                     defaultProfileFound = true;
                     if (currentProfile == -1) {
                        errorKey = "SMS-Default-Profile is wrong";
                        return false;
                     }
                  }

                  fullVersionUrl = GloftCHUK.instance.getAppProperty("MIDLET-FULLVERSION-URL");
                  if (fullVersionUrl == null) {
                     errorKey = "midletFullVersion";
                     return false;
                  } else {
                     log("SMS Fields parsed OK!");
                     return true;
                  }
               }
            }
         }
      } else {
         errorKey = "SMS-GameCodeIGP";
         return false;
      }
   }

   /**
    * Case-insensitive match on column 0; the loop stops at the first match, so duplicate ids
    * resolve to the earliest row.
    */
   private int findProfileIndex(String profileId) {
      int index = -1;

      for(int i = 0; index == -1 && i < profileTable.length; ++i) {
         if (profileTable[i][0].equalsIgnoreCase(profileId)) {
            index = i;
         }
      }

      return index;
   }

   /**
    * Fills profileTable from the resource lines by position: row i comes from line i, whatever id
    * is in that line, and the id list only sets the row count.
    */
   private boolean loadProfiles(String[] profileIds, String[] profileLines) {
      log("loadProfileConfiguration()");
      if (profileLines == null) {
         return false;
      } else {
         profileTable = new String[profileIds.length][12];

         // each profile line holds 12 fields, each terminated by ';'
         for(int profile = 0; profile < profileIds.length; ++profile) {
            // Each line must hold at least 12 semicolons; a missing one makes indexOf return -1
            // and substring throw, and text after the 12th field is ignored.
            int start = 0;

            for(int field = 0; field < 12; ++field) {
               int end = profileLines[profile].indexOf(";", start);
               String value = profileLines[profile].substring(start, end);
               profileTable[profile][field] = value;
               start = end + 1;
            }
         }

         return true;
      }
   }

   /**
    * Appends at most five digits from the last key code and removes the last digit on a delete
    * action.
    */
   public void handleCodeInput() {
      if (lastKeyCode != 0) {
         if (lastKeyCode >= 48 && lastKeyCode <= 57 && enteredCode.length() < 5) {
            // ASCII digit codes run from 48 to 57, so key code 55 gives digit 7.
            int digit = -(48 - lastKeyCode);
            enteredCode = enteredCode + "" + digit;
         }

         // Clearing the key code makes each press append once even though phase 1 runs on every
         // frame.
         lastKeyCode = 0;
      }

      if (pendingAction == 5 && enteredCode.length() > 0) {
         enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
      }

   }

   /**
    * Paints a black screen with the operator logo centred at a fixed point, independent of the
    * canvas size.
    */
   public void paintBackground() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.drawImage(operatorLogo, 120, 160, 3);
   }

   // phase 0 enters the state, phase 1 handles input, phase 2 draws it
   public void setState(int newState, int phase) {
      // Nested calls change state immediately, so code after a nested setState in the same case
      // keeps running with the new state.
      if (state != newState) {
         state = newState;
      }

      // Entering any state forgets the last key and scrolls lists back to the top.
      if (phase == 0) {
         lastKeyCode = 0;
         selectedIndex = 0;
         listTopIndex = 0;
      }

      switch (state) {
         case 0:
            if (phase == 0) {
               // Deleting unknown record stores comes first so the reads below only see the four
               // known stores.
               cleanRecordStores();
               this.loadImages();
               this.loadFonts();
               configLoaded = this.loadSmsFields();
               // languageTextWidths must exist before loadLanguageLabels, because every loadTexts
               // call records widths for its language there.
               languageNames = this.loadLanguages();
               languageTextWidths = new int[languageNames.length];
               languageLabels = this.loadLanguageLabels();
               String savedLanguage = this.loadSavedLanguage();
               boolean useDefaultLanguage = true;
               int language = -1;
               // A stored language is used only if it is below the number of languages; a
               // non-numeric record makes parseInt throw.
               if (!savedLanguage.equals("")) {
                  language = Integer.parseInt(savedLanguage);
                  if (language < languageLabels.length && language != -1) {
                     useDefaultLanguage = false;
                  }
               }

               if (useDefaultLanguage) {
                  this.loadTexts(0);
               } else {
                  this.loadTexts(language);
               }

               // A configuration failure enters the unavailable state at once, but the rest of
               // initialisation still runs after that call returns.
               if (!configLoaded) {
                  this.setState(23, 0);
               }

               smsDemo = this.loadSmsEnabled();
               unlockCode = this.loadUnlockCode();
               // Compared by reference, this matches the literal "" that loadUnlockCode returns
               // when no code is stored, and then a fresh code from 1000 to 9999 is drawn.
               if (unlockCode == "") {
                  unlockCode = this.randomNumber(1000, 9999);
               }

               log(new StringBuffer("unlockCode: ").append(unlockCode).toString());
               // List rows are as tall as the centre tile image in high-detail mode and as tall as
               // the font otherwise.
               if (useHighDetail) {
                  itemHeight = this.itemImages[4].getHeight();
               } else {
                  itemHeight = fontHeight;
               }

               this.updateSize(this.getWidth(), this.getHeight());
               this.computeLayout();
            } else {
               // Any later phase of state 0 starts a 3 second splash.
               splashTimer = 3000;
               this.setState(25, 0);
            }
            break;
         case 1:
            // Builds the country menu from the profiles, or skips it when one country exists, a
            // default profile was found or the SMSC picks a country.
            if (phase == 0) {
               currentCountryIndex = -1;
               currentProfile = -1;
               maxWidthSelect = 0;
               countries = this.buildCountryList();
               String[] labels = new String[countries.length];
               int[] keys = new int[countries.length];

               for(int i = 0; i < keys.length; ++i) {
                  labels[i] = countries[i];
                  keys[i] = i;
               }

               // a country may name an SMSC prefix in parentheses; the longest prefix matching the device's SMSC wins
               int bestMatchLength = 0;

               // Example: entry "Italy(39)" gives prefix "39" of length 2; an SMSC whose
               // characters from index 1 start with "39" selects it, and a longer matching prefix
               // replaces a shorter one.
               for(int i = 0; i < countries.length; ++i) {
                  int open = countries[i].indexOf(40);
                  if (open != -1) {
                     ++open;
                     int close = countries[i].indexOf(41, open);
                     if (close != -1 && bestMatchLength < close - open) {
                        String prefix = countries[i].substring(open, close);
                        if (smscNumber != null && smscNumber.startsWith(prefix, 1)) {
                           currentCountryIndex = this.findCountryIndex(countries[i]);
                           bestMatchLength = close - open;
                           profileMatched = true;
                        }

                        // Only an entry whose prefix is longer than the best match so far has its
                        // label cut to the text before the parenthesis.
                        labels[i] = countries[i].substring(0, open - 1);
                     }
                  }
               }

               // A single country goes straight to carrier selection with index 0.
               if (keys.length == 1) {
                  currentCountryIndex = 0;
                  this.setState(2, 0);
               } else if (defaultProfileFound) {
                  this.setState(6, 0);
               } else if (profileMatched) {
                  this.setState(2, 0);
               } else if (keys.length > 1) {
                  for(int i = 0; i < labels.length; ++i) {
                     int width = measureText(labels[i].toUpperCase(), true);
                     if (width > maxWidthSelect) {
                        maxWidthSelect = width;
                     }
                  }

                  currentPrompt = texts[37];
                  currentKeys = keys;
                  currentLabels = labels;
                  this.setSoftkeyLabels(3, 0);
               }
            }

            if (phase == 1) {
               // A nested setState ends by clearing pendingAction, so the applyPendingAction call
               // below does nothing after a back transition.
               if (pendingAction == 2) {
                  if (demoEnabled) {
                     this.setState(12, 0);
                  } else {
                     this.setState(5, 0);
                  }
               }

               this.applyPendingAction();
               // The translated international entry leads to the full-version request instead of a
               // carrier list.
               if (currentCountryIndex != -1) {
                  if (countries[currentCountryIndex].equalsIgnoreCase(texts[19])) {
                     this.setState(21, 0);
                  } else {
                     this.setState(2, 0);
                  }
               }
            }

            if (phase == 2) {
               this.drawMenu(currentKeys, currentLabels, 0, currentPrompt, false, false);
            }
            break;
         case 2:
            if (phase == 0) {
               currentCarrierIndex = -1;
               currentProfile = -1;
               maxWidthCarrier = 0;
               // Zero carriers leave a single empty placeholder at index 0; one carrier is chosen
               // automatically and, when it matches a profile, goes straight to the price screen.
               carriers = this.getCarriersForCountry(countries[currentCountryIndex]);
               if (carriers.length == 0) {
                  currentCarrierIndex = 0;
                  carriers = new String[]{""};
               } else if (carriers.length == 1) {
                  currentCarrierIndex = 0;
                  currentProfile = this.findCurrentProfile();
                  log(new StringBuffer("STATE_CARRIER_SELECTION: currentProfile: ").append(currentProfile).toString());
                  if (currentProfile != -1) {
                     this.setState(6, 0);
                  }
               } else if (carriers.length > 1) {
                  // More than one carrier gets an extra final entry, texts[20], which leads to the
                  // full-version request.
                  String[] found = carriers;
                  carriers = new String[carriers.length + 1];
                  System.arraycopy(found, 0, carriers, 0, found.length);
                  carriers[found.length] = texts[20];
                  int[] keys = new int[carriers.length];

                  for(int i = 0; i < keys.length; ++i) {
                     keys[i] = i;
                     int width = measureText(carriers[i].toUpperCase(), true);
                     if (width > maxWidthCarrier) {
                        maxWidthCarrier = width;
                     }
                  }

                  currentKeys = keys;
                  currentLabels = carriers;
                  currentPrompt = texts[38];
                  this.setSoftkeyLabels(3, 0);
               }
            }

            if (phase == 1) {
               if (pendingAction == 2) {
                  // Back returns to the country menu only if the user actually chose a country
                  // there; otherwise it goes to the main menu.
                  if (countries.length > 1 && !profileMatched) {
                     this.setState(1, 0);
                  } else {
                     this.setState(5, 0);
                  }
               }

               this.applyPendingAction();
               if (currentCarrierIndex != -1) {
                  if (carriers[currentCarrierIndex].equalsIgnoreCase(texts[20])) {
                     this.setState(21, 0);
                  } else {
                     currentProfile = this.findCurrentProfile();
                     if (currentProfile != -1) {
                        this.setState(6, 0);
                     }
                  }
               }
            }

            if (phase == 2) {
               this.drawMenu(currentKeys, currentLabels, 0, currentPrompt, false, false);
            }
            break;
         case 3:
            if (phase == 0) {
               // With a default profile, the choices are the languages listed in its column 11;
               // otherwise every language is offered.
               if (defaultProfileFound) {
                  carrierIndices = this.getProfileCarrierIndices();
                  selectionIndices = new int[carrierIndices.length];
               } else {
                  selectionIndices = new int[languageLabels.length];
               }

               for(int i = 0; i < selectionIndices.length; ++i) {
                  selectionIndices[i] = i;
               }

               // A single choice is taken without showing the menu.
               if (selectionIndices.length == 1) {
                  currentSelection = selectionIndices[0];
                  this.setState(4, 0);
               } else {
                  if (defaultProfileFound) {
                     currentLabels = this.labelsFor(carrierIndices);
                  } else {
                     currentLabels = languageLabels;
                  }

                  currentKeys = selectionIndices;
                  currentSelection = -1;
                  currentPrompt = texts[39];
                  this.setSoftkeyLabels(4, 0);
               }
            }

            if (phase == 1) {
               if (pendingAction == 2) {
                  // Back from language selection shuts the wrapper down.
                  this.setState(24, 0);
               }

               this.applyPendingAction();
               if (currentSelection != -1) {
                  this.setState(4, 0);
               }
            }

            if (phase == 2) {
               this.drawMenu(currentKeys, currentLabels, 0, currentPrompt, false, false);
            }
            break;
         case 4:
            if (phase == 0) {
               // The two templates are saved after loading so the prompt builders, which overwrite
               // texts[21] and texts[22], always start from the unmodified text.
               this.loadTexts(currentSelection);
               smsTemplate = texts[22];
               wapTemplate = texts[21];
               this.setState(5, 0);
            }
            break;
         case 5:
            if (phase == 0) {
               // Which main-menu items appear depends on the stored SMS flag and on whether the
               // demo may be played again.
               if (smsDemo) {
                  if (demoEnabled) {
                     currentKeys = keysProfileNoCancel;
                  } else {
                     currentKeys = keysProfileList;
                  }
               } else {
                  currentKeys = keysCountrySelect;
               }

               // The back label appears only when Back can return to a selection menu; otherwise
               // the right softkey shows texts[4].
               if (selectionIndices.length > 1) {
                  this.setSoftkeyLabels(3, 0);
               } else {
                  this.setSoftkeyLabels(4, 0);
               }
            }

            if (phase == 1) {
               if (pendingAction == 2) {
                  if (selectionIndices.length > 1) {
                     this.setState(3, 0);
                  } else {
                     this.setState(24, 0);
                  }
               }

               this.applyPendingAction();
            }

            if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, null, false, false);
            }
            break;
         case 6:
            if (phase == 0) {
               // WAP profiles skip the price screen and go through state 22 to the platform
               // request.
               if (profileTable[currentProfile][5].equals("WAP")) {
                  this.setState(22, 0);
               } else {
                  // Puts the price into texts[21], which phase 2 draws as the prompt.
                  this.buildCarrierPrompt();
                  currentPrompt = texts[21];
                  pageStart = 0;
                  pageEnd = currentPrompt.length();
                  currentKeys = keysEntry;
                  this.setSoftkeyLabels(3, 0);
               }
            }

            if (phase == 1) {
               if (pendingAction == 2) {
                  // Back returns to carrier or country choice only when the user picked the
                  // profile manually from more than one.
                  if (profileTable.length > 1 && !defaultProfileFound && !profileMatched) {
                     if (carriers.length > 1) {
                        this.setState(2, 0);
                     } else {
                        this.setState(1, 0);
                     }
                  } else if (demoEnabled) {
                     this.setState(12, 0);
                  } else {
                     this.setState(5, 0);
                  }
               }

               this.applyPendingAction();
               pageStart = 0;
               pageEnd = currentPrompt.length();
               // Page bounds here reuse pageBreaks from the last paged state, if any.
               if (pageBreaks != null && pageBreaks.length > 1) {
                  if (pageIndex > 1) {
                     pageStart = pageBreaks[pageIndex - 1];
                  }

                  if (pageIndex < pageBreaks.length) {
                     pageEnd = pageBreaks[pageIndex];
                  }
               }
            }

            if (phase == 2) {
               String prompt = texts[21];
               this.drawMenu(currentKeys, texts, 5, prompt, false, false);
            }
            break;
         case 7:
            if (phase == 0) {
               currentPrompt = texts[33];
               this.setSoftkeyLabels(3, -1);
            } else if (phase == 1) {
               if (pendingAction == 2) {
                  this.setState(5, 0);
               }
            } else if (phase == 2) {
               this.drawMenu((int[])null, (String[])null, 0, currentPrompt, false, false);
            }
            break;
         case 8:
         case 18:
            if (phase == 0) {
               currentKeys = null;
               if (state == 18) {
                  currentPrompt = texts[31];
               } else {
                  // The help text is the profile's entry for the chosen language code; an empty
                  // entry falls back to the built SMS prompt.
                  currentPrompt = this.extractBracketValue(languageNames[currentSelection]);
                  if (currentPrompt.length() == 0) {
                     this.buildWapPrompt();
                     currentPrompt = texts[22];
                  }
               }

               // Wrapping happens once on entry, upper-cased to match how drawTextAligned renders
               // it.
               wrappedText = wrapText(currentPrompt.toUpperCase(), textWrapWidth, 1000);
               // Example: 40 wrapped lines with 18 lines per page give 3 pages; each later break
               // is the offset just after the 18th newline from the previous break.
               pageBreaks = new int[this.countLines(wrappedText, linesPerPage)];
               pageBreaks[0] = 0;
               pageStart = 0;
               pageIndex = 1;
               if (pageBreaks.length > 1) {
                  for(int i = 2; i <= pageBreaks.length; ++i) {
                     pageBreaks[i - 1] = this.findLineOffset(wrappedText, pageBreaks[i - 2], linesPerPage);
                  }

                  pageEnd = pageBreaks[1];
                  this.setSoftkeyLabels(3, 1);
               } else {
                  pageEnd = wrappedText.length();
                  this.setSoftkeyLabels(3, -1);
               }
            } else if (phase == 1) {
               // Confirm moves to the next page and keeps the next label only while another page
               // follows.
               if (pendingAction == 1) {
                  if (pageIndex != pageBreaks.length) {
                     ++pageIndex;
                  }

                  if (pageIndex != pageBreaks.length && pageBreaks.length != 1) {
                     this.setSoftkeyLabels(3, 1);
                  } else {
                     this.setSoftkeyLabels(3, -1);
                  }
               } else if (pendingAction == 2) {
                  // Back on a later page steps back one page; on the first page it leaves, to the
                  // price screen from state 8 or the main menu from state 18.
                  if (pageIndex > 1 && pageBreaks.length > 1) {
                     this.setSoftkeyLabels(3, 1);
                  } else if (state == 8) {
                     this.setState(6, 0);
                  } else {
                     this.setState(5, 0);
                  }

                  --pageIndex;
               }

               pageStart = 0;
               pageEnd = wrappedText.length();
               if (pageBreaks.length > 1) {
                  if (pageIndex > 1) {
                     pageStart = pageBreaks[pageIndex - 1];
                  }

                  if (pageIndex < pageBreaks.length) {
                     pageEnd = pageBreaks[pageIndex];
                  }
               }
            } else if (phase == 2) {
               // The prompt is hidden so only the logo and softkeys are drawn, then the page text
               // is centred in the space between the logo and the softkey bar.
               this.drawMenu((int[])null, (String[])null, 0, currentPrompt, false, true);
               String page = wrappedText.substring(pageStart, pageEnd);
               // Example: height 320, fontHeight 10, topMargin 16, logo 40 gives 250 pixels of
               // space and a centre line at 56 + 125 = 181.
               int available = canvasHeight - (2 + fontHeight + 2) - (topMargin + this.logoImage.getHeight());
               int centerY = topMargin + this.logoImage.getHeight() + (available >> 1);
               drawTextAligned(page, graphics, textWrapWidth, canvasWidth >> 1, centerY, 3, linesPerPage);
            }
            break;
         case 9:
            if (phase == 0) {
               currentKeys = null;
               currentPrompt = texts[23];
               // smsReady is set again by buildSmsContent below, so the progress bar shows until
               // something else clears it; the field is public and in this class only entry to
               // this state clears it.
               smsReady = false;
               this.buildSmsContent();
               this.setSoftkeyLabels(-1, -1);
            } else if (smsReady) {
               // Drawing runs in phase 1 as well, which animates the progress bar on every frame
               // without waiting for a redraw request.
               this.drawMenu((int[])null, texts, 5, currentPrompt, false, false);
               this.drawProgressBar();
            } else if (smsDemo) {
               this.setState(10, 0);
            } else {
               this.setState(11, 0);
            }
            break;
         case 10:
            if (phase == 0) {
               // Keys 0 and 8 lead to states 5 and 24; in state 11 keys 10 and 8 lead to state 9,
               // which sends again, and 24.
               currentPrompt = texts[24];
               currentKeys = keysSingleBack;
               this.setSoftkeyLabels(-1, 0);
            } else if (phase == 1) {
               this.applyPendingAction();
               needsRedraw = true;
            } else if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, false, false);
            }
            break;
         case 11:
            if (phase == 0) {
               currentPrompt = texts[25];
               currentKeys = keysStartUp;
               this.setSoftkeyLabels(-1, 0);
            } else if (phase == 1) {
               this.applyPendingAction();
               needsRedraw = true;
            } else if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, false, false);
            }
            break;
         case 12:
            if (phase == 0) {
               currentPrompt = texts[26];
               // Remembers the screen the game was showing so startWrappedGame can restore it,
               // then takes the display back after a short pause.
               previousDisplayable = display.getCurrent();

               try {
                  Thread.sleep(200L);
               } catch (Exception e) {
               }

               this.showOnDisplay();
               this.updateSize(this.getWidth(), this.getHeight());
               // The stored Graphics came from an earlier paint, so translation and clip are reset
               // to the full canvas before it is used again.
               graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
               graphics.setClip(0, 0, canvasWidth, canvasHeight);
               if (unavailable) {
                  this.setState(23, 0);
               } else if (smsDemo) {
                  currentKeys = keysWapPrompt;
               } else {
                  currentKeys = keysSmsPrompt;
               }

               this.setSoftkeyLabels(-1, 0);
            } else if (phase == 1) {
               this.applyPendingAction();
            } else if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, false, false);
            }
            break;
         case 13:
            if (phase == 0) {
               // The entered code starts empty each time; key 12 confirms it through state 15.
               enteredCode = "";
               currentKeys = keysBack;
               currentPrompt = texts[28];
               this.setSoftkeyLabels(3, 0);
            } else if (phase == 1) {
               if (pendingAction == 2) {
                  if (demoEnabled) {
                     this.setState(12, 0);
                  } else {
                     this.setState(5, 0);
                  }
               }

               // Digits are taken before the pending action runs, so a digit press is recorded
               // even though it also set a navigation action.
               this.handleCodeInput();
               this.applyPendingAction();
            } else if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, true, false);
            }
            break;
         case 14:
            if (phase == 0) {
               enteredCode = "";
               currentKeys = null;
               currentPrompt = texts[27];
               this.setSoftkeyLabels(3, 2);
            } else if (phase == 1) {
               // This entry screen has no list: left softkey checks the code and right softkey
               // returns to the main menu.
               if (pendingAction == 1) {
                  this.setState(15, 0);
               } else if (pendingAction == 2) {
                  this.setState(5, 0);
               }

               this.handleCodeInput();
            } else if (phase == 2) {
               this.drawMenu((int[])null, (String[])null, 0, currentPrompt, true, false);
            }
            break;
         case 15:
            if (phase == 0) {
               // Success and failure only differ in the next state; success also stores the
               // unlocked flag inside checkUnlockCode.
               codeCorrect = this.checkUnlockCode();
               if (codeCorrect) {
                  this.setState(16, 0);
               } else {
                  this.setState(17, 0);
               }
            }
            break;
         case 16:
            if (phase == 0) {
               currentPrompt = texts[29];
               currentKeys = keysRetry;
               this.setSoftkeyLabels(-1, 0);
            } else if (phase == 1) {
               if (pendingAction == 1) {
                  // Any confirm stops the frame loop and starts the game; the selected key still
                  // runs through applyPendingAction, where key 8 also requests exit.
                  running = false;
                  this.startWrappedGame();
               }

               this.applyPendingAction();
               needsRedraw = true;
            } else if (phase == 2 && !GloftCHUK.demoRunning) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, false, false);
            }
            break;
         case 17:
            if (phase == 0) {
               currentPrompt = texts[30];
               currentKeys = keysCancel;
               this.setSoftkeyLabels(-1, 0);
            } else if (phase == 1) {
               this.applyPendingAction();
            } else if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, false, false);
            }
            break;
         case 19:
            if (phase == 0) {
               currentKeys = null;
               // Puts the demo length in seconds into texts[32] before it becomes the prompt.
               this.formatDemoTime();
               currentPrompt = texts[32];
               // When the SMS flag is set and replay is allowed, the game starts as soon as this
               // state is entered.
               if (smsDemo && demoEnabled) {
                  this.startWrappedGame();
               }

               this.setSoftkeyLabels(3, 1);
            } else if (phase == 1) {
               if (pendingAction != 1) {
                  if (pendingAction == 2) {
                     if (unavailable) {
                        this.setState(23, 0);
                     } else {
                        this.setState(5, 0);
                     }
                  }
               } else {
                  this.startWrappedGame();
               }
            } else if (phase == 2 && (!smsDemo || smsDemo && !demoEnabled) && !GloftCHUK.demoRunning) {
               // Nothing is drawn when the game was started on entry or is already running, since
               // the wrapper's images are gone by then.
               this.drawMenu((int[])null, texts, 5, currentPrompt, false, false);
            }
            break;
         case 20:
         default:
            break;
         case 21:
            if (phase == 0) {
               log(new StringBuffer("STATE_PLATFORM_REQUEST: midletFullVersion: ").append(fullVersionUrl).toString());
               if (fullVersionUrl != null) {
                  // Only raises the flag; the run loop performs the request after the next paint.
                  pendingPlatformRequest = true;
               }
            }
            break;
         case 22:
            if (phase == 0) {
               // Routes by the profile type in column 5; any other value leaves the wrapper in
               // this state.
               if (profileTable[currentProfile][5].equals("SMS")) {
                  this.setState(9, 0);
               } else if (profileTable[currentProfile][5].equals("WAP")) {
                  this.setState(21, 0);
               }
            }
            break;
         case 23:
            if (phase == 0) {
               // Marks the game unavailable, switches to the first language and fixes the demo at
               // 5000 ms, so the demo prompt shows 5 seconds.
               unavailable = true;
               currentSelection = 0;
               if (demoEnabled) {
                  currentPrompt = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@PUBLISHER.EXAMPLE. TO PLAY THE DEMO AGAIN, RESTART THE APPLICATION";
                  currentKeys = keysEmpty;
               } else {
                  currentPrompt = "YOUR GAME ISN'T AVAILABLE YET, PLEASE CONTACT SUPPORT@PUBLISHER.EXAMPLE. YOU CAN STILL ENJOY THE DEMO";
                  currentKeys = keysDemo;
               }

               this.loadTexts(currentSelection);
               demoTimeMs = 5000L;
               this.formatDemoTime();
               this.clearPending();
               this.setSoftkeyLabels(-1, 0);
            } else if (phase == 1) {
               this.applyPendingAction();
            } else if (phase == 2) {
               this.drawMenu(currentKeys, texts, 5, currentPrompt, false, false);
            }
            break;
         case 24:
            if (phase == 0) {
               // Stopping the loop here leads run to destroy the host MIDlet unless the wrapper
               // was unlocked.
               this.shutdown();
            }
            break;
         case 25:
            // The splash draws directly on every phase and leaves for language selection once
            // splashTimer drops below zero.
            if (operatorLogo != null) {
               this.paintBackground();
            }

            if (splashTimer < 0) {
               needsRedraw = true;
               this.setState(3, 0);
            }
      }

      // Clearing here makes every action count once, including actions that triggered a nested
      // state change.
      pendingAction = 0;
   }

   /**
    * Applies the pending action to the current list: selection records the chosen country, carrier
    * or language in states 1 to 3 and otherwise follows stateTargets; up and down move the
    * highlight and scroll it into view.
    */
   private void applyPendingAction() {
      if (pendingAction != 0) {
         switch (pendingAction) {
            case 1:
               switch (state) {
                  case 1:
                     // Labels are matched back to the full country and carrier strings by
                     // substring, because their displayed labels may have had the SMSC prefix
                     // removed.
                     currentCountryIndex = this.findCountryIndex(currentLabels[selectedIndex]);
                     return;
                  case 2:
                     currentCarrierIndex = this.findCarrierIndex(currentLabels[selectedIndex]);
                     return;
                  case 3:
                     if (defaultProfileFound) {
                        currentSelection = carrierIndices[selectedIndex];
                     } else {
                        currentSelection = currentKeys[selectedIndex];
                     }

                     // The chosen language index is saved so the next start uses it without asking
                     // again.
                     writeRecord(recordStoreNames[3], String.valueOf(currentSelection));
                     return;
                  case 16:
                     // On the success screen key 8 marks that the host must be destroyed even
                     // though it is now unlocked.
                     if (currentKeys[selectedIndex] == 8) {
                        exitRequested = true;
                     }
               }

               // Example: in the main menu with keys {1, 3, 4, 8} and row 2 selected, key 4 is
               // used and stateTargets[4] enters state 7.
               lastAction = currentKeys[selectedIndex];
               this.setState(stateTargets[lastAction], 0);
               break;
            case 2:
            default:
               break;
            case 3:
               // Moving up past the first visible row scrolls the list one row up.
               if (selectedIndex > 0) {
                  --selectedIndex;
                  if (selectedIndex < listTopIndex) {
                     --listTopIndex;
                  }
               }
               break;
            case 4:
               // Example: with 3 visible rows and listTopIndex 0, moving to row 3 passes 3 - 1 + 0
               // and scrolls so rows 1 to 3 show.
               if (selectedIndex < currentKeys.length - 1) {
                  ++selectedIndex;
                  if (selectedIndex > visibleRows - 1 + listTopIndex) {
                     ++listTopIndex;
                  }
               }
         }

      }
   }

   /**
    * Frees the wrapper images, gives the screen back to the game and calls the host's startApp; a
    * locked copy also schedules the demo end after demoTimeMs.
    */
   private void startWrappedGame() {
      GloftCHUK.demoRunning = true;
      this.unloadImages();
      if (previousDisplayable != null) {
         display.setCurrent(previousDisplayable);
      }

      try {
         GloftCHUK.instance.startApp();
         log("Wrapped GAME Started!");
      } catch (MIDletStateChangeException e) {
      }

      if (!isWrapperUnlocked()) {
         DemoEndTask.scheduleDemoEnd(demoTimeMs);
      }
   }

   /**
    * SMS profiles start a sender thread; WAP profiles, and the case with no profile chosen, open
    * the full-version URL.
    */
   private void handlePlatformRequest() {
      if (currentProfile != -1) {
         if (profileTable[currentProfile][5].equals("SMS")) {
            (new SmsSender(this)).start();
         } else if (profileTable[currentProfile][5].equals("WAP")) {
            this.openFullVersion();
         }
      } else {
         this.openFullVersion();
      }

   }

   /**
    * Asks the platform to open the full-version URL and stops the frame loop only when the request
    * succeeds; a ConnectionNotFoundException leaves the wrapper running.
    */
   private void openFullVersion() {
      try {
         GloftCHUK.instance.platformRequest(fullVersionUrl);
         log("platformRequest() called on Thread");
         running = false;
      } catch (ConnectionNotFoundException e) {
      }

   }

   // a trailing (L) or (R) in column 4 decides on which side of the amount the rest of column 4 is placed
   private void buildCarrierPrompt() {
      // Example: column 4 "USD(L)" with amount "0.99" in column 8 puts "USD0.99" in place of "$";
      // "USD(R)" gives "0.99 USD", and a value without a marker is used whole on the right.
      String result = "";
      texts[21] = wapTemplate;
      String template = texts[21];
      String side = "";
      String currency = "";
      if (profileTable[currentProfile][4].length() >= 3) {
         side = profileTable[currentProfile][4].substring(profileTable[currentProfile][4].length() - 3, profileTable[currentProfile][4].length());
         currency = profileTable[currentProfile][4].substring(0, profileTable[currentProfile][4].length() - 3);
      }

      if (!side.equals("(R)") && !side.equals("(L)")) {
         side = "(R)";
         currency = profileTable[currentProfile][4];
      }

      // Only the first "$" is replaced; without one, texts[21] keeps the unmodified template.
      int index = template.indexOf("$");
      if (index != -1) {
         if (side.equals("(L)")) {
            result = template.substring(0, index) + currency + profileTable[currentProfile][8] + template.substring(index + "$".length(), template.length());
         } else {
            result = template.substring(0, index) + profileTable[currentProfile][8] + " " + currency + template.substring(index + "$".length(), template.length());
         }

         texts[21] = result;
      }

   }

   /**
    * Fills placeholders $1 to $4 of the saved SMS template into texts[22]: $1 and $2 take amounts
    * from columns 8 and 6 with currency from column 4, $3 takes column 7 and $4 the service
    * number; each replaces its first occurrence only.
    */
   private void buildWapPrompt() {
      String result = "";
      texts[22] = smsTemplate;
      String text = texts[22];
      String side = "";
      String currency = "";
      if (profileTable[currentProfile][4].length() >= 3) {
         side = profileTable[currentProfile][4].substring(profileTable[currentProfile][4].length() - 3, profileTable[currentProfile][4].length());
         currency = profileTable[currentProfile][4].substring(0, profileTable[currentProfile][4].length() - 3);
      }

      if (!side.equals("(R)") && !side.equals("(L)")) {
         side = "(R)";
         currency = profileTable[currentProfile][4];
      }

      int index = text.indexOf("$1");
      if (index != -1) {
         if (side.equals("(L)")) {
            result = text.substring(0, index) + currency + profileTable[currentProfile][8] + text.substring(index + "$1".length(), text.length());
         } else {
            result = text.substring(0, index) + profileTable[currentProfile][8] + " " + profileTable[currentProfile][4] + text.substring(index + "$1".length(), text.length());
         }

         text = result;
      }

      index = text.indexOf("$2");
      if (index != -1) {
         if (side.equals("(L)")) {
            result = text.substring(0, index) + profileTable[currentProfile][4] + profileTable[currentProfile][6] + text.substring(index + "$2".length(), text.length());
         } else {
            result = text.substring(0, index) + profileTable[currentProfile][6] + " " + profileTable[currentProfile][4] + text.substring(index + "$2".length(), text.length());
         }

         text = result;
      }

      index = text.indexOf("$3");
      if (index != -1) {
         result = text.substring(0, index) + profileTable[currentProfile][7] + text.substring(index + "$3".length(), text.length());
         text = result;
      }

      index = text.indexOf("$4");
      if (index != -1) {
         result = text.substring(0, index) + serviceNumber + text.substring(index + "$4".length(), text.length());
         text = result;
      }

      texts[22] = text;
   }

   private void formatDemoTime() {
      // Each pass replaces the first remaining '$' in texts[32] with whole seconds, so up to 21
      // placeholders are filled; 120000 ms shows as "120".
      for(int i = 0; i < countryCodes.length; ++i) {
         String text = texts[32];
         int index = text.indexOf('$');
         if (index != -1) {
            String replaced = text.substring(0, index) + demoTimeMs / 1000L + text.substring(index + 1, text.length());
            texts[32] = replaced;
         }
      }

   }

   /**
    * Collects the distinct country values of column 2, ignoring case, shows "International" as
    * texts[19], sorts with String.compareTo and moves the international entry to the end.
    */
   private String[] buildCountryList() {
      Vector names = new Vector();

      for(int i = 0; i < profileTable.length; ++i) {
         String country = profileTable[i][2];
         boolean known = false;

         // Linear search over the names kept so far; the list is short, so the quadratic cost is
         // small.
         for(int j = 0; !known && j < names.size(); ++j) {
            if (country.equalsIgnoreCase((String)names.elementAt(j))) {
               known = true;
            }
         }

         if (!known) {
            String name = "";
            if (profileTable[i][2].equalsIgnoreCase("International")) {
               name = texts[19];
            } else {
               name = profileTable[i][2];
            }

            names.addElement(name);
         }
      }

      String[] list = new String[names.size()];
      names.copyInto(list);
      int count = list.length;

      // Exchange sort in place; compareTo orders by character code, so uppercase letters sort
      // before lowercase ones.
      for(int i = 0; i < count - 1; ++i) {
         for(int j = i + 1; j < count; ++j) {
            if (list[i].compareTo(list[j]) > 0) {
               String swap = list[i];
               list[i] = list[j];
               list[j] = swap;
            }
         }
      }

      // the international entry is moved to the end of the sorted list
      int index = 0;

      // Shifts the entries after the international one left by one and puts it last; without it
      // the list is returned as sorted.
      while(index < count) {
         if (!list[index].equals(texts[19])) {
            ++index;
         } else {
            for(int j = index; j < count - 1; ++j) {
               list[j] = list[j + 1];
            }

            list[count - 1] = texts[19];
            break;
         }
      }

      return list;
   }

   /**
    * Returns the first country that contains the given text, or -1 when there is no list or no
    * match.
    */
   private int findCountryIndex(String name) {
      if (countries != null && countries.length != 0) {
         int index = -1;

         for(int i = 0; i < countries.length; ++i) {
            if (countries[i].indexOf(name) != -1) {
               index = i;
               break;
            }
         }

         return index;
      } else {
         return -1;
      }
   }

   /**
    * Same substring search as findCountryIndex, over the current carrier list.
    */
   private int findCarrierIndex(String name) {
      if (carriers != null && carriers.length != 0) {
         int index = -1;

         for(int i = 0; i < carriers.length; ++i) {
            if (carriers[i].indexOf(name) != -1) {
               index = i;
               break;
            }
         }

         return index;
      } else {
         return -1;
      }
   }

   /**
    * Gathers column 3 of every profile whose country column contains the given country, keeping
    * duplicates and profile order.
    */
   private String[] getCarriersForCountry(String country) {
      Vector found = new Vector();

      for(int i = 0; i < profileTable.length; ++i) {
         if (profileTable[i][2].indexOf(country) != -1) {
            String carrier = profileTable[i][3];
            if (carrier != null) {
               found.addElement(carrier);
            }
         }
      }

      String[] result = new String[found.size()];
      found.copyInto(result);
      return result;
   }

   /**
    * Splits a ';'-terminated list; text after the last ';' is dropped and an empty string gives an
    * empty array, so the result is never null.
    */
   private String[] splitProfiles(String ids) {
      Vector parts = new Vector();
      int start = 0;

      while(start < ids.length()) {
         int end = ids.indexOf(';', start);
         if (end != -1) {
            parts.addElement(ids.substring(start, end));
            start = end + 1;
         } else {
            start = ids.length();
         }
      }

      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * Returns the first profile whose country and carrier columns contain the current choices; the
    * empty placeholder carrier matches any carrier of that country.
    */
   private int findCurrentProfile() {
      for(int i = 0; i < profileTable.length; ++i) {
         if (profileTable[i][2].indexOf(countries[currentCountryIndex]) != -1 && profileTable[i][3].indexOf(carriers[currentCarrierIndex]) != -1) {
            return i;
         }
      }

      log("getProfileIndex(): Error: no match for currentCountry and currentCarrier");
      return -1;
   }

   /**
    * Maps each language code listed in the current profile to its index in languageNames; a code
    * with no match stays at index 0.
    */
   private int[] getProfileCarrierIndices() {
      String[] codes = this.getProfileCountries(currentProfile);
      int[] indices = new int[codes.length];

      for(int i = 0; i < languageNames.length; ++i) {
         for(int j = 0; j < codes.length; ++j) {
            if (codes[j].equalsIgnoreCase(languageNames[i])) {
               indices[j] = i;
            }
         }
      }

      return indices;
   }

   /**
    * Example: column 11 "[EN]Hello[IT]Ciao" gives {"EN", "IT"}; each '[' needs a matching ']'
    * after it.
    */
   private String[] getProfileCountries(int profile) {
      int position = 0;
      Vector codes = new Vector();
      String entries = profileTable[profile][11];

      while(position < entries.length()) {
         int open = entries.indexOf('[', position);
         if (open != -1) {
            codes.addElement(entries.substring(open + 1, entries.indexOf("]", open)));
            position = open + 1;
         } else {
            position = entries.length();
         }
      }

      String[] result = new String[codes.size()];
      codes.copyInto(result);
      return result;
   }

   /**
    * Turns language indices into their display labels in the same order.
    */
   private String[] labelsFor(int[] indices) {
      String[] labels = new String[indices.length];

      for(int i = 0; i < labels.length; ++i) {
         labels[i] = languageLabels[indices[i]];
      }

      return labels;
   }

   /**
    * Returns the stored language index text, or "" when none is stored.
    */
   private String loadSavedLanguage() {
      String value = readRecord(recordStoreNames[3]);
      return value != null ? value : "";
   }

   // column 11 holds "[CODE]text" entries; returns the text after the given code
   private String extractBracketValue(String code) {
      // Example: with column 11 "[EN]Hello[IT]Ciao" and code "IT", start is just after "[IT]" and
      // no later '[' exists, so the result is "Ciao".
      String tag = "[" + code + "]";
      int start = profileTable[currentProfile][11].indexOf(tag) + tag.length();
      int end = profileTable[currentProfile][11].indexOf("[", start);
      if (end == -1) {
         end = profileTable[currentProfile][11].length();
      }

      return profileTable[currentProfile][11].substring(start, end);
   }

   /**
    * Returns the stored unlock code, or the literal "" when the store is empty.
    */
   private String loadUnlockCode() {
      String value = readRecord(recordStoreNames[2]);
      return value != null ? value : "";
   }

   /**
    * nextDouble is below 1, so the result runs from min to max inclusive; 0.5 with 1000 and 9999
    * gives 5500.
    */
   private String randomNumber(int min, int max) {
      Random random = new Random();
      int value = (int)(random.nextDouble() * (double)(max - min + 1) + (double)min);
      return String.valueOf(value);
   }

   /**
    * The app counts as unlocked when the unlock record is "1" or while the game is running as a
    * demo.
    */
   public static boolean isAppUnlocked() {
      return isWrapperUnlocked() ? true : GloftCHUK.demoRunning;
   }

   /**
    * Reads the unlocked flag written by checkUnlockCode; any value other than "1", or none, means
    * locked.
    */
   private static boolean isWrapperUnlocked() {
      String value = readRecord(recordStoreNames[1]);
      return value != null && value.equals("1");
   }

   /**
    * Compares the typed digits as text, so leading zeros in the entry never match; a match writes
    * "1" to the unlocked store.
    */
   private boolean checkUnlockCode() {
      boolean correct = false;
      // the expected reply is the generated code XORed with a fixed mask
      int expected = Integer.parseInt(unlockCode) ^ 0xd0a4;
      if (enteredCode.equals(String.valueOf(expected))) {
         correct = true;
         writeRecord(recordStoreNames[1], "1");
      }

      return correct;
   }

   /**
    * True only when the first record store holds "1".
    */
   private boolean loadSmsEnabled() {
      String value = readRecord(recordStoreNames[0]);
      return value != null && value.equals("1");
   }

   // draws the gradient mirrored from the top and bottom edges toward the middle
   private void fillGradient(Graphics g, int x, int y, int width, int height, int edgeColor, int centerColor) {
      // Channels are split with shifts, which assumes colours of at most 24 bits; each step
      // interpolates linearly over half the canvas height.
      int startRed = edgeColor >> 16;
      int startGreen = edgeColor >> 8 & 255;
      int startBlue = edgeColor & 255;
      int endRed = centerColor >> 16;
      int endGreen = centerColor >> 8 & 255;
      int endBlue = centerColor & 255;
      if (y + height > canvasHeight) {
         height = canvasHeight - y;
      }

      if (x + width > canvasWidth) {
         width = canvasWidth - x;
      }

      int deltaRed = endRed - startRed;
      int deltaGreen = endGreen - startGreen;
      int deltaBlue = endBlue - startBlue;
      int red = startRed;
      int green = startGreen;
      int blue = startBlue;
      int step = 0;
      int lineStep = 1;
      // Rows run from the top to the middle; each drawn row also paints its mirror from the
      // bottom, so the middle gets centerColor.
      int rowCount = ((canvasHeight >> 1) - y) / lineStep;
      if (((canvasHeight >> 1) - y) % lineStep > 0) {
         ++rowCount;
      }

      for(int row = y; row < rowCount; ++row) {
         // Example: with height 320 the half is 160, so at step 80 each channel is halfway between
         // edge and centre.
         g.setColor(red + deltaRed * step / (canvasHeight >> 1), green + deltaGreen * step / (canvasHeight >> 1), blue + deltaBlue * step / (canvasHeight >> 1));

         for(int line = step; line < step + lineStep && line <= canvasHeight >> 1; ++line) {
            g.drawLine(x, line, x + width, line);
            g.drawLine(x, canvasHeight - line - 1, x + width, canvasHeight - line - 1);
         }

         step += lineStep;
      }

   }

   /**
    * Draws a list-item bar centred on centerX from a left cap, repeated centre tiles and a right
    * cap, using the selected images when selected is true.
    */
   private void drawSoftkeyBar(int centerX, int y, int width, boolean selected) {
      int height = this.itemImages[0].getHeight();
      int leftWidth = this.itemImages[0].getWidth();
      int rightWidth = this.itemImages[2].getWidth();
      int centerWidth = this.itemImages[4].getWidth();
      // The caps are taken out of the width first; the left cap is anchored by its right edge at
      // the start of the centre run, so it sits outside it.
      width -= leftWidth + rightWidth;
      int tiles = width / centerWidth;
      int drawX = centerX - (width >> 1);
      int offset = selected ? 1 : 0;
      graphics.drawImage(this.itemImages[0 + offset], drawX, y, 10);

      for(int i = 0; i < tiles; ++i) {
         graphics.drawImage(this.itemImages[4 + offset], drawX, y, 6);
         drawX += centerWidth;
      }

      // Example: width 100 with 8 pixel caps leaves 84; 10 pixel tiles give 8 tiles and a 4 pixel
      // remainder drawn through a clip.
      int remainder = width - centerWidth * tiles;
      if (remainder > 0) {
         graphics.setClip(drawX, y - (height >> 1), remainder, height);
         graphics.drawImage(this.itemImages[4 + offset], drawX, y, 6);
         graphics.setClip(0, 0, canvasWidth, canvasHeight);
         drawX += remainder;
      }

      graphics.drawImage(this.itemImages[2 + offset], drawX, y, 6);
   }

   /**
    * In high-detail mode the bar is as wide as the widest label of the current menu, plus 10
    * pixels when selected; otherwise a selected row is a full-width filled band.
    */
   private void drawLabel(String text, int x, int y, boolean selected) {
      int labelWidth = canvasWidth;
      if (useHighDetail) {
         if (state == 1) {
            labelWidth = maxWidthSelect;
         } else if (state == 2) {
            labelWidth = maxWidthCarrier;
         } else {
            labelWidth = currentSelection != -1 ? languageTextWidths[currentSelection] : languageTextWidths[0];
         }

         this.drawSoftkeyBar(canvasWidth >> 1, y, labelWidth + (selected ? 10 : 0), selected);
      } else if (selected) {
         graphics.setColor(16739616);
         graphics.fillRect(0, y - (itemHeight >> 1), canvasWidth, itemHeight);
      }

      drawTextAligned(text, graphics, canvasWidth, x, y, 3, 1);
   }

   /**
    * Bar geometry is fixed on the first call because animStartTime is never reset; afterwards the
    * slider moves half a step every 150 ms and wraps to the start.
    */
   private void drawProgressBar() {
      if (animStartTime == 0L) {
         barWidth = canvasWidth / 2;
         barHeight = canvasHeight * 2 / 100;
         barX = canvasWidth / 2 - barWidth / 2;
         barY = canvasHeight * 80 / 100;
         slideX = barX;
         slideY = barY;
         slideStep = barWidth / 10;
         animStartTime = System.currentTimeMillis();
      }

      // Example: width 120 gives a 60 pixel bar with a 6 pixel slider that moves 3 pixels per
      // step.
      if (System.currentTimeMillis() - animLastStep > 150L) {
         if (slideX + slideStep / 2 <= barX + barWidth - slideStep) {
            slideX += slideStep / 2;
         } else {
            slideX = barX;
         }

         animLastStep = System.currentTimeMillis();
      }

      graphics.setClip(barX, barY, barWidth + 1, barHeight + 1);
      graphics.setColor(16739616);
      graphics.fillRect(slideX, slideY, slideStep, barHeight);
      graphics.setColor(16777215);
      graphics.drawRect(barX, barY, barWidth, barHeight);
   }

   /**
    * Shorthand that always draws the softkeys.
    */
   private void drawMenu(int[] keys, String[] labels, int labelOffset, String prompt, boolean codeEntry, boolean hidePrompt) {
      this.drawMenuWithSoftkeys(keys, labels, labelOffset, prompt, codeEntry, hidePrompt, true);
   }

   /**
    * Lays out background, logo, prompt, optional code field and a scrolling list, spacing them
    * with equal gaps in the height left above the softkey bar.
    */
   private void drawMenuWithSoftkeys(int[] keys, String[] labels, int labelOffset, String prompt, boolean codeEntry, boolean hidePrompt, boolean showSoftkeys) {
      if (useHighDetail) {
         graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), landscape ? 6 : 0, 0, 0, 0);
      } else {
         this.fillGradient(graphics, 0, 0, canvasWidth, canvasHeight, 201756, 35031);
      }

      // The softkey band height matches paintSoftkeys: the back icon height or the font height,
      // plus 4 pixels.
      int available = canvasHeight - (2 + (useSoftkeyIcons ? this.softkeyImages[2].getHeight() : fontHeight) + 2);
      int used = 0;
      int blocks = 0;
      short promptLines = 1;
      if (this.logoImage != null && !codeEntry) {
         available -= topMargin + this.logoImage.getHeight();
      }

      if (prompt != null && prompt.length() > 0 && !hidePrompt) {
         promptLines = computeLineBreaks(prompt, canvasWidth, 0)[0];
         used += (fontHeight + 2) * promptLines;
         ++blocks;
      }

      if (codeEntry) {
         used += itemHeight;
         ++blocks;
      }

      if (keys != null) {
         // Rows that fit after leaving room for both arrows; this value also drives scrolling in
         // applyPendingAction.
         visibleRows = (available - used - 2 * this.arrowUpImage.getHeight() - (this.arrowUpImage.getHeight() >> 1)) / (itemHeight + 2);
         used += 2;
         if (keys.length > visibleRows) {
            used = used + (2 * this.arrowUpImage.getHeight() + (this.arrowUpImage.getHeight() >> 1)) + visibleRows * (itemHeight + 2);
         } else {
            used += keys.length * (itemHeight + 2);
         }

         ++blocks;
      }

      // Example: 200 pixels available, 120 used and two blocks give a gap of 80 / 3 = 26 pixels
      // above, between and below the blocks.
      int gap = (available - used) / (blocks + 1);
      int top = codeEntry ? 0 : topMargin + this.logoImage.getHeight();
      if (this.logoImage != null && !codeEntry) {
         graphics.drawImage(this.logoImage, canvasWidth >> 1, topMargin, 17);
      }

      int drawY = top + gap;
      if (prompt != null && !hidePrompt) {
         if (keys == null && hidePrompt && !codeEntry) {
            int bandHeight = (fontHeight + 2) * promptLines + 5;
            fillBand(graphics, 0, drawY + ((fontHeight + 2) * promptLines >> 1) - (bandHeight >> 1), canvasWidth, bandHeight, 1728053247, true);
         }

         drawTextAligned(prompt, graphics, canvasWidth, canvasWidth >> 1, drawY, 17, linesPerPage);
         drawY += (fontHeight + 2) * promptLines + gap;
      }

      if (codeEntry) {
         this.drawLabel(enteredCode, canvasWidth >> 1, drawY + (itemHeight >> 1) + 2, true);
         drawY += itemHeight + gap;
      }

      if (keys != null) {
         if (keys.length > visibleRows) {
            // The up arrow only shows when rows are hidden above, but its space is always reserved
            // once the list is longer than visibleRows.
            if (listTopIndex > 0) {
               graphics.drawImage(this.arrowUpImage, canvasWidth >> 1, drawY, 17);
            }

            drawY = drawY + this.arrowUpImage.getHeight() + (this.arrowUpImage.getHeight() >> 2);
         }

         listBottomY = drawY;
         int itemY = drawY + ((itemHeight >> 1) + 2);
         // Example: 6 keys, 3 visible rows and listTopIndex 2 draw rows 2 to 4, and the down arrow
         // appears because 3 + 2 is less than 6.
         int end = visibleRows <= keys.length ? listTopIndex + visibleRows : keys.length;

         for(int i = listTopIndex; i < end; ++i) {
            if (i == selectedIndex) {
               this.drawLabel(labels[keys[i] + labelOffset], canvasWidth / 2, itemY, true);
            } else {
               this.drawLabel(labels[keys[i] + labelOffset], canvasWidth / 2, itemY, false);
            }

            itemY += itemHeight + 2;
         }

         int lastY = itemY - (itemHeight >> 1);
         if (visibleRows + listTopIndex < keys.length) {
            graphics.drawImage(this.arrowDownImage, canvasWidth / 2, lastY + (this.arrowDownImage.getHeight() >> 2), 17);
         }
      }

      if (showSoftkeys) {
         this.paintSoftkeys();
      }

   }

   /**
    * Only in high-detail mode, fills a rectangle with one ARGB value through drawRGB with alpha,
    * allocating width times height ints per call.
    */
   private static void fillBand(Graphics g, int x, int y, int width, int height, int argb, boolean outline) {
      if (useHighDetail) {
         int[] pixels = new int[width * height];

         for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = argb;
         }

         g.drawRGB(pixels, 0, width, x, y, width, height, true);
         if (outline) {
            g.setColor(argb & 16777215);
            g.drawLine(0, y, width, y);
            g.drawLine(0, y + height, width, y + height);
         }

      }
   }

   /**
    * Glyphs overlap by one pixel, so each adds its width minus 1; the padded form adds two space
    * widths and is at least minTextWidth.
    */
   private static int measureText(String text, boolean padded) {
      int width = 0;
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         width += glyphMetric(chars[i], 4) - 1;
      }

      if (padded) {
         width += 2 * glyphMetric(32, 4);
         if (width < minTextWidth) {
            width = minTextWidth;
         }
      }

      return width;
   }

   /**
    * Draws with a line limit of 1000, so text is cut only by width.
    */
   private static void drawText(String text, Graphics g, int maxWidth, int x, int y, int anchor) {
      drawTextAligned(text, g, maxWidth, x, y, anchor, 1000);
   }

   /**
    * Wraps upper-cased text, measures every line, then draws glyphs from the font image, honouring
    * bottom, vertical-centre, right and horizontal-centre anchor bits.
    */
   private static void drawTextAligned(String text, Graphics g, int maxWidth, int x, int y, int anchor, int maxLines) {
      String wrapped = wrapText(text.toUpperCase(), maxWidth, maxLines);
      lineWidths[0] = 0;
      maxLineWidth = 0;
      int line = 0;
      int length = wrapped.length();

      // a line ends at '\n' or at the escape "\N"
      for(int i = 0; i < length; ++i) {
         char ch = wrapped.charAt(i);
         // Character codes 0 and 1 are drawn as nothing and add no width.
         boolean lineBreak = ch == '\n' && line < 1000;
         if (!lineBreak && ch == '\\') {
            ++i;
            lineBreak = wrapped.charAt(i) == 'N';
         }

         if (!lineBreak) {
            if (ch != 0 && ch != 1) {
               lineWidths[line] += glyphMetric(ch, 4) - 1;
            }

            continue;
         }

         // Each finished line gets one pixel back, making up for the overlap taken off its last
         // glyph.
         ++lineWidths[line];
         if (lineWidths[line] > maxLineWidth) {
            maxLineWidth = lineWidths[line];
         }

         ++line;
         lineWidths[line] = 0;
      }

      ++lineWidths[line];
      if (lineWidths[line] > maxLineWidth) {
         maxLineWidth = lineWidths[line];
      }

      // Example: 3 lines with fontHeight 10 give 3 * 10 + 2 * 2 = 34 pixels.
      textBlockHeight = (line + 1) * fontHeight + line * 2;
      if (!skipNextDraw) {
         int drawY = y + 2 * line / 2;
         int row = 0;
         if ((anchor & 32) != 0) {
            drawY -= textBlockHeight;
         } else if ((anchor & 2) != 0) {
            drawY -= textBlockHeight >> 1;
         }

         int drawX = x;
         boolean lineStart = true;

         for(int i = 0; i < length; ++i) {
            char ch = wrapped.charAt(i);
            if (lineStart) {
               drawX = x;
               // Each line is offset by its own width, so centred and right-aligned text lines up
               // per line.
               if ((anchor & 8) != 0) {
                  drawX -= lineWidths[row];
               } else if ((anchor & 1) != 0) {
                  drawX -= lineWidths[row] >> 1;
               }

               lineStart = false;
            }

            boolean lineBreak = ch == '\n' && row < 1000;
            if (!lineBreak && ch == '\\') {
               ++i;
               lineBreak = wrapped.charAt(i) == 'N';
            }

            if (!lineBreak) {
               int srcX = glyphMetric(ch, 0);
               int srcY = glyphMetric(ch, 2);
               int glyphWidth = glyphMetric(ch, 4);
               int glyphHeight = glyphMetric(ch, 5);
               // A glyph whose region would run past the bottom of the font image is skipped but
               // still advances the pen.
               if (glyphHeight + srcY <= fontImages[0].getHeight()) {
                  graphics.drawRegion(fontImages[0], srcX, srcY, glyphWidth, glyphHeight, 0, drawX, drawY, 20);
               }

               drawX += glyphMetric(ch, 4) - 1;
               continue;
            }

            drawY += fontHeight + 2;
            ++row;
            lineStart = true;
         }
      } else {
         skipNextDraw = false;
      }

   }

   /**
    * Joins the line segments from computeLineBreaks with '\n', trimming spaces at each join, and
    * stops once maxLines lines are done.
    */
   private static String wrapText(String text, int maxWidth, int maxLines) {
      String result = "";
      int start = 0;
      int lines = 0;
      short[] breaks = computeLineBreaks(text, maxWidth, 0);

      for(int i = 0; i < breaks[0]; ++i) {
         if (start != 0) {
            ++lines;
            result = result.trim();
            if (lines >= maxLines) {
               break;
            }

            result = result + "\n";
         }

         result = result + text.substring(start, breaks[(i << 1) + 1]);
         start = breaks[(i << 1) + 1];
         // A forced newline at a break point is consumed here so the next segment does not start
         // with it.
         if (text.length() != start && text.charAt(breaks[(i << 1) + 1]) == '\n') {
            ++start;
         }
      }

      // '|' marks an optional break point in source text and is turned into a backspace character
      // after wrapping.
      result = result.replace('|', '\b');
      return result;
   }

   // returns [line count, (end index, width) per line]; breaks at spaces and '|'
   private static short[] computeLineBreaks(String text, int maxWidth, int unused) {
      // Words are measured as the scan goes; when a line exceeds maxWidth after a break point, the
      // scan backs up to that point, records the line and starts the next one there.
      int length = text.length();
      short lineWidth = 0;
      short count = 1;
      short lastBreak = 0;
      boolean canBreak = false;
      short wordWidth = 0;
      char[] chars = text.toCharArray();

      for(int i = 0; i < length; ++i) {
         if (chars[i] != ' ' && chars[i] != '|') {
            if (chars[i] == '\n') {
               shortBuffer[count++] = (short)i;
               shortBuffer[count++] = lineWidth;
               lineWidth = 0;
               wordWidth = 0;
            } else {
               int glyphWidth = glyphMetric(chars[i], 4) - 1;
               wordWidth += glyphWidth;
               lineWidth += glyphWidth;
               // Without an earlier break point on the line, an over-long word is not split and
               // the line simply runs wider.
               if (lineWidth > maxWidth && canBreak) {
                  canBreak = false;

                  for(int j = lastBreak; j >= 0 && chars[j] == ' '; --j) {
                     lineWidth -= glyphMetric(32, 5);
                  }

                  // A line ends just after the last break point, and its stored width excludes the
                  // word that overflowed.
                  shortBuffer[count++] = (short)(lastBreak + 1);
                  shortBuffer[count++] = (short)(lineWidth - wordWidth);
                  lineWidth = 0;
                  i = lastBreak;
               }
            }
         } else {
            if (chars[i] != '|') {
               lineWidth += glyphMetric(chars[i], 4);
            }

            short previousBreak = lastBreak;
            lastBreak = (short)i;
            canBreak = true;
            wordWidth = 0;
            if (lineWidth > maxWidth) {
               canBreak = false;

               for(int j = lastBreak; j >= 0 && chars[j] == ' '; --j) {
                  lineWidth -= glyphMetric(32, 4);
               }

               int spaces = 0;

               // Runs of spaces at an overflow are skipped so the next line does not start with
               // them.
               while(lastBreak < length && chars[lastBreak] == ' ') {
                  ++lastBreak;
                  ++spaces;
               }

               if (spaces == 1 && i == length - 2) {
                  lastBreak = previousBreak;
               } else {
                  --lastBreak;
                  i = lastBreak;
               }

               shortBuffer[count++] = (short)(lastBreak + 1);
               shortBuffer[count++] = (short)(lineWidth - wordWidth);
               lineWidth = 0;
            }
         }
      }

      if (lineWidth != 0) {
         shortBuffer[count++] = (short)length;
         shortBuffer[count++] = lineWidth;
      }

      // count starts at 1 and grows by 2 per line, so (1 + 2n) / 2 gives n lines.
      shortBuffer[0] = (short)(count / 2);
      return shortBuffer;
   }

   // each glyph has 6 bytes: 16-bit x, 16-bit y, width, height
   private static int glyphMetric(int ch, int field) {
      // x and y are stored low byte first; width and height are single unsigned bytes.
      try {
         if (field == 0 || field == 2) {
            return (fontData[ch * 6 + field + 1] & 255) << 8 | fontData[ch * 6 + field] & 255;
         } else {
            return fontData[ch * 6 + field] & 255;
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer("EXCEPTION: missing character: ").append(ch).toString());
         // A character beyond the table falls back to the record at byte 144, which is character
         // code 24 (144 / 6).
         return fontData[144 + field] & 255;
      }
   }

   /**
    * Counts pages of at most linesPerPageLimit lines; example: 6 lines with a limit of 3 give 2
    * pages, 4 lines give 2 and 3 lines give 1.
    */
   private int countLines(String text, int linesPerPageLimit) {
      int line = 1;
      int pages = 1;
      int position = 0;

      while(position < text.length()) {
         int newline = text.indexOf('\n', position);
         if (newline != -1) {
            position = newline + 1;
            ++line;
         } else {
            position = text.length();
         }

         if (line > linesPerPageLimit) {
            line = 1;
            ++pages;
         }
      }

      return pages;
   }

   /**
    * Returns the offset just after the lineCount-th newline from start, which is where the next
    * page begins.
    */
   private int findLineOffset(String text, int start, int lineCount) {
      int line = 1;
      int newline = 0;
      int end = 0;
      int position = start;

      while(line <= lineCount && newline != -1) {
         newline = text.indexOf('\n', position);
         if (newline != -1) {
            end = newline;
            position = newline + 1;
            ++line;
         } else {
            end = text.length();
         }
      }

      return end + 1;
   }

   /**
    * Null parts are skipped; otherwise a space follows the part unless noSeparator is set.
    */
   private void appendSmsPart(String part, boolean noSeparator) {
      if (part != null) {
         smsBody = smsBody + part + (noSeparator ? "" : " ");
      }

   }

   /**
    * Builds the space-separated SMS text: optional prefix from column 9, two fixed words, game
    * code, unlock code, phone model and language code; e.g. "UNLOCK V003 G1 4821 M1 EN " with a
    * trailing space.
    */
   private void buildSmsContent() {
      smsBody = "";
      if (!profileTable[currentProfile][9].equals("")) {
         this.appendSmsPart(profileTable[currentProfile][9], false);
      }

      this.appendSmsPart("UNLOCK", false);
      this.appendSmsPart("V003", false);
      this.appendSmsPart(gameCodeIgp, false);
      this.appendSmsPart(unlockCode, false);
      this.appendSmsPart(phoneModel, false);
      // These two language names are sent as other codes, "ES" and "ZH".
      if (languageNames[currentSelection].equalsIgnoreCase("COLUMBIAN SPANISH")) {
         this.appendSmsPart("ES", false);
      } else if (languageNames[currentSelection].equalsIgnoreCase("ZT")) {
         this.appendSmsPart("ZH", false);
      } else {
         this.appendSmsPart(languageNames[currentSelection], false);
      }

      smsBody.trim();
      log(new StringBuffer("smsContent: ").append(smsBody).toString());

      try {
         // If a particular emulator class is present the SMS flag is set, otherwise the lookup
         // fails quietly.
         if (Class.forName("emulator.GLEmulator") != null) {
            smsDemo = true;
         }
      } catch (Exception e) {
      }

      smsReady = true;
      // Marks the content ready and asks the run loop to send it after the next paint.
      pendingPlatformRequest = true;
   }

   /**
    * Reads a little-endian unsigned 16-bit value at byteReadPos and advances it by 2; callers must
    * reset the shared cursor first.
    */
   private static int readShort(byte[] data) {
      int low = data[byteReadPos++] & 255;
      int high = (data[byteReadPos++] & 255) << 8;
      return low + high;
   }

   /**
    * Reads /profiles as UTF-8 and splits it into lines; a missing or unreadable resource returns
    * null, which makes loadProfiles fail.
    */
   private String[] loadProfilesResource() {
      byteReadPos = 0;
      InputStream in = this.getClass().getResourceAsStream("/profiles");

      String content;
      try {
         byte[] data = new byte[in.available()];
         in.read(data);
         content = new String(data, 0, data.length, "UTF-8");
      } catch (Exception e) {
         return null;
      }

      Vector lines = new Vector();
      String line = "";

      // Only text followed by '\n' becomes a line, so a last line without a newline is dropped.
      for(int i = 0; i < content.length(); ++i) {
         char ch = content.charAt(i);
         if (ch == '\n') {
            lines.addElement(line);
            line = "";
         } else {
            line = line + "" + ch;
         }
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Loads every wrapper image, leaving null for any that is missing, then picks the detailed look
    * only if its full set loaded.
    */
   public void loadImages() {
      log("Loading Images...");
      if (this.logoImage == null) {
         this.logoImage = this.loadImage("/smsWrapperLogo.png");
      }

      this.arrowUpImage = this.loadImage("/smsArrow_up.png");
      this.arrowDownImage = this.loadImage("/smsArrow_down.png");
      this.backgroundImage = this.loadImage("/smsWrapperBackground.png");
      this.itemImages[0] = this.loadImage("/smsLEFT.png");
      this.itemImages[2] = this.loadImage("/smsRIGHT.png");
      this.itemImages[4] = this.loadImage("/smsCENTER.png");
      this.itemImages[1] = this.loadImage("/smsSELECTED_LEFT.png");
      this.itemImages[3] = this.loadImage("/smsSELECTED_RIGHT.png");
      this.itemImages[5] = this.loadImage("/smsSELECTED_CENTER.png");
      operatorLogo = this.loadImage("/operatorLogo.png");
      this.softkeyImages[2] = this.loadImage("/SK_BACK.png");
      this.softkeyImages[3] = this.loadImage("/SK_BACK_SELECTED.png");
      this.softkeyImages[0] = this.loadImage("/SK_TICK.png");
      this.softkeyImages[1] = this.loadImage("/SK_TICK_SELECTED.png");
      this.softkeyImages[4] = this.loadImage("/SK_CROSS.png");
      this.softkeyImages[5] = this.loadImage("/SK_CROSS_SELECTED.png");
      this.softkeyImages[6] = this.loadImage("/SK_NEXT.png");
      this.softkeyImages[7] = this.loadImage("/SK_NEXT_SELECTED.png");
      // Both modes fall back to plain drawing: gradient and font-high rows, or text softkey
      // labels.
      useHighDetail = this.allHighDetailImagesLoaded();
      useSoftkeyIcons = this.allSoftkeyImagesLoaded();
      log(new StringBuffer("useHighDetailInterface: ").append(useHighDetail).toString());
      log(new StringBuffer("useSoftkeyIcons: ").append(useSoftkeyIcons).toString());
      log("Loading Images OK!");
   }

   /**
    * True only when the background and all six bar images loaded.
    */
   private boolean allHighDetailImagesLoaded() {
      if (this.backgroundImage == null) {
         return false;
      } else if (this.itemImages[0] == null) {
         return false;
      } else if (this.itemImages[2] == null) {
         return false;
      } else if (this.itemImages[4] == null) {
         return false;
      } else if (this.itemImages[1] == null) {
         return false;
      } else if (this.itemImages[3] == null) {
         return false;
      } else {
         return this.itemImages[5] != null;
      }
   }

   /**
    * True only when all eight softkey icons loaded.
    */
   private boolean allSoftkeyImagesLoaded() {
      if (this.softkeyImages == null) {
         return false;
      } else if (this.softkeyImages[2] == null) {
         return false;
      } else if (this.softkeyImages[3] == null) {
         return false;
      } else if (this.softkeyImages[0] == null) {
         return false;
      } else if (this.softkeyImages[1] == null) {
         return false;
      } else if (this.softkeyImages[4] == null) {
         return false;
      } else if (this.softkeyImages[5] == null) {
         return false;
      } else if (this.softkeyImages[6] == null) {
         return false;
      } else {
         return this.softkeyImages[7] != null;
      }
   }

   /**
    * Compares by reference, which works because setSoftkeyLabels stores the same String objects
    * from texts; texts[3] gives the back icon, texts[4] the cross, texts[0] to texts[2] the tick,
    * anything else no icon.
    */
   private int softkeyIndexOf(String label) {
      if (label == texts[3]) {
         return 2;
      } else if (label == texts[4]) {
         return 4;
      } else {
         return label != texts[1] && label != texts[0] && label != texts[2] ? -1 : 0;
      }
   }

   /**
    * Loads the font sheet and its descriptor: a leading short gives the highest character code,
    * followed by 8-byte records of a 2-byte code and 6 bytes of metrics.
    */
   public void loadFonts() {
      log("Loading Fonts...");
      fontImages = new Image[1];
      fontImages[0] = this.loadImage("/smsWrapperFonts.png");
      InputStream in = this.getClass().getResourceAsStream("/smsWrapperDesc.bin");
      byte[] data = null;

      try {
         data = new byte[in.available()];
         in.read(data);
         in.close();
      } catch (Exception e) {
      }

      byteReadPos = 0;
      // The table is sized so the highest code still fits; codes are stored at code times 6.
      fontData = new byte[(readShort(data) + 1) * 6];

      // Example: 2 + 8 * 95 bytes gives 762 / 8 = 95 records, since integer division drops the
      // 2-byte header.
      for(int i = 0; i < data.length / 8; ++i) {
         int offset = readShort(data) * 6;
         System.arraycopy(data, byteReadPos, fontData, offset, 6);
         byteReadPos += 6;
      }

      // Byte 197 is 32 * 6 + 5, the height of the space glyph, used as the line height.
      fontHeight = fontData[197];
      log("Loading Fonts OK!");
   }

   /**
    * Splits the languages resource into ';'-terminated names; a missing resource gives an empty
    * list and a final name without ';' makes substring throw.
    */
   private String[] loadLanguages() {
      InputStream in = this.getClass().getResourceAsStream("/smsWrapperLanguages");
      String content = "";
      Vector names = new Vector();

      try {
         byte[] data = new byte[in.available()];
         in.read(data);
         content = new String(data, 0, data.length, "UTF-8");
         in.close();
      } catch (Exception e) {
      }

      int end = 0;

      for(int start = 0; end != -1 && start < content.length(); start = end + 1) {
         end = content.indexOf(";", start);
         names.addElement(content.substring(start, end));
      }

      String[] result = new String[names.size()];
      names.copyInto(result);
      return result;
   }

   /**
    * Reads the texts resource and decodes only the block of the given language into texts, after
    * skipping earlier blocks by their leading size.
    */
   private void loadTexts(int language) {
      byteReadPos = 0;
      InputStream in = this.getClass().getResourceAsStream("/smsWrapperTexts");
      byte[] data = null;

      try {
         data = new byte[in.available()];
         in.read(data);
         in.close();
      } catch (Exception e) {
      }

      // skip the blocks of the preceding languages
      for(int i = 0; i < language; ++i) {
         int blockSize = readShort(data);
         byteReadPos += blockSize;
      }

      // The block's own size field is read and ignored; then come the string data length and the
      // bytes.
      readShort(data);
      int dataLength = readShort(data);
      byte[] stringData = new byte[dataLength];
      System.arraycopy(data, byteReadPos, stringData, 0, dataLength);
      byteReadPos += dataLength;
      readShort(data);
      int count = data[byteReadPos++] & 255 | (data[byteReadPos++] & 255) << 8;
      texts = new String[count];
      stringOffsets = new short[count];

      for(int i = 0; i < count - 1; ++i) {
         stringOffsets[i] = (short)((data[byteReadPos++] & 255) + ((data[byteReadPos++] & 255) << 8));
      }

      // Only count - 1 end offsets are stored; the last string ends at the data length, and an
      // empty string leaves its slot null.
      stringOffsets[count - 1] = (short)dataLength;

      for(int i = 0; i < count; ++i) {
         int start = i == 0 ? 0 : stringOffsets[i - 1] & 0xffff;
         int textLength = (stringOffsets[i] & 0xffff) - start;
         if (textLength != 0) {
            try {
               texts[i] = new String(stringData, start, textLength, "UTF-8");
               // Texts 5 to 19 are the menu labels for keys 0 to 14, so their widest padded width
               // sizes the high-detail bars of this language.
               if (i >= 5 && i <= 19) {
                  int width = measureText(texts[i], true);
                  if (width > languageTextWidths[language]) {
                     languageTextWidths[language] = width;
                  }
               }
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Loads each language in turn to read its own name from texts[41]; texts is left on the last
    * language, which is why state 0 loads the chosen one afterwards.
    */
   private String[] loadLanguageLabels() {
      String[] labels = new String[languageNames.length];

      for(int i = 0; i < labels.length; ++i) {
         this.loadTexts(i);
         labels[i] = texts[41];
      }

      return labels;
   }

   /**
    * Returns null instead of throwing when the image is missing or cannot be decoded.
    */
   private Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path);
      } catch (Exception e) {
      }

      log(new StringBuffer("Loaded ok: ").append(path).toString());
      return image;
   }

   /**
    * Deletes every record store of the suite whose name is not one of the four wrapper stores,
    * ignoring case and any failure to delete.
    */
   public static void cleanRecordStores() {
      new Vector();
      String[] stores = RecordStore.listRecordStores();
      log("initializeRecordStore()");
      if (stores != null) {
         for(int i = 0; i < stores.length; ++i) {
            log(new StringBuffer("recordStores[").append(i).append("]: ").append(stores[i]).toString());
            boolean known = false;

            for(int j = 0; !known && j < recordStoreNames.length; ++j) {
               if (stores[i].equalsIgnoreCase(recordStoreNames[j])) {
                  known = true;
               }
            }

            if (!known) {
               try {
                  RecordStore.deleteRecordStore(stores[i]);
               } catch (RecordStoreNotFoundException e) {
               } catch (RecordStoreException e) {
               }

               log(new StringBuffer("Deleted: recordStores[").append(i).append("]: ").append(stores[i]).toString());
            }
         }
      } else {
         log(new StringBuffer("recordStores: ").append(stores).toString());
      }

   }

   /**
    * Returns record 1 decoded with the platform's default encoding, or null when the store is
    * empty or cannot be read.
    */
   public static String readRecord(String name) {
      RecordStore store = null;
      String value = null;

      try {
         // Opening with create set means a read also creates an empty store when none exists.
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() >= 1) {
            byte[] record = store.getRecord(1);
            value = new String(record);
         }
      } catch (Exception e) {
      }

      try {
         store.closeRecordStore();
      } catch (Exception e) {
      }

      log(new StringBuffer("RecordStore Loaded: ").append(name).append(" - value: ").append(value).toString());
      return value;
   }

   /**
    * Keeps a single value per store by replacing record 1 or adding it when the store is empty;
    * errors are ignored.
    */
   public static void writeRecord(String name, String value) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         byte[] bytes = value.getBytes();
         if (store.getNumRecords() >= 1) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      log(new StringBuffer("RecordStore Saved: ").append(name).append(" - value: ").append(value).toString());
   }

   /**
    * Package-level accessors; each setter returns the value it assigned.
    */
   static String getDebugNumber() {
      return debugNumber;
   }

   static int getCurrentProfile() {
      return currentProfile;
   }

   static String getSmsBody() {
      return smsBody;
   }

   static boolean setSmsEnabled(boolean enabled) {
      return smsDemo = enabled;
   }

   static String getUnlockCode() {
      return unlockCode;
   }

   static boolean setPlatformPending(boolean pending) {
      return pendingPlatformRequest = pending;
   }

   static String setErrorKey(String key) {
      return errorKey = key;
   }

   static String getErrorKey() {
      return errorKey;
   }

   static boolean setNeedsRedraw(boolean redraw) {
      return needsRedraw = redraw;
   }
}
