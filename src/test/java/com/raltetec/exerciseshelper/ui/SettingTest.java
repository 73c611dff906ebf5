/*
 * Opens the settings screen from the main screen's right menu and checks in turn: the cache size
 * display and clearing it, the update check, the about and feedback links, and exit. A 2 MB file
 * is first written into the cache folder so that there is a known size to show and then remove.
 * Exit is expected to log the user out, finish the settings screen, reset the main screen's login
 * label, and make MainActivity finish at its next resume.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.manager.UserManager;

/** The settings screen, opened from the right menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestSupport {

	@Test
	public void settingsShowAndClearCacheAndExitLogsOut() throws Exception {
		MainActivity main = startMain();
		login("13800138000", "123456");
		// The file lies in the cache folder under GlobalVars.cacheDir that the clear action
		// empties.
		File cached = new File(GlobalVars.cacheDir + "/cache", "picture");
		cached.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
			// setLength gives the file exactly 2 × 1024 × 1024 bytes without writing them, and the
			// screen shows that as "2M".
			f.setLength(2 * 1024 * 1024);
		}
		main.findViewById(R.id.main_right_ib).performClick();
		main.findViewById(R.id.setting_rl).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		final TextView size = (TextView) setting.findViewById(R.id.cache_size_tv);
		waitFor("cache size", () -> "2M".equals(size.getText().toString()));

		setting.findViewById(R.id.clear_cache_rl).performClick();
		// A short idle lets the clear step finish. Afterwards the size reads "0K" and the file is
		// gone.
		idle(50);
		assertEquals("0K", size.getText().toString());
		assertFalse(cached.exists());
		assertEquals(setting.getString(R.string.cache_chean_success), ShadowToast.getTextOfLatestToast());

		setting.findViewById(R.id.check_update_rl).performClick();
		assertEquals(setting.getString(R.string.check_update_is_new), ShadowToast.getTextOfLatestToast());
		setting.findViewById(R.id.about_me_rl).performClick();
		assertEquals(AboutMeActivity.class.getName(), next(setting).getComponent().getClassName());
		setting.findViewById(R.id.feedback_rl).performClick();
		assertEquals(FeedbackActivity.class.getName(), next(setting).getComponent().getClassName());

		setting.findViewById(R.id.exit_rl).performClick();
		assertTrue(setting.isFinishing());
		assertFalse(UserManager.getInstance().isLogin());
		assertEquals(main.getString(R.string.not_login), ((TextView) main.findViewById(R.id.member_tv)).getText().toString());
		// The main screen acts on the logout only when it resumes, so the resume is driven by
		// hand.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertTrue(main.isFinishing());
	}

	/**
	 * Returns null when the last click started nothing.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
