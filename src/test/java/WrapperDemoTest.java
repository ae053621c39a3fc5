import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Demo: the game runs until SMS-DemoTime (3 s here), then "demo over" takes the display back; buying from there, INTERNATIONAL opens the web purchase. */
class WrapperDemoTest {
    @Test
    void theDemoEndsAndTheGameStaysLocked() throws Exception {
        EmuHarness h = Start.program("src/test/resources/demo.jad");
        assertTrue(Start.waitForWrapper(3, 8000), "language after the splash");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(5, 2000), "menu");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(19, 2000), "demo page");
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> "GameCore".equals(Start.current(h)), 3000), "the game runs");
        assertEquals(true, Start.get("GloftCHUK", "demoRunning"));

        assertTrue(Start.waitForWrapper(12, 8000), "demo over");
        assertTrue(Start.waitFor(() -> "SmsWrapperCanvas".equals(Start.current(h)), 2000));
        assertEquals(false, Start.get("GloftCHUK", "demoRunning"));
        assertNull(Start.record("rmsUnlocked"));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();   // a resume shows the wrapper again, not the game
        assertEquals("SmsWrapperCanvas", Start.current(h));

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(1, 2000), "country screen");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> !h.platformRequests.isEmpty(), 3000), "web purchase");
        assertEquals("[http://localhost/]", h.platformRequests.toString());
    }
}
