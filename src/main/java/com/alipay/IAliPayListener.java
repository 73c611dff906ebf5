/*
 * Callbacks fired by AliPay: start, then success with the amount or failure.
 */
package com.alipay;

/**
 * IAlipayListener
 */
public interface IAliPayListener {
	public void aliPayStart();
	public void aliPaySuccess(String value);
	public void aliPayFailed(AlipayResultCode resultCode, Object object);
}
