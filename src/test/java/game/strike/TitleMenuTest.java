/*
 * Drives the title menu. Moves wrap at both ends, so UP from NEW GAME gives EXIT and DOWN from
 * EXIT gives NEW GAME, and RIGHT moves on from NEW GAME to SOUND:ON.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleMenuTest extends GameTest {

    @Test
    public void entriesWrapAndSwitchesToggle() throws Exception {
        title();
        press(KEY_FIRE);
        assertEquals("NEW GAME", menuEntry());
        press(KEY_UP);
        assertEquals("EXIT", menuEntry());
        press(KEY_DOWN);
        assertEquals("NEW GAME", menuEntry());
        press(KEY_RIGHT);
        assertEquals("SOUND:ON", menuEntry());
        // Each FIRE on a switch flips both its label and the static flag behind it, and the menu
        // stays open.
        press(KEY_FIRE);
        assertEquals("SOUND:OFF", menuEntry());
        assertFalse(StrikeCanvas.soundOn);
        press(KEY_FIRE);
        assertEquals("SOUND:ON", menuEntry());
        press(KEY_DOWN);
        assertEquals("AUTOFIRE:OFF", menuEntry());
        press(KEY_FIRE);
        assertEquals("AUTOFIRE:ON", menuEntry());
        assertTrue(StrikeCanvas.autoFireOn);
        assertTrue("the menu stays open", StrikeCanvas.menuActive);
    }
}
