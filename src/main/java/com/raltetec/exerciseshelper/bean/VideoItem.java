/*
 * Holds one video of an album as sent by the server, including its address, its charge and order
 * flags, and its price as text. A transient selected flag marks the item that is playing in the
 * list UI.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 专辑中的一个视频。video_url为空时通过fh_video_id到视频信息服务查询地址；
 * charge_flag "1" 表示收费，order_flag "1" 表示已购买，price 为价格（分）。
 * selected 只用于界面，表示正在播放的视频。
 */
public class VideoItem {
	private long video_id;
	private String video_name;
	private String video_picture;
	private String video_url;
	private String fh_video_id;
	private String charge_flag;
	private String order_flag;
	private String price;
	/**
	 * transient, so it is never read from or written to the server data and starts false for every
	 * parsed item.
	 */
	private transient boolean selected;

	public long getVideo_id() {
		return video_id;
	}

	public void setVideo_id(long video_id) {
		this.video_id = video_id;
	}

	public String getVideo_name() {
		return video_name;
	}

	public void setVideo_name(String video_name) {
		this.video_name = video_name;
	}

	public String getVideo_picture() {
		return video_picture;
	}

	public void setVideo_picture(String video_picture) {
		this.video_picture = video_picture;
	}

	public String getVideo_url() {
		return video_url;
	}

	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}

	/**
	 * Only a setter exists for this id; nothing in this class reads it back.
	 */
	public void setFh_video_id(String fh_video_id) {
		this.fh_video_id = fh_video_id;
	}

	public String getCharge_flag() {
		return charge_flag;
	}

	public String getOrder_flag() {
		return order_flag;
	}

	public void setOrder_flag(String order_flag) {
		this.order_flag = order_flag;
	}

	public String getPrice() {
		return price;
	}

	public int getPriceInt() {
		// Parses the price text each time it is called; a null or non-numeric price throws
		// NumberFormatException.
		return Integer.parseInt(price);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
