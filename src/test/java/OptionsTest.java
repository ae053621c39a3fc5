/*
 * Toggles sound, vibration and difficulty from the title menu's Options menu. Sound is checked in
 * memory and on screen. Vibration and difficulty are checked in bytes 1 and 3 of the "Chuk"
 * record. The helpers row, run and saved are also used by other tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Options switch sound, vibration and difficulty; vibration and difficulty are in "Chuk" for the next start. */
class OptionsTest {
    /**
     * Text id of the highlighted row: the activeMenu entry at menuCursor, masked to its low 16
     * bits. The upper bits carry flags.
     */
    static int row() {
        return ((int[]) Start.get("GameCore", "activeMenu"))[(Integer) Start.get("GameCore", "menuCursor")] & 0xffff;
    }

    /** Moves the menu cursor down to the row with this text id and selects it. */
    static void run(EmuHarness h, int id) {
        // Each turn waits up to 300 ms for the row before pressing DOWN, for at most 12 turns.
        // FIRE is pressed even if the id never shows, so a missing row surfaces as a later failed
        // wait.
        for (int i = 0; i < 12 && !Start.waitFor(() -> row() == id, 300); i++) h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);
    }

    /** A byte of the "Chuk" record, -1 without one. */
    static int saved(int offset) {
        try {
            byte[] r = Start.record("Chuk");
            return r == null ? -1 : r[offset];
        } catch (Exception e) {
            // Wraps the checked exception so that saved can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void optionsSwitchAndSave() throws Exception {
        EmuHarness h = Start.titleMenu();
        run(h, 3);
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "activeMenu") == Start.get("GameCore", "optionsMenu"), 2000), "options");
        EmuHarness.sleep(300);

        boolean sound = (Boolean) Start.get("GameCore", "soundEnabled");
        BufferedImage before = h.screenshot();
        run(h, 12);
        assertTrue(Start.waitFor(() -> (Boolean) Start.get("GameCore", "soundEnabled") != sound, 2000), "sound switched");
        EmuHarness.sleep(300);
        BufferedImage after = h.screenshot();
        boolean redrawn = false;
        // Scans the whole 176 by 220 screen and stops at the first row that has a differing pixel.
        for (int y = 0; y < 220 && !redrawn; y++) for (int x = 0; x < 176; x++) redrawn |= before.getRGB(x, y) != after.getRGB(x, y);
        assertTrue(redrawn, "sound label changed");

        int vibration = saved(1);
        run(h, 14);
        assertTrue(Start.waitFor(() -> saved(1) == 1 - vibration, 2000), "vibration switched and saved");
        int difficulty = saved(3);
        run(h, 16);
        // Difficulty cycles through 0, 1 and 2, so a saved 2 is expected to become 0.
        assertTrue(Start.waitFor(() -> saved(3) == (difficulty + 1) % 3, 2000), "difficulty changed and saved");

        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "activeMenu") == Start.get("GameCore", "titleMenu"), 2000), "back to the title menu");
        assertEquals(2, saved(0), "record version the next start reads");
        assertEquals(1 - vibration, saved(1));
        assertEquals((difficulty + 1) % 3, saved(3));
    }
}
