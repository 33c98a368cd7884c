/*
 * The start command's launcher (not a test), a stand-in for the device: starts the stand-in servers,
 * grants the permissions the manifest requests as a device does at install, gives the phone an IMEI,
 * puts a photo into the gallery (DCIM), launches the launcher activity under Robolectric, lets start-up run and prints each
 * call the shell made to the game and each event the collector took. -Dgame.calls="name:arg;..."
 * then makes the game's calls in order: a listener name goes through IxbetroCom.toCall;
 * "<Class>.<method>:<arg>,<arg>" calls that public static method of com.ixbetro.shell; "login",
 * "enterGame:<player json>", "pay:<money>" and "back" go to the channel handlers and the back key;
 * "pick:<n>" taps the n-th image in the open picker; "web:<url>" opens the web page screen. After
 * each step it prints each screen the shell started.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.KingOfTank.shell.R;
import com.ixbetro.shell.Config;
import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.PreLoad;
import com.ixbetro.shell.WebViewActivity;
import com.mofang.api.EventArgs;
import com.mofang.api.MofangAPI;
import com.synodex.slg.ship.Ixbetro_YiJieSDKActivity;
import com.zhy.imageloader.SelectImagesActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/** Runs the main looper until the condition holds or the seconds run out; tells which. */
	public static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	@Test
	public void launch() throws Exception {
		StandInServers.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM");
		gallery.mkdirs();
		Files.copy(Paths.get(StandInServers.DIR, "photo.png"), new File(gallery, "photo.png").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Ixbetro_YiJieSDKActivity activity = Robolectric.buildActivity(Ixbetro_YiJieSDKActivity.class).setup().get();
		waitFor(10, () -> !PreLoad.getListJson().isEmpty() && Cocos2dxLuaJavaBridge.calls.contains("StartUp()"));
		System.out.println("server list: " + PreLoad.getServerList());
		System.out.println("list.json of server " + PreLoad.getResUrlServerId() + ": " + PreLoad.getListJson());

		Intent picker = null;
		for (String call : System.getProperty("game.calls", "").split(";")) {
			if (call.isEmpty()) {
				continue;
			}
			String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
			String arg = call.substring(name.length()).replaceFirst("^:", "");
			System.out.println("game -> " + name + "(" + arg + ")");
			if (name.equals("login")) {
				MofangAPI.getLoginHandler().onLogin(new EventArgs());
			} else if (name.equals("enterGame")) {
				MofangAPI.getLoginDelegate().setPlayerInfo(arg);
				MofangAPI.getLoginHandler().onLoginCompletedWithGame(new EventArgs());
			} else if (name.equals("pay")) {
				EventArgs args = new EventArgs();
				args.addEventData(Config.instance().QD_Key, "1");
				args.addEventData("money", arg);
				args.addEventData("gold", String.valueOf((int) (Double.parseDouble(arg) * 10)));
				MofangAPI.getPayHandler().onPay(args);
			} else if (name.equals("back")) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (name.equals("pick")) {
				SelectImagesActivity pick = Robolectric.buildActivity(SelectImagesActivity.class, picker).setup().get();
				shadowOf((ListView) shadowOf(pick).getContentView()).performItemClick(Integer.parseInt(arg) - 1);
				System.out.println("picked: " + shadowOf(pick).getResultIntent().getData().getPath());
				shadowOf(activity).receiveResult(picker, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
			} else if (name.equals("web")) {
				WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
						new Intent(activity, WebViewActivity.class).putExtra("url", arg)).setup().get();
				System.out.println("web page: " + ((TextView) page.findViewById(R.id.title_text)).getText() + ", loaded "
						+ shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
			} else if (name.contains(".")) {
				callStatic(name, arg, activity);
			} else {
				System.out.println("shell answers: " + IxbetroCom.toCall(name, arg));
			}
			waitFor(3, () -> false);
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
				ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
				System.out.println("dialog: " + dialog.getTitle() + " / " + dialog.getMessage());
				ShadowDialog.reset();
			}
			IntentForResult started;
			while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				Intent intent = started.intent;
				System.out.println("screen: " + (intent.getComponent() != null ? intent.getComponent().getClassName()
						: intent.getAction()) + (intent.getData() != null ? " " + intent.getData() : ""));
				picker = intent.getComponent() != null && intent.getComponent().getClassName()
						.equals(SelectImagesActivity.class.getName()) ? intent : picker;
			}
		}
		int sent = StandInServers.events.size();
		waitFor(25, () -> StandInServers.events.size() > sent);
		System.out.println("calls to the game: " + Cocos2dxLuaJavaBridge.calls);
		System.out.println("events at the collector: " + StandInServers.events.size());
	}

	/**
	 * Calls the public static method of com.ixbetro.shell.<Class> named, with as many arguments as
	 * given (comma-separated), as the engine's bridge does; a Context parameter gets the activity.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void callStatic(String name, String arg, Context activity) throws Exception {
		Class<?> type = Class.forName("com.ixbetro.shell." + name.substring(0, name.indexOf('.')));
		List<String> args = new ArrayList<String>(arg.isEmpty() ? List.of() : List.of(arg.split(",", -1)));
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (!Modifier.isStatic(method.getModifiers()) || !method.getName().equals(name.substring(name.indexOf('.') + 1))
					|| params.length != args.size() + Arrays.stream(params).filter(Context.class::isAssignableFrom).count()) {
				continue;
			}
			Object[] values = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				values[i] = Context.class.isAssignableFrom(params[i]) ? activity
						: params[i] == int.class ? Integer.valueOf(args.remove(0))
						: params[i] == boolean.class ? Boolean.valueOf(args.remove(0))
						: params[i].isEnum() ? Enum.valueOf((Class) params[i], args.remove(0)) : args.remove(0);
			}
			Object result = method.invoke(null, values);
			if (method.getReturnType() != void.class) {
				System.out.println("shell answers: " + result);
			}
			return;
		}
		throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
	}
}
