/*
 * Shows a paged list of exercise books fetched from the server, with an optional grade, subject
 * and publisher filter picked in a hidden select bar. A page is requested with an offset and the
 * filter ids. The answer either replaces the adapter's list (first page) or is appended to it. The
 * offset cursor (lastOffset, nextOffset), the request counter and exerciseSearch are shared by
 * getFromServer and its callers: pull-to-refresh, scrolling to the bottom, confirming a search,
 * failure retry and the fragment being shown again. Each caller resets the cursor before fetching,
 * except a bottom scroll.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ExerciseBook;
import com.raltetec.exerciseshelper.bean.Grade;
import com.raltetec.exerciseshelper.bean.Publisher;
import com.raltetec.exerciseshelper.bean.Subject;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseBookAdapter;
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

/**
 * The title bar click (this listener) toggles the select bar, and scrolling to the end of the list
 * (onDownRefresh) loads the next page.
 */
public class MainExerciseBookFragment extends BaseHomeFragment implements View.OnClickListener, RefreshListView.OnDownRefreshListener {

    private RefreshListView refreshview;
    private ListView listview;
    private View mSelectBar;
    private SearchHorizontalScrollView gradeSearchView;
    private SearchHorizontalScrollView subjectSearchView;
    private SearchHorizontalScrollView pressSearchView;
    private Button confirm_btn, cancel_btn;
    /**
     * The filter last confirmed with the OK button; null means no filter, and then each filter id
     * is sent as 0.
     */
    private ExerciseSearch exerciseSearch;
    private ExerciseBookAdapter exerciseBookAdapter;

    private boolean mustInit = true;

    private final Integer PAGE_SIZE = 12;

    /**
     * Handles the three controls of the select bar; each path hides the bar afterwards.
     */
    private View.OnClickListener mSearchItemClicker = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Tapping the bar outside its buttons drops unconfirmed picks by restoring the
            // selectors to the applied filter.
            if (id == R.id.select_bar) {// 选择栏
                resetCheck();
                mSelectBar.setVisibility(View.GONE);
            } else if (id == R.id.btn_ok) {// 确定
                // The same object is kept and overwritten on later confirms, so resetCheck
                // restores these ids next time.
                if (exerciseSearch == null) {
                    exerciseSearch = new ExerciseSearch();
                }
                exerciseSearch.grade = gradeSearchView.getSearchId();
                exerciseSearch.subject = subjectSearchView.getSearchId();
                exerciseSearch.press = pressSearchView.getSearchId();
                onSearch(exerciseSearch);
                mSelectBar.setVisibility(View.GONE);
            } else if (id == R.id.btn_cancel) {// 取消
                // Cancel clears the picks and then puts back the applied filter, or the first item
                // of each selector when there is none.
                gradeSearchView.clearSelected();
                subjectSearchView.clearSelected();
                pressSearchView.clearSelected();
                resetCheck();
                mSelectBar.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        view = inflater.inflate(R.layout.fragment_exercise, null);
        initView();
        return view;
    }

    @Override
    protected void initView() {
        refreshview = (RefreshListView) view.findViewById(R.id.refreshview);
        refreshview.setOnDownRefreshListener(this);
        listview = refreshview.getRefreshableView();
        listview.setCacheColorHint(android.R.color.transparent);
        listview.setDividerHeight(0);
        listview.setSelector(new ColorDrawable(0x00000000));
        mSelectBar = view.findViewById(R.id.select_bar);
        mSelectBar.setVisibility(View.GONE);
        gradeSearchView = (SearchHorizontalScrollView) view.findViewById(R.id.grade_searchview);
        subjectSearchView = (SearchHorizontalScrollView) view.findViewById(R.id.subject_searchview);
        pressSearchView = (SearchHorizontalScrollView) view.findViewById(R.id.press_searchview);
        // Needs ClientInfoManager's grade, subject and publisher lists to be loaded already; an
        // empty list gives an empty selector.
        fillSearchView();
        view.findViewById(R.id.select_bar).setOnClickListener(mSearchItemClicker);
        view.findViewById(R.id.btn_ok).setOnClickListener(mSearchItemClicker);
        view.findViewById(R.id.btn_cancel).setOnClickListener(mSearchItemClicker);
    }

