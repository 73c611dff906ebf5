/*
 * Holds one grade option for filtering books, an int id and its display name.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * Grade list item (grade_list of /book/getBookFilterConditions).
 */
public class Grade {
	private int grade_id;
	private String grade;

	public int getGrade_id() {
		return grade_id;
	}

	public void setGrade_id(int grade_id) {
		this.grade_id = grade_id;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}
}
