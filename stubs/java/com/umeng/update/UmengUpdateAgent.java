/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent: asks the app's own stand-in server
 * (<server_url>/umeng/update) instead of Umeng's service.
 */
package com.umeng.update;

import org.apache.http.Header;
import org.json.JSONObject;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Checks for a newer version: POST version_code to <server_url>/umeng/update, which answers
 * {"update":"Yes"|"No","version_code":int,"version":str,"update_log":str,"path":apk URL,"target_size":str}.
 * The listener gets 0 with the response, 1 when there is none, 2 when Wi-Fi is required and
 * missing, 3 when the server cannot be reached.
 */
public class UmengUpdateAgent {

	private static volatile boolean sUpdateOnlyWifi = true;
	private static volatile boolean sUpdateAutoPopup = true;
	private static volatile UmengUpdateListener sUpdateListener;
	private static volatile UmengDownloadListener sDownloadListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	/** When true, update() shows the dialog itself on a newer version. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
		sUpdateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		sUpdateListener = l;
	}

	/** Stored only: the download goes to the platform DownloadManager, which reports nothing back here. */
	public static void setOnDownloadListener(UmengDownloadListener l) {
		sDownloadListener = l;
	}

	/** Asks the server; the listener is answered on the calling thread's Looper. */
	public static void update(final Context context) {
		if (sUpdateOnlyWifi) {
			NetworkInfo info = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
				returned(2, null);
				return;
			}
		}
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The address comes from the app's server_url string resource. If that resource is
		// missing, getIdentifier gives 0 and getString throws Resources.NotFoundException, whereas
		// the SDK asks its own service.
		String serverUrl = context.getString(context.getResources().getIdentifier("server_url",
				"string", context.getPackageName()));
		RequestParams params = new RequestParams();
		params.put("version_code", String.valueOf(versionCode));
		new AsyncHttpClient().post(context, serverUrl + "/umeng/update", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						if (!"Yes".equals(json.optString("update"))) {
							returned(1, null);
							return;
						}
						UpdateResponse response = new UpdateResponse();
						response.hasUpdate = true;
						response.version = json.optString("version");
						response.updateLog = json.optString("update_log");
						response.path = json.optString("path");
						response.size = json.optString("target_size");
						if (sUpdateAutoPopup) showUpdateDialog(context, response);
						returned(0, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						returned(3, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						returned(3, null);
					}
				});
	}

	/** Shows the version and its note; "立即更新" hands the apk URL to the platform DownloadManager. */
	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + response.version)
				.setMessage(response.updateLog)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadManager dm = (DownloadManager) context
								.getSystemService(Context.DOWNLOAD_SERVICE);
						// The bare request takes DownloadManager's defaults and nothing here
						// follows the download, while the SDK downloads the apk itself and reports
						// to the download listener.
						dm.enqueue(new DownloadManager.Request(Uri.parse(response.path)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private static void returned(int status, UpdateResponse response) {
		UmengUpdateListener l = sUpdateListener;
		if (l != null) {
			l.onUpdateReturned(status, response);
		}
	}
}
