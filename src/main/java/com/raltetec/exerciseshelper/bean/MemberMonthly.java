/*
 * Holds one membership plan: its id, its length in months, its price as text and its discount
 * text.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 会员套餐：duration 月数，price 价格（百分之一分，除以100为分），preferential 优惠说明（"0"表示没有）
 */
public class MemberMonthly {
	private long id;
	private int duration;
	private String price;
	private String preferential;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getPrice() {
		return price;
	}

	public String getPreferential() {
		return preferential;
	}
}
