/*
 * Opens the camera on a background thread, shows its live video full screen on the given canvas,
 * and lets callers take a still frame and copy a 30 by 30 pixel patch out of it. Construction
 * starts capture at once: success sets GameMain.cameraReady, and any exception closes the player
 * and moves GameMain to a fallback state. takeSnapshot must succeed before copyFrameRegion, which
 * reads the shared static snapshot and the GameMain capture position and mask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements PlayerListener {

	public Player player;
	public static VideoControl videoControl = null;
	private Canvas canvas = null;

	private CameraCapture self;
	
	public static Image snapshot;
    /**
     * One pixel array per player slot, so GameMain.playerIndex must stay within 0 to 2.
     */
    public static int [][]frameChar = new int [3][];


	public CameraCapture(Canvas canvas) {
		this.canvas = canvas;

		self = this;
		startCapture();
	}

	private void startCapture() {
		new Thread() {
			public final void run() {
				try {
					player = Manager.createPlayer("capture://video");
					player.addPlayerListener(getSelf(CameraCapture.this));
					player.realize();

					videoControl = (VideoControl) ((Controllable) player)
							.getControl("VideoControl");

					if (videoControl != null) {
						videoControl.initDisplayMode(
								VideoControl.USE_DIRECT_VIDEO,
								getCanvas(CameraCapture.this));
						videoControl.setDisplayFullScreen(true);

						videoControl.setVisible(true);

					}

					player.start();

					// Set only after start returns; any earlier exception leaves the flag
					// untouched and runs the fallback instead.
					GameMain.cameraReady = true;

				} catch (Exception e) {
					if (player != null) {
						player.close();
					}
					GameMain.resetCapture();
					GameMain.setupFallback(GameMain.fallbackData, 1);
					GameMain.setState(2);
					GameMain.captureStep = 0;
					GameMain.maskImage = null;
					return;
	
				}
			}
		}.start();
	}

	public static boolean takeSnapshot() {
		try {
			byte[] raw;
			try {
				// A null format asks for the device's default snapshot encoding; a refused
				// permission returns false.
				raw = videoControl.getSnapshot(null);
			} catch (SecurityException e) {
				e.printStackTrace();
				return false;
			}
			snapshot = Image.createImage(raw, 0, raw.length);

			return true;

		} catch (Exception e) {
			System.out.println("Exception snapshot: " + e.toString());
			return false;
		}
	}

	public static void copyFrameRegion() {
		frameChar[GameMain.playerIndex] = new int [900];
		int x = GameMain.captureX, y = GameMain.captureY;
		int t [] = new int[900];
   
					// The 30 by 30 area at (captureX, captureY) must fit inside the snapshot, or
					// getRGB throws.
					snapshot.getRGB(t, 0, 30, x, y , 30,
							30);
					for (int i = 0; i < 900; i+=1)
						frameChar[GameMain.playerIndex][i] =t[i];
				
				
		 // Reuses the buffer, so the mask must be at least 30 by 30; index i * 30 + j is row i,
		 // column j.
		 GameMain.maskImage.getRGB(t, 0, 30, 0, 0, 30, 30);
		 for (int i = 0; i <30; i++)
         {
            for (int j = 0; j < 30; j++)
            { // pixels that are black in the mask become transparent
               // Clearing the top byte zeroes alpha but keeps the colour, so 0xFF336699 becomes
               // 0x00336699.
               if (t[i * 30 + j] == -16777216)
                  frameChar[GameMain.playerIndex][i * 30 + j] &= 0xFFFFFF;
            }
         }
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		int playerState = player.getState();

		switch (playerState) {
		case Player.CLOSED:
			break;

		case Player.PREFETCHED:
			break;

		case Player.STARTED:
			canvas.repaint();
			break;

		case Player.REALIZED:
			break;

		default:
			break;
		}
	}

	public static CameraCapture getSelf(CameraCapture cameraCapture) {
		return cameraCapture.self;
	}

	public static Canvas getCanvas(CameraCapture cameraCapture) {
		return cameraCapture.canvas;
	}

}
