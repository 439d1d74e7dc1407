/*
 * Renders one row of a task list in one of three layouts, chosen by the type of the item's data. A
 * TaskItem and an AppTask both show a task title, a description and a status button. Any other
 * data is treated as a SearchKeyword and shown as a section title. For a TaskItem, the status text
 * and background depend on the task type and on the logged-in user's records, which are read from
 * AppPreferences.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.model.AppTask;
import com.pelverix.model.SearchKeyword;
import com.pelverix.model.ShareCountRecord;
import com.pelverix.model.TaskItem;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.yc.mxxs.R;

import commonutil.DensityUtil;

public class TaskListHolder extends AdapterViewHolder<ListItem, Void> {
    private final String TAG=TaskListHolder.class.getSimpleName();
    LinearLayout taskLayout;
    LinearLayout titleLayout;
    TextView title;
    TextView taskTitle;
    ImageView arrow;
    TextView description;
    TextView status;
    LinearLayout bottomLine;

    public TaskListHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void onInitViews(View root) {
        title=find(R.id.tv_item_tc_list_title);
        taskTitle=find(R.id.tv_item_tc_list_task_title);
        arrow=find(R.id.tv_item_tc_list_arrow);
        description=find(R.id.tv_item_tc_list_description);
        status=find(R.id.tv_item_tc_list_status);
        taskLayout=find(R.id.layout_item_tc_list_task);
        titleLayout=find(R.id.tv_item_tc_list_title_layout);
        bottomLine=find(R.id.layout_bottom_line);
    }

    @Override
    protected void onBindItem() {
        // Only a full bind runs bindExtras; onRefreshView rebinds the data alone.
        bindItemData();
        bindExtras();
    }

    @Override
    protected void onRefreshView() {
        bindItemData();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onDestroy() {
        onRecycleItem();
    }

    private void bindItemData(){
        // The bottom line is hidden first because holders are reused, and only a TaskItem that
        // asks for it shows it again.
        bottomLine.setVisibility(View.GONE);
        if(getItem().getData() instanceof TaskItem){
            titleLayout.setVisibility(View.GONE );
            taskLayout.setVisibility(View.VISIBLE);
            // The default background is set before the type checks, so branches that never set a
            // background keep the unfinished style.
            status.setBackgroundDrawable(createStatusBackground(false));
            TaskItem taskItem=(TaskItem)getItem().getData();
            if(taskItem.isShowBottomLine()){
                bottomLine.setVisibility(View.VISIBLE);
            }
            taskTitle.setText(taskItem.getItemTitle());
            String itemDescription= taskItem.getItemDesscription();
            // The span runs from the first "+" up to, but not including, the first "代". For
            // "abc+50代", indexes 3 to 6 colour "+50".
            if(itemDescription.contains("+")){
                SpannableString spannableString= new SpannableString(itemDescription);
                int startIndex=itemDescription.indexOf("+");
                int endIndex=itemDescription.indexOf("代");
                spannableString.setSpan(new ForegroundColorSpan(getColor4(R.color.col_529bff)),startIndex,endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                description.setText(spannableString);
            }else {
                description.setText(taskItem.getItemDesscription());
            }
            TaskItem.TaskType type=taskItem.getItemType();
            // Invitation tasks always show the invite button without looking at the user's
            // records.
            if(type== TaskItem.TaskType.invitation){
                status.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.GONE);
                status.setText("去邀请");
            }else{
                updateTaskStatus(AppPreferences.getUserInfo(),type);
            }
        }else if(getItem().getData() instanceof AppTask){
            titleLayout.setVisibility(View.GONE );
            taskLayout.setVisibility(View.VISIBLE);
            AppTask task=(AppTask)getItem().getData();
            taskTitle.setText(task.getApp_name());
            // The description is the play text followed by the coin reward and the remaining
            // count, for example "desc+20金币,剩余(5份)" for integral 20 and surplus "5".
            description.setText(String.format("%s+%d金币,剩余(%s份)",task.getPlay_desc(),task.getIntegral(),task.getSurplus_number()));
            status.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            status.setBackgroundDrawable(createStatusBackground(false));
            status.setText("下载");
        }else {
            titleLayout.setVisibility(View.VISIBLE);
            taskLayout.setVisibility(View.GONE );
            // Any data that is neither a TaskItem nor an AppTask is cast to SearchKeyword here, so
            // other types would throw.
            SearchKeyword searchKeyword=(SearchKeyword)getItem().getData();
            title.setText(searchKeyword.getStr());
        }
    }
    private int getColor4(int id){
        return getMyContext().getResources().getColor(id);
    }
    /**
     * Sets default status texts for a user who is not logged in. Sign tasks show the arrow instead
     * of a button, and types not listed keep whatever text the view already has.
     */
    private void showStatusText(TaskItem.TaskType type){
        if(type== TaskItem.TaskType.sign){
            status.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
        }else if(type== TaskItem.TaskType.bind){
            status.setText("未绑定");
        }else if(type== TaskItem.TaskType.share){
            status.setText("未完成");
        }else if(type== TaskItem.TaskType.recharge){
            status.setText("未完成");
        }else if(type== TaskItem.TaskType.follow_wexin){
            status.setText("去关注");
        }
    }
    private void updateTaskStatus(UserInfo userInfo,TaskItem.TaskType type){
        // The button is shown and the arrow hidden first, and sign tasks undo this in their own
        // branch.
        status.setVisibility(View.VISIBLE);
        arrow.setVisibility(View.GONE);
        if(userInfo==null){
            showStatusText(type);
        }else {
            if(type== TaskItem.TaskType.sign){
                status.setVisibility(View.GONE);
                arrow.setVisibility(View.VISIBLE);
            }else if(type== TaskItem.TaskType.share){
                // Share progress is looked up by user id. A missing record counts as unfinished.
                ShareCountRecord record= AppPreferences.getShareCountRecord(userInfo.getUserID());
                boolean isUnfinish=record==null||record==null||!record.isFinishedByTask();
                if(isUnfinish){
                    status.setText("未完成");
                }else {
                    status.setText("已完成");
                    status.setBackgroundDrawable(createStatusBackground(true));
                }
            }else if(type== TaskItem.TaskType.bind){
                // Without a phone number the bind task counts as unbound. With one, the bind flag
                // decides between claimed and unclaimed.
                if(TextUtils.isEmpty(userInfo.getTel())){
                    status.setText("未绑定");
                }else {
                    if(AppPreferences.isBound(userInfo.getUserID())){
                        status.setText("已领取");
                        status.setBackgroundDrawable(createStatusBackground(true));
                    }else {
                        status.setText("未领取");
                        status.setBackgroundDrawable(createStatusBackground(false));
                    }
                }
            }else if(type== TaskItem.TaskType.recharge){
                if(AppPreferences.isRecharged(userInfo.getUserID())){
                    status.setText("已领取");
                    status.setBackgroundDrawable(createStatusBackground(true));
                }else {
                    status.setText("去领取");
                }
            }else if(type== TaskItem.TaskType.follow_wexin){
                if(AppPreferences.isFollowWechat(userInfo.getUserID())){
                    status.setText("已完成");
                    status.setBackgroundDrawable(createStatusBackground(true));
                }else {
                    status.setText("去关注");
                }
            }

        }
    }

    /**
     * Builds a pill with a 10dp corner radius. Finished tasks get the fixed colour #cbe1ff and
     * unfinished ones the col_529bff resource colour.
     */
    private Drawable createStatusBackground(boolean isOver){
        GradientDrawable drawable=new GradientDrawable();
        drawable.setCornerRadius(DensityUtil.dip2px(getMyContext(),10.0F));
        drawable.setColor(isOver?Color.parseColor("#cbe1ff"):getMyContext().getResources().getColor(R.color.col_529bff));
        return drawable;
    }



    private void bindExtras() {

    }
}
