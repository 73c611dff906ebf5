/*
 * Holds one news-page banner, with the picture address and the news id it leads to.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 资讯页的广告条，associate_id 是点开的资讯id
 */
public class ConsultingBanner {
	private String banner_picture;
	private long associate_id;

	public String getBanner_picture() {
		return banner_picture;
	}

	public long getAssociate_id() {
		return associate_id;
	}
}
