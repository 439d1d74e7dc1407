/*
 * Runs the personal-center tab: a ListView whose inflated header shows the user's avatar, blurred
 * background, name and gold, coupon, card-day and bean counts, and whose adapter rows open account
 * features. onViewCreated builds the header, footer and menu rows, then starts UserLoadTask. That
 * task's onFinally repaints the header from AppPreferences and chains a throttled gold sync and a
 * bean lookup. Message and book-friend tasks switch ReadPointExtra dots on rows they find by item
 * ID. Selecting this tab sends WHAT_O to executeEvent, which reloads user data and dots and resets
 * the once-per-visit view stats. Header and row clicks go through one ClickListener that holds the
 * fragment weakly, and many destinations first pass a CheckLoginHighTask.
 */
package com.pelverix.fragment;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ApiClient;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;
import app.data.UrlInfo;
import app.message.MessageListTask;
import app.download.CoverLoadTask;

import app.api.ConfigManager;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.activity.BarHasSharedWebActivity;
import com.pelverix.activity.BookClubMyCommentActivity;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.LoginActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.MessageCenterActivity;
import com.pelverix.activity.MyAccountActivity;
import com.pelverix.activity.MyBookFriendsActivity;
import com.pelverix.activity.MyGoldBeansActivity;
import com.pelverix.activity.MyReadingRecordActivity;
import com.pelverix.activity.MyVouchersActivity;
import com.pelverix.activity.PersonHomePageActivityNew;
import com.pelverix.activity.R1Activity;
import com.pelverix.activity.SelectPreferenceCardActivity;
import com.pelverix.activity.SettingActivity;
import com.pelverix.activity.UserCloudBookShelfCategoryActivity;
import com.pelverix.activity.UserExperienceActivityNew;
import com.pelverix.activity.UserNotesListActivity;
import com.pelverix.activity.UserOwnBookListActivity;
import com.pelverix.activity.VIPZoneActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.adapter.UserCenterItemAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.ApprenticeConfig;
import com.pelverix.model.BeanAccount;
import com.pelverix.model.Book;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.ListItem2;
import com.pelverix.model.MessageItem;
import com.pelverix.model.ReadPointExtra;
import com.pelverix.model.ReadProgress;
import com.pelverix.model.SourceType;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.GetUserGoldBeanTask;
import com.pelverix.task.IsExistApplyMessageFlagTask;
import com.pelverix.task.LoadHasNewImMsgTask;
import com.pelverix.task.UpdateProgressTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.NetworkChecker;
import com.pelverix.util.PathUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandOpener;
import com.pelverix.util.BitmapBlur;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * The fragment registers itself as a MainActivity tab listener in onViewCreated and removes itself
 * in onDestroyView, so onTabSelected only reaches it while its view exists.
 */
public class UserCenterFragment extends SuperFragment implements View.OnClickListener, MainActivity.TabChangeListener {

    public static final Object LOCK = new Object();
    /**
     * Hands out consecutive menu IDs in declaration order, starting at 100. That makes
     * MSG_CENTER_ID 100, BOOK_FRIEND_ID 101, SETTING_ID 104 and TEST_ITEM_ID 113. Rows and click
     * dispatch compare against these values, so reordering the declarations renumbers every later
     * ID.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(100);
    private static final int MSG_CENTER_ID = ID_GENERATOR.getAndIncrement();
    private static final int BOOK_FRIEND_ID = ID_GENERATOR.getAndIncrement();
    private static final int BOOK_LIST_ID = ID_GENERATOR.getAndIncrement();
    public static final int VIP_ZONE_ID = ID_GENERATOR.getAndIncrement();
    private static final int SETTING_ID = ID_GENERATOR.getAndIncrement();
    private static final int HELP_ID = ID_GENERATOR.getAndIncrement();
    private static final int READING_RECORD_ID = ID_GENERATOR.getAndIncrement();
    private static final int CLOUD_SHELF_ID = ID_GENERATOR.getAndIncrement();
    private static final int PREFERENCE_CARD_ID = ID_GENERATOR.getAndIncrement();
    private static final int COMMENT_ID = ID_GENERATOR.getAndIncrement();
    private static final int NOTES_ID = ID_GENERATOR.getAndIncrement();
    private static final int COLLECT_ID = ID_GENERATOR.getAndIncrement();
    private static final int EXPERIENCE_ID = ID_GENERATOR.getAndIncrement();
    private static final int TEST_ITEM_ID = ID_GENERATOR.getAndIncrement();

    /**
     * Static, so only one gold sync runs at a time across every instance of this fragment.
     * refreshUserGoldNum2 sets it and the task's onFinally clears it.
     */
    private static volatile boolean goldRefreshing = false;

    @InjectView(R.id.fg_user_center_list_view)
    ListView listView;
    /**
     * Assigned in initHeader. ClickListener compares the clicked view against these fields by
     * identity to choose an action, so a view that is never assigned can never match.
     */
    View headerView;
    View headerLayout;
    CircleImageView avatarView;
    TextView nameView;
    TextView tipsView;
    TextView couponView;
    TextView goldNumView;
    TextView goldBeanView;
    View pupilLayout;
    TextView vipView;
    View rechargeView;
    View accountView;
    View accountCoinView;
    View accountCouponView;
    View accountVipView;
    View backView;
    View tempUserView;

    /**
     * Filled by refreshApprenticeView. While it is still null, the invite click falls back to the
     * default config's landing target.
     */
    ApprenticeConfig apprenticeConfig;


    /**
     * Both codes reload user info after a successful login. requestCodeLoginDone comes from the
     * temp-user banner and also reports Person_Login_Done. requestCodeLogin comes from tapping the
     * name or avatar when no user is stored.
     */
    private final int requestCodeLogin = 1;
    private final int requestCodeLoginDone = 2;
    ImageView headFlagView;
    ImageView rc2ComingView;
    ImageView rc2OpenFlagView;
    ImageView pupilIconView;
    TextView pupilTitleView;
    TextView pupilDescView;
    View withdrawalsView;
    UserCenterItemAdapter adapter = null;
    /**
     * Created in onViewCreated before initHeader, which hands it to every header view; if it were
     * created later, those views would receive null listeners.
     */
    ClickListener clickListener = null;

    /**
     * Stops loadUserInfo from starting overlapping loads. A forced load ignores it, and the load
     * task's onFinally clears it whether the load succeeds or fails.
     */
    private final AtomicBoolean userLoading = new AtomicBoolean();
    /**
     * Start time of this instance's last gold sync. refreshUserGoldNum2 skips any call that comes
     * within 2000 ms of it.
     */
    private volatile long lastGoldRefreshTime = 0;
    /**
     * ID of the last user drawn. updateUserView compares it with the incoming user to detect an
     * account switch.
     */
    private String userId = null;
    //背景图用
    Bitmap headerBitmap = null;
    /**
     * Handed to MainActivity.loadUserIcon together with the avatar view whenever a remote avatar
     * is loaded.
     */
    private final StringBuffer avatarTag = new StringBuffer("");
    /**
     * Stays true until refreshReadPoints first finds a dot to show. Until then, every onResume
     * runs the message check again.
     */
    private boolean firstResume = true;
    /**
     * Keeps refreshReadPoints to one MessageListTask at a time; the task's onFinally clears it.
     */
    private volatile boolean readPointLoading = false;
    //是否已经加载过师徒定制信息
    private boolean apprenticeLoaded;
    //当前加载过的头像，避免重复加载
    private String lastAvatarUrl;

