/*
 * Shows one user's home page: a profile header above a grid of that user's books, under a title
 * bar whose background fades in as the grid scrolls. onCreate reads the user id, sizes the grid
 * and header, and calls loadUserInfo. Its onFinally starts the first book page, so books load
 * after the profile request ends whether or not a profile arrived. Scrolling to the end while idle
 * fetches further pages of 15 through loadBooks, and the shared loading flag allows one request at
 * a time. The header's measured height sets scrollThreshold, which drives both the fade and the
 * occlusion view's height.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.download.CoverLoadTask;

import com.pelverix.R;
import com.pelverix.adapter.PersonHomePageAdapter;
import com.pelverix.listener.RecyclerItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo;
import com.pelverix.task.GetBookListTask;
import com.pelverix.task.GetUserInfoTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BitmapBlur;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.SkinColors;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Personal home page class
 */
public class PersonHomePageActivity extends SupperActivity implements
        View.OnClickListener, RecyclerItemClickListener {
    /**
     * userId comes from the "userID" extra; userIconUrl is kept from the profile so the experience
     * screen can be opened with it.
     */
    private String userId, userIconUrl;

    @InjectView(R.id.act_person_hp_bar_layout)
    RelativeLayout barLayout;
    @InjectView(R.id.person_hp_rv)
    RecyclerView recyclerView;
    @InjectView(R.id.act_person_hp_bg)
    ImageView backgroundImage;
    @InjectView(R.id.act_person_hp_title)
    TextView titleView;
    @InjectView(R.id.act_person_occlusion)
    View occlusionView;
    @InjectView(R.id.act_person_hp_back)
    ImageView backButton;
    @InjectView(R.id.act_person_hp_experience)
    ImageView experienceButton;

    PersonHomePageAdapter adapter;
    /**
     * Static, so it is shared by every instance; onCreate raises it to 4 on tablets and nothing
     * here sets it back to 3.
     */
    private static int spanCount = 3;
    /**
     * currentTitleColor holds the color updateTitleBar last applied. The three theme channels hold
     * the action bar color split apart so the bar can be redrawn with an alpha that depends on
     * scrolling.
     */
    private int whiteColor, themeColor, currentTitleColor, themeRed, themeBlue, themeGreen;
    /**
     * Assigned as a side effect inside onCreate's width calculation and read by initHeaderView to
     * size the divider views, so initHeaderView must run after that assignment.
     */
    private int headerHeight = 0;

    private Bitmap blurredBitmap;
    private LinearLayout headerLayout;
    private TextView nickNameView;
    private ImageView userIconView;
    private ImageView sexIcon;
    private ImageView vipIcon;
    private TextView descView;
    /**
     * The last book page that returned data; handleBooks advances it, and it is reset to 1 before
     * each first-page load.
     */
    private int pageIndex = 1;
    private boolean loading = false;
    /**
     * Running sum of the vertical scroll deltas, i.e. how far the grid has moved from its top.
     */
    private int scrollOffset;
    /**
     * Header height minus 40dp, measured on the header's first pre-draw; it stays 0 until then.
     */
    private int scrollThreshold = 0;

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollOffset += dy;
            int alpha;
            // The scrolled share of the threshold sets the bar's alpha. With a threshold of 400
            // and an offset of 200, fragment is 0.5 and alpha is 127. Past 400 the bar is fully
            // opaque and the title shows in the theme title color.
            float fragment = scrollOffset / (scrollThreshold * 1.0f);
            if (fragment > 1.0f) {
                alpha = 255;
                updateTitleBar(themeColor, true);
            } else {
                alpha = (int) (fragment * 255);
                updateTitleBar(whiteColor, false);
            }
            int color = Color.argb(alpha, themeRed, themeGreen, themeBlue);
            barLayout.setBackgroundColor(color);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            int itemCount = layoutManager.getItemCount();
            // A next page is requested only when scrolling has stopped, the last item is fully in
            // view and no request is running.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && lastCompletelyVisibleItemPosition == (itemCount - 1) && !loading) {
                // A full page holds 15 books, so only a count that is a multiple of 15 asks for
                // more. With 30 books, page pageIndex + 1 is fetched; with 37, the last page was
                // short and nothing is requested. An empty list also passes this test.
                if (adapter.getDataCount() % 15 == 0) {
                    loadBooks(userId, pageIndex + 1, false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DroidUtil.isAtLeastLollipop()) {
            int statusBarHeight = getStatusBarHeight();
            getWindow().setStatusBarColor(DroidUtil.getStatusBarColor(true));
            barLayout.setPadding(0, statusBarHeight, 0, 0);
        }

        userId = getIntent().getStringExtra("userID");
        backButton.setOnClickListener(this);
        experienceButton.setOnClickListener(this);
        if (SupperApplication.isTablet(SupperApplication.getAppContext())) {
            spanCount = 4;
        }
        // headerHeight is assigned inside this expression as 312/1080 of the screen width, then
        // subtracted from the display width. If both widths are 1080, headerHeight is 312 and
        // totalWidth is 768, so with 3 columns itemWidth is 256.
        int totalWidth = DensityUtil.getDisplay(this).getWidth() - (headerHeight = Math.round(SupperApplication.getScreenWidth() * 312 / 1080f)) - 0;
        int itemWidth = (totalWidth - 0 * (spanCount - 1)) / spanCount;
        adapter = new PersonHomePageAdapter(this, itemWidth);
        // Must come after the adapter is created, because the header is added to it, and after
        // headerHeight is assigned above.
        initHeaderView();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,spanCount);
        // Positions the adapter marks as full span, such as the header, take every column; each
        // book cell takes one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter != null && adapter.isFullSpan(position)) {
                    return spanCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(scrollListener);

        // The experience button is shown only when this configuration value is exactly 1.
        if (AppPreferences.getUmengConfig().getA7() == 1) {
            experienceButton.setVisibility(View.VISIBLE);
        } else {
            experienceButton.setVisibility(View.GONE);
        }

        // Without a user id nothing is fetched and initThemeColors is skipped, so the theme color
        // fields keep their default of 0.
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        loadUserInfo();
        initThemeColors();
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    /**
     * Returns at once while a request is running. loading is set in onPreExecute and cleared in
     * onFinally, and the task's own page number is read back through getPageIndex.
     */
    private void loadBooks(String userId, int pageIndex, final boolean showDialog) {
        if (loading) {
            return;
        }
        new GetBookListTask(this, pageIndex, userId) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleBooks((List<Book>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading = true;
                if (showDialog) {
                    showProgressDialog("正在拉取书籍...");
                }
            }

            protected void handleBooks(List<Book> books) throws Exception {
                super.onSuccess(books);
                if (books == null || books.size() == 0) {
                    return;
                }
                // Page 1 replaces the grid and later pages append to it. pageIndex advances only
                // when a page returns books, so after an empty page the next request asks for the
                // same number again.
                if (getPageIndex() == 1) {
                    adapter.clearItems();
                }
                for (Book book : books) {
                    adapter.addItem(book, null);
                }
                PersonHomePageActivity.this.pageIndex = getPageIndex();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showDialog) {
                    closeProgressDialog();
                }
                // Later pages are appended after the earlier ones. For page 3 with 37 books, the 7
                // new items are inserted from data position 30, that is after the header rows.
                int startPosition = (getPageIndex() - 1) * 15;
                if (adapter != null) {
                    int itemCount = adapter.getDataCount();
                    // Page 1 redraws everything because the items were cleared. A later page
                    // reports only the appended range, and reports nothing if it added no items.
                    if (getPageIndex() == 1) {
                        adapter.notifyDataSetChanged();
                    } else if (itemCount > startPosition) {
                        adapter.notifyItemRangeInserted(startPosition + adapter.getHeaderCount(), itemCount - startPosition);
                    }
                }
                // Cleared last, after the adapter has been told about the new items.
                loading = false;
            }
        }.execute();
    }

    /**
     * The profile is fetched first. Its onFinally resets pageIndex and loads page 1 with a
     * progress dialog even when the profile request fails.
     */
    private void loadUserInfo() {
        new GetUserInfoTask(this, userId) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleUserInfo((UserInfo) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在加载...");
            }

            protected void handleUserInfo(UserInfo userInfo) throws Exception {
                super.onSuccess(userInfo);
                // A null profile leaves the header unchanged and userIconUrl unset.
                if (userInfo == null) {
                    return;
                }
                userIconUrl = userInfo.getUserIconURL();
                showUserInfo(userInfo);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                pageIndex = 1;
                loadBooks(userId, pageIndex, true);
            }
        }.execute();
    }

    private void showUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        nickNameView.setText(userInfo.getNickName());
        // An empty intro falls back to a fixed default line.
        if (StringUtil.isEmpty(userInfo.getIntro())) {
            descView.setText("为乐趣而阅");
        } else {
            descView.setText(userInfo.getIntro());
        }
        if (userInfo.isVip()) {
            vipIcon.setImageResource(R.drawable.user_vip_high);
        } else {
            vipIcon.setVisibility(View.GONE);
        }

        // Gender "1" shows the male icon, an empty gender hides the icon, and any other value
        // shows the female icon.
        if ("1".equals(userInfo.getGender())) {
            sexIcon.setImageResource(R.drawable.icon_user_hp_man);
        } else {
            if (StringUtil.isEmpty(userInfo.getGender())) {
                sexIcon.setVisibility(View.GONE);
            } else {
                sexIcon.setImageResource(R.drawable.icon_user_hp_woman);
            }
        }
        String iconUrl = userInfo.getUserIconURL();
        if (StringUtil.isNotEmpty(iconUrl)) {
            loadUserIcon(iconUrl);
        }
    }

    /**
     * The icon's cache file is named from the MD5 of its URL with a "user_" prefix, so the same
     * URL always maps to the same file.
     */
    private void loadUserIcon(String url) {
        String userIconCachePath = Md5Util.toMd5(url);
        String fileName = PathUtil.getCachePath() + "user_"
                + userIconCachePath + ".jpgx";
        new CoverLoadTask(this, url, fileName) {

            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                super.onSuccess(bitmap);
                if (bitmap != null) {
                    // The icon is shown unchanged, and a copy blurred with radius 25 fills the
                    // page background. That copy is kept in blurredBitmap so onDestroy can recycle
                    // it.
                    blurredBitmap = BitmapBlur.blur(PersonHomePageActivity.this, 25.0f, bitmap);
                    userIconView.setImageBitmap(bitmap);
                    backgroundImage.setImageBitmap(blurredBitmap);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // On failure the default avatar replaces any earlier image.
                userIconView.setImageBitmap(null);
                userIconView.setImageResource(R.drawable.ic_user_default);
            }
        }.execute();
    }

    /**
     * Called from onDestroy. The null and isRecycled checks let it run more than once without
     * recycling the bitmap twice.
     */
    private void recycleBlurredBitmap() {
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
        }
        blurredBitmap = null;
    }

    private void initHeaderView() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_person_home_page, null);
        sexIcon = (ImageView) headerView.findViewById(R.id.iv_user_hp_sex);
        descView = (TextView) headerView.findViewById(R.id.tv_person_hp_desc);
        userIconView = (ImageView) headerView.findViewById(R.id.act_person_hp_user_icon);
        vipIcon = (ImageView) headerView.findViewById(R.id.act_person_hp_iv_vip);
        vipIcon.setOnClickListener(this);
        nickNameView = (TextView) headerView.findViewById(R.id.tv_user_hp_nick_name);
        TextView cutLeftView = (TextView) headerView.findViewById(R.id.tv_person_hp_cut_left);
        TextView cutRightView = (TextView) headerView.findViewById(R.id.tv_person_hp_cut_right);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.header_person_hp_root_layout);
        if (DroidUtil.isAtLeastLollipop()) {
            int height = DensityUtil.dip2px(this, 50.0f) + getStatusBarHeight();
            headerLayout.setPadding(0, height, 0, 0);
        }

        // The two divider views are one pixel high and one sixth of headerHeight wide, e.g. 52px
        // when headerHeight is 312.
        int cutWidth = headerHeight / 6;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(cutWidth, 1);
        cutLeftView.setLayoutParams(layoutParams);
        cutRightView.setLayoutParams(layoutParams);
        adapter.addHeaderView(headerView);
        // The listener removes itself, so the threshold is measured only on the first pre-draw.
        // The occlusion view is then given the same height as the threshold.
        headerLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                headerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                scrollThreshold = headerLayout.getHeight() - DensityUtil.dip2px(PersonHomePageActivity.this, 40.0f);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) occlusionView.getLayoutParams();
                layoutParams.height = scrollThreshold;
                occlusionView.setLayoutParams(layoutParams);
                return true;
            }
        });
    }

    @Override
    public void onRecyclerItemClick(View view, int i) {
        if (adapter == null) {
            return;
        }
        // Adapter positions include the header rows, so the header count is subtracted to get the
        // data index; a click on a header is ignored.
        int position = i - adapter.getHeaderCount();
        if (position < 0) {
            return;
        }
        Book book = (Book) adapter.getListItem(position).getData();
        String bookId = book.getBookID();
        String bookTitle = book.getBookTitle();
        if (StringUtil.isEmpty(bookId)) {
            ToastUtil.show(this, "data is error");
            return;
        }
        // The simple class name is passed as the referring source.
        startActivity(BookDetailsActivity.createIntent(this, bookId, bookTitle,
                getClass().getSimpleName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        recycleBlurredBitmap();
    }

    @Override
    protected int getContentView() {
        return R.layout.act_person_hp;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is matched by identity against the three views that registered this
        // listener.
        if (v == backButton) {
            finish();
        }
        if (v == experienceButton) {
            String nickName = nickNameView.getText().toString();
            startActivity(UserExperienceActivityNew.createUserIntent(this, userId, userIconUrl, nickName));
        }
        if (v == vipIcon) {
            startActivity(VIPZoneActivity.newIntent(this));
        }
    }

    /**
     * Splits the action bar background into channels for the scroll listener. themeColor is the
     * title color used once the bar is opaque.
     */
    private void initThemeColors() {
        int color = SkinColors.getActionBarBackground();
        themeColor = SkinColors.getActionBarTitleColor();
        whiteColor = Color.parseColor("#FFFFFF");
        themeRed = Color.red(color);
        themeBlue = Color.blue(color);
        themeGreen = Color.green(color);

    }

    private void updateTitleBar(int color, boolean showTitle) {
        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // Title visibility is updated on every scroll event, but colors and filters are reapplied
        // only when the color changes; currentTitleColor starts at 0.
        if (color == currentTitleColor) {
            return;
        }
        titleView.setTextColor(color);
        backButton.setColorFilter(color);
        experienceButton.setColorFilter(color);
        currentTitleColor = color;
    }
}
