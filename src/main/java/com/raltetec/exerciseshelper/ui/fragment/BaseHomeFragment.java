/*
 * Base for the home-screen fragments. Once the activity exists it finds the optional content,
 * progress and refresh views in the subclass's root view, and the three show methods switch which
 * of them is visible; tapping the refresh text calls the subclass's onFailureRefresh. On each
 * change to shown it re-binds the activity's action bar views, calls setNavigation, then
 * onFragmentShow, while hiding calls onFragmentHide. Subclasses must set view in onCreateView,
 * before onActivityCreated runs here.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.ui.MainActivity;
import com.raltetec.exerciseshelper.util.NetUtil;

public abstract class BaseHomeFragment extends BaseFragment{
	//首页ActionBar的id
	protected TextView actionbarTitleTv;
	protected ImageButton actionbarHomeIb;
	protected ImageButton mainRightIb;
	protected MainActivity activity;

	protected View content_view;
	protected View progress_view;
	protected TextView click_refresh_tv;

	protected Handler handler = new Handler();

	@Override
	protected void initView() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be MainActivity; view is dereferenced right after, so it
		// must already be set by the subclass.
		activity = (MainActivity) getActivity();
		content_view = view.findViewById(R.id.content_view);
		progress_view = view.findViewById(R.id.progress_view);
		click_refresh_tv = (TextView) view.findViewById(R.id.click_refresh_tv);

		// Any of these three views may be missing from a layout, so every use of them is
		// null-checked.
		if (click_refresh_tv != null) {
			click_refresh_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFailureRefresh();

				}
			});
		}
	}

	protected void showContent(){
		if(content_view != null){
			content_view.setVisibility(View.VISIBLE);
		}
		if(progress_view != null){
			progress_view.setVisibility(View.GONE);
		}
		if(click_refresh_tv != null){
			click_refresh_tv.setVisibility(View.GONE);
		}
	}
	protected abstract void onFailureRefresh();

	protected void showProgressView() {
		if(content_view != null){
			content_view.setVisibility(View.GONE);
		}
		if(progress_view != null){
			progress_view.setVisibility(View.VISIBLE);
		}
		if(click_refresh_tv != null){
			click_refresh_tv.setVisibility(View.GONE);
		}

	}


	protected void showFailureView() {
		if(content_view != null){
			content_view.setVisibility(View.GONE);
		}
		if(progress_view != null){
			progress_view.setVisibility(View.GONE);
		}
		if(click_refresh_tv != null){
			click_refresh_tv.setVisibility(View.VISIBLE);
			// The message is replaced only for net types NETTYPE_NONE and 0; for any other type the
			// view keeps its current text.
			if((NetUtil.getCurrentNetType(getActivity()) == NetUtil.NETTYPE_NONE)||(NetUtil.getCurrentNetType(getActivity()) == 0)){
				click_refresh_tv.setText("当前网络链接不可用，请稍后重试");
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// activity is only set in onActivityCreated; a visibility change before that only logs and
		// skips the action bar and the show and hide hooks.
		if(activity==null){
			System.out.println("BaseHomeFragmentonHiddenChanged在onActivityCreated之前");
		}else{
			if(!hidden){
				initActionBar();
				onFragmentShow();
			}else{
				onFragmentHide();
			}
		}
	}

	private void initActionBar() {
		// The action bar views belong to the activity, so they are looked up again on each show
		// and then given this fragment's title by setNavigation.
		actionbarHomeIb = (ImageButton) activity.findViewById(R.id.main_actionbar_home_ib);
		mainRightIb = (ImageButton) activity.findViewById(R.id.main_right_ib);
		actionbarTitleTv = (TextView) activity.findViewById(R.id.main_actionbar_title_tv);
		setNavigation();
	}

	protected abstract void setNavigation();

	protected abstract void onFragmentShow();

	protected abstract void onFragmentHide();
}
