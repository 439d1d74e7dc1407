/*
 * Groups the home page feeds: carousel banners, navigation and topic items, top posts, icons and a
 * messageLand LandConfig, all read through getters only.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class HomePageData implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<BannerItem> carousels;
    private List<NavigationItem> navigations;
    /**
     * topics reuses NavigationItem, so it carries the same name, image and LandConfig fields as
     * navigations.
     */
    private List<NavigationItem> topics;
    private List<TopPostItem> topPosts;
    private List<IconItem> icons;
    private LandConfig messageLand;

    public List<BannerItem> getCarousels() {
        return carousels;
    }

    public List<NavigationItem> getNavigations() {
        return navigations;
    }

    public List<NavigationItem> getTopics() {
        return topics;
    }

    public List<TopPostItem> getTopPosts() {
        return topPosts;
    }

    public LandConfig getMessageLand() {
        return messageLand;
    }

    public List<IconItem> getIcons() {
        return icons;
    }
}
