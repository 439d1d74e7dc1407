/*
 * Offers two choices, each reachable through a background view and an image. A tap maps to hobby
 * id 1 or 2, which is submitted with BookHobbySelectAddTask before the screen opens the main
 * screen or just finishes with RESULT_OK. A tap on any other registered view skips the submit and
 * navigates at once. The from_loc extra, read in onCreate, decides whether books are saved and
 * whether the main screen is opened. isSubmitting keeps a second submit from starting while a task
 * is running.
 */
package com.pelverix.activity;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.notch.NotchHelper;

import commonutil.JsonUtil;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.TimeStamp;
import com.pelverix.model.TimeStampCache;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookHobbySelectAddTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.pelverix.widget.TripleBackGroundView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

/**
 * 新的偏好选择
 */
public class PreferenceChoiceActivityNew extends SupperActivity implements View.OnClickListener
{

    @InjectView(R.id.act_pcn_man_iv)
    AppCompatImageView manImageView;

    @InjectView(R.id.act_pcn_woman_iv)
    AppCompatImageView womanImageView;

    /**
     * Looked up with findViewById in onCreate rather than injected, like femaleView and
     * contentFrame.
     */
    TripleBackGroundView maleView;

    TripleBackGroundView femaleView;

    FrameLayout contentFrame;

    /**
     * Cancelled in onDestroy if it is still running.
     */
    AnimatorSet selectAnimator;

    private volatile String fromLocation = "";

    boolean isSubmitting = false;

