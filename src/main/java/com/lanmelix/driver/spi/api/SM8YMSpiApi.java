/*
 * Wraps an SPI fingerprint device behind the FingerApi interface, mostly by forwarding each call
 * to the MxSpiProtocol object and sometimes adding host-side checks. openDevice reads the feature
 * type and image size from the device and generates an RSA key pair at index 3. The cached feature
 * type in mFeatureType later gates template upload and download. Capture methods fetch frames from
 * the protocol and score them with the native finger-area and NFIQ routines against limits in a
 * CaptureConfig. The identity methods build dot-joined header.payload.signature strings: JSON is
 * base64url-encoded, hashed on the device, given the DigestInfo prefix and signed on the device.
 * Any config with AES status 2 loads its key and turns protocol encryption on only around the
 * device calls that follow, then turns it off again.
 */
package com.lanmelix.driver.spi.api;

import static com.lanmelix.common.MxErrorCode.ACQUISITION_TIMEOUT;
import static com.lanmelix.common.MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR;
import static com.lanmelix.common.MxErrorCode.PARAMETER_ERROR;
import static com.lanmelix.common.MxResult.Create;
import static com.lanmelix.common.MxResult.CreateFail;
import static com.lanmelix.common.MxResult.CreateSuccess;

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
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.driver.spi.protocol.MxSpiProtocolImpl;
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
 * Besides FingerApi, this class is the handshake client handed to AlgHandshake.AlgHandshakeInit,
 * so the native handshake code calls back into AlgHandshake(byte[], int, byte[], int) to move its
 * bytes through the device.
 */
public class SM8YMSpiApi implements FingerApi, MxAlgHandshakeClient {


    private static final String TAG = SM8YMSpiApi.class.getName();

    /**
     * 5*1024 = 5120 bytes. This is the size of every scratch buffer used for base64 output,
     * signatures and the digital ID, and it is the capacity passed to B64UrlEncode.
     */
    private static final int CIPER_CAPCITY = 5*1024;
    /**
     * One shared CaptureConfig instance serves every overload that takes no config, so changes
     * made to it affect all of those calls.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    /**
     * Inputs longer than 2048 bytes are hashed in two stages by the digest helpers. 2048 >> 3 =
     * 256 gives the size of the digest and pre-sign buffers.
     */
    public static final int MAX_DATA_LEN = 2048;

    /**
     * Holds the template format last read from or accepted by the device. It stays 0 until
     * openDevice, getFeatureType or setFeatureType succeeds, and uploadFeature/downloadFeature
     * reject any other requested type.
     */
    private int mFeatureType = 0x00;

