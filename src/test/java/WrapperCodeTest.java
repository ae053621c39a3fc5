/*
 * Seeds "rmsSMS", as if a purchase SMS had been sent, and "rmsLanguage" as Italian, then checks
 * the wrapper's paths in that case. The third menu row opens an info page, and the first row asks
 * for an unlock code. A wrong code is refused without unlocking. On the purchase path the third
 * carrier opens the web page through a platform request, after which the MIDlet ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** After an SMS was sent, over a saved language (Italian): the info page, a wrong unlock code is refused, and OTHER carrier opens the web purchase. */
class WrapperCodeTest {
    @Test
    void aWrongCodeIsRefused() throws Exception {
        EmuHarness h = Start.program("GloftCHUK.jad", "rmsSMS", "1", "rmsLanguage", "1");
        assertTrue(Start.waitForWrapper(3, 8000), "language after the splash");
        assertEquals("SCEGLI LA LINGUA", Start.get("SmsWrapperCanvas", "currentPrompt"), "asked in the saved language");
        // The saved language only sets this prompt; FIRE here picks English, as the menu that
        // follows shows.
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(5, 2000), "menu, in English");

        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(18, 2000), "info page");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(5, 2000), "back to the menu");
        h.press(EmuHarness.UP); h.press(EmuHarness.UP);

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(13, 2000), "code entry");
        // A five-digit code that the wrapper refuses: it goes to state 17, and still no unlock
        // record exists.
        h.pressDigits("11111");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(17, 3000), "wrong code");
        assertNull(Start.record("rmsUnlocked"));
        assertNull(Start.record("rmsUnlocked"));

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(13, 2000), "code entry again");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(5, 2000), "menu");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(1, 2000), "country screen");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(2, 2000), "carrier screen");
        // Two DOWNs reach the third carrier row, which sends no SMS but requests the purchase URL.
        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> !h.platformRequests.isEmpty(), 3000), "web purchase");
        assertEquals("[http://localhost/]", h.platformRequests.toString());
        assertTrue(Start.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher, 3000), "then the wrapper ends");
    }
}
