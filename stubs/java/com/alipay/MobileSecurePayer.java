/*
 * Stand-in for the Alipay secure-pay client's MobileSecurePayer: no secure-pay app and no billing
 * service are reached. It answers that the user cancelled, unless a test has called setPaidForTest(true).
 */
package com.alipay;

import android.app.Activity;
import android.os.Handler;

/**
 * Hands an order to the secure-pay app and sends its result string to the caller's Handler.
 */
public class MobileSecurePayer {

	private static volatile boolean sPaidForTest = false;

	/**
	 * Test switch (default false; nothing in the app calls it): when true, pay() answers success
	 * with the order it was handed as the result's content.
	 */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	/**
	 * Sends callback.obtainMessage(what, result) through the callback's queue and returns true.
	 * The paid result is resultStatus={9000};memo={};result={orderInfo without its own sign and
	 * sign_type&success="true"&sign_type="RSA"&sign="..."}.
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity act) {
		// what the secure-pay app answers when the user cancels
		String result = "resultStatus={6001};memo={用户取消};result={}";
		if (sPaidForTest) {
			StringBuilder content = new StringBuilder();
			for (String piece : orderInfo.split("&")) {
				if (!piece.startsWith("sign=") && !piece.startsWith("sign_type=")) {
					content.append(piece).append('&');
				}
			}
			content.append("success=\"true\"&sign_type=\"RSA\"&sign=\"stand-in\"");
			result = "resultStatus={9000};memo={};result={" + content + "}";
		}
		// act goes unused; the real payer binds the secure-pay service through it and answers from
		// a worker thread.
		callback.sendMessage(callback.obtainMessage(what, result));
		return true;
	}
}
