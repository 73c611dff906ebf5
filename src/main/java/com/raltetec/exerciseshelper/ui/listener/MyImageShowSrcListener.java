/*
 * Image-loading callback that puts the result into an ImageView. An optional progress bar is shown
 * while loading and hidden on finish, failure or cancel. When showActivity is set, a finished load
 * makes the image tappable. The tap resolves the image to a file, either a local path or the
 * loader's disc cache entry, and passes its path to ImageViewerActivity. The four constructors
 * differ only in which of the flag, the progress bar and local mode they set.
 */
package com.raltetec.exerciseshelper.ui.listener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.raltetec.exerciseshelper.ui.ImageViewerActivity;

import java.io.File;

public class MyImageShowSrcListener implements ImageLoadingListener {

	protected DisplayImageOptions options;
	protected ImageView showView;
	protected int viewWidth;
	protected Bitmap loadedImage;
	/**
	 * When true, mUrl is itself a file path and the disc cache is not consulted.
	 */
	protected boolean isLocal = false;

	protected boolean showActivity = false;

	private String mUrl;

	/**
	 * Null means there is no progress indicator, and every callback checks for null before
	 * touching it.
	 */
	protected ProgressBar mPbg = null;

	public MyImageShowSrcListener(DisplayImageOptions options, String url, ImageView showView, int viewWidth) {
		super();
		this.options = options;
		this.showView = showView;
		this.mUrl = url;
		this.viewWidth = viewWidth;
	}

	public MyImageShowSrcListener(DisplayImageOptions options, String url, ImageView showView, int viewWidth, boolean showAct) {
		super();
		this.options = options;
		this.showView = showView;
		this.viewWidth = viewWidth;
		this.showActivity = showAct;
		this.mUrl = url;
		this.mPbg = null;
	}

	public MyImageShowSrcListener(DisplayImageOptions options, String url, ImageView showView, int viewWidth, boolean showAct,
			ProgressBar pbgLoading) {
		super();
		this.options = options;
		this.showView = showView;
		this.viewWidth = viewWidth;
		this.mUrl = url;
		this.showActivity = showAct;
		this.mPbg = pbgLoading;
	}

	public MyImageShowSrcListener(DisplayImageOptions options, String url, ImageView showView, int viewWidth, boolean showAct, ProgressBar pbgLoading,
			boolean isLocal) {
		super();
		this.options = options;
		this.showView = showView;
		this.viewWidth = viewWidth;
		this.mUrl = url;
		this.showActivity = showAct;
		this.mPbg = pbgLoading;
		this.isLocal = isLocal;
	}

	public ImageView getImageView() {
		return showView;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		showView.setImageResource(options.getStubImage());
		if (mPbg != null) {
			mPbg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		showView.setImageResource(options.getImageOnFail());
		if (mPbg != null) {
			mPbg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		this.loadedImage = loadedImage;
		showView.setImageBitmap(loadedImage);
		if (mPbg != null) {
			mPbg.setVisibility(View.GONE);
		}

		showView.getLayoutParams();
		// The click handler is attached only after a successful load, so a failed or still-loading
		// image does not open the viewer.
		if (showActivity) {
			// 点击图片时用大图查看界面打开缓存文件
			showView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(showView.getContext(), ImageViewerActivity.class);
					File file = getImageFileInDiscCache();
					System.out.println("click:" + file.getPath());
					intent.putExtra("filePath", file.getPath());
					showView.getContext().startActivity(intent);
				}
			});
		}

	}

	/**
	 * For a local image the file is mUrl itself; otherwise it is the loader's disc cache file for
	 * that URL. If the parent directory is missing and cannot be created, the method falls back to
	 * a file in the app cache directory named after mUrl.hashCode(). For example, a URL hashing to
	 * 12345 maps to cacheDir/12345.
	 */
	private File getImageFileInDiscCache() {
		ImageLoader loader = ImageLoader.getInstance();
		File file = null;
		if (isLocal) {
			file = new File(mUrl);
		} else {
			DiscCacheAware diskCache = loader.getDiscCache();
			file = diskCache.get(mUrl);
		}
		File Dir = file.getParentFile();
		// 缓存目录不可用时改用备用缓存
		if (Dir == null || (!Dir.exists() && !Dir.mkdirs())) {
			file = new File(showView.getContext().getCacheDir(), String.valueOf(mUrl.hashCode()));
			Dir = file.getParentFile();
			if (Dir == null || !Dir.exists()) {
				Dir.mkdirs();
			}
		}
		return file;
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		if (mPbg != null) {
			mPbg.setVisibility(View.GONE);
		}
	}

}
