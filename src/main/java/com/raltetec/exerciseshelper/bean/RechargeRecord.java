/*
 * Holds one recharge's amount, how it was obtained, payment way, state and creation time as public
 * fields on top of HistoryRecord.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 充值记录
 * 
 *
 */
public class RechargeRecord extends HistoryRecord{
	public int price = 0;                  //金额
	public String rechargeWay = "";        //获得方式：充值/系统
	public String payWay = "";             //充值方式：支付宝/微信/银联/系统
	public int state = 0;                  //充值状态
	public long createTime = 0;            //充值创建时间
}
