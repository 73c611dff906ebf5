package com.raltetec.exerciseshelper.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ExerciseBook;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** J11 exercise-book tab: books paged, pull to refresh, the filter panel's OK and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseBookTabTest extends AppTestSupport {

	@Test
	public void booksPageRefreshAndFilter() throws Exception {
		MainActivity activity = startMain();
		activity.findViewById(R.id.exercise_set_rb).performClick();
		RefreshListView refresh = (RefreshListView) activity.findViewById(R.id.refreshview);
		ListView list = refresh.getRefreshableView();
		waitFor("first page", () -> bookIds(list).size() == 12);
		scrollToEnd(list);
		waitFor("second page", () -> bookIds(list).size() == 14);

		list.setSelection(0);
		idle(200);
		pullDown(refresh);
		waitFor("refreshed", () -> bookIds(list).size() == 12);

		View title = activity.findViewById(R.id.main_actionbar_title_tv);
		title.performClick();
		choose(activity.findViewById(R.id.grade_searchview), "七年级");
		choose(activity.findViewById(R.id.subject_searchview), "数学");
		activity.findViewById(R.id.btn_ok).performClick();
		assertFalse(activity.findViewById(R.id.select_bar).isShown());
		waitFor("filtered", () -> bookIds(list).size() == 3);
		assertEquals("[101, 111, 112]", bookIds(list).toString());

		title.performClick();
		choose(activity.findViewById(R.id.grade_searchview), "八年级");
		activity.findViewById(R.id.btn_cancel).performClick();
		assertFalse(activity.findViewById(R.id.select_bar).isShown());
		title.performClick();
		activity.findViewById(R.id.btn_ok).performClick();
		waitFor("filter cleared", () -> bookIds(list).size() == 12);
	}


	private static void choose(View bar, String name) {
		ViewGroup buttons = (ViewGroup) ((ViewGroup) bar).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			if (name.equals(((TextView) b.findViewById(R.id.textview)).getText().toString())) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	private static List<Long> bookIds(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		for (ExerciseBook b : AppTestSupport.<ExerciseBook>items(list)) {
			ids.add(b.getBook_id());
		}
		return ids;
	}
}
