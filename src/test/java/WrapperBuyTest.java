import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** J19 while locked: the menu, help, terms, and buying by SMS, which the billing stand-in fails. */
class WrapperBuyTest {
    @Test
    void buyingFailsAndTheGameStaysLocked() throws Exception {
        EmuHarness h = Start.program("GloftCHUK.jad");
        assertTrue(Start.waitForWrapper(5, 8000), "menu after the splash");
        assertEquals("SmsWrapperCanvas", Start.current(h));

        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(7, 2000), "help page");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(5, 2000), "back to the menu");
        h.press(EmuHarness.UP); h.press(EmuHarness.UP);

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(6, 2000), "price screen");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(8, 2000), "terms page");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(6, 2000), "back to the price screen");
        h.press(EmuHarness.UP);

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(11, 5000), "sending failed");
        assertNull(Start.record("rmsSMS"));
        assertNull(Start.record("rmsUnlocked"));
        assertNull(Start.record("rmsUnlocked"));
        assertEquals("SmsWrapperCanvas", Start.current(h));
    }
}
