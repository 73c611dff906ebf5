/*
 * Holds one news item from the server: its id, title and description, read through getters only.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 资讯
 */
public class Consulting {
	private long information_id;
	private String information_name;
	private String description;

	public long getInformation_id() {
		return information_id;
	}

	public String getInformation_name() {
		return information_name;
	}

	public String getDescription() {
		return description;
	}
}
