/*
 * Stand-in for the SoulPay billing SDK's callback type (the SDK is not rebuilt here): the three
 * callbacks that the game implements.
 */
package com.soulsdk.util;

public interface PayCallBack {
	void PayOk(String iapId, String money);

	void PayFailed(String iapId, String errMsg);

	void initOnResponse(String response);
}
