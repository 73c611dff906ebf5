/*
 * Exercises the video player screen, reached from the main screen's video tab. openAlbum opens an
 * album while logged out. loginThrough follows the login screen the player starts, then resumes
 * the player. The tests then drive play, pause, seek, volume, full screen, error retries,
 * download, and a play address that arrives late. Every check on playback reads the BVideoView in
 * the layout: its path, position and playing state. Timing comes from idle and waitFor, which let
 * queued work and the shared test server's replies run, and the fixed idle lengths set how far
 * playback has advanced.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.download.DownloadManager;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

/** J21 playing an album's videos on the BVideoView stand-in, the play URL coming from the server. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayingActivityTest extends AppTestSupport {

	@Test
	public void chosenVideoPlaysFromListUrlWithControls() throws Exception {
		ActivityController<VideoPlayingActivity> c = openAlbum(startMain(), 0);
		final VideoPlayingActivity a = c.get();
		// The album's three videos and its name arrive from the server asynchronously, so both are
		// awaited before the grade and subject labels are read.
		waitFor("album", () -> ((ListView) a.findViewById(R.id.listview)).getCount() == 3
				&& "有理数微课".equals(text(a, R.id.video_album_name_tv)));
		assertEquals("七年级", text(a, R.id.video_grade_tv));
		assertEquals("数学", text(a, R.id.video_subject_tv));
		// The expert lecture tab is chosen before row 1 is picked, so the file asserted later is
		// that tab's second video.
		a.findViewById(R.id.expert_lecture_rb).performClick();
		ListView list = (ListView) a.findViewById(R.id.listview);
		idle(100);
		// performItemClick with position and id 1 chooses the second row without any touch events.
		list.performItemClick(list.getChildAt(1), 1, 1);
		BVideoView vv = (BVideoView) a.findViewById(R.id.video_view);

		// play asks for login first
		a.findViewById(R.id.play_ib).performClick();
		// Logged out, play only shows this toast and starts the login screen, which loginThrough
		// then follows.
		assertEquals(a.getString(R.string.please_pre_login), ShadowToast.getTextOfLatestToast());
		loginThrough(c);
		a.findViewById(R.id.play_ib).performClick();
		idle(3000);
		assertEquals(server.baseUrl() + "/files/video/3012.mp4", vv.getVideoPath());
		assertTrue(vv.isPlaying());
		// After three seconds of idle the bar is at 2 or more, so the progress bar advances while
		// the player runs.
		assertTrue(((SeekBar) a.findViewById(R.id.media_progress)).getProgress() >= 2);

		// pause freezes, the same button resumes
		a.findViewById(R.id.play_ib).performClick();
		assertFalse(vv.isPlaying());
		int at = vv.getCurrentPosition();
		idle(2000);
		// The position read at pause must be the same after 2000 ms of idle, so pause stops the
		// player itself and not only the bar.
		assertEquals(at, vv.getCurrentPosition());
		a.findViewById(R.id.play_ib).performClick();
		idle(100);
		assertTrue(vv.isPlaying());

		// seek: a drag on the progress bar to its middle
		SeekBar progress = (SeekBar) a.findViewById(R.id.media_progress);
		// drag sends down, move and up at one x, so half the bar's width must seek to half the
		// duration, within 1.
		drag(progress, progress.getWidth() / 2);
		assertEquals(vv.getDuration() / 2, vv.getCurrentPosition(), 1);

		// volume: the sound bar sets the music stream; a volume key brings the bar to the stream's level
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		SeekBar sound = (SeekBar) a.findViewById(R.id.sound_seekbar);
		// setProgress reaches the activity's listener as a user move would, and the music stream
		// follows to 3.
		sound.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The stream is changed without touching the bar. The volume key then makes the activity
		// read the stream, so the bar must match whatever level the stream holds after the key,
		// not the 5 set here.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle(200);
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), sound.getProgress());

		// full screen, next / previous there, and back to portrait
		a.findViewById(R.id.bigscreen_ib).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// The button only requests landscape. rotate delivers the configuration change, and that
		// change is what swaps the portrait bar for the full-screen layout.
		rotate(c, Configuration.ORIENTATION_LANDSCAPE);
		assertFalse(a.findViewById(R.id.port_controlbar_rl).isShown());
		// A drag at x 10 acts as a tap on the picture.
		drag(vv, 10); // a tap on the picture shows the full-screen bars
		assertTrue(a.findViewById(R.id.land_controlbar_ll).isShown());
		// Next only selects the following video; play then loads it, giving the next file.
		a.findViewById(R.id.land_next_ib).performClick();
		a.findViewById(R.id.land_play_ib).performClick();
		idle(100);
		assertEquals(server.baseUrl() + "/files/video/3013.mp4", vv.getVideoPath());
		a.findViewById(R.id.land_pre_ib).performClick();
		a.findViewById(R.id.land_play_ib).performClick();
		idle(100);
		assertEquals(server.baseUrl() + "/files/video/3012.mp4", vv.getVideoPath());
		// In full screen, back requests portrait instead of finishing the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertFalse(a.isFinishing());
		// The rotation back has to be delivered by hand before the portrait bar shows again.
		rotate(c, Configuration.ORIENTATION_PORTRAIT);
		assertTrue(a.findViewById(R.id.port_controlbar_rl).isShown());
	}

	@Test
	public void videoWithoutUrlPlaysThroughVideoInfoServiceAndRetriesErrors() throws Exception {
		ActivityController<VideoPlayingActivity> c = openAlbum(startMain(), 1);
		final VideoPlayingActivity a = c.get();
		waitFor("album", () -> ((ListView) a.findViewById(R.id.listview)).getCount() == 2);
		a.findViewById(R.id.play_ib).performClick();
		loginThrough(c);
		a.findViewById(R.id.play_ib).performClick();
		final BVideoView vv = (BVideoView) a.findViewById(R.id.video_view);
		// For this album the play path is known only after a server reply, so play is awaited
		// rather than given a fixed idle.
		waitFor("play", () -> vv.isPlaying());
		assertEquals(server.baseUrl() + "/files/video/fh/3021.mp4", vv.getVideoPath());

		// a player error replays the video, and the progress bar follows it again
		idle(3000);
		// Three seconds in, the error hits mid-video. After the replay the progress bar must again
		// equal the player position, so the bar's updater is running once more.
		vv.simulateError(1, 0);
		idle(5000);
		assertTrue(vv.isPlaying());
		SeekBar progress = (SeekBar) a.findViewById(R.id.media_progress);
		assertEquals(vv.getCurrentPosition(), progress.getProgress());
		// a second error retries again, the third gives up: poster and play icon back
		vv.simulateError(1, 0);
		idle(100);
		assertTrue(vv.isPlaying());
		vv.simulateError(1, 0);
		idle(100);
		assertFalse(vv.isPlaying());
		assertTrue(a.findViewById(R.id.video_bg_iv).isShown() && a.findViewById(R.id.ic_play).isShown());

		// its download, through the same address, gives the served file
		a.findViewById(R.id.download_ib).performClick();
		// The expected bytes are fetched straight from the player's address. The wait is on the
		// file length only, so the content comparison runs on a completely written file.
		byte[] served = new URL(vv.getVideoPath()).openStream().readAllBytes();
		// The saved name 302_3021.mp4 under SAVE_PATH is the one the download must use.
		File file = new File(DownloadManager.SAVE_PATH + "302_3021.mp4");
		waitFor("download", () -> file.length() == served.length);
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void addressArrivingAfterAnotherChoiceStaysWithItsVideo() throws Exception {
		ActivityController<VideoPlayingActivity> c = openAlbum(startMain(), 1);
		final VideoPlayingActivity a = c.get();
		final ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor("album", () -> list.getCount() == 2);
		a.findViewById(R.id.play_ib).performClick();
		loginThrough(c);
		a.findViewById(R.id.expert_lecture_rb).performClick();
		idle(100);
		// play asks for the first video's address; the second video is chosen before it comes
		a.findViewById(R.id.play_ib).performClick();
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The 2000 ms idle lets that reply arrive. The player must not start on it, because it
		// belongs to the video no longer chosen.
		idle(2000);
		final BVideoView vv = (BVideoView) a.findViewById(R.id.video_view);
		assertFalse(vv.isPlaying());
		// A second play fetches and plays the chosen video's own file.
		a.findViewById(R.id.play_ib).performClick();
		waitFor("play", () -> vv.isPlaying());
		assertEquals(server.baseUrl() + "/files/video/fh/3022.mp4", vv.getVideoPath());
	}

	/** Logged out, from the main screen's video tab, opens the album in cell 0 or 1 of the first row. */
	static ActivityController<VideoPlayingActivity> openAlbum(MainActivity main, int cell) throws Exception {
		// The user is cleared so the player starts logged out, which loginThrough relies on to
		// find a login intent.
		UserManager.getInstance().cleanUser();
		main.findViewById(R.id.video_lecture_rb).performClick();
		final View tab = main.getSupportFragmentManager().findFragmentByTag("video").getView();
		// The album grid fills asynchronously; content_ll1 exists and shows only once the first
		// row is loaded.
		waitFor("albums", () -> tab.findViewById(R.id.content_ll1) != null && tab.findViewById(R.id.content_ll1).isShown());
		// Both cells are looked up in content_ll1's parent, so cell 1 comes from the same first
		// row as cell 0.
		ViewGroup row = (ViewGroup) tab.findViewById(R.id.content_ll1).getParent();
		row.findViewById(cell == 0 ? R.id.content_ll1 : R.id.content_ll2).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Robolectric only records the started intent, so the player is built from it as a real
		// activity.
		return Robolectric.buildActivity(VideoPlayingActivity.class, intent).setup();
	}

	/** Follows the login screen the activity opened, logs in, and comes back to it. */
	static void loginThrough(ActivityController<VideoPlayingActivity> c) throws Exception {
		Intent intent = shadowOf(c.get()).getNextStartedActivity();
		// This fails early if play started something other than the login screen.
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The player is paused while the login screen is up and resumed after it finishes, so its
		// resume work runs as it would on a device.
		c.pause();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditRelativeLayout) login.findViewById(R.id.name_erl)).getEditText().setText("13800138000");
		((EditRelativeLayout) login.findViewById(R.id.pass_erl)).getEditText().setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		waitFor("login", login::isFinishing);
		c.resume();
	}

	private static void rotate(ActivityController<VideoPlayingActivity> c, int orientation) {
		Configuration config = new Configuration(c.get().getResources().getConfiguration());
		// Only orientation differs from the current configuration, so the activity sees a pure
		// rotation.
		config.orientation = orientation;
		c.configurationChange(config);
	}

	private static void drag(View v, int x) {
		long t = SystemClock.uptimeMillis();
		// Down, move and up share one time and one point (y 5), so a view reads them as a tap at
		// x, and a SeekBar jumps to x.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
	}

	private static String text(VideoPlayingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
