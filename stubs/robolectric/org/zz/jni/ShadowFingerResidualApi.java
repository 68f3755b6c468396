package org.zz.jni;

import com.brivetec.finger.ShadowFingerprintScanner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the vendor's native residual (latent print) detection (libsm92_93m_LFD_Residual
 * behind {@link FingerResidualApi}). Its init always refuses, and detection answers REFUSED until
 * the library is authorised (see {@link ShadowLiveFingerDetecion#authorised}). Detection is plain:
 * what a finger leaves on the glass is faint, so the score is 100 less the image's contrast (the
 * standard deviation of its grey levels, at most 100).
 */
@Implements(FingerResidualApi.class)
public class ShadowFingerResidualApi {

    public static int residualScore(byte[] image, int width, int height) {
        return 100 - ShadowFingerprintScanner.contrast(Arrays.copyOf(image, width * height));
    }

    @Implementation
    protected static int initAlg(String szPlainText) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    /** pResult[0]: 1 a residue at that level (1..5), 0 none. */
    @Implementation
    protected static int fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult) {
        int error = ShadowLiveFingerDetecion.check(pImage, nImgWidth, nImgHeight);
        if (error != 0) return error;
        pResult[0] = residualScore(pImage, nImgWidth, nImgHeight) >= ShadowLiveFingerDetecion.threshold(nSafeLevel) ? 1 : 0;
        return 0;
    }

    @Implementation
    protected static int fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult) {
        int error = ShadowLiveFingerDetecion.check(pImage, nImgWidth, nImgHeight);
        if (error != 0) return error;
        pResult[0] = residualScore(pImage, nImgWidth, nImgHeight);
        return 0;
    }
}
