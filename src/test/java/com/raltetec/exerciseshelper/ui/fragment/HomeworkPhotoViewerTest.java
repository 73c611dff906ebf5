package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.ui.ImageViewerActivity;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** J19 a tap on a photo the user sent in the homework thread opens the image viewer with that file. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkPhotoViewerTest extends AppTestSupport {

	@Test
	public void tapOnSentPhotoOpensViewer() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		MainActivity main = startMain();
		login("13800138000", "123456");
		main.findViewById(R.id.homework_rb).performClick();
		ListView thread = ((RefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		waitFor("homework", () -> main.findViewById(R.id.photo_btn).isShown());
		idle(200);
		main.findViewById(R.id.photo_btn).performClick();
		View guide = main.findViewById(R.id.guide_homework);
		guide.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle(300);
		View last = thread.getChildAt(thread.getChildCount() - 1);
		ImageView picture = (ImageView) last.findViewById(R.id.content_iv);
		waitFor("photo shown", picture::hasOnClickListeners);
		picture.performClick();
		ImageViewerActivity viewer = follow(main, ImageViewerActivity.class);
		assertEquals(photo.getPath(), viewer.getIntent().getStringExtra("filePath"));
		assertEquals(200, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_iv)).getDrawable()).getBitmap().getWidth());
	}

	/** The host has no media store; the camera intent's file: URI is scanned through it, so it hands the file back. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
