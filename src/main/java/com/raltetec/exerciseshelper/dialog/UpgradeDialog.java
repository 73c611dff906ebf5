/*
 * Offers an app upgrade and carries it out through the system DownloadManager. Tapping OK
 * dismisses the dialog and notifies the listener. If an apk is already at ClientInfoManager's file
 * path it is installed; otherwise a download to that path is enqueued and a receiver is registered
 * for completion broadcasts. The download id is kept in default SharedPreferences under DL_ID, and
 * the receiver looks the download up by that id. It installs on success and clears the id and the
 * download on failure. The listener is optional; when none is set, no callbacks are made.
 */
package com.raltetec.exerciseshelper.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;

import java.io.File;

public class UpgradeDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Preference key holding the id returned by DownloadManager.enqueue. queryDownloadStatus and
	 * the failure cleanup both read the id from here rather than from the broadcast.
	 */
	private static final String DL_ID = "appDownloadId";

	private ImageView umeng_update_wifi_indicator;
	private TextView umeng_update_content;
	private Button umeng_update_id_ok;
	private Button umeng_update_id_cancel;

	@SuppressLint("NewApi")
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's id is only logged. Any completion broadcast triggers a check of the
			// download whose id was saved under DL_ID.
			Log.v("intent", intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) + "");
			queryDownloadStatus();
		}
	};

	private Context context;
	private SharedPreferences prefs;
	private ClientInfoManager clientInfoManager;
	private OnUpgradeOperateListener onUpgradeOperateListener;
	@SuppressLint("NewApi")
	private DownloadManager downloadManager;

	public interface OnUpgradeOperateListener {

		/**
		 * 开始下载
		 */
		void onUpgrade();

		/**
		 * 下载完成
		 */
		void onDownloadOK();

		/**
		 * 取消下载
		 */
		void onCancel();
	}

	public UpgradeDialog(Context context) {
		super(context);
		this.context = context;

		init();
	}

	@SuppressLint("NewApi")
	private void init() {
		setCancelable(false);// 不允许按back键取消
		setContentView(R.layout.umeng_update_dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		clientInfoManager = ClientInfoManager.getInstance();

		umeng_update_wifi_indicator = (ImageView) findViewById(R.id.umeng_update_wifi_indicator);
		umeng_update_wifi_indicator.setVisibility(ImageView.GONE);

		umeng_update_content = (TextView) findViewById(R.id.umeng_update_content);
		umeng_update_content.setText(clientInfoManager.getUpgradeContent());

		umeng_update_id_ok = (Button) findViewById(R.id.umeng_update_id_ok);
		umeng_update_id_cancel = (Button) findViewById(R.id.umeng_update_id_cancel);

		umeng_update_id_ok.setOnClickListener(this);
		umeng_update_id_cancel.setOnClickListener(this);
		// 强制更新时隐藏取消按钮
		if (clientInfoManager.isCompeUpgrade()) {
			umeng_update_id_cancel.setVisibility(Button.GONE);
		}

		// Both objects are needed later by downLoadByDownloadManage and queryDownloadStatus, so
		// they must be set before OK can be tapped.
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.umeng_update_id_ok:
			updateApp();
			break;
		case R.id.umeng_update_id_cancel:
			cancelUpdateApp();
			break;

		default:
			break;
		}
	}

	/**
	 * 开始升级应用的操作
	 */
	private void updateApp() {
		// inform the listener about the operation
		dismiss();
		if (onUpgradeOperateListener != null) {
			onUpgradeOperateListener.onUpgrade();
		}
		// get the filename
		File file = new File(clientInfoManager.getFilePathName());

		// An apk already at the target path is installed at once without a new download, and
		// installApp then also fires onDownloadOK.
		if (file.exists()) {
			installApp();
		} else {
			downLoadByDownloadManage();
		}
	}

	@SuppressLint("NewApi")
	private void downLoadByDownloadManage() {

		// The receiver is registered before enqueueing, so the completion broadcast is not missed.
		// queryDownloadStatus unregisters it once the download succeeds or fails.
		context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		String url = clientInfoManager.getDownloadUrl();
		Uri resource = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(resource);

		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);

		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The MIME type is looked up from the URL's file extension. An extension the map does not
		// know yields null.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		request.setMimeType(mimeString);

		request.setShowRunningNotification(true);
		request.setVisibleInDownloadsUi(true);

		// The apk goes where updateApp looks for it and installApp installs it from.
		File file = new File(clientInfoManager.getFilePathName());
		// Creates any missing parent directories so the download manager can write the file to
		// this destination.
		file.getParentFile().mkdirs();
		request.setDestinationUri(Uri.fromFile(file));
		request.setTitle(context.getResources().getString(R.string.app_name));

		long id = downloadManager.enqueue(request);

		// commit() writes synchronously, so the id is stored before this method returns and before
		// any completion broadcast is handled.
		prefs.edit().putLong(DL_ID, id).commit();
	}

	@SuppressLint("NewApi")
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(prefs.getLong(DL_ID, 0));
		Cursor c = downloadManager.query(query);
		// If no row matches the saved id, the cursor is empty and the method only closes it.
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// Paused, pending and running all end at the same break. An in-progress download is
			// left alone and the receiver stays registered.
			case DownloadManager.STATUS_PAUSED:
				Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v("down", "STATUS_RUNNING");
				// 正在下载，不做任何事情
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// 完成
				Log.v("down", "下载完成");
				context.unregisterReceiver(receiver);
				installApp();
				break;
			case DownloadManager.STATUS_FAILED:
				// 清除已下载的内容
				Log.v("down", "STATUS_FAILED");
				context.unregisterReceiver(receiver);
				// The failed download is removed from the manager and its id is dropped from
				// preferences, so no stale id remains under DL_ID.
				downloadManager.remove(prefs.getLong(DL_ID, 0));
				prefs.edit().remove(DL_ID).commit();
				break;
			}
		}
		c.close();
	}

	/**
	 * 安装应用
	 */
	protected void installApp() {
		// inform the listener about the operation
		if (onUpgradeOperateListener != null) {
			onUpgradeOperateListener.onDownloadOK();
		}

		String fileName = clientInfoManager.getFilePathName();

		// Hands the apk to the system through an ACTION_VIEW intent on its file URI with the
		// Android package MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private void cancelUpdateApp() {
		// inform the listener about the operation
		dismiss();
		if (onUpgradeOperateListener != null) {
			onUpgradeOperateListener.onCancel();
		}
	}

	public void setOnUpgradeOperateListener(OnUpgradeOperateListener onUpgradeOperateListener) {
		this.onUpgradeOperateListener = onUpgradeOperateListener;
	}

}
