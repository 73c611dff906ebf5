/*
 * Holds one download: its id, its state, the paths and lengths in the nested Download record, and
 * the DownloadThread that fetches the file. The thread calls back into updateFileLength,
 * updateProgress, finishDownload and onError. The first three write to DownloadDB, and all four
 * forward to the bound DownloadProgressListener when one is set. User actions come in through
 * startDownload, notifyDownloadThread, pauseDownloadThread and stopDownloadThread, which move the
 * state between the constants declared here and persist it. finishDownload and delete also drop
 * the task from DownloadManager's list and send a DOWNLOAD_FINISHED broadcast.
 */
package com.raltetec.exerciseshelper.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 下载实例管理
 */
public class DownloadTask {
	/** downTask刚实例化时 */
	public final static int DOWNLOAD_STATE_READY = -1;
	/** 正在下载的 */
	public final static int DOWNLOAD_STATE_STARTED = 0;
	/** 暂停下载的 */
	public final static int DOWNLOAD_STATE_PAUSE = 1;
	/** 已下载完成的 */
	public final static int DOWNLOAD_STATE_FINISHED = 2;
	/** 已停止，无下载线程 */
	public final static int DOWNLOAD_STATE_STOPED = 3;

	/** 0表示该下载任务需要提示到页面 */
	public final static int TASK_VISIBLE = 0;
	/** 1表示该下载任务不需要提示到页面 */
	public final static int TASK_INVISIBLE = 1;

	/**
	 * Holds the application context from the constructors, or the manager's context when set
	 * through setContext. finishDownload and delete fall back to DownloadManager.getContext when
	 * this is null.
	 */
	private Context mContext;

	private String curSpeed = "";
	/** 是否提示到页面 */
	protected int displayVisible = TASK_VISIBLE;
	/**
	 * 要下载的应用名称（download.fileName）+下载链接（download.downUrl）的 md5 值
	 * **/
	protected String id;

	/**
	 * Becomes STARTED in startDownload. pauseDownloadThread sets PAUSE, stopDownloadThread sets
	 * STOPED and finishDownload sets FINISHED, while setDownloadState can write any value.
	 */
	protected int state = DOWNLOAD_STATE_READY;// 下载状态

	private DownloadProgressListener downloadProgressListener;

	private DownloadThread mDownloadThread;// 下载线程
	/**
	 * True only after a network loss stopped a running task. startDownload clears it, and the
	 * manager's receiver restarts stopped tasks only while it is true.
	 */
	private boolean networkPause;// 下载连接暂停

	public static class Error {
		/** 网络错误 */
		public final static int NET_EXCEPTION = 0;
		/** 下载地址无效 */
		public final static int URL_INVALID = 1;
		/** 剩余存储空间不足 */
		public final static int NO_SPACE_LEFT = 2;
	}

	protected Download download;
	protected Object obj;

	protected DownloadTask() {
	}

	/**
	 * 下载保存的文件名 filename ＝ ""， 如果为空，则 filename = downloadurl.hashCode() md5=MD5（filename+downloadUrl）
	 * 只有 filename 和 downloadurl 都一样才视为同一条downtask
	 * 
	 * @param saveFileName
	 *            下载文件保存的名称
	 * @param url
	 *            资源下载url
	 * @param suffix
	 *            保存文件的后缀名
	 * @param packageName
	 *            内部一个标记
	 * @param displayVisible
	 * @param tag
	 */
	public DownloadTask(Context context, String saveFileName, String url,
			String suffix, String packageName, int displayVisible, String tag) {
		this.mContext = context.getApplicationContext();
		// saveFileName is concatenated before the null fallback, so a null name gives the MD5 of
		// "null" plus url, while fileName becomes the url's hashCode string. getTaskId uses the
		// same concatenation, so lookups match.
		this.id = DownloadMD5Util.MD5(saveFileName + url);
		this.displayVisible = displayVisible;
		download = new Download();
		download.downUrl = url;
		download.fileName = saveFileName == null ? String.valueOf(url
				.hashCode()) : saveFileName;
		// The final path trims the name but the temporary path does not: name "a " with suffix
		// ".apk" gives SAVE_PATH + "a.apk" and SAVE_PATH + "a .tmp". Both paths read SAVE_PATH
		// now, so a later setFileSavePath call does not move this task.
		download.savePath = String.format("%s%s%s",
				DownloadManager.SAVE_PATH, download.fileName.trim(), suffix);
		download.tmpSavePath = String.format("%s%s%s",
				DownloadManager.SAVE_PATH, download.fileName, ".tmp");
		download.packageName = "package:" + packageName;
	}

