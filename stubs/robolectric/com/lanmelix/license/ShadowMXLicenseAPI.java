package com.lanmelix.license;

import android.content.Context;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for the vendor's native licence library (libLicenseApi behind {@link MXLicenseAPI}).
 * It answers the device's identities, derived from its build; every licence check refuses: no
 * licence file is ever valid here.
 */
@Implements(MXLicenseAPI.class)
public class ShadowMXLicenseAPI {

    /** Refused: the licence does not verify. */
    public static final int REFUSED = -1;

    @Implementation
    protected static int verify(Context context, int salt, String producLicensetId, String f) {
        return REFUSED;
    }

    @Implementation
    protected static int verifyID(String salt, String hardwareId, String ProductLicenseId, String f) {
        return REFUSED;
    }

    /** 2: past Android 9 the IMEI and serial can't be read, the ids come from getAdid / getAndroidId. */
    @Implementation
    protected static int getIdType(Context context) {
        return 2;
    }

    @Implementation
    protected static String generateHardwareID(Context context, int salt) {
        return id("hardware" + salt).replace("-", "");
    }

    @Implementation
    protected static String getAdid(Context context) {
        return id("adid");
    }

    @Implementation
    protected static String getAndroidId(Context context) {
        return id("android").substring(0, 16);
    }

    private static String id(String kind) {
        return UUID.nameUUIDFromBytes((kind + Build.MANUFACTURER + Build.MODEL + Build.FINGERPRINT).getBytes()).toString();
    }
}
