/*
 * Robolectric tests for the shared analytics SDK singleton, covering device info, the local
 * message store, event formats, upload batching, the heartbeat timer and Utils. Stored events are
 * read back from LocalStore through events() and last(), and what the servers received is read
 * through collected(). StandInServers.unavailable makes a path refuse uploads and is cleared after
 * each test. Because the SDK is shared across tests, setUp stops its timer so that uploads happen
 * only when a test runs messageProcessor.
 */
package cn.uc.dp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.uc.dp.sdk.tools.MyLocation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.LaunchApp;
import standin.StandInServers;

/** The analytics SDK as GameApplication starts it, against the stand-in collector and id service. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	private final SDK sdk = SDK.getInstance();
	private Application app;
	/**
	 * Reads the same stored messages the SDK writes, so tests can inspect what is queued.
	 */
	private LocalStore store;

	@Before
	public void setUp() {
		sdk.onStop(); // the tests send by hand
		app = RuntimeEnvironment.getApplication();
		store = new LocalStore(app);
	}

	@After
	public void tearDown() {
		// Cleared so that a path made to refuse uploads in one test accepts them again in the
		// next.
		StandInServers.unavailable.clear();
	}

	private List<String> events() {
		List<String> names = new ArrayList<String>();
		for (String message : store.loadAllMessages()) {
			// Messages are key=value fields separated by backticks; a message with no event field
			// is kept whole so a failing assert shows it.
			Matcher m = Pattern.compile("`event=([^`]+)`").matcher(message);
			names.add(m.find() ? m.group(1) : message);
		}
		return names;
	}

	private String last() {
		String[] all = store.loadAllMessages();
		// Throws when the store is empty, so call it only after recording an event.
		return all[all.length - 1];
	}

	private List<String> collected(String event) {
		List<String> found = new ArrayList<String>();
		// Locked because the server threads append to the same list.
		synchronized (StandInServers.events) {
			for (String e : StandInServers.events) {
				// Server entries start with the device id and a space, so this keeps only this
				// device's events of the given name.
				if (e.startsWith(sdk.getDeviceInfo().getDeviceId() + " ") && e.contains("`event=" + event + "`")) {
					found.add(e);
				}
			}
		}
		return found;
	}

	@Test
	public void initFillsDeviceInfoAndRecordsTheAppList() throws Exception {
		DeviceInfo info = sdk.getDeviceInfo();
		// no phone permission: the id falls back to the generated one
		assertEquals(DeviceIDGenerator.getUniquePsuedoID(), info.getDeviceId());
		// These expect a Wi-Fi network, a resolution written as width*height such as "1080*1920",
		// and the channel "yijie".
		assertEquals("WIFI", info.getMetrics().get("net"));
		assertTrue(String.valueOf(info.getMetrics().get("res")).matches("\\d+\\*\\d+"));
		assertEquals("yijie", info.getCh());
		// Start-up recorded exactly one event, "list", whose params carry the installed apps.
		assertEquals(Arrays.asList("list"), events());
		assertTrue(last().contains("\"apps\":\"坦克之王_com.KingOfTank.shell_1.0.0\""));
		// the id service's NGDID for this device lands in the device info
		String ngdid = UUID.nameUUIDFromBytes(("ngdid:" + info.getDeviceId()).getBytes("UTF-8")).toString();
		// In these tests the id service answers with the name-based UUID of "ngdid:" plus the
		// device id; the NGDID thread runs in the background, so the check is polled through
		// LaunchApp.waitFor with a limit of 10.
		assertTrue(LaunchApp.waitFor(10, () -> ngdid.equals(info.getNgdid())));
	}

	@Test
	public void locationIsReadOnlyWithItsPermission() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// MyLocation does its work once, in its constructor, so the singleton is cleared before
		// each attempt.
		ReflectionHelpers.setStaticField(MyLocation.class, "instance", null);
		MyLocation.getInstance(sdk);
		// Without permission nothing is written, and the metric reads 0.0.
		assertEquals(0.0, sdk.getDeviceInfo().getMetrics().get("latitude"));

		// Fine location permission alone is enough, and the GPS fix set above is then copied.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ReflectionHelpers.setStaticField(MyLocation.class, "instance", null);
		MyLocation.getInstance(sdk);
		assertEquals(31.23, sdk.getDeviceInfo().getMetrics().get("latitude"));
		assertEquals(121.47, sdk.getDeviceInfo().getMetrics().get("longitude"));
	}

	@Test
	public void appEventsAreRecordedInOrderAndGeneralJoinsTheCallersMap() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("eventId", "old");
		sdk.getAppEventHelper().appActivation();
		sdk.getAppEventHelper().appStartup();
		sdk.getAppEventHelper().appCrash("Main", "java.lang.Error");
		sdk.getAppEventHelper().appGeneral("tutorial", props);
		assertEquals(Arrays.asList("list", "activation", "startup", "crash", "general"), events());
		// appGeneral writes the event name into the caller's own map, replacing "old".
		assertEquals("tutorial", props.get("eventId"));
		assertTrue(last().contains("\"eventId\":\"tutorial\""));
	}

	@Test
	public void messageFormatCarriesTimeAppEventParamsAndDevice() {
		sdk.getAppEventHelper().appCrash("Main", "trace");
		// The fields are ts, appId, event, params and deviceInfo, in that order and separated by
		// backticks, with params and deviceInfo as JSON.
		assertTrue(last(), last().matches("ts=\\d+`appId=com\\.KingOfTank\\.shell`event=crash`params=\\{.*\"activityName\":\"Main\".*\\}`deviceInfo=\\{.*\"deviceId\":\"" + sdk.getDeviceInfo().getDeviceId() + "\".*\\}"));
	}

	@Test
	public void userEventsBindTheAccountIntoTheDeviceInfo() {
		sdk.getGameEventHelper().createUser("yijie", "u1");
		assertTrue(last().contains("event=user.create") && last().contains("\"accountId\":\"u1\""));
		sdk.getAppEventHelper().onlineUser("yijie", "u2");
		assertTrue(last().contains("event=user.online") && last().contains("\"accountId\":\"u2\""));
		sdk.getAppEventHelper().offlineUser("yijie");
		// Going offline empties accountId but keeps userType.
		assertTrue(last().contains("event=user.offline") && last().contains("\"accountId\":\"\"") && last().contains("\"userType\":\"yijie\""));
	}

	@Test
	public void gameEventsAreRecordedWithTheirKeysAndFollowUps() {
		cn.uc.dp.sdk.helpers.GameHelper game = sdk.getGameEventHelper();
		game.createRole("s1", "r");
		game.levelUpTo("s1", "r", 2);
		game.startActivity("s1", "r", 2, "m");
		game.finishActivity("s1", "r", 2, "m", true, 30);
		assertTrue(last().contains("\"passed\":true") && last().contains("\"duration\":30"));
		game.consumeForItems("s1", "r", 2, "shop", "gold", 10, "shell", 3);
		game.payForCoins("s1", "r", 2, 6.0, "gold", 60);
		assertTrue(last().contains("\"source\":\"buy\"") && last().contains("\"number\":60"));
		game.useItems("s1", "r", 2, "battle", "shell", 1);
		assertTrue(last().contains("\"destination\":\"battle\""));
		game.chargeOk("s1", "r", 2, "alipay", "RMB", 6.0);
		game.chargeFailed("s1", "r", 2, "alipay", "RMB", 6.0, "unpaid");
		assertTrue(last().contains("\"reason\":\"unpaid\""));
		game.onlineRole("s1", "r", 2);
		game.offlineRole("s1", "r", 2);
		game.deleteRole("s1", "r", 2);
		// Twelve calls give fifteen names after the start-up "list"; consumeForItems, payForCoins
		// and useItems together record six events.
		assertEquals(Arrays.asList("list", "role.create", "role.levelup", "activity.start", "activity.finish",
				"items.pay", "coins.consume", "items.gain", "account.pay", "coins.gain", "items.consume",
				"account.charge.success", "account.charge.failed", "role.online", "role.offline", "role.delete"), events());
	}

	@Test
	public void uploadSendsGzippedBatchesOfAHundredAndPutsARefusedBatchBack() {
		// With the start-up "list" event this makes 150 stored messages.
		for (int i = 0; i < 149; i++) {
			sdk.getAppEventHelper().appStartup();
		}
		String path = "/api/v2/devices/" + sdk.getDeviceInfo().getDeviceId() + "/events";
		int before = collected("startup").size();
		StandInServers.unavailable.add(path);
		// While the events path refuses, nothing is removed and the server count doesn't change.
		sdk.messageProcessor.run();
		assertEquals(150, store.loadAllMessages().length);
		assertEquals(before, collected("startup").size());

		StandInServers.unavailable.remove(path);
		sdk.messageProcessor.run();
		// One run sends at most 100 messages, leaving 50.
		assertEquals(50, store.loadAllMessages().length);
		sdk.messageProcessor.run();
		assertEquals(0, store.loadAllMessages().length);
		// All 149 startup events arrive in total.
		assertEquals(before + 149, collected("startup").size());
	}

	@Test
	public void productionUploadsOverHttpsTrustingTheSelfSignedCertificate() {
		sdk.init(app, app.getPackageName(), "dp-token-standin", "yijie", Constants.Mode.PRODUCTION);
		sdk.onStop();
		assertTrue(sdk.getServerBaseUrl().startsWith("https://"));
		// Empties the store so the next run sends only the crash.
		store.loadAndRemove(1000);
		sdk.getAppEventHelper().appCrash("Https", "x");
		sdk.messageProcessor.run();
		assertEquals(0, store.loadAllMessages().length);
		// The crash was sent and received over the https base URL.
		assertTrue(collected("crash").stream().anyMatch(e -> e.contains("\"activityName\":\"Https\"")));
	}

	@Test
	public void storeBeyondMessageMaxIsDropped() {
		StringBuilder many = new StringBuilder("m");
		// This builds one more message than messageMax, joined by DELIMITER, and writes them
		// straight into the store's preference.
		for (int i = 0; i < Constants.messageMax; i++) {
			many.append(Constants.DELIMITER).append('m');
		}
		app.getSharedPreferences("DP_SDK", Context.MODE_PRIVATE).edit().putString("DP_SDK_EVENTS", many.toString()).commit();
		// A store over the limit is dropped whole: nothing is returned and nothing is left.
		assertEquals(0, store.loadAndRemove(100).size());
		assertEquals(0, store.loadAllMessages().length);
	}

	@Test
	public void timerSendsAHeartbeatAtMostEveryTwoMinutes() {
		// Zero makes the first run due; the second run follows at once, within two minutes, so
		// only one heartbeat arrives.
		ReflectionHelpers.setField(sdk, "lastPostHeartbeatTime", 0L);
		int before = collected("heartbeat").size();
		sdk.run();
		sdk.run();
		assertEquals(before + 1, collected("heartbeat").size());
	}

	@Test
	public void onStopStopsTheTimerAndOnCheckRestartsIt() {
		ScheduledExecutorService timer = ReflectionHelpers.getField(sdk, "timer");
		// setUp has already stopped it.
		assertTrue(timer.isShutdown());
		sdk.onCheck();
		ScheduledExecutorService restarted = ReflectionHelpers.getField(sdk, "timer");
		assertFalse(restarted.isShutdown());
		// Stopped again so later tests keep sending by hand.
		sdk.onStop();
	}

	@Test
	public void updateDeviceInfoIsKeptAndTheLoggerCanBeSilenced() {
		sdk.updateDeviceInfo(sdk.getDeviceInfo());
		// The device info is saved under DP_SDK_DEVICE in the DP_SDK preferences.
		assertTrue(app.getSharedPreferences("DP_SDK", Context.MODE_PRIVATE).getString("DP_SDK_DEVICE", "")
				.contains(sdk.getDeviceInfo().getDeviceId()));
		sdk.setLoggerEnabled(false);
		ShadowLog.clear();
		sdk.getAppEventHelper().appStartup();
		// Re-enabled before the assert, so a failure doesn't leave the shared SDK silent.
		sdk.setLoggerEnabled(true);
		assertTrue(ShadowLog.getLogsForTag(Constants.SDK_TAG).isEmpty());
	}

	@Test
	public void utilsTurnBytesFilesAndPhoneFactsIntoStrings() throws Exception {
		// Upper-case hex, two digits per byte, with no separator.
		assertEquals("0AFF", Utils.bytesToHex(new byte[] { 0x0A, (byte) 0xFF }));
		// This character takes three bytes in UTF-8.
		assertEquals(3, Utils.getUTF8Bytes("坦").length);
		File bom = File.createTempFile("bom", ".txt");
		Files.write(bom.toPath(), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k' });
		// The leading byte-order mark is dropped.
		assertEquals("ok", Utils.loadFileAsString(bom.getPath()));

		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("860000000000001");
		shadowOf(phone).setSimOperator("46001");
		// Without READ_PHONE_STATE these read as "", even though the telephony values are set.
		assertEquals("", Utils.getIMEI(app));
		assertEquals("", Utils.getIsp(app));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("860000000000001", Utils.getIMEI(app));
		assertEquals("860000000000001", Utils.getDeviceId(app));
		// Once the permission is held, the ISP name is derived from the SIM operator code.
		assertEquals("中国联通", Utils.getIsp(app));
		// Android 10 and later refuse the ids to an app that is not privileged, even with the permission
		shadowOf(phone).setReadPhoneStatePermission(false);
		assertEquals("", Utils.getDeviceId(app));
		assertEquals("", Utils.getIMEI(app));
		assertEquals("", Utils.getIMSI(app));
		// and the mobile network's type, which then counts as unknown
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection so the network reports its type name as MOBILE.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		// Subtype 0 is TelephonyManager.NETWORK_TYPE_UNKNOWN, and the expected answer for it is
		// "2G".
		assertEquals("2G", Utils.getNetworkType(app));
	}
}
