/*
 * Static hub that ties the shell to one BaseActivity registered through init: later calls build
 * dialogs on it, read its package version, and forward exit, account-change and startup-step
 * events. Dialog work is posted through one shared Handler, so the dialogs are built on that
 * Handler's thread and not the caller's. The exit and forbid dialogs end with finish() followed by
 * System.exit(0). Startup steps are reported only while isStepStat is true, and the dialog, exit
 * and stat methods read the activity that init stored, so init has to run first.
 */
package com.ixbetro.shell;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.ixbetro.components.stat.StepStat;
import com.ixbetro.components.stat.StepStat.StepType;
import com.ixbetro.components.update.UpdateServiceChecker;
import com.ixbetro.shell.listener.ToCallGame;
import com.ixbetro.util.ResoureUtil;
import com.ixbetro.util.StringUtil;
import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;
import com.mofang.api.MofangAPI;

import java.util.Map;
import java.util.TreeMap;

public class IxbetroHelper {
	
	/**
	 * Set only by init. Most methods skip their work while it is null, but changeAccount and the
	 * stat calls use it without a check.
	 */
	static BaseActivity           mAcitivity      = null;
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that first
	 * loads this class, and every post in this class runs there.
	 */
	private static Handler               handler         = new Handler();
	/**
	 * The builder is cached on the first processExit call, so its text and listeners are fixed
	 * from that first activity; each show() makes a new dialog from it.
	 */
	private static AlertDialog.Builder   mAlertDialog    = null;
	public static String                 newVersion      = "";
	/**
	 * Cache for the package versionName, filled lazily by getVersion. The stat methods read this
	 * field directly, so they send an empty version until getVersion has run.
	 */
	private static String                version         = "";		
	public static  String                resVersion      = null;
	public static  boolean               isGameStat      = false;
	/**
	 * Master switch for step statistics: while it is false, none of the three stat methods reports
	 * anything.
	 */
	public static  boolean               isStepStat      = true;
	/**
	 * changeAccount reads this to decide whether the game must be told of the switch, then clears
	 * it.
	 */
	public static  boolean               isPostedData    = false;
	public  static boolean               isChangeAccount = false;
	public  static String                tag             = "1";
	public  static Map<String, String>   imageBase64s    = new TreeMap<String, String>();
	
	/**
	 * Must run before any dialog, exit or stat call, since they read the activity stored here.
	 */
	static public void init(BaseActivity act){
		mAcitivity = act;
	}
	
