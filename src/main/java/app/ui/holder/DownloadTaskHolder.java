/*
 * Shows one download task as a list row with its name, a status or size label, a progress bar and
 * a transfer speed. isChangedForCurrentEntity lets the adapter skip items whose progress scale and
 * status are unchanged. onBindItem and onRefreshView both run updateProgress. That method formats
 * byte counts as K or M and works out the speed from the byte count and time saved by its previous
 * call, which are kept in holder fields. A tap on the cancel view is passed to the item's
 * state-change listener.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.task.Task;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.yc.mxxs.R;

import commonutil.NumberUtil;

public class DownloadTaskHolder extends AdapterViewHolder<com.core.sdk.task.Task, Void> implements View.OnClickListener {

    TextView bookName;
    TextView stateText;
    ProgressBar progressBar;
    TextView downloadSpeedText;
    View cancelButton;
    /**
     *上次更新进度的时间
     */
    private long startTime=0;
    /**
     * Byte count seen at the previous update. While it is zero, updateProgress shows the default
     * speed instead of measuring one.
     */
    private long lastCurrent=0;

    public DownloadTaskHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        bookName = find(R.id.item_act_task_list_book_name);
        cancelButton = find(R.id.item_act_task_list_cancel);
        stateText = find(R.id.item_act_task_list_state);
        progressBar = find(R.id.item_act_task_list_progressBar);
        cancelButton.setOnClickListener(this);
        downloadSpeedText = find(R.id.item_act_task_list_download_speed);
    }
    /**
     * 判断新数据的进度或状态是否与当前数据不同
     */
    @Override
    protected boolean isChangedForCurrentEntity(AdapterItem<Task,Void> adapterItem) {
        // With no current item, any new one counts as changed. A null new item counts as
        // unchanged.
        if(item==null){
            return true;
        }
        if(adapterItem==null){
            return  false;
        }
        Task myTaskEntity=this.item.getData();
        Task.Progress myTaskProgress=myTaskEntity.getProgress();
        Task.Status myTaskStatus=myTaskEntity.getStatus();

        boolean changed=true;
        Task newTaskEntity=adapterItem.getData();

        // A change in progress scale is checked first, then a change in status. A comparison is
        // skipped when either side lacks that value, so the result is false unless the other
        // comparison differs.
        if(myTaskProgress!=null&&newTaskEntity.getProgress()!=null&&myTaskProgress.getScale()!=newTaskEntity.getProgress().getScale()){
            changed=true;
        }else if(myTaskStatus!=null&&newTaskEntity.getStatus()!=null&&myTaskStatus!=newTaskEntity.getStatus()){
            changed=true;
        }else {
            changed=false;
        }
        return changed;
    }
    private void updateProgress(){
        Task taskEntity = getItem().getData();
        bookName.setText(taskEntity.getName());
        // With no status the label is the enum name. Any status besides the four listed gets the
        // retry message.
        String statusText=Task.Status.PENDING.name();
        if(taskEntity.getStatus()!=null){
            if(taskEntity.getStatus()== Task.Status.PENDING){
                statusText="等待中...";
            }else if(taskEntity.getStatus()== Task.Status.RUNNING){
                statusText="执行中...";
            }else if(taskEntity.getStatus()== Task.Status.CANCELED){
                statusText="已取消";
            }else if(taskEntity.getStatus()== Task.Status.FINISHED){
                statusText="已完成";
            }else {
                statusText="任务失败，请重试！";
            }
        }
        Task.Progress progress = taskEntity.getProgress();
        int scale = 0;
        if (progress != null) {
            // Sizes arrive in bytes. Dividing by 1024 gives K, and a second division once the
            // value reaches 1024 gives M, so 5,242,880 bytes becomes 5120 K and then 5.00M.
            float currentKbFloat = (1.0f * progress.getCurrent() / 1024);
            String currentUnit="K";
            currentKbFloat = NumberUtil.formatNumber(currentKbFloat);
            if(currentKbFloat>=1024.00f){
                currentKbFloat=NumberUtil.formatNumber(currentKbFloat/1024.00f);
                currentUnit="M";
            }
            // The total starts as M and falls back to K below 1024 K, so 512,000 bytes shows as
            // 500.00K.
            float total =(1.0f * progress.getTotal() / 1024) ;
            String totalUnit="M";
            total=NumberUtil.formatNumber(total);
            if(total>=1024.00f){
                total=NumberUtil.formatNumber(total/1024.00f);
            }else {
                totalUnit="K";
            }
            // Whenever progress exists, this size text replaces the status label. A current count
            // at or above the total shows the finished label instead.
            statusText=String.format("%.2f",currentKbFloat)+currentUnit+"/"+String.format("%.2f",total)+totalUnit;
            if(progress.getCurrent()>=progress.getTotal()){
                statusText="已完成";
            }

            float speed=1.50f;
            if(lastCurrent!=0&&startTime!=0){
                // Elapsed time is cut to whole seconds and raised to at least 1. For example,
                // 2,097,152 more bytes over 2 seconds gives 1024.00KB/S.
                long df= (System.currentTimeMillis()-startTime)/1000;
                if(df<=0)df=1;
                float kbPerSecond=(progress.getCurrent()-lastCurrent)*1.000f/df/1024;

                speed=NumberUtil.formatNumber(kbPerSecond);
            }
            // A zero or negative speed leaves the previous speed text on screen.
            if(speed>0f){
                downloadSpeedText.setText(String.format("%.2fKB/S",speed));
            }
            // The next call measures its speed from this count and time.
            lastCurrent=progress.getCurrent();
            startTime=System.currentTimeMillis();
            scale = progress.getScale();
        }
        stateText.setText(statusText);
        progressBar.setProgress(scale);
    }
    @Override
    protected void onBindItem() {
        // Exceptions are printed and swallowed, so a failing task leaves the row partly updated.
        try {
            updateProgress();
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    protected void onRefreshView() {
        try {
            updateProgress();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    public void onClick(View v) {
        if(v==cancelButton){
            // Without a listener the tap does nothing.
            OnItemStateChangeListener<com.core.sdk.task.Task, Void> listener = getItem().getOnAdapterItemStateChangeListener();
            if (listener != null) {
                listener.onStateChanged(getItem(), v);
            }
        }
    }

    @Override
    protected void onDestroy() {

    }
}
