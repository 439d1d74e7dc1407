/*
 * Shows a paged, pull-to-refresh list of book series for one search type, loaded with
 * LoadSearchTask. The type is Collect unless the "search_type" argument names another one.
 * onViewCreated reads the arguments and loads page 1. Top refresh reloads page 1, and bottom
 * refresh asks for pageNum + 1 until a response reports the end. The loading flag lets only one
 * request run at a time, and onFinally clears it and ends both refresh indicators. Tapping a row
 * opens a details activity with request code 9; its result writes a new collect count back into
 * that row when the page index matches.
 */
package com.pelverix.fragment;

import commonutil.StringUtil;

import enums.SearchType;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.bookmodel.BookSeries;

import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.SpecialBookDetailsActivity;
import com.pelverix.adapter.SpecialListAdapterNew;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.SeriesInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.UserManager;
import com.pelverix.task.LoadSearchTask;
import com.pelverix.util.AppPreferences;

import listener.ViewGroupScrollListener;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SpecialBookListFragment extends SuperFragment implements ViewGroupScrollListener,View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshListView.RefreshListener {

    @InjectView(R.id.fg_book_list_special_lv)
    PullToRefreshListView listView;
    @InjectView(R.id.fg_bottom_suspension_button)
    View bottomButton;

    private SpecialListAdapterNew adapter=null;
    /**
     * When true, each request sends the current user's ID as its keyword.
     */
    private boolean isMine=false;
    /**
     * Sent to the details activity and compared with the "page_index" it returns, so only the
     * fragment whose index matches updates its row.
     */
    private int pageIndex = 0;
    /**
     * Position of the last tapped row, counted after header views; -1 until a tap, which makes
     * onActivityResult ignore results.
     */
    private int clickedPosition=-1;
    /**
     * Last page that delivered rows; bottom refresh asks for the page after it.
     */
    private int pageNum = 1;
    /**
     * Set while a request runs; loadPage drops calls made during that time.
     */
    private boolean loading = false;
    private boolean isCreateList = false;
    private SearchType listType;

    private boolean isCollectList = false;
    /**
     * Copied from the last response; once true, onBottomRefresh stops requesting pages.
     */
    private boolean isEnd=false;

    @Override
    public void onScrollStateChanged(ViewGroup view, int scrollState) {

    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_list_special;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter=new SpecialListAdapterNew(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        // The setter takes a list of listeners; registering this fragment routes onScroll here,
        // which drives the back-to-top button.
        List<ViewGroupScrollListener> l = new ArrayList<ViewGroupScrollListener>();
        l.add(this);
        listView.setOnScrollStateChangedListenerList(l);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        bottomButton.setOnClickListener(this);

        // Default used when there are no arguments or "search_type" is empty; a non-empty name is
        // passed to SearchType.valueOf, which throws IllegalArgumentException if no constant has
        // that name.
        listType = SearchType.Collect;

        if (getArguments() != null) {
            isMine = getArguments().getBoolean("is_mine");
            pageIndex = getArguments().getInt("page_index", 0);
            String st = getArguments().getString("search_type");
            if (StringUtil.isNotEmpty(st)) {
                listType = SearchType.valueOf(st);
            }
        }

        // Cached so onLoaded can mark every loaded row as published or collected.
        isCreateList = listType == SearchType.Create;
        isCollectList = listType == SearchType.Collect;

        // Only this first load asks for the progress dialog.
        loadPage(pageNum, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (clickedPosition != -1 && data != null && adapter != null) {
            int page_index = data.getIntExtra("page_index", 0);
            int collect_count = data.getIntExtra("collect_count", 0);
            // Code 9 matches the startActivityForResult calls in onItemClick. With sibling
            // fragments at pageIndex 0 and 1, a result carrying page_index 1 updates only the
            // second one.
            if (requestCode == 9 && page_index == pageIndex) {
                // BookSeries keeps the count as a string through setNum, while SeriesInfo takes
                // the int directly.
                Object li = adapter.getItem(clickedPosition).getData();
                if (li instanceof BookSeries) {
                    ((BookSeries) li).setNum(String.valueOf(collect_count));
                } else if (li instanceof SeriesInfo) {
                    ((SeriesInfo) li).setFavouritedNum(collect_count);
                }
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public void onRetry() {
        // Retries the current pageNum without a dialog.
        loadPage(pageNum, false);
    }

    @Override
    public void onClick(View v) {
        if (v == bottomButton) {
            // Hides the button at once; onScroll shows it again once the first visible item passes
            // index 5.
            listView.smoothScrollToPosition(0);
            bottomButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int hvc = listView.getHeaderViewsCount();
        // Header views are counted in the raw position, so a tap on a header gives a negative
        // value and is ignored.
        position -= hvc;
        if (position < 0) {
            return;
        }
        clickedPosition = position;
        Object listItem = adapter.getItem(position).getData();
        if (listItem instanceof SeriesInfo) {
            Intent intent = SpecialBookDetailsActivity.createIntent(getActivity(), (SeriesInfo)listItem, pageIndex);
            // Request code 9 is the one onActivityResult checks.
            startActivityForResult(intent, 9);
        } else if (listItem instanceof BookSeries) {
            Intent i = SpecialBookDetailsActivity.createIntent(getActivity(), (BookSeries)listItem, pageIndex);
            startActivityForResult(i, 9);
        }
    }

    @Override
    public void onTopRefresh() {
        // A page-1 response clears the adapter before adding rows, so the refreshed page replaces
        // the old list.
        loadPage(1, false);
    }

    @Override
    public boolean onBottomRefresh() {
        // Returns false without a request once the end was reported; otherwise returns true after
        // starting the next page.
        if (isEnd) {
            return false;
        }
        loadPage(pageNum + 1, false);
        return true;
    }

    private void loadPage(final int page, final boolean dialog)
    {
        // A second call while a request runs is dropped, and that request's onFinally ends the
        // refresh indicators.
        if(loading){
            return;
        }

        loading = true;
        // The dialog appears only for a visible fragment with no error view attached.
        if (dialog && getUserVisibleHint() && isErrorViewDetached()) {
            showProgressDialog("加载中...");
        }
        LoadSearchTask loadSearchTask = new LoadSearchTask(getActivity(), page, listType) {
            @Override
            protected void onSuccess(Object obj) throws Exception {
                onLoaded((UserManager)obj);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // An error is shown only when getPageSize() is 1; failures on later pages keep the
                // current rows.
                if (getPageSize() == 1) {
                    showError(e);
                }
            }

            protected void onLoaded(UserManager um) throws Exception {
                // onSuccess is overridden to route here, so the base handling is called explicitly
                // with the result.
                super.onSuccess(um);
                removeErrorView();
                if (adapter == null) {
                    return;
                }
                // Updated even when the page is empty, so an empty last page still stops bottom
                // refresh.
                isEnd = um.isEnd();
                List<BookSeries> rl = um.getSeriess();
                if (rl == null) {
                    rl = new ArrayList<BookSeries>();
                }

                // An empty later page leaves pageNum unchanged. An empty page 1 clears the list and
                // shows the empty view, with content chosen by listType. Other types keep whatever
                // empty content was set before.
                if (rl.size() == 0) {
                    if (getPageSize() == 1) {
                        adapter.clear();
                        pageNum = 1;
                        switch (listType) {
                            case Collect:
                                setEmptyContent(R.drawable.without_book_special_collect, "暂无收藏","在书单详情页可添加收藏", false);
                                break;
                            case Create:
                                setEmptyContent(R.drawable.without_book_special_issue, "暂无发布","快去创建自己的书单吧", false);
                                break;
                            default:
                                break;
                        }
                        showEmptyView();
                    }
                    return;
                }

                // Page 1 replaces the rows; any later page appends to them.
                if (getPageSize() == 1) {
                    adapter.clear();
                }

                // Moves only after a non-empty page. Example: page 3 returns rows, pageNum becomes
                // 3, and the next bottom refresh requests page 4.
                pageNum = getPageSize();

                for (BookSeries r : rl) {
                    if (isCreateList) {
                        r.setMyPublish(true);
                    }
                    if (isCollectList) {
                        r.setCollected(true);
                    }
                    adapter.addItem(r, null);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs after success, empty results and failures alike, so the list redraws and
                // the loading guard is always released at the end.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                closeProgressDialog();
                loading = false;
            }
        };
        // In the user's own list, the user ID from preferences becomes the search keyword.
        if (isMine) {
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            loadSearchTask.setUseKeyword(isMine);
            loadSearchTask.setKeyword(userInfo2.getUserID());
        }

        loadSearchTask.execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getApp() != null) {
            // Defers the work to executeMessage through message -11, and only when getApp()
            // returns non-null.
            sendEmptyMessage(-11);
        }
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if (msg.what == -11) {
            // Ends both refresh indicators only when the list has rows; any exception is printed
            // and swallowed.
            if (adapter != null && adapter.getCount() > 0) {
                if (listView != null) {
                    try {
                        listView.setTopRefreshComplete();
                        listView.setBottomRefreshComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index 6 or more shows the back-to-top button; 5 or less hides it.
        if (firstVisibleItem > 5) {
            bottomButton.setVisibility(View.VISIBLE);
        } else {
            bottomButton.setVisibility(View.GONE);
        }
    }
}
