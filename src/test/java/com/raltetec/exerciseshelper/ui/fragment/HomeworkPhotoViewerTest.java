/*
 * Follows a photo through the homework thread. The camera request the screen starts is caught, and
 * a 200 by 150 JPEG is written to the output URI it names. The result is then handed back, and the
 * picture in the thread's last row is tapped to open the image viewer. The viewer must get the
 * same file path and decode the written image, which is checked by its width.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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

/** A tap on a photo the user sent in the homework thread opens the image viewer with that file. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkPhotoViewerTest extends AppTestSupport {

	@Test
	public void tapOnSentPhotoOpensViewer() throws Exception {
		standInMediaStore();
		MainActivity main = startMain();
		login("13800138000", "123456");
		main.findViewById(R.id.homework_rb).performClick();
		ListView thread = ((RefreshListView) main.findViewById(R.id.listview)).getRefreshableView();
		waitFor("homework", () -> main.findViewById(R.id.photo_btn).isShown());
		idle(200);
		main.findViewById(R.id.photo_btn).performClick();
		View guide = main.findViewById(R.id.guide_homework);
		// After the photo button, a guide overlay is up, and a touch down on it is what leads to
		// the camera request checked next.
		guide.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The file must exist at EXTRA_OUTPUT before the result is delivered, because the result
		// intent carries no data of its own.
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle(300);
		// The sent photo's row is the last child of the thread list.
		View last = thread.getChildAt(thread.getChildCount() - 1);
		ImageView picture = (ImageView) last.findViewById(R.id.content_iv);
		// The picture gets its click listener only once the photo is bound, so that is awaited
		// before tapping.
		waitFor("photo shown", picture::hasOnClickListeners);
		picture.performClick();
		ImageViewerActivity viewer = follow(main, ImageViewerActivity.class);
		assertEquals(photo.getPath(), viewer.getIntent().getStringExtra("filePath"));
		// A width of 200 shows the viewer decoded the file written above.
		assertEquals(200, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_iv)).getDrawable()).getBitmap().getWidth());
	}

}
