/*
 * Hosts a sliding-menu home screen. A splash view shows while LoadMainInBackgroundTask sets up
 * GlobalVars for TASK_TIME; then the real content appears and the left and secondary menus are
 * attached. Five content fragments are added once and switched by showing and hiding them. The
 * homework fragment needs a login, so switching to it starts LoginActivity with the tag, and
 * onActivityResult repeats the switch when RESULT_OK comes back. contentViewLoaded gates the back
 * and menu keys and makes the content appear only once: when loading ends with this activity on
 * top, or else on the next onResume.
 */
package com.raltetec.exerciseshelper.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.dialog.UpgradeDialog;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.service.HomeworkMessage;
import com.raltetec.exerciseshelper.task.LoadMainInBackgroundTask;
import com.raltetec.exerciseshelper.task.MainBackgroundLoginLoadable;
import com.raltetec.exerciseshelper.ui.fragment.MainConsultingFragment;
import com.raltetec.exerciseshelper.ui.fragment.MainExerciseBookFragment;
import com.raltetec.exerciseshelper.ui.fragment.MainHomeworkFragment;
import com.raltetec.exerciseshelper.ui.fragment.MainMenuFragment;
import com.raltetec.exerciseshelper.ui.fragment.MainRecommendFragment;
import com.raltetec.exerciseshelper.ui.fragment.MainSecendMenuFragment;
import com.raltetec.exerciseshelper.ui.fragment.MainVideoFragment;
import com.raltetec.exerciseshelper.util.TaskUtil;

import java.util.HashMap;
import java.util.Map;

import raltetec.framework.app.guide.GuideBook;
import raltetec.framework.app.slidingmenu.lib.SlidingMenu;
import raltetec.framework.tools.StringUtil;

public class MainActivity extends BaseSlidingActivity implements View.OnClickListener,MainBackgroundLoginLoadable,UpgradeDialog.OnUpgradeOperateListener {
	public static final int RQ_USER_LOGIN = 0x1001;// 登录
	public static final String FRAGMENT_RECOMMEND = "recommend";
	public static final String FRAGMENT_EXERCISE = "exercise";
	public static final String FRAGMENT_HOMEWORK = "homework";
	public static final String FRAGMENT_VIDEO = "video";
	public static final String FRAGMENT_CONSULTING = "consulting";
	/**
	 * Used both as the task's time argument and as the length of the splash fade-in, so the
	 * animation spans the same 2000 ms.
	 */
	private static final long TASK_TIME = 2000;// 页面加载至少2秒

