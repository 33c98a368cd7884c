package com.ixbetro.shell;

import static org.junit.Assert.assertTrue;

import com.synodex.slg.ship.Ixbetro_YiJieSDKActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.LaunchApp;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsAndTellsTheGameStartUpAfterTheUpdateCheck() throws Exception {
		Cocos2dxLuaJavaBridge.calls.clear();
		Robolectric.buildActivity(Ixbetro_YiJieSDKActivity.class).setup();
		assertTrue(LaunchApp.waitFor(10, () -> Cocos2dxLuaJavaBridge.calls.contains("StartUp()")));
		assertTrue(LaunchApp.waitFor(10, () -> PreLoad.getListJson().contains("\"server\":1")));
	}
}
