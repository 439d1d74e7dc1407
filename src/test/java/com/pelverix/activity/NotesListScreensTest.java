package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.NoteRegion;

import app.api.BookClubService;
import app.api.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * 我的笔记 after a note's life in the reader, and a reader's home page's comments paged; against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListScreensTest extends ScreenServer {

    @Before
    public void noNotesOnThePhone() throws Exception {
        new NotesUploadsScreensTest().noNotesOnThePhone();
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
        BookReadingActivityNew first = NotesUploadsScreensTest.aNoteWritten("不回头的航程");
        assertTrue(myNotes(first).contains("共1条笔记|星河旅人|林远|1条笔记|"));

        View notes = ReaderSideScreensTest.tab(ReaderSideScreensTest.contents(ReaderSideScreensTest.reader()), 2);
        ReaderSideScreensTest.swipeAndDelete(notes);
        assertEquals("暂无笔记|阅读时,选中文字写下你的感悟吧|", shownTexts(notes));

        String shown = myNotes(first);
        assertTrue(shown, shown.contains("共0条笔记|"));
        assertFalse(shown, shown.contains("星河旅人"));
    }

    /** A note uploaded from one phone, brought down on a fresh one by 我的笔记's book: the book opened there marks it on its page, with its remark. */
    @Test
    public void aNoteBroughtDownOnAFreshPhoneIsMarkedOnItsPage() throws Exception {
        registerAuthenticator();
        loggedInMember(0);
        BookReadingActivityNew first = NotesUploadsScreensTest.aNoteWritten("不回头的航程");
        myNotes(first);
        noNotesOnThePhone();
        View screen = NotesUploadsScreensTest.notesOfTheBook(first).getWindow().getDecorView();
        assertTrue(idleUntil(() -> shownTexts(screen).contains("不回头的航程")));
        View tips = ReaderSideScreensTest.tapTheNoteMark(ReaderSideScreensTest.reader());
        assertTrue(withText(tips, "不回头的航程").isShown());
    }

    /** A note written on an imported EPUB's third page, tapped in the reader's 目录 → 笔记 from its first page: the reader shows the noted page. */
    @Test
    public void aNoteTappedInTheReadersNotesOpensItsPage() throws Exception {
        BookReadingActivityNew reader = openImported(EpubReadingScreensTest.ferry("notetap"));
        EpubReadingScreensTest.turn(reader, true);
        EpubReadingScreensTest.turn(reader, true);
        String noted = page(reader);
        NotesUploadsScreensTest.aNoteWritten(reader, "雾里的船");
        EpubReadingScreensTest.turn(reader, false);
        EpubReadingScreensTest.turn(reader, false);
        assertFalse(page(reader).equals(noted));
        BookDirNewActivity dir = ReaderSideScreensTest.contents(reader);
        View notes = ReaderSideScreensTest.tab(dir, 2);
        assertTrue(shownTexts(notes), shownTexts(notes).contains("雾里的船"));
        EpubReadingScreensTest.tapRow(reader, dir, (ListView) notes.findViewById(R.id.act_book_mark_note_lv), 0);
        assertEquals(noted, page(reader));
    }

    /** A selected line's 分享, the card on black (its words in the black style's colour), then the card's 分享: the ways to share it show, and the card closes. */
    @Test
    public void aSelectedLinesCardOnBlackIsHandedToTheShareWays() throws Exception {
        BookReadingActivityNew reader = ReaderSideScreensTest.reader();
        ReaderScreensTest.selectALine(reader).findViewById(R.id.popup_book_reading_action_share).performClick();
        MainScreensTest.idle(1000);
        View card = reader.findViewById(R.id.layout_reader_share_root_layout);
        assertTrue(card.isShown());
        reader.findViewById(R.id.layout_reader_share_black).performClick();
        MainScreensTest.idle(1000);
        assertEquals(0xFFA98D5F, ((TextView) reader.findViewById(R.id.layout_reader_share_ban_shi_book_title_chapter)).getCurrentTextColor());
        reader.findViewById(R.id.layout_reader_share_btn).performClick();
        MainScreensTest.idle(1000);
        String ways = shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(ways, ways.startsWith("分享到|微信|"));
        assertFalse(card.isShown());
    }

    /** 划线 on a selected line, then a tap on the underline and its 删除: the book opened again shows no underline, and its 目录 → 笔记 none (native graphics, so that the underline is as wide as its character). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnderlineDeletedFromItsPopupIsGoneWhenTheBookOpensAgain() throws Exception {
        BookReadingActivityNew reader = ReaderSideScreensTest.reader();
        ReaderScreensTest.selectALine(reader).findViewById(R.id.popup_book_reading_action_high).performClick();
        MainScreensTest.idle(500);
        SimpleReaderView page = (SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout);
        float[] at = underline(page);
        assertTrue(at != null);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        MainScreensTest.idle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_book_reading_action_delete).performClick();
        MainScreensTest.idle(500);
        assertTrue(underline(page) == null);

        BookReadingActivityNew again = ReaderSideScreensTest.reader();
        assertTrue(underline((SimpleReaderView) again.findViewById(R.id.act_book_reading_layout)) == null);
        View notes = ReaderSideScreensTest.tab(ReaderSideScreensTest.contents(again), 2);
        assertEquals("暂无笔记|阅读时,选中文字写下你的感悟吧|", shownTexts(notes));
    }

    /** A point of an underline on the page, or null. */
    private static float[] underline(SimpleReaderView page) {
        for (float y = 0; y < page.getHeight(); y += 2) {
            for (float x = 0; x < page.getWidth(); x += 2) {
                NoteRegion r = page.getCurPageInfo().findNoteAt(x, y);
                if (r != null && !r.isNoteTag()) {
                    return new float[] {x, y};
                }
            }
        }
        return null;
    }

    /** A member's own home page → 查看全部 (我的评论) with four replies on a 书荒互助 post: each row quotes the post, and one opens the post. */
    @Test
    public void myRepliesOnASeekPostQuoteItAndOpenIt() throws Exception {
        member("13800000443");
        assertTrue(new BookClubService().publishPost("求一本关于灯塔的书"));
        String post = String.valueOf(server.Community.of(backend).posts.get(server.Community.of(backend).posts.size() - 1).id);
        String me = member("13800000444");
        for (String reply : new String[] {"回复一", "回复二", "回复三", "回复四"}) {
            assertTrue(new BookClubService().postSeekReply(post, null, reply));
        }
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), me)).setup().get();
        ListView home = (ListView) page.findViewById(R.id.person_hp_rv_new);
        assertTrue(rows(home), idleUntil(() -> rows(home).contains("回复四") && rows(home).endsWith("查看全部|")));
        home.performItemClick(null, home.getAdapter().getCount() - 1, 0);
        PersonHomePageCommentListActivity all = Robolectric.buildActivity(PersonHomePageCommentListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("我的评论", text(all, R.id.action_bar_title));
        ListView comments = (ListView) all.findViewById(R.id.act_ph_comment_list);
        assertTrue(rows(comments), idleUntil(() -> rows(comments).contains("“回复一”|  书荒互助\n  原评论:求一本关于灯塔的书|")));
        comments.performItemClick(null, comments.getHeaderViewsCount() + 3, 0);
        DiscussDetailActivity detail = Robolectric.buildActivity(DiscussDetailActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        View face = detail.getWindow().getDecorView();
        assertTrue(shownTexts(face), idleUntil(() -> shownTexts(face).contains("求一本关于灯塔的书")));
    }

    /** 51 discussions of a member: TA的评论 shows 50, then the 51st at the list's end, each once, and asks no more. */
    @Test
    public void aHomePagesCommentsPageOnAtTheirEnd() throws Exception {
        String writer = member("13800000441");
        for (int i = 1; i <= 51; i++) {
            assertTrue(new UserService().createDiscuss("100301", "讨论第" + i + "条"));
        }
        member("13800000442");
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(RuntimeEnvironment.getApplication(), writer)).setup().get();
        ListView home = (ListView) page.findViewById(R.id.person_hp_rv_new);
        // the comments' own 查看全部, at the list's end (the headers' sections have theirs too)
        assertTrue(idleUntil(() -> rows(home).contains("“讨论第51条”") && rows(home).endsWith("查看全部|")));
        home.performItemClick(null, home.getAdapter().getCount() - 1, 0);
        PersonHomePageCommentListActivity all = Robolectric.buildActivity(PersonHomePageCommentListActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        ListView comments = (ListView) all.findViewById(R.id.act_ph_comment_list);
        assertTrue(idleUntil(() -> rows(comments).contains("“讨论第51条”")));
        assertFalse(rows(comments).contains("“讨论第1条”"));

        PagedListsScreensTest.scrollToEnd(comments);
        assertTrue(rows(comments), idleUntil(() -> rows(comments).contains("“讨论第1条”")));
        for (int i = 1; i <= 51; i++) {
            assertEquals(2, rows(comments).split("“讨论第" + i + "条”", -1).length);
        }
        MainScreensTest.idle(500);
        PagedListsScreensTest.scrollToEnd(comments);
        MainScreensTest.idle(1000);
        assertEquals(2, backend.data.count("/get_user_dynamics"));
    }
}
