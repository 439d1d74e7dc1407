package com.pelverix.activity;

import static org.junit.Assert.assertEquals;

import com.pelverix.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the reader draws on a page, a further pass: the pages of a local book as they show going
 * on and coming back; against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPassScreensTest extends ScreenServer {

    @Before
    public void newInstall() {
        noBooksKept();
        AppPreferences.setHobbySelected2(true, "test");
        MainScreensTest.grantStorage();
    }

    /**
     * Pages turned back show what they showed going on, where a page starts inside a paragraph
     * (the page before one that starts inside a paragraph ended with its first character, and each
     * page further back moved on by it). Text is measured by the native graphics: the legacy Paint
     * puts a whole paragraph on one line.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesTurnedBackShowWhatTheyShowedGoingOn() throws Exception {
        BookReadingActivityNew reader = openImported(EpubReadingScreensTest.ferry("back"));
        String[] pages = new String[4];
        for (int i = 0; i < 4; i++) {
            pages[i] = page(reader);
            EpubReadingScreensTest.turn(reader, true);
        }
        for (int i = 3; i >= 0; i--) {
            EpubReadingScreensTest.turn(reader, false);
            assertEquals(pages[i], page(reader));
        }
    }
}
