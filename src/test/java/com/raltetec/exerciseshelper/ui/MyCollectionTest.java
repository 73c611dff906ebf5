/*
 * Exercises the favourites screen, opened from the main screen after login. It pages from 10 to 13
 * favourites, filters by subject through the title's drop-down list, and deletes everything shown
 * in edit mode. Opening the screen again shows the deletion was kept on the server: page 2 now
 * stops at 12 and exercise 1025 is gone. ids() reads the adapter's Collection items rather than
 * the row views.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.Button;
import android.widget.ListView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Collection;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** J17 my collection from the right menu: paged, per subject, edit mode with select all and delete. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectionTest extends AppTestSupport {

	@Test
	public void collectionDeletesFavourites() throws Exception {
		MainActivity main = startMain();
		login("13800138000", "123456");
		MyCollectionActivity collection = open(main);
		ListView list = list(collection);
		assertEquals(10, ids(list).size());
		scrollToEnd(list);
		waitFor("page 2", () -> ids(list).size() == 13);

		// Tapping the title opens the subject list; the chosen row narrows the favourites to
		// exercise 1025 alone.
		collection.findViewById(R.id.title).performClick();
		((ListView) collection.findViewById(R.id.lst_select)).performItemClick(null, 3, 3); // 英语
		waitFor("英语", () -> "[1025]".equals(ids(list).toString()));
		shadowOf(collection).clickMenuItem(R.id.collection_edit);
		assertTrue(collection.findViewById(R.id.operation_ll).isShown());
		// Edit mode adds row checkboxes; the short idle lets the rows redraw before the first
		// checkbox's visibility is checked.
		idle(100);
		assertTrue(list.getChildAt(0).findViewById(R.id.delete_cb).isShown());
		Button all = (Button) collection.findViewById(R.id.all_select_btn);
		all.performClick();
		// After select all, the same button turns into the action that cancels the selection.
		assertEquals(collection.getString(R.string.cancel_all_selected), all.getText().toString());
		collection.findViewById(R.id.delete_btn).performClick();
		waitFor("deleted", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		// Deleting every shown favourite leaves the filtered list empty.
		assertEquals(0, ids(list).size());

		ListView again = list(open(main));
		scrollToEnd(again);
		waitFor("page 2", () -> ids(again).size() == 12);
		assertFalse(ids(again).contains(1025L));
	}

	private static MyCollectionActivity open(MainActivity main) throws Exception {
		main.findViewById(R.id.my_collection_rl).performClick();
		MyCollectionActivity collection = follow(main, MyCollectionActivity.class);
		// The first page loads asynchronously, so callers get the screen only once some favourite
		// is listed.
		waitFor("favourites", () -> ids(list(collection)).size() > 0);
		return collection;
	}

	private static ListView list(MyCollectionActivity collection) {
		return ((RefreshListView) collection.findViewById(R.id.listview)).getRefreshableView();
	}

	private static List<Long> ids(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		for (Collection c : AppTestSupport.<Collection>items(list)) {
			ids.add(c.getExercises_id());
		}
		return ids;
	}
}
