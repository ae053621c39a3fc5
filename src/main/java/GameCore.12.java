/*
 * Provides the game's shared static services: saving and loading per-group cell grids in the
 * record store, a byte-stream snapshot of live objects, a falling-streak overlay drawn into the
 * back buffer, table-based angle helpers, a prioritised sound player with suspend and resume, and
 * key input. Key events arrive through the canvas callbacks and only set pending bit masks.
 * updateKeys folds those masks into per-frame state, so it must run once per frame before input is
 * read. Sounds go through playSound, which keeps one current Player. stopAndReset and suspendSound
 * share the resume slot that resumeSound consumes.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCore extends Canvas implements Runnable {

	// Pairs of (sound id, priority)
	public static final byte[] soundIds;
	public static final int[] tileWidths;
	public static final int[] cellHeights;
	public static int selectedIndex;
	public static int frameCount;
	public static String appProperty;
	public static boolean loaded2;
	public static int lastKey2;
	public static long lastVibrateTime;
	/**
	 * Milliseconds added to effectTimer on each updateEffects call, so effect timing follows
	 * elapsed time rather than frame count.
	 */
	public static int frameDelta;
	private static long startTime;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	public static int[] mapFlags;
	public static int[] mainMenu;
	public static int[] helpFlags;
	public static int[] menuScript;
	public static int[] gameFlags;
	public static byte[] scratchBytes;
	public static int[][] flagStack;
	public static boolean inGameFlag;
	public static short[] digitCodes;
	public static byte[] itemData;
	public static boolean[] frameActive;
	public static Actor[] actors;
	public static Actor currentSprite;
	public static VideoCapture resources;
	public static int heroX;
	public static int animStep;
	public static int animTimer;
	public static int currentLevel;
	public static int effectDelay;
	public static Actor hero;
	public static int backgroundColor;
	public static int cameraMode;
	public static int cameraLimit;
	public static int cameraRange;
	public static int focusX;
	public static int dialogState;
	public static int fadeTimer;
	public static int animOffset;
	public static int cameraOffsetX;
	public static int attackTimer;
	public static int clipWidth;
	public static int boardWidth;
	public static final int[] difficultyTable;
	public static Actor[] activeObjects;
	public static int objectCountA;
	public static Actor[] bullets;
	public static int effectCount;
	public static short[][] cellBuckets;
	private static String recordName;
	public static int[] snowSpeedX;
	public static int[] snowSpeedY;
	public static int[] snowPhase;
	public static int[] snowPosX;
	public static int[] snowPosY;
	/**
	 * Current overlay strength; it moves toward effectTarget by 4 per update, and streaks are
	 * drawn only once it reaches effectHigh.
	 */
	public static int effectAlpha;
	public static int effectTarget;
	public static int effectTimer;
	public static int effectStep;
	public static int effectHigh;
	public static int effectLow;
	public static Random random;
	public static short[] curveTable;
	public static int[] cacheKeys;
	public static boolean hasBonusA;
	public static boolean hasBonusB;
	public static int soundIndex;
	public static int soundLoops;
	public static Player[] players;
	public static Player currentPlayer;
	public static long vibrateStamp;
	public static byte[] soundVolume;
	public static String[] mimeTypes;
	public static final byte[] soundMagic;
	/**
	 * Sound id to restart in resumeSound, or -1 for none; pendingLoops holds that sound's loop
	 * count.
	 */
	public static int dragOffset;
	public static int pendingLoops;
	public static boolean soundsLoaded;
	public static long soundStartTime;
	/**
	 * Frames left during which presses are ignored; releases are still recorded.
	 */
	public static int keyLock;
	public static int keyState2;
	/**
	 * Bits of keys that went down this frame; keyState2 holds every key currently down.
	 */
	public static int inputFlags;
	public static int inputKeysPrev;
	public static int keyHoldFrames;
	public static int repeatCounter;
	public static int repeatKey;
	public static boolean keyRepeating;
	/**
	 * Filled by the key callbacks between frames and consumed by updateKeys, together with
	 * keyUpBits.
	 */
	private static int keyDownBits;
	private static int keyUpBits;
	/**
	 * Ring of 32 pressed masks; keyQueueHead is the next write slot, and keyQueueCount saturates
	 * at 32, so once the ring is full the oldest entry is overwritten.
	 */
	public static int[] keyQueue;
	public static int keyQueueHead;
	public static int keyQueueCount;
	/**
	 * Row 0 holds packed byte entries; spriteOffsets[0][i] is where entry i starts, and the next
	 * offset is where it ends.
	 */
	public static byte[][] spriteBlobs;
	public static short[][] spriteOffsets;

	// Record layout: format version, three header bytes, then one int per cell
	private static void persistRecords(boolean save) {
		// Saves when save is true and loads otherwise; only the first record in the store is used,
		// and once a record exists it is overwritten rather than a new one appended.
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			// The cell total covers the first animStep groups, each tileWidths[g] by
			// cellHeights[g]; for example, groups of 4x3 and 5x2 give 22 cells and a 92-byte
			// record.
			int cellCount = 0;
			for (int i = 0; i < animStep; i++) {
				cellCount += tileWidths[i] * cellHeights[i];
			}
			if (save) {
				data = new byte[(4 * cellCount) + 4];
				int pos = 0;
				data[pos] = (byte) 2;
				pos++;
				// The three header values are cut to single bytes and read back as signed bytes,
				// so each survives a round trip only within -128 to 127.
				data[pos] = (byte) heroX;
				pos++;
				data[pos] = (byte) animStep;
				pos++;
				data[pos] = (byte) animTimer;
				pos++;
				for (int g = 0; g < animStep; g++) {
					for (int k = 0; k < (tileWidths[g] * cellHeights[g]); k++) {
						// writeInt returns the advanced position, while the load loop below
						// advances pos by 4 itself after each readInt.
						pos = writeInt(data, pos, VideoCapture.frames[g][k]);
					}
				}
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] record = store.getRecord(enumeration.nextRecordId());
				int pos = 0;
				byte version = record[pos];
				pos++;
				// A record of any other version is ignored and leaves the current state as it is.
				if (version == 2) {
					heroX = record[pos];
					pos++;
					// The grid loop below is bounded by this stored animStep, so the record
					// decides how many grids are rebuilt, and each grid is reallocated at its
					// current width times height.
					animStep = record[pos];
					pos++;
					animTimer = record[pos];
					pos++;
					for (int g = 0; g < animStep; g++) {
						VideoCapture.frames[g] = new int[tileWidths[g] * cellHeights[g]];
						for (int k = 0; k < (tileWidths[g] * cellHeights[g]); k++) {
							VideoCapture.frames[g][k] = readInt(record, pos);
							pos += 4;
						}
					}
				}
			}
			enumeration.destroy();
		} catch (Exception ex) {
		}
		// Closing has its own try so it still runs after any failure above, and those failures are
		// silently dropped.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Serialises the active objects and then the bullets into one array, in the same order that
	 * applySaveData matches them.
	 */
	private static byte[] buildSaveData() {
		int size = 0;
		// Each save is first written into this scratch array only to learn its length, then
		// written again into the exact-size result, so one object's save must fit in 256 bytes.
		byte[] probe = new byte[256];
		for (int i = 0; i < objectCountA; i++) {
			size += activeObjects[i].save(probe, 0);
		}
		for (int i = 0; i < effectCount; i++) {
			size += bullets[i].save(probe, 0);
		}
		byte[] data = new byte[size];
		int offset = 0;
		for (int i = 0; i < objectCountA; i++) {
			offset += activeObjects[i].save(data, offset);
		}
		for (int i = 0; i < effectCount; i++) {
			offset += bullets[i].save(data, offset);
		}
		return data;
	}

	/**
	 * Each entry in the stream starts with a two-byte group tag and a kind byte, followed by
	 * object data whose length load returns.
	 */
	private static void applySaveData(byte[] data) {
		// A null stream returns before any kind is negated, so every object is left unchanged.
		if (data == null) {
			return;
		}
		int pos = 0;
		// Negated kinds mark objects not yet found in the saved data
		for (int i = 0; i < objectCountA; i++) {
			// fallbackTarget and carried are never marked, so they survive even when they are
			// absent from the stream.
			if (activeObjects[i] != Actor.fallbackTarget && activeObjects[i] != Actor.carried) {
				activeObjects[i].kind = (byte) -activeObjects[i].kind;
			}
		}
		while (pos < data.length) {
			short tag = readShort(data, pos);
			pos += 2;
			byte kind = data[pos];
			pos++;
			boolean found = false;
			for (int j = 0; j < objectCountA; j++) {
				if (activeObjects[j].groupId == tag) {
					// Negating again restores the kind of an object found in the stream, and
					// setting j past the end stops the search at the first match.
					activeObjects[j].kind = (byte) -activeObjects[j].kind;
					pos += activeObjects[j].load(data, pos);
					found = true;
					j = objectCountA;
				}
			}
			if (!found) {
				for (int j = 0; j < effectCount; j++) {
					if (bullets[j].groupId == tag) {
						pos += bullets[j].load(data, pos);
						found = true;
						j = effectCount;
					}
				}
			}
			if (!found) {
				// An unknown tag still has to be consumed, so a throwaway Actor is built only so
				// that its load advances pos past the entry.
				int[] stats = new int[22];
				Actor actor;
				if (difficultyTable[currentLevel] == 2) {
					actor = new Actor(kind, stats, 4, 0, 0, -1);
				} else {
					actor = new Actor(kind, stats, 0, 0, 0, -1);
				}
				pos += actor.load(data, pos);
			}
		}
		// Objects still negative were not in the stream and end with kind 0; for example, kinds 3
		// and 5 become -3 and -5, a tag match turns the first back to 3, and the second ends as 0.
		for (int i = 0; i < objectCountA; i++) {
			if (activeObjects[i].kind < 0 && activeObjects[i] != Actor.fallbackTarget && activeObjects[i] != Actor.carried) {
				activeObjects[i].kind = (byte) 0;
			}
		}
	}

	/**
	 * Allocates 200 streak positions and starts the overlay fading in toward strength 64.
	 */
	public static void initSnow() {
		snowSpeedX = new int[10];
		snowSpeedY = new int[10];
		snowPhase = new int[10];
		snowPosX = new int[200];
		snowPosY = new int[200];
		effectTarget = 64;
		for (int i = 0; i < 10; i++) {
			snowSpeedX[i] = -clipWidth;
			snowSpeedY[i] = -boardWidth;
			snowPhase[i] = randomInt(2);
		}
		for (int i = 0; i < 200; i++) {
			// X positions span twice the clip width from the left edge because streaks drift left,
			// so the right-hand half feeds the visible area.
			snowPosX[i] = cameraOffsetX + randomInt(2 * clipWidth);
			snowPosY[i] = attackTimer + randomInt(boardWidth);
		}
		effectTimer = 0;
		effectStep = 6;
	}

	/**
	 * A zero target makes updateEffects fade the overlay out; with clear set, the overlay is
	 * dropped at once and its arrays are released.
	 */
	public static void resetEffects(boolean clear) {
		effectTarget = 0;
		if (clear) {
			effectAlpha = 0;
			snowSpeedX = null;
			snowSpeedY = null;
			snowPhase = null;
			snowPosX = null;
			snowPosY = null;
		}
	}

	private static void updateEffects() {
		if (effectAlpha != 0 && effectTarget != 0) {
			// Because && binds tighter than ||, bossActive alone selects the stronger 128 setting,
			// and the difficulty test only qualifies the phase and frame check.
			if (Actor.bossActive || (Actor.phase == 20 && (hero.frameX == 61 || hero.frameX == 62)) && difficultyTable[currentLevel] == 2) {
				effectTarget = 128;
				effectHigh = 96;
				effectLow = 6;
			} else {
				effectTarget = 64;
				effectHigh = 48;
				effectLow = 10;
			}
		}
		effectTimer += frameDelta;
		// Strength steps by 4 toward the target and is clamped so it never overshoots; for
		// example, it goes from 0 to 64 in 16 updates.
		if (effectAlpha < effectTarget) {
			effectAlpha += 4;
			if (effectAlpha > effectTarget) {
				effectAlpha = effectTarget;
			}
		}
		if (effectAlpha > effectTarget) {
			effectAlpha -= 4;
			if (effectAlpha < effectTarget) {
				effectAlpha = effectTarget;
			}
			if (effectAlpha == 0) {
				// Reaching 0 while fading out releases the streak arrays, and the return below
				// keeps drawSnow from touching them.
				resetEffects(true);
			}
		}
		if (effectAlpha == 0) {
			return;
		}
		// Once more than effectLow whole seconds have passed, effectStep counts down one per
		// update: sound 4 plays at step 5, and at 0 the timer restarts with step 8. With effectLow
		// 10, this begins once effectTimer reaches 11000 ms.
		if (effectTimer / 1000 > effectLow) {
			effectStep--;
			if (effectStep == 5) {
				playSound(4);
			}
			if (effectStep == 0) {
				effectTimer = 0;
				effectStep = 8;
			}
		}
		drawSnow();
	}

	/**
	 * Draws and then advances the streaks, and does nothing while strength is below effectHigh.
	 */
	private static void drawSnow() {
		int mx = 0;
		int my = 0;
		// mx and my set each segment's slant and length, which are larger during a boss.
		if (Actor.bossActive) {
			mx = 9;
			my = 7;
		} else {
			mx = 7;
			my = 5;
		}
		if (effectAlpha < effectHigh) {
			return;
		}
		bufferGraphics.setClip(cameraOffsetX, attackTimer, clipWidth, boardWidth);
		bufferGraphics.setColor(9408399);
		// The first 100 streaks are each drawn as two short segments in two colours; the second
		// 100 use two segments of length (mx, my) each, so they are longer.
		for (int p = 0; p < 100; p++) {
			bufferGraphics.drawLine(snowPosX[p], snowPosY[p], snowPosX[p] - 1, snowPosY[p] + 3);
		}
		bufferGraphics.setColor(7500402);
		for (int p = 0; p < 100; p++) {
			bufferGraphics.drawLine(snowPosX[p] - 1, snowPosY[p] + 3, snowPosX[p] - mx, snowPosY[p] + my);
		}
		bufferGraphics.setColor(11119017);
		for (int p = 100; p < 200; p++) {
			bufferGraphics.drawLine(snowPosX[p], snowPosY[p], snowPosX[p] - mx, snowPosY[p] + my);
		}
		bufferGraphics.setColor(9868950);
		for (int p = 100; p < 200; p++) {
			bufferGraphics.drawLine(snowPosX[p] - mx, snowPosY[p] + my, snowPosX[p] - mx * 2, snowPosY[p] + my * 2);
		}
		// Each streak moves 5 left and 18 down per drawn frame; one that passes the left edge or
		// the bottom of the clip respawns within 16 pixels above the top.
		for (int p = 0; p < 200; p++) {
			snowPosX[p] -= 5;
			snowPosY[p] += 18;
			if (snowPosX[p] < 0 || snowPosY[p] > attackTimer + boardWidth) {
				snowPosX[p] = cameraOffsetX + randomInt(2 * clipWidth);
				snowPosY[p] = attackTimer + randomInt(16) - 16;
			}
		}
		// The clip is restored to the full 176 by 220 area for later drawing.
		bufferGraphics.setClip(0, 0, 176, 220);
	}

	/**
	 * Returns 0 to count-1; a count of 0 is treated as 1, so it gives 0.
	 */
	public static final int randomInt(int count) {
		return Math.abs(random.nextInt()) % (count == 0 ? 1 : count);
	}

	/**
	 * Folds any angle into 0 to 359, so -30 becomes 330. Angles above 180 read the entry mirrored
	 * about 180, so 330 reads curveTable[30], and the table needs 181 entries.
	 */
	public static int sinDeg(int angle) {
		int deg = angle % 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 180) {
			return curveTable[deg];
		}
		return curveTable[360 - deg];
	}

	/**
	 * Shifts the angle by 90, so cosDeg(0) reads curveTable[90].
	 */
	public static int cosDeg(int angle) {
		return sinDeg(90 - angle);
	}

	/**
	 * Inverts cosDeg by finding the table index for value and subtracting it from 90.
	 */
	public static int angleFromCos(long value) {
		return 90 - findSineIndex(value);
	}

	// Binary search over the descending table
	private static int findSineIndex(long value) {
		int lo = 0;
		int hi = curveTable.length - 1;
		int mid = lo + (hi - lo) / 2;
		while (value != curveTable[mid]) {
			// A value above mid's entry lies toward the start of the table; if it is also below
			// the previous entry, mid is returned as its bracket.
			if (value > curveTable[mid]) {
				if (value < curveTable[mid - 1]) {
					return mid;
				}
				hi = mid;
				mid = lo + (hi - lo) / 2;
				if (mid == 0) {
					return mid;
				}
			} else if (value < curveTable[mid]) {
				// A value below mid's entry lies toward the end of the table, and mid is returned
				// when the value sits above the next entry.
				if (value > curveTable[mid + 1]) {
					return mid;
				}
				lo = mid;
				mid += (hi - lo) / 2;
				if (mid == curveTable.length - 1) {
					return mid;
				}
			}
		}
		return mid;
	}

	// Bitwise integer square root; never returns 0
	public static long isqrt(long value) {
		// Builds the root one bit at a time from bit 15 down, so results stay under 65536; trial
		// is how much value drops if the current bit is set. For example, 16 gives 4 and 15 gives
		// 3.
		long result = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long s = shift;
			shift = s - 1L;
			long trial;
			if (value >= (trial = (result << 1) + bit << (int) s)) {
				result += bit;
				value -= trial;
			}
		} while ((bit >>= 1) != 0L);
		if (result == 0L) {
			return 1L;
		}
		return result;
	}

	// Formats a number with comma thousands separators
	private static String formatMoney(int value) {
		// For 1234567, digits is 7 and groups is 2, so untilComma starts at 1: the leading 1 is
		// followed by a comma, and another comes every three digits, giving 1,234,567. The last
		// digit is written after the loop.
		byte[] chars = new byte[20];
		int digits = 1;
		int groups = 0;
		int pos = 0;
		int divisor = 1;
		int tmp = value;
		while ((tmp /= 10) != 0) {
			digits++;
		}
		int tmp2 = value;
		while ((tmp2 /= 1000) != 0) {
			groups++;
		}
		int rest = value;
		int untilComma = digits - (3 * groups);
		for (int k = 0; k < digits - 1; k++) {
			divisor *= 10;
		}
		for (int k = digits - 1; k > 0; k--) {
			chars[pos] = (byte) ((rest / divisor) + 48);
			pos++;
			rest %= divisor;
			divisor /= 10;
			untilComma--;
			if (untilComma == 0) {
				chars[pos] = (byte) 44;
				pos++;
				untilComma = 3;
			}
		}
		chars[pos] = (byte) (rest + 48);
		return new String(chars);
	}

	/**
	 * Returns 1 only when the microedition.platform property starts with the checked prefix, and 0
	 * otherwise, including when the property is absent.
	 */
	private static int detectSonyEricsson() {
		String property = System.getProperty("microedition.platform");
		if (property == null) {
			return 0;
		}
		if (property.startsWith("SonyEricssonK850")) {
			return 1;
		}
		return 0;
	}

	private static void initCache() {
		cacheKeys = new int[100];
		for (int i = 0; i < cacheKeys.length; i++) {
			// -1 marks a free slot.
			cacheKeys[i] = -1;
		}
	}

	// Stores (high << 16 | low) in the first free slot unless already present
	private static void cacheInsert(int high, int low) {
		// Scans in order, so used slots always precede free ones; a duplicate or a full table of
		// 100 keys leaves the cache unchanged. For example, high 2 and low 5 pack to 131077.
		for (int i = 0; i < cacheKeys.length; i++) {
			if (cacheKeys[i] == ((0xFFFF & low) | ((high << 16) & 0xFFFF0000))) {
				return;
			}
			if (cacheKeys[i] == -1) {
				cacheKeys[i] = (0xFFFF & low) | ((high << 16) & 0xFFFF0000);
				return;
			}
		}
	}

	private static void loadSounds() {
		if (soundsLoaded) {
			return;
		}
		soundVolume = new byte[32];
		loadResourceIndex("/snd", true);
		players = new Player[32];
		for (int i = 0; i < 32; i++) {
			// A sound's priority is the value after its last matching id in soundIds; ids without
			// a pair keep 0.
			for (int j = 0; j < soundIds.length; j += 2) {
				if (soundIds[j] == i) {
					soundVolume[i] = soundIds[j + 1];
				}
			}
			// A sound that fails to load or is not recognised leaves its Player null, and
			// playSound skips it.
			try {
				byte[] data = loadResource(i);
				int mimeIndex = findSoundMagic(data);
				players[i] = createPlayer(data, mimeIndex);
			} catch (Exception ex) {
			}
			System.gc();
		}
		clearResources();
	}

	/**
	 * Chooses the MIME index by matching the first byte against soundMagic; the last matching
	 * entry wins, and data under 4 bytes yields -1.
	 */
	private static int findSoundMagic(byte[] data) {
		if (data == null || data.length < 4) {
			return -1;
		}
		int found = -1;
		byte magic = data[0];
		for (int i = 0; i < soundMagic.length; i++) {
			if (magic == soundMagic[i]) {
				found = i;
			}
		}
		return found;
	}

	private static Player createPlayer(byte[] data, int mimeIndex) {
		if (mimeIndex == -1) {
			return null;
		}
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[mimeIndex]);
			if (player == null) {
				return null;
			}
			// Realizing and prefetching here means playSound starts an already prefetched player;
			// any failure yields null.
			player.realize();
			player.prefetch();
			return player;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * True only when id is the current sound and its Player is in the STARTED state.
	 */
	public static boolean isSoundPlaying(int id) {
		if (id != soundIndex) {
			return false;
		}
		return isPlayerRunning();
	}

	private static boolean isPlayerRunning() {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() != Player.STARTED) {
					return false;
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	private static void selectPlayer(int index) {
		currentPlayer = players[index];
	}

	public static void playSound(int id) {
		playSound(id, 1);
	}

	// Sound id -2 triggers vibration instead of a sound
	public static void playSound(int soundId, int loops) {
		if (soundId == -2) {
			// Vibration needs hasBonusB and is limited to one 500 ms pulse per second.
			if (hasBonusB && System.currentTimeMillis() - vibrateStamp > 1000L) {
				Display.getDisplay(GloftCHUK.getInstance()).vibrate(500);
				int unused = 0;
				vibrateStamp = System.currentTimeMillis();
			}
			return;
		}
		if (!hasBonusA || soundId < 0 || soundId >= 32) {
			return;
		}
		if (isPlayerRunning() && soundId == soundIndex) {
			return;
		}
		// A running sound is interrupted only by one with a strictly lower soundVolume value; with
		// value 2 playing, a sound of value 2 or 3 is dropped and one of value 1 replaces it.
		if (isPlayerRunning() && soundVolume[soundIndex] <= soundVolume[soundId]) {
			return;
		}
		if (players[soundId] == null) {
			return;
		}
		// Ids below 18 are also dropped within 1500 ms of the last start.
		if (soundId < 18 && System.currentTimeMillis() - soundStartTime < 1500L) {
			return;
		}
		// stopAndReset also clears the saved resume, so a new sound cancels any restart pending in
		// resumeSound.
		stopAndReset();
		selectPlayer(soundId);
		try {
			soundStartTime = System.currentTimeMillis();
			currentPlayer.setLoopCount(loops);
			currentPlayer.start();
			soundLoops = loops;
			soundIndex = soundId;
		} catch (Exception ex) {
			// After a start failure, the current sound is recorded as none.
			soundIndex = -1;
			soundLoops = 1;
		}
	}

	public static void stopSound() {
		stopAndReset();
	}

	public static void stopSoundIfCurrent(int id) {
		if (id == soundIndex) {
			stopAndReset();
		}
	}

	private static void stopAndReset() {
		stopPlayer();
		dragOffset = -1;
		pendingLoops = 1;
	}

	private static void stopPlayer() {
		if (currentPlayer == null) {
			return;
		}
		try {
			currentPlayer.stop();
		} catch (Exception ex) {
		}
		soundIndex = -1;
		soundLoops = 1;
		// Only the reference is cleared; the Player stays in players, so the sound can be started
		// again.
		currentPlayer = null;
		System.gc();
	}

	/**
	 * Saves the running sound and its loop count for resumeSound, or clears the slot when nothing
	 * is playing, then stops playback.
	 */
	private static void suspendSound() {
		if (isPlayerRunning()) {
			dragOffset = soundIndex;
			pendingLoops = soundLoops;
		} else {
			dragOffset = -1;
			pendingLoops = 1;
		}
		stopPlayer();
	}

	private static void resumeSound() {
		if (dragOffset > -1) {
			// playSound's usual checks still apply, so the restart can be refused.
			playSound(dragOffset, pendingLoops);
			dragOffset = -1;
			pendingLoops = 1;
		}
	}

	/**
	 * Clears all key state and ignores presses for mode frames, counted down by updateKeys.
	 */
	public static void setKeyMode(int mode) {
		keyLock = mode;
		keyState2 = 0;
		inputFlags = 0;
		inputKeysPrev = 0;
		keyDownBits = 0;
		keyUpBits = 0;
		keyQueueHead = 0;
		keyQueueCount = 0;
		repeatCounter = -1;
		keyRepeating = false;
	}

	public final void keyPressed(int keyCode) {
		if (keyLock > 0) {
			return;
		}
		int keyMask = keyToMask(keyCode);
		keyDownBits |= keyMask;
		// Every press is queued as its mask, even one that maps to 0, and the & 0x1F wrap keeps
		// the head inside the 32 slots.
		keyQueue[keyQueueHead] = keyMask;
		keyQueueHead = (keyQueueHead + 1) & 0x1F;
		if (keyQueueCount < 32) {
			keyQueueCount++;
		}
	}

	public final void keyRepeated(int keyCode) {
		if (keyLock > 0) {
			return;
		}
		// Repeats only refresh the down bits and are not queued.
		keyDownBits |= keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// Releases are recorded even while keyLock is set.
		keyUpBits |= keyToMask(keyCode);
		keyHoldFrames = 0;
	}

	// Maps a device key code to a single input bit
	private static int keyToMask(int keyCode) {
		// The sign is dropped first, and codes not listed below map to 0, which sets no bit.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 65536;
			case 7:
				return 32768;
			case -8:
				return 8388608;
			case 10:
				return 1048576;
			case 11:
				return 2097152;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 255:
				return 131072;
			case -11:
				return 4194304;
			default:
				return 0;
		}
	}

	private static void updateKeys() {
		if (keyLock > 0) {
			keyLock--;
		}
		// Clearing released bits before setting pressed ones lets a key that is pressed and
		// released within one frame still count as down for that frame.
		keyState2 &= ~keyUpBits;
		keyState2 |= keyDownBits;
		// Release bits of such keys are kept so they clear on the next frame; all other releases
		// are spent here.
		keyUpBits &= keyDownBits;
		keyDownBits = 0;
		// Only bits newly down compared with the previous frame.
		inputFlags = keyState2 & ~inputKeysPrev;
		inputKeysPrev = keyState2;
		if (keyState2 != 0) {
			keyHoldFrames++;
		}
		// A new press opens a five-frame window, with the counter going from 4 down to -1. The
		// same mask pressed again inside that window sets keyRepeating, which stays true until the
		// window runs out.
		if (repeatCounter >= 0) {
			repeatCounter--;
			if (inputFlags == repeatKey) {
				keyRepeating = true;
				return;
			}
		} else {
			keyRepeating = false;
			if (inputFlags != 0) {
				repeatCounter = 4;
				repeatKey = inputFlags;
			}
		}
	}

	private static byte[] concatBytes(byte[] first, byte[] second) {
		int firstLength = 0;
		int secondLength = 0;
		// A null array counts as empty, so two nulls give a zero-length result.
		if (first != null) {
			firstLength = first.length;
		}
		if (second != null) {
			secondLength = second.length;
		}
		byte[] result = new byte[firstLength + secondLength];
		if (first != null) {
			System.arraycopy(first, 0, result, 0, firstLength);
		}
		if (second != null) {
			System.arraycopy(second, 0, result, firstLength, secondLength);
		}
		return result;
	}

	/**
	 * The string is encoded with the platform's default charset.
	 */
	private static byte[] concatBytes(byte[] first, String second) {
		return concatBytes(first, second.getBytes());
	}

	public static byte[] getSpriteBytes(int index) {
		// A missing blob or an out-of-range index returns a single space byte, while an empty
		// entry returns null, so callers must handle both.
		if (spriteBlobs[0] == null || index < 0 || index >= spriteOffsets[0].length) {
			byte[] space = new byte[1];
			space[0] = 32;
			return space;
		}
		short start = spriteOffsets[0][index];
		int len = spriteOffsets[0][index + 1] - spriteOffsets[0][index];
		if (len == 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		System.arraycopy(spriteBlobs[0], start, bytes, 0, len);
		return bytes;
	}

	private static String bytesToString(byte[] data, int start, int length) {
		StringBuffer buffer = new StringBuffer(length);
		int end = start + length;
		for (int i = start; i < end; i++) {
			// Each byte becomes the char with the same unsigned value, 0 to 255, with no charset
			// decoding.
			buffer.append((char) (data[i] & 0xFF));
		}
		return buffer.toString();
	}

	private static void drawSprite(SpriteFont font, Graphics graphics, int index, int x, int y, int flags) {
		if (spriteBlobs[0] == null || index < 0 || index >= spriteOffsets[0].length) {
			return;
		}
		short start = spriteOffsets[0][index];
		int len = spriteOffsets[0][index + 1] - spriteOffsets[0][index];
		if (len == 0) {
			return;
		}
		// The entry's range is passed through SpriteFont's static textStart and textEnd rather
		// than as parameters, and both are reset to -1 after drawing.
		SpriteFont.textStart = start;
		SpriteFont.textEnd = start + len;
		font.drawText(graphics, spriteBlobs[0], x, y, flags);
		SpriteFont.textStart = -1;
		SpriteFont.textEnd = -1;
	}
}
