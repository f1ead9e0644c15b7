package game.strike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.runner.RunWith;

import PZ7210.PZ;

/**
 * What the tests share: the keys, and ways to play the running MIDlet as a player does, at its
 * own pace. Keys and any state a test sets go in between two frames, on the display's event
 * thread, as the host delivers its key events.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameTest {
    static final int KEY_UP = 50;
    static final int KEY_DOWN = 56;
    static final int KEY_LEFT = 52;
    static final int KEY_RIGHT = 54;
    static final int KEY_FIRE = 53;
    static final int KEY_GUN = 57;
    static final int KEY_BOMB = 48;
    static final int SOFT_LEFT = -6;

    StrikeCanvas canvas = PZ.canvas;

    void waitFrames(int count) throws InterruptedException {
        long target = StrikeCanvas.frameCount + count;
        long deadline = System.currentTimeMillis() + count * 400L + 10000L;
        while (StrikeCanvas.frameCount < target) {
            if (System.currentTimeMillis() > deadline) {
                fail("the game loop stopped at frame " + StrikeCanvas.frameCount);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Waits up to maxFrames frames for the screen.
     */
    void waitMode(int mode, int maxFrames) throws InterruptedException {
        for (int i = 0; i < maxFrames && StrikeCanvas.gameMode != mode; i++) {
            waitFrames(1);
        }
        if (StrikeCanvas.gameMode != mode) {
            fail("screen " + StrikeCanvas.gameMode + " where " + mode + " was awaited");
        }
    }

    /**
     * Runs the step on the event thread, between two frames, and waits for it. A frame is counted
     * a while after it is painted, so n + 1 counted frames hold n paints after the step.
     */
    void between(Runnable step) throws InterruptedException {
        final boolean[] done = { false };
        final Runnable inner = step;
        Display.getDisplay(PZ.instance).callSerially(new Runnable() {
            public void run() {
                inner.run();
                done[0] = true;
            }
        });
        long deadline = System.currentTimeMillis() + 10000L;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
    }

    void keyDown(final int key) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                canvas.keyPressed(key);
            }
        });
    }

    void keyUp(final int key) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                canvas.keyReleased(key);
            }
        });
    }

    /**
     * Holds the key for frames frames, then lets it go.
     */
    void hold(int key, int frames) throws InterruptedException {
        keyDown(key);
        waitFrames(frames);
        keyUp(key);
        waitFrames(1);
    }

    void press(int key) throws InterruptedException {
        hold(key, 2);
    }

    void title() throws InterruptedException {
        for (int i = 0; i < 100 && (StrikeCanvas.gameMode != 0 || StrikeCanvas.splashFrame <= 40); i++) {
            waitFrames(1);
        }
        waitMode(0, 0);
    }

    /**
     * Opens the title menu and moves to the entry, by menuItems index.
     */
    void titleMenu(int item) throws InterruptedException {
        title();
        press(KEY_FIRE);
        while (StrikeCanvas.menuEntries[StrikeCanvas.menuSelection] != item) {
            press(KEY_DOWN);
        }
    }

    String menuEntry() {
        return StrikeCanvas.menuItems[StrikeCanvas.menuEntries[StrikeCanvas.menuSelection]];
    }

    /**
     * From the title: the menu, NEW GAME, both intro pages, the load and the stage intro.
     */
    void newGame() throws InterruptedException {
        title();
        press(KEY_FIRE);
        press(KEY_FIRE);
        waitMode(12, 5);
        press(KEY_FIRE);
        press(KEY_FIRE);
        waitMode(2, 200);
    }

    /**
     * Plays on until the ship can be hit and pick items up.
     */
    void untilShipReady() throws InterruptedException {
        for (int i = 0; i < 100 && StrikeCanvas.playState != 2; i++) {
            waitFrames(1);
        }
        assertEquals(2, StrikeCanvas.playState);
    }

    /**
     * A new game, unless a test before has left one in play; then its megabomb plays out and its
     * enemies and bullets go.
     */
    void play() throws InterruptedException {
        if (StrikeCanvas.gameMode != 2) {
            newGame();
        }
        untilShipReady();
        while (canvas.scrolling) {
            waitFrames(1);
        }
        between(new Runnable() {
            public void run() {
                canvas.level.clearAll();
            }
        });
    }

    /**
     * Starts a stage by the request that run() serves, and plays on to the stage.
     */
    void startStage(final int stage) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                canvas.setPendingState(stage);
            }
        });
        waitMode(1, 200);
        waitMode(2, 200);
    }

    /**
     * Scrolls on at once to the last entry of the level record, the end of the stage; the
     * vertical stages scroll along y.
     */
    void skipToEnd() throws InterruptedException {
        between(new Runnable() {
            public void run() {
                Level.scriptPos = (short) (Level.scriptLength - 1);
                int end = Level.scriptTimes[Level.scriptLength - 1];
                if (StrikeCanvas.stageLocked[StrikeCanvas.stage] == 1) {
                    StrikeCanvas.scrollY = end - 102;
                } else {
                    StrikeCanvas.scrollX = end - 128;
                }
            }
        });
    }

    /**
     * An enemy bullet fired at the middle of the ship.
     */
    void shootAtShip() throws InterruptedException {
        between(new Runnable() {
            public void run() {
                Level.spawnEffect(canvas.playerX + 10 << 8, canvas.playerY + 6 << 8, 0, 0);
            }
        });
        waitFrames(2);
    }

    /**
     * Puts an enemy or item of the kind dx px ahead of the ship, level with it, through a level
     * record of that one entry; an item put on the ship is picked up by then.
     */
    void spawnBefore(final int kind, final int dx) throws InterruptedException {
        between(new Runnable() {
            public void run() {
                Level.scriptPos = 0;
                Level.scriptLength = 1;
                Level.scriptKinds = new byte[] { (byte) kind };
                Level.scriptTimes = new short[] { (short) (canvas.playerX + dx) };
                Level.scriptX = new short[] { (short) canvas.playerY };
            }
        });
        waitFrames(3);
    }
}
