/*
 * Deletes files at each pipe-separated path, defaulting to the simpleImage folder under external
 * storage when the argument is empty.
 */
package com.ixbetro.shell.listener.impl;

import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;
import com.ixbetro.shell.utils.FileUtil;
import com.ixbetro.util.StringUtil;

/**
 * 删除文件
 * 
 */
public class DeleteFilesListener implements IToCallListener {

	@Override
	public String toCall(String paths) {

		if (StringUtil.isEmpty(paths)) {
			paths = IxbetroHelper.getExtStoragePath() + "/simpleImage/";
		}
		// The pipe is escaped because split takes a regex, and a bare pipe would split between
		// every character.
		String[] pathArray = paths.split("\\|");

		for (int i = 0; i < pathArray.length; i++) {
			FileUtil.deleteFiles(pathArray[i]);
		}

		return "";
	}
}
