/*
 * Searches books by keyword for the VIP zone. A search starts from the search button, which the
 * keyboard's editor action also presses. The keyword is copied from the input only at that moment,
 * and loadBooks fetches pages of it through BookFetchTask. Pulling from the top reloads page 1,
 * and pulling from the bottom asks for the next page until a result reports the end. A searching
 * flag drops any request made while another is running. Page 1 replaces the list, later pages are
 * appended, and the empty layout appears when nothing was found or the request failed.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import app.stats.TimedCode;

import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.NewBookListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.ResultData;
import com.pelverix.task.BookFetchTask;
import com.pelverix.util.KeyBoardManager;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * Vip专区搜索页面
 **/
public class VIPZoneSearchActivity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {
    /**
     * 返回 按钮
     */
    @InjectView(R.id.act_vip_zone_search_back_new)
    View backButton;
    /**
     * 输入框
     */
    @InjectView(R.id.layout_actionbar_search_txt_new)
    EditText searchInput;
    /**
     * 清除搜索内容
     */
    @InjectView(R.id.layout_actionbar_delete_search_img_new)
    View clearButton;
    /**
     * 搜索 按钮
     */
    @InjectView(R.id.layout_actionbar_search_iv)
    View searchButton;


    @InjectView(R.id.tv_without_root_layout)
    View emptyLayout;
    @InjectView(R.id.tv_without_data_msg)
    TextView emptyMessageView;
    @InjectView(R.id.tv_with_out_data_desc)
    TextView emptyDescView;
    @InjectView(R.id.tv_without_data_img)
    ImageView emptyImageView;

    @InjectView(R.id.act_vip_zone_list)
    PullToRefreshListView resultList;


    private NewBookListAdapter bookAdapter;

    /**
     * Set from the latest result's isEnd flag; once it is true, bottom refreshes make no request.
     */
    private boolean reachedEnd = false;
    private String keyword = "";
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Only toggles the clear button; keyword is taken from the text when a search starts.
        @Override
        public void afterTextChanged(Editable s) {
            if (s == null || s.length() == 0) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }
    };
    private boolean searching = false;//搜索中标志
    /**
     * Updated from the finished task's page index, not when a request is sent, so a failed load
     * leaves it unchanged.
     */
    private int currentPage = 1;


    public static Intent newIntent(Context context) {
        return new Intent(context, VIPZoneSearchActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_vip_zone_seach;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookAdapter = new NewBookListAdapter(this);
        resultList.setAdapter(bookAdapter);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        resultList.setOnRefreshListener(this);
        resultList.setOnItemClickListener(this);
        searchInput.addTextChangedListener(textWatcher);
        emptyMessageView.setText("输入书名，搜索你喜欢的书吧");
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Every editor action, including the Enter key, is treated as a tap on the search
                // button and consumed.
                searchButton.performClick();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookAdapter != null) {
            bookAdapter.release();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == clearButton) {//清理搜索内容
            searchInput.setText("");
        } else if (view == searchButton) {//搜索
            // The keyword is copied here, so refreshes and later pages keep using it even if the
            // input is edited afterwards.
            keyword = searchInput.getText().toString();
            loadBooks(true, 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows; a negative result means a header was tapped and is
        // ignored.
        position = position - resultList.getHeaderViewsCount();
        if (position < 0) {
            return;
        }
        KeyBoardManager.getInstance(this).hideSoftInputFromView(searchInput);
        Object value = bookAdapter.getItemAt(position).getValue();
        if (!(value instanceof BookSummary)) {
            return;
        }
        BookSummary summary = (BookSummary) value;
        Intent i = BookDetailsActivity.createIntent(VIPZoneSearchActivity.this, summary.getId(), summary.getTitle(), getClass().getSimpleName());
        // The current keyword is attached to the detail intent as its source page information.
        attachPageFrom(TimedCode.createTitleMap("017", keyword), i);
        startActivity(i);
    }

    @Override
    public void onTopRefresh() {
        loadBooks(false, 1);
    }

    @Override
    public boolean onBottomRefresh() {
        // When the last result said it was the end, no request is made and false is returned.
        if (reachedEnd) {
            return false;
        }
        loadBooks(false, currentPage + 1);
        return true;
    }

    /**
     * 加载书籍
     */
    private void loadBooks(boolean showLoadPop, int pageNum) {
        // An empty keyword still completes both refresh indicators, so a pull gesture does not
        // stay spinning.
        if (StringUtil.isEmpty(keyword)) {
            ToastUtil.show(this, "请输入关键字");
            resultList.setTopRefreshComplete();
            resultList.setBottomRefreshComplete();
            return;
        }
        // A call made while a search is running is dropped, not queued; the running task's
        // onFinally later completes the indicators.
        if (searching) {
            return;
        }
        searching = true;
        KeyBoardManager.getInstance(this).hideSoftInputFromView(searchInput);
        if (showLoadPop) {
            showProgressDialog("");
        }

        new BookFetchTask(this, enums.SourceType.KeyWords, keyword, pageNum) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                // Success is handed to handleResult, which calls the parent onSuccess itself.
                handleResult((ResultData) result);
            }

            protected void handleResult(ResultData t) throws Exception {
                super.onSuccess(t);
                if (bookAdapter == null || t == null) {
                    return;
                }
                reachedEnd = t.isEnd();

                List<BookSummary> books = t.getBooks();
                // For example, with currentPage 2 a bottom refresh requests page 3, and
                // currentPage becomes 3 only when that page arrives.
                currentPage = getIndex();
                // Page 1 clears the adapter first, so new searches and top refreshes replace the
                // list instead of adding to it.
                if (currentPage == 1) {
                    bookAdapter.clear();
                }
                // An empty later page keeps the books already shown; the empty message appears
                // only when the adapter holds nothing.
                if (books == null || books.size() == 0) {
                    if (bookAdapter.getCount() == 0) {
                        resultList.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyImageView.setImageResource(R.drawable.without_icon_all_search);
                        emptyMessageView.setText("该关键词没有相关书籍哦");
                        emptyDescView.setText("试试修改关键词");
                    }
                    return;
                }
                for (BookSummary bookSummary : books) {
                    bookAdapter.addItem(bookSummary, null);
                }
                bookAdapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);


            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Clearing searching here lets the next loadBooks through only after this task has
                // finished.
                super.onFinally();
                closeProgressDialog();
                resultList.setTopRefreshComplete();
                resultList.setBottomRefreshComplete();
                searching = false;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A failure hides the list even when earlier pages had loaded, and shows the error
                // message in its place.
                super.onException(e);
                resultList.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyMessageView.setText("服务器打盹了，稍后再试吧！");
                emptyDescView.setText("");
            }
        }.execute();
    }

}
