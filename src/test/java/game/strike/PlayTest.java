/*
 * Plays stage 0 through the key helpers and one-off level records. It checks the ship's moves,
 * shots and megabomb, kills and drops, the walk path, each item, the cost of a hit, running out of
 * sprite slots, and how far the gun turns by stage. Each test that plays starts from play(), so
 * enemies and bullets left by an earlier test are gone. In Level's slots, kinds 100 and up are
 * items and lower kinds are enemies.
 */
package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTest {

    /**
     * The ship's x on screen is its world x less the scroll.
     */
    private int shipScreenX() {
        return canvas.playerX - StrikeCanvas.scrollX;
    }

    /**
     * Counts the canvas's live sprite slots whose kind is not 7.
     */
    private int liveShots() {
        int shots = 0;
        for (int i = 0; i < StrikeCanvas.maxSprites; i++) {
            if (canvas.spriteActive[i] > 0 && canvas.spriteKind[i] != 7) {
                shots++;
            }
        }
        return shots;
    }

    /**
     * Returns the lowest live Level slot holding an item (item true) or an enemy (item false), or
     * -1 if there is none. The comparison parses as (kind >= 100) == item.
     */
    private int first(boolean item) {
        for (int i = 0; i < Level.maxSprites; i++) {
            if (Level.spriteLife[i] > 0 && Level.spriteKind[i] >= 100 == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True while any running effect uses sprite 7, the sign of a kill that the test below reads as
     * an explosion.
     */
    private boolean explosionPlays() {
        for (int i = 0; i < EffectPool.effects.running.size(); i++) {
            if (((EffectPool.Effect) EffectPool.effects.running.elementAt(i)).spriteId == 7) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shipMovesInViewFiresAndBombs() throws Exception {
        play();
        int x = shipScreenX();
        hold(KEY_RIGHT, 3);
        assertTrue("moves right", shipScreenX() > x);
        // The ship is held long enough to show the clamps: at the left it stops at screen x 1, and
        // at the top its y equals the scroll y.
        hold(KEY_LEFT, 40);
        assertEquals("stops at the left edge", 1, shipScreenX());
        hold(KEY_UP, 30);
        assertEquals("stops at the top", StrikeCanvas.scrollY, canvas.playerY);
        hold(KEY_DOWN, 5);

        press(KEY_FIRE);
        assertTrue("a shot flies", liveShots() > 0);
        press(KEY_GUN);
        // At stage 0 the gun key leaves the fire direction at 0.
        assertEquals("no turning the gun before stage 3", 0, StrikeCanvas.bulletDir);

        spawnBefore(2, 70);
        int kills = StrikeCanvas.enemiesKilled;
        // hudTimer holds the megabomb count, so one press of the bomb key takes one away.
        int bombs = canvas.hudTimer;
        press(KEY_BOMB);
        assertEquals(bombs - 1, canvas.hudTimer);
        waitFrames(3);
        assertEquals("the megabomb kills what is in view", kills + 1, StrikeCanvas.enemiesKilled);
    }

    @Test
    public void enemiesDieToShotsDropItemsAndFollowTheirPaths() throws Exception {
        play();
        between(new Runnable() {
            public void run() {
                // Setting the spawnTable entry at btIndex to 102 makes the next kill drop the
                // weapon-level item.
                StrikeCanvas.spawnTable[Level.btIndex] = 102;
            }
        });
        spawnBefore(1, 70);
        int enemy = first(false);
        assertEquals(1, Level.spriteKind[enemy]);
        int score = Level.score;
        int kills = StrikeCanvas.enemiesKilled;
        int lives = StrikeCanvas.livesLeft;
        int pods = StrikeCanvas.bombCount;
        StrikeCanvas.autoFireOn = true;
        // Autofire runs for up to 30 frames and stops at the first kill.
        for (int i = 0; i < 30 && StrikeCanvas.enemiesKilled == kills; i++) {
            waitFrames(1);
        }
        StrikeCanvas.autoFireOn = false;
        assertEquals("the shots kill it", kills + 1, StrikeCanvas.enemiesKilled);
        assertEquals("the score of its kind", score + 50, Level.score);
        assertEquals("a kill costs the ship no life", lives, StrikeCanvas.livesLeft);
        assertEquals("nor a pod", pods, StrikeCanvas.bombCount);
        assertTrue("it explodes", explosionPlays());
        assertEquals("it drops the item placed for this kill", 102, Level.spriteKind[first(true)]);

        spawnBefore(5, 80);
        waitFrames(12);
        final int[] seen = new int[4];
        between(new Runnable() {
            public void run() {
                int walker = first(false);
                // The trace says a walker's x is its spawn x, plus the path's x offset from its
                // first entry, plus age + 1, one px per frame; its y is its spawn y plus the
                // path's y offset. The age is the sprite's age less one. Everything is read on the
                // event thread, so all values come from the same frame.
                int age = Level.spriteAge[walker] - 1;
                Script path = Level.walkAnim;
                seen[0] = Level.spriteXFix[walker] >> 8;
                seen[1] = Level.spriteX[walker] + path.pathX[age] - path.pathX[0] + age + 1;
                seen[2] = Level.spriteYFix[walker] >> 8;
                seen[3] = Level.spriteY[walker] + path.pathY[age] - path.pathY[0];
            }
        });
        assertEquals("the walk path from data.bin", 60, Level.walkAnim.length);
        assertEquals(seen[1], seen[0]);
        assertEquals(seen[3], seen[2]);
        assertTrue("it has moved off its line", seen[2] != Level.spriteY[first(false)]);
    }

    @Test
    public void itemsGiveWhatTheySay() throws Exception {
        play();
        int lives = StrikeCanvas.livesLeft;
        // An item placed 0 px ahead is on the ship and is picked up within the three frames that
        // spawnBefore waits.
        spawnBefore(100, 0);
        assertEquals("life", lives + 1, StrikeCanvas.livesLeft);
        int bombs = canvas.hudTimer;
        spawnBefore(101, 0);
        assertEquals("megabomb", bombs + 1, canvas.hudTimer);
        int weapon = StrikeCanvas.weaponLevel;
        spawnBefore(102, 0);
        assertEquals("weapon level", weapon + 1, StrikeCanvas.weaponLevel);
        between(new Runnable() {
            public void run() {
                StrikeCanvas.bombCount = 2;
            }
        });
        spawnBefore(103, 0);
        assertEquals("option pod", 3, StrikeCanvas.bombCount);
        int score = Level.score;
        // With three pods, a fourth pod item gives 1000 points instead, and a medal adds another
        // 1000, hence score + 2000 below.
        spawnBefore(103, 0);
        assertEquals("no fourth pod", 3, StrikeCanvas.bombCount);
        assertEquals("but 1000 points", score + 1000, Level.score);
        int medals = canvas.medalCount;
        spawnBefore(104, 0);
        assertEquals("medal", medals + 1, canvas.medalCount);
        assertEquals(score + 2000, Level.score);

        int[] carried = { 106, 108, 110 };
        int[] states = { 1, 2, 4 };
        for (int i = 0; i < carried.length; i++) {
            // Items 106, 108 and 110 come inside a carrier of kind 33 placed 40 px ahead. The
            // carrier is destroyed through damageSprite with -99, and the item it drops is moved
            // to the ship's x so that it is picked up within two frames.
            spawnBefore(carried[i], 40);
            assertEquals("an item carrier", 33, Level.spriteKind[first(false)]);
            between(new Runnable() {
                public void run() {
                    Level.instance.damageSprite(first(false), -99, true);
                    Level.spriteXFix[first(true)] = canvas.playerX << 8;
                }
            });
            waitFrames(2);
            assertEquals("ship state of item " + carried[i], states[i], canvas.shipState);
            if (i == 0) {
                int pods = StrikeCanvas.bombCount;
                lives = StrikeCanvas.livesLeft;
                shootAtShip();
                assertEquals("ship state 1 takes no hit", pods, StrikeCanvas.bombCount);
                assertEquals(lives, StrikeCanvas.livesLeft);
            }
            between(new Runnable() {
                public void run() {
                    canvas.stopBoss();
                }
            });
        }
    }

    @Test
    public void aHitCostsAPodThenALife() throws Exception {
        play();
        between(new Runnable() {
            public void run() {
                StrikeCanvas.bombCount = 1;
            }
        });
        int lives = StrikeCanvas.livesLeft;
        shootAtShip();
        assertEquals("the pod takes the hit", 0, StrikeCanvas.bombCount);
        assertEquals(lives, StrikeCanvas.livesLeft);
        shootAtShip();
        assertEquals("then a life", lives - 1, StrikeCanvas.livesLeft);
        // playState 0 is the state that untilShipReady waits out; it is 2 once the ship can be
        // hit.
        assertEquals("the ship comes back", 0, StrikeCanvas.playState);
    }

    @Test
    public void withEverySlotTakenTheCarrierBossPartsAndWallsWait() throws Exception {
        play();
        // maxSprites kind-0 enemies take every slot, so the carrier for item 106, the last entry,
        // finds none. Play must still go on.
        spawnAfter(Level.maxSprites, 106);
        assertPlayGoesOn();
        between(new Runnable() {
            public void run() {
                canvas.level.clearAll();
            }
        });
        // Four slots are left for the boss of kind 10 and its parts. The boss gets a slot, but
        // legBack finds none.
        spawnAfter(Level.maxSprites - 4, 10);
        assertPlayGoesOn();
        int boss = Level.energyBarIndex;
        assertEquals("the boss is in", 10, Level.spriteKind[boss]);
        assertEquals("one part has no slot", -1, Level.legBack);
        between(new Runnable() {
            public void run() {
                for (int i = 0; i < Level.maxSprites; i++) {
                    if (Level.spriteKind[i] == 0) {
                        Level.spriteLife[i] = 0;
                    }
                }
            }
        });
        // Waits up to 400 frames for the boss to have just entered a state with spriteState % 3 ==
        // 1, at age 3 or less, before every slot is filled again.
        for (int i = 0; i < 400 && (Level.spriteState[boss] % 3 != 1 || Level.spriteAge[boss] > 3); i++) {
            waitFrames(1);
        }
        assertEquals("the boss turns to the walls", 1, Level.spriteState[boss] % 3);
        spawnAfter(Level.maxSprites, 0);
        waitFrames(10);
        assertEquals("no wall has a slot", -1, Level.wallLeft);
        assertPlayGoesOn();
    }

    /**
     * Puts count enemies of kind 0 ahead of the ship, then one of the kind, through one level
     * record; spawning stops where the slots run out.
     */
    private void spawnAfter(final int count, final int kind) throws InterruptedException {
        // Every entry shares one scroll time, playerX + 90, so all of them fall due in the same
        // frame. The rows run 10, 26, 42, 58, 74 and then repeat, as 10 + i % 5 * 16.
        between(new Runnable() {
            public void run() {
                Level.scriptPos = 0;
                Level.scriptLength = count + 1;
                Level.scriptKinds = new byte[count + 1];
                Level.scriptTimes = new short[count + 1];
                Level.scriptX = new short[count + 1];
                for (int i = 0; i <= count; i++) {
                    Level.scriptKinds[i] = (byte) (i < count ? 0 : kind);
                    Level.scriptTimes[i] = (short) (canvas.playerX + 90);
                    Level.scriptX[i] = (short) (10 + i % 5 * 16);
                }
            }
        });
        waitFrames(3);
    }

    private void assertPlayGoesOn() throws InterruptedException {
        // Slot 0's age rising over three frames shows that sprites still update after spawning has
        // run out of slots.
        int age = Level.spriteAge[0];
        waitFrames(3);
        assertTrue("play goes on", Level.spriteAge[0] > age);
    }

    @Test
    public void theGunTurnsFurtherInLaterStages() throws Exception {
        final int[][] turns = new int[3][];
        // Puts stage and bulletDir back afterwards. Each call with -1 moves the gun one step: at
        // stage 2 it stays at 0, at stage 3 it goes 1, 0, 1 between two directions, and at stage 7
        // it cycles 1, 2, 0 through three.
        between(new Runnable() {
            public void run() {
                int stage = StrikeCanvas.stage;
                int[] stages = { 2, 3, 7 };
                for (int i = 0; i < stages.length; i++) {
                    StrikeCanvas.stage = stages[i];
                    StrikeCanvas.bulletDir = 0;
                    turns[i] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        StrikeCanvas.setFireDirection(-1, true);
                        turns[i][k] = StrikeCanvas.bulletDir;
                    }
                }
                StrikeCanvas.stage = stage;
                StrikeCanvas.bulletDir = 0;
            }
        });
        assertEquals("0 0 0", join(turns[0]));
        assertEquals("1 0 1", join(turns[1]));
        assertEquals("1 2 0", join(turns[2]));
    }

    /**
     * Joins the three turns with spaces, as "1 0 1".
     */
    private String join(int[] values) {
        return values[0] + " " + values[1] + " " + values[2];
    }
}
