/*
 * Drives the login, forgotten-password, search and member home page screens through Robolectric,
 * tapping their labelled views and checking which words each panel shows afterwards. Each test
 * builds its activity with setup() after loggedOut has cleared the stored user, then taps views
 * through BookListAndAccountLabelsScreensTest.clickText and reads the texts of the window's decor
 * view. assertShowsOnly is the shared check: it runs a second of main-looper time before reading,
 * so panel switches posted to the looper have landed. The home page test first syncs reading
 * progress for a member through UserService, so that member's page has books to list.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.api.UserService;

import com.pelverix.R;
import com.pelverix.model.ReadProgress;
import com.pelverix.util.AppPreferences;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The words on the bars and buttons of the login, search and home page screens, each tapped as a
 * user taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSearchHomeLabelsScreensTest extends ScreenServer {

    /**
     * Application context used to build each screen's launch intent.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() {
        // Clearing the stored user info before each test makes every screen open with no one
        // signed in.
        AppPreferences.setUserInfo2(null, "test");
    }


    /** The screen shows the words of one panel, and none of the words of the others. */
    private static void assertShowsOnly(View screen, String words, String... others) {
        // One second of main-looper time lets posted view changes, such as a panel switch after a
        // tap, run before the texts are read; without it the check could still see the previous
        // panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The expected strings are written in the form shownTexts gives, each text followed by
        // "|", so a run like "返回|账号登录|" only matches those texts side by side in that order.
        String shown = shownTexts(screen);
        assertTrue(shown, shown.contains(words));
        // Each other panel's word must be absent, so a panel left visible behind the new one fails
        // the check.
        for (String word : others) {
            assertFalse(shown, shown.contains(word));
        }
    }

    @Test
    public void theLoginScreensWordsDoWhatTheySay() throws Exception {
        LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class,
                LoginActivityNew.createLoginIntent(ctx)).setup().get();
        View screen = login.getWindow().getDecorView();
        // The first panel is the account login: its bar and the password-login link show, while
        // the phone panel's code button and the password panel's links stay hidden.
        assertShowsOnly(screen, "返回|账号登录|账号密码登录|", "手机号登录", "获取验证码", "忘记密码", "显示密码");
        assertTrue(shownTexts(screen).contains("微信登录"));
        ((CheckBox) login.findViewById(R.id.login_protocol_cb)).setChecked(true);
        // The agreement box is ticked just before this tap, which switches to the phone panel with
        // its code button and login button.
        login.findViewById(R.id.act_login_for_mobile).performClick();
        assertShowsOnly(screen, "返回|手机号登录|", "账号登录", "微信登录", "显示密码");
        assertTrue(shownTexts(screen).contains("获取验证码|登录|"));
        // 返回 on a sub-panel goes back to the account panel instead of closing the screen, as the
        // next check shows.
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "返回"));
        assertShowsOnly(screen, "返回|账号登录|", "手机号登录");
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "账号密码登录"));
        assertShowsOnly(screen, "返回|账号密码登录|", "账号登录", "微信登录", "获取验证码");
        assertTrue(shownTexts(screen).contains("|登录|忘记密码|显示密码|"));
        // Tapping 显示密码 must turn the password field into visible-password text input, the two
        // flags combined as compared below.
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "显示密码"));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) login.findViewById(R.id.act_login_after_pwd_edit)).getInputType());
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "忘记密码"));
        // 忘记密码 starts the forgotten-password screen; getNextStartedActivity also takes that intent
        // off the shadow's list.
        assertEquals(ForgetPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "返回"));
        // After the password panel, 返回 again lands on the account panel, and only from there does
        // a further 返回 finish the activity.
        assertShowsOnly(screen, "返回|账号登录|", "显示密码");
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "返回"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void theForgottenPasswordScreenShowsOnlyThePhonePanel() throws Exception {
        ForgetPasswordActivity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                ForgetPasswordActivity.createIntent(ctx)).setup().get();
        View screen = forgot.getWindow().getDecorView();
        // The forgotten-password screen shows none of the login panels' words; only its phone
        // fields with 获取验证码 and 下一步 appear.
        assertShowsOnly(screen, "返回|忘记密码|", "账号登录", "账号密码登录", "微信登录", "显示密码");
        assertTrue(shownTexts(screen).contains("|获取验证码|下一步|"));
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(screen, "返回"));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void theSearchTabsNamedWomenAndMenSwitchTheHotWords() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(ctx)).setup().get();
        final TextView women = (TextView) search.findViewById(R.id.header_search_history_commend_woman);
        final TextView hot = (TextView) search.findViewById(R.id.header_search_history_commend_hot);
        // The hot-words tab starts selected, which shows as its text color turning #529bff once
        // loading is done; idleUntil polls until then.
        assertTrue(idleUntil(() -> hot.getCurrentTextColor() == Color.parseColor("#529bff")));
        assertTrue(shownTexts(search.getWindow().getDecorView()).contains("热搜|女生|男生|"));
        // Tapping 女生 moves the selected color to that tab and returns the hot tab to #797979.
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(search.getWindow().getDecorView(), "女生"));
        assertTrue(idleUntil(() -> women.getCurrentTextColor() == Color.parseColor("#529bff")));
        assertEquals(Color.parseColor("#797979"), hot.getCurrentTextColor());
    }

    @Test
    public void aHomePagesLookAllOpensTheReadersShelf() throws Exception {
        // The id returned for this first member is the owner of the home page opened below.
        String reader = member("13800000003");
        // Four reading-progress entries are synced for that member, so the page has shelf books to
        // show behind 查看全部.
        assertTrue(new UserService().syncCloudBooks(Arrays.asList(
                new ReadProgress("1001", 2, 0.5f, 0.6f, "2026-12-14 20:00:00"),
                new ReadProgress("1002", 1, 0.1f, 0.2f, "2026-12-14 21:00:00"),
                new ReadProgress("1003", 1, 0.1f, 0.2f, "2026-12-14 22:00:00"),
                new ReadProgress("1007", 1, 0.1f, 0.2f, "2026-12-15 08:00:00"))));
        member("13800000004");
        PersonHomePageActivityNew page = Robolectric.buildActivity(PersonHomePageActivityNew.class,
                PersonHomePageActivityNew.newIntent(ctx, reader)).setup().get();
        final View lookAll = page.findViewById(R.id.head_ph_bk_look_all_layout);
        // laid out on a tall screen, so that the list holds the books' header under the member's
        assertTrue(idleUntil(() -> laidOutTexts(page.getWindow().getDecorView()).contains("|查看全部|") && lookAll.isShown()));
        // The look-all layout holds just that one text.
        assertEquals("查看全部|", shownTexts(lookAll));
        assertTrue(BookListAndAccountLabelsScreensTest.clickText(lookAll, "查看全部"));
        // Its tap starts the other user's shelf screen.
        assertEquals(OtherUserBookShelfActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
