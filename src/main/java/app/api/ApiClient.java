package app.api;

import android.content.Context;
import android.util.Base64;

import app.data.ResponseParser;
import app.exception.CancelException;
import app.exception.KeyedException;

import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.ApiRequest;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.BaseRequest;
import com.pelverix.service.SettingService;
import com.pelverix.util.DeviceInfo;

import commonutil.Http;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import network.RequestException;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the app's API clients: the addresses, the shared parameters and tokens, and the HTTP
 * calls with their error mapping.
 * <p>
 * A call that does not reach the server throws RequestException (the url and the cause); the reply
 * is read by ResponseParser (HttpErrorException, DataConvertException). throwOnBadResult and validateResponse turn a bad ApiResponse into
 * a KeyedException keyed by the endpoint's file name.
 */
public class ApiClient {

    protected static final String TAG = "ApiClient";

    /**
     * A parameter of postJson that is not sent: the least milliseconds between two calls of the
     * same url. A call that comes sooner is cancelled.
     */
    public static final String KEY_INVOKE_TIME_INTERVAL = "__KEY_INVOKE_TIME_INTERVAL__";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // ------------------------------------------------------------------ addresses

    public static String getScheme() {
        return "https://";
    }

    public static String getMainHost() {
        return ConfigManager.getMainHost();
    }

    public static String getMainBaseUrl() {
        return getMainHost() + "/GoodBooks";
    }

    /**
     * A full url is kept. A name such as "GetBooks" goes under the main base, a path such as
     * "/Api/User/UserDetail" is put after it, one that already starts with "/GoodBooks/" after the host.
     */
    public static String toMainUrl(String nameOrPath) {
        if (nameOrPath != null && nameOrPath.startsWith("/GoodBooks/")) {
            return join(getMainHost(), nameOrPath);
        }
        return join(getMainBaseUrl(), nameOrPath);
    }

    public static String toWebApiUrl(String path) {
        return join(ConfigManager.getWebApiBaseUrl(), path);
    }

    /**
     * Images and files the server names by path; a full url or an empty one is kept.
     */
    public static String toGoodBooksUrl(String path) {
        if (StringUtil.isEmpty(path)) {
            return path;
        }
        return join(getMainBaseUrl(), path);
    }

    /**
     * Pages of the web side, e.g. "/page/spa/bookBag.html?bagId=1".
     */
    public static String toResourceUrl(String path) {
        return join(getMainHost(), path);
    }

