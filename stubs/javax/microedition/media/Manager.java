package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;

/**
 * Stand-in for MicroEmulator 2.0.4's own javax.microedition.media.Manager, which the build puts
 * ahead of it on the class path. The phone has a camera, the emulator has none (its
 * createPlayer(String) returns null for every locator), so "capture://video" gets the stand-in
 * CapturePlayer. Sound streams go to the emulator's players exactly as its Manager does.
 * Only the members the game calls.
 */
public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return "capture://video".equals(locator) ? new CapturePlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }
}
