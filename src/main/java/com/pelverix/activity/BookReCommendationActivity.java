/*
 * Shows a recommendation screen for the Book passed in the "data" extra. The header shows the
 * book's completion status, a return-to-shelf link and, for feed-able books, a feed-pool button.
 * The list below is filled page by page by FetchPageTask into BookRecommendationAdapter as
 * ListItemModel rows whose view type decides both layout and click handling. The fields loading,
 * page and endReached gate paging across onCreate, onTopRefresh and onBottomRefresh. Scroll
 * callbacks report exposure statistics, made unique through the layoutTags, reportedFlows and
 * reportedBooks maps. Feed-pool state is read by LoadBookTask2 and written by
 * UpdateFeedChaptersTask, and the feedPool field holds it in between.
 */
package com.pelverix.activity;

import listener.ViewGroupScrollListener;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ads.BookTag;

import app.download.CoverLoadTask;
import app.data.UrlInfo;
import app.stats.StatUploader;
import app.stats.TimedCode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.BookRecommendationAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.ShareListener;
import com.pelverix.db.UpdateExtraInfoDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.BookFeed;
import com.pelverix.model.HomeBlock;
import com.pelverix.model.TagPage;
import com.pelverix.model.TagGroup;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.SectionCard;
import com.pelverix.model.SendStat;
import app.bookmodel.BookSummary;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.FetchPageTask;
import com.pelverix.task.UpdateFeedChaptersTask;
import com.pelverix.task.LoadBookTask2;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.LandOpener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Acts as the list's refresh, item-click and scroll listener and as the rows' item-action
 * callback, so every list event comes back to this one object.
 */
