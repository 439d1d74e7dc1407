/*
 * Renders a hobby tag card with a title, a description, up to three book covers with titles, and a
 * rounded background whose colors follow the tag type. renderAdv and releaseResources both rerun
 * refreshView. refreshView reads the tag from getAdvPos().getData() and the enabled flag from
 * getAdvPos().getState(). The enabled flag decides the text colors, whether the book row is
 * visible and which background is drawn.
 */
package app.ui.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import app.data.TagBook;
import app.bookmodel.BookSummary;
import app.api.ApiClient;
import commonutil.DensityUtil;
import commonutil.StringUtil;
import widget.RoundStateDrawable;

import java.util.List;

public class HobbyChoiceHolder extends AdvBaseViewHolder {


    public HobbyChoiceHolder(View itemView, Context context) {
        super(itemView, context);
    }

    /**
     * Text color for enabled cards; disabled cards use normalColor.
     */
    private final int selectedColor = 0xFF353C46;

    private final int normalColor = 0xFF919191;

    TextView titleView;

    TextView descView;

    LinearLayout booksLayout;

    @Override
    protected void initView(View itemView) {
        titleView = (TextView) findViewById(R.id.item_hobby_choice_title);
        descView = (TextView) findViewById(R.id.item_hobby_choice_desc);
        booksLayout = (LinearLayout) findViewById(R.id.item_hobby_choice_books);

    }

    @Override
    protected void renderAdv() {
        refreshView();
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {
        refreshView();
    }

    private void refreshView() {
        // showBooks becomes 1 only when the tag asks for books and has at least one. type defaults
        // to 2, so data that is not a TagBook still gets the type-2 background when the card is
        // enabled.
        int showBooks = 0;
        int type = 2;

        Object data = getAdvPos().getData();
        if (data instanceof TagBook) {
            TagBook tag = (TagBook) data;
            type = tag.getTagType();
            titleView.setText(tag.getTitle());
            descView.setText(tag.getDesc());
            List<BookSummary> books = tag.getBooks();
            if (tag.isShowBooks() && books != null && books.size() > 0) {
                showBooks = 1;
                int len = books.size();
                // The layout has only three book slots, so five books show just the first three.
                if (len > 3) {
                    len = 3;
                }
                LinearLayout itemBook = null;
                for (int i = 0; i < len; i++) {
                    itemBook = null;
                    if (i == 0) {
                        itemBook = (LinearLayout) booksLayout.findViewById(R.id.item_hobby_choice_book0);
                    }
                    if (i == 1) {
                        itemBook = (LinearLayout) booksLayout.findViewById(R.id.item_hobby_choice_book1);
                    }
                    if (i == 2) {
                        itemBook = (LinearLayout) booksLayout.findViewById(R.id.item_hobby_choice_book2);
                    }
                    // Slots beyond the list size are not touched. With two books, for example, the
                    // third slot keeps the cover and title from an earlier bind.
                    if (itemBook != null) {
                        BookSummary summary = books.get(i);
                        ImageView iv = (ImageView) itemBook.getChildAt(0);
                        TextView tv = (TextView) itemBook.getChildAt(1);
                        tv.setText(summary.getTitle());
                        loadCover(summary.getImg(), iv);
                    }
                }
            }
        }

        Object state = getAdvPos().getState();
        // Without a ToggleStateHolder state, the colors, the book row's visibility and the
        // background are left as they were.
        if (state instanceof ToggleStateHolder) {
            ToggleStateHolder holder = (ToggleStateHolder) state;
            if (holder.getEnabled()) {
                descView.setTextColor(selectedColor);
                titleView.setTextColor(selectedColor);
                if (showBooks == 1) {
                    booksLayout.setVisibility(View.VISIBLE);
                } else {
                    booksLayout.setVisibility(View.GONE);
                }
                // A new background drawable is built on every refresh, from the tag type found
                // above.
                getView().setBackgroundDrawable(createBackground(type));
            } else {
                descView.setTextColor(normalColor);
                titleView.setTextColor(normalColor);
                booksLayout.setVisibility(View.GONE);
                // -1 matches no case in createBackground, so disabled cards get the grey default
                // outline.
                getView().setBackgroundDrawable(createBackground(-1));
            }
        }
    }

    private void loadCover(String url, ImageView iv) {
        // An empty URL and a loader exception both fall back to the default cover.
        if (StringUtil.isEmpty(url)) {
            iv.setImageResource(R.drawable.ic_book_default);
            return;
        }
        try {
            // The loader gets the URL converted by ApiClient.toGoodBooksUrl, with the raw URL as
            // its second argument.
            ImageLoaderUtil.displayDefaultImage(ApiClient.toGoodBooksUrl(url), url,
                    iv, R.drawable.ic_book_default);
        } catch (Exception e) {
            iv.setImageResource(R.drawable.ic_book_default);
        }
    }


    private Drawable createBackground(int type) {
        RoundStateDrawable stateListDrawable = null;
        // Sizes are converted from dp to pixels for the screen density. The border is 1.3dp wide
        // for the colored types and 0.7dp for the default.
        int cornerSize = DensityUtil.dip2px(getContext(), 14);
        int centerSize = DensityUtil.dip2px(getContext(), 7);
        int focusBodySize = DensityUtil.dip2px(getContext(), 1.3f);
        int lineBodySize = DensityUtil.dip2px(getContext(), 0.7f);
        // Types 1, 2 and 22 get their own colored fill and border. Any other value, including -1
        // for disabled cards, takes the grey default.
        switch (type) {
            default: {
                stateListDrawable = new RoundStateDrawable(0x66B2B2B2,
                        0x00FFFFFF, cornerSize, centerSize, lineBodySize, 0xFFE3E3E3);
                break;
            }
            case 1: {
                stateListDrawable = new RoundStateDrawable(0x7F93C0FF,
                        0x00FFFFFF, cornerSize, centerSize, focusBodySize, 0xFF93C0FF);
                break;
            }
            case 2: {
                stateListDrawable = new RoundStateDrawable(0x7FFF87BA,
                        0x00FFFFFF, cornerSize, centerSize, focusBodySize, 0xFFFF87BA);
                break;
            }
            case 22: {
                stateListDrawable = new RoundStateDrawable(0x7F00D37D,
                        0x00FFFFFF, cornerSize, centerSize, focusBodySize, 0xFF00D37D);
                break;
            }
        }
        // The color state list maps only the focused state, to opaque white.
        int[][] stateArry = new int[1][];
        int[] pre = new int[1];
        stateArry[0] = new int[]{android.R.attr.state_focused};
        pre[0] = 0xFFffffff;
        ColorStateList colorStateList = new ColorStateList(stateArry, pre);
        stateListDrawable.setColorStateList(colorStateList);
        return stateListDrawable;
    }

    @Override
    protected void onDestroy() {

    }
}
