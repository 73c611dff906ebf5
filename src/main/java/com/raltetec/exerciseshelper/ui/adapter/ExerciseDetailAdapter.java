/*
 * Binds each Exercise in the list to one row. A row holds an optional thumbnail panel, a title
 * that ExerciseHelper.getTitle builds from the exercise title and its question types, and audio
 * and video indicator icons. Rows are recycled through a ViewHolder stored as the row view's tag,
 * so every bind sets each view's state again.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Exercise;
import com.raltetec.exerciseshelper.ui.helper.ExerciseHelper;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import raltetec.framework.tools.StringUtil;

public class ExerciseDetailAdapter extends BaseListAdapter<Exercise> {

	public ExerciseDetailAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView =  inflate.inflate(R.layout.viewholder_execies, null);
			viewHolder = new ViewHolder();
			viewHolder.init(convertView);
			convertView.setTag(viewHolder);
		}
		// Position indexes straight into the list, so rows map one to one to exercises.
		viewHolder.fillView(getList().get(position));
		return convertView;
	}
	
	class ViewHolder {
		View imagePanel;
		TextView textview;
		ImageView thumbnailsIv, videoIv, listener_iv;
		
		void init(View view) {
			textview = (TextView) view.findViewById(R.id.textview);
			thumbnailsIv = (ImageView) view.findViewById(R.id.thumbnails_iv);
			videoIv = (ImageView) view.findViewById(R.id.video_iv);
			listener_iv = (ImageView) view.findViewById(R.id.listener_iv);
			imagePanel = view.findViewById(R.id.view_panel);
		}
	
		void fillView(Exercise exercise) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnFail(R.drawable.banner_default);
			builder.showStubImage(R.drawable.banner_default);
			// An empty thumbnail hides the whole panel. Otherwise the thumbnail is requested on
			// every bind, with the banner drawable as both placeholder and failure image.
			if (StringUtil.isEmpty(exercise.getThumbnail())){
				imagePanel.setVisibility(View.GONE);
			} else {
				imagePanel.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().loadImage(exercise.getThumbnail(), new MyImageBackGroundListener(builder.build(), thumbnailsIv));
			}
			textview.setText(ExerciseHelper.getTitle(exercise.getTitle(), exercise.getQuestion_types()));
			// The audio icon shows only when the exercise has a non-empty title_wav value.
			listener_iv.setVisibility(StringUtil.isEmpty(exercise.getTitle_wav())?View.GONE : View.VISIBLE);
			// A null video id and a zero video id both mean no video, so the icon is hidden in
			// either case.
			videoIv.setVisibility(exercise.getVideo_id()==null || exercise.getVideo_id() == 0? View.GONE : View.VISIBLE);
		}
	}
}
