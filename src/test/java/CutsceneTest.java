/*
 * Starts a new game on the default difficulty and checks the opening cutscene. During it,
 * controlMode is 110, letterbox is 16, and the pixels near the top and bottom edges are black.
 * KEY_0 then sets both fields to 0 and leaves the game in play state 4.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** The first level starts with a cutscene between letterbox bars; '0' skips it and play goes on. */
class CutsceneTest {
    /**
     * Reads an Integer static of GameCore. The cast throws ClassCastException if the field holds
     * another type.
     */
    static int get(String field) { return (Integer) Start.get("GameCore", field); }

    @Test
    void playsLetterboxedAndZeroSkips() throws Exception {
        EmuHarness h = Start.titleMenu();
        assertEquals(1, OptionsTest.row(), "cursor on New game");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 14, 2000), "difficulty");
        h.press(EmuHarness.FIRE);
        ContinueTest.enterLevel(h);
        assertTrue(Start.waitFor(() -> get("controlMode") == 110 && get("letterbox") == 16, 2000), "cutscene");
        EmuHarness.sleep(300);
        // Column 5 at rows 5 and 215 lies close to the top and bottom edges, where the bars are
        // drawn. Pure black there means a bar.
        assertEquals(0, h.screenshot().getRGB(5, 5) & 0xffffff, "bar above");
        assertEquals(0, h.screenshot().getRGB(5, 215) & 0xffffff, "bar below");

        h.press(EmuHarness.KEY_0);
        assertTrue(Start.waitFor(() -> get("controlMode") == 0 && get("letterbox") == 0, 1000), "skipped");
        EmuHarness.sleep(300);
        assertEquals(4, Start.state(), "play goes on");
        // The same top pixel is no longer black once the bars are gone.
        assertNotEquals(0, h.screenshot().getRGB(5, 5) & 0xffffff, "no bar");
    }
}
