/*
 * Keeps one process-wide list of download tasks and restores unfinished ones from DownloadDB on
 * first access. It starts, stops, pauses and removes tasks while keeping the DownloadDB rows and
 * the broadcasts in step. getInstance must run first, because it stores the Context that every
 * other method uses; tasks restored at that point are set to paused and are not started. Once
 * registered, a connectivity receiver stops running tasks and flags them when the network goes,
 * then restarts only the flagged ones when it returns. DownloadTask calls back into this class to
 * drop itself from the list when it finishes or is deleted.
 */
package com.raltetec.exerciseshelper.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 下载工具类
 */
public class DownloadManager {
	// 单例对象
	private static DownloadManager singleInstace = null;
	// 任务集合
	private static List<DownloadTask> mTasks = Collections
			.synchronizedList(new ArrayList<DownloadTask>());
	/** 下载文件保存的地址 */
	public static String SAVE_PATH = "/sdcard/mobileportal/download/";

	/**
	 * Set by the first getInstance call that passes a Context and not replaced afterwards.
	 * registerReceiver and sendBroadcast throw NullPointerException if they are called before
	 * getInstance has stored a Context.
	 */
	private static Context mContext;

	/**
	 * 网络状态监听广播接收器
	 */
	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Tasks are walked over a copy of the list, because download threads may remove entries
		// through finishDownload or delete while this loop runs; iterating the live list could
		// throw ConcurrentModificationException.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("mark", "网络状态已经改变");
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				// Only tasks in the stopped state whose network flag is true are restarted, and
				// startDownload clears that flag again. A task stopped by stopAllTask or by the
				// user has the flag false and stays stopped.
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					Log.d("mark", "当前网络名称：" + name);
					if (mTasks == null) {
						return;
					}
					for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
						// 开始下载
						if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_STOPED && task.getDownNetwork()) {
							task.startDownload();
							task.updateState();
							Log.d("mark", "start:" + task.getId());
						}
					}
				} else {
					Log.d("mark", "没有可用网络");
					if (mTasks == null) {
						return;
					}
					// Running tasks are stopped and then flagged, so the next available-network
					// event resumes them. Paused tasks are stopped without the flag, so they stay
					// stopped when the network comes back.
					for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
						// 停止下载，并标记为网络原因暂停
						if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_STARTED) {
							Log.d("mark", task.getDownloadState() + ":" + task.getId());
							task.stopDownloadThread();
							task.updateState();
							task.setDownNetwork(true);
						}
						// 停止已暂停的下载
						else if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_PAUSE) {
							Log.d("mark", task.getDownloadState() + ":" + task.getId());
							task.stopDownloadThread();
							task.updateState();
						}
					}
				}
			}
		}
	};

	/**
	 * 获得下载实例 注意，此方法必须调用一次 并保证此方法抛出来的实例不会被销毁，不能保证会被销毁的，则考虑放入application 中
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		// Only the first Context passed is kept; once one is stored, later arguments are ignored.
		if (mContext == null) {
			mContext = context;
		}
		if (singleInstace == null) {
			singleInstace = new DownloadManager();
			// The three queries go through the batch overload of addTask, so restored tasks are
			// marked paused and get this Context but no thread. They are listed in this order:
			// started records, then paused, then stopped.
			singleInstace.addTask(DownloadDB.getInstance(context).querySpecifiedStateTask(DownloadTask.DOWNLOAD_STATE_STARTED));
			singleInstace.addTask(DownloadDB.getInstance(context).querySpecifiedStateTask(DownloadTask.DOWNLOAD_STATE_PAUSE));
			singleInstace.addTask(DownloadDB.getInstance(context).querySpecifiedStateTask(DownloadTask.DOWNLOAD_STATE_STOPED));
		}
		return singleInstace;
	}

	/**
	 * 注册网络状态监听广播接收器
	 */
	public void registerReceiver() {
		Log.d("DownloadManager", "register CCCCCCCCCCC");
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mReceiver, mFilter);
	}

	public void unregisterReceiver() {
		// Android throws IllegalArgumentException from unregisterReceiver if the receiver is not
		// registered, so each call must pair with an earlier registerReceiver.
		mContext.unregisterReceiver(mReceiver);
	}

	/**
	 * 添加需要下载的文件并立即开始下载，同时将任务插入数据库
	 * @param downTask
	 */
	public void addTask(DownloadTask downTask) {
		if (mTasks == null) {
			mTasks = new ArrayList<DownloadTask>();
		}
		// Index 0 puts the newest task first. There is no check for a task with the same id
		// already in the list, so adding the same task twice lists it twice.
		mTasks.add(0, downTask);
		downTask.startDownload();
		// 新增的下载任务需要插入数据库
		DownloadDB.getInstance(mContext).insertTask(downTask);
		// 发送下载已经增加的广播
		Intent intent = new Intent(DownloadReceiverState.DOWNLOAD_ADDED);
		// The DOWNLOAD_ADDED broadcast carries no extras, so a receiver has to read getAllTasks to
		// see which task arrived.
		mContext.sendBroadcast(intent);
	}

	/**
	 * 批量添加任务，只加入任务列表并置为暂停状态，不会开始下载
	 * @param downTasks
	 */
	public void addTask(ArrayList<DownloadTask> downTasks) {
		if (mTasks == null) {
			mTasks = new ArrayList<DownloadTask>();
		}
		for (DownloadTask task : downTasks) {
			// Each task is forced to the paused state and given the manager's Context, but no
			// thread is created and no DB row or broadcast is produced. A later
			// notifyDownloadThread call starts a thread, because mDownloadThread is still null.
			task.setDownloadState(DownloadTask.DOWNLOAD_STATE_PAUSE);
			task.setContext(mContext);
		}
		mTasks.addAll(downTasks);
	}

	/** 获取所有任务 */
	public List<DownloadTask> getAllTasks() {
		// Returns the live synchronized list, not a copy. Callers iterating it must synchronize on
		// it, as Collections.synchronizedList requires, or copy it as the methods here do.
		return mTasks;
	}

	/**
	 * 获取本地所有的下载完毕的任务
	 * @param timeOrder 时序，如ascend、descend
	 * @return
	 */
	public ArrayList<DownloadTask> getAllFinishedTasks(String timeOrder) {
		// Finished tasks come only from DownloadDB, because finishDownload removes them from the
		// in-memory list.
		return DownloadDB.getInstance(mContext).querySpecifiedStateTask(DownloadTask.DOWNLOAD_STATE_FINISHED, timeOrder);
	}

	/**
	 * 根据包名查相应的任务实体类
	 * @param packageName
	 * @return
	 */
	public DownloadTask getTask(String packageName){
		return DownloadDB.getInstance(mContext).queryTask(packageName);
	}
	
	/**
	 * 判断一个downTask对象的下载性以至其对应文件的存在性
	 * @param saveFileName 保存的文件名称
	 * @param url 下载的地址
	 * @param suffix 文件后缀
	 * @param bindRawData 绑定的数据
	 * @return 不存在/错误等一些状况将返回null，其余则返回查询到的相应对象
	 */
	public DownloadTask isDownloadedAndFileExist(String saveFileName, String url,
			String suffix, String bindRawData) {
		DownloadTask task = null;
		String taskId = DownloadTask.getTaskId(saveFileName, url);
		// The finished record is looked up by the MD5 of saveFileName plus url, so the same url
		// saved under a different name counts as a different task.
		task = DownloadDB.getInstance(mContext).queryTask(
				DownloadTask.DOWNLOAD_STATE_FINISHED, taskId);
		if (task != null) {
			String filePath = task.getBindDownload().getSavePath();
			// A record whose file is gone has its row deleted here, and null is returned.
			if (!DownloadFileUtil.isExist(filePath)) {
				// 由于此时文件不存在，那前面查询的downTask也是不用的东西，直接从数据库清理
				DownloadDB.getInstance(mContext).deleteTask(task);
				task = null;
			}
		} else {
			// 检测下，是否有因为未下载完成造成的文件残骸，有的话就删除了
			String filePath = String.format("%s%s%s", SAVE_PATH,	saveFileName.trim(), suffix);
			if (DownloadFileUtil.isExist(filePath)) {
				DownloadFileUtil.deleteFile(filePath);
			}
		}
		return task;
	}

	/**
	 * 根据下载id获取下载任务实例
	 * 
	 * @param id
	 *            下载实例id
	 * @return 下载实例
	 */
	public DownloadTask getTaskById(String id) {
		DownloadTask result = null;
		// Searches only the in-memory list, so a finished task returns null here even though
		// getTask can still find its record. id must not be null, because equals is called on it.
		for (DownloadTask downloadTask : new ArrayList<DownloadTask>(mTasks)) {
			if (id.equals(downloadTask.getId())) {
				result = downloadTask;
				break;
			}
		}

		return result;
	}

	/**
	 * 判断是否有已经开始下载的task
	 * 
	 * @return 有则返回1，否则返回0
	 */
	public int getStartedTaskCount() {
		int count = 0;
		if (mTasks != null) {
			for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
				if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_STARTED) {
					// Stops at the first started task, so the result is a flag, 1 or 0, not a
					// count.
					count = 1;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * 停止所有下载中的任务
	 */
	public void stopAllTask() {
		if (mTasks != null) {
			for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
				if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_STARTED) {
					// Unlike the network-loss path, the network flag is not set here, so these
					// tasks are not restarted by a later connectivity change.
					task.stopDownloadThread();
				}
			}
		}
	}

	/**
	 * 暂停所有下载中的任务
	 */
	public void pauseAllTask() {
		if (mTasks != null) {
			for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
				if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_STARTED) {
					// Paused threads block in DownloadThread.pause after their current chunk and
					// stay in memory; pauseDownloadThread persists the paused state.
					task.pauseDownloadThread();
				}
			}
		}
	}

	/**
	 * 仅仅从任务列表中remove，并没有删除文件仍然存在 一般用于下载完成有个remove操作
	 * 
	 * @param task
	 */
	public synchronized void removeTask(DownloadTask task) {
		// Download threads reach this method through finishDownload, so it holds the manager's
		// lock as well as the list's own lock.
		mTasks.remove(task);
	}

	/**
	 * 从列表中remove掉一个task并且删除数据库中相应的任务记录
	 * @param task 包含在mTasks集合中
	 */
	public synchronized void removeAndDelTask(DownloadTask task) {
		DownloadDB.getInstance(mContext).deleteTask(task);
		// The DB row goes first, then the list entry; the task's thread and files are left as they
		// are.
		mTasks.remove(task);
	}

	/**
	 * 删除所有任务，包括数据库记录和临时文件
	 */
	public void removeAllTask() {
		// The DB is wiped first, then every listed thread is disconnected and its .tmp file
		// removed, then the list is cleared. Finished files at their save paths remain.
		DownloadDB.getInstance(mContext).deleteAllTask();
		if (mTasks != null) {
			for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
				task.stopDownloadThread();
				task.deleteTmpFile();
			}
			mTasks.clear();
		}
	}

	/**
	 * 设置文件下载后的保存路径
	 * 
	 * @param path
	 */
	public static void setFileSavePath(String path) {
		// Tasks read SAVE_PATH in their constructors, so a new path only affects tasks created
		// afterwards.
		SAVE_PATH = path;
	}

	/**
	 * 保存所有还在下载的任务的当前进度
	 */
	public void saveAllDownloadTaskProgress() {
		if (mTasks != null) {
			for (DownloadTask task : new ArrayList<DownloadTask>(mTasks)) {
				// Writes a progress row for every listed task, including paused and stopped ones.
				DownloadDB.getInstance(mContext).updateDownloadProgress(task);
			}
		}
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * 查询数据库总下载任务个数
	 * 
	 * @return
	 */
	public long getDownCount() {
		return DownloadDB.getInstance(mContext).getRowCount();
	}
}
