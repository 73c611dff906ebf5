/*
 * Builds the home recommendation screen: a banner pager with an indicator, a topic list and a
 * hot-video list, plus two rows that open the topic list and search screens. On the first show of
 * a freshly inflated view, onFragmentShow resets both bit fields, shows a progress view and starts
 * three loads, each of which either posts a request or takes its data from ClientInfoManager. A
 * success stores the data through the manager, fills its view and sets its bit in flag, while a
 * failure sets the same bit in errorFlag. checkFlag shows the content once all three bits are in
 * flag, or the failure view as soon as any error bit is set, and onFailureRefresh re-runs only the
 * failed parts.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.indicator.IndicatorRadioGroup;
import com.raltetec.exerciseshelper.indicator.IndicatorViewPager;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.ExerciseTopicListActivity;
import com.raltetec.exerciseshelper.ui.SearchActivity;
import com.raltetec.exerciseshelper.ui.adapter.BannerAdapter;
import com.raltetec.exerciseshelper.ui.listener.ViewPagerInterceptTouchListener;
import com.raltetec.exerciseshelper.view.RecommendTopicView;
import com.raltetec.exerciseshelper.view.RecommendVideoView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

/**
 * The view, activity and actionbarTitleTv fields and the progress, content and failure hooks come
 * from BaseHomeFragment, since none of them is declared here.
 */
