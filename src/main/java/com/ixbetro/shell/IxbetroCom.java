/*
 * Two-way bridge between the Java shell and the game's Lua code: toCall dispatches a named call
 * from the game to the listener registered under that name, and callGameFunction calls a global
 * Lua function by name with one string argument.
 */
package com.ixbetro.shell;

import android.util.Log;

import com.ixbetro.shell.listener.IToCallListener;
import com.ixbetro.shell.listener.ToCallGame;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * 壳与游戏之间的通道
 */
public class IxbetroCom {

	private static final Map<String, IToCallListener> listeners = new HashMap<String, IToCallListener>();

	public static void registerListener(String name, IToCallListener listener) {
		listeners.put(name, listener);
	}

	/** 游戏调用壳 */
	public static String toCall(String name, String arg) {
		IToCallListener listener = listeners.get(name);
		if (listener == null) {
			Log.e("IxbetroCom", "no listener: " + name);
			// An unknown name gets "" rather than an exception.
			return "";
		}
		return listener.toCall(arg);
	}

	/** 壳调用游戏 */
	public static void callGameFunction(String name, String arg) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, arg);
	}

	public static void callGameFunction(ToCallGame function, String arg) {
		// The enum's value is the Lua function name.
		callGameFunction(function.getValue(), arg);
	}
}
