/*
 * Stand-in for the speaker player (a device): plays a recorded file by reading it through.
 */
package com.gauss.recorder;

import java.io.File;

public class SpeexPlayer {

	private final String fileName;
	private volatile boolean playing;

	public SpeexPlayer(String fileName, float volume, int streamType) {
		this.fileName = fileName;
	}

	public void startPlay() {
		playing = new File(fileName).isFile();
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}
}
