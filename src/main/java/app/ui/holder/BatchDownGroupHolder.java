/*
 * Binds one chapter-range group row of a batch download list to a DownloadGroupInfo and its
 * FlagState. The state's enabled flag mirrors the selection checkbox, and its checked flag picks
 * the arrow icon. Both click handlers write the new selection into the shared FlagState before
 * notifying the item's state listener, so the listener reads the updated value. Binding and
 * refreshing both run refreshState, which also takes fully downloaded groups out of the selection.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.model.DownloadGroupInfo;
import com.yc.mxxs.R;

/**
 * 描述：批量下载章节分组
 */
public class BatchDownGroupHolder extends AdapterViewHolder<DownloadGroupInfo,FlagState> {

    ImageView imageIv;

    CheckBox selectCb;

    TextView downloadTv;

    TextView titleTv;

    View rightLayout;


    String unit;

    /**
     * unit is appended after the chapter range in every title, so it must be set before any bind.
     */
    public BatchDownGroupHolder(View target,Context context,String unit) {
        super(target,context);
        this.unit=unit;
    }

    @Override
    protected void onInitViews(View view) {
        this.imageIv=(ImageView)find(R.id.item_batch_down_group_iv);
        this.selectCb=(CheckBox)find(R.id.item_batch_down_group_status_select_cb);
        this.downloadTv=(TextView)find(R.id.item_batch_down_group_status_download_tv);
        this.titleTv=(TextView)find(R.id.item_batch_down_group_title_tv);
        this.rightLayout=find(R.id.item_batch_down_group_right_layout);
        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new selection here.
        selectCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlagState data=getItem().getState();
                data.setEnabled(selectCb.isChecked());
                OnItemStateChangeListener<DownloadGroupInfo, FlagState> listener=getItem().getOnAdapterItemStateChangeListener();
                if(listener!=null){
                    listener.onStateChanged(getItem(),v,getPosGroupIndex());
                }
            }
        });

        // A click on the right side of the row acts like a tap on the checkbox, but it has to
        // toggle the box by hand and is ignored for fully downloaded groups.
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getItem().getData().isAllDownloaded()){
                    return;
                }
                selectCb.setChecked(!selectCb.isChecked());
                FlagState data=getItem().getState();
                data.setEnabled(selectCb.isChecked());
                OnItemStateChangeListener<DownloadGroupInfo, FlagState> listener=getItem().getOnAdapterItemStateChangeListener();
                if(listener!=null){
                    listener.onStateChanged(getItem(),v,getPosGroupIndex());
                }
            }
        });
    }

    @Override
    protected void onBindItem() {
        refreshState();
    }

    @Override
    protected void onRecycleItem() {

    }

    /**
     * Reapplies the whole row from the current state because holders are reused; the downloaded
     * check runs last so it overrides the checkbox value taken from the state.
     */
    private void refreshState(){
        FlagState data=getItem().getState();
        selectCb.setChecked(data.getEnabled());
        if(data.getChecked()){
            imageIv.setImageResource(R.drawable.ic_arrow_new_down);
        }
        else{
            imageIv.setImageResource(R.drawable.ic_arrow_new_up);
        }

        DownloadGroupInfo groupInfo=getItem().getData();

        // With start 1 and end 50 the title reads 第1-50 followed by the unit.
        titleTv.setText("第"+groupInfo.getStartTitle()+"-"+groupInfo.getEndTitle()+unit);

        if(groupInfo.isAllDownloaded()){
            downloadTv.setVisibility(View.VISIBLE);
            selectCb.setChecked(false);
            selectCb.setVisibility(View.GONE);
            // Clearing enabled keeps a fully downloaded group from staying selected even if it was
            // enabled before.
            data.setEnabled(false);
        }
        else{
            downloadTv.setVisibility(View.GONE);
            selectCb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRefreshView() {
       refreshState();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {

    }
}
