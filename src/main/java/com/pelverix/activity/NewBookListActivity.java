/*
 * Shows a paged, pull-to-refresh list of books whose content source is picked from the launching
 * intent's action by the static intent factories and initSource. onCreate sets up the list and
 * requests page 1; LoadContentTask results flow through handleResult into NewBookListAdapter,
 * while the loading, isEnd and currentPage fields gate further top and bottom refreshes. For the
 * collected-books action, the first action bar item toggles between edit and delete. Its view tag
 * records that mode, and selectedBooks accumulates the books to remove through FavoriteBookTask.
 * Scroll positions and clicks are reported as StatRecord events, with each book's view event sent
 * at most once per screen.
 */
package com.pelverix.activity;

import listener.ViewGroupScrollListener;

import commonutil.StringUtil;

import booksource.BookDetailSource;
import booksource.CollectedSource;
import booksource.DownloadGroupState;
import enums.SourceType;
import booksource.TagSource;

import app.ui.holder.TitleItem;
import app.ui.holder.ToggleState;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import app.stats.StatUploader;
import app.stats.TimedCode;

import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.NewBookListAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.ResultData;
import com.pelverix.model.JumpTarget;
import com.pelverix.task.LoadContentTask;
import com.pelverix.task.FavoriteBookTask;
import com.pelverix.util.SkinColors;
import com.pelverix.util.LandRouter;

import commonutil.JsonUtil;
import com.pelverix.util.ToastUtil;

import com.core.sdk.core.ActionBarConfig;

import dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class NewBookListActivity extends SupperActivity implements ViewGroupScrollListener, View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {

    /**
     * Views are injected by RoboGuice from the layout returned by getContentView, so they are
     * usable after super.onCreate.
     */
    @InjectView(R.id.fg_book_list_container)
    ViewGroup listContainer;
    @InjectView(R.id.fg_book_list_all_base_lv)
    PullToRefreshListView bookListView;
    @InjectView(R.id.fg_bottom_suspension_button)
    View suspensionButton;
    @InjectView(R.id.fg_book_list_find_tag_layout)
    LinearLayout findTagLayout;
    @InjectView(R.id.fg_book_list_find_tag_desc)
    TextView findTagDesc;
    @InjectView(R.id.fg_book_list_find_tag_reset)
    TextView findTagReset;
    /**
     * Comes from the "keyWord" extra and is passed to every LoadContentTask; buildBookTagIntent
     * does not set it, so it is null for tag lists.
     */
    private String keyWord;
    /**
     * Holds whichever source type initSource chose for the action, which is why it is typed as
     * Object; it is also tested against DownloadGroupState to pick the stats page name.
     */
    private Object source;
    private NewBookListAdapter adapter;
    /**
     * Root of the inflated "no more" footer, shown by onFinally only once the server reports the
     * last page.
     */
    private LinearLayout noMoreFooter;

    /**
     * Page-level parameters attached to every stat record built here; createActionBar stores the
     * resolved title under "title".
     */
    private final Map<String, Object> pageParams = new HashMap<>();

    /**
     * Each factory below builds the common extras and then sets the action string that initSource
     * and the collected/find-tag checks later switch on.
     */
    public static Intent buildVipZoneIntent(Context context, int type, String titleName, String actionBarTitle) {
        Intent intent = buildBaseIntent(context, type, titleName, actionBarTitle);
        intent.setAction("ACTION_VIP_ZONE");
        return intent;
    }

    /**
     * Passes type 0 because initSource ignores the type for this action and uses a ListOptions
     * with position 0 instead.
     */
    public static Intent buildVipChannelMoreIntent(Context context, String titleName, String actionBarTitle) {
        Intent intent = buildBaseIntent(context, 0, titleName, actionBarTitle);
        intent.setAction("ACTION_VIP_CHANNEL_MORE");
        return intent;
    }

    public static Intent buildVipChannelRankIntent(Context context, String titleName, String actionBarTitle) {
        Intent intent = buildBaseIntent(context, 0, titleName, actionBarTitle);
        intent.setAction("ACTION_VIP_CHANNEL_RANK");
        return intent;
    }

    public static Intent buildBookDetailIntent(Context context, int type, String titleName, String actionBarTitle) {
        Intent intent = buildBaseIntent(context, type, titleName, actionBarTitle);
        intent.setAction("ACTION_BOOK_DETAIL");
        return intent;
    }

    public static Intent buildCollectedIntent(Context context, int type, String actionBarTitle) {
        Intent intent = buildBaseIntent(context, type, "", actionBarTitle);
        intent.setAction("ACTION_BOOK_COLLECTED");
        return intent;
    }

    /**
     * Unlike the other factories, this puts the tag name under "typeValueStr" and sets no
     * "typeValue" or "keyWord" extras.
     */
    public static Intent buildBookTagIntent(Context context, String name, String actionBarTitle) {
        Intent intent = new Intent(context, NewBookListActivity.class);
        intent.putExtra("typeValueStr", name);
        intent.putExtra("title", actionBarTitle);
        intent.setAction("ACTION_BOOK_TAG");
        return intent;
    }

    /**
     * 进入各种类型列表的 {@link Intent},action后续自己加
     *
     * @param context context
     * @param type 差异类型
     * @param titleName 关键词
     * @param actionBarTitle actionBar标题名称
     */
    private static Intent buildBaseIntent(Context context, int type, String titleName, String actionBarTitle) {
        Intent intent = new Intent(context, NewBookListActivity.class);
        intent.putExtra("typeValue", type);
        intent.putExtra("keyWord", titleName);
        intent.putExtra("title", actionBarTitle);
        return intent;
    }

    private void initSource() {
        // An action not listed below leaves source null; the branches are exclusive, and the type
        // defaults to -1 when the extra is absent.
        String action = getIntent().getAction();
        keyWord = getIntent().getStringExtra("keyWord");
        int type = getIntent().getIntExtra("typeValue", -1);
        if ("ACTION_BOOK_DETAIL".equals(action)) {
            source = BookDetailSource.fromType(type);
        } else if ("ACTION_VIP_ZONE".equals(action)) {
            source = SourceType.fromType(type);
        } else if ("ACTION_VIP_CHANNEL_MORE".equals(action)) {
            source = ListOptions.create().setPosition(0);
        } else if ("ACTION_VIP_CHANNEL_RANK".equals(action)) {
            source = ListOptions.create().setPosition(1);
        } else if ("ACTION_BOOK_COLLECTED".equals(action)) {
            source = CollectedSource.fromType(type);
        } else if ("ACTION_BOOK_TAG".equals(action)) {
            String typeValueStr = getIntent().getStringExtra("typeValueStr");
            source = new TagSource(typeValueStr);
        }
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarMenu = null;
        actionBarMenu = createActionBar(getIntent());
        // initSource runs here, during action bar creation, so source is already set by the time
        // onCreate tests it against DownloadGroupState.
        initSource();
        return actionBarMenu;
    }

    private ActionBarConfig createActionBar(Intent intent) {

        String actionBarTitle = intent.getStringExtra("title");
        // An empty or missing title falls back to "其它", and that fallback is also what gets
        // recorded in pageParams.
        if (StringUtil.isEmpty(actionBarTitle)) {
            actionBarTitle = "其它";
        }
        ActionBarConfig actionBarMenu = getActionBarMenu();
        ActionBarConfig.ActionBarItem item = null;

        // Assumes the intent carries an action, which every factory here sets; only the collected
        // list gets the edit button.
        if (intent.getAction().equals("ACTION_BOOK_COLLECTED")) {
            TextView editView = createEditButton();
            item = new ActionBarConfig.ActionBarItem(editView);
            item.setClickable(true);
        }

        // With no existing config, a new one is built with the item list; otherwise the reused
        // config is cleared and retitled so items from an earlier setup do not pile up.
        if (actionBarMenu == null) {
            actionBarMenu = new ActionBarConfig(actionBarTitle);
            if (item != null) {
                List<ActionBarConfig.ActionBarItem> itemList = new ArrayList<ActionBarConfig.ActionBarItem>();
                itemList.add(item);
                actionBarMenu.setItems(itemList);
            }
        } else {
            actionBarMenu.removeAllItems();
            actionBarMenu.setTitle(actionBarTitle);
            TextView titleView = actionBarMenu.getTitleView();
            if (titleView != null) {
                titleView.setText(actionBarTitle);
            }
            if (item != null) {
                actionBarMenu.addItemView(item);
            }
        }
        pageParams.put("title", actionBarTitle);
        return actionBarMenu;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        // Only the first child item, the edit/delete button, is handled; its tag decides whether
        // the click enters delete mode or asks to delete the selection.
        if (view == getActionBarMenu().getChildItemView(0)) {
            String tag = ((TextView) view).getTag().toString();
            // The tag is compared through toString against the enum name, because createEditButton
            // stores the enum constant while showDeleteButton and resetEditButton store the name
            // string.
            if (tag.equals(BookListActivity.EditDeleteAction.edit.name())) {
                // Makes every row's checkbox editable before the button turns into "删除"; the cast
                // assumes collected-list rows, the only ones created with a ToggleState.
                for (AdapterItem item : adapter.getItems()) {
                    ((ToggleState) item.getState()).setEditable(true);
                }
                adapter.notifyDataSetChanged();
                showDeleteButton();
            } else if (tag.equals(BookListActivity.EditDeleteAction.delete.name())) {
                confirmDelete();
            }
        }
    }

    @Override
    protected void onGoBack() {
        // In delete mode on the collected list, back leaves delete mode (clears the selection,
        // hides and disables every toggle) instead of closing the screen.
        boolean deleteMode = isDeleteMode();
        String action = getIntent().getAction();
        if ("ACTION_BOOK_COLLECTED".equals(action) && deleteMode) {
            resetEditButton();
            selectedBooks.clear();
            for (AdapterItem item : adapter.getItems()) {
                if (item.getState() instanceof ToggleState) {
                    ((ToggleState) item.getState()).setEditable(false);
                    ((ToggleState) item.getState()).setVisible(false);
                }
            }
            adapter.notifyDataSetChanged();
            return;
        }
        super.onGoBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The footer is added before the adapter is set, and the scroll listener list registers
        // this activity so onScroll drives the back-to-top button and view stats.
        addNoMoreFooter();
        adapter = new NewBookListAdapter(this);
        bookListView.setAdapter(adapter);
        bookListView.setOnRefreshListener(this);
        bookListView.setOnItemClickListener(this);
        suspensionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button scrolls back to the top and hides itself until onScroll
                // shows it again.
                bookListView.smoothScrollToPosition(0);
                suspensionButton.setVisibility(View.GONE);
            }
        });
        List<ViewGroupScrollListener> scrollListeners = new ArrayList<ViewGroupScrollListener>();
        scrollListeners.add(this);
        bookListView.setOnScrollStateChangedListenerList(scrollListeners);
        if (source instanceof DownloadGroupState) {
            findTagReset.setOnClickListener(this);
            findTagLayout.setVisibility(View.VISIBLE);
            // Turns a comma list into a "+" list for display, e.g. keyWord "a,b" shows "已选择：a+b".
            findTagDesc.setText("已选择：" + keyWord.replace(",", "+"));
        }

        // The find-tag style source reports under the page name "找书神器"; other sources keep the
        // class-name page set by buildStatEvent.
        if (source instanceof DownloadGroupState) {
            StatUploader.addToDB(buildStatEvent(ActionType.view, PageName.page_self.name(), null, pageParams).setPage("找书神器").addPageHistoryMap(getBehaviorPath()));
        } else {
            StatUploader.addToDB(buildStatEvent(ActionType.view, PageName.page_self.name(), null, pageParams).addPageHistoryMap(getBehaviorPath()));
        }
        // currentPage is still 1 here, so the first load shows the progress dialog and fetches
        // page 1.
        loadBooks(true, currentPage);
    }

    private void addNoMoreFooter() {
        // 添加无更多footer
        View viewFooterView = LayoutInflater.from(this).inflate(R.layout.footer_list_no_more_layout, null);
        noMoreFooter = (LinearLayout) viewFooterView.findViewById(R.id.footer_list_no_more_root_layout);
        bookListView.addFooterView(viewFooterView);
    }

    @Override
    protected void onRetryClick() {
        // Reloads from page 1 with the progress dialog after the error view's retry.
        loadBooks(true, 1);
    }

    @Override
    public void onTopRefresh() {
        // Clearing the reported window lets reportVisibleItems re-check the visible rows after the
        // reload; reportedItems is kept, so books already reported are not reported again.
        if (!loading) {
            visibleStart = -1;
            visibleEnd = -1;
            lastVisibleIndex = -1;
            loadBooks(false, 1);
        }
    }

    @Override
    public boolean onBottomRefresh() {
        // Returns true only when a next-page load actually started; false at the end of the data
        // or while another load is running.
        if (isEnd) {
            return false;
        }
        if (!loading) {
            loadBooks(false, currentPage + 1);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int count = adapter.getCount();
        // Converts the list position into an adapter index by removing header rows, then
        // bounds-checks it, e.g. with one header, position 1 is adapter item 0.
        position = position - bookListView.getHeaderViewsCount();
        if (position < 0 || position > count - 1) {
            return;
        }
        AdapterItem itemAtPositionReal = adapter.getAdapterItem(position);
        if (itemAtPositionReal == null) {
            return;
        }
        Object item = itemAtPositionReal.getData();
        if (item instanceof BookSummary) {
            BookSummary bookSummary = (BookSummary) item;

            if (this.source instanceof DownloadGroupState) {
                StatUploader.addToDB(buildStatEvent(ActionType.click, "书籍_item", bookSummary.buildParamsMap(), pageParams).setPage("找书神器"));
            } else {
                StatUploader.addToDB(buildStatEvent(ActionType.click, "书籍_item", bookSummary.buildParamsMap(), pageParams));
            }

            // In delete mode, a row tap flips that book's toggle and adds or removes it from
            // selectedBooks instead of opening anything.
            if (isDeleteMode() && itemAtPositionReal.getState() instanceof ToggleState) {
                ToggleState state = (ToggleState) itemAtPositionReal.getState();
                state.setVisible(!state.getVisible());
                adapter.notifyDataSetChanged();
                if (state.getVisible()) {
                    selectedBooks.put(bookSummary.getId(), bookSummary);
                } else {
                    selectedBooks.remove(bookSummary.getId());
                }
                return;
            }
            String action = this.getIntent().getAction();
            // The find-tag action opens the book through LandRouter with land type 30 and the book
            // id as its only parameter, rather than starting BookDetailsActivity directly.
            boolean isFindTagAction = StringUtil.isNotEmpty(action)
                    && action.equalsIgnoreCase("ACTION_FIND_TAG");
            if (isFindTagAction) {
                JumpTarget target = new JumpTarget();
                target.setSf(TimedCode.createTitleMap("89", keyWord));
                target.setLandType(30);
                target.setParam1(bookSummary.getId());
                target.setParamCount(1);
                LandRouter.openLand(this, target, new LandRouter.LandCallback() {

                    @Override
                    public void onLoadStart() {
                        showProgressDialog("");
                    }

                    @Override
                    public void onLoadError(String msg) {
                        ToastUtil.show(NewBookListActivity.this, msg);
                    }

                    @Override
                    public void onLoadEnd() {
                        closeProgressDialog();
                    }
                });
                return;
            }

            // Default path: opens book details, forwarding the page-from code when getPageFromUrl
            // provides one.
            Intent intent = BookDetailsActivity.createIntent(this, bookSummary.getId(), bookSummary.getTitle(), this.getClass().getSimpleName());
            TimedCode tc = getPageFromUrl();
            if (tc != null) {
                attachPageFrom(tc, intent);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(ViewGroup parent, int state) {

    }

    /**
     * One past the last visible list position, as computed in onScroll; reset to -1 on top
     * refresh.
     */
    private int lastVisibleIndex = -1;

    @Override
    public void onScroll(ViewGroup parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The back-to-top button appears once more than five rows have scrolled above the first
        // visible one.
        if (firstVisibleItem > 5) {
            suspensionButton.setVisibility(View.VISIBLE);
        } else {
            suspensionButton.setVisibility(View.GONE);
        }

        lastVisibleIndex = firstVisibleItem + visibleItemCount;

        // Inclusive last visible index, e.g. first 3 and count 4 give lastVisibleIndex 7 and a
        // reported range of 3..6.
        int lastIndex = lastVisibleIndex - 1;

        reportVisibleItems(firstVisibleItem, lastIndex);

    }

    /**
     * Inclusive range of positions handled by the last reportVisibleItems call; -1/-1 means
     * nothing has been handled yet.
     */
    private int visibleStart = -1, visibleEnd = -1;

    /**
     * Used as a set of reported keys of the form "书籍_item_<id>"; the values are empty strings and
     * unused.
     */
    private Map<String, String> reportedItems = new HashMap<>();

    // 只上报新出现在可见范围内、且未上报过的书籍
    private void reportVisibleItems(int firstVisibleItem, int lastVisibleItem) {
        try {
            if (adapter.getCount() <= 0) {
                return;
            }
            // An unchanged window is skipped entirely, since repeated scroll callbacks often
            // report the same range.
            if (this.visibleStart == firstVisibleItem && this.visibleEnd == lastVisibleItem) {
                return;
            }
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                // Positions inside the previous window or past the adapter end are skipped, e.g.
                // after window 3..6 a new window 5..9 checks only 7, 8 and 9.
                if ((i >= this.visibleStart && i <= this.visibleEnd) || i >= adapter.getCount()) {
                    continue;
                }
                AdapterItem adapterItem = adapter.getAdapterItem(i);
                if (adapterItem.getData() instanceof BookSummary) {
                    BookSummary book = (BookSummary) adapterItem.getData();
                    String key = "书籍_item_" + book.getId();
                    // The id-based key also stops a book from being reported twice when it appears
                    // at several positions or comes back into view.
                    if (reportedItems.containsKey(key)) {
                        continue;
                    } else {
                        if (this.source instanceof DownloadGroupState) {
                            StatUploader.addToDB(buildStatEvent(ActionType.view, "书籍_item", book.buildParamsMap(), pageParams).setPage("找书神器"));
                        } else {
                            StatUploader.addToDB(buildStatEvent(ActionType.view, "书籍_item", book.buildParamsMap(), pageParams));
                        }
                        reportedItems.put(key, "");
                    }
                }
            }
            // The window is updated only after the loop finishes; if an exception is caught, it
            // stays as before, so the same range is tried again on the next scroll.
            this.visibleStart = firstVisibleItem;
            this.visibleEnd = lastVisibleItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * loading blocks overlapping loads and is cleared in the task's onFinally; isEnd comes from
     * the last result and stops bottom refreshes.
     */
    private boolean isEnd = false, loading = false;

    /**
     * Page of the last non-empty result; a later page that comes back empty leaves it unchanged,
     * so the next bottom refresh asks for the same page again.
     */
    private int currentPage = 1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_list_all;
    }

    private void loadBooks(final boolean isShowDialog, int page) {
        // Drops the request while another load is in flight, which is why the refresh callbacks
        // also check loading.
        if (loading) {
            return;
        }
        loading = true;
        if (isShowDialog) {
            showProgressDialog("");
        }
        new LoadContentTask(this, this.source, keyWord, page) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // Routes through handleResult, which calls the base onSuccess before touching the
                // adapter.
                this.handleResult((ResultData) o);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Only a failed first-page load replaces the content with the error view; a failed
                // later page keeps the rows already shown.
                if (getGroupId() == 1) {
                    showErrorView(listContainer, e);
                }
            }

            protected void handleResult(ResultData data) throws Exception {
                super.onSuccess(data);
                if (adapter == null || data == null) {
                    return;
                }
                isEnd = data.isEnd();
                // getGroupId is treated as the requested page here: page 1 replaces the list and
                // drops any selection, while later pages append.
                if (getGroupId() == 1) {
                    adapter.clearItems();
                    selectedBooks.clear();
                }
                List<BookSummary> bookSummaryList = data.getBooks();
                if (bookSummaryList == null || bookSummaryList.size() == 0) {
                    // An empty first page shows the empty view and hides the edit button; an empty
                    // later page just refreshes the adapter and keeps currentPage.
                    if (getGroupId() == 1) {
                        setEmptyViewContent(R.drawable.without_icon_user_cloud_bf, "暂无内容哦", "", false);
                        showEmptyView(listContainer);
                        hideEditButton();
                    }
                    adapter.notifyDataSetChanged();
                    return;
                } else {
                    removeEmptyView();
                    removeErrorView();
                }
                currentPage = getGroupId();
                for (BookSummary bookSummary : bookSummaryList) {
                    // Row state depends on the action: collected rows get an unchecked toggle that
                    // starts editable if delete mode is already on, find-tag rows get a TitleItem,
                    // and others get none.
                    if (getIntent().getAction().equals("ACTION_BOOK_COLLECTED")) {
                        adapter.addItem(bookSummary, new ToggleState(isDeleteMode(), false), selectionListener);
                    } else if (getIntent().getAction().equalsIgnoreCase("ACTION_FIND_TAG")) {
                        adapter.addItem(bookSummary, new TitleItem(getBookId()));
                    } else {
                        adapter.addItem(bookSummary, null);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // After a first-page load, visible rows are reported on a posted Runnable, so the
                // list has laid out the new rows and the view positions are current.
                if(getGroupId()==1) {
                    bookListView.post(new Runnable() {
                        @Override
                        public void run() {
                            reportVisibleItems(NewBookListActivity.this.bookListView.getFirstVisiblePosition(), NewBookListActivity.this.bookListView.getLastVisiblePosition());
                        }
                    });
                }
                if (isEnd) {
                    noMoreFooter.setVisibility(View.VISIBLE);
                } else {
                    noMoreFooter.setVisibility(View.GONE);
                }
                // Runs on success and failure alike, re-enabling loads and completing both refresh
                // indicators whichever one started the load.
                loading = false;
                closeProgressDialog();
                bookListView.setTopRefreshComplete();
                bookListView.setBottomRefreshComplete();
            }
        }.execute();
    }

    private void hideEditButton() {
        if (getIntent().getAction().equals("ACTION_BOOK_COLLECTED")) {
            if (getActionBarMenu() != null && getActionBarMenu().getChildItemView(0) != null) {
                getActionBarMenu().getChildItemView(0).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Books picked for deletion, keyed by book id in the order they were picked; picking the same
     * id again just replaces its entry.
     */
    Map<String, BookSummary> selectedBooks = new LinkedHashMap<String, BookSummary>();

    private void confirmDelete() {
        // An empty selection only shows a toast; no dialog or task is started.
        if (selectedBooks == null || selectedBooks.size() == 0) {
            ToastUtil.show(this, "请选择要删除的书籍");
            return;
        }
        SupperActivity.showConfirmDialog(this, "删除提示", "是否确认删除当前书籍?", null, new ConfirmDialog.DialogCallback() {

            @Override
            public void onOK(Bundle data) {
                // Shows the progress dialog and disables the delete button, then starts one
                // FavoriteBookTask per selected id.
                startDeleting();
                for (String key : selectedBooks.keySet()) {
                    deleteBook(false, key);
                }
            }

            @Override
            public void onCancel(Bundle data) {

            }
        });
    }

    private void deleteBook(final boolean isLast, String bookId) {
        // Every call from confirmDelete passes false, so the last constructor argument is 2 for
        // each task.
        FavoriteBookTask task = new FavoriteBookTask(this, bookId, 1, isLast ? 1 : 2) {
            @Override
            protected void onFinally() throws RuntimeException {
                // Each finished task removes its own id whether it succeeded or not; once the map
                // is empty, the button returns to "编辑" and page 1 is reloaded without a dialog.
                selectedBooks.remove(this.getBookId());
                if (selectedBooks.size() == 0) {
                    resetEditButton();
                    loadBooks(false, 1);
                }
            }
        };
        task.execute();
    }


    /**
     * The initial tag is the enum constant itself; later mode switches store its name string.
     */
    private TextView createEditButton() {
        TextView addView = createTitleText("编辑", 16);
        addView.setTag(BookListActivity.EditDeleteAction.edit);
        addView.setTextColor(SkinColors.getActionBarTitleColor());
        return addView;
    }

    private void showDeleteButton() {
        TextView editView = (TextView) getActionBarMenu().getChildItemView(0);
        // Switching the tag to the delete name is what puts the screen into delete mode, as
        // isDeleteMode reads only this tag.
        editView.setTag(BookListActivity.EditDeleteAction.delete.name());
        editView.setText("删除");
    }

    private void startDeleting() {
        showProgressDialog("请稍后...");
        TextView deleteView = (TextView) getActionBarMenu().getChildItemView(0);
        deleteView.setEnabled(false);
    }

    private void resetEditButton() {
        closeProgressDialog();
        TextView deleteView = (TextView) getActionBarMenu().getChildItemView(0);
        deleteView.setTag(BookListActivity.EditDeleteAction.edit.name());
        deleteView.setText("编辑");
        deleteView.setEnabled(true);
    }

    /**
     * Delete mode is derived from the first action bar item's tag, so it is false when there is no
     * action bar, no item, or no tag.
     */
    private boolean isDeleteMode() {
        ActionBarConfig actionBarMenu = getActionBarMenu();
        if (actionBarMenu == null) {
            return false;
        }
        View view = actionBarMenu.getChildItemView(0);
        if (view == null) {
            return false;
        }
        Object tag = view.getTag();
        return tag != null && tag.toString().equalsIgnoreCase(BookListActivity.EditDeleteAction.delete.name());
    }

    /**
     * The page defaults to this class's name, and callers may override it with setPage; a non-null
     * action parameter is serialized to JSON with the shared Gson instance.
     */
    private StatRecord buildStatEvent(ActionType action, String targetId, Object actionParam, Map<String, Object> pageParam) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(NewBookListActivity.class.getName());
        statRecord.setAction(action.name());
        statRecord.setTarget(targetId);
        if (actionParam != null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(actionParam));
        }
        if (pageParam != null) {
            statRecord.addParamForPage(pageParam);
        }
        return statRecord;
    }

    /**
     * Adapter-level row callback that mirrors a toggle's current visibility into selectedBooks; it
     * assumes rows that carry a ToggleState and a BookSummary.
     */
    private ItemClickListener selectionListener = new ItemClickListener() {

        @Override
        public void onItemClick(AdapterItem item, View view, int... position) {
            boolean visible = ((ToggleState) item.getState()).getVisible();
            BookSummary bookSummary = (BookSummary) item.getData();
            if (visible) {
                selectedBooks.put(bookSummary.getId(), bookSummary);
            } else {
                selectedBooks.remove(bookSummary.getId());
            }
        }
    };

    @Override
    protected boolean isPageTrackingEnabled() {
        // Automatic page tracking is turned off for this source, and onResume/onPause report it to
        // PageTracker under "找书神器" instead.
        if (this.source instanceof DownloadGroupState) {
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.source instanceof DownloadGroupState) {
            PageTracker.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.source instanceof DownloadGroupState) {
            PageTracker.onPause(this, PageTracker.get_act_sr("找书神器", getBehaviorExtras()));
        }
    }

    /**
     * Source for the VIP channel actions, where position 0 is used for "more" and 1 for "rank";
     * instances come from create() and setPosition returns the same object for chaining.
     */
    public static class ListOptions {
        public int position;

        public ListOptions setPosition(int position) {
            this.position = position;
            return this;
        }

        public static ListOptions create() {
            return new ListOptions();
        }

        private ListOptions() {
        }
    }
}
