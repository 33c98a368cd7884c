/*
 * Posts a Base64 image to the UploadImageUrl from Config and returns the trimmed response body as
 * the image URL.
 */
package com.ixbetro.shell.utils;

import com.ixbetro.shell.Config;
import com.ixbetro.util.HttpConnection;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UploadFileUtil {

	/** 上传Base64图片；返回服务器给出的url，失败时返回"" */
	public static String uploadImageBase64(String imageBase64) {
		// A one-element array lets the callback set the result; exec(false) runs the request on
		// this thread, so the result is set before the return.
		final String[] url = { "" };
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("image", imageBase64));
		HttpConnection.create(Config.instance().getString("UploadImageUrl", ""), params,
				new HttpConnection.CallbackListener() {
					@Override
					public void callBack(int responseCode, String responseBody) {
						if (responseCode == HttpURLConnection.HTTP_OK && responseBody != null) {
							url[0] = responseBody.trim();
						}
					}
				}).exec(false);
		// Any answer other than 200, or a failed request, leaves "". An empty UploadImageUrl makes
		// new URL throw MalformedURLException, which is an IOException, so it also gives "".
		return url[0];
	}
}
