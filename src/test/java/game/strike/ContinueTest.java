/*
 * Checks the continue prompt after the last life is lost: YES spends a credit and refills the
 * lives, the countdown can run out, soft-left declines, and with no credits another mode follows.
 */
package game.strike;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameTest {

    /**
     * Between frames, lives, pods and score go to zero and the credits to the given value; the
     * shot then ends the game.
     */
    private void loseLastLife(final int credits) throws InterruptedException {
        untilShipReady();
        between(new Runnable() {
            public void run() {
                StrikeCanvas.bombCount = 0;
                StrikeCanvas.livesLeft = 0;
                StrikeCanvas.credits = credits;
                Level.score = 0;
            }
        });
        shootAtShip();
    }

    @Test
    public void countdownYesNo() throws Exception {
        newGame();
        loseLastLife(2);
        waitMode(20, 80);
        press(KEY_FIRE);
        waitMode(2, 200);
        assertEquals("YES costs a credit", 1, StrikeCanvas.credits);
        assertEquals("and plays the stage again", 3, StrikeCanvas.livesLeft);

        loseLastLife(1);
        waitMode(20, 80);
        // With no key pressed the countdown reaches mode 0 within 160 waits, and the credit is
        // kept.
        waitMode(0, 160);
        assertEquals("the countdown ran out", 1, StrikeCanvas.credits);

        newGame();
        loseLastLife(2);
        waitMode(20, 80);
        press(SOFT_LEFT);
        waitMode(0, 5);

        newGame();
        // With zero credits the game reaches mode 14 instead of the prompt, and fire returns to
        // mode 0.
        loseLastLife(0);
        waitMode(14, 80);
        press(KEY_FIRE);
        waitMode(0, 5);
    }
}
