/*
 * Holds one exercise topic's id, name, description and picture with plain getters and setters;
 * topic_id reads 0 until set.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 习题栏目
 *
 */
public class ExerciseTopic {
    private long topic_id;               //栏目ID
    private String topic_name;           //栏目名称
    private String topic_description;    //栏目描述
    private String topic_picture;        //栏目图片
    
	public long getTopic_id() {
		return topic_id;
	}
	/**
	 * The setter parameter names (id, title, description, picture) differ from the fields, but
	 * each setter writes its matching topic_ field.
	 */
	public void setTopic_id(long id) {
		this.topic_id = id;
	}
	public String getTopic_name() {
		return topic_name;
	}
	public void setTopic_name(String title) {
		this.topic_name = title;
	}
	public String getTopic_description() {
		return topic_description;
	}
	public void setTopic_description(String description) {
		this.topic_description = description;
	}
	public String getTopic_picture() {
		return topic_picture;
	}
	public void setTopic_picture(String picture) {
		this.topic_picture = picture;
	}
    
    
}
