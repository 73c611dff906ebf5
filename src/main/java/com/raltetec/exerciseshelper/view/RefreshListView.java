/*
 * Adds load-more paging to the bottom of PullToRefreshListView. When the last row becomes visible,
 * the listener fires only if loading is enabled (canRefreshDown) and no load is running
 * (isRefreshDown is false). showFootView turns loading on and attaches the footer; hideFootView
 * and setRefreshDown remove the footer and turn loading off.
 */
package com.raltetec.exerciseshelper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.raltetec.exerciseshelper.R;

import raltetec.framework.view.refresh.PullToRefreshBase;
import raltetec.framework.view.refresh.PullToRefreshListView;

public class RefreshListView extends PullToRefreshListView implements PullToRefreshBase.OnLastItemVisibleListener {
	public interface OnDownRefreshListener{
		void onDownRefresh();
	}
	private ListView listView;
	private View footview;
	private OnDownRefreshListener onDownRefreshListener;
	//是否正在刷新,防止请求太过频繁
	private boolean isRefreshDown=false;
	//判断是否允许加载更多
	private boolean canRefreshDown=false;
	
	public void setOnDownRefreshListener(OnDownRefreshListener onDownRefreshListener) {
		this.onDownRefreshListener = onDownRefreshListener;
	}
	private void init(Context context){
		setOnLastItemVisibleListener(this);
		listView = getRefreshableView();
		footview = LayoutInflater.from(context).inflate(R.layout.view_refresh_footview, null);
	}
	public RefreshListView(Context context) {
		super(context);
		init(context);
	}
	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public RefreshListView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
		init(context);
	}
	public void showFootView(){
		canRefreshDown=true;
		System.out.println(listView.getLastVisiblePosition()+" 总数为"+(listView.getCount()-1));
		// A list that already shows its last row triggers a load at once. For example, with 3
		// rows, the last visible position is 2, which equals count-1.
		if(listView.getLastVisiblePosition()==listView.getCount()-1){
			onLastItemVisible();
		}
		// The footer is removed before it is added, so repeated calls never attach it twice.
		listView.removeFooterView(footview);
		listView.addFooterView(footview);
	}
	public void hideFootView(){
		listView.removeFooterView(footview);
		canRefreshDown=false;
	}
	@Override
	public void onLastItemVisible() {
		if(canRefreshDown){
			// Skipped while a load is running or when no listener is set.
			if(!isRefreshDown && onDownRefreshListener!=null){
				onDownRefreshListener.onDownRefresh();
			}
		}
	}
	public boolean isRefreshDown() {
		return isRefreshDown;
	}
	/**
	 * Whatever value is passed, the footer is hidden and canRefreshDown is cleared, so
	 * showFootView must be called again to allow more loads.
	 */
	public void setRefreshDown(boolean isRefreshDown) {
		this.isRefreshDown = isRefreshDown;
		hideFootView();
	}
	public boolean isCanRefreshDown() {
		return canRefreshDown;
	}
	public void setCanRefreshDown(boolean canRefreshDown) {
		this.canRefreshDown = canRefreshDown;
	}
}
