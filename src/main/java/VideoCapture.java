/*
 * Opens the device camera on a background thread, shows its live preview full screen on the given
 * canvas, and turns a still snapshot into small pixel arrays. When no video control is found, or
 * setup throws, the thread sends GameCore back to the title menu. takeSnapshot fills the static
 * snapshot, which cropFrame then reads, stores into frames[GameCore.photoCount], and clears.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture implements PlayerListener
{
	public Player player;
	/**
	 * Static so the static takeSnapshot can reach the control set up by the capture thread.
	 */
	public static VideoControl videoControl = null;
	private Canvas canvas = null;
	public boolean ready = false;

	/**
	 * Lets the anonymous thread register this object as listener, since its own this is the
	 * Thread.
	 */
	private VideoCapture self;

	public static Image snapshot;
	/**
	 * Three slots indexed by GameCore.photoCount, so that count must stay between 0 and 2 when
	 * cropFrame runs.
	 */
	public static int[][] frames = new int[3][];
	public static int snapshotState = 0;

	// ----- < Constructor ----------
	public VideoCapture(Canvas canvas)
	{
		this.canvas = canvas;
		self = this;
		startCapture();
	}

	// ----- < Capture ----------
	private void startCapture()
	{
		new Thread()
		{
			public final void run()
			{
				try
				{
					player = Manager.createPlayer("capture://video");
					player.addPlayerListener(self);
					player.realize();

					videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
					if (videoControl != null)
					{
						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
						videoControl.setDisplayFullScreen(true);
						videoControl.setVisible(true);
					}
					else
					{
						// No video control means no preview, so the player is closed and the game
						// returns to the title menu.
						GameCore.resetStack();
						GameCore.loadMenu(GameCore.titleMenu, 1);
						GameCore.setState(2);
						GameCore.stateTimer = 0;
						GameCore.photoMask = null;
						player.close();
						return;
					}
					// The player is started only once a video control has been set up.
					player.start();

					GameCore.captureReady = true;
				}
				catch (Exception e)
				{
					if (player != null)
					{
						player.close();
					}
					GameCore.resetStack();
					GameCore.loadMenu(GameCore.titleMenu, 1);
					GameCore.setState(2);
					GameCore.stateTimer = 0;
					GameCore.photoMask = null;
				}
			}
		}.start();
	}

	// ----- < Snapshot ----------
	public static boolean takeSnapshot()
	{
		byte[] snapshotRaw = null;
		try
		{
			try
			{
				// A null encoding asks for the platform's default snapshot format.
				snapshotRaw = videoControl.getSnapshot(null);
				if (snapshotRaw == null)
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (Exception e)
					{
					}

					// retry the snapshot once
					snapshotRaw = videoControl.getSnapshot(null);
				}
			}
			catch (SecurityException e)
			{
				if (videoControl == null)
				{
					snapshotState = -8;
				}
				else
				{
					snapshotState = -1;
				}
			}
			catch (NullPointerException e)
			{
				snapshotState = -8;
			}
			// If both attempts failed, snapshotRaw is null, this throws, and the outer catch
			// returns false.
			snapshot = Image.createImage(snapshotRaw, 0, snapshotRaw.length);
			if (snapshot != null)
			{
				// Counts a successful capture on top of whatever state the catches set.
				VideoCapture.snapshotState++;
				snapshot.getWidth();
				snapshot.getHeight();
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	// ----- < frames ----------
	public static void cropFrame(int xOffset, int yOffset)
	{
		int snapW = snapshot.getWidth();
		int snapH = snapshot.getHeight();

		// 3600 is a 60 by 60 ARGB block.
		frames[GameCore.photoCount] = new int[3600];
		int startPosColumn = 37 + xOffset;
		int startPosRow = 50 + yOffset;

		// landscape snapshot: use a fixed crop position
		if (snapW > snapH)
		{
			// findColumn of new start
			startPosColumn = 110 - 45 + (snapW - snapH) / 2 + 8;

			// findRow of new start
			startPosRow = Math.max(0, 230 - 150 - (snapW - snapH) / 2 - 50);
		}

		int[] frametemp = new int[3600];
		snapshot.getRGB(frametemp, 0, 60, startPosColumn, startPosRow, 60, 60);

		int position = 0;
		for (int i = 0; i < 3600; i++)
		{
			frames[GameCore.photoCount][position] = frametemp[i];

			position++;
		}

		GameCore.photoMask.getRGB(frametemp, 0, 60, 0, 0, 60, 60);

		int pixel = 0;
		for (int y = 0; y < 60; y++)
		{
			for (int x = 0; x < 60; x++)
			{
				// Pixels where the mask is opaque black lose their alpha byte, leaving them fully
				// transparent.
				if (frametemp[pixel] == 0xff000000)
				{
					// remove alpha channel where the reference image is black
					frames[GameCore.photoCount][pixel] = frames[GameCore.photoCount][pixel] & 0x00ffffff;
				}
				pixel++;
			}
		}

		// downsample: every other pixel, skipping every other row
		position = 0;
		for (int i = 0; i < 3600; i += 2)
		{
			// At the start of each row the index jumps a whole row, so only rows 1, 3, ..., 59 and
			// even columns are read: 30 by 30 = 900 pixels into the first 900 entries.
			if (i % 60 == 0)
			{
				i += 60;
			}
			frametemp[position] = frames[GameCore.photoCount][i];
			position++;
		}
		frames[GameCore.photoCount] = frametemp;
		snapshot = null;
	}

	// ----- < Events ----------
	public final void playerUpdate(Player _player, String event, Object eventData)
	{
		// Only STARTED acts: it marks the preview ready and repaints so the canvas can draw over
		// it.
		int state = _player.getState();
		switch (state)
		{
			case Player.CLOSED:
				return;
			case Player.REALIZED:
				return;
			case Player.PREFETCHED:
				return;
			case Player.STARTED:
				ready = true;
				canvas.repaint();
				break;
		}
	}

	public static VideoCapture getSelf(VideoCapture videoCapture)
	{
		return videoCapture.self;
	}

	public static Canvas getCanvas(VideoCapture videoCapture)
	{
		return videoCapture.canvas;
	}
}
