package org.zz.jni;

/**
 * Residual-detection entry points for LFDResidualApi92. That class calls initAlg before
 * LiveFingerDetecion.initAlg, and frees in the same order.
 */
public class FingerResidualApi {
    static {
        // LiveFingerDetecion and SM93FingerLiveAndResidualApi load this same library, and the JVM
        // ignores a repeated load of the same name.
        System.loadLibrary("sm92_93m_LFD_Residual");
    }


    /**
     * 初始化残留检测算法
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
     * 指纹残留检测，按安全级别
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param nSafeLevel 安全等级
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static native int fingerResidualWithLevel(byte[] pImage, int nImgWidth, int nImgHeight, int nSafeLevel, int[] pResult);

    /**
     * 指纹残留检测，返回分数
     *
     * @param pImage     图像数据
     * @param nImgWidth  图像宽度
     * @param nImgHeight 图像高度
     * @param pResult    检测结果
     * @return 0：检测成功
     */
    public static native int fingerResidualWithScore(byte[] pImage, int nImgWidth, int nImgHeight, int[] pResult);

    /**
     * 获取算法版本，在初始化成功后才能使用
     *
     * @return 算法版本号
     */
    public static native String getAlgVersion();

}
