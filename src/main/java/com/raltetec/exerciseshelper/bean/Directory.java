/*
 * Plain data holder for a catalog entry: an id, a name, a list of SubDirectory children, two int
 * position fields and a parentId that starts at 0.
 */
package com.raltetec.exerciseshelper.bean;

import java.util.List;

public class Directory {
	private long catalog_id;
	private String catalog_name;
	private List<SubDirectory> child_list;
	private int myPosition;
	private int myLastPosition;
	private long parentId = 0;
	public long getCatalog_id() {
		return catalog_id;
	}
	public void setCatalog_id(long catalog_id) {
		this.catalog_id = catalog_id;
	}
	public String getCatalog_name() {
		return catalog_name;
	}
	public void setCatalog_name(String catalog_name) {
		this.catalog_name = catalog_name;
	}
	/**
	 * Returns the stored list itself, so changes made through it alter this Directory; the list is
	 * null until set.
	 */
	public List<SubDirectory> getChild_list() {
		return child_list;
	}
	public void setChild_list(List<SubDirectory> child_list) {
		this.child_list = child_list;
	}
	public int getMyPosition() {
		return myPosition;
	}
	public void setMyPosition(int myPosition) {
		this.myPosition = myPosition;
	}
	public int getMyLastPosition() {
		return myLastPosition;
	}
	public void setMyLastPosition(int myLastPosition) {
		this.myLastPosition = myLastPosition;
	}
	public long getParentId() {
		return parentId;
	}
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
}
