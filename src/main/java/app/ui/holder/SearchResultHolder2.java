/*
 * Shows up to three books from a TagResult row under a header naming the category or tag, and
 * handles taps on the see-all link and on each book's cover or title. A TagResult with no cats is
 * treated as a category and one with cats as a tag; that choice picks the header word, the detail
 * screen, the source code 84 or 85 and the tracked event names. renderAdv binds titles and covers,
 * while resetAdv rebinds only the titles. Clicks open a screen first and then, inside
 * BookSearchActivity, log a tracking event and report an analytics event.
 */
package app.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import app.stats.StatUploader;
import app.stats.TimedCode;
import analytics.ActionType;
import analytics.PageName;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.activity.ClassifyDetailsActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Category;
import com.pelverix.model.TagResult;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.base2.AdvBaseView;
import com.yc.mxxs.R;
import commonutil.StringUtil;

import java.util.List;
import java.util.Map;

public class SearchResultHolder2 extends AdvBaseView implements View.OnClickListener {

    private TextView headerView;

    private TextView lookAllView;

    ImageView coverImage1;

    ImageView coverImage2;

    ImageView coverImage3;

    TextView titleView1;

    TextView titleView2;

    TextView titleView3;

    public SearchResultHolder2(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        headerView = (TextView) findViewById(R.id.item_book_search_ct_title);
        lookAllView = (TextView) findViewById(R.id.item_book_search_ct_look_all);
        // Every cover and title below shares this holder as click listener; onClick tells them
        // apart by comparing view references.
        lookAllView.setOnClickListener(this);

        coverImage1 = (ImageView) convertView.findViewById(R.id.item_hot_0_iv_1);
        coverImage1.setOnClickListener(this);
        coverImage2 = (ImageView) convertView.findViewById(R.id.item_hot_0_iv_2);
        coverImage2.setOnClickListener(this);
        coverImage3 = (ImageView) convertView.findViewById(R.id.item_hot_0_iv_3);
        coverImage3.setOnClickListener(this);
        titleView1 = (TextView) convertView.findViewById(R.id.item_hot_0_title_1);
        titleView1.setOnClickListener(this);
        titleView2 = (TextView) convertView.findViewById(R.id.item_hot_0_title_2);
        titleView2.setOnClickListener(this);
        titleView3 = (TextView) convertView.findViewById(R.id.item_hot_0_title_3);
        titleView3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing unless the row's data is a TagResult.
        if(getAdvPos().getData() instanceof TagResult){
            TagResult tagResult=(TagResult)getAdvPos().getData();
            if(v==lookAllView){
                if (tagResult.getCats() == null) {
                    // A Category carrying just the TagResult's id and name is built to open the
                    // category details screen, tagged with source code 84.
                    Category classifyPageData = new Category();
                    classifyPageData.setId(tagResult.getId());
                    classifyPageData.setName(tagResult.getName());
                    Intent intent = ClassifyDetailsActivity.createIntent(getContext(), classifyPageData);
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("84", classifyPageData.getName()), intent);
                    getContext().startActivity(intent);
                }else{
                    // The tag path passes the cats list and the id instead, with source code 85.
                    Intent intent = ClassifyDetailsActivity.createIntent(getContext(), tagResult.getCats(),tagResult.getId());
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("85", tagResult.getName()), intent);
                    getContext().startActivity(intent);
                }
                if (getContext() instanceof BookSearchActivity) {
                    BookSearchActivity bookSearchActivity = (BookSearchActivity) getContext();
                    Map<String, String> paramsMap = bookSearchActivity.getKeywordParams();
                    // The default event name is the category one and is replaced only on the tag
                    // branch; the reported value is the name plus "_更多".
                    String eventName = "Search_Result_Type_Click";
                    if (tagResult.getCats() == null) {
                        // The tracked event carries the whole TagResult as its parameters rather
                        // than a book's params map.
                        StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "分类_全部_button", tagResult, paramsMap));
                    } else {
                        StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "标签_全部_button", tagResult, paramsMap));
                        eventName = "Search_Result_Label_Click";
                    }
                    DroidUtil.reportEventWithKeyValue(eventName, tagResult.getName() + "_更多");
                }
            }else {
                // map the clicked cover or title to its book index
                int index = -1;
                if (v == coverImage1 || v == titleView1) {
                    index = 0;
                } else if (v == coverImage2 || v == titleView2) {
                    index = 1;
                } else if (v == coverImage3 || v == titleView3) {
                    index = 2;
                }
                List<BookSummary> bookSummaryList = tagResult.getBooks();
                // A book slot is opened only if the list reaches that index; e.g. with two books,
                // a tap on the third cover does nothing.
                if (bookSummaryList != null && bookSummaryList.size() != 0 && (bookSummaryList.size() - 1 >= index)) {
                    BookSummary bookSummary = bookSummaryList.get(index);
                    // The details screen receives the host context's class name as its source,
                    // unlike the related-books grid, which passes its own holder name.
                    Intent intent = BookDetailsActivity.createIntent(getContext(), bookSummary.getId(), bookSummary.getTitle(), getContext().getClass().getSimpleName());
                    SupperActivity.attachPageFrom(tagResult.getCats() == null ? TimedCode.createTitleMap("84", tagResult.getName())
                            : TimedCode.createTitleMap("85", tagResult.getName()), intent);
                    getContext().startActivity(intent);
                    if (getContext() instanceof BookSearchActivity) {
                        BookSearchActivity bookSearchActivity = (BookSearchActivity) getContext();
                        Map<String, String> paramsMap = bookSearchActivity.getKeywordParams();
                        String eventName = "Search_Result_Type_Click";
                        if (tagResult.getCats() == null) {
                            StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "分类_item", bookSummary.buildParamsMap(), paramsMap));
                        } else {
                            StatUploader.addToDB(bookSearchActivity.buildTrackEvent(ActionType.click, PageName.shou_suo_jie_guo.name(), "标签_item", bookSummary.buildParamsMap(), paramsMap));
                            eventName = "Search_Result_Label_Click";
                        }
                        // The reported value joins the tag or category name and the book title
                        // with an underscore.
                        DroidUtil.reportEventWithKeyValue(eventName, tagResult.getName() + "_" + bookSummary.getTitle());
                    }
                }
            }
        }
    }

    @Override
    protected void renderAdv() {
        bindTitles();
        bindCovers();
    }

    private void bindTitles(){
        if(getAdvPos().getData() instanceof TagResult){
            TagResult tagResult=(TagResult)getAdvPos().getData();
            // No cats means a category; the flag chooses which word goes into the header.
            boolean classify=tagResult.getCats()==null?true:false;
            String typeName=classify?"分类":"标签";
            // The format fills in the name and then the type word in order; the digits in %1s and
            // %2s are minimum widths.
            headerView.setText(String.format("根据“%1s”%2s推荐",tagResult.getName(),typeName));
            List<BookSummary> bookSummaryList=tagResult.getBooks();
            // Index i of this array is the title for book i, matching the cover array in
            // bindCovers.
            TextView[] texts = {titleView1, titleView2, titleView3};
            if (bookSummaryList != null && bookSummaryList.size() > 0) {
                int bindSize = 3;
                // Writes at most min(3, list size) slots.
                for (int i = 0; i < bindSize && i < bookSummaryList.size(); i++) {
                    BookSummary bookSummary = bookSummaryList.get(i);
                    TextView textView = texts[i];
                    textView.setText(bookSummary.getTitle());
                }
            }
            // Slots past the list size are emptied, so a reused row shows no book of an earlier result.
            for (int i = bookSummaryList == null ? 0 : Math.min(3, bookSummaryList.size()); i < 3; i++) {
                texts[i].setText("");
            }
        }
    }

    private void bindCovers(){
        if(getAdvPos().getData() instanceof TagResult){
            TagResult tagResult=(TagResult)getAdvPos().getData();
            List<BookSummary> bookSummaryList=tagResult.getBooks();
            ImageView[] imageViews = {coverImage1, coverImage2, coverImage3};
            if (bookSummaryList != null && bookSummaryList.size() > 0) {
                int bindSize = 3;
                for (int i = 0; i < bindSize && i < bookSummaryList.size(); i++) {
                    BookSummary bookSummary = bookSummaryList.get(i);
                    ImageView imageView = imageViews[i];
                    // The placeholder is set before the URL checks, so a book with an empty cover
                    // keeps the default image.
                    imageView.setImageResource(R.drawable.ic_book_default);
                    String cover = bookSummary.getImg();
                    if (StringUtil.isEmpty(cover)) {
                        continue;
                    }
                    try {
                        // A failed URL conversion is printed and turned into a null cover, which
                        // is still passed to the loader along with the book.
                        cover = ApiClient.toGoodBooksUrl(cover);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cover = null;
                    }
                    ImageLoaderUtil.displayBookSummaryImage(cover, bookSummary, imageViews[i]);
                }
            }
            // Unused slots are cleared to no image rather than the placeholder; a null list clears
            // all three.
            for (int i = bookSummaryList == null ? 0 : Math.min(3, bookSummaryList.size()); i < 3; i++) {
                imageViews[i].setImageDrawable(null);
            }
        }
    }

    @Override
    protected void resetAdv() {
        // Only titles are refreshed on reset; covers keep what the last full render loaded.
        bindTitles();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }
}
