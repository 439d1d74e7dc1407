/*
 * Serializable container for one home page response. It groups carousels, focus images, tag
 * recommendations, bulletins, book bags, channel icons, banners, secondary titles, a recommend
 * banner, free tabs and recommended books. Most parts have both a getter and a setter. The
 * secondaryTitles, recomendBanner, freeTabs and recommendBooks fields have getters only in this
 * class. Any part not supplied stays null, so callers check before use.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/** 
 * 首页数据
 */
public class HomePageData2 implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 轮番图 */
	private List<BannerItem> carousels;

	/** 聚焦图 */
	private List<BannerItem> focus;

	/** 标签推荐 */
	private List<BookTag2> bookTags;

	/** 公告 */
	private List<BulletinItem> buglets;

	/** 书袋 */
	private BookBagGroup bags;

	// 更多频道
	private List<HomeIcon> icons;
	/** 扩展信息*/
	private FocusState extraInfo;

	private List<PositionedBanner> banners;

	/**
	 * Each SecondaryTitle can become a HomeIcon through its toIcon method, which drops its weight.
	 */
	private List<SecondaryTitle> secondaryTitles;

	private BannerItem recomendBanner;

	private List<TagRef> freeTabs;
	private RecommendBooks recommendBooks;

	public List<BannerItem> getCarousels() {
		return carousels;
	}

	public void setCarousels(List<BannerItem> carousels) {
		this.carousels = carousels;
	}

	public List<BannerItem> getFocus() {
		return focus;
	}

	public void setFocus(List<BannerItem> focus) {
		this.focus = focus;
	}

	public List<BookTag2> getBookTags() {
		return bookTags;
	}

	public void setBookTags(List<BookTag2> bookTags) {
		this.bookTags = bookTags;
	}

	public List<BulletinItem> getBuglets() {
		return buglets;
	}

	public void setBuglets(List<BulletinItem> buglets) {
		this.buglets = buglets;
	}

	public BookBagGroup getBags() {
		return bags;
	}

	public void setBags(BookBagGroup bags) {
		this.bags = bags;
	}

	/**
	 * Each icon can be turned into a ChannelItem through HomeIcon.toHotModelByTag.
	 */
	public List<HomeIcon> getIcons() {
		return icons;
	}

	public void setIcons(List<HomeIcon> icons) {
		this.icons = icons;
	}

	public FocusState getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(FocusState extraInfo) {
		this.extraInfo = extraInfo;
	}

	public List<PositionedBanner> getBanners() {
		return banners;
	}

	public void setBanners(List<PositionedBanner> banners) {
		this.banners = banners;
	}

	public List<SecondaryTitle> getSecondaryTitles() {
		return secondaryTitles;
	}

	public BannerItem getRecomendBanner() {
		return recomendBanner;
	}

	public List<TagRef> getFreeTabs() {
		return freeTabs;
	}

	public RecommendBooks getRecommendBooks() {
		return recommendBooks;
	}
}
