package com.pelverix.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts what the app sends to the web pages of the server (a login, a user id) with the
 * server's RSA public key: RSA/ECB/PKCS1Padding, in blocks the key allows, as url-safe Base64
 * without line breaks. The key is read from a stream, as PEM or DER (X.509), and the stream is closed.
 */
public class CryptoUtils {

    public static String encrypt(String text, InputStream publicKey) {
        try {
            return Base64.encodeToString(rsa(text, publicKey), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    private static byte[] rsa(String text, InputStream publicKey) throws Exception {
        PublicKey key = readKey(publicKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = text.getBytes("UTF-8");
        int block = (((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return out.toByteArray();
    }

    /**
     * A user id as encrypt gives it.
     */
    public static String encryptUserId(String userId, InputStream publicKey) {
        return encrypt(userId, publicKey);
    }

    private static PublicKey readKey(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
        byte[] der = bos.toByteArray();
        String text = new String(der, "US-ASCII");
        if (text.contains("-----BEGIN")) {
            der = Base64.decode(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }
}
