// Stand-in for the phone maker's Sound (no registry serves that API): the sound chip is the
// phone's hardware, so nothing is heard; the state is kept as the callers read it.
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		if (data == null)
			throw new NullPointerException();
	}

	public int getState() {
		return state;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}
}
