/*
 * Fetches the server list and then the matching list.json in a two-step asynchronous chain started
 * by exe, keeping both responses and the chosen server id in static fields. requestServerList's
 * callback picks the server with the stored default id, or else the first entry, and only then
 * requests list.json from that server's resUrl. Until those callbacks finish, the getters return
 * empty strings. A failed first fetch is retried once against the backup URL.
 */
package com.ixbetro.shell;

import android.content.Context;
import android.content.SharedPreferences;

import android.util.Log;
import com.ixbetro.util.HttpConnection;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         预加载中心：下载服务器列表和List.json。
 */
public final class PreLoad {
	private static String _serverList = ""; 
	private static String _listJson = "";
	private static String _serverId = "";

	/**
	 * 执行预加载 
	 * 
	 */
	public static void exe() {
		Log.i("PreLoad", "exe ...BEGIN");
		
		// With no LoginSettingUrl set, the request URL is just the timestamp query.
		String loginSettingUrl = Config.instance().getString("LoginSettingUrl", "");
		requestServerList(loginSettingUrl);
	}
	
	/**
	 * 获取服务器列表
	 * @return
	 */
	public static String getServerList() {
		return _serverList;
	}
	
	/**
	 * 获取List.json
	 * @return
	 */
	public static String getListJson() {
		return _listJson;
	}
	
	/**
	 * 获取默认服务器Id
	 * @return
	 */
	private static int getDefServerId() {
		SharedPreferences cont = IxbetroHelper.getActivity().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// Falls back to "0" when no id has been saved. A stored value that isn't a whole number
		// makes Integer.parseInt throw.
		String defServerId = cont.getString("defServerId", "0");
		Log.i("PreLoad", "getDefServerId defServerId="
						+ defServerId);

		return Integer.parseInt(defServerId); 
	}
	
	/**
	 * 获取资源URL和ServerId
	 * @param serverList 服务器列表的内容
	 * @param serverId 服务器Id
	 * @return
	 */
	private static String getListJsonUrl(String serverList, int serverId) {
		String ret = null;
		try {
			JSONObject list_json = new JSONObject(serverList);

			JSONArray serversList = list_json
					.getJSONArray("serversList");

			// Example: with entries {id 5, resUrl A} and {id 7, resUrl B}, id 7 returns B and sets
			// _serverId to "7". Id 9 matches nothing, so it returns the first entry's A with
			// _serverId "5". An empty array returns null and leaves _serverId unchanged.
			for (int i = 0; i < serversList.length(); i++) {
				JSONObject server = serversList.getJSONObject(i);
				int sid = server.getInt("id");
				if (sid == serverId) {
					ret = server.getString("resUrl");
					_serverId = String.valueOf(sid);
					Log.i("PreLoad",
							"resUrl=" + ret);
					return ret;
				} else {
					if (0 == i) { //若找不到指定的服务器ID的话，则默认以第一个的资源下载地址为准
						_serverId = String.valueOf(sid);
						ret = server.getString("resUrl");
					}
				}
			}
		} catch (JSONException e) {
			// Malformed JSON, a missing key or a wrong type anywhere ends in null, even if the
			// first entry had already been picked.
			e.printStackTrace();
			ret = null;
			Log.e("PreLoad",
					"getListJsonUrl Error! serverId=" + serverId, e);
		}
		Log.i("PreLoad", "resUrl=" + ret);
		return ret;
	}
	
	/**
	 * 获取资源地址所属服务器的ServerId
	 * @return
	 */
	public static String getResUrlServerId() {
		return _serverId;
	}
	
	/**
	 * 根据List.json下载地址下载对应的内容
	 * @param url List.json地址
	 */
	private static void requestListJson(String url) {
		Log.i("PreLoad", "requestListJson ...BEGIN url="
						+ url);
		// The millisecond timestamp makes each request URL distinct, so a cached copy isn't
		// reused. A failed response leaves _listJson as it was.
		HttpConnection conn = HttpConnection.create(url + "?t=" + System.currentTimeMillis(),
				new HttpConnection.CallbackListener() {

					@Override
					public void callBack(int responseCode, String responseBody) {
						if (HttpURLConnection.HTTP_OK == responseCode) {
							_listJson = responseBody;
							Log.i("PreLoad",
									"requestListJson SC_OK" + "...END");
						} else {
							Log.e("PreLoad",
									"requestListJson ...END responseCode="
											+ responseCode);
						}
					}
				});
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put("Accept-Encoding", "gzip, deflate");
		conn.setHeaders(headers);
		conn.exec(true);
	}

	/**
	 * 执行Server.json 的下载动作
	 * @param url
	 */
	private static void requestServerList(final String url) {
		Log.i("PreLoad", "requestServerList ...BEGIN" + " url="
						+ url);

		HttpConnection conn = HttpConnection.create(url + "?t=" + System.currentTimeMillis(),
				new HttpConnection.CallbackListener() {

					@Override
					public void callBack(int responseCode, String responseBody) {
						if (HttpURLConnection.HTTP_OK == responseCode) {
							_serverList = responseBody;
							Log.i("PreLoad",
									"requestServerList SC_OK" + " ...END");

							int serverId = getDefServerId();
							String listJsonUrl = getListJsonUrl(_serverList, serverId);
							if (listJsonUrl != null) {
								// resUrl is trimmed and joined directly to the path, so it needs
								// its own trailing slash: "res/" gives "res/Resources/list.json".
								requestListJson(listJsonUrl.trim() + "Resources/list.json");
							} else {
								Log.i("PreLoad",
										"requestServerList 错误的服务器列表！" + " ...END");
								// Clears the stored list, so getServerList doesn't return a list
								// without a usable server.
								_serverList = "";
							}
						} else {
							Log.e("PreLoad",
									"requestServerList ...END responseCode="
											+ responseCode);

							// 主地址失败时改用备用地址
							String backUrl = Config.instance().getString("BackupLoginSettingUrl", "");
							// The retry passes backUrl as url, so a second failure finds them
							// equal and stops. If the first URL already equals the backup, there
							// is no retry.
							if (!backUrl.equals(url)) {
								requestServerList(backUrl);
							}
						}
					}
				});
		Map<String, String> headers = new HashMap<String, String>(1);
		headers.put("Accept-Encoding", "gzip, deflate");
		conn.setHeaders(headers);
		conn.exec(true);
	}
}
