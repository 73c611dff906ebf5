/*
 * Holds one extra field of an exercise: a name, a text value and a picture value. The getters use
 * short names for the long field names.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 题目的扩展信息（名称、内容、图片）
 */
public class ExerciseExtend {
	private String exercise_extend_name;
	private String exercise_extend_value;
	private String exercise_extend_value_pic;

	public String getName() {
		return exercise_extend_name;
	}

	public void setName(String exercise_extend_name) {
		this.exercise_extend_name = exercise_extend_name;
	}

	public String getValue() {
		return exercise_extend_value;
	}

	public String getValuePic() {
		return exercise_extend_value_pic;
	}
}
