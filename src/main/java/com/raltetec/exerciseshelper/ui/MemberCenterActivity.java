/*
 * Shows whether the logged-in user has a membership and offers a button to open or renew it. The
 * state comes from UserManager, first in postInitUI once the views exist and again on onRestart.
 * The button opens MemberOpenActivity, and a click on the action bar closes the screen.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;

public class MemberCenterActivity extends BaseActionBarActivity implements View.OnClickListener{
	
	private TextView member_date_tv;
	private TextView member_state_tv;
	private Button member_operate_btn;
	
	@Override
	protected void initUI() {
		setContentView(R.layout.activity_member_center);
		member_date_tv = (TextView) findViewById(R.id.member_date_tv);
		member_state_tv = (TextView) findViewById(R.id.member_state_tv);
		member_operate_btn = (Button) findViewById(R.id.member_operate_btn);
		member_operate_btn.setOnClickListener(this);
	}
	
	@Override
	protected void postInitUI() {
		super.postInitUI();
		showMemberState();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from MemberOpenActivity: a bought plan shows at once.
		showMemberState();
	}
	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarTitleTv.setText(R.string.member_service);
		actionBarCustomView.setOnClickListener(this);
	}
	
	/**
	 * Members see their end date and the renew label in the open-state color. Others get the date
	 * hidden and the open label in the close-state color. Each branch sets all three views, so
	 * calling this again after a change fully resets the display.
	 */
	private void showMemberState(){
		if(UserManager.getInstance().getUser().getIs_member()){
			member_date_tv.setVisibility(View.VISIBLE);
			member_date_tv.setText(UserManager.getInstance().getUser().getVip_endtimeString());
			member_state_tv.setText(R.string.member_state_open);
			member_state_tv.setTextColor(getResources().getColor(R.color.member_open_state));
			member_operate_btn.setText(R.string.member_operate_renewals);
		}else{
			member_date_tv.setVisibility(View.GONE);
			member_state_tv.setText(R.string.member_state_close);
			member_state_tv.setTextColor(getResources().getColor(R.color.member_close_state));
			member_operate_btn.setText(R.string.member_operate_open);
		}
	}

	@Override
	public void onClick(View v) {
		// The activity listens to both the action bar and the button, so the view id chooses the
		// action.
		int id=v.getId();
		switch (id) {
		case R.id.actionbar_custom:
			finish();
			break;
		case R.id.member_operate_btn:
			Intent intent=new Intent(this,MemberOpenActivity.class);
			startActivity(intent);
			break;
		}
	}

}
