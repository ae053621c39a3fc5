/*
 * Seeds a "Chuck_camera" record with two solid-colour photos. It chooses the second photo in the
 * camera menu and switches its use on. Then it checks the record byte for byte, and checks that
 * the second photo's colour appears on screen in a new game.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Two photos kept by an earlier run; choose the second, switch its use on: saved in "Chuck_camera", on the hero in play. */
class PhotoChoiceTest {
    @Test
    void theChosenPhotoIsSavedAndShowsOnTheHero() throws Exception {
        // As built here, the record is four header bytes followed by two photos of 3600 bytes
        // each. That is 900 ARGB pixels per photo, stored least significant byte first.
        byte[] photos = new byte[4 + 2 * 3600];
        photos[0] = 2; photos[2] = 2; // version 2, use off, 2 photos, photo 0 chosen
        for (int i = 4; i < photos.length; i += 4) {
            // Bytes 4 to 3603 belong to the first photo, and bytes 3604 onward to the second.
            int argb = i < 3604 ? 0xff204060 : 0xff12ef34;
            for (int b = 0; b < 4; b++) photos[i + b] = (byte) (argb >> 8 * b);
        }
        EmuHarness h = Start.titleMenu("Chuck_camera", photos);
        OptionsTest.run(h, 6);
        assertTrue(Start.waitFor(() -> Start.state() == 203, 3000), "camera page");
        h.press(EmuHarness.SOFT_LEFT);
        assertTrue(Start.waitFor(() -> Start.state() == 204, 3000), "camera menu");
        OptionsTest.run(h, 51);
        assertTrue(Start.waitFor(() -> Start.state() == 205, 3000), "photo choice");
        h.press(EmuHarness.RIGHT);
        h.press(EmuHarness.SOFT_LEFT);
        assertTrue(Start.waitFor(() -> Start.state() == 204, 3000), "chosen");
        OptionsTest.run(h, 52);
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "usePhoto") == 1, 3000), "use switched on");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitFor(() -> Start.state() == 2, 3000), "back at the title menu");
        // The expected record differs from the seed only in byte 1 (use on) and byte 3 (photo 1
        // chosen). The pixel bytes must come back unchanged.
        photos[1] = 1; photos[3] = 1;
        assertArrayEquals(photos, Start.record("Chuck_camera"));

        OptionsTest.run(h, 1);
        assertTrue(Start.waitFor(() -> Start.state() == 14, 3000), "difficulty");
        EmuHarness.sleep(200);
        h.press(EmuHarness.FIRE);
        NewGameTest.enter(h);
        // 0x12ef34 occurs only in the second photo, so finding it on screen shows the chosen face
        // is drawn.
        assertTrue(Start.waitFor(() -> shows(h.screenshot(), 0x12ef34), 5000), "the chosen face on the hero");
    }

    /**
     * Masks off alpha and returns true at the first pixel of that colour anywhere on the screen.
     */
    private static boolean shows(BufferedImage screen, int rgb) {
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if ((screen.getRGB(x, y) & 0xffffff) == rgb) return true;
        return false;
    }
}
