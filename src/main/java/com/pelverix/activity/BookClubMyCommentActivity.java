/*
 * Shows the user's own book reviews in two swipeable tabs, one for published reviews and one for
 * replies. It reuses the circle special layout for its tab indicator and pager. A
 * FragmentBookClubMyCommentAdapter supplies the pages, and analytics start in onResume and pause
 * in onPause.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.FragmentBookClubMyCommentAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.widget.ViewPagerIndicator;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * @Description: 圈子->我的书评
 */
public class BookClubMyCommentActivity extends SupperActivity {
    @Override
    protected int getContentView() {
        return R.layout.act_book_club_special;
    }

    @InjectView(R.id.act_act_book_club_special_indicator)
    ViewPagerIndicator tabIndicator;

    @InjectView(R.id.act_book_club_special_viewPager)
    ViewPager viewPager;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BookClubMyCommentActivity.class);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("我的书评");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
    }

    private void initTabs() {
        // The tab titles must match, in order, the pages that FragmentBookClubMyCommentAdapter
        // supplies.
        List<String> tabTitles = Arrays.asList("发布的书评", "回复的书评");
        FragmentBookClubMyCommentAdapter specialAdapter = new FragmentBookClubMyCommentAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(specialAdapter);
        tabIndicator.setTabTitles(tabTitles);
        // Links the indicator to the pager with the first tab selected.
        tabIndicator.setViewPager(viewPager, 0);
    }

}
