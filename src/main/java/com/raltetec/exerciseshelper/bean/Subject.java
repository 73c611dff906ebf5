/*
 * Holds one subject option for filtering books, an int id and its display name.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * Subject list item (subject_list of /book/getBookFilterConditions).
 */
public class Subject {
	private int subject_id;
	private String subject;

	public int getSubject_id() {
		return subject_id;
	}

	public void setSubject_id(int subject_id) {
		this.subject_id = subject_id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
