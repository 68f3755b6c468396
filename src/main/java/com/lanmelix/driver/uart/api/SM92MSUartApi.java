/*
 * Adapts a fingerprint module reached over a serial link to the FingerApi and handshake-client
 * interfaces, and most calls pass straight through to the MxUartProtocolImpl given to the
 * constructor. openDevice must run first: it caches the module's feature type and pushes the image
 * size into the protocol object, and later methods depend on both. Capture, enroll and
 * feature-transfer methods turn the protocol's encryption flag on only when the config's AES
 * status is 2, and turn it off again after the device call. The identity and capture-signing paths
 * build JSON payloads, Base64url-encode them, and have the device hash and sign them, joining
 * header, payload and signature with dots.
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

public class SM92MSUartApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM92MSUartApi.class.getName();
    /**
     * One shared config, used by every overload that takes no CaptureConfig, so those calls all
     * apply the same defaults.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    private final MxUartProtocolImpl mMxUartProtocol;
    private final ImageProcess mMXImageProcess;

    private String mComPath = "/dev/ttyHSL2"; //串口路径
    private int mBaudRate = 57600; //串口波特率

    /**
     * Copied from the protocol object in the constructor; closeDevice resets it to -1 so a second
     * close skips the native calls.
     */
    private long mPort = -1; //串口句柄

    /**
     * Cached feature type, set by openDevice, getFeatureType and setFeatureType; uploadFeature and
     * downloadFeature reject any featureType that differs from it, so until one of those calls
     * succeeds they only accept 0x00.
     */
    private int mFeatureType = 0x00;

    /**
     * Largest input length handed to the device digest in one call; longer inputs have their first
     * 2048 bytes digested by the device and then go through zzDigest.
     */
    public final static int MAX_DATA_LEN = 2048;
    /**
     * Size of each scratch buffer, 5120 bytes, used for Base64 output, signatures and the
     * digital-ID text; the text is cut at the first NUL, so unused trailing zeros never reach the
     * output.
     */
    private static final int CIPER_CAPCITY = 1024 * 5;
    /**
     * Marker the capture JSON is split on to find a repeated errorCode key.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    /**
     * Marker used to find an errorInfo entry that lacks a leading comma.
     */
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    /**
     * The port handle is read once here, so closeDevice acts on the port the protocol object held
     * at construction time.
     */
    public SM92MSUartApi(MxUartProtocolImpl mxUartProtocol) {
        this.mMxUartProtocol = mxUartProtocol;
        mPort = mxUartProtocol.getPort();
        mMXImageProcess = new ImageProcess();
    }


    public String getComPath() {
        return mComPath;
    }

    public void setComPath(String comPath) {
        mComPath = comPath;
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void setComPathBaudRate(String comPath, int baudRate) {
        mComPath = comPath;
        mBaudRate = baudRate;
    }

    /**
     * Does no work and always reports success.
     */
    @Override
    public int create(Context context) {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    /**
     * Steps run in a fixed order and stop at the first failure: the feature type is cached, then
     * the image width and height are stored in the protocol for getImage to use, then key pair 3
     * is generated. A key-generation failure is still reported as success when its sw1 is 0x02;
     * any other failure returns its code.
     */
    @Override
    public int openDevice() {
        MxResult<Integer> result = mMxUartProtocol.getFeatureType();
        if (result.isSuccess()) {
            mFeatureType = result.getData();
        } else {
            return result.getCode();
        }
        MxResult<int[]> imageResult = mMxUartProtocol.getImageWidthHeight();
        if (imageResult.isSuccess()) {
            mMxUartProtocol.setImageWidth(imageResult.getData()[0]);
            mMxUartProtocol.setImageHeight(imageResult.getData()[1]);
        } else {
            return imageResult.getCode();
        }
        MxResult<Boolean> mxResult = genRSAKeyAir(3);
        if (!mxResult.isSuccess()) {
            if (mxResult.getSw1() != 0x02) {
                return mxResult.getCode();
            }
        }
        return 0;
    }

    /**
     * Clears and closes the port only when the handle is positive. If close returns a negative
     * value it is returned as is and mPort keeps its value, so a later call tries again; otherwise
     * the handle becomes -1.
     */
    @Override
    public int closeDevice() {
        if (mPort > 0) {
            MxUartConnector.clear(mPort);
            int result = MxUartConnector.close(mPort);
            if (result < 0) {
                return result;
            }
        }
        mPort = -1;
        return 0;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mMxUartProtocol.setDeviceBaudRate(baudRate);
    }

    /**
     * Maps the native return code to a result: only the handshake success code gives success, and
     * any other code becomes a failure with an empty message.
     */
    @Override
    public MxResult<?> algHandshakeFree() {
        int result = AlgHandshake.AlgHandshakeFree();
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code)
            return MxResult.CreateSuccess();
        else
            return MxResult.CreateFail(result, "");
    }

    /**
     * Zero from the native call means success; any other value is returned as the failure code.
     */
    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        int result = LFDResidualApi.authAlg(context);
        if (result == 0)
            return MxResult.CreateSuccess();
        else
            return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int result = LFDResidualApi.free();
        if (result == 0)
            return MxResult.CreateSuccess();
        else
            return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    /**
     * Registers this object as the handshake client, so the native layer calls back into
     * AlgHandshake below during the handshake.
     */
    @Override
    public MxResult<?> algHandshakeInit() {
        int result = AlgHandshake.AlgHandshakeInit(this);
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code)
            return MxResult.CreateSuccess();
        else
            return MxResult.CreateFail(result, "");
    }

    /**
     * Callback for the native handshake: sends src to the device and copies the reply into the
     * start of data. It returns the reply length on success or the protocol's error code on
     * failure. dataSize is passed to the protocol but not checked here, so data must be at least
     * as long as the reply or arraycopy throws.
     */
    @Override
    public int AlgHandshake(byte[] src, int srcLen, byte[] data, int dataSize) {
        MxResult<byte[]> result = mMxUartProtocol.algHandshake(src, srcLen, dataSize);
        Log.d(TAG, "AlgHandshake: response:" + result);
        if (result.isSuccess()) {
            System.arraycopy(result.getData(), 0, data, 0, result.getData().length);
            return result.getData().length;
        } else {
            return result.getCode();
        }
    }

    /**
     * This variant and the three below do nothing and return 0.
     */
    @Override
    public int AlgHandshakeForTMF20(byte[] bytes) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] bytes, byte[] bytes1) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] bytes, byte[] bytes1) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] bytes, byte[] bytes1) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    /**
     * Initializes the native library the first time it is needed and returns null if that fails,
     * so callers must handle a null version.
     */
    @Override
    public String getLFDAlgVersion() {
        if (!LFDResidualApi.isInited()) {
            int result = LFDResidualApi.init();
            if (result != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        if (!LFDResidualApi.isInited()) {
            int result = LFDResidualApi.init();
            if (result != 0) {
                return null;
            }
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
    public MxResult<Boolean> setDeviceSerialNumber(String deviceSerialNumber) {
        return mMxUartProtocol.setDeviceSerialNumber(deviceSerialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mMxUartProtocol.getStoreMaxNumber();
    }

    /**
     * The bufferId argument is never used; the protocol is always called with null.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer bufferId) {
        return mMxUartProtocol.getStoreMaxNumber(null);
    }

    @Override
    public MxResult<Boolean> lamp(int rgb, int style) {
        return mMxUartProtocol.lamp(rgb, style);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    /**
     * Takes one frame and stores the native finger-area score in its tag. A negative score is a
     * native error and turns into a failure with no image; a failed capture is returned unchanged.
     */
    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> mxResult = mMxUartProtocol.getFinalImage();
        if (mxResult.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(mxResult.getData().data, mxResult.getData().width, mxResult.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            } else {
                mxResult.getData().tag = area;
            }
        }
        return mxResult;
    }

    /**
     * Runs a chain of checks on one frame, each able to stop it early: the area score against
     * getAreaScore, then NFIQ, latent-residue and liveness checks when the config turns them on.
     * Rejections caused by a low score or a positive detection return the frame with a specific
     * error code, so the caller can still show it. The elapsed time of each stage is added to msg,
     * which goes back with the success result.
     */
    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        StringBuilder msg = new StringBuilder();

        long currentTime = System.currentTimeMillis();
        MxResult<MxImage> getVideoImageResult = mMxUartProtocol.getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        long currentTime2 = System.currentTimeMillis();
        msg.append("Image Time : ").append(currentTime2 - currentTime).append("ms");

        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }
        // With an area score of 40 and an image area of 35, the capture is rejected with
        // AREA_EXCEPTION; at 40 or more the area goes into the image tag.
        if (imageArea < captureConfig.getAreaScore()) {
            return MxResult.Create(
                    MxErrorCode.AREA_EXCEPTION.getCode(),
                    MxErrorCode.AREA_EXCEPTION.getMessage(),
                    getVideoImageResult.getSw1(),
                    getVideoImageResult.getData()
            );
        } else {
            getVideoImageResult.getData().tag = imageArea;
        }

        currentTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(currentTime - currentTime2).append("ms");
        currentTime2 = currentTime;
        MxImage areaOKImage = getVideoImageResult.getData();

        int nfiq = 0;
        // NFIQ runs only for levels 1 to 5, and a score above the level is rejected. With level 3,
        // a score of 4 gives NFIQ_EXCEPTION and a score of 3 passes; level 0 or anything above 5
        // skips this stage.
        if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getNfiqLevel());
            nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, captureConfig.getNfiqLevel());
            if (nfiq > captureConfig.getNfiqLevel()) {
                return MxResult.Create(
                        MxErrorCode.NFIQ_EXCEPTION.getCode(),
                        MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(),
                        getVideoImageResult.getData()
                );
            }

            currentTime = System.currentTimeMillis();
            msg.append("\nNFIQ Time : ").append(currentTime - currentTime2).append("ms");
            currentTime2 = currentTime;
        }

        // Any nonzero latent level turns on the residue check. The native library is initialized
        // on demand, and if that fails its code goes in the slot where other branches pass the
        // capture's sw1.
        if (captureConfig.getLatentLevel() != 0 ) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", captureConfig.getLatentLevel());
            if (!LFDResidualApi.isInited()) {
                int result = LFDResidualApi.init();
                if (result != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", result);
                    return MxResult.Create(
                            MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(),
                            MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(),
                            result,
                            getVideoImageResult.getData()
                    );
                }
            }
            int[] level = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getLatentLevel());

            int result = LFDResidualApi.fingerResidualWithLevel(
                    areaOKImage.data,
                    areaOKImage.width,
                    areaOKImage.height,
                    captureConfig.getLatentLevel(),
                    level
            );
            // A failing native call reports the initialization error code here as well, together
            // with the capture's sw1.
            if (result != 0) {
                LogUtils.d(TAG, "Latent error : %d", result);
                return MxResult.Create(
                        MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(),
                        MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(),
                        getVideoImageResult.getData()
                );
            }
            LogUtils.d(TAG, "Latent result : %d", level[0]);

            // The check passes only when the level it writes back is 0. Any other value is
            // returned in the sw1 slot with LATENT_EXCEPTION.
            if (level[0] != 0) {
                return MxResult.Create(
                        MxErrorCode.LATENT_EXCEPTION.getCode(),
                        MxErrorCode.LATENT_EXCEPTION.getMessage(),
                        level[0],
                        getVideoImageResult.getData()
                );
            }

            currentTime = System.currentTimeMillis();
            msg.append("\nLatent Time : ").append(currentTime - currentTime2).append("ms");
            currentTime2 = currentTime;
        }

        // The liveness check works the same way as the latent one: initialize on demand, run, and
        // pass only when the value written to percentage is 0.
        if (captureConfig.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", captureConfig.getLfdLevel());
            if (!LFDResidualApi.isInited()) {
                int result = LFDResidualApi.init();
                if (result != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", result);
                    return MxResult.Create(
                            MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                            MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                            result,
                            getVideoImageResult.getData()
                    );
                }
            }
            int[] percentage = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel());

            int result = LFDResidualApi.fingerLiveWithLevel(
                    getVideoImageResult.getData().data,
                    getVideoImageResult.getData().width,
                    getVideoImageResult.getData().height,
                    captureConfig.getLfdLevel(),
                    percentage
            );
            if (result != 0) {
                LogUtils.d(TAG, "LFD error : %d", result);
                return MxResult.Create(
                        MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                        MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(),
                        getVideoImageResult.getData()
                );
            }
            LogUtils.d(TAG, "LFD result : %d", percentage[0]);

            if (percentage[0] != 0) {
                return MxResult.Create(
                        MxErrorCode.LFD_EXCEPTION.getCode(),
                        MxErrorCode.LFD_EXCEPTION.getMessage(),
                        percentage[0],
                        getVideoImageResult.getData()
                );
            }

            currentTime = System.currentTimeMillis();
            msg.append("\nLFD Time : ").append(currentTime - currentTime2).append("ms");
        }

        // The success result carries the timing text built above as its message.
        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    /**
     * Waits for a finger and captures until the device's area score reaches the config's area
     * score, or until the deadline passes. A timeout of -1 never expires. A timeout of 0 sets the
     * deadline to 0, so the first miss returns ACQUISITION_TIMEOUT. Any other value is
     * milliseconds from now: with 3000, polling stops about three seconds after the call.
     */
    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        // Status 2 installs the config's AES key before anything else and sets the protocol's
        // encryption flag; the finally block below clears that flag on every exit path.
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> result = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!result.isSuccess()) {
                return MxResult.CreateFail(result);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        long timeOutMS;
        //计功能起始时间
        long startTime = System.currentTimeMillis();

        if (captureConfig.getTimeout() == -1) {
            timeOutMS = Long.MAX_VALUE;
        } else if (captureConfig.getTimeout() == 0) {
            timeOutMS = 0L;
        } else {
            timeOutMS = System.currentTimeMillis() + captureConfig.getTimeout();
        }

        try {

            // The lamp is switched on for the wait and switched off again in the finally block,
            // even when the method returns early.
            lamp(0, 1);
            // Built only from the width and height openDevice stored; this loop sets just its tag
            // and time.
            MxImage areaOKImage = new MxImage(mMxUartProtocol.getImageWidth(), mMxUartProtocol.getImageHeight(), 1, null);

            for (;;) {
                MxResult<Boolean> mxResult = mMxUartProtocol.detectFinger();
                //没有手指,则继续检测   SW1 = 1 即为无手指
                if ((!mxResult.isSuccess() && mxResult.getSw1() == 0x01) || (mxResult.isSuccess() && !mxResult.getData())) {
                    LogUtils.d(TAG, "getImage no finger");
                    if (System.currentTimeMillis() > timeOutMS) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    } else {
                        //继续检测手指
                        startTime = System.currentTimeMillis();
                        continue;
                    }
                } else if (!mxResult.isSuccess()) {
                    return MxResult.CreateFail(mxResult);
                }

                //执行图像采集
                MxResult<Integer> intMXResult = mMxUartProtocol.captureImages();
                if (!intMXResult.isSuccess()) {
                    return MxResult.CreateFail(intMXResult);
                } else if (intMXResult.getData() < captureConfig.getAreaScore()) {
                    if (System.currentTimeMillis() > timeOutMS) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    } else {
                        //继续检测手指
                        continue;
                    }
                }
                // The accepted area score goes in tag, and time holds the milliseconds since
                // startTime.
                areaOKImage.tag = intMXResult.getData();
                //计算当前功能耗时
                areaOKImage.time = System.currentTimeMillis() - startTime;
                return MxResult.CreateSuccess(areaOKImage);
            }
        } finally {
            lamp(0, 0);
            mMxUartProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int characteristicBufferId, int model, boolean overlay) {
        return enroll(characteristicBufferId, model, overlay, DEFAULT_CONFIG);
    }

    /**
     * Sets up encryption as getImage does, but clears the flag right after the enroll call, not in
     * a finally block.
     */
    @Override
    public MxResult<Boolean> enroll(int characteristicBufferId, int model, boolean overlay, CaptureConfig captureConfig) {
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> result = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!result.isSuccess()) {
                return MxResult.CreateFail(result);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        MxResult<Boolean> mxResult = mMxUartProtocol.fingerEnroll(characteristicBufferId, model, overlay);
        mMxUartProtocol.setAESStatus(false);
        return mxResult;
    }

    /**
     * Always enrolls a fresh capture into buffer 0x00 with model 0x01 and no overlay, then matches
     * the two given buffers only if that enroll succeeded.
     */
    @Override
    public MxResult<Boolean> verify(int charBuffer1, int charBuffer2) {
        MxResult<Boolean> mxResult = mMxUartProtocol.fingerEnroll(0x00, 0x01, false);
        if (mxResult.isSuccess()) {
            mxResult = mMxUartProtocol.match(charBuffer1, charBuffer2, 0x00, 0x01);
        }
        return mxResult;
    }

    /**
     * Enrolls a fresh capture the same way as verify, then searches with model buffer 1 over m and
     * n. If the enroll fails, its sw1, code and message are copied into the Integer-typed failure.
     */
    @Override
    public MxResult<Integer> search(int m, int n) {
        MxResult<Boolean> mxResult = mMxUartProtocol.fingerEnroll(0x00, 0x01, false);
        if (mxResult.isSuccess()) {
            return mMxUartProtocol.fingerSearch(1, m, n);
        } else {
            return MxResult.CreateFail(mxResult.getSw1(), mxResult.getCode(), mxResult.getMsg());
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

    /**
     * The cached type is refreshed only on success, so a failed read keeps the previous value.
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<Integer> mxResult = mMxUartProtocol.getFeatureType();
        if (mxResult.isSuccess()) {
            mFeatureType = mxResult.getData();
        }
        return mxResult;
    }

    /**
     * The cache changes only after the device accepts the new type, which keeps the uploadFeature
     * and downloadFeature checks in line with the device.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        MxResult<Boolean> mxResult = mMxUartProtocol.setFeatureType(featureType);
        if (mxResult.isSuccess()) {
            mFeatureType = featureType;
        }
        return mxResult;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int characteristicBufferId, int model, boolean overlay) {
        return mMxUartProtocol.fingerEnroll(characteristicBufferId, model, overlay);
    }

    @Override
    public MxResult<Boolean> match(int bufferId1, int bufferId2, int bufferId3, int bufferId4) {
        return mMxUartProtocol.match(bufferId1, bufferId2, bufferId3, bufferId4);
    }

    @Override
    public MxResult<Integer> fingerSearch(int modelBuffer, int m, int n) {
        return mMxUartProtocol.fingerSearch(modelBuffer, m, n);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int m, int n) {
        return mMxUartProtocol.fingerDelete(m, n);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int mode, int modeBuffer, int featureType) {
        return uploadFeature(mode, modeBuffer, featureType, DEFAULT_CONFIG);
    }

    /**
     * The format check uses the cached feature type and runs before any device I/O; a mismatch
     * returns MOD_TEMPLATE_FORMAT_ERROR and does not touch the AES state.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int mode, int modeBuffer, int featureType, CaptureConfig captureConfig) {
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> result = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!result.isSuccess()) {
                return MxResult.CreateFail(result);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        MxResult<byte[]> uploadFeatureResult = mMxUartProtocol.uploadFeature(mode, modeBuffer);
        mMxUartProtocol.setAESStatus(false);
        return uploadFeatureResult;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int characteristicBufferId, int mode, int featureType, byte[] features) {
        return downloadFeature(characteristicBufferId, mode, featureType, features, DEFAULT_CONFIG);
    }

    /**
     * Same check and AES handling as uploadFeature, for the reverse transfer.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int characteristicBufferId, int mode, int featureType, byte[] features, CaptureConfig captureConfig) {
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (captureConfig.getAESStatus() == 2) {
            MxResult<Boolean> result = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!result.isSuccess()) {
                return MxResult.CreateFail(result);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == 2);
        MxResult<Boolean> downloadFeatureResult = mMxUartProtocol.downloadFeature(characteristicBufferId, mode, features);
        mMxUartProtocol.setAESStatus(false);
        return downloadFeatureResult;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int badPointNum) {
        return mMxUartProtocol.getFinalImageAutomatically(badPointNum);
    }

    /**
     * Only file numbers 0 to 8 are accepted; anything else fails with PARAMETER_ERROR before the
     * device is called.
     */
    @Override
    public MxResult<Boolean> writeFileToDevice(int fileNum, int bytesLen, byte[] data) {
        if (fileNum < 0 || fileNum > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return mMxUartProtocol.importCertificate(fileNum, bytesLen, data);
    }

    /**
     * Deletion writes a zero length and null data to the same import call, with the same 0 to 8
     * range check.
     */
    @Override
    public MxResult<Boolean> deleteFileFromDevice(int fileNum) {
        if (fileNum < 0 || fileNum > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        //写入空内容即删除
        return mMxUartProtocol.importCertificate(fileNum, 0x00, null);
    }

    /**
     * No range check here, which lets readFTM below read file 0x09, a number the write and delete
     * methods refuse.
     */
    @Override
    public MxResult<byte[]> readFileFromDevice(int fileNum) {
        return mMxUartProtocol.exportCertificate(fileNum);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return readFileFromDevice(0x09);
    }

    @Override
    public MxResult<byte[]> digest(int hashAlg, int dataLen, byte[] data) {
        return mMxUartProtocol.digest(hashAlg, dataLen, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return mMxUartProtocol.genRSAKeyAir(keyNumber);
    }

    /**
     * Alias of genRSAKeyAir; outRSAKeyPair below is the alias of outRSAKeyAir.
     */
    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return mMxUartProtocol.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return outRSAKeyAir(keyNumber);
    }

    /**
     * Always returns null, so callers must check before using the result.
     */
    @Override
    public MxResult<byte[]> outRSAPublicKey(int index) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLen, byte[] data) {
        return mMxUartProtocol.signData(keyNumber, dataLen, data);
    }

    /**
     * Builds a signed token: a JSON payload with the digital ID and device fields,
     * Base64url-encoded and joined to the header by a dot, signed by the device with key selector
     * 0x01, then a third dot-separated part holding the encoded signature. The serial number fills
     * serialNo, deviceCode and deviceId. Any failure in UUID, serial, digital ID, encoding or
     * signing returns that step's code.
     */
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        MxResult<String> deviceUUID = mMxUartProtocol.getDevUUID();
        if (!deviceUUID.isSuccess()) {
            return MxResult.CreateFail(deviceUUID);
        }

        MxResult<String> sn = mMxUartProtocol.getDeviceSerialNumber();
        if (!sn.isSuccess()) {
            return MxResult.CreateFail(sn);
        }

        byte[] digitalIdBytes = new byte[CIPER_CAPCITY];
        // The digital ID is written into a zeroed buffer; removeSurplus later cuts it at the first
        // NUL, so the trailing zeros do not end up in the JSON.
        int lRV = mxGetDigitalID(digitalIDParams, digitalIdBytes);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],\"digitalId\": \"%s\",\"serialNo\": \"%s\",\"deviceCode\": \"%s\",\"deviceId\": \"%s\",\"env\": \"%s\",\"purpose\": \"%s\",\"serviceVersion\": \"%s\",\"deviceStatus\": \"%s\",\"firmware\": \"%s\",\"certification\": \"%s\",\"deviceSubId\": [\"%s\"],\"callbackId\": \"%s\"}",
                deviceInfoParams.getSpecVersion(),
                removeSurplus(new String(digitalIdBytes)),
                removeSurplus(sn.getData()),
                removeSurplus(sn.getData()),
                removeSurplus(sn.getData()),
                deviceInfoParams.getEnvironment(),
                deviceInfoParams.getPurpose(),
                deviceInfoParams.getMdsVersion(),
                deviceInfoParams.getServiceStatus(),
                deviceInfoParams.getFwVersion(),
                deviceInfoParams.getCertificationLevel(),
                deviceInfoParams.getDeviceSubId(),
                deviceInfoParams.getRequestType());

        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // A return value of zero or less from the encoder means failure; a positive value means
        // success.
        int lRV1 = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV1 <= 0) {
            return MxResult.CreateFail(lRV1, "base 64 url encode fail");
        }

        String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));

        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // The string is cut at its first NUL before signing; the length passed is its character
        // count.
        lRV1 = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x01, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV1 != 0) {
            return MxResult.CreateFail(lRV1, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV1 = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV1 <= 0) {
            return MxResult.CreateFail(lRV1, "base 64 url encode fail");
        }

        // After Base64url encoding, any '+' or '/' that remains is changed to '-' or '_' before
        // the token is assembled.
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String mStrDeviceCredentialsWCalbackId = String.format("%s.%s.%s", removeSurplus(deviceInfoParams.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));
        byte[] deviceInfoBytes = mStrDeviceCredentialsWCalbackId.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }

    /**
     * Builds the digital-ID token in the same three-part form, using the serial number and the
     * make and model from the manufacturer info (index 0 is make, index 1 is model), and signs it
     * with selector 0x00. It returns 0 on success, -1 or -2 when encoding the payload or the
     * signature fails, or a device or signing error code. The result is copied into mxDigitalid,
     * which must be large enough for it.
     */
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {

        MxResult<String> sn = mMxUartProtocol.getDeviceSerialNumber();
        if (!sn.isSuccess()) {
            return sn.getCode();
        }

        MxResult<String[]> strings = mMxUartProtocol.getManufacturerInfo();
        if (!strings.isSuccess()) {
            return strings.getCode();
        }

        LogUtils.d(TAG, "model: [%s]  make: [%s]", strings.getData()[1], strings.getData()[0]);

        String payLoad = "{\"dateTime\": \"" + digitalIDParams.getTimeStamp() +
                "\",\"deviceSubType\": \"" + digitalIDParams.getDeviceSubType() +
                "\",\"model\": \"" + strings.getData()[1] +
                "\",\"type\": \"" + digitalIDParams.getType() +
                "\",\"make\": \"" + strings.getData()[0] +
                "\",\"serialNo\": \"" + sn.getData() +
                "\",\"deviceProvider\": \"" + digitalIDParams.getDeviceProvider() +
                "\",\"deviceProviderId\": \"" + digitalIDParams.getDeviceProviderID() +
                "\"}";

        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return (-1);
        }

        String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];

        int lRV1 = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x00, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
        if (lRV1 != 0) {
            return (lRV1);
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return (-2);
        }

        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String strDigitalId = String.format("%s.%s.%s", removeSurplus(digitalIDParams.getDigitalIDHeader()), removeSurplus(new String(enCodedPayLoadBe64)), removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);

        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);

        return 0;
    }


    /**
     * Returns the text before the first NUL character, sent through a UTF-8 byte round trip. The
     * pattern can match an empty string, so find(0) always succeeds: "abc\0\0" gives "abc", and a
     * string starting with NUL gives "".
     */
    private String removeSurplus(String obj) {
        Pattern p = Pattern.compile("([^\0]*)");
        Matcher m = p.matcher(obj);
        if (m.find(0)) {
            return new String(m.group(1).getBytes(StandardCharsets.UTF_8));
        } else {
            return obj;
        }
    }

    /**
     * Has the device digest the input and sign the result. The same bAlgType byte goes in as the
     * digest's algorithm argument and as signData's key number. On success the signature is copied
     * into OutputSignedddata, its length goes in OutputSigneddatalen[0], and 0 is returned; any
     * failure returns that step's code.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        int[] iDigestLen = new int[1];
        byte[] szDigest = new byte[256];


        // For input longer than 2048 bytes, the device digests only the first 2048. szDigest and
        // iDigestLen, which now hold that digest, are then passed with the full input to zzDigest
        // using type 41, and its nonzero return fails the whole call.
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> result = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            // The copy is capped at the 256-byte szDigest buffer.
            iDigestLen[0] = Math.min(result.getData().length, 256);

            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = result.getData()[i];
            }

            int nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
            if (nRet != 0) {
                return nRet;
            }
        } else {
            MxResult<byte[]> result = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!result.isSuccess()) {
                return result.getCode();
            }

            iDigestLen[0] = Math.min(result.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = result.getData()[i];
            }
        }

        // The block to sign is the fixed bytes of OIDSHA_256 followed by the digest, so a 32-byte
        // digest gives a 19 + 32 = 51-byte block.
        byte[] OIDSHA_256 = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        int iPreSignDatalen = iDigestLen[0] + OIDSHA_256.length;
        for (int i = 0; i < OIDSHA_256.length; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }

        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[i + OIDSHA_256.length] = szDigest[i];

        }

        MxResult<byte[]> result = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (result.isSuccess()) {
            OutputSigneddatalen[0] = result.getData().length;
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = result.getData()[i];
            }
            return 0;
        }
        return result.getCode();
    }

    /**
     * Thin wrapper so both digest paths call HashUtils the same way.
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    /**
     * Runs the device capture and then repairs its JSON reply before returning it. A second
     * "errorCode": marker is dropped, a missing comma before "errorInfo" is added, spaces are
     * stripped from biometrics[0].error.errorCode, and a code containing 502 gets errorInfo
     * "Capture Failed". Any parse error or missing key is caught and returned as a failure with
     * the capture's code and the exception text.
     */
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid mxDigitalid) {
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, mxDigitalid);
        try {
            if (result.isSuccess()) {
                String json = new String(result.getData()).trim();
                //去掉重复出现的errorCode标记
                String[] parts = json.split(Split_ErrorCode);
                // Three parts means the marker occurs exactly twice. Only the first marker is
                // kept, and the text of the second and third parts is joined with no marker
                // between them.
                if (parts.length == 3) {
                    json = parts[0] + Split_ErrorCode + parts[1] + parts[2];
                }
                //errorInfo前缺少逗号时补上
                if (json.contains(Replace_ErrorInfo) && !json.contains("," + Replace_ErrorInfo)) {
                    json = json.replace(Replace_ErrorInfo, "," + Replace_ErrorInfo);
                }
                JSONObject jsonObject = new JSONObject(json);
                JSONArray biometrics = jsonObject.getJSONArray("biometrics");
                JSONObject errorObject = biometrics.getJSONObject(0).getJSONObject("error");
                String errorCode = errorObject.getString("errorCode");
                String errorInfo = errorObject.getString("errorInfo");
                boolean update = false;
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }
                if (errorCode.contains("502")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorInfo", "Capture Failed");
                    update = true;
                }
                // The JSON is rebuilt from the parsed object only when a field changed; otherwise
                // the text repaired above is returned.
                if (update) {
                    json = jsonObject.toString();
                }
                byte[] fixed = json.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(fixed);
            }
            return MxResult.CreateFail(result);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    /**
     * Prepares what the device needs for a signed capture. The Base64 certificate in the request
     * is decoded, its RSA public key is extracted, a digest of the certificate's encoded form is
     * made with selector 0x00, and that digest is Base64-encoded into a 100-byte buffer. The key,
     * the encoded digest and their lengths are then passed to the protocol.
     */
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // The length passed is the certificate string's character count, which is only the same as
        // its UTF-8 byte count for plain ASCII text.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        int[] mosipX509PubLen = new int[1];
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }

        byte[] digestContent = new byte[100];
        int[] digestContentLen = new int[1];
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        lRV = tmfGenerateDigestForJni((byte) 0x00, encoded, encoded.length, digestContent, digestContentLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 generate digest fail");
        }

        byte[] digestContentB64 = new byte[100];
        int digestContentB64Len = mMXImageProcess.B64Encode(digestContent, digestContentLen[0], digestContentB64, digestContentB64.length);
        if (digestContentB64Len <= 0) {
            return MxResult.CreateFail(digestContentB64Len, "base 64 encode fail");
        }

        return mMxUartProtocol.captureCompressEncryptAndSign(captureRequest, captureDetail, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], digestContentB64, digestContentB64Len);
    }

    /**
     * @param p_bAlgType       算法
     * @param p_bDataBuf       原始数据
     * @param p_iDataLen       原始数据长度
     * @param p_bDigestContent 摘要结果
     * @param p_iDigestLen     摘要长度
     * @return 0 成功，其他为错误码
     */
    @Override
    public int tmfGenerateDigestForJni(byte p_bAlgType, byte[] p_bDataBuf, int p_iDataLen, byte[] p_bDigestContent, int[] p_iDigestLen) {
        // Same two-path digest as the signing method, but the device result is written straight
        // into the caller's buffer with no 256-byte cap. The caller must size p_bDigestContent to
        // hold the whole device reply.
        if (p_iDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> result = mMxUartProtocol.digest(p_bAlgType, MAX_DATA_LEN, p_bDataBuf);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            p_iDigestLen[0] = result.getData().length;
            for (int i = 0; i < p_iDigestLen[0]; i++) {
                p_bDigestContent[i] = result.getData()[i];
            }
            int nRet = zzDigest(p_bDigestContent, p_iDigestLen, p_bDataBuf, p_iDataLen, 41);
            if (nRet != 0) {
                return nRet;
            }
        } else {
            MxResult<byte[]> result = mMxUartProtocol.digest(p_bAlgType, p_iDataLen, p_bDataBuf);
            if (!result.isSuccess()) {
                return result.getCode();
            }
            p_iDigestLen[0] = result.getData().length;
            for (int i = 0; i < p_iDigestLen[0]; i++) {
                p_bDigestContent[i] = result.getData()[i];
            }
        }
        return 0;
    }

    /**
     * Only the first 0x100 bytes of fwHead are sent; Arrays.copyOf pads a shorter array with zeros
     * up to that length.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int fwSize, byte[] fwHead) {
        return mMxUartProtocol.enterUpgrade(fwSize, Arrays.copyOf(fwHead, 0x100));
    }

    @Override
    public int upgradeOpen(String path) {
        return 0;
    }

    /**
     * Sends data in 0x2000-byte packets after skipping its first 0x100 bytes, the same length
     * enterUpgrade sends as the header. With 0x100 + 0x5000 bytes, lastLen is 0x1000 and
     * packetCount is 3: two full packets, then 0x1000 bytes. With 0x100 + 0x4000 bytes, lastLen is
     * 0 and there are exactly 2 full packets.
     */
    @Override
    public MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback callback) {
        MxResult<Boolean> mxResult;
        int lastLen = (data.length - 0x100) % 0x2000;
        int packetCount;
        if (lastLen == 0) {
            packetCount = (data.length - 0x100) / 0x2000;
        } else {
            packetCount = (data.length - 0x100) / 0x2000 + 1;
        }
        // Packets are numbered from 0. The first failure stops the transfer and is returned. The
        // callback gets the index just sent and the total after each packet, so it must not be
        // null when there is at least one packet.
        for (int i = 0; i < packetCount; i++) {
            int packetSize = 0x2000;
            if (lastLen != 0 && i == packetCount - 1) {
                packetSize = lastLen;
            }
            byte[] packetBuf = new byte[packetSize];
            System.arraycopy(data, 0x2000 * i + 0x100, packetBuf, 0, packetSize);
            mxResult = mMxUartProtocol.upgrade(i, packetBuf);
            if (!mxResult.isSuccess()) {
                return mxResult;
            }
            callback.onDownloadProgress(i, packetCount);
        }
        return MxResult.CreateSuccess();
    }

}
