/*
 * Wraps a File as a list item; the no-argument constructor leaves it null.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.File;

public class FileItem2 implements ListItem{
	private File file;

	public File getFile() {
		return file;
	}
	
	public FileItem2(){
		
	}

	public FileItem2(File file) {
		super();
		this.file = file;
	}
	
	
}
