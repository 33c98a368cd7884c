/*
 * Payment handler stored in MofangAPI, with one callback taking EventArgs.
 */
package com.mofang.api;

public interface IPayHandler {

	void onPay(EventArgs args);
}
