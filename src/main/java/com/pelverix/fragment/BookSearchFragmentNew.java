/*
 * Runs a discovery tab screen. It has a header of up to four icon entries and a recycler list of
 * community and card entries, all filled from a search-config load, and its toolbar buttons open
 * search or a QR scanner. onViewCreated wires the toolbar, header, adapter and scroll listener
 * before it starts the load. The load's handleResult stores the config, fills the header through
 * showIcons and appends items to the adapter. The scroll listener, onVisibleRangeChanged and
 * onTabSelected share viewedKeys, so each icon, card, content image and page view is reported at
 * most once per fragment instance. Clicks route through LandRouter with buildPageParams and are
 * logged through buildEventParams.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import commonutil.JsonUtil;

import app.ui.holder.SearchFragmentHolder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bookmodel.LandInfo;

import app.stats.StatUploader;

import analytics.PageName;
import analytics.ActionType;
import analytics.StatRecord;

import com.pelverix.core.ThemeManager;

import dialog.DialogUtils;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.UITask;
import com.core.sdk.core.Logger;
import com.core.sdk.core.AppEvent;
import com.pelverix.R;
import com.pelverix.activity.BarHasSharedWebActivity;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.SearchResultAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.ContentCard;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.CommunityEntrance;
import com.pelverix.model.SearchCard;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.SearchConfig;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadSearchConfigDataTask;
import com.pelverix.task.ServerConfigModelLoadTask;
import com.pelverix.task.ScanCodeLoginTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.SkinColors;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandRouter;
import com.lg.qrcode.sample.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Acts as listener for four sources: adapter holders (onCardClick, onVisibleRangeChanged), toolbar
 * clicks, list item clicks and main-tab changes.
 */
public class BookSearchFragmentNew extends SuperFragment implements SearchFragmentHolder.SearchCardListener, View.OnClickListener, FamiliarRecyclerView.OnItemClickListener, MainActivity.TabChangeListener {


    @InjectView(R.id.main_tab_bar_layout_title)
    TextView titleView;

    @InjectView(R.id.main_tab_bar_layout_right)
    ImageView rightIcon;

    @InjectView(R.id.main_tab_bar_layout_back_iv)
    ImageView backIcon;

    @InjectView(R.id.frag_search_bar_line)
    View searchBarLine;

    @InjectView(R.id.frag_search_list_view)
    FamiliarRecyclerView searchListView;

    @InjectView(R.id.fg_book_search_fg_err_layout)
    RelativeLayout errorLayout;

    @InjectView(R.id.main_tab_bar_rlayout)
    View tabBarLayout;

    /**
     * Inflated in initHeader and kept hidden until showIcons receives at least one icon.
     */
    private View                        headerView;

    /**
     * Null until the first successful load; the scroll listener does nothing while it is null.
     */
    private SearchConfig                searchConfig;

    /**
     * Set to null in onDestroyView, so the async callbacks and the click and scroll handlers must
     * check it before use.
     */
    SearchResultAdapter                 adapter                 = null;

    private boolean                     loaded                  = false;

    /**
     * The four header slots, in layout order; showIcons fills them from index 0 and hides unused
     * ones from the end.
     */
    private List<LinearLayout>          headerTopLayouts        = new ArrayList<>();

    /**
     * Highest last-visible list position already scanned for view reports; it only grows, so
     * scrolling back over seen rows triggers no new scan.
     */
    private int                         lastVisiblePosition     = -1;

