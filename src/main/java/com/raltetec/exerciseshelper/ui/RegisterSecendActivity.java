/*
 * Second step of registration: shows the phone number passed in by the caller, asks for a captcha
 * and checks it against the server before opening the password step. A tap on the next button
 * trims the captcha, rejects it if empty, and posts it with the phone to the validation endpoint.
 * The response's state_code header decides the outcome. On success, RegisterThirdActivity is
 * started for a result. Whatever that step returns makes this screen finish too, forwarding an OK
 * result with its data to whoever opened this one.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

import org.apache.http.Header;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class RegisterSecendActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	private TextView phone_tv;
	private EditRelativeLayout auth_erl;
	private Button next_btn;

	/**
	 * phone comes from the starting intent; captcha holds the last trimmed input and is both sent
	 * for checking and handed to the next step.
	 */
	private String phone;
	private String captcha;

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Read here so initUI can show it and both the server check and goToNextStep can send it.
		phone = getIntent().getStringExtra("phone");
	}

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_register_forgot_secend);
		phone_tv = (TextView) findViewById(R.id.phone_tv);
		auth_erl = (EditRelativeLayout) findViewById(R.id.auth_erl);
		next_btn = (Button) findViewById(R.id.next_btn);
		phone_tv.setText(phone);
		bindEvent();

	}

	private void bindEvent() {
		next_btn.setOnClickListener(this);
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarTitleTv.setText(R.string.register);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarCustomView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_custom:
			// The back arrow ends the flow with a cancelled result and no data.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.next_btn:
			// Trimming keeps stray spaces out of the captcha, so input of only spaces reaches
			// checkInput as an empty string.
			captcha = auth_erl.getEditText().getText().toString().trim();
			checkCaptchaInServer();
			break;
		}

		// 自动关闭软件盘
		View view = getCurrentFocus();
		// Runs after either branch, so the keyboard is hidden even when the tap only finishes the
		// screen.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

		}
	}

	/**
	 * 检查是否已输入验证码
	 */
	private boolean checkInput() {
		boolean valid = false;
		// -1 marks "no warning"; any resource id assigned below replaces it.
		int warnString = -1;
		if (StringUtil.isEmpty(captcha)) {
			warnString = R.string.please_input_captcha;
		}

		if (warnString != -1) {
			Toast.makeText(this, warnString, Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	private void checkCaptchaInServer() {
		if (checkInput()) {
			RequestParams params = new RequestParams();
			params.put("user_name", phone);
			params.put("captcha", captcha);
			NetworkClient.postApi("/userLogin/validateCaptcha", params,
					new CheckCaptchaHandler());
		}
	}

	class CheckCaptchaHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Only the first state_code header with value "0" or "1000" ends the scan. Any other
			// value, no such header, or null headers falls through to the generic failure message.
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						if (StringUtil.isEquals(header.getValue(), "0")) {
							dismissDialogAndToast(R.string.check_success);
							goToNextStep();
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1000")) {
							dismissDialogAndToast(R.string.captcha_is_error);
							return;
						} 
					}
				}
			}
			dismissDialogAndToast(R.string.failure);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Both failure overloads, with a text body or with a JSON body, report the same
			// generic failure.
			dismissDialogAndToast(R.string.failure);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			dismissDialogAndToast(R.string.failure);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any returned result is handled. Only RESULT_OK is
		// forwarded with the phone and password data. finish runs either way, so leaving step
		// three also leaves this step.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
		}
		finish();
	}

	public void goToNextStep() {
		Intent intent = new Intent(this, RegisterThirdActivity.class);
		intent.putExtra("phone", phone);
		intent.putExtra("captcha", captcha);
		// Both the phone and the validated captcha go along because the register request in the
		// next step sends them again.
		startActivityForResult(intent, 4);
	}
}
