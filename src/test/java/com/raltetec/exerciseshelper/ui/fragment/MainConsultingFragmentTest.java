/*
 * Checks the news tab on the main screen and the news page it opens: paging, pull to refresh,
 * retry after a failed load, and the banner pager. openNews starts the main screen, waits for the
 * tab's list, and leaves main, tab and list set for the test, and news reads the adapter behind
 * the list's headers. touch and tap dispatch through the window's decor view, so events pass the
 * sliding menu and every parent on the way, as a finger's would. openedDetail builds the page the
 * main screen started and waits for its progress bar to hide, which happens on a load and on a
 * failure.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.indicator.IndicatorViewPager;
import com.raltetec.exerciseshelper.ui.ConsultingActivity;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.ui.adapter.ConsultingAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** The news tab and a news item's page. */
@RunWith(RobolectricTestRunner.class)
public class MainConsultingFragmentTest extends AppTestSupport {
	/**
	 * These fields are set by openNews, or by hand in the retry test, and the helpers read them;
	 * news needs list set.
	 */
	private MainActivity main;
	private View tab;
	private ListView list;

	private void openNews() throws Exception {
		main = startMain();
		main.findViewById(R.id.consulting_rb).performClick();
		// The tab's view, its list and content_view only exist once the fragment is built, so each
		// is checked before the next is used.
		waitFor("news list", () -> shownTab(main) != null && shownTab(main).findViewById(R.id.listview) != null
				&& shownTab(main).findViewById(R.id.content_view).isShown());
		tab = shownTab(main);
		list = ((RefreshListView) tab.findViewById(R.id.listview)).getRefreshableView();
	}

	private ConsultingAdapter news() {
		// The list wraps its adapter for header and footer views, so it is unwrapped to count news
		// items only.
		return (ConsultingAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** A finger's event on the main screen, dt ms into the gesture that began at down. */
	private void touch(long down, int dt, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, down + dt, action, x, y, 0);
		// Sending the event to the decor view lets parents intercept it, which the banner test
		// needs to tell a pager drag from a menu drag.
		main.getWindow().getDecorView().dispatchTouchEvent(e);
		// obtain takes the event from a shared pool, so it is returned there once dispatched.
		e.recycle();
	}

	private void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		touch(t, 0, MotionEvent.ACTION_DOWN, x, y);
		// With 50 ms between down and up, the touch stays a tap and not a long press.
		touch(t, 50, MotionEvent.ACTION_UP, x, y);
	}

	/** Opens the news page the main screen started, and waits for it to load or fail. */
	private ConsultingActivity openedDetail(String id) throws Exception {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ConsultingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
		final ConsultingActivity detail = Robolectric.buildActivity(ConsultingActivity.class, intent).setup().get();
		// The caller checks which outcome it got.
		waitFor("news page", () -> !detail.findViewById(R.id.progress_bar).isShown());
		return detail;
	}

	@Test
	public void newsListPagesRefreshesAndRowOpensItsPage() throws Exception {
		openNews();
		assertEquals(10, news().getCount());
		assertEquals("期末复习指南发布", news().getItem(0).getInformation_name());
		idle(200);
		// The first page holds 10 items; selecting the last row loads a second page that adds 2,
		// making 12.
		list.setSelection(list.getCount() - 1);
		idle(200);
		waitFor("second page", () -> news().getCount() == 12);
		assertEquals(501, news().getItem(11).getInformation_id());

		list.setSelection(0);
		idle(200);
		pullDown(tab.findViewById(R.id.listview));
		waitFor("first page again", () -> news().getCount() == 10);

		idle(200);
		// getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
		// gives the view at list position 2.
		View row = list.getChildAt(2 - list.getFirstVisiblePosition());
		assertEquals("寒假作业答疑开启", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
		row.performClick();
		// That row's item carries id 511, which must reach the page as the intent's id extra.
		ConsultingActivity detail = openedDetail("511");
		assertEquals("寒假作业答疑开启", ((TextView) detail.findViewById(R.id.title_tv)).getText().toString());
		assertEquals("2015-01-08 10:30", ((TextView) detail.findViewById(R.id.time_tv)).getText().toString());
		assertEquals(server.baseUrl() + "/files/news/511.html",
				shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void retryAfterFailedLoadShowsBannersToo() throws Exception {
		main = startMain();
		// The server is stopped before the tab's first load, so the load fails and the tab shows
		// its click-to-refresh view.
		server.stop();
		main.findViewById(R.id.consulting_rb).performClick();
		waitFor("failure view", () -> shownTab(main) != null && shownTab(main).findViewById(R.id.click_refresh_tv) != null
				&& shownTab(main).findViewById(R.id.click_refresh_tv).isShown());
		tab = shownTab(main);
		server.start();
		tab.findViewById(R.id.click_refresh_tv).performClick();
		waitFor("news list", () -> tab.findViewById(R.id.content_view).isShown());
		// The list is read only now because content_view was not shown before the retry.
		list = ((RefreshListView) tab.findViewById(R.id.listview)).getRefreshableView();
		assertEquals(10, news().getCount());
		IndicatorViewPager banners = (IndicatorViewPager) tab.findViewById(R.id.viewpager);
		// The retry reloads the two banners along with the list.
		assertEquals(2, banners.getAdapter().getCount());
		assertTrue(banners.isShown());
	}

	@Test
	public void bannerKeepsDragFromMenuAndOpensItsNewsWithRetry() throws Exception {
		openNews();
		IndicatorViewPager banners = (IndicatorViewPager) tab.findViewById(R.id.viewpager);
		assertEquals(2, banners.getAdapter().getCount());
		idle(200);
		tap(100, 300); // the first touch on the main screen closes its guide
		assertFalse(main.findViewById(R.id.guide_main_recommend_iv).isShown());
		int[] at = new int[2];
		banners.getLocationInWindow(at);
		// The drag starts at the middle height of the banner, three quarters across. It moves 40
		// px left every 20 ms, 200 px in all, which is far enough for the pager to turn a page.
		int y = at[1] + banners.getHeight() / 2;
		int x = at[0] + banners.getWidth() * 3 / 4;
		long t = SystemClock.uptimeMillis(); // a drag to the left over the banner
		touch(t, 0, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			touch(t, i * 20, MotionEvent.ACTION_MOVE, x - i * 40, y);
		}
		touch(t, 120, MotionEvent.ACTION_UP, x - 200, y);
		// Twenty idles of 50 ms, each followed by a settling frame, give the pager one second to
		// come to rest on page 1.
		for (int i = 0; i < 20; i++) {
			idle(50);
			banners.computeScroll(); // a frame of the pager's settling, as the host draws it
		}
		assertEquals(1, banners.getCurrentItem());
		// The menu must stay closed, which shows the pager kept the horizontal drag for itself.
		assertFalse(main.getSlidingMenu().isMenuShowing());

		// a tap on the banner shown opens its news; while the server is away the page offers a retry
		server.stop();
		// The server is stopped before the tap, so the page's load fails and it offers the retry
		// view.
		tap(x, y);
		idle(100);
		// The banner on page 1 opens item 511.
		ConsultingActivity detail = openedDetail("511");
		TextView retry = (TextView) detail.findViewById(R.id.click_refresh_tv);
		assertTrue(retry.isShown());
		assertFalse(detail.findViewById(R.id.content_ll).isShown());
		server.start();
		retry.performClick();
		waitFor("news page after retry", () -> detail.findViewById(R.id.content_ll).isShown());
		assertFalse(retry.isShown());
		assertEquals("寒假作业答疑开启", ((TextView) detail.findViewById(R.id.title_tv)).getText().toString());
	}
}
