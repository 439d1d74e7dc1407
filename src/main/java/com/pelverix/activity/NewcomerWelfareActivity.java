/*
 * Shows the newcomer welfare page: a list whose header holds the login prompt, invite-code entry
 * and apprentice entry, followed by one row per welfare task and then book sections grouped by
 * tag. onCreate builds the header, then loadWelfares(false, true) appends the welfare rows and, on
 * that first load, chains loadWelfareCards, which appends the tag sections through buildTagCards.
 * Later refreshes (login, returning from a task screen, app events, a claimed reward) call
 * loadWelfares(true, ...), which patches existing rows in place through welfareIndexMap instead of
 * adding rows. Row taps go through onItemClick to per-welfare handlers that check a seven-day
 * window with computeWelfareStatus before claiming with receiveReward or opening a task screen.
 * Scrolling feeds trackVisibleCards, which records each card title and book as viewed at most
 * once, using cardMap, bookTagMap and shownBookIds.
 */
package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.dialog.ShieldBackDialog;
import app.stats.StatUploader;
import app.stats.TimedCode;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.adapter.NewcomerWelfareAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.ApprenticeConfig;
import com.pelverix.model.BeanAccount;
import com.pelverix.model.BeanResultData;
import com.pelverix.model.BeanWrapper;
import com.pelverix.model.Book;
import app.bookmodel.BookSummary;
import com.pelverix.model.BookTag2;
import com.pelverix.model.CardModel;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.ReceiveRewardResult;
import com.pelverix.model.SectionCard;
import com.pelverix.model.SendStat;
import com.pelverix.model.TagContainer;
import com.pelverix.model.Tips;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.WelfareItem;
import com.pelverix.model.WelfareMoreInfo;
import com.pelverix.model.WelfarePage;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.LoadNewWelfareCardsTask;
import com.pelverix.task.LoadBookExtraTask;
import com.pelverix.task.LoadRankListTask;
import com.pelverix.task.LoadUserTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * The activity is its own click, list-item and item-action listener, so header views, list rows
 * and the grouped book rows built in buildTagCards (which receive it through setCcb) all report
 * back to this one instance.
 */
public class NewcomerWelfareActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ListItemModel.ItemActionListener {

    @InjectView(R.id.act_welfare_back)
    ImageView backButton;
    @InjectView(R.id.act_welfare_list)
    ListView listView;

    /**
     * Apprentice entry config, read in loadHeaderInfo from preferences with the default config as
     * fallback; the apprentice click in onClick takes its jump target from here.
     */
    ApprenticeConfig apprenticeInfo;

