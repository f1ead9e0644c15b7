package game.strike;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The short animations over the play field: a sprite strip played in place (explosions, sparks,
 * the laser warning), or the frame region of a dying sprite broken into flying debris. x is a
 * screen column and y a play-field row, as the callers pass them; draw moves every effect on by
 * one tick.
 */
public class EffectPool {
    static EffectPool effects;

    /**
     * Random steps of 5 px, -12 to 12, that place the rocks the bosses drop.
     */
    static final byte[] randomOffsets = new byte[256];

    static {
        Random random = new Random();
        for (int i = 0; i < randomOffsets.length; i++) {
            randomOffsets[i] = (byte) (random.nextInt() % 13);
        }
    }

    final Vector running = new Vector();

    EffectPool() {
        effects = this;
    }

    static class Effect {
        int spriteId;
        int frames;
        Frame frame;
        int x;
        int y;
        int width;
        int height;
        int offX;
        int offY;
        int ticksPerFrame;
        int pieces;
        int speed;
        int driftY;
        int ticks;
        int age;
    }

    /**
     * Plays the frames of a spriteRegions row: each frame is held ticksPerFrame ticks, the strip
     * runs loops times, and the effect moves driftY rows a tick.
     */
    void add(int spriteId, int frames, int x, int y, int ticksPerFrame, int loops, short driftY) {
        Effect effect = new Effect();
        effect.spriteId = spriteId;
        effect.frames = frames;
        effect.x = x;
        effect.y = y;
        effect.ticksPerFrame = ticksPerFrame;
        effect.driftY = driftY;
        effect.ticks = frames * ticksPerFrame * loops;
        running.addElement(effect);
    }

    /**
     * Cuts the region (offX, offY, width, height) of the frame into pieces x pieces parts that
     * fly apart from its centre, the outermost at speed px a tick, for the given ticks.
     */
    void spawn(Frame frame, int x, int y, int width, int height, int offX, int offY, int pieces,
            int ticks, int speed) {
        Effect effect = new Effect();
        effect.spriteId = -1;
        effect.frame = frame;
        effect.x = x;
        effect.y = y;
        effect.width = width;
        effect.height = height;
        effect.offX = offX;
        effect.offY = offY;
        effect.pieces = pieces;
        effect.ticks = ticks;
        effect.speed = speed;
        running.addElement(effect);
    }

    void clear() {
        running.removeAllElements();
    }

    void draw(Graphics g) {
        for (int i = running.size() - 1; i >= 0; i--) {
            Effect effect = (Effect) running.elementAt(i);
            int y = effect.y - StrikeCanvas.scrollY;
            if (effect.spriteId >= 0) {
                StrikeCanvas.drawSpriteFrame(g, effect.spriteId, effect.x, y + effect.driftY * effect.age,
                        effect.age / effect.ticksPerFrame % effect.frames, effect.frames);
            } else {
                int pieceW = (effect.width + effect.pieces - 1) / effect.pieces;
                int pieceH = (effect.height + effect.pieces - 1) / effect.pieces;
                for (int col = 0; col < effect.pieces; col++) {
                    for (int row = 0; row < effect.pieces; row++) {
                        int spreadX = (2 * col + 1 - effect.pieces) * effect.speed * effect.age / effect.pieces;
                        int spreadY = (2 * row + 1 - effect.pieces) * effect.speed * effect.age / effect.pieces;
                        StrikeCanvas.drawFrameAt(g, effect.x + col * pieceW + spreadX, y + row * pieceH + spreadY,
                                pieceW, pieceH, effect.frame, effect.offX + col * pieceW, effect.offY + row * pieceH, -1);
                    }
                }
            }
            if (++effect.age >= effect.ticks) {
                running.removeElementAt(i);
            }
        }
    }
}
