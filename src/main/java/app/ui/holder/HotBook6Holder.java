/*
 * Draws a book row with cover, title, author, first description piece, first tag and category,
 * with no click handling. findViews caches the views, refresh writes the text parts and bindData
 * sets the cover, and each of the last two reads the Book from getData.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;

public class HotBook6Holder extends BaseItemHolder<Book> {
    ImageView coverView;
    TextView titleView, authorView, descView, tagView;
    TextView categoryView;

    /**
     * Starts true; when false, refresh hides categoryView whatever the book holds.
     */
    boolean showCategory=true;

    @Override
    public void findViews(View rootView) {
        coverView = (ImageView) rootView.findViewById(R.id.item_hot_6_iv);
        titleView = (TextView) rootView.findViewById(R.id.item_hot_6_title);
        authorView = (TextView) rootView.findViewById(R.id.item_hot_6_author);
        descView = (TextView) rootView.findViewById(R.id.item_hot_6_desc);
        tagView = (TextView) rootView.findViewById(R.id.item_book_list_tag_first);
        categoryView = (TextView) rootView.findViewById(R.id.item_book_list_category_name);
    }

    @Override
    public void refresh() {
        Book book = getData();

        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // Only the first piece is shown. If there are no pieces, descView is cleared.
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

        if(showCategory){
            String categoryText=book.getCategoryName();
            if(StringUtil.isNotEmpty(categoryText)){
                categoryView.setText(categoryText);
                if (categoryView.getVisibility() != View.VISIBLE) {
                    categoryView.setVisibility(View.VISIBLE);
                }
            }else {
                categoryView.setVisibility(View.GONE);
            }
        }else{
            categoryView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindData() {
        Book book = getData();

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
}
