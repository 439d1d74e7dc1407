/*
 * Renders one BookNote: its quoted text with "##p#" markers turned into line breaks, a remark line
 * only for action type 1, and its creation time. A tap on the share area sets the note's clickType
 * to 1 and forwards the tap to the slot's onItemClick. clickType is stored on the note, so once it
 * is set it stays for later clicks. Render and reset both run bindNote.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookNote;
import com.yc.mxxs.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteDetailHolder extends AdvBaseView implements View.OnClickListener {

    TextView contentView, noteView, dateView;

    RelativeLayout shareLayout;

    public NoteDetailHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void renderAdv() {
        bindNote();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void initView(View rootView) {
        contentView = (TextView) findViewById(R.id.item_user_notes_detail_list_content);
        noteView = (TextView) findViewById(R.id.item_user_notes_detail_list_note);
        dateView = (TextView) findViewById(R.id.item_user_notes_detail_list_date);
        shareLayout = (RelativeLayout) findViewById(R.id.item_user_notes_detail_list_share);
        shareLayout.setOnClickListener(this);
    }

    private void bindNote() {
        BookNote bookNote = (BookNote) getAdvPos().getData();
        // Action type 1 shows the remark as "注:\t" followed by the remark text; any other type
        // hides the line.
        if (bookNote.getActionType() == 1) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(String.format("注:\t%s", bookNote.getRemarksText()));
        } else {
            noteView.setVisibility(View.GONE);
        }
        // For example, "a##p#b" is shown as "a", then b on the next line.
        contentView.setText(bookNote.getOriginalText().replace("##p#", "\n"));
        // createTime is read as epoch milliseconds by the Date constructor and shown in the
        // default time zone, such as "yyyy-MM-dd HH:mm".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(bookNote.getCreateTime());
        dateView.setText(sdf.format(date));
    }

    @Override
    public void onClick(View v) {
        // The same BookNote object that bindNote read is changed here, so the click type persists
        // on the data.
        BookNote bookNote = (BookNote) getAdvPos().getData();

        if (v == shareLayout) {
            bookNote.setClickType(1);
        }

        // A note whose clickType is still 0 swallows the click without telling the slot.
        if (bookNote.getClickType() == 0)
            return;
        getAdvPos().onItemClick(getView(), position);
    }

    @Override
    protected void resetAdv() {
        bindNote();
    }
}
