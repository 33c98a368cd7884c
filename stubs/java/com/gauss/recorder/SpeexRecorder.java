/*
 * Stand-in for the microphone recorder (a device): while recording it writes silent frames into the
 * file; a cancelled recording deletes its file. It prints the file it records into and, when the
 * recording stops, its size.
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
		long written = 0;
		try {
			System.out.println("microphone: records into " + fileName);
			FileOutputStream out = new FileOutputStream(fileName);
			while (isRecording) {
				out.write(new byte[20]);
				written += 20;
				Thread.sleep(20);
			}
			out.close();
			System.out.println("microphone: stopped " + fileName + " at " + written + " bytes"
					+ (new File(fileName).isFile() ? "" : ", cancelled and deleted"));
		} catch (IOException | InterruptedException e) {
			isRecording = false;
		}
	}
}
