/*
 * Shows the VIP zone: a recycler list of recommended sections loaded once through a background
 * task for the "Vip" channel, topped by one of two headers. On each resume the header is picked by
 * whether the stored VIP info has free time left. A scroll listener walks the visible section
 * holders and their inner list views, and queues one view record per book id for this activity
 * instance. Card names gathered through the static addShownCard are reported only in onDestroy.
 * The avatar, name and date fields are shared by both headers and are rebound whenever one is
 * prepared.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;

import app.ui.holder.VipZoneSectionHolder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import app.bookmodel.BookSummary;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.adapter.VIPZoneAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.BookTag2;
import com.pelverix.model.ExpiringBookGroup;
import com.pelverix.model.HomePageData2;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.LoadRecommendedCategoryTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import roboguice.inject.InjectView;

public class VIPZoneActivity extends SupperActivity {

    /**
     * 已经展示过的卡片
     */
    private static ArrayList<String> reportedCardIds = new ArrayList<>();

    @InjectView(R.id.act_vip_zone_list)
    private FamiliarRecyclerView zoneList;

    private VIPZoneAdapter adapter;

    /**
     * Each header is inflated at most once per instance and reused when the membership state flips
     * back.
     */
    private View openHeaderView, noOpenHeaderView;
    private CircleImageView avatarView;
    private TextView nameView, dateView;
    private GridView privilegeGrid;
    private OpenVipActivity.FooterAdapter privilegeAdapter;
    private OpenVipActivity.FooterAdapter firstPrivilegeAdapter;

    /**
     * Guards for checkSelfValid and checkPhoneBinding, so a header already inflated is only
     * rebound, not inflated again.
     */
    private boolean openHeaderInflated = false, noOpenHeaderInflated = false;
    /**
     * Per-instance book ids already queued as viewed; contains is a linear scan, and onDestroy
     * clears the list.
     */
    private ArrayList<String> reportedBookIds = new ArrayList<>();

    public static Intent newIntent(Context context) {
        return new Intent(context, VIPZoneActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_vip_zone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new VIPZoneAdapter(this);
        zoneList.setAdapter(adapter);

        // Book views are recorded only inside onScrolled, so a book counts as seen when a scroll
        // callback finds it on screen.
        zoneList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int fP = linearLayoutManager.findFirstVisibleItemPosition();
                    int lP = linearLayoutManager.findLastVisibleItemPosition();
                    // Negative positions are clamped to 0, and the pass stops when no item is
                    // visible.
                    if ((fP = fP > 0 ? fP : 0) > lP) {
                        return;
                    }
                    // Only rows whose holder is a VipZoneSectionHolder are inspected; other rows,
                    // such as the header, are skipped.
                    for (int i = fP; i <= lP; i++) {
                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                        if (viewHolder instanceof VipZoneSectionHolder) {
                            VipZoneSectionHolder holder = (VipZoneSectionHolder) viewHolder;
                            ArrayList<AbsListView> itemHolders = holder.getListViews();
                            if (itemHolders != null && itemHolders.size() > 0) {
                                String sectionName = holder.getSectionName();
                                for (AbsListView itemHolder : itemHolders) {
                                    int listViewFP = itemHolder.getFirstVisiblePosition();
                                    int listViewLP = itemHolder.getLastVisiblePosition();
                                    // Inner list positions come from each AbsListView, so only the
                                    // items currently drawn in that list are read from its
                                    // adapter.
                                    for (int j = listViewFP; j <= listViewLP; j++) {
                                        Object obj = itemHolder.getAdapter().getItem(j);
                                        BookSummary summary = null;
                                        // The two AdapterItem types expose their payload
                                        // differently, getValue versus getData, and both are
                                        // unwrapped to find a BookSummary.
                                        if (obj instanceof com.pelverix.base2.AdapterItem) {
                                            Object v = ((com.pelverix.base2.AdapterItem) obj).getValue();
                                            if (v instanceof BookSummary) {
                                                summary = (BookSummary) v;
                                            }
                                        } else if (obj instanceof AdapterItem) {
                                            Object v = ((AdapterItem) obj).getData();
                                            if (v instanceof BookSummary) {
                                                summary = (BookSummary) v;
                                            }
                                        }
                                        if (summary != null) {
                                            if (!isReportedBook(summary.getId())) {
                                                // The book's parameter map is sent as Gson JSON, and
                                                // the target is the section name plus "_item"; for a
                                                // section "Hot" the target is "Hot_item".
                                                StatUploader.addToDB(createPageTrack(ActionType.view, JsonUtil.getGson().toJson(summary.buildParamsMap()), sectionName + "_item"));
                                                reportedBookIds.add(summary.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        loadSections();
    }

    /**
     * The zone's sections are the cards of the VIP channel's page, each shown as an
     * ExpiringBookGroup, which has their fields.
     */
    private void loadSections() {
        new LoadRecommendedCategoryTask(this, "Vip", "") {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                // A null page or null tag list leaves the adapter empty and does not notify it.
                HomePageData2 page = (HomePageData2) o;
                if (page == null || page.getBookTags() == null) {
                    return;
                }
                for (BookTag2 card : page.getBookTags()) {
                    // Each card is converted by serialising it to JSON and parsing it as
                    // ExpiringBookGroup, so only fields with matching JSON names carry over and
                    // the rest keep their defaults.
                    adapter.addItem(JsonUtil.getGson().fromJson(JsonUtil.getGson().toJson(card), ExpiringBookGroup.class), null);
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }



    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig config = new ActionBarConfig("VIP特权");

        ArrayList<ActionBarConfig.ActionBarItem> itemnArrayList = new ArrayList<>();
        // This is the only action bar item, and onActionBarClick does not check which view was
        // clicked, so tapping it opens the search screen.
        ActionBarConfig.ActionBarItem i_3 = new ActionBarConfig.ActionBarItem(createSearchIcon());
        i_3.setClickable(true);
        itemnArrayList.add(i_3);

        config.setItems(itemnArrayList);
        return config;
    }

    @Override
    protected void onGoBack() {
        finish();
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        startActivity(VIPZoneSearchActivity.newIntent(this));
        trackPageEvent("VIP_Search");
        StatUploader.addToDB(createPageTrack(ActionType.click, "搜索_button"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The header is re-evaluated on every resume, so a membership change made on another
        // screen shows up when the user returns.
        getActivity2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
        if (privilegeAdapter != null) {
            privilegeAdapter.release();
        }
        if (firstPrivilegeAdapter != null) {
            firstPrivilegeAdapter.release();
        }
        // Each card name appears at most once here because addShownCard skips duplicates; each one
        // is both sent as an event and queued as a view record.
        if (reportedCardIds != null && reportedCardIds.size() > 0) {
            for (String s : reportedCardIds) {
                HashMap<String, String> param = new HashMap<>();
                param.put("VIP_Card_PV", s);
                DroidUtil.reportEventWithParams(this, "VIP_Card_PV", param);
                StatUploader.addToDB(createPageTrack(ActionType.view, s + "_card"));
            }
        }
        reportedCardIds = null;
        if (reportedBookIds != null) {
            reportedBookIds.clear();
        }
    }

    private void getActivity2() {
        int headerCount = zoneList.getHeaderViewsCount();
        VipMembership vip = AppPreferences.getVipInfo();
        // A null VIP info or a free time of zero or less selects the non-member header.
        boolean flag = vip != null && vip.getVipFreeTime() > 0;

        View header = null;

        // If the last header already matches the state, for example a member whose open header is
        // showing, the method returns before the name and avatar are set again.
        if (headerCount > 0) {
            View lastHeader = zoneList.getLastHeaderView();
            if (lastHeader == openHeaderView && flag) {
                return;
            } else if (lastHeader == noOpenHeaderView && !flag) {
                return;
            }
        }

        if (flag) {
            // This must run before dateView is set, because it binds dateView to the chosen
            // header's own view.
            checkSelfValid();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // The end time is read as epoch milliseconds, formatted as yyyy-MM-dd and followed by
            // 到期.
            String time = sdf.format(new Date(vip.getVipEndTime())) + " 到期";
            dateView.setText(time);
            header = openHeaderView;
        } else {
            checkPhoneBinding();
            dateView.setText("你还不是VIP哦");
            header = noOpenHeaderView;
        }

        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if (userInfo2 != null) {
            nameView.setText(userInfo2.getTempNickNameBy());
            ImageLoaderUtil.displayUserIcon(userInfo2.getUserIconURL(), userInfo2, avatarView);
        }
        nameView.setTextColor(0xFF353C46);
        dateView.setTextColor(0xFF353C46);

        // The old header is removed before the new one is added, so the list never carries both
        // headers.
        if (headerCount > 0) {
            zoneList.removeHeaderViews();
        }

        zoneList.addHeaderView(header);
    }

    /**
     * Inflates the member header once; later calls rebind the shared view fields to it and return
     * early.
     */
    private void checkSelfValid() {
        if (openHeaderInflated) {
            bindHeaderViews(openHeaderView);
            return;
        }
        initInflater();
        openHeaderView = inflater.inflate(R.layout.header_vip_zone_open, zoneList, false);
        // avatarView, nameView and dateView are shared fields, so they point at whichever header
        // was prepared last.
        bindHeaderViews(openHeaderView);
        // Both header layouts use the same id for the privilege grid, so privilegeGrid always
        // points at the last header inflated.
        privilegeGrid = (GridView) openHeaderView.findViewById(R.id.header_vip_zone_no_open_recycler);
        setupPrivileges();
        openHeaderInflated = true;
    }

    /**
     * Mirrors checkSelfValid for the non-member header: it inflates once, then only rebinds on
     * later calls.
     */
    private void checkPhoneBinding() {
        if (noOpenHeaderInflated) {
            bindHeaderViews(noOpenHeaderView);
            return;
        }
        initInflater();
        noOpenHeaderView = inflater.inflate(R.layout.header_vip_zone_no_open, zoneList, false);
        bindHeaderViews(noOpenHeaderView);
        privilegeGrid = (GridView) noOpenHeaderView.findViewById(R.id.header_vip_zone_no_open_recycler);
        setupPrivileges();
        noOpenHeaderInflated = true;
    }

    /**
     * Both header layouts use these ids, so one binder serves both.
     */
    private void bindHeaderViews(View header) {
        avatarView = (CircleImageView) header.findViewById(R.id.header_open_vip_icon);
        nameView = (TextView) header.findViewById(R.id.header_open_vip_name);
        dateView = (TextView) header.findViewById(R.id.header_open_vip_date);
    }

    /**
     * Creates a new adapter on each call; the field keeps the latest one, firstPrivilegeAdapter
     * the one before it, and both are released in onDestroy.
     */
    private void setupPrivileges() {
        firstPrivilegeAdapter = privilegeAdapter;
        privilegeAdapter = new OpenVipActivity.FooterAdapter(this);
        // On a legacy platform the ad-free item is left out, giving three items instead of four.
        if (!DroidUtil.isLegacyPlatform()) {
            privilegeAdapter.addItem(new OpenVipActivity.FooterItem(R.drawable.footer_open_vip_free, "免广告畅读", "上万好书免广告，享受纯净阅读环境"), null);
        }
        privilegeAdapter.addItem(new OpenVipActivity.FooterItem(R.drawable.footer_open_vip_identity, "尊贵身份", "点亮VIP身份标识 彰显尊贵身份"), null);
        privilegeAdapter.addItem(new OpenVipActivity.FooterItem(R.drawable.footer_open_vip_sale, "全场八折", "购买书籍享八折优惠 （除特价书）"), null);
        privilegeAdapter.addItem(new OpenVipActivity.FooterItem(R.drawable.footer_open_vip_repair, "免费补签", "每周可免费补签1天 周末抽奖不掉队"), null);
        privilegeGrid.setAdapter(privilegeAdapter);
    }

    private void trackPageEvent(String eventID) {
        DroidUtil.reportEvent(this, eventID);
    }


    /**
     * Static, so it can be called without an activity instance; a name already in the list is
     * ignored.
     */
    public static void addShownCard(String cardName) {
        if (reportedCardIds == null) {
            reportedCardIds = new ArrayList<>();
        }
        if (!reportedCardIds.contains(cardName)) {
            reportedCardIds.add(cardName);
        }
    }

    /**
     * Recreates the list if it is null, so the check never fails on a missing list.
     */
    private boolean isReportedBook(String bookId) {
        if (reportedBookIds == null) {
            reportedBookIds = new ArrayList<>();
        }
        return reportedBookIds.contains(bookId);
    }

    /**
     * Records an action with empty action parameters.
     */
    public StatRecord createPageTrack(ActionType actionType, String target) {
        return createPageTrack(actionType, "", target);
    }

    /**
     * Every record uses the fixed page vip_zhu_ye, with the parent page taken from getPageKey.
     */
    public StatRecord createPageTrack(ActionType actionType, String actionParams, String target) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.vip_zhu_ye.name());
        record.setParentPage(getPageKey());
        record.setAction(actionType.name());
        record.setActionParams(actionParams);
        record.setTarget(target);
        return record;
    }
}
