/*
 * Checks the start: a logo on white for the first 40 frames, then the title with a scrolling
 * backdrop, then the gun key opening the title menu at NEW GAME.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

    /**
     * Reads the 128 pixels of screen row 40 as hex. Two reads taken three frames apart differ only
     * if the backdrop has moved.
     */
    private String backdropRow() {
        StringBuffer row = new StringBuffer();
        for (int x = 0; x < 128; x++) {
            row.append(Integer.toHexString(EmulatorRunner.displayPixel(x, 40))).append(' ');
        }
        return row.toString();
    }

    @Test
    public void logoThenScrollingTitleThenMenu() throws Exception {
        waitFrames(2);
        assertTrue("the logo shows for 40 frames", StrikeCanvas.splashFrame < 40);
        assertEquals(0xFFFFFF, EmulatorRunner.displayPixel(4, 20));
        assertTrue("the logo sprite", EmulatorRunner.displayPixel(60, 60) != 0xFFFFFF);
        title();
        assertNotNull(canvas.menuLogo);
        String before = backdropRow();
        waitFrames(3);
        assertFalse("the backdrop scrolls", before.equals(backdropRow()));
        assertFalse(StrikeCanvas.menuActive);
        press(KEY_GUN);
        assertTrue(StrikeCanvas.menuActive);
        assertEquals("NEW GAME", menuEntry());
    }
}
