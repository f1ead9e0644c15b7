/*
 * Picks menu entry 7 on the title and checks that the MIDlet is destroyed and the frame counter
 * then stops rising.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import PZ7210.PZ;

public class ExitTest extends GameTest {

    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        titleMenu(7);
        // The wait uses up to 100 sleeps of 50 ms rather than frames, since frames stop once the
        // game ends.
        keyDown(KEY_FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == PZ.instance; i++) {
            Thread.sleep(50);
        }
        assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() == PZ.instance);
        long frame = StrikeCanvas.frameCount;
        Thread.sleep(400);
        assertEquals("the game loop has ended", frame, StrikeCanvas.frameCount);
    }
}
