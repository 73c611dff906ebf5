/*
 * Tests the feedback thread reached from the settings screen. Tapping feedback while logged out
 * starts login, and after logging in the same tap opens FeedbackActivity. openFeedback builds the
 * activity from the recorded intent and waits for its content view, so each opening fetches the
 * thread again. A sent message shows with type 1, and a reply added on the server shows after
 * reopening with type 0, placed after the user's message.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.FeedBack;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

/** Feedback from the settings: login first, the user's thread, send, a reply on reopening. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends AppTestSupport {
	/**
	 * The same account logs in and receives the server reply, so the thread loaded on reopening is
	 * this user's.
	 */
	private static final String PHONE = "13800138000";

	/** Taps Feedback on the settings screen and opens what it starts. */
	private static FeedbackActivity openFeedback(SettingActivity settings) throws Exception {
		settings.findViewById(R.id.feedback_rl).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records started intents without launching them; building the activity from
		// the intent runs it through setup to a resumed state.
		final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		waitFor("feedback thread", () -> feedback.findViewById(R.id.content_view).isShown());
		return feedback;
	}

	private static FeedBack message(FeedbackActivity feedback, int position) {
		return (FeedBack) ((ListView) feedback.findViewById(R.id.listview)).getItemAtPosition(position);
	}

	@Test
	public void messageReachesServerAndReplyShowsOnReopening() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.setting_rl).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.feedback_rl).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		login(PHONE, "123456");

		final FeedbackActivity feedback = openFeedback(settings);
		final ListView list = (ListView) feedback.findViewById(R.id.listview);
		assertEquals(0, list.getCount());
		final EditText input = ((EditRelativeLayout) feedback.findViewById(R.id.content_erl)).getEditText();
		input.setText("希望多一些化学题");
		feedback.findViewById(R.id.feedback_btn).performClick();
		// The cleared input marks the send as done; the idle afterwards lets the list refresh
		// before its first row is read.
		waitFor("message sent", () -> input.getText().length() == 0);
		idle(600);
		assertEquals(1, list.getCount());
		assertEquals("希望多一些化学题", ((TextView) list.getChildAt(0).findViewById(R.id.content_tv)).getText().toString());
		assertEquals(1, message(feedback, 0).getType());
		feedback.finish();

		// The reply is added on the server between the two openings, so only a fresh load can show
		// it.
		server.replyFeedback(PHONE, "谢谢，下月上线");
		FeedbackActivity again = openFeedback(settings);
		assertEquals(2, ((ListView) again.findViewById(R.id.listview)).getCount());
		assertEquals("希望多一些化学题", message(again, 0).getContent());
		assertEquals(1, message(again, 0).getType());
		assertEquals("谢谢，下月上线", message(again, 1).getContent());
		// Type 1 marks the user's own message and type 0 the reply, with the user's message first.
		assertEquals(0, message(again, 1).getType());
	}
}
