/*
 * Runs the camera flow three times through the emulator harness and reads game state through Start
 * to check the results. Each round goes from the instructions to the viewfinder, then to the
 * snapshot, the crop and the preview, and ends back in the camera menu. The loop's next FIRE
 * depends on that menu being reached. After three kept photos, a fourth FIRE opens a dialog and
 * photoCount stays at 3.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Title menu Camera, instructions, viewfinder, snapshot, crop frame moved, kept; three at most. */
class CameraTest {
    @Test
    void threePhotosAreKeptAndAFourthAsksFirst() throws Exception {
        EmuHarness h = Start.titleMenu();
        while ((((int[]) Start.get("GameCore", "activeMenu"))[(Integer) Start.get("GameCore", "menuCursor")] & 0xffff) != 6) h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 203, 3000), "camera page");
        h.press(EmuHarness.SOFT_LEFT);
        assertTrue(Start.waitFor(() -> Start.state() == 204, 3000), "camera menu");
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            h.press(EmuHarness.FIRE);
            // Waits until loadStep reaches 10 before pressing FIRE to open the viewfinder.
            assertTrue(Start.waitFor(() -> Start.state() == 200 && (Integer) Start.get("GameCore", "loadStep") >= 10, 5000), "instructions");
            h.press(EmuHarness.FIRE);
            assertTrue(Start.waitFor(() -> Start.state() == 201, 5000), "viewfinder " + n);
            EmuHarness.sleep(1200); // a viewfinder frame lasts a second: a second press inside it is one held key
            h.press(EmuHarness.FIRE);
            assertTrue(Start.waitFor(() -> Start.get("VideoCapture", "snapshot") != null, 5000), "snapshot " + n);
            // The crop offsets are not reset between photos, so they add up: round 2 expects cropX
            // -4 and cropY -2, and round 3 expects -6 and -3.
            h.press(EmuHarness.LEFT); h.press(EmuHarness.LEFT); h.press(EmuHarness.UP);
            assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "cropY") == -n, 3000), "crop frame moves");
            assertEquals(-2 * n, Start.get("GameCore", "cropX"));
            h.press(EmuHarness.FIRE);
            assertTrue(Start.waitFor(() -> Start.state() == 202, 3000), "cropped face");
            EmuHarness.sleep(300);
            // The pixel is sampled 300 ms after the preview opens. Any colour other than black
            // there counts as the cropped face being drawn.
            assertNotEquals(0, h.screenshot().getRGB(95, 125) & 0xffffff, "face on the preview");
            h.press(EmuHarness.FIRE);
            assertTrue(Start.waitFor(() -> Start.state() == 204, 3000), "kept, back in the camera menu");
            assertEquals(n, Start.get("GameCore", "photoCount"));
            EmuHarness.sleep(200);
        }
        h.press(EmuHarness.FIRE);
        // With three photos kept, FIRE opens state 5, the dialog state, instead of the
        // instructions.
        assertTrue(Start.waitFor(() -> Start.state() == 5, 3000), "a fourth photo asks first");
        assertEquals(3, Start.get("GameCore", "photoCount"));
    }
}
