package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend: its data set (the JSON files of stubs/server/data,
 * read from the class path under "server/data/"), its in-memory state (users and what each
 * route group keeps), the files it serves and the calls it was asked.
 */
public class Data {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final AppServer server;

    /** Every call asked, "METHOD /path?query", in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The app configs (key to text): the data set's, and the secrets made when the server starts. */
    public final Map<String, String> configs = new LinkedHashMap<String, String>();

    /** When the server started: limited-free times run from it. */
    public final long startTime = System.currentTimeMillis();

    /** What users and devices chose (preferences), by "who.key". */
    public final Map<String, String> prefs = new HashMap<String, String>();

    /** The stats and logs uploaded, and VIP download logs, each "path body", in order. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

    /** The chapters each user has bought: user id to chapter ids (the purchase paths add to it). */
    public final Map<String, java.util.Set<String>> bought = new HashMap<String, java.util.Set<String>>();

    /** Chapters added to the data set's books while the server runs, by book id, in order. */
    public final Map<String, List<JsonObject>> addedChapters = new HashMap<String, List<JsonObject>>();

    /** A chapter added to the book, as an author adds one: its addTime is the server's clock now. */
    public synchronized void addChapter(String bookId, JsonObject chapter) {
        chapter.addProperty("addTime", clock());
        if (!addedChapters.containsKey(bookId)) {
            addedChapters.put(bookId, new ArrayList<JsonObject>());
        }
        addedChapters.get(bookId).add(chapter);
    }

    /** Users by id. */
    public final Map<String, User> users = new LinkedHashMap<String, User>();

    /** The last SMS code sent to each phone, as the phone receives it. */
    public final Map<String, String> sms = new LinkedHashMap<String, String>();

    private final Map<String, JsonElement> loaded = new HashMap<String, JsonElement>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> fileTypes = new HashMap<String, String>();

    /** How far (ms) the server's clock runs ahead of this machine's: none when a server starts; a test moves it to another hour or weekday. */
    public static long clockShift;

    Data(AppServer server) {
        this.server = server;
        clockShift = 0;
    }

    /** The server's clock (ms), which its days and the replies' systemTime follow. */
    public static long clock() {
        return System.currentTimeMillis() + clockShift;
    }

    /** The data file stubs/server/data/NAME.json, parsed once; a copy that the caller may change. */
    public synchronized JsonElement json(String name) {
        JsonElement e = loaded.get(name);
        if (e == null) {
            e = new JsonParser().parse(new String(resource(name + ".json"), UTF8));
            loaded.put(name, e);
        }
        return e.deepCopy();
    }

    /** A file of the data set, stubs/server/data/NAME, as bytes. */
    public static byte[] resource(String name) {
        InputStream in = Data.class.getClassLoader().getResourceAsStream("server/data/" + name);
        if (in == null) {
            throw new IllegalArgumentException("no data file " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves the bytes at the path (GET, with Range). */
    public synchronized void file(String path, byte[] bytes, String contentType) {
        files.put(path, bytes);
        fileTypes.put(path, contentType);
    }

    /** The length of the file served at the path, 0 if none. */
    public synchronized int fileLength(String path) {
        byte[] b = files.get(path);
        return b == null ? 0 : b.length;
    }

    synchronized Reply serveFile(Call call) {
        byte[] b = files.get(call.path);
        return b == null ? null : Reply.range(b, fileTypes.get(call.path), call.header("Range"));
    }

    /** The user who makes the call, null when none is logged in or the id is unknown. */
    public synchronized User user(Call call) {
        return users.get(call.userId());
    }

    /** How many calls were made to the path. */
    public int count(String path) {
        int n = 0;
        synchronized (calls) {
            for (String c : calls) {
                String p = c.substring(c.indexOf(' ') + 1);
                if (p.equals(path) || p.startsWith(path + "?")) {
                    n++;
                }
            }
        }
        return n;
    }

    void log(Call call) {
        calls.add(call.method + " " + call.fullPath);
    }
}
