import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** About pages from the title menu: open, page with LEFT/RIGHT, back. */
class AboutTest {
    @Test
    void aboutPages() throws Exception {
        EmuHarness h = Start.titleMenu();
        h.press(EmuHarness.UP); h.press(EmuHarness.UP);
        assertEquals(9, Start.get("GameCore", "menuCursor"), "About row");
        assertTrue(HelpTest.pages(h, 1, 2, 9) >= 2);
    }
}
