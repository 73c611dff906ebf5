/*
 * Runs the recharge screen: it shows the cached balance, builds two-per-row amount buttons from
 * ClientInfoManager's list, refreshes the balance from /pay/userBalance and starts an AliPay
 * payment. When isMustGetAmount is true, the list is first fetched from /pay/amount. A selection
 * travels from ButtonBgChangeHelper to onButtonSelected, which stores the amount string in
 * mRecharge. The recharge button hands mRecharge to AliPay, and aliPaySuccess adds the paid value
 * to the User held by UserManager. The base onCreate calls initActionBar, then initUI, then
 * postInitUI, so the views found in initUI exist before postInitUI fills them and starts both
 * requests.
 */
package com.raltetec.exerciseshelper.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.AliPay;
import com.alipay.AlipayResultCode;
import com.alipay.IAliPayListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.bean.Amount;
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

public class AccountRechargeActivity extends BaseActionBarActivity implements View.OnClickListener, IAliPayListener,
        ButtonBgChangeHelper.OnButtonSelectedListener {

    static String TAG = "AppDemo";

    private TextView my_balance_tv;
    /**
     * A single helper receives the buttons of every row, so selection is tracked across the whole
     * grid, and it reports to onButtonSelected once postInitUI sets this activity as its listener.
     */
    private ButtonBgChangeHelper buttonBgChangeHelper = new ButtonBgChangeHelper();
    private Button aliPayBtn;
    private RelativeLayout rechargeHistoryRl;
    private LinearLayout amount_btns_ll;
    private ProgressBar progressbar;
    /**
     * Read from ClientInfoManager in fillButtons and null before then.
     */
    private List<Amount> amountList;
    private Button rechargeBtn;

    @Override
    protected void initUI() {
        // The layout must be set before findAllView, and the fields it assigns must exist before
        // initBtnState and bindEvent dereference them.
        setContentView(R.layout.activity_account_recharge);
        findAllView();
        initBtnState();
        bindEvent();

    }

    private void bindEvent() {
        rechargeHistoryRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountRechargeActivity.this, TransactionHistoryActivity.class);
                startActivity(intent);
            }
        });
        rechargeBtn.setOnClickListener(this);
    }

    private void initBtnState() {
        // Only the visual state is set; onClick pays through AliPay without reading this button.
        aliPayBtn.setSelected(true);
    }

    private void findAllView() {
        // findViewById gives null for an id absent from activity_account_recharge, and later uses
        // of these fields would then throw.
        my_balance_tv = (TextView) findViewById(R.id.my_balance_tv);
        aliPayBtn = (Button) findViewById(R.id.ali_pay_btn);
        rechargeHistoryRl = (RelativeLayout) findViewById(R.id.recharge_history_rl);
        amount_btns_ll = (LinearLayout) findViewById(R.id.amount_btns_ll);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        rechargeBtn = (Button) findViewById(R.id.recharge_btn);
        rechargeBtn.setOnClickListener(this);
    }

    @Override
    protected void postInitUI() {
        // The super call binds the shared content, progress and refresh views first.
        super.postInitUI();
        // A logged-in user is assumed; a null user here would throw.
        User userInfo = UserManager.getInstance().getUser();
        // The stored balance is divided by 100 for display, so 1250 shows as "12.5元" and 1000 as
        // "10.0元".
        my_balance_tv.setText(userInfo.getBalance() / 100f + "元");
        // The listener is set before refreshAmountItem, so it is in place before fillButtons
        // registers any button.
        buttonBgChangeHelper.setOnButtonSelectedListener(this);
        refreshAmountItem();
        // The cached balance stays on screen until this request succeeds.
        refershBalance();
    }

    private void refreshAmountItem() {
        // When the flag is true, the list is fetched over the network and the buttons are built in
        // the callback; otherwise they are built at once from the cached list.
        if (ClientInfoManager.getInstance().isMustGetAmount()) {
            getAmounts();
        } else {
            fillButtons();
        }
    }

    private void getAmounts() {
        NetworkClient.postApi("/pay/amount", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only a response with a header named state_code whose value is "0" is applied.
                // Any other response, like a failed request, hides the progress bar and shows the
                // failure toast.
                if (headers == null) {
                    return;
                }
                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    if (header.getName().equals("state_code") && StringUtil.isEquals(header.getValue(), "0")) {
                        // The parsed list must be stored in ClientInfoManager first, because
                        // fillButtons reads it back from there.
                        ClientInfoManager.getInstance().getAmountFromJson(response);
                        fillButtons();
                        return;
                    }
                }
                progressbar.setVisibility(View.GONE);
                dismissDialogAndToast(R.string.failure);
            }

            // The two failure overrides cover bodies that arrive as plain text or as a JSON
            // object, and both end the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressbar.setVisibility(View.GONE);
                dismissDialogAndToast(R.string.failure);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                progressbar.setVisibility(View.GONE);
                dismissDialogAndToast(R.string.failure);
            }

        });
    }

    private void fillButtons() {
        progressbar.setVisibility(View.GONE);
        amountList = ClientInfoManager.getInstance().getAmountList();
        // Rows are the count halved and rounded up: with 5 amounts, rows is 2, plus 1 for the odd
        // item, giving 3 rows holding items 0–1, 2–3 and 4 alone.
        int rows = amountList.size() / 2;
        if (amountList.size() % 2 == 1) {
            rows += 1;
        }

        for (int i = 0; i < rows; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.view_amount_btn, null);
            int index = i * 2;
            Amount left = amountList.get(index);
            int rightIndex = index + 1;
            // The right slot gets null when rightIndex is past the end, which happens only in the
            // last row of an odd-sized list.
            fillButtonItem(view, left, amountList.size() > rightIndex ? amountList.get(rightIndex) : null, index);
            // Rows are appended to whatever the container already holds.
            amount_btns_ll.addView(view);
        }

        // The container's tag holds the first amount; an empty list builds no rows and sets no
        // tag.
        if (amountList.size() > 0) {
            amount_btns_ll.setTag(amountList.get(0));
        }

    }

    private void fillButtonItem(View view, Amount left, Amount right, int leftPosttion) {
        Button leftBtn = (Button) view.findViewById(R.id.left_btn);
        Button rightBtn = (Button) view.findViewById(R.id.right_btn);
        // leftPosttion is the list index of the left item, so only the very first amount starts
        // highlighted.
        if (leftPosttion == 0) {
            leftBtn.setSelected(true);
        }
        leftBtn.setText(left.getAmount());
        leftBtn.setTag(left);
        if (right != null) {
            rightBtn.setText(right.getAmount());
            rightBtn.setTag(right);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the lone left button
            // stays the same width and position as those in full rows.
            rightBtn.setVisibility(View.INVISIBLE);
        }
        // Both buttons are registered with the helper, even when the right one is hidden; after
        // the tags, because registering the first button selects it.
        buttonBgChangeHelper.addBtnList(leftBtn, rightBtn);
    }

    private void refershBalance() {
        RequestParams params = new RequestParams();
        // The request is keyed by the cached user's name.
        params.put("user_name", UserManager.getInstance().getUser().getUser_name());
        NetworkClient.postApi("/pay/userBalance", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (headers == null) {
                    return;
                }
                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    if (header.getName().equals("state_code") && StringUtil.isEquals(header.getValue(), "0")) {

                        try {
                            // The balance field must arrive as a string of digits: "1250" is
                            // stored as 1250 and shown as "12.5元".
                            int balance = Integer.parseInt((String) response.get("balance"));
                            UserManager.getInstance().getUser().setBalance(balance);
                            my_balance_tv.setText(balance / 100f + "元");
                            return;
                        } catch (JSONException e) {
                            // After a JSON error the header loop keeps scanning, and the shown
                            // balance is left unchanged.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // On failure the cached balance simply stays on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

    @Override
    protected void initActionBar() {
        // The super call inflates the custom bar views, which must exist before they are
        // configured below.
        super.initActionBar();
        actionBarTitleTv.setText(R.string.account_recharge);
        actionBarTitleTv.setVisibility(View.VISIBLE);
        actionBarHomeAsUpIv.setVisibility(View.VISIBLE);
        actionBarCustomView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routed through onHomeAsUpClick so that a subclass can change what the bar tap
                // does.
                onHomeAsUpClick();
            }
        });
    }

    protected void onHomeAsUpClick() {
        finish();
    }

    /**
     * The amount string given to AliPay; it is "1" until onButtonSelected replaces it with a
     * tapped button's amount.
     */
    private String mRecharge = "1";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_btn:

                String payValue = mRecharge;
                AliPay mAliPay;

                // This activity is both the context and the listener, so the payment result comes
                // back to aliPaySuccess or aliPayFailed below.
                mAliPay = new AliPay(this, payValue, this);
                // When AliPay is not installed, the tap does nothing here.
                if (mAliPay.isAliPayInstalled(this)) {
                    mAliPay.pay();
                }
                break;
        }
    }

    @Override
    public void aliPayFailed(AlipayResultCode errorCode, Object description) {

    }

    @Override
    public void aliPaySuccess(String payValue) {
        User userInfo = UserManager.getInstance().getUser();
        // The paid value is added to the user's balance, which ChargeDialog and the next recharge read.
        float value = userInfo.getBalance();

        // An empty payValue leaves the balance as it was. Otherwise the value is added directly:
        // 1250 plus "1" gives 1251, shown as "12.51元".
        if (!TextUtils.isEmpty(payValue)) {
            value += Float.parseFloat(payValue);
        }
        userInfo.setBalance(value);
        my_balance_tv.setText(value / 100f + "元");

    }

    @Override
    public void aliPayStart() {

    }

    public static class AlixOnCancelListener implements android.content.DialogInterface.OnCancelListener {
        Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        public void onCancel(DialogInterface dialog) {
            // A back key press is simulated on the given activity with a null event, so any
            // override that reads the event receives null.
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }

    }

    @Override
    public void onButtonSelected(Button btn) {
        // The tag is the Amount attached in fillButtonItem, and its amount string becomes the
        // value paid on the next recharge tap.
        Amount amount = (Amount) btn.getTag();
        mRecharge = amount.getAmount();
        Log.d("info", "已选择=" + mRecharge);
    }

}
