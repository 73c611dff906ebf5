/*
 * Keeps the in-memory video download list, the database table behind it and the DownloadTask for
 * each video in step. init loads the table and binds each record to the task DownloadManager
 * restored, matching them by a task id built from the save name and the video address. Later calls
 * add, pause, resume, finish and delete entries, and every one of them runs under this instance's
 * lock. Records get the main-thread Handler, so task progress callbacks update the UI on the main
 * thread. init must run before the other calls, because they rely on mContext.
 */
package com.raltetec.exerciseshelper.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.raltetec.exerciseshelper.bean.VideoDownload;
import com.raltetec.exerciseshelper.database.DatabaseHelper;
import com.raltetec.exerciseshelper.download.DownloadManager;
import com.raltetec.exerciseshelper.download.DownloadTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频下载管理: 下载列表保存在ORMLite的VideoDownload表中，每个视频对应一个DownloadTask，
 * 保存为 DownloadManager.SAVE_PATH + 专辑id + "_" + 视频id + ".mp4"。
 * 列表状态: STATE_RESUME 正在下载，STATE_WAIT 等待(暂停)，STATE_FINISH 下载完成。
 */
public class VideoDownloadManager {
	private static final String TAG = "VideoDownloadManager";
	private static final String SUFFIX = ".mp4";

	/**
	 * Created lazily; getInstance is synchronized so two threads cannot create two instances.
	 */
	private static VideoDownloadManager instance;

	private Context mContext;
	/** 进度回调更新界面用，init在没有Looper的子线程中调用，所以直接使用主线程Looper */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<VideoDownload> videoDownloadList = new ArrayList<VideoDownload>();
	/** 视频id对应的下载任务(下载完成的任务已不在DownloadManager的列表中) */
	private Map<Long, DownloadTask> taskMap = new HashMap<Long, DownloadTask>();

	private VideoDownloadManager() {
	}

	public static synchronized VideoDownloadManager getInstance() {
		if (instance == null) {
			instance = new VideoDownloadManager();
		}
		return instance;
	}

