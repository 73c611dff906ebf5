/*
 * Plain data holder for an amount, kept as a String, and its long amount_id, which reads 0 until
 * set.
 */
package com.raltetec.exerciseshelper.bean;

public class Amount {
	private String amount;
	private long amount_id;
	public long getAmount_id() {
		return amount_id;
	}
	public void setAmount_id(long amount_id) {
		this.amount_id = amount_id;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
}
