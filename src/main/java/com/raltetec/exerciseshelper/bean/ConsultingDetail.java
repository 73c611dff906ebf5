/*
 * Holds the detail of one news item: its title, its creation time as text, and the page content
 * address.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 资讯详情；content 是资讯网页的地址
 */
public class ConsultingDetail {
	private String information_name;
	private String create_time;
	private String content;

	public String getInformation_name() {
		return information_name;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
