/*
 * Shows a message center with a notice tab and, when IM is enabled, a private letter tab, paged by
 * a ViewPager tied to a SlidingTabLayout. msgVisibility maps each tab position to whether the
 * clear button shows, and both tab taps and page swipes read it. The unread badge on tab 1
 * refreshes on resume and on each message-count event. The clear button sends WHAT_CLEAR_MSG to
 * the fragment class matching the current tab. The getters hand out the live clear view,
 * visibility map and tab layout, so other code can change them.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.adapter.MessageCenterAdapter_VP;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.NoticeFragment;
import com.pelverix.fragment.PrivateLetterFragment;
import com.pelverix.im.IMHelper;
import com.pelverix.model.FeatureFlags;
import com.pelverix.service.SettingService;
import com.pelverix.widget.tl.SlidingTabLayout;
import com.pelverix.widget.tl.SlidingTabListener;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

public class MessageCenterActivity extends SupperActivity implements View.OnClickListener{


    public static Intent createIntent(Context context) {
        return new Intent(context, MessageCenterActivity.class);
    }

    @InjectView(R.id.act_msg_center_tab_layout)
    SlidingTabLayout tabLayout;

    @InjectView(R.id.act_msg_center_viewPager)
    ViewPager viewPager;


    @InjectView(R.id.act_msg_center_back_iv)
    ImageView backView;

    @InjectView(R.id.act_msg_center_clear_tv)
    TextView clearView;

    private MessageCenterAdapter_VP pagerAdapter ;

    /**
     * Updates the clear button when a tab is tapped, from that tab's entry in msgVisibility.
     */
    private SlidingTabListener tabListener=new SlidingTabListener() {
        @Override
        public void onTabSelect(int position) {
            // SparseBooleanArray returns false for a position never set, which hides the button.
            boolean visibility=msgVisibility.get(position);
            clearView.setVisibility(visibility?View.VISIBLE:View.GONE);
        }

        @Override
        public void onTabReselect(int position) {

        }

        @Override
        public void onTabScrolled(SlidingTabLayout layout, int fromPos, int toPos, int positionOffset, int positionOffsetPixels) {

        }
    };

    /**
     * Applies the same visibility rule when the page changes by swipe.
     */
    private ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
             boolean visibility=msgVisibility.get(position);
             clearView.setVisibility(visibility?View.VISIBLE:View.GONE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Declared after the listeners, but they read it only when called, after construction.
     */
    private SparseBooleanArray msgVisibility=new SparseBooleanArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The visibility map and tab listener are set before the pager is attached.
        initListeners();
        initPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMsgBadge();
    }

    private void initListeners() {
        // Both positions start with the clear button shown.
        msgVisibility.put(0,true);
        msgVisibility.put(1,true);
        backView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        tabLayout.setOnTabSelectListener(tabListener);
    }

    private void initPager() {
        // With IM off there is only one tab, so position 1 does not exist. refreshMsgBadge and
        // openMessageList check the same flag before using tab 1.
        List<String> headers= FeatureFlags.im_is_opened()?
                Arrays.asList("通知","私信"):Arrays.asList("通知");
        pagerAdapter=new MessageCenterAdapter_VP(getSupportFragmentManager(),headers);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setViewPager(viewPager);
    }

    private void refreshMsgBadge(){
        if(!FeatureFlags.im_is_opened()){
            return;
        }
        int count= IMHelper.getInstance().getUnreadCount();
        // A nonzero count shows it as a badge on tab 1, with no stroke; a count of 0 hides the
        // badge.
        if(count!=0){
            tabLayout.showMsg(1,count);
            tabLayout.setMsgMargin(1,0,10);
            tabLayout.getMsgView(1).setStrokeWidth(0);
            tabLayout.getMsgView(1).setBackgroundColor(0xFFEF7555);
        }else{
            tabLayout.hideMsg(1);
        }
    }

    @Override
    public void executeEvent(AppEvent ev) {
        super.executeEvent(ev);
        // The refresh touches views, so it is posted through postRunOnUi instead of run inside
        // this call.
        if(ev.getWhat()== SettingService.WHAT_MSG_COUNT_CHANGED){
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    refreshMsgBadge();
                }
            });
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_msg_center;
    }

    @Override
    public void onClick(View v) {
         if(v==backView){
             this.finish();
         }else if(v==clearView){
             openMessageList();
         }
    }

    private void openMessageList(){
        // With IM off the notice fragment is always the target. With IM on, tab 0 targets notices
        // and any other tab targets private letters.
        Class cls=NoticeFragment.class;
        if(!FeatureFlags.im_is_opened()){
            cls=NoticeFragment.class;
        }else{
            int tabIndex=tabLayout.getCurrentTab();
            if(tabIndex==0){
                cls=NoticeFragment.class;
            }else{
                cls=PrivateLetterFragment.class;
            }
        }
        // The event is addressed to findLocation(cls), the location of the chosen fragment class.
        sendEvent(new AppEvent(findLocation(cls),SettingService.WHAT_CLEAR_MSG));
    }

    /**
     * Returns the live view, map and layout, so changes made through them show on this screen.
     */
    public TextView getClearView() {
        return clearView;
    }

    public SparseBooleanArray getMsgVisibility() {
        return msgVisibility;
    }

    public SlidingTabLayout getTabLayout() {
        return tabLayout;
    }


}
