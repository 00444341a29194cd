/*
 * Small helpers for preparing paths, deleting file trees, and reading file sizes.
 */
package com.selroza.market.util.io;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 创建路径所在的目录，文件本身由写入者创建；已有的文件或目录不变
	 */
	public static File createFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is ignored, so a failure only shows up when the caller opens
			// the file.
			parent.mkdirs();
		}
		return file;
	}

	/**
	 * 删除文件，或删除目录及其中所有内容；不存在时什么也不做
	 */
	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory. If
		// listFiles returns null, nothing inside is deleted and the final delete fails on a
		// non-empty directory.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFile(f);
				}
			}
		}
		file.delete();
	}

	/**
	 * 文件大小，单位字节；不存在时为0
	 */
	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * 文件不存在或长度为0时为空
	 */
	public static boolean isEmptyFile(String path) {
		return getFileSize(path) <= 0;
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}
}
