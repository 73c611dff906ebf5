/*
 * Drives the exercise-book tab of the main screen through its list and its filter bar, measuring
 * everything by the book ids bookIds reads from the list. choose clicks the labelled button inside
 * a search bar, and a filter is applied only by OK. The expected id lists are what the test server
 * returns for each filter. The last test calls the adapter's getView directly to bind one row view
 * twice, and checks that a cover loading late does not land on it.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ExerciseBook;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.view.RefreshListView;

/**
 * J11 exercise-book tab: books paged, pull to refresh, the filter panel's OK and Cancel (which keeps the
 * applied filter), a chosen button tapped again; a recycled row shows its own book's cover.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseBookTabTest extends AppTestSupport {

	@Test
	public void booksPageRefreshAndFilter() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.exercise_set_rb).performClick();
		RefreshListView refresh = (RefreshListView) activity.findViewById(R.id.refreshview);
		ListView list = refresh.getRefreshableView();
		// The first page holds 12 books; scrolling to the end loads 2 more, 14 in all.
		waitFor("first page", () -> bookIds(list).size() == 12);
		scrollToEnd(list);
		waitFor("second page", () -> bookIds(list).size() == 14);

		list.setSelection(0);
		idle(200);
		// Pulling down from the top reloads from the first page, so the count drops back to 12.
		pullDown(refresh);
		waitFor("refreshed", () -> bookIds(list).size() == 12);

		View title = activity.findViewById(R.id.main_actionbar_title_tv);
		// The title opens the filter bar. Choices stay pending until OK, and OK also hides the
		// bar.
		title.performClick();
		choose(activity.findViewById(R.id.grade_searchview), "七年级");
		choose(activity.findViewById(R.id.subject_searchview), "数学");
		activity.findViewById(R.id.btn_ok).performClick();
		assertFalse(activity.findViewById(R.id.select_bar).isShown());
		waitFor("filtered", () -> bookIds(list).size() == 3);
		assertEquals("[101, 111, 112]", bookIds(list).toString());

		title.performClick();
		choose(activity.findViewById(R.id.grade_searchview), "八年级");
		// Cancel drops the pending grade. The next OK, with no new choice, reapplies the earlier
		// filter and leaves the list unchanged.
		activity.findViewById(R.id.btn_cancel).performClick();
		assertFalse(activity.findViewById(R.id.select_bar).isShown());
		title.performClick();
		activity.findViewById(R.id.btn_ok).performClick();
		// A fixed idle is used because the expected list equals the current one, so a waitFor
		// would pass before any reload.
		idle(500);
		assertEquals("[101, 111, 112]", bookIds(list).toString());
	}

	@Test
	public void chosenButtonTappedAgainDropsItsFilter() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.exercise_set_rb).performClick();
		ListView list = ((RefreshListView) activity.findViewById(R.id.refreshview)).getRefreshableView();
		waitFor("first page", () -> bookIds(list).size() == 12);
		activity.findViewById(R.id.main_actionbar_title_tv).performClick();
		choose(activity.findViewById(R.id.grade_searchview), "七年级");
		// A second tap on the chosen grade unselects it, so only the subject applies and books of
		// every grade come back.
		choose(activity.findViewById(R.id.grade_searchview), "七年级");
		choose(activity.findViewById(R.id.subject_searchview), "数学");
		activity.findViewById(R.id.btn_ok).performClick();
		waitFor("数学 of every grade", () -> "[101, 104, 108, 111, 112, 113]".equals(bookIds(list).toString()));
	}

	@Test
	public void recycledRowKeepsItsOwnCover() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.exercise_set_rb).performClick();
		ListView list = ((RefreshListView) activity.findViewById(R.id.refreshview)).getRefreshableView();
		waitFor("first page", () -> bookIds(list).size() == 12);
		ListAdapter books = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A null convertView makes a fresh row, bound to book 1.
		View row = books.getView(1, null, list);
		ImageView cover = (ImageView) row.findViewById(R.id.imageview1);
		waitFor("row 1's cover", () -> cover.getDrawable() != null);
		Bitmap own = ((BitmapDrawable) cover.getDrawable()).getBitmap();

		// The list recycles the row for row 0, whose first cover has left the memory cache, and at once
		// for row 1 again: row 0's cover comes late.
		String late = AppTestSupport.<ExerciseBook>items(list).get(0).getCover_picture();
		// Evicting the cover's URI means binding row 0 cannot set it from memory and must load it
		// asynchronously.
		MemoryCacheUtil.removeFromCache(late, ImageLoader.getInstance().getMemoryCache());
		books.getView(0, row, list);
		// Row 0 then row 1 are bound to the same view, which leaves row 0's cover load pending on
		// a view now showing book 1.
		books.getView(1, row, list);
		waitFor("row 0's cover loaded",
				() -> !MemoryCacheUtil.findCacheKeysForImageUri(late, ImageLoader.getInstance().getMemoryCache()).isEmpty());
		idle(300);
		// After the late load has finished, the view must still hold the very bitmap of row 1's
		// first cover.
		assertSame(own, ((BitmapDrawable) cover.getDrawable()).getBitmap());
	}


	private static void choose(View bar, String name) {
		// The buttons are the bar's first child, each with a textview holding its label; the first
		// button whose label matches is clicked.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) bar).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			if (name.equals(((TextView) b.findViewById(R.id.textview)).getText().toString())) {
				b.performClick();
				return;
			}
		}
		// A missing label fails the test rather than choosing nothing.
		throw new AssertionError("no " + name);
	}

	private static List<Long> bookIds(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		// Ids are kept in adapter order, so comparing toString also checks the order.
		for (ExerciseBook b : AppTestSupport.<ExerciseBook>items(list)) {
			ids.add(b.getBook_id());
		}
		return ids;
	}
}
