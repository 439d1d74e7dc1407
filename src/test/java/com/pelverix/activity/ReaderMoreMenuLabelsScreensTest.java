package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.pelverix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Labels of controls that the screens' code names by their taps but never sets: each says what
 * a tap does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMoreMenuLabelsScreensTest extends ScreenServer {

    @Test
    public void theReadersMoreMenuNamesEachEntry() throws Exception {
        BookReadingActivityNew reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntentByBookId(RuntimeEnvironment.getApplication(), "1001")).setup().get();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader, ""));
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        // 更多 lists its entries, each by what its tap opens or does.
        assertEquals("全文搜索|添加书签|章节下载|书籍详情|分享本书|阅读设置|",
                shownTexts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));
    }
}
