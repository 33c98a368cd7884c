/*
 * Drives the APK update through the UpdateServiceChecker singleton and reports each stage to the
 * game through IxbetroCom.callGameFunction. checkUpdateServices connects and queries the service
 * state; onReadyUpdateChecker then either starts the game or reopens the download dialog.
 * beginUpdate starts a new download. registerListener hooks the progress, completion and error
 * callbacks, and installApk launches the installer on the downloaded file.
 */
package com.ixbetro.shell;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ixbetro.components.stat.StepStat;
import com.ixbetro.components.update.UpdateServiceChecker;
import com.ixbetro.shell.listener.ToCallGame;
import com.ixbetro.util.ResoureUtil;

import java.io.File;

/**
 * 实现游戏自动更新接口
 *
 */
public class IxbetroUpdate {
	
	// 下载进度
	private static DownloadListener downloadListener = new DownloadListener();
	
	/**
	 * 开始更新
	 * 
	 */
	
	public static void beginUpdate(String url, String md5) {
		String responseName = IxbetroHelper.getActivity().getClass().getName();
		// Takes the text after the last slash, so ".../pkg/game.apk" gives "game.apk". With no
		// slash, lastIndexOf returns -1 and the whole URL is used.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		try {
			UpdateServiceChecker.getInstance().beginDownload(url, md5,
					"update", responseName, fileName,
					new UpdateServiceChecker.Listenner() {

						@Override
						public void onReply() {
							IxbetroCom.callGameFunction(ToCallGame.ShowDownloadDlg.getValue(), "0");
						}
					});
			// Progress and error reporting are hooked only after the download request has been
			// made.
			registerListener();
		} catch (Exception e) {
			// Failures are logged and told to the game as a download error.
			Log.i("IxbetroUpdate", "beginUpdate() :+"+ url, e);
			onDownloadError();
		}
	}
	
	private static boolean checkSDCard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 加载更新服务
	 * 
	 */
	public static void checkUpdateServices() {
		UpdateServiceChecker.getInstance().connect(GameApplication.getContext(), new UpdateServiceChecker.Listenner() {
			@Override
			public void onReply() {
				// The state is queried only after connect replies. The second checkServiceState,
				// with no listener, runs before onReadyUpdateChecker reads the state.
				UpdateServiceChecker.getInstance().checkServiceState(new UpdateServiceChecker.Listenner() {
					@Override
					public void onReply() {
						UpdateServiceChecker.getInstance().checkServiceState(null);
						onReadyUpdateChecker();
					}
				});
			}
		});
	}
	
	static void onReadyUpdateChecker() {
		// States 3 and 1 send the game straight to StartUp. Any other state re-attaches the
		// listeners and opens the download dialog at the current progress.
		if (UpdateServiceChecker.getInstance().getServiceState() == 3
				|| UpdateServiceChecker.getInstance().getServiceState() == 1) {
			IxbetroCom.callGameFunction(ToCallGame.StartUp.getValue(), "");
		} else {
			registerListener();
			IxbetroCom.callGameFunction(ToCallGame.ShowDownloadDlg.getValue(), String.valueOf(UpdateServiceChecker.getInstance().getDownloadProgress()));
		}
	}
	
	private static void registerListener() {
		UpdateServiceChecker.getInstance().checkDownloadProgress(downloadListener,
				new UpdateServiceChecker.Listenner() {

					@Override
					public void onReply() {
						// Records the success step with no saved-step filter.
						IxbetroHelper._statStepOfStartUp(StepStat.StepType.APKDownloadSuccess);
					}
				});
		UpdateServiceChecker.getInstance().checkServiceState(
				new UpdateServiceChecker.Listenner() {
					@Override
					public void onReply() {
						// Only state 3 is reported as a failed download here.
						if (UpdateServiceChecker.getInstance().getServiceState() == 3) {
							onDownloadError();
						}
					}
				});
	}
	
	private static void onDownloadError() {
		// Both beginUpdate's catch and the state-3 check end here: a short toast, a notice to the
		// game, and the error step.
		Toast.makeText(
				IxbetroHelper.getActivity(),
				ResoureUtil.getString(IxbetroHelper.getActivity(),
						"downloadError"), Toast.LENGTH_SHORT).show();
		IxbetroCom.callGameFunction(
				ToCallGame.DownloadError.getValue(), "");
		IxbetroHelper._statStepOfStartUp(StepStat.StepType.APKDownloadError);
	}
	
	/**
	 * 安装更新包
	 * 
	 */
	public static void installApk() {
		
		File dir = null;
		File apkName = null;

		// Uses the app's private files directory when external storage is not mounted. The name is
		// fixed, so the package must already sit in that directory under that name.
		if (!checkSDCard()) {
			dir = IxbetroHelper.getActivity().getFilesDir();
		} else {
			dir = Environment.getExternalStorageDirectory();
		}
		apkName = new File(dir, "rxxt_install.apk");
		
		
		if (apkName != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the installer activity start in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkName),
					"application/vnd.android.package-archive");
			IxbetroHelper.getActivity().startActivity(intent);
		}

	}
	
	static class DownloadListener implements
			UpdateServiceChecker.Listenner {

		@Override
		public void onReply() {
			IxbetroCom.callGameFunction(
					ToCallGame.UpdateProgress.getValue(),
					String.valueOf(UpdateServiceChecker.getInstance()
							.getDownloadProgress()));
		}

	}
}
