/*
 * An Android screen that lists reward tasks (daily share, following the WeChat account, binding a
 * phone, inviting friends and, optionally, app-install tasks) under section headings in a ListView
 * with a header bar. onCreate builds the header and adapter, fills the rows using a default
 * coupon-count map, then starts a background load whose result rewrites the row descriptions; when
 * that load ends, a coupon-status refresh follows. Row taps are routed by the type of the row's
 * data: install tasks go through a device report and then a download, and task rows go through a
 * login gate and then a per-type flow. Those flows run async tasks, store the claimed state per
 * user id in AppPreferences, and redraw the adapter afterwards.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.R;
import com.pelverix.adapter.TaskCenterListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.AppTask;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.ShareCountRecord;
import com.pelverix.model.TaskItem;
import com.pelverix.model.TaskItem.TaskType;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.AddCoinTask;
import com.pelverix.task.CheckAccountIsFormalUserTask;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.CheckUserRechargeGoldStatusTask;
import com.pelverix.task.DeviceReportTask;
import com.pelverix.task.GetWechatCouponStatusTask;
import com.pelverix.task.LoadInstallAppInfoTask;
import com.pelverix.task.TaskCenterGoldNumTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;

import app.dialog.ShieldBackDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Acts as its own click listener for the three header images and as the item listener for the
 * list, so both onClick and onItemClick dispatch on the source they receive.
 */
