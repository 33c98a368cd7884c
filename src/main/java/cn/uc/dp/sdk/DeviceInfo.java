/*
 * Builds one process-wide description of the device and serializes it to JSON: identifiers,
 * channel, SDK version, creation timestamp, bound ids and a map of hardware and network metrics.
 * The constructor fills in the static build fields. parseArgsFromSDK must then be called with an
 * initialized SDK to add the device id, screen, network, telephony and channel values. toString
 * returns the JSON text, which LocalStore saves as the device record.
 */
package cn.uc.dp.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	/**
	 * Lazy holder idiom: the instance is created on the first call, and class initialization makes
	 * that creation thread-safe.
	 */
	public static DeviceInfo getInstance() {
		return SingletonHolder.instance;
	}

	private Map<String, Object> bindIds;
	private String ch;
	private String deviceId;
	private Map<String, Object> metrics;
	private String ngdid;
	private String sdkVersion;
	/**
	 * Set once in the constructor to the creation time in milliseconds. parseArgsFromSDK does not
	 * refresh it.
	 */
	private long ts;

	private DeviceInfo() {
		bindIds = new HashMap<String, Object>();
		metrics = new HashMap<String, Object>();
		sdkVersion = Constants.SDK_VERSION;
		metrics.put("brand", Build.BRAND);
		metrics.put("model", Build.MODEL);
		metrics.put("os", "android");
		metrics.put("fr", Build.VERSION.RELEASE);
		setTs(System.currentTimeMillis());
	}

	public Map<String, Object> getBindIds() {
		return bindIds;
	}

	public String getCh() {
		return ch;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public Map<String, Object> getMetrics() {
		return metrics;
	}

	public String getNgdid() {
		return ngdid;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public long getTs() {
		return ts;
	}

	/**
	 * Reads the SDK's context and channel, so SDK.initBase assigns both before calling this. It
	 * returns this so the result can be stored directly.
	 */
	public DeviceInfo parseArgsFromSDK(SDK sdk) {
		Context context = sdk.getContext();

		String deviceId = Utils.getDeviceId(context);
		// An empty id from Utils falls back to a generated pseudo id.
		if (deviceId.isEmpty()) {
			deviceId = DeviceIDGenerator.getUniquePsuedoID();
		}
		setDeviceId(deviceId);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Resolution is stored as text, for example 1080*1920.
		setMetric("res", width + "*" + height);

		setMetric("net", Utils.getNetworkType(context));

		setMetric("ip", Utils.getIPAddress(true));

		setMetric("imei", Utils.getIMEI(context));
		setMetric("imsi", Utils.getIMSI(context));
		setMetric("mac", Utils.getMACAddress(null));
		setMetric("isp", Utils.getIsp(context));

		double longitude = 0;
		double latitude = 0;
		setMetric("latitude", latitude);
		setMetric("longitude", longitude);

		setCh(sdk.getCh());

		return this;
	}

	public void setBindId(String key, Object value) {
		bindIds.put(key, value);
	}

	/**
	 * Replaces the map reference, so later setBindId calls write into the caller's map.
	 */
	public void setBindIds(Map<String, Object> bindIds) {
		this.bindIds = bindIds;
	}

	public void setCh(String ch) {
		this.ch = ch;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setMetric(String key, Object value) {
		metrics.put(key, value);
	}

	public void setMetrics(Map<String, Object> metrics) {
		this.metrics = metrics;
	}

	public void setNgdid(String ngdid) {
		// A null is stored as an empty string, so the JSON always has a string for ngdid.
		this.ngdid = ngdid == null ? "" : ngdid;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("ts", getTs());
			json.put("deviceId", getDeviceId());
			json.put("ngdid", getNgdid());
			json.put("ch", getCh());
			json.put("sdkVersion", getSdkVersion());
			// new JSONObject(map) copies the entries present at this moment.
			json.put("bindIds", new JSONObject(bindIds));
			json.put("metrics", new JSONObject(metrics));
		} catch (JSONException e) {
			Logger.error("Cannot translate to JSON", e);
		}

		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	private static class SingletonHolder {
		static final DeviceInfo instance = new DeviceInfo();
	}
}
