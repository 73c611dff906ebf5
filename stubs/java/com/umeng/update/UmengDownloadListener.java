/*
 * Stand-in for the Umeng update SDK's UmengDownloadListener.
 */
package com.umeng.update;

/**
 * Told when the apk download ends. The stand-in hands the download to the platform
 * DownloadManager and never calls it.
 */
public interface UmengDownloadListener {

	void OnDownloadEnd(int result);
}
