/*
 * Holds RIGHT through the first level until the results screen appears, then pages to the second
 * results page. It then decodes the "Chuk" record to check levels reached, the saved level, the
 * coins and a shop flag, and finally leaves for the shop.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** The hero walks into the exit; the results screen lists what is new in the shop, adds the level score to the coins and saves the progress in "Chuk". */
class FinishLevelTest {
    @Test
    void resultsAddCoinsAndSave() throws Exception {
        EmuHarness h = Start.titleMenu();
        NewGameTest.play(h);
        h.display().keyPressed(EmuHarness.RIGHT);
        assertTrue(Start.waitFor(() -> Start.state() == 25, 40000), "results screen");
        h.display().keyReleased(EmuHarness.RIGHT);
        assertEquals(1, Start.get("GameCore", "currentLevel"), "the next level");
        // Waits for screenPhase 20 so that DOWN arrives after the first page has come up.
        assertTrue(Start.waitFor(() -> (Short) Start.get("GameCore", "screenPhase") >= 20, 10000), "first page");
        h.press(EmuHarness.DOWN);
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "resultsPhase") == 1
                && (Short) Start.get("GameCore", "screenPhase") >= 20, 10000), "second page");
        int coins = (Integer) Start.get("GameCore", "coinsEarned");
        assertTrue(coins > 0, "coins added");

        byte[] r = Start.record("Chuk");
        assertEquals(2, r[2], "levels reached");
        assertEquals(1, r[263], "saved level: the next one");
        // The coins follow a block whose length is a little-endian 16-bit value in bytes 264 and
        // 265, so p = 266 + length + 1. With an empty block p is 267, the byte where ContinueTest
        // writes coins.
        int p = 266 + (r[264] & 0xff | (r[265] & 0xff) << 8) + 1;
        // Reads the coins as a little-endian 32-bit int. The top byte is not masked, so its sign
        // lands in bit 31.
        assertEquals(coins, r[p] & 0xff | (r[p + 1] & 0xff) << 8 | (r[p + 2] & 0xff) << 16 | r[p + 3] << 24, "coins saved");
        // When p is 267, p + 22 is byte 289, the first of the shop-item bytes that ContinueTest
        // sets.
        assertEquals(1, r[p + 22], "the first level's shop item is on sale (listed as new on the results)");
        h.press(EmuHarness.SOFT_LEFT);
        assertTrue(Start.waitFor(() -> Start.state() == 12, 3000), "to the shop");
    }
}
