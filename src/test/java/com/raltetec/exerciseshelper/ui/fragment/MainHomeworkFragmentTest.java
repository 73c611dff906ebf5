/*
 * Robolectric tests drive the main screen's homework tab against the server that AppTestSupport
 * runs. They cover sending text and camera photos, reloading the thread from the local database,
 * paging older history with a pull-down, marking failed sends with retry icons, and the
 * alarm-driven poller that puts answers in the open thread or shows a badge on the menu. The
 * helpers store the opened screen, its tab view and the inner ListView in fields that later
 * helpers read, so openHomework or showHomework must run before item, row, showsPhoto, sendText or
 * takePhoto. Server state is checked with raw HTTP calls shaped like the app's own requests.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.AskLuck;
import com.raltetec.exerciseshelper.database.HomeWorkDataDB;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.service.HomeworkMessage;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** The homework helper's thread (asks, photos, history, retry) and its 3-minute poller. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeworkFragmentTest extends AppTestSupport {
	/**
	 * The account that the tests log in with; server.answerAsk posts answers into this account's
	 * thread.
	 */
	private static final String PHONE = "13800138000";

	/**
	 * These three fields are replaced on every openHomework, so views read before a restart belong
	 * to the old screen.
	 */
	private MainActivity main;
	private View tab;
	private ListView list;


	/**
	 * Runs before every test, so each test opens the database anew under its own application.
	 */
	@Before
	public void freshDatabase() {
		// the database helper is a singleton; each test's app has its own files
		HomeWorkDataDB.mInstance = null;
		standInMediaStore();
	}

	/** Starts the app, logs in if asked and opens the homework tab from the menu. */
	private void openHomework(boolean logIn) throws Exception {
		// startMain comes from AppTestSupport; calling this a second time in one test stands for
		// the app being started again.
		main = startMain();
		if (logIn) {
			// With logIn false the test relies on an earlier login in the same test still being
			// the current user, as the restart cases do.
			login(PHONE, "123456");
		}
		showHomework();
	}

	/** Opens the homework tab from the menu of the main screen. */
	private void showHomework() throws Exception {
		main.findViewById(R.id.homework_rb).performClick();
		// Waiting for content_view to be shown, not just for the tab to exist, makes sure the
		// fragment has its layout before list and buttons are read.
		waitFor("homework thread", () -> shownTab(main) != null && shownTab(main).findViewById(R.id.photo_btn) != null
				&& shownTab(main).findViewById(R.id.content_view).isShown());
		tab = shownTab(main);
		// RefreshListView wraps the real ListView; item and row index into that inner list.
		list = ((RefreshListView) tab.findViewById(R.id.listview)).getRefreshableView();
	}

	private AskLuck item(int position) {
		// Positions run oldest first: a text sent before a photo is item 0 and the photo is item
		// 1, which is the reverse of serverThread's order.
		return (AskLuck) list.getItemAtPosition(position);
	}

	/** The row shown for an item (the list is laid out first). */
	private View row(int position) throws Exception {
		// The short idle lets the list lay out its children; getChildAt counts only visible rows,
		// so the first visible position is subtracted and an off-screen row gives null.
		idle(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Whether a row's picture shows a loaded image rather than the stand-by icon. */
	private boolean showsPhoto(int position) throws Exception {
		Drawable picture = ((ImageView) row(position).findViewById(R.id.content_iv)).getDrawable();
		return picture instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) picture).getBitmap()).getCreatedFromResId() == -1;
	}

	private void sendText(String text) {
		((EditRelativeLayout) tab.findViewById(R.id.content_erl)).getEditText().setText(text);
		// Sending runs asynchronously, so callers wait for the item's state rather than asserting
		// right after the click.
		tab.findViewById(R.id.feedback_btn).performClick();
	}

	/** Taps the photo button and the guide over it (the first photo), and answers as the camera app does. */
	private void takePhoto() throws Exception {
		tab.findViewById(R.id.photo_btn).performClick();
		View guide = tab.findViewById(R.id.guide_homework);
		assertTrue(guide.isShown()); // before the first photo
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10,10) with no ACTION_UP is enough to dismiss the guide, as the
		// next assert checks.
		guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(guide.isShown());
		// The capture intent's EXTRA_OUTPUT names the file the app expects. The JPEG is written
		// there before the result arrives, and the result carries null data, so the app must read
		// the photo from that file.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// This 400×300 fill gives the server copy a known centre pixel of 0x33, 0x66, 0xcc, which
		// the first test compares within 8 per channel to allow for JPEG loss.
		shot.eraseColor(0xff3366cc);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** A call to the server as the app makes it; the body of the answer. */
	private String call(String path, String token, String form) throws Exception {
		// The form is written to the body, which makes HttpURLConnection send a POST. The token
		// goes in a "token" header only when one is given, so a login call passes null.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (token != null) {
			c.setRequestProperty("token", token);
		}
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// getInputStream throws on an error status, so a refused call fails the test instead of
		// returning a body.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The user's thread as the server keeps it, newest first. */
	private JSONArray serverThread() throws Exception {
		String token = UserManager.getInstance().getUser().getToken();
		// The server returns its thread newest first, and page_size=10 caps the result at ten
		// entries.
		return new JSONObject(call("/userAsk/userAskLook", token, "page_size=10")).getJSONArray("data_list");
	}

	@Test
	public void textAndPhotoAsksReachServerAndShowAsSent() throws Exception {
		openHomework(true);
		// A fresh database and a newly logged-in account start with an empty thread.
		assertEquals(0, list.getCount());
		sendText("三角形内角和是多少？");
		// State 1 is what the thread uses for a sent item; the failure tests expect 2.
		waitFor("text sent", () -> list.getCount() == 1 && item(0).getState() == 1);
		assertEquals("三角形内角和是多少？", ((TextView) row(0).findViewById(R.id.content_tv)).getText().toString());

		takePhoto();
		waitFor("photo sent", () -> list.getCount() == 2 && item(1).getState() == 1);
		waitFor("photo shown", () -> showsPhoto(1));
		// The local path is kept to prove that the restarted app links the same file to the photo
		// item.
		String file = item(1).getLocalImageFile();

		JSONArray thread = serverThread();
		// Newest first on the server: index 0 is the photo, whose item content is the URL of the
		// uploaded image, and index 1 is the text.
		assertEquals(2, thread.length());
		assertEquals("三角形内角和是多少？", thread.getJSONObject(1).getString("content"));
		assertEquals(item(1).getContent(), thread.getJSONObject(0).getString("content"));
		BufferedImage served = ImageIO.read(new ByteArrayInputStream(
				new URL(item(1).getContent()).openStream().readAllBytes()));
		Color middle = new Color(served.getRGB(served.getWidth() / 2, served.getHeight() / 2));
		assertEquals(0x33, middle.getRed(), 8);
		assertEquals(0x66, middle.getGreen(), 8);
		assertEquals(0xcc, middle.getBlue(), 8);

		// the app started again shows the thread from its database; the server's newer answer waits for the poller
		server.answerAsk(PHONE, "稍后的答复");
		openHomework(false);
		// Two items, not three, shows the restart read the database and did not fetch the newer
		// answer.
		assertEquals(2, list.getCount());
		assertEquals(file, item(1).getLocalImageFile());
		waitFor("photo shown again", () -> showsPhoto(1));
	}

	@Test
	public void answerArrivesThroughPollerInThreadOrAsBadge() throws Exception {
		openHomework(true);
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The poll is a repeating alarm every 180 000 ms (3 × 60 × 1000), whose pending intent
		// starts HomeworkMessage.
		ShadowAlarmManager.ScheduledAlarm poll = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(3 * 60 * 1000, poll.getIntervalMs());
		assertEquals(HomeworkMessage.class.getName(),
				shadowOf(poll.operation).getSavedIntent().getComponent().getClassName());
		final RadioButton menuItem = (RadioButton) main.findViewById(R.id.homework_rb);

		server.answerAsk(PHONE, "内角和是180度");
		// fireAlarm runs the poll at once instead of waiting three minutes.
		shadowOf(alarms).fireAlarm(poll);
		waitFor("answer in the open thread", () -> list.getCount() == 1);
		assertEquals("内角和是180度", ((TextView) row(0).findViewById(R.id.content_tv)).getText().toString());
		// While the homework tab is selected, the answer goes into the list and the menu keeps its
		// plain background, with no badge.
		assertEquals(R.drawable.main_menu_homework, shadowOf(menuItem.getBackground()).getCreatedFromResId());

		// With another tab selected, the next polled answer can only show as the badge background.
		main.findViewById(R.id.recommend_rb).performClick();
		server.answerAsk(PHONE, "三个角加起来");
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		waitFor("badge on the menu", () -> shadowOf(menuItem.getBackground())
				.getCreatedFromResId() == R.drawable.selector_main_menu_homework);
		menuItem.performClick();
		// Opening the tab clears the badge, and the answer is added after the first one, at
		// position 1.
		assertEquals(R.drawable.main_menu_homework, shadowOf(menuItem.getBackground()).getCreatedFromResId());
		assertEquals(2, list.getCount());
		assertEquals("三个角加起来", item(1).getContent());
	}

	/** The poll before the tab is first opened, and a second account's thread after a poll. */
	@Test
	public void polledAnswersShowOnceAndOnlyInTheirOwnThread() throws Exception {
		main = startMain();
		login(PHONE, "123456");
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		server.answerAsk(PHONE, "老师：这道题答案是42");
		// This poll runs before the homework tab has ever been opened.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		final RadioButton menuItem = (RadioButton) main.findViewById(R.id.homework_rb);
		waitFor("badge on the menu", () -> shadowOf(menuItem.getBackground())
				.getCreatedFromResId() == R.drawable.selector_main_menu_homework);
		showHomework();
		// Exactly one item shows that the answer stored by the poll is not added a second time
		// when the tab first loads.
		assertEquals(1, list.getCount());

		main.findViewById(R.id.recommend_rb).performClick();
		// The second account logs in on the same screen, and openHomework(false) then restarts the
		// app under it.
		login("13800138001", "123456");
		openHomework(false);
		server.answerAsk("13800138001", "另一个账号的答复");
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		waitFor("answer in the thread", () -> list.getCount() > 0);
		// Exactly one item shows that the first account's answer is not shown in the second
		// account's thread.
		assertEquals(1, list.getCount());
		assertEquals("另一个账号的答复", item(0).getContent());
	}

	@Test
	public void olderHistoryPagesInOnPullDown() throws Exception {
		// history from another phone: a photo ask, then twelve answers
		String token = new JSONObject(call("/userLogin/login", null, "user_name=" + PHONE + "&password=123456"))
				.getString("token");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The blank 200×150 JPEG is MIME-Base64 encoded, which adds line breaks, and then
		// URL-encoded because it travels in a form field; content_type=2 is the kind used for a
		// photo ask here.
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		call("/userAsk/userAskAppear", token, "content_type=2&content="
				+ URLEncoder.encode(Base64.getMimeEncoder().encodeToString(jpeg.toByteArray()), "UTF-8"));
		for (int i = 1; i <= 12; i++) {
			server.answerAsk(PHONE, "答复" + i);
		}
		openHomework(true);
		// Thirteen entries exist, so the first page of ten holds answers 3 to 12, with the oldest
		// of them at position 0.
		assertEquals(10, list.getCount());
		assertEquals("答复3", item(0).getContent());
		assertEquals("答复12", item(9).getContent());

		// The list must sit at its top for the pull-down to count as a refresh.
		list.setSelection(0);
		idle(100);
		pullDown(tab.findViewById(R.id.listview));
		// The older page adds the remaining three entries (the photo, 答复1 and 答复2) in front, so
		// 答复3 moves from position 0 to position 3 and the photo takes position 0.
		waitFor("older page", () -> list.getCount() == 13);
		assertEquals("答复1", item(1).getContent());
		assertEquals("答复3", item(3).getContent());
		waitFor("photo from the server", () -> showsPhoto(0));

		// Waiting a second lets the previous refresh finish before the next pull.
		idle(1000);
		pullDown(tab.findViewById(R.id.listview));
		assertEquals("没有更多消息", ShadowToast.getTextOfLatestToast());
		// With no older entries left, the pull only shows the toast and the list stays at 13.
		assertEquals(13, list.getCount());
	}

	@Test
	public void failedSendsShowRetryIconsAndRetrySends() throws Exception {
		openHomework(true);
		// Stopping the server makes both sends fail at the connection.
		server.stop();
		sendText("能讲一下这道题吗");
		takePhoto();
		waitFor("both sends failed", () -> list.getCount() == 2 && item(0).getState() == 2 && item(1).getState() == 2);
		assertEquals(main.getString(R.string.failure), ShadowToast.getTextOfLatestToast());
		// Text rows and photo rows use different retry views, ic_txt_failed and ic_img_failed.
		View textRetry = row(0).findViewById(R.id.ic_txt_failed);
		View photoRetry = row(1).findViewById(R.id.ic_img_failed);
		assertTrue(textRetry.isShown());
		assertTrue(photoRetry.isShown());

		server.start();
		textRetry.performClick();
		// The retry views captured while the sends were failing are the ones clicked. Afterwards
		// the rows are read again, because the list may have rebound them.
		photoRetry.performClick();
		waitFor("both sent", () -> item(0).getState() == 1 && item(1).getState() == 1);
		assertFalse(row(0).findViewById(R.id.ic_txt_failed).isShown());
		assertFalse(row(1).findViewById(R.id.ic_img_failed).isShown());
		JSONArray thread = serverThread();
		// The server only ever received the retried sends, text first, so it lists the photo at
		// index 0 and the text at index 1.
		assertEquals("能讲一下这道题吗", thread.getJSONObject(1).getString("content"));
		assertEquals(item(1).getContent(), thread.getJSONObject(0).getString("content"));
	}

	@Test
	public void sendRefusedByServerShowsRetryIcon() throws Exception {
		openHomework(true);
		// Unlike the failure test above, the server is reachable here. A refused answer must end
		// in the same failed state and retry icon as a dropped connection.
		NetworkClient.addHeader("token", "expired"); // the server no longer knows this login
		sendText("这道题怎么做");
		waitFor("refusal", () -> main.getString(R.string.failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, item(0).getState());
		assertTrue(row(0).findViewById(R.id.ic_txt_failed).isShown());
	}

	@Test
	public void sendFailingAfterTheScreenIsGoneIsKeptAsFailed() throws Exception {
		// The activity is built by hand to keep its controller, so that the screen can be torn
		// down while a send is still pending.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		// The recommend tab is the one shown first, so its content marks a finished start-up.
		waitFor("recommend content", () -> main.findViewById(R.id.content_view) != null
				&& main.findViewById(R.id.content_view).isShown());
		login(PHONE, "123456");
		showHomework();
		server.stop();
		sendText("我先走了");
		// The screen is destroyed before the stopped server's failure comes back.
		screen.pause().stop().destroy();
		idle(1000);
		String user = String.valueOf(UserManager.getInstance().getUser().getUser_id());
		// The database is read directly: the first stored item for this user is marked failed (2)
		// even though no fragment was left to show it.
		assertEquals(2, HomeWorkDataDB.getInstance(main).loadLists(user, 0, 10).get(0).getState());
	}

	/** The poller's writes and the thread's reads on two threads: none closes the database under another. */
	@Test
	public void readsAndWritesOnTwoThreadsAllLand() throws Exception {
		// One database instance is shared by the inserting test thread and the reader thread.
		final HomeWorkDataDB db = HomeWorkDataDB.getInstance(RuntimeEnvironment.getApplication());
		Thread reader = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				db.getCount("7");
			}
		});
		reader.start();
		for (int i = 0; i < 300; i++) {
			AskLuck ask = new AskLuck();
			ask.setContent("问" + i);
			ask.setCreate_time(i);
			// insertItem returns a positive value for each landed row; a write that failed while
			// the reader worked would make it non-positive.
			assertTrue(db.insertItem(null, "7", ask) > 0);
		}
		reader.join();
		// A final count of 300 shows that none of the inserts was lost while the reads were
		// running.
		assertEquals(300, db.getCount("7"));
	}
}
