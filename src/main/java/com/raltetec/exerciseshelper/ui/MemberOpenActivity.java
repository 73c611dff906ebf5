/*
 * Lets the user buy or renew a membership plan paid from the account balance. After the views are
 * bound, the cached balance is shown and then refreshed from /pay/userBalance. The plan list comes
 * from ClientInfoManager, which is fetched first from /pay/memberMonthly when it says it must be,
 * and it is laid out two buttons per row. Picking a plan button stores the plan and its price
 * through onButtonSelected, and the pay button then checks the balance and posts an order. Each
 * server reply counts as successful only when a response header named state_code equals "0".
 */
package com.raltetec.exerciseshelper.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.MemberMonthly;
import com.raltetec.exerciseshelper.bean.User;
import com.raltetec.exerciseshelper.manager.ClientInfoManager;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.ui.helper.ButtonBgChangeHelper;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

/**
 * Listens for clicks on the action bar and the pay button, and for plan selections reported by
 * monthHelper.
 */
public class MemberOpenActivity extends BaseActionBarActivity implements View.OnClickListener,
		ButtonBgChangeHelper.OnButtonSelectedListener {

	private TextView toast_tv;
	private TextView my_balance_tv;
	private Button balance_pay_btn;
	private Button ali_pay_btn;
	private LinearLayout member_monthly_btn_ll;
	private ProgressBar progressbar;
	private List<MemberMonthly> memberMonthlyList;
	/**
	 * typeHelper groups the two payment-type buttons, while monthHelper groups every plan button
	 * added in fillButtonItem and is the only helper given a selection listener.
	 */
	private ButtonBgChangeHelper typeHelper = new ButtonBgChangeHelper();
	private ButtonBgChangeHelper monthHelper = new ButtonBgChangeHelper();
	private Button mPayBtn;
	private int mPayPrice = 0; // 分单位
	private MemberMonthly mPayMonthly; // 选中的套餐

	@Override
	protected void preInitUI() {
		super.preInitUI();
		// Registered before any plan button exists, so buttons added later by fillButtonItem
		// report their selection to onButtonSelected.
		monthHelper.setOnButtonSelectedListener(this);
	}

	@Override
	protected void initUI() {
		setContentView(R.layout.activity_member_open);
		toast_tv = (TextView) findViewById(R.id.toast_tv);
		my_balance_tv = (TextView) findViewById(R.id.my_balance_tv);
		balance_pay_btn = (Button) findViewById(R.id.balance_pay_btn);
		ali_pay_btn = (Button) findViewById(R.id.ali_pay_btn);
		member_monthly_btn_ll = (LinearLayout) findViewById(R.id.member_monthly_btn_ll);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		mPayBtn = (Button) findViewById(R.id.recharge_btn);
		mPayBtn.setOnClickListener(this);
		
		bindEvent();
	}

	private void bindEvent() {
		typeHelper.addBtnList(balance_pay_btn, ali_pay_btn);
		// The balance payment button starts out selected.
		balance_pay_btn.setSelected(true);
	}

	@Override
	protected void postInitUI() {
		super.postInitUI();
		// The balance is held in fen (hundredths of a yuan), so 1250 shows as "12.5元". This label
		// uses the cached user until refershBalance gets a reply.
		my_balance_tv.setText(String.valueOf(UserManager.getInstance()
				.getUser().getBalance()/100.0f)+"元");
		refreshMemberMonthlyItem();
		refershBalance();
	}

	private void refreshMemberMonthlyItem() {
		// Cached plans are reused unless ClientInfoManager says they must be fetched again.
		if (ClientInfoManager.getInstance().isMustGetMemberMonthly()) {
			getMemberMonthly();
		} else {
			fillButtons();
		}
	}

	private void getMemberMonthly() {
		NetworkClient.postApi("/pay/memberMonthly", null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						// With no headers there is no state_code to check, so the reply is ignored
						// and the progress bar stays visible.
						if (headers == null) {
							return;
						}
						for (int i = 0; i < headers.length; i++) {
							Header header = headers[i];
							if (header.getName().equals("state_code")
									&& StringUtil.isEquals(header.getValue(),
											"0")) {
								// The parsed plans are stored in ClientInfoManager, and
								// fillButtons reads them from there rather than from this
								// response.
								ClientInfoManager.getInstance()
										.getMemberMonthlyFromJson(response);
								fillButtons();
								return;
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Failures go only to the superclass handler, so no buttons are built and
						// the progress bar is not hidden.
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

				});
	}

	private void fillButtons() {
		// Hides the loading indicator once plans are available, for both fetched and cached lists.
		progressbar.setVisibility(View.GONE);

		memberMonthlyList = ClientInfoManager.getInstance()
				.getMemberMonthlyList();
		// Rows are the plan count divided by two, rounded up. With 5 plans this gives 2 rows plus
		// 1, so 3 rows, and the last row holds only the plan at index 4.
		int rows = memberMonthlyList.size() / 2;
		if (memberMonthlyList.size() % 2 == 1) {
			rows++;
		}
		for (int i = 0; i < rows; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.view_member_monthly_btn, null);
			MemberMonthly left = memberMonthlyList.get(i * 2);
			MemberMonthly right = null;
			// Only the last row of an odd-sized list has no right plan.
			if (memberMonthlyList.size() > i * 2 + 1) {
				right = memberMonthlyList.get(i * 2 + 1);
			}
			fillButtonItem(view, left, right, i * 2);
			member_monthly_btn_ll.addView(view);
		}
	}

	private void fillButtonItem(View view, MemberMonthly left,
			MemberMonthly right, int leftPosttion) {
		Button leftBtn = (Button) view.findViewById(R.id.left_btn);
		TextView leftPreferentialTv = (TextView) view
				.findViewById(R.id.left_preferential_tv);
		Button rightBtn = (Button) view.findViewById(R.id.right_btn);
		TextView rightPreferentialTv = (TextView) view
				.findViewById(R.id.right_preferential_tv);

		leftBtn.setText(String.valueOf(left.getDuration()) + "个月");
		// The plan is kept as the button's tag so that onButtonSelected can recover it from the
		// Button alone.
		leftBtn.setTag(left);
		leftPreferentialTv.setText(left.getPreferential());
		// A preferential value of "0" hides the discount label.
		if (StringUtil.isEquals(left.getPreferential(), "0")) {
			leftPreferentialTv.setVisibility(View.GONE);
		}
		if (right != null) {
			rightBtn.setText(String.valueOf(right.getDuration()) + "个月");
			rightBtn.setTag(right);
			rightPreferentialTv.setText(right.getPreferential());
			if (StringUtil.isEquals(right.getPreferential(), "0")) {
				rightPreferentialTv.setVisibility(View.GONE);
			}
		} else {
			View rightRl = view.findViewById(R.id.right_rl);
			// INVISIBLE keeps the space of the right slot in the row, unlike GONE.
			rightRl.setVisibility(View.INVISIBLE);
		}

		// The row's buttons join the plan group whose selection feeds onButtonSelected.
		monthHelper.addBtnList(leftBtn, rightBtn);
	}

	private void refershBalance() {
		RequestParams params = new RequestParams();
		params.put("user_name", UserManager.getInstance().getUser()
				.getUser_name());
		NetworkClient.postApi("/pay/userBalance", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (headers == null) {
							return;
						}
						for (int i = 0; i < headers.length; i++) {
							Header header = headers[i];
							if (header.getName().equals("state_code")
									&& StringUtil.isEquals(header.getValue(),
											"0")) {// state_code
								try {
									// The balance arrives as a string in fen. The cached user is
									// updated here, so doPay compares against the server figure
									// rather than the one shown at start.
									int balance = Integer.parseInt((String) response.get("balance"));
									UserManager.getInstance().getUser().setBalance(balance);
									my_balance_tv.setText(String.valueOf(balance/100.0f)+"元");
									return;
								} catch (JSONException e) {
									// After a parse error the loop moves on to any later
									// state_code header; if no header succeeds, the label keeps
									// the cached value.
									e.printStackTrace();
								}
							}
						}
						return;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

				});
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		// Members see the renewal title and everyone else sees the buy title.
		if (UserManager.getInstance().getUser().getIs_member()) {
			actionBarTitleTv.setText(R.string.renewals_member);
		} else {
			actionBarTitleTv.setText(R.string.buy_member);
		}
		actionBarTitleTv.setVisibility(View.VISIBLE);
		actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
		// Tapping the custom action bar view is handled in onClick, which closes the screen with
		// RESULT_CANCELED.
		this.actionBarCustomView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.actionbar_custom:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// This is the id of mPayBtn, bound in initUI.
		case R.id.recharge_btn:
			doPay();
			break;

		default:
			break;
		}
	}

	@Override
	public void onButtonSelected(Button btn) {
		// This relies on the tag set in fillButtonItem, and mPayMonthly stays null until some plan
		// is chosen.
		MemberMonthly item = (MemberMonthly) btn.getTag();
		mPayMonthly = item;
		mPayPrice = Integer.parseInt(item.getPrice()) / 100;
		toast_tv.setText(mPayPrice / 100.0f + "元购买" + item.getDuration() + "个月");
		Log.d("info", "已选择=" + toast_tv.getText().toString());
	}
	private void doPay() {
		// Before any plan is chosen mPayPrice is 0, so with a non-negative balance this check
		// passes and payTask stops at its null check.
		if(UserManager.getInstance().getUser().getBalance() >= mPayPrice){
			payTask();
		}else{
			Toast.makeText(this, "您的余额不足，请先充值...", Toast.LENGTH_SHORT).show();
		}
	}

	/** Orders the selected plan from the balance (order_type "5", membership). */
	private void payTask() {
		if (mPayMonthly == null) {// 套餐还没有加载
			return;
		}
		// The dialog stays up until one of the three callbacks below dismisses it.
		showProgressDialog("正在订购...");
		// The price is captured once, at the moment the order is sent.
		final int price = mPayPrice;
		RequestParams params = new RequestParams();
		params.put("user_name", UserManager.getInstance().getUser().getUser_name());
		params.put("price", price);
		params.put("order_way", "1");
		params.put("order_type", "5");
		params.put("pay_way", "1");
		params.put("associate_id", mPayMonthly.getId());
		params.put("state", "1");
		NetworkClient.postApi("pay/order", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The dialog is dismissed first here and in both failure handlers, so it
						// closes on every kind of reply.
						dismissProgressDialog();
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(header.getValue(),
												"0")) {
									// The order reply is read as user data: it replaces the cached
									// user, is saved, and its balance is shown.
									UserManager.getInstance().getFromJson(response);
									UserManager.getInstance().saveUser();
									User user = UserManager.getInstance().getUser();
									my_balance_tv.setText(String.valueOf(user.getBalance()/100.0f)+"元");
									Toast.makeText(MemberOpenActivity.this,
											R.string.success, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						// This is reached when the headers are null or when no state_code header
						// equals "0".
						Toast.makeText(MemberOpenActivity.this, R.string.failure,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						dismissProgressDialog();
						Toast.makeText(MemberOpenActivity.this, R.string.failure,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						dismissProgressDialog();
						Toast.makeText(MemberOpenActivity.this, R.string.failure,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
}
