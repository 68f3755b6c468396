/*
 * Declares the command set that a device protocol implementation must provide, with no behaviour
 * of its own. Every method except setAESStatus wraps its reply in an MxResult typed to the
 * payload: Boolean for every set method and for the action calls, and byte[], String, Integer,
 * int[], String[] or MxImage for those returning data.
 */
package com.lanmelix.driver.usb.vc.protocol;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;

public interface MxVcProtocol {

    MxResult<byte[]> base64Encode(byte[] srcData, int strip);

    MxResult<String[]> getManufacturerInfo();

    MxResult<String> getDevUUID();

    MxResult<String> getDeviceInfo();

    MxResult<String> getDeviceInternalVersion();

    MxResult<String> getDeviceSerialNumber();

    MxResult<Boolean> setDeviceSerialNumber(String serialNumber);

    MxResult<String[]> getDeviceFactoryInfo();

    MxResult<Boolean> setDeviceFactoryInfo(String key, String value);

    MxResult<Boolean> setAESKey(byte[] key);

    MxResult<byte[]> getRandomData(int length);

    MxResult<Boolean> upgrade(int imageSize, byte[] imageData);

    MxResult<Boolean> enterUpgrade(int imageType, byte[] timeout);

    MxResult<byte[]> algHandshake(byte[] input, int length, int index);

    MxResult<byte[]> digest(int type, int length, byte[] data);

    MxResult<int[]> getImageWidthHeight();

    MxResult<Boolean> detectFinger();

    MxResult<Boolean> cancelCaptureInner();

    MxResult<Boolean> cancelCapture();

    MxResult<Boolean> lamp(int color, int flash);

    MxResult<Integer> captureImages();

    MxResult<byte[]> captureExtractSignEncrypt(byte[] extract, int slot);

    MxResult<MxImage> uploadImage();

    MxResult<MxImage> getFinalImage();

    MxResult<MxImage> getFinalImageAutomatically(int timeout);

    /**
     * The key and the vector each come with a separate int length, so the caller must pass counts
     * that match the arrays it supplies.
     */
    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest,
                                                   CaptureDetail captureDetail,
                                                   MXDigitalid mxDigitalid,
                                                   byte[] aesKey,
                                                   int keyLength,
                                                   byte[] vector,
                                                   int vectorLength);

    MxResult<Boolean> genRSAKeyAir(int certId);

    MxResult<Boolean> importCertificate(int certId, int imageSize, byte[] imageData);

    MxResult<Boolean> setFeatureType(int featureType);

    MxResult<Integer> getFeatureType();

    MxResult<byte[]> uploadFeature(int position, int featureType);

    MxResult<Boolean> downloadFeature(int position, int featureType, byte[] featureData);

    MxResult<Boolean> match(int searchStartIndex, int matchNumber, int count, int security);

    MxResult<Integer> fingerSearch(int searchStartIndex, int matchNumber, int security);

    MxResult<Boolean> fingerErase();

    MxResult<Boolean> fingerEnroll(int dstPosition, int count, boolean overwriteFlag);

    MxResult<Boolean> fingerDelete(int position, int count);

    MxResult<String> getStoreMaxNumber();

    /**
     * Overloads the no-argument getStoreMaxNumber through its boxed Integer parameter, which also
     * admits null, and returns an int[] instead of a String.
     */
    MxResult<int[]> getStoreMaxNumber(Integer size);

    MxResult<Boolean> writeLocationData(int position, int length, byte[] data);

    MxResult<byte[]> readLocationData(int position);

    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    MxResult<byte[]> signData(int alg, int count, byte[] pkcs8Hash);

    MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] indata, int indataSize,
                                               byte[] key, int keySize,
                                               byte[] aad, int aadSize,
                                               byte[] iv, int ivSize);

    /**
     * Mirrors the encryption signature exactly; as with any AES-GCM, reversing an encryption needs
     * the same key, aad and iv, with their sizes.
     */
    MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] indata, int indataSize,
                                               byte[] key, int keySize,
                                               byte[] aad, int aadSize,
                                               byte[] iv, int ivSize);

    MxResult<Boolean> setL0L1Mode(int mode);

    MxResult<Integer> getL0L1Mode();

    MxResult<byte[]> outRSAPublicKey(int index);

    MxResult<byte[]> outRSAKeyAir(int index);

    MxResult<byte[]> exportCertificate(int index);

    /**
     * The only method here that returns void rather than an MxResult, so callers get no outcome
     * from toggling this flag.
     */
    void setAESStatus(boolean enable);
}
