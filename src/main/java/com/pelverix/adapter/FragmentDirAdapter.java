/*
 * Feeds a tabbed pager that shows a book's contents, bookmarks and notes. The launching Intent's
 * action sets the layout: ACTION_FROM_BOOK_DETAIL offers only the contents tab, and any other
 * action offers three. Each page fragment receives the book, the action and the starting chapter
 * index through its arguments. Tab icons switch between day and night selectors according to the
 * current ThemeManager theme name.
 */
package com.pelverix.adapter;

import com.pelverix.core.ThemeManager;
import commonutil.DensityUtil;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.core.sdk.core.BaseFragment;
import com.core.sdk.ui.adapter.BaseTabPagerAdapter;
import com.pelverix.R;
import com.pelverix.fragment.FragmentBookmark;
import com.pelverix.fragment.FragmentDir;
import com.pelverix.fragment.FragmentNote;
import com.pelverix.model.Book;

/**
 * <p>目录适配器</p>
 */
public class FragmentDirAdapter extends BaseTabPagerAdapter {

    Context context;
    private Book bookData;
    /**
     * Read from the Intent once in the constructor. getCount and getItem both compare it with
     * ACTION_FROM_BOOK_DETAIL, so the page count and the pages built stay consistent.
     */
    final String action;
    int chapterIndex = 0;

    public FragmentDirAdapter(FragmentManager fm, Book data, Context context, int chapterIndex, Intent intent) {
        super(fm);
        this.action = intent.getAction();
        this.bookData = data;
        this.context = context;
        this.chapterIndex = chapterIndex;
    }

    /**
     * Tab titles by page position, in the order of the pages in getItem.
     */
    private static final String[] TITLES = {"目录", "书签", "笔记"};

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public int getPageBackgroupResourceId(int position) {
        return 0;
    }

    /**
     * Returns the icon selector for positions 0 to 2. The night variant is chosen only when the
     * theme name equals exactly "night". Any other position gets 0.
     */
    @Override
    public int getPageImageResourceId(int position) {
        boolean isNight = ThemeManager.getInstance().getThemeName().equals("night");
        if (position == 0) {
            return isNight ? R.drawable.ic_dir_new_dir_night_selector : R.drawable.ic_dir_new_dir_day_selector;
        } else if (position == 1) {
            return isNight ? R.drawable.ic_dir_new_mark_night_selector : R.drawable.ic_dir_new_mark_day_selector;
        } else if (position == 2) {
            return isNight ? R.drawable.ic_dir_new_note_night_selector : R.drawable.ic_dir_new_note_day_selector;
        }
        return 0;
    }

    @Override
    public ColorStateList getTextColorStateList() {
        return context.getResources().getColorStateList(R.color.sl_book_dir_radio_group_text_color);
    }

    @Override
    public int[] getImageViewSize() {
        return new int[]{DensityUtil.dip2px(context, 14.0F), DensityUtil.dip2px(context, 14.0F)};
    }

    /**
     * Builds a new fragment on each call. With the detail action every position yields
     * FragmentDir, which matches getCount returning 1. Otherwise positions 0, 1 and 2 give
     * contents, bookmark and note, and getCount keeps the pager inside those three cases.
     */
    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        if ("ACTION_FROM_BOOK_DETAIL".equals(action)) {
            fragment = new FragmentDir();
        } else {
            if (position == 0) {
                fragment = new FragmentDir();
            } else if (position == 1) {
                fragment = new FragmentBookmark();
            } else if (position == 2) {
                fragment = new FragmentNote();
            }
        }
        // Every page gets the same three arguments, so the contents, bookmark and note pages all
        // share one book, action and starting chapter.
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", bookData);
        bundle.putString("ACTION_FROM", action);
        bundle.putInt("chapter_index", chapterIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        if ("ACTION_FROM_BOOK_DETAIL".equals(action)) return 1;
        return 3;
    }
}
