package com.ixbetro.shell;

import com.ixbetro.components.stat.StepStat.StepType;
import com.synodex.slg.ship.Ixbetro_YiJieSDKActivity;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import standin.LaunchApp;
import standin.StandInServers;

/** Launches the shell as the device does, and waits for what it tells the game. */
public class Shell {

	/** A new process: nothing preloaded yet, no call to the game yet. */
	public static Ixbetro_YiJieSDKActivity launch() throws Exception {
		Cocos2dxLuaJavaBridge.calls.clear();
		for (String field : new String[] { "_serverList", "_listJson", "_serverId" }) {
			ReflectionHelpers.setStaticField(PreLoad.class, field, "");
		}
		Ixbetro_YiJieSDKActivity activity = Robolectric.buildActivity(Ixbetro_YiJieSDKActivity.class).setup().get();
		LaunchApp.waitFor(10, () -> told("StartUp()") || told("ShowDownloadDlg("));
		return activity;
	}

	/** Whether the game was told this call (or one starting with it, for a call ending in "("). */
	public static boolean told(String call) {
		synchronized (Cocos2dxLuaJavaBridge.calls) {
			for (String c : Cocos2dxLuaJavaBridge.calls) {
				if (call.endsWith("(") ? c.startsWith(call) : c.equals(call)) {
					return true;
				}
			}
			return false;
		}
	}

	public static boolean waitTold(String call) throws Exception {
		return LaunchApp.waitFor(10, () -> told(call));
	}

	/** How many times the stand-in stats server took this step. */
	public static int steps(StepType step) {
		int n = 0;
		synchronized (StandInServers.steps) {
			for (Map<String, String> form : StandInServers.steps) {
				n += String.valueOf(step.getValue()).equals(form.get("step")) ? 1 : 0;
			}
		}
		return n;
	}
}
