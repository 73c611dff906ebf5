/*
 * Holds one second-level catalog entry from the server. parentId is filled in locally, through its
 * setter, to link the entry to its parent.
 */
package com.raltetec.exerciseshelper.bean;

/**
 * 二级目录；parentId 是本地记录的上级目录id
 */
public class SubDirectory {
	private long catalog_id;
	private String catalog_name;
	private long parentId;

	public long getCatalog_id() {
		return catalog_id;
	}

	public String getCatalog_name() {
		return catalog_name;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
}
