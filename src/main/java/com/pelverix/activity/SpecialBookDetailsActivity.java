/*
 * Shows one book list, chosen by the series id in the launching Intent, as a list with a summary
 * header, one row per book and a footer of grant entries. onCreate builds the header and footer,
 * then starts two background tasks: one loads the grants and one loads the series detail. When the
 * detail task finishes, it binds the summary, fills the list and checks the local shelf to decide
 * whether the add-to-shelf button is enabled. The bottom bar toggles collection through
 * FavoriteBookTask and copies every listed book into a new shelf group through
 * CreateBookGroupTask. The loading, collectOperating and addingToShelf flags each stop a second
 * request of their kind while one is running, and collectCount is shared by summary binding,
 * collect toggling and the result set in finish.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.bookmodel.BookSeries;
import app.bookmodel.BookSummary;
import app.stats.StatUploader;
import app.stats.TimedCode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.ui.imageview.CircleImageView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.pelverix.R;
import com.pelverix.adapter.SpecialBookGrantedAdapter;
import com.pelverix.adapter.SpecialDetailListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookReward;
import com.pelverix.model.ExPage;
import com.pelverix.model.SeriesInfo;
import com.pelverix.model.SpecialBookDetail;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadAllBookIdFromDB;
import com.pelverix.task.CreateBookGroupTask;
import com.pelverix.task.LoadChapterTask;
import com.pelverix.task.LoadBookStatusTask;
import com.pelverix.task.FavoriteBookTask;
import com.pelverix.task.specialbook.HandedBookTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Handles clicks on its own header, footer and bottom-bar views and on list rows. The inflater,
 * action bar menu and progress dialog it uses are inherited from SupperActivity.
 */
