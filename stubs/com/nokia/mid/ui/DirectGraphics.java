package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone maker's DirectGraphics, which no registry serves: it wraps a MIDP 2.0
 * Graphics. Colours are 0xAARRGGBB. A manipulation is a flip bit or two plus a rotation in
 * degrees counter-clockwise; the flips are applied first.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    public static final int FLIP_VERTICAL = 0x4000;

    public static final int ROTATE_90 = 90;

    public static final int ROTATE_270 = 270;

    /**
     * Sprite transforms by [mirrored][clockwise quarter turns].
     */
    private static final int[][] TRANSFORMS = {
            { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
            { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
                    Sprite.TRANS_MIRROR_ROT270 } };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        int turns = (manipulation & 0x1FFF) / 90;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip is a horizontal one turned half way round
            mirror = !mirror;
            turns += 2;
        }
        int clockwise = (4 - turns % 4) % 4;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                TRANSFORMS[mirror ? 1 : 0][clockwise], x, y, anchor);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(color);
    }

    /**
     * The pixels are 4444 ARGB shorts, the one format the game uses: each nibble is widened to a
     * byte and the row drawn through drawRGB.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                for (int shift = 12; shift >= 0; shift -= 4) {
                    argb = (argb << 8) | ((p >> shift) & 0xF) * 0x11;
                }
                rgb[row * width + col] = argb;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}
