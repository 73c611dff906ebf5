/*
 * Step two of a password reset. It shows the phone number handed over in the "phone" extra, reads
 * the verification code the user typed, and posts both to the server for checking. A reply with
 * state_code "0" opens PassForgotThirdActivity with the phone and code. When that screen returns,
 * a RESULT_OK and its data are passed up, and this screen closes whatever the result was.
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

public class PassForgotSecendActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private EditRelativeLayout auth_erl;
	private Button next_btn;
	private String phone;
	/**
	 * Trimmed code from the most recent Next click. The third step receives it too and sends it
	 * again with the new password.
	 */
	private String captcha;

	private TextView phone_tv;

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Read here so initUI can display it and the request can send it. It is null if the extra
		// is absent.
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
		actionBarTitleTv.setText(R.string.reset_pass);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarCustomView.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.actionbar_custom:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.next_btn:
			captcha = auth_erl.getEditText().getText().toString().trim();
			checkCaptchaInServer();
			break;

		default:
			break;
		}
		// Runs after the switch for every click, including the cancel path where finish has
		// already been called.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	private boolean checkInput() {
		boolean valid = false;
		final int resId;

		// Only emptiness is checked here; whether the code matches is decided by the server's
		// state_code.
		if (StringUtil.isEmpty(captcha)) {
			resId = R.string.please_input_captcha;
		} else {
			resId = -1;
		}

		if (resId != -1) {
			Toast.makeText(PassForgotSecendActivity.this, resId,
					Toast.LENGTH_SHORT).show();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// finish runs for any result, so backing out of step three also closes this screen.
		// Without setResult, this screen returns RESULT_CANCELED, which leaves step one open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
		}
		finish();
	}

	public void goToNextStep() {
		Intent intent = new Intent(PassForgotSecendActivity.this,
				PassForgotThirdActivity.class);
		intent.putExtra("phone", phone);
		intent.putExtra("captcha", captcha);
		// The request code 7 is not read back in onActivityResult.
		startActivityForResult(intent, 7);
	}

	class CheckCaptchaHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						// "0" means the code was accepted and the flow moves to step three. "1000"
						// shows the wrong-code message, and any other value or a missing header
						// shows R.string.failure.
						if (StringUtil.isEquals(header.getValue(), "0")) {
							dismissDialogAndToast(R.string.check_success);
							goToNextStep();
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1000")) {// 验证码错误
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
			dismissDialogAndToast(R.string.failure);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			dismissDialogAndToast(R.string.failure);
		}
	}
}
