/*
 * Keeps a row of tabs in step with a ViewPager: setViewPager registers this view as page-change
 * listener and builds one equal-width tab per page from the adapter's titles. Page scrolls slide
 * the indicator between the current and next tab, page selection recolours titles and centres the
 * tab, and tab clicks select the page or report a reselect to the SlidingTabListener. Each tab is
 * a RelativeLayout whose child 0 is the title and child 1 a hidden MsgView badge, and the badge
 * methods depend on that order. currentTab is shared by clicks, scrolling, selection and drawing.
 */
package com.pelverix.widget.tl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Tab strip of a ViewPager: one title a page, an indicator under the current one and an unread
 * badge (MsgView) on each tab. Child 0 is the LinearLayout of the tab views.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private SlidingTabListener listener;
    private int currentTab;
    private float currentOffset;
    private int indicatorColor = 0xFFEF7555;
    private int textSelectColor = 0xFF333333;
    private int textUnselectColor = 0xFF999999;
    /**
     * Cached once to turn the dp sizes used throughout into pixels.
     */
    private final float density;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; this lets the indicator be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        // This goes through the addView override, which accepts it only because the child is
        // tabsContainer.
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Children that a layout file gives are dropped: child 0 stays the tab strip.
        if (child == tabsContainer) {
            super.addView(child, params);
        }
    }

    public void setViewPager(ViewPager vp) {
        // The tabs are built from the pager's adapter straight away, so both must exist.
        if (vp == null || vp.getAdapter() == null) {
            throw new IllegalStateException("ViewPager or its adapter can not be null");
        }
        this.viewPager = vp;
        // Removing first keeps this view from being registered twice when the same pager is set
        // again.
        vp.removeOnPageChangeListener(this);
        vp.addOnPageChangeListener(this);
        currentTab = vp.getCurrentItem();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Every tab is rebuilt, so badges and their margins must be shown again afterwards; needs
        // setViewPager first because it reads the pager's adapter.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            // Width 0 with weight 1 gives each tab an equal share of the strip, which fillViewport
            // stretches to at least this view's width.
            tabsContainer.addView(createTab(i, title == null ? "" : title),
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateTabStyles();
    }

    private View createTab(final int position, CharSequence title) {
        RelativeLayout tab = new RelativeLayout(getContext());
        int h = (int) (44 * density);
        tab.setMinimumHeight(h);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h);
        tlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The fixed id lets updateTabStyles find the title, while getMsgView and setMsgMargin rely
        // on child positions instead.
        titleView.setId(android.R.id.text1);
        tab.addView(titleView, tlp);
        MsgView msgView = new MsgView(getContext());
        msgView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tab.addView(msgView, mlp);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab already current leaves the pager alone and only reports a
                // reselect.
                if (currentTab != position) {
                    setCurrentTab(position);
                    if (listener != null) {
                        listener.onTabSelect(position);
                    }
                } else if (listener != null) {
                    listener.onTabReselect(position);
                }
            }
        });
        return tab;
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView title = (TextView) tabsContainer.getChildAt(i).findViewById(android.R.id.text1);
            title.setTextColor(i == currentTab ? textSelectColor : textUnselectColor);
        }
        invalidate();
    }

    public void setOnTabSelectListener(SlidingTabListener listener) {
        this.listener = listener;
    }

    public int getTabCount() {
        return tabsContainer.getChildCount();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Moving the pager also calls onPageSelected back when the page changes, which sets currentTab
     * again and scrolls the strip to the tab.
     */
    public void setCurrentTab(int index) {
        currentTab = index;
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
        updateTabStyles();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setTextSelectColor(int color) {
        textSelectColor = color;
        updateTabStyles();
    }

    public void setTextUnselectColor(int color) {
        textUnselectColor = color;
        updateTabStyles();
    }

    /**
     * The badge of tab position, or null when there is no such tab.
     */
    public MsgView getMsgView(int position) {
        if (position < 0 || position >= getTabCount()) {
            return null;
        }
        return (MsgView) ((ViewGroup) tabsContainer.getChildAt(position)).getChildAt(1);
    }

    /**
     * Shows num on the tab's badge; 0 or less shows a dot.
     */
    public void showMsg(int position, int num) {
        MsgView msgView = getMsgView(position);
        if (msgView == null) {
            return;
        }
        // Counts over 99 show "99+"; zero or less shows an empty dot.
        msgView.setText(num > 0 ? (num > 99 ? "99+" : String.valueOf(num)) : "");
        // A count badge is 16 dp high and a dot 8 dp; counts over 9 wrap their text with 4 dp side
        // padding instead of keeping a square size.
        int size = (int) ((num > 0 ? 16 : 8) * density);
        ViewGroup.LayoutParams lp = msgView.getLayoutParams();
        lp.height = size;
        lp.width = num > 9 ? LayoutParams.WRAP_CONTENT : size;
        msgView.setMinWidth(size);
        msgView.setPadding(num > 9 ? (int) (4 * density) : 0, 0, num > 9 ? (int) (4 * density) : 0, 0);
        msgView.setLayoutParams(lp);
        msgView.setVisibility(View.VISIBLE);
        // Each showMsg puts the badge back at the default spot, replacing an earlier custom
        // margin.
        setMsgMargin(position, 0, 0);
    }

    public void hideMsg(int position) {
        MsgView msgView = getMsgView(position);
        if (msgView != null) {
            msgView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the badge leftPadding dp after the end of the tab's title and bottomPadding dp above
     * the title's middle.
     */
    public void setMsgMargin(int position, final float leftPadding, final float bottomPadding) {
        final MsgView msgView = getMsgView(position);
        if (msgView == null) {
            return;
        }
        final ViewGroup tab = (ViewGroup) tabsContainer.getChildAt(position);
        // Posted so it runs after layout, when the tab's size and the title's text are in place.
        tab.post(new Runnable() {
            @Override
            public void run() {
                TextView title = (TextView) tab.getChildAt(0);
                float textWidth = title.getPaint().measureText(title.getText().toString());
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) msgView.getLayoutParams();
                // (tab width + text width) / 2 is the right edge of the centred title: a 200 px
                // tab with 80 px of text puts the badge at 140 px plus leftPadding.
                lp.leftMargin = (int) ((tab.getWidth() + textWidth) / 2 + leftPadding * density);
                // The badge's bottom sits bottomPadding above the tab's middle, clamped so it
                // never leaves the top: tab height 88, badge 32, padding 0 gives 12.
                lp.topMargin = (int) Math.max(0, tab.getHeight() / 2 - bottomPadding * density - lp.height);
                msgView.setLayoutParams(lp);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before tabs exist or while currentTab lies past them.
        if (getTabCount() == 0 || currentTab >= getTabCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentTab);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between pages the edges move toward the next tab in proportion to the offset, so 0.5
        // puts the indicator halfway.
        if (currentOffset > 0 && currentTab < getTabCount() - 1) {
            View next = tabsContainer.getChildAt(currentTab + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        // The indicator covers the middle third of the interpolated width, 2 dp tall at the bottom
        // edge.
        float w = (right - left) / 3;
        indicatorPaint.setColor(indicatorColor);
        canvas.drawRect(left + w, getHeight() - 2 * density, right - w, getHeight(), indicatorPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ViewPager reports the left page of the two in view, so currentTab follows that page
        // while scrolling.
        currentTab = position;
        currentOffset = positionOffset;
        invalidate();
        if (listener != null) {
            // The offset is passed as an integer percent: 0.37 becomes 37.
            listener.onTabScrolled(this, position, getScrollX(), (int) (positionOffset * 100), positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        currentOffset = 0;
        updateTabStyles();
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the selected tab sits in the middle; HorizontalScrollView clamps the
            // target at its ends.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
