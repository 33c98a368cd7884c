/*
 * Static registry for the handlers plugged in by the channel activity and the two delegates the
 * shell supplies. Handlers stay null until set, and a later set replaces the earlier one. Both
 * delegates are created once when the class loads and are shared by every caller.
 */
package com.mofang.api;

/**
 * 渠道接口：登录、支付和通用处理器，以及壳提供的委托
 */
public class MofangAPI {

	private static ILoginHandler loginHandler;
	private static IPayHandler payHandler;
	private static ICommonHandler commonHandler;
	private static final LoginDelegate loginDelegate = new LoginDelegate();
	private static final CommonDelegate commonDelegate = new CommonDelegate();

	public static ILoginHandler getLoginHandler() {
		return loginHandler;
	}

	public static void setLoginHandler(ILoginHandler handler) {
		loginHandler = handler;
	}

	public static IPayHandler getPayHandler() {
		return payHandler;
	}

	public static void setPayHandler(IPayHandler handler) {
		payHandler = handler;
	}

	public static ICommonHandler getCommonHandler() {
		return commonHandler;
	}

	public static void setCommonHandler(ICommonHandler handler) {
		commonHandler = handler;
	}

	public static LoginDelegate getLoginDelegate() {
		return loginDelegate;
	}

	public static CommonDelegate getCommonDelegate() {
		return commonDelegate;
	}
}
