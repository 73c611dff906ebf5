/*
 * Shows a paged list of video albums that the user can filter by grade and subject, loading each
 * page from the server into a pull-to-refresh list. Tapping the title toggles a selection bar with
 * two scrolling pickers, which are filled from ClientInfoManager; pressing OK stores a VideoSearch
 * and reloads from the start. Refreshes, searches, retries and the list's load-more callback all
 * load through getFromServer. There, lastOffset and nextOffset decide whether a request is sent,
 * which cursor it carries and whether the reply replaces or extends the adapter's list.
 * onCreateView builds the views that onActivityCreated then wires to the adapter, and the first
 * request waits until the fragment is first shown.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Grade;
import com.raltetec.exerciseshelper.bean.Subject;
import com.raltetec.exerciseshelper.bean.Video;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.VideoAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;
import com.raltetec.exerciseshelper.view.SearchHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase;

public class MainVideoFragment extends BaseHomeFragment implements
        RefreshListView.OnDownRefreshListener, View.OnClickListener {
    private RefreshListView refreshview;
    private ListView listview;
    private View selectBar;

    /**
     * Sent as page_size on every request; the next page is asked for by the last album id
     * received, not by a page number.
     */
    private final Integer PAGE_SIZE = 8;
    private VideoAdapter videoAdapter;
    /**
     * nextOffset is the album id of the last loaded item and lastOffset is the one last sent. 0
     * means start from the first page.
     */
    private long lastOffset = 0, nextOffset = 0;

    /**
     * Each picker's getSearchId supplies the grade_id or subject_id that requests send once OK is
     * pressed.
     */
    private SearchHorizontalScrollView gradeSearchView;
    private SearchHorizontalScrollView subjectSearchView;

    // 年级，科目
    private VideoSearch videoSearch;

    /**
     * Handles the selection bar's three controls. Only OK copies the pickers into videoSearch;
     * tapping the bar itself or Cancel leaves the committed filter as it was and hides the bar.
     */
    private View.OnClickListener mSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.select_bar) {
                resetChecked();
                selectBar.setVisibility(View.GONE);
            } else if (id == R.id.btn_ok) {
                // Created on the first OK and then reused, so resetChecked can later restore these
                // ids.
                if (videoSearch == null) {
                    videoSearch = new VideoSearch();
                }
                videoSearch.grade = gradeSearchView.getSearchId();
                videoSearch.subject = subjectSearchView.getSearchId();
                // onSearch restarts loading from offset 0 with the new filter.
                onSearch(videoSearch);
                selectBar.setVisibility(View.GONE);
            } else if (id == R.id.btn_cancel) {
                // Restores the committed choice first, then clears the selection in both pickers.
                resetChecked();
                gradeSearchView.clearSelected();
                subjectSearchView.clearSelected();
                selectBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns the pickers to the committed filter: index 0 in each when no search is set,
     * otherwise the ids held in videoSearch. The null checks let it run before the pickers have
     * been found.
     */
    public void resetChecked() {
        if (videoSearch == null) {
            if (gradeSearchView != null) {
                gradeSearchView.setSelectedByIndex(0);
            }
            if (null != subjectSearchView) {
                subjectSearchView.setSelectedByIndex(0);
            }
        } else {
            if (gradeSearchView != null) {
                gradeSearchView.setSelectedById(videoSearch.grade);
            }
            if (null != subjectSearchView) {
                subjectSearchView.setSelectedById(videoSearch.subject);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; initView reads from the view field set here, so it must come
        // after this assignment.
        view = inflater.inflate(R.layout.fragment_video, null);
        initView();
        return view;
    }

    @Override
    protected void initView() {
        super.initView();
        refreshview = (RefreshListView) view.findViewById(R.id.refreshview);
        refreshview.setOnDownRefreshListener(this);
        // This inner ListView gets its adapter later, in onActivityCreated.
        listview = refreshview.getRefreshableView();
        listview.setCacheColorHint(android.R.color.transparent);
        listview.setDividerHeight(0);
        // ColorDrawable(0) is fully transparent, so pressed rows show no highlight.
        listview.setSelector(new ColorDrawable(0));

        selectBar = view.findViewById(R.id.select_bar);
        // Stays hidden until the title is tapped (see onClick).
        selectBar.setVisibility(View.GONE);

        gradeSearchView = (SearchHorizontalScrollView) view.findViewById(R.id.grade_searchview);
        subjectSearchView = (SearchHorizontalScrollView) view.findViewById(R.id.subject_searchview);

        // Must follow the findViewById calls above, because it fills both pickers.
        fillSearchView();

        view.findViewById(R.id.btn_cancel).setOnClickListener(mSearchClick);
        view.findViewById(R.id.btn_ok).setOnClickListener(mSearchClick);
        selectBar.setOnClickListener(mSearchClick);
    }

    /**
     * Copies the grade and subject lists held by ClientInfoManager into picker items, keeping each
     * entry's id and display name in list order; an empty list gives an empty picker.
     */
    private void fillSearchView() {
        List<SearchHorizontalScrollView.SearchItem> gradeItems;
        List<SearchHorizontalScrollView.SearchItem> subjectItems;
        List<Grade> gradeList;
        List<Subject> subjectList;
        int i;
        SearchHorizontalScrollView.SearchItem searchItem;

        gradeItems = new ArrayList<SearchHorizontalScrollView.SearchItem>();
        gradeList = ClientInfoManager.getInstance().getGradeList();
        for (i = 0; i < gradeList.size(); i++) {
            searchItem = new SearchHorizontalScrollView.SearchItem();
            searchItem.setId(gradeList.get(i).getGrade_id());
            searchItem.setName(gradeList.get(i).getGrade());
            gradeItems.add(searchItem);
        }

        subjectItems = new ArrayList<SearchHorizontalScrollView.SearchItem>();
        subjectList = ClientInfoManager.getInstance().getSubjectList();
        for (i = 0; i < subjectList.size(); i++) {
            searchItem = new SearchHorizontalScrollView.SearchItem();
            searchItem.setId(subjectList.get(i).getSubject_id());
            searchItem.setName(subjectList.get(i).getSubject());
            subjectItems.add(searchItem);
        }

        gradeSearchView.setList(gradeItems);
        subjectSearchView.setList(subjectItems);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replies from getFromServer write into this adapter; no request is sent before the
        // fragment is first shown.
        videoAdapter = new VideoAdapter(getActivity());
        listview.setAdapter(videoAdapter);
        // Pulling down always restarts from the first page.
        refreshview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNewData();
            }

        });
        // Progress stays visible until a reply calls showContent or showFailureView.
        showProgressView();
    }

    /**
     * Setting both cursors to 0 lets the guard in getFromServer pass and makes the reply replace
     * the list instead of appending to it.
     */
    private void refreshNewData() {
        nextOffset = 0;
        lastOffset = 0;
        refreshview.setRefreshing();
        getFromServer();
    }

    private void getFromServer() {
        // Blocks repeats. Once a request is sent, lastOffset equals nextOffset, so further
        // load-more calls do nothing until a non-empty page moves nextOffset, or a failed later
        // page sets lastOffset to -1 so that it can be asked again. Offset 0 always goes through.
        if (lastOffset != nextOffset || nextOffset == 0) {
            RequestParams params = new RequestParams();
            params.put("category", 0);
            // With no search set, 0 is sent for both grade and subject; otherwise whatever ids the
            // VideoSearch holds are sent.
            params.put("grade_id", videoSearch == null ? 0 : videoSearch.grade);
            params.put("subject_id", videoSearch == null ? 0 : videoSearch.subject);
            params.put("page_size", PAGE_SIZE);
            // The cursor is 0 for the first page, else the album id of the last item received. For
            // example, a page ending with album 57 makes the next request carry offset 57.
            params.put("offset", nextOffset);
            // Recorded before the call, so repeat triggers are blocked while the request is
            // pending and the reply can tell a first page (0) from a later one.
            lastOffset = nextOffset;

            NetworkClient.postApi("/video/getVideoAlbumListByCategory", params,
                    new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        JSONObject response) {
                    // A reply counts as success only when a state_code header equals "0" and the
                    // body parses. Anything else, including a JSONException, falls through to the
                    // error path below.
                    if (null != headers) {
                        for (int i = 0; i < headers.length; i++) {
                            Header header = headers[i];
                            if (header.getName().equals("state_code")
                                && StringUtil.isEquals(header.getValue(), "0")) {
                                try {
                                    int last_page = response.getInt("last_page");
                                    JSONArray array = response
                                        .getJSONArray("data_list");
                                    List<Video> list = JSONUtils.listfromJson(
                                        array, Video.class);
                                    // Offset 0 marks a first page, which replaces the list; later
                                    // pages are appended.
                                    if (lastOffset == 0) {
                                        videoAdapter.setList(list);
                                    } else {
                                        videoAdapter.addList(list);
                                    }
                                    // An empty page leaves nextOffset unchanged, so the guard
                                    // stops further loads from that point.
                                    if (list.size() != 0) {
                                        nextOffset = list.get(list.size() - 1).getAlbum_id();
                                    }
                                    // The footer is shown unless last_page is 1.
                                    changeHasNext(last_page);
                                    refreshview.onRefreshComplete("成功", true);
                                    refreshview.setRefreshDown(false);
                                    showContent();
                                    // Returning here skips the error handling that follows the
                                    // loop.
                                    return;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // 错误处理
                    if (lastOffset != 0) {
                        lastOffset = -1;
                    }
                    refreshview.onRefreshComplete("失败", false);
                    refreshview.setRefreshDown(false);
                    // The failure view only replaces an empty list; items already loaded stay
                    // visible.
                    if (videoAdapter.getCount() == 0) {
                        showFailureView();
                    }
                }

                // Same recovery as the error path in onSuccess, for failures whose body is a plain
                // string.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString,
                        throwable);
                    if (lastOffset != 0) {
                        lastOffset = -1;
                    }
                    refreshview.setRefreshDown(false);
                    refreshview.onRefreshComplete("失败", false);
                    if (videoAdapter.getCount() == 0) {
                        showFailureView();
                    }
                }

                // Same recovery again, for failures whose error body is JSON.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                    if (lastOffset != 0) {
                        lastOffset = -1;
                    }
                    refreshview.setRefreshDown(false);
                    refreshview.onRefreshComplete("失败", false);
                    if (videoAdapter.getCount() == 0) {
                        showFailureView();
                    }
                }
            });
        }
    }

    /**
     * Runs 100 ms later through the base class handler. It shows the load-more footer when
     * last_page is anything but 1 and hides it when last_page is 1.
     */
    private void changeHasNext(final int last_page) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (last_page != 1) {
                    refreshview.showFootView();
                } else {
                    refreshview.hideFootView();
                }
            }
        }, 100);
    }

    @Override
    protected void setNavigation() {
        // The title also acts as the selection bar's toggle, handled in onClick.
        actionbarTitleTv.setText("微课堂");
        actionbarTitleTv.setBackgroundResource(R.drawable.actionbar_selector);
        actionbarTitleTv.setOnClickListener(this);
    }

    @Override
    protected void onFragmentShow() {

    }

    @Override
    protected void onFragmentHide() {

    }

    /**
     * Set after the first request, so later shows reload from the start instead of repeating the
     * initial load.
     */
    private boolean dataRequested = false;

    /**
     *初次创建fragment不会触发该函数
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment drops the filter, and because videoSearch is now null, resetChecked
        // puts both pickers back to index 0.
        if (hidden && selectBar != null) {
            videoSearch = null;
            resetChecked();
        }

        if (!hidden) {
            // On the first show both offsets are still 0, so this loads page one with no filter.
            if (dataRequested == false) {
                getFromServer();
                dataRequested = true;
            } else {
                // Later shows start over from the first page without a filter.
                videoSearch = null;
                refreshNewData();
            }
        }
    }

    @Override
    public void onDownRefresh() {
        // Load-more from the list, delayed 100 ms. Repeated calls do no harm, because the guard in
        // getFromServer drops a request for an offset already sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getFromServer();
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        if (actionbarTitleTv == v) {
            if (selectBar.getVisibility() == View.VISIBLE) {
                selectBar.setVisibility(View.GONE);
            } else {
                selectBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the filter and reloads from the first page; the pickers are left unchanged here.
     */
    public void onSearch(VideoSearch videoSearch) {
        this.videoSearch = videoSearch;
        refreshNewData();
    }

    @Override
    protected void onFailureRefresh() {
        showProgressView();
        refreshNewData();
    }

    /**
     * Both fields start at -1 and are overwritten from the pickers' getSearchId when OK is
     * pressed.
     */
    public class VideoSearch {
        public int grade = -1;
        public int subject = -1;
    }

}
