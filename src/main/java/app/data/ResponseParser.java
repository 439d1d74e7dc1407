package app.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import commonutil.JsonUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import network.DataConvertException;
import network.HttpErrorException;
import network.RequestException;
import okhttp3.Response;

/**
 * Reads an HTTP reply into the asked type and closes it. A reply that is not 2xx throws
 * HttpErrorException, a body that breaks off RequestException, a body that does not parse
 * DataConvertException; each carries the requested url.
 */
public class ResponseParser {

    private static final ResponseParser defaultInstance = new ResponseParser();

    public static ResponseParser getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * String gives the body text, Bitmap the decoded image, any other type Gson's reading of the
     * JSON body.
     */
    @SuppressWarnings("unchecked")
    public <T> T handResposne(Response resp, Type type) throws RequestException, HttpErrorException, DataConvertException {
        String url = resp.request().url().toString();
        byte[] body;
        try {
            if (!resp.isSuccessful()) {
                throw new HttpErrorException(url, resp.code());
            }
            body = resp.body() == null ? new byte[0] : resp.body().bytes();
        } catch (IOException e) {
            throw new RequestException(url, e);
        } finally {
            resp.close();
        }
        try {
            if (type == String.class) {
                return (T) new String(body, Charset.forName("UTF-8"));
            }
            if (type == Bitmap.class) {
                return (T) BitmapFactory.decodeByteArray(body, 0, body.length);
            }
            return JsonUtil.getGson().fromJson(new String(body, Charset.forName("UTF-8")), type);
        } catch (Exception e) {
            throw new DataConvertException(url, e);
        }
    }
}