public class TaskCenterActivityNew extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bound by the injection annotation from the layout returned by getContentView; onCreate uses
     * it only after super.onCreate, so it must be populated by then.
     */
    @InjectView(R.id.act_tc_new_list)
    ListView listView;

    private TaskCenterListAdapter adapter;

    private ImageView backView;

    private ImageView exchangeView;

    private ImageView readTimeView;

    /**
     * Starts with defaults so addTaskItems can build descriptions before any network reply. A
     * successful load replaces the whole map, and any key missing from it is concatenated into the
     * text as "null".
     */
    private Map<String, Integer> goldNumMap = TaskCenterGoldNumTask.defaultGoldNumMap();

    @Override
    protected int getContentView() {
        // Layout id handed to the base class, which is where the injected list view comes from.
        return R.layout.act_task_center_new;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (ActivityHelper.isAtLeastLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.col_529bff));
        }

        initInflater();


        // The header is added before setAdapter, the order ListView required on older platforms
        // for addHeaderView.
        initHeader();

        adapter = new TaskCenterListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // addTaskItems must run before loadGoldNum. The gold-number callback rewrites
        // descriptions of rows that must already be in the adapter. Both need the adapter created
        // above.
        addTaskItems();

        loadGoldNum();

    }

    private void initHeader() {
        View headView = getLayoutInflater().inflate(R.layout.head_task_center_list, null);

        backView = (ImageView) headView.findViewById(R.id.head_act_task_back_iv);
        backView.setOnClickListener(this);
        exchangeView = (ImageView) headView.findViewById(R.id.head_act_task_exchange);
        exchangeView.setOnClickListener(this);
        readTimeView = (ImageView) headView.findViewById(R.id.head_act_task_read_time);
        readTimeView.setOnClickListener(this);

        // The header becomes list position 0, which is why onItemClick subtracts the header count
        // before indexing the adapter.
        listView.addHeaderView(headView);

    }

    /**
     * Fetches per-task coupon amounts and rewrites the descriptions of rows that already exist; it
     * does not add rows.
     */
    private void loadGoldNum() {
        new TaskCenterGoldNumTask(this) {

            @Override
            protected void onSuccess(Object resultObj) throws Exception {
                Map<String, Integer> result = (Map<String, Integer>) resultObj;
                super.onSuccess(result);
                goldNumMap = result;

                // Only TaskItem rows are touched; heading and install rows are skipped. Types
                // other than the four matched keep the description read at the top of the loop.
                // For example, a reply with share_new=5 turns the share row into "分享+5代金券/次".
                for (AdapterItem adapterItem : adapter.getItems()) {
                    if (!(adapterItem.getData() instanceof TaskItem)) {
                        continue;
                    }
                    TaskItem taskItem = (TaskItem) adapterItem.getData();
                    String itemDesscription = taskItem.getItemDesscription();
                    TaskItem.TaskType taskType = taskItem.getItemType();

                    if (taskType == TaskItem.TaskType.share) {
                        itemDesscription = "分享+" + goldNumMap.get("share_new") + "代金券/次";
                    } else if (taskType == TaskItem.TaskType.recharge) {
                        itemDesscription = "+" + goldNumMap.get("recharge") + "代金券";
                    } else if (taskType == TaskItem.TaskType.bind) {
                        itemDesscription = "绑定手机+" + goldNumMap.get("bind_cel") + "代金券";
                    } else if (taskType == TaskItem.TaskType.follow_wexin) {
                        itemDesscription = "关注即送+" + goldNumMap.get("follow_wexin") + "代金券";
                    }
                    taskItem.setItemDesscription(itemDesscription);
                }
                // The rows were changed in place, so a single notify redraws them all.
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // onFinally runs after success and after failure, so the coupon-status refresh
                // always follows this load.
                refreshCouponStatus();
            }

        }.execute();
    }

    /**
     * The order of these addItem calls is the order on screen. The SearchKeyword entries are
     * section headings, which onItemClick ignores.
     */
    private void addTaskItems() {
        adapter.addItem(new SearchKeyword("每日任务"), null);

        adapter.addItem(new TaskItem(R.drawable.icon_tc_share, "每日分享", "分享+" + goldNumMap.get("share_new") + "代金券/次", TaskType.share, false), null);

        adapter.addItem(new SearchKeyword("新手任务"), null);

        adapter.addItem(new TaskItem(R.drawable.icon_tc_wexin, "关注微信公众号", "关注即送+" + goldNumMap.get("follow_wexin") + "代金券", TaskType.follow_wexin, true), null);

        adapter.addItem(new TaskItem(R.drawable.icon_tc_save, "绑定手机", "绑定手机+" + goldNumMap.get("bind_cel") + "代金券", TaskType.bind, false), null);

        adapter.addItem(new SearchKeyword("赏金任务"), null);

        adapter.addItem(new TaskItem(R.drawable.icon_tc_invite, "邀请好友", "邀请成功，即送代金券", TaskType.invitation, false), null);

        // Install tasks load only when the config flag equals exactly 1. They arrive
        // asynchronously and are appended after every row added here, so the notify below covers
        // only these synchronous rows.
        if (AppPreferences.getUmengConfig().getShowInstallTask() == 1)
            loadInstallTasks(this);

        adapter.notifyDataSetChanged();

    }

    /**
     * On the WHAT_UPPER_D event the list is redrawn on the UI thread. bindTel is read from the
     * event extras and handed to the UITask.
     */
    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.WHAT_UPPER_D) {
            String bindTel = (String) event.getExtra().get("bindTel");
            postRunOnUi(new UITask(this, bindTel) {

                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * The handler identifies the source by comparing references with the three stored header
     * images.
     */
    @Override
    public void onClick(View view) {
        if (view == backView) {
            finish();
        } else if (view == exchangeView) {
            startActivity(ReadTimeExChangeActivity.createIntent(this));
            ActivityHelper.reportEventWithKeyValue("Task_Center_Click", "时长兑换代金券");
        } else if (view == readTimeView) {
            // The read-time image reacts only in debug mode; otherwise a tap on it does nothing.
            if (AppConfig2.isDebugModel()) {
                showReadTimeDialog();
            }
        }
    }

    /**
     * Two views are inflated from the same layout. contentView is set before show, and inflate
     * then replaces the window content. The buttons are wired on inflate, the view that ends up
     * displayed.
     */
    private void showReadTimeDialog() {

        final AlertDialog alertDialog = ShieldBackDialog.create(this);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_read_time_exchange, null);

        View contentView = getLayoutInflater().inflate(R.layout.dialog_read_time_exchange, null);
        alertDialog.setView(contentView);
        alertDialog.show();
        // This is called after show so it replaces the layout the dialog installed when it was
        // shown.
        alertDialog.getWindow().setContentView(inflate);

        ImageView exchange = (ImageView) inflate.findViewById(R.id.dialog_read_time_ex_lai);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                startActivity(ReadTimeExChangeActivity.createIntent(TaskCenterActivityNew.this));
            }
        });

        ImageView close = (ImageView) inflate.findViewById(R.id.dialog_read_time_ex_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The position counts header rows, so it is shifted before the adapter is indexed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }

        // With one header, position 0 is the header and is ignored, position 1 maps to adapter
        // item 0 (the "每日任务" heading), and position 2 maps to the share row.
        if (position < listView.getHeaderViewsCount()) {
            return;
        }

        AdapterItem adapterItem = adapter.getItem(position - listView.getHeaderViewsCount());

        // The cast assumes every adapter item's data implements ListItem. Headings and null data
        // end the handler here.
        ListItem data = (ListItem) adapterItem.getData();
        if (data == null) {
            return;
        }
        if (data instanceof SearchKeyword) {
            return;
        }

        if (data instanceof AppTask) {
            startInstall(this, (AppTask) data);
        }
        if (data instanceof TaskItem) {
            TaskItem taskItem = (TaskItem) data;

            // This type skips the login gate in handleTaskClick and opens the web flow under
            // request code 5111, which onActivityResult matches.
            if (taskItem.getItemType() == TaskType.follow_wexin) {
                ActivityHelper.reportEventWithKeyValue("Task_Center_Click", "关注微信");
                startActivityForResult(BarHasSharedWebActivity.createIntent(this, "关注流程", "https://c.bookapp.example/WebResource/page/spa/concernWechatNew.html?hostsdk=unshareable", false), 5111);
                return;
            }
            handleTaskClick(taskItem);

        }

    }

    /**
     * Login gate: a missing stored user, or a null item, sends the user to login instead of
     * running any task flow.
     */
    private void handleTaskClick(TaskItem item) {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo == null || item == null) {
            ToastUtil.show(this, "请先登录!");
            startActivity(LoginActivityNew.createLoginIntent(this));
            return;
        }

        TaskItem.TaskType taskType = item.getItemType();

        if (taskType == TaskItem.TaskType.sign) {
            // sign-in needs no action from this list
        } else if (taskType == TaskType.share) {
            // The remaining count is the configured maximum minus today's shares. For example, a
            // maximum of 5 with 2 shares today shows "剩余3次".
            int todayShareCount = getTodayShareCount();
            SupperActivity.showMessageDialog(this, "分享提示", "在应用中分享到任意平台即可领取代金券,剩余" + (AppPreferences.getUmengConfig().getMaxShareCount() - todayShareCount) + "次", "确定", null, null);
        } else if (taskType == TaskType.bind) {
            ActivityHelper.reportEventWithKeyValue("Task_Center_Click", "绑定手机");
            // With no phone number the bind flow opens. With a number, the coupon is claimed
            // unless the bound flag for this user id is already stored.
            String tel = userInfo.getTel();
            if (StringUtil.isEmpty(tel)) {
                bindMobile(userInfo);
            } else {
                boolean hasRece = isCouponReceived(userInfo);
                if (hasRece) {
                    ToastUtil.show(this, "领取过了");
                    return;
                }
                bindCoupon();
            }
        } else if (taskType == TaskType.invitation) {
            ActivityHelper.reportEventWithKeyValue("Task_Center_Click", "邀请好友");
            showInvitation(this);
        } else if (taskType == TaskType.recharge) {

            handleRecharge(userInfo);
        }
    }


    /**
     * A locally stored recharged flag for this user id short-circuits the server check.
     */
    private void handleRecharge(UserInfo2 userInfo) {
        boolean hasRecharged = AppPreferences.isRecharged(userInfo.getUserID());
        if (hasRecharged) {
            ToastUtil.show(this, "领取过了");
            return;
        }

        rechargeCoupon();
    }

    /**
     * 查询充值代金券状态
     */
    private void rechargeCoupon() {
        // Asks the server for the recharge-coupon status. "0" means not yet earned, "1" claimable,
        // "2" already claimed; an empty reply or any other value does nothing.
        new CheckUserRechargeGoldStatusTask(this) {


            @Override
            protected void onSuccess(Object result) throws Exception {
                String s = (String) result;
                super.onSuccess(s);

                if (StringUtil.isEmpty(s)) {
                    return;
                }
                //未领取
                if (s.equals("0")) {
                    // Status "0" opens R1Activity with the source label and tells the user that
                    // recharging earns the reward.
                    startActivity(R1Activity.createIntent(getContext(), "任务中心"));
                    ToastUtil.show(getContext(), "充值即可领取奖励!");
                    return;
                }

                //已领取
                if (s.equals("2")) {
                    ToastUtil.show(getContext(), "已经领取过了!");
                    //置为已领取
                    AppPreferences.setRecharged(getUserId(), true);
                    adapter.notifyDataSetChanged();
                    return;
                }
                if (s.equals("1")) {
                    // Status "1" claims the reward. The claim counts as successful only if the
                    // reply contains a "coupon" key, and only then is the flag stored.
                    new AddCoinTask(TaskCenterActivityNew.this, AddCoinTask.TaskType.fr) {

                        @Override
                        protected void onSuccess(Map<String, Integer> result) throws Exception {
                            super.onSuccess(result);
                            if (result == null || result.size() == 0 || !result.containsKey("coupon")) {
                                ToastUtil.show(getContext(), "领取失败!");
                                return;
                            }
                            //置为已领取
                            MainActivity.sendOrderEvent(TaskCenterActivityNew.this, TaskCenterActivityNew.this.getLocation(), EventScope.any, null);
                            AppPreferences.setRecharged(getUserId(), true);
                            adapter.notifyDataSetChanged();
                            ToastUtil.show(getContext(), "领取成功!");
                        }
                    }.execute();
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A cancelled account operation is reported as "not logged in" before the base
                // class handles the exception.
                if (e instanceof OperationCanceledException) {
                    ToastUtil.show(getContext(), "请先登录!");
                }
                super.onException(e);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The progress dialog opened here is closed in onFinally, so it closes whether the
                // call succeeds or fails.
                showProgressDialog("正在处理...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }

        }.execute();
    }


    /**
     * The string returned by the formal-user check is passed straight into the invitation share
     * screen.
     */
    private void showInvitation(final Context context) {
        new CheckAccountIsFormalUserTask(context) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                String s = (String) result;
                super.onSuccess(s);
                startActivity(TaskCenterInvitationShareActivity.createIntent(getContext(), s));

            }
        }.execute();
    }


    /**
     * Returns the stored bound flag for the user id, which is the flag bindCoupon writes.
     */
    private boolean isCouponReceived(UserInfo2 userInfo) {
        return AppPreferences.isBound(userInfo.getUserID());
    }

    /**
     * Claims the phone-binding coupon. A reply without "coupon" counts as failure and clears the
     * flag; a value of 0 means it was already claimed earlier and sets the flag; any other value
     * sets the flag and posts an order event.
     */
    private void bindCoupon() {
        new AddCoinTask(this, AddCoinTask.TaskType.bind) {

            @Override
            protected void onSuccess(Map<String, Integer> result) throws Exception {
                super.onSuccess(result);

                if (result == null || result.size() == 0 || !result.containsKey("coupon")) {
                    ToastUtil.show(getContext(), "领取代金券失败");
                    AppPreferences.setBound(getUserId(),false);
                    return;
                }
                // The key was checked above. For example, {"coupon": 10} shows "领取成功,代金券+10".
                int coupon = result.get("coupon");
                if (result.get("coupon") == 0) {
                    ToastUtil.show(getContext(), "该账户以前已领取过了");
                    AppPreferences.setBound(getUserId(),true);
                } else {
                    ToastUtil.show(getContext(), "领取成功,代金券+" + coupon);
                    AppPreferences.setBound(getUserId(),true);
                    MainActivity.sendOrderEvent(TaskCenterActivityNew.this, TaskCenterActivityNew.this.getLocation(), EventScope.any, null);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(getContext(), "领取代金券失败");
                // A failed claim clears the bound flag, so a later tap tries again.
                AppPreferences.setBound(getUserId(),false);
            }

            @Override
            protected void onPreExecute() throws Exception {
                showProgressDialog("正在处理...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // The list is redrawn in every outcome, so rows reflect the flag just written.
                if (TaskCenterActivityNew.this.adapter != null) {
                    TaskCenterActivityNew.this.adapter.notifyDataSetChanged();
                }
            }

        }.execute();
    }


    /**
     * Runs the login check and then opens the binding screen only if the passed user object still
     * has an empty phone number.
     */
    private void bindMobile(final UserInfo2 ui) {
        CheckLoginTask task = new CheckLoginTask(this, false) {
            @Override
            protected void onSuccess(String s) throws Exception {
                super.onSuccess(s);

                if (ui != null) {
                    if (StringUtil.isEmpty(ui.getTel())) {
                        //如果当前已经登录了，并且没有绑定手机
                        startActivity(BindMobileActivity.createIntent(TaskCenterActivityNew.this));
                    }
                }
            }
        };
        task.execute();
    }


    /**
     * Returns 0 when there is no stored user, no user id, or no share record for today's count.
     */
    private int getTodayShareCount() {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo == null) {
            return 0;
        }
        if (!StringUtil.isEmpty(userInfo.getUserID())) {
            ShareCountRecord shareCountRecord = AppPreferences.getShareCountRecord(userInfo.getUserID());
            if (shareCountRecord == null) {
                return 0;
            }
            return shareCountRecord.getShareCountForToday();
        }
        return 0;
    }

    /**
     * Appends a heading and one row per AppTask after the existing rows. A null or empty result
     * adds nothing, not even the heading.
     */
    private void loadInstallTasks(final Context context) {

        new LoadInstallAppInfoTask(context) {
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onSuccess(Object resultObj) throws Exception {
                List<AppTask> result = (List<AppTask>) resultObj;
                super.onSuccess(result);
                // This guards against the callback arriving when the adapter has not been created.
                if (adapter == null) {
                    return;
                }

                if (result == null || result.size() == 0) {
                    return;
                }

                adapter.addItem(new SearchKeyword("活动任务"), null);
                for (AppTask t : result) {
                    adapter.addItem(t, null);
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The notify sits in onFinally so rows added on success are drawn, and a failed
                // load still refreshes.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }
        }.execute();
    }


    private void startInstall(Context context, AppTask task) {
        checkInstall(context, task);
    }


    /**
     * Reports the device to the server before downloading. "-2" means the quota is used up, "1"
     * starts the download of the AppTask returned by getBook(), and any other status is shown raw.
     */
    private void checkInstall(Context context, final AppTask task) {
        new DeviceReportTask(context, task) {
            @Override
            protected void onSuccess(Object resultObj) throws Exception {
                String result = (String) resultObj;
                super.onSuccess(result);
                if (result.equals("-2")) {
                    ToastUtil.show(getContext(), "投放份数已用完!");
                } else if (result.equals("1")) {
                    downloadApk(getContext(), getBook());
                } else {
                    ToastUtil.show(getContext(), "error,status:" + result);
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The progress dialog covers only the report call and closes in onFinally whatever
                // the outcome.
                showProgressDialog("正在处理...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }


    /**
     * The file name is derived from the download link and appended directly to
     * PathUtil.intentDownloadPath, so that path supplies any separator. An empty link stops with a
     * toast.
     */
    private void downloadApk(Context context, final AppTask t) {
        String app_href = t.getApp_href();
        if (StringUtil.isEmpty(app_href)) {
            ToastUtil.show(context, "获取下载路径失败!");
            return;
        }
        String apkFileName = FileNameUtil.getFileName(t.getApp_href());
        MainActivity.startDownload(app_href, new File(PathUtil.intentDownloadPath + apkFileName), null);
    }

    /**
     * The adapter is released when the screen is destroyed. The null check covers a destroy that
     * happens before onCreate created it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.destory();
        }
    }

    /**
     * The Boolean result goes only to the base class; here the list is simply redrawn.
     */
    private void refreshCouponStatus() {
        new GetWechatCouponStatusTask(this) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean isCouponGeted = (Boolean) result;
                super.onSuccess(isCouponGeted);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5111 is the request code of the WeChat follow flow. The status is refreshed whatever
        // resultCode the web screen returned.
        if (requestCode == 5111) {
            refreshCouponStatus();
        }
    }
}
