/*
 * Shows a list of videos two to a row: getCount halves the list size rounding up, getView maps row
 * p to items 2p and 2p+1, and the inner holder binds each half, hiding the right half when the row
 * has only one video. Thumbnails load through the image loader at the size held in GlobalVars, and
 * a play icon appears over a thumbnail only once its load completes. The adapter is the click
 * listener for both halves; each half carries its Video as tag, so a click opens
 * VideoPlayingActivity with that video's album id.
 */
package com.raltetec.exerciseshelper.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.Video;
import com.raltetec.exerciseshelper.ui.VideoPlayingActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

public class VideoAdapter extends BaseListAdapter<Video> implements View.OnClickListener {


	public VideoAdapter(Context c) {
		super(c);
	}


	@Override
	public int getCount() {
		// A null list gives zero rows, so getView, which reads list without a check, is not
		// reached.
		if(list == null){
			return 0;
		}else{
			int realCount = list.size();
			// Odd sizes round up so the last video gets a row of its own: 5 videos give 5/2+1 = 3
			// rows, 4 videos give 2.
			if(realCount%2 != 0){
				return realCount/2+1 ;
			}else{
				return realCount/2 ;
			}
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A recycled row already carries its holder as tag; only a new inflate looks up the eight
		// child views.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflate.inflate(R.layout.viewholder_video, null);
			holder = new ViewHolder();
			holder.imageview1 = (ImageView) convertView.findViewById(R.id.imageview1);
			holder.textview1 = (TextView) convertView.findViewById(R.id.textview1);
			holder.contentLl1 = (LinearLayout) convertView.findViewById(R.id.content_ll1);
			holder.icPlayLeft = (ImageView) convertView.findViewById(R.id.ic_play_left);

			holder.imageview2 = (ImageView) convertView.findViewById(R.id.imageview2);
			holder.textview2 = (TextView) convertView.findViewById(R.id.textview2);
			holder.contentLl2 = (LinearLayout) convertView.findViewById(R.id.content_ll2);
			holder.icPlayRight = (ImageView) convertView.findViewById(R.id.ic_play_right);

			convertView.setTag(holder);
		}
		
		int realCount = list.size();
		// For 5 videos, row 2 reads index 4, and index 5 is past the end, so v2 stays null and the
		// right half is hidden.
		Video v1 = list.get(position*2);
		Video v2 =null;
		if(position*2+1 < realCount){
			 v2= list.get(position*2+1); 
		}

		holder.fillView(v1,v2);

		return convertView;
	}


	class ViewHolder {
		ImageView imageview1;
		TextView textview1;
		LinearLayout contentLl1;
		ImageView icPlayLeft;
		
		ImageView imageview2;
		TextView textview2;
		LinearLayout contentLl2;
		ImageView icPlayRight;

		/**
		 * v1 must be non-null; a null v2 marks a row with only a left video.
		 */
		void fillView(Video v1,Video v2){
			DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
			options.showImageOnFail(R.drawable.work_video_bg);
			options.showStubImage(R.drawable.work_video_bg);
			
			// Both icons are reset on every bind because a recycled row may still show them from
			// an earlier video; each is turned back on only by a finished image load.
			icPlayLeft.setVisibility(View.GONE);
			icPlayRight.setVisibility(View.GONE);
			
			displayImageView(imageview1, v1, options,icPlayLeft);
			textview1.setText(v1.getAlbum_name());
			contentLl1.setOnClickListener(VideoAdapter.this);
			contentLl1.setTag(v1);

			if(v2 == null){
				// INVISIBLE rather than GONE keeps the empty slot's space in the layout, so the
				// lone left video keeps its place in the row.
				contentLl2.setVisibility(View.INVISIBLE);
				
			}else{
				contentLl2.setVisibility(View.VISIBLE);
				
				displayImageView(imageview2, v2, options,icPlayRight);
				textview2.setText(v2.getAlbum_name());
				contentLl2.setOnClickListener(VideoAdapter.this);
				contentLl2.setTag(v2);
			}
		}
	}

	private void displayImageView(ImageView imageview, final Video v,
			DisplayImageOptions.Builder options,final ImageView playImage) {

		// Every thumbnail is forced to the size in GlobalVars, whether or not the layout gave the
		// view its own params.
		ViewGroup.LayoutParams params = imageview.getLayoutParams();
		if (null == params) {
		params = new
		ViewGroup.LayoutParams(GlobalVars.video_width,GlobalVars.video_height);
		}else{
	     params.width=GlobalVars.video_width;
         params.height=GlobalVars.video_height;
		}
	    imageview.setLayoutParams(params);
		imageview.setTag(v.getVideo_picture());
		
		ImageLoader.getInstance().loadImage(v.getVideo_picture(),new
				MyImageBackGroundListener(options.build(), imageview) {
			
			@Override
		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            super.onLoadingComplete(imageUri, view, loadedImage);
		            // Runs only on a successful load, so after a failed load the play icon stays
		            // hidden over the fallback picture.
		            playImage.setVisibility(View.VISIBLE);
		            
		        }
			
		});
	}




	@Override
	public void onClick(View v) {
		Video video = (Video) v.getTag();
		Intent intent = new Intent(mContext, VideoPlayingActivity.class);
		// The extra is named "type" but carries the album id.
		intent.putExtra("type", video.getAlbum_id());
		mContext.startActivity(intent);
	}

	
}
