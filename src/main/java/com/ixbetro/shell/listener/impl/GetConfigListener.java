/*
 * Answers configuration lookups by key. Values held in the in-memory map come first. The uuid,
 * imei and mac keys are resolved on demand. Any other key is read from Config, with an
 * empty-string default.
 */
package com.ixbetro.shell.listener.impl;

import com.ixbetro.shell.Config;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;

import cn.uc.dp.sdk.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取配置值（appId,userId,gameName...）
 */
public class GetConfigListener implements IToCallListener {

	// appId,userId,channelId,gameName
	private Map<String, String> eventArgs = new HashMap<String, String>(4);

	/**
	 * Seeding these four keys makes toCall return an empty string for them until a put method
	 * overwrites them, instead of falling through to Config.
	 */
	public GetConfigListener() {
		eventArgs.put("appId", "");
		eventArgs.put("userId", "");
		eventArgs.put("channelId", "");
		eventArgs.put("gameName", "");
	}
	
	/**
	 * 设置游戏名
	 * 
	 * @param gameName
	 */
	public void putGameName(String gameName) {
		eventArgs.put("gameName", gameName);
	}

	/**
	 * 推送服务等其他服务需要保存id的值
	 * 
	 * @param key
	 * @param serverId
	 */
	public void putPushService(String key,String serverId) {
		eventArgs.put(key, serverId);
	}

	@Override
	public String toCall(String key) {

		// The map is checked first, so a key stored through putPushService as "uuid", "imei" or
		// "mac" hides the computed value.
		if (eventArgs.containsKey(key)) {
			return eventArgs.get(key);
		} else if ("uuid".equals(key)) {
			return Config.instance().uuid;
		} else if("imei".equals(key)){
			return Utils.getDeviceId(IxbetroHelper.getActivity());
		}else if("mac".equals(key)){
			return Utils.getMACAddress(null);
		}
		return Config.instance().getString(key, "");
	}
}
