/*
 * Names a group of PhotoItem entries that can be added one at a time.
 */
package com.pelverix.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private ArrayList<PhotoItem> imgList;

	public ImageGroup(String name) {
		super();
		this.name = name;
	}

	public ImageGroup(String name, ArrayList<PhotoItem> imgList) {
		super();
		this.name = name;
		this.imgList = imgList;
	}

	public String getName() {
		return name;
	}

	public ArrayList<PhotoItem> getImgList() {
		return imgList;
	}
	
	/**
	 * Drops null items and items with an empty path, and creates the list on the first accepted
	 * item, so a group built with just a name has a null list until then.
	 */
	public void addImage(PhotoItem item){
		if(item!=null&&!TextUtils.isEmpty(item.getPath())){
			if(imgList==null){
				imgList = new ArrayList<PhotoItem>();
			}
			imgList.add(item);
		}
	}

}
