package com.pelverix.model;

public class TitleCard {

	private String title;
	private String titleDesc;
	private int imgId;
	
	public TitleCard(){
		
	}
	
	/**
	 * Takes the description before the title, the reverse of the field order, so callers must pass
	 * arguments in this order.
	 */
	public TitleCard(int imgId,String desc, String title){
		this.imgId = imgId;
		this.title = title;
		this.titleDesc = desc;
	}

	public int getImgId() {
		return imgId;
	}

	public String getTitle() {
		return title;
	}

	public String getTitleDesc() {
		return titleDesc;
	}
	

	
}
