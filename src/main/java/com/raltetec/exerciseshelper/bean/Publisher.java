/*
 * Holds one publisher option for filtering books, an int id and its display name.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * Publisher list item (publisher_list of /book/getBookFilterConditions).
 */
public class Publisher {
	private int publisher_id;
	private String publisher;

	public int getPublisher_id() {
		return publisher_id;
	}

	public void setPublisher_id(int publisher_id) {
		this.publisher_id = publisher_id;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
}
