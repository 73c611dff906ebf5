/*
 * Shows a full-screen picture decoded from the file path passed in the "filePath" extra, and
 * closes on tap.
 */
package com.raltetec.exerciseshelper.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.raltetec.exerciseshelper.R;

/**
 * 全屏查看图片：显示 extra "filePath" 指定的图片文件，点击关闭
 */
public class ImageViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		ImageView imageIv = (ImageView) findViewById(R.id.image_iv);
		// The whole file is decoded at full size. BitmapFactory.decodeFile returns null for a
		// missing or unreadable file, and then the view is simply empty.
		imageIv.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("filePath")));
		imageIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
