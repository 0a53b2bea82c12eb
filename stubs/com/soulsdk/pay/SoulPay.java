/*
 * Stand-in for the SoulPay SMS billing SDK (billing is not rebuilt here). It answers unpaid: every
 * smsPay ends in PayFailed, unless a test's own call to answerPaid(true) makes it pay. moreGame and
 * the lifecycle calls only log; exitGame finishes the activity.
 */
package com.soulsdk.pay;

import android.app.Activity;
import android.util.Log;

import com.soulsdk.util.PayCallBack;

public class SoulPay {
	private static final String TAG = "SoulPay";
	private static PayCallBack callBack;
	private static boolean paid;

	public static void initPay(Activity activity, PayCallBack payCallBack) {
		callBack = payCallBack;
		callBack.initOnResponse("");
	}

	/** Only a test's own call sets this. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static void smsPay(Activity activity, String payCode, String iapId, String extra) {
		if (paid) {
			callBack.PayOk(iapId, "0");
		} else {
			callBack.PayFailed(iapId, "Not paid: billing is a stand-in here");
		}
	}

	public static void moreGame(Activity activity) {
		Log.i(TAG, "moreGame");
	}

	public static void exitGame(Activity activity) {
		activity.finish();
	}

	public static void onPause() {
		Log.i(TAG, "onPause");
	}

	public static void onResume() {
		Log.i(TAG, "onResume");
	}

	public static void onDestroy() {
		Log.i(TAG, "onDestroy");
	}
}
