/*
 * Lists the videos of an album under the player. The playing item, marked by its selected flag,
 * shows an icon and a selected row state. Previous/next lookups find the playing item and step
 * within bounds.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.VideoItem;

/**
 * 视频播放页的专辑视频列表，正在播放的视频（isSelected）带标记
 */
public class VideoPlayAdapter extends BaseListAdapter<VideoItem> {

	public VideoPlayAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// No holder is used, so the views are looked up on every bind.
			convertView = inflate.inflate(R.layout.viewholder_video_play, null);
		}
		VideoItem item = getItem(position);
		TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
		titleTv.setText(item.getVideo_name());
		// Both the row state and the icon come from the item flag on each bind, so recycled rows
		// lose old marks.
		convertView.setSelected(item.isSelected());
		convertView.findViewById(R.id.imageview).setVisibility(
				item.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/** 正在播放的视频的前一个，已是第一个时返回它自己 */
	public VideoItem getPreVideoItem() {
		return getNeighbour(-1);
	}

	/** 正在播放的视频的后一个，已是最后一个时返回它自己 */
	public VideoItem getNextVideoItem() {
		return getNeighbour(1);
	}

	/**
	 * Scans for the first selected item and moves step places, kept within 0 and count-1. For
	 * example, with 5 items and index 4 selected, step 1 gives min(4,5)=4, which is the same item.
	 * It returns null when no item is selected or the list is empty.
	 */
	private VideoItem getNeighbour(int step) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).isSelected()) {
				int index = Math.max(0, Math.min(getCount() - 1, i + step));
				return getItem(index);
			}
		}
		return null;
	}
}
