/*
 * Lets the reader search the whole of the book passed in the launching intent and returns the
 * chosen hit to the caller. createIntent packs the book; onCreate rejects a missing book, wires
 * the buttons, text watcher and result list, and applies night-mode view tags. Tapping search, or
 * the keyboard's search action, runs searchInBook, which clears old hits, shows a progress dialog
 * and starts a BookSearchTask whose callbacks fill the adapter or show an empty view. Tapping a
 * hit puts it in the result under "search_result" and finishes; onDestroy releases the adapter and
 * the theme registration made in onCreate.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.core.ThemeManager;

import com.pelverix.R;
import com.pelverix.adapter.GlobalSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.task.BookSearchTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.SearchResult;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 阅读时全书搜索
 */
public class BookReadSearchActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

    @InjectView(R.id.layout_action_bar_search_back_iv)
    View backButton;

    @InjectView(R.id.layout_actionbar_search_edittext)
    EditText searchEdit;

    @InjectView(R.id.layout_actionbar_delete_search_img_new)
    ImageView clearButton;

    @InjectView(R.id.layout_actionbar_search_iv)
    ImageView searchButton;
    @InjectView(R.id.layout_reader_search_lv)
    ListView resultList;
    @InjectView(R.id.layout_reader_search_init_layout)
    LinearLayout initLayout;

    @InjectView(R.id.layout_reader_search_init_iv)
    ImageView initImage;

    @InjectView(R.id.layout_reader_search_root_layout)
    RelativeLayout rootLayout;
    /**
     * Stays null when onCreate finishes early for a missing book, which is why onDestroy checks it
     * before releasing.
     */
    private GlobalSearchAdapter searchAdapter = null;
    /**
     * Read from the "book" extra in onCreate and handed to every BookSearchTask as the book to
     * search.
     */
    private Book book = null;

    /**
     * @param context 上下文
     * @param book    当前阅读的书
     */
    public static Intent createIntent(Context context, Book book)
    {
        // A null context falls back to the application instance so the intent can still be built.
        context = context == null ? SupperApplication.getInstance() : context;
        Intent intent = new Intent(context, BookReadSearchActivity.class);
        intent.putExtra("book", book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the book check so the unregister in onDestroy always has a matching
        // registration, even when the activity finishes at once.
        ThemeManager.getInstance().registerView(getGlobalView());
        book = (Book) getIntent().getSerializableExtra("book");
        // Without a book there is nothing to search, so the activity closes before any listener or
        // adapter is set up.
        if (book == null)
        {
            finish();
            return;
        }
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(textWatcher);
        searchAdapter = new GlobalSearchAdapter(this);
        resultList.setAdapter(searchAdapter);
        resultList.setOnItemClickListener(this);
        applyNightTheme();
        // Posted to the root view so the placeholder image is picked after the view is attached,
        // using the night-mode flag at that moment.
        getGlobalView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (ReaderStyle.isNightMode())
                {
                    initImage.setImageResource(R.drawable.no_result_for_book_shelf_search_n);
                }
                else
                {
                    initImage.setImageResource(R.drawable.no_result_for_book_shelf_search);
                }
            }
        });
        // Routes the keyboard's search key through the search button's click handler, so both
        // paths share searchInBook and its empty-keyword check.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchButton.performClick();
                }
                // Returns true for every editor action, not only search, so the editor's default
                // handling of other actions is consumed as well.
                return true;
            }
        });
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Shows the clear button only while the field has text, checking the current visibility
        // first so it is set only when it changes.
        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtil.isEmpty(searchEdit.getText().toString())) {
                if (clearButton.getVisibility() == View.VISIBLE) {
                    clearButton.setVisibility(View.GONE);
                }

            } else {
                if (clearButton.getVisibility() == View.GONE) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Only acts in night mode: it tags the action bar, search field, divider and buttons with
     * theme attribute strings and, on Lollipop or later, darkens the status bar.
     */
    private void applyNightTheme() {
        if (!ReaderStyle.isNightMode()) {
            return;
        }
        searchButton.setTag("sx:ls_act_read_all_search_back:tint");
        clearButton.setTag("sx:ls_act_read_all_search_delete:tint");
        findViewById(R.id.layout_reader_search_line).setTag("sx:ls_act_read_all_search_line:background");
        findViewById(R.id.layout_action_bar_root_layout).setTag("sx:ls_search_action_bar_bg:background");
        findViewById(R.id.layout_action_bar_search_back_iv_img).setTag("sx:ls_act_read_all_search_back:tint");

        findViewById(R.id.layout_actionbar_search_edittext_layout).setTag("sx:ls_act_search_bg:background");
        // One tag may carry several attribute entries joined by "|", here text color and hint
        // color.
        findViewById(R.id.layout_actionbar_search_edittext).setTag("sx:ls_act_read_all_search_et:textColor|sx:ls_act_read_all_search_et_hint:textColorHint");
        if (ActivityHelper.isAtLeastLollipop()) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.col_101418));
        }
    }

    @Override
    protected int getContentView()
    {
        return R.layout.act_book_read_search;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Null when onCreate returned early for a missing book.
        if (searchAdapter != null)
        {
            searchAdapter.destory();
        }
        ThemeManager.getInstance().unregisterView(getGlobalView());
    }

    @Override
    public void onClick(View v)
    {
        if (v == searchButton)
        {
            searchInBook();
        }
        else if (v == backButton)
        {
            finish();
        }
        else if (v == clearButton) {
            // Clearing the text fires the text watcher, which then hides the clear button.
            searchEdit.setText("");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent == resultList)
        {
            KeyBoardManager.getInstance(this).hideSoftInputFromView(searchEdit);
            // List positions include header views, so the header count is subtracted before
            // indexing the adapter.
            position = position - resultList.getHeaderViewsCount();
            SearchResult.SearchResultItem item = searchAdapter.getItem(position).getData();
            // A hit without data still finishes the activity, but with no result set, so the
            // caller gets the default canceled result.
            if (item != null)
            {
                Intent intent = new Intent();
                intent.putExtra("search_result", item);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }

    private void searchInBook()
    {
        String keyword = searchEdit.getText().toString();
        // An empty keyword shows a toast and starts no task.
        if (StringUtil.isEmpty(keyword))
        {
            ToastUtil.show(this, "请输入关键字!");
            return;
        }
        KeyBoardManager.getInstance(this).hideSoftInputFromView(searchEdit);
        // Old hits are cleared before the dialog appears so the list is empty while the search
        // runs.
        this.searchAdapter.clearItems();
        super.showProgressDialog("正在搜索...", ReaderStyle.isNightMode());

        // The anonymous subclass supplies the callbacks; onSuccess receives the task's message and
        // casts it to the list of hits.
        BookSearchTask searchTask = new BookSearchTask(this, new BookReadingActivityNew.GlobalSearchHandler(this.searchAdapter), keyword, book, null)
        {
            @Override
            protected void onSuccess(Object msg) throws Exception
            {
                showResults((List<SearchResult.SearchResultItem>) msg);
            }

            protected void showResults(List<SearchResult.SearchResultItem> result) throws Exception
            {
                // Cleared again so a finished search replaces, rather than appends to, whatever
                // the adapter holds at that point.
                BookReadSearchActivity.this.searchAdapter.clearItems();
                BookReadSearchActivity.this.initLayout.setVisibility(View.GONE);
                // A null or empty list hides the result list path and shows the empty view inside
                // rootLayout, with the icon chosen by whether the theme mode is "night".
                if (result == null || result.size()== 0) {
                    int img = ThemeManager.getInstance().getMode().equals("night")?
                    R.drawable.without_icon_all_search_n: R.drawable.without_icon_all_search;
                    BookReadSearchActivity.this.setEmptyViewContent(img, "本书中没有该关键词哦", "试试修改关键词", true);
                    BookReadSearchActivity.this.showEmptyView(rootLayout);
                    return;
                }
                BookReadSearchActivity.this.removeEmptyView();
                BookReadSearchActivity.this.resultList.setVisibility(View.VISIBLE);

                for (SearchResult.SearchResultItem item : result)
                {
                    // Items are added one by one and the list is refreshed once after the loop.
                    BookReadSearchActivity.this.searchAdapter.addItem(item, null);
                }
                BookReadSearchActivity.this.searchAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                // Closes the dialog opened in searchInBook and tells the user the search is over,
                // using the application context for the toast.
                BookReadSearchActivity.this.closeProgressDialog();
                ToastUtil.show(BookReadSearchActivity.this.getApplicationContext(), "搜索完毕");
            }
        };
        searchTask.execute();
    }


}
