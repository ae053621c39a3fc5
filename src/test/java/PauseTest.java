/*
 * Starts a new game and opens the pause menu four times, choosing a different row each time
 * through the pause and confirm helpers. Resume is checked through the unchanged scene, the Actor
 * step counter and the hero's position. Restart is checked through the start position. Quit is
 * checked through the title menu. Exit is checked through the current MIDlet changing to the
 * launcher.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import emu.EmuHarness;

/** The pause menu over the frozen scene: Resume, Restart level, Quit to title, and (back in play) Exit, which destroys the MIDlet. */
class PauseTest {
    @Test
    void resumeRestartQuitAndExit() throws Exception {
        EmuHarness h = Start.titleMenu();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        NewGameTest.play(h);
        // Start position in fixed point, kept for comparison after Restart level.
        int start = PlayTest.actor("playerActor", "posX");
        PlayTest.hold(h, EmuHarness.RIGHT, 1000);
        int x = PlayTest.actor("playerActor", "posX");
        // A sky pixel taken before pausing. The same colour afterwards shows the scene still drawn
        // behind the menu.
        int sky = h.screenshot().getRGB(88, 1);
        pause(h);
        assertEquals(sky, h.screenshot().getRGB(88, 1), "the scene stays behind the menu");
        // Actor.stepCounter staying the same over a second of pause shows that the actors are no
        // longer updated.
        int steps = (Integer) Start.get("Actor", "stepCounter");
        EmuHarness.sleep(1000);
        assertEquals(steps, Start.get("Actor", "stepCounter"), "frozen");
        h.press(EmuHarness.FIRE);                                   // Resume
        assertTrue(Start.waitFor(() -> Start.state() == 4, 3000), "resumed");
        // The hero is at the same x as before pausing, so he did not move while the menu was up.
        assertEquals(x, PlayTest.actor("playerActor", "posX"));

        pause(h);
        // FIRE straight after opening picked Resume, so the menu opens there. One DOWN reaches
        // Restart level.
        h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);                                   // Restart level
        confirm(h);
        NewGameTest.enter(h);
        assertEquals(start, PlayTest.actor("playerActor", "posX"), "back at the start");

        pause(h);
        // Two UPs from the row the menu opens on reach Quit to title.
        h.press(EmuHarness.UP);
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);                                   // Quit to title
        confirm(h);
        assertTrue(Start.waitFor(() -> Start.state() == 2 && Start.get("GameCore", "activeMenu") == Start.get("GameCore", "titleMenu"), 10000), "title menu");
        h.press(EmuHarness.FIRE);                                   // Continue
        NewGameTest.enter(h);
        pause(h);
        // One UP from the opening row reaches Exit, whose text id is 5.
        h.press(EmuHarness.UP);
        assertEquals(5, OptionsTest.row(), "Exit row");
        h.press(EmuHarness.FIRE);                                   // Exit
        confirm(h);
        assertTrue(Start.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000), "destroyed");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
    }

    static void pause(EmuHarness h) {
        // The sleeps keep SOFT_RIGHT, and the key press that follows, apart from earlier presses.
        EmuHarness.sleep(300);
        h.press(EmuHarness.SOFT_RIGHT);
        assertTrue(Start.waitFor(() -> Start.state() == 6, 3000), "pause menu");
        EmuHarness.sleep(300);
    }

    /** The dialog opens on No: UP to Yes, FIRE. */
    static void confirm(EmuHarness h) {
        assertTrue(Start.waitFor(() -> Start.state() == 5, 3000), "confirm dialog");
        // Waits after the dialog opens before pressing UP.
        EmuHarness.sleep(300);
        h.press(EmuHarness.UP);
        h.press(EmuHarness.FIRE);
    }
}
