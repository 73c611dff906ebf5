/*
 * Shows the news list on a home tab, with a banner carousel as the list header. Data is fetched
 * only the first time the tab becomes visible: the banner and the first page are requested side by
 * side, each success sets its bit in flag and each failure its bit in errorFlag, and checkFlag
 * swaps the loading view for content once both bits are set, or for the failure view as soon as
 * one has failed. Pulling up fetches the next page by offset, pulling down reloads from offset 0,
 * and tapping the failure text retries only the requests that failed.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Consulting;
import com.raltetec.exerciseshelper.bean.ConsultingBanner;
import com.raltetec.exerciseshelper.indicator.IndicatorRadioGroup;
import com.raltetec.exerciseshelper.indicator.IndicatorViewPager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.ConsultingAdapter;
import com.raltetec.exerciseshelper.ui.adapter.ConsultingBannerAdapter;
import com.raltetec.exerciseshelper.ui.listener.ViewPagerInterceptTouchListener;
import com.raltetec.exerciseshelper.view.RefreshListView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase;

public class MainConsultingFragment extends BaseHomeFragment implements RefreshListView.OnDownRefreshListener{

	private IndicatorViewPager viewpager;

	private IndicatorRadioGroup indicatorIrg;

	private RefreshListView refreshListview;
	private ListView listview;
	private View headerView;

	/**
	 * Bit fields: BANNER_FLAG is 1, CONSULTING_FLAG is 16, and FLAG_MASK is 17, both together.
	 */
	int errorFlag = 0;
	int flag = 0;
	/**
	 * Both bits together, 1 | 16 = 17.
	 */
	final int FLAG_MASK = 1 | 1 << 4;
	final int BANNER_FLAG = 1;
	final int CONSULTING_FLAG = 1 << 4;


	private ViewPagerInterceptTouchListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_consulting, null);
		initView();
		return view;
	}
	
	@Override
	protected void initView() {
		super.initView();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initListView needs view and activity, which the super call has just set; the progress
		// view stays up until checkFlag decides.
		initListView();
		showProgressView();
	}

	private ConsultingBannerAdapter bannerAdapter;
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			// dataRequested keeps the initial fetch to the first show; later shows keep the data
			// already loaded.
			if(!dataRequested){
				getListDataFromServer();
				getBannerFromServer();
				dataRequested = true;
			}
		}
	}
	private boolean dataRequested = false;

	private void getBannerFromServer() {
		RequestParams params = new RequestParams();
		NetworkClient.postApi("/banner/getInformationBanners", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {		
				
				List<ConsultingBanner> bannerList = null;
				// A reply counts only with a state_code header of "0"; any other reply leaves
				// bannerList null.
				if(headers!=null){
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						if(header.getName().equals("state_code")&&StringUtil.isEquals(header.getValue(), "0")){
							try {
								JSONArray data_list = response.getJSONArray("data_list");
								bannerList = JSONUtils.listfromJson(data_list, ConsultingBanner.class);
								break;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				if(bannerList != null && bannerList.size() >0){
					bannerAdapter.setBannerList(bannerList);
				}else{
					// No banners, a nonzero state or bad JSON all remove the carousel header, yet
					// the banner still counts as loaded, so its bit goes into flag, not errorFlag.
					listview.removeHeaderView(headerView);
				}
				flag |= BANNER_FLAG;
				checkFlag();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				errorFlag |= BANNER_FLAG;
				checkFlag();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				errorFlag |= BANNER_FLAG;
				checkFlag();
			}
		});
	}

	/**
	 * nextOffset is the id of the last loaded item, sent as the offset of the next page;
	 * lastOffset is the offset of the request last sent, where 0 means the first page.
	 */
	private final int PAGE_SIZE = 10;
	private long lastOffset = 0;
	private long nextOffset = 0;
	/**
	 * 请求上拉加载数据
	 */
	private void getListDataFromServer() {
		// Sends a page only when the offset has moved since the last request, or on the first
		// page. After a page ending at id 57, nextOffset is 57 against lastOffset 0, so offset 57
		// is requested, and a repeat before the reply is skipped. A failed later page sets
		// lastOffset to -1, so that page can be asked again.
		if(lastOffset != nextOffset || nextOffset ==0){
			RequestParams params = new RequestParams();
			params.put("category_id", 0);
			params.put("page_size", PAGE_SIZE);
			params.put("offset", nextOffset);
			// Recorded before the request so its callbacks can tell the first page (0) from a
			// later one.
			this.lastOffset = nextOffset;
			NetworkClient.postApi("/information/getInformationList", params, new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if(headers!=null){
						for (int i = 0; i < headers.length; i++) {
							Header header = headers[i];
							if(header.getName().equals("state_code")&&StringUtil.isEquals(header.getValue(), "0")){
								try {
									// Only the first page takes part in the loading state that
									// checkFlag resolves.
									if(lastOffset==0){
										flag |= CONSULTING_FLAG;
										checkFlag();
									}
									int last_page = response.getInt("last_page");
									JSONArray data_list = response.getJSONArray("data_list");
									List<Consulting> consultList = JSONUtils.listfromJson(data_list, Consulting.class);
									// The first page, including one after a pull-down reset,
									// replaces the list; later pages are appended.
									if(lastOffset == 0){
										consultingAdapter.setList(consultList);
									}else{
										consultingAdapter.addList(consultList);
									}
									// If the last item now in the adapter has id 31, the next
									// pull-up sends offset 31; an empty adapter gives 0, so the
									// next request is for the first page again.
									Consulting lastConsulting = consultingAdapter.getCount() == 0 ? null : consultingAdapter.getList().get(consultingAdapter.getList().size()-1);
									nextOffset = lastConsulting==null ? 0 : lastConsulting.getInformation_id();
									changeHasNext(last_page);
									refreshListview.onRefreshComplete("成功",true);
									refreshListview.setRefreshDown(false);
									// Returning skips the failure handling below, which is reached
									// when no header has state_code "0" or the JSON could not be
									// read.
									return;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					refreshListview.onRefreshComplete("失败",false);
					refreshListview.setRefreshDown(false);
					if(lastOffset==0){
						errorFlag |= CONSULTING_FLAG;
						checkFlag();
					}else{
						lastOffset = -1;
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					refreshListview.setRefreshDown(false);
					refreshListview.onRefreshComplete("失败",false);
					if(lastOffset==0){
						errorFlag |= CONSULTING_FLAG;
						checkFlag();
					}else{
						lastOffset = -1;
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					refreshListview.setRefreshDown(false);
					refreshListview.onRefreshComplete("失败",false);
					if(lastOffset==0){
						errorFlag |= CONSULTING_FLAG;
						checkFlag();
					}else{
						lastOffset = -1;
					}
				}
			});
		}
	}

	/**
	 * Any error wins over success; content shows only when (17 & ~flag) == 0: flag 1 gives 17 & ~1
	 * = 16, so loading continues, while flag 17 gives 0.
	 */
	private synchronized void checkFlag(){
		if(errorFlag!=0){
			showFailureView();
		}else if((FLAG_MASK & ~flag)==0){
			showContent();
		}
	}


	private void changeHasNext(final int last_page) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// last_page equal to 1 marks the final page and hides the footer; any other value
				// keeps it shown, after a 100 ms delay.
				if(last_page!=1){//代表下一页还有，即当前页不是最后一页
					refreshListview.showFootView();
				}else{
					refreshListview.hideFootView();
				}
			}
		}, 100);
	}

	private ConsultingAdapter consultingAdapter;
	private void initListView(){
		refreshListview = (RefreshListView) view.findViewById(R.id.listview);
		listview = refreshListview.getRefreshableView();
		listview.setDivider(getResources().getDrawable(R.drawable.consulting_divider));
		listview.setDividerHeight(1);
		listview.setBackgroundResource(android.R.color.transparent);
		refreshListview.setOnDownRefreshListener(this);
		refreshListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting both offsets to 0 lets the guard in getListDataFromServer pass and
				// makes the reply replace the list.
				refreshListview.setRefreshing(true);
				lastOffset = 0;
				nextOffset = 0;
				getListDataFromServer();
			}
		});
		// The banner header is added before setAdapter, which older Android versions require for
		// ListView headers.
		initHeaderView();
		consultingAdapter = new ConsultingAdapter(activity);
		listview.setAdapter(consultingAdapter);
	}

	private void initHeaderView() {
		//添加listview头部的轮播图
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_banner, null);
		//初始化轮播图
		viewpager = (IndicatorViewPager) headerView.findViewById(R.id.viewpager);
		indicatorIrg = (IndicatorRadioGroup) headerView.findViewById(R.id.indicator_irg);
		bannerAdapter = new ConsultingBannerAdapter(getActivity());
		// The listener wraps the pager; it is handed to the sliding menu only while this tab is
		// shown.
		listener = new ViewPagerInterceptTouchListener(viewpager);
		viewpager.setAdapter(bannerAdapter);
		viewpager.setIndicatorRadioGroup(indicatorIrg);
		listview.addHeaderView(headerView);
	}
	private void registerInterceptTouchListener() {
		activity.getSlidingMenu().setViewInterceptTouchListener(listener);
	}

	private void unregisterInterceptTouchListener() {
		activity.getSlidingMenu().setViewInterceptTouchListener(null);
	}
	@Override
	protected void onFragmentShow() {
		// The sliding menu gets the carousel's touch listener on show, and it is set back to null
		// on hide.
		registerInterceptTouchListener();
	}
	@Override
	protected void onFragmentHide() {
		unregisterInterceptTouchListener();
	}

	@Override
	protected void setNavigation() {
		actionbarTitleTv.setText("资讯吧");
		actionbarTitleTv.setBackgroundDrawable(null);
	}
	@Override
	public void onDownRefresh() {
		// After 100 ms marks the list as loading more, then asks for the page at nextOffset; the
		// offset guard skips a repeat of a request already sent.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshListview.setRefreshDown(true);
				getListDataFromServer();
			}
		}, 100);
	}

	@Override
	protected void onFailureRefresh() {
		// Each failed bit is cleared before its request is sent again, so checkFlag does not see
		// the old failure; a part that already loaded keeps its bit in flag and is not fetched
		// again.
		showProgressView();
		if((errorFlag&BANNER_FLAG)!=0){
			errorFlag &= (~BANNER_FLAG);
			getBannerFromServer();
		}
		if((errorFlag&CONSULTING_FLAG)!=0){
			errorFlag &= (~CONSULTING_FLAG);
			getListDataFromServer();
		}
	}

}
