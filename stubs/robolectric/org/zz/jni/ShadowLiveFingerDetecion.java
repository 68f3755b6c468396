package org.zz.jni;

import android.content.Context;

import com.ixtavex.fingerprint.ShadowISOANSI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native live-finger detection (libsm92_93m_LFD_Residual behind
 * {@link LiveFingerDetecion}). Its authorisation and init always refuse, and detection answers
 * REFUSED until the library is authorised, which only a test's own call does ({@link #authorised}).
 * Detection is plain: a live finger presses ridges over the whole sensor, so the score is the share
 * of the image that carries ridges (the algorithm stand-in's ridge cells), 0..100.
 */
@Implements(LiveFingerDetecion.class)
public class ShadowLiveFingerDetecion {

    /** Refused: the device is not authorised for the algorithm. */
    public static final int REFUSED = -1;
    /** An image the library cannot read (null, or smaller than its width and height). */
    public static final int BAD_IMAGE = -2;

    /** Whether the library is authorised: never by the program here, only by a test's own call. */
    public static boolean authorised;

    /** 0 when detection may run on the image, else the library's error. */
    static int check(byte[] image, int width, int height) {
        if (!authorised) return REFUSED;
        return image == null || width < 1 || height < 1 || image.length < (long) width * height ? BAD_IMAGE : 0;
    }

    /** 0..100: the share of the image's grid cells that carry ridges. */
    public static int liveScore(byte[] image, int width, int height) {
        int ridgeCells = ShadowISOANSI.template(image, width, height)[19] & 0xff;
        return ridgeCells * 100 / (ShadowISOANSI.GRID * ShadowISOANSI.GRID);
    }

    /** The score a safety level (1..5) asks for: 50, 60 … 90. */
    public static int threshold(int level) {
        return 40 + 10 * level;
    }

    @Implementation
    protected static int authAlg(Context context, String szPlainText) {
        return REFUSED;
    }

    @Implementation
    protected static int zzSM92InitDevice(Context context) {
        return REFUSED;
    }

    @Implementation
    protected static int initAlg(String szPlainText) {
        return REFUSED;
    }

    /** pResult[0]: 0 live, 1 not live at that level. */
    @Implementation
    protected static int fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult) {
        int error = check(pImage, nImgWidth, nImgHeight);
        if (error != 0) return error;
        pResult[0] = liveScore(pImage, nImgWidth, nImgHeight) >= threshold(nSafeLevel) ? 0 : 1;
        return 0;
    }

    @Implementation
    protected static int fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult) {
        int error = check(pImage, nImgWidth, nImgHeight);
        if (error != 0) return error;
        pResult[0] = liveScore(pImage, nImgWidth, nImgHeight);
        return 0;
    }
}
