/*
 * Shows one chapter label whose style follows an on/off flag taken from the bound state. Enabled
 * rows get larger colored text on a light gray background; the others get smaller gray text with
 * no background.
 */
package app.ui.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.yc.mxxs.R;

public class ChapterHolder extends AdvBaseViewHolder {

    private TextView chapterView;

    public ChapterHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void initView(View parentView) {
        chapterView = (TextView) findViewById(R.id.item_bf_chapter_list);
    }

    @Override
    protected void releaseResources() {
        // Re-runs the full render, restoring color, size, background and text from the current
        // state.
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void renderAdv() {
        // The state is cast to ToggleFlag without a check, so it must be a non-null ToggleFlag or
        // renderAdv throws.
        ToggleFlag flag = (ToggleFlag) getAdvPos().getState();
        Resources resources = this.getContext().getResources();

        if (flag.getEnabled()) {
            chapterView.setTextColor(resources.getColor(R.color.col_529bff));
            // The single-argument setTextSize takes scaled-pixel units, so 17 and 15 follow the
            // user's font scale.
            chapterView.setTextSize(17);
            ColorDrawable drawable = new ColorDrawable(0xffeaeaea);
            chapterView.setBackground(drawable);
        } else {
            chapterView.setTextColor(resources.getColor(R.color.col_999999));
            chapterView.setTextSize(15);
            chapterView.setBackground(null);
        }
        // The data is joined into a string, so a number 12 is shown as "12章".
        chapterView.setText(getAdvPos().getData() + "章");
    }

}