    private final MxSpiDriver mFingerDriver;
    private final MxSpiProtocol mFingerProtocol;
    /**
     * In this class this object is used only for its base64 encode and decode helpers.
     */
    private final ImageProcess mMXImageProcess;
    /**
     * These two markers locate the errorCode key and the errorInfo value in the raw capture JSON
     * so that mxCaptureCompressEncryptAndSign can patch the text before parsing it.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    /**
     * The constructor only stores its collaborators. No device I/O happens until openDevice.
     */
    public SM8YMSpiApi(MxSpiDriver fingerDriver, MxSpiProtocol fingerProtocol) {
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

    @Override
    public int openDevice() {
        // The feature type is read first and cached. If the read fails, the device code is
        // returned and nothing else is queried.
        MxResult<Integer> resultFeatureType = mFingerProtocol.getFeatureType();
        if (resultFeatureType.isSuccess()) {
            mFeatureType = resultFeatureType.getData();
        } else {
            return resultFeatureType.getCode();
        }

        // The image width and height are pushed into the protocol through a cast to
        // MxSpiProtocolImpl, so the protocol given to the constructor must be that class or this
        // line throws ClassCastException.
        MxResult<int[]> resultWH = mFingerProtocol.getImageWidthHeight();
        if (resultWH.isSuccess()) {
            ((MxSpiProtocolImpl) mFingerProtocol).setImageWidth(resultWH.getData()[0]);
            ((MxSpiProtocolImpl) mFingerProtocol).setImageHeight(resultWH.getData()[1]);
        } else {
            return resultWH.getCode();
        }
        // Generates the RSA key pair at key index 3 on the device. A failure returns its code, but
        // the feature type and image size set above stay in place.
        MxResult<Boolean> resultGenRSAKeyAir = this.genRSAKeyAir(3);
        if(!resultGenRSAKeyAir.isSuccess()){
            return resultGenRSAKeyAir.getCode();
        }
        return 0;
    }

    /**
     * Delegates to the driver with argument 0; the driver's return code is passed through.
     */
    @Override
    public int closeDevice() {
        return mFingerDriver.close(0);
    }


    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mFingerProtocol.setDeviceBaudRate(baudRate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {

        int result = AlgHandshake.AlgHandshakeFree();
        // Only the library's success code maps to CreateSuccess. Any other code is returned with
        // an empty message.
        if (result== AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return CreateSuccess();
        }
        return CreateFail(result, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // Native authorisation returns 0 on success. Any other value is handed back as the failure
        // code.
        int authinfo = LFDResidualApi.authAlg(context);
        if (authinfo == 0) {
            return CreateSuccess();
        }
        return CreateFail(authinfo, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int result = LFDResidualApi.free();
        if (result == 0) {
            return CreateSuccess();
        }

        return CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Passing this registers the instance as the client, so later native handshake steps
        // arrive at AlgHandshake below.
        int result = AlgHandshake.AlgHandshakeInit(this);
        if (result== AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return CreateSuccess();
        }
        return CreateFail(result, "");
    }

    @Override
    public int AlgHandshake(byte[] data, int dataLength, byte[] mxByteData, int mxByteLength) {
        // The request bytes and the expected response length go to the device. On success the
        // response is copied to the start of mxByteData and its length is returned; otherwise the
        // protocol error code is returned. mxByteData must be at least as long as the response, or
        // arraycopy throws.
        MxResult<byte[]> resultBytes = mFingerProtocol.algHandshake(data, dataLength, mxByteLength);
        Log.d(TAG, "AlgHandshake: response:" + resultBytes);
        if (resultBytes.isSuccess()) {
            System.arraycopy(resultBytes.getData(), 0, mxByteData, 0, resultBytes.getData().length);
            return resultBytes.getData().length;
        }
        return resultBytes.getCode();
    }

    /**
     * These handshake variants do not contact the device and report 0.
     */
    @Override
    public int AlgHandshakeForTMF20(byte[] mxByteData) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] mxByteData1, byte[] mxByteData2) {

        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] mxByteData1, byte[] mxByteData2) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] mxByteData1, byte[] mxByteData2) {
        return 0;
    }

    @Override
    public String getSDKVersion() {

        // The SDK version is a fixed string, not read from the device.
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initialises the native residual library on first use. If init returns non-zero, null is
        // returned instead of a version.
        if (LFDResidualApi.isInited() == false){
            int ret = LFDResidualApi.init();
            if(ret != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // Uses the same lazy initialisation as getLFDAlgVersion; both share the library's init
        // state.
        if (LFDResidualApi.isInited() == false){
            int ret = LFDResidualApi.init();
            if(ret != 0) {
                return null;
            }
        }
        return LFDResidualApi.getRFDAlgVersion();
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
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Fetches a single frame and stores its finger area in the image tag. A negative area is a
        // native error code and replaces the image with a failure.
        MxResult<MxImage> resultMxImage = mFingerProtocol.getFinalImage();
        if (resultMxImage.isSuccess()) {
            int imageArea = ISOANSI.zzCalcFingerArea(resultMxImage.getData().data, resultMxImage.getData().width, resultMxImage.getData().height);
            if(imageArea< 0) {
                return CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
            }
            resultMxImage.getData().tag = imageArea;
        }

        return resultMxImage;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {

        // Collects per-step timings that become the result message, e.g. "Image Time : 40ms\nArea
        // Time : 3ms".
        StringBuilder log = new StringBuilder();
        long now = System.currentTimeMillis();
        MxResult<MxImage> resultMxImage = mFingerProtocol.getFinalImage();
        if (!resultMxImage.isSuccess()) {
            return resultMxImage;
        }
        long getImageTime = System.currentTimeMillis();
        log.append("Image Time : ").append((getImageTime - now)).append("ms");
        int imageArea = ISOANSI.zzCalcFingerArea(resultMxImage.getData().data, resultMxImage.getData().width, resultMxImage.getData().height);
        if(imageArea<0) {
            return CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }
        // An area below the config threshold still returns the image and sw1, but with the
        // AREA_EXCEPTION code, so a caller can show the rejected frame.
        if (imageArea < config.getAreaScore()) {
            return Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(),
                    resultMxImage.getSw1(), resultMxImage.getData());
        }
        resultMxImage.getData().tag = imageArea;


        long areaTime = System.currentTimeMillis();
        log.append("\nArea Time : ").append((areaTime - getImageTime)).append("ms");
        MxImage image = resultMxImage.getData();
        // NFIQ is checked only for levels 1 to 5. A score above the level fails, so lower scores
        // pass: with level 3, a score of 2 passes and a score of 4 gives NFIQ_EXCEPTION with the
        // image attached.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", image.width, image.height, config.getNfiqLevel());
            int nfiqScore = ISOANSI.zzGetQualityNFIQScore(image.data, image.width, image.height);
            if(nfiqScore<0)
                return CreateFail(nfiqScore, "Algorithm error, please find the algorithm error table");
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqScore, config.getNfiqLevel());
            if (nfiqScore > config.getNfiqLevel()) {
                return Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        resultMxImage.getSw1(), resultMxImage.getData());
            }

            long nfiqTime = System.currentTimeMillis();
            // Three inserts at index 0 in reverse order put "NFIQ : <score>\n" at the front of the
            // log, before the timing lines.
            log.insert(0, "\n");
            log.insert(0, nfiqScore);
            log.insert(0, "NFIQ : ");

            log.append("\nNFIQ Time : ").append((nfiqTime - areaTime)).append("ms");
        }

        // The timing log becomes the success message of the result.
        return CreateSuccess(resultMxImage, log.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {

        // With AES status 2, the config key string's bytes (default charset) are loaded into the
        // device before capture. If loading fails, the capture is aborted.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> resultBoolean = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!resultBoolean.isSuccess()) {
                return MxResult.CreateFail(resultBoolean);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        long timeout;
        // A timeout of -1 means no deadline. A timeout of 0 gives deadline 0, so the loop body
        // runs exactly once. Any other value is an absolute deadline, e.g. 5000 gives now + 5000
        // ms.
        if (config.getTimeout() == -1) {
            timeout = Long.MAX_VALUE;
        } else if (config.getTimeout() == 0){
            timeout = 0;
        } else {
            timeout = System.currentTimeMillis() + config.getTimeout();
        }

        // Start of the capture timer reported in image.time. The no-finger branch below resets it.
        long now = System.currentTimeMillis();
        try {

            do {
                MxResult<MxImage> resultMXImage = mFingerProtocol.getFinalImage();
                // Encryption is switched off right after each fetch, so only the first frame of
                // the loop is read with AES on.
                mFingerProtocol.setAESStatus(false);
                if (!resultMXImage.isSuccess()) {
                    return MxResult.CreateFail(resultMXImage);
                }

                if (resultMXImage.getData() == null) {
                    // This throws even when JVM assertions are disabled, because it is an explicit
                    // throw.
                    throw new AssertionError();
                }
                // The preview callback sees every frame, including frames that later fail the area
                // test.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = resultMXImage.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }
                int area = ISOANSI.zzCalcFingerArea(resultMXImage.getData().data,resultMXImage.getData().width, resultMXImage.getData().height);
                if(area< 0)
                    return CreateFail(area, "Algorithm error, please find the algorithm error table");
                LogUtils.v(TAG, "imageArea: %d", area);
                // restart the capture timer while no finger is on the sensor
                if (area < 10) {
                    now = System.currentTimeMillis();
                }

                // Frames below the area threshold fall through to the deadline check and another
                // fetch. The first frame that reaches the threshold ends the loop.
                if (area >= config.getAreaScore()) {
                    MxImage image = resultMXImage.getData();
                    if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", image.width, image.height, config.getNfiqLevel());
                        int nfiqScore = ISOANSI.zzGetQualityNFIQScore(image.data, image.width, image.height);
                        if(nfiqScore<0)
                            return CreateFail(nfiqScore, "Algorithm error, please find the algorithm error table");
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiqScore, config.getNfiqLevel());
                        // A failed NFIQ check returns immediately instead of trying another frame.
                        if (nfiqScore > config.getNfiqLevel()) {
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }

                    image.tag = area;
                    // Milliseconds since the last frame with area under 10, or since the start if
                    // none had that, e.g. roughly the time the finger rested on the sensor.
                    image.time = (System.currentTimeMillis() - now);
                    return MxResult.CreateSuccess(image);
                }

            } while (System.currentTimeMillis() <= timeout);
            return MxResult.CreateFail(ACQUISITION_TIMEOUT);
        } finally {
            // Runs on every return path and on exceptions, so AES never stays enabled after this
            // method.
            mFingerProtocol.setAESStatus(false);
        }

    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        // Same AES handling as getImage: the key is loaded for status 2, and encryption is on only
        // for the single enroll call.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> resultSetAESKey = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!resultSetAESKey.isSuccess()) {
                return CreateFail(resultSetAESKey);
            }
        }

        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> resultEnroll = mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        mFingerProtocol.setAESStatus(false);
        return resultEnroll;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {

        // Captures a new template into buffer 1 with flag 0 and no duplicate check, then matches
        // buffer 1 against the caller's flag and buffer. An enroll failure is returned as the
        // result unchanged.
        MxResult<Boolean> resultFingerEnrollTemp = mFingerProtocol.fingerEnroll(0, 1, false);
        MxResult<Boolean> resultMatch = resultFingerEnrollTemp;
        if (resultFingerEnrollTemp.isSuccess()) {
            resultMatch = mFingerProtocol.match(flag, bufferId, 0, 1);
        }

        return resultMatch;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageCount) {
        // Enrolls the live finger into buffer 1, then searches the library from startPage for
        // pageCount pages. On failure the enroll's sw1, code and message are copied into an
        // Integer-typed result.
        MxResult<Boolean> resultFingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);
        if (resultFingerEnroll.isSuccess()) {
            return mFingerProtocol.fingerSearch(1, startPage, pageCount);
        }

        return CreateFail(resultFingerEnroll.getSw1(), resultFingerEnroll.getCode(), resultFingerEnroll.getMsg());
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
        // Refreshes the cached feature type only on success. A failed read leaves the old cache
        // value.
        MxResult<Integer> resultFeatureType = mFingerProtocol.getFeatureType();
        if (resultFeatureType.isSuccess()) {
            mFeatureType = resultFeatureType.getData();
        }

        return resultFeatureType;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int nFeatureType) {

        // The cache changes only after the device accepts the new type, so it never records a type
        // the device rejected.
        MxResult<Boolean> resultSetFeature = mFingerProtocol.setFeatureType(nFeatureType);
        if (resultSetFeature.isSuccess()) {
            mFeatureType = nFeatureType;
        }

        return resultSetFeature;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> match(int nBufferFlag1, int nBuffer1, int nBufferFlag2, int nBuffer2) {

        return mFingerProtocol.match(nBufferFlag1, nBuffer1, nBufferFlag2, nBuffer2);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageCount) {

        return mFingerProtocol.fingerSearch(bufferId, startPage, pageCount);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {

        return mFingerProtocol.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int nFeatureType) {
        return uploadFeature(flag, bufferId, nFeatureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int nFeatureType, CaptureConfig config) {
        // Rejects a type other than the cached one with MOD_TEMPLATE_FORMAT_ERROR before any
        // device I/O or AES change. For example, before any type is read the cache is 0, so only
        // type 0 gets through.
        if (mFeatureType != nFeatureType) {
            return Create(MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> resultBoolean = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!resultBoolean.isSuccess()) {
                return CreateFail(resultBoolean);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<byte[]> resultMxByte = mFingerProtocol.uploadFeature(flag, bufferId);
        mFingerProtocol.setAESStatus(false);

        return resultMxByte;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int nFeatureType, byte[] pData) {
        return downloadFeature(flag, bufferId, nFeatureType, pData, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int nFeatureType, byte[] pData, CaptureConfig config) {

        // Applies the same format gate and scoped AES handling as uploadFeature.
        if (mFeatureType != nFeatureType) {
            return Create(MOD_TEMPLATE_FORMAT_ERROR);
        }

        if (config.getAESStatus() == 2) {
            MxResult<Boolean> resultBoolean = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!resultBoolean.isSuccess()) {
                return CreateFail(resultBoolean);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == 2);
        MxResult<Boolean> resultDownloadFeature = mFingerProtocol.downloadFeature(flag, bufferId, pData);
        mFingerProtocol.setAESStatus(false);
        return resultDownloadFeature;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mFingerProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int fid, int fileSize, byte[] pFileData) {
        // Only file ids 0 to 8 are accepted. The data is written through the certificate import
        // command.
        if (fid < 0 || fid > 8) {
            return CreateFail(PARAMETER_ERROR);
        }
        return mFingerProtocol.importCertificate(fid, fileSize,pFileData);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int fid) {
        // Deletion reuses the import command with size 0 and no data.
        if (fid < 0 || fid > 8) {
            return CreateFail(PARAMETER_ERROR);
        }
        return mFingerProtocol.importCertificate(fid,0,null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int fid) {

        // No range check is done here, so readFTM can read id 9, which the write and delete
        // methods refuse.
        return mFingerProtocol.exportCertificate(fid);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int nMode, int nSize, byte[] pData) {
        return mFingerProtocol.digest(nMode, nSize, pData);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyIndex) {
        return mFingerProtocol.genRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyIndex) {
        // Alias that runs the same device key generation as genRSAKeyAir.
        return genRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyIndex) {
        return mFingerProtocol.outRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyIndex) {
        // Alias that exports through outRSAKeyAir.
        return outRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyIndex) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int nMode, int nSize, byte[] pData) {
        return mFingerProtocol.signData(nMode, nSize, pData);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {

        // The UUID and serial reads must both succeed before any signing starts; either failure is
        // returned as is.
        MxResult<String> resultDevUUID = mFingerProtocol.getDevUUID();
        if (!resultDevUUID.isSuccess()) {
            return MxResult.CreateFail(resultDevUUID);
        }

        MxResult<String> resultSerialNumber = mFingerProtocol.getDeviceSerialNumber();
        if (!resultSerialNumber.isSuccess()) {
            return MxResult.CreateFail(resultSerialNumber);
        }

        // This zero-filled 5120-byte buffer receives the digital ID. The NUL padding after the
        // text is cut off by removeSurplus when it is formatted below.
        byte[] strDigitalID = new byte[CIPER_CAPCITY];
        int lRV;
        lRV = mxGetDigitalID(digitalIDParams, strDigitalID);

        if (lRV != 0) {
            return MxResult.CreateFail(lRV,"get digital id fail");
        }

        // Prepare DeviceInfo payload
        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],\"digitalId\": \"%s\",\"serialNo\": " +
                        "\"%s\",\"deviceCode\": \"%s\",\"deviceId\": \"%s\",\"env\": \"%s\",\"purpose\": " +
                        "\"%s\",\"serviceVersion\": \"%s\",\"deviceStatus\": " +
                        "\"%s\",\"firmware\": \"%s\",\"certification\": \"%s\",\"deviceSubId\": " +
                        "[\"%s\"],\"callbackId\": \"%s\"}",
                deviceInfoParams.getSpecVersion(),
                removeSurplus(new String(strDigitalID)),
                removeSurplus(resultSerialNumber.getData()),
                removeSurplus(resultSerialNumber.getData()),
                removeSurplus(resultSerialNumber.getData()),
                deviceInfoParams.getEnvironment(),
                deviceInfoParams.getPurpose(),
                deviceInfoParams.getMdsVersion(),
                deviceInfoParams.getServiceStatus(),
                deviceInfoParams.getFwVersion(),
                deviceInfoParams.getCertificationLevel(),
                deviceInfoParams.getDeviceSubId(),
                deviceInfoParams.getRequestType());


        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];

        // Base64url-encodes the UTF-8 JSON. The encoder returns the encoded length, and zero or
        // negative is treated as failure.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV,"base 64 url encode fail");
        }

        // Generate digital signature SHA256withRSA
        String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(),
                new String(enCodedPayLoad));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Signs "header.payload" with algorithm type 1, whereas mxGetDigitalID signs with type 0.
        // On success OutputSigneddatalen[0] holds the signature length.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x01,
                removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),removeSurplus(strInSignString).length(),
                signData,OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV,"digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];

        // Only the first OutputSigneddatalen[0] bytes of the signature buffer are encoded.
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV,"base 64 url encode fail");
        }

        // Maps '+' to '-' and '/' to '_' so the signature uses the URL-safe alphabet, whatever the
        // encoder emitted.
        String strEnCodedSignature = new String(enCodedSignature).replace("+","-").replace("/","_");

        // Each of the three parts is cut at its first NUL, because the encoders wrote into
        // zero-padded fixed buffers.
        String finalDeviceInfoData = String.format("%s.%s.%s",removeSurplus(deviceInfoParams.getDeviceInfoHeader()),
                removeSurplus(new String(enCodedPayLoad)),removeSurplus(strEnCodedSignature));

        byte[] deviceInfoData = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoData);
    }

    /**
     * Returns 0 and writes the dotted digital ID into mxDigitalid. Failures return the protocol or
     * signer code, -1 if the payload encoding fails, or -2 if the signature encoding fails.
     */
    public int mxGetDigitalID(MXDigitalid digitalIDParams,byte[] mxDigitalid) {
        MxResult<String> resultDigitalID = mFingerProtocol.getDeviceSerialNumber();
        if (!resultDigitalID.isSuccess()) {
            return resultDigitalID.getCode();
        }

        MxResult<String[]> resultManufacturer = mFingerProtocol.getManufacturerInfo();
        if (!resultManufacturer.isSuccess()) {
            return resultManufacturer.getCode();
        }
        // In the manufacturer info, index 0 is used as make and index 1 as model, here and in the
        // payload below.
        LogUtils.d(TAG, "model: [%s]  make: [%s]",
                resultManufacturer.getData()[1],
                resultManufacturer.getData()[0]);
        String payLoad = "{\"dateTime\": \"" + digitalIDParams.getTimeStamp()+ "\","
                +"\"deviceSubType\": \"" + digitalIDParams.getDeviceSubType() + "\","
                +"\"model\": \"" + resultManufacturer.getData()[1] + "\","
                +"\"type\": \"" + digitalIDParams.getType() + "\","
                +"\"make\": \"" + resultManufacturer.getData()[0] + "\","
                +"\"serialNo\": \"" + resultDigitalID.getData()+ "\","
                +"\"deviceProvider\": \"" + digitalIDParams.getDeviceProvider() + "\","
                +"\"deviceProviderId\": \"" + digitalIDParams.getDeviceProviderID() + "\"}";

        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length,
                enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }
        String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Algorithm type 0 is used for the digital ID signature, and the input is the NUL-trimmed
        // "header.payload" string.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x00,
                removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),removeSurplus(inSignString).length(),
                signData,OutputSigneddatalen);
        if (lRV != 0) {
            return lRV;
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -2;
        }

        String strEnCodedSignapture = new String(enCodedSignature).replace("+","-").replace("/","_");

        // Prepare final digital ID
        String strDigitalId = String.format("%s.%s.%s",removeSurplus(digitalIDParams.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),removeSurplus(strEnCodedSignapture));
        byte[] digitalIDData = strDigitalId.getBytes(StandardCharsets.UTF_8);

        // The caller's buffer must fit the whole ID. mxGetDeviceInfo passes 5120 bytes.
        System.arraycopy(digitalIDData, 0, mxDigitalid, 0, digitalIDData.length);

        return 0;
    }

    private String removeSurplus(String obj) {
        // keep only the text before the first NUL character
        Pattern pattern = Pattern.compile("([^\0]*)");
        Matcher matcher= pattern.matcher(obj);
        if(matcher.find(0)) {
            // Group 1 is the run of characters before the first NUL, e.g. "abc\0\0" gives "abc".
            // The match is then round-tripped through UTF-8 bytes into a new String.
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }

    /**
     * Hashes the input, prepends the 19-byte DigestInfo prefix and has the device sign the result.
     * The signature is copied into OutputSignedddata and its length into OutputSigneddatalen[0]; 0
     * means success, otherwise a device or hash code is returned.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        int i;
        // 2048 >> 3 = 256 bytes; digests longer than this are clipped when copied.
        byte[] szDigest = new byte[SM8YMSpiApi.MAX_DATA_LEN >> 3];

        int[] iDigestLen = new int[1];
        // For inputs over 2048 bytes, the device digests the first 2048 bytes. HashUtils.digest
        // then receives that partial digest together with the whole input and type 0x29, and
        // writes the final digest back into szDigest and iDigestLen.
        if (inputDataLen > SM8YMSpiApi.MAX_DATA_LEN) {
            MxResult<byte[]> resultDigest = mFingerProtocol.digest(bAlgType, SM8YMSpiApi.MAX_DATA_LEN, inputData);
            if (!resultDigest.isSuccess()) {
                return resultDigest.getCode();
            }
            iDigestLen[0] = Math.min(resultDigest.getData().length, (SM8YMSpiApi.MAX_DATA_LEN >> 3));
            for (i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = resultDigest.getData()[i];
            }
            int  nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 0x29);
            if (nRet != 0) return nRet;
        } else {
            MxResult<byte[]> resultDigest = mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!resultDigest.isSuccess()) {
                return resultDigest.getCode();
            }
            iDigestLen[0] = Math.min(resultDigest.getData().length, (SM8YMSpiApi.MAX_DATA_LEN >> 3));
            for (i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = resultDigest.getData()[i];
            }
        }

        // DER DigestInfo prefix for SHA-256
        byte[] OIDSHA_256 = new byte[]{(byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d,
                (byte) 0x06, (byte) 0x09,
                (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01,
                (byte) 0x65, (byte) 0x03, (byte) 0x04,
                (byte) 0x02, (byte) 0x01, (byte) 0x05,
                (byte) 0x00, (byte) 0x04, (byte) 0x20};

        byte[] PreSignData = new byte[SM8YMSpiApi.MAX_DATA_LEN >> 3];
        // The signed block is the prefix followed by the digest, e.g. a 32-byte digest gives 19 +
        // 32 = 51 bytes.
        int iPreSignDatalen = iDigestLen[0] + 19;
        for (i = 0; i < 19; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }
        for (i = 0; i < iDigestLen[0]; i++) {
            PreSignData[i + 19] = szDigest[i];
        }

        // The same algorithm type used for the digest selects the signing operation. The output
        // array must fit the whole signature.
        MxResult<byte[]> resultSig = mFingerProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (resultSig.isSuccess()) {
            OutputSigneddatalen[0] = resultSig.getData().length;
            for (i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = resultSig.getData()[i];
            }
            return 0;
        } else {
            return resultSig.getCode();
        }
    }

    /**
     * Thin wrapper so both digest helpers share the HashUtils call; its return code is passed
     * straight through.
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {

        // Runs the device capture, then normalises the JSON text the device returned before
        // handing it to the caller.
        MxResult<byte[]> resultByte = captureCompressEncryptAndSign(context, captureRequest, captureDetails, digitalIDParams);
        try {
            if(resultByte.isSuccess()){
                String strCaptureResult =  new String(resultByte.getData()).trim();
                // drop a duplicated "errorCode" key and add a missing comma before "errorInfo"
                if(strCaptureResult.split(Split_ErrorCode).length == 3){
                   // When split gives three pieces the marker occurs twice. The first occurrence
                   // is kept and the later one is removed from the rest of the text.
                   int index = strCaptureResult.indexOf(Split_ErrorCode);
                    strCaptureResult = strCaptureResult.substring(0,index+ Split_ErrorCode.length())
                            + strCaptureResult.substring(index+ Split_ErrorCode.length()).replace(Split_ErrorCode,"");
                }
                // A comma is inserted only when the errorInfo marker is present with no comma
                // already before it.
                if(strCaptureResult.contains(Replace_ErrorInfo) && !strCaptureResult.contains(","+Replace_ErrorInfo)){
                    strCaptureResult = strCaptureResult.replace(Replace_ErrorInfo,","+Replace_ErrorInfo);
                }

                // Parsing assumes a biometrics array whose first element has an error object with
                // errorCode and errorInfo. Any missing piece throws and reaches the catch below.
                JSONObject jsonCapture = new JSONObject(strCaptureResult);
                JSONArray jsonArrayBiometrics = jsonCapture.getJSONArray("biometrics");
                JSONObject jsonObjectBiometrics = jsonArrayBiometrics.getJSONObject(0);
                JSONObject jsonObjectError = jsonObjectBiometrics.getJSONObject("error");
                String strErrorCode = jsonObjectError.getString("errorCode");
                String strErrorInfo = jsonObjectError.getString("errorInfo");
                boolean isChanged  =false;
                // Spaces are stripped from the error code, e.g. "1 00" becomes "100".
                if(strErrorCode.contains(" ")){
                    jsonObjectError.remove(strErrorInfo);
                    jsonObjectError.put("errorCode",strErrorCode.replace(" ",""));
                    isChanged = true;
                }
                // Any error code that contains "502" has its errorInfo set to "Capture Failed".
                if(strErrorCode.contains("502")) {
                    jsonObjectError.remove(strErrorInfo);
                    strErrorInfo = "Capture Failed";
                    jsonObjectError.put("errorInfo",strErrorInfo);
                    isChanged = true;
                }
                // The JSON is re-serialised only when a field changed, so unchanged device output
                // is returned as patched text rather than reformatted.
                if(isChanged){
                    strCaptureResult = jsonCapture.toString();
                }
                byte[] captureResult = strCaptureResult.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(captureResult);
            }else {
                return MxResult.CreateFail(resultByte);
            }
        }catch (Exception e){
            e.printStackTrace();
            // A parse error turns into a failure that carries the capture's own result code and
            // the exception text.
            return CreateFail(resultByte.getCode(),e.toString());
        }
    }

    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // Decodes the base64 encryption certificate from the request into a 5120-byte buffer. The
        // character count of the string is passed as the input length.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if(mosipX509DataLen<=0)
        {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }
        int [] mosipX509PubLen = new int[1];
        // Extracts the RSA public key from the decoded certificate into mosipX509Pub, with its
        // length returned in mosipX509PubLen[0].
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV,"X509 Certificate to Rsa Public Key fail");
        }
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        // The certificate's encoded form, not the public key, is what gets digested below.
        byte[] digestbuf = CertParseUnit.getEncoded(mosipX509Data,mosipX509DataLen);
        if(digestbuf == null){
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        // The digest uses algorithm type 0 and is written into a 100-byte buffer, so the digest
        // must not exceed 100 bytes.
        lRV = tmfGenerateDigestForJni((byte)0x00, digestbuf, digestbuf.length, DigestContent, DigestContentLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV,"X509 generate digest fail");
        }

        byte[] DigestContentB64 = new byte[100];

        // Standard base64 of the digest, also limited to 100 bytes. The positive return value is
        // the encoded length passed on to the device.
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV,"base 64 encode fail");
        }
        int DigestContentB64Len = lRV;

        // The device performs the capture, compression, encryption and signing, using the
        // certificate's public key and the base64 digest as its thumbprint input.
        return mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams,mosipX509Pub,mosipX509PubLen[0],
                DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        int i;
        int nRet;
        // Same two-stage split as the signing helper: the device digests the first 2048 bytes and
        // HashUtils finishes over the whole buffer. Here the copy is not clipped, so
        // bDigestContent must fit the full device digest.
        if (iDataLen > SM8YMSpiApi.MAX_DATA_LEN) {

            MxResult<byte[]> resultDigest = mFingerProtocol.digest(bAlgType, SM8YMSpiApi.MAX_DATA_LEN, bDataBuf);
            if (!resultDigest.isSuccess()) {
                return resultDigest.getCode();
            }

            iDigestLen[0] = resultDigest.getData().length;
            for (i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = resultDigest.getData()[i];
            }
            nRet =  zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 0x29);

        } else {
            MxResult<byte[]> resultDigest = mFingerProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!resultDigest.isSuccess()) {
                return resultDigest.getCode();
            }
            nRet = 0;
            iDigestLen[0] = resultDigest.getData().length;
            for (i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = resultDigest.getData()[i];
            }
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int mode, byte[] buffer) {
        // The device receives exactly 256 bytes of header: longer buffers are truncated and
        // shorter ones are zero-padded by Arrays.copyOf.
        return mFingerProtocol.enterUpgrade(mode, Arrays.copyOf(buffer, 256));
    }

    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] buf, DownloadProgressCallback callback) {

        // firmware data follows a 256-byte header and is sent in 8 KB packets
        int length = 256;
        int len = 8 * 1024;
        // Number of 8192-byte packets after the header, rounding up. For example, 256 + 20000
        // bytes gives remainder 3616 and count 3, sent as 8192, 8192 and 3616 bytes; a buffer of
        // exactly 256 bytes sends nothing and succeeds.
        int remainder = (buf.length - length) % len;
        int count;
        if (remainder == 0) {
            count = (buf.length - length) / len;
        } else {
            count = (buf.length - length) / len + 1;
        }
        byte[] bufTmp;
        MxResult<Boolean> resultUpgrade;
        for (int i = 0; i < count; i++) {
            if (remainder == 0) {
                bufTmp = new byte[len];
                System.arraycopy(buf, i * len + length, bufTmp, 0, len);
            } else {
                if (i == count - 1) {
                    bufTmp = new byte[remainder];
                    System.arraycopy(buf, i * len + length, bufTmp, 0, remainder);
                } else {
                    bufTmp = new byte[len];
                    System.arraycopy(buf, i * len + length, bufTmp, 0, len);
                }
            }
            // Packets are numbered from 0. The first failing packet stops the upgrade and its
            // result is returned.
            resultUpgrade = mFingerProtocol.upgrade(i, bufTmp);
            if (!resultUpgrade.isSuccess()) {
                return resultUpgrade;
            }
            // Progress is reported after each packet that succeeds, as (packet index, total
            // count).
            callback.onDownloadProgress(i, count);
        }
        return CreateSuccess();
    }

}
