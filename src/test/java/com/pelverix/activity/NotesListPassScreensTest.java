package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 我的笔记 after a note's life in the reader; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListPassScreensTest extends ScreenServer {

    @Before
    public void noNotesOnThePhone() throws Exception {
        new NotesUploadsPassScreensTest().noNotesOnThePhone();
    }

    /** 我的笔记 opened, once it has synced and counted the notes: what it shows. */
    private static String myNotes(BookReadingActivityNew from) throws Exception {
        UserNotesListActivity mine = Robolectric.buildActivity(UserNotesListActivity.class,
                UserNotesListActivity.createIntent(from)).setup().get();
        View screen = mine.getWindow().getDecorView();
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("条笔记|")));
        MainScreensTest.idle(1000);
        return shownTexts(screen);
    }

    /**
     * A note of an online book, uploaded by 我的笔记, then swiped aside and deleted in the reader's
     * 目录 → 笔记: 我的笔记 no longer lists the book.
     */
    @Test
    public void aNoteDeletedInTheReadersNotesAfterItsUploadLeavesMyNotes() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        BookReadingActivityNew first = NotesUploadsPassScreensTest.aNoteWritten("不回头的航程");
        assertTrue(myNotes(first).contains("共1条笔记|星河旅人|林远|1条笔记|"));

        View notes = ReaderSideScreensTest.tab(ReaderSideScreensTest.contents(ReaderSideScreensTest.reader()), 2);
        ReaderSideScreensTest.swipeAndDelete(notes);
        assertEquals("暂无笔记|阅读时,选中文字写下你的感悟吧|", shownTexts(notes));

        String shown = myNotes(first);
        assertTrue(shown, shown.contains("共0条笔记|"));
        assertFalse(shown, shown.contains("星河旅人"));
    }
}
