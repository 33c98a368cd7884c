/*
 * String map passed to handler callbacks; adding a key again replaces its value, and a missing key
 * reads as null.
 */
package com.mofang.api;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏与渠道接口之间传递的参数
 */
public class EventArgs {

	private final Map<String, String> eventData = new HashMap<String, String>();

	public void addEventData(String key, String value) {
		eventData.put(key, value);
	}

	public String getEventData(String key) {
		return eventData.get(key);
	}
}
