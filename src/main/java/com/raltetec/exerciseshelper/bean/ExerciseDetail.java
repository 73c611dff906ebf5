/*
 * Holds one exercise as plain fields with getters and setters: title text with picture and audio
 * parts, answer and answer-key text with pictures, a linked video and album, subject, price and
 * flag values, and a list of ExerciseExtend entries. Nearly every value is kept as a String, so
 * callers compare or parse these values themselves. getPriceInt is the only method that converts a
 * value. No method checks a field or ties one field to another.
 */
package com.raltetec.exerciseshelper.bean;

import java.util.List;

public class ExerciseDetail {
	/**
	 * The three exercise_extend_* strings hold one name, value and picture set beside the
	 * exercise_extend list, and nothing here keeps the two in step.
	 */
	private String exercise_extend_name;
	private String exercise_extend_value;
	private String exercise_extend_value_pic;
	/**
	 * charge_flag, order_flag, have_keys and is_favorite are plain strings with no parsing here,
	 * so their allowed values are set by whoever fills them.
	 */
	private String charge_flag;
	/**
	 * Stored as text, so getPriceInt is needed wherever a number is required.
	 */
	private String price;
    private String title;     // 题目文字描述
    private String title_pic;   // 题目图片部分
    private String title_wav;   // 题目音频部分   
    /**
     * Reads 0 until set, as does album_id, since long fields default to 0.
     */
    private long video_id;           //视频id
    private String question_types; 
    private String answer;
    private String answer_pic;
    private String answer_keys;
    private String answer_keys_pic;
    private long album_id;
    private String order_flag;
    private String subject_id;
    private String have_keys;       //习题解析是否存在
    private String is_favorite;     //是否收藏习题
    
    private String video_picture;   //视频图片
    /**
     * Null until setExercise_extend is called; the getter hands back the stored list itself, so
     * changes made through it show up in this object.
     */
    private List<ExerciseExtend> exercise_extend;
    
    public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle_pic() {
		return title_pic;
	}
	public void setTitle_pic(String title_pic) {
		this.title_pic = title_pic;
	}
	public String getTitle_wav() {
		return title_wav;
	}
	public void setTitle_wav(String title_wav) {
		this.title_wav = title_wav;
	}
	public long getVideo_id() {
		return video_id;
	}
	public void setVideo_id(long video_id) {
		this.video_id = video_id;
	}
	public String getQuestion_types() {
		return question_types;
	}
	public void setQuestion_types(String question_types) {
		this.question_types = question_types;
	}
	
	public String getExercise_extend_name() {
		return exercise_extend_name;
	}
	public void setExercise_extend_name(String exercise_extend_name) {
		this.exercise_extend_name = exercise_extend_name;
	}
	public String getExercise_extend_value() {
		return exercise_extend_value;
	}
	public void setExercise_extend_value(String exercise_extend_value) {
		this.exercise_extend_value = exercise_extend_value;
	}
	public String getExercise_extend_value_pic() {
		return exercise_extend_value_pic;
	}
	public void setExercise_extend_value_pic(String exercise_extend_value_pic) {
		this.exercise_extend_value_pic = exercise_extend_value_pic;
	}
	public String getCharge_flag() {
		return charge_flag;
	}
	public void setCharge_flag(String charge_flag) {
		this.charge_flag = charge_flag;
	}
	public String getPrice() {
		return price;
	}
	/**
	 * Parses price on every call, in base 10: "15" gives 15, while null, "" or "1.5" make
	 * Integer.parseInt throw NumberFormatException, so price must hold a whole number in int range
	 * first.
	 */
	public int getPriceInt(){
		int priceInt = Integer.parseInt(price);
		return priceInt;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getAnswer_pic() {
		return answer_pic;
	}
	public void setAnswer_pic(String answer_pic) {
		this.answer_pic = answer_pic;
	}
    
    public String getAnswer_keys() {
		return answer_keys;
	}
	public void setAnswer_keys(String answer_keys) {
		this.answer_keys = answer_keys;
	}
	public String getAnswer_keys_pic() {
		return answer_keys_pic;
	}
	public void setAnswer_keys_pic(String answer_keys_pic) {
		this.answer_keys_pic = answer_keys_pic;
	}
	public long getAlbum_id() {
		return album_id;
	}
	public void setAlbum_id(long album_id) {
		this.album_id = album_id;
	}
	public String getOrder_flag() {
		return order_flag;
	}
	public void setOrder_flag(String order_flag) {
		this.order_flag = order_flag;
	}
	
	public String getSubject_id() {
		return subject_id;
	}
	public void setSubject_id(String subject_id) {
		this.subject_id = subject_id;
	}
	public String getIs_favorite() {
		return is_favorite;
	}
	public void setIs_favorite(String is_favorite) {
		this.is_favorite = is_favorite;
	}
	
	public String getVideo_picture() {
		return video_picture;
	}
	public void setVideo_picture(String video_picture) {
		this.video_picture = video_picture;
	}
	public List<ExerciseExtend> getExercise_extend() {
		return exercise_extend;
	}
	/**
	 * Keeps the caller's list reference rather than copying it.
	 */
	public void setExercise_extend(List<ExerciseExtend> exercise_extend) {
		this.exercise_extend = exercise_extend;
	}
	
	public String getHave_keys() {
		return have_keys;
	}
	public void setHave_keys(String have_keys) {
		this.have_keys = have_keys;
	}
}
