/*
 * Shows the user's weekly reading time, how many vouchers and beans it can be exchanged for, and
 * runs the exchange. onCreate wires the clicks and sets the button colors. It fills the header
 * (nickname, VIP tint, icon) from preferences, then loadWeekReadTimes fetches an ExchangeStatus
 * and renders the counts and the button state. Pressing the exchange button runs
 * ReadTimeExchangeCouponTask. When that returns a reward, a popup shows it and the status is
 * reloaded without a second progress dialog.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;

import app.download.CoverLoadTask;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.ExchangeStatus;
import com.pelverix.model.RewardBalance;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.task.GetUserWeekReadTimesTask;
import com.pelverix.task.ReadTimeExchangeCouponTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.TextHighlighter;

import roboguice.inject.InjectView;

public class ReadTimeExChangeActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_read_time_ex_back_iv)
    ImageView backButton;

    @InjectView(R.id.act_read_time_ex_user_icon)
    CircleImageView userIconView;

    @InjectView(R.id.act_read_time_ex_user_nick_name)
    TextView userNickNameView;

    @InjectView(R.id.act_read_time_ex_read_time_num)
    TextView readTimeNumView;

    @InjectView(R.id.act_read_time_ex_num)
    TextView exchangeNumView;

    @InjectView(R.id.act_read_time_ex_button)
    Button exchangeButton;

    @InjectView(R.id.act_read_time_ex_ed_num)
    TextView edNumView;

    @InjectView(R.id.act_read_time_ex_user_vip_icon)
    ImageView vipIconView;

    /**
     * Set once in initButtonColors and read each time the exchange button is rendered.
     */
    private int enabledButtonBgColor;
    private int enabledTextColor;
    private int disabledButtonBgColor;
    private int disabledTextColor;
    private int buttonCornerRadius;

    public static Intent createIntent(Context context){
        return new Intent(context,ReadTimeExChangeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        // Must run before loadWeekReadTimes, whose rendering reads these color fields.
        initButtonColors();
        applyStatusBarColor3();
        checkSelfValid();
        loadWeekReadTimes(true);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_read_time_exchange;
    }

    /**
     * The first load passes true. The reload after an exchange passes false, since the exchange
     * task shows its own progress dialog.
     */
    private void loadWeekReadTimes(final boolean showProgress){
        new GetUserWeekReadTimesTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                applyWeekReadTimes((ExchangeStatus) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    ReadTimeExChangeActivity.this.showProgressDialog("请稍后...");
                }
            }

            protected void applyWeekReadTimes(ExchangeStatus weekReadTimeResults) throws Exception{
                // The task's default success handling runs with the result before anything is
                // rendered.
                super.onSuccess(weekReadTimeResults);
                if(weekReadTimeResults==null){
                    return;
                }
                int readTimeNum = weekReadTimeResults.getReadTimes();
                // Integer division truncates to whole minutes, so 150 gives 2.
                int num = readTimeNum/60;

                int appendColor = Color.parseColor("#529bff");
                String readTimeStringNum = String.format("本周阅读时长 %d 分钟", num);
               
                readTimeNumView.setText("");
                // The text is cleared first because appendColoredText appends. The span runs from
                // just after the "长" character up to "分", covering only the number and the space
                // before it.
                appendColoredText(readTimeNumView, readTimeStringNum, appendColor,
                        readTimeStringNum.indexOf("长") + 1, readTimeStringNum.indexOf("分"));

                int couponNum = weekReadTimeResults.getCanExchangeCoupon();
                int numBean = weekReadTimeResults.getCanExchangeBean();
                String exchangeText = String.format("当前可兑换 %d 代金券" + " + %d" + " 金豆", couponNum , numBean);

                exchangeNumView.setText("");
                // The numbers are passed as the same decimal strings that String.format wrote into
                // exchangeText, and appendColor is used as the highlight color.
                String[] inserts = {couponNum + "", numBean + ""};
                exchangeNumView.setText(
                        TextHighlighter.highlightSequence(exchangeText, inserts, appendColor)
                );

                // Only a positive coupon count enables the button; beans alone do not.
                if (couponNum > 0) {
                    exchangeButton.setEnabled(true);
                    exchangeButton.setText("立即兑换");
                    exchangeButton.setTextColor(enabledTextColor);
                    exchangeButton.setBackgroundDrawable(
                            createRoundedDrawableColored(buttonCornerRadius, enabledButtonBgColor, 0, -1)
                    );
                } else {
                    exchangeButton.setEnabled(false);
                    exchangeButton.setTextColor(disabledTextColor);
                    exchangeButton.setBackgroundDrawable(
                            createRoundedDrawableColored(buttonCornerRadius, disabledButtonBgColor, 0, -1)
                    );

                    // The top-limit message takes priority. Otherwise the shortfall is rounded up
                    // to whole minutes, e.g. 150 / 60.0 = 2.5 gives 3.
                    String contentStr = weekReadTimeResults.isTopLimit() ? "本周兑换次数已达上限" : String.format("时长不足，还需阅读 %d 分钟", (int) Math.ceil(weekReadTimeResults.getNeedReadTimes() / 60d));

                    exchangeButton.setText(contentStr);
                }

                // Already-exchanged totals are shown whether or not the button is enabled.
                String str = String.format("本周已兑换 %d 代金券" + " + %d" + " 金豆", weekReadTimeResults.getHasExchangedCoupon() , weekReadTimeResults.getHasExchangedBean());

                edNumView.setText(str);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Closes the dialog only when this load opened it.
                if (showProgress) {
                    ReadTimeExChangeActivity.this.closeProgressDialog();
                }
            }
        }.execute();
    }

    private void initButtonColors() {
        buttonCornerRadius = DensityUtil.dip2px(this, 20);
        enabledButtonBgColor = Color.parseColor("#ffed75");
        enabledTextColor = Color.parseColor("#0d4798");
        disabledButtonBgColor = Color.parseColor("#e3e3e3");
        disabledTextColor = Color.parseColor("#999999");
    }

    private void appendColoredText(TextView textView, String content, int color, int startPosition, int endPosition) {
        SpannableString str = new SpannableString(content);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        // The span's end index is exclusive, so the character at endPosition stays uncolored.
        str.setSpan(span, startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(str);
    }

    private void checkSelfValid() {
        VipInfo vipInfo = AppPreferences.getVipInfo();
        long vipFreeTime = vipInfo != null ? vipInfo.getVipFreeTime() : 0;
        // The VIP icon is tinted in one color when vipFreeTime is positive and a gray otherwise,
        // even when no user is stored.
        if (vipFreeTime > 0) {
            vipIconView.setColorFilter(0xfff59739);
        } else {
            vipIconView.setColorFilter(0xffd1d1d1);
        }

        UserInfo userInfo = AppPreferences.getUserInfo();
        // With no stored user, the nickname and icon keep their layout defaults.
        if (userInfo == null) {
            return;
        }
        String nickName = userInfo.isTempUser() ? "临时用户" : userInfo.getNickName();
        userNickNameView.setText(nickName);

        String iconUrl = userInfo.getUserIconURL();
        // Only a non-blank URL goes through ApiClient.toMainUrl; null or blank values reach the
        // loader unchanged.
        if (iconUrl != null && iconUrl.trim().length() > 0) {
            iconUrl = ApiClient.toMainUrl(iconUrl);
        }
        loadUserIcon(userInfo, iconUrl);
    }

    /**
     * Set in onPreExecute and cleared in onFinally. A call made while a load is running is dropped
     * rather than queued.
     */
    private boolean iconLoading = false;

    private void loadUserIcon(UserInfo userInfo, String iconUrl) {
        if (iconLoading) {
            return;
        }
        String saveFilePath = PathUtil.getUserIconPath(userInfo);
        new CoverLoadTask(this, iconUrl, saveFilePath) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                iconLoading = true;
            }

            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                userIconView.setImageBitmap(bitmap);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The current bitmap is cleared before the default icon resource is shown.
                userIconView.setImageBitmap(null);
                userIconView.setImageResource(R.drawable.ic_user_default);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                iconLoading = false;
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }else if(v == exchangeButton) {
            checkPhoneBinding();
            // The event is reported right after the task starts, without waiting for its result.
            ActivityHelper.reportEventByName("Reading_Time");
        }
    }

    private void checkPhoneBinding() {
        // Runs the exchange task, not a phone check. The progress dialog opened here is closed in
        // onFinally on every outcome.
        new ReadTimeExchangeCouponTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                applyExchangeResult((RewardBalance) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                ReadTimeExChangeActivity.this.showProgressDialog("正在处理...");
            }

            protected void applyExchangeResult(RewardBalance rewardBalance) throws Exception{
                super.onSuccess(rewardBalance);
                // A null result shows a failure toast and skips the reload.
                if (rewardBalance == null) {
                    ToastUtil.show(getContext(),"兑换失败!");
                    return;
                }
                ShareHelper.showReceiveRewardPopup(ReadTimeExChangeActivity.this,rewardBalance.getCoupon(),rewardBalance.getBean());
                // Reloads without a progress dialog so the counts and the button state reflect the
                // exchange.
                loadWeekReadTimes(false);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                ReadTimeExChangeActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    private void applyStatusBarColor3() {
        // Window.setStatusBarColor exists only from Lollipop on, so older versions keep the
        // default status bar.
        if (ActivityHelper.isAtLeastLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.col_529bff));
        }
    }

}
