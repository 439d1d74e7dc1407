/*
 * Builds two SpecialBookListFragment pages up front, one for each SearchType in searchTypes, and
 * serves them to a pager. Each fragment's arguments hold the type's enum name, an is_mine flag set
 * to true, and its page index, so page 0 is Collect and page 1 is Create.
 */
package com.pelverix.adapter;

import enums.SearchType;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelverix.fragment.SpecialBookListFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentSpecialBookListAdapter extends FragmentPagerAdapter {

    private final SearchType[] searchTypes = new SearchType[]{SearchType.Collect, SearchType.Create};


    private List<SpecialBookListFragment> fragments;

    public FragmentSpecialBookListAdapter(FragmentManager fm) {
        super(fm);
        fragments=new ArrayList<>();
        // The loop index also serves as page_index, so each fragment's argument matches its
        // position in the pager.
        for (int i = 0,z=searchTypes.length; i <z; i++) {
            SpecialBookListFragment fragment = new SpecialBookListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("search_type", searchTypes[i].name());
            bundle.putBoolean("is_mine", true);
            bundle.putInt("page_index", i);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
    }

    @Override
    public Fragment getItem(int i) {
        // Returns null only when the list is empty. Otherwise it returns the same fragment
        // instance that the constructor cached for that position.
        if (this.fragments != null && this.fragments.size() != 0)
            return this.fragments.get(i);
        return null;
    }

    @Override
    public int getCount() {
        return this.fragments == null ? 0 : this.fragments.size();
    }

}