public class BookReCommendationActivity extends SupperActivity implements ViewGroupScrollListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        PullToRefreshListView.RefreshListener,
        ListItemModel.ItemActionListener {

    /**
     * The book travels as a Serializable extra under "data", the key onCreate reads back.
     */
    public static Intent newIntent(Context mContext, Book book) {

        Intent intent = new Intent(mContext, BookReCommendationActivity.class);
        intent.putExtra("data", book);

        return intent;
    }

    /**
     * RoboGuice injects these views by id; onCreate touches them only after super.onCreate has
     * returned.
     */
    @InjectView(R.id.act_bk_rd_discuss_iv)
    ImageView discussView;

    @InjectView(R.id.act_bk_rd_back_layout)
    ImageView backView;

    @InjectView(R.id.act_bk_rd_list)
    PullToRefreshListView bookList;

    @InjectView(R.id.act_bk_rd_share_layout)
    ImageView shareView;

    @InjectView(R.id.act_bk_rd_return_top)
    ImageView returnTopView;

    /**
     * Holds ListItemModel rows; its indices are list positions minus the header count.
     */
    private BookRecommendationAdapter recommendAdapter;

    private ImageView statusImage;

    private TextView returnShelfView;

    private TextView feedView;

    /**
     * True while a FetchPageTask is running; loadRecommend ignores calls while it is set, and
     * onFinally clears it.
     */
    private boolean loading;

    /**
     * Copied from the last parsed page's isEnd(); once true, onBottomRefresh stops asking for
     * more.
     */
    private boolean endReached;

    /**
     * Null until LoadBookTask2 returns or the feed button is first clicked; getFeedPool() 0 means
     * the book is not in the pool and 1 means it is.
     */
    private BookFeed feedPool;

    ShareHelper shareHelper = null;

    Book book = null;

    private Bitmap coverBitmap = null;

    /**
     * Page number last loaded, taken from the task's getPageSize(), which the code treats as the
     * page index (1 clears the list).
     */
    private int page = 1;

    /**
     * Maps book id to the tag-group title of the card that shows it, so callback can report card
     * clicks with the title; books missing from the map are reported as flow clicks.
     */
    private Map<String, String> bookTagNames = new HashMap<>();

    /**
     * Maps the adapter index where a recommendation block starts to a "number:layout" label sent
     * once in exposure stats, for example "3:17" for a layout-17 block on page 2.
     */
    private Map<Integer, String> layoutTags = new HashMap<>();

    /**
     * The first two come from onScroll; shownStart and shownEnd hold the inclusive range last
     * handled by reportExposure, with -1 meaning none yet.
     */
    private int firstVisibleItem = -1, lastVisibleItem = -1, shownStart = -1, shownEnd = -1;

    /**
     * Labels already sent as Book_Tail_Flow_PV; only the keys matter, the values are empty.
     */
    private Map<String, String> reportedFlows = new HashMap<>();

    /**
     * Book ids already sent as view events, so each book is counted once per activity.
     */
    private Map<String, String> reportedBooks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a book none of the header, stats or requests can be built, so the activity
        // closes before touching any view.
        book = (Book) getIntent().getSerializableExtra("data");
        if (book == null) {
            finish();
            return;
        }
        // Set up once with task type 5 before any share click in onClick uses it.
        if (shareHelper == null) {
            shareHelper = new ShareHelper(this);
            shareHelper.setTaskType(5);
        }
        // buildPageEvent reads book, so the page-view record can only be built after the null
        // check above.
        StatUploader.addToDB(buildPageEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));
        ActivityHelper.reportEventByName("Book_Tail_PV");
        // Adds the header to bookList before setAdapter below, and reads book.isFeedAble(), so
        // book must already be set.
        initHeader();

        recommendAdapter = new BookRecommendationAdapter(this);

        bookList.setAdapter(recommendAdapter);

        bookList.setOnRefreshListener(this);
        bookList.setOnItemClickListener(this);
        // This activity is the only scroll listener, so onScroll drives both the return-to-top
        // button and exposure reporting.
        ArrayList<ViewGroupScrollListener> scrollListeners = new ArrayList<>();
        scrollListeners.add(this);
        bookList.setOnScrollStateChangedListenerList(scrollListeners);
        returnTopView.setOnClickListener(this);

        // This must run after initHeader(), which creates statusImage.
        updateStatusImage(book);

        // Starts an asynchronous download; the bitmap lands in coverBitmap later.
        loadCover();

        backView.setOnClickListener(this);

        discussView.setOnClickListener(this);

        shareView.setOnClickListener(this);

        // Only this first load shows the progress dialog; pull refreshes pass false.
        loadRecommend(page, true);
    }


    private void initHeader() {
        //初始化头部
        View header = LayoutInflater.from(this).inflate(R.layout.header_bk_rd_layout, null);
        statusImage = (ImageView) header.findViewById(R.id.act_bk_rd_status);
        returnShelfView = (TextView) header.findViewById(R.id.header_bk_rd_return_bf);
        returnShelfView.setOnClickListener(this);
        final TextView tv = (TextView) header.findViewById(R.id.header_bk_rd_return_bf_divider);
        // Posted so it runs after layout, when getWidth() gives the real text width that the
        // divider then copies; before layout the width would be 0.
        returnShelfView.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
                lp.width = returnShelfView.getWidth();
                tv.setLayoutParams(lp);
            }

        });

        LinearLayout llFeed = (LinearLayout) header.findViewById(R.id.header_ll_book_feed);
        // For books that are not feed-able feedView stays null, so the v == feedView test in
        // onClick never matches.
        if (book.isFeedAble()) {
            llFeed.setVisibility(View.GONE);
            feedView = (TextView) header.findViewById(R.id.header_feed);
            feedView.setOnClickListener(this);
            final TextView tv2 = (TextView) header.findViewById(R.id.header_feed_divider);
            feedView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv2.getLayoutParams();
                    lp.width = feedView.getWidth();
                    tv2.setLayoutParams(lp);
                }

            });
            // Must come after feedView is assigned, because its result is written into feedView by
            // refreshFeedButton.
            loadFeedPool();
        }
        bookList.addHeaderView(header);
    }

    /**
     * Write status 0 or 102 picks a finished icon, any other status an unfinished one, and cartoon
     * books get the cartoon variant; for example status 1 on a cartoon book gives
     * ic_cartoon_unfinished. The cartoon flag is read from the field book, the status from the
     * parameter.
     */
    private void updateStatusImage(Book book) {
        boolean isCartoonBook = this.book.isCartoonBook();
        int drawId = R.drawable.icon_read_complete_end;
        int status = book.getWritestatus();
        if (status != 0 && status != 102) {
            drawId = R.drawable.icon_read_complete_wait;
            if (isCartoonBook) {
                drawId = R.drawable.ic_cartoon_unfinished;
            }
        } else if (isCartoonBook) {
            drawId = R.drawable.ic_cartoon_finished;
        }
        statusImage.setImageResource(drawId);
    }


    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (recommendAdapter == null || recommendAdapter.getCount() == 0) {
            return;
        }
        // position counts the header added in initHeader, so it is shifted back to an adapter
        // index. Clicks on the header give a negative index and are ignored.
        int realIndex = position - bookList.getHeaderViewsCount();
        if (realIndex < 0 || realIndex >= recommendAdapter.getCount()) {
            return;
        }
        ListItemModel item = recommendAdapter.getListItem(realIndex);
        if (item == null) {
            return;
        }
        // Rows of these types do nothing on a whole-row click; type 0 rows get this activity as
        // their ccb in loadRecommend, which is how their books are reached through callback.
        int viewType = item.getItemViewType();
        if (viewType == 5 || viewType == 7 || viewType == 0 || viewType == 2) {
            return;
        }
        if (viewType == 9) {
            return;
        }
        if (viewType == 10) {
            return;
        }
        if (viewType == 11) {
            return;
        }
        if (viewType == 12) {
            return;
        }
        if (viewType == 13) {
            return;
        }
        if (viewType == 14) {
            return;
        }
        if (viewType == 15) {
            return;
        }
        if (viewType == 16) {
            return;
        }
        // Type 3 is the title card added per tag group; it opens the book list for that group's id
        // and title.
        if (viewType == 3) {
            SectionCard sectionCard = (SectionCard) item.getData();
            String cardTypeId = sectionCard.getCardTypeId();
            String title = sectionCard.getTitle();
            ActivityHelper.reportEventWithKeyValue("Book_Tail_More_Click", title);
            startActivity(NewBookListActivity.buildBookTagIntent(this, cardTypeId, title));
            return;
        }
        // The "more" row uses the adapter's base view type count as its type, a value outside the
        // fixed types, and carries the group's HomeBlock.
        if (viewType == recommendAdapter.getBaseViewTypeCount()) {//点击卡片结尾更多
            HomeBlock homeBlock = (HomeBlock) item.getData();
            if (homeBlock == null) {
                return;
            }
            JumpTarget landModel = homeBlock.getLandModel();
            if (landModel != null) {
                // The landing target gets this page's extras and source code 024 before dispatch.
                landModel.setTempIntentData(buildSelfExtras());
                landModel.setSf(TimedCode.create("024"));
                LandOpener.dispatchLand(this, landModel);
            }
            ActivityHelper.reportEventWithKeyValue("Book_Tail_Card_End_Click", homeBlock.getTitle());
            return;
        }
        /**剩下的默认为书籍*/
        if (viewType == 1 || viewType == 4 || viewType == 6 || viewType == 8) {
            Book book = (Book) item.getData();
            ActivityHelper.reportEventWithKeyValue("Book_Tail_Flow_Click", "<<" + book.getBookTitle() + ">>");
            Intent intent = BookDetailsActivity.createIntent(this, book, this.getClass().getName());
            // This path tags the detail page with code 079, while callback uses 024 for books
            // inside card rows.
            SupperActivity.attachPageFrom(TimedCode.create("079"), intent);
            startActivity(intent);
            //埋点
            StatUploader.addToDB(buildPageEvent(ActionType.click, "书籍_item", book.buildParamsMap()));
            return;
        }
    }


    /**
     * Builds string extras naming this class, the page history JSON from the incoming intent and,
     * when there are any, the behavior extras as JSON; getBehaviorExtras returns null when empty,
     * which the check guards.
     */
    private Map<String, String> buildSelfExtras() {

        Map<String, String> selfExtras = new HashMap<>();

        selfExtras.put("_s_from_m_address_e_", BookReCommendationActivity.class.getName());
        selfExtras.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getIntent(), null));

        Map<String, Object> extras = getBehaviorExtras();
        if (extras != null && extras.size() > 0) {
            selfExtras.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(extras));
        }

        return selfExtras;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == shareView) {
            // The listener is attached on each click; on success it logs the platform name under
            // "type".
            shareHelper.setBookShareInfo(book);
            shareHelper.showShareDialog();
            shareHelper.setShareListener(new ShareListener() {
                @Override
                public void onSuccess(SHARE_MEDIA platform, ShareHelper shareHelper) {
                    //埋点
                    Map map = new HashMap();
                    map.put("type", platform.name());
                    StatUploader.addToDB(buildPageEvent(ActionType.click, "分享_button", map));
                }

                @Override
                public void onFailed(ShareHelper shareHelper) {

                }
            });
        } else if (v == returnShelfView) {
            //埋点
            StatUploader.addToDB(buildPageEvent(ActionType.click, "返回书架_button", null));
            ActivityHelper.reportEventWithKeyValue("Read_End_Click", "返回书架");
            // Sends an AppEvent with SettingService.WHAT_AF to the bookshelf fragment's location,
            // then opens tab 0 of the main screen and closes this page.
            AppEvent appEvent = new AppEvent(findLocation(BookShelfFragment.class), SettingService.WHAT_AF);
            SupperApplication.getDefaultMessageSender().sendEvent(appEvent);
            startActivity(MainActivity.createIntentForTab(this, 0));
            this.finish();
        } else if (v == feedView) {
            onFeedClick();
        } else if (v == discussView) {
            if (book == null) {
                return;
            }
            //埋点
            StatUploader.addToDB(buildPageEvent(ActionType.click, "书评区_button", null));
            ActivityHelper.reportEventWithKeyValue("Read_End_Click", "去书评广场");
            // The community address is wrapped by makeCheckTokenUrl together with the book id;
            // this page closes once the web view is started.
            String url = UrlInfo.makeCheckTokenUrl("http://m.bookapp.example/client/community/home/", book.getBookID());
            startActivity(WebViewActivity.createIntent(this, book.getBookTitle(), url, false));
            this.finish();
        } else if (v == backView) {
            this.finish();
        } else if (v == returnTopView) {
            // Position 0 is the header, so this scrolls to the very top.
            bookList.smoothScrollToPosition(0);
        }
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice does no harm.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && (!bitmap.isRecycled())) {
            bitmap.recycle();
        }
    }


    private void loadCover() {
        if (book == null) {
            return;
        }
        // 120dp converted to pixels for the current screen density, used as the decode width.
        int w = DensityUtil.dip2px(this, 120.0F);
        String cover = null;
        // A failure in the cover URL getter is printed and handled like a missing cover.
        try {
            cover = book.getGenericBookCoverURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cover == null) {
            return;
        }
        String cachePath = PathUtil.getBookCachePath(book);

        CoverLoadTask coverLoadTask = new CoverLoadTask(this, cover, cachePath) {
            @Override
            protected void onSuccess(Bitmap data) throws Exception {
                // Kept only so onDestroy can recycle it.
                coverBitmap = data;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Logger.e(BookReCommendationActivity.this.tag, "Exception:", e);
            }
        };

        coverLoadTask.setImageWidth(w);

        coverLoadTask.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the cover bitmap is released and the adapter's destroy is
        // called.
        recycleBitmap(coverBitmap);

        if (recommendAdapter != null) {
            recommendAdapter.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to UMShareAPI so share flows started from ShareHelper can finish.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_bk_recomm_dation;
    }

    @Override
    public void onTopRefresh() {
        // Page 1 without a dialog; on success page 1 clears the old rows first.
        loadRecommend(1, false);
    }

    @Override
    public boolean onBottomRefresh() {
        // Returns false on both paths; more pages are requested as page + 1 only until endReached
        // is set.
        if (endReached) {
            return false;
        }
        loadRecommend(page + 1, false);
        return false;
    }

    /**
     * 加载推荐列表
     *
     * @param page 页码
     */
    private void loadRecommend(final int page, final boolean showLoadingDialog) {
        // A call made while a load runs is dropped, not queued, so a pull during loading does
        // nothing until onFinally resets the flag.
        if (loading) {
            return;
        }
        loading = true;
        // The request carries the last sent hobby tag id from preferences, the page and this
        // book's id.
        final int tagId = AppPreferences.getHobbyLastSendTagId();
        final String mBookId = book.getBookID();
        new FetchPageTask(this, tagId, page, mBookId) {
            @Override
            protected void onSuccess(TagPage data) throws Exception {
                super.onSuccess(data);
                if (data == null) {
                    return;
                }
                // Page 1 replaces the list; any later page appends to it.
                if (getPageSize() == 1) {
                    recommendAdapter.clearItems();
                }
                // Each tag group adds a type 5 row, then, if it has books, a type 3 title card, a
                // type 0 row with all its books, a type 7 row and an optional "more" row; a group
                // without books leaves only its type 5 row.
                List<TagGroup> bookTags = data.getBookTags();
                if (bookTags != null && bookTags.size() > 0) {
                    for (int i = 0; i < bookTags.size(); i++) {
                        recommendAdapter.addItem(new ListItemModel(5));
                        TagGroup tagGroup = bookTags.get(i);
                        String title = tagGroup.getName();
                        List<BookSummary> books = tagGroup.getBooks();
                        if (books != null && books.size() > 0) {
                            ListItemModel<SectionCard> sectionCard = new ListItemModel<>(3);
                            sectionCard.setData(new SectionCard<>(title, tagGroup.getId(), Color.parseColor("#529bff"), true));
                            recommendAdapter.addItem(sectionCard);
                            //埋点
                            ActivityHelper.reportEventWithKeyValue("Book_Tail_Card_PV", title);
                            List<Book> dts = new ArrayList<>();
                            for (int k = 0; k < books.size(); k++) {
                                Book bs = books.get(k).toBook();
                                // Records the group title per book for click reporting; a book in
                                // several groups keeps the last title.
                                bookTagNames.put(bs.getBookID(), title);
                                dts.add(bs);
                            }

                            ListItemModel<List<Book>> bkRdNewAd = new ListItemModel<>(0);
                            bkRdNewAd.setData(dts);
                            bkRdNewAd.setCcb(BookReCommendationActivity.this);
                            recommendAdapter.addItem(bkRdNewAd);
                            recommendAdapter.addItem(new ListItemModel(7));

                            HomeBlock homeBlock = tagGroup.getMore();
                            if (homeBlock != null) {
                                recommendAdapter.addItem(new ListItemModel(recommendAdapter.getBaseViewTypeCount(), homeBlock));//更多
                            }
                        }
                    }
                }

                // Returning here also skips the endReached and page updates at the end of
                // onSuccess.
                List<BookTag> bookTagList = data.getBookRecommendTags();
                if (bookTagList == null || bookTagList.size() == 0) {
                    return;
                }

                // The type 16 row is added only on page 1, above the first recommendation block.
                if (getPageSize() == 1) {
                    ListItemModel<String> label = new ListItemModel<>(16);
                    recommendAdapter.addItem(label);
                }
                for (int i = 0; i < bookTagList.size(); i++) {
                    BookTag bookTag = bookTagList.get(i);
                    List<BookSummary> books = bookTag.getBooks();
                    // Layout 17 puts each book in its own type 4 row with type 7 rows only between
                    // books; 3 books give 4, 7, 4, 7, 4.
                    if (bookTag.getLayout() == 17) {
                        // The key is the adapter count before the rows are added, so it is the
                        // block's first index; the value uses 2×page−1, so page 2 gives "3:17".
                        layoutTags.put(recommendAdapter.getCount(), (getPageSize() * 2 - 1) + ":" + bookTag.getLayout());
                        if (books != null && books.size() > 0) {
                            for (int k = 0; k < books.size(); k++) {
                                Book bs = books.get(k).toBook();
                                ListItemModel<Book> bkRdNewAd = new ListItemModel<>(4);
                                bkRdNewAd.setData(bs);
                                recommendAdapter.addItem(bkRdNewAd);
                                if (k != books.size() - 1) {
                                    recommendAdapter.addItem(new ListItemModel(7));
                                }
                            }
                        }
                    } else {
                        ListItemModel<String> label = new ListItemModel<>(5);
                        recommendAdapter.addItem(label);
                        // Here the key is the index just after the type 5 row and the value uses
                        // 2×page, so page 1 with layout 3 gives "2:3".
                        layoutTags.put(recommendAdapter.getCount(), (getPageSize() * 2) + ":" + bookTag.getLayout());
                        List<Book> dts = new ArrayList<>();
                        if (books != null) {
                            for (int k = 0; k < books.size(); k++) {
                                Book bs = books.get(k).toBook();
                                dts.add(bs);
                            }
                        }

                        ListItemModel<List<Book>> bkRdNewAd = new ListItemModel<>(0);
                        bkRdNewAd.setData(dts);
                        bkRdNewAd.setCcb(BookReCommendationActivity.this);
                        recommendAdapter.addItem(bkRdNewAd);
                        // While more pages remain, the same type 5 model is added again after the
                        // block.
                        if (!data.isEnd()) {
                            recommendAdapter.addItem(label);
                        }
                    }
                }
                // Both update only when a page is parsed to the end, so a failed request leaves
                // page where it was and the next bottom pull asks for the same page.
                endReached = data.isEnd();
                BookReCommendationActivity.this.page = getPageSize();
            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // Runs after success or failure: redraws the list, clears loading, ends both
                // refresh indicators and closes the dialog only if this call opened it.
                recommendAdapter.notifyDataSetChanged();
                loading = false;
                bookList.setTopRefreshComplete();
                bookList.setBottomRefreshComplete();
                if (showLoadingDialog) {
                    BookReCommendationActivity.this.closeProgressDialog();
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // Shown only for the first load from onCreate.
                if (showLoadingDialog) {
                    BookReCommendationActivity.this.showProgressDialog("加载中...");
                }
            }
        }.execute();
    }


    @Override
    public boolean onReadBtnClick(SendStat stat, Book book, int loc, Object data) {
        // No read-button handling here; it always returns false.
        return false;
    }

    @Override
    public void callback(Book book, int bkPosIn, int btnPosIn, SendStat stat) {
        // Stats are sent only when this page has a book; card books report "title<<book>>" using
        // bookTagNames, and other books report their title alone.
        if (this.book != null) {
            //埋点
            StatUploader.addToDB(buildPageEvent(ActionType.click, "书籍_item", book.buildParamsMap()));
            if (bookTagNames.containsKey(book.getBookID())) {
                ActivityHelper.reportEventWithKeyValue("Book_Tail_Card_Click", bookTagNames.get(book.getBookID()) + "<<" + book.getBookTitle() + ">>");
            } else {
                ActivityHelper.reportEventWithKeyValue("Book_Tail_Flow_Click", book.getBookTitle());
            }
        }
        Intent intent = BookDetailsActivity.createIntent(this, book, this.getClass().getName());
        SupperActivity.attachPageFrom(TimedCode.create("024"), intent);
        startActivity(intent);
    }

    /**
     * 列表滚动时触发
     *
     * @param view             The view whose scroll state is being reported
     * @param firstVisibleItem the index of the first visible cell (ignore if
     *                         visibleItemCount == 0)
     * @param visibleItemCount the number of visible cells
     * @param totalItemCount   the number of items in the list adaptor
     */
    @Override
    public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The return-to-top button shows once the first visible position reaches 8.
        if (firstVisibleItem >= 8) {
            returnTopView.setVisibility(View.VISIBLE);
        } else {
            returnTopView.setVisibility(View.GONE);
        }
        this.firstVisibleItem = firstVisibleItem;
        // lastVisibleItem is one past the end, so reportExposure gets an inclusive range; first 3
        // with 5 visible gives 3..7.
        this.lastVisibleItem = firstVisibleItem + visibleItemCount;
        reportExposure(firstVisibleItem, lastVisibleItem - 1);
    }

    private void reportExposure(int firstVisibleItem, int lastVisibleItem) {
        if (layoutTags == null || layoutTags.size() == 0) {
            return;
        }
        // An unchanged range means no scroll since the last report, so nothing is redone.
        if (shownStart == firstVisibleItem && shownEnd == lastVisibleItem) {
            return;
        }
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {//记录曝光情况
            // Only newly exposed positions are handled; with a previous range of 3..7 and a new
            // one of 5..9, only 8 and 9 are checked.
            if (i >= shownStart && i <= shownEnd) {//在已上报区域忽略
                continue;
            }
            String className = layoutTags.get(i);
            if (StringUtil.isNotEmpty(className) && !reportedFlows.containsKey(className)) { //如果有标志，且未上报过则上报
                ActivityHelper.reportEventWithKeyValue("Book_Tail_Flow_PV", className);
                reportedFlows.put(className, "");
            }
            // Bounds the index by the adapter count before asking the adapter for the row.
            if (i < recommendAdapter.getCount()) {
                Object o = recommendAdapter.getListItem(i).getData();
                try {
                    // Row data is either one Book or a list of them; every book id is sent as a
                    // view event at most once.
                    if (o instanceof Book) {
                        if (!reportedBooks.containsKey(((Book) o).getBookID())) {
                            StatUploader.addToDB(buildPageEvent(ActionType.view, "书籍_item", ((Book) o).buildParamsMap()));
                            reportedBooks.put(((Book) o).getBookID(), "");
                        }
                    } else if (o instanceof List) {
                        for (Book _b : ((List<Book>) o)) {
                            if (!reportedBooks.containsKey(_b.getBookID())) {
                                StatUploader.addToDB(buildPageEvent(ActionType.view, "书籍_item", _b.buildParamsMap()));
                                reportedBooks.put(_b.getBookID(), "");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Saved so the next call can skip what this one covered.
        shownStart = firstVisibleItem;
        shownEnd = lastVisibleItem;
    }

    @Override
    public void onScrollStateChanged(ViewGroup view, int scrollState) {

    }

    /**
     * Each record names this page, its parent page key and the book's parameters; action
     * parameters are added only when given. It dereferences book, so it must not run without one.
     */
    private StatRecord buildPageEvent(ActionType actionType, String target, Map<String, Object> actionParams) {
        StatRecord rec = StatRecord.getNewInstance();
        rec.setPage(PageName.shu_wei_tui_jiang.name());
        rec.setParentPage(getPageKey());
        rec.addParamForPage(book.buildParamsMap());
        if (actionParams != null) {
            rec.addParamForAction(actionParams);
        }
        rec.setAction(actionType.name());
        rec.setTarget(target);
        return rec;
    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        // Returns null rather than an empty map when there is no book, which callers such as
        // buildSelfExtras check for.
        Map<String, Object> extras = new HashMap<>();
        if (book != null) {
            extras.put("book_id", book.getBookID());
            extras.put("trace_info", book.getRequestId());
        }
        return extras.size() == 0 ? null : extras;
    }

    /**
     * 加载养肥区状态
     */
    public void loadFeedPool() {
        // Asynchronous; the result replaces feedPool and updates the button text.
        new LoadBookTask2(this, book.getBookID()) {
            @Override
            protected void onSuccess(BookFeed data) throws Exception {
                super.onSuccess(data);
                feedPool = data;
                refreshFeedButton();
            }
        }.execute();
    }

    /**
     * 刷新加入或查看养肥区按钮
     */
    public void refreshFeedButton() {
        // Null or 0 shows the join text and 1 the view text; any other value leaves the text
        // unchanged.
        if (feedPool == null) {
            feedView.setText("加入养肥区");
        } else if (feedPool.getFeedPool() == 0) {
            feedView.setText("加入养肥区");
        } else if (feedPool.getFeedPool() == 1) {
            feedView.setText("查看养肥区");
        }
    }

    public void onFeedClick() {
        // Join path: with no state yet a default BookFeed for this book id is made; the chapter
        // count comes from the local info table, or 0 without a record, and is used as both the
        // start chapter and the maximum.
        if (feedPool == null || feedPool.getFeedPool() == 0) {
            if (feedPool == null) {
                feedPool = BookFeed.createDefaultBF();
                feedPool.setBookId(book.getBookID());
            }
            int totalChapters = 0;
            BookUpdateInfo bookUpdateInfo = UpdateExtraInfoDao.getBookExtraInfo(book.getBookID());
            if (bookUpdateInfo != null) {
                totalChapters = bookUpdateInfo.getChapterCount();
            }
            // feedPool is set to 1 before the task runs, so a later click takes the view branch
            // even before onSuccess refreshes the button.
            if (feedPool.getFeedPool() == 0) {
                feedPool.setFeedPool(1);
            }
            feedPool.setFeedChapterStart(totalChapters);
            feedPool.setMaxChapters(totalChapters);
            new UpdateFeedChaptersTask(this, feedPool) {
                @Override
                protected void onSuccess(Boolean data) throws Exception {
                    super.onSuccess(data);
                    refreshFeedButton();
                    ToastUtil.show(getContext(), "《" + BookReCommendationActivity.this.book.getBookTitle() + "》已添加到养肥区");
                    //埋点
                    StatUploader.addToDB(buildPageEvent(ActionType.click, "加入养肥区_button", null));
                }
            }.execute();
        } else if (feedPool.getFeedPool() == 1) {
            // Book already in the pool: opens the feed list instead of sending another update.
            startActivity(BookFeedListActivity.createIntent(this));
            //埋点
            StatUploader.addToDB(buildPageEvent(ActionType.click, "查看养肥区_button", null));
        }
    }
}
