package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Part of the stand-in for the app's backend: a reply in one of the envelopes the app reads
 * (ApiResponse, ResultWrapper, plain text, raw JSON or a file).
 */
public class Reply {

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final int code;
    private final String contentType;
    private final byte[] body;

    private Reply(int code, String contentType, byte[] body) {
        this.code = code;
        this.contentType = contentType;
        this.body = body;
    }

    /** ApiResponse {status: 200, msg, t, data, code: 0, success: true}. */
    public static Reply api(Object data) {
        return api(200, "", 0, data);
    }

    /** ApiResponse with its own status, message and code. */
    public static Reply api(int status, String msg, int code, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.addProperty("t", now());
        o.add("data", toJson(data));
        o.addProperty("code", code);
        o.addProperty("success", status >= 200 && status < 300);
        return json(o);
    }

    /** The server's time as the app reads the envelope's t, "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /** ResultWrapper {status: "1", message, returnJSON, extendInfo, systemTime}. */
    public static Reply wrapper(Object returnJSON) {
        return wrapper("1", "", returnJSON, null);
    }

    public static Reply wrapper(String status, String message, Object returnJSON, Map<String, String> extendInfo) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        o.add("returnJSON", toJson(returnJSON));
        o.add("extendInfo", toJson(extendInfo));
        o.addProperty("systemTime", Data.clock());
        return json(o);
    }

    /** Any object as its JSON. */
    public static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(toJson(o)).getBytes(Data.UTF8));
    }

    public static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(Data.UTF8));
    }

    public static Reply bytes(byte[] b, String contentType) {
        return new Reply(200, contentType, b);
    }

    public static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(Data.UTF8));
    }

    public static Reply error(Exception e) {
        return new Reply(500, "text/plain", String.valueOf(e).getBytes(Data.UTF8));
    }

    static JsonElement toJson(Object o) {
        return o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o);
    }

    /** The part of the bytes that a Range "bytes=N-" asks for (206), else all of them. */
    public static Reply range(byte[] b, String contentType, String rangeHeader) {
        if (rangeHeader == null || !rangeHeader.startsWith("bytes=")) {
            return bytes(b, contentType);
        }
        String from = rangeHeader.substring(6).split("-")[0].trim();
        int start = from.isEmpty() ? 0 : Math.min(Integer.parseInt(from), b.length);
        byte[] part = java.util.Arrays.copyOfRange(b, start, b.length);
        Reply r = new Reply(206, contentType, part);
        r.contentRange = "bytes " + start + "-" + (b.length - 1) + "/" + b.length;
        return r;
    }

    private String contentRange;

    MockResponse toResponse() {
        MockResponse r = new MockResponse().setResponseCode(code).setHeader("Content-Type", contentType)
                .setBody(new Buffer().write(body));
        if (contentRange != null) {
            r.setHeader("Content-Range", contentRange);
        }
        return r;
    }
}
