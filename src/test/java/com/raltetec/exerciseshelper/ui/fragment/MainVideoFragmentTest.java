/*
 * One Robolectric test drives the video tab through its whole cycle. It loads the first page of
 * albums, loads the next page when the list is scrolled to its end, replaces the list on a
 * pull-down, reloads it through the grade and subject filter panel, and clears the picks with
 * Cancel. The two helpers unwrap the list's adapter to reach VideoAdapter and read its Video list
 * as album ids, which every waitFor compares.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Video;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.ui.adapter.VideoAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** J20 the video tab: albums two to a row, paged by the server's cursor, pull to refresh, grade / subject filter. */
@RunWith(RobolectricTestRunner.class)
public class MainVideoFragmentTest extends AppTestSupport {

	@Test
	public void videoTabPagesRefreshesAndFiltersAlbums() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.video_lecture_rb).performClick();
		View tab = activity.getSupportFragmentManager().findFragmentByTag("video").getView();
		RefreshListView refreshview = (RefreshListView) tab.findViewById(R.id.refreshview);
		final ListView listview = refreshview.getRefreshableView();
		waitFor("first page", () -> albums(listview).size() == 8);
		// Eight albums in four adapter rows: the adapter counts rows of two albums each.
		assertEquals(4, adapter(listview).getCount());
		// scrolling to the last row loads the albums after the last one received
		idle(300);
		// The idles before and after moving to the last row let layout and the scroll listener
		// run, which is what asks for the next page.
		listview.setSelection(listview.getCount() - 1);
		idle(300);
		waitFor("second page", () -> albums(listview).size() == 10);
		// The second page adds two albums, the last being 310.
		assertEquals(310L, (long) albums(listview).get(9));
		// back at the top, a pull reloads the first page in place of the list
		listview.setSelection(0);
		idle(300);
		pullDown(refreshview);
		// The count drops from 10 back to 8, so the refresh replaces the list instead of appending
		// to it.
		waitFor("refreshed", () -> albums(listview).size() == 8);

		// the title opens the filter panel; grade 七年级 + subject 数学, OK
		TextView title = (TextView) activity.findViewById(R.id.main_actionbar_title_tv);
		title.performClick();
		View panel = tab.findViewById(R.id.select_bar);
		assertTrue(panel.isShown());
		// Each search view wraps one ViewGroup whose children are the options; children 1 and 2
		// are the picks the test comment names.
		ViewGroup grades = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.grade_searchview)).getChildAt(0);
		ViewGroup subjects = (ViewGroup) ((ViewGroup) tab.findViewById(R.id.subject_searchview)).getChildAt(0);
		grades.getChildAt(1).performClick();
		subjects.getChildAt(2).performClick();
		tab.findViewById(R.id.btn_ok).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// The filtered reply holds exactly albums 301 and 302, in that order.
		waitFor("filtered", () -> albums(listview).equals(Arrays.asList(301L, 302L)));
		idle(300);
		// After the idle the first visible row exists, and its textview2 carries the title
		// checked.
		assertEquals("一元一次方程精讲", ((TextView) listview.getChildAt(0).findViewById(R.id.textview2)).getText());

		// Cancel clears the picks: the next OK asks for every grade and subject again
		title.performClick();
		tab.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// Neither option stays selected after Cancel.
		assertFalse(grades.getChildAt(1).isSelected() || subjects.getChildAt(2).isSelected());
		title.performClick();
		tab.findViewById(R.id.btn_ok).performClick();
		waitFor("unfiltered", () -> albums(listview).size() == 8);
	}


	private static VideoAdapter adapter(ListView listview) {
		// A list with headers or footers returns a HeaderViewListAdapter, so it is unwrapped to
		// reach the VideoAdapter; otherwise the adapter is used as it is.
		ListAdapter a = listview.getAdapter();
		return (VideoAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	private static List<Long> albums(ListView listview) {
		List<Long> ids = new ArrayList<Long>();
		List<Video> list = adapter(listview).getList();
		// Before the first page arrives the list can be null, and an empty id list is returned so
		// that the waits can keep polling.
		if (list != null) {
			for (Video v : list) {
				ids.add(v.getAlbum_id());
			}
		}
		return ids;
	}
}
