package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the JSR-135 camera control, absent from MicroEmulator 2.0.4. Only the members and
 * constant VideoCapture calls; the stand-in capture player (javax.microedition.media.CapturePlayer)
 * implements it.
 */
public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
