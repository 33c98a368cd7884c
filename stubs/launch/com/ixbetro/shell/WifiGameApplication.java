/*
 * Stand-in for the device's set-up (not the app's code): a Wi-Fi network, mounted storage and the servers up.
 */
package com.ixbetro.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServers;

/**
 * The app as on a device on Wi-Fi, with its storage mounted: Robolectric's default network has no type name, which a device's
 * always has and Utils.getNetworkType reads at start-up. The stand-in servers are up before the app
 * starts, as a device finds its servers. The start command and the tests both run on it.
 */
public class WifiGameApplication extends GameApplication {

	@Override
	public void onCreate() {
		try {
			StandInServers.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
