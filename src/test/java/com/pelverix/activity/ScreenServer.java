package com.pelverix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;

import server.AppServer;
import org.junit.Before;

/**
 * The app's server for the screen tests: the backend stand-in (server.AppServer) on this machine.
 * Until every test has moved onto it, a path put in replies answers that text first.
 */
public abstract class ScreenServer {

    protected final Map<String, String> replies = new LinkedHashMap<String, String>();

    protected MockWebServer server;

    protected AppServer backend;

    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        backend = new AppServer();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().replaceAll("\\?.*", "");
                asked.add(request.getPath());
                for (Map.Entry<String, String> e : replies.entrySet()) {
                    if (path.endsWith(e.getKey())) {
                        return new MockResponse().setBody(e.getValue());
                    }
                }
                return backend.answer(request);
            }
        });
        server.start();
        ConfigManager.setServerUrl(server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        ConfigManager.setServerUrl(null);
        server.shutdown();
    }

    /** The first request the app made to the path, with its query; null if none. */
    protected String askedFor(String path) {
        synchronized (asked) {
            for (String p : asked) {
                if (p.startsWith(path)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Runs the main looper while background tasks work, until the condition holds (or 5 s). */
    protected static boolean idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts that the visible views under v show. */
    protected static String shownTexts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
