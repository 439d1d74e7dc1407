/*
 * Shows the date heading above a group of book comments, turning the group's timestamp into 今天, 昨天
 * or a full 年月日 date. In group mode it hides the heading layout instead and binds nothing. Binding
 * and refresh both call bindDate, which compares calendar days as yyyyMMdd numbers in the device's
 * default time zone.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.CommentGroup;
import com.yc.mxxs.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** 书下面的评论区域日期 */
public class BookCommentDateHolder extends AdapterViewHolder<CommentGroup,Void> {

    /** 只显示一个组名 */
    private boolean groupMode=false;

    /**
     * Left null in group mode; bindDate returns before reaching it then.
     */
    TextView groupView;

    public BookCommentDateHolder(View inflateView, Context context) {
        super(inflateView, context);
    }

    @Override
    protected void onResetViews() {

    }

    /**
     * onInitViews reads this flag, so it must be set before the views are initialised for the
     * layout to be hidden.
     */
    public void setGroupMode(boolean groupMode){
        this.groupMode=groupMode;
    }

    @Override
    protected void onInitViews(View convertView) {
        if(groupMode){
            View layout=find(R.id.item_book_comment_group_layout);
            layout.setVisibility(View.GONE);
        }else {
            groupView=(TextView) find(R.id.item_book_comment_group_tv);
        }
    }

    @Override
    protected void onBindItem() {
        bindDate();
    }

    @Override
    protected void onRefreshView() {
        bindDate();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }

    private void bindDate(){
        if(groupMode)return;
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
        CommentGroup commentGroup=getItem().getData();
        // Formatting to yyyyMMdd and parsing gives an eight-digit number that fits in an int, so
        // equal numbers mean the same local calendar day.
        long nowD= Integer.parseInt(sdf.format(new Date(System.currentTimeMillis())));
        // 前一天按日历计算，跨月跨年也能识别为昨天
        Calendar yesterday=Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH,-1);
        long yesterdayD= Integer.parseInt(sdf.format(yesterday.getTime()));
        String groupS=sdf.format(new Date(commentGroup.getDate()));
        long group= Integer.parseInt(groupS);
        String result;
        if(nowD==group){
            result="今天";
        }else if(yesterdayD==group){
            result="昨天";
        }else {
            // The formatted string keeps leading zeros, so month and day always appear as two
            // digits.
            result=groupS.substring(0,4)+"年"+groupS.substring(4,6)+"月"+groupS.substring(6)+"日";
        }
        groupView.setText(result);
    }
}
