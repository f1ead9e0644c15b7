package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsAboutTest extends GameTest {

    @Test
    public void controlsTwoPagesAboutCopyrightThenCredits() throws Exception {
        titleMenu(10);
        press(KEY_FIRE);
        assertEquals(16, StrikeCanvas.gameMode);
        assertEquals(0, canvas.helpPage);
        press(KEY_FIRE);
        assertEquals("the second page", 1, canvas.helpPage);
        press(KEY_FIRE);
        // A third fire press leaves the second help page, and the title must be back within five
        // frames.
        waitMode(0, 5);

        titleMenu(13);
        press(KEY_FIRE);
        assertEquals(18, StrikeCanvas.gameMode);
        assertTrue("the copyright first", canvas.screenTimer < 60);
        assertEquals(-1, canvas.creditIndex);
        waitFrames(75);
        assertTrue("then the credits", canvas.creditIndex >= 0);
        press(KEY_FIRE);
        waitMode(0, 5);
    }
}
