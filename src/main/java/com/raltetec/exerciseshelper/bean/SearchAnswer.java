/*
 * Holds one search result's content name, content id, author, image and album id, with plain
 * getters and setters. The two long ids read 0 until set, and the string fields read null until
 * set.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 搜索引擎题库
 *
 */
public class SearchAnswer {
	private String content_name;
	private long content_id;
	private String author_name;
	private String content_image;
	private long album_id;
	
	public String getContent_name() {
		return content_name;
	}
	public void setContent_name(String content_name) {
		this.content_name = content_name;
	}
	public long getContent_id() {
		return content_id;
	}
	public void setContent_id(long content_id) {
		this.content_id = content_id;
	}
	public String getAuthor_name() {
		return author_name;
	}
	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}
	public String getContent_image() {
		return content_image;
	}
	public void setContent_image(String content_image) {
		this.content_image = content_image;
	}
	public long getAlbum_id() {
		return album_id;
	}
	public void setAlbum_id(long album_id) {
		this.album_id = album_id;
	}
	
}
