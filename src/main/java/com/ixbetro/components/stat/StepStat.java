/*
 * Reports launch steps to a statistics server as a form POST and, once the server answers 200,
 * remembers the highest step reached in SharedPreferences. Each record is keyed by uuid, gameKey,
 * qdKey and version. save runs saveSync on a new thread, while saveSync blocks its caller because
 * the request runs synchronously.
 */
package com.ixbetro.components.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixbetro.util.HttpConnection;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 启动步骤统计：上报步骤，统计服务器收到后保存到本地
 */
public class StepStat {

	/** 启动步骤，按启动顺序 */
	public enum StepType {
		APKDownloadError(1),
		APKDownloadSuccess(2),
		SelectServer(3),
		BridgeLogin(4),
		BridgeLoginSuccess(5);

		/**
		 * The numbers rise in launch order, and saveSync compares them to decide whether a
		 * reported step is further along than the stored one.
		 */
		private final int value;

		StepType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private static final String PREFS = "StepStat";

	private static String key(String uuid, String gameKey, String qdKey, String version) {
		// Example: uuid "u", gameKey "g", qdKey "q" and version "1" give the key "u_g_q_1".
		return uuid + "_" + gameKey + "_" + qdKey + "_" + version;
	}

	/** 已保存的步骤，没有时为0 */
	public static int getSavedStep(Context context, String uuid, String gameKey,
			String qdKey, String version) {
		// 0 is below every step value, so a key with nothing stored accepts any step.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getInt(key(uuid, gameKey, qdKey, version), 0);
	}

	/** 在后台上报 */
	public static void save(final String url, final Context context, final String uuid,
			final String gameKey, final String qdKey, final String version,
			final StepType step, final String resVersion) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveSync(url, context, uuid, gameKey, qdKey, version, step, resVersion);
			}
		}).start();
	}

	/** 在当前线程上报 */
	public static void saveSync(String url, final Context context, final String uuid,
			final String gameKey, final String qdKey, final String version,
			final StepType step, String resVersion) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", uuid));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("qdKey", qdKey));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("step", String.valueOf(step.getValue())));
		params.add(new BasicNameValuePair("resVersion", resVersion));
		// exec(false) runs the request on this thread, so the callback has finished before
		// saveSync returns.
		HttpConnection.create(url, params, new HttpConnection.CallbackListener() {
			@Override
			public void callBack(int responseCode, String responseBody) {
				// The stored step only rises: with 4 saved, an accepted report of step 2 leaves 4,
				// while step 5 replaces it. Non-200 answers, including -1 for a request that
				// failed, store nothing.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e("StepStat", "step " + step + " not taken: " + responseCode);
				} else if (getSavedStep(context, uuid, gameKey, qdKey, version) < step.getValue()) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
					prefs.edit().putInt(key(uuid, gameKey, qdKey, version), step.getValue()).commit();
				}
			}
		}).exec(false);
	}
}
