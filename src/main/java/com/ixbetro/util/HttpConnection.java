/*
 * Builds one HTTP request from a URL, optional form parameters and headers, and hands the status
 * code and body text to a CallbackListener. exec(true) runs it on a new thread and exec(false) on
 * the caller's; either way the callback runs on that same thread after the connection is closed.
 * An IOException gives the callback -1 and a null body.
 */
package com.ixbetro.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.NameValuePair;

/**
 * HTTP请求：无参数时GET，有参数时表单POST；异步时在自己的线程里执行并回调。
 */
public class HttpConnection implements Runnable {

	public interface CallbackListener {
		void callBack(int responseCode, String responseBody);
	}

	public static HttpConnection create(String url, CallbackListener listener) {
		return new HttpConnection(url, null, listener);
	}

	public static HttpConnection create(String url, List<NameValuePair> params,
			CallbackListener listener) {
		return new HttpConnection(url, params, listener);
	}

	private final String url;
	private final List<NameValuePair> params;
	private final CallbackListener listener;
	/**
	 * The default is an empty map; setHeaders replaces it rather than merging, and since run reads
	 * it, it must be set before exec.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private HttpConnection(String url, List<NameValuePair> params,
			CallbackListener listener) {
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void exec(boolean async) {
		if (async) {
			new Thread(this).start();
		} else {
			run();
		}
	}

	@Override
	public void run() {
		int code = -1;
		String body = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Caller headers go first, so for a POST the form Content-Type set below overrides a
			// caller's Content-Type.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (params != null) {
				StringBuilder form = new StringBuilder();
				for (NameValuePair pair : params) {
					if (form.length() > 0) {
						form.append('&');
					}
					// Names and values are URL-encoded as UTF-8 and joined with '&', and a null
					// value is sent as an empty one; for example, a=1 and b="x y" give
					// "a=1&b=x+y".
					form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			code = conn.getResponseCode();
			// Codes 400 and above are read from the error stream so the callback still gets the
			// server's error body; getErrorStream can return null, which leaves body null.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				String encoding = conn.getContentEncoding();
				// The body is unpacked when the server marks it gzip or deflate, before it is read
				// as UTF-8.
				if ("gzip".equalsIgnoreCase(encoding)) {
					in = new GZIPInputStream(in);
				} else if ("deflate".equalsIgnoreCase(encoding)) {
					in = new InflaterInputStream(in);
				}
				body = new String(readAll(in), "UTF-8");
			}
		} catch (IOException e) {
			Log.e("HttpConnection", "request failed: " + url, e);
			// An IOException at any step, even after the status was read, resets both values, so
			// the callback sees -1 and null instead of a partial result.
			code = -1;
			body = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		listener.callBack(code, body);
	}

	/** 读出流的全部字节并关闭流 */
	public static byte[] readAll(InputStream in) throws IOException {
		// Reads in 4096-byte chunks until read returns -1, then closes the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
