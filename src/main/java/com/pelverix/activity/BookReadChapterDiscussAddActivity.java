/*
 * Compose screen for posting a topic on one chapter. onCreate focuses the text field and schedules
 * message 1, which executeMessage turns into showing the soft keyboard 500 ms later. onResume
 * shows a login prompt when the stored user is missing or temporary. The action bar's post item
 * leads through onActionBarClick to submitComment, which validates the text, blocks duplicate
 * submits with the submitting flag and runs SavePreferenceTask. On success it returns RESULT_OK to
 * the caller and finishes; a CancelException opens a real-name dialog instead.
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
import android.widget.TextView;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.SavePreferenceTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 阅读界面,发表章节点评页
 */
public class BookReadChapterDiscussAddActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_chapter_discuss_add_et_content)
    EditText contentEditText;

    @InjectView(R.id.act_chapter_discuss_add_go_login)
    View goLoginView;

    /**
     * Set just before the save task starts and cleared in its onFinally, so repeated taps while a
     * request is in flight are ignored.
     */
    private volatile boolean submitting = false;

    /**
     * The chapterId and chapterTitle extras are read later by onActionBarCreate and submitComment.
     */
    public static Intent createIntent(Context context, String chapterId, String chapterTitle) {
        Intent intent = new Intent(context, BookReadChapterDiscussAddActivity.class);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("chapterTitle", chapterTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the two calls stay paired over this
        // screen's lifetime.
        ThemeManager.getInstance().register(getGlobalView());
        ActionBarConfig actionBarConfig = getActionBarMenu();
        applyNightTheme(actionBarConfig);
        goLoginView.setOnClickListener(this);

        // In touch mode, requestFocus succeeds only for views that are focusable in touch mode, so
        // both flags are set before requesting focus.
        contentEditText.setFocusable(true);
        contentEditText.setFocusableInTouchMode(true);
        contentEditText.requestFocus();
        contentEditText.findFocus();
        // message 1 shows the soft keyboard
        sendEmptyMessageDelayed(1, 500L);
    }

    private void applyNightTheme(ActionBarConfig actionBarConfig) {
        // Same night-mode recoloring as the list screen, posted to run after onCreate; exceptions
        // are swallowed, and Lollipop or later is also required for the status bar color.
        if (ReaderStyle.isNightMode()) {
            if (actionBarConfig == null)
                return;
            getGlobalView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int topColor = getResources().getColor(R.color.col_353C46);
                        int bgColor = getResources().getColor(R.color.col_101418);
                        actionBarConfig.getViewGroup().setBackgroundColor(bgColor);
                        actionBarConfig.getIconView().setColorFilter(topColor);
                        actionBarConfig.getTitleView().setTextColor(topColor);
                        ((TextView) actionBarConfig.getItems().get(0).getView()).setTextColor(topColor);
                        actionBarConfig.getBorderView().setBackgroundColor(bgColor);

                        if (DroidUtil.isAtLeastLollipop()) {
                            setBackgroundRes(actionBarConfig.getLeftLayout(), R.drawable.back_ripple_xdf_night);
                            getWindow().setStatusBarColor(bgColor);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void updateLoginView() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // A missing user and a temporary user are treated alike: both see the login prompt.
        if (userInfo2 == null || userInfo2.isTempUser()) {
            goLoginView.setVisibility(View.VISIBLE);
        } else {
            goLoginView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecking on every resume hides the prompt after the user returns from a successful
        // login.
        updateLoginView();
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        // Message 1 is the delayed keyboard request sent from onCreate; other messages go only to
        // the superclass.
        if (msg.what == 1) {
            KeyBoardManager.getInstance(this).showSoftInput(contentEditText);
        }
    }

    @Override
    public void onClick(View v) {
        // Any view routed to this listener opens the login screen; goLoginView is registered for
        // it in onCreate.
        Intent intent = LoginActivityNew.createLoginIntent(this);
        startActivity(intent);
    }


    @Override
    protected ActionBarConfig onActionBarCreate() {
        String chapterTitle = getIntent().getStringExtra("chapterTitle");
        ActionBarConfig readerActionBarConfig = new ActionBarConfig(chapterTitle);
        List<ActionBarConfig.ActionBarItem> actionBarItems = new ArrayList<ActionBarConfig.ActionBarItem>();
        // This item is read by applyNightTheme as items index 0.
        ActionBarConfig.ActionBarItem toTxt = new ActionBarConfig.ActionBarItem(createMenuTextView("发表", 16, this));
        toTxt.setClickable(true);
        actionBarItems.add(toTxt);
        readerActionBarConfig.setItems(actionBarItems);
        return readerActionBarConfig;
    }

    @Override
    protected void onGoBack() {
        super.onGoBack();
        // The keyboard is hidden after the superclass back handling, using the edit field's window
        // token.
        KeyBoardManager.getInstance(this).hideSoftInputFromWindow(contentEditText.getWindowToken());
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        String content = contentEditText.getText().toString();
        submitComment(content);
    }

    private void submitComment(String comment) {
        // Empty text and text that is short once trimmed are rejected separately; for example, "
        // abc  " passes the empty check but trims to 3 characters, fewer than 5, so it is refused.
        // The untrimmed text is what gets submitted.
        if (StringUtil.isEmpty(comment)) {
            ToastUtil.show(this, "请输入评论内容！");
            return;
        }
        if (comment.trim().length() < 5) {
            ToastUtil.show(this, "点评字数太少，请再多写点吧！");
            return;
        }
        // Validation runs before the in-flight check, so the toasts still appear during a pending
        // submit.
        if (submitting)
            return;
        submitting = true;
        String chapterId = getIntent().getStringExtra("chapterId");
        showProgressDialog("正在提交...", ReaderStyle.isNightMode());
        new SavePreferenceTask(this, chapterId, comment) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                // The result is cast to Boolean; a null result skips onSubmitResult, so the screen
                // stays open without a toast.
                Boolean aBoolean = (Boolean) result;
                super.onSuccess(aBoolean);
                if (aBoolean == null)
                    return;
                onSubmitResult(aBoolean);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A CancelException opens the real-name dialog and bypasses the default exception
                // handling; onFinally still closes the dialog and clears submitting.
                if (e instanceof CancelException) {
                    showRealNameDialog("发布评论");
                    return;
                }
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                closeProgressDialog();
                submitting = false;
            }
        }.execute();
    }

    private void onSubmitResult(boolean result) {
        // On success the RESULT_OK sent back makes the list screen reload page 1 for request code
        // 1; on failure the text is kept so the user can retry.
        if (result) {
            KeyBoardManager.getInstance(this).hideSoftInputFromWindow(contentEditText.getWindowToken());
            ToastUtil.show(this, "评论成功!", 1);
            contentEditText.setText("");
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtil.show(this, "评论失败,请稍后再试!");
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_chapter_discuss_add;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().unregister(getGlobalView());
    }
}
