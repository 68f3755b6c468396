/*
 * Declares the Java side of a native fingerprint library. A static initializer loads the shared
 * library once, and every other member is either an int constant or a static native method
 * implemented in that library. No Java state is kept: the natives take images, templates and
 * output buffers as arrays and return an int. Class initialization runs the static block before
 * the first static call, so the library is always loaded before any native method runs. Callers
 * allocate every output array themselves, because native code cannot resize a Java array.
 */
package com.ixtavex.fingerprint;

import android.content.Context;

public class ISOANSI {

    /**
     * First family of type codes. Values 2 and 4 also appear in the second family below: TYPE_WSQ
     * equals TYPE_ANSI2004 and TYPE_J2K equals TYPE_ISO2005. A bare int therefore cannot tell
     * which family it came from; its meaning depends only on the native method that receives it.
     */
    public static final int TYPE_MIAIXS = 1;
    public static final int TYPE_WSQ = 2;
    public static final int TYPE_J2K = 4;


    /**
     * Second family of type codes, numbered 2 through 6. They are plain ints, so the compiler
     * accepts a code from either family wherever an int type parameter is declared.
     */
    public final static int TYPE_ANSI2004 = 2;
    public final static int TYPE_ANSI2009 = 3;
    public final static int TYPE_ISO2005 = 4;
    public final static int TYPE_ISO2011 = 5;
    public final static int TYPE_ISOOnCard = 6;

    /**
     * Every member is static, so an instance carries nothing; calls go through the class name.
     */
    public ISOANSI() {
        super();
    }

    static {
        // If the shared library cannot be found or loaded, this throws UnsatisfiedLinkError and
        // class initialization fails. Every later use of the class then fails too.
        System.loadLibrary("fingerprint-isoansi-lib");
    }

    /**
     * Native methods bind to library symbols built from the package, class and method name.
     * Renaming any of them, or moving this class to another package, breaks linking at call time
     * unless the native side changes to match.
     */
    public static native String zzGetAlgVersion();

    public static native int zzInit(Context ctx,String contect);

    public static native int zzInitBluetooth(Context context, String directory);

    public static native int zzInitDevice(Context ctx);

    public static native int zzInitSM861(Context ctx);

    public static native int zzInitSysFile(Context ctx);

    public static native int zzInitTMF20(Context ctx);

    public static native int zzEnd(Context ctx);

    public static native int zzGetQualityScore(byte[] imgData, int imgWidth, int imgHeight);

    public static native int zzGetQualityNFIQScore(byte[] imgData, int imgWidth, int imgHeight);

    /*
    生物特徵
    * */
    public static native int zzFingerprintFeatureExtract(int type, byte[] imgData, int imgWidth, int imgHeight, byte[] OutResult, int featureLength);

    /**
     * An int[] argument such as FinalLength is the only way native code can return a second number
     * besides the int result. If the native side writes into it, it must be non-null with at least
     * one element.
     */
    public static native int zzGetFIRbyRatio(byte[] imgData, int imgWidth, int imgHeight, int scale_ratio, byte[] OutResult, int outLength, int[] FinalLength);

    public static native int zzGetFIRbySize(byte[] arrIn, int iWidth, int iHeight, int size, int scale, byte[] out, int outLen, int[] FinalLength);

    public static native int zzFingerprintFeatureMatchScore(int type, byte[] template1, byte[] template2, int nSize);

    public static native int zzFingerprintFeatureMatchResult(int type, byte[] template1, byte[] template2, int nSize);

    //生物特徵取得
    public static native int zzFingerSegment(byte[] rawImg, int width, int height, int bpp, int[] segInfo, byte[] proFlag);

    public static native int zzFingerSegment_GetFIR_Ratio(byte[] rawImg, int width, int height, int bpp, int[] segInfo, int liveImgQuality, int featureDataQuality, int typeAttr, byte[] rawFIRData, int[] sizeFIRData);

    public static native int zzSingleFingerSegment(byte[] arrIn, int iWidth, int iHeight, byte[] arrOut, int[] iBase, int[] iScores);
    
    /**
     * OutBuffer must be allocated by the caller, large enough for the native result, since native
     * code cannot grow a Java array. OutBufLen is an array so that a length can come back
     * alongside the return value.
     */
    public static native int zzCompress(int nType, int nWidth, int nHeight, byte[] buffer, int nBufferLength, byte[] OutBuffer, int[] OutBufLen
            , int nBitsPerPixelRate);

    public static native int zzDecompress(byte[] arrIn, int nInLen, byte[] arrOut , int[] nPPI, int[] oWidth, int[] oHeight, int iBPP);
        /**
              1:N  specialized functions
         */
        public static native int zzFingerprintFeatureSearch(int type, byte[] template, int ulPrioValuesNum, byte[] templateDB);

        /*
             Multiple finger（Multiple Feature）specialized functions
         */
        public static native int zzFingerprintFeatureMatchScore_MultipleFeature(int type, byte[] templateData1, byte[] templateData2, int ulFeatureNum);

