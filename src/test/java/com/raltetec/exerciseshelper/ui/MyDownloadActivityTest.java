/*
 * Tests video downloads through DownloadManager and the My downloads screen. Files live under
 * DownloadManager.SAVE_PATH: a download writes a .tmp file and ends as the file with the final
 * extension. The first test downloads one video, starts a second while the server is down, pauses
 * it, resumes it from a half-written tmp file, plays the finished file and deletes it in edit
 * mode. The second test checks that resumed downloads end as exactly the served bytes, whether or
 * not the server honours Range, even when the tmp file is already as long as the video. The third
 * drives the connectivity receiver to stop and restart downloads.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.download.DownloadManager;
import com.raltetec.exerciseshelper.download.DownloadProgressListener;
import com.raltetec.exerciseshelper.download.DownloadTask;

/** J22 downloading videos to files, My downloads: pause / resume, playing a file, deleting in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadActivityTest extends AppTestSupport {

	@Test
	public void downloadCompletesPlaysFromMyDownloadsAndDeletes() throws Exception {
		MainActivity main = startMain();
		// The controller is kept so it can log in through the player screen and later tear that
		// screen down.
		ActivityController<VideoPlayingActivity> c = VideoPlayingActivityTest.openAlbum(main, 0);
		final VideoPlayingActivity a = c.get();
		final ListView videos = (ListView) a.findViewById(R.id.listview);
		waitFor("album", () -> videos.getCount() == 3);
		a.findViewById(R.id.download_ib).performClick();
		// Without login, the download button only toasts the login prompt.
		assertEquals(a.getString(R.string.please_pre_login), ShadowToast.getTextOfLatestToast());
		VideoPlayingActivityTest.loginThrough(c);
		a.findViewById(R.id.download_ib).performClick();
		assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
		// The file name joins two ids with an underscore; 204800 bytes is the first video's full
		// served length.
		final File first = new File(DownloadManager.SAVE_PATH + "301_3011.mp4");
		waitFor("first download", () -> first.length() == 204800);
		a.findViewById(R.id.download_ib).performClick();
		// A further tap on the same video is refused with a toast because it is already in the
		// download list.
		assertEquals("该视频已在您的下载列表中了", ShadowToast.getTextOfLatestToast());

		// the second video's download starts while the server is down
		String url = server.baseUrl() + "/files/video/3012.mp4";
		byte[] served;
		// The bytes are fetched directly while the server is up, both to compare with the resumed
		// file and to seed its half-written tmp.
		try (InputStream in = new URL(url).openStream()) {
			served = in.readAllBytes();
		}
		a.findViewById(R.id.expert_lecture_rb).performClick();
		idle(100);
		// Row 1 of the lecture tab is the second video; the server stops before the download tap
		// so that transfer fails.
		videos.performItemClick(videos.getChildAt(1), 1, 1);
		server.stop();
		a.findViewById(R.id.download_ib).performClick();
		idle(500);
		a.findViewById(R.id.back_ib).performClick();
		c.pause().stop().destroy();

		main.findViewById(R.id.my_download_rl).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<MyDownloadActivity> dc = Robolectric.buildActivity(MyDownloadActivity.class, intent).setup();
		final MyDownloadActivity d = dc.get();
		final ListView list = (ListView) d.findViewById(R.id.listview);
		waitFor("downloads", () -> list.getCount() == 2);
		idle(100);
		// Each state string reads title, colon, state, with (hidden) appended when the state text
		// is not shown; the finished download hides its state while the failed one still reads as
		// downloading.
		assertEquals("正数和负数:下载完成(hidden)", state(list, 0));
		assertEquals("数轴:正在下载", state(list, 1));
		// a tap pauses the failed download; with the server back and half the file kept, a tap resumes it
		list.getChildAt(1).performClick();
		idle(100);
		assertEquals("数轴:等待下载", state(list, 1));
		server.start();
		// The first 102400 bytes are written as the tmp before resuming, so the download has to
		// continue from that offset and still match the served bytes exactly.
		Files.write(new File(DownloadManager.SAVE_PATH + "301_3012.tmp").toPath(), Arrays.copyOf(served, 102400));
		list.getChildAt(1).performClick();
		final File second = new File(DownloadManager.SAVE_PATH + "301_3012.mp4");
		waitFor("second download", () -> state(list, 1).equals("数轴:下载完成(hidden)"));
		assertArrayEquals(served, Files.readAllBytes(second.toPath()));

		// a finished download plays its file
		list.getChildAt(0).performClick();
		// Tapping a finished row starts a player activity for the local file path.
		intent = shadowOf(d).getNextStartedActivity();
		ActivityController<SingleVideoPlayActivity> pc = Robolectric.buildActivity(SingleVideoPlayActivity.class, intent).setup();
		final SingleVideoPlayActivity p = pc.get();
		final BVideoView vv = (BVideoView) p.findViewById(R.id.video_view);
		waitFor("local play", () -> vv.isPlaying());
		assertEquals(first.getPath(), vv.getVideoPath());
		// it keeps the screen on only while in front
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Pausing the player has to release its wake lock.
		pc.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		p.finish();

		// edit mode: the checked download goes, with its file
		shadowOf(d).clickMenuItem(R.id.collection_edit);
		assertTrue(d.findViewById(R.id.operation_ll).isShown());
		idle(100);
		// In edit mode a row tap checks the row instead of playing it; deleting removes the row
		// and its .mp4 but leaves the other download's file.
		list.getChildAt(0).performClick();
		d.findViewById(R.id.delete_btn).performClick();
		idle(100);
		assertEquals(1, list.getCount());
		assertFalse(first.exists());
		assertTrue(second.exists());
	}

	@Test
	public void resumedDownloadsEndAsTheServedFile() throws Exception {
		startMain();
		Context ctx = RuntimeEnvironment.getApplication();
		String url = server.baseUrl() + "/files/video/3031.mp4";
		byte[] served = new URL(url).openStream().readAllBytes();
		new File(DownloadManager.SAVE_PATH).mkdirs();
		// half of it kept, from a server that ignores Range and sends all of it again
		server.ignoreRanges(true);
		// The r1 tmp keeps 102400 bytes but the server resends the whole file, and the result must
		// still equal the served bytes rather than the kept part plus a full copy.
		Files.write(new File(DownloadManager.SAVE_PATH + "r1.tmp").toPath(), Arrays.copyOf(served, 102400));
		DownloadManager.getInstance(ctx).addTask(new DownloadTask(ctx, "r1", url, ".mp4", null, DownloadTask.TASK_VISIBLE, null));
		File r1 = new File(DownloadManager.SAVE_PATH + "r1.mp4");
		waitFor("r1", r1::exists);
		assertArrayEquals(served, Files.readAllBytes(r1.toPath()));

		// a tmp file as long as the video gets 416; once it is cut back, pause and resume fetch the rest
		server.ignoreRanges(false);
		File tmp = new File(DownloadManager.SAVE_PATH + "r2.tmp");
		Files.write(tmp.toPath(), served);
		DownloadTask task = new DownloadTask(ctx, "r2", url, ".mp4", null, DownloadTask.TASK_VISIBLE, null);
		DownloadManager.getInstance(ctx).addTask(task);
		// 1500 ms of virtual time lets the first attempt meet the HTTP 416 before the tmp is cut
		// back to 102400 bytes.
		idle(1500);
		Files.write(tmp.toPath(), Arrays.copyOf(served, 102400));
		// Pausing and then notifying the task makes it request again against the shortened tmp.
		task.pauseDownloadThread();
		task.notifyDownloadThread();
		File r2 = new File(DownloadManager.SAVE_PATH + "r2.mp4");
		waitFor("r2", r2::exists);
		assertArrayEquals(served, Files.readAllBytes(r2.toPath()));
	}

	@Test
	public void networkBackRestartsEveryDownloadItStopped() throws Exception {
		startMain();
		Context ctx = RuntimeEnvironment.getApplication();
		DownloadManager manager = DownloadManager.getInstance(ctx);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		String url = server.baseUrl() + "/files/video/3031.mp4";
		// two downloads fail while the server is down, then the network goes
		server.stop();
		DownloadTask n1 = new DownloadTask(ctx, "n1", url, ".mp4", null, DownloadTask.TASK_VISIBLE, null);
		DownloadTask n2 = new DownloadTask(ctx, "n2", url, ".mp4", null, DownloadTask.TASK_VISIBLE, null);
		manager.addTask(n1);
		manager.addTask(n2);
		idle(500);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The receiver is called directly with a connectivity broadcast while no network is
		// active, which is what stops the failed downloads.
		DownloadManager.mReceiver.onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// it comes back, and the first download restarted (n2) finishes before the list is walked on
		server.start();
		final CountDownLatch finished = new CountDownLatch(1);
		// updateState blocks on the latch, holding whichever thread calls it until onProgress
		// reports n2 finished or 10 seconds pass.
		n2.bindUiCallback(new DownloadProgressListener() {
			@Override public void onProgress(int progress, int length, String id, int state) {
				if (state == DownloadTask.DOWNLOAD_STATE_FINISHED) {
					finished.countDown();
				}
			}
			@Override public void onSpeed(String id, String speed) { }
			@Override public void onError(String id, int errorCode, String errorMsg) { }
			@Override public void updateState(DownloadTask task) {
				try {
					finished.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		shadowOf(cm).setActiveNetworkInfo(network);
		DownloadManager.mReceiver.onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Both files have to appear, so the restart also reached n1 after n2 finished.
		waitFor("both downloads", () -> new File(DownloadManager.SAVE_PATH + "n1.mp4").exists()
				&& new File(DownloadManager.SAVE_PATH + "n2.mp4").exists());
	}

	/**
	 * Reads the laid-out row view, so the row has to be on screen; (hidden) marks a state text
	 * that is not shown.
	 */
	private static String state(ListView list, int row) {
		View v = list.getChildAt(row);
		return ((TextView) v.findViewById(R.id.title_tv)).getText() + ":" + ((TextView) v.findViewById(R.id.state_tv)).getText()
				+ (v.findViewById(R.id.state_tv).isShown() ? "" : "(hidden)");
	}
}
