/*
 * Shows one daily task row from a WelfareItem: its name, its reward text with every number
 * highlighted, and its icon. bindData fills both the text and the icon, while refreshData reruns
 * only bindTask, so a refresh updates the text and leaves the icon. Non-WelfareItem data changes
 * nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.ah3.ItemViewHolderV3;
import com.pelverix.model.WelfareItem;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TextHighlighter;
import com.yc.mxxs.R;

import app.api.ApiClient;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignTaskHolder extends ItemViewHolderV3 {

    private CircleImageView iconView;

    private TextView nameView;

    private TextView descView;

    private TextView optView;

    private ImageView arrowView;

    public SignTaskHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        iconView = findView(R.id.layout_sign_detail_task_item_icon);
        nameView = findView(R.id.layout_sign_detail_task_item_name);
        descView = findView(R.id.layout_sign_detail_task_item_desc);
        optView = findView(R.id.layout_sign_detail_task_item_opt);
        arrowView = findView(R.id.layout_sign_detail_task_item_arrow);
    }

    @Override
    protected void bindData() {
        bindTask();
        bindIcon();
    }

    private void bindTask() {
        if (getEntry().getData() instanceof WelfareItem) {
            WelfareItem todayTask = (WelfareItem) getEntry().getData();
            nameView.setText(todayTask.getName());
            // An empty reward text leaves the description view as it was. If highlighting throws,
            // the plain reward text is shown instead.
            if (StringUtil.isNotEmpty(todayTask.getRewardDetails())) {
                try {
                    String rewardDetails = todayTask.getRewardDetails();
                    // highlight every number in the reward text
                    descView.setText(TextHighlighter.highlightSequence(rewardDetails, extractNumbers(rewardDetails), 0xffff7a00));
                } catch (Exception e) {
                    e.printStackTrace();
                    descView.setText(todayTask.getRewardDetails());
                }
            }
        }
    }

    private void bindIcon() {
        if (getEntry().getData() instanceof WelfareItem) {
            String icon = ((WelfareItem) getEntry().getData()).getIcon();
            // An empty icon leaves the previous image in place; otherwise the converted URL is
            // loaded with the loader's default image.
            if (StringUtil.isNotEmpty(icon)) {
                ImageLoaderUtil.displayImageWithDefault(ApiClient.toGoodBooksUrl(icon), iconView);
            }
        }
    }

    /**
     * Collects each run of digits in order, so "Read 30 min, earn 50 coins" gives ["30", "50"],
     * and text with no digits gives an empty array. The pattern is compiled again on every call.
     */
    private String[] extractNumbers(String text) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(text);
        List<String> numbers = new ArrayList<String>();
        while (matcher.find()) {
            numbers.add(matcher.group(0));
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    @Override
    protected void onRecycled() {

    }

    @Override
    protected void refreshData() {
        bindTask();
    }
}
