/*
 * Shows another user's book lists in a pull-to-refresh list and loads them page by page with a
 * BookShelfLoadTask. The first load and retry taps show a progress dialog. Top and bottom pulls
 * reload the first page or ask for the next one without the dialog. A shared loading flag keeps
 * one load at a time, and currentPage records the group id of the last results shown.
 */
package com.pelverix.activity;

import loadmode.ListLoadMode;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.SpecialListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.SeriesInfo;
import com.pelverix.task.specialbook.BookShelfLoadTask;

import java.util.List;

import roboguice.inject.InjectView;

public class UserOtherBookListActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {

    @InjectView(R.id.fg_book_list_only_lv_1)
    PullToRefreshListView listView;

    @InjectView(R.id.fg_book_list_all_retry)
    View retryView;

    /**
     * Created in onCreate and read by the task callbacks, which return early if it is null;
     * onDestroy releases it only when it exists.
     */
    SpecialListAdapter adapter = null;

    /**
     * Starts at 1, and onBottomRefresh asks for currentPage + 1. When a page comes back empty this
     * value stays put, so the next pull asks for the same page again.
     */
    private int currentPage = 1;

    /**
     * Set in the task's onPreExecute and cleared in onFinally; while it is true, loadBooks starts
     * nothing.
     */
    private boolean loading = false;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("TA的书单");
        return actionBarConfig;
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_list_only_1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SpecialListAdapter(this);
        this.listView.setAdapter(adapter);
        this.listView.setOnRefreshListener(this);
        this.listView.setOnItemClickListener(this);
        retryView.setOnClickListener(this);
        loadBooks(currentPage, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destory();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == retryView) {
            loadBooks(currentPage, true);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the list's header views, so those are subtracted first: with one header,
        // a tap at position 1 opens adapter item 0.
        SeriesInfo seriesInfo = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(SpecialBookDetailsActivity.createIntent(this, seriesInfo));
    }

    @Override
    public void onTopRefresh() {
        loadBooks(1, false);
    }

    @Override
    public boolean onBottomRefresh() {
        loadBooks(currentPage + 1, false);
        return true;
    }

    private void loadBooks(int page, boolean showPg) {
        ListLoadMode loadMode = ListLoadMode.create;
        // A pull that arrives during a load still has to end its own refresh animation, top for
        // page 1 and bottom for any other page; a dialog-driven call just returns.
        if (loading) {
            if (!showPg) {
                if (page == 1) listView.setTopRefreshComplete(); else listView.setBottomRefreshComplete();
            }
            return;
        }
        if (showPg) showProgressDialog("加载中...");
        new BookShelfLoadTask(this, page, loadMode) {

            @Override
            protected void onSuccess(Object arg0) throws Exception {
                showBooks((List<SeriesInfo>) arg0);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading = true;
            }


            protected void showBooks(List<SeriesInfo> books) throws Exception {
                super.onSuccess(books);
                // An empty or null result changes nothing: the retry view, the items and
                // currentPage keep their state.
                if (books == null || books.size() == 0) return;
                if (adapter == null) return;
                retryView.setVisibility(View.GONE);
                // Group id 1 replaces the list; any other id appends after the items already
                // shown.
                if (this.getGroupId() == 1) {
                    adapter.clearItems();
                }
                currentPage = this.getGroupId();
                for (SeriesInfo book : books) {
                    adapter.addItem(book, null);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onException(Exception exception) throws RuntimeException {
                super.onException(exception);
                // Only a failure for group id 1 shows the retry view; a failed later load hides it
                // and keeps the items on screen.
                if (this.getGroupId() == 1) {
                    retryView.setVisibility(View.VISIBLE);
                } else {
                    retryView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (this.getGroupId() == 1) {
                    listView.setTopRefreshComplete();
                } else {
                    listView.setBottomRefreshComplete();
                }
                closeProgressDialog();
                loading = false;
            }
        }.execute();

    }
}
