/*
 * Drives an SM-92M fingerprint module through a USB driver and a message protocol, and implements
 * the shared finger API on top of them. openDevice reads the image size, a five-value DPI table
 * and the template type from the module and keeps them in fields that later image and template
 * calls depend on; until it succeeds, images use the default 256 by 360 size and a DPI array of
 * five zeros. Capture goes through getFinalImage, which converts the module's intermediate image
 * with the stored DPI values and trims it to the stored size. getVideoImage and getImage add area,
 * NFIQ, latent-residue and liveness checks from native libraries, then take a final frame with
 * auto exposure on. Template, storage, lamp and firmware calls otherwise pass to the protocol
 * object, and calls that move templates or images can switch protocol AES on for one exchange and
 * back off after it.
 */
package com.lanmelix.driver.usb.msc.api;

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
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.utils.ImageProcess;
import com.lanmelix.utils.SM92MImageUtils;
import com.ixtavex.fingerprint.ISOANSI;

import java.util.Arrays;

import lombok.SneakyThrows;
import org.zz.jni.LFDResidualApi92;

/**
 * Serves both as the FingerApi facade and as the handshake client that algHandshakeInit hands to
 * AlgHandshake.AlgHandshakeInit, which can reach the module only through AlgHandshake(byte[], int,
 * byte[], int) below.
 */
public class SM92MMscApi implements FingerApi, MxAlgHandshakeClient {

    private static final String TAG = SM92MMscApi.class.getName();

    public static final int MAX_DATA_LEN = 2048;

    private final MxUsbDriver mFingerDriver;
    private final MxMscProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    /**
     * The template format last read from or accepted by the module. uploadFeature and
     * downloadFeature refuse any featureType that differs from it. It stays 0 until openDevice or
     * getFeatureType reads it.
     */
    private int mFeatureType = 0;

    private static final int CIPER_CAPCITY = 5 * 1024;

    /**
     * Five values from the module's DPI query, passed in index order as the last five arguments of
     * SM92MImageUtils.convertImage. A successful open replaces the array with the protocol's own.
     */
    private int[] mDpi = new int[5];
    /**
     * Output image size. openDevice overwrites both with the module's reported width and height,
     * and getFinalImage trims every converted image to width times height bytes.
     */
    private int mImageWidth = 256;
    private int mImageHeight = 360;
    /**
     * True only when the last openDevice could read the feature type. It is handed to
     * LFDResidualApi92.authAlg.
     */
    private boolean supportsDevice = false;

    /**
     * One static config shared by every instance, used by the overloads that take no
     * CaptureConfig.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    /**
     * The protocol passed in must be an MxMscProtocolImpl, because openDevice casts it to set the
     * image size; any other implementation fails there with ClassCastException.
     */
    public SM92MMscApi(MxUsbDriver mFingerDriver, MxMscProtocol mFingerProtocol) {
        this.mFingerDriver = mFingerDriver;
        this.mFingerProtocol = mFingerProtocol;
        this.mMXImageProcess = new ImageProcess();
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
        // A negative driver code is returned as is, and no query is sent.
        int openRet = mFingerDriver.open(0);
        if (openRet < 0) {
            return openRet;
        }
        // The size comes back as a two-element array, with width at index 0 and height at index 1.
        MxResult<int[]> getImageWidthHeightRet = mFingerProtocol.getImageWidthHeight();
        if (!getImageWidthHeightRet.isSuccess()) {
            LogUtils.d(TAG, "get width height fail, code: %d", getImageWidthHeightRet.getCode());
            // On any failed query the driver is closed again, so a failed open leaves channel 0
            // closed and the caller sees only the protocol's code.
            mFingerDriver.close(0);
            return getImageWidthHeightRet.getCode();
        }
        LogUtils.d(TAG, "get width height success, [w: %d] [h: %d]", getImageWidthHeightRet.getData()[0], getImageWidthHeightRet.getData()[1]);
        ((MxMscProtocolImpl) mFingerProtocol).setImageWidth(getImageWidthHeightRet.getData()[0]);
        ((MxMscProtocolImpl) mFingerProtocol).setImageHeight(getImageWidthHeightRet.getData()[1]);
        // The size is kept twice: the protocol copy is set first through the cast, and this copy
        // is what getFinalImage uses to trim images.
        this.mImageWidth = getImageWidthHeightRet.getData()[0];
        this.mImageHeight = getImageWidthHeightRet.getData()[1];
        MxResult<int[]> getImageDPIResult = mFingerProtocol.getImageDPI();
        if (!getImageDPIResult.isSuccess()) {
            LogUtils.d(TAG, "get dpi fail, code: %d", getImageDPIResult.getCode());
            mFingerDriver.close(0);
            return getImageDPIResult.getCode();
        }
        LogUtils.d(TAG, "get dpi success");
        mDpi = getImageDPIResult.getData();

        // A failed feature-type query does not fail the open. It only clears supportsDevice and
        // leaves mFeatureType at its earlier value.
        MxResult<Integer> mxResult = mFingerProtocol.getFeatureType();
        if (mxResult.isSuccess()) {
            LogUtils.d(TAG, "get feature type success, type: %d", mxResult.getData());
            mFeatureType = mxResult.getData();
            supportsDevice = true;
        } else {
            supportsDevice = false;
            LogUtils.d(TAG, "get feature type fail, Only versions above SM-92M-V1.0.6 have the function");
        }

        // Returns the driver's own non-negative open code, not a fixed 0, whatever the
        // feature-type outcome.
        return openRet;
    }

