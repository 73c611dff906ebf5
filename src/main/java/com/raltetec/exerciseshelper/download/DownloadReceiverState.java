package com.raltetec.exerciseshelper.download;

/**
 * 下载形成的广播事件
 */
public class DownloadReceiverState {
	/**
	 * 下载完成广播
	 */
	public static final String DOWNLOAD_FINISHED = "state_download_finished";
	
	/**
	 * 下载新增广播
	 */
	public static final String DOWNLOAD_ADDED = "state_download_added";
	
}
