/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener.
 */
package com.umeng.update;

/**
 * Answer of UmengUpdateAgent.update: status 0 = has update (with the response), 1 = none,
 * 2 = not on Wi-Fi while update-only-Wi-Fi is set, 3 = the server could not be reached.
 */
public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
