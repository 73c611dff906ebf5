/*
 * Plain data holder for the result of a client update check: two int flags, a version name, a
 * download URL, a release note and five update times for different content kinds. The class only
 * stores values; nothing here interprets the flags or compares the times.
 */
package com.raltetec.exerciseshelper.bean;

public class ClientUpdateInfo {
	/**
	 * Both flags are ints rather than booleans, so how their values map is up to callers; both
	 * read 0 until set.
	 */
	private int is_latestclientversion;
	private String latest_clientversionname;
	private int is_compeupgrade;
	/**
	 * download_url and release_note are stored as given and may be null.
	 */
	private String download_url;
	/**
	 * Each update-time field is an independent long that reads 0 until set.
	 */
	private long homepage_banner_updatetime;
	private long topic_updatetime;
	private long hot_video_updatetime;
	private long amount_updatetime;
	private long member_monthly_updatetime;
	private String release_note;
	public int getIs_latestclientversion() {
		return is_latestclientversion;
	}
	public void setIs_latestclientversion(int is_latestclientversion) {
		this.is_latestclientversion = is_latestclientversion;
	}
	public String getLatest_clientversionname() {
		return latest_clientversionname;
	}
	public void setLatest_clientversionname(String latest_clientversionname) {
		this.latest_clientversionname = latest_clientversionname;
	}
	public int getIs_compeupgrade() {
		return is_compeupgrade;
	}
	public void setIs_compeupgrade(int is_compeupgrade) {
		this.is_compeupgrade = is_compeupgrade;
	}
	public String getDownload_url() {
		return download_url;
	}
	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}
	public long getHomepage_banner_updatetime() {
		return homepage_banner_updatetime;
	}
	public void setHomepage_banner_updatetime(long homepage_banner_updatetime) {
		this.homepage_banner_updatetime = homepage_banner_updatetime;
	}
	public long getTopic_updatetime() {
		return topic_updatetime;
	}
	public void setTopic_updatetime(long topic_updatetime) {
		this.topic_updatetime = topic_updatetime;
	}
	public long getHot_video_updatetime() {
		return hot_video_updatetime;
	}
	public void setHot_video_updatetime(long hot_video_updatetime) {
		this.hot_video_updatetime = hot_video_updatetime;
	}
	public long getAmount_updatetime() {
		return amount_updatetime;
	}
	public void setAmount_updatetime(long amount_updatetime) {
		this.amount_updatetime = amount_updatetime;
	}
	public long getMember_monthly_updatetime() {
		return member_monthly_updatetime;
	}
	public void setMember_monthly_updatetime(long member_monthly_updatetime) {
		this.member_monthly_updatetime = member_monthly_updatetime;
	}
	public String getRelease_note() {
		return release_note;
	}
	public void setRelease_note(String release_note) {
		this.release_note = release_note;
	}
	
	
}