	/**
	 * 下载保存的文件名 filename ＝ ""， 如果为空，则 filename = downloadurl.hashCode() md5=MD5（filename+downloadUrl）
	 * 只有 filename 和 downloadurl 都一样才视为同一条下载任务
	 * @param context
	 * @param saveFileName  下载文件保存的名称
	 * @param url  资源下载url
	 * @param suffix 保存文件的后缀名
	 * @param bindRawData 绑定数据
	 * @param packageName 内部一个标记
	 * @param displayVisible
	 * @param tag
	 */
	public DownloadTask(Context context, String saveFileName, String url,
			String suffix, String bindRawData, String packageName,
			int displayVisible, String tag) {
		this.mContext = context.getApplicationContext();
		this.id = DownloadMD5Util.MD5(saveFileName + url);
		this.displayVisible = displayVisible;
		download = new Download();
		download.downUrl = url;
		download.fileName = saveFileName == null ? String.valueOf(url
				.hashCode()) : saveFileName;
		download.savePath = String.format("%s%s%s",
				DownloadManager.SAVE_PATH, download.fileName.trim(), suffix);
		download.tmpSavePath = String.format("%s%s%s",
				DownloadManager.SAVE_PATH, download.fileName, ".tmp");
		// This is the only difference from the other constructor: bindRawData is stored on the
		// Download record.
		download.bindRawData = bindRawData;
		download.packageName = "package:" + packageName;
	}

	/**
	 * 开始之前让下载管理者下载列表进行添置之后可调用
	 */
	public void startDownload() {
		// Each call makes a new thread. The state is set only after start(), so the thread may
		// already be running, and the network flag is cleared so that a user start is not later
		// treated as a network pause.
		mDownloadThread = new DownloadThread(this);
		mDownloadThread.start();
		state = DOWNLOAD_STATE_STARTED;
		setDownNetwork(false);
	}

	/**
	 * 下载管理者下载列表任务删除了之后需要先将线程杀死后再从list里面删除
	 */
	public void stopDownloadThread() {
		if (mDownloadThread != null) {
			// Disconnecting the connection is the only stop signal the thread gets. The reference
			// is then dropped, so notifyDownloadThread builds a fresh thread instead of waking
			// this one.
			mDownloadThread.stopDownload();
			mDownloadThread = null;
		}
		state = DOWNLOAD_STATE_STOPED;
		DownloadDB.getInstance(mContext).updateDownloadState(this);
	}

	/**
	 * 在线程列表中新建或唤醒线程 下载状态需要改变 start/stop 用于用户主动操作
	 */
	public void notifyDownloadThread() {
		// There are three cases. With no thread, one is started. A thread that ended in error (bad
		// status, I/O failure or retries used up) is replaced by a new one, which resumes from the
		// .tmp length. Otherwise the pause flag is cleared and the waiting thread is woken.
		if (mDownloadThread == null) {
			startDownload();
		} else {
			if (mDownloadThread.getThreadError()) {
				Log.i("DownloadTask", "renew task");
				mDownloadThread.stopDownload();
				startDownload();
			} else {
				// The flag is cleared before notify because DownloadThread.pause does not recheck
				// it after waking. notify must hold the monitor of the thread object, which is the
				// object pause waits on.
				mDownloadThread.setPause(false);
				synchronized (mDownloadThread) {
					mDownloadThread.notify();
					state = DOWNLOAD_STATE_STARTED;
				}
				// 开始/停止下载是用户主动行为，需要存储用户动作
				DownloadDB.getInstance(mContext).updateDownloadState(this);
			}
		}
	}

	/**
	 * 暂停下载线程 下载状态需要改变 start/pause 用于用户主动操作
	 */
	public void pauseDownloadThread() {
		if (mDownloadThread != null) {
			// Only sets the flag, so the thread blocks after writing its current chunk and one
			// more progress update can still arrive. The state and the DB row change even when no
			// thread exists.
			mDownloadThread.setPause(true);
		}
		state = DOWNLOAD_STATE_PAUSE;
		DownloadDB.getInstance(mContext).updateDownloadState(this);
	}

	/**
	 * 标志网络暂停(网络原因)
	 * 
	 * @param pause
	 */
	public void setDownNetwork(boolean pause) {
		this.networkPause = pause;
	}

	/**
	 * 得到网络暂停标志
	 * 
	 * @return
	 */
	public boolean getDownNetwork() {
		return networkPause;
	}

	/** 更新当前已下载的完成度 */
	public void updateProgress(int progress) {
		// The thread calls this with the running byte total, and every call writes a DB row.
		download.fileDownloadedLengh = progress;
		if (downloadProgressListener != null) {
			downloadProgressListener.onProgress(progress, download.fileLength,
					id, state);
		}
		// 下载进度入库
		DownloadDB.getInstance(mContext).updateDownloadProgress(this);
	}

