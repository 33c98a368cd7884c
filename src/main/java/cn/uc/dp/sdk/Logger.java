/*
 * Writes SDK log lines to the Android log under the SDK tag, each prefixed with the calling
 * thread's id. Every method checks the logEnabled flag, which SDK.setLoggerEnabled sets.
 */
package cn.uc.dp.sdk;

import android.util.Log;

public class Logger {
	static boolean logEnabled = true;

	public static void debug(String message) {
		if (logEnabled) {
			Log.d(Constants.SDK_TAG, "[" + Thread.currentThread().getId() + "] " + message);
		}
	}

	/**
	 * Only the message is logged. The throwable is not passed to Log.e, so no stack trace appears.
	 */
	public static void error(String message, Throwable throwable) {
		if (logEnabled ) {
			Log.e(Constants.SDK_TAG, "[" + Thread.currentThread().getId() + "] " + message);
		}
	}

	public static void info(String message) {
		if (logEnabled ) {
			Log.i(Constants.SDK_TAG, "[" + Thread.currentThread().getId() + "] " + message);
		}
	}

	public static void warn(String message) {
		if (logEnabled ) {
			Log.w(Constants.SDK_TAG, "[" + Thread.currentThread().getId() + "] " + message);
		}
	}
}
