/*
 * Robolectric tests of the framework pieces. NotificationUtil posts and cancels notices by id, and
 * each notice's content intent opens with its own extras. ApiResult reads the result,
 * resultMessage and value envelope and returns the shared serverErrorResult for an incomplete or
 * null object. TaskHost passes callbacks on to the host set on it. BaseApplication publishes
 * itself as GlobalVars.context, and GuideBook shows a registered page through its displayer until
 * the page has saved its state.
 */
package raltetec.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TextView;

import raltetec.framework.app.BaseApplication;
import raltetec.framework.app.GlobalVars;
import raltetec.framework.app.guide.GuideBook;
import raltetec.framework.app.guide.GuidePage;
import raltetec.framework.app.guide.PageDisplay;
import raltetec.framework.http.task.ApiResult;
import raltetec.framework.http.task.TaskHost;
import raltetec.framework.notification.NotificationEntity;
import raltetec.framework.notification.NotificationUtil;

/** Notifications, the API result envelope and its relay, BaseApplication and GuideBook. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkPartsTest {

	private static NotificationEntity entity(int id, String title) {
		NotificationEntity entity = new NotificationEntity();
		entity.setId(id);
		entity.setIconId(android.R.drawable.stat_notify_chat);
		entity.setTickerText(title);
		entity.setTitleText(title);
		entity.setContentText("老师回答了你的问题");
		// one screen for every notice, told apart by its extras
		entity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/reply")).putExtra("reply_id", id));
		return entity;
	}

	@Test
	public void notificationIsShownAndCancelled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		NotificationUtil.showNotification(app, entity(7, "新答案"));
		NotificationUtil.showNotification(app, entity(8, "新消息"));
		Notification shown = nm.getNotification(7);
		assertEquals("新答案", shown.tickerText.toString());
		assertEquals("新答案", shadowOf(shown).getContentTitle().toString());
		assertEquals("老师回答了你的问题", shadowOf(shown).getContentText().toString());
		for (int id : new int[] {7, 8}) {
			// Sending each pending intent starts an activity with that notice's reply_id, so the
			// two notices' intents were not merged despite the identical action and data.
			nm.getNotification(id).contentIntent.send();
			assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("reply_id", 0));
		}

		NotificationUtil.cancelNotification(app, 7);
		assertNull(nm.getNotification(7));
		// Cancelling id 7 leaves only notice 8, and cancelAllNotification then removes it.
		assertEquals(1, nm.size());
		NotificationUtil.cancelAllNotification(app);
		assertEquals(0, nm.size());
	}

	@Test
	public void apiResultReadsTheEnvelopeAndTaskHostRelaysIt() throws Exception {
		ApiResult ok = ApiResult.getFromJson(new JSONObject("{\"result\":\"success\",\"resultMessage\":\"\",\"value\":{\"id\":3}}"));
		assertTrue(ok.isSuccess());
		// A success result exposes its value object through getJsonValues.
		assertEquals(3, ((JSONObject) ok.getJsonValues()).getInt("id"));
		ApiResult expired = ApiResult.getFromJson(new JSONObject("{\"result\":\"token_expired\",\"resultMessage\":\"请重新登录\",\"value\":null}"));
		assertFalse(expired.isSuccess());
		// token_expired is neither a success nor a plain failure: isTokenInvalid is true for it
		// alone.
		assertTrue(expired.isTokenInvalid());
		ApiResult failed = ApiResult.getFromJson(new JSONObject("{\"result\":\"failure\",\"resultMessage\":\"余额不足\",\"value\":[]}"));
		assertFalse(failed.isSuccess());
		assertFalse(failed.isTokenInvalid());
		assertEquals("余额不足", failed.getMessage());
		// A success without resultMessage and value returns the very same serverErrorResult
		// instance as a null object does.
		assertSame(ApiResult.serverErrorResult, ApiResult.getFromJson(new JSONObject("{\"result\":\"success\"}")));
		assertSame(ApiResult.serverErrorResult, ApiResult.getFromJson(null));

		final List<Object> heard = new ArrayList<Object>();
		TaskHost screen = new TaskHost() {
			@Override
			public void onPostExecute(int requestCode, ApiResult apiResult) {
				heard.add(requestCode);
				heard.add(apiResult);
			}
		};
		// The relay is a plain TaskHost whose own host is the overriding one above.
		TaskHost relay = new TaskHost();
		relay.setTaskHost(screen);
		relay.onPreExecute(4);
		relay.onPostExecute(4, failed);
		// The list holds only the code and result from onPostExecute, the same objects that were
		// passed, so onPreExecute added nothing to it.
		assertEquals(Arrays.asList(4, failed), heard);
	}

	/** A guide that lays a hint over the activity's content while it is allowed to show. */
	private static class Hint implements GuidePage, PageDisplay {
		/**
		 * canShow stays true until saveState runs, so a hint that has been hidden once is never
		 * shown again.
		 */
		boolean allowed = true;
		TextView view;

		public int getId() { return 1; }
		public void init(Context context) { view = new TextView(context); }
		public PageDisplay getDisplayer() { return this; }
		public boolean canShow() { return allowed; }
		public void saveState() { allowed = false; }
		/**
		 * The hint is added to the activity's content frame, and hide removes it from whatever
		 * parent it has, then saves its state.
		 */
		public void show(Activity activity, GuidePage page) {
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
		}
		public void hide() {
			((ViewGroup) view.getParent()).removeView(view);
			saveState();
		}
	}

	@Test
	@Config(application = BaseApplication.class)
	public void baseApplicationSetsTheContextAndGuideBookShowsAndHidesPages() {
		assertSame(RuntimeEnvironment.getApplication(), GlobalVars.context);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Hint hint = new Hint();
		SparseArray<GuidePage> pages = new SparseArray<GuidePage>();
		pages.put(hint.getId(), hint);
		// Pages are keyed by their getId, so show and hide look them up by 1.
		GuideBook.getInstance().init(pages);
		// Id 2 is not registered, so nothing is added and no error is thrown.
		GuideBook.getInstance().show(activity, 2); // unknown: nothing
		GuideBook.getInstance().show(activity, 1);
		assertTrue(hint.view.isShown());
		GuideBook.getInstance().hide(1);
		assertNull(hint.view.getParent());
		GuideBook.getInstance().show(activity, 1); // seen once: no longer shown
		// After hide, canShow is false, so the second show leaves the hint detached.
		assertNull(hint.view.getParent());
	}
}
