package com.pelverix.activity;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.pelverix.R;
import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jumps to a place in a local book, with text wrapped at the page's width by the native graphics;
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJumpScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * A UMD book closed on a page turned back to, one that starts at a paragraph's start, reopens
     * on that page whole (it lost its last line: the page's start was kept as the end of the
     * paragraph before, and the page opened there counted a paragraph's gap for it).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aUmdBookClosedOnAPageTurnedBackToReopensOnThatPage() throws Exception {
        MainActivity main = UmdReadingScreensTest.importedThroughTheFileBrowser(UmdReadingScreensTest.umd("fog.umd"));
        ActivityController<BookReadingActivityNew> reader = UmdReadingScreensTest.readerFromShelf(main, "fog");
        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.get().findViewById(R.id.layout_reader_progress_chapter_next).performClick();
        MainScreensTest.idle(3000);
        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        for (int i = 0; i < 5; i++) {
            EpubReadingScreensTest.turn(reader.get(), true);
        }
        EpubReadingScreensTest.turn(reader.get(), false);
        EpubReadingScreensTest.turn(reader.get(), false);
        String left = page(reader.get());
        reader.pause().stop().destroy();
        assertEquals(left, page(EpubReadingScreensTest.openFromTheShelf("雾港纪事")));
    }
}
