package commonutil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.api.ConfigManager;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The one okhttp client of the app and the helpers to build and run its requests. HttpClient and
 * HttpUtil are the same helpers under the names other files use.
 */
public class Http {

    public enum HttpMethod {
        GET, POST
    }

    /**
     * Short names for the methods.
     */
    public interface Method {
        HttpMethod GET = HttpMethod.GET;
        HttpMethod POST = HttpMethod.POST;
    }

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Adds each entry as a query parameter, url-encoded; null values are skipped. A url okhttp
     * cannot parse is returned unchanged.
     */
    public static String appendParams(String url, Map<String, ?> params) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || params == null || params.isEmpty()) {
            return url;
        }
        HttpUrl.Builder b = parsed.newBuilder();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                b.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return b.build().toString();
    }

    /**
     * A request with both header maps applied, the second one last. POST goes with an empty body.
     */
    public static Request buildRequest(String url, HttpMethod method, Map<String, String> customHeaders,
                                       Map<String, String> headers) {
        Request.Builder b = new Request.Builder().url(url);
        addHeaders(b, customHeaders);
        addHeaders(b, headers);
        if (method == HttpMethod.POST) {
            b.post(RequestBody.create(null, new byte[0]));
        } else {
            b.get();
        }
        return b.build();
    }

    private static void addHeaders(Request.Builder b, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                b.header(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Runs the request on the given client, or the shared one when null. The url passes through
     * ConfigManager.resolveUrl first, so a configured server receives every call.
     */
    public static Response execute(Request request, OkHttpClient httpClient) throws IOException {
        String resolved = ConfigManager.resolveUrl(request.url().toString());
        if (!resolved.equals(request.url().toString())) {
            request = request.newBuilder().url(resolved).build();
        }
        return (httpClient != null ? httpClient : client).newCall(request).execute();
    }

    public static void closeFileOutPutStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }
}
