/*
 * Lists the books waiting to be uploaded, lets the user select some, filter them by title and
 * start their uploads, and shows the progress, failure and completion of running upload tasks. The
 * list is loaded by a background task the first time the page becomes visible, into an adapter
 * that onViewCreated creates and seeds with rows for uploads already running. Each row's
 * UploadOptions keeps selection in its loading flag, allowed only when its retryable flag is set,
 * and updateSelectedSize recomputes the selected byte total after each change. Search copies the
 * adapter's items into searchItems and shows a filtered subset; cancel rebuilds the adapter from
 * that copy. Task callbacks arrive through TaskWatcher and are wrapped in UITask objects passed to
 * postRunOnUi before they touch the adapter.
 */
package com.pelverix.fragment;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.exception.TimeoutException;

import app.ui.holder.UploadOptions;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseFragment;
import com.core.sdk.core.UITask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.core.sdk.task.TaskWatcher;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.R;
import com.pelverix.adapter.UserUploadListAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadUserWaitUploadBookListNew;
import com.pelverix.task.UploadBookTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.ActivityHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.inject.InjectView;

/**
 * 我的上传 Fragment,展示所有需要上传的图书
 */
public class UserUploadWaitFragment extends SuperFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, TaskWatcher<Object>
{

    /**
     * Parent layout that receives the empty-state view when no books are left.
     */
    @InjectView(R.id.act_user_wait_upload_root_layout)
    LinearLayout rootLayout;

    @InjectView(R.id.act_user_wait_upload_list_view)
    ListView listView;

    /**底部(一键上传)根布局**/
    @InjectView(R.id.act_user_wait_upload_describe_up_layout)
    LinearLayout uploadLayout;

    /**已选大小**/
    @InjectView(R.id.act_user_wait_upload_describe_up)
    TextView selectedSizeText;

    /**一件上传后的M**/
    @InjectView(R.id.act_user_wait_upload_describe_up_tv)
    TextView selectedSizeLabel;

    /**
     * Search entry bar; tapping it swaps in bottomSearchLayout and takes the snapshot that
     * searches filter.
     */
    @InjectView(R.id.act_user_wait_upload_top_search)
    LinearLayout topSearchLayout;

    /**底部搜索框根布局**/
    @InjectView(R.id.act_user_wait_upload_bottom_search)
    LinearLayout bottomSearchLayout;

    /**搜索按钮**/
    @InjectView(R.id.act_user_wait_upload_search_iv)
    ImageView searchButton;

    /**搜索输入框**/
    @InjectView(R.id.act_user_wait_upload_search_edi)
    EditText editText;

    /**搜索取消按钮**/
    @InjectView(R.id.act_user_wait_upload_search_cancel)
    ImageView searchCancelButton;

    /**书籍总数量**/
    @InjectView(R.id.tv_book_num)
    TextView bookNumText;

    /**全选或取消按钮**/
    @InjectView(R.id.act_upload_all_select)
    private TextView selectAllText;

    /**
     * Created in onViewCreated and shared by loading, selection, search and every task callback.
     */
    private UserUploadListAdapter adapter;

    /**标记数据是否加载完成**/
    private boolean dataLoaded = false;

    /**
     * Book total set after loading; onSuccess brings it back in line with the adapter count after
     * each finished upload.
     */
    private int bookCount = 0;

    /**
     * Snapshot of the adapter's items taken when search opens; searches filter it, cancel restores
     * it, and excludeBook removes finished uploads, returning null once it is empty.
     */
    private ArrayList<AdapterItem<ListItem, UploadOptions>> searchItems = new ArrayList<AdapterItem<ListItem, UploadOptions>>();

    /**
     * IDs of tasks reported to onCreated, returned to TaskService through getTaskIdList.
     */
    List<String> taskIdList = new ArrayList<String>();

    @Override protected int getContentView()
    {
        return R.layout.act_user_wait_upload;
    }

