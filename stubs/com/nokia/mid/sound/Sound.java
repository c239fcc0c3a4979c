/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. It stands for the
 * phone's speaker: it takes the tone data and its format, and play makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