    /**
     * Used as a set: keys are prefixed top_, card_ or card_img_item_, or are the page-view key,
     * and the values are always empty strings. Keys are built from titles or descriptions, so two
     * entries with the same text are reported once.
     */
    private Map<String,String>          viewedKeys              = new HashMap<>();

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Any exception, such as a layout manager that is not a LinearLayoutManager, is
            // printed and that scroll event is ignored.
            try {
                if (searchConfig == null) {
                    return;
                }

                if(adapter == null || adapter.getItemCount() <= 0){
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstIndex = layoutManager.findFirstVisibleItemPosition();
                int lastIndex = layoutManager.findLastVisibleItemPosition();
                // Example: with positions 0–5 already scanned, showing 2–5 returns here; showing
                // 3–7 rescans 3–7 and viewedKeys filters out what was already sent.
                if(lastIndex<=lastVisiblePosition){
                    return;
                }
                List<ContentCard> iconCardList = searchConfig.getIcons();

                List<SearchCard> cardList = searchConfig.getCards();

                int start = firstIndex;
                while (start<=lastIndex){
                    // Position 0 is the header, so when it is visible every entry in the config's
                    // icon list is reported, not only those placed in the four slots.
                    if(start==0 && iconCardList != null){
                        for (ContentCard iconCard:iconCardList) {
                            String iconKey = "top_"+iconCard.getTitle();
                            if(!viewedKeys.containsKey(iconKey)){
                                DroidUtil.reportEventWithKeyValue(
                                        "Discover_Entrance_PV", iconCard.getTitle());
                                StatUploader.addToDB(
                                        buildEventParams(ActionType.view.name(),
                                        "入口_button",
                                        buildIconParams(iconCard)));
                                viewedKeys.put(iconKey,"");
                            }
                        }
                    }else {
                        if(cardList==null){
                            // Without cards there is nothing past the header to report; the loop
                            // ends but lastVisiblePosition is still advanced below.
                            break;
                        }
                        // Position 0 is the icon header, so list positions are shifted by the
                        // header count to index the adapter items. With one header, position 3 maps to
                        // adapter item 2; only items holding a SearchCard are reported.
                        int w = start - searchListView.getHeaderViewsCount();
                        if(w >= 0 && w < adapter.getItemCount()
                                && adapter.getItem(w).getData() instanceof SearchCard){
                            SearchCard visibleCard = (SearchCard) adapter.getItem(w).getData();
                            String cardKey = "card_"+visibleCard.getTitle();
                            if(!viewedKeys.containsKey(cardKey)){
                                DroidUtil.reportEventWithKeyValue(
                                        "Discover_Entrance_PV",visibleCard.getTitle());
                                StatUploader.addToDB(
                                        buildEventParams(ActionType.view.name(),
                                        "入口_button",
                                        buildCardParams(visibleCard)));
                                viewedKeys.put(cardKey,"");
                            }
                        }
                    }
                    start++;
                }

                lastVisiblePosition = Math.max(lastIndex, lastVisiblePosition);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        if (appEvent == null) {
            return;
        }
        if (appEvent.getWhat() == SettingService.WHAT_THEME_CHANGED) {
            // On a theme change, the bar background, title colour and icon tints are reapplied.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    tabBarLayout.setBackgroundColor(SkinColors.getActionBarBackground());
                    int titleColor = SkinColors.getActionBarTitleColor();
                    titleView.setTextColor(titleColor);
                    rightIcon.setColorFilter(titleColor);
                    backIcon.setColorFilter(titleColor);

                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The header and footer are added before setAdapter, and the load starts only after the
        // adapter exists, because handleResult returns early while the adapter is null.
        super.onViewCreated(view, savedInstanceState);
        initToolbar();
        adapter = new SearchResultAdapter(getActivity(), this);
        initHeader();
        searchListView.setAdapter(adapter);
        searchListView.setOnItemClickListener(this);
        searchListView.addOnScrollListener(scrollListener);
        loadSearchConfig();
        new ServerConfigModelLoadTask(getActivity()) {
            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
        // Paired with removeTabChangeListener in onDestroyView; both calls must stay together.
        MainActivity.addTabChangeListener(this);
        updateSearchBarVisibility();
    }

    private void initToolbar() {
        tabBarLayout.setBackgroundColor(SkinColors.getActionBarBackground());

        int titleColor = SkinColors.getActionBarTitleColor();
        titleView.setTextColor(titleColor);
        rightIcon.setColorFilter(titleColor);

        titleView.setText("发现");
        rightIcon.setOnClickListener(this);

        backIcon.setColorFilter(titleColor);
        // The back icon is reused as the scan button with a new image, 10 dp padding and forced
        // visibility; onClick tells it apart from the search icon by view identity.
        backIcon.setImageResource(R.drawable.ic_search_fg_scan);
        int p = DensityUtil.dip2px(getActivity(), 10.0F);
        backIcon.setPadding(p, p, p, p);
        backIcon.setVisibility(View.VISIBLE);
        backIcon.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSearchBarVisibility();
    }

    /**
     * The divider line shows only when the theme name is "wb". It is called both at creation and
     * on each resume, so a theme switched elsewhere is picked up on return.
     */
    private void updateSearchBarVisibility() {
        if ("wb".equals(ThemeManager.getInstance().getThemeName())) {
            searchBarLine.setVisibility(View.VISIBLE);
        } else {
            searchBarLine.setVisibility(View.GONE);
        }
    }

    private void initHeader() {
        // The footer is a spacer view from MainActivity with a fixed light-grey background that
        // does not follow the skin colours.
        View footerView = MainActivity.createSpacerView(getActivity());
        footerView.setBackgroundColor(0xFFF7F7F7);
        searchListView.addFooterView(footerView);

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.head_search_fg_layout, getGlobalView(),
                false);
        LinearLayout layout1 = (LinearLayout) headerView.findViewById(R.id.header_search_fg_top_layout1);
        LinearLayout layout2 = (LinearLayout) headerView.findViewById(R.id.header_search_fg_top_layout2);
        LinearLayout layout3 = (LinearLayout) headerView.findViewById(R.id.header_search_fg_top_layout3);
        LinearLayout layout4 = (LinearLayout) headerView.findViewById(R.id.header_search_fg_top_layout4);
        headerTopLayouts.add(layout1);
        headerTopLayouts.add(layout2);
        headerTopLayouts.add(layout3);
        headerTopLayouts.add(layout4);

        // Stays hidden when the config has no icons, because showIcons returns before making it
        // visible.
        headerView.setVisibility(View.GONE);
        searchListView.addHeaderView(headerView);
    }

    private void loadSearchConfig() {
        // The progress dialog opens in onPreExecute and is closed in onFinally, whether the load
        // succeeded or raised.
        new LoadSearchConfigDataTask(getActivity()) {
            @Override
            protected void onSuccess(SearchConfig o) throws Exception {
                handleResult(o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookSearchFragmentNew.this.showProgressDialog("正在加载...");
            }

            protected void handleResult(SearchConfig t) throws Exception {
                super.onSuccess(t);
                // The task can finish after the view is destroyed, and onDestroyView nulls the
                // adapter, so either case drops the result.
                if (BookSearchFragmentNew.this.viewDestroyed || (adapter == null)) {
                    return;
                }
                if (t == null) {
                    BookSearchFragmentNew.this.showErrorView(errorLayout, new Exception("result is null"));
                    return;
                }

                // Stored before the card check, so header view reports work even when the config
                // has no cards.
                searchConfig = t;

                List<ContentCard> iconList = t.getIcons();

                showIcons(iconList);

                CommunityEntrance communityEntrance = t.getCommunityEntrance();
                if (communityEntrance != null) {
                    adapter.addCommunityEntrance(communityEntrance, null);
                }

                List<SearchCard> cardList = t.getCards();
                if (cardList == null || cardList.size() == 0) {
                    return;
                }

                for (SearchCard card : cardList) {
                    adapter.addCard(card, null);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                BookSearchFragmentNew.this.showErrorView(errorLayout, new Exception("load data error"));
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookSearchFragmentNew.this.closeProgressDialog();
            }
        }.execute();
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        // Items are cleared before reloading because handleResult only appends; without this, a
        // retry after a partial load would duplicate entries.
        errorLayout.setVisibility(View.GONE);
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        loadSearchConfig();
    }

    private void showIcons(List<ContentCard> iconList) {
        if (iconList == null || iconList.size() == 0) {
            return;
        }
        if (headerTopLayouts.size() == 0) {
            return;
        }
        // Finds the first icon whose title contains "vip" in any case, or whose land type is 17,
        // and removes it before layout. Entries with a null card or empty title are skipped for
        // both tests.
        ContentCard vipCard = null;
        for (ContentCard card : iconList) {
            if (card == null || StringUtil.isEmpty(card.getTitle())) {
                continue;
            }
            if (card.getTitle().toLowerCase().contains("vip")) {
                vipCard = card;
                break;
            }

            LandInfo landInfo = card.getLand();
            if (landInfo == null) {
                continue;
            }
            if (landInfo.getLandType() == 17) {
                vipCard = card;
                break;
            }
        }
        if (vipCard != null) {
            iconList.remove(vipCard);
        }
        headerView.setVisibility(View.VISIBLE);

        // Example: 4 slots and 3 icons gives size 3 and w 1, so only the slot at index 3 is
        // hidden. With 6 icons, size is 4, w is negative, nothing is hidden and the extra icons
        // get no slot.
        int size = Math.min(headerTopLayouts.size(), iconList.size());

        int w = headerTopLayouts.size() - iconList.size();

        if (w > 0) {
            for (int i = 0; i < w; i++) {
                headerTopLayouts.get(headerTopLayouts.size() - 1 - i).setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < size; i++) {
            try {
                final ContentCard item = iconList.get(i);
                // Each slot must hold an ImageView as child 0 and a TextView as child 1. A failing
                // cast is swallowed by the empty catch and leaves that slot unfilled.
                final ImageView img = (ImageView) headerTopLayouts.get(i).getChildAt(0);
                final TextView title = (TextView) headerTopLayouts.get(i).getChildAt(1);
                title.setText(item.getTitle());
                String imgUrl = item.getIcon();
                // The image cache key is the icon URL prefixed with "found_".
                String keyTag = "found_" + imgUrl;
                ImageLoaderUtil.displayDefaultImage(imgUrl, keyTag, img, R.drawable.err_request);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Icons with no land do nothing on click and record no stat.
                        if (item.getLand() != null) {
                            JumpTarget jumpTarget = item.getLand().toMsgLandModel();
                            jumpTarget.setTempIntentData(buildPageParams());
                            LandRouter.dispatchLand(getActivity(), jumpTarget);
                            StatUploader.addToDB(buildEventParams(ActionType.click.name(), "入口_button", buildIconParams(item)));
                            DroidUtil.reportEventWithKeyValue("Discover_Entrance_Click",item.getTitle());
                        }
                    }
                });

                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Title taps forward to the image, so both share one route and one click
                        // record.
                        img.performClick();
                    }
                });


            } catch (Exception e) {

            }

        }

    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_search;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener and releasing and nulling the adapter make pending load callbacks
        // and click handlers return early after the view is gone.
        searchListView.removeOnScrollListener(scrollListener);
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        MainActivity.removeTabChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request code 1 is used by every capture-screen launch in this class; the scanned text is
        // read from the "result" extra.
        if (requestCode ==1) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            Logger.i(tag, "scan code result:" + result);
            handleScanResult(result);
        }
    }

    private void handleScanResult(String result){
        if(StringUtil.isEmpty(result)){
            return;
        }
        // Matching is by substring, and "UserLogin" is tested first, so text containing both
        // markers goes to login. A ReadBook text opens book details for its bookId query value.
        // Any other http or https text opens a web screen, and everything else shows a toast.
        if(result.contains("UserLogin") || result.contains("ReadBook")){
            if(result.contains("UserLogin")){
                Uri uri = Uri.parse(result);
                // Uri.getQueryParameter returns null when sid is absent, and that null is passed
                // on unchanged.
                String sid = uri.getQueryParameter("sid");
                loginWithSid(sid);
            }else if(result.contains("ReadBook")){
                Uri uri = Uri.parse(result);
                String bid = uri.getQueryParameter("bookId");
                startActivity(BookDetailsActivity.createIntent(getActivity(),bid,"",BookSearchFragmentNew.class.getSimpleName()));
            }
        }else if(result.startsWith("http://") || result.startsWith("https://")){
            startActivity(BarHasSharedWebActivity.createIntent(getActivity(),"扫一扫",result,false));
        }else {
            ToastUtil.show(getActivity(),"暂时不支持此类操作");
        }
    }

    private void loginWithSid(String sid){
        // The task is told this fragment's class name through setFragment_cls_name before execute;
        // on success a toast is shown.
        new ScanCodeLoginTask(getActivity(),sid){
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleLogin((Boolean) o);
            }
            protected void handleLogin(Boolean b) throws Exception{
                super.onSuccess(b);
                ToastUtil.show(getContext(),"扫码登录成功");
            }
        }.setFragment_cls_name(BookSearchFragmentNew.class.getName()).execute();
    }

    @Override
    public void onClick(View v) {
        if(v==rightIcon){
            openSearch();
        }else if(v==backIcon){
            openScan();
        }
    }

    private void openSearch(){
        // Opens the search screen tagged with its source, then records the click both through
        // DroidUtil and as a StatUploader record.
        startActivity(BookSearchActivity.createWhereFromIntent(getActivity(),"发现"));

        Map<String, String> countEventExtraMap = new HashMap<>();
        countEventExtraMap.put("Search_PV", "Discover");
        DroidUtil.reportEventWithParams(getActivity(), "Search_PV", countEventExtraMap);
        StatUploader.addToDB(buildEventParams(ActionType.click.name(),"搜索_button",
                null));
    }


    private void openScan(){

        // The click is recorded before any check, so rejected attempts are logged too.
        StatUploader.addToDB(buildEventParams(ActionType.click.name(),"扫一扫_button",null));

        UserInfo2 userInfo2 = AppPreferences.getUserInfo();

        // Outside debug mode, a missing user or a temporary user is refused with a toast.
        if (!AppConfig2.isDebugModel() && (userInfo2 == null || userInfo2.isTempUser())) {
            ToastUtil.show(getActivity(), "临时用户不支持扫码登录,请先登录!");
            return;
        }

        boolean isMIUI = AppPreferences.isMiuiSystem();

        boolean hasShowTip = AppPreferences.hasCameraPermissionTip();

        // From Android M on, the camera permission is checked at runtime and requested with code
        // 2, which onRequestPermissionsResult handles. On older systems a MIUI-only settings tip
        // is shown once, and otherwise the capture screen starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission(Manifest.permission.CAMERA)) {
                startActivityForResult(CaptureActivity.createIntent(getActivity()), 1);
            } else {
                requestPermissionsWithRationale(2, "“扫一扫”需要获取“相机”权限,才能正常使用！", new String[]{Manifest.permission.CAMERA});
            }
        } else {
            if (!hasShowTip && isMIUI) {
                SupperActivity
                        .showMessageDialog(
                                getActivity(),
                                "MIUI用户提示",
                                "扫描二维码需进入\"系统设置>应用>示例阅读\"中打开\"相机\"设置",
                                "去设置", new DialogUtils.DialogCloseListener() {

                                    @Override
                                    public void onDismiss(Context context, Bundle e) {
                                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The explicit component targets the system settings app's
                                        // installed-app details screen for this package.
                                        localIntent.setComponent(new ComponentName("com.android.settings",
                                                "com.android.settings.applications.InstalledAppDetails"));
                                        localIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                        startActivity(localIntent);
                                        AppPreferences.markCameraPermissionTip();
                                    }
                                }, null);
            } else {
                startActivityForResult(CaptureActivity.createIntent(getActivity()), 1);
            }
        }
        // Reported on every path past the user check, including when permission is requested or
        // the tip dialog is shown.
        DroidUtil.reportEvent(getActivity(), "Discover_Scan");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 with a non-empty result is handled, and a grant starts the capture screen
        // with code 1. On denial, a toast is shown if the rationale may still be shown; otherwise
        // a dialog points the user to the app's permission settings.
        if (requestCode == 2 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(CaptureActivity.createIntent(getActivity()), 1);
            } else {
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    ToastUtil.show(getActivity(), "获取权限失败，将不能使用“扫一扫”功能！");
                } else {
                    String appName = getResources().getString(R.string.app_name);
                    SupperActivity
                            .showMessageDialog(
                                    getActivity(),
                                    "提示",
                                    "未获取到权限。请在设置->应用->" + appName + "->权限->相机，手动开启！",
                                    "确定", null, null);
                }
            }
        }

        // The superclass is called after this class's own handling, for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onItemClick(FamiliarRecyclerView familiarRecyclerView, View view, int i) {
        if(adapter == null  || adapter.getItemCount() == 0){
            return;
        }

        // The position is used directly as the adapter index, and any value outside the adapter's
        // range is ignored.
        if(i<0 || i>=adapter.getItemCount()){
            return;
        }

        Object object = adapter.getItem(i).getData();

        // For a community entrance, the click is recorded before its land is checked, so taps
        // without a land are logged but go nowhere.
        if(object instanceof CommunityEntrance){
            StatUploader.addToDB(buildEventParams(ActionType.click.name(),"社区_card",null));
            CommunityEntrance item = (CommunityEntrance) object;
            if(item.getLand() != null){
                JumpTarget jumpTarget = item.getLand();
                jumpTarget.setTempIntentData(buildPageParams());
                LandRouter.dispatchLand(getActivity(), jumpTarget);
            }
            return ;
        }

        // Every other item is treated as a SearchCard; a null card or one without a land stops
        // here.
        SearchCard searchCard = (SearchCard) object;

        if(searchCard == null || searchCard.getLand()==null){
            return;
        }

        JumpTarget jumpTarget = searchCard.getLand();
        jumpTarget.setTempIntentData(buildPageParams());
        LandRouter.dispatchLand(getActivity(), jumpTarget);
        StatUploader.addToDB(buildEventParams(ActionType.click.name(), "入口_button", buildCardParams(searchCard)));

        DroidUtil.reportEventWithKeyValue("Discover_Entrance_Click",searchCard.getTitle());
    }

    @Override
    public void onCardClick(String card_title, ContentCard item) {
        // Unlike list clicks, this path uses openLand with a callback that shows a progress dialog
        // while loading, closes it when done and toasts any error message.
        if(item == null || item.getLand()==null){
            return;
        }

        JumpTarget jumpTarget = item.getLand().toMsgLandModel();

        jumpTarget.setTempIntentData(buildPageParams());

        LandRouter.openLand(getActivity(), jumpTarget, new LandRouter.LandCallback() {

            @Override
            public void onLoadStart() {
                showProgressDialog("");
            }

            @Override
            public void onLoadError(String msg) {
                ToastUtil.show(getActivity(), msg);
            }

            @Override
            public void onLoadEnd() {
                closeProgressDialog();
            }
        });

        Map<String, Object> actionEntranceParams = buildIconParams(item);

        // Overwrites the "title" key set by buildIconParams, so the record carries the enclosing
        // card's title and the entry's description goes under contentTitle.
        actionEntranceParams.put("title",card_title);

        actionEntranceParams.put("contentTitle",item.getDesc());

        StatUploader.addToDB(buildEventParams(ActionType.click.name(), "内容_item",
                actionEntranceParams));
        DroidUtil.reportEventWithKeyValue("Discover_Content_Click",item.getDesc());

    }



    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    /**
     * Builds the extras attached to each jump: the source page name, optional URL params, and a
     * page-history JSON built from the host activity's intent and this class name.
     */
    private Map<String, String> buildPageParams() {
        Map<String, String> params = new HashMap<>();
        params.put("_s_from_m_address_e_", PageName.fa_xian.name());
        if(getExtraParams()!=null){
            params.put("KEY_FROM_URL_PARAMS", toUrlParamsJson());
        }
        params.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getActivity().getIntent(), getClass().getName()));
        return params;
    }

    @Override
    public void onVisibleRangeChanged(int startIndex, int endIndex, SearchCard card) {
        // Deduplication works per card: the card's lastPosition keeps the highest end index seen,
        // and ranges that do not extend it are skipped.
        if(card == null){
            return;
        }
        try {
            if (endIndex <= card.getLastPosition()) {
                return;
            }

            List<ContentCard> list = card.getImgs();

            int start = startIndex;

            while (start <= endIndex){
                // The indices address card.getImgs() directly; an index past its end throws, the
                // catch swallows it, and lastPosition is then not updated.
                ContentCard contentCard = list.get(start);

                String cardImgItemKey = "card_img_item_" + contentCard.getDesc();

                if(!viewedKeys.containsKey(cardImgItemKey)){
                    Map<String, Object> actionEntranceParams = buildIconParams(contentCard);

                    actionEntranceParams.put("title", card.getTitle());

                    actionEntranceParams.put("contentTitle", contentCard.getDesc());

                    StatUploader.addToDB(buildEventParams(ActionType.view.name(), "内容_item", actionEntranceParams));

                    viewedKeys.put(cardImgItemKey,"");
                    DroidUtil.reportEventWithKeyValue("Discover_Content_PV",contentCard.getDesc());
                }
                start ++;
            }
            // Example: after range 0–2, a range of 1–3 scans 1 to 3 again, only item 3 is new to
            // viewedKeys, and lastPosition becomes 3.
            card.setLastPosition(Math.max(endIndex, card.getLastPosition()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTabSelected(int index) {
        // Only the selection of this fragment's own tab counts. When the host is not MainActivity
        // nothing is reported, since the inner check needs MainActivity.
        if(index != getTabIndex2()){
            return;
        }

        if(getActivity() instanceof MainActivity){
            if(((MainActivity) getActivity()).getTabIndexByClass(BookSearchFragmentNew.class) == index){
               // The page view is recorded once per fragment instance, because this key is never
               // removed from viewedKeys.
               if(!viewedKeys.containsKey("search_page_view_key")){
                   reportSearchPageView();
                   viewedKeys.put("search_page_view_key","");
               }
            }
        }


    }

    @Override
    public int getTabIndex2() {
        // Falls back to 3 when the host is not MainActivity.
        if(getActivity() instanceof MainActivity){
            return ((MainActivity) getActivity()).getTabIndexByClass(BookSearchFragmentNew.class);
        }
        return 3;
    }

    /**
     * Gives the same two keys as buildCardParams. The land object is put in as is, and
     * buildEventParams later serialises the whole map with Gson.
     */
    private Map<String,Object> buildIconParams(ContentCard card){
        Map<String, Object> actionEntranceParams = new HashMap<>();
        actionEntranceParams.put("title",card.getTitle());
        actionEntranceParams.put("land",card.getLand());
        return actionEntranceParams;
    }

    private Map<String,Object> buildCardParams(SearchCard card){
        Map<String, Object> actionEntranceParams = new HashMap<>();
        actionEntranceParams.put("title",card.getTitle());
        actionEntranceParams.put("land",card.getLand());
        return actionEntranceParams;
    }

    private void reportSearchPageView(){
        // Records a view of the page itself with no parent page, attaching the page history from
        // the intent params.
        StatRecord statRecord = StatRecord.getNewInstance();
        //用户访问发现
        statRecord.setAction(ActionType.view.name());
        statRecord.setPage(PageName.fa_xian.name());
        statRecord.setTarget(PageName.page_self.name());
        statRecord.setParentPage(null);
        StatUploader.addToDB(statRecord.addPageHistoryMap(getIntentParams()));
    }


    /**
     * Every event from this screen shares the same page name. Params are serialised to JSON only
     * when non-null, so the search and scan clicks carry no action params.
     */
    private StatRecord buildEventParams(String action,String target,Object params) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setAction(action);
        statRecord.setPage(PageName.fa_xian.name());
        statRecord.setTarget(target);
        statRecord.addParamForPage(getExtraParams());
        if(params != null){
            statRecord.setActionParams(JsonUtil.getGson().toJson(params));
        }
        return statRecord;
    }
}
