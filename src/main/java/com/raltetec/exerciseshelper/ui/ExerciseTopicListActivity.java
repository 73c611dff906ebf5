/*
 * Lists recommended topics in pages of 8, with pull-to-refresh and load-more at the bottom. A
 * request sends an offset and a page size. Offset 0 replaces the list; any other value is the
 * topic id of the last row loaded, and that page is appended. A reply counts as good only when a
 * state_code header equals "0"; otherwise a failure is reported. Tapping a topic opens
 * ExerciseTopicActivity, passing the topic id in the "id" extra.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.ExerciseTopic;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.ExerciseTopicAdapter;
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
 * 专题列表
 * 
 */
public class ExerciseTopicListActivity extends BaseActionBarActivity implements View.OnClickListener, RefreshListView.OnDownRefreshListener{
	private RefreshListView refreshview;
	private ExerciseTopicAdapter adapter;
	private ListView listview;
	/**
	 * Sent as page_size with every request.
	 */
	private final Integer PAGE_SIZE = 8;
	/**
	 * Paging cursor: 0 for the first page, else the topic id of the last row received.
	 */
	private long offset = 0;

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_exercise_topic_list);
		initListView();
	}

	private void initListView() {
		refreshview = (RefreshListView) findViewById(R.id.listview);
		refreshview.setOnDownRefreshListener(this);
		listview = refreshview.getRefreshableView();
		listview.setSelector(R.drawable.listview_selector);
		listview.setCacheColorHint(android.R.color.transparent);
		adapter = new ExerciseTopicAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips the refresh list's header views. For example, with one header, position 1
				// is the first topic.
				position -= listview.getHeaderViewsCount();
				ExerciseTopic topic = adapter.getList().get(position);
				Intent intent = new Intent(ExerciseTopicListActivity.this,
						ExerciseTopicActivity.class);
				// ExerciseTopicActivity reads this extra as its topic id.
				intent.putExtra("id", topic.getTopic_id());
				startActivity(intent);
			}
		});

		// A pull-down reloads from the first page.
		refreshview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshNewData();
			}
		});
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		refreshNewData();
	}

	/**
	 * Resetting offset to 0 makes the reply replace the list. The progress view covers the screen
	 * only when there are no rows yet; otherwise the rows stay visible during the refresh.
	 */
	private void refreshNewData() {
		refreshview.setRefreshing();
		offset = 0;
		if (adapter.getCount() != 0) {
			refreshview.setRefreshing();
		} else {
			showProgressView();
		}
		getFromServer();
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarTitleTv.setText(R.string.recommended_topics);
		actionBarCustomView.setOnClickListener(this);
	}

	private void getFromServer() {
		// Marks a load as running; each callback clears it again.
		refreshview.setRefreshDown(true);
		RequestParams params = new RequestParams();
		params.put("offset", offset);
		params.put("page_size", PAGE_SIZE);

		NetworkClient.postApi("/topic/getTopicList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						refreshview.setRefreshDown(false);
						// Looks for a header named state_code with value "0"; any other reply
						// falls through to the failure handling below.
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									try {
										int last_page = object
												.getInt("last_page");
										JSONArray array = object
												.getJSONArray("data_list");
										List<ExerciseTopic> list = JSONUtils
												.listfromJson(array,
														ExerciseTopic.class);
										// offset is still the value this request was sent with; it
										// is advanced only after the adapter update.
										if (offset == 0) {
											adapter.setList(list);
										} else {
											adapter.addList(list);
										}
										int size = list.size();
										if (size > 0) {
											// Example: a page ending with topic id 42 sets offset
											// to 42, and the next load-more sends offset=42. An
											// empty page leaves offset unchanged.
											offset = list
													.get(size - 1).getTopic_id();
										}
										// last_page decides whether the load-more footer stays
										// visible.
										changeHasNext(last_page);
										refreshview.onRefreshComplete(
												"成功", true);
										showContent();
										return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// Reached when no success header was found or the body failed to parse as
						// JSON.
						refreshview.onRefreshComplete("失败", false);
						// The full failure view appears only for a first-page load; a failed
						// load-more keeps the existing rows.
						if (offset == 0) {
							showFailureView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// Transport and HTTP errors reset the same state as a rejected reply.
						refreshview.setRefreshDown(false);
						refreshview.onRefreshComplete("失败", false);
						if (offset == 0) {
							showFailureView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						refreshview.setRefreshDown(false);
						refreshview.onRefreshComplete("失败", false);
						if (offset == 0) {
							showFailureView();
						}
					}
				});
	}

	@Override
	protected void onFailureRefresh() {
		// Retrying from the failure view starts over from the first page.
		refreshNewData();
	}

	private void changeHasNext(final int last_page) {
		// After 100 ms, shows the footer when last_page is not 1 and hides it on the final page.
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
	public void onDownRefresh() {
		// Bottom of list reached: after 100 ms, requests the page after the current offset.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getFromServer();
			}
		}, 100);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The action bar's custom view acts as the back control.
		case R.id.actionbar_custom:
			finish();
			break;
		default:
			break;
		}
	}
}
