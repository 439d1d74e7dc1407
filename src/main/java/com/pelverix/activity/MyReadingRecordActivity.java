/*
 * Shows the user's reading history as a pull-to-refresh list and lets them open a book or clear
 * every record. onCreate wires the refresh header, the divider, scroll tracking and item clicks,
 * then calls loadReadingRecords. That task fills the adapter, and its onFinally resets the loading
 * flag, ends any active refresh and calls updateEmptyView. Both the load path and the clear path
 * end in updateEmptyView, which picks between the empty view and the action-bar label.
 * scrollOffset, summed from scroll deltas, decides whether a pull may start, and the clear path
 * resets it once the list is emptied.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.ReadingRecordAdapter;
import com.pelverix.ah3.ListDividerDecoration;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.RecentBook;
import com.pelverix.task.GetReadingRecordsTask;
import com.pelverix.task.ClearReadingRecordsTask;
import com.pelverix.util.ValueUtil;
import com.pelverix.widget.PtrRefreshHeader;

import app.dialog.ShieldBackDialog;

import commonutil.JsonUtil;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class MyReadingRecordActivity extends SupperActivity implements PtrHandler {

    @InjectView(R.id.act_reading_record_ptr)
    PtrFrameLayout refreshLayout;
    @InjectView(R.id.act_reading_record_container)
    LinearLayout contentContainer;
    WrapRecyclerView recyclerView;

    ReadingRecordAdapter adapter;

    /**
     * Running sum of the vertical deltas reported by the scroll listener in onCreate. For example,
     * scrolling down 300 and back up 300 returns it to 0, and checkCanDoRefresh only allows a pull
     * at 0.
     */
    int scrollOffset = 0;	//	滚动距离
    /**
     * Set in onPreExecute and cleared in onFinally, so loadReadingRecords never starts a second fetch
     * while one is running.
     */
    boolean loading=false;	//	加载中

    /**
     * The source page is stored under "page_from"; this class does not read it back.
     */
    public static Intent createIntent(Context context, String pageFrom) {
        Intent intent=new Intent(context,MyReadingRecordActivity.class);
        intent.putExtra("page_from",pageFrom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A view event for this page, with the path map from getBehaviorPath attached, is queued
        // as soon as the activity is created.
        StatUploader.addToDB(createStatEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(getBehaviorPath()));

        // The header view doubles as a UI handler, so it receives pull and refresh state changes;
        // the cast requires the layout to declare a PtrRefreshHeader as the header.
        PtrRefreshHeader header = (PtrRefreshHeader) refreshLayout.getHeaderView();
        refreshLayout.setPtrHandler(this);
        refreshLayout.addPtrUIHandler(header);

        // The list is the refresh layout's content view rather than a separately injected view, so
        // it can only be fetched after the layout has been inflated.
        recyclerView = (WrapRecyclerView) refreshLayout.getContentView();

        ListDividerDecoration decoration = new ListDividerDecoration(Color.parseColor("#EAEAEA"), DensityUtil.dip2px(this, 1), DensityUtil.dip2px(this, 15), DensityUtil.dip2px(this, 15));
        decoration.setDrawLastDivider(false);
        recyclerView.addItemDecoration(decoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
            }
        });
        recyclerView.setOnItemClickListener(new WrapRecyclerView.WrapRecyclerItemClickListener() {
            @Override
            public void onItemClick(View v,int position) {
                // Rows whose data is not a RecentBook are ignored, with no navigation and no stat
                // event.
                Object obj = adapter.getItemAt(position).getData();
                final RecentBook book = obj instanceof RecentBook ? (RecentBook) obj : null;
                if(book != null){
                    // Readable books open straight in the reader by id. The others go to the
                    // detail page, which is given this activity's simple name as the source. In
                    // both cases a click event carrying book_id is queued afterwards.
                    if(book.isCanReading()){
                        Intent i = BookReadingActivityNew.createIntentByBookId(MyReadingRecordActivity.this, book.getBookId());
                        MyReadingRecordActivity.this.startActivity(i);
                    }
                    else{
                        Intent i = BookDetailsActivity.createIntent(MyReadingRecordActivity.this,book.getBookId(), book.getBookName(), MyReadingRecordActivity.class.getSimpleName());
                        MyReadingRecordActivity.this.startActivity(i);
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("book_id", book.getBookId());
                    StatUploader.addToDB(createStatEvent(ActionType.click, "页面", data));
                }
            }
        });


        this.adapter = new ReadingRecordAdapter(this);
        recyclerView.setAdapter(adapter);

        loadReadingRecords();
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig config=new ActionBarConfig("阅读记录");
        List<ActionBarConfig.ActionBarItem> items=new ArrayList<>();
        // The item starts blank. updateEmptyView sets it to "清除" only when records exist, so it
        // shows no text while the list is empty.
        ActionBarConfig.ActionBarItem item=new ActionBarConfig.ActionBarItem(createTitleText("",16));
        item.setClickable(true);
        items.add(item);
        config.setItems(items);
        return config;
    }

    /**
     * Writes text into the first action-bar item. It does nothing if the menu is not built yet,
     * the item is missing, or the item is not a TextView.
     */
    private void setActionMenuText(String text){
        ActionBarConfig menu=getActionBarMenu();
        if(menu==null) return;
        View itemView=menu.getChildItemView(0);
        if(itemView ==null) return;
        if(itemView instanceof TextView){
            ((TextView) itemView).setText(text);
        }
    }
    private void updateActionMenu(boolean vis){
        setActionMenuText(vis?"清除":"");
    }

    @Override
    public void onActionBarClick(View v) {
        // Clicking the blank label on an empty list does nothing; otherwise the user must confirm
        // before anything is cleared.
        if(this.adapter.getItemCount()==0) return;
        //清除
        showClearDialog(this);
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return scrollOffset==0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // The adapter is emptied before reloading because showRecords only appends; without this
        // the refreshed records would be added after the old ones.
        this.adapter.clearItems();
        loadReadingRecords();
    }

    //清除弹框
    private void showClearDialog(Context context) {
        final AlertDialog dialog = ShieldBackDialog.create(context);
        View view= LayoutInflater.from(context).inflate(R.layout.dialog_share_book_to_friend,null);
        dialog.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_share_book_to_friend,null));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The window content is replaced after show(), so the title and buttons looked up below
        // belong to the view inflated on the line above.
        dialog.getWindow().setContentView(view);
        TextView title=(TextView)view.findViewById(R.id.dialog_share_book_friend_title_tv);
        title.setText(String.format(Locale.getDefault(), "你确定要清空记录吗？"));
        TextView cancel=(TextView)view.findViewById(R.id.dialog_share_book_friend_cancel);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView ok=(TextView)view.findViewById(R.id.dialog_share_book_friend_ok);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then clearRecords starts its own task with its
                // own progress dialog.
                dialog.dismiss();
                clearRecords();
            }
        });
    }


    //获取记录
    private void loadReadingRecords() {
        if (this.loading) {
            return;
        }
        new GetReadingRecordsTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The task result is cast unchecked to a list of RecentBook.
                showRecords((List<RecentBook>)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // The progress dialog and the loading flag are both undone in onFinally, which
                // runs whether the task succeeds or fails.
                showProgressDialog("");
                loading=true;
            }

            protected void showRecords(List<RecentBook> records)throws Exception {
                super.onSuccess(records);
                // A null or empty result adds nothing; onFinally still calls updateEmptyView, so
                // an empty adapter then shows the empty view.
                if(!ValueUtil.isCollectionNotEmpty(records)) return;
                for (RecentBook b:records){
                    adapter.addItem(b,null);
                }
                adapter.notifyDataSetChanged();
                // The offset is read after the new items were added. For example, starting empty
                // with 3 records gives offset 3 and positionEnd 5, so notifyItemMoved(3, 5) is
                // called.
                int offset=adapter.getItemCount();
                int positionStatr=offset;
                int positionEnd=positionStatr+records.size()-1;
                if (positionEnd>=0){
                    adapter.notifyItemMoved(positionStatr,positionEnd);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading=false;
                closeProgressDialog();
                // refreshComplete is only needed when the load came from a pull; the initial load
                // in onCreate has no refresh to end.
                if(refreshLayout.isRefreshing()){
                    refreshLayout.refreshComplete();
                }
                updateEmptyView();
            }
        }.execute();
    }

    //判断是否有记录
    private void updateEmptyView(){
        // The empty view goes over contentContainer and the action label is blanked; otherwise the
        // label becomes "清除" so a clear can be requested.
        if (this.adapter.getItemCount() == 0) {
            setEmptyViewContent(R.drawable.ic_bg_empty_record, "您暂无阅读记录哟~", "", false);
            showEmptyView(this.contentContainer);
            updateActionMenu(false);
        } else{
            updateActionMenu(true);
        }
    }

    private void clearRecords() {
        //清空阅读记录
       List data = this.adapter.getItems();
       int dataCount = data.size();
       if(dataCount == 0) return;
       String[] ids= new String[dataCount];
       for(int i = 0; i<dataCount;i++){
           Object obj = ((AdapterItem) data.get(i)).getData();
           if(obj instanceof RecentBook){
               ids[i] = ((RecentBook)obj).getBookId();
           }
       }
        new ClearReadingRecordsTask(this, ids) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleCleared((Boolean)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }
            protected void handleCleared(Boolean cleared) throws Exception {
                // The local list is emptied whenever onSuccess runs, whatever the Boolean value
                // is. scrollOffset goes back to 0 so a pull-to-refresh can start again on the now
                // empty list.
                super.onSuccess(cleared);
                adapter.clearItems();
                adapter.notifyDataSetChanged();
                scrollOffset = 0;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // After a successful clear, updateEmptyView switches to the empty view and blanks
                // the action label.
                closeProgressDialog();
                updateEmptyView();
            }
        }.execute();
        //清空阅读记录  END
    }

    @Override
    protected int getContentView() {
        return R.layout.act_reading_record;
    }

    /**
     * Builds a stat record whose page is always my_book_reading_record and whose parent page comes
     * from getPageKey. obj is serialised to JSON with Gson only when it is non-null.
     */
    private StatRecord createStatEvent(ActionType action, String target, Object obj){
        StatRecord stat = StatRecord.getNewInstance();
        stat.setAction(action.name());
        stat.setTarget(target);
        stat.setParentPage(getPageKey());
        if(obj != null) {
            stat.setActionParams(JsonUtil.getGson().toJson(obj));
        }
        stat.setPage(PageName.my_book_reading_record.name());
        return stat;
    }
}
