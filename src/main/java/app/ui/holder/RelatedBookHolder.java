/*
 * Shows a related book's cover and title in a list row. Binding sets the title and loads the cover
 * at a size taken from the screen width. Refreshing only sets the title, so the cover loads once
 * for each bind. The cover width is cached in a static field that all instances share.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import commonutil.BitmapUtils;
import commonutil.DensityUtil;

/**
 * 关联书籍查看holder
 */
public class RelatedBookHolder extends AdapterViewHolder<Book, Void>
{
    protected static final String TAG = RelatedBookHolder.class.getSimpleName();

    ImageView                     coverView;
    TextView                      titleView;
    /**
     * Computed on the first cover load as a fifth of the display width, then reused by every
     * instance; 0 means it has not been computed yet.
     */
    private static int            cachedWidth = 0;

    public RelatedBookHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View view)
    {
        coverView = (ImageView) find(R.id.item_book_related_iv);
        titleView = (TextView) find(R.id.item_book_related_title);
    }

    @Override
    protected void onBindItem()
    {
        titleView.setText((getItem().getData()).getBookTitle());
        loadCover();
    }

    @Override
    protected void onRefreshView()
    {
        titleView.setText(getItem().getData().getBookTitle());
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onDestroy()
    {
        onRecycleItem();
        coverView = null;
    }

    private void loadCover()
    {
        if (cachedWidth == 0)
        {
            int screenWidth = DensityUtil.getDisplay(getMyContext()).getWidth();
            cachedWidth = screenWidth / 5;
        }
        // The height keeps a 1.3 ratio to the width. A 1080 px screen gives width 216 and height
        // round(280.8) = 281.
        int cachedHeight = Math.round(1.3f * cachedWidth);
        BitmapUtils.setLayoutParamsByPX(coverView, cachedWidth, cachedHeight);

        Book book = getItem().getData();
        String coverUrl = null;
        // An exception while building the URL is printed and treated the same as having no cover.
        try
        {
            coverUrl = book.getGenericBookCoverURL();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A null or blank URL skips loading and leaves whatever image the view already shows; the
        // size has still been applied.
        if (coverUrl == null || coverUrl.trim().length() == 0)
            return;
        ImageLoaderUtil.displayBookCover(coverUrl, book, coverView);
    }

    @Override
    protected void onResetViews()
    {
        
    }

}
