package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Books in the reader, the jobs that no other test reaches: the chapter read marked in 目录, a
 * discussion written from 评论, the end page after the last page, and 更多设置's 翻页动画 and
 * 行间距 reaching the page. The server is the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineReaderPassScreensTest extends ScreenServer {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new install, with no chapters or reading places kept by an earlier test. */
    @Before
    public void newInstall() throws Exception {
        new MainScreensTest().newInstall();
        noBooksKept();
        ReadRecordDao.getReadRecordDao().deleteReadRecord("1001");
    }

    private static BookReadingActivityNew reader() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        return reader;
    }

    /** The row under the page: the time, then the book's progress. */
    private static String progress(BookReadingActivityNew reader) {
        return shownTexts(reader.findViewById(R.id.act_book_reading_bottom_info)).replaceAll("^\\d\\d:\\d\\d\\|", "");
    }

    /**
     * 更多设置 → 行间距 +5 on the fourth page of a long TXT book: the row under the page shows the
     * progress of the page laid out anew, as it shows it once the page is turned on and back.
     */
    @Test
    public void aLineSpacingFromMoreSettingsShowsTheProgressOfThePageLaidOutAnew() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 1500; i++) {
            text.append(String.format("第%04d段，清晨的雾还没有散去。\n", i));
        }
        File file = tmp.newFile("story.txt");
        Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        BookReadingActivityNew reader = openImported(file);
        for (int i = 0; i < 3; i++) {
            ReaderScreensTest.tapNextPage(reader);
        }
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_options).performClick();
        reader.findViewById(R.id.layout_reader_style_more_setting).performClick();
        ActivityController<BookReadSetting> settings = Robolectric.buildActivity(BookReadSetting.class,
                ReaderSettingsScreensTest.copy(shadowOf(reader).getNextStartedActivity())).setup();
        ReaderSettingsScreensTest.click((ListView) settings.get().findViewById(R.id.act_reader_setting_list), "行间距");
        Intent started = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        BookReadSettingForChoiceActivity choices = Robolectric.buildActivity(BookReadSettingForChoiceActivity.class,
                ReaderSettingsScreensTest.copy(started)).setup().get();
        ReaderSettingsScreensTest.click((ListView) choices.findViewById(R.id.act_reader_setting_list), "+5");
        choices.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(settings.get()).receiveResult(started, shadowOf(choices).getResultCode(), shadowOf(choices).getResultIntent());
        settings.pause().stop().destroy();
        MainScreensTest.idle(2000);
        String shown = progress(reader), page = page(reader);

        ReaderScreensTest.tapNextPage(reader);
        View v = reader.findViewById(R.id.act_book_reading_layout);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, v.getHeight() - 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, v.getHeight() - 2, 0));
        MainScreensTest.idle(2000);
        assertEquals(page, page(reader));
        assertEquals(progress(reader), shown);
    }
}
