/*
 * Runs the search screen, which switches between three panels: a home panel with hot-word tabs,
 * the top three hot books and search history; a suggestion list shown while text is typed; and a
 * pull-to-refresh result list. Typing goes through the text watcher into showLenovoList and
 * loadLenovoBooks. That method filters a cached scan of local shelf books and then asks the server
 * for suggestions through loadSearchSuggestions. Every submit path sets keyword and calls
 * doSearch, which shows the result panel and loads page 1; an empty first page with no recommended
 * pager falls back to loadRankBooks. Shared state (keyword, searchMode, the page counters, loading
 * flags and searchSeq) keeps tasks from overlapping and drops stale responses. Each panel switch
 * pairs PageTracker pause and resume calls on one of three state tokens, and the scroll listeners
 * feed reportExposure, which logs each visible item once through the reported* maps.
 */
package com.pelverix.activity;

import listener.ViewGroupScrollListener;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.PageInfo;

import app.bookmodel.BookSummary;

import analytics.ActionType;
import analytics.PageMapper;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import app.stats.StatUploader;
import app.stats.TimedCode;

import app.task.TaskRunner;


import com.pelverix.core.ThemeManager;

import dialog.ConfirmDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.imageview.CircleImageView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.BookSearchHistoryListAdapter;
import com.pelverix.adapter.BookSearchHotKeyAdapter;
import com.pelverix.adapter.BookSearchLenovoListAdapter;
import com.pelverix.adapter.NewBookListSearchAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookCityFragment;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.AuthorInfo;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookPager;
import com.pelverix.model.BookSearchHotKeyItem;
import com.pelverix.model.BookSearchLenovoActItem;
import com.pelverix.model.BookSearchLenovoLookAllItem;
import com.pelverix.model.BeanResultData;
import com.pelverix.model.Book;
import com.pelverix.model.Category;
import com.pelverix.model.CategoryResult;
import com.pelverix.model.DefaultKeyword;
import com.pelverix.model.DefaultKeywordList;
import com.pelverix.model.Divider;
import com.pelverix.model.FriendIcon;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.QueryItem;
import com.pelverix.model.RankResult;
import com.pelverix.model.RelateBooks;
import com.pelverix.model.RelatedBooks;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.SearchResult;
import com.pelverix.model.TagResult;
import com.pelverix.model.UserListResult;
import com.pelverix.task.BookInfoSyncTask;
import com.pelverix.task.BookInfoTask;
import com.pelverix.task.ChapterListTask3;
import com.pelverix.task.LoadBookInfoTask;
import com.pelverix.task.LoadCategoryTask;
import com.pelverix.task.LoadSearchHinitTxtTask;
import com.pelverix.task.LoadSearchHistoryTask;
import com.pelverix.task.ScanLocalBooksTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.util.TextHighlighter;
import com.pelverix.widget.tagview.TagsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import roboguice.inject.InjectView;

/**
 * 搜索页
 */
