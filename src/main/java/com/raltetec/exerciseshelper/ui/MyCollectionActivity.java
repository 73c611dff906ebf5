/*
 * Shows the user's saved favorites for one subject in a pull-to-refresh list that is paged from
 * the server, with an edit mode for selecting and batch-deleting entries and a drop-down panel for
 * switching subject. initUI builds the views and starts on the first subject from
 * ClientInfoManager, and postInitUI makes the first fetch. getFromServer posts the subject, page
 * size and a cursor offset. A reply with offset 0 replaces the list, and any other reply appends
 * to it, after which offset becomes the last loaded item's favorite_id. Choosing a subject,
 * pulling to refresh and retrying after failure all reset the offset through refreshNewData.
 * onDownRefresh keeps the offset so that the next page is appended.
 */
package com.raltetec.exerciseshelper.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Collection;
import com.raltetec.exerciseshelper.bean.Subject;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.CollectionAdapter;
import com.raltetec.exerciseshelper.view.RefreshListView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase;

public class MyCollectionActivity extends BaseActionBarActivity implements
		View.OnClickListener, RefreshListView.OnDownRefreshListener,
		CollectionAdapter.OnAllSelectedListener {

	/**
	 * refreshView is the pull-to-refresh wrapper; listview is the inner ListView it exposes, and
	 * the adapter is set on that inner list.
	 */
	private RefreshListView refreshView;
	private ListView listview;

	private CollectionAdapter adapter;
	private LinearLayout operation_ll;
	private Button deleteBtn, allSelectedBtn;

	/**
	 * PAGE_SIZE is sent with every request as page_size.
	 */
	private final long PAGE_SIZE = 10;
	/**
	 * Cursor rather than a row count: 0 asks for the first page, and any other value is the
	 * favorite_id of the last row already shown.
	 */
	private long offset = 0;
	
	
	/**
	 * Overlay holding the subject list; while it is visible the edit menu item is hidden, and each
	 * path that hides the panel shows that item again.
	 */
	private View mSelectPanel;
	private ListView mSelectList;
	private SelectAdapter mSelectAdapter;
	/**
	 * Subject whose favorites are listed; sent as subject_id and used by SelectAdapter to choose
	 * the highlighted row.
	 */
	private Subject mCurrentSubject = null;

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_collection);
		initActionBar();
		operation_ll = (LinearLayout) findViewById(R.id.operation_ll);
		deleteBtn = (Button) findViewById(R.id.delete_btn);
		allSelectedBtn = (Button) findViewById(R.id.all_select_btn);

		deleteBtn.setOnClickListener(this);
		allSelectedBtn.setOnClickListener(this);
		
		initListView();
		
		
		mSelectPanel = findViewById(R.id.select_view);
		mSelectPanel.setVisibility(View.GONE);
		mSelectPanel.setOnClickListener(this);
		mSelectList = (ListView)findViewById(R.id.lst_select);
		
		ClientInfoManager infoManager = ClientInfoManager.getInstance();
		List<Subject> subjects = infoManager.getSubjectList();
		// The screen starts on the first subject, so an empty subject list makes get(0) throw
		// here.
		mCurrentSubject = subjects.get(0);
		mSelectAdapter = new SelectAdapter(subjects);
		mSelectList.setAdapter(mSelectAdapter);
		
		setSelectIndex();
		
		mSelectAdapter.notifyDataSetChanged();
		
		
		
		
		// Picking a subject makes it current, redraws the highlight, closes the panel and reloads
		// from the first page.
		mSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				mCurrentSubject = (Subject) mSelectAdapter.getItem(index);
				mSelectAdapter.notifyDataSetChanged();
				mSelectPanel.setVisibility(View.GONE);
				findViewById(R.id.collection_edit).setVisibility(View.VISIBLE);
				refreshNewData();
			}
		});
		
	}
	
	private void setSelectIndex(){
		// findItem returns -1 when there is no match, and the check below maps that to 0, so an
		// unknown subject scrolls the list to the top.
		int index = mSelectAdapter.findItem(mCurrentSubject);
		if(index <= 0){
			index = 0;
		}
		mSelectList.setSelection(index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret;
		// While the subject panel is open, Back only closes the panel instead of leaving the
		// screen, and shows the edit menu again.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mSelectPanel.getVisibility() == View.VISIBLE){
			mSelectPanel.setVisibility(View.GONE);
			findViewById(R.id.collection_edit).setVisibility(View.VISIBLE);
			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}




	// 初始化列表数据
	private void initListView() {
		refreshView = (RefreshListView) findViewById(R.id.listview);
		// The empty view is shown whenever the adapter has no rows.
		refreshView.setEmptyView(findViewById(R.id.txt_empty));
		refreshView.setOnDownRefreshListener(this);
		listview = refreshView.getRefreshableView();
		listview.setCacheColorHint(android.R.color.transparent);
		adapter = new CollectionAdapter(this, this);
		listview.setAdapter(adapter);

		// Pull-to-refresh always reloads from the first page rather than fetching more.
		refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshNewData();
			}
		});
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		// The progress view stays up until the first reply calls showContent or, when no rows
		// exist, showFailureView.
		showProgressView();
		getFromServer();
	}

	private void refreshNewData() {
		// Resetting the cursor makes the reply replace the list instead of being appended to it.
		offset = 0;
		getFromServer();
	}

	/**
	 * 连接服务器获取收藏列表
	 */
	private void getFromServer() {
		refreshView.setRefreshing();
		// The refresh-down flag stays set until a successful reply clears it.
		refreshView.setRefreshDown(true);
		RequestParams params = new RequestParams();
		params.put("subject_id", mCurrentSubject.getSubject_id());
		params.put("page_size", PAGE_SIZE);
		params.put("offset", offset);
		NetworkClient.postApi("/favorite/favoritesList", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {

						refreshView.setRefreshDown(false);

						// The reply counts as successful only if a header named state_code has the
						// value "0". A missing header, any other value or a JSONException in
						// parsing all fall through to the failure handling after the loop.
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								String name = header.getName();
								if (name.equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									try {
										int last_page = object.getInt("last_page");

										JSONArray array = object
												.getJSONArray("data_list");
										List<Collection> list = JSONUtils
												.listfromJson(array, Collection.class);
										// A cursor of 0 means this reply is a first page, so it
										// replaces the rows; otherwise it is appended.
										if (offset == 0) {
											adapter.setList(list);
										} else {
											adapter.addList(list);
										}
										// The next cursor comes from the adapter's last row, not
										// from the reply. For example, if the last row has
										// favorite_id 57, the next page request sends offset=57.
										// If there are no rows, the cursor returns to 0.
										int pos = adapter.getCount();
										if (pos == 0) {
											offset = 0;
										} else {
											Collection lastCollection = adapter
													.getItem(pos - 1);
											offset = lastCollection
													.getFavorite_id();
										}
										// A last_page of 1 hides the load-more footer, and any
										// other value shows it.
										changeHasNext(last_page);

										refreshView.onRefreshComplete("成功", true);
										showContent();
										// Returning here skips the failure completion that follows
										// the loop.
										return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						// The failure view replaces the list only when nothing is loaded, so rows
						// from earlier pages stay visible after a failed fetch.
						refreshView.onRefreshComplete("失败", false);
						if (adapter.getCount() == 0) {
							showFailureView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						refreshView.onRefreshComplete("失败", false);
						if (adapter.getCount() == 0) {
							showFailureView();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						refreshView.onRefreshComplete("失败", false);
						if (adapter.getCount() == 0) {
							showFailureView();
						}
					}

				});

	}

	@Override
	protected void onFailureRefresh() {
		super.onFailureRefresh();
		// Retrying from the failure view starts again from the first page.
		refreshNewData();
	}

	private void changeHasNext(final int last_page) {
		

		// Footer visibility is changed 100 ms later through the shared handler instead of inside
		// the network callback.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (last_page != 1) {
					// 表示还有下一页
					refreshView.showFootView();
				} else {
					refreshView.hideFootView();
				}
			}
		}, 100);
	}

	/**
	 * First item of the collection_edit menu; it stays null until onCreateOptionsMenu runs.
	 */
	MenuItem editItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.collection_edit, menu);
		editItem = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The edit toggle does nothing while the list is empty. Entering edit mode disables the
		// title so the subject panel cannot be opened during selection, and leaving edit mode
		// enables it again.
		if (adapter.getCount() > 0) {
			int id = item.getItemId();
			switch (id) {
			case R.id.collection_edit:
				if (operation_ll.getVisibility() == View.VISIBLE) {
					cancel();
					actionBarTitleTv.setEnabled(true);
				} else {
					actionBarTitleTv.setEnabled(false);
					showOperation(true);
				}
				break;
			default:
				break;
			}

		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void initActionBar() {
		// Uses its own action bar layout and sets the shared title and home fields from it.
		actionBarCustomView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_collect_activity, null);

		actionBarHomeAsUpIv = (ImageView) actionBarCustomView
				.findViewById(R.id.home_as_up);
		actionBarTitleTv = (TextView) actionBarCustomView
				.findViewById(R.id.title);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayOptions(
					ActionBar.DISPLAY_SHOW_CUSTOM);
			actionbar.setCustomView(actionBarCustomView);
		}

		actionBarTitleTv.setText(R.string.my_collection);
		// Clicking the title opens or closes the subject panel, and the home arrow closes the
		// screen.
		actionBarTitleTv.setOnClickListener(this);
		actionBarHomeAsUpIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.home_as_up:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.title:
			// The edit menu item is hidden while the panel is open so that editing and subject
			// switching never overlap.
			if(mSelectPanel.getVisibility() == View.VISIBLE){
				mSelectPanel.setVisibility(View.GONE);
				findViewById(R.id.collection_edit).setVisibility(View.VISIBLE);
			}else{
				mSelectPanel.setVisibility(View.VISIBLE);
				findViewById(R.id.collection_edit).setVisibility(View.GONE);
			}
			
			break;
		case R.id.all_select_btn:
			// The button works as a toggle because isAllSelected mirrors the adapter's latest
			// onAllSelected report.
			if (isAllSelected) {
				cancelAllSelected();
			} else {
				allSelected();
			}
			break;
		case R.id.delete_btn:
			delete();
			break;
		case R.id.select_view:
			mSelectPanel.setVisibility(View.GONE);
			findViewById(R.id.collection_edit).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}


	/**
	 * Changed only by the onAllSelected callback.
	 */
	boolean isAllSelected = false;

	private void cancelAllSelected() {
		adapter.cancelSelectedAll();

	}

	private void allSelected() {
		adapter.selectedAll();
	}

	private void showOperation(boolean show) {
		// Edit mode shows the bottom delete/select bar, switches the adapter's edit state and
		// relabels the menu item as cancel or edit.
		operation_ll.setVisibility(show ? View.VISIBLE : View.GONE);
		adapter.setEdit(show);
		if (show) {
			// editItem is set in onCreateOptionsMenu, so this must not run before the menu exists.
			editItem.setTitle(R.string.cancel);
		} else {
			editItem.setTitle(R.string.edit);
		}
	}

	private void cancel() {
		showOperation(false);
	}

	/**
	 * 删除收藏
	 */
	private void delete() {
		List<Collection> list = adapter.getDeletedCollection();
		// With nothing selected, no dialog is shown and no request is sent.
		if (list == null || list.size() == 0) {
			return;
		}
		StringBuffer buffer = new StringBuffer();

		showProgressDialog("正在删除...");
		// Joins the selected items' exercise ids with commas; for example, ids 4, 9 and 12 become
		// "4,9,12", which is sent as favorite_ids.
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				buffer.append(",");
			}
			buffer.append(list.get(i).getExercises_id());
		}
		RequestParams params = new RequestParams();
		params.put("favorite_ids", buffer.toString());
		NetworkClient.postApi("/favorite/favoriteBatchDelete", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {

						// The progress dialog is closed first on every reply path.
						dismissProgressDialog();

						if (headers != null) {

							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								String name = header.getName();
								if (name.equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									// 删除成功
									adapter.removeDeletedCollection();
									Toast.makeText(MyCollectionActivity.this,
											"操作成功", Toast.LENGTH_SHORT).show();
									showOperation(false);
									return;
								}
							}

						}

						// Edit mode is turned off on every outcome, so the selection is discarded even
						// when the delete fails.
						Toast.makeText(MyCollectionActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
						showOperation(false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						dismissProgressDialog();
						Toast.makeText(MyCollectionActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
						showOperation(false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						dismissProgressDialog();
						Toast.makeText(MyCollectionActivity.this, "操作失败",
								Toast.LENGTH_SHORT).show();
						showOperation(false);
					}
				});
	}

	@Override
	public void onDownRefresh() {
		// Loading more keeps the current cursor, so the reply is appended after a 100 ms delay.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				System.out.println("下拉刷新");
				getFromServer();
			}
		}, 100);
	}

	@Override
	public void onAllSelected(boolean isAllSelected) {
		// The adapter reports whether every row is selected, and the flag and button label follow
		// that report.
		this.isAllSelected = isAllSelected;
		if (isAllSelected) {
			allSelectedBtn.setText(R.string.cancel_all_selected);
		} else {
			allSelectedBtn.setText(R.string.all_selected);
		}

	}
	
	
	/**
	 * Lists the subjects for the drop-down panel, with the current subject highlighted by matching
	 * subject_id.
	 */
	private class SelectAdapter extends BaseAdapter{

		private List<Subject> mList;
		
		
		public SelectAdapter(List<Subject> list){
			mList = list;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		
		/**
		 * Linear scan comparing getSubject_id values with ==; returns the first matching index, or
		 * -1 when there is none.
		 */
		public int findItem(Subject item){
			int size = mList.size();
			int pos = -1;
			for(int i = 0; i < size; i++){
				Subject tmp = (Subject) getItem(i);
				if(tmp.getSubject_id() == item.getSubject_id()){
					pos = i;
					break;
				}
			}
			return pos;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Subject item = (Subject) getItem(position);
			// Recycled rows are reused, so the text colour is set on every call to clear a
			// highlight left from another position.
			if(convertView == null){
				convertView = View.inflate(MyCollectionActivity.this, R.layout.lst_item_collect_select, null);
			}
			TextView txt = (TextView) convertView.findViewById(R.id.txt_name);
			txt.setText(item.getSubject());
			if(mCurrentSubject.getSubject_id() == item.getSubject_id()){
				txt.setTextColor(0xfffa5f5f);
			}else{
				txt.setTextColor(0xff545454);
			}
			return convertView;
		}
	}

}
