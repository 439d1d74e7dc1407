// Stand-in for the app's hidden key holder, which the first commit names android.support.v4.view.ScrollView
// and which no library has: the server's RSA public key (k1, PEM or DER) and the value that signs the SMS code
// request (k3) come from the app configs "rsa_public_key" and "sms_sign_key" that the server hands out
// (ConfigManager); the hidden copies are not decoded. Without a config they are empty. The Alipay signing
// key (c) is none shipped: an RSA key made here the first time it is asked.
package android.support.v4.view;

import android.content.Context;

import app.api.ConfigManager;

import com.pelverix.base.SupperApplication;
import com.pelverix.pay.Base64Codec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyPairGenerator;

public class ScrollView {

    private static String signingKey;

    public static InputStream k1() {
        return new ByteArrayInputStream(config("rsa_public_key").getBytes(Charset.forName("UTF-8")));
    }

    public static String k3() {
        return config("sms_sign_key");
    }

    /** Alipay partner id and seller id: none here, the pay stand-in answers unpaid. */
    public static String a() {
        return "";
    }

    public static String b() {
        return "";
    }

    /** The order's signing key, PKCS#8 in Base64: made the first time it is asked. */
    public static synchronized String c() {
        if (signingKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                signingKey = Base64Codec.encode(generator.generateKeyPair().getPrivate().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return signingKey;
    }

    /** The native self-check; without the native library it never passes. */
    public static String z(Context context) {
        return "unavailable";
    }

    /**
     * PalmDoc (LZ77) decompression of one MOBI text record, which the format needs: the first
     * count bytes of data, as UTF-8 text.
     */
    public static String decode(byte[] data, int count) {
        byte[] out = new byte[Math.max(count, 0) * 8 + 16];
        int o = 0;
        int i = 0;
        while (i < count) {
            if (o + 16 > out.length) {
                byte[] bigger = new byte[out.length * 2];
                System.arraycopy(out, 0, bigger, 0, o);
                out = bigger;
            }
            int c = data[i++] & 0xff;
            if (c == 0 || (c >= 0x09 && c <= 0x7f)) {
                out[o++] = (byte) c;
            } else if (c <= 0x08) {
                // a run of c literal bytes
                for (int n = 0; n < c && i < count; n++) {
                    out[o++] = data[i++];
                }
            } else if (c >= 0xc0) {
                // a space and a character
                out[o++] = ' ';
                out[o++] = (byte) (c ^ 0x80);
            } else if (i < count) {
                // a copy of earlier text: 11 bits of distance, 3 bits of length less 3
                int pair = (c << 8) | (data[i++] & 0xff);
                int distance = (pair >> 3) & 0x7ff;
                int length = (pair & 0x07) + 3;
                if (distance == 0 || distance > o) {
                    continue;
                }
                for (int n = 0; n < length; n++) {
                    out[o] = out[o - distance];
                    o++;
                }
            }
        }
        return new String(out, 0, o, Charset.forName("UTF-8"));
    }

    private static String config(String key) {
        String value = ConfigManager.readLocalConfig(SupperApplication.getAppContext(), key);
        return value != null ? value : "";
    }
}
