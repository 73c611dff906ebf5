/*
 * Returns a cache directory path, creating it if needed. It uses the root of external storage when
 * that is mounted, and the app's cache directory otherwise.
 */
package com.raltetec.exerciseshelper.util;

import java.io.File;

import android.content.Context;
import android.os.Environment;

public class CommonUtils {
	/**
	 * 创建缓存根目录：SD卡已挂载时在SD卡根目录下，否则在应用的缓存目录下。
	 * @param context
	 * @param dirName 子目录，如 "/exerciseshelper"
	 * @return 目录的完整路径
	 */
	public static String setCachePath(Context context, String dirName) {
		File root;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = Environment.getExternalStorageDirectory();
		} else {
			root = context.getCacheDir();
		}
		File dir = new File(root, dirName);
		// The result of mkdirs is not checked, so the path is returned even when the directory
		// already existed or could not be made.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
