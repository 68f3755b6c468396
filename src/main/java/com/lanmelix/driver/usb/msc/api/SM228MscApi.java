/*
 * Adapts a USB fingerprint reader, reached through an MxUsbDriver and an MxMscProtocol, to the
 * FingerApi interface. openDevice opens the driver and sets the protocol's image size to 208 by
 * 288; after that, the capture methods pull frames through mFingerProtocol.getFinalImage. Each
 * frame is scored for finger area with ISOANSI, and when the CaptureConfig asks for it, also for
 * NFIQ quality and for liveness with LFDResidualApi. getImage repeats this until the configured
 * timeout, and turns the protocol's AES mode on for the call and off again on exit. Device info
 * and serial number are passed straight through to the protocol.
 */
package com.lanmelix.driver.usb.msc.api;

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
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.utils.ImageProcess;
import com.ixtavex.fingerprint.ISOANSI;

import org.zz.jni.LFDResidualApi;

/**
 * MSC protocol API.
 */

public class SM228MscApi implements FingerApi, MxAlgHandshakeClient {
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private static final String TAG = SM228MscApi.class.getName();
    /**
     * One shared static instance, passed by every call to the no-argument getImage().
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    private static final int CIPER_CAPCITY = 5120;
    public static final int MAX_DATA_LEN = 2048;

    /**
     * Only openDevice and closeDevice use this, both with device index 0.
     */
    private final MxUsbDriver mFingerDriver;
    /**
     * Source of every captured frame, the device info, the serial number and finger detection, and
     * it holds the AES key and AES on/off state used by getImage.
     */
    private final MxMscProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    private int mFeatureType = 0;

    /**
     * Only stores the collaborators; no device I/O happens until openDevice.
     */
    public SM228MscApi(MxUsbDriver fingerDriver, MxMscProtocol fingerProtocol) {
        this.mFingerDriver = fingerDriver;
        this.mFingerProtocol = fingerProtocol;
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
        // A negative return is treated as failure and is passed back to the caller unchanged.
        int ret = mFingerDriver.open(0);
        // The frame size is fixed only after a successful open. The cast means the protocol passed
        // to the constructor must be an MxMscProtocolImpl, or this throws ClassCastException.
        if (ret >= 0) {
            ((MxMscProtocolImpl)mFingerProtocol).setImageWidth(208);
            ((MxMscProtocolImpl)mFingerProtocol).setImageHeight(288);
        }
        return ret;
    }

