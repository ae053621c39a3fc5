/*
 * Starts the unlocked game from nothing and follows it through the splash, the sound dialog, the
 * title screen and the title menu. At each stage it checks states, cursors, menu contents and
 * pixels. The last key press checks that a key with no action leaves the state, the cursor, the
 * menu array and the screen as they were.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Start: splash, "enable sound?" (Yes here; HelpTest answers No), title screen, a key, the title menu without More games; an unused key. */
class StartTest {
    @Test
    void fromTheSplashToTheTitleMenu() throws Exception {
        EmuHarness h = Start.program("GloftCHUK.jad", "rmsUnlocked", "1");
        assertTrue(Start.waitFor(() -> "GameCore".equals(Start.current(h)), 2000), "unlocked: the game at once");
        assertTrue(h.waitForPaints(2, 2000));
        assertEquals(0, Start.state(), "splash");
        // The splash is painted white; only the pixel at (2, 2) is sampled.
        assertEquals(0xFFFFFF, h.screenshot().getRGB(2, 2) & 0xFFFFFF, "white splash screen");

        assertTrue(Start.waitFor(() -> Start.state() == 5, 15000), "sound dialog");
        assertEquals(42, Start.get("GameCore", "dialogTextId"));
        // Dialog text 42 is "Enable sound?"; the cursor starts on No (1), so one UP selects Yes
        // (0).
        assertEquals(1, Start.get("GameCore", "menuCursor"), "it opens on No");
        h.press(EmuHarness.UP);
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "menuCursor") == 0, 2000), "Yes");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 1 && (Integer) Start.get("GameCore", "loadStep") == -2, 15000), "title screen");
        assertEquals(true, Start.get("GameCore", "soundEnabled"), "sound on");

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 2, 5000), "title menu");
        EmuHarness.sleep(500);
        int[] menu = (int[]) Start.get("GameCore", "activeMenu");
        // Entries carrying 0x20000 are hidden rows. The seven entries from 1 to 5 without it are
        // the rows the pixel loop below expects.
        assertArrayEquals(new int[] {66, 1, 2 | 0x20000, 83 | 0x90000, 67 | 0x20000, 3, 6, 64 | 0x20000, 20, 4, 5, 66, 59}, menu,
                "New game, Level select greyed, Options, Camera, Help, About, Exit; Continue, Shop and More games (promotion unsupported) hidden");
        BufferedImage s = h.screenshot();
        int bg = s.getRGB(2, 60);
        // Row r spans y = 83 + 13r up to 95 + 13r and x = 30..145; for example, row 6 covers y
        // 161..173. More than 60 pixels that differ from the background at (2, 60) count as text.
        for (int row = 0; row < 7; row++) {
            int ink = 0;
            for (int y = 83 + 13 * row; y < 96 + 13 * row; y++)
                for (int x = 30; x < 146; x++) if (s.getRGB(x, y) != bg) ink++;
            assertTrue(ink > 60, "row " + row + " has text");
        }

        h.press('0');
        h.waitForPaints(5, 2000);
        assertEquals(2, Start.state());
        assertEquals(1, Start.get("GameCore", "menuCursor"));
        assertSame(menu, Start.get("GameCore", "activeMenu"));
        // Compares the whole 176x220 screen taken before the key press with a fresh one.
        assertArrayEquals(pixels(s), pixels(h.screenshot()), "an unused key leaves the title menu as it was");
    }

    static int[] pixels(BufferedImage s) { return s.getRGB(0, 0, 176, 220, null, 0, 176); }
}
