package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import PZ7210.PZ;

/**
 * The played stages that the other tests do not reach: each loads its backdrop and level
 * record, spawns the first entries of the record and clears at its end.
 */
public class StagesTest extends GameTest {

    @Test
    public void stagesLoadSpawnAndClear() throws Exception {
        PZ.cheatEntered = true;
        newGame();
        int[] stages = { 2, 3, 8, 9 };
        for (int i = 0; i < stages.length; i++) {
            startStage(stages[i]);
            assertNotNull("the backdrop of stage " + stages[i], StrikeCanvas.layerImage);
            between(new Runnable() {
                public void run() {
                    StrikeCanvas.scrollX = Level.scriptTimes[3] - 128;
                }
            });
            waitFrames(3);
            assertTrue("the record spawns", Level.scriptPos >= 4);
            int alive = 0;
            for (int slot = 0; slot < Level.maxSprites; slot++) {
                if (Level.spriteLife[slot] > 0) {
                    alive++;
                }
            }
            assertTrue("enemies of stage " + stages[i], alive >= 3);
            waitFrames(20);
            assertEquals(2, StrikeCanvas.gameMode);
            skipToEnd();
            waitMode(3, 10);
        }
    }
}
