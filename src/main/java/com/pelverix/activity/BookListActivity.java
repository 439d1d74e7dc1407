/*
 * Shows a paged, pull-to-refresh list of books whose source is picked by the launching intent's
 * action: favorites, keyword search, a series, a rank, a tag, a hot type, a partner category or an
 * author. Static factory methods build those intents. loadForIntent, onTopRefresh and
 * onBottomRefresh branch on the action to a loader method. Each loader checks the shared loading
 * flag, starts a task and passes its result to a TaskResultHandler, which fills the adapter,
 * records the page reached and clears the flag. For favorites, an action-bar item switches between
 * edit and delete modes and collects checked books in selectedBooks, then starts one delete task
 * per book. Scrolling reports each newly visible book as a view statistic at most once per
 * activity instance, and shows or hides a back-to-top button.
 */
package com.pelverix.activity;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.stats.StatUploader;
import app.stats.TimedCode;

import app.ui.holder.ToggleState;

import listener.ViewGroupScrollListener;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.ActionBarConfig.ActionBarItem;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.ResultCallback;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.BookTagListItem;
import com.pelverix.model.RankInfo;
import com.pelverix.model.SeriesInfo;
import com.pelverix.task.BookListByUserLoveTask;
import com.pelverix.task.CategoryBookListTask;
import com.pelverix.task.CategoryBooksTask;
import com.pelverix.task.BookListLoadTask;
import com.pelverix.task.BookPageTask;
import com.pelverix.task.FavoriteBookTask;
import com.pelverix.task.GroupBooksTask;
import com.pelverix.task.KeywordBooksTask;
import com.pelverix.task.SeriesListTask;
import com.pelverix.task.SyncBookIdsTask;
import com.pelverix.task.TagBooksTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.SkinColors;
import app.bookmodel.BookSummary;
import com.umeng.analytics.MobclickAgent;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import dialog.ConfirmDialog.DialogCallback;

/**
 * Serves as its own listener for list item clicks, view clicks, top and bottom pull-refresh, and
 * list scrolling.
 */
public class BookListActivity extends SupperActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshListView.RefreshListener, RadioGroup.OnCheckedChangeListener, ViewGroupScrollListener {

