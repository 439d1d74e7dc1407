/*
 * Screen for a book's club posts, run in one of two modes chosen by the intent action. The "seek"
 * action gives Newest/Hottest tabs and a bottom button that opens the seek-book publishing screen.
 * Any other action gives Hot/All tabs, a bottom button that opens the comment editor and, for a
 * non-cartoon book, a share icon in the action bar. onActionBarCreate copies the book id, title
 * and cover URL out of the intent. onCreate builds the tabs, wires the bottom button and starts a
 * cover download that later becomes the share image; event 101 refreshes every tab page, and
 * onDestroy recycles the cover bitmap.
 */
package com.pelverix.activity;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.StringUtil;

import loader.BookClubLocalLoaderFactory;
import loader.BookClubRemoteLoaderFactory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.download.CoverLoadTask;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.adapter.FragmentBookClubSpecialAdapterNew;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookClubCommentFragment;
import com.pelverix.model.BookSummary2;
import com.pelverix.util.PathUtil;
import com.pelverix.widget.ViewPagerIndicator;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 书虫精选界面
 */

public class BookClubSpecialActivity extends SupperActivity {

    /**
     * Tab pages. initTabs sets the adapter, and executeEvent reads it back to refresh every
     * page.
     */
    @InjectView(R.id.act_book_club_special_viewPager)
    ViewPager viewPager;

    /**
     * Tab strip bound to viewPager in initTabs and started on the first tab; its titles come from
     * the same mode check that picks the tab types.
     */
    @InjectView(R.id.act_act_book_club_special_indicator)
    ViewPagerIndicator indicator;


    /**
     * 写评论界面
     */
    @InjectView(R.id.act_book_club_special_bottom_layout)
    View bottomLayout;


    @InjectView(R.id.act_book_club_special_llLayout)
    TextView actionText;// 底部文字

    /**
     * Created in onCreate and reused by every action-bar click to fill and show the share dialog.
     */
    private ShareHelper shareHelper;

    /**
     * 生成搜书的Intent
     */
    public static Intent createSeekIntent(Context context, String title) {
        // The "seek" action is what isSeekMode, onActionBarCreate and initTabs test; the title
        // extra becomes the action-bar title, and no book id is carried.
        Intent intent = new Intent(context, BookClubSpecialActivity.class);
        intent.setAction("seek");
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * 生成写评论页面的Intent
     */
    public static Intent createCommentIntent(Context context, BookSummary2 bs, boolean isC) {
        // The "comment" action makes onActionBarCreate read id, title and cover URL from the
        // serialized BookSummary2; passing true for isC hides the share icon.
        Intent intent = new Intent(context, BookClubSpecialActivity.class);
        intent.setAction("comment");
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", bs);
        bundle.putBoolean("isCartoon", isC);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 是否是搜书界面？
     */
    public boolean isSeekMode() {
        // Read from the launching intent on every call, so the mode stays fixed for the life of
        // the activity.
        return "seek".equals(getIntent().getAction());
    }

    private String bookId;
    private String bookTitle;
    private String bookCoverUrl;

    /**
     * 获取书本ID
     */
    public String getBookId() {
        // Empty ids are reported as null, so callers need only a null check; in seek mode this
        // yields null because bookId is set to null there.
        return StringUtil.isEmpty(bookId) ? null : bookId;
    }

    /**
     * 获取书本名
     */
    public String getBookTitle() {
        return StringUtil.isEmpty(bookTitle) ? null : bookTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bottom button is shown in both modes; only its label and the screen it opens differ.
        bottomLayout.setVisibility(View.VISIBLE);

        initTabs();

        if (isSeekMode()) {
            actionText.setText("发布书荒");
        } else {
            actionText.setText("发表评论");
        }
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Temporary or absent users are sent to login and do not reach either posting
                // screen.
                if (isTempUserOrNull()) {
                    startActivity(LoginActivityNew.createLoginIntent(BookClubSpecialActivity.this));
                    return;
                }
                if (isSeekMode()) {
                    startActivity(BookClubIssuedSeekBookActivity.createIntent(BookClubSpecialActivity.this));
                } else {
                    // The raw fields are passed rather than getBookId/getBookTitle, so an empty
                    // string is forwarded as-is instead of as null.
                    startActivity(CommentsAddActivity.newIntent(BookClubSpecialActivity.this, bookId, bookTitle));
                }
            }
        });

        if (shareHelper == null) {
            shareHelper = new ShareHelper(this);
        }

        // bookId and bookCoverUrl are only assigned in onActionBarCreate. If they are still empty
        // here, loadCover skips the cover download.
        loadCover();

    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig config = null;

        boolean isC = false;

