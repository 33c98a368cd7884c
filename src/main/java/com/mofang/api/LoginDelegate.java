/*
 * Holds login state for the shell: the channel's login parameters, the selected server id and the
 * role info the game supplies. Server details are looked up afresh in PreLoad's server list on
 * every call, and lookups return an empty object or null instead of throwing.
 */
package com.mofang.api;

import android.util.Log;

import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.PreLoad;
import com.ixbetro.shell.listener.ToCallGame;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录委托：保存登录参数、选中的服务器和游戏交来的角色信息
 */
public class LoginDelegate {

	private Map<String, String> loginParams;
	/**
	 * This stays 0 until setSelectServerId is called.
	 */
	private int selectServerId;
	private JSONObject playerInfo = new JSONObject();

	/** 渠道登录成功：保存登录参数并通知游戏 */
	public void login(Map<String, String> params) {
		loginParams = params;
		// The game gets the parameters as one JSON object through its LoginResult function.
		IxbetroCom.callGameFunction(ToCallGame.LoginResult, new JSONObject(params).toString());
		IxbetroHelper.isPostedData = true;
	}

	/** 登录参数，未登录时为null */
	public Map<String, String> loginParams() {
		return loginParams;
	}

	public void setSelectServerId(int serverId) {
		selectServerId = serverId;
	}

	/** 服务器列表里该id的服务器，找不到时为空对象 */
	public JSONObject getSelectServerInfo(int serverId) {
		try {
			// Expects {"serversList":[{"id":3,...},...]}; the first entry whose id matches wins,
			// so id 3 returns that entry and id 4 returns an empty object.
			JSONArray servers = new JSONObject(PreLoad.getServerList()).getJSONArray("serversList");
			for (int i = 0; i < servers.length(); i++) {
				if (servers.getJSONObject(i).getInt("id") == serverId) {
					return servers.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			Log.e("LoginDelegate", "server list: " + PreLoad.getServerList(), e);
		}
		return new JSONObject();
	}

	/** 选中服务器的某项值，没有时为null */
	public String getServerByKey(String key) {
		// optString turns a non-string value into text, so an id of 3 reads as "3".
		return getSelectServerInfo(selectServerId).optString(key, null);
	}

	/** 进入游戏时游戏交来的角色信息(JSON) */
	public void setPlayerInfo(String json) {
		try {
			// Bad JSON is logged and the previous role info is kept.
			playerInfo = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("LoginDelegate", "player info: " + json, e);
		}
	}

	/** 角色信息的某项值，没有时为null */
	public String getPlayerInfoByKey(String key) {
		return playerInfo.optString(key, null);
	}
}
