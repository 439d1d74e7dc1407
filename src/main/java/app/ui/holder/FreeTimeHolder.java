/*
 * Shows the global free-time text from UserInfo in one text view and re-reads it on each refresh.
 * isDataChanged reports any new data as changed, and bindData does nothing.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.core.sdk.task.BackgroundTask;
import com.pelverix.model.UserInfo;
import com.yc.mxxs.R;

public class FreeTimeHolder extends BaseItemHolder<String> {

    TextView timeView;

    private final TimeTickTask ticker = new TimeTickTask();

    @Override
    public void findViews(View parentView) {
        try {
            // A failed lookup is printed and leaves timeView null, which both refresh and the tick
            // task check before use.
            timeView = (TextView) parentView.findViewById(R.id.item_hot_17_tv_1);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        if (timeView != null) {
            String str = UserInfo.getFreeTimeOnGlobalFree();
            timeView.setText(str);
        }
    }

    @Override
    public boolean isDataChanged(String data) {
        return true;
    }

    @Override
    public void bindData() {
    }

    /**
     * Each run writes the current text and posts itself again 60 seconds later on the background
     * task handler; it stops rescheduling only when timeView is null.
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
