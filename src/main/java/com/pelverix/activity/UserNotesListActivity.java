/*
 * Lists the user's books that have notes, with a header showing the total note count, and opens
 * the detail screen for a tapped book. The screen first runs an upload sync, and whether that
 * succeeds or fails its onFinally starts loading the per-book summaries into the adapter. A
 * WHAT_NOTES_CHANGED event, sent by UserNotesDetailListActivity after a delete, repeats the sync
 * and reload. A cancelled sync closes the screen.
 */
package com.pelverix.activity;

import com.pelverix.util.ToastUtil;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.pelverix.R;
import com.pelverix.adapter.UserNotesListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.service.SettingService;
import com.pelverix.task.UserNotesLoadAllBookTask;
import com.pelverix.task.UserNotesUploadTask;

import java.util.Map;

import roboguice.inject.InjectView;

public class UserNotesListActivity extends SupperActivity
        implements AdapterView.OnItemClickListener {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, UserNotesListActivity.class);
        return intent;
    }

    @InjectView(R.id.act_user_notes_list)
    ListView notesListView;

    @InjectView(R.id.act_user_notes_root_layout)
    LinearLayout rootLayout;

    private UserNotesListAdapter adapter;
    /**
     * Created from the header layout in initHeaderView, which onCreate must call before loadNotes
     * can set its text.
     */
    TextView bookCountView;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig ret = new ActionBarConfig("我的笔记");
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHeaderView();
        adapter = new UserNotesListAdapter(this);
        notesListView.setAdapter(adapter);
        notesListView.setOnItemClickListener(this);
        syncNotes();
    }

    private void initHeaderView() {
        // Added as a list header, so positions in onItemClick are offset by the header count.
        View headView = LayoutInflater.from(this).inflate(R.layout.header_user_cloud_bf_layout, null);
        this.bookCountView = (TextView) headView.findViewById(R.id.tv_book_num);
        notesListView.addHeaderView(headView);
    }

    private void syncNotes() {
        UserNotesUploadTask task = new UserNotesUploadTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onSyncDone((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在同步笔记...");
            }

            protected void onSyncDone(Boolean rs) throws Exception {
                super.onSuccess(rs);
                ToastUtil.show(getContext(), "自动同步任务已完成!");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof OperationCanceledException) {
                    finish();
                    return;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // Loads whatever is stored locally, whether the sync succeeded or failed.
                loadNotes();
            }
        };
        task.execute();
    }

    private void loadNotes() {
        UserNotesLoadAllBookTask task = new UserNotesLoadAllBookTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onNotesMapLoaded((Map<String, PageInfoPositionRecordDao.PageInfoSummary>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {

                super.onPreExecute();
                showProgressDialog("正在加载笔记...");
            }

            protected void onNotesMapLoaded(Map<String, PageInfoPositionRecordDao.PageInfoSummary> pageInfoSummaryMap) throws Exception {
                super.onSuccess(pageInfoSummaryMap);
                adapter.clearItems();
                int i = 0;
                int totalNotes = 0;
                if (pageInfoSummaryMap == null || pageInfoSummaryMap.size() == 0) {
                    setEmptyViewContent(R.drawable.without_icon_read_note, "暂无笔记", "阅读时,选中文字写下你的感悟吧", false);
                    showEmptyView(rootLayout);
                } else {
                    // Hides the divider on the last summary only and adds up the note counts. For
                    // three books with 2, 5 and 1 notes, the third row has no divider and the
                    // header reads a total of 8.
                    for(PageInfoPositionRecordDao.PageInfoSummary pageInfoSummary : pageInfoSummaryMap.values()) {
                        if(i == pageInfoSummaryMap.size()-1){
                            pageInfoSummary.setShowDivider(false);
                        }
                        adapter.addItem(pageInfoSummary, null);
                        i++;
                        totalNotes += pageInfoSummary.getNoteCount();
                    }
                }
                // Set in both branches, so an empty map shows a total of 0 next to the empty view.
                bookCountView.setText(String.format("共%d条笔记", totalNotes));
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        int what = event.getWhat();
        // Any notes change triggers a full resync, which then reloads the list.
        if (what == SettingService.WHAT_NOTES_CHANGED) {
            syncNotes();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destory();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are ignored. Other positions are shifted by the header count: with one
        // header, position 3 maps to adapter item 2.
        int headerCount = notesListView.getHeaderViewsCount();
        if (position < headerCount) {
            return;
        }
        PageInfoPositionRecordDao.PageInfoSummary item = adapter.getItem(position - headerCount).getData();
        if (item == null) {
            return;
        }
        startActivity(UserNotesDetailListActivity.createIntent(this, item));
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_notes;
    }

}
