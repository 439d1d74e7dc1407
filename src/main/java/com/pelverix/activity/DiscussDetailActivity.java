/*
 * Shows one book-club discussion: a header with the author, the text, an optional rating and book
 * card, and praise avatars, followed by a paged list of replies and a bottom bar for praising or
 * replying. The Intent extras read in onActionBarCreate pick the mode. onCreate then builds the
 * header and footer, wires the listeners and requests page 1 through loadComments. Each
 * LoadDiscussTask passes the header to bindHeaderData, which binds it only once, fills the adapter
 * from onList, records the end of paging in onEnd and releases the loading guard in onFinally. A
 * global-layout listener swaps the praise/comment bar for the reply box as the soft keyboard
 * appears or disappears. Reply and praise tasks bump local counts and send them out as an AppEvent
 * scoped to the caller's source.
 */
package com.pelverix.activity;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.NumberUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import app.exception.CancelException;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.ui.imageview.CircleImageView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.DiscussDetailAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.BookClubDiscuss;
import com.pelverix.model.FriendIcon;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.bookclub.BookClubCommentType;
import com.pelverix.task.bookclub.BookClubPostTask;
import com.pelverix.task.bookclub.BookClubPraiseTask;
import com.pelverix.task.LoadDiscussTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.TextHighlighter;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.ExpandableSpanTextView;

import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Description : 讨论详情 Activity，由 Intent 携带的 {@code action} 确定详情类型。
 */
public class DiscussDetailActivity extends SupperActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {

    /** 动作：书荒互助。 */
    private static final int ACTION_HELP_FIND = 0;
    /** 动作：显示评分的详情。 */
    private static final int ACTION_EXCELLENT_SPECIAL = 1;
    /** 动作：显示评分与书籍信息的详情。 */
    private static final int ACTION_COMMENT = 2;
    /** 动作：章节点评。 */
    private static final int ACTION_COMMENT_CHAPTER = 3;

    @InjectView(R.id.act_bcsd_layout_container) ViewGroup layoutContainer;
    @InjectView(R.id.act_bcsd_list) PullToRefreshListView listView;
    /**
     * Bar holding the like and comment buttons; it is visible while the soft keyboard is hidden
     * and gone while it shows.
     */
    @InjectView(R.id.act_bcsd_bottom_layout_well_comment) LinearLayout wellCommentLayout;
    @InjectView(R.id.act_bcsd_bottom_layout_like) View likeLayout;
    @InjectView(R.id.act_bcsd_bottom_layout_like_icon) ImageView likeIcon;
    @InjectView(R.id.act_bcsd_bottom_layout_like_text) TextView likeText;
    @InjectView(R.id.act_bcsd_bottom_layout_comment) View commentLayout;
    @InjectView(R.id.act_bcsd_bottom_layout_comment_text) TextView commentText;
    /**
     * Reply input row; the keyboard listener shows it only while the keyboard is up, replacing
     * wellCommentLayout.
     */
    @InjectView(R.id.act_bcsd_bottom_layout_replay) LinearLayout replyLayout;
    @InjectView(R.id.act_bcsd_bottom_layout_replay_edit) EditText replyEdit;
    @InjectView(R.id.act_bcsd_bottom_layout_send_reply) TextView sendReplyButton;

    private DiscussDetailAdapter adapter;

    // ---- header view references ----
    private View headerView;
    private TextView headerNameView;
    private TextView headerExtraView;
    private ExpandableSpanTextView headerTextView;
    private CircleImageView headerAvatar;
    private RatingBar headerRatingBar;
    private View bookItemLayout;
    private LinearLayout emptyLayout;
    private View praiseLayout;
    private TextView praiseText;
    private LinearLayout praiseAvatarLayout;
    private View dividerLine;
    private View dividerLine2;

    // ---- state ----
    private String discussId;
    private int actionType;
    /**
     * Last page that returned items; onList updates it only for non-empty pages, and
     * onBottomRefresh asks for the page after it.
     */
    private int pageIndex = 1;
    /**
     * Set from onEnd on every load; while true, a bottom pull loads nothing and may reveal
     * footerView.
     */
    private boolean noMoreData = false;
    /**
     * Lets bindHeaderData fill the header only on the first load that returns a header, so later
     * reloads don't rebuild avatars or reset counts.
     */
    private boolean needBindHeader = true;
    /**
     * Id of the reply being answered, or null to reply to the discussion itself; the reply task's
     * onFinally clears it, and so does the keyboard closing with an empty box.
     */
    private String replyToId;
    private String fromSource;
    /**
     * Set only by applyNightMode, so every night-mode branch in the init methods depends on
     * applyNightMode running first in onCreate.
     */
    private boolean nightMode = false;
    /**
     * Guard that makes loadComments ignore a request while another load is still running;
     * onFinally of the load task resets it.
     */
    private boolean loading = false;
    private boolean diskGuaHaoEnabled = false;
    /**
     * Stays null until bindHeaderData succeeds, so clicks on the header avatar or book card do
     * nothing before then.
     */
    private BookClubDiscuss.DiscussHeader currentDiscuss;
    /**
     * Seeded from the header on first bind and raised by one locally after each successful reply;
     * it is shown in commentText and reported by reportCounts.
     */
    private int replyCountValue = 0;
    /**
     * Seeded from the header and raised by one after a successful praise; addPraiseAvatar and
     * updateDividerMargins read it.
     */
    private int praiseCountValue = 0;
    /**
     * True only in ACTION_COMMENT mode, where bindHeaderData shows the book card; it also changes
     * how updateDividerMargins lays out the dividers.
     */
    private boolean showBookItem = false;
    private TextView footerView;

