/*
 * Launches the image picker for a PICK_IMAGE result, with the simpleImage folder under external
 * storage left out of its search. The argument is stored in IxbetroHelper.tag before launching.
 */
package com.ixbetro.shell.listener.impl;

import android.content.Intent;

import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;
import com.zhy.imageloader.SelectImagesActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectImageListener implements IToCallListener {

	@Override
	public String toCall(String arg) {
		Intent intent = new Intent(IxbetroHelper.getActivity(),SelectImagesActivity.class);
		// This is the same folder DeleteFilesListener clears when given no paths.
		String[] unSearchStr = new String[]{IxbetroHelper.getExtStoragePath()+"/simpleImage"};
		ArrayList<String> unSearchFolders = new ArrayList<String>(
				Arrays.asList(unSearchStr));
		intent.putStringArrayListExtra("UNSEARCH_FOLDERS", unSearchFolders);
		IxbetroHelper.tag = arg;
		IxbetroHelper.getActivity().startActivityForResult(intent, IxbetroHelper.PICK_IMAGE);
		return "";
	}
}