    /**
     * Sets only the action with no extras, so the list comes from SyncBookIdsTask for the
     * signed-in favorites.
     */
    public static Intent favoritesIntent(Context context) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Favoritis);
        return intent;
    }

    /**
     * The keyword is stored under "key_word". loadForIntent reads it for the first search, and
     * updateActionBar reads it for the title.
     */
    public static Intent searchIntent(Context context, String keyword) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Search_Key_Words);
        intent.putExtra("key_word", keyword);
        return intent;
    }

    /**
     * The series travels as serialized data and is read back through getSerializableData by
     * updateActionBar and loadForIntent. When the series is non-null, a Umeng click-count event
     * with its id and name is recorded here, at the moment the intent is built rather than when
     * the activity opens.
     */
    public static Intent specialIntent(Context context, SeriesInfo special) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Special);
        putSerializableData(intent, special);
        if (special != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("special_id", special.getSeriesID());
            params.put("special_name", special.getSeriesName());
            MobclickAgent.onEventValue(SupperApplication.getInstance(), "SPECIAL_CLICK_COUNT_CALC", params, 1);
        }
        return intent;
    }

    /**
     * updateActionBar reads the rank back into currentRank. loadRankBooks then passes it to its
     * task without a null check.
     */
    public static Intent rankIntent(Context context, RankInfo rank) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Rank);
        putSerializableData(intent, rank);
        return intent;
    }

    /**
     * updateActionBar reads the tag back into currentTag. loadTagBooks does nothing while that
     * field is null.
     */
    public static Intent tagIntent(Context context, BookTagListItem tag) {
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Tag);
        putSerializableData(intent, tag);
        return intent;
    }

    /**
     * loadHotTypeBooks also reads an optional "is_free_tab" boolean. This factory never sets it,
     * so it defaults to false for intents built here.
     */
    public static Intent hotTypeIntent(Context context,String id,String name){
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Hot_Type);
        intent.putExtra("hot_tag_id",id);
        intent.putExtra("hot_tag_name",name);
        return intent;
    }

    /**
     * The partner id goes to CategoryBooksTask, and the name becomes the action-bar title.
     */
    public static Intent partnerIntent(Context context,String partnerId,String catName){
        Intent intent = new Intent(context, BookListActivity.class);
        intent.setAction(Action_Partnter_Type);
        intent.putExtra("partner_id",partnerId);
        intent.putExtra("partner_name",catName);
        return intent;
    }

    /**
     * The author name serves as both the title and the keyword passed to KeywordBooksTask.
     */
    public static Intent authorIntent(Context context,String authorName){
        Intent intent = new Intent(context,BookListActivity.class);
        intent.setAction(Action_Author_Name_Type);
        intent.putExtra("author_name",authorName);
        return intent;
    }

    @InjectView(R.id.fg_book_list_all_base_lv)
    PullToRefreshListView bookListView;

    /**
     * Each action string is compared with the intent action to pick the title, the loader and the
     * favorites-only behaviour such as delete mode.
     */
    private final static String Action_Favoritis = "ACTION_MY_FAVORITIES";

    private final static String Action_Search_Key_Words = "ACTION_MY_SEARCH_KEY_WORDS";

    private final static String Action_Special = "ACTION_MY_SPECIAL";

    private final static String Action_Rank = "ACTION_MY_RANK";

    private final static String Action_Tag = "ACTION_BOOK_TAG";

    private final static String Action_Hot_Type = "ACTION_HOT_TYPE";

    private final static String Action_Partnter_Type = "ACTION_PARTNER_TYPE";

    private static final String Action_Author_Name_Type = "ACTION_AUTHOR_NAME_TYPE";

    /**
     * updateActionBar builds a title from the "vipChildTitle" extra for this action. No factory
     * method here sets it.
     */
    private final static String Action_VIP = "ACTION_VIP";

    @InjectView(R.id.fg_book_list_container)
    ViewGroup container;

    @InjectView(R.id.fg_book_list_empty)
    View emptyView;

    @InjectView(R.id.fg_bottom_suspension_button)
    View backToTopButton;

    /**
     * Overlay shown while deletions run. Its click listener only logs, so taps on it go no
     * further.
     */
    @InjectView(R.id.fg_book_list_remove_progress_loading)
    View removeProgressView;

    @InjectView(R.id.fg_book_list_empty_tv_1)
    TextView emptyTitleView;

    @InjectView(R.id.fg_book_list_empty_tv_2)
    TextView emptySubtitleView;

    /**
     * currentSpecial, currentRank and currentTag are refreshed by updateActionBar from the
     * serialized intent data and read by the matching loaders.
     */
    private SeriesInfo currentSpecial;

    private RankInfo currentRank;

    private BookTagListItem currentTag;

    /**
     * Created in onCreate and set to null in onDestroy. Result callbacks check for null so that a
     * late task result after destruction is dropped.
     */
    BookListAdapter adapter = null;

    private String defaultTag = "T5";

    /**
     * Checked favorites, keyed by book id in insertion order. Checking the same id twice replaces
     * the entry. It is drained as each delete task finishes and cleared by restoreEditMode.
     */
    Map<String,Book> selectedBooks = new LinkedHashMap<String, Book>();

    /**
     * Kept by loadSearchResults so that top and bottom refresh can repeat the last search. It
     * stays null until the first search load.
     */
    String searchKeyword=null;


    /**
     * Last page that returned books. Bottom refresh asks for page + 1. It is set only when a
     * result is non-empty (and by the recommendation fallback), and onNewIntent resets it to 1.
     */
    int page=1;

    CategoryBookListTask.ListType listType= CategoryBookListTask.ListType._free;

    /**
     * Each loader sets this before starting its task, and TaskResultHandler.onFinally clears it.
     * While it is true, every other load request returns at once, so a pull-refresh during a load
     * is dropped.
     */
    volatile boolean loading=false;

    /**
     * Only the series header is stored here. loadForIntent removes it before each load so that a
     * new intent does not stack a second header.
     */
    View headerView=null;

    /**
     * Only favorites items get this listener. It copies the item's visible (checked) flag into
     * selectedBooks, adding the book when checked and removing it when unchecked.
     */
    private final OnItemStateChangeListener<Book, ToggleState> selectionListener = new OnItemStateChangeListener<Book, ToggleState>() {

        @Override
        public void onStateChanged(AdapterItem<Book, ToggleState> ai, View view, int... stateInfo) {
            boolean jugdeIsCheck = ai.getState().getVisible();
            Book data = ai.getData();

            if (jugdeIsCheck) {
                selectedBooks.put(data.getBookID(), data);
            } else {
                selectedBooks.remove(data.getBookID());
            }
        }
    };


    /**
     * 删除和编辑操作(枚举)
     */
    public enum EditDeleteAction {

        //编辑,删除
        edit, delete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the first load before the adapter is created below. Results arrive through
        // TaskResultHandler, which checks the adapter for null.
        loadForIntent(getIntent());
        this.backToTopButton.setOnClickListener(this);


        // Registers this activity as the only scroll listener. That registration drives onScroll,
        // which handles exposure reporting and the back-to-top button.
        ArrayList<ViewGroupScrollListener> listenerList = new ArrayList<ViewGroupScrollListener>();
        listenerList.add(this);
        this.adapter = new BookListAdapter(this);        
        this.bookListView.setAdapter(this.adapter);
        this.bookListView.setOnScrollStateChangedListenerList(listenerList);


        // Records one page-view event per creation, with the behaviour path attached.
        StatUploader.addToDB(
                buildTrackEvent(ActionType.view, null, PageName.page_self.name())
                        .addPageHistoryMap(getBehaviorPath())
        );

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent and getActionIntent report the new action and
        // extras from here on.
        setIntent(intent);
        // updateActionBar also refreshes currentSpecial, currentRank and currentTag, which the
        // loaders read. It must therefore run before loadForIntent.
        updateActionBar(intent);
        // A new intent starts from the first page. If a previous load is still running, the
        // loading flag makes the new loader return without loading.
        page = 1;
        loadForIntent(intent);
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return updateActionBar(getIntent());
    }

    /**
     * Rebuilds the header for the given intent, wires the refresh and click listeners, and
     * dispatches to the loader for its action. An action with no matching branch loads nothing.
     */
    private void loadForIntent(Intent intent) {

        if (headerView != null) {
            bookListView.removeHeaderView(headerView);
            headerView = null;
        }

        // The series header is added before the list load so that it sits above the rows the load
        // will add.
        if (Action_Special.equals(intent.getAction())) {
            addSpecialHeader((SeriesInfo) getSerializableData());
        }else if(Action_VIP.equalsIgnoreCase(intent.getAction())){

        }

        this.bookListView.setOnRefreshListener(this);
        this.bookListView.setOnItemClickListener(this);

        if (Action_Favoritis.equals(intent.getAction())) {
            // Fast scroll is switched off only for favorites.
            this.bookListView.setFastScrollEnabled(false);
            loadFavorites(true, page);
        } else if (Action_Search_Key_Words.equals(intent.getAction())) {
            // Search always starts at page 1 from the extra. The other actions pass the page
            // field, which is 1 after creation and after onNewIntent.
            loadSearchResults(intent.getStringExtra("key_word"), true, 1);
        } else if (Action_Special.equals(intent.getAction())) {
            loadSpecialBooks(true, page);
        } else if (Action_Rank.equals(intent.getAction())) {
            loadRankBooks(true, page);
        } else if (Action_Tag.equals(intent.getAction())) {
            loadTagBooks(true, page);
        } else if (Action_Hot_Type.equals(intent.getAction())) {
            loadHotTypeBooks(true, page);
        } else if (Action_Partnter_Type.equalsIgnoreCase(intent.getAction())){
            loadPartnerBooks(true,page);
        } else if (Action_Author_Name_Type.equalsIgnoreCase(intent.getAction())){
            loadAuthorBooks(true,page);
        }

        // The progress overlay starts hidden on each intent load.
        removeProgressView.setOnClickListener(this);
        removeProgressView.setVisibility(View.GONE);
    }
    
    private Intent getActionIntent(){
        return getIntent();
    }
    /**
     * Works out the title from the action and its extras, falling back to a default when the
     * result is empty or null. It then strips carriage returns and newlines before trimming, so a
     * series name of " A\nB " becomes "AB". For favorites, it adds the edit item as child 0.
     */
    private ActionBarConfig updateActionBar(Intent intent) {
        String title = "";
        if (Action_Favoritis.equals(intent.getAction())) {
            title = "我的收藏";
        } else if (Action_Special.equals(intent.getAction())) {
            currentSpecial = (SeriesInfo) getSerializableData();
            if (currentSpecial != null) {
                title = currentSpecial.getSeriesName();
            }
        } else if (Action_Rank.equalsIgnoreCase(intent.getAction())) {
            currentRank = (RankInfo) getSerializableData();
            if (currentRank != null) {
                title = currentRank.getRankName();
            }
        } else if (Action_VIP.equalsIgnoreCase(intent.getAction())) {
            title = "VIP专区-" + intent.getStringExtra("vipChildTitle");
        } else if (Action_Tag.equalsIgnoreCase(intent.getAction())) {
            currentTag = (BookTagListItem) getSerializableData();
            if (currentTag != null) {
                title = currentTag.getTagName();
            }
        } else if (Action_Search_Key_Words.equals(intent.getAction())) {
            title = intent.getStringExtra("key_word");
        }else if (Action_Hot_Type.equals(intent.getAction())){
            title=intent.getStringExtra("hot_tag_name");
        }else if(Action_Partnter_Type.equals(intent.getAction())){
            title=intent.getStringExtra("partner_name");
        }else if(Action_Author_Name_Type.equalsIgnoreCase(intent.getAction())){
            title=intent.getStringExtra("author_name");
        }

        if (StringUtil.isEmpty(title)) {
            title = "书籍列表";
        }

        title = title.replaceAll("\r", "").replaceAll("\n", "").trim();


        // An existing config is reused: its items are removed and the title is set on both the
        // config and its view. This keeps a title change from onNewIntent visible.
        ActionBarConfig backAc = getActionBarMenu();

        ActionBarItem listEdit = null;
        // Only favorites gets the edit item. For every other action, child item 0 is missing and
        // isDeleteMode returns false.
        if (Action_Favoritis.equals(intent.getAction())) {
            listEdit = new ActionBarItem(createEditText());
            listEdit.setClickable(true);
        }

        if (backAc == null) {
            backAc = new ActionBarConfig(title);
            if (listEdit != null) {
                List<ActionBarItem> items = new ArrayList<ActionBarItem>();
                items.add(listEdit);
                backAc.setItems(items);
            }
        } else {
            backAc.removeAllItems();
            backAc.setTitle(title);
            TextView titleView = backAc.getTitleView();
            if (titleView != null) {
                titleView.setText(title);
            }

            if (listEdit != null) {
                backAc.addItemView(listEdit);
            }
        }

        return backAc;
    }

    /**
     * List positions count header rows. Subtracting the header count gives the adapter index, so
     * with one series header a tap at position 3 opens adapter item 2, and taps on headers are
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int category = bookListView.getHeaderViewsCount();
        if (position < category) return;
        position = position - category;
        if (position < 0) {
            return;
        }

        AdapterItem<Book, ToggleState> adapterItem = adapter.getItem(position);
        Book book = adapterItem.getData();

        //删除模式
        if (isDeleteMode()) {
            // In delete mode a tap only toggles the check and keeps selectedBooks in step. No
            // statistic is recorded and no details page is opened.
            boolean isCheck = adapterItem.getState().getVisible();
            adapterItem.getState().setVisible(!isCheck);
            adapter.notifyDataSetChanged();
            if (adapterItem.getState().getVisible()) {
                selectedBooks.put(book.getBookID(), book);
            } else {
                selectedBooks.remove(book.getBookID());
            }
            return;
        }

        // Records a click event carrying the book's parameters before navigating.
        StatUploader.addToDB(buildTrackEvent(ActionType.click,null,"书籍_item").addParamForAction(book.buildParamsMap()));

        TimedCode fromCode = getPageFromUrl();
        Intent intent;

        // Books opened from favorites use the createIntent overload that takes an extra true flag.
        if (Action_Favoritis.equals(getIntent().getAction())) {
            intent = BookDetailsActivity.createIntent(this, book, true, BookListActivity.class.getSimpleName());
        } else {
            intent = BookDetailsActivity.createIntent(this, book, BookListActivity.class.getSimpleName());
        }

        // Passes the page-from code on to the details intent.
        attachPageFrom(fromCode,intent);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onReload() {
        // A reload and a retry both act like a pull from the top, which reloads page 1 without the
        // progress dialog.
        onTopRefresh();
    }

    @Override
    protected void onRetryClick() {
        onReload();
    }

    @Override
    public void onClick(View v) {

        if (v == removeProgressView) {
            Logger.d(tag, "点击了正在删除的对话框!");
            return;
        }


        if (v == backToTopButton) {
            // The button is hidden at once. onScroll shows it again when the first visible row
            // passes index 5.
            bookListView.smoothScrollToPosition(0);
            backToTopButton.setVisibility(View.GONE);
        }
    }

    /**
     * The enum constant is the first tag. onActionBarClick compares it by its text.
     */
    private TextView createEditText() {
        TextView txtEdit = createTitleText("编辑", 16);
        txtEdit.setTag(EditDeleteAction.edit);
        txtEdit.setTextColor(SkinColors.getActionBarTitleColor());
        return txtEdit;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        // Only child item 0, the favorites edit/delete toggle, is handled here.
        if (view == getActionBarMenu().getChildItemView(0)) {
            TextView txtEdit = (TextView) view;
            // The tag is the enum constant from createEditText at first and a plain name string
            // after a mode switch. toString gives the same text for both.
            String tag = txtEdit.getTag().toString();

            // On the first press, every item is made editable and the label switches to delete
            // mode. With an empty list it returns early, so an empty favorites list never enters
            // delete mode.
            if (tag.equals(EditDeleteAction.edit.name())) {

                // 修改item布局状态
                ArrayList<AdapterItem<Book, ToggleState>> items = adapter.getItems();
                if (items == null || items.size() == 0) return;

                for (AdapterItem<Book, ToggleState> item : items) {
                    item.getState().setEditable(true);
                }
                adapter.notifyDataSetChanged();

                switchToDeleteMode();
            } else if (tag.equals(EditDeleteAction.delete.name())) {
                confirmDelete();
            }
        }
    }

    @Override
    protected void onGoBack() {
        boolean isDeleteMode = isDeleteMode();
        // In favorites delete mode, back leaves delete mode and unchecks every item instead of
        // closing the page. onKeyDown does the same for the hardware back key.
        if (Action_Favoritis.equals(getActionIntent().getAction()) && isDeleteMode) {
            restoreEditMode();
            //还原布局
            ArrayList<AdapterItem<Book, ToggleState>> items = adapter.getItems();
            for (AdapterItem<Book, ToggleState> item : items) {
                item.getState().setEditable(false);
                item.getState().setVisible(false);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        super.onGoBack();
    }

    /**
     * 点击删除按钮弹出对话框
     */
    private void confirmDelete() {

        // Nothing is deleted without a selection. A toast asks the user to choose books first.
        if (selectedBooks == null || selectedBooks.size() == 0) {
            ToastUtil.show(this, "请选择要删除的书籍");
            return;
        }

        SupperActivity.showConfirmDialog(this, "删除提示", "是否确认删除当前书籍?", null, new DialogCallback() {

            @Override
            public void onOK(Bundle b) {
                // Shows the overlay and disables the toggle, then starts one FavoriteBookTask per
                // selected id. Each task removes its own id when it finishes.
                showDeleteProgress();
                for (String bookId : selectedBooks.keySet()) {
                    deleteBookById(false,bookId);
                }
            }

            @Override
            public void onCancel(Bundle b) {
            }
        });
    }

    private void switchToDeleteMode() {
        TextView txtDelete = (TextView) getActionBarMenu().getChildItemView(0);
        // The tag becomes the plain name string, which isDeleteMode and onActionBarClick compare
        // by text.
        txtDelete.setTag(EditDeleteAction.delete.name());
        txtDelete.setText("删除");
    }

    /**
     * 显示删除等待框
     */
    private void showDeleteProgress() {
        removeProgressView.setVisibility(View.VISIBLE);
        TextView txtEdit = (TextView) getActionBarMenu().getChildItemView(0);
        // 禁用点击
        txtEdit.setEnabled(false);
    }

    /**
     * Clears the selection, hides the overlay and resets the toggle to an enabled edit label. Item
     * states are reset by the back handlers, while the delete path reloads the list instead.
     */
    private void restoreEditMode() {
        selectedBooks.clear();
        removeProgressView.setVisibility(View.GONE);
        TextView editTextView = (TextView) getActionBarMenu().getChildItemView(0);
        editTextView.setTag(EditDeleteAction.edit.name());
        editTextView.setText("编辑");
        editTextView.setEnabled(true);
    }

    /**
     * 返回是否为删除模式
     */
    private boolean isDeleteMode() {
        
        // Returns false when there is no action bar or no child item 0, as on every list except
        // favorites.
        ActionBarConfig actionBarMenu = getActionBarMenu();
        if (actionBarMenu == null)
            return false;
        
        View itemView = actionBarMenu.getChildItemView(0);
        if (itemView == null)
            return false;
        
        Object tag = itemView.getTag();

        // The tag is compared by text and ignoring case, so both the enum constant and the name
        // string set in switchToDeleteMode count.
        if (tag != null && tag.toString().equalsIgnoreCase(EditDeleteAction.delete.name())) {
            return true;
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter and sets it to null. Pending task callbacks then return early on
        // their null checks.
        this.adapter.destory();
        this.adapter = null;
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_list_all;
    }

    /**
     * Reloads page 1 for the current action, with refresh set to false so no progress dialog
     * appears. Search reuses the remembered keyword.
     */
    @Override
    public void onTopRefresh() {
        if (Action_Favoritis.equals(getActionIntent().getAction())) {
            loadFavorites(false, 1);
        } else if (Action_Special.equals(getActionIntent().getAction())) {
            loadSpecialBooks(false, 1);
        } else if (Action_Rank.equals(getActionIntent().getAction())) {
            loadRankBooks(false, 1);
        } else if (Action_Tag.equals(getActionIntent().getAction())) {
            loadTagBooks(false, 1);
        } else if (Action_Search_Key_Words.equals(getActionIntent().getAction())) {
            loadSearchResults(searchKeyword, false, 1);
        }  else if (Action_Hot_Type.equals(getActionIntent().getAction())) {
            loadHotTypeBooks(false, 1);
        }  else if (Action_Partnter_Type.equals(getActionIntent().getAction())) {
            loadPartnerBooks(false, 1);
        }  else if (Action_Author_Name_Type.equalsIgnoreCase(getActionIntent().getAction())) {
            loadAuthorBooks(false, 1);
        }

    }

    @Override
    public boolean onBottomRefresh() {
        if (adapter == null) {
            return false;
        }
        // Fewer than 25 rows is taken to mean everything is loaded, so 24 rows returns false and
        // no request is made. With 50 rows and page 2, page 3 is requested.
        if (adapter.getCount()<25){
            return false;
        }
        if (Action_Favoritis.equals(getActionIntent().getAction())) {
            loadFavorites(false, page + 1);
        } else if (Action_Special.equals(getActionIntent().getAction())) {
            loadSpecialBooks(false, page + 1);
        } else if (Action_Rank.equals(getActionIntent().getAction())) {
            loadRankBooks(false, page + 1);
        } else if (Action_Tag.equals(getActionIntent().getAction())) {
            loadTagBooks(false, page + 1);
        } else if (Action_Search_Key_Words.equals(getActionIntent().getAction())) {
            loadSearchResults(searchKeyword, false, page + 1);
        } else if (Action_Hot_Type.equals(getActionIntent().getAction())) {
            loadHotTypeBooks(false, page + 1);
        } else if (Action_Partnter_Type.equals(getActionIntent().getAction())) {
            loadPartnerBooks(false, page + 1);
        } else if (Action_Author_Name_Type.equalsIgnoreCase(getActionIntent().getAction())) {
            loadAuthorBooks(false, page + 1);
        }
        return true;
    }


    /**
     * Carries the requested page and whether to show a progress dialog, so that every loader
     * shares the same handling of success, error and cleanup.
     */
    private class TaskResultHandler implements ResultCallback<List<Book>> {
        private int page=1;
        private boolean refresh=false;

        public TaskResultHandler(int page,boolean refresh) {
            this.page = page;
            this.refresh=refresh;
        }
        
        @Override
        public void onPreExecute() throws Exception {
            // The progress dialog appears only for loads asked to show it, and only when no error
            // view is on screen.
            if(refresh&&isErrorViewDetached()){
                showProgressDialog("加载中...");
            }
        }
        @Override
        public void onException(Exception e) throws RuntimeException {
            // The error view is shown only when page 1 fails. A failed later page leaves the rows
            // already shown.
            if(page==1){
                showErrorView(container, e);
            }
        }
        @Override
        public void onSuccess(List<Book> l) throws Exception {
             
            removeErrorView();
            if(adapter==null) return;
            if(l==null||l.size()==0){
                //对收藏夹空白时特殊处理
                if (page == 1) {
                    adapter.clearItems();
                    if(Action_Search_Key_Words.equalsIgnoreCase(getIntent().getAction())) {
                        loadUserLoveBooks();
                    } else if (Action_Favoritis.equals(getActionIntent().getAction())) {
                        setEmptyViewContent(R.drawable.without_icon_user_cloud_bf, "收藏夹空空如也",
                                "进入书籍详情页,收藏一下,先码后看", false);
                        showEmptyView(container);
                    } else {
                        setEmptyText("抱歉o(╯□╰)o", "还没有相关内容哟");
                        showEmptyView(container);
                    }
                }
                adapter.notifyDataSetChanged();
                return;
            }
            // Page 1 replaces the rows and later pages append. The page field advances only here,
            // once books have arrived.
            if(page==1){
                adapter.clearItems();
            }
            BookListActivity.this.page=page;
            boolean userFavorite =Action_Favoritis.equals(getActionIntent().getAction());
            for (Book b : l) {
                if (userFavorite){
                    // Favorites rows take their first state flag from the current mode and get the
                    // selection listener, so rows loaded during delete mode match the rows already
                    // shown.
                    adapter.addItem(b, new ToggleState(isDeleteMode(),false), selectionListener);
                }else{
                    adapter.addItem(b, new ToggleState(false,false));
                }
            }
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onFinally() throws RuntimeException {            
            // Runs whatever the outcome: it closes the dialog, clears the loading flag and ends
            // both refresh indicators so the list can be pulled again.
            closeProgressDialog();
            loading=false;
            bookListView.setBottomRefreshComplete();
            bookListView.setTopRefreshComplete();
            //刷新时上报曝光
            try {
                // After a page-1 load, the remembered visible range is reset to -1. Every row now
                // on screen then counts as newly visible, and isExposed still stops repeats.
                if (page==1) {
                    firstVisibleIndex=-1;
                    lastVisibleIndex=-1;
                    reportExposure(bookListView.getFirstVisiblePosition(), bookListView.getLastVisiblePosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Starts one favorite-removal task for the id. The fourth argument is 1 when isSearch is true
     * and 2 otherwise, and the only caller passes false.
     */
    private void deleteBookById(boolean isSearch,final String id){
        FavoriteBookTask task = new FavoriteBookTask(this,id,1,isSearch?1:2){
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs on success or failure, so the selection always drains.
                selectedBooks.remove(getBookId());

                // 全部删除完成后恢复编辑状态并重新加载收藏
                if (selectedBooks.size() == 0) {
                    restoreEditMode();
                    new SyncBookIdsTask(BookListActivity.this,1){
                        @Override
                        protected void onException(Exception e) throws RuntimeException {
                            if(e instanceof OperationCanceledException){
                                BookListActivity.this.finish();
                            }else{
                                super.onException(e);
                            }
                        }
                    }.setTaskResultTempHandler(new TaskResultHandler(1,false)).execute();
                }
            }
        };
        task.execute();
    }


    private void loadSearchResults(String keyword,final boolean isProgress,final int page){

        if(this.loading) return;

        this.loading=true;
        // The keyword is stored before the task starts so that later refreshes repeat this search.
        this.searchKeyword=keyword;

       new GroupBooksTask(this,keyword,page){
           @Override
           protected void onSuccess(Object o) throws Exception {
               // Casts the untyped result to a book list and passes it to the superclass
               // onSuccess, which the handler set below receives.
               handleBooks((List<Book>) o);
           }

           protected void handleBooks(List<Book> l) throws Exception {
               super.onSuccess(l);
           }
       }.setTaskResultTempHandler(new TaskResultHandler(page,isProgress)).execute();
    }

    private void loadSpecialBooks(final boolean isProgress,final int page){
        if(this.loading) return;
        // Without a series, it returns before setting the loading flag, so other loads are not
        // blocked.
        if(currentSpecial==null) return;
        this.loading=true;
        new SeriesListTask(this, currentSpecial, page).setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }

    private void loadRankBooks(final boolean isProgress,final int page){
        if(this.loading) return;
        this.loading=true;
        new BookListLoadTask(this, currentRank, page).setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }

    private void loadTagBooks(final boolean isProgress,final int page){
        if(this.loading) return;
        // Without a tag, it returns before setting the loading flag.
        if(currentTag==null) return;
        this.loading=true;
        new TagBooksTask(this, currentTag.getTagID(), page).setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }

    private void loadHotTypeBooks(final boolean isProgress,final int page){
        if(this.loading) return;
        this.loading=true;
        String hotTagId = getActionIntent().getStringExtra("hot_tag_id");
        // The optional free-tab flag from the intent is passed to setLoadMore and defaults to
        // false.
        boolean isFreeTab=getActionIntent().getBooleanExtra("is_free_tab",false);
        new BookPageTask(this,hotTagId,page).setLoadMore(isFreeTab).setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }

    private void loadPartnerBooks(final boolean isProgress,final int page){
        if(this.loading) return;
        this.loading=true;
        // Loads books for the partner id extra.
        String hotTagId = getActionIntent().getStringExtra("partner_id");
        new CategoryBooksTask(this,hotTagId,page).setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }

    private void loadAuthorBooks(final boolean isProgress,final int page){
        if(this.loading) return;
        this.loading=true;
        // Loads books by searching for the author name extra as a keyword.
        String hotTagId = getActionIntent().getStringExtra("author_name");
        new KeywordBooksTask(this,hotTagId,page).setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }


    private void loadFavorites(final boolean isProgress,final int page){

        if(this.loading) return;

        this.loading=true;

        new SyncBookIdsTask(this,page){
            @Override
            protected void onException(Exception e) throws RuntimeException {
                // If the sync is cancelled, the activity closes. Other exceptions go to the task's
                // default handling.
                if(e instanceof OperationCanceledException){
                    BookListActivity.this.finish();
                }else{
                    super.onException(e);
                }
            }
        }.setTaskResultTempHandler(new TaskResultHandler(page, isProgress)).execute();
    }


    /**
     * Adds an image-and-description header for a series. It returns without a header when the
     * series is null or its image URL is blank.
     */
    private void addSpecialHeader(SeriesInfo series) {
        if (series == null) {
            return;
        }
        String url = series.getGenericImageURL(1);
        if (url == null || url.trim().length() == 0) {
            return;
        }

        int screenWidth = SupperApplication.getScreenWidth();
        int padding = DensityUtil.dip2px(this, 10);
        // The image spans the screen minus 10dp on each side and is half as tall as it is wide.
        // For example, a 1080px-wide screen at density 3 gives 1020x510.
        int showWidth = screenWidth - (padding * 2 + padding * 0);
        int maxWidth = showWidth / 1;

        headerView = LayoutInflater.from(this).inflate(R.layout.act_book_list_special_detail_header, null);
        ImageView iv = (ImageView) headerView.findViewById(R.id.book_list_special_header_iv);
        BitmapUtils.setLayoutParamsByPX(iv, maxWidth, maxWidth/2);
        TextView tv = (TextView) headerView.findViewById(R.id.book_list_special_header_synopsis);
        String descripton=series.getSeriesDesc();
        // A blank description hides the text view instead of leaving an empty gap.
        if (descripton==null||descripton.trim().length()==0){
            tv.setVisibility(View.GONE);
        }else{
            tv.setVisibility(View.VISIBLE);
            tv.setText(descripton);
        }


        ImageLoaderUtil.displaySeriesImage(url,series,iv);
        bookListView.addHeaderView(headerView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Favorites reloads page 1 on every resume, so changes made on the details page appear. If
        // a load is still running, loadFavorites returns without reloading.
        if (Action_Favoritis.equals(getActionIntent().getAction())){
            loadFavorites(false, 1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of the back key counts. Repeats from holding the key pass through
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (Action_Favoritis.equals(getActionIntent().getAction()) && isDeleteMode()) {
                restoreEditMode();
                //还原布局
                ArrayList<AdapterItem<Book, ToggleState>> items = adapter.getItems();
                for (AdapterItem<Book, ToggleState> item : items) {
                    item.getState().setEditable(false);
                    item.getState().setVisible(false);
                }
                adapter.notifyDataSetChanged();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fills an empty search result with recommended books. Each summary becomes a Book that keeps
     * only its first tag and first category. This task does not touch the loading flag.
     */
    private void loadUserLoveBooks() {
        new BookListByUserLoveTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleUserLoveBooks((List<BookSummary>) o);
            }

            protected void handleUserLoveBooks(List<BookSummary> l) throws Exception {
                super.onSuccess(l);
                if (adapter==null) return;
                if (l == null || l.size() == 0) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Resets the page field to 1, so a later bottom refresh asks for page 2 of the
                // current search keyword.
                BookListActivity.this.page = 1;
                for (BookSummary b : l) {
                    Book book = new Book();
                    book.setBookID(b.getId());
                    book.setBookTitle(b.getTitle());
                    book.setBookAuthor(b.getAuthor());
                    book.setBookCoverURL(b.getImg());
                    book.setBookDesc(b.getDesc());
                    List<String> tags = b.getTags();
                    if (tags != null && tags.size() > 0) {
                        book.setTags(tags.get(0));
                    }
                    List<String> categories = b.getCategories();
                    if (categories != null && categories.size() > 0) {
                        book.setCategoryName(categories.get(0));
                    }
                    adapter.addItem(book, new ToggleState(false, false));
                }
                adapter.notifyDataSetChanged();
            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs even when the recommendation request fails or returns nothing, so the empty
                // view with its not-found and recommendation texts always appears.
                emptyView.setVisibility(View.VISIBLE);
                emptyTitleView.setText("抱歉，没找到你要的书哦 ⊙︿⊙");
                emptySubtitleView.setText("猜你喜欢");
                emptySubtitleView.setVisibility(View.VISIBLE);
            }
        }.execute();
    }


    /**
     * Builds a statistic for this list page, with the parent page key and the current action-bar
     * title. Non-null action data is added as JSON, but every caller here passes null.
     */
    private StatRecord buildTrackEvent(ActionType actionType,Object actionData,String targetType){
        StatRecord statRecord= StatRecord.getNewInstance();
        statRecord.setPage(PageName.pub_book_list.name());
        statRecord.setParentPage(getPageKey());
        statRecord.addParamForPage(buildPageParams());
        statRecord.setAction(actionType.name());
        if(actionData!=null){
            statRecord.setActionParams(JsonUtil.getGson().toJson(actionData));
        }
        statRecord.setTarget(targetType);
        return statRecord;
    }

    /**
     * Returns an empty map when there is no action bar, and otherwise a map holding only the
     * title.
     */
    private Map<String,Object> buildPageParams(){
        Map<String,Object> params=new HashMap<String, Object>();
        ActionBarConfig actionBarConfig=getActionBarMenu();
        if(actionBarConfig!=null){
            params.put("title", actionBarConfig.getTitle());
        }
        return params;
    }

    /**
     * The first pair is the range last checked for exposure, where -1 means none. The second pair
     * keeps the latest scroll window from onScroll.
     */
    private int firstVisibleIndex=-1,lastVisibleIndex=-1;
    private int scrollFirstIndex=-1,scrollLastIndex=-1;

    // 上报新进入可见区域的书籍曝光
    private void reportExposure(int firstVisibleItem,int lastVisibleItem){
        // If the range matches the one last checked, nothing is reported.
        if(firstVisibleIndex==firstVisibleItem&&lastVisibleIndex==lastVisibleItem) return;

        if(adapter.getCount()==0 || firstVisibleItem<0) return;

        int headSize=bookListView.getHeaderViewsCount();

        int lastIndex= lastVisibleItem-headSize;

        // Works in list positions that include headers and reports only rows outside the previous
        // range. With one header, a previous range of 0..6 and a new range of 3..9, indices 2..8
        // are visited and only 6, 7 and 8 (positions 7..9) are reported.
        for(int i=firstVisibleItem-headSize;i<=lastIndex;i++){
            // onScroll passes first + count as the last position, one past the final visible row.
            // This break keeps the index inside the adapter.
            if(i>=adapter.getCount()){
                break;
            }
            if(i+headSize<firstVisibleIndex||i+headSize>lastVisibleIndex||i<0) {
                try {
                    reportBookExposure((Book) ((AdapterItem) adapter.getItem(i)).getData());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        this.firstVisibleIndex = firstVisibleItem;
        this.lastVisibleIndex = lastVisibleItem;
    }

    private void reportBookExposure(Book book){
        try {
            ActionType actionType = ActionType.view;
            // The key combines the action name and the book id, so each book is reported at most
            // once per activity instance.
            String vaK=actionType.name()+"_"+book.getBookID();
            if(isExposed(vaK)) return;
            StatRecord statRecord = buildTrackEvent(actionType,null,"书籍_item");
            statRecord.addParamForAction(book.buildParamsMap());
            StatUploader.addToDB(statRecord);
            markExposed(vaK);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the keys matter. The value is a fixed placeholder.
     */
    private volatile Map<String,String> exposedItems = new HashMap<String, String>();

    private void markExposed(String flag){
        exposedItems.put(flag,"-");
    }

    private boolean isExposed(String flag){
        return exposedItems.containsKey(flag);
    }

    @Override
    public void onScrollStateChanged(ViewGroup viewGroup, int scrollState) {}
    
    @Override
    public void onScroll(ViewGroup viewGroup, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The button appears once the first visible row is at index 6 or later.
        if(firstVisibleItem > 5){
            this.backToTopButton.setVisibility(View.VISIBLE);            
        }
        else{
            this.backToTopButton.setVisibility(View.GONE);
        }

        this.scrollFirstIndex=firstVisibleItem;
        this.scrollLastIndex=firstVisibleItem+visibleItemCount;

        // Reports exposure for the rows scrolled into view, using one past the last visible
        // position as the end.
        reportExposure(firstVisibleItem,firstVisibleItem+visibleItemCount);
    }
}
