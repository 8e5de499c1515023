// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound): the phone's speaker is a device,
// so this keeps whether the sound is playing and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private boolean playing;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
    }
}
