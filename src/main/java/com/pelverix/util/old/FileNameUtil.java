/*
 * Maps a book file path to side files under the app root path that share the book's file name: a
 * key file with suffix .ktxt and an info file with suffix .info. It also builds a cover path under
 * PathUtil.coverPath from the cover URL read through BookFileInfo. readBookKey chains
 * getBookKeyPath and readBookKeyFile and turns any failure into null. The class also holds small
 * string helpers.
 */
package com.pelverix.util.old;

import com.pelverix.model.BookFileInfo;

import commonutil.Md5Util;
import commonutil.StringUtil;

import com.pelverix.util.PathUtil;

import java.io.File;
import java.io.RandomAccessFile;

public class FileNameUtil {
	
	/**
	 * Empty paths throw a RuntimeException; readBookKey catches it and returns null.
	 */
	public static String getBookKeyPath(String bookPath) {
		if (StringUtil.isEmpty(bookPath)) {
			throw new RuntimeException("getBookKeyPathFromBookPath(),bookPath is empty");
		}
		String fileName = getFileName(bookPath);
		return PathUtil.getAppRootPath() + fileName + ".ktxt";
	}

	public static String readBookKeyFile(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		RandomAccessFile randomAccessFile = null;
		String encdeKey = null;

		try {
			randomAccessFile = new RandomAccessFile(file, "r");
			// readUTF reads a two-byte length followed by modified UTF-8, so the key file must
			// have been written in that format; any read error gives null.
			encdeKey = randomAccessFile.readUTF();
		} catch (Exception e) {
			e.printStackTrace();
			encdeKey = null;
		} finally {
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return encdeKey;
	}

	/**
	 * 得到文件名，不带路径
	 * 
	 * @param path
	 *            路径，兼容\/
	 * @return 不带路径的文件名
	 */
	public static String getFileName(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		// Backslashes are turned into forward slashes so both separator styles work.
		path = path.replaceAll("\\\\", "/");

		int seporatorIndex = path.lastIndexOf("/");
		// "/sdcard/a/b.txt" gives "b.txt"; a path with no separator, such as "b.txt", or one
		// ending in a separator, such as "dir/", gives null.
		if (seporatorIndex >= 0 && seporatorIndex < path.length() - 1) {
			return path.substring(seporatorIndex + 1);
		}
		return null;
	}

	public static String readBookKey(String bookPath) {
		if (bookPath == null) {
			return null;
		}
		try {

			String keyPath = getBookKeyPath(bookPath);

			String md5 = readBookKeyFile(keyPath);
			return md5;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String padLeft(String str, int length, char c) {
		if (str == null) {
			str = "";
		}
		// Prepends c until the length is reached: padLeft("7", 3, '0') gives "007"; strings
		// already long enough come back unchanged.
		while (str.length() < length) {
			str = c + str;
		}
		return str;
	}

	public static boolean isBlank(String str) {
		// True for null, empty and whitespace-only strings.
		return !(str != null && str.trim().length() > 0);
	}

	public static String toLowerMd5(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		return StringUtil.toLowerCase(Md5Util.toMd5(value));
	}

	public static String getInfoPath(String bookPath) {
		String fileName = getFileName(bookPath);
		if (fileName == null)
			return null;
		return PathUtil.getAppRootPath() + fileName + ".info";
	}

	public static String getCoverPath(String bookPath) {
		// The cover file name comes from the book's stored cover URL, not from bookPath, with an
		// "x" appended.
		BookFileInfo fileInfo = new BookFileInfo();
		fileInfo.getFromSDCard(bookPath);
		String fileName = getFileName(fileInfo.getBookCoverURL());
		if (fileName == null)
			return null;
		return PathUtil.coverPath + fileName + "x";
	}

	/**
	 * Only ASCII letters count; accented letters return false.
	 */
	public static boolean isLetterOrApostrophe(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
				|| (c == '\'');
	}
}
