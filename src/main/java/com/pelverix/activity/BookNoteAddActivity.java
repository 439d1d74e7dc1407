/*
 * Edits the remark of a BookNote that createIntent places in the intent, showing the note's
 * original text above an input field. onCreate dereferences both the note and its original text,
 * so neither may be null. Complete writes the remark, the timestamps and the state through
 * PageInfoPositionRecordDao, then finishes with RESULT_OK and the note under "data". Back finishes
 * with no result.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ViewSizeListener;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.BookNote;

import roboguice.inject.InjectView;

/**
 * 添加书笔记Activity
 */
public class BookNoteAddActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_book_add_note_back_iv)
    RelativeLayout backView;

    @InjectView(R.id.act_book_add_note_complete_tv)
    TextView completeView;

    @InjectView(R.id.act_book_add_note_original_tv)
    TextView originalText;

    @InjectView(R.id.act_book_add_note_mark_tv)
    EditText markEdit;

    @InjectView(R.id.act_book_add_note_night_view)
    TextView nightView;

    public static Intent createIntent(Context context, BookNote note) {
        Intent intent = new Intent(context, BookNoteAddActivity.class);
        SupperActivity.putSerializableData(intent, note);
        return intent;
    }

    @Inject
    PageInfoPositionRecordDao noteDao;

    BookNote note = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        note = (BookNote) getSerializableData();
        completeView.setOnClickListener(this);
        backView.setOnClickListener(this);
        String miscTip = note.getOriginalText();
        // Each "##p#" marker becomes a newline for display.
        miscTip = miscTip.replace("##p#", "\n");
        originalText.setText(miscTip);
        String markText = note.getRemarksText();
        // Only a non-blank remark is prefilled, with the cursor placed at its end.
        if (markText != null && markText.trim().length() > 0) {
            markEdit.setText(markText);
            markEdit.setSelection(markText.length());
        }
        String themeName = ThemeManager.getInstance().getThemeName();
        // The overlay is shown only when the theme name is exactly "night".
        if (themeName.equals("night"))
            nightView.setVisibility(View.VISIBLE);

        // stretch the remark input down to 40dp above the bottom of the screen
        calcViewSize(markEdit, new ViewSizeListener() {
            @Override
            public void onViewSizeConfirmed(View view, int w, int h) {
                int[] screenPosition = new int[2];
                markEdit.getLocationOnScreen(screenPosition);
                int y = screenPosition[1];
                // Clamps a negative screen offset so the height is never larger than the screen
                // minus the bottom margin.
                if (y < 0) {
                    y = 0;
                }
                int bottomH = DensityUtil.dip2px(view.getContext(),40.0F);
                int screenH = SupperApplication.getScreenHeight();
                // Example: a screen height of 1920, y of 300 and 40dp at density 3 (120px) give h
                // = 1920 - 300 - 120 = 1500.
                h = screenH - y - bottomH;
                ViewGroup.LayoutParams lp = markEdit.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                } else {
                    lp.height = h;
                }
                markEdit.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == completeView) {
            saveNote(v);
        } else if (v == backView) {
            finish();
        }
    }

    private void saveNote(View view) {
        String data = markEdit.getText().toString();
        // An empty remark shows a toast and leaves the note unsaved.
        if (StringUtil.isEmpty(data)) {
            ToastUtil.show(this, "请输入备注!");
            return;
        }
        long now = System.currentTimeMillis();

        note.setRemarksText(data);
        note.setActionType(1);
        // An existing record gets opState 1; a new one gets its creation time set to now.
        if (this.noteDao.checkExists(note)) {
            note.setOpState(1);
        } else {
            note.setCreateTime(now);//创建时间和修改时间相同
        }
        // Covers an existing note that was stored without a creation time.
        if (note.getCreateTime() <= 0) {
            note.setCreateTime(now);
        }
        note.setLastModifyTime(now);
        // The result carries the saved note under "data" for the caller.
        this.noteDao.saveOrUpdate(note);

        Intent intent = new Intent();
        intent.putExtra("data", note);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected boolean isStatusBarPadded() {
        return false;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_note_add;
    }
}
