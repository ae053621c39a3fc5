/*
 * Opens the device camera on a background thread, shows its live video full-screen over the given
 * canvas, and turns a still capture into a small masked pixel array. The constructor starts
 * capture at once. takeSnapshot reads the static videoControl, so it only works after that thread
 * has set it, and it writes into pixelBuffers at the slot chosen by Game.playerIndex. Player
 * events come back through playerUpdate, which sets frameReady and repaints the canvas once
 * playback starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/** Camera preview layer using MMAPI video capture. */
public final class CameraPreview implements PlayerListener
{
	private CameraPreview self;
	private Canvas canvas = null;
	public boolean frameReady = false;

	public static Player player;
	public static VideoControl videoControl = null;

	public static Image snapshot;

	/** [Buffer index][Pixel array] */
	public static int pixelBuffers[][] = new int[3][];
	
	public CameraPreview(Canvas _canvas)
	{
		canvas = _canvas;
		self = this;

		startCamera();
	}

	/** Initializes the camera. */
	private void startCamera()
	{
		// Creating and realizing the player can block, so setup runs off the caller's thread. Any
		// failure sends the game back to state 2 with an error message and clears the photo mask.
		new Thread()
		{
			public final void run()
			{
				try
				{
					String url = "capture://video";
					
					player = Manager.createPlayer(url);

					player.addPlayerListener(getSelf(CameraPreview.this));
					player.realize();

					// This is null when the device offers no video control. The player is still
					// started, but takeSnapshot would then throw inside its outer try and return
					// false.
					videoControl = (VideoControl)((Controllable)player).getControl("VideoControl");
					
					if (videoControl != null)
					{
						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, getCanvas(CameraPreview.this));
						videoControl.setDisplayFullScreen(true);
						videoControl.setVisible(true);
					}

					player.start();

					Display.getDisplay(GloftCHUK.getInstance()).setCurrent(null);
					Display.getDisplay(GloftCHUK.getInstance()).setCurrent(getCanvas(CameraPreview.this));
					
					Game.cameraActive = true;
				}
				catch (Exception e)
				{
					if (player != null)
					{
						player.close();
					}
					Game.resetState();
					Game.showMessage(Game.errorMessage, 1);
					Game.setState(2);
					Game.menuIndex = 0;
					Game.photoMask = null;	
				}
			}
		}.start();
	}

	/** Takes a snapshot and crops it into the current pixel buffer. */
	public static boolean takeSnapshot()
	{
		try
		{
		byte[] snapshotData;
		try
		{
			snapshotData = videoControl.getSnapshot(null);
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
			return false;
		}
		snapshot = Image.createImage(snapshotData, 0, snapshotData.length);
		int width = snapshot.getWidth();
		int height = snapshot.getHeight();
		
		// Holds a 60×60 result: every second pixel of every second row of the 120×120 crop.
		CameraPreview.pixelBuffers[Game.playerIndex] = new int[3600];
		
		int startX = 200;
		int startY = 260;
		
		// Landscape captures use a different crop origin.
		if (width > height)
		{
			startX = 210;
			startY = 80;
		}
		
		int rgbData[] = new int[14400];	
		
		snapshot.getRGB(rgbData, 0, 120, startX, startY, 120, 120);

		int index = 0;

		// Sample every second pixel of every second row
		for (int i = 0; i < rgbData.length; i+=2)
		{
			// Each row start jumps one row ahead. From i=0, i becomes 120, so rows 1, 3, ..., 119
			// and their even columns are kept, giving exactly 3600 samples.
			if (i % 120 == 0)
				i += 120;
				
			pixelBuffers[Game.playerIndex][index] = rgbData[i];

			index++;
		}
		
		Game.photoMask.getRGB(rgbData, 0, 60, 0, 0, 60, 60);

		// Make pixels under the mask's opaque black transparent
		for (int x = 0;x < 60; x++)
		{
			for (int y = 0;y < 60; y++)
			{
				if (rgbData[x*60+y] == 0xff000000)
				{
					// Clearing the alpha byte keeps the colour but makes the pixel fully
					// transparent.
					pixelBuffers[Game.playerIndex][x*60+y] = pixelBuffers[Game.playerIndex][x*60+y] & 0x00ffffff;									
				}
			}
		}

		index = 0;
		
		for (int i = 0; i < CameraPreview.pixelBuffers[Game.playerIndex].length; i+=2)
		{
			// Repeats the same halving, from 60×60 down to 30×30, giving the 900 values copied
			// back below.
			if (i % 60 == 0)
				i += 60;
				
			rgbData[index] = CameraPreview.pixelBuffers[Game.playerIndex][i];

			index++;
		}
		
		for (int i = 0; i < CameraPreview.pixelBuffers[Game.playerIndex].length; i++)
			CameraPreview.pixelBuffers[Game.playerIndex][i] = 0;

		for (int i = 0; i < 900; i++)
			CameraPreview.pixelBuffers[Game.playerIndex][i] = rgbData[i];
			
		snapshot = null;
		return true;
		}
		catch (Exception e)
		{
			System.out.println("Exception snapshot: " + e.toString());
			return false;
		}
	}

	/** Called when the video capture state is modified in any way. */
	public final void playerUpdate(Player p, String event, Object eventData)
	{
		switch (p.getState())
		{
			case Player.CLOSED:
			break;

			case Player.PREFETCHED:
			break;

			case Player.UNREALIZED:
			break;

			case Player.REALIZED:
			break;

			case Player.STARTED:
			// Only the STARTED state has an effect; the other states are ignored.
			frameReady = true;
			canvas.repaint();
			break;
		}
	}

	/** Getter for the instance registered as the MMAPI player's listener. */
	public static CameraPreview getSelf(CameraPreview c)
	{
		return c.self;
	}

	/** Getter for the camera preview's main canvas. */
	public static Canvas getCanvas(CameraPreview c)
	{
		return c.canvas;
	}
}
