/*
 * Shows one category of the user's cloud bookshelf as a paged pull-to-refresh list with a count
 * header. The category from the intent chooses loadAllBooks (PagedBookListTask) or
 * loadCategoryBooks (BookReviewImportTask); both share the loading flag, take pageIndex from the
 * finished task, and on page 1 clear the rows and replace the static finishedIds map. Tapping a
 * row opens book details. A long press confirms and then runs ReadRecordCheckTask, and when it
 * reports success the row is removed and the count header updated. A row state change either
 * queues a download watched by DownloadWatcher or runs SaveBooksTask2, and completions return as
 * Messages that add an id to finishedIds and redraw the list.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;
import app.stats.TimedCode;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskType;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.UserCloudBookShelfAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.CategoryCountItem;
import com.pelverix.model.ReadingProgress;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.PagedBookListTask;
import com.pelverix.task.BookReviewImportTask;
import com.pelverix.task.ReadRecordCheckTask;
import com.pelverix.task.SaveBooksTask2;
import com.pelverix.task.BookDownloadTask;

import dialog.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class UserCloudBookShelfActivity extends SupperActivity implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, PullToRefreshListView.RefreshListener {

    @InjectView(R.id.act_user_cloud_bf_book_list)
    PullToRefreshListView bookListView;
    /**
     * Created in onCreate; onBottomRefresh checks for null in case it runs earlier.
     */
    UserCloudBookShelfAdapter adapter = null;

    CategoryCountItem category;

    /**
     * Copied from category in onCreate; it selects the loader and makes getBehaviorExtras return
     * null for the all-books case.
     */
    CategoryCountItem.DataType dataType;

    /**
     * Count text inside the list header; removeItem rewrites it after each delete.
     */
    TextView countView;

    /**
     * Starts at the category's count and changes only on deletes; page loads never update it.
     */
    private int bookCount = 0;

    /**
     * Last page loaded; starts at 1, is reset to 1 by a top refresh and is set from the task after
     * each non-empty result.
     */
    private int pageIndex = 1;

    /**
     * Shared by both loaders, so a request made while a load is running is dropped; each task's
     * onFinally clears it.
     */
    private boolean loading = false;

    /**
     * 已经下载的书
     */
    public static Map<String, String> finishedIds;

    /**
     * Created lazily by startDownload and unregistered from TaskService in onDestroy.
     */
    private TaskBase<Book> taskWatcher = null;

    /**
     * Row state handler: a book with writestatus 0 is queued through startDownload, and any other
     * value is saved at once through downloadBook. Rows without progress data or a book are
     * ignored.
     */
    private final OnItemStateChangeListener<ReadingProgress, Void> itemStateListener = new OnItemStateChangeListener<ReadingProgress, Void>() {
        @Override
        public void onStateChanged(AdapterItem<ReadingProgress, Void> item, View view, int... stateFlags) {
            ReadingProgress progress = item.getData();
            if (progress == null) {
                return;
            }
            Book book = progress.getBook();
            if (book == null) {
                return;
            }

            if (book.getWritestatus() == 0) {
                startDownload(book);
                return;
            }

            downloadBook(UserCloudBookShelfActivity.this, book);
        }

    };

    /**
     * The category travels as a Serializable under "tempCategory", the key onActionBarCreate
     * reads.
     */
    public static Intent newIntent(Context context, CategoryCountItem category) {
        Intent intent = new Intent(context, UserCloudBookShelfActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("tempCategory", category);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // A missing "tempCategory" extra makes category null and throws here. onCreate and
        // addCountHeader use category without checks.
        category = (CategoryCountItem) getIntent().getSerializableExtra("tempCategory");
        ActionBarConfig config = new ActionBarConfig(category.getCategory().getName());
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header is added before setAdapter, which older ListView versions require, and it
        // shifts row positions, so the click handlers subtract getHeaderViewsCount.
        this.addCountHeader();
        bookListView.setOnItemClickListener(this);
        bookListView.setOnItemLongClickListener(this);
        bookListView.setOnRefreshListener(this);
        adapter = new UserCloudBookShelfAdapter(this);
        bookListView.setAdapter(adapter);

        this.dataType = category.getDataType();

        // The first load requests page 1 with a progress dialog and records a view event whose id
        // is "allCategory" or the category id.
        if (this.dataType == CategoryCountItem.DataType.all) {
            loadAllBooks(pageIndex, true);
            StatUploader.addToDB(buildPageEvent(ActionType.view, PageName.page_self.name(), "allCategory").addPageHistoryMap(getBehaviorPath()));
        } else {
            loadCategoryBooks(pageIndex, String.valueOf(category.getCategory().getId()), true);
            StatUploader.addToDB(buildPageEvent(ActionType.view, PageName.page_self.name(), category.getCategory().getId() + "").addPageHistoryMap(getBehaviorPath()));
        }
    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        // Null is returned for the all-books view or a missing category; otherwise the map carries
        // the category id as a string.
        if (dataType == CategoryCountItem.DataType.all ) return null;
        if (category == null) return null;
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("id", category.getCategory().getId() + "");
        return m;
    }


    private void addCountHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_user_cloud_bf_layout, null);
        countView = (TextView) headerView.findViewById(R.id.tv_book_num);
        int bookNum = category.getCount();
        bookCount = bookNum;
        // For example, a count of 12 displays "共12本".
        countView.setText(String.format("共%d本", bookNum));
        bookListView.addHeaderView(headerView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include header rows; with one header, tapping position 3 reads adapter
        // item 2.
        int headViewsCount = bookListView.getHeaderViewsCount();

        if (position < headViewsCount) {
            return;
        }

        position -= headViewsCount;

        AdapterItem<ReadingProgress, Void> item = adapter.getItem(position);

        ReadingProgress progress = item.getData();

        if (progress == null) {
            return;
        }
        Book book = progress.getBook();

        if (book == null) {
            return;
        }

        // The details intent carries this class's simple name, and attachPageFrom tags it with a
        // TimedCode before it starts.
        Intent intent = BookDetailsActivity.createIntent(this, book, this.getClass().getSimpleName());
        SupperActivity.attachPageFrom(TimedCode.create("021"), intent);
        startActivity(intent);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        int headViewsCount = bookListView.getHeaderViewsCount();

        if (position < headViewsCount) {
            // Returning false for header rows and rows without a book leaves the long press
            // unconsumed.
            return false;
        }
        position -= headViewsCount;
        AdapterItem<ReadingProgress, Void> item = adapter.getItem(position);
        ReadingProgress progress = item.getData();

        if (progress == null) {
            return false;
        }
        Book book = progress.getBook();

        if (book == null) {
            return false;
        }

        if (StringUtil.isEmpty(book.getBookID())) {
            return false;
        }

        // The position is already adapter-relative, so removeItem can index the adapter directly.
        final int realPosition = position;
        confirmDelete(book.getBookID(), realPosition);

        return true;
    }

    private void confirmDelete(final String bookId, final int position) {
        ConfirmDialog.DialogCallback cb = new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle data) {
                deleteBook(bookId, position);
            }

            @Override
            public void onCancel(Bundle data) {

            }
        };
        SupperActivity.showConfirmDialog(this, "删除提示", "是否确认删除当前书籍?", null, cb);
    }


    private void deleteBook(String bookId, final int position) {
        // The task's result is treated as a Boolean; null or false removes nothing, and the dialog
        // is still closed in onFinally.
        new ReadRecordCheckTask(this, bookId) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                onDeleted((Boolean) result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在删除...");
            }

            protected void onDeleted(Boolean deleted) throws Exception {
                super.onSuccess(deleted);
                if (deleted == null || !deleted) {
                    return;
                }
                ToastUtil.show(getContext(), "删除成功!");

                removeItem(position);

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();

    }

    /**
     * 删除第几条
     *
     * @param position
     */
    private void removeItem(int position) {
        // Removes the adapter row, then sends an AppEvent addressed to
        // UserCloudBookShelfCategoryActivity's location with SettingService.WHAT_UPPER_V.
        adapter.delItem(position);
        adapter.notifyDataSetChanged();
        AppEvent appEvent = new AppEvent(findLocation(UserCloudBookShelfCategoryActivity.class), SettingService.WHAT_UPPER_V);
        SupperApplication.getDefaultMessageSender().sendEvent(appEvent);
        bookCount--;
        // The shown count never goes below 0; for example, starting from 1, two deletes leave
        // bookCount at -1 but display "共0本".
        int shownCount = bookCount < 0 ? 0 : bookCount;
        countView.setText(String.format("共%d本", shownCount));
    }

    @Override
    public void onTopRefresh() {
        // A top refresh reloads page 1 without a dialog; the page-1 result then clears the old
        // rows.
        pageIndex = 1;
        if (this.dataType == CategoryCountItem.DataType.all) {
            loadAllBooks(pageIndex, false);
        } else {
            loadCategoryBooks(pageIndex, String.valueOf(category.getCategory().getId()), false);
        }
    }

    @Override
    public boolean onBottomRefresh() {
        if (adapter == null) {
            return false;
        }
        if (this.dataType == CategoryCountItem.DataType.all) {
            // Asks for the next page; pageIndex advances only if that page comes back non-empty,
            // so after an empty page the next pull asks for the same page again.
            loadAllBooks(pageIndex + 1, false);
        } else {
            loadCategoryBooks(pageIndex + 1, String.valueOf(category.getCategory().getId()), false);
        }
        return true;
    }

    /**
     * 加载分类书籍
     *
     * @param pageIndex
     * @param catagoryID
     */
    private void loadCategoryBooks(int pageIndex, String catagoryID, final boolean showProgress) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        new BookReviewImportTask(this, pageIndex, catagoryID) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                handleResult((List<ReadingProgress>) result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("正在加载分类书籍...");
                }
            }

            protected void handleResult(List<ReadingProgress> readingProgresses) throws Exception {
                super.onSuccess(readingProgresses);

                // An empty or null page changes nothing, so both pageIndex and the rows stay as
                // they were.
                if (readingProgresses == null || readingProgresses.size() == 0) {
                    return;
                }

                // The page number comes from the task's getType rather than the argument, so it
                // reflects the page the task actually ran.
                UserCloudBookShelfActivity.this.pageIndex = getType();
                // Page 1 replaces finishedIds with the task's import result and clears the rows
                // before the new ones are added.
                if (getType() == 1) {
                    finishedIds = getImportedToBookReview();
                    adapter.clearItems();
                }
                for (ReadingProgress item : readingProgresses) {
                    adapter.addItem(item, null, itemStateListener);
                }

                // Here the list is redrawn only after a non-empty page; loadAllBooks redraws in
                // onFinally instead.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showProgress) {
                    closeProgressDialog();
                }
                // Both refresh indicators are completed, whichever pull started the load.
                bookListView.setBottomRefreshComplete();
                bookListView.setTopRefreshComplete();
                loading = false;
            }


        }.execute();

    }


    /**
     * 加载全部书籍
     *
     * @param pageIndex
     * @param showProgress
     */
    private void loadAllBooks(int pageIndex, boolean showProgress) {
        if (loading) {
            return;
        }
        loading = true;
        // The third argument is true only when page 1 is requested.
        PagedBookListTask task = new PagedBookListTask(this, pageIndex, pageIndex == 1) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                handleResult((List<ReadingProgress>) result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("正在加载数据...");
                }
            }

            protected void handleResult(List<ReadingProgress> readingProgresses) throws Exception {
                super.onSuccess(readingProgresses);
                if (readingProgresses == null || readingProgresses.size() == 0) {
                    return;
                }
                // As in loadCategoryBooks, pageIndex is taken from the task's own page number.
                UserCloudBookShelfActivity.this.pageIndex = getPage();
                if (getPage() == 1) {
                    finishedIds = getImportedBooks();
                    adapter.clearItems();
                }
                for (ReadingProgress item : readingProgresses) {
                    adapter.addItem(item, null, itemStateListener);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                if (showProgress) {
                    closeProgressDialog();
                }

                // Redrawing in onFinally refreshes the list even when the page was empty or the
                // task failed.
                adapter.notifyDataSetChanged();
                bookListView.setBottomRefreshComplete();
                bookListView.setTopRefreshComplete();
                loading = false;
            }


        };
        task.execute();

    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_cloud_book_shelf;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.destory();
        }

        // The PagedBookListTask cache and finishedIds are both static, so they are cleared here or
        // they would outlive the activity.
        PagedBookListTask.clearCache();
        if(finishedIds!=null) {
            finishedIds.clear();
        }

        if (taskWatcher != null) {
            TaskService.removeWatcher(taskWatcher);
        }
    }

    @Override
    public void executeMessage(Message message) {
        super.executeMessage(message);
        handleMessage(message);
    }

    private void handleMessage(Message message) {
        // what 1 comes from DownloadWatcher with a task id in obj and also shows a toast and
        // reloads the shelf; what 2 comes from downloadBook with a book id. In both cases obj's
        // string is added to finishedIds.
        if (message.what == 1) {
            ToastUtil.show(this, "下载完成,已放入书架!");
            BookShelfFragment.sendReloadEvent();
        }
        finishedIds.put(message.obj.toString(), "");
        adapter.notifyDataSetChanged();
    }

    /**
     * The Message goes through the inherited sendMessage and is delivered back through
     * executeMessage to handleMessage.
     */
    private void postMessage(String bookId, int what) {
        Message msg = new Message();
        msg.obj = bookId;
        msg.what = what;
        this.sendMessage(msg);
    }

    private void downloadBook(Context context, final Book book) {
        new SaveBooksTask2(context, book) {
            @Override
            protected void onSuccess(Boolean res) throws Exception {
                onDownloaded(res);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在下载连载书籍");
            }

            protected void onDownloaded(Boolean res) throws Exception {
                super.onSuccess(res);
                if (res != null && res) {
                    BookShelfFragment.sendReloadEvent();
                    // Posting what 2 marks the book in finishedIds so its row is redrawn.
                    postMessage(book.getBookID(), 2);
                    ToastUtil.show(getContext(), "下载连载书籍完成");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(getContext(), "下载连载书籍失败");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * 开始下载
     *
     * @param book
     */
    private void startDownload(Book book) {
        // One watcher is reused for every queued download started from this activity.
        if (taskWatcher == null) {
            taskWatcher = new DownloadWatcher(this);
        }
        BookDownloadTask.enqueueDownload(this, taskWatcher, book);
    }

    /**
     * Holds the activity only weakly, so queued downloads do not keep it alive; isDisabled reports
     * true once the activity is collected or destroyed.
     */
    private static class DownloadWatcher implements TaskBase {

        WeakReference<UserCloudBookShelfActivity> activityRef = null;

        /**
         * Filled in onCreated and handed to the task service through getTaskIdList.
         */
        List<String> taskIds = new ArrayList<String>();

        public DownloadWatcher(UserCloudBookShelfActivity activity) {
            this.activityRef = new WeakReference<UserCloudBookShelfActivity>(activity);
        }

        @Override
        public void onProgressUpdate(String taskId, Task.Progress progress) {

        }

        @Override
        public void onCreated(final Task task) {
            if (task != null) {
                taskIds.add(task.getId());
            }
            // The task name is passed as the UITask's data, and postRunOnUi shows the queued toast
            // on the UI thread.
            UITask uiTask = new UITask(SupperApplication.getInstance(), task.getName()) {
                @Override
                public void run() {
                    String name = (String) this.getData();
                    ToastUtil.show(SupperApplication.getInstance(), name + "已加入到下载队列!");
                }
            };
            SupperApplication.getInstance().postRunOnUi(uiTask);
        }

        @Override
        public List<String> getTaskIdList() {
            return taskIds;
        }

        @Override
        public void onStatusChanged(String taskId, Task task, Task.Status oldStatus, Task.Status newStatus) {

        }

        @Override
        public void onCanceled(String taskId) {

        }

        @Override
        public void onSuccess(String taskId, Object obj) {
            // The result is cast to Book, and completion is reported by posting what 1 with the
            // task id.
            notifyDownloadDone(taskId, (Book) obj);
        }

        public void notifyDownloadDone(String taskId, Book book) {
            // If the activity has been collected, the completion is dropped.
            if (activityRef != null && activityRef.get() != null) {
                UserCloudBookShelfActivity activity = activityRef.get();
                activity.postMessage(taskId, 1);
            }
        }

        @Override
        public void onError(String taskId, Throwable t) {

        }

        @Override
        public TaskType getTaskType() {
            return TaskType.download;
        }

        @Override
        public boolean isDisabled() {

            if (activityRef == null || activityRef.get() == null) {
                return true;
            }

            return activityRef.get().isSelfDestoryed();
        }

        @Override
        public int getType() {
            return 2;
        }

    }

    /**
     * The page is always yun_shu_jia_fen_lei, and the "id" parameter is added only for a non-empty
     * id. From onCreate, this records action "view" with the page_self name as the target.
     */
    private StatRecord buildPageEvent(ActionType type, String action, String Id) {
        StatRecord event = StatRecord.getNewInstance();
        event.setPage(PageName.yun_shu_jia_fen_lei.name());
        if (StringUtil.isNotEmpty(Id)) {
            event.addParamForPage("id", Id);
        }
        event.setAction(type.name());
        event.setTarget(action);
        return event;
    }
}
