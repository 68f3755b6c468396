/*
 * Java front for the native LicenseApi library, which is loaded once when the class is
 * initialised. Every method except the generateHardwareID and verify convenience overloads is
 * native. Those two overloads pass a salt of 0, and FingerprintLicenseAPI uses them to build and
 * check fingerprint licences.
 */
package com.lanmelix.license;

import android.content.Context;

public class MXLicenseAPI {

    /**
     * Product ids passed to verify; FingerprintLicenseAPI's checkLicense passes LICENSE_FINGER.
     */
    public static final String LICENSE_FINGER = "mxFingerAPI"; //指纹注册认证授权
    public static final String LICENSE_FACE = "mxFaceAPI"; //人脸注册认证授权
    public static final String LICENSE_FINGER_N = "mxFingerSearchAPI"; //指纹搜索授权
    public static final String LICENSE_FACE_N = "mxFaceSearchAPI"; //人脸搜索授权

    static {
        System.loadLibrary("LicenseApi");
    }

    public static native String generateHardwareID(Context context, String salt, String producLicensetId);

    public static String generateHardwareID(Context context) {
        return generateHardwareID(context, 0);
    }

    public static native String generateHardwareID(Context context, int salt);

    public static native int verifyID(String salt, String hardwareId, String ProductLicenseId, String f);

    public static native String getApkSign(Context context);

    public static int verify(Context context, String producLicensetId, String f){
        return verify(context, 0, producLicensetId, f);
    }

    public static native int verify(Context context, int salt, String producLicensetId, String f);

    public static native String getAdid(Context context);

    public static native String getAndroidId(Context context);

    public static native int getIdType(Context context);

    public static native String getVersion();
}
