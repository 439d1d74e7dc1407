/*
 * Recycler version of the three-book row: it binds up to three books to a cover, a title and two
 * text lines each. onBindData stores the list and clears the cover listeners. When the wrapper has
 * a stat, it then attaches click listeners that report to the wrapper's callback. refreshViews
 * sets the titles and text rows before loading the covers. The click source type is read from
 * AppPreferences.getHobbyLastSendTagId at each bind. A missing wrapper is tolerated: clicks are
 * simply not wired and the text rows are shown.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.SendStat;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class HotBookRowHolder extends BaseRecyclerHolder<List<Book>> {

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

    @Override
    protected void findViews(View itemView) {
        // View lookup goes through bindViews, which is public and can be called again to look up
        // the fields anew.
        bindViews(itemView);
    }

    @Override
    protected void refreshViews() {
        // Titles and text rows are set before the covers start loading.
        bindTitles();
        bindCovers();
    }

    @Override
    protected void onPause() {

    }

    @Override
    protected void onResume() {

    }

    public HotBookRowHolder(View itemView, Context context) {
        super(itemView, context);
    }

    public void bindViews(View itemView) {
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

    @Override
    public void onBindData(List<Book> dataList) {
        // Calls the base first so that getItemData below returns the new list.
        super.onBindData(dataList);
        ListItemModel listItem=getWrapper();
        SendStat stat = null;
        if(listItem!=null){
            stat=listItem.getStat();
        }

        List<Book> list = getItemData();
        ImageView[] coverArry = new ImageView[]{cover1,cover2,cover3};
        // Read at each bind, so a change to the stored tag id affects listeners created from then
        // on, not ones already attached.
        int sourceType= AppPreferences.getHobbyLastSendTagId();
        // Without a stat no click listeners are attached, and any listener set by an earlier bind
        // is cleared.
        for (ImageView cover : coverArry) {
            cover.setOnClickListener(null);
        }
        // A non-null stat can only come from a non-null listItem, which listItem.getCcb below
        // relies on.
        if (list != null && list.size() > 0&&stat!=null) {
            for (int i = 0; i < 3 && i < list.size(); i++) {
                coverArry[i].setOnClickListener(new BookClickListener(stat,list.get(i),sourceType,listItem.getCcb(),getPosition()));
            }
        }

    }


    private void bindTitles() {
        List<Book> list = getItemData();
        TextView[] titleArry = new TextView[]{title1,title2,title3};
        TextView[] tiRow1Arry = new TextView[]{rowTextA,rowTextB,rowTextC};
        TextView[] tiRow2Arry = new TextView[]{rowText1,rowText2,rowText3};
        ListItemModel listItem=getWrapper();
        // hidden stays false when there is no wrapper, so the text rows are shown.
        boolean hidden=false;
        if(listItem!=null){
            // Only the exact string "0" hides the rows.
            hidden="0".equals(listItem.get("KEY_SHOW_OR_HIDDEN_DISCOUNT_BOOK"));
        }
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
                    // The strikethrough changes only when row 1 has text; an empty row 1 is hidden
                    // and keeps its paint flags.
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
     * Null or empty text hides the row.
     */
    private void setRowText(TextView textView,String word){
        if(StringUtil.isNotEmpty(word)){
            textView.setText(word);
            textView.setVisibility(View.VISIBLE);
        }else {
            textView.setVisibility(View.GONE);
        }
    }

    private void bindCovers() {
        List<Book> list = getItemData();
        ImageView[] coverArry = new ImageView[]{cover1,cover2,cover3};
        if (list != null && list.size() > 0) {
            for (int i = 0; i < 3 && i < list.size(); i++) {
                Book book = list.get(i);
                // Reset to the default before each load, so a recycled cover does not keep an
                // earlier book's image when the new book has no URL.
                coverArry[i].setImageResource(R.drawable.ic_book_default);
                // A URL of only spaces counts as missing, the same as null.
                if(book.getBookCoverURL()==null||book.getBookCoverURL().trim().length()==0) continue;
                String coverUrl = null;
                // If getGenericBookCoverURL throws, coverUrl stays null and is still passed on to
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
         * Held weakly, so the listener does not keep the wrapper's callback alive; once it is
         * collected, clicks do nothing.
         */
        WeakReference<ListItemModel.ItemActionListener> callbackRef;

        /**
         * Adapter position captured from getPosition when the listener was created.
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
            // Callback exceptions are printed and swallowed, so they do not escape the click
            // handler.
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
