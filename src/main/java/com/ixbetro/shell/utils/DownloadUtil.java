/*
 * Downloads a URL into a local file on the calling thread and reports through INetListener:
 * success gets JSON holding the local path, and failed gets the URL and the exception.
 */
package com.ixbetro.shell.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DownloadUtil {

	/** 下载url到localPath；成功时回调的JSON里localName为本地文件 */
	public static void downFile(String url, String localPath, INetListener listener) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any answer other than 200 becomes an IOException and so goes to failed().
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			File file = new File(localPath);
			// Parent folders are created first; mkdirs returns false when they already exist, and
			// that result is ignored.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			listener.success(new JSONObject().put("localName", localPath).toString());
		} catch (Exception e) {
			listener.failed(url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
