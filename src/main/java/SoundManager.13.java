/*
 * Holds the game's global static state and the code that plays sounds, unpacks LZMA data and turns
 * key events into per-frame input bits. Sound slots 0 to 31 share index positions across players,
 * soundStreams, soundTypes, soundPriority and soundPlaying, and playSoundLoop reads and updates
 * backgroundSoundId, effectSoundId and soundStartTime to choose what may sound at once. The
 * range-decoder fields (inputData, inputPos, rangeCode, rangeRange, rangeProbs) are set up by
 * decompressLzma and then advanced by every decode helper, so those helpers only make sense inside
 * one decompression. Key callbacks only OR bits into pending masks, and updateInputState turns
 * them into held and newly-pressed bits once per frame.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager extends Canvas implements Runnable {
	public static int mode;
	public static int preloadSounds;
	public static int nextMode = -1;
	public static Graphics screenGraphics;
	public static int[] mainMenuItems = { 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 58, 59 };
	public static int[] pauseMenuItems = { 3, 12, 14, 16, 19, 58, 59 };
	public static int[] optionsMenuItems = { 66, 35, 45, 12, 14, 20, 0, 5, 58, 59 };
	public static int[] currentMenu;
	public static int menuCursor;
	public static byte[] dataBuffer;
	public static int[][] intTables;
	public static int[] intValues;
	public static boolean inMenu;
	public static boolean busy;
	public static long lastFrameTime;
	public static Image bufferImage;
	public static boolean repaintPending;
	public static short[] shortData;
	public static boolean[] flags;
	public static int[] intBuffer;
	public static GameObject[] objects;
	public static GameObject cameraTarget;
	public static short[] timeCount;
	public static int offsetX;
	public static int offsetY;
	public static int cursorX;
	public static int cursorY;
	public static int waitTimer;
	public static short[][] shortTables;
	public static Random random;
	public static int[] eventTable;
	public static boolean musicOn;
	public static boolean tutorialDone;
	public static ByteArrayInputStream[] soundStreams;
	/**
	 * One slot per sound id 0 to 31, and null where loading failed, the id is disabled, or
	 * releaseSound closed it.
	 */
	public static Player[] players;
	public static byte[] soundTypes;
	public static long lastVibrateTime;
	/**
	 * Filled from (id, priority) pairs in soundTable; a larger value means the sound is easier to
	 * interrupt.
	 */
	public static byte[] soundPriority;
	public static String[] mimeTypes;
	public static boolean[] soundPlaying;
	public static int backgroundSoundId;
	public static int effectSoundId;
	public static long soundStartTime;
	/**
	 * Adaptive 11-bit probabilities for decodeBit, where 2048 stands for certainty and every entry
	 * starts at 1024.
	 */
	public static short[] rangeProbs;
	public static byte[] inputData;
	public static int inputPos;
	public static long rangeCode;
	public static long rangeRange;
	public static int clock;
	public static int keysHeld;
	public static int inputBits;
	public static int keysPrevious;
	public static int keyRepeatCount;
	public static int keyRepeatDelay;
	public static int lastPressedBits;
	public static boolean keyHeldDown;
	private static int keysDownPending;
	private static int keysUpPending;
	/**
	 * Ring of the last 32 pressed-key masks, written at keyBufferPos.
	 */
	public static int[] keyBuffer;
	public static int keyBufferPos;
	public static int keyBufferCount;
	/**
	 * Only row 0 is read here: byte strings looked up by index for getTileData and drawTile.
	 */
	public static byte[][][] streamChunks;

	// Integer square root, one result bit per step.
	public static long fixedDivide(long value) {
		// Example, value 10: no step fits until bit 2 (step 4, root 2, value 6), then bit 1 (step
		// 5, root 3, value 1), so the result is 3. The root is at most 65535, so only inputs below
		// 2^32 give a full result.
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;

		do {
			long step;
			if (value >= (step = ((root << 1) + bit) << (int) shift--)) {
				root += bit;
				value -= step;
			}

			bit >>= 1;
		} while (bit != 0L);

		return root;
	}

	// Formats a number with a space between groups of three digits.
	private static String intToString(int value) {
		// Example 1234567: digitCount 7, groupCount 2, so untilSpace starts at 7 - 6 = 1 and
		// spaces land after the 1 and the 4, giving "1 234 567". For 999, groupCount is 0 and no
		// space is written.
		byte[] digits = new byte[20];
		int digitCount = 1;
		int groupCount = 0;
		int outPos = 0;
		int divisor = 1;

		int rest = value;
		while ((rest /= 10) != 0) {
			++digitCount;
		}

		rest = value;
		while ((rest /= 1000) != 0) {
			++groupCount;
		}

		int remaining = value;
		// Count of leading digits before the first space, which is the size of the first, possibly
		// short, group.
		int untilSpace = digitCount - 3 * groupCount;

		for (int i = 0; i < digitCount - 1; ++i) {
			divisor *= 10;
		}

		// The last digit is written after the loop, so it never gets a trailing space.
		for (int i = digitCount - 1; i > 0; --i) {
			digits[outPos++] = (byte) (48 + remaining / divisor);
			remaining %= divisor;
			divisor /= 10;
			if (--untilSpace == 0) {
				digits[outPos++] = 32;
				untilSpace = 3;
			}
		}

		digits[outPos] = (byte) (48 + remaining);
		return new String(digits, 0, outPos + 1);
	}

	private static int detectPhoneModel() {
		// Compares the platform property against four model prefixes and returns 1 to 3 for them.
		// Every other value, and a missing property, gives 0.
		String sysProp = System.getProperty("microedition.platform");

		if (sysProp == null) {
			return 0;
		} else if (sysProp.startsWith("SonyEricssonK850")) {
			return 1;
		} else if (sysProp.startsWith("SonyEricssonW760")) {
			return 1;
		} else if (sysProp.startsWith("SonyEricssonW890")) {
			return 2;
		} else if (sysProp.startsWith("SonyEricssonG705")) {
			return 3;
		}

		return 0;
	}

	private static void initKeyBuffer() {
		int i;
		// Each slot holds one packed key event, and -1 marks an empty slot.
		eventTable = new int[100];

		for (i = 0; i < eventTable.length; ++i) {
			eventTable[i] = -1;
		}
	}

	private static void addKeyEvent(int keyType, int keyCode) {
		int i;
		for (i = 0; i < eventTable.length; ++i) {
			// The event is packed as type in the high 16 bits and code in the low 16 bits. A
			// duplicate is ignored, and the event is dropped silently once all 100 slots are used.
			if (eventTable[i] == ((keyCode & 0xFFFF) | ((keyType << 16) & ~0xFFFF))) {
				return;
			}

			if (eventTable[i] == -1) {
				eventTable[i] = ((keyCode & 0xFFFF) | ((keyType << 16) & ~0xFFFF));
				return;
			}
		}
	}

	private static boolean isDisabledSound(int soundIndex) {
		return soundIndex == 1 || soundIndex == 4 || soundIndex == 5 || soundIndex == 7 || soundIndex == 8
				|| soundIndex == 26 || soundIndex == 27 || soundIndex == 29 || soundIndex == 31;
	}

	private static void loadSounds() {
		soundPriority = new byte[32];
		// The "/snd" resource pack must be loaded before readResource(i) is called in the loop,
		// and clearResource at the end frees it.
		loadResource("/snd", true);

		soundStreams = new ByteArrayInputStream[32];
		players = new Player[32];
		soundTypes = new byte[32];

		for (int i = 0; i < 32; ++i) {
			if (isDisabledSound(i)) {
				continue;
			}

			for (int j = 0; j < soundTable.length; j += 2) {
				if (soundTable[j] == i) {
					// The last matching pair wins. Ids that are absent keep priority 0.
					soundPriority[i] = soundTable[j + 1];
				}
			}

			try {
				byte[] soundData = readResource(i);
				soundStreams[i] = new ByteArrayInputStream(soundData);
				// Ids below 18 use the MIME type at mimeTypes[1], the rest use mimeTypes[2]. Type
				// 2 is also what later blocks a sound while certain background ids play.
				soundTypes[i] = (byte) (i < 18 ? 1 : 2);
				players[i] = Manager.createPlayer(soundStreams[i], mimeTypes[soundTypes[i]]);
				players[i].realize();
				players[i].prefetch();
				if (preloadSounds != 1) {
					// Outside mode 1 the stream is dropped after prefetch. Rebuilding a closed
					// player in playSoundLoop then has no stream to reset, so that call ends in
					// its catch.
					soundStreams[i] = null;
				}
			} catch (Exception e) {
			}

			System.gc();
		}

		clearResource();
	}

	private static boolean isPlayerPrefetched(int index) {
		if (players[index] != null) {
			try {
				// 400 is Player.STARTED, so this is true only while the sound is actually playing,
				// not just prefetched.
				return players[index].getState() == 400;
			} catch (Exception e) {
			}
		}

		return false;
	}

	private static int countActiveSounds() {
		int activeCount = 0;

		for (int i = 0; i < 32; ++i) {
			if (isPlayerPrefetched(i)) {
				++activeCount;
				// Refreshes soundPlaying for every slot. The checks that follow in playSoundLoop
				// rely on this snapshot.
				soundPlaying[i] = true;
			} else {
				soundPlaying[i] = false;
			}
		}

		return activeCount;
	}

	public static void playSound(int soundId) {
		playSoundLoop(soundId, 1);
	}

	public static void playSoundLoop(int soundId, int loops) {
		// -2 is a vibration request rather than a sound. It vibrates for 500 ms at most once per
		// second, and only after tutorialDone is set.
		if (soundId == -2) {
			if (tutorialDone) {
				if (System.currentTimeMillis() - lastVibrateTime > 1000L) {
					Display.getDisplay(GameMidlet.getCurrent()).vibrate(500);
					lastVibrateTime = System.currentTimeMillis();
				}
			}

			return;
		}

		if (musicOn && soundId >= 0 && soundStreams != null) {
			if (isDisabledSound(soundId)) {
				return;
			}

			if (preloadSounds == 1 && effectSoundId != -1) {
				if (!isBackgroundSound(soundId)) {
					// soundStartTime is -1 after stopSound, so this elapsed-time test then always
					// passes.
					if (System.currentTimeMillis() - soundStartTime > 1500L) {
						stopSound(effectSoundId);
						releaseSound(effectSoundId);
						stopSound(soundId);
						releaseSound(soundId);
					}
				}
			}

			if (isPlayerPrefetched(soundId)) {
				// Outside mode 1 a sound that is already playing is never restarted.
				if (preloadSounds != 1) {
					return;
				}

				if (isBackgroundSound(soundId)) {
					return;
				}

				// An effect that is playing restarts only if its priority is not 1 and the current
				// effect has lasted at least 1500 ms. Both players are closed, so they must be
				// rebuilt before playing again.
				if (soundPriority[soundId] != 1 && System.currentTimeMillis() - soundStartTime >= 1500L) {
					stopSound(effectSoundId);
					releaseSound(effectSoundId);
					stopSound(soundId);
					releaseSound(soundId);
				} else {
					return;
				}
			} else {
				if (preloadSounds != 1 && effectSoundId != -1) {
					if (isPlayerPrefetched(effectSoundId) && !isBackgroundSound(soundId)
							&& soundPriority[soundId] >= soundPriority[effectSoundId]) {
						return;
					}
				}

				int activeCount = countActiveSounds();
				if (soundTypes[soundId] == 2) {
					// Type-2 sounds are not started while any of ids 18, 20, 21, 23 or 24 is
					// playing.
					if (soundPlaying[23] || soundPlaying[20] || soundPlaying[18] || soundPlaying[21]
							|| soundPlaying[24]) {
						return;
					}
				}

				if (preloadSounds == 1 && soundTypes[soundId] != 2) {
					// In mode 1 a new type-1 request only stops and closes the first type-1 sound
					// that is playing, then returns without starting anything.
					for (int i = 0; i < 32; ++i) {
						if (soundTypes[i] != 2 && soundPlaying[i]) {
							stopSound(i);
							releaseSound(i);
							return;
						}
					}
				}

				// Too many sounds playing: stop the one with the highest priority value above this one.
				if (activeCount >= 5) {
					int victim = -1;
					byte highest = soundPriority[soundId];

					for (int i = 0; i < 32; ++i) {
						if (soundPlaying[i] && soundPriority[i] > highest) {
							victim = i;
							highest = soundPriority[i];
						}
					}

					if (victim != -1) {
						stopSound(victim);
					}

					// The requested sound is never started on this path, even after a victim is
					// stopped.
					return;
				}
			}

			if (preloadSounds == 1) {
				// In mode 1 the start is handed to SoundQueue by recording the id there, and
				// nothing plays here.
				SoundQueue.pendingSoundIndex = soundId;
				return;
			}

			try {
				if (players[soundId] != null) {
					((VolumeControl) ((Controllable) players[soundId]).getControl("VolumeControl")).setLevel(100);
					players[soundId].setLoopCount(loops);
					players[soundId].start();
				} else {
					soundStreams[soundId].reset();
					players[soundId] = Manager.createPlayer(soundStreams[soundId], mimeTypes[soundTypes[soundId]]);
					players[soundId].realize();
					players[soundId].prefetch();
					((VolumeControl) ((Controllable) players[soundId]).getControl("VolumeControl")).setLevel(100);
					players[soundId].setLoopCount(loops);
					players[soundId].start();
				}

				// Ids 18 to 30 update backgroundSoundId. Any other id becomes the current effect
				// and starts the 1500 ms timing window.
				if (isBackgroundSound(soundId)) {
					backgroundSoundId = soundId;
					return;
				}

				effectSoundId = soundId;
				soundStartTime = System.currentTimeMillis();
				return;
			} catch (Exception e) {
			}

			// Reached only when starting or rebuilding threw, so both ids are forgotten.
			backgroundSoundId = -1;
			effectSoundId = -1;
		}
	}

	public static boolean isBackgroundSound(int soundId) {
		// Inclusive range, so ids 18 through 30; id 31 counts as an effect.
		return soundId >= 18 && soundId <= 30;
	}

	public static void stopSound(int index) {
		if (index < 0) {
			return;
		}

		if (players[index] != null) {
			try {
				players[index].stop();
				// Rewinding to 0 makes the next start() play from the beginning rather than
				// resume.
				players[index].setMediaTime(0L);
				// Id 30 is a background sound, yet stopping it clears effectSoundId instead of
				// backgroundSoundId.
				if (index != 30 && isBackgroundSound(index)) {
					backgroundSoundId = -1;
				} else {
					effectSoundId = -1;
				}

				soundStartTime = -1L;
			} catch (Exception e) {
			}

		}
	}

	private static void releaseSound(int index) {
		if (index < 0) {
			return;
		}

		if (players[index] != null) {
			try {
				players[index].close();
				// Setting the slot to null makes playSoundLoop rebuild the player from its stream
				// on the next request.
				players[index] = null;
			} catch (Exception e) {
			}
		}
	}

	private static void stopAllSounds() {
		for (int i = 0; i < 32; ++i) {
			stopSound(i);
		}
	}

	public static void stopSoundEffects() {
		// Covers ids 18 to 31, which is the background range plus id 31.
		for (int i = 18; i < 32; ++i) {
			stopSound(i);
		}
	}

	private static long decodeDirectBits(int numBits) {
		long result = 0L;

		for (int i = numBits; i > 0; --i) {
			// Each bit halves the range and compares the code against the half. When the half
			// drops below 2^24, one more input byte is shifted in.
			long rangeShift = rangeRange >> 1;
			result <<= 1;

			if (rangeCode >= rangeShift) {
				result |= 1L;
				rangeCode -= rangeShift;
			}

			if (rangeShift < 0x1000000L) {
				rangeRange = rangeShift << 8;
				rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 0xFF);
			} else {
				rangeRange = rangeShift;
			}
		}

		return result;
	}

	private static int decodeBit(int probIndex) {
		int prob = rangeProbs[probIndex] & 0xFFFF;
		// The range is split in proportion to prob/2048. Example: prob 1024 becomes 1056 after a 0
		// bit and 992 after a 1 bit, using a shift of 5.
		long bound = (rangeRange >> 11) * prob;
		int bit;

		if (rangeCode < bound) {
			rangeRange = bound;
			prob += (2048 - prob) >> 5;
			bit = 0;
		} else {
			rangeRange -= bound;
			rangeCode -= bound;
			prob -= prob >> 5;
			bit = 1;
		}

		// Normalisation keeps rangeRange at or above 2^24 by reading one byte; it reads past the
		// end of inputData if the stream is truncated.
		if (rangeRange < 0x1000000L) {
			rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 0xFF);
			rangeRange <<= 8;
		}

		rangeProbs[probIndex] = (short) prob;
		return bit;
	}

	private static int decodeBitTree(int baseIndex, int numBits) {
		int model = 1;

		for (int i = numBits; i > 0; --i) {
			// Walks down from node 1 with the most significant bit first. For 3 bits, model ends
			// between 8 and 15, and subtracting 8 gives 0 to 7.
			model = (model + model) + decodeBit(baseIndex + model);
		}

		return model - (1 << numBits);
	}

	private static int decodeReverseBitTree(int baseIndex, int numBits) {
		int model = 1;
		int symbol = 0;

		for (int i = 0; i < numBits; ++i) {
			int bit = decodeBit(baseIndex + model);
			model = model + model + bit;
			// Same tree walk, but the first decoded bit is the least significant bit of the
			// result.
			symbol |= bit << i;
		}

		return symbol;
	}

	private static int decodeDistance(int baseIdx, int posState) {
		// Returns 0 to 7 or 8 to 15 from per-posState 3-bit trees of 8 entries each, or 16 to 271
		// from one shared 8-bit tree. The caller adds 2 to get the length.
		if (decodeBit(baseIdx + 0) == 0) {
			return decodeBitTree(baseIdx + 2 + (posState << 3), 3);
		} else if (decodeBit(baseIdx + 1) == 0) {
			return 8 + decodeBitTree(baseIdx + 130 + (posState << 3), 3);
		} else {
			return 16 + decodeBitTree(baseIdx + 258, 8);
		}
	}

	// Decodes an LZMA stream with a 13-byte header into a new array.
	private static byte[] decompressLzma(byte[] compressedData) {
		if (compressedData == null) {
			return null;
		}

		inputData = compressedData;
		int uncompressedSize = 0;

		for (int i = 0; i < 4; ++i) {
			// Bytes 5 to 8 hold the low 32 bits of the output size. Bytes 1 to 4 and 9 to 12 of
			// the header are not used here.
			uncompressedSize += (inputData[5 + i] & 0xFF) << (8 * i);
		}

		int property = inputData[0] & 0xFF;
		int pb = 0;
		int lp = 0;

		// The first byte packs (pb * 5 + lp) * 9 + lc. Example: 93 gives pb 2, lp 0 and lc 3.
		while (property >= 9 * 5) {
			property -= 9 * 5;
			++pb;
		}

		while (property >= 9) {
			property -= 9;
			++lp;
		}

		int lc = property;

		if (rangeProbs == null) {
			// Borrows SpriteFont.pixelBuffer and overwrites its contents. It must hold at least
			// totalProbs entries, for example 1846 + 6144 = 7990 when lc is 3 and lp is 0.
			rangeProbs = SpriteFont.pixelBuffer;
		}

		byte[] decompressedData = new byte[uncompressedSize];
		// Offsets follow the standard LZMA probability layout: 0 is-match, 192 to 240 the rep
		// choices, 432 position slots, 688 special distances, 802 align bits, 818 and 1332 the two
		// length coders, 1846 the literal tables.
		int totalProbs = 1846 + (768 << (lc + lp));

		int state = 0;
		boolean prevWasMatch = false;
		int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
		int pos = 0;
		int prevByte = 0;

		int posMask = (1 << pb) - 1;
		int litPosMask = (1 << lp) - 1;

		for (int i = 0; i < totalProbs; ++i) {
			rangeProbs[i] = 1024;
		}

		inputPos = 13;
		rangeCode = 0;
		rangeRange = 0xFFFFFFFFL;

		// The range coder's five initial bytes follow the 13-byte header.
		for (int i = 0; i < 5; ++i) {
			rangeCode = (rangeCode << 8) | (inputData[inputPos++] & 0xFF);
		}

		while (pos < uncompressedSize) {
			int posState = pos & posMask;
			int bitIdx = 0 + (state << 4) + posState;

			if (decodeBit(bitIdx) == 0) {
				int prevLitPos = pos & litPosMask;
				int prevByteHigh = (prevByte & 0xFF) >> (8 - lc);
				int probBase = 1846 + 768 * ((prevLitPos << lc) + prevByteHigh);

				// After a literal, states 0 to 3 become 0, states 4 to 9 drop by 3 and states 10
				// to 11 drop by 6.
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}

				int symbol = 1;

				// The first literal after any match is decoded against the byte rep0 back, and
				// this mode ends at the first bit that differs.
				if (prevWasMatch) {
					int matchByte = decompressedData[pos - rep0] & 0xFF;

					do {
						int matchBit = (matchByte >> 7) & 1;
						matchByte <<= 1;
						int bit = decodeBit(probBase + ((1 + matchBit) << 8) + symbol);
						symbol = (symbol << 1) | bit;

						if (matchBit != bit) {
							while (symbol < 0x100) {
								symbol = (symbol + symbol) | decodeBit(probBase + symbol);
							}
							break;
						}
					} while (symbol < 0x100);

					prevWasMatch = false;
				} else {
					while (symbol < 0x100) {
						symbol = (symbol + symbol) | decodeBit(probBase + symbol);
					}
				}

				prevByte = symbol;
				decompressedData[pos++] = (byte) prevByte;
			} else {
				prevWasMatch = true;
				int len;

				if (decodeBit(192 + state) == 1) {
					if (decodeBit(204 + state) == 0) {
						if (decodeBit(240 + (state << 4) + posState) == 0) {
							state = state < 7 ? 9 : 11;
							// A short rep copies one byte from rep0 back without decoding a
							// length.
							decompressedData[pos] = decompressedData[pos - rep0];
							prevByte = decompressedData[pos++];
							continue;
						}
					} else {
						int distance;

						if (decodeBit(216 + state) == 0) {
							distance = rep1;
						} else {
							if (decodeBit(228 + state) == 0) {
								distance = rep2;
							} else {
								// Using rep2 or rep3 moves it to the front, and the older
								// distances each shift back one place.
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}

						rep1 = rep0;
						rep0 = distance;
					}

					len = decodeDistance(1332, posState);
					state = state < 7 ? 8 : 11;
				} else {
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;

					len = decodeDistance(818, posState);
					// Lengths 0 to 2 each have their own 6-bit slot tree, and all larger lengths
					// share the fourth.
					int probIdx = 432 + (((len < 4 ? len : 3) << 6));
					int posSlot = decodeBitTree(probIdx, 6);

					if (posSlot >= 4) {
						int numBits = (posSlot >> 1) - 1;
						// Example, slot 6: numBits 2 and base 8, so two reverse-coded bits give
						// distance 8 to 11 before the +1.
						int base = (2 | (posSlot & 1)) << numBits;

						if (posSlot < 14) {
							int probIdx2 = 688 + base - posSlot - 1;
							int reverseBits = decodeReverseBitTree(probIdx2, numBits);
							rep0 = base + reverseBits;
						} else {
							// Slots 14 and up read the middle bits raw and the low 4 bits from the
							// align tree at 802.
							long direct = decodeDirectBits(numBits - 4);
							rep0 = (int) (base + (direct << 4));
							int topBits = decodeReverseBitTree(802, 4);
							rep0 += topBits;
						}
					} else {
						rep0 = posSlot;
					}

					rep0++;
				}

				// The end marker decodes to distance 0xFFFFFFFF, which the +1 wraps to 0.
				if (rep0 == 0) {
					break;
				}

				len += 2;

				do {
					// Copies byte by byte, so overlapping copies where rep0 is smaller than len
					// repeat the pattern. rep0 must not exceed pos.
					decompressedData[pos] = decompressedData[pos - rep0];
					prevByte = decompressedData[pos++];
				} while (--len > 0 && pos < uncompressedSize);
			}
		}

		return decompressedData;
	}

	public static void resetInput(int numEventsToSkip) {
		// clock counts frames during which presses and repeats are ignored, and updateInputState
		// decrements it.
		clock = numEventsToSkip;
		keysHeld = 0;
		inputBits = 0;
		keysPrevious = 0;
		keysDownPending = 0;
		keysUpPending = 0;
		keyBufferPos = 0;
		keyBufferCount = 0;
		keyRepeatDelay = -1;
		keyHeldDown = false;
	}

	public final void keyPressed(int keyCode) {
		if (clock > 0) {
			return;
		}

		int mask = mapKeyToMask(keyCode);

		keysDownPending |= mask;
		keyBuffer[keyBufferPos] = mask;
		// The position wraps with & 0x1F, so the 33rd press overwrites the oldest, and the count
		// stops at 32.
		keyBufferPos = (keyBufferPos + 1) & 0x1F;

		if (keyBufferCount < 32) {
			++keyBufferCount;
		}
	}

	public final void keyRepeated(int keyCode) {
		if (clock > 0) {
			return;
		}

		int mask = mapKeyToMask(keyCode);

		keysDownPending |= mask;
	}

	public final void keyReleased(int keyCode) {
		int mask = mapKeyToMask(keyCode);

		// Releases are recorded even while clock is positive, so keys cannot stay stuck after an
		// ignored period.
		keysUpPending |= mask;
		keyRepeatCount = 0;
	}

	private static int mapKeyToMask(int keyCode) {
		// Codes 1 to 7 are matched with either sign.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		int mask = 0;

		switch (keyCode) {
			case 48:
				// '0' to '9' (48 to 57) map to bits 0 to 9, codes 1 to 7 to bits 10 to 16, 255 to
				// bit 17, and '*' and '#' to bits 18 and 19. Any other code gives 0.
				mask = 0x0001;
				break;
			case 49:
				mask = 0x0002;
				break;
			case 50:
				mask = 0x0004;
				break;
			case 51:
				mask = 0x0008;
				break;
			case 52:
				mask = 0x0010;
				break;
			case 53:
				mask = 0x0020;
				break;
			case 54:
				mask = 0x0040;
				break;
			case 55:
				mask = 0x0080;
				break;
			case 56:
				mask = 0x0100;
				break;
			case 57:
				mask = 0x0200;
				break;
			case 42:
				mask = 0x40000;
				break;
			case 35:
				mask = 0x80000;
				break;
			case 1:
				mask = 0x400;
				break;
			case 2:
				mask = 0x800;
				break;
			case 5:
				mask = 0x4000;
				break;
			case 6:
				mask = 0x10000;
				break;
			case 3:
				mask = 0x1000;
				break;
			case 4:
				mask = 0x2000;
				break;
			case 7:
				mask = 0x8000;
				break;
			case 255:
				mask = 0x20000;
				break;
		}

		return mask;
	}

	private static void updateInputState() {
		if (clock > 0) {
			--clock;
		}

		// Releases are applied before presses. The next line keeps a release for a key that was
		// also pressed this frame, so a tap within one frame still reads as held for exactly one
		// update.
		keysHeld &= ~keysUpPending;
		keysHeld |= keysDownPending;
		keysUpPending &= keysDownPending;
		keysDownPending = 0;
		// Holds only the keys that went down this update.
		inputBits = keysHeld & ~keysPrevious;
		keysPrevious = keysHeld;

		if (keysHeld != 0) {
			keyRepeatCount++;
		}

		if (keyRepeatDelay >= 0) {
			--keyRepeatDelay;
			if (inputBits == lastPressedBits) {
				keyHeldDown = true;
			}
		} else {
			keyHeldDown = false;
			if (inputBits != 0) {
				// A new press opens a window of five updates, from 4 down to -1. Within it,
				// keyHeldDown becomes true if the same press bits appear as new presses again, and
				// the first update after it clears keyHeldDown.
				keyRepeatDelay = 4;
				lastPressedBits = inputBits;
			}
		}
	}

	private static byte[] concatBytes(byte[] first, byte[] second) {
		int firstLength = 0;
		int secondLength = 0;
		// A null argument counts as empty, and a new array is always returned.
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

	private static byte[] concatBytesAndString(byte[] bytes, String str) {
		// Uses the platform default charset.
		return concatBytes(bytes, str.getBytes());
	}

	public static byte[] getTileData(int index) {
		// An out-of-range index or a null entry yields a fresh one-byte array holding a space
		// (32).
		return index >= streamChunks[0].length || index < 0 || streamChunks[0][index] == null ? new byte[]{32}
				: streamChunks[0][index];
	}

	private static String bytesToString(byte[] data, int start, int length) {
		StringBuffer sb = new StringBuffer(length);
		int end = start + length;

		for (int i = start; i < end; i++) {
			// Each byte maps directly to char 0 to 255, with no charset decoding.
			char c = (char) (data[i] & 0xFF);
			sb.append(c);
		}

		return sb.toString();
	}

	private static void drawTile(SpriteFont font, Graphics g, int tileIndex, int x, int y, int anchor) {
		// Invalid indices and empty entries draw nothing rather than throw.
		if (tileIndex >= streamChunks[0].length
				|| tileIndex < 0
				|| streamChunks[0][tileIndex] == null) {
			return;
		}

		int length = streamChunks[0][tileIndex].length;
		if (length == 0) {
			return;
		}

		font.drawText(g, streamChunks[0][tileIndex], x, y, anchor);
	}
}
