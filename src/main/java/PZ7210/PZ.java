/*
 * MIDlet lifecycle entry: startApp builds one StrikeCanvas, shows it, runs it on its own thread
 * and starts it, pauseApp only sets a static flag, and destroyApp releases the canvas and exits.
 */
package PZ7210;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.strike.StrikeCanvas;

public class PZ extends MIDlet {

    final long versionId;

    public static boolean paused = false;
    public static PZ instance;

    public static boolean stopped = false;
    public static boolean cheatEntered = false;
    public static boolean repaintPending = false;
    Display display;
    public  static StrikeCanvas canvas;
    public PZ() {
        versionId = 72623859790382856L;
        instance = this;
    }

    public void startApp() {
        // The platform calls startApp again when resuming from pause, so this guard keeps a second
        // canvas and thread from being created.
        if (canvas == null) {
           display = Display.getDisplay(this);
           canvas = new StrikeCanvas();
           display.setCurrent(canvas);
           new Thread(canvas).start();
           canvas.start();
        }
    }

    public void pauseApp() {
       paused = true;
    }

    public void destroyApp(boolean unconditional) {
       // Releases the canvas before clearing the display and reporting the MIDlet destroyed.
       canvas.release();
       display.setCurrent(null);
       notifyDestroyed();
    }
}
