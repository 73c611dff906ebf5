/*
 * Lists video downloads with progress, size, speed and state, and handles the same edit-mode
 * selection as the favourites list, storing the flags on each VideoDownload. Each VideoDownload
 * keeps its ViewHolder as its tag, so a row is inflated once per item and reused by later getView
 * calls. The holder's onProgress, onSpeed, onError and onStateChange update that row in place.
 * Outside edit mode a tap pauses a running download, resumes a waiting one, or plays a finished
 * file from the download save path. Deleting passes the marked items to VideoDownloadManager
 * before dropping them from the list.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.VideoDownload;
import com.raltetec.exerciseshelper.download.DownloadManager;
import com.raltetec.exerciseshelper.download.DownloadTask;
import com.raltetec.exerciseshelper.manager.VideoDownloadManager;
import com.raltetec.exerciseshelper.ui.SingleVideoPlayActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseListAdapter<VideoDownload> {

	private boolean isEdit = false; // 是否是编辑模式
	private OnAllSelectedListener onAllSelectedListener;
	Handler handler  = new Handler();
	 
	/**
	 * One builder is shared by all rows: the constructor sets its default drawables, and each bind
	 * calls build().
	 */
	DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
	public DownloadAdapter(Context context,
			OnAllSelectedListener onAllSelectedListener) {
		super(context);
		this.onAllSelectedListener = onAllSelectedListener;
		builder.showImageOnFail(R.drawable.banner_default);
		builder.showStubImage(R.drawable.banner_default);
	}

	private void test() {
		List<VideoDownload> list = new ArrayList<VideoDownload>();
		for (int i = 0; i < 2; i++) {
			VideoDownload item = new VideoDownload();
			item.setVideo_id(i);
			item.setVideo_name("视频" + i);
			item.setVideo_url("http://203.0.113.10/mobApp/3A2F7162-476B-4254-B313-8B69BC51DAEA.mp4");
			list.add(item);
			VideoDownloadManager.getInstance().addNewVideo(item, false);
		}
		setList(list);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoDownload video = getItem(position);
		// The holder is kept on the item, not on the view. An item's first getView inflates its
		// row, and later calls return the same view.
		ViewHolder viewHolder = (ViewHolder) video.getTag();
		View v ;
		if(viewHolder == null){
			v = LayoutInflater.from(mContext).inflate(R.layout.viewholder_download, null);
			viewHolder = new ViewHolder(video,v);
		}else{
			v = viewHolder.view;
		}
		video.setTag(viewHolder);
		// isEdit is passed by value, so a row's click listener sees the mode from its last bind;
		// the refresh in setEdit rebinds every row so the new mode takes effect.
		viewHolder.fillView(video,isEdit);
		return v;
	}

	protected void checkAllSelected() {
		if (onAllSelectedListener != null) {
			onAllSelectedListener.onAllSelected(isAllSelected());
		}
	}

	public boolean isEdit() {
		return isEdit;
	}
	

	public void selectedAll() {
		for (VideoDownload item : list) {
			item.setDelete(true);
		}
		if (onAllSelectedListener != null) {
			onAllSelectedListener.onAllSelected(true);
		}
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike cancelSelectedAll, it only clears the flags: no listener call and no refresh.
	 */
	public void cancelSelected(){
		for(VideoDownload download: list){
			download.setDelete(false);
		}
	}

	public void cancelSelectedAll() {
		for (VideoDownload item : list) {
			item.setDelete(false);
		}
		if (onAllSelectedListener != null) {
			onAllSelectedListener.onAllSelected(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns true for an empty list, since no item is unmarked.
	 */
	public boolean isAllSelected() {
		for (VideoDownload item : list) {//有未选中的项即不是全选
			if (!item.isDelete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only a real mode change acts. Leaving edit mode clears all marks, and entering it keeps
	 * them.
	 */
	public void setEdit(boolean isEdit) {
		if (this.isEdit != isEdit) {
			if (!isEdit) {
				for (VideoDownload download : list) {
					download.setDelete(false);
				}
			}
			this.isEdit = isEdit;
			notifyDataSetChanged();
		}
	}

	/**
	 * Marked items are collected first, so the list is not changed while it is being iterated. The
	 * manager deletes them before they leave the list, and the refresh runs while the lock is
	 * still held.
	 */
	public void removeDeletedVideos() {
		List<VideoDownload> resultList = new ArrayList<VideoDownload>();
		for (VideoDownload download : list) {
			if (download.isDelete()) {
				resultList.add(download);
			}
		}
		// 交给下载管理删除
		VideoDownloadManager.getInstance().deleteVideoDownloadList(resultList);
		// 删除掉列表中的项
		synchronized (list) {
			for (VideoDownload download : resultList) {
				list.remove(download);
			}
			notifyDataSetChanged();
		}

	}

	public List<VideoDownload> getDeletedVideo() {
		List<VideoDownload> resultList = new ArrayList<VideoDownload>();
		for (VideoDownload download : list) {
			if (download.isDelete()) {
				resultList.add(download);
			}
		}
		return resultList;
	}


	/**
	 * Bound to a single VideoDownload for its whole life. The state and progress methods read that
	 * field, not an argument.
	 */
	public class ViewHolder {
		public VideoDownload videoDownload;
		private ProgressBar progressbar;
		private TextView titleTv;
		private TextView stateTv;
		private TextView speedTv;
		private TextView sizeTv;
		private ImageView imageview;
		private CheckBox deleteCb;
		public View view;

		public ViewHolder(VideoDownload videoDownload,  View view) {
			this.videoDownload = videoDownload;
			this.view = view;
			this.progressbar = (ProgressBar) view.findViewById(R.id.procressbar);
			this.titleTv = (TextView) view.findViewById(R.id.title_tv);
			this.stateTv = (TextView) view.findViewById(R.id.state_tv);
			this.speedTv = (TextView) view.findViewById(R.id.speed_tv);
			this.sizeTv = (TextView) view.findViewById(R.id.size_tv);
			this.imageview = (ImageView) view.findViewById(R.id.imageview);
			this.deleteCb = (CheckBox) view.findViewById(R.id.delete_cb);
		}

		public void fillView(final VideoDownload item,final boolean isEdit) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In edit mode a tap only toggles the box; its change listener then stores the
					// flag and reports selection.
					if(isEdit){
						deleteCb.setChecked(!deleteCb.isChecked());
					}else{
						// RESUME pauses, WAIT resumes and FINISH plays the local file; in any
						// other state a tap does nothing.
						if (item.getState() == VideoDownload.STATE_RESUME) {
							VideoDownloadManager.getInstance().pauseVideoDownload(item);
						} else if (item.getState() == VideoDownload.STATE_WAIT) {
							VideoDownloadManager.getInstance().resumeVideoDownload(item);
						} else if (item.getState() == VideoDownload.STATE_FINISH) { // 下载完成：去播放
								// 播放本地视频
				                String source = DownloadManager.SAVE_PATH + item.getVideo_album_id() + "_" + item.getVideo_id() + ".mp4";
				    			// The file path is the save path plus album id, an underscore,
				    			// video id and ".mp4": album 3 and video 12 give SAVE_PATH +
				    			// "3_12.mp4".
				    			Intent intent = new Intent(mContext,SingleVideoPlayActivity.class);
				    			intent.setData(Uri.parse(source));
				    			mContext.startActivity(intent);
						}
					}
					
				}
			});
			ImageLoader.getInstance().loadImage(item.getVideo_picture(),new MyImageBackGroundListener(builder.build(),imageview));
			sizeTv.setText(item.getFileSizeShow());
			// Adding 0.5 before the int cast rounds to the nearest percent: progress 2 of 3 gives
			// 66.67 + 0.5, cast to 67, while 1 of 3 gives 33.83, cast to 33.
			progressbar.setProgress((int) (0.5 + 100.0 * item.getProgress() / item.getMaxProgress()));
			titleTv.setText(item.getVideo_name());
			deleteCb.setChecked(item.isDelete());
			if(isEdit){
				deleteCb.setVisibility(View.VISIBLE);
			}else{
				deleteCb.setVisibility(View.GONE);
			}
			deleteCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					item.setDelete(isChecked);
					checkAllSelected();
				}
			});
			// false, because getView is already binding this row; a refresh here would start
			// another full pass over the list.
			onStateChange(false);
		}

		/**
		 * Only the text is shown; the holder is already tied to one item.
		 */
		public void onSpeed(final String video_id, final String text) {
			speedTv.setText(text);
		}

		/**
		 * FINISH hides speed, state, size and progress. WAIT and RESUME only set the state text
		 * and the speed visibility, and any other state leaves the views as they are. Pass true to
		 * refresh the whole list afterwards.
		 */
		public void onStateChange(boolean refreshList) {
			switch (videoDownload.getState()) {
			case VideoDownload.STATE_FINISH:
				stateTv.setText("下载完成");
				speedTv.setVisibility(View.INVISIBLE);
				stateTv.setVisibility(View.INVISIBLE);
				progressbar.setVisibility(View.GONE);
				sizeTv.setVisibility(View.INVISIBLE);
				break;
			case VideoDownload.STATE_WAIT:
				stateTv.setText("等待下载");
				speedTv.setVisibility(View.INVISIBLE);
				break;
			case VideoDownload.STATE_RESUME:
				stateTv.setText("正在下载");
				speedTv.setVisibility(View.VISIBLE);
				break;
			}
			// 通知更新
			if (refreshList) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Hides the speed and puts the error message where the state text goes.
		 */
		public void onError(final String video_id, int error_code,
				String error_msg) {
			speedTv.setVisibility(View.INVISIBLE);
			stateTv.setText(error_msg);
		}

		public void onProgress(int finished, int total,final String video_id,  int state) {
			// 实时更新进度信息
			sizeTv.setText(videoDownload.getFileSizeShow());
			progressbar.setProgress((int) (0.5 + 100.0 * videoDownload.getProgress() / videoDownload.getMaxProgress()));
			if (state == DownloadTask.DOWNLOAD_STATE_FINISHED) { // 下载结束，下载完成，可以播放
				speedTv.setVisibility(View.INVISIBLE);
				stateTv.setText("下载完成");
				stateTv.setVisibility(View.INVISIBLE);
				sizeTv.setVisibility(View.INVISIBLE);
				progressbar.setVisibility(View.GONE);
				// After the views switch to the finished layout that onStateChange uses, the
				// manager is told the download is done.
				VideoDownloadManager.getInstance().finishVideoDownload(videoDownload);
			}
		}
	}

	/**
	 * Implemented by the screen that owns the list, to learn the all-selected state after each
	 * change.
	 */
	public interface OnAllSelectedListener {
		/**
		 * 通知是否所有的项都已经选中
		 */
		public void onAllSelected(boolean isAllSelected);
	}


}
