import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Reset progress from Options, after the confirm: "Chuk" holds the start values, rows needing progress are hidden or greyed. */
class ResetProgressTest {
    /** The menu flags of the title menu row with this text id. */
    static int titleRow(int id) {
        for (int row : (int[]) Start.get("GameCore", "titleMenu")) if ((row & 0xffff) == id) return row;
        throw new AssertionError("no row " + id);
    }

    @Test
    void resetAfterConfirm() throws Exception {
        // A "Chuk" record (layout of saveGame) with 3 levels reached, saved level 2, 100 coins, one
        // game flag and every shop item bought; vibration on, difficulty 1.
        byte[] save = new byte[304];
        save[0] = 2; save[1] = 1; save[2] = 3; save[3] = 1; save[7] = 5; save[263] = 2; save[267] = 100;
        for (int i = 289; i < 304; i++) save[i] = 1;
        EmuHarness h = Start.titleMenu("Chuk", save);
        assertEquals(0, titleRow(2) & 0x30000, "continue offered with a save");

        OptionsTest.run(h, 3);
        OptionsTest.run(h, 19);
        assertTrue(Start.waitFor(() -> Start.state() == 5, 2000), "confirm");
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 24, 2000), "progress deleted notice");
        EmuHarness.sleep(500);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 2, 3000), "back in options");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "activeMenu") == Start.get("GameCore", "titleMenu"), 2000), "title menu");

        assertNotEquals(0, titleRow(2) & 0x20000, "continue hidden");
        assertNotEquals(0, titleRow(64) & 0x20000, "shop hidden");
        assertNotEquals(0, titleRow(83) & 0x10000, "level select greyed");

        byte[] r = Start.record("Chuk");
        assertArrayEquals(new byte[] {2, 1, 1, 1}, java.util.Arrays.copyOf(r, 4), "version, vibration, 1 level, difficulty");
        for (int i = 7; i < 263; i++) assertEquals(0, r[i], "game flags");
        assertEquals(-1, r[263], "no saved level");
        for (int i = 265; i < 269; i++) assertEquals(0, r[i], "coins");
        for (int i = 287; i < 302; i++) assertEquals(0, r[i], "nothing bought");
    }
}
