/*
 * Stand-in for the Alipay secure-pay client's MobileSecurePayHelper: there is no secure-pay app
 * on the host, so it is taken as present and the pay flow reaches the server calls.
 */
package com.alipay;

import android.content.Context;

/**
 * Detects the Alipay secure-pay app.
 */
public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	/** Always true: the stand-in secure-pay app is taken as installed. */
	public boolean detectMobile_sp() {
		return true;
	}
}
