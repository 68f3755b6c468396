package org.zz.jni;

import android.content.Context;

/**
 * Live-detection entry points for LFDResidualApi92. zzSM92InitDevice authorizes first, then
 * initAlg runs only after FingerResidualApi.initAlg has returned 0.
 */
public class LiveFingerDetecion {
    static {
        // This is the same library as FingerResidualApi and SM93FingerLiveAndResidualApi, and a
        // repeated load of the same name is ignored.
        System.loadLibrary("sm92_93m_LFD_Residual");
    }

    public static native int authAlg(Context context, String szPlainText);

    /**
     * 设备授权接口，授权成功前禁止调用算法
     *
     * @param context 上下文
     * @return 0：成功
     */
    public static native int zzSM92InitDevice(Context context);

    /**
     * 初始化活体检测算法
     *
     * @param szPlainText 授权信息
     * @return 0：成功
     */
    public static native int initAlg(String szPlainText);

    /**
     * 释放算法
     *
     * @return 0：成功
     */
    public static native int freeAlg();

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
    public static native int fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult);

    /**
     * 指纹活体检测，按安全级别并附带图像质量分数
     */
    public static native int fingerLiveWithLevelQuality(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel,int nQualityScore, int[] pResult);


    /**
     * 指纹活体检测，返回分数
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static native int fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult);

    /**
     * 获取算法版本，在初始化成功后才能使用
     *
     * @return 算法版本号
     */
    public static native String getAlgVersion();
}
