import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Level select lists the levels reached so far (3 of them) and loads the chosen one. */
class LevelSelectTest {
    @Test
    void offersTheLevelsReachedAndLoadsTheChosenOne() throws Exception {
        EmuHarness h = levelList(3);
        int[] rows = (int[]) Start.get("GameCore", "levelMenu");
        for (int i = 1; i <= 13; i++) assertEquals(i > 3, (rows[i] & 0x20000) != 0, "row " + i + " hidden");

        h.press(EmuHarness.UP);
        assertEquals(86, OptionsTest.row(), "cursor wraps to level 3");
        enterChosen(h);
        assertEquals(2, Start.get("GameCore", "currentLevel"));
    }

    /** Boots to the title menu with the given number of levels reached and opens the level list. */
    static EmuHarness levelList(int reached) throws Exception {
        EmuHarness h = ContinueTest.titleMenu(reached, 0, 0);
        for (int i = 0; i < 12 && OptionsTest.row() != 83; i++) h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "activeMenu") == Start.get("GameCore", "levelMenu"), 2000), "level list");
        return h;
    }

    /** Picks the level under the cursor; a saved game exists, so the confirm to leave it is answered yes. */
    static void enterChosen(EmuHarness h) throws Exception {
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 5, 2000), "confirm");
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);
        ContinueTest.enterLevel(h);
    }
}
