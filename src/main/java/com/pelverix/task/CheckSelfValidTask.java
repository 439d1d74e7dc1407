/*
 * Checks that the app's signing certificate matches the MD5 fingerprint stored in resources,
 * giving true on a match and false on a mismatch. Debug builds skip the check. The current
 * fingerprint is kept in a static reference shared by all instances once it has been computed as a
 * non-empty value.
 */
package com.pelverix.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.Log;

import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AppConfig2;

import commonutil.StringUtil;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

public class CheckSelfValidTask extends BaseRoboAsyncTask {
    public CheckSelfValidTask(Context context) {
        super(context);
    }

    protected Boolean checkSignature() throws Exception {
        if (AppConfig2.isDebugModel()) {
            return true;
        }
        String validSignInfo = getValidSignature();
        String curSignInfo = cachedSignature.get();
        // A failed computation yields an empty string, which is not cached, so a later task tries
        // again; an empty value also lets the check pass.
        if (StringUtil.isEmpty(curSignInfo)) {
            curSignInfo = computeSignatureMd5(getContext());
            if (StringUtil.isNotEmpty(curSignInfo)) {
                cachedSignature.set(curSignInfo);
            }
        }
        Log.e(tag, "validSignInfo=" + validSignInfo + ",curSignInfo=" + curSignInfo);
        if (StringUtil.isNotEmpty(curSignInfo)) {
            if (!validSignInfo.equalsIgnoreCase(curSignInfo)) {
                return false;
            }
        }
        return true;
    }

    private String getValidSignature() {
        String signInfo = null;
        try {
            Context ctx = getContext();
            if (ctx == null) {
                ctx = SupperApplication.getInstance();
            }
            Resources resources = ctx.getResources();
            signInfo = resources.getString(R.string.app_cert_md5);
            // The resource may be written with colons and in any case; ab:cd:ef becomes ABCDEF,
            // matching the computed form.
            signInfo = StringUtil.toUpperCase(signInfo).trim().replace(":", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signInfo;
    }

    /**
     * Shared by all tasks in the process, so the package manager is queried only until one
     * non-empty value is stored.
     */
    private volatile static AtomicReference<String> cachedSignature = new AtomicReference<String>();

    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String computeSignatureMd5(Context ctx) {
        String resultHexString = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pis = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pis.signatures;
            // Only the first signature is fingerprinted.
            byte[] bs = signatures[0].toByteArray();
            MessageDigest ms = MessageDigest.getInstance("MD5");
            ms.update(bs);
            byte[] digest = ms.digest();
            int len = digest.length;
            char[] cs = new char[len << 1];
            int k = 0;
            for (int i = 0; i < len; i++) {
                int b = digest[i];
                // b is the sign-extended byte, so the mask keeps just the high nibble. Byte 0xA3
                // gives 'a' then '3', and the 16 MD5 bytes give 32 characters, upper-cased on
                // return.
                cs[k++] = HEX_DIGITS[b >>> 4 & 0xf];
                cs[k++] = HEX_DIGITS[b & 0xf];
            }
            resultHexString = new String(cs);
        } catch (Exception e) {
            e.printStackTrace();
            resultHexString = "";
        }
        return StringUtil.toUpperCase(resultHexString);
    }


    @Override
    protected Object run() throws Exception {
        return checkSignature();
    }
}
