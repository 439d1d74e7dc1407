/*
 * Binds a category list row: the name comes from a CategoryCard, and the icon comes from a local
 * drawable or a remote image. A full bind sets both the name and the icon. A refresh updates only
 * the name, so the icon stays until the next full bind.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.CategoryCard;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

public class CategoryListHolder extends AdapterViewHolder<CategoryCard, Object> {
    private final String tag = CategoryListHolder.class.getSimpleName();
    ImageView iconView;
    TextView nameView;

    public CategoryListHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        this.iconView = find(R.id.item_category_list_iv);
        this.nameView = find(R.id.item_category_list_tv);
    }

    @Override
    protected void onBindItem() {
        bindName();
        bindIcon();
    }

    @Override
    protected void onRefreshView() {
        bindName();
    }

    /**
     * Runs the recycle hook, then drops the view references. After this the holder must not be
     * bound again, because bindName would dereference null.
     */
    @Override
    protected void onDestroy() {
        onRecycleItem();
        this.iconView = null;
        this.nameView = null;
    }

    @Override
    protected void onRecycleItem() {

    }

    private void bindName() {
        CategoryCard data = getItem().getData();
        this.nameView.setText(data.getName());

    }

    private void bindIcon() {
        CategoryCard cateItem = getItem().getData();
        // Negative ids hide the icon with INVISIBLE, which keeps its space so names stay aligned.
        // Any other id makes it visible again.
        if (cateItem.getId() < 0) {
            iconView.setVisibility(View.INVISIBLE);
            return;
        } else {
            iconView.setVisibility(View.VISIBLE);
        }
        // A positive local resource id wins over the remote image. For example, id 7 with a set
        // imgResId shows the drawable and skips the loader.
        if(cateItem.getImgResId()>0)
        {
            iconView.setImageResource(cateItem.getImgResId());
            return;
        }
        if (cateItem.getId() == 0) {
            if (cateItem.getImgResId() > 0) {
                iconView.setImageResource(cateItem.getImgResId());
            }
            return;
        }
        // Otherwise the icon is loaded from the card's generic image URL, with the card passed to
        // the loader along with the view.
        ImageLoaderUtil.displayHashedImage(cateItem.getGenericImageUrl(), cateItem, iconView);
    }

    @Override
    protected void onResetViews() {

    }
}
