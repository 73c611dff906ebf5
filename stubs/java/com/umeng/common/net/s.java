// Stand-in for com.umeng.common.net.s, the request base class of the Umeng SDK (its common package is not
// served on Maven Central). Only the members that com.umeng.fb.a.c uses are here.
package com.umeng.common.net;

import org.json.JSONObject;

public abstract class s {
	/** 请求方式 */
	protected String requestMethod = "POST";

	public s(String url) {
	}

	/** 请求体 */
	public abstract JSONObject a();

	/** 请求地址 */
	public abstract String b();

	/** 请求方式 */
	public abstract String c();
}
