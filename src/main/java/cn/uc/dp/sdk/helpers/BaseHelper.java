/*
 * Shared base for the helpers. It keeps the SDK that events go to, and records user create, online
 * and offline events after setting the userType and accountId bind ids on the DeviceInfo
 * singleton.
 */
package cn.uc.dp.sdk.helpers;

import cn.uc.dp.sdk.DeviceInfo;
import cn.uc.dp.sdk.SDK;
import cn.uc.dp.sdk.events.UserEvent;

public class BaseHelper {
	protected final SDK sdk;

	/**
	 * Package-private, so only classes in this package can call it, such as the subclasses'
	 * constructors.
	 */
	BaseHelper(final SDK sdk) {
		this.sdk = sdk;
	}

	public void createUser(final String userType, final String accountId) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		deviceInfo.setBindId("userType", userType);// 该用户的类型
		deviceInfo.setBindId("accountId", accountId);// 账户ID
		UserEvent event = new UserEvent("user.create");
		sdk.recordEvent(event);
	}

	public void offlineUser(final String userType) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		deviceInfo.setBindId("userType", userType);
		// Going offline clears accountId to an empty string but keeps the user type.
		deviceInfo.setBindId("accountId", "");
		UserEvent event = new UserEvent("user.offline");
		sdk.recordEvent(event);

	}

	public void onlineUser(final String userType, final String accountId) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		deviceInfo.setBindId("userType", userType);// 该用户的类型
		deviceInfo.setBindId("accountId", accountId);// 账户ID
		UserEvent event = new UserEvent("user.online");
		sdk.recordEvent(event);

	}
}
