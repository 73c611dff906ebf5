/*
 * Step one of a password reset. It reads a phone number, checks it locally, then asks the server
 * whether the number belongs to a registered account, and only if it does asks the server to send
 * a verification code. The two requests are chained: ForgotHandler's success path calls
 * getCaptchaInServer, and CaptchaHandler's success path opens PassForgotSecendActivity with the
 * number. Both handlers read the phone field when their replies arrive. A RESULT_OK coming back
 * from the next screen is passed on to this activity's caller.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

import org.apache.http.Header;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class PassForgotFirstActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	/**
	 * Input row for the phone number; its inner EditText is read again on each Next click.
	 */
	private EditRelativeLayout nameErl;
	private Button next_btn;
	/**
	 * Trimmed number from the most recent Next click. Both requests and the extra given to the
	 * next screen read this field, not the text box.
	 */
	private String phone;

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_register_forgot_first);
		nameErl = (EditRelativeLayout) findViewById(R.id.name_erl);
		next_btn = (Button) findViewById(R.id.next_btn);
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
		// onClick handles the id R.id.actionbar_custom by ending this screen with RESULT_CANCELED,
		// so the custom action bar view acts as the back control.
		actionBarCustomView.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.actionbar_custom:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.next_btn: {
			// Hides the soft keyboard from whichever view has focus. This is skipped when nothing
			// has focus, because getCurrentFocus returns null then.
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						view.getApplicationWindowToken(), 0);
			}
			// Leading and trailing spaces are dropped before the empty and mobile-number checks,
			// and before the number is sent.
			phone = nameErl.getEditText().getText().toString().trim();
			sendCaptchaInServer();
		}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is passed up, and it keeps the data Intent that holds the phone
		// and new password. On a cancel this screen stays open so the number can be changed.
		// requestCode is not checked.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Returns true only when phone is non-empty and StringUtil.isMobileNO accepts it. Otherwise it
	 * shows one Toast for the first rule that fails, with -1 standing for "no error".
	 */
	private boolean checkInput() {
		boolean valid = false;
		final int resId;

		if (StringUtil.isEmpty(phone)) {
			resId = R.string.please_input_phone;
		} else if (!StringUtil.isMobileNO(phone)) {
			resId = R.string.please_input_correct_phone;
		} else {
			resId = -1;
		}

		if (resId != -1) {
			Toast.makeText(PassForgotFirstActivity.this, resId,
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	private void sendCaptchaInServer() {
		if (checkInput()) {
			// The progress dialog stays up across both chained requests, because every handler
			// path that ends the chain calls dismissDialogAndToast.
			showProgressDialog(R.string.get_server_data);
			// first 先请求注册过没有
			checkPhoneInServer();
		}
	}

	private void checkPhoneInServer() {
		RequestParams params = new RequestParams();
		params.put("user_name", phone);
		NetworkClient.postApi("/userLogin/validateUserName", params,
				new ForgotHandler());
	}

	public void getCaptchaInServer() {
		RequestParams params = new RequestParams();
		params.put("user_name", phone);
		NetworkClient.postApi("/userLogin/captcha", params,
				new CaptchaHandler());
	}

	public void goToNextStep() {
		Intent intent = new Intent(PassForgotFirstActivity.this,
				PassForgotSecendActivity.class);
		intent.putExtra("phone", phone);
		// The request code 6 is not read back; onActivityResult reacts only to the result code.
		startActivityForResult(intent, 6);
	}

	class ForgotHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Stays -1 unless a known state_code is seen, in which case it falls back to
			// R.string.failure below.
			int resId = -1;
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					// The header name must equal "state_code" exactly. For a reset the number must
					// already exist: 1002 goes on to request a code and leaves the dialog showing,
					// 1001 records the not-registered message, and any other value or a missing
					// header ends in R.string.failure.
					if (header.getName().equals("state_code")) {
						if (StringUtil.isEquals(header.getValue(), "1002")) {// 已经注册过的用户，否则手机号未注册
							// 先走去获取验证码。在跳转到下一步
							getCaptchaInServer();
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1001")) {
							resId = R.string.phone_not_regiest;
						}
					}
				}
			}
			if (resId == -1) {
				resId = R.string.failure;
			}
			dismissDialogAndToast(resId);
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

	class CaptchaHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// "0" shows the code-sent message and opens step two, while 1009 and 1010 each get
			// their own message. Any other value or a missing header shows R.string.failure, and
			// HTTP errors arrive in the onFailure overloads.
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						if (StringUtil.isEquals(header.getValue(), "0")) {
							dismissDialogAndToast(R.string.captcha_is_send);
							goToNextStep();
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1009")) {// 重复获取验证码
							dismissDialogAndToast(R.string.captcha_is_fill);
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1010")) {// 重发验证码过快
							dismissDialogAndToast(R.string.captcha_send_low);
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
