/*
 * Runs searches of three kinds from the main screen's search bar and checks the hit counts,
 * paging, where a tapped result leads, the not-found message, and that an empty word closes the
 * screen. The test keeps the SearchActivity and its inner list in fields so the helpers can reach
 * them. Each search picks a type in a popup, types the word, taps search, then waits until the
 * list stops refreshing and counts the rows. Judging by where tapped rows lead, secend_rl searches
 * books, first_rl exercises and third_rl videos.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** J16 search from the Recommend tab: books, exercises (paged), videos, not found, an empty word closes. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {
	private SearchActivity search;
	/**
	 * The refreshable list inside the RefreshListView. Its positions and counts include any footer
	 * views.
	 */
	private ListView results;

	@Test
	public void searchFindsBooksExercisesVideosAndNotFound() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.search_rl).performClick();
		search = follow(main, SearchActivity.class);
		results = ((RefreshListView) search.findViewById(R.id.listview)).getRefreshableView();

		search(R.id.secend_rl, "方程", 1);
		results.performItemClick(null, 0, 0);
		// Tapping a book result opens its section screen with the book's id as a long extra.
		assertEquals(111L, next(ExerciseSectionActivity.class).getLongExtra("id", 0));

		search(R.id.first_rl, "方程", 10);
		// Scrolling to the end loads the second exercise page: 10 hits on the first page, 18 in
		// all.
		scrollToEnd(results);
		waitFor("exercises page 2", () -> rows() == 18);
		results.performItemClick(null, 0, 0);
		assertEquals(1006L, next(ExerciseDetailActivity.class).getLongExtra("id", 0));

		search(R.id.third_rl, "方程", 2);
		results.performItemClick(null, 1, 1);
		Intent video = next(VideoPlayingActivity.class);
		assertEquals(3022L, video.getLongExtra("id", 0));
		// A video result passes both the video id and its type.
		assertEquals(302L, video.getLongExtra("type", 0));

		search(R.id.third_rl, "xyz", 0);
		// No hits replaces the list with a click_refresh_tv message that names the word and the
		// type searched.
		assertEquals("没有找到与“xyz”相关的视频", ((TextView) search.findViewById(R.id.click_refresh_tv)).getText().toString());
		assertTrue(search.findViewById(R.id.click_refresh_tv).isShown());

		((EditText) search.findViewById(R.id.search_et)).setText("");
		search.findViewById(R.id.search_tv).performClick();
		// Searching with an empty word finishes SearchActivity instead of running a search.
		assertTrue(search.isFinishing());
	}

	/** Chooses the type in the popup, types the word, searches and waits for the first page. */
	private void search(int type, String word, int hits) throws Exception {
		search.findViewById(R.id.search_type_tv).performClick();
		// The type chooser is a PopupWindow, so it is found through the application shadow, not
		// through the activity's views.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(type).performClick();
		((EditText) search.findViewById(R.id.search_et)).setText(word);
		search.findViewById(R.id.search_tv).performClick();
		// The wait ends when isRefreshDown turns false, that is, when the first page has arrived
		// or the search has failed.
		waitFor(word, () -> !((RefreshListView) search.findViewById(R.id.listview)).isRefreshDown());
		assertEquals(hits, rows());
	}

	private int rows() {
		// Footer views are subtracted so that only result rows are counted.
		return results.getCount() - results.getFooterViewsCount();
	}

	private Intent next(Class<?> screen) {
		// Returns the intent unbuilt, because these checks need only its extras.
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
