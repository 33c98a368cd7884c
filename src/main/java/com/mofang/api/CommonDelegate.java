/*
 * Shell services for channel code: showToast posts the Toast to the main thread, where Toasts must
 * be made, and hideWaitView calls the game's HideWaitView Lua function with an empty argument.
 */
package com.mofang.api;

import android.widget.Toast;

import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.ToCallGame;

/**
 * 通用委托：提示和等待界面
 */
public class CommonDelegate {

	/** 在主线程显示提示 */
	public void showToast(final String text, final int duration) {
		IxbetroHelper.sendToMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(IxbetroHelper.getActivity(), text, duration).show();
			}
		});
	}

	public void hideWaitView() {
		IxbetroCom.callGameFunction(ToCallGame.HideWaitView, "");
	}
}
