/*
 * Fills a purchase-record row from a BuyRecordItem. The row shows the coin amount, the creation
 * time and the book title with the bought chapter range. Both the initial bind and the refresh go
 * through bindRecord, so they always produce the same text.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.yc.mxxs.R;

import com.pelverix.model.BuyRecordItem;

import commonutil.DateUtil2;

/**
 * 购买记录item
 */
public class BuyRecordHolder extends AdapterViewHolder<BuyRecordItem,Void>
{
    TextView goldNumView;
    TextView createTimeView;
    TextView bookTitleView;

    public BuyRecordHolder(View itemView, Context myContext) {
        super(itemView, myContext);
    }

    @Override
    protected void onInitViews(View itemView) {
        this.createTimeView=find(R.id.item_buy_record_create_time);
        this.goldNumView=find(R.id.item_buy_record_gold_num);
        this.bookTitleView=find(R.id.item_buy_record_book_title);
    }

    @Override
    protected void onBindItem() {
        bindRecord();
    }

    /**绑定购买记录**/
    private void bindRecord()
    {
        BuyRecordItem item=(BuyRecordItem) getItem().getData();
        // The creation time is shown as yyyy-MM-dd HH:mm:ss. The coin count is followed by the
        // coin unit suffix.
        String createTm= DateUtil2.formatDate(item.getCreateTime() ,"yyyy-MM-dd HH:mm:ss");
        String goldText=item.getGoldNum()+"金币";
        goldNumView.setText(goldText);
        createTimeView.setText(createTm);
        // The buffer starts with the book title. The chapter range is appended only when both the
        // start and the end chapter text are non-null.
        StringBuffer stringBuffer=new StringBuffer(item.getBookTitle());
        String startChapterText=item.getStartChapterText();
        String endChapterText=item.getEndChapterText();
        if(startChapterText!=null&&item.getEndChapterText()!=null){
            stringBuffer.append("(");
            stringBuffer.append(startChapterText);
            // For example, start "Ch1" and end "Ch5" give "Title(Ch1-Ch5)". If the end equals the
            // start ignoring case, the result is only "Title(Ch1)".
            if(!endChapterText.equalsIgnoreCase(startChapterText))
            {
                stringBuffer.append("-"+endChapterText);
            }
            stringBuffer.append(")");

        }
        bookTitleView.setText(stringBuffer.toString());
    }

    @Override
    protected void onRefreshView() {
        bindRecord();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {

    }
}
