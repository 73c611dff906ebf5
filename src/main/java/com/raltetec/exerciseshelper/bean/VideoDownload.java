/*
 * Represents one video download. Its ids, name, url, picture, state, progress and size text are
 * stored through ORMLite @DatabaseField columns, with video_id as the primary key, while tag and
 * handler exist only at run time. As a DownloadProgressListener, it stores progress and size when
 * download callbacks arrive. When a DownloadAdapter.ViewHolder is set as tag and a Handler is set,
 * it posts each event to that handler, so the view holder is updated on the handler's thread.
 * Without both setTag and setHandler, events are only recorded on this object and never reach a
 * view.
 */
package com.raltetec.exerciseshelper.bean;

import android.os.Handler;

import com.j256.ormlite.field.DatabaseField;
import com.raltetec.exerciseshelper.download.DownloadProgressListener;
import com.raltetec.exerciseshelper.download.DownloadTask;
import com.raltetec.exerciseshelper.manager.FileManager;
import com.raltetec.exerciseshelper.ui.adapter.DownloadAdapter;

import raltetec.framework.tools.StringUtil;

/**
 * 视频实体类,用作视频的下载
 * 
 */
public class VideoDownload implements DownloadProgressListener {

	/**
	 * Column names for queries on state and isDelete; they match the field names, which ORMLite
	 * uses as column names by default.
	 */
	public static class TabInfo {
		public static final String STATE = "state";
		public static final String ISDELETE = "isDelete";
	}

	/**
	 * Download states; a new object starts in STATE_WAIT, and saveAndResetState turns STATE_RESUME
	 * back into STATE_WAIT.
	 */
	public static final int STATE_FINISH = 0;
	public static final int STATE_WAIT = 1;
	public static final int STATE_RESUME = 2;

	/**
	 * id = true makes video_id the primary key, so records sharing a video_id refer to the same
	 * row.
	 */
	@DatabaseField(id = true)
	private long video_id;

	@DatabaseField
	private long video_album_id;// 专辑id

	@DatabaseField
	private String video_name;

	@DatabaseField
	private String video_url;

	@DatabaseField
	private String video_picture;

	@DatabaseField
	private int state = STATE_WAIT;

	@DatabaseField
	private boolean isDelete = false;

	/**
	 * Written by onProgress from its int arguments, widened to long; maxProgress receives the file
	 * length.
	 */
	@DatabaseField
	private long progress;
	
	@DatabaseField
	private long maxProgress;
	
	/**
	 * Built by onProgress as "done/total", with each side formatted by FileManager.getSizeString.
	 */
	@DatabaseField
	private String fileSizeString;
	
	public long getVideo_id() {
		return video_id;
	}

	public void setVideo_id(long video_id) {
		this.video_id = video_id;
	}

	public long getVideo_album_id() {
		return video_album_id;
	}

	public void setVideo_album_id(long video_album_id) {
		this.video_album_id = video_album_id;
	}

	public String getVideo_name() {
		return video_name;
	}

	public void setVideo_name(String video_name) {
		this.video_name = video_name;
	}

