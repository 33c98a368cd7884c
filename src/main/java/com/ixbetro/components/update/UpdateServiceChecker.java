/*
 * Downloads an update package on a background thread, checks its MD5, and tells registered
 * listeners about state and progress. State and progress live in volatile fields read by the
 * getters, and every listener reply is posted to the main looper, so callbacks run on the main
 * thread even when the download thread triggers them. connect should come first because the
 * package location may need its context. State goes from IDLE to DOWNLOADING at beginDownload,
 * then to DONE or FAILED.
 */
package com.ixbetro.components.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 更新服务：在后台下载安装包并校验md5，状态变化时在主线程回复
 */
public class UpdateServiceChecker {

	public interface Listenner {
		void onReply();
	}

	public static final int STATE_IDLE = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_FAILED = 3;
	public static final int STATE_DONE = 4;

	private static final UpdateServiceChecker instance = new UpdateServiceChecker();

	public static UpdateServiceChecker getInstance() {
		return instance;
	}

	/**
	 * Posting through this handler is how replies from the download thread reach the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private volatile int serviceState = STATE_IDLE;
	private volatile int downloadProgress = 0;
	private Listenner stateListener;
	private Listenner progressListener;
	private Listenner doneListener;

	/**
	 * A null listener is skipped, so listeners that are unset or cleared by disconnect get
	 * nothing.
	 */
	private void reply(final Listenner listener) {
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReply();
				}
			});
		}
	}

	public void connect(Context context, Listenner listener) {
		this.context = context;
		reply(listener);
	}

	/**
	 * Only the listeners are cleared; the context, state and progress stay, and a running download
	 * carries on.
	 */
	public void disconnect() {
		stateListener = null;
		progressListener = null;
		doneListener = null;
	}

	/** 回复当前状态，之后每次状态变化时回复；null不再回复 */
	public void checkServiceState(Listenner listener) {
		stateListener = listener;
		reply(listener);
	}

	/**
	 * Unlike checkServiceState, this stores the listeners without replying at once; progress fires
	 * on each change of percent, and done fires after a verified download.
	 */
	public void checkDownloadProgress(Listenner progress, Listenner done) {
		progressListener = progress;
		doneListener = done;
	}

	/** 1 空闲, 2 下载中, 3 失败, 4 完成 */
	public int getServiceState() {
		return serviceState;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	private void setServiceState(int state) {
		serviceState = state;
		reply(stateListener);
	}

	/** 安装包的位置，与IxbetroUpdate.installApk()打开的相同 */
	private File apkFile() {
		// With external storage unmounted the file goes to the app's private files directory,
		// which needs the context stored by connect.
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? Environment.getExternalStorageDirectory() : context.getFilesDir();
		return new File(dir, "rxxt_install.apk");
	}

	public void beginDownload(final String url, final String md5, String type,
			String responseName, String fileName, Listenner listener) {
		// download() replies only when the percent differs from this field, so it must start from
		// 0 for each download.
		downloadProgress = 0;
		setServiceState(STATE_DOWNLOADING);
		reply(listener);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					// Any exception, such as a non-200 answer or an I/O error, counts as a
					// failure, the same as an MD5 mismatch.
					ok = download(url, md5);
				} catch (Exception e) {
					Log.e("UpdateServiceChecker", "download failed: " + url, e);
				}
				if (ok) {
					// The state reply is posted before the done reply, so on the main thread the
					// state listener sees DONE first.
					setServiceState(STATE_DONE);
					reply(doneListener);
				} else {
					setServiceState(STATE_FAILED);
				}
			}
		}).start();
	}

	private boolean download(String url, String md5) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length.
			long total = conn.getContentLengthLong();
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apkFile());
			byte[] buf = new byte[8192];
			long read = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				digest.update(buf, 0, n);
				read += n;
				// Example: with a total of 20000 bytes, 8192 read gives 40 and 16384 read gives
				// 81. With no known length the value stays 0, equal to the reset value, so no
				// progress reply is sent.
				int progress = total > 0 ? (int) (read * 100 / total) : 0;
				if (progress != downloadProgress) {
					downloadProgress = progress;
					reply(progressListener);
				}
			}
			out.close();
			in.close();
			// %032x pads the digest with leading zeros to 32 hex digits, which BigInteger would
			// otherwise drop; the comparison ignores case, and a null md5 gives false.
			String actual = String.format("%032x", new BigInteger(1, digest.digest()));
			return actual.equalsIgnoreCase(md5);
		} finally {
			conn.disconnect();
		}
	}
}
