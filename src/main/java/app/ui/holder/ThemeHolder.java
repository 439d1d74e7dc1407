/*
 * Shows one theme swatch: the background resource of a FontTheme, plus a check mark that appears
 * only when the paired ThemeItemState is selected. onRefreshView rebinds the same way. onDestroy
 * runs the recycle step before dropping the image view.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.model.FontTheme;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class ThemeHolder extends AdapterViewHolder<FontTheme, ThemeItemState> {

    ImageView circleImage = null;
    ImageView checkMark;
    Bitmap bitmap = null;

    public ThemeHolder(View parentView, Context context) {
        super(parentView, context);
    }

    @Override
    protected void onInitViews(View parentView) {
        circleImage = (ImageView) find(R.id.item_fotn_theme_circle_image_view);
        checkMark = (ImageView) find(R.id.item_fotn_theme_circle_text_view);
    }

    @Override
    protected void onBindItem() {
        // The swatch is set from a resource id, so no bitmap is created here.
        circleImage.setImageResource(getItem().getData().getBgRes());
        boolean selected = getItem().getState().getSelected();
        if (selected) {
            checkMark.setVisibility(View.VISIBLE);
        } else {
            checkMark.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {
        // The image is cleared before recycling, so the view no longer points at the bitmap when
        // it is recycled.
        circleImage.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onRefreshView() {
        onBindItem();
    }

    @Override
    protected void onDestroy() {
        // Recycling runs while circleImage is still set, because onRecycleItem calls
        // setImageBitmap on it.
        onRecycleItem();
        circleImage = null;
    }
}
