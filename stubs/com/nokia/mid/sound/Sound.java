package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's Sound, which no registry serves. It keeps the tone data and
 * whether it is playing or stopped, and makes no noise.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 1;

    private static final int SOUND_STOPPED = 0;

    private byte[] data;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
