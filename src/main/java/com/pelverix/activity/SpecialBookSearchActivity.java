/*
 * Lets the user pick books by searching, keeping the picks in a map keyed by book id that starts
 * from the intent's "data" extra. Typing fills the suggestion list with matching shelf books and
 * then related titles. Submitting a query runs a paged online search whose rows appear in a result
 * panel. Tapping a book row adds or removes it from the map and sends an add or remove event. Each
 * kind of load has its own busy flag, and a call made while that flag is set is dropped, not
 * queued.
 */
package com.pelverix.activity;

import commonutil.StringUtil;

import app.ui.holder.ToggleStateHolder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.SpecialBookSearchAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookGroup;
import com.pelverix.model.SearchResult;
import com.pelverix.model.RelatedBooks;
import com.pelverix.model.DividerItem;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.GroupLoadTask;
import com.pelverix.task.BookInfoTask;
import com.pelverix.task.ScanLocalBooksTask;
import com.pelverix.task.LoadBookInfoTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.PathUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

public class SpecialBookSearchActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    @InjectView(R.id.act_special_book_search_lenovo_back)
    View backButton;
    @InjectView(R.id.act_special_book_search_lenovo_search)
    View searchButton;
    @InjectView(R.id.act_special_book_search_lenovo_edit)
    EditText searchEdit;
    @InjectView(R.id.act_special_book_search_lenovo_clear)
    View clearButton;

    @InjectView(R.id.act_special_book_search_lenovo_list)
    ListView suggestionList;

    @InjectView(R.id.act_special_book_search_result)
    LinearLayout resultLayout;
    @InjectView(R.id.act_special_book_search_result_back)
    View resultBackButton;
    @InjectView(R.id.act_special_book_search_result_list)
    PullToRefreshListView resultList;

    /**
     * Book id to book for every current pick. Rows in both lists build their toggle state from
     * this map when they are created, and toggleBookSelection keeps it in step with taps.
     */
    private HashMap<String, Book> selectedBooks;

    /**
     * Always holds a clone of a group. Comparing its id with shelfGroup's id picks between the
     * shelf view (group rows above shelf books) and a single group's book list.
     */
    private volatile BookGroup currentGroup;
    private SpecialBookSearchAdapter suggestAdapter;
    private SpecialBookSearchAdapter resultAdapter;

    private String keyword;
    private String query;

    /**
     * Only the ids of these two groups are compared. Id 0 marks the shelf view, and id -1 makes
     * applyBooks filter books by keyword.
     */
    private final BookGroup shelfGroup = new BookGroup(0, "我的书架");
    private final BookGroup allGroup = new BookGroup(-1, "全部书籍");
    private final String searchHint = "搜我的书架或在线书库";

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the edit box directly instead of the Editable argument, so a clear-button
            // reset is seen the same way as typing.
            String str = searchEdit.getText().toString();
            // Empty text only hides the clear button. The suggestion rows and the stored keyword
            // stay as they were.
            if (StringUtil.isEmpty(str)) {
                if (clearButton.getVisibility() == View.VISIBLE) {
                    clearButton.setVisibility(View.GONE);
                }
                return;
            }
            if (clearButton.getVisibility() == View.GONE) {
                clearButton.setVisibility(View.VISIBLE);
            }
            // Old rows are dropped before the keyword load, so the shelf-view append in applyBooks
            // starts from an empty list.
            if (suggestAdapter.getItems() != null) {
                suggestAdapter.clearItems();
                suggestAdapter.notifyDataSetChanged();
            }
            keyword = str;
            // Loads every book and filters it by keyword. If a load is already running, this call
            // is dropped, so the keystroke brings no fresh suggestions.
            loadGroupBooks(allGroup);
        }
    };

    private ItemClickListener suggestListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View view, int... args) {
            // Flips the picked state in the map and the row holder, then redraws the suggestion
            // list so the toggle shows the new state.
            toggleBookSelection(item);
            suggestAdapter.notifyDataSetChanged();
        }
    };

    private ItemClickListener resultListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View view, int... args) {
            // Same toggle as the suggestion list, but it redraws the result list whose row was
            // tapped.
            toggleBookSelection(item);
            resultAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The intent carries no "data" extra, so initSelection starts with an empty selection map.
     */
    public static Intent createIntent(Context context){
        return new Intent(context, SpecialBookSearchActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_special_book_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before refreshCurrentView at the end, which reads currentGroup.
        initSelection();
        initSearchEdit();
        // The adapters must exist before refreshCurrentView runs, because it returns early while
        // suggestAdapter is null.
        suggestAdapter = new SpecialBookSearchAdapter(this);
        resultAdapter = new SpecialBookSearchAdapter(this);
        suggestionList.setAdapter(suggestAdapter);
        resultList.setAdapter(resultAdapter);
        suggestionList.setOnItemClickListener(this);
        resultList.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        resultBackButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        resultLayout.setOnClickListener(this);
        resultList.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {
            @Override
            public void onTopRefresh() {
                // Pulling down reloads page 1 without the progress dialog.
                search(false, 1);
            }

            @Override
            public boolean onBottomRefresh() {
                // Returning false tells the list there is nothing more to load. That happens when
                // no query has been submitted or the last result was marked as the end.
                if (resultAdapter == null || StringUtil.isEmpty(query)) {
                    return false;
                }
                if (reachedEnd) {
                    return false;
                }
                // Asks for the page after the last one applied. If a search is still running,
                // search drops the request even though true is returned.
                search(false, page + 1);
                return true;
            }
        });

        refreshCurrentView();
    }

    private void initSelection() {
        // Opens in the shelf view.
        currentGroup = shelfGroup.cloneSlef();
        Serializable data = getIntent().getSerializableExtra("data");
        if (data != null) {
            // The extra must be a HashMap from book id to Book, or this cast throws
            // ClassCastException.
            selectedBooks = (HashMap<String, Book>) data;
        } else {
            selectedBooks = new HashMap<>();
        }
    }

    private void initSearchEdit() {

        searchEdit.setHint(searchHint);
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search key is sent through the search button, so both paths read the
                // query the same way. Every editor action returns true, so it is consumed either
                // way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                }
                return true;
            }
        });
    }

    @Override
    protected void onRetryClick() {
        // Repeats the current query from page 1 with the progress dialog.
        search(true, 1);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            backOrFinish();
        } else if (view == resultBackButton) {
            // Closing the panel also empties the result adapter, so the next search starts with no
            // rows.
            resultLayout.setVisibility(View.GONE);
            resultAdapter.clearItems();
        } else if (view == clearButton) {
            // Setting empty text fires textWatcher, which hides this button again.
            searchEdit.setText("");
        } else if (view == searchButton) {
            // The query is captured only here and from keyword rows. search does nothing if it is
            // empty.
            query = searchEdit.getText().toString();
            search(true, 1);
            KeyBoardManager.getInstance(this).hideSoftInputFromView(searchEdit);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only suggestion rows are handled here. Result-list taps reach resultListener through the
        // adapter's clickable items.
        if (parent == suggestionList) {
            if (suggestAdapter == null) {
                return;
            }
            AdapterItem item = suggestAdapter.getAdapterItem(position);
            Object obj = item.getData();
            // A related-title row starts a new online search for that title.
            if (obj instanceof SearchKeyword) {
                query = ((SearchKeyword) obj).getStr();
                search(true, 1);
                KeyBoardManager.getInstance(this).hideSoftInputFromView(searchEdit);
            } else if (obj instanceof BookGroup) {
                // Group taps are ignored while books are loading, so currentGroup never changes
                // mid-load.
                if (suggestLoading) {
                    return;
                }
                BookGroup clickedGroup = (BookGroup) obj;
                // Sets currentGroup to a group other than the shelf, so applyBooks replaces the
                // list instead of appending to it.
                currentGroup = clickedGroup.cloneSlef();
                loadGroupBooks(clickedGroup);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of Back is handled, not auto-repeats. It closes the result panel
        // first, then leaves a group for the shelf view, and otherwise uses the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (resultLayout.getVisibility() == View.VISIBLE) {
                resultLayout.setVisibility(View.GONE);
                resultAdapter.clearItems();
                return true;
            }
            if (currentGroup.getGroupId() != shelfGroup.getGroupId()) {
                currentGroup = shelfGroup.cloneSlef();
                refreshCurrentView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 结束当前Activity,并返回结果给于请求activity处理
     */
    @Override
    public void finish() {
        // RESULT_OK is set on every exit and carries no data. Changes to the selection go out
        // through addBookEvent and removeBookEvent as they happen.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    /**
     * Like the Back key, but it does not close the result panel first.
     */
    private void backOrFinish() {
        if (currentGroup.getGroupId() != shelfGroup.getGroupId()) {
            currentGroup = shelfGroup.cloneSlef();
            refreshCurrentView();
        } else {
            finish();
        }
    }

    private void toggleBookSelection(AdapterItem item) {
        Object data = item.getData();
        Object state = item.getState();
        // Acts only on book rows that carry a state, and that state must be a ToggleStateHolder.
        if (data instanceof Book && state != null) {
            Book book = (Book) data;
            ToggleStateHolder stateHolder = (ToggleStateHolder) state;
            boolean enabled = stateHolder.getEnabled();
            boolean newEnabled = !enabled;
            String bookId = book.getBookID();
            // The map and the events change only when the new state differs from the map. A book
            // already picked elsewhere therefore sends no duplicate add event, but the holder
            // still flips.
            if (newEnabled) {
                if (!selectedBooks.containsKey(bookId)) {
                    selectedBooks.put(bookId, book);
                    // One event object is reused for every book, so its data is replaced just
                    // before each send.
                    addBookEvent.setData(book);
                    sendEvent(addBookEvent);
                }
            } else {
                if (selectedBooks.containsKey(bookId)) {
                    selectedBooks.remove(bookId);
                    removeBookEvent.setData(book);
                    sendEvent(removeBookEvent);
                }
            }
            stateHolder.setEnabled(newEnabled);
        }
    }

    private void refreshCurrentView() {
        if (suggestAdapter == null) {
            return;
        }
        // The shelf view loads the group list first. Its onFinally then appends shelf books below
        // the groups, whether or not loading the groups succeeded.
        if (currentGroup.getGroupId() == shelfGroup.getGroupId()) {
            new GroupLoadTask(this) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    applyGroups((List<BookGroup>) o);
                }

                protected void applyGroups(List<BookGroup> groups) throws Exception {
                    suggestAdapter.clearItems();
                    // Empty or null groups leave an empty list. The shelf-book load in onFinally
                    // still runs.
                    if (groups == null || groups.size() == 0) {
                        suggestAdapter.notifyDataSetChanged();
                        return;
                    }
                    int groupSize = groups.size();
                    BookGroup group;
                    // Dividers go only between groups. For example, 3 groups give group, divider,
                    // group, divider, group, which is 5 rows.
                    for (int i = 0; i < groupSize; i++) {
                        group = groups.get(i);
                        suggestAdapter.addItem(group, null);
                        if (i != groupSize - 1) {
                            suggestAdapter.addItem(new DividerItem(), null);
                        }
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    loadGroupBooks(shelfGroup);
                }
            }.execute();
        } else {
            loadGroupBooks(currentGroup);
        }
    }

    private boolean suggestLoading = false;

    /**
     * suggestLoading is set here and cleared only in this task's onFinally, so calls made during a
     * load are dropped.
     */
    private void loadGroupBooks(BookGroup group) {
        if (suggestLoading) {
            return;
        }
        suggestLoading = true;
        new ScanLocalBooksTask(this, group, false, null, false) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                applyBooks((List<Book>) o);
            }

            protected void applyBooks(List<Book> books) throws Exception {
                super.onSuccess(books);
                final BookGroup group = this.getGroup();
                // All-book mode is chosen by the group the task was built with, not by
                // currentGroup. The text watcher's allGroup load therefore filters even while the
                // shelf view is open.
                boolean showAllBookMode = group.getGroupId() == allGroup.getGroupId();
                boolean isShelf = currentGroup.getGroupId() == shelfGroup.getGroupId();
                // In the shelf view, the rows already present (group rows, or nothing after the
                // text watcher clears them) are kept and books are appended.
                if (!isShelf) {
                    suggestAdapter.clearItems();
                }
                if (books == null || books.size() == 0) {
                    suggestAdapter.notifyDataSetChanged();
                    return;
                }
                int bookSize = books.size();
                Book book;
                for (int i = 0; i < bookSize; i++) {
                    book = books.get(i);
                    // skip imported, cartoon and local-file books
                    if (book.isImportedBook()
                            || book.isCartoonBook()
                            || StringUtil.isNotEmpty(book.getTmpImportFilePath())) {
                        continue;
                    }
                    // The path is lowercased so the extension checks ignore case. For example,
                    // "Novel.PDF" becomes "novel.pdf" and the book is skipped. Books with no path
                    // are skipped too.
                    String bookPath = PathUtil.getBookFilePath(book);
                    bookPath = StringUtil.toLowerCase(bookPath);
                    if (bookPath.isEmpty()) {
                        continue;
                    }
                    if (bookPath.endsWith(".txt")
                            || bookPath.endsWith(".epub")
                            || bookPath.endsWith(".pdf")) {
                        continue;
                    }
                    if (showAllBookMode) {
                        // Matching is a case-sensitive substring test on title or author.
                        boolean acceptable = book.getBookTitle().contains(keyword);
                        acceptable = acceptable || book.getBookAuthor().contains(keyword);
                        if (!acceptable) {
                            continue;
                        }
                        boolean selected = selectedBooks.containsKey(book.getBookID());
                        ToggleStateHolder stateHolder = new ToggleStateHolder(selected);
                        suggestAdapter.addClickableItem(book, stateHolder, suggestListener);
                        // Every match is followed by a divider, including the last one.
                        // applyRelated removes that trailing divider before appending title rows.
                        suggestAdapter.addItem(new DividerItem(), null);
                    } else {
                        // When rows such as groups are already listed, a divider is added first so
                        // the books are set apart from them.
                        if (suggestAdapter.getCount() > 0 && !(suggestAdapter.getAdapterItem(
                                suggestAdapter.getCount() - 1).getData() instanceof DividerItem)) {
                            suggestAdapter.addItem(new DividerItem(), null);
                        }
                        boolean selected = selectedBooks.containsKey(book.getBookID());
                        ToggleStateHolder stateHolder = new ToggleStateHolder(selected);
                        suggestAdapter.addClickableItem(book, stateHolder, suggestListener);
                        // Dividers go only between books here, so no divider follows the last one.
                        if (i != bookSize - 1) {
                            suggestAdapter.addItem(new DividerItem(), null);
                        }
                    }
                }
                suggestAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The flag is cleared before related titles are requested, so later loads are not
                // blocked whether or not this one succeeded.
                suggestLoading = false;
                // Related titles are fetched only in the shelf view. loadRelatedBooks also returns
                // when no keyword has been typed, so the first shelf load fetches nothing.
                if (currentGroup.getGroupId() == shelfGroup.getGroupId()) {
                    loadRelatedBooks();
                }
            }
        }.execute();
    }

    private boolean relatedLoading = false;

    private void loadRelatedBooks() {
        // Nothing to look up until the text watcher has stored a keyword.
        if (StringUtil.isEmpty(keyword)) {
            return;
        }
        if (relatedLoading) {
            return;
        }
        relatedLoading = true;
        new LoadBookInfoTask(this, keyword) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                applyRelated((RelatedBooks) o);
            }

            protected void applyRelated(RelatedBooks related) throws Exception {
                super.onSuccess(related);
                if (related == null) {
                    return;
                }
                List<String> relatedBookTitles = related.getBooks();
                if (relatedBookTitles == null || relatedBookTitles.size() == 0) {
                    return;
                }
                // The response is dropped if the edit box has changed since this keyword was
                // stored, so older titles never land under newer text.
                if (!searchEdit.getText().toString().equals(keyword)) {
                    return;
                }
                // Removes the divider that all-book mode leaves after its last match, before the
                // title rows are added.
                int lastIndex = suggestAdapter.getCount() - 1;
                if (lastIndex >= 0) {
                    AdapterItem item = suggestAdapter.getAdapterItem(lastIndex);
                    if (item.getData() instanceof DividerItem) {
                        suggestAdapter.removeItem(lastIndex);
                    }
                }
                int titleSize = relatedBookTitles.size();
                String title;
                // Titles are separated by dividers with none after the last one. For example, 2
                // titles give title, divider, title.
                for (int i = 0; i < titleSize; i++) {
                    title = relatedBookTitles.get(i);
                    SearchKeyword searchKeyword = new SearchKeyword(title);
                    suggestAdapter.addItem(searchKeyword, null);
                    if (i != titleSize - 1) {
                        suggestAdapter.addItem(new DividerItem(), null);
                    }
                }
                suggestAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Cleared whether the lookup succeeded or failed, so the next keyword can fetch
                // again.
                relatedLoading = false;
            }
        }.execute();
    }

    /**
     * These hold the state of the paged search. page is the last page applied, and reachedEnd
     * comes from the last non-null result.
     */
    private boolean searching = false;
    private boolean reachedEnd = false;
    private int page = 1;

    /**
     * The page parameter hides the field of the same name. Calls with an empty query, or made
     * while a search is running, return at once.
     */
    private void search(boolean showDialog, int page) {
        if (StringUtil.isEmpty(query)) {
            return;
        }
        if (searching) {
            return;
        }
        searching = true;
        if (showDialog) {
            showProgressDialog("正在搜索...");
        }
        new BookInfoTask(this, query, page) {

            @Override
            protected void onSuccess(Object o) throws Exception {

                applyResult((SearchResult) o);

            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Shows the error in the result panel. Its retry goes through onRetryClick, which
                // always asks for page 1.
                showErrorView(resultLayout, e);
            }

            protected void applyResult(SearchResult result) throws Exception {
                super.onSuccess(result);
                removeEmptyView();
                if (result != null) {
                    // reachedEnd keeps its old value when the result is null.
                    reachedEnd = result.isEnd();
                }
                // getPageIndex() carries the page number the task was created with. Page 1 replaces the
                // result list; later pages append to it.
                if (getPageIndex() == 1 && resultAdapter != null) {
                    resultAdapter.clearItems();
                }
                // The page field is updated only on success, so bottom refresh asks for the next
                // page after the last one that arrived.
                SpecialBookSearchActivity.this.page = this.getPageIndex();
                // A null result or an empty book list on page 1 shows the empty view. On later
                // pages, the rows already listed stay as they are.
                if (result == null) {
                    if (this.getPageIndex() == 1) {
                        showEmptyViewAt(resultLayout, 1);
                    }
                    return;
                }
                List<BookSummary> summaries = result.getBooks();
                if (summaries == null || summaries.size() == 0) {
                    if (this.getPageIndex() == 1) {
                        showEmptyViewAt(resultLayout, 1);
                    }
                    return;
                }
                int bookSize = summaries.size();
                BookSummary summary;
                Book book;
                for (int i = 0; i < bookSize; i++) {
                    summary = summaries.get(i);
                    // Cartoon entries are skipped, as on the local side.
                    if (summary.isCartoonBook()) {
                        continue;
                    }
                    // Each online summary is turned into a Book, so a tap stores the same kind of
                    // object as a local row. Its picked state comes from selectedBooks.
                    book = new Book();
                    book.setBookID(summary.getId());
                    book.setBookTitle(summary.getTitle());
                    book.setBookAuthor(summary.getAuthor());
                    book.setBookCoverURL(summary.getImg());
                    book.setBookDesc(summary.getDesc());
                    boolean selected = selectedBooks.containsKey(book.getBookID());
                    ToggleStateHolder stateHolder = new ToggleStateHolder(selected);
                    resultAdapter.addClickableItem(book, stateHolder, resultListener);
                    if (i != bookSize - 1) {
                        resultAdapter.addItem(new DividerItem(), null);
                    }
                }
                resultAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // Checked after the rows are applied, so a first page whose entries were all
                // skipped still shows the empty view.
                if (SpecialBookSearchActivity.this.page == 1) {
                    if (resultAdapter.getCount() == 0) {
                        showEmptyViewAt(resultLayout, 1);
                    }
                }
                // The panel is made visible after every search, including failed ones, so the
                // error or empty view can be seen.
                if (resultLayout.getVisibility() == View.GONE) {
                    resultLayout.setVisibility(View.VISIBLE);
                }
                // Both refresh indicators are stopped, whichever pull started the search.
                resultList.setTopRefreshComplete();
                resultList.setBottomRefreshComplete();
                searching = false;
            }
        }.execute();
    }

    /**
     * Both events use a scope named after SpecialBookNewActivity.className. The event objects are
     * reused, with their data replaced before each send.
     */
    final EventScope eventScope = new EventScope(SpecialBookNewActivity.className);
    final AppEvent addBookEvent = new AppEvent(eventScope, SettingService.WHAT_SPECIAL_BOOK_ADDED);
    final AppEvent removeBookEvent = new AppEvent(eventScope, SettingService.WHAT_SPECIAL_BOOK_REMOVED);
}
