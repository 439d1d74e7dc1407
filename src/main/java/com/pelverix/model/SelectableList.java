/*
 * Serializable list of bulletin items along with the selected one. selItem starts null and is
 * never checked to belong to lst.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class SelectableList implements Serializable {
	private BulletinItem selItem = null;
	List<BulletinItem> lst;

	public List<BulletinItem> getLst() {
		return lst;
	}

	public void setLst(List<BulletinItem> lst) {
		this.lst = lst;
	}

	public BulletinItem getSelItem() {
		return selItem;
	}

	public void setSelItem(BulletinItem selItem) {
		this.selItem = selItem;
	}
	
}
