/*
 * Lists the books the user uploaded, paged with pull-to-refresh, and offers an inline keyword
 * search over them. Normal paging goes through loadBooks, which uses LoadSearchResultTask with an
 * empty keyword. Search paging goes through searchBooks, which uses ChapterLoadTask. Both share
 * one adapter and the loading flag, so only one request runs at a time, and the searching flag
 * decides which of them the refresh callbacks call. Opening the search keeps the list returned by
 * adapter.getItems() in backupItems; cancelling clears the adapter, re-adds those items and shows
 * the stored total again. The total comes from UserUploadActivity and is adjusted by upload-count
 * events.
 */
package com.pelverix.fragment;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.UploadOptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ListItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookFriendListActivity;
import com.pelverix.activity.UserUploadActivity;
import com.pelverix.adapter.UserUploadListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.ResultData;
import com.pelverix.service.SettingService;
import com.pelverix.task.ChapterLoadTask;
import com.pelverix.task.LoadSearchResultTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class UserUploadListFragment extends SuperFragment implements View.OnClickListener
        ,AdapterView.OnItemClickListener
        ,TextView.OnEditorActionListener
        ,PullToRefreshListView.RefreshListener
{




    @InjectView(R.id.act_user_upload_list_new_view)
    PullToRefreshListView listView;

    @InjectView(R.id.act_upload_root_layout)
    LinearLayout rootLayout;

    @InjectView(R.id.act_user_upload_top_search)
    LinearLayout topSearchLayout;

    @InjectView(R.id.act_upload_bottom_search)
    LinearLayout bottomSearchLayout;

    @InjectView(R.id.act_user_upload_search_iv)
    ImageView searchIcon;

    @InjectView(R.id.act_user_upload_search_edi)
    EditText searchEdit;

    @InjectView(R.id.act_user_upload_search_cancel)
    ImageView searchCancel;

    @InjectView(R.id.tv_book_num)
    TextView bookCountView;

    /**
     * 列表适配器
     */
    private UserUploadListAdapter adapter;

    /**
     * 书是否已到末尾
     */
    private boolean endReached;

    /**
     * 关键字
     */
    private String searchKeyword;

    /**
     * 搜索时是否已到末尾
     */
    private boolean searchEndReached;

    /**
     * Incremented in every loadBooks onFinally, failures included; the search box refuses to open
     * while it is 0.
     */
    private int loadCount = 0;

    /**
     * Total shown in the count label; starts from the activity's number and is changed by
     * upload-count events.
     */
    private volatile int bookCount = 0;

    /**
     * True while the search bar is open; makes top and bottom refresh use searchBooks instead of
     * loadBooks.
     */
    private boolean searching = false;

    /**
     * Shared by loadBooks and searchBooks; a call made while it is true is dropped.
     */
    volatile boolean loading=false;

    /**
     * 所属页
     */
    private int pageNum = 1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the total before the first load so the label is filled at once.
        updateBookCount();

        topSearchLayout.setOnClickListener(this);
        searchCancel.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        searchEdit.setOnEditorActionListener(this);
        adapter=new UserUploadListAdapter(getActivity(), 0);
        topSearchLayout.setOnClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // Only this first load shows the progress dialog.
        loadBooks(true,pageNum);
    }

    private void updateBookCount() {
        // Only when the host is UserUploadActivity; otherwise bookCount stays 0 and the label
        // keeps its layout text.
        if (getActivity() instanceof UserUploadActivity) {
            UserUploadActivity userUploadActivity = (UserUploadActivity)getActivity();
            bookCount = userUploadActivity.getBookNum();
            // A count of 12 is shown as "共12本".
            bookCountView.setText(String.format("共%d本", bookCount));
        }
    }

    /**
     * Attached only to rows added by loadBooks. For a BookSummary row it opens the book-friend
     * list unless warnIfOffline reports the device is offline, in which case the listener returns
     * without opening anything.
     */
    OnItemStateChangeListener<ListItem, UploadOptions> itemListener = new OnItemStateChangeListener<ListItem, UploadOptions>() {
        @Override
        public void onStateChanged(AdapterItem<ListItem, UploadOptions> adapterItem, View v, int... state) {
            if (adapterItem.getData() instanceof BookSummary) {
                if (NetworkChecker.warnIfOffline(getActivity())) {
                    return;
                }
                BookSummary bs = (BookSummary)adapterItem.getData();
                startActivity(BookFriendListActivity.createIntent(getActivity(), bs));
            }
        }
    };


    private void loadBooks(final boolean dialog, final int page){
        if (loading) {
            return;
        }
        loading = true;
        // The empty keyword requests the uploaded books without filtering.
        new LoadSearchResultTask(getActivity(), page, "") {
            @Override
            protected void onSuccess(Object obj) throws Exception {
                onResult((ResultData)obj);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();

                if(dialog){
                    showProgressDialog("正在加载...");
                }


            }

            protected void onResult(ResultData result) throws Exception {
                // onSuccess is overridden to route here, so the base handling is called explicitly
                // with the result.
                super.onSuccess(result);
                // A null result returns before endReached and the rows are touched.
                if(result==null){
                    return;
                }

                endReached = result.isEnd();

                // Cleared before the empty check, so an empty first page leaves no stale rows
                // behind the empty view.
                if (getPageNo() == 1) {
                    adapter.clearItems();
                }



                List<BookSummary> bookSummaryList = result.getBooks();
                if(bookSummaryList==null || bookSummaryList.size()==0){
                    // Only an empty first page attaches the empty view to rootLayout; an empty
                    // later page adds nothing.
                    if (getPageNo() == 1) {
                        setEmptyContent(R.drawable.without_icon_user_cloud_bf,
                                "", "没有上传过书籍哦", false);
                        addEmptyView(rootLayout);
                    }
                    return;
                }

                removeEmptyView();

                // Updated only after a non-empty page, so bottom refresh asks for the page after
                // the last one that had rows.
                pageNum = getPageNo();
                for (int i = 0; i < bookSummaryList.size(); i++) {
                    BookSummary bookSummary = bookSummaryList.get(i);
                    UploadOptions uploadOptions = new UploadOptions();
                    // Only the last item of the final page gets setVisible(false).
                    if (endReached && i == bookSummaryList.size() - 1) {
                        uploadOptions.setVisible(false);
                    }
                    adapter.addItem(bookSummary, uploadOptions, itemListener);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Counted even when the load failed, so search becomes available after the first
                // attempt ends.
                loadCount++;
                if(dialog){
                    closeProgressDialog();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loading = false;
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
            }
        }.execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            // When the fragment stops being visible during a search, the cancel click restores the
            // backed-up rows and the total.
            if (searchEdit != null && searching) {
                searchCancel.performClick();
            }
        }
    }

    private ArrayList<AdapterItem<ListItem, UploadOptions>> backupItems=new ArrayList<>();

    @Override
    public void onClick(View v) {
        if(v==topSearchLayout){//点击搜索
            DroidUtil.reportEventWithKeyValue("Cloud_Uploading","已上传的搜索");
            // Refuses to open the search until the first load has finished.
            if (loadCount == 0) {
                ToastUtil.show(getActivity(), "请稍等,正在处理数据...");
                return;
            }

            // An empty list has nothing to search, so the bar stays closed.
            if (adapter == null || adapter.getCount() <= 0) {
                ToastUtil.show(getActivity(), "暂无上传书籍");
                return;
            }

            searching = true;

            topSearchLayout.setVisibility(View.GONE);
            searchEdit.setFocusable(true);
            searchEdit.requestFocus();
            bottomSearchLayout.setVisibility(View.VISIBLE);

            KeyBoardManager.getInstance(getActivity()).showSoftInput(searchEdit);
            // The old backup is cleared before the reference is replaced with the adapter's
            // current items.
            if(backupItems!=null) {
                backupItems.clear();
            }
            backupItems=adapter.getItems();
            return;
        }
        if(v == searchCancel){
            searching = false;
            searchEdit.setText("");
            searchKeyword = "";

            topSearchLayout.setVisibility(View.VISIBLE);
            bottomSearchLayout.setVisibility(View.GONE);

            KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(searchEdit);

            // With no backup, only the bar is closed and the current rows stay.
            if (backupItems == null) {
                return;
            }
            // Replaces whatever search results are shown with the backed-up rows, then shows the
            // stored total again.
            adapter.clearItems();
            for (AdapterItem<ListItem, UploadOptions> ITEM : backupItems) {
                adapter.addItem(ITEM);
            }
            adapter.notifyDataSetChanged();

            bookCountView.setText(String.format("共%d本", bookCount));

            return;
        }
        if(v==searchIcon){
            // The keyword is read from the box each time; an empty one shows a toast and starts no
            // search.
            searchKeyword = searchEdit.getText().toString();
            if(StringUtil.isEmpty(searchKeyword)){
                ToastUtil.show(getActivity(),"请输入搜索关键字!");
                return;
            }
            KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(searchEdit);

            // A new keyword always starts again from search page 1.
            searchPageNum = 1;
            searchBooks(searchKeyword, searchPageNum, true);

            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int hvc = listView.getHeaderViewsCount();
        // Taps on header views are ignored; other positions are shifted to adapter indexes.
        if (position < hvc) {
            return;
        }
        position -= hvc;
        AdapterItem<ListItem, UploadOptions> adapterItem = adapter.getItem(position);
        // A row with no data shows an error toast instead of opening details.
        BookSummary bookSummary = (BookSummary)adapterItem.getData();
        if (bookSummary == null) {
            ToastUtil.show(getActivity(),"data is error");
            return;
        }
        KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(searchEdit);
        // The simple class name goes to the details activity along with the book id and title.
        Intent intent = BookDetailsActivity.createIntent(getActivity(),bookSummary.getId(), bookSummary.getTitle(),UserUploadListFragment.class.getSimpleName());
        startActivity(intent);
    }

    @Override
    public void onTopRefresh() {
        if (searching) {
            // A search with no keyword cannot refresh, so the indicators are ended and the search
            // is cancelled, which restores the normal list.
            if(StringUtil.isEmpty(searchKeyword)){
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                searchCancel.performClick();
            } else {
                searchPageNum = 1;
                searchBooks(searchKeyword, searchPageNum, false);
            }
        } else {
            // Outside search, top refresh reloads uploads from page 1.
            pageNum = 1;
            loadBooks(false,pageNum);
        }
    }

    @Override
    public boolean onBottomRefresh() {
        if (adapter == null) {
            return false;
        }
        // While searching, bottom refresh pages the search results, stopping when the keyword is
        // empty or the search end was reported.
        if (searching) {
            if (StringUtil.isEmpty(searchKeyword)) {
                return false;
            }
            if (searchEndReached) {
                return false;
            }
            // searchPageNum advances only after a non-empty search page, so this asks for the page
            // after the last one that had rows.
            searchBooks(searchKeyword, searchPageNum + 1, false);
            return true;
        }
        if (endReached) {
            return false;
        }
        // Outside search, bottom refresh pages the uploads until endReached.
        loadBooks(false,pageNum + 1);
        return true;
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event == null) {
            return;
        }
        if (event.getWhat() == SettingService.WHAT_UPLOAD_COUNT_CHANGED) {
            // The event data is added to the total: data 3 on a count of 10 gives 13.
            int delNum = (Integer)event.getData();
            bookCount += delNum;
            // Reloads page 1 without a dialog; the call is dropped if a request is already
            // running.
            loadBooks(false, 1);

            // The label and the activity's stored number are updated in a posted UI task with the
            // new total.
            this.postRunOnUi(new UITask() {
                @Override
                public void run() {
                    bookCountView.setText(String.format("共%d本", bookCount));

                    ((UserUploadActivity)getActivity()).setBookNum(bookCount);
                }
            });

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(adapter!=null){
            adapter.destory();
        }

    }


    private int searchPageNum = 1;

    private void searchBooks(final String keyword, final int page, final boolean dialog) {
        if (loading) {
            return;
        }
        loading = true;
        // Runs a keyword search for the given page, reusing the same adapter and loading guard as
        // loadBooks.
        new ChapterLoadTask(getActivity(), keyword, page) {
            @Override
            protected void onSuccess(Object obj) throws Exception {
                onResult((ResultData)obj);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if(dialog){
                    showProgressDialog("正在搜索...");
                }
            }

            protected void onResult(ResultData result) throws Exception {
                // onSuccess is overridden to route here, so the base handling is called explicitly
                // with the result.
                super.onSuccess(result);
                if(result==null){
                    return;
                }
                searchEndReached = result.isEnd();
                // A first search page replaces the rows; later pages append.
                if (getIndex() == 1) {
                    adapter.clearItems();
                }
                List<BookSummary> bookSummaryList = result.getBooks();
                if(bookSummaryList==null || bookSummaryList.size()==0){
                    // An empty first search page shows a toast and puts the no-data text in the
                    // count label instead of a number.
                    if (getIndex() == 1) {
                        ToastUtil.show(getContext(), "没有相关数据");
                        bookCountView.setText("没有相关数据");
                    }
                    return;
                }
                for (BookSummary bookSummary : bookSummaryList) {
                    // Search rows get default options and no itemListener.
                    adapter.addItem(bookSummary, new UploadOptions());
                }

                // Shows the number of rows loaded so far; two 20-row pages give "共40本".
                bookCountView.setText(String.format("共%d本", adapter.getCount()));

                // Recorded only after rows arrive, so the next bottom refresh asks for the
                // following page.
                searchPageNum = getIndex();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if(dialog){
                    closeProgressDialog();
                }
                // Both indicators are ended however the search finishes, and the loading guard is
                // cleared last.
                listView.setBottomRefreshComplete();
                listView.setTopRefreshComplete();
                loading = false;
            }
        }.setFragment_cls_name(getClass().getName()).execute();

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard search key acts like tapping the search icon; every action is reported as
        // handled.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchIcon.performClick();
        }
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_upload_new;
    }
}
