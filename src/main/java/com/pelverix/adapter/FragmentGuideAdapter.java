/*
 * Supplies a fixed four-page guide pager. Each call to getItem builds a fresh GuideFragment whose
 * arguments carry a one-based index and the total page count taken from getCount. For example,
 * position 0 gets index 1 and position 3 gets index 4.
 */
package com.pelverix.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.GuideFragment;

public class FragmentGuideAdapter extends FragmentPagerAdapter {

    @Override
    public Fragment getItem(int position) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("index", position + 1);
        args.putInt("total_count", getCount());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    public FragmentGuideAdapter(FragmentManager fm) {
        super(fm);
    }

}
