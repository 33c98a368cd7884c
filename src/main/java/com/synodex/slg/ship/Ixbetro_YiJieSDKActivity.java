/*
 * Channel game activity: plugs its login and pay handlers into MofangAPI and holds the logged-in
 * user, server and identity ids until reset clears them.
 */
package com.synodex.slg.ship;

import android.os.Bundle;
import android.os.Handler;

import com.ixbetro.shell.BaseActivity;
import com.ixbetro.shell.Config;
import com.ixbetro.shell.IxbetroHelper;
import com.mofang.api.MofangAPI;

/**
 * 易接渠道的游戏主界面
 */
public class Ixbetro_YiJieSDKActivity extends BaseActivity {

	private String userId;
	private String serverId;
	private String identityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Handlers are set before super.onCreate so they are in place while the base class
		// registers listeners, preloads and checks for updates.
		MofangAPI.setLoginHandler(new YiJieSDKLoginHandler(this));
		MofangAPI.setPayHandler(new YiJieSDKPayHandler(this));
		super.onCreate(savedInstanceState);
	}

	public Handler getHandler() {
		return IxbetroHelper.getHandler();
	}

	/** 渠道标识 */
	public String getParentChannelKey() {
		// This comes from Config, so it is QD_Key from config.properties, or "" when that key is
		// absent.
		return Config.instance().QD_Key;
	}

	public String getLoginUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getIdentityId() {
		return identityId;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	@Override
	public void reset() {
		userId = null;
		serverId = null;
		identityId = null;
	}
}
