/*
 * Plays the videos of one album in a BVideoView. In portrait the player sits in a 16:9 box above
 * an introduction panel and a video list; in landscape it fills the screen and has its own
 * controls. On start the album's video list and description are fetched, and the list reply
 * selects the video named by the "id" extra, or the first one. Play and download pass the same
 * gates: a login screen, a ChargeDialog for charged items not yet ordered (confirmed through
 * onCharge), and, when the item has no URL, a two-step lookup that repeats the action once the URL
 * resolves. mUIHandler polls the player to drive both seek bars and the time labels. The shared
 * handler auto-hides the control bars and retries failed playback.
 */
package com.raltetec.exerciseshelper.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.core.BVideoView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.User;
import com.raltetec.exerciseshelper.bean.VideoDownload;
import com.raltetec.exerciseshelper.bean.VideoItem;
import com.raltetec.exerciseshelper.dialog.ChargeDialog;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.manager.VideoDownloadManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.VideoPlayAdapter;
import com.raltetec.exerciseshelper.ui.listener.MyImageBackGroundListener;
import com.raltetec.exerciseshelper.util.FengHuangVideoUrlUtil;
import com.raltetec.exerciseshelper.util.TaskUtil;
import com.raltetec.exerciseshelper.view.RefreshListView;
import com.raltetec.exerciseshelper.view.VerticalSeekBar;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;

