/*
 * Holds one video album: its id, its name and its cover picture address.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 视频专辑
 */
public class Video {
	private long album_id;
	private String album_name;
	private String video_picture;

	public long getAlbum_id() {
		return album_id;
	}

	public String getAlbum_name() {
		return album_name;
	}

	public String getVideo_picture() {
		return video_picture;
	}

	public void setVideo_picture(String video_picture) {
		this.video_picture = video_picture;
	}
}
