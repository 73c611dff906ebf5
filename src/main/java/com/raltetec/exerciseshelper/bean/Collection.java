/*
 * Holds one favourite entry and turns its favorite_time, a string of epoch milliseconds, into
 * display text. The entry has book and exercise ids, a title, a thumbnail, question types and an
 * isDelete flag that starts false. getDateFormat picks a pattern from the gap in years and days of
 * the year between now and the favourite. It returns null for yesterday, which getTime turns into
 * the literal 昨天; any other result formats the favourite date.
 */
package com.raltetec.exerciseshelper.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Collection {
	private long book_id;
	private long exercises_id;
	private String question_types;
	private String title;
	private String thumbnail;
	private boolean isDelete = false;
	private long favorite_id;
	
	public long getFavorite_id() {
		return favorite_id;
	}
	/**
	 * Same year: a day gap of 0 gives formatToday, a gap of 1 gives null, and any other gap, even
	 * a negative one, gives formatMonthe. One year apart: null only when today is day 1 and the
	 * date is December 31 (MONTH 11, day 31), otherwise formatYear. Any other year gap gives
	 * formatYear. Example: today is day 40 and the favourite is day 38 of the same year, so the
	 * gap is 2 and the result is formatMonthe.
	 */
	public static SimpleDateFormat getDateFormat(Calendar calendarDay,int yearToday,int yearDay,int todayDayOfYear,SimpleDateFormat formatToday,SimpleDateFormat formatMonthe,SimpleDateFormat formatYear)
	{
		SimpleDateFormat dateFormat = null;
		switch (yearToday - yearDay) {

		case 0:
			// 同一年
			int tmp = calendarDay.get(Calendar.DAY_OF_YEAR);
			switch (todayDayOfYear - tmp) {
			// 相差天数为0 即是同一天
			case 0:
				dateFormat = formatToday;
				break;
			// 相差天数为1 即是昨天
			case 1:
				
				break;
			// 相差天数大于1 即是同一年
			default:
				dateFormat = formatMonthe;
				break;
			}
			break;
		case 1:
			// 今天是1月1日且时间为去年12月31日，即是昨天
			if (todayDayOfYear == 1) {
				int dayOfMonth = calendarDay.get(Calendar.DAY_OF_MONTH);
				if (calendarDay.get(Calendar.MONTH) == 11
						&& dayOfMonth == 31) {

				} else {
					dateFormat = formatYear;
				}
			} else {
				dateFormat = formatYear;
			}
			break;
		default:
			dateFormat = formatYear;
			break;
		}
		return dateFormat;
	}
	
	/**
	 * The same Calendar holds now first and then favorite_time, so getDateFormat receives it
	 * already set to the favourite date. Uses the default locale and time zone.
	 */
	public String getTime() 
	{
		
		SimpleDateFormat formatYear = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat formatMonthe = new SimpleDateFormat("MM/dd");
		SimpleDateFormat formatToday = new SimpleDateFormat("HH:mm");

		SimpleDateFormat dateFormat = null;
		Calendar calendarDay = Calendar.getInstance();

		Date date1 = new Date(System.currentTimeMillis());

		calendarDay.setTime(date1);

		int todayYear = calendarDay.get(Calendar.YEAR);
		int todayDayofYear = calendarDay.get(Calendar.DAY_OF_YEAR);
		// favorite_time must be a decimal count of milliseconds; null or non-numeric text makes
		// Long.parseLong throw NumberFormatException.
		Date date = new Date(Long.parseLong(favorite_time));
		calendarDay.setTime(date);
		int favoriteYear = calendarDay.get(Calendar.YEAR);
		dateFormat = getDateFormat(calendarDay, todayYear, favoriteYear, todayDayofYear, formatToday, formatMonthe, formatYear);
		if(dateFormat==null)
		{
			return "昨天";
		}
		// Formats the favourite date, not the current time, with the chosen pattern.
		return dateFormat.format(date);
	}
	
	private String favorite_time;
	public String getFavorite_time() {
		return favorite_time;
	}
	public void setFavorite_time(String favorite_time) {
		this.favorite_time = favorite_time;
	}
	public void setFavorite_id(long favorite_id) {
		this.favorite_id = favorite_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public long getBook_id() {
		return book_id;
	}
	public void setBook_id(long book_id) {
		this.book_id = book_id;
	}
	public long getExercises_id() {
		return exercises_id;
	}
	public void setExercises_id(long exercises_id) {
		this.exercises_id = exercises_id;
	}
	public String getQuestion_types() {
		return question_types;
	}
	public void setQuestion_types(String question_types) {
		this.question_types = question_types;
	}
}
