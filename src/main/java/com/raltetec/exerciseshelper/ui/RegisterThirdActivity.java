/*
 * Final registration step: takes the phone and already-checked captcha from the starting intent
 * and asks for the password twice. The complete button runs checkInput, then posts user name,
 * password and captcha to the register endpoint. A state_code "0" header ends the screen with
 * RESULT_OK and the phone and password as extras. Other known codes show specific messages and
 * keep the user here.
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

public class RegisterThirdActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	private TextView phone_tv;
	private EditRelativeLayout pass_first_erl;
	private EditRelativeLayout pass_secend_erl;
	private Button complete_btn;

	private String phone;
	private String captcha;
	/**
	 * Raw text of the two password fields, refreshed on each complete tap before validation.
	 */
	private String password1;
	private String password2;

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Both extras are only passed through: the phone is displayed and sent, the captcha is
		// sent unchanged with the register request.
		phone = getIntent().getStringExtra("phone");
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
		actionBarTitleTv.setText(R.string.register);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarCustomView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_custom:
			// Cancel gives the caller no data, so RegisterSecendActivity finishes without
			// forwarding anything.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.complete_btn:
			// Passwords are taken as typed, unlike the trimmed captcha of the previous step, so
			// surrounding spaces count in both the emptiness and match checks.
			password1 = pass_first_erl.getEditText().getText().toString();
			password2 = pass_secend_erl.getEditText().getText().toString();
			registerInServer();
			break;
		}

		// 自动关闭软件盘
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

		}
	}

	/**
	 * 检查两次输入的密码是否为空且一致
	 */
	private boolean checkInput() {
		boolean valid = false;
		int warnString = -1;
		// Checks run in order and the first hit wins. Both fields empty gives the first-password
		// warning. "abc" and "abd" pass both emptiness checks and hit the mismatch warning.
		if (StringUtil.isEmpty(password1)) {
			warnString = R.string.please_input_first_pass;
		} else if (StringUtil.isEmpty(password2)) {
			warnString = R.string.please_input_secend_pass;
		} else if (!password1.equals(password2)) {
			warnString = R.string.first_not_equls_secend_pass;
		}

		if (warnString != -1) {
			Toast.makeText(this, warnString, Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}

		return valid;
	}

	private void registerInServer() {
		if (checkInput()) {

			RequestParams params = new RequestParams();
			params.put("user_name", phone);
			// Only password1 is sent; checkInput has already required it to equal password2.
			params.put("password", password1);
			params.put("captcha", captcha);
			NetworkClient.postApi("/userLogin/register", params,
					new RegistResponseHandler());
		}
	}

	class RegistResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					// "0" means registered, "1002" user already registered, "1008" phone error.
					// Any other value or a missing header falls through to the generic failure.
					if (header.getName().equals("state_code")) {
						if (StringUtil.isEquals(header.getValue(), "0")) {
							dismissDialogAndToast(R.string.register_success);

							// These extras travel back through
							// RegisterSecendActivity.onActivityResult, which forwards them with
							// RESULT_OK to its own caller.
							Intent data = new Intent();
							data.putExtra("phone", phone);
							data.putExtra("password", password1);
							setResult(RESULT_OK, data);
							finish();
							return;
						} else if (StringUtil.isEquals(header.getValue(), "1002")) {
							dismissDialogAndToast(R.string.user_is_regiest);
							return;
						} else if (StringUtil.isEquals(header.getValue(), "1008")) {
							dismissDialogAndToast(R.string.phone_error);
							return;
						}
					}
				}
			}
			// Reached when headers are null or no state_code header carries a handled value.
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
