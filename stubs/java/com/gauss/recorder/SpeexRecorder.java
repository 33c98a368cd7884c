/*
 * Stand-in for the microphone recorder (a device): while recording it writes silent frames into the
 * file; a cancelled recording deletes its file.
 */
package com.gauss.recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SpeexRecorder implements Runnable {

	private final String fileName;
	private volatile boolean isRecording;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	public void setRecording(boolean isRecording, boolean isCancel) {
		this.isRecording = isRecording;
		if (isCancel) {
			new File(fileName).delete();
		}
	}

	@Override
	public void run() {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			while (isRecording) {
				out.write(new byte[20]);
				Thread.sleep(20);
			}
			out.close();
		} catch (IOException | InterruptedException e) {
			isRecording = false;
		}
	}
}
