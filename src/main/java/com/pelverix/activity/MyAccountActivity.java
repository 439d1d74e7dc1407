/*
 * Shows the user's account: coin and voucher balances loaded by LoadUserBalanceTask on every
 * onResume, the VIP free time read from stored preferences, and an optional description from the
 * Umeng config. The action bar's single "账单" item opens the bill as a web page. The recharge
 * button opens R1Activity and the voucher row opens MyVouchersActivity. The exchange row first
 * runs CheckLoginHighTask and only then opens the exchange center. loadingFlag makes the progress
 * dialog appear on the first balance load only.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.api.ApiClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ScrollView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.ActionBarConfig.ActionBarItem;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.RewardBalance2;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipInfo;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.LoadUserBalanceTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.CryptoUtils;
import com.pelverix.util.DroidUtil;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MyAccountActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_user_account_gold_tv)
    TextView goldText;

    @InjectView(R.id.act_user_account_gold_btn)
    TextView goldButton;

    @InjectView(R.id.act_user_account_vouchers_tv)
    TextView vouchersText;

    @InjectView(R.id.act_user_account_vip_tv)
    TextView vipText;

    @InjectView(R.id.act_user_account_shaky_desc_tv)
    TextView shakyDescText;

    @InjectView(R.id.act_user_account_vouchers_layout)
    LinearLayout vouchersLayout;//代金券

    @InjectView(R.id.act_user_account_exchange_layout)
    LinearLayout exchangeLayout;//兑换券


    /**
     * True until the first balance load finishes. Later reloads triggered from onResume refresh
     * without a progress dialog.
     */
    private boolean loadingFlag=true;


    public static Intent createIntent(Context context) {
        return new Intent(context,
                MyAccountActivity.class);
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("我的账户");
        ActionBarItem ac = new ActionBarItem(createTitleText("账单", 16));
        ac.setClickable(true);
        List<ActionBarItem> items = new ArrayList<ActionBarItem>();
        items.add(ac);
        actionBarConfig.setItems(items);
        return actionBarConfig;
    }

    @Override
    public void onActionBarClick(View view) {
        // The config above adds only the bill item, so every action-bar click is handled as
        // opening the bill.
        super.onActionBarClick(view);
      //   账单按钮点击
        openBill();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goldButton.setOnClickListener(this);
        vouchersLayout.setOnClickListener(this);
        exchangeLayout.setOnClickListener(this);

        // The description view keeps its layout-default visibility unless getA9 returns a
        // non-empty string.
        String shakyDesc = AppPreferences.getUmengConfig().getA9();
        if (StringUtil.isNotEmpty(shakyDesc)) {
            shakyDescText.setVisibility(View.VISIBLE);
            shakyDescText.setText(shakyDesc);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Balances are reloaded each time the screen returns, for example from the recharge,
        // voucher or exchange screens opened here.
        loadBalance();
    }

    // 获取金币和代金券余额
    private void loadBalance() {

        new LoadUserBalanceTask(this){

            @Override
            protected void onSuccess(RewardBalance2 o) throws Exception {
                // updateBalance calls super.onSuccess itself, so the base task's success handling
                // still runs before the text views are filled.
                updateBalance(o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (loadingFlag){
                    showProgressDialog("正在加载用户数据...");
                }
            }

            protected void updateBalance(RewardBalance2 b) throws Exception
            {
                super.onSuccess(b);
                // Concatenating with an empty string turns the values into text as they are, with
                // no formatting.
                goldText.setText(""+b.getCoin());
                vouchersText.setText(""+b.getCoupon());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (loadingFlag){
                    closeProgressDialog();
                    loadingFlag=false;
                }
                // Called from onFinally, so the VIP time is shown whether the balance request
                // succeeds or fails.
                checkSelfValid();
            }
        }.execute();
    }

    //  显示会员免费时长
    private void checkSelfValid() {
        VipInfo vipInfo=AppPreferences.getVipInfo();
        // Defaults to 0 when no VipInfo is stored, so the view then reads "0".
        long vipTime=0;
        if (vipInfo!=null)
            vipTime=vipInfo.getVipFreeTime();
        vipText.setText(""+vipTime);
    }

    @Override
    public void onClick(View v) {
        if (v==goldButton){
            DroidUtil.reportEvent(this,"Account_Recharge");
            // The caller's class name is passed to R1Activity.createIntent along with the context.
            String activityName = MyAccountActivity.class.getName();

            // When DroidUtil.hasNotch is true, the click ends here after the event has already
            // been reported, and R1Activity is not opened.
            if(DroidUtil.hasNotch(MyAccountActivity.this)){
                return;
            }
            startActivity(R1Activity.createIntent(this, activityName));
        }else if (v==vouchersLayout){
            startActivity(MyVouchersActivity.createIntent(this));
        }else if (v==exchangeLayout){
            checkPhoneBinding();
        }
    }

    //  校验登录后打开兑换中心
    private void checkPhoneBinding() {

        new CheckLoginHighTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The result is cast to Void, which succeeds only when the task delivers null.
                // onLoginVerified then runs the base success handling before reporting the event
                // and opening the exchange center.
                onLoginVerified((Void) o);
            }

            protected void onLoginVerified(Void result) throws Exception {
                super.onSuccess(result);
                DroidUtil.reportEventWithKeyValue("Account_Convert_Code", "激活兑换码");
                startActivity(UserExchangeCenterActivity.createIntent(MyAccountActivity.this));
            }

        }.execute();

    }

    //  打开账单
    private void openBill() {
        DroidUtil.reportEvent(this,"Account_Bill");
        UserInfo2 userInfo2=AppPreferences.getUserInfo();
        // Without stored user info, a login prompt toast is shown and the bill page is not opened.
        if (userInfo2==null){
            ToastUtil.show(this,"请先登录");
            return;
        }
        // The bill URL carries the user ID passed through CryptoUtils.encrypt together with the
        // value of ScrollView.k1(). ApiClient.toResourceUrl then resolves it to a full address.
        startActivity(WebViewActivity.createIntent(this,"账单",ApiClient.toResourceUrl("/page/spa/billShow.html?uid="+ CryptoUtils.encrypt(userInfo2.getUserID(),ScrollView.k1())),false));
    }


    @Override
    protected int getContentView() {
        return R.layout.act_user_account;
    }
}
