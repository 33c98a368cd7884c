/*
 * Handler the game reaches by name through IxbetroCom.toCall; it takes one string and returns one
 * string.
 */
package com.ixbetro.shell.listener;

/**
 * 游戏调用壳的接口
 */
public interface IToCallListener {

	String toCall(String arg);
}
