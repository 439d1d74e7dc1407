/*
 * Renders a reading note: chapter title, the original text, a relative creation time, an optional
 * remark and a divider. renderAdv reads the BookNote from the adapter position, resetAdv simply
 * renders again, and releaseResources drops four view references, so renderAdv must not run after
 * a release.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.core.ThemeManager;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookNote;
import com.pelverix.util.TimeUtil;
import com.yc.mxxs.R;

public class NoteItemHolder extends AdvBaseView {

    TextView chapterTitleView;

    TextView originalTextView;

    TextView remarksView;

    TextView createTimeView;

    TextView remarksNightView;

    TextView dividerView;

    public NoteItemHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View root) {

        this.chapterTitleView = (TextView) findViewById(R.id.item_note_chapter_title);
        this.createTimeView=(TextView)findViewById(R.id.item_note_create_time);
        this.originalTextView = (TextView) findViewById(R.id.item_note_original_text);
        this.remarksView = (TextView) findViewById(R.id.item_note_remarks_text);
        this.remarksNightView=(TextView)findViewById(R.id.item_note_remarks_text_night);
        this.dividerView=(TextView)findViewById(R.id.item_note_divider);
    }

    @Override
    protected void renderAdv() {
        BookNote bookNote = (BookNote) (getAdvPos().getData());
        chapterTitleView.setText(bookNote.getChapterTitle());
        // Each ##p# marker in the stored text becomes a line break.
        originalTextView.setText(bookNote.getOriginalText().replace("##p#","\n"));
        long createTime= bookNote.getCreateTime();
        // A zero or negative time clears the time view.
        if (createTime>0)
        {
            createTimeView.setText(TimeUtil.formatRelativeTime(createTime));
        } else {
            createTimeView.setText("");
        }

        // The night remark view is hidden at the start of every render, so it shows only for a
        // remark note while the theme name is night.
        this.remarksNightView.setVisibility(View.GONE);
        // Action type 1 marks a note that carries a remark, shown after a fixed prefix; any other
        // type hides the remark view.
        if (bookNote.getActionType() == 1) {
            remarksView.setVisibility(View.VISIBLE);
            remarksView.setText(String.format("注:  %s", bookNote.getRemarksText()));
            if (ThemeManager.getInstance().getThemeName().equals("night")){
                this.remarksNightView.setVisibility(View.VISIBLE);
            }
        } else {
            remarksView.setVisibility(View.GONE);
        }

        // The divider is hidden or shown according to the note.
        if (!bookNote.isShowDivider())
        {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void releaseResources() {
        this.chapterTitleView = null;
        this.originalTextView = null;
        this.remarksView = null;
        this.createTimeView=null;
    }
}
