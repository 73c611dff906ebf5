/*
 * Singleton that connects the Umeng update agent to this class. The constructor sets the agent's
 * options and listeners once. checkUpdate stores the context and starts a check, and
 * onUpdateReturned uses that stored context to show a dialog or a toast.
 */
package com.raltetec.exerciseshelper.ui.helper;

import android.content.Context;
import android.widget.Toast;

import com.umeng.common.Log;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.raltetec.exerciseshelper.R;

/**
 * 自动更新提示助手
 */
public class UmengUpdateHelper implements UmengUpdateListener, UmengDownloadListener {

	private Context context;
	/**
	 * Created eagerly at class load, so the agent settings are applied before getInstance returns.
	 */
	private static UmengUpdateHelper instance = new UmengUpdateHelper();

	public static UmengUpdateHelper getInstance() {
		return instance;
	}

	private UmengUpdateHelper() {
		Log.LOG = true;
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi接入情况下也检查更新
		UmengUpdateAgent.setUpdateAutoPopup(false);// 不自动弹出更新对话框
		UmengUpdateAgent.setUpdateListener(this);
		UmengUpdateAgent.setOnDownloadListener(this);
	}

	public void checkUpdate(Context context) {
		// The context must be stored before update runs, because the callback has no context of
		// its own. A later call replaces it.
		this.context = context;
		UmengUpdateAgent.update(context);
	}
	
	/***
	 * This implementation is used to receive update status
	 * 
	 * @param updateStatus
	 *            update status
	 * @param updateInfo
	 *            update information if has update, otherwise is null
	 */
	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// Status values other than the three listed do nothing.
		switch (updateStatus) {
		case 0: // has update
			android.util.Log.i("--->", "callback result");
			UmengUpdateAgent.showUpdateDialog(context, updateInfo);
			break;
		case 1: // has no update
			Toast.makeText(context, R.string.check_update_is_new, Toast.LENGTH_SHORT).show();
			break;
		case 2: // none wifi
			Toast.makeText(context, R.string.check_update_no_wifi, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void OnDownloadEnd(int result) {
	}

}
