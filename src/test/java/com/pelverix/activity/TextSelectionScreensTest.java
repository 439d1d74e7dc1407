package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.pelverix.R;
import com.pelverix.core.PageContent;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.BookNote;
import com.pelverix.model.NoteRegion;
import com.pelverix.util.AppPreferences;

import app.reader.Showable;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Text selected on a reader page by a long press, with the native graphics so that paragraphs
 * wrap at the page's width: the character under the finger, the note saved from it and its
 * underline; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSelectionScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /** The x where the line's character at k is drawn, the gaps of a justified line counted. */
    private static float startOf(SimpleReaderView page, Showable line, int k) {
        return page.getCurPageInfo().getStartOffset()
                + page.getHelper().getTextPaint().measureText(line.getContent().substring(0, k)) + k * line.getAvgWordPadding();
    }

    /** The x of the middle of the line's character at k. */
    private static float middleOf(SimpleReaderView page, Showable line, int k) {
        return startOf(page, line, k) + page.getHelper().getTextPaint().measureText(line.getContent().substring(k, k + 1)) / 2;
    }

    /** A finger held on the page at x, y until the long press fires, then lifted: the popup's 笔记 tapped, the note it starts. */
    private static BookNote noteOfALongPress(BookReadingActivityNew reader, float x, float y) {
        View page = reader.findViewById(R.id.act_book_reading_layout);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_action_notes).performClick();
        return (BookNote) shadowOf(reader).getNextStartedActivityForResult().intent.getSerializableExtra("SER_DATA");
    }

    /**
     * A character selected by a long press on a justified line (its gaps widened to fill the
     * width) of a local EPUB, on a page that starts inside a paragraph, and saved as a note: when
     * the page is shown again its underline lies under that character and reaches neither
     * neighbour (it was drawn a gap to the right at its start and two at its end).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNotesUnderlineOnAJustifiedLineLiesUnderItsCharacter() throws Exception {
        BookReadingActivityNew reader = openImported(EpubReadingScreensTest.ferry("underline"));
        EpubReadingScreensTest.turn(reader, true);
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        Showable line = null;
        for (Showable s : page.getCurPageInfo().getSegments()) {
            if (line == null && s.getStartIndexOfShowable() > 0 && s.getAvgWordPadding() > 0 && s.getContent().length() > 2) {
                line = s;
            }
        }
        assertTrue(page(reader), line != null && page.getCurPageInfo().getSegments().get(0).getStartIndexOfShowable() > 0);
        float y = line.getRawStartY() + page.getCurPageInfo().getZoom() / 2;
        BookNote note = noteOfALongPress(reader, middleOf(page, line, 1), y);
        assertEquals(line.getContent().substring(1, 2), note.getSelectText());
        Intent started = BookNoteAddActivity.createIntent(reader, note);
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.act_book_add_note_mark_tv)).setText("雾");
        editor.findViewById(R.id.act_book_add_note_complete_tv).performClick();
        shadowOf(reader).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        String shown = page(reader);
        EpubReadingScreensTest.turn(reader, true);
        EpubReadingScreensTest.turn(reader, false);
        assertEquals(shown, page(reader));
        NoteRegion underline = page.getCurPageInfo().findNoteAt(middleOf(page, line, 1), y);
        assertFalse(underline.isNoteTag());
        float before = startOf(page, line, 0) + page.getHelper().getTextPaint().measureText(line.getContent().substring(0, 1));
        assertTrue(underline.getStartX() + " " + underline.getEndX(),
                underline.getStartX() >= before - 0.01f && underline.getEndX() <= startOf(page, line, 2) + 0.01f);
    }
}
