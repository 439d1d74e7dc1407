/*
 * Lets the user pick chapters of one book, shown in groups of twenty, then buy the paid ones and
 * queue all of them for download. The book and the start chapter come from the intent extras. If
 * the book's score is positive, bought chapter IDs are fetched from the server first; then the
 * chapter list loads, and its success handler builds the groups, scrolls to the start chapter's
 * group and fills the buy bar. Every change to the selection goes through the expand adapter's
 * per-chapter flags and ends in checkSelfValid. Those changes come from a child tap, a
 * pinned-header checkbox, a group listener or the select-all action. The buy button runs startBuy,
 * which splits the selection into paid and free chapters, buys or opens recharge, queues downloads
 * and finishes with the chapter index to resume at.
 */
package com.pelverix.activity;

import enums.BuyType;
import loading.LoadMode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.exception.ParseException;
import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.ui.holder.BatchDownChildExtra;
import app.ui.holder.FlagState;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.NumberUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.BatchDownChildAdapter;
import com.pelverix.adapter.BatchDownExpandAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.signlebuy.BuyView;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.DownloadGroupInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.BuyChapterTask;
import com.pelverix.task.DownloadChapterTask;
import com.pelverix.task.LoadChapterInfoListTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.online.BuyedBookIdsTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.SkinColors;
import com.pelverix.widget.PinnedHeaderExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;
import dialog.ConfirmDialog;
import network.RequestException;

/**
 * 下载管理Activity
 */
public class BatchDownloadActivity extends R2aActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, PinnedHeaderExpandableListView.GroupViewFactory {

    /**
     * Plain list with its own adapter; getActivity2 hides it once chapters have loaded and the
     * expandable list is shown.
     */
    @InjectView(R.id.act_batch_download_normal_lv)
    ListView normalListView;
    BatchDownChildAdapter normalAdapter;

    /**
     * Main chapter list: each group holds up to 20 chapters, and the pinned header is built
     * through createGroupView and bindGroupView.
     */
    @InjectView(R.id.act_batch_download_expand_lv)
    PinnedHeaderExpandableListView expandListView;

    /**
     * Looked up by id in onCreate rather than injected, so it can be null; onCreate guards every
     * use, and onClick matches it by identity.
     */
    ImageView bannerView;

    /**
     * Bottom buy bar views; updateBuyButton writes all of them, and refreshViews rewrites the
     * balance line.
     */
    @InjectView(R.id.act_signle_buy_buy_count)
    TextView buyCountView;

    @InjectView(R.id.act_signle_buy_buy_price)
    TextView buyPriceView;

    @InjectView(R.id.act_signle_buy_buy_price_unit)
    TextView buyPriceUnitView;

    /**
     * Shows the amount that will actually be charged; buyPriceView shows the struck-through full
     * coin total only when the two differ.
     */
    @InjectView(R.id.act_signle_buy_buy_price_new)
    TextView buyPriceNewView;

    @InjectView(R.id.act_signle_buy_buy_free_gold_num)
    TextView freeGoldView;

    /**
     * Disabled while nothing is selected; a click sets the custom buy type and starts the purchase
     * with the recharge panel allowed.
     */
    @InjectView(R.id.act_signle_buy_buy_btn)
    TextView buyButton;

    /**
     * onClick deliberately ignores clicks on this bar layout.
     */
    @InjectView(R.id.act_signle_buy_include_child_layout)
    View childLayout;

    /**
     * Holds the groups (DownloadGroupInfo with a FlagState) and the children (BookChapter with
     * BatchDownChildExtra); it is the only selection state that checkSelfValid and startBuy read.
     */
    BatchDownExpandAdapter expandAdapter = null;

    @Override
    protected int getContentView() {
        return R.layout.act_batch_download;
    }

    /**
     * Index of the chapter the screen was opened at. It is -1 when launched by chapter id, until
     * loadChapters resolves it. It is used to find the group to scroll to and as the lower bound
     * for pendingChapterIndex.
     */
    private int chapterIndex = 0;

    /**
     * Read lazily from the extras by both onActionBarCreate and onCreate; the null check means
     * only the first of them reads the bundle.
     */
    private Book book = null;

    /**
     * Stored by name as the tag of the action bar text item and parsed back with valueOf; the two
     * values alternate on each tap.
     */
    public static enum ButtonAction {

        select_all,
        cancel

    }