	/**
	 * 更新当前已经下载的完成度与速度
	 * 
	 * @param progress
	 *            已下载大小
	 * @param speed
	 *            速度
	 */
	public void updateProgress(int progress, String speed) {
		// DownloadThread refreshes the speed string about once a second, so most calls pass the
		// same value. It is kept in curSpeed for getCurSpeed.
		this.curSpeed = speed;
		download.fileDownloadedLengh = progress;
		if (downloadProgressListener != null) {
			downloadProgressListener.onProgress(progress, download.fileLength,
					id, state);
			downloadProgressListener.onSpeed(id, speed);
		}
		// 下载进度入库
		DownloadDB.getInstance(mContext).updateDownloadProgress(this);
	}

	/**
	 * 更新全部状态,包括暂停、下载完成、下载中等
	 */
	public void updateState() {
		// Only notifies the listener; the state is not written to the DB here.
		if (downloadProgressListener != null) {
			downloadProgressListener.updateState(this);
		}
	}

	/**
	 * 更新文件长度
	 * 
	 * @param fileLength
	 */
	public void updateFileLength(int fileLength) {
		// Reports the current downloaded length against the new total, for example 4000 of 10000
		// on a resumed download, then stores the length in the DB.
		download.fileLength = fileLength;
		if (downloadProgressListener != null) {
			downloadProgressListener.onProgress(download.fileDownloadedLengh,
					download.fileLength, id, state);
		}
		DownloadDB.getInstance(mContext).updateDownloadFileLength(this);
	}

	/**
	 * 下载完成
	 */
	public void finishDownload() {
		// 更新当前DownTask在数据库中的下载状态
		state = DOWNLOAD_STATE_FINISHED;
		// The finished state is written before the task leaves the manager's list and before the
		// listener sees progress equal to fileLength.
		DownloadDB.getInstance(mContext).updateDownloadState(this);
		// 将此文件从之前的集合中remove
		DownloadManager.getInstance(mContext).removeTask(this);
		if (downloadProgressListener != null) {
			downloadProgressListener.onProgress(download.fileLength,
					download.fileLength, id, state);
		}
		// 发送下载完成的广播
		Intent intent = new Intent(
				DownloadReceiverState.DOWNLOAD_FINISHED);
		if (mContext != null) {
			mContext.sendBroadcast(intent);
		} else {
			DownloadManager.getContext().sendBroadcast(intent);
		}
	}

	/**
	 * 下载错误
	 * 
	 * @param errorCode
	 *            错误码
	 * @param errorMsg
	 *            错误信息
	 */
	public void onError(int errorCode, String errorMsg) {
		if (downloadProgressListener != null) {
			// With no listener bound, nothing happens, and NO_SPACE_LEFT deletes nothing either.
			// With a listener, NO_SPACE_LEFT first runs delete, which removes the tmp file, the
			// list entry and the DB row, and only then is the listener told.
			switch (errorCode) {
			case DownloadTask.Error.NO_SPACE_LEFT:
				delete();
				break;
			default:
				break;
			}
			downloadProgressListener.onError(id, errorCode, errorMsg);
		}
	}

	/**
	 * 重新下载,会从一开始进行下载
	 */
	public void reDownload() {
		// Disconnects the old thread, removes the old file or the tmp file, deletes the DB row and
		// resets the progress. addTask then inserts a fresh row and starts a new thread, which
		// finds no tmp file. A finished task is not removed from the list here, because
		// finishDownload already did that.
		if (mDownloadThread != null) {
			mDownloadThread.stopDownload();
		}
		if (state == DOWNLOAD_STATE_FINISHED) {
			deleteFile();
		} else {
			deleteTmpFile();
			DownloadManager.getInstance(mContext).removeTask(this);
		}
		DownloadDB.getInstance(mContext).deleteTask(this);
		download.fileDownloadedLengh = 0;
		DownloadManager.getInstance(mContext).addTask(this);
	}

	/**
	 * 删除一个download对象，如果其任务是已经下载完成的，则删除本地相应的下载文件<br>
	 * 如果是未完待续的，则删除tmp临时文件以及列表中的task<br>
	 * 两种情况都会删除数据库中的任务信息
	 */
	public void delete() {
		if (mDownloadThread != null) {
			mDownloadThread.stopDownload();
		}
		// 如果文件已经下载完毕，直接删除之前的文件就好，否则全删除tmp文件 -----
		if (state == DOWNLOAD_STATE_FINISHED) {
			// Branches the same way as reDownload. DOWNLOAD_FINISHED is sent for deletions too, so
			// the action alone does not tell a delete from a completion.
			deleteFile();
		} else {
			deleteTmpFile();
			DownloadManager.getInstance(mContext).removeTask(this);
		}
		DownloadDB.getInstance(mContext).deleteTask(this);

		// 发送下载完成的广播
		Intent intent = new Intent(
				DownloadReceiverState.DOWNLOAD_FINISHED);
		if (mContext != null) {
			mContext.sendBroadcast(intent);
		} else {
			DownloadManager.getContext().sendBroadcast(intent);
		}
	}

