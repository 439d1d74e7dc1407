/*
 * Shows the user's uploads in two tabs, uploaded and waiting, and hands a book count back to the
 * caller when it closes. The count arrives as the bookNum extra, can be changed through
 * setBookNum, and is returned as upload_num from finish. The statement link and the statement
 * popup appear only when the im_is_opened feature flag is on. On start the popup is also skipped
 * when a preference marks it as already displayed.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.adapter.UserUploadAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.FeatureFlags;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.SkinColors;
import com.pelverix.widget.ViewPagerIndicator;

import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

public class UserUploadActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_user_upload_indicator)
    ViewPagerIndicator indicator;

    @InjectView(R.id.act_user_upload_viewPager)
    ViewPager viewPager;

    @InjectView(R.id.act_user_upload_back)
    ImageView backButton;

    @InjectView(R.id.act_upload_statement_tv)
    TextView statementView;

    /**
     * Defaults to 0 when the launching intent has no bookNum extra; whatever value it holds at
     * finish is what the caller receives.
     */
    private int bookNum;

    public void setBookNum(int bookNum) {
        this.bookNum = bookNum;
    }

    public int getBookNum() {
        return this.bookNum;
    }

    public static Intent newIntent(Context ct, int bookNum) {
        Intent intent = new Intent(ct, UserUploadActivity.class);
        intent.putExtra("bookNum", bookNum);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton.setOnClickListener(this);
        statementView.setOnClickListener(this);
        statementView.setVisibility(FeatureFlags.im_is_opened() ? View.VISIBLE : View.GONE);
        bookNum = getIntent().getIntExtra("bookNum", 0);
        initTabs();
        if (DroidUtil.isAtLeastLollipop()) {
            setBackClickRipple(backButton);
        }
        // Posted to the root view so the popup check runs after onCreate returns. The popup needs
        // both the flag on and the preference not yet marking it as shown for this class name.
        mGlobalView.post(new Runnable() {
            @Override
            public void run() {
                if (!AppPreferences.isDisplayStatementPop(UserUploadActivity.class.getName()) && FeatureFlags.im_is_opened())
                    BookFriendRecommendListActivity.showStatementPopup(UserUploadActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            KeyBoardManager.getInstance(this).hideSoftInputFromView(v);
            this.finish();
        } else if (v == statementView) {
            BookFriendRecommendListActivity.showStatementPopup(this);
        }
    }

    private void initTabs() {

        int textColor = SkinColors.getActionBarTitleColor();
        // Same RGB as the title color at alpha 180 of 255, about 71% opaque, for unselected tab
        // text; the selected text and the indicator use the full color.
        int normalColor = Color.argb(180, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        List<String> titleList = Arrays.asList("已上传", "待上传");
        viewPager.setAdapter(new UserUploadAdapter(getSupportFragmentManager()));
        indicator.setTabTitles(titleList);
        indicator.setViewPager(viewPager, 0);
        indicator.setIndicatorColor(textColor);
        indicator.setTextNormalColor(normalColor);
        indicator.setTextHighlightColor(textColor);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_upload;
    }

    @Override
    public void finish() {
        // Because finish is overridden, every finish call, from the back button or elsewhere,
        // carries upload_num. Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("upload_num", bookNum);
        this.setResult(1, intent);
        super.finish();
    }
}
