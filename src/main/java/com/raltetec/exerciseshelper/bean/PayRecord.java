/*
 * Holds one order's amount, order way, order type, item id, state and creation time as public
 * fields, added to what HistoryRecord carries.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 订单记录
 * 
 *
 */
public class PayRecord extends HistoryRecord{
	public int price = 0;                  //金额
	public String orderWay = "";           //订单方式：支付宝/会员卡/余额
	public String orderType = "";          //订单类型：视频专辑/体系课/单个视频 
	public String associateId = "";        //商品id
	public int state = 0;                  //订单状态
	public long createTime = 0;            //订单创建时间
}
