/*
 * Recycler version of the cover-and-text book row, with no read button. bindViews caches the
 * views, and bindData runs fillText and then loadCover. Both are public and read the Book again
 * through getItemData, so calling either one redraws from the current adapter item.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;

public class HotBook6RecyclerHolder extends BaseRecyclerHolder<Book> {
    ImageView coverView;
    TextView titleView, authorView, descView, tagView;
    TextView categoryView;

    /**
     * Starts true; when false, fillText hides categoryView whatever the book holds.
     */
    boolean showCategory = true;

    public HotBook6RecyclerHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View view) {
        findViews2(view);
    }

    @Override
    protected void bindData() {
        fillText();
        loadCover();
    }

    private void findViews2(View rootView) {
        coverView = rootView.findViewById(R.id.item_hot_6_iv);
        titleView = rootView.findViewById(R.id.item_hot_6_title);
        authorView = rootView.findViewById(R.id.item_hot_6_author);
        descView = rootView.findViewById(R.id.item_hot_6_desc);
        tagView = rootView.findViewById(R.id.item_book_list_tag_first);
        categoryView = rootView.findViewById(R.id.item_book_list_category_name);
    }

    public void fillText() {
        Book book = getItemData();

        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // If splitBookDesc yields nothing, descView is cleared.
        String[] descs = book.splitBookDesc();
        if (descs != null && descs.length > 0) {
            descView.setText(descs[0]);
        } else {
            descView.setText("");
        }
        String firstTag = book.getFirstTagFromTags();
        // Visibility changes only when needed; an empty tag hides the view with GONE, which also
        // removes its space from the layout.
        if (StringUtil.isNotEmpty(firstTag)) {
            tagView.setText(firstTag);
            if (tagView.getVisibility() != View.VISIBLE) {
                tagView.setVisibility(View.VISIBLE);
            }
        } else {
            tagView.setVisibility(View.GONE);
        }

        if (showCategory) {
            String categoryText = book.getCategoryName();
            if (StringUtil.isNotEmpty(categoryText)) {
                categoryView.setText(categoryText);
                if (categoryView.getVisibility() != View.VISIBLE) {
                    categoryView.setVisibility(View.VISIBLE);
                }
            } else {
                categoryView.setVisibility(View.GONE);
            }
        } else {
            categoryView.setVisibility(View.GONE);
        }
    }

    public void loadCover() {
        Book book = getItemData();

        // The default cover is set first so an earlier cover never lingers, and it stays when the
        // book has no cover URL.
        coverView.setImageResource(R.drawable.ic_book_default);
        if (book.getBookCoverURL() != null && book.getBookCoverURL().trim().length() != 0) {
            // A failing getGenericBookCoverURL is printed, and url stays null but is still passed
            // to displayBookCover along with the book.
            String url = null;
            try {
                url = book.getGenericBookCoverURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageLoaderUtil.displayBookCover(url, book, coverView);
        }
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void onRelease() {

    }
}