    /**
     * Sets the ACTION_BY_CHAPTER_INDEX action that updateModeView checks in order to return the
     * original chapter_index as the result.
     */
    public static Intent newIntentByChapterIndex(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);
        intent.setAction("ACTION_BY_CHAPTER_INDEX");

        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        bundle.putInt("chapter_index", chapterIndex);

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * No chapter_index extra is written here, so getInt falls back to -1, which makes loadChapters
     * look the chapter up by id.
     */
    public static Intent newIntentByChapterId(Context context, Book book, String chapterId) {
        Intent intent = new Intent(context, BatchDownloadActivity.class);

        intent.setAction("ACTION_BY_CHAPTER_ID");

        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        bundle.putString("chapter_id", chapterId);

        intent.putExtras(bundle);

        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // Resolves the book here as well as in onCreate, so whichever of the two runs first sets
        // book and chapterIndex.
        if (book == null) {
            Bundle bundle = getIntent().getExtras();
            book = (Book) bundle.getSerializable("book");
            chapterIndex = bundle.getInt("chapter_index", -1);
        }

        // The title uses the book's second unit name; with no book it is just the prefix.
        String buyModeName = book != null ? book.getUnit2() : "";

        ActionBarConfig actionBarConfig = new ActionBarConfig("选择" + buyModeName);

        // The single right-hand item starts as select-all; other code reaches it as child item 0,
        // and childStateListener resets it to this state.
        TextView textView = createTitleText("全选", 16);
        textView.setTextColor(SkinColors.getActionBarTitleColor());
        textView.setTag(ButtonAction.select_all.name());
        ActionBarConfig.ActionBarItem actionBarItem = new ActionBarConfig.ActionBarItem(textView);
        actionBarItem.setClickable(true);
        List<ActionBarConfig.ActionBarItem> actionBarItems = new ArrayList<>();
        actionBarItems.add(actionBarItem);

        actionBarConfig.setItems(actionBarItems);

        return actionBarConfig;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        // Only text views with a non-empty tag go on; the tag decides whether this tap selects or
        // clears everything.
        if (!(view instanceof TextView)) return;

        TextView textView = (TextView) view;
        String tag = (String) textView.getTag();

        if (StringUtil.isEmpty(tag)) return;

        ButtonAction buttonAction = ButtonAction.valueOf(tag);
        // Select-all marks every undownloaded chapter and flips the item to cancel; a second tap
        // clears the selection and flips it back.
        if (buttonAction == ButtonAction.select_all) {
            selectAllChapters(true);

            textView.setTag(ButtonAction.cancel.name());
            textView.setText("取消");
        } else if (buttonAction == ButtonAction.cancel) {
            selectAllChapters(false);

            textView.setTag(ButtonAction.select_all.name());
            textView.setText("全选");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The immersive status bar is requested before super.onCreate builds the window content.
        applyImmersiveStatusBar();
        super.onCreate(savedInstanceState);
        resetState();
        if (book == null) {
            Bundle bundle = getIntent().getExtras();
            book = (Book) bundle.getSerializable("book");
            chapterIndex = bundle.getInt("chapter_index", -1);
        }

        // 2 for an mp3 book, 1 for a cartoon book, 0 otherwise; mp3 is tested first, so a book
        // reporting both gets 2. Both adapters receive it.
        int bookType = 0;

        if (book != null) {
            // Unit word used in group titles and the count label; it stays at the field default
            // when no book was passed.
            unit = book.getUnit1();

            if (this.book.isMp3Book()) {
                bookType = 2;
            } else {
                if (this.book.isCartoonBook()) {
                    bookType = 1;
                }
            }
        }
        signleBuyIncludeView.setVisibility(View.GONE);
        buyButton.setOnClickListener(this);

        // The adapter and listeners must be in place before getBuyModeName, because loading ends
        // in onStart2, which adds groups to expandAdapter.
        expandAdapter = new BatchDownExpandAdapter(this, unit, bookType);
        expandListView.setAdapter(expandAdapter);
        expandListView.setOnGroupClickListener(this);
        expandListView.setOnChildClickListener(this);
        expandListView.setOnGroupExpandListener(this);
        expandListView.setOnGroupCollapseListener(this);
        expandListView.setOnHeaderUpdateListener(this);

        // Starts the load chain: optionally the bought-ID fetch, then the chapter list.
        getBuyModeName();

        normalAdapter = new BatchDownChildAdapter(this, bookType);
        normalListView.setAdapter(normalAdapter);

        // Pinned-header checkbox callback: the position is bounds-checked, the group's enabled
        // flag is set from the checkbox, and loadData2 copies it to the group's chapters.
        expandListView.setCallBackListener((groupPosition, checked) -> {
            if (groupPosition >= 0 && groupPosition < expandAdapter.getGroupCount()) {
                FlagState flagState = expandAdapter.getGroup(groupPosition).getState();
                flagState.setEnabled(checked);
                loadData2(groupPosition);
            }
        });

        bannerView = (ImageView) findViewById(R.id.cs_invite_banner_iv);

        if (bannerView != null) {

            if (book != null) {
                AppConfig3 appConfig = AppPreferences.getUmengConfig();
                String inviteBannerImg = appConfig != null ? appConfig.getA22() : null;
                // The banner is hidden when no image is configured, for cartoon and mp3 books, and
                // when the book's score is not positive.
                if (StringUtil.isEmpty(inviteBannerImg) || book.isCartoonBook()||book.isMp3Book()||book.getBookScore()<=0) {
                    bannerView.setVisibility(View.GONE);
                } else {
                    ImageLoaderUtil.displayPubImageRes(inviteBannerImg, bannerView, R.drawable.ic_book_default_hor);
                    bannerView.setVisibility(View.VISIBLE);
                }
            }
            // The view stat is recorded whenever the banner view exists, even when it was just
            // hidden.
            StatUploader.addToDB(createStatParams(ActionType.view, null));
            bannerView.setOnClickListener(this);
            // Posted so that it runs after layout, when the width is known. The height keeps a
            // 990:120 ratio: a width of 1080 gives round(129600 / 990f) = 131.
            bannerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int width = bannerView.getWidth();
                        if (width > 0) {
                            int height = Math.round(width * 120 / 990f);
                            BitmapUtils.setLayoutParamsByPX(bannerView, width, height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 打开邀请功能说明页面
     */
    public static void openInvitationExplain(Context context, String bookName, String bookId) {
        // The target activity is resolved by class name at run time; if the class is absent, the
        // exception is printed and nothing opens.
        try {
            Class<?> clazz = Class.forName("com.pelverix.xsmfyd.activity.InvitationFriendExplainActivity");
            Intent intent = new Intent(context, clazz);

            intent.putExtra("bookName", bookName);
            intent.putExtra("bookId", bookId);

            context.startActivity(intent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Banner taps record a click stat and open the invitation explanation. Buy taps set the
        // custom buy type and call startBuy(true), so a short balance opens the recharge panel.
        super.onClick(view);
        if (view == bannerView) {
            Book book = getBook();
            if (book == null) return;
            StatUploader.addToDB(createStatParams(ActionType.click, null));
            String bookId = book.getBookID();
            openInvitationExplain(this, book.getBookTitle(), bookId);
        } else if (view == childLayout) {
            // 底部购买栏自身的点击不做处理
        } else if (view == buyButton) {
            this.setBuyType(BuyType.custom_buy);
            startBuy(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both adapters, then reports a page-view event tagged with the book type suffix.
        super.onDestroy();

        if (expandAdapter != null) {
            expandAdapter.destory();
        }
        if (normalAdapter != null) {
            normalAdapter.destory();
        }

        DroidUtil.reportEventWithKeyValue("Read_Batch_PV", "列表" + DroidUtil.getBookTypeSuffix(book));
    }

    /**
     * Attached to each group in addChapterGroup; args[0] is the group position, whose enabled flag
     * is reapplied to its chapters.
     */
    OnItemStateChangeListener<DownloadGroupInfo, FlagState> groupStateListener = new OnItemStateChangeListener<DownloadGroupInfo, FlagState>() {
        @Override
        public void onStateChanged(AdapterItem<DownloadGroupInfo, FlagState> item, View v, int... args) {
            int groupPosition = args[0];
            loadData2(groupPosition);
        }
    };

    /**
     * A single chapter changed, so the selection may no longer be uniform. The action item is
     * reset to select-all, and the totals are recomputed.
     */
    OnItemStateChangeListener<BookChapter, BatchDownChildExtra> childStateListener = new OnItemStateChangeListener<BookChapter, BatchDownChildExtra>() {
        @Override
        public void onStateChanged(AdapterItem<BookChapter, BatchDownChildExtra> item, View v, int... args) {
            TextView textView = (TextView) getActionBarMenu().getChildItemView(0);
            textView.setTag(ButtonAction.select_all.name());
            textView.setText("全选");
            checkSelfValid();
        }
    };

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Checks the disk again, so a chapter downloaded since the list was built is forced
        // unselected. Other chapters toggle. Returning true consumes the click.
        AdapterItem<BookChapter, BatchDownChildExtra> adapterItem = expandAdapter.getChild(groupPosition, childPosition);
        BookChapter chapter = adapterItem.getData();
        BatchDownChildExtra extra = adapterItem.getState();
        boolean alreadyDowned = isChapterDownloaded(chapter);
        if (alreadyDowned) {
            extra.setSelected(false);
        } else {
            extra.setSelected(!extra.isSelected());
        }
        expandAdapter.notifyDataSetChanged();
        checkSelfValid();
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list expand or collapse the group itself, which fires
        // onGroupExpand or onGroupCollapse.
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // FlagState.checked tracks whether the group is expanded. bindGroupView reads it to
        // pick the arrow.
        FlagState flagState = expandAdapter.getGroup(groupPosition).getState();
        flagState.setChecked(false);
        // Scrolls the toggled group to the top, so the pinned header shows that group.
        expandListView.setSelectedGroup(groupPosition);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        FlagState flagState = expandAdapter.getGroup(groupPosition).getState();
        // Marks the group as expanded; bindGroupView shows the down arrow for it.
        flagState.setChecked(true);
        expandListView.setSelectedGroup(groupPosition);
    }

    /**
     * Full chapter list from loadChapters; it stays null until a non-empty result arrives, and
     * getActivity2 returns early while it is empty.
     */
    List<BookChapter> chapters = null;

    String unit = "章";

    /**
     * showProgressDialog is true when the book's score is not positive, and false when called from
     * the bought-ID task's onFinally.
     */
    private void loadChapters(String bookId, boolean showProgressDialog) {
        new LoadChapterInfoListTask(this, bookId) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                List<BookChapter> ps = (List<BookChapter>) result;
                super.onSuccess(ps);
                // An empty or null result leaves chapters unset, so no groups are built and the
                // list stays hidden.
                if (ps == null || ps.size() == 0) {
                    return;
                }
                chapters = ps;
                // This counter only bounds the scan. It counts paid, unbought, undownloaded
                // chapters from the start chapter, and the loop breaks when it passes 100.
                int oneHundredChapterStart = 0;

                // Launched by id: the scan matches the id case-insensitively and sets
                // chapterIndex. If no chapter matches, chapterIndex stays -1, no group contains
                // it, and onStart2 scrolls to group 0.
                if (chapterIndex < 0) {
                    Bundle bundle = getIntent().getExtras();
                    String chapterId = bundle.getString("chapter_id");
                    boolean find = false;
                    for (int i = 0; i < chapters.size(); i++) {
                        BookChapter chapter = chapters.get(i);
                        if (chapterId != null && chapterId.equalsIgnoreCase(chapter.getId())) {
                            chapterIndex = i;
                            find = true;
                        }
                        if (!find) continue;
                        if (chapter.getCoin() <= 0) continue;
                        if (BookReadingActivityNew.isBought(chapter.getId())) continue;
                        if (isChapterDownloaded(chapter)) continue;
                        if (++oneHundredChapterStart > 100) {
                            break;
                        }
                    }
                } else {
                    for (int i = chapterIndex; i < chapters.size(); i++) {
                        BookChapter chapter = chapters.get(i);
                        if (chapter.getCoin() <= 0) continue;
                        if (BookReadingActivityNew.isBought(chapter.getId())) continue;
                        if (isChapterDownloaded(chapter)) continue;
                        if (++oneHundredChapterStart > 100) {
                            break;
                        }
                    }
                }
                // Builds the groups and switches the screen to the expandable list.
                getActivity2();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgressDialog) {
                    showProgressDialog("加载中...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Requires a non-empty chapter list. It builds the groups, shows the expandable list in place
     * of the plain one, fills the buy bar and reveals the select-all item.
     */
    private void getActivity2() {
        if (chapters == null || chapters.size() == 0) return;
        onStart2();
        ActionBarConfig actionBarConfig = getActionBarMenu();
        expandListView.setVisibility(View.VISIBLE);
        normalListView.setVisibility(View.GONE);
        checkSelfValid();
        actionBarConfig.getChildItemView(0).setVisibility(View.VISIBLE);
    }


    /**
     * Closes a group: the end title is 1-based and the end index 0-based. It returns whether
     * chapterIndex lies in [start, end]; for example, chapterIndex 45 falls in the group with
     * indexes 40 to 59. A new group starts with its enabled flag off.
     */
    private boolean addChapterGroup(DownloadGroupInfo downloadGroupInfo, int currentLoopIndex, boolean b) {
        downloadGroupInfo.setEndTitle(currentLoopIndex + 1 + "");
        downloadGroupInfo.setEndIndex(currentLoopIndex);
        downloadGroupInfo.setAllDownloaded(b);
        FlagState flagState = new FlagState();
        flagState.setEnabled(false);
        boolean atChapterLoc = (chapterIndex >= downloadGroupInfo.getStartIndex() && chapterIndex <= downloadGroupInfo.getEndIndex());
        // Both branches give false, so every group starts collapsed.
        flagState.setChecked(atChapterLoc ? false : false);
        expandAdapter.addItemGroup(downloadGroupInfo, flagState, groupStateListener);
        return atChapterLoc;
    }

    /**
     * Returns early once groups exist, so a repeated call adds no duplicates. Chapters are cut
     * into groups of 20 plus a final shorter group: 45 chapters give 1-20, 21-40 and 41-45.
     */
    private void onStart2() {
        if (expandAdapter.getGroupCount() > 0) return;
        DownloadGroupInfo downloadGroupInfo = null;
        int atChapterPosition = 0;
        int alreadyCount = 0;
        for (int i = 0; i < chapters.size(); i++) {
            if (downloadGroupInfo == null) {
                downloadGroupInfo = new DownloadGroupInfo();
                downloadGroupInfo.setStartTitle(i + 1 + "");
                downloadGroupInfo.setStartIndex(i);
                // The downloaded count restarts with each group; a group is all-downloaded only
                // when this count equals its child count.
                alreadyCount = 0;
            }
            BookChapter chapter = chapters.get(i);
            boolean isDownloaded = isChapterDownloaded(chapter);
            if (isDownloaded) alreadyCount++;
            // The downloaded flag is captured once here. loadData2 and selectAllChapters later
            // read this cached flag, while onChildClick and startBuy check the disk again.
            BatchDownChildExtra batchDownChildExtra = new BatchDownChildExtra(false, chapterIndex == i, isDownloaded);
            downloadGroupInfo.addItemChild(chapter, batchDownChildExtra, childStateListener);
            if (downloadGroupInfo.getChildCount() >= 20 || i == chapters.size() - 1) {
                boolean t = addChapterGroup(downloadGroupInfo, i, alreadyCount == downloadGroupInfo.getChildCount());
                // Remembers the group holding the start chapter; for example, chapterIndex 45
                // lands in the third group, position 2.
                if (t) atChapterPosition = expandAdapter.getGroupCount() - 1;
                downloadGroupInfo = null;
            }
        }

        expandAdapter.notifyDataSetChanged();
        expandListView.setSelectedGroup(atChapterPosition);
    }

    /**
     * Returns true only for a VIP book when the stored VIP info has positive free time; startBuy
     * uses it to pick the success toast.
     */
    private boolean checkPhoneBinding() {
        boolean result = false;
        if (book != null && book.isVip()) {
            VipMembership vipMembership = AppPreferences.getVipInfo();
            if (vipMembership != null) {
                long vipFreeTime = vipMembership.getVipFreeTime();
                result = (vipFreeTime > 0);
            }
        }
        return result;
    }

    /**
     * A chapter counts as downloaded when its online dat file exists and is longer than 10 bytes.
     * For mp3 books the result is replaced by whether the mp3 file exists; if that check throws,
     * the dat result is kept.
     */
    private boolean isChapterDownloaded(BookChapter chapter) {
        boolean downloaded = false;
        File file = new File(PathUtil.getOnlineDatPath(book.getBookID(), chapter.getId()));
        if (file.exists() && file.isFile() && file.length() > 10) {
            downloaded = true;
        }
        if (!book.isMp3Book()) return downloaded;

        String targetFile = PathUtil.getChapterMp3Path(book.getBookID(), chapter.getId());
        try {
            downloaded = FileUtil2.fileExist(targetFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return downloaded;
    }

    /**
     * Copies the group's enabled flag to each chapter's selection; chapters marked downloaded are
     * always left unselected. It then refreshes the list and the totals.
     */
    private void loadData2(int groupPosition) {

        AdapterItem<DownloadGroupInfo, FlagState> adapterItem = expandAdapter.getGroup(groupPosition);
        DownloadGroupInfo group = adapterItem.getData();
        int childSize = group.getChildCount();
        for (int j = 0; j < childSize; j++) {
            AdapterItem<BookChapter, BatchDownChildExtra> chapterAdapterItem = expandAdapter.getChild(groupPosition, j);
            BatchDownChildExtra extra = chapterAdapterItem.getState();
            boolean alreadyDowned = extra.isDownloaded();
            if (alreadyDowned) {
                extra.setSelected(false);
            } else {
                extra.setSelected(adapterItem.getState().getEnabled());
            }
        }
        expandAdapter.notifyDataSetChanged();
        checkSelfValid();
    }

    /**
     * Walks every group and chapter to build the buy bar. It counts all selected chapters, but
     * only paid, unbought chapters enter validList and the coin total. Sizes are summed only for
     * cartoon and mp3 books, for free and paid chapters, skipping bought ones.
     */
    private void checkSelfValid() {
        List<BookChapter> validList = new ArrayList<>();
        int groupCount = expandAdapter.getGroupCount();
        int selectedChapterCount = 0;
        int needBuyCoinGoldCount = 0;
        int totalValidChapterSize_byte = 0;
        Book book = getBook();
        if (book == null) return;

        boolean cartoonBook = book.isCartoonBook();
        boolean mp3Book = book.isMp3Book();

        for (int i = 0; i < groupCount; i++) {
            DownloadGroupInfo downloadGroupInfo = expandAdapter.getGroup(i).getData();
            int itemCount = downloadGroupInfo.getChildCount();

            for (int j = 0; j < itemCount; j++) {
                AdapterItem<BookChapter, BatchDownChildExtra> childItem = expandAdapter.getChild(i, j);
                BatchDownChildExtra extra = childItem.getState();

                if (extra == null) continue;
                if (!extra.isSelected()) continue;
                BookChapter chapter = childItem.getData();
                selectedChapterCount++;
                // Example for a cartoon book with three selected chapters: a free 2 MB one, a
                // bought one, and a 5-coin 3 MB one. The count is 3, the coins are 5, validList
                // has 1 entry and the size is 5 MB.
                if (BookReadingActivityNew.isBought(chapter.getId())) continue;
                int coin = chapter.getCoin();
                if (coin <= 0) {
                    if (cartoonBook || mp3Book) {
                        totalValidChapterSize_byte += chapter.getSize();
                    }
                    continue;
                }
                validList.add(chapter);
                needBuyCoinGoldCount += coin;
                if (cartoonBook || mp3Book) {
                    totalValidChapterSize_byte += chapter.getSize();
                }

            }
        }

        updateBuyButton(selectedChapterCount, validList, needBuyCoinGoldCount, totalValidChapterSize_byte);

        // Passes the paid list and its coin total to updateSelectedBatch, which the recharge flow
        // also uses in startBuy.
        updateSelectedBatch(validList, needBuyCoinGoldCount, getBook());
    }

    /**
     * Sets or clears the selection on undownloaded chapters only. A group's enabled flag changes
     * only when the group is not all-downloaded, so those headers stay unchecked.
     */
    private void selectAllChapters(boolean b) {
        int groupCount = expandAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            AdapterItem<DownloadGroupInfo, FlagState> g = expandAdapter.getGroup(i);
            DownloadGroupInfo downloadGroupInfo = g.getData();
            int itemCount = downloadGroupInfo.getChildCount();
            for (int j = 0; j < itemCount; j++) {
                AdapterItem<BookChapter, BatchDownChildExtra> childItem = expandAdapter.getChild(i, j);
                BatchDownChildExtra extra = childItem.getState();
                if (extra != null && !extra.isDownloaded()) {
                    extra.setSelected(b);
                }
            }
            if (!downloadGroupInfo.isAllDownloaded()) {
                expandAdapter.getGroup(i).getState().setEnabled(b);
            }
        }
        expandAdapter.notifyDataSetChanged();
        checkSelfValid();
    }

    /**
     * On recharge success, the UI thread closes the recharge layout. If tryBeginRequest admits it,
     * a purchase record is submitted with gold and money parsed from the event extras, and parse
     * errors are caught and printed. A gold refresh event reloads the balance for a logged-in
     * user.
     */
    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        if (appEvent.getWhat() == SettingService.WHAT_RECHARGE_SUCCESS) {
            Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadActivity.executeEvent()");
            postRunOnUi(new UITask(BatchDownloadActivity.this, appEvent) {
                @Override
                public void run() {
                    try {
                        closeRechargeLayout("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppEvent appEvent1 = (AppEvent) this.getData();
                        if (appEvent1 != null && tryBeginRequest(getClass().getName())) {
                            Map<?, ?> extra = appEvent1.getExtra();
                            if (extra != null && extra.containsKey("_gold_")) {
                                Book book = getBook();
                                if (book != null) {
                                    Map<String, String> bookFromMap = book.getFromMap();
                                    String tabMap = book.getFromSource();
                                    PurchaseRecord purchaseRecord = PurchaseRecord.createByRecharge3(book.getBookID(), tabMap, bookFromMap);
                                    purchaseRecord.setGold(Integer.parseInt((String) extra.get("_gold_")));
                                    purchaseRecord.setMoney(Float.parseFloat((String) extra.get("_money_")));
                                    StatUploader.submit(purchaseRecord);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else if (appEvent.getWhat() == SettingService.WHAT_REFRESH_USER_GOLD) {
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            if (userInfo == null) return;
            String userID = userInfo.getUserID();
            if (StringUtil.isEmpty(userID)) return;
            refreshUserGold(userID);
        }
    }

    /**
     * args[0] is a pay receipt id; getCoinPrice passes "1" after a recharge, which changes the
     * message shown on a ParseException.
     */
    private void startBuy(boolean isOpenRecAnim, String... args) {

        Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadAllTask.processStartBuy(1)");

        int groupCount = expandAdapter.getGroupCount();
        List<BookChapter> chapters = new ArrayList<>();
        for (int i = 0; i < groupCount; i++) {
            AdapterItem<DownloadGroupInfo, FlagState> g = expandAdapter.getGroup(i);
            DownloadGroupInfo downloadGroupInfo = g.getData();
            int itemCount = downloadGroupInfo.getChildCount();

            for (int j = 0; j < itemCount; j++) {
                AdapterItem<BookChapter, BatchDownChildExtra> childItem = expandAdapter.getChild(i, j);
                BatchDownChildExtra extra = childItem.getState();
                if (extra == null) continue;
                if (!extra.isSelected()) continue;
                BookChapter chapter = childItem.getData();
                // Checks the disk again, so chapters that finished downloading after the list was
                // built are not queued again.
                boolean alreadyDowned = isChapterDownloaded(chapter);
                if (!alreadyDowned) {
                    chapters.add(childItem.getData());
                }
            }
        }
        if (chapters.size() == 0) {
            ToastUtil.show(this, "请选择要下载的章节！");
            return;
        }

        if (!NetworkUtil.isAvailable(this)) {
            ToastUtil.show(this, "网络不可用");
            return;
        }

        String payReceiptId = "";
        if (args != null && args.length > 0) {
            payReceiptId = args[0];
        }

        List<BookChapter> needBuyList = new ArrayList<>();
        List<BookChapter> freeList = new ArrayList<>();

        int buyGoldNum = 0;

        // Picks the first selected chapter whose tmp index is at or after chapterIndex, else the
        // first selected chapter. With chapterIndex 30, selections 10, 35 and 40 give 35, while
        // selections 10 and 20 give 10.
        pendingChapterIndex = -1;

        for (BookChapter chapter : chapters) {
            if (pendingChapterIndex == -1 && chapter.getTmpChapterIndex() >= chapterIndex) {
                pendingChapterIndex = chapter.getTmpChapterIndex();
            }

            int coin = chapter.getCoin();
            if (coin <= 0) {
                freeList.add(chapter);
                continue;
            }
            if (BookReadingActivityNew.isBought(chapter.getId())) {
                freeList.add(chapter);
            } else {
                needBuyList.add(chapter);
                buyGoldNum += coin;
            }
        }

        if (pendingChapterIndex == -1) {
            pendingChapterIndex = chapters.get(0).getTmpChapterIndex();
        }

        // Holds the number of chapters that must be bought. When it is zero no purchase task runs,
        // so the free branch below finishes the screen itself.
        int freeDownloadCount = needBuyList.size();

        String payReceiptId1 = payReceiptId;
        boolean openRecAnim = isOpenRecAnim;
        // buyNum is the amount checked against the balance and passed to the purchase task;
        // updateBuyButton uses the same calculation.
        int buyNum = calcPayNum(needBuyList, buyGoldNum, getBook());

        if (needBuyList.size() > 0) {

            Book book = getBook();
            int currGoldNum = 0;
            int currentCoupon = 0;
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            if (userInfo != null) {
                currGoldNum = (int) userInfo.getAndroidGoldNum();
                currentCoupon = userInfo.getCoupon();
            }
            VipMembership vipMembership = AppPreferences.getVipInfo();
            // A VIP book skips the balance check only when the membership has positive free time.
            boolean vip = getBook().isVip();
            if (vip) {
                vip = vipMembership != null && vipMembership.getVipFreeTime() > 0;
            }
            if (!vip) {
                boolean hasMoney = book.canBuy(currGoldNum, currentCoupon, buyNum);
                // Only the first attempt, which passes isOpenRecAnim true, opens the recharge
                // panel. Retries pass false and go straight to the purchase task even with a short
                // balance.
                if (!hasMoney && openRecAnim) {
                    openRechargePanel(buyNum, 2);
                    updateSelectedBatch(needBuyList, buyGoldNum, getBook());
                    Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadAllTask.processStartBuy(2)");
                    return;
                }
            }

            Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadAllTask.startDownload()");

            // On success, each chapter the task returns is queued for download, a toast is shown,
            // the screen finishes with the pending index, and the gold balance is refreshed.
            new BuyChapterTask(this, this.book, needBuyList, buyNum) {

                @Override
                protected void onSuccess(Object result) throws Exception {
                    Boolean aBoolean = (Boolean) result;
                    super.onSuccess(aBoolean);
                    if (!aBoolean) return;

                    UserInfo2 cUserInfo = AppPreferences.getUserInfo();
                    String userId = cUserInfo != null ? cUserInfo.getUserID() : "";

                    List<BookChapter> retList = (List<BookChapter>) getChapters();
                    for (BookChapter chapter : retList) {
                        DownloadChapterTask.enqueueDownload(BatchDownloadActivity.this, BatchDownloadActivity.this.getRunningTask(), chapter, userId, BatchDownloadActivity.this.book);
                    }

                    String downTxt = checkPhoneBinding() ? "下载完成!" : "购买成功!";
                    ToastUtil.show(SupperApplication.getInstance(), downTxt);

                    hideRechargeLayoutAnim();
                    updateModeView(pendingChapterIndex);
                    refreshUserGold(userId);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("处理中...");
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {

                    Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadAllTask.onException(),stack=" + ErrorUtils.getStackTrace(e));

                    // A ParseException opens the recharge dialog, with a delayed-gold message when
                    // this call came from getCoinPrice after a recharge. A RequestException offers
                    // a retry that calls startBuy(false). Anything else goes to the default
                    // handler.
                    if (e instanceof ParseException) {
                        if ("1".equals(payReceiptId1)) {
                            showRechargeDialog("充值成功，金币到账或因网络影响而延迟，请耐心等待");
                        } else {
                            showRechargeDialog();
                        }
                    } else if (e instanceof RequestException) {
                        Bundle bundle = new Bundle();
                        String tile = "提示";
                        String msg = "请求出错,是否重试?";
                        ConfirmDialog.DialogCallback callback = new ConfirmDialog.DialogCallback() {
                            @Override
                            public void onOK(Bundle bundle) {
                                startBuy(false);
                            }

                            @Override
                            public void onCancel(Bundle bundle) {

                            }
                        };
                        String cancelText = "取消";
                        String okText = "重试";
                        SupperActivity.showConfirmDialog(BatchDownloadActivity.this,
                                tile,
                                msg,
                                bundle,
                                callback,
                                cancelText,
                                okText);
                    } else {
                        super.onException(e);
                    }

                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                }
            }.execute();
        }

        // Free and already-bought chapters are queued at once, independently of the purchase task.
        if (freeList.size() > 0) {
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();

            String userId = "";
            if (userInfo2 != null) {
                userId = userInfo2.getUserID();
            }
            for (BookChapter bookChapter : freeList) {
                DownloadChapterTask.enqueueDownload(BatchDownloadActivity.this, getRunningTask(), bookChapter, userId, book);
            }

            if (freeDownloadCount == 0) {
                updateModeView(pendingChapterIndex);
            }

            ToastUtil.show(BatchDownloadActivity.this, "已加入到下载队列");
        }

        // Cartoon books tell the reading screen how many chapters were queued or sent to purchase.
        if (getBook() != null && getBook().isCartoonBook()) {
            AppEvent appEvent = new AppEvent(getLocation(), findLocation(CartoonReadingActivity.class));
            appEvent.setWhat(SettingService.WHAT_BATCH_DOWNLOAD_COUNT);
            appEvent.setData(String.valueOf(freeList.size() + freeDownloadCount));
            sendEvent(appEvent);
        }
    }

    /**
     * 下载章节完成以后, 退出全选页面, 并定位到正在缓存的章节
     */
    private void updateModeView(int pendingChapterIndex) {
        // A screen opened by index returns its original chapter_index; one opened by id returns
        // pendingChapterIndex. The result is RESULT_OK and the activity finishes.
        Intent intent = new Intent();
        if ("ACTION_BY_CHAPTER_INDEX".equalsIgnoreCase(getIntent().getAction())) {
            intent.putExtra("start_chapter_id_index", getIntent().getIntExtra("chapter_index", 0));
        } else {
            intent.putExtra("start_chapter_id_index", pendingChapterIndex);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Set in startBuy before the purchase task is created and read in its success callback, so it
     * must not be reset in between.
     */
    private int pendingChapterIndex = -1;

    /**
     * Books with a non-positive score skip the bought-ID fetch. Otherwise the chapters load from
     * the fetch's onFinally, so they load whether or not the fetch succeeds.
     */
    private void getBuyModeName() {
        if (book.getBookScore() <= 0) {
            loadChapters(book.getBookID(), true);
            return;
        }
        BuyedBookIdsTask task = new BuyedBookIdsTask(BatchDownloadActivity.this, book.getBookID(), LoadMode.load_by_server) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("加载中...");
            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadChapters(book.getBookID(), false);
            }
        };
        task.execute();
    }

    /**
     * Header view for the pinned group, with a fixed height of 51dp.
     */
    @Override
    public View createGroupView() {
        View view = getLayoutInflater().inflate(R.layout.item_batch_down_group, null);
        int h = DensityUtil.dip2px(this, 51f);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        return view;
    }

    @Override
    public void bindGroupView(View headView, int groupPosition) {

        // The pinned header is only bound when groups exist; a negative position falls back to
        // group 0.
        if (expandAdapter.getGroupCount() <= 0) return;

        if (groupPosition < 0) {
            groupPosition = 0;
        }

        ImageView imageView = (ImageView) headView.findViewById(R.id.item_batch_down_group_iv);
        CheckBox checkBox = (CheckBox) headView.findViewById(R.id.item_batch_down_group_status_select_cb);
        TextView done_txt = (TextView) headView.findViewById(R.id.item_batch_down_group_status_download_tv);
        TextView txt = (TextView) headView.findViewById(R.id.item_batch_down_group_title_tv);

        // The checkbox mirrors the enabled flag, and the arrow mirrors the expanded flag.
        FlagState flagState = expandAdapter.getGroup(groupPosition).getState();
        checkBox.setChecked(flagState.getEnabled());

        if (flagState.getChecked()) {// 展开
            imageView.setImageResource(R.drawable.ic_arrow_new_down);
        } else {
            imageView.setImageResource(R.drawable.ic_arrow_new_up);
        }
        AdapterItem<DownloadGroupInfo, FlagState> g = expandAdapter.getGroup(groupPosition);

        DownloadGroupInfo downloadGroupInfo = g.getData();
        // The title joins the 1-based start and end with the unit, for example 第21-40章.
        txt.setText("第" + downloadGroupInfo.getStartTitle() + "-" + downloadGroupInfo.getEndTitle() + getBook().getUnit1());
        // An all-downloaded group hides its checkbox and forces its enabled flag off, so loadData2
        // selects none of its chapters.
        if (downloadGroupInfo.isAllDownloaded()) {
            done_txt.setVisibility(View.VISIBLE);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
            flagState.setEnabled(false);
        } else {
            done_txt.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With nothing selected, the button is disabled and the price shows 0 coins. The size is shown
     * in MB with two decimals, so 3145728 bytes shows as 3.00M.
     */
    private void updateBuyButton(int totalCount, List<BookChapter> needBuyChaptersList, int totalCoin,
                                 float totalSizeVFloat) {
        Book book = getBook();
        if (book == null) return;
        boolean cartoon = book.isCartoonBook();
        String countDesc = String.format(Locale.getDefault(), "合计：%d" + unit, totalCount);

        if (cartoon || book.isMp3Book()) {
            countDesc += " (" + NumberUtil.formatNumber(totalSizeVFloat / (1024 * 1024), 2) + "M) ";
        }

        VipMembership vipMembership = AppPreferences.getVipInfo();

        if (totalCount == 0) {

            buyCountView.setText(countDesc);

            Paint paint = buyPriceView.getPaint();
            paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            buyPriceView.setText(0 + "");
            buyPriceView.setVisibility(View.GONE);
            buyPriceUnitView.setVisibility(View.GONE);
            buyPriceNewView.setText(String.format(Locale.getDefault(), "%d金币", 0));
            buyButton.setEnabled(false);
            buyButton.setText("请选择" + book.getUnit2());
            return;
        }

        buyButton.setEnabled(true);
        int payNum = calcPayNum(needBuyChaptersList, totalCoin, getBook());
        int currGoldNum = 0;
        int currentCoupon = 0;
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            currGoldNum = (int) userInfo.getAndroidGoldNum();
            currentCoupon = userInfo.getCoupon();
        }

        boolean vipHaveFree = getBook().isVip() && vipMembership != null && vipMembership.getVipFreeTime() > 0;

        String priceDesc = "";
        // A price is charged only when payNum and the coin total are positive, the VIP free time
        // does not apply, and the book's score is nonzero. Otherwise the label reads download and
        // payNum becomes 0.
        if (payNum > 0 && totalCoin > 0 && !vipHaveFree && (getBook() == null || getBook().getBookScore() != 0)) {
            boolean hasMoney = book.canBuy(currGoldNum, currentCoupon, payNum);
            if (hasMoney) {
                priceDesc = "立即购买";
            } else {
                priceDesc = "余额不足，充值并购买";
            }
        } else {
            priceDesc = "立即下载";
            payNum = 0;
        }

        buyButton.setText(priceDesc);

        buyCountView.setText(countDesc);

        // The struck-through original total appears only when it differs from payNum; for example,
        // a total of 100 with payNum 80 shows 100 struck through next to 80.
        if (totalCoin == payNum) {
            buyPriceView.setVisibility(View.GONE);
            buyPriceUnitView.setVisibility(View.GONE);
        } else {
            buyPriceView.setVisibility(View.VISIBLE);
            buyPriceUnitView.setVisibility(View.VISIBLE);
            Paint paint = buyPriceView.getPaint();
            paint.setFlags(paint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            buyPriceView.setText("" + totalCoin);
            buyPriceView.setTextColor(getResources().getColor(R.color.col_919191));
        }
        boolean vipFreeTimeGT0 = vipMembership != null && vipMembership.getVipFreeTime() > 0;
        boolean underlinePrice = vipFreeTimeGT0 && payNum != totalCoin;
        buyPriceNewView.setText(String.format(Locale.getDefault(), "%d金币", payNum));
        BuyView.setStyleText(underlinePrice, buyPriceNewView, book);

        // The coupon balance is shown only for books that accept more than coins, and only when
        // the coupon count is positive.
        if (!book.paySupportCoinOnly() && currentCoupon > 0) {
            freeGoldView.setText(String.format(Locale.getDefault(), "余额：%d 金币 + %d 代金券", currGoldNum, currentCoupon));
        } else {
            freeGoldView.setText(String.format(Locale.getDefault(), "余额：%d 金币", currGoldNum));
        }
    }

    public Book getBook() {
        return book;
    }

    /**
     * Builds a banner stat record tied to this page and book; a non-null param is stored as JSON
     * action params.
     */
    private final StatRecord createStatParams(ActionType actionType, Object param) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.mfyd_banner_advert.name());
        record.setParentPage(getPageKey());
        Book book = getBook();
        if (book != null) record.addParamForPage("book_id", book.getBookID());
        String actionParamsVal = null;
        if (param != null) {
            actionParamsVal = JsonUtil.getGson().toJson(param);
        }
        if (actionParamsVal != null) {
            record.setActionParams(actionParamsVal);
        }
        record.setAction(actionType.name());
        record.setTarget("BANNER_button");
        return record;

    }

    /**
     * 刷新余额显示
     */
    @Override
    protected void refreshViews() {
        super.refreshViews();
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo == null) return;
        Book book1 = getBook();
        String goldArea = book1 != null && book1.paySupportCoinOnly() ?
                String.format(Locale.getDefault(), "余额：%d 金币", (int) userInfo.getAndroidGoldNum()) :
                String.format(Locale.getDefault(), "余额：%d 金币 + %d 代金券", ((int) userInfo.getAndroidGoldNum()), userInfo.getCoupon());
        freeGoldView.setText(goldArea);
    }

    @Override
    protected int getCoinPrice(String orderId) {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadActivity.handOnRecDialogClose()");
        if (userInfo != null) {
            // 同步金币
            new SyncUserGoldTask(BatchDownloadActivity.this, userInfo.getUserID(), tag) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    showProgressDialog("");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    closeProgressDialog();
                    try {
                        checkSelfValid();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.e("HW_PAY_TAG_DEBUG", "BatchDownloadActivity.processStartBuy() started");

                    startBuy(false, "1");
                }
            }.withDelay().withConfigSync(true).execute();
        }
        return 1;
    }

    @Override
    protected void onRechargeDataReady() {
        // Keeps the single-buy include hidden once recharge data is ready, as onCreate left it.
        if (signleBuyIncludeView != null && signleBuyIncludeView.getVisibility() != View.GONE) {
            signleBuyIncludeView.setVisibility(View.GONE);
        }
    }

}
