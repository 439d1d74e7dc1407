/*
 * Shows one category's essays in a pull-to-refresh list and pages more in as the user scrolls.
 * initView reads the Category argument, fills an EssayRequest with ad app id, secret and category
 * ids, and wires the adapter and listeners. Pull-to-refresh and onRetry go through loadData3,
 * which resets the page index and calls requestEssays(false); load-more calls requestEssays(true).
 * The task wraps the returned essays into list items and advances the page index. The loadingMore
 * and refreshing flags block overlapping requests until onFinally clears them, and scrolling logs
 * each newly visible title once.
 */
package com.pelverix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import feed.Category;

import essay.EssayRequest;

import essay.Essay;

import app.stats.StatUploader;

import analytics.ActionType;

import analytics.StatRecord;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.NormalWebViewActivity;
import com.pelverix.adapter.ShortEssayAdapter;
import com.pelverix.ah3.RefreshFooterLayout;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.db.ShortEssayDao;
import com.pelverix.model.ReadRecord;
import com.pelverix.model.BaiduAdInfo;
import com.pelverix.model.ListItemWrapper;
import com.pelverix.task.ShortEssayListTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.PtrProgressRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

public class ShortEssayFragmentChild extends LazyFragment implements PtrHandler {

    private static final String LOG_TAG = ShortEssayFragmentChild.class.getSimpleName();



    /**
     * The category is stored under "child_title", the same key initView reads back, so the two
     * keys must stay in step.
     */
    public static ShortEssayFragmentChild newInstance(int pos,Category category){
        Bundle bundle = new Bundle();
        ShortEssayFragmentChild shortEssayFragmentChild = new ShortEssayFragmentChild();
        bundle.putInt("_pos_",pos);
        bundle.putSerializable("child_title",category);
        shortEssayFragmentChild.setArguments(bundle);
        return shortEssayFragmentChild;
    }


    @InjectView(R.id.pfl_refresh)
    PtrFrameLayout refreshLayout;

    @InjectView(R.id.ptr_content)
    WrapRecyclerView listView;

    ShortEssayAdapter adapter;
    @Inject
    ShortEssayDao readRecordDao;

    @InjectView(R.id.iv_refresh)
    ImageView refreshIcon;

    @InjectView(R.id.tv_complete)
    TextView completeText;

    @InjectView(R.id.fg_short_essay_child_err_layout)
    ViewGroup errLayout;

    private Category category;

    /**
     * Set by onLoadMore and cleared in onFinally, so only one load-more request runs at a time.
     */
    private AtomicBoolean loadingMore = new AtomicBoolean(false);

    private AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * True from initView until the first request finishes; while set, requests show and then close
     * a progress dialog.
     */
    private AtomicBoolean firstLoad = new AtomicBoolean(false);

    /**
     * The category id split on commas, so an id of "3,7" becomes ["3","7"] and both are sent as
     * the request's category list.
     */
    String[] catIds;

    EssayRequest essayRequest;

