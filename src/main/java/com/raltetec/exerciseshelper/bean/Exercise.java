/*
 * Plain data holder for one exercise: id, thumbnail, title, title_wav, question types, a video id
 * and an order value.
 */
package com.raltetec.exerciseshelper.bean;

public class Exercise {
	private long exercises_id;
	private String thumbnail;
	private String title;
	private String title_wav;
	private String question_types;
	/**
	 * video_id is a boxed Long, so it stays null until set, unlike exercises_id, which reads 0.
	 * Unboxing a null from getVideo_id into a long throws NullPointerException.
	 */
	private Long video_id;
	private int order;
	
	public long getExercises_id() {
		return exercises_id;
	}
	
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setExercises_id(long exercises_id) {
		this.exercises_id = exercises_id;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getQuestion_types() {
		return question_types;
	}
	public void setQuestion_types(String question_types) {
		this.question_types = question_types;
	}

	public String getTitle_wav() {
		return title_wav;
	}

	public void setTitle_wav(String title_wav) {
		this.title_wav = title_wav;
	}

	public Long getVideo_id() {
		return video_id;
	}

	public void setVideo_id(Long video_id) {
		this.video_id = video_id;
	}
	
}
