/*
 * Stand-in for the sign-in/billing SDK's utilities: gives the channel id this build runs under.
 */
package com.snowfish.cn.ganga.base;

import android.content.Context;

public class IUtils {

	/** The channel id; a run may set it. */
	public static String channelId = "{STANDIN-CHANNEL}";

	public static String getChannelId(Context context) {
		return channelId;
	}
}
