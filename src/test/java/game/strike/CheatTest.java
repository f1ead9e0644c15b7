/*
 * Checks the title-screen cheat and what it unlocks: the key sequence is entered on the title, a
 * new game is started, a shot must leave the lives unchanged, key 42 must end a stage, key 35 must
 * jump ahead, and the gun key must turn the gun.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import PZ7210.PZ;

public class CheatTest extends GameTest {

    @Test
    public void titleSequenceKeepsLivesAndEndsStages() throws Exception {
        title();
        int[] code = { -1, -1, -2, -2, 42, 42, -2, -1 };
        // The flag is checked before every key, so it must stay false until the eighth key
        // completes the sequence.
        for (int i = 0; i < code.length; i++) {
            assertFalse(PZ.cheatEntered);
            press(code[i]);
        }
        assertTrue(PZ.cheatEntered);
        while (!"NEW GAME".equals(menuEntry())) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        press(KEY_FIRE);
        press(KEY_FIRE);
        waitMode(2, 200);
        untilShipReady();
        int lives = StrikeCanvas.livesLeft;
        // ContinueTest zeroes the pods the same way before a shot that costs the last life, so
        // here only the cheat keeps the life.
        between(new Runnable() {
            public void run() {
                StrikeCanvas.bombCount = 0;
            }
        });
        shootAtShip();
        assertEquals("no life is lost", lives, StrikeCanvas.livesLeft);

        // On stage 0 the stage stays 0 while it ends; after 32 frames two fire presses start stage
        // 1.
        press(42);
        waitMode(13, 80);
        assertEquals(0, StrikeCanvas.stage);
        waitFrames(32);
        press(KEY_FIRE);
        press(KEY_FIRE);
        waitMode(2, 200);
        assertEquals(1, StrikeCanvas.stage);

        // Key 35 sets stage 9 at the stage end, so a single fire press moves on to stage 10.
        press(35);
        waitMode(13, 80);
        assertEquals("# jumps to stage 9", 9, StrikeCanvas.stage);
        waitFrames(32);
        press(KEY_FIRE);
        waitMode(2, 200);
        assertEquals("then the final stage", 10, StrikeCanvas.stage);
        // Each press steps bulletDir through 0, 1, 2 and back to 0.
        press(KEY_GUN);
        assertEquals("the gun turns", 1, StrikeCanvas.bulletDir);
        press(KEY_GUN);
        assertEquals(2, StrikeCanvas.bulletDir);
        press(KEY_GUN);
        assertEquals(0, StrikeCanvas.bulletDir);
    }
}
