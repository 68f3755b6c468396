/*
 * Adapts the FingerAlg interface onto static ISOANSI calls. These cover fingerprint template
 * extraction, matching, searching, FIR image records and WSQ or JPEG 2000 compression, and
 * pure-Java code converts between 8-bit raw images and BMP files. Most methods choose a template
 * format by passing a small selector from 1 to 6 to a shared ISOANSI entry point, then normalise
 * the result. The library's success value 1 becomes 0 through trsErrCode, scores pass only inside
 * their valid range, and search hits become zero-based indices. init wraps zzInit and free wraps
 * zzEnd. Bad raw or compressed buffers raise exceptions from the check helpers instead of
 * returning codes.
 */
package com.lanmelix.algorithm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanmelix.common.LogUtils;
import com.ixtavex.fingerprint.ISOANSI;

import java.io.File;
import java.util.Arrays;

/**
 * Keeps no per-instance state; all behaviour lives in the static ISOANSI calls and the static BMP
 * helpers further down.
 */
public class FingerAlgAPI implements FingerAlg {
    private static final String TAG = "FingerAlgAPI";
    /**
     * Codes produced by this class itself, apart from the library's -1000xx and -4100xx codes
     * listed in errorInfo. ERROR_ALG_MINUTIAE marks a template with too few minutiae,
     * ERROR_ALG_SEARCH a search result of 0, and ERROR_PARAMETER a rejected argument.
     */
    public final static int ERROR_RESULT = -411000;
    public final static int ERROR_ALG_MINUTIAE = -411001;
    public final static int ERROR_ALG_SEARCH = -411002;
    public final static int ERROR_PARAMETER = -411003;

    /**
     * isoType values for makeFirFmr; only ISO_2005 is tested there, so any other value, not just
     * ISO_2011, takes the 2011 path.
     */
    public static final int ISO_2005 = 2005;
    public static final int ISO_2011 = 2011;

    /**
     * Security level passed to every score-based comparison; verifyFingerPrintISO and its 2011
     * variant take the level from the caller instead.
     */
    private static final int DEFAULT_SAFE_LEVEL = 3;
    //模板最大长度
    private static final int MAX_TEMPLATE_SIZE = 1024;
    //模板中细节点个数所在的索引
    private static final int MIAIXS_MINUTIAE_INDEX = 19;
    /**
     * Each offset is read as an unsigned byte, so counts range from 0 to 255. The template buffer
     * must be longer than the offset used, or the read throws ArrayIndexOutOfBoundsException.
     */
    private static final int ANSI2004_MINUTIAE_INDEX = 29;
    private static final int ANSI2009_MINUTIAE_INDEX = 37;
    private static final int ISO2005_MINUTIAE_INDEX = 27;
    private static final int ISO2011_MINUTIAE_INDEX = 51;

