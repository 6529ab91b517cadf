/*
 * Stand-in for the phone's sound device (com.nokia.mid.sound.Sound), which no package registry
 * serves. It keeps the data and prints one line for each play instead of making a sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_WAV = 5;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        System.out.println("Sound.play: " + data.length + " bytes, loops " + loops);
    }

    // Nothing is ever left playing.
    public int getState() {
        return SOUND_STOPPED;
    }
}
