/*
 * Serves SpecialBookListFragment pages from the fragments list. getItem returns null when that
 * list is null or empty, while getCount reads its size directly. The protected constructor hands a
 * null FragmentManager to the superclass.
 */
package com.pelverix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.SpecialBookListFragment;

import java.util.List;

public class FragmentSpecialBookListAdapterNew extends FragmentPagerAdapter {

    private List<SpecialBookListFragment> fragments;

    @Override
    public Fragment getItem(int position) {
        return (this.fragments == null || this.fragments.size() == 0) ? null : this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    protected FragmentSpecialBookListAdapterNew() {
        super(null);
    }

}
