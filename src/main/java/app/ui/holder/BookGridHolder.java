/*
 * Shows up to four books of one list item as cover images with titles beneath them, and turns a
 * click on a cover into a callback. bindViews looks up the four cover views and the four title
 * views. setData stores the list and attaches one BookClickListener to each filled slot. refresh
 * redraws titles and covers, while refreshTitles redraws only the titles. Each listener passes its
 * book, the holder position, the kind given to the constructor and the wrapper's stat to the
 * wrapper's action callback.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.SendStat;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class BookGridHolder extends BaseRecyclerHolder<List<Book>> {

    /**
     * Passed unchanged to every BookClickListener built in setData.
     */
    private int kind;
    private int slot;
    ImageView coverImage1;

    TextView titleText1;

    ImageView coverImage2;

    TextView titleText2;

    ImageView coverImage3;

    TextView titleText3;

    ImageView coverImage4;

    TextView titleText4;

    public BookGridHolder(View itemView, Context context, int kind, int slot) {
        super(itemView, context);
        this.kind = kind;
        this.slot = slot;
    }

    @Override
    protected void bindViews(View rootView) {
        this.coverImage1 = (ImageView) rootView.findViewById(R.id.item_hot_22_iv_1);
        this.coverImage2 = (ImageView) rootView.findViewById(R.id.item_hot_22_iv_2);
        this.coverImage3 = (ImageView) rootView.findViewById(R.id.item_hot_22_iv_3);
        this.coverImage4 = (ImageView) rootView.findViewById(R.id.item_hot_22_iv_4);

        this.titleText1 = (TextView) rootView.findViewById(R.id.item_hot_22_title_1);
        this.titleText2 = (TextView) rootView.findViewById(R.id.item_hot_22_title_2);
        this.titleText3 = (TextView) rootView.findViewById(R.id.item_hot_22_title_3);
        this.titleText4 = (TextView) rootView.findViewById(R.id.item_hot_22_title_4);
    }

    @Override
    protected void refresh() {
        fillTitles();
        fillCovers();
    }


    @Override
    protected void refreshTitles() {
        fillTitles();
    }


    @Override
    public void setData(List<Book> bookList) {
        super.setData(bookList);
        // The stat is null when no wrapper is set, and each click callback carries it along.
        SendStat stat = getWrapper() != null ? getWrapper().getStat() : null;
        List<Book> books = getItemData();
        ImageView[] covers = new ImageView[]{coverImage1, coverImage2, coverImage3, coverImage4};
        // With fewer than four books, the slots past the list size are cleared. Empty or null
        // lists change nothing.
        if (books != null && books.size() > 0) {
            for (int i = 0; i < 4; i++) {
                if (i < books.size()) {
                    final Book book = books.get(i);
                    // Each listener keeps the book, kind, callback and position as they are at
                    // this moment, so a rebound holder gets new values only through another
                    // setData call.
                    covers[i].setOnClickListener(new BookClickListener(stat, book, this.kind, getWrapper().getCcb(), getPosition()));
                } else {
                    covers[i].setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Writes the titles into the four slots. With two books, slots three and four get an empty
     * string. A null or empty list leaves the titles the views already show.
     */
    private void fillTitles() {
        List<Book> bookList = getItemData();
        TextView[] titles = new TextView[]{titleText1, titleText2, titleText3, titleText4};
        if (bookList != null && bookList.size() > 0) {
            for (int i = 0; i < 4; i++) {
                if (i < bookList.size()) {
                    Book book = bookList.get(i);
                    TextView titleText = titles[i];
                    titleText.setText(book.getBookTitle());
                } else {
                    titles[i].setText("");
                }
            }
        }
    }

    /**
     * Covers follow the same slot rules as titles. Filled slots first show the default cover,
     * slots past the list lose their drawable, and a null or empty list leaves all four untouched.
     */
    private void fillCovers() {
        List<Book> bookList = getItemData();
        ImageView[] covers = new ImageView[]{coverImage1, coverImage2, coverImage3, coverImage4};
        if (bookList != null && bookList.size() > 0) {
            for (int i = 0; i < 4; i++) {
                if (i < bookList.size()) {
                    Book book = bookList.get(i);
                    covers[i].setImageResource(R.drawable.ic_book_default);
                    String coverUrl = book.getBookCoverURL();
                    // A missing or blank cover URL ends this slot here, so it keeps the default
                    // image set just above.
                    if (coverUrl == null || coverUrl.trim().length() == 0) {
                        continue;
                    }
                    String genericCoverUrl = null;
                    // If reading the generic URL fails, the error is printed and the loader is
                    // still called, with a null URL.
                    try {
                        genericCoverUrl = book.getGenericBookCoverURL();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ImageLoaderUtil.displayBookCover(genericCoverUrl, book, covers[i]);
                } else {
                    covers[i].setImageDrawable(null);
                }
            }
        }
    }

    @Override
    protected void onDetach() {

    }

    public static class BookClickListener implements View.OnClickListener {

        private Book book;

        private SendStat stat;
        /**
         * The callback is held weakly, so the listener does not keep it alive; once it has been
         * collected, clicks do nothing.
         */
        WeakReference<ListItemModel.ItemActionListener> callbackRef;
        private final int kind;
        int position;

        public BookClickListener(SendStat stat, Book book, final int kind, ListItemModel.ItemActionListener callback, int position) {
            this.stat = stat;
            this.book = book;
            this.kind = kind;
            callbackRef = new WeakReference<ListItemModel.ItemActionListener>(callback);
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (callbackRef.get() != null) {
                try {
                    // Errors thrown by the callback are printed and go no further than this
                    // handler.
                    this.callbackRef.get().callback(book, this.position, this.kind, this.stat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
