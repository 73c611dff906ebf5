package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;

/** J1 start: splash, then the main screen with the Recommend tab filled from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	@Test
	public void startShowsRecommendContentFromServer() throws Exception {
		MainActivity activity = startMain();
		TextView title = (TextView) activity.findViewById(R.id.main_actionbar_title_tv);
		assertEquals(activity.getString(R.string.app_name), title.getText().toString());
		assertTrue(activity.findViewById(R.id.recommend_topic_view).isShown());
	}
}
