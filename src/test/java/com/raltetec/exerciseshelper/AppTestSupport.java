/*
 * Gives each Robolectric test a fresh StandInServer, started before and stopped after every test,
 * on the port taken from R.string.server_url. Helpers drive screens as a user would. waitFor is
 * the core: it repeatedly runs the main looper and sleeps so background threads progress.
 * startMain, login and follow build on it. On timeout it fails with a digest of where the app's
 * threads stand and its warning logs.
 */
package com.raltetec.exerciseshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.raltetec.exerciseshelper.ui.LoginActivity;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.ui.adapter.BaseListAdapter;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: a fresh server on the port of the
 * app's setting R.string.server_url for each test, and waiting while the app's background threads
 * and the main looper work.
 */
public abstract class AppTestSupport {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Only the port is used, so the server listens where the app's configured URL points.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		server = new StandInServer(port);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app as its launcher does and waits until the main screen shows the Recommend content. */
	public static MainActivity startMain() throws Exception {
		// setup() runs create, start and resume before the wait.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("recommend content", () -> {
			View content = activity.findViewById(R.id.content_view);
			return content != null && content.isShown();
		});
		return activity;
	}

	/** Logs in through the login screen, as a user does. */
	public static void login(String phone, String password) throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditRelativeLayout) activity.findViewById(R.id.name_erl)).getEditText().setText(phone);
		((EditRelativeLayout) activity.findViewById(R.id.pass_erl)).getEditText().setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		// The login screen finishes itself on success, so isFinishing marks a completed login.
		waitFor("login", activity::isFinishing);
	}

	/** Starts the screen that the given one started last, as the system would, and returns it. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
		// Peeks first so the intent is consumed only once it exists; getNextStartedActivity then
		// removes it from the queue.
		waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the latest started screen is of another type.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Scrolls a list to its last row, as a user's fling does, and lets the list react. */
	public static void scrollToEnd(ListView list) throws Exception {
		// Lets pending layout and loads run so getCount sees the rows. The later idle lets
		// onScroll callbacks, and any loading they start, run.
		idle(200);
		list.setSelection(list.getCount() - 1);
		idle(300);
	}

	/** The items of a list's rows, as its adapter holds them (no header or footer rows). */
	@SuppressWarnings("unchecked")
	public static <T> List<T> items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// Unwraps the adapter that ListView adds when the list has header or footer views, so
			// only data rows are returned.
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// The adapter must be a BaseListAdapter; any other type throws ClassCastException here.
		List<T> items = ((BaseListAdapter<T>) adapter).getList();
		// A null list becomes an empty one, so callers can check its size directly.
		return items == null ? new ArrayList<T>() : items;
	}

	/** Runs the main looper (and lets background threads work) until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Sixty-second limit, in nanoseconds.
		long end = System.nanoTime() + 60_000_000_000L;
		while (System.nanoTime() < end) {
			// Runs everything queued on the main looper, including results that background threads
			// posted back.
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// The short sleep gives background threads time to work between checks.
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what + whatTheAppWasDoing());
	}

	/**
	 * For a timed-out wait's message: where the app's threads stand, and its warnings and errors (its
	 * crash handler logs a background thread's uncaught exception there).
	 */
	private static String whatTheAppWasDoing() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Skips the calling thread, which would show only this helper; for each other thread,
			// reports just its topmost app frame.
			for (StackTraceElement frame : e.getKey() == Thread.currentThread() ? new StackTraceElement[0] : e.getValue()) {
				if (frame.getClassName().startsWith("com.raltetec")) {
					b.append(" | thread ").append(e.getKey().getName()).append(" at ").append(frame);
					break;
				}
			}
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// dotted tags are the libraries' (Umeng's, for one, warns on every start)
			if (item.type >= Log.WARN && !item.tag.contains(".")) {
				b.append(" | log ").append(item.tag).append(": ").append(item.msg).append(' ').append(item.throwable);
			}
		}
		// Newlines are removed so the digest stays on the failure's single line; it is capped at
		// 4000 characters.
		String s = b.toString().replace('\n', ' ');
		return s.length() > 4000 ? s.substring(0, 4000) : s;
	}

	/** The content tab the main screen shows. */
	public static View shownTab(MainActivity main) {
		ViewGroup frame = (ViewGroup) main.findViewById(R.id.content_frame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			// Returns the first visible child, or null if none is shown.
			if (frame.getChildAt(i).isShown()) {
				return frame.getChildAt(i);
			}
		}
		return null;
	}

	/** Pulls a list down by a finger's drag and lets go, as a user asks for a refresh. */
	public static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to 400 and up at 410: 400 pixels in all. That passes the touch slop
		// and, for a pull counting half the travel, fills a header of up to 200 pixels.
		int[] ys = { 10, 400, 410 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			// Events are 50 ms apart, all at x 20, with no meta state.
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 20, ys[i], 0);
			list.dispatchTouchEvent(e);
			// Recycled after dispatch, since obtain takes events from a pool.
			e.recycle();
		}
	}

	/** Runs the main looper for a while, with the clock moving as it goes. */
	public static void idle(long millis) throws Exception {
		// Runs in 50 ms steps. For example, 120 gives three steps and 150 ms of looper time; any
		// amount not a multiple of 50 rounds up.
		for (long t = 0; t < millis; t += 50) {
			// Advances the looper clock so delayed posts, such as a timed header hide, become due.
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	/**
	 * The host has no media store, and the camera intent's file: output is scanned through it:
	 * registers one that hands the file back, as the platform's does.
	 */
	public static void standInMediaStore() {
		// Registers under the media store authority so the app's calls there reach
		// MediaStoreStandIn.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The other operations do nothing: queries and inserts give null, and changes report 0
		 * rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
