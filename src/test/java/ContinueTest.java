import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** A start over a "Chuk" record with a saved level offers Continue first, and Continue loads that level. */
class ContinueTest {
    /**
     * Starts over a "Chuk" record in saveGame's layout (levels reached, saved level with no object
     * snapshot, coins, shop items for sale) and returns at the title menu.
     */
    static EmuHarness titleMenu(int maxLevel, int savedLevel, int coins, int... forSale) throws Exception {
        byte[] save = new byte[304];
        save[0] = 2; save[2] = (byte) maxLevel; save[263] = (byte) savedLevel;
        save[267] = (byte) coins; save[268] = (byte) (coins >> 8);
        for (int i : forSale) save[289 + i] = 1;
        return Start.titleMenu("Chuk", save);
    }

    /** Presses FIRE until the level runs (state 4): the loading screen waits for a key. */
    static void enterLevel(EmuHarness h) { fireUntil(h, 4, 20000, "level running"); }

    /** Presses FIRE until the game is in the given state. */
    static void fireUntil(EmuHarness h, int state, long timeoutMs, String what) {
        assertTrue(Start.waitFor(() -> {
            if (Start.state() == state) return true;
            h.press(EmuHarness.FIRE);
            EmuHarness.sleep(300);
            return false;
        }, timeoutMs), what);
    }

    @Test
    void continueLoadsTheSavedLevel() throws Exception {
        EmuHarness h = titleMenu(3, 1, 0);
        assertEquals(2, OptionsTest.row(), "cursor on Continue");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 10, 3000), "loading");
        enterLevel(h);
        assertEquals(1, Start.get("GameCore", "currentLevel"));
    }
}
