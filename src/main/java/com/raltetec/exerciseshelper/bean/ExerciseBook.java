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

	public void setBook_id(long book_id) {
		this.book_id = book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public String getCover_picture() {
		return cover_picture;
	}

	public void setCover_picture(String cover_picture) {
		this.cover_picture = cover_picture;
	}
}
