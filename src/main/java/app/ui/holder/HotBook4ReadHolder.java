/*
 * Draws a book row with cover, title, author, description, first tag and category, plus a read
 * button. A click on that button first offers the book to the wrapper's action listener; if the
 * listener does not consume it, the book opens in the reader when canReading is true and on the
 * details screen otherwise. findViews must run before refresh or bindData, which read the Book
 * from getData and write into the found views.
 */
package app.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.model.Book;
import com.pelverix.model.ListItemModel;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;

public class HotBook4ReadHolder extends BaseItemHolder<Book> implements
        View.OnClickListener
{

    ImageView coverView;
    TextView titleView, authorView, descView,tagView;
    TextView readButton,categoryView;
    
    /**
     * Starts true; when false, refresh hides categoryView whatever the book holds.
     */
    boolean showCategory=true;

    @Override
    public void findViews(View rootView)
    {
        coverView = (ImageView) rootView.findViewById(R.id.item_hot_4_iv);
        titleView = (TextView) rootView.findViewById(R.id.item_hot_4_title);
        authorView = (TextView) rootView.findViewById(R.id.item_hot_4_author);
        descView = (TextView) rootView.findViewById(R.id.item_hot_4_desc);
        tagView = (TextView) rootView.findViewById(R.id.item_book_list_tag_first);
        categoryView = (TextView) rootView.findViewById(R.id.item_book_list_category_name);
        readButton = (TextView) rootView
                .findViewById(R.id.item_cell_common_to_read_tv);

        // Layouts without the read button skip the listener. Visibility is only ever set to
        // VISIBLE here, so outside MainActivity the button keeps whatever visibility the layout
        // gives it.
        if (readButton != null)
        {
            readButton.setOnClickListener(this);
            Activity currentActivity = findActivity(readButton);
            if (currentActivity instanceof MainActivity)
            {
                readButton.setVisibility(View.VISIBLE);
            }
        }

    }

    // Walks up the context wrappers to the hosting activity, or null if there is none.
    public static Activity findActivity(View mtheview)
    {

        Context ctx = mtheview.getContext();

        // Stops at the first Activity; a context that is not a ContextWrapper ends the walk with
        // null.
        while (ctx instanceof ContextWrapper)
        {

            if (ctx instanceof Activity)
            {

                return (Activity) ctx;

            }

            ctx = ((ContextWrapper) ctx).getBaseContext();

        }

        return null;

    }

    @Override
    public void onClick(View v)
    {
        if (readButton == v)
        {
            Book book = getData();
            if (book == null)
            {
                return;
            }

            // wrapper comes from setWrapper. The listener receives the stat, the book, the
            // position and this holder, and returning true skips the default navigation.
            ListItemModel.ItemActionListener ccb = wrapper.getCcb();
            boolean consumed = false;

            if (ccb != null)
            {
                // A listener exception is printed and consumed stays false, so the default
                // navigation still runs.
                try
                {
                    consumed = ccb.onReadBtnClick(wrapper.getStat(), book,
                            getPosition(), this);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (!consumed)
            {
                // Readable books open in the reader by id; otherwise the details screen gets the
                // id, the title and this class's simple name as the source.
                if(book.canReading()){
                    readButton.getContext().startActivity(
                            BookReadingActivityNew.createIntentByBookId(
                                    readButton.getContext(), book.getBookID()));
                }else{
                    readButton.getContext()
                            .startActivity(
                                    BookDetailsActivity.createIntent(
                                            readButton.getContext(),
                                            book.getBookID(),
                                            book.getBookTitle(),
                                            HotBook4ReadHolder.class
                                                    .getSimpleName()));
                }
            }

        }
    }

    @Override
    public void refresh()
    {
        Book book = getData();

        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // Prefer the intro and fall back to the first piece of splitBookDesc. If both are empty,
        // descView is cleared.
        String intro=book.getBookIntre();
        if(StringUtil.isNotEmpty(intro)){
            descView.setText(intro);
        }else{
            String[] descs = book.splitBookDesc();
            if (descs != null && descs.length > 0) {
                descView.setText(descs[0]);
            } else {
                descView.setText("");
            }
        }


        String firstTag = book.getFirstTagFromTags();
        if (StringUtil.isNotEmpty(firstTag)) {
            tagView.setText(firstTag);
            // Visibility changes only when needed; an empty tag hides the view with GONE, which
            // also removes its space from the layout.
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
    public void bindData()
    {
        Book book = getData();

        // The default cover is set first so an earlier cover never lingers, and it stays when the
        // book has no cover URL.
        coverView.setImageResource(R.drawable.ic_book_default);
        if (book.getBookCoverURL() != null
                && book.getBookCoverURL().trim().length() != 0)
        {
            // A failing getGenericBookCoverURL is printed, and url stays null but is still passed
            // to displayBookCover along with the book.
            String url = null;
            try
            {
                url = book.getGenericBookCoverURL();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            ImageLoaderUtil.displayBookCover(url, book, coverView);
        }
    }

}
