package game.strike;

/**
 * An enemy's movement path, read from one chunk of /data.bin: a 16-bit little-endian step
 * count, then one signed x byte and one signed y byte per step.
 */
public class Script {
    int length;
    int[] pathX;
    int[] pathY;

    Script(int chunk) {
        byte[] buffer = new byte[1024];
        StrikeCanvas.readResourceChunk("/data.bin", chunk, buffer);
        length = ((buffer[1] & 0xFF) << 8) + (buffer[0] & 0xFF);
        pathX = new int[length];
        pathY = new int[length];
        for (int step = 0; step < length; step++) {
            pathX[step] = buffer[2 + step * 2];
            pathY[step] = buffer[3 + step * 2];
        }
    }
}
