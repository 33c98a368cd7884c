/*
 * Runs channel login, server login, entering the game, account change and payment through the
 * login and pay handlers and IxbetroCom.toCall. Server answers arrive on other threads, so results
 * are polled, and the main looper is idled so posted dialog work runs. setUp clears the login
 * delegate's params and player info and sets isPostedData false. It also sets the channel user to
 * 10001 before relaunching, so every test starts logged out as the same user.
 */
package com.synodex.slg.ship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.uc.dp.sdk.SDK;

import com.ixbetro.components.stat.StepStat.StepType;
import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.Shell;
import com.mofang.api.EventArgs;
import com.mofang.api.MofangAPI;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.LaunchApp;
import standin.StandInServers;

/** Channel login, server login, enter game, change account and pay, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	/**
	 * Gives the login user id, server id, identity id and parent channel key the tests check.
	 */
	private Ixbetro_YiJieSDKActivity activity;

	@Before
	public void setUp() throws Exception {
		// Login params and player info live on the shared login delegate, so one test's login
		// would otherwise leak into the next.
		ReflectionHelpers.setField(MofangAPI.getLoginDelegate(), "loginParams", null);
		ReflectionHelpers.setField(MofangAPI.getLoginDelegate(), "playerInfo", new JSONObject());
		IxbetroHelper.isPostedData = false;
		SFOnlineHelper.loginUserId = "10001";
		activity = Shell.launch();
		SDK.getInstance().onStop(); // the tests read what the SDK stored
	}

	@After
	public void tearDown() {
		StandInServers.unavailable.clear();
	}

	/** Waits for the toast, then 100 ms more, in which a server login's answer closes its loading dialog. */
	private boolean toast(String text) throws Exception {
		boolean shown = LaunchApp.waitFor(10, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shown;
	}

	/**
	 * Fires the channel login callback and waits until the game gets a LoginResult call with any
	 * argument.
	 */
	private void login() throws Exception {
		MofangAPI.getLoginHandler().onLogin(new EventArgs());
		assertTrue(Shell.waitTold("LoginResult("));
	}

	/**
	 * getIdentity with a server id logs into that server. The wait ends once the activity holds
	 * the id, and the idle lets the answer close its loading dialog.
	 */
	private void serverLogin(String serverId) throws Exception {
		IxbetroCom.toCall("getIdentity", serverId);
		assertTrue(LaunchApp.waitFor(10, () -> serverId.equals(activity.getServerId())));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * The server checks a channel login for user 10001. The login params then hold uin, app, sdk
	 * and a non-empty sess, the wait view is hidden, isPostedData is set and the sdk name is saved
	 * in the activation prefs.
	 */
	@Test
	public void channelLoginIsCheckedAndReachesTheGame() throws Exception {
		login();
		Map<String, String> params = MofangAPI.getLoginDelegate().loginParams();
		assertEquals("10001", params.get("uin"));
		assertEquals("standin-app", params.get("app"));
		assertEquals("standin", params.get("sdk"));
		assertFalse(params.get("sess").isEmpty());
		assertTrue(Shell.waitTold("HideWaitView()"));
		assertTrue(IxbetroHelper.isPostedData);
		assertEquals("standin", activity.getSharedPreferences("alia_appActivation", Context.MODE_PRIVATE).getString("sdk", ""));
	}

	/**
	 * An empty channel user id makes the check refuse the login, and an unreachable check path
	 * gives the network toast. Neither case leaves login params behind.
	 */
	@Test
	public void aRefusedOrUnreachableLoginCheckShowsItsToast() throws Exception {
		SFOnlineHelper.loginUserId = "";
		MofangAPI.getLoginHandler().onLogin(new EventArgs());
		assertTrue(toast("登陆验证失败，请重试！"));
		StandInServers.unavailable.add("/cp/user/paylog/checkLoginP");
		MofangAPI.getLoginHandler().onLogin(new EventArgs());
		assertTrue(toast("登陆验证失败，请检查网络后再重试！"));
		assertNull(MofangAPI.getLoginDelegate().loginParams());
	}

	/**
	 * After a server login, a login by another user tells the game ChangeAccount() and replaces
	 * the params' uin with 20002.
	 */
	@Test
	public void anotherUsersLoginOrALogoutChangesTheAccount() throws Exception {
		login();
		serverLogin("1");
		SFOnlineHelper.loginUserId = "20002";
		MofangAPI.getLoginHandler().onLogin(new EventArgs());
		assertTrue(Shell.waitTold("ChangeAccount()"));
		assertTrue(LaunchApp.waitFor(10, () -> "20002".equals(MofangAPI.getLoginDelegate().loginParams().get("uin"))));

		// Clearing the calls shows that the logout itself tells ChangeAccount(), and it also
		// clears isPostedData.
		org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls.clear();
		SFOnlineHelper.loginListener.onLogout(null);
		assertTrue(Shell.told("ChangeAccount()"));
		assertFalse(IxbetroHelper.isPostedData);
	}

	/**
	 * A server login stores user, server and identity as server_user, so 1 and 10001 give 1_10001.
	 * It sends SelectServer, BridgeLogin and BridgeLoginSuccess once each and sets isGameStat.
	 * Logging into server 2 afterwards clears isGameStat.
	 */
	@Test
	public void serverLoginKeepsTheIdentityAndTellsTheGame() throws Exception {
		login();
		int select = Shell.steps(StepType.SelectServer), bridge = Shell.steps(StepType.BridgeLogin), success = Shell.steps(StepType.BridgeLoginSuccess);
		serverLogin("1");
		assertEquals("10001", activity.getLoginUserId());
		assertEquals("1", activity.getServerId());
		assertEquals("1_10001", activity.getIdentityId());
		assertTrue(LaunchApp.waitFor(10, () -> Shell.steps(StepType.SelectServer) == select + 1
				&& Shell.steps(StepType.BridgeLogin) == bridge + 1 && Shell.steps(StepType.BridgeLoginSuccess) == success + 1));
		assertTrue(LaunchApp.waitFor(10, () -> IxbetroHelper.isGameStat));
		serverLogin("2");
		assertTrue(LaunchApp.waitFor(10, () -> !IxbetroHelper.isGameStat));
	}

	/**
	 * getIdentity failures in turn: an empty id asks to pick a server first. Without a channel
	 * login it reports the login expired and starts the login again. An unreachable bridge path
	 * gives the network toast, and params without sess give the server-login failure toast.
	 */
	@Test
	public void serverLoginWithoutServerLoginOrAnswerShowsItsToast() throws Exception {
		IxbetroCom.toCall("getIdentity", "");
		assertTrue(toast("请先选择服务器！"));
		IxbetroCom.toCall("getIdentity", "1");
		assertTrue(toast("登录已失效，请重新登录！"));
		assertTrue(Shell.waitTold("LoginResult(")); // the login started again

		StandInServers.unavailable.add("/bridge/login");
		IxbetroCom.toCall("getIdentity", "1");
		assertTrue(toast("连接服务器失败，请检查网络后重试！"));
		StandInServers.unavailable.clear();
		// Logs in again with a copy of the params lacking sess, so the server refuses the next
		// server login.
		Map<String, String> noSession = new HashMap<String, String>(MofangAPI.getLoginDelegate().loginParams());
		noSession.remove("sess");
		MofangAPI.getLoginDelegate().login(noSession);
		IxbetroCom.toCall("getIdentity", "1");
		assertTrue(toast("登录服务器失败，请重试！"));
	}

	/**
	 * When the game completes the login, role id, name, level, server id and server name go to
	 * roleData in that order. The enterServer data carries balance 0, vip 1 and zone 2, and the
	 * SDK stores user.online and role.online events with account 77 and level 12.
	 */
	@Test
	public void enterGameHandsTheRoleToTheChannelAndTheSdk() throws Exception {
		login();
		serverLogin("2");
		MofangAPI.getLoginDelegate().setPlayerInfo("{\"playerId\":\"77\",\"playerName\":\"铁甲\",\"lvl\":\"12\",\"createTime\":\"1700000000\"}");
		MofangAPI.getLoginHandler().onLoginCompletedWithGame(new EventArgs());
		assertEquals(Arrays.asList("77", "铁甲", "12", "2", "二区 钢铁洪流"), Arrays.asList(SFOnlineHelper.roleData));
		JSONObject enter = new JSONObject(SFOnlineHelper.data.get("enterServer"));
		assertEquals("0", enter.getString("balance"));
		assertEquals("1", enter.getString("vip"));
		assertEquals("2", enter.getString("zoneId"));
		String stored = activity.getSharedPreferences("DP_SDK", Context.MODE_PRIVATE).getString("DP_SDK_EVENTS", "");
		assertTrue(stored.contains("event=user.online") && stored.contains("\"accountId\":\"77\""));
		assertTrue(stored.contains("event=role.online") && stored.contains("\"roleLevel\":12"));
	}

	/**
	 * changeAccount before any posted login tells the game nothing. After login and server login
	 * it tells ChangeAccount() and clears the user id, identity and isPostedData.
	 */
	@Test
	public void changeAccountResetsTheLoginAndTellsTheGameAfterAPostedLogin() throws Exception {
		IxbetroHelper.changeAccount();
		assertFalse(Shell.told("ChangeAccount()"));
		login();
		serverLogin("1");
		IxbetroHelper.changeAccount();
		assertTrue(Shell.told("ChangeAccount()"));
		assertNull(activity.getLoginUserId());
		assertNull(activity.getIdentityId());
		assertFalse(IxbetroHelper.isPostedData);
	}

	/**
	 * Paying before login gives the not-open toast. After login, with the parent channel key set
	 * to 1, money 6 creates an order: the channel gets 600, the gold label and an order number.
	 * The SDK records a charge.failed event with reason unpaid and amount 6.
	 */
	@Test
	public void payCreatesTheOrderAndRecordsTheUnpaidAnswer() throws Exception {
		EventArgs args = new EventArgs();
		args.addEventData("money", "6");
		args.addEventData("gold", "60");
		MofangAPI.getPayHandler().onPay(args);
		assertTrue(toast("当前充值功能尚未开放，感谢您的关注！"));

		login();
		serverLogin("1");
		MofangAPI.getLoginDelegate().setPlayerInfo("{\"playerId\":\"77\",\"playerName\":\"铁甲\",\"lvl\":\"12\"}");
		args.addEventData(activity.getParentChannelKey(), "1");
		SFOnlineHelper.lastPay = null;
		MofangAPI.getPayHandler().onPay(args);
		assertTrue(LaunchApp.waitFor(10, () -> SFOnlineHelper.lastPay != null));
		assertTrue(SFOnlineHelper.lastPay, SFOnlineHelper.lastPay.matches("600 金币 \\d+"));
		String stored = activity.getSharedPreferences("DP_SDK", Context.MODE_PRIVATE).getString("DP_SDK_EVENTS", "");
		assertTrue(stored.contains("event=account.charge.failed") && stored.contains("\"reason\":\"unpaid\"")
				&& stored.contains("\"amount\":6"));

		// A money of 0 is rejected with the wrong-amount toast.
		args.addEventData("money", "0");
		MofangAPI.getPayHandler().onPay(args);
		assertTrue(toast("金额有误"));
	}
}
