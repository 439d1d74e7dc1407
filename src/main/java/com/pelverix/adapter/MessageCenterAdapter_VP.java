/*
 * Supplies the tab pages for the message center. Page titles come from the caller's list. Page 0
 * shows notices, and later pages show private letters only when FeatureFlags.im_is_opened() is
 * true.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.NoticeFragment;
import com.pelverix.fragment.PrivateLetterFragment;
import com.pelverix.model.FeatureFlags;

import java.util.List;

public class MessageCenterAdapter_VP extends FragmentPagerAdapter {
    private List<String> titles=null;
    public MessageCenterAdapter_VP(FragmentManager fm,List<String> titles) {
        super(fm);
        this.titles=titles;
    }

    @Override
    public Fragment getItem(int position) {
        // When the flag is off, every position returns a NoticeFragment, whatever the number of
        // titles.
        if (!FeatureFlags.im_is_opened()) return new NoticeFragment();
        return position==0?new NoticeFragment():new PrivateLetterFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getCount() {
        // A null title list yields zero pages instead of failing.
        return titles==null?0:titles.size();
    }
}
