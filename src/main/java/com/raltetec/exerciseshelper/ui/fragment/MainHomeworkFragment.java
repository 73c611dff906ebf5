/*
 * Shows a chat-style list of the user's homework questions, as text or photos, together with the
 * answers, and keeps the list in a local database that mirrors the server. Pages are always read
 * from HomeWorkDataDB. When the database has no more rows, getAskLuckListByServer fetches a page,
 * stores it, and calls loadLocalData to read it back, so the adapter is filled only from the
 * database. Sending a question inserts a row and shows it at once with state 0. The upload
 * callback then rewrites the same row by its mDBid as sent or failed, and getView's retry icons
 * resend failed rows. A "homework.update" broadcast appends rows newer than the last one shown.
 */
package com.raltetec.exerciseshelper.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.AskLuck;
import com.raltetec.exerciseshelper.database.HomeWorkDataDB;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.BaseListAdapter;
import com.raltetec.exerciseshelper.ui.listener.MyImageShowSrcListener;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;
import com.raltetec.exerciseshelper.view.RefreshListView;
import com.raltetec.exerciseshelper.view.RefreshListView.OnDownRefreshListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.app.guide.GuideBook;
import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;
import raltetec.framework.view.refresh.PullToRefreshBase.OnRefreshListener;

public class MainHomeworkFragment extends BaseHomeFragment implements OnClickListener, OnDownRefreshListener,
		OnRefreshListener {

	private ListView listview;
	private RefreshListView refreshListView;
	private EditRelativeLayout content_erl;
	private Button feedback_btn;
	private Button photo_btn;
	// 拍照的回调值
	private final int REQUEST_CODE = 22;

	/**
	 * Bitmap decoded from the captured file and compressed by sendAsk(false). It is recycled and
	 * cleared after a successful upload, and destroyBitmap clears it before each new capture.
	 */
	private Bitmap photo;
	/**
	 * Target file of the current capture, created by takePhoto. onActivityResult decodes it, and
	 * sendAsk records its path as the item's local image.
	 */
	File file;
	String picturePath;
	private MyAdapter adapter;
	/**
	 * Shared options builder: initView sets the fail and stub images, and getView builds a fresh
	 * DisplayImageOptions from it for each image load.
	 */
	DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

	/**
	 * Becomes true after onHiddenChanged loads the first page; until then the update receiver
	 * ignores broadcasts.
	 */
	private boolean dataLoaded = false;

	private HomeworkUpdateReceiver mReceiver;

	/**
	 * Row count for each local database read and the page_size sent to the server.
	 */
	private final int PAGE_SIZE = 10;
	private ImageView guideIv;

	/**
	 * Returns the create_time of the last adapter row, or 0 when the adapter is null or empty; the
	 * update receiver passes it to loadListAfter.
	 */
	private long getLastTime() {
		long datatime = 0;
		if (adapter != null) {
			int count = adapter.getCount();
			if (count > 0) {
				AskLuck askLuck = adapter.getItem(count - 1);
				datatime = askLuck.getCreate_time();
			}
		}
		return datatime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout goes into the inherited view field, which initView searches for its
		// widgets.
		view = inflater.inflate(R.layout.fragment_homework, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Registered before initView with priority 999, so for ordered broadcasts this receiver
		// runs before lower-priority ones and can abort them in onReceive.
		IntentFilter filter = new IntentFilter();
		filter.setPriority(999);
		filter.addAction("homework.update");
		// The receiver instance is kept across calls, so a second onActivityCreated registers the
		// same object instead of creating another.
		if (mReceiver == null) {
			mReceiver = new HomeworkUpdateReceiver();
		}
		getActivity().registerReceiver(mReceiver, filter);

		initView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onActivityCreated.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	/**
	 * On "homework.update", reads the rows that follow the last shown row from the database and
	 * appends them at the end of the list.
	 */
	private class HomeworkUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// While the fragment is visible, the ordered broadcast is aborted so lower-priority
			// receivers don't get it; while hidden it passes on.
			if (!isHidden()) {
				this.abortBroadcast();
			}
			// Before the first showing has loaded the list, that load brings the new rows.
			if (!dataLoaded) {
				return;
			}
			System.out.println("update work list");
			String userid = String.valueOf(UserManager.getInstance().getUser().getUser_id());
			// The last shown row's create_time, or 0 for an empty list, is passed to loadListAfter
			// as the starting point.
			long time = getLastTime();

			HomeWorkDataDB db = HomeWorkDataDB.getInstance(getActivity());
			final ArrayList<AskLuck> lists = db.loadListAfter(userid, time);
			if (lists.size() > 0) {
				// The append and the scroll run together on the UI thread; setSelection(count - 1)
				// moves to the newest row.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.addAll(lists);
						adapter.notifyDataSetChanged();
						listview.setSelection(adapter.getCount() - 1);
					}
				});
			}
		}

	}

	@Override
	protected void initView() {
		super.initView();
		builder.showImageOnFail(R.drawable.ic_launcher);
		builder.showStubImage(R.drawable.ic_launcher);

		refreshListView = (RefreshListView) view.findViewById(R.id.listview);
		refreshListView.setOnDownRefreshListener(this);
		// The plain ListView sits inside the refresh wrapper. Transcript mode is off, so the list
		// never scrolls by itself on data changes; all scrolling comes from setSelection calls.
		listview = refreshListView.getRefreshableView();
		listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		listview.setDividerHeight(0);
		listview.setBackgroundResource(android.R.color.transparent);
		listview.setCacheColorHint(android.R.color.transparent);
		feedback_btn = (Button) view.findViewById(R.id.feedback_btn);
		photo_btn = (Button) view.findViewById(R.id.photo_btn);
		content_erl = (EditRelativeLayout) view.findViewById(R.id.content_erl);
		photo_btn.setOnClickListener(this);

		adapter = new MyAdapter(getActivity());
		listview.setAdapter(adapter);
		feedback_btn.setOnClickListener(this);

		guideIv = (ImageView) view.findViewById(R.id.guide_homework);
		// Any touch on the guide overlay hides it, and on first use also opens the camera through
		// hideGuide; returning true consumes the touch.
		guideIv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideGuide();
				return true;
			}
		});

		showProgressView();

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The first time the fragment becomes visible, the first page is loaded from the local
		// database. dataLoaded keeps this from running again on later show/hide changes.
		if (!hidden && !dataLoaded) {
			String userid = String.valueOf(UserManager.getInstance().getUser().getUser_id());
			loadLocalData(userid, 0, PAGE_SIZE, 0);
			dataLoaded = true;
		}
	}

	/**
	 * Inserts a page at adapter position 0, so each later page lands above the rows already shown.
	 * It then installs the pull-to-refresh handler for the next page: next 1 reads further local
	 * rows, and next 0 only shows a toast that there is nothing more.
	 */
	private void showLists(ArrayList<AskLuck> lists, int offset, int next) {

		adapter.addList(lists, 0);
		adapter.notifyDataSetChanged();
		// On the first page the list jumps to its end, so the newest rows are in view.
		if (offset == 0 && adapter.getCount() >= 0) {
			listview.setSelection(adapter.getCount());

		}
		showContent();

		// changeHasNext(1) hides the footer view after its 100 ms delay.
		changeHasNext(1);

		if (next == 1) {
			refreshListView.setOnRefreshListener(new OnRefreshListener() {

				@Override
				public void onRefresh() {
					refreshListView.setRefreshing();
					String userid = String.valueOf(UserManager.getInstance().getUser().getUser_id());
					HomeWorkDataDB db = HomeWorkDataDB.getInstance(getActivity());
					// The next local read starts after the rows already shown: with 10 rows in the
					// adapter it reads rows 10 to 19.
					int offset = adapter.getCount();

					ArrayList<AskLuck> lists = db.loadLists(userid, offset, PAGE_SIZE);
					if (lists.size() == 0) {
						// An empty local page means the database has nothing older, so the server
						// is asked for the page that follows the id picked by getRequestid.
						getAskLuckListByServer(getRequestid());
					} else {
						showLists(lists, offset, 1);
						refreshListView.onRefreshComplete("成功", true);
					}
				}
			});
		} else {
			refreshListView.setOnRefreshListener(new OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshListView.setRefreshing();
					refreshListView.onRefreshComplete("成功", true);
					Toast.makeText(getActivity(), "没有更多消息", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * offset is a row offset into the local database. Callers pass 0 or adapter.getCount().
	 * lastPage is the server's last_page flag: 1 means no further pages exist.
	 */
	public void loadLocalData(String userid, int offset, int size, int lastPage) {
		// Marks a load in progress. The local-display branch clears it here; in the server branch
		// the network callbacks clear it.
		refreshListView.setRefreshDown(true);
		ArrayList<AskLuck> lists = HomeWorkDataDB.getInstance(getActivity()).loadLists(userid, offset, PAGE_SIZE);
		int count = lists.size();
		// Only an empty first page goes to the server, and only while the server hasn't reported
		// its last page. Fresh install: offset 0, count 0, lastPage 0 leads to a request. If the
		// reply has last_page 1 and no rows, the reload gets lastPage 1 and takes the else branch.
		// That branch shows an empty list with the "no more" handler instead of asking again.
		if (offset == 0 && count == 0 && lastPage != 1) {
			getAskLuckListByServer(0);
		} else {
			refreshListView.setRefreshDown(false);
			// The flag is inverted for showLists: a last page (lastPage 1) installs the "no more"
			// refresh handler, and anything else installs the load-more handler.
			if (lastPage == 1) {
				showLists(lists, offset, 0);
			} else {
				showLists(lists, offset, 1);
			}
		}
		// Runs on both branches and ends any refresh animation started by the caller.
		refreshListView.onRefreshComplete("成功", true);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	protected void onFailureRefresh() {
		showProgressView();
		getAskLuckListByServer(getRequestid());
	}

	/**
	 * Picks the server-side paging offset: the id of the first adapter item whose id is neither -1
	 * nor Long.MAX_VALUE (a message not sent yet). For ids [-1, 57, 42] this returns 57. If no item
	 * has such an id it returns Long.MAX_VALUE, and for an empty list it returns 0.
	 */
	private long getRequestid() {
		int size = adapter.getCount();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				AskLuck askLuck = adapter.getItem(i);
				if (askLuck.getId() != -1 && askLuck.getId() != Long.MAX_VALUE) {
					return askLuck.getId();
				}
			}
			return Long.MAX_VALUE;
		} else {
			return 0;
		}
	}

	/**
	 * Posts page_size and offset to /userAsk/userAskLook. A reply counts as success only when a
	 * state_code header equals "0" and the body parses. The page is then stored in the database
	 * and shown through loadLocalData, never added to the adapter directly.
	 */
	private void getAskLuckListByServer(long id) {

		RequestParams params = new RequestParams();
		params.put("page_size", PAGE_SIZE);
		params.put("offset", id);
		NetworkClient.postApi("/userAsk/userAskLook", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The success path returns from inside the loop. A missing header, another state
				// code or a JSON error falls through to the failure handling below.
				if (headers != null) {
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						if (header.getName().equals("state_code") && StringUtil.isEquals(header.getValue(), "0")) {
							try {
								int lastPage = response.getInt("last_page");
								JSONArray jsonarray = response.getJSONArray("data_list");
								List<AskLuck> list = JSONUtils.listfromJson(jsonarray, AskLuck.class);

								ArrayList<AskLuck> tmpLists = new ArrayList<AskLuck>();
								tmpLists.addAll(list);

								HomeWorkDataDB db = HomeWorkDataDB.getInstance(getActivity());
								String userid = String.valueOf(UserManager.getInstance().getUser().getUser_id());
								// The rows are stored first, so the loadLocalData call below can
								// read them back.
								db.insertForQuery(getActivity(), userid, tmpLists);

								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Reads starting at the current adapter count and passes the
								// server's last_page on, which selects the refresh handler in
								// showLists.
								loadLocalData(userid, adapter.getCount(), PAGE_SIZE, lastPage);

								changeHasNext(1);

								showContent();
								refreshListView.onRefreshComplete("成功", true);
								refreshListView.setRefreshDown(false);

								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// With nothing on screen the whole failure view is shown; otherwise only the
				// refresh is marked failed and the shown rows stay.
				if(adapter.getCount()==0){
					showFailureView();
				}else{
					refreshListView.onRefreshComplete("失败", false);
				}
				refreshListView.setRefreshDown(false);
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if(adapter.getCount()==0){
					showFailureView();
				}else{
					refreshListView.onRefreshComplete("失败", false);
				}
				refreshListView.setRefreshDown(false);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if(adapter.getCount()==0){
					showFailureView();
				}else{
					refreshListView.onRefreshComplete("失败", true);
				}
				refreshListView.setRefreshDown(false);
			}
		});
	}

	/**
	 * After 100 ms, shows the footer view when last_page isn't 1 and hides it when it is. Every
	 * call in this class passes 1, so the footer ends up hidden.
	 */
	private void changeHasNext(final int last_page) {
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
	public void onDownRefresh() {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.feedback_btn:
			// The keyboard is hidden only when some view holds focus, since its window token is
			// needed.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			View tmpV = getActivity().getCurrentFocus();
			if (tmpV != null) {
				IBinder token = tmpV.getApplicationWindowToken();
				imm.hideSoftInputFromWindow(token, 0);
			}

			sendAsk(true);
			// The input is cleared after sendAsk has already read and trimmed it.
			content_erl.getEditText().setText("");
			break;
		case R.id.photo_btn:
			if (getGuideShared()) {
				showGuide();
			} else {
				takePhoto();
			}
			break;
		}
	}

	/**
	 * Recycles any previous photo, makes sure the cache directory exists, and creates a new file
	 * named from the current time. It then starts the camera with EXTRA_OUTPUT, so the full image
	 * is written to that file; the result arrives in onActivityResult under REQUEST_CODE.
	 */
	private void takePhoto() {
		destroyBitmap();
		Log.d("info", "---------------");
		String filepath = GlobalVars.cacheDir + "/" + "cache";
		File dir = new File(filepath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		file = new File(filepath, System.currentTimeMillis() + "photo.jpg");
		file.delete();
		if (!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				// If the file can't be created, the camera is not started.
				return;
			}
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(i, REQUEST_CODE);
	}

	private void showGuide() {
		GuideBook.getInstance().show(getActivity(), R.id.guide_homework);
	}

	/**
	 * The first dismissal writes false to the guide preference and goes straight on to the camera;
	 * later dismissals only hide the overlay.
	 */
	private void hideGuide() {
		GuideBook.getInstance().hide(R.id.guide_homework);
		if (getGuideShared()) {
			setGuideShared(false);
			takePhoto();
		}
	}

	/**
	 * isText true sends the text from the input box, and false sends the captured photo. The item
	 * is shown and stored locally before the upload. State 0 means sending, 1 means sent, and 2
	 * means failed; getView uses these states for the progress bar and the retry icons.
	 */
	private synchronized void sendAsk(boolean isText) {

		final RequestParams params = new RequestParams();
		final AskLuck item = new AskLuck();
		// Long.MAX_VALUE marks a row the server hasn't acknowledged; getRequestid skips such ids
		// when it picks a paging offset.
		item.setId(Long.MAX_VALUE);
		if (isText) {
			String content = content_erl.getEditText().getText().toString().trim();

			item.setState(0);
			item.setContent(content);
			item.setContent_type(HomeWorkDataDB.CONTENT_TEXT);
			item.setCreate_time(System.currentTimeMillis());
			item.setType(HomeWorkDataDB.TYPE_ASK);

			// Whitespace-only or empty text returns here, before any database insert or upload.
			if (StringUtil.isEmpty(content)) {
				return;
			}
			params.put("content", content);
			params.put("content_type", "1");
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The photo is sent as a Base64 string of a JPEG at quality 70.
			photo.compress(Bitmap.CompressFormat.JPEG, 70, bos);

			String content = Base64.encodeToString(bos.toByteArray(), 10000);
			item.setState(0);
			item.setContent_type(HomeWorkDataDB.CONTENT_IMAGE);
			item.setCreate_time(System.currentTimeMillis());
			item.setType(HomeWorkDataDB.TYPE_ASK);
			item.setLocalImageFile(file.getPath());

			System.out.println("拍照:" + content.length());
			params.put("content", content);
			params.put("content_type", "2");
		}

		Context ctx = getActivity();
		HomeWorkDataDB db = HomeWorkDataDB.getInstance(ctx);
		String userid = String.valueOf(UserManager.getInstance().getUser().getUser_id());
		// The row id from insertItem is kept in mDBid, so every callback below updates this same
		// database row.
		item.mDBid = db.insertItem(ctx, userid, item);

		// The new row is appended and shown before the request goes out.
		adapter.add(item);
		listview.setSelection(adapter.getCount()-1);

		params.put("user_name", UserManager.getInstance().getUser().getUser_name());
		NetworkClient.postApi("/userAsk/userAskAppear", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (headers != null) {
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						if (header.getName().equals("state_code") && StringUtil.isEquals(header.getValue(), "0")) {
							// On success the photo bitmap is released, the server's ask_id becomes
							// the row id, and state becomes 1. For an image row, content is
							// replaced by content_url, so later binds load the server copy.
							sendAskLuckOk();

							if (photo != null && !photo.isRecycled()) {
								photo.recycle();
								photo = null;
							}

							try {
								int askid = response.getInt("ask_id");
								String url = response.getString("content_url");
								if (item.getContent_type() == HomeWorkDataDB.CONTENT_IMAGE) {
									item.setContent(url);
								}

								item.setId(askid);
								item.setState(1);

								HomeWorkDataDB db = HomeWorkDataDB.getInstance(ctx);
								db.updateByDBId(ctx, item);

								adapter.notifyDataSetChanged();
								return;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// A reply without a "0" state_code, or with an unreadable body, marks the row
				// failed (state 2), so getView shows its retry icon.
				Toast.makeText(ctx, R.string.failure, Toast.LENGTH_SHORT).show();
				item.setState(2);
				db.updateByDBId(ctx, item);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Network or HTTP failures mark the row failed the same way.
				Toast.makeText(ctx, R.string.failure, Toast.LENGTH_SHORT).show();
				HomeWorkDataDB db = HomeWorkDataDB.getInstance(ctx);
				item.setState(2);
				db.updateByDBId(ctx, item);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(ctx, R.string.failure, Toast.LENGTH_SHORT).show();
				HomeWorkDataDB db = HomeWorkDataDB.getInstance(ctx);
				item.setState(2);
				db.updateByDBId(ctx, item);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void sendAskLuckOk() {
	}

	@Override
	protected void onFragmentHide() {

	}

	@Override
	protected void onFragmentShow() {

	}

	@Override
	protected void setNavigation() {
		actionbarTitleTv.setText(R.string.homework);
		actionbarTitleTv.setOnClickListener(this);
		actionbarTitleTv.setBackgroundDrawable(null);
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with a sample
	 * size from those bounds. Example: a 2000 px wide photo with reqWidth 540 gives 2000 / 540 ≈
	 * 3.7, rounded to 4, so the bitmap comes out about 500 px wide.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this fragment's capture with RESULT_OK is handled; a cancelled capture is ignored.
		if (requestCode == REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
			if (file != null && file.exists()) {
				// Decoded to about half the screen width, which bounds the size of the upload.
				photo = decodeSampledBitmapFromResource(file.getPath(), GlobalVars.screenWidth / 2);
				picturePath = file.getPath();
				if (photo != null)
					sendAsk(false);
				else {
					Toast.makeText(getActivity(), "拍照失败", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), "拍照失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only width counts: a width at or below reqWidth yields 1, and larger widths yield the
	 * rounded ratio, e.g. 1600 / 720 ≈ 2.22 gives 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width > reqWidth) {
			inSampleSize = Math.round((float) width / (float) reqWidth);
		}
		return inSampleSize;
	}

	private void destroyBitmap() {
		if (photo != null && !photo.isRecycled()) {
			photo.recycle();
			photo = null;
		}
	}

	/**
	 * Binds rows of the single row layout. Asks get view type 1 and all other rows type 0, so
	 * recycled views are only reused within the same kind.
	 */
	class MyAdapter extends BaseListAdapter<AskLuck> {
		public MyAdapter(Context context) {
			super(context);
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			AskLuck item = getItem(position);
			return item.getType() == HomeWorkDataDB.TYPE_ASK ? 1 : 0;
		}

		/**
		 * Shows either the text or the image section based on content_type. Ask rows are aligned
		 * right and other rows left. Rows in state 2 show a retry icon whose listener resends the
		 * row and rewrites it in the database.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			AskLuck item = getItem(pos);
			int sendState = item.getState();
			int contentType = item.getContent_type();
			ViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.viewholder_askluck_oather, null);
				holder = new ViewHolder();
				holder.mTxtDate = (TextView) convertView.findViewById(R.id.date_tv);
				holder.mTxtContent = (TextView) convertView.findViewById(R.id.content_tv);
				holder.mImageView = (ImageView) convertView.findViewById(R.id.content_iv);
				holder.mViewText = (RelativeLayout) convertView.findViewById(R.id.view_text);
				holder.mViewImage = (RelativeLayout) convertView.findViewById(R.id.view_image);
				holder.mViewImagesub = (RelativeLayout) convertView.findViewById(R.id.bg_image_view);
				holder.mProgress = (ProgressBar) convertView.findViewById(R.id.pbg_bar);
				holder.mLineView1 = (RelativeLayout) convertView.findViewById(R.id.line_view_1);
				holder.mLineView2 = (RelativeLayout) convertView.findViewById(R.id.line_view_2);
				holder.mImgFailed = (ImageView) convertView.findViewById(R.id.ic_img_failed);
				holder.mTxtFailed = (ImageView) convertView.findViewById(R.id.ic_txt_failed);
				holder.mTxtAnswer2 = (TextView) convertView.findViewById(R.id.txt_answer_2);
				holder.mTxtAnswer1 = (TextView) convertView.findViewById(R.id.txt_answers_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mTxtDate.setText(item.getCreate_timeFormat());
			int type = item.getType();

			if (HomeWorkDataDB.CONTENT_TEXT == contentType) {
				// New LayoutParams are built on each bind, because the alignment rules differ by
				// row type and a recycled view would otherwise keep the previous row's rules.
				LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				holder.mTxtContent.setText(item.getContent());
				holder.mViewImage.setVisibility(View.GONE);
				holder.mViewText.setVisibility(View.VISIBLE);

				if (sendState == 2) {
					holder.mTxtFailed.setVisibility(View.VISIBLE);
				} else {
					holder.mTxtFailed.setVisibility(View.GONE);
				}

				if (type == HomeWorkDataDB.TYPE_ASK) {
					holder.mTxtContent.setBackgroundResource(R.drawable.feedback_bg_my);
					holder.mTxtContent.setTextColor(Color.WHITE);
					layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layout.addRule(RelativeLayout.CENTER_VERTICAL);
					layout.addRule(RelativeLayout.BELOW, holder.mTxtAnswer1.getId());
					holder.mTxtAnswer1.setVisibility(View.GONE);
				} else {
					holder.mImageView.setBackgroundResource(R.drawable.feedback_bg_oather);
					holder.mTxtContent.setBackgroundResource(R.drawable.feedback_bg_oather);
					holder.mTxtContent.setTextColor(0xff313131);
					layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layout.addRule(RelativeLayout.CENTER_VERTICAL);
					layout.addRule(RelativeLayout.BELOW, holder.mTxtAnswer1.getId());
					holder.mTxtAnswer1.setVisibility(View.VISIBLE);
				}
				holder.mLineView1.setLayoutParams(layout);
			} else {
				LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				holder.mViewText.setVisibility(View.GONE);
				holder.mViewImage.setVisibility(View.VISIBLE);
				if (type == HomeWorkDataDB.TYPE_ASK) {
					holder.mImageView.setBackgroundResource(R.drawable.bg_home_work_user);
					holder.mTxtAnswer2.setVisibility(View.GONE);
					layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.mLineView2.setPadding(30, 0, 0, 0);
					layout.addRule(RelativeLayout.CENTER_VERTICAL);
					layout.addRule(RelativeLayout.BELOW, holder.mTxtAnswer2.getId());
				} else {
					holder.mLineView2.setPadding(0, 0, 0, 0);
					holder.mImageView.setBackgroundResource(R.drawable.bg_home_work_answer);
					holder.mTxtAnswer2.setVisibility(View.VISIBLE);
					layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layout.addRule(RelativeLayout.CENTER_VERTICAL);
					layout.addRule(RelativeLayout.BELOW, holder.mTxtAnswer2.getId());
				}
				holder.mLineView2.setLayoutParams(layout);

				if (sendState == 2) {
					holder.mImgFailed.setVisibility(View.VISIBLE);
				} else {
					holder.mImgFailed.setVisibility(View.GONE);
				}
				// The image view's layout size becomes the target size for ImageLoader.
				int width = holder.mImageView.getLayoutParams().width;
				int height = holder.mImageView.getLayoutParams().height;
				String url = item.getContent();
				// Without a local file, the row is shown from its URL. If the URL is empty too, a
				// placeholder is shown, with a spinner while the row is still sending.
				if (TextUtils.isEmpty(item.getLocalImageFile())) {

					if (TextUtils.isEmpty(url)) {

						ProgressBar prb = holder.mProgress;
						if (sendState == 0) {
							prb.setVisibility(View.VISIBLE);
						} else {
							prb.setVisibility(View.GONE);
						}
						holder.mImageView.setImageResource(R.drawable.ic_launcher);
					} else {
						System.out.println(url);
						MyImageShowSrcListener listener = new MyImageShowSrcListener(builder.build(), url,
								holder.mImageView, GlobalVars.book_width, true, holder.mProgress);
						ImageLoader.getInstance().loadImage(url, new ImageSize(width, height), listener);
					}
				} else {

					ProgressBar prb = holder.mProgress;
					if (sendState == 0) {
						prb.setVisibility(View.VISIBLE);
					} else {
						prb.setVisibility(View.GONE);
					}

					holder.mImageView.setImageResource(R.drawable.ic_launcher);

					String path = item.getLocalImageFile();

					MyImageShowSrcListener listener = new MyImageShowSrcListener(builder.build(), path, holder.mImageView,
							GlobalVars.book_width, true, holder.mProgress, true) {
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);

							// local file could not be shown, fall back to the server copy
							((ImageView) view).setImageResource(R.drawable.ic_launcher);
							MyImageShowSrcListener listener = new MyImageShowSrcListener(
									MainHomeworkFragment.this.builder.build(), url,
									(ImageView) view, GlobalVars.book_width, true, prb);

							ImageLoader.getInstance().loadImage(url, new ImageSize(width, height), listener);
						}
					};

					ImageLoader.getInstance().loadImage("file://" + path, new ImageSize(width, height), listener);

				}
			}

			if (holder != null) {
				// Listeners are set again on every bind, so each click acts on the item bound to
				// this view at that moment.
				holder.mImgFailed.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);
						RequestParams params = new RequestParams();

						// The image retry decodes the stored file at half size, re-encodes it as
						// JPEG 70, and posts it again. An accepted reply sets the server id and
						// state 1; a failure sets state 2. A reply that isn't accepted only shows
						// a toast and leaves the state as it was.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						File file = new File(item.getLocalImageFile());
						if (file.exists()) {
							BitmapFactory.Options option = new BitmapFactory.Options();
							option.inSampleSize = 2;
							Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), option);
							// No null check comes before compress, so the stored file must still
							// decode to a bitmap.
							bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
							String content = Base64.encodeToString(bos.toByteArray(), 10000);
							item.setType(HomeWorkDataDB.TYPE_ASK);
							item.setLocalImageFile(file.getPath());
							System.out.println("拍照:" + content.length());
							params.put("content", content);
							params.put("content_type", "2");
							params.put("user_name", UserManager.getInstance().getUser().getUser_name());

							NetworkClient.postApi("/userAsk/userAskAppear", params, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									if (headers != null) {
										for (int i = 0; i < headers.length; i++) {
											Header header = headers[i];
											if (header.getName().equals("state_code")
													&& StringUtil.isEquals(header.getValue(), "0")) {
												try {
													int askid = response.getInt("ask_id");
													String url = response.getString("content_url");
													if (item.getContent_type() == HomeWorkDataDB.CONTENT_IMAGE) {
														item.setContent(url);
													}

													item.setId(askid);
													item.setState(1);

													HomeWorkDataDB db = HomeWorkDataDB
															.getInstance(mContext);
													db.updateByDBId(mContext, item);

													adapter.notifyDataSetChanged();
													return;
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}
									}

									Toast.makeText(mContext, R.string.failure, Toast.LENGTH_SHORT).show();
									adapter.notifyDataSetChanged();
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString,
										Throwable throwable) {
									Toast.makeText(mContext, R.string.failure, Toast.LENGTH_SHORT).show();
									HomeWorkDataDB db = HomeWorkDataDB.getInstance(mContext);
									item.setState(2);
									db.updateByDBId(mContext, item);
									adapter.notifyDataSetChanged();
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									Toast.makeText(mContext, R.string.failure, Toast.LENGTH_SHORT).show();
									HomeWorkDataDB db = HomeWorkDataDB.getInstance(mContext);
									item.setState(2);
									db.updateByDBId(mContext, item);
									adapter.notifyDataSetChanged();
								}
							});
						} else {
							Toast.makeText(mContext, "图片不存在", Toast.LENGTH_LONG).show();
						}

					}
				});

				holder.mTxtFailed.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text retry posts the row's stored content again; its callbacks
						// update the row the same way as the image retry.
						v.setVisibility(View.GONE);
						RequestParams params = new RequestParams();

						String content = item.getContent();
						params.put("content", content);
						params.put("content_type", "1");
						params.put("user_name", UserManager.getInstance().getUser().getUser_name());
						NetworkClient.postApi("/userAsk/userAskAppear", params, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								if (headers != null) {
									for (int i = 0; i < headers.length; i++) {
										Header header = headers[i];
										if (header.getName().equals("state_code")
												&& StringUtil.isEquals(header.getValue(), "0")) {
											try {
												int askid = response.getInt("ask_id");
												String url = response.getString("content_url");

												if (item.getContent_type() == HomeWorkDataDB.CONTENT_IMAGE) {
													item.setContent(url);
												}
												item.setId(askid);
												item.setState(1);

												HomeWorkDataDB db = HomeWorkDataDB.getInstance(mContext);
												db.updateByDBId(mContext, item);
												adapter.notifyDataSetChanged();
												return;
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}

								Toast.makeText(mContext, R.string.failure, Toast.LENGTH_SHORT).show();
								adapter.notifyDataSetChanged();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString,
									Throwable throwable) {
								Toast.makeText(mContext, R.string.failure, Toast.LENGTH_SHORT).show();
								HomeWorkDataDB db = HomeWorkDataDB.getInstance(mContext);
								item.setState(2);
								db.updateByDBId(mContext, item);
								adapter.notifyDataSetChanged();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Toast.makeText(mContext, R.string.failure, Toast.LENGTH_SHORT).show();
								HomeWorkDataDB db = HomeWorkDataDB.getInstance(mContext);
								item.setState(2);
								db.updateByDBId(mContext, item);
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Defaults to true, so the guide shows until hideGuide writes false.
	 */
	private boolean getGuideShared() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("homeword_guide", true);
	}

	private void setGuideShared(boolean isTrue) {
		SharedPreferences guideShared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit writes synchronously, so the preference is already stored when takePhoto starts
		// right after.
		guideShared.edit().putBoolean("homeword_guide", isTrue).commit();
	}

	/**
	 * Caches the row's child views in the row's tag, so getView finds them only once for each
	 * inflated view.
	 */
	class ViewHolder {
		private RelativeLayout mViewImage;
		private RelativeLayout mViewImagesub;
		private RelativeLayout mViewText;
		private ImageView mImgFailed;
		private ImageView mTxtFailed;
		private ProgressBar mProgress;
		private TextView mTxtDate;
		private TextView mTxtContent;
		private ImageView mImageView;
		private TextView mTxtAnswer2;
		private TextView mTxtAnswer1;

		private RelativeLayout mLineView1;
		private RelativeLayout mLineView2;
	}

}
