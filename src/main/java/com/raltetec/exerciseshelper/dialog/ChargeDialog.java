/*
 * Shows a payment confirmation for a priced item, choosing at build time between a pay layout when
 * the current user's balance covers the price and a recharge layout when it does not. The
 * constructor builds the whole dialog at once, so show() may be called right after construction.
 * On confirm the balance is checked again: the dialog then either calls
 * OnChargeListener.onCharge() or opens AccountRechargeActivity, and it dismisses itself in both
 * cases.
 */
package com.raltetec.exerciseshelper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.ui.AccountRechargeActivity;

public class ChargeDialog {

	Dialog dialog;
	private Button cancel_btn;
	private Button confirm_btn;
	private TextView content_tv, price_tv, name_tv;

	String content, name;

	/**
	 * Price is in fen, hundredths of the currency unit. fillView divides it by 100 for display, so
	 * 1250 shows as "12.5". The balance checks compare against the raw value with no conversion.
	 */
	float price;// 数据单位为‘分’
	Context context;
	private OnChargeListener onChargeListener;

	public ChargeDialog(OnChargeListener onChargeListener, Context context, String name, int price, String content) {
		super();
		this.onChargeListener = onChargeListener;
		this.context = context;
		this.price = price;
		this.name = name;
		this.content = content;

		init();
	}

	private void init() {
		dialog = new Dialog(context);
		// 去掉对话框的标题
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		float balance = UserManager.getInstance().getUser().getBalance();
		Log.d("info", "balance=" + balance + ";price=" + price);
		if (UserManager.getInstance().getUser().getBalance() >= price) {// 够钱，直接支付
			dialog.setContentView(R.layout.dialog_charge);
		} else {// 需要充值
			dialog.setContentView(R.layout.dialog_recharge);
		}
		// Only the text views are null-checked in fillView, so both layouts must contain
		// cancel_btn and confirm_btn or setting their listeners throws.
		cancel_btn = (Button) dialog.findViewById(R.id.cancel_btn);
		confirm_btn = (Button) dialog.findViewById(R.id.confirm_btn);
		content_tv = (TextView) dialog.findViewById(R.id.content_tv);
		price_tv = (TextView) dialog.findViewById(R.id.price_tv);
		name_tv = (TextView) dialog.findViewById(R.id.name_tv);

		fillView();
	}

	private void fillView() {
		if (name_tv != null)
			name_tv.setText(getSubTitle(name));
		if (price_tv != null)
			price_tv.setText(price / 100.0f + "");
		if (content_tv != null)
			content_tv.setText(content);

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The balance is read again here rather than reused from init, so a change between
				// showing the dialog and tapping decides the branch.
				if (UserManager.getInstance().getUser().getBalance() >= price) {// 够钱，直接支付
					if (onChargeListener != null) {
						onChargeListener.onCharge();
					}
					dismiss();
				} else {// 需要充值
					Intent intent = new Intent(context, AccountRechargeActivity.class);
					context.startActivity(intent);
					dismiss();
				}
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Keeps only the part before the first "\r\n", e.g. "Unit 3\r\nLesson 2" becomes "Unit 3". A
	 * title with no such break is returned whole.
	 */
	private String getSubTitle(String title) {
		if (title.indexOf("\r\n") != -1) {
			int index = title.indexOf("\r\n");
			return title.substring(0, index);
		} else
			return title;
	}

	public interface OnChargeListener {
		void onCharge();
	}
}
