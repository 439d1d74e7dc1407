package com.pelverix.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.model.Book;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store, search, message and audio screens, each showing what the server gives. */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest extends ScreenServer {

    private static final String BOOK_TAGS = "{\"status\":200,\"t\":\"2024-05-01 10:00:00\",\"data\":{\"bookTags\":"
            + "[{\"id\":\"7\",\"name\":\"Hot\",\"layout\":1,\"books\":[{\"id\":\"b1\",\"title\":\"Dune\"},"
            + "{\"id\":\"b2\",\"title\":\"Emma\"},{\"id\":\"b3\",\"title\":\"Ulysses\"}]}]}}";

    @Test
    public void storeTabShowsTheServersChannelsAndTheirBooks() throws Exception {
        replies.put("/get_primary_title", "{\"status\":200,\"data\":{\"primaryTitle\":["
                + "{\"id\":\"m\",\"name\":\"男频\",\"eventType\":0,\"eventData\":{\"bigTagType\":\"Man\"}},"
                + "{\"id\":\"x\",\"name\":\"Comics\",\"eventType\":0,\"eventData\":{\"bigTagType\":\"Comic\"}},"
                + "{\"id\":\"w\",\"name\":\"女频\",\"eventType\":0,\"eventData\":{\"bigTagType\":\"Woman\"}}]}}");
        replies.put("/get_jingxuan_tag_info_s", BOOK_TAGS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_index", 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.fg_book_city_view_pager);
        assertTrue(shownTexts(pager), idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownTexts(pager).contains("Dune");
            }
        }));
        String tabs = shownTexts(main.findViewById(R.id.fg_book_city_tab_layout));
        assertTrue(tabs, tabs.contains("男频") && tabs.contains("女频") && !tabs.contains("Comics"));
    }

    @Test
    public void searchingAKeywordShowsTheServersBooks() throws Exception {
        replies.put("/get_books_by_key_words", "{\"status\":200,\"data\":{\"isEnd\":true,\"books\":[{\"id\":\"b9\",\"title\":\"Dune\"}]}}");
        final BookSearchActivity search = Robolectric.buildActivity(BookSearchActivity.class,
                BookSearchActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        ((EditText) search.findViewById(R.id.layout_actionbar_search_txt_new)).setText("dune");
        search.findViewById(R.id.layout_actionbar_search_iv).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownTexts(search.findViewById(R.id.act_book_search_result_list)).contains("Dune");
            }
        }));
        assertTrue(askedFor("/get_books_by_key_words").contains("Key=dune"));
    }

    @Test
    public void messageCenterShowsTheServersMessages() throws Exception {
        replies.put("/get_message_list_u", "{\"status\":200,\"data\":{\"msgs\":[{\"id\":\"u1\",\"title\":\"Welcome aboard\","
                + "\"dateTime\":\"2024-03-01 08:00:00\"}]}}");
        final MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
        assertTrue(idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownTexts(center.findViewById(R.id.act_msg_center_viewPager)).contains("Welcome aboard");
            }
        }));
        assertTrue(shownTexts(center.findViewById(R.id.act_msg_center_tab_layout)).contains("通知"));
    }

    @Test
    public void audioPlayerComesUpForAnAudioBook() throws Exception {
        Book book = new Book();
        book.setBookID("a1");
        book.setBookTitle("Night Voices");
        book.setBookFormat("mp3");
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class,
                AudioPlayActivity.newIntent(RuntimeEnvironment.getApplication(), book)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isFinishing());
        assertTrue(player.findViewById(R.id.act_audio_play_view).isShown());
    }
}