	private ImageView guideIv;
	private ImageButton main_actionbar_home_ib;
	private ImageButton main_right_ib;
	private TextView main_actionbar_title_tv;
	/**
	 * Maps each tag constant to its fragment; filled once in initFragment and read by
	 * setCurrentFragmentByTag.
	 */
	private Map<String, Fragment> map = new HashMap<String, Fragment>();
	/**
	 * Tag of the fragment now shown; stays null until the first successful switch.
	 */
	private String current_fragment_tag;
	private ViewGroup contentView;
	private Handler handler = new Handler();
	private boolean contentViewLoaded = false;
	/**
	 * Set when loading ended while another activity was on top, so onResume reveals the content
	 * later.
	 */
	private boolean delayLoadView = false;
	/**
	 * True for 2000 ms after the first back press; a second press within that window goes on to
	 * the default back handling.
	 */
	private boolean canBack = false;
	private View splashView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlarmManager aManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent mIntent =  new Intent(this, HomeworkMessage.class);
        mIntent.setAction("HomeworkMessage");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0,mIntent,0);
        // Schedules the HomeworkMessage broadcast with RTC_WAKEUP from time 0, which is already
        // past, so it fires at once. It then repeats every 3*60*1000 = 180000 ms, three minutes.
        aManager.setRepeating(AlarmManager.RTC_WAKEUP,0, 3*60*1000,pendingIntent);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void preInitUI() {
		super.preInitUI();
		GlobalVars.initScreenParameter(this);
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(policy); 
	    }
		
		// The activity passes itself as the MainBackgroundLoginLoadable, so the task calls
		// onPreLoad, loadInBackground and onPostLoad below.
		LoadMainInBackgroundTask task = new LoadMainInBackgroundTask(this, this, TASK_TIME);
		task.execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (GlobalVars.enforceExit) {
			exit();
		} else if (delayLoadView && !contentViewLoaded) {
			showViewOrForward();
		}
	}

	@Override
	protected void initSliding() {
		super.initSliding();
		// Inflates the content view here and keeps it; onPreLoad adds the splash view into this
		// same ViewGroup, so the view must exist first.
		this.setContentView(getContentView());
		this.setBehindContentView(R.layout.menu_main_frame);
		// This right-hand menu is opened by main_right_ib; the left menu uses menu_main_frame.
		getSlidingMenu().setSecondaryMenu(R.layout.menu_main_secendmenu);
	}

	private View getContentView() {
		if (contentView == null) {

			contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_main, null);
		}
		return contentView;
	}

	private void attachDefaultFragment() {
		initFragment();
		// initFragment adds every fragment hidden, so this call is what makes the recommend
		// fragment the first one visible.
		setCurrentFragmentByTag(FRAGMENT_RECOMMEND);
		MainMenuFragment menuFragment = new MainMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
		MainSecendMenuFragment secendMenuFragment = new MainSecendMenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.secend_menu_frame, secendMenuFragment).commit();
	}

	public void setCurrentFragmentByTag(String tag) {
		// Selecting the tag that is already current does nothing, so no duplicate transaction is
		// built.
		if (!StringUtil.isEquals(current_fragment_tag, tag)) {// 点击的是当前的，不处理
			// This tag comparison ignores case, but the map lookups below do not.
			if(FRAGMENT_HOMEWORK.equalsIgnoreCase(tag)&&!UserManager.getInstance().isLogin()){
				Intent intent=new Intent(this,LoginActivity.class);
				intent.putExtra("businessid", tag);
				// Request code 1 is the one onActivityResult reads "businessid" from, to retry
				// this switch after a successful login.
				startActivityForResult(intent, 1);
				Toast.makeText(this, R.string.please_pre_login, Toast.LENGTH_SHORT).show();
			}else{
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (!StringUtil.isEmpty(current_fragment_tag) && map.get(current_fragment_tag) != null) {
					transaction.hide(map.get(current_fragment_tag));
				}
				// An unknown tag leaves the transaction uncommitted, so the current fragment stays
				// visible and current_fragment_tag stays the same.
				if (map.get(tag) != null) {
					transaction.show(map.get(tag));
					transaction.commit();
					current_fragment_tag = tag;
				}
			}
		}
	}

	private void initFragment() {
		map.put(FRAGMENT_RECOMMEND, new MainRecommendFragment());
		map.put(FRAGMENT_EXERCISE, new MainExerciseBookFragment());
		map.put(FRAGMENT_HOMEWORK, new MainHomeworkFragment());
		map.put(FRAGMENT_VIDEO, new MainVideoFragment());
		map.put(FRAGMENT_CONSULTING, new MainConsultingFragment());

		// One transaction adds all five fragments under their tags and hides them. Showing one
		// later needs no new instance, and a hidden fragment is not removed.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.content_frame, map.get(FRAGMENT_RECOMMEND), FRAGMENT_RECOMMEND);
		transaction.add(R.id.content_frame, map.get(FRAGMENT_EXERCISE), FRAGMENT_EXERCISE);
		transaction.add(R.id.content_frame, map.get(FRAGMENT_HOMEWORK), FRAGMENT_HOMEWORK);
		transaction.add(R.id.content_frame, map.get(FRAGMENT_VIDEO), FRAGMENT_VIDEO);
		transaction.add(R.id.content_frame, map.get(FRAGMENT_CONSULTING), FRAGMENT_CONSULTING);

		transaction.hide(map.get(FRAGMENT_CONSULTING));
		transaction.hide(map.get(FRAGMENT_RECOMMEND));
		transaction.hide(map.get(FRAGMENT_HOMEWORK));
		transaction.hide(map.get(FRAGMENT_EXERCISE));
		transaction.hide(map.get(FRAGMENT_VIDEO));
		transaction.commit();
	}

	private void showContentView() {
		// Set first, so from here on the back and menu keys and onResume treat the content as
		// loaded.
		contentViewLoaded = true;
		initActionBar();
		findViewById(R.id.action_bar_ll).setVisibility(View.VISIBLE);
		guideIv = (ImageView) findViewById(R.id.guide_main_recommend_iv);
		guideIv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the guide overlay hides it and consumes the event.
				GuideBook.getInstance().hide(R.id.guide_main_recommend_iv);
				return true;
			}
		});
		// Lets the sliding menu be swiped open from anywhere now that real content is present.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		if(splashView!=null){
			contentView.removeView(splashView);
			splashView = null;
		}
		// Called only after the splash is removed. It must run only once, since initFragment adds
		// new fragment instances on each call.
		attachDefaultFragment();
		// The guide waits behind the upgrade dialog; onCancel shows it when the dialog is
		// dismissed.
		if(ClientInfoManager.getInstance().hasUpgrade()){
			 showUpgradeDialog();
		}else{
			showGuide();
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showGuide() {
		GuideBook.getInstance().show(this, R.id.guide_main_recommend_iv);
	}

	private void initActionBar() {
		main_actionbar_home_ib = (ImageButton) findViewById(R.id.main_actionbar_home_ib);
		main_right_ib = (ImageButton) findViewById(R.id.main_right_ib);
		main_actionbar_title_tv = (TextView) findViewById(R.id.main_actionbar_title_tv);
		main_actionbar_home_ib.setOnClickListener(this);
		main_right_ib.setOnClickListener(this);
	}
	
    private void showUpgradeDialog() {
        UpgradeDialog updateDialog = new UpgradeDialog(this);
        updateDialog.setOnUpgradeOperateListener(this);
        updateDialog.show();
    }

	private void exit() {
		this.finish();
	}

	private void showViewOrForward() {
		showContentView();
	}

	private void gotoLoginActivity() {
		Intent intent=new Intent(this,LoginActivity.class);
		startActivityForResult(intent, 1);
	}

	public void preLogin(){
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// While the splash is up, back is swallowed, so the screen cannot be left during
				// loading.
				if (!contentViewLoaded) {
					return true;
				} else if (getSlidingMenu().isMenuShowing()) {
					getSlidingMenu().showContent();
					return true;
				} else {
					// Example: a first press at t=0 sets canBack and shows the toast. A press at
					// t=1500 falls through to super and the default back action runs. A press at
					// t=2500 counts as a first press again.
					if (!canBack) {
						canBack = true;
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								canBack = false;
							}
						}, 2000);
						Toast.makeText(this, R.string.touch_again_exit, Toast.LENGTH_SHORT).show();
						return true;
					}
				}
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				// The menu key is always consumed: before the content loads it does nothing, and
				// after that it toggles the left menu.
				if(contentViewLoaded){
					if(getSlidingMenu().isMenuShowing()){
						getSlidingMenu().showContent();
						return true;
					}
					getSlidingMenu().showMenu();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1&&resultCode==RESULT_OK) {
			String tag=data.getStringExtra("businessid");
			// LoginActivity returns the tag it was given, and the retry now passes the login check
			// if UserManager reports a logged-in user.
			if(tag!=null){
				setCurrentFragmentByTag(tag);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		  View view = getCurrentFocus();   
		  if (view != null) {  
			  InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		      imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		  }  
		// Either button first closes any open menu; only when no menu shows does it open the left
		// or the right menu.
		switch (id) {
		case R.id.main_actionbar_home_ib:
			if (getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().showContent();
			} else {
				getSlidingMenu().showMenu();
			}
			break;
		case R.id.main_right_ib:
			if (getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().showContent();
			} else {
				getSlidingMenu().showSecondaryMenu();
			}
			break;

		default:
			break;
		}
	}
	

	@Override
	public void onPreLoad() {
		findViewById(R.id.action_bar_ll).setVisibility(View.GONE);
		splashView= getLayoutInflater().inflate(R.layout.activity_start,null);
		// The splash is laid over the content with the action bar hidden; showContentView removes
		// it and shows the bar again.
		contentView.addView(splashView);
		AlphaAnimation alphaAnim = new AlphaAnimation(0.2f, 1.0f);
		alphaAnim.setDuration(TASK_TIME);
		if(splashView!=null){
			splashView.startAnimation(alphaAnim);
		}
		GlobalVars.onPreInit(this);
	}

	@Override
	public void loadInBackground() {
		// Sets up GlobalVars between onPreLoad and onPostLoad; initScreenParameter is also called
		// in preInitUI.
		GlobalVars.init(this);
		GlobalVars.initScreenParameter(this);
	}

	@Override
	public void onPostLoad(boolean isConnectNull,String message) {
		// If another activity is on top when loading ends, the content is not revealed until
		// onResume.
		if (TaskUtil.isTopActivity(this)) {
			showViewOrForward();
		} else {
			delayLoadView = true;
		}
	}

	@Override
	public void onCancel() {
		showGuide();
	}
	
	@Override
    public void onUpgrade() {
        // For a compulsory upgrade, a non-cancelable progress dialog blocks the screen; otherwise
        // a toast says the download has started and the app stays usable.
        if (ClientInfoManager.getInstance().isCompeUpgrade()){
            showProgressDialog(R.string.downloading);
            mSpinner.setCancelable(false);        
        }else{
            Toast.makeText(this, "开始下载...", Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onDownloadOK() {
		// Closes the screen only for a compulsory upgrade; an optional one just shows a toast.
		if (ClientInfoManager.getInstance().isCompeUpgrade()){
            finish();
        }else{
            Toast.makeText(this, "下载完成...", Toast.LENGTH_SHORT).show();
        }
	}

}