        // The cartoon flag is read only for the comment action; for seek or any other action isC
        // stays false.
        if ("comment".equals(getIntent().getAction())) {
            BookSummary2 bs = (BookSummary2) getIntent().getSerializableExtra("data");
            isC = getIntent().getBooleanExtra("isCartoon", false);
            bookId = bs.getBookId();
            bookTitle = bs.getBookTitle();
            bookCoverUrl = bs.getBookCoverURL();
        } else if ("seek".equals(getIntent().getAction())) {
            bookId = null;
            bookTitle = getIntent().getStringExtra("title");
        }

        // The title is null when the action is neither "comment" nor "seek".
        config = new ActionBarConfig(bookTitle);
        // The share icon appears outside seek mode only for non-cartoon books; for example,
        // createCommentIntent(ctx, bs, true) gives a title bar without it.
        if (!isSeekMode() && !isC) {
            ArrayList<ActionBarConfig.ActionBarItem> items = new ArrayList<ActionBarConfig.ActionBarItem>();
            ActionBarConfig.ActionBarItem item = new ActionBarConfig.ActionBarItem(createShareIcon());
            item.setClickable(true);
            items.add(item);
            config.setItems(items);
        }

        return config;
    }

    private Bitmap coverBitmap;

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);

        // When no downloaded cover exists, the app icon is used as the share image. It is kept in
        // coverBitmap, so later clicks reuse it and onDestroy recycles it.
        if (coverBitmap == null) {
            Bitmap tsp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_shuxiang);
            coverBitmap = BitmapUtils.compressImage(tsp, 32);
        }

        String shareTitle = shareHelper.buildShareText(this.bookTitle);
        String shareUrl = ShareHelper.buildBookDetailUrl(bookId);
        shareHelper.setShareContentWithBitmap(shareTitle, shareUrl, coverBitmap);
        shareHelper.setBookId(bookId);
        shareHelper.showShareDialog();
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event == null) {
            return;
        }
        // Event code 101 makes every page fragment the adapter holds run its top refresh; the work
        // goes through postRunOnUi so the fragments are updated on the UI thread.
        if (event.getWhat() == 101) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    // Each step is null-checked, so an event that arrives before initTabs set the
                    // adapter, or finds an empty fragment list, does nothing.
                    if (viewPager != null) {
                        PagerAdapter adapter = viewPager.getAdapter();
                        if (adapter != null) {
                            if (adapter instanceof FragmentBookClubSpecialAdapterNew) {
                                List<BookClubCommentFragment> fragmentList = ((FragmentBookClubSpecialAdapterNew) adapter).getFragmentList();
                                if (fragmentList != null && fragmentList.size() > 0) {
                                    for (BookClubCommentFragment bcf : fragmentList) {
                                        bcf.onTopRefresh();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleCover();
    }

    /**
     * 资源清理
     */
    private void recycleCover() {
        // The isRecycled check avoids recycling the same bitmap twice; clearing the field makes
        // onActionBarClick rebuild a fallback if it is called later.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
        }
        coverBitmap = null;
    }

    /**
     * 初始化标签页
     */
    private void initTabs() {

        List<String> titles = null;
        int[] tabTypes = null;

        // Titles and loader types are paired by index: seek uses BookClubLocalLoaderFactory
        // New/Hot, every other action uses BookClubRemoteLoaderFactory Hot/All.
        if ("seek".equals(getIntent().getAction())) {
            titles = Arrays.asList(new String[]{"最新", "最热"});
            tabTypes = new int[]{BookClubLocalLoaderFactory.New.getType(), BookClubLocalLoaderFactory.Hot.getType()};
        } else {
            titles = Arrays.asList(new String[]{"热门", "全部"});
            tabTypes = new int[]{BookClubRemoteLoaderFactory.Hot.getType(), BookClubRemoteLoaderFactory.All.getType()};
        }

        // The adapter gets only the tab types and the indicator gets only the titles, so the two
        // lists must keep the same length and order.
        viewPager.setAdapter(new FragmentBookClubSpecialAdapterNew(this.getSupportFragmentManager(), tabTypes));
        indicator.setTabTitles(titles);
        indicator.setViewPager(viewPager, 0);

    }

    private void loadCover() {
        // Both a book id (used for the cache path) and a cover URL are needed; in seek mode bookId
        // is null, so nothing is fetched.
        if (StringUtil.isEmpty(bookId) || StringUtil.isEmpty(bookCoverUrl)) {
            return;
        }

        // Requested image width is 120dp converted to pixels for this device's density.
        int s = DensityUtil.dip2px(this, 120.0F);
        final String path = PathUtil.getCoverCachePath(bookId);
        CoverLoadTask clt = new CoverLoadTask(this, bookCoverUrl, path) {
            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                // On success the compressed copy replaces coverBitmap, so later share clicks use
                // the book cover instead of the app icon.
                coverBitmap = BitmapUtils.compressImage(bitmap, 32);
            }
        };
        clt.setImageWidth(s);
        clt.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results are handed to the Umeng share API so share flows started from the
        // dialog receive their results.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_club_special;
    }

}
