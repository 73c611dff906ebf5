/*
 * Holds one hot video on the home page: its picture, its name, its type kept as numeric text, and
 * the ids of the video and its album.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 首页热门视频；type 为数字文本，associate_id 是视频id
 */
public class HomeVideo {
	private String video_picture;
	private String name;
	private String type;
	private long associate_id;
	private long album_id;

	public String getVideo_picture() {
		return video_picture;
	}

	public void setVideo_picture(String video_picture) {
		this.video_picture = video_picture;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getAssociate_id() {
		return associate_id;
	}

	public long getAlbum_id() {
		return album_id;
	}
}
