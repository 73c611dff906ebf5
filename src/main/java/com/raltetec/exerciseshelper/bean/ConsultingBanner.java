package com.raltetec.exerciseshelper.bean;

/**
 * 资讯页的广告条，associate_id 是点开的资讯id
 */
public class ConsultingBanner {
	private long banner_id;
	private String banner_name;
	private String banner_picture;
	private long associate_id;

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

	public long getAssociate_id() {
		return associate_id;
	}

	public void setAssociate_id(long associate_id) {
		this.associate_id = associate_id;
	}
}
