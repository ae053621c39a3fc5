import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** J19 after an SMS was sent: the info page, and a wrong unlock code is refused. */
class WrapperCodeTest {
    @Test
    void aWrongCodeIsRefused() throws Exception {
        EmuHarness h = Start.program("GloftCHUK.jad", "rmsSMS", "1");
        assertTrue(Start.waitForWrapper(5, 8000), "menu after the splash");

        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(18, 2000), "info page");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(5, 2000), "back to the menu");
        h.press(EmuHarness.UP); h.press(EmuHarness.UP);

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(13, 2000), "code entry");
        h.pressDigits("11111");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(17, 3000), "wrong code");
        assertNull(Start.record("rmsUnlocked"));
        assertNull(Start.record("rmsUnlocked"));
    }
}
