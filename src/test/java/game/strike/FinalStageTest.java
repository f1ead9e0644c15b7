/*
 * Plays the final stage from its end: the boss is shot down with autofire while the ship must lose
 * neither a life nor a pod, the gates and the door are then broken by direct damage, and the
 * ending text and credits lead back to the title.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalStageTest extends GameTest {

    /**
     * True when any running effect has a negative sprite id, which the tests read as debris.
     */
    private boolean debris() {
        for (int i = 0; i < EffectPool.effects.running.size(); i++) {
            if (((EffectPool.Effect) EffectPool.effects.running.elementAt(i)).spriteId < 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void finalBossEndingCreditsTitle() throws Exception {
        newGame();
        startStage(10);
        skipToEnd();
        // playerSprite stays negative until the boss appears, then holds the boss's sprite index.
        while (Level.playerSprite < 0) {
            waitFrames(1);
        }
        final int boss = Level.playerSprite;
        assertEquals("the final boss", 30, Level.spriteKind[boss]);
        untilShipReady();
        StrikeCanvas.autoFireOn = true;
        // Up to 600 frames of autofire, stopping early once the boss's kind changes or its life
        // reaches zero.
        for (int i = 0; i < 600 && Level.spriteKind[boss] == 30 && Level.spriteLife[boss] > 0; i++) {
            int pods = StrikeCanvas.bombCount;
            waitFrames(1);
            assertEquals("the shots cost the ship no life", 2, StrikeCanvas.playState);
            assertTrue("nor a pod", StrikeCanvas.bombCount >= pods);
        }
        StrikeCanvas.autoFireOn = false;
        waitFrames(1);
        // Once the boss is gone, the energyBarIndex slot holds the door, of kind 28.
        assertEquals("the door comes after the boss", 28, Level.spriteKind[Level.energyBarIndex]);
        between(new Runnable() {
            public void run() {
                // Damage of -99999 breaks each gate at once.
                Level.instance.damageSprite(Level.gateTop, -99999, true);
                Level.instance.damageSprite(Level.gateBottom, -99999, true);
            }
        });
        assertTrue("the gates are down", Level.bossDead);
        assertTrue("a gate breaks up", debris());
        waitFrames(2);
        between(new Runnable() {
            public void run() {
                Level.instance.damageSprite(Level.energyBarIndex, -750, true);
            }
        });
        assertEquals("the energy bar shrinks to half", Level.lifeBarMax / 2, Level.spriteLife[Level.energyBarIndex]);
        between(new Runnable() {
            public void run() {
                Level.instance.damageSprite(Level.energyBarIndex, -99999, true);
            }
        });
        waitFrames(3);
        assertTrue("the door breaks up", debris());
        waitMode(3, 120);
        waitMode(13, 80);
        waitFrames(32);
        press(KEY_FIRE);
        // After 32 frames one fire press shows the ending text as step 1; a second leads to the
        // credits as step 2.
        assertEquals("the ending text", 1, canvas.sequenceStep);
        press(KEY_FIRE);
        waitFrames(20);
        assertEquals("the credits", 2, canvas.sequenceStep);
        assertTrue(canvas.creditIndex >= 0);
        between(new Runnable() {
            public void run() {
                Level.score = 0;
            }
        });
        press(KEY_FIRE);
        waitMode(0, 5);
    }
}