    @Override
    public int closeDevice() {
        // Closes the same index 0 that openDevice opened.
        return mFingerDriver.close(0);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<?> algHandshakeFree() {
        return null;
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // A zero return maps to success. Any other code is carried into the failure result so the
        // caller can look it up.
        int ret = LFDResidualApi.authAlg(context);
        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        // Same zero-means-success mapping as authLFDResidualAlg, applied to releasing the liveness
        // library.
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
    public int AlgHandshake(byte[] recvBuf, int nRecvLen, byte[] sendBuf, int nSendLen) {
        return 0;
    }

    @Override
    @Deprecated
    public int AlgHandshakeForTMF20(byte[] key) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] key, byte[] iv) {
        // Returns 0 without using the key or iv; the V3 and Ex variants below do the same.
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] key, byte[] iv) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] key, byte[] iv) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        // Fixed string; it does not query the device.
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        int nRet;
        // Initialises the liveness library lazily on first use. If init returns non-zero, the
        // caller gets null instead of a version string.
        if (!LFDResidualApi.isInited()) {
            nRet = LFDResidualApi.init();
            if (nRet != 0) {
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
        // Passed through to the protocol with no extra checks.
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
    @Deprecated
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<String> getStoreMaxNumber() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<int[]> getStoreMaxNumber(Integer featureType) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> lamp(int mode, int time) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        // Returns the raw frame with no area, quality or liveness check, and its tag is left
        // untouched.
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Takes one frame with no retry. The finger area is computed and stored in the image tag,
        // but no area threshold is applied here, so a blank frame still succeeds. A negative area
        // from ISOANSI is returned as a failure carrying that code.
        MxResult<MxImage> result = mFingerProtocol.getFinalImage();
        if (result.isSuccess()){
            int fingerprintArea =  ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            if (fingerprintArea < 0) {
                return MxResult.CreateFail(fingerprintArea, "Algorithm error, please find the algorithm error table");
            }
            result.getData().tag = fingerprintArea;
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(final CaptureConfig captureConfig) {
        // Collects per-step timing lines. They become the message of the success result, for
        // example "Image Time : 12ms\nArea Time : 3ms".
        StringBuilder result = new StringBuilder();
        long startTime = System.currentTimeMillis();
        MxResult<MxImage> image = mFingerProtocol.getFinalImage();
        if(!image.isSuccess()){
            return image;
        }
        long imageTime = System.currentTimeMillis();
        result.append("Image Time : ").append(imageTime - startTime).append("ms");

        int fingerprintArea =  ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
        if (fingerprintArea < 0) {
            return MxResult.CreateFail(fingerprintArea, "Algorithm error, please find the algorithm error table");
        }
        // A low-area frame returns the AREA_EXCEPTION code but still carries the image and sw1, so
        // the caller can display it. Example: areaScore 40 and area 35 give AREA_EXCEPTION, while
        // area 40 passes.
        if(fingerprintArea < captureConfig.getAreaScore()){
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),MxErrorCode.AREA_EXCEPTION.getMessage(), image.getSw1(), image.getData());
        }
        image.getData().tag = fingerprintArea;

        long areaTime = System.currentTimeMillis();
        result.append("\nArea Time : ").append(areaTime - imageTime).append("ms");

        MxImage mximage = image.getData();
        // Starts equal to areaTime, so the LFD timing is measured from the last completed step
        // even when the NFIQ check is skipped.
        long nfiqTime = areaTime;
        //nfiq score
        if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", mximage.width, mximage.height, captureConfig.getNfiqLevel());

            int score =  ISOANSI.zzGetQualityNFIQScore(mximage.data, mximage.width, mximage.height);
            if(score < 0){
                return MxResult.CreateFail(score, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", score, captureConfig.getNfiqLevel());
            if(score > captureConfig.getNfiqLevel()){
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(),MxErrorCode.NFIQ_EXCEPTION.getMessage(), image.getSw1(), image.getData());
            }
            nfiqTime = System.currentTimeMillis();
            result.append("\nNFIQ Time : ").append(nfiqTime - areaTime).append("ms");
        }

        //LFD
        if(captureConfig.getLfdLevel() != 0){
            LogUtils.d(TAG, "LFD start LfdLevel : %d", captureConfig.getLfdLevel());
            int nRet ;
            if(!LFDResidualApi.isInited()){
                nRet = LFDResidualApi.init();
                if(nRet != 0){
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", nRet);
                    // The init error code travels in the sw1 position of the result, with the
                    // image attached.
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), nRet, image.getData());
                }
            }
            int[] liveReuslt = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", image.getData().width, image.getData().height, captureConfig.getLfdLevel());
            nRet = LFDResidualApi.fingerLiveWithLevel(image.getData().data, image.getData().width,
                    image.getData().height, captureConfig.getLfdLevel(), liveReuslt);
            if(nRet != 0){
                LogUtils.d(TAG, "LFD error : %d", nRet);
                // A failure of the liveness call itself is reported under the initialisation error
                // code, with the frame's sw1 rather than nRet.
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), image.getSw1(), image.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", liveReuslt[0]);
            // A non-zero liveness result means the finger was not accepted as live. That value is
            // returned in the sw1 position together with the image.
            if (liveReuslt[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(),MxErrorCode.LFD_EXCEPTION.getMessage(), liveReuslt[0], image.getData());
            }

            long lfdTime = System.currentTimeMillis();
            result.append("\nLFD Time : ").append(lfdTime - nfiqTime).append("ms");
        }

        // Returns the whole result from the protocol, so its sw1 and data are preserved, along
        // with the timing text.
        return MxResult.CreateSuccess(image, result.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        // Uses the shared default config, so the timeout, thresholds and AES status all come from
        // CaptureConfig.newInstance().
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        // AES status 2 is the only value that loads a key; it takes the bytes of the key string in
        // the platform default charset. If loading fails, capture stops before any frame is read.
        if(captureConfig.getAESStatus() == 2){
            MxResult<Boolean> result = mFingerProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if(!result.isSuccess()){
                return MxResult.CreateFail(result);
            }
        }
        // Any status other than 2 turns AES off on the protocol for this call.
        mFingerProtocol.setAESStatus((captureConfig.getAESStatus() == 2));

        long exitTime;
        // A timeout of -1 waits forever and 0 gives exactly one pass, because the do-while body
        // runs before the first check. Any other value is a deadline: a timeout of 3000 at time
        // 1000 loops until the clock passes 4000.
        if(captureConfig.getTimeout() == -1L){
            exitTime = Long.MAX_VALUE;
        }else if(captureConfig.getTimeout() == 0L){
            exitTime = 0;
        }else{
            exitTime = System.currentTimeMillis() + captureConfig.getTimeout();
        }
        try {
            do{
                // Every pass fetches a fresh frame, and a protocol failure ends the loop at once
                // instead of retrying.
                MxResult<MxImage> image = mFingerProtocol.getFinalImage();
                if(!image.isSuccess()){
                    return MxResult.CreateFail(image);
                }
                // A success with no data is treated as impossible. AssertionError is an Error, so
                // handlers that catch only Exception will not intercept it.
                if(image.getData() == null){
                    throw new AssertionError();
                }
                // The preview callback sees every frame before the area test, including frames
                // that will be rejected and retried.
                if(captureConfig.getPreviewCallBack() != null){
                    MxImage mximage = image.getData();
                    LogUtils.v(TAG, "Preview Image");
                    captureConfig.getPreviewCallBack().onFrame(this, captureConfig, mximage);
                }
                // A negative area is an algorithm error and ends the capture, while a low but
                // valid area just triggers another pass.
                int fingerprintArea =  ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                if (fingerprintArea < 0) {
                    return MxResult.CreateFail(fingerprintArea, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.v(TAG, "imageArea: %d", fingerprintArea);
                // Only frames below the area threshold are retried. Once a frame passes, an NFIQ
                // or liveness rejection returns immediately rather than trying another frame.
                if (fingerprintArea >= captureConfig.getAreaScore()) {
                    MxImage mximage = image.getData();
                    //nfiq score
                    if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", mximage.width, mximage.height, captureConfig.getNfiqLevel());
                        int score =  ISOANSI.zzGetQualityNFIQScore(mximage.data, mximage.width, mximage.height);
                        if(score < 0){
                            return MxResult.CreateFail(score, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", score, captureConfig.getNfiqLevel());
                        if(score > captureConfig.getNfiqLevel()){
                            // Unlike getVideoImage(CaptureConfig), the failures in this loop
                            // return no image to the caller.
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }

                    //LFD
                    if (captureConfig.getLfdLevel() > 0) {
                        LogUtils.d(TAG, "Lfd start LfdLevel : %d", captureConfig.getLfdLevel());
                        int nRet;
                        if (!LFDResidualApi.isInited()) {
                            nRet = LFDResidualApi.init();
                            if (nRet != 0) {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", nRet);
                                // The init return code is logged but not included in the result.
                                return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }
                        int[] liveReuslt = new int[1];
                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", mximage.width, mximage.height, captureConfig.getLfdLevel());
                        nRet = LFDResidualApi.fingerLiveWithLevel(mximage.data, mximage.width,
                                mximage.height, captureConfig.getLfdLevel(), liveReuslt);
                        if (nRet != 0) {
                            LogUtils.d(TAG, "LFD error : %d", nRet);
                            // The liveness call's own return code is carried in the result under
                            // the initialisation error code.
                            return MxResult.CreateFail(nRet, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", liveReuslt[0]);
                        if (liveReuslt[0] != 0) {
                            // The non-zero liveness value is carried in the result so the caller
                            // can see which rejection occurred.
                            return MxResult.CreateFail(liveReuslt[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    // The area is written to the tag only for a frame that is returned as success.
                    mximage.tag = fingerprintArea;

                    return MxResult.CreateSuccess(mximage);
                }
            } while(System.currentTimeMillis() <= exitTime);

            // Reached only when every frame up to the deadline fell below the area threshold.
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        }finally {
            // Runs on every exit, including early returns and the AssertionError, so a later call
            // starts with AES off.
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    @Deprecated
    public MxResult<Boolean> enroll(int feature, int group, boolean override) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> enroll(int feature, int group, boolean override, final CaptureConfig captureConfig) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> verify(int feature, int index) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> search(int group, int feature) {
        return null;
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        // Passed through to the protocol; no frame is captured or scored.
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
    public MxResult<Boolean> setFeatureType(int featureType) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> fingerEnroll(int feature, int group, boolean override) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> match(int templateIndex1, int templateIndex2, int flag, int featureID) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> fingerSearch(int group, int startIndex, int count) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> fingerDelete(int startIndex, int count) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> fingerErase() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> uploadFeature(int feature, int index, int groupID) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> uploadFeature(int feature, int index, int groupID, CaptureConfig captureConfig) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> downloadFeature(int index1,int index2, int groupID, byte[] faturebuf) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> downloadFeature(int index1,int index2, int groupID, byte[] buffer, CaptureConfig captureConfig) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImageAutomatically(int scanTime) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> writeFileToDevice(int fileType, int serverCmd, byte[] data) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> deleteFileFromDevice(int serverCmd) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFileFromDevice(int serverCmd) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> digest(int key, int serverCmd, byte[] data) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> genRSAKeyAir(int flag) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyIndex) {
        // Returns null rather than a failed MxResult, so callers must check for null before
        // calling isSuccess; outRSAKeyPair and outRSAPublicKey below behave the same way.
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> outRSAKeyAir(int flag) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyIndex) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyIndex) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> signData(int key, int serverCmd, byte[] data) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid mxDigitalID, byte[] ret) {
        // Returns -1 for any input and leaves the ret buffer unwritten.
        return -1;
    }

    @Deprecated
    private String removeSurplus(String str) {
        return null;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlType, byte[] bDigest, int digestSize, byte[] bSignOutput, int[] bSignOutLen) {
        return -1;
    }

    @Deprecated
    private int zzDigest(byte[] out, int oLength, byte[] src, int iLength, int nHash) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(final Context context, final CaptureRequest captureRequest, final CaptureDetail captureDetails, final MXDigitalid digitalIDParams) {
        return null;
    }

    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte bAlType, byte[] bData, int bDataLen, byte[] bDigest, int[] bDigestLen) {
        // Returns -1 without writing bDigest or bDigestLen, so callers must not read those
        // outputs.
        return -1;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int nBaud, byte[] abyBinFileData) {
        // Returns null without sending anything to the device, whatever the baud rate or data.
        return null;
    }

    @Override
    public int upgradeOpen(final String baudRate) {
        // Returns 0 without parsing baudRate or touching the driver.
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback callback) {
        // Returns null without invoking the progress callback.
        return null;
    }
}
