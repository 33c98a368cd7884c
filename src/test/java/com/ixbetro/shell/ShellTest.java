/*
 * Drives the shell's start-up work under Robolectric, through the launcher activity or the static
 * calls the game makes. Each test starts with Shell.launch, which empties the recorded bridge
 * calls and PreLoad's static fields. The tests then call shell entry points and check what the
 * game was told or which steps StandInServers recorded. Server failures come from adding request
 * paths to StandInServers.unavailable. Jobs that finish on other threads are polled with
 * LaunchApp.waitFor. Because the update checker, the common handler and the unavailable set are
 * shared static state, tearDown puts them back after every test.
 */
package com.ixbetro.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.KingOfTank.shell.R;
import com.ixbetro.components.stat.StepStat;
import com.ixbetro.components.stat.StepStat.StepType;
import com.ixbetro.components.update.UpdateServiceChecker;
import com.mofang.api.EventArgs;
import com.mofang.api.ICommonHandler;
import com.mofang.api.MofangAPI;
import com.synodex.slg.ship.Ixbetro_YiJieSDKActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.LaunchApp;
import standin.StandInServers;

/** The shell's start-up jobs, run from the launcher activity or the public calls the game makes. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Update package URL served by StandInServers; both update tests download from it, and the
	 * error test later makes its path unavailable to force a failed download.
	 */
	private static final String APK = "http://game.example:5555/update/game.apk";
	/**
	 * Digest that the downloaded package matches: passing it lets the update succeed, while a
	 * differing digest makes the check fail.
	 */
	private static final String APK_MD5 = "c93fc95feaac665a599c5ec26cd328a2";

	/**
	 * Without this reset, an unavailable path or a serviceState of 2 or 3 set by the download test
	 * would carry into the next test's launch.
	 */
	@After
	public void tearDown() {
		StandInServers.unavailable.clear();
		ReflectionHelpers.setField(UpdateServiceChecker.getInstance(), "serviceState", 1);
		MofangAPI.setCommonHandler(null);
	}

	/**
	 * Seeds the saved default server id in the prefs file before launch. PreLoad must then take
	 * server 2's list.json and resource-url id, while the full server list still includes server
	 * 1.
	 */
	@Test
	public void preloadTakesTheSavedDefaultServersListJson() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
				.edit().putString("defServerId", "2").commit();
		Shell.launch();
		assertTrue(LaunchApp.waitFor(10, () -> PreLoad.getListJson().contains("\"server\":2")));
		assertEquals("2", PreLoad.getResUrlServerId());
		assertTrue(PreLoad.getServerList().contains("\"id\":1"));
	}

	/**
	 * An id the list lacks (9) falls back to the first server, 1. Then a relaunch with the primary
	 * list unreachable must load the backup list instead.
	 */
	@Test
	public void preloadFallsBackToTheFirstServerAndToTheBackupUrl() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
				.edit().putString("defServerId", "9").commit();
		Shell.launch();
		assertTrue(LaunchApp.waitFor(10, () -> PreLoad.getListJson().contains("\"server\":1")));
		assertEquals("1", PreLoad.getResUrlServerId());

		// Blocking the primary list path forces the second launch onto the backup URL.
		StandInServers.unavailable.add("/serverlist.json");
		Shell.launch();
		// the backup list holds server 2 alone
		assertTrue(LaunchApp.waitFor(10, () -> PreLoad.getListJson().contains("\"server\":2")));
		// Server 1 is absent, so the backup list replaced the server list rather than adding to
		// it.
		assertFalse(PreLoad.getServerList().contains("\"id\":1"));
	}

	/**
	 * serviceState 2 with downloadProgress 40 stands for a download already running, so launch
	 * must tell ShowDownloadDlg(40) and hold back StartUp(). Shell.launch returns only once one of
	 * those calls is recorded, so these checks need no wait.
	 */
	@Test
	public void aDownloadInProgressAtStartShowsItsDialogInsteadOfStartUp() throws Exception {
		ReflectionHelpers.setField(UpdateServiceChecker.getInstance(), "serviceState", 2);
		ReflectionHelpers.setField(UpdateServiceChecker.getInstance(), "downloadProgress", 40);
		Shell.launch();
		assertTrue(Shell.told("ShowDownloadDlg(40)"));
		assertFalse(Shell.told("StartUp()"));

		// With serviceState 3 the same relaunch reaches StartUp() again.
		ReflectionHelpers.setField(UpdateServiceChecker.getInstance(), "serviceState", 3);
		Shell.launch();
		assertTrue(Shell.told("StartUp()"));
	}

	/**
	 * A self-update with the matching digest tells the game ShowDownloadDlg(0) first and
	 * UpdateProgress(100) at the end. It also sends an APKDownloadSuccess step and tells no
	 * DownloadError().
	 */
	@Test
	public void selfUpdateDownloadsChecksTheMd5AndOpensTheInstaller() throws Exception {
		Ixbetro_YiJieSDKActivity activity = Shell.launch();
		// Shell.launch does not clear StandInServers.steps, so success is judged against the count
		// taken here.
		int before = Shell.steps(StepType.APKDownloadSuccess);
		IxbetroUpdate.beginUpdate(APK, APK_MD5);
		assertTrue(Shell.waitTold("UpdateProgress(100)"));
		assertTrue(Shell.told("ShowDownloadDlg(0)"));
		assertTrue(LaunchApp.waitFor(10, () -> Shell.steps(StepType.APKDownloadSuccess) > before));
		assertFalse(Shell.told("DownloadError()"));

		// installApk starts an ACTION_VIEW intent with the package MIME type. Reading the file at
		// its data path shows the intent points at the downloaded bytes.
		IxbetroUpdate.installApk();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("stand-in update package for the self-update job\n",
				new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	/**
	 * A digest that does not match fails after the download: the game gets DownloadError(), a
	 * toast asks to check the network, and an APKDownloadError step is sent.
	 */
	@Test
	public void aWrongMd5OrAFailedDownloadIsADownloadError() throws Exception {
		Shell.launch();
		int before = Shell.steps(StepType.APKDownloadError);
		IxbetroUpdate.beginUpdate(APK, "00000000000000000000000000000000");
		assertTrue(Shell.waitTold("DownloadError()"));
		assertEquals("更新包下载失败，请检查网络后重试！", ShadowToast.getTextOfLatestToast());
		assertTrue(LaunchApp.waitFor(10, () -> Shell.steps(StepType.APKDownloadError) > before));

		// The relaunch clears the recorded calls, so the second DownloadError() comes from the
		// unreachable package path and not from the first case.
		Shell.launch();
		StandInServers.unavailable.add("/update/game.apk");
		IxbetroUpdate.beginUpdate(APK, APK_MD5);
		assertTrue(Shell.waitTold("DownloadError()"));
	}

	/**
	 * The back key opens an exit confirmation. Its negative button must reach the common handler's
	 * onExitCanceled exactly once and leave the activity running.
	 */
	@Test
	public void backKeyAsksBeforeExitAndReportsACancel() throws Exception {
		Ixbetro_YiJieSDKActivity activity = Shell.launch();
		List<String> canceled = new ArrayList<String>();
		MofangAPI.setCommonHandler(new ICommonHandler() {
			@Override
			public void onExitCanceled(EventArgs args) {
				canceled.add("canceled");
			}
		});
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A condition that is never true turns waitFor into a plain pause, giving the posted
		// dialog time to show.
		LaunchApp.waitFor(1, () -> false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(LaunchApp.waitFor(2, () -> canceled.size() == 1));
		assertFalse(activity.isFinishing());

		// showExitDialog takes a title and a message, and the title is checked. showForbidDialog
		// shows its fixed outdated-version message.
		IxbetroHelper.showExitDialog("再见", "要走了吗？");
		LaunchApp.waitFor(1, () -> false);
		assertEquals("再见", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
		IxbetroHelper.showForbidDialog();
		LaunchApp.waitFor(1, () -> false);
		assertEquals("当前版本过低，请下载最新版本后再进入游戏。", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
	}

	/**
	 * A synchronous BridgeLogin is sent and the saved step for this uuid, game key, channel key
	 * and version becomes 4.
	 */
	@Test
	public void aStepIsSentOnlyAboveTheSavedOneAndKeptOnceTaken() throws Exception {
		Ixbetro_YiJieSDKActivity activity = Shell.launch();
		Config config = Config.instance();
		String version = IxbetroHelper.getVersion();
		int bridge = Shell.steps(StepType.BridgeLogin);
		int select = Shell.steps(StepType.SelectServer);
		IxbetroHelper.statStepOfStartUpSync(StepType.BridgeLogin);
		assertEquals(bridge + 1, Shell.steps(StepType.BridgeLogin));
		assertEquals(4, StepStat.getSavedStep(activity, config.uuid, config.Game_Key, config.QD_Key, version));

		// Neither the sync nor the async helper sends SelectServer now, because it is not above
		// the saved step. _statStepOfStartUp sends it anyway and leaves the saved step at 4.
		IxbetroHelper.statStepOfStartUpSync(StepType.SelectServer);
		IxbetroHelper.statStepOfStartUp(StepType.SelectServer);
		// The pause gives the async call time to send, so an unchanged count shows it was skipped.
		LaunchApp.waitFor(1, () -> false);
		assertEquals(select, Shell.steps(StepType.SelectServer));
		IxbetroHelper._statStepOfStartUp(StepType.SelectServer);
		assertTrue(LaunchApp.waitFor(10, () -> Shell.steps(StepType.SelectServer) == select + 1));
		assertEquals(4, StepStat.getSavedStep(activity, config.uuid, config.Game_Key, config.QD_Key, version));

		// With /stat/step unavailable, BridgeLoginSuccess is not taken by the server and the saved
		// step stays 4: a step is saved only after the server accepts it.
		StandInServers.unavailable.add("/stat/step");
		IxbetroHelper.statStepOfStartUpSync(StepType.BridgeLoginSuccess);
		assertEquals(4, StepStat.getSavedStep(activity, config.uuid, config.Game_Key, config.QD_Key, version));
	}

	/**
	 * Opened with a url extra, the page loads that url and shows the app name. Back steps the
	 * WebView back while it can go back and finishes the activity once it cannot. Close is checked
	 * on a second instance, because the first is already finishing.
	 */
	@Test
	public void webPageScreenLoadsShowsTheAppNameAndStepsBackThenCloses() {
		String url = "http://game.example:5555/res1/Resources/list.json";
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url)).setup();
		WebViewActivity page = controller.get();
		WebView web = page.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals("坦克之王", ((android.widget.TextView) page.findViewById(R.id.title_text)).getText().toString());

		// setCanGoBack decides which branch the back button takes: go back (one invocation) or
		// finish.
		shadowOf(web).setCanGoBack(true);
		page.findViewById(R.id.back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(web).setCanGoBack(false);
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());

		WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url)).setup().get();
		other.findViewById(R.id.close).performClick();
		assertTrue(other.isFinishing());
	}

	/**
	 * getMetaValue gives null while the package has no CHANNEL meta-data, and reads the value once
	 * it is put into the application metaData bundle.
	 */
	@Test
	public void helperCallsTheGameMakes() throws Exception {
		Ixbetro_YiJieSDKActivity activity = Shell.launch();
		assertEquals("1.0.0", IxbetroHelper.getVersion());
		assertEquals("坦克之王", IxbetroHelper.getAppName(activity.getApplicationInfo(), activity.getPackageManager()));
		assertTrue(IxbetroHelper.getExtStoragePath().endsWith("/com.KingOfTank.shell"));
		assertNull(IxbetroHelper.getMetaValue(activity, "CHANNEL"));
		// Edits the package manager's mutable PackageInfo in place, so the next meta-data lookup
		// sees the new bundle.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("CHANNEL", "yijie");
		assertEquals("yijie", IxbetroHelper.getMetaValue(activity, "CHANNEL"));
		assertNotNull(IxbetroHelper.getHandler());
	}
}
