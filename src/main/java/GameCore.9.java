/*
 * Holds the game's shared state in static fields and drives level loading and several full-screen
 * modes on a 176 by 220 canvas. spawnObjects reads the byte records in levelData and turns each
 * record kind into one of these: tiles, warp entries, the player, or actors that are registered
 * and sorted into per-type groups. After the records it restores or saves a snapshot and
 * re-centres the camera on the player. The message, intro and shop routines draw into the
 * off-screen imgBuffer through imgGraphics and then copy that buffer to the screen. Their update
 * routines advance screenTimer and read keyStates to pick the next state through setState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable
{
	/**
	 * Set to -1 to ask for a full repaint; showMessage and updateMessageScreen set it together
	 * with bufferDirty.
	 */
	public static int screenDirty;

	/**
	 * Non-zero means imgBuffer must be rebuilt before it is copied; paintMessageScreen sets it
	 * back to 0 after rebuilding.
	 */
	public static int bufferDirty;

	public static SpriteFont[] sprites;

	public static SpriteFont textFont;

	public static SpriteFont smallFont;

	public static int adaptiveFps;

	public static int adaptiveUps;

	public static boolean paused;

	public static int frameDelta;

	public static long lastFrameTime;

	public static boolean running;

	public static int frameDuration;

	public static Image imgBuffer;

	public static Graphics imgGraphics;

	public static int animFrame;

	public static int stateTimer;

	public static int subState;

	public static int[] codes;

	public static int cameraX;

	public static int cameraY;

	public static int cameraSpeed;

	public static byte[] textData;

	public static int tempA;

	public static int tempB;

	public static int tempC;

	public static ARCReader resources;

	public static Actor focusActor;

	public static byte focusMode;

	public static int focusX;

	public static int focusY;

	public static int gameTimer;

	public static int score;

	public static int lives;

	public static int coins;

	public static int menuSelection;

	public static int screenTimer;

	public static int currentLevel;

	public static Actor player;

	public static int levelFlags;

	public static int levelProgress;

	public static final int[] levelPlayerTypes;

	public static byte[] levelData;

	public static int mapWidth;

	public static boolean restorePosition;

	public static int savedX;

	public static int savedY;

	public static int savedFacing;

	public static boolean snapshotPending;

	public static boolean snapshotRequested;

	public static int pendingScreen;

	/**
	 * Counted while spawning: one for each kind 3 record plus params[18] of each kind 7 actor.
	 */
	public static int targetCount;

	public static int maxObjectId;

	/**
	 * Added to each record's local id. It is 0 after a full reset or respawn; otherwise it is the
	 * highest id from the previous pass, so local id 3 after a pass that reached 40 becomes 43.
	 */
	public static int idOffset;

	public static int messageId;

	public static boolean introShown;

	public static boolean confirmPending;

	public static boolean cursorBlink;

	public static int shopIndex;

	public static final int[][] shopItems;

	public static byte[] ownedItems;

	public static int shopPage;

	public static Actor shopPreview;

	public static Actor shopDialog;

	/**
	 * Filled by addToGroup while spawnObjects walks the level records.
	 */
	public static Actor[] actorsOfType3;

	public static Actor[] actorsOfType6;

	public static Actor[] actorsOfType10;

	public static Actor[] actorsOfType12;

	public static Actor[] actorsOfType14;

	public static Actor[] actorsOfType15;

	public static Actor[] actorsOfType16;

	public static Actor[] actorsOfType4;

	public static Actor[] actorsOfType19;

	public static Actor actorOfType21;

	public static Actor[] actorsOfType22;

	public static Actor[] actorsOfType23;

	public static Actor actorOfType24;

	public static Actor[] actorsOfType25;

	public static Actor[] actorsOfType26;

	public static Actor actorOfType27;

	public static Actor actorOfType30;

	public static Actor actorOfType31;

	public static Actor[] allActors;

	public static short[] tileIndices;

	public static short[] tileFlags;

	public static byte[] snapshot;

	public static byte snapshotLevel;

	/**
	 * Key bits read by the update routines; 0x400000 and 0x200000 are left out when checking for
	 * "any key".
	 */
	public static int keyStates;

	public static int money;

	public static short retryCount;

	/**
	 * Reads the level's object records and creates the actors they describe.
	 * Each record holds a field count, a kind, an id, a position, the parameters
	 * and a list of points.
	 */
	private static void spawnObjects(boolean respawn, boolean spawnWrapped, int tileOffset, boolean fullReset)
	{
		// Read cursor into levelData. Every multi-byte field is a little-endian 16-bit value, so
		// the bytes 0x34 0x12 read as 0x1234.
		int pos = 0;
		targetCount = 0;
		// Holds up to 22 parameters per record; slots past the record's own count are zeroed each
		// time, so values from an earlier record never carry over.
		int[] params = new int[22];
		// Points are stored as triples of shorts, so this holds up to 20 points.
		int[] points = new int[60];
		if (fullReset)
		{
			clearActors();
		}
		// Ids restart from the record values on a full reset or respawn; otherwise they are
		// shifted past the highest id from the previous pass.
		if (fullReset || respawn)
		{
			maxObjectId = 0;
		}
		idOffset = maxObjectId;
		Actor.warpCount = 0;
		resetActorLists(true);
		Actor.active = false;
		while (pos < levelData.length)
		{
			// Record layout: a field count, then kind, local id, x and y, then count minus 4
			// parameters, then a point count and three shorts per point.
			int length = levelData[pos++] & 0xff;
			short kind = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			short localId;
			short id = (short) ((localId = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8))) + idOffset);
			short rawX = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			short y = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			if (maxObjectId < id)
			{
				maxObjectId = id;
			}
			// Shifts the record by whole 16-pixel tiles; rawX 20 with tileOffset 2 gives 52.
			short x = (short) (rawX + tileOffset * 16);
			int index;
			// The four header fields (kind, id, x, y) are part of the count, so a count of 7
			// yields 3 parameters.
			for (index = 0; index < length - 4; index++)
			{
				params[index] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			}
			while (index < 22)
			{
				params[index++] = 0;
			}
			short pointCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			// Consumes pointCount triples, e.g. a count of 2 reads 6 shorts, which keeps pos
			// aligned for the next record.
			for (int pointIndex = 0; pointIndex < pointCount * 3; pointIndex++)
			{
				points[pointIndex] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
			}
			switch (kind)
			{
				// Tiles are placed on a first load whenever params[2] is not negative. On a
				// respawn they are placed only when spawnWrapped is set, and a copy past the map's
				// right edge is also placed one map width to the left: with mapWidth 100, x 1610
				// also places at x 10.
				case 0:
					if (!respawn)
					{
						if (params[2] >= 0)
						{
							placeTiles(params[0], params[1], params[2], x, y);
						}
						continue;
					}
					if (spawnWrapped)
					{
						if (params[2] >= 0)
						{
							placeTiles(params[0], params[1], params[2], x, y);
						}
						if (x >= mapWidth * 16 && params[2] >= 0)
						{
							placeTiles(params[0], params[1], params[2], x - mapWidth * 16, y);
						}
					}
					continue;
				// Same first-load and wrapped-respawn rule as kind 0, applied to spawnArea.
				case 1:
					if (!respawn)
					{
						spawnArea(x, y, id, params);
						continue;
					}
					if (spawnWrapped)
					{
						spawnArea(x, y, id, params);
						if (x >= mapWidth * 16)
						{
							spawnArea(x - mapWidth * 16, y, id, params);
						}
					}
					continue;
				// The player is built only on a first load. levelPlayerTypes[currentLevel] chooses
				// the setup: 1 gives argument 5 with no companion and variant 0. 2 gives argument
				// 6 plus a type 14 companion at the start point. 0 gives argument 5 with variant
				// 1.
				case 2:
					if (!respawn)
					{
						if (levelPlayerTypes[currentLevel] == 1)
						{
							player = new Actor((byte) 2, new int[]{0}, 5, 0, 0, id);
							Actor.companion = null;
							player.variant = 0;
						}
						else if (levelPlayerTypes[currentLevel] == 2)
						{
							player = new Actor((byte) 2, new int[]{0}, 6, 0, 0, id);
							Actor.companion = new Actor((byte) 14, new int[]{2, 0, -1, 50}, 25, x, y, ++Actor.nextId);
							registerActor(Actor.companion);
							addToGroup(Actor.companion, actorsOfType14);
							Actor.companion.flags |= 0x40000;
							player.variant = 0;
						}
						else if (levelPlayerTypes[currentLevel] == 0)
						{
							player = new Actor((byte) 2, new int[]{0}, 5, 0, 0, id);
							Actor.companion = null;
							player.variant = 1;
						}
						// Resets the shared player-related statics in Actor so that no reference
						// from the previous level survives into this one.
						Actor.playerActor = player;
						Actor.controlMode = Actor.defaultControlMode;
						Actor.activeCompanion = Actor.companion;
						player.setAction(0);
						registerActor(player);
						Actor.startPoint = player.getPoint(0, 0);
						Actor.stepCounter = 0;
						Actor.tickCounter = 0;
						player.target = null;
						player.carried = null;
						Actor.grabbedActor = null;
						Actor.touchedActor = null;
						Actor.platformActor = null;
						Actor.indicator = new Actor((byte) 17, new int[]{10, 37, 7, 0, -1}, 10, 0, 0, ++Actor.nextId);
						Actor.indicator.flags |= 0x40000;
						addToLayer(Actor.indicator, (byte) 7);
						// Positions are 8-bit fixed point, so tile-space x 30 becomes 7680.
						player.posX = x << 8;
						player.posY = y << 8;
						player.setFacing(params[0]);
						Actor.spawnParam = params[1];
						// powerState starts at 1 only in game mode 3, otherwise at 0.
						if (Actor.gameMode == 3)
						{
							player.powerState = 1;
						}
						else
						{
							player.powerState = 0;
						}
						centerCamera(player);
					}
					continue;
				case 3:
					{
						Actor actor;
						addToGroup(actor = new Actor((byte) 3, params, params[2], x, y, id), actorsOfType3);
						actor.setBehavior(5);
						registerActor(actor);
						targetCount++;
						continue;
					}
				case 4:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 4, params, 11, x, y, id));
						addToGroup(actor, actorsOfType4);
						continue;
					}
				// Appends a warp entry whose target is offset by params[0] and params[1]. Addition
				// binds tighter than the shift, so x 10 with params[0] 5 stores 3840.
				case 5:
					Actor.warpIds[Actor.warpCount] = id;
					Actor.warpX[Actor.warpCount] = x << 8;
					Actor.warpY[Actor.warpCount] = y << 8;
					Actor.warpTargetX[Actor.warpCount] = x + params[0] << 8;
					Actor.warpTargetY[Actor.warpCount] = y + params[1] << 8;
					Actor.warpCount++;
					continue;
				// From this kind on, the record kind and the actor type byte differ; kind 6
				// creates type 5, and kinds 28 and 29 create types 30 and 31.
				case 6:
					{
						Actor actor;
						addToLayer(actor = new Actor((byte) 5, params, 10, x, y, id), (byte) 7);
						continue;
					}
				case 7:
					{
						Actor actor;
						addToGroup(actor = new Actor((byte) 6, params, params[2], x, y, id), actorsOfType6);
						registerActor(actor);
						// Reads params[18] from the constructed actor's own params rather than
						// from the local array.
						targetCount += actor.params[18];
						continue;
					}
				case 8:
					{
						Actor actor;
						addToLayer(actor = new Actor((byte) 7, params, -1, x, y, id), (byte) 2);
						continue;
					}
				case 9:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 8, params, params[0], x, y, id));
						continue;
					}
				case 10:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 10, params, params[0], x, y, id));
						addToGroup(actor, actorsOfType10);
						continue;
					}
				// Background actors are added only on a first load, never on a respawn.
				case 11:
					if (!respawn)
					{
						addBackgroundActor(new Actor((byte) 11, params, -1, x, y, id));
					}
					continue;
				case 12:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 12, params, params[0], x, y, id));
						addToGroup(actor, actorsOfType12);
						continue;
					}
				case 13:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 14, params, 25, x, y, id));
						addToGroup(actor, actorsOfType14);
						continue;
					}
				case 14:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 15, params, params[0], x, y, id));
						addToGroup(actor, actorsOfType15);
						continue;
					}
				case 15:
					{
						Actor actor;
						// The layer is taken from the actor's params[9] after construction.
						addToLayer(actor = new Actor((byte) 16, params, params[0], x, y, id), (byte) actor.params[9]);
						addToGroup(actor, actorsOfType16);
						continue;
					}
				case 16:
					{
						Actor actor;
						addToLayer(actor = new Actor((byte) 17, params, params[0], x, y, id), (byte) params[2]);
						continue;
					}
				case 17:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 18, params, params[0], x, y, id));
						continue;
					}
				case 18:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 19, params, 25, x, y, id));
						addToGroup(actor, actorsOfType19);
						continue;
					}
				case 19:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 20, params, 25, x, y, id));
						continue;
					}
				case 20:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 21, params, 33, x, y, id));
						actorOfType21 = actor;
						continue;
					}
				case 21:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 22, params, params[0], x, y, id));
						addToGroup(actor, actorsOfType22);
						continue;
					}
				case 22:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 23, params, 35, x, y, id));
						addToGroup(actor, actorsOfType23);
						continue;
					}
				case 23:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 24, params, 36, x, y, id));
						actorOfType24 = actor;
						continue;
					}
				case 24:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 25, params, 37, x, y, id));
						addToGroup(actor, actorsOfType25);
						continue;
					}
				case 25:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 26, params, 37, x, y, id));
						addToGroup(actor, actorsOfType26);
						continue;
					}
				case 26:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 27, params, 38, x, y, id));
						actorOfType27 = actor;
						continue;
					}
				case 27:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 28, params, 38, x, y, id));
						continue;
					}
				case 28:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 30, params, params[0], x, y, id));
						actorOfType30 = actor;
						continue;
					}
				case 29:
					{
						Actor actor;
						registerActor(actor = new Actor((byte) 31, params, params[0], x, y, id));
						actorOfType31 = actor;
						continue;
					}
				// Kinds 100 to 109 become event actors whose type byte equals the kind.
				case 100:
					addEventActor(new Actor((byte) 100, params, -1, x, y, id));
					continue;
				case 101:
					addEventActor(new Actor((byte) 101, params, -1, x, y, id));
					continue;
				case 102:
					addEventActor(new Actor((byte) 102, params, -1, x, y, id));
					continue;
				case 103:
					addEventActor(new Actor((byte) 103, params, -1, x, y, id));
					continue;
				case 104:
					addEventActor(new Actor((byte) 104, params, -1, x, y, id));
					continue;
				case 105:
					addEventActor(new Actor((byte) 105, params, -1, x, y, id));
					continue;
				case 106:
					addEventActor(new Actor((byte) 106, params, -1, x, y, id));
					continue;
				case 107:
					addEventActor(new Actor((byte) 107, params, -1, x, y, id));
					continue;
				case 108:
					addEventActor(new Actor((byte) 108, params, -1, x, y, id));
					continue;
				case 109:
					addEventActor(new Actor((byte) 109, params, -1, x, y, id));
					continue;
				// Unknown kinds create nothing; their bytes were already consumed, so parsing
				// stays aligned.
				default:
					continue;
			}
		}
		// The snapshot is applied after every record has spawned, so the restored state overwrites
		// the fresh actors; restorePosition is cleared so the saved coordinates are not applied on
		// top of it.
		if (snapshotPending)
		{
			restoreSnapshot(snapshot);
			restorePosition = false;
			afterRestore();
		}
		// Walks all 706 actor slots so postLoad runs on every registered actor, including any
		// state restored from the snapshot.
		for (int slot = 0; slot < 706; slot++)
		{
			Actor actor;
			if ((actor = allActors[slot]) != null)
			{
				actor.postLoad();
			}
		}
		finishSpawning();
		snapshotPending = false;
		if (!respawn)
		{
			// initPlayer runs only on a first load, because on a respawn no new player was built.
			player.initPlayer();
			centerCamera(player);
		}
		// Applied after initPlayer, so the saved position and facing win over the spawn point.
		if (restorePosition)
		{
			player.posX = savedX;
			player.posY = savedY;
			player.setFacing(savedFacing);
			restorePosition = false;
			centerCamera(player);
		}
		// Saving comes last, so the snapshot captures the fully set-up level.
		if (snapshotRequested)
		{
			saveSnapshot();
			snapshotRequested = false;
		}
		if (!respawn)
		{
			focusActor = player;
			focusMode = 0;
			focusX = 0;
			focusY = 0;
		}
	}

	private static void clearTileTables()
	{
		tileFlags = null;
		tileIndices = null;
	}

	public static void saveSnapshot()
	{
		// Stores the level number together with the snapshot bytes.
		snapshotLevel = (byte) currentLevel;
		snapshot = createSnapshot();
		afterSnapshot();
	}

	/**
	 * Switches to state 4 with menu mode 11 and restarts the screen timer; both dirty flags are
	 * set to -1 to force a full repaint.
	 */
	public static void showMessage(int id)
	{
		messageId = id;
		setState(4);
		menuSelection = -1;
		setMenuMode(11);
		screenTimer = 0;
		bufferDirty = -1;
		screenDirty = -1;
	}

	private static void updateMessageScreen()
	{
		// The sound starts on the fifth tick, and keys are ignored until the seventh.
		screenTimer++;
		if (screenTimer == 5)
		{
			stopSound();
			playSound(19);
		}
		// any key other than the two soft keys restarts the level
		if (screenTimer > 6 && keyStates != 0 && (keyStates & 0x400000) == 0 && (keyStates & 0x200000) == 0)
		{
			// Counts the retry and sets snapshotPending, so the reload restores the saved snapshot
			// instead of a fresh level; state 10 then takes over.
			retryCount++;
			snapshotPending = true;
			snapshotRequested = false;
			resetLevel();
			pendingScreen = -1;
			setState(10);
			stateTimer = 0;
			screenDirty = -1;
			bufferDirty = -1;
		}
	}

	private static void paintMessageScreen(Graphics graphics)
	{
		graphics.setClip(0, 0, 176, 220);
		// The buffer is rebuilt only once per request. It holds a black screen with a band bounded
		// by red lines at rows 69 and 150.
		if (bufferDirty != 0)
		{
			bufferDirty = 0;
			imgGraphics.setClip(0, 0, 176, 220);
			imgGraphics.setColor(0);
			imgGraphics.fillRect(0, 0, 176, 220);
			imgGraphics.setColor(0);
			imgGraphics.fillRect(0, 70, 176, 80);
			imgGraphics.setColor(16711680);
			imgGraphics.drawLine(0, 69, 176, 69);
			imgGraphics.drawLine(0, 150, 176, 150);
			SpriteFont.setGraphics(imgGraphics);
			// Message 70 also draws text 69 as a heading and moves the body to y 111; other
			// messages put the body at y 100.
			if (messageId == 70)
			{
				textFont.setPalette(1);
				textFont.drawTextShadowed(getText(69), 88, 79, 3);
			}
			textFont.setPalette(0);
			byte[] text = getText(messageId);
			short[] lines = textFont.wrapLines(text, 172);
			textFont.drawWrapped(text, lines, 88, 110 + (messageId == 70 ? 1 : -10), 0, -1, 3);
		}
		graphics.drawImage(imgBuffer, 0, 0, 0);
		SpriteFont.setGraphics(graphics);
		// The prompt blinks with animFrame: palette 0 for frames 0 to 3 of every 8, palette 1 for
		// 4 to 7. It is drawn straight to the screen, so it updates without a rebuild.
		smallFont.setPalette(animFrame % 8 < 4 ? 0 : 1);
		smallFont.drawText(getText(75), 88, 220 - (messageId == 70 ? 29 : 23), 3);
	}

	private static void paintIntroScreen(Graphics graphics)
	{
		if (bufferDirty != 0)
		{
			imgGraphics.setColor(0);
			imgGraphics.fillRect(0, 0, 176, 220);
			byte[] text;
			// The second page shows only text 364. The first shows sprite 41 (or black if it is
			// not loaded), a banner with title text 77 and body text 78.
			if (introShown)
			{
				text = getText(364);
			}
			else
			{
				if (sprites[41] != null)
				{
					sprites[41].setPalette(1);
					sprites[41].drawFrame(imgGraphics, 0, 88, 120, 0);
				}
				else
				{
					imgGraphics.setColor(0);
					imgGraphics.fillRect(0, 0, 176, 220);
				}
				text = getText(78);
				drawBanner(imgGraphics, 8, 20, -3004672, -181746, 16777215);
				textFont.setPalette(0);
				textFont.drawText(getText(77), 88, 18, 3);
			}
			drawBanner(imgGraphics, 30, 160, -847151431, -843467302, 16777215);
			short[] lines = textFont.wrapLines(text, 172);
			textFont.setPalette(0);
			textFont.lineSpacing = 4;
			textFont.drawWrappedTo(imgGraphics, text, lines, 88, 110, 0, -1, 3);
			// The key prompt appears only from tick 30 on, the same tick at which
			// updateIntroScreen requests a rebuild.
			if (screenTimer >= 30)
			{
				smallFont.setPalette(0);
				drawText(smallFont, imgGraphics, 75, 88, 198, 3);
			}
		}
		graphics.drawImage(imgBuffer, 0, 0, 0);
	}

	private static void updateIntroScreen()
	{
		screenTimer++;
		if (screenTimer == 30)
		{
			bufferDirty = -1;
		}
		// Keys are accepted from tick 30 on. With stored data, the first press shows the second
		// intro page and restarts its timer.
		if (screenTimer >= 30 && keyStates != 0 && (keyStates & 0x400000) == 0 && (keyStates & 0x200000) == 0)
		{
			if (!introShown && Storage.hasData())
			{
				introShown = true;
				screenTimer = 0;
				bufferDirty = -1;
				return;
			}
			// The codes are stored before leaving the intro. With stored data, dialog 67 opens in
			// state 2; otherwise progress is reset and state 11 follows.
			storeValues(codes, 1);
			setState(2);
			if (Storage.hasData())
			{
				prepareDialog();
				openDialog(67);
				return;
			}
			resetProgress();
			setState(11);
		}
	}

	private static void paintShop(Graphics graphics)
	{
		// The whole shop is repainted into imgBuffer on every call, with the background made of
		// sprite 34 frames 0 and 1.
		imgGraphics.setClip(0, 0, 176, 220);
		imgGraphics.setColor(4899);
		imgGraphics.fillRect(0, 0, 176, 220);
		SpriteFont.setGraphics(imgGraphics);
		sprites[34].drawFrameAt(0, 88, 220, 0);
		sprites[34].drawFrameAt(1, 88, 220, 0);
		paintShopFrame(true);
		if (ownedItems[shopIndex] == 1)
		{
			textFont.drawText(getText(389), 88, 193, 1);
		}
		switch (shopPage)
		{
			case 0:
				imgGraphics.setClip(0, 0, 176, 148);
				paintShopList(imgGraphics);
				paintShopPrice(imgGraphics);
				// Items 0 and 11 show the shopPreview actor instead of stat bars.
				if (shopIndex != 0 && shopIndex != 11)
				{
					paintShopStats(imgGraphics);
				}
				imgGraphics.setClip(0, 0, 176, 220);
				if (shopIndex == 0 || shopIndex == 11)
				{
					shopPreview.paint(imgGraphics);
				}
				// cursorBlink moves the cursor between x 58 and x 62.
				if (cursorBlink)
				{
					paintCursor(imgGraphics, 58, 66);
					break;
				}
				paintCursor(imgGraphics, 62, 66);
				break;
			case 1:
				paintShopList(imgGraphics);
				break;
			case 2:
				{
					paintShopList(imgGraphics);
					short[] lines = smallFont.wrapLines(getText(401), 140);
					int left = 0;
					int top = 0;
					int boxWidth;
					int boxHeight;
					// Text that wraps uses a fixed width of 142 and 25 pixels per line, so 3 lines
					// give a 75-pixel box; a single line is sized to its own text width.
					if (lines[0] > 1)
					{
						boxWidth = 142;
						boxHeight = 25 * lines[0];
					}
					else
					{
						boxWidth = smallFont.textWidth(getText(401));
						boxHeight = 25;
					}
					shopDialog.paintMessage(imgGraphics, 401, boxWidth, boxHeight);
					break;
				}
			case 3:
				// not enough money for the selected item
				if (money < shopItems[shopIndex][10])
				{
					fillGradient(imgGraphics, 0, 100, 176, 60, -847151431, -843467302);
					textFont.setPalette(1);
					short[] lines = textFont.wrapLines(getText(397), 146);
					textFont.drawWrapped(getText(397), lines, 88, 120, 0, -1, 1);
					paintCursor(imgGraphics, 58, 66);
					break;
				}
				// An owned item opens a confirmation with texts 391, 394 and 393 and marks the
				// screen for repaint.
				if (ownedItems[shopIndex] == 1)
				{
					screenDirty = -1;
					confirmPending = true;
					showConfirm(391, 394, 393);
				}
				break;
			case 4:
				{
					textFont.setPalette(0);
					imgGraphics.setColor(0);
					imgGraphics.fillRect(3, 1, 170, 129);
					imgGraphics.setColor(-138846);
					imgGraphics.fillRect(5, 3, 166, 125);
					imgGraphics.setColor(0);
					imgGraphics.drawRect(8, 62, 160, 63);
					if (shopIndex != 0 && shopIndex != 11)
					{
						textFont.drawText(getText(398), 21, 55, 20);
						textFont.drawText(getText(399), 21, 67, 20);
						textFont.drawText(getText(400), 21, 79, 20);
						// Each row reads the value pair at 4+2·row and 5+2·row, scaled by 55/100,
						// so 80 becomes a 44-pixel bar. The green bar is drawn over the red one,
						// and rows sit 12 pixels apart from y 55.
						for (int row = 0; row < 3; row++)
						{
							imgGraphics.setColor(0);
							imgGraphics.drawRect(70, 55 + row * 12, 85, 7);
							imgGraphics.setColor(16711680);
							int maxStat;
							int maxWidth = (maxStat = shopItems[shopIndex][4 + row * 2]) * 55 / 100;
							imgGraphics.fillRect(71, 55 + row * 12 + 1, maxWidth, 6);
							imgGraphics.setColor(65280);
							int stat;
							int statWidth = (stat = shopItems[shopIndex][5 + row * 2]) * 55 / 100;
							imgGraphics.fillRect(71, 55 + row * 12 + 1, statWidth, 6);
						}
					}
					else
					{
						textFont.drawText(getText(402), 21, 67, 20);
						imgGraphics.setColor(0);
						imgGraphics.drawRect(70, 67, 85, 7);
						imgGraphics.setColor(16711680);
						int barValue = 0;
						imgGraphics.fillRect(71, 68, 8, 6);
						imgGraphics.setColor(65280);
					}
					textFont.setPalette(0);
					short[] lines = textFont.wrapLines(getText(shopItems[shopIndex][1]), 150);
					textFont.drawWrappedTo(imgGraphics, getText(shopItems[shopIndex][1]), lines, 88, 183, 0, -1, 3);
					paintShopPrice(imgGraphics);
					paintShopFrame(false);
					if (ownedItems[shopIndex] == 1)
					{
						textFont.drawText(getText(403), 88, 193, 1);
					}
					textFont.drawText(getText(404), 88, 192, 1);
					break;
				}
			default:
				break;
		}
		// Points SpriteFont back at the screen graphics before the buffer is copied out.
		SpriteFont.setGraphics(graphics);
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(imgBuffer, 0, 0, 0);
	}
}
