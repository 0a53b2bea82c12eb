/*
 * Stand-in for the SoulPay billing SDK's control values (the SDK is not rebuilt here). The real
 * ones come from the billing server; this stand-in has no server and answers "0" for each.
 */
package com.soulsdk.util;

public class Control {
	public static String getBtnTxtCtl() {
		return "0";
	}

	public static String getBuyTips() {
		return "0";
	}

	public static String getGiftPopCtl() {
		return "0";
	}
}
