/*
 * Computes the SHA-1 fingerprint of the running app's first signing certificate and returns it as
 * lowercase hex, or an empty string if any step throws.
 */
package com.lanmelix.license;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;

public class SigningInfoUtils {

    //获取上下文中的应用签名SHA1
    public static String getAppSignSHA1(Context context) {
        try {
            Signature signature;
            // SigningInfo exists from API 28; older releases read the deprecated signatures field
            // instead, and either way only the first signer is hashed.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                Signature[] signatures = signingInfo.getApkContentsSigners();
                signature = signatures[0];
            }
            else{
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signature = packageInfo.signatures[0];
            }
            // The digest covers the signer's encoded bytes, so the same signing certificate always
            // yields the same string.
            byte[] byteStr = signature.toByteArray();

            StringBuilder md5StrBuff = new StringBuilder();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(byteStr);
            byte[] byteArray = messageDigest.digest();


            for (byte b : byteArray) {
                // b & 0xFF maps the signed byte to 0..255; values below 16 give one hex digit and
                // get a leading zero, e.g. 0x0A becomes "0a", so the 20-byte digest always gives
                // 40 characters.
                if (Integer.toHexString(b & 0xFF).length() == 1) {
                    md5StrBuff.append("0").append(Integer.toHexString(b & 0xFF));
                } else {
                    md5StrBuff.append(Integer.toHexString(b & 0xFF));
                }
            }
            return md5StrBuff.toString();
        } catch (Exception e) {
            // Any failure, such as an unknown package or an empty signer array, returns "" instead
            // of propagating.
            return "";
        }
    }

}
