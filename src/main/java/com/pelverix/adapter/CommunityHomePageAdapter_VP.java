/*
 * Supplies the pages of a ViewPager: the page count and tab titles both come from the titles list,
 * position 0 gets a new essence-posts fragment and any other position a new all-posts fragment.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.CommunityHomePageFragmentAll;
import com.pelverix.fragment.CommunityHomePageFragmentEssence;

import java.util.List;

/**
 * 社区首页帖子页: page 0 the essence posts, every later page all posts.
 */
public class CommunityHomePageAdapter_VP extends FragmentPagerAdapter {
    private List<String> titles = null;

    public CommunityHomePageAdapter_VP(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new CommunityHomePageFragmentEssence() : new CommunityHomePageFragmentAll();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Assumes position is below titles.size(); a null list makes getCount zero, so no title is
        // asked for.
        return titles.get(position);
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.size();
    }
}
