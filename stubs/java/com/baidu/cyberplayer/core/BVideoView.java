/*
 * Stand-in for the Baidu CyberPlayer SDK's BVideoView: not the real player, no decoding or rendering.
 * Written from the app's callers (VideoPlayingActivity, SingleVideoPlayActivity, GlobalVars) only.
 */
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View that keeps a path, a play / pause / stop state, a duration and a position that moves
 * with SystemClock.uptimeMillis() while playing. Times are in seconds, as the callers use them.
 * <p>
 * The setters and the play calls are thread-safe (SingleVideoPlayActivity calls them from a
 * HandlerThread). onPrepared and the end-of-video onCompletion are posted to the main Looper;
 * stopPlayback() on an active player and simulateError() call back at once, on the caller's thread.
 */
public class BVideoView extends View {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	public interface OnPlayingBufferCacheListener {
		void onPlayingBufferCache(int percent);
	}

	/** Every path plays for this long, in seconds. */
	private static final int DURATION = 60;

	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;

	private final Object mLock = new Object();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Token of the pending end-of-video check, so a reschedule replaces it. */
	private final Object mCompletionToken = new Object();
	private final TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

	// guarded by mLock
	private String mPath;
	private int mState = STATE_IDLE;
	private boolean mPrepared;
	/** Position in ms at mStartUptime (while playing) or the frozen position. */
	private long mPositionMs;
	private long mStartUptime;
	/** Bumped whenever a playback ends or starts, so stale posted events do nothing. */
	private int mGeneration;
	private int mDecodeMode;

	private volatile OnPreparedListener mOnPreparedListener;
	private volatile OnCompletionListener mOnCompletionListener;
	private volatile OnErrorListener mOnErrorListener;
	private volatile OnInfoListener mOnInfoListener;
	private volatile OnPlayingBufferCacheListener mOnPlayingBufferCacheListener;

	public BVideoView(Context context) {
		super(context);
		init();
	}

