/*
 * Stand-in for the sign-in SDK's login callback.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener {

	void onLoginSuccess(SFOnlineUser user, Object customParams);

	void onLoginFailed(String errorMessage, Object customParams);

	void onLogout(Object customParams);
}
