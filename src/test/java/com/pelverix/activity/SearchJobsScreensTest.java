package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching: the search screen's results, the in-book search and the cloud shelf's search, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsScreensTest extends ScreenServer {

    /** The cloud shelf's search: its clear button shows once a word is typed, it and the field stand above the results, and a word it can't find says so under the field. */
    @Test
    public void theCloudShelfsSearchKeepsItsFieldAndClearButtonAboveItsResults() throws Exception {
        memberWhoReadElsewhere("1001", "1002");
        UserCloudBookShelfSearchActivity search = Robolectric.buildActivity(UserCloudBookShelfSearchActivity.class,
                UserCloudBookShelfSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        final View screen = search.getWindow().getDecorView();
        assertFalse(search.findViewById(R.id.iv_user_cloud_bf_delete_content).isShown());
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "星");
        final ListView results = (ListView) search.findViewById(R.id.list_user_cloud_bf_result);
        assertTrue(idleUntil(() -> laidOutTexts(results).contains("星河旅人")));
        laidOutTexts(screen);
        assertTrue(search.findViewById(R.id.iv_user_cloud_bf_delete_content).getBottom() <= results.getTop());
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.edi_user_cloud_bf_key_word), "海");
        assertTrue(laidOutTexts(screen), idleUntil(() -> before(screen, "海|", "没有相关书籍|试试修改搜索词|")));
    }

    /** A tag's three books, then a category's two: the category's row, reusing the tag's, shows no third book of the tag's. */
    @Test
    public void aCategorysRowAfterATagsShowsOnlyItsOwnBooks() throws Exception {
        BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        final EditText field = (EditText) search.findViewById(R.id.layout_actionbar_search_txt_new);
        final View results = search.findViewById(R.id.act_book_search_result_list);
        typeAndPressTheKeyboardsKey(field, "治愈");
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("根据“治愈”标签推荐|查看全部|星辰之下|夜雨声|海边的书店|")));
        typeAndPressTheKeyboardsKey(field, "科幻");
        assertTrue(laidOutTexts(results), idleUntil(() -> laidOutTexts(results).contains("根据“科幻”分类推荐|查看全部|星河旅人|铁甲少年||星河旅人|林远|")));
        assertNull(((ImageView) results.findViewById(R.id.item_hot_0_iv_3)).getDrawable());
    }

    /** An online book's 全文搜索 opens with no clear button beside its empty field; a hit tapped opens the reader at its chapter. */
    @Test
    public void anOnlineBooksSearchClearsOnlyATypedWordAndOpensTheHitsChapter() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        BookReadSearchActivity search = openFullTextSearch(reader);
        View clear = search.findViewById(R.id.layout_actionbar_delete_search_img_new);
        assertFalse(clear.isShown());
        typeAndPressTheKeyboardsKey((EditText) search.findViewById(R.id.layout_actionbar_search_edittext), "船长");
        assertTrue(clear.isShown());
        final ListView hits = (ListView) search.findViewById(R.id.layout_reader_search_lv);
        assertTrue(idleUntil(() -> laidOutTexts(hits).endsWith("|第一章 旧货船|段很短的信号，反复播放着同一个坐标。　　船长沉默了很久，最后说：去那里看看。||第三章 信号|")));
        View last = hits.getChildAt(hits.getChildCount() - 1);
        hits.performItemClick(last, hits.getPositionForView(last), 0);
        shadowOf(reader).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertTrue(idleUntil(() -> "第三章 信号".equals(text(reader, R.id.layout_reader_progress_chapter_title))));
    }

    /** The VIP zone's search and a book list's book search open with their fields empty and no 清除 beside them; a typed word brings it. */
    @Test
    public void theVipAndBookListSearchesClearShowsOnceAWordIsTyped() throws Exception {
        VIPZoneSearchActivity search = Robolectric.buildActivity(VIPZoneSearchActivity.class,
                VIPZoneSearchActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        View screen = search.getWindow().getDecorView();
        assertFalse(laidOutTexts(screen), laidOutTexts(screen).contains("清除"));
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("海边");
        assertTrue(laidOutTexts(screen), laidOutTexts(screen).contains("|海边|清除|"));

        SpecialBookSearchActivity listSearch = Robolectric.buildActivity(SpecialBookSearchActivity.class,
                SpecialBookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        View listScreen = listSearch.getWindow().getDecorView();
        assertFalse(laidOutTexts(listScreen), laidOutTexts(listScreen).contains("清除"));
        ((EditText) listSearch.findViewById(R.id.act_special_book_search_lenovo_edit)).setText("海边");
        assertTrue(laidOutTexts(listScreen), laidOutTexts(listScreen).contains("|海边|清除|"));
    }
}
