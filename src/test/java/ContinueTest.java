import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** J7: a start over a "Chuk" record with a saved level offers Continue first, and Continue loads that level. */
class ContinueTest {
    /**
     * Starts over a "Chuk" record in saveGame's layout (levels reached, saved level with no object
     * snapshot, coins, shop items for sale; each byte below 128, as the seed is text) and returns
     * at the title menu.
     */
    static EmuHarness titleMenu(int maxLevel, int savedLevel, int coins, int... forSale) throws Exception {
        char[] save = new char[304];
        save[0] = 2; save[2] = (char) maxLevel; save[263] = (char) savedLevel;
        save[267] = (char) (coins & 0xff); save[268] = (char) (coins >> 8);
        for (int i : forSale) save[289 + i] = 1;
        EmuHarness h = Start.program("GloftCHUK.jad", "rmsUnlocked", "1", "Chuk", new String(save));
        assertTrue(Start.waitFor(() -> Start.state() == 5, 15000), "sound dialog");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 1 && (Integer) Start.get("GameCore", "loadStep") == -2, 15000), "title screen");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "currentFlags") == Start.get("GameCore", "codes"), 5000), "title menu");
        EmuHarness.sleep(300);
        return h;
    }

    /** Presses FIRE until the level runs (state 4): the loading screen waits for a key. */
    static void enterLevel(EmuHarness h) {
        assertTrue(Start.waitFor(() -> {
            if (Start.state() == 4) return true;
            h.press(EmuHarness.FIRE);
            EmuHarness.sleep(300);
            return false;
        }, 20000), "level running");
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