    /**
     * Loads the list only while the page is visible, the adapter is empty and no load has finished
     * yet; on hide it closes the keyboard, after null checks for views that may not be injected
     * yet.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            // A populated adapter means data is already present, so only the select-all label is
            // shown again and nothing reloads.
            if (adapter != null && adapter.getCount() > 0)
            {
                selectAllText.setVisibility(View.VISIBLE);
                return;
            }
            // dataLoaded is set in the task's onFinally, so after any finished load this branch
            // never loads again.
            if (!dataLoaded)
            {
                loadBookList(true);
            }
        } else
        {
            if(null == selectAllText || null == editText) return;
            KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(editText);
        }
    }

    /**
     * Runs LoadUserWaitUploadBookListNew with overrides that fill the adapter and refresh the
     * bottom bar; showLoading decides whether a progress dialog wraps the load.
     */
    private void loadBookList(final boolean showLoading)
    {
        LoadUserWaitUploadBookListNew task = new LoadUserWaitUploadBookListNew(getActivity())
        {

            @Override protected void onSuccess(List<Book> o) throws Exception
            {
                applyBooks(o);
            }

            @Override protected void onPreExecute() throws Exception
            {
                super.onPreExecute();
                if (showLoading)
                    UserUploadWaitFragment.this.showProgressDialog("正在加载...");
            }

            // A null or empty result shows the empty-state view and hides select-all; otherwise
            // each book is added with FLAG_SMALL and the result of isSmallBook.
            protected void applyBooks(List<Book> books) throws Exception
            {
                super.onSuccess(books);
                bookNumText.setVisibility(View.VISIBLE);
                if (books == null || books.size() == 0)
                {
                    bookNumText.setText("暂无可上传书籍");
                    selectAllText.setVisibility(View.GONE);
                    UserUploadWaitFragment.this.setEmptyContent(R.drawable.without_icon_user_cloud_bf, "", "没有可上传的书籍哦", false);
                    UserUploadWaitFragment.this.addEmptyView(rootLayout);
                    return;
                }
                selectAllText.setVisibility(View.VISIBLE);
                // Counts every returned book, including ones skipped below because the adapter
                // already holds them.
                bookCount = books.size();
                bookNumText.setText(String.format(Locale.getDefault(), "共%d本", bookCount));
                for (int i = 0; i < books.size(); i++)
                {
                    Book book = books.get(i);
                    // Skips books already in the adapter, such as rows seeded in onViewCreated
                    // from running uploads, so no book is listed twice.
                    if (adapter.containsId(book.getBookID()))
                        continue;
                    int bookSize = book.getBookSize();
                    boolean isSmall = isSmallBook(bookSize);
                    UploadOptions options = new UploadOptions(UploadOptions.FLAG_SMALL,false,isSmall);
                    // Only the last book of the returned list gets setVisible(false); if that book
                    // is skipped as already present, no row receives it.
                    if(i == books.size()-1)
                        options.setVisible(false);
                    adapter.addItem(book,options);
                }
            }

            // Marks the data loaded and closes the dialog, then shows the bottom upload bar only
            // when the adapter has rows.
            @Override protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                dataLoaded = true;
                if (showLoading)
                    UserUploadWaitFragment.this.closeProgressDialog();
                if (adapter == null)
                    return;
                adapter.notifyDataSetChanged();
                if(adapter.getCount() <= 0)
                    uploadLayout.setVisibility(View.GONE);
                else
                    uploadLayout.setVisibility(View.VISIBLE);
            }
        };
        task.setFragment_cls_name(this.getClass().getName()).execute();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        editText.setOnEditorActionListener(this);
        selectAllText.setOnClickListener(this);
        topSearchLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        searchCancelButton.setOnClickListener(this);
        uploadLayout.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        adapter = new UserUploadListAdapter(getActivity(), 1);
        listView.setAdapter(adapter);
        // 注册上传任务
        TaskService.addWatcher(this, this);
        // Rows for uploads already running are added with FLAG_MEDIUM, the mode the upload button
        // and onCreated give uploading rows; tasks whose extra info is not a Book are ignored.
        ConcurrentHashMap<String, Task> map = TaskService.getPollTaskMap(TaskType.upload);
        if (map == null || map.size() <= 0)
            return;
        Collection<Task> values = map.values();
        for (Task task : values)
        {
            Object obj = task.getExtraInfo();
            if (obj instanceof Book)
            {// 本身就是上传中 状态为可点击状态
                UploadOptions options = new UploadOptions(UploadOptions.FLAG_MEDIUM,false,true);
                adapter.addItem((Book)obj, options);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override public int getType()
    {
        return 2;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onDestroyView(){
        super.onDestroyView();
        if(null != adapter){
            adapter.destory();
        }
        TaskService.removeWatcher(this);
    }

    /**
     * Dispatches by comparing the clicked view with each injected view.
     */
    @Override public void onClick(View v)
    {
        if (v == uploadLayout)
        {
            /** 一键上传  **/
            if (null == adapter || adapter.getCount() <= 0)
                return;
            // Only rows that are both selected and retryable are uploaded; each switches to
            // FLAG_MEDIUM before its task is queued, so the redraw shows them as uploading.
            List<Book> checklist = new ArrayList<Book>();
            for (AdapterItem<ListItem, UploadOptions> item : adapter.getItems())
            {
                if(item.getState().getLoading()&&item.getState().getRetryable()) {
                    item.getState().setMode(UploadOptions.FLAG_MEDIUM);
                    checklist.add((Book) item.getData());
                }
            }
            if(checklist.size() <= 0){
                ToastUtil.show(getActivity(), "请至少选择一本上传的书籍!");
                return;
            }
            adapter.notifyDataSetChanged();

            // One enqueueUpload call per book, with this fragment as the first argument; rows keep
            // their selection flag after queuing.
            for (int i = 0; i < checklist.size(); i++)
                UploadBookTask.enqueueUpload(this, null, checklist.get(i));
            selectAllText.setText("全选");
            ActivityHelper.reportEventWithKeyValue("Cloud_Uploading", "上传按钮点击");
        } else if (v == selectAllText)
        {
            /** 点击全选按钮  **/
            String flag_state = selectAllText.getText().toString();
            List<AdapterItem<ListItem, UploadOptions>> items = adapter.getItems();
            if (items == null || items.size() == 0)
                return;
            for (AdapterItem<ListItem, UploadOptions> adapterItem : items)
            {
                if (!adapterItem.getState().getRetryable())
                    continue;
                if (flag_state.equals("全选"))
                    adapterItem.getState().setLoading(true);
                else
                    adapterItem.getState().setLoading(false);
            }
            adapter.notifyDataSetChanged();
            if (flag_state.equals("全选"))
                selectAllText.setText("取消");
            else
                selectAllText.setText("全选");
            updateSelectedSize();
        } else if (v == topSearchLayout)
        {
            ActivityHelper.reportEventWithKeyValue("Cloud_Uploading", "待上传的搜索");
            if(!dataLoaded){
                ToastUtil.show(getActivity(),"请稍等,正在处理数据...");
                return;
            }
            if(adapter == null || adapter.getCount() <= 0){
                ToastUtil.show(getActivity(),"暂无上传数据");
                return;
            }
            topSearchLayout.setVisibility(View.GONE);
            bottomSearchLayout.setVisibility(View.VISIBLE);
            editText.setFocusable(true);
            editText.requestFocus();
            KeyBoardManager.getInstance(getActivity()).showSoftInput(editText);
            // Clears the previous snapshot before replacing it with the adapter's current item
            // list.
            if (searchItems != null)
                searchItems.clear();
            searchItems = adapter.getItems();
        } else if (v == searchCancelButton)
        {
            // Resets the search bar and selection display, then rebuilds the adapter from the
            // snapshot: rows in FLAG_MEDIUM keep their state, all others are deselected and set
            // back to FLAG_SMALL.
            editText.setText("");
            KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(editText);
            topSearchLayout.setVisibility(View.VISIBLE);
            bottomSearchLayout.setVisibility(View.GONE);
            selectAllText.setText("全选");
            selectedSizeText.setText("(0M)");
            selectedSizeText.setTextColor(getColorValue(R.color.col_919191));
            selectedSizeLabel.setTextColor(getColorValue(R.color.col_919191));
            // The count comes from the snapshot, e.g. 12 saved rows give "共12本" even if the
            // filtered list showed fewer.
            bookNumText.setText(String.format("共%d本", searchItems.size()));
            adapter.clearItems();
            if(null == searchItems) return;
            for (AdapterItem<ListItem, UploadOptions> item : searchItems)
            {
                // 上传状态保持不变
                if (item.getState().getMode() == UploadOptions.FLAG_MEDIUM)
                {
                    adapter.addItem(item);
                    continue;
                }
                // 上传状态设置为默认
                item.getState().setLoading(false);
                item.getState().setMode(UploadOptions.FLAG_SMALL);
                adapter.addItem(item);
            }
            adapter.notifyDataSetChanged();
        } else if (v == searchButton)
        {
            // An empty keyword only shows a toast; nothing is filtered.
            String keyword = editText.getText().toString();
            if (StringUtil.isEmpty(keyword))
            {
                ToastUtil.show(getActivity(), "请输入搜索关键字");
                return;
            }
            searchBooks(keyword);
        }

    }

    private int getColorValue(int resid)
    {
        return getResources().getColor(resid);
    }

    /**
     * Keeps snapshot rows whose title contains the trimmed keyword, case-sensitively through
     * String.contains; e.g. " War " becomes "War" and matches "Civil War" but not "war stories".
     * With no match the list stays unchanged and a toast is shown.
     */
    private void searchBooks(String keyword)
    {
        if (searchItems == null || searchItems.size() == 0)
            return;
        ArrayList<AdapterItem<ListItem, UploadOptions>> etBooks = new ArrayList<AdapterItem<ListItem, UploadOptions>>();
        for (AdapterItem<ListItem, UploadOptions> items : searchItems)
        {
            Book book = (Book)items.getData();
            // Rows without book data never match.
            if (book == null)
                continue;
            if (book.getBookTitle().contains(keyword.trim()))
            {
                etBooks.add(items);
            }
        }
        if (etBooks.size() == 0)
        {
            ToastUtil.show(getActivity(), "暂无相关数据");
            return;
        }

        KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(editText);
        bookNumText.setText(String.format("共%d本", etBooks.size()));
        selectAllText.setText("全选");
        selectedSizeText.setText("(0M)");
        selectedSizeText.setTextColor(getColorValue(R.color.col_919191));
        selectedSizeLabel.setTextColor(getColorValue(R.color.col_919191));

        // Deselection covers the whole snapshot, including rows the filter hides, while rows in
        // FLAG_MEDIUM keep their mode and selection.
        for (AdapterItem<ListItem, UploadOptions> items : searchItems)
        {
            // 上传状态满足条件不需要改变
            if (items.getState().getMode() == UploadOptions.FLAG_MEDIUM)
            {
                continue;
            }
            // 上传状态设置为默认
            items.getState().setLoading(false);
            items.getState().setMode(UploadOptions.FLAG_SMALL);
        }
        // The adapter is emptied and refilled with only the matches, so later selection and size
        // totals see just those rows.
        adapter.clearItems();
        for (AdapterItem item : etBooks)
        {
            adapter.addItem(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Click positions count header rows; with one header, position 3 maps to adapter index 2.
        int headerViewsCount = listView.getHeaderViewsCount();
        if (position < headerViewsCount)
            return;
        int pos = position - headerViewsCount;
        // Rows that are not retryable ignore taps.
        boolean bok = adapter.getItem(pos).getState().getRetryable();
        if (!bok)
            return;
        // Selection is toggled through setLoading and read back through getLoading, the same
        // pairing used by select-all and upload.
        if (adapter.getItem(pos).getState().getLoading())
        {
            adapter.getItem(pos).getState().setLoading(false);
        } else
        {
            adapter.getItem(pos).getState().setLoading(true);
        }
        adapter.notifyDataSetChanged();
        // After a toggle the keyboard closes, and the size total and select-all label are
        // recomputed from the adapter rows.
        KeyBoardManager.getInstance(getActivity()).hideSoftInputFromView(editText);
        updateSelectedSize();
        updateSelectAllLabel();
    }

    /**
     * Counts selected rows whatever their retryable flag; one selected row is enough for the label
     * to read "取消".
     */
    private void updateSelectAllLabel()
    {
        List<AdapterItem<ListItem, UploadOptions>> items = adapter.getItems();
        int selectNum = 0;
        for (AdapterItem<ListItem, UploadOptions> item : items)
        {
            if (item.getState().getLoading())
            {
                selectNum++;
            }
        }
        if (selectNum > 0)
        {
            selectAllText.setText("取消");
        } else
        {
            selectAllText.setText("全选");
        }
    }

    /**
     * The IME search action acts like tapping the search button; true is returned for every
     * action.
     */
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            searchButton.performClick();
            return true;
        }
        return true;
    }

    /**
     * The task ID is used as the book ID, both for removing the book from the snapshot and for
     * finding its row.
     */
    @Override
    public void onSuccess(String taskID, Object data)
    {
        postRunOnUi(new UITask(SupperApplication.getInstance(), taskID)
        {
            @Override public void run()
            {
                String taskID = (String) getData();
                // 刷新搜索组列表
                searchItems = excludeBook(taskID);
                AdapterItem<ListItem, UploadOptions> item = adapter.getItemById(taskID);
                if (item == null)
                    return;
                Book book = (Book)item.getData();
                ToastUtil.show(UserUploadWaitFragment.this.getActivity(), book.getBookTitle() + "上传成功");
                adapter.delItem(item);
                adapter.notifyDataSetChanged();
                updateSelectedSize();
                int count = adapter.getCount();
                // diff is bookCount minus the rows left, and bookCount becomes the row count: 5
                // and 4 give diff 1 and bookCount 4, and the event to UserUploadListFragment's
                // location with WHAT_UPPER_Y carries 1.
                int diff = bookCount - count;
                bookCount = bookCount - diff;
                AppEvent evt = new AppEvent(BaseFragment.findLocation(UserUploadListFragment.class), SettingService.WHAT_UPPER_Y);
                evt.setData(diff);
                UserUploadWaitFragment.this.sendEvent(evt);

                // With no rows left, an empty snapshot means no books remain, so the empty state
                // is shown; otherwise only the filtered view ran out, and the cancel click
                // restores the full list from the snapshot.
                if (count <= 0)
                {
                    if (searchItems == null || searchItems.size() <= 0)
                    {
                        bookNumText.setText("暂无可上传书籍");
                        selectAllText.setVisibility(View.GONE);
                        UserUploadWaitFragment.this.setEmptyContent(R.drawable.without_icon_user_cloud_bf, "", "没有可上传的书籍哦", false);
                        UserUploadWaitFragment.this.addEmptyView(rootLayout);
                    } else
                    {
                        searchCancelButton.performClick();
                    }
                } else
                {
                    bookNumText.setText(String.format(Locale.getDefault(), "共%d本", count));
                }
            }
        });
    }

    /**
     * 屏蔽上传成功书籍
     */
    private ArrayList<AdapterItem<ListItem, UploadOptions>> excludeBook(String bookid)
    {
        // A null or empty snapshot gives null, which onSuccess stores back into searchItems.
        if (searchItems == null || searchItems.size() == 0)
            return null;
        // Keyed by book ID in a HashMap, so rows sharing an ID collapse to one and the returned
        // list follows the map's order, not the snapshot's.
        Map<String, AdapterItem<ListItem, UploadOptions>> map = new HashMap<String, AdapterItem<ListItem, UploadOptions>>();
        for (AdapterItem<ListItem, UploadOptions> item : searchItems)
        {
            Book book = (Book)item.getData();
            map.put(book.getBookID(), item);
        }
        if (map.containsKey(bookid))
        {
            map.remove(bookid);
        }
        return new ArrayList<AdapterItem<ListItem, UploadOptions>>(map.values());
    }

    /**
     * The task ID goes into a Bundle that the UI runnable reads back; the error itself is captured
     * through the final parameter.
     */
    @Override public void onError(String taskID, final Throwable error)
    {
        Bundle extra = new Bundle();
        extra.putString("taskId", taskID);
        postRunOnUi(new UITask(SupperApplication.getInstance(),extra)
        {
            @Override public void run()
            {
                String taskId = getExtra().getString("taskId");
                UploadOptions state = adapter.getStateById(taskId);
                if (state == null)
                    return;
                // The failed row gets FLAG_SMALL and FLAG_LARGE combined by bitwise OR, is
                // deselected, and its code, which onProgressUpdate fills with the scale, goes back
                // to 0.
                state.setMode(UploadOptions.FLAG_SMALL | UploadOptions.FLAG_LARGE);
                state.setLoading(false);
                state.setCode(0);
                String message = error.getMessage();
                // The error message is set only when the failure message contains
                // TimeoutException's class name; other failures leave it as it was.
                if(message != null && message.contains(TimeoutException.class.getName())){
                    state.setErrorMessage("上传失败，该书籍内容涉嫌违规！");
                }
                adapter.notifyDataSetChanged();
                updateSelectedSize();
            }
        });
    }

    /**
     * Task ID and progress scale are copied into a Bundle before posting; the runnable stores the
     * scale as the row's code and redraws.
     */
    @Override public void onProgressUpdate(String taskID, Task.Progress progress)
    {
        Bundle extra = new Bundle();
        extra.putString("taskId", taskID);
        extra.putInt("scale", progress.getScale());
        postRunOnUi(new UITask(SupperApplication.getInstance(),extra)
        {
            @Override public void run()
            {
                String taskId = getExtra().getString("taskId");
                int scale = getExtra().getInt("scale");
                UploadOptions state = adapter.getStateById(taskId);
                if (state == null)
                    return;
                state.setCode(scale);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes the cancelled task's row; unlike onSuccess it leaves bookCount, the count label and
     * the search snapshot unchanged.
     */
    @Override public void onCanceled(String taskID)
    {
        postRunOnUi(new UITask(SupperApplication.getInstance(), taskID)
        {
            @Override public void run()
            {
                String extra = (String) getData();
                AdapterItem<ListItem, UploadOptions> item = adapter.getItemById(extra);
                if (item == null)
                    return;
                adapter.delItem(item);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Records the new task's ID in taskIdList, then switches the matching row, if any, to
     * FLAG_MEDIUM.
     */
    @Override public void onCreated(final Task task)
    {
        if (task != null)
            taskIdList.add(task.getId());
        postRunOnUi(new UITask(SupperApplication.getInstance(), task.getId())
        {
            @Override public void run()
            {
                String dt = (String)getData();
                UploadOptions state = adapter.getStateById(dt);
                if (state == null)
                    return;
                state.setMode(UploadOptions.FLAG_MEDIUM);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override public void onStatusChanged(String taskID, Task task, Task.Status oldStatus, Task.Status newStatus)
    {

    }

    /**
     * 视图是否已释放
     */
    @Override public boolean isDisabled()
    {
        // Returns the viewDestroyed flag inherited from the base fragment.
        return viewDestroyed;
    }

    /**
     * 返回监听的任务类型
     */
    @Override public TaskType getTaskType()
    {
        return TaskType.upload;
    }

    /**
     * 获取回调的任务id集合
     */
    @Override public List<String> getTaskIdList()
    {
        // Returns the same list onCreated appends to, not a copy.
        return taskIdList;
    }

    /**
     * 更新选中大小
     */
    private void updateSelectedSize()
    {
        // Also makes the bottom bar visible whenever it was hidden, even when nothing is selected.
        if (adapter == null)
            return;
        if (uploadLayout.getVisibility() == View.GONE)
        {
            uploadLayout.setVisibility(View.VISIBLE);
        }
        // Sums the byte sizes of rows that are both retryable and selected, as an int, across the
        // adapter's current rows only.
        int totalNum = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (adapter.getItem(i).getState().getRetryable() && adapter.getItem(i).getState().getLoading())
            {
                totalNum = totalNum + ((Book)adapter.getItem(i).getData()).getBookSize();
            }
        }
        selectedSizeText.setText(String.format("(%s)", formatSize(totalNum)));
        // A zero total uses col_919191 for both size texts; any other total uses col_529bff.
        if (totalNum == 0)
        {
            selectedSizeText.setTextColor(getColorValue(R.color.col_919191));
            selectedSizeLabel.setTextColor(getColorValue(R.color.col_919191));
        } else
        {
            selectedSizeText.setTextColor(getColorValue(R.color.col_529bff));
            selectedSizeLabel.setTextColor(getColorValue(R.color.col_529bff));
        }
    }

    /**
     * 文件大小格式化
     */
    private String formatSize(long fileLength)
    {
        // Bytes are divided by 1048576 to two decimals, rounding up; above 1 the result is shown
        // in MB, otherwise in KB from a division by 1024. E.g. 1500000 gives 1.44 and "1.44MB",
        // 1048576 gives 1.0 so "1024.0KB", 524288 gives "512.0KB", and 0 gives "0.0KB".
        String strSize = "";
        BigDecimal actualSize = new BigDecimal(fileLength);
        BigDecimal div = new BigDecimal(1024 * 1024);
        float sizeMB = actualSize.divide(div, 2, BigDecimal.ROUND_UP).floatValue();
        if (sizeMB > 1)
        {
            strSize = sizeMB + "MB";
        } else
        {
            BigDecimal div2 = new BigDecimal(1024);
            float sizeKB = actualSize.divide(div2, 2, BigDecimal.ROUND_UP).floatValue();
            strSize = sizeKB + "KB";
        }
        return strSize;
    }

    /**
     * 判断是否是小于50M的书籍
     */
    private boolean isSmallBook(long bookSize)
    {
        // Rounds the size in MB up to two decimals before comparing with 50, so 52428800 bytes
        // (50.00) and 52428799 bytes (rounded up to 50.00) both count as not small, while 52400000
        // bytes (49.98) counts as small.
        BigDecimal actualSize = new BigDecimal(bookSize);
        BigDecimal div = new BigDecimal(1024 * 1024);
        float sizeMB = actualSize.divide(div, 2, BigDecimal.ROUND_UP).floatValue();
        return !(sizeMB >= 50);
    }
}
