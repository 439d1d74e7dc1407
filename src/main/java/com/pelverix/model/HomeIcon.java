/*
 * Serializable channel icon with an image URL, a name and a jump target, converted into a
 * ChannelItem for display.
 */
package com.pelverix.model;

import java.io.Serializable;

/** 
 * 更多频道Icon
 */
public class HomeIcon implements Serializable{

	private static final long serialVersionUID = 1L;

	private String icon;

	private String name;

	private JumpTarget land;

	
	public void setIcon(String icon) {
		this.icon = icon;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	
	public void setLand(JumpTarget land) {
		this.land = land;
	}

	
	/**
	 * Builds a new ChannelItem on each call, mapping icon to iconUrl and name to title, and
	 * passing land through unchanged.
	 */
	public ChannelItem toHotModelByTag(){
		ChannelItem item = new ChannelItem();
		item.setIconUrl(icon);
		item.setTitle(name);
		item.setLand(land);
		return item;
	}
}
