/*
 * Plays one video, named by the launching intent's data URI, with a play/pause button, a seek bar,
 * a volume slider and a tap-toggled control bar. onResume sends EVENT_PLAY to EventHandler on a
 * background HandlerThread, which waits on SYNC_Playing until mPlayerStatus is PLAYER_IDLE, then
 * sets the path, seeks to any saved position and starts. onPrepared sets PLAYER_PREPARED and
 * starts a 200 ms polling loop on mUIHandler that refreshes times and progress; onCompletion and
 * onError return to PLAYER_IDLE, notify the waiter and stop the loop. onPause saves the position
 * so the next play resumes there.
 */
package com.raltetec.exerciseshelper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.view.VerticalSeekBar;

/**
 * 单个视频播放页面，使用简单的控制条控制播放状态和音量。
 */
public class SingleVideoPlayActivity extends BaseNoTitleBarActivity implements
		BVideoView.OnPreparedListener, BVideoView.OnCompletionListener,
		BVideoView.OnErrorListener, BVideoView.OnInfoListener,
		BVideoView.OnPlayingBufferCacheListener {
	private final String TAG = "VideoViewPlayingActivity";
	private static final String POWER_LOCK = "VideoViewPlayingActivity";
	private String AK = "YOUR_ACCESS_KEY";
	private String SK = "YOUR_SECRET_KEY";

	private String mVideoSource = null;

	private ImageButton mPlaybtn = null;
	private LinearLayout mController = null;
	private SeekBar mProgress = null;
	private TextView mDuration = null;
	private TextView mCurrPostion = null;
	/**
	 * Set in onPause only while prepared; EventHandler seeks to it on the next play and resets it
	 * to 0, so 0 means start from the beginning.
	 */
	private int mLastPos = 0;
	private AudioManager audioManager;
	private VerticalSeekBar sound_seekbar;

	/**
	 * PLAYER_IDLE lets EventHandler start a new playback; PLAYER_PREPARING is set just after
	 * start(), PLAYER_PREPARED when onPrepared fires.
	 */
	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
	}

	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
	private BVideoView mVV = null;
	/**
	 * Monitor on which EventHandler waits for PLAYER_IDLE, and which onCompletion and onError
	 * notify after setting it.
	 */
	private final Object SYNC_Playing = new Object();
	private PowerManager.WakeLock mWakeLock = null;
	private boolean mIsHwDecode = false;

	private HandlerThread mHandlerThread;
	private EventHandler mEventHandler;
	private final int EVENT_PLAY = 0;
	private final int UI_EVENT_UPDATE_CURRPOSITION = 1;
	private LinearLayout landSoundLl;
	private ImageButton back_ib;

	/**
	 * mEventHandler must exist before onResume posts EVENT_PLAY to it; its looper is quit in
	 * onDestroy.
	 */
	@Override
	protected void postInitUI() {
		// 创建事件线程
		mHandlerThread = new HandlerThread("event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mEventHandler = new EventHandler(mHandlerThread.getLooper());
	}

	@Override
	protected void initUI() {
		setContentView(R.layout.controllerplaying);

		// 获得唤醒锁
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, POWER_LOCK);

		mIsHwDecode = getIntent().getBooleanExtra("isHW", false);
		Uri uriPath = getIntent().getData();
		// A URI with a scheme, such as an http URL, is passed whole; one without a scheme is taken
		// as a file path. With no data, mVideoSource stays null.
		if (uriPath != null) {
			String scheme = uriPath.getScheme();
			if (scheme != null) {
				mVideoSource = uriPath.toString();
			} else {
				mVideoSource = uriPath.getPath();
			}
		}

		// 声音控制器
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mPlaybtn = (ImageButton) this.findViewById(R.id.play_btn);
		mController = (LinearLayout) this.findViewById(R.id.controlbar);
		mProgress = (SeekBar) this.findViewById(R.id.media_progress);
		mDuration = (TextView) this.findViewById(R.id.time_total);
		mCurrPostion = (TextView) this.findViewById(R.id.time_current);
		sound_seekbar = (VerticalSeekBar) findViewById(R.id.sound_seekbar);
		// One slider step equals one volume step of the music stream, from 0 to the stream's
		// maximum, starting at the current volume.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		sound_seekbar.setMax(maxVolume);
		sound_seekbar.setProgress(currentVolume);
		sound_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every change, including setProgress calls after a volume key, writes the volume
				// back; flags 0 shows no system volume panel.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
						0);
			}
		});
		landSoundLl = (LinearLayout) findViewById(R.id.land_sound_ll);
		back_ib = (ImageButton) findViewById(R.id.back_ib);
		back_ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		registerCallbackForControl();

		BVideoView.setAKSK(AK, SK);
		mVV = (BVideoView) this.findViewById(R.id.video_view);
		mVV.setOnPreparedListener(this);
		mVV.setOnCompletionListener(this);
		mVV.setOnErrorListener(this);
		mVV.setOnInfoListener(this);
		mVV.setOnPlayingBufferCacheListener(this);

		// Cache info shows while loading and is turned off in EventHandler just before start();
		// without the isHW extra, software decoding is used.
		mVV.showCacheInfo(true);
		// 0 为硬解码，1 为软解码
		mVV.setDecodeMode(mIsHwDecode ? 0 : 1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The key still goes to the default handling, which changes the volume; 100 ms later the
		// slider is set to the new value.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// 音量键调整后同步音量条
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					int volume = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					sound_seekbar.setProgress(volume);
				}
			}, 100);

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void registerCallbackForControl() {
		mPlaybtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon shows the action of the next tap: play while paused, pause while
				// playing.
				if (mVV.isPlaying()) {
					mPlaybtn.setImageResource(R.drawable.play_btn_style);
					mVV.pause();
				} else {
					mPlaybtn.setImageResource(R.drawable.pause_btn_style);
					mVV.resume();
				}
			}
		});

		SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateTextViewWithTimeFormat(mCurrPostion, progress);
			}

			// Polling stops during a drag so the 200 ms refresh does not pull the thumb back to
			// the playing position.
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// SeekBar开始滑动
				mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
			}

			// The seek happens only on release, in the same units as getCurrentPosition, and
			// polling restarts at once.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// SeekBar停止滑动
				int iseekPos = seekBar.getProgress();
				mVV.seekTo(iseekPos);
				Log.v(TAG, "seek to " + iseekPos);
				mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
			}
		};
		mProgress.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Each UI_EVENT_UPDATE_CURRPOSITION reschedules itself after 200 ms, so the loop runs until a
	 * drag, an error or completion removes the pending message.
	 */
	Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_EVENT_UPDATE_CURRPOSITION: {
				int currPosition = mVV.getCurrentPosition();
				int duration = mVV.getDuration();

				updateTextViewWithTimeFormat(mCurrPostion, currPosition);
				updateTextViewWithTimeFormat(mDuration, duration);

				mProgress.setMax(duration);
				mProgress.setProgress(currPosition);

				mUIHandler.sendEmptyMessageDelayed(
						UI_EVENT_UPDATE_CURRPOSITION, 200);
				break;
			}
			}
		}
	};

	/**
	 * Formats a count of seconds, adding hours only when non-zero: 3725 gives hh=1, mm=2, ss=5 and
	 * "01:02:05"; 125 gives "02:05".
	 */
	private void updateTextViewWithTimeFormat(TextView view, int second) {
		int hh = second / 3600;
		int mm = second % 3600 / 60;
		int ss = second % 60;
		String strTemp = null;
		if (0 != hh) {
			strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
		} else {
			strTemp = String.format("%02d:%02d", mm, ss);
		}
		view.setText(strTemp);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A position is saved only from a prepared player; after stopPlayback the next resume sets
		// the path again and seeks to mLastPos.
		if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
			mLastPos = mVV.getCurrentPosition();
			mVV.stopPlayback();
		}
		// 释放唤醒锁，onResume时重新获得
		if (null != mWakeLock && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		if (null != mWakeLock && (!mWakeLock.isHeld())) {
			mWakeLock.acquire();
		}
		// Starting goes to the event thread because it may block until the previous playback
		// reaches PLAYER_IDLE.
		mEventHandler.sendEmptyMessage(EVENT_PLAY);
	}

	private long mTouchTime;
	private boolean barShow = true;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){  
            mTouchTime = System.currentTimeMillis();  
        }else if(event.getAction() == MotionEvent.ACTION_UP){  
            // A press shorter than 400 ms counts as a tap and flips both bars; longer presses do
            // nothing, and every touch event is consumed.
            if((System.currentTimeMillis() - mTouchTime) < 400){  
            	updateControlBar(!barShow);
            } 
        }   
        return true; 
	}

	public void updateControlBar(boolean show) {
		if (show) {
			landSoundLl.setVisibility(View.VISIBLE);
			mController.setVisibility(View.VISIBLE);
		} else {
			landSoundLl.setVisibility(View.INVISIBLE);
			mController.setVisibility(View.INVISIBLE);
		}
		barShow = show;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any message still queued, such as a pending EVENT_PLAY.
		mHandlerThread.quit();
	}

	@Override
	public boolean onInfo(int what, int extra) {
		switch (what) {
		default:
			break;
		}
		return true;
	}

	@Override
	public void onPlayingBufferCache(int percent) {
		// percent 为 0～100
	}

	@Override
	public boolean onError(int what, int extra) {
		Log.v(TAG, "onError");
		// The status change and notify happen under the lock EventHandler waits on, so a pending
		// play request wakes and proceeds.
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
		return true;
	}

	@Override
	public void onCompletion() {
		Log.v(TAG, "onCompletion");
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
	}

	@Override
	public void onPrepared() {
		Log.v(TAG, "onPrepared");
		mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
		// 开启定时器，准备好之后循环获取当前位置
		mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
	}

	class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on mHandlerThread, so the wait blocks only that thread; the while loop rechecks
			// the status after each wake-up, and on interruption it logs and goes on to start
			// playback.
			case EVENT_PLAY:
				// 如果已经播放了，等待上一次播放结束
				if (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
					synchronized (SYNC_Playing) {
						try {
							while (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE)
								SYNC_Playing.wait();
							Log.v(TAG, "wait player status to idle");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				mVV.setVideoPath(mVideoSource);
				if (mLastPos > 0) {
					mVV.seekTo(mLastPos);
					mLastPos = 0;
				}

				mVV.showCacheInfo(false);
				mVV.start();
				// PREPARING is set after start(), so onPause saves no position until onPrepared
				// has fired.
				mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
				break;
			default:
				break;
			}
		}
	}

}
