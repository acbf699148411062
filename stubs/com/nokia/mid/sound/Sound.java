package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API's Sound, which no registry serves: it keeps the tone it was
 * given and whether it plays, and makes no sound.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int format) {
        this.data = data;
    }

    /**
     * Ignores the loop count the Nokia Sound repeats by.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
