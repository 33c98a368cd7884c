/*
 * Starts a purchase in four steps. It first checks that the event carries data under the parent
 * channel key, then shows a progress dialog. Next it posts the order parameters to the configured
 * create-order URL. When the JSON reply has code 0, its "desc" is used as the order number to
 * launch SFOnlineHelper.pay, with the amount in cents. The order request relies on the server id,
 * identity id and login user id that the login handler stored on the activity.
 */
package com.synodex.slg.ship;

import android.app.ProgressDialog;
import android.widget.Toast;

import cn.uc.dp.sdk.SDK;

import com.ixbetro.shell.Config;
import com.ixbetro.util.HttpConnection;
import com.ixbetro.util.StringUtil;
import com.mofang.api.EventArgs;
import com.mofang.api.IPayHandler;
import com.mofang.api.MofangAPI;
import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class YiJieSDKPayHandler implements IPayHandler {
	/**
	 * Created lazily on the UI thread by the first pay call and reused after that. It is dismissed
	 * when the order reply arrives.
	 */
	private ProgressDialog loading;
	private Ixbetro_YiJieSDKActivity activity;
	/**
	 * Passed to SFOnlineHelper.pay as the payment notify URL.
	 */
	private static final String callbackUrl = "http://pay-bridge.example/yijie/notifyPay";

    public YiJieSDKPayHandler(Ixbetro_YiJieSDKActivity acitivity) {
        this.loading = null;
        this.activity = acitivity;
    }
	
	@Override
	public void onPay(EventArgs args) {

		// If the event has no data under the parent channel key, payment is treated as not open
		// for this channel, so a toast is shown and the method stops.
		String str  = args.getEventData(activity.getParentChannelKey());

		if (str == null)
		{
			MofangAPI.getCommonDelegate().showToast("当前充值功能尚未开放，感谢您的关注！", Toast.LENGTH_SHORT);
			return;
		}

		// While the dialog from an earlier request is still showing, a second call only dismisses
		// it and returns without creating a new order.
		if ((this.loading != null) && (this.loading.isShowing()))
		{
			this.loading.dismiss();
			return;
		}

		// The dialog is created or shown on the UI thread, and the HTTP request below is sent
		// without waiting for it.
		activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            if (loading == null)
            {
              loading = ProgressDialog.show(activity, "", 
                "请求订单信息ing....");
              loading.setCancelable(true);
            }
          else
          {
            loading.show();
          }
        }
      });
		final String money = args.getEventData("money");
		final String gold = args.getEventData("gold");
		
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("qdCode1",String.valueOf(Config.instance().QD_Code1)));
        postParams.add(new BasicNameValuePair("qdCode2",String.valueOf(Config.instance().QD_Code2)));
        postParams.add(new BasicNameValuePair("serverId",String.valueOf(activity.getServerId())));
        // The identity id is sent as playerId, and the game's own playerId is sent as playerOther.
        postParams.add(new BasicNameValuePair("playerId",activity.getIdentityId()));
        postParams.add(new BasicNameValuePair("playerName",MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerName")));
        postParams.add(new BasicNameValuePair("playerOther",MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerId")));
        postParams.add(new BasicNameValuePair("identityName",MofangAPI.getLoginDelegate().getServerByKey("name")));
        postParams.add(new BasicNameValuePair("exchangeUrl",MofangAPI.getLoginDelegate().getServerByKey("servicesUrl")));
        postParams.add(new BasicNameValuePair("gameKey",Config.instance().Game_Key));
        postParams.add(new BasicNameValuePair("userId",activity.getLoginUserId()));
        postParams.add(new BasicNameValuePair("gold",gold));		
        postParams.add(new BasicNameValuePair("money",money));		
        HttpConnection.create(Config.instance().createOrderUrl, postParams, new HttpConnection.CallbackListener() {
			
			@Override
			public void callBack(int responseCode, final String response) {
				// The dialog is dismissed on the UI thread whatever the outcome of the request.
				activity.runOnUiThread(new Runnable() {
					 public void run() {
						 if (loading.isShowing()) {
					            loading.dismiss();
					        }
				 }});
				// An empty body shows the network toast even with status 200. A non-200 status
				// with a non-empty body shows nothing.
				if (StringUtil.isEmpty(response)) {
					MofangAPI.getCommonDelegate().showToast("请检查网络后再重试！", Toast.LENGTH_SHORT);
				} else {
					if (responseCode == HttpURLConnection.HTTP_OK) {
						String desc = "error";
						try {
							JSONObject json = new JSONObject(response);
							// A nonzero code shows the server's desc as a toast. With code 0, desc
							// carries the order number.
							if (json.getInt("code")!=0) {
								MofangAPI.getCommonDelegate().showToast(json.getString("desc"), Toast.LENGTH_SHORT);
								return;
							}
							desc = json.getString("desc");
						} catch (JSONException e) {
							e.printStackTrace();
							MofangAPI.getCommonDelegate().showToast("未知错误，请重试", Toast.LENGTH_SHORT);
							return;
						}
						final String order = desc;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final String serverName = MofangAPI.getLoginDelegate().getServerByKey("name");
								final String roleName = MofangAPI.getLoginDelegate().getPlayerInfoByKey("playerName");
								final String level = MofangAPI.getLoginDelegate().getPlayerInfoByKey("lvl");
								// Converts the money string to cents and truncates toward zero;
								// for example, "6.5" becomes 650.
								int amount = (int)(Float.valueOf(money) * 100);
								String channelId = IUtils.getChannelId(activity);
								String productDesc = "金币";
								// For the two listed channels, the description includes the gold
								// count; for example, gold "60" gives "60金币". All other channels
								// get the plain word.
								List<String> asList = Arrays.asList(new String[] {"{055EFE11-D0876B48}", "{B2E86127-33F723DA}"});
								if (asList.contains(channelId)) {
									productDesc = gold + "金币";
								}
								// The quantity is 1, and the order number from the server is
								// passed with the notify URL.
								SFOnlineHelper.pay(activity, amount, productDesc, 1, order, callbackUrl, new SFOnlinePayResultListener() {

									@Override
									public void onSuccess(String result) {
									}
									
									@Override
									public void onOderNo(String orderno) {
									}
									
									@Override
									public void onFailed(final String error) {
										// Only failures are reported to the event helper, with
										// money as a double and level parsed as an int. The
										// success and order-number callbacks do nothing.
										SDK.getInstance().getGameEventHelper().chargeFailed(serverName, roleName, Integer.valueOf(level), "payment", "RMB", Double.valueOf(money), error);

									}
								});
							}
						});
					}
				}
			}
		}).exec(true);
	}
}