    /**
     * Description : 软键盘显隐监听
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Keyboard height in pixels from the previous layout pass, starting at 0, so repeated
        // layouts with an unchanged height do nothing.
        int mLastKeyBoardHegit = 0;

        @Override
        public void onGlobalLayout() {
            Rect rec = new Rect();
            // The visible frame's bottom edge rises by the keyboard's height; for example, a 1920
            // px screen with rec.bottom at 1100 gives a keyboard height of 820.
            layoutContainer.getWindowVisibleDisplayFrame(rec);
            int screenHeight = SupperApplication.getScreenHeight();
            int keyBoardHeight = screenHeight - rec.bottom;
            if (mLastKeyBoardHegit == keyBoardHeight) {
                return;
            }
            mLastKeyBoardHegit = keyBoardHeight;
            // The keyboard counts as shown only above a third of the screen height: 820 > 1920 / 3
            // = 640, so the reply row replaces the bottom bar.
            boolean visable = (keyBoardHeight > screenHeight / 3);
            if (visable) {
                wellCommentLayout.setVisibility(View.GONE);
                replyLayout.setVisibility(View.VISIBLE);
            } else {
                replyLayout.setVisibility(View.GONE);
                wellCommentLayout.setVisibility(View.VISIBLE);
                // When the keyboard closes on an empty box, the default hint comes back and the
                // reply target is dropped, so the next reply goes to the discussion.
                if (TextUtils.isEmpty(replyEdit.getText())) {
                    replyEdit.setHint("加入讨论吧");
                    replyToId = null;
                }
            }
        }
    };

    private TextWatcher replyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The send button is disabled only for a zero-length text; whitespace-only input
            // enables it, and onClick's trim check then rejects it with a toast.
            if (s == null || s.length() <= 0) {
                sendReplyButton.setEnabled(false);
                if (nightMode) {
                    sendReplyButton.setTextColor(0xff1c232c);
                    sendReplyButton.setBackgroundResource(R.drawable.sh_book_detail_comment_replay_night);
                } else {
                    sendReplyButton.setTextColor(0xff919191);
                    sendReplyButton.setBackgroundResource(R.drawable.sh_book_detail_comment_replay);
                }
            } else {
                sendReplyButton.setEnabled(true);
                if (nightMode) {
                    sendReplyButton.setTextColor(0xff1c232c);
                    sendReplyButton.setBackgroundResource(R.drawable.sh_new_special_btn_night);
                } else {
                    sendReplyButton.setTextColor(0xffffffff);
                    sendReplyButton.setBackgroundResource(R.drawable.sh_new_special_btn);
                }
            }
        }
    };

    /**
     * Given to each adapter item so that tapping a reply's own reply control starts an answer to
     * it; unlike onItemClick, it does not check whether the user is logged in.
     */
    private ItemClickListener replyClickListener = new ItemClickListener() {
        @Override
        public void onItemViewClick(AdapterItem adapterItem, View v, int... position) {
            if (adapterItem == null) {
                return;
            }
            Object obj = adapterItem.getData();
            if (obj == null) {
                return;
            }
            String defaultValue = "回复";
            if (obj instanceof BookClubDiscuss.DiscussDetailType) {
                BookClubDiscuss.DiscussDetailType detailType = (BookClubDiscuss.DiscussDetailType) obj;
                // The hint becomes "回复：" plus the replied user's nick; replyToId changes only for
                // DiscussDetailType data, otherwise it keeps its previous value.
                defaultValue = defaultValue + "：" + detailType.getReplyUser().getNick();
                replyToId = detailType.getId();
            }
            prepareReply(defaultValue);
        }
    };

    /**
     * Description : 构造书荒互助详情跳转 Intent
     */
    public static Intent buildDetailIntent(Context context, String id, String fromSource) {
        // All four builders put the same id and from extras and differ only in the action code and
        // the title; onCreate finishes the activity if the id is empty.
        Intent intent = new Intent(context, DiscussDetailActivity.class);
        intent.putExtra("action", ACTION_HELP_FIND);
        intent.putExtra("id", id);
        intent.putExtra("from", fromSource);
        return intent;
    }

