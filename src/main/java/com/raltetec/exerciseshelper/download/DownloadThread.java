/*
 * Fetches one task's URL over HTTP into its .tmp file, resuming from the file's current length
 * with a Range header, then renames the file to the save path. Progress, total length, errors and
 * completion are reported through the owning DownloadTask. Other threads control it through shared
 * state: setPause makes the read loop wait on this object until it is notified, stopDownload
 * disconnects the connection, and getThreadError tells notifyDownloadThread to replace a failed
 * thread.
 */
package com.raltetec.exerciseshelper.download;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 下载线程
 * 
 */
public class DownloadThread extends Thread {
	private static final String TAG = "DownloadThread";
	private DownloadTask mDownloadTask;
	private HttpURLConnection mHttpConnection;
	/**
	 * Other threads call setPause, and the read loop checks this flag after each chunk.
	 */
	private volatile boolean mIsPause = false;
	/**
	 * Set on a status other than 200 or 206, on an I/O or other exception, or when the timeout
	 * retries run out. It is never cleared, so a failed thread is replaced rather than reused.
	 */
	private boolean mError;
	/** WIFI下缓冲区大小 */
	private static final int WIFI_BUFFER_SIZE = 300 * 1024;
	/** GPRS下缓冲区大小 */
	private static final int GPRS_BUFFER_SIZE = 100 * 1024;
	private static final int BUFFER_SIZE = GPRS_BUFFER_SIZE;
	static final int CONNECT_TIME_OUT = 10 * 1000;
	static final int HTTP_STATUS_OK = 200;
	static final int HTTP_STATUS_PARTIAL_CONTENT = 206;

	/**
	 * This thread's own retry budget. Each run resets it to 3.
	 */
	int timeoutRetries = 3;

	public DownloadThread(DownloadTask downloadTask) {
		this.mDownloadTask = downloadTask;
	}

	@Override
	public void run() {
		DownloadTask.Download downLoad = mDownloadTask.getBindDownload();
		// 每进行一次新的影响线程的下载，都需要将连续尝试的次数标志给恢复原值
		timeoutRetries = 3;
		doDownload(downLoad);
	}