    /**
     * Stores the caller's URI as from_loc, which onCreate reads back.
     */
    public static Intent createIntent(Context context, EventScope from) {
        Intent intent = new Intent(context, PreferenceChoiceActivityNew.class);
        intent.putExtra("from_loc", from.getUri());
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failed cast or lookup here is caught below and recorded as a page stat, leaving
            // the remaining setup undone.
            maleView = (TripleBackGroundView) findViewById(R.id.male);
            femaleView = (TripleBackGroundView) findViewById(R.id.female);
            contentFrame = (FrameLayout) findViewById(R.id.contentView);
            TimeStampCache.getInstance().put(PageName.pian_hao_xuan_zhe, TimeStamp.getNewInstance());
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_进入"));
            StatUploader.addToDB2(buildStatEvent(ActionType.view, PageName.page_self.name(), null));
            NotchHelper.enableNotchDisplay(this);
            setDisableSwipe();
            fromLocation = getIntent().getStringExtra("from_loc");
            maleView.setOnClickListener(this);
            femaleView.setOnClickListener(this);
            manImageView.setOnClickListener(this);
            womanImageView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onCreate()_出错,msg=" + e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_退出"));
        // Separate try blocks, so a failure while cancelling the animator does not stop the
        // progress dialog from being closed.
        try {
            if (selectAnimator != null) {
                if (selectAnimator.isRunning()) {
                    selectAnimator.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onDestroy()_出错_A,msg=" + e.getMessage()));
        }
        try {
            closeProgressDialog();
        } catch (Exception e) {

            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onDestroy()_出错_B,msg=" + e.getMessage()));
        }
    }

    private void finishWithResult() {
       setResult(RESULT_OK);
       finish();
    }

    @Override
    public void onClick(View v) {


        // Stays -1 when the clicked view belongs to neither pair.
        int hobbyId=-1;

        if(v==maleView||v==manImageView){
            hobbyId=1;
        }
        else if(v==femaleView||v==womanImageView){
            hobbyId=2;
        }

        SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onClick(),hobbyId="+hobbyId));

        try{
            if (hobbyId>-1) {
                submitHobbySelect(hobbyId);
            } else {
                // With no hobby id nothing is submitted, and the screen navigates away at once.
                navigateAfterSelect("onClick()");
            }
            // Recorded after either branch, with the id as it stands.
            addSelectStat(hobbyId);
        }catch (Exception e){
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onClick()_出错,msg="+e.getMessage()));
        }

    }



    /**
     * Id 1 is recorded as "我是男生" and any other id as "我是女生", under target 偏好_item.
     */
    private void addSelectStat(int hobbyId) {

        try{
            Map<String, String> params = new HashMap<>();
            params.put("Preference", hobbyId == 1 ? "我是男生" : "我是女生");
            StatUploader.addToDB2(buildStatEvent(ActionType.click, "偏好_item", params));
        }catch (Exception e){
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_processAddStatistic()_出错,msg="+e.getMessage()));
        }


    }

    private void submitHobbySelect(final int hobbyId) {
        if (isSubmitting)
            return;
        isSubmitting = true;
        // Checked in onFinally; navigation happens only while it holds true.
        final AtomicBoolean shouldNavigate = new AtomicBoolean(true);
        try {

            BookHobbySelectAddTask task = new BookHobbySelectAddTask(this, hobbyId) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    handleSuccess((Boolean) o);
                }
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                }

                // After the parent's onSuccess, sends the id as a WHAT_AC event and an explicit
                // HOBBY_TAG_ID_CHANGED broadcast to the widget provider; failures here are only
                // printed.
                protected void handleSuccess(Boolean result) throws Exception {
                    super.onSuccess(result);
                    try {
                        AppEvent appEvent = new AppEvent(EventScope.any, SettingService.WHAT_AC);
                        appEvent.setData(hobbyId);
                        PreferenceChoiceActivityNew.this.sendEvent(appEvent);
                        final Intent intent = new Intent("com.pelverix.HOBBY_TAG_ID_CHANGED");
                        DroidUtil.sendExplicitBroadcast(PreferenceChoiceActivityNew.this, intent, MyAppWidgetProviderNew.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    // Closes the dialog, navigates when allowed, then clears isSubmitting so
                    // another submit can start.
                    PreferenceChoiceActivityNew.this.closeProgressDialog();
                    if (shouldNavigate.get()) {
                        navigateAfterSelect("processHobbySelect()");
                    }
                    isSubmitting = false;
                }
            };
            EventScope mainScope = new EventScope(LoginActivityNew.class.getName());
            EventScope guideScope = new EventScope(GuideActivity.class.getName());
            // Books are saved only when the screen was opened from the LoginActivityNew or
            // GuideActivity scope, compared ignoring case.
            task.setSaveBooks(mainScope.getUri().equalsIgnoreCase(fromLocation) || guideScope.getUri().equalsIgnoreCase(fromLocation));
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_processHobbySelect()_任务出错,msg="+e.getMessage()));
        }
    }

    /**
     * src only labels the error stat. Opens MainActivity on tab 1 with is_from_hobby_choice when
     * the app type is 9 or from_loc is the GuideActivity scope, then finishes with RESULT_OK. A
     * failure before that point skips the finish and is recorded with src.
     */
    private void navigateAfterSelect(String src) {
        EventScope guideScope = new EventScope(GuideActivity.class.getName());
        try {
            if (SettingService.getAppType() == 9) {
                Intent intent = MainActivity.createIntentForTab(PreferenceChoiceActivityNew.this, 1);
                intent.putExtra("is_from_hobby_choice", true);
                startActivity(intent);
            } else {
                if (guideScope.getUri().equalsIgnoreCase(fromLocation)) {
                    Intent intent = MainActivity.createIntentForTab(PreferenceChoiceActivityNew.this, 1);
                    intent.putExtra("is_from_hobby_choice", true);
                    startActivity(intent);
                }
            }
            finishWithResult();
        }catch (Exception e){
            e.printStackTrace();
            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onProcessSuccess()_出错,from="+src+",msg="+e.getMessage()));
        }
    }

    /**
     * Builds a record for this page with the given target and action name. Params, when given,
     * become Gson JSON and are left unset if serialization fails.
     */
    private StatRecord buildStatEvent(ActionType actionType, String target, Object params) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.pian_hao_xuan_zhe.name());
        statRecord.setTarget(target);
        statRecord.setAction(actionType.name());
        if (params != null) {
            try {
                String body = JsonUtil.getGson().toJson(params);
                statRecord.setActionParams(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statRecord;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is logged, not auto-repeats; the key is always passed on
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            SupperApplication.addPageStat(PageName.pian_hao_xuan_zhe.name(), AppConfig2.STAT("偏好选择_onKeyDown()_手动点击了返回键"));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_preference_choice_new;
    }
}
