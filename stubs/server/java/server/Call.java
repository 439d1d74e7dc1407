package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * Part of the stand-in for the app's backend: one request as the handlers read it. Its params
 * are the query's, a form body's, a flat JSON body's and a multipart body's text fields; a
 * multipart body's files are in {@link #files}.
 */
public class Call {

    public final String method;
    /** The path without its query. */
    public final String path;
    /** The path with its query. */
    public final String fullPath;
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    /** The file names that the multipart body gave its files, by field. */
    public final Map<String, String> fileNames = new LinkedHashMap<String, String>();
    public final byte[] body;
    private final RecordedRequest request;

    Call(RecordedRequest request) {
        this.request = request;
        method = request.getMethod();
        String full = request.getPath();
        fullPath = full;
        int q = full.indexOf('?');
        path = q < 0 ? full : full.substring(0, q);
        if (q >= 0) {
            parseForm(full.substring(q + 1));
        }
        body = request.getBody().readByteArray();
        String type = header("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(text());
        } else if (type.startsWith("multipart/")) {
            parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0 && text().trim().startsWith("{")) {
            try {
                JsonObject o = new JsonParser().parse(text()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } catch (RuntimeException notJson) {
                // a body of another kind: the handler reads it whole
            }
        }
    }

    /** The address of the server that the call reached, e.g. "http://127.0.0.1:40123". */
    public String base() {
        return "http://" + header("Host");
    }

    public String header(String name) {
        return request.getHeader(name);
    }

    /** The body as text. */
    public String text() {
        return new String(body, Data.UTF8);
    }

    /** The param of this name, else one of the same name in another case; null if none. */
    public String param(String name) {
        if (params.containsKey(name)) {
            return params.get(name);
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The first of the names that has a non-empty value, else the default. */
    public String param(String def, String... names) {
        for (String n : names) {
            String v = param(n);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return def;
    }

    public int intParam(String name, int def) {
        String v = param(name);
        try {
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The calling user's id: the IrcUserId header, else a user id param; "" if none. */
    public String userId() {
        String h = header("IrcUserId");
        if (h != null && !h.isEmpty()) {
            return h;
        }
        return param("", "userId", "userID", "UserId", "BookStore_uID", "VIPUserID", "uid");
    }

    private void parseForm(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(k, v);
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(pair, "");
            }
        }
    }

    private void parseMultipart(String boundary) {
        byte[] sep = ("--" + boundary).getBytes(Data.UTF8);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(Data.UTF8), start);
            int next = indexOf(body, sep, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, Data.UTF8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                files.put(name, content);
                fileNames.put(name, fileName);
            } else if (name != null) {
                params.put(name, new String(content, Data.UTF8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
