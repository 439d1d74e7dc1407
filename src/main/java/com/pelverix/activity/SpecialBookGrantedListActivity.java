/*
 * Shows the reward ranking of one book series and lets the user reward that series with gold.
 * onCreate reads the series id and ownership flag from the Intent built by createIntent, then sets
 * up the footer, adapter and listeners, and loads page 1 through loadGrantedList. onResume
 * refreshes the balance through refreshBalance. The fields loading, page and endReached are shared
 * by the pull-to-refresh callbacks and the load task, so only one load runs at a time and paging
 * stops at the end. A reward is checked in onClick against the cached goldBalance, sent by donate,
 * and followed by a reload of page 1.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.bookmodel.BookSeries;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.SpecialBookGrantedAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BookReward;
import com.pelverix.model.ExPage;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadChapterTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.specialbook.BookPurchaseTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.KeyBoardManager;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import roboguice.inject.InjectView;

/**
 * 描述：书单打赏列表
 *
 */
public class SpecialBookGrantedListActivity extends SupperActivity implements View.OnClickListener {


    @InjectView(R.id.layout_special_for_dialog_balance_layout)
    View balanceLayout;
    @InjectView(R.id.layout_special_for_dialog_balance)
    TextView balanceText;

    /**
     * Amount typed by the user; onClick parses it as an int, and donate clears it after a
     * successful reward.
     */
    @InjectView(R.id.layout_special_for_dialog_editNum)
    EditText editNum;

    @InjectView(R.id.layout_special_for_dialog_dice)
    View diceButton;

    /**
     * A click on this view submits the reward in onClick; donate disables it while a purchase task
     * runs and re-enables it in that task's onFinally.
     */
    @InjectView(R.id.layout_special_for_dialog_cancel)
    TextView cancelButton;

    @InjectView(R.id.act_special_bla_listView)
    PullToRefreshListView listView;

    /**
     * 打赏列表适配器
     */
    private SpecialBookGrantedAdapter adapter;

    /**
     * 当前系列ID
     */
    private String seriesId;

    /**
     * Gold count cached by showGoldBalance and lowered locally by donate. It stays 0 until the
     * first balance sync finishes, so until then any positive amount fails the balance check in
     * onClick.
     */
    private int goldBalance;

    private View footerView;

    private TextView totalPNumberView;

    private TextView totalGNumberView;

    /**
     * Read from the my_pub extra; when true, onClick refuses to submit a reward.
     */
    private boolean myPublish = false;

    /**
     * Set while a LoadChapterTask runs so loadGrantedList drops any overlapping request; cleared
     * in the task's onFinally.
     */
    private boolean loading = false;

    /**
     * Last page that delivered rows; a bottom pull requests page + 1. It is reset to 1 when a
     * later page reports its end.
     */
    private int page=1;

    /**
     * Set when a page after the first reports its end, which makes onBottomRefresh return false; a
     * page-1 load clears it.
     */
    private boolean endReached=false;

    /**
     * Carries the series id and whether the current user published it; onCreate reads both back
     * under the same keys.
     */
    public static Intent createIntent(Context context, BookSeries series){
        Intent intent=new Intent(context,SpecialBookGrantedListActivity.class);
        intent.putExtra("seriesId",series.getId());
        intent.putExtra("my_pub",series.isMyPublish());
        return intent;
    }


    @Override
    protected int getContentView() {
        return R.layout.act_special_book_granted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId=getIntent().getStringExtra("seriesId");
        myPublish=getIntent().getBooleanExtra("my_pub",false);
        // Without a series id nothing is set up (no adapter, listeners or load), which is why
        // onDestroy checks adapter for null.
        if(StringUtil.isEmpty(seriesId)){
            return;
        }
        // addTotalFooter inflates the footer with inflater, so it has to run after
        // initInflater. The footer is added before the adapter is set.
        initInflater();
        addTotalFooter();

        adapter=new SpecialBookGrantedAdapter(this);

        listView.setAdapter(adapter);

        cancelButton.setOnClickListener(this);
        diceButton.setOnClickListener(this);
        balanceLayout.setOnClickListener(this);
        // The root view also gets this listener, so a tap outside the controls falls to the else
        // branch of onClick and hides the keyboard.
        getGlobalView().setOnClickListener(this);

        // Only this first load shows a progress dialog; pull refreshes do not.
        this.loadGrantedList(true,1);

        listView.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {
            @Override
            public void onTopRefresh() {
                loadGrantedList(false,1);
            }

            @Override
            public boolean onBottomRefresh() {
                // Once endReached is set, no request is made and false is returned. Otherwise page
                // + 1 is requested, and loadGrantedList drops that request if another load is
                // running.
                if(endReached){
                    return false;
                }
                loadGrantedList(false,page+1);
                return true;
            }
        });

        editNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //隐藏键盘
                KeyBoardManager.getInstance(SpecialBookGrantedListActivity.this).hideSoftInputFromView(editNum);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is synced again on every resume, including after returning from a screen
        // started in onClick.
        refreshBalance();

    }


    private void showGoldBalance() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if(userInfo2!=null){
            // The gold count is cast to int; zero or a negative value shows the prompt text
            // instead of a number.
            goldBalance = (int)userInfo2.getAndroidGoldNum();
            if(goldBalance>0){
                balanceText.setText(goldBalance+" 金币");
            }else{
                balanceText.setText("无可用金币，请充值");
            }
        }else{
            balanceText.setText("");
        }
    }


    private void trackRewardClick(String str){
        HashMap<String, String> params = new HashMap<>();
        params.put("Reward_Click",str);
        DroidUtil.reportEventWithParams(this,"Reward_Click",params);
    }

    private void refreshBalance(){
        // The text is cleared first, so it stays empty when there is no logged-in user ID.
        balanceText.setText("");
        UserInfo2 ui=AppPreferences.getUserInfo();
        String userID = ui != null ? ui.getUserID() : "";
        if(StringUtil.isEmpty(userID)){
            return;
        }
        // showGoldBalance runs from onFinally and reads whatever user info AppPreferences holds
        // once the task has finished.
        new SyncUserGoldTask(this,userID,"SpecialBookGrantedListActivity->refreshBalance()"){

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                showGoldBalance();
            }
        }.withConfigSync(true).execute();
    }

    /**
     * 创建并添加列表底部的打赏统计视图
     */
    private void addTotalFooter(){
        // Both total TextViews are kept in fields so handleExPage can fill them on every page-1
        // load.
        footerView = inflater.inflate(R.layout.layout_granted_footer,null);
        totalPNumberView = (TextView) footerView.findViewById(R.id.layout_granted_footer_total_pnumber);
        totalGNumberView = (TextView) footerView.findViewById(R.id.layout_granted_footer_total_gnumber);
        listView.addFooterView(footerView);
    }



    @Override
    public void onClick(View v) {
        if(v==diceButton){
            // nextInt(max - min + 1) yields 0 to 190, so adding min gives an amount from 10 to 200
            // inclusive.
            int min=10;
            int max=200;
            String randomAmount=String.valueOf(new Random().nextInt(max-min+1)+min);
            editNum.setText(randomAmount);
            trackRewardClick("书单-随机金额");
        }else if(v==cancelButton){
            if(myPublish){
                ToastUtil.show(this,"不能打赏自己发布的书单");
                return;
            }
            String str=editNum.getText().toString().trim();
            if(StringUtil.isEmpty(str)){
                ToastUtil.show(this,"请输入打赏金额");
                return;
            }
            // The checks run in order: own series, empty text, text that is not an int (including
            // values outside the int range such as 3000000000), a non-positive amount, then an
            // amount above goldBalance.
            int num=0;
            try{
                num=Integer.parseInt(str);
            }catch(Exception e){
                ToastUtil.show(this,"输入不合法");
                return;
            }
            if(num<=0){
                ToastUtil.show(this,"打赏金币数必须>0");
                return;
            }
            if(num>goldBalance){
                ToastUtil.show(this,"余额不足");
                // When the amount exceeds the balance, R1Activity is started only if
                // DroidUtil.isOppoPushSupported returns false; the reward is not sent either way.
                if (!DroidUtil.isOppoPushSupported(this)) {
                    startActivity(R1Activity.createIntent(this, "special_grant"));
                }
                return;
            }
            donate(num);
            // This event is reported as soon as donate returns, before the purchase task's result
            // is known.
            HashMap<String, String> params = new HashMap<>();
            params.put("Reward_Done","书单-打赏金额 = "+num);
            DroidUtil.reportEventWithParams(this,"Reward_Done",params);
        }else if(v==balanceLayout){
            trackRewardClick("书单-余额");
            if (!DroidUtil.isOppoPushSupported(this)) {
                startActivity(R1Activity.createIntent(this, "打赏"));
            }
        }else{
            // Any other view, including the root view registered in onCreate, only hides the
            // keyboard.
            KeyBoardManager.getInstance(this).hideSoftInputFromView(editNum);
        }
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("打赏榜");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adapter!=null){
            adapter.destroy();
        }
    }

    /**
     *
     * 加载打赏榜
     *
     */
    private void loadGrantedList(boolean showProgressDialog,int p){

        // A request made while another load runs is dropped, not queued; the running task's
        // onFinally still clears both refresh indicators.
        if(loading){
            return;
        }
        this.loading=true;
        if(showProgressDialog){
            showProgressDialog("加载中...");
        }

        new LoadChapterTask(this,seriesId,p){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleExPage((ExPage)o);
            }

            protected void handleExPage(ExPage exPage) throws Exception {
                super.onSuccess(exPage);
                if(exPage==null){
                    return;
                }
                // The code treats getChapterIndex() as the requested page p. Page 1 replaces the
                // list: old items are cleared, endReached is reset, and the footer totals are
                // rewritten from getCount() and getNum(). Footer dividers are shown only when the
                // count is positive.
                if(this.getChapterIndex()==1){
                    int count = exPage.getCount();
                    if(count<=0){
                        listView.setFooterDividersEnabled(false);
                    }else{
                        listView.setFooterDividersEnabled(true);
                    }
                    adapter.clearItems();
                    endReached=false;
                    totalPNumberView.setText("共"+count+"人打赏");
                    totalGNumberView.setText("获得 "+exPage.getNum()+"金币");
                }

                // A later page marked as ending adds no rows and resets page to 1 with endReached
                // set. For example, after page 2 has loaded, a bottom pull asks for page 3; if
                // that page reports the end, onBottomRefresh returns false until a top pull
                // reloads page 1. A page 1 marked as ending still adds its rows.
                if(exPage.isEnd()&&this.getChapterIndex()>1){
                    page=1;
                    endReached=true;
                    return;
                }
                page=this.getChapterIndex();
                List<BookReward> bookRewards = exPage.getExs();
                if(bookRewards!=null&&bookRewards.size()>0){
                    for(BookReward bookReward:bookRewards){
                        adapter.addItem(bookReward,null);
                    }
                }
            }


            // Clearing loading here lets the next refresh start; the adapter is notified once per
            // load, after all rows have been added.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading=false;
                closeProgressDialog();
                adapter.notifyDataSetChanged();
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
            }
        }.execute();
    }

    /**
     * 打赏
     * @param amount 打赏金币数
     */
    private void donate(int amount) {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        // The amount is checked again against the stored user info; if it is higher,
        // showRechargeDialog is called and no task runs.
        if (userInfo != null && userInfo.getAndroidGoldNum() < amount){
            showRechargeDialog();
            return;
        }
        // Disabling the submit view blocks a second purchase until this task's onFinally
        // re-enables it.
        cancelButton.setEnabled(false);
        new BookPurchaseTask(SpecialBookGrantedListActivity.this,amount,seriesId) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handlePurchased((Boolean)o);
            }

            protected void handlePurchased(Boolean b) throws Exception {
                super.onSuccess(b);
                ToastUtil.show(SupperApplication.getInstance(), "打赏成功");
                editNum.setText("");

                // The balance is lowered locally rather than synced again; for example, 150 gold
                // minus a 30 reward shows 120 until the next refreshBalance.
                goldBalance-=amount;
                balanceText.setText(goldBalance+" 金币");

                // The event is sent with EventScope.any and SettingService.WHAT_UPPER_Q after each
                // successful reward.
                AppEvent appEvent=new AppEvent(EventScope.any,SettingService.WHAT_UPPER_Q);
                SpecialBookGrantedListActivity.this.sendEvent(appEvent);

                // Page 1 is reloaded with a dialog so the new reward and totals appear;
                // loadGrantedList drops this request if a load is already running.
                reloadFirstPage();

                hideSoftInput(editNum.getWindowToken());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                cancelButton.setEnabled(true);
            }
        }.execute();
    }


    private void reloadFirstPage() {
        this.loadGrantedList(true,1);
    }
}
