/*
 * Exercises the book section screen opened from the book tab. openBook101 walks from the main
 * screen to the book list and taps the first book, optionally stopping the server just before that
 * tap so the section's first load fails. The main test covers the one-time guide, the banners, the
 * catalog in the sliding menu, paging of an entry's exercises, and the detail screen's catalog
 * switch, whose result is fed back into the section by hand. Other tests cover a retry after a
 * failed load, a failed entry change, an empty catalog, and the directory adapter being given the
 * same list twice.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Directory;
import com.raltetec.exerciseshelper.bean.Exercise;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseDirectoryAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;

import raltetec.framework.tools.JSONUtils;

/**
 * J12 book section from the book tab: banners, catalog in the right menu, exercises of an entry paged,
 * the guide once, a tap opens the detail; J13's right button there switches the entry back in the section.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseSectionTest extends AppTestSupport {

	@Test
	public void sectionShowsCatalogAndOpensExercise() throws Exception {
		ExerciseSectionActivity section = openBook101();
		View guide = section.findViewById(R.id.guide_exercise_section_iv);
		assertTrue(guide.isShown());
		// Only a down event is dispatched; the guide hides on it without needing an up event.
		guide.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(guide.isShown());
		assertEquals(2, ((ViewPager) section.findViewById(R.id.viewpager)).getAdapter().getCount());
		ListView exercises = ((RefreshListView) section.findViewById(R.id.refreshlistview)).getRefreshableView();
		assertEquals("[1001, 1002, 1003, 1004, 1005]", ids(exercises).toString());

		section.findViewById(R.id.right_ib).performClick();
		assertTrue(section.getSlidingMenu().isMenuShowing());
		ListView catalog = (ListView) section.findViewById(R.id.directory_lv);
		// Seven rows means chapters and their entries share one flattened list, so position 4 is a
		// single entry.
		assertEquals(7, catalog.getCount());
		catalog.performItemClick(null, 4, 4); // "2.1 认识方程"
		assertFalse(section.getSlidingMenu().isMenuShowing());
		// The chosen entry's first page holds 10 exercises; scrolling to the end loads page 2 and
		// brings the total to 12.
		waitFor("10121 page 1", () -> ids(exercises).size() == 10);
		scrollToEnd(exercises);
		waitFor("10121 page 2", () -> ids(exercises).size() == 12);

		// List positions include header rows, so the first exercise sits at getHeaderViewsCount();
		// its id 1006 shows the list now holds the new entry's exercises.
		int first = exercises.getHeaderViewsCount();
		exercises.performItemClick(null, first, first);
		ExerciseDetailActivity detail = follow(section, ExerciseDetailActivity.class);
		assertEquals(1006L, detail.getIntent().getLongExtra("id", 0));
		detail.findViewById(R.id.right_ib).performClick();
		((ListView) detail.findViewById(R.id.directory_lv)).performItemClick(null, 6, 6); // "第三章 图形初步"
		// Choosing a catalog row on the detail screen finishes that screen with a result instead
		// of opening anything.
		assertTrue(detail.isFinishing());
		// Robolectric does not pass results between separately built activities, so the detail's
		// result code and intent are handed to the section, which then loads the chosen chapter's
		// exercises.
		shadowOf(section).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitFor("1013 exercises", () -> "[1020, 1021]".equals(ids(exercises).toString()));

		// A second opening keeps the guide hidden, so its dismissal is stored beyond a single
		// activity instance.
		assertFalse(openBook101().findViewById(R.id.guide_exercise_section_iv).isShown());
	}

	@Test
	public void retryAfterFailedLoadShowsBannersToo() throws Exception {
		// The book list has already loaded when the server stops, so only the section's own
		// requests fail.
		ExerciseSectionActivity section = openBook101(true);
		waitFor("failure view", () -> section.findViewById(R.id.click_refresh_tv).isShown());
		server.start();
		section.findViewById(R.id.click_refresh_tv).performClick();
		waitFor("section content", () -> section.findViewById(R.id.content_view).isShown());
		ListView exercises = ((RefreshListView) section.findViewById(R.id.refreshlistview)).getRefreshableView();
		assertEquals("[1001, 1002, 1003, 1004, 1005]", ids(exercises).toString());
		// The retry has to reload the banners as well as the list, which gives two pages in the
		// pager.
		assertEquals(2, ((ViewPager) section.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void failedDirectoryChangeAndEmptyCatalogEndTheProgress() throws Exception {
		ExerciseSectionActivity section = openBook101();
		// With the server down, choosing an entry must end in the failure view rather than in a
		// progress indicator that never stops.
		server.stop();
		section.findViewById(R.id.right_ib).performClick();
		((ListView) section.findViewById(R.id.directory_lv)).performItemClick(null, 4, 4); // "2.1 认识方程"
		waitFor("failure view", () -> section.findViewById(R.id.click_refresh_tv).isShown());

		server.start();
		server.emptyCatalog(101);
		// With book 101's catalog empty, the section must still show its content view; the test
		// passes once openBook101's wait for it ends.
		openBook101();
	}

	@Test
	public void directoryListSetAgainKeepsItsRows() throws Exception {
		// One chapter with one child gives two adapter rows; setting the same list twice must
		// neither duplicate nor drop them.
		List<Directory> list = JSONUtils.listfromJson(new JSONArray(
				"[{catalog_id:1,catalog_name:'第一章',child_list:[{catalog_id:11,catalog_name:'1.1'}]}]"), Directory.class);
		ExerciseDirectoryAdapter adapter = new ExerciseDirectoryAdapter(RuntimeEnvironment.getApplication());
		adapter.setList(list);
		adapter.setList(list);
		assertEquals(2, adapter.getCount());
		assertEquals("第一章", adapter.getDirectory(0).getName());
	}

	private ExerciseSectionActivity openBook101() throws Exception {
		ExerciseSectionActivity section = openBook101(false);
		waitFor("section content", () -> section.findViewById(R.id.content_view).isShown());
		return section;
	}

	/** Main screen, book tab, the first book; the server stops before the tap if asked. */
	private ExerciseSectionActivity openBook101(boolean serverDown) throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.exercise_set_rb).performClick();
		ListView books = ((RefreshListView) main.findViewById(R.id.refreshview)).getRefreshableView();
		waitFor("books", () -> books.getCount() > 0);
		// The short idle after the books arrive lets the list lay out its rows before
		// getChildAt(0) is used.
		idle(200);
		if (serverDown) {
			server.stop();
		}
		books.getChildAt(0).findViewById(R.id.book_ll1).performClick();
		return follow(main, ExerciseSectionActivity.class);
	}

	private static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		// Ids come from the adapter's Exercise items, so header and footer views are not counted.
		for (Exercise e : AppTestSupport.<Exercise>items(list)) {
			ids.add(e.getExercises_id());
		}
		return ids;
	}
}