        public static native int zzFingerprintFeatureMatchResult_MultipleFeature(int type, byte[] templateData1, byte[] templateData2, int ulFeatureNum);

        public static native int zzGetTz_FIR_MultipleImg(int biz_type, byte[] arrIn, int lSize, byte[] out);

        public static native int zzDrawPointImg(byte[] arrIn, int iWidth, int iHeight);

        public static native int zzFingerprintFeatureMatchResult_Many(int iType1, byte[] templateData1, byte[] templateData2, int lSize);    // 1:N
        public static native int zzGetTz_ISO_V2005_Many(byte[] templateData, byte[] ownerships);

        /**
         * Every declared Trans method converts to or from ISO2005. A conversion between two other
         * formats, such as ANSI2004 to ISO2011, therefore takes two calls through ISO2005. In each
         * call tOut must already be sized by the caller.
         */
        public static native int zzTransISO2005_ISO2011(byte[] tIn, byte[] tOut);
        public static native int zzTransISO2011_ISO2005(byte[] tIn, byte[] tOut);
        public static native int zzCalcFingerArea(byte[] rawImg, int iWidth, int iHeight);

        public static native int zzTransISO2005_ANSI2004(byte[] tIn, byte[] tOut);
        public static native int zzTransISO2005_ANSI2009(byte[] tIn, byte[] tOut);
        public static native int zzTransISO2005_ISOonCard(byte[] tIn, byte[] tOut);

        public static native int zzTransANSI2004_ISO2005(byte[] tIn, byte[] tOut);
        public static native int zzTransANSI2009_ISO2005(byte[] tIn, byte[] tOut);
        public static native int zzTransISOonCard_ISO2005(byte[] tIn, byte[] tOut);

        public static native int zzTransIDCard_ISO2005(byte[] tIn, byte[] tOut);
        public static native int zzTransISO2005_IDCard(byte[] tIn, byte[] tOut);

        public static native int zzGetFIRbyRatio_ANSI_V2004(byte[] imgData, int imgWidth, int imgHeight, int scale_ratio, byte[] OutResult, int outLength, int[] FinalLength);
        /**
         * extra_width, extra_height and template_len each need their own caller-allocated array,
         * which lets one call return several numbers.
         */
        public static native int zzDecompressFIR_ANSI_V2004(byte[] szIn, byte[] src_templ, byte[] uint8_templ, int[] extra_width, int[] extra_height, int[] template_len);

        public static native int zzGetFIRbyRatio_ANSI_V2009(byte[] imgData, int imgWidth, int imgHeight, int scale_ratio, byte[] OutResult, int outLength, int[] FinalLength);
        public static native int zzDecompressFIR_ANSI_V2009(byte[] szIn, byte[] src_templ, byte[] uint8_templ, int[] extra_width, int[] extra_height, int[] template_len);

        public static native int zzGetFIRbyRatio_V2011(byte[] imgData, int imgWidth, int imgHeight, int scale_ratio, byte[] OutResult, int outLength, int[] FinalLength);
        public static native int zzDecompressFIR_V2011(byte[] szIn, byte[] src_templ, byte[] uint8_templ, int[] extra_width, int[] extra_height, int[] template_len);

        public static native int zzDecompressFIR(byte[] szIn, byte[] src_templ, byte[] uint8_templ, int[] extra_width, int[] extra_height, int[] template_len);

        public static native int zzFingerSegment_GetFIR_Ratio_ANSI_V2004(byte[] rawImg, int width, int height, int bpp, int[] segInfo, int liveImgQuality, int featureDataQuality, byte[] rawFIRData, int[] sizeFIRData);

        public static native int zzFingerSegment_GetFIR_Ratio_ANSI_V2009(byte[] rawImg, int width, int height, int bpp, int[] segInfo, int liveImgQuality, int featureDataQuality, byte[] rawFIRData, int[] sizeFIRData);

        public static native int zzFingerSegment_GetFIR_Ratio_ISO_V2005(byte[] rawImg, int width, int height, int bpp, int[] segInfo, int liveImgQuality, int featureDataQuality, byte[] rawFIRData, int[] sizeFIRData);

        public static native int zzFingerSegment_GetFIR_Ratio_ISO_V2011(byte[] rawImg, int width, int height, int bpp, int[] segInfo, int liveImgQuality, int featureDataQuality, byte[] rawFIRData, int[] sizeFIRData);

        public static native int zzGetTz_FIR_ANSI_V2004_MultipleImg(byte[] arrIn, int arrFIRSize, byte[] arrOut);

        public static native int zzGetTz_FIR_ANSI_V2009_MultipleImg(byte[] arrIn, int arrFIRSize, byte[] arrOut);

        public static native int zzGetTz_FIR_ISO_V2005_MultipleImg(byte[] arrIn, int arrFIRSize, byte[] arrOut);

        public static native int zzGetTz_FIR_ISO_V2011_MultipleImg(byte[] arrIn, int arrFIRSize, byte[] arrOut);

        public static native int zzGetFIRbySize_V2011(byte[] arrIn, int iWidth, int iHeight, int size, int scale, byte[] out, int outLen, int[] FinalLength);

}
