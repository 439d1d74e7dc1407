/*
 * Renders one photo cell in a picker: a checkbox icon that reflects the item's check flag and a
 * thumbnail loaded with Picasso from the photo's file path. Data that is not a PhotoItem leaves
 * the cell unchanged, and release renders the cell again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.PhotoItem;
import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.squareup.picasso.Picasso;
import com.yc.mxxs.R;

import java.io.File;

public class PictureSelectorHolder extends AdvBaseViewHolder {

    private ImageView imageView;

    private ImageView checkIconView;


    public PictureSelectorHolder(View itemView, Context context) {
        super(itemView, context);

    }

    @Override
    protected void initView(View root) {
        this.imageView = (ImageView) findViewById(R.id.item_picture_selector_iv);
        this.checkIconView = (ImageView) findViewById(R.id.item_picture_selector_choice_state_iv);
    }

    @Override
    protected void renderAdv() {
        if (getAdvPos().getData() instanceof PhotoItem) {
            PhotoItem photoItem = (PhotoItem) (getAdvPos().getData());
            int id = photoItem.isCheck() ? R.drawable.checkbox_on : R.drawable.checkbox_off;
            this.checkIconView.setImageResource(id);

            String path = photoItem.getPath();

            // An empty path shows the horizontal default image directly without starting a load.
            if (StringUtil.isEmpty(path)) {
                imageView.setImageResource(R.drawable.ic_book_default_hor);
            } else {
                // The thumbnail is resized to 101 by 128dp converted to pixels, and any load error
                // falls back to the same default image.
                int width = DensityUtil.dip2px(getContext(), 101);
                int height = DensityUtil.dip2px(getContext(), 128);
                Picasso.get().load(new File(path)).resize(width, height).error(R.drawable.ic_book_default_hor).into(imageView);

            }
        }
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {
        renderAdv();

    }

    @Override
    protected void onDestroy() {

    }
}
