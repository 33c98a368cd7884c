/*
 * Stand-in for the Cocos2d-x engine's Lua bridge (the game side of IxbetroCom): no engine runs here,
 * so each call the shell makes to the game is printed and kept in order.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

	/** Every call the shell made to the game, as "function(arg)". */
	public static final List<String> calls = new ArrayList<String>();

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		String call = luaFunctionName + "(" + value + ")";
		synchronized (calls) {
			calls.add(call);
		}
		System.out.println("game <- " + call);
		return 0;
	}
}
