package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Labels that a screen shows, holding the words its code gives them. */
@RunWith(RobolectricTestRunner.class)
public class BlankLabelsScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The authenticator that the manifest declares, registered as at install. */
    @Before
    public void installed() throws Exception {
        registerAuthenticator();
    }

    /** Today's reading: a book's card says 读读看 beside 加书架, and a tap on it opens the book. */
    @Test
    public void todaysBookCardSaysReadAndOpensTheBook() throws Exception {
        loggedInMember(0);
        final TodayReadingActivity today = Robolectric.buildActivity(TodayReadingActivity.class,
                TodayReadingActivity.getStartIntent(ctx)).setup().get();
        final View screen = today.getWindow().getDecorView();
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("|加书架|")));
        assertTrue(shownTexts(screen), BookListAndAccountLabelsScreensTest.clickText(screen, "读读看"));
        // the server's book of the day changes with the date: an audio or a TXT book opens on its page,
        // an online book in the reader, a comic in the comic reader
        assertTrue(idleUntil(() -> {
            Intent next = shadowOf(today).peekNextStartedActivity();
            return next != null && java.util.Arrays.asList(BookDetailsActivity.class.getName(), BookReadingActivityNew.class.getName(),
                    CartoonReadingActivity.class.getName()).contains(next.getComponent().getClassName());
        }));
    }

    /** The VIP screen of a reader not yet VIP: its buy button says 立即开通; a guest's tap on it asks them to log in first. */
    @Test
    public void theVipScreensBuyButtonSaysOpenNow() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        final OpenVipActivity vip = Robolectric.buildActivity(OpenVipActivity.class,
                OpenVipActivity.createIntent(ctx, "个人中心-2")).setup().get();
        final View screen = vip.getWindow().getDecorView();
        assertTrue(shownTexts(screen), idleUntil(() -> shownTexts(screen).contains("元|立即开通|")));
        assertTrue(shownTexts(screen), BookListAndAccountLabelsScreensTest.clickText(screen, "立即开通"));
        assertEquals(LoginActivityNew.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
    }

    /** The reading-time exchange: beside the reader's name stands the VIP mark that the screen tints (grey for one not VIP). */
    @Test
    public void theReadingTimeExchangeShowsTheVipMark() throws Exception {
        loggedInMember(0);
        final ReadTimeExChangeActivity exchange = Robolectric.buildActivity(ReadTimeExChangeActivity.class,
                ReadTimeExChangeActivity.createIntent(ctx)).setup().get();
        assertTrue(idleUntil(() -> shownTexts(exchange.getWindow().getDecorView()).contains("本周阅读时长")));
        ImageView mark = (ImageView) exchange.findViewById(R.id.act_read_time_ex_user_vip_icon);
        assertTrue(mark.isShown() && mark.getDrawable() != null && mark.getWidth() > 0);
    }
}
