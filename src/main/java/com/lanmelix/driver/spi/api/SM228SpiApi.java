/*
 * Adapts an SPI-connected fingerprint sensor to FingerApi by pairing a connector (MxSpiDriver)
 * with a command layer (MxSpiProtocol). Port and speed settings go to the driver, and device info,
 * serial number and raw frames come from the protocol. openDevice opens the driver and gives the
 * protocol its image size, so it must run before any capture. Captured frames are then filtered in
 * a fixed order: finger area (ISOANSI), then an optional NFIQ score, then an optional
 * LFDResidualApi check. getImage retries frames until a deadline, while
 * getVideoImage(CaptureConfig) judges one frame and reports per-stage timings. Many other
 * interface methods return fixed values without touching the device.
 */
package com.lanmelix.driver.spi.api;

import android.content.Context;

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
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.driver.spi.protocol.sm228.MxSpiProtocolImplSM228;
import com.lanmelix.utils.ImageProcess;
import com.ixtavex.fingerprint.ISOANSI;

import org.zz.jni.LFDResidualApi;

/**
 * Holds no per-capture state of its own apart from the AES switch it sets on the shared protocol
 * object, which getImage turns off again in a finally block.
 */
public class SM228SpiApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM228SpiApi.class.getName();
    public static final int MAX_DATA_LEN = 2048;
    private static final int CIPER_CAPCITY = 5120;
    /**
     * Created once and used by getImage() with no arguments, so every default capture uses the
     * same settings object.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    /**
     * The port and speed accessors below check this driver for null, but openDevice and
     * closeDevice call it directly, so a real driver is needed before opening.
     */
    private final MxSpiDriver mFingerDriver;
    private final MxSpiProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    private int mFeatureType = 0x00;

    public SM228SpiApi(MxSpiDriver fingerDriver,
                       MxSpiProtocol fingerProtocol) {
        mFingerDriver = fingerDriver;
        mFingerProtocol = fingerProtocol;
        mMXImageProcess = new ImageProcess();
    }

    public int getSpeed() {
        // Without a driver, reports a fixed fallback speed instead of failing, so callers can
        // still read a value before wiring.
        if (mFingerDriver == null) return 5000000;
        return mFingerDriver.getSpeed();
    }

    public void setSpeed(int speed) {
        if (mFingerDriver == null) return;
        mFingerDriver.setSpeed(speed);
    }

    public String getCom() {
        // Same fallback idea as getSpeed: with no driver, returns a fixed default SPI device path.
        if (mFingerDriver == null) return "/dev/spidev0.0";
        return mFingerDriver.getCom();
    }

    public void setCom(String com) {
        if (mFingerDriver == null) return;
        mFingerDriver.setCom(com);
    }

    /**
     * Sets the port before the speed on the same driver; nothing is done when no driver is
     * attached.
     */
    public void setComAndSpeed(String com, int speed) {
        if (mFingerDriver == null) return;
        mFingerDriver.setCom(com);
        mFingerDriver.setSpeed(speed);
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
        // A negative status is treated as failure; zero or positive means the port opened.
        int status = mFingerDriver.open(0);
        // The protocol must be an MxSpiProtocolImplSM228 here, or the cast throws
        // ClassCastException. Frame size is set only after a successful open, so later frames are
        // read as 208 by 288.
        if (status >= 0) {
            ((MxSpiProtocolImplSM228) mFingerProtocol).setImageWidth(208);
            ((MxSpiProtocolImplSM228) mFingerProtocol).setImageHeight(288);
        }
        return status;
    }

    @Override
    public int closeDevice() {
        return mFingerDriver.close(0);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> setDeviceBaudRate(int baud) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<?> algHandshakeFree() {
        return null;
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // A zero return from the native library means success; any other code is passed through
        // unchanged in the failure result.
        int ret = LFDResidualApi.authAlg(context);
        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        // Mirrors authLFDResidualAlg: zero maps to success, and any other code is wrapped in a
        // failure result.
        int ret = LFDResidualApi.free();
        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    @Deprecated
    public MxResult<?> algHandshakeInit() {
        return null;
    }

    @Override
    @Deprecated
    public int AlgHandshake(byte[] input, int inputLen, byte[] Cipher, int CipherLen) {
        return 0;
    }

    @Override
    @Deprecated
    public int AlgHandshakeForTMF20(byte[] Cipher) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] rHostRand, byte[] name) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] KeySeg, byte[] name) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] KeySeg, byte[] name) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initializes the library lazily on first use. If init returns a non-zero code, null is
        // returned instead of a version string.
        if (!LFDResidualApi.isInited()) {
            int ret = LFDResidualApi.init();
            if (ret != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    @Deprecated
    public String getRFDAlgVersion() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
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
    @Deprecated
    public MxResult<String> getStoreMaxNumber() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<int[]> getStoreMaxNumber(Integer byteLength) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> lamp(int lightOnTime, int lightOffTime) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Same frame source as getFinalImage, but a successful frame also gets its finger area
        // computed, with no threshold applied. A negative area is an algorithm error code and
        // replaces the image result.
        MxResult<MxImage> result = mFingerProtocol.getFinalImage();
        if (result.isSuccess()) {
            int areaValue = ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            if (areaValue < 0) {
                return MxResult.CreateFail(areaValue, "Algorithm error, please find the algorithm error table");
            }
            // The area value is stored in the image's tag so the caller can read it without
            // recomputing.
            result.getData().tag = areaValue;
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        // Collects one line of timing text per completed stage; it is attached to the success
        // result.
        final StringBuilder appResultMsg = new StringBuilder();
        // tick and tack take turns as start and end marks. For example, a 40 ms read followed by a
        // 5 ms area check yields "Image Time : 40ms\nArea Time : 5ms".
        long tick = System.currentTimeMillis();

        // 获取图像
        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();
        // Only one frame is read; there is no retry loop as in getImage.
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        long tack = System.currentTimeMillis();
        appResultMsg.append("Image Time : ").append(tack - tick).append("ms");

        // 判断面积
        int areaValue = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        // Negative values from zzCalcFingerArea are error codes, not areas, so they are checked
        // before the threshold comparison.
        if (areaValue < 0) {
            // 算法异常
            return MxResult.CreateFail(areaValue, "Algorithm error, please find the algorithm error table");
        }
        // An area below getAreaScore() is reported as AREA_EXCEPTION. The result still carries sw1
        // and the frame so the caller can show it.
        if (areaValue < captureConfig.getAreaScore()) {
            // 面积不合格
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(),
                    getVideoImageResult.getSw1(), getVideoImageResult.getData());
        }
        // Tag is set only after the area check passes, so a frame rejected for area keeps whatever
        // tag it arrived with.
        getVideoImageResult.getData().tag = areaValue;
        tick = System.currentTimeMillis();
        appResultMsg.append("\nArea Time : ").append(tick - tack).append("ms");

        MxImage imageArea = getVideoImageResult.getData();

        // 算法值部分 如nfiq评分
        if ((captureConfig.getNfiqLevel()) > 0 && (captureConfig.getNfiqLevel() <= 5)) {
            // 为了方便调试的一段日志
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", imageArea.width, imageArea.height, captureConfig.getNfiqLevel());

            // Runs only for levels 1 to 5; other levels skip NFIQ entirely. A negative score is an
            // algorithm error code.
            int nfiqValue = ISOANSI.zzGetQualityNFIQScore(imageArea.data, imageArea.width, imageArea.height);
            if (nfiqValue < 0) {
                return MxResult.CreateFail(nfiqValue, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqValue, captureConfig.getNfiqLevel());
            // Scores above the configured level are rejected. For example, with level 3 a score of
            // 4 fails, while 1, 2 or 3 pass.
            if (nfiqValue > captureConfig.getNfiqLevel()) {
                // NFIQ评分不合格
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            // The NFIQ end time becomes the LFD start time, so the LFD line measures only the
            // liveness call, not NFIQ.
            tack = System.currentTimeMillis();
            appResultMsg.append("\nNFIQ Time : ").append(tack - tick).append("ms");
            // LFD 计时从 NFIQ 结束时开始
            tick = tack;
        }

        // 判断活体
        if (captureConfig.getLfdLevel() != 0) {
            // Any non-zero level starts the LFD stage here, negative ones included, unlike
            // getImage, which requires a positive level.
            LogUtils.d(TAG, "LFD start LfdLevel : %d", captureConfig.getLfdLevel());

            if (!LFDResidualApi.isInited()) {
                // Lazy init shared with getLFDAlgVersion and getImage. The init code is placed in
                // the sw1 slot of the failure result so the caller can see it.
                int lfdInit = LFDResidualApi.init();
                if (lfdInit != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", lfdInit);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                            lfdInit, getVideoImageResult.getData());
                }
            }

            // One-element array used as an out-parameter: the native call writes its verdict into
            // index 0.
            int[] lfdResult = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel());
            // The return value is the call status, while lfdResult[0] holds the verdict. Both must
            // be 0 for the frame to pass.
            int lfdInit = LFDResidualApi.fingerLiveWithLevel(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel(), lfdResult);
            if (lfdInit != 0) {
                LogUtils.d(TAG, "LFD error : %d", lfdInit);
                // 算法异常
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", lfdResult[0]);
            // A non-zero verdict rejects the frame, and that verdict value is put in the sw1 slot
            // of the LFD_EXCEPTION result.
            if (lfdResult[0] != 0) {
                // 活体判断不合格
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(),
                        lfdResult[0], getVideoImageResult.getData());
            }
            tack = System.currentTimeMillis();
            appResultMsg.append("\nLFD Time : ").append(tack - tick).append("ms");
        }

        // Wraps the already-successful frame result together with the accumulated timing text.
        return MxResult.CreateSuccess(getVideoImageResult, appResultMsg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        // Delegates to the configurable version with the shared default config.
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig cfg) {
        // Status 0x2 means encrypted capture: the key string is converted with String.getBytes()
        // (platform default charset) and sent first. If the device rejects the key, the capture is
        // abandoned.
        if (cfg.getAESStatus() == 0x2) {
            MxResult<Boolean> ret = mFingerProtocol.setAESKey(cfg.getAESConfig().getKey().getBytes());
            if (!ret.isSuccess()) {
                return MxResult.CreateFail(ret);
            }
        }
        // Encryption is switched on only for status 0x2 and off for any other value. The finally
        // block below turns it off again after the capture.
        mFingerProtocol.setAESStatus(cfg.getAESStatus() == 0x2);

        long currentTime; // 获取超时的开始当前时间
        long timeout; // 设置超时时间
        // -1 means wait forever: Long.MAX_VALUE keeps the loop running until a frame passes or a
        // step fails.
        if (cfg.getTimeout() == -1L) {
            timeout = Long.MAX_VALUE; // never
        } else if (cfg.getTimeout() == 0L) {  // 0为不等手指
            // A timeout of 0 makes the do-while run exactly once, because the current time already
            // exceeds 0 after the first frame.
            timeout = 0L;
        } else {
            // Any other value is a relative wait from now. For example, a 3000 ms timeout started
            // at time 1000 gives a deadline of 4000. Negative values other than -1 put the
            // deadline in the past, so only one frame is tried.
            currentTime = System.currentTimeMillis();
            timeout = currentTime + cfg.getTimeout();
        }

        try {
            do {
                // A failed read ends the whole capture immediately instead of being retried.
                MxResult<MxImage> captureResult = mFingerProtocol.getFinalImage();
                if (!captureResult.isSuccess()) {
                    return MxResult.CreateFail(captureResult);
                }
                // A successful read must carry an image; a null image is treated as an impossible
                // state and throws AssertionError.
                if (captureResult.getData() == null) {
                    throw new AssertionError();
                }
                // Every frame reaches the preview callback before the area test, including frames
                // that will be rejected and retried.
                if (cfg.getPreviewCallBack() != null) {
                    MxImage previewImage = captureResult.getData();
                    LogUtils.v(TAG, "Preview Image");
                    cfg.getPreviewCallBack().onFrame(this, cfg, previewImage);
                }

                // 判断面积
                int areaValue = ISOANSI.zzCalcFingerArea(captureResult.getData().data, captureResult.getData().width, captureResult.getData().height);
                // Negative area is an algorithm error code and stops the capture instead of
                // triggering a retry.
                if (areaValue < 0) {
                    // 算法异常
                    return MxResult.CreateFail(areaValue, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.v(TAG, "imageArea: %d", areaValue);
                // Only a frame whose area meets the threshold goes on to NFIQ and LFD. A smaller
                // area silently loops to read another frame while time remains.
                if (areaValue >= cfg.getAreaScore()) {
                    // 面积合格
                    MxImage imageArea = captureResult.getData();

                    // 算法值部分 如nfiq评分
                    if ((cfg.getNfiqLevel()) > 0 && (cfg.getNfiqLevel() <= 5)) {
                        // 为了方便调试的一段日志
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", imageArea.width, imageArea.height, cfg.getNfiqLevel());

                        // Same 1-to-5 gate as getVideoImage; other levels skip NFIQ.
                        int nfiqValue = ISOANSI.zzGetQualityNFIQScore(imageArea.data, imageArea.width, imageArea.height);
                        if (nfiqValue < 0) {
                            return MxResult.CreateFail(nfiqValue, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqValue, cfg.getNfiqLevel());
                        // A poor score ends the capture with NFIQ_EXCEPTION and no image attached;
                        // no further frame is tried.
                        if (nfiqValue > cfg.getNfiqLevel()) {
                            // NFIQ评分不合格
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }

                    // 判断活体
                    if (cfg.getLfdLevel() > 0) {
                        // Only a positive level runs the liveness check here. Zero or negative
                        // levels skip it.
                        LogUtils.d(TAG, "Lfd start LfdLevel : %d", cfg.getLfdLevel());

                        if (!LFDResidualApi.isInited()) {
                            // Lazy library init; a failure returns LFD_INITIALIZATION_EXCEPTION
                            // without the init code.
                            int lfdInit = LFDResidualApi.init();
                            if (lfdInit != 0) {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", lfdInit);
                                return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }

                        int[] lfdResult = new int[1];
                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", imageArea.width, imageArea.height, cfg.getLfdLevel());
                        // Status 0 with lfdResult[0] equal to 0 means the frame passed. A non-zero
                        // status is reported with its code under LFD_INITIALIZATION_EXCEPTION.
                        int lfdInit = LFDResidualApi.fingerLiveWithLevel(imageArea.data, imageArea.width, imageArea.height, cfg.getLfdLevel(), lfdResult);
                        if (lfdInit != 0) {
                            LogUtils.d(TAG, "LFD error : %d", lfdInit);
                            // 算法异常
                            return MxResult.CreateFail(lfdInit, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", lfdResult[0]);
                        // A rejected liveness verdict ends the capture at once, carrying the
                        // verdict code, instead of retrying another frame.
                        if (lfdResult[0] != 0) {
                            // 活体判断不合格
                            return MxResult.CreateFail(lfdResult[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    // The area value is stored in the tag of the returned image, matching what
                    // getVideoImage does.
                    imageArea.tag = areaValue;
                    return MxResult.CreateSuccess(imageArea);
                }
            } while (System.currentTimeMillis() <= timeout);
            // Reached only when no frame met the area threshold before the deadline; NFIQ and LFD
            // failures return earlier.
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        } finally {
            // Runs on every exit, including returns and exceptions, so a later call such as
            // getFinalImage is not left in encrypted mode.
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    @Deprecated
    public MxResult<Boolean> enroll(int userID, int fingerIndex, boolean checkDuplicates) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> enroll(int userID, int fingerIndex, boolean checkDuplicates, CaptureConfig cfg) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> verify(int userID, int fingerIndex) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> search(int firstPageOfTemplate, int endPageOfTemplate) {
        return null;
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        // Forwards directly to the protocol, with no AES or timeout handling.
        return mFingerProtocol.detectFinger();
    }

    @Override
    @Deprecated
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> getFeatureType() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> setFeatureType(int hostSetPlatformType) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> fingerEnroll(int bufferID, int count, boolean checkDuplicates) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> match(int bufferID1, int count1, int bufferID2, int count2) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> fingerSearch(int bufferID, int firstPageOfTemplate, int endPageOfTemplate) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> fingerDelete(int firstTemplate, int num) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> fingerErase() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> uploadFeature(int bufferID, int count, int fingerSize) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> uploadFeature(int bufferID, int count, int fingerSize, CaptureConfig cfg) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> downloadFeature(int bufferID, int count, int fingerSize, byte[] fingerFeature) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> downloadFeature(int bufferID, int count, int fingerSize, byte[] fingerFeature, CaptureConfig cfg) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImageAutomatically(int iTimeout) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> writeFileToDevice(int index, int fileBytes, byte[] certificateData) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> deleteFileFromDevice(int index) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFileFromDevice(int index) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> digest(int hashType, int length, byte[] inData) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> genRSAKeyAir(int rsaID) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int rsaID) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> outRSAKeyAir(int rsaID) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int rsaID) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int rsaID) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> signData(int rsaID, int length, byte[] inData) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfo, MXDigitalid digitalIDParams) {
        return null;
    }

    /**
     * 废弃兼容
     */
    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalidParmas, byte[] mxDigitalid) {
        // Returns -1 without writing into mxDigitalid, so callers receive a failure code and must
        // not read the buffer.
        return -1;
    }

    @Deprecated
    private String removeSurplus(String tempStr) {
        return null;
    }

    /**
     * @param algType             哈希算法
     * @param digestData          摘要数据
     * @param digestDataLen       摘要数据长度
     * @param OutputSignedddata   签名值输出
     * @param OutputSigneddatalen 签名值长度
     * @return -1
     */
    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte algType, byte[] digestData, int digestDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        // Returns -1 without touching the output buffer or its length array.
        return -1;
    }

    /**
     * @param outData   摘要值输出
     * @param outLen    摘要值输出长度
     * @param inData    摘要数据
     * @param inLen     摘要数据长度
     * @param digestAlg 哈希算法
     * @return -1
     */
    @Deprecated
    private int zzDigest(byte[] outData, int outLen, byte[] inData, int inLen, int digestAlg) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail cfg, MXDigitalid digitalidParmas) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest capRequest, CaptureDetail capDetail, MXDigitalid digitalidParmas) {
        return null;
    }


    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte digestAlg, byte[] dataBuf, int dataLen, byte[] digest, int[] digestLen) {
        // Returns -1 and leaves digest and digestLen unchanged.
        return -1;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int keySeg, byte[] seckeyData) {
        return null;
    }

    @Override
    public int upgradeOpen(String com) {
        // Returns 0 without using the com argument or the driver.
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback callback) {
        return null;
    }
}
