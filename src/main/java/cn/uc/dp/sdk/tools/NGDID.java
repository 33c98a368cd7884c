/*
 * Fetches this device's NGDID from the ID service on a background thread and stores it in the
 * device info. getInstance builds the singleton and starts its thread on the first call only, so
 * the request is made at most once per process. A failed request is logged and not retried.
 */
package cn.uc.dp.sdk.tools;

import cn.uc.dp.sdk.Constants;
import cn.uc.dp.sdk.DeviceInfo;
import cn.uc.dp.sdk.Logger;
import cn.uc.dp.sdk.SDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 向ID服务查询本设备的NGDID（在后台，只查一次），写入设备信息
 */
public class NGDID implements Runnable {

	private static NGDID instance;

	public static synchronized NGDID getInstance(SDK sdk) {
		if (instance == null) {
			instance = new NGDID(sdk);
			new Thread(instance).start();
		}
		return instance;
	}

	private final SDK sdk;

	private NGDID(SDK sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			DeviceInfo deviceInfo = sdk.getDeviceInfo();
			// The GET URL is NGDID_URL + "/ngdid?key=…&deviceId=…", with both values URL-encoded
			// as UTF-8; a null device id makes encode throw, and that is logged below.
			URL url = new URL(Constants.NGDID_URL + "/ngdid?key="
					+ URLEncoder.encode(Constants.NGDID_WSG_KEY, "UTF-8") + "&deviceId="
					+ URLEncoder.encode(deviceInfo.getDeviceId(), "UTF-8"));
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.warn("NGDID response " + connection.getResponseCode());
				return;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// The body must be a JSON object with a string "ngdid"; a missing field throws before
			// setNgdid, so the device info stays unchanged, and updateDeviceInfo then hands the
			// changed info back to the SDK.
			deviceInfo.setNgdid(new JSONObject(out.toString("UTF-8")).getString("ngdid"));
			sdk.updateDeviceInfo(deviceInfo);
			Logger.info("NGDID " + deviceInfo.getNgdid());
		} catch (Exception e) {
			Logger.error("NGDID request failed", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