    /**
     * Calls zzInit once and treats a return of 1 as success, 0. Otherwise, if path names an
     * existing file, an unreadable file is rejected with -410003. On API 23 to 28, a missing
     * READ_PHONE_STATE grant is rejected with -410006, and only then does zzInit run a second
     * time. An empty or absent path skips both checks and goes straight to the retry.
     */
    @Override
    public int init(Context context, String path) {
        int ret = ISOANSI.zzInit(context, path);
        Log.d(TAG, "init 0:   result：" + ret);
        if (ret == 1) {
            return 0;
        }

        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            File key = new File(path);
            if (!key.canRead()) {
                return -410003;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 29) {
                int permission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return -410006;
                }
            }
        }
        // The retry's result passes through trsErrCode, so 1 still maps to 0 and a failure code
        // comes back unchanged for errorInfo to describe.
        ret = ISOANSI.zzInit(context, path);
        Log.d(TAG, "init 1:   result：" + ret);
        return trsErrCode(ret, 1);
    }

    /**
     * These three forward the context and return the library value as is, without the 1-to-0
     * translation the other methods apply.
     */
    @Override
    public int initDevice(Context context) {
        return ISOANSI.zzInitDevice(context);
    }

    @Override
    public int initTMF20(Context context) {
        return ISOANSI.zzInitTMF20(context);
    }

    @Override
    public int initSM861(Context context) {
        return ISOANSI.zzInitSM861(context);
    }


    /**
     * Ends the library session with a null argument; library success 1 becomes 0.
     */
    @Override
    public int free() {
        int ret = ISOANSI.zzEnd(null);
        return trsErrCode(ret, 1);
    }

    /**
     * Maps numeric codes to English text. The -100000 to -100020 and -410001 to -410007 cases
     * cover library and authorization failures; -410003 and -410006 are the two that init returns
     * itself, and -411000 to -411002 are this class's constants. Any value without a case,
     * positive ones included, yields the default string.
     */
    @Override
    public String errorInfo(int error) {
        switch (error) {
            case 0:
                return "Success";
            case -100000:
                return "Alg initialization failed";
            case -100001:
                return "Uninitialized";
            case -100002:
                return "Temporary authorization expired";
            case -100003:
                return "Authorization code length is wrong";
            case -100004:
                return "Authorization file not found";
            case -100005:
                return "Authorization code verification failed";
            case -100006:
                return "Image validation failed";
            case -100007:
                return "Image data format is illegal";
            case -100008:
                return "Invalid image size";
            case -100009:
                return "Memory request failed";
            case -100010:
                return "Fingerprint feature extraction failed";
            case -100011:
                return "Fingerprint feature comparison failed";
            case -100012:
                return "Image compression failed";
            case -100013:
                return "Image decompression failed";
            case -100014:
                return "Failed to generate image verification code";
            case -100015:
                return "Invalid argument";
            case -100016:
                return "Failed to get image quality";
            case -100017:
                return "Device SN length is abnormal";
            case -100018:
                return "Device ID exception";
            case -100019:
                return "Bluetooth address exception";
            case -100020:
                return "Save file error";
            case ERROR_ALG_MINUTIAE:
                return "ERROR ALG MINUTIAE";
            case ERROR_ALG_SEARCH:
                return "ERROR ALG SEARCH";
            case ERROR_RESULT:
                return "ERROR RESULT";
            case -410002:
                return "Failed to get authorization file";
            case -410001:
                return "Unable to encode IMEI, SN";
            case -410003:
                return "Failed to read or write authorization file";
            case -410004:
                return "Network exception, unable to connect to the server";
            case -410006:
                return "Unauthorized permission";
            case -410005:
                return "Android 10 not supported";
            case -410007:
                return "The connection is normal, but the authorization server is abnormal";
            default:
                return "Undefined alg error code";
        }
    }

    @Override
    public String getFpAlgVersion() {
        return ISOANSI.zzGetAlgVersion();
    }


    @Override
    public int getImageQuality(byte[] pRaw, int X, int Y) {
        // Throws on a null or too-short buffer rather than returning a code.
        checkRawImage(pRaw, X, Y);
        int score = ISOANSI.zzGetQualityScore(pRaw, X, Y);
        // A score in 0..100 is returned as is. trsErrCode only turns 1 into 0, and 1 already lies
        // inside the range, so out-of-range codes such as -100016 arrive unchanged.
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }

    /**
     * Valid NFIQ results are 1 to 5; anything else, e.g. -100006, is returned as an error code. No
     * buffer check runs here, unlike getImageQuality.
     */
    @Override
    public int getNFIQ(byte[] pRaw, int X, int Y) {
        int score = ISOANSI.zzGetQualityNFIQScore(pRaw, X, Y);
        return ((score >= 1) && (score <= 5)) ? score : trsErrCode(score, 1);
    }

    /**
     * Accepts an area score in 0..100 with the same filtering as getImageQuality, but no buffer
     * check.
     */
    @Override
    public int getFingerprintArea(byte[] pRaw, int X, int Y) {
        int score = ISOANSI.zzCalcFingerArea(pRaw, X, Y);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }

    /**
     * Delegates with a minimum minutiae count of 0, which can never trip the gate because the
     * stored count is read as 0 or more.
     */
    @Override
    public int createTemplateANSI(byte[] pRaw, int X, int Y,
                                  byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        return createTemplateANSI(pRaw, X, Y, 0, pFingerTz, isAutoRotate, pFingerTzLen);
    }

    /**
     * Extracts with selector 2, then reads the minutiae count from byte ANSI2004_MINUTIAE_INDEX of
     * pFingerTz. The count is compared only when extraction returned 1. With minMinutiaeCount 12,
     * a stored count of 10 gives ERROR_ALG_MINUTIAE and 12 or more gives 0. A failed extraction
     * returns its own code whatever that byte holds.
     */
    @Override
    public int createTemplateANSI(byte[] pRaw, int X, int Y, int minMinutiaeCount,
                                  byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        checkRawImage(pRaw, X, Y);
        // The rotation flag is sent as the int 1 or 0.
        int ret = ISOANSI.zzFingerprintFeatureExtract(2, pRaw, X, Y, pFingerTz, isAutoRotate ? 1 : 0);
        // Reports MAX_TEMPLATE_SIZE, 1024, as the template length rather than a length returned by
        // the extractor; a null array simply skips this.
        if (pFingerTzLen != null) {
            pFingerTzLen[0] = MAX_TEMPLATE_SIZE;
        }
        int minutiaeCount = pFingerTz[ANSI2004_MINUTIAE_INDEX] & 0xff;
        LogUtils.i(TAG, "createTemplateANSI minutiaeCount :%d", minutiaeCount);
        if (ret == 1 && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        } else {
            return trsErrCode(ret, 1);
        }
    }

    /**
     * Convenience form: auto-rotation on, no minutiae floor and a throwaway length array.
     */
    @Override
    public int createTemplateANSI(byte[] pRaw, int X, int Y,
                                  byte[] pFingerTz) {
        return createTemplateANSI(pRaw, X, Y, pFingerTz, true, new int[1]);
    }

    /**
     * No minutiae floor and a throwaway length array; rotation is fixed at 1 inside the full
     * overload.
     */
    @Override
    public int createTemplateANSI2009(byte[] pRaw, int X, int Y,
                                      byte[] pFingerTz) {
        return createTemplateANSI2009(pRaw, X, Y, 0, pFingerTz, new int[1]);
    }

    /**
     * Same flow as createTemplateANSI but with selector 3 and the count read from
     * ANSI2009_MINUTIAE_INDEX. Rotation is always enabled because this overload has no rotation
     * flag.
     */
    @Override
    public int createTemplateANSI2009(byte[] pRaw, int X, int Y, int minMinutiaeCount,
                                      byte[] pFingerTz, int[] pFingerTzLen) {
        checkRawImage(pRaw, X, Y);
        int ret = ISOANSI.zzFingerprintFeatureExtract(3, pRaw, X, Y, pFingerTz, 1);
        if (pFingerTzLen != null) {
            pFingerTzLen[0] = MAX_TEMPLATE_SIZE;
        }
        int minutiaeCount = pFingerTz[ANSI2009_MINUTIAE_INDEX] & 0xff;
        LogUtils.i(TAG, "createTemplateANSI2009 minutiaeCount :%d", minutiaeCount);
        if (ret == 1 && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        } else {
            return trsErrCode(ret, 1);
        }
    }


    /**
     * No minutiae floor and a throwaway length array.
     */
    @Override
    public int createTemplateMIAIXS(byte[] pRaw, int X, int Y, byte[] pFingerTz) {
        return createTemplateMIAIXS(pRaw, X, Y, 0, pFingerTz, new int[1]);
    }

    /**
     * Selector 1 with the count at MIAIXS_MINUTIAE_INDEX and rotation fixed at 1; otherwise the
     * same gate and 1-to-0 translation as the other extractors.
     */
    @Override
    public int createTemplateMIAIXS(byte[] pRaw, int X, int Y, int minMinutiaeCount, byte[] pFingerTz, int[] pFingerTzLen) {
        checkRawImage(pRaw, X, Y);
        int ret = ISOANSI.zzFingerprintFeatureExtract(1, pRaw, X, Y, pFingerTz, 1);
        if (pFingerTzLen != null) {
            pFingerTzLen[0] = MAX_TEMPLATE_SIZE;
        }
        int minutiaeCount = pFingerTz[MIAIXS_MINUTIAE_INDEX] & 0xff;
        LogUtils.i(TAG, "createTemplateMIAIXS minutiaeCount :%d", minutiaeCount);
        if (ret == 1 && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        } else {
            return trsErrCode(ret, 1);
        }
    }


    /**
     * Defaults the minutiae floor to 0.
     */
    @Override
    public int createTemplateISO(byte[] pRaw, int X, int Y,
                                 byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        return createTemplateISO(pRaw, X, Y, 0, pFingerTz, isAutoRotate, pFingerTzLen);
    }

    /**
     * Selector 4 with the count at ISO2005_MINUTIAE_INDEX; the gate applies only after a
     * successful extraction, as in createTemplateANSI.
     */
    @Override
    public int createTemplateISO(byte[] pRaw, int X, int Y, int minMinutiaeCount,
                                 byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        checkRawImage(pRaw, X, Y);
        int ret = ISOANSI.zzFingerprintFeatureExtract(4, pRaw, X, Y, pFingerTz, isAutoRotate ? 1 : 0);
        if (pFingerTzLen != null) {
            pFingerTzLen[0] = MAX_TEMPLATE_SIZE;
        }
        int minutiaeCount = pFingerTz[ISO2005_MINUTIAE_INDEX] & 0xff;
        LogUtils.i(TAG, "createTemplateISO2005 minutiaeCount :%d", minutiaeCount);
        if (ret == 1 && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        } else {
            return trsErrCode(ret, 1);
        }

    }


    /**
     * Auto-rotation on, no minutiae floor and a throwaway length array.
     */
    @Override
    public int createTemplateISO(byte[] pRaw, int X, int Y,
                                 byte[] pFingerTz) {
        return createTemplateISO(pRaw, X, Y, pFingerTz, true, new int[1]);
    }


    /**
     * Defaults the minutiae floor to 0.
     */
    @Override
    public int createTemplateISO2011(byte[] pRaw, int X, int Y,
                                     byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        return createTemplateISO2011(pRaw, X, Y, 0, pFingerTz, isAutoRotate, pFingerTzLen);
    }

    /**
     * Selector 5 with the count at ISO2011_MINUTIAE_INDEX; same gate and length reporting as the
     * other extractors.
     */
    @Override
    public int createTemplateISO2011(byte[] pRaw, int X, int Y, int minMinutiaeCount,
                                     byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        checkRawImage(pRaw, X, Y);
        int ret = ISOANSI.zzFingerprintFeatureExtract(5, pRaw, X, Y, pFingerTz, isAutoRotate ? 1 : 0);
        if (pFingerTzLen != null) {
            pFingerTzLen[0] = MAX_TEMPLATE_SIZE;
        }
        int minutiaeCount = pFingerTz[ISO2011_MINUTIAE_INDEX] & 0xff;
        LogUtils.i(TAG, "createTemplateISO2011 minutiaeCount :%d", minutiaeCount);
        if (ret == 1 && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        } else {
            return trsErrCode(ret, 1);
        }
    }


    /**
     * Auto-rotation on, no minutiae floor and a throwaway length array.
     */
    @Override
    public int createTemplateISO2011(byte[] pRaw, int X, int Y,
                                     byte[] pFingerTz) {
        return createTemplateISO2011(pRaw, X, Y, pFingerTz, true, new int[1]);
    }

    /**
     * Selector 6. No minutiae byte is read here, so minMinutiaeCount does not affect the result.
     * trsErrCode gets 0 as the success value, so 0 stays 0 and every other code, 1 included, is
     * returned unchanged.
     */
    @Override
    public int createTemplateISO_OnCard(byte[] pRaw, int X, int Y, int minMinutiaeCount,
                                        byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        checkRawImage(pRaw, X, Y);
        int ret = ISOANSI.zzFingerprintFeatureExtract(6, pRaw, X, Y, pFingerTz, isAutoRotate ? 1 : 0);
        if (pFingerTzLen != null) {
            pFingerTzLen[0] = MAX_TEMPLATE_SIZE;
        }
        return trsErrCode(ret, 0);
    }

    /**
     * Defaults the minutiae floor to 0.
     */
    @Override
    public int createTemplateISO_OnCard(byte[] pRaw, int X, int Y,
                                        byte[] pFingerTz, boolean isAutoRotate, int[] pFingerTzLen) {
        return createTemplateISO_OnCard(pRaw, X, Y, 0, pFingerTz, isAutoRotate, pFingerTzLen);
    }


    /**
     * Auto-rotation on and a throwaway length array.
     */
    @Override
    public int createTemplateISO_OnCard(byte[] pRaw, int X, int Y,
                                        byte[] pFingerTz) {
        return createTemplateISO_OnCard(pRaw, X, Y, pFingerTz, true, new int[1]);
    }


    /**
     * Scores two templates with selector 2 at DEFAULT_SAFE_LEVEL. A score from 0 to 100, e.g. 87,
     * is returned, while a negative library code such as -100011 comes back as the error.
     */
    @Override
    public int compareTemplatesANSI(byte[] pFingerTz1,
                                    byte[] pFingerTz2) {
        int score = ISOANSI.zzFingerprintFeatureMatchScore(2, pFingerTz1, pFingerTz2, DEFAULT_SAFE_LEVEL);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }

    /**
     * Same range filtering as compareTemplatesANSI, with selector 3.
     */
    @Override
    public int compareTemplatesANSI2009(byte[] pFingerTz1,
                                        byte[] pFingerTz2) {
        int score = ISOANSI.zzFingerprintFeatureMatchScore(3, pFingerTz1, pFingerTz2, DEFAULT_SAFE_LEVEL);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }


    /**
     * Same range filtering, with selector 1.
     */
    @Override
    public int compareTemplatesMIAIXS(byte[] pFingerTz1,
                                      byte[] pFingerTz2) {
        int score = ISOANSI.zzFingerprintFeatureMatchScore(1, pFingerTz1, pFingerTz2, DEFAULT_SAFE_LEVEL);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }

    /**
     * Same range filtering, with selector 4.
     */
    @Override
    public int compareTemplatesISO(byte[] pFingerTz1,
                                   byte[] pFingerTz2) {
        int score = ISOANSI.zzFingerprintFeatureMatchScore(4, pFingerTz1, pFingerTz2, DEFAULT_SAFE_LEVEL);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }

    /**
     * Same range filtering, with selector 5.
     */
    @Override
    public int compareTemplatesISO2011(byte[] pFingerTz1,
                                       byte[] pFingerTz2) {
        int score = ISOANSI.zzFingerprintFeatureMatchScore(5, pFingerTz1, pFingerTz2, DEFAULT_SAFE_LEVEL);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 1);
    }

    /**
     * Selector 6. The success value 0 given to trsErrCode already lies inside the range, so only
     * out-of-range codes reach it, and they are returned unchanged.
     */
    @Override
    public int compareTemplatesISO_OnCard(byte[] pFingerTz1,
                                          byte[] pFingerTz2) {
        int score = ISOANSI.zzFingerprintFeatureMatchScore(6, pFingerTz1, pFingerTz2, DEFAULT_SAFE_LEVEL);
        return ((score >= 0) && (score <= 100)) ? score : trsErrCode(score, 0);
    }

    /**
     * Searches nDBTzNum templates packed in pFingerDBTz for the probe pFingerTz1 with selector 2.
     * The library call takes the database before the probe, and searchErrorCode turns its result
     * into a zero-based index or an error code.
     */
    @Override
    public int searchTemplatesANSI(byte[] pFingerTz1, int nDBTzNum,
                                   byte[] pFingerDBTz) {
        int index = ISOANSI.zzFingerprintFeatureSearch(2, pFingerDBTz, nDBTzNum, pFingerTz1);
        return searchErrorCode(index);
    }

    /**
     * Selector 3 form of searchTemplatesANSI.
     */
    @Override
    public int searchTemplatesANSI2009(byte[] pFingerTz1, int nDBTzNum,
                                       byte[] pFingerDBTz) {
        int index = ISOANSI.zzFingerprintFeatureSearch(3, pFingerDBTz, nDBTzNum, pFingerTz1);
        return searchErrorCode(index);
    }


    /**
     * Selector 1 form of searchTemplatesANSI.
     */
    @Override
    public int searchTemplatesMIAIXS(byte[] pFingerTz1, int nDBTzNum,
                                     byte[] pFingerDBTz) {
        int index = ISOANSI.zzFingerprintFeatureSearch(1, pFingerDBTz, nDBTzNum, pFingerTz1);
        return searchErrorCode(index);
    }


    /**
     * Selector 4 form of searchTemplatesANSI.
     */
    @Override
    public int searchTemplatesISO(byte[] pFingerTz1, int nDBTzNum,
                                  byte[] pFingerDBTz) {
        int index = ISOANSI.zzFingerprintFeatureSearch(4, pFingerDBTz, nDBTzNum, pFingerTz1);
        return searchErrorCode(index);
    }


    /**
     * Selector 5 form of searchTemplatesANSI.
     */
    @Override
    public int searchTemplatesISO2011(byte[] pFingerTz1, int nDBTzNum,
                                      byte[] pFingerDBTz) {
        int index = ISOANSI.zzFingerprintFeatureSearch(5, pFingerDBTz, nDBTzNum, pFingerTz1);
        return searchErrorCode(index);
    }


    /**
     * Selector 6 form of searchTemplatesANSI.
     */
    @Override
    public int searchTemplatesISO_OnCard(byte[] pFingerTz1, int nDBTzNum,
                                         byte[] pFingerDBTz) {
        int index = ISOANSI.zzFingerprintFeatureSearch(6, pFingerDBTz, nDBTzNum, pFingerTz1);
        return searchErrorCode(index);
    }

    /**
     * Positive results are treated as one-based positions, 0 as no hit, and negatives as failure
     * codes. A result of 3 becomes index 2, 0 becomes ERROR_ALG_SEARCH, and -100011 is returned
     * unchanged, so a result of 0 or more means a match.
     */
    private int searchErrorCode(int index) {
        if (index > 0)
            return index - 1;
        else if (index < 0) {
            return index;
        }
        return ERROR_ALG_SEARCH;
    }


    /**
     * Builds a FIR record at a given compression ratio. In the library call, type goes after the
     * output buffer. Library success 1 becomes 0, and any other code is passed on.
     */
    @Override
    public int makeFIR(byte[] rawBuf, int width, int height,
                       int type, int ratio, byte[] firBuffer, int[] firBufferSize) {

        int ret = ISOANSI.zzGetFIRbyRatio(rawBuf, width, height, ratio, firBuffer, type, firBufferSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);

    }

    /**
     * Only compression codes 4 and 2 are accepted, the codes compressJPEG2000 and compressWSQ
     * pass; anything else returns ERROR_PARAMETER before the library is called. The library value
     * is returned untranslated, so success follows that call's own convention rather than the 0
     * used elsewhere.
     */
    @Override
    public int makeFIRISO2005FMMultiple(byte[] rawBuf, int width, int height,
                                        int fingerNum, int[] dstLeftOrRightHand, int compressRatio, int imageCompressionAlgo,
                                        byte[] outFirBuf, int[] firRecordSize) {

        if (imageCompressionAlgo != 4 && imageCompressionAlgo != 2)
            return ERROR_PARAMETER;
        return ISOANSI.zzFingerSegment_GetFIR_Ratio_ISO_V2005(rawBuf, width, height, fingerNum,
                dstLeftOrRightHand, compressRatio, imageCompressionAlgo, outFirBuf, firRecordSize);
    }


    /**
     * Passes a size range instead of a ratio. makeFirFmr calls this with 0 and the length of its
     * scratch buffer.
     */
    @Override
    public int makeFIRBySize(byte[] rawBuf, int width, int height,
                             int type, int minFirSize, int maxFirSize, byte[] firBuffer,
                             int[] firBufferSize) {


        int ret = ISOANSI.zzGetFIRbySize(rawBuf, width, height, minFirSize, maxFirSize,
                firBuffer, type, firBufferSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);

    }


    /**
     * 2011 form of makeFIR; success 1 becomes 0.
     */
    @Override
    public int makeFIR2011(byte[] rawBuf, int width, int height,
                           int type, int ratio, byte[] firBuffer, int[] firBufferSize) {
        int ret = ISOANSI.zzGetFIRbyRatio_V2011(rawBuf, width, height, ratio, firBuffer, type, firBufferSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);
    }

    /**
     * Same compression gate and untranslated result as makeFIRISO2005FMMultiple.
     */
    @Override
    public int makeFIRISO2011FMMultiple(byte[] rawBuf, int width, int height, int fingerNum,
                                        int[] dstLeftOrRightHand, int compressRatio, int imageCompressionAlgo,
                                        byte[] outFirBuf, int[] firRecordSize) {

        if (imageCompressionAlgo != 4 && imageCompressionAlgo != 2)
            return ERROR_PARAMETER;
        return ISOANSI.zzFingerSegment_GetFIR_Ratio_ISO_V2011(rawBuf, width, height, fingerNum,
                dstLeftOrRightHand, compressRatio, imageCompressionAlgo, outFirBuf, firRecordSize);
    }


    /**
     * 2011 form of makeFIRBySize. makeFIRbySizeV2011 reaches the same library function with a
     * different parameter order.
     */
    @Override
    public int makeFIRBySize2011(byte[] rawBuf, int width, int height,
                                 int type, int minFirSize, int maxFirSize, byte[] firBuffer,
                                 int[] firBufferSize) {

        int ret = ISOANSI.zzGetFIRbySize_V2011(rawBuf, width, height, minFirSize, maxFirSize,
                firBuffer, type, firBufferSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);

    }


    /**
     * ANSI 2004 form of makeFIR; success 1 becomes 0.
     */
    @Override
    public int makeFIRANSI2004(byte[] pRaw, int width, int height,
                               int type, int ratio, byte[] firBuffer, int[] firBufferSize) {
        int ret = ISOANSI.zzGetFIRbyRatio_ANSI_V2004(pRaw, width, height, ratio, firBuffer, type, firBufferSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);
    }

    /**
     * Same compression gate and untranslated result as the ISO multi-finger builders.
     */
    @Override
    public int makeFIRANSI2004FMMultiple(byte[] rawBuf, int width, int height,
                                         int fingerNum, int[] dstLeftOrRightHand, int compressRatio, int imageCompressionAlgo,
                                         byte[] outFirBuf, int[] firRecordSize) {

        if (imageCompressionAlgo != 4 && imageCompressionAlgo != 2)
            return ERROR_PARAMETER;
        return ISOANSI.zzFingerSegment_GetFIR_Ratio_ANSI_V2004(rawBuf, width, height, fingerNum,
                dstLeftOrRightHand, compressRatio, imageCompressionAlgo, outFirBuf, firRecordSize);
    }

    /**
     * ANSI 2009 form of makeFIR; success 1 becomes 0.
     */
    @Override
    public int makeFIRANSI2009(byte[] rawBuf, int width, int height,
                               int type, int ratio, byte[] firBuffer, int[] firBufferSize) {

        int ret = ISOANSI.zzGetFIRbyRatio_ANSI_V2009(rawBuf, width, height, ratio, firBuffer, type, firBufferSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);

    }

    /**
     * Same compression gate and untranslated result as the ISO multi-finger builders.
     */
    @Override
    public int makeFIRANSI2009FMMultiple(byte[] rawBuf, int width, int height,
                                         int fingerNum, int[] dstLeftOrRightHand, int compressRatio, int imageCompressionAlgo,
                                         byte[] outFirBuf, int[] firRecordSize) {

        if (imageCompressionAlgo != 4 && imageCompressionAlgo != 2)
            return ERROR_PARAMETER;
        return ISOANSI.zzFingerSegment_GetFIR_Ratio_ANSI_V2009(rawBuf, width, height, fingerNum,
                dstLeftOrRightHand, compressRatio, imageCompressionAlgo, outFirBuf, firRecordSize);
    }


    /**
     * The library writes the compression type into a one-element byte array, which is then widened
     * into compressType[0]. That copy happens whether or not the call succeeded. Library success 1
     * becomes 0.
     */
    @Override
    public int unmakeFIR(byte[] firBuffer, byte[] rawBuffer,
                         int[] imgWidth, int[] imgHeight, int[] imgDepth, int[] compressType) {

        byte[] type = new byte[1];
        int ret = ISOANSI.zzDecompressFIR(firBuffer, rawBuffer, type, imgDepth, imgWidth, imgHeight);
        compressType[0] = type[0];
        return (ret != 1) ? trsErrCode(ret, 1) : 0;

    }

    /**
     * 2011 form of unmakeFIR, with the same byte-to-int copy of the type.
     */
    @Override
    public int unmakeFIR2011(byte[] firBuffer, byte[] rawBuffer,
                             int[] imgWidth, int[] imgHeight, int[] imgDepth, int[] compressType) {

        byte[] type = new byte[1];
        int ret = ISOANSI.zzDecompressFIR_V2011(firBuffer, rawBuffer, type, imgDepth, imgWidth, imgHeight);
        compressType[0] = type[0];
        return (ret != 1) ? trsErrCode(ret, 1) : 0;

    }


    /**
     * ANSI 2004 form of unmakeFIR.
     */
    @Override
    public int unmakeFIRANSI2004(byte[] firBuffer, byte[] rawBuffer,
                                 int[] imgWidth, int[] imgHeight, int[] imgDepth, int[] compressType) {

        byte[] type = new byte[1];
        int ret = ISOANSI.zzDecompressFIR_ANSI_V2004(firBuffer, rawBuffer, type, imgDepth, imgWidth, imgHeight);
        compressType[0] = type[0];
        return (ret != 1) ? trsErrCode(ret, 1) : 0;

    }


    /**
     * ANSI 2009 form of unmakeFIR.
     */
    @Override
    public int unmakeFIRANSI2009(byte[] firBuffer,
                                 byte[] rawBuffer, int[] imgWidth, int[] imgHeight, int[] imgDepth,
                                 int[] compressType) {

        byte[] type = new byte[1];
        int ret = ISOANSI.zzDecompressFIR_ANSI_V2009(firBuffer, rawBuffer, type, imgDepth, imgWidth, imgHeight);
        compressType[0] = type[0];
        return (ret != 1) ? trsErrCode(ret, 1) : 0;

    }


    /**
     * Codec selector 2. The buffer is checked first and throws on null or fewer than width*height
     * bytes. The library receives a copy made by Arrays.copyOf, so the caller's rawImage array
     * itself is never passed to zzCompress.
     */
    @Override
    public int compressWSQ(byte[] rawImage, int width, int height, int dpi, int ratio, byte[] compressedData, int[] fmtSize) {
        checkRawImage(rawImage, width, height);
        int ret = ISOANSI.zzCompress(width, height, dpi, Arrays.copyOf(rawImage, rawImage.length),
                ratio, compressedData, fmtSize, 2);
        return ret == 1 ? 0 : trsErrCode(ret, 1);
    }


    /**
     * Identical to compressWSQ except for codec selector 4.
     */
    @Override
    public int compressJPEG2000(byte[] rawImage, int width, int height, int dpi, int ratio, byte[] compressedData, int[] fmtSize) {
        checkRawImage(rawImage, width, height);
        int ret = ISOANSI.zzCompress(width, height, dpi, Arrays.copyOf(rawImage, rawImage.length),
                ratio, compressedData, fmtSize, 4);
        return ret == 1 ? 0 : trsErrCode(ret, 1);
    }


    @Override
    public int decompressWSQ(byte[] WSQData, int WSQSize, byte[] Raw_Data, int[] widths,
                             int[] heights, int[] dpi) {
        // With 0 by 0 this only tests Raw_Data for null, since any array length is at least 0.
        checkRawImage(Raw_Data, 0, 0);
        // Requires WSQData to hold at least WSQSize bytes; a 40000-byte array with WSQSize 40001
        // throws IllegalArgumentException.
        checkWsqImage(WSQData, WSQSize);
        int ret = ISOANSI.zzDecompress(WSQData, WSQSize, Raw_Data, dpi, widths, heights, 2);
        return (ret != 1) ? trsErrCode(ret, 1) : 0;
    }


    /**
     * Reuses the WSQ length check for JPEG 2000 input and decodes with selector 4.
     */
    @Override
    public int decompressJPEG2000(byte[] jpegData, int jpegSize, byte[] Raw_Data,
                                  int[] width, int[] height, int[] dpi) {
        checkRawImage(Raw_Data, 0, 0);
        checkWsqImage(jpegData, jpegSize);
        int ret = ISOANSI.zzDecompress(jpegData, jpegSize, Raw_Data, dpi, width, height, 4);
        return (ret != 1) ? trsErrCode(ret, 1) : 0;
    }


    /**
     * Decodes in Java through bmp2Raw, with the image size taken from the BMP header. The result
     * is bmp2Raw's 0 or ERROR_PARAMETER.
     */
    @Override
    public int convertBMPToRaw(byte[] bmpData, int width, int height, byte[] imgData) {
        int[] Width = new int[1];
        int[] Height = new int[1];
        int ret = bmp2Raw(bmpData, imgData, Width, Height);
        return ret;
    }


    /**
     * raw2Bmp takes the destination first, so the arguments are swapped relative to this method's
     * own order.
     */
    @Override
    public int convertRawToBMP(byte[] imgDate, int width, int height, byte[] bmpImageDate) {
        return raw2Bmp(bmpImageDate, imgDate, width, height);
    }


    /**
     * Returns raw2BmpRGB's result, which is the file size in bytes rather than 0.
     */
    @Override
    public int convertRawToBMPRGB(byte[] imgDate, int width, int height, byte[] bmpImageDate) {
        return raw2BmpRGB(bmpImageDate, imgDate, width, height);
    }

    /**
     * Library success 1 becomes 0.
     */
    @Override
    public int drawPointImg(byte[] rawImgData, int width, int height) {
        int ret = ISOANSI.zzDrawPointImg(rawImgData, width, height);
        return (ret != 1) ? trsErrCode(ret, 1) : 0;
    }

    /**
     * The segmentation result is passed straight through without translation, as is
     * singleFingerSegment's below.
     */
    @Override
    public int fingerSegment(byte[] pImage, int nImgWidth, int nImgHeight, int dFingerNum, int[] dstLeftOrRightHand, byte[] dstpImage) {
        return ISOANSI.zzFingerSegment(pImage, nImgWidth, nImgHeight, dFingerNum, dstLeftOrRightHand, dstpImage);
    }

    @Override
    public int singleFingerSegment(byte[] pImage, int nImgWidth, int nImgHeight, byte[] dstpImage, int[] dstWidth, int[] dstHeight) {
        return ISOANSI.zzSingleFingerSegment(pImage, nImgWidth, nImgHeight, dstpImage, dstWidth, dstHeight);
    }

    /**
     * A Java byte is signed: (byte) 0xF0 is -16 as an int, and masking with 0xFF gives 240.
     */
    public static int unsignedByteToInt(byte b) {
        return ((int) b) & 0xFF;
    }


    /**
     * Reads the width from header bytes 18..21 and the height from 22..25, little-endian. It then
     * copies the pixel rows that start at offset 1078, the 54-byte header plus a 256-entry
     * palette, as raw 8-bit data. BMP rows are stored bottom-up and padded to 4 bytes, so output
     * row i comes from stored row Y-1-i. For X 250 each stored row is 252 bytes, and the first
     * output row is read from offset 1078 + (Y-1)*252.
     */
    public static int bmp2Raw(byte[] pBmp, byte[] pRaw, int[] pW, int[] pH) {
        if (pBmp == null || pBmp.length < 26) {
            return ERROR_PARAMETER;
        }
        byte head[] = new byte[1078];
        // Only the first 26 bytes are copied, enough for the two size fields.
        System.arraycopy(pBmp, 0, head, 0, 26);
        int X = unsignedByteToInt(head[18]) + (unsignedByteToInt(head[19]) << 8)
                + (unsignedByteToInt(head[20]) << 16) + (head[21] << 24);
        int Y = unsignedByteToInt(head[22]) + (unsignedByteToInt(head[23]) << 8)
                + (unsignedByteToInt(head[24]) << 16) + (head[25] << 24);
        pW[0] = X;
        pH[0] = Y;
        LogUtils.d(TAG, "Bmp2Raw width: %d ; height: %d", X, Y);
        // Negative sizes, which the BMP format uses for top-down images, are rejected; pW and pH
        // have already been set by then.
        if (X < 0 || Y < 0) {
            return ERROR_PARAMETER;
        }
        long pixelCount = (long) X * Y;
        // Before copying, pRaw must hold X * Y bytes and pBmp must hold 1078 + Y rows padded to a
        // multiple of 4. A zero width or height copies nothing and returns 0.
        if (Y > 0 && X > 0
                && (pRaw == null || pRaw.length < pixelCount || pBmp.length < 1078L + (long) ((X + 3) / 4 * 4) * Y)) {
            return ERROR_PARAMETER;
        }
        for (int i = 0; i < Y; i++) {
            // Only X bytes per row are copied, so the row padding is dropped.
            System.arraycopy(pBmp, 1078 + (Y - 1 - i) * ((X + 3) / 4 * 4), pRaw, i * X, X);
        }
        return 0;
    }


    /**
     * Writes an 8-bit grayscale BMP: the header, a 1024-byte palette and bottom-up rows padded to
     * 4 bytes. pBmp must hold Y * padded width + 1078 bytes. For X 250 and Y 300, rows are 252
     * bytes and the file is 300*252 + 1078 = 76678 bytes. pRaw is read as X*Y bytes, row by row.
     */
    public static int raw2Bmp(byte[] pBmp, byte[] pRaw, int X, int Y) {
        // Fixed header bytes copied to the start of head; the size and offset fields are then
        // overwritten below.
        byte temp[] = {66, 77, 0, 0, 0, 0, 0, 0, 0, 0, 54, 4, 0, 0, 40, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte head[] = new byte[1078];
        System.arraycopy(temp, 0, head, 0, temp.length);
        // Width goes little-endian into bytes 18..21: X 250 gives 250, 0, 0, 0. Height follows the
        // same way at 22..25.
        int num = X;
        head[18] = (byte) (num & 0xFF);
        num >>= 8;
        head[18 + 1] = (byte) (num & 0xFF);
        num >>= 8;
        head[18 + 2] = (byte) (num & 0xFF);
        head[18 + 3] = (byte) ((num >> 8) & 0xFF);

        num = Y;
        head[18 + 4] = (byte) (num & 0xFF);
        num >>= 8;
        head[18 + 5] = (byte) (num & 0xFF);
        num >>= 8;
        head[18 + 6] = (byte) (num & 0xFF);
        head[18 + 7] = (byte) ((num >> 8) & 0xFF);

        // new_X and new_len hold the same row length rounded up to a multiple of 4, e.g. 250 gives
        // 252.
        int new_X = ((X + 3) / 4) * 4;
        int new_len = X;
        if (new_len % 4 != 0)
            new_len += 4 - new_len % 4;

        int L = 4 - X % 4;// 应该在4的倍数上新添加之长度
        if (X % 4 == 0)
            L = 0;
        // File size is the padded rows plus the 1078-byte header and palette, stored at bytes
        // 2..5.
        int iFileSize = Y * new_len + 1078;

        num = iFileSize;
        head[2] = (byte) (num & 0xFF);
        num >>= 8;
        head[3] = (byte) (num & 0xFF);
        num >>= 8;
        head[4] = (byte) (num & 0xFF);
        head[5] = (byte) ((num >> 8) & 0xFF);

        // 1078 is the pixel-data offset bmp2Raw reads from.
        num = 1078;// 图象数据位置占四个字节
        head[10] = (byte) num;
        num >>= 8;
        head[11] = (byte) (num & 0xFF);
        num >>= 8;
        head[12] = (byte) (num & 0xFF);
        head[13] = (byte) ((num >> 8) & 0xFF);

        num = 8;// 图象数据位占两个字节
        head[28] = (byte) num;
        head[29] = (byte) ((num >> 8) & 0xFF);
        // Builds 256 palette entries of 4 bytes from offset 54 to 1077. Blue, green and red each
        // equal the entry's index j, and the fourth byte is 0, so pixel value 200 displays as gray
        // 200,200,200.
        int j = 0;
        for (int i = 54; i < 1078; i = i + 4) {
            head[i + 2] = (byte) j;
            head[i + 1] = (byte) j;
            head[i] = (byte) j;
            head[i + 3] = 0;
            j = j + 1;
        }
        System.arraycopy(head, 0, pBmp, 0, 1078);
        // Stored row Y-1-i receives raw row i; padding bytes between X and new_X keep whatever
        // pBmp held.
        for (int i = 0; i < Y; i++) {
            System.arraycopy(pRaw, i * X, pBmp, 1078 + (Y - 1 - i) * new_X, X);
        }
        return 0;
    }


    /**
     * Writes a 24-bit BMP with a 54-byte header and no palette. pRaw holds 3 bytes per pixel, and
     * the channel order is copied as given. Rows of X*3 bytes are padded to 4 and stored
     * bottom-up. X 250 gives 750 bytes padded to 752, so Y 100 yields 100*752 + 54 = 75254, which
     * is also the return value.
     */
    public static int raw2BmpRGB(byte[] pRgb, byte[] pRaw, int X, int Y) {
        byte[] head = {66, 77, 0, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        int iFileSize = 0, iNew_X = ((X * 3 + 3) / 4) * 4;
        iFileSize = Y * iNew_X + 54;
        int num = iFileSize;
        head[2] = (byte) (num & 0xFF);
        num >>= 8;
        head[3] = (byte) (num & 0xFF);
        num >>= 8;
        head[4] = (byte) (num & 0xFF);
        head[5] = (byte) ((num >> 8) & 0xFF);

        num = X;
        head[18] = (byte) (num & 0xFF);
        num >>= 8;
        head[19] = (byte) (num & 0xFF);
        num >>= 8;
        head[20] = (byte) (num & 0xFF);
        head[21] = (byte) ((num >> 8) & 0xFF);

        num = Y;
        head[22] = (byte) (num & 0xFF);
        num >>= 8;
        head[23] = (byte) (num & 0xFF);
        num >>= 8;
        head[24] = (byte) (num & 0xFF);
        head[25] = (byte) ((num >> 8) & 0xFF);
        // The header is written first; row padding bytes keep whatever pRgb already held.
        System.arraycopy(head, 0, pRgb, 0, head.length);
        for (int i = 0; i < Y; i++) {
            System.arraycopy(pRaw, i * X * 3, pRgb, 54 + (Y - 1 - i) * iNew_X,
                    X * 3);
        }
        return iFileSize;
    }

    /**
     * 转换错误码为正确的错误码
     *
     * @param errCode 错误码
     * @param rightNo 正确值
     * @return 正确错误码
     */
    private int trsErrCode(int errCode, int rightNo) {
        // With rightNo 1, a library result of 1 gives 0 and -100010 stays -100010. With rightNo 0,
        // only 0 maps to 0, so every input comes back unchanged.
        return (errCode == rightNo) ? 0 : errCode;
    }


    /**
     * Throws instead of returning a code, so bad buffers reach the extractors' and compressors'
     * callers as NullPointerException or IllegalArgumentException. The length test is
     * width*height: 256 by 360 needs 92160 bytes.
     */
    private void checkRawImage(byte[] rawImage, int width, int height) {
        if (rawImage == null) {
            throw new NullPointerException("Raw image can't be null !");
        }
        if (rawImage.length < width * height) {
            throw new IllegalArgumentException("Raw image size must >= " + width + "*" + height + ",Current is " + rawImage.length);
        }
    }

    /**
     * Only a lower bound is enforced: an array longer than wsqSize is accepted.
     */
    private void checkWsqImage(byte[] wsqImage, long wsqSize) {
        if (wsqImage == null) {
            throw new NullPointerException("WSQ image can't be null !");
        }
        if (wsqImage.length < wsqSize) {
            throw new IllegalArgumentException("WSQ image size must >= wsqSize , Current WSQ Size is " + wsqImage.length + ",wsqSize is " + wsqSize);
        }
    }


    /************************************************************************/
    /* 功能：解压缩FIR数据
     * 参数：inFirBuf 输入FIR数据
     * owidth 输出原始图象的宽度
     * oheight 输出原始图象的高度
     * outRawBuf 输出原始图象
     * odpi 输出原始图象的dpi
     * oType 输出原始图象的压缩格式
     */
    /************************************************************************/
    public int decompressFIR(byte[] inFirBuf, byte[] outRawBuf, byte[] oType, int[] odpi, int[] owidth, int[] oheight) {
        // Unlike unmakeFIR, the caller's own oType byte array goes straight to the library.
        // Success 1 becomes 0.
        int ret = ISOANSI.zzDecompressFIR(inFirBuf, outRawBuf, oType, odpi, owidth, oheight);
        return (ret == 1) ? 0 : trsErrCode(ret, 1);
    }

    /**
     * 2011 form of decompressFIR.
     */
    public int decompressFIRV2011(byte[] inFirBuf, byte[] outRawBuf, byte[] oType, int[] odpi, int[] owidth, int[] oheight) {
        int ret = ISOANSI.zzDecompressFIR_V2011(inFirBuf, outRawBuf, oType, odpi, owidth, oheight);
        return (ret == 1) ? 0 : trsErrCode(ret, 1);
    }

    /************************************************************************/
    /* 功能：提取ISO模板
     * 参数：input 图象数据
     * x 图象的宽
     * y 图象的高
     * tz 输出的模板
     * isAutoRotate  1..自动手指的角度
     * 0..不自动手指的角度，手指的角度为0度
     */
    /************************************************************************/
    public int makeTzISOV2011(byte[] input, int x, int y, byte[] tz, int isAutoRotate) {
        // Selector 5 without the minutiae gate or length reporting that createTemplateISO2011
        // adds; the rotation flag is taken as an int.
        int ret = ISOANSI.zzFingerprintFeatureExtract(5, input, x, y, tz, isAutoRotate);
        return (ret == 1) ? 0 : trsErrCode(ret, 1);
    }

    /************************************************************************/
    /* 功能：提取ISO模板
     * 参数：input 图象数据
     * x 图象的宽
     * y 图象的高
     * tz 输出的模板
     * isAutoRotate  1..自动手指的角度   0..不自动手指的角度，手指的角度为0度
     */
    /************************************************************************/
    public int makeTzISO(byte[] input, int x, int y, byte[] tz, int isAutoRotate) {
        // Selector 4, otherwise as makeTzISOV2011; makeFirFmr calls it with rotation 0.
        int ret = ISOANSI.zzFingerprintFeatureExtract(4, input, x, y, tz, isAutoRotate);
        return (ret == 1) ? 0 : trsErrCode(ret, 1);
    }

    /**
     * Uses the result call rather than the score call, with a caller-chosen safe level. Library
     * result 1 becomes 0, and any other value is returned as is.
     */
    public int verifyFingerPrintISO(byte[] pTemplate, byte[] pFeature, int iSafeLevel) {
        int ret = ISOANSI.zzFingerprintFeatureMatchResult(4, pTemplate, pFeature, iSafeLevel);
        return (ret == 1) ? 0 : trsErrCode(ret, 1);
    }

    /**
     * Selector 5 form of verifyFingerPrintISO.
     */
    public int verifyFingerPrintISOV2011(byte[] pTemplate, byte[] pFeature, int iSafeLevel) {
        int ret = ISOANSI.zzFingerprintFeatureMatchResult(5, pTemplate, pFeature, iSafeLevel);
        return (ret == 1) ? 0 : trsErrCode(ret, 1);
    }

    /**
     * Produces both a FIR image record and a 1024-byte minutiae template from one raw image. The
     * FIR is built in a scratch buffer, copied out, then decoded back to a raw image. The template
     * is extracted from that decoded image with rotation off, so it reflects the compressed image
     * rather than rawBuf. Each stage returns its error at once.
     */
    public int makeFirFmr(int isoType, byte[] rawBuf, int width, int height, int compressType, byte[] outFirBuf, int[] outFirLength, byte[] outFmrBuf, int[] outFmrLength) {
        if (rawBuf == null || outFirBuf == null || outFmrBuf == null) {
            return -420029;
        }
        int ret = -1;
        // Scratch FIR buffer of 20480 bytes; its length is also the upper size bound requested
        // from the size-range FIR call.
        byte[] firBuffer = new byte[1024 * 20];
        int[] firBufferSize = new int[1];
        // compressType fills the type slot on the 2005 path and the imageCompressionAlgo slot on
        // the 2011 path, following each helper's parameter order.
        if (isoType == ISO_2005) {
            ret = makeFIRBySize(
                    rawBuf,
                    width,
                    height,
                    compressType,
                    0,
                    firBuffer.length,
                    firBuffer,
                    firBufferSize
            );
        } else {
            ret = makeFIRbySizeV2011(
                    rawBuf,
                    width,
                    height,
                    0,
                    firBuffer.length,
                    firBuffer,
                    compressType,
                    firBufferSize
            );
        }

        if (ret != 0) return ret;

        // The FIR copy is refused with -420030 if it would not fit outFirBuf or there is no array
        // for its length.
        if ((firBufferSize[0] > outFirBuf.length) || (outFirLength == null) || (outFirLength.length == 0))
            return -420030;

        System.arraycopy(firBuffer, 0, outFirBuf, 0, firBufferSize[0]);
        outFirLength[0] = firBufferSize[0];

        // This check runs after the FIR was copied out, so a -420030 here still leaves outFirBuf
        // and outFirLength filled.
        if ((outFmrLength == null) || (outFmrLength.length == 0))
            return -420030;
        int[] oDpi = {0};
        byte[] oType = {0};
        int[] wt = new int[1];
        int[] ht = new int[1];
        // Decode buffer sized from the caller's width and height; extraction below uses the
        // decoded width and height instead.
        byte[] m_outRawBuf = new byte[width * height];
        if (isoType == ISO_2005) {
            ret = decompressFIR(firBuffer, m_outRawBuf, oType, oDpi, wt, ht);
        } else {
            ret = decompressFIRV2011(firBuffer, m_outRawBuf, oType, oDpi, wt, ht);
        }
        if (ret != 0) return ret;
        byte[] m_bFingerTz = new byte[1024];
        if (isoType == ISO_2005) {
            ret = makeTzISO(m_outRawBuf, wt[0], ht[0], m_bFingerTz, 0);
        } else {
            ret = makeTzISOV2011(m_outRawBuf, wt[0], ht[0], m_bFingerTz, 0);
        }
        if (ret != 0) return ret;
        // The full 1024 bytes are copied, so outFmrBuf must hold at least 1024 bytes or arraycopy
        // throws. ret is 0 at this point.
        outFmrLength[0] = 1024;
        System.arraycopy(m_bFingerTz, 0, outFmrBuf, 0, outFmrLength[0]);
        return ret;

    }

    /**
     * Compression code comes after the output buffer here, the reverse of makeFIRBySize2011's
     * order for the same library call. Success 1 becomes 0.
     */
    public int makeFIRbySizeV2011(byte[] rawBuf, int width, int height,
                                  int minFirSize, int maxFirSize, byte[] outFirBuf,
                                  int imageCompressionAlgo, int[] firRecordSize) {

        int ret = ISOANSI.zzGetFIRbySize_V2011(rawBuf, width, height, minFirSize, maxFirSize,
                outFirBuf, imageCompressionAlgo, firRecordSize);
        return ret == 1 ? 0 : trsErrCode(ret, 1);
    }

    /**
     * templateFormat must be 2 to 5, the selectors the single-template methods use for ANSI 2004,
     * ANSI 2009, ISO 2005 and ISO 2011; 1 and 6 return ERROR_PARAMETER. The library result is
     * returned untranslated.
     */
    @Override
    public int createTemplateFMFIRISO2005(byte[] iso2005Image, int templateFormat, byte[] template){
        if(templateFormat!=2 && templateFormat!=3 && templateFormat!=4 && templateFormat!=5){
            return ERROR_PARAMETER;
        }
        return ISOANSI.zzGetTz_FIR_ISO_V2005_MultipleImg(iso2005Image,templateFormat,template);
    }

    /**
     * Same format gate and untranslated result as createTemplateFMFIRISO2005.
     */
    @Override
    public int createTemplateFMFIRISO2011(byte[] iso2011Image, int templateFormat, byte[] template) {
        if(templateFormat!=2 && templateFormat!=3 && templateFormat!=4 && templateFormat!=5){
            return ERROR_PARAMETER;
        }
        return ISOANSI.zzGetTz_FIR_ISO_V2011_MultipleImg(iso2011Image,templateFormat,template);
    }

    /**
     * Same format gate and untranslated result as createTemplateFMFIRISO2005.
     */
    @Override
    public int createTemplateFMFIRANSI2004(byte[] ansi2004Image, int templateFormat, byte[] template) {
        if(templateFormat!=2 && templateFormat!=3 && templateFormat!=4 && templateFormat!=5){
            return ERROR_PARAMETER;
        }
        return ISOANSI.zzGetTz_FIR_ANSI_V2004_MultipleImg(ansi2004Image,templateFormat,template);
    }

    /**
     * Same format gate and untranslated result as createTemplateFMFIRISO2005.
     */
    @Override
    public int createTemplateFMFIRANSI2009(byte[] ansi2009Image, int templateFormat, byte[] template) {
        if(templateFormat!=2 && templateFormat!=3 && templateFormat!=4 && templateFormat!=5){
            return ERROR_PARAMETER;
        }
        return ISOANSI.zzGetTz_FIR_ANSI_V2009_MultipleImg(ansi2009Image,templateFormat,template);
    }

    /**
     * Accepts the same four selectors and scores at DEFAULT_SAFE_LEVEL. Unlike the single-template
     * compare methods, the library value is returned without range filtering.
     */
    @Override
    public int compareTemplatesMultipleFeature(int templateFormat, byte[] templateToMatch, byte[] templateToMatched) {
        if(templateFormat!=2 && templateFormat!=3 && templateFormat!=4 && templateFormat!=5){
            return ERROR_PARAMETER;
        }
        return ISOANSI.zzFingerprintFeatureMatchScore_MultipleFeature(templateFormat,templateToMatch,templateToMatched, DEFAULT_SAFE_LEVEL);
    }
}
