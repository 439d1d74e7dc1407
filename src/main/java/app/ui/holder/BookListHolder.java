/*
 * Binds a BookSummary to a book list row: title, author, description, tag chips or tag and
 * category, a cover, an edit checkbox and a flag image. renderAdv binds the text and then loads
 * the cover, while resetAdv rebinds the text only. The position's extra object picks the mode. A
 * TitleItem switches to up to three chips, each coloured by whether its tag appears in the title's
 * comma-separated set. A ToggleState drives the checkbox and the flag image, and checkbox changes
 * are written back into it and reported through the position. The read button opens either the
 * reader or the detail page.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.DensityUtil;
import commonutil.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListHolder extends AdvBaseView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    ImageView coverView;
    private ImageView dbFlagView;
    TextView titleView, authorView, descView, tagView, categoryView, flagView, categoryOrderView;

    private CheckBox checkBox;
    private boolean showCategory = true;

    TextView readButton;
    private boolean checkMode = false;

    /**
     * Only loadCover reads this flag, so a change shows on the next render and not on resetAdv.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
    }

    public BookListHolder(View itemView, Context context) {
        super(itemView, context);
    }


    @Override
    protected void initView(View itemView) {
        coverView = (ImageView) findViewById(R.id.item_book_list_iv);
        flagView = (TextView) findViewById(R.id.item_book_list_iv_flag);
        titleView = (TextView) findViewById(R.id.item_book_list_title);
        authorView = (TextView) findViewById(R.id.item_book_list_author);
        descView = (TextView) findViewById(R.id.item_book_list_desc);
        tagView = (TextView) findViewById(R.id.item_book_list_tag_first);
        categoryView = (TextView) findViewById(R.id.item_book_list_category_name);
        categoryOrderView=(TextView) findViewById(R.id.item_book_list_category_order);

        checkBox = (CheckBox) findViewById(R.id.item_book_list_cb);
        // Registered once here. Later setChecked calls in bindBookInfo fire this listener whenever
        // they change the state.
        checkBox.setOnCheckedChangeListener(this);
        dbFlagView= (ImageView) findViewById(R.id.item_book_list_db_iv_flag);
        // The rating bar is hidden once at creation, and nothing in this holder shows it again.
        findViewById(R.id.item_book_list_rating_bar).setVisibility(View.GONE);
        readButton = (TextView) findViewById(R.id.item_cell_common_to_read_tv);
        // The read button is optional in the inflated layout. When findViewById returns null, no
        // click handling is set up for it.
        if(readButton!=null) this.readButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Online books open straight into the reader; any other book, audio books and comics too,
        // opens its detail page.
        if(v==this.readButton){
            Object obj = this.getAdvPos().getData();
            if (obj instanceof BookSummary) {
                BookSummary bookSummary = (BookSummary) obj;
                if(bookSummary.toBook().canReading()){
                    this.readButton.getContext().startActivity(BookReadingActivityNew.createIntentByBookId(this.readButton.getContext(),bookSummary.getId()));
                }else{
                    // tag comes from the base class and is passed through to the detail page
                    // unchanged.
                    this.readButton.getContext().startActivity(BookDetailsActivity.createIntent(this.readButton.getContext(),bookSummary.getId(),bookSummary.getTitle(),tag));
                }
            }
        }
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

    private void bindBookInfo() {
        // Text views are written only when the data is a BookSummary. The checkbox and flag
        // handling further down runs for any data unless the TitleItem branch returns first.
        Object data = this.getAdvPos().getData();
        if (data instanceof BookSummary) {
            BookSummary bookSummary = (BookSummary) data;
            titleView.setText(bookSummary.getTitle());

            String authorStr = "";
            // A null or blank author becomes an empty string, so the view is always overwritten
            // and the previous row's author does not linger.
            if (bookSummary.getAuthor() != null && bookSummary.getAuthor().trim().length() > 0) {
                authorStr += bookSummary.getAuthor();
            }
            this.authorView.setText(authorStr, TextView.BufferType.EDITABLE);
            this.descView.setText(bookSummary.getDesc());
            List<String> tags = bookSummary.getTags();

            // A TitleItem extra switches to the chip layout. The return also skips the checkbox
            // and flag resets below, so those two views keep the visibility they had before.
            if(this.getAdvPos().getExtra() instanceof TitleItem)
            {
               bindTags(tags);
                return;
            }

            String mainTag = "";
            // Only the first tag is shown. A null or empty list, or an empty first tag, hides the
            // tag view.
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

            // With showCategory set, the first category fills categoryView the same way the first
            // tag fills tagView. A missing or empty one hides the view.
            if (showCategory) {
                List<String> categories = bookSummary.getCategories();
                String mainCategory = "";
                if (categories != null && categories.size() > 0) {
                    mainCategory = categories.get(0);
                }

                if(StringUtil.isNotEmpty(mainCategory)) {
                    this.categoryView.setText(mainCategory);
                    if (this.categoryView.getVisibility() != View.VISIBLE) {
                        this.categoryView.setVisibility(View.VISIBLE);
                    }
                }else{
                    this.categoryView.setVisibility(View.GONE);
                }
            } else {
                this.categoryView.setVisibility(View.GONE);
            }


        }

        // Both views start hidden on every bind, and only the ToggleState branch below can show
        // one of them.
        checkBox.setVisibility(View.GONE);
        this.dbFlagView.setVisibility(View.GONE);

        Object extra=getAdvPos().getExtra();
        if(extra==null) return;

        if(extra instanceof ToggleState)
        {
            ToggleState editState= (ToggleState)extra;
            // Edit mode takes precedence: the checkbox shows the stored selection and the flag
            // stays hidden even when getExpanded is true. setChecked fires onCheckedChanged only
            // if the state differs, and that handler writes the same value back and reports it
            // through the position.
            if (editState.getEditable()) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(editState.getVisible());
                return;
            }

            if(editState.getExpanded()) {
                this.dbFlagView.setVisibility(View.VISIBLE);
            }
        }

    }

    // Shows up to three tags; tags listed in the title are highlighted, the others are grey.
    private void bindTags(List<String> tags) {
        // The unchecked cast holds because bindBookInfo calls this only after an instanceof
        // TitleItem test.
        TitleItem titleItem=(TitleItem)getAdvPos().getExtra();
        String title=titleItem.getTitle();
        Map<String,String> tagSets=parseTagSet(title);
        // A null set from an empty title is replaced by an empty map, so every chip is then drawn
        // grey.
        if (tagSets == null) tagSets = new HashMap<>();
        if (tags == null || tags.size() == 0) {
            tagView.setVisibility(View.GONE);
            categoryView.setVisibility(View.GONE);
            categoryOrderView.setVisibility(View.GONE);
            return;
        }
        // At most three tags are drawn, into tagView, categoryView and categoryOrderView in that
        // order. For example, five tags show the first three, and two tags fill two views and hide
        // the third.
        int size = Math.min(tags.size(), 3);
        // Opaque orange marks a tag that is in the title's set, and opaque light grey marks one
        // that is not.
        int tagColor = 0xFFFF8835;
        if (size == 1) {
            tagView.setVisibility(View.VISIBLE);
            categoryView.setVisibility(View.GONE);
            categoryOrderView.setVisibility(View.GONE);
            tagView.setText(tags.get(0));
            if(!tagSets.containsKey(tags.get(0)))
            {
                tagColor=0xffbdbdbd;
            }
            tagView.setTextColor(tagColor);
            tagView.setBackgroundDrawable(createTagBackground(tagColor));
        } else if (size == 2) {

            tagView.setVisibility(View.VISIBLE);
            categoryView.setVisibility(View.VISIBLE);
            categoryOrderView.setVisibility(View.GONE);

            tagView.setText(tags.get(0));
            categoryView.setText(tags.get(1));

            if(!tagSets.containsKey(tags.get(0)))
            {
                tagColor=0xffbdbdbd;
            }

            tagView.setTextColor(tagColor);
            tagView.setBackgroundDrawable(createTagBackground(tagColor));

            // The colour is reset to orange before each later chip, because the previous chip may
            // have left it grey. Without the reset a chip would inherit the earlier result.
            tagColor = 0xFFFF8835;

            if(!tagSets.containsKey(tags.get(1)))
            {
                tagColor=0xffbdbdbd;
            }

            categoryView.setTextColor(tagColor);
            categoryView.setBackgroundDrawable(createTagBackground(tagColor));
        } else {
            tagView.setVisibility(View.VISIBLE);
            categoryView.setVisibility(View.VISIBLE);
            categoryOrderView.setVisibility(View.VISIBLE);

            tagView.setText(tags.get(0));
            categoryView.setText(tags.get(1));
            categoryOrderView.setText(tags.get(2));

            if(!tagSets.containsKey(tags.get(0)))
            {
                tagColor=0xffbdbdbd;
            }

            tagView.setTextColor(tagColor);
            tagView.setBackgroundDrawable(createTagBackground(tagColor));

            // Same reset before the third chip, so each chip's colour depends only on its own tag.
            tagColor = 0xFFFF8835;

            if(!tagSets.containsKey(tags.get(1)))
            {
                tagColor=0xffbdbdbd;
            }

            categoryView.setTextColor(tagColor);
            categoryView.setBackgroundDrawable(createTagBackground(tagColor));

            tagColor = 0xFFFF8835;

            if(!tagSets.containsKey(tags.get(2)))
            {
                tagColor=0xffbdbdbd;
            }

            categoryOrderView.setTextColor(tagColor);
            categoryOrderView.setBackgroundDrawable(createTagBackground(tagColor));
        }
    }

    /**
     * Builds a white chip background with a 2dp corner radius and a 1 pixel outline in the given
     * colour. A new drawable per call keeps the chips from sharing one instance and overwriting
     * each other's colour.
     */
    protected Drawable createTagBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(DensityUtil.dip2px(getContext(), 2));
        drawable.setStroke(1, color);
        drawable.setColor(0xFFFFFFFF);
        return drawable;
    }

    private int coverHeight = 0;

    private void loadCover() {
        Object data = this.getAdvPos().getData();
        if (data instanceof BookSummary) {
            BookSummary bookSummary = (BookSummary) data;
            if (this.coverHeight == 0) {
                this.coverHeight = DensityUtil.dip2px(getContext(), 80f);
            }

            if (bookSummary.getImg() != null && bookSummary.getImg().trim().length() != 0) {
                try {
                    String url = bookSummary.getImg();

                    // The image path is rewritten by ApiClient.toGoodBooksUrl before loading. An
                    // exception from the rewrite or from the loader call shows the default cover
                    // instead.
                    url = ApiClient.toGoodBooksUrl(url);

                    ImageLoaderUtil.displayBookSummaryImage(url, bookSummary, this.coverView);
                } catch (Exception ex) {
                    this.coverView.setImageResource(R.drawable.ic_book_default);
                }

                // The flag is shown only in check mode and only for books with an image path. In
                // the no-image branch its visibility is left as the previous bind set it.
                if(checkMode){
                    flagView.setVisibility(View.VISIBLE);
                }else{
                    flagView.setVisibility(View.INVISIBLE);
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



    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a ToggleState extra stores the selection. With any other extra the change is
        // neither stored nor reported. position is the row index held by the base class.
        Object obj=getAdvPos().getExtra();
        if(obj instanceof ToggleState)
        {
            ToggleState editState= (ToggleState)obj;
            editState.setVisible(isChecked);
            getAdvPos().onCheckChanged(buttonView, position);
        }
    }

    /**
     * Turns the title into a map used as a set, with every value empty. Empty input gives null.
     * Tokens are not trimmed, so "fantasy, urban" gives the keys "fantasy" and " urban", and a tag
     * "urban" would then not match. Empty tokens at the end are dropped by split.
     */
    public Map<String,String> parseTagSet(String tagSet)
    {
        if(StringUtil.isEmpty(tagSet)) return null;

        Map<String,String> tagSets=new HashMap<>();
        // Without a comma the whole string is a single tag, the same result split would give.
        if(!tagSet.contains(","))
        {
            tagSets.put(tagSet,"");
            return tagSets;
        }
        String[] tagSetArr=tagSet.split(",");
        for(int j=0;j<tagSetArr.length;j++)
        {
            tagSets.put(tagSetArr[j],"");
        }
        return tagSets;
    }

}
