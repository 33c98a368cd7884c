/*
 * Reads the last known location once, when the singleton is first built, and writes its latitude
 * and longitude into the SDK's device info as metrics. Nothing is written without fine or coarse
 * location permission, or when no enabled provider has a fix.
 */
package cn.uc.dp.sdk.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import cn.uc.dp.sdk.DeviceInfo;
import cn.uc.dp.sdk.Logger;
import cn.uc.dp.sdk.SDK;

/**
 * 有定位权限时，把最近一次的位置写入设备信息
 */
public class MyLocation {

	private static MyLocation instance;

	/**
	 * All the work happens in the constructor, so only the first call reads the location; later
	 * calls return the same instance and read nothing.
	 */
	public static synchronized MyLocation getInstance(SDK sdk) {
		if (instance == null) {
			instance = new MyLocation(sdk);
		}
		return instance;
	}

	private MyLocation(SDK sdk) {
		Context context = sdk.getContext();
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Logger.info("no location permission");
			return;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Providers are tried in the order getProviders returns them and the first non-null fix
		// wins; passing true limits the list to enabled providers.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null) {
				DeviceInfo deviceInfo = sdk.getDeviceInfo();
				deviceInfo.setMetric("latitude", location.getLatitude());
				deviceInfo.setMetric("longitude", location.getLongitude());
				return;
			}
		}
	}
}
