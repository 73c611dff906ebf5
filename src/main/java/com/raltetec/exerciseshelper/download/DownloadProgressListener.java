package com.raltetec.exerciseshelper.download;

/**
 * 下载过程信息接口
 * 
 */
public interface DownloadProgressListener {
	/**
	 * 
	 * @param progress
	 *            当前进度
	 * @param fileLength
	 *            当前下载文件大小
	 * @param id
	 *            downInstance id
	 */
	public void onProgress(int progress, int fileLength, String id, int state);

	/**
	 * 
	 * @param id
	 * @param errorCode
	 *            错误码: 
	 *            0网络错误 
	 *            1下载地址无效 
	 *            2剩余存储空间不足
	 * @param errorMsg
	 *            错误信息
	 */
	public void onError(String id, int errorCode, String errorMsg);

	/**
	 * 速度
	 * 
	 * @param id
	 * @param speed
	 */
	public void onSpeed(String id, String speed);

	/**
	 * 更新当前的状态
	 * 
	 * @param task
	 */
	public void updateState(DownloadTask task);
}
