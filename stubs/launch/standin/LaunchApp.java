/*
 * The start command's launcher (not a test): starts the stand-in servers, launches the launcher
 * activity under Robolectric, lets start-up run and prints each call the shell made to the game and
 * each event the collector took. -Dgame.calls="name:arg;..." then makes the game's calls in order:
 * a listener name goes through IxbetroCom.toCall; "login", "enterGame:<player json>", "pay:<money>"
 * and "back" go to the channel handlers and the back key.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixbetro.shell.Config;
import com.ixbetro.shell.IxbetroCom;
import com.ixbetro.shell.PreLoad;
import com.mofang.api.EventArgs;
import com.mofang.api.MofangAPI;
import com.synodex.slg.ship.Ixbetro_YiJieSDKActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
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
		Ixbetro_YiJieSDKActivity activity = Robolectric.buildActivity(Ixbetro_YiJieSDKActivity.class).setup().get();
		waitFor(10, () -> !PreLoad.getListJson().isEmpty() && Cocos2dxLuaJavaBridge.calls.contains("StartUp()"));
		System.out.println("server list: " + PreLoad.getServerList());
		System.out.println("list.json of server " + PreLoad.getResUrlServerId() + ": " + PreLoad.getListJson());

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
			} else {
				System.out.println("shell answers: " + IxbetroCom.toCall(name, arg));
			}
			waitFor(3, () -> false);
			if (ShadowToast.getLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
			}
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
				System.out.println("dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
				ShadowDialog.reset();
			}
		}
		int sent = StandInServers.events.size();
		waitFor(25, () -> StandInServers.events.size() > sent);
		System.out.println("calls to the game: " + Cocos2dxLuaJavaBridge.calls);
		System.out.println("events at the collector: " + StandInServers.events.size());
	}
}