    /**
     * Description : 构造显示评分的详情跳转 Intent
     */
    public static Intent buildTitledIntent(Context context, String id, String title, String fromSource) {
        Intent intent = new Intent(context, DiscussDetailActivity.class);
        intent.putExtra("action", ACTION_EXCELLENT_SPECIAL);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("from", fromSource);
        return intent;
    }

    /**
     * Description : 构造显示评分与书籍信息的详情跳转 Intent
     */
    public static Intent buildSpecialIntent(Context context, String id, String title, String fromSource) {
        Intent intent = new Intent(context, DiscussDetailActivity.class);
        intent.putExtra("action", ACTION_COMMENT);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("from", fromSource);
        return intent;
    }

    /**
     * Description : 构造章节点评详情跳转 Intent
     */
    public static Intent buildChapterIntent(Context context, String id, String title, String fromSource) {
        Intent intent = new Intent(context, DiscussDetailActivity.class);
        intent.putExtra("action", ACTION_COMMENT_CHAPTER);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("from", fromSource);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // onCreate checks these fields after super.onCreate; a missing action extra gives -1,
        // which makes onCreate finish at once.
        discussId = getIntent().getStringExtra("id");
        actionType = getIntent().getIntExtra("action", -1);
        fromSource = getIntent().getStringExtra("from");
        // Help-find mode always uses a fixed title; every other mode takes the caller's title
        // extra, which may be null.
        String title = actionType == ACTION_HELP_FIND ? "书荒互助" : getIntent().getStringExtra("title");
        return new ActionBarConfig(title);
    }

