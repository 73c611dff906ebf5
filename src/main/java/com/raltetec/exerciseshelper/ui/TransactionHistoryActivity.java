/*
 * Two-tab screen listing the user's recharge and payment records from the server. postInitUI
 * requests recharge records at once; payment records are requested only when their tab is tapped
 * while payList is null. Both requests use getRecordResponseHandler, which checks the state_code
 * header and hands the JSON to getRecordsSuccess with the record type captured when the handler
 * was built. getRecordsSuccess appends rows to rechargeList or payList and refreshes the list if
 * that tab is highlighted; one HistoryRecordAdapter serves both tabs through setList.
 */
package com.raltetec.exerciseshelper.ui;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.HistoryRecord;
import com.raltetec.exerciseshelper.bean.PayRecord;
import com.raltetec.exerciseshelper.bean.RechargeRecord;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.adapter.HistoryRecordAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

public class TransactionHistoryActivity extends BaseActionBarActivity
		implements View.OnClickListener {

	/**
	 * Filled by the startup request; the shown code only appends to it.
	 */
	private List<HistoryRecord> rechargeList = new ArrayList<HistoryRecord>();
	private List<HistoryRecord> payList;
	private LinearLayout recharge_history_ll, pay_history_ll;
	/**
	 * Index 0 is the recharge tab, 1 the pay tab; getRecordsSuccess uses recordType - 1 as this
	 * index.
	 */
	private List<LinearLayout> tabViewList = new ArrayList<LinearLayout>();
	private ListView listview;
	private HistoryRecordAdapter adapter;
	private int currentPage;
	private int totalPage;
	private int totalRows;
	/**
	 * Chooses where getRecordsSuccess puts parsed rows: 1 means rechargeList, 2 means payList. It
	 * must be set before a request is sent; the request's handler keeps the value it was sent with.
	 */
	private int recordType = 1;

	@Override
	protected void initUI() {
		super.initUI();
		setContentView(R.layout.activity_transaction_history);
		recharge_history_ll = (LinearLayout) findViewById(R.id.recharge_history_ll);
		pay_history_ll = (LinearLayout) findViewById(R.id.pay_history_ll);
		tabViewList.add(recharge_history_ll);
		tabViewList.add(pay_history_ll);
		recharge_history_ll.setOnClickListener(this);
		pay_history_ll.setOnClickListener(this);

		listview = (ListView) findViewById(R.id.listview);
		listview.setCacheColorHint(android.R.color.transparent);
		adapter = new HistoryRecordAdapter(this);
		listview.setAdapter(adapter);
	}
	
	@Override
	protected void postInitUI() {
		super.postInitUI();
		getRechargeTask();
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		actionBarTitleTv.setText(R.string.account_recharge);
		actionBarTitleTv.setVisibility(View.VISIBLE);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		actionBarCustomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onHomeAsUpClick();
			}
		});
	}
	
	protected void onHomeAsUpClick() {
		finish();
	}

	private void onTabChange(int index) {
		for (int i = 0; i < tabViewList.size(); i++) {
			if (index == i) {
				tabViewList.get(i).findViewById(R.id.tab_bg_tv)
						.setVisibility(View.VISIBLE);
			} else {
				tabViewList.get(i).findViewById(R.id.tab_bg_tv)
						.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The highlight moves before the list changes, so getRecordsSuccess can tell from the
		// highlight which tab is showing.
		for (int i = 0; i < tabViewList.size(); i++) {
			if (tabViewList.get(i) == v) {
				onTabChange(i);
			}
		}
		int id = v.getId();
		switch (id) {
		case R.id.recharge_history_ll:
			changeToRecharge();
			break;
		case R.id.pay_history_ll:
			changeToPay();
			break;
		}
	}

	private void changeToPay() {
		// A null payList means the pay records were never requested, or their request failed, so
		// they are fetched on such a switch only. The empty list shows at once and is refilled when
		// the reply arrives.
		if (payList == null) {
			recordType = 2;
			payList = new ArrayList<HistoryRecord>();
			getConsumerRecords();
		}
		adapter.setList(payList);
		adapter.notifyDataSetChanged();
	}

	private void changeToRecharge() {
		adapter.setList(rechargeList);
		adapter.notifyDataSetChanged();
	}

	private void getRechargeTask() {
		// Requests page 1 with 20 rows while a progress dialog is shown; each callback of the
		// handler dismisses it.
		showProgressDialog(R.string.send_recharge_history);
		RequestParams params = new RequestParams();
		params.put("current_page", 1);
		params.put("page_size", 20);
		NetworkClient.postApi("pay/rechargeHistory",
				params, new getRecordResponseHandler());
	}

	class getRecordResponseHandler extends JsonHttpResponseHandler {
		/**
		 * Read from the activity when the handler is constructed, that is when the request is
		 * sent, so changing the activity's recordType later does not redirect this reply.
		 */
		private final int recordType = TransactionHistoryActivity.this.recordType;

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject object) {
			dismissProgressDialog();
			// Success needs a header named state_code with value "0"; the first such header parses
			// the body and returns. A null header array or no such header falls through to the
			// failure toast.
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					if (header.getName().equals("state_code")) {
						if (StringUtil.isEquals(header.getValue(), "0")) {
							getRecordsSuccess(object, recordType);
							return;
						}
					}
				}
			}
			// For a pay request, payList goes back to null so the next tap on the pay tab sends it
			// again.
			Toast.makeText(TransactionHistoryActivity.this,
					R.string.failure, Toast.LENGTH_SHORT).show();
			// 支付记录没取到, 下次切换过去时再取
			if (recordType == 2) {
				payList = null;
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Transport or parse failures end the same way as a non-zero state_code.
			dismissProgressDialog();
			Toast.makeText(TransactionHistoryActivity.this,
					R.string.failure, Toast.LENGTH_SHORT).show();
			if (recordType == 2) {
				payList = null;
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			dismissProgressDialog();
			Toast.makeText(TransactionHistoryActivity.this, R.string.failure,
					Toast.LENGTH_SHORT).show();
			if (recordType == 2) {
				payList = null;
			}
		}
	}

	/**
	 * 解析获取交易记录成功返回的json
	 * 
	 * @param object
	 * @param recordType 1 充值记录, 2 支付记录
	 */
	private void getRecordsSuccess(JSONObject object, int recordType) {
		// A JSONException stops parsing at the failing field, keeps rows already added and still
		// runs the refresh below; if item 5 of 20 lacks pay_way, rows 0 to 4 stay. A missing
		// paging field skips every row.
		try {
			Log.d("info", "json=" + object.toString());
			currentPage = object.getInt("current_page");
			totalPage = object.getInt("total_page");
			totalRows = object.getInt("total_rows");
			JSONArray array = object.getJSONArray("data_list"); 
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				if (recordType == 1) {
					RechargeRecord recharge = new RechargeRecord();
					recharge.price = json.getInt("price");
					recharge.payWay = json.getString("pay_way");
					recharge.rechargeWay = json.getString("recharge_way");
					recharge.state = json.getInt("state");
					recharge.createTime = json.getLong("create_time");
					rechargeList.add(recharge);
				} else if (recordType == 2) {
					PayRecord pay = new PayRecord();
					pay.price = json.getInt("price");
					pay.orderWay = json.getString("order_way");
					pay.orderType = json.getString("order_type");
					pay.state = json.getInt("state");
					pay.createTime = json.getLong("create_time");
					payList.add(pay);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The list is shown only while its own tab is highlighted; the other tab shows it when chosen.
		boolean shown = tabViewList.get(recordType - 1).findViewById(R.id.tab_bg_tv).getVisibility() == View.VISIBLE;
		// payList is non-null here, so changeToPay only rebinds and refreshes.
		if (recordType == 1 && shown) {
			changeToRecharge();
		} else if (recordType == 2 && shown) {
			changeToPay();
		}
	}

	/**
	 * Same page request as getRechargeTask against the consumer records endpoint; recordType must
	 * already be 2, as changeToPay sets before calling.
	 */
	private void getConsumerRecords() {
		showProgressDialog(R.string.send_recharge_history);
		RequestParams params = new RequestParams();
		params.put("current_page", 1);
		params.put("page_size", 20);
		NetworkClient.postApi("pay/consumerRecords",
				params, new getRecordResponseHandler());
	}
}
