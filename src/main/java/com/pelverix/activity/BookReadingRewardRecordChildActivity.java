/*
 * Shows one book's reward records in a pull-to-refresh list, 20 per page. onCreate reads the book
 * id from the intent, adds the "no more data" footer, attaches the adapter and loads page 1 behind
 * a progress dialog. A pull from the top reloads page 1, and a pull from the bottom asks for the
 * next page. The shared loading flag, set in onPreExecute and cleared in onFinally, stops requests
 * from overlapping. A page-1 result replaces the list, and later pages are appended.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.BookReadingRewardGiftAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.AwardGift;
import com.pelverix.model.BookResult;
import com.pelverix.task.PagedBookTask;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 打赏记录-列表
 */
public class BookReadingRewardRecordChildActivity extends SupperActivity implements PullToRefreshListView.RefreshListener{


    /**
     * Builds the launch intent; the "bookId" extra key must match the one read in onCreate.
     */
    public static Intent createIntent(Context context, String BookId) {
        Intent intent = new Intent(context, BookReadingRewardRecordChildActivity.class);
        intent.putExtra("bookId", BookId);
        return intent;
    }

    @InjectView(R.id.act_br_reward_record_child_list)
    PullToRefreshListView recordList;
    private BookReadingRewardGiftAdapter giftAdapter;
    /**
     * Set from each successful response; once true, onBottomRefresh stops requesting further
     * pages.
     */
    private boolean isEnd = false;
    /**
     * Page of the last successful response; only onSuccess changes it, so after a failed load the
     * next bottom pull asks for the same page again.
     */
    private int currentPage = 1;
    private String bookId;
    private TextView footerNoDataView;
    /**
     * 是否正在加载数据
     */
    private boolean loading = false;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("打赏记录");
    }

    @Override
    protected int getContentView() {
        return R.layout.act_br_reward_record_child_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookId = getIntent().getStringExtra("bookId");

        addNoMoreFooter();

        giftAdapter = new BookReadingRewardGiftAdapter(this);
        recordList.setAdapter(giftAdapter);
        recordList.setOnRefreshListener(this);

        // Only this first load shows a blocking progress dialog; both refresh paths pass false.
        loadRecords(currentPage,true);
    }

    /**
     * 添加已经到底
     */
    private void addNoMoreFooter() {
        // 初始化底部"没有更多数据"视图
        View footView = LayoutInflater.from(this).inflate(
                R.layout.footer_br_reward_gift, null);

        footerNoDataView = (TextView) footView.findViewById(R.id.footer_br_reward_without_data);
        recordList.addFooterView(footView);
    }

    @Override
    public void onTopRefresh() {
        // Always restarts at page 1; onSuccess then clears the old items before adding the new
        // ones.
        loadRecords(1,false);
    }

    @Override
    public boolean onBottomRefresh() {
        // Returns whether a load was requested; nothing is requested once the end is reached or
        // while a request is running.
        if(!isEnd&&!loading){
            loadRecords(currentPage+1,false);
            return true;
        }
        return false;
    }

    /**
     * 分页加载打赏记录，每页20条
     */
    private void loadRecords(int newPage,final boolean showFirstDialog){
        // Drops the call while a request is in flight, so a quick second pull does not fetch the
        // same page twice.
        if(loading){
            return;
        }
        new PagedBookTask(this,bookId,false,newPage,20) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                super.onSuccess(data);
                BookResult br  = (BookResult) data;
                if (br == null) {
                    return;
                }
                isEnd=br.isEnd();
                // Shows the footer only when the response marks the last page, and hides it again
                // when a reload from page 1 is not the end.
                if(isEnd){
                    footerNoDataView.setVisibility(View.VISIBLE);
                }else{
                    footerNoDataView.setVisibility(View.GONE);
                }
                // getPage() is the page this task asked for. For example, a page 3 result is
                // appended after pages 1 and 2, and currentPage becomes 3.
                if(getPage()==1){
                    giftAdapter.clearItems();
                }
                currentPage=getPage();
                List<AwardGift> awardGifts = br.getAwardRecords();
                // An empty page has already updated isEnd and currentPage, but it adds no rows and
                // skips the adapter notification.
                if (awardGifts == null || awardGifts.size() == 0) {
                    // 没有新数据
                    return;
                }
                for (AwardGift ag : awardGifts) {
                    giftAdapter.addItem(new AdapterItem(ag,null));
                }
                giftAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading=true;
                if(showFirstDialog){
                    showProgressDialog("加载中...");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                loading=false;
                // Both refresh indicators are reset whichever pull started the load, and also
                // after a failed request.
                recordList.setTopRefreshComplete();
                recordList.setBottomRefreshComplete();
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(giftAdapter !=null){
            giftAdapter.destroy();
        }
    }
}
