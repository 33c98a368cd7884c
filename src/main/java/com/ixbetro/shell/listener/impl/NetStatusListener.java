/*
 * Reports the active network type as a string code: "1" when there is no active network, "2" for
 * Wi-Fi, and "3" for anything else.
 */
package com.ixbetro.shell.listener.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixbetro.shell.GameApplication;
import com.ixbetro.shell.listener.IToCallListener;

public class NetStatusListener implements IToCallListener {

	@Override
	public String toCall(String param) {
		// 1:无链接  2:wifi   3:其他网络
		String type = "";
		ConnectivityManager cm = (ConnectivityManager) GameApplication
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			type = "1";
		} else {
			switch (info.getType()){
			case ConnectivityManager.TYPE_WIFI:
				type = "2";
				break;
			// Mobile falls through to default, so every type other than Wi-Fi reports "3".
			case ConnectivityManager.TYPE_MOBILE:
			default:
				type = "3";
				break;
			}
		}
		return type;
	}

}
