/*
 * Launches the shell as a new process and checks that the game is told StartUp() and that PreLoad
 * then picks server 1's list.json.
 */
package com.ixbetro.shell;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LaunchApp;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsAndTellsTheGameStartUpAfterTheUpdateCheck() throws Exception {
		Shell.launch();
		assertTrue(Shell.waitTold("StartUp()"));
		assertTrue(LaunchApp.waitFor(10, () -> PreLoad.getListJson().contains("\"server\":1")));
	}
}
