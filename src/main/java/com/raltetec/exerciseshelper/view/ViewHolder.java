/*
 * Holds the thumbnail, title and description views of one exercise-topic row and fills them from
 * an ExerciseTopic.
 */
package com.raltetec.exerciseshelper.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ExerciseTopic;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import raltetec.framework.tools.StringUtil;

class ViewHolder {
	private ImageView thumbnailsIv;
	private TextView titleTv;
	private TextView contentTv;

	public ViewHolder(View view) {
		thumbnailsIv = (ImageView) view.findViewById(R.id.thumbnails_iv);
		contentTv = (TextView) view.findViewById(R.id.content_tv);
		titleTv = (TextView) view.findViewById(R.id.title_tv);
	}

	public void fillView(ExerciseTopic info) {
		titleTv.setText(info.getTopic_name());
		contentTv.setText(info.getTopic_description());

		// banner_default shows while the image loads and again if loading fails.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.banner_default);
		builder.showStubImage(R.drawable.banner_default);
		// A topic with no picture hides the thumbnail; setting visibility in both branches stops
		// an earlier GONE from sticking when fillView runs again on this holder.
		if (StringUtil.isEmpty(info.getTopic_picture())) {
			thumbnailsIv.setVisibility(View.GONE);
		} else {
			thumbnailsIv.setVisibility(View.VISIBLE);
			// The loaded image reaches the view through MyImageBackGroundListener rather than a
			// direct display call.
			ImageLoader.getInstance().loadImage(
					info.getTopic_picture(),
					new MyImageBackGroundListener(builder.build(),
							thumbnailsIv));
		}
	}
}
