/*
 * Serializable popup data: id, image URL, intro text, JumpTarget, and confirm and cancel titles.
 * id and intro can be read and written, the two titles only written, and the image URL and target
 * only read.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PopupItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String imgUrl;
	private String intro;
	private JumpTarget land;
	private String confirmTitle;
	private String cancelTitle;
	
	public String getImgUrl() {
		return imgUrl;
	}
	public JumpTarget getLand() {
		return land;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public void setConfirmTitle(String confirmTitle) {
		this.confirmTitle = confirmTitle;
	}
	public void setCancelTitle(String cancelTitle) {
		this.cancelTitle = cancelTitle;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
