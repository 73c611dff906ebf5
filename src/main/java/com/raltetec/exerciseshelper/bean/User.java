/*
 * Holds the user's profile: name, token, device id, user id, grade, balance, signature and
 * membership fields. setToken also passes the token to NetworkClient.addHeader under the key
 * "token", so changing the token changes that header as well. clear returns every field to null or
 * zero. It routes the token through setToken, so the header is updated too.
 */
package com.raltetec.exerciseshelper.bean;

import com.raltetec.exerciseshelper.network.NetworkClient;

/**
 * 用户信息
 * 
 */
public class User extends BaseBean {

    /**
     * 用户名称
     */
    private String user_name;

    /**
     * 用户唯一标识
     */
    private String token;

    /**
     * @return user_name
     */
    public String getUser_name() {
        return user_name;
    }

    /**
     * @param user_name 要设置的 user_name
     */
    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    /**
     * @return token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token 要设置的 token
     */
    public void setToken(String token) {
        this.token = token;
        // Runs on every token change, including the null passed by clear.
        NetworkClient.addHeader("token", token);
    }

    /**
     * Only is_vip equal to 2 counts as membership; 0, 1 or any other value gives false.
     */
    public Boolean getIs_member(){
    	return is_vip == 2 ? true : false;
    }
    
	private String user_imei;
	private long user_id;
	private String grade;  //年级
	private float balance;  //余额
	private String character;  //个人简介签名
	private int is_vip; //是否是会员
	private long vip_endtime;  //会员过期时间
	
	public String getUser_imei() {
		return user_imei;
	}
	public void setUser_imei(String user_imei) {
		this.user_imei = user_imei;
	}
	public long getUser_id() {
		return user_id;
	}
	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}
	public String getGrade() {
		return grade;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public float getBalance() {
		return balance;
	}
	public void setBalance(float balance) {
		this.balance = balance;
	}
	public String getCharacter() {
		return character;
	}
	public void setCharacter(String character) {
		this.character = character;
	}
    public int getIs_vip() {
		return is_vip;
	}
	public void setIs_vip(int is_vip) {
		this.is_vip = is_vip;
	}
	
	/**
	 * Turns the raw long into decimal text by string concatenation, so 0 becomes "0"; no date
	 * formatting is applied.
	 */
	public String getVip_endtimeString() {
		
		return vip_endtime+"";
	}
	public long getVip_endtime() {
		return vip_endtime;
	}
	public void setVip_endtime(long vip_endtime) {
		this.vip_endtime = vip_endtime;
	}
	public User(){
	    	
	    }
	/**
	 * Calls setToken(null) rather than assigning the field, so NetworkClient.addHeader also
	 * receives null.
	 */
	public void clear() {
		user_name = null;
		setToken(null);
		user_imei = null;
		user_id = 0;
		grade = null;
		balance = 0;
		character = null;
		is_vip = 0;
		vip_endtime = 0;
	}
}
