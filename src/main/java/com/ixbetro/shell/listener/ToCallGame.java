/*
 * Names of global Lua functions the shell calls through IxbetroCom.callGameFunction; each
 * constant's value is the exact function name, so a value must match the Lua function it calls.
 */
package com.ixbetro.shell.listener;

/**
 * 壳调用游戏的函数
 */
public enum ToCallGame {
	StartUp("StartUp"),
	ShowDownloadDlg("ShowDownloadDlg"),
	UpdateProgress("UpdateProgress"),
	DownloadError("DownloadError"),
	ChangeAccount("ChangeAccount"),
	LoginResult("LoginResult"),
	HideWaitView("HideWaitView"),
	IdentityResult("IdentityResult"),
	RecorderSend2Server("RecorderSend2Server"),
	DownloadRecorderFailed("DownloadRecorderFailed"),
	UpLoadPicfinish("UpLoadPicfinish");

	private final String value;

	ToCallGame(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
