/*
 * Failure codes passed to IAliPayListener.aliPayFailed; equals(int) compares the stored code
 * against a plain int.
 */
package com.alipay;

/**
 * 支付宝返回回来的错误码
 */
public enum AlipayResultCode {

	/** 支付宝插件错误 */
	PLUGN_ERROR(0),
	/** 获取支付信息错误 */
	GET_PAY_INFO_ERROR(1),
	/** 提交支付错误 */
	SUBMIT_PAY_ERROR(2);

	private int code;

	private AlipayResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean equals(int code) {
		return this.code == code;
	}
}
