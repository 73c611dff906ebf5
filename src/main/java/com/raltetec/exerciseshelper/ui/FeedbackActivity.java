/*
 * Shows the user's feedback as a conversation and lets the user send new feedback. On start, and
 * again on retry from the failure view, the whole history is loaded and the list scrolls to its
 * last entry. Sending posts the trimmed text together with the current user's name. When the
 * server accepts it, the input is cleared and a local entry of type 1 is appended after 500 ms,
 * with no reload. Entries of type 1 use the "my" row layout; other types use the other layout.
 */
package com.raltetec.exerciseshelper.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.FeedBack;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.BaseListAdapter;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.JSONUtils;
import raltetec.framework.tools.StringUtil;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActionBarActivity implements
		View.OnClickListener {

	private Button feedback_btn;
	private EditRelativeLayout content_erl;
	private ListView listview;
	private MyAdapter adapter;


	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_feedback);
		listview = (ListView) findViewById(R.id.listview);
		listview.setCacheColorHint(android.R.color.transparent);
		feedback_btn = (Button) findViewById(R.id.feedback_btn);
		content_erl = (EditRelativeLayout) findViewById(R.id.content_erl);

		adapter = new MyAdapter(this);
		listview.setAdapter(adapter);

		feedback_btn.setOnClickListener(this);
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		// The history loads once the UI is built.
		getFeedbackListByServer();
	}

	@Override
	protected void onFailureRefresh() {
		super.onFailureRefresh();
		// The retry action from the failure view reloads the whole history.
		getFeedbackListByServer();
	}

	private void getFeedbackListByServer() {
		showProgressView();
		// This request sends no parameters.
		NetworkClient.postApi("/userFeedback/userFeedbackLook", null,
				new GetFeedBackResponseHandler());
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarTitleTv.setText(R.string.feedback);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarCustomView.setOnClickListener(this);
	}

	class GetFeedBackResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject object) {
			// Closes the progress dialog opened by sendFeedBack, in case a send is still showing
			// it.
			dismissProgressDialog();
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					// A reply counts as good only when a state_code header equals "0".
					if (header.getName().equals("state_code")
							&& StringUtil.isEquals(header.getValue(), "0")) {
						try {
							JSONArray array = object
									.getJSONArray("data_list");
							List<FeedBack> list = JSONUtils
									.listfromJson(array, FeedBack.class);
							// The reply replaces the whole list rather than being appended.
							adapter.setList(list);
							if(adapter.getCount() > 0){
								// Jumps to the last entry, so the newest feedback is in view, as
								// in a chat.
								listview.setSelection(adapter.getCount()-1);
							}
							showContent();
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Reached when no success header was found or parsing data_list threw JSONException.
			showFailureView();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			showFailureView();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			showFailureView();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_custom:
			finish();
			break;
		case R.id.feedback_btn:
			sendFeedBack();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing for empty or whitespace-only input, because the text is trimmed before the
	 * check.
	 */
	private synchronized void sendFeedBack() {
		String content = content_erl.getEditText().getText().toString().trim();
		if (StringUtil.isEmpty(content)) {
			return;
		}
		showProgressDialog(R.string.send_feedback_dialog);

		RequestParams params = new RequestParams();
		params.put("content", content);
		// The current user's name is sent with the content.
		params.put("user_name", UserManager.getInstance().getUser().getUser_name());
		NetworkClient.postApi("/userFeedback/userFeedbackAppear", params,
				new SendFeedBackResponseHandler());
	}

	private void sendFeedBackOk() {
		// Reads the input again when the server replies; this text is what the local entry shows.
		String content = content_erl.getEditText().getText().toString().trim();
		content_erl.getEditText().setText("");
		
		final FeedBack feedBack = new FeedBack();
		feedBack.setContent(content);
		// Type 1 marks the entry as the user's own, which selects the "my" row layout.
		feedBack.setType(1);
		// The creation time is the current epoch milliseconds, stored as a string.
		feedBack.setCreate_time(System.currentTimeMillis() + "");
		
		// Adds the entry to the adapter after 500 ms.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				adapter.add(feedBack);
			}
		}, 500);
	}

	class SendFeedBackResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject object) {
			dismissProgressDialog();
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					// Only a state_code header of "0" clears the input and shows the new entry;
					// anything else shows a failure toast and keeps the text.
					if (header.getName().equals("state_code")
							&& StringUtil.isEquals(header.getValue(), "0")) {
						sendFeedBackOk();
						return;
					}
				}
			}
			Toast.makeText(FeedbackActivity.this, R.string.failure, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			dismissProgressDialog();
			Toast.makeText(FeedbackActivity.this, R.string.failure, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			dismissProgressDialog();
			Toast.makeText(FeedbackActivity.this, R.string.failure, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 反馈列表适配器
	 * 
	 */
	class MyAdapter extends BaseListAdapter<FeedBack> {

		public MyAdapter(Context context) {
			super(context);
		}

		@Override
		public int getViewTypeCount() {
			// Adds one view type to the superclass count, so list row recycling has room for the
			// extra type returned by getItemViewType.
			return super.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			FeedBack item = getItem(position);
			// Maps type 1 to view type 1 and every other type to view type 0.
			if (item.getType() == 1) {// 表示自己发的
				return 1;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 1) {// 表示自己发的
				// Each call inflates a new row for the item's view type and binds it with a new
				// ViewHolder.
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.viewholder_feedback_my, null);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.viewholder_feedback_oather, null);
			}
			ViewHolder viewholder = new ViewHolder();
			viewholder.init(convertView);
			viewholder.fillView(getItem(position));

			return convertView;
		}
	}

	/**
	 * Finds the date and content views in a row and fills them from one FeedBack.
	 */
	class ViewHolder {
		private TextView dateTv;
		private TextView contentTv;

		public void init(View view) {
			dateTv = (TextView) view.findViewById(R.id.date_tv);
			contentTv = (TextView) view.findViewById(R.id.content_tv);
		}

		public void fillView(FeedBack data) {
			// Shows the formatted creation time taken from FeedBack.
			dateTv.setText(data.getCreate_timeFormat());
			contentTv.setText(data.getContent());
		}
	}
}
