package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.TextTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Limited-free books (限免) and the feed pool (养肥区), from the app's start, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreeLimitScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        new MainScreensTest().newInstall();
        AppPreferences.setUserInfo2(null, "test");
    }

    /** The texts of the reader's free-time toasts shown so far. */
    private static String freeToasts() {
        StringBuilder out = new StringBuilder();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView tv = t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.toast_book_reading_tv);
            out.append(tv == null ? "" : tv.getText() + "|");
        }
        return out.toString();
    }

    /**
     * The store's 限免: its 限时免费 card counts down the two days of free time that the server gives,
     * and 阅读 on 铁甲少年's row opens the reader once, at the book (it opened two readers: the channel's
     * page opened one and left the tap unhandled, so the row opened another); a member reading it is
     * told it is 限时免费 and the time left.
     */
    @Test
    public void readOnALimitedFreeBookOpensOneReaderThatTellsItsFreeTimeLeft() throws Exception {
        HotActivity free = Robolectric.buildActivity(HotActivity.class, StoreCardsScreensTest.storeIcon("限免")).setup().get();
        final View screen = free.getWindow().getDecorView();
        assertTrue(laidOutTexts(screen), idleUntil(() -> laidOutTexts(screen).contains("|限时免费|") && laidOutTexts(screen).contains("|铁甲少年|")));
        TextTimer timer = (TextTimer) screen.findViewById(R.id.item_hot_3_timer);
        assertTrue(timer.isShown());
        assertEquals(1, timer.getDuration().days);
        assertEquals(23, timer.getDuration().hours);

        View row = withText(screen, "铁甲少年");
        while (!shownTexts(row).contains("阅读|")) {
            row = (View) row.getParent();
        }
        StoreDetailScreensTest.touch(free, withText(row, "阅读"));
        Intent read = shadowOf(free).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), read.getComponent().getClassName());
        assertEquals("1008", read.getStringExtra("book_id"));
        assertNull(shadowOf(free).getNextStartedActivity());

        loggedInMember(0);
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class, read).setup().get();
        assertTrue(ReaderScreensTest.opened(reader, "废铁场"));
        assertTrue(freeToasts(), idleUntil(() -> freeToasts().startsWith("限时免费\n还剩")));
    }

    /**
     * Today's reading (the sign-in page's card opens it): a limited-free book's card is tagged 限时免费
     * with the time left (the server's reply gave no tag, and the tag's words stood outside the tag
     * that the card shows or hides).
     */
    @Test
    public void todaysLimitedFreeBookIsTaggedWithItsTimeLeft() throws Exception {
        TodayReadingActivity today = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup().get();
        final ViewGroup gallery = (ViewGroup) today.findViewById(R.id.act_today_read_recycle_view);
        // the books of the day change with the date: of today's and the day before's, one at least is limited-free
        assertTrue(shownTexts(gallery), idleUntil(() -> {
            for (int i = 0; i < gallery.getChildCount(); i++) {
                View tag = gallery.getChildAt(i).findViewById(R.id.item_today_read_top_tag_layout);
                if (tag.isShown() && shownTexts(tag).startsWith("限时免费|仅剩1天23时")) {
                    return true;
                }
            }
            return false;
        }));
    }
}
