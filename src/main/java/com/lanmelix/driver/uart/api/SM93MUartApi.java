/*
 * Adapts a serial-port fingerprint reader to FingerApi by forwarding most calls to the
 * MxUartProtocolImpl given at construction, and adds host-side work around those calls. openDevice
 * has to run first: it caches the template format and stores the image size on the protocol
 * object, and later capture and template calls read both. Every call that takes a CaptureConfig
 * turns the protocol's AES flag on only while its own device command runs, then turns it off
 * again. Captured images pass through quality checks for area, NFIQ, residual and liveness in
 * sequence. Device-info and digital-ID records are signed on the device and joined as
 * dot-separated Base64url parts.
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
 * SM93M串口指纹设备
 *
 */
public class SM93MUartApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM93MUartApi.class.getName();
    private String mComPath = "/dev/ttyHSL2";
    private int mBaudRate = 57600;
    /**
     * Handle copied from the protocol object at construction. closeDevice acts only while it is
     * positive and sets it to -1 after a successful close, so a second close does nothing.
     */
    private long mPort = -1L;
    public static final int MAX_DATA_LEN = 2048;
    /**
     * Size of every scratch buffer used for Base64 output, signatures and digital IDs. Their text
     * is later cut at the first zero byte by removeSurplus, so the unused tail of each buffer has
     * to stay zero.
     */
    private static final int CIPER_CAPCITY = 5120;
    // 公共属性
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    /**
     * Key marker used by mxCaptureCompressEncryptAndSign to find and drop a second errorCode key
     * in the device's JSON text.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    /**
     * Marker used in that same JSON repair to put back a missing comma before the errorInfo key.
     */
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";
    private final MxUartProtocolImpl mMxUartProtocol;

    private final ImageProcess mMXImageProcess;
    /**
     * Template format last read from or written to the device. It stays 0 until openDevice,
     * getFeatureType or setFeatureType succeeds. uploadFeature and downloadFeature reject any
     * other type.
     */
    private int mFeatureType = 0;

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
     * Takes the port handle from the protocol object at this point, so closeDevice closes the port
     * the protocol already holds.
     */
    public SM93MUartApi(MxUartProtocolImpl mxUartProtocol) {
        mMxUartProtocol = mxUartProtocol;
        mPort = mxUartProtocol.getPort();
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
     * Runs three device queries in order and stops at the first failure, returning that step's
     * code. Feature type and image size stay stored even when a later step fails.
     */
    @Override
    public int openDevice() {
        // 获取设备特征码
        MxResult<Integer> featureType = mMxUartProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            // 获取成功，设置特征码
            mFeatureType = featureType.getData();
        } else {
            // 获取失败，返回错误码
            return featureType.getCode();
        }
        // 获取采样图像宽高
        MxResult<int[]> imageWH = mMxUartProtocol.getImageWidthHeight();
        // Index 0 is the width and index 1 the height. getImage reads them back from the protocol
        // to size the MxImage it returns.
        if (imageWH.isSuccess()) {
            // 获取成功，设置图像宽高
            mMxUartProtocol.setImageWidth(imageWH.getData()[0]);
            mMxUartProtocol.setImageHeight(imageWH.getData()[1]);
        } else {
            return imageWH.getCode();
        }
        // 创建RSA空密钥
        MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
        // Key index 3 is generated on every open, so a failure here makes the whole open fail.
        if (!genRSAKeyAirResult.isSuccess()) {
            return genRSAKeyAirResult.getCode();
        }
        return 0;
    }

    /**
     * Clears the port, then closes it. A negative close result is returned before mPort is reset,
     * so a later call retries the same handle.
     */
    @Override
    public int closeDevice() {
        if (mPort > 0) {
            int ret;
            MxUartConnector.clear(mPort);
            ret = MxUartConnector.close(mPort);
            if (ret < 0) {
                return ret;
            }
        }
        // 重置设备端口
        mPort = -1;
        return 0;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mMxUartProtocol.setDeviceBaudRate(baudRate);
    }

    /**
     * Maps the native result to MxResult: only the library's success code counts as success, and
     * failures carry an empty message.
     */
    @Override
    public MxResult<?> algHandshakeFree() {
        int ret = AlgHandshake.AlgHandshakeFree();
        if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(ret, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // The native call returns 0 on success. Any other value is passed through as the failure
        // code.
        int ret = LFDResidualApi.authAlg(context);
        if (ret == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int ret = LFDResidualApi.free();
        if (ret == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this instance as the client, and its AlgHandshake method relays each request to
        // the device over the protocol.
        int ret = AlgHandshake.AlgHandshakeInit(this);
        if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(ret, "");
    }

    @Override
    public int AlgHandshake(byte[] algHandshakeRequest,
                            int algHandshakeRequestLen, byte[] algHandshakeResponse,
                            int algHandshakeResponseLen) {
        // Sends the request with its length, along with the response length the caller can accept.
        // On success the device reply is copied to the start of the caller's buffer and its byte
        // count is returned. A buffer shorter than the reply makes arraycopy throw.
        MxResult<byte[]> response = mMxUartProtocol.algHandshake(
                algHandshakeRequest, algHandshakeRequestLen, algHandshakeResponseLen);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0,
                    algHandshakeResponse, 0, response.getData().length);
            return response.getData().length;
        }
        return response.getCode();
    }

    @Override
    public int AlgHandshakeForTMF20(byte[] algHandshakeResponse) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] strRandomA, byte[] algHandshakeResponse) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] strRandomA, byte[] algHandshakeResponse) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] strRandomA, byte[] algHandshakeResponse) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // 检查算法授权
        if (!LFDResidualApi.isInited()) {
            int ret = LFDResidualApi.init();
            if (ret != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // 检查算法授权
        if (!LFDResidualApi.isInited()) {
            int ret = LFDResidualApi.init();
            if (ret != 0) {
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
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mMxUartProtocol.setDeviceSerialNumber(serialNumber);
    }


    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mMxUartProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer pageNumberSize) {
        return mMxUartProtocol.getStoreMaxNumber(null);
    }

    @Override
    public MxResult<Boolean> lamp(int lampId, int lampState) {
        return mMxUartProtocol.lamp(lampId, lampState);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // 使用指纹仪器取图采集图像
        MxResult<MxImage> result = mMxUartProtocol.getFinalImage();
        if (result.isSuccess()) {
            // 取图成功，调用算法计算指纹面积
            int score = ISOANSI.zzCalcFingerArea(
                    result.getData().data, result.getData().width, result.getData().height);
            if (score < 0) {
                return MxResult.CreateFail(score, "Algorithm error, please find the algorithm error table");
            }
            result.getData().tag = score;
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        // Runs the checks in order: capture, area, NFIQ, residual, then liveness. The first failed
        // check returns at once with the image attached. Each stage's timing starts where the
        // previous stage ended, and the timings are collected in the text returned with success.
        StringBuilder time = new StringBuilder();
        // 计算开始时间
        long start = System.currentTimeMillis();
        // 使用指纹仪器取图采集图像
        MxResult<MxImage> mxImage = mMxUartProtocol.getFinalImage();
        if (!mxImage.isSuccess()) {
            return mxImage;
        }
        // 计算耗时
        long getImage = System.currentTimeMillis();
        time.append("Image Time : ").append(getImage - start).append("ms");
        // 调用算法计算指纹面积
        int score = ISOANSI.zzCalcFingerArea(mxImage.getData().data, mxImage.getData().width, mxImage.getData().height);
        if (score < 0) {
            return MxResult.CreateFail(score, "Algorithm error, please find the algorithm error table");
        }
        // A negative score was already rejected as an error. With an area threshold of 40, a score
        // of 35 returns AREA_EXCEPTION, while 40 or more continues.
        if (score < config.getAreaScore()) {  // 判断指纹面积是否满足要求
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), mxImage.getSw1(), mxImage.getData());
        }
        // 保存指纹面积
        mxImage.getData().tag = score;
        // 计算耗时
        long calcFingerAreaTime = System.currentTimeMillis();
        time.append("\nArea Time : ").append(calcFingerAreaTime - getImage).append("ms");
        // 指纹面积满足要求，保存图像
        MxImage image = mxImage.getData();
        // nfiqTime starts at the end of the area stage. When NFIQ is skipped, the residual stage
        // therefore still measures from that point.
        long nfiqTime = calcFingerAreaTime;
        // 判断是否需要计算nfiq
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            // 要求计算，计算nfiq
            long nfiqStart = calcFingerAreaTime;
            // Only levels 1 to 5 enable this check. Lower NFIQ values pass: at level 3 a score of
            // 4 returns NFIQ_EXCEPTION, while 1 to 3 continue.
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", image.width, image.height, config.getNfiqLevel());
            // 计算nfiq
            int nfiq = ISOANSI.zzGetQualityNFIQScore(image.data, image.width, image.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
            if (nfiq > config.getNfiqLevel()) {
                // nfiq不满足要求
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), mxImage.getSw1(), mxImage.getData());
            }
            // 计算耗时
            nfiqTime = System.currentTimeMillis();
            time.append("\nNFIQ Time : ").append(nfiqTime - nfiqStart).append("ms");
        }
        // Carries the end time of the last stage that ran, so the liveness stage measures from it.
        long latentTime = nfiqTime;
        // 判断是否需要计算residual
        if (config.getLatentLevel() != 0) {
            // 要求计算，计算residual
            long latentStart = nfiqTime;
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            // The library is initialised on first use. When initialisation fails, the third
            // argument of the result is the native return code instead of sw1.
            if (!LFDResidualApi.isInited()) {
                // 检查算法授权
                int ret = LFDResidualApi.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", ret);
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), ret, mxImage.getData());
                }
            }
            // One-element array that the native call fills with its verdict.
            int[] residual = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", image.width, image.height, config.getLatentLevel());
            // 计算residual
            int ret = LFDResidualApi.fingerResidualWithLevel(image.data, image.width, image.height, config.getLatentLevel(), residual);
            if (ret != 0) {
                // 异常返回
                LogUtils.d(TAG, "Latent error : %d", ret);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), mxImage.getSw1(), mxImage.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", residual[0]);
            // Any nonzero verdict rejects the image, and that verdict is returned as the third
            // argument.
            if (residual[0] != 0) {
                // residual不满足要求
                return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(), MxErrorCode.LATENT_EXCEPTION.getMessage(), residual[0], mxImage.getData());
            }
            // 计算耗时
            latentTime = System.currentTimeMillis();
            time.append("\nLatent Time : ").append(latentTime - latentStart).append("ms");
        }
        // 判断是否需要计算LFD
        if (config.getLfdLevel() != 0) {
            // 要求计算，计算LFD
            long lfdStart = latentTime;
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            // Uses the same lazy initialisation as the residual stage. The two stages share
            // LFDResidualApi, so whichever stage runs first performs the initialisation.
            if (!LFDResidualApi.isInited()) {
                // 检查算法授权
                int ret = LFDResidualApi.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", ret);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), ret, mxImage.getData());
                }
            }
            int[] lfd = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", mxImage.getData().width, mxImage.getData().height, config.getLfdLevel());
            // 计算活体
            int ret = LFDResidualApi.fingerLiveWithLevel(mxImage.getData().data, mxImage.getData().width, mxImage.getData().height, config.getLfdLevel(), lfd);
            if (ret != 0) {
                // 异常返回
                LogUtils.d(TAG, "LFD error : %d", ret);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), mxImage.getSw1(), mxImage.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", lfd[0]);
            // Any nonzero liveness verdict rejects the image, and the verdict value is passed
            // back.
            if (lfd[0] != 0) {
                // LFD不满足要求
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), lfd[0], mxImage.getData());
            }
            // 计算耗时
            long lfdTime = System.currentTimeMillis();
            time.append("\nLFD Time : ").append(lfdTime - lfdStart).append("ms");
        }
        // The success text joins one line per stage that ran, for example "Image Time :
        // 120ms\nArea Time : 15ms".
        return MxResult.CreateSuccess(mxImage, time.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // 检查密钥
        if (config.getAESStatus() == 2) {
            // 变量中有密钥，设置特征包加解密密钥
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                // 设置密钥失败
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // 设置特征包加密使能
        mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
        long totalTime;
        // A timeout of -1 waits forever, and 0 allows only one attempt: any wall-clock time is
        // above 0, so the first failed try times out. Any other value sets a deadline that many
        // milliseconds from now.
        if (config.getTimeout() == -1L) {
            totalTime = Long.MAX_VALUE;
        } else if (config.getTimeout() == 0L) {
            totalTime = 0L;
        } else {
            totalTime = System.currentTimeMillis() + config.getTimeout();
        }
        long startTime = System.currentTimeMillis();
        try {
            // 打开采集灯光
            lamp(0, 1);
            // The size comes from the values openDevice stored on the protocol object.
            MxImage mImage = new MxImage(mMxUartProtocol.getImageWidth(), mMxUartProtocol.getImageHeight(), 0, null);
            while (true) {
                MxResult<Boolean> detectFinger = mMxUartProtocol.detectFinger();
                if (detectFinger.isSuccess() && detectFinger.getData()) {
                    // 有手指，采集图像
                    MxResult<Integer> captureImages;
                    captureImages = mMxUartProtocol.captureImages();
                    if (!captureImages.isSuccess()) {
                        // 图像采集失败，关闭灯光并返回错误
                        return MxResult.CreateFail(captureImages);
                    }
                    // captureImages returns the area score. With a threshold of 40, a result of 35
                    // retries until the deadline passes and then returns ACQUISITION_TIMEOUT.
                    if (captureImages.getData() >= config.getAreaScore()) {
                        // 指纹面积大于等于指定面积，保存图像
                        mImage.tag = captureImages.getData();
                        // 记录采集耗时
                        mImage.time = System.currentTimeMillis() - startTime;
                        return MxResult.CreateSuccess(mImage);
                    } else if (System.currentTimeMillis() <= totalTime) {
                        continue;
                    } else {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                } else if (!detectFinger.isSuccess() && detectFinger.getSw1() != 1) {
                    return MxResult.CreateFail(detectFinger);
                } else {
                    LogUtils.d(TAG, "getImage no finger");
                    if (System.currentTimeMillis() <= totalTime) {
                        // Each empty poll resets the start time. mImage.time therefore counts from
                        // the last poll that found no finger, not from the call.
                        startTime = System.currentTimeMillis();
                        continue;
                    }
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
            }


        } finally {
            lamp(0, 0);
            mMxUartProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int pageId, int pageNumber, boolean isMerge) {
        return enroll(pageId, pageNumber, isMerge, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int pageId, int pageNumber, boolean isMerge, CaptureConfig config) {
        // 控制特征包加密
        if (config.getAESStatus() == 2) {
            // 变量中有密钥，设置特征包加解密密钥
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (aesKeyResult.isSuccess()) {
            } else {
                // 设置密钥失败
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // 【调用】指纹采集接口
        mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> enroll = mMxUartProtocol.fingerEnroll(pageId, pageNumber, isMerge);
        // 关闭特征包加密
        mMxUartProtocol.setAESStatus(false);
        return enroll;
    }

    @Override
    public MxResult<Boolean> verify(int bufferId, int pageId) {
        // 采集特征A
        MxResult<Boolean> enroll = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (enroll.isSuccess()) {
            // 采集特征A成功，调用特征B比对指纹
            enroll = mMxUartProtocol.match(bufferId, pageId, 0, 1);
        }
        // 返回比对结果
        return enroll;
    }

    @Override
    public MxResult<Integer> search(int startPageId, int pageNumber) {
        // 采集特征A
        MxResult<Boolean> enroll = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (enroll.isSuccess()) {
            // 采集特征A成功搜索特征库
            return mMxUartProtocol.fingerSearch(1, startPageId, pageNumber);
        }
        // 返回搜索结果
        return MxResult.CreateFail(enroll.getSw1(), enroll.getCode(), enroll.getMsg());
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
        // The cached type is refreshed only when the read succeeds. A failed read keeps the
        // earlier value.
        MxResult<Integer> featureType = mMxUartProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        }
        return featureType;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // The cache is updated only after the device accepts the new type, so it keeps matching
        // the device.
        MxResult<Boolean> featureTypeTemp = mMxUartProtocol.setFeatureType(featureType);
        if (featureTypeTemp.isSuccess()) {
            mFeatureType = featureType;
        }
        return featureTypeTemp;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int charBufferA, int pageNumber, boolean isMerge) {
        return mMxUartProtocol.fingerEnroll(charBufferA, pageNumber, isMerge);
    }

    @Override
    public MxResult<Boolean> match(int charBufferA, int charBufferB, int charBufferC, int pageNumber) {
        return mMxUartProtocol.match(charBufferA, charBufferB, charBufferC, pageNumber);
    }

    @Override
    public MxResult<Integer> fingerSearch(int charBuffer, int startIndex, int pageNum) {
        return mMxUartProtocol.fingerSearch(charBuffer, startIndex, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int startIndex, int pageNum) {
        return mMxUartProtocol.fingerDelete(startIndex, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int featureBuffer, int featureSize, int featureType) {
        return uploadFeature(featureBuffer, featureSize, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int featureBuffer, int featureSize, int featureType, CaptureConfig config) {
        // Rejects a type that differs from the cached one before any device traffic. The AES flag
        // is then toggled around the upload in the same way as in enroll.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        // 控制特征包加密
        if (config.getAESStatus() == 2) {
            // 变量中有密钥，设置特征包加解密密钥
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (aesKeyResult.isSuccess()) {
            } else {
                // 设置密钥失败
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // 【调用】上传特征接口
        mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<byte[]> result = mMxUartProtocol.uploadFeature(featureBuffer, featureSize);
        mMxUartProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int featureBuffer, int featureSize, int featureType, byte[] feature) {
        return downloadFeature(featureBuffer, featureSize, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int featureBuffer, int featureSize, int featureType, byte[] feature, CaptureConfig config) {
        // Uses the same type check and AES handling as uploadFeature, but around the download of
        // the caller's feature bytes.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        // 控制特征包加密
        if (config.getAESStatus() == 2) {
            // 变量中有密钥，设置特征包加解密密钥
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (aesKeyResult.isSuccess()) {
            } else {
                // 设置密钥失败
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // 【调用】下载特征接口
        mMxUartProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> result = mMxUartProtocol.downloadFeature(featureBuffer, featureSize, feature);
        mMxUartProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int centreLine) {
        return mMxUartProtocol.getFinalImageAutomatically(centreLine);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int fileNumber, int fileLength, byte[] buffer) {
        // Accepts file numbers 0 to 8 only. For example, 9 returns PARAMETER_ERROR before anything
        // is sent.
        if (fileNumber < 0 || fileNumber > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return mMxUartProtocol.importCertificate(fileNumber, fileLength, buffer);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int fileNumber) {
        if (fileNumber < 0 || fileNumber > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        // Deleting is an import with length 0 and no buffer, using the same 0 to 8 range.
        return mMxUartProtocol.importCertificate(fileNumber, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int fileNumber) {
        // There is no range check here, which is what lets readFTM read file 9.
        return mMxUartProtocol.exportCertificate(fileNumber);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int algType, int dataLen, byte[] data) {
        return mMxUartProtocol.digest(algType, dataLen, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyIndex) {
        return mMxUartProtocol.genRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyIndex) {
        // Alias that goes through genRSAKeyAir.
        return genRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyIndex) {
        return mMxUartProtocol.outRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyIndex) {
        // Alias that goes through outRSAKeyAir.
        return outRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyIndex) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int algType, int dataLen, byte[] data) {
        return mMxUartProtocol.signData(algType, dataLen, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        // Reads the UUID first, but only to confirm that the device answers; the UUID value is not
        // used. The serial number then fills serialNo, deviceCode and deviceId in the payload.
        MxResult<String> deviceUUIDResult = mMxUartProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess()) {
            return MxResult.CreateFail(deviceUUIDResult);
        }
        MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return MxResult.CreateFail(serialNumberResult);
        }

        // get digital id
        byte[] digitalID = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(digitalIDParams, digitalID);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],\"digitalId\": \"%s\",\"serialNo\": \"%s\",\"deviceCode\": \"%s\",\"deviceId\": \"%s\",\"env\": \"%s\",\"purpose\": \"%s\",\"serviceVersion\": \"%s\",\"deviceStatus\": \"%s\",\"firmware\": \"%s\",\"certification\": \"%s\",\"deviceSubId\": [\"%s\"],\"callbackId\": \"%s\"}",
                deviceInfoParams.getSpecVersion(),
                removeSurplus(new String(digitalID)),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                deviceInfoParams.getEnvironment(),
                deviceInfoParams.getPurpose(), deviceInfoParams.getMdsVersion(),
                deviceInfoParams.getServiceStatus(), deviceInfoParams.getFwVersion(),
                deviceInfoParams.getCertificationLevel(), deviceInfoParams.getDeviceSubId(), deviceInfoParams.getRequestType());
        // encode payload
        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // A return value of 0 or less is a failure. A positive length is not used afterwards; the
        // encoded text is found by trimming at the first zero byte.
        int lRV1 = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8),
                strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length,
                enCodedPayLoad,
                enCodedPayLoad.length);
        if (lRV1 <= 0) {
            return MxResult.CreateFail(lRV1, "base 64 url encode fail");
        }
        // sign header+payload
        String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
        // hardware sign
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Key type 1 signs device info, while mxGetDigitalID uses 0. The length passed is a
        // character count, which equals the UTF-8 byte count only while the text is ASCII.
        lRV1 = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1,
                removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(strInSignString).length(),
                signData, OutputSigneddatalen);
        if (lRV1 != 0) {
            return MxResult.CreateFail(lRV1, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV1 = mMXImageProcess.B64UrlEncode(signData,
                OutputSigneddatalen[0],
                enCodedSignature,
                enCodedSignature.length);
        if (lRV1 <= 0) {
            return MxResult.CreateFail(lRV1, "base 64 url encode fail");
        }
        // Swapping + and / keeps the signature in the URL-safe alphabet even if the encoder
        // emitted standard characters.
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");

        // deviceInfoData
        String finalDeviceInfoData = String.format("%s.%s.%s",
                removeSurplus(deviceInfoParams.getDeviceInfoHeader()),
                removeSurplus(new String(enCodedPayLoad)),
                removeSurplus(strEnCodedSignature));
        byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }

    /**
     * Returns 0 and writes the record into the caller's buffer. Encoding failures return -1 or -2,
     * and device failures return the device's code unchanged.
     */
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return serialNumberResult.getCode();
        }
        MxResult<String[]> manufacturerInfoResult = mMxUartProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }
        // The manufacturer info is read with index 0 as make and index 1 as model.
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        // 构造PayLoad
        String payLoad = "{\"dateTime\": \"" + digitalIDParams.getTimeStamp()
                + "\",\"deviceSubType\": \"" + digitalIDParams.getDeviceSubType()
                + "\",\"model\": \"" + manufacturerInfoResult.getData()[1]
                + "\",\"type\": \"" + digitalIDParams.getType()
                + "\",\"make\": \"" + manufacturerInfoResult.getData()[0]
                + "\",\"serialNo\": \"" + serialNumberResult.getData()
                + "\",\"deviceProvider\": \"" + digitalIDParams.getDeviceProvider()
                + "\",\"deviceProviderId\": \"" + digitalIDParams.getDeviceProviderID() + "\"}";
        // encode payload
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(
                payLoad.getBytes(StandardCharsets.UTF_8),
                payLoad.getBytes(StandardCharsets.UTF_8).length,
                enCodedPayLoadBe64,
                enCodedPayLoadBe64.length);
        if (lRV <= 0) {
            return -1;
        }

        // sign header+payload
        String inSignString = String.format("%s.%s",
                digitalIDParams.getDigitalIDHeader(),
                new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Signs header.payload with key type 0, using the same trimming and character-count length
        // as mxGetDeviceInfo.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0,
                removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(inSignString).length(),
                signData, OutputSigneddatalen);
        if (lRV != 0) {
            return lRV;
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData,
                OutputSigneddatalen[0],
                enCodedSignature,
                enCodedSignature.length);
        if (lRV <= 0) {
            return -2;
        }
        String strEnCodedSignature = new String(enCodedSignature);
        strEnCodedSignature = strEnCodedSignature.replace("+", "-")
                .replace("/", "_");

        // assemble to digital ID final format
        String strDigitalId = String.format("%s.%s.%s",
                removeSurplus(digitalIDParams.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),
                removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // The caller's buffer must hold the whole record. Bytes after it are left as the caller
        // supplied them, so a zeroed buffer is needed for later trimming.
        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    /**
     * Returns the text before the first NUL character, for example "abc\0\0" becomes "abc", and
     * text starting with NUL becomes empty. The pattern can match an empty prefix, so find always
     * succeeds.
     */
    private String removeSurplus(String obj) {
        Pattern pattern = Pattern.compile("([^\0]*)");
        Matcher matcher = pattern.matcher(obj);
        if (matcher.find(0)) {
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        } else {
            return obj;
        }
    }

    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType,
                                                               byte[] inputData,
                                                               int inputDataLen,
                                                               byte[] OutputSignedddata,
                                                               int[] OutputSigneddatalen) {
        // For input of 2048 bytes or fewer, the device digests it all. For 3000 bytes, the device
        // digests the first 2048, then that partial result and all 3000 bytes go to
        // HashUtils.digest with type 41. The contents of szDigest and iDigestLen after that call
        // are what gets signed.
        final int MAX_TRANSMIT_LENGTH = 2048;
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];
        if (inputDataLen > MAX_TRANSMIT_LENGTH) {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, MAX_TRANSMIT_LENGTH, inputData);
            if (digestResult.isSuccess()) {
            } else {
                return digestResult.getCode();
            }
            // At most 256 digest bytes are copied, the size of szDigest.
            iDigestLen[0] = Math.min(digestResult.getData().length, (szDigest.length));
            for (int i = 0; i < iDigestLen[0]; ++i) {
                szDigest[i] = digestResult.getData()[i];
            }

            int nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
            if (nRet != 0) {
                return nRet;
            }
        } else {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (digestResult.isSuccess()) {
            } else {
                return digestResult.getCode();
            }
            iDigestLen[0] = Math.min(digestResult.getData().length, (szDigest.length));
            for (int i = 0; i < iDigestLen[0]; ++i) {
                szDigest[i] = digestResult.getData()[i];
            }
        }
        // The 19-byte prefix is placed before the digest. A 32-byte digest gives a signing input
        // of 19 + 32 = 51 bytes.
        byte[] OIDSHA_256 = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86,
                0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
                0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        int iPreSignDatalen = iDigestLen[0] + OIDSHA_256.length;
        for (int i = 0; i < OIDSHA_256.length; ++i) {
            PreSignData[i] = OIDSHA_256[i];
        }
        for (int i = 0; i < iDigestLen[0]; ++i) {
            PreSignData[i + OIDSHA_256.length] = szDigest[i];
        }

        // The device signs the prefixed digest. Its reply is copied into the caller's buffer and
        // its length into the one-element array, so the buffer must be large enough for the
        // signature.
        MxResult<byte[]> digestResult = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (digestResult.isSuccess()) {
            OutputSigneddatalen[0] = digestResult.getData().length;
            for (int i = 0; i < OutputSigneddatalen[0]; ++i) {
                OutputSignedddata[i] = digestResult.getData()[i];
            }
            return 0;
        } else {
            return digestResult.getCode();
        }

    }

    /**
     * Thin wrapper so both digest paths call HashUtils the same way.
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context,
                                                            CaptureRequest captureRequest,
                                                            CaptureDetail captureDetail,
                                                            MXDigitalid digitalIDParams) {
        // Repairs and normalises the JSON text the device returned before handing it on. Failures
        // from the device pass through unchanged.
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalIDParams);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                // Text of the form A"errorCode":B"errorCode":C becomes A"errorCode":BC, which
                // drops the second key marker. Any other number of occurrences leaves the text
                // alone.
                String[] strings = trim.split(Split_ErrorCode);
                if (strings.length == 3) {
                    trim = strings[0] + Split_ErrorCode + strings[1] + strings[2];
                }
                // A fragment such as "0" "errorInfo": " becomes "0" ,"errorInfo": ", so that the
                // JSON parser accepts it.
                if (trim.contains(Replace_ErrorInfo) && !trim.contains("," + Replace_ErrorInfo)) {
                    trim = trim.replace(Replace_ErrorInfo, "," + Replace_ErrorInfo);
                }
                // Requires biometrics[0].error with errorCode and errorInfo strings. A missing key
                // throws, and the catch below reports it.
                JSONObject jsonObject = new JSONObject(trim);
                JSONArray biometricsJsonArray = jsonObject.getJSONArray("biometrics");
                JSONObject errorJsonObj = biometricsJsonArray.getJSONObject(0).getJSONObject("error");
                String errorCode = errorJsonObj.getString("errorCode");
                String errorInfo = errorJsonObj.getString("errorInfo");
                boolean change = false;
                if (errorCode.contains(" ")) {
                    errorJsonObj.remove(errorInfo);
                    errorJsonObj.put("errorCode", errorCode.replace(" ", ""));
                    change = true;
                }
                // Any errorCode containing 502 has its errorInfo rewritten to "Capture Failed".
                if (errorCode.contains("502")) {
                    errorJsonObj.remove(errorInfo);
                    errorJsonObj.put("errorInfo", "Capture Failed");
                    change = true;
                }
                // The text is re-serialised only when a field changed. Otherwise the repaired text
                // is returned with its original layout.
                if (change) {
                    trim = jsonObject.toString();
                }
                byte[] res = trim.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(res);
            }
            return MxResult.CreateFail(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Parse errors keep the device's result code and replace the message with the
            // exception text.
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }


    private MxResult<byte[]> captureCompressEncryptAndSign(Context context,
                                                           CaptureRequest captureRequest,
                                                           CaptureDetail captureDetails,
                                                           MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // Decodes the Base64 certificate from the request. The length passed is the string's
        // character count, which matches its byte count for Base64 text.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8),
                captureRequest.getMosipEncryptCert().length(),
                mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }
        int[] mosipX509PubLen = new int[1];
        // Extracts the RSA public key that the device will encrypt with. The key and its length
        // travel together to the final device call.
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }
        // digestContent is the hash data
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        // Re-encodes the decoded certificate so that the digest covers its encoded bytes. A null
        // result stops the call.
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        // Digests with algorithm type 0 into a 100-byte buffer. Inputs over 2048 bytes take the
        // split device-plus-host path.
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }
        byte[] DigestContentB64 = new byte[100];
        // Uses standard Base64 here, not the URL form, and the positive return value is used as
        // the encoded length.
        lRV = mMXImageProcess.B64Encode(DigestContent,
                DigestContentLen[0],
                DigestContentB64,
                DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        int DigestContentB64Len = lRV;

        // The device call receives the public key and the Base64 digest text and produces the
        // signed capture record.
        return mMxUartProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams,
                mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        // Uses the same 2048-byte split as the signing routine. For short inputs nRet stays 0, so
        // only device failures are reported. For long inputs the HashUtils result code is
        // returned.
        int nRet = 0;
        final int MAX_TRANSMIT_LENGTH = 2048;
        if (iDataLen > MAX_TRANSMIT_LENGTH) {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, MAX_TRANSMIT_LENGTH, bDataBuf);
            if (digestResult.isSuccess()) {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    bDigestContent[i] = digestResult.getData()[i];
                }
            } else {
                return digestResult.getCode();
            }
            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 41);
        } else {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (digestResult.isSuccess()) {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    bDigestContent[i] = digestResult.getData()[i];
                }
            } else {
                return digestResult.getCode();
            }
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        // Arrays.copyOf always sends exactly 256 header bytes: a shorter header is padded with
        // zeros and a longer one is cut.
        return mMxUartProtocol.enterUpgrade(upgradeType, Arrays.copyOf(firmwareDataHead, 256));
    }

    @Override
    public int upgradeOpen(String appHeader) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] appData, DownloadProgressCallback appDownloadCallback) {
        // The image must be at least 256 bytes long, because the 256-byte header is skipped. For a
        // body of 20000 bytes, that gives two full 8192-byte sections plus a last one of 3616
        // bytes, so 3 sections in all.
        int iSectionSize = 8192;
        int iFullFileCount = (appData.length - 256) / iSectionSize;
        int iLastFileSectionSize = (appData.length - 256) % iSectionSize;
        int iExpectedCount = iFullFileCount;
        if (iLastFileSectionSize != 0) {
            iExpectedCount += 1;
        }
        for (int i = 0; i < iExpectedCount; i++) {
            int iSendSize = iSectionSize;
            // Only the final section is shortened, and only when the body length is not a multiple
            // of 8192. A body of exactly 16384 bytes sends two full sections.
            if (iLastFileSectionSize != 0 && i == iExpectedCount - 1) {
                iSendSize = iLastFileSectionSize;
            }
            byte[] bSendData = new byte[iSendSize];
            // Section i starts at i * 8192 + 256 in the image. The three sections in the example
            // start at 256, 8448 and 16640.
            System.arraycopy(appData,
                    i * iSectionSize + 256,
                    bSendData,
                    0,
                    iSendSize);
            // Sections are sent with their zero-based index, and the first device failure stops
            // the upgrade and is returned as is.
            MxResult<Boolean> upgrade = mMxUartProtocol.upgrade(i, bSendData);
            if (!upgrade.isSuccess()) {
                return upgrade;
            }
            // Progress is reported after each section the device accepts, using the zero-based
            // index. The last report is therefore total minus one. An image holding only the
            // header sends nothing and succeeds.
            appDownloadCallback.onDownloadProgress(i, iExpectedCount);
        }
        return MxResult.CreateSuccess();
    }

}
