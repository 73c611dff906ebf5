/*
 * Follows the main screen's recommended entry to the topic list, loads its second page, opens the
 * first topic, pages that topic's exercises and opens the last one loaded. rows() leaves out
 * footer views so the counts cover data only: 8 topics rising to 10 after page 2, and 10 exercises
 * rising to 16.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** J14 topic list and J15 topic exercises, from the Recommend tab's "recommended" entry. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTopicTest extends AppTestSupport {

	@Test
	public void topicsOpenTheirExercises() throws Exception {
		ExerciseTopicListActivity topics = openTopicList();
		ListView topicList = list(topics);
		assertEquals(8, rows(topicList));
		scrollToEnd(topicList);
		waitFor("topics page 2", () -> rows(topicList) == 10);

		topicList.performItemClick(null, 0, 0);
		ExerciseTopicActivity topic = follow(topics, ExerciseTopicActivity.class);
		// The topic at position 0 is handed to its screen as id 201.
		assertEquals(201L, topic.getIntent().getLongExtra("id", 0));
		ListView exercises = list(topic);
		waitFor("topic 201 page 1", () -> rows(exercises) == 10);
		scrollToEnd(exercises);
		waitFor("topic 201 page 2", () -> rows(exercises) == 16);
		// Position 15 is the last row of page 2, and its exercise id has to reach the detail
		// intent.
		exercises.performItemClick(null, 15, 15);
		assertEquals(1042L, follow(topic, ExerciseDetailActivity.class).getIntent().getLongExtra("id", 0));
	}

	private static ExerciseTopicListActivity openTopicList() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.recommended_rl).performClick();
		ExerciseTopicListActivity topics = follow(main, ExerciseTopicListActivity.class);
		waitFor("topics", () -> rows(list(topics)) > 0);
		return topics;
	}

	private static ListView list(android.app.Activity activity) {
		return ((RefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
	}

	/** Rows of data, without the load-more row. */
	private static int rows(ListView list) {
		// The load-more footer is included in getCount(), so it is subtracted.
		return list.getCount() - list.getFooterViewsCount();
	}
}
