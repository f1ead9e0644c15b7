/*
 * Opens the in-game menu by the left soft key and by hiding the canvas, and drives each entry:
 * RESUME, the sound and autofire switches, MAIN MENU and EXIT. Moves wrap, so UP from the first
 * entry reaches EXIT.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import PZ7210.PZ;

public class PauseMenuTest extends GameTest {

    private void show(final boolean game) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                // Putting an empty Form on the display hides the canvas, and putting the canvas
                // back shows it again; two frames pass before the menu is checked.
                Display.getDisplay(PZ.instance).setCurrent(game ? (javax.microedition.lcdui.Displayable) canvas : new Form(""));
            }
        });
        waitFrames(2);
    }

    @Test
    public void softKeyOrHidingPausesAndEachEntryWorks() throws Exception {
        newGame();
        press(SOFT_LEFT);
        assertTrue(StrikeCanvas.menuActive);
        assertEquals("RESUME", menuEntry());
        int x = StrikeCanvas.scrollX;
        waitFrames(5);
        assertEquals("play stops under the menu", x, StrikeCanvas.scrollX);
        press(KEY_FIRE);
        assertFalse(StrikeCanvas.menuActive);
        waitFrames(3);
        assertTrue("play goes on", StrikeCanvas.scrollX > x);

        show(false);
        assertTrue("hiding the canvas opens the menu", StrikeCanvas.menuActive);
        show(true);
        press(KEY_DOWN);
        press(KEY_DOWN);
        assertEquals("SOUND:ON", menuEntry());
        press(KEY_FIRE);
        assertEquals("SOUND:OFF", menuEntry());
        press(KEY_DOWN);
        assertEquals("AUTOFIRE:OFF", menuEntry());
        press(KEY_FIRE);
        assertEquals("AUTOFIRE:ON", menuEntry());
        press(KEY_UP);
        press(KEY_UP);
        assertEquals("MAIN MENU", menuEntry());
        press(KEY_FIRE);
        waitMode(0, 5);

        newGame();
        press(SOFT_LEFT);
        press(KEY_UP);
        assertEquals("EXIT", menuEntry());
        // Only the key press is sent. The game loop stops with the MIDlet, so the frame waits in
        // press() would fail. The loop below polls up to 100 times 50 ms instead.
        keyDown(KEY_FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == PZ.instance; i++) {
            Thread.sleep(50);
        }
        assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() == PZ.instance);
    }
}