	/**
	 * 删除临时文件
	 */
	public void deleteTmpFile() {
		DownloadFileUtil.deleteFile(download.tmpSavePath);
	}

	/**
	 * 删除下载文件
	 */
	public void deleteFile() {
		if (download.savePath.endsWith(".patch")) {
			// A ".patch" save path also deletes the matching ".apk", so "x.patch" also removes
			// "x.apk". replace swaps every ".patch" in the path, not only the suffix.
			DownloadFileUtil.deleteFile(download.savePath.replace(".patch",
					".apk"));
		}
		DownloadFileUtil.deleteFile(download.savePath);
	}

	/**
	 * 绑定UI监听器
	 * 
	 * @param downloadProgressListener
	 */
	public void bindUiCallback(DownloadProgressListener downloadProgressListener) {
		// Holds one listener per task; binding a new one replaces the old, and null unbinds it.
		this.downloadProgressListener = downloadProgressListener;
	}

	/**
	 * 获取downTask当前绑定的状态信息
	 * 
	 * @return 当前下载状态
	 */
	public int getDownloadState() {
		return state;
	}

	/**
	 * 设置当前状态值
	 * 
	 * @param state
	 */
	public void setDownloadState(int state) {
		this.state = state;
	}

	/** 获取downTask的id标识(实例对应的md5) */
	public String getId() {
		return id;
	}

	/**
	 * 获取downtask唯一标记
	 * 
	 * @param saveFileName
	 *            文件保存的名字
	 * @param url
	 *            下载地址
	 * @return downtask唯一标记
	 */
	public static String getTaskId(String saveFileName, String url) {
		// Uses the same concatenation as the constructors, so lookups by name and url find the
		// same record.
		return DownloadMD5Util.MD5(saveFileName + url);
	}

	/**
	 * 获取Download对象 实际存放下载相关的详细信息
	 * 
	 * @return download
	 */
	public Download getBindDownload() {
		return download;
	}

	public int getDisplayVisible() {
		return displayVisible;
	}

	public void bindData(Object obj) {
		this.obj = obj;
	}

	public Object getBindData() {
		return obj;
	}

	/**
	 * The fields are protected, so DownloadThread, in the same package, reads and writes downUrl,
	 * tmpSavePath and fileDownloadedLengh directly. Lengths are int, so sizes above
	 * Integer.MAX_VALUE bytes cannot be held.
	 */
	public static class Download {
		/** 下载应用名 */
		protected String fileName;
		/** 下载链接 */
		protected String downUrl;
		/** 下载文件大小 */
		protected int fileLength;
		/** 已下载大小 */
		protected int fileDownloadedLengh;
		/** 下载文件保存路径 */
		protected String savePath;
		/** 下载时文件临时保存路径 */
		protected String tmpSavePath;
		/** 传送过来的JSON数组(即某些信息绑定在此处) */
		protected String bindRawData;
		/** 下载发起时间 */
		protected long time;
		/** 包名 */
		protected String packageName;

		/** 获取下载应用名 */
		public String getFileName() {
			return fileName;
		}

		/** 获取下载链接 */
		public String getDownUrl() {
			return downUrl;
		}

		/** 获取文件大小 */
		public int getFileLength() {
			return fileLength;
		}

		/** 获取已下载大小 */
		public int getFileDownloadedLengh() {
			return fileDownloadedLengh;
		}

		/** 获取下载文件保存路径 */
		public String getSavePath() {
			return savePath;
		}

		/** 获取下载时文件临时保存路径 */
		public String getTmpSavePath() {
			return tmpSavePath;
		}

		/** 获取传送过来的JSON数组(即某些信息绑定在此处) */
		public String getBindRawData() {
			return bindRawData;
		}

		public void setBindRawData(String bindRawData) {
			this.bindRawData = bindRawData;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String pkg) {
			this.packageName = pkg;
		}
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		// The batch add in DownloadManager uses this to give restored tasks the manager's context.
		this.mContext = context;
	}

	/**
	 * 获取当前下载任务的下载速度
	 * @return
	 */
	public String getCurSpeed() {
		return curSpeed;
	}
	
}
