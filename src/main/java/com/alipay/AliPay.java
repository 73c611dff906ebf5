/*
 * Runs a recharge in three stages: pay() notifies the listener and posts the amount to the server
 * to get a request string, submitToAliPay hands that string to MobileSecurePayer together with
 * mHandler and message code 1, and mHandler parses the plugin's result and sends the rebuilt order
 * string plus its sign to the server for verification and recording. The listener gets aliPayStart
 * first, then aliPaySuccess or aliPayFailed from one of the HTTP callbacks. mPayValue is set once
 * in the constructor and used both for the request amount and the success report.
 */
package com.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.bean.User;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import raltetec.framework.tools.StringUtil;

/**
 * AliPay工具类
 */
public class AliPay {

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs AliPay; that thread needs a Looper, such as the UI thread, and this is where the
	 * payment plugin's reply arrives.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				String ret = (String) msg.obj;
				switch (msg.what) {
				// Only code 1 is handled, matching the code passed to msp.pay in submitToAliPay;
				// other codes fall through to super.
				case 1: {
					String payInfo = "";
					String sign = "";
					if (ret != null) {
						// The result value is taken from ret split on ';', its first and last
						// characters are dropped by substring, and the rest is parsed as
						// '&'-separated pairs; a result shorter than two characters makes
						// substring throw.
						String retVal = BaseHelper.string2JSON(ret, ";")
								.getString("result");
						JSONObject objContent = BaseHelper.string2JSON(
								retVal.substring(1, retVal.length() - 1), "&");

						objContent.getString("sign_type").replace("\"", "");

						// Each field is copied by name; getString throws JSONException when a key
						// is absent, which ends the whole message in the catch below.
						OrderObject order = new OrderObject();
						order.partner = objContent.getString("partner");
						order.seller = objContent.getString("seller");
						order.out_trade_no = objContent
								.getString("out_trade_no");
						order.subject = objContent.getString("subject");
						order.body = objContent.getString("body");
						order.total_fee = objContent.getString("total_fee");
						order.notify_url = objContent.getString("notify_url");
						order.success = objContent.getString("success");
						payInfo = order.toCheckString();

						// Quotes are stripped from the sign, while the other fields are used
						// exactly as parsed. When ret is null, both payInfo and sign stay empty
						// and are still submitted.
						sign = objContent.getString("sign").replace("\"", "");
					}
					// 调用服务器接口，进行签名验签
					submitPay(payInfo, sign);
				}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				// Any parse or submit error is only printed; the listener is not called on this
				// path.
				e.printStackTrace();
			}
		}
	};
	private Activity mActivity;
	private IAliPayListener mListener;
	/**
	 * Amount in fen as a decimal string; it is converted to yuan for the order request and
	 * returned unchanged to aliPaySuccess.
	 */
	private String mPayValue;// 充值金额

	public AliPay(Activity activity, String value, IAliPayListener l) {
		mActivity = activity;
		mListener = l;
		mPayValue = value;
	}

	/**
	 * 是否安装了支付宝安全支付服务
	 */
	public boolean isAliPayInstalled(Context context) {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(context);
		return mspHelper.detectMobile_sp();
	}

	/**
	 * Calls aliPayStart before the network request, so the listener hears start even when the
	 * request later fails.
	 */
	public void pay() {
		mListener.aliPayStart();
		getPayInfo(mPayValue);
	}

	/**
	 * 获取支付信息,并提交到支付宝
	 * 
	 */
	private void getPayInfo(String value) {
		RequestParams params = new RequestParams();
		params.put("subject", "支付宝充值");// 商品名称
		params.put("body", "支付宝充值");// 商品详情
		// BigDecimal shifts fen to yuan without rounding: "1050" becomes "10.50" and "5" becomes
		// "0.05"; a non-numeric value throws NumberFormatException here, before any request is
		// sent.
		params.put("total_fee", new java.math.BigDecimal(value).movePointLeft(2).toPlainString());// 商品金额(元)，value为分

		NetworkClient.postApi("alipayOrder/getAlipayClientReqPara", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						System.out.println(object.toString());
						// Only a state_code header equal to "0" leads to submitToAliPay, and the
						// return stops the scan after the first match; with no such header, or a
						// null body field, the listener is never called.
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									try {
										String alipay_req_url = (String) object
												.get("alipay_req_url");
										submitToAliPay(alipay_req_url);
										return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// Both failure overloads report GET_PAY_INFO_ERROR with the HTTP status
						// code as the extra object.
						mListener.aliPayFailed(
								AlipayResultCode.GET_PAY_INFO_ERROR, statusCode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						mListener.aliPayFailed(
								AlipayResultCode.GET_PAY_INFO_ERROR, statusCode);
					}
				});
	}

	/**
	 * 提交支付
	 * 
	 */
	private void submitToAliPay(String payInfo) {
		MobileSecurePayer msp = new MobileSecurePayer();
		// The reply to this call comes back through mHandler as message 1; a false return means
		// the plugin could not be started, reported as PLUGN_ERROR with a null object.
		boolean bRet = msp.pay(payInfo, mHandler,
				1, mActivity);
		if (!bRet) {
			mListener.aliPayFailed(AlipayResultCode.PLUGN_ERROR, null);
		}
	}

	/**
	 * 提交验签及记录订单
	 * 
	 */
	private void submitPay(String payInfo, String sign) {
		// Needs a current user from UserManager, whose user name is sent with the order.
		User userInfo = UserManager.getInstance().getUser();

		RequestParams params = new RequestParams();
		params.put("user_name", userInfo.getUser_name());
		params.put("alipay_content", payInfo);
		params.put("recharge_way", "1");// 1为支付宝充值
		params.put("pay_way","1");
		System.out.println("[payinfo:"+payInfo+"][sign:"+sign+"]");
		params.put("sign", sign);

		NetworkClient.postApi("alipayOrder/orderForAlipay", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject object) {
						System.out.println(object.toString());
						if (headers != null) {
							for (int i = 0; i < headers.length; i++) {
								Header header = headers[i];
								System.out.println("[head:"+header+"]");
								// There is no return here, so every header that matches calls
								// aliPaySuccess, and each call passes the original fen amount.
								if (header.getName().equals("state_code")
										&& StringUtil.isEquals(
												header.getValue(), "0")) {
									mListener.aliPaySuccess(mPayValue);
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						mListener.aliPayFailed(
								AlipayResultCode.GET_PAY_INFO_ERROR, statusCode);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						mListener.aliPayFailed(
								AlipayResultCode.GET_PAY_INFO_ERROR, statusCode);
					}
				});
	}

	/**
	 * Holds the parsed order fields only so they can be re-joined in a fixed order by
	 * toCheckString; sign_type and sign are never appended.
	 */
	private class OrderObject {
		private String partner = "";
		private String seller = "";
		private String out_trade_no = "";
		private String subject = "";
		private String body = "";
		private String total_fee = "";
		private String notify_url = "";
		private String success = "";
		private String sign_type = "RSA";
		private String sign = "";

		/**
		 * Produces
		 * "partner=P&seller=S&out_trade_no=N&subject=..&body=..&total_fee=..&notify_url=..&success=..";
		 * only partner has no leading '&', and reordering these calls changes the string sent
		 * alongside sign.
		 */
		public String toCheckString() {
			StringBuffer sb = new StringBuffer();
			sb.append("partner=");
			sb.append(partner);
			append(sb, "seller", seller);
			append(sb, "out_trade_no", out_trade_no);
			append(sb, "subject", subject);
			append(sb, "body", body);
			append(sb, "total_fee", total_fee);
			append(sb, "notify_url", notify_url);
			append(sb, "success", success);
			return sb.toString();
		}

		private void append(StringBuffer sb, String nodeName, String nodeValue) {
			sb.append('&');
			sb.append(nodeName);
			sb.append('=');
			sb.append(nodeValue);
		}
	}
}
