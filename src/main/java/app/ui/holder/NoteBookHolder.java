/*
 * Fills one row of a per-book notes list from a PageInfoSummary: title, author, a note count, a
 * cover and a divider. The divider's layout background is saved once at view setup, so it can be
 * put back after a row swapped it for plain white. A full bind draws the info and then the cover.
 * A refresh redraws only the info.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class NoteBookHolder extends AdapterViewHolder<PageInfoPositionRecordDao.PageInfoSummary, Void> implements View.OnClickListener {


    ImageView iconView;

    TextView titleView, authorView, countView, dividerView;

    /**
     * Holds the background the divider had at inflation; bindBookInfo puts it back whenever the
     * divider should show.
     */
    private Drawable dividerBackground;

    public NoteBookHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void onInitViews(View rootView) {
        this.iconView = find(R.id.item_user_notes_list_icon);
        this.titleView = find(R.id.item_user_notes_list_title);
        this.authorView = find(R.id.item_user_notes_list_author);
        this.countView = find(R.id.item_user_notes_list_num);
        this.dividerView = find(R.id.item_user_notes_list_divider);
        // This is captured before any binding changes the divider, so it is always the layout's
        // own background.
        this.dividerBackground = dividerView.getBackground();
    }

    @Override
    protected void onBindItem() {
        bindBookInfo();
        bindCover();
    }

    private void bindBookInfo() {
        PageInfoPositionRecordDao.PageInfoSummary pageInfoSummary = getItem().getData();
        if (pageInfoSummary == null)
            return;
        titleView.setText(pageInfoSummary.getBookTitle());
        authorView.setText(pageInfoSummary.getBookAuthor());
        // A count of 3, for example, reads "3条笔记".
        countView.setText(String.format("%d条笔记", pageInfoSummary.getNoteCount()));
        // A hidden divider is painted with a solid white ColorDrawable rather than made GONE. The
        // shown case must reapply the saved background, because a reused row keeps the white from
        // its last item.
        if (!pageInfoSummary.isShowDivider()) {
            dividerView.setBackgroundDrawable(new ColorDrawable(getMyContext().getResources().getColor(R.color.white)));
        } else {
            dividerView.setBackgroundDrawable(dividerBackground);
        }
    }

    private void bindCover() {
        PageInfoPositionRecordDao.PageInfoSummary pageInfoSummary = getItem().getData();
        if (pageInfoSummary == null)
            return;
        String url = pageInfoSummary.getGenericBookCoverURL();
        // An empty URL clears the icon and returns before the loader.
        if (StringUtil.isEmpty(url)) {
            iconView.setImageDrawable(null);
            return;
        }
        // The loader receives the summary itself together with the URL and the target icon view.
        ImageLoaderUtil.displayBookEntityImage(url, pageInfoSummary, iconView);
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindBookInfo();
    }


    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    public void onClick(View v) {

    }
}
