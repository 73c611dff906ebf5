/*
 * Shows the exercises of one topic as a paged list with pull-to-refresh and load-more. The topic
 * id arrives in the "id" extra (ExerciseTopicListActivity sends it there) and goes out with each
 * page request. Page requests carry an offset that works as a cursor: 0 asks for the first page,
 * which replaces the list; any other value is the id of the last exercise loaded, and that page is
 * appended. The requests counter ties each reply to the request that produced it, so a reply that
 * a newer request has overtaken is dropped. Tapping a row opens ExerciseDetailActivity with that
 * exercise's id.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Exercise;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseDetailAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase;

/**
 * 专题下的习题
 */
public class ExerciseTopicActivity extends BaseActionBarActivity implements
		View.OnClickListener, RefreshListView.OnDownRefreshListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

	/**
	 * Sent as page_size on every request.
	 */
	private final Integer PAGE_SIZE = 10;
	private RefreshListView refreshListView;
	private ListView listview;
	/**
	 * Paging cursor: 0 means first page (replace the list); otherwise the exercise id of the last
	 * row loaded (append the next page).
	 */
	private long offset = 0;
	/** Counts the requests. Only the answer to the last one is shown; an earlier one is stale. */
	private int requests = 0;
	private ExerciseDetailAdapter adapter;
	private long topicId;
	
	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Falls back to 0 when the extra is absent, and 0 is then sent as topic_id.
		topicId = getIntent().getLongExtra("id", 0);
	}

	@Override
	protected void initUI() {
		setContentView(R.layout.activity_exercise_topic);
		refreshListView = (RefreshListView) findViewById(R.id.listview);
		refreshListView.setOnDownRefreshListener(this);
		listview = refreshListView.getRefreshableView();
		listview.setDividerHeight(0);
		listview.setSelector(R.drawable.listview_selector);
		listview.setCacheColorHint(android.R.color.transparent);
		adapter = new ExerciseDetailAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		refreshListView.setOnRefreshListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list's header views take the first positions; with one header, a tap at position 1
		// maps to item 0 of the adapter.
		position -= listview.getHeaderViewsCount();
		Exercise exercise = adapter.getList().get(position);
		Intent intent = new Intent(this, ExerciseDetailActivity.class);
		intent.putExtra("id", exercise.getExercises_id());
		startActivity(intent);
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		refreshNewData();
	}
	
	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarTitleTv.setText(R.string.topic_exercise);
		actionBarCustomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Starts over from the first page. Resetting offset makes the reply replace the list. The full
	 * progress view is shown only while the list is empty; otherwise the old rows stay visible
	 * under the refresh header.
	 */
	private void refreshNewData() {
		refreshListView.setRefreshing();
		offset = 0;
		if (adapter.getCount() != 0) {
			refreshListView.setRefreshing();
		} else {
			showProgressView();
		}
		getFromServer();
	}
	
	private void getFromServer(){
		// Marks a load as running; every callback clears the flag again.
		refreshListView.setRefreshDown(true);
		// Captures this request's number. A pull refresh started while a load-more is in flight
		// gets a higher number, so the older reply no longer matches requests.
		final int request = ++requests;
		RequestParams params = new RequestParams();
		params.put("topic_id", topicId);
		params.put("page_size", PAGE_SIZE);
		// Example: a first page ending at exercise id 57 sets offset to 57, and the next load-more
		// sends offset=57.
		params.put("offset", offset);
		
		NetworkClient.postApi("/topic/getExerciseListByTopicId", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						// Cleared before the staleness check, so a dropped reply still ends the
						// running state.
						refreshListView.setRefreshDown(false);
						// A page asked for before a pull refresh would replace or extend the new list.
						if (request != requests) {
							return;
						}
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								// Success needs a response header named state_code with value "0";
								// the body is read only then.
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									try {
										int last_page = object
												.getInt("last_page");
										JSONArray array = object
												.getJSONArray("data_list");
										List<Exercise> list = JSONUtils
												.listfromJson(array,
														Exercise.class);
										// offset still holds the value it was sent with, because
										// it changes only below, after the list update.
										if (offset == 0) {
											adapter.setList(list);
										} else {
											adapter.addList(list);
										}
										int size = list.size();
										if (size > 0) {
											// The last row's exercise id becomes the next cursor.
											// An empty page keeps the old offset.
											offset = list
													.get(size - 1).getExercises_id();
										}
										// Lets the footer decide, from last_page, whether more
										// pages can be loaded.
										changeHasNext(last_page);
										refreshListView.onRefreshComplete(
												"成功", true);
										showContent();
										return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// Reached when no state_code header equals "0", or when parsing the body
						// throws JSONException.
						refreshListView.onRefreshComplete("失败", false);
						// The full failure view replaces the screen only on a first-page load; a
						// failed load-more keeps the rows already shown.
						if(offset == 0){
							showFailureView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// HTTP and transport failures reset the same state as a rejected success
						// reply.
						refreshListView.setRefreshDown(false);
						refreshListView.onRefreshComplete("失败", false);
						if(offset == 0){
							showFailureView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						refreshListView.setRefreshDown(false);
						refreshListView.onRefreshComplete("失败", false);
						if(offset == 0){
							showFailureView();
						}
					}
				});
	}

	@Override
	protected void onFailureRefresh() {
		// Retrying from the failure view reloads from the first page.
		refreshNewData();
	}

	Handler handler = new Handler();

	private void changeHasNext(final int last_page) {
		// After 100 ms, shows the load-more footer unless last_page is 1, which marks the final
		// page.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (last_page != 1) {
					refreshListView.showFootView();
				} else {
					refreshListView.hideFootView();
				}
			}
		}, 100);
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDownRefresh() {
		// Fires when the list reaches the bottom; after 100 ms it fetches the page after the
		// current offset.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getFromServer();
			}
		}, 100);
		
	}
	
	@Override
	public void onRefresh() {
		// A pull-down gesture reloads from the first page.
		refreshNewData();
	}
}
