/*
 * Downloads a voice clip named by the "server" field of a JSON argument into the local voice
 * folder, then plays it. The name must first resolve inside that folder. If it does not, and also
 * when the download or the result parse fails, the game gets DownloadRecorderFailed. The download
 * runs on a new thread. On success, the shared player in IxbetroHelper is stopped, and a new one
 * is built and started on a ThreadMgr task.
 */
package com.ixbetro.shell.listener.impl;

import android.media.AudioTrack;

import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;
import com.ixbetro.shell.listener.ToCallGame;
import com.ixbetro.shell.utils.DownloadUtil;
import com.ixbetro.shell.utils.INetListener;
import android.util.Log;
import com.ixbetro.shell.utils.ThreadMgr;
import com.ixbetro.shell.utils.UploadUtil;
import com.gauss.recorder.SpeexPlayer;
import com.mofang.api.MofangAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class RecorderPlayListener implements IToCallListener {

	@Override
	public String toCall(String arg) {

		try {
			JSONObject json = new JSONObject(arg);
			final String server = json.optString("server");
			// The same name is appended to both the download URL and the local path, so it is
			// checked before use.
			if (!isInsideVoicePath(server)) {
				IxbetroCom.callGameFunction(ToCallGame.DownloadRecorderFailed, "");
				return "";
			}
			new Thread(new Runnable() {
				public void run() {
					DownloadUtil.downFile(
							MofangAPI.getLoginDelegate()
									.getServerByKey("voiceDownUrl").trim()
									+ server, UploadUtil.voicePath()
									+ server, listener);
				}
			}).start();
		} catch (JSONException e1) {
			// A malformed argument only prints a stack trace; the game is not notified.
			e1.printStackTrace();
		}
		return "";
	}

	/**
	 * Canonical paths resolve "..", so a name like "../x" lands outside the base and returns
	 * false. A separator is added to base so a sibling such as "voice2/a" does not match the
	 * prefix "voice".
	 */
	private static boolean isInsideVoicePath(String name) {
		try {
			String basePath = UploadUtil.voicePath();
			String base = new File(basePath).getCanonicalPath();
			String target = new File(basePath + name).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public INetListener listener = new INetListener() {

		@Override
		public void failed(String url, Throwable throwable) {
			Log.e("INetListener", throwable.getMessage());
			IxbetroCom.callGameFunction(ToCallGame.DownloadRecorderFailed, "");
		}

		@Override
		public void success(String result) {

			try {
				final JSONObject json = new JSONObject(result);

				if (IxbetroHelper.speexPlayer != null) {
					// 关闭原先播放中的
					IxbetroHelper.speexPlayer.stop();
				}

				ThreadMgr.sumbitOneTask(new Runnable() {
					@Override
					public void run() {
						// 播放现在的
						float volume = AudioTrack.getMaxVolume();
						// The file to play comes from localName in the download result; the volume
						// is the track maximum.
						IxbetroHelper.speexPlayer = new SpeexPlayer(json
								.optString("localName"), volume, 3);
						IxbetroHelper.speexPlayer.startPlay();
					}
				});
			} catch (JSONException e) {
				failed(result, e);
			}
		}
	};
}