	static public void showForbidDialog() {
		// Shows a notice with only an OK button, which finishes the activity and ends the process.
		// Nothing is shown if no activity is registered when the posted runnable runs.
		Runnable runnable =new Runnable(){
			@Override
			public void run() {
				if (mAcitivity != null)	{
					new AlertDialog.Builder(mAcitivity).setIcon(mAcitivity.getApplicationInfo().icon)
					.setTitle(ResoureUtil.getString(IxbetroHelper.getActivity(), "tips"))
					.setMessage(ResoureUtil.getString(IxbetroHelper.getActivity(), "tooLow"))
					.setPositiveButton(ResoureUtil.getString(IxbetroHelper.getActivity(), "ok"), 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mAcitivity.finish();
								System.exit(0);
							}
						}).show();	
				}
			}
		};
		handler.post(runnable);
	}
	
	static public void showExitDialog(){
		// Defers processExit to the Handler's thread, so the dialog or exit view is built there
		// rather than on the caller's thread.
		Runnable runnable =new Runnable(){
			@Override
			public void run() {
				IxbetroHelper.processExit();
			}
		};
		handler.post(runnable);
	}

	/** 在运行环境中显示退出提示对话框 */
	static public void showExitDialog(final String title, final String msg) {
		// Unlike processExit, this builds a fresh dialog on every call with the caller's text. Its
		// No button only dismisses and does not notify the common handler of a cancel.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mAcitivity != null) {
					new AlertDialog.Builder(mAcitivity)
							.setIcon(mAcitivity.getApplicationInfo().icon)
							.setTitle(title).setMessage(msg)
							.setPositiveButton(
									ResoureUtil.getString(
											IxbetroHelper.getActivity(), "ok"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											mAcitivity.finish();
											System.exit(0);
										}
									})
							.setNegativeButton(
									ResoureUtil.getString(IxbetroHelper
											.getActivity(), "no"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		};
		handler.post(runnable);
	}
	
	public static Handler getHandler(){
		return handler;
	}
	
	public static BaseActivity getActivity(){
		return mAcitivity;
	}
	
	static public void processExit(){
		// Picks between the built-in confirm dialog and the activity's own exit view by its
		// isShowDefaultExitView flag. It shows UI directly, so it belongs on the Handler's thread,
		// as showExitDialog arranges.
		if (mAcitivity != null) {
			// 使用默认退出对话框，否则显示定制的退出视图
			if (mAcitivity.isShowDefaultExitView) {
				if (null == mAlertDialog) {
					mAlertDialog = new AlertDialog.Builder(mAcitivity)
							.setIcon(mAcitivity.getApplicationInfo().icon)
							.setTitle(ResoureUtil.getString(getActivity(), "tips"))
							.setMessage(ResoureUtil.getString(getActivity(), "sureExit"))
							.setPositiveButton(ResoureUtil.getString(getActivity(), "ok"), 
									new DialogInterface.OnClickListener(){
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	dialog.dismiss();
								        	mAcitivity.finish();
								        	System.exit(0);
								        }
							}).setNegativeButton(ResoureUtil.getString(getActivity(), "no"), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int whichButton) {
											// Tells the registered common handler that the exit
											// was cancelled; when none is set, the notice is
											// skipped.
											if (MofangAPI.getCommonHandler() != null) {
												MofangAPI.getCommonHandler().onExitCanceled(null);
											}
											dialog.dismiss();
										}
							});
				}
				
				mAlertDialog.show();
			} else {
				mAcitivity.showExitView();
			}
		}
	}
	
	/**
	 * 向主线程发消息
	 * @param event
	 * 
	 */
	public static void sendToMainThread(Runnable event) {
		// Runs the event on the Handler's thread, which is the main thread only if this class was
		// first loaded there.
		handler.post(event);
	}
	
	public static void statStepOfStartUp(StepType state) {
		// Reports a step only if it is further than the step already saved for this uuid,
		// Game_Key, QD_Key and version, so steps go out in rising order. With saved step 3, a
		// state of value 2 or 3 is dropped and one of value 4 is sent.
		if (isStepStat && StepStat.getSavedStep(mAcitivity,
				Config.instance().uuid, Config.instance()
						.Game_Key, Config.instance().QD_Key, version) < state.getValue()) {
			_statStepOfStartUp(state);
		}
	}
	
	public static void statStepOfStartUpSync(StepType state) {
		// Uses the same saved-step filter as statStepOfStartUp, but hands the report to
		// StepStat.saveSync instead of save.
		if (isStepStat && StepStat.getSavedStep(mAcitivity,
				Config.instance().uuid, Config.instance()
						.Game_Key, Config.instance().QD_Key, version) < state.getValue()) {
			StepStat.saveSync(Config.instance().Service_Url,
					mAcitivity, Config.instance().uuid, Config.instance()
							.Game_Key, Config.instance().QD_Key, version,
					state, resVersion);
		}	
	}
	
	public static void _statStepOfStartUp(StepType state) {
		// Skips the saved-step filter and reports whenever isStepStat is true. The update code
		// uses it for download success and error.
		if (isStepStat) {
			StepStat.save(Config.instance().Service_Url,
					mAcitivity, Config.instance().uuid, Config.instance()
							.Game_Key, Config.instance().QD_Key, version,
					state, resVersion);
		}
	}
	
	public static void changeAccount() {
		// Resets the activity and marks the account switch. The game is notified, and the calling
		// thread blocked, only if data has been posted; isPostedData is cleared either way.
		mAcitivity.reset();
		isChangeAccount = true;
		if (isPostedData) {
			IxbetroCom.callGameFunction(
					ToCallGame.ChangeAccount.getValue(), "");
			// 给游戏处理切换帐号留出时间(2秒)
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		isPostedData = false;
	}
	
	public static void closeService() {
		// Disconnects only in service states 3 or 1, the same pair that onReadyUpdateChecker
		// treats as ready to start the game.
		if (UpdateServiceChecker.getInstance().getServiceState() == 3
				|| UpdateServiceChecker.getInstance().getServiceState() == 1) {
			UpdateServiceChecker.getInstance().disconnect();
		}	
	}
	
	public static String getVersion() {
		// Reads versionName once and caches it. With no activity, or a missing package, it returns
		// the cached value, which starts empty.
		if (mAcitivity != null && StringUtil.isEmpty(version)) {
			try {
				version = mAcitivity.getPackageManager().getPackageInfo(
						mAcitivity.getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return version;
	}
	
	@SuppressLint("SdCardPath") public static String getExtStoragePath(){
		// The root always ends in a slash and the package name is appended with no trailing
		// separator, so an unmounted card gives "/data/data/" followed by the package name.
		return getExtStorageRootPath()+GameApplication.getContext().getPackageName();
	}
	
	@SuppressLint("SdCardPath") public static String getExtStorageRootPath(){
		 String strState = Environment.getExternalStorageState();
		 String strExt = "/data/data/";
		 // Falls back to "/data/data/" whenever external storage is not mounted.
		 if(strState.equals(Environment.MEDIA_MOUNTED)){
		 	strExt = Environment.getExternalStorageDirectory().toString()+"/";
		 }
		 
		return strExt;
	}
	
	/**
	 * 检查Manifest里是否含有key数据
	 * @param context
	 * @param key
	 * @return String
	 */
	public static String getMetaValue(Context context, String key) {
		Bundle metaData = null;
		String apiKey = null;
		// Returns null for a null context or key, an unknown package, an app with no meta-data, a
		// missing key, or a value stored under a non-String type, since Bundle.getString yields
		// null for that.
		if (context == null || key == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(key);
			}
		} catch (NameNotFoundException e) {

		}
		return apiKey;
	}
	
	public static String getAppName(ApplicationInfo ai, PackageManager packageManager)
	  {
	    return ai.loadLabel(packageManager).toString();
	  }
	
	public static void updateClient(String url, String version, boolean isSilence) {
		
	}
	
	/** 图库选取图片的requestCode */
	public static final int PICK_IMAGE = 12010;
	public static SpeexRecorder recorderInstance;
	public static SpeexPlayer speexPlayer;
}
