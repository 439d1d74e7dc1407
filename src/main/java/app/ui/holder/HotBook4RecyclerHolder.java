/*
 * Recycler version of the book row with cover, text, tag, category and read button. bindViews
 * looks up the views and wires the button; bindData fills the text and then loads the cover, and
 * both read the Book again from the current adapter item through getItemData. A read-button click
 * offers the book to the wrapper's action listener first, and if the listener does not consume it,
 * opens the reader for readable books or the details screen otherwise.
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

public class HotBook4RecyclerHolder extends BaseRecyclerHolder<Book> implements
        View.OnClickListener
{

    ImageView coverView;
    TextView titleView, authorView, descView, tagView;
    TextView readButton, categoryView;

    /**
     * Starts true; when false, fillText hides categoryView whatever the book holds.
     */
    boolean showCategory = true;

    public HotBook4RecyclerHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View view)
    {
        findViews2(view);
    }

    @Override
    protected void bindData()
    {
        fillText();
        loadCover();
    }

    private void findViews2(View rootView)
    {
        coverView = rootView.findViewById(R.id.item_hot_4_iv);
        titleView = rootView.findViewById(R.id.item_hot_4_title);
        authorView = rootView.findViewById(R.id.item_hot_4_author);
        descView = rootView.findViewById(R.id.item_hot_4_desc);
        tagView = rootView
                .findViewById(R.id.item_book_list_tag_first);
        categoryView = rootView
                .findViewById(R.id.item_book_list_category_name);
        readButton = rootView
                .findViewById(R.id.item_cell_common_to_read_tv);

        // Layouts without the read button skip the listener. Visibility is only ever set to
        // VISIBLE here, so outside MainActivity the button keeps its layout visibility.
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
            // getItemData gives null both when the item holds no ListItemModel and when the
            // model's data is null, and either case ends the click here.
            Book book = getItemData();
            if (book == null)
            {
                return;
            }

            // Fetched again at click time. It is non-null here, because getItemData only returns a
            // book through this same wrapper.
            ListItemModel wrapper = getWrapper();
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
                if (book.canReading())
                {
                    readButton.getContext().startActivity(
                            BookReadingActivityNew.createIntentByBookId(readButton.getContext(), book.getBookID()));
                }
                else
                {
                    readButton.getContext()
                            .startActivity(
                                    BookDetailsActivity.createIntent(readButton.getContext(), book.getBookID(),
                                            book.getBookTitle(),
                                            HotBook4RecyclerHolder.class
                                                    .getSimpleName()));
                }
            }

        }
    }


    private void fillText()
    {
        Book book = getItemData();

        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // Prefer the intro and fall back to the first piece of splitBookDesc. If both are empty,
        // descView is cleared.
        String intro = book.getBookIntre();
        if (StringUtil.isNotEmpty(intro))
        {
            descView.setText(intro);
        } else
        {
            String[] descs = book.splitBookDesc();
            if (descs != null && descs.length > 0)
            {
                descView.setText(descs[0]);
            } else
            {
                descView.setText("");
            }
        }

        String firstTag = book.getFirstTagFromTags();
        if (StringUtil.isNotEmpty(firstTag))
        {
            tagView.setText(firstTag);
            // Visibility changes only when needed; an empty tag hides the view with GONE, which
            // also removes its space from the layout.
            if (tagView.getVisibility() != View.VISIBLE)
            {
                tagView.setVisibility(View.VISIBLE);
            }
        } else
        {
            tagView.setVisibility(View.GONE);
        }

        if (showCategory)
        {
            String categoryText = book.getCategoryName();
            if (StringUtil.isNotEmpty(categoryText))
            {
                categoryView.setText(categoryText);
                if (categoryView.getVisibility() != View.VISIBLE)
                {
                    categoryView.setVisibility(View.VISIBLE);
                }
            } else
            {
                categoryView.setVisibility(View.GONE);
            }
        } else
        {
            categoryView.setVisibility(View.GONE);
        }
    }

    private void loadCover()
    {
        Book book = getItemData();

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

    @Override
    protected void onRecycle()
    {

    }

    @Override
    protected void onRelease()
    {

    }
}