    private NewcomerWelfareAdapter adapter;
    /**
     * Set only when welfare 4 opens its task screen, so the next onResume reloads the welfare rows
     * once and clears the flag.
     */
    private boolean needRefresh = false;
    /**
     * Expiry in millis for welfare 6, taken from the stored user info after login or on the first
     * load, or from a claim result's expire time; reloads copy it into the welfare 6 item.
     */
    private long expireTime;
    private RelativeLayout loginLayout;
    private TextView loginTv;
    private LinearLayout overdueLayout;
    private TextView overdueExplain;
    private TextView overdueExplainTop, overdueExplainTop2;
    private View overdueDivider;
    private EditText codeEdit;
    private TextView receiveTv;
    private RelativeLayout codeLayout;
    private LinearLayout withoutCodeLayout;
    private LinearLayout pupilLayout;
    private ImageView pupilIcon;
    private TextView pupilTitle;
    private TextView pupilDesc;
    /**
     * Maps welfare id to adapter position, stored as j*2 because each welfare row is followed by a
     * separator row. Reloads use these positions to find the item to patch, and removing welfare 6
     * shifts every later entry down by 2.
     */
    private Map<Integer, Integer> welfareIndexMap = new HashMap<Integer, Integer>();// 福利的出现的索引
    /**
     * Filled on the first load only; the names label analytics events and the taskName of
     * buildTaskParams.
     */
    private Map<Integer, String> welfareNameMap = new HashMap<Integer, String>();// 福利对应名称
    /**
     * Book id to the name of the tag section the book was placed in, used as the prefix of book
     * click and view event targets; a book that appears in two sections keeps the later tag's
     * name.
     */
    private Map<String, String> bookTagMap=new HashMap<String, String>();
    /**
     * Card models keyed by the adapter position of each section's title row, filled by putCard
     * while buildTagCards appends sections.
     */
    private SparseArray<CardModel> cardMap = new SparseArray<CardModel>();
    /**
     * shownFirst and shownLast hold the inclusive list-position range last handled by
     * trackVisibleCards, with -1 meaning none yet; scrollFirst and scrollEnd hold the latest
     * onScroll window with an exclusive end.
     */
    private int shownFirst = -1, shownLast = -1, scrollFirst = -1, scrollEnd = -1;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            scrollFirst = firstVisibleItem;
            // visibleItemCount makes scrollEnd exclusive, so the inclusive last index passed on is
            // scrollEnd - 1; for firstVisibleItem 2 and visibleItemCount 5 the range checked is
            // 2..6. These are list positions, so the header view counts as position 0.
            scrollEnd = firstVisibleItem + visibleItemCount;
            trackVisibleCards(firstVisibleItem, scrollEnd - 1);
        }
    };

    /**
     * Dedupe map whose values are always empty strings; card titles and book ids share it as keys,
     * so each title and each book id is recorded as viewed at most once per activity instance.
     */
    private Map<String, String> shownBookIds = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the page view, with the behaviour path attached, before any views are set up.
        StatUploader.addToDB(createPageTrack(ActionType.view, PageName.page_self.name()).addPageHistoryMap(getBehaviorPath()));

        DroidUtil.reportEventByName("Newbie_PV");

        // initHeader binds the header views that loadHeaderInfo and loadWelfares write to, and it
        // calls addHeaderView before setAdapter below, the order older platform versions require.
        initHeader();
        loadHeaderInfo();
        backButton.setOnClickListener(this);
        adapter = new NewcomerWelfareAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(scrollListener);

        // First load: appends the welfare rows and then chains loadWelfareCards.
        loadWelfares(false, true);

        if (getIntent() != null) {
            // A non-zero goldBean extra shows the reward popup on arrival; posting it to the list
            // view defers it until onCreate has returned and the current message is done.
            int bean = getIntent().getIntExtra("goldBean", 0);

            if (bean != 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.showReceiveRewardPopup(NewcomerWelfareActivity.this, 0, bean);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reload only patches existing rows, so coming back from the welfare 4 task screen
        // updates statuses without adding duplicate rows.
        if (needRefresh) {
            loadWelfares(true, false);
            needRefresh = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == loginTv) {
            DroidUtil.reportEventByName("Newbie_Login_Click");
            StatUploader.addToDB(createPageTrack(ActionType.click, "立即登录_button"));
            loginAndRefresh();
        } else if (v == overdueExplain || v == overdueDivider || v == overdueExplainTop || v == overdueExplainTop2) {
            DroidUtil.reportEventByName("Newbie_Rule_Click");
            StatUploader.addToDB(createPageTrack(ActionType.click, "福利说明_button"));
            showRuleDialog(this);
        } else if (v == receiveTv) {
            submitInviteCode();
        } else if (v == pupilLayout) {
            StatUploader.addToDB(createPageTrack(ActionType.click, "邀请收徒入口"));
            // CheckLoginHighTask gates the jump on login; onSuccess uses the configured land
            // target, or the default config's target when that is null, then routes there.
            new CheckLoginHighTask(this) {
                @Override
                protected void onSuccess(Void aVoid) throws Exception {
                    super.onSuccess(aVoid);
                    JumpTarget jumpTarget = apprenticeInfo.getLand();
                    if (jumpTarget == null) {
                        jumpTarget = ApprenticeConfig.getDefaultApprenticeConfigInfo().getLand();
                    }
                    // The temporary intent data carries the source class, page history and
                    // behaviour extras from buildCommonParams to the routed screen.
                    jumpTarget.setTempIntentData(buildCommonParams());
                    LandRouter.dispatchLand(NewcomerWelfareActivity.this, jumpTarget);
                }
            }.execute();
        }
    }

    /**
     * Collects the source class name and this page's history as JSON, plus the behaviour extras
     * serialized with Gson only when that map is non-null and non-empty.
     */
    private Map<String, String> buildCommonParams() {
        Map<String, String> commParams = new HashMap<>();
        commParams.put("_s_from_m_address_e_", NewcomerWelfareActivity.class.getName());
        commParams.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getIntent(), null));
        Map<String, Object> behaviorExtras = getBehaviorExtras();
        if (behaviorExtras != null && behaviorExtras.size() > 0) {
            commParams.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(behaviorExtras));
        }
        return commParams;
    }

    /**
     * The explanation layout is inflated twice: one copy goes to setView, and after show() the
     * window content is replaced by the other copy, which is the one whose button gets the dismiss
     * listener. setContentView has to come after show(), because AlertDialog installs its own
     * content the first time it is shown and would replace it otherwise.
     */
    private void showRuleDialog(Context act) {
        final AlertDialog dialog = ShieldBackDialog.create(act);

        //获取dialog布局
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_welfare_explain_layout, null);
        //设置自定义dialog界面
        dialog.setView(((Activity) act).getLayoutInflater().inflate(R.layout.dialog_welfare_explain_layout, null));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);

        //获取自定义dialog中控件对象
        View known = view.findViewById(R.id.dialog_welfare_explain_known);
        known.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Submits the typed invite code through LoadBookExtraTask, with a progress dialog open from
     * onPreExecute to onFinally. Empty input stops with a toast before any request. A null wrapper
     * ends silently, null data shows a generic failure toast, a status other than 200 shows the
     * server's message, and 200 records the claim, shows the bean popup and swaps to the
     * apprentice entry.
     */
    private void submitInviteCode() {
        String code = codeEdit.getText().toString();
        if (StringUtil.isEmpty(code)) {
            ToastUtil.show(this, "邀请码不能为空！");
            return;
        }
        hideSoftInput(codeEdit.getWindowToken());
        new LoadBookExtraTask(this, code) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                BeanWrapper beanWrapper = (BeanWrapper) result;
                super.onSuccess(beanWrapper);
                if (beanWrapper == null) {
                    return;
                }
                BeanResultData data = beanWrapper.getData();
                if (data == null) {
                    ToastUtil.show(NewcomerWelfareActivity.this, "领取失败，请稍后再试！");
                    return;
                }
                if (data.getStatus() != 200) {
                    ToastUtil.show(NewcomerWelfareActivity.this, data.getMessage());
                    //显示领取结果
                    return;
                } else {
                    StatUploader.addToDB(createPageTrack(ActionType.click, "领取邀请码奖励_button"));
                    ShareHelper.showReceiveRewardPopup(NewcomerWelfareActivity.this, 0, beanWrapper.getBean());
                }
                // Reached only on status 200, since every failure branch returns earlier; the code
                // entry therefore stays visible after a failure so the user can try again.
                showWithoutCode();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                NewcomerWelfareActivity.this.showProgressDialog("正在领取...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                NewcomerWelfareActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Hides the invite-code entry, shows the apprentice entry and records a view of it, the same
     * switch updateHeaderByMaster makes for masters.
     */
    private void showWithoutCode() {
        codeLayout.setVisibility(View.GONE);
        withoutCodeLayout.setVisibility(View.VISIBLE);
        StatUploader.addToDB(createPageTrack(ActionType.view, "邀请收徒入口"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header view, so subtracting getHeaderViewsCount gives the
        // adapter index; a tap on the header gives a negative index and fails the range check.
        int realPosition = position - listView.getHeaderViewsCount();

        if (realPosition >= 0 && realPosition < adapter.getCount()) {
            ListItemModel listItem = adapter.getItemAt(realPosition);

            if (listItem == null) {
                return;
            }

            Intent intent = null;
            int itemViewType = listItem.getItemViewType();

            // None of these view types, which include spacer rows (5), separators (7) and
            // grouped-book rows (0), act on a row tap.
            if (itemViewType == 5 || itemViewType == 7 || itemViewType == 0 || itemViewType == 2) {
                return;
            } else if (itemViewType == 9) {
                return;
            } else if (itemViewType == 10) {
                return;
            } else if (itemViewType == 11) {
                return;
            } else if (itemViewType == 12) {
                return;
            } else if (itemViewType == 13) {
                return;
            } else if (itemViewType == 14) {
                return;
            } else if (itemViewType == 15) {
                return;
            } else if (itemViewType == 16) {
                return;
            } else if (itemViewType == adapter.getBaseViewTypeCount()) {
                onWelfareClick((WelfareItem) listItem.getData());
            } else if (itemViewType == adapter.getBaseViewTypeCount() + 1) {
                // The more-welfare row is recorded as task id -1 with a fixed name and opens the
                // sign-in detail screen.
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("taskName", "更多福利");
                paramsMap.put("taskId", -1);
                StatUploader.addToDB(createEvent(ActionType.click, "去完成_button", paramsMap));

                startActivity(SignDetailActivity.createIntent(this));
                //福利签到详情
            } else if (itemViewType == 1 || itemViewType == 4 || itemViewType == 6 || itemViewType == 8) {
                // Single-book rows: the tag name from bookTagMap prefixes the event target, and
                // the same page-from code as callback is attached before book details open.
                Book book = (Book) listItem.getData();
                DroidUtil.reportEventWithKeyValue("Newbie_Card", bookTagMap.get(book.getBookID()) + "<<" + book.getBookTitle() + ">>");
                StatUploader.addToDB(createEvent(ActionType.click, bookTagMap.get(book.getBookID()) + "_item", book.buildParamsMap()));
                intent = BookDetailsActivity.createIntent(this, book, NewcomerWelfareActivity.class.getSimpleName());
                SupperActivity.attachPageFrom(TimedCode.create("82"), intent);
                startActivity(intent);
            } else if (itemViewType == 3) {
                // Section title row: opens the section's full list by its card type id and title,
                // then records the tap.
                SectionCard<String> card = (SectionCard<String>) listItem.getData();
                intent = NewBookListActivity.buildVipChannelMoreIntent(this, card.getCardTypeId(),
                        card.getTitle());
                SupperActivity.attachPageFrom(TimedCode.create("82"), intent);
                startActivity(intent);
                DroidUtil.reportEventWithKeyValue("Newbie_More", card.getTitle());
                StatUploader.addToDB(createPageTrack(ActionType.click, card.getTitle() + "_更多_button"));
            }
        }
    }

    /**
     * Claims and task jumps need a real login, so no user or a temporary user gets a prompt toast
     * instead. Welfare ids outside 1..6 fall through the switch and do nothing.
     */
    private void onWelfareClick(WelfareItem item) {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();

        if (userInfo2 == null || userInfo2.isTempUser()) {
            ToastUtil.show(this, "请点击上方登录按钮，登录后即可开启");
            return;
        }

        switch (item.getWelfare()) {

            case 1:
                handleWelfareType1(item.getStatus(), item.getUserCreateDate(), item.getNowTime());
                break;
            case 2:
                handleWelfareType2(item.getStatus(), item.getUserCreateDate(), item.getNowTime());
                break;
            case 3:
                handleWelfareType3(item.getStatus(), item.getUserCreateDate(), item.getNowTime());
                break;
            case 4:
                handleWelfareType4(item.getStatus(), item.getUserCreateDate(), item.getNowTime());
                break;
            case 5:
                handleWelfareType5(item.getStatus(), item.getUserCreateDate(), item.getNowTime());
                break;
            case 6:
                handleWelfareType6(item.getStatus(), item.getUserCreateDate(), item.getNowTime());
                break;
        }
    }

    /**
     * Pattern shared by the handlers: outside the window, an expired welfare already claimed
     * (status 2) toasts "已领取" and anything else gets the expired or not-open toast; inside the
     * window, status 2 and -1 do nothing. Welfare 1 is open from registration day (predateCount 0)
     * and claims directly for any remaining status.
     */
    private void handleWelfareType1(int status, String userCreateDate, String nowTime) {
        int welfareStatus = computeWelfareStatus(userCreateDate, nowTime, 0);

        if (welfareStatus == -1 || welfareStatus == 0) {
            if (welfareStatus == -1) {
                if (status == 2) {
                    ToastUtil.show(this, "已领取");
                } else {
                    showWelfareUnavailable(welfareStatus);
                }
            } else {
                showWelfareUnavailable(welfareStatus);
            }
            return;
        }

        if (status == 2 || status == -1) {
            return;
        }

        DroidUtil.reportEventWithKeyValue("Newbie_Get_Click", welfareNameMap.get(1));

        StatUploader.addToDB(createEvent(ActionType.click, "领取_button", buildTaskParams(1)));

        receiveReward(1);
    }

    /**
     * Opens at midnight four days after registration day (predateCount 5). Status 0 opens the
     * R1Activity task screen and sets needRefresh so onResume reloads; status 1 claims; any other
     * status does nothing.
     */
    private void handleWelfareType4(int status, String userCreateDate, String nowTime) {
        int welfareStatus = computeWelfareStatus(userCreateDate, nowTime, 5);

        if (welfareStatus == -1 || welfareStatus == 0) {
            if (welfareStatus == -1) {
                if (status == 2) {
                    ToastUtil.show(this, "已领取");
                } else {
                    showWelfareUnavailable(welfareStatus);
                }
            } else {
                showWelfareUnavailable(welfareStatus);
            }

            return;
        }

        if (status == 2 || status == -1) {
            return;
        }

        if (status == 0) {
            DroidUtil.reportEventWithKeyValue("Newbie_Go_Done", welfareNameMap.get(4));

            StatUploader.addToDB(createEvent(ActionType.click, "去完成_button", buildTaskParams(4)));

            startActivity(R1Activity.createIntent(this, getClass().getName()));
            needRefresh = true;

            return;
        }

        if (status == 1) {
            DroidUtil.reportEventWithKeyValue("Newbie_Get_Click", welfareNameMap.get(4));

            StatUploader.addToDB(createEvent(ActionType.click, "领取_button", buildTaskParams(4)));

            receiveReward(4);
        }
    }

    /**
     * Analytics params for a welfare task; taskName is null for an id the first load did not
     * record.
     */
    private Map<String, Object> buildTaskParams(int welfare) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskName", welfareNameMap.get(welfare));
        params.put("taskId", welfare);

        return params;
    }

    /**
     * Returns -1 once now is more than seven days (604,800,000 ms) past midnight of registration
     * day, 0 before the opening threshold, and 1 otherwise. The threshold is predateCount - 1 days
     * after that midnight: 0 gives -1 days (open from the start), 3 gives 2 days, 5 gives 4, 7
     * gives 6. For a user registered at 15:30 on day D, welfare 5 opens at 00:00 on D+6 and is
     * expired after 00:00 on D+7.
     */
    private int computeWelfareStatus(String userCreateDate, String nowTime, int predateCount) {
        // Drops the time of day by replacing everything from the first space with " 00:00:00"; a
        // create date with no space makes indexOf return -1, and substring then throws.
        userCreateDate = userCreateDate.replace(userCreateDate.substring(userCreateDate.indexOf(" ")), " 00:00:00");

        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        long userCreateDateMillons = DateUtil2.getMillonsByDateStr(userCreateDate, dateFormat);
        long nowTimeMillons = DateUtil2.getMillonsByDateStr(nowTime, dateFormat);

        if (nowTimeMillons > userCreateDateMillons + 7 * 24 * 60 * 60 * 1000L) {
            return -1;// 过期
        }

        // Only negative counts change here; 0 stays 0 and the next line turns it into -1.
        if (predateCount - 1 < 0) {
            predateCount = 0;
        }
        predateCount = predateCount - 1;

        if (nowTimeMillons < userCreateDateMillons + predateCount * 24 * 60 * 60 * 1000L) {
            return 0;// 活动未开启
        }

        return 1;// 开启
    }

    private void showWelfareUnavailable(int welfareStatus) {
        // -1 gives the expired toast, any other value the not-yet-open toast.
        ToastUtil.show(this, welfareStatus == -1 ? "活动已过期!" : "活动暂未开启!");
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        // Both SettingService event codes below trigger the same reload, posted through
        // postRunOnUi so the adapter is changed on the UI thread.
        super.executeEvent(appEvent);

        // 刷新
        if (appEvent.getWhat() == SettingService.WHAT_E) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadWelfares(true, false);
                }
            });
        } else if (appEvent.getWhat() == SettingService.WHAT_UPPER_D) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    loadWelfares(true, false);
                }
            });
        }
    }

    /**
     * Opens at midnight six days after registration day (predateCount 7). Status 0 sends the user
     * to main tab 0 without setting needRefresh; any other status left after the guards claims.
     */
    private void handleWelfareType5(int status, String userCreateDate, String nowTime) {
        int welfareStatus = computeWelfareStatus(userCreateDate, nowTime, 7);
        if (welfareStatus == -1 || welfareStatus == 0) {


            if (welfareStatus == -1) {
                if (status == 2) {
                    ToastUtil.show(this, "已领取");
                } else {
                    showWelfareUnavailable(welfareStatus);
                }
            } else {
                showWelfareUnavailable(welfareStatus);
            }
            return;
        }

        if (status == 2 || status == -1) {
            return;
        }

        if (status == 0) {
            DroidUtil.reportEventWithKeyValue("Newbie_Go_Done", welfareNameMap.get(5));

            StatUploader.addToDB(createEvent(ActionType.click, "去完成_button", buildTaskParams(5)));

            startActivity(MainActivity.createIntentForTab(this, 0));
            return;
        }

        DroidUtil.reportEventWithKeyValue("Newbie_Get_Click", welfareNameMap.get(5));

        StatUploader.addToDB(createEvent(ActionType.click, "领取_button", buildTaskParams(5)));

        receiveReward(5);
    }

    /**
     * Open for the whole seven-day window, like welfare 1, and claims for any status other than 2
     * and -1; the click event is recorded right after the claim task is started.
     */
    private void handleWelfareType6(int status, String userCreateDate, String nowTime) {
        int welfareStatus = computeWelfareStatus(userCreateDate, nowTime, 0);

        if (welfareStatus == 0 || welfareStatus == -1) {
            if (welfareStatus == -1) {
                if (status == 2) {
                    ToastUtil.show(this, "已领取");
                } else {
                    showWelfareUnavailable(welfareStatus);
                }
            } else {
                showWelfareUnavailable(welfareStatus);
            }

            return;
        }

        if (status == 2 || status == -1) {
            return;
        }

        receiveReward(6);

        StatUploader.addToDB(createEvent(ActionType.click, "领取_button", buildTaskParams(6)));
    }

    /**
     * Claims a welfare through LoadRankListTask, with a progress dialog open from onPreExecute to
     * onFinally. Status 0 and 1 count as success and go to showRewardResult with the task's
     * welfare type; 2 asks to retry later, 6 reports a device mismatch, and 3, 4, 5 or any other
     * value report already claimed or expired. A null result ends with no message.
     */
    private void receiveReward(final int welfare) {
        new LoadRankListTask(this, welfare) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                ReceiveRewardResult receiveRewardResult = (ReceiveRewardResult) result;
                super.onSuccess(receiveRewardResult);

                if (receiveRewardResult == null) {
                    return;
                }

                String tips = "";
                int status = receiveRewardResult.getStatus();

                switch (status) {
                    case 0:
                    case 1:
                        showRewardResult(receiveRewardResult, getWelfareType());
                        break;

                    case 2:
                        tips = "领取失败，请稍后再试";
                        break;

                    case 6:
                        tips = "当前设备与账号注册设备不一致，无法领取";
                        break;
                    case 3:
                    case 4:
                    case 5:
                    default:
                        tips = "本设备已领取或者已过期";
                        break;
                }

                // tips stays empty on the success path, where showRewardResult already gave the
                // feedback.
                if (StringUtil.isNotEmpty(tips)) {
                    ToastUtil.show(NewcomerWelfareActivity.this, tips);
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                NewcomerWelfareActivity.this.showProgressDialog("正在领取...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                NewcomerWelfareActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Reward 1 shows the bean popup with num and bean count; 2 and 3 show a two-second tip built
     * from num, so reward 2 with num 7 reads "领取成功：获得 7 天VIP"; other codes show a plain success
     * tip. For welfare 6 it also sends the location event and replaces expireTime when the result
     * carries an expire time, which the reload at the end copies into the welfare 6 row.
     */
    private void showRewardResult(ReceiveRewardResult result, int rankType) {
        String tips = "";

        if (result.getReward() == 1) {
            tips = String.format("领取成功：代金券 + %d", result.getNum());
        } else if (result.getReward() == 2) {
            tips = String.format("领取成功：获得 %d 天VIP", result.getNum());
        } else if (result.getReward() == 3) {
            tips = "领取成功：获得" + result.getNum() + "天全场免费";
        } else {
            tips = "领取成功";
        }

        if (rankType == 6) {
            MainActivity.sendLocationEvent(BaseApplication.getDefaultMessageSender(), getLocation());

            if (StringUtil.isNotEmpty(result.getExpireTime())) {
                expireTime = DateUtil2.getMillonsByDateStr(result.getExpireTime(), "yyyy-MM-dd HH:mm:ss");
            }
        }
        if (result.getReward() == 1) {
            ShareHelper.showReceiveRewardPopup(this, result.getNum(), result.getBeanNum());
        } else {
            Tips.makeTips(this, 2000).show(tips);
        }

        // The reload patches statuses so the claimed row reflects its new state.
        loadWelfares(true, false);
    }

    /**
     * Open from registration day (predateCount 0). Status 0 opens phone binding; status 1 has no
     * branch here, so a tap on it does nothing.
     */
    private void handleWelfareType2(int status, String userCreateDate, String nowTime) {
        int welfareStatus = computeWelfareStatus(userCreateDate, nowTime, 0);
        if (welfareStatus == -1 || welfareStatus == 0) {

            if (welfareStatus == -1) {
                if (status == 2) {
                    ToastUtil.show(this, "已领取");
                } else {
                    showWelfareUnavailable(welfareStatus);
                }
            } else {
                showWelfareUnavailable(welfareStatus);
            }

            return;
        }

        if (status == 2 || status == -1) {
            return;
        }

        if (status == 0) {
            DroidUtil.reportEventWithKeyValue("Newbie_Go_Done", welfareNameMap.get(2));
            StatUploader.addToDB(createEvent(ActionType.click, "去完成_button", buildTaskParams(2)));
            startActivity(BindMobileActivity.createIntent(this));
            return;
        }
    }

    /**
     * Opens at midnight two days after registration day (predateCount 3). Status 0 opens the web
     * page under request code 5112, and onActivityResult reloads on return; status 1 does nothing
     * here.
     */
    private void handleWelfareType3(int status, String userCreateDate, String nowTime) {
        int welfareStatus = computeWelfareStatus(userCreateDate, nowTime, 3);
        if (welfareStatus == -1 || welfareStatus == 0) {
            if (welfareStatus == -1) {
                if (status == 2) {
                    ToastUtil.show(this, "已领取");
                } else {
                    showWelfareUnavailable(welfareStatus);
                }
            } else {
                showWelfareUnavailable(welfareStatus);
            }

            return;
        }

        if (status == 2 || status == -1) {
            return;
        }

        if (status == 0) {
            DroidUtil.reportEventWithKeyValue("Newbie_Go_Done", welfareNameMap.get(3));

            StatUploader.addToDB(createEvent(ActionType.click, "去完成_button", buildTaskParams(3)));

            startActivityForResult(BarHasSharedWebActivity.createIntent(this, "关注流程",
                    "https://c.books.example/WebResource/page/spa/concernWechatNew.html?hostsdk=unshareable", false), 5112);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code welfare 3 uses; resultCode and data are not checked, so any
        // return reloads.
        if (requestCode == 5112) {
            loadWelfares(true, false);
        }
    }

    /**
     * Inflates the header, binds its views and click targets and adds it as a list header, which
     * is why list positions elsewhere are shifted by getHeaderViewsCount.
     */
    private void initHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_new_welfare_layout, null);

        codeLayout = headerView.findViewById(R.id.header_new_welfare_code_layout);
        withoutCodeLayout = headerView.findViewById(R.id.header_new_welfare_without_code_layout);
        pupilLayout = headerView.findViewById(R.id.fg_user_center_head_view_pupil_layout);
        pupilLayout.setOnClickListener(this);
        pupilIcon = headerView.findViewById(R.id.fg_user_center_head_view_pupil_icon);
        pupilTitle = headerView.findViewById(R.id.fg_user_center_head_view_pupil_title);
        pupilDesc = headerView.findViewById(R.id.fg_user_center_head_view_pupil_desc);
        loginLayout = headerView.findViewById(R.id.header_new_welfare_login_layout);
        loginTv = headerView.findViewById(R.id.header_new_welfare_login_tv);
        loginTv.setOnClickListener(this);
        overdueExplainTop = headerView.findViewById(R.id.header_new_welfare_overdue_explain_top);
        overdueExplainTop.setOnClickListener(this);
        overdueExplainTop2 = headerView.findViewById(R.id.header_new_welfare_overdue_explain_top2);
        overdueExplainTop2.setOnClickListener(this);
        overdueLayout = headerView.findViewById(R.id.header_new_welfare_overdue_layout);
        overdueExplain = headerView.findViewById(R.id.header_new_welfare_overdue_explain);
        overdueExplain.setOnClickListener(this);
        overdueDivider = headerView.findViewById(R.id.header_new_welfare_overdue_divider);
        overdueDivider.setOnClickListener(this);
        codeEdit = headerView.findViewById(R.id.header_new_welfare_code);// 邀请码
        receiveTv = headerView.findViewById(R.id.header_new_welfare_receive);
        receiveTv.setOnClickListener(this);

        // The divider's width is set to the drawn pixel width of "福利说明" measured with
        // overdueExplain's paint.
        float overdueExplainWidth = overdueExplain.getPaint().measureText("福利说明");

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overdueDivider.getLayoutParams();
        layoutParams.width = (int) overdueExplainWidth;
        overdueDivider.setLayoutParams(layoutParams);

        listView.addHeaderView(headerView);
    }

    /**
     * Title, description and image each overwrite the header layout's content only when non-empty,
     * so an empty config field keeps what the layout shows.
     */
    private void loadHeaderInfo() {
        apprenticeInfo = AppPreferences.getApprenticeConfig();
        if (apprenticeInfo == null) {
            apprenticeInfo = ApprenticeConfig.getDefaultApprenticeConfigInfo();
        }
        String title = apprenticeInfo.getTitle();
        if (StringUtil.isNotEmpty(title)) {
            pupilTitle.setText(title);
        }
        String desc = apprenticeInfo.getDesc();
        if (StringUtil.isNotEmpty(desc)) {
            pupilDesc.setText(desc);
        }
        String imgUrl = apprenticeInfo.getImg();
        if (StringUtil.isNotEmpty(imgUrl)) {
            ImageLoaderUtil.displayImageWithDefault(imgUrl, pupilIcon);
        }
    }

    /**
     * After CheckLoginHighTask succeeds, takes the expiry from the stored user info and reloads
     * with progress allowed; being a reload, it patches only rows the first load created.
     */
    private void loginAndRefresh() {
        new CheckLoginHighTask(this) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);

                DroidUtil.reportEventByName("Newbie_Login_Done");

                UserInfo2 userInfo2 = AppPreferences.getUserInfo();

                if (userInfo2 != null) {
                    expireTime = userInfo2.getNewUserExpireTime();
                }

                loadWelfares(true, true);
            }
        }.execute();
    }

    /**
     * The login bar shows for no user or a temporary user. The overdue bar shows only when the
     * seven-day window has passed and the login bar is hidden, so a logged-out user never sees
     * both.
     */
    private void updateOverdueVisibility(String userCreateDate, String nowTime) {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();

        if (userInfo2 != null && !userInfo2.isTempUser()) {//登录了
            loginLayout.setVisibility(View.GONE);
        } else {//未登录
            loginLayout.setVisibility(View.VISIBLE);
        }

        // Reads the visibility set just above, so the login decision has to be made first.
        if (computeWelfareStatus(userCreateDate, nowTime, 0) == -1 && loginLayout.getVisibility() == View.GONE) {
            overdueLayout.setVisibility(View.VISIBLE);
        } else {
            overdueLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With isReload false it appends welfare rows and then loads the tag cards; with true it only
     * updates rows already present and closes the progress dialog itself. Both paths open the
     * progress dialog in onPreExecute.
     */
    private void loadWelfares(boolean isReload, boolean canShowProgress) {
        new LoadUserTask(this, canShowProgress) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                WelfarePage welfarePage = (WelfarePage) result;
                super.onSuccess(welfarePage);
                // When the task reports a refresh, its user account decides whether the header
                // shows the invite-code entry or the apprentice entry; this runs even if the page
                // turns out null.
                if (isRefresh()) {
                    updateHeaderByMaster(getUserInfo());//更新头部收徒信息
                }

                if (welfarePage == null) {
                    return;
                }

                List<WelfareItem> welfareList = welfarePage.getWelfares();

                // A null or empty list stops before the overdue bar or any row changes, and on a
                // first load no more-welfare row is added either.
                if (welfareList == null || welfareList.size() == 0) {
                    return;
                }

                updateOverdueVisibility(welfarePage.getUserCreateDate(), welfarePage.getNowTime());

                boolean hasNewUser = false;

                for (int j = 0; j < welfareList.size(); j++) {
                    WelfareItem item = welfareList.get(j);

                    // hasNewUser records whether the server still returns welfare 6, for the
                    // removal step after the loop.
                    if (item.getWelfare() == 6) {
                        hasNewUser = true;
                    }

                    // On reload only welfares that already have a row from the first load are
                    // patched. A welfare id without a row is skipped.
                    if (isReload) {
                        Integer index = welfareIndexMap.get(item.getWelfare());
                        if (index == null) {
                            continue;
                        }
                        // The stored item object is changed in place; notifyDataSetChanged at the
                        // end redraws it.
                        WelfareItem welfareItem = (WelfareItem) adapter.getItemAt(index).getData();
                        welfareItem.setUserCreateDate(welfarePage.getUserCreateDate());
                        welfareItem.setStatus(item.getStatus());
                        welfareItem.setNowTime(welfarePage.getNowTime());

                        if (item.getWelfare() == 6) {
                            welfareItem.setExpireTime(expireTime);
                        }
                    } else {
                        // j*2 matches the adapter because every welfare row but the last is
                        // followed by one separator; three welfares sit at positions 0, 2 and 4.
                        welfareIndexMap.put(item.getWelfare(), j * 2);
                        welfareNameMap.put(item.getWelfare(), item.getName());

                        item.setUserCreateDate(welfarePage.getUserCreateDate());
                        item.setNowTime(welfarePage.getNowTime());

                        // A welfare 6 already claimed gets its expiry from the stored user info,
                        // when there is one.
                        if (item.getWelfare() == 6 && item.getStatus() == 2) {
                            UserInfo2 userInfo2 = AppPreferences.getUserInfo();

                            if (userInfo2 != null) {
                                expireTime = userInfo2.getNewUserExpireTime();
                                item.setExpireTime(expireTime);
                            }
                        }

                        adapter.add(new ListItemModel(adapter.getBaseViewTypeCount(), item));

                        if (j != welfareList.size() - 1) {
                            adapter.add(new ListItemModel(7));
                        }
                    }
                }

                try {
                    // On reload, a welfare 6 the server no longer returns loses its row and the
                    // row after it (two removeAt calls at one index), and later indices drop by 2:
                    // with welfare 6 at 2 and another welfare at 4, the other moves to 2.
                    // Exceptions are printed and the rest of onSuccess still runs.
                    if (isReload && welfareIndexMap.containsKey(6) && !hasNewUser) {
                        int removed = welfareIndexMap.get(6);
                        adapter.removeAt(removed);
                        adapter.removeAt(removed);

                        welfareIndexMap.remove(6);
                        for (Map.Entry<Integer, Integer> entry : welfareIndexMap.entrySet()) {
                            if (entry.getValue() > removed) {
                                entry.setValue(entry.getValue() - 2);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                WelfareMoreInfo info = welfarePage.getMoreWelfare();

                // The more-welfare entry, after its own separator, is added on the first load
                // only.
                if (!isReload && info != null) {
                    adapter.add(new ListItemModel(7));
                    adapter.add(new ListItemModel(adapter.getBaseViewTypeCount() + 1, info));
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                NewcomerWelfareActivity.this.showProgressDialog("请稍后...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // On the first load the progress dialog stays open here and loadWelfareCards
                // closes it when the cards finish; reloads close it here.
                if (!isReload) {
                    loadWelfareCards();
                } else {
                    NewcomerWelfareActivity.this.closeProgressDialog();
                }
            }
        }.execute();
    }

    /**
     * A null account leaves the header as it is. Masters see the apprentice entry, everyone else
     * the invite-code entry, and a view event for the entry shown is recorded on every call.
     */
    private void updateHeaderByMaster(BeanAccount account) {
        if (account == null) {
            return;
        }

        if (account.isMaster()) {
            codeLayout.setVisibility(View.GONE);
            withoutCodeLayout.setVisibility(View.VISIBLE);
            StatUploader.addToDB(createPageTrack(ActionType.view, "邀请收徒入口"));
        } else {
            StatUploader.addToDB(createPageTrack(ActionType.view, "填写邀请码"));
            codeLayout.setVisibility(View.VISIBLE);
            withoutCodeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the tag sections and appends them after the welfare rows; its onFinally closes the
     * progress dialog left open by the first loadWelfares.
     */
    private void loadWelfareCards() {
        new LoadNewWelfareCardsTask(this) {
            @Override
            protected void onSuccess(Object resultObj) throws Exception {
                TagContainer result = (TagContainer) resultObj;
                super.onSuccess(result);

                if (result == null) {
                    return;
                }

                List<BookTag2> tag2List = result.getTags();

                buildTagCards(tag2List);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                NewcomerWelfareActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Appends one section per tag with 3 to 15 books; tags with none, fewer or more are skipped
     * entirely. Each section starts with a spacer row (5) and a title row (3) whose card is stored
     * at its adapter position, then book rows shaped by the tag's layout. Rows go to the end of
     * the adapter, after the welfare rows, so welfareIndexMap positions are unaffected.
     */
    private void buildTagCards(List<BookTag2> tags) {

        for (int i = 0; i < tags.size(); i++) {

            BookTag2 tag = tags.get(i);
            String categoryIds = "" + tag.getId();
            String tagName = tag.getName();

            SendStat sendStat = new SendStat();
            sendStat.setFrom(tag.getTagDataSource());
            sendStat.setTagName(tagName);

            int perNums = BookShelfFragment.getFixedHeaderCount();
            int layout = tag.getLayout();
            List<BookSummary> bsList = tag.getBooks();
            if (bsList == null || bsList.size() == 0) {
                continue;
            }
            if (bsList.size() < 3) {
                continue;
            }
            if (bsList.size() > 15) {
                continue;
            }

            // Every book of the section gets the tag name before the layout branches, including
            // books a layout does not display.
            for (BookSummary item:bsList){
                bookTagMap.put(item.getId(),tagName);
            }

            // hasMore for the title card is true when the tag's total count exceeds 3, whatever
            // number of books came back.
            boolean hasMore = tag.getTempTotalCount() > 3;

            // Layout 1 and 12..17: each book is its own type 4 row, with a type 7 separator
            // between books but not after the last.
            if (layout == 1 || (layout >= 12 && layout <= 17)) {
                ListItemModel<String> headerListItem = new ListItemModel<>(5);
                adapter.add(headerListItem);

                ListItemModel<Object> titleListItem = new ListItemModel<>(3);

                titleListItem.setData(new SectionCard(tagName, categoryIds, getCardColor(), hasMore));

                // adapter.getCount() before the add is the index the title row is about to take,
                // which is the key trackVisibleCards looks up.
                putCard(adapter.getCount(), tag.getTempCard());// card for display

                adapter.add(titleListItem);
                if (bsList.size() > 0) {
                    for (int j = 0; j < bsList.size(); j++) {
                        Book book = bsList.get(j).toBook();
                        ListItemModel<Book> bookListItem = new ListItemModel<>(4);
                        bookListItem.setStat(sendStat);
                        bookListItem.setData(book);
                        adapter.add(bookListItem);
                        if (j != bsList.size() - 1)
                            adapter.add(new ListItemModel(7));
                    }
                }
            } else if (layout == 2) {
                // Layout 2: the first book is a type 4 row and the rest are type 8 rows, with
                // separators between the type 8 rows but none after the first book.
                ListItemModel<String> headerListItem = new ListItemModel<>(5);
                adapter.add(headerListItem);

                ListItemModel<Object> titleListItem = new ListItemModel<>(3);

                titleListItem.setData(new SectionCard(tagName, categoryIds, getCardColor(), hasMore));

                putCard(adapter.getCount(), tag.getTempCard());// card for display

                adapter.add(titleListItem);

                if (bsList.size() > 0) {
                    Book book = bsList.get(0).toBook();
                    ListItemModel<Book> bookListItem = new ListItemModel<>(4);
                    bookListItem.setStat(sendStat);
                    bookListItem.setData(book);
                    adapter.add(bookListItem);

                    for (int j = 1; j < bsList.size(); j++) {
                        Book nextBook = bsList.get(j).toBook();
                        ListItemModel<Book> listItem1 = new ListItemModel<>(8);
                        listItem1.setStat(sendStat);
                        listItem1.setData(nextBook);
                        adapter.add(listItem1);
                        if (j != bsList.size() - 1) {
                            adapter.add(new ListItemModel(7));
                        }
                    }
                }
            } else if (layout == 3) {
                // Layout 3: the first book is a type 6 row and all the others go together into one
                // grouped type 0 row.
                ListItemModel<String> headerListItem = new ListItemModel<>(5);
                adapter.add(headerListItem);

                ListItemModel<Object> titleListItem = new ListItemModel<>(3);

                titleListItem.setData(new SectionCard(tagName, categoryIds, getCardColor(), hasMore));
                putCard(adapter.getCount(), tag.getTempCard());// card for display

                adapter.add(titleListItem);

                if (bsList.size() > 0) {
                    Book book = bsList.get(0).toBook();
                    ListItemModel<Book> bookListItem = new ListItemModel<>(6);
                    bookListItem.setStat(sendStat);
                    bookListItem.setData(book);
                    adapter.add(bookListItem);

                    List<Book> listBooks = new ArrayList<>();

                    for (int j = 1; j < bsList.size(); j++) {
                        listBooks.add(bsList.get(j).toBook());
                    }

                    ListItemModel<List<Book>> listItem = new ListItemModel<>(0);
                    listItem.setCcb(this);

                    listItem.setStat(sendStat);
                    listItem.setData(listBooks);
                    adapter.add(listItem);
                }
            } else if (layout != 6 && layout != 7 && layout != 9) {
                // Any other layout except 6, 7 and 9: the first perNums books form one grouped
                // row, then a separator, then each remaining book as a type 1 row; for example,
                // with perNums 3 and 7 books that is one row of 3 followed by 4 single rows.
                List<Book> bs1List = new ArrayList<>();
                List<Book> bs2List = new ArrayList<>();

                for (BookSummary bs : bsList) {
                    if (bs1List.size() < perNums) {
                        Book book = bs.toBook();
                        bs1List.add(book);
                    } else {
                        bs2List.add(bs.toBook());
                    }
                }

                ListItemModel<String> headerListItem = new ListItemModel<>(5);
                adapter.add(headerListItem);

                ListItemModel titleListItem = new ListItemModel<>(3);

                titleListItem.setData(new SectionCard(tagName, categoryIds, getCardColor(), hasMore));

                putCard(adapter.getCount(), tag.getTempCard());// card for display

                adapter.add(titleListItem);

                ListItemModel<List<Book>> line1 = new ListItemModel<>(0);
                line1.setCcb(this);
                line1.setData(bs1List);
                line1.setStat(sendStat);
                adapter.add(line1);

                adapter.add(new ListItemModel(7));

                for (int j = 0; j < bs2List.size(); j++) {
                    Book book = bs2List.get(j);
                    ListItemModel<Book> listItem1 = new ListItemModel<>(1);
                    listItem1.setStat(sendStat);
                    listItem1.setData(book);
                    adapter.add(listItem1);

                    if (j != bs2List.size() - 1) {
                        adapter.add(new ListItemModel(7));
                    }
                }
            } else {
                // Layouts 6, 7 and 9: books in rows of three, the first row as type 0 and later
                // rows as type 14.
                ListItemModel<String> headerListItem = new ListItemModel<>(5);
                adapter.add(headerListItem);

                ListItemModel<Object> titleListItem = new ListItemModel<>(3);

                titleListItem.setData(new SectionCard(tagName, categoryIds, getCardColor(), hasMore));

                putCard(adapter.getCount(), tag.getTempCard());// card for display

                adapter.add(titleListItem);

                if (bsList.size() > 0) {

                    // rows of three books; an incomplete last row is dropped
                    List<List<Book>> bookHolder = new ArrayList<>();
                    List<Book> books = null;

                    // With 8 books, two rows of three are kept and the last two books never reach
                    // bookHolder.
                    for (int j = 0; j < bsList.size(); j++) {
                        if (books == null) {
                            books = new ArrayList<>();
                        }
                        Book book = bsList.get(j).toBook();
                        books.add(book);
                        if (books.size() >= 3) {
                            bookHolder.add(books);
                            books = null;
                        }
                    }
                    int row = 0;
                    for (List<Book> bookList : bookHolder) {
                        ListItemModel<List<Book>> listItem = new ListItemModel<>(row == 0 ? 0 : 14);
                        listItem.setCcb(this);
                        listItem.setStat(sendStat);
                        listItem.setData(bookList);
                        adapter.add(listItem);
                        row++;
                    }
                }
            }

        }
        // One notify after all sections have been appended.
        adapter.notifyDataSetChanged();
    }

    /**
     * Keys are adapter positions of section title rows; trackVisibleCards converts list positions
     * to adapter positions before looking them up.
     */
    private void putCard(int position, CardModel card) {
        if (cardMap == null) cardMap = new SparseArray<CardModel>();
        cardMap.put(position, card);
    }

    /**
     * Takes an inclusive range of list positions. Nothing is recorded until at least one card
     * exists, and an unchanged range returns at once. Positions inside the last handled range are
     * skipped, so only newly visible rows are examined; each is turned into an adapter position, a
     * title row's card is recorded once per title, and each book in a single or grouped row once
     * per book id.
     */
    private void trackVisibleCards(int i, int j) {

        if (cardMap == null || cardMap.size() == 0) {
            return;
        }
        if (shownFirst == i && shownLast == j) {
            return;
        }

        for (int k = i; k <= j; k++) {
            if (k >= shownFirst && k <= shownLast) {
                continue;
            }
            // cardMap keys are adapter positions, so the header count is subtracted just as
            // onItemClick does.
            CardModel card = cardMap.get(k - listView.getHeaderViewsCount());
            if (card != null && !shownBookIds.containsKey(card.getTitle())) {
                DroidUtil.reportEventWithKeyValue("Newbie_CardPV", card.getTitle());
                StatUploader.addToDB(createPageTrack(ActionType.view, card.getTitle() + "_card"));
                shownBookIds.put(card.getTitle(), "");
            }
            // Any exception from the item lookup or the casts is printed and the loop moves on to
            // the next position.
            try {
                ListItemModel itemAt = adapter.getItemAt(k - listView.getHeaderViewsCount());
                if(itemAt.getData() instanceof Book){
                    Book book= (Book)itemAt.getData();
                    if(!shownBookIds.containsKey(book.getBookID())){
                        StatUploader.addToDB(createEvent(ActionType.view, bookTagMap.get(book.getBookID()) + "_item", book.buildParamsMap()));
                        shownBookIds.put(book.getBookID(), "");
                    }
                }else if(itemAt.getData() instanceof List){
                    List<Book> list= (List<Book>) itemAt.getData();
                    for (int l = 0; l <list.size() ; l++) {
                        Book book=list.get(l);
                        if(!shownBookIds.containsKey(book.getBookID())){
                            StatUploader.addToDB(createEvent(ActionType.view, bookTagMap.get(book.getBookID()) + "_item", book.buildParamsMap()));
                            shownBookIds.put(book.getBookID(), "");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Saved even when the loop recorded nothing, so the next call compares against this range.
        shownFirst = i;
        shownLast = j;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Releases the adapter when the activity is destroyed.
            adapter.destroy();
        }
    }

    @Override
    public boolean onReadBtnClick(SendStat stat, Book book, int callerHash, Object adapter) {
        return false;
    }

    @Override
    public void callback(Book book, int callerHash, int requestCode, SendStat stat) {
        DroidUtil.reportEventWithKeyValue("Newbie_Card", bookTagMap.get(book.getBookID()) + "<<" + book.getBookTitle() + ">>");
        StatUploader.addToDB(createEvent(ActionType.click, bookTagMap.get(book.getBookID()) + "_item", book.buildParamsMap()));
        Intent intent = BookDetailsActivity.createIntent(this, book, getClass().getName());
        SupperActivity.attachPageFrom(TimedCode.create("82"), intent);
        startActivity(intent);
    }

    private StatRecord createPageTrack(ActionType actionType, String target) {
        // A page-level event: createEvent with no action params.
        return createEvent(actionType, target, null);
    }

    /**
     * Every event is filed under the xin_shou_ren_wu page with this activity's page key as parent
     * page; action params are added only when a map is given.
     */
    private StatRecord createEvent(ActionType actionType, String target, Map<String, Object> paramsMap) {

        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.xin_shou_ren_wu.name());
        if (paramsMap != null) {
            statRecord.addParamForAction(paramsMap);
        }
        statRecord.setParentPage(getPageKey());// 自身的parentPage也需要记录
        statRecord.setAction(actionType.name());
        statRecord.setTarget(target);

        return statRecord;
    }

    private int getCardColor() {
        // Every section title card built in buildTagCards gets this one fixed, fully opaque ARGB
        // colour.
        return 0xFF529BFF;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_new_welfare;
    }
}
