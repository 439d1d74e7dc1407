/*
 * Drives a member's reading notes from the reader to the notes screens. A note is written by
 * selecting a line and completing BookNoteAddActivity, opened from the intent the reader started
 * for a result. Opening 我的笔记 uploads the notes, which is observed as requests to
 * /GoodBooks/UpdateUserNoteProgress on the test backend. Wiping the local notes database then acts
 * as a fresh phone, and the book's notes screen must fetch the note back. aNoteWritten and
 * notesOfTheBook are also called from other test classes, and the @Before wipe is needed because
 * the notes database survives from one test to the next.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;
import com.pelverix.db.PageInfoPositionRecordDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import roboguice.RoboGuice;

/**
 * A member's reading notes as the user reaches them: written in the reader, listed under 我的笔记
 * by book, uploaded and seen again on a fresh phone, and sent by mail. The server is the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesUploadsScreensTest extends ScreenServer {

    /** The phone holds no note (the notes' database outlives a test). */
    @Before
    public void noNotesOnThePhone() throws Exception {
        // The DAO comes from the application's injector, so this is the store the app itself reads
        // and writes.
        PageInfoPositionRecordDao notes = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PageInfoPositionRecordDao.class);
        // Each stored record id is deleted one by one; if the store holds nothing, nothing
        // happens.
        for (String rid : notes.getAllRid().keySet()) {
            notes.deleteById(rid);
        }
    }

    /** A logged-in member who wrote a remark on a line of 星河旅人 in the reader. */
    static BookReadingActivityNew aNoteWritten(String remark) throws Exception {
        // Opens online book 1001; the 3000 ms idle lets the reader load and lay out its page
        // before a line is selected.
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        return aNoteWritten(reader, remark);
    }

    /**
     * This overload works on a reader that is already open, such as an imported book, and returns
     * that same reader.
     */
    static BookReadingActivityNew aNoteWritten(BookReadingActivityNew reader, String remark) throws Exception {
        ReaderScreensTest.selectALine(reader).findViewById(R.id.popup_book_reading_action_notes).performClick();
        // The notes action only records a start for a result, so the editor is built by hand from
        // that intent.
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.act_book_add_note_mark_tv)).setText(remark);
        editor.findViewById(R.id.act_book_add_note_complete_tv).performClick();
        return reader;
    }

    /** 我的笔记, once it lists a book; then the book's row opens its notes. */
    static UserNotesDetailListActivity notesOfTheBook(BookReadingActivityNew from) throws Exception {
        // The expected row is the online book's title, author and a count of one note.
        return notesOfTheBook(from, "星河旅人|林远|1条笔记|");
    }

    private static UserNotesDetailListActivity notesOfTheBook(BookReadingActivityNew from, String row) throws Exception {
        UserNotesListActivity mine = Robolectric.buildActivity(UserNotesListActivity.class,
                UserNotesListActivity.createIntent(from)).setup().get();
        ListView books = (ListView) mine.findViewById(R.id.act_user_notes_list);
        // Waits until at least one book row appears after the header views.
        assertTrue(idleUntil(() -> books.getCount() > books.getHeaderViewsCount()));
        String shown = shownTexts(mine.getWindow().getDecorView());
        // The total must be one note, followed directly by the expected book row; the assertion
        // message shows the whole screen's text.
        assertTrue(shown, shown.contains("共1条笔记|" + row));
        int first = books.getHeaderViewsCount();
        // Clicks the first row after the headers, passing its position as both the position and
        // the id.
        books.performItemClick(books.getChildAt(first), first, first);
        // The detail screen is built from the intent the list started.
        return Robolectric.buildActivity(UserNotesDetailListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aNoteUploadedIsSeenUnderMyNotesOnAFreshPhone() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        BookReadingActivityNew reader = aNoteWritten("不回头的航程");
        // 我的笔记 uploads it.
        UserNotesListActivity mine = Robolectric.buildActivity(UserNotesListActivity.class,
                UserNotesListActivity.createIntent(reader)).setup().get();
        // A count above zero proves the upload was requested; the 2000 ms idle then lets it finish
        // before the local notes are wiped.
        assertTrue(idleUntil(() -> backend.data.count("/GoodBooks/UpdateUserNoteProgress") > 0));
        MainScreensTest.idle(2000);
        // A fresh phone.
        noNotesOnThePhone();

        // After the wipe the note exists only on the backend, so the remark can only appear if it
        // is fetched back.
        View screen = notesOfTheBook(reader).getWindow().getDecorView();
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("不回头的航程")));
    }

    @Test
    public void aNoteEditedFromItsMarkAfterItsUploadIsSeenWithItsNewRemarkOnAFreshPhone() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        BookReadingActivityNew first = aNoteWritten("不回头的航程");
        // Opening the list is enough to trigger the first upload; the activity itself is not kept.
        Robolectric.buildActivity(UserNotesListActivity.class, UserNotesListActivity.createIntent(first)).setup();
        assertTrue(idleUntil(() -> backend.data.count("/GoodBooks/UpdateUserNoteProgress") > 0));
        MainScreensTest.idle(2000);

        // The book opened again: a tap on the note's mark, then on its remark, opens the editor.
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        // tapTheNoteMark returns the note's tips; tapping the remark there opens the editor for a
        // result, as writing a note does.
        withText(ReaderSideScreensTest.tapTheNoteMark(reader), "不回头的航程").performClick();
        BookNoteAddActivity editor = Robolectric.buildActivity(BookNoteAddActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.act_book_add_note_mark_tv)).setText("新的航向");
        editor.findViewById(R.id.act_book_add_note_complete_tv).performClick();
        MainScreensTest.idle(1000);

        Robolectric.buildActivity(UserNotesListActivity.class, UserNotesListActivity.createIntent(reader)).setup();
        // More than one request means that a second upload followed the edit.
        assertTrue(idleUntil(() -> backend.data.count("/GoodBooks/UpdateUserNoteProgress") > 1));
        MainScreensTest.idle(2000);
        noNotesOnThePhone();
        View screen = notesOfTheBook(reader).getWindow().getDecorView();
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("新的航向")));
        // The old remark must be gone, so the edit replaced the note rather than adding a second
        // one.
        assertTrue(shownTexts(screen), !shownTexts(screen).contains("不回头的航程"));
    }

    @Test
    public void aNoteOfALocalBookIsListedUnderMyNotesAndReadUnderItsBook() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            text.append("第").append(i).append("行，灯塔下的潮水一遍遍漫过礁石。\n");
        }
        File book = new File(RuntimeEnvironment.getApplication().getCacheDir(), "潮声.txt");
        // The generated lines are written as UTF-8 into the cache directory and then imported like
        // any local file.
        Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        BookReadingActivityNew reader = aNoteWritten(openImported(book), "守灯人");
        // Listed by its file's name, and opened, it shows the remark.
        View screen = notesOfTheBook(reader, "潮声.txt|匿名|1条笔记|").getWindow().getDecorView();
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("注:\t守灯人|")));
    }

    @Test
    public void aNoteSharedFromItsBooksNotesOffersTheShareWays() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        UserNotesDetailListActivity notes = notesOfTheBook(aNoteWritten("不回头的航程"));
        View screen = notes.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(screen).contains("不回头的航程")));
        // 分享 on the note's card: the card drawn as a picture, and the ways to share it.
        screen.findViewById(R.id.item_user_notes_detail_list_share).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("分享到|微信|")));
        // The card is drawn as a picture: one view in the preview layout and a drawable in the QR
        // code view.
        assertEquals(1, notes.preContentLayout.getChildCount());
        assertTrue(notes.qrCodeView.getDrawable() != null);
    }

    @Test
    public void theNotesOfABookAreHandedToTheMailAppAsAFile() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        // The phone has a mail app, which takes mailto: addresses and files sent to it.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(mailApp);
        // Both filters carry CATEGORY_DEFAULT so that implicit mailto SENDTO and any-type SEND
        // intents resolve to the registered activity.
        IntentFilter to = new IntentFilter(Intent.ACTION_SENDTO);
        to.addCategory(Intent.CATEGORY_DEFAULT);
        to.addDataScheme("mailto");
        apps.addIntentFilterForActivity(mailApp, to);
        IntentFilter files = new IntentFilter(Intent.ACTION_SEND, "*/*");
        files.addCategory(Intent.CATEGORY_DEFAULT);
        apps.addIntentFilterForActivity(mailApp, files);
        UserNotesDetailListActivity notes = notesOfTheBook(aNoteWritten("不回头的航程"));
        View screen = notes.getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(screen).contains("不回头的航程")));
        // Drains activities started earlier, so that the next one started after the click is the
        // mail intent.
        while (shadowOf(notes).getNextStartedActivity() != null) {
            // screens started before
        }
        // The mail icon in the bar.
        ((ViewGroup) notes.findViewById(R.id.action_bar_right_linear_layout)).getChildAt(0).performClick();
        assertTrue(idleUntil(() -> shadowOf(notes).peekNextStartedActivity() != null));
        // The started intent wraps the real mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(notes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("<<星河旅人>>的笔记(林远)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment's Uri path is read directly as a file on the device.
        File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file starts with the chapter title and its 原文 line, and contains the remark on its
        // own 笔记 line.
        assertTrue(content, content.startsWith("第一章 旧货船\n原文:") && content.contains("\n笔记:不回头的航程\n"));
    }
}
