/*
 * Final step of a password reset. It takes the phone and code from the extras, reads the new
 * password twice, requires both entries to be filled in and identical, then posts the phone,
 * password and code to the reset endpoint. On state_code "0" it finishes with RESULT_OK and an
 * Intent holding the phone and new password, which the two earlier screens forward to whoever
 * started the flow. Other replies and network errors show a message and keep this screen open.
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

public class PassForgotThirdActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private TextView phone_tv;
	private EditRelativeLayout pass_first_erl;
	private EditRelativeLayout pass_secend_erl;
	private Button complete_btn;
	private String phone;
	private String captcha;
	/**
	 * Raw text of the two password boxes, not trimmed. Spaces therefore count in the equality
	 * check and are sent as typed.
	 */
	private String password1;
	private String password2;

	@Override
	protected void preInitUI() {
		super.preInitUI();
		phone = getIntent().getStringExtra("phone");
		// The code accepted in step two is sent again with the reset request.
		captcha = getIntent().getStringExtra("captcha");
	}

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_register_forgot_third);
		phone_tv = (TextView) findViewById(R.id.phone_tv);
		pass_first_erl = (EditRelativeLayout) findViewById(R.id.pass_first_erl);
		pass_secend_erl = (EditRelativeLayout) findViewById(R.id.pass_secend_erl);
		complete_btn = (Button) findViewById(R.id.complete_btn);
		phone_tv.setText(phone);
		bindEvent();
	}

	private void bindEvent() {
		complete_btn.setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_custom:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.complete_btn:
			// Read without trim, unlike the phone and code in the earlier steps.
			password1 = pass_first_erl.getEditText().getText().toString();
			password2 = pass_secend_erl.getEditText().getText().toString();
			forgotPassInServer();
			break;

		default:
			break;
		}
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	private boolean checkInput() {
		boolean valid = false;
		final int resId;

		// Checks run in order and only the first failure is shown. For example, "abc" and "abd"
		// pass both empty checks and stop at first_not_equls_secend_pass.
		if (StringUtil.isEmpty(password1)) {
			resId = R.string.please_input_first_pass;
		} else if (StringUtil.isEmpty(password2)) {
			resId = R.string.please_input_secend_pass;
		} else if (!password1.equals(password2)) {
			resId = R.string.first_not_equls_secend_pass;
		} else {
			resId = -1;
		}

		if (resId != -1) {
			Toast.makeText(PassForgotThirdActivity.this, resId,
					Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	private void forgotPassInServer() {
		if (checkInput()) {
			RequestParams params = new RequestParams();
			params.put("user_name", phone);
			// Only password1 is sent; checkInput has already required it to equal password2.
			params.put("password", password1);
			params.put("captcha", captcha);
			NetworkClient.postApi("/userLogin/resetPassword", params,
					new ForgotResponseHandler());
		}
	}

	class ForgotResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						// "0" completes the reset. 1001 and 1008 both show the wrong-code message,
						// and any other value or a missing header shows R.string.failure.
						if (StringUtil.isEquals(header.getValue(), "0")) {
							dismissDialogAndToast(R.string.pass_update_success);
							// The "phone" and "password" extras are what step two and step one
							// pass upward unchanged through setResult(RESULT_OK, data).
							Intent data = new Intent();
							data.putExtra("phone", phone);
							data.putExtra("password", password1);
							setResult(RESULT_OK, data);
							finish();
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1001")) {// 验证码错误
							dismissDialogAndToast(R.string.captcha_is_error);
							return;
						} else if (StringUtil.isEquals(header.getValue(),
								"1008")) {// 验证码错误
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
