/*
 * Base activity for the game screen. onCreate initialises IxbetroHelper with this activity,
 * registers the named listeners the game reaches through IxbetroCom.toCall, and then starts
 * preloading and the update check, so subclasses set their channel handlers before calling
 * super.onCreate. The back key always goes to the helper's exit dialog, and a picked image returns
 * through onActivityResult and is stored in the helper as Base64.
 */
package com.ixbetro.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.ixbetro.shell.listener.impl.DeleteFilesListener;
import com.ixbetro.shell.listener.impl.GetConfigListener;
import com.ixbetro.shell.listener.impl.GetIdentityListener;
import com.ixbetro.shell.listener.impl.NetStatusListener;
import com.ixbetro.shell.listener.impl.RecorderPlayListener;
import com.ixbetro.shell.listener.impl.RecorderStartListener;
import com.ixbetro.shell.listener.impl.SelectImageListener;
import com.ixbetro.shell.listener.impl.UploadImagesListener;
import com.ixbetro.util.HttpConnection;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 游戏主界面的基类：注册游戏调用的接口，预加载，检查更新，处理退出和选图结果。
 */
public abstract class BaseActivity extends Activity {

	/** true：返回键显示默认退出对话框；false：显示定制的退出视图 */
	public boolean isShowDefaultExitView = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IxbetroHelper.init(this);

		GetConfigListener getConfigListener = new GetConfigListener();
		getConfigListener.putGameName(IxbetroHelper.getAppName(getApplicationInfo(), getPackageManager()));
		// These names are the keys the game passes to IxbetroCom.toCall; registering a name again
		// replaces the earlier listener.
		IxbetroCom.registerListener("getConfig", getConfigListener);
		IxbetroCom.registerListener("getIdentity", new GetIdentityListener());
		IxbetroCom.registerListener("netStatus", new NetStatusListener());
		IxbetroCom.registerListener("deleteFiles", new DeleteFilesListener());
		IxbetroCom.registerListener("recorderStart", new RecorderStartListener());
		IxbetroCom.registerListener("recorderPlay", new RecorderPlayListener());
		IxbetroCom.registerListener("selectImage", new SelectImageListener());
		IxbetroCom.registerListener("uploadImages", new UploadImagesListener());

		PreLoad.exe();
		IxbetroUpdate.checkUpdateServices();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IxbetroHelper.showExitDialog();
			// Returning true consumes the key, so the default back handling that finishes the
			// activity does not run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IxbetroHelper.PICK_IMAGE && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			try {
				// readAll closes the file stream; the URI's path is opened as a file path, and any
				// IOException is logged with nothing stored.
				byte[] image = HttpConnection.readAll(new FileInputStream(data.getData().getPath()));
				// NO_WRAP keeps the Base64 text on a single line, and the entry is stored under
				// the current IxbetroHelper.tag.
				IxbetroHelper.imageBase64s.put(IxbetroHelper.tag, Base64.encodeToString(image, Base64.NO_WRAP));
			} catch (IOException e) {
				Log.e("BaseActivity", "picked image not read", e);
			}
		}
	}

	/** 定制的退出视图，isShowDefaultExitView为false时显示 */
	public void showExitView() {
	}

	/** 清除登录状态 */
	public abstract void reset();
}
