/*
 * Image-loading callback that paints the result as the background of a given view rather than as
 * image content. It uses the options' stub resource while loading, their failure resource on error
 * and the bitmap when done.
 */
package com.raltetec.exerciseshelper.ui.listener;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class MyImageBackGroundListener implements ImageLoadingListener {

	private DisplayImageOptions options;
	private View showView;
	private int width = -1;

	public MyImageBackGroundListener(DisplayImageOptions options, View showView) {
		super();
		this.options = options;
		this.showView = showView;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		showView.setBackgroundResource(options.getStubImage());
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		showView.setBackgroundResource(options.getImageOnFail());
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// The view passed in by the loader is ignored, and showView receives the bitmap.
		// Cancellation leaves the last background in place.
		showView.setBackgroundDrawable(new BitmapDrawable(loadedImage));
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

}
