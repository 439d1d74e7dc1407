/*
 * Two-page pager that holds a BookFriendsHasFragment and a BookFriendsApplyFragment, both created
 * once in the constructor. Page titles come from the static titles array at the same position.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.BookFriendsApplyFragment;
import com.pelverix.fragment.BookFriendsFragment;
import com.pelverix.fragment.BookFriendsHasFragment;

import java.util.ArrayList;
import java.util.List;

public class BookFriendsFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Filled only in the constructor. Its order must match titles, because getPageTitle indexes
     * titles by the same position.
     */
    private List<BookFriendsFragment> fragments=new ArrayList<>(2);

    public final static String[] titles=new String[]{"我的书友","好友申请"};

    @Override
    public Fragment getItem(int position) {
        // This is never true after construction, because the constructor always adds two
        // fragments.
        if(fragments==null||fragments.size()==0){
            return null;
        }
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments==null?0:fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public BookFriendsFragmentAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(new BookFriendsHasFragment());
        fragments.add(new BookFriendsApplyFragment());
    }
}
