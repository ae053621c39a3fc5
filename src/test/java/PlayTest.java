/*
 * Plays the first level in a single test. The hero jumps, takes an item, walks while the camera
 * follows, is stopped by the wall, and loses health on the HUD. Then he is beaten down, retries,
 * and beats the enemy. Positions are read from static Actor objects through the helper actor. They
 * are fixed-point with 8 fraction bits, so >> 8 gives pixels.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import emu.EmuHarness;

/** The hero jumps ('0'), takes an item, walks and the camera follows, the back wall stops him, the HUD shows his health, the enemy beats him down (the death's message, a key retries) and is then beaten. */
class PlayTest {
    @Test
    void jumpTakeWalkFightAndHealthBar() throws Exception {
        EmuHarness h = Start.titleMenu();
        NewGameTest.play(h);
        // The HUD pixel at (64, 8) is pure red while health is full.
        assertEquals(0xff0000, h.screenshot().getRGB(64, 8) & 0xffffff, "full health bar");
        h.press(EmuHarness.KEY_0);
        // z above 0 means the hero is in the air. Back at 0, he has landed.
        assertTrue(Start.waitFor(() -> actor("playerActor", "z") > 0, 2000), "jumps");
        assertTrue(Start.waitFor(() -> actor("playerActor", "z") == 0, 5000), "lands");

        h.display().keyPressed(EmuHarness.DOWN);                    // to the score item at (120, 190)
        assertTrue(Start.waitFor(() -> actor("playerActor", "posY") >> 8 >= 190, 5000), "walked down");
        h.display().keyReleased(EmuHarness.DOWN);
        h.display().keyPressed(EmuHarness.RIGHT);
        // attackPower turning 1 is the sign that the item was taken.
        assertTrue(Start.waitFor(() -> (Short) Start.get("GameCore", "attackPower") == 1, 5000), "the item taken");
        h.display().keyReleased(EmuHarness.RIGHT);
        EmuHarness.sleep(150);

        int x = actor("playerActor", "posX");
        hold(h, EmuHarness.RIGHT, 2000);
        // 48 << 8 is 48 pixels in the same fixed point as posX.
        assertTrue(actor("playerActor", "posX") > x + (48 << 8), "walked right");
        // Screen position is world plus camera, as in the trace below. A negative camera x means
        // the view has scrolled right.
        assertTrue(actor("camera", "posX") < 0, "the camera follows");

        h.display().keyPressed(EmuHarness.UP);
        assertTrue(Start.waitFor(() -> actor("playerActor", "posY") >> 8 == 96, 8000), "walked up to the back wall");
        EmuHarness.sleep(500);
        h.display().keyReleased(EmuHarness.UP);
        // After 500 more ms of holding UP the hero is still at row 96, so the wall blocks further
        // movement.
        assertEquals(96, actor("playerActor", "posY") >> 8, "the wall stops him");

        // Actor.energy falling below 100 means the enemy has hit him.
        assertTrue(Start.waitFor(() -> (Integer) Start.get("Actor", "energy") < 100, 15000), "the enemy hurts the hero");
        EmuHarness.sleep(300);
        assertNotEquals(0xff0000, h.screenshot().getRGB(64, 8) & 0xffffff, "shorter health bar");

        // Allows up to two minutes for the enemy to bring controlMode to 11.
        assertTrue(Start.waitFor(() -> (Integer) Start.get("GameCore", "controlMode") == 11, 120000), "beaten down");
        assertEquals(366, Start.get("GameCore", "messageId"), "the death's message, not the time-up one");
        EmuHarness.sleep(500);
        h.press(EmuHarness.FIRE);                                   // retry
        NewGameTest.enter(h);
        h.display().keyPressed(EmuHarness.RIGHT);                   // on, until the enemy wakes (150 px away)
        assertTrue(Start.waitFor(() -> actor("playerActor", "posX") >> 8 >= 120, 8000), "walks again");
        h.display().keyReleased(EmuHarness.RIGHT);
        // Converts the hero's position to screen pixels. For example, posX 30720 with camera
        // -10240 gives (30720 - 10240) >> 8 = 80.
        int hx = actor("playerActor", "posX") + actor("camera", "posX") >> 8;
        int hy = actor("playerActor", "posY") + actor("camera", "posY") >> 8;
        java.awt.image.BufferedImage s = h.screenshot();
        int white = 0;
        // The box spans 50 pixels on each side of the hero and from 40 above to 4 below, clamped
        // to the 176 by 220 screen. It must hold no pure white pixels.
        for (int y = Math.max(0, hy - 40); y < Math.min(220, hy + 4); y++)
            for (int i = Math.max(0, hx - 50); i < Math.min(176, hx + 50); i++)
                if ((s.getRGB(i, y) & 0xffffff) == 0xffffff) white++;
        assertEquals(0, white, "nothing drawn over the hero after the retry");
        // Presses FIRE every 300 ms for up to 15 s until killCount rises above 0.
        assertTrue(Start.waitFor(() -> {
            h.press(EmuHarness.FIRE);
            EmuHarness.sleep(300);
            return (Integer) Start.get("GameCore", "killCount") > 0;
        }, 15000), "the enemy beaten");
    }

    /**
     * Holds the key for ms, then waits 150 ms after release so the stop settles before the next
     * check.
     */
    static void hold(EmuHarness h, int key, long ms) {
        h.display().keyPressed(key);
        EmuHarness.sleep(ms);
        h.display().keyReleased(key);
        EmuHarness.sleep(150);
    }

    /** An int field of the Actor held in static Actor.name (the hero: playerActor). */
    static int actor(String name, String field) {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the field must be declared there.
        Object a = Start.get("Actor", name);
        try {
            java.lang.reflect.Field f = a.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
