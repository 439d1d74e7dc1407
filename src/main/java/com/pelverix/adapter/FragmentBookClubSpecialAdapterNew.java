/*
 * Builds one comment fragment per entry of tabTypes and hands each its int type under the argument
 * key "tab_name". Position 0 gets the base fragment class and every later position the child
 * class. Fragments are recorded both when getItem creates them and when instantiateItem returns
 * one the FragmentManager already held, so getFragmentList also reaches restored fragments.
 */
package com.pelverix.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelverix.fragment.BookClubCommentFragment;
import com.pelverix.fragment.BookClubCommentFragmentChild;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment tabs of the book club page, one a loader type, passed as "tab_name". The fragments
 * are kept so the page can refresh them all.
 */
public class FragmentBookClubSpecialAdapterNew extends FragmentPagerAdapter {

    private final int[] tabTypes;
    private final List<BookClubCommentFragment> fragmentList = new ArrayList<BookClubCommentFragment>();

    public FragmentBookClubSpecialAdapterNew(FragmentManager fm, int[] tabTypes) {
        super(fm);
        this.tabTypes = tabTypes;
    }

    @Override
    public Fragment getItem(int position) {
        BookClubCommentFragment fragment = position == 0 ? new BookClubCommentFragment() : new BookClubCommentFragmentChild();
        Bundle args = new Bundle();
        args.putInt("tab_name", tabTypes[position]);
        fragment.setArguments(args);
        fragmentList.add(fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // super.instantiateItem calls getItem for a new fragment, which has already added it; the
        // contains check keeps it from being added twice, while a fragment reattached by the
        // FragmentManager is added here.
        if (item instanceof BookClubCommentFragment && !fragmentList.contains(item)) {
            fragmentList.add((BookClubCommentFragment) item);
        }
        return item;
    }

    @Override
    public int getCount() {
        return tabTypes == null ? 0 : tabTypes.length;
    }

    public List<BookClubCommentFragment> getFragmentList() {
        return fragmentList;
    }
}
