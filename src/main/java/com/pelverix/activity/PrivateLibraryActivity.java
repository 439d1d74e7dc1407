/*
 * Shows one user's private book library as a paged list with pull-to-refresh, load-more, keyword
 * search, and a friend-status button that appears only for another user's library. The intent
 * extras read in onActionBarCreate fix userId and isSelf. Those two fields choose the search task,
 * decide whether item clicks open BookFriendListActivity, and decide whether the friend button
 * shows. Browsing and searching keep separate page counters and in-flight flags, and searchMode
 * decides which path onRefreshBegin and onLoadMore take. Starting a search saves the browse list
 * in searchBackup, and leaving search restores it. The friend listener added in onCreate is
 * removed in onDestroy.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.bookmodel.BookSummary;
import app.stats.StatUploader;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.adapter.PrivateLibraryAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.im.DataCallback;
import com.pelverix.im.FriendRequestCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.IMUser;
import com.pelverix.model.BookStatus;
import com.pelverix.model.ResultData;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookChapterQueryTask;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.ChapterLoadTask;
import com.pelverix.task.GetChapterContentTask;
import com.pelverix.task.RemoteIntValueTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.NetworkChecker;
import com.pelverix.widget.PtrRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 私人书库
 */
public class PrivateLibraryActivity extends SupperActivity implements View.OnClickListener,
        TextView.OnEditorActionListener,
        WrapRecyclerView.LoadMoreListener,
        WrapRecyclerView.OnItemClickListener,
        PtrHandler {

    @InjectView(R.id.act_private_library_frame_layout)
    PtrFrameLayout ptrFrame;

    @InjectView(R.id.act_private_library_search_edi)
    EditText searchEdit;

    @InjectView(R.id.act_private_library_search_iv)
    ImageView searchButton;

    @InjectView(R.id.act_private_library_friend_status_tv)
    TextView friendStatusText;

    @InjectView(R.id.act_private_library_delete_search_iv)
    ImageView deleteSearchButton;

    private WrapRecyclerView recyclerView;

    private PrivateLibraryAdapter adapter;

    private String userId;

    /**
     * Relation code from the intent, or -1 when the extra is absent, later replaced by
     * IMHelper.getRelation or RemoteIntValueTask. resolveFriendState turns it into the BookStatus
     * that drives the friend button, and onItemClick lets another user's books open only when it
     * equals 2.
     */
    private int friendSerStatus;

    /**
     * True only when the stored user's id equals userId. It is false when no user is stored,
     * because the empty id is compared instead, and false when userId is null.
     */
    private boolean isSelf;

    /**
     * Copied from the last browse page that held books; onLoadMore asks for no further browse
     * pages while it is true.
     */
    private boolean isEnd;

    /**
     * Set while a browse request is in flight, so a second loadBooks call is dropped rather than
     * queued. onFinally clears it whatever the outcome.
     */
    private boolean isLoading;

    /**
     * Keyword of the current search, reused by refresh and load-more, so later pages query the
     * same text even after the box is edited.
     */
    private String searchKeyword;

    /**
     * Search counterpart of isEnd, set from each search page that held books and reset by
     * exitSearchMode.
     */
    private boolean isSearchEnd;

    /**
     * Search counterpart of isLoading, shared by both search tasks, so at most one search request
     * runs at a time.
     */
    private boolean isSearchLoading;


    /**
     * Which list the adapter holds: NONE for the browse pages, SEARCH for search results. Refresh,
     * load-more and the back key branch on it.
     */
    enum SearchMode {
        NONE,
        SEARCH
    }

    /**
     * Relation changes from IMHelper are ignored while friendSerStatus is 0. Otherwise, on the UI
     * thread, the relation for userId is read again, the button is redrawn, and the new value is
     * sent to PersonHomePageActivityNew's location, so that screen stays in step with this one.
     */
    DataCallback<List<IMUser>> imListener = new DataCallback<List<IMUser>>() {

        @Override
        public void onSuccess(List<IMUser> value) {
            if (friendSerStatus == 0) {
                return;
            }
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    friendSerStatus = IMHelper.getInstance().getRelation(userId);
                    refreshFriendStatus();
                    AppEvent event = new AppEvent(BaseActivity.findLocation(PersonHomePageActivityNew.class), SettingService.WHAT_AS);
                    event.setData(friendSerStatus);
                    sendEvent(event);
                }
            });
        }

        @Override
        public void onError(Exception error) {
        }
    };

    /**
     * Shows the clear button only while the search box holds text. exitSearchMode empties the box,
     * and through this watcher that also hides the button.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchValue = searchEdit.getText().toString();
            deleteSearchButton.setVisibility(StringUtil.isNotEmpty(searchValue)
                    ? View.VISIBLE
                    : View.GONE);
        }
    };

    /**
     * Last browse page shown; it starts at 1 and advances only when a page with books arrives. A
     * failed or empty load-more therefore asks for the same next page again.
     */
    private int page = 1;

    /**
     * Given to adapter items only for one's own library. It opens that book's
     * BookFriendListActivity, but only after the offline check passes and CheckLoginHighTask
     * succeeds.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {

        @Override
        public void onItemClick(AdapterItem item, View inflaterView, int... position) {
            if (item.getData() instanceof BookSummary) {
                if (NetworkChecker.warnIfOffline(PrivateLibraryActivity.this)) {
                    return;
                }
                new CheckLoginHighTask(PrivateLibraryActivity.this) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        // The untyped result is cast and forwarded, so the base onSuccess still
                        // runs first inside handleSuccess.
                        handleSuccess((Void) o);
                    }

                    protected void handleSuccess(Void aVoid) throws Exception {
                        super.onSuccess(aVoid);
                        BookSummary book = (BookSummary) item.getData();
                        startActivity(BookFriendListActivity.createIntent(PrivateLibraryActivity.this, book));
                    }
                }.execute();
            }
        }
    };

    /**
     * Last search page shown, following the same rule as page; it is reset to 1 on each new
     * search, on refresh and on exit.
     */
    private int searchPage = 1;

    private SearchMode searchMode = SearchMode.NONE;

    /**
     * Browse items saved when a search starts from NONE mode. A later search made while already
     * searching does not overwrite them, and exitSearchMode empties the list after restoring it.
     */
    private ArrayList<AdapterItem> searchBackup = new ArrayList<>();

    /**
     * Running sum of vertical scroll deltas. Zero means the list is back at its starting offset,
     * and checkCanDoRefresh allows a pull only then.
     */
    private int scrollDistance = 0;

    /**
     * Highest last-visible position already scanned for exposure; it starts at -1, so the first
     * scroll with items always scans.
     */
    private int lastVisiblePosition = -1;

    /**
     * Ids of books already reported as viewed; only the keys matter, the values are empty strings.
     */
    private Map<String, Object> reportedBookIds = new HashMap<>();

    /**
     * Records a view event once per book id as rows scroll into sight, and feeds scrollDistance
     * for the refresh check.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollDistance += dy;
            if (adapter == null || adapter.getItemCount() < 1) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) PrivateLibraryActivity.this.recyclerView.getLayoutManager();
            // 当前RecyclerView显示出来的第一个和最后一个item的position
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // One less than the header count. With 2 headers, headerCount is 1, and scans wait
            // until the first visible position reaches 1.
            final int headerCount = PrivateLibraryActivity.this.recyclerView.getHeaderViewCount() - 1;
            if (firstVisibleItemPosition < headerCount) {
                return;
            }
            // Nothing is scanned unless rows past the furthest point already handled have
            // appeared, so scrolling back up reports nothing.
            if (lastVisibleItemPosition <= lastVisiblePosition) {
                return;
            }
            // Positions are shifted by headerCount into adapter indexes. With first=3, last=8 and
            // headerCount=1, indexes 2 to 7 are checked, and the row at 8 waits for a later
            // scroll.
            int idx = firstVisibleItemPosition - headerCount;
            try {
                // 每本书只上报一次曝光
                for (int i = idx; i < lastVisibleItemPosition; i++) {
                    Object dataObj = adapter.getItem(i).getData();
                    if (dataObj instanceof BookSummary) {
                        BookSummary book = (BookSummary) dataObj;
                        if (!reportedBookIds.containsKey(book.getId())) {
                            StatUploader.addToDB(buildTrackEvent(ActionType.view, "书籍_item", book.buildParamsMap()));
                            reportedBookIds.put(book.getId(), "");
                        }
                    }
                }
                // Recorded only after the loop completes. If getItem throws, the catch skips this
                // step and the next scroll scans the same range again.
                lastVisiblePosition = lastVisibleItemPosition;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The two extras are read back in onActionBarCreate under the same keys.
     */
    public static Intent newIntent(Context context, String userId, int friendSerStatus) {
        Intent intent = new Intent(context, PrivateLibraryActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("friendSerStatus", friendSerStatus);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // userId is assigned only here, and isSelf only here, so every later method relies on this
        // having run first.
        friendSerStatus = getIntent().getIntExtra("friendSerStatus", -1);
        userId = getIntent().getStringExtra("userId");
        UserInfo2 selfUserInfo = AppPreferences.getUserInfo();
        String selfUserId = selfUserInfo == null ? "" : selfUserInfo.getUserID();
        isSelf = selfUserId.equals(userId);
        String title = isSelf ? "我的私人书库" : "TA的私人书库";
        ActionBarConfig config = new ActionBarConfig(title);
        // The only action-bar item is a clickable text label, so onActionBarClick needs no check
        // of which view was tapped.
        ActionBarConfig.ActionBarItem item = new ActionBarConfig.ActionBarItem(createTitleText("声明", 16));
        item.setClickable(true);
        List<ActionBarConfig.ActionBarItem> items = new ArrayList<>();
        items.add(item);
        config.setItems(items);
        return config;
    }

    @Override
    public void onActionBarClick(View v) {
        // Any tap shows the statement popup and records the click.
        super.onActionBarClick(v);
        BookFriendRecommendListActivity.showStatementPopup(this);
        StatUploader.addToDB(buildTrackEvent(ActionType.click, "声明_button", null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the friend button from the intent's status before any network result arrives; for
        // one's own library it just hides it.
        refreshFriendStatus();
        searchEdit.addTextChangedListener(searchTextWatcher);

        searchEdit.setOnEditorActionListener(this);
        friendStatusText.setOnClickListener(this);
        deleteSearchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        adapter = new PrivateLibraryAdapter(this, isSelf);
        // Stable ids are set before the adapter is attached, because RecyclerView rejects changing
        // that flag once the adapter has observers.
        adapter.setHasStableIds(true);
        // The list is the content child of the pull-to-refresh frame, so it is taken from there
        // rather than injected.
        recyclerView = (WrapRecyclerView) ptrFrame.getContentView();

        recyclerView.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        initLoadMoreFooter();
        // The frame's header view is also registered as its UI handler, so it reacts to pull and
        // refresh progress.
        PtrRefreshHeader header = (PtrRefreshHeader) ptrFrame.getHeaderView();
        ptrFrame.addPtrUIHandler(header);
        ptrFrame.setPtrHandler(this);

        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setOnLoadMoreListener(this);

        recyclerView.setOnItemClickListener(this);

        // First browse page, with a progress dialog; page is still 1 here.
        loadBooks(true, page);

        // Registered here and removed in onDestroy, so imListener can fire at any point between
        // the two.
        IMHelper.getInstance().addFriendListener(imListener);
        // Posted to the root view so the popup opens after layout. A preference keyed by this
        // class name decides whether it has been shown before.
        mGlobalView.post(new Runnable() {
            @Override
            public void run() {
                boolean isShown = AppPreferences.isDisplayStatementPop(PrivateLibraryActivity.class.getName());
                if (!isShown) {
                    BookFriendRecommendListActivity.showStatementPopup(PrivateLibraryActivity.this);
                }

            }
        });

        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.page_self.name(), null)
                .addPageHistoryMap(getBehaviorPath()));

    }


    /**
     * Fetches browse page index for userId. If a browse request is already running, the call does
     * nothing, and showLoading only decides whether a progress dialog wraps the request.
     */
    private void loadBooks(final boolean showLoading, int index) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        new GetChapterContentTask(this, userId, index) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((ResultData) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showLoading) {
                    showProgressDialog("请稍后...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Clears every loading indicator whether the request succeeded or failed, so
                // pull-to-refresh and the footer never stay stuck.
                super.onFinally();
                isLoading = false;
                if (showLoading) {
                    closeProgressDialog();
                }
                if (ptrFrame.isRefreshing()) {
                    ptrFrame.refreshComplete();
                }
                recyclerView.refreshLoadMoreComplete();
            }

            protected void handleResult(ResultData resultData) throws Exception {
                super.onSuccess(resultData);
                // A null result or an empty book list returns before page and isEnd change,
                // leaving the current list as it was.
                if (resultData == null) {
                    return;
                }
                List<BookSummary> books = resultData.getBooks();
                if (books == null || books.size() == 0) {
                    return;
                }
                // A first page replaces the list. This covers both the initial load and
                // pull-to-refresh, and the hint is updated with the total book count from the
                // server.
                if (getPageIndex() == 1) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    searchEdit.setHint(String.format(Locale.getDefault(), "搜索（共%d本）", resultData.getBookCount()));
                }
                // Taken before adding. With 20 rows shown and page 2 returning 20 books,
                // notifyItemRangeInserted(20, 20) is sent instead of redrawing the whole list.
                int positionStart = adapter.getItemCount();
                for (BookSummary book : books) {
                    adapter.addItem(book, null, isSelf ? itemClickListener : null);
                }

                if (getPageIndex() == 1) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(positionStart, books.size());
                }

                isEnd = resultData.isEnd();

                // The task's own page index is stored, so a page number is kept only once that
                // page has actually been shown.
                page = getPageIndex();
            }
        }.execute();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only when the list's net scroll is zero, meaning it sits at
        // its top.
        return scrollDistance == 0;
    }

    /**
     * While searching, a pull reruns page 1 of the current keyword with the task that matches
     * isSelf. Otherwise it reloads browse page 1; neither shows a dialog, since the pull header
     * already shows progress.
     */
    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        if (searchMode == SearchMode.SEARCH) {
            searchPage = 1;
            if (isSelf) {
                searchAllBooks(searchKeyword, 1, false);
            } else {
                searchFriendBooks(searchKeyword, 1, false);
            }
            return;
        }
        page = 1;
        loadBooks(false, 1);
    }

    /**
     * Returns true only when a request was started. Browse mode asks for page + 1, so after page 3
     * it requests 4; search mode asks for searchPage + 1 with the saved keyword.
     */
    @Override
    public boolean onLoadMore() {
        if (searchMode == SearchMode.NONE) {
            if (isLoading || isEnd) {
                return false;
            }
            loadBooks(false, page + 1);
            return true;
        }
        if (isSearchLoading || isSearchEnd) {
            return false;
        }
        int pageIndex = searchPage + 1;
        if (isSelf) {
            searchAllBooks(searchKeyword, pageIndex, false);
        } else {
            searchFriendBooks(searchKeyword, pageIndex, false);
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchButton.performClick();
        }
        // Always returns true, so every editor action is consumed. The search key goes through
        // performClick, so the keyboard and the button share searchLibrary.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity among the three views given this listener in onCreate.
        if (v == friendStatusText) {
            handleFriendButton();
            return;
        }
        if (v == deleteSearchButton) {
            exitSearchMode();
            return;
        }
        if (v == searchButton) {
            searchLibrary();
            return;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position is used as a direct adapter index. A tap opens the details screen for one's own
        // library, or for another user's library when friendSerStatus is 2; any other case shows a
        // toast asking the user to add the owner as a friend.
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        Object dataObj = adapter.getItem(position).getData();
        if (dataObj instanceof BookSummary) {
            BookSummary book = (BookSummary) dataObj;
            // The click is recorded before the permission check, so taps that are refused are
            // counted too.
            StatUploader.addToDB(buildTrackEvent(ActionType.click, "书籍_item", book.buildParamsMap()));
            if (isSelf || friendSerStatus == 2) {
                startActivity(BookDetailsActivity.createIntent(this, book.getId(), book.getTitle(),getClass().getSimpleName()));
                return;
            }
            ToastUtil.show(this, "需添加好友以获得用户授权！");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While searching, the first Back press leaves search and keeps the screen open. Held-key
        // repeats, with a repeat count above 0, fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && searchMode == SearchMode.SEARCH) {
            exitSearchMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns to browse mode and resets the search paging. Clearing the text also hides the clear
     * button through the text watcher.
     */
    private void exitSearchMode() {
        searchMode = SearchMode.NONE;
        isSearchEnd = false;
        searchPage = 1;
        searchEdit.setText("");
        // The saved browse items are rebuilt as new adapter items with the listener isSelf calls
        // for. If nothing was saved, the search results stay on screen.
        if (searchBackup != null && searchBackup.size() > 0) {
            adapter.clear();
            for (AdapterItem adapterItem : searchBackup) {
                adapter.addItem(adapterItem.getData(), null, isSelf ? itemClickListener : null);
            }
            adapter.notifyDataSetChanged();
            searchBackup.clear();
        }

    }


    /**
     * Starts a search from page 1 with the box's text. An empty keyword only shows a toast and
     * changes nothing.
     */
    private void searchLibrary() {
        searchKeyword = searchEdit.getText().toString();
        if (StringUtil.isEmpty(searchKeyword)) {
            ToastUtil.show(this, "请输入搜索关键字!");
            return;
        }
        KeyBoardManager.getInstance(this)
                .hideSoftInputFromView(searchEdit);

        // Only the first search from browse mode saves the list. A search made while already
        // searching keeps the original backup, so exiting always returns to the browse pages.
        if (searchMode == SearchMode.NONE && searchPage == 1 && adapter.getItemCount() > 0) {
            searchBackup.clear();
            searchBackup.addAll(adapter.getItems());
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        searchMode = SearchMode.SEARCH;
        searchPage = 1;
        if (isSelf) {
            searchAllBooks(searchKeyword, 1, true);
        } else {
            searchFriendBooks(searchKeyword, 1, true);
        }

    }

    /**
     * Searches with a keyword and no userId; onRefreshBegin, onLoadMore and searchLibrary call it
     * only for one's own library. It shares isSearchLoading with searchFriendBooks, so either one
     * drops the call while any search runs.
     */
    private void searchAllBooks(String key, int index, final boolean showLoading) {
        if (isSearchLoading) {
            return;
        }
        isSearchLoading = true;
        new ChapterLoadTask(this, key, index) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((ResultData) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showLoading) {
                    showProgressDialog("正在搜索...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Always clears the dialog, the in-flight flag, the footer and any pull refresh,
                // whatever the result.
                super.onFinally();
                if (showLoading) {
                    closeProgressDialog();
                }
                isSearchLoading = false;
                recyclerView.refreshLoadMoreComplete();
                if (ptrFrame.isRefreshing()) {
                    ptrFrame.refreshComplete();
                }
            }

            protected void handleResult(ResultData resultData) throws Exception {

                super.onSuccess(resultData);
                if (resultData == null) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                List<BookSummary> books = resultData.getBooks();
                if (books == null || books.size() == 0) {
                    // An empty first page means no matches. searchLibrary already cleared the
                    // list, so only the toast is shown, while an empty later page is silent.
                    if (getIndex() == 1) {
                        ToastUtil.show(PrivateLibraryActivity.this, "没有符合条件的书籍");
                    }
                    return;
                }
                // Page 1 replaces the results, which is how a refresh made while searching swaps
                // in fresh results.
                if (getIndex() == 1) {
                    adapter.clear();
                }
                for (BookSummary book : books) {
                    adapter.addItem(book, null, isSelf ? itemClickListener : null);
                }
                adapter.notifyDataSetChanged();
                isSearchEnd = resultData.isEnd();
                // Advanced only after a page with books, so a failed search load-more retries the
                // same page.
                searchPage = getIndex();
            }
        }.execute();
    }

    /**
     * Searches within userId's library; the callers use it for another user's library. It follows
     * the same guard, cleanup and paging rules as searchAllBooks.
     */
    private void searchFriendBooks(String searchKey, int index, final boolean showLoading) {
        if (isSearchLoading) {
            return;
        }
        isSearchLoading = true;
        new BookChapterQueryTask(this, index, searchKey, userId) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((ResultData) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showLoading) {
                    showProgressDialog("请稍后...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showLoading) {
                    closeProgressDialog();
                }
                isSearchLoading = false;
                if (ptrFrame.isRefreshing()) {
                    ptrFrame.refreshComplete();
                }
                recyclerView.refreshLoadMoreComplete();
            }

            protected void handleResult(ResultData resultData) throws Exception {

                super.onSuccess(resultData);
                if (resultData == null) {
                    return;
                }
                List<BookSummary> books = resultData.getBooks();
                if (books == null || books.size() == 0) {
                    if (getPageIndex() == 1) {
                        ToastUtil.show(PrivateLibraryActivity.this, "没有符合条件的书籍");
                    }
                    return;
                }

                // Here the end flag is read before the page-1 check, but it too changes only when
                // books came back.
                isSearchEnd = resultData.isEnd();
                if (getPageIndex() == 1) {
                    adapter.clear();
                }
                for (BookSummary book : books) {
                    adapter.addItem(book, null, isSelf ? itemClickListener : null);
                }
                adapter.notifyDataSetChanged();
                searchPage = getPageIndex();
            }
        }.execute();
    }

    /**
     * When no user is stored or the user is temporary, the relation is fetched by
     * RemoteIntValueTask, then the button is redrawn and the result is sent to
     * PersonHomePageActivityNew. Otherwise the button acts on the current status.
     */
    private void handleFriendButton() {
        UserInfo2 selfUserInfo = AppPreferences.getUserInfo();
        if (selfUserInfo == null || selfUserInfo.isTempUser()) {
            new RemoteIntValueTask(this, userId) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    handleSuccess((Integer) o);
                }

                protected void handleSuccess(Integer integer) throws Exception {
                    super.onSuccess(integer);
                    // A null result leaves friendSerStatus and the button unchanged.
                    if (integer == null) {
                        return;
                    }
                    friendSerStatus = integer;
                    refreshFriendStatus();
                    AppEvent event = new AppEvent(BaseActivity.findLocation(PersonHomePageActivityNew.class), SettingService.WHAT_AS);
                    event.setData(friendSerStatus);
                    sendEvent(event);
                }
            }.execute();
        } else {
            handleFriendAction();
        }
    }

    private void handleFriendAction() {
        // Only WAIT and ADD do anything here; every other state ignores the tap.
        BookStatus friendStatus = PersonHomePageActivityNew.resolveFriendState(friendSerStatus, userId);
        if (friendStatus == BookStatus.WAIT) {
            ToastUtil.show(this, "等待好友审核中！");
            return;
        }
        if (friendStatus == BookStatus.ADD) {
            StatUploader.addToDB(buildTrackEvent(ActionType.click, "加好友_button", null));
            // The IM callbacks re-enter the UI through postRunOnUi before touching views. After
            // success the button is redrawn from the unchanged friendSerStatus, and the toast
            // points the user to where the request's result appears.
            IMHelper.getInstance().addContact2(userId, "", new FriendRequestCallback() {
                @Override
                public void onSuccess() {
                    postRunOnUi(new UITask() {
                        @Override
                        public void run() {
                            ToastUtil.show(PrivateLibraryActivity.this, "请在【消息中心】查看好友申请结果");
                            refreshFriendStatus();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    postRunOnUi(new UITask() {
                        @Override
                        public void run() {
                            ToastUtil.show(PrivateLibraryActivity.this, "添加好友失败，请稍后再试！");
                        }
                    });
                }
            });
            return;
        }
    }

    /**
     * Builds the footer that WrapRecyclerView shows during load-more, forcing it to full width and
     * 45 dp high.
     */
    private void initLoadMoreFooter() {
        initInflater();
        // Inflating with the list as parent but not attached lets the layout's own params be
        // created, and those are then overwritten or replaced.
        View loadMoreFooterView = inflater.inflate(R.layout.refresh_footer_2, recyclerView, false);
        ViewGroup.LayoutParams layoutParams = loadMoreFooterView.getLayoutParams();
        // Converted to pixels for the screen, so at a density of 2 it becomes about 90 px.
        int h = DensityUtil.dip2px(this, 45.0F);
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            loadMoreFooterView.setLayoutParams(layoutParams);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = DensityUtil.dip2px(this, 45.0F);
        }
        SignDetailActivity.LoadMoreFooterView footerView = new SignDetailActivity.LoadMoreFooterView(loadMoreFooterView);
        recyclerView.setOnLoadMoreView(footerView);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_private_library_layout;
    }

    /**
     * For another user's library, the button is hidden when the resolved state is NONE or DELETE.
     * Otherwise its text, color and background all come from PersonHomePageActivityNew helpers, so
     * both screens draw the same state alike.
     */
    private void refreshFriendStatus() {
        if (isSelf) {
            friendStatusText.setVisibility(View.GONE);
            return;
        }
        BookStatus friendStatus = PersonHomePageActivityNew.resolveFriendState(friendSerStatus, userId);

        if (friendStatus == BookStatus.NONE || friendStatus == BookStatus.DELETE) {
            friendStatusText.setVisibility(View.GONE);
            return;
        }
        friendStatusText.setVisibility(View.VISIBLE);
        String title = PersonHomePageActivityNew.getFriendStateText(friendStatus);
        friendStatusText.setText(title);
        friendStatusText.setTextColor(PersonHomePageActivityNew.getFriendStateColor(friendStatus));
        friendStatusText.setBackgroundDrawable(PersonHomePageActivityNew.createFriendStateBackground(friendStatus, this));
    }

    @Override
    protected void onDestroy() {
        // Releases the adapter and removes the IM listener, pairing the registration made in
        // onCreate.
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
        IMHelper.getInstance().removeFriendListener(imListener);
    }

    /**
     * Builds one stat record for this page. actionParams is stored as Gson JSON only when given,
     * and every record carries userId and which kind of library it is.
     */
    private StatRecord buildTrackEvent(ActionType actionType, String target, Object actionParams) {
        StatRecord record = StatRecord.getNewInstance();
        record.setAction(actionType.name());
        record.setTarget(target);
        record.setParentPage(getPageKey());
        record.setPage(PageName.si_ren_shu_ku.name());
        if (actionParams != null) {
            record.setActionParams(JsonUtil.getGson().toJson(actionParams));
        }
        record.addParamForPage("userID", userId);
        record.addParamForPage("type", isSelf ? "我的私人书库" : "TA的私人书库");
        return record;
    }
}
