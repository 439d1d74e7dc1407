/*
 * Read-only result of a version check: whether a version exists, and its VersionInfo, with no
 * setters here.
 */
package com.pelverix.model;

import java.io.Serializable;

public class VersionCheckResult implements Serializable{

	private static final long serialVersionUID = 1L;
	private boolean isExist;
	private VersionInfo versionInfo;
	
	public boolean isExist() {
		return isExist;
	}
	public VersionInfo getVersionInfo() {
		return versionInfo;
	}
}
