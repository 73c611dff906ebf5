/*
 * Search screen that pages through server results for the query typed in the search field,
 * filtered by a type chosen from SearchPopWindow. The search button doubles as cancel: an empty
 * field closes the screen, otherwise a first-page request is posted. Each successful response
 * either replaces or extends the adapter's list. Pulling down on the list loads the next page.
 * currentPage is the shared state: search resets it, each response overwrites it, and the next
 * request is built from it. Tapping a result opens a screen chosen by the type stored in the
 * adapter.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.SearchAnswer;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.SearchAnswerAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;
import com.raltetec.exerciseshelper.view.SearchPopWindow;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase;

public class SearchActivity extends BaseActionBarActivity implements
		SearchPopWindow.OnSelectedListener, RefreshListView.OnDownRefreshListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private TextView mTxtNoData;
	private TextView search_btn;
	private EditText search_et;
	/**
	 * True while the field is empty, so the search button acts as cancel and closes the screen.
	 */
	private boolean isBack = true;
	private TextView searchTypeTv;
	private ListView listview;
	private RefreshListView refreshListView;
	private SearchPopWindow searchPopWindow;
	private SearchAnswerAdapter searchAnswerAdapter;
	/**
	 * Last page the server reported as loaded, 0 meaning none. Requests ask for currentPage + 1.
	 */
	private int currentPage = 0;
	/**
	 * Type picked in the popup; set only through onSearch and read for every request and not-found
	 * message.
	 */
	private SearchPopWindow.SearchItemType itemType;

	private TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keeps the button label in step with isBack: an empty field shows cancel, any text
			// shows search.
			if (s.length() == 0) {
				isBack = true;
				search_btn.setText(R.string.cancel);
			} else {
				isBack = false;
				search_btn.setText(R.string.search);
			}
		}
	};

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_search);
		mTxtNoData = (TextView) findViewById(R.id.click_refresh_tv);
		// The empty view starts blank so nothing shows before the first search finishes with no
		// results.
		mTxtNoData.setText("");
		search_btn = (TextView) findViewById(R.id.search_tv);
		search_btn.setOnClickListener(this);
		search_et = (EditText) findViewById(R.id.search_et);
		search_et.addTextChangedListener(mSearchTextWatcher);
		search_et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter only hides the keyboard and consumes the key, so a search still needs the
				// button.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// 自动关闭软件盘
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								view.getApplicationWindowToken(), 0);

					}
					result = true;
				}
				return result;
			}
		});
		initSearchTv();
		initListView();
	}

	@Override
	protected void postInitUI() {
		// click_refresh_tv is the same view as mTxtNoData, both found by R.id.click_refresh_tv.
		content_view = findViewById(R.id.content_view);
		progress_view = findViewById(R.id.progress_view);
		click_refresh_tv = (TextView) findViewById(R.id.click_refresh_tv);
		if (click_refresh_tv != null) {
			click_refresh_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_tv) {
			// 自动关闭软件盘
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

			}
			// Hiding the keyboard comes first so it closes whether the screen finishes or a search
			// starts.
			if (isBack) {
				finish();
			} else {
				// Reset so the request asks for page 1 and the response replaces the old list
				// instead of appending.
				currentPage = 0;
				searchAnswer();
			}
		}
	}

	protected void searchAnswer() {
		// Every response path sets this back to false, on success at the top of onSuccess and in
		// both failure handlers.
		refreshListView.setRefreshDown(true);
		refreshListView.setRefreshing(false);

		RequestParams params = new RequestParams();
		params.put("search_word", search_et.getText().toString().trim());
		params.put("type", itemType.id);
		// Pages are 1-based on the wire: after a new search currentPage is 0 and page 1 is
		// requested; after page 1 is loaded a down-refresh asks for page 2.
		params.put("current_page", currentPage + 1);
		params.put("page_size", 10);
		NetworkClient.postApi("/search/getSearchContents", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						refreshListView.setRefreshDown(false);
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")) {
									if (StringUtil.isEquals(header.getValue(),
											"0")) {
										try {
											searchAnswerAdapter
													.setSearchType(itemType);
											// The server's page number replaces the local one, so
											// it decides whether the list is replaced or extended
											// below.
											currentPage = response
													.getInt("current_page");
											int total_page = response
													.getInt("total_page");
											JSONArray array = response
													.getJSONArray("data_list");
											List<SearchAnswer> list = JSONUtils
													.listfromJson(
															array,
															SearchAnswer.class);
											if (currentPage == 1) {
												searchAnswerAdapter
														.setList(list);
											} else {
												searchAnswerAdapter
														.addList(list);
											}

											// The not-found text quotes the trimmed query. The
											// suffix depends on the type id: 1, 2 and 3 each get
											// their own, and any other id keeps the generic one.
											// When an appended page is empty, the list is not
											// empty, so this text stays hidden behind the list.
											if (list.size() == 0) {
												String str = itemType.name
														.trim();
												str = "没有找到与“"
														+ search_et.getText()
																.toString()
																.trim()
														+ "”相关的内容";
												if (itemType.id == 2) {
													str = "没有找到与“"
															+ search_et
																	.getText()
																	.toString()
																	.trim()
															+ "”相关的习题";
												} else if (itemType.id == 1) {
													str = "没有找到与“"
															+ search_et
																	.getText()
																	.toString()
																	.trim()
															+ "”相关的习题书";
												} else if (itemType.id == 3) {
													str = "没有找到与“"
															+ search_et
																	.getText()
																	.toString()
																	.trim()
															+ "”相关的视频";
												}

												mTxtNoData.setText(str);
											}
											// Passes this response's page numbers so the footer
											// reflects what was just loaded.
											changeHasNext(
													currentPage, total_page);
											refreshListView.onRefreshComplete(
													"成功", true);
											return;
										} catch (JSONException e) {
											e.printStackTrace();

											// A malformed success body clears all results and
											// shows the same type-specific not-found text, then
											// the loop continues and ends in a failed refresh.
											searchAnswerAdapter.removeAll();
											String str = itemType.name.trim();
											str = "没有找到与“"
													+ search_et.getText()
															.toString().trim()
													+ "”相关的内容";
											if (itemType.id == 2) {
												str = "没有找到与“"
														+ search_et.getText()
																.toString()
																.trim()
														+ "”相关的习题";
											} else if (itemType.id == 1) {
												str = "没有找到与“"
														+ search_et.getText()
																.toString()
																.trim()
														+ "”相关的习题书";
											} else if (itemType.id == 3) {
												str = "没有找到与“"
														+ search_et.getText()
																.toString()
																.trim()
														+ "”相关的视频";
											}

											mTxtNoData.setText(str);
											searchAnswerAdapter
													.notifyDataSetChanged();

										}
									}
								}
							}
						}
						// Reached when headers are null, no state_code header is "0", or parsing
						// failed. The list keeps whatever it showed unless the parse-error branch
						// cleared it.
						refreshListView.onRefreshComplete("失败", true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// Transport or HTTP errors clear the list and show a request-error text in
						// the empty view, plus a failure toast.
						refreshListView.setRefreshDown(false);
						refreshListView.onRefreshComplete("失败", false);
						searchAnswerAdapter.removeAll();
						mTxtNoData.setText("请求错误");
						searchAnswerAdapter.notifyDataSetChanged();
						Toast.makeText(SearchActivity.this, R.string.failure,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						refreshListView.setRefreshDown(false);
						refreshListView.onRefreshComplete("失败", false);
						searchAnswerAdapter.removeAll();
						mTxtNoData.setText("请求错误");
						searchAnswerAdapter.notifyDataSetChanged();
						Toast.makeText(SearchActivity.this, R.string.failure,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void changeHasNext(final int currentPage,
			final int total_page) {
		// The 100 ms delay lets the adapter update before the footer is shown or hidden.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The footer shows whenever the loaded page differs from the total. Page 2 of 5
				// shows it; page 5 of 5 hides it.
				if (currentPage != total_page) {
					refreshListView.showFootView();
				} else {
					refreshListView.hideFootView();
				}
			}
		}, 100);
	}

	private void initListView() {
		refreshListView = (RefreshListView) findViewById(R.id.listview);
		// Pull gestures are turned off; paging comes only through the down-refresh listener.
		refreshListView.setMode(PullToRefreshBase.Mode.NONE);
		refreshListView.setOnDownRefreshListener(this);
		// mTxtNoData is shown in place of the list while the adapter is empty.
		refreshListView.setEmptyView(mTxtNoData);
		mTxtNoData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println();
			}
		});
		listview = refreshListView.getRefreshableView();
		listview.setSelector(R.drawable.listview_selector);
		listview.setOnItemClickListener(this);
		searchAnswerAdapter = new SearchAnswerAdapter(this);
		listview.setAdapter(searchAnswerAdapter);
	}

	private void initSearchTv() {
		searchTypeTv = (TextView) findViewById(R.id.search_type_tv);
		searchPopWindow = new SearchPopWindow(this, this);
		searchTypeTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchPopWindow.isShow()) {
					searchPopWindow.dismiss();
				} else {
					searchPopWindow.show(findViewById(R.id.search_ll));
				}
			}
		});
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		// The layout supplies its own search bar, so the support action bar is hidden.
		getSupportActionBar().hide();
	}

	@Override
	public void onSearch(SearchPopWindow.SearchItemType searchType) {
		// Changes only the label and the type for the next request; results on screen keep the
		// type the adapter stored when they arrived.
		searchTypeTv.setText(searchType.name);
		itemType = searchType;
	}

	@Override
	public void onDownRefresh() {
		// currentPage is not reset here, so this requests the page after the last loaded one, and
		// the response is appended.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchAnswer();
			}
		}, 100);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Adapter positions exclude list headers, so the header count is subtracted before
		// indexing the adapter's list.
		int i = position - listview.getHeaderViewsCount();
		// The adapter's type is used rather than itemType, so picking another type in the popup
		// after results arrived does not send a click to the wrong screen.
		SearchPopWindow.SearchItemType type = searchAnswerAdapter
				.getSearchType();
		SearchAnswer searchAnswer = searchAnswerAdapter
				.getList().get(i);
		Intent intent = new Intent();
		intent.putExtra("id", searchAnswer.getContent_id());
		switch (type.id) {
		case 1:
			intent.setClass(SearchActivity.this, ExerciseSectionActivity.class);
			break;
		case 2:
			// Type 2 opens a single exercise with a fixed type of 1L. Type 3 passes the result's
			// album id as the type instead.
			intent.putExtra("type", 1L);
			intent.putExtra("isSingleExercise", true);
			intent.setClass(SearchActivity.this, ExerciseDetailActivity.class);
			break;
		case 3:
			intent.putExtra("type", searchAnswer.getAlbum_id());
			intent.setClass(SearchActivity.this, VideoPlayingActivity.class);
			break;
		default:
			break;
		}
		startActivity(intent);
	}
}
