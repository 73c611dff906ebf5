/*
 * Turns a string of key=value pieces into a JSONObject whose values are all strings.
 */
package com.alipay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝返回结果的解析工具
 */
public class BaseHelper {
	/**
	 * 把 "k1=v1;k2=v2" 形式的字符串转成JSONObject：按sep分段，每段在第一个"="处分开，
	 * 值按原样（字符串）保存。出错时返回已解析的部分。
	 */
	public static JSONObject string2JSON(String src, String sep) {
		JSONObject json = new JSONObject();
		try {
			// sep is a regular expression for String.split. Each piece is cut at its first '=', so
			// "a=1;b=x=y" with sep ";" gives a→"1" and b→"x=y". Pieces with no '=', or that start
			// with one, are skipped.
			for (String item : src.split(sep)) {
				int index = item.indexOf('=');
				if (index > 0) {
					json.put(item.substring(0, index), item.substring(index + 1));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
