/*
 * Shows a featured BookClubComment in an AdvBaseView slot: initView finds the three text views,
 * renderAdv fills them from the slot's data, and resetAdv repaints by rendering again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookClubComment;
import com.yc.mxxs.R;

import commonutil.StringUtil;

/**
 * A featured comment: the book's title, the comment and its reply count.
 */
public class BookCommentBannerViewHolder extends AdvBaseView {

    private TextView titleView, contentView, replyView;

    public BookCommentBannerViewHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        titleView = findViewById(R.id.item_book_comment_boutique_title);
        contentView = findViewById(R.id.item_book_comment_boutique_content);
        replyView = findViewById(R.id.item_book_comment_boutique_reply);
    }

    @Override
    protected void renderAdv() {
        // Other or null data leaves the views untouched, so they keep whatever the last matching
        // item set.
        if (!(getAdvPos().getData() instanceof BookClubComment)) {
            return;
        }
        BookClubComment comment = (BookClubComment) getAdvPos().getData();
        // A comment without a book shows an empty title instead of throwing; a book shows its
        // title inside 《》 marks.
        titleView.setText(comment.getBook() == null ? "" : "《" + comment.getBook().getTitle() + "》");
        contentView.setText(StringUtil.decode(comment.getContent()));
        // The count is followed directly by 回复 with no space, for example 3 gives 3回复.
        replyView.setText(comment.getReply() + "回复");
    }

    @Override
    protected void onRecycle() {
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {
    }
}
