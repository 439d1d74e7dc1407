/*
 * Shows the user's book friends as tabbed pages. BookFriendsFragmentAdapter supplies the pages,
 * SlidingTabLayout draws the tabs, and showUnreadBadge puts a count badge on the second tab. Base
 * page tracking is turned off, and visits are reported through PageTracker per tab, with
 * currentPage as the pageName in getBehaviorExtras. Each tab switch closes the previous tab's
 * visit and opens a new one. onPause closes the visit for whichever tab is current.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageTracker;
import analytics.StatRecord;

import com.pelverix.R;
import com.pelverix.adapter.BookFriendsFragmentAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.widget.tl.MsgView;
import com.pelverix.widget.tl.SlidingTabLayout;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class MyBookFriendsActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_my_friends_bar_back)
    View backView;
    @InjectView(R.id.act_my_friends_bar_mid)
    SlidingTabLayout tabLayout;
    @InjectView(R.id.act_my_friends_bar_add)
    View addView;
    @InjectView(R.id.act_my_friends_pager)
    ViewPager pager;

    /**
     * Titles come from the adapter's static titles, so index i here is tab i in the pager.
     */
    private final String[] pageNames = BookFriendsFragmentAdapter.titles;
    private String currentPage = pageNames[0];

    public static Intent createIntent(Context context) {
        return new Intent(context, MyBookFriendsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backView.setOnClickListener(this);
        addView.setOnClickListener(this);
        pager.setAdapter(new BookFriendsFragmentAdapter(getSupportFragmentManager()));
        tabLayout.setViewPager(pager);

        // The second tab's badge gets the apply-flag background instead of the default style. The
        // null check covers a tab layout that has no badge view there.
        MsgView msgView = tabLayout.getMsgView(1);
        if (msgView != null) {
            msgView.setUseDefaultBgStyle(false);
            msgView.setBackgroundResource(R.drawable.sh_my_book_friend_apply_flag);
        }

        currentPage = pageNames[0];
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                switchPage(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A failure to start tracking is printed and ignored, so it cannot interrupt onResume.
            PageTracker.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the visit for currentPage, which is the tab shown when the activity pauses.
        PageTracker.onPause(this, PageTracker.get_act_sr(null, getBehaviorExtras()));
    }

    private void switchPage(int position) {
        // currentPage is updated before the pause event is sent, so getBehaviorExtras would
        // already name the new tab. That is why the old tab's name comes from buildPageParams
        // instead.
        currentPage = pageNames[position];
        // buildPageParams returns the last tab name that differs from currentPage. With two tabs,
        // that is the tab just left.
        PageTracker.onPause(this, PageTracker.get_act_sr(null, buildPageParams()));
        PageTracker.onResume(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            finish();
        } else if (v == addView) {
            startActivity(AddBookFriendActivity.newIntent(this));
            // The click is stored locally through StatUploader.addToDB with target "加好友_button"
            // and no action params.
            StatUploader.addToDB(buildStatEvent(ActionType.click, null, "加好友_button"));
        }
    }

    /**
     * Shows a badge on the second tab when unreadCount is positive and hides it otherwise. Badge
     * width grows with the text: 14dp for 1 to 9, 17dp for 10 to 99, and 20dp above 99, shown as
     * "99+"; for example, 150 becomes "99+" at 20dp. Height stays 14dp, with fixed 78dp left and
     * 9dp top margins. The layout params are cast to RelativeLayout.LayoutParams, so the badge
     * must sit in a RelativeLayout.
     */
    public void showUnreadBadge(int unreadCount) {
        if (unreadCount > 0) {
            MsgView msgView = tabLayout.getMsgView(1);
            if (msgView != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) msgView.getLayoutParams();

                String v;
                int w;
                if (unreadCount > 99) {
                    v = "99+";
                    w = DensityUtil.dip2px(this, 20);
                } else if (unreadCount > 9) {
                    v = String.valueOf(unreadCount);
                    w = DensityUtil.dip2px(this, 17);
                } else {
                    v = String.valueOf(unreadCount);
                    w = DensityUtil.dip2px(this, 14);
                }

                lp.width = w;
                lp.height = DensityUtil.dip2px(this, 14);
                lp.setMargins(DensityUtil.dip2px(this, 78), DensityUtil.dip2px(this, 9), 0, 0);
                msgView.setLayoutParams(lp);
                msgView.setPadding(0, 0, 0, DensityUtil.dip2px(this, 2));
                msgView.setText(v);
                msgView.setVisibility(View.VISIBLE);
            }
        } else {
            tabLayout.hideMsg(1);
        }
    }

    /**
     * Builds a record for page "我的书友", with this activity's page key as parent and the current tab
     * as page param. A non-null actionParams is serialised with the shared Gson; null leaves the
     * action params unset.
     */
    protected StatRecord buildStatEvent(ActionType type, Object actionParams, String taget) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage("我的书友");
        record.setParentPage(this.getPageKey());
        record.addParamForPage(getBehaviorExtras());
        record.setAction(type.name());
        if (actionParams != null) {
            record.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        record.setTarget(taget);
        return record;
    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageName", currentPage);
        return params;
    }

    /**
     * Returns the last name in pageNames that differs from currentPage, or null when every name
     * equals it.
     */
    private Map<String, Object> buildPageParams() {
        Map<String, Object> params = new HashMap<>();
        String from = null;
        for (String f : pageNames) {
            if (!f.equals(currentPage)) {
                from = f;
            }
        }
        params.put("pageName", from);
        return params;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_my_book_friends;
    }

    // 由ViewPage代替统计
    @Override
    protected boolean isPageTrackingEnabled() {
        return false;
    }


}
