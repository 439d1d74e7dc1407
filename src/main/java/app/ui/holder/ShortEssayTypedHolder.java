/*
 * Renders an Essay held in a ListItemWrapper as a title, source, read count and up to three
 * covers, declaring GenericHolder's type as Essay but still reading the article in renderView
 * through getArticle. bindItem is not overridden, so the typed hook receives the Essay and does
 * nothing. Covers are loaded first and the unused ones emptied afterwards.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.ListItemWrapper;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import essay.Essay;

public class ShortEssayTypedHolder extends GenericHolder<Essay> {

    ImageView cover1;
    ImageView cover2;
    ImageView cover3;

    TextView titleView;
    TextView sourceView;
    TextView readCountView;

    public ShortEssayTypedHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        cover1 = (ImageView) convertView.findViewById(R.id.item_short_essay_list_iv1);
        cover2 = (ImageView) convertView.findViewById(R.id.item_short_essay_list_iv2);
        cover3 = (ImageView) convertView.findViewById(R.id.item_short_essay_list_iv3);
        titleView = (TextView) convertView.findViewById(R.id.item_short_essay_list_title);
        sourceView = (TextView) convertView.findViewById(R.id.item_short_essay_list_source);
        readCountView = (TextView) convertView.findViewById(R.id.item_short_essay_list_reader_count);
    }

    @Override
    protected void resetView() {

    }


    @Override
    protected void renderView() {
        Essay article = getArticle();
        if (article == null) {
            return;
        }
        // A read article's title uses col_8b8b8b and an unread one item_list_title, so a reused
        // view never keeps the previous color.
        if (article.getHasRead()) {
            titleView.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.col_8b8b8b));
        } else {
            titleView.setTextColor(getContext().getApplicationContext().getResources().getColor(R.color.item_list_title));
        }
        titleView.setText(article.getTitle());
        sourceView.setText(article.getSource());
        // The count is joined with a fixed suffix, so 12 shows as "12人阅读".
        readCountView.setText(article.getReadCounts() + "人阅读");
        ImageView[] imageViews = new ImageView[3];
        imageViews[0] = cover1;
        imageViews[1] = cover2;
        imageViews[2] = cover3;
        // At most three covers are filled. Extra images are ignored, and covers beyond the image
        // count are cleared.
        if (article.getImages() != null && article.getImages().size() > 0) {
            // Images 0 to 2 go to covers 0 to 2, and loading stops at the smaller of 3 and the
            // list size.
            for (int i = 0; i < 3 && i < article.getImages().size(); i++) {
                ImageLoaderUtil.displayImageWithDefault((String) article.getImages().get(i), imageViews[i]);
            }
        }
        // shownCount is how many covers got an image: 2 images give 2, so only the third cover is
        // emptied; 5 give 3, so none is; a null list gives 0 and all three are emptied.
        int shownCount = article.getImages() == null ? 0 : Math.min(3, article.getImages().size());
        for (int i = shownCount; i < 3; i++) {
            imageViews[i].setImageDrawable(null);
        }
    }


    /**
     * Returns null when no item or no item data is bound, or when the wrapper holds null;
     * otherwise the data must be a ListItemWrapper holding an Essay, or the casts throw
     * ClassCastException.
     */
    Essay getArticle() {
        if (getItem() == null) {
            return null;
        }
        if (getItem().getData() == null) {
            return null;
        }
        return (Essay) ((ListItemWrapper) getItem().getData()).getData();
    }

    @Override
    protected void recycleView() {

    }

}
