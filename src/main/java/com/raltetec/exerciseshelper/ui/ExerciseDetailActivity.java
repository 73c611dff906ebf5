/*
 * Shows one exercise loaded from the server: its question text, pictures, extension views,
 * optional question audio with a circular progress wheel, a video thumbnail and an answer section
 * that is opened on request, plus a right-hand sliding directory. preInitUI reads the intent
 * extras, initUI inflates and wires the views and creates the MediaPlayer, and postInitUI sends
 * the detail request and fills the directory. Once the detail request succeeds it sets
 * exerciseDetail, which the fill code and the click handlers read from then on. Opening the answer
 * goes through a login check, an optional ChargeDialog whose onCharge callback places the order,
 * then getAnswerUrl and showAnswer. Background threads hand all view work back through handler.
 */
package com.raltetec.exerciseshelper.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.ExerciseDetail;
import com.raltetec.exerciseshelper.bean.User;
import com.raltetec.exerciseshelper.data.DataCenter;
import com.raltetec.exerciseshelper.dialog.ChargeDialog;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseDirectoryAdapter;
import com.raltetec.exerciseshelper.ui.helper.ExerciseHelper;
import com.raltetec.exerciseshelper.ui.listener.MyImageShowSrcListener;
import com.raltetec.exerciseshelper.view.ProgressWheel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.app.slidingmenu.lib.SlidingMenu;
import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;

/**
 * 习题的详情界面
 */
