package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.core.sdk.core.AppEvent;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.cartoon.CartoonLayoutManager;
import com.pelverix.cartoon.CartoonRecyclerAdapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.signlebuy.BuyViewClickListener;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.fragment.CartoonMenuFragment;
import com.pelverix.model.BatchBuyItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CartoonPage;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.ChapterUpdateTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ToastUtil;

import java.util.List;

import app.exception.AutoBuyException;
import app.exception.ParseException;
import app.reader.ChapterLoader;
import roboguice.inject.InjectView;

/**
 * 漫画阅读: the pages of a comic chapter as images in a list, vertical in portrait and paged
 * sideways in landscape, with the chapter menu in a drawer; scrolled past its end, the next chapter.
 * The place is saved on pause. A priced chapter that the download path doesn't buy by itself shows
 * its buy widget in place of the pages.
 */
public class CartoonReadingActivity extends SupperActivity implements BuyViewClickListener {

    /** the request of 批量下载, opened from a buy widget */
    private static final int BATCH_DOWNLOAD = 41393;
    /** a reader is open; page holders size themselves for it */
    private static volatile boolean opened;
    /** 竖屏 */
    private static volatile boolean vertical = true;

    @InjectView(R.id.act_cartoon_reading_drawer)
    DrawerLayout drawer;
    @InjectView(R.id.act_cartoon_reading_recycler)
    RecyclerView recyclerView;
    @Inject
    ReadRecordDao readRecordDao;

    private Book book;
    private ReadRecord readRecord;
    private ChapterLoader chapterLoader;
    private CartoonRecyclerAdapter adapter;
    private CartoonLayoutManager layoutManager;
    private CartoonMenuFragment menu;

    /**
     * @param chapterIndex the chapter to start at; below 0 keeps the saved place
     */
    public static Intent createIntent(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, CartoonReadingActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("chapterIndex", chapterIndex);
        return intent;
    }

    public static boolean checkSelfValid() {
        return opened;
    }

    public static boolean isVertical() {
        return vertical;
    }

