/*
 * Drives the emoticon widgets under Robolectric. One test builds an activity holding an
 * EmotionEditText, two EmotionTextViews and an EmotionSelectorFragment, then checks insertion and
 * GIF decoding. The other tests exercise the pager adapter, a fresh animation cache and the view
 * manager's refresh thread directly. The tests that start background work stop it or remove what
 * they added before they end, because EmotionAnimationManager, EmotionInfoManager and
 * EmotionAnimationViewManager are shared instances.
 */
package raltetec.framework.view.emotion;

import static com.raltetec.exerciseshelper.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mstpad.R;

import raltetec.framework.view.emotion.app.EmotionSelectorFragment;
import raltetec.framework.view.emotion.app.EmotionViewPagerAdapter;
import raltetec.framework.view.emotion.lib.Emotion;
import raltetec.framework.view.emotion.lib.EmotionAnimation;
import raltetec.framework.view.emotion.lib.EmotionAnimationCache;
import raltetec.framework.view.emotion.lib.EmotionAnimation.EmotionAnimationSpan;
import raltetec.framework.view.emotion.lib.EmotionAnimationManager;
import raltetec.framework.view.emotion.lib.EmotionAnimationViewManager;
import raltetec.framework.view.emotion.lib.EmotionInfoManager;
import raltetec.framework.view.emotion.lib.EmotionObserver;

/** The emoticon selector types into its EmotionEditText; EmotionTextView shows "#NN#" codes as GIF animations. */
@RunWith(RobolectricTestRunner.class)
public class EmotionTest {

	/** The emoticon span a text view draws at a position (the last one set there). */
	private static AnimationDrawable drawn(TextView view, int position) {
		// When no span covers the position, spans is empty and the index -1 throws
		// ArrayIndexOutOfBoundsException, which fails the calling test.
		EmotionAnimationSpan[] spans = ((Spanned) view.getText()).getSpans(position, position + 1, EmotionAnimationSpan.class);
		return (AnimationDrawable) spans[spans.length - 1].getDrawable();
	}

	private static void assertDecoded(TextView view, int position) {
		AnimationDrawable animation = drawn(view, position);
		assertEquals(2, animation.getNumberOfFrames()); // every emoticon GIF has two 16 x 16 frames
		for (int i = 0; i < 2; i++) {
			// Each frame must be a BitmapDrawable whose bitmap is 16 pixels wide; any other
			// drawable fails here with a ClassCastException.
			assertEquals(16, ((BitmapDrawable) animation.getFrame(i)).getBitmap().getWidth());
		}
	}

	@Test
	public void tappedEmoticonLandsInEditTextAndTextViewsAnimateCodes() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// The fragment transaction below adds the selector into this container by its id, so the
		// root needs one.
		root.setId(View.generateViewId());
		EmotionEditText edit = new EmotionEditText(activity);
		EmotionTextView first = new EmotionTextView(activity);
		EmotionTextView second = new EmotionTextView(activity);
		root.addView(edit);
		root.addView(first);
		root.addView(second);
		activity.setContentView(root);
		EmotionSelectorFragment selector = new EmotionSelectorFragment();
		selector.setEditText(edit);
		activity.getSupportFragmentManager().beginTransaction().add(root.getId(), selector).commit();
		// This runs the commit at once, so selector.getView() is not null on the next lines.
		activity.getSupportFragmentManager().executePendingTransactions();

		edit.setText("ab");
		// The caret sits between a and b, so the code goes in at index 1.
		edit.setSelection(1);
		ViewGroup buttons = (ViewGroup) selector.getView().findViewById(R.id.emo_button_group);
		buttons.getChildAt(1).performClick(); // group "qq2": #31# to #60#
		GridView grid = (GridView) selector.getView().findViewById(R.id.emo_gridview);
		// Position 2 in group qq2 is its third code, #33#. Inserted at index 1, it gives a#33#b,
		// moves the caret past the four code characters to 1 + 4 = 5, and leaves one span over
		// them.
		grid.performItemClick(null, 2, 2);
		assertEquals("a#33#b", edit.getText().toString());
		assertEquals(5, edit.getSelectionStart());
		assertEquals(1, edit.getText().getSpans(1, 5, EmotionAnimationSpan.class).length);

