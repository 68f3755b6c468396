/*
 * Exposes a fingerprint device reached over a serial link as a FingerApi by passing most calls
 * straight to an MxUartProtocolImpl. Some work is done locally: deadline and area checks around
 * capture, an AES on/off switch wrapped around each protected command, and caching of the template
 * format read in openDevice. Signed identity tokens are built by having the device hash and sign
 * the data while this class handles base64url encoding and joining the parts with dots. Capture
 * responses are repaired as JSON text, and firmware images are sent in fixed-size chunks.
 * openDevice must succeed before capture or template calls, because it stores the image size and
 * feature type that they rely on.
 */
package com.lanmelix.driver.uart.api;

import android.content.Context;
import android.util.Log;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.alg.handshake.MxAlgHandshakeClient;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocolImpl;
import com.lanmelix.encryption.HashUtils;
import com.lanmelix.utils.CertParseUnit;
import com.lanmelix.utils.ImageProcess;
import com.ixtavex.fingerprint.ISOANSI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi;

/**
 * Holds no device state of its own apart from the port handle, the cached feature type and the
 * image-processing helper. Every device command goes through the protocol object passed to the
 * constructor.
 */
public class SM8YMUartApi implements FingerApi, MxAlgHandshakeClient {
    private final static String TAG = SM8YMUartApi.class.getName();
    /**
     * Shared by the overloads that take no CaptureConfig, so getImage(), enroll, uploadFeature and
     * downloadFeature without a config all use the same settings.
     */
    private final static CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    /**
     * Size of every scratch buffer used for base64 output and signatures in the digital ID and
     * device info paths. Text read back from these buffers is cut at the first NUL by
     * removeSurplus.
     */
    private final static int CIPER_CAPCITY = 5120;
    /**
     * Inputs longer than this are not sent to the device whole for hashing. Only the first
     * MAX_DATA_LEN bytes go to the device, and the rest of the work is passed to HashUtils.digest.
     */
    public static final int MAX_DATA_LEN = 2048;
    private String mComPath = "/dev/ttyHSL2";
    private int mBaudRate = 115200;
    /**
     * Copied from the protocol once in the constructor. closeDevice sets it to -1 after a
     * successful close, so a second close does nothing.
     */
    private long mPort = -1;
    private final MxUartProtocolImpl mMxUartProtocol;
    /**
     * Cached template format that uploadFeature and downloadFeature compare against the caller's
     * featureType. It starts at 0 and is refreshed by openDevice, getFeatureType and a successful
     * setFeatureType.
     */
    private int mFeatureType = 0;
    private final ImageProcess mMXImageProcess;
    /**
     * Key text searched for in the raw capture response before it is parsed as JSON.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    /**
     * Key text for errorInfo. A comma is inserted before it when the device omits the separator.
     */
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    public SM8YMUartApi(MxUartProtocolImpl mxUartProtocol) {
        mMxUartProtocol = mxUartProtocol;
        // The port is read only here, so closeDevice acts on the port that was open when this
        // object was built.
        mPort = mxUartProtocol.getPort();
        mMXImageProcess = new ImageProcess();
    }

    public String getComPath() {
        return mComPath;
    }

