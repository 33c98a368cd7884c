/*
 * Handles server selection. A numeric server id is recorded, and the login delegate's parameters
 * are posted to a bridge URL. The result goes to the login handler and the game. A background
 * thread reads the chosen server's info to set the game-stat flag. A progress dialog appears only
 * if the response takes longer than 200 ms. The dialog and longTime are instance state shared by
 * toCall, the delayed runnables and the HTTP callback. Empty input or missing login parameters
 * produce toasts instead of a request.
 */
package com.ixbetro.shell.listener.impl;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.ixbetro.components.stat.StepStat.StepType;
import com.ixbetro.shell.Config;
import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.listener.IToCallListener;
import com.ixbetro.shell.listener.ToCallGame;
import com.ixbetro.util.HttpConnection;
import com.ixbetro.util.ResoureUtil;
import com.ixbetro.util.StringUtil;
import com.mofang.api.EventArgs;
import com.mofang.api.MofangAPI;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取身份
 */
public class GetIdentityListener implements IToCallListener {

	/**
	 * One dialog is created lazily, then shown again on later slow requests instead of being
	 * rebuilt.
	 */
	private ProgressDialog loading = null;
	/**
	 * True while a request is outstanding; the HTTP callback clears it so the delayed show is
	 * skipped.
	 */
	private boolean longTime = true;

	@Override
	public String toCall(final String params) {
		if (StringUtil.isEmpty(params)) {
			MofangAPI
					.getCommonDelegate()
					.showToast(
							ResoureUtil.getString(IxbetroHelper.getActivity(),
									"selectServer"), Toast.LENGTH_SHORT);
		} else {

			IxbetroHelper.statStepOfStartUp(StepType.SelectServer);
			// params must be a decimal integer string, or Integer.valueOf throws
			// NumberFormatException out of toCall.
			final int serverId = Integer.valueOf(params);
			MofangAPI.getLoginDelegate().setSelectServerId(serverId);
			final Map<String, String> params2 = MofangAPI.getLoginDelegate()
					.loginParams();
			if (null != params2) {
				// A "url" login parameter overrides Config's BridgeUrl, and the loop below still
				// sends it as a form field too.
				final String url_find = params2.containsKey("url") ? params2
						.get("url") : Config.instance().BridgeUrl;
				final List<NameValuePair> ps = new ArrayList<NameValuePair>();
				// serverId goes first, then every login parameter, so a "serverId" key in params2
				// would be added as a second pair.
				ps.add(new BasicNameValuePair("serverId", String
						.valueOf(serverId)));
				for (Entry<String, String> entry : params2.entrySet()) {
					ps.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
				new Thread(new Runnable() {

					@Override
					public void run() {

						JSONObject serverInfo = MofangAPI.getLoginDelegate()
								.getSelectServerInfo(serverId);

						try {
							// isOpenStat of 1 sets the flag true and any other int sets it false;
							// a missing key throws, is logged, and leaves the flag unchanged.
							IxbetroHelper.isGameStat = 1 == serverInfo
									.getInt("isOpenStat") ? true : false;
						} catch (JSONException e) {
							Log.e("GetIdentityListener", "json 格式有误      json:"
									+ serverInfo, e);
							return;
						}

					}
				}).start();

				// If the dialog is still showing from an earlier call, it is dismissed and toCall
				// returns before the request is sent; the stat thread above has already started.
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
					return "";
				}

				longTime = true;

				// Example: a response at 150 ms clears longTime first, so this runnable at 200 ms
				// does nothing; a response at 500 ms leaves the dialog up until the dismiss below.
				IxbetroHelper.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (longTime) {
							if (loading == null) {
								loading = ProgressDialog
										.show(IxbetroHelper.getActivity(), "",
												ResoureUtil.getString(
														IxbetroHelper
																.getActivity(),
														"requestLoginServer"));
								loading.setCancelable(true);
							} else {
								loading.show();
							}
						}

					}
				}, 200);

				HttpConnection.create(url_find, ps,
						new HttpConnection.CallbackListener() {
							@Override
							public void callBack(int status, String data) {
								longTime = false;

								// The dismiss is posted to the handler 100 ms later, so it runs
								// after a show that fired just before the response.
								IxbetroHelper.getHandler().postDelayed(
										new Runnable() {
											@Override
											public void run() {
												if (loading != null
														&& loading.isShowing()) {
													loading.dismiss();
												}
											}
										}, 100);
								// Only an HTTP 200 with a non-empty body is parsed; anything else
								// gets the connect-failed toast.
								if (status == HttpURLConnection.HTTP_OK
										&& !StringUtil.isEmpty(data)) {
									// login结果赋值
									EventArgs params = new EventArgs();
									// If parsing fails partway, params keeps the keys copied so
									// far, and the code check below still decides the outcome.
									try {
										JSONObject jsonObject = new JSONObject(
												data);
										Iterator<String> keysIter = jsonObject
												.keys();
										while (keysIter.hasNext()) {
											String key = keysIter.next();
											params.addEventData(key,
													jsonObject.getString(key));
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Log.e("GetIdentityListener",
												"json 格式有误      json:" + data,
												e);
									}

									// Code "0" means success: the parsed fields go to the login
									// handler, and the raw body goes to the game as
									// IdentityResult.
									if ("0".equals(params.getEventData("code"))) {
										MofangAPI.getLoginHandler()
												.onLoginCompleted(params);
										IxbetroCom.callGameFunction(ToCallGame.IdentityResult.getValue(), data);
										IxbetroHelper
												.statStepOfStartUp(StepType.BridgeLoginSuccess);
									} else {
										MofangAPI
												.getCommonDelegate()
												.showToast(
														ResoureUtil
																.getString(
																		IxbetroHelper
																				.getActivity(),
																		"LoginServerLoginFailed"),
														Toast.LENGTH_SHORT);
									}
								} else {
									MofangAPI
											.getCommonDelegate()
											.showToast(
													ResoureUtil
															.getString(
																	IxbetroHelper
																			.getActivity(),
																	"LoginServerConnectFailed"),
													Toast.LENGTH_SHORT);
								}
							}
						}).exec(true);
				
				// Recorded once exec returns, whatever the response turns out to be.
				IxbetroHelper
						.statStepOfStartUp(StepType.BridgeLogin);
				
				// 关闭服务
				IxbetroHelper.closeService();

			} else {
				// Without login parameters, the user is told to log in again and a fresh login is
				// started with empty arguments.
				MofangAPI
						.getCommonDelegate()
						.showToast(
								ResoureUtil.getString(IxbetroHelper
										.getActivity(), "loginAgain"),
								Toast.LENGTH_SHORT);
				MofangAPI.getLoginHandler().onLogin(new EventArgs());
			}
		}
		return "";
	}

}