    /**
     * Records a click stat with the sub-title 开通 for an item whose data is a ListItem2; items
     * holding any other data are ignored.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View view, int... args) {
            if (item.getData() instanceof ListItem2) {
                ListItem2 listItem = (ListItem2) item.getData();
                StatUploader.addToDB(createPageEvent(ActionType.click, "选项_item", buildStatParams(listItem.getTitle(), "开通")));
            }
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters. clickListener must exist before initHeader, and the header is added
        // before setAdapter, as older ListView versions require. Menu rows are filled once the
        // adapter is attached. After that the user load and the apply-message check start.
        super.onViewCreated(view, savedInstanceState);
        Activity context = getActivity();
        if (context instanceof MainActivity) {
            // Failure to style the status bar is only printed; the page still builds.
            try {
                ((MainActivity) context).setStatusBarStyle(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clickListener = new ClickListener(UserCenterFragment.this);
        listView.setOnItemClickListener(clickListener);
        listView.setOnScrollListener(scrollListener);
        adapter = new UserCenterItemAdapter(getActivity());
        initHeader();
        initFooter();
        listView.setAdapter(adapter);
        initMenuItems();
        loadUserInfo(false, true);
        // setHeaderBackground divides by and crops to this height, so it needs a non-zero value;
        // 145 dp is 435 px at density 3.
        if (headerHeight == 0) {
            headerHeight = DensityUtil.dip2px(getActivity(), 145);
        }
        checkApplyMessageFlag();
        // Paired with removeTabChangeListener in onDestroyView.
        MainActivity.addTabChangeListener(this);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * does not exist.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    private void initHeader() {
        // Inflated with a null root, so the view has no layout params yet. The block near the end
        // of this method gives it AbsListView params, which a ListView header needs.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_user_center_header, null);
        headerLayout = headerView.findViewById(R.id.fg_user_center_user_head_layout);
        // Pushes the header's inner layout down by the status bar height, so its content starts
        // below the bar.
        headerView.findViewById(R.id.fg_user_center_user_head_layout_child).setPadding(0, getStatusBarHeight(), 0, 0);
        headFlagView = headerView.findViewById(R.id.fg_usre_center_head_flag_iv);
        tempUserView = headerView.findViewById(R.id.layout_user_center_header_tmp_user);
        tempUserView.setOnClickListener(this.clickListener);
        int tempUserViewWidth = SupperApplication.getScreenWidth();
        // The banner keeps a 1068:417 shape at full screen width. With a width of 1080, the height
        // is ceil(1080 × 417 / 1068) = ceil(421.69) = 422 px.
        int tempUserViewHeight = (int) Math.ceil(tempUserViewWidth * 417 / 1068f);
        BitmapUtils.setLayoutParamsByPX(tempUserView, tempUserViewWidth, tempUserViewHeight);
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        // The login banner shows for no stored user or for a temp user; updateUserView applies the
        // same rule on every refresh.
        if (userInfo == null || userInfo.isTempUser()) {
            tempUserView.setVisibility(View.VISIBLE);
        } else {
            tempUserView.setVisibility(View.GONE);
        }
        headerView.setOnClickListener(clickListener);
        // Tip text comes from the config's A9 value. An empty value keeps the layout's own text,
        // and a WHAT_AB event reapplies it later.
        String tips = AppPreferences.getUmengConfig().getA9();
        tipsView = headerView.findViewById(R.id.fg_usre_center_head_view_tips_view);
        if (StringUtil.isNotEmpty(tips)) {
            tipsView.setText(tips);
        }
        pupilLayout = headerView.findViewById(R.id.fg_user_center_head_view_pupil_layout);
        pupilLayout.setOnClickListener(clickListener);
        pupilLayout.setVisibility(View.GONE);
        rc2ComingView = headerView.findViewById(R.id.fg_usre_center_head_view_rc2_coming);
        rc2ComingView.setOnClickListener(clickListener);
        // Width is the screen minus 30 dp, with a 330:118 shape. On a 1080 px screen at density 3,
        // w = 1080 − 90 = 990 and h = ceil(990 × 118 / 330) = 354.
        int w = SupperApplication.getScreenWidth() - DensityUtil.dip2px_v2(SupperApplication.getInstance(), 30);
        int h = (int) Math.ceil(w * 118 / 330f);
        BitmapUtils.setLayoutParamsByPX(rc2ComingView, w, h);
        rc2OpenFlagView = headerView.findViewById(R.id.fg_usre_center_head_view_rc2_open_flag);
        pupilIconView = headerView.findViewById(R.id.fg_user_center_head_view_pupil_icon);
        pupilTitleView = headerView.findViewById(R.id.fg_user_center_head_view_pupil_title);
        pupilDescView = headerView.findViewById(R.id.fg_user_center_head_view_pupil_desc);


        goldBeanView = headerView.findViewById(R.id.fg_usre_center_my_gold_bean_head_view);
        goldBeanView.setOnClickListener(clickListener);
        withdrawalsView = headerView.findViewById(R.id.fg_usre_center_head_view_withdrawals);
        withdrawalsView.setOnClickListener(clickListener);
        rechargeView = headerView.findViewById(R.id.fg_usre_center_head_view_recharge);
        rechargeView.setOnClickListener(clickListener);
        backView = headerView.findViewById(R.id.fg_user_center_user_back_iv);
        backView.setOnClickListener(clickListener);
        // Hidden, and ClickListener ignores clicks on it.
        backView.setVisibility(View.GONE);
        accountView = headerView.findViewById(R.id.fg_usre_center_head_view_account_layout);
        accountView.setOnClickListener(clickListener);
        accountCoinView = headerView.findViewById(R.id.fg_usre_center_head_view_account_coin_layout);
        accountCoinView.setOnClickListener(clickListener);
        accountCouponView = headerView.findViewById(R.id.fg_usre_center_head_view_account_coupon_layout);
        accountCouponView.setOnClickListener(clickListener);
        accountVipView = headerView.findViewById(R.id.fg_usre_center_head_view_account_vip_layout);
        accountVipView.setOnClickListener(clickListener);
        goldNumView = headerView.findViewById(R.id.item_user_center_gold_num_tv);
        couponView = headerView.findViewById(R.id.item_user_center_coupon_tv);
        vipView = headerView.findViewById(R.id.item_user_center_vip_tv);
        // Keeps any params already present but forces WRAP_CONTENT height, so the header sizes to
        // its content.
        AbsListView.LayoutParams itemParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (itemParams == null) {
            itemParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        } else {
            itemParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        }
        headerView.setLayoutParams(itemParams);
        avatarView = (CircleImageView) headerView.findViewById(R.id.fg_usre_center_head_view);
        nameView = (TextView) headerView.findViewById(R.id.fg_usre_center_user_name);
        avatarView.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        // The header takes list position 0, so onItemClick and the scroll listener subtract
        // getHeaderViewsCount to reach adapter indexes.
        listView.addHeaderView(headerView);
    }

    private void initFooter() {
        View footer = MainActivity.createSpacerView(getActivity());
        listView.addFooterView(footer);
    }

    /**
     * 刷新师徒定制信息
     */
    private void refreshApprenticeView() {
        // Marked loaded first, so later WHAT_O events do not post another refresh.
        apprenticeLoaded = true;
        apprenticeConfig = AppPreferences.getApprenticeConfig();
        // Stored config wins; with none stored, the built-in default supplies the text, image and
        // landing target.
        if (apprenticeConfig == null) apprenticeConfig = ApprenticeConfig.getDefaultApprenticeConfigInfo();
        String pupilTitle = apprenticeConfig.getTitle();
        // Only non-empty fields replace what the layout already shows, so a partial config keeps
        // the rest.
        if (StringUtil.isNotEmpty(pupilTitle)) {
            pupilTitleView.setText(pupilTitle);
        }
        String pupilDesc = apprenticeConfig.getDesc();
        if (StringUtil.isNotEmpty(pupilDesc)) {
            pupilDescView.setText(pupilDesc);
        }
        String img = apprenticeConfig.getImg();
        if (StringUtil.isNotEmpty(img)) {
            ImageLoaderUtil.displayImageWithDefault(img, pupilIconView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored, so the header is not reloaded after a login that
        // was backed out.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case requestCodeLogin:
            case requestCodeLoginDone: {
                if (requestCode == requestCodeLoginDone) {
                    DroidUtil.reportEventByName("Person_Login_Done");
                }
                // Passes syncProgress true, so a successful non-temp login also syncs reading
                // progress.
                loadUserInfo(false, true);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes what onViewCreated and setHeaderBackground set up: the tab listener, the avatar
        // image, the header background and the cropped bitmap this fragment owns.
        super.onDestroyView();
        MainActivity.removeTabChangeListener(this);
        avatarView.setImageBitmap(null);
        headerLayout.setBackgroundDrawable(null);
        if (headerBitmap != null) {
            // The drawable is detached first, so the background no longer refers to this bitmap
            // when it is recycled.
            headerBitmap.recycle();
            headerBitmap = null;
        }
    }

    /**
     * force bypasses the in-flight check. syncProgress becomes the task's login flag, which
     * decides whether a loaded real user gets a progress sync.
     */
    private void loadUserInfo(boolean force, boolean syncProgress) {
        if (getActivity() == null) {
            return;
        }
        // Without force, a second call while a load runs returns at once. With force, a new task
        // starts even if one is running.
        if (force || userLoading.get() == false) {
            userLoading.set(true);
        } else {
            return;
        }
        UserLoadTask task = new UserLoadTask(getActivity(), force) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onUserLoaded((UserInfo2) o);
            }

            protected void onUserLoaded(UserInfo2 userInfo) throws Exception {
                super.onSuccess(userInfo);
                // A login is tracked only when the task reports a Server login state.
                if (getLoginState() != null && getLoginState() == SourceType.Server) {
                    trackLogin(userInfo, PageName.ge_ren_zhong_xin, null, UserLoadTask.getLoginTypeText(getUserId(), userInfo), UserCenterFragment.this.getIntentParams());
                }
                // Temp users and calls made with syncProgress false skip the progress sync.
                if (userInfo != null && getLoginFlag() && !userInfo.isTempUser()) {
                    syncProgress(false);
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs on success and on failure. It clears the loading flag, closes any dialog
                // and redraws from AppPreferences rather than the task result. It then starts the
                // gold sync and the bean lookup for the stored user.
                userLoading.set(false);
                UserCenterFragment.this.closeProgressDialog();
                UserInfo2 user = AppPreferences.getUserInfo();
                updateUserView(user);
                if (user != null) {
                    refreshUserGoldNum2(user.getUserID());
                    refreshGoldBeanText();
                }
            }
        };
        task.setLoginFlag(syncProgress);
        task.execute();
    }


    /**
     * Returns without work when detached, when any instance already has a sync running, or within
     * 2000 ms of this instance's last start. For example, after a start at 10000 ms, a call at
     * 11500 ms is dropped, because 1500 is less than 2000.
     */
    private void refreshUserGoldNum2(String userID) {
        if (getActivity() == null) {
            return;
        }
        if (goldRefreshing) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastGoldRefreshTime < 2000) {
            return;
        }
        // The timestamp is taken when the sync starts, not when it ends, so the 2000 ms window
        // counts from the request.
        goldRefreshing = true;
        lastGoldRefreshTime = System.currentTimeMillis();
        SyncUserGoldTask syncUserGoldTask = new SyncUserGoldTask(getActivity(), userID, "UserCenterFragment->refreshUserGoldNum()") {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onGoldSynced((UserInfo2) o);
            }

            protected void onGoldSynced(UserInfo2 userInfo) throws Exception {
                updateUserView(userInfo);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Cleared in onFinally, so a failed sync does not block later ones.
                goldRefreshing = false;
            }
        };
        syncUserGoldTask.withConfigSync(true).execute();
    }

