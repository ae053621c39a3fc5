import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import emu.EmuHarness;

/** Exit from the title menu: the confirm dialog (No goes back), then Yes destroys the MIDlet and the emulator's launcher returns. */
class ExitTest {
    @Test
    void exitAfterConfirming() throws Exception {
        EmuHarness h = Start.titleMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        h.press(EmuHarness.UP);
        assertEquals(10, Start.get("GameCore", "menuCursor"), "Exit row");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 5, 3000), "confirm");
        assertEquals(36, Start.get("GameCore", "dialogTextId"));
        EmuHarness.sleep(300);
        h.press(EmuHarness.FIRE);                                   // No, the row it opens on
        assertTrue(Start.waitFor(() -> Start.state() == 2, 3000), "back to the title menu");
        assertEquals(10, Start.get("GameCore", "menuCursor"));
        EmuHarness.sleep(1200);                                     // past the menu's 20-tick key-sequence window

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 5, 3000), "confirm again");
        EmuHarness.sleep(300);
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);                                   // Yes
        assertTrue(Start.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000), "destroyed");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }
}
