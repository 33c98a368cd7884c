/*
 * Returns the voice folder under external storage, creating it and missing parents first.
 */
package com.ixbetro.shell.utils;

import com.ixbetro.shell.IxbetroHelper;

import java.io.File;

public class UploadUtil {

	/** 语音文件夹，以"/"结尾 */
	public static String voicePath() {
		String path = IxbetroHelper.getExtStoragePath() + "/voice/";
		new File(path).mkdirs();
		return path;
	}
}
