import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** The exit of the last level (13th in level select) leads to the ending page; a key goes back to the title menu. */
class EndingTest {
    @Test
    void lastLevelEndsTheGame() throws Exception {
        EmuHarness h = LevelSelectTest.levelList(13);
        h.press(EmuHarness.UP);
        assertEquals(96, OptionsTest.row(), "level 13");
        LevelSelectTest.enterChosen(h);

        // Walk right to the exit at the end of the level.
        h.display().keyPressed(EmuHarness.RIGHT);
        boolean end = Start.waitFor(() -> Start.state() == 100, 40000);
        h.display().keyReleased(EmuHarness.RIGHT);
        assertTrue(end, "ending page");
        EmuHarness.sleep(2500);
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 2 && Start.get("GameCore", "activeMenu") == Start.get("GameCore", "titleMenu"), 5000), "title menu");
        assertEquals(-1, (byte) Start.get("GameCore", "extraFlag"), "no saved level left");
    }
}
