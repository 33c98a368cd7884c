/*
 * Looks up a string resource by name and returns the name itself when getIdentifier gives 0
 * because no such resource exists; for example, a missing "exit_title" returns "exit_title".
 */
package com.ixbetro.util;

import android.content.Context;

/**
 * 按名字读取字符串资源
 */
public class ResoureUtil {

	public static String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string",
				context.getPackageName());
		return id == 0 ? name : context.getString(id);
	}
}
