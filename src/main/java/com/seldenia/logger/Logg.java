/*
 * Static logging facade in which every level method funnels into one private routine. That routine
 * can print to logcat and can append a timestamped line to a file. All configuration is global
 * static state set through the setters, so it should be in place before logging starts. Nothing
 * goes to the file until a directory path is set.
 */
package com.seldenia.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.util.Log;

/**
 * 日志工具：输出到logcat，并可追加写入日志文件。
 * 打印开关（setPrint）与调试开关（setDebug）都打开时写logcat；setPrintFile打开且设置了
 * 日志目录时写文件 log.txt，文件超过 setMaxLogFileLength 时先清空再写。
 */
public class Logg {
	private static final String FILE_NAME = "log.txt";

	private static boolean debug = false;
	private static boolean print = false;
	private static boolean printFile = false;
	/**
	 * The default cap is 1 MiB (1024 * 1024 bytes).
	 */
	private static long maxLogFileLength = 1024 * 1024;
	private static String logFilePath;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void setPrint(boolean isPrint) {
		print = isPrint;
	}

	public static void setPrintFile(boolean isPrintFile) {
		printFile = isPrintFile;
	}

	public static void setMaxLogFileLength(long length) {
		maxLogFileLength = length;
	}

	public static void setLogFilePath(String path) {
		logFilePath = path;
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, "V", tag, msg, null);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, "D", tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, "I", tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, "W", tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, "E", tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(Log.ERROR, "E", tag, msg, tr);
	}

	private static void log(int priority, String level, String tag, String msg, Throwable tr) {
		// A throwable's stack trace is appended after a newline, so it reaches both outputs.
		String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
		// Logcat output needs both flags; file output does not depend on them.
		if (debug && print) {
			Log.println(priority, tag, text);
		}
		if (printFile && logFilePath != null) {
			// Each file line has the form level/tag: text, e.g. E/Net: timeout.
			writeFile(level + "/" + tag + ": " + text);
		}
	}

	/**
	 * Synchronized on the class so that concurrent callers neither interleave writes nor race on
	 * the size check.
	 */
	private static synchronized void writeFile(String line) {
		File dir = new File(logFilePath);
		dir.mkdirs();
		File file = new File(dir, FILE_NAME);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		String record = time + " " + line + "\n";
		// 超过上限时清空文件，重新开始记录
		boolean append = file.length() + record.getBytes().length <= maxLogFileLength;
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, append);
			writer.write(record);
		} catch (IOException e) {
			// Write failures go only to logcat, regardless of the debug and print flags; the
			// caller never sees them.
			Log.w("Logg", "write log file failed", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
