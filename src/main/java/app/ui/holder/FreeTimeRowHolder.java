/*
 * Recycler-holder form of the free-time row. findViews looks up one text view, and refresh writes
 * the global free-time text from UserInfo into it, then runs an empty refreshExtra step. bindData
 * and onRecycle do nothing, so the text changes only when refresh runs or the tick task fires.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.task.BackgroundTask;
import com.pelverix.model.UserInfo;
import com.yc.mxxs.R;

public class FreeTimeRowHolder extends BaseRecyclerHolder<String> {

    TextView timeView;

    private final TimeTickTask ticker = new TimeTickTask();

    public FreeTimeRowHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void findViews(View parentView) {
        bindViews(parentView);
    }

    @Override
    protected void refresh() {
        refreshTime();
        refreshExtra();
    }

    public void bindViews(View parentView) {
        try {
            // Errors are printed and leave timeView null; refreshTime and the tick task both check
            // for that.
            timeView = (TextView) parentView.findViewById(R.id.item_hot_17_tv_1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void bindData() {
    }

    @Override
    protected void onRecycle() {

    }

    private void refreshExtra() {

    }

    private void refreshTime() {
        if (timeView != null) {
            String str = UserInfo.getFreeTimeOnGlobalFree();
            timeView.setText(str);
        }
    }

    /**
     * Each run sets the current text and posts itself again 60,000 ms later on the background task
     * handler, until timeView is null.
     */
    private class TimeTickTask implements Runnable {
        @Override
        public void run() {
            if (timeView == null) return;
            String str = UserInfo.getFreeTimeOnGlobalFree();
            timeView.setText(str);
            BackgroundTask.getTaskHandler().postDelayed(this, 60 * 1000);
        }
    }
}