public class VideoPlayingActivity extends BaseNoTitleBarActivity implements
        BVideoView.OnPreparedListener, BVideoView.OnCompletionListener,
        BVideoView.OnErrorListener, BVideoView.OnInfoListener,
        BVideoView.OnPlayingBufferCacheListener, AdapterView.OnItemClickListener,
		RefreshListView.OnDownRefreshListener, ChargeDialog.OnChargeListener {
    /**
     * Used here only through TAG, as the tag for this activity's log lines.
     */
    private static final String POWER_LOCK = "VideoViewPlayingActivity";
    private final String TAG = POWER_LOCK;
    private BVideoView mVV = null;
    private LinearLayout mLandController = null;//全屏视频播放控制区域
    private RelativeLayout mController = null;//视频播放上方的视频名称控制区域
    private SeekBar landProgress = null;//全屏播放控制中的进度
    private TextView mDuration = null;//全键播放控制中的总长度
    private TextView mCurrPostion = null;//全键播放控制中的当前长度位置
    private ImageButton landPlayIb = null;//全键播放控制中控制播放或暂停按钮
    private ImageButton landPreIb = null;//全键播放控制中播放上一个
    private ImageButton landNextIb = null;//全键播放控制中播放下一个
    private LinearLayout mLandHeaderController = null;//播放全屏时显示的头栏
    private SeekBar portProgress = null;//视频窗口下播放控制条的进度
    private RelativeLayout mPortController = null;//视频窗口播放控制条的容器布局定义在窗口下方
    private ImageButton mPlaybtn = null;//当前下的播放按钮
    private ImageButton downloadIb;//当前下的下载按钮

    private ImageButton bigscreenIb;

    /**
     * True while the landscape layout is in force. The orientation listener sets it before it
     * requests landscape, and onConfigurationChanged sets it again from the new configuration.
     */
    private boolean isLand=false;//是否是横屏
    /**
     * Set when the user leaves landscape with the back button or back key. While it is set,
     * sideways sensor readings do not rotate the screen again until the device has been held near
     * upright.
     */
    private boolean isFirstLandToPortrait=false;
    private int mLastPos = 0;//上一次播放器播放的位置

    /**
     * Read from the "type" extra and sent as album_id with both the list request and the
     * description request.
     */
    private long album_id = 0;
    /**
     * Video to select when the list arrives. Zero means the reply replaces the adapter's list and
     * the first video is selected.
     */
    private long video_id = 0;

    private PowerManager.WakeLock mWakeLock = null;

    private VerticalSeekBar sound_seekbar;
    private final int EVENT_PLAY = 0;
    private final int UI_EVENT_UPDATE_CURRPOSITION = 1;

    private RadioButton videoIntroductionRb;
    private RadioButton expertLectureRb;
    private LinearLayout videoIntroductionll;
    private RelativeLayout videoViewRl;
    private ListView listview;



	private TextView video_description_tv;
	private TextView video_subject_tv;
	private TextView video_grade_tv;
	private TextView video_album_name_tv;
    private TextView landVideoNameTv;
    private LinearLayout landSoundLl;
    private LinearLayout timeControlLl;
    private ImageButton backIb;
	private VideoPlayAdapter videoPlayAdapter;
    private VideoItem currentVideoItem;
    private ImageView video_bg_iv;
    private MyOrientationEventListener myOrientationEventListener;
    private ImageButton landBackIb;
	private ImageButton landDownloadIb;
	private ImageButton icVideoPlay;
    private AudioManager audioManager;

	

    /**
     * Turns physical rotation into orientation requests, so that tilting the phone sideways enters
     * full screen without the system auto-rotate. It is enabled in onResume and initUI and
     * disabled in onPause.
     */
    class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotation) {

            // Sideways means within 10 degrees of 90 or 270. For example, a reading of 85 enters
            // this branch and 75 does not. Once in landscape, or right after the user chose
            // portrait, the reading is ignored.
            if(80<rotation&&rotation<100||260<rotation&&rotation<280){
                if(isLand||isFirstLandToPortrait){
                    return;
                }
                isLand=true;
                // isLand is set before the configuration change arrives, so the stream of sensor
                // readings in this range requests landscape only once. SENSOR_LANDSCAPE accepts
                // either sideways direction.
                VideoPlayingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            // Near-upright readings clear the block set by the back controls, so a later sideways
            // tilt can rotate again. Readings of exactly 0 or 360 fall outside both ranges, and so
            // does the listener's unknown value of -1 when the device lies flat.
            if(0< rotation&& rotation <10||350< rotation&& rotation <360){
                if(isLand) {
                    return;
                }
                isFirstLandToPortrait=false;
            }
        }
    }

    @Override
    protected void preInitUI() {
        // Both extras default to 0 when missing. An album id of 0 is still sent to the server as
        // it is.
        this.album_id=this.getIntent().getLongExtra("type", 0);
        this.video_id=getIntent().getLongExtra("id", 0);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
	/**
	 * Queues the selected video for download after the same login and charge gates as playback.
	 * When the item has no URL yet, it starts the address lookup with isPlay false, and
	 * resolveVideoUrl calls this method again once the URL is known.
	 */
	protected void downloadVideo() {
		if(!UserManager.getInstance().isLogin()){
			Intent intent=new Intent(VideoPlayingActivity.this, LoginActivity.class);
			startActivityForResult(intent, 1);
			Toast.makeText(this, R.string.please_pre_login, Toast.LENGTH_SHORT).show();
		}else if(currentVideoItem!=null){
			// The dialog appears only when charging is switched on globally, the item's
			// charge_flag is "1" and its order_flag is "0". Confirming the dialog leads to
			// onCharge.
			if(GlobalVars.IS_CHARGE_FLAG){
				String orderFlag = currentVideoItem.getOrder_flag();
				String chargeFlag = currentVideoItem.getCharge_flag();
				if("1".equalsIgnoreCase(chargeFlag)){
					if("0".equalsIgnoreCase(orderFlag)){
						ChargeDialog dialog=new ChargeDialog(VideoPlayingActivity.this, this, currentVideoItem.getVideo_name(), currentVideoItem.getPriceInt(),"微课堂");
						dialog.show();
						return;
					}
				}
			}
			// getVideoFengHuangUrl shows the same progress dialog itself, so it is shown twice in
			// a row here.
			if(StringUtil.isEmpty(currentVideoItem.getVideo_url())){
				showProgressDialog(R.string.get_video_urling);
				getVideoFengHuangUrl(false);
			}else {
				VideoDownload videoDownload = new VideoDownload();
				videoDownload.setVideo_id(currentVideoItem.getVideo_id());
				videoDownload.setVideo_album_id(this.album_id);
				videoDownload.setVideo_picture(currentVideoItem.getVideo_picture());
				videoDownload.setVideo_url(currentVideoItem.getVideo_url());
				videoDownload.setVideo_name(currentVideoItem.getVideo_name());
				// A false result is reported to the user as the video already being in the
				// download list.
				if(VideoDownloadManager.getInstance().addNewVideo(videoDownload, true)){
					Toast.makeText(this, "正在下载", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, "该视频已在您的下载列表中了", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	@Override
    protected void initUI() {
    	setContentView(R.layout.activity_video_playing);
        // Keeps the display awake for the whole life of the activity, whether or not a video is
        // playing.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.sound_seekbar = (VerticalSeekBar)findViewById(R.id.sound_seekbar);
        // The volume bar uses the music stream's own scale. If the stream's maximum is 15, the bar
        // runs from 0 to 15 and each step is one system volume step.
        final int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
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
                // Points the hardware volume keys at the music stream, so they move the same
                // volume that this bar sets.
                VideoPlayingActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                VideoPlayingActivity.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
        this.videoIntroductionRb=(RadioButton) findViewById(R.id.video_introduction_rb);
        this.expertLectureRb=(RadioButton) findViewById(R.id.expert_lecture_rb);
        this.videoViewRl=(RelativeLayout) findViewById(R.id.video_view_rl);
        this.videoIntroductionll=(LinearLayout) findViewById(R.id.video_introduction_ll);
        this.video_description_tv=(TextView) findViewById(R.id.video_description_tv);
        this.video_subject_tv=(TextView) findViewById(R.id.video_subject_tv);
        this.video_grade_tv=(TextView) findViewById(R.id.video_grade_tv);
        this.video_album_name_tv=(TextView) findViewById(R.id.video_album_name_tv);
        this.listview=(ListView) findViewById(R.id.listview);

        this.listview.setBackgroundResource(android.R.color.transparent);
        this.listview.setCacheColorHint(android.R.color.white);

        this.mController = (RelativeLayout)findViewById(R.id.controlbar);
        this.landSoundLl=(LinearLayout) findViewById(R.id.land_sound_ll);
        this.timeControlLl=(LinearLayout) findViewById(R.id.time_control_ll);
        this.landProgress = (SeekBar)findViewById(R.id.land_media_progress);
        this.mDuration = (TextView)findViewById(R.id.time_total);
        this.mCurrPostion = (TextView)findViewById(R.id.time_current);
        this.mLandHeaderController=(LinearLayout) findViewById(R.id.land_header_control_ll);
        this.landBackIb=(ImageButton) findViewById(R.id.land_back_ib);
        this.landBackIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces portrait. The flag set next stops the orientation listener from switching
                // straight back to landscape while the phone is still held sideways.
                VideoPlayingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isFirstLandToPortrait=true;
            }
        });
        this.landDownloadIb=(ImageButton) findViewById(R.id.land_download_ib);
        this.landDownloadIb.setOnClickListener(downloadClickListener);
        this.landVideoNameTv=(TextView) findViewById(R.id.land_video_name_tv);
        this.mLandController = (LinearLayout)findViewById(R.id.land_controlbar_ll);
        // An empty listener still makes the bar clickable, so taps on it are handled by the bar
        // and do nothing.
        this.mLandController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        this.landPlayIb = (ImageButton)findViewById(R.id.land_play_ib);
        this.landPreIb = (ImageButton)findViewById(R.id.land_pre_ib);
        this.landNextIb = (ImageButton)findViewById(R.id.land_next_ib);
        this.backIb = (ImageButton)findViewById(R.id.back_ib);
        this.backIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayingActivity.this.finish();
            }
        });
        this.portProgress = (SeekBar)findViewById(R.id.media_progress);
        this.mPortController = (RelativeLayout)findViewById(R.id.port_controlbar_rl);
        // The portrait bar and the video view share the tap handling that toggles the control
        // bars.
        this.mPortController.setOnTouchListener(new VideoTouchEvent());
        this.mPlaybtn = (ImageButton)findViewById(R.id.play_ib);

        this.downloadIb=(ImageButton) findViewById(R.id.download_ib);
        this.downloadIb.setOnClickListener(downloadClickListener);

        this.bigscreenIb=(ImageButton) findViewById(R.id.bigscreen_ib);
        this.bigscreenIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces landscape without touching isLand. onConfigurationChanged updates isLand
                // once the rotation has happened.
                VideoPlayingActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        // Must run after the radio buttons, play buttons and seek bars above have been looked up,
        // because it attaches listeners to them.
        registerCallbackForControl();

        this.video_bg_iv=(ImageView)findViewById(R.id.video_bg_iv);

        this.icVideoPlay=(ImageButton)findViewById(R.id.ic_play);
        this.icVideoPlay.setOnClickListener(playBtnClickListener);

        this.mVV = (BVideoView)findViewById(R.id.video_view);
        this.mVV.setOnTouchListener(new VideoTouchEvent());

        this.mVV.setOnPreparedListener(this);
        this.mVV.setOnCompletionListener(this);
        this.mVV.setOnErrorListener(this);
        this.mVV.setDecodeMode(0);
        
        this.myOrientationEventListener=new MyOrientationEventListener(this);
        
        // On devices without a usable sensor the listener stays off, and only the full-screen
        // button and back controls change orientation.
        if (this.myOrientationEventListener.canDetectOrientation()) {
            this.myOrientationEventListener.enable();
        }
        
        // isLand is still false at this point, so the first layout is the portrait 16:9 box with
        // the portrait control bar shown.
        adjustVideoView();
    }

	@Override
	protected void postInitUI() {
		super.postInitUI();
		// The adapter is created here, so getCurrentListData and selectVideoAtPosition must not
		// run before postInitUI.
		videoPlayAdapter=new VideoPlayAdapter(this);
		listview.setAdapter(videoPlayAdapter);
		listview.setOnItemClickListener(this);
		// The list request and the description request run in parallel. Only the list request
		// decides between the content view and the failure view.
		showProgressView();
		getListDataFromServer();
        getDescriptionFromServer();
	}
    /**
     * Clearing video_id makes the reply replace the list and select its first video.
     */
    public void getNewListData(){
    	this.video_id=0;
    	this.getCurrentListData();
    }
    public void getCurrentListData(){
        // The full-screen progress view is shown only when nothing is listed yet, so a reload
        // keeps the current list on screen.
        if(videoPlayAdapter.getCount()==0){
        	showProgressView();
        }
        getListDataFromServer();
    }

	private void getListDataFromServer() {
		RequestParams params=new RequestParams();
		params.put("album_id", album_id);
		NetworkClient.postApi("/video/getVideoListByAlbumId", params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(headers!=null){
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						// A reply counts as successful only when a "state_code" header equals "0".
						// Any other reply, or a missing field, falls through to the failure view.
						if(header.getName().equals("state_code")&&StringUtil.isEquals(header.getValue(), "0")){
							try {
								// The value of last_page is discarded. Reading it still throws
								// when the field is absent, and that throw sends the reply to the
								// failure view.
								response.getInt("last_page");
								JSONArray dataList = response.getJSONArray("data_list");
								List<VideoItem> list = JSONUtils.listfromJson(dataList, VideoItem.class);
								// The list is replaced when the adapter is empty or video_id is 0,
								// and appended to otherwise.
								if(videoPlayAdapter.getCount()==0||video_id==0){
									videoPlayAdapter.setList(list);
								}else{
									videoPlayAdapter.addList(list);
								}
								// position is an index within the page just received. It stays 0
								// when video_id is 0 or is not found. For example, a match at j =
								// 3 selects adapter index 3.
								int position=0;
								if(video_id!=0){
									for (int j = 0; j < list.size(); j++) {
										VideoItem videoItem = list.get(j);
										if(videoItem.getVideo_id()==video_id){
											position=j;
											break;
										}
									}
								}
								// Selecting the video shows its cover but does not start playback.
								selectVideoAtPosition(position);
								showContent();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				}
				showFailureView();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				showFailureView();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				showFailureView();
			}
		});
	}
	/**
	 * Does nothing when the position is beyond the adapter's count. The list row is offset by the
	 * header count; with one header, position 2 scrolls to row 3.
	 */
	protected void selectVideoAtPosition(int position) {
		if(videoPlayAdapter.getCount()>position){
			onCurrentVideoChanged(videoPlayAdapter.getList().get(position),false);
			listview.setSelection(listview.getHeaderViewsCount()+position);
		}
	}
	/**
	 * The retry action on the failure view repeats both requests.
	 */
	@Override
	protected void onFailureRefresh() {
		super.onFailureRefresh();
		getCurrentListData();
        getDescriptionFromServer();
	}
    private void getDescriptionFromServer() {
        RequestParams params=new RequestParams();
        params.put("album_id", this.album_id);
        NetworkClient.postApi("/video/getVideoDescriptionByAlbumId", params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if(headers!=null){
                    for (int i = 0; i < headers.length; i++) {
                        Header header = headers[i];
                        if(header.getName().equals("state_code")&&StringUtil.isEquals(header.getValue(), "0")){
                            try {
                                final String album_description = response.getString("album_description");
                                final String album_name = response.getString("album_name");
                                final int subject_id = response.getInt("subject_id");
                                // The reply carries only numeric ids for the subject and grade, so
                                // their display names come from ClientInfoManager.
                                final String subject = ClientInfoManager.getInstance().getSubjectById(subject_id);
                                final int grade_id = response.getInt("grade_id");
                                final String grade = ClientInfoManager.getInstance().getGradeById(grade_id);
                                // Only the album name is guarded against null. getString throws
                                // when a field is missing, and that throw skips all four texts.
                                video_album_name_tv.setText(album_name==null?"":album_name);
    							video_description_tv.setText(album_description);
    							video_subject_tv.setText(subject);
    							video_grade_tv.setText(grade);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // A failed description request leaves the introduction texts as they were and shows no
            // error.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    private void registerCallbackForControl() {
    	// The two radio buttons act as tabs. The checked one shows either the introduction panel
    	// or the video list, and left_tv and right_tv mark the active tab.
    	this.videoIntroductionRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					videoIntroductionll.setVisibility(View.VISIBLE);
					listview.setVisibility(View.GONE);
                    findViewById(R.id.left_tv).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_tv).setVisibility(View.INVISIBLE);
				}
			}
		});
    	expertLectureRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					videoIntroductionll.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
                    findViewById(R.id.left_tv).setVisibility(View.INVISIBLE);
                    findViewById(R.id.right_tv).setVisibility(View.VISIBLE);
				}
			}
		});
    	mPlaybtn.setOnClickListener(this.playBtnClickListener);
    	landPlayIb.setOnClickListener(this.playBtnClickListener);
        // The adapter decides which item counts as previous or next. Switching items stops
        // playback and shows that item's cover without playing it.
        landPreIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoItem videoItem = videoPlayAdapter.getPreVideoItem();
                onCurrentVideoChanged(videoItem,false);
            }
        });
        landNextIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoItem videoItem = videoPlayAdapter.getNextVideoItem();
                onCurrentVideoChanged(videoItem,false);
            }
        });
        // A single listener drives both the landscape bar and the portrait bar, so a seek behaves
        // the same in either layout.
        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // This also runs when the poll sets the progress, so the current-time label
                // follows playback as well as dragging.
                updateTextViewWithTimeFormat(mCurrPostion, progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the poll during a drag, so it does not pull the thumb back to the playing
                // position.
                mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int iseekPos = seekBar.getProgress();
                if (mVV != null) {
                    // Seeks to the bar's value, which the poll keeps on the same scale as the
                    // player's position and duration. The poll is then restarted.
                    mVV.seekTo(iseekPos);
                    Log.v(TAG, "seek to " + iseekPos);
                    mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
                }
            }
        };
        this.landProgress.setOnSeekBarChangeListener(seekBarChangeListener);
        this.portProgress.setOnSeekBarChangeListener(seekBarChangeListener);
    }
    
    /**
     * Formats the value as seconds. For example, 3725 gives 1 h, 2 min, 5 s, shown as "01:02:05",
     * while 125 has no hours and shows as "02:05".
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
        // The sensor is released and the video is paused whenever the activity leaves the
        // foreground. onResume re-enables the sensor but does not resume playback.
        this.myOrientationEventListener.disable();
        this.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.myOrientationEventListener.enable();
        Log.v(this.TAG, "onResume");
        // The wake lock is re-acquired only if one exists and is not already held.
        if (null != this.mWakeLock && (!this.mWakeLock.isHeld())) {
            this.mWakeLock.acquire();
        }
    }

    /**
     * Whether the control bars were last asked to show. The tap handler flips it.
     */
    boolean barShow;

    /**
     * Shows or hides the control bars for the current layout. While the cover image is visible,
     * the bars are always shown. When they are shown during playback, a hide is scheduled 6
     * seconds later.
     */
    public void updateControlBar(boolean show) {
        if (this.video_bg_iv.getVisibility() == View.VISIBLE) {
            show = true;
        }
        this.barShow = show;
        if (show) {
            if (this.isLand) {
                this.mLandHeaderController.setVisibility(View.VISIBLE);
                this.landSoundLl.setVisibility(View.VISIBLE);
                this.mLandController.setVisibility(View.VISIBLE);
            } else {
                this.mPortController.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.isLand) {
                this.mLandHeaderController.setVisibility(View.GONE);
                this.landSoundLl.setVisibility(View.GONE);
                this.mLandController.setVisibility(View.GONE);
            } else {
                this.mPortController.setVisibility(View.GONE);
            }
        }
        // In portrait the landscape header and volume column stay hidden whatever show was, and
        // only the portrait back button is visible.
        if(!this.isLand){
        	this.landSoundLl.setVisibility(View.GONE);
            this.mLandHeaderController.setVisibility(View.GONE);
            this.backIb.setVisibility(View.VISIBLE);
        }else{
        	this.backIb.setVisibility(View.GONE);
        }
        
        this.mController.invalidate();
        
        // Removing the pending hide first means that each call restarts the 6-second countdown
        // instead of queuing a second hide.
        if (null != this.mVV && barShow && mVV.isPlaying()) {
    		this.handler.removeCallbacks(this.runnable);
    		this.handler.postDelayed(this.runnable, 6000);
        }
    }
    
    /**
     * Sizes the player box and switches the window's full-screen flags to match isLand. The bars
     * are shown first and then, in landscape, hidden again. They stay visible only if the cover
     * image forces them.
     */
    private void adjustVideoView(){
    	
        ViewGroup.LayoutParams params = this.videoViewRl.getLayoutParams();
        
        this.updateControlBar(true);
        if (this.isLand) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            this.mLandHeaderController.setVisibility(View.VISIBLE);
            this.timeControlLl.setVisibility(View.VISIBLE);
            this.mLandController.setVisibility(View.VISIBLE);
            this.mPortController.setVisibility(View.GONE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Full screen hides the status bar, and NO_LIMITS lets the landscape video extend past
            // the window's normal bounds.
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;   
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            this.updateControlBar(false);
        } else {
            params.width = GlobalVars.screenWidth;
            // Integer 16:9 height. For example, a width of 1080 gives 1080 × 9 = 9720, and 9720 /
            // 16 = 607 after truncation.
            params.height = (GlobalVars.screenWidth * 9/16);

            this.mLandHeaderController.setVisibility(View.GONE);
            this.timeControlLl.setVisibility(View.GONE);
            this.mLandController.setVisibility(View.GONE);
            this.mPortController.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams attr = getWindow().getAttributes();   
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);   
            getWindow().setAttributes(attr);   
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        this.videoViewRl.setLayoutParams(params);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @SuppressLint("NewApi")
	@Override
    protected void onDestroy() {
       super.onDestroy();
       try {
           if (null != this.mVV) {
               // Clearing mVV ends the position poll and turns callbacks that are still queued
               // into no-ops, because they all check for null first.
               this.mVV.stopPlayback();
               this.mVV = null;
           }
           Log.e("info", "onDestroy stopPlayback");
       } catch (Exception e) {
           e.printStackTrace();
       } 
    }

    /**
     * Polls the player every 200 ms while mVV exists. Error, completion and the start of a drag
     * stop it by removing the pending message. onPrepared, the play button, the end of a drag and
     * completion start it again.
     */
    Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UI_EVENT_UPDATE_CURRPOSITION:
                if (null != VideoPlayingActivity.this.mVV) {
                    int currPosition = VideoPlayingActivity.this.mVV.getCurrentPosition();
                    int duration = VideoPlayingActivity.this.mVV.getDuration();
                    VideoPlayingActivity.this.updateTextViewWithTimeFormat(VideoPlayingActivity.this.mCurrPostion, currPosition);
                    VideoPlayingActivity.this.updateTextViewWithTimeFormat(VideoPlayingActivity.this.mDuration, duration);
                    // The maximum is reset on every tick, so the bars pick up the duration once
                    // the player knows it. For example, a duration of 600 and a position of 150
                    // put the thumb a quarter of the way along.
                    VideoPlayingActivity.this.portProgress.setMax(duration);
                    VideoPlayingActivity.this.landProgress.setMax(duration);
                    VideoPlayingActivity.this.portProgress.setProgress(currPosition);
                    VideoPlayingActivity.this.landProgress.setProgress(currPosition);
                    VideoPlayingActivity.this.mUIHandler.sendEmptyMessageDelayed(
                            UI_EVENT_UPDATE_CURRPOSITION,
                            200);
                }
                break;
            default:
                break;
            }
        }
    };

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
    }
    /**
     * Counts playback errors across videos. It is cleared only when it reaches three.
     */
    private int mErrorCount = 0;
    @Override
    public boolean onError(int what, int extra) {
        Log.v(this.TAG, "onError");
        
        this.mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
        // The recovery runs on the handler rather than inside the player's callback.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
            	VideoPlayingActivity.this.mErrorCount++;
            	// The first two errors restart the same URL through doPlaying. The third gives up:
            	// it resets the count, shows the cover with its play button, and pauses.
            	if(VideoPlayingActivity.this.mErrorCount==3){
            		VideoPlayingActivity.this.mErrorCount=0;
            		VideoPlayingActivity.this.video_bg_iv.setVisibility(View.VISIBLE);
            		VideoPlayingActivity.this.icVideoPlay.setVisibility(View.VISIBLE);
            		updateControlBar(true);
            		onVideoPause();
            		
            	}else{
            		doPlaying();
            	}
            }
        });
        return true;
    }

    @Override
    public void onCompletion() {
        Log.v(this.TAG, "onCompletion");
        this.mUIHandler.removeMessages(UI_EVENT_UPDATE_CURRPOSITION);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                VideoPlayingActivity.this.video_bg_iv.setVisibility(View.VISIBLE);
                onVideoPause();
                VideoPlayingActivity.this.icVideoPlay.setVisibility(View.VISIBLE);
                if (null != VideoPlayingActivity.this.mVV) {
                    VideoPlayingActivity.this.mVV.seekTo(0);
                    Log.v(VideoPlayingActivity.this.TAG, "seek to 0");
                    // One poll refresh shows the rewound position of 0. The poll keeps running
                    // while mVV exists.
                    VideoPlayingActivity.this.mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
                }
            }
        });
    }

    @Override
    public void onPrepared() {
        // Starts the poll once the player has a duration to report.
        Log.v(this.TAG, "onPrepared");
        this.mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
    }

    /**
     * Only pauses and resets both play icons. The cover image and the overlay play button are left
     * to the callers.
     */
    private void onVideoPause(){
    	this.mPlaybtn.setBackgroundResource(R.drawable.video_play_player);
        this.landPlayIb.setBackgroundResource(R.drawable.video_play_player);
        if (null != this.mVV) {
            this.mVV.pause();
        }
    }

    /**
     * Starts or resumes the selected video after the login and charge gates. An item without a URL
     * goes through the address lookup first, and resolveVideoUrl calls this method again once the
     * URL is known.
     */
    private void onVideoResumeOrPlay(){
        if(currentVideoItem!=null){
        	//判断是否登录
        	if(!UserManager.getInstance().isLogin()){
            	Intent intent=new Intent(VideoPlayingActivity.this, LoginActivity.class);
            	startActivityForResult(intent, 1);
            	Toast.makeText(this, R.string.please_pre_login, Toast.LENGTH_SHORT).show();
        		return;
        	}else{
        		if(GlobalVars.IS_CHARGE_FLAG){
        			//需要订购时弹出订购对话框
        			if(StringUtil.isEquals(currentVideoItem.getCharge_flag(), "1")&&StringUtil.isEquals(currentVideoItem.getOrder_flag(), "0") ){
        				ChargeDialog dialog=new ChargeDialog(VideoPlayingActivity.this, this, currentVideoItem.getVideo_name(), currentVideoItem.getPriceInt(),"视频");
        				dialog.show();
        				return;
        			}
        		}
        		
        		// The lookup runs with isPlay true, so a resolved URL leads back here.
        		if(StringUtil.isEmpty(currentVideoItem.getVideo_url())){
        			showProgressDialog(R.string.get_video_urling);
        			getVideoFengHuangUrl(true);
        		}else{
        			this.mPlaybtn.setBackgroundResource(R.drawable.pause_btn_style);
        			this.landPlayIb.setBackgroundResource(R.drawable.pause_btn_style);
        			if (null != this.mVV) {
        				this.mVV.showCacheInfo(true);
        				// A hidden cover means this item was already playing and was paused, so it
        				// resumes. A visible cover means the item is new or finished, so the path
        				// is set and playback starts.
        				if(video_bg_iv.getVisibility()==View.GONE){
        					this.mVV.resume();
    			    		this.icVideoPlay.setVisibility(View.GONE);
        				}else{
        					doPlaying();
        				}
        		     }
        			// Hides the bars (they stay up only if the cover is visible) and then hides
        			// the cover and the overlay, so the video surface shows.
        			updateControlBar(false);
    				this.video_bg_iv.setVisibility(View.GONE);
    				this.icVideoPlay.setVisibility(View.GONE);
        		}
        	}
        }
    }
    /**
     * Posted to the handler, so it can be called from player callbacks. The running video is
     * stopped before the path is set again.
     */
    private void doPlaying(){
    	this.handler.post(new Runnable() {
			@Override
			public void run() {
				if (null != VideoPlayingActivity.this.mVV) {
					if(VideoPlayingActivity.this.mVV.isPlaying()){
						VideoPlayingActivity.this.mVV.stopPlayback();
						VideoPlayingActivity.this.icVideoPlay.setVisibility(View.GONE);
					}
    				// The URL is read when the runnable runs, so it follows whichever item is
    				// selected by then.
    				VideoPlayingActivity.this.mVV.setVideoPath(VideoPlayingActivity.this.currentVideoItem.getVideo_url());
    		        VideoPlayingActivity.this.mVV.start();
    			}
			}
		});
    }
    /**
     * First asks the API for the item's fh_video_id, then resolveVideoUrl turns that id into a
     * playable URL. The dialog and error toast are shown only while this activity is in front.
     */
    private void getVideoFengHuangUrl(final boolean isPlay) {
    	showProgressDialog(R.string.get_video_urling);
		// The id and the address are written to the item selected when the request was sent, even
		// if the selection changes before the reply.
		final VideoItem videoItem=currentVideoItem;
		RequestParams params=new RequestParams();
		params.put("video_id", videoItem.getVideo_id());
		NetworkClient.postApi("/video/getVideoAddressByVideoId", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if(headers!=null){
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						if(header.getName().equals("state_code")&&StringUtil.isEquals(header.getValue(), "0")){
							try {
								String fh_video_id = response.getString("fh_video_id");
								videoItem.setFh_video_id(fh_video_id);
								// resolveVideoUrl dismisses the progress dialog itself, so this
								// path returns without dismissing it.
								resolveVideoUrl(videoItem, fh_video_id, isPlay);
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				}
				// Every failure path reaches this point: a missing success header, a missing
				// field, or a failed request.
				if(TaskUtil.isTopActivity(VideoPlayingActivity.this)){
					dismissProgressDialog();
					Toast.makeText(VideoPlayingActivity.this, "视频获取失败...", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if(TaskUtil.isTopActivity(VideoPlayingActivity.this)){
					dismissProgressDialog();
					Toast.makeText(VideoPlayingActivity.this, "视频获取失败...", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(TaskUtil.isTopActivity(VideoPlayingActivity.this)){
					dismissProgressDialog();
					Toast.makeText(VideoPlayingActivity.this, "视频获取失败...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
    /**
     * Asks the video server for the id, lets FengHuangVideoUrlUtil extract the URL from the text
     * reply, and stores it on the item. Nothing happens unless this activity is still in front.
     */
    protected void resolveVideoUrl(final VideoItem videoItem, String fh_video_id, final boolean isPlay) {
        NetworkClient.postVideoServer(fh_video_id, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String responseString) {
            	if(TaskUtil.isTopActivity(VideoPlayingActivity.this)){
            		dismissProgressDialog();
            		String url=FengHuangVideoUrlUtil.resolveVideoUrl(responseString);
            		Log.d("info", "url="+url);
            		// The URL is stored even when it is empty, so the next attempt repeats the
            		// whole lookup.
            		videoItem.setVideo_url(url);
            		if(StringUtil.isEmpty(url)){
            			 Toast.makeText(VideoPlayingActivity.this, "视频不存在.", Toast.LENGTH_SHORT).show();
            			 return;
            		}
                	// isPlay tells which action started the lookup, so the same action runs again
                	// once the URL is known, but only while that video is still the selected one.
                	if(videoItem!=currentVideoItem){
                		return;
                	}
                	if(isPlay){
                		onVideoResumeOrPlay();
                	}else{
                		VideoPlayingActivity.this.downloadVideo();
                	}
                	
            	}
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
            	// A failed request to the video server only closes the dialog and shows no
            	// message.
            	dismissProgressDialog();
            }
        });
    }
    /**
     * Makes videoItem the selected video. Passing the item that is already selected does nothing.
     * Otherwise the old item is unmarked, both play icons and both progress bars are reset, and a
     * null item leaves nothing selected.
     */
    private void onCurrentVideoChanged(VideoItem videoItem,boolean autoPlay) {
    	if(currentVideoItem!=videoItem){
    		if(currentVideoItem!=null){
    			currentVideoItem.setSelected(false);
    		}
    		currentVideoItem=videoItem;
    		this.mPlaybtn.setBackgroundResource(R.drawable.video_play_player);
            this.landPlayIb.setBackgroundResource(R.drawable.video_play_player);
        	this.portProgress.setProgress(0);
        	this.landProgress.setProgress(0);
            this.mLastPos = 0;
            if(currentVideoItem!=null){
            	updateControlBar(true);
        		currentVideoItem.setSelected(true);
        		DisplayImageOptions.Builder builder=new DisplayImageOptions.Builder();
        		builder.showImageOnFail(R.drawable.banner_default);
        		builder.showStubImage(R.drawable.banner_default);
        		// The overlay play button appears only after the cover image has loaded.
        		ImageLoader.getInstance().loadImage(currentVideoItem.getVideo_picture(),new MyImageBackGroundListener(builder.build(),this.video_bg_iv) {
                	@Override
                	public void onLoadingComplete(String imageUri, View view,
                			Bitmap loadedImage) {
                		super.onLoadingComplete(imageUri, view, loadedImage);
                		VideoPlayingActivity.this.icVideoPlay.setVisibility(View.VISIBLE);
                	}
                });
        		
        		// Showing the cover makes the next play press start the new path through doPlaying
        		// instead of resuming the old video.
        		this.video_bg_iv.setVisibility(View.VISIBLE);
        		if(mVV!=null&&mVV.isPlaying()){
        			mVV.stopPlayback();
        		}
        		// Every call in this class passes false, so selecting a video never starts it by
        		// itself.
        		if(autoPlay){
        			onVideoResumeOrPlay();
        		}
            }
    	}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLand = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLand = false;
        }
        adjustVideoView();
    }

    /**
     * The delayed auto-hide that updateControlBar schedules and cancels.
     */
    Runnable runnable=new Runnable() {
		@Override
		public void run() {
			updateControlBar(false);
		}
	};

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK && isLand) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	isFirstLandToPortrait=true;
        }else{
        	result = super.dispatchKeyEvent(event);
        }
        return result;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int headerViewsCount=listview.getHeaderViewsCount();
		int count=videoPlayAdapter.getCount();
		if(position>=headerViewsCount&&headerViewsCount+count>position){
			onCurrentVideoChanged(this.videoPlayAdapter.getItem(position-headerViewsCount),false);
			// Redraws the rows so that the selection flags changed above are shown.
			videoPlayAdapter.notifyDataSetChanged();

		}
	}
	
    /**
     * Treats a press shorter than 400 ms as a tap that toggles the control bars. Returning true
     * consumes every touch on the views it is attached to.
     */
    public class VideoTouchEvent implements android.view.View.OnTouchListener  {
        int x;
        int y;
        long mTouchTime;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            this.x = (int)event.getX();
            this.y = (int)event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.mTouchTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - this.mTouchTime < 400) {
                    // item has been clicked!
                    VideoPlayingActivity.this.updateControlBar(!VideoPlayingActivity.this.barShow);
                }
            }
            return true;
        }
    }

	View.OnClickListener playBtnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// mVV is used without a null check here.
			if(VideoPlayingActivity.this.mVV.isPlaying()){
				onVideoPause();
		    	VideoPlayingActivity.this.icVideoPlay.setVisibility(View.VISIBLE);
			}else{
				VideoPlayingActivity.this.onVideoResumeOrPlay();
				// Starts the poll at once so the labels and bars update as playback begins.
				VideoPlayingActivity.this.mUIHandler.sendEmptyMessage(UI_EVENT_UPDATE_CURRPOSITION);
		    	VideoPlayingActivity.this.icVideoPlay.setVisibility(View.GONE);
			}
		}
	};
	View.OnClickListener downloadClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			VideoPlayingActivity.this.downloadVideo();
		}
	} ;

	/**
	 * Reloads the list after 100 ms with video_id unchanged. When the adapter is not empty and
	 * video_id is non-zero, the reply is appended to the list.
	 */
	@Override
	public void onDownRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getListDataFromServer();
			}
		}, 100);
		
	}
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // The 100 ms delay lets the system apply the key's volume change before the
                    // new level is copied to the volume bar.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            int volume = audioManager
                                    .getStreamVolume(AudioManager.STREAM_MUSIC);
                            sound_seekbar.setProgress(volume);

                        }
                    }, 100);
                    break;
                default:
                    break;
            }
            // Passing the key on keeps the system's own volume change.
            return super.onKeyDown(keyCode, event);
        }

    /**
     * Orders the charged video with the dialog's confirmation. On success the item is marked as
     * ordered, the price is taken from the local balance, and playback is retried. Playback
     * follows even when the dialog was opened from the download button.
     */
    @Override
    public void onCharge() {
        showProgressDialog("正在订购...");
        // The reply updates the item that was selected when the order was sent, even if the
        // selection has changed since.
        final VideoItem videoItem = currentVideoItem;
        RequestParams params=new RequestParams();
        params.put("user_name", UserManager.getInstance().getUser().getUser_name());
        params.put("price", this.currentVideoItem.getPriceInt());
        params.put("order_way", "1");
        params.put("order_type", "3");
        params.put("pay_way", "1");
        params.put("associate_id", videoItem.getVideo_id());
        params.put("state", "1");
        NetworkClient.postApi("pay/order", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                dismissProgressDialog();
                if(headers!=null){
                    for (int i = 0; i < headers.length; i++) {
                        Header header = headers[i];
                        // Success is judged only from a "state_code" header equal to "0". Any
                        // other reply closes the dialog and shows nothing.
                        if(header.getName().equals("state_code")&&StringUtil.isEquals(header.getValue(), "0")){
                            videoItem.setOrder_flag("1");
                            Toast.makeText(VideoPlayingActivity.this, R.string.success, Toast.LENGTH_SHORT).show();
                            User user = UserManager.getInstance().getUser();
                            // Only the cached user's balance is reduced, by the same integer price
                            // that was sent with the order.
                            user.setBalance(user.getBalance()-videoItem.getPriceInt());
                            onVideoResumeOrPlay();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dismissProgressDialog();
                Toast.makeText(VideoPlayingActivity.this, R.string.failure, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dismissProgressDialog();
                Toast.makeText(VideoPlayingActivity.this, R.string.failure, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
