/*
 * Lets the user search the cloud bookshelf by keyword and act on each result. The search button or
 * the keyboard's search action runs searchBooks. searchBooks checks the keyword, hides the start
 * layout and the keyboard, and runs CloudBookShelfTask, whose results fill the adapter or show an
 * empty view. A tap opens book details. A long press asks for confirmation and then deletes the
 * record, removes the row and sends a WHAT_UPPER_V event so the category screen reloads. Per-row
 * state changes start downloads along one of two paths. Their completions come back as Messages
 * that add keys to UserCloudBookShelfActivity.finishedIds, a static map shared with that activity
 * and cleared in onDestroy.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.UserCloudBookShelfAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.ReadingProgress;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.CloudBookShelfTask;
import com.pelverix.task.ReadRecordCheckTask;
import com.pelverix.task.SaveBooksTask2;
import com.pelverix.task.BookDownloadTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.DroidUtil;
import dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class UserCloudBookShelfSearchActivity extends SupperActivity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,TextView.OnEditorActionListener {

    @InjectView(R.id.iv_user_cloud_bf_back)
    ImageView backButton;

    @InjectView(R.id.edi_user_cloud_bf_key_word)
    EditText keyWordEdit;

    @InjectView(R.id.iv_user_cloud_bf_search)
    ImageView searchButton;

    @InjectView(R.id.list_user_cloud_bf_result)
    ListView resultList;

    @InjectView(R.id.iv_user_cloud_bf_delete_content)
    ImageView deleteButton;

    @InjectView(R.id.layout_reader_search_init_layout)
    LinearLayout initLayout;
    
    @InjectView(R.id.list_user_cloud_search_root_layout)    
    RelativeLayout rootLayout;

    /**
     * Each row holds a ReadingProgress. itemStateListener is attached to every row when it is
     * added.
     */
    UserCloudBookShelfAdapter adapter;

    public static Intent newIntent(Context context){
        return new Intent(context, UserCloudBookShelfSearchActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_cloud_bf_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        resultList.setOnItemClickListener(this);
        resultList.setOnItemLongClickListener(this);
        deleteButton.setOnClickListener(this);
        keyWordEdit.addTextChangedListener(textWatcher);
        keyWordEdit.setOnEditorActionListener(this);

        adapter=new UserCloudBookShelfAdapter(this);
        resultList.setAdapter(adapter);

        if(DroidUtil.isAtLeastLollipop()){//setBackClickRipple
            setBackClickRipple(backButton);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click is routed by comparing the view with the injected buttons, because one
        // listener serves all three.
        if(v==backButton){
            finish();
        }else if(v==deleteButton){
            keyWordEdit.setText("");
            deleteButton.setVisibility(View.GONE);
            // Clearing the text also hides the keyboard, and the delete button is hidden directly
            // rather than waiting for the TextWatcher.
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(keyWordEdit.getWindowToken(), 0);
        }else if(v==searchButton){
            searchBooks(true);
        }
    }

    private void searchBooks(boolean showProgressDialog) {
        String keyWord=keyWordEdit.getText().toString();
        // An empty keyword shows a toast and sends no request.
        if(StringUtil.isEmpty(keyWord)){
            ToastUtil.show(this,"请输入书名!");
            return;
        }
        initLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keyWordEdit.getWindowToken(), 0);
        loadSearchResults(keyWord,showProgressDialog);
    }

    private void loadSearchResults(String keyWord, final boolean showProgressDialog) {
        new CloudBookShelfTask(this,keyWord){
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The task result is cast unchecked to a list of ReadingProgress.
                showResults((List<ReadingProgress>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The dialog is shown and closed under the same flag, so open and close stay
                // paired.
                if(showProgressDialog) {
                    UserCloudBookShelfSearchActivity.this.showProgressDialog("正在搜索...");
                }
            }

            protected void showResults(List<ReadingProgress> readingProgresses) throws Exception {
                super.onSuccess(readingProgresses);
                // Old results are cleared before the check, so an empty search leaves the list
                // blank behind the empty view.
                adapter.clearItems();
                if(readingProgresses==null||readingProgresses.size()==0){
                    setEmptyViewContent(R.drawable.without_icon_all_search, "没有相关书籍", "试试修改搜索词",false);
                    showEmptyView(rootLayout);
                    resultList.setVisibility(View.GONE);
                    return;
                }
                // The shared finishedIds map is filled from getImported() only when it is null or
                // empty, so keys already added by downloads are kept.
                if(UserCloudBookShelfActivity.finishedIds==null||UserCloudBookShelfActivity.finishedIds.size()==0){
                    UserCloudBookShelfActivity.finishedIds=getImported();
                }
                removeEmptyView();
                resultList.setVisibility(View.VISIBLE);
                for(ReadingProgress rp:readingProgresses){
                    adapter.addItem(rp,null,itemStateListener);
                }

            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                adapter.notifyDataSetChanged();
                if(showProgressDialog) {
                    UserCloudBookShelfSearchActivity.this.closeProgressDialog();
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(position<0||position>adapter.getCount()) return;
        // The row's data can be null, as can its book; each null ends the tap without action.
        ReadingProgress rp=adapter.getItem(position).getData();
        if(rp==null){
            return;
        }
        Book book=rp.getBook();
        if(book==null){
            return;
        }
        startActivity(BookDetailsActivity.createIntent(this,book,getClass().getSimpleName()));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(position<0||position>adapter.getCount()) return false;
        ReadingProgress rp=adapter.getItem(position).getData();
        if(rp==null){
            return false;
        }
        Book book=rp.getBook();
        if(book==null){
            return false;
        }
        // A record with no book ID cannot be deleted, so the long press returns false and is not
        // consumed.
        if(StringUtil.isEmpty(book.getBookID())){
            return false;
        }
        // Returning true consumes the long press so no item click follows it.
        confirmDelete(book.getBookID(),position);
        return true;
    }

    private void confirmDelete(final String bookID,final int position){
        // bookID and position are final because the dialog callback captures them. The position is
        // the one at long-press time and is used after the async delete finishes.
        showConfirmDialog(this, "删除提示", "是否确认删除当前书籍?", null, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle bundle) {
                deleteBook(bookID,position);
            }

            @Override
            public void onCancel(Bundle bundle) {
            }
        });
    }

    private void deleteBook(String bookID,int position) {
        new ReadRecordCheckTask(this,bookID){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleResult((Boolean)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                UserCloudBookShelfSearchActivity.this.showProgressDialog("正在删除...");
            }

            protected void handleResult(Boolean ret) throws Exception {
                super.onSuccess(ret);
                // A null or false result leaves the row in place with no message.
                if(ret==null){
                    return;
                }
                if(ret){//删除成功
                    ToastUtil.show(getContext(),"删除成功!");
                    removeItem(position);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                UserCloudBookShelfSearchActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    private void removeItem(final int position) {
        // The row is removed by the index captured when it was long-pressed.
        adapter.delItem(position);
        adapter.notifyDataSetChanged();
        // The event is addressed to the category activity, whose executeEvent reloads its
        // categories on WHAT_UPPER_V.
        AppEvent event = new AppEvent(findLocation(UserCloudBookShelfCategoryActivity.class),
                SettingService.WHAT_UPPER_V);
        SupperApplication.getDefaultMessageSender().sendEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adapter!=null){
            adapter.destory();
        }
        if(downloadWatcher!=null){
            // Removing the watcher stops TaskService from reporting downloads to this activity
            // once it is gone.
            TaskService.removeWatcher(downloadWatcher);
        }
        // finishedIds is static, so it is cleared here to avoid carrying it past this screen.
        if(UserCloudBookShelfActivity.finishedIds!=null&&UserCloudBookShelfActivity.finishedIds.size()>0){
            UserCloudBookShelfActivity.finishedIds.clear();
        }
    }

    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The visibility checks mean the delete button is only changed when it has to flip,
            // shown for non-empty text and hidden for empty.
            if(StringUtil.isEmpty(keyWordEdit.getText().toString())){
                if(deleteButton.getVisibility()==View.VISIBLE){
                    deleteButton.setVisibility(View.GONE);
                }
            }else{
                if(deleteButton.getVisibility()==View.GONE){
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };


    private final OnItemStateChangeListener<ReadingProgress, Void> itemStateListener = new OnItemStateChangeListener<ReadingProgress, Void>() {

        @Override
        public void onStateChanged(AdapterItem<ReadingProgress, Void> adapterItem,
                                   View view, int... states) {
            ReadingProgress rp=adapterItem.getData();
            if(rp==null){
                return;
            }
            Book book=rp.getBook();
            if(book==null){
                return;
            }
            // A writestatus of 0 goes through the queued download with downloadWatcher. Any other
            // value uses the online download task.
            int writeStatus=book.getWritestatus();
            if(writeStatus==0){
                startWatchedDownload(book);
            }else{
                downloadOnlineBook(UserCloudBookShelfSearchActivity.this,book);
            }

        }


    };


    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        handleDownloadMessage(msg);
    }


    /**
     * Receives callbacks for queued downloads of type TaskType.download. It keeps the IDs of tasks
     * it created in taskIdList and hands them out through getTaskIdList.
     */
    private TaskBase<Book> downloadWatcher=new TaskBase<Book>() {

        List<String> taskIdList=new ArrayList<String>();

        @Override
        public boolean isDisabled() {
            // Reports itself disabled once the activity reports it has been destroyed.
            return isSelfDestoryed();
        }

        @Override
        public TaskType getTaskType() {
            return TaskType.download;
        }

        @Override
        public void onCreated(final Task task) {
            if(task!=null){
                // The task ID is recorded so getTaskIdList covers every task this watcher created.
                taskIdList.add(task.getId());
            }
            // The toast is posted to the UI thread with the task name as its data, because this
            // callback may not run there.
            postRunOnUi(new UITask(SupperApplication.getInstance(),task.getName()) {
                @Override
                public void run() {
                    String bookName=(String)getData();
                    ToastUtil.show(SupperApplication.getInstance(), bookName + "已加入到下载队列!");
                }
            });
        }

        @Override
        public void onError(String s, Throwable throwable) {

        }

        @Override
        public void onCanceled(String s) {

        }

        @Override
        public void onSuccess(String s, Book book) {
            onBookDownloaded(s,book);
        }


        public void onBookDownloaded(String taskId,Book book) {
            // A finished queued download goes to the UI handler as message what 1, keyed by task
            // ID.
            postMessage(taskId,1);
        }


        @Override
        public List<String> getTaskIdList() {
            return taskIdList;
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void onStatusChanged(String s, Task task, Task.Status oldStatus, Task.Status newStatus) {

        }


        @Override
        public void onProgressUpdate(String s, Task.Progress progress) {
        }
    };


    private void handleDownloadMessage(Message msg){
        // msg.obj is a task ID for what 1 and a book ID for what 2; both are stored in
        // finishedIds.
        String taskId=msg.obj.toString();
        // Only what 1 shows a toast and reloads the shelf. For what 2, downloadBook does both
        // later.
        if(msg.what==1){
            ToastUtil.show(this,"书籍下载完成,已放入书架");
            BookShelfFragment.sendReloadEvent();
        }
        // Adding the key and notifying lets the adapter redraw the row from the shared map.
        UserCloudBookShelfActivity.finishedIds.put(taskId,"");
        adapter.notifyDataSetChanged();
    }


    private void postMessage(String taskId,int what){
        // Messages go through sendMessage so handling happens in executeMessage.
        Message msg=new Message();
        msg.obj=taskId;
        msg.what=what;
        sendMessage(msg);
    }


    private void downloadBook(Book book){
        new SaveBooksTask2(this,book,false){
            @Override
            protected void onSuccess(Boolean o) throws Exception {
                handleResult(o);
            }

            // The toast and the shelf reload follow any successful save; the Boolean value is not
            // checked.
            protected void handleResult(Boolean ret) throws Exception {
                super.onSuccess(ret);
                ToastUtil.show(getContext(),"下载完成,已经放入书架");
                BookShelfFragment.sendReloadEvent();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        }.execute();
    }

    private void downloadOnlineBook(Context context,Book book){
        new DownloadOnlineFreeBookTask(context,book,"",""){
            @Override
            protected void onSuccess(Boolean o) throws Exception {
                handleResult(o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                UserCloudBookShelfSearchActivity.this.showProgressDialog("正在下载连载书籍");
            }

            protected void handleResult(Boolean ret) throws Exception {
                super.onSuccess(ret);
                // After the online fetch succeeds, what 2 is posted with the book ID, and the book
                // is then saved through SaveBooksTask2.
                postMessage(getBook().getBookID(),2);
                downloadBook(getBook());
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The base task handles the exception first, then a failure toast is shown.
                super.onException(e);
                ToastUtil.show(getContext(),"下载连载书籍失败");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                UserCloudBookShelfSearchActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    private void startWatchedDownload(Book book) {
        // The book is queued with downloadWatcher so its creation and completion callbacks reach
        // this activity.
        BookDownloadTask.enqueueDownload(this,downloadWatcher,book);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId==EditorInfo.IME_ACTION_SEARCH){
            // The search action goes through performClick so it takes the same path as the button.
            // Returning true consumes every editor action, the search action and all others.
            searchButton.performClick();
        }
        return true;
    }
}
