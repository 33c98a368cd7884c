/*
 * Connects a channel login SDK (SFOnlineHelper) to the game's login delegate on MofangAPI. onLogin
 * registers a listener and then starts the SDK login. On success, the user's product code, channel
 * id, channel user id and token go to a server-side check as a query string. Only a "SUCCESS"
 * reply leads, one second later on the activity's handler, to passing the same four values to the
 * login delegate. The later callbacks store user, server and identity ids on the activity and
 * report role data to the SDK and to the game event helper.
 */
package com.synodex.slg.ship;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.uc.dp.sdk.SDK;

import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.util.HttpConnection;
import com.ixbetro.util.StringUtil;
import com.mofang.api.EventArgs;
import com.mofang.api.ILoginHandler;
import com.mofang.api.MofangAPI;
import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class YiJieSDKLoginHandler implements ILoginHandler {
	/**
	 * Used as a base only: createLoginURL returns a string that begins with "?", and that string
	 * is appended directly to this URL.
	 */
	public static final String CP_LOGIN_CHECK_URL = "https://login-check.example:5556/cp/user/paylog/checkLoginP";

	private Ixbetro_YiJieSDKActivity activity;
	private String sdk;

	public YiJieSDKLoginHandler(Ixbetro_YiJieSDKActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLogin(EventArgs args) {
		// The listener has to be registered before the SFOnlineHelper.login call at the end of
		// this method, or the login result has nowhere to go.
		SFOnlineHelper.setLoginListener(activity ,new SFOnlineLoginListener() {
			@Override
			public void onLoginSuccess(final SFOnlineUser user, Object obj) {
				
				String url = CP_LOGIN_CHECK_URL  + createLoginURL(user) ;
				HttpConnection.create(url, new HttpConnection.CallbackListener() {
					@Override
					public void callBack(int resposneCode, String response)
					{
						// A non-200 status shows the network toast. A 200 status with any body
						// other than "SUCCESS" (case ignored) shows the verification-failure
						// toast.
						if (resposneCode == HttpURLConnection.HTTP_OK) {
							if (response!=null && response.equalsIgnoreCase("SUCCESS")) {
								// If the activity already holds a different user id, the account
								// is switched first and login continues. If it holds the same id,
								// the method returns so the delegate is not logged in twice. An
								// empty id means a first login.
								if (!StringUtil.isEmpty(activity.getLoginUserId()) && !user.getChannelUserId().equals(activity.getLoginUserId())) {
									IxbetroHelper.changeAccount();
								}
								if (!StringUtil.isEmpty(activity.getLoginUserId()) && user.getChannelUserId().equals(activity.getLoginUserId())) {
									return;
								}
								activity.getHandler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										// "account" is the default returned when no "sdk" key is
										// stored, so the channel id is written only the first time
										// and kept afterwards.
										SharedPreferences sharedPreferences = activity.getSharedPreferences("alia_appActivation", Context.MODE_PRIVATE);
										String str = sharedPreferences.getString("sdk", "account");
										if ("account".equals(str)) {
											sharedPreferences.edit().putString("sdk", user.getChannelId()).commit();
										}
										// Holds the same four values, under the same keys, as the
										// check URL.
										Map<String, String> map = new HashMap<String, String> (4);
										map.put("app", user.getProductCode());
										sdk = user.getChannelId();
										map.put("sdk", sdk);
										map.put("uin", user.getChannelUserId());
										map.put("sess", user.getToken());

										MofangAPI.getLoginDelegate().login(map);
										// The wait view is hidden only after the delegate login
										// call.
										MofangAPI.getCommonDelegate().hideWaitView();
									}
								}, 1000);
							}  else {
								MofangAPI.getCommonDelegate().showToast("登陆验证失败，请重试！", Toast.LENGTH_SHORT);
							}
						} else {
							MofangAPI.getCommonDelegate().showToast("登陆验证失败，请检查网络后再重试！", Toast.LENGTH_SHORT);
						}
					}
				}).exec(true);
			}
			
			@Override
			public void onLoginFailed(String errorMessage, Object customParams) {
				// The activity is reset first. For every channel not in the list below, the SDK
				// login is then started again at once, so it keeps retrying for as long as
				// failures continue.
				onLoginError(null);
				String channelId = IUtils.getChannelId(activity);
				List<String> asList = Arrays.asList(new String[] {
						"{4CB4C42B-71641CB3}", "{42AC3F04-D0229A31}", });
				if (!asList.contains(channelId)) {
					onLogin(null);
				}
			}
			
			@Override
			public void onLogout(Object obj) {
				// An SDK-side logout is handled as an account change.
				IxbetroHelper.changeAccount();
				
			}
		});
	    SFOnlineHelper.login(activity, "Login");
	}

	@Override
	public boolean isAccountManager() {
		// Returning false means no account-manage entry, so onAccountManage is left empty.
		return false;
	}

	@Override
	public void onAccountManage(EventArgs args) {
	}


	@Override
	public void onLoginCompleted(EventArgs args) {
		// 打开完成登录界面后回调，游戏需要设置用户信息和服信息。
		activity.setUserId(args.getEventData("userId"));
		// The server id and identity id stored here are read later by onLoginCompletedWithGame and
		// by the pay handler's order request.
		activity.setServerId(args.getEventData("serverId"));
		activity.setIdentityId(args.getEventData("identityId"));
	}

	@Override
	public void onLoginCompletedWithGame(EventArgs args) {
		// 打开主游戏后回调; 每次进入游戏，都要记录新的角色信息。
		String roleId = MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerId");
		String roleName = MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerName");
		String level = MofangAPI.getLoginDelegate().getPlayerInfoByKey("lvl");
		String server = String.valueOf(activity.getServerId());
		String serverName = MofangAPI.getLoginDelegate().getServerByKey("name");
		// Role data goes to the SDK first. The same values are then read again to build the
		// enterServer JSON.
		SFOnlineHelper.setRoleData(activity,roleId, roleName, level, server, serverName);
		
		try {
			JSONObject enterServerJson = new JSONObject();
			enterServerJson.put("roleId", MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerId"));
			enterServerJson.put("roleName", MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerName"));
			enterServerJson.put("roleLevel", MofangAPI.getLoginDelegate().getPlayerInfoByKey("lvl"));
			enterServerJson.put("zoneId", String.valueOf(activity.getServerId()));
			enterServerJson.put("zoneName", MofangAPI.getLoginDelegate().getServerByKey("name"));
			String balance = MofangAPI.getLoginDelegate().getPlayerInfoByKey("gold");
			// Missing values fall back to defaults: balance "0" and vip "1". The party name and
			// roleLevelMTime are fixed literals.
			enterServerJson.put("balance", balance==null?"0":balance);
			String vip = MofangAPI.getLoginDelegate().getPlayerInfoByKey("vipLvl");
			enterServerJson.put("vip", vip==null?"1":vip);
			enterServerJson.put("partyName", "无帮派");
			enterServerJson.put("roleCTime", MofangAPI.getLoginDelegate().getPlayerInfoByKey("createTime"));
			enterServerJson.put("roleLevelMTime", "54456556");
			SFOnlineHelper.setData(activity,"enterServer", enterServerJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		SDK.getInstance().getGameEventHelper().onlineUser(activity.getParentChannelKey(), roleId);
		// The level must parse as an int. For example "12" works, but null or non-numeric text
		// throws NumberFormatException here.
		SDK.getInstance().getGameEventHelper().onlineRole(serverName, roleName, Integer.valueOf(level));
	}

	@Override
	public void onLoginError(EventArgs args) {
		// 登录失败回调；打开登录界面过程失败， 或登陆认证服务器失败, 游戏需要重置sdk。
		activity.reset();
	}
	
	/**
	 * Builds "?app=..&sdk=..&uin=..&sess=..", with each value UTF-8 URL-encoded; for example, a
	 * token "a b" becomes "a+b". If encoding fails, whatever was appended so far is returned.
	 */
	private String createLoginURL(SFOnlineUser sfuser) {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("?");
			builder.append("app").append("=")
			.append(URLEncoder.encode(sfuser.getProductCode(), "utf-8")).append("&");
			builder.append("sdk").append("=")
			.append(URLEncoder.encode(sfuser.getChannelId(), "utf-8")).append("&");
			builder.append("uin").append("=")
			.append(URLEncoder.encode(sfuser.getChannelUserId(), "utf-8")).append("&");
			builder.append("sess").append("=")
			.append(URLEncoder.encode(sfuser.getToken(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
}
