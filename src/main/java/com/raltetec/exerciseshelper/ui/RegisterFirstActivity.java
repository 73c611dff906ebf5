/*
 * Step one of registration. It reads a phone number, validates it, and asks the server whether the
 * number is already registered. It proceeds only when it is not, which is the reverse of
 * PassForgotFirstActivity. It then requests a verification code and, once the server confirms
 * sending it, opens RegisterSecendActivity with the number. A RESULT_OK from the later steps is
 * passed on to this activity's caller, and a cancel leaves this screen open.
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

public class RegisterFirstActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private EditRelativeLayout nameErl;
	private Button nextBtn;
	/**
	 * Trimmed number from the most recent Next click, read by both chained requests and by
	 * goToNextStep.
	 */
	private String phone;

	@Override
	protected void initUI() {
		super.initUI();
		// Reuses the reset flow's first layout, so the same ids name_erl and next_btn are looked
		// up.
		setContentView(R.layout.activity_register_forgot_first);
		nameErl = (EditRelativeLayout) findViewById(R.id.name_erl);
		nextBtn = (Button) findViewById(R.id.next_btn);
		bindEvent();
	}

	private void bindEvent() {
		nextBtn.setOnClickListener(this);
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
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.actionbar_custom:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.next_btn:
			// Leading and trailing spaces are dropped before validation and before sending.
			phone = nameErl.getEditText().getText().toString().trim();
			sendCaptchaInServer();
			break;

		default:
			break;
		}
		// Runs after the switch for every click, including after finish on the cancel path.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is forwarded with its data; requestCode is ignored.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Same rules as the reset flow: a non-empty number that StringUtil.isMobileNO accepts,
	 * otherwise one Toast for the first rule that fails.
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
			Toast.makeText(RegisterFirstActivity.this, resId,
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	private void sendCaptchaInServer() {
		if (checkInput()) {
			// The dialog stays up through the code request, because each path that ends the chain
			// calls dismissDialogAndToast.
			showProgressDialog(R.string.get_server_data);
			// first 先请求注册过没有
			checkPhoneInServer();
		}
	}

	private void checkPhoneInServer() {
		RequestParams params = new RequestParams();
		params.put("user_name", phone);
		NetworkClient.postApi("/userLogin/validateUserName", params,
				new RegisterHandler());
	}

	class RegisterHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			// Stays -1 unless state_code is 1002, in which case it falls back to R.string.failure
			// below.
			int resId = -1;
			if (null != headers) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						// 1002 means the number is taken, so the message is recorded and the loop
						// keeps scanning. 1001 means the number is free, so a code is requested
						// and the dialog stays up. Any other value shows R.string.failure.
						if (StringUtil.isEquals(header.getValue(), "1002")) { // 1002
																			// 已经注册过的用户
							resId = R.string.phone_is_regiested;
						} else if (StringUtil
								.isEquals(header.getValue(), "1001")) {// 进入获取验证码页面
							getCaptchaInServer();
							return;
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

	public void getCaptchaInServer() {
		RequestParams params = new RequestParams();
		params.put("user_name", phone);
		NetworkClient.postApi("/userLogin/captcha", params,
				new CaptchaHandler());
	}

	public void goToNextStep() {
		Intent intent = new Intent(RegisterFirstActivity.this,
				RegisterSecendActivity.class);
		intent.putExtra("phone", phone);
		// The request code 3 is not checked when the result comes back.
		startActivityForResult(intent, 3);
	}

	class CaptchaHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						// "0" opens step two after the code-sent message, while 1009 and 1010 get
						// their own messages. Any other value or a missing header shows
						// R.string.failure.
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
