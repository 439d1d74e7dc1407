package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.pelverix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Read-aloud (朗读) in the reader, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudScreensTest extends ScreenServer {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * What is heard, until it holds the text: the engine flushes its queue on each new sentence
     * (QUEUE_FLUSH), so of the sentences handed on in one step of the main thread only the last
     * one is heard.
     */
    static List<String> heard(TextToSpeech tts, String until) {
        List<String> heard = new ArrayList<>();
        int told = shadowOf(tts).getSpokenTextList().size();
        for (int i = 0; i < 100000 && !String.join("", heard).contains(until) && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            if (spoken.size() > told) {
                heard.add(spoken.get(spoken.size() - 1));
                told = spoken.size();
            }
        }
        return heard;
    }

    /**
     * A local book read aloud with the reader off the screen: it is heard from the page's first
     * character, and each page's last line once, as it reads on across the pages; back on the
     * screen, the reader shows the page it is reading.
     */
    @Test
    public void readAloudOffTheScreenSaysEachLineOnceAcrossThePages() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            text.append(String.format("第%04d句，雾还没有散去。\n", i));
        }
        File f = new File(tmp.getRoot(), "fog.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        speechEngine();
        ActivityController<BookReadingActivityNew> reader = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.createIntent(RuntimeEnvironment.getApplication(), importBook(f))).setup();
        MainScreensTest.idle(3000);
        assertTrue(ReaderScreensTest.opened(reader.get(), "第0001句"));
        reader.get().onKeyDown(KeyEvent.KEYCODE_MENU, null);
        reader.get().findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> said = heard(tts, "第0001句");
        reader.pause();
        said.addAll(heard(tts, "第0040句"));
        StringBuilder book = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            book.append(String.format("\u3000\u3000第%04d句，雾还没有散去。", i));
        }
        assertEquals(book.toString(), String.join("", said));
        reader.resume();
        assertTrue(page(reader.get()), ReaderScreensTest.opened(reader.get(), "第0040句"));
    }
}
