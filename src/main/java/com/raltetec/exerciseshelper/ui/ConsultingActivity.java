/*
 * Shows one consulting item: the intent's "id" is posted to the detail endpoint, and the JSON
 * reply becomes a ConsultingDetail whose name, time and content fill the screen. The base
 * activity's hooks drive it in order: preInitUI reads the id, initUI binds the views, postInitUI
 * starts the first load, and onFailureRefresh reloads. Each load hides the content behind the
 * progress bar, and each reply path ends in showContentView.
 */
package com.raltetec.exerciseshelper.ui;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ConsultingDetail;
import com.raltetec.exerciseshelper.network.NetworkClient;

import org.apache.http.Header;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;

@SuppressLint("SetJavaScriptEnabled")
public class ConsultingActivity extends BaseActionBarActivity {
	private LinearLayout content_ll;
	private TextView title_tv, time_tv;
	private ProgressBar progressBar;

	private String information_id;
	private ConsultingDetail consultingDetail;
	private WebView webview;

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Read before initUI so that getDataFromServer has the id; it is null if the intent
		// carries no such extra.
		information_id = getIntent().getStringExtra("id");
	}

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_consulting);

		content_ll = (LinearLayout) findViewById(R.id.content_ll);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		title_tv = (TextView) findViewById(R.id.title_tv);
		time_tv = (TextView) findViewById(R.id.time_tv);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarTitleTv.setText(R.string.consulting_detail);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void hideContentView() {
		content_ll.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void showContentView() {
		// Null means no detail has been parsed yet, so the inherited refresh prompt replaces the
		// progress bar. After an earlier success, a failed reload finds the old detail still set
		// and shows it again.
		if (consultingDetail == null) {
			progressBar.setVisibility(View.GONE);
			click_refresh_tv.setVisibility(View.VISIBLE);
		} else {
			title_tv.setText(consultingDetail.getInformation_name());
			time_tv.setText(consultingDetail.getCreate_time());
			// The content field goes to loadUrl, so the WebView loads it as an address, not as
			// inline markup.
			webview.loadUrl(consultingDetail.getContent());
			content_ll.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFailureRefresh() {
		super.onFailureRefresh();
		// Re-sends the same request with the id kept from preInitUI.
		getDataFromServer();
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		getDataFromServer();
	}

	private void getDataFromServer() {
		hideContentView();

		RequestParams params = new RequestParams();
		params.put("information_Id", information_id);
		NetworkClient.postApi("/information/getInfoDetailByInformationId",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Success needs a header named exactly state_code with the value "0".
						// Without one, the code falls through to showContentView with whatever
						// detail was set before.
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									// The whole reply object is mapped onto ConsultingDetail, not
									// a nested field.
									consultingDetail = JSONUtils.fromJson(
											response.toString(),
											ConsultingDetail.class);
									showContentView();
									return;
								}
							}
						}

						showContentView();
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						showContentView();
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						showContentView();
					};
				});
	}
}
