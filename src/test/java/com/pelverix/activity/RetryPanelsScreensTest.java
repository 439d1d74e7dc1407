package com.pelverix.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.pelverix.R;

import app.api.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Community;

/** A page shows its data again after 重试, and panels that the code shows or hides carry the views of their state. */
@RunWith(RobolectricTestRunner.class)
public class RetryPanelsScreensTest extends ScreenServer {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void myBookListsShowAfterARetryOnceTheNetworkIsBack() throws Exception {
        // a member who has collected a book list
        Community.of(backend).kept(member("13800000051")).collectedLists.add("s1");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ConfigManager.setServerUrl("http://localhost:1/");
        UserOwnBookListActivity lists = Robolectric.buildActivity(UserOwnBookListActivity.class,
                UserOwnBookListActivity.newIntent(ctx)).setup().get();
        final View page = lists.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(shownTexts(page), idleUntil(() -> shownTexts(page).startsWith("重试|网络无法连接|")));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        ConfigManager.setServerUrl(backend.url());
        page.findViewById(R.id.layout_error_on_retry_view_btn_ok).performClick();
        final ListView list = (ListView) page.findViewById(R.id.fg_book_list_special_lv);
        assertTrue(rows(list), idleUntil(() -> rows(list).contains("夜读经典")));
        assertTrue(page.isShown() && list.isShown());
    }
}
