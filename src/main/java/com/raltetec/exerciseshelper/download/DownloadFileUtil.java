/*
 * Static file helpers for downloads: file length, usable space under the save directory, creating
 * a file with its parent folders, and renaming, checking and deleting files.
 */
package com.raltetec.exerciseshelper.download;

import java.io.File;
import java.io.IOException;

/**
 * 下载用的文件工具类
 */
public class DownloadFileUtil {

	/**
	 * 获取文件长度
	 * 
	 * @param path
	 * @return 文件不存在时返回0
	 */
	public static int getFileLength(String path) {
		File file = new File(path);
		return file.exists() ? (int) file.length() : 0;
	}

	/**
	 * 获取下载保存目录(DownloadManager.SAVE_PATH)所在存储的可用空间，目录还不存在时取其最近的已存在上级目录
	 * 
	 * @return 可用字节数
	 */
	public static long getAvailaleSize() {
		File dir = new File(DownloadManager.SAVE_PATH);
		// Walks up to the nearest directory that exists. For example, if the save path is a/b/c
		// and only a exists, the space of a is returned.
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		// dir is null only when no ancestor exists at all; that case reports 0 bytes.
		return dir == null ? 0 : dir.getUsableSpace();
	}

	/**
	 * 创建文件(包括上级目录)，已存在则直接返回
	 * 
	 * @param path
	 * @return 文件
	 * @throws IOException
	 */
	public static File createFile(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		// Parent folders are created first, because createNewFile cannot create a file in a
		// missing folder.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// createNewFile does nothing to an existing file, and this guard skips the call anyway;
		// existing content is kept.
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 重命名文件
	 * 
	 * @param from
	 * @param to
	 * @return 是否成功
	 */
	public static boolean renameTo(String from, String to) {
		// File.renameTo reports failure as false instead of throwing, for example when the target
		// is on another file system.
		return new File(from).renameTo(new File(to));
	}

	/**
	 * 文件是否存在
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 * @return 是否删除成功
	 */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
