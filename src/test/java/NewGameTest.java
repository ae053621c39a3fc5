import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** New game, a difficulty, the level loading screen with its bar, a key enters the level with the hero drawn. */
class NewGameTest {
    @Test
    void newGameEntersTheFirstLevel() throws Exception {
        EmuHarness h = Start.titleMenu();
        h.press(EmuHarness.FIRE);                                   // New game
        assertTrue(Start.waitFor(() -> Start.state() == 14, 3000), "difficulty menu");
        EmuHarness.sleep(300);
        h.press(EmuHarness.DOWN);
        h.press(EmuHarness.FIRE);                                   // Normal
        assertTrue(Start.waitFor(() -> Start.state() == 10, 3000), "loading screen");
        assertEquals(1, Start.get("GameCore", "difficultyLevel"), "difficulty");
        assertTrue(Start.waitFor(() -> (h.screenshot().getRGB(6, 202) & 0xffffff) == 0xd22700, 5000), "loading bar");
        enter(h);
        assertEquals(0, Start.get("GameCore", "currentLevel"));
        EmuHarness.sleep(500);
        int x = PlayTest.actor("playerActor", "posX") + PlayTest.actor("camera", "posX") >> 8;
        int y = (PlayTest.actor("playerActor", "posY") + PlayTest.actor("camera", "posY") >> 8) - 8;
        BufferedImage s = h.screenshot();
        assertNotEquals(s.getRGB(x - 24, y), s.getRGB(x, y), "the hero drawn on the floor");
    }

    /** From the title menu: New game on the first difficulty, into the first level (state 4). */
    static void play(EmuHarness h) {
        h.press(EmuHarness.FIRE);
        assertTrue(Start.waitFor(() -> Start.state() == 14, 3000), "difficulty menu");
        EmuHarness.sleep(300);
        h.press(EmuHarness.FIRE);
        enter(h);
    }

    /** Waits for the loaded level's key prompt (state 10, step 14), presses a key and waits out the level's opening cutscene: play (state 4, mode 0). */
    static void enter(EmuHarness h) {
        assertTrue(Start.waitFor(() -> Start.state() == 10 && (Integer) Start.get("GameCore", "stateTimer") == 14, 20000), "level loaded");
        assertTrue(Start.waitFor(() -> {
            if (Start.state() == 10) h.press(EmuHarness.FIRE);
            return Start.state() == 4 && (Integer) Start.get("GameCore", "controlMode") == 0;
        }, 20000), () -> "play: state " + Start.state() + ", mode " + Start.get("GameCore", "controlMode"));
        EmuHarness.sleep(300);
    }
}
