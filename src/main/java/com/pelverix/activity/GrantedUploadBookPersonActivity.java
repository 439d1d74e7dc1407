/*
 * Shows the reward ranking for one book and lets the user reward it with gold. The Book arrives as
 * serializable data in onActionBarCreate. Rewards load in pages through BookDetailLoadTask: a
 * first-page result replaces the rows, later pages append, and the footer totals are rewritten
 * when the count or gold changes. A reward is checked against the balance and sent with
 * RewardTask; on success the balance is lowered locally, a reward-done event goes out, page 1
 * reloads and a gold sync starts. The loading and rewarding flags each allow only one list load or
 * one gold sync at a time.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.SpecialBookGrantedAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.RewardList;
import com.pelverix.model.BookReward;
import com.pelverix.model.UserInfo;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.RewardTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.specialbook.BookDetailLoadTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import roboguice.inject.InjectView;

public class GrantedUploadBookPersonActivity extends SupperActivity implements View.OnClickListener, PullToRefreshListView.RefreshListener {

    @InjectView(R.id.act_special_bla_listView)
    PullToRefreshListView listView;
    @InjectView(R.id.layout_special_for_dialog_dice)
    View diceView;
    @InjectView(R.id.layout_special_for_dialog_editNum)
    EditText editNum;
    @InjectView(R.id.layout_special_for_dialog_cancel)
    TextView cancelView;
    @InjectView(R.id.layout_special_for_dialog_balance_layout)
    View balanceLayout;
    @InjectView(R.id.layout_special_for_dialog_balance)
    TextView balanceView;
    /**
     * Gold shown as available. onCreate reads it from the stored user info, cut to an int. Each
     * successful reward lowers it, and onClick compares the typed amount against it before any
     * request.
     */
    private int goldBalance;
    /**
     * True from a load task's onPreExecute to its onFinally. While it is set, loadRewards returns
     * at once and onBottomRefresh declines.
     */
    private boolean loading = false;
    private SpecialBookGrantedAdapter adapter;
    private TextView totalPNumberView;
    private TextView totalGNumberView;
    /**
     * Last totals written to the footer. The text changes only when the server's count or gold
     * differs from these. Both start at 0, so a first result of 0 people and 0 gold leaves the
     * footer as inflated.
     */
    private int totalCount;
    private int totalGold;
    private Book bookDetail;
    /**
     * Guards loadUserInfo, not the reward request, so only one gold sync runs at a time.
     */
    private boolean rewarding = false;
    /**
     * Taken from each load result; once true, bottom pulls stop asking for more pages.
     */
    private boolean isEnd = false;
    /**
     * Index of the last page that returned rows. For example, after page 3 returns rows, the next
     * bottom pull asks for page 4.
     */
    private int page = 1;


    @Override
    protected ActionBarConfig onActionBarCreate() {
        // onCreate checks this field after super.onCreate, so that check relies on this method
        // having already run.
        bookDetail=(Book)getSerializableData();
        return new ActionBarConfig("打赏榜");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a book there is no ID to load or reward with. The screen stays unwired: no
        // adapter, listeners or load.
        if(bookDetail==null){
            return;
        }
        initInflater();
        // The footer's two text views are kept in fields so each load result can write the totals.
        addTotalFooter();
        adapter=new SpecialBookGrantedAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        cancelView.setOnClickListener(this);
        diceView.setOnClickListener(this);
        balanceLayout.setOnClickListener(this);
        // First load asks for page 1 and shows the progress dialog.
        loadRewards(1,true);

        UserInfo userInfo=AppPreferences.getUserInfo();

        if(userInfo!=null){
            // A balance of 0 or less shows a recharge prompt instead of a number.
            goldBalance= (int) userInfo.getAndroidGoldNum();
            if(goldBalance>0){
                String balanceStr=goldBalance+" 金币";
                balanceView.setText(balanceStr);
            }else{
                balanceView.setText("无可用金币，请充值");
            }

        }else{
            balanceView.setText("");
        }
        // Any editor action, including the keyboard's done key, only hides the keyboard and is
        // consumed. It never submits a reward.
        editNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                KeyBoardManager.getInstance(GrantedUploadBookPersonActivity.this).hideSoftInputFromView(editNum);
                return true;
            }
        });
        // Taps anywhere else reach onClick's last branch, which hides the keyboard.
        getGlobalView().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==diceView){
            Random rnd=new Random();
            // nextInt(191) yields 0 to 190, so the amount runs from 10 to 200 (0 gives 10, 190
            // gives 200).
            int num=rnd.nextInt(191)+10;
            editNum.setText(String.valueOf(num));
            trackClick("书籍-随机金额");
        }else if(v==cancelView){
            String editStr=editNum.getText().toString().trim();
            if(StringUtil.isEmpty(editStr)){
                ToastUtil.show(this,"请输入打赏金额");
                return;
            }
            int num=1;
            try{
                // parseInt rejects decimals and values outside int range, such as "12.5" or
                // "99999999999". Both land in the catch.
                num=Integer.parseInt(editStr);
            }catch (Exception e){
                ToastUtil.show(this,"输入不合法");
                return;
            }
            if(num<=0){
                ToastUtil.show(this,"打赏金币数必须>0");
                return;
            }
            if(num>goldBalance){
                showRechargeDialog();
                return;
            }
            // The Reward_Done event is reported as soon as the task starts, before any server
            // response.
            reward(num);
            HashMap<String,String> hashMap=new HashMap<>();
            hashMap.put("Reward_Done","书籍-打赏金额 = "+num);
            ActivityHelper.reportEventWithParams(this,"Reward_Done",hashMap);
            KeyBoardManager.getInstance(this).hideSoftInputFromView(editNum);
        }else if(v==balanceLayout){
            trackClick("书籍-随机金额");
            // Where hasNotch is true, the tap is only tracked and no screen opens.
            if(ActivityHelper.hasNotch(this)){
                return;
            }
            startActivity(R1Activity.createIntent(this,"打赏"));
        }else{
            KeyBoardManager.getInstance(this).hideSoftInputFromView(editNum);
        }
    }

    /**
     * Reports a Reward_Click event with one parameter carrying the given label.
     */
    private void trackClick(String position) {
        HashMap<String,String> hashMap=new HashMap<>();
        hashMap.put("Reward_Click",position);
        ActivityHelper.reportEventWithParams(this,"Reward_Click",hashMap);
    }

    /**
     * Inflates the footer with no parent and adds it below the list rows.
     */
    private void addTotalFooter() {
        View tvHeader=inflater.inflate(R.layout.layout_granted_footer,null);
        totalPNumberView=(TextView)tvHeader.findViewById(R.id.layout_granted_footer_total_pnumber);
        totalGNumberView=(TextView)tvHeader.findViewById(R.id.layout_granted_footer_total_gnumber);
        listView.addFooterView(tvHeader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is still null when onCreate returned early for a missing book.
        if(adapter!=null)
        adapter.release();
    }

    /**
     * Returns at once while a load runs, so a pull during a load is dropped. Only page-1 loads
     * pass showDialog as true.
     */
    private void loadRewards(int page, final boolean showDialog) {
        if(loading){
            return;
        }
        if(showDialog){
            showProgressDialog("加载中...");
        }
        BookDetailLoadTask task=new BookDetailLoadTask(this,bookDetail.getBookID(),page) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading=true;
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                RewardList rewardList = (RewardList) result;
                super.onSuccess(rewardList);
                if(rewardList==null){
                    return;
                }
                isEnd=rewardList.isEnd();
                // Both values are compared so the footer is rewritten only on change.
                if(rewardList.getCount()!=totalCount||rewardList.getNum()!=totalGold){
                    totalCount=rewardList.getCount();
                    totalGold=rewardList.getNum();
                    String personStr="共"+totalCount+"人打赏";
                    String goldSt="获得 "+totalGold+"金币";
                    totalPNumberView.setText(personStr);
                    totalGNumberView.setText(goldSt);
                }
                List<BookReward> bookRewards=rewardList.getRewards();
                // An empty or missing list leaves both the adapter rows and page unchanged.
                if(bookRewards==null||bookRewards.size()==0){
                    return;
                }
                // A first-page result replaces the rows; any other page appends to them.
                if(getIndex()==1){
                    adapter.clearData();
                }
                // Set only after a non-empty page, so onBottomRefresh asks for the following page.
                GrantedUploadBookPersonActivity.this.page=getIndex();
                for(BookReward rd:bookRewards){
                    adapter.addReward(rd,null);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Closes the dialog, clears loading, ends both pull indicators, then redraws the
                // list once for all added rows.
                super.onFinally();
                closeProgressDialog();
                loading=false;
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                adapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    /**
     * Re-checks the stored user's gold, which can differ from goldBalance. With no stored user it
     * goes on and sends a null user ID.
     */
    private void reward(final int gold){
        UserInfo userInfo=AppPreferences.getUserInfo();
        if(userInfo!=null){
            if(userInfo.getAndroidGoldNum()<gold){
                showRechargeDialog();
                return;
            }
        }
        // Disabled until the task finishes, so repeated taps cannot start a second reward
        // meanwhile.
        cancelView.setEnabled(false);
        RewardTask rewardTask=new RewardTask(this,bookDetail.getBookID(),userInfo==null?null:userInfo.getUserID(),gold) {

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                cancelView.setEnabled(true);
            }

            @Override
            protected void onSuccess(Boolean flag) throws Exception {
                handleRewardResult(flag);
            }

            protected void handleRewardResult(Boolean flag) throws Exception {
                super.onSuccess(flag);
                ToastUtil.show(SupperApplication.getInstance(),"打赏成功");
                editNum.setText("");
                // Lowered locally before any sync. For example, 120 - 30 = 90 is shown at once.
                goldBalance=goldBalance -gold;
                String str=goldBalance+" 金币";
                balanceView.setText(str);
                // Sent to any scope so other screens can react to the reward. Page 1 then reloads
                // with the dialog.
                AppEvent appEvent=new AppEvent(EventScope.any,SettingService.WHAT_REWARD_DONE);
                sendEvent(appEvent);
                reloadRewards();
                UserInfo info=AppPreferences.getUserInfo();
                if(info!=null){
                    // Gold sync uses the user ID stored at this moment.
                    loadUserInfo(info.getUserID());
                }
            }

        };
        rewardTask.execute();
    }

    /**
     * Used by the top pull and after a reward. It always restarts at page 1 with the dialog.
     */
    private void reloadRewards(){
        loadRewards(1,true);
    }

    /**
     * Skipped while an earlier sync runs; its onFinally clears rewarding.
     */
    private void loadUserInfo(final String userID){
        if(rewarding){
            return;
        }
        rewarding=true;
        SyncUserGoldTask syncUserGoldTask=new SyncUserGoldTask(this,userID,tag) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                rewarding=false;
            }



            @Override
            protected void onSuccess(Object result) throws Exception {
                handleUserInfo((UserInfo) result);
            }

            protected void handleUserInfo(UserInfo userInfo) throws Exception{

            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        };
        syncUserGoldTask.execute();
    }

    @Override
    public void onTopRefresh() {
        reloadRewards();
    }

    @Override
    public boolean onBottomRefresh() {
        // Returning false tells the list no load started, either because the last page was reached
        // or because a load is running. Otherwise the next page loads with no dialog.
        if(isEnd==true||loading==true){
            return false;
        }
        loadRewards(page+1,false);
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_special_book_granted;
    }
}
