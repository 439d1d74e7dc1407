/*
 * Shows another user's bookshelf as a paged grid loaded by GetChapterTask. The first page loads in
 * onCreate with a progress dialog, and each later page loads when scrolling stops near the end.
 * The loading, isEnd and currentPage fields are shared between the scroll listener and the task
 * callbacks so that only one page is in flight and loading stops once the server reports the end.
 * Tapping a book opens its details page, and a footer shows the total count once every page is
 * loaded.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import app.stats.TimedCode;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.OtherUserBookAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.ResultData;
import com.pelverix.task.GetChapterTask;

import java.util.List;

import roboguice.inject.InjectView;

public class OtherUserBookShelfActivity extends SupperActivity implements FamiliarRecyclerView.OnItemClickListener {

    @InjectView(R.id.act_other_user_bf_list)
    FamiliarRecyclerView bookList;

    private OtherUserBookAdapter adapter;
    private String userId;
    /**
     * The highest page that has returned at least one book; the next load asks for currentPage +
     * 1.
     */
    private int currentPage = 1;
    /**
     * True from the task's onPreExecute until its onFinally, which blocks overlapping page loads.
     */
    private boolean loading = false;
    /**
     * Copied from each response; once true, scrolling no longer triggers loads.
     */
    private boolean isEnd = false;
    private LinearLayout footerRootLayout;
    private TextView footerBookNum;

    public static Intent createIntent(Context context, String userId) {
        Intent intent = new Intent(context, OtherUserBookShelfActivity.class);
        intent.putExtra("userId", userId);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_other_user_bf;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("TA的书架");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFooter();
        userId = getIntent().getStringExtra("userId");
        // Item width is one third of the screen after subtracting a dp margin that grows by 33 dp
        // per fixed header beyond the first. For example, with 1 fixed header, a 1080 px screen at
        // density 3 gives (1080 - 108) / 3 = 324 px.
        int width = (DensityUtil.getDisplay(this).getWidth() - DensityUtil.dip2px(this, 36 + (BookShelfFragment.getFixedHeaderCount() - 1) * 33)) / 3;
        adapter = new OtherUserBookAdapter(this, width);
        bookList.setAdapter(adapter);
        loadBookshelf(userId, currentPage, true);
        bookList.setOnItemClickListener(this);
        bookList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // The next page loads only when scrolling stops with the last book (getItemCount()
                // - 2, before the footer) or the footer fully visible, no load is in flight, and the
                // end has not been reached.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && ((layoutManager.findLastCompletelyVisibleItemPosition()) >= (layoutManager.getItemCount() - 2)) && !loading && !isEnd) {
                    loadBookshelf(userId, currentPage + 1, false);
                }
            }
        });
    }

    @Override
    public void onItemClick(FamiliarRecyclerView parent, View view, int position) {
        if (adapter == null)
            return;
        // Positions passed in include header views, so they are shifted to adapter indexes, and
        // taps on headers (negative values) are ignored.
        int pos = position - bookList.getHeaderViewsCount();
        if (pos < 0)
            return;
        BookSummary bookSummary = (BookSummary) adapter.getItem(pos).getData();
        String id = bookSummary.getId();
        String title = bookSummary.getTitle();
        if (StringUtil.isEmpty(id)) {
            ToastUtil.show(this, "data is error");
            return;
        }

        Intent intent = BookDetailsActivity.createIntent(this, id, title, getClass().getSimpleName());
        // The page-from tag is attached to the intent before it is started, so the details page
        // receives it.
        SupperActivity.attachPageFrom(TimedCode.create("022"), intent);
        startActivity(intent);
    }

    private void initFooter() {
        // The footer is inflated once and stays hidden until onFinally sees the end of the list.
        View v = LayoutInflater.from(this).inflate(R.layout.footer_other_user_list, null);
        footerRootLayout = (LinearLayout) v.findViewById(R.id.footer_other_user_bf_root_layout);
        footerBookNum = (TextView) v.findViewById(R.id.footer_other_user_bf_book_num);
        bookList.addFooterView(v);
    }

    private void loadBookshelf(String userId, int page, boolean showProgressDialog) {
        // Returns early while a load is in flight. loading is only set in onPreExecute, so this
        // guard covers calls made after the task has started.
        if (loading)
            return;
        GetChapterTask getChapterTask = new GetChapterTask(this, userId, page) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                onBookListLoaded((ResultData) result);
            }


            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading = true;
                if (showProgressDialog) {
                    OtherUserBookShelfActivity.this.showProgressDialog("正在加载...");
                }

            }

            protected void onBookListLoaded(ResultData bookListResult) throws Exception {
                super.onSuccess(bookListResult);
                if (bookListResult == null)
                    return;
                // Page 1 replaces the list; later pages append.
                if (getPageIndex() == 1) {
                    adapter.clearItems();
                }
                // isEnd is set before the empty check, so an empty final page still stops further
                // loads.
                isEnd = bookListResult.isEnd();
                List<BookSummary> books = bookListResult.getBooks();
                // An empty page returns here, leaving currentPage unchanged.
                if (books == null || books.size() == 0)
                    return;
                for (BookSummary bookSummary : books) {
                    adapter.addItem(bookSummary, null);
                }
                // currentPage advances only after books are added, so a failed or empty load
                // repeats the same page next time.
                currentPage = getPageIndex();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showProgressDialog) {
                    OtherUserBookShelfActivity.this.closeProgressDialog();
                }
                // 每页15本，计算本页新增条目的起始位置
                int pos = (getPageIndex() - 1) * 15;
                if (adapter != null) {
                    int count = adapter.getItemCount();
                    if (getPageIndex() == 1) {
                        adapter.notifyDataSetChanged();
                    } else {
                        // A short or empty page that added nothing past pos skips the insert
                        // notification.
                        if (count > pos) {
                            adapter.notifyItemRangeInserted(pos, count - pos);
                        }
                    }
                }
                // Reset in onFinally, so a failed load also frees the guard for the next scroll.
                loading = false;
                // The footer appears only at the end of a non-empty list. For example, 42 items
                // show "共42本书"; otherwise it is hidden.
                if (adapter != null && isEnd && adapter.getItemCount() > 0) {
                    footerRootLayout.setVisibility(View.VISIBLE);
                    footerBookNum.setText(String.format("共%d本书", adapter.getItemCount()));
                } else
                    footerRootLayout.setVisibility(View.GONE);
            }
        };
        getChapterTask.execute();
    }
}
