/*
 * Shows books recommended from the user's chosen categories, with pull-to-refresh at the top and
 * load-more at the bottom. On creation it checks the per-user recommend flag. If the flag is
 * unset, it first opens PersonalityRecommendCustomActivity for a result and finishes itself on
 * return if the flag is still unset. Every load goes through loadBooks, which the loading flag
 * limits to one at a time, and the custom screen's WHAT_UPPER_X event triggers a full reload. A
 * floating button appears once the list is scrolled past the sixth row and jumps back to the top.
 */
package com.pelverix.activity;

import listener.ViewGroupScrollListener;

import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.PRListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.loadUserCategoryBooksTask;
import com.pelverix.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 私人书坊的列表界面
 */
public class PersonalityRecommendListActivity extends SupperActivity implements ViewGroupScrollListener,View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshListView.RefreshListener {

    @InjectView(R.id.act_pr_suspension_button)
    View suspensionButton;

    @InjectView(R.id.fg_book_list_all_retry)
    View retryView;

    @InjectView(R.id.act_pr_list_view)
    PullToRefreshListView bookListView;

    /**
     * Marks the custom-screen request; onActivityResult runs finishIfNotCustomized only for this
     * code.
     */
    private final int requestCode = 10001;

    PRListAdapter adapter;

    private boolean loading=false;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PersonalityRecommendListActivity.class);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_pr_list;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig=new ActionBarConfig("私人书坊");
        List<ActionBarConfig.ActionBarItem> actionBarItemList=new ArrayList<ActionBarConfig.ActionBarItem>();
        // The single action bar item opens the custom screen with a plain start, not for a result,
        // so returning from it never runs finishIfNotCustomized.
        ActionBarConfig.ActionBarItem item=new ActionBarConfig.ActionBarItem(createMenuIcon(this,R.drawable.icon_pr_custom));
        item.setClickable(true);
        actionBarItemList.add(item);
        actionBarConfig.setItems(actionBarItemList);
        return actionBarConfig;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        Intent intent=PersonalityRecommendCustomActivity.createIntent(this);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom screen is launched before the list is set up, and the first load below still
        // starts underneath it.
        openCustomIfNeeded();
        suspensionButton.setOnClickListener(this);
        retryView.setOnClickListener(this);
        ArrayList<ViewGroupScrollListener> viewGroupScrollListeners=new ArrayList<>();
        viewGroupScrollListeners.add(this);
        adapter=new PRListAdapter(this);
        bookListView.setAdapter(adapter);
        bookListView.setOnRefreshListener(this);
        bookListView.setOnItemClickListener(this);
        bookListView.setOnScrollStateChangedListenerList(viewGroupScrollListeners);
        loadBooks(true,true);
        reportPageView(this);
    }

    /**
     * 刷新数据
     */
    @Override
    public void onTopRefresh() {
        // A top refresh replaces the items once data arrives and shows no dialog, since the pull
        // indicator already shows progress.
        loadBooks(true,false);
    }

    /**
     * 加载更多数据
     */
    @Override
    public boolean onBottomRefresh() {
        // Load-more appends to the current items without clearing them and shows no dialog.
        loadBooks(false,false);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header rows, so the header count is subtracted to index the adapter;
        // e.g. with one header, position 3 reads adapter item 2.
        Book book=adapter.getItem(position-bookListView.getHeaderViewsCount()).getData();
        if(book==null) return;
        startActivity(BookDetailsActivity.createIntent(this, book.getBookID(), book.getBookTitle(), getClass().getSimpleName()));
    }

    @Override
    public void onClick(View v) {
        if(v==retryView){
            retryView.setVisibility(View.GONE);
            // The guard is reset before reloading, so an earlier load still marked as running
            // cannot block the retry.
            loading=false;
            loadBooks(true,true);
        }else if(v==suspensionButton){
            bookListView.smoothScrollToPosition(0);
            suspensionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        int what=appEvent.getWhat();
        // Sent by PersonalityRecommendCustomActivity after a successful save, so the list is
        // rebuilt from the new categories.
        if(what==SettingService.WHAT_UPPER_X){
            loadBooks(true,true);
        }
    }

    /**
     * 加载书籍数据
     * @param clearData
     */
    private void loadBooks(boolean clearData,boolean showProgressDialog){
        // The call is dropped while a load is running; loading is set in onPreExecute and cleared
        // in onFinally.
        if(true==loading){
            return;
        }
        new loadUserCategoryBooksTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                showBooks((List<Book>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading=true;
                if(showProgressDialog){
                    PersonalityRecommendListActivity.this.showProgressDialog("正在加载...");

                }
            }
            protected void showBooks(List<Book> books) throws Exception{
                super.onSuccess(books);
                // A null or empty result leaves the existing items untouched and shows the retry
                // view, even during load-more.
                if(books==null||books.size()==0){
                    retryView.setVisibility(View.VISIBLE);
                    return;
                }
                // Items are cleared only once a non-empty result arrives, so a refresh that
                // returns nothing keeps the old list.
                if(clearData){
                    adapter.clearItems();
                }
                retryView.setVisibility(View.GONE);
                for(Book book:books){
                    adapter.addItem(book,null);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if(showProgressDialog){
                    PersonalityRecommendListActivity.this.closeProgressDialog();
                }
                // Runs after every attempt: the retry view appears whenever the adapter is empty,
                // and both refresh indicators are reset because the direction of this load is not
                // tracked here.
                if(adapter.getCount()<=0){
                    retryView.setVisibility(View.VISIBLE);
                }
                bookListView.setBottomRefreshComplete();
                bookListView.setTopRefreshComplete();
                loading=false;
            }
        }.execute();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null!=adapter){
            adapter.destory();
        }
    }

    /**
     * A missing user or user ID skips the check. The flag counts as unset when it is empty or
     * "false" in any letter case.
     */
    private void openCustomIfNeeded(){
        UserInfo userInfo= AppPreferences.getUserInfo();
        if(userInfo==null){
            return;
        }
        String uid=userInfo.getUserID();
        if(StringUtil.isEmpty(uid)){
            return;
        }
        // 如果从来没有进入过定制书坊界面，或者以前进入过，但是没有保存这个值
        String valid= AppPreferences.getRcFlag(uid);
        if(StringUtil.isEmpty(valid)||valid.equalsIgnoreCase("false")){
            Intent i=PersonalityRecommendCustomActivity.createIntent(this);
            startActivityForResult(i,requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==this.requestCode){
            // Closes this screen if the user comes back from the custom screen with the flag still
            // empty or "false".
            finishIfNotCustomized();
        }
    }

    private void finishIfNotCustomized(){
        UserInfo userInfo= AppPreferences.getUserInfo();
        if(userInfo==null){
            return;
        }
        String uid=userInfo.getUserID();
        if(StringUtil.isEmpty(uid)){
            return;
        }
        // 如果从来没有进入过定制书坊界面，或者以前进入过，但是没有保存这个值
        String valid= AppPreferences.getRcFlag(uid);
        if(StringUtil.isEmpty(valid)||valid.equalsIgnoreCase("false")){
          finish();
        }
    }

    private void reportPageView(Context context){
        try {
            Map<String,String> map=new HashMap<String,String>();
            map.put("channel_id", SupperApplication.getChannelName());
            MobclickAgent.onEventValue(context, "pv_pr_list",map,1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(ViewGroup viewGroup, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem is zero-based, so the button shows from index 6 on, once the seventh
        // row reaches the top.
        if(firstVisibleItem>5){
            suspensionButton.setVisibility(View.VISIBLE);
        }else{
            suspensionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(ViewGroup viewGroup, int bScreen) {

    }
}
