/*
 * Runs submitted tasks one at a time, in submit order, on a single shared background thread.
 */
package com.ixbetro.shell.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadMgr {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void sumbitOneTask(Runnable task) {
		executor.submit(task);
	}
}
