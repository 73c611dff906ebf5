/*
 * Covers the app's start and main screen: the splash delay and log setup, the left and right
 * sliding menus, login-only entries, the Back exit rule, where recommended items lead, cache use
 * by server update time, the retry after a failed load, and the one-time guides. Most tests start
 * MainActivity through AppTestSupport and then check the Intent the last click started, taken from
 * Robolectric's queue by next. Some tests seed the default SharedPreferences before starting, so
 * the Recommend tab finds cached lists and update times. Because UserManager keeps the login in a
 * singleton, every test ends with a logout.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.base.Constant;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.task.LoadMainInBackgroundTask;
import com.raltetec.exerciseshelper.task.MainBackgroundLoginLoadable;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;
import com.sun.net.httpserver.HttpServer;

import raltetec.framework.app.slidingmenu.lib.SlidingMenu;

/** The start, the two menus, the Recommend tab and the one-time guides on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	/** The app keeps its login in a singleton across the tests of this class. */
	@After
	public void logOut() {
		// cleanUser is only called when there is a login to clear.
		if (UserManager.getInstance().isLogin()) {
			UserManager.getInstance().cleanUser();
		}
	}

	/** The Application sets up its log and crash handler; the splash stays 2 s; then the Recommend tab. */
	@Test
	public void startShowsRecommendContentFromServer() throws Exception {
		long started = System.nanoTime();
		MainActivity activity = startMain();
		// startMain returns only after the splash, so at least 2 × 10⁹ ns must have passed.
		assertTrue(System.nanoTime() - started >= 2_000_000_000L);
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crash on a worker");
		});
		crash.start();
		// The thread dies from its exception, and join waits until the app's uncaught-exception
		// handler has written it to log.txt under the cache root.
		crash.join();
		String log = new String(Files.readAllBytes(new File(Constant.getCacheRootPath() + "/log/log.txt").toPath()), "UTF-8");
		assertTrue(log.contains("log init success"));
		assertTrue(log.contains("crash on a worker"));
		TextView title = (TextView) activity.findViewById(R.id.main_actionbar_title_tv);
		assertEquals(activity.getString(R.string.app_name), title.getText().toString());
		assertTrue(activity.findViewById(R.id.recommend_topic_view).isShown());
		// One indicator per banner: four banners come from the server.
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.indicator_irg)).getChildCount());
		ViewGroup topics = (ViewGroup) activity.findViewById(R.id.recommend_topic_view);
		assertEquals(4, topics.getChildCount());
		assertEquals("方程专题", ((TextView) topics.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
		TextView video = (TextView) activity.findViewById(R.id.hot_video_view).findViewById(R.id.video1_tv);
		assertEquals("正数和负数", video.getText().toString());
	}

	/** The left menu switches tabs, homework asks for login and opens after it, the right menu's entries. */
	@Test
	public void menusSwitchTabsAndLoginOnlyEntriesAskForLogin() throws Exception {
		final MainActivity activity = startMain();
		final SlidingMenu menu = activity.getSlidingMenu();
		final TextView title = (TextView) activity.findViewById(R.id.main_actionbar_title_tv);
		int[] entries = { R.id.exercise_set_rb, R.id.video_lecture_rb, R.id.consulting_rb, R.id.recommend_rb };
		// The last entry, Recommend, shows the app name as its title, so the loop ends back on the
		// starting tab.
		final String[] titles = { "查答案", "微课堂", "资讯吧", activity.getString(R.string.app_name) };
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(R.id.main_actionbar_home_ib).performClick();
			assertTrue(menu.isMenuShowing());
			activity.findViewById(entries[i]).performClick();
			final String expected = titles[i];
			waitFor(expected, () -> expected.equals(title.getText().toString()));
			// Picking an entry both switches the tab and closes the menu.
			assertFalse(menu.isMenuShowing());
		}
		assertTrue(activity.findViewById(R.id.recommend_topic_view).isShown());

		// the right menu shows the login state; its entries open their screens or ask for login
		activity.findViewById(R.id.main_right_ib).performClick();
		assertTrue(menu.isMenuShowing());
		assertEquals(activity.getString(R.string.not_login), text(activity, R.id.member_tv));
		int[] loginOnly = { R.id.account_recharge_rl, R.id.member_center_rl, R.id.my_collection_rl, R.id.my_download_rl };
		for (int id : loginOnly) {
			activity.findViewById(id).performClick();
			// Without a login, each of these entries opens LoginActivity instead of its own
			// screen.
			assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
		}
		activity.findViewById(R.id.activate_rl).performClick();
		assertEquals(activity.getString(R.string.activate_is_developer), ShadowToast.getTextOfLatestToast());
		// Activate shows only a toast and starts no screen.
		assertNull(next(activity));
		activity.findViewById(R.id.setting_rl).performClick();
		assertEquals(SettingActivity.class.getName(), next(activity).getComponent().getClassName());
		activity.findViewById(R.id.main_right_ib).performClick();
		assertFalse(menu.isMenuShowing());

		// homework needs a login: the login screen opens, and after logging in the homework tab shows
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(menu.isMenuShowing());
		activity.findViewById(R.id.homework_rb).performClick();
		Intent login = next(activity);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The businessid extra tells the login screen which target to go to after a successful
		// login.
		assertEquals("homework", login.getStringExtra("businessid"));
		assertEquals(activity.getString(R.string.please_pre_login), ShadowToast.getTextOfLatestToast());
		final LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditRelativeLayout) loginActivity.findViewById(R.id.name_erl)).getEditText().setText("13800138000");
		((EditRelativeLayout) loginActivity.findViewById(R.id.pass_erl)).getEditText().setText("123456");
		loginActivity.findViewById(R.id.login_btn).performClick();
		waitFor("login", loginActivity::isFinishing);
		// Robolectric does not return results on its own, so the login screen's result is handed
		// to the main screen by hand. This is what switches it to the homework tab.
		shadowOf(activity).receiveResult(login, shadowOf(loginActivity).getResultCode(),
				shadowOf(loginActivity).getResultIntent());
		final String homework = activity.getString(R.string.homework);
		waitFor("homework tab", () -> homework.equals(title.getText().toString()));
		// The member label now shows something other than the not-logged-in text.
		assertFalse(text(activity, R.id.member_tv).equals(activity.getString(R.string.not_login)));
		activity.findViewById(R.id.my_collection_rl).performClick();
		assertEquals(MyCollectionActivity.class.getName(), next(activity).getComponent().getClassName());
	}

	/** Back closes an open menu; then only a second Back within 2 s leaves the app. */
	@Test
	public void backClosesMenuThenTwiceWithinTwoSecondsExits() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.main_right_ib).performClick();
		// The first Back only closes the open right menu.
		back(activity);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse(activity.isFinishing());
		back(activity);
		// The second Back, with no menu open, shows the press-again toast and does not exit.
		assertEquals(activity.getString(R.string.touch_again_exit), ShadowToast.getTextOfLatestToast());
		// 2100 ms is past the 2 s window, so the next Back counts as a first press again.
		idle(2100);
		back(activity);
		assertFalse(activity.isFinishing());
		back(activity);
		// Two presses within 2 s finish the activity.
		assertTrue(activity.isFinishing());
	}

	/** Banners open their screen by type, topics, hot videos, "recommended" and the search bar. */
	@Test
	public void recommendItemsOpenTheirScreens() throws Exception {
		MainActivity activity = startMain();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		Class<?>[] screens = { ExerciseSectionActivity.class, ExerciseTopicActivity.class, VideoPlayingActivity.class,
				VideoPlayingActivity.class };
		// Pairs of {id, type} extras per banner. -1 is the default and means the extra is absent;
		// the last video banner has id 0 with type 302.
		long[][] ids = { { 101, -1 }, { 201, -1 }, { 3011, 301 }, { 0, 302 } };
		for (int i = 0; i < 4; i++) {
			bannerPage(pager, i).performClick();
			Intent intent = next(activity);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(ids[i][0], intent.getLongExtra("id", -1));
			assertEquals(ids[i][1], intent.getLongExtra("type", -1));
		}
		((ViewGroup) activity.findViewById(R.id.recommend_topic_view)).getChildAt(1).performClick();
		Intent topic = next(activity);
		assertEquals(ExerciseTopicActivity.class.getName(), topic.getComponent().getClassName());
		// The second topic tile carries id 202.
		assertEquals(202, topic.getLongExtra("id", -1));
		ViewGroup videos = (ViewGroup) activity.findViewById(R.id.hot_video_view);
		// Each hot-video row holds two videos. This taps the second video of the second row.
		videos.getChildAt(1).findViewById(R.id.video2_ll).performClick();
		Intent video = next(activity);
		assertEquals(VideoPlayingActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(3041, video.getLongExtra("id", -1));
		assertEquals(304, video.getLongExtra("type", -1));
		activity.findViewById(R.id.recommended_rl).performClick();
		assertEquals(ExerciseTopicListActivity.class.getName(), next(activity).getComponent().getClassName());
		activity.findViewById(R.id.search_rl).performClick();
		assertEquals(SearchActivity.class.getName(), next(activity).getComponent().getClassName());
	}

	/**
	 * A list is taken from the cache while its stored update time is not older than the server's,
	 * and fetched again when the server's time is newer.
	 */
	@Test
	public void recommendListsComeFromCacheUntilServerTimesRise() throws Exception {
		// The cached banner list is stored with update time Long.MAX_VALUE, so no server time is
		// newer and the cache is used. The topic list's time of 1 is older than the server's, so
		// topics are fetched again.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("homepage_banner1", "[{\"banner_id\":9,\"banner_name\":\"旧广告\",\"banner_type\":\"2\","
						+ "\"associate_id\":209,\"album_id\":\"0\"}]")
				.putLong("homepage_banner_updatetime1", Long.MAX_VALUE)
				.putString("topic1", "[{\"topic_id\":209,\"topic_name\":\"旧专题\"}]")
				.putLong("topic_updatetime1", 1).commit();
		MainActivity activity = startMain();
		// A single indicator proves the one-banner cached list was shown.
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.indicator_irg)).getChildCount());
		ViewGroup topics = (ViewGroup) activity.findViewById(R.id.recommend_topic_view);
		assertEquals(4, topics.getChildCount());
		// Four topics headed by the server's own first title prove the cached topic list was
		// replaced.
		assertEquals("方程专题", ((TextView) topics.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
	}

	/** The start's task hands the client info's outcome text on to its screen. */
	@Test
	public void startTaskPassesOnTheClientInfoMessage() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// The task is run directly with a listener that only records the message passed to
		// onPostLoad.
		new LoadMainInBackgroundTask(RuntimeEnvironment.getApplication(), new MainBackgroundLoginLoadable() {
			@Override public void onPreLoad() { }
			@Override public void loadInBackground() { }
			@Override public void onPostLoad(boolean isConnectNull, String message) { messages.add(message); }
		}, 0).execute();
		// onPostLoad runs once, and the message it passes is the app's success string.
		waitFor("post load", () -> messages.size() == 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.success), messages.get(0));
	}

	/** A banner of a type the app does not know opens nothing (and does not crash). */
	@Test
	public void bannerOfUnknownTypeOpensNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("homepage_banner1", "[{\"banner_id\":9,\"banner_name\":\"新栏目\",\"banner_type\":\"5\","
						+ "\"associate_id\":209,\"album_id\":\"0\"}]")
				.putLong("homepage_banner_updatetime1", Long.MAX_VALUE).commit();
		// With checkActivities on, Robolectric throws when an intent matches no activity, so a
		// wrong start here would fail the test instead of going unnoticed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity activity = startMain();
		bannerPage((ViewPager) activity.findViewById(R.id.viewpager), 0).performClick();
		// An unknown banner_type starts no activity at all.
		assertNull(next(activity));
	}

	/** After the tab's view is made anew, a drag on a middle banner page still moves the banners, not the menu. */
	@Test
	public void recreatedRecommendViewKeepsBannerDragFromMenu() throws Exception {
		MainActivity activity = startMain();
		// The guide covering the tab is dismissed first, so it cannot take the drag.
		touch(activity.findViewById(R.id.guide_main_recommend_iv));
		Fragment recommend = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_RECOMMEND);
		activity.getSupportFragmentManager().beginTransaction().detach(recommend).commit();
		idle(100);
		// Detaching and attaching the fragment throws away its view and builds a new one. This is
		// the case under test.
		activity.getSupportFragmentManager().beginTransaction().attach(recommend).commit();
		idle(100);
		activity.setCurrentFragmentByTag(MainActivity.FRAGMENT_EXERCISE);
		// Switching away and back makes the Recommend fragment the one shown again.
		activity.setCurrentFragmentByTag(MainActivity.FRAGMENT_RECOMMEND);
		waitFor("content", () -> recommend.getView().findViewById(R.id.content_view).isShown());
		ViewPager pager = (ViewPager) recommend.getView().findViewById(R.id.viewpager);
		// Page 1 is a middle page, so a rightward drag has a page to go back to and does not start
		// at the pager's edge.
		bannerPage(pager, 1);
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// Starting a quarter of the way in and moving 5 × 40 = 200 px right keeps the whole
		// gesture over the banner.
		int x = at[0] + pager.getWidth() / 4, y = at[1] + pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis(); // a drag to the right over the banner
		// All events go through the decor view, so the sliding menu sees them before the pager,
		// just as it would for a real finger.
		drag(activity, t, 0, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			drag(activity, t, i * 20, MotionEvent.ACTION_MOVE, x + i * 40, y);
		}
		drag(activity, t, 120, MotionEvent.ACTION_UP, x + 200, y);
		idle(500);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
	}

	/** When the server fails, the tab offers a retry, and a tap loads the content. */
	@Test
	public void failedLoadOffersTapToRetry() throws Exception {
		// The normal server is stopped so that its port can be taken by a server that always
		// answers 503 with no body.
		server.stop();
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		broken.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Connection", "close");
			// A length of -1 sends the 503 with no body. The Connection: close header set above
			// stops the client from reusing the connection.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		broken.start();
		final MainActivity activity;
		try {
			// The activity is built here instead of through startMain, and the test then waits
			// until the retry text appears.
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor("retry", () -> {
				View retry = activity.findViewById(R.id.click_refresh_tv);
				return retry != null && retry.isShown();
			});
		} finally {
			// The failing server is stopped in all cases so that the normal one can take the port
			// back.
			broken.stop(0);
		}
		assertFalse(activity.findViewById(R.id.content_view).isShown());
		server.start();
		// With the normal server running again, one tap on the retry text reloads the tab.
		activity.findViewById(R.id.click_refresh_tv).performClick();
		waitFor("content", () -> activity.findViewById(R.id.content_view).isShown());
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.recommend_topic_view)).getChildCount());
	}

	/** The guides of the main screen, the book section screen and the homework tab show once. */
	@Test
	public void guidesShowOnce() throws Exception {
		MainActivity activity = startMain();
		View guide = activity.findViewById(R.id.guide_main_recommend_iv);
		assertTrue(guide.isShown());
		// A single down touch is enough to dismiss a guide.
		touch(guide);
		assertFalse(guide.isShown());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		bannerPage(pager, 0).performClick();
		Intent book = next(activity);
		Activity section = Robolectric.buildActivity(ExerciseSectionActivity.class, book).setup().get();
		View sectionGuide = section.findViewById(R.id.guide_exercise_section_iv);
		assertTrue(sectionGuide.isShown());
		touch(sectionGuide);
		assertFalse(sectionGuide.isShown());
		// A second section screen built from the same intent no longer shows the guide: having
		// seen it is remembered.
		section = Robolectric.buildActivity(ExerciseSectionActivity.class, book).setup().get();
		assertFalse(section.findViewById(R.id.guide_exercise_section_iv).isShown());

		standInMediaStore();
		login("13800138000", "123456");
		activity.findViewById(R.id.main_actionbar_home_ib).performClick();
		activity.findViewById(R.id.homework_rb).performClick();
		final View photo = activity.findViewById(R.id.photo_btn);
		waitFor("homework tab", photo::isShown);
		photo.performClick();
		View homeworkGuide = activity.findViewById(R.id.guide_homework);
		assertTrue(homeworkGuide.isShown());
		// The first photo tap shows the guide and starts nothing yet.
		assertNull(next(activity));
		touch(homeworkGuide);
		assertFalse(homeworkGuide.isShown());
		// Dismissing the homework guide goes straight on to the camera intent. Later taps skip the
		// guide.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(activity).getAction());
		photo.performClick();
		assertFalse(homeworkGuide.isShown());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(activity).getAction());

		MainActivity again = startMain();
		// The main screen guide stays hidden for a newly started MainActivity.
		assertFalse(again.findViewById(R.id.guide_main_recommend_iv).isShown());
	}


	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void back(Activity activity) {
		// A down and an up are both sent, as for a real key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void touch(View view) {
		// Only ACTION_DOWN at (5, 5) in the view's own coordinates, with no up, is sent. That is
		// all the guides need.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	private static void drag(Activity activity, long down, int dt, int action, int x, int y) {
		// All events of one gesture share the down time. The event time is that time plus dt.
		MotionEvent e = MotionEvent.obtain(down, down + dt, action, x, y, 0);
		// The event is recycled after dispatch, because MotionEvent.obtain takes it from a pool.
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Swipes the banner pager to a page and returns the page shown. */
	private static View bannerPage(ViewPager pager, int position) throws Exception {
		pager.setCurrentItem(position, false);
		// The idle lets the pager lay out the page it was moved to.
		idle(100);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// ViewPager children are not kept in page order, so the shown page is found as the
			// child whose left edge equals the pager's scroll position.
			if (page.getLeft() == pager.getScrollX()) {
				return page;
			}
		}
		// Fails the test when no child sits at the current scroll position.
		throw new AssertionError("no banner page " + position);
	}
}
