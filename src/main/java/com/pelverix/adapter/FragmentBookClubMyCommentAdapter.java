/*
 * Fixed two-page ViewPager adapter: position 0 yields a new posted-comments fragment and any other
 * position a new replied-comments fragment, while getCount pins the count at two so only positions
 * 0 and 1 are asked for.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.BookClubMyCommentFragmentNew;
import com.pelverix.fragment.BookClubMyReplayFragmentNew;

/**
 * 我的书评: page 0 the comments I posted (发布的书评), page 1 those I replied to (回复的书评).
 */
public class FragmentBookClubMyCommentAdapter extends FragmentPagerAdapter {

    public FragmentBookClubMyCommentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new BookClubMyCommentFragmentNew() : new BookClubMyReplayFragmentNew();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
