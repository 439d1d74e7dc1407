package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import app.api.ConfigManager;

import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens a job passes through, started as the app starts them: the launcher leads to the
 * main tabs with the bookshelf, a book opens its detail page, the account forms and the community
 * come up. The server is a MockWebServer that answers every call with an empty reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    /** Runs the main looper's posted and delayed work, and lets background tasks post back. */
    static void idle(long millis) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(millis / 10, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void agreeingOnTheLauncherLeadsToTheMainTabs() throws Exception {
        // A user who has chosen their preferences goes on to the main screen.
        AppPreferences.setHobbySelected2(true, "test");
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.act_guide_permission_tips_agree_and_coming).performClick();
        idle(15000);

        Intent next = Shadows.shadowOf(guide).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainScreenShowsItsTabsAndTheBookshelf() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle(2000);

        // Robolectric's TabHost keeps each tab's indicator as its own child.
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabHost.getChildCount(); i++) {
            TextView title = (TextView) tabHost.getChildAt(i).findViewById(R.id.item_tab_tv);
            if (title != null) {
                titles.append(title.getText());
            }
        }
        assertEquals("书架精选充值我的", titles.toString());
        assertEquals(BookShelfFragment.class.getSimpleName(), tabHost.getCurrentTabTag());
        Fragment shelf = main.getSupportFragmentManager().findFragmentByTag(BookShelfFragment.class.getSimpleName());
        assertTrue(shelf instanceof BookShelfFragment);
        assertTrue(shelf.getView().isShown());
    }

    @Test
    public void bookDetailsShowTheBookItsIntentGives() throws Exception {
        Book book = new Book();
        book.setBookID("b1");
        book.setBookTitle("Fog over the River");
        book.setBookAuthor("Lin");
        book.setBookDesc("A ferry, a fog and a town that waits.");
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), book, "test")).setup().get();
        idle(1000);

        assertEquals("Fog over the River", ((TextView) details.findViewById(R.id.act_book_details_title)).getText().toString());
        assertEquals("Lin", ((TextView) details.findViewById(R.id.act_book_details_author)).getText().toString());
        View read = details.findViewById(R.id.act_book_details_read);
        assertTrue(read.isShown());
    }

    @Test
    public void bindMobileAndForgetPasswordShowTheMobileForm() throws Exception {
        BindMobileActivity bind = Robolectric.buildActivity(BindMobileActivity.class,
                BindMobileActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals("绑定", ((TextView) bind.findViewById(R.id.act_login_action_btn)).getText().toString());
        assertTrue(bind.findViewById(R.id.act_login_edit_tel).isShown());

        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                ForgetPasswordActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        assertEquals("下一步", ((TextView) forget.findViewById(R.id.act_login_action_btn)).getText().toString());
        assertTrue(forget.findViewById(R.id.act_login_edit_tel).isShown());
    }

    @Test
    public void communityHomePageShowsTheCommunity() throws Exception {
        CommunityHomePageActivity community = Robolectric.buildActivity(CommunityHomePageActivity.class,
                CommunityHomePageActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        idle(1000);

        Fragment page = community.getSupportFragmentManager().findFragmentById(R.id.act_community_hp_container);
        assertNotNull(page);
        assertTrue(page.getView().isShown());
    }
}