		// A code shown again once its GIF is decoded, before the main thread hears of it, keeps both frames.
		first.setText("x #05#");
		// Polls every 10 ms for up to 10 seconds until the cached animation for #05# no longer
		// reports the default, that is, until its GIF is decoded.
		long end = System.currentTimeMillis() + 10000;
		while (EmotionAnimationManager.getInstance().getCache().getEmotionAnimation("#05#").isDefaultEmotionToShow()
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Two adjacent codes put spans at 0 and 4, and both are checked below.
		second.setText("#05##05#");
		// Position 2 is where #05# starts after "x ", so the wait ends once the first view's span
		// there reports two frames.
		waitFor("frames", () -> drawn(first, 2).getNumberOfFrames() == 2);
		assertDecoded(first, 2);
		assertDecoded(second, 0);
		assertDecoded(second, 4);
		root.setVisibility(View.GONE); // stops the views' animation thread
	}

	@Test
	public void pagerChangedToMorePagesShowsEachPage() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EmotionViewPagerAdapter adapter = new EmotionViewPagerAdapter(activity, 0, 1);
		// After the change from (0, 1) to (0, 2), instantiating page 1 must give a view whose grid
		// has an adapter; the test expects that adapter to hold no items.
		adapter.adapterChanged(0, 2);
		View page = (View) adapter.instantiateItem(new ViewPager(activity), 1);
		assertEquals(0, ((GridView) page.findViewById(R.id.emo_gridview)).getAdapter().getCount());
	}

	/** An animation cached while its GIF still decodes, as EmotionAnimationManager caches it, then removed. */
	@Test
	public void cacheTakesBackWhatItCountedForAnAnimation() throws Exception {
		EmotionAnimationCache cache = new EmotionAnimationCache();
		// A fresh cache rather than the manager's, so this test leaves no shared cache state
		// behind.
		Emotion emotion = EmotionInfoManager.getInstance().getGroupById(2).getEmotionList().get(0);
		EmotionAnimation animation = new EmotionAnimation(RuntimeEnvironment.getApplication(), emotion);
		cache.put(emotion.getCode(), animation);
		// Removal comes only after decoding has changed the animation, so a size of 0 shows the
		// cache took back everything it had counted for that animation.
		waitFor("decoded", () -> !animation.isDefaultEmotionToShow());
		cache.remove(emotion.getCode());
		assertEquals(0, cache.size());
	}

	/** A view shown or gone while the refresh thread copies the list of views: refreshing goes on. */
	@Test
	public void refreshGoesOnWhileViewsComeAndGo() throws Exception {
		final AtomicInteger refreshed = new AtomicInteger();
		EmotionObserver stays = observer(refreshed);
		EmotionAnimationViewManager.addWidget(stays);
		// Adding and removing 500 observers over and over for 1.5 seconds keeps the manager's list
		// changing while its refresh thread copies it.
		EmotionObserver[] others = new EmotionObserver[500];
		for (int i = 0; i < others.length; i++) {
			others[i] = observer(new AtomicInteger());
		}
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
			for (EmotionObserver o : others) {
				EmotionAnimationViewManager.addWidget(o);
			}
			for (EmotionObserver o : others) {
				EmotionAnimationViewManager.removeWidget(o);
			}
		}
		// The count must still rise during the one-second pause, which shows the refresh thread
		// kept running after the churn.
		int before = refreshed.get();
		Thread.sleep(1000);
		// Removing the remaining observer after the wait leaves the manager holding none of this
		// test's observers.
		EmotionAnimationViewManager.removeWidget(stays);
		assertTrue(refreshed.get() > before);
	}

	private static EmotionObserver observer(final AtomicInteger refreshed) {
		return new EmotionObserver() {
			public void refreshEmotionObserverView() { refreshed.incrementAndGet(); }
			// Only refresh calls are counted; the other methods do nothing.
			public Context getViewContext() { return null; }
			public void update(java.util.Observable o, Object arg) { }
		};
	}
}
