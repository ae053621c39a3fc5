/*
 * Picks level 12 from level select and lets its 60-second limit run out. It checks the time-up
 * message, then that a key restarts the same level with the hero back at its starting x and the
 * stage clock reset.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** Timed stage: level 12 (row 8 of level select) gives 60 s; at 0 the time-up message shows, and a key retries the level from its start. */
class TimedStageTest {
    @Test
    void timeRunsOutAndAKeyRetries() throws Exception {
        EmuHarness h = ContinueTest.titleMenu(8, 0, 0);
        // Row text 83 is "Level select".
        for (int i = 0; i < 12 && OptionsTest.row() != 83; i++) h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);                                   // Level select
        // Reference comparison: the level list is up once activeMenu is the levelMenu array
        // itself.
        assertTrue(Start.waitFor(() -> Start.get("GameCore", "activeMenu") == Start.get("GameCore", "levelMenu"), 2000), "level list");
        h.press(EmuHarness.UP);
        // Text 91 is "Level 8", the eighth row, which starts level 12.
        assertEquals(91, OptionsTest.row(), "row 8");
        h.press(EmuHarness.FIRE);
        PauseTest.confirm(h);                                       // leave the saved game
        NewGameTest.enter(h);
        assertEquals(12, Start.get("GameCore", "currentLevel"));
        int x = PlayTest.actor("playerActor", "posX");

        // controlMode 11 is the message mode; 75 s leaves 15 s over the 60 s limit.
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "controlMode") == 11, 75000), "message");
        assertEquals(70, Start.get("GameCore", "messageId"));
        // A positive energy shows that the message came from the clock, not from the hero dying.
        assertTrue((Integer) Start.get("GameCore", "stageMillis") >= 60000 && (Integer) Start.get("Actor", "energy") > 0, "time ran out, the hero alive");
        EmuHarness.sleep(500);
        assertEquals(0xff0000, h.screenshot().getRGB(0, 69) & 0xffffff, "the message band");

        h.press(EmuHarness.FIRE);
        NewGameTest.enter(h);
        assertEquals(12, Start.get("GameCore", "currentLevel"));
        assertEquals(2, PlayTest.actor("playerActor", "kind"), "the hero restored from the level's snapshot");
        assertEquals(x, PlayTest.actor("playerActor", "posX"), "at the start");
        assertTrue((Integer) Start.get("GameCore", "stageMillis") < 5000, "the clock starts again");
    }
}