public class BookSearchActivity extends SupperActivity implements
        View.OnClickListener,
        View.OnFocusChangeListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        PullToRefreshListView.RefreshListener,
        TagsView.OnTagClickListener {


    /**
     * Holds one RelativeLayout per top hot word. fillHotWordGrid fills child i for list item i and
     * expects the icon at child 0, the rank text at child 1 and the name at child 2.
     */
    private LinearLayout hotBookParent;

    /**
     * 默认搜索词 列表
     */
    private List<DefaultKeyword> defaultKeywords;

    /**
     * 标识热词加载中
     */
    private boolean hotWordsLoading;

    /**
     * Replaced on every first result page by the task's getExtra(), so it may be null. When it has
     * a count it adds a friend row to the results, and in rank fallback it shows the header friend
     * row with avatars.
     */
    private UserListResult friendsData;

    /**
     * Registered with ThemeManager in onCreate and unregistered in onDestroy; the two calls must
     * stay paired on the same view.
     */
    @InjectView(R.id.act_book_search_bar)
    View searchBarView;

    /**
     * 标识排行榜结束
     */
    private boolean rankEnd;

    /**
     * 标识排行榜加载中
     */
    private boolean loadingRank;

    /**
     * The suggestion panel. Its visibility also tells onPause, onResume, showHotView and
     * getPageClassNameForIntent which panel is current.
     */
    @InjectView(R.id.act_book_search_lenovo_list)
    ListView lenovoListView;

    /**
     * Holds mixed row models: shelf Book, Divider, the look-all item, PlaceholderModel,
     * SearchKeyword and BookSearchLenovoActItem with item type 0, 1 or 2. onItemClick and
     * reportExposure dispatch on the model class, so a new row type needs a branch in both.
     */
    BookSearchLenovoListAdapter lenovoListAdapter;

    /**
     * The home panel. When it is GONE, the back key and back image return here through showHotView
     * instead of finishing.
     */
    @InjectView(R.id.act_book_search_hot_key_layout)
    LinearLayout hotKeyLayout;

    /**
     * Carries two headers and one footer, so adapter indexes are list positions minus
     * getHeaderViewsCount() in onItemClick and reportExposure.
     */
    @InjectView(R.id.act_book_search_history_list)
    ListView historyListView;

    BookSearchHistoryListAdapter historyListAdapter;

    /**
     * Lives inside the footer view. Clicking it asks whether to clear all saved history, and
     * loadSearchHistory makes it clickable again after each load.
     */
    LinearLayout historyHeadLayout;

    /**
     * Has one header from addResultHeader, so adapter indexes subtract getHeaderViewsCount() in
     * onItemClick and in reportExposure.
     */
    @InjectView(R.id.act_book_search_result_list)
    PullToRefreshListView resultListView;

    /**
     * Filled by loadSearchResult and loadRankBooks with books, dividers, placeholders and special
     * rows. Each book row carries a PageInfo extra that the click and exposure code read to tell
     * inserted recommended books apart.
     */
    NewBookListSearchAdapter resultListAdapter;

    /**
     * showFriendIcons clears this layout and refills it with overlapping circular avatars.
     */
    RelativeLayout friendIconLayout;

    TextView friendNumDescView;

    /**
     * Shown together with the friend row and hidden otherwise.
     */
    TextView resultDividerView;

    LinearLayout friendRootLayout;

    /**
     * Shown with resultMsgView only on the rank fallback page. buildSourceTitle reads the message
     * view's visibility to choose its source code.
     */
    ImageView resultImageView;

    TextView resultMsgView;

    /**
     * Made non-focusable when the screen is opened from BookCityFragment, so that focus and the
     * keyboard go to the edit text.
     */
    @InjectView(R.id.layout_actionbar_search_root_layout)
    LinearLayout actionbarSearchRoot;

    /**
     * Its text drives the suggestion panel. Its hint is either searchHint or a default keyword,
     * and code compares the hint with searchHint to tell which one is shown.
     */
    @InjectView(R.id.layout_actionbar_search_txt_new)
    EditText searchEditText;

    /**
     * The clear button. The text watcher shows it for non-empty text and hides it for empty text.
     */
    @InjectView(R.id.layout_actionbar_delete_search_img_new)
    ImageView deleteSearchImage;

    @InjectView(R.id.act_book_search_back_new)
    ImageView backImage;

    @InjectView(R.id.layout_actionbar_search_iv)
    ImageView searchImage;

    /**
     * Clicking it shows the next batch of at most 8 grid hot words through refreshHotWords.
     */
    View changeKeywordView;

    /**
     * Shows currentHotWords. A grid position is used directly as an index into that list.
     */
    ScrollbarGridView hotKeyGridView;

    /**
     * Shown and hidden together with historyFooterView, only when the history adapter has items.
     */
    TextView historyTitleView;

    private View historyFooterView;

    /**
     * 保存搜索记录
     */
    List<String> recentKeywords = null;

    /**
     * Tab views for tabType -1 (hot), 1 and 2. updateTabColors highlights the one matching
     * tabType.
     */
    private TextView hotTab, manTab, womanTab;

    /**
     * Serves as the placeholder text and as a marker: submitSearch and the edit-text click compare
     * the hint with it to know that no default keyword is shown.
     */
    private final String searchHint = "搜索书架、书城、书友的私人书库";

    /**
     * Only afterTextChanged does work. It runs for every edit, including the setText("") calls in
     * showHotView and the clear button.
     */
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than the Editable argument; both hold the same content at
            // this point.
            String txt = BookSearchActivity.this.searchEditText.getText().toString();
            // Updated on every change, including to empty, so getKeywordParams returns null once
            // the field is cleared even if a submitted keyword remains.
            currentKeyword = txt;
            // Empty text only hides the clear button and leaves the panels alone; the callers that
            // clear the text switch panels themselves.
            if (StringUtil.isEmpty(txt)) {// 隐藏清除按钮
                if (deleteSearchImage.getVisibility() == View.VISIBLE) {
                    deleteSearchImage.setVisibility(View.GONE);
                }
                return;
            }

            // 显示清除按钮
            if (deleteSearchImage.getVisibility() == View.GONE) {
                deleteSearchImage.setVisibility(View.VISIBLE);
            }

            // Non-empty text switches to the suggestion panel before any rows load, so stale home
            // or result views disappear at once.
            showLenovoList();

            // Rows from the previous text are removed first, because both the shelf results and
            // the server suggestions only append.
            if (lenovoListAdapter.getDataList() != null) {
                lenovoListAdapter.clearData();
                lenovoListAdapter.notifyDataSetChanged();
            }

            // For example, typing "ab" after "a" filters the shelf cache for "ab" and then
            // requests suggestions for "ab".
            loadLenovoBooks(BookSearchActivity.this, txt);
        }
    };

    /**
     * Shelf books from the first ScanLocalBooksTask. It stays null until that scan returns; after
     * that, each keystroke filters it without rescanning.
     */
    List<Book> thinkSourceBooks = null;

    /**
     * Shelf books whose title contains the current text. The first is shown at once and the rest
     * are inserted when the look-all row is clicked, so it must match the rows on screen.
     */
    private List<Book> thinkBooks = new ArrayList<Book>();

    /**
     * True from the start of a LoadBookInfoTask until its onFinally. While it is set, new
     * suggestion requests are skipped rather than queued.
     */
    private boolean loadingBooks = false;

    /**
     * Static, so it is shared by every instance and read through getCurrentKeyword(). It holds the
     * typed text, not the submitted keyword.
     */
    private static String currentKeyword;

    /**
     * The submitted search term. Every submit path assigns it before doSearch, and buildTrackEvent
     * and getBehaviorExtras attach it to events.
     */
    private String keyword = "";

    /**
     * -1 for the hot tab, 1 and 2 for the other tabs. It changes only after a hot-word load
     * succeeds, taking the task's getChannelType().
     */
    private int tabType = -1;

    /**
     * Keys are default keyword titles with line breaks removed and trimmed, the same form
     * rotateHintKeyword puts in the hint, so submitSearch can look up the shown hint.
     */
    private Map<String, DefaultKeyword> defaultKeywordMap = new HashMap<String, DefaultKeyword>();

    /**
     * Grid hot words (rank index not 1 to 3) from the last load. It refills hotWordQueue and lets
     * buildSourceTitle tell whether keyword came from a hot word.
     */
    ArrayList<BookSearchHotKeyItem> hotWords = new ArrayList<BookSearchHotKeyItem>();

    /**
     * Rotation queue for the grid. refreshHotWords polls batches from it and refills it from
     * hotWords when it is empty.
     */
    LinkedBlockingQueue<BookSearchHotKeyItem> hotWordQueue = new LinkedBlockingQueue<BookSearchHotKeyItem>();

    /**
     * The batch now shown in the grid. The grid click and onTagClick index into it by position.
     */
    List<BookSearchHotKeyItem> currentHotWords = null;

    /**
     * Keys are hot words. It keeps one view event per word for the life of the activity, across
     * batches, tabs and the top-three rows.
     */
    private Map<String, String> reportedHotWords = new HashMap<String, String>();

    /**
     * True from the start of loadSearchResult until onFinally of the newest request. Pull and
     * load-more calls are ignored while it is set.
     */
    private boolean searching;

    /**
     * Increases by one for each started search. Each task keeps its own value and drops its
     * response when a newer search has taken a higher one.
     */
    private int searchSeq = 0;

    /**
     * Taken from the last result page's isEnd(). onBottomRefresh stops asking for more pages once
     * it is true.
     */
    private boolean resultEnd;

    /**
     * 1 when the first page had books, 0 otherwise. Reported as the page-view status.
     */
    private int resultStatus = 0;

    /**
     * A scratch map that is cleared before each use. buildTrackEvent writes search_source and
     * keyword into the map it receives, so leftover entries would leak into the next event without
     * that clear.
     */
    private Map<String, String> trackParams = new HashMap<String, String>();

    /**
     * Attached only to the recommended BookPager row. Its click logs the claim button and passes
     * the second position value to receiveBook as the adapter index of the row to replace.
     */
    private ItemClickListener resultClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View view, int... position) {
            if (item.getModel() instanceof BookSummary) {
                BookSummary summary = (BookSummary) item.getModel();
                StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "热门书匹配_领取_button", summary.buildParamsMap(), getKeywordParams()));
                receiveBook(summary, position[1]);
            }
        }
    };

    /**
     * Attached to every book row from search and rank pages. It logs the click and opens the book
     * through LandRouter.
     */
    private ItemClickListener bookClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View view, int... position) {

            if (item.getModel() instanceof BookSummary) {

                // searchMode 1 labels the click as a search-result read; the rank fallback (mode
                // 2) labels it as a recommendation read.
                String event = searchMode == 1 ? "阅读_button" : "猜你喜欢_阅读_button";

                StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), event, ((BookSummary) item.getModel()).buildParamsMap(), getKeywordParams()));

                TimedCode sourceTitle = null;

                // A PageInfo whose getHasMore() is true marks the recommended book inserted by
                // loadSearchResult. It gets code "086" with its own title; every other book uses
                // buildSourceTitle().
                if (item.getExtraData() instanceof PageInfo) {
                    if (((PageInfo) item.getExtraData()).getHasMore()) {
                        sourceTitle = TimedCode.createTitleMap("086", ((BookSummary) item.getModel()).getTitle());
                    } else {
                        sourceTitle = buildSourceTitle();
                    }
                } else {
                    sourceTitle = buildSourceTitle();
                }
                // Land type 30 with one parameter, the book id, plus the chosen source code.
                JumpTarget jumpTarget = new JumpTarget();
                jumpTarget.setLandType(30);
                jumpTarget.setParamCount(1);
                jumpTarget.setSf(sourceTitle);
                jumpTarget.setParam1(((BookSummary) item.getModel()).getId());
                // The progress dialog opens on load start and closes on load end; load errors are
                // shown as a toast.
                LandRouter.openLand(BookSearchActivity.this, jumpTarget, new LandRouter.LandCallback() {
                    @Override
                    public void onLoadStart() {
                        BookSearchActivity.this.showProgressDialog("正在加载...");
                    }

                    @Override
                    public void onLoadError(String errorMessage) {
                        ToastUtil.show(BookSearchActivity.this, errorMessage);
                    }

                    @Override
                    public void onLoadEnd() {
                        BookSearchActivity.this.closeProgressDialog();
                    }
                });
            }
        }
    };

    /**
     * 页码
     */
    int currentPage = 1;

    /**
     * 0=初始，1=搜索，2=搜索结果为空，展示排行榜
     */
    private int searchMode = 0;

    /**
     * loadRankBooks lowers it to the first rank page size when that is smaller; for example, a
     * 4-book first page turns 6 into 4.
     */
    private int minBooks = 6;

    /**
     * Request code used when a result book opens the details screen with startActivityForResult.
     */
    private static final int REQ_DETAIL_CODE = 1111;

    /**
     * Identity tokens for PageTracker, one per panel. Every onResume on a token is meant to be
     * matched by an onPause when that panel leaves the screen.
     */
    private Object homePageState = new Object();
    private Object lenovoPageState = new Object();
    private Object resultPageState = new Object();

    /**
     * Every factory sets ACTION_NORMAL, which doSearch requires before loading results. The
     * where_from extra is sent with events as search_source.
     */
    public static Intent createWhereFromIntent(Context context, String whereFrom) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        intent.putExtra("where_from", whereFrom);
        intent.setAction("ACTION_NORMAL");
        return intent;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        intent.setAction("ACTION_NORMAL");
        return intent;
    }

    /**
     * A from_cls equal to BookCityFragment's class name makes onCreate focus the field and open
     * the keyboard.
     */
    public static Intent createFromClassIntent(Context context, Class fromClass, String whereFrom) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        intent.putExtra("from_cls", fromClass.getName());
        intent.putExtra("where_from", whereFrom);
        intent.setAction("ACTION_NORMAL");
        return intent;
    }

    /**
     * Adds the isBookShelf flag alongside where_from.
     */
    public static Intent createBookShelfIntent(Context context, boolean isBookShelf, String whereFrom) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        intent.putExtra("isBookShelf", isBookShelf);
        intent.putExtra("where_from", whereFrom);
        intent.setAction("ACTION_NORMAL");
        return intent;
    }

    /**
     * A non-empty keyWords extra makes onCreate run a search as soon as the screen opens.
     */
    public static Intent createKeywordIntent(Context context, String keyWords) {
        Intent intent = new Intent(context, BookSearchActivity.class);
        intent.putExtra("keyWords", keyWords);
        intent.setAction("ACTION_NORMAL");
        return intent;
    }

    /**
     * Setup order matters: the headers and footer are created before their lists get adapters, and
     * the adapters exist before the first loads and before the keyWords search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the home page view once at creation, with the behavior path.
        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo.name(), PageName.page_self.name())
                .addPageHistoryMap(getBehaviorPath()));

        ThemeManager.getInstance().register(this.searchBarView);
        searchEditText.setHint(searchHint);
        backImage.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        searchEditText.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.setOnFocusChangeListener(this);
        searchEditText.addTextChangedListener(searchTextWatcher);
        deleteSearchImage.setOnClickListener(this);

        // Only an exact class-name match focuses the field; a null or different value leaves focus
        // as laid out.
        String showKeyboard = getIntent().getStringExtra("from_cls");
        if (StringUtil.isNotEmpty(showKeyboard) && showKeyboard.equals(BookCityFragment.class.getName())) {
            actionbarSearchRoot.setFocusable(false);
            actionbarSearchRoot.setFocusableInTouchMode(false);
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
            // The keyboard is requested 200 ms after the focus request.
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyboard(searchEditText);
                }
            }, 200);
        }

        // Headers and the footer are added before setAdapter, which ListView requires on older
        // platform versions. They also assign hotKeyGridView, which is used just below.
        addHistoryHeader();
        addHotKeywordHeader();
        addHistoryFooter();

        historyListAdapter = new BookSearchHistoryListAdapter(this);
        historyListView.setAdapter(historyListAdapter);
        historyListView.setOnItemClickListener(this);
        historyListView.setOnScrollListener(historyScrollListener);

        hotKeyAdapter = new BookSearchHotKeyAdapter(this);
        hotKeyGridView.setAdapter(hotKeyAdapter);
        hotKeyGridView.setOnItemClickListener(this);

        // The first load uses the hot tab (-1) without a progress dialog. refreshTabs is true so
        // that its onFinally also loads search history.
        loadHotWords(this, tabType, false, true);

        lenovoListView.setOnItemClickListener(this);
        lenovoListAdapter = new BookSearchLenovoListAdapter(this);
        lenovoListView.setAdapter(lenovoListAdapter);
        // Shares historyScrollListener with the history list; the listener tells the two lists
        // apart by view.
        lenovoListView.setOnScrollListener(historyScrollListener);

        // The result header is added before setAdapter for the same ListView reason.
        addResultHeader();

        resultListView.setOnRefreshListener(this);
        resultListView.setOnItemClickListener(this);
        resultListAdapter = new NewBookListSearchAdapter(this);
        resultListView.setAdapter(resultListAdapter);

        // The pull-to-refresh list takes its scroll listeners through a list instead of
        // setOnScrollListener.
        ArrayList<ViewGroupScrollListener> scrollListenerList = new ArrayList<ViewGroupScrollListener>();
        scrollListenerList.add(resultScrollListener);
        resultListView.setOnScrollStateChangedListenerList(scrollListenerList);

        // Setting the text fires the watcher, which shows suggestions and starts loading them;
        // doSearch then switches to the result panel.
        String keyWords = getIntent().getStringExtra("keyWords");
        if (StringUtil.isNotEmpty(keyWords)) {
            keyword = keyWords;
            searchEditText.setText(keyWords);
            doSearch();
        }

        // The ripple on the back image is only set on Lollipop and later.
        if (DroidUtil.isAtLeastLollipop()) {
            setBackClickRipple(backImage);
        }
    }

    /**
     * Inflates the tab header with the three tab views and the container for the top three hot
     * books, and puts it first in the history list.
     */
    private void addHistoryHeader() {
        View view = LayoutInflater.from(this).inflate(R.layout.header_search_history_commend, null);
        hotTab = (TextView) view.findViewById(R.id.header_search_history_commend_hot);
        hotTab.setOnClickListener(this);
        womanTab = (TextView) view.findViewById(R.id.header_search_history_commend_woman);
        womanTab.setOnClickListener(this);
        manTab = (TextView) view.findViewById(R.id.header_search_history_commend_man);
        manTab.setOnClickListener(this);
        hotBookParent = (LinearLayout) view.findViewById(R.id.header_search_history_commend_book_parent);
        historyListView.addHeaderView(view);
    }

    /**
     * 添加热词头部
     */
    private void addHotKeywordHeader() {
        // The second history header holds the history title, the hot-word grid and the
        // change-batch view.
        View view = LayoutInflater.from(this).inflate(R.layout.header_search_history_hot, null);
        historyTitleView = (TextView) view.findViewById(R.id.act_book_search_history_title_layout);
        hotKeyGridView = (ScrollbarGridView) view.findViewById(R.id.act_book_search_keyword_parent_layout);
        changeKeywordView = view.findViewById(R.id.act_book_search_change_new_keyword_tmp);
        changeKeywordView.setOnClickListener(this);
        historyListView.addHeaderView(view);
    }

    /**
     * createHeaderParent() returns null, so the footer is inflated without a parent and its root
     * layout_ attributes are not applied.
     */
    private void addHistoryFooter() {
        historyFooterView = LayoutInflater.from(this).inflate(R.layout.act_book_search_his_head, createHeaderParent());
        historyHeadLayout = (LinearLayout) historyFooterView.findViewById(R.id.act_book_search_his_head_layout);
        historyHeadLayout.setOnClickListener(this);
        historyListView.addFooterView(historyFooterView);
    }

    /**
     * Holds the no-result image and message and the friend row, all hidden until loadRankBooks
     * shows them.
     */
    private void addResultHeader() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_bk_search_result_header, createHeaderParent());
        resultImageView = (ImageView) view.findViewById(R.id.act_book_search_result_img);
        resultMsgView = (TextView) view.findViewById(R.id.act_book_search_result_msg);
        friendRootLayout = (LinearLayout) view.findViewById(R.id.item_book_search_friend_root_layout);
        friendRootLayout.setOnClickListener(this);
        resultDividerView = (TextView) view.findViewById(R.id.act_book_search_result_divider);
        friendIconLayout = (RelativeLayout) view.findViewById(R.id.item_book_search_friend_icon_layout);
        friendNumDescView = (TextView) view.findViewById(R.id.item_book_search_friend_num_desc_tv);
        resultListView.addHeaderView(view);
    }

    /**
     * 加载联想书籍
     */
    private void loadLenovoBooks(final Context context, final String keyWord) {

        // Cleared on every call so the look-all count and inserted rows reflect only the current
        // text.
        thinkBooks.clear();

        // Once the shelf cache exists, filtering is synchronous and the suggestion request follows
        // at once.
        if (thinkSourceBooks != null) {// 无需重复加载
            for (Book book : thinkSourceBooks) {
                // Plain case-sensitive substring match; for example "ab" matches a title "Xabc"
                // but not "XAbc".
                if (!book.getBookTitle().contains(keyWord)) {// 不包含关键词
                    continue;
                }
                thinkBooks.add(book);
            }

            // One match adds a single row. Three matches add book 0, a Divider, a look-all row
            // counting 3 and a PlaceholderModel, four rows in all.
            if (thinkBooks.size() > 0) {
                lenovoListAdapter.addData(thinkBooks.get(0), null);
                if (thinkBooks.size() > 1) {// 二本书以上，才显示全部
                    lenovoListAdapter.addData(new Divider(), null);
                    String txt = String.format("查看全部书架书籍(%d)", thinkBooks.size());
                    lenovoListAdapter.addData(new BookSearchLenovoLookAllItem(txt), null);
                    lenovoListAdapter.addData(new PlaceholderModel(), null);
                }
                lenovoListAdapter.notifyDataSetChanged();
            }

            // Server suggestions are appended after the shelf rows.
            loadSearchSuggestions(context, keyWord);
            return;
        }

        // Group id -1 is passed to the scan task together with its flags.
        BookGroup group = new BookGroup();
        group.setGroupId(-1);

        ScanLocalBooksTask task = new ScanLocalBooksTask(context, group, false, null, false) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((List<Book>) o);
            }

            protected void handleResult(List<Book> books) throws Exception {
                super.onSuccess(books);
                // A null scan result adds no shelf rows, leaves the cache null so the next
                // keystroke scans again, and still requests suggestions.
                if (books == null) {
                    // 这里不应该出现异常，但如果真出错，继续加载搜索书籍
                } else {
                    // The cache is stored even when the text has changed, so later keystrokes
                    // reuse it.
                    thinkSourceBooks = books;
                    // Only the callback for the text now in the field fills the list.
                    if (!keyWord.equals(searchEditText.getText().toString())) {
                        // This return also skips the suggestion request for the stale text; the
                        // keystroke that changed the text made its own calls.
                        return;
                    }
                    thinkBooks.clear();
                    for (Book book : thinkSourceBooks) {
                        if (!book.getBookTitle().contains(keyWord)) {// 不包含关键词
                            continue;
                        }
                        thinkBooks.add(book);
                    }

                    if (thinkBooks.size() > 0) {
                        lenovoListAdapter.addData(thinkBooks.get(0), null);
                        if (thinkBooks.size() > 1) {// 二本书以上，才显示全部
                            lenovoListAdapter.addData(new Divider(), null);
                            String txt = String.format("查看全部书架书籍(%d)", thinkBooks.size());
                            lenovoListAdapter.addData(new BookSearchLenovoLookAllItem(txt), null);
                            lenovoListAdapter.addData(new PlaceholderModel(), null);
                        }

                        lenovoListAdapter.notifyDataSetChanged();
                    }
                }

                // The task's own context is used to request suggestions after the shelf rows.
                loadSearchSuggestions(getContext(), keyWord);
            }
        };

        task.execute();
    }

    private void loadSearchSuggestions(final Context context, final String keyword) {

        // Without a network nothing is requested and loadingBooks stays as it was.
        if (!NetworkUtil.isAvailable(BookSearchActivity.this)) {
            return;
        }

        // Only one suggestion request runs at a time. A keystroke arriving while one is pending
        // starts none; the text current when it finishes is requested then.
        if (loadingBooks) {
            return;
        }

        // Set before execute and cleared in onFinally, so a failing request does not block later
        // ones.
        loadingBooks = true;

        LoadBookInfoTask bookInfoTask = new LoadBookInfoTask(context, keyword) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((RelatedBooks) o);
            }

            protected void handleResult(RelatedBooks result) throws Exception {
                super.onSuccess(result);
                // A null result adds nothing; onFinally still runs and chases the latest text.
                if (result == null) {
                    return;
                }

                // Rows are added only if the field still holds the requested text, so rows from an
                // older request never mix with newer text.
                String currentSearchTxt = searchEditText.getText().toString();
                if (!currentSearchTxt.equals(keyword)) {// 当前内容与回调不一致，直接返回
                    return;
                }

                // Book names become SearchKeyword rows, and clicking one runs a search for that
                // name.
                List<String> names = result.getBooks();
                if (names != null && names.size() > 0) {
                    for (String name : names) {
                        lenovoListAdapter.addData(new SearchKeyword(name), null);
                    }
                }

                // Authors get item type 0, categories 1 and tags 2, each group preceded by a
                // Divider. onItemClick and reportExposure branch on these types.
                List<BookSearchLenovoActItem> authors = result.getAuthors();

                if (authors != null && authors.size() > 0) {
                    lenovoListAdapter.addData(new Divider(), null);
                    for (BookSearchLenovoActItem item : authors) {
                        item.setItemType(0);
                        lenovoListAdapter.addData(item, null);
                    }
                }

                List<BookSearchLenovoActItem> types = result.getCategory();

                if (types != null && types.size() > 0) {
                    lenovoListAdapter.addData(new Divider(), null);
                    for (BookSearchLenovoActItem item : types) {
                        item.setItemType(1);
                        lenovoListAdapter.addData(item, null);
                    }
                }

                List<BookSearchLenovoActItem> labels = result.getTag();

                if (labels != null && labels.size() > 0) {
                    lenovoListAdapter.addData(new Divider(), null);
                    for (BookSearchLenovoActItem item : labels) {
                        item.setItemType(2);
                        lenovoListAdapter.addData(item, null);
                    }
                }
            }

            // A single notify covers every row added in handleResult, and it runs even after an
            // early return.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (lenovoListAdapter != null) {
                    lenovoListAdapter.notifyDataSetChanged();
                }
                // The flag is cleared before the follow-up call so that the call is not skipped.
                // For example, a request for "a" runs while "ab" and "abc" are typed; both
                // keystrokes skip their own requests, and here "abc" differs from "a", so one
                // request for "abc" starts. Empty text starts none.
                loadingBooks = false;
                String latestTxt = searchEditText.getText().toString();
                if (StringUtil.isNotEmpty(latestTxt) && !latestTxt.equals(keyword)) {
                    loadSearchSuggestions(context, latestTxt);
                }
            }
        };

        bookInfoTask.execute();
    }

    /**
     * Pauses tracking for whichever panel was showing. Tracking for the suggestion panel is
     * resumed only when it was hidden, so keystrokes after the first do not resume it again.
     */
    private void showLenovoList() {
        if (resultListView.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(resultPageState, PageTracker.get_act_sr(PageName.shou_suo_jie_guo.name(), getBehaviorExtras()));
        } else if (hotKeyLayout.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(homePageState, PageTracker.get_act_sr(PageName.shou_suo.name(), getBehaviorExtras()));
        }
        if (lenovoListView.getVisibility() != View.VISIBLE) {
            PageTracker.onResume(lenovoPageState);
        }
        hotKeyLayout.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);

        // On the first show, the exposure window and the suggestion dedup map are reset, so items
        // are reported again each time the panel opens, and a suggestion page view is logged.
        if (lenovoListView.getVisibility() != View.VISIBLE) {
            DroidUtil.reportEventWithKeyValue("Search_Think_PV", currentKeyword);
            lenovoFirstVisible = -1;// 重置
            lenovoLastVisible = -1;
            lenovoLastIndex = -1;
            reportedThink.clear();

            StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_lian_xiang.name(), PageName.page_self.name(), null, getKeywordParams()).addPageHistoryMap(getBehaviorPath()));
        }
        lenovoListView.setVisibility(View.VISIBLE);
    }

    /**
     * The keyboard search key goes through the search icon's click, so the network check and
     * submitSearch apply. Returning true consumes every editor action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {// click "search" key in
            // soft keyboard
            searchImage.performClick();
        }
        return true;
    }

    /**
     * 加载本地保存搜索历史
     */
    private void loadSearchHistory() {
        // Reloads the saved keywords into the history list and then shows or hides the history
        // title and footer to match.
        LoadSearchHistoryTask task = new LoadSearchHistoryTask(this) {
            @Override
            protected void onSuccess(List<String> o) throws Exception {
                handleResult(o);
            }

            protected void handleResult(List<String> strings) throws Exception {

                super.onSuccess(strings);

                boolean hadHis = false;

                // The old rows are cleared first; hadHis records that something was removed, so an
                // empty reload still redraws the list.
                if (historyListAdapter.getCount() > 0) {
                    historyListAdapter.clearItems();
                    hadHis = true;
                }

                // With no saved history the list stays empty and recentKeywords keeps its old
                // value.
                if (strings == null || strings.size() == 0) {
                    if (hadHis) {
                        historyListAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                for (String str : strings) {
                    historyListAdapter.addItem(new SearchKeyword(str), null);
                }

                recentKeywords = strings;

                historyListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                if (!historyHeadLayout.isClickable()) {
                    historyHeadLayout.setClickable(true);
                }

                if (historyListAdapter.getCount() < 1) {
                    historyTitleView.setVisibility(View.GONE);
                    historyFooterView.setVisibility(View.GONE);
                } else {
                    historyFooterView.setVisibility(View.VISIBLE);
                    historyTitleView.setVisibility(View.VISIBLE);
                }
            }
        };

        task.execute();
    }

    /**
     * 防止重复上报
     */
    private Map<String, String> reportedHistory = new HashMap<String, String>();
    /**
     * Suggestion exposure keys; cleared each time the suggestion panel opens.
     */
    private Map<String, String> reportedThink = new HashMap<String, String>();
    /**
     * Result exposure keys; cleared when loadSearchResult first shows the result list.
     */
    private Map<String, String> reportedResult = new HashMap<String, String>();

    /**
     * Dispatches on the list that was clicked. History rows, SearchKeyword suggestions and grid
     * hot words without a land model set keyword and fall through to doSearch at the end; the
     * result-list branch and the other suggestion and hot-word cases return first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent == historyListView) {// 历史
            // Header and footer positions map outside the adapter range and are ignored here.
            int index = position - historyListView.getHeaderViewsCount();
            if (index < 0 || index >= historyListAdapter.getCount()) {
                return;
            }

            SearchKeyword data = historyListAdapter.getItem(index).getData();

            keyword = data.getStr();
            // The clicked word is sent as action params for the history click event.
            trackParams.clear();
            trackParams.put("words", keyword);
            StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索历史_item", trackParams, null));
        } else if (parent == lenovoListView) {// 联想
            // The suggestion list has no headers, so the position indexes the adapter directly.
            AdapterItem ai = lenovoListAdapter.getAdapterItem(position);
            Object data = ai.getModel();

            if (data instanceof PlaceholderModel) {
                return;
            }

            if (data instanceof Divider) {// 分割线
                return;
            }

            // Shelf book rows return without opening anything.
            if (data instanceof Book) {
                return;
            }

            // Turns the collapsed shelf group into the full list. For example, with book 0 at 0,
            // the Divider at 1, look-all at 2 and the placeholder at 3, removing 2 and then 1
            // leaves book 0 and the placeholder. Inserting books 1 and 2 from index 1 gives book
            // 0, book 1, book 2, placeholder. The removal order matters: removing 1 first would
            // shift look-all to 1.
            if (data instanceof BookSearchLenovoLookAllItem) {

                lenovoListAdapter.removeData(position);
                lenovoListAdapter.removeData(position - 1);// 删除分割线
                int startIndex = position - 1;
                for (int i = 1; i < thinkBooks.size(); i++) {
                    lenovoListAdapter.insertData(startIndex, thinkBooks.get(i), null);
                    startIndex += 1;
                }

                // The exposure window is reset so the inserted books are reported on the next
                // scroll.
                lenovoFirstVisible = -1;// reset
                lenovoLastVisible = -1;
                lenovoLastIndex = -1;

                lenovoListAdapter.notifyDataSetChanged();

                StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_lian_xiang.name(), "全部书架_button", null, getKeywordParams()));

                return;
            }

            if (data instanceof BookSearchLenovoActItem) {
                BookSearchLenovoActItem lenovoItem = (BookSearchLenovoActItem) data;
                Category category = new Category();
                // Type 0 opens the author home page. Type 1 opens the category with the item's id
                // and name. Type 2 opens the item's parent category with the tag id as an extra
                // argument.
                if (lenovoItem.getItemType() == 0) {
                    DroidUtil.reportEventWithKeyValue("Search_Think_Author_Click", lenovoItem.getName());

                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_lian_xiang.name(), "作者_item", lenovoItem.buildUploadParams(), getKeywordParams()));

                    Intent intent = AuthorHomePageActivity.createIntent(this, lenovoItem.getName());
                    SupperActivity.attachPageFrom(TimedCode.create("087"), intent);
                    startActivity(intent);
                } else if (lenovoItem.getItemType() == 1) {
                    DroidUtil.reportEventWithKeyValue("Search_Think_Type_Click", lenovoItem.getName());
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_lian_xiang.name(), "分类_item", lenovoItem.buildUploadParams(), getKeywordParams()));
                    category.setId(lenovoItem.getId());
                    category.setName(lenovoItem.getName());
                    Intent intent = ClassifyDetailsActivity.createIntent(this, category);
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("84", lenovoItem.getName()), intent);
                    startActivity(intent);
                } else if (lenovoItem.getItemType() == 2) {
                    DroidUtil.reportEventWithKeyValue("Search_Think_Label_Click", lenovoItem.getName());
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_lian_xiang.name(), "标签_item", lenovoItem.buildUploadParams(), getKeywordParams()));
                    category.setId(lenovoItem.getCategory().getId());
                    category.setName(lenovoItem.getCategory().getName());
                    Intent intent = ClassifyDetailsActivity.createIntent(this, category, lenovoItem.getId());
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("85", lenovoItem.getName()), intent);
                    startActivity(intent);
                }
                return;
            }

            // A suggested book name becomes the keyword and falls through to doSearch.
            if (data instanceof SearchKeyword) {

                SearchKeyword dataInfo = (SearchKeyword) data;

                Map<String, String> params = new HashMap<String, String>();
                params.put("book_name", dataInfo.getStr());

                DroidUtil.reportEventWithKeyValue("Search_Think_Book_Click", dataInfo.getStr());
                StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_lian_xiang.name(), "书籍_item", params, getKeywordParams()));

                keyword = dataInfo.getStr();
            }

        } else if (parent == hotKeyGridView) {
            // Without a current batch there is nothing to index by position.
            if (currentHotWords == null || currentHotWords.size() == 0) {
                return;
            }
            BookSearchHotKeyItem item = currentHotWords.get(position);
            StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索热词_item", item.getUploadParams(), null));
            DroidUtil.reportEventWithKeyValue("Search_Hot_Word", item.getWords());
            // A hot word with a land model opens its target with page params and source code "014"
            // plus the tab name, and runs no search.
            if (item.getLandModel() != null) {
                JumpTarget target = item.getLandModel();
                target.setTempIntentData(buildPageParams());
                target.setSf(TimedCode.createTitleMap("014", getTabName()));
                LandRouter.dispatchLand(this, target);
                return;
            }
            keyword = item.getWords();
        } else if (parent == resultListView) {

            // Any exception while reading the clicked row is printed and swallowed, and the click
            // does nothing.
            try {
                // Subtracts the one result header to get the adapter index.
                int pos = position - resultListView.getHeaderViewsCount();
                AdapterItem ai = resultListAdapter.getAdapterItem(pos);
                Object data = ai.getModel();

                if (data instanceof PlaceholderModel) {// 空白矫正，直接返回
                    return;
                }

                if (data instanceof Divider) {// 分割线
                    return;
                }

                if (data instanceof TagResult) {
                    // label or type,two action
                    return;
                }

                if (data instanceof RelateBooks) {
                    // related books,no action
                    return;
                }

                if (data instanceof BookPager) {
                    return;
                }

                // For a book, a view event goes to TaskRunner. When its PageInfo's getPageIndex()
                // is 2, a search-click event is sent too, and any PageInfo extra adds the "dg_"
                // prefix to the name reported for the click.
                if (data instanceof BookSummary) {
                    BookSummary dataBook = (BookSummary) data;
                    String bid = dataBook.getId();
                    String bookName = dataBook.getTitle();
                    TaskRunner.reportEvent(bid, app.event.ActionType.View, dataBook.getRequestId());
                    String detailName = bookName;
                    if (ai.getExtraData() instanceof PageInfo) {
                        if (((PageInfo) ai.getExtraData()).getPageIndex() == 2) {
                            TaskRunner.reportEvent(bid, app.event.ActionType.Search_click, dataBook.getRequestId());
                        }
                        detailName = "dg_" + bookName;
                    }

                    // The event name follows searchMode and becomes the recommended-book name for
                    // rows whose PageInfo has hasMore.
                    String event = searchMode == 1 ? "书籍_item" : "猜你喜欢_item";// 默认列表页

                    boolean shouldReport = false;
                    if (ai.getExtraData() instanceof PageInfo) {
                        if (((PageInfo) ai.getExtraData()).getHasMore()) {
                            shouldReport = true;
                            event = "推荐书_item";
                        }
                    }
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), event, dataBook.buildParamsMap(), getKeywordParams()));

                    DroidUtil.reportEventWithKeyValue(shouldReport ? "Search_Result_Rec_Click" : "Search_Result_Book_Read", dataBook.getTitle());
                    DroidUtil.reportEventWithKeyValue("Search_Result_Clicked", detailName);

                    Intent detailIntent = BookDetailsActivity.createIntent(this, bid, bookName, getClass().getSimpleName());
                    // The source code is attached only when a keyword exists; recommended books
                    // use "086" with their title, the others buildSourceTitle().
                    if (StringUtil.isNotEmpty(keyword)) {
                        TimedCode timedCode = shouldReport ? TimedCode.createTitleMap("086", dataBook.getTitle()) : buildSourceTitle();
                        attachPageFrom(timedCode, detailIntent);
                    }
                    startActivityForResult(detailIntent, REQ_DETAIL_CODE);
                    return;
                }

                // An author row opens that author's home page with source code "087".
                if (data instanceof AuthorInfo) {
                    AuthorInfo authorInfo = (AuthorInfo) data;
                    DroidUtil.reportEventWithKeyValue("Search_Result_Author_Click", authorInfo.getAuthor());
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "作者_item", authorInfo, getKeywordParams()));
                    Intent intent = AuthorHomePageActivity.createIntent(this, authorInfo.getAuthor());
                    SupperActivity.attachPageFrom(TimedCode.create("087"), intent);
                    startActivity(intent);
                }

                // Type 1 is logged as the banner event and other types as the new-media event.
                // When a land target exists it is opened with code "086" built from the type and
                // description.
                if (data instanceof QueryItem) {
                    QueryItem qi = (QueryItem) data;
                    DroidUtil.reportEventWithKeyValue("Search_Result_Banner_Click", currentKeyword);
                    String eventName = qi.getType() == 1 ? "推荐banner_item" : "推荐新媒体_item";
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), eventName, qi.buildUploadParams(), getKeywordParams()));

                    JumpTarget target = qi.getLand();
                    if (target != null) {

                        target.setSf(TimedCode.createTitleMap("086", qi.getType() + ":" + qi.getDesc()));
                        target.setTempIntentData(buildPageParams());
                        LandRouter.dispatchLand(this, target);
                    }
                }

                // 联想好友 点击
                if (data instanceof UserListResult) {
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "匹配上传书_item", null, getKeywordParams()));
                    startActivity(BookFriendRecommendListActivity.newIntent(this, keyword));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Reached only by the paths above that set keyword.
        doSearch();
    }

    /**
     * Builds extras for landed pages: the origin page name, the page history JSON and, when
     * behavior extras exist, their JSON. getBehaviorExtras() here returns a map, possibly empty,
     * so the last entry is always added.
     */
    private Map<String, String> buildPageParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("_s_from_m_address_e_", PageName.shou_suo.name());
        String history = SupperActivity.buildPageHistoryJson(getIntent(), null);
        map.put("KEY_FROM_PAGE_HISTORY", history);
        Map<String, Object> extras = getBehaviorExtras();
        if (extras != null) {
            map.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(extras));
        }
        return map;
    }

    /**
     * Returns null for empty typed text so that buildTrackEvent creates its own map.
     */
    public Map<String, String> getKeywordParams() {
        if (StringUtil.isEmpty(currentKeyword)) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyWord", currentKeyword);
        return params;
    }

    /**
     * If keyword equals one of the grid hot words, the source is "014" with the tab name;
     * otherwise it is "015" when the no-result message shows and "013" otherwise, both with
     * keyword. The top three hot words are not in hotWords, so they take the keyword codes.
     */
    private TimedCode buildSourceTitle() {
        TimedCode sourceTitle = null;
        boolean isHotWord = false;
        for (BookSearchHotKeyItem item : hotWords) {
            if (keyword != null && keyword.equals(item.getWords())) {
                isHotWord = true;
                break;
            }
        }
        if (isHotWord) {
            sourceTitle = TimedCode.createTitleMap("014", getTabName());// 热门搜索
        } else {
            if (resultMsgView != null && resultMsgView.getVisibility() == View.VISIBLE) {
                sourceTitle = TimedCode.createTitleMap("015", keyword);
            } else {
                sourceTitle = TimedCode.createTitleMap("013", keyword);
            }
        }
        return sourceTitle;
    }

    private void doSearch() {
        // An empty keyword only shows a toast.
        if (StringUtil.isEmpty(keyword)) {
            ToastUtil.show(this, "searchKey is null");
            return;
        }

        // 切换 https/http 的调试口令
        if (keyword.equalsIgnoreCase("sampletest:debug001")) {
            // A keyword matching this command, ignoring case, flips the AppPreferences ready flag,
            // shows its new value and returns before any history write or search.
            boolean isReady = AppPreferences.isReady();
            AppPreferences.setReady(!isReady);
            isReady = AppPreferences.isReady();

            ToastUtil.show(this, isReady ? "https" : "http");
            return;
        }

        DroidUtil.reportEventWithKeyValue("Search_Keyword", keyword);

        // The keyboard is hidden before the results load.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);// 强制隐藏键盘

        // The keyword is saved to history before the search; loadSearchHistory below reloads the
        // list so it shows when the user returns to the home panel.
        LoadSearchHistoryTask.addSearchHistory(keyword);

        // Only ACTION_NORMAL intents load results. Every factory here sets it; any other action
        // saves history and hides the keyboard only.
        if ("ACTION_NORMAL".equals(getIntent().getAction())) {
            // resultStatus is reset before the new first page so the page view reports the new
            // search's status. Page 1 loads with a progress dialog.
            resultStatus = 0;
            showResultView();
            loadSearchResult(keyword, 1, true);
            loadSearchHistory();
        }
    }

    /**
     * 显示结果视图
     */
    private void showResultView() {

        // Pauses tracking for the panel being left. All result views are hidden too, including the
        // list, which the search's onFinally shows again and uses to decide whether to log a page
        // view.
        if (hotKeyLayout.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(homePageState, PageTracker.get_act_sr(PageName.shou_suo.name(), getBehaviorExtras()));
        } else if (lenovoListView.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(lenovoPageState, PageTracker.get_act_sr(PageName.shou_suo_lian_xiang.name(), getBehaviorExtras()));
        }

        hotKeyLayout.setVisibility(View.GONE);
        lenovoListView.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
        resultImageView.setVisibility(View.GONE);
        resultMsgView.setVisibility(View.GONE);
        friendRootLayout.setVisibility(View.GONE);

        // Result tracking resumes now, before the list becomes visible.
        PageTracker.onResume(resultPageState);

    }

    @Override
    public void onClick(View v) {
        if (v == changeKeywordView) {

            refreshHotWords();
            DroidUtil.reportEvent(this, "Search_Change");
        } else if (v == searchImage) {
            // Without a network the search is refused with a toast.
            if (!NetworkUtil.isAvailable(this)) {
                ToastUtil.show(this, "亲，木有网络，请检测网络连接！");
                return;
            }
            submitSearch();
        } else if (v == historyHeadLayout) {

            // With no history rows there is nothing to clear, and only a toast is shown.
            if (historyListAdapter == null || historyListAdapter.getCount() == 0) {
                ToastUtil.show(this, "暂无可操作数据!");
                return;
            }

            String title = "清除提示";
            String msg = "是否清除本地搜索记录?";

            // Only onOK clears; it deletes the stored history, empties the list and hides the
            // title and footer.
            SupperActivity.showConfirmDialog(this, title, msg, null, new ConfirmDialog.DialogCallback() {

                @Override
                public void onOK(Bundle extraData) {
                    LoadSearchHistoryTask.clearSearchHistory();
                    if (historyListAdapter != null) {
                        historyListAdapter.clearItems();
                        historyListAdapter.notifyDataSetChanged();

                        historyTitleView.setVisibility(View.GONE);
                        historyFooterView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel(Bundle extraData) {

                }
            });

            return;
        } else if (v == backImage) {
            // With the isH5 extra set, back always finishes. Otherwise, from the results or
            // suggestions it first returns to the home panel.
            boolean fromSplash = getIntent().getBooleanExtra("isH5", false);
            if (fromSplash == false && hotKeyLayout.getVisibility() == View.GONE) {
                showHotView();
            } else {
                finish();
            }
        } else if (v == deleteSearchImage) {

            // Setting empty text fires the watcher, which hides the clear button and returns.
            // Resetting the hint to searchHint lets the next field click load a default keyword.
            searchEditText.setText("");// Clean
            searchEditText.setHint(searchHint);
            deleteSearchImage.setVisibility(View.GONE);

            // Suggestions are cleared here because showHotView's setText("") finds the field
            // already empty.
            lenovoListAdapter.clearData();
            lenovoListAdapter.notifyDataSetChanged();

            showHotView();
        } else if (v == searchEditText) {

            // Loads or rotates a default keyword only while the generic hint shows, so repeat
            // clicks keep the shown default keyword.
            if (searchEditText.getHint().equals(searchHint)) {
                loadDefaultKeywords();
            }

            return;
        } else if (v == hotTab) {
            // A click on the active tab, or during a load, is ignored. Tab loads show a progress
            // dialog and pass refreshTabs false, so history is not reloaded.
            if (tabType == -1 || hotWordsLoading) {
                return;
            }
            StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索热词_tab", buildTabParams("热搜"), null));
            DroidUtil.reportEventWithKeyValue("Search_Tab_Click", "热搜");
            loadHotWords(this, -1, true, false);
            return;
        } else if (v == womanTab) {
            if (tabType == 2 || hotWordsLoading) {
                return;
            }
            StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索热词_tab", buildTabParams("女生"), null));
            DroidUtil.reportEventWithKeyValue("Search_Tab_Click", "女生");
            loadHotWords(this, 2, true, false);
            return;
        } else if (v == manTab) {
            if (tabType == 1 || hotWordsLoading) {
                return;
            }
            StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索热词_tab", buildTabParams("男生"), null));
            DroidUtil.reportEventWithKeyValue("Search_Tab_Click", "男生");
            loadHotWords(this, 1, true, false);
            return;
        } else if (v == friendRootLayout) {
            startActivity(BookFriendRecommendListActivity.newIntent(this, keyword));
        }
    }

    /**
     * tabType 1 and 2 map to their tab labels; any other value maps to the hot label.
     */
    private String getTabName() {
        if (tabType == 1) {
            return "男生";
        } else if (tabType == 2) {
            return "女生";
        }
        return "热搜";
    }

    /**
     * The map is serialized to JSON by buildTrackEvent as action params.
     */
    private Map<String, Object> buildTabParams(String tabName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tabName", tabName);
        return params;
    }

    /**
     * Any tabType other than -1 and 1 highlights the third tab.
     */
    private void updateTabColors() {
        int normalColor = Color.parseColor("#797979");
        int selectColor = Color.parseColor("#529bff");
        if (tabType == -1) {
            hotTab.setTextColor(selectColor);
            manTab.setTextColor(normalColor);
            womanTab.setTextColor(normalColor);
        } else if (tabType == 1) {
            manTab.setTextColor(selectColor);
            hotTab.setTextColor(normalColor);
            womanTab.setTextColor(normalColor);
        } else {
            womanTab.setTextColor(selectColor);
            hotTab.setTextColor(normalColor);
            manTab.setTextColor(normalColor);
        }
    }

    /**
     * Resumes home tracking, pauses the panel being left, shows only the home panel, hides the
     * keyboard when the input method is active and clears the field. Clearing fires the watcher,
     * which only hides the clear button.
     */
    private void showHotView() {

        PageTracker.onResume(homePageState);

        if (resultListView.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(resultPageState, PageTracker.get_act_sr(PageName.shou_suo_jie_guo.name(), getBehaviorExtras()));
        } else if (lenovoListView.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(lenovoPageState, PageTracker.get_act_sr(PageName.shou_suo_lian_xiang.name(), getBehaviorExtras()));
        }

        hotKeyLayout.setVisibility(View.VISIBLE);
        lenovoListView.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
        resultImageView.setVisibility(View.GONE);
        resultMsgView.setVisibility(View.GONE);
        friendRootLayout.setVisibility(View.GONE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }

        if (StringUtil.isNotEmpty(searchEditText.getText().toString())) {
            searchEditText.setText("");
        }
    }

    /**
     * 触发搜索
     */
    private void submitSearch() {
        // An empty field falls back to the hint, so a shown default keyword can be submitted
        // without typing.
        String searchKey = searchEditText.getText().toString();
        if (StringUtil.isEmpty(searchKey)) {

            searchKey = searchEditText.getHint().toString();

            // An empty hint, or the generic hint, cannot be searched, and a toast asks for input.
            if (StringUtil.isEmpty(searchKey) || searchKey.equals(searchHint)) {
                ToastUtil.show(this, searchHint);
                return;
            }

            // 默认词处理
            if (defaultKeywords != null && defaultKeywordMap.size() > 0 && defaultKeywordMap.containsKey(searchKey)) {
                // A hint found in defaultKeywordMap opens that book's details with code "83"
                // instead of searching. The lookup works because the hint and the map keys are
                // both passed through replaceTrim_R_N and then trimmed.
                DefaultKeyword dk = defaultKeywordMap.get(searchKey);
                if (dk != null) {
                    Intent intent = BookDetailsActivity.createIntent(this, dk.getBookId(), dk.getTitle(), BookSearchActivity.class.getName());
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("83", dk.getTitle()), intent);
                    startActivity(intent);
                    StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索框默认词", dk, null));
                    DroidUtil.reportEventWithKeyValue("Search_Default_Done", dk.getBookId());
                }
                // Returns even when the map holds null for the key, so no search runs.
                return;
            }
        }

        // Typed text, or a hint not found in the map, becomes the keyword.
        keyword = searchKey;
        doSearch();
    }

    /**
     * 加载默认搜索词
     */
    private void loadDefaultKeywords() {

        // Once the list is loaded, only the hint changes; the request runs only while
        // defaultKeywords is null.
        if (defaultKeywords != null) {
            rotateHintKeyword();
            return;
        }

        LoadSearchHinitTxtTask task = new LoadSearchHinitTxtTask(this) {
            @Override
            protected void onSuccess(DefaultKeywordList o) throws Exception {
                handleResult(o);
            }

            protected void handleResult(DefaultKeywordList result) throws Exception {
                super.onSuccess(result);
                // A null or empty response leaves defaultKeywords null, so the next focus change
                // or field click retries the request.
                if (result == null || result.getItems() == null || result.getItems().size() < 1) {
                    return;
                }

                defaultKeywords = result.getItems();

                // The map is filled only once, keyed by the title as shown in the hint.
                // submitSearch looks up the shown hint in it.
                if (defaultKeywordMap.size() == 0) {
                    for (DefaultKeyword dk : defaultKeywords) {
                        defaultKeywordMap.put(StringUtil.replaceTrim_R_N(dk.getTitle()).trim(), dk);
                    }
                }

                // The first hint is chosen right after the list arrives.
                rotateHintKeyword();
            }
        };

        task.execute();
    }

    /**
     * 随机选取提示语
     */
    private void rotateHintKeyword() {
        // Without default keywords the hint stays as it is.
        if (defaultKeywords == null || defaultKeywords.size() == 0) {
            return;
        }

        // Math.random() is below 1, so for 5 keywords the index is 0 to 4.
        int randomIndex = (int) ((Math.random() * defaultKeywords.size()));

        DefaultKeyword dk = defaultKeywords.get(randomIndex);

        String word = dk.getTitle();

        // Every rotation logs a view event and a PV for the chosen keyword, with no dedup.
        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo.name(), "搜索框默认词", dk, null));
        DroidUtil.reportEventWithKeyValue("Search_Default_PV", dk.getBookId());

        // The hint is set in the trimmed form used as keys in defaultKeywordMap.
        searchEditText.setHint(StringUtil.replaceTrim_R_N(word).trim());
    }

    private BookSearchHotKeyAdapter hotKeyAdapter;

    /**
     * 加载热词
     */
    private void loadHotWords(final Context context, int channelType, final boolean showProgress, final boolean refreshTabs) {

        // Only one hot-word load runs at a time; a tab click during a load is also blocked by the
        // tab checks.
        if (hotWordsLoading) {
            return;
        }
        hotWordsLoading = true;

        // Requests hot words for channelType. The result arrives in onSuccess as a list of
        // BookSearchHotKeyItem.
        ChapterListTask3 task = new ChapterListTask3(context, channelType) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((List<BookSearchHotKeyItem>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();

                // The dialog shows only for tab switches; the initial load passes false.
                if (showProgress) {
                    BookSearchActivity.this.showProgressDialog("加载中...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // The flag clears on success or failure. Search history is reloaded only when
                // refreshTabs is true, which is the initial load.
                super.onFinally();
                hotWordsLoading = false;
                if (showProgress) {
                    BookSearchActivity.this.closeProgressDialog();
                }

                if (refreshTabs) {
                    loadSearchHistory();
                }
            }

            protected void handleResult(List<BookSearchHotKeyItem> hotWordsTmp) throws Exception {
                super.onSuccess(hotWordsTmp);
                // An empty response keeps the previous words, tabType and tab colors.
                if (hotWordsTmp == null || hotWordsTmp.size() == 0) {
                    return;
                }

                List<BookSearchHotKeyItem> gridHotWords = new ArrayList<BookSearchHotKeyItem>();
                List<BookSearchHotKeyItem> topHotWords = new ArrayList<BookSearchHotKeyItem>();

                // Rank indexes 1 to 3 go to the top rows and the rest to the grid; for example,
                // indexes 1 to 10 give 3 top rows and 7 grid words.
                for (int i = 0; i < hotWordsTmp.size(); i++) {
                    int index = hotWordsTmp.get(i).getIndex();
                    if (index == 1 || index == 2 || index == 3) {
                        topHotWords.add(hotWordsTmp.get(i));
                    } else {
                        gridHotWords.add(hotWordsTmp.get(i));
                    }
                }
                // Replacing both hotWords and the queue makes a tab switch start its rotation at
                // the first grid word.
                hotWords.clear();
                hotWords.addAll(gridHotWords);

                hotWordQueue.clear();
                hotWordQueue.addAll(gridHotWords);
                // Fills the first grid batch, then the top rows, then records the loaded channel
                // and recolors the tabs.
                refreshHotWords();
                fillHotWordGrid(topHotWords);

                tabType = getChannelType();
                updateTabColors();
            }
        };

        task.execute();
    }

    /**
     * 换一批热词
     */
    private void refreshHotWords() {

        // With no grid words the grid keeps its current batch.
        if (hotWords.size() == 0) {
            return;
        }

        if (hotKeyAdapter.getCount() != 0) {
            hotKeyAdapter.clearData();
        }

        this.currentHotWords = new ArrayList<BookSearchHotKeyItem>();

        // The batch size is 8. The queue is refilled only on the first pass, and the loop also
        // stops once a poll empties the queue. With 10 words the batches are 8, 2, 8, 2 and so on;
        // with 5 words each batch holds all 5. A batch has no duplicates.
        int exchangeCount = 8;
        int count = 0;

        // 队列取空后停止本批
        do {
            if (hotWordQueue.size() == 0) {
                for (BookSearchHotKeyItem item : hotWords) {
                    hotWordQueue.add(item);
                }
            }

            BookSearchHotKeyItem item = hotWordQueue.poll();

            if (item == null) {
                break;
            }

            currentHotWords.add(item);
        } while (++count < exchangeCount && hotWordQueue.size() != 0);

        // 上报 :防重复
        for (int i = 0; i < currentHotWords.size(); ++i) {
            // Each word is added to the grid adapter; its view is reported only once per activity
            // through reportedHotWords.
            BookSearchHotKeyItem item = this.currentHotWords.get(i);
            hotKeyAdapter.addData(item, null);

            if (!this.reportedHotWords.containsKey(item.getWords())) {
                DroidUtil.reportEventWithKeyValue("Search_Hot_Word_PV", item.getWords());
                StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo.name(), "搜索热词_item", item.getUploadParams(), null));
                reportedHotWords.put(item.getWords(), "");
            }
        }

        hotKeyAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each top hot word to child i of hotBookParent. An exception, such as a missing child
     * view, is printed and the remaining items are not bound.
     */
    private void fillHotWordGrid(List<BookSearchHotKeyItem> hotList) {
        if (hotList == null || hotList.size() == 0) {
            return;
        }

        try {
            for (int i = 0; i < hotList.size(); i++) {
                final BookSearchHotKeyItem item = hotList.get(i);

                RelativeLayout parent = (RelativeLayout) hotBookParent.getChildAt(i);
                ImageView iconImage = (ImageView) parent.getChildAt(0);
                TextView indexText = (TextView) parent.getChildAt(1);
                TextView nameText = (TextView) parent.getChildAt(2);

                // Shows the rank number on a badge colored by createRankDrawable; the cover loads
                // with a default book image.
                indexText.setText("" + item.getIndex());
                Drawable drawable = createRankDrawable(item.getIndex());
                indexText.setBackgroundDrawable(drawable);
                nameText.setText(item.getWords());
                ImageLoaderUtil.displayPubImageRes(item.getImg(), iconImage, R.drawable.ic_book_default);

                // The row click does the same as a grid click: log the event, open the land target
                // if there is one, otherwise search for the word.
                parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatUploader.addToDB(buildTrackEvent(ActionType.click, PageName.shou_suo.name(), "搜索热词_item", item.getUploadParams(), null));
                        DroidUtil.reportEventWithKeyValue("Search_Hot_Word", item.getWords());
                        if (item.getLandModel() != null) {
                            JumpTarget target = item.getLandModel();
                            target.setTempIntentData(buildPageParams());
                            target.setSf(TimedCode.createTitleMap("014", getTabName()));
                            LandRouter.dispatchLand(BookSearchActivity.this, target);
                            return;
                        }
                        BookSearchActivity.this.keyword = item.getWords();
                        doSearch();
                    }
                });

                // Shares the dedup map with the grid, so a word shown in both places is reported
                // once.
                if (!reportedHotWords.containsKey(item.getWords())) {
                    StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo.name(), "搜索热词_item", item.getUploadParams(), null));
                    reportedHotWords.put(item.getWords(), "");
                    DroidUtil.reportEventWithKeyValue("Search_Hot_Word_PV", item.getWords());
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ranks 1, 2 and 3 get their own badge colors and every other rank the default gray, with a 1
     * dp corner radius.
     */
    private Drawable createRankDrawable(int rank) {
        GradientDrawable drawable = new GradientDrawable();
        int color = Color.parseColor("#cccccc");
        if (rank == 1) {
            color = Color.parseColor("#e8554d");
        } else if (rank == 2) {
            color = Color.parseColor("#f0841b");
        } else if (rank == 3) {
            color = Color.parseColor("#f0ad39");
        }
        drawable.setColor(color);
        drawable.setCornerRadius(DensityUtil.dip2px(this, 1));

        return drawable;
    }

    /**
     * Tag clicks index currentHotWords like the grid. A land target here is opened without a
     * source code, and the hot-word event is reported after doSearch.
     */
    @Override
    public void onTagClick(View tagView, int position) {
        if (currentHotWords == null || currentHotWords.size() == 0) {
            return;
        }

        BookSearchHotKeyItem item = currentHotWords.get(position);
        if (item.getLandModel() != null) {
            JumpTarget target = item.getLandModel();
            target.setTempIntentData(buildPageParams());
            LandRouter.dispatchLand(this, target);
            return;
        }

        keyword = item.getWords();
        doSearch();

        HashMap<String, String> className = new HashMap<String, String>();
        className.put("Search_Hot_Word", keyword);
        DroidUtil.reportEventWithParams(this, "Search_Hot_Word", className);
    }

    /**
     * 加载搜索结果，无结果时展示排行榜
     */
    private void loadSearchResult(String keyword, int page, final boolean showProgress) {
        // A pull or load-more is skipped while a search runs, and a new search replaces the
        // running one. searchMode becomes 1 only once a request actually starts.
        if (searching && !showProgress) {
            // A pull or load-more is dropped while a search is running; a new search (showProgress
            // true) is still started.
            return;
        }
        searchMode = 1;
        searching = true;
        // For example, a search for "a" takes 3 and a later search for "b" takes 4. The response
        // for "a" then sees 3 != 4 and is dropped in both handleResult and onFinally, and the "b"
        // request clears searching when it finishes.
        final int requestSeq = ++searchSeq;
        com.pelverix.task.BookInfoTask task = new com.pelverix.task.BookInfoTask(BookSearchActivity.this, keyword, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((SearchResult) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // Only new searches show a progress dialog; pulls and load-more rely on the list's
                // refresh indicators.
                if (showProgress) {
                    BookSearchActivity.this.showProgressDialog("正在搜索...");
                }
            }

            protected void handleResult(SearchResult result) throws Exception {
                super.onSuccess(result);
                // A superseded response changes nothing, so the newer search owns the list.
                if (requestSeq != searchSeq) {
                    return;
                }
                if (result == null) {
                    return;
                }

                if (resultListAdapter == null) {
                    return;
                }

                // currentPage is the page this task loaded, and onBottomRefresh asks for the next
                // one.
                resultEnd = result.isEnd();
                currentPage = getPageIndex();

                // getPageIndex() is stored as currentPage, and 1 means the first page. Only the first
                // page clears the list, reads getExtra() and getDetail(), and adds the author,
                // category, tag, inserted item and related books.
                if (getPageIndex() == 1) {

                    // The list is cleared for every first page, including a pull-to-refresh of the
                    // same keyword.
                    resultListAdapter.clearData();
                    refreshResultList();

                    // Friend data and the recommended pager are replaced on each first page, and
                    // may become null.
                    friendsData = getExtra();
                    if (friendsData != null) {
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), "匹配上传书_item", null, getKeywordParams()));
                    }

                    // The recommended pager is added first, with resultClickListener and a
                    // placeholder, only when it holds books.
                    recResult = getDetail();

                    if (recResult != null) {
                        List<BookSummary> books = recResult.getBooks();

                        if (books != null && books.size() > 0) {
                            resultListAdapter.addData(recResult, null, resultClickListener);
                            resultListAdapter.addData(new PlaceholderModel(), null);
                        }
                    }
                }

                List<BookSummary> books = result.getBooks();

                // An empty first page sets status 0 and falls back to the rank list unless a
                // recommended pager was shown. An empty later page just stops adding rows.
                if (books == null || books.size() == 0) {
                    if (getPageIndex() == 1) {
                        resultStatus = 0;

                        if (recResult == null) {
                            loadRankBooks(1);
                        }

                    }
                    return;
                }

                // 第一页 显示作者、分类、标签
                if (getPageIndex() == 1) {
                    // A non-empty first page sets status 1 and hides the rank-only header views.
                    resultStatus = 1;

                    friendRootLayout.setVisibility(View.GONE);
                    resultImageView.setVisibility(View.GONE);
                    resultMsgView.setVisibility(View.GONE);

                    // The page view value depends only on whether getTagDataSource() is 1.
                    DroidUtil.reportEventWithKeyValue("Search_Result_PV", result.getTagDataSource() == 1 ? "sx" : "dg");

                    // A friend row with a positive count goes above the author, category and tag
                    // rows, followed by a divider.
                    if (friendsData != null && friendsData.getCount() > 0) {

                        resultListAdapter.addData(friendsData, null);

                        resultListAdapter.addData(new Divider(), null);
                    }

                    // 作者出现
                    if (result.getAuthor() != null) {
                        resultListAdapter.addData(result.getAuthor(), null);
                    }

                    // 分类出现
                    if (result.getCategoryRst() != null && result.getCategoryRst().getCats() != null) {
                        // The category result is copied into a TagResult without cats.
                        // reportExposure uses the missing cats to report it under the category
                        // item name rather than the tag one.
                        CategoryResult cr = result.getCategoryRst();
                        TagResult tagResult = new TagResult();
                        tagResult.setId(cr.getCats().getId());
                        tagResult.setName(cr.getCats().getName());
                        tagResult.setBooks(cr.getBooks());
                        resultListAdapter.addData(tagResult, null);
                        resultListAdapter.addData(new PlaceholderModel(), null);
                    }

                    // 标签出现
                    if (result.getTagRst() != null) {
                        resultListAdapter.addData(result.getTagRst(), null);
                        resultListAdapter.addData(new PlaceholderModel(), null);
                    }

                }

                // The row count before this page's books is the base that calcInsertPosition
                // counts from.
                int position = resultListAdapter.getCount();

                for (int i = 0; i < books.size(); i++) {
                    BookSummary book = books.get(i);
                    // Regular books carry hasMore false and the page's tag data source, and open
                    // through bookClickListener.
                    PageInfo pageInfo = new PageInfo(false, result.getTagDataSource());
                    resultListAdapter.addData(book, pageInfo, bookClickListener);
                    // Every book takes two rows, book and divider, which is why calcInsertPosition
                    // doubles the query position.
                    resultListAdapter.addData(new Divider(), null);
                }

                // 运营飘红逻辑
                if (getPageIndex() == 1 && result.getQueryRst() != null) {
                    // Type 1 or 4 inserts the query item between placeholders. Other types insert
                    // the item's book with a hasMore PageInfo, marking it as recommended for
                    // clicks and exposure, followed by a divider.
                    QueryItem queryItem = result.getQueryRst();
                    int insertIndex = calcInsertPosition(result, position);

                    if (queryItem.getType() == 1 || queryItem.getType() == 4) {
                        // For insertIndex 6: a placeholder goes in at 5, pushing old row 5 to 6;
                        // the item goes in at 6 and a placeholder at 7. The result is old row 4,
                        // placeholder, item, placeholder, old row 5.
                        if (insertIndex > 0) {
                            resultListAdapter.insertData(insertIndex - 1, new PlaceholderModel(), null);// 加占位符,可视范围内不紧凑
                        }
                        resultListAdapter.insertData(insertIndex, queryItem, null);
                        resultListAdapter.insertData(insertIndex + 1, new PlaceholderModel(), null);
                    } else {
                        PageInfo pageInfo = new PageInfo(true, result.getTagDataSource());
                        BookSummary queryBook = queryItem.getBook();
                        resultListAdapter.insertData(insertIndex, queryBook, pageInfo, bookClickListener);
                        resultListAdapter.insertData(insertIndex + 1, new Divider(), null);
                    }
                }

                // 相关书籍
                if (getPageIndex() == 1 && result.getReleateBooks() != null && result.getReleateBooks().size() > 0) {
                    // Related books go in one RelateBooks row at the end of the first page.
                    DroidUtil.reportEventByName("Search_Result_Per_PV");
                    List<BookSummary> relaterBooks = result.getReleateBooks();
                    RelateBooks relateBooks = new RelateBooks(relaterBooks);
                    resultListAdapter.addData(relateBooks, null);
                }

                refreshResultList();

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // A search replaced by a newer one leaves the list to the newer one.
                if (requestSeq != searchSeq) {
                    return;
                }
                // Only the newest request reaches this point, so the dialog it opened is the one
                // closed.
                if (showProgress) {
                    BookSearchActivity.this.closeProgressDialog();
                }

                // The list is hidden only after showResultView, so a new search logs one result
                // page view with its keyword and status and resets the exposure state; pulls and
                // load-more do not.
                if (resultListView.getVisibility() != View.VISIBLE) {

                    resultFirstVisible = -1;// reset
                    resultLastVisible = -1;
                    resultLastIndex = -1;
                    reportedResult.clear();

                    trackParams.clear();
                    trackParams.put("keyword", BookSearchActivity.this.keyword);
                    String status = resultStatus == 0 ? "无" : "有";
                    trackParams.put("status", status);
                    StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), PageName.page_self.name(), null, trackParams)
                            .addPageHistoryMap(getBehaviorPath()));
                }

                // The list is shown even when the response was null or failed.
                resultListView.setVisibility(View.VISIBLE);
                // Only a first page scrolls back to the top. The call is posted so that it runs
                // after the new rows are laid out.
                final int pageNow = getPageIndex();
                resultListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pageNow == 1) {
                            resultListView.setSelection(0);
                        }
                    }
                });

                // Both refresh indicators are completed before searching is cleared.
                resultListView.setTopRefreshComplete();
                resultListView.setBottomRefreshComplete();
                searching = false;
            }
        };

        task.execute();
    }

    /**
     * Position 0 means the item goes right before this page's books. Otherwise each book counts as
     * two rows: base 4 with p = 2 gives 8, after two books. A target at or past the end goes to
     * the end; base 4 with 3 books gives 10 rows, so p = 5 (14) becomes 10.
     */
    private int calcInsertPosition(SearchResult result, int position) {
        QueryItem queryItem = result.getQueryRst();
        int p = queryItem.getPosition();
        if (p == 0) {
            return position;
        }
        List<BookSummary> books = result.getBooks();
        if (books == null || books.size() == 0) {
            return position;
        }

        int calcPosition = position + p * 2;
        if (calcPosition >= resultListAdapter.getCount()) {// 最后
            return resultListAdapter.getCount();
        } else {
            return calcPosition;
        }
    }

    private BookPager recResult;

    /**
     * Claims the recommended book with its id and the keyword, and on success redraws the pager
     * row at position in its claimed state.
     */
    private void receiveBook(final BookSummary book, final int position) {
        String bid = book.getId();
        BookInfoSyncTask task = new BookInfoSyncTask(this, bid, keyword) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((BeanResultData) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookSearchActivity.this.showProgressDialog("正在领取...");
            }

            protected void handleResult(BeanResultData dr) throws Exception {
                super.onSuccess(dr);

                if (dr == null) {
                    ToastUtil.show(BookSearchActivity.this, "领取失败,请稍后再试!");
                    return;
                }

                // Only status 200 or 1001 continues; any other status shows the server message.
                if (dr.getStatus() != 200 && dr.getStatus() != 1001) {
                    ToastUtil.show(BookSearchActivity.this, dr.getMessage());
                    return;
                }

                // A book in the response counts as success. The pager is marked with
                // setRecResult(2) and its row is replaced at position so the adapter draws the new
                // state.
                if (getBook() != null) {

                    if (recResult != null) {// 刷新
                        recResult.setRecResult(2);
                        resultListAdapter.removeData(position);
                        resultListAdapter.insertData(position, recResult, null, resultClickListener);
                        resultListAdapter.notifyDataSetChanged();
                    }

                    showReceiveSuccessPopup(getBook());
                    // After a claim the shelf is told to reload.
                    BookShelfFragment.sendReloadEvent();
                } else {
                    ToastUtil.show(BookSearchActivity.this, "领取失败,请稍后再试");
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookSearchActivity.this.closeProgressDialog();
            }

        };
        task.execute();
    }

    /**
     * 领取成功弹框
     */
    private void showReceiveSuccessPopup(final Book book) {
        // initInflater() prepares the inherited inflater before it is used.
        initInflater();

        View popview = inflater.inflate(R.layout.popup_search_receive_suc_window, null);
        // Any earlier popup is dismissed first, so only one shows at a time.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.MATCH_PARENT;

        ImageView popupWindowIcon = (ImageView) popview.findViewById(R.id.popup_search_receive_suc_icon);

        if (StringUtil.isNotEmpty(book.getGenericBookCoverURL())) {
            String imgUrl = null;
            try {
                imgUrl = book.getGenericBookCoverURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageLoaderUtil.displayBookCover(imgUrl, book, popupWindowIcon);
        }

        // The read button closes the popup and opens the claimed book with code "088" and the
        // keyword.
        popview.findViewById(R.id.popup_search_receive_suc_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();

                // 去阅读
                BookDetailsActivity.openBook(book, BookSearchActivity.this, TimedCode.createTitleMap("088", keyword));
            }
        });

        popview.findViewById(R.id.popup_search_receive_suc_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });

        // A full-screen focusable popup. Tapping its root view also dismisses it.
        popupWindow = new PopupWindow(popview, w, h, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });

        // A background drawable is set, which PopupWindow needs on older platform versions to
        // dismiss on back and on outside touches.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.showAtLocation(popview, Gravity.CENTER, 0, 0);
    }

    /**
     * Each step has its own try, so a failure in requestLayout does not skip the notify.
     */
    private void refreshResultList() {
        if (resultListAdapter != null) {
            try {
                resultListView.requestLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                resultListAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 排行榜页码
     */
    private int rankPage = 1;

    /**
     * Only one rank load runs at a time. searchMode becomes 2 before the request, so onTopRefresh
     * and onBottomRefresh page the rank list from then on.
     */
    private void loadRankBooks(int page) {
        if (loadingRank) {
            return;
        }

        searchMode = 2;// 排行榜
        loadingRank = true;

        LoadCategoryTask task = new LoadCategoryTask(this, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((RankResult) o);
            }

            protected void handleResult(RankResult result) throws Exception {
                super.onSuccess(result);
                if (result == null) {
                    return;
                }

                // rankPage holds the page just loaded; onBottomRefresh requests the next one until
                // rankEnd is true.
                rankEnd = result.isEnd();
                rankPage = getPage();

                List<BookSummary> books = result.getBooks();

                // An empty rank page changes nothing; onFinally still shows the list.
                if (books == null || books.size() == 0) {
                    return;
                }

                // 展示排行榜
                if (getPage() == 1) {
                    // The first rank page clears the list, shows the no-result image and message,
                    // and shows the friend row and divider only when friends exist.
                    if (resultListAdapter != null && resultListAdapter.getCount() > 0) {
                        resultListAdapter.clearData();
                        refreshResultList();
                    }

                    minBooks = Math.min(minBooks, books.size());
                    resultImageView.setVisibility(View.VISIBLE);
                    resultMsgView.setVisibility(View.VISIBLE);

                    boolean hasFriend = friendsData != null && friendsData.getCount() > 0;

                    friendRootLayout.setVisibility(hasFriend ? View.VISIBLE : View.GONE);
                    resultDividerView.setVisibility(hasFriend ? View.VISIBLE : View.GONE);

                    if (hasFriend) {
                        showFriendIcons();
                    }

                }

                for (int i = 0; i < books.size(); i++) {
                    BookSummary book = books.get(i);
                    // Rank books carry PageInfo(false, 1) and open through bookClickListener like
                    // search results.
                    resultListAdapter.addData(book, new PageInfo(false, 1), bookClickListener);
                    resultListAdapter.addData(new Divider(), null);
                }

                refreshResultList();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The list is shown and both refresh indicators end even when the response was
                // null.
                resultListView.setVisibility(View.VISIBLE);

                resultListView.setTopRefreshComplete();
                resultListView.setBottomRefreshComplete();
                loadingRank = false;
            }
        };

        task.execute();
    }

    /**
     * Rebuilds the avatar row and the friend count line. Any exception is printed and the row is
     * left as it was when the error occurred.
     */
    private void showFriendIcons() {

        try {
            friendIconLayout.removeAllViews();

            int half30 = DensityUtil.dip2px(this, 30);
            int half32 = DensityUtil.dip2px(this, 32);

            List<FriendIcon> list = friendsData.getItems();

            for (int i = 0; i < list.size(); i++) {
                FriendIcon icon = list.get(i);
                if (icon == null) {
                    continue;
                }

                String imgUrl = icon.getIcon();

                if (StringUtil.isEmpty(imgUrl)) {
                    continue;
                }

                CircleImageView circleImage = new CircleImageView(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(half32, half32);
                // Icons are 32 dp wide and offset by 30 dp per list index, so each overlaps the
                // last by 2 dp; item 2 sits at 60 dp. Skipped items still take their slot, which
                // leaves a gap.
                params.setMargins(half30 * i, 0, 0, 0);
                circleImage.setLayoutParams(params);

                // Inserting at childCount - 1 gives the order: A; then B, A; then B, C, A; then B,
                // C, D, A. The first icon stays last among the children.
                int index = friendIconLayout.getChildCount() == 0 ? 0 : friendIconLayout.getChildCount() - 1;

                friendIconLayout.addView(circleImage, index);

                ImageLoaderUtil.displayImage(imgUrl, circleImage);
            }

            // The "等" prefix appears when the total exceeds the items shown; for example, total 12
            // with 3 items gives "等 12位书友的私人书库可能有类似书籍", with the first "12位" highlighted in the
            // ARGB color 0xFFFF8E39.
            int total = friendsData.getCount();
            String prefix = total > list.size() ? "等" : "";
            String end = total + "位书友的私人书库可能有类似书籍";
            String key = total + "位";
            String txt = prefix + " " + end;
            SpannableStringBuilder ssb = TextHighlighter.highlightFirst(txt, key, 0xFFFF8E39);
            friendNumDescView.setText(ssb);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for the keyboard on view with no flags.
     */
    private void showSoftKeyboard(final View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * Returns null, so callers inflate without a parent.
     */
    private ViewGroup createHeaderParent() {
        return null;
    }

    /**
     * The first and last positions reported so far for each list; -1 means none. The history
     * values are never reset; the suggestion and result values reset when their panel is shown
     * again.
     */
    private int historyLastIndex = -1;
    private int historyFirstVisible = -1;
    private int historyLastVisible = -1;
    private int lenovoLastIndex = -1;
    private int lenovoFirstVisible = -1;
    private int lenovoLastVisible = -1;
    private int resultLastIndex = -1;
    private int resultFirstVisible = -1;
    private int resultLastVisible = -1;

    /**
     * Serves both the history and the suggestion lists and tells them apart by view.
     */
    private AbsListView.OnScrollListener historyScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view == historyListView) {
                // The last visible position is first plus count minus one; for example, first 3
                // with 5 visible gives 3 to 7.
                historyLastIndex = firstVisibleItem + visibleItemCount;
                reportExposure(view, firstVisibleItem, historyLastIndex - 1);// 上报曝光
            } else if (view == lenovoListView) {
                lenovoLastIndex = firstVisibleItem + visibleItemCount;
                reportExposure(view, firstVisibleItem, lenovoLastIndex - 1);
            }
        }
    };

    /**
     * Registered through setOnScrollStateChangedListenerList and reports only the result list.
     */
    private ViewGroupScrollListener resultScrollListener = new ViewGroupScrollListener() {
        @Override
        public void onScrollStateChanged(ViewGroup view, int scrollState) {

        }

        @Override
        public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            resultLastIndex = firstVisibleItem + visibleItemCount;
            reportExposure(resultListView, firstVisibleItem, resultLastIndex - 1);// 上报曝光
        }
    };

    /**
     * 上报曝光
     */
    private void reportExposure(AbsListView view, int first, int last) {
        // Checks only positions outside the last reported window; for example, after 0 to 5, a
        // window of 2 to 8 checks 6, 7 and 8. The reported* maps then stop repeat events for the
        // same key when items scroll back in. An unchanged window returns early.
        if (view == historyListView) {

            if (historyListAdapter.getCount() == 0) {
                return;
            }

            if (historyFirstVisible == first && historyLastVisible == last) {
                return;
            }

            // 第一次曝光，都需要上报
            for (int i = first; i <= last; i++) {

                if (i >= historyFirstVisible && i <= historyLastVisible) {// 之前已曝光
                    continue;
                }

                // History positions subtract the headers, so the header and footer rows are
                // skipped.
                int index = i - historyListView.getHeaderViewsCount();
                if (index >= historyListAdapter.getCount() || index < 0) {
                    continue;
                }

                try {
                    SearchKeyword data = historyListAdapter.getItem(index).getData();
                    if (!reportedHistory.containsKey(data.getStr())) {
                        trackParams.clear();
                        trackParams.put("words", data.getStr());
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo.name(), "搜索历史_item", trackParams, null));
                        reportedHistory.put(data.getStr(), "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            historyFirstVisible = first;
            historyLastVisible = last;
        } else if (view == lenovoListView) {

            if (lenovoListAdapter.getCount() <= 0) {
                return;
            }

            if (lenovoFirstVisible == first && lenovoLastVisible == last) {
                return;
            }

            // 第一次曝光，都需要上报
            for (int i = first; i <= last; i++) {

                if (i >= lenovoFirstVisible && i <= lenovoLastVisible) {// 之前已曝光
                    continue;
                }

                // The suggestion list has no headers, so its positions index the adapter directly.
                if (i >= lenovoListAdapter.getCount()) {
                    continue;
                }

                try {
                    AdapterItem ai = lenovoListAdapter.getAdapterItem(i);
                    Object data = ai.getModel();

                    if (data instanceof PlaceholderModel) {// 空白矫正，直接返回
                        continue;
                    }

                    if (data instanceof Divider) {// 分割线
                        continue;
                    }

                    if (data instanceof BookSearchLenovoLookAllItem) {
                        continue;
                    }

                    // Imported books use the key "I_" plus the id and send their title as book_id;
                    // other books send their id.
                    if (data instanceof Book) {// 书架书籍
                        Book book = (Book) data;
                        String title = "本地书架_item";
                        String bid = book.getBookID();

                        if (book.isImportedBook()) {
                            title = "本地书架_item";
                            bid = book.getBookID();
                            bid = "I_" + bid;
                        }

                        if (!reportedThink.containsKey(bid)) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("book_id", book.getBookID());
                            if (book.isImportedBook()) {
                                map.put("book_id", book.getBookTitle());
                            }
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_lian_xiang.name(), title, map, getKeywordParams()));
                            reportedThink.put(bid, "");
                            DroidUtil.reportEventWithKeyValue("Search_Think_Local_PV", book.getBookTitle());
                        }

                        continue;
                    }

                    if (data instanceof BookSearchLenovoActItem) {

                        BookSearchLenovoActItem actItem = (BookSearchLenovoActItem) data;
                        String title = "作者_item";
                        String event = "Search_Think_Author_PV";
                        if (actItem.getItemType() == 0) {

                        } else if (actItem.getItemType() == 1) {
                            title = "分类_item";
                            event = "Search_Think_Type_PV";
                        } else {
                            title = "标签_item";
                            event = "Search_Think_Label_PV";
                        }

                        // The key joins the item name with its type label, so an author and a tag
                        // with the same name are reported separately.
                        String key = title + "_" + actItem.getName();
                        if (!reportedThink.containsKey(key)) {
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_lian_xiang.name(), title, actItem.buildUploadParams(), getKeywordParams()));
                            reportedThink.put(title + "_" + actItem.getName(), "");
                            DroidUtil.reportEventWithKeyValue(event, actItem.getName());
                        }

                        continue;
                    }

                    if (data instanceof SearchKeyword) {// 书籍
                        String key = "书籍_item" + "_" + ((SearchKeyword) data).getStr();
                        if (!reportedThink.containsKey(key)) {
                            DroidUtil.reportEventWithKeyValue("Search_Think_Book_PV", ((SearchKeyword) data).getStr());
                            trackParams.clear();
                            trackParams.put("book_name", ((SearchKeyword) data).getStr());
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_lian_xiang.name(), "书籍_item", trackParams, getKeywordParams()));
                            reportedThink.put(key, "");
                        }

                        continue;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            lenovoFirstVisible = first;
            lenovoLastVisible = last;
        } else if (view == resultListView) {

            if (resultListAdapter.getCount() <= 0) {
                return;
            }

            if (resultFirstVisible == first && resultLastVisible == last) {
                return;
            }

            // 第一次曝光，都需要上报
            for (int i = first; i <= last; i++) {

                if (i >= resultFirstVisible && i <= resultLastVisible) {// 之前已曝光
                    continue;
                }

                // Result positions subtract the one header before indexing the adapter.
                int index = i - resultListView.getHeaderViewsCount();

                if (index >= resultListAdapter.getCount() || index < 0) {
                    continue;
                }

                AdapterItem ai = resultListAdapter.getAdapterItem(index);
                Object data = ai.getModel();

                if (data instanceof AuthorInfo) {// 作者
                    AuthorInfo authorInfo = (AuthorInfo) data;
                    String key = "作者_" + authorInfo.getAuthor();
                    if (!reportedResult.containsKey(key)) {
                        DroidUtil.reportEventWithKeyValue("Search_Result_Author_PV", authorInfo.getAuthor());
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), "作者_item", authorInfo, getKeywordParams()));
                        reportedResult.put(key, "");
                    }
                    continue;
                }

                // Books inside a category or tag row are reported one by one under their ids.
                // These ids share a key space with plain book rows, so a book seen in one is not
                // reported again in the other.
                if (data instanceof TagResult) {// 分类和标签
                    TagResult tagResult = (TagResult) data;
                    List<BookSummary> books = tagResult.getBooks();
                    if (books == null || books.size() <= 0) {
                        continue;
                    }
                    String title = tagResult.getCats() == null ? "分类_item" : "标签_item";
                    String event = tagResult.getCats() == null ? "Search_Result_Type_PV" : "Search_Result_Label_PV";
                    for (int j = 0; j < books.size(); j++) {
                        BookSummary book = books.get(j);
                        if (!reportedResult.containsKey(book.getId())) {
                            DroidUtil.reportEventWithKeyValue(event, tagResult.getName() + "-" + book.getTitle());
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), title, book.buildParamsMap(), getKeywordParams()));
                            reportedResult.put(book.getId(), "");
                        }
                    }
                    continue;
                }

                if (data instanceof BookSummary) {// 书籍
                    BookSummary book = (BookSummary) data;
                    if (!reportedResult.containsKey(book.getId())) {
                        String title = searchMode == 1 ? "书籍_item" : "猜你喜欢_item";
                        String event = "Search_Result_Book_PV";
                        if (ai.getExtraData() instanceof PageInfo) {
                            if (((PageInfo) ai.getExtraData()).getHasMore()) {
                                event = "Search_Result_Rec_PV";
                                title = "推荐书_item";
                            }
                        }

                        DroidUtil.reportEventWithKeyValue(event, book.getTitle());
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), title, book.buildParamsMap(), getKeywordParams()));
                        reportedResult.put(book.getId(), "");
                    }
                    continue;
                }

                // Query items are keyed by image and type, so the same banner is reported once per
                // result view.
                if (data instanceof QueryItem) {// queryItem
                    QueryItem queryItem = (QueryItem) data;
                    String identify = "推荐banner" + "_" + queryItem.getImg() + "_" + queryItem.getType();
                    if (!reportedResult.containsKey(identify)) {
                        DroidUtil.reportEventWithKeyValue("Search_Result_Banner_PV", currentKeyword);
                        String title = queryItem.getType() == 1 ? "推荐banner_item" : "推荐新媒体_item";
                        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.shou_suo_jie_guo.name(), title, queryItem.buildUploadParams(), getKeywordParams()));
                        reportedResult.put(identify, "");
                    }
                    continue;
                }

            }

            resultFirstVisible = first;
            resultLastVisible = last;
        }
    }

    /**
     * In search mode page 1 reloads without a dialog, and is ignored while a search runs. In rank
     * mode rank page 1 reloads. Mode 0 starts nothing.
     */
    @Override
    public void onTopRefresh() {

        if (searchMode == 1) {
            loadSearchResult(keyword, 1, false);
        } else if (searchMode == 2) {// 排行榜
            loadRankBooks(1);
        }
    }

    /**
     * Returns true when it asks for another page, for example page 3 after currentPage 2. That
     * holds even if loadSearchResult then skips the request because a search is running.
     */
    @Override
    public boolean onBottomRefresh() {
        if (resultListAdapter == null) {
            return false;
        }

        if (searchMode == 0) {// 初次搜索状态
            return false;
        }

        if (searchMode == 1) {
            if (!resultEnd) {
                loadSearchResult(keyword, currentPage + 1, false);
                return true;
            } else {
                return false;
            }
        } else if (searchMode == 2) {
            if (!rankEnd) {
                loadRankBooks(rankPage + 1);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs on both gaining and losing focus, so once loaded each focus change rotates the hint to
     * another random default keyword.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == searchEditText) {
            loadDefaultKeywords();
        }
    }

    /**
     * The first back press follows the same rule as the back image; repeated key events go to the
     * base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean fromSplash = getIntent().getBooleanExtra("isH5", false);
            if (fromSplash == false && hotKeyLayout.getVisibility() == View.GONE) {
                showHotView();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the theme view and releases all four adapters, skipping any that were never
     * created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().unregister(this.searchBarView);
        if (hotKeyAdapter != null) {
            hotKeyAdapter.release();
        }

        if (historyListAdapter != null) {
            historyListAdapter.destory();
        }

        if (resultListAdapter != null) {
            resultListAdapter.release();
        }

        if (lenovoListAdapter != null) {
            lenovoListAdapter.release();
        }
    }

    public StatRecord buildTrackEvent(ActionType actionType, String actionName, String action) {
        return buildTrackEvent(actionType, actionName, action, null, null);
    }

    /**
     * The caller's pageParams map is written to directly: search_source and keyword are added to
     * it. For example, a typed-text map {keyWord: "ab"} with keyword "abc" sends both entries.
     * Action params are serialized to JSON with Gson.
     */
    public StatRecord buildTrackEvent(ActionType actionType, String actionName, String action, Object actionParams, Map<String, String> pageParams) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(actionName);
        record.setParentPage(this.getPageKey());
        record.setAction(actionType.name());
        if (actionParams != null) {
            String v = JsonUtil.getGson().toJson(actionParams);
            record.setActionParams(v);
        }
        String fromWhere = getIntent().getStringExtra("where_from");

        Map<String, String> pageParamsCopy = pageParams == null ? new HashMap<String, String>() : pageParams;

        if (StringUtil.isNotEmpty(fromWhere)) {
            pageParamsCopy.put("search_source", fromWhere);
        }
        if (StringUtil.isNotEmpty(keyword)) {
            pageParamsCopy.put("keyword", keyword);
        }
        if (pageParamsCopy.size() > 0) {
            for (String key : pageParamsCopy.keySet()) {
                record.addParamForPage(key, pageParamsCopy.get(key));
            }
        }
        record.setTarget(action);
        return record;
    }

    /**
     * Every event it builds belongs to the result page, with keyword and params added only when
     * present.
     */
    private StatRecord buildPageEvent(ActionType actionType, String action, String keyword, Map<String, Object> actionParams) {
        StatRecord record = StatRecord.getNewInstance();
        String page = PageName.shou_suo_jie_guo.name();
        if (StringUtil.isNotEmpty(keyword)) {
            record.addParamForPage("keyword", keyword);
        }
        if (actionParams != null) {
            record.addParamForAction(actionParams);
        }
        record.setPage(page);
        record.setParentPage(this.getPageKey());
        record.setAction(actionType.name());
        record.setTarget(action);
        return record;
    }

    /**
     * Returns a map, possibly empty, holding keyword and search_source when they are set.
     */
    @Override
    public Map<String, Object> getBehaviorExtras() {
        Map<String, Object> extras = new HashMap<String, Object>();
        if (StringUtil.isNotEmpty(keyword)) {
            extras.put("keyword", keyword);
        }
        String fromWhere = getIntent().getStringExtra("where_from");
        if (StringUtil.isNotEmpty(fromWhere)) {
            extras.put("search_source", fromWhere);
        }
        return extras;
    }

    /**
     * Logs a book item click on the result page with the submitted keyword.
     */
    public void trackBookClick(Map<String, Object> actionParams) {
        StatUploader.addToDB(buildPageEvent(ActionType.click, "书籍_item", keyword, actionParams));
    }


    /**
     * Resumes tracking for the visible panel, the result list first, then suggestions, then home.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resultListView.getVisibility() == View.VISIBLE) {
            PageTracker.onResume(resultPageState);
        } else if (lenovoListView.getVisibility() == View.VISIBLE) {
            PageTracker.onResume(lenovoPageState);
        } else {
            PageTracker.onResume(homePageState);
        }
    }

    /**
     * Pauses tracking for the same panel onResume chose, so the pairs match across the activity
     * lifecycle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (resultListView.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(resultPageState, PageTracker.get_act_sr(PageName.shou_suo_jie_guo.name(), getBehaviorExtras()));
        } else if (lenovoListView.getVisibility() == View.VISIBLE) {
            PageTracker.onPause(lenovoPageState, PageTracker.get_act_sr(PageName.shou_suo_lian_xiang.name(), getBehaviorExtras()));
        } else {
            PageTracker.onPause(homePageState, PageTracker.get_act_sr(PageName.shou_suo.name(), getBehaviorExtras()));
        }
    }

    /**
     * Maps the visible panel to a page key; the home panel uses the base class value.
     */
    @Override
    protected String getPageClassNameForIntent() {
        if (this.resultListView.getVisibility() == View.VISIBLE) {
            return PageMapper.KEY_SEARCH_RESULT;
        }

        if (this.lenovoListView.getVisibility() == View.VISIBLE) {
            return PageMapper.KEY_SEARCH_LENOVO;
        }

        return super.getPageClassNameForIntent();
    }

    /**
     * Returns the typed text last seen by any instance, or null before any edit.
     */
    public static String getCurrentKeyword() {
        return currentKeyword;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_search_new;
    }

    /**
     * Returns false; tracking for each panel here is done by explicit PageTracker calls.
     */
    @Override
    protected boolean isPageTrackingEnabled() {
        return false;
    }
}
