/*
 * Result callback for DownloadUtil.downFile: success gets a JSON string, and failed gets the URL
 * and the error.
 */
package com.ixbetro.shell.utils;

public interface INetListener {

	void success(String result);

	void failed(String url, Throwable throwable);
}
