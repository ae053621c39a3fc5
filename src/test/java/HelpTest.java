/*
 * Opens the Help pages from the title menu and again from the pause menu during play. The shared
 * helper pages checks paging, wrapping, and that going back restores the same menu and row. In
 * between, it calls SpriteFont.wrapLines through reflection with a width of 176.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Help pages, from the title menu and from the pause menu: open, page with LEFT/RIGHT, back. */
class HelpTest {
    @Test
    void helpPagesFromTheTitleMenuAndThePauseMenu() throws Exception {
        EmuHarness h = Start.titleMenu();
        assertEquals(false, Start.get("GameCore", "soundEnabled"), "the sound dialog's No left sound off");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN);
        assertEquals(8, Start.get("GameCore", "menuCursor"), "Help row");
        // Help from the title menu has six pages.
        assertEquals(6, pages(h, 0, 2, 8));
        short[] lines = (short[]) Start.call("SpriteFont", "wrapLines", Start.get("GameCore", "textFont"), "!".getBytes(), 176);
        assertEquals(1, lines[0], "a text that starts with '!' is one line");

        // The three UPs undo the three DOWNs, which puts the cursor back on New game as play
        // expects.
        h.press(EmuHarness.UP); h.press(EmuHarness.UP); h.press(EmuHarness.UP);
        NewGameTest.play(h);                                        // New game
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitFor(() -> Start.state() == 6, 3000), "pause menu");
        EmuHarness.sleep(300);
        // In the pause menu, Help is row 5, four DOWNs from where the menu opens.
        for (int i = 0; i < 4; i++) h.press(EmuHarness.DOWN);
        assertEquals(5, Start.get("GameCore", "menuCursor"), "Help row");
        pages(h, 0, 6, 5);
    }

    /** Opens the highlighted Help (type 0) or About (type 1) row, pages RIGHT, then LEFT twice (wrapping), goes back; returns the page count. */
    static int pages(EmuHarness h, int type, int menuState, int row) {
        // Keeps the menu array so that assertSame can later check that going back returns to that
        // same object.
        Object menu = Start.get("GameCore", "activeMenu");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 23, 3000), "pages open");
        assertEquals(type, Start.get("GameCore", "menuType"));
        EmuHarness.sleep(300);
        // Captured 300 ms after opening, so the first page is drawn. It is compared with page 2 to
        // prove the screen was redrawn.
        int[] first = StartTest.pixels(h.screenshot());
        h.press(EmuHarness.RIGHT);
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "currentPage") == 1, 2000), "page 2");
        // Waits for three paints so the screenshot shows page 2, not the frame before it.
        h.waitForPaints(3, 2000);
        assertFalse(java.util.Arrays.equals(first, StartTest.pixels(h.screenshot())), "page 2 drawn");
        // From page 1, two LEFTs go to page 0 and then wrap to page count - 1. With six pages, the
        // harness ends on page 5.
        h.press(EmuHarness.LEFT); h.press(EmuHarness.LEFT);
        int count = (Integer) Start.get("GameCore", "pageCount");
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "currentPage") == count - 1, 2000), "wraps to the last page");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitFor(() -> Start.state() == menuState, 3000), "back");
        assertEquals(row, Start.get("GameCore", "menuCursor"));
        assertSame(menu, Start.get("GameCore", "activeMenu"));
        return count;
    }
}
