/*
 * Holds one homework-help message: its server id, its text or picture address, its kind and
 * direction, and its send state. It also keeps two local-only values, the local picture path and
 * the local row id.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 作业帮助中的一条提问或回答。
 * type：1 用户的提问，0 回答；content_type：1 文字，2 图片（content为图片地址）；
 * state：0 发送中/未读，1 已发送/已读，2 发送失败；create_time 为毫秒时间。
 * localImageFile 和 mDBid（本地数据库的_id）只在本地使用。
 */
public class AskLuck {
	private long id;
	private String content;
	private int content_type;
	private long create_time;
	private int type;
	private int state;
	/**
	 * Both fields are transient, so serializers that skip transient fields leave them out of the
	 * server data.
	 */
	private transient String localImageFile;
	public transient int mDBid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContent_type() {
		return content_type;
	}

	public void setContent_type(int content_type) {
		this.content_type = content_type;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	/**
	 * Formats the time with the same rules as FeedBack, through its package-private formatTime.
	 */
	public String getCreate_timeFormat() {
		return FeedBack.formatTime(create_time);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getLocalImageFile() {
		return localImageFile;
	}

	public void setLocalImageFile(String localImageFile) {
		this.localImageFile = localImageFile;
	}
}
