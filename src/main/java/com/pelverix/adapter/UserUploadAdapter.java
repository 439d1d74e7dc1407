/*
 * Two-page ViewPager adapter for the user's uploads: position 0 returns a new uploaded-books list
 * fragment, any other position a new waiting-uploads fragment, and getCount fixes the count at
 * two.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.UserUploadListFragment;
import com.pelverix.fragment.UserUploadWaitFragment;

/**
 * 我的上传: page 0 the uploaded books (已上传), page 1 the books waiting (待上传).
 */
public class UserUploadAdapter extends FragmentPagerAdapter {

    public UserUploadAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new UserUploadListFragment() : new UserUploadWaitFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
