/*
 * Null-tolerant string checks for emptiness, equality, and mobile-number and email format, using
 * precompiled patterns.
 */
package raltetec.framework.tools;

import java.util.regex.Pattern;

/**
 * 字符串判断工具，所有方法都可以传入null。
 */
public class StringUtil {
	/** 手机号：1开头，第二位3-9，共11位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** null或""时返回true */
	public static boolean isEmpty(String str) {
		// A string of only whitespace is not empty.
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** 两个字符串相等（两个都为null也算相等） */
	public static boolean isEquals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/** 是否是手机号码 */
	public static boolean isMobileNO(String mobiles) {
		// matches() requires the whole string to fit. Example: 13812345678 passes and
		// +8613812345678 fails.
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}

	/** 是否是邮箱地址 */
	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
