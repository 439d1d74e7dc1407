/*
 * Lists previously logged-in accounts from LoginedUserLoadTask and passes the chosen one to the
 * login screen. The list loads once in onCreate behind a progress dialog. The action bar back and
 * the hardware back key both open MainActivity and finish this screen, so neither returns to the
 * previous screen.
 */
package com.pelverix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.LogInHistoryAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.LoginedUserLoadTask;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 登录历史
 */
public class LogInHistoryActivity extends SupperActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.act_login_history_listView)
    private ListView historyList;
    /**
     * Holds one UserInfo2 per row; created in onCreate and destroyed in onDestroy.
     */
    private LogInHistoryAdapter adapter;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("登录历史");
    }

    @Override
    protected void onGoBack() {
        // Back from the action bar goes to the main screen instead of the previous one.
        startActivity(MainActivity.createIntent((Context) this));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new LogInHistoryAdapter(this);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(this);
        loadLoggedInUsers();
    }

    private void loadLoggedInUsers() {
        LoginedUserLoadTask loginedUserLoadTask = new LoginedUserLoadTask(this) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                LogInHistoryActivity.this.showProgressDialog("");
            }

            @Override
            protected void onSuccess(List<UserInfo2> userInfos) throws Exception {
                handleUsers(userInfos);
            }

            protected void handleUsers(List<UserInfo2> userInfos) throws Exception {
                super.onSuccess(userInfos);
                // An empty or missing result leaves the list blank, with no message.
                if (userInfos == null || userInfos.size() == 0) {
                    return;
                }
                for (UserInfo2 userInfo : userInfos) {
                    adapter.addItem(userInfo, null);
                }
                // One redraw after all rows are added.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                LogInHistoryActivity.this.closeProgressDialog();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Prints the stack trace after the base handling. The dialog is closed in
                // onFinally.
                e.printStackTrace();
            }
        };
        loginedUserLoadTask.execute();
    }


    @Override
    protected int getContentView() {
        return R.layout.act_login_history;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled this way; repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            startActivity(MainActivity.createIntent((Context) this));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each item's data is the UserInfo2 added in handleUsers. The chosen account goes to the
        // login screen and this screen closes.
        UserInfo2 userInfo = adapter.getItem(position).getData();
        startActivity(LoginActivityNew.createHistoryLoginIntent(this, userInfo));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Releases the adapter after the base teardown.
            adapter.destory();
        }
    }

}
