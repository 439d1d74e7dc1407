/*
 * Shows one gold-bean record in a list row: its name, its creation date and its amount text. The
 * amount is colored by whether the record counts as a profit. renderAdv does all the work, and
 * only when the item's data is a SignedAmountRecord.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.SignedAmountRecord;
import com.yc.mxxs.R;

public class GoldBeansHolder extends AdvBaseViewHolder {

    private TextView contentView;

    private TextView timeView;

    private TextView countView;

    public GoldBeansHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        contentView = (TextView) findViewById(R.id.item_my_gold_beans_content);
        timeView = (TextView) findViewById(R.id.item_my_gold_beans_time);
        countView = (TextView) findViewById(R.id.item_my_gold_beans_count_detail);
    }

    /**
     * This initializer runs during construction, after the super constructor has returned, and
     * reads the color through getContext at that point.
     */
    private int profitColor= ContextCompat.getColor(getContext(),R.color.col_353C46);

    private int lossColor= Color.parseColor("#FF5A37");

    @Override
    protected void renderAdv() {
        Object obj = getAdvPos().getData();
        // Data of any other type leaves the views unchanged, so the row keeps what it showed
        // before.
        if (obj instanceof SignedAmountRecord) {
            SignedAmountRecord mRecord = (SignedAmountRecord) obj;
            contentView.setText(mRecord.name);
            timeView.setText(mRecord.createDate);
            countView.setText(mRecord.getNumInfo());
            // Profits use the dark resource color, and losses use the red color parsed above.
            countView.setTextColor(mRecord.isProfit()?profitColor:lossColor);
        }
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onDestroy() {

    }
}
