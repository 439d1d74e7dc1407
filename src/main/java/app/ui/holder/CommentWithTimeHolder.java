/*
 * Renders a comment card in the same way as CommentHolder2 and adds a time line. The time text
 * comes from formatDisplayTime, which cuts a slice out of the stored date string and prefixes it
 * with the word for today when the date falls on the current day. A null CommentItem returns
 * before any view is touched.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.CommentItem;
import commonutil.DateUtil2;
import commonutil.StringUtil;
import com.yc.mxxs.R;

public class CommentWithTimeHolder extends AdvBaseView {

    private TextView contentView;

    private TextView typeView;

    private TextView praiseView;
    private TextView replyView;
    private LinearLayout replyLayout;

    //时间
    private TextView timeView;

    public CommentWithTimeHolder(View itemView, Context context) {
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
        //时间
        this.timeView = (TextView) findViewById(R.id.item_ph_comment_list_time);

    }

    @Override
    protected void renderAdv() {
        CommentItem commentItem = (CommentItem) (getAdvPos().getData());
        if (null == commentItem)
            return;
        bindCommentWithTime(commentItem);

    }

    private void bindCommentWithTime(CommentItem commentItem) {
        // The time is set before any type handling, so every non-null comment gets its time line,
        // including unknown types.
        timeView.setText(formatDisplayTime(commentItem.getDate()));
        int commentType = commentItem.getCommentType();//评论类型0:书，1:书评，2：帖，3：帖评论，4：章节，5：章节评论

        // Only types 0, 2 and 4 write like and reply counts; other types leave these views
        // unchanged.
        if (commentType == 0 || commentType == 2 || commentType == 4) {
            String praiseText = "点赞 " + commentItem.getRank();
            String replyText = "回复 " + commentItem.getReply();
            this.praiseView.setText(praiseText);
            this.replyView.setText(replyText);
        }

        String sourceText = "";
        // Types outside 0 to 5 keep the empty source line.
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
        this.contentView.setText(String.format("“%s”", commentItem.getContent()));
        this.typeView.setText(sourceText);

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }


    /**
     * Null or empty input gives an empty string. The slice starts two characters before the last
     * dash and ends before the last colon, so a string shaped like yyyy-MM-dd HH:mm:ss yields
     * MM-dd HH:mm. When the parsed date and the current time format to the same day, the slice
     * gets the today prefix and two spaces.
     */
    private String formatDisplayTime(String time) {
        if (StringUtil.isEmpty(time))
            return "";
        String tempTime = "";
        try {
            tempTime = time.substring(time.lastIndexOf("-") - 2, time.lastIndexOf(":"));
            String commentDate = DateUtil2.formatDate(DateUtil2.getMillonsByDateStr(time));
            String today = DateUtil2.formatDate(System.currentTimeMillis());
            if (commentDate.equals(today)) {
                return "今天" + "  " + tempTime;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempTime;
    }
}
