/*
 * Deletes a path recursively, children before their folder, because File.delete fails on a folder
 * that isn't empty.
 */
package com.ixbetro.shell.utils;

import java.io.File;

public class FileUtil {

	/** 删除文件，或删除文件夹及其中的全部文件 */
	public static void deleteFiles(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, so the loop is skipped.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
