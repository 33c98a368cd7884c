/*
 * Handler stored in MofangAPI, with one callback taking EventArgs.
 */
package com.mofang.api;

public interface ICommonHandler {

	void onExitCanceled(EventArgs args);
}