	public BVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTextPaint.setColor(Color.LTGRAY);
		mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	/** The real SDK takes the developer keys here; the stand-in needs none. */
	public static void setAKSK(String ak, String sk) {
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	/**
	 * Kept but never called, since this stub raises no info events, whereas the real player
	 * reports events such as buffering through this listener.
	 */
	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	/**
	 * Kept but never called, since no buffering percentage is ever reported here, unlike the real
	 * player.
	 */
	public void setOnPlayingBufferCacheListener(OnPlayingBufferCacheListener l) {
		mOnPlayingBufferCacheListener = l;
	}

	/** 0 = hardware, 1 = software; only stored. */
	public void setDecodeMode(int mode) {
		synchronized (mLock) {
			mDecodeMode = mode;
		}
	}

	public void showCacheInfo(boolean show) {
	}

	/** A URL or a file path; the position goes back to 0. */
	public void setVideoPath(String path) {
		synchronized (mLock) {
			mPath = path;
			mPositionMs = 0;
			mStartUptime = SystemClock.uptimeMillis();
			if (mState == STATE_PLAYING) {
				scheduleCompletionLocked();
			}
		}
		postInvalidate();
	}

	/** Starts from the current position (kept from a seekTo before start); onPrepared follows, posted. */
	public void start() {
		final int gen;
		synchronized (mLock) {
			mState = STATE_PREPARING;
			mPrepared = false;
			gen = ++mGeneration;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				onPreparedEvent(gen);
			}
		});
		postInvalidate();
	}

	/** Freezes the position of a preparing or playing video. */
	public void pause() {
		synchronized (mLock) {
			if (mState != STATE_PREPARING && mState != STATE_PLAYING) {
				return;
			}
			mPositionMs = positionMsLocked();
			mState = STATE_PAUSED;
		}
		postInvalidate();
	}

	/** Continues a paused video; otherwise does nothing. */
	public void resume() {
		synchronized (mLock) {
			if (mState != STATE_PAUSED) {
				return;
			}
			if (mPrepared) {
				mState = STATE_PLAYING;
				mStartUptime = SystemClock.uptimeMillis();
				scheduleCompletionLocked();
			} else {
				mState = STATE_PREPARING;
			}
		}
		postInvalidate();
	}

	/** Ends an active playback with onCompletion(); on an idle player it does nothing. */
	public void stopPlayback() {
		synchronized (mLock) {
			if (mState == STATE_IDLE) {
				return;
			}
			mPositionMs = positionMsLocked();
			endLocked();
		}
		postInvalidate();
		OnCompletionListener l = mOnCompletionListener;
		if (l != null) {
			l.onCompletion();
		}
	}

	public void seekTo(int seconds) {
		synchronized (mLock) {
			mPositionMs = Math.max(0, Math.min(seconds, DURATION)) * 1000L;
			mStartUptime = SystemClock.uptimeMillis();
			if (mState == STATE_PLAYING) {
				scheduleCompletionLocked();
			}
		}
	}

	/** True from start() until pause, stop, completion or error. */
	public boolean isPlaying() {
		synchronized (mLock) {
			return mState == STATE_PREPARING || mState == STATE_PLAYING;
		}
	}

	/** In seconds. */
	public int getCurrentPosition() {
		synchronized (mLock) {
			return (int) (positionMsLocked() / 1000);
		}
	}

	/** In seconds. */
	public int getDuration() {
		return DURATION;
	}

	/** Test hook: the path last set. */
	public String getVideoPath() {
		synchronized (mLock) {
			return mPath;
		}
	}

	/** Test hook: ends the playback as a player error would, calling onError(what, extra) at once. */
	public void simulateError(int what, int extra) {
		synchronized (mLock) {
			mPositionMs = positionMsLocked();
			endLocked();
		}
		postInvalidate();
		OnErrorListener l = mOnErrorListener;
		if (l != null) {
			l.onError(what, extra);
		}
	}

	private long positionMsLocked() {
		if (mState != STATE_PLAYING) {
			return mPositionMs;
		}
		return Math.min(mPositionMs + SystemClock.uptimeMillis() - mStartUptime, DURATION * 1000L);
	}

	private void endLocked() {
		mState = STATE_IDLE;
		mGeneration++;
		mMainHandler.removeCallbacksAndMessages(null);
	}

	/** Posts the end-of-video check for the time the position reaches the duration. */
	private void scheduleCompletionLocked() {
		final int gen = mGeneration;
		mMainHandler.removeCallbacksAndMessages(mCompletionToken);
		mMainHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				onCompletionEvent(gen);
			}
		}, mCompletionToken, SystemClock.uptimeMillis() + DURATION * 1000L - positionMsLocked());
	}

	private void onPreparedEvent(int gen) {
		synchronized (mLock) {
			if (gen != mGeneration || mPrepared) {
				return;
			}
			mPrepared = true;
			if (mState == STATE_PREPARING) {
				mState = STATE_PLAYING;
				mStartUptime = SystemClock.uptimeMillis();
				scheduleCompletionLocked();
			}
		}
		invalidate();
		OnPreparedListener l = mOnPreparedListener;
		if (l != null) {
			l.onPrepared();
		}
	}

	private void onCompletionEvent(int gen) {
		synchronized (mLock) {
			// a seek or a pause since this was posted leaves the position short of the end
			if (gen != mGeneration || mState != STATE_PLAYING
					|| positionMsLocked() < DURATION * 1000L) {
				return;
			}
			mPositionMs = DURATION * 1000L;
			endLocked();
		}
		invalidate();
		OnCompletionListener l = mOnCompletionListener;
		if (l != null) {
			l.onCompletion();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0x20, 0x20, 0x20));
		String mark;
		String path;
		synchronized (mLock) {
			mark = mState == STATE_PAUSED ? "❚❚" : mState == STATE_IDLE ? "■" : "▶";
			path = mPath;
		}
		float pad = 8 * getResources().getDisplayMetrics().density;
		CharSequence text = TextUtils.ellipsize(mark + (path == null ? "" : " " + path),
				mTextPaint, Math.max(0, getWidth() - 2 * pad), TextUtils.TruncateAt.MIDDLE);
		canvas.drawText(text, 0, text.length(), pad,
				(getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2, mTextPaint);
	}
}
