/*
 * Adapts the SPI transport to FingerApi by opening the SPI device, identifying the module from its
 * internal version string, and then forwarding almost every call to a module-specific FingerApi
 * built for it. create only keeps the Context; openDevice is where the driver, protocol and
 * delegate are made, using the com and speed values set beforehand. Forwarding methods use
 * mFingerApi directly, so they need a successful openDevice first; destroy releases the delegate
 * and clears it. setDeviceBaudRate and the upgrade entry points do not reach the device.
 */
package com.lanmelix.driver.spi;

import android.content.Context;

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
import com.lanmelix.driver.spi.api.SM8YMSpiApi;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.driver.spi.protocol.MxSpiProtocolImpl;

/**
 * 构建Spi传输顶层服务接口
 */
public class FingerApiSpiWrapper implements FingerApi {

    private static final String TAG = FingerApiSpiWrapper.class.getName();
    /**
     * Module-specific implementation chosen in openDevice; it is null before a successful open and
     * after destroy, and every forwarding method dereferences it.
     */
    private FingerApi mFingerApi;
    private Context mContext;

    /**
     * SPI通信速率(Hz)
     */
    private int speed = 4000000;

    /**
     * 设备名称
     */
    private String com = "/dev/spidev0.0";

    /**
     * Internal version string read while opening; it stays empty if the open fails before the read
     * succeeds.
     */
    private String mDeviceInternalVersion = "";

