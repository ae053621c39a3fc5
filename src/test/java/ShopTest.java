/*
 * Drives the shop from the title menu by key presses and reads the game's statics through Start. A
 * 2000-coin item bought out of 2100 coins leaves 100 coins, in memory and in record 1 of "Chuk". A
 * 3000-coin item is then refused without a confirm dialog.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** The shop from the title menu: buy item 0 (2000 coins) with 2100 coins, kept in "Chuk"; item 1 (3000) is refused. */
class ShopTest {
    static int get(String field) { return (Integer) Start.get("GameCore", field); }

    static byte[] bought() { return (byte[]) Start.get("GameCore", "completedFlags"); }

    @Test
    void buyWithCoins() throws Exception {
        EmuHarness h = ContinueTest.titleMenu(2, 1, 2100, 0, 1);
        // Stops on the row whose text id is 64 ("Shop"); the 12 presses only bound the search.
        for (int i = 0; i < 12 && OptionsTest.row() != 64; i++) h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);
        ContinueTest.fireUntil(h, 13, 10000, "shop");
        assertTrue(Start.waitFor(() -> get("phaseId") == 0, 5000), "shop intro over");
        assertEquals(0, get("currentLevel2"));
        assertEquals("2,000", Start.call("GameCore", "formatMoney", null, 2000), "the price shows its digits alone");

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 5, 2000), "buy confirm");
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);
        // A completedFlags value of 2 marks a bought item, and 1 an unbought one.
        assertTrue(Start.waitFor(() -> Start.state() == 13 && bought()[0] == 2, 2000), "item 0 bought");
        assertEquals(100, get("coinsEarned"));
        byte[] r = Start.record("Chuk");
        // Coins are stored little-endian in bytes 267..270, so 2100 - 2000 = 100 gives {100, 0, 0,
        // 0}; byte 289 mirrors completedFlags[0].
        assertArrayEquals(new byte[] {100, 0, 0, 0}, java.util.Arrays.copyOfRange(r, 267, 271), "coins saved");
        assertEquals(2, r[289], "purchase saved");

        h.press(EmuHarness.RIGHT);
        assertEquals(1, get("currentLevel2"));
        h.press(EmuHarness.FIRE);
        EmuHarness.sleep(500);
        // 100 coins are short of 3000, so FIRE opens nothing and the shop stays in state 13.
        assertEquals(13, Start.state(), "no buy confirm");
        assertEquals(1, bought()[1]);
        assertEquals(100, get("coinsEarned"));
    }
}
