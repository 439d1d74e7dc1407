/*
 * Pages through the BookListFragment instances held in the fragments list: getItem returns the
 * fragment at the given position, and getCount is the list's size. The protected constructor
 * passes a null FragmentManager to the superclass.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.BookListFragment;

import java.util.List;

/**
 * 书单适配器
 */
public class FragmentBookListAdapterNew extends FragmentPagerAdapter {

    private List<BookListFragment> fragments;

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    protected FragmentBookListAdapterNew() {
        super(null);
    }

}
