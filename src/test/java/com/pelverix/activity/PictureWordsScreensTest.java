/*
 * Tests that each picture button, found by its content description, has a visible text with the
 * same word lying over the picture's centre. wordOverPicture finds the picture with a depth-first
 * search in picture, takes its centre in window coordinates, and asks wordAt whether a TextView
 * holding exactly that word covers that point. The screens are reached the way the app opens them:
 * from MainActivity, through the started intents read from Robolectric's shadow. Each test sets up
 * a new install before it runs.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.fragment.UserCenterFragment;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Picture buttons whose art is a plain placeholder square: each shows its word over its picture,
 * on the screens as the app opens them from its start.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureWordsScreensTest extends ScreenServer {

    /**
     * Runs before each test, so every test starts from a new install.
     */
    @Before
    public void newInstall() {
        // Runs MainScreensTest's new-install setup on a fresh instance of that class. The hobby
        // flag below is set after it.
        new MainScreensTest().newInstall();
        AppPreferences.setHobbySelected2(true, "test");
    }

    /** The picture named by the word is shown, and a shown text of that word lies over its middle. */
    private static void wordOverPicture(View root, String word) {
        // picture returns null when no visible match exists. The width check also fails a picture
        // that was never laid out.
        ImageView picture = picture(root, word);
        assertTrue(word + " shown as a picture", picture != null && picture.getWidth() > 0);
        // The point tested is the picture's centre in window coordinates: a 48x48 picture at (40,
        // 100) gives (64, 124).
        int[] at = new int[2];
        picture.getLocationInWindow(at);
        assertTrue(word + " shown over its picture in " + shownTexts(root),
                wordAt(root, word, at[0] + picture.getWidth() / 2, at[1] + picture.getHeight() / 2));
    }

    /**
     * Depth-first, in child order. It returns the first ImageView whose content description equals
     * the word and whose drawable is set.
     */
    private static ImageView picture(View v, String word) {
        // A view that is not VISIBLE cuts off its whole subtree, so a match inside a hidden parent
        // is never returned.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof ImageView && word.equals(v.getContentDescription()) && ((ImageView) v).getDrawable() != null) {
            return (ImageView) v;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = picture(((ViewGroup) v).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first walk as picture, but it answers whether any matching text covers the
     * point.
     */
    private static boolean wordAt(View v, String word, int x, int y) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The text must equal the word exactly, and a zero height rules out an unlaid view.
        if (v instanceof TextView && word.equals(((TextView) v).getText().toString()) && v.getHeight() > 0) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            // The bounds are inclusive on both edges: a text at (40, 110) that is 50 wide and 20
            // high covers (64, 124), since 40 ≤ 64 ≤ 90 and 110 ≤ 124 ≤ 130.
            return x >= at[0] && x <= at[0] + v.getWidth() && y >= at[1] && y <= at[1] + v.getHeight();
        }
        // The first child that covers the point ends the search. Otherwise every child is tried
        // before false is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (wordAt(((ViewGroup) v).getChildAt(i), word, x, y)) {
                return true;
            }
        }
        return false;
    }

    /** The shelf's 加书籍 tile, a shelf book's reader menu 返回 (opened from its folder), and its full-text search's 返回 and 搜索. */
    @Test
    public void theShelfsAddTileAndTheReaderAndItsSearchShowTheirWords() throws Exception {
        // MainScreensTest.start opens the main screen, with the shelf as the default page.
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.fg_book_shelf_frame_layout);
        // The shelf's books are taken as the frame's last child.
        final View books = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(idleUntil(() -> laidOutTexts(books).contains("星河旅人")));
        // The add tile must appear only after the shelf has loaded its books.
        wordOverPicture(books, "加书籍");

        // Opening the folder row must reveal the row for the book inside it, which is then
        // clicked.
        StartPathsScreensTest.rowOf(books, "Pelverix").performClick();
        assertTrue(idleUntil(() -> withText(books, "林远") != null));
        StartPathsScreensTest.rowOf(books, "林远").performClick();
        // Waits until the shelf has started an activity, then builds the reader from that intent.
        assertTrue(idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(2000);
        // The reader must report itself as opened before the menu key is sent.
        assertTrue(ReaderScreensTest.opened(reader, ""));
        // The menu key, with a null event, opens the bottom menu whose back button is checked
        // below.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        MainScreensTest.idle(500);
        wordOverPicture(reader.findViewById(R.id.layout_reader_bottom_menu_root), "返回");

        // The full-text search is opened from the reader that is already showing its menu.
        BookReadSearchActivity search = openFullTextSearch(reader);
        MainScreensTest.idle(500);
        wordOverPicture(search.getWindow().getDecorView(), "返回");
        wordOverPicture(search.getWindow().getDecorView(), "搜索");
    }

    /** 我的 → 消息中心: its 返回. */
    @Test
    public void myPagesMessageCentreShowsItsBackWord() throws Exception {
        // The message centre is reached from the user centre as a logged-in member.
        loggedInMember(0);
        MainActivity main = MainScreensTest.start(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication()));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(UserCenterFragment.class.getSimpleName());
        // The list is laid out first, so rowWith can find the row by its text.
        ListView entries = laidOut((ListView) main.findViewById(R.id.fg_user_center_list_view));
        View row = rowWith(entries, "消息中心");
        // Clicks the row through the list's item-click path with its real position, then builds
        // the activity that click started.
        entries.performItemClick(row, entries.getPositionForView(row), 0);
        MessageCenterActivity centre = Robolectric.buildActivity(MessageCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MainScreensTest.idle(500);
        // The check runs on the whole window, so a back word anywhere over the picture's centre
        // passes.
        wordOverPicture(centre.getWindow().getDecorView(), "返回");
    }
}
