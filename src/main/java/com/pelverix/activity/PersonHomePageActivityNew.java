/*
 * Shows a user's profile as one ListView: header views hold the avatar, reading stats, an optional
 * shortcut card and two book sections, and adapter rows hold a titled list of up to three
 * comments. onCreate reads the userId extra, decides isSelf, builds the headers and adapter, then
 * runs LoadPersonHomeTask, whose result is bound into those views. On another user's page,
 * friendStatus from the server is combined with the IMHelper relation in resolveFriendState, and
 * updateFriendState redraws the friend bar only when that derived state changes. IM contact
 * callbacks, friend-status app events and returning from the private library all re-run it, while
 * list scrolling fades in the top bar colour and views and clicks queue StatRecords through
 * StatUploader.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiClient;

import app.stats.StatUploader;
import app.stats.TimedCode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.bookmodel.BookSummary;
import app.data.UrlInfo;
import app.dialog.ShieldBackDialog;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.adapter.PersonHomePageAdapterNew;
import com.pelverix.base.SupperActivity;
import com.pelverix.im.ChatActivity;
import com.pelverix.im.DataCallback;
import com.pelverix.im.FriendRequestCallback;
import com.pelverix.im.IMHelper;
import com.pelverix.im.domain.IMUser;
import com.pelverix.model.AdItem;
import com.pelverix.model.BookStatus;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.CommentItem;
import com.pelverix.model.CommentMoreItem;
import com.pelverix.model.EmptyCommentItem;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.FriendIcon;
import com.pelverix.model.PersonHomeInfo;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.LoadPersonHomeTask;
import com.pelverix.task.RemoteIntValueTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.NetworkChecker;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PersonHomePageActivityNew extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared across instances; it starts at 100 so that requestCode, taken once when the class
     * initialises, becomes 100 and the counter moves on to 101.
     */
    private final static AtomicInteger requestCodeCounter = new AtomicInteger(100);
    /**
     * Computed once per class load rather than per instance, and handed to CommentMoreItem when
     * the comment list has more than three entries.
     */
    private final static int requestCode = requestCodeCounter.getAndIncrement();

    /**
     * The "userId" key must match the extra read in onCreate, otherwise the page opens with a null
     * userId.
     */
    public static Intent newIntent(Context context, String userId) {
        Intent intent = new Intent(context, PersonHomePageActivityNew.class);
        intent.putExtra("userId", userId);
        return intent;
    }

    // 头部view
    private CircleImageView userIcon; // 头像
    private ImageView userIconFlag; // 头像上的旗帜
    private TextView userNickName; // 昵称
    private TextView userDesc; // 签名
    private TextView readTimeTv; // 阅读时长
    private TextView readBookNumTv; // 看过多少书
    private TextView praiseNumTv; // 获得多少赞

    private LinearLayout bookLookAllLayout; // 查看全部父View
    private LinearLayout commentParentLayout; // 书籍条目的父Layout
    private TextView bookDividerView; // 分割View
    private TextView bookDividerBottomView; // 底部分割View

    private LinearLayout bookTitleLayout; // 标题View父View
    // 私人书库
    private LinearLayout storeLayout; // 私人书库
    private LinearLayout storeTitleLayout; // 私人书库Title
    private LinearLayout storeLookAllLayout; // 查看全部

    private TextView bookTitleTv;

    private View headerView, bookListHeaderView; // 头布局, 书籍列表头布局
    private LinearLayout headerRootLayout, collectLayout, noteLayout, seriesLayout, experiencesLayout; // 头部跟View

    private TextView storeDividerBottomView; // 私人书库底部分割View

    /**
     * Channels of R.color.col_529bff, filled by initColors and reused for the status bar, the
     * occlusion view and the fading top bar.
     */
    private int redValue, blueValue, greenValue; // 主题色分量

    /**
     * The injected views are dereferenced in onCreate straight after super.onCreate, so they are
     * expected to be bound by that point.
     */
    @InjectView(R.id.act_person_hp_friend_layout)
    LinearLayout friendLayout; // 好友操作栏

    @InjectView(R.id.act_person_hp_friend_private_msg_iv)
    ImageView friendPrivateMsgIv; // 私信

    @InjectView(R.id.act_person_hp_friend_status_tv)
    TextView friendStatusTv; // 加好友,等待, 删好友

    @InjectView(R.id.act_person_hp_friend_status_delete)
    ImageView friendStatusDelete; // 删除好友图标

    @InjectView(R.id.act_person_occlusion_new)
    View occlusionView; // 遮醒

    @InjectView(R.id.person_hp_rv_new)
    ListView listView;

    @InjectView(R.id.act_person_hp_bar_layout_new)
    RelativeLayout barLayout;

    @InjectView(R.id.act_person_hp_back_new)
    ImageView backIv;

    @InjectView(R.id.act_person_hp_title_new)
    TextView titleView;

    @InjectView(R.id.act_person_hp_experience_new)
    ImageView experienceIv;


    private PersonHomePageAdapterNew adapter;

    private String userId;

    private boolean isSelf; // 是否自己

    /**
     * 监听聊天联系人变化.
     */
    DataCallback<List<IMUser>> imListener=new DataCallback<List<IMUser>>() {
        @Override
        public void onSuccess(List<IMUser> imUsers) {
            // Status 0 resolves to NONE whatever the chat relation is, so a contact change cannot
            // alter the bar and the UI post is skipped.
            if(friendStatus==0) return;
            // updateFriendState touches views, so the work is posted through postRunOnUi rather
            // than run inside the callback.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    updateFriendState();
                }
            });
        }

        @Override
        public void onError(Exception e) {

        }
    };

    /**
     * 好友状态, 2表示已是好友.
     */
    private int friendStatus=-1;

    /**
     * INIT is never returned by resolveFriendState, so the first updateFriendState call always
     * differs from it and always draws the bar.
     */
    private BookStatus friendState=BookStatus.INIT;

    /**
     * Stays 0 until the first pre-draw pass of the header; onScroll divides by it to turn scroll
     * distance into bar alpha.
     */
    protected int headerHeight = 0; // 头部白色高度

    /**
     * 头部布局高度确定后同步遮醒view的高度.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Runs before every draw of the header's tree, so the height tracks any later change
            // in the header, such as a longer signature.
            headerHeight = headerRootLayout.getHeight();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) occlusionView.getLayoutParams();
            // Skipping setLayoutParams when the height is unchanged avoids requesting a new layout
            // on every frame; returning true lets the frame draw either way.
            if (layoutParams.height == headerHeight) return true;
            layoutParams.height = headerHeight;
            occlusionView.setLayoutParams(layoutParams);
            return true;
        }
    };

    /**
     * 从他人的私人书库返回时刷新好友状态.
     */
    private boolean needRefresh=false;

    /**
     * Turns the list's scroll offset into the top bar's background alpha so the bar fades from
     * transparent to the theme colour over the profile header.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 布局滚动，顶部背景颜色透明度变化
            if (listView.getFirstVisiblePosition() > 0) {
                // Once the profile header has scrolled completely off, the bar is opaque and the
                // title is shown.
                int color = Color.argb(255, redValue, greenValue, blueValue);

                barLayout.setBackgroundColor(color);
                titleView.setVisibility(View.VISIBLE);
                return;
            }
            // While the profile header is still the first visible child, the title is hidden and
            // the alpha follows how far it has moved up.
            titleView.setVisibility(View.GONE);
            View firstChild = listView.getChildAt(0);
            // An empty or not yet laid-out list has no child 0, so there is nothing to measure.
            if (firstChild == null) return;
            int topEdge = Math.abs(firstChild.getTop());
            // Alpha is the scrolled distance as a share of headerHeight; for example, a 600 px
            // header with top at -300 gives 300 / 600 * 255 = 127.5, cast to 127, about half
            // opaque.
            float percent = topEdge * 1.0f / headerHeight * 255;
            int color = Color.argb((int) percent, redValue, greenValue, blueValue);

            barLayout.setBackgroundColor(color);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every clickable view shares this activity's onClick, which tells them apart by
        // reference.
        friendPrivateMsgIv.setOnClickListener(this);
        friendStatusTv.setOnClickListener(this);
        friendStatusDelete.setOnClickListener(this);
        backIv.setOnClickListener(this);

        experienceIv.setOnClickListener(this);

        // userId must be read before checkSelfAndSetTitle, which compares it to the logged-in user.
        userId = getIntent().getStringExtra("userId");
        // The scroll listener reads headerHeight, which the pre-draw listener only fills in after
        // initListHeader registers it.
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(this);
        // isSelf has to be set before initListHeader, which adds the card header only on your
        // own page, and before any binding.
        checkSelfAndSetTitle();
        // initColors must run first because applyStatusBarColor2 reads redValue, greenValue and
        // blueValue.
        initColors();
        applyStatusBarColor2();
        initListHeader();
        // The header views and the adapter are created by initListHeader and must exist before
        // any data is bound.
        loadPersonHome(false);
        // One view record for the page is queued per creation, carrying the behaviour path
        // gathered by the base activity.
        StatUploader
                .addToDB(buildStatRecord(ActionType.view,
                        PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needRefresh is set only when another user's private library was opened; the state is
        // re-resolved once on return, then cleared so later resumes skip it.
        if (needRefresh) {
            updateFriendState();
            needRefresh = false;
        }
    }

    /**
     * 判断是否是本人的主页并设置标题.
     */
    private void checkSelfAndSetTitle() {
        // 是否当前自己
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // A missing stored user gives an empty uid, so isSelf is false for any non-empty userId
        // and for a null extra.
        String uid = userInfo2 == null ? "" : userInfo2.getUserID();
        isSelf = uid.equals(userId);
        if (isSelf) {
            // On one's own page the friend bar is hidden here and never shown again, since
            // updateFriendState is only reached for other users' pages or through friend events.
            friendLayout.setVisibility(View.GONE);
            experienceIv.setVisibility(View.VISIBLE);

            titleView.setText("个人主页");
            DroidUtil.reportEventWithKeyValue("Person_Home_PV", "我的主页");
        } else {
            titleView.setText("TA的主页");
            experienceIv.setVisibility(View.GONE);
        }
    }

    /**
     * 加载个人主页信息.
     *
     * @param fromIm 为true时不再注册聊天联系人监听
     */
    private void loadPersonHome(final boolean fromIm) {
        // The task shows a progress dialog in onPreExecute, binds the result in onSuccess and
        // closes the dialog in onFinally.
        new LoadPersonHomeTask(this, userId, isSelf) {
            @Override
            protected void onSuccess(PersonHomeInfo personHomeInfo) throws Exception {
                super.onSuccess(personHomeInfo);
                // A null result leaves every header and adapter row as it was.
                if (personHomeInfo == null) {
                    return;
                }
                FriendIcon user = personHomeInfo.getUser();
                bindUserInfo(user, personHomeInfo.isvip()); // 设置用户头像信息
                bindReadStats(personHomeInfo); // 设置阅读时长等信息
                // 设置阅读书籍、私人书库和评论信息
                bindBooks(personHomeInfo.getBooks());
                bindStoreBooks(personHomeInfo.getStoreBooks());
                bindComments(personHomeInfo.getComments());
                // Friend handling applies only to other users' pages; isSelf was fixed in onCreate
                // before this task started.
                if (!isSelf) {
                    // Only the load started from onCreate passes false, so imListener is
                    // registered once; reloads from executeEvent pass true and skip registration.
                    if (!fromIm && FeatureFlags.im_is_opened()) {
                        IMHelper.getInstance().addFriendListener(imListener);
                    }

                    // The server status is stored before resolving, since updateFriendState reads the
                    // field.
                    friendStatus = personHomeInfo.getFriendStatus();
                    updateFriendState();
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                PersonHomePageActivityNew.this.showProgressDialog("正在加载...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                PersonHomePageActivityNew.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * 根据好友状态刷新好友操作栏.
     */
    private void updateFriendState(){
        // Example: friendStatus 2 with relation 2 resolves to DELETE, which shows the message and
        // delete icons and hides the text button.
        BookStatus bs = resolveFriendState(friendStatus, userId);
        // An unchanged state does no view work and queues no duplicate button-view stats.
        if(friendState==bs) return;
        if (bs == BookStatus.NONE) {
            friendLayout.setVisibility(View.GONE);
        } else {
            String stateText = getFriendStateText(bs);
            friendLayout.setVisibility(View.VISIBLE);
            if (bs == BookStatus.DELETE) {
                StatUploader
                        .addToDB(buildStatRecord(ActionType.view,
                                "删好友_button", null));
                friendPrivateMsgIv.setVisibility(View.VISIBLE);
                friendStatusDelete.setVisibility(View.VISIBLE);
                friendStatusTv.setVisibility(View.GONE);
            } else {
                // ADD, WAIT and OWN show the text button alone; OWN gets an empty label because
                // getFriendStateText has no case for it.
                friendPrivateMsgIv.setVisibility(View.GONE);
                friendStatusDelete.setVisibility(View.GONE);
                friendStatusTv.setVisibility(View.VISIBLE);
            }
            // The text is set even for DELETE, where the text view is hidden, so it is already
            // correct if the view is shown again.
            friendStatusTv.setText(stateText);
            if (bs == BookStatus.WAIT) {
                friendStatusTv.setTextColor(0xFFD9D9D9);
            } else {
                // Reached only for ADD and OWN, so the add-friend view stat is queued for both but
                // not for DELETE or WAIT.
                if (bs != BookStatus.DELETE) {
                    StatUploader
                            .addToDB(buildStatRecord(ActionType.view,
                                    "加好友_button", null));
                }
                friendStatusTv.setTextColor(Color.WHITE);
            }
        }
        // Stored only after the views are updated, so the next call compares against what is
        // actually on screen.
        friendState=bs;
    }


    /**
     * 设置用户头像信息
     *
     * @param user
     */
    private void bindUserInfo(FriendIcon user, boolean isvip) {
        // A null user leaves the avatar, nickname and signature unchanged.
        if (user == null)
            return;
        // The flag over the avatar is tinted orange for VIP users and grey otherwise.
        if (isvip) {
            userIconFlag.setColorFilter(0xFFF59739);
        } else {
            userIconFlag.setColorFilter(0xFFD1D1D1);
        }

        // 设置用户昵称
        String nickName = user.getNick();
        userNickName.setText(nickName);

        // 设置签名
        String userIntro = StringUtil.isEmpty(user.getIntro()) ? getResources().getString(R.string.app_slogan) : user.getIntro();
        // An empty intro is replaced by the app_slogan string, so the signature line is never
        // blank.
        userDesc.setText(userIntro);
        // 用户头像
        loadUserIcon(user.getIcon());

    }

    /**
     * 加载头像信息
     * @param iconUrl
     */
    private void loadUserIcon(String iconUrl) {
        // An empty URL and the fixed default-avatar URL both show the bundled default drawable
        // instead of starting a network load.
        if (StringUtil.isEmpty(iconUrl) || iconUrl.equals("http://c.books.example/images/UserHeadIcon/defaultNew.png")) {
            userIcon.setImageResource(R.drawable.ic_user_default);
        } else {
            // Every other URL goes through ApiClient.toMainUrl before being handed to the image
            // loader.
            String url = ApiClient.toMainUrl(iconUrl);
            ImageLoaderUtil.displayImage(url, userIcon);
        }
    }

    /**
     * 设置阅读时长等信息
     *
     * @param personHomeInfo
     */
    private void bindReadStats(PersonHomeInfo personHomeInfo) {
        // Integer division by 3600 truncates to whole hours; for example, 5400 becomes 1 and 3599
        // becomes 0.
        int timeNum = personHomeInfo.getReadTimes() / 3600;
        readTimeTv.setText(String.format(Locale.getDefault(), "%d", timeNum));
        readBookNumTv.setText(String.format(Locale.getDefault(), "%d", personHomeInfo.getReadBooks()));
        praiseNumTv.setText(String.format(Locale.getDefault(), "%d", personHomeInfo.getPraises()));
    }

    /**
     * 绑定关注的书评区或最近阅读的书籍
     *  @param books
     */
    private void bindBooks(List<BookSummary> books) {
        // With no books, the rows, the look-all link, the title and both dividers are hidden, so
        // the whole section disappears.
        if (books == null || books.size() == 0) {
            commentParentLayout.setVisibility(View.GONE);
            bookLookAllLayout.setVisibility(View.GONE);
            bookTitleLayout.setVisibility(View.GONE);
            bookDividerView.setVisibility(View.GONE);
            bookDividerBottomView.setVisibility(View.GONE);
            return;
        }
        // At most three rows are bound, so the look-all link appears only when a fourth book
        // exists.
        if (books.size() > 3) {
            bookLookAllLayout.setVisibility(View.VISIBLE);
        } else {
            bookLookAllLayout.setVisibility(View.GONE);
        }
        commentParentLayout.setVisibility(View.VISIBLE);
        bookTitleLayout.setVisibility(View.VISIBLE);
        bookDividerView.setVisibility(View.VISIBLE);
        bookDividerBottomView.setVisibility(View.VISIBLE);
        // type is both the section title and the prefix of the card and item stat targets; it
        // depends only on isSelf.
        String type;
        if(isSelf){
            type="关注的书评区";
        }else{
            type="最近阅读";
        }
        StatUploader
                .addToDB(buildStatRecord(ActionType.view,
                        type+"_card", null));
        bookTitleTv.setText(type);
        // The single-book branch binds row 0 exactly as the loop would.
        if (books.size() == 1) {
            BookSummary bookSummary = books.get(0);
            StatUploader
                    .addToDB(buildStatRecord(ActionType.view,
                            type+"_item", bookSummary.buildParamsMap()));
            bindBookItem(0, books.get(0), commentParentLayout); // 第一个内容
        } else {
            // The i <= 2 bound limits binding to child rows 0 to 2; bindBookItem only makes rows
            // visible, so rows past books.size() keep the visibility the layout gives them.
            for (int i = 0; i < books.size() && i <= 2; i++) {
                BookSummary bookSummary = books.get(i);
                StatUploader
                        .addToDB(buildStatRecord(ActionType.view,
                                type+"_item", bookSummary.buildParamsMap()));
                bindBookItem(i, books.get(i), commentParentLayout);
            }
        }
    }

    /**
     * 绑定私人书库书籍.
     * @param books
     */
    private void bindStoreBooks(List<BookSummary> books){
        // The private-library section follows the same rules as bindBooks but binds into
        // storeLayout.
        if (books == null || books.size() == 0) {
            storeTitleLayout.setVisibility(View.GONE);
            storeLayout.setVisibility(View.GONE);
            storeLookAllLayout.setVisibility(View.GONE);
            storeDividerBottomView.setVisibility(View.GONE);
            return;
        }
        // As in bindBooks, look-all is shown only for more than three books, since at most three
        // rows are bound.
        if (books.size() > 3) {
            storeLookAllLayout.setVisibility(View.VISIBLE);
        } else {
            storeLookAllLayout.setVisibility(View.GONE);
        }
        storeTitleLayout.setVisibility(View.VISIBLE);
        storeLayout.setVisibility(View.VISIBLE);
        storeDividerBottomView.setVisibility(View.VISIBLE);
        // The type string becomes the title in the second child of storeTitleLayout and the prefix
        // of the stat targets.
        String type;
        if(isSelf){
            type="我的私人书库";
        }else{
            type="Ta的私人书库";
        }
        StatUploader
                .addToDB(buildStatRecord(ActionType.view,
                        type+"_card", null));
        ((TextView)storeTitleLayout.getChildAt(1)).setText(type);
        if (books.size() == 1) {
            BookSummary bookSummary = books.get(0);
            StatUploader
                    .addToDB(buildStatRecord(ActionType.view,
                            type+"_item", bookSummary.buildParamsMap()));
            bindBookItem(0, books.get(0), storeLayout); // 第一个内容
        } else {
            for (int i = 0; i < books.size() && i <= 2; i++) {
                BookSummary bookSummary = books.get(i);
                StatUploader
                        .addToDB(buildStatRecord(ActionType.view,
                                type+"_item", bookSummary.buildParamsMap()));
                bindBookItem(i, books.get(i), storeLayout);
            }
        }
    }


    /**
     * 绑定监听.
     *
     * @param index
     * @param book
     * @param group
     */
    private void bindBookItem(int index, final BookSummary book, final ViewGroup group) {
        // Views are found by position: row index in the group, then child 0 as cover and child 1
        // as title, so the row layouts must keep that order.
        if (group == null) {
            return;
        }
        RelativeLayout rl = (RelativeLayout) group.getChildAt(index);
        rl.setVisibility(View.VISIBLE);
        ImageView bookCoverImageView = (ImageView) rl.getChildAt(0);
        TextView bookTitleTv = (TextView) rl.getChildAt(1);
        // Only private-library rows have a third child, a button that is shown only on one's own
        // page.
        if(group==storeLayout){
            TextView sendPrivateMsgTv = (TextView) rl.getChildAt(2);
            sendPrivateMsgTv.setVisibility(isSelf?View.VISIBLE:View.GONE);
            sendPrivateMsgTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatUploader
                            .addToDB(buildStatRecord(ActionType.click,
                                    "私信给书友_button", book.buildParamsMap()));
                    // The click stat is queued before the network check, so it is recorded even
                    // when the check stops the navigation.
                    if(NetworkChecker.warnIfOffline(PersonHomePageActivityNew.this)) return;
                    startActivity(BookFriendListActivity.createIntent(PersonHomePageActivityNew.this,book));
                }
            });
        }
        bookTitleTv.setText(book.getTitle().trim());

        loadBookCover(book.getImg(), bookCoverImageView);
        // The group captured here decides, at click time, which branch handles the row.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(group==commentParentLayout){
                    String type;
                    if(isSelf){
                        type="关注的书评区";
                    }else{
                        type="最近阅读";
                    }
                    StatUploader
                            .addToDB(buildStatRecord(ActionType.click,
                                    type+"_item", book.buildParamsMap()));
                    Intent intent;
                    // On one's own page a followed book opens its community page in a web view,
                    // using a token-checked URL built from the book id.
                    if (isSelf) {
                        BookSummary2 summary = new BookSummary2();
                        summary.setBookId(book.getId());
                        summary.setBookTitle(book.getTitle());
                        summary.setBookCoverURL(book.getImg());
                        summary.setCartoon(book.isCartoonBook());
                        String url = "https://m.books.example/client/community/home/";
                        url = UrlInfo.makeCheckTokenUrl(url, summary.getBookId());
                        intent = WebViewActivity.createIntent(PersonHomePageActivityNew.this,
                                summary.getBookTitle(), url, false);
                    } else {
                        // On another user's page a recently read book opens its detail page,
                        // tagged with page-from code "022".
                        intent = BookDetailsActivity.createIntent(PersonHomePageActivityNew.this, book.getId(), book.getTitle(), PersonHomePageActivityNew.this.getClass().getSimpleName());
                        SupperActivity.attachPageFrom(TimedCode.create("022"), intent);
                    }
                    startActivity(intent);
                }else{
                    String type;
                    if(isSelf){
                        type="我的私人书库";
                    }else{
                        type="Ta的私人书库";
                    }
                    StatUploader
                            .addToDB(buildStatRecord(ActionType.click,
                                    type+"_item", book.buildParamsMap()));
                    Intent intent;
                    if(isSelf){
                        intent = BookDetailsActivity.createIntent(PersonHomePageActivityNew.this, book.getId(), book.getTitle(), PersonHomePageActivityNew.class.getSimpleName());
                    }else{
                        // Another user's private-library books open only when friendStatus is 2;
                        // any other value shows a toast asking the user to add a friend first.
                        if(friendStatus!=2){
                            ToastUtil.show(PersonHomePageActivityNew.this,"需添加好友以获得用户授权!");
                            return;
                        }else{
                            intent = BookDetailsActivity.createIntent(PersonHomePageActivityNew.this, book.getId(), book.getTitle(), PersonHomePageActivityNew.class.getSimpleName());
                        }
                    }
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * 加载书籍封面.
     *
     * @param url
     * @param iv
     */
    private void loadBookCover(String url, ImageView iv) {
        // An empty URL, or any exception while converting or displaying the cover, leaves the
        // default book drawable in place.
        if (StringUtil.isEmpty(url)) {
            iv.setImageResource(R.drawable.ic_book_default);
            return;
        }
        try {
            String bookCover = ApiClient.toGoodBooksUrl(url);
            ImageLoaderUtil.displayDefaultImage(bookCover, bookCover, iv, R.drawable.ic_book_default);
        } catch (Exception e) {
            iv.setImageResource(R.drawable.ic_book_default);
        }
    }

    /**
     * 绑定评论内容
     *
     * @param comments
     */
    private void bindComments(List<CommentItem> comments) {
        String type;
        if(isSelf){
            type="我的评论";
        }else{
            type="TA的评论";
        }
        // The section title is added first in every case, so an empty list still shows a title
        // followed by the empty placeholder. A reload (a friend status event) binds the list anew.
        adapter.clear();
        adapter.addItem(new SearchKeyword(type),null);
        if (comments == null || comments.size() == 0) {
            adapter.addItem(new EmptyCommentItem(),null);
            adapter.notifyDataSetChanged();
            return;
        }
        // At most three comment rows are added; for example, five comments give the title, three
        // comments and a more row, five adapter items in all.
        for (int i = 0; i < comments.size() && i <= 2; i++) {
            CommentItem commentItem = comments.get(i);
            adapter.addItem(commentItem,null);
        }
        // The more row carries requestCode and is added only when a fourth comment exists.
        if (comments.size() > 3) {
            adapter.addItem(new CommentMoreItem(requestCode),null);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * 初始化列表的头部视图.
     */
    private void initListHeader(){
        // Headers are added in order: profile, then the shortcut card only on one's own page, then
        // books; this is why onItemClick subtracts 3 or 2 header positions.
        headerView = LayoutInflater.from(this).inflate(R.layout.head_ph_new_list, null);
        headerRootLayout = (LinearLayout) headerView.findViewById(R.id.head_ph_new_root_layout);
        // 头像
        userIcon = (CircleImageView) headerView.findViewById(R.id.head_ph_new_user_icon);
        userIconFlag = (ImageView) headerView.findViewById(R.id.head_ph_new_user_icon_flag_iv); // 头像旗帜
        userNickName = (TextView) headerView.findViewById(R.id.head_ph_new_user_nick_name); // 昵称
        userDesc = (TextView) headerView.findViewById(R.id.head_ph_new_user_desc); // 个性签名
        // 阅读时长等数据
        readTimeTv = (TextView) headerView.findViewById(R.id.head_ph_new_read_time);
        readBookNumTv = (TextView) headerView.findViewById(R.id.head_ph_new_read_book_num);
        praiseNumTv = (TextView) headerView.findViewById(R.id.head_ph_new_praise_num);
        listView.addHeaderView(headerView);
        // Registered here and removed in onDestroy.
        headerRootLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        if (isSelf) {
            final View cardView = LayoutInflater.from(this).inflate(R.layout.head_ph_card_list, null);
            collectLayout = (LinearLayout) cardView.findViewById(R.id.head_ph_card_user_collect);
            collectLayout.setOnClickListener(this);
            noteLayout = (LinearLayout) cardView.findViewById(R.id.head_ph_card_user_note);
            noteLayout.setOnClickListener(this);
            seriesLayout = (LinearLayout) cardView.findViewById(R.id.head_ph_card_user_series);
            seriesLayout.setOnClickListener(this);
            experiencesLayout = (LinearLayout) cardView.findViewById(R.id.head_ph_card_user_experiences);
            experiencesLayout.setOnClickListener(this);
            // The card exists only when isSelf is true, so collectLayout and the other three card
            // fields stay null on another user's page.
            listView.addHeaderView(cardView);
        }
        bookListHeaderView = LayoutInflater.from(this).inflate(R.layout.head_ph_book_list, null);
        bookDividerView = (TextView) bookListHeaderView.findViewById(R.id.head_ph_bk_divider_view);
        bookDividerBottomView = (TextView) bookListHeaderView.findViewById(R.id.head_ph_bk_divider_bottom_view);
        bookTitleTv = (TextView) bookListHeaderView.findViewById(R.id.head_ph_bk_title_tv);
        bookTitleLayout = (LinearLayout) bookListHeaderView.findViewById(R.id.head_ph_bk_title_layout);
        commentParentLayout = (LinearLayout) bookListHeaderView.findViewById(R.id.head_ph_bk_comment_parent_layout);
        bookLookAllLayout = (LinearLayout) bookListHeaderView.findViewById(R.id.head_ph_bk_look_all_layout);
        bookLookAllLayout.setOnClickListener(this);
        storeLayout = (LinearLayout) bookListHeaderView.findViewById(R.id.head_ph_bk_store_layout);
        storeTitleLayout = (LinearLayout) bookListHeaderView.findViewById(R.id.head_ph_bk_store_title_layout);
        storeLookAllLayout = (LinearLayout) bookListHeaderView.findViewById(R.id.head_ph_bk_store_look_all_layout);
        storeDividerBottomView = (TextView)bookListHeaderView.findViewById(R.id.head_ph_bk_store_divider_bottom_view);
        storeLookAllLayout.setOnClickListener(this);
        listView.addHeaderView(bookListHeaderView);
        // Every header is added before setAdapter; platform versions before API 19 reject
        // addHeaderView once an adapter is set.
        adapter = new PersonHomePageAdapterNew(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by reference; the card fields are null on another user's page, so
        // those branches never match there.
        if(view==backIv){
            finish();
        }else if(view== experienceIv){
            // Request code 101 is the one onActivityResult watches in order to reload the user
            // info after editing.
            startAfterLogin(UserEditPersonalDataActivity.createIntent(PersonHomePageActivityNew.this), 101);
            DroidUtil.reportEvent(this, "Person_Edit");
        }else if (view == collectLayout) {
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            "四小图入口_button", "收藏"));
            Intent intent = NewBookListActivity.buildCollectedIntent(PersonHomePageActivityNew.this,0, "我的收藏");
            SupperActivity.attachPageFrom(TimedCode.create("023"), intent);
            // A request code of -1 tells startAfterLogin to use startActivity with no result
            // expected.
            startAfterLogin(intent, -1);
            DroidUtil.reportEvent(this, "Person_Collect");
        } else if (view == noteLayout) {
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            "四小图入口_button", "笔记"));
            Intent intent = UserNotesListActivity.createIntent(PersonHomePageActivityNew.this);
            startAfterLogin(intent, -1);
            DroidUtil.reportEvent(this, "Person_Note");
        } else if (view == seriesLayout) {
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            "四小图入口_button", "书单"));
            Intent intent = UserOwnBookListActivity.newIntent(PersonHomePageActivityNew.this);
            startAfterLogin(intent, -1);
            DroidUtil.reportEvent(this, "Person_Booklist");
        } else if (view == experiencesLayout) {
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            "四小图入口_button", "阅历"));
            Intent intent = UserExperienceActivityNew.createIntent(PersonHomePageActivityNew.this);
            startAfterLogin(intent, -1);
            DroidUtil.reportEvent(this, "Person_Exp");
        } else if (view == bookLookAllLayout) {
            String type;
            if(isSelf){
                type="关注的书评区";
            }else{
                type="最近阅读";
            }
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            type+"_全部_button", null));
            Intent mIntent;
            if (isSelf) {
                mIntent = FollowMoreActivity.createIntent(this);
                DroidUtil.reportEventWithKeyValue("Person_Card_More", "我的书评区");
            } else {
                mIntent = OtherUserBookShelfActivity.createIntent(PersonHomePageActivityNew.this, userId);
                DroidUtil.reportEventWithKeyValue("Person_Card_More", "最近阅读");
            }
            startActivity(mIntent);
        } else if (view == storeLookAllLayout) {
            String type;
            if(isSelf){
                type="我的私人书库";
            }else{
                type="Ta的私人书库";
            }
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            type+"_全部_button", null));
            // The current friendStatus is passed along so the library screen can apply the same
            // friend check.
            Intent mIntent =  PrivateLibraryActivity.newIntent(PersonHomePageActivityNew.this,userId,friendStatus);
            startActivity(mIntent);
            // Only another user's library can change friendship, so needRefresh is set only on
            // their pages.
            needRefresh=!isSelf;
        }else if (view == friendPrivateMsgIv) {
            startActivity(ChatActivity.createIntent(PersonHomePageActivityNew.this,userId));
        } else if (view == friendStatusTv) {
            // The text button and the delete icon both go through the same login check and state
            // dispatch.
            requestFriendAction();
        } else if (view == friendStatusDelete) {
            requestFriendAction();
        }
    }

    private void requestFriendAction(){
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // With no stored user or a temporary user, the tap only fetches the friend status and
        // redraws the bar, and no add or delete is attempted.
        if (userInfo2 == null || userInfo2.isTempUser()) {
            new RemoteIntValueTask(PersonHomePageActivityNew.this, userId) {
                @Override
                protected void onSuccess(Object result) throws Exception {
                    Integer friendStatus = (Integer) result;
                    super.onSuccess(friendStatus);
                    if(friendStatus==null) return;
                    PersonHomePageActivityNew.this.friendStatus=friendStatus;
                    updateFriendState();
                }
            }.execute();
        }else{
            handleFriendClick();
        }
    }

    /**
     * 点击加好友,等待 删好友处理.
     */
    private void handleFriendClick(){
        // The state is resolved again at click time instead of read from friendState, so it
        // reflects the current IMHelper relation.
        BookStatus bs = resolveFriendState(friendStatus, userId);
        if (bs == BookStatus.NONE) return;
        if(bs==BookStatus.WAIT){
            ToastUtil.show(this,"等待审核!");
            return;
        }
        if (bs == BookStatus.ADD) {
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            "加好友_button", null));

            // The request goes out through IMHelper; both callbacks post back through postRunOnUi
            // before showing a toast or touching views.
            IMHelper.getInstance().addContact2(userId,"",new FriendRequestCallback() {
                @Override
                public void onSuccess() {
                    postRunOnUi(new UITask() {
                        @Override
                        public void run() {
                            ToastUtil.show(PersonHomePageActivityNew.this,"请在【消息中心】查看好友申请结果");
                            // Setting status 1 leads to WAIT only if IMHelper already reports
                            // relation 1; otherwise the relation alone picks ADD, OWN or DELETE.
                            friendStatus=1;
                            updateFriendState();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    postRunOnUi(new UITask() {
                        @Override
                        public void run() {
                            ToastUtil.show(PersonHomePageActivityNew.this,"添加好友失败，请稍后再试!");
                        }
                    });
                }
            });
        }else{
            // The remaining states, DELETE and OWN, both lead to the delete confirmation.
            StatUploader
                    .addToDB(buildStatRecord(ActionType.click,
                            "删好友_button", null));

            showDeleteFriendDialog(this);
        }
    }

    /**
     * 显示删除好友对话框.
     * @param context
     */
    private void showDeleteFriendDialog(Context context){
        // The window content is replaced with contentView only after show(), and all button
        // lookups and listeners use that same instance.
        final AlertDialog dialog = ShieldBackDialog.create(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_share_book_to_friend, null);
        dialog.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_share_book_to_friend, null));

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setContentView(contentView);
        TextView tv = (TextView) contentView.findViewById(R.id.dialog_share_book_friend_title_tv);
        tv.setText(String.format(Locale.getDefault(), "是否删除好友？"));

         tv = (TextView) contentView.findViewById(R.id.dialog_share_book_friend_cancel);
        tv.setText("否");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
         tv = (TextView) contentView.findViewById(R.id.dialog_share_book_friend_ok);
        tv.setText("是");
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                IMHelper.getInstance().deleteContact2(userId,new FriendRequestCallback() {
                    @Override
                    public void onSuccess() {
                        postRunOnUi(new UITask() {
                            @Override
                            public void run() {
                                ToastUtil.show(PersonHomePageActivityNew.this,"删除好友成功!");
                                // After a deletion the status is also set to 1, so the next bar
                                // state again depends on the IMHelper relation.
                                friendStatus=1;
                                updateFriendState();
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        postRunOnUi(new UITask() {
                            @Override
                            public void run() {
                                ToastUtil.show(PersonHomePageActivityNew.this,"删除好友失败，请稍后再试!");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 需要登录后才可以操作.
     *
     * @param mIntent
     * @param requestCode
     */
    private void startAfterLogin(final Intent mIntent, final int requestCode) {
        // Navigation happens only in onSuccess, after the login check passes; the header is first
        // rebuilt from the stored profile.
        new CheckLoginHighTask(this) {
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                PersonHomePageActivityNew.this.refreshSelfInfo();
                // -1 means no result is expected; any other value is passed to
                // startActivityForResult.
                if (requestCode == -1) {
                    PersonHomePageActivityNew.this.startActivity(mIntent);
                } else {
                    PersonHomePageActivityNew.this.startActivityForResult(mIntent, requestCode);
                }
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(adapter==null) return;
        // position counts header views; example, own page with 3 headers and a tap at position 4
        // gives adapter index 1, the first comment after the title row.
        position-=listView.getHeaderViewsCount();
        if(position<0) return;
        Object obj = adapter.getItemWrapper(position).getData();
        if(obj==null) return;
        // Ads, the section title and the empty placeholder have no click action.
        if(obj instanceof AdItem||obj instanceof SearchKeyword||obj instanceof EmptyCommentItem) return;
        if(obj instanceof CommentMoreItem){
            if(isSelf){
                DroidUtil.reportEventWithKeyValue("Person_Card_More","我的评论");
            }else{
                DroidUtil.reportEventWithKeyValue("Person_Card_More","Ta的评论");
            }
            Intent mIntent = PersonHomePageCommentListActivity.newIntent(PersonHomePageActivityNew.this, userId);
            startActivity(mIntent);
            return;
        }
        // Any other data object is expected to be a CommentItem; the cast would fail for other
        // types.
        openComment((CommentItem) obj);
    }

    private void openComment(CommentItem comment) {
        if (comment == null) return;
        // 按评论类型打开对应的详情页
        String discussId = comment.getId();
        Intent myIntent = null;
        int type = comment.getCommentType();
        String fromName = PersonHomePageActivityNew.class.getName();
        // Comment types 0 and 1 open a web post page, 2 and 3 open a discussion detail, and any
        // other type opens a chapter discussion.
        if (type == 0 || type == 1) {
            String url = UrlInfo.makeCheckTokenUrl("https://m.books.example/client/community/detail/postId/", discussId);
            myIntent = WebViewActivity.createIntent(this, comment.getName(), url, false);
        } else if(type==2||type==3){
            myIntent = DiscussDetailActivity.buildDetailIntent(this, discussId,fromName);
        }else {
            myIntent = DiscussDetailActivity.buildChapterIntent(this, discussId, comment.getChapterName(), fromName);
        }
        startActivity(myIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeFriendListener runs even on pages where imListener was never added, such as one's
        // own page.
        IMHelper.getInstance().removeFriendListener(imListener);
        headerRootLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        if (adapter != null) {
            adapter.destroy();
        }
    }

    /**
     * 设置状态栏颜色.
     */
    private void applyStatusBarColor2() {
        // setStatusBarColor exists only from Lollipop, so older devices keep the default status
        // bar and the extra padding.
        if (DroidUtil.isAtLeastLollipop()) {
            int statusBarHeight = getStatusBarHeight();
            getWindow().setStatusBarColor(Color.argb(255, redValue, greenValue, blueValue));
            // 设置padding，避免布局贴住状态栏
            getGlobalView().setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * 初始化颜色类型
     */
    private void initColors() {
        // redColor holds the whole theme colour despite its name; all three channels are taken
        // from it.
        int redColor = getResources().getColor(R.color.col_529bff);
        redValue = Color.red(redColor);
        blueValue = Color.blue(redColor);
        greenValue = Color.green(redColor);
        occlusionView.setBackgroundColor(redColor);
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_person_hp_new;
    }

    @Override
    protected void onActivityResult(int requestCodez, int resultCode, Intent data) {
        super.onActivityResult(requestCodez, resultCode, data);
        // Only RESULT_OK results are handled, and only request 101 on one's own page, which comes
        // from the edit-profile screen.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCodez == 101 && isSelf) {
            new LoadPersonHomeTask(this, userId, isSelf) {
                @Override
                protected void onSuccess(PersonHomeInfo personHomeInfo) throws Exception {
                    super.onSuccess(personHomeInfo);
                    if (personHomeInfo == null) {
                        return;
                    }
                    // Only the avatar, nickname, signature and VIP flag are rebound; stats, books
                    // and comments keep their earlier values.
                    if (personHomeInfo.getUser() != null) {
                        bindUserInfo(personHomeInfo.getUser(), personHomeInfo.isvip());
                    }
                }

                @Override
                protected boolean isOpened() {
                    return false;
                }
            }.execute();

        }
    }

    private void refreshSelfInfo() {
        // Every startAfterLogin call is reachable only on one's own page, so rebuilding the header
        // from stored self data matches the shown user.
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if (userInfo2 == null) {
            return;
        }
        FriendIcon friendIcon = new FriendIcon();
        friendIcon.setNick(userInfo2.getNickName());
        friendIcon.setId(userInfo2.getUserID());
        friendIcon.setIntro(userInfo2.getUserIntro());
        friendIcon.setIcon(userInfo2.getUserIconURL());
        VipMembership vipInfo = AppPreferences.getVipInfo();
        // VIP is assumed when the stored membership has a positive free time; a missing record
        // counts as non-VIP.
        bindUserInfo(friendIcon, vipInfo != null && vipInfo.getVipFreeTime() > 0);
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event == null) {
            return;
        }
        // 好友状态变化
        if (event.getWhat() == SettingService.WHAT_FRIEND_STATUS_CHANGED) {
            // The event data is expected to be an Integer status; the bar is redrawn at once and
            // the page is reloaded with fromIm true so imListener is not added again.
            postRunOnUi(new UITask(this, event.getData()) {
                @Override
                public void run() {
                    friendStatus=(Integer)getData();
                    updateFriendState();
                    loadPersonHome(true);
                }
            });
        }
    }


    /**
     * 根据后台好友状态和聊天关系得出好友操作状态.
     * @param status
     * @return
     */
    public static BookStatus resolveFriendState(int status,String friendId){
        // -1 (not loaded) and 0 always give NONE; for example, status 2 with relation 1 is not
        // WAIT, because status is not 1, and falls through to DELETE.
        if(status==-1||status==0) return BookStatus.NONE;
        // The chat relation decides the remaining cases: 0 gives ADD, -1 gives OWN, and any other
        // value gives DELETE unless status 1 meets relation 1.
        int relation=IMHelper.getInstance().getRelation(friendId);
        if(status==1&&relation==1) return BookStatus.WAIT;
        if(relation==0) return BookStatus.ADD;
        if(relation==-1) return BookStatus.OWN;
        return BookStatus.DELETE;
    }

    public static String getFriendStateText(BookStatus bookStatus) {
        String textContent="";
        // OWN, NONE and INIT have no case and keep the empty string.
        switch (bookStatus){
            case ADD:
                textContent="+ 好友";
                break;
            case DELETE:
                textContent="删除好友";
                break;
            case WAIT:
                textContent="申请中...";
                break;
        }
        return textContent;
    }

    public static int getFriendStateColor(BookStatus bookStatus) {
        if (bookStatus == BookStatus.WAIT) {
            return 0xff9d9d9d;
        }
        return 0xff529bff;
    }

    /**
     * Only ADD gets a drawable, a white fill with a 1 dp blue stroke and 4 dp corners; every other
     * state returns null.
     */
    public static GradientDrawable createFriendStateBackground(BookStatus bookStatus, Context context) {
        if (bookStatus == BookStatus.ADD) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffffffff);
            gd.setStroke(DensityUtil.dip2px(context, 1f), 0xff529bff);
            gd.setCornerRadius(DensityUtil.dip2px(context, 4f));
            return gd;
        }
        return null;

    }

    /**
     * 获取默认StatRecord信息.
     * @return
     */
    private StatRecord buildStatRecord(ActionType type, String target, Object params) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setAction(type.name());
        statRecord.setTarget(target);
        statRecord.setParentPage(getPageKey());
        statRecord.setPage(PageName.ge_ren_zhu_ye.name());
        // params goes through Gson only when present, so a String param becomes a JSON string:
        // "收藏" is stored with surrounding quotes.
        if(params!=null){
            statRecord.setActionParams(JsonUtil.getGson().toJson(params));
        }
        // Every record carries the viewed userId and whether it is one's own page or someone
        // else's.
        statRecord.addParamForPage("userId",userId);
        statRecord.addParamForPage("type",isSelf?"我的主页":"TA的主页");
        return statRecord;
    }


}
