package org.zz.jni;

import android.content.Context;
import android.util.Log;

/**
 * 活体检测与残留检测 合并
 */
public class LFDResidualApi92 {

    private static int initState = -1;
    private static int authAlg = -1;

    /**
     * With needAuth false, no native call is made and authAlg is set to 0, so this call does not
     * load the native library.
     */
    public static int authAlg(Context context, boolean needAuth) {
        if(needAuth) {
            authAlg = LiveFingerDetecion.zzSM92InitDevice(context);
        }else{
            authAlg=0;
        }

        return authAlg;

    }

    public static int init() {
        if (authAlg < 0) {
            return authAlg;
        }

        // The residual algorithm goes first. The live algorithm is initialized only when this
        // returns 0, and initState keeps the first nonzero code.
        initState = FingerResidualApi.initAlg("");
        if (initState == 0) {
            initState = LiveFingerDetecion.initAlg("");
        }

        return initState;
    }

    public static int free() {
        if (authAlg < 0) {
            return authAlg;
        }
        // Frees in init() order, and a failed residual free skips the live one. authAlg and
        // initState go back to -1 only when both return 0.
        int re = FingerResidualApi.freeAlg();
        Log.d("92M", "LiveFingerDetecion freeAlg ： " + re);
        if (re == 0) {
            re = LiveFingerDetecion.freeAlg();
            Log.d("92M", "LiveFingerDetecion freeAlg ： " + re);
        }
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
        // Both must be exactly 0, so a positive authorization code counts as not initialized.
        return initState == 0 && authAlg == 0;
    }

    /**
     * 获取活体检测算法版本，在初始化成功后才能使用
     */
    public static String getLFDAlgVersion() {
        if (!isInited()) return null;
        return LiveFingerDetecion.getAlgVersion();
    }

    /**
     * 获取残留检测算法版本，在初始化成功后才能使用
     */
    public static String getRFDAlgVersion() {
        if (!isInited()) return null;
        return FingerResidualApi.getAlgVersion();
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
        // There is no authAlg guard here, so the native call runs regardless of authorization or
        // the init() result.
        return FingerResidualApi.fingerResidualWithLevel(pImage, nImgWidth, nImgHeight, nSafeLevel, pResult);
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
        return FingerResidualApi.fingerResidualWithScore(pImage, nImgWidth, nImgHeight, pResult);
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
         return LiveFingerDetecion.fingerLiveWithLevel(pImage, nImgWidth, nImgHeight, nSafeLevel, pResult);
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
        return LiveFingerDetecion.fingerLiveWithScore(pImage, nImgWidth, nImgHeight, pResult);
    }
}
