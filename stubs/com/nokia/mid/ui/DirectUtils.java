package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone maker's DirectUtils, which no registry serves, built on MIDP 2.0 calls.
 */
public class DirectUtils {

    /**
     * A mutable image filled with the colour. MIDP mutable images are opaque, so the alpha byte
     * is dropped.
     */
    public static Image createImage(int width, int height, int argbColor) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
