/*
 * Turns a list entry into blank space. The entry's content is a ListItem2, and when its extra
 * value is an Integer that value becomes the view's height in pixels, with the width set to the
 * screen width.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.ListItem2;

import commonutil.BitmapUtils;

public class ExtraSpaceHolder extends AdvBaseView {

    public ExtraSpaceHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void renderAdv() {
        ListItem2 listItem = (ListItem2) getAdvPos().getContent();
        // Any other extra leaves the view's size unchanged.
        if(listItem.getExtra() != null && listItem.getExtra() instanceof Integer){
            int height = (int)listItem.getExtra();
            BitmapUtils.setLayoutParamsByPX(getView(), SupperApplication.getScreenWidth(), height);
        }
    }

    @Override
    protected void resetAdv() {
        // Resetting re-applies the same size.
        renderAdv();
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onRecycle() {

    }

}
