/*
 * Resolves the cache and download directories through the application context, creating each one
 * when it is missing and returning its absolute path; the base path always comes back null.
 */
package com.pelverix.base;

import android.content.Context;

import java.io.File;

/**
 * 应用的目录配置：根目录（为空时用 AppPreferences 里的默认根目录）、缓存目录和下载目录。
 * 返回的目录不带结尾的“/”。
 */
public class AppConfig {

	private static final AppConfig instance = new AppConfig();

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * 设定的应用根目录。没有设定，返回null。
	 */
	public String getBasePath() {
		return null;
	}

	public String getCachePath() {
		return dir(SupperApplication.getAppContext().getCacheDir(), null);
	}

	public String getCacheDir() {
		return getCachePath();
	}

	public String getDownloadDir() {
		Context c = SupperApplication.getAppContext();
		return dir(c.getExternalFilesDir("download"), new File(c.getFilesDir(), "download"));
	}

	/**
	 * getExternalFilesDir returns null when external storage is unavailable, so the download
	 * directory then falls back to files/download; getCachePath passes no fallback and relies on
	 * getCacheDir being non-null.
	 */
	private static String dir(File dir, File fallback) {
		if (dir == null) {
			dir = fallback;
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
