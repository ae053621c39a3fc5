import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion overlay ("more games"), an ad service the phone build linked in and
 * that is not part of this project. The game calls it under four names (Platform, OverlayMenu,
 * Storage, Sound); this one class has all those members. It reports the promotion as not
 * supported, not available and without data, so the "more games" row stays hidden.
 */
public class OverlayMenu {
    public static void init(MIDlet midlet, Canvas canvas, int width, int height) { }

    public static boolean isSupported() { return false; }

    /** True: the overlay is finished and the game goes back to its own states. */
    public static boolean handleKey(int key) { return true; }

    public static void paint(Graphics g) { }

    public static boolean isAvailable() { return false; }

    /** 2 keeps the row's own label (text 67); 1 and others choose texts 540 and 539. */
    public static int getStatus() { return 2; }

    public static boolean hasData() { return false; }

    public static void play(String name, int mode) { }
}
