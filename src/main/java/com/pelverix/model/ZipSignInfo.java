/*
 * Three zip offsets and lengths for a signature block, set once in the constructor; only
 * startSignPos has a getter.
 */
package com.pelverix.model;

/**
 * Zip签名消息实体类
 */
public class ZipSignInfo {

	private long offsetCenterDir;
	private long startSignPos;
	private long signDataLen;

	public long getStartSignPos() {
		return startSignPos;
	}

	public ZipSignInfo(long offsetCenterDir,long startSignPos, long signDataLen) {
		super();
		this.offsetCenterDir=offsetCenterDir;
		this.startSignPos = startSignPos;
		this.signDataLen = signDataLen;
	}

}
