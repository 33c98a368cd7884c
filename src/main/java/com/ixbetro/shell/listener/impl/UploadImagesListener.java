/*
 * Uploads every stored base64 image and reports the URLs, joined with semicolons, to the game
 * through UpLoadPicfinish.
 */
package com.ixbetro.shell.listener.impl;

import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;
import com.ixbetro.shell.listener.ToCallGame;
import android.util.Log;
import com.ixbetro.shell.utils.UploadFileUtil;
import com.ixbetro.util.StringUtil;

/**
 * 上传图片
 */
public class UploadImagesListener implements IToCallListener {

	@Override
	public String toCall(String param) {
		String fileUrl = "";
		for (String fileBase64 : IxbetroHelper.imageBase64s.values()) {
			String url = UploadFileUtil.uploadImageBase64(fileBase64);
			Log.e("FileUtil", url);
			// The first empty URL sends "error" and stops; images already uploaded are not
			// reported, and the map is not cleared.
			if (!StringUtil.isEmpty(url)) {
				fileUrl += url + ";";
			} else {
				IxbetroCom.callGameFunction(ToCallGame.UpLoadPicfinish, "error");
				return "";
			}
		}
		// The trailing semicolon is dropped, e.g. "a;b;" becomes "a;b"; with no stored images
		// nothing is sent and the map is left as is.
		fileUrl = StringUtil.isEmpty(fileUrl) ? fileUrl : fileUrl.substring(0,
				fileUrl.length() - 1);
		if (!StringUtil.isEmpty(fileUrl)) {
			IxbetroCom.callGameFunction(ToCallGame.UpLoadPicfinish, fileUrl);
			IxbetroHelper.imageBase64s.clear();
		} 
		return "";
	}
}
