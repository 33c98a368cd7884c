/*
 * Keeps the pending message queue as one delimiter-joined string in a private SharedPreferences
 * file, alongside the latest device JSON. persist and putBack append to that string. loadAndRemove
 * sorts it, takes up to a count off the front, and writes the rest back. Each instance method
 * locks on this instance, so a read-modify-write cycle on the timer thread cannot interleave with
 * event recording on other threads.
 */
package cn.uc.dp.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.dp.sdk.events.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LocalStore {
	/**
	 * These are keys inside the single preferences file named by PREFS_SDK, not separate files.
	 */
	private static final String PREFS_DEVICE = "DP_SDK_DEVICE";
	private static final String PREFS_EVENTS = "DP_SDK_EVENTS";
	private static final String PREFS_SDK = "DP_SDK";

	/**
	 * Puts the delimiter only between elements: [a, b, c] gives "a```b```c", and an empty list
	 * gives "".
	 */
	static String join(Collection<String> list, String delim) {

		StringBuilder buf = new StringBuilder();
		int num = list.size();
		int i = 0;
		for (String str : list) {
			buf.append(str);
			if ((i + 1) < num) {
				buf.append(delim);
			}
			i++;
		}
		return buf.toString();
	}

	private SharedPreferences internalStore;

	LocalStore(Context context) {
		internalStore = context.getSharedPreferences(PREFS_SDK, Context.MODE_PRIVATE);
	}

	public String[] loadAllMessages() {
		synchronized (this) {
			String messageString = internalStore.getString(PREFS_EVENTS, "");

			// Guard needed because splitting an empty string would return one empty element
			// instead of none.
			if (messageString.length() == 0) {
				return new String[0];
			}
			// The delimiter is applied as a regex. A message that itself contains it would come
			// back as two messages.
			return messageString.split(Constants.DELIMITER);
		}
	}

	public List<String> loadAndRemove(int count) {
		synchronized (this) {
			String[] messages = loadAllMessages();
			List<String> arr = new ArrayList<String>(Arrays.asList(messages));

			// Over the limit the whole queue is discarded: the result is empty and an empty string
			// is stored.
			if (arr.size() > Constants.messageMax) {
				arr.clear();
			} else {
				// The sort is lexicographic by text, so messages are not taken in insertion order.
				Collections.sort(arr);
			}

			// Example: with 250 stored messages and count 100, the first 100 are returned and the
			// other 150 are written back.
			List<String> result = arr.subList(0, Math.min(arr.size(), count));


			String joined = join(
					arr.subList(Math.min(arr.size(), count), arr.size()),
					Constants.DELIMITER);

			// commit writes synchronously, so the removal is stored before the batch is handed
			// out.
			internalStore.edit().putString(PREFS_EVENTS, joined).commit();

			Logger.debug("Messages from store: " + result);

			return result;
		}
	}

	public void persist(Message message) {

		synchronized (this) {
			List<String> arr = new ArrayList<String>(Arrays.asList(loadAllMessages()));
			arr.add(message.toString());
			String joined = join(arr, Constants.DELIMITER);
			internalStore.edit().putString(PREFS_EVENTS, joined).commit();
			Logger.debug("Message saved to local store: " + message);
		}
	}

	public void putBack(List<String> messages) {
		synchronized (this) {
			List<String> arr = new ArrayList<String>(Arrays.asList(loadAllMessages()));
			// Returned messages go to the end, but the next loadAndRemove sorts the queue again
			// anyway.
			arr.addAll(messages);
			String joined = join(arr, Constants.DELIMITER);
			internalStore.edit().putString(PREFS_EVENTS, joined).commit();
			Logger.debug("Messages put back: " + messages);
		}
	}

	public void updateDeviceInfo(DeviceInfo device) {
		synchronized (this) {
			internalStore.edit().putString(PREFS_DEVICE, device.toString()).commit();
		}
	}
}