	/**
	 * 开始下载任务
	 * 
	 * @param download
	 */
	private void doDownload(DownloadTask.Download download) {
		try {
			Log.i(TAG, "start download:" + download.downUrl + "--"
					+ timeoutRetries);
			URL downUrl = new URL(download.downUrl);
			mHttpConnection = (HttpURLConnection) downUrl.openConnection();
			mHttpConnection.setConnectTimeout(CONNECT_TIME_OUT);
			mHttpConnection.setRequestMethod("GET");
			mHttpConnection
					.setRequestProperty(
							"Accept",
							"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			mHttpConnection.setRequestProperty("Accept-Language", "zh-CN");
			mHttpConnection.setRequestProperty("Referer",
					downUrl.toString());
			mHttpConnection.setRequestProperty("Charset", "UTF-8");
			// 获取已下载的临时文件长度
			int startPos = DownloadFileUtil.getFileLength(download.tmpSavePath);
			download.fileDownloadedLengh = startPos;
			// 断点续传
			mHttpConnection.setRequestProperty("Range", "bytes=" + startPos
					+ "-");
			mHttpConnection
					.setRequestProperty(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			// 保持连接
			mHttpConnection.setRequestProperty("Connection", "Keep-Alive");

			if (mHttpConnection.getResponseCode() == HTTP_STATUS_OK
					|| mHttpConnection.getResponseCode() == HTTP_STATUS_PARTIAL_CONTENT) {
				// 200 means the range was ignored and the whole file comes again, so it is written
				// from the start.
				if (mHttpConnection.getResponseCode() == HTTP_STATUS_OK) {
					startPos = 0;
					download.fileDownloadedLengh = 0;
				}
				// 根据content-length计算文件总大小并检查剩余空间
				if (null != mHttpConnection.getHeaderField("content-length")) {
					// For example, startPos 4000 and content-length 6000 give a total of 10000. A
					// length beyond int range throws NumberFormatException, which the general
					// handler catches. With no header, both the total and the space check are
					// skipped.
					int leftLength = Integer.parseInt(mHttpConnection.getHeaderField("content-length"));
					int fileLength = startPos + leftLength;
					// 获得文件总大小
					mDownloadTask.updateFileLength(fileLength);
					// 如果sd卡空间不足
					if (DownloadFileUtil.getAvailaleSize() < leftLength) {
						// Only the remaining bytes are compared with the free space. onError
						// deletes the task only if a listener is bound.
						mHttpConnection.disconnect();
						mDownloadTask.onError(DownloadTask.Error.NO_SPACE_LEFT,
								"sd卡空间不足");
						return;
					}
				}
				// 读取文件数据，写入保存路径
				InputStream is = mHttpConnection.getInputStream();
				// Each read asks for up to 300 KB (WIFI_BUFFER_SIZE), whatever the network type.
				byte[] buffer = new byte[WIFI_BUFFER_SIZE];

				File tmpFile = DownloadFileUtil
						.createFile(download.tmpSavePath);

				// Mode "rwd" writes each change to the file content to the device synchronously.
				// Seeking to startPos continues after the bytes already kept, or writes from 0
				// when the server sent the whole file.
				RandomAccessFile raf = new RandomAccessFile(tmpFile, "rwd");
				raf.seek(startPos);
				int readCount = 0;//每次读取到的缓存数量
				int windowCount = 0;//一定时间间隔内读取到的文件数量
				long lastTime = System.currentTimeMillis();
				StringBuffer speed = new StringBuffer();// 记录速度
				while ((readCount = is.read(buffer, 0, WIFI_BUFFER_SIZE)) != -1) {
					// updateProgress stores the new total in fileDownloadedLengh, so adding
					// readCount on each pass keeps a running count: 4000 plus a 1024-byte read
					// reports 5024.
					raf.write(buffer, 0, readCount);
					windowCount += readCount;
					// Bytes counted since lastTime become a speed string once at least 1000 ms
					// have passed, and then the window resets. Between refreshes, the previous
					// string is reported again.
					if(System.currentTimeMillis() - lastTime >= 1000){
						speed.delete(0, speed.length());// 移除原先记录下来的速度，替代以最新的速度值
						speed.append(DownloadUtil.getDownSpeed(windowCount, System.currentTimeMillis() - lastTime));
						lastTime = System.currentTimeMillis();
						windowCount = 0;
					}
					// 更新下载进度
					mDownloadTask.updateProgress(download.fileDownloadedLengh+ readCount, speed.toString());
					// 判断是否暂停，如果暂停则等待
					pause();
				}
				raf.close();
				is.close();
				mHttpConnection.disconnect();

				// 将临时文件重命名为保存路径
				DownloadFileUtil.renameTo(download.tmpSavePath, download.savePath);
				mDownloadTask.finishDownload();
				speed.delete(0, speed.length());
			} else {
				// A status other than 200 or 206 is logged and ends the thread in error, so
				// notifyDownloadThread replaces it.
				mError = true;
				Log.e(TAG,
						"download failed with reponseCode of server:"
								+ mHttpConnection.getResponseCode());
			}
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "", e);
			// Each timeout repeats the whole request recursively, resuming from the tmp length.
			// Starting at 3, the counter allows 3 retries, so at most 4 attempts are made before
			// mError is set.
			if (--timeoutRetries >= 0) {
				doDownload(download);
			} else {
				mError = true;
			}
		} catch (IOException e) {
			Log.e(TAG, "", e);
			mError = true;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			mError = true;
		}
	}

	/**
	 * 线程等待
	 */
	protected void pause() {
		// The flag is checked once per chunk. After a notify the loop goes on without rechecking
		// it, which is why notifyDownloadThread clears it first; an interrupt also ends the wait.
		if (mIsPause) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * 线程停止
	 */
	protected void stopDownload() {
		// Called from other threads to stop a running transfer; the thread object itself is
		// neither interrupted nor joined.
		if (mHttpConnection != null) {
			mHttpConnection.disconnect();
			mHttpConnection = null;
		}
	}

	public boolean isPause() {
		return mIsPause;
	}

	public void setPause(boolean isPause) {
		this.mIsPause = isPause;
	}

	public boolean getThreadError() {
		return mError;
	}
}
