/*
 * Formats byte counts, download percentages and transfer speeds as short display strings. Each
 * value is scaled to bytes, kilobytes or megabytes by 1024-based thresholds and printed with two
 * decimals and a unit suffix through DecimalFormat.
 */
package com.raltetec.exerciseshelper.download;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;

public class DownloadUtil {

	@SuppressLint("DefaultLocale")
	public static String getFormatSpeedAndLength(float progress, float length) {
		float lProgress = 0;
		float lLength = 0;
		DecimalFormat progressDf = new DecimalFormat();
		if (progress < 1024) {
			lProgress = progress;
			progressDf.applyPattern("0.00B");
		} else if (progress < 1024 * 1024) {
			lProgress = progress / 1024;
			progressDf.applyPattern("0.00K");
		} else {
			lProgress = progress / (1024 * 1024);
			progressDf.applyPattern("0.00M");
		}

		DecimalFormat lengthDf = new DecimalFormat();
		if (length == 0) {
			return String.format("%s%s%s", progressDf.format(lProgress), "/", "unknown");
		} else {
			if (length < 1024) {
				lLength = length;
				lengthDf.applyPattern("0.00B");
			} else if (length < 1024 * 1024) {
				lLength = length / 1024;
				lengthDf.applyPattern("0.00K");
			} else {
				lLength = length / (1024 * 1024);
				lengthDf.applyPattern("0.00M");
			}
		}
		return String.format("%s%s%s", progressDf.format(lProgress), "/",
				lengthDf.format(lLength));
	}

	public static String getFormatPercent(float progress, float length) {
		if (length == 0) {
			return "0%";
		} else {
			// The "0%" pattern multiplies by 100 and rounds to a whole number, so 64 of 250
			// (0.256) prints "26%".
			float percent = progress / length;
			DecimalFormat df = new DecimalFormat();
			df.applyPattern("0%");
			return df.format(percent);
		}
	}

	public static String getDownSpeed(float length, long time) {
		// Time is in milliseconds and length in bytes. For example, 5120 bytes over 2000 ms is
		// 2560 B/s, which falls in the middle branch and prints "2.50KB/S".
		float secondTime = time / 1000f;
		float speed = length / secondTime;
		float lSpeed = 0;
		DecimalFormat speendDf = new DecimalFormat();
		if (speed < 1024) {
			lSpeed = speed;
			speendDf.applyPattern("0.00B/S");
		} else if (speed < 1024 * 1024) {
			lSpeed = speed / (1024);
			speendDf.applyPattern("0.00KB/S");
		} else {
			lSpeed = speed / (1024 * 1024);
			speendDf.applyPattern("0.00M/S");
		}
		return speendDf.format(lSpeed);
	}
}