    /**
     * Sets the selectors to match exerciseSearch, or to index 0 when no filter is applied; null
     * checks cover calls made before initView has found the views.
     */
    private void resetCheck() {
        if (exerciseSearch == null) {
            if (gradeSearchView != null) {
                gradeSearchView.setSelectedByIndex(0);
            }
            if (subjectSearchView != null) {
                subjectSearchView.setSelectedByIndex(0);
            }
            if (pressSearchView != null) {
                pressSearchView.setSelectedByIndex(0);
            }
        } else {
            if (gradeSearchView != null) {
                gradeSearchView.setSelectedById(exerciseSearch.grade);
            }
            if (subjectSearchView != null) {
                subjectSearchView.setSelectedById(exerciseSearch.subject);
            }
            if (pressSearchView != null) {
                pressSearchView.setSelectedById(exerciseSearch.press);
            }
        }
    }

    /**
     * Turns each grade, subject and publisher into a SearchItem carrying its id and display name;
     * the ids are what getSearchId returns later and what the request sends.
     */
    private void fillSearchView() {
        List<SearchHorizontalScrollView.SearchItem> gradeItems = new ArrayList<SearchHorizontalScrollView.SearchItem>();
        List<Grade> gradeList = ClientInfoManager.getInstance().getGradeList();
        for (int i = 0; i < gradeList.size(); i++) {
            SearchHorizontalScrollView.SearchItem item = new SearchHorizontalScrollView.SearchItem();
            item.setId(gradeList.get(i).getGrade_id());
            item.setName(gradeList.get(i).getGrade());
            gradeItems.add(item);
        }
        List<SearchHorizontalScrollView.SearchItem> subjectItems = new ArrayList<SearchHorizontalScrollView.SearchItem>();
        List<Subject> subjectList = ClientInfoManager.getInstance().getSubjectList();
        for (int i = 0; i < subjectList.size(); i++) {
            SearchHorizontalScrollView.SearchItem item = new SearchHorizontalScrollView.SearchItem();
            item.setId(subjectList.get(i).getSubject_id());
            item.setName(subjectList.get(i).getSubject());
            subjectItems.add(item);
        }
        List<SearchHorizontalScrollView.SearchItem> pressItems = new ArrayList<SearchHorizontalScrollView.SearchItem>();
        List<Publisher> publisherList = ClientInfoManager.getInstance().getPublisherList();
        for (int i = 0; i < publisherList.size(); i++) {
            SearchHorizontalScrollView.SearchItem item = new SearchHorizontalScrollView.SearchItem();
            item.setId(publisherList.get(i).getPublisher_id());
            item.setName(publisherList.get(i).getPublisher());
            pressItems.add(item);
        }
        gradeSearchView.setList(gradeItems);
        subjectSearchView.setList(subjectItems);
        // The publisher selector gets its drawables before its list is set.
        pressSearchView.setSource(R.drawable.popwindow_button_middle, R.drawable.popwindow_button_middle, R.drawable.popwindow_button_middle);
        pressSearchView.setList(pressItems);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        exerciseBookAdapter = new ExerciseBookAdapter(getActivity());
        listview.setAdapter(exerciseBookAdapter);
        // Starts in the refreshing state with the progress view shown; no request is made here, so
        // the first page comes from a later trigger such as onHiddenChanged.
        refreshview.setRefreshDown(true);
        refreshview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshNewData();
            }
        });
        showProgressView();
    }

    /**
     * Paging cursor. nextOffset is the book id of the last loaded book; lastOffset is the offset
     * of the most recent request. Both 0 means the first page.
     */
    private long lastOffset = 0l;
    private long nextOffset = 0l;
    /** Counts the book requests. Only the answer to the last one is shown; an earlier one is stale. */
    private int bookRequests = 0;

    /**
     * Zeroing both offsets makes getFromServer's guard pass and makes the answer replace the list
     * instead of extending it.
     */
    private void refreshNewData() {
        lastOffset = 0l;
        nextOffset = 0l;
        getFromServer();
    }

    /**
     * Loads the page after nextOffset and replaces or extends the adapter's list.
     */
    private void getFromServer() {
        // the offset of this page was already requested
        if (lastOffset == nextOffset && nextOffset != 0) {
            return;
        }
        refreshview.setRefreshing();
        RequestParams params = new RequestParams();
        params.put("page_size", PAGE_SIZE);
        params.put("offset", nextOffset);

        lastOffset = nextOffset;
        // The counter is only bumped here, together with lastOffset, so a callback that passes the
        // staleness check sees the lastOffset of its own request.
        final int request = ++bookRequests;

        params.put("grade_id", exerciseSearch == null ? 0 : exerciseSearch.grade);
        params.put("subject_id", exerciseSearch == null ? 0 : exerciseSearch.subject);
        params.put("publisher_id", exerciseSearch == null ? 0 : exerciseSearch.press);
        System.out.println("offset:" + nextOffset);

        NetworkClient.postApi("/book/getBookList", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                // A page asked for before a refresh or a new search would replace or extend the new
                // list.
                if (request != bookRequests) {
                    return;
                }
                if (headers != null) {
                    for (int i = 0; i < headers.length; i++) {
                        Header header = headers[i];
                        // Only a state_code header equal to "0" counts as success; a missing
                        // header, a different value or a JSONException falls through to the
                        // failure handling below.
                        if (header.getName().equals("state_code") && StringUtil.isEquals(header.getValue(), "0")) {
                            try {
                                int last_page = object.getInt("last_page");
                                JSONArray array = object.getJSONArray("data_list");
                                List<ExerciseBook> list = JSONUtils.listfromJson(array, ExerciseBook.class);
                                // lastOffset is 0 only for a first-page request, whatever started
                                // it.
                                if (lastOffset == 0) {
                                    exerciseBookAdapter.setList(list);
                                } else {
                                    exerciseBookAdapter.addList(list);
                                }
                                refreshview.setRefreshDown(false);
                                int size = list.size();
                                if (size != 0) {
                                    // the next page starts after the last loaded book
                                    nextOffset = list.get(size - 1).getBook_id();
                                }
                                // last_page equal to 1 hides the footer; any other value shows it.
                                changeHasNext(last_page);
                                showContent();
                                refreshview.onRefreshComplete("成功", true);
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                refreshview.onRefreshComplete("失败", false);
                refreshview.setRefreshDown(false);
                // The failure view only replaces an empty list; a failed further page keeps the
                // books already shown.
                if (exerciseBookAdapter.getCount() == 0) {
                    showFailureView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                refreshview.setRefreshDown(false);
                refreshview.onRefreshComplete("失败", false);
                if (exerciseBookAdapter.getCount() == 0) {
                    showFailureView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                refreshview.setRefreshDown(false);
                refreshview.onRefreshComplete("失败", false);
                if (exerciseBookAdapter.getCount() == 0) {
                    showFailureView();
                }
            }
        });
    }

    /**
     * last_page comes from the server answer; 1 means no further page.
     */
    private void changeHasNext(int last_page) {
        if (last_page != 1) {
            refreshview.showFootView();
        } else {
            refreshview.hideFootView();
        }
    }

    @Override
    protected void setNavigation() {
        actionbarTitleTv.setText("查答案");
        actionbarTitleTv.setBackgroundResource(R.drawable.actionbar_selector);
        // Clicking the title runs onClick below, which toggles the select bar.
        actionbarTitleTv.setOnClickListener(this);
    }

    @Override
    protected void onFragmentShow() {

    }

    @Override
    protected void onFragmentHide() {

    }

    /**
     * Tells the first show of the fragment, which fetches with the current filter, from later
     * shows, which clear the filter and reload.
     */
    private boolean dataRequested = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (listview != null) {
            // Each hide or show scrolls back to the top of the list.
            listview.setSelection(0);
        }

        if (hidden) {
            // Hiding drops the applied filter and puts each selector back on its first item.
            exerciseSearch = null;
            resetCheck();
        }
        if (!hidden) {
            if (!dataRequested) {
                getFromServer();
                dataRequested = true;
            } else {
                exerciseSearch = null;
                refreshNewData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (actionbarTitleTv == v) {
            if (mSelectBar.getVisibility() == View.VISIBLE) {
                mSelectBar.setVisibility(View.GONE);
            } else {
                mSelectBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Filter ids taken from the selectors; all 0 matches what is sent when no filter is set.
     */
    public class ExerciseSearch {
        public int grade;
        public int subject;
        public int press;

        public ExerciseSearch() {
            grade = 0;
            subject = 0;
            press = 0;
        }
    }

    /**
     * Replaces the applied filter and reloads from the first page so the new results replace the
     * old list.
     */
    public void onSearch(ExerciseSearch exerciseSearch) {
        this.exerciseSearch = exerciseSearch;
        lastOffset = 0l;
        nextOffset = 0l;
        getFromServer();
    }

    @Override
    public void onDownRefresh() {
        // Runs 100 ms later on the base class handler, then fetches the page after nextOffset; the
        // guard in getFromServer drops a repeated offset.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("onDownRefresh");
                refreshview.setRefreshDown(true);
                getFromServer();
            }
        }, 100);
    }

    @Override
    protected void onFailureRefresh() {
        // Shows the progress view again and reloads from the first page with the current filter.
        showProgressView();
        refreshNewData();
    }

}