	public String getVideo_url() {
		return video_url;
	}

	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}

	public String getVideo_picture() {
		return video_picture;
	}

	public void setVideo_picture(String video_picture) {
		this.video_picture = video_picture;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Not a database column; every callback casts it to DownloadAdapter.ViewHolder, so a non-null
	 * tag of another type throws ClassCastException.
	 */
	private Object tag;

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * 在保存之前需要修改该状态
	 */
	public void saveAndResetState() {
		if (this.state == STATE_RESUME) {
			this.state = STATE_WAIT;
		}
	}
	
	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(long maxProgress) {
		this.maxProgress = maxProgress;
	}

	public String getFileSizeString() {
		return fileSizeString;
	}

	public void setFileSizeString(String fileSizeString) {
		this.fileSizeString = fileSizeString;
	}

	public String getFileSizeShow() {
		// Shows "未知" when StringUtil.isEmpty reports no size text, for example before the first
		// onProgress call.
		return StringUtil.isEmpty(fileSizeString) ? "未知" : fileSizeString;
	}
	
	/**
	 * Not a database column; each callback posts to it only when it and a view holder are both
	 * present.
	 */
	private Handler handler;

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void onProgress(final int progress,final int fileLength, final String id, final int state) {
		
		// The values are stored before the view check, so progress is kept even when no view is
		// attached.
		setProgress(progress);
		setMaxProgress(fileLength);
		String size = FileManager.getSizeString(progress) + "/"
				+ FileManager.getSizeString(fileLength);
		setFileSizeString(size);
		// 获取ViewHolder实例
		final DownloadAdapter.ViewHolder currentDownLoadViewHolder = (DownloadAdapter.ViewHolder) tag;
		if (currentDownLoadViewHolder != null && handler != null) {
			// 在更新视图的时候，uiHandler实例收到的消息队列中
			handler.post(new Runnable() {

				@Override
				public void run() {

					// 更新ViewHolder父类的控件控件， 如进度
					currentDownLoadViewHolder
							.onProgress(progress, fileLength, id, state);
				}
			});
		}
	}

	/**
	 * The speed is only forwarded and never stored, so it is lost when no view is attached.
	 */
	@Override
	public void onSpeed(final String id, final String speed) {
		// 获取ViewHolder实例
		final DownloadAdapter.ViewHolder currentDownLoadViewHolder = (DownloadAdapter.ViewHolder) tag;
		if (currentDownLoadViewHolder != null && handler != null) {
			// 在更新视图的时候，uiHandler实例收到的消息队列中
			handler.post(new Runnable() {

				@Override
				public void run() {

					currentDownLoadViewHolder.onSpeed(id, speed);

				}
			});
		}
	}

	/**
	 * The task argument is not used; the view holder is only told to refresh its state.
	 */
	@Override
	public void updateState(DownloadTask task) {
		// 获取ViewHolder实例
		final DownloadAdapter.ViewHolder currentDownLoadViewHolder = (DownloadAdapter.ViewHolder) tag;
		if (currentDownLoadViewHolder != null && handler != null) {
			// 在更新视图的时候，uiHandler实例收到的消息队列中
			handler.post(new Runnable() {

				@Override
				public void run() {
					currentDownLoadViewHolder.onStateChange(true);
				}
			});
		}
	}

	/**
	 * The error is forwarded but not recorded, and state stays unchanged.
	 */
	@Override
	public void onError(final String id, final int errorCode,final String errorMsg) {
		// 获取ViewHolder实例
		final DownloadAdapter.ViewHolder currentDownLoadViewHolder = (DownloadAdapter.ViewHolder) tag;
		if (currentDownLoadViewHolder != null && handler != null) {
			// 在更新视图的时候，uiHandler实例收到的消息队列中
			handler.post(new Runnable() {

				@Override
				public void run() {

					// 通知ViewHolder下载出错
					currentDownLoadViewHolder.onError(id,errorCode,errorMsg);
				}
			});
		}
	}

	/**
	 * Only refreshes the view holder, as updateState does; it does not change the state field.
	 */
	public void onPause() {
		final DownloadAdapter.ViewHolder currentDownLoadViewHolder = (DownloadAdapter.ViewHolder) tag;
		if (currentDownLoadViewHolder != null && handler != null) {
			// 在更新视图的时候，uiHandler实例收到的消息队列中
			handler.post(new Runnable() {

				@Override
				public void run() {
					currentDownLoadViewHolder.onStateChange(true);
				}
			});
		}
	}

	/**
	 * Works the same way as onPause and leaves state untouched, so the caller must set the new
	 * state itself.
	 */
	public void onStart() {
		final DownloadAdapter.ViewHolder currentDownLoadViewHolder = (DownloadAdapter.ViewHolder) tag;
		if (currentDownLoadViewHolder != null && handler != null) {
			// 在更新视图的时候，uiHandler实例收到的消息队列中
			handler.post(new Runnable() {

				@Override
				public void run() {
					currentDownLoadViewHolder.onStateChange(true);
				}
			});
		}
	}

}
