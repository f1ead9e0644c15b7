/*
 * Plays a game out with 750 points and checks the name typed in, its place in the five-row table,
 * its reload through the record store on start(), and the tie rule. Inserting a row shifts the
 * lower rows down by one and the last row drops out.
 */
package game.strike;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest extends GameTest {

    @Test
    public void nameEntrySavedAndReadBackTieGoesAbove() throws Exception {
        assertEquals("no record yet: the default table", 600, canvas.highScoreValues[4]);
        newGame();
        untilShipReady();
        between(new Runnable() {
            public void run() {
                // No pods, lives or credits are left, so the one bullet from shootAtShip ends the
                // game; 750 beats the 700 in row 3.
                Level.score = 750;
                StrikeCanvas.bombCount = 0;
                StrikeCanvas.livesLeft = 0;
                StrikeCanvas.credits = 0;
            }
        });
        shootAtShip();
        waitMode(14, 80);
        press(KEY_FIRE);
        waitMode(15, 5);
        press(KEY_DOWN);
        press(KEY_RIGHT);
        press(KEY_DOWN);
        press(KEY_DOWN);
        press(KEY_FIRE);
        press(KEY_FIRE);
        waitMode(10, 100);
        assertEquals("BCA", canvas.highScoreNames[3]);
        assertEquals(750, canvas.highScoreValues[3]);
        assertEquals(700, canvas.highScoreValues[4]);
        assertEquals(3, StrikeCanvas.newScoreIndex);

        between(new Runnable() {
            public void run() {
                // Row 3 is blanked in memory first, so what start() leaves there can only have
                // come from storage.
                canvas.highScoreValues[3] = 0;
                canvas.highScoreNames[3] = "COM";
                canvas.start();
            }
        });
        assertEquals("read back from the record store", 750, canvas.highScoreValues[3]);
        assertEquals("BCA", canvas.highScoreNames[3]);

        between(new Runnable() {
            public void run() {
                // Trace: 40 ties the row at index 2 and lands at 2, pushing the old 40 to 3 and 30
                // to 4 while 20 drops out.
                canvas.highScoreValues = new int[] { 60, 50, 40, 30, 20 };
                Level.score = 40;
                canvas.setGameMode(15);
                canvas.enterHighScore();
                canvas.enterHighScore();
                canvas.enterHighScore();
            }
        });
        assertEquals(2, StrikeCanvas.newScoreIndex);
        assertEquals(40, canvas.highScoreValues[3]);
        assertEquals("the lowest drops out", 30, canvas.highScoreValues[4]);
        press(KEY_FIRE);
        waitMode(0, 5);
    }
}
