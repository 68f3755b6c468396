/*
 * Drives a USB fingerprint module by implementing FingerApi and MxAlgHandshakeClient, passing most
 * calls straight to an MxVcProtocol and adding host-side logic around some of them. Image capture
 * pulls frames from the protocol and checks them with the ISOANSI finger-area and NFIQ scores.
 * Feature transfer and enrolment turn on the protocol's AES status for one device call and turn it
 * off afterwards. Device-info and digital-ID tokens are built as header.payload.signature strings:
 * a JSON payload is base64url-encoded, digested by the device (HashUtils finishes inputs over 2048
 * bytes), given a fixed 19-byte prefix and signed by the device's signData. openDevice sets the
 * cached feature type and the protocol's image size, and the feature upload and download calls
 * check that cached type.
 */
package com.lanmelix.driver.usb.vc.api;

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
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocol;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;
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

/**
 * Owns no connection logic of its own: the driver and protocol come from the constructor, and
 * closeDevice is the only method here that uses the driver directly.
 */
public class SM8YMVcApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM8YMVcApi.class.getName();

    /**
     * One static instance shared by every object of this class; the getImage, enroll,
     * uploadFeature and downloadFeature overloads without a config use it.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    /**
     * Size of every scratch buffer in the signing and certificate paths. new String over one of
     * these buffers keeps its unused NUL tail, and removeSurplus cuts that tail before the text is
     * joined or signed.
     */
    private static final int CIPER_CAPCITY = 5120;
    /**
     * Cached feature type. It stays 0 until openDevice, getFeatureType or setFeatureType succeeds,
     * and uploadFeature and downloadFeature reject any moduletype that differs from it.
     */
    private int mFeatureType;
    private final MxUsbDriver mFingerDriver;
    private final MxVcProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    /**
     * Threshold for the digest paths: when the input is longer than this, the device digests only
     * its first 2048 bytes, and HashUtils.digest is then called with the whole input.
     */
    public static final int MAX_DATA_LEN = 1024 * 2;
    /**
     * This key fragment and the next are matched as literal text in
     * mxCaptureCompressEncryptAndSign to repair the response before it is parsed as JSON.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    /**
     * Does no device I/O. The ImageProcess instance supplies the base64 and base64url encoders
     * used when building signatures and certificates.
     */
    public SM8YMVcApi(MxUsbDriver fingerDriver, MxVcProtocol fingerProtocol) {
        mFeatureType = 0;
        mFingerDriver = fingerDriver;
        mFingerProtocol = fingerProtocol;
        mMXImageProcess = new ImageProcess();
    }

    @Override
    public int create(Context context) {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    /**
     * Runs three steps in a fixed order and returns the code of the first one that fails: it reads
     * and caches the feature type, copies the device's image size into the protocol, then calls
     * genRSAKeyAir(3). It returns 0 only when all three succeed.
     */
    @Override
    public int openDevice() {
        MxResult<Integer> deviceID = mFingerProtocol.getFeatureType();
        if (deviceID.isSuccess()) {
            mFeatureType = deviceID.getData();
        } else {
            return deviceID.getCode();
        }

        // Element 0 of the result is the width and element 1 is the height. The cast below
        // requires the injected protocol to be an MxVcProtocolImpl, or it throws
        // ClassCastException.
        MxResult<int[]> imageWH = mFingerProtocol.getImageWidthHeight();
        if (imageWH.isSuccess()) {
            ((MxVcProtocolImpl) mFingerProtocol).setImageWidth(imageWH.getData()[0]);
            ((MxVcProtocolImpl) mFingerProtocol).setImageHeight(imageWH.getData()[1]);
        } else {
            return imageWH.getCode();
        }

        MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
        if (!genRSAKeyAirResult.isSuccess()) {
            return genRSAKeyAirResult.getCode();
        }

        return 0;
    }

    @Override
    public int closeDevice() {
        return mFingerDriver.close(0);
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudrate) {
        return mFingerProtocol.setDeviceBaudRate(baudrate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        // Maps the library's success code to an empty success result; any other code becomes a
        // failure with that code and an empty message.
        int result = AlgHandshake.AlgHandshakeFree();
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(result, "");
        }
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        return MxResult.CreateSuccess();
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        return MxResult.CreateSuccess();
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this object, as the MxAlgHandshakeClient, to AlgHandshake.AlgHandshakeInit and
        // reports its result code the same way algHandshakeFree does.
        int result = AlgHandshake.AlgHandshakeInit(this);
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(result, "");
        }
    }

    /**
     * Sends the r_len bytes of r to the device together with s_capacity, copies the reply to the
     * start of s and returns the reply length. If the exchange fails, it returns the result code
     * instead. s must be at least as long as the reply, or arraycopy throws.
     */
    @Override
    public int AlgHandshake(byte[] r, int r_len, byte[] s, int s_capacity) {
        MxResult<byte[]> response = mFingerProtocol.algHandshake(r, r_len, s_capacity);
        Log.d(TAG, "AlgHandshake: response:" + response);

        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, s, 0, response.getData().length);
            return response.getData().length;
        } else {
            return response.getCode();
        }
    }

    @Override
    public int AlgHandshakeForTMF20(byte[] r) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] r, byte[] s) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] r, byte[] s) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] r, byte[] s) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        return null;
    }

    @Override
    public String getRFDAlgVersion() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mFingerProtocol.getDeviceFactoryInfo();
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return mFingerProtocol.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mFingerProtocol.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mFingerProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mFingerProtocol.getStoreMaxNumber(null);
    }

    @Override
    public MxResult<Boolean> lamp(int mode, int on) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    /**
     * Takes a single frame and stores its finger-area score in tag, with no threshold applied; a
     * negative score is returned as an algorithm failure.
     */
    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();
        if (getVideoImageResult.isSuccess()) {
            int imageArea = (int) ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
            if (imageArea < 0) {
                return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
            }

            getVideoImageResult.getData().tag = imageArea;
        }
        return getVideoImageResult;
    }

    /**
     * Takes a single frame without retrying. Unlike getImage, a frame rejected for area or NFIQ is
     * still returned inside the failure result, so the caller can use it. On success the message
     * carries the timings for each step.
     */
    @Override
    public MxResult<MxImage> getVideoImage(final CaptureConfig config) {
        StringBuilder msg = new StringBuilder();

        long start = System.currentTimeMillis();
        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }

        long getImage = System.currentTimeMillis();
        msg.append("Image Time : ").append(getImage - start).append("ms");

        int imageArea = (int) ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }

        // The comparison is strict: with an area score of 60, a frame scoring 59 is rejected and
        // one scoring 60 passes.
        if (imageArea < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
        }
        getVideoImageResult.getData().tag = imageArea;

        long calcFingerAreaTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(calcFingerAreaTime - getImage).append("ms");

        MxImage areaOKImage = getVideoImageResult.getData();
        // NFIQ is checked only when the configured level is 1 to 5; any other level skips it. A
        // score above the level fails, so a level of 3 accepts scores 1 to 3 and rejects 4.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int nfiq = (int) ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());

            if (nfiq > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }

            long nfiqTime = System.currentTimeMillis();
            // The three inserts at index 0 run in reverse order so the message starts with the
            // score, e.g. "NFIQ : 2\nImage Time : 120ms\nArea Time : 5ms\nNFIQ Time : 30ms".
            msg.insert(0, "\n");
            msg.insert(0, nfiq);
            msg.insert(0, "NFIQ : ");

            msg.append("\nNFIQ Time : ").append(nfiqTime - calcFingerAreaTime).append("ms");
        }

        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(final CaptureConfig config) {
        // The AES key from the config is sent only when the AES status is 0x02. If sending it
        // fails, the method returns before any capture is attempted.
        if (config.getAESStatus() == 0x02) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 0x02);

        long totalTime;
        // -1 sets the deadline to Long.MAX_VALUE, so the loop runs until a frame passes or a check
        // fails. 0 sets it to 0, which the clock is already past, so only one frame is tried. Any
        // other value is a deadline of now plus that many milliseconds.
        if (config.getTimeout() == -1) {
            totalTime = Long.MAX_VALUE;
        } else if (config.getTimeout() == 0) {
            totalTime = 0;
        } else {
            totalTime = System.currentTimeMillis() + config.getTimeout();
        }
        long startTime = System.currentTimeMillis();

        //Get the image loop until the area complies
        try {
            do {
                MxResult<MxImage> image = mFingerProtocol.getFinalImage();
                // AES status is cleared right after the first frame request, so later frames in
                // the loop are fetched with AES status off.
                mFingerProtocol.setAESStatus(false);

                if (!image.isSuccess()) {
                    return MxResult.CreateFail(image);
                }

                assert image.getData() != null;

                // The preview callback sees every frame, including frames that the area check
                // below will reject.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = image.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(SM8YMVcApi.this, config, previewImage);
                }

                int imageArea = (int) ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                if (imageArea < 0) {
                    return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.v(TAG, "imageArea: %d", imageArea);

                // A frame scoring under 10 restarts the timer, so the time stored in the image
                // counts from the last such frame. For example, if the frame scoring 5 arrived at
                // 1000 ms and the accepted frame at 1400 ms, time is 400.
                if (imageArea < 10) {
                    startTime = System.currentTimeMillis();
                }

                if (imageArea >= config.getAreaScore()) {
                    MxImage areaOKImage = image.getData();
                    if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
                        int nfiq = (int) ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiq < 0) {
                            return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());

                        // An NFIQ failure ends the loop at once instead of waiting for a better
                        // frame.
                        if (nfiq > config.getNfiqLevel()) {
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }
                    areaOKImage.tag = imageArea;
                    areaOKImage.time = System.currentTimeMillis() - startTime;
                    return MxResult.CreateSuccess(areaOKImage);
                }

                // The deadline is checked only after a frame has been fetched and scored, so a
                // slow device call can run past it.
                if (System.currentTimeMillis() > totalTime) {
                    break;
                }

            } while (true);
        } finally {
            // Clears AES status even when the loop exits by returning early or through an
            // exception from the preview callback.
            mFingerProtocol.setAESStatus(false);
        }

        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
    }

    @Override
    public MxResult<Boolean> enroll(int timeout, int saveIndex, boolean nfiqScore) {
        return enroll(timeout, saveIndex, nfiqScore, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int timeout, int saveIndex, boolean nfiqScore, CaptureConfig config) {
        // Follows the same AES key and status pattern as getImage, but around one fingerEnroll
        // call; the status is cleared after that call returns.
        if (config.getAESStatus() == 0x02) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 0x02);

        MxResult<Boolean> enroll = mFingerProtocol.fingerEnroll(timeout, saveIndex, nfiqScore);
        mFingerProtocol.setAESStatus(false);
        return enroll;
    }

    @Override
    public MxResult<Boolean> verify(int saveIndex, int timeout) {
        // Captures into buffer 1 with timeout 0 and no NFIQ check, and runs match only if that
        // capture succeeded.
        MxResult<Boolean> result = mFingerProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = mFingerProtocol.match(saveIndex, timeout, 0, 1);
        }
        return result;
    }

    @Override
    public MxResult<Integer> search(int startIndex, int matchCount) {
        /*
         * Convergence and 1:N are performed separately, after capturing the
         * fingerprint image, capture the feature of buffer 1, and then search
         * the feature gallery according to the specified page.
         */
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);
        if (fingerEnroll.isSuccess()) {
            return mFingerProtocol.fingerSearch(1, startIndex, matchCount);
        }
        // Builds the failure again from the enrol result's sw1, code and message, so the caller
        // gets the capture error instead of a search result.
        return MxResult.CreateFail(fingerEnroll.getSw1(), fingerEnroll.getCode(), fingerEnroll.getMsg());
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mFingerProtocol.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerProtocol.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
        // A successful read also refreshes the cached type that the feature upload and download
        // calls check.
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        }
        return featureType;

    }

    @Override
    public MxResult<Boolean> setFeatureType(int deviceID) {
        MxResult<Boolean> featureType = mFingerProtocol.setFeatureType(deviceID);
        // The cache is updated only when the device accepts the new type, so it does not change
        // after a failed write.
        if (featureType.isSuccess()) {
            mFeatureType = deviceID;
        }
        return featureType;

    }

    @Override
    public MxResult<Boolean> fingerEnroll(int timeout, int saveIndex, boolean nfiqScore) {
        return mFingerProtocol.fingerEnroll(timeout, saveIndex, nfiqScore);
    }

    @Override
    public MxResult<Boolean> match(int saveIdxA, int bufferA, int saveIdxB, int bufferB) {
        return mFingerProtocol.match(saveIdxA, bufferA, saveIdxB, bufferB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int saveIndex, int startIndex, int matchCount) {
        return mFingerProtocol.fingerSearch(saveIndex, startIndex, matchCount);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int startIndex, int id) {
        return mFingerProtocol.fingerDelete(startIndex, id);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int timeout, int saveIndex, int moduletype) {
        return uploadFeature(timeout, saveIndex, moduletype, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int timeout, int savarIndex, int moduletype, final CaptureConfig config) {
        // Checked before any device I/O. Because the cache starts at 0, a call made before
        // openDevice or getFeatureType is compared with 0.
        if (mFeatureType != moduletype) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }

        if (config.getAESStatus() == 0x02) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 0x02);
        MxResult<byte[]> uploadFeature = mFingerProtocol.uploadFeature(timeout, savarIndex);
        mFingerProtocol.setAESStatus(false);
        return uploadFeature;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int timeout, int savarIndex, int moduletype, byte[] feature) {
        return downloadFeature(timeout, savarIndex, moduletype, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int timeout, int savarIndex, int moduletype, byte[] feature, final CaptureConfig config) {
        // Same feature-type guard and AES pattern as uploadFeature, wrapped around one
        // downloadFeature call.
        if (mFeatureType != moduletype) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }

        if (config.getAESStatus() == 0x02) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 0x02);
        MxResult<Boolean> downloadFeature = mFingerProtocol.downloadFeature(timeout, savarIndex, feature);
        mFingerProtocol.setAESStatus(false);
        return downloadFeature;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(final int timeout) {
        return mFingerProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int savarIndex, int length, byte[] file) {
        // Only slots 0 to 8 are accepted; anything else fails with PARAMETER_ERROR before the
        // device is called.
        if (savarIndex < 0 || savarIndex > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }

        return mFingerProtocol.importCertificate(savarIndex, length, file);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int savarIndex) {
        if (savarIndex < 0 || savarIndex > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }

        // Deleting reuses importCertificate with length 0 and a null buffer.
        return mFingerProtocol.importCertificate(savarIndex, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int savarIndex) {
        // Unlike writeFileToDevice and deleteFileFromDevice, this method passes the slot to the
        // device without checking its range.
        return mFingerProtocol.exportCertificate(savarIndex);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        // Reads slot 9, which is outside the 0 to 8 range that writeFileToDevice and
        // deleteFileFromDevice accept.
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int algtype, int length, byte[] data) {
        return mFingerProtocol.digest(algtype, length, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int index) {
        return mFingerProtocol.genRSAKeyAir(index);
    }

    /**
     * Alias for genRSAKeyAir, just as outRSAKeyPair below is an alias for outRSAKeyAir.
     */
    @Override
    public MxResult<Boolean> genRSAKeyPair(int index) {
        return genRSAKeyAir(index);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int index) {
        return mFingerProtocol.outRSAKeyAir(index);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int index) {
        return outRSAKeyAir(index);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int index) {
        return mFingerProtocol.outRSAPublicKey(index);
    }

    @Override
    public MxResult<byte[]> signData(int index, int inLength, byte[] inData) {
        return mFingerProtocol.signData(index, inLength, inData);
    }

    /**
     * Builds a signed token in the form header.payload.signature. Reading the UUID and the serial
     * number must both succeed, and the digital ID from mxGetDigitalID is embedded in the JSON
     * payload. The payload is base64url-encoded, the header and payload are signed with algorithm
     * type 0x01, and the encoded signature is added as the third part.
     */
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceinfo, MXDigitalid mxDigitalid) {
        MxResult<String> deviceUUIDResult = mFingerProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess()) {
            return MxResult.CreateFail(deviceUUIDResult);
        }

        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return MxResult.CreateFail(serialNumberResult);
        }

        // mxGetDigitalID writes its token into this zero-filled buffer, and removeSurplus below
        // keeps only the text before the first NUL.
        byte[] digitalID = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(mxDigitalid, digitalID);

        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        // The serial number is used for three fields: serialNo, deviceCode and deviceId.
        String strdeviceinfo_data = String.format("{\"specVersion\": [\"%s\"]," +
                        "\"digitalId\": \"%s\"," +
                        "\"serialNo\": \"%s\"," +
                        "\"deviceCode\": \"%s\"," +
                        "\"deviceId\": \"%s\"," +
                        "\"env\": \"%s\"," +
                        "\"purpose\": \"%s\"," +
                        "\"serviceVersion\": \"%s\"," +
                        "\"deviceStatus\": \"%s\"," +
                        "\"firmware\": \"%s\"," +
                        "\"certification\": \"%s\"," +
                        "\"deviceSubId\": [\"%s\"]," +
                        "\"callbackId\": \"%s\"}",
                mxDeviceinfo.getSpecVersion(),
                removeSurplus(new String(digitalID)),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                mxDeviceinfo.getEnvironment(),
                mxDeviceinfo.getPurpose(),
                mxDeviceinfo.getMdsVersion(),
                mxDeviceinfo.getServiceStatus(),
                mxDeviceinfo.getFwVersion(),
                mxDeviceinfo.getCertificationLevel(),
                mxDeviceinfo.getDeviceSubId(),
                mxDeviceinfo.getRequestType());

        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(strdeviceinfo_data.getBytes(StandardCharsets.UTF_8), strdeviceinfo_data.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        // The raw buffer string still carries its NUL tail here; removeSurplus, used on the
        // signing input below, cuts it off before the text is signed.
        String strInSignString = String.format("%s.%s", mxDeviceinfo.getDeviceInfoHeader(), new String(enCodedPayLoad));

        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x01, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);

        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        String strEnCodedSignature = new String(enCodedSignature);
        // Maps any '+' and '/' to '-' and '_', so the signature part uses the URL-safe alphabet
        // whatever the encoder emitted.
        strEnCodedSignature = strEnCodedSignature.replace("+", "-");
        strEnCodedSignature = strEnCodedSignature.replace("/", "_");

        String finaldeviceinfo_data = String.format("%s.%s.%s",
                removeSurplus(mxDeviceinfo.getDeviceInfoHeader()),
                removeSurplus(new String(enCodedPayLoad)),
                removeSurplus(strEnCodedSignature));

        byte[] deviceInfoBytes = finaldeviceinfo_data.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }

    /**
     * Builds a header.payload.signature token the same way as mxGetDeviceInfo, but signs with
     * algorithm type 0x00, and copies the UTF-8 bytes into the caller's buffer. It returns 0 on
     * success, a device or signing code on those failures, -1 if encoding the payload fails and -2
     * if encoding the signature fails.
     */
    public int mxGetDigitalID(MXDigitalid mxDigitalid, byte[] mxdigitalid) {
        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return serialNumberResult.getCode();
        }

        MxResult<String[]> manufacturerInfoResult = mFingerProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }

        // In the manufacturer info, element 0 is the make and element 1 is the model.
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        // Values are inserted without escaping, so each one goes into the JSON exactly as the
        // getters return it.
        String payLoad = "{\"dateTime\": \"" + mxDigitalid.getTimeStamp() + "\"," +
                "\"deviceSubType\": \"" + mxDigitalid.getDeviceSubType() + "\"," +
                "\"model\": \"" + manufacturerInfoResult.getData()[1] + "\"," +
                "\"type\": \"" + mxDigitalid.getType() + "\"," +
                "\"make\": \"" + manufacturerInfoResult.getData()[0] + "\"," +
                "\"serialNo\": \"" + serialNumberResult.getData() + "\"," +
                "\"deviceProvider\": \"" + mxDigitalid.getDeviceProvider() + "\"," +
                "\"deviceProviderId\": \"" + mxDigitalid.getDeviceProviderID() + "\"}";

        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = 0;

        lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }

        String inSignString = String.format("%s.%s", mxDigitalid.getDigitalIDHeader(), new String(enCodedPayLoadBe64));

        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];

        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x00, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return lRV;
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -2;
        }

        String strEnCodedSignature = new String(enCodedSignature);
        strEnCodedSignature = strEnCodedSignature.replace("+", "-");
        strEnCodedSignature = strEnCodedSignature.replace("/", "_");

        String strDigitalId = String.format("%s.%s.%s",
                removeSurplus(mxDigitalid.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),
                removeSurplus(strEnCodedSignature));

        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // The destination must be at least as long as the token; mxGetDeviceInfo passes a buffer
        // of CIPER_CAPCITY bytes.
        System.arraycopy(digitalIdBytes, 0, mxdigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    /**
     * Returns the text before the first NUL character. Because the pattern can match an empty
     * string, find(0) succeeds on every input: "abc\0\0" gives "abc", and a string that starts
     * with NUL gives "". The final return is therefore not reached.
     */
    private String removeSurplus(String obj) {
        String pattern = "([^\0]*)";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(obj);
        if (m.find(0)) {
            return new String(m.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }

    /**
     * Digests the input on the device, places the 19-byte prefix in front of the digest, has the
     * device sign the result with the key selected by bAlgType, and copies the signature into
     * OutputSignedddata with its length in OutputSigneddatalen[0]. It returns 0 on success or the
     * first failing code.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        int iResult = -1;
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];

        // For inputs over 2048 bytes, the device digests only the first 2048 bytes.
        // HashUtils.digest is then given that partial result as its output buffers, together with
        // the whole input and type 41.
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }

            // Copying stops at 256 bytes, the size of szDigest.
            iDigestLen[0] = Math.min(digestResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; ++i) {
                szDigest[i] = digestResult.getData()[i];
            }

            iResult = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
            if (0 != iResult) {
                return iResult;
            }
        } else {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }

            iDigestLen[0] = Math.min(digestResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; ++i) {
                szDigest[i] = digestResult.getData()[i];
            }
        }

        byte[] OIDSHA_256 = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        // The signed block is the prefix followed by the digest: for a 32-byte digest,
        // iPreSignDatalen is 19 + 32 = 51.
        int iPreSignDatalen = iDigestLen[0] + 19;
        for (int i = 0; i < 19; ++i) {
            PreSignData[i] = OIDSHA_256[i];
        }

        for (int i = 0; i < iDigestLen[0]; ++i) {
            PreSignData[i + 19] = szDigest[i];
        }

        MxResult<byte[]> digestResult = mFingerProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (!digestResult.isSuccess()) {
            return digestResult.getCode();
        }

        // OutputSignedddata must be at least as long as the signature the device returns.
        OutputSigneddatalen[0] = digestResult.getData().length;
        for (int i = 0; i < OutputSigneddatalen[0]; ++i) {
            OutputSignedddata[i] = digestResult.getData()[i];
        }

        return 0;
    }

    /**
     * Thin wrapper that forwards all arguments unchanged to HashUtils.digest and returns its code.
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }


    /**
     * Repairs and normalises the JSON text returned by the capture call. If the inner call fails,
     * that failure is passed on; if the repaired text cannot be parsed or lacks
     * biometrics[0].error with errorCode and errorInfo, the result is a failure with the original
     * code and the exception text.
     */
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        try {
            if (result.isSuccess()) {
                String responseStr = new String(result.getData()).trim();

                // When the key appears exactly twice, the split gives three parts, and the second
                // key is dropped by joining the last two parts directly. For example,
                // a"errorCode":X"errorCode":Y becomes a"errorCode":XY.
                String[] errorCodeSplit = responseStr.split(Split_ErrorCode);
                if (errorCodeSplit.length == 3) {
                    responseStr = errorCodeSplit[0] + Split_ErrorCode + errorCodeSplit[1] + errorCodeSplit[2];
                }
                // Adds a comma before every errorInfo key only when no occurrence already has one.
                if (responseStr.contains(Replace_ErrorInfo) && !responseStr.contains(",\"errorInfo\": \"")) {
                    responseStr = responseStr.replace(Replace_ErrorInfo, ",\"errorInfo\": \"");
                }

                JSONObject jsonObject = new JSONObject(responseStr);
                JSONArray biometrics = jsonObject.getJSONArray("biometrics");

                JSONObject errorInfoJson = biometrics.getJSONObject(0).getJSONObject("error");
                String errorCodeStr = errorInfoJson.getString("errorCode");
                String errorInfoStr = errorInfoJson.getString("errorInfo");

                boolean isModify = false;
                // Spaces are removed from the code, so "5 02" becomes "502". The 502 check below
                // still tests the original string, so "5 02" is not caught by it.
                if (errorCodeStr.contains(" ")) {
                    errorInfoJson.remove(errorInfoStr);
                    errorInfoJson.put("errorCode", errorCodeStr.replace(" ", ""));
                    isModify = true;
                }
                // Any code containing 502 gets the fixed errorInfo "Capture Failed".
                if (errorCodeStr.contains("502")) {
                    errorInfoJson.remove(errorInfoStr);
                    errorInfoJson.put("errorInfo", "Capture Failed");
                    isModify = true;
                }
                // The JSON is written out again only when something changed; otherwise the
                // repaired text is returned exactly as it was.
                if (isModify) {
                    responseStr = jsonObject.toString();
                }
                byte[] fix = responseStr.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(fix);
            }
            return MxResult.CreateFail(result);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    /**
     * Turns the base64 encryption certificate from the request into an RSA public key and a base64
     * digest of the certificate's encoding, then passes both to the protocol's capture call. Each
     * step stops on failure with its own code or error.
     */
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // Decodes into a CIPER_CAPCITY buffer, so the decoded certificate must fit in 5120 bytes;
        // a length of 0 or less is treated as a decode failure.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        int[] mosipX509PubLen = new int[1];
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }

        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        // The digest uses algorithm type 0x00 and goes into a 100-byte buffer, which must hold
        // whatever length the device returns.
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0x00, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }

        byte[] DigestContentB64 = new byte[100];
        // The encoder's positive return value is taken as the encoded length passed to the
        // protocol.
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        int DigestContentB64Len = lRV;

        return mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        int nRet = 0;
        if (iDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = digestResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; ++i) {
                bDigestContent[i] = digestResult.getData()[i];
            }
            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 41);
        } else {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = digestResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; ++i) {
                bDigestContent[i] = digestResult.getData()[i];
            }
        }

        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int index, byte[] checkInfo) {
        // Arrays.copyOf always sends exactly 256 bytes: 100 bytes of check info are padded with
        // 156 zeros, and longer input is cut to 256 bytes.
        return mFingerProtocol.enterUpgrade(index, Arrays.copyOf(checkInfo, 256));
    }

    @Override
    public int upgradeOpen(String info) {
        return 0;
    }

    /**
     * Skips the first 256 bytes of the image and sends the rest in 8192-byte chunks numbered from
     * 0, stopping at the first chunk the device rejects.
     */
    @Override
    public MxResult<Boolean> upgrade(byte[] upgradeInfo, DownloadProgressCallback callback) {
        int number;
        int lastLength;
        // Example: a 20256-byte image leaves 20000 bytes, so lastLength = 20000 % 8192 = 3616 and
        // number = 2 + 1 = 3, giving chunks of 8192, 8192 and 3616 bytes. A 256-byte image gives 0
        // chunks and succeeds at once.
        lastLength = ((upgradeInfo.length - 256) % 8192);
        if (lastLength == 0) {
            number = (upgradeInfo.length - 256) / 8192;
        } else {
            number = (upgradeInfo.length - 256) / 8192 + 1;
        }

        for (int i = 0; i < number; i++) {
            int length = 8192;
            if (lastLength != 0 && i == (number - 1)) {
                length = lastLength;
            }
            byte[] data = new byte[length];
            // Chunk i starts at byte 256 + i × 8192 of the image.
            System.arraycopy(upgradeInfo, i * 8192 + 256, data, 0, length);
            MxResult<Boolean> upgrade = mFingerProtocol.upgrade(i, data);
            if (!upgrade.isSuccess()) {
                return upgrade;
            }
            // Reports progress only after the device has accepted a chunk; the last call passes
            // number - 1 and number.
            callback.onDownloadProgress(i, number);
        }
        return MxResult.CreateSuccess();
    }

}
