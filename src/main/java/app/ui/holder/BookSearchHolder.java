/*
 * Binds a BookSummary to a search result row: title, author, description, first tag, first
 * category, word count and cover, plus an add-to-shelf button. renderAdv binds the text and then
 * loads the cover, while resetAdv rebinds the text only. A tap on the button is forwarded to the
 * position's listener together with this row's position. When the position carries a PageInfo
 * extra, the button is restyled as a rounded outlined button with new text, and commendView
 * follows PageInfo.getHasMore.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.DensityUtil;
import commonutil.StringUtil;

import java.util.List;

public class BookSearchHolder extends AdvBaseView implements View.OnClickListener {

    ImageView coverView,commendView;
    TextView titleView, authorView, descView;
    private TextView tagView, categoryView,wordsView,addShelfButton;



    public BookSearchHolder(View itemView, Context context) {
        super(itemView, context);
    }


    @Override
    protected void initView(View itemView) {
        coverView = (ImageView) findViewById(R.id.item_book_list_search_iv);
        titleView = (TextView) findViewById(R.id.item_book_list_search_title);
        authorView = (TextView) findViewById(R.id.item_book_list_search_author);
        descView = (TextView) findViewById(R.id.item_book_list_search_desc);
        tagView = (TextView) findViewById(R.id.item_book_list_search_tag_first);
        categoryView = (TextView) findViewById(R.id.item_book_list_search_category_name);
        wordsView = (TextView) findViewById(R.id.item_book_list_search_words);
        commendView=(ImageView)findViewById(R.id.item_book_list_search_commend_flag);
        addShelfButton = (TextView) findViewById(R.id.item_book_list_search_add_shelf);
        this.addShelfButton.setOnClickListener(this);
    }

    @Override
    protected void renderAdv() {

        bindBookInfo();
        loadCover();
    }

    @Override
    protected void resetAdv() {
        bindBookInfo();
    }

    @Override
    public void onClick(View v) {
        if(v==this.addShelfButton){
            // The holder does not act on the tap itself. The listener receives the position
            // object, the clicked view and the row index, and it decides what happens.
            getAdvPos().getListener().onItemAction(getAdvPos(), v, position);
        }
    }

    private void bindBookInfo() {
        Object data = this.getAdvPos().getData();
        if (data instanceof BookSummary) {
            BookSummary bookSummary = (BookSummary) data;
            titleView.setText(bookSummary.getTitle());

            String authorStr = "";
            // A null or blank author becomes an empty string, so the previous row's author is
            // always replaced.
            if (bookSummary.getAuthor() != null && bookSummary.getAuthor().trim().length() > 0) {
                authorStr += bookSummary.getAuthor();
            }
            this.authorView.setText(authorStr);
            this.descView.setText(bookSummary.getDesc());
            List<String> tags = bookSummary.getTags();


            String mainTag = "";
            // Only the first tag and the first category are shown. A null or empty list, or an
            // empty first entry, hides the matching view.
            if (tags != null && tags.size() > 0) mainTag = tags.get(0);

            if(StringUtil.isNotEmpty(mainTag)){
                this.tagView.setText(mainTag);
                if(this.tagView.getVisibility()!=View.VISIBLE)
                {
                    this.tagView.setVisibility(View.VISIBLE);
                }
            }else{
                this.tagView.setVisibility(View.GONE);
            }

            List<String> categories = bookSummary.getCategories();
            String mainCategory = "";
            if (categories != null && categories.size() > 0)
                mainCategory = categories.get(0);

            if(StringUtil.isNotEmpty(mainCategory)){
                this.categoryView.setText(mainCategory);
                if(this.categoryView.getVisibility()!=View.VISIBLE)
                {
                    this.categoryView.setVisibility(View.VISIBLE);
                }
            }else{
                this.categoryView.setVisibility(View.GONE);
            }

            // Word counts are shown in units of ten thousand using integer division. For example,
            // 125000 gives 12, and any count from 1 to 9999 gives 0. A count of zero hides the
            // view.
            if(bookSummary.getWords()!=0)
            {
                int n=bookSummary.getWords()/10000;
                this.wordsView.setText(String.format("%d万字",n));
                if(this.wordsView.getVisibility()!=View.VISIBLE)
                {
                    this.wordsView.setVisibility(View.VISIBLE);
                }
            }else{
                this.wordsView.setVisibility(View.GONE);
            }

        }
        // Without a PageInfo extra, the button and commendView keep the styling and visibility
        // from the layout or from the previous bind.
        if(!(this.getAdvPos().getExtra() instanceof PageInfo)) return;
        PageInfo pageInfo= (PageInfo) this.getAdvPos().getExtra();
        int buttonColor = getColorRes(R.color.col_529bff);
        // A fresh drawable is built on every bind, with a white fill, a 1 pixel outline in
        // col_529bff and a 15dp corner radius.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(this.getContext().getResources().getColor(R.color.white));
        drawable.setStroke(1, buttonColor);
        drawable.setCornerRadius(DensityUtil.dip2px(this.getContext(), 15f));
        addShelfButton.setText("阅读");
        addShelfButton.setTextColor(buttonColor);
        addShelfButton.setBackgroundDrawable(drawable);
        if(pageInfo.getHasMore())
        {
            commendView.setVisibility(View.VISIBLE);
        }else
        {
            commendView.setVisibility(View.GONE);
        }

    }

    private int coverHeight = 0;

    private void loadCover() {
        Object data = this.getAdvPos().getData();
        if (data instanceof BookSummary) {
            BookSummary bookSummary = (BookSummary) data;
            if (this.coverHeight == 0) {
                this.coverHeight = DensityUtil.dip2px(getContext(), 80f);
            }

            // A null or blank image path shows the default cover. Otherwise
            // ApiClient.toGoodBooksUrl rewrites the path, and an exception from that call or from
            // the loader also falls back to the default cover.
            if (bookSummary.getImg() != null && bookSummary.getImg().trim().length() != 0) {
                try {
                    String url = bookSummary.getImg();

                    url = ApiClient.toGoodBooksUrl(url);

                    ImageLoaderUtil.displayBookSummaryImage(url, bookSummary, this.coverView);
                } catch (Exception ex) {
                    this.coverView.setImageResource(R.drawable.ic_book_default);
                }
            } else {
                this.coverView.setImageResource(R.drawable.ic_book_default);
            }
        }
    }

    @Override
    protected void onRecycle() {

    }



    @Override
    protected void releaseResources() {

    }



    /**
     * Resolves a colour resource through the holder's context.
     */
    private int getColorRes(int colorId) {
        return getContext().getResources().getColor(colorId);
    }


}
