/*
 * Settings screen that routes taps on its rows to feedback, about, cache clearing, update checking
 * and logout. initUI binds the rows with this activity as their click listener, and postInitUI
 * then starts a worker thread that measures the file cache and posts the size string to handler,
 * which writes it into cache_size_tv. Clearing the cache posts a fixed size through the same
 * handler, so cache_size_tv is only changed inside handleMessage.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.dialog.UpgradeDialog;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.manager.FileManager;
import com.raltetec.exerciseshelper.manager.UserManager;

/**
 * 设置页面
 */
public class SettingActivity extends BaseNoTitleBarActivity implements
		View.OnClickListener {
	
	private RelativeLayout feedback_rl, exit_rl, check_update_rl,
			about_me_rl, clear_cache_rl;
	private ImageView check_update_iv;
	private TextView cache_size_tv;

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_setting);

		feedback_rl = (RelativeLayout) findViewById(R.id.feedback_rl);
		feedback_rl.setOnClickListener(this);
		exit_rl = (RelativeLayout) findViewById(R.id.exit_rl);
		exit_rl.setOnClickListener(this);
		check_update_rl = (RelativeLayout) findViewById(R.id.check_update_rl);
		check_update_rl.setOnClickListener(this);
		check_update_iv = (ImageView) findViewById(R.id.check_update_iv);
		// The update badge is only made visible here, once per initUI; it is not refreshed while
		// the screen stays open.
		if (ClientInfoManager.getInstance().hasUpgrade()) {
			check_update_iv.setVisibility(View.VISIBLE);
		}
		about_me_rl = (RelativeLayout) findViewById(R.id.about_me_rl);
		about_me_rl.setOnClickListener(this);
		clear_cache_rl = (RelativeLayout) findViewById(R.id.clear_cache_rl);
		clear_cache_rl.setOnClickListener(this);
		cache_size_tv = (TextView) findViewById(R.id.cache_size_tv);
		
		actionBarCustomView = findViewById(R.id.actionbar_custom);
		actionBarCustomView.setOnClickListener(this);
	}
	
	@Override
	protected void postInitUI() {
		super.postInitUI();
		showCache();
	}

	/**
	 * 在界面上显示缓存大小
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String cache = (String) msg.obj;
			cache_size_tv.setText(cache);
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_custom:
			finish();
			break;
		case R.id.clear_cache_rl:
			cleanCache();
			break;
		case R.id.check_update_rl:
			checkUpdate();
			break;
		case R.id.about_me_rl:
			aboutMe();
			break;
		case R.id.feedback_rl:
			// Feedback opens only when checkIsLogin returns true.
			if (checkIsLogin()) {
				Intent intent = new Intent(SettingActivity.this,
						FeedbackActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.exit_rl:
			// The global exit flag is set and the user cleared before this screen closes.
			exitApp();
			finish();
			break;
		}
	}

	private void aboutMe() {
		Intent intent = new Intent(this, AboutMeActivity.class);
		startActivity(intent);
	}

	/**
	 * 显示程序缓存数据大小
	 */
	private void showCache() {
		// The cache is measured off the UI thread, and the result goes through handler because
		// cache_size_tv must be set on the thread that owns it.
		Thread t = new Thread(new Runnable() {
			public void run() {
				String cache = FileManager.getInstance()
						.getFileCacheSizeString();
				Message msg = handler.obtainMessage();
				msg.obj = cache;
				handler.sendMessage(msg);
			}
		});
		t.start();// 启动子线程显示缓存数据大小
	}

	/**
	 * 清理缓存
	 */
	private void cleanCache() {
		// Clearing runs synchronously on the UI thread, and the label is then set to a fixed "0K"
		// instead of measuring again.
		FileManager.getInstance().cleanCache();// 清除缓存
		// 显示缓存大小
		Message msg = handler.obtainMessage();
		msg.obj = "0K";
		handler.sendMessage(msg);
		Toast.makeText(SettingActivity.this, R.string.cache_chean_success,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		if (ClientInfoManager.getInstance().hasUpgrade()) { 
			// 需要更新，显示升级提示对话框
			UpgradeDialog dialog = new UpgradeDialog(this);
			dialog.show();
		} else {
			Toast.makeText(SettingActivity.this,
					R.string.check_update_is_new, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 退出
	 */
	private void exitApp() {
		GlobalVars.enforceExit = true;
		UserManager.getInstance().cleanUser();
	}

}
