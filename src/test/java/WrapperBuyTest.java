import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** While locked: the language (Italian here), the menu, help, terms, and buying by SMS through country and carrier, which the billing stand-in fails. */
class WrapperBuyTest {
    @Test
    void buyingFailsAndTheGameStaysLocked() throws Exception {
        EmuHarness h = Start.program("GloftCHUK.jad");
        assertTrue(Start.waitForWrapper(3, 8000), "language after the splash");
        assertEquals("SELECT LANGUAGE", Start.get("SmsWrapperCanvas", "currentPrompt"));
        assertArrayEquals(new String[] {"ENGLISH", "ITALIANO"}, (String[]) Start.get("SmsWrapperCanvas", "currentLabels"));
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(5, 2000), "menu");
        // The language choice is saved at once, as its label index in text form: "1" for ITALIANO.
        assertEquals("1", new String(Start.record("rmsLanguage")));
        assertEquals("COMPRA IL GIOCO", ((String[]) Start.get("SmsWrapperCanvas", "texts"))[6], "Italian texts");
        assertEquals("SmsWrapperCanvas", Start.current(h));

        // The third menu row opens help (state 7); SOFT_RIGHT goes back, and two UPs return to the
        // first row, the purchase.
        h.press(EmuHarness.DOWN); h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(7, 2000), "help page");
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(5, 2000), "back to the menu");
        h.press(EmuHarness.UP); h.press(EmuHarness.UP);

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(1, 2000), "country screen");
        assertEquals("SCEGLI IL PAESE", Start.get("SmsWrapperCanvas", "currentPrompt"));
        assertArrayEquals(new String[] {"Sampleland", "Testland", "INTERNAZIONALE"}, (String[]) Start.get("SmsWrapperCanvas", "currentLabels"));
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(2, 2000), "carrier screen");
        assertArrayEquals(new String[] {"TestTel", "TestCom", "ALTRO"}, (String[]) Start.get("SmsWrapperCanvas", "currentLabels"));
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(6, 2000), "price screen");
        // The price follows the carrier picked on the Testland list, here the second one, TestCom.
        assertEquals("PREZZO: 2 EUR", Start.get("SmsWrapperCanvas", "currentPrompt"), "TestCom's price");
        h.press(EmuHarness.DOWN); h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(8, 2000), "terms page");
        assertEquals("CONDIZIONI DI VENDITA: SEGNAPOSTO.", Start.get("SmsWrapperCanvas", "currentPrompt"));
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitForWrapper(6, 2000), "back to the price screen");
        // Back from the terms page, UP moves the cursor one row up, onto the row that sends the
        // SMS.
        h.press(EmuHarness.UP);

        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitForWrapper(11, 5000), "sending failed");
        assertNull(Start.record("rmsSMS"));
        assertNull(Start.record("rmsUnlocked"));
        assertNull(Start.record("rmsUnlocked"));
        assertEquals("SmsWrapperCanvas", Start.current(h));
    }
}