    /**
     * 刷新我的金豆文字
     */
    private void refreshGoldBeanText() {
        // Temp users and the no-user case get the plain label with no network call. Otherwise the
        // bean count is fetched and shown only when non-zero; for example, 25 beans gives
        // 我的金豆（25）.
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo == null || userInfo.isTempUser()) {
            goldBeanView.setText("我的金豆");
            return;
        }
        new GetUserGoldBeanTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onGoldBeanLoaded((BeanAccount) o);
            }

            protected void onGoldBeanLoaded(BeanAccount account) throws Exception {
                super.onSuccess(account);
                // A null account leaves whatever label is already showing.
                if (account == null) {
                    return;
                }
                if (account.getBean() != 0) {
                    goldBeanView.setText(String.format("我的金豆（%d）", account.getBean()));
                } else {
                    goldBeanView.setText("我的金豆");
                }
            }
        }.execute();
    }

    private void updateUserView(UserInfo2 userInfo) {
        // A null argument falls back to the stored user, so callers may pass a task result that
        // might be null.
        if (userInfo == null) {
            userInfo = AppPreferences.getUserInfo();
        }

        if (userInfo == null || userInfo.isTempUser()) {
            tempUserView.setVisibility(View.VISIBLE);
        } else {
            tempUserView.setVisibility(View.GONE);
        }

        // With no user at all, every count is reset to 0, the login prompt is shown, and the
        // default icon and default blurred background are applied.
        if (userInfo == null) {
            nameView.setText("点击登录");
            goldNumView.setText("0");
            couponView.setText("0");
            vipView.setText("0");
            rc2OpenFlagView.setImageResource(R.drawable.rc2_open_no);
            if (applyDefaultIcon(null, avatarView)) {
                setHeaderBackground((Bitmap) null);
            }
        } else {
            VipMembership vipMembership = AppPreferences.getVipInfo();
            // The head flag is tinted orange when a VIP record with positive free time exists, and
            // grey otherwise.
            boolean isVIP = vipMembership != null && vipMembership.getVipFreeTime() > 0;
            if (isVIP) {
                headFlagView.setColorFilter(0xFFF59739);
            } else {
                headFlagView.setColorFilter(0xFFD1D1D1);
            }
            // The gold amount is cast to int before display; the coupon count is shown as it is.
            String goldNum = "" + (int) userInfo.getAndroidGoldNum();
            goldNumView.setText(goldNum);
            String couponNum = userInfo.getCoupon() + "";
            couponView.setText(couponNum);
            // The card-day count drives both the number shown and the open/closed badge, which is
            // open for any positive day count.
            long remainDays = getYearCardRemainDays();
            vipView.setText(remainDays + "");
            if (remainDays > 0) {
                rc2OpenFlagView.setImageResource(R.drawable.rc2_open_yes);
            } else {
                rc2OpenFlagView.setImageResource(R.drawable.rc2_open_no);
            }
            String tempNick = userInfo.getTempNickNameBy();
            nameView.setText(tempNick.trim());
            // A switch is detected only when a previous ID exists and differs, ignoring case. The
            // first user drawn after creation triggers no refresh, and a switch redraws the rows
            // and re-checks message dots.
            boolean needNotify = StringUtil.isNotEmpty(userId) && userId.equalsIgnoreCase(userInfo.getUserID()) == false;
            if (needNotify) {
                adapter.notifyDataSetChanged();
                // the message dot is the new user's
                refreshReadPoints();
            }
            userId = userInfo.getUserID();
            // With no avatar URL, the image and lastAvatarUrl are cleared, so a later URL for this
            // user is loaded fresh.
            if (StringUtil.isEmpty(userInfo.getUserIconURL())) {
                avatarView.setImageBitmap(null);
                lastAvatarUrl = null;
                if (applyDefaultIcon(userInfo, avatarView)) {
                    setHeaderBackground((Bitmap) null);
                }
            } else {
                loadUserAvatar(userInfo);
            }
        }
    }

    /**
     * 获取年卡剩余天数
     *
     * @return 年卡剩余天数, 0为已过期
     */
    private long getYearCardRemainDays() {
        if (!UserInfo2.isYearCard()) {
            return 0;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long yearCardExpire = AppPreferences.getYearCardExpire();
        long remainMill = yearCardExpire - currentTimeMillis;
        // Anything within one minute of expiry counts as expired. Otherwise the whole days are
        // rounded up by adding one. For example, 1.5 days (129,600,000 ms) gives 1 + 1 = 2, and 2
        // minutes gives 0 + 1 = 1.
        if (remainMill <= 1000 * 60) {
            return 0;
        } else {
            return remainMill / (1000 * 60 * 60 * 24L) + 1;
        }
    }

    /**
     * The avatar image and the blurred header background come from separate loads. CoverLoadTask
     * fetches the image for the background, while MainActivity.loadUserIcon fills the round avatar
     * view.
     */
    private void loadUserAvatar(UserInfo2 userInfo) {
        if (userInfo == null) {
            return;
        }
        // A user with no icon URL gets the default icon and default background, and nothing is
        // downloaded.
        if (applyDefaultIcon(userInfo, avatarView)) {
            setHeaderBackground((Bitmap) null);
            return;
        }
        String iconUrl = userInfo.getUserIconURL();
        if (StringUtil.isNotEmpty(iconUrl)) {
            iconUrl = ApiClient.toGoodBooksUrl(iconUrl);
            // The cache file name is user_ plus the MD5 of the normalized URL, so the same URL
            // always maps to the same cached file.
            String iconName = "user_" + Md5Util.toMd5(iconUrl) + ".jpgx";
            iconName = PathUtil.getCachePath() + iconName;
            // Skips both loads when this URL is the last one that loaded successfully, so repeated
            // refreshes do not download the avatar again.
            if (iconUrl.equals(lastAvatarUrl)) {
                return;
            }
            new CoverLoadTask(getActivity(), iconUrl, iconName) {
                @Override
                protected void onSuccess(Bitmap bitmap) throws Exception {
                    super.onSuccess(bitmap);
                    // setHeaderBackground recycles the bitmap it receives, so the bitmap must not
                    // be drawn after this call. The URL is remembered only for a non-null bitmap,
                    // so a failed load is retried on the next refresh.
                    setHeaderBackground(bitmap);
                    if (bitmap != null) {
                        lastAvatarUrl = getUrl();
                    }
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // A failed download falls back to the blurred default icon.
                    setHeaderBackground((Bitmap) null);
                }
            }.execute();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).loadUserIcon(avatarView, avatarTag);
            }
        }
    }

    private void syncProgress(boolean showProgress) {
        // The dialog shows only when asked for, but onFinally always closes it; loadUserInfo's
        // path calls this with false.
        if (showProgress) {
            showProgressDialog("同步中...");
        }
        new UpdateProgressTask(getActivity()) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onProgressSynced((List<ReadProgress>) o);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                UserCenterFragment.this.closeProgressDialog();
            }

            protected void onProgressSynced(List<ReadProgress> progresses) throws Exception {
            }

            // Returns false to the task's isOpened check.
            @Override
            protected boolean isOpened() {
                return false;
            }

        }.setFragment_cls_name(getClass().getName()).execute();
    }

    /**
     * Starts the intent only after CheckLoginHighTask reports success; on any other outcome the
     * intent is dropped.
     */
    private void startIntentAfterLogin(final Intent intent) {
        new CheckLoginHighTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onLoginChecked((Void) o);
            }

            protected void onLoginChecked(Void login) throws Exception {
                super.onSuccess(login);
                startActivity(intent);
            }
        }.setFragment_cls_name(getClass().getName()).execute();
    }

    @Override
    public void onResume() {
        // The message check runs on resume only until firstResume clears. The unread flag and a
        // non-forced user reload run on every resume.
        super.onResume();
        if (firstResume) {
            refreshReadPoints();
        }
        loadUnreadMsgFlag();
        loadUserInfo(false, false);
    }

    private void loadUnreadMsgFlag() {
        // Once AppPreferences records a pending message, this check is skipped. The dot is then
        // left to refreshReadPoints, which also clears that flag.
        if (AppPreferences.hasMessageForUserCenter()) {
            return;
        }
        new LoadHasNewImMsgTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onImMsgLoaded((Boolean) o);
            }

            protected void onImMsgLoaded(Boolean hasUnreadMsg) throws Exception {
                super.onSuccess(hasUnreadMsg);
                if (hasUnreadMsg == null) {
                    return;
                }
                // This task can only switch the message-center dot off, when no unread IM message
                // exists; it never switches it on.
                if (hasUnreadMsg) {
                    return;
                }
                List<AdapterItem> datas = adapter.getItems();
                for (AdapterItem item : datas) {
                    // The cast assumes every adapter item holds a ListItem2, which initMenuItems
                    // guarantees. The message-center row's extra is always a ReadPointExtra.
                    ListItem2 listItem = (ListItem2) item.getData();
                    if (listItem.getItemId() != MSG_CENTER_ID) {
                        continue;
                    }
                    ReadPointExtra extra = (ReadPointExtra) listItem.getExtra();
                    extra.setShowReadPoint(false);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }.execute();
    }

    /**
     * Combines the server message list with hasUnread(). The dot on the message-center row shows
     * when any message is not yet handled or unread IM exists. The result is also saved to
     * AppPreferences so loadUnreadMsgFlag can skip its own call.
     */
    private void refreshReadPoints() {
        if (readPointLoading) {
            return;
        }
        readPointLoading = true;
        MessageListTask task = new MessageListTask(getActivity(), true) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onMessagesLoaded((List<MessageItem>) o);
            }

            protected void onMessagesLoaded(List<MessageItem> itemList) throws Exception {
                super.onSuccess(itemList);
                boolean unreadMsg = hasUnread();
                boolean showReadPoint = false;
                // Counts messages not marked handled. For example, with 3 messages of which 2 are
                // handled, count ends at 1 and the dot shows. An empty or null list contributes
                // nothing.
                if (itemList != null && itemList.size() > 0) {
                    int count = itemList.size();
                    for (MessageItem item : itemList) {
                        boolean isHandled = MessageListTask.isHandled(item.getId());
                        if (isHandled) {
                            count--;
                        }
                    }
                    showReadPoint = count != 0;
                }
                showReadPoint = showReadPoint || unreadMsg;
                boolean findMsgItem = false;
                List<AdapterItem> items = adapter.getItems();
                for (AdapterItem item : items) {
                    ListItem2 listItem2 = (ListItem2) item.getData();
                    Object extra = listItem2.getExtra();
                    if (extra instanceof ReadPointExtra) {
                        ReadPointExtra readPointExtra = (ReadPointExtra) extra;
                        if (listItem2.getItemId() == MSG_CENTER_ID) {
                            readPointExtra.setShowReadPoint(showReadPoint);
                            findMsgItem = true;
                        }
                    }
                }
                // The refresh and the WHAT_AD event with data 1 are sent only when the
                // message-center row exists in the adapter.
                if (findMsgItem) {
                    adapter.notifyDataSetChanged();
                    AppEvent ae = new AppEvent(EventScope.any, SettingService.WHAT_AD);
                    ae.setData(1);
                    sendEvent(ae);
                }
                if (showReadPoint) {
                    // The icon-shake flag is set only on the first dot found after creation, and
                    // that also stops onResume from re-checking.
                    if (firstResume) {
                        AppPreferences.setShakeUserIcon(true);//第一次进入抖动
                        firstResume = false;
                    }
                    AppPreferences.setMessageForUserCenter(true);
                } else {
                    AppPreferences.setMessageForUserCenter(false);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                readPointLoading = false;
            }
        };
        task.execute();
    }

    /**
     * Returns true exactly when it applied the default icon, that is, for a null user or an empty
     * icon URL. Callers use that result to reset the header background too.
     */
    public static boolean applyDefaultIcon(UserInfo2 userInfo2, ImageView userIconIv) {
        boolean clearBackgroundRes = false;
        if (userInfo2 == null || StringUtil.isEmpty(userInfo2.getUserIconURL())) {
            userIconIv.setImageResource(R.drawable.ic_user_default);
            clearBackgroundRes = true;
        }
        return clearBackgroundRes;
    }


    @Override
    public int getTabIndex2() {
        // Asks MainActivity for this class's tab position; hosted anywhere else, the fragment
        // assumes position 3.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getTabIndexByClass(UserCenterFragment.class);
        }
        return 3;
    }

    @Override
    public void onTabSelected(int index) {
        // the page shown: its refresh (WHAT_O), the message dot with it
        if (index == getTabIndex2()) {
            // Sends WHAT_O to this fragment's own location; executeEvent then does the per-visit
            // refresh.
            sendEvent(new AppEvent(findLocation(UserCenterFragment.class), SettingService.WHAT_O));
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_user_center;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void executeEvent(AppEvent ae) {
        // Each event kind is handled on its own: WHAT_O for a tab visit, WHAT_G and WHAT_F for
        // normal and forced reloads, and WHAT_AB for tip text. Events from
        // BookFriendsApplyFragment and WHAT_AU update row dots.
        super.executeEvent(ae);
        if (ae.getWhat() == SettingService.WHAT_O) {
            loadUserInfo(false, false);
            refreshReadPoints();
            // Clearing the reported titles and the remembered visible range makes each row be
            // reported as viewed again on every visit.
            if (reportedTitles != null) {
                reportedTitles.clear();
                lastFirstVisible = -1;
                lastLastVisible = -1;
                lastScrollIndex = -1;
            }
            // The apprentice view is built once per view lifetime, on the first visit, and posted
            // to the UI thread.
            if (!apprenticeLoaded) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        refreshApprenticeView();
                    }
                });
            }
            // Each visit logs a page view and three fixed header entries. A login-guide view is
            // logged too when there is no real user.
            StatUploader.addToDB(createPageEvent(ActionType.view, PageName.page_self.name(), null)
                    .addPageHistoryMap(getIntentParams()));
            StatUploader.addToDB(createPageEvent(ActionType.view, "选项_item", buildStatParams("邀请收徒", "")));
            StatUploader.addToDB(createPageEvent(ActionType.view, "选项_item", buildStatParams("我的金豆", "")));
            StatUploader.addToDB(createPageEvent(ActionType.view, "选项_item", buildStatParams("我的账户", "")));
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            if (userInfo == null || userInfo.isTempUser()) {
                StatUploader.addToDB(createPageEvent(ActionType.view, "登录引导", null));
            }

        } else if (ae.getWhat() == SettingService.WHAT_G) {
            loadUserInfo(false, false);
        } else if (ae.getWhat() == SettingService.WHAT_F) {
            // WHAT_F forces a reload even while another load runs; WHAT_G does not.
            loadUserInfo(true, false);
        } else if (ae.getWhat() == SettingService.WHAT_AB) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    String tips = AppPreferences.getUmengConfig().getA9();
                    if (StringUtil.isNotEmpty(tips) && tipsView != null) {
                        tipsView.setText(tips);
                    }
                }

            });
        } else if (BookFriendsApplyFragment.class.getName().equals(ae.getFrom().getUri())) {
            final Object data = ae.getData();
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    // Only a Boolean payload changes the book-friend dot; any other payload is
                    // ignored.
                    if (!(data instanceof Boolean)) {
                        return;
                    }
                    Boolean flag = (Boolean) data;
                    setBookFriendReadPoint(flag);
                }
            });
        } else if (ae.getWhat() == SettingService.WHAT_AU) {
            if (ae.getData() instanceof Boolean) {
                final boolean hasUpdate = (Boolean) ae.getData();
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        setSettingReadPoint(hasUpdate);
                    }
                });
            }
        }
    }

    /**
     * 设置书友红点是不是要显示
     *
     * @param flag true显示
     */
    private void setBookFriendReadPoint(boolean flag) {
        // Does nothing when the adapter is missing or the book-friend row was not added because
        // the IM flag is off.
        if (adapter == null) {
            return;
        }
        List<AdapterItem> datas = adapter.getItems();
        for (AdapterItem item : datas) {
            ListItem2 listItem = (ListItem2) item.getData();
            if (listItem.getItemId() != BOOK_FRIEND_ID) {
                continue;
            }
            Object extra = listItem.getExtra();
            if (extra instanceof ReadPointExtra) {
                ReadPointExtra readPointExtra = (ReadPointExtra) extra;
                readPointExtra.setShowReadPoint(flag);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void initMenuItems() {
        // Rebuilds all rows from scratch in display order, with an empty_line_max spacer between
        // groups. Message center comes first, then book friends when IM is on, then reading
        // record, cloud shelf, help and settings. A final spacer of navigation-bar height is added
        // on translucent screens.
        adapter.clearItems();
        ListItem2<ReadPointExtra> li_msg_center = null;
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        li_msg_center = new ListItem2<>(ListItem2.ItemType.task_center, R.drawable.ic_user_center_msg, "消息中心", MSG_CENTER_ID);
        // Dots start off; refreshReadPoints and loadUnreadMsgFlag decide them later.
        ReadPointExtra readPointExtra = new ReadPointExtra();
        readPointExtra.setShowReadPoint(false);
        li_msg_center.setExtra(readPointExtra);
        adapter.addItem(li_msg_center, null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        // When the IM flag is off, the book-friend row is not created, so the dot setters for it
        // find nothing to update.
        boolean imIsOpened = FeatureFlags.im_is_opened();
        if (imIsOpened) {
            ListItem2<ReadPointExtra> li_book_friends = new ListItem2<>(ListItem2.ItemType.task_center, R.drawable.ic_user_center_book_friend, "我的书友", BOOK_FRIEND_ID);
            ReadPointExtra readPointExtra1 = new ReadPointExtra();
            readPointExtra1.setShowReadPoint(false);
            li_book_friends.setExtra(readPointExtra1);
            adapter.addItem(li_book_friends, null);
            adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        }
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.normal, R.drawable.ic_user_reading_record, "我的阅读记录", READING_RECORD_ID), null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.normal, R.drawable.ic_user_cloud_bf, "我的云书架", CLOUD_SHELF_ID), null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.normal, R.drawable.ic_user_center_help, "帮助与反馈", HELP_ID), null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        boolean isEnterPreference = AppPreferences.isEnterPreferenceChoice();
        ListItem2<ReadPointExtra> li_setting = new ListItem2<>(ListItem2.ItemType.task_center, R.drawable.ic_user_center_setting, "设置", SETTING_ID);
        ReadPointExtra readPointExtra2 = new ReadPointExtra();
        // The settings dot shows until the user has entered the preference choice, and a WHAT_AU
        // event can later override it.
        readPointExtra2.setShowReadPoint(!isEnterPreference);
        li_setting.setExtra(readPointExtra2);
        adapter.addItem(li_setting, null);
        adapter.addItem(new ListItem2<>(ListItem2.ItemType.empty_line_max), null);
        if (SupperActivity.isTranslucentSupported(getActivity())) {
            // Carries the navigation bar height as its extra, so the last row clears the bar on
            // translucent layouts.
            ListItem2<Integer> li_space = new ListItem2<>(ListItem2.ItemType.empty_item);
            li_space.setExtra(SupperApplication.getNavigationBarHeight());
            adapter.addItem(li_space, null);
        }
        AppConfig2.isDebugModel();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike setBookFriendReadPoint, this skips non-ListItem2 data and notifies even when no
     * settings row was found.
     */
    protected void setSettingReadPoint(boolean hasUpdate) {
        List<AdapterItem> items = adapter.getItems();
        for (AdapterItem item : items) {
            Object obj = item.getData();
            if (!(obj instanceof ListItem2)) {
                continue;
            }
            ListItem2 listItem = (ListItem2) obj;
            int mId = listItem.getItemId();
            if (SETTING_ID == mId) {
                Object extra = listItem.getExtra();
                if (extra instanceof ReadPointExtra) {
                    ReadPointExtra readPointExtra = (ReadPointExtra) extra;
                    readPointExtra.setShowReadPoint(hasUpdate);
                }
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Height in pixels of the blurred header background; set in onViewCreated and read by
     * setHeaderBackground.
     */
    int headerHeight = 0;
    /**
     * Reports newly visible rows for stats, but only when hosted by MainActivity.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (getActivity() == null) {
                return;
            }
            if (getActivity() instanceof MainActivity) {
                // Converts list positions to an inclusive adapter range. With 1 header,
                // firstVisibleItem 0 and 6 visible, lastScrollIndex is 6 and the range is max(0,
                // −1) = 0 to min(count, 5) − 1 = 4.
                lastScrollIndex = firstVisibleItem + visibleItemCount;
                int headerCount = listView.getHeaderViewsCount();
                int itemCount = adapter == null ? 0 : adapter.getCount();
                reportVisibleItems(Math.max(0, firstVisibleItem - headerCount), Math.min(itemCount, lastScrollIndex - headerCount) - 1);
            }
        }
    };

    /**
     * Blurs the avatar, or the default icon when given null, and crops its top to the header's
     * shape before setting it as the header background. The bitmap passed in is recycled at the
     * end.
     */
    private void setHeaderBackground(Bitmap bitmap) {
        // The blur radius is 20 for a real avatar but 1 for the default icon.
        int r = 20;
        try {
            if (bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_default, options);
                r = 1;
            }
            Bitmap blurBitmap = BitmapBlur.blur(getActivity(), r, bitmap);
            if (blurBitmap != null) {
                int resBW = blurBitmap.getWidth(), resBH = blurBitmap.getHeight();
                int headerW = SupperApplication.getScreenWidth();
                // Scales the blurred image to screen width and takes just enough source rows to
                // fill headerHeight. For example, with a 200×200 image, a 1080 px screen and
                // headerHeight 435: headerH = 1080 and newHeight = 435 × 200 / 1080 = 80, so the
                // top 200×80 is used.
                int headerH = headerW * resBH / resBW;
                int newHeight = headerHeight * resBH / headerH;
                Bitmap cropBitmap = Bitmap.createBitmap(blurBitmap, 0, 0, blurBitmap.getWidth(), newHeight);
                headerLayout.setBackgroundDrawable(new BitmapDrawable(cropBitmap));
                // The old crop is recycled only after the new drawable is in place, so the layout
                // never draws a recycled bitmap.
                if (headerBitmap != null) {
                    headerBitmap.recycle();
                    headerBitmap = null;
                }
                headerBitmap = cropBitmap;
                // createBitmap may return the source itself when the crop covers the whole image;
                // the blurred copy is recycled only when it is a separate bitmap.
                if (blurBitmap != cropBitmap) {
                    blurBitmap.recycle();
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds the fragment through a WeakReference. Each handler first checks that the fragment is
     * still reachable and returns if it is gone.
     */
    private static class ClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {
        WeakReference<UserCenterFragment> fragmentRef = null;

        public ClickListener(UserCenterFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private Activity getHostActivity() {
            // Dereferences the weak reference directly, so it assumes the fragment is still
            // reachable when called.
            return (Activity) (fragmentRef.get().getActivity());
        }

        @Override
        public void onClick(View v) {
            final UserCenterFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (v == fragment.rc2ComingView) {
                Intent r1 = R1Activity.createIntent(fragment.getActivity(), UserCenterFragment.class.getName());
                fragment.startActivity(r1);
                return;
            } else if (v == fragment.tempUserView) {
                Intent intent = LoginActivityNew.createLoginIntent(fragment.getActivity());
                fragment.startActivityForResult(intent, fragment.requestCodeLoginDone);
                DroidUtil.reportEventByName("Person_Login");
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "登录引导", null));
                return;
            } else if (v == fragment.backView) {//点了返回键
                return;
            } else if (fragment.pupilLayout == v) {
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("邀请收徒", "")));
                // This branch has no return, so control falls through to the checks below; none of
                // them matches pupilLayout.
                new CheckLoginHighTask(fragment.getActivity()) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        onLoginChecked((Void) o);
                    }

                    protected void onLoginChecked(Void login) throws Exception {
                        super.onSuccess(login);
                        // Uses the loaded apprentice landing target, or the default config's
                        // target when none is loaded. Routing parameters are attached before
                        // dispatch.
                        JumpTarget land = fragment != null && fragment.apprenticeConfig != null ? fragment.apprenticeConfig.getLand() : null;
                        if (land == null) {
                            land = ApprenticeConfig.getDefaultApprenticeConfigInfo().getLand();
                        }
                        land.setTempIntentData(fragment.buildLandParams());
                        LandOpener.dispatchLand(fragment.getActivity(), land);
                    }
                }.setFragment_cls_name(UserCenterFragment.class.getName()).execute();
            }
            if (fragment.goldBeanView == v) {
                //点击我的金豆
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("我的金豆", "")));
                new CheckLoginHighTask(fragment.getActivity()) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        onLoginChecked((Void) o);
                    }

                    protected void onLoginChecked(Void login) throws Exception {
                        super.onSuccess(login);
                        fragment.startActivity(MyGoldBeansActivity.newIntent(getHostActivity(), "个人中心"));
                    }
                }.setFragment_cls_name(UserCenterFragment.class.getName()).execute();
                return;
            }
            if (fragment.withdrawalsView == v) {
                //点击兑换提现
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("我的金豆", "提现")));
                new CheckLoginHighTask(fragment.getActivity()) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        onLoginChecked((Void) o);
                    }

                    protected void onLoginChecked(Void login) throws Exception {
                        super.onSuccess(login);
                        UrlInfo urlInfo = ConfigManager.getUrlInfo();
                        // The exchange page URL comes from ConfigManager, with a fixed fallback
                        // when no URL info is loaded.
                        String url = urlInfo == null ? "https://h.books.example/exchange?hostsdk=fullscreen" : urlInfo.getExchange();
                        fragment.startActivity(WebViewActivity.createIntent(fragment.getActivity(), "兑换提现", url, false));
                    }
                }.setFragment_cls_name(UserCenterFragment.class.getName()).execute();
                return;
            }
            if (fragment.rechargeView == v) {
                DroidUtil.reportEvent(getHostActivity(), "Person_Recharge");
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("我的账户", "充值")));
                // On devices where DroidUtil reports a notch, the click is logged but no recharge
                // page opens; the coin view below behaves the same way.
                if (DroidUtil.hasNotch(getHostActivity())) {
                    return;
                }
                fragment.startActivity(R1Activity.createIntent(getHostActivity(), "个人中心"));
            } else if (v == fragment.accountCoinView) {
                //touch到了金币
                DroidUtil.reportEventWithKeyValue("Person_Balance", "金币");
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("我的账户", "金币")));
                if (DroidUtil.hasNotch(getHostActivity())) {
                    return;
                }
                fragment.startActivity(R1Activity.createIntent(getHostActivity(), "个人中心"));
            } else if (v == fragment.accountCouponView) {
                DroidUtil.reportEventWithKeyValue("Person_Balance", "代金券");
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("我的账户", "代金券")));
                fragment.startActivity(MyVouchersActivity.createIntent(getHostActivity()));
            } else if (v == fragment.accountVipView) {
                Intent r1 = R1Activity.createIntent(fragment.getActivity(), UserCenterFragment.class.getName());
                fragment.startActivity(r1);
            } else if (v == fragment.headerView) {
                //点击头部空白处不处理
            } else if (v == fragment.accountView) {
                DroidUtil.reportEvent(getHostActivity(), "Person_Account");
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "选项_item", fragment.buildStatParams("我的账户", "")));
                fragment.startActivity(MyAccountActivity.createIntent(getHostActivity()));
            } else if (v == fragment.nameView || v == fragment.avatarView) {
                StatUploader.addToDB(fragment.createPageEvent(ActionType.click, "用户头像", null));
                // Only a missing user is sent to login. A temp user is not null, so it goes to the
                // home page with its own ID.
                if (AppPreferences.getUserInfo() == null) {
                    Intent intent = LoginActivityNew.createLoginIntent(getHostActivity());
                    fragment.startActivityForResult(intent, fragment.requestCodeLogin);
                } else {
                    UserInfo2 userInfo2 = AppPreferences.getUserInfo();
                    String userID = userInfo2 != null ? userInfo2.getUserID() : "";
                    fragment.startActivity(PersonHomePageActivityNew.newIntent(getHostActivity(), userID));
                }

            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserCenterFragment userCenterFragment = this.fragmentRef.get();
            if (userCenterFragment == null) {
                return;
            }
            // Subtracting the header count turns list positions into adapter indexes. Header and
            // footer clicks fall outside 0..count−1 and are ignored; with 1 header and 12 rows,
            // the footer at position 13 becomes 12 and is dropped.
            position -= userCenterFragment.listView.getHeaderViewsCount();
            if (position < 0 || position >= userCenterFragment.adapter.getCount()) {
                return;
            }
            ListItem2 userMenuItem = (ListItem2) userCenterFragment.adapter.getItemAt(position).getData();
            // A click stat is recorded for every in-range row, spacers included, before dispatch.
            StatUploader.addToDB(userCenterFragment.createPageEvent(ActionType.click, "选项_item", userCenterFragment.buildStatParams(userMenuItem.getTitle(), "")));
            if (userMenuItem.getItemId() == COMMENT_ID) {
                //我的评论
                DroidUtil.reportEventByName("Person_Comment");
                userCenterFragment.startActivity(BookClubMyCommentActivity.createIntent(getHostActivity()));
            } else if (userMenuItem.getItemType() == ListItem2.ItemType.empty_line || userMenuItem.getItemType() == ListItem2.ItemType.empty_line_max) {
                //空的不作处理
            } else if (userMenuItem.getItemId() == BOOK_LIST_ID) {
                userCenterFragment.startIntentAfterLogin(UserOwnBookListActivity.newIntent(getHostActivity()));
                DroidUtil.reportEvent(getHostActivity(), "Person_Booklist");
            } else if (userMenuItem.getItemId() == CLOUD_SHELF_ID) {
                // The cloud shelf opens only after the login check succeeds. The fragment is taken
                // from the weak reference again at that time.
                new CheckLoginHighTask(getHostActivity()) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        onLoginChecked((Void) o);
                    }

                    protected void onLoginChecked(Void login) throws Exception {
                        super.onSuccess(login);
                        fragmentRef.get().startActivity(UserCloudBookShelfCategoryActivity.newIntent(getHostActivity()));
                        DroidUtil.reportEvent(getHostActivity(), "Person_Cloud");
                    }
                }.setFragment_cls_name(UserCenterFragment.class.getName()).execute();
            } else if (userMenuItem.getItemId() == READING_RECORD_ID) {
                userCenterFragment.startActivity(MyReadingRecordActivity.createIntent(getHostActivity(), UserCenterFragment.class.getSimpleName()));
            } else if (userMenuItem.getItemId() == SETTING_ID) {
                userCenterFragment.startActivity(SettingActivity.newIntent(getHostActivity()));
                DroidUtil.reportEventByName("Setting_PV");
            } else if (userMenuItem.getItemId() == HELP_ID) {
                DroidUtil.reportEventByName("Person_Help");
                UrlInfo urlInfo = ConfigManager.getUrlInfo();
                // The help page URL comes from ConfigManager, with a fixed fallback when no URL
                // info is loaded.
                String url = urlInfo == null ? "https://act.books.example/qa?hostsdk=unshareable" : urlInfo.getFeedbackHomePage();
                userCenterFragment.startActivity(WebViewActivity.createIntent(getHostActivity(), "帮助与反馈", url, false));
                return;
            } else if (userMenuItem.getItemId() == VIP_ZONE_ID) {
                userCenterFragment.startActivity(VIPZoneActivity.newIntent(getHostActivity()));
                DroidUtil.reportEvent(getHostActivity(), "Person_VIP");
            } else if (userMenuItem.getItemId() == TEST_ITEM_ID) {
                String title = userMenuItem.getTitle();
                Book book = null;
                // Test rows are told apart by title; any other title does nothing.
                if ("心愿书单".equals(title)) {
                    book = new Book();
                    book.setBookID("01dd97f3b3154e37a7cdec978ba1a6ea");
                    userCenterFragment.startActivity(BookDetailsActivity.createIntent(getHostActivity(), book, UserCenterFragment.class.getSimpleName()));
                } else if ("活动测试".equals(title)) {
                    String url = "https://c.books.example/WebResource/page/spa/clientTest.html";
                    userCenterFragment.startActivity(BarHasSharedWebActivity.createIntent(getHostActivity(), title, url, false));
                }
                return;
            } else if (userMenuItem.getItemId() == NOTES_ID) {
                //笔记
                userCenterFragment.startActivity(UserNotesListActivity.createIntent(getHostActivity()));
                DroidUtil.reportEvent(getHostActivity(), "Person_Note");
            } else if (userMenuItem.getItemId() == COLLECT_ID) {
                //收藏
                userCenterFragment.startIntentAfterLogin(BookListActivity.favoritesIntent(getHostActivity()));
                DroidUtil.reportEvent(getHostActivity(), "Person_Collect");
            } else if (userMenuItem.getItemId() == EXPERIENCE_ID) {
                new CheckLoginHighTask(getHostActivity()) {
                    @Override
                    protected void onSuccess(Object o) throws Exception {
                        onLoginChecked((Void) o);
                    }

                    protected void onLoginChecked(Void login) throws Exception {
                        super.onSuccess(login);
                        fragmentRef.get().startActivity(UserExperienceActivityNew.createIntent(getHostActivity()));
                        DroidUtil.reportEvent(getHostActivity(), "Person_Exp");
                    }
                }.setFragment_cls_name(UserCenterFragment.class.getName()).execute();
            } else if (userMenuItem.getItemId() == MSG_CENTER_ID) {
                userCenterFragment.startActivity(MessageCenterActivity.createIntent(getHostActivity()));
                DroidUtil.reportEvent(getHostActivity(), "Person_Msg");
            } else if (userMenuItem.getItemId() == BOOK_FRIEND_ID) {
                // When offline, DroidUtil's checker warns and the click stops here.
                if (NetworkChecker.warnIfOffline(getHostActivity())) {
                    return;
                }
                UserInfo2 userInfo2 = AppPreferences.getUserInfo();
                // No user or a temp user goes through the login check and then opens the page from
                // the current activity. A real user opens it directly.
                boolean logined = userInfo2 != null && !userInfo2.isTempUser();
                if (!logined) {
                    new CheckLoginHighTask(userCenterFragment.getContext()) {
                        @Override
                        protected void onSuccess(Object o) throws Exception {
                            onLoginChecked((Void) o);
                        }

                        protected void onLoginChecked(Void login) throws Exception {
                            super.onSuccess(login);
                            if (fragmentRef.get() != null) {
                                Activity activity = fragmentRef.get().getActivity();
                                if (activity != null) {
                                    Intent intent = MyBookFriendsActivity.createIntent(activity);
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    }.execute();
                    return;
                }
                userCenterFragment.startActivity(MyBookFriendsActivity.createIntent(getHostActivity()));
            } else if (userMenuItem.getItemId() == PREFERENCE_CARD_ID) {
                userCenterFragment.startActivity(SelectPreferenceCardActivity.createIntent(getHostActivity(),"个人中心"));
            }
        }
    }

    /**
     * Scroll-report state: the last end index and the last inclusive range reported. Reset to −1
     * on each WHAT_O so the first range of a visit is reported.
     */
    private int lastScrollIndex = -1;
    /**
     * Titles already reported in this visit; only the keys are used.
     */
    private Map<String, String> reportedTitles = new HashMap<>();
    private int lastFirstVisible = -1;
    private int lastLastVisible = -1;

    /**
     * Builds the routing map given to the invite landing target: source page, page history built
     * from the host intent, URL params JSON and this fragment's class name. It calls
     * getActivity().getIntent(), so the fragment must be attached.
     */
    private Map<String, String> buildLandParams() {
        Map<String, String> params = new HashMap<>();
        params.put("_s_from_m_address_e_", PageName.ge_ren_zhong_xin.name());
        params.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getActivity().getIntent(), PageName.ge_ren_zhong_xin.name()));
        params.put("KEY_FROM_URL_PARAMS", toUrlParamsJson());
        params.put("_s_fragment_cls_name_", getClass().getName());
        return params;
    }

    /**
     * Does nothing when the inclusive range is the same as last time. Otherwise it logs one view
     * per row title not yet reported in this visit, skipping spacer and empty rows. Any exception,
     * for example from an index outside the adapter, is printed and the remembered range stays.
     */
    private void reportVisibleItems(int firstVisible, int last) {
        try {
            if (adapter == null || adapter.getCount() < 1) {
                return;
            }
            if (lastFirstVisible == firstVisible && lastLastVisible == last) {
                return;
            }
            for (int i = firstVisible; i <= last; i++) {
                AdapterItem data = adapter.getItemAt(i);
                Object obj = data.getData();
                if (!(obj instanceof ListItem2)) {
                    continue;
                }
                ListItem2 li = (ListItem2) obj;
                ListItem2.ItemType itemType = li.getItemType();
                if (itemType == ListItem2.ItemType.empty_item || itemType == ListItem2.ItemType.empty_line || itemType == ListItem2.ItemType.empty_line_max) {
                    continue;
                }
                String title = li.getTitle();
                if (!reportedTitles.containsKey(title)) {
                    reportedTitles.put(title, "");
                    StatUploader.addToDB(createPageEvent(ActionType.view, "选项_item", buildStatParams(title, "")));
                }
            }
            lastFirstVisible = firstVisible;
            lastLastVisible = last;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, Object> getExtraParams() {
        // Supplies no extra stat parameters.
        return null;
    }

    /**
     * Every record is tagged with this page's name and the action's enum name. params, when
     * non-null, is stored as Gson JSON, and target names the element acted on.
     */
    public StatRecord createPageEvent(ActionType actionType, String target, Object params) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.ge_ren_zhong_xin.name());
        record.setAction(actionType.name());
        if (params != null) {
            record.setActionParams(JsonUtil.getGson().toJson(params));
        }
        record.setTarget(target);
        return record;
    }

    /**
     * title is always put, and subTitle only when non-empty. For example, ("我的账户", "充值") yields
     * two keys, while ("我的金豆", "") yields only title.
     */
    private Map<String, Object> buildStatParams(String title, String subTitle) {
        Map<String, Object> objMap = new HashMap<>();
        objMap.put("title", title);
        if (StringUtil.isNotEmpty(subTitle)) {
            objMap.put("subTitle", subTitle);
        }

        return objMap;
    }

    /**
     * Can only switch the book-friend dot on, when the task returns true; a false or null result
     * leaves it as it was.
     */
    private void checkApplyMessageFlag() {
        new IsExistApplyMessageFlagTask(getActivity()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onFlagLoaded((Boolean) o);
            }

            protected void onFlagLoaded(Boolean applyFlag) throws Exception {
                super.onSuccess(applyFlag);
                if (applyFlag != null && applyFlag) {
                    setBookFriendReadPoint(true);
                }
            }
        }.execute();
    }
}