    public FingerApiSpiWrapper() {
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Speed and com take effect only at the next openDevice, which copies them into a new driver;
     * a driver that is already open keeps its settings.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getCom() {
        return com;
    }

    public void setCom(String com) {
        this.com = com;
    }

    /**
     * Sets both values for the next openDevice in one call.
     */
    public void setComAndSpeed(String com, int speed) {
        this.com = com;
        this.speed = speed;
    }

    /**
     * Only stores the Context and returns 0; no hardware is touched until openDevice.
     */
    @Override
    public int create(Context context) {
        mContext = context;
        return 0;
    }

    /**
     * Destroys the delegate if there is one and clears it, so a second call just returns 0; it
     * does not call closeDevice first.
     */
    @Override
    public int destroy() {
        if (mFingerApi != null) {
            mFingerApi.destroy();
        }
        mFingerApi = null;
        return 0;
    }

    @Override
    public int openDevice() {
        // A fresh driver and protocol are built on every open; the protocol wraps the driver, and
        // both are handed to the delegate below.
        MxSpiDriver fingerDriver = new MxSpiDriver();
        MxSpiProtocol protocol = new MxSpiProtocolImpl(fingerDriver);
        fingerDriver.setCom(com);
        fingerDriver.setSpeed(speed);
        // A negative value from open is returned to the caller unchanged as the error code.
        int fd = fingerDriver.open(0);
        if (fd < 0) {
            return fd;
        }
        // The internal version string is the only input used to pick the module type.
        MxResult<String> mxResult = protocol.getDeviceInternalVersion();
        // 首次通信失败时重试一次
        if (!mxResult.isSuccess() && mxResult.getCode() == MxErrorCode.FIRST_COMMUNICATION_ERROR.getCode()) {
            LogUtils.d(TAG, "FIRST COMMUNICATION ERROR try again");
            // There is only one retry, and only for FIRST_COMMUNICATION_ERROR; any other failure
            // goes straight to the close below.
            mxResult = protocol.getDeviceInternalVersion();
        }
        if (!mxResult.isSuccess()) {
            // The driver is closed on each failure path after a successful open, and mFingerApi is
            // left as it was, since it is assigned only in the matching branches.
            fingerDriver.close(0);
            return mxResult.getCode();
        }
        mDeviceInternalVersion = mxResult.getData();
        // 8YM系列
        if (mxResult.getData().contains("811") || mxResult.getData().contains("812") || mxResult.getData().contains("822")) {
            LogUtils.d(TAG, "This is a 8YM series device");
            mFingerApi = new SM8YMSpiApi(fingerDriver, protocol);
        } else if (mxResult.getData().contains("FPR-220K3-VCOM")) {
            LogUtils.d(TAG, "This is a FPR-220K3-VCOM device");
            mFingerApi = new SM8YMSpiApi(fingerDriver, protocol);
        } else {
            LogUtils.d(TAG, "Unknown equipment");
            fingerDriver.close(0);
            // Unrecognised version strings close the driver and report COMPATIBILITY_ERROR rather
            // than picking a module.
            return MxErrorCode.COMPATIBILITY_ERROR.getCode();
        }
        // The delegate's own openDevice result becomes this method's result; mFingerApi is already
        // assigned even if that call fails.
        return mFingerApi.openDevice();
    }

    /**
     * Returns 0 when nothing was opened; mFingerApi is not cleared here, so a later destroy still
     * reaches the delegate.
     */
    @Override
    public int closeDevice() {
        if (null == mFingerApi) {
            return 0;
        }
        return mFingerApi.closeDevice();
    }

    /**
     * Returns null rather than an MxResult, so callers must check for null before reading the
     * result.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    /**
     * From here on, each method passes its arguments unchanged to mFingerApi and returns its
     * result as is.
     */
    @Override
    public MxResult<?> algHandshakeInit() {
        return mFingerApi.algHandshakeInit();
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        return mFingerApi.algHandshakeFree();
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        return mFingerApi.authLFDResidualAlg(context);
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        return mFingerApi.freeLFDResidualAlg();
    }

    @Override
    public String getSDKVersion() {
        return mFingerApi.getSDKVersion();
    }

    @Override
    public String getLFDAlgVersion() {
        return mFingerApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        return mFingerApi.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerApi.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mFingerApi.getDeviceFactoryInfo();
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return mFingerApi.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mFingerApi.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mFingerApi.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerApi.getStoreMaxNumber();
    }

    /**
     * The Integer flag is passed on as an object, so a null flag reaches the delegate as null.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mFingerApi.getStoreMaxNumber(flag);
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return mFingerApi.lamp(no, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerApi.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        return mFingerApi.getVideoImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        return mFingerApi.getVideoImage(config);
    }

    @Override
    public MxResult<MxImage> getImage() {
        return mFingerApi.getImage();
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        return mFingerApi.getImage(config);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerApi.enroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        return mFingerApi.enroll(flag, bufferId, checkDuplicates, config);
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        return mFingerApi.verify(flag, bufferId);
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        return mFingerApi.search(startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerApi.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mFingerApi.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerApi.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        return mFingerApi.getFeatureType();
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return mFingerApi.setFeatureType(featureType);
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerApi.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    /**
     * The names differ from the interface's reference and verification buffers, but the four
     * arguments keep the same order: first flag and buffer, then second.
     */
    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mFingerApi.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return mFingerApi.fingerSearch(bufferId, startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return mFingerApi.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerApi.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return mFingerApi.uploadFeature(flag, bufferId, featureType);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        return mFingerApi.uploadFeature(flag, bufferId, featureType, config);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return mFingerApi.downloadFeature(flag, bufferId, featureType, feature);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        return mFingerApi.downloadFeature(flag, bufferId, featureType, feature, config);
    }

    /**
     * timeout is the interface's waitTime and is passed through unchanged.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mFingerApi.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        return mFingerApi.writeFileToDevice(certificateNumber, certificateLength, certificate);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        return mFingerApi.deleteFileFromDevice(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        return mFingerApi.readFileFromDevice(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return mFingerApi.readFTM();
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return mFingerApi.digest(algorithmType, dataLength, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return mFingerApi.genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return mFingerApi.genRSAKeyPair(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return mFingerApi.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return mFingerApi.outRSAKeyPair(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return mFingerApi.outRSAPublicKey(keyNumber);
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return mFingerApi.signData(keyNumber, dataLength, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return mFingerApi.mxGetDeviceInfo(deviceInfoParams, digitalIDParams);
    }

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        return mFingerApi.mxCaptureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
    }

    /**
     * bDigestContent and iDigestLen are the caller's own arrays handed straight to the delegate,
     * so anything it writes into them is visible to the caller; the int returned is the delegate's
     * status.
     */
    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        return mFingerApi.tmfGenerateDigestForJni(bAlgType, bDataBuf, iDataLen, bDigestContent, iDigestLen);
    }

    /**
     * Returns null without reaching the device; callers must check for null.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return null;
    }

    /**
     * Returns -1 without opening anything; the argument is not read.
     */
    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return -1;
    }

    /**
     * Returns null and never invokes the callback.
     */
    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        return null;
    }
}
