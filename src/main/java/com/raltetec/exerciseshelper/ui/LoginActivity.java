/*
 * Collects a phone number and password, validates them and runs a LoginControlTask. The task's
 * callbacks show progress and report the message; on success they save the user and finish with
 * RESULT_OK, carrying back the "businessid" extra the screen was started with. A pending
 * compulsory upgrade blocks the screen: it is checked when the UI is built and again before every
 * login attempt. The upgrade dialog's callbacks then cancel or close the activity. The register
 * and forgot-password screens return credentials through onActivityResult, which fills the fields
 * and logs in at once.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.dialog.UpgradeDialog;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.task.LoginControlTask;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

import raltetec.framework.tools.StringUtil;

public class LoginActivity extends BaseNoTitleBarActivity implements View.OnClickListener,UpgradeDialog.OnUpgradeOperateListener{

	/**
	 * The caller's "businessid" extra, kept unchanged and returned in the result intent so the
	 * caller can go on with what needed the login.
	 */
	private String mTag;
	private EditRelativeLayout nameErl;
	private EditRelativeLayout passErl;
	private Button loginBtn;
	private ImageButton forgetPassIb;
	private ImageButton registerIb;
	/**
	 * The credentials for the next login attempt: set from the trimmed fields on a button click,
	 * or from the extras that the register or password-reset screen returns.
	 */
	private String name;
	private String pass;
	
	@Override
	protected void preInitUI() {
		super.preInitUI();
		mTag=getIntent().getStringExtra("businessid");
	}
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_login);
		initActionBarView();
		nameErl=(EditRelativeLayout) findViewById(R.id.name_erl);
		passErl=(EditRelativeLayout) findViewById(R.id.pass_erl);
		loginBtn=(Button) findViewById(R.id.login_btn);
		forgetPassIb=(ImageButton) findViewById(R.id.forget_pass_ib);
		registerIb=(ImageButton) findViewById(R.id.register_ib);
		bindEvent();
		// Shows the upgrade dialog at once when a compulsory upgrade is pending; the return value
		// is not used here.
		checkCompeUpgrade();
		
	}
	private void initActionBarView() {
		actionBarCustomView = findViewById(R.id.actionbar_custom);
		actionBarHomeAsUpIv = (ImageView) actionBarCustomView.findViewById(R.id.home_as_up);
		actionBarTitleTv = (TextView) actionBarCustomView.findViewById(R.id.title);
		
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarTitleTv.setText(R.string.login);
		// Clicking anywhere on the custom action bar, not just the up arrow, closes the screen.
		actionBarCustomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void bindEvent(){
		loginBtn.setOnClickListener(this);
		registerIb.setOnClickListener(this);
		forgetPassIb.setOnClickListener(this);
	}
	/**
	 * Returns true when a compulsory upgrade is pending, after opening a dialog that reports back
	 * to this activity through onCancel, onUpgrade and onDownloadOK.
	 */
	private boolean checkCompeUpgrade() {
		boolean upgrading = false;
		if (ClientInfoManager.getInstance().isCompeUpgrade()) {
			UpgradeDialog updateDialog = new UpgradeDialog(this);
			updateDialog.setOnUpgradeOperateListener(this);
			updateDialog.show();
			upgrading = true;
		} 
		return upgrading;
	}
	
	private void getClientUpdateInfo() {
	}

	
	@Override
	public void onClick(View v) {
		  // Hides the soft keyboard from whatever view has focus before the click is handled.
		  View view = getCurrentFocus();   
		  if (view != null) {  
			  InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		      imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		  }  
		
		if(v==loginBtn){
			name=nameErl.getEditText().getText().toString().trim();
			pass=passErl.getEditText().getText().toString().trim();
			login();
		}else if (v == forgetPassIb) {
			Intent intent = new Intent(this, PassForgotFirstActivity.class);
			// Request codes 5 and 2 are the ones onActivityResult matches to fill the fields and
			// log in.
			startActivityForResult(intent, 5);
		} else if (v == registerIb) {
			Intent intent = new Intent(this, RegisterFirstActivity.class);
			startActivityForResult(intent, 2);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Both screens are read for "phone" and "password" extras; the values are put in the
			// fields and submitted without another tap.
			if (requestCode == 2 || requestCode == 5) {
				name = data.getStringExtra("phone");
				pass = data.getStringExtra("password");
				nameErl.getEditText().setText(name);
				passErl.getEditText().setText(pass);
				login();
			}
		}
	}
	
	/**
	 * Checks run in order and only the first failure is toasted. If both fields are empty, the
	 * user sees only the empty-name message. A non-empty name that fails StringUtil.isMobileNO is
	 * reported only once the password is filled in.
	 */
	private boolean checkInput(){
		boolean iscorrent = false;
		int resId = -1;
		
		if (StringUtil.isEmpty(name)) {
			resId = R.string.user_name_no_empty;
		} else if (StringUtil.isEmpty(pass)) {
			resId = R.string.user_pwd_no_empty;
		}else if (!StringUtil.isMobileNO(name)) {
			resId = R.string.user_format_error;
		}
		if(resId != -1){
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
		}else{
			iscorrent = true;
		}
		return iscorrent;
	}

	private void login() {
		// Checked again on each attempt, so a pending compulsory upgrade reopens its dialog
		// instead of logging in.
		if(checkCompeUpgrade()){
			return;
		}
		if(!checkInput()){
			return;
		}
		LoginControlTask loginControl=new LoginControlTask(loginCallBack, this);
		loginControl.login(name, pass);
	}
	
	private LoginControlTask.OnLoginCallBack loginCallBack=new LoginControlTask.OnLoginCallBack() {
		@Override
		public void onPreLogin() {
			showProgressDialog(R.string.logining);
		}
		
		@Override
		public void onPostLogin(boolean success, String message) {
			dismissProgressDialog();
			Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
			if(success){
				// The user is saved before the result is delivered, so the caller sees the
				// logged-in state when it handles RESULT_OK.
				UserManager.getInstance().saveUser();
				gotoShowActivity();
			}
		}

		@Override
		public void loginInBackground() {
			try {
				// Sleeps 500 ms on whatever thread runs this callback; an interrupt only prints
				// the stack trace.
				Thread.sleep(500l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	protected void gotoShowActivity() {
		Intent intent=new Intent();
		intent.putExtra("businessid", mTag);
		setResult(RESULT_OK,intent);
		finish();
	}

	@Override
	public void onCancel() {
		// Returns RESULT_CANCELED, so a caller that acts only on RESULT_OK does nothing.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onUpgrade() {
		showProgressDialog(R.string.downloading);
		// Makes mSpinner non-cancelable, so the user cannot dismiss the download progress.
		mSpinner.setCancelable(false);
	}

	@Override
	public void onDownloadOK() {
		finish();
	}

}
