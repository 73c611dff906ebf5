/*
 * Vertical list of HomeVideo items laid out two per inflated view_video row. The inner Viewholder
 * loads each thumbnail through Universal Image Loader, sets the name and sets a click handler. A
 * click goes through startActivityByVideo, which opens VideoPlayingActivity with the video's
 * associate id and, for some types, its album id.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.HomeVideo;
import com.raltetec.exerciseshelper.ui.VideoPlayingActivity;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;

import java.util.List;

public class RecommendVideoView extends LinearLayout {
	private Context context;
	private List<HomeVideo> hotVideoList;
	public RecommendVideoView(Context context) {
		super(context);
		init(context);
	}

	public RecommendVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	private void init(Context context){
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
	}
	public void setHotVideoList(List<HomeVideo> hotVideoList) {
		this.hotVideoList = hotVideoList;
		initViewByVideo();
	}

	private void initViewByVideo() {
		//先把原来的移除
		this.removeAllViews();
		int count =hotVideoList.size();
		// Row count is count/2 rounded up: 5 videos give 2 plus 1, so 3 rows, and the last row's
		// second slot stays empty. An empty list gives no rows.
		int n = count/2;
		if(count%2==1){
			n++;
		}
		for(int i=0;i<n;i++){
			View videoView = LayoutInflater.from(context).inflate(R.layout.view_video, null);
			this.addView(videoView);
			Viewholder viewHolder = new Viewholder(videoView);
			HomeVideo video1 = hotVideoList.get(i*2);
			HomeVideo video2 = null;
			// Only read the second video when the list has one at index i*2+1.
			if(hotVideoList.size()>i*2+1){
				video2 = hotVideoList.get(i*2+1);
			}
			viewHolder.fillview(video1, video2);
		}
	}
	/**
	 * Holds one row's two slots (container, image, title, play icon, background) looked up once
	 * from the inflated view.
	 */
	class Viewholder{
		private View view;
		private LinearLayout video1_ll;
		private LinearLayout video2_ll;
		private ImageView video1_iv;
		private ImageView video2_iv;
		private TextView video1_tv;
		private TextView video2_tv;
		private ImageView icPlay1;
		private ImageView icPlay2;
		private View bgVideo1;
		private View bgVideo2;
		public Viewholder(View view){
			this.view = view;
			video1_ll = (LinearLayout) view.findViewById(R.id.video1_ll);
			video2_ll = (LinearLayout) view.findViewById(R.id.video2_ll);
			video1_iv = (ImageView) view.findViewById(R.id.video1_iv);
			video2_iv = (ImageView) view.findViewById(R.id.video2_iv);
			video1_tv = (TextView) view.findViewById(R.id.video1_tv);
			video2_tv = (TextView) view.findViewById(R.id.video2_tv);
			icPlay1 = (ImageView)view.findViewById(R.id.ic_video_1);
			icPlay2 = (ImageView)view.findViewById(R.id.ic_video_2);
			bgVideo1 = view.findViewById(R.id.bg_video_1);
			bgVideo2 = view.findViewById(R.id.bg_video_2);
		}
		public void fillview(final HomeVideo video1,final HomeVideo video2){
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			// The same placeholder is shown while loading and when loading fails.
			builder.showImageOnFail(R.drawable.main_video_bg_2);
			builder.showStubImage(R.drawable.main_video_bg_2);
			DisplayImageOptions options = builder.build();
			// One params object, sized from GlobalVars, is shared by both thumbnails. Being
			// RelativeLayout params, it assumes the images sit inside a RelativeLayout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GlobalVars.video_width, GlobalVars.video_height);
			video1_iv.setLayoutParams(params);
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.loadImage(video1.getVideo_picture(), new MyImageBackGroundListener(options,video1_iv){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// The play icon appears only once the image has finished loading.
					icPlay1.setVisibility(View.VISIBLE);
				}
			});
			video1_tv.setText(video1.getName());
			video1_ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityByVideo(video1);
				}
			});
			if(video2!=null){
				video2_iv.setLayoutParams(params);
				imageLoader.loadImage(video2.getVideo_picture(), new MyImageBackGroundListener(options, video2_iv){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						icPlay2.setVisibility(View.VISIBLE);
					}
				});
				video2_tv.setText(video2.getName());
				video2_ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityByVideo(video2);
					}
				});
			}else{
				// INVISIBLE still takes up space, so a lone last video stays in the left half of
				// its row.
				video2_ll.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * A type that is not a number throws NumberFormatException here. Types 1 and 2 also put the
	 * album id under the "type" extra; for example, type "3" sends only "id".
	 */
	private void startActivityByVideo(HomeVideo video){
		int type = Integer.parseInt(video.getType());
		long id = video.getAssociate_id();
		Intent intent = new Intent();
		intent.putExtra("id", id);
		switch (type) {
		case 1:
		case 2:
			intent.putExtra("type", video.getAlbum_id());
			break;
		default:
			break;
		}
		intent.setClass(context, VideoPlayingActivity.class);
		context.startActivity(intent);
	}
}
