package com.pelverix.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelverix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching, second pass: the search screen's results, the in-book search and the cloud shelf's search, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsScreensTest extends ScreenServer {

    /** The cloud shelf's search: its field and clear button stand above the results, and a word it can't find says so under the field. */
    @Test
    public void theCloudShelfsSearchKeepsItsFieldAndClearButtonAboveItsResults() throws Exception {
        memberWhoReadElsewhere("1001", "1002");
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class,
                UserCloudBookShelfSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = search.getWindow().getDecorView();
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "星");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        laidOutTexts(screen);
        assertTrue(search.findViewById(R.id.iv_user_cloud_bf_delete_content).getBottom() <= results.getTop());
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "海");
        assertTrue(laidOutTexts(screen), idleUntil(() -> before(screen, "海|", "没有相关书籍|试试修改搜索词|")));
    }
}