	/**
	 * 从数据库读取下载列表并与DownloadManager中恢复的任务绑定，在子线程中调用
	 * 
	 * @param context
	 */
	public synchronized void init(Context context) {
		// Keeps the application context, so the singleton never holds on to an Activity.
		mContext = context.getApplicationContext();
		// 恢复未完成的任务(暂停状态，不启动线程)
		DownloadManager downloadManager = DownloadManager.getInstance(mContext);
		List<VideoDownload> list;
		try {
			list = getDao().queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, "load video download list failed", e);
			return;
		}
		// Cleared here, after a successful query, so calling init again replaces the data instead
		// of duplicating it, and a failed query leaves the old data untouched.
		videoDownloadList.clear();
		taskMap.clear();
		for (VideoDownload item : list) {
			item.setHandler(mHandler);
			String name = getSaveName(item);
			// This id must be built from the same save name and address that newTask uses, or
			// restored tasks would not be found.
			DownloadTask task = downloadManager.getTaskById(DownloadTask.getTaskId(name, item.getVideo_url()));
			if (task == null && item.getState() != VideoDownload.STATE_FINISH) {
				// 界面没打开时下载完成的任务，状态没有被改为完成
				task = downloadManager.isDownloadedAndFileExist(name, item.getVideo_url(), SUFFIX, null);
				if (task != null) {
					item.setState(VideoDownload.STATE_FINISH);
					save(item);
				}
			}
			// Records with no task, such as a finished download found missing, are still listed
			// but have no entry in taskMap.
			if (task != null) {
				task.bindUiCallback(item);
				taskMap.put(item.getVideo_id(), task);
			}
			// Every database record is listed, whatever its state.
			videoDownloadList.add(item);
		}
	}

	/**
	 * 添加视频下载
	 * 
	 * @param videoDownload
	 * @param startNow
	 *            是否立即开始下载
	 * @return 已在下载列表中时返回false
	 */
	public synchronized boolean addNewVideo(VideoDownload videoDownload, boolean startNow) {
		// Duplicates are detected by video id with a linear scan of the list.
		for (VideoDownload item : videoDownloadList) {
			if (item.getVideo_id() == videoDownload.getVideo_id()) {
				return false;
			}
		}
		videoDownloadList.add(videoDownload);
		// The Handler is set before newTask binds the record as the task's UI callback.
		videoDownload.setHandler(mHandler);
		DownloadTask task = newTask(videoDownload);
		// Only startNow hands the task to DownloadManager; otherwise it waits in taskMap until
		// resumeVideoDownload adds it.
		if (startNow) {
			videoDownload.setState(VideoDownload.STATE_RESUME);
			DownloadManager.getInstance(mContext).addTask(task);
		} else {
			videoDownload.setState(VideoDownload.STATE_WAIT);
		}
		save(videoDownload);
		return true;
	}

	/**
	 * 获取下载列表(界面直接使用此列表)
	 * 
	 * @return
	 */
	public synchronized List<VideoDownload> getAllList() {
		// 界面没打开时下载完成的视频，在这里改为完成
		for (VideoDownload item : videoDownloadList) {
			// Only records with a task can be moved to finished here; each one moved is written to
			// the database.
			DownloadTask task = taskMap.get(item.getVideo_id());
			if (item.getState() != VideoDownload.STATE_FINISH && task != null
					&& task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_FINISHED) {
				finishVideoDownload(item);
			}
		}
		return videoDownloadList;
	}

	/**
	 * 暂停下载
	 * 
	 * @param videoDownload
	 */
	public synchronized void pauseVideoDownload(VideoDownload videoDownload) {
		// A record with no task is still marked waiting, so the UI shows it as paused.
		DownloadTask task = taskMap.get(videoDownload.getVideo_id());
		if (task != null) {
			task.pauseDownloadThread();
		}
		videoDownload.setState(VideoDownload.STATE_WAIT);
		videoDownload.onPause();
	}

	/**
	 * 继续下载，任务还没加入DownloadManager时加入并开始，否则唤醒(或重建)下载线程
	 * 
	 * @param videoDownload
	 */
	public synchronized void resumeVideoDownload(VideoDownload videoDownload) {
		// If there is no task yet, newTask creates one and registers it in taskMap.
		DownloadTask task = taskMap.get(videoDownload.getVideo_id());
		if (task == null) {
			task = newTask(videoDownload);
		}
		DownloadManager downloadManager = DownloadManager.getInstance(mContext);
		// getTaskById tells whether the task is already queued: a new task is added, and a queued
		// one has its thread woken.
		if (downloadManager.getTaskById(task.getId()) == null) {
			downloadManager.addTask(task);
		} else {
			task.notifyDownloadThread();
		}
		videoDownload.setState(VideoDownload.STATE_RESUME);
		videoDownload.onStart();
	}

	/**
	 * 下载完成
	 * 
	 * @param videoDownload
	 */
	public synchronized void finishVideoDownload(VideoDownload videoDownload) {
		// The state is set first, so save writes STATE_FINISH to the database.
		videoDownload.setState(VideoDownload.STATE_FINISH);
		save(videoDownload);
	}

	/**
	 * 删除下载: 停止任务，删除临时文件或已下载的文件，并从列表和数据库中删除
	 * 
	 * @param list
	 */
	public synchronized void deleteVideoDownloadList(List<VideoDownload> list) {
		for (VideoDownload item : list) {
			// The map entry is removed first, so a deleted video keeps no task.
			DownloadTask task = taskMap.remove(item.getVideo_id());
			if (task == null) {
				// 没有任务时查已下载完成的记录，没有记录的话此方法会删除残留的文件
				task = DownloadManager.getInstance(mContext).isDownloadedAndFileExist(getSaveName(item),
						item.getVideo_url(), SUFFIX, null);
			}
			if (task != null) {
				task.delete();
			}
			// Removal is by equals, and it runs even if the database delete fails, so the list and
			// the table can then differ.
			videoDownloadList.remove(item);
			try {
				getDao().delete(item);
			} catch (SQLException e) {
				Log.e(TAG, "delete video download failed", e);
			}
		}
	}

	/**
	 * 离开下载界面时调用: 清除列表项上的界面(ViewHolder)和选中标记
	 */
	public synchronized void resetVideoDownload() {
		// Clears the per-item UI tag and delete mark, so a later screen starts without old views
		// or selections.
		for (VideoDownload item : videoDownloadList) {
			item.setTag(null);
			item.setDelete(false);
		}
	}

	/**
	 * 保存下载列表(进度等)到数据库，正在下载的保存为等待状态
	 */
	public synchronized void saveVideoDownload2DB() {
		// Each record goes through save, so its in-memory state is kept as it was.
		for (VideoDownload item : videoDownloadList) {
			save(item);
		}
	}

	/** 新建下载任务并绑定界面回调，不加入DownloadManager */
	private DownloadTask newTask(VideoDownload videoDownload) {
		// Uses the video id text as the task's extra value and the TASK_VISIBLE flag; the task is
		// not queued here.
		DownloadTask task = new DownloadTask(mContext, getSaveName(videoDownload), videoDownload.getVideo_url(),
				SUFFIX, String.valueOf(videoDownload.getVideo_id()), DownloadTask.TASK_VISIBLE, null);
		task.bindUiCallback(videoDownload);
		// Registering here means every task created through this class can be found by video id.
		taskMap.put(videoDownload.getVideo_id(), task);
		return task;
	}

	/** 保存的文件名: 专辑id_视频id */
	private static String getSaveName(VideoDownload videoDownload) {
		// For example, album 12 and video 345 give "12_345"; the file is this name plus ".mp4".
		return videoDownload.getVideo_album_id() + "_" + videoDownload.getVideo_id();
	}

	/**
	 * 保存一条记录，STATE_RESUME保存为STATE_WAIT(重启后任务不会自动下载)，内存中的状态不变
	 */
	private void save(VideoDownload videoDownload) {
		// The state is remembered first, because saveAndResetState may change it before the row is
		// written.
		int state = videoDownload.getState();
		videoDownload.saveAndResetState();
		try {
			getDao().createOrUpdate(videoDownload);
		} catch (SQLException e) {
			Log.e(TAG, "save video download failed", e);
		} finally {
			// Runs in finally, so the in-memory state comes back even when the database write
			// fails.
			videoDownload.setState(state);
		}
	}

	/**
	 * A DAO is fetched on every call; it throws SQLException, which each caller logs.
	 */
	private Dao<VideoDownload, Long> getDao() throws SQLException {
		return DatabaseHelper.getInstance().getDao(VideoDownload.class);
	}
}
