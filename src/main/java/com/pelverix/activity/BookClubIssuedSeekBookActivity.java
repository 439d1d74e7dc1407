/*
 * Screen for posting a book request to the circle. The keyboard opens after a 500 ms delayed
 * message, and a login prompt shows for absent or temporary users, refreshed on each resume. The
 * action bar's publish item trims and checks the text, then runs a BookClubReplyTask under a
 * progress dialog. On success it sends event 101 scoped to BookClubSpecialActivity, hides the
 * keyboard and finishes.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.exception.CancelException;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.bookclub.BookClubReplyTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * @Description: 圈子发布"求书"
 */
public class BookClubIssuedSeekBookActivity extends SupperActivity implements View.OnClickListener {

    @Override
    protected int getContentView() {
        return R.layout.act_book_club_issue_seek;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BookClubIssuedSeekBookActivity.class);
        return intent;
    }

    @InjectView(R.id.act_bcicb_go_login)
    View loginView;

    @InjectView(R.id.act_bcicb_edit)
    EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginView.setOnClickListener(this);
        // Delays showing the keyboard until the layout is up. executeMessage handles what == 1.
        sendEmptyMessageDelayed(1, 500);
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {

        ActionBarConfig config = new ActionBarConfig("发布书荒互助");
        List<ActionBarConfig.ActionBarItem> actionBarItems = new ArrayList<ActionBarConfig.ActionBarItem>();

        // The only action bar item is made clickable so taps reach onActionBarClick.
        ActionBarConfig.ActionBarItem titleItem = new ActionBarConfig.ActionBarItem(this.createTitleText("发表", 16));
        titleItem.setClickable(true);
        actionBarItems.add(titleItem);

        config.setItems(actionBarItems);

        return config;
    }

    @Override
    protected void onGoBack() {
        super.onGoBack();
        // Hides the soft keyboard when leaving, using the edit box's window token.
        KeyBoardManager.getInstance(this).hideSoftInputFromWindow(contentEdit.getWindowToken());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so the prompt disappears after the user logs in on the login
        // screen.
        updateLoginView();
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if (msg.what == 1) {
            KeyBoardManager.getInstance(this).showSoftInput(contentEdit);
        }
    }

    private void updateLoginView() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // A missing user and a temporary user are both treated as logged out.
        if (userInfo2 == null || userInfo2.isTempUser()) {
            loginView.setVisibility(View.VISIBLE);
        } else {
            loginView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActionBarClick(View view) {
        String content = contentEdit.getText().toString().trim();
        // Whitespace-only text counts as empty after the trim, so nothing is sent.
        if (StringUtil.isEmpty(content)) {
            ToastUtil.show(this, "描述不能为空。");
            return;
        }
        new BookClubReplyTask(this, content) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // Passes on to onPostResult, which calls the task's own onSuccess before acting on
                // the result.
                onPostResult((Boolean) o);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }

            protected void onPostResult(Boolean b) throws Exception {
                super.onSuccess(b);
                if (b) {
                    // The event is scoped to BookClubSpecialActivity by class name so only that
                    // screen gets what == 101.
                    AppEvent appEvent = new AppEvent(new EventScope(BookClubSpecialActivity.class.getName()));
                    appEvent.setWhat(101);
                    BookClubIssuedSeekBookActivity.this.sendEvent(appEvent);
                    KeyBoardManager.getInstance(BookClubIssuedSeekBookActivity.this).hideSoftInputFromWindow(contentEdit.getWindowToken());
                    ToastUtil.show(BookClubIssuedSeekBookActivity.this, "发布成功.");
                    finish();
                } else {
                    ToastUtil.show(BookClubIssuedSeekBookActivity.this, "发布失败,稍后重试");
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("发布中...");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A CancelException opens the real-name dialog instead of showing an error toast.
                if(e instanceof CancelException){
                    showRealNameDialog("发布书荒");
                    return;
                }
                ToastUtil.show(BookClubIssuedSeekBookActivity.this, e.getMessage());
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // loginView is the only view given this listener, so any click opens login.
        startActivity(LoginActivityNew.createLoginIntent(this));
    }
}