@SuppressLint("NewApi")
public class ExerciseDetailActivity extends BaseSlidingActivity implements
		ChargeDialog.OnChargeListener {

	/** 上个界面传递的参数 */
	private long exerciseId;
	/** 上个界面传递的参数 */
	private long exerciseType;

	/**
	 * Set only in the success branch of getDataFromServer, before the views are filled and the
	 * content is revealed. onCharge later updates order_flag on it, and getAnswerUrl updates the
	 * answer fields.
	 */
	private ExerciseDetail exerciseDetail;
	/**
	 * Created in initMenuView. fillDirectory gives it a list only for non-single exercises of type
	 * 1.
	 */
	private ExerciseDirectoryAdapter directoryAdapter;
	/** 图片显示选项 */
	private DisplayImageOptions.Builder builder;

	/** 收藏指示标签 */
	private ImageButton collectionIb;
	/** 右上角的按钮 */
	private ImageButton rightIb;

	/** 习题列表 */
	private ListView directoryLv;
	/** 自定义的actionbar */
	private View actionBarCustomView;
	/** 视频的容器 */
	private LinearLayout video_ll;

	/** 无解析时的文字说明 */
	private TextView resolve_none_tv;
	/** 问题的标题 */
	private TextView topic_stem_tv;
	/** 问题的附图 */
	private LinearLayout topic_stem_images_ll;
	/** 问题的拓展内容 */
	private LinearLayout topic_stem_extends_ll;

	/** 答案的控制组件 */
	private LinearLayout topic_resolve_control_ll;
	/** 音频播放进度 */
	private ProgressWheel progressWheel;
	/** 音频播放的组件容器 */
	private RelativeLayout audio_play_rl;
	/** 音频播放的组件 */
	private ImageButton audio_play_btn;
	/** 答案的图片 */
	private ImageView mAnswerImage;
	/** 图片答案的容器 */
	private RelativeLayout topic_answer_image_ll;
	/** 文字答案的组件 */
	private TextView topic_answer_tv;
	/** 答案的容器 */
	private LinearLayout mViewAnswers;
	/** 控制查看答案的按钮 */
	private ImageButton topic_resolve_ib;
	/** 文字答案 */
	private TextView mAnswerTxt;
	/** 图片加载的圆圈组件 */
	private ProgressBar mAnswerProgressBar;
	/** 单个习题指示标志 */
	private boolean isSingleExercise;

	/** 视频显示组件 */
	private ImageView video_iv;
	/** 视频播放图标 */
	private ImageView mImageVideoPlay;

	/**
	 * Started by fillContentViewByData when the exercise has audio. It prepares the audio, then
	 * loops every 100 ms posting progress updates until onDestroy sets mMediaPlayer to null.
	 */
	Thread thread;

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Missing extras fall back to id 0 and type 2. With type 2, fillDirectory hides the
		// directory button.
		exerciseId = getIntent().getLongExtra("id", 0l);
		exerciseType = getIntent().getLongExtra("type", 2);
		isSingleExercise = getIntent().getBooleanExtra("isSingleExercise",
				false);
	}

	@Override
	@SuppressLint("NewApi")
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_exercise_detail);
		setBehindContentView(R.layout.menu_exercise_section);

		// The order matters: views must be looked up before bindEvent attaches listeners to them,
		// and rightIb must be found here before fillDirectory changes its visibility in
		// postInitUI.
		initActionBar();
		initContentView();
		bindEvent();
		initMenuView();
		initMediaPlayer();
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		// 获取数据
		getDataFromServer();
		// 填充侧拉列表数据
		fillDirectory();

		// The detail request above only fills views in its response callback, which runs after
		// this method returns. By then builder is ready for fillContentViewByData to call
		// builder.build().
		builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.banner_default);
		builder.showStubImage(R.drawable.banner_default);
	}

	/**
	 * 填充目录数据
	 */
	private void fillDirectory() {
		// The directory button shows only for type 1 outside single mode. For example,
		// isSingleExercise true with type 1 still hides it.
		if (isSingleExercise) {
			rightIb.setVisibility(View.GONE);
		} else if (exerciseType == 1) {
			directoryAdapter.setList(DataCenter.getDirectoryList());
			rightIb.setVisibility(View.VISIBLE);
		} else {
			rightIb.setVisibility(View.GONE);
		}
	}

	/**
	 * 从服务器获取数据
	 */
	private void getDataFromServer() {
		RequestParams params = new RequestParams();
		params.put("exercises_id", exerciseId);
		params.put("exercises_types", exerciseType);
		showProgressView();
		NetworkClient.postApi("/book/getExercisesTitleByExercisesId", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						// Success is decided by a "state_code" header equal to "0", not by the
						// HTTP status. A 200 response without that header, or with any other
						// value, falls through to showFailureView.
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equals("state_code")) {
									if (StringUtil.isEquals(
											headers[i].getValue(), "0")) {
										// The whole body is parsed into ExerciseDetail. Views are
										// filled before showSlidingContent reveals them.
										exerciseDetail = JSONUtils.fromJson(
												object.toString(),
												ExerciseDetail.class);
										fillContentViewByData();
										showSlidingContent();
										return;
									}
								}
							}
						}
						showFailureView();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						showFailureView();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						showFailureView();
					}

				});
	}

	@Override
	protected void onFailureRefresh() {
		super.onFailureRefresh();
		// Retrying from the failure view sends the same request again with the same id and type.
		getDataFromServer();
	}

	/**
	 * 初始化界面右侧的菜单列表
	 */
	private void initMenuView() {
		// directory_lv is also looked up in initContentView. Both lookups return the same list,
		// and this one adds the selector and adapter.
		directoryLv = (ListView) findViewById(R.id.directory_lv);
		directoryLv.setSelector(R.drawable.listview_selector);
		directoryAdapter = new ExerciseDirectoryAdapter(this);
		directoryLv.setAdapter(directoryAdapter);
	}

	/**
	 * 初始化界面
	 */
	private void initContentView() {

		video_ll = (LinearLayout) findViewById(R.id.video_ll);
		directoryLv = (ListView) findViewById(R.id.directory_lv);

		topic_resolve_control_ll = (LinearLayout) findViewById(R.id.topic_resolve_control_ll);
		topic_stem_extends_ll = (LinearLayout) findViewById(R.id.topic_stem_extends_ll);

		mAnswerImage = (ImageView) findViewById(R.id.image_answer);
		topic_answer_image_ll = (RelativeLayout) findViewById(R.id.topic_answer_image_ll);
		progressWheel = (ProgressWheel) findViewById(R.id.audio_progress_bar);
		audio_play_rl = (RelativeLayout) findViewById(R.id.audio_play_rl);
		audio_play_btn = (ImageButton) findViewById(R.id.audio_play_btn);
		topic_stem_tv = (TextView) findViewById(R.id.topic_stem_tv);
		topic_stem_images_ll = (LinearLayout) findViewById(R.id.topic_stem_images_ll);

		topic_answer_tv = (TextView) findViewById(R.id.topic_answer_tv);
		mViewAnswers = (LinearLayout) findViewById(R.id.view_answers);
		topic_resolve_ib = (ImageButton) findViewById(R.id.topic_resolve_ib);

		resolve_none_tv = (TextView) findViewById(R.id.resolve_none_tv);

		mAnswerTxt = (TextView) findViewById(R.id.txt_answer);

		mAnswerProgressBar = (ProgressBar) findViewById(R.id.pbg);
		// 视频
		video_iv = (ImageView) findViewById(R.id.video_iv);
		mImageVideoPlay = (ImageView) findViewById(R.id.img_video_play);

	}

	private void bindEvent() {
		// Taps do nothing unless have_keys is "1". An open panel is closed. After the first
		// successful showAnswer, init is true and the panel is simply shown again. Before that,
		// the tap goes through the login, charge and fetch path.
		topic_resolve_control_ll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (StringUtil.isEquals(exerciseDetail.getHave_keys(), "1")) {
					// 判断是否已经展开
					if (mViewAnswers.getVisibility() == View.VISIBLE) {
						hideAnswer();
						topic_resolve_ib
								.setBackgroundResource(R.drawable.ic_xiti_expand);
					} else {

						topic_resolve_ib
								.setBackgroundResource(R.drawable.ic_xiti_unexpand);
						// 判断是否已经初始化，如果初始化了一次，以后不用实例化
						if (init) {
							showAnswer();
						} else {

							// 判断是否是登陆用户,如果是非登陆用户
							if (!UserManager.getInstance().isLogin()) {
								// The panel stays closed while the login screen is open. init is
								// still false, so the next tap runs all the checks again.
								Intent intent = new Intent(
										ExerciseDetailActivity.this,
										LoginActivity.class);
								startActivityForResult(intent, 1);
								Toast.makeText(ExerciseDetailActivity.this,
										R.string.please_pre_login,
										Toast.LENGTH_SHORT).show();
							}
							// 是登陆用户，查看是否全局收费标识是否开启
							else if (GlobalVars.IS_CHARGE_FLAG) {
								// The dialog appears only when the global flag is on, charge_flag
								// is "1" and order_flag is not "1". For example, charge_flag "1"
								// with order_flag "0" opens it. This activity is the dialog's
								// listener, so confirming calls onCharge.
								if (StringUtil.isEquals(
										exerciseDetail.getCharge_flag(), "1")
										&& !StringUtil.isEquals(
												exerciseDetail.getOrder_flag(),
												"1")) {
									ChargeDialog dialog = new ChargeDialog(
											ExerciseDetailActivity.this,
											ExerciseDetailActivity.this,
											exerciseDetail.getTitle(),
											exerciseDetail.getPriceInt(), "习题");
									dialog.show();
								} else {
									getAnswerUrl();
								}
							} else {
								getAnswerUrl();
							}
						}
					}
				}
			}
		});
		
		directoryLv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns the tapped directory position to the caller with RESULT_OK and closes
				// this screen, leaving the caller to open that entry.
				Intent intent = new Intent();
				intent.putExtra("position", position);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		video_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExerciseDetailActivity.this,
						VideoPlayingActivity.class);
				// The video's id and album id go to the player under the keys "id" and "type".
				intent.putExtra("id", exerciseDetail.getVideo_id());
				intent.putExtra("type", exerciseDetail.getAlbum_id());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Setting the field to null is what ends the audio progress thread's loop.
		// progressWheelrunnable also checks for null before using the player.
		mMediaPlayer.release();
		mMediaPlayer = null;
		super.onDestroy();
	}

	/**
	 * 初始化MediaPlayer
	 */
	private void initMediaPlayer() {
		// One player serves the whole activity. resetAudio reuses it after each playback ends
		// instead of creating a new one.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	MediaPlayer mMediaPlayer = null;

	/**
	 * 播放音频
	 */
	private void startAudio() {
		// The button's selected state mirrors play versus pause for its drawable. pauseAudio and
		// resetAudio clear it.
		audio_play_btn.setSelected(true);
		mMediaPlayer.start();
	}

	/**
	 * 暂停音频
	 */
	private void pauseAudio() {
		audio_play_btn.setSelected(false);
		mMediaPlayer.pause();
	}

	/**
	 * 重置音频，停止播放
	 */
	private void resetAudio() {
		audio_play_btn.setSelected(false);
		// Called on completion. It sets the wheel back to zero and prepares the same title_wav
		// again, so the next tap on play starts from the beginning. Exceptions are only logged.
		progressWheel.resetCount();
		try {
			mMediaPlayer.reset(); // 播放完成后须先回到初始状态才能重新设置音频
			mMediaPlayer.setDataSource(exerciseDetail.getTitle_wav());
			mMediaPlayer.prepare(); // 进行缓冲
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 播放事件的监听
	 */
	View.OnClickListener playOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The toggle decides between pause and start from the player's live state, not from
			// the button's selected flag.
			if (mMediaPlayer.isPlaying()) {
				pauseAudio();
			} else {
				startAudio();
			}
		}
	};

	/**
	 * 更新音频播放的进度
	 */
	Runnable progressWheelrunnable = new Runnable() {

		@Override
		public void run() {
			// The current position becomes degrees of the wheel. For example, 15000 ms into a
			// 60000 ms clip gives 0.25 × 360 = 90. Multiplying by 1.0 first forces floating-point
			// math, because integer division would give 0 until the end.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				// 音频的时间
				int totalTime = mMediaPlayer.getDuration();
				// 音频的现在播放的位置
				int currentPosition = mMediaPlayer.getCurrentPosition();
				// 根据位置调整角度
				progressWheel.setProgress((int) (1.0 * currentPosition
						/ totalTime * 360));

			}
		}
	};
	/** 该界面初始化标识 */
	private boolean init = false;

	/**
	 * 利用服务器返回的数据填充界面内容
	 */
	private void fillContentViewByData() {

		// 判断是否含有解析
		if (!StringUtil.isEquals(exerciseDetail.getHave_keys(), "1")) {
			// Without have_keys "1", the expand button is hidden and the no-resolve text is shown.
			// The answer click handler also ignores taps in that case.
			topic_resolve_ib.setVisibility(View.GONE);
			resolve_none_tv.setVisibility(View.VISIBLE);
		}

		// The toggle starts from the server's is_favorite value. The collection handler then flips
		// it on tap.
		if (StringUtil.isEquals(exerciseDetail.getIs_favorite(), "1")) {
			collectionIb.setSelected(true);
		} else {
			collectionIb.setSelected(false);
		}

		// 填充音频的playbutton
		if (StringUtil.isEmpty(exerciseDetail.getTitle_wav()))// 没有
		{
			// With no audio URL, the whole audio block is hidden and no listeners or background
			// thread are set up.
			audio_play_rl.setVisibility(View.GONE);
		} else// 有音频
		{
			// Copies the container's press state onto the inner button for visual feedback.
			// Returning false lets the click listener still receive the tap.
			audio_play_rl.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						audio_play_btn.setPressed(false);
						break;

					default:
						audio_play_btn.setPressed(true);
						break;
					}
					return false;
				}
			});
			try {
				// Click listeners are attached only once the player is prepared, so taps before
				// the audio is ready do nothing.
				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								audio_play_rl
										.setOnClickListener(playOnClickListener);
								audio_play_btn
										.setOnClickListener(playOnClickListener);
							}
						});

				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								resetAudio();
							}
						});
				// prepare blocks while the audio is fetched, so it runs off the UI thread. A
				// failure shows a toast through handler, and the progress loop below starts either
				// way.
				thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							mMediaPlayer.setDataSource(exerciseDetail
									.getTitle_wav());
							mMediaPlayer.prepare();
						} catch (Exception e) {
							e.printStackTrace();
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(ExerciseDetailActivity.this,
											"音频获取失败", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
						while (true) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The loop's only exit is onDestroy nulling the player. While paused
							// or stopped, each posted update finds the player not playing and
							// changes nothing.
							if (mMediaPlayer == null) {
								return;
							}

							handler.post(progressWheelrunnable);
						}
					}
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// The stem text is built by ExerciseHelper.getTitle from the title and the question type.
		topic_stem_tv.setText(ExerciseHelper.getTitle(exerciseDetail.getTitle(),
				exerciseDetail.getQuestion_types()));

		// 填充习题的图片
		if (!StringUtil.isEmpty(exerciseDetail.getTitle_pic())) {
			// This ImageView is added to the stem container right away, before its picture loads.
			// FIT_XY is applied only once loading completes.
			final ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			params.gravity = Gravity.CENTER_HORIZONTAL;
			final String url = exerciseDetail.getTitle_pic();

			ImageLoader
					.getInstance()
					.loadImage(
							url,
							new MyImageShowSrcListener(builder.build(), url,
									imageView, GlobalVars.screenWidth, true) {

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view,
											loadedImage);
									// 调整大小
									imageView
											.setScaleType(ScaleType.FIT_XY);
								}

							}

					);

			topic_stem_images_ll.setVisibility(View.VISIBLE);
			topic_stem_images_ll.addView(imageView, params);
		}

		// ExerciseHelper fills topic_stem_extends_ll from the same detail object.
		ExerciseHelper.fillExtendView(this, exerciseDetail,
				topic_stem_extends_ll);

		// 填充习题的答案
		String strAnswer = ExerciseHelper.getAnswer(exerciseDetail);

		// The text answer from ExerciseHelper.getAnswer shows only when non-empty.
		if (TextUtils.isEmpty(strAnswer)) {
			topic_answer_tv.setVisibility(View.GONE);
		} else {
			topic_answer_tv.setVisibility(View.VISIBLE);
			topic_answer_tv.setText(strAnswer);
		}

		// 判断是否含有答案图片
		if (!StringUtil.isEmpty(exerciseDetail.getAnswer_pic())) {
			// Unlike the stem picture, this ImageView joins its container only after the picture
			// finishes loading, centered in the RelativeLayout.
			topic_answer_image_ll.setVisibility(View.VISIBLE);

			final ImageView imageView = new ImageView(this);

			final String url = exerciseDetail.getAnswer_pic();

			ImageLoader
					.getInstance()
					.loadImage(
							url,
							new MyImageShowSrcListener(builder.build(), url,
									imageView, GlobalVars.screenWidth, true) {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view,
											loadedImage);
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											ViewGroup.LayoutParams.WRAP_CONTENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);
									params.addRule(RelativeLayout.CENTER_IN_PARENT);
									topic_answer_image_ll.addView(imageView,
											params);
									getImageView().setScaleType(
											ScaleType.FIT_XY);
								}
							});
		} else {
			topic_answer_image_ll.setVisibility(View.GONE);
		}

		// The play icon appears only after the video thumbnail loads. With no thumbnail URL, the
		// whole video block is hidden.
		String videoUrl = exerciseDetail.getVideo_picture();
		if (!StringUtil.isEmpty(videoUrl)) {
			ImageLoader
					.getInstance()
					.loadImage(
							videoUrl,
							new MyImageShowSrcListener(builder.build(),
									videoUrl, video_iv,
									GlobalVars.video_width) {

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view,
											loadedImage);
									mImageVideoPlay
											.setVisibility(View.VISIBLE);
								}

							}

					);

		}

		else {
			video_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化Actionbar
	 */
	protected void initActionBar() {

		this.actionBarCustomView = findViewById(R.id.actionbar_custom);
		this.collectionIb = (ImageButton) findViewById(R.id.collection_ib);
		this.rightIb = (ImageButton) findViewById(R.id.right_ib);
		// A tap anywhere on the custom action bar closes the screen.
		actionBarCustomView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		collectionIb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored until the detail has loaded, because collectExercise needs its
				// subject_id.
				if (exerciseDetail == null) {
					return;
				}

				if (checkIsLogin()) {
					if (!collectionIb.isSelected()) {
						collectExercise();
					} else {
						uncollectExercise();
					}
					// The toggle flips at once. The request callbacks then overwrite it with the
					// outcome: success keeps the new state, failure restores the old one. For
					// example, unselected → tap → selected, and a failed favorite request sets it
					// back to unselected.
					collectionIb.setSelected(!collectionIb.isSelected());
				}
			}
		});

		rightIb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the sliding menu, which initSliding places on the right.
				if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showContent();
				} else {
					getSlidingMenu().showSecondaryMenu();
				}
			}
		});

	}

	/**
	 * 收藏习题
	 */
	protected void collectExercise() {
		showProgressDialog("收藏习题");
		RequestParams params = new RequestParams();
		// The favorite request sends the exercise id and the detail's subject_id.
		params.put("exercise_id", exerciseId);
		params.put("subject_id", exerciseDetail.getSubject_id());
		NetworkClient.postApi("/favorite/favoriteExercises", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						dismissProgressDialog();
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equals("state_code")) {
									if (StringUtil.isEquals(
											headers[i].getValue(), "0")) {
										collectionIb.setSelected(true);
										Toast.makeText(
												ExerciseDetailActivity.this,
												"收藏成功", Toast.LENGTH_SHORT)
												.show();
										return;
									}
								}
							}
						}
						collectionIb.setSelected(false);
						Toast.makeText(ExerciseDetailActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						dismissProgressDialog();
						collectionIb.setSelected(false);
						Toast.makeText(ExerciseDetailActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						dismissProgressDialog();
						collectionIb.setSelected(false);
						Toast.makeText(ExerciseDetailActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	private void uncollectExercise() {
		showProgressDialog("取消收藏");
		RequestParams params = new RequestParams();
		// Removal sends this exercise's id as favorite_ids.
		params.put("favorite_ids", exerciseId);
		NetworkClient.postApi("/favorite/favoriteBatchDelete", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						dismissProgressDialog();
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equals("state_code")) {
									if (StringUtil.isEquals(
											headers[i].getValue(), "0")) {
										collectionIb.setSelected(false);
										Toast.makeText(
												ExerciseDetailActivity.this,
												"取消成功", Toast.LENGTH_SHORT)
												.show();
										return;
									}
								}
							}
						}
						collectionIb.setSelected(true);
						Toast.makeText(ExerciseDetailActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						collectionIb.setSelected(true);
						dismissProgressDialog();
						Toast.makeText(ExerciseDetailActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						collectionIb.setSelected(true);
						dismissProgressDialog();
						Toast.makeText(ExerciseDetailActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();

					}

				});
	}

	@Override
	protected void initSliding() {
		super.initSliding();
		SlidingMenu menu = getSlidingMenu();
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// RIGHT mode places the directory menu on the right side that rightIb opens.
		menu.setMode(SlidingMenu.RIGHT);
		setSlidingActionBarEnabled(true);
	}

	@Override
	public void onCharge() {
		// The ChargeDialog built in the answer click handler calls this. It orders the exercise at
		// getPriceInt for the logged-in user, then fetches the answer on success.
		showProgressDialog("正在订购...");
		RequestParams params = new RequestParams();
		params.put("user_name", UserManager.getInstance().getUser()
				.getUser_name());
		params.put("price", exerciseDetail.getPriceInt());
		params.put("order_way", "1");
		params.put("order_type", "1");
		params.put("pay_way", "1");
		params.put("associate_id", exerciseId);
		params.put("state", "1");

		NetworkClient.postApi("pay/order", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						dismissProgressDialog();
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equals("state_code")) {
									if (StringUtil.isEquals(
											headers[i].getValue(), "0")) {
										// Marks the exercise as ordered locally, so the charge
										// condition in the answer click handler no longer holds.
										exerciseDetail.setOrder_flag("1");
										Toast.makeText(
												ExerciseDetailActivity.this,
												R.string.success,
												Toast.LENGTH_SHORT).show();
										// 更新数据
										User UserInfo = UserManager
												.getInstance().getUser();
										// The cached balance is reduced locally instead of being
										// reloaded. For example, a balance of 100 and a price of
										// 30 leaves 70.
										UserInfo.setBalance(UserInfo
												.getBalance()
												- exerciseDetail.getPriceInt());

										// 订购成功后获取答案
										getAnswerUrl();
										return;
									}
								}
							}
						}
						// A response without state_code "0" closes the progress dialog with no
						// toast.
						dismissProgressDialog();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						dismissProgressDialog();
						Toast.makeText(ExerciseDetailActivity.this,
								R.string.failure, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						dismissProgressDialog();
						Toast.makeText(ExerciseDetailActivity.this,
								R.string.failure, Toast.LENGTH_SHORT).show();
					}

				});
	}

	private void getAnswerUrl() {
		// The answer container is made visible before the request is sent. A response without
		// state_code "0" leaves it open with nothing filled in.
		mViewAnswers.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("exercises_id", exerciseId);
		NetworkClient.postApi("/book/getExercisesAnswerByExercisesId", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equals("state_code")) {
									if (StringUtil.isEquals(
											headers[i].getValue(), "0")) {
										try {
											// getString throws JSONException when a key is
											// missing, and that case shows the error text instead
											// of the answer.
											String answer_keys = object
													.getString("answer_keys");
											String answer_keys_pic = object
													.getString("answer_keys_pic");
											exerciseDetail
													.setAnswer_keys(answer_keys);
											// Android's JSONObject.getString returns the text
											// "null" for a JSON null value. Skipping that text
											// keeps it from being used as an image URL.
											if (!StringUtil.isEquals(
													answer_keys_pic, "null")) {
												exerciseDetail
														.setAnswer_keys_pic(answer_keys_pic);
											}
											showAnswer();
										} catch (JSONException e) {
											e.printStackTrace();
											mAnswerTxt.setText("出错了");
											mAnswerTxt.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						mAnswerProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						mAnswerProgressBar.setVisibility(View.GONE);
					}

				});
	}

	protected byte[] readdata(HttpURLConnection m_client, DataInputStream m_is)
			throws Exception {
		// Reads the whole stream into memory. The first three bytes are read as a possible BOM and
		// kept only if they differ from it.
		String sMax = m_client.getHeaderField("content-length");
		int Max = 0;
		if ((sMax != null) && (!sMax.equals("")))
			Max = Integer.parseInt(sMax);
		int pos = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int len;
			int message_len = 4096;
			int total = 0;
			// 跳过UTF-8的BOM
			byte[] bom = new byte[3];
			m_is.read(bom);
			if (!((bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF))
				baos.write(bom);

			byte[] buffer = new byte[message_len];

			// Each read is copied to baos at once. The buffer only limits how much one read may
			// take, and the loop ends when read returns -1. Both streams are closed in the finally
			// block, even on an exception.
			while ((len = m_is.read(buffer, pos, message_len - pos)) >= 0) {
				baos.write(buffer, pos, len);
				pos += len;
				total += len;
				// Once the buffer offset reaches its end it wraps to 0. For example, reads of 4000
				// then 96 bytes bring pos to 4096, then back to 0. The bytes were already copied,
				// so nothing is lost.
				if (pos >= message_len)
					pos = 0;
			}
			byte[] result = baos.toByteArray();

			return result;
		} finally {
			baos.close();
			m_is.close();
		}
	}

	/**
	 * Drives the answer image area: the spinner shows during the load, the bitmap replaces it on
	 * success, and the error text replaces it on failure. A cancelled load changes nothing.
	 */
	private class MyLoadListener implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {

			mAnswerImage.setVisibility(View.GONE);
			mAnswerProgressBar.setVisibility(View.VISIBLE);
			mViewAnswers.setVisibility(View.VISIBLE);

		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

			mAnswerProgressBar.setVisibility(View.GONE);
			mAnswerImage.setVisibility(View.GONE);
			mAnswerTxt.setText("出错了");
			mAnswerTxt.setVisibility(View.VISIBLE);
			mViewAnswers.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			mAnswerImage.setImageBitmap(loadedImage);
			mAnswerImage.setVisibility(View.VISIBLE);

			mAnswerProgressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}

	}

	/**
	 * 显示答案
	 */
	private void showAnswer() {

		// 是否已加载过答案
		if (!init) {
			// Only the first call starts the loads. Later calls just show the container again, so
			// the answer is fetched once per screen.
			init = true;

			// 判断是否含有文字答案
			final String answerUrl = exerciseDetail.getAnswer_keys();
			// answer_keys is used as the URL of an HTML page. Its body text is fetched off the UI
			// thread and shown as plain text.
			if (TextUtils.isEmpty(answerUrl)) {
				mAnswerTxt.setVisibility(View.GONE);
			} else {
				// 网络读取不能在界面线程进行：在后台线程读取，读完后在界面线程显示
				new Thread(new Runnable() {

					@Override
					public void run() {
						String html = null;
						HttpURLConnection m_client = null;
						try {
							URL url = new URL(answerUrl);
							m_client = (HttpURLConnection) url
									.openConnection();
							m_client.setRequestMethod("GET");
							DataInputStream m_is = new DataInputStream(
									m_client.getInputStream());

							// 读取数据
							byte[] data = readdata(m_client, m_is);
							html = new String(data, "utf-8");
							// Keeps the text between "<body>" and the last "</body>". For example,
							// "<html><body>Ans</body></html>" becomes "Ans". Without "</body>",
							// lastIndexOf gives -1, substring throws, and the catch turns it into
							// the error text.
							int startIndex = html.indexOf("<body>") + "<body>".length();
							html = html.substring(startIndex);
							int endIndex = html.lastIndexOf("</body>");
							html = html.substring(0, endIndex);
							System.out.println(html);
						} catch (Exception e) {
							e.printStackTrace();
							html = null;
						} finally {
							if (m_client != null) {
								m_client.disconnect();
							}
						}
						final String answer = html;
						handler.post(new Runnable() {
							public void run() {
								// 显示答案
								if (answer == null) {
									mAnswerTxt.setText("出错了");
									mAnswerTxt.setVisibility(View.VISIBLE);
								} else if (!TextUtils.isEmpty(answer)) {
									mAnswerTxt.setVisibility(View.VISIBLE);
									mAnswerTxt.setText(answer);
								} else {
									mAnswerTxt.setVisibility(View.GONE);
								}
							}
						});
					}
				}).start();
			}

			// 判断是否含有以图片形式显示的答案
			String answerImage = exerciseDetail.getAnswer_keys_pic();

			if (TextUtils.isEmpty(answerImage)) {
				mAnswerImage.setVisibility(View.GONE);
				mAnswerProgressBar.setVisibility(View.GONE);
			} else {
				ImageLoader.getInstance().loadImage(
						exerciseDetail.getAnswer_keys_pic(),
						new MyLoadListener());
			}

		} else {
			mViewAnswers.setVisibility(View.VISIBLE);
		}

		// Scrolls down by the measured heights of whichever answer parts are visible, so the
		// opened answer moves into view. For example, visible text 120 px high with the image
		// hidden scrolls by 120.
		int delta = 0;
		if (mAnswerTxt.getVisibility() == View.VISIBLE) {
			delta += mAnswerTxt.getMeasuredHeight();
		}
		if (mAnswerImage.getVisibility() == View.VISIBLE) {
			delta += mAnswerImage.getMeasuredHeight();
		}
		// 滚动以显示答案
		ScrollView scrollView = (ScrollView) content_view;
		scrollView.scrollBy(0, delta);

	}

	private void hideAnswer() {
		mViewAnswers.setVisibility(View.GONE);
	}

	/**
	 * 检查是否已经登陆，未登陆时跳转到登陆界面
	 */
	private boolean checkIsLogin() {
		// When not logged in, opens the login screen with request code 1 and returns false. The
		// collection toggle uses this before changing anything.
		boolean loggedIn = true;
		if (!UserManager.getInstance().isLogin()) {
			Intent intent = new Intent(ExerciseDetailActivity.this,
					LoginActivity.class);
			startActivityForResult(intent, 1);
			Toast.makeText(ExerciseDetailActivity.this,
					R.string.please_pre_login, Toast.LENGTH_SHORT).show();
			loggedIn = false;
		}
		return loggedIn;
	}
}
