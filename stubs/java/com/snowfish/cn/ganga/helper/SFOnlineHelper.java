/*
 * Stand-in for the channel's sign-in and billing SDK. No channel account service is reached:
 * login answers success at once for the user a run sets (a plain default otherwise), pay always
 * answers unpaid, and the role data, data and pay request the game hands over are kept.
 */
package com.snowfish.cn.ganga.helper;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SFOnlineHelper {

	/** The channel user the next login signs in as; a run may set it. */
	public static String loginUserId = "10001";
	/** The listener the game registered: it hears login and logout. */
	public static SFOnlineLoginListener loginListener;
	/** The last role data, and each data key with its last value. */
	public static String[] roleData;
	public static final Map<String, String> data = new HashMap<String, String>();
	/** The last pay request: amount in cents, item and order. */
	public static String lastPay;

	public static void setLoginListener(Context context, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(Context context, Object customParams) {
		loginListener.onLoginSuccess(new SFOnlineUser("standin-app", "standin", loginUserId,
				UUID.randomUUID().toString()), customParams);
	}

	public static void setRoleData(Context context, String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName) {
		roleData = new String[] { roleId, roleName, roleLevel, zoneId, zoneName };
	}

	public static void setData(Context context, String key, String value) {
		data.put(key, value);
	}

	public static void pay(Context context, int unitPrice, String itemName, int count,
			String callBackInfo, String callBackUrl, SFOnlinePayResultListener listener) {
		lastPay = unitPrice + " " + itemName + " " + callBackInfo;
		listener.onFailed("unpaid");
	}
}
