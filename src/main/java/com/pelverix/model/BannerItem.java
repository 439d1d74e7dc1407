package com.pelverix.model;

/**
 * 轮播图/横幅: an image with a title and where it leads (see CarouselItem).
 */
public class BannerItem extends CarouselItem {

    private static final long serialVersionUID = 1L;
}
