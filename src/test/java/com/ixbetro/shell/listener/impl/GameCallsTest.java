/*
 * Calls the shell the way the game does, through IxbetroCom.toCall with a name and one string
 * argument. Tests check the returned string, files under external storage, IxbetroHelper's static
 * fields, or calls told back to the game. setUp relaunches the shell, which clears recorded bridge
 * calls. It also resets the picked-image map, recorder and player that IxbetroHelper keeps
 * statically. tearDown makes every StandInServers path reachable again. Work finished on other
 * threads is polled with LaunchApp.waitFor.
 */
package com.ixbetro.shell.listener.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import cn.uc.dp.sdk.Utils;

import com.ixbetro.shell.Config;
import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.IxbetroHelper;
import com.ixbetro.shell.PreLoad;
import com.ixbetro.shell.Shell;
import com.ixbetro.shell.utils.UploadUtil;
import com.mofang.api.MofangAPI;
import com.synodex.slg.ship.Ixbetro_YiJieSDKActivity;
import com.zhy.imageloader.SelectImagesActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.LaunchApp;
import standin.StandInServers;

/** The game's calls into the shell, through IxbetroCom.toCall as the launcher registers them. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

	/**
	 * The launched activity, used for system services and, through its shadow, for started
	 * activities and returned results.
	 */
	private Ixbetro_YiJieSDKActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = Shell.launch();
		IxbetroHelper.imageBase64s.clear();
		IxbetroHelper.recorderInstance = null;
		IxbetroHelper.speexPlayer = null;
	}

	@After
	public void tearDown() {
		StandInServers.unavailable.clear();
	}

	/**
	 * Writes UTF-8 text to a file, creating missing parent folders first. Tests place these paths
	 * under the shell's external storage path.
	 */
	private static File file(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * getConfig answers the app name, the login user (empty before any login), Config values and
	 * the MAC helper's value. An unknown key gives an empty string, and imei needs both a device
	 * id and READ_PHONE_STATE.
	 */
	@Test
	public void getConfigAnswersNamesIdsAndConfigValues() {
		assertEquals("坦克之王", IxbetroCom.toCall("getConfig", "gameName"));
		assertEquals("", IxbetroCom.toCall("getConfig", "userId"));
		assertEquals(Config.instance().uuid, IxbetroCom.toCall("getConfig", "uuid"));
		assertEquals(Utils.getMACAddress(null), IxbetroCom.toCall("getConfig", "mac"));
		assertEquals("kot", IxbetroCom.toCall("getConfig", "Game_Key"));
		assertEquals("", IxbetroCom.toCall("getConfig", "noSuchKey"));
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("860000000000001", IxbetroCom.toCall("getConfig", "imei"));
	}

	/**
	 * netStatus answers 2 before any change, 3 for a connected mobile network and 1 once no
	 * network is active.
	 */
	@Test
	public void netStatusTellsNoneWifiOrOther() {
		assertEquals("2", IxbetroCom.toCall("netStatus", ""));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("3", IxbetroCom.toCall("netStatus", ""));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("1", IxbetroCom.toCall("netStatus", ""));
	}

	/**
	 * deleteFiles takes paths joined by '|' and removes files and whole folders alike, leaving
	 * unnamed files in place. An empty argument clears the simpleImage folder instead.
	 */
	@Test
	public void deleteFilesTakesEachPathOrTheImageFolder() throws Exception {
		String base = IxbetroHelper.getExtStoragePath();
		File a = file(base + "/a.txt", "a"), b = file(base + "/dir/b.txt", "b"), kept = file(base + "/c.txt", "c");
		IxbetroCom.toCall("deleteFiles", a.getPath() + "|" + b.getParent());
		assertFalse(a.exists() || b.exists());
		assertTrue(kept.exists());
		File image = file(base + "/simpleImage/x.png", "x");
		IxbetroCom.toCall("deleteFiles", "");
		assertFalse(image.exists());
	}

	/**
	 * Without RECORD_AUDIO the game is still told RecorderSend2Server(), but no recorder is made
	 * and a permission toast shows. Once granted, recording writes one .spx file to the voice
	 * folder.
	 */
	@Test
	public void recorderStartNeedsThePermissionThenRecordsIntoTheVoiceFolder() throws Exception {
		IxbetroCom.toCall("recorderStart", "");
		assertTrue(Shell.told("RecorderSend2Server()"));
		assertTrue(LaunchApp.waitFor(5, () -> "请开启录音权限".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(IxbetroHelper.recorderInstance);

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		File voice = new File(UploadUtil.voicePath());
		IxbetroCom.toCall("recorderStart", "");
		assertNotNull(IxbetroHelper.recorderInstance);
		assertTrue(LaunchApp.waitFor(5, () -> voice.list().length == 1 && voice.list()[0].endsWith(".spx")));
		String first = voice.list()[0];
		IxbetroHelper.speexPlayer = new com.gauss.recorder.SpeexPlayer(first, 1f, 3);
		// A second start drops the playing SpeexPlayer and leaves a single file with a new name in
		// the voice folder.
		IxbetroCom.toCall("recorderStart", "");
		assertNull(IxbetroHelper.speexPlayer);
		assertTrue(LaunchApp.waitFor(5, () -> voice.list().length == 1 && !voice.list()[0].equals(first)));
		// Turns recording off so the recorder stops writing after the test.
		IxbetroHelper.recorderInstance.setRecording(false, false);
	}

	/**
	 * recorderPlay downloads the named file from the selected server into the voice folder and
	 * plays it there.
	 */
	@Test
	public void recorderPlayDownloadsFromTheServerAndPlaysOnlyInsideTheVoiceFolder() throws Exception {
		// the game picks its server from the preloaded list, which holds the voice download url
		assertTrue(LaunchApp.waitFor(10, () -> !PreLoad.getServerList().isEmpty()));
		// Selects server 1, whose entry in the preloaded list gives the download url.
		MofangAPI.getLoginDelegate().setSelectServerId(1);
		// A name that climbs out of the voice folder is refused at once with
		// DownloadRecorderFailed().
		IxbetroCom.toCall("recorderPlay", "{\"server\":\"../../escape.spx\"}");
		assertTrue(Shell.told("DownloadRecorderFailed()"));

		// Clearing the calls lets the next check see only this play's outcome.
		org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls.clear();
		IxbetroCom.toCall("recorderPlay", "{\"server\":\"hello.spx\"}");
		assertTrue(LaunchApp.waitFor(10, () -> IxbetroHelper.speexPlayer != null && IxbetroHelper.speexPlayer.isPlaying()));
		assertEquals("stand-in speex voice message\n",
				new String(Files.readAllBytes(new File(UploadUtil.voicePath() + "hello.spx").toPath()), "UTF-8"));
		assertFalse(Shell.told("DownloadRecorderFailed()"));

		// A file the server lacks fails after the download attempt, so the failure is awaited
		// rather than read at once.
		IxbetroCom.toCall("recorderPlay", "{\"server\":\"missing.spx\"}");
		assertTrue(Shell.waitTold("DownloadRecorderFailed()"));
	}

	/**
	 * The picker lists images under external storage but skips the simpleImage folder, so only
	 * tank.png appears. Picking it returns RESULT_OK with its Uri. Feeding that result back to the
	 * activity stores the file's bytes in Base64 under the tag passed to selectImage.
	 */
	@Test
	public void selectImageOpensThePickerAndKeepsThePickedImageUnderItsTag() throws Exception {
		String root = IxbetroHelper.getExtStoragePath();
		File photo = file(root + "/photos/tank.png", "png bytes");
		file(root + "/simpleImage/old.png", "excluded");
		IxbetroCom.toCall("selectImage", "avatar");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectImagesActivity.class.getName(), pick.getComponent().getClassName());

		SelectImagesActivity picker = Robolectric.buildActivity(SelectImagesActivity.class, pick).setup().get();
		ListView list = (ListView) shadowOf(picker).getContentView();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(Base64.getEncoder().encodeToString("png bytes".getBytes("UTF-8")), IxbetroHelper.imageBase64s.get("avatar"));
		assertEquals(photo.getPath(), shadowOf(picker).getResultIntent().getData().getPath());
	}

	/**
	 * With /upload/image unreachable the game gets UpLoadPicfinish(error) and both images stay
	 * kept. Once it is reachable, every kept image is uploaded and the map empties.
	 */
	@Test
	public void uploadImagesSendsEachKeptImageOrTellsTheGameError() throws Exception {
		IxbetroHelper.imageBase64s.put("a", Base64.getEncoder().encodeToString(new byte[] { 1, 2 }));
		IxbetroHelper.imageBase64s.put("b", Base64.getEncoder().encodeToString(new byte[] { 3 }));
		StandInServers.unavailable.add("/upload/image");
		IxbetroCom.toCall("uploadImages", "");
		assertTrue(Shell.told("UpLoadPicfinish(error)"));
		assertEquals(2, IxbetroHelper.imageBase64s.size());

		StandInServers.unavailable.clear();
		IxbetroCom.toCall("uploadImages", "");
		assertTrue(IxbetroHelper.imageBase64s.isEmpty());
		// The last recorded call carries the returned image URLs between the parentheses, joined
		// by ';', one for each of the two images.
		String call = org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls.get(org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls.size() - 1);
		String[] urls = call.substring("UpLoadPicfinish(".length(), call.length() - 1).split(";");
		assertEquals(2, urls.length);
		assertTrue(Arrays.stream(urls).allMatch(u -> u.matches("http://game\\.example:5555/images/.+\\.png")));
	}
}
