package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.util.AppPreferences;

import app.api.ConfigManager;
import app.reader.Showable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.User;

/** What a user sees when the server refuses a request or can't be reached, and the retry after it, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ErrorRepliesScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void loggedOut() throws Exception {
        AppPreferences.setUserInfo2(null, "test");
        registerAuthenticator();
    }

    /**
     * A phone that another member holds, given on 绑定手机 and on 更换手机 (the screens the profile
     * starts): the server refuses both, and each screen says why (该手机号已经被使用; 更改失败，用户已经存在!);
     * the member keeps their phone. Passing as it is.
     */
    @Test
    public void aPhoneThatAnotherMemberHoldsIsRefusedOnBindAndOnChangeWithTheReason() throws Exception {
        User other = new User("200009");
        other.account = other.phone = "13900000009";
        backend.data.users.put(other.id, other);
        User me = loggedInMember(0);
        UserJobScreensTest jobs = new UserJobScreensTest();
        jobs.backend = backend;

        BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class, BindMobileActivity.createIntent(ctx)).setup().get();
        jobs.enterCodeSentTo(other.phone, bind);
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该手机号已经被使用")));

        BindMobileActivity change = Robolectric.buildActivity(BindMobileActivity.class, BindMobileActivity.createChangeTelIntent(ctx, true)).setup().get();
        jobs.enterCodeSentTo(other.phone, change);
        assertTrue(idleUntil(() -> "更改失败，用户已经存在!".equals(text(change, R.id.act_login_err_tips))));
        assertEquals("13900000001", me.phone);
        assertEquals("13900000001", AppPreferences.getUserInfo().getTel());
    }

    /**
     * 星辰之下 read on with the network gone: 第四章, a chapter to buy that the reader fetched
     * ahead, shows 网络不好,请检查网络设置 and its 重新获取; once the network is back, 重新获取 buys and
     * shows the chapter. Passing as it is. (The tip's button is drawn at fixed pixel offsets, below
     * the page of the default mdpi screen: a phone's density shows it.)
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void aChapterThatFailedOfflineLoadsWithItsRetryOnceTheNetworkIsBack() throws Exception {
        noBooksKept();
        final User me = loggedInMember(200);
        final BookReadingActivityNew reader = BuyPanelsScreensTest.reader("1002", "苏晴");
        assertTrue(idleUntil(() -> me.coin == 180));
        MainScreensTest.idle(2000);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ConfigManager.setServerUrl("http://localhost:1/");
        for (int i = 0; i < 2; i++) {
            reader.findViewById(R.id.layout_reader_progress_chapter_next).performClick();
            MainScreensTest.idle(2000);
        }
        assertTrue(ReaderScreensTest.opened(reader, "他们约好在河边见面"));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        ConfigManager.setServerUrl(backend.url());
        ReaderScreensTest.tapNextPage(reader);
        assertEquals("第四章 远行", text(reader, R.id.layout_reader_progress_chapter_title));
        assertEquals("网络不好,请检查网络设置重新获取", page(reader));
        Showable retry = ((SimpleReaderView) reader.findViewById(R.id.act_book_reading_layout)).getCurPageInfo().getSegments().get(1);
        assertEquals("重新获取", retry.getContent());
        View page = reader.findViewById(R.id.act_book_reading_layout);
        float y = (retry.getRawStartY() + retry.getRowEndY()) / 2;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2f, y, 0));
        assertTrue(ReaderScreensTest.opened(reader, "秋天来的时候"));
        assertEquals("第四章 远行", text(reader, R.id.layout_reader_progress_chapter_title));
        assertEquals(140, me.coin);
    }
}
