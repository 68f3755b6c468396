/*
 * Exposes FingerApi over a serial port by choosing a device-specific implementation when the
 * device is opened, then forwarding almost every call to it. create only stores the context.
 * openDevice checks the port file, opens and clears the port, and asks for the internal version
 * string over the UART protocol. It then picks the implementation whose series marker appears in
 * that string and lets that implementation finish opening. Until openDevice assigns a delegate,
 * and after destroy, the delegate field is null, so callers must keep that order. The upgrade
 * methods are not forwarded and return fixed values.
 */
package com.lanmelix.driver.uart;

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
import com.lanmelix.driver.uart.api.SM8YMUartApi;
import com.lanmelix.driver.uart.api.SM92MSUartApi;
import com.lanmelix.driver.uart.api.SM93MUartApi;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocolImpl;

import java.io.File;

public class FingerApiUartWrapper implements FingerApi {

    private final static String TAG = FingerApiUartWrapper.class.getName();

    /**
     * The port path and baud rate are read only inside openDevice, so changes made through the
     * setters take effect on the next open.
     */
    private String mComPath = "/dev/ttyHSL2";
    private int mBaudRate = 115200;
    /**
     * Assigned from the version query before the series check, so it holds the reply even when
     * that device is rejected as unknown.
     */
    private String mDeviceInternalVersion = "";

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

    @Override
    public int create(Context context) {
        // Stores the context without touching the device; openDevice must still run before any
        // forwarding method.
        mContext = context;
        return 0;
    }

    @Override
    public int destroy() {
        // Clearing the field means any later call needs openDevice again.
        if (mFingerApi != null) {
            mFingerApi.destroy();
        }
        mFingerApi = null;
        return 0;
    }

    @Override
    public int openDevice() {
        // A new protocol object is built on each open; it gets its port only after the connector
        // opens successfully.
        MxUartProtocolImpl mxUartProtocol = new MxUartProtocolImpl();
        File device = new File(mComPath);
        // A missing path, or one lacking read or write permission, returns COM_PATH_ERROR without
        // attempting an open, so a permission problem surfaces as a path error.
        if (device.exists() && device.canRead() && device.canWrite()) {
            int port = MxUartConnector.open(mComPath, mBaudRate);
            // A negative value from the connector is an error code and is passed straight back to
            // the caller.
            if (port < 0) {
                return port;
            }
            // The freshly opened port is cleared before the version query, and again on each
            // failure path below before it is closed.
            MxUartConnector.clear(port);
            mxUartProtocol.setPort(port);

            LogUtils.d(TAG, "start get internal version");
            // The version query is the first exchange and serves as the device probe: its text
            // decides which implementation handles every later call.
            MxResult<String> internalVersionResult = mxUartProtocol.getDeviceInternalVersion();

            // On failure the port is cleared and closed here because no delegate owns it yet, and
            // the protocol's error code is returned.
            if (!internalVersionResult.isSuccess()) {
                MxUartConnector.clear(port);
                MxUartConnector.close(port);
                return internalVersionResult.getCode();
            }

            mDeviceInternalVersion = internalVersionResult.getData();

            // Substring tests run in order and the first match wins, so a string containing both
            // "93" and "92" selects the 93 class; e.g. a version containing "812" but neither "93"
            // nor "92" selects the 8YM class.
            if (internalVersionResult.getData().contains("93")) {
                LogUtils.d(TAG, "This is a 93 series device");
                mFingerApi = new SM93MUartApi(mxUartProtocol);
            } else if (internalVersionResult.getData().contains("92")) {
                LogUtils.d(TAG, "This is a 92 series device");
                mFingerApi = new SM92MSUartApi(mxUartProtocol);
            } else if (internalVersionResult.getData().contains("811") || internalVersionResult.getData().contains("812") || internalVersionResult.getData().contains("822")) {
                LogUtils.d(TAG, "This is a 8YM series device");
                mFingerApi = new SM8YMUartApi(mxUartProtocol);
            } else if (internalVersionResult.getData().contains("FPR-220K3-VCOM")) {
                LogUtils.d(TAG, "This is a FPR-220K3-VCOM device");
                mFingerApi = new SM8YMUartApi(mxUartProtocol);
            } else {
                LogUtils.d(TAG, "Unknown equipment");
                MxUartConnector.clear(port);
                MxUartConnector.close(port);
                return MxErrorCode.COMPATIBILITY_ERROR.getCode();
            }
            // The chosen implementation's open result becomes the caller's result; the delegate
            // stays assigned even if that open fails, so destroy can still reach it.
            return mFingerApi.openDevice();
        } else {
            return MxErrorCode.COM_PATH_ERROR.getCode();
        }
    }

