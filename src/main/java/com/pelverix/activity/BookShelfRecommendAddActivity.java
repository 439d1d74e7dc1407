/*
 * Shows the books added to the shelf today and logs what the user sees and taps. onCreate records
 * a page-view stat, wires the adapter and listeners to the list, then starts LoadRecentBooksTask
 * for today's date. On success the books fill the adapter; a null or empty result shows an empty
 * view instead. While the list scrolls, reportVisibleBooks logs a view stat at most once per book
 * ID and skips rows inside the window it handled last. Every stat record here is built by
 * createStatEvent, so all of them share one page name and parent page key.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.stats.StatUploader;
import app.stats.TimedCode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.DateUtil2;
import commonutil.JsonUtil;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.BookShelfRecommendAddAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.model.Book;
import com.pelverix.task.LoadRecentBooksTask;
import com.pelverix.util.ActivityHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class BookShelfRecommendAddActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate and released through destroy() in onDestroy.
     */
    private BookShelfRecommendAddAdapter adapter;

    @InjectView(R.id.act_bf_recommend_add_list)
    ListView listView;

    @InjectView(R.id.act_bf_recommend_add_root)
    LinearLayout rootLayout;

    /**
     * Given to the adapter with every book, so it fires for clicks on a view inside a row. It
     * opens the book details with a timed code, reports the title and stores a click stat; rows
     * whose data is not a Book are ignored.
     */
    private ItemClickListener itemClickCallback = new ItemClickListener() {
        @Override
        public void onItemViewClick(AdapterItem item, View view, int... position) {
            if (item.getData() instanceof Book) {
                Book book = (Book) item.getData();
                BookDetailsActivity.openBook(book,BookShelfRecommendAddActivity.this, TimedCode.create("005"));
                ActivityHelper.reportEventWithKeyValue("Today_Joined_Book_Read", book.getBookTitle());
                StatUploader.addToDB(createStatEvent(ActionType.click, "读读看_button",book.buildParamsMap()));
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {



        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // The sum is an exclusive end, so the inclusive last row is one less: firstVisibleItem
            // 3 with visibleItemCount 4 gives 7, and rows 3 to 6 are reported.
            lastVisibleIndex = firstVisibleItem + visibleItemCount;

            reportVisibleBooks(firstVisibleItem, lastVisibleIndex - 1);
        }
    };

    private int lastVisibleIndex = -1;
    /**
     * Inclusive window of list positions handled by the last reportVisibleBooks call; -1 means
     * none yet, so the first real window never matches it.
     */
    private int reportedFirstIndex = -1;
    private int reportedLastIndex = -1;
    /**
     * Used as a set of book IDs already logged as viewed, with the same ID as key and value; it
     * lives as long as the activity, so scrolling back never logs a book twice.
     */
    private Map<String, String> reportedBookIds = new HashMap<String, String>();

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BookShelfRecommendAddActivity.class);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("今日加入书架");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Page-view stat with no params, carrying the behavior path that led to this screen.
        StatUploader.addToDB(createStatEvent(ActionType.view, PageName.page_self.name(),null).addPageHistoryMap(getBehaviorPath()));

        ActivityHelper.reportEventByName("Today_Joined_PV");
        adapter = new BookShelfRecommendAddAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);
        loadRecentBooks();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's data is cast to Book, so every adapter item must hold one; the details screen
        // gets this class name as its source.
        Book book=(Book) adapter.getAdapterItem(position).getData();

        Intent intent=BookDetailsActivity.createIntent(this,book,getClass().getName());
        startActivity(intent);
        StatUploader.addToDB(createStatEvent(ActionType.click, "书籍_item",book.buildParamsMap()));
    }

    private void loadRecentBooks() {
        // Today's date on the device clock, as year-month-day, selects which day's additions are
        // loaded.
        String timeStr = DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        new LoadRecentBooksTask(this,timeStr) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);

                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<com.pelverix.model.Book> books) throws Exception {
                // No books: show the empty view inside rootLayout and leave the adapter untouched.
                if (books == null || books.size() == 0) {
                    setEmptyViewContent(R.drawable.without_icon_user_cloud_bf, "今日暂无书籍加入书架", "", false);
                    showEmptyView(rootLayout);
                    return;
                }

                for (int i = 0; i < books.size(); i++) {
                    adapter.addItem(books.get(i),null,itemClickCallback);
                }
                adapter.notifyDataSetChanged();


            }
        }.execute();
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_bf_recommend_add;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.adapter != null) {
            adapter.destroy();
        }
    }

    /**
     * Logs a view stat for each Book in the inclusive list range that the previous window did not
     * cover. Positions count header views, so those are subtracted and anything outside the
     * adapter is skipped. Example: after 0..4, a call with 2..6 checks only rows 5 and 6.
     */
    private void reportVisibleBooks(int firstVisibleItem, int lastVisibleItem) {
        // Before the books arrive there is nothing to log; the window is not saved, so a later
        // call with the same range is still processed.
        if (adapter.getCount() == 0) {
            return;
        }

        if (reportedFirstIndex == firstVisibleItem && reportedLastIndex == lastVisibleItem) {
            return;
        }

        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            if (i >= reportedFirstIndex && i <= reportedLastIndex) {
                continue;
            }
            int adapterIndex = i - listView.getHeaderViewsCount();
            // A failure on one row is printed and the loop goes on with the next row.
            try {
                if (adapterIndex >= adapter.getCount() || adapterIndex < 0) {
                    continue;
                }
                if (adapter.getAdapterItem(adapterIndex).getData() instanceof Book) {

                    Book tempBook = (Book) adapter.getAdapterItem(adapterIndex).getData();
                    if (!reportedBookIds.containsKey(tempBook.getBookID())) {
                        reportedBookIds.put(tempBook.getBookID(), tempBook.getBookID());
                        StatUploader.addToDB(createStatEvent(ActionType.view, "书籍_item", tempBook.buildParamsMap()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Saved even when rows were skipped, so the next call only looks at rows outside this
        // window.
        reportedFirstIndex = firstVisibleItem;
        reportedLastIndex = lastVisibleItem;
    }

    /**
     * Every record gets this screen's page name and the caller's page key as parent. Params, when
     * given, are stored as one JSON string built by Gson; null leaves them unset.
     */
    private StatRecord createStatEvent(ActionType actionType,String targetName,Map<String,Object> paramsMap){

        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.jin_ri_bi_du_added_for_book_shelf.name());
        record.setParentPage(this.getPageKey());
        record.setAction(actionType.name());
        record.setTarget(targetName);
        if (paramsMap != null) {
            record.setActionParams(JsonUtil.getGson().toJson(paramsMap));
        }
        return record;
    }

}