public class MainRecommendFragment extends BaseHomeFragment implements
        View.OnClickListener {
    private IndicatorViewPager viewpager;
    private RelativeLayout recommendedRl;
    private RelativeLayout searchRl;
    private RecommendTopicView recommendTopicView;
    private RecommendVideoView hotVideoView;
    private IndicatorRadioGroup indicatorIrg;
    private ViewPagerInterceptTouchListener listener;
    private BannerAdapter bannerAdapter;
    /** 是否还需要进行初始化 */
    private boolean mustInit;
    /**
     * Bits of the parts whose last load failed, using the same part constants as flag; any nonzero
     * value makes checkFlag show the failure view.
     */
    int errorFlag = 0;
    /**
     * Bits of the parts already filled. Only a new view clears them, so a part that loaded
     * before a retry still counts as done.
     */
    int flag = 0;
    /**
     * The three part bits ORed together; each constant sits in its own hex digit, so they never
     * overlap. Example: with the banner and topics loaded, flag is 0x011, ~flag & 0x111 is 0x100,
     * which is nonzero, so checkFlag keeps waiting for the video.
     */
    final int FLAG_MASK = 0x111;
    final int BANNER_FLAG = 0x01;
    final int EXERCISE_FLAG = 0x10;
    final int VIDEO_FLAG = 0x100;
    /**
     * Set on the first show; every load reads its must-get decision and its stored list from it,
     * so no load may run before onFragmentShow assigns it.
     */
    private ClientInfoManager clientInfoManager = null;

    public MainRecommendFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With a null parent, the container's layout params are not applied to the inflated root.
        view = inflater.inflate(R.layout.fragment_recommend, null);
        initView();
        // Set after initView so that the next onFragmentShow attaches a new adapter and reloads
        // the data for this new view.
        mustInit = true;
        return view;
    }

    /**
     * Looks up the children of the freshly inflated layout and makes this fragment the click
     * handler for the two rows, so it must run after view is inflated.
     */
    protected void initView() {
        super.initView();
        viewpager = (IndicatorViewPager) view.findViewById(R.id.viewpager);
        hotVideoView = (RecommendVideoView) view
                .findViewById(R.id.hot_video_view);
        recommendTopicView = (RecommendTopicView) view
                .findViewById(R.id.recommend_topic_view);
        indicatorIrg = (IndicatorRadioGroup) view
                .findViewById(R.id.indicator_irg);
        recommendedRl = (RelativeLayout) view.findViewById(R.id.recommended_rl);
        recommendedRl.setOnClickListener(this);
        searchRl = (RelativeLayout) view.findViewById(R.id.search_rl);
        searchRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // A click from any other view matches no case and does nothing.
        switch (v.getId()) {
            case R.id.recommended_rl:
                intent = new Intent(getActivity(), ExerciseTopicListActivity.class);
                startActivity(intent);
                break;

            case R.id.search_rl:
                intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onFragmentShow() {
        // Created once and reused, always on the pager of the current view. It is handed to the
        // sliding menu only while this fragment is shown, and onFragmentHide sets it back to null.
        if (listener == null) {
            listener = new ViewPagerInterceptTouchListener(viewpager);
        }
        listener.setViewpager(viewpager);
        registerInterceptTouchListener();
        // The adapter and indicator are bound only once per view, on the first show after
        // onCreateView.
        if (mustInit) {
            mustInit = false;
            clientInfoManager = ClientInfoManager.getInstance();
            bannerAdapter = new BannerAdapter(getActivity());
            viewpager.setAdapter(bannerAdapter);
            viewpager.setIndicatorRadioGroup(indicatorIrg);
            // The progress view stays until checkFlag sees either all three bits or any error bit;
            // a new view starts with none of them.
            flag = 0;
            errorFlag = 0;
            showProgressView();
            // The three loads start in this order, but their replies may arrive in any order;
            // checkFlag decides from the bits alone each time.
            getBanner();
            getExerciseTopic();
            getVideo();
        }
    }

    @Override
    protected void onFragmentHide() {
        unregisterInterceptTouchListener();
    }

    private void getBanner() {
        // When the manager asks for a fetch, posts to the banner endpoint. Otherwise
        // fillHomeBannerList is called and the banner is filled at once, without a request, so its
        // checkFlag runs before the other two loads have even started.
        if (clientInfoManager.isMustGetHomeBanner()) {
            NetworkClient.postApi("/banner/getHomePageBanners", null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, JSONObject object) {
                            System.out.println("推荐获取banner成功");
                            // A reply counts only if some header named state_code has the value
                            // "0"; its data_list array then goes to the manager. Null headers, no
                            // such header, or a body without data_list all drop through to the
                            // error bit below.
                            if (headers != null) {
                                for (int i = 0; i < headers.length; i++) {
                                    Header header = headers[i];
                                    if (header.getName().equals("state_code")
                                            && StringUtil.isEquals(
                                                    header.getValue(), "0")) {
                                        try {
                                            JSONArray array = object
                                                    .getJSONArray("data_list");
                                            clientInfoManager
                                                    .getHomeBanner(array);
                                            fillBanner();
                                            // Returning here keeps a good reply from also setting
                                            // the error bit.
                                            return;
                                        } catch (JSONException e) {
                                            // After a parse error the loop goes on through the
                                            // remaining headers before falling through to the
                                            // error bit.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            System.out.println("推荐获取banner解析失败");
                            errorFlag |= BANNER_FLAG;
                            checkFlag();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {
                            // Both failure overloads set the same bit, so either kind of failed
                            // reply ends in the failure view.
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            System.out.println("推荐获取banner失败");
                            errorFlag |= BANNER_FLAG;
                            checkFlag();
                        }

                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            System.out.println("推荐获取banner失败");
                            errorFlag |= BANNER_FLAG;
                            checkFlag();
                        };
                    });
        } else {
            ClientInfoManager.getInstance().fillHomeBannerList();
            fillBanner();
        }
    }

    /**
     * Shared end point of the network path and the no-request path: gives the manager's banner
     * list to the adapter, then records the banner bit and re-checks.
     */
    private void fillBanner() {
        bannerAdapter.setBannerList(clientInfoManager.getHomeBannerList());
        flag |= BANNER_FLAG;
        checkFlag();
    }

    /**
     * Errors are tested first, so one failed part shows the failure view even when the other two
     * have loaded. Example: flag 0x111 with errorFlag 0 shows content; flag 0x111 with errorFlag
     * 0x100 shows failure; with no error and a missing bit nothing changes and the progress view
     * stays.
     */
    private synchronized void checkFlag() {
        if (errorFlag != 0) {
            showFailureView();
        } else if ((~flag & FLAG_MASK) == 0) {
            showContent();
        }
    }

    @Override
    protected void onFailureRefresh() {
        // Retries only the parts whose error bit is set; parts whose bit is already in flag are
        // not fetched again.
        showProgressView();
        if ((errorFlag & BANNER_FLAG) != 0) {
            // Each error bit is cleared before its request starts, since a bit left set would make
            // that part's own checkFlag show failure again even after a good reply.
            errorFlag &= ~BANNER_FLAG;
            getBanner();
        }
        if ((errorFlag & EXERCISE_FLAG) != 0) {
            errorFlag &= ~EXERCISE_FLAG;
            getExerciseTopic();
        }
        if ((errorFlag & VIDEO_FLAG) != 0) {
            errorFlag &= ~VIDEO_FLAG;
            getVideo();
        }
    }

    private void getExerciseTopic() {
        // Same flow as getBanner, but this handler receives the body as a JSON array, so there is
        // no data_list lookup and no JSONException path.
        if (clientInfoManager.isMustGetExerciseTopic()) {
            NetworkClient.postApi("/topic/getHomePageTopicList", null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONArray array) {
                            System.out.println("推荐获取专题成功");
                            if (headers != null) {
                                for (int i = 0; i < headers.length; i++) {
                                    Header header = headers[i];
                                    if (header.getName().equals("state_code")
                                            && StringUtil.isEquals(
                                                    header.getValue(), "0")) {
                                        clientInfoManager
                                                .getExerciseTopic(array);
                                        fillExerciseTopic();
                                        return;
                                    }
                                }
                            }
                            System.out.println("推荐获取专题解析失败");
                            errorFlag |= EXERCISE_FLAG;
                            checkFlag();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            System.out.println("推荐获取专题失败");
                            errorFlag |= EXERCISE_FLAG;
                            checkFlag();
                        }

                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            System.out.println("推荐获取专题失败");
                            errorFlag |= EXERCISE_FLAG;
                            checkFlag();
                        };
                    });
        } else {
            ClientInfoManager.getInstance().fillExerciseTopic();
            fillExerciseTopic();
        }
    }

    /**
     * Gives the manager's topic list to its view, records the topic bit and re-checks.
     */
    private void fillExerciseTopic() {
        recommendTopicView.setTopicList(clientInfoManager.getExerciseTopic());
        flag |= EXERCISE_FLAG;
        checkFlag();
    }

    private void getVideo() {
        // Same flow as getBanner against the hot-video endpoint, using the video bit.
        if (clientInfoManager.isMustGetHomeVideo()) {
            NetworkClient.postApi("/hotVideo/getHotVideos", null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, JSONObject object) {
                            System.out.println("推荐获取视频成功");
                            if (headers != null) {
                                for (int i = 0; i < headers.length; i++) {
                                    Header header = headers[i];
                                    if (header.getName().equals("state_code")
                                            && StringUtil.isEquals(
                                                    header.getValue(), "0")) {
                                        try {
                                            JSONArray array = object
                                                    .getJSONArray("data_list");
                                            clientInfoManager
                                                    .getHomeVideo(array);
                                            fillHomeVideo();
                                            return;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            System.out.println("推荐获取视频解析失败");
                            errorFlag |= VIDEO_FLAG;
                            checkFlag();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            System.out.println("推荐获取视频失败");
                            errorFlag |= VIDEO_FLAG;
                            checkFlag();
                        }

                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            System.out.println("推荐获取视频失败");
                            errorFlag |= VIDEO_FLAG;
                            checkFlag();
                        };
                    });
        } else {
            ClientInfoManager.getInstance().fillHomeVideo();
            fillHomeVideo();
        }
    }

    /**
     * Gives the manager's video list to its view, records the video bit and re-checks.
     */
    private void fillHomeVideo() {
        hotVideoView.setHotVideoList(clientInfoManager.getHomeVideo());
        flag |= VIDEO_FLAG;
        checkFlag();
    }

    /**
     * Hands listener to the sliding menu of the hosting activity; unregisterInterceptTouchListener
     * replaces it with null.
     */
    private void registerInterceptTouchListener() {
        activity.getSlidingMenu().setViewInterceptTouchListener(listener);
    }

    private void unregisterInterceptTouchListener() {
        activity.getSlidingMenu().setViewInterceptTouchListener(null);
    }

    /**
     * Shows the app name as the actionbar title and removes the title's background drawable.
     */
    @Override
    protected void setNavigation() {
        actionbarTitleTv.setText(R.string.app_name);
        actionbarTitleTv.setBackgroundDrawable(null);
    }
}