public class SpecialBookDetailsActivity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * grantLine0 is shown only when there are more than three grants. grantLine1 is shown when
     * there is at least one grant and the viewer is not the publisher.
     */
    private View grantLine0, grantLine1;

    private View grantMoreLayout;

    /**
     * Avatars for the grants at positions 3, 4 and 5 of the loaded page, shown inside
     * grantMoreLayout.
     */
    private CircleImageView grantMoreIcon0, grantMoreIcon1, grantMoreIcon2;

    private TextView grantMoreText;

    private TextView grantTv;

    private View grantNullGo;

    /**
     * Shows at most the first three grants, which bindGrantItem feeds through grantAdapter.
     */
    private ScrollbarListView grantListView;

    private SpecialBookGrantedAdapter grantAdapter;

    @InjectView(R.id.act_special_book_detail_list)
    ListView detailListView;

    @InjectView(R.id.act_special_book_detail_bottom_collect)
    View bottomCollect;

    @InjectView(R.id.act_special_book_detail_bottom_collect_flag)
    ImageView bottomCollectFlag;

    @InjectView(R.id.act_special_book_detail_bottom_adding)
    View bottomAdding;
    @InjectView(R.id.act_special_book_detail_add_img)
    ImageView addImg;
    @InjectView(R.id.act_special_book_detail_add_text)
    TextView addText;

    /**
     * Required: without it onCreate stops before any view or task is set up.
     */
    private String seriesId;
    /**
     * Null until the first detail load succeeds, so every reader checks it or runs only after
     * loadDetail has stored it.
     */
    private SpecialBookDetail specialBook;
    private SpecialDetailListAdapter listAdapter;

    /**
     * Ids of the listed books in list order, rebuilt on each detail load. They become the members
     * of the shelf group and the payload of the add-to-shelf stat.
     */
    private List<String> bookIds;

    private TextView collectCountText;

    private ImageView collectIcon;

    private TextView headerTitle, headerDesc;
    private CircleImageView createUserIcon;
    private TextView createUserName, createTime;
    private ImageView headerIcon;
    /**
     * Starts from the server's count in bindSummary and moves by one on each successful toggle; a
     * decrement never leaves it below zero. finish returns it as "collect_count".
     */
    private int collectCount;
    private ViewGroup grantInfoLayout, grantNullLayout;
    ShareHelper shareHelper = null;

    /**
     * The value -1 means the caller wants no result back from finish.
     */
    private int pageIndex = 0;

    /**
     * Comes only from the BookSeries intent overload and hides the grant entry points.
     * isSelfPublished is computed separately in bindSummary from the logged-in user id.
     */
    private boolean isMyPublish = false;
    private boolean isCollected = false;

    private boolean isSelfPublished = false;

    /**
     * Carries no page_index, so onCreate reads 0 and finish still returns a result.
     */
    public static Intent createIntent(Context context, String seriesId) {
        Intent result = new Intent(context, SpecialBookDetailsActivity.class);
        result.putExtra("seriesId", seriesId);
        return result;
    }

    /**
     * Passes -1 as the page index, so finish sends no result for this entry point.
     */
    public static Intent createIntent(Context context, SeriesInfo series) {
        return createIntent(context, series, -1);
    }

    public static Intent createIntent(Context context, SeriesInfo series, int pageIndex) {
        Intent result = new Intent(context, SpecialBookDetailsActivity.class);
        result.putExtra("seriesId", series.getSeriesID());
        result.putExtra("page_index", pageIndex);
        return result;
    }

    /**
     * isLast makes the list scroll to its end after the detail load. page_index is absent here and
     * defaults to 0.
     */
    public static Intent createIntent(Context context, SeriesInfo series, boolean isLastBook) {
        Intent result = new Intent(context, SpecialBookDetailsActivity.class);
        result.putExtra("seriesId", series.getSeriesID());
        result.putExtra("isLast", isLastBook);
        return result;
    }

    /**
     * Also passes the caller's publish and collect flags, which onCreate uses before the detail
     * arrives.
     */
    public static Intent createIntent(Context context, BookSeries series, int index) {
        Intent result = new Intent(context, SpecialBookDetailsActivity.class);
        result.putExtra("seriesId", series.getId());
        result.putExtra("myPublish", series.isMyPublish());
        result.putExtra("myCollected", series.isCollected());
        result.putExtra("page_index", index);
        return result;
    }

    /**
     * Set while a detail load is in flight so loadDetail does not start a second one.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pageIndex = getIntent().getIntExtra("page_index", 0);
        this.seriesId = getIntent().getStringExtra("seriesId");
        this.isMyPublish = getIntent().getBooleanExtra("myPublish", false);
        this.isCollected = getIntent().getBooleanExtra("myCollected", false);
        // With an empty id, the activity stays blank: no adapters, listeners or tasks are created.
        if (StringUtil.isEmpty(this.seriesId)) {
            return;
        }
        shareHelper = new ShareHelper(this);

        initInflater();
        initHeader();
        initFooter();
        // initHeader and initFooter must run before setAdapter, because they add the header and
        // footer views to the list.
        this.listAdapter = new SpecialDetailListAdapter(this);

        this.detailListView.setOnItemClickListener(this);
        this.detailListView.setAdapter(this.listAdapter);

        this.bottomCollect.setOnClickListener(this);
        this.bottomAdding.setOnClickListener(this);
        // Stays disabled until checkAllInShelf finds a listed book that is not on the shelf.
        this.bottomAdding.setEnabled(false);

        // The two loads run independently, and either may finish first.
        loadGrantInfo();
        loadDetail(true);

        // updateCollectState also adds or subtracts one from collectCount here. bindSummary later
        // replaces that value with the server count when the detail arrives.
        this.updateCollectState(this.isCollected ? true : HandedBookTask.isHanded(this.seriesId));

        this.recordEventWithParam("BookList_Detail_PV", "-");

    }

    @Override
    protected void onDestroy() {
        // Releases both adapters and the share helper; each can be null if onCreate returned
        // early.
        super.onDestroy();
        if (listAdapter != null) {
            listAdapter.destroy();
        }

        if (grantAdapter != null) {
            grantAdapter.destroy();
        }

        if (shareHelper != null) {
            shareHelper.release2();
        }

    }

    @Override
    public Map<String, Object> getBehaviorExtras() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", seriesId);
        return map;
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.WHAT_GRANT_CHANGED) {
            this.loadGrantInfo();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header rows. For example, with one header a tap at position 3 maps
        // to adapter item 2, and a mapped position equal to the adapter count is the footer.
        int headerCount = detailListView.getHeaderViewsCount();
        if (position < headerCount) {
            return;
        }
        position -= headerCount;
        if (position < 0 || position == this.listAdapter.getCount()) {
            return;
        }
        // Only BookSummary rows open a book; other row data is ignored.
        Object item = this.listAdapter.getWrapper(position).getData();
        if (item instanceof BookSummary) {
            BookSummary bookInfo = (BookSummary) item;

            // When no originating page code is attached, code "020" is used instead.
            TimedCode fromUrl = getPageFromUrl();
            if (fromUrl == null) {
                fromUrl = TimedCode.create("020");
            }

            Intent intent = BookDetailsActivity.createIntent(this, bookInfo.getId(),
                    bookInfo.getTitle(), this.getClass().getSimpleName());
            SupperActivity.attachPageFrom(fromUrl, intent);
            startActivity(intent);

        }

    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // The share item is the only item added, so onActionBarClick finds it as child index 0.
        ActionBarConfig config = new ActionBarConfig("书单详情");
        ActionBarConfig.ActionBarItem share = new ActionBarConfig.ActionBarItem(createShareIcon());
        share.setClickable(true);
        config.addItemView(share);
        return config;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_special_book_details_new;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        if (view == this.getActionBarMenu().getChildItemView(0)) {

            // Uses the list description when the summary is loaded, otherwise a fixed text.
            String desc = specialBook != null && specialBook.getSummary() != null
                    ? specialBook.getSummary().getDesc()
                    : "采摘书香，伴我成长。";

            shareHelper.setShareContentWithBitmap(desc, null, null);
            shareHelper.showShareDialog();
        }

    }

    @Override
    public void finish() {
        // For example, when launched with page_index 4, the caller receives result code -1
        // (Activity.RESULT_OK) with page_index 4 and the current collectCount.
        if (this.pageIndex != -1) {
            Intent intent = new Intent();
            intent.putExtra("page_index", pageIndex);
            intent.putExtra("collect_count", this.collectCount);
            this.setResult(-1, intent);
        }
        super.finish();
    }

    private void initHeader() {
        // The header is inflated against the list without attaching it, so the list's layout
        // params apply, and is then added as the single header row.
        View headerView = this.inflater.inflate(R.layout.layout_special_book_list_details_header,
                this.detailListView, false);
        this.headerIcon = (ImageView) headerView.findViewById(R.id.special_bld_header_icon);

        this.headerTitle = (TextView) headerView
                .findViewById(R.id.special_bld_header_special_book_title);
        this.headerDesc = (TextView) headerView.findViewById(R.id.special_bld_header_desc);

        this.createUserIcon = (CircleImageView) headerView
                .findViewById(R.id.layout_special_book_list_details_header_create_user_icon);
        // A tap on the creator's avatar reaches onClick, which may open that user's home page.
        this.createUserIcon.setOnClickListener(this);
        this.createUserName = (TextView) headerView
                .findViewById(R.id.layout_special_book_list_details_header_create_user_name);
        this.createTime = (TextView) headerView
                .findViewById(R.id.layout_special_book_list_details_header_create_time);
        this.collectIcon = (ImageView) headerView
                .findViewById(R.id.layout_special_book_list_details_header_is_collect_cb);

        this.collectCountText = (TextView) headerView
                .findViewById(R.id.layout_special_book_list_details_header_collect_count_tv);
        this.detailListView.addHeaderView(headerView);

    }

    /**
     * Fills the header from the loaded summary, sets collectCount and marks the list as
     * self-published when the logged-in user created it. It needs grantTv and grantLine1 from
     * initFooter.
     */
    private void bindSummary() {
        SpecialBookDetail.Summary summaryInfo = specialBook.getSummary();

        if (summaryInfo == null) {
            return;
        }
        if (StringUtil.isNotEmpty(summaryInfo.getImg())) {

            // The padding is zero dp, so the image takes the full screen width and half that
            // height; for example, 1080 px wide gives 1080 by 540.
            int screenWidth = SupperApplication.getScreenWidth();
            int horPadding = DensityUtil.dip2px(this, 0);
            screenWidth -= horPadding * 2 + horPadding * 0;

            // 图片宽
            int viewWidth = screenWidth / 1;
            int viewHeight = viewWidth / 2;

            BitmapUtils.setLayoutParamsByPX(this.headerIcon, viewWidth, viewHeight);

            // Any exception from URL conversion or image loading hides the image instead of
            // leaving an empty frame.
            try {
                String imgUrl = ApiClient.toGoodBooksUrl(summaryInfo.getImg());
                ImageLoaderUtil.displayDefaultImage(imgUrl, imgUrl, this.headerIcon,
                        R.drawable.ic_book_default_hor);
                this.headerIcon.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                this.headerIcon.setVisibility(View.GONE);
            }
        } else {
            this.headerIcon.setVisibility(View.GONE);
        }
        // Keeps only the text before the first space and turns slashes into dots; for example,
        // "a/b/c d" becomes "a.b.c".
        String createDateStr = summaryInfo.getCreateDate();
        if (StringUtil.isNotEmpty(createDateStr)) {
            createDateStr = createDateStr.split(" ")[0];
            createDateStr = createDateStr.replaceAll("/", ".");
            this.createTime.setText(createDateStr);
        } else {
            this.createTime.setText("");
        }

        this.headerTitle.setText(summaryInfo.getName());
        // The description is decoded and then wrapped in quotation marks.
        this.headerDesc.setText("“ " + StringUtil.decode(summaryInfo.getDesc()) + " ”");
        this.createUserName.setText(summaryInfo.getNickName());

        // A failure loading the avatar is ignored, and the view keeps whatever image it already
        // had.
        if (StringUtil.isNotEmpty(summaryInfo.getIcon())) {
            try {
                String imgUrl = ApiClient.toGoodBooksUrl(summaryInfo.getIcon());
                ImageLoaderUtil.displayDefaultImage(imgUrl, imgUrl, this.createUserIcon,
                        R.drawable.ic_user_default);
            } catch (Exception e) {
            }

        }

        this.collectCount = summaryInfo.getNum();

        // One color is used when the count is positive and another when it is zero or less;
        // updateCollectState applies the same rule.
        if (this.collectCount > 0) {
            collectIcon.setColorFilter(0xff529bff);
            collectCountText.setTextColor(0xff529bff);
        } else {
            collectIcon.setColorFilter(0xff919191);
            collectCountText.setTextColor(0xff919191);
        }

        collectCountText.setText(String.valueOf(collectCount));
        UserInfo2 loginedUser = AppPreferences.getUserInfo();

        if (loginedUser != null) {
            // The ids are compared after lowercasing, so they match regardless of case. A match
            // hides the grant button and its line, and onClick then refuses to collect.
            if (StringUtil.toLowerCase(loginedUser.getUserID()).equals(
                    StringUtil.toLowerCase(this.specialBook.getSummary().getUserID()))) {
                this.isSelfPublished = true;
                this.grantTv.setVisibility(View.GONE);
                this.grantLine1.setVisibility(View.GONE);
            }
        }

    }

    private void initFooter() {

        // Inflated with no parent, then added as the list's only footer at the end of this method.
        View footerView = this.inflater.inflate(R.layout.footer_special_book_details_list, null);

        this.grantInfoLayout = (ViewGroup) footerView
                .findViewById(R.id.act_special_book_detail_grant_info_layout);
        this.grantNullLayout = (ViewGroup) footerView
                .findViewById(R.id.act_special_book_detail_grant_null_layout);

        this.grantLine0 = footerView.findViewById(R.id.act_special_book_detail_grant_line0);
        this.grantLine1 = footerView.findViewById(R.id.act_special_book_detail_grant_line1);

        this.grantMoreLayout = footerView.findViewById(R.id.act_special_book_detail_grant_more);

        this.grantMoreIcon0 = (CircleImageView) footerView
                .findViewById(R.id.act_special_book_detail_grant_more_0);
        this.grantMoreIcon1 = (CircleImageView) footerView
                .findViewById(R.id.act_special_book_detail_grant_more_1);
        this.grantMoreIcon2 = (CircleImageView) footerView
                .findViewById(R.id.act_special_book_detail_grant_more_2);

        this.grantMoreText = (TextView) footerView
                .findViewById(R.id.act_special_book_detail_grant_more_text);
        this.grantTv = (TextView) footerView.findViewById(R.id.act_special_book_detail_grant_tv);
        this.grantNullGo = footerView.findViewById(R.id.act_special_book_detail_grant_null_go);

        // ListView
        this.grantListView = (ScrollbarListView) footerView
                .findViewById(R.id.act_special_book_detail_grant_list_view);

        this.grantTv.setOnClickListener(this);
        this.grantMoreLayout.setOnClickListener(this);
        this.grantNullGo.setOnClickListener(this);

        this.grantAdapter = new SpecialBookGrantedAdapter(this);

        this.grantListView.setAdapter(this.grantAdapter);

        // A publisher arriving through the BookSeries overload sees neither the grant button nor
        // the empty-state grant link.
        if (this.isMyPublish) {
            this.grantTv.setVisibility(View.GONE);
            this.grantNullGo.setVisibility(View.GONE);
        }

        /**
         * 底部作者打赏
         */
        this.detailListView.addFooterView(footerView);
    }

    @Override
    public void onClick(View v) {

        // All three grant entry points open the grant list for this series; the BookSeries passed
        // on carries the id and whether the viewer published it.
        if (v == grantTv || v == grantMoreLayout || v == grantNullGo) {

            BookSeries bookSeries = new BookSeries();

            bookSeries.setId(this.seriesId);
            bookSeries.setMyPublish(isSelfPublished);

            startActivity(SpecialBookGrantedListActivity.createIntent(this, bookSeries));

            if (v == grantTv) {
                trackClick("我要打赏");
            }
            else if (v == grantMoreLayout) {
                trackClick("更多打赏");
            }

            return;
        }

        if (v == bottomCollect) {
            // A temporary or absent user is sent to login instead of toggling.
            if (this.isTempUserOrNull()) {
                startActivity(LoginActivityNew.createLoginIntent(this));
                return;
            }

            if (isSelfPublished) {
                ToastUtil.show(this, "自己不能收藏自己发表的书单哟！");
                return;
            }

            // The tag "1" is set by updateCollectState when the list is collected, so a tap then
            // requests action 2 (remove). Any other tag, or none, requests action 1 (add).
            boolean isCollect = !"1".equals((null != v.getTag()) ? v.getTag().toString() : "x");
            toggleCollect(isCollect ? 1 : 2);
            if (isCollect) {
                trackClick("收藏书单");
            }
            else {
                trackClick("取消书单");
            }
            return;
        }

        if (v == bottomAdding) {
            // This check gives feedback while an add is running; addToShelf checks the same flag
            // again.
            if (addingToShelf) {
                ToastUtil.show(this, "操作中...", Toast.LENGTH_LONG);
                return;
            }
            if (NetworkUtil.isAvailable(this)) {
                ToastUtil.show(this, "正在为你添加到书架", Toast.LENGTH_LONG);
                addToShelf();
            }
            else {
                ToastUtil.show(this, "网络不可用,请检测");
            }
            // The click is tracked even when the network is unavailable.
            trackClick("加入书架");
            return;
        }

        if (v == this.createUserIcon) {
            // Opens the publisher's page only when the config value from getA2 equals 1. The user
            // id is empty before the detail has loaded.
            if (AppPreferences.getUmengConfig().getA2() == 1) {
                startActivity(PersonHomePageActivityNew.newIntent(this, this.getSpecialUserId()));
            }

        }

    }

    /**
     * Reports one event whose single property, under the same key as the event name, is the action
     * label.
     */
    private void trackClick(String action) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("BookList_Detail_Click", action);
        DroidUtil.reportEventWithParams(this, "BookList_Detail_Click", props);
    }

    /**
     * Loads the series detail once at a time and, on success, binds the summary and appends its
     * books to the list. The flag is cleared in onFinally, so a failed load can be retried.
     */
    private void loadDetail(final boolean withWaitDailog) {
        if (loading) {
            return;
        }
        loading = true;
        if (withWaitDailog) {
            showProgressDialog("");
        }
        new LoadBookStatusTask(this, this.seriesId) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleSpecialBook((SpecialBookDetail) t);
            }

            protected void handleSpecialBook(SpecialBookDetail specialBook) throws Exception {
                // The base onSuccess runs first, and then the null result is rejected.
                super.onSuccess(specialBook);
                if (specialBook == null) {
                    return;
                }

                // Stored before bindSummary, which reads it back through the field.
                SpecialBookDetailsActivity.this.specialBook = specialBook;
                bindSummary();
                List<BookSummary> items = specialBook.getItems();
                if (items == null || items.size() == 0) {
                    return;
                }

                if (listAdapter == null) {
                    return;
                }
                // Only bookIds is cleared here; rows are appended to the adapter as they are read.
                if (bookIds == null) {
                    bookIds = new ArrayList<String>();
                }
                bookIds.clear();
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    BookSummary bi = items.get(i);
                    listAdapter.addItem(bi, null);
                    bookIds.add(bi.getId());
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // onFinally runs after both success and failure, so the shelf check always
                // follows. With an empty list, checkAllInShelf leaves the add button disabled.
                super.onFinally();
                loading = false;
                closeProgressDialog();

                SpecialBookDetailsActivity.this.checkAllInShelf();

                boolean isLast = SpecialBookDetailsActivity.this.getIntent().getBooleanExtra("isLast", false);
                if (isLast) {
                    // Selecting the adapter count scrolls to the last row, which here is the
                    // footer.
                    detailListView.setSelection(listAdapter.getCount());
                }

            }
        }.execute();
    }

    /**
     * Switches both collect icons, sets the bottom tag read by onClick and moves collectCount by
     * one. The count is clamped at zero on removal before it is shown and colored.
     */
    private void updateCollectState(boolean alreadyCollect) {
        if (alreadyCollect) {
            this.collectCount += 1;
            collectIcon.setImageResource(R.drawable.ic_book_collect);
            bottomCollectFlag.setImageResource(R.drawable.ic_book_collect);
            this.bottomCollect.setTag("1");
        }
        else {
            this.collectCount -= 1;
            collectIcon.setImageResource(R.drawable.ic_book_collectting);
            bottomCollectFlag.setImageResource(R.drawable.ic_book_collectting);
            this.bottomCollect.setTag("0");
            if (collectCount < 0) {
                collectCount = 0;
            }
        }
        collectCountText.setText(collectCount + "");

        if (this.collectCount > 0) {
            collectIcon.setColorFilter(0xff529bff);
            collectCountText.setTextColor(0xff529bff);
        } else {
            collectIcon.setColorFilter(0xff919191);
            collectCountText.setTextColor(0xff919191);
        }

    }

    /**
     * Set for the span of one FavoriteBookTask so repeated taps send no duplicate requests, and
     * reset in onFinally.
     */
    private volatile boolean collectOperating = false;

    private void toggleCollect(int collect) {
        if (collectOperating) {
            return;
        }
        this.collectOperating = true;
        new FavoriteBookTask(this, this.seriesId, 2, collect) {

            @Override
            protected void onSuccess(Object t) throws Exception {
                handleCollectResult((Boolean) t);
            }

            protected void handleCollectResult(Boolean result) throws Exception {
                super.onSuccess(result);
                // A null or false result counts as failure, and the local state is left unchanged.
                if (null == result || !result) {
                    ToastUtil.show(SpecialBookDetailsActivity.this.getApplicationContext(), "操作失败，稍后再试");
                    return;
                }
                // The action code is 1 to add and 2 to remove, matching the value passed in by
                // onClick; only a successful toggle changes the count.
                int action = getAction();

                switch (action) {
                    case 1: // 添加收藏
                        ToastUtil.show(SpecialBookDetailsActivity.this.getApplicationContext(), "收藏成功");
                        updateCollectState(true);
                        break;
                    case 2: // 取消收藏
                        ToastUtil.show(SpecialBookDetailsActivity.this.getApplicationContext(), "取消收藏");
                        updateCollectState(false);
                        break;
                    default:
                        ToastUtil.show(SpecialBookDetailsActivity.this.getApplicationContext(), "无效操作");
                        break;
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(SpecialBookDetailsActivity.this.getApplicationContext(), "操作失败，稍后再试");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Cleared after success, failure or exception alike, so the button never stays
                // locked.
                collectOperating = false;
            }
        }.execute();
    }

    /**
     * Only positions 0 to 2 become rows in the grant list.
     */
    private void bindGrantItem(int index, BookReward bookReward) {
        if (index > 2) {
            return;
        }
        grantAdapter.addItem(bookReward, null);
    }

    private void bindGrantMoreIcon(int index, BookReward br) {
        // Only positions 3, 4 and 5 fill the three avatar slots; other positions leave them
        // untouched.
        if (index <= 2 || index >= 6) {
            return;
        }

        switch (index) {
            case 3:
                loadAvatar(br.getIcon(), grantMoreIcon0);
                break;
            case 4:
                loadAvatar(br.getIcon(), grantMoreIcon1);
                break;
            case 5:
                loadAvatar(br.getIcon(), grantMoreIcon2);
                break;
        }
    }

    /**
     * Empty URLs and loading errors both fall back to the default user image.
     */
    private void loadAvatar(String url, ImageView iconView) {
        if (StringUtil.isEmpty(url)) {
            iconView.setImageResource(R.drawable.ic_user_default);
            return;
        }
        try {
            ImageLoaderUtil.displayDefaultImage(url, url, iconView, R.drawable.ic_user_default);
        } catch (Exception e) {
            iconView.setImageResource(R.drawable.ic_user_default);
        }
    }

    private void updateGrantMore(int count) {
        // The line above the grant button shows only when there is at least one grant and the
        // viewer is not the owner.
        if (count == 0 || this.isSelfPublished) {
            this.grantLine1.setVisibility(View.GONE);
        }
        else {
            this.grantLine1.setVisibility(View.VISIBLE);
        }

        // The margin of the "and N people" text grows 25 dp per grant beyond three: 45 dp for 4,
        // 70 dp for 5, and 95 dp for 6 or more. For example, 8 grants give 95 dp and the text
        // shows 8.
        if (count > 3) {
            this.grantLine0.setVisibility(View.VISIBLE);
            this.grantMoreLayout.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.grantMoreText
                    .getLayoutParams();

            int leftMargin;
            switch (count) {
                case 4:
                    leftMargin = DensityUtil.dip2px(this, 45);
                    break;
                case 5:
                    leftMargin = DensityUtil.dip2px(this, 70);
                    break;
                case 6:
                    leftMargin = DensityUtil.dip2px(this, 95);
                    break;
                default:
                    leftMargin = DensityUtil.dip2px(this, 95);
                    break;
            }

            params.setMargins(leftMargin, 0, 0, 0);

            this.grantMoreText.setText("等" + count + "人打赏");
        }
        else {
            this.grantLine0.setVisibility(View.GONE);
            this.grantMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads page 1 of the grants for this series and fills the footer; executeEvent runs it again
     * when grants change, so every run rebuilds the footer from scratch.
     */
    private void loadGrantInfo() {
        new LoadChapterTask(this, this.seriesId, 1) {

            @Override
            protected void onSuccess(Object t) throws Exception {
                handleGrantResult((ExPage) t);
            }

            protected void handleGrantResult(ExPage exPage) throws Exception {
                super.onSuccess(exPage);

                // The result is dropped if the activity was destroyed while the task ran, because
                // the footer views would be gone.
                if (SpecialBookDetailsActivity.this.isSelfDestoryed()) {
                    return;
                }

                if (exPage == null) {
                    return;
                }

                List<BookReward> grants = exPage.getExs();

                if (grants == null || grants.size() == 0) {
                    // The empty state is shown only for page 1; the publisher sees neither the
                    // grant list nor the empty prompt.
                    if (this.getChapterIndex() == 1) {
                        grantInfoLayout.setVisibility(View.GONE);
                        grantNullLayout.setVisibility(isMyPublish ? View.GONE : View.VISIBLE);
                    }
                }
                else {
                    // Clearing first keeps a reload from doubling the rows.
                    grantAdapter.clearItems();
                    int totalCount = grants.size();
                    updateGrantMore(totalCount);
                    int index = 0;
                    // For example, with 8 grants, positions 0 to 2 become rows, 3 to 5 fill the
                    // avatars, the loop stops at 6 and the text still reports all 8.
                    for (BookReward bookReward : grants) {
                        if (index >= 6) {
                            break;
                        }

                        bindGrantItem(index, bookReward);
                        bindGrantMoreIcon(index, bookReward);

                        index++;
                    }

                    // The visibility follows the rows actually bound rather than the size of the
                    // response.
                    if (grantAdapter.getCount() == 0) {
                        grantInfoLayout.setVisibility(View.GONE);
                        grantNullLayout.setVisibility(isMyPublish ? View.GONE : View.VISIBLE);
                    }
                    else {
                        grantInfoLayout.setVisibility(View.VISIBLE);
                        grantNullLayout.setVisibility(View.GONE);
                    }
                    grantAdapter.notifyDataSetChanged();
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // A single page-view record is stored after the first grant load, whether it
                // succeeded or not.
                if (!pageViewRecorded) {
                    pageViewRecorded = true;
                    StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.page_self.name(),
                            null).addPageHistoryMap(getBehaviorPath()));
                }
            }
        }.execute();
    }

    private boolean pageViewRecorded = false;

    private boolean addingToShelf = false;

    /**
     * Creates one shelf group named after the list that holds every listed book id, and marks the
     * button as added when the task returns a group. The flag blocks overlapping requests and is
     * cleared in onFinally.
     */
    private void addToShelf() {

        if (addingToShelf) {
            return;
        }

        addingToShelf = true;

        // With no books loaded, there is nothing to add, so the flag is reset at once.
        if (bookIds == null || bookIds.size() == 0) {
            addingToShelf = false;
            return;
        }

        // bookIds is non-empty only after a detail load stored specialBook, so specialBook is set
        // here.
        BookGroup bg = new BookGroup(this.specialBook.getSummary().getName());

        new CreateBookGroupTask(this, bg, 3, bookIds) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleCreateResult((BookGroup) t);
            }

            protected void handleCreateResult(BookGroup result) throws Exception {
                super.onSuccess(result);
                if (result != null) {
                    setAddedState();
                    sendBookShelfRefresh();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                addingToShelf = false;
            }

        }.setSf(TimedCode.create("020")).execute();

        // The click stat is stored as soon as the task starts, before its outcome is known.
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("book_id", bookIds);
        StatUploader.addToDB(buildTrackEvent(ActionType.click, "加入书架_button", m));

    }

    /**
     * Compares the listed books with the ids stored locally and enables the add button only when
     * at least one listed book is missing from the shelf. An empty list counts as already added.
     */
    private void checkAllInShelf() {
        new LoadAllBookIdFromDB(this) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleBookIds((Map<String, String>) t);
            }

            protected void handleBookIds(Map<String, String> adbook) throws Exception {
                super.onSuccess(adbook);
                if (null == listAdapter || listAdapter.getCount() <= 0) {
                    setAddedState();
                    return;
                }
                // If the shelf holds fewer ids than the list has rows, some book must be missing,
                // so the per-book check is skipped.
                if (null == adbook || adbook.size() == 0 || adbook.size() < listAdapter.getCount()) {
                    bottomAdding.setEnabled(true);
                    return;
                }
                int totalInShelf = 0;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    Object bi = listAdapter.getWrapper(i).getData();
                    if (bi instanceof BookSummary) {
                        BookSummary book = (BookSummary) bi;
                        if (book == null) {
                            continue;
                        }
                        // Ids are looked up in lowercase. For example, 5 listed books with 4 found
                        // on the shelf leave the button enabled.
                        if (adbook.containsKey(StringUtil.toLowerCase(book.getId()))) {
                            totalInShelf++;
                        }
                    }
                }

                if (totalInShelf == listAdapter.getCount()) {
                    setAddedState();
                }
                else {
                    bottomAdding.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Disables the button and shows it in the inactive color with the already-added text; nothing
     * switches the button back later.
     */
    private void setAddedState() {
        bottomAdding.setEnabled(false);
        addImg.setColorFilter(0xff919191);
        addText.setText("已加入书架");
        addText.setTextColor(0xff919191);
    }

    /**
     * Returns an empty string until the detail summary is loaded.
     */
    private String getSpecialUserId() {
        if (specialBook == null || specialBook.getSummary() == null) {
            return "";
        }
        return specialBook.getSummary().getUserID();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to UMShareAPI so the share dialog can receive callbacks from the
        // sharing apps.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a stat record for this page with the caller's page as parent and the series id as a
     * page parameter. A non-null action object is stored as its Gson JSON form.
     */
    public StatRecord buildTrackEvent(ActionType actionType, String target, Object action) {
        StatRecord trackRecord = StatRecord.getNewInstance();

        trackRecord.setPage(PageName.shu_dan_xiang_qing.name());
        trackRecord.setParentPage(getPageKey());

        if (action != null) {
            String gJson = JsonUtil.getGson().toJson(action);
            trackRecord.setActionParams(gJson);
        }
        trackRecord.addParamForPage("series_id", this.seriesId);
        trackRecord.setAction(actionType.name());
        trackRecord.setTarget(target);

        return trackRecord;
    }

}
