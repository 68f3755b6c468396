/*
 * Adapts a USB fingerprint module to the FingerApi and handshake-client contracts. Most device
 * commands go straight to the MxVcProtocol; this class adds host-side image checks, digest and
 * signature assembly, and JSON repair. openDevice reads the feature type and image size from the
 * device and creates an RSA key. The cached feature type then gates template upload and download.
 * Capture methods take raw frames, score finger area with ISOANSI, and can then apply NFIQ
 * quality, residual and liveness checks from LFDResidualApi93, which is initialised on first use.
 * The device-info and digital-id methods build JSON, Base64URL-encode it, have the device sign a
 * digest, and join the parts with dots.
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
import org.zz.jni.LFDResidualApi93;

public class SM93MVcApi implements FingerApi, MxAlgHandshakeClient {
    /**
     * Byte size of the scratch buffers used for digital-id text, Base64 output and signatures. It
     * is passed to the Base64 encoders as their output limit, and mxGetDeviceInfo allocates the
     * digital-id buffer with this size.
     */
    private static final int CIPER_CAPCITY = 5120;

    private static final String TAG = "SM93MVcApi";

    /**
     * Key text used to split the device's capture JSON in mxCaptureCompressEncryptAndSign. When it
     * occurs exactly twice, the second occurrence is removed.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    /**
     * Key text for errorInfo in the capture JSON. A comma is inserted before it when the device
     * output has none.
     */
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    /**
     * One shared default used by every overload that takes no CaptureConfig. Being static, all
     * instances of this class share it.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    private final MxUsbDriver mFingerDriver;
    private final MxVcProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    /**
     * Cached template format of the device. It starts at 0 and is replaced by openDevice, and by
     * getFeatureType and setFeatureType when they succeed. uploadFeature and downloadFeature
     * refuse any featureType that differs from it.
     */
    private int mFeatureType = 0;
    /**
     * Inputs longer than this are not sent whole to the device digest command. Only the first 2048
     * bytes go to the device, and the host HashUtils digest is then run over the full input.
     */
    public static final int MAX_DATA_LEN = 2048;

    /**
     * Only stores the collaborators and does no device I/O. openDevice must run before
     * mFeatureType or the protocol's image size reflect the device.
     */
    public SM93MVcApi(MxUsbDriver fingerDriver, MxVcProtocol fingerProtocol) {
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
     * Runs three steps in order: read the feature type, read the image size, create an RSA key. It
     * returns the code of the first failing step. For example, if the size read fails,
     * mFeatureType has already been updated but no key is created. It returns 0 only when all
     * three succeed.
     */
    @Override
    public int openDevice() {
        MxResult<Integer> featureTypeTemp = mFingerProtocol.getFeatureType();

        if (!featureTypeTemp.isSuccess())
            return featureTypeTemp.getCode();
        else
            mFeatureType = featureTypeTemp.getData();

        // The result array is read as width at index 0 and height at index 1.
        MxResult<int[]> imageWidthHeightTemp = mFingerProtocol.getImageWidthHeight();
        if (!imageWidthHeightTemp.isSuccess())
            return imageWidthHeightTemp.getCode();
        else {
            ((MxVcProtocolImpl) mFingerProtocol).setImageWidth(imageWidthHeightTemp.getData()[0]);
            ((MxVcProtocolImpl) mFingerProtocol).setImageHeight(imageWidthHeightTemp.getData()[1]);
        }

        // Asks the device to create an RSA key at position 3 on every open that gets this far.
        MxResult<Boolean> tmpRet = genRSAKeyAir(3);
        if (!tmpRet.isSuccess())
            return tmpRet.getCode();

        return 0;
    }

    @Override
    public int closeDevice() {
        // The driver close call always receives 0 here; its return value is passed back unchanged.
        return mFingerDriver.close(0);
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int nBaudRate) {
        return mFingerProtocol.setDeviceBaudRate(nBaudRate);
    }

    /**
     * algHandshakeFree
     *
     * @return MxResult
     */
    @Override
    public MxResult<?> algHandshakeFree() {
        // Only the handshake library's success code becomes a success result. Any other value is
        // returned as the failure code with an empty message.
        int ret = AlgHandshake.AlgHandshakeFree();
        return ret == AlgHandshake.Error_AlgHandshakeSuccess.Code ? MxResult.CreateSuccess() : MxResult.CreateFail(ret, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context pContext) {
        // Any non-zero return from the residual library counts as failure, and that number becomes
        // the result code.
        int ret = LFDResidualApi93.authAlg(pContext);
        if (ret != 0) {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
        return MxResult.CreateSuccess();
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        // Same mapping as authLFDResidualAlg: 0 is success and any other value is returned as the
        // failure code.
        int ret = LFDResidualApi93.free();
        if (ret != 0) {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
        return MxResult.CreateSuccess();
    }

    /**
     * algHandshakeInit
     *
     * @return MxResult
     */
    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this object as the client, so the handshake library calls back into AlgHandshake
        // to exchange bytes with the device.
        int ret = AlgHandshake.AlgHandshakeInit(this);
        return ret == AlgHandshake.Error_AlgHandshakeSuccess.Code ? MxResult.CreateSuccess() : MxResult.CreateFail(ret, "");
    }

    @Override
    public int AlgHandshake(byte[] pRecvBuf, int iRecvLen, byte[] pSendBuf, int oSendLen) {

        // Forwards the received bytes and expected reply size to the device, copies the device
        // reply into pSendBuf, and returns the reply length. On failure it returns the result code
        // instead.
        MxResult<byte[]> result = mFingerProtocol.algHandshake(pRecvBuf, iRecvLen, oSendLen);
        Log.d(TAG, "AlgHandshake: response:" + result);
        if (!result.isSuccess())
            return result.getCode();
        // pSendBuf must be at least as long as the reply, or System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(result.getData(), 0, pSendBuf, 0, result.getData().length);
        return result.getData().length;
    }

    @Override
    public int AlgHandshakeForTMF20(byte[] pRandom) {
        // The TMF20 and SM861 handshake variants do no work on this device and all report 0.
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] pSendBuf, byte[] pRecvBuf) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] pSendBuf, byte[] pOutRecvBuf) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] pSendBuf, byte[] pOutRecvBuf) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        // Fixed version text returned without contacting the device.
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initialises the residual library on first use. A failed init yields null instead of a
        // version string.
        if (!LFDResidualApi93.isInited()) {
            int ret = LFDResidualApi93.init();
            if (ret != 0)
                return null;
        }
        return LFDResidualApi93.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // Same lazy initialisation as getLFDAlgVersion, with null on init failure.
        if (!LFDResidualApi93.isInited()) {
            int ret = LFDResidualApi93.init();
            if (ret != 0)
                return null;
        }
        return LFDResidualApi93.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mFingerProtocol.getDeviceFactoryInfo();
    }

    /**
     * Not part of the FingerApi overrides; it passes the manufacturer and device name straight to
     * the protocol.
     */
    public MxResult<Boolean> setDeviceFactoryInfo(String manufacture, String devicename) {
        return mFingerProtocol.setDeviceFactoryInfo(manufacture, devicename);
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

    /**
     * get store max number
     *
     * @return the store max number
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer id) {
        // The id argument is ignored; the protocol always receives null.
        return mFingerProtocol.getStoreMaxNumber(null);
    }

    @Override
    public MxResult<Boolean> lamp(int lightPosition, int controlStyle) {
        return mFingerProtocol.lamp(lightPosition, controlStyle);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {

        // Takes one frame and stores its finger-area score in the image tag. A negative score is
        // turned into a failure. No threshold is applied here, so a frame with no finger still
        // succeeds.
        MxResult<MxImage> mxResult = mFingerProtocol.getFinalImage();
        if (mxResult.isSuccess()) {
            int areaScore = ISOANSI.zzCalcFingerArea(mxResult.getData().data, mxResult.getData().width, mxResult.getData().height);
            if (areaScore < 0) {
                return MxResult.CreateFail(areaScore, "Algorithm error, please find the algorithm error table");
            }
            mxResult.getData().tag = areaScore;
        }
        return mxResult;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {

        // Takes a single frame and runs it through area, quality, residual and liveness gates in
        // that order. Each stage appends its elapsed time to this builder, and the text becomes
        // the success message.
        StringBuilder stringBuilder = new StringBuilder();
        long t1 = System.currentTimeMillis();
        MxResult<MxImage> mxResult1 = mFingerProtocol.getFinalImage();
        if (!mxResult1.isSuccess())
            return mxResult1;
        long t2 = System.currentTimeMillis();
        stringBuilder.append("Image Time : ").append(t2 - t1).append("ms");

        int areaScore = ISOANSI.zzCalcFingerArea(mxResult1.getData().data, mxResult1.getData().width, mxResult1.getData().height);
        if (areaScore < 0) {
            return MxResult.CreateFail(areaScore, "Algorithm error, please find the algorithm error table");
        } else if (areaScore < config.getAreaScore()) {
            // A low area score returns the AREA_EXCEPTION code but still carries the image and
            // sw1, so the caller can show the rejected frame.
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
        }
        mxResult1.getData().tag = areaScore;

        long t3 = System.currentTimeMillis();
        stringBuilder.append("\nArea Time : ").append(t3 - t2).append("ms");

        MxImage areaOKImage = mxResult1.getData();
        long t4 = t3;
        // An NFIQ level is honoured only from 1 to 5, and a higher NFIQ score means a worse image.
        // For example, with level 3, a score of 4 is rejected. When an LFD level is also set, that
        // rejection is reported as LFD_EXCEPTION instead of NFIQ_EXCEPTION.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int nfiqScore = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiqScore < 0) {
                return MxResult.CreateFail(nfiqScore, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqScore, config.getNfiqLevel());
            if (nfiqScore > config.getNfiqLevel()) {
                if (config.getLfdLevel() != 0)
                    return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
                else
                    return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
            }
            t4 = System.currentTimeMillis();
            stringBuilder.append("\nNFIQ Time : ").append(t4 - t3).append("ms");
        } else if (config.getLfdLevel() != 0) {
            // Without an explicit NFIQ level, an LFD level sets the quality limit to 6 minus that
            // level. For example, LFD level 2 gives a limit of 4, so a score of 5 fails as
            // LFD_EXCEPTION.
            int nfiqLevel = 6 - config.getLfdLevel();
            LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, nfiqLevel);
            int nfiqScore = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiqScore < 0) {
                return MxResult.CreateFail(nfiqScore, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", nfiqScore, nfiqLevel);
            if (nfiqScore > nfiqLevel) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
            }
            t4 = System.currentTimeMillis();
            stringBuilder.append("\nNFIQ Time : ").append(t4 - t3).append("ms");
        }

        long t5 = t4;
        // A residual check at the requested latent level; a non-zero out[0] means the frame is
        // rejected. If initialisation fails, the init return code is placed where sw1 normally
        // goes.
        if (config.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            if (!LFDResidualApi93.isInited()) {
                int ret = LFDResidualApi93.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", ret);
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), ret, mxResult1.getData());
                }
            }
            final int[] out = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, config.getLatentLevel());
            int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLatentLevel(), out);
            if (ret != 0) {
                LogUtils.d(TAG, "Latent error : %d", ret);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", out[0]);
            if (out[0] != 0) {
                if (config.getLfdLevel() != 0)
                    return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), out[0], mxResult1.getData());
                else
                    return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(), MxErrorCode.LATENT_EXCEPTION.getMessage(), out[0], mxResult1.getData());
            }
            t5 = System.currentTimeMillis();
            stringBuilder.append("\nLatent Time : ").append(t5 - t4).append("ms");
        } else if (config.getLfdLevel() != 0) {
            int latentLevel = config.getLfdLevel();
            LogUtils.d(TAG, "Latent for LFD start LatentLevel : %d", latentLevel);
            if (!LFDResidualApi93.isInited()) {
                int ret = LFDResidualApi93.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "Latent for LFD error : LatentApi.init() : %d", ret);
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), ret, mxResult1.getData());
                }
            }
            final int[] out = new int[1];
            LogUtils.d(TAG, "Latent for LFD fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, latentLevel);
            int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, latentLevel, out);
            if (ret != 0) {
                LogUtils.d(TAG, "Latent for LFD error : %d", ret);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
            }
            LogUtils.d(TAG, "Latent for LFD result : %d", out[0]);
            if (out[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
            }
            t5 = System.currentTimeMillis();
            stringBuilder.append("\nLatent Time : ").append(t5 - t4).append("ms");
        }

        // The liveness check runs whenever an LFD level is set, after the checks above have
        // passed. A non-zero out[0] is returned as LFD_EXCEPTION, with out[0] in the sw1 position.
        if (config.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            if (!LFDResidualApi93.isInited()) {
                int ret = LFDResidualApi93.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", ret);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), ret, mxResult1.getData());
                }
            }
            final int[] out = new int[1];

            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", mxResult1.getData().width, mxResult1.getData().height, config.getLfdLevel());
            int ret = LFDResidualApi93.fingerLiveWithLevel(mxResult1.getData().data, mxResult1.getData().width, mxResult1.getData().height, config.getLfdLevel(), out);
            if (ret != 0) {
                LogUtils.d(TAG, "LFD error : %d", ret);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), mxResult1.getSw1(), mxResult1.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", out[0]);
            if (out[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), out[0], mxResult1.getData());
            }
            // t5 carries the end time of the last stage that ran, so the LFD timing excludes
            // earlier stages.
            long t6 = System.currentTimeMillis();
            stringBuilder.append("\nLFD Time : ").append(t6 - t5).append("ms");
        }

        // On success the device result is wrapped together with the accumulated timing text.
        return MxResult.CreateSuccess(mxResult1, stringBuilder.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {

        // AES status 2 loads the key from the config's key text, using platform-default charset
        // bytes, before encryption is switched on. Any other status leaves encryption off for this
        // capture.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> result = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!result.isSuccess())
                return MxResult.CreateFail(result);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        // A timeout of -1 waits forever. A timeout of 0 makes stopTime 0, which any current time
        // exceeds, so only one frame is examined. A positive timeout adds that many milliseconds;
        // for example, 5000 means the loop stops five seconds after this point.
        long stopTime = 0l;
        if (config.getTimeout() == -1) {
            stopTime = Long.MAX_VALUE;
        } else if (config.getTimeout() == 0) {
            stopTime = 0l;
        } else {
            stopTime = System.currentTimeMillis() + config.getTimeout();
        }
        long t1 = System.currentTimeMillis();
        try {
            // Lights the lamp before polling. The finally block turns it off and disables AES on
            // every exit, including exceptions.
            lamp(0, 1);
            // Polls frames until one reaches the area threshold or the timeout passes. Once a
            // frame qualifies, every path inside that branch returns, so the loop never continues
            // after it.
            while (1 > 0) {
                MxResult<MxImage> mxResult1 = mFingerProtocol.getFinalImage();
                if (!mxResult1.isSuccess())
                    return MxResult.CreateFail(mxResult1);
                if (mxResult1.getData() == null)
                    throw new AssertionError();

                // The preview callback receives every frame, including ones later rejected for
                // area.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = mxResult1.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }
                final int areaScore = ISOANSI.zzCalcFingerArea(mxResult1.getData().data, mxResult1.getData().width, mxResult1.getData().height);
                if (areaScore < 0) {
                    return MxResult.CreateFail(areaScore, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.v(TAG, "imageArea: %d", areaScore);
                // restart the capture timer while the sensor is practically empty
                if (areaScore < 10) {
                    // Resetting t1 makes the image's time field measure from when a finger
                    // actually covers the sensor, not from the start of the call.
                    t1 = System.currentTimeMillis();
                }
                // Frames below the configured area fall through to the timeout check and the next
                // poll.
                if (areaScore >= config.getAreaScore()) {
                    MxImage areaOKImage = mxResult1.getData();
                    if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
                        final int nfiqScore = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiqScore < 0) {
                            return MxResult.CreateFail(nfiqScore, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqScore, config.getNfiqLevel());
                        if (nfiqScore > config.getNfiqLevel()) {
                            // Unlike getVideoImage(config), failures here return no image. The
                            // NFIQ and LFD error selection otherwise follows the same rules.
                            return config.getLfdLevel() > 0 ? MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION) : MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    } else if (config.getLfdLevel() > 0) {
                        // Same derived limit as in getVideoImage(config). For example, LFD level 1
                        // gives a limit of 5, the loosest possible.
                        final int nfiqLevel = 6 - config.getLfdLevel();
                        LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, nfiqLevel);
                        final int nfiqScore = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiqScore < 0) {
                            return MxResult.CreateFail(nfiqScore, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", nfiqScore, nfiqLevel);
                        if (nfiqScore > nfiqLevel) {
                            return MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    // Only a positive latent level starts this check here; getVideoImage(config)
                    // tests for any non-zero value.
                    if (config.getLatentLevel() > 0) {
                        LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
                        if (!LFDResidualApi93.isInited()) {
                            int ret = LFDResidualApi93.init();
                            LogUtils.d(TAG, "93 Latent : LatentApi.init() : %d", ret);
                            if (ret != 0) {
                                LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", ret);
                                return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                            }
                        }
                        final int[] out = new int[1];
                        LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, config.getLatentLevel());
                        int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLatentLevel(), out);
                        if (ret != 0) {
                            LogUtils.d(TAG, "Latent error : %d", ret);
                            // The residual library's own return code is kept with the
                            // initialisation error, so the caller can look up the cause.
                            return MxResult.CreateFail(ret, MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "Latent result : %d", out[0]);
                        if (out[0] != 0) {
                            return config.getLfdLevel() > 0 ? MxResult.CreateFail(out[0], MxErrorCode.LFD_EXCEPTION) : MxResult.CreateFail(out[0], MxErrorCode.LATENT_EXCEPTION);
                        }
                    } else if (config.getLfdLevel() != 0) {
                        int latentLevel = config.getLfdLevel();
                        LogUtils.d(TAG, "Latent for LFD start LatentLevel : %d", latentLevel);
                        if (!LFDResidualApi93.isInited()) {
                            int ret = LFDResidualApi93.init();
                            if (ret != 0) {
                                LogUtils.d(TAG, "Latent for LFD error : LatentApi.init() : %d", ret);
                                return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                            }
                        }
                        final int[] out = new int[1];
                        LogUtils.d(TAG, "Latent for LFD fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, latentLevel);
                        int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, latentLevel, out);
                        if (ret != 0) {
                            LogUtils.d(TAG, "Latent for LFD error : %d", ret);
                            return MxResult.CreateFail(ret, MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "Latent for LFD result : %d", out[0]);
                        if (out[0] != 0) {
                            return MxResult.CreateFail(out[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    // Liveness runs only for a positive LFD level. The earlier residual branch
                    // runs for any non-zero level.
                    if ( config.getLfdLevel() > 0)
                    {
                        LogUtils.d(TAG, "Lfd start LfdLevel : %d", config.getLfdLevel());
                        if (!LFDResidualApi93.isInited())
                        {
                            final int ret = LFDResidualApi93.init();
                            if (ret != 0)
                            {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", ret);
                                return  MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }
                        final int[] out = new int[1];

                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", areaOKImage.width, areaOKImage.height, config.getLfdLevel());
                        final int ret = LFDResidualApi93.fingerLiveWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLfdLevel(), out);
                        if (ret != 0)
                        {
                            LogUtils.d(TAG, "LFD error : %d", ret);
                            return MxResult.CreateFail(ret, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", out[0]);
                        if (out[0] != 0)
                        {
                            return MxResult.CreateFail(out[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    LogUtils.d(TAG, "start get Final Image Automatically - 2000");

                    // After the preview frame passes every gate, a fresh final image is captured
                    // with a 2000 ms limit. Its area is checked again against the same threshold,
                    // and this new image is returned, not the frame the quality checks ran on.
                    MxResult<MxImage> mxScanImageResult = mFingerProtocol.getFinalImageAutomatically(2000);
                    if (mxScanImageResult.isSuccess()) {
                        MxImage mxFinalScanImage = mxScanImageResult.getData();
                        final int finalImageArea = ISOANSI.zzCalcFingerArea(mxFinalScanImage.data, mxFinalScanImage.width, mxFinalScanImage.height);

                        if (finalImageArea < 0)
                            return MxResult.CreateFail(finalImageArea, "Algorithm error, please find the algorithm error table");

                        LogUtils.v(TAG, "final imageArea: %d", finalImageArea);

                        if (finalImageArea < config.getAreaScore()) {
                            return MxResult.CreateFail(MxErrorCode.AREA_EXCEPTION);
                        }
                        mxFinalScanImage.tag = finalImageArea;
                        // The elapsed time runs from the last near-empty frame (or from the start
                        // of the call) to the moment the final image is accepted.
                        mxFinalScanImage.time = System.currentTimeMillis() - t1;
                        return MxResult.CreateSuccess(mxFinalScanImage);

                    } else {
                        // A failed automatic capture is returned as is, without a retry.
                        return mxScanImageResult;
                    }
                }
                // The timeout is checked only after a frame that did not qualify, so a capture
                // that has started checks always finishes its checks.
                if (System.currentTimeMillis() > stopTime) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
            }
        } finally {
            lamp(0, 0);
            mFingerProtocol.setAESStatus(false);
        }
    }

    /**
     * enroll finger
     *
     * @param  flag            the buffer flag
     * @param  bufferId        the buffer id
     * @param  checkDuplicates whether to check for duplicates
     * @return the MxResult
     */
    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        MxResult<Boolean> enrollResult = null;
        // The AES key handling matches getImage: status 2 loads the key and enables encryption
        // only for the enroll command, which is then switched off again.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> result = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!result.isSuccess())
                return MxResult.CreateFail(result);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        enrollResult = mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        mFingerProtocol.setAESStatus(false);
        return enrollResult;
    }

    /**
     * capture a finger and match it against the given template
     *
     * @param flag     the template flag
     * @param bufferId the template buffer id
     * @return the MxResult
     */
    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        // Captures the live finger into flag 0, buffer 1, then matches the given template against
        // that buffer. Buffer 1 is therefore scratch space for the live finger.
        MxResult<Boolean> result = mFingerProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = mFingerProtocol.match(flag, bufferId, 0, 1);
        }
        return result;
    }

    /**
     * search finger
     *
     * @param startPageId the start search page id
     * @param pageNum     the search page number
     * @return the search finger page id
     */
    @Override
    public MxResult<Integer> search(int startPageId, int pageNum) {
        // Uses the same scratch buffer as verify and searches it over the given page range. A
        // failed capture is rebuilt as a failure carrying its sw1, code and message.
        MxResult<Boolean> mxResult = mFingerProtocol.fingerEnroll(0, 1, false);
        if (mxResult.isSuccess()) {
            return mFingerProtocol.fingerSearch(1, startPageId, pageNum);
        }
        return MxResult.CreateFail(mxResult.getSw1(), mxResult.getCode(), mxResult.getMsg());
    }

    /**
     * detect finger on the senser
     *
     * @return the detect result ,true：on the surface is finger ,false：on the surface is not finger
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerProtocol.detectFinger();
    }

    /**
     * collection image on the surface of sensor
     *
     * @return the collection result
     */
    @Override
    public MxResult<Integer> captureImages() {
        return mFingerProtocol.captureImages();
    }

    /**
     * upload image of the finger
     *
     * @return the image data
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerProtocol.uploadImage();
    }


    /**
     * get featureType of the finger
     *
     * @return the featureType
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        // Also refreshes the cached type used to gate uploadFeature and downloadFeature, but only
        // when the device read succeeds.
        MxResult<Integer> featureTypeTemp = mFingerProtocol.getFeatureType();

        if (featureTypeTemp.isSuccess()) {
            mFeatureType = featureTypeTemp.getData();
        }
        return featureTypeTemp;
    }

    /**
     * set featureType of the finger
     *
     * @return the setResult
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // The cache changes only after the device accepts the new type, so a failed set leaves the
        // old gate in place.
        MxResult<Boolean> mxResultTemp = mFingerProtocol.setFeatureType(featureType);
        if (mxResultTemp.isSuccess()) {
            mFeatureType = featureType;
        }
        return mxResultTemp;
    }

    /**
     * get image from finger then extract feature and enroll fprint
     *
     * @param  flag            the buffer flag
     * @param  bufferId        the buffer Id
     * @param  checkDuplicates whether to check for duplicates
     * @return result of enroll false/true
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    /**
     * match two feature of the fingerprint
     *
     * @param flagA     the first template flag
     * @param bufferIdA the first template buffer id
     * @param flagB     the second template flag
     * @param bufferIdB the second template buffer id
     * @return match result false/true
     */
    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mFingerProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    /**
     * search and match finger feature from fprint lib
     *
     * @param  bufferId  the buffer id of the feature to search
     * @param  startPage start store area page id
     * @param  pageNum   number of page to search
     * @return fprint page id
     */
    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return mFingerProtocol.fingerSearch(bufferId, startPage, pageNum);
    }

    /**
     * delete fprint from fprint lib
     *
     * @param  flag     the buffer flag
     * @param  bufferId the buffer id
     * @return false/true
     */
    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return mFingerProtocol.fingerDelete(flag, bufferId);
    }

    /**
     * clear all fprints
     *
     * @return delete result
     */
    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerProtocol.fingerErase();
    }

    /**
     * get local buffer of fprint to the host
     *
     * @param  flag        the buffer flag
     * @param  bufferId    the buffer id
     * @param  featureType the expected feature type
     * @return MxResult<byte [ ]>
     */
    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return uploadFeature(flag, bufferId, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        // A type mismatch is rejected before any device traffic or AES key change.
        if (mFeatureType != featureType)
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);

        if (config.getAESStatus() == 2) {
            MxResult<Boolean> result = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!result.isSuccess())
                return MxResult.CreateFail(result);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        // AES is enabled only for this single upload command, then switched off.
        MxResult<byte[]> uploadFeatureResult = mFingerProtocol.uploadFeature(flag, bufferId);
        mFingerProtocol.setAESStatus(false);
        return uploadFeatureResult;
    }

    /**
     * send remote fprint to local buffer
     *
     * @param  flag        the buffer flag
     * @param  bufferId    the buffer id
     * @param  featureType the expected feature type
     * @param  feature     featureByte
     * @return MxResult<Boolean>
     */
    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return downloadFeature(flag, bufferId, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        // Same type gate and AES handling as uploadFeature, applied to sending a template to the
        // device.
        if (mFeatureType != featureType)
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);

        if (config.getAESStatus() == 2) {
            MxResult<Boolean> result = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!result.isSuccess())
                return MxResult.CreateFail(result);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> downloadFeatureResult = mFingerProtocol.downloadFeature(flag, bufferId, feature);
        mFingerProtocol.setAESStatus(false);
        return downloadFeatureResult;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mFingerProtocol.getFinalImageAutomatically(timeout);
    }

    /**
     * write file to device of the ca file
     *
     * @param ptype  the write file type，0-8 ca
     * @param plen   the write file length
     * @param pValue the write file data content
     * @return the write result
     */
    @Override
    public MxResult<Boolean> writeFileToDevice(int ptype, int plen, byte[] pValue) {
        // Only types 0 to 8 can be written; anything else returns PARAMETER_ERROR without
        // contacting the device.
        if (ptype < 0 || ptype > 8)
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        return mFingerProtocol.importCertificate(ptype, plen, pValue);
    }


    /**
     * delete ca file from device
     *
     * @param ptype the delete file type，0-8 ca
     * @return the delete result
     */
    @Override
    public MxResult<Boolean> deleteFileFromDevice(int ptype) {
        if (ptype < 0 || ptype > 8)
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        // Deletion is an import with zero length and no data, restricted to the same 0–8 range.
        return mFingerProtocol.importCertificate(ptype, 0, null);
    }

    /**
     * read file from device of the ca file
     *
     * @param ptype  the read file type，0-8 ca and 9 ftm
     * @return the read file data
     */
    @Override
    public MxResult<byte[]> readFileFromDevice(int ptype) {
        // No range check here, so type 9 is also accepted, which readFTM relies on.
        return mFingerProtocol.exportCertificate(ptype);
    }

    /**
     * read ftm file from device of the ca file
     *
     * @return the read file data
     */
    @Override
    public MxResult<byte[]> readFTM() {
        return readFileFromDevice(9);
    }

    /**
     * get data digest
     *
     * @param  hashType   the hash type
     * @param  dataLen    the data length
     * @param  dataBuffer the data content
     * @return the digest result
     */
    @Override
    public MxResult<byte[]> digest(int hashType, int dataLen, byte[] dataBuffer){
        return mFingerProtocol.digest(hashType, dataLen, dataBuffer);
    }

    /**
     * creat RSA key in device
     *
     * @param  keyFlag create key position
     * @return the creat result
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyFlag) {
        // Creates a key pair on the device at the given position. openDevice calls this with
        // position 3.
        return mFingerProtocol.genRSAKeyAir(keyFlag);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int position) {
        // The KeyPair names are aliases for the KeyAir methods with the same argument.
        return genRSAKeyAir(position);
    }

    /**
     * output RSA key from device
     *
     * @param  keyFlag creat key position
     * @return the creat result
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyFlag) {
        return mFingerProtocol.outRSAKeyAir(keyFlag);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int position) {
        return outRSAKeyAir(position);
    }

    /**
     * output RSA publicKey from device
     *
     * @param  keyFlag creat publicKey position
     * @return the creat result
     */
    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyFlag) {
        return mFingerProtocol.outRSAPublicKey(keyFlag);
    }


    /**
     * signData
     *
     * @param  keyNumber  the key position
     * @param  dataLen    data length
     * @param  dataBuffer data content
     * @return the sign result
     */
    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLen, byte[] dataBuffer) {
        return mFingerProtocol.signData(keyNumber, dataLen, dataBuffer);
    }


    /**
     * tmf_GetDeviceInfo
     */
    //Get the device information of VC Finger Device (MosipDeviceService)
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceinfoParams, MXDigitalid digitalIDParams) {
        // The UUID request must succeed before anything else runs; its failure is returned
        // unchanged.
        MxResult<String> deviceUUIDResult = mFingerProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess())
            return MxResult.CreateFail(deviceUUIDResult);

        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess())
            return MxResult.CreateFail(serialNumberResult);

        // The digital id is written as text into a zero-filled buffer. The unused zero bytes after
        // it are removed later by removeSurplus.
        byte[] digitalID = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(digitalIDParams, digitalID);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        // The device serial number fills serialNo, deviceCode and deviceId alike. The other fields
        // come from the caller's parameters.
        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],"
                        + "\"digitalId\": \"%s\","
                        + "\"serialNo\": \"%s\","
                        + "\"deviceCode\": \"%s\","
                        + "\"deviceId\": \"%s\","
                        + "\"env\": \"%s\","
                        + "\"purpose\": \"%s\","
                        + "\"serviceVersion\": \"%s\","
                        + "\"deviceStatus\": \"%s\","
                        + "\"firmware\": \"%s\","
                        + "\"certification\": \"%s\","
                        + "\"deviceSubId\": [\"%s\"],"
                        + "\"callbackId\": \"%s\"}",
                deviceinfoParams.getSpecVersion(),
                removeSurplus(new String(digitalID)),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                deviceinfoParams.getEnvironment(),
                deviceinfoParams.getPurpose(),
                deviceinfoParams.getMdsVersion(),
                deviceinfoParams.getServiceStatus(),
                deviceinfoParams.getFwVersion(),
                deviceinfoParams.getCertificationLevel(),
                deviceinfoParams.getDeviceSubId(),
                deviceinfoParams.getRequestType());

        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // Base64URL-encodes the UTF-8 payload into a zero-filled buffer. A return of 0 or less
        // means the encoding failed.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8),
                strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length,
                enCodedPayLoad,
                CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        // The signing input is header dot payload. Key flag 1 is used here, while the digital id
        // is signed with flag 0.
        String strInSignString = String.format("%s.%s", deviceinfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] outputSignedDataLen = new int[1];
        // The length passed is the string's character count. This equals the UTF-8 byte length
        // only when the text is ASCII.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, outputSignedDataLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, outputSignedDataLen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        // Any '+' and '/' in the encoded signature are mapped to '-' and '_', so the signature
        // uses the URL-safe alphabet.
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        // Produces header.payload.signature, with each part cut at its first NUL so buffer padding
        // does not leak into the text.
        String finalDeviceInfoData = String.format("%s.%s.%s", removeSurplus(deviceinfoParams.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));

        byte[] finalBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(finalBytes);
    }

    /**
     * tmf_GetDigitalID
     */
    public int mxGetDigitalID(MXDigitalid digitalidParams, byte[] mxDigitalid) {
        // Returns 0 on success. On failure it returns the device error code, -1 when the payload
        // encoding fails, -2 when the signature encoding fails, or the signing error code.
        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess())
            return serialNumberResult.getCode();

        MxResult<String[]> manufacturerInfoResult = mFingerProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess())
            return manufacturerInfoResult.getCode();

        // Index 0 of the manufacturer info is used as make and index 1 as model.
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        final String payLoad = "{\"dateTime\": \"" + digitalidParams.getTimeStamp() + "\"," +
                "\"deviceSubType\": \"" + digitalidParams.getDeviceSubType() + "\"," +
                "\"model\": \"" + manufacturerInfoResult.getData()[1] + "\"," +
                "\"type\": \"" + digitalidParams.getType() + "\"," +
                "\"make\": \"" + manufacturerInfoResult.getData()[0] + "\"," +
                "\"serialNo\": \"" + serialNumberResult.getData() + "\"," +
                "\"deviceProvider\": \"" + digitalidParams.getDeviceProvider() + "\"," +
                "\"deviceProviderId\": \"" + digitalidParams.getDeviceProviderID() + "\"}";
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }

        String inSignString = String.format("%s.%s", digitalidParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] outputSignedDataLen = new int[1];
        // Signs header.payload with key flag 0 through the same digest-then-sign routine used for
        // device info.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, outputSignedDataLen);
        if (lRV != 0) {
            return lRV;
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, outputSignedDataLen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -2;
        }

        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        // Builds the same three-part dotted form as the device info, with each part cut at its
        // first NUL.
        String strDigitalId = String.format("%s.%s.%s", removeSurplus(digitalidParams.getDigitalIDHeader()), removeSurplus(new String(enCodedPayLoadBe64)), removeSurplus(strEnCodedSignature));

        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // The caller's buffer must hold at least the id's byte length. Bytes beyond it keep their
        // previous contents, which for a fresh array are zeros.
        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    // keeps the text up to the first NUL character
    private String removeSurplus(String obj) {
        // Matches the longest run of non-NUL characters from the start of the text. Because the
        // group may be empty, find(0) succeeds for any input. For example, "ab\0\0" gives "ab",
        // and "\0x" gives an empty string.
        Pattern pattern = Pattern.compile("([^\0]*)");
        Matcher matcher = pattern.matcher(obj);
        if (matcher.find(0))
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        else
            return obj;
    }

    /**
     * Builds a digest (on the device alone, or on the device and then the host for long input),
     * prefixes it with a fixed 19-byte header, and has the device sign the result. bAlgType serves
     * both as the digest type and as the signing key number. It returns 0 on success or the first
     * failing code.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] outputSignedData, int[] outputSignedDataLen) {
        //digest
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess())
                return digestResult.getCode();
            else {
                // Caps the copied digest at the 256-byte szDigest buffer.
                iDigestLen[0] = Math.min(digestResult.getData().length, 256);
                for (int i = 0; i < iDigestLen[0]; i++) {
                    szDigest[i] = digestResult.getData()[i];
                }
            }

            // For long input, the host digest with type 0x29 runs over the full input. It writes
            // its output into szDigest and iDigestLen, replacing the device's partial digest.
            int nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 0x29);
            if (nRet != 0)
                return nRet;
        } else {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess())
                return digestResult.getCode();
            else {
                iDigestLen[0] = Math.min(digestResult.getData().length, 256);
                for (int i = 0; i < iDigestLen[0]; i++) {
                    szDigest[i] = digestResult.getData()[i];
                }
            }
        }

        //Digest Info OID
        byte[] oidSha256 = {
                0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03,
                0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
        };

        //sign data
        byte[] preSignData = new byte[256];
        // The signing input length is the digest length plus the 19-byte header. For example, a
        // 32-byte digest gives 51 bytes.
        int iPreSignDatalen = iDigestLen[0] + 19;
        // Copies the fixed header first so the digest bytes follow it directly at offset 19.
        for (int i = 0; i < 19; i++) {
            preSignData[i] = oidSha256[i];
        }

        for (int i = 0; i < iDigestLen[0]; i++) {
            preSignData[i + 19] = szDigest[i];
        }

        MxResult<byte[]> digestResult = mFingerProtocol.signData(bAlgType, iPreSignDatalen, preSignData);

        if (digestResult.isSuccess()) {
            // The caller's output buffer must hold the full signature returned by the device.
            outputSignedDataLen[0] = digestResult.getData().length;
            for (int i = 0; i < outputSignedDataLen[0]; i++) {
                outputSignedData[i] = digestResult.getData()[i];
            }
        } else
            return digestResult.getCode();
        return 0;
    }

    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    /**
     * mxCaptureCompressEncryptAndSign
     */
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {

        // Takes the device's capture JSON and repairs known formatting problems before returning
        // it as UTF-8 bytes. Failures in the underlying capture are passed through.
        MxResult<byte[]> mxResult = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        if (mxResult.isSuccess()) {

            try {
                String data = new String(mxResult.getData()).trim();
                // When the errorCode key text appears exactly twice, the second copy is removed
                // and the pieces on either side of it are joined. For example,
                // a"errorCode":b"errorCode":c becomes a"errorCode":bc.
                String[] arr = data.split(Split_ErrorCode);
                if (arr.length == 3) {
                    data = arr[0] + Split_ErrorCode + arr[1] + arr[2];
                }

                // Inserts a comma before the errorInfo key when the device wrote it without one,
                // so the text can be parsed as JSON.
                if (data.contains(Replace_ErrorInfo) && !data.contains("," + Replace_ErrorInfo)) {
                    data = data.replace(Replace_ErrorInfo, "," + Replace_ErrorInfo);
                }

                // Reads biometrics[0].error. A missing key or invalid JSON goes to the catch
                // block, which returns a failure holding the exception text and the original code.
                JSONObject jsonObject = new JSONObject(data);
                JSONArray biometricsArray = jsonObject.getJSONArray("biometrics");
                JSONObject errorObj = biometricsArray.getJSONObject(0).getJSONObject("error");
                String errorCode = errorObj.getString("errorCode");
                String errorInfo = errorObj.getString("errorInfo");
                boolean isChange = false;

                // Spaces are stripped from the error code; for example, " 0" becomes "0".
                if (errorCode.contains(" ")) {
                    errorObj.remove(errorInfo);
                    errorObj.put("errorCode", errorCode.replace(" ", ""));
                    isChange = true;
                }
                // The check uses the original code text, so any code containing 502 gets errorInfo
                // "Capture Failed".
                if (errorCode.contains("502")) {
                    errorObj.remove(errorInfo);
                    errorObj.put("errorInfo", "Capture Failed");
                    isChange = true;
                }

                // The JSON is re-serialised only when a field changed; otherwise the repaired text
                // is kept exactly as it was.
                if (isChange) {
                    data = jsonObject.toString();
                }
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(bytes);

            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(mxResult.getCode(), e.toString());
            }
        } else
            return MxResult.CreateFail(mxResult);

    }

    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];

        // Decodes the Base64 certificate. The string's character count is used as the input
        // length, which matches its byte count for Base64 text.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        final int[] mosipX509PubLen = new int[1];
        // Extracts the RSA public key from the decoded X.509 certificate. Its length comes back
        // through the one-element array.
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }

        // Fixed 100-byte buffer for the certificate digest produced by tmfGenerateDigestForJni.
        byte[] digestContent = new byte[100];
        int[] digestContentLen = new int[1];

        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null)
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);

        // Digests the certificate's encoded form with algorithm 0 through the same
        // device-then-host path used for signing.
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0, encoded, encoded.length, digestContent, digestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }

        byte[] digestContentB64 = new byte[100];
        // Uses the standard Base64 encoder, not the URL variant. The positive return value is the
        // encoded length.
        lRV = mMXImageProcess.B64Encode(digestContent, digestContentLen[0], digestContentB64, digestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }

        final int digestContentB64Len = lRV;
        // Hands the public key and the encoded certificate digest to the device, which performs
        // the capture, encryption and signing.
        return mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], digestContentB64, digestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        int nRet = 0;
        // Follows the same split as tmfDigitalSignatureRSA2048withSHA256WithOpenSSL but without
        // the 256-byte cap. The caller's buffer must hold the digest. It returns the host digest
        // result for long input and 0 otherwise.
        if (iDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (!digestResult.isSuccess())
                return digestResult.getCode();
            else {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    bDigestContent[i] = digestResult.getData()[i];
                }
            }

            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 0x29);
        } else {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!digestResult.isSuccess())
                return digestResult.getCode();
            else {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    bDigestContent[i] = digestResult.getData()[i];
                }
            }
        }
        return nRet;
    }


    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        // Arrays.copyOf makes the header exactly 256 bytes, truncating a longer one or padding a
        // shorter one with zeros.
        return mFingerProtocol.enterUpgrade(upgradeType, Arrays.copyOf(firmwareDataHead, 256));
    }

    @Override
    public int upgradeOpen(String strDevicePath) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareDataBuf, DownloadProgressCallback downloadProgressCallback) {

        // the firmware starts with a 256-byte header, followed by 8192-byte blocks
        int data = 8192;
        // Worked example: a 256-byte header plus 20000 bytes of data gives a remainder of 3616 and
        // a count of 3, so blocks of 8192, 8192 and 3616 bytes are sent. With 16384 data bytes the
        // count is 2 and both blocks are full.
        int remainder = (firmwareDataBuf.length - 256) % 8192;
        int count = remainder == 0 ? ((firmwareDataBuf.length - 256) / 8192) : ((firmwareDataBuf.length - 256) / 8192 + 1);
        for (int i = 0; i < count; i++) {
            // Only the last block shrinks to the remainder; all earlier blocks are 8192 bytes.
            if (remainder != 0 && i == count - 1)
                data = remainder;

            byte[] data1 = new byte[data];
            System.arraycopy(firmwareDataBuf, i * (8192) + 256, data1, 0, data1.length);
            // Blocks are sent with their index, starting at 0. The first failure stops the upgrade
            // and is returned.
            MxResult<Boolean> result = mFingerProtocol.upgrade(i, data1);
            if (!result.isSuccess()) {
                return result;
            }
            // Progress is reported after each block as (i, count), so the final call is (count -
            // 1, count).
            downloadProgressCallback.onDownloadProgress(i, count);

        }
        // A buffer holding only the 256-byte header gives a count of 0, so no blocks are sent and
        // success is returned.
        return MxResult.CreateSuccess();
    }

}
