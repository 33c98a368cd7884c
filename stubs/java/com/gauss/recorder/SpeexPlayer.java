/*
 * Stand-in for the speaker player (a device): plays a recorded file by reading it through, and prints
 * what it plays.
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
		System.out.println("speaker: " + (playing ? "plays " : "finds no ") + fileName + " (" + new File(fileName).length() + " bytes)");
	}

	public void stop() {
		playing = false;
		System.out.println("speaker: stops " + fileName);
	}

	public boolean isPlaying() {
		return playing;
	}
}
