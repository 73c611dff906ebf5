/*
 * Binds each ExerciseTopic to a row showing its name, its description and, when it has one, a
 * picture loaded asynchronously into the thumbnail view. The ViewHolder finds its views once in
 * its constructor and is kept as the row view's tag, so recycled rows only rebind their content.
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
import com.raltetec.exerciseshelper.bean.ExerciseTopic;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import raltetec.framework.tools.StringUtil;

public class ExerciseTopicAdapter extends BaseListAdapter<ExerciseTopic> {

	public ExerciseTopicAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView =  inflate.inflate(R.layout.viewholder_execies_topic, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		// Position indexes the list directly, one topic per row.
		viewHolder.fillView(getList().get(position));
		return convertView;
	}
	
	class ViewHolder {
		private ImageView thumbnailsIv;
		private TextView 
		contentTv,
		titleTv;
		private View imagePanel;

		public ViewHolder(View view) {
			thumbnailsIv = (ImageView) view.findViewById(R.id.thumbnails_iv);
			contentTv = (TextView) view.findViewById(R.id.content_tv);
			titleTv = (TextView) view.findViewById(R.id.title_tv);
			imagePanel = view.findViewById(R.id.image_panel);
		}
	
		public void fillView(ExerciseTopic exerciseTopic) {
			
			titleTv.setText(exerciseTopic.getTopic_name());
			contentTv.setText(exerciseTopic.getTopic_description());
			
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnFail(R.drawable.banner_default);
			builder.showStubImage(R.drawable.banner_default);
			
			// An empty picture URL hides the whole image panel. Otherwise the panel is shown and
			// the picture is requested on every bind, with the banner drawable as both placeholder
			// and failure image.
			if (StringUtil.isEmpty(exerciseTopic.getTopic_picture())) {
				imagePanel.setVisibility(View.GONE);
			} else {
				imagePanel.setVisibility(View.VISIBLE);
				
				ImageLoader.getInstance().loadImage(exerciseTopic.getTopic_picture(), 
						new MyImageBackGroundListener(builder.build(), thumbnailsIv));
				
			}
		}
	}
}
