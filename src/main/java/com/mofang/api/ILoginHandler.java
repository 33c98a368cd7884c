/*
 * Login handler stored in MofangAPI; every callback takes EventArgs except isAccountManager, which
 * returns a boolean.
 */
package com.mofang.api;

public interface ILoginHandler {

	void onLogin(EventArgs args);

	boolean isAccountManager();

	void onAccountManage(EventArgs args);

	void onLoginCompleted(EventArgs args);

	void onLoginCompletedWithGame(EventArgs args);

	void onLoginError(EventArgs args);
}
