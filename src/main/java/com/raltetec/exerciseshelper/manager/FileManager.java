/*
 * Measures and clears the image cache folder, a single process-wide instance reached through
 * getInstance. Measuring walks the folder tree recursively, and clearing empties the ImageLoader
 * caches and then deletes everything below the folder.
 */
package com.raltetec.exerciseshelper.manager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.app.GlobalVars;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存文件管理: 图片缓存目录(GlobalVars.cacheDir + "/cache"，即ImageLoader的磁盘缓存)的大小与清理
 */
public class FileManager {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static FileManager instance = new FileManager();

	private FileManager() {
	}

	public static FileManager getInstance() {
		return instance;
	}

	private File getCacheDir() {
		return new File(GlobalVars.cacheDir + "/" + "cache");
	}

	/**
	 * 计算缓存大小，需要遍历文件，请在子线程中调用
	 * 
	 * @return 如"1.2M"，没有缓存时为"0K"
	 */
	public String getFileCacheSizeString() {
		return getSizeString(getSize(getCacheDir()));
	}

	/**
	 * 清除缓存: ImageLoader的内存与磁盘缓存，以及缓存目录下的文件
	 */
	public void cleanCache() {
		// The clear calls need an initialised ImageLoader, so they are skipped before it is set
		// up; the folder is still emptied.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
		}
		deleteFiles(getCacheDir());
	}

	/**
	 * 文件大小转为显示的字符串，不足1M时以K为单位，如"0K"、"500K"、"1.2M"
	 * 
	 * @param size
	 *            字节数
	 * @return
	 */
	public static String getSizeString(long size) {
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0.#");
		// Values below 1 MiB are shown in K with one optional decimal. For example, 512000 bytes
		// gives "500K", 0 gives "0K", and 1258291 bytes is 1.19999 MiB, which gives "1.2M".
		if (size < 1024 * 1024) {
			return df.format(size / 1024f) + "K";
		}
		return df.format(size / (1024f * 1024f)) + "M";
	}

	private static long getSize(File file) {
		// A file returns its own length; anything else is summed over its children. listFiles
		// returns null for a missing or unreadable path, which counts as 0.
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	/** 删除目录下的文件(保留目录本身) */
	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children are emptied first, because File.delete fails on a non-empty directory;
				// the dir passed in first is never deleted itself.
				deleteFiles(f);
				f.delete();
			}
		}
	}
}
