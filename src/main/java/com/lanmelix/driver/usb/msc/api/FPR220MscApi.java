/*
 * Adapts a USB fingerprint reader to the FingerApi interface. Device, enrollment, matching and
 * template calls are forwarded to an MxMscProtocol, and an MxUsbDriver opens and closes the
 * device. Image capture follows one path: detectFinger, then readImage, then uploadImage, then a
 * finger-area score from ISOANSI, an optional NFIQ quality gate and an optional liveness check
 * through LFDResidualApi. The protocol object is the shared state. openDevice sets its image width
 * and height. Capture, enrollment and template transfer switch its AES flag on for one call and
 * back off afterwards.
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

import java.util.Arrays;

import org.zz.jni.LFDResidualApi;

/**
 * Keeps no capture state of its own; every device call goes through the protocol and driver passed
 * to the constructor. The protocol is cast to MxMscProtocolImpl in several methods, so it must be
 * that class or a subclass, or those casts throw ClassCastException.
 */
public class FPR220MscApi implements FingerApi, MxAlgHandshakeClient {
    public static final int MAX_DATA_LEN = 2048;
    private static final String TAG = FPR220MscApi.class.getName();
    /**
     * Shared default used by the overloads of getImage, enroll, uploadFeature and downloadFeature
     * that take no CaptureConfig.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    private final ImageProcess mMXImageProcess;
    private final MxMscProtocol mFingerProtocol;
    private final MxUsbDriver mFingerDriver;

    private static final int CIPER_CAPCITY = 5120;

    /**
     * Only stores the collaborators; no device I/O happens until openDevice is called.
     */
    public FPR220MscApi(MxUsbDriver fingerDriver, MxMscProtocol fingerProtocol) {
        this.mFingerDriver = fingerDriver;
        this.mFingerProtocol = fingerProtocol;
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
        // Device index 0 is opened. A negative return is an error and is passed straight back
        // without touching the protocol.
        int open = mFingerDriver.open(0);
        // On success the protocol's image size is set to 256 by 360. The no-finger placeholder in
        // getVideoImage builds its 256*360 = 92160-byte buffer from these values.
        if (open >= 0) {
            ((MxMscProtocolImpl) mFingerProtocol).setImageWidth(256);
            ((MxMscProtocolImpl) mFingerProtocol).setImageHeight(360);
        }
        return open;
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
    public MxResult<?> authLFDResidualAlg(Context c) {
        // A zero return from the native authorization means success. Any other value is returned
        // as the failure code, so callers can look it up in the algorithm error table.
        int LFDAuth = LFDResidualApi.authAlg(c);

        if (LFDAuth == 0) {
            return MxResult.CreateSuccess();
        }

        return MxResult.CreateFail(LFDAuth, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        // Same mapping as authLFDResidualAlg: zero is success, and any other value becomes the
        // failure code.
        int LFDFree = LFDResidualApi.free();

        if (LFDFree == 0) {
            return MxResult.CreateSuccess();
        }

        return MxResult.CreateFail(LFDFree, "Algorithm error, please find the algorithm error table");
    }

    @Override
    @Deprecated
    public MxResult<?> algHandshakeInit() {
        return null;
    }

    @Override
    @Deprecated
    public int AlgHandshake(byte[] A_in, int Alen, byte[] A_out, int Blen) {
        return 0;
    }

    @Override
    @Deprecated
    public int AlgHandshakeForTMF20(byte[] Modulus) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861(byte[] Modulus, byte[] A) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861Ex(byte[] Modulus, byte[] A) {
        return 0;
    }

    @Override
    public int AlgHandshakeForSM861V3(byte[] Modulus, byte[] A) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initializes the liveness library lazily, the same way the capture paths do. Returns null
        // instead of a version when init reports a non-zero code.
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
        // The serial number is written only after the device info is read and accepted by
        // checkVersion. A failure at either step is returned unchanged and no write is attempted.
        MxResult<String> getInfoResult = getDeviceInfo();
        if (!getInfoResult.isSuccess()) {
            return MxResult.CreateFail(getInfoResult);
        }
        MxResult<Boolean> checkVersion = mFingerProtocol.checkVersion(getInfoResult.getData());
        if (!checkVersion.isSuccess()) {
            return MxResult.CreateFail(checkVersion);
        }
        return mFingerProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    @Deprecated
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mFingerProtocol.getStoreMaxNumber(flag);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImage() {
        // Same single-shot capture as getVideoImage(), with no area threshold and no retry.
        return getVideoImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Single-shot capture with no waiting: the reader is polled once for a finger, and the
        // result is decided on that one reading.
        MxResult<Boolean> getCheckStatus = detectFinger();
        if (!getCheckStatus.isSuccess()) {
            return MxResult.CreateFail(getCheckStatus);
        }
        // No finger on the sensor. A width*height buffer filled with 0xFF is returned under
        // AREA_EXCEPTION with sw1 0, so callers get a blank white frame of the right size rather
        // than null.
        if (!getCheckStatus.getData()) {
            byte[] data = new byte[((MxMscProtocolImpl) mFingerProtocol).getImageWidth()
                    * ((MxMscProtocolImpl) mFingerProtocol).getImageHeight()];
            Arrays.fill(data, (byte) 0xFF);
            MxImage image = new MxImage(((MxMscProtocolImpl) mFingerProtocol).getImageWidth(),
                    ((MxMscProtocolImpl) mFingerProtocol).getImageHeight(), 1, data);
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(),
                    0, image);
        }
        // readImage must succeed before uploadImage is called. A failure of either ends the
        // capture with that failure wrapped by CreateFail.
        MxResult<Boolean> getCaptureStatus = mFingerProtocol.readImage();
        if (!getCaptureStatus.isSuccess()) {
            return MxResult.CreateFail(getCaptureStatus);
        }
        MxResult<MxImage> getImageResult = mFingerProtocol.uploadImage();
        if (!getImageResult.isSuccess()) {
            return MxResult.CreateFail(getImageResult);
        }
         assert getImageResult.getData() != null;
        // zzCalcFingerArea returns a non-negative area score or a negative error code. The score
        // is stored in the image's tag field, and this overload applies no minimum.
        int imageArea = ISOANSI.zzCalcFingerArea(getImageResult.getData().data,
                getImageResult.getData().width, getImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }
        getImageResult.getData().tag = imageArea;

        return getImageResult;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        // Collects a per-stage timing report that becomes the success message. For example, a 120
        // ms transfer and a 15 ms area step yield "Image Time : 120ms\nArea Time : 15ms".
        StringBuilder stringBuilder = new StringBuilder();
        long start = System.currentTimeMillis();
        long getImage;
        long calcFingerAreaTime;
        long nfiqTime;
        MxResult<Boolean> getCheckStatus = detectFinger();
        if (!getCheckStatus.isSuccess()) {
            return MxResult.CreateFail(getCheckStatus);
        }
        // Same blank 0xFF frame under AREA_EXCEPTION as the no-argument overload when no finger is
        // present.
        if (!getCheckStatus.getData()) {
            byte[] data = new byte[((MxMscProtocolImpl) mFingerProtocol).getImageWidth()
                    * ((MxMscProtocolImpl) mFingerProtocol).getImageHeight()];
            Arrays.fill(data, (byte) 0xFF);
            MxImage image = new MxImage(((MxMscProtocolImpl) mFingerProtocol).getImageWidth(),
                    ((MxMscProtocolImpl) mFingerProtocol).getImageHeight(), 1, data);
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(),
                    0, image);
        }

        MxResult<Boolean> getCaptureStatus = mFingerProtocol.readImage();
        if (!getCaptureStatus.isSuccess()) {
            return MxResult.CreateFail(getCaptureStatus);
        }
        // Unlike the other capture paths, an upload failure here is returned as is rather than
        // rebuilt by CreateFail.
        MxResult<MxImage> getVideoImageResult = mFingerProtocol.uploadImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        getImage = System.currentTimeMillis();
        stringBuilder.append("Image Time : ").append(getImage - start).append("ms");
        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data,
                getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }
        // Area gate: with getAreaScore of 40 and a computed area of 35, the frame is returned
        // under AREA_EXCEPTION, still carrying the image and sw1, so the caller can show it or
        // capture again. This overload does not retry on its own.
        if (imageArea < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(),
                    getVideoImageResult.getSw1(), getVideoImageResult.getData());
        }

        getVideoImageResult.getData().tag = imageArea;
        calcFingerAreaTime = System.currentTimeMillis();
        stringBuilder.append("\nArea Time : ").append(calcFingerAreaTime - getImage).append("ms");

        MxImage areaOKImage = getVideoImageResult.getData();

        // nfiqTime starts equal to the area time. The LFD duration below is therefore measured
        // from the last stage that actually ran, whether or not NFIQ was computed.
        nfiqTime = calcFingerAreaTime;
        // NFIQ runs only for levels 1 to 5, and a score above the level fails. With level 3, a
        // score of 2 passes and a score of 4 returns NFIQ_EXCEPTION with the image attached. Zero,
        // negative levels and levels above 5 skip the check.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG,"Nfiq : width: %d , height: %d , NfiqLeve: %d",areaOKImage.width,areaOKImage.height,config.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG,"nfiq : %d nfiqNeed : %d",nfiq,config.getNfiqLevel());

            if (nfiq > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            nfiqTime = System.currentTimeMillis();
            // Three inserts at index 0, done in reverse order, put the score at the head of the
            // report, as in "NFIQ : 2\nImage Time : ...". The NFIQ duration is appended at the
            // end.
            stringBuilder.insert(0, "\n");
            stringBuilder.insert(0, nfiq);
            stringBuilder.insert(0, "NFIQ : ");
            stringBuilder.append("\nNFIQ Time : ").append(nfiqTime - calcFingerAreaTime).append("ms");
        }

        // Any non-zero LFD level, including a negative one, runs the liveness check here, whereas
        // getImage runs it only for positive levels.
        if (config.getLfdLevel() != 0) {
            LogUtils.d(TAG,"LFD start LfdLevel : %d",config.getLfdLevel());
            // The library is initialized on first use. An init failure is returned with the init
            // code in the sw1 slot and the image attached.
            if (!LFDResidualApi.isInited()) {
                int ret = LFDResidualApi.init();
                if (ret != 0) {
                    LogUtils.d(TAG,"LFD error : LFDApi.init() : %d",ret);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                            MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), ret, getVideoImageResult.getData());
				}
			}

			int[] lfdResults = new int[1];
            LogUtils.d(TAG,"LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d",getVideoImageResult.getData().width,getVideoImageResult.getData().height, config.getLfdLevel());
			// The liveness verdict is written into lfdResults[0]. The return value only signals
			// whether the call itself ran, and a non-zero return is reported under the
			// LFD_INITIALIZATION_EXCEPTION code.
			int result = LFDResidualApi.fingerLiveWithLevel(getVideoImageResult.getData().data,getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel(), lfdResults);
			if (result != 0) {
                LogUtils.d(TAG,"LFD error : %d" , result);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                        MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
			}
            LogUtils.d(TAG,"LFD result : %d", lfdResults[0]);
			// A non-zero verdict means the finger was not accepted. The verdict is passed as sw1
			// under LFD_EXCEPTION, together with the image.
			if (lfdResults[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), lfdResults[0], getVideoImageResult.getData());
			}
            long lfdTime = System.currentTimeMillis();
            stringBuilder.append("\nLFD Time : ").append(lfdTime - nfiqTime).append("ms");
        }
        // Success wraps the uploaded result with the timing report as its message.
        return MxResult.CreateSuccess(getVideoImageResult,stringBuilder.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        // Uses DEFAULT_CONFIG, so its timeout, area, NFIQ, LFD and AES settings apply.
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // AES status 2 is the only value that turns encryption on. The config's key string is
        // converted with the platform default charset and sent to the device before the flag is
        // set. A key failure returns before any capture.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }

        // Any status other than 2 clears the flag, so a flag left on elsewhere does not carry into
        // this capture.
        mFingerProtocol.setAESStatus((config.getAESStatus() == 2));
        long totalTime;
        // A timeout of -1 waits forever. A timeout of 0 makes totalTime 0, so the first failed
        // poll already exceeds it and returns ACQUISITION_TIMEOUT. A positive value is a deadline
        // in milliseconds from now; for example, 5000 gives up about five seconds later.
        if (config.getTimeout() == -1) {
            totalTime = Long.MAX_VALUE;
        } else if (config.getTimeout() == 0) {
            totalTime = 0;
        } else {
            totalTime = System.currentTimeMillis() + config.getTimeout();
        }
        // The finally block turns the AES flag off on every exit, including returns from inside
        // the loop and thrown exceptions.
        try {
            // The loop polls with no pause between attempts. It keeps issuing device requests
            // until a usable frame arrives or the deadline passes.
            while (true) {
                MxResult<Boolean> getCheckStatus = detectFinger();
                if (!getCheckStatus.isSuccess()) {
                    return MxResult.CreateFail(getCheckStatus);
                }
                // The deadline is checked only here and after a low area score. A frame that fails
                // NFIQ or LFD therefore returns at once instead of retrying.
                if (!getCheckStatus.getData()) {
                    if (System.currentTimeMillis() > totalTime) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                    continue;
                }
                MxResult<Boolean> getCaptureStatus = mFingerProtocol.readImage();
                if (!getCaptureStatus.isSuccess()) {
                    return MxResult.CreateFail(getCaptureStatus);
                }
                MxResult<MxImage> getImageResult = mFingerProtocol.uploadImage();
                if (!getImageResult.isSuccess()) {
                    return MxResult.CreateFail(getImageResult);
                }
                assert getImageResult.getData() != null;
                // Every uploaded frame goes to the preview callback before the area check,
                // including frames later dropped for low area.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = getImageResult.getData();
                    LogUtils.v(TAG,"Preview Image");
                    config.getPreviewCallBack().onFrame(this, config,previewImage);
                }

                MxImage areaOKImage;
                LogUtils.v(TAG,"start imageArea Calc");
				int imageArea = ISOANSI.zzCalcFingerArea(getImageResult.getData().data,
						getImageResult.getData().width, getImageResult.getData().height);
				if (imageArea < 0) {
					return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
				}
                LogUtils.v(TAG,"imageArea: %d",imageArea);
				// A frame below getAreaScore is dropped and capture retries until the deadline.
				// getVideoImage(CaptureConfig) instead returns such a frame.
				if (imageArea < config.getAreaScore()) {
					if (System.currentTimeMillis() > totalTime) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
					}
					continue;
				}
				areaOKImage = getImageResult.getData();

				// Same 1-to-5 NFIQ gate as the video path, but a failure returns NFIQ_EXCEPTION
				// without the image.
				if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
					LogUtils.d(TAG,"Nfiq : width: %d , height: %d , NfiqLeve: %d",areaOKImage.width,areaOKImage.height,config.getNfiqLevel());
					int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
					if (nfiq < 0) {
						return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
					}
                    LogUtils.d(TAG,"nfiq : %d nfiqNeed : %d",nfiq,config.getNfiqLevel());

					if (nfiq > config.getNfiqLevel()) {
                        return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
					}
				}


                // Liveness is checked only for positive levels, on the frame that passed the area
                // gate. Failures here return codes only, with no image attached.
                if (config.getLfdLevel() > 0) {
                    LogUtils.d(TAG,"Lfd start LfdLevel : %d",config.getLfdLevel());
                    if (!LFDResidualApi.isInited()) {
                        int ret = LFDResidualApi.init();
                        if (ret != 0) {
                            LogUtils.d(TAG,"LFD error : LFDApi.init() : %d",ret);
                            return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                    }

                    int[] lfdResults = new int[1];
                    LogUtils.d(TAG,"Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d",areaOKImage.width, areaOKImage.height, config.getLfdLevel());
                    int result = LFDResidualApi.fingerLiveWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLfdLevel(), lfdResults);
                    if (result != 0) {
                        LogUtils.d(TAG,"LFD error : %d" , result);
                        return MxResult.CreateFail(result, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                    }
                    LogUtils.d(TAG,"LFD result : %d" , lfdResults[0]);
                    if (lfdResults[0] != 0) {
                        return MxResult.CreateFail(lfdResults[0], MxErrorCode.LFD_EXCEPTION);
                    }
                }
				// The area score travels with the returned image in its tag field.
				areaOKImage.tag = imageArea;

                return MxResult.CreateSuccess(areaOKImage);
            }
        } finally {
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        // AES handling matches getImage: the key is sent first, then the flag is set for the one
        // protocol call, then cleared.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mFingerProtocol.setAESStatus((config.getAESStatus() == 2));
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        // The flag is cleared once the enroll call returns, whatever result it carries.
        mFingerProtocol.setAESStatus(false);
        return fingerEnroll;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        // Verification first enrolls the live finger into buffer 1 with flag 0 and no duplicate
        // check. It then matches the caller's flag and buffer against flag 0, buffer 1. An enroll
        // failure is returned without matching.
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);

        if (fingerEnroll.isSuccess()) {
            return mFingerProtocol.match(flag, bufferId, 0, 1);
        }
        return fingerEnroll;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // Search likewise enrolls the live finger into buffer 1 first, then searches with that
        // buffer, passing startPage and pageNum through.
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);
        if (fingerEnroll.isSuccess()) {
            int bufferID = 0x01;
            return mFingerProtocol.fingerSearch(bufferID, startPage, pageNum);
        }

        // The enroll failure is rebuilt from its sw1, code and message, because a Boolean result
        // cannot be returned where an Integer result is declared.
        return MxResult.CreateFail(fingerEnroll.getSw1(), fingerEnroll.getCode(), fingerEnroll.getMsg());
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        // Single poll with no waiting; both getVideoImage overloads and the getImage loop build on
        // this call.
        return mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> getFeatureType() {
        return null;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        // Unlike enroll, this calls the protocol directly and leaves the AES flag as it is.
        return mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        // Direct protocol match between two stored entries, with no live capture, in contrast to
        // verify.
        return mFingerProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        // Direct protocol search on an already filled buffer, with no live enroll, in contrast to
        // search.
        return mFingerProtocol.fingerSearch(bufferId, startPage, pageNum);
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
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        // Uses DEFAULT_CONFIG, so its AES status decides whether the transfer is encrypted.
        return uploadFeature(flag, bufferId, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        // Same key-then-flag sequence as enroll; a key failure returns before any upload.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mFingerProtocol.setAESStatus((config.getAESStatus() == 2));

        MxResult<byte[]> uploadFeatureResult =
                mFingerProtocol.uploadFeature(flag, bufferId, featureType);
        // The flag is cleared after the upload returns, so later calls start unencrypted.
        mFingerProtocol.setAESStatus(false);
        return uploadFeatureResult;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        // Uses DEFAULT_CONFIG for the AES settings of the transfer.
        return downloadFeature(flag, bufferId, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature,
            CaptureConfig config) {
        // Same key-then-flag sequence as uploadFeature; a key failure returns before the template
        // is sent.
        if (config.getAESStatus() == 2) {
            MxResult<Boolean> setAESKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }

        mFingerProtocol.setAESStatus((config.getAESStatus() == 2));
        MxResult<Boolean> downloadFeatureResult =
                mFingerProtocol.downloadFeature(flag, bufferId, feature);
        // The flag is cleared after the download returns, matching the other AES-wrapped calls.
        mFingerProtocol.setAESStatus(false);
        return downloadFeatureResult;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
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

    @Deprecated
    private String removeSurplus(String data) {
        return null;
    }

    @Deprecated
    private int zzDigest(byte[] output, int size, byte[] input, int length, int type) {
        return -1;
    }

    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte bHashType, byte[] bData, int iDataLength, byte[] bOutDigetst,
            int[] iDigestLength) {
        return -1;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bHashType, byte[] bData, int iDataLength,
            byte[] OutDigitalSignature, int[] OutDigitalSignatureLength) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
            CaptureDetail captureDetail, MXDigitalid digitalid) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
            CaptureDetail captureDetail, MXDigitalid mxDigitalIDinfo) {
        return null;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return null;
    }

    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        return null;
    }
}
