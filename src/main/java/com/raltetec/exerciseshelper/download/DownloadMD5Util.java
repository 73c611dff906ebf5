/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex text.
 */
package com.raltetec.exerciseshelper.download;

import java.security.MessageDigest;

/**
 * 下载任务id用的MD5工具，每次调用使用自己的MessageDigest，可在多个线程中同时调用
 */
public class DownloadMD5Util {

	/**
	 * 计算字符串(UTF-8)的MD5值
	 * 
	 * @param s
	 * @return 32位小写十六进制字符串
	 */
	public static String MD5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] md5 = digest.digest(s.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < md5.length; i++) {
				// OR-ing with 0x100 always yields three hex digits, and substring(1) drops the
				// leading 1. For example, byte 0x0a becomes "10a" and then "0a", so every byte
				// gives exactly two digits.
				result.append(Integer.toHexString(0x100 | (0xFF & md5[i])).substring(1));
			}
			return result.toString();
		} catch (Exception e) {
			// MD5与UTF-8在所有平台上都有
			throw new RuntimeException(e);
		}
	}
}