    private void applyNightMode() {
        // Night mode follows the global reader style; when it is off, nightMode stays false and
        // every night branch elsewhere is skipped.
        if (!ReaderStyle.isNightMode()) {
            return;
        }
        nightMode = true;
        listView.setDivider(getResources().getDrawable(R.drawable.inset_padding_divider_night));
        if (getActionBarMenu() == null) {
            return;
        }
        // The action-bar recolouring is posted to run after the current layout pass, and any
        // exception inside it is swallowed so the page still opens.
        getGlobalView().post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActionBarConfig actionBarMenu = getActionBarMenu();
                    int color = getResources().getColor(R.color.col_353C46);
                    int colBg = getResources().getColor(R.color.col_101418);
                    actionBarMenu.getViewGroup().setBackgroundColor(colBg);
                    actionBarMenu.getIconView().setColorFilter(color);
                    actionBarMenu.getTitleView().setTextColor(color);
                    actionBarMenu.getBorderView().setBackgroundColor(colBg);
                    // setStatusBarColor exists only from API 21, so the status bar and the
                    // back-button ripple are themed only on Lollipop and later.
                    if (DroidUtil.isAtLeastLollipop()) {
                        getWindow().setStatusBarColor(colBg);
                        setBackgroundRes(actionBarMenu.getLeftLayout(), R.drawable.back_ripple_xdf_night);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (actionType == -1 || StringUtil.isEmpty(discussId)) {
            finish();
            return;
        }
        // The flag is true only when the remote config value is exactly 1.
        int enableGuaHao = AppPreferences.getUmengConfig().getOpenDiskGuaHao();
        diskGuaHaoEnabled = enableGuaHao == 1;
        adapter = new DiscussDetailAdapter(this);
        // Night mode is applied only for chapter comments opened from a source whose name contains
        // the reading chapter discussion activity; the adapter's simple mode follows the result.
        if (actionType == ACTION_COMMENT_CHAPTER
                && getIntent().getStringExtra("from").contains("BookReadChapterDiscussActivity")) {
            applyNightMode();
            adapter.setSimpleMode(nightMode);
        }
        // The inflater must be set up before initHeaderView, and both the header and the footer
        // must be added before setAdapter on the next lines.
        initInflater();
        initHeaderView();
        initFooterView();
        listView.setAdapter(adapter);
        likeLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        sendReplyButton.setOnClickListener(this);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        replyEdit.addTextChangedListener(replyTextWatcher);
        // The initial load passes isRec=true, so only this first request shows the progress
        // dialog; refreshes rely on the list's own indicators.
        loadComments(1, true);
        // Registers the keyboard listener, which removeKeyboardListener removes in onDestroy.
        addKeyboardListener();
        // In night mode the views get string tags, and the send button starts with its disabled
        // look, matching the watcher's empty-text branch.
        if (nightMode) {
            sendReplyButton.setTextColor(0xff1c232c);
            sendReplyButton.setBackgroundResource(R.drawable.sh_book_detail_comment_replay_night);
            sendReplyButton.setTag("sx:ls_chapter_discuss_list_item_time:textColor");
            layoutContainer.setTag("sx:ls_item_background_col:background");
            likeIcon.setTag("sx:ls_chapter_discuss_list_bottom_reply:tint");
            likeText.setTag("sx:ls_chapter_discuss_list_bottom_reply:textColor");
            commentText.setTag("sx:ls_chapter_discuss_list_bottom_reply:textColor");
            findViewById(R.id.act_bcsd_bottom_layout_comment_icon).setTag(
                    "sx:ls_chapter_discuss_list_bottom_reply:tint");
            replyEdit.setTag("sx:ls_chapter_discuss_list_item_time:textColorHint");
            findViewById(R.id.act_bcsd_layout_bottom_divider).setTag("sx:ls_fg_book_mark_lv_item_divider:background");
            findViewById(R.id.act_bcsd_bottom_line).setTag("sx:ls_fg_book_mark_lv_item_divider:background");
        } else {
            sendReplyButton.setTextColor(0xff919191);
            sendReplyButton.setBackgroundResource(R.drawable.sh_book_detail_comment_replay);
        }
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        String userId = userInfo == null ? "" : userInfo.getUserID();
        // Without a logged-in user id, the like button keeps its layout defaults and no praise
        // record is checked.
        if (StringUtil.isEmpty(userId)) {
            return;
        }
        // A stored praise for this user and discussion disables the like button, so it can't be
        // pressed again after reopening.
        boolean praised = BookClubPraiseTask.hasPraised(userId, discussId);
        if (praised) {
            likeLayout.setEnabled(false);
            likeIcon.setImageResource(R.drawable.ic_book_liked_new);
        } else {
            likeLayout.setEnabled(true);
            likeIcon.setImageResource(R.drawable.ic_book_like_new);
        }
    }

    @Override
    public void onClick(View v) {
        // Liking does not check login here, while commenting sends temporary or missing users to
        // the login screen first.
        if (v == likeLayout) {
            togglePraise();
            trackEvent("Comment_Detail_Click", "点赞");
        } else if (v == commentLayout) {
            if (isTempUserOrNull()) {
                startActivity(LoginActivityNew.createLoginIntent(this));
                return;
            }
            // Showing the keyboard triggers keyboardListener, which swaps the bottom bar for the
            // reply row.
            KeyBoardManager.getInstance(this).showSoftInput(replyEdit);
            trackEvent("Comment_Detail_Click", "评论");
        } else if (v == sendReplyButton) {
            String content = replyEdit.getText().toString().trim();
            if (StringUtil.isEmpty(content)) {
                ToastUtil.show(this, "回复不能为空！");
                return;
            }
            sendReply(content);
        } else if (v == bookItemLayout) {
            if (currentDiscuss == null) {
                return;
            }
            BookSummary book = currentDiscuss.getBook();
            if (book == null) {
                return;
            }
            String bookId = book.getId();
            if (StringUtil.isEmpty(bookId)) {
                return;
            }
            startActivity(BookDetailsActivity.createIntent(this, bookId, book.getTitle(), getClass().getSimpleName()));
        } else if (v == headerAvatar) {
            if (currentDiscuss == null) {
                return;
            }
            String userId = currentDiscuss.getUserId();
            // The author's profile opens only for a non-empty user id and when the config's
            // getA2() returns 1.
            if (StringUtil.isNotEmpty(userId) && AppPreferences.getUmengConfig().getA2() == 1) {
                startActivity(PersonHomePageActivityNew.newIntent(this, userId));
            }
        }
    }

    @Override
    public void onTopRefresh() {
        // A pull from the top reloads page 1 without the progress dialog; onList clears the old
        // items once the new page arrives.
        loadComments(1, false);
    }

    @Override
    public boolean onBottomRefresh() {
        // Once the last page is known, no load starts; the footer appears only when the adapter
        // holds more than three items, so short lists show no end note.
        if (noMoreData) {
            if (adapter.getCount() > 3) {
                footerView.setVisibility(View.VISIBLE);
            }
            return false;
        }
        loadComments(pageIndex + 1, false);
        return true;
    }

    @Override
    public void onReload() {
        loadComments(1, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count the header row, so with one header, position 1 maps to adapter
        // item 0; tapping the header gives a negative value and is ignored.
        int pos = position - listView.getHeaderViewsCount();
        if (pos < 0) {
            return;
        }
        if (isTempUserOrNull()) {
            startActivity(LoginActivityNew.createLoginIntent(this));
            return;
        }
        // The same hint and replyToId rules as replyClickListener apply, but this path first sends
        // users who aren't logged in to the login screen.
        AdapterItem item = adapter.getItemAt(pos);
        if (item == null) {
            return;
        }
        Object obj = item.getData();
        if (obj == null) {
            return;
        }
        String defaultValue = "回复";
        if (obj instanceof BookClubDiscuss.DiscussDetailType) {
            BookClubDiscuss.DiscussDetailType detailType = (BookClubDiscuss.DiscussDetailType) obj;
            defaultValue = defaultValue + "：" + detailType.getReplyUser().getNick();
            replyToId = detailType.getId();
        }
        prepareReply(defaultValue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackEvent("Comment_Detail_PV", "书评详情展示");
    }

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden as the activity finishes, including the early finish from
        // onCreate.
        KeyBoardManager.getInstance(this).hideSoftInputFromView(replyEdit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // adapter is null when onCreate finished early, hence the check.
            adapter.destroy();
        }
        removeKeyboardListener();
    }

    private void addKeyboardListener() {
        layoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    private void removeKeyboardListener() {
        // layoutContainer can be null when the view was never set up; removal is attempted only on
        // Jelly Bean or later, where removeOnGlobalLayoutListener exists.
        if (layoutContainer == null) {
            return;
        }
        if (DroidUtil.isAtLeastJellyBean()) {
            layoutContainer.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
    }

    private void trackEvent(String eventName, String eventValue) {
        // The single parameter is keyed by the event name itself, with the label as its value.
        HashMap<String, String> params = new HashMap<>();
        params.put(eventName, eventValue);
        DroidUtil.reportEventWithParams(this, eventName, params);
    }

    /**
     * Description : 初始化讨论 header，包含作者、评分、书籍等信息
     */
    private void initHeaderView() {
        // Inflated with no parent, then added as a non-selectable header so its taps don't reach
        // onItemClick.
        headerView = inflater.inflate(R.layout.act_book_club_special_list_header, null);
        headerTextView = (ExpandableSpanTextView) headerView.findViewById(R.id.layout_comment_text_id);
        headerTextView.setTrim(false);
        headerAvatar = (CircleImageView) headerView.findViewById(R.id.layout_comment_banner_icon_id);
        headerNameView = (TextView) headerView.findViewById(R.id.layout_comment_banner_name_id);
        headerExtraView = (TextView) headerView.findViewById(R.id.layout_comment_banner_extra_id);
        headerRatingBar = (RatingBar) headerView.findViewById(R.id.layout_comment_banner_rating_id);
        emptyLayout = (LinearLayout) headerView.findViewById(R.id.act_bcsl_data_is_empty);
        praiseLayout = headerView.findViewById(R.id.act_bcsl_praise_rl);
        dividerLine = headerView.findViewById(R.id.act_bcsl_divider_line);
        dividerLine2 = headerView.findViewById(R.id.act_bcsl_divider_line2);
        praiseAvatarLayout = (LinearLayout) headerView.findViewById(R.id.act_bcsl_praise_ll);
        praiseText = (TextView) headerView.findViewById(R.id.act_bcsl_praise_text);
        bookItemLayout = headerView.findViewById(R.id.item_book_list_layout);
        // Night-mode tags and colours are applied here, which is why applyNightMode must have set
        // nightMode before this method runs.
        if (nightMode) {
            headerAvatar.setAlpha(0.22f);
            praiseText.setTag("sx:ls_chapter_discuss_list_item_time:textColor");
            dividerLine.setTag("sx:ls_fg_book_mark_lv_item_divider:background");
            dividerLine2.setTag("sx:ls_act_background_col:background");
            headerExtraView.setTag("sx:ls_chapter_discuss_list_item_time:textColor");
            headerTextView.setTag("sx:sh_special_detail_header_desc_bg:background|"
                    + "sx:ls_chapter_discuss_list_item_content:textColor");
            ((TextView) emptyLayout.getChildAt(1)).setTextColor(0xff1c232c);
            ((ImageView) emptyLayout.getChildAt(0)).setImageResource(R.drawable.without_replay_null_night);
            headerView.findViewById(R.id.layout_comment_banner_layout).setTag("sx:ls_item_background_col:background");
            headerView.findViewById(R.id.layout_comment_banner_sign_id).setTag(
                    "sx:ls_chapter_discuss_list_item_time:textColor");
        }
        headerAvatar.setOnClickListener(this);
        headerTextView.setOnHighlightTextListener(new ExpandableSpanTextView.OnHighlightTextListener() {
            @Override
            public void onTextClick(String key) {
                // 书名号包裹的文字跳转到书籍列表
                if (key.startsWith("《")) {
                    startActivity(BookListActivity.searchIntent(DiscussDetailActivity.this,
                            key.substring(1, key.length() - 1)));
                }
            }

            @Override
            public void onUserClick(String key, String keyTag) {
            }
        });
        listView.addHeaderView(headerView, null, false);
        // The rating bar starts INVISIBLE and the first divider GONE; bindHeaderData and
        // updateDividerMargins then set each per mode and praise count.
        headerRatingBar.setVisibility(View.INVISIBLE);
        dividerLine.setVisibility(View.GONE);
    }

    /**
     * Description : 初始化底部提示 footer
     */
    private void initFooterView() {
        // An "all shown" footer, non-selectable and hidden until onBottomRefresh finds no more
        // pages; onEnd(false) hides it again.
        footerView = new TextView(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(this, 40f));
        footerView.setLayoutParams(params);
        footerView.setGravity(Gravity.CENTER_HORIZONTAL);
        int topPadding = DensityUtil.dip2px(this, 8f);
        footerView.setPadding(0, topPadding, 0, 0);
        footerView.setText("已显示全部");
        if (nightMode) {
            footerView.setTextColor(0xff353c46);
            footerView.setBackgroundColor(0xff101418);
        } else {
            footerView.setTextColor(0xff919191);
            footerView.setBackgroundColor(0xfff6f6f6);
        }
        footerView.setEnabled(false);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
    }

    private void updateDividerMargins() {
        // In book-card mode only the praise row and its divider are toggled, while other modes
        // also move the 15 dp spacing between the two dividers.
        if (showBookItem) {
            if (praiseCountValue <= 0) {
                praiseLayout.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            } else {
                praiseLayout.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
            }
        } else {
            int margin15 = DensityUtil.dip2px(this, 15f);
            // With praises, the first divider gets 15 dp side and top margins and the second none;
            // with no praises, the praise row is hidden and the second divider takes a 15 dp top
            // margin instead.
            if (praiseCountValue > 0) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dividerLine.getLayoutParams();
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) dividerLine2.getLayoutParams();
                lp.setMargins(margin15, margin15, margin15, 0);
                lp2.setMargins(0, 0, 0, 0);
                praiseLayout.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dividerLine.getLayoutParams();
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) dividerLine2.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                lp2.setMargins(0, margin15, 0, 0);
                praiseLayout.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Besides formatting the count, it shows the empty-replies view only when the count is zero or
     * less and the adapter holds no items; a count of 3 returns "3" and hides it.
     */
    private String formatReplyCount(int count) {
        if (count <= 0) {
            if (adapter.getCount() <= 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        return "" + count;
    }

    private CircleImageView createPraiseAvatar() {
        // Inflating into praiseAvatarLayout attaches the new view, so the last child is the avatar
        // just added; a detached view is returned only if the layout is still empty.
        inflater.inflate(R.layout.layout_circle_image, praiseAvatarLayout);
        int childCount = praiseAvatarLayout.getChildCount();
        if (childCount - 1 < 0) {
            return new CircleImageView(this);
        }
        CircleImageView iv = (CircleImageView) praiseAvatarLayout.getChildAt(childCount - 1);
        // Each avatar is resized to 32 dp square with a 10 dp right margin, and it is dimmed in
        // night mode like the header avatar.
        int avatarW = DensityUtil.dip2px(this, 32f);
        int margin = DensityUtil.dip2px(this, 10f);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        lp.width = avatarW;
        lp.height = avatarW;
        lp.rightMargin = margin;
        iv.setLayoutParams(lp);
        if (nightMode) {
            iv.setAlpha(0.22f);
        }
        return iv;
    }

    private void addPraiseAvatar(boolean me, FriendIcon friendIcon) {
        // Nothing changes while praiseCountValue is zero or less, so callers must set the count
        // before calling this.
        if (praiseCountValue <= 0) {
            return;
        }
        // The count texts are updated even when no avatar is added; with 3 avatars already shown,
        // a new praise changes only the numbers.
        likeText.setText(praiseCountValue + "");
        praiseText.setText("等" + praiseCountValue + "人觉得赞");
        if (praiseAvatarLayout.getChildCount() >= 3) {
            return;
        }
        CircleImageView iv = createPraiseAvatar();
        String ownerId;
        // The user's own avatar comes from the stored user info, and a friend's from the
        // FriendIcon; either one opens that user's profile only when getA2() returns 1.
        if (me) {
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            ownerId = userInfo2.getUserID();
            String userIcon = userInfo2.getUserIconURL();
            if (StringUtil.isNotEmpty(userIcon)) {
                ImageLoaderUtil.displayUserIcon(ApiClient.toMainUrl(userIcon), userInfo2, iv);
            }
        } else {
            ownerId = friendIcon.getId();
            ImageLoaderUtil.displayUserAvatarById(friendIcon.getIcon(), friendIcon, iv);
        }
        final String finalOwnerId = ownerId;
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPreferences.getUmengConfig().getA2() == 1) {
                    startActivity(PersonHomePageActivityNew.newIntent(DiscussDetailActivity.this, finalOwnerId));
                }
            }
        });
    }

    private void prepareReply(String hint) {
        // Clearing the text and setting the hint before showing the keyboard makes the reply row
        // open empty with the target's name as its hint.
        replyEdit.setText("");
        replyEdit.setHint(hint);
        showSoftInput2(replyEdit);
    }

    private BookClubCommentType getSourceType() {
        // Help-find maps to Seek and chapter comments to Chapter; both rating modes (1 and 2) post
        // as Comment.
        if (actionType == ACTION_HELP_FIND) {
            return BookClubCommentType.Seek;
        } else if (actionType == ACTION_COMMENT_CHAPTER) {
            return BookClubCommentType.Chapter;
        } else {
            return BookClubCommentType.Comment;
        }
    }

    private void sendReply(String content) {
        if (StringUtil.isEmpty(discussId)) {
            return;
        }
        showProgressDialog("", nightMode);
        // replyToId is read when the task is built, so a reply goes to whichever target was chosen
        // last, or to the discussion when it is null.
        new BookClubPostTask(this, discussId, replyToId, content, getSourceType()) {
            @Override
            protected void onSuccess(Object resultObj) throws Exception {
                Boolean result = (Boolean) resultObj;
                super.onSuccess(result);
                if (result != null && result) {
                    replyEdit.setText("");
                    // The reply count is raised locally rather than re-read, because the page-1
                    // reload below does not rebind the header.
                    replyCountValue += 1;
                    commentText.setText(formatReplyCount(replyCountValue));
                    ToastUtil.show(DiscussDetailActivity.this, "回复成功");
                    hideSoftInput(getCurrentFocus().getWindowToken());
                    reportCounts(replyCountValue, praiseCountValue);
                    // The progress dialog shown above stays open through this reload; the reply
                    // task's onFinally closes it.
                    loadComments(1, false);
                } else {
                    closeProgressDialog();
                    ToastUtil.show(DiscussDetailActivity.this, "回复失败，请检查网络，稍后再试。");
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                sendReplyButton.setEnabled(false);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // A CancelException from the post leads to the real-name dialog instead of the
                // default error handling.
                if (e instanceof CancelException) {
                    showRealNameDialog("回复");
                } else {
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The target is cleared on every outcome, so a later reply defaults to the
                // discussion unless the user picks a reply again.
                replyToId = null;
                sendReplyButton.setEnabled(true);
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Praise only ever adds one; a successful praise keeps the like button disabled, so the same
     * page can't praise twice.
     */
    private void togglePraise() {
        if (StringUtil.isEmpty(discussId)) {
            return;
        }
        new BookClubPraiseTask(this, discussId, getSourceType()) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                likeLayout.setEnabled(false);
                showProgressDialog("", nightMode);
            }

            @Override
            protected void onSuccess(Object resultObj) throws Exception {
                Boolean result = (Boolean) resultObj;
                super.onSuccess(result);
                if (result != null && result) {
                    likeLayout.setEnabled(false);
                    ToastUtil.show(DiscussDetailActivity.this, "+1");
                    likeIcon.setImageResource(R.drawable.ic_book_liked_new);
                    praiseCountValue += 1;
                    // The praise is saved so the hasPraised check in onCreate disables the like
                    // button next time, and the new totals are then reported.
                    savePraise(getTargetId());
                    reportCounts(replyCountValue, praiseCountValue);
                    // The user's own avatar is appended only while fewer than three are shown,
                    // then the praise row's visibility is recomputed for the new count.
                    addPraiseAvatar(true, null);
                    updateDividerMargins();
                } else {
                    ToastUtil.show(DiscussDetailActivity.this, "操作失败。");
                    likeLayout.setEnabled(true);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                likeLayout.setEnabled(true);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }

    private void reportCounts(int replyCount, int praiseCount) {
        // The event is scoped to the caller's from extra and carries both counts as decimal
        // strings under "reply" and "praise".
        AppEvent appEvent = new AppEvent(getLocation(), new EventScope(fromSource));
        appEvent.setWhat(SettingService.WHAT_UPPER_S);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("reply", String.valueOf(replyCount));
        extra.put("praise", String.valueOf(praiseCount));
        appEvent.setExtra(extra);
        sendEvent(appEvent);
    }

    private void bindHeaderData(BookClubDiscuss.DiscussHeader discuss) {
        if (discuss == null) {
            return;
        }
        if (needBindHeader) {
            TextHighlighter highlighter = new TextHighlighter();
            if (nightMode) {
                highlighter.setNightMode(nightMode);
            }
            // The server's star value is halved and rounded to one decimal for a five-star bar; 7
            // becomes 3.5, and negative results are clamped to 0.
            float stars = NumberUtil.formatNumber(discuss.getStars() / 2f, 1);
            if (stars < 0) {
                stars = 0;
            }
            // Only ACTION_COMMENT sets showBookItem, so the book card below appears in that mode
            // alone, and only when the header carries a book.
            switch (actionType) {
                case ACTION_COMMENT:
                    showBookItem = true;
                    headerRatingBar.setVisibility(View.VISIBLE);
                    headerRatingBar.setRating(stars);
                    break;
                case ACTION_COMMENT_CHAPTER:
                    headerRatingBar.setVisibility(View.GONE);
                    break;
                case ACTION_HELP_FIND:
                    headerRatingBar.setVisibility(View.GONE);
                    String intro = discuss.getIntro();
                    if (StringUtil.isNotEmpty(intro)) {
                        TextView introTxt = (TextView) headerView.findViewById(R.id.layout_comment_banner_sign_id);
                        introTxt.setVisibility(View.VISIBLE);
                        introTxt.setText(intro);
                    }
                    break;
                case ACTION_EXCELLENT_SPECIAL:
                    headerRatingBar.setVisibility(View.VISIBLE);
                    headerRatingBar.setRating(stars);
                    break;
            }
            if (showBookItem && discuss.getBook() != null) {
                headerView.findViewById(R.id.item_book_list_tag_first).setVisibility(View.GONE);
                headerView.findViewById(R.id.item_book_list_category_name).setVisibility(View.GONE);
                ImageView bookIv = (ImageView) headerView.findViewById(R.id.item_book_list_iv);
                TextView titleTxt = (TextView) headerView.findViewById(R.id.item_book_list_title);
                TextView authorTxt = (TextView) headerView.findViewById(R.id.item_book_list_author);
                TextView descTxt = (TextView) headerView.findViewById(R.id.item_book_list_desc);
                BookSummary book = discuss.getBook();
                descTxt.setText(book.getDesc());
                titleTxt.setText(book.getTitle());
                authorTxt.setText(book.getAuthor());
                String bookImg = book.getImg();
                if (StringUtil.isNotEmpty(bookImg)) {
                    // A book cover goes through the good-books URL mapping, and a missing image
                    // shows the default cover.
                    ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(bookImg), book, bookIv);
                } else {
                    bookIv.setImageResource(R.drawable.ic_book_default);
                }
                bookItemLayout.setOnClickListener(this);
                bookItemLayout.setVisibility(View.VISIBLE);
            } else {
                bookItemLayout.setVisibility(View.GONE);
            }
            // The counts must be set before the avatar loop, since addPraiseAvatar does nothing
            // while praiseCountValue is zero or less.
            praiseCountValue = discuss.getPraiseCount();
            replyCountValue = discuss.getCommentCount();
            headerNameView.setText(discuss.getNick());
            String iconUrl = discuss.getIcon();
            if (StringUtil.isNotEmpty(iconUrl)) {
                FriendIcon friendIcon = new FriendIcon();
                friendIcon.setId(discuss.getUserId());
                ImageLoaderUtil.displayUserAvatarById(iconUrl, friendIcon, headerAvatar);
            } else {
                headerAvatar.setImageResource(R.drawable.ic_user_default);
            }
            List<FriendIcon> users = discuss.getUsers();
            // At most three praise avatars are added; for example, 5 users add 3, matching
            // addPraiseAvatar's own cap.
            if (users != null && users.size() > 0) {
                int iconCount = users.size();
                if (iconCount > 3) {
                    iconCount = 3;
                }
                for (int i = 0; i < iconCount; i++) {
                    addPraiseAvatar(false, users.get(i));
                }
            }
            // The date string is parsed with a fixed pattern into milliseconds, and the header
            // shows it as a relative time.
            long time = DateUtil2.getMillonsByDateStr(discuss.getDate(), "yyyy-MM-dd HH:mm:ss");
            highlighter.setDescription("\u201c " + StringUtil.decode(discuss.getContent()) + " \u201d",
                    null, null, headerTextView);
            TextHighlighter.setRelativeTime(time, headerExtraView);
            // currentDiscuss is set last, so the avatar and book clicks only work once the header
            // is fully bound.
            currentDiscuss = discuss;
        }
        // The flag is cleared only after a non-null header, and dividers are re-laid out on every
        // call, even on later reloads.
        needBindHeader = false;
        updateDividerMargins();
    }

    private void loadComments(final int page, boolean isRec) {
        // A request that arrives while a load is running is dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        if (isRec) {
            showProgressDialog("", nightMode);
        }
        new LoadDiscussTask(this, discussId, actionType, page) {
            @Override
            protected void onList(List<BookClubDiscuss.DiscussDetailType> list) {
                super.onList(list);
                removeErrorView();
                // An empty or null page returns before clearing, so a page-1 reload that finds
                // nothing keeps the old items and pageIndex unchanged.
                if (list == null || list.size() == 0) {
                    return;
                }
                if (adapter == null) {
                    return;
                }
                // Page 1 replaces the list and later pages append to it; pageIndex follows the
                // page just shown.
                if (getPage() == 1) {
                    adapter.clearItems();
                }
                pageIndex = getPage();
                for (BookClubDiscuss.DiscussDetailType type : list) {
                    adapter.addItem(type, null, replyClickListener);
                }
                adapter.notifyDataSetChanged();
                if (emptyLayout.getVisibility() != View.VISIBLE) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onHeader(BookClubDiscuss.DiscussHeader header) {
                super.onHeader(header);
                bindHeaderData(header);
            }

            @Override
            protected void onEnd(boolean end) {
                super.onEnd(end);
                // Each page sets it, so a page-1 reload (a pull, a reply sent) pages on again
                // and drops the end mark.
                noMoreData = end;
                // While more pages remain, the end-of-list footer is hidden again.
                if (!end) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Only a failed first page replaces the content with the error view; a failed
                // later page leaves the loaded items in place.
                if (getPage() == 1) {
                    showErrorView(layoutContainer, e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs after every load, so the reply count text, the empty view, both refresh
                // indicators, the dialog and the loading guard are all reset whether the load
                // succeeded or failed.
                commentText.setText(formatReplyCount(replyCountValue));
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                closeProgressDialog();
                loading = false;
            }
        }.execute();
    }

    @Override
    protected int getContentView() {
        // Supplies the layout whose views are injected into the @InjectView fields above.
        return R.layout.act_book_club_special_details;
    }
}
