/*
 * Fills one chapter row of a batch-download list from the chapter and its extra state. The holder
 * base calls onInitViews to look up the views and wire the checkbox. onBindItem and onRefreshView
 * both run bindContent, which sets the title, the price, the third line (words or duration) and
 * the select or downloaded controls. A checkbox click writes the new checked value into the extra
 * state before telling the item's listener, so a later rebind shows the same choice. bindContent
 * clears the selected flag on downloaded or select-disabled rows, so those rows never stay
 * selected.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.model.BookChapter;
import com.yc.mxxs.R;

/**
 * One chapter row in a batch-download list. The item state (BatchDownChildExtra) holds the
 * selected, downloaded, select-disabled and highlighted flags, and bindContent re-reads all of them
 * on every bind.
 */
public class BatchDownloadChildHolder extends AdapterViewHolder<BookChapter, BatchDownChildExtra> {
    CheckBox selectCheckBox;
    TextView downloadStatusView;
    TextView titleView;
    TextView priceView;
    TextView wordsView;
    /**
     * Picks what the third line shows: 2 shows a duration, 1 hides the line, and any other value
     * shows a word count.
     */
    private final int listType;


    /**
     * type is only logged; listType is kept for bindContent.
     */
    public BatchDownloadChildHolder(View rootView, Context context,int type,int listType) {
        super(rootView, context);
        Logger.d("BatchDownloadChildHolder","type="+type);
        this.listType = listType;
    }


    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onInitViews(View parent) {
        this.selectCheckBox = (CheckBox) find(R.id.item_batch_down_child_status_select_cb);
        this.downloadStatusView = (TextView) find(R.id.item_batch_down_child_status_download_tv);
        this.titleView = (TextView) find(R.id.item_batch_down_child_title_tv);
        this.priceView = (TextView) find(R.id.item_batch_down_child_price_tv);
        // A CheckBox toggles itself before its click listener runs, so isChecked() inside the
        // handler is already the new state.
        this.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = selectCheckBox.isChecked();
                // The flag is written before the listener is called, so the listener sees the
                // updated selection; the listener itself is optional.
                getItem().getState().setSelected(checked);
                OnItemStateChangeListener<BookChapter, BatchDownChildExtra> onAdapterItemStateChangeListener = getItem().getOnAdapterItemStateChangeListener();
                if(onAdapterItemStateChangeListener != null) {
                    onAdapterItemStateChangeListener.onStateChanged(getItem(), selectCheckBox, getPosGroupIndex(), getPosIndex());
                }
            }
        });
        this.wordsView = (TextView) find(R.id.item_batch_down_child_words_tv);
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onBindItem() {
        this.bindContent();
    }

    private void bindContent(){
        BookChapter bookChapter = getItem().getData();
        this.titleView.setText(bookChapter.getName());
        String priceStr;
        BatchDownChildExtra extra =getItem().getState();
        // Chapters with coin 0 or less show as free. A paid chapter shows "已购买" in green only when
        // it is bought and not yet downloaded; every other paid case shows the coin price in
        // orange, so coin 20 shows "20金币".
        if(bookChapter.getCoin() >0 ){
            if(BookReadingActivityNew.isBought(bookChapter.getId())){//是否购买
                if(!extra.isDownloaded()){
                    this.priceView.setTextColor(this.getMyContext().getResources().getColor(R.color.holo_green_dark));
                    priceStr = "已购买";
                }else{
                    priceStr = bookChapter.getCoin()+"金币";
                    this.priceView.setTextColor(this.getMyContext().getResources().getColor(R.color.holo_orange_dark));
                }
            }else{
                priceStr = bookChapter.getCoin()+"金币";
                this.priceView.setTextColor(this.getMyContext().getResources().getColor(R.color.holo_orange_dark));
            }
        }else{
            priceStr = "免费";
            this.priceView.setTextColor(getMyContext().getResources().getColor(R.color.batch_download_for_free));
        }
        this.priceView.setText(priceStr);
        //假如是1的话是隐藏的
        //假如是0就显示
        if(this.listType == 2){
            // getWords() is treated as seconds here: 125 becomes 125000 ms, and formatDuration
            // turns that into 2'5''.
            wordsView.setText(formatDuration((bookChapter.getWords())*1000));
            wordsView.setVisibility(View.VISIBLE);
        }else if(this.listType == 1){
            wordsView.setVisibility(View.GONE);
        } else{
            wordsView.setText("共" + bookChapter.getWords() + "字");
            wordsView.setVisibility(View.VISIBLE);
        }

        // Downloaded rows swap the checkbox for the status label and drop the selection, so they
        // never count as selected.
        if(extra.isDownloaded()){
            this.selectCheckBox.setChecked(false);
            this.selectCheckBox.setVisibility(View.GONE);
            this.downloadStatusView.setVisibility(View.VISIBLE);

            extra.setSelected(false);
        }else{
            this.downloadStatusView.setVisibility(View.GONE);
            this.selectCheckBox.setChecked(extra.isSelected());
            this.selectCheckBox.setVisibility(View.VISIBLE);
            // Select-disabled rows also hide and uncheck the box, overriding the selection
            // restored just above.
            if(extra.isSelectDisabled()){
                this.selectCheckBox.setChecked(false);
                this.selectCheckBox.setVisibility(View.GONE);
                extra.setSelected(false);
            }
        }

        // Both branches set the background because a recycled row view would otherwise keep the
        // previous row's color.
        if(extra.isHighlighted()){
            getRootView().setBackgroundResource(R.color.col_EEEEEE);
        }else{
            getRootView().setBackgroundResource(R.color.global_bg);
        }

    }

    @Override
    protected void onRefreshView() {
        // A refresh re-runs the full bind, so a change to any flag in the extra state shows
        // without new data.
        this.bindContent();
    }


    /**
     将 毫秒 时长转成 二十'50''这种格式
     **/
    public static String formatDuration(long durationMillis){
        // Zero or negative input gives an empty string. Zero parts are left out: 60000 gives 1',
        // 5000 gives 5'', and 500 gives an empty string.
        if(durationMillis > 0){
            StringBuilder sb = new StringBuilder();
            int minute = (int)(durationMillis/(60*1000));
            if(minute!=0){
                sb.append(minute+"'");
            }
            // Milliseconds below a whole second are dropped by integer division.
            int second  = (int)((durationMillis-minute*60*1000)/1000);
            if(second!=0){
                sb.append(second+"''");
            }
            return sb.toString();
        }
        return "";
    }
}
