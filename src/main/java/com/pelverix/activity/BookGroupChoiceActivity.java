/*
 * Lets the user pick which book group is the default storage directory, and create new groups.
 * onCreate records the current default id from AppPreferences and starts GroupLoadTask, whose
 * result rebuilds the adapter with one ToggleStateHolder per group. Tapping a row writes the new
 * default to AppPreferences at once, and finishes the screen when it differs from the id captured
 * at start. The action-bar button opens a name dialog whose OK button runs CreateBookGroupTask and
 * then reloads the list. Every exit, including back, goes through finishWithResult, which always
 * returns RESULT_OK.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.ToggleStateHolder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.adapter.BookGroupChoiceAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookGroup;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.GroupLoadTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.AppPreferences;
import app.dialog.ShieldBackDialog;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 更换书籍分组页面
 */
public class BookGroupChoiceActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    @InjectView(R.id.act_choice_book_group_middle_lv)
    ListView listView;

    BookGroupChoiceAdapter adapter;

    private View dialogView;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, BookGroupChoiceActivity.class);
    }

    private AlertDialog dialog;

    private EditText editContent;

    private View okButton, cancelButton;

    /**
     * Read once in onCreate and never changed afterwards, neither by taps nor by the fallback in
     * loadGroups, so it stays the baseline that onItemClick compares against and that is returned
     * as old_default_gid.
     */
    private int defaultGroupId = 0;

    /**
     * Both stay null until a row is tapped; finishWithResult then leaves out their extras.
     * newDefaultGroup is the copy made by cloneSlef of the tapped group.
     */
    private volatile BookGroup currentGroup = null;

    private volatile BookGroup newDefaultGroup = null;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // A single clickable add icon; onActionBarClick opens the new-group dialog for it.
        ActionBarConfig actionBar = new ActionBarConfig("更改存储目录");
        ActionBarConfig.ActionBarItem item = new ActionBarConfig.ActionBarItem(
                SupperActivity.createMenuIconSmall(this, R.drawable.ic_add_cross));
        item.setClickable(true);
        List<ActionBarConfig.ActionBarItem> list = new ArrayList<ActionBarConfig
                .ActionBarItem>();
        list.add(item);
        actionBar.setItems(list);
        return actionBar;
    }

    @Override
    public void onActionBarClick(View view) {
        showGroupNameDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.adapter = new BookGroupChoiceAdapter(this);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(this);

        defaultGroupId = AppPreferences.getDefaultBookGroupId();

        loadGroups();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ArrayList<AdapterItem<BookGroup, ToggleStateHolder>> items = adapter.getItems();
        // Guards taps that arrive before the load task has filled the adapter.
        if (items == null || items.size() == 0) {
            return;
        }

        this.currentGroup = this.adapter.getItem(position).getData();
        newDefaultGroup = this.currentGroup.cloneSlef();

        // Saved before the loop, so re-reading gives the id just chosen, and the loop marks only
        // the tapped row as both enabled and expanded while clearing every other row.
        AppPreferences.setDefaultBookGroupId(newDefaultGroup.getGroupId());
        int currentDefaultBookGroupId = AppPreferences.getDefaultBookGroupId();
        for (AdapterItem<BookGroup, ToggleStateHolder> item : items) {
            ToggleStateHolder holder = item.getState();

            holder.setEnabled(item.getData().getGroupId() == this.currentGroup.getGroupId());
            holder.setExpanded(currentDefaultBookGroupId == item.getData().getGroupId());
        }
        adapter.notifyDataSetChanged();

        // Example: opened with default 3, tapping group 5 finishes with the result, while tapping
        // group 3 only refreshes the rows and stays open.
        if (newDefaultGroup.getGroupId() != defaultGroupId) {
            finishWithResult();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == okButton) {
            String text = editContent.getText().toString().trim();
            // A blank or whitespace-only name shows a toast and keeps the dialog open.
            if (StringUtil.isEmpty(text)) {
                ToastUtil.show(this, "请输入目录名称");
                return;
            }
            BookGroup bookGroup = new BookGroup(text);
            // The dialog closes before the task starts, so a failed create leaves no dialog
            // behind.
            dismissInputDialog();
            new CreateBookGroupTask(this, bookGroup, 1, null) {

                @Override
                protected void onSuccess(Object o) throws Exception {
                    onGroupCreated((BookGroup) o);
                }

                protected void onGroupCreated(BookGroup group) throws Exception {
                    // Reloading makes the new group appear in the list, and the shelf is told to
                    // refresh as well.
                    BookGroupChoiceActivity.this.loadGroups();
                    BookGroupChoiceActivity.this.sendBookShelfRefresh();
                }

            }.execute();

        } else if(v==cancelButton){
            dismissInputDialog();
        }
    }

    private void dismissInputDialog(){
        // Both the field and the dialog are created lazily in showGroupNameDialog, hence the null
        // checks.
        if (editContent != null) {
            KeyBoardManager.getInstance(this).hideSoftInputFromWindow(editContent.getWindowToken());
        }
        if(dialog!=null){
            dialog.dismiss();
        }
    }

    private void loadGroups(){
        new GroupLoadTask(BookGroupChoiceActivity.this) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                showGroups((List<BookGroup>) o);
            }

            protected void showGroups(List<BookGroup> groups) throws Exception {
                // The base task handler gets the list first, before the adapter is rebuilt.
                super.onSuccess(groups);
                BookGroupChoiceActivity.this.adapter.clearItems();
                if (groups != null && groups.size() > 0) {
                    // Re-read from preferences, shadowing the field, so that a choice made earlier
                    // on this screen is reflected.
                    int defaultGroupId = AppPreferences.getDefaultBookGroupId();

                    int index = -1, lastSelectIndex = -1;
                    for (BookGroup group : groups) {
                        index++;
                        ToggleStateHolder holder = new ToggleStateHolder();
                        // Every row starts collapsed, and only the row matching the stored default
                        // is enabled.
                        holder.setExpanded(false);
                        holder.setEnabled(defaultGroupId == group.getGroupId());
                        BookGroupChoiceActivity.this.adapter.addItem(group, holder);

                        if (defaultGroupId == group.getGroupId()) {
                            lastSelectIndex = index;
                        }
                    }

                    // the stored default group no longer exists: fall back to the first one
                    if(lastSelectIndex==-1){
                        ToggleStateHolder holder = BookGroupChoiceActivity.this.adapter
                                .getItem(0).getState();
                        holder.setExpanded(true);
                        holder.setEnabled(true);
                        // This stores 0, not the first group's id. Example: ids [1,4,7] with a
                        // stored 9 mark row 0 and save 0.
                        AppPreferences.setDefaultBookGroupId(0);
                        lastSelectIndex=0;
                    }

                    // Scrolls to the default row; ids [1,4,7] with a stored 4 select index 1.
                    listView.setSelection(lastSelectIndex);
                }
                BookGroupChoiceActivity.this.adapter.notifyDataSetChanged();
            }

        }.execute();
    }

    private void showGroupNameDialog() {

        // The view and the dialog are built once and reused, and the text is cleared on each open.
        initInflater();
        if (dialogView == null) {
            dialogView = inflater.inflate(R.layout.dialog_book_group_choice, null);
            editContent = (EditText) dialogView.findViewById(R.id.dialog_book_group_choice_edit_content);
            cancelButton = dialogView.findViewById(R.id.dialog_book_group_choice_cancel);
            okButton = dialogView.findViewById(R.id.dialog_book_group_choice_ok);

            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);

        }
        if (dialog == null) {
            dialog = ShieldBackDialog.create(BookGroupChoiceActivity.this);
        }

        editContent.setText("");

        dialog.setView(inflater.inflate(R.layout.dialog_book_group_choice,
                null));
        dialog.show();

        Window window = dialog.getWindow();
        // Replacing the content after show makes the cached dialogView, whose buttons carry this
        // listener, the view the window displays.
        window.setContentView(dialogView);
    }

    @Override
    protected void onGoBack() {
        finishWithResult();
    }

    private void finishWithResult(){
        // The result carries cur_group, old_default_gid and new_default_group; the two group
        // extras are present only after a tap.
        Intent intent = new Intent();
        if(currentGroup!=null){
            intent.putExtra("cur_group",currentGroup);
        }
        intent.putExtra("old_default_gid",defaultGroupId);
        if(newDefaultGroup!=null){
            intent.putExtra("new_default_group",newDefaultGroup);
        }
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.act_choice_book_group;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event acts, so a held key does not repeat. Returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
