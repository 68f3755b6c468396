/*
 * Robolectric shadow for the SM93 native API: the six init and authorisation calls return
 * ShadowLiveFingerDetecion.REFUSED whatever their arguments, while the four detection calls pass
 * their arguments unchanged to the live and residual shadows and return their result.
 */
package org.zz.jni;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native live and residual detection of the SM93 module
 * (libsm92_93m_LFD_Residual behind {@link SM93FingerLiveAndResidualApi}): authorisation and init
 * always refuse; detection computes what the live and residual stand-ins compute, and like them
 * answers REFUSED until the library is authorised.
 */
@Implements(SM93FingerLiveAndResidualApi.class)
public class ShadowSM93FingerLiveAndResidualApi {

    @Implementation
    protected static int zzInitDevice(Context context) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    @Implementation
    protected static int zzAuthSysFile(Context context) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    @Implementation
    protected static int zzAuthBluetooth(Context context, String path) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    @Implementation
    protected static int SM93authAlg(Context context, String szPlainText) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    @Implementation
    protected static int initSM93RFDAlg(String szPlainText) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    @Implementation
    protected static int initSM93LFDAlg(String szPlainText) {
        return ShadowLiveFingerDetecion.REFUSED;
    }

    @Implementation
    protected static int SM93fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult) {
        return ShadowLiveFingerDetecion.fingerLiveWithLevel(pImage, nImgWidth, nImgHeight, nSafeLevel, pResult);
    }

    @Implementation
    protected static int SM93fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult) {
        return ShadowLiveFingerDetecion.fingerLiveWithScore(pImage, nImgWidth, nImgHeight, pResult);
    }

    @Implementation
    protected static int SM93fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult) {
        return ShadowFingerResidualApi.fingerResidualWithLevel(pImage, nImgWidth, nImgHeight, nSafeLevel, pResult);
    }

    @Implementation
    protected static int SM93fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult) {
        return ShadowFingerResidualApi.fingerResidualWithScore(pImage, nImgWidth, nImgHeight, pResult);
    }
}
