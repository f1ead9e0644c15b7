/*
 * Clears stages 0, 1 and 4 by scrolling to the end of each level record with a set medal count. It
 * checks the medal bonus, the hint page and which stage follows. Each clear passes through screen
 * 3 and then the result screen 13.
 */
package game.strike;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageClearTest extends GameTest {

    private void clearWithMedals(final int medals) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                canvas.medalCount = medals;
            }
        });
        skipToEnd();
        waitMode(3, 10);
        waitMode(13, 80);
        assertEquals("the result screen", 0, canvas.sequenceStep);
        waitFrames(32);
    }

    @Test
    public void resultsBonusHintsAndNextStage() throws Exception {
        newGame();
        int lives = StrikeCanvas.livesLeft;
        clearWithMedals(15);
        assertEquals("15 medals give a life", lives + 1, StrikeCanvas.livesLeft);
        press(KEY_FIRE);
        assertEquals("the megabomb hint after stage 0", 1, canvas.sequenceStep);
        // When a hint page follows the results, a second press leaves it; after stage 1 a single
        // press goes straight to the load.
        press(KEY_FIRE);
        waitMode(1, 100);
        assertEquals(1, StrikeCanvas.stage);

        waitMode(2, 40);
        int bombs = canvas.hudTimer;
        lives = StrikeCanvas.livesLeft;
        clearWithMedals(10);
        assertEquals("10 medals give a megabomb", bombs + 1, canvas.hudTimer);
        assertEquals(lives, StrikeCanvas.livesLeft);
        press(KEY_FIRE);
        waitMode(1, 100);
        assertEquals("no hint after stage 1", 2, StrikeCanvas.stage);

        // startStage(4) jumps ahead through the pending-state request. After stage 4, as after
        // stage 0, a hint page follows the results, and the next stage is 7.
        startStage(4);
        bombs = canvas.hudTimer;
        clearWithMedals(9);
        assertEquals("no bonus under 10 medals", bombs, canvas.hudTimer);
        press(KEY_FIRE);
        assertEquals(1, canvas.sequenceStep);
        press(KEY_FIRE);
        waitMode(1, 100);
        assertEquals("stages 5 and 6 are skipped", 7, StrikeCanvas.stage);
    }
}
