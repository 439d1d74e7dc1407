/*
 * Binds up to three books to a row where each book has a cover, a title and two text lines, and
 * routes cover clicks to the item model's action callback. setData goes through bindBooks, which
 * stores the list and attaches a BookClickListener to each shown cover. refresh fills the titles
 * and text rows, and bindData loads the covers. The wrapper given to setWrapper supplies the stat,
 * the callback and the flag that hides the text rows. refresh reads the wrapper without a null
 * check, so setWrapper must come before it.
 */
package app.ui.holder;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.SendStat;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class HotBookListHolder extends BaseItemHolder {

    ImageView cover1;

    TextView title1;
    TextView rowTextA;
    TextView rowText1;

    ImageView cover2;

    TextView title2;
    TextView rowTextB;
    TextView rowText2;

    ImageView cover3;

    TextView title3;
    TextView rowTextC;
    TextView rowText3;

    /**
     * Source type that is handed to each BookClickListener.
     */
    private int sourceType;

    private int pageType;

    @Override
    public void setData(Object data) {
        // Only the List type is checked at runtime. The element types are not checked here, so a
        // non-Book element fails later where it is read.
        bindBooks((List<Book>) data);
    }

    public HotBookListHolder(int sourceType, int pageType) {
        this.sourceType = sourceType;
        this.pageType = pageType;
    }

    @Override
    public void findViews(View itemView) {
        cover1 = (ImageView) itemView.findViewById(R.id.item_hot_0_iv_1);
        cover2 = (ImageView) itemView.findViewById(R.id.item_hot_0_iv_2);
        cover3 = (ImageView) itemView.findViewById(R.id.item_hot_0_iv_3);

        title1 = (TextView) itemView.findViewById(R.id.item_hot_0_title_1);
        title2 = (TextView) itemView.findViewById(R.id.item_hot_0_title_2);
        title3 = (TextView) itemView.findViewById(R.id.item_hot_0_title_3);

        rowTextA = (TextView) itemView.findViewById(R.id.item_hot_0_row_a);
        rowTextB = (TextView) itemView.findViewById(R.id.item_hot_0_row_b);
        rowTextC = (TextView) itemView.findViewById(R.id.item_hot_0_row_c);

        rowText1 = (TextView) itemView.findViewById(R.id.item_hot_0_row_1);
        rowText2 = (TextView) itemView.findViewById(R.id.item_hot_0_row_2);
        rowText3 = (TextView) itemView.findViewById(R.id.item_hot_0_row_3);
    }

    public void bindBooks(List<Book> dataList) {
        // Stores the list first so that getData below returns it.
        super.setData(dataList);
        SendStat stat = null;
        // stat stays null when no wrapper is set, but wrapper.getCcb below still needs a wrapper
        // whenever the list is non-empty.
        if(wrapper!=null){
            stat=wrapper.getStat();
        }
        List<Book> list = (List<Book>) getData();
        ImageView[] coverArry = new ImageView[]{cover1,cover2,cover3};
        if (list != null && list.size() > 0) {
            // At most three covers are wired; a two-book list, for example, wires only cover1 and
            // cover2.
            for (int i = 0; i < 3 && i < list.size(); i++) {
                coverArry[i].setOnClickListener(new BookClickListener(stat,list.get(i),sourceType,wrapper.getCcb(),getPosition()));
            }
        }

    }

    @Override
    public void setWrapper(ListItemModel wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void refresh() {
        List<Book> list = (List<Book>) getData();
        TextView[] titleArry = new TextView[]{title1,title2,title3};
        TextView[] tiRow1Arry = new TextView[]{rowTextA,rowTextB,rowTextC};
        TextView[] tiRow2Arry = new TextView[]{rowText1,rowText2,rowText3};
        // Only the exact string "0" hides the rows; a missing value or any other value shows them.
        boolean hidden="0".equals(wrapper.get("KEY_SHOW_OR_HIDDEN_DISCOUNT_BOOK"));
        if (list != null && list.size() > 0) {
            for (int i = 0; i < 3 && i < list.size(); i++) {
                Book book=list.get(i);
                titleArry[i].setText(book.getBookTitle());
                TextView row1View=tiRow1Arry[i];
                TextView row2View=tiRow2Arry[i];
                if(hidden){
                    row1View.setVisibility(View.GONE);
                    row2View.setVisibility(View.GONE);
                }else {
                    // Row 1 is shown only when it has text, and only then is its strikethrough
                    // flag set or cleared.
                    String row1Text= book.getTempRow1();
                    setRowText(row1View, book.getTempRow1());
                    if (StringUtil.isNotEmpty(row1Text)) {
                        if (book.getBookTag() == 6)// tag 6 clears the strikethrough, other tags always strike through
                            row1View.getPaint().setFlags(row1View.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                         else
                            row1View.getPaint().setFlags(row1View.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    setRowText(row2View, book.getTempRow2());
                }
            }
        }
    }

    /**
     * Null or empty text hides the row rather than leaving a blank line.
     */
    private void setRowText(TextView textView,String word){
        if(StringUtil.isNotEmpty(word)){
            textView.setText(word);
            textView.setVisibility(View.VISIBLE);
        }else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindData() {
        List<Book> list = (List<Book>) getData();
        ImageView[] coverArry = new ImageView[]{cover1,cover2,cover3};
        if (list != null && list.size() > 0) {
            for (int i = 0; i < 3 && i < list.size(); i++) {
                Book book = list.get(i);
                // Each cover is reset to the default image first, so a book without a cover URL
                // shows the default rather than an earlier image.
                coverArry[i].setImageResource(R.drawable.ic_book_default);
                // A URL that is null or only whitespace skips loading and keeps the default image.
                if(book.getBookCoverURL()==null||book.getBookCoverURL().trim().length()==0) continue;
                String coverUrl = null;
                // If getGenericBookCoverURL throws, coverUrl stays null and is still passed to
                // displayBookCover.
                try {
                    coverUrl = book.getGenericBookCoverURL();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ImageLoaderUtil.displayBookCover(coverUrl, book, coverArry[i]);
            }
        }
    }

    public static class BookClickListener implements View.OnClickListener {

        private SendStat stat;

        private Book book;

        private final int sourceType;

        /**
         * The callback is held weakly, so this listener does not keep it alive. Once the callback
         * is collected, clicks do nothing.
         */
        WeakReference<ListItemModel.ItemActionListener> callbackRef;

        /**
         * Position captured from getPosition when the listener was created.
         */
        int position;

        public BookClickListener(SendStat stat, Book book, int sourceType, ListItemModel.ItemActionListener callbackRef, int position) {
            this.stat = stat;
            this.book = book;
            this.sourceType = sourceType;
            this.callbackRef = new WeakReference<>(callbackRef);
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Exceptions thrown by the callback are printed and swallowed, so they do not
            // propagate out of the click.
            if (callbackRef.get() != null) {
                try {
                    callbackRef.get().callback(book, position, sourceType, stat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
