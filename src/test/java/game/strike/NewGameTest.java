/*
 * Walks from the first title menu entry through both intro pages (screen 12, steps 0 and 1) and
 * the load (screen 1), where stage 0 starts with three lives and no score, into play (screen 2).
 */
package game.strike;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameTest {

    @Test
    public void introPagesLoadStageIntroThenPlay() throws Exception {
        titleMenu(0);
        press(KEY_FIRE);
        assertEquals(12, StrikeCanvas.gameMode);
        assertEquals(0, canvas.sequenceStep);
        press(KEY_FIRE);
        assertEquals(1, canvas.sequenceStep);
        press(KEY_FIRE);
        waitMode(1, 100);
        assertEquals(0, StrikeCanvas.stage);
        assertEquals("the level record of stage 0", 28, Level.scriptLength);
        assertEquals(3, StrikeCanvas.livesLeft);
        assertEquals(0, Level.score);
        waitMode(2, 40);
        waitFrames(30);
        assertEquals("the ship appears and can fire", 2, StrikeCanvas.playState);
    }
}
