/*
 * Renders one comment card: the quoted comment text, a source line built from the comment type,
 * and like and reply counts. renderAdv reads the CommentItem from the adapter position and passes
 * it to bindComment; a null item returns early and leaves every view untouched. The remaining
 * lifecycle hooks are empty.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.CommentItem;
import com.yc.mxxs.R;

public class CommentHolder2 extends AdvBaseView {
    private TextView contentView;

    private TextView typeView;

    private TextView praiseView;
    private TextView replyView;
    private LinearLayout replyLayout;

    public CommentHolder2(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View root) {
        this.contentView = (TextView) findViewById(R.id.item_ph_comment_content);
        this.typeView = (TextView) findViewById(R.id.item_ph_comment_type_tv);
        this.praiseView = (TextView) findViewById(R.id.item_ph_comment_praise_tv);
        this.replyView = (TextView) findViewById(R.id.item_ph_comment_reply_tv);
        this.replyLayout = (LinearLayout) findViewById(R.id.item_ph_comment_reply_layout);

    }

    @Override
    protected void renderAdv() {
        CommentItem commentItem = (CommentItem) (getAdvPos().getData());
        if (null == commentItem)
            return;
        bindComment(commentItem);

    }

    private void bindComment(CommentItem commentItem) {
        int commentType = commentItem.getCommentType();//评论类型0:书，1:书评，2：帖，3：帖评论，4：章节，5：章节评论

        // Counts are written only for types 0, 2 and 4; for types 1, 3 and 5 the praise and reply
        // views keep whatever text they already held, such as values from a previously bound
        // comment.
        if (commentType == 0 || commentType == 2 || commentType == 4) {
            String praiseText = "点赞 " + commentItem.getRank();
            String replyText = "回复 " + commentItem.getReply();
            this.praiseView.setText(praiseText);
            this.replyView.setText(replyText);
        }

        // A type outside 0 to 5 matches no case and leaves the source line empty. Type 5, for
        // example, joins book name, chapter name and original comment, with a line break before
        // the original comment.
        String sourceText = "";
        switch (commentType) {
            case 0:
                sourceText = "《" + commentItem.getName() + "》";
                break;
            case 1:
                sourceText = "《" + commentItem.getName() + "》\n" + "  原评论:" + commentItem.getOriginalContent();
                break;
            case 2:
                sourceText = "  书荒互助";
                break;
            case 3:
                sourceText = "  书荒互助" + "\n" + "  原评论:" + commentItem.getOriginalContent();
                break;
            case 4:
                sourceText = "《" + commentItem.getName() + "》" + " " + commentItem.getChapterName();
                break;
            case 5:
                sourceText = "《" + commentItem.getName() + "》" + " " + commentItem.getChapterName() + "\n" + "  原评论:" + commentItem.getOriginalContent();
                break;
        }
        // The content is wrapped in curly quotes; a null content prints as the word null inside
        // them.
        this.contentView.setText(String.format("“%s”", commentItem.getContent()));
        this.typeView.setText(sourceText);

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }
}