    private static String join(String base, String path) {
        if (path == null) {
            return base;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * The last path segment, e.g. ".../Api/User/UserDetail?x=1" gives "UserDetail". It keys the
     * errors of an endpoint.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ------------------------------------------------------------------ parameters and tokens

    public static String getChannelId(Context context) {
        return SupperApplication.getChannelName();
    }

    /**
     * The device's description plus device id, app version and channel.
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> buildDeviceParams() {
        Map<String, Object> m = new HashMap<>();
        Map<String, String> info = DeviceInfo.getDeviceInfo();
        if (info != null) {
            m.putAll(info);
        }
        m.put("deviceId", SettingService.getDeviceID());
        m.put("version", SettingService.getVersionName());
        m.put("channelId", SupperApplication.getChannelName());
        m.put("platform", "android");
        return (Map<String, V>) m;
    }

    /**
     * The form fields every old-style call carries.
     */
    public static Map<String, String> buildCommonParams() {
        Map<String, String> m = new HashMap<>();
        m.put("deviceID", SettingService.getDeviceID());
        m.put("clientVersion", SettingService.getVersionName());
        m.put("channelId", SupperApplication.getChannelName());
        m.put("deviceType", "Android");
        m.put("userId", ApiRequest.getUserId());
        return m;
    }

    public static Map<String, String> buildUserParams(String userId) {
        Map<String, String> m = buildCommonParams();
        m.put("userId", userId);
        return m;
    }

    /**
     * The headers every call carries, with the given ones added.
     */
    public static Map<String, String> buildHeaders(Map<String, String> extra) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("IrcUserId", ApiRequest.getUserId());
        m.put("IrcChannel", String.valueOf(SupperApplication.getChannelName()));
        m.put("IrcVersion", String.valueOf(SettingService.getVersionName()));
        if (extra != null) {
            m.putAll(extra);
        }
        return m;
    }

    /**
     * A signed token of the device params for the user; null takes the logged-in user.
     */
    public static String buildJwtToken(String userId) {
        Map<String, Object> claims = ApiClient.<Object>buildDeviceParams();
        claims.put("userId", userId != null ? userId : ApiRequest.getUserId());
        return signJwt(claims);
    }

    /**
     * A JWT (HS256) of the claims, signed with ConfigManager's secret.
     */
    private static String signJwt(Map<String, ?> claims) {
        Map<String, Object> payload = new HashMap<>(claims);
        payload.put("iat", System.currentTimeMillis() / 1000);
        String body = ConfigManager.buildJwtHeader() + "." + base64Url(JsonUtil.getGson().toJson(payload).getBytes(utf8()));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ConfigManager.getJwtSecret().getBytes(utf8()), "HmacSHA256"));
            return body + "." + base64Url(mac.doFinal(body.getBytes(utf8())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The token as the header the server reads, "commonParam".
     */
    public static Map<String, String> buildJwtClaims(Map<String, ?> claims) {
        Map<String, String> m = new HashMap<>();
        m.put("commonParam", signJwt(claims));
        return m;
    }

    private static String base64Url(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static java.nio.charset.Charset utf8() {
        return java.nio.charset.Charset.forName("UTF-8");
    }

    protected String md5(String text) {
        return StringUtil.toLowerCase(Md5Util.toMd5(text));
    }

    // ------------------------------------------------------------------ result checks

    /**
     * 2xx statuses are successes.
     */
    protected boolean isNotSuccessCode(int status) {
        return status < 200 || status >= 300;
    }

    /**
     * Only 200 is ok; other successes carry no usable data.
     */
    protected boolean isNotOkCode(int status) {
        return status != 200;
    }

    /**
     * A missing reply and a failed status throw, keyed by tag; the data may still be null.
     */
    protected void throwOnBadResult(ApiResponse<?> resp, String tag) throws KeyedException {
        if (resp == null) {
            throw new KeyedException(tag, "data convert exception");
        }
        if (isNotSuccessCode(resp.getStatus())) {
            KeyedException e = new KeyedException(tag, "status invalid");
            e.setDetail(resp.getStatus() + ":" + resp.getMsg());
            throw e;
        }
    }

    /**
     * throwOnBadResult keyed by the request's file name, and a reply without data throws too.
     */
    protected void validateResponse(ApiResponse<?> resp, BaseRequest req) throws KeyedException {
        String tag = getFileNameFromUrl(req.getUrl());
        throwOnBadResult(resp, tag);
        if (resp.getData() == null) {
            throw new KeyedException(tag, "data empty");
        }
    }

    // ------------------------------------------------------------------ calls

    /**
     * Runs a described request: the caller's params go in as its cbd part, a GET sends the send map
     * as query, a POST as a JSON body; the request's headers, verify headers and, when it uses
     * JWT, the token go as headers. The body is parsed into type.
     */
    protected <T> T requestWithConfig(BaseRequest req, Map<String, Object> params, Type type) throws Exception {
        req.setCbdParamMap(params);
        Map<String, Object> send = req.getSendMap();
        Map<String, String> headers = new LinkedHashMap<>();
        if (req.getHeaderMap() != null) {
            headers.putAll(req.getHeaderMap());
        }
        if (req.getVerifyMap() != null) {
            headers.putAll(req.getVerifyMap());
        }
        if (req.isUseJWT()) {
            headers.putAll(buildJwtClaims(req.getCSIParamMap()));
        }
        String url = req.getUrl();
        Request.Builder b = new Request.Builder();
        if (req.getMethod() == Http.HttpMethod.POST) {
            b.url(url).post(RequestBody.create(JSON, JsonUtil.getGson().toJson(send)));
        } else {
            b.url(Http.appendParams(url, send)).get();
        }
        addHeaders(b, headers);
        return call(url, b.build(), type);
    }

    /**
     * A described request whose reply is an ApiResponse of dataType; a bad reply or one without
     * data throws, keyed by the endpoint. Returns the data.
     */
    protected <T> T requestData(BaseRequest req, Map<String, Object> params, Type dataType) throws Exception {
        ApiResponse<T> resp = requestWithConfig(req, params, TypeToken.getParameterized(ApiResponse.class, dataType).getType());
        validateResponse(resp, req);
        return resp.getData();
    }

    /**
     * A described request that only acts: true once the reply's status is a success.
     */
    protected boolean requestOk(BaseRequest req, Map<String, Object> params) throws Exception {
        ApiResponse<?> resp = requestWithConfig(req, params, ApiResponse.class);
        throwOnBadResult(resp, getFileNameFromUrl(req.getUrl()));
        return true;
    }

    /**
     * The request parameters from key, value pairs.
     */
    protected static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return m;
    }

    /**
     * A POST of body as JSON with the given headers.
     */
    protected <T> T postBody(String url, Object body, Type type, Map<String, String> headers) throws Exception {
        Request.Builder b = new Request.Builder().url(url).post(RequestBody.create(JSON, JsonUtil.getGson().toJson(body)));
        addHeaders(b, headers);
        return call(url, b.build(), type);
    }

    /**
     * A form POST.
     */
    protected <T> T postJson(String url, Map<String, ?> params, Type type) throws Exception {
        return postJsonWithHeaders(url, params, type, null);
    }

    protected <T> T postJsonWithHeaders(String url, Map<String, ?> params, Type type, Map<String, String> headers) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            Map<String, Object> p = new HashMap<String, Object>(params);
            Object interval = p.remove(KEY_INVOKE_TIME_INTERVAL);
            if (interval != null) {
                throttle(url, Long.parseLong(String.valueOf(interval)));
            }
            for (Map.Entry<String, Object> e : p.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    form.add(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        Request.Builder b = new Request.Builder().url(url).post(form.build());
        addHeaders(b, headers);
        return call(url, b.build(), type);
    }

    private static synchronized void throttle(String url, long interval) throws CancelException {
        long now = System.currentTimeMillis();
        if (now - BaseRequest.getLastExecTime(url) < interval) {
            throw new CancelException();
        }
        BaseRequest.setLastExecTime(url);
    }

    protected <T> T getJson(String url, Type type) throws Exception {
        return getJsonWithParams(url, null, type);
    }

    protected <T> T getJsonWithParams(String url, Map<String, ?> params, Type type) throws Exception {
        String full = Http.appendParams(url, params);
        return call(url, new Request.Builder().url(full).get().build(), type);
    }

    /**
     * A multipart POST of the form fields and the files, each file under its key.
     */
    protected <T> T uploadFiles(Map<String, File> files, String url, Map<String, ?> params, Type type) throws Exception {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean added = false;
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    mb.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
                    added = true;
                }
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                // a null file (a book list has none) sends only the fields
                if (e.getValue() == null) {
                    continue;
                }
                mb.addFormDataPart(e.getKey(), e.getValue().getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), e.getValue()));
                added = true;
            }
        }
        if (!added) {
            mb.addFormDataPart("", "");
        }
        return call(url, new Request.Builder().url(url).post(mb.build()).build(), type);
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
     * Runs the request and reads the reply into type; a call that does not reach the server throws
     * RequestException with the url asked for.
     */
    private static <T> T call(String url, Request request, Type type) throws Exception {
        Response resp;
        try {
            resp = Http.execute(request, null);
        } catch (IOException e) {
            throw new RequestException(url, e);
        }
        return ResponseParser.getDefaultInstance().handResposne(resp, type);
    }
}
