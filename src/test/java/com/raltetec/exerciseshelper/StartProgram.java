/*
 * Boots the app inside Robolectric as a launcher would, then records what the main screen shows.
 * It finds the launcher activity from the package manager's launch intent and waits for the
 * server-backed content. Pictures get up to ten seconds to load. Stale splash drawing and any
 * guide overlay are removed before the visible texts are printed and the decor view is rendered to
 * a PNG.
 */
package com.raltetec.exerciseshelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start command, not a test: with the stand-in server up (AppTestSupport), it launches the
 * manifest's launcher activity through the Application, waits until the main screen shows its
 * content, prints the texts on the screen and saves target/screenshot.png. With
 * -DstartProgram.serveSeconds=N the server stays up N seconds more. Run it as the README says;
 * the normal test run leaves it out (pom, surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram extends AppTestSupport {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent names the class; asSubclass fails at once if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("Starting " + launcher.getName() + " (server " + server.baseUrl() + ")");
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		waitFor("the main screen's content", () -> {
			View content = activity.findViewById(R.id.content_view);
			return content != null && content.isShown();
		});
		// the pictures load in the background; a hot video's play icon shows once its picture is in
		long end = System.currentTimeMillis() + 10000;
		// Looked up once before the loop; if it is null then, the loop waits the full ten seconds.
		View loaded = activity.findViewById(R.id.ic_video_1);
		while (System.currentTimeMillis() < end && (loaded == null || !loaded.isShown())) {
			idle(100);
		}
		View root = activity.getWindow().getDecorView();
		// the host draws no frames, so the splash's fade-in never ends and the removed splash would
		// still be drawn on top as a disappearing child
		clearDisappearing(root);
		View guide = activity.findViewById(R.id.guide_main_recommend_iv);
		// The guide is tapped only when it is present and shown.
		if (guide != null && guide.isShown()) {
			System.out.println("A one-time guide overlay covers the screen; tapping it away.");
			// Sends a lone ACTION_DOWN at (1, 1); the idle after it lets the overlay react.
			guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			idle(100);
		}
		System.out.println("The screen shows:");
		printTexts(root);
		// Sized to the root's layout. The qualifiers give 360x640 dp at xhdpi, that is 720x1280
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Resolved against the working directory; the target directory must already exist.
		File file = new File(System.getProperty("user.dir"), "target/screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);

		// Defaults to 0, so the server stops with the test unless the property is set.
		long serve = Long.getLong("startProgram.serveSeconds", 0);
		if (serve > 0) {
			System.out.println("Stand-in server up at " + server.baseUrl() + " for " + serve + " s");
			Thread.sleep(serve * 1000);
		}
	}

	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Clears each group's own list first, then recurses into its children.
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				clearDisappearing(group.getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		// A hidden view hides its whole subtree, so nothing under it is printed.
		if (!view.isShown()) {
			return;
		}
		// getGlobalVisibleRect returns false when the text is entirely clipped off screen.
		if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			CharSequence text = ((TextView) view).getText();
			// Whitespace-only texts are skipped.
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println("  " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
