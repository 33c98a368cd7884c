/*
 * Stand-in for the billing SDK's pay callback.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {

	void onSuccess(String result);

	void onFailed(String error);

	void onOderNo(String orderNo);
}
