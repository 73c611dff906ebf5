/*
 * Sorts an account string into phone, email, guest or other by trying the phone, email and guest
 * tests in that order, so the first test that matches decides the type. It also masks the name
 * part of an email address.
 */
package com.raltetec.exerciseshelper.util;

import raltetec.framework.tools.StringUtil;

public class AccountUtil {
	public static final String ACCOUNT_TYPE_PHONE="1";
	public static final String ACCOUNT_TYPE_EMAIL="2";
	public static final String ACCOUNT_TYPE_GUEST="3";
	public static final String ACCOUNT_TYPE_OTHER="0";
	public static String getAccountType(String account){
		String accountType=ACCOUNT_TYPE_OTHER;
		if(StringUtil.isMobileNO(account)){
			accountType =ACCOUNT_TYPE_PHONE;
		}else if(StringUtil.checkEmail(account)){
			accountType =ACCOUNT_TYPE_EMAIL;
			
		}else if(isGuestAccout(account)){
			accountType =ACCOUNT_TYPE_GUEST;
		}else{
			accountType = ACCOUNT_TYPE_OTHER;
		}
		return accountType;
	}
	/**
	 * The part after a leading "vip" decides: "vip0123456" leaves "0123456", seven characters
	 * starting with 0, so it is not a guest; "vip123456" leaves six characters, so it is a guest.
	 * Empty, null or non-"vip" input gives false.
	 */
	public static boolean isGuestAccout(String account){
		/**
		 * 游客账号规则（vip后面的部分）
		 * 1.如果以0开头并且大于6位，不算游客账号
		 * 2.其余情况大于等于6位就算游客账号
		 */
		boolean isGuest=false;
		if(!StringUtil.isEmpty(account) && account.indexOf("vip")==0){
			String id_member = account.substring("vip".length());
			if(id_member.length()>6 && id_member.charAt(0)=='0'){
				isGuest=false;
			}else if(id_member.length()>=6){
				isGuest=true;
			}
		}
		return isGuest;
	}
	public static String getEncodeEmail(String email){
		char[] emailstr = email.toCharArray();
		for(int i=0;i<emailstr.length;i++){
			if(i>=1)
			if(emailstr[i]=='@'){
				break;
			}else{
				emailstr[i]='*';
			}
		}
		return String.valueOf(emailstr);
	}
}
