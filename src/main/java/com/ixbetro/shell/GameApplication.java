/*
 * Keeps the application context in a static field and starts the analytics SDK with settings from
 * Config.
 */
package com.ixbetro.shell;

import android.app.Application;
import android.content.Context;

import cn.uc.dp.sdk.Constants.Mode;
import cn.uc.dp.sdk.SDK;

public class GameApplication extends Application {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before Config.instance() because that constructor reads getContext(); the
		// reverse order would hand it null.
		context = getApplicationContext();
		Config config = Config.instance();
		// DPMode must exactly name a Mode constant, since Mode.valueOf throws otherwise; it
		// defaults to TEST.
		SDK.getInstance().init(this, getPackageName(), config.getString("DPToken", ""),
				config.QD_Key, Mode.valueOf(config.getString("DPMode", "TEST")));
	}
}
