/*
 * Produces an RSA signature with SHA1withRSA over the UTF-8 bytes of a string. It uses a PKCS#8
 * private key given as text and decoded by Base64Codec, and returns the signature encoded by
 * Base64Codec.
 */
package com.pelverix.pay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

    public static String sign(String content, String privateKey) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64Codec.decode(privateKey));
            KeyFactory keyFac = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyFac.generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(priKey);
            signature.update(content.getBytes("UTF-8"));
            byte[] signed = signature.sign();
            return Base64Codec.encode(signed);
        } catch (Exception e) {
            // Any failure, such as a malformed key, is printed, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
}
