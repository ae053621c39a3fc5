import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** J14: the exit of the last level (13th in level select) leads to the ending page; a key goes back to the title menu. */
class EndingTest {
    @Test
    void lastLevelEndsTheGame() throws Exception {
        EmuHarness h = ContinueTest.titleMenu(13, 0, 0);
        for (int i = 0; i < 12 && OptionsTest.row() != 83; i++) h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "currentFlags") == Start.get("GameCore", "mapFlags"), 2000), "level list");
        h.press(EmuHarness.UP);
        assertEquals(96, OptionsTest.row(), "level 13");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 5, 2000), "confirm");
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);
        ContinueTest.enterLevel(h);

        // Walk right to the exit at the end of the level.
        h.display().keyPressed(EmuHarness.RIGHT);
        boolean end = Start.waitFor(() -> Start.state() == 100, 40000);
        h.display().keyReleased(EmuHarness.RIGHT);
        assertTrue(end, "ending page");
        EmuHarness.sleep(2500);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 2 && Start.get("GameCore", "currentFlags") == Start.get("GameCore", "codes"), 5000), "title menu");
        assertEquals(-1, (byte) Start.get("GameCore", "extraFlag"), "no saved level left");
    }
}