    public void setComPath(String mComPath) {
        this.mComPath = mComPath;
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    public void setBaudRate(int mBaudRate) {
        this.mBaudRate = mBaudRate;
    }

    /**
     * Sets both serial settings in one call. The two fields are only stored here and returned by
     * the getters.
     */
    public void setComPathBaudRate(String comPath, int baudRate) {
        this.mComPath = comPath;
        this.mBaudRate = baudRate;
    }

    @Override
    public int create(Context context) {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public int openDevice() {
        // Each step stops at the first failure and returns that call's code. The order is feature
        // type, then image size, then key generation. A return of 0 means all three succeeded.
        MxResult<Integer> featureTypeResult = mMxUartProtocol.getFeatureType();
        if (featureTypeResult.isSuccess()) {
            mFeatureType = featureTypeResult.getData();
        } else {
            return featureTypeResult.getCode();
        }
        MxResult<int[]> result = mMxUartProtocol.getImageWidthHeight();
        if (result.isSuccess()) {
            // The stored width and height are later used by getImage to size the MxImage it
            // returns.
            mMxUartProtocol.setImageWidth(result.getData()[0]);
            mMxUartProtocol.setImageHeight(result.getData()[1]);
            // put a default key
            MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
            if (!genRSAKeyAirResult.isSuccess()) {
                return genRSAKeyAirResult.getCode();
            }
        } else {
            return result.getCode();
        }
        return 0;
    }

    @Override
    public int closeDevice() {
        // Buffers are cleared before the port is closed. If close returns a negative code, that
        // code is returned and mPort is left unchanged, so the close can be retried.
        if (mPort > 0) {
            MxUartConnector.clear(mPort);
            int ret = MxUartConnector.close(mPort);
            if (ret < 0) {
                return ret;
            }
        }
        mPort = -1;
        return 0;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mMxUartProtocol.setDeviceBaudRate(baudRate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        // Any code other than the handshake success code becomes a failure result with an empty
        // message.
        final int result = AlgHandshake.AlgHandshakeFree();
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // A nonzero return from the native algorithm library is passed back as the failure code.
        final int result = LFDResidualApi.authAlg(context);
        if (result == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        final int result = LFDResidualApi.free();
        if (result == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this object in as the MxAlgHandshakeClient whose AlgHandshake method sends the
        // key to the device.
        final int result = AlgHandshake.AlgHandshakeInit(this);
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "");
    }

    @Override
    public int AlgHandshake(byte[] key, int keylen, byte[] outbuf, int outbuflen) {
        // Sends the key to the device and copies the device's answer into the caller's outbuf.
        // outbuf must be at least as long as the answer, or arraycopy throws. On success the
        // copied length is returned; otherwise the protocol's failure code is returned.
        MxResult<byte[]> response = mMxUartProtocol.algHandshake(key, keylen, outbuflen);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, outbuf, 0, response.getData().length);
            return response.getData().length;
        }
        return response.getCode();
    }

    @Override
    public int AlgHandshakeForTMF20(byte[] key) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] key3pairs, byte[] encryptkey) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] key3pairs, byte[] encryptkey) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] keyIndex, byte[] encryptkey) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        int initRet = 0;
        // Starts the native library on first use. If init returns a nonzero code, null is returned
        // instead of a version string.
        if (!LFDResidualApi.isInited()) {
            initRet = LFDResidualApi.init();
            if (initRet != 0) return null;
        }

        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        int initRet = 0;
        // Uses the same lazy start as getLFDAlgVersion, so either getter can be called first.
        if (!LFDResidualApi.isInited()) {
            initRet = LFDResidualApi.init();
            if (initRet != 0) return null;
        }

        return LFDResidualApi.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mMxUartProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mMxUartProtocol.getDeviceFactoryInfo();
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return mMxUartProtocol.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mMxUartProtocol.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mMxUartProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mMxUartProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mMxUartProtocol.getStoreMaxNumber(null);
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> finalImageResult = mMxUartProtocol.getFinalImage();
        if (finalImageResult.isSuccess()) {
            // The finger area is stored in the image's tag. A negative area is a native algorithm
            // error and replaces the image result with a failure.
            int area = ISOANSI.zzCalcFingerArea(finalImageResult.getData().data, finalImageResult.getData().width,
                    finalImageResult.getData().height);
            if (area >= 0) {
                finalImageResult.getData().tag = area;
                return finalImageResult;
            } else {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
        }
        return finalImageResult;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        // Gathers timing text for each stage. When NFIQ is checked, a "NFIQ : n" line is put at
        // the front. Example: "NFIQ : 2\nImage Time : 40ms\nArea Time : 5ms\nNFIQ Time : 12ms".
        StringBuilder msg = new StringBuilder();
        long startTime = System.currentTimeMillis();
        MxResult<MxImage> finalImageResult = mMxUartProtocol.getFinalImage();

        if (!finalImageResult.isSuccess()) {
            return finalImageResult;
        }

        long imageTime = System.currentTimeMillis();
        msg.append("Image Time : ").append(imageTime - startTime).append("ms");

        final int area = ISOANSI.zzCalcFingerArea(finalImageResult.getData().data, finalImageResult.getData().width,
                finalImageResult.getData().height);
        if (area >= 0) {
            // An area below the configured score still returns the image, but under
            // AREA_EXCEPTION, so the caller can show the weak capture.
            if (area < captureConfig.getAreaScore()) {
                return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),
                        MxErrorCode.AREA_EXCEPTION.getMessage(), finalImageResult.getSw1(),
                        finalImageResult.getData());
            }
            finalImageResult.getData().tag = area;
        } else {
            return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
        }
        long areaTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(areaTime - imageTime).append("ms");
        MxImage mxImage = finalImageResult.getData();
        // Quality is checked only for levels 1 to 5. A level of 0 or outside that range skips the
        // NFIQ step entirely.
        if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", mxImage.width, mxImage.height, captureConfig.getNfiqLevel());
            final int nfiq = ISOANSI.zzGetQualityNFIQScore(mxImage.data, mxImage.width, mxImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, captureConfig.getNfiqLevel());
            // A lower NFIQ score passes. For example, with level 3 a score of 2 or 3 passes, while
            // 4 returns NFIQ_EXCEPTION together with the image.
            if (nfiq > captureConfig.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        finalImageResult.getSw1(), finalImageResult.getData());
            }
            long nfiqTime = System.currentTimeMillis();
            msg.insert(0, "\n");
            msg.insert(0, nfiq);
            msg.insert(0, "NFIQ : ");

            msg.append("\nNFIQ Time : ").append(nfiqTime - areaTime).append("ms");
        }

        return MxResult.CreateSuccess(finalImageResult, msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        // AES status 2 first loads the configured key onto the device and then turns on encryption
        // in the protocol. Any other status turns encryption off for this capture.
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> aesKeyRet = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!aesKeyRet.isSuccess()) {
                return MxResult.CreateFail(aesKeyRet);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        long totalTime;
        // A timeout of -1 means no deadline. A timeout of 0 sets the deadline in the past, so the
        // first poll that finds no finger returns ACQUISITION_TIMEOUT. A positive value becomes an
        // absolute deadline in milliseconds.
        if (captureConfig.getTimeout() == -1) {
            totalTime = Long.MAX_VALUE;
        } else if (captureConfig.getTimeout() == 0) {
            totalTime = 0;
        } else {
            totalTime = System.currentTimeMillis() + captureConfig.getTimeout();
        }

        long detectStartTick = System.currentTimeMillis();
        try {
            // Only the size is filled in here and the pixel data is null. The returned image
            // carries the area in tag and the elapsed time in time.
            MxImage mxImage = new MxImage(mMxUartProtocol.getImageWidth(), mMxUartProtocol.getImageHeight(),
                    0, null);
            MxResult<Boolean> detect;
            MxResult<Integer> result;
            while (true) {
                detect = mMxUartProtocol.detectFinger();
                // Two results count as no finger: a failed detect with sw1 equal to 1, and a
                // successful detect that reports false. Any other failed detect ends the loop with
                // that error.
                if ((!detect.isSuccess() && detect.getSw1() == 1) ||
                        (detect.isSuccess() && !detect.getData())) {
                    LogUtils.d(TAG, "getImage no finger");
                    if (System.currentTimeMillis() > totalTime) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                    // The start time moves forward on every empty poll, so the reported time runs
                    // from the last poll with no finger to the accepted capture.
                    detectStartTick = System.currentTimeMillis();
                } else {
                    if (!detect.isSuccess()) {
                        return MxResult.CreateFail(detect.getSw1(), detect.getCode(), detect.getMsg());
                    }
                    // captureImages returns an area score. A score at or above the configured area
                    // score succeeds. A lower score makes the loop try again until the deadline
                    // passes.
                    result = mMxUartProtocol.captureImages();
                    if (!result.isSuccess()) {
                        return MxResult.CreateFail(result.getSw1(), result.getCode(), result.getMsg());
                    }
                    if (result.getData() >= captureConfig.getAreaScore()) {
                        mxImage.tag = result.getData();
                        mxImage.time = System.currentTimeMillis() - detectStartTick;
                        return MxResult.CreateSuccess(mxImage);
                    } else if (System.currentTimeMillis() > totalTime) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                }
            }
        } finally {
            // Runs on every exit, including early returns, so encryption never stays on after a
            // capture.
            mMxUartProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig captureConfig) {
        // Uses the same AES pattern as getImage. Encryption is turned off again after fingerEnroll
        // returns.
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> aesKeyRet = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!aesKeyRet.isSuccess()) {
                return MxResult.CreateFail(aesKeyRet);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        mMxUartProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        // Captures a fresh template into buffer 1 with flag 0 and no duplicate check. It then
        // matches the caller's flag and buffer against it. A failed capture is returned without
        // matching.
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = mMxUartProtocol.match(flag, bufferId, 0, 1);
        }
        return result;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // Builds the probe in buffer 1 the same way verify does. A capture failure is rebuilt as
        // an Integer result that keeps sw1, code and message.
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            return mMxUartProtocol.fingerSearch(1, startPage, pageNum);
        } else {
            return MxResult.CreateFail(result.getSw1(), result.getCode(), result.getMsg());
        }
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mMxUartProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mMxUartProtocol.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mMxUartProtocol.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        // Updates the cached type only when the read succeeds. A failed read leaves the previous
        // cache unchanged.
        MxResult<Integer> featureTypeTemp = mMxUartProtocol.getFeatureType();
        if (featureTypeTemp.isSuccess()) {
            mFeatureType = featureTypeTemp.getData();
        }
        return featureTypeTemp;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // The cache changes only after the device accepts the new type, so it always reflects the
        // type the device last confirmed.
        MxResult<Boolean> featureTypeTemp = mMxUartProtocol.setFeatureType(featureType);
        if (featureTypeTemp.isSuccess()) {
            mFeatureType = featureType;
        }
        return featureTypeTemp;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferID, boolean isStore) {
        return mMxUartProtocol.fingerEnroll(flag, bufferID, isStore);
    }

    @Override
    public MxResult<Boolean> match(int flag1, int bufferID1, int flag2, int bufferID2) {
        return mMxUartProtocol.match(flag1, bufferID1, flag2, bufferID2);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferID, int startNO, int endNO) {
        return mMxUartProtocol.fingerSearch(bufferID, startNO, endNO);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferID) {
        return mMxUartProtocol.fingerDelete(flag, bufferID);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferID, int featureType) {
        return uploadFeature(flag, bufferID, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferID, int featureType, CaptureConfig captureConfig) {
        // A format mismatch is rejected before any device command is sent or any AES key is
        // loaded.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> aesKeyRet = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!aesKeyRet.isSuccess()) {
                return MxResult.CreateFail(aesKeyRet);
            }
        }
        // Encryption is switched on only around the upload and reset to off afterwards.
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        MxResult<byte[]> uploadFeaRet = mMxUartProtocol.uploadFeature(flag, bufferID);
        mMxUartProtocol.setAESStatus(false);
        return uploadFeaRet;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferID, int featureType, byte[] feature) {
        return downloadFeature(flag, bufferID, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferID, int featureType, byte[] feature, CaptureConfig captureConfig) {
        // Uses the same format check and AES wrapping as uploadFeature, applied to the download
        // path.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> aesKeyRet = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!aesKeyRet.isSuccess()) {
                return MxResult.CreateFail(aesKeyRet);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        MxResult<Boolean> downLoadFeaTureRet = mMxUartProtocol.downloadFeature(flag, bufferID, feature);
        mMxUartProtocol.setAESStatus(false);
        return downLoadFeaTureRet;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mMxUartProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int type, int fileSize, byte[] fileData) {
        // Only types 0 to 8 are written. Any other type returns PARAMETER_ERROR without contacting
        // the device.
        if (type >= 0 && type <= 8) {
            return mMxUartProtocol.importCertificate(type, fileSize, fileData);
        } else {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int type) {
        if (type >= 0 && type <= 8) {
            // Deleting reuses the import command with size 0 and null data.
            return mMxUartProtocol.importCertificate(type, 0, null);
        } else {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int type) {
        return mMxUartProtocol.exportCertificate(type);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        // Reads type 9 through the export command. Type 9 is outside the 0 to 8 range that
        // writeFileToDevice and deleteFileFromDevice accept.
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int algoType, int dataLen, byte[] digestData) {
        return mMxUartProtocol.digest(algoType, dataLen, digestData);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int pos) {
        return mMxUartProtocol.genRSAKeyAir(pos);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int pos) {
        // Alias that runs the same key generation as genRSAKeyAir.
        return genRSAKeyAir(pos);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int pos) {
        return mMxUartProtocol.outRSAKeyAir(pos);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int pos) {
        // Alias that runs the same key export as outRSAKeyAir.
        return outRSAKeyAir(pos);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int pos) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int pos, int dataLen, byte[] data) {
        return mMxUartProtocol.signData(pos, dataLen, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo lpDeviceInfoParams, MXDigitalid mosipDigitalID) {
        // Returns early with the protocol's failure if the device UUID cannot be read.
        final MxResult<String> uuidResult = mMxUartProtocol.getDevUUID();
        if (!uuidResult.isSuccess()) {
            return MxResult.CreateFail(uuidResult);
        }
        // This serial number fills three fields: serialNo, deviceCode and deviceId.
        final MxResult<String> serialNumber = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumber.isSuccess()) {
            return MxResult.CreateFail(serialNumber);
        }
        byte[] lpbDigitalId = new byte[CIPER_CAPCITY];
        // The signed digital ID is written as text into a zero-filled buffer. removeSurplus later
        // cuts it at the first NUL.
        final int lRV = mxGetDigitalID(mosipDigitalID, lpbDigitalId);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }
        final String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"]," +
                        "\"digitalId\": \"%s\"," + "\"serialNo\": \"%s\"," + "\"deviceCode\": \"%s\"," +
                        "\"deviceId\": \"%s\"," + "\"env\": \"%s\"," + "\"purpose\": \"%s\"," +
                        "\"serviceVersion\": \"%s\"," + "\"deviceStatus\": \"%s\"," + "\"firmware\": \"%s\"," +
                        "\"certification\": \"%s\"," + "\"deviceSubId\": [\"%s\"]," + "\"callbackId\": \"%s\"}",
                lpDeviceInfoParams.getSpecVersion(), removeSurplus(new String(lpbDigitalId)),
                removeSurplus(serialNumber.getData()), removeSurplus(serialNumber.getData()),
                removeSurplus(serialNumber.getData()), lpDeviceInfoParams.getEnvironment(),
                lpDeviceInfoParams.getPurpose(),
                lpDeviceInfoParams.getMdsVersion(), lpDeviceInfoParams.getServiceStatus(),
                lpDeviceInfoParams.getFwVersion(),
                lpDeviceInfoParams.getCertificationLevel(), lpDeviceInfoParams.getDeviceSubId(),
                lpDeviceInfoParams.getRequestType());

        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // The payload is base64url-encoded from its UTF-8 bytes. Any result of 0 or less is
        // treated as an encoding failure.
        final int lRV1 = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8),
                strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV1 <= 0) {
            return MxResult.CreateFail(lRV1, "base 64 url encode fail");
        }
        String strInSignString = String.format("%s.%s", lpDeviceInfoParams.getDeviceInfoHeader(),
                new String(enCodedPayLoad));

        byte[] signData = new byte[CIPER_CAPCITY];
        final int[] OutputSigneddatalen = new int[1];

        // output buffers are allocated by the caller
        int lRV2 = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1,
                removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);

        if (lRV2 != 0) {
            return MxResult.CreateFail(lRV2, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        final byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV2 = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV2 <= 0) {
            return MxResult.CreateFail(lRV2, "base 64 url encode fail");
        }
        // Turns any remaining '+' or '/' into '-' and '_', so every part of the token uses only
        // URL-safe characters.
        final String strEnCodedSignature = new String(enCodedSignature)
                .replace("+", "-").replace("/", "_");
        // Joins header, payload and signature with dots into a compact JWS-style token. Each part
        // has trailing NUL padding removed first.
        final String finalDeviceInfoData = String.format("%s.%s.%s",
                removeSurplus(lpDeviceInfoParams.getDeviceInfoHeader()),
                removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));
        final byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }

    /**
     * Builds and signs the digital ID token and copies its UTF-8 bytes into lpbDigitalCode, which
     * must be large enough. Returns 0 on success, the protocol's code if the serial number or
     * manufacturer info cannot be read, -1 if payload encoding fails, the signing error code, or
     * -2 if signature encoding fails.
     */
    public int mxGetDigitalID(MXDigitalid mosipDigitalIDparams, byte[] lpbDigitalCode) {
        long iRet;
        final MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return serialNumberResult.getCode();
        }
        final MxResult<String[]> manufacturerInfoResult = mMxUartProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }
        // Index 0 of the manufacturer info is used as make and index 1 as model.
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1],
                manufacturerInfoResult.getData()[0]);

        String payLoad = "{\"dateTime\": \"" + mosipDigitalIDparams.getTimeStamp()
                + "\"," +
                "\"deviceSubType\": \"" + mosipDigitalIDparams.getDeviceSubType() + "\"," +
                "\"model\": \"" + manufacturerInfoResult.getData()[1]
                + "\"," +
                "\"type\": \"" + mosipDigitalIDparams.getType()
                + "\"," +
                "\"make\": \"" + manufacturerInfoResult.getData()[0] + "\"," +
                "\"serialNo\": \"" + serialNumberResult.getData() + "\","
                + "\"deviceProvider\": \"" + mosipDigitalIDparams.getDeviceProvider()
                + "\"," +
                "\"deviceProviderId\": \"" + mosipDigitalIDparams.getDeviceProviderID()
                + "\"}";

        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        final int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8),
                payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }

        final String inSignString = String.format("%s.%s", mosipDigitalIDparams.getDigitalIDHeader(),
                new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        final int[] OutputSigneddatalen = new int[1];

        // output buffers are allocated by the caller
        iRet = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0,
                removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(inSignString).length(), signData, OutputSigneddatalen);

        if (iRet != 0) {
            return (int) iRet;
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        iRet = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (iRet <= 0) {
            return (int) -2;
        }
        String strEnCodedSignature = new String(enCodedSignature)
                .replace("+", "-").replace("/", "_");
        String strDigitalId = String.format("%s.%s.%s",
                removeSurplus(mosipDigitalIDparams.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),
                removeSurplus(strEnCodedSignature));

        byte[] bytes = strDigitalId.getBytes(StandardCharsets.UTF_8);

        System.arraycopy(bytes, 0, lpbDigitalCode, 0, bytes.length);
        return 0;
    }


    /**
     * The pattern matches the run of non-NUL characters at the start. Because * also allows an
     * empty match, find(0) always succeeds. Example: "abc\0\0" becomes "abc", and "\0abc" becomes
     * an empty string.
     */
    private String removeSurplus(String obj) {
        final Pattern pattern = Pattern.compile("([^\0]*)");
        final Matcher matcher = pattern.matcher(obj);
        if (matcher.find(0)) {
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }

    /**
     * The device produces a digest, the 19-byte OIDSHA_256 prefix is placed in front of it, and
     * the device signs the result. The signature is copied into OutputSignedddata and its length
     * into OutputSigneddatalen[0]. Returns 0 on success or a failure code from the digest,
     * HashUtils or signing step.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen,
                                                               byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        MxResult<byte[]> result;
        byte[] szDigest = new byte[256];
        int nRet;
        final int[] iDigestLen = new int[1];

        if (inputDataLen > MAX_DATA_LEN) {//分包进行数据摘要
            // Only the first MAX_DATA_LEN bytes go to the device. The device's digest then goes to
            // HashUtils.digest together with the full input and type 41.
            result = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            // The copy is capped at 256 bytes, the size of szDigest.
            iDigestLen[0] = Math.min(result.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = result.getData()[i];
            }
            // iDigestLen is passed as a one-element array, and its value after this call is the
            // length used when building the signing input.
            nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
            if (nRet != 0) {
                return nRet;
            }
        } else {
            result = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            iDigestLen[0] = Math.min(result.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = result.getData()[i];
            }
        }
        final byte[] OIDSHA_256 = new byte[]{0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
                0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

        byte[] PreSignData = new byte[256];
        // The signing input is the prefix followed by the digest. For example, a 32-byte digest
        // gives 19 + 32 = 51 bytes.
        final int iPreSignDatalen = iDigestLen[0] + 19;
        for (int i = 0; i < 19; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }
        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[i + 19] = szDigest[i];
        }
        // bAlgType is also passed as the key position for signing, so callers choose both the hash
        // and the key with one byte.
        result = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (result.isSuccess()) {
            OutputSigneddatalen[0] = result.getData().length;
            // The caller's buffer must be at least as long as the returned signature, or the copy
            // goes past its end.
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = result.getData()[i];
            }
            return 0;
        }
        return result.getCode();
    }

    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context,
                                                            CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        // Passes the device response through a text repair pass before returning it. A failed
        // capture result is returned as it stands.
        final MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest,
                captureDetail, digitalid);
        try {
            if (result.isSuccess()) {

                // 去除字符串首尾多余的空格
                String trim = new String(result.getData()).trim();
                // 拆分 json 中 "errorCode" 的 key, 异常情况分为三组：\"errorCode\":错误码  \"errorInfo\":错误描述
                String[] split = trim.split(Split_ErrorCode);

                // 将 'errorInfo' 合并为一整个字符
                if (split.length == 3) {
                    // A third piece means the key text appeared twice. Joining pieces 1 and 2
                    // directly removes the second key text but keeps the value after it.
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }
                // 在 errorInfo 的 key 前面添加 ','
                if (trim.contains(Replace_ErrorInfo) && !trim.contains(",".concat(Replace_ErrorInfo))) {
                    // Example: `"errorCode": "0" "errorInfo": "ok"` becomes `"errorCode": "0"
                    // ,"errorInfo": "ok"`, which a JSON parser can read.
                    trim = trim.replace(Replace_ErrorInfo, ",".concat(Replace_ErrorInfo));
                }

                JSONObject jsonObject = new JSONObject(trim);
                // Only the first biometrics entry's error object is checked and rewritten.
                JSONArray jsonArray = jsonObject.getJSONArray("biometrics");
                JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                JSONObject errorJson = jsonObject1.getJSONObject("error");
                String errorCode = errorJson.getString("errorCode");
                String errorInfo = errorJson.getString("errorInfo");
                boolean remake = false;
                if (errorCode.contains(" ")) {
                    errorJson.remove(errorInfo);
                    // Removes spaces from the code. For example, "5 02" becomes "502", which the
                    // next check then treats as a 502 failure.
                    errorJson.put("errorCode", errorCode.replace(" ", ""));
                    remake = true;
                }
                if (errorCode.contains("502")) {
                    errorJson.remove(errorInfo);
                    errorJson.put("errorInfo", "Capture Failed");
                    remake = true;
                }
                if (remake) {
                    // The text is rebuilt from the parsed JSON only when a field changed.
                    // Otherwise the repaired text is returned with its formatting unchanged.
                    trim = jsonObject.toString();
                }

                byte[] fix = trim.getBytes(StandardCharsets.UTF_8);

                return  MxResult.CreateSuccess(fix);
            } else {
                return MxResult.CreateFail(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or lookup error becomes a failure result that carries the exception text
            // and the capture result's code.
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    /**
     * Turns the base64 certificate from the request into an RSA public key and a base64 digest of
     * its encoded form. Both are passed to the device capture command.
     */
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
                                                           CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];

        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];

        // The certificate is decoded into a zero-filled buffer of CIPER_CAPCITY bytes. The decoded
        // length is passed on to getEncoded, and 0 or less counts as failure.
        final int mosipX509DataLen = mMXImageProcess.B64Decode(
                captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8),
                captureRequest.getMosipEncryptCert().length(), mosipX509Data);

        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }
        final int[] mosipX509PubLen = new int[1];
        // X509Certificate to Rsa Public Key
        final int lRV = CertParseUnit.X509Certificate2RsaPublicKey(
                mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }
        byte[] DigestContent = new byte[100];
        final int[] DigestContentLen = new int[1];
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        // Hashes the encoded certificate with alg type 0 into a 100-byte buffer, so the device
        // digest must fit in 100 bytes.
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0, encoded, encoded.length,
                DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }
        byte[] DigestContentB64 = new byte[100];
        // Uses standard base64 here, not the URL form used for tokens. The positive return value
        // is taken as the encoded length.
        int lRV1 = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV1 <= 0) {
            return MxResult.CreateFail(lRV1, "base 64 encode fail");
        }
        final int DigestContentB64Len = lRV1;
        return mMxUartProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams,
                mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        MxResult<byte[]> result;
        int nRet = 0;
        if (iDataLen > MAX_DATA_LEN) {
            result = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            iDigestLen[0] = result.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = result.getData()[i];
            }
            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 41);
        } else {
            result = mMxUartProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            iDigestLen[0] = result.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = result.getData()[i];
            }
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int mode, byte[] signature) {
        // The signature is padded with zeros or cut to exactly 256 bytes. For example, a 128-byte
        // signature is sent as 256 bytes whose last 128 are zero.
        return mMxUartProtocol.enterUpgrade(mode, Arrays.copyOf(signature, 256));
    }

    @Override
    public int upgradeOpen(String filePath) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] fileBin, DownloadProgressCallback downloadProgressCallback) {
        final int SEGSIZEBLOCK = 8192;
        final int SECT_OFFSET = 256;
        // The first 256 bytes are skipped, and the rest is sent in 8192-byte chunks with a shorter
        // last chunk. Example: a 20736-byte file leaves 20480 bytes, so mod is 4096 and three
        // chunks of 8192, 8192 and 4096 are sent.
        final int mod = (fileBin.length - SECT_OFFSET) % SEGSIZEBLOCK;
        final int len = (mod == 0) ? (fileBin.length - SECT_OFFSET) / SEGSIZEBLOCK :
                (fileBin.length - SECT_OFFSET) / SEGSIZEBLOCK + 1;
        for (int i = 0; i < len; i++) {
            int seglen = ((mod == 0) || (i != len - 1)) ? SEGSIZEBLOCK : mod;
            byte[] data = new byte[seglen];
            System.arraycopy(fileBin, i * SEGSIZEBLOCK + SECT_OFFSET, data, 0, seglen);
            // Chunks are numbered from 0. A failed chunk stops the upload and returns its result,
            // even though earlier chunks were already sent.
            final MxResult<Boolean> result = mMxUartProtocol.upgrade(i, data);
            if (!result.isSuccess()) {
                return result;
            }
            // Reports progress after each chunk, so the last call is (len - 1, len). A 256-byte
            // file sends nothing and reports success.
            downloadProgressCallback.onDownloadProgress(i, len);
        }
        return MxResult.CreateSuccess();
    }
}
