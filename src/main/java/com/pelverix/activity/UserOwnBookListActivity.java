/*
 * Shows the user's own book lists as two swipeable tabs, saved lists and published lists, using a
 * ViewPager and a tab indicator. The single action-bar item opens the screen for creating a new
 * list and reports a click event.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.FragmentSpecialBookListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

public class UserOwnBookListActivity extends SupperActivity {

    @InjectView(R.id.act_act_book_club_special_indicator)
    ViewPagerIndicator indicator;

    @InjectView(R.id.act_book_club_special_viewPager)
    ViewPager viewPager;

    /**
     * Builds a plain intent for this screen; no extras are needed.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, UserOwnBookListActivity.class);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("我的书单");
        ActionBarConfig.ActionBarItem item = new ActionBarConfig.ActionBarItem(
                SupperActivity.createMenuIconSmall(this, R.drawable.ic_add_cross));
        item.setClickable(true);
        List<ActionBarConfig.ActionBarItem> items = new ArrayList<ActionBarConfig.ActionBarItem>();
        items.add(item);
        actionBarConfig.setItems(items);
        return actionBarConfig;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_club_special;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViewPager();
    }

    @Override
    public void onActionBarClick(View view) {
        // The view is not checked, so every click delivered here opens the new-list screen and
        // logs BookList_Found_Click with that same key and this screen's label as the value.
        super.onActionBarClick(view);
        startActivity(SpecialBookNewActivity.createIntent(this));
        HashMap<String, String> map = new HashMap<>();
        map.put("BookList_Found_Click", "我的书单");
        DroidUtil.reportEventWithParams(this, "BookList_Found_Click", map);
    }

    private void initViewPager() {
        // The indicator gets its titles before it is bound to the pager, which then starts on tab
        // 0, the first title.
        List<String> titleList = Arrays.asList("收藏的书单", "发布的书单");
        viewPager.setAdapter(new FragmentSpecialBookListAdapter(getSupportFragmentManager()));
        indicator.setTabTitles(titleList);
        indicator.setViewPager(viewPager, 0);
    }
}