    @Override
    protected void initView() {
        // The arguments must hold a Category, since getId() is called on it straight away.
        category= (Category) getArguments().getSerializable("child_title");
        catIds = category.getId().split(",");
        firstLoad.set(true);
        refreshLayout.setPtrHandler(this);
        PtrProgressRefreshHeader header = (PtrProgressRefreshHeader) refreshLayout.getHeaderView();
        refreshLayout.addPtrUIHandler(header);
        // When no ad info is stored, the config from ShortEssayFragment.createAdConfig supplies
        // the app id and secret.
        BaiduAdInfo adInfo=AppPreferences.getBaiduAdInfo();
        if(adInfo==null){
            adInfo= ShortEssayFragment.createAdConfig();
        }
        essayRequest=EssayRequest.getDefault(getContext());
        essayRequest.setAppsid(adInfo.getAppId());
        essayRequest.setToken(adInfo.getSecret());
        essayRequest.getData()
                .getContentParams()
                .setCatIds(Arrays.asList(catIds));
        adapter = new ShortEssayAdapter(getContext());
        adapter.setHasStableIds(true);
        listView.addFooterView(MainActivity.createSpacerView(getActivity()));
        listView.setOnLoadMoreView(new RefreshFooterLayout(getActivity()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new WrapRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getItemData can return null for a position, and such clicks are ignored.
                Essay essay = adapter.getItemData(position);
                if (essay != null) {
                    String url = essay.getDetailUrl();
                    ReadRecord record = new ReadRecord(essay.getId());
                    // The read record is saved and the essay is marked read before the row is
                    // rebound below, so the redrawn row shows the read state.
                    readRecordDao.saveOrUpdate(record);
                    essay.setHasRead(true);
                    Intent intent = NormalWebViewActivity.createIntent(getContext(), category.getName(), url);
                    startActivity(intent);
                    adapter.notifyItemRangeChanged(position, 1);

                    StatUploader.addToDB(buildStatEvent("信息流_item", ActionType.click));
                }
            }
        });
        listView.setOnLoadMoreListener(new WrapRecyclerView.LoadMoreListener() {
            @Override
            public boolean onLoadMore() {
                // Returns false while a load is running so a second scroll to the end starts no
                // overlapping request; true tells the list a load has begun.
                if (loadingMore.get()) return false;
                loadingMore.set(true);
                requestEssays(true);
                return true;
            }
        });
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.autoRefresh();
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll passes the current first and last visible positions, and
                // reportVisibleItems returns at once when they haven't changed.
                int first = isReadyToLoad();
                int last = getLastVisiblePosition();
               reportVisibleItems(first,last);
            }
        });
    }

    /**
     * The range reported last time; -1 at the start so the first call treats every visible
     * position as new.
     */
    private int firstVisible = -1,lastVisible = -1;

    /**
     * Keys are "view_" plus the title, so each title is logged once for the life of the fragment,
     * and essays with equal titles count as one.
     */
    private volatile Map<String,String> reportedItems=new HashMap<String,String>();

    @Override
    protected void loadData3() {
        // The page index is reset and the list scrolled to the top before the first page is
        // fetched again.
        essayRequest.resetIndex();
        listView.scrollToPosition(0);
        requestEssays(false);
    }

    private void requestEssays(final boolean refresh){

        errLayout.setVisibility(View.GONE);

        // Captured before the task runs, so handleEssays decides between insert and append by the
        // page that was requested, not by the index after nextIndex.
        final int pageIndex=essayRequest.getData()
                                        .getContentParams()
                                        .getPageIndex();


        new ShortEssayListTask(getContext(),essayRequest){

            // Read in onFinally to tell showNewCount how many essays arrived.
            int itemCount=0;

            @Override
            protected void onSuccess(Object o) throws Exception {
                List<Essay> essays=(List<Essay>)o;
                handleEssays(essays);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // While the guide flag is unset, firstLoad is cleared, so no progress dialog is
                // shown.
                if(!AppPreferences.isGuideShownFlag()){
                    firstLoad.set(false);
                }
                if(firstLoad.get()){
                    showProgressDialog("");
                }
                // Load-more requests scroll the list by the tab widget's height.
                if(refresh){
                    listView.smoothScrollBy(0,MainActivity.getTabWidgetHeight());
                }
            }

            protected void handleEssays(List<Essay> essays) throws Exception
            {
                super.onSuccess(essays);
                itemCount=essays.size();
                for(int i=0;i< essays.size();i++)
                {
                    Essay essay = essays.get(i);
                    ListItemWrapper appInfoListItemWrapper=null;
                    // view type 0 for even positions with at least three images, otherwise type 1
                    if(i%2==0 && essay.getImages()!=null && essay.getImages().size()>=3){
                        appInfoListItemWrapper=new ListItemWrapper(0);
                    }else{
                        appInfoListItemWrapper=new ListItemWrapper(1);
                    }
                    appInfoListItemWrapper.setData(essay);
                    // On page 1 each item goes in at index 0, so a batch A, B, C ends up as C, B,
                    // A above any items already there; later pages append in order.
                    if(pageIndex==1){
                        adapter.addItemAt(0,appInfoListItemWrapper);
                    }else{
                        adapter.addItem(appInfoListItemWrapper);
                    }
                }
                adapter.notifyDataSetChanged();
                // The index moves on only when the page held items, so an empty page is asked for
                // again at the same index next time.
                if(itemCount>0){
                    essayRequest.nextIndex();
                }

                StatUploader.addToDB(buildStatEvent("加载刷新", ActionType.click));

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The dialog is closed and the flag cleared on the first finish, whether the
                // request succeeded or failed.
                if(firstLoad.get()) {
                    closeProgressDialog();
                    firstLoad.set(false);
                }
                // The new-item banner appears only when the pull-to-refresh layout was refreshing,
                // not after a load-more.
                if(refreshLayout.isRefreshing()){
                    refreshLayout.refreshComplete();
                    showNewCount(itemCount);
                }
                // Both flags are cleared on success and on failure, so later refreshes and
                // load-mores can start.
                listView.refreshLoadMoreComplete();
                loadingMore.set(false);
                refreshing.set(false);
                // Any exception from reporting is printed and does not escape onFinally.
                try {
                    reportVisibleItems(isReadyToLoad(),getLastVisiblePosition());
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                if(e instanceof ApiResponseException){
                    ((ApiResponseException) e).getResponse().getCode();
                }
                // A fixed exception is passed to showErrorView, and the error layout's first
                // child, if any, is made clickable.
                showErrorView(errLayout,new Exception("short essay request exception"));
                if(errLayout.getChildAt(0)!=null){
                    errLayout.getChildAt(0).setClickable(true);
                }
            }
        }.execute();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh may start only when the list cannot scroll further up, that is, when it
        // is at the top.
        return !listView.canScrollVertically(-1);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // A refresh that starts while one is already running is dropped; onFinally clears the
        // flag.
        if(refreshing.get())
        {
            return;
        }
        refreshing.set(true);
        loadData3();
    }

    @Override
    protected void onRetry() {
        loadData3();
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_short_essay_child;
    }

    /**
     * A count of zero shows nothing. Otherwise the text slides down from one own-height above over
     * 600 ms and is hidden 2000 ms after it is posted.
     */
    public void showNewCount(int count){
        if(count==0){
            return;
        }
        completeText.setText("已为您推荐"+count+"条新资讯");
        completeText.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(600);
        completeText.startAnimation(animation);
        completeText.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeText.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * The parent page is null when hosted in MainActivity and the launch source otherwise.
     */
    private StatRecord buildStatEvent(String target,ActionType actionType){
        StatRecord record= StatRecord.getNewInstance();
        record.setPage("短篇");
        record.setTarget(target);
        record.setAction(actionType.name());
        if(getActivity() instanceof MainActivity){
            record.setParentPage(null);
        }else {
            record.setParentPage(getLaunchSource());
        }
        return record;
    }

    /**
     * Returns the first visible position; the cast needs the list to use a LinearLayoutManager.
     */
    private int isReadyToLoad() {
        return ((LinearLayoutManager)listView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private int getLastVisiblePosition() {
        return ((LinearLayoutManager)listView.getLayoutManager()).findLastVisibleItemPosition();

    }

    /**
     * Only positions in the new range that were outside the last range are reported. For example,
     * a last range of 0..4 and a new range of 2..6 reports 5 and 6. Positions at or past the
     * adapter's item count are skipped.
     */
    private void reportVisibleItems(int first,int last){
        if(firstVisible==first && lastVisible==last){
            return;
        }
        for(int pos=first; pos<=last; pos++){
            if(pos>=firstVisible && pos<=lastVisible){
                continue;
            }
            if(pos>=adapter.getItemCount()) continue;
            Essay essay = adapter.getItemData(pos);
            String title = essay.getTitle();
            String itemKey=ActionType.view.name()+"_"+title;
            reportScrollItem(itemKey,pos, essay);
        }
        firstVisible=first;
        lastVisible=last;
    }

    /**
     * A key seen before is ignored; a new key is logged and then recorded so it is not logged
     * again.
     */
    private void reportScrollItem(String itemKey,int visiblePos,Essay essay){
        if(isReported(itemKey)){
            return;
        }
        Logger.e(LOG_TAG,"handScrollForListView(),pos="+visiblePos+",item="+essay.getTitle());
        reportedItems.put(itemKey,"-");
    }

    private boolean isReported(String id){
        return reportedItems.containsKey(id);
    }
}