    @Override
    public int closeDevice() {
        // Closes channel 0, the same index openDevice opens.
        return mFingerDriver.close(0);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        // Only the native success code maps to an empty success. Any other code becomes a failure
        // with that code and an empty message.
        int code = AlgHandshake.AlgHandshakeFree();
        if (code == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(code, "");
        }
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // Native return 0 means authorized; any other value is passed back as the failure code.
        int ret = LFDResidualApi92.authAlg(context, supportsDevice);
        if (ret == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int ret = LFDResidualApi92.free();
        if (ret == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this object as the handshake client, so handshake traffic goes through this
        // class's protocol object.
        int code = AlgHandshake.AlgHandshakeInit(this);
        if (code == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(code, "");
        }
    }

    /**
     * Relays one handshake step to the module and copies the reply into outputData from index 0.
     * It returns the reply length on success, or the protocol's code on failure. outputLength goes
     * to the protocol as the requested size, but the copy uses the reply's own length, so an
     * outputData shorter than the reply makes arraycopy throw IndexOutOfBoundsException.
     */
    @Override
    public int AlgHandshake(byte[] inputData, int inputLength, byte[] outputData, int outputLength) {
        MxResult<byte[]> result = mFingerProtocol.algHandshake(inputData, inputLength, outputLength);
        Log.d(TAG, "AlgHandshake: response:" + result);
        if (result.isSuccess()) {
            System.arraycopy(result.getData(), 0, outputData, 0, result.getData().length);
            return result.getData().length;
        } else {
            return result.getCode();
        }
    }

    @Override
    @Deprecated
    public int AlgHandshakeForTMF20(byte[] bytes) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] inputData, byte[] outputData) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] inputData, byte[] outputData) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] inputData, byte[] outputData) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // The native library is initialized on demand. If init returns non-zero, the caller gets
        // null rather than an error code.
        if (!LFDResidualApi92.isInited()) {
            int initRet = LFDResidualApi92.init();
            if (initRet != 0) {
                return null;
            }
        }
        return LFDResidualApi92.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // Same on-demand init as getLFDAlgVersion; a failed init yields null.
        if (!LFDResidualApi92.isInited()) {
            int initRet = LFDResidualApi92.init();
            if (initRet != 0) {
                return null;
            }
        }
        return LFDResidualApi92.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        // A fixed answer with no device query: an empty first entry and the model name second.
        return MxResult.CreateSuccess(new String[]{"", "SM-92M"});
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        // Sends the same query as getDeviceInfo, so both return the same string.
        return mFingerProtocol.getDeviceInfo();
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
    public MxResult<int[]> getStoreMaxNumber(Integer no) {
        return mFingerProtocol.getStoreMaxNumber(no);
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return mFingerProtocol.lamp(no, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        // A failed intermediate-image result is returned unchanged, with its own code.
        MxResult<MxImage> result = mFingerProtocol.getMidImage();
        if (!result.isSuccess()) {
            return result;
        } else {
            if (result.getData() == null) {
                throw new AssertionError();
            }
            // The copy doubles the length and zero-fills the new half, and convertImage then works
            // on this buffer in place. For example, a 100-byte intermediate gives a 200-byte work
            // buffer.
            byte[] midImg = Arrays.copyOf(result.getData().data, result.getData().data.length * 2);
            // Any non-zero converter return becomes IMAGE_CHECK_ERROR, so the converter's own code
            // is not passed on.
            int resultTmp = SM92MImageUtils.convertImage(midImg, result.getData().width, result.getData().height, mDpi[0], mDpi[1], mDpi[2], mDpi[3], mDpi[4]);
            if (resultTmp != 0) {
                return MxResult.CreateFail(MxErrorCode.IMAGE_CHECK_ERROR);
            }
            // Cuts, or zero-pads, the converted buffer to exactly width times height bytes, using
            // the size read at open rather than the intermediate image's size. With 256 by 360
            // that is 92160 bytes.
            byte[] destinationImage = Arrays.copyOf(midImg, mImageWidth * mImageHeight);
            return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, destinationImage));
        }
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Takes one frame with no exposure change and no thresholds. A non-negative area score
        // goes into the image's tag, and a negative one is returned as an algorithm error.
        MxResult<MxImage> result = getFinalImage();
        if (result.isSuccess()) {
            int area = SM92MImageUtils.imageArea(result.getData().data, result.getData().width, result.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
            result.getData().tag = area;
        }
        return result;
    }

    /**
     * Takes one frame and judges it by area, then by the optional NFIQ, latent and liveness
     * checks, returning on the first failure. Unlike getImage it never retries.
     */
    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {

        // Collects per-stage timings. On success this text becomes the message of the returned
        // result.
        StringBuilder msg = new StringBuilder();
        long dTime1 = System.currentTimeMillis();

        // Auto exposure only when neither latent nor LFD checks are requested
        boolean AutoExposure = config.getLatentLevel() == 0 && config.getLfdLevel() == 0;

        // The protocol flag is 1 for auto exposure on and 0 for off, matching the later
        // autoExposure(1) call.
        MxResult<Boolean> autoExposureRet = mFingerProtocol.autoExposure(AutoExposure ? 1 : 0);
        if (!autoExposureRet.isSuccess()) {
            return MxResult.CreateFail(autoExposureRet);
        }

        MxResult<MxImage> imageResult = getFinalImage();
        if (!imageResult.isSuccess()) {
            return imageResult;
        }

        long dTime2 = System.currentTimeMillis();
        msg.append("Image Time : ").append(dTime2 - dTime1).append("ms");
        // Area is scored on the converted frame. A negative value is a library error and is
        // returned with that code.
        int areaValue = SM92MImageUtils.imageArea(imageResult.getData().data, imageResult.getData().width, imageResult.getData().height);
        if (areaValue < 0) {
            return MxResult.CreateFail(areaValue, "Algorithm error, please find the algorithm error table");
        }
        // A below-threshold frame still carries the image and the capture's status word, unlike
        // the plain failure results in getImage.
        if (areaValue < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
        }

        MxImage fp = imageResult.getData();
        fp.tag = areaValue;

        dTime1 = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(dTime1 - dTime2).append("ms");

        // NFIQ runs only for levels 1 to 5, and a score passes only when it is at most the level.
        // For example, level 3 accepts 1, 2 and 3 and rejects 4.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", fp.width, fp.height, config.getNfiqLevel());
            int nfiqRet = ISOANSI.zzGetQualityNFIQScore(fp.data, fp.width, fp.height);
            if (nfiqRet < 0) {
                return MxResult.CreateFail(nfiqRet, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqRet, config.getNfiqLevel());
            if (nfiqRet > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
            }
            dTime2 = System.currentTimeMillis();
            msg.append("\nNFIQ Time : ").append(dTime2 - dTime1).append("ms");
            dTime1 = dTime2;
        }

        // Any non-zero latent level runs the residue check here, including values outside 1 to 5.
        // getImage checks only levels 1 to 5.
        if (config.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            if (!LFDResidualApi92.isInited()) {
                int initRet = LFDResidualApi92.init();
                if (initRet != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", initRet);
                    // On init failure the native init code goes into the status-word slot of the
                    // result, with the image attached.
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), initRet, imageResult.getData());

                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", fp.width, fp.height, config.getLatentLevel());
            // The verdict comes back in result[0], while the return value only reports whether the
            // call worked. A non-zero verdict fails with LATENT_EXCEPTION and carries that
            // verdict.
            int LatentRet = LFDResidualApi92.fingerResidualWithLevel(fp.data, fp.width, fp.height, config.getLatentLevel(), result);
            if (LatentRet != 0) {
                LogUtils.d(TAG, "Latent error : %d", LatentRet);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", result[0]);
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(), MxErrorCode.LATENT_EXCEPTION.getMessage(), result[0], imageResult.getData());
            }
            dTime2 = System.currentTimeMillis();
            msg.append("\nLatent Time : ").append(dTime2 - dTime1).append("ms");
            dTime1 = dTime2;
        }

        // Liveness follows the latent pattern: init on demand, the call's status in the return
        // value, and the verdict in result[0], where any non-zero value fails.
        if (config.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            if (!LFDResidualApi92.isInited()) {
                int initRet = LFDResidualApi92.init();
                if (initRet != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", initRet);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), initRet, fp);
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", fp.width, fp.height, config.getLfdLevel());
            int LFDRet = LFDResidualApi92.fingerLiveWithLevel(fp.data, fp.width, fp.height, config.getLfdLevel(), result);
            if (LFDRet != 0) {
                LogUtils.d(TAG, "LFD error : %d", LFDRet);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", result[0]);
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), result[0], imageResult.getData());
            }
            dTime2 = System.currentTimeMillis();
            msg.append("\nLFD Time : ").append(dTime2 - dTime1).append("ms");
        }
        // When either check was requested, those checks ran on a frame taken with auto exposure
        // off. The image returned is then a fresh auto-exposed frame that is scored for area only.
        if (!AutoExposure) {
            LogUtils.d(TAG, "Set auto exposure and re-capture the image");

            autoExposureRet = mFingerProtocol.autoExposure(1);
            if (!autoExposureRet.isSuccess()) {
                return MxResult.CreateFail(autoExposureRet);
            }

            imageResult = getFinalImage();
            if (!imageResult.isSuccess()) {
                return imageResult;
            }

            if (imageResult.getData() == null) {
                throw new AssertionError();
            }
            fp = imageResult.getData();
            // A negative area code here falls below any non-negative threshold and is reported as
            // AREA_REJECTION.
            areaValue = SM92MImageUtils.imageArea(fp.data, fp.width, fp.height);
            if (areaValue < config.getAreaScore()) {
                return MxResult.CreateFail(MxErrorCode.AREA_REJECTION);
            }
            fp.tag = areaValue;
        }
        // Success carries code 0, the timing text as message, and either the checked frame or the
        // re-captured one.
        return MxResult.Create(0, msg.toString(), fp);
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    /**
     * Samples frames until one is accepted, the deadline passes, or an error occurs, then
     * re-captures once with auto exposure on and returns that last frame.
     */
    @SneakyThrows
    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // End time of the final capture, used to compute the image's duration.
        long timeEndTmp;
        // AES status 2 means encrypt. The key string's bytes, in the platform default charset, are
        // sent first, and a rejected key ends the call before the lamp is lit or any frame is
        // taken.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> response = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!response.isSuccess()) {
                return MxResult.CreateFail(response);
            }
        }
        // Encryption stays on for the whole capture and is cleared in the finally block, including
        // on early returns from inside the loop.
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        // A timeout of -1 means no deadline, and any other value is a number of milliseconds from
        // now. With 0 or -2 the deadline is already past, so one frame is taken.
        long timeEnd = config.getTimeout() == -1 ? Long.MAX_VALUE : (config.getTimeout() == 0 ? 0 : (System.currentTimeMillis() + config.getTimeout()));
        // Start of the measured capture time. It is reset whenever a frame shows almost no finger,
        // so the final duration runs from the last near-empty frame.
        long dTime = System.currentTimeMillis();
        try {
            // Lamp 0 is lit for the sampling loop, and the finally block switches it off.
            lamp(0, 1);
            MxImage finger15;
            // Loop frames are taken with auto exposure off. It is switched on only for the final
            // capture after the loop.
            MxResult<Boolean> autoExposureRet = mFingerProtocol.autoExposure(0);
            if (!autoExposureRet.isSuccess()) {
                return MxResult.CreateFail(autoExposureRet);
            }
            // Number counts liveness rejections and pass counts liveness passes after the first
            // rejection. finger15 holds the latest frame that cleared the area check.
            int Number = 0;
            int pass = 0;
            finger15 = null;
            // Set only by the loop condition, so it is true only when the loop ended at the
            // deadline rather than by break or return.
            boolean timedOut = false;
            // Each round takes one frame, shows it to any preview callback, and filters it by
            // area, NFIQ, latent residue and liveness. continue jumps to the deadline test, so a
            // rejected frame only ends the loop once timeEnd is reached.
            do {
                MxResult<MxImage> image = getFinalImage();
                if (!image.isSuccess()) {
                    return image;
                }
                // The preview sees every frame, including ones later rejected.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = image.getData();
                    LogUtils.d(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }

                // A timeout of -2 or an area score of 0 takes the first frame with no checks in
                // the loop. The steps after the loop still apply to it.
                if (config.getTimeout() == -2L || config.getAreaScore() == 0) {
                    finger15 = image.getData();
                    break;
                }

                int are = SM92MImageUtils.imageArea(image.getData().data, image.getData().width, image.getData().height);
                // An area below 10 is treated as an empty sensor and restarts the duration clock.
                if (are < 10) {
                    dTime = System.currentTimeMillis();
                }
                // Low-area frames are skipped. If every frame stays low until the deadline, the
                // result is ACQUISITION_TIMEOUT whether liveness is on or off.
                if (are < config.getAreaScore()) {
                    LogUtils.d(TAG, "finger are : reject");
                    continue;
                }
                finger15 = image.getData();
                // Without liveness, the first frame with enough area ends the loop.
                if (config.getLfdLevel() <= 0) {
                    break;
                }
                // Liveness is tried only on frames with NFIQ at most 3, whatever the config's own
                // NFIQ level. Weaker frames are skipped without counting as a pass or a fail.
                int NfiqForLFDNeed = 3;
                LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d", finger15.width, finger15.height, NfiqForLFDNeed);
                int Nfiq = ISOANSI.zzGetQualityNFIQScore(finger15.data, finger15.width, finger15.height);
                if (Nfiq < 0) {
                    return MxResult.CreateFail(Nfiq, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", Nfiq, NfiqForLFDNeed);
                if (Nfiq > NfiqForLFDNeed) {
                    LogUtils.d(TAG, "nfiq for LFD : reject");
                    continue;
                }

                // With liveness on, the latent check runs inside the loop, and a residue verdict
                // or latent error ends the whole capture instead of trying another frame.
                if (config.getLatentLevel() > 0 && config.getLatentLevel() <= 5) {
                    MxResult<Boolean> latentResult = checkLatent(finger15, config.getLatentLevel());
                    if (!latentResult.isSuccess()) {
                        return MxResult.CreateFail(latentResult);
                    }
                }
                int LfdLevel = config.getLfdLevel();
                LogUtils.d(TAG, "%d - Lfd start LfdLevel : %d", Number + pass, LfdLevel);
                // The native library is initialized on first use and its init time is logged. An
                // init failure and a failed liveness call both return
                // LFD_INITIALIZATION_EXCEPTION.
                if (!LFDResidualApi92.isInited()) {
                    long timezz = System.currentTimeMillis();
                    int initRet = LFDResidualApi92.init();
                    LogUtils.d(TAG, "LFD LFDApi.init() time : %d", System.currentTimeMillis() - timezz);
                    if (initRet != 0) {
                        LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", initRet);
                        return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                    }
                }
                int[] result = new int[1];
                LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", finger15.width, finger15.height, LfdLevel);
                int LFDRet = LFDResidualApi92.fingerLiveWithLevel(finger15.data, finger15.width, finger15.height, LfdLevel, result);
                if (LFDRet != 0) {
                    LogUtils.d(TAG, "LFD error : %d", LFDRet);
                    return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                }
                LogUtils.d(TAG, "LFD result : %d", result[0]);
                if (result[0] != 0) {
                    LogUtils.d(TAG, "LFD : reject");
                    // A rejection is counted and sampling continues. Once any frame has failed,
                    // this loop ends only at the deadline (with none, when passes match the
                    // rejections) or on an error, and the verdict is a vote over all judged frames.
                    Number++;
                    continue;
                }

                // A pass with no earlier rejection ends the loop at once. With timeout -1, reject
                // then pass stops after two judged frames, and reject, reject, pass, pass stops
                // after four. With a real deadline, passes after a rejection keep sampling until
                // timeEnd.
                if (Number == 0) {
                    break;
                } else {
                    pass++;
                    if (config.getTimeout() == -1 && pass >= Number) {
                        break;
                    }
                }
            } while (!(timedOut = System.currentTimeMillis() >= timeEnd));

            // With LFD off, a loop that ran to the deadline is always a timeout, because a good
            // frame breaks out before it.
            if (timedOut) {
                if (config.getLfdLevel() <= 0) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
                LogUtils.d(TAG, "passNumber: %d , failNumber: %d", pass, Number);
                // With liveness on, no judged frame is a timeout, and more rejections than passes
                // is LFD_EXCEPTION. A tie or more passes goes on to the final capture, so two
                // fails and two passes succeed.
                if (Number == 0 && pass == 0) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                } else if (Number > pass) {
                    return MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION);
                }
            }

            // When liveness is off, the config's NFIQ level (1 to 5) and the latent check run once
            // here, on the frame that ended the loop. When liveness is on, this block is skipped.
            if (config.getLfdLevel() <= 0) {
                if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                    LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", finger15.width, finger15.height, config.getNfiqLevel());
                    int nfiqRet = ISOANSI.zzGetQualityNFIQScore(finger15.data, finger15.width, finger15.height);
                    if (nfiqRet < 0) {
                        return MxResult.CreateFail(nfiqRet, "Algorithm error, please find the algorithm error table");
                    }
                    LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqRet, config.getNfiqLevel());
                    if (nfiqRet > config.getNfiqLevel()) {
                        LogUtils.d(TAG, "nfiq : reject");
                        return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                    }
                }

                if (config.getLatentLevel() > 0 && config.getLatentLevel() <= 5) {
                    MxResult<Boolean> latentResult = checkLatent(finger15, config.getLatentLevel());
                    if (!latentResult.isSuccess()) {
                        return MxResult.CreateFail(latentResult);
                    }
                }
            }

            LogUtils.d(TAG, "Set auto exposure and re-capture the image");

            // Every successful path ends with one more frame taken with auto exposure on. That
            // frame, not the one the checks judged, is returned.
            autoExposureRet = mFingerProtocol.autoExposure(1);
            if (!autoExposureRet.isSuccess()) {
                return MxResult.CreateFail(autoExposureRet);
            }

            MxResult<MxImage> image = getFinalImage();
            if (!image.isSuccess()) {
                return image;
            }

            if (image.getData() == null) {
                throw new AssertionError();
            }
            finger15 = image.getData();
            int areaResult = SM92MImageUtils.imageArea(finger15.data, finger15.width, finger15.height);
            // Only area is checked on the final frame, and a negative library code falls below any
            // non-negative threshold.
            if (areaResult < config.getAreaScore()) {
                return MxResult.CreateFail(MxErrorCode.AREA_EXCEPTION);
            }
            finger15.tag = areaResult;

            timeEndTmp = System.currentTimeMillis();
            // Milliseconds from the start, or from the last near-empty frame, to the end of the
            // final capture.
            finger15.time = timeEndTmp - dTime;
            return MxResult.CreateSuccess(finger15);
        } finally {
            // Runs on every exit, including exceptions, so the lamp goes off and encryption is
            // cleared.
            lamp(0, 0);
            mFingerProtocol.setAESStatus(false);
        }
    }

    /**
     * Runs the residue check on one image, initializing the native library on demand. An init or
     * call failure gives LATENT_INITIALIZATION_EXCEPTION, and a non-zero verdict gives
     * LATENT_EXCEPTION; unlike getVideoImage, these failures carry no image.
     */
    private MxResult<Boolean> checkLatent(MxImage image, int latentLevel) {
        LogUtils.d(TAG, "Latent start LatentLevel : %d", latentLevel);
        if (!LFDResidualApi92.isInited()) {
            int initRet = LFDResidualApi92.init();
            if (initRet != 0) {
                LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", initRet);
                return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
            }
        }
        int[] result = new int[1];
        LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", image.width, image.height, latentLevel);
        int Ret = LFDResidualApi92.fingerResidualWithLevel(image.data, image.width, image.height, latentLevel, result);
        if (Ret != 0) {
            LogUtils.d(TAG, "Latent error : %d", Ret);
            return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
        }
        LogUtils.d(TAG, "Latent result : %d", result[0]);
        if (result[0] != 0) {
            return MxResult.CreateFail(MxErrorCode.LATENT_EXCEPTION);
        }
        return MxResult.CreateSuccess(true);
    }

    @Override
    public MxResult<Boolean> enroll(int frontTPLID, int backTPLID, boolean checkDuplicates) {
        return enroll(frontTPLID, backTPLID, checkDuplicates, DEFAULT_CONFIG);
    }

    /**
     * Enrollment runs with encryption only for AES status 2, and encryption is switched off again
     * once fingerEnroll returns, whatever its outcome.
     */
    @Override
    public MxResult<Boolean> enroll(int frontTPLID, int backTPLID, boolean checkDuplicates, CaptureConfig config) {
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> response = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!response.isSuccess()) {
                return MxResult.CreateFail(response);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> result = mFingerProtocol.fingerEnroll(frontTPLID, backTPLID, checkDuplicates);
        mFingerProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<Boolean> verify(int frontTPLID, int backTPLID) {
        // Enrolls the current finger with template IDs 0 and 1 and no duplicate check. It then
        // matches the caller's pair, as flag A and buffer A, against flag 0 and buffer 1; an
        // enrollment failure is returned without matching.
        MxResult<Boolean> response = mFingerProtocol.fingerEnroll(0, 1, false);
        if (response.isSuccess()) {
            response = mFingerProtocol.match(frontTPLID, backTPLID, 0, 1);
        }
        return response;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // Uses the same live enrollment as verify, then searches from buffer 1 over the given page
        // range. An enrollment failure is rebuilt with its status word, code and message.
        MxResult<Boolean> fingerEnrollRet = mFingerProtocol.fingerEnroll(0, 1, false);
        if (fingerEnrollRet.isSuccess()) {
            return mFingerProtocol.fingerSearch(1, startPage, pageNum);
        }
        return MxResult.CreateFail(fingerEnrollRet.getSw1(), fingerEnrollRet.getCode(), fingerEnrollRet.getMsg());
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerProtocol.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        // The cached type is refreshed only on success, so a failed query keeps the value that
        // uploadFeature and downloadFeature compare against.
        MxResult<Integer> ret = mFingerProtocol.getFeatureType();
        if (ret.isSuccess()) {
            mFeatureType = ret.getData();
        }
        return ret;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        MxResult<Boolean> ret = mFingerProtocol.setFeatureType(featureType);
        if (ret.isSuccess()) {
            // The cache changes only after the module accepts the new type.
            mFeatureType = featureType;
        }
        return ret;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int frontTPLID, int backTPLID, boolean isBestFrame) {
        return mFingerProtocol.fingerEnroll(frontTPLID, backTPLID, isBestFrame);
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mFingerProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pagesNum) {
        return mFingerProtocol.fingerSearch(bufferId, startPage, pagesNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int startNum, int delNum) {
        return mFingerProtocol.fingerDelete(startNum, delNum);

    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return uploadFeature(flag, bufferId, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        // A requested type other than the cached one fails before any device exchange. For
        // example, with 0 cached, asking for type 1 returns MOD_TEMPLATE_FORMAT_ERROR.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> response = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!response.isSuccess()) {
                return MxResult.CreateFail(response);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<byte[]> result = mFingerProtocol.uploadFeature(flag, bufferId, featureType);
        mFingerProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return downloadFeature(flag, bufferId, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        // Same type guard and AES bracketing as uploadFeature. featureType is only compared here
        // and is not sent to the protocol.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> response = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!response.isSuccess()) {
                return MxResult.CreateFail(response);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> result = mFingerProtocol.downloadFeature(flag, bufferId, feature);
        mFingerProtocol.setAESStatus(false);
        return result;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImageAutomatically(int second) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] digitalID) {
        return -1;
    }

    @Deprecated
    private String removeSurplus(String s) {
        return null;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] DataToSign, int DataToSignLen,
                                                               byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        return -1;
    }

    @Deprecated
    private int zzDigest(byte[] out, int oLength, byte[] src, int sLength, int algorithm) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        return null;
    }

    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent,
                                       int[] iDigestLen) {
        return -1;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int updateLength, byte[] firmWare) {
        // Both arguments are ignored; only the switch into upgrade mode is sent.
        return mFingerProtocol.enterUpgrade();
    }

    @Override
    public int upgradeOpen(String s) {
        return 0;
    }

    /**
     * Sends everything after the first 8 bytes to the module in numbered 48-byte packets,
     * reporting progress after each one, then waits half a second and reboots the module. A failed
     * packet stops the transfer and returns that packet's result without a reboot.
     */
    @Override
    public MxResult<Boolean> upgrade(byte[] updateData, DownloadProgressCallback callback) {
        // The boot version is only logged; a failed query does not stop the upgrade.
        MxResult<String> bootVerRet = mFingerProtocol.getBootVersion();
        if (bootVerRet.isSuccess()) {
            LogUtils.d(TAG, "boot version : " + bootVerRet.getData());
        }
        // Skip the 8-byte header and send the rest in 48-byte packets, padding the last one with 0xFF
        byte[] firmWareTrue = new byte[updateData.length - 8];
        System.arraycopy(updateData, 8, firmWareTrue, 0, firmWareTrue.length);
        // For example, 100 bytes after the header give lastLength 4 and number 3, sending 48, 48
        // and 4 bytes with the last packet padded to 48 with 0xFF. 96 bytes give exactly two full
        // packets and no padding.
        int lastLength = firmWareTrue.length % 48;
        int number;
        if (lastLength == 0) {
            number = firmWareTrue.length / 48;
        } else {
            number = firmWareTrue.length / 48 + 1;
        }
        for (int i = 0; i < number; i++) {
            // Each packet gets a fresh buffer, so only the short last one needs the 0xFF fill;
            // full packets are overwritten completely.
            byte[] firmwaredata = new byte[48];
            int length = 48;
            if (lastLength != 0) {
                if (i == number - 1) {
                    length = lastLength;
                    Arrays.fill(firmwaredata, (byte) 0xFF);
                }
            }
            System.arraycopy(firmWareTrue, i * 48, firmwaredata, 0, length);
            // Packet numbers sent to the module start at 1.
            MxResult<Boolean> result = mFingerProtocol.upgrade(i + 1, firmwaredata);
            if (!result.isSuccess()) {
                return result;
            }
            // Progress passes the zero-based index, so the last call reports number - 1 out of
            // number. The callback must be non-null.
            callback.onDownloadProgress(i, number);
        }

        try {
            // An interrupt during the pause is rethrown as RuntimeException, and the reboot is
            // then skipped.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // The reboot result is not checked; success is returned once every packet was accepted.
        mFingerProtocol.reboot();
        return MxResult.CreateSuccess();
    }
}