    public Book getBook() {
        return book;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_cartoon_reading;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        if (book == null) {
            finish();
            return;
        }
        opened = true;
        vertical = AppPreferences.getCartoonScreenOrientation();
        setRequestedOrientation(vertical ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        layoutManager = new CartoonLayoutManager(this, vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // in landscape a fling turns to the page that the layout manager works out, which sets its scroller's speed
        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                if (vertical) {
                    return false;
                }
                recyclerView.smoothScrollToPosition(layoutManager.calculateTargetPosition(velocityX, velocityY));
                return true;
            }
        });
        adapter = new CartoonRecyclerAdapter(this, book.getBookID());
        recyclerView.setAdapter(adapter);
        // as the H5 reader's loadNextChapter: scrolled on past a chapter's last page, the next chapter opens
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int last = adapter.getItemCount() - 1;
                if (dx + dy > 0 && !view.canScrollVertically(1) && !view.canScrollHorizontally(1) && last >= 0
                        && adapter.getItem(last).getData() instanceof CartoonPage) {
                    int index = ((CartoonPage) adapter.getItem(last).getData()).getChapterIndex();
                    if (!chapterLoader.isLastChapter(index)) {
                        onError2(chapterLoader.getChapter(index + 1).getId());
                    }
                }
            }
        });

        menu = new CartoonMenuFragment();
        menu.setHideBuyBar(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.act_cartoon_reading_menu, menu).commitAllowingStateLoss();
        // as the H5 reader does, the opened menu marks the chapter shown
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                menu.selectChapter(readRecord.getChapterIndex());
                // its rows bound again, as the menu's onResume does: a chapter bought here since shows no money flag
                ((ListView) drawerView.findViewById(R.id.cartoon_reading_menu_catalog_list)).invalidateViews();
            }
        });

        loadReadRecord();
        int chapterIndex = getIntent().getIntExtra("chapterIndex", -1);
        if (chapterIndex >= 0 && chapterIndex != readRecord.getChapterIndex()) {
            readRecord.setChapterIndex(chapterIndex);
            readRecord.setPageIndex(0);
        }
        chapterLoader = new ChapterLoader(readRecord, book, readRecordDao);
        if (!BookShelfFragment.needsChapterUpdate(book)) {
            loadChapter(null);
            return;
        }
        // as the text reader does: the chapters that the shelf marks as new are taken down first
        new ChapterUpdateTask(this, book, BookShelfFragment.getChapterUpdateDate(book.getBookID())) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadChapter(null);
                BookShelfFragment.sendRefreshEvent();
                // the menu made meanwhile listed the kept chapters: made again, it lists the new ones
                if (!isFinishing()) {
                    menu = new CartoonMenuFragment();
                    menu.setHideBuyBar(true);
                    getSupportFragmentManager().beginTransaction().replace(R.id.act_cartoon_reading_menu, menu).commitNowAllowingStateLoss();
                    menu.setBookInfo(book);
                }
            }
        }.execute();
    }

    /**
     * The menu shows the book once its view is made, which is after onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (menu != null) {
            menu.setBookInfo(book);
        }
    }

    private void loadReadRecord() {
        try {
            readRecord = readRecordDao.getReadRecord(book.getBookID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (readRecord == null) {
            readRecord = new ReadRecord();
            readRecord.setBookId(book.getBookID());
            readRecord.setChapterIndex(0);
            readRecord.setPageIndex(0);
        }
    }

    /**
     * Loads the chapter list and then the pages of chapterId, or of the saved chapter when null.
     */
    private void loadChapter(final String chapterId) {
        // the chapter shown, which stays the reader's when the one asked for fails to load
        final int shownIndex = readRecord.getChapterIndex();
        new BaseRoboAsyncTask<List<CartoonPage>>(this) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("加载中...");
            }

            @Override
            protected List<CartoonPage> run() throws Exception {
                chapterLoader.setStartChapterId(chapterId);
                chapterLoader.load();
                List<BookChapter> chapters = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(book.getBookID());
                int index = Math.max(0, Math.min(readRecord.getChapterIndex(), chapters.size() - 1));
                return chapterLoader.loadChapterContent(chapters.get(index).getId());
            }

            @Override
            protected void onSuccess(List<CartoonPage> pages) throws Exception {
                super.onSuccess(pages);
                showPages(pages);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // auto-buy off, too few coins or no user: the chapter's buy widget, as the text
                // reader opens its buy screen
                if (e instanceof AutoBuyException) {
                    adapter.clear();
                    adapter.addItem(((AutoBuyException) e).getChapter());
                    adapter.notifyDataSetChanged();
                    return;
                }
                super.onException(e);
                readRecord.setChapterIndex(shownIndex);
                ToastUtil.show(getContext(), "加载失败，请重试");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }

    private void showPages(List<CartoonPage> pages) {
        adapter.clear();
        if (pages != null) {
            for (CartoonPage page : pages) {
                adapter.addItem(page);
            }
        }
        adapter.notifyDataSetChanged();
        // the saved page, else the chapter's first: a chapter picked in the menu starts at its top
        int page = readRecord.getPageIndex();
        recyclerView.scrollToPosition(page > 0 && page < adapter.getItemCount() ? page : 0);
    }

    /**
     * Opens the chapter that the menu picked.
     */
    public void onError2(String chapterId) {
        readRecord.setPageIndex(0);
        loadChapter(chapterId);
    }

    /** As the H5 comic reader, the reader keeps the orientation that onCreate asks for. */
    @Override
    protected boolean isPortraitLocked() {
        return false;
    }

    public void closeDrawer() {
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * As the H5 reader does, Back with the menu open closes the menu instead of leaving the reader.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && drawer.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readRecord == null || layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first >= 0 && first < adapter.getItemCount() && adapter.getItem(first).getData() instanceof CartoonPage) {
            CartoonPage page = (CartoonPage) adapter.getItem(first).getData();
            readRecord.setPageIndex(page.getPageIndex());
            // with the share of the book read, which the shelf shows
            chapterLoader.saveReadProgress(page, readRecord.getShowableIndex(), true);
            return;
        }
        try {
            readRecordDao.saveReadRecord(readRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The widget's buy: the chapter is bought and its pages shown; too few coins open the recharge
     * screen.
     */
    @Override
    public void onBuyClick(View v, final BookChapter chapterInfo, Bundle bundle) {
        new BuyChapterTask(this, book, chapterInfo.getId()) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                BookReadingActivityNew.markBought(chapterInfo.getId());
                ToastUtil.show(getContext(), "购买成功!");
                loadChapter(chapterInfo.getId());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof ParseException) {
                    startActivity(R1Activity.createIntent(CartoonReadingActivity.this, CartoonReadingActivity.class.getName()));
                    return;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * As the text reader does after a recharge paid: the balance synced, the chapter waiting at its
     * buy widget loads again, and is bought when auto-buy is on.
     */
    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        final UserInfo2 user = AppPreferences.getUserInfo();
        if (event.getWhat() == SettingService.WHAT_RECHARGE_SUCCESS && user != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter.getItemCount() != 1 || !(adapter.getItem(0).getData() instanceof BookChapter)) {
                        return;
                    }
                    final String chapterId = ((BookChapter) adapter.getItem(0).getData()).getId();
                    new SyncUserGoldTask(CartoonReadingActivity.this, user.getUserID(), CartoonReadingActivity.class.getSimpleName()) {
                        @Override
                        protected void onFinally() throws RuntimeException {
                            super.onFinally();
                            loadChapter(chapterId);
                        }
                    }.execute();
                }
            });
        }
    }

    @Override
    public void onAutoBuyChanged(boolean isChecked) {
        PathUtil.setOnLineAutoBuyFlag(book.getBookID(), isChecked);
    }

    /**
     * 开通VIP免费阅读
     */
    @Override
    public void onBatchBuy(BookChapter chapterInfo) {
        startActivity(OpenVipActivity.createChapterSingleBuyIntent(this, chapterLoader.getChapterIndex(chapterInfo), "单章购买"));
    }

    @Override
    public void onBatchDownload(BookChapter chapterInfo) {
        startActivityForResult(BatchDownloadActivity.newIntentByChapterId(this, book, chapterInfo.getId()), BATCH_DOWNLOAD);
    }

    /**
     * As the batch screen asks when its chapters are bought or queued (定位到正在缓存的章节), the reader
     * opens the chapter that it hands back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BATCH_DOWNLOAD && resultCode == RESULT_OK && data != null) {
            // by its place: a reader made again on the way back has no chapter list yet
            readRecord.setChapterIndex(data.getIntExtra("start_chapter_id_index", 0));
            onError2(null);
        }
    }

    // the comic's buy widget makes none of these calls
    @Override
    public void onItemClick2(View v, BatchBuyItem batchBuyItem) {
    }

    @Override
    public void onBatchClick(View v, BookChapter chapterInfo, Bundle bundle) {
    }

    @Override
    public void onCoinCountChanged(int goldCount) {
    }

    @Override
    public void onFreeReadClick(BookChapter chapterInfo) {
    }

    @Override
    public void onRechargeClick(int rowType) {
    }

    @Override
    protected void onDestroy() {
        opened = false;
        if (adapter != null) {
            adapter.destroy();
        }
        // as the H5 reader does, the shelf reloads the saved places
        if (book != null) {
            BookShelfFragment.sendOpenBookEvent(book.getBookID(), getIntent().getIntExtra("book_index", -1), this);
        }
        super.onDestroy();
    }
}
