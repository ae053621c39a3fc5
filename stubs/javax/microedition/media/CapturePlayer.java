/*
 * Fakes a camera: the state calls only set a field, and each snapshot is a new 120x160 PNG of
 * eight 15-pixel colour bars.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Camera stand-in: the player Manager gives for "capture://video" (MicroEmulator has no camera).
 * It is its own VideoControl; the viewfinder shows nothing, and getSnapshot returns a PNG colour
 * bar test pattern made at run time, 120x160: the size whose middle the game's crop oval frames.
 */
class CapturePlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private PlayerListener listener;

    public void realize() { state = REALIZED; }
    public void prefetch() { state = PREFETCHED; }
    public void start() {
        state = STARTED;
        if (listener != null) {
            listener.playerUpdate(this, PlayerListener.STARTED, new Long(0));
        }
    }
    public void stop() { state = PREFETCHED; }
    public void deallocate() { state = REALIZED; }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return 0; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/x-capture"; }
    public void setLoopCount(int count) { }
    public void addPlayerListener(PlayerListener l) { listener = l; }
    public void removePlayerListener(PlayerListener l) { listener = null; }
    public Control[] getControls() { return new Control[] { this }; }
    public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }

    public Object initDisplayMode(int mode, Object arg) { return null; }
    public void setDisplayFullScreen(boolean fullScreenMode) { }
    public void setVisible(boolean visible) { }

    /**
     * imageType is ignored and the result is always PNG, whereas JSR-135 players encode in the
     * type asked for or throw MediaException.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] bars = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK };
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            g.fillRect(i * 15, 0, 15, 160);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }
}
