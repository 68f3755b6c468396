package org.zz.jni;

import android.content.Context;

/**
 * Residual (RFD) and live (LFD) calls used by LFDResidualApi and LFDResidualApi93. The order is
 * zzInitDevice, then initSM93RFDAlg before initSM93LFDAlg, and frees follow the same RFD-then-LFD
 * order. The wrappers call the version getters only once isInited() holds.
 */
public class SM93FingerLiveAndResidualApi {
    static {
        // This runs on the first use of the class. If loading fails, that first call throws
        // UnsatisfiedLinkError, and later uses throw NoClassDefFoundError.
        System.loadLibrary("sm92_93m_LFD_Residual");
    }

    public static native int zzAuthSysFile(Context context);

    public static native int zzAuthBluetooth(Context context, String path);

    /**
     * 设备授权接口，授权成功前禁止调用算法
     *
     * @param context 上下文
     * @return 0：成功
     */
    public static native int zzInitDevice(Context context);

    /**
     * 算法授权接口
     *
     * @param context     上下文
     * @param szPlainText 授权信息
     */
    public static native int SM93authAlg(Context context, String szPlainText);

    /**
     * 初始化残留检测算法
     *
     * @param szPlainText 授权信息
     * @return 0：成功
     */
    public static native int initSM93RFDAlg(String szPlainText);


    /**
     * 释放残留检测算法
     *
     * @return 0：成功
     */
    public static native int freeSM93RFDAlg();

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
    public static native int SM93fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult);

    /**
     * 指纹残留检测，返回分数
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static native int SM93fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult);

    /**
     * 获取残留检测算法版本，在初始化成功后才能使用
     *
     * @return 算法版本号
     */
    public static native String getSM93RFDAlgVersion();

    /**
     * 初始化活体检测算法
     *
     * @param szPlainText 授权信息
     * @return 0：成功
     */
    public static native int initSM93LFDAlg(String szPlainText);

    /**
     * 释放活体检测算法
     *
     * @return 0：成功
     */
    public static native int freeSM93LFDAlg();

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
    public static native int SM93fingerLiveWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult);


    /**
     * 指纹活体检测，返回分数
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static native int SM93fingerLiveWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult);

    /**
     * 获取活体检测算法版本，在初始化成功后才能使用
     *
     * @return 算法版本号
     */
    public static native String getSM93LFDAlgVersion();

}
