/*
 * Serializable secondary title with icon, jump target, name and weight. Gson also fills icon from
 * img and name from title.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SecondaryTitle implements Serializable {

	private static final long serialVersionUID = 1L;


	@SerializedName(value = "icon", alternate = {"img"})
	private String icon;

	private JumpTarget land;


	@SerializedName(value = "name",alternate = {"title"})
	private String name;

	private int weight;


	public String getIcon() {
		return icon;
	}

	public JumpTarget getLand() {
		return land;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Copies icon, land and name into a new HomeIcon, and weight is not carried over.
	 */
	public HomeIcon toIcon(){
		HomeIcon homeIcon = new HomeIcon();
		homeIcon.setIcon(icon);
		homeIcon.setLand(land);
		homeIcon.setName(name);
		return homeIcon;
	}
}
