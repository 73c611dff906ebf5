/*
 * Plain JUnit checks of AccountUtil's account kinds and of DownloadUtil's speed and length text.
 */
package com.raltetec.exerciseshelper.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.raltetec.exerciseshelper.download.DownloadUtil;

/** Public helper calls: the account kinds and the download's size text. */
public class HelperSlipsTest {

	@Test
	public void accountKindsAndDownloadSizes() {
		assertEquals(AccountUtil.ACCOUNT_TYPE_PHONE, AccountUtil.getAccountType("13800138000"));
		assertEquals(AccountUtil.ACCOUNT_TYPE_EMAIL, AccountUtil.getAccountType("user@example.com"));
		// "vip" with six digits is a guest, while the same prefix with seven digits falls to
		// other.
		assertEquals(AccountUtil.ACCOUNT_TYPE_GUEST, AccountUtil.getAccountType("vip654321"));
		assertEquals(AccountUtil.ACCOUNT_TYPE_OTHER, AccountUtil.getAccountType("vip0123456"));

		// 2048 bytes prints as 2.00K with two decimals; a length of 0 prints "unknown".
		assertEquals("100.00B/2.00K", DownloadUtil.getFormatSpeedAndLength(100, 2048));
		assertEquals("100.00B/unknown", DownloadUtil.getFormatSpeedAndLength(100, 0));
	}
}
