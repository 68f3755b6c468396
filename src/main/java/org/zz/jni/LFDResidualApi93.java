/*
 * Puts the SM93 native live-finger and residual-fingerprint algorithms behind a single static
 * facade. The expected order is authAlg, then init, then detection or version calls, and finally
 * free. Three shared static codes (soState, initState, authAlg) record the progress through that
 * order and gate each later call. Detection passes when only the authorisation code is
 * non-negative, whereas the version getters require all three codes to be exactly zero.
 */
package org.zz.jni;

import android.content.Context;
import android.util.Log;

/**
 * 活体检测与残留检测 合并
 */
public class LFDResidualApi93 {
    public final static int ERROR_NOT_LOAD = -1;
    public final static int ERROR_NO_LIB = -2;

    /**
     * Is -1 before the first authAlg call and 0 after it; when it holds ERROR_NO_LIB, authAlg
     * returns -2 immediately on every later call.
     */
    private static int soState = -1;

    private static int initState = ERROR_NOT_LOAD;
    /**
     * Stores the latest zzInitDevice code; for example, a return of 2 clears the "< 0" guards yet
     * fails isInited, so detection proceeds but the version getters give null.
     */
    private static int authAlg = ERROR_NOT_LOAD;

    public static int authAlg(Context context) {
        if (soState == ERROR_NO_LIB) {
            return ERROR_NO_LIB;
        } else if (soState == ERROR_NOT_LOAD) {
            try {
                soState = 0;
            } catch (UnsatisfiedLinkError e) {
                // so 没有加载到
                soState = ERROR_NO_LIB;
                return ERROR_NO_LIB;
            }
        }
        // A first call into SM93FingerLiveAndResidualApi triggers its static block, which loads
        // the native library.
        authAlg = SM93FingerLiveAndResidualApi.zzInitDevice(context);
        return authAlg;
    }

    public static int init() {
        if (authAlg < 0) {
            return authAlg;
        }
        // Residual init runs before live init, and live init runs only when residual init returns
        // 0, so initState reports the first failing code.
        initState = SM93FingerLiveAndResidualApi.initSM93RFDAlg("");
        Log.d("93M", "initRFDAlg ： " + initState);
        if (initState == 0) {
            initState = SM93FingerLiveAndResidualApi.initSM93LFDAlg("");
            Log.d("93M", "initAlg ： " + initState);
        }
        return initState;
    }

    public static int free() {
        if (authAlg < 0) {
            return authAlg;
        }
        // A non-zero result from releasing the residual algorithm means the live algorithm is not
        // released.
        int re = SM93FingerLiveAndResidualApi.freeSM93RFDAlg();
        Log.d("93M", "freeRFDAlg ： " + re);
        if (re == 0) {
            re = SM93FingerLiveAndResidualApi.freeSM93LFDAlg();
            Log.d("93M", "freeAlg ： " + re);
        }
        // Resets happen only after both releases return 0, which forces another authAlg call
        // before init or detection; a failed free leaves every code unchanged.
        if (re == 0) {
            authAlg = -1;
            initState = -1;
        }

        return re;

    }

    /**
     * 检查算法是否已经初始化成功
     *
     * @return true 算法初始化成功
     */
    public static boolean isInited() {
        return soState == 0 && initState == 0 && authAlg == 0;
    }

    /**
     * 获取活体检测算法版本，在初始化成功后才能使用
     */
    public static String getLFDAlgVersion() {
        if (!isInited()) return null;
        return SM93FingerLiveAndResidualApi.getSM93LFDAlgVersion();
    }

    /**
     * 获取残留检测算法版本，在初始化成功后才能使用
     */
    public static String getRFDAlgVersion() {
        if (!isInited()) return null;
        return SM93FingerLiveAndResidualApi.getSM93RFDAlgVersion();
    }

    /**
     * 指纹残留检测，按安全级别
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param nSafeLevel 安全等级
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static int fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult) {
        // The guard tests the authorisation code alone, so detection reaches native code even when
        // init failed, and a code of -1 before authAlg or after free is returned.
        if (authAlg < 0) {
            return authAlg;
        }
        return SM93FingerLiveAndResidualApi.SM93fingerResidualWithLevel(pImage, nImgWidth, nImgHeight, nSafeLevel, pResult);
    }

    /**
     * 指纹残留检测，返回分数
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static int fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult) {
        if (authAlg < 0) {
            return authAlg;
        }
        return SM93FingerLiveAndResidualApi.SM93fingerResidualWithScore(pImage, nImgWidth, nImgHeight, pResult);
    }


    /**
     * 指纹活体检测，按安全级别
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param nSafeLevel 安全等级
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static int fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult) {
        // Has the same authorisation-only guard as the residual methods.
        if (authAlg < 0) {
            return authAlg;
        }
        return SM93FingerLiveAndResidualApi.SM93fingerLiveWithLevel(pImage, nImgWidth, nImgHeight, nSafeLevel, pResult);
    }


    /**
     * 指纹活体检测，返回分数
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static int fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult) {
        // Uses the same guard; the image, dimensions and result array go straight to native code.
        if (authAlg < 0) {
            return authAlg;
        }
        return SM93FingerLiveAndResidualApi.SM93fingerLiveWithScore(pImage, nImgWidth, nImgHeight, pResult);
    }
}
