package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 版本信息实体
 */
public class VersionInfo implements Serializable{

	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Android 版本号
	 */
	private float version;
	private String versionDesc;
	/**
	 * 更新类型
	 */
	private int type;
	/** 
	 * 版本更新简要
	 */
	private List<String> intro;
	/** 
	 * 版本更新地址
	 */
	private String url;

	/**
	 * 获取版本号
	 * @return
	 */
	public float getVersion() {
		// Kept as a float, so "1.10" and "1.1" give the same value and cannot be told apart.
		return version;
	}

	/**
	 * 获取版本描述
	 * @return
	 */
	public String getVersionDesc() {
		return versionDesc;
	}

	/**
	 * 获取类型
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获取更新简介
	 * @return
	 */
	public List<String> getIntro() {
		// Null when the data has no intro.
		return intro;
	}

	/**
	 * 获取更新地址
	 * @return
	 */
	public String getUrl() {
		return url;
	}
}
