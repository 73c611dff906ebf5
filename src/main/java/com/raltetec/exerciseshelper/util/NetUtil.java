/*
 * Reports the connectivity type of the active network as an int, or a fixed value when nothing is
 * connected.
 */
package com.raltetec.exerciseshelper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	/** 没有可用网络 */
	public static final int NETTYPE_NONE = 99;

	/**
	 * 当前网络类型：没有连接时返回 99，否则返回 ConnectivityManager 的类型值加 1
	 * （TYPE_MOBILE 为 0，加 1 后不与表示无网络的 0 冲突）。
	 */
	public static int getCurrentNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both lead to NETTYPE_NONE
		// below.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETTYPE_NONE;
		}
		// Example: TYPE_MOBILE (0) becomes 1 and TYPE_WIFI (1) becomes 2.
		return info.getType() + 1;
	}
}
