/*
 * Plain data holder for one banner: picture, name and type as strings, plus album, associated and
 * banner identifiers. It has only getters and setters and no checks.
 */
package com.raltetec.exerciseshelper.bean;

public class Banner {
	public Banner(){
		
	}
	private String banner_picture;
	private String banner_name;
	private String banner_type;
	/**
	 * album_id is a String, while associate_id and banner_id are longs that read 0 until set.
	 */
	private String album_id;
	private long associate_id;
	private long banner_id;
	public long getBanner_id() {
		return banner_id;
	}
	public void setBanner_id(long banner_id) {
		this.banner_id = banner_id;
	}
	public String getBanner_name() {
		return banner_name;
	}
	public void setBanner_name(String banner_name) {
		this.banner_name = banner_name;
	}
	public String getBanner_picture() {
		return banner_picture;
	}
	public void setBanner_picture(String banner_picture) {
		this.banner_picture = banner_picture;
	}
	public String getBanner_type() {
		return banner_type;
	}
	public void setBanner_type(String banner_type) {
		this.banner_type = banner_type;
	}
	public String getAlbum_id() {
		return album_id;
	}
	public void setAlbum_id(String album_id) {
		this.album_id = album_id;
	}
	public long getAssociate_id() {
		return associate_id;
	}
	public void setAssociate_id(long associate_id) {
		this.associate_id = associate_id;
	}
	
}
