/*
 * Holds one exercise book from the server: its id, name and cover picture address.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 习题册
 */
public class ExerciseBook {
	private long book_id;
	private String book_name;
	private String cover_picture;

	public long getBook_id() {
		return book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public String getCover_picture() {
		return cover_picture;
	}
}
