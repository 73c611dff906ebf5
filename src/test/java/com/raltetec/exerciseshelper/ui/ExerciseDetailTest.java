/*
 * Drives the exercise detail screen end to end against a local HTTP server. Every test reaches a
 * detail activity through openExercise, which goes from the main screen to search and then to the
 * first result, and waits for the content view before any assertion. The first test checks the
 * stem, its single picture, the four choices and the video intent. It then checks that the answer
 * is gated by login and that the favourite flag survives fresh openings. The second test plays a
 * fill-in exercise's audio and reads the progress wheel through sweep, and the third follows a
 * picture tap into the image viewer.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.view.RefreshListView;

import standin.StandInServer;

/**
 * J13 exercise detail, reached through search: question, pictures, choices, video link, answer, favourite,
 * audio; J19 a tap on its picture opens the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseDetailTest extends AppTestSupport {

	@Test
	public void detailShowsAnswerAfterLoginAndKeepsFavourite() throws Exception {
		ExerciseDetailActivity detail = openExercise("天平");
		assertEquals("看图列方程：天平两边平衡，x + 2 = 5，方程的解是（ ）", text(detail, R.id.topic_stem_tv));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.topic_stem_images_ll)).getChildCount());
		ViewGroup choices = (ViewGroup) detail.findViewById(R.id.topic_stem_extends_ll);
		assertEquals(4, choices.getChildCount());
		assertEquals("x=3", ((TextView) choices.getChildAt(0).findViewById(R.id.value_textview)).getText().toString());
		detail.findViewById(R.id.video_iv).performClick();
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoPlayingActivity.class.getName(), video.getComponent().getClassName());
		// The started intent carries the exercise id and a type as longs; the 0 default makes a
		// missing extra fail the assertion instead of slipping through.
		assertEquals(3021L, video.getLongExtra("id", 0));
		assertEquals(302L, video.getLongExtra("type", 0));

		// While logged out, tapping the answer control starts the login screen and toasts the
		// login prompt instead of revealing the answer; the same tap after login shows it.
		detail.findViewById(R.id.topic_resolve_control_ll).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(detail.getString(R.string.please_pre_login), ShadowToast.getTextOfLatestToast());
		login("13800138000", "123456");
		detail.findViewById(R.id.topic_resolve_control_ll).performClick();
		// The answer picture arrives asynchronously, so its visibility is polled before its
		// drawable is read; a bitmap wider than 0 shows real pixels were decoded.
		waitFor("answer picture", () -> detail.findViewById(R.id.image_answer).isShown());
		Drawable answer = ((ImageView) detail.findViewById(R.id.image_answer)).getDrawable();
		assertTrue(answer instanceof BitmapDrawable && ((BitmapDrawable) answer).getBitmap().getWidth() > 0);
		waitFor("text answer", () -> "方程两边同时减去2，得 x = 3。".equals(text(detail, R.id.txt_answer)));

		View star = detail.findViewById(R.id.collection_ib);
		star.performClick();
		waitFor("favourite added", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh search and detail opening reads the favourite flag from the server again, so a
		// selected star proves the add was stored, not only toggled on the old screen.
		View starAgain = openExercise("天平").findViewById(R.id.collection_ib);
		assertTrue(starAgain.isSelected());
		starAgain.performClick();
		waitFor("favourite removed", () -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(openExercise("天平").findViewById(R.id.collection_ib).isSelected());
	}

	@Test
	public void fillInShowsBlanksAndPlaysAudio() throws Exception {
		String url = server.baseUrl() + "/files/audio/1026.wav";
		// The media info has to be registered before the activity prepares its player, or the
		// shadow player has no duration for this URL; WAV_MS is that duration and 0 the
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(StandInServer.WAV_MS, 0));
		ExerciseDetailActivity detail = openExercise("nice");
		assertEquals("Nice to ____ you.", text(detail, R.id.topic_stem_tv));
		assertEquals("meet", text(detail, R.id.topic_answer_tv));
		View play = detail.findViewById(R.id.audio_play_btn);
		// The play button gets its click listener only once the player is prepared, so the
		// listener is the readiness signal.
		waitFor("audio prepared", play::hasOnClickListeners);
		play.performClick();
		assertTrue(play.isSelected());
		// Half the clip's length of virtual time should turn the wheel to about 180 degrees, well
		// past 90; the full length then ends playback, clearing the selected state and resetting
		// the sweep to 0.
		idle(StandInServer.WAV_MS / 2);
		waitFor("wheel moves", () -> sweep(detail) > 90);
		idle(StandInServer.WAV_MS);
		waitFor("played to the end", () -> !play.isSelected() && sweep(detail) == 0);
	}

	@Test
	public void tapOnPictureOpensViewer() throws Exception {
		ExerciseDetailActivity detail = openExercise("天平");
		View picture = ((ViewGroup) detail.findViewById(R.id.topic_stem_images_ll)).getChildAt(0);
		// The stem picture becomes clickable only after its image has loaded, so it is tapped only
		// then.
		waitFor("picture loaded", picture::hasOnClickListeners);
		picture.performClick();
		ImageViewerActivity viewer = follow(detail, ImageViewerActivity.class);
		// The viewer receives a file path extra rather than a bitmap; a non-empty file and a
		// 120-pixel-wide bitmap show the served picture was saved and decoded, and a tap on it
		// finishes the viewer.
		assertTrue(new File(viewer.getIntent().getStringExtra("filePath")).length() > 0);
		Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_iv)).getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		viewer.findViewById(R.id.image_iv).performClick();
		assertTrue(viewer.isFinishing());
	}

	/** The angle the progress wheel draws. */
	private static float sweep(ExerciseDetailActivity detail) {
		View wheel = detail.findViewById(R.id.audio_progress_bar);
		// Drawing onto a throwaway 100x100 canvas lets the shadow canvas record arcs; the last arc
		// drawn is the progress, and when no arc was drawn the sweep counts as 0.
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		wheel.draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		return c.getArcPaintHistoryCount() == 0 ? 0 : c.getDrawnArc(c.getArcPaintHistoryCount() - 1).sweepAngle;
	}

	private static String text(ExerciseDetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** Main screen, search bar, the word, the first exercise found. */
	private static ExerciseDetailActivity openExercise(String word) throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.search_rl).performClick();
		SearchActivity search = follow(main, SearchActivity.class);
		((EditText) search.findViewById(R.id.search_et)).setText(word);
		search.findViewById(R.id.search_tv).performClick();
		// RefreshListView wraps the real ListView, so results are counted and clicked on the inner
		// view.
		ListView results = ((RefreshListView) search.findViewById(R.id.listview)).getRefreshableView();
		waitFor("results", () -> results.getCount() > 0);
		// Position 0 with a null view is enough for the item-click listener to open the first
		// result.
		results.performItemClick(null, 0, 0);
		ExerciseDetailActivity detail = follow(search, ExerciseDetailActivity.class);
		// The content view turns visible only after the detail has loaded, so callers can read its
		// fields right away.
		waitFor("detail", () -> detail.findViewById(R.id.content_view).isShown());
		return detail;
	}
}