    @Override
    public int closeDevice() {
        // From here on the delegate owns the port. This method and every forwarding method below
        // throw NullPointerException if no delegate has been assigned.
        return mFingerApi.closeDevice();
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        // Changes the device's own rate through the delegate but leaves mBaudRate as it was, so a
        // later openDevice still opens at the stored rate.
        return mFingerApi.setDeviceBaudRate(baudRate);
    }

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
        // Uses the context passed to this call, not the one stored by create.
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
    public MxResult<Boolean> setDeviceSerialNumber(String sn) {
        return mFingerApi.setDeviceSerialNumber(sn);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerApi.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer param) {
        // The Integer overload is forwarded as the same boxed value, alongside the no-argument
        // form above.
        return mFingerApi.getStoreMaxNumber(param);
    }

    @Override
    public MxResult<Boolean> lamp(int color, int type) {
        return mFingerApi.lamp(color, type);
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
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        return mFingerApi.getVideoImage(captureConfig);

    }

    @Override
    public MxResult<MxImage> getImage() {
        return mFingerApi.getImage();
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        return mFingerApi.getImage(captureConfig);
    }

    @Override
    public MxResult<Boolean> enroll(int count, int index, boolean check_same) {
        return mFingerApi.enroll(count, index, check_same);
    }

    @Override
    public MxResult<Boolean> enroll(int count, int index, boolean check_same, CaptureConfig captureConfig) {
        return mFingerApi.enroll(count, index, check_same, captureConfig);
    }

    @Override
    public MxResult<Boolean> verify(int type, int index) {
        return mFingerApi.verify(type, index);
    }

    @Override
    public MxResult<Integer> search(int page_start, int page_size) {
        return mFingerApi.search(page_start, page_size);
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
    public MxResult<Boolean> setFeatureType(int type) {
        return mFingerApi.setFeatureType(type);
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int psWorkID, int psBuffID, boolean bisOverwrite) {
        return mFingerApi.fingerEnroll(psWorkID, psBuffID, bisOverwrite);
    }

    @Override
    public MxResult<Boolean> match(int workIdA, int buffIdA, int workIdB, int buffIdB) {
        return mFingerApi.match(workIdA, buffIdA, workIdB, buffIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int workId, int primitiveIds, int threshold) {
        return mFingerApi.fingerSearch(workId, primitiveIds, threshold);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int idxType, int fingerIndex) {
        return mFingerApi.fingerDelete(idxType, fingerIndex);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerApi.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int workId, int buffId, int secureLevel) {
        return mFingerApi.uploadFeature(workId, buffId, secureLevel);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int workId, int buffId, int secureLevel, CaptureConfig captureConfig) {
        return mFingerApi.uploadFeature(workId, buffId, secureLevel, captureConfig);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int workId, int buffId, int type, byte[] featureData) {
        return mFingerApi.downloadFeature(workId, buffId, type, featureData);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int workId, int buffId, int type, byte[] featureData, CaptureConfig captureConfig) {
        return mFingerApi.downloadFeature(workId, buffId, type, featureData, captureConfig);
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int interval) {
        return mFingerApi.getFinalImageAutomatically(interval);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int fileId, int type, byte[] fileData) {
        return mFingerApi.writeFileToDevice(fileId, type, fileData);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int type) {
        return mFingerApi.deleteFileFromDevice(type);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int type) {
        return mFingerApi.readFileFromDevice(type);
    }


    @Override
    public MxResult<byte[]> readFTM() {
        return mFingerApi.readFTM();
    }

    @Override
    public MxResult<byte[]> digest(int nType, int dataSource, byte[] hashSrc) {
        return mFingerApi.digest(nType, dataSource, hashSrc);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int flag) {
        // genRSAKeyAir and genRSAKeyPair are separate delegate methods, and so are outRSAKeyAir
        // and outRSAKeyPair; each call here reaches only its namesake.
        return mFingerApi.genRSAKeyAir(flag);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int flag) {
        return mFingerApi.genRSAKeyPair(flag);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int flag) {
        return mFingerApi.outRSAKeyAir(flag);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int flag) {
        return mFingerApi.outRSAKeyPair(flag);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int flag) {
        return mFingerApi.outRSAPublicKey(flag);
    }

    @Override
    public MxResult<byte[]> signData(int nSign, int nType, byte[] signData) {
        return mFingerApi.signData(nSign, nType, signData);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfo, MXDigitalid digitalID) {
        return mFingerApi.mxGetDeviceInfo(deviceInfo, digitalID);
    }

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalID) {
        // The context comes from this call and is passed through unchanged, like every other
        // argument here.
        return mFingerApi.mxCaptureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalID);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        // The caller's arrays go to the delegate as they are, and its int result is returned
        // unchanged.
        return mFingerApi.tmfGenerateDigestForJni(bAlgType, bDataBuf, iDataLen, bDigestContent, iDigestLen);
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int len, byte[] version) {
        // Answered here without the delegate; returning null means callers must check for null
        // before reading an MxResult.
        return null;
    }

    @Override
    public int upgradeOpen(String path) {
        // Returns -1 for any path, without touching the file or the device.
        return -1;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] path, DownloadProgressCallback callback) {
        // Returns null like enterUpgrade; the callback is never invoked.
        return null;
    }

    /**
     * Assigned in openDevice once the version string matches a known series, and set to null by
     * destroy; it is null before that.
     */
    private FingerApi mFingerApi;
    private Context mContext;
}
