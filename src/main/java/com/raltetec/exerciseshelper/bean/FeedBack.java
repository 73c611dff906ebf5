/*
 * Holds one feedback message and turns its millisecond timestamp text into a short display string.
 * The static formatTime is shared with AskLuck, so both lists show times the same way.
 */
package com.raltetec.exerciseshelper.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 意见反馈的一条消息：type 1 是用户自己发的，0 是回复；create_time 为毫秒时间的文本
 */
public class FeedBack {
	private String content;
	private int type;
	private String create_time;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	/**
	 * 显示用的时间：今天为"HH:mm"，昨天为"昨天"，今年为"MM/dd"，其他为"yyyy/MM/dd"
	 */
	public String getCreate_timeFormat() {
		// create_time must be numeric text; anything else makes Long.parseLong throw
		// NumberFormatException.
		return formatTime(Long.parseLong(create_time));
	}

	static String formatTime(long time) {
		// Today's year and day of year are read before setTime moves the calendar to the message
		// time. Swapping these steps would compare the message with itself.
		Calendar calendarDay = Calendar.getInstance();
		int todayYear = calendarDay.get(Calendar.YEAR);
		int todayDayofYear = calendarDay.get(Calendar.DAY_OF_YEAR);
		Date date = new Date(time);
		calendarDay.setTime(date);
		SimpleDateFormat dateFormat = Collection.getDateFormat(calendarDay, todayYear,
				calendarDay.get(Calendar.YEAR), todayDayofYear, new SimpleDateFormat("HH:mm"),
				new SimpleDateFormat("MM/dd"), new SimpleDateFormat("yyyy/MM/dd"));
		// Collection.getDateFormat signals the "yesterday" case by returning null, which is shown
		// as the fixed text.
		if (dateFormat == null) {
			return "昨天";
		}
		return dateFormat.format(date);
	}
}
