/*
 * Declares the command set of a UART fingerprint device: device settings, identity and version
 * queries, image capture and upload, feature enrollment, search, matching and storage, key and
 * certificate work, signing, and firmware upgrade. Every method except setAESStatus returns an
 * MxResult that carries either the typed data or a failure, so callers check success before
 * reading the data. setAESStatus only switches a flag and returns nothing, while setAESKey sends a
 * key package and reports the outcome.
 */
package com.lanmelix.driver.uart.protocol;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;

public interface MxUartProtocol {

    void setAESStatus(boolean isAesEnabled);

    MxResult<Boolean> setAESKey(byte[] aesKeyPkg);


    /**
     * comParam is the rate value; the FPR220 class sends only its low 16 bits.
     */
    MxResult<Boolean> setDeviceBaudRate(int comParam);

    MxResult<String> getDevUUID();

    MxResult<String> getDeviceInfo();

    MxResult<String[]> getDeviceFactoryInfo();

    MxResult<Boolean> setDeviceFactoryInfo(String factoryInfo, String Model);

    MxResult<Boolean> setDeviceSerialNumber(String sn);

    MxResult<String> getDeviceSerialNumber();

    MxResult<String> getDeviceInternalVersion();

    MxResult<Boolean> detectFinger();

    MxResult<Integer> captureImages();

    MxResult<MxImage> getFinalImage();

    MxResult<MxImage> uploadImage();

    MxResult<MxImage> getFinalImageAutomatically(int timeout);

    MxResult<int[]> getImageWidthHeight();

    MxResult<Boolean> lamp(int id, int statue);

    MxResult<Boolean> fingerErase();

    MxResult<Boolean> fingerEnroll(int model, int flag, boolean is_macing);

    MxResult<Boolean> fingerDelete(int index1, int index2);

    MxResult<Integer> fingerSearch(int model, int index1, int index2);

    MxResult<Boolean> match(int model, int index1, int index2, int minscore);

    MxResult<byte[]> uploadFeature(int model, int index1);

    MxResult<Boolean> downloadFeature(int model, int flag, byte[] ID);

    /**
     * The two overloads of this name differ in their results: with a model the result is an int
     * array, and without one it is a string.
     */
    MxResult<int[]> getStoreMaxNumber(Integer model);

    MxResult<String> getStoreMaxNumber();

    MxResult<String[]> getManufacturerInfo();

    MxResult<Boolean> genRSAKeyAir(int nndKeyBits);

    MxResult<byte[]> outRSAKeyAir(int nndKeyBits);

    MxResult<Boolean> importCertificate(int nndCertIndex, int nndCertDataLen, byte[] nndCertDataBuffer);

    MxResult<byte[]> exportCertificate(int nndCertIndex);

    MxResult<byte[]> digest(int nndDigestIndex, int nndDigestLen, byte[] nndDigestBuffer);

    MxResult<byte[]> algHandshake(byte[] nndCipherDataBuffer, int nndKeyLen, int isSm2Encrypt);

    MxResult<byte[]> signData(int nndDsIndex, int nndDigestLen, byte[] nndSignBuffer);

    /**
     * One call takes the capture request and detail, the signing identity, the key material and
     * two int options, and returns a single byte array.
     */
    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest req,
                                                   CaptureDetail captureDetail,
                                                   MXDigitalid signInfo,
                                                   byte[] privateKey, int miniFsLzKeyBits,
                                                   byte[] publicKey, int miniFsIsTcm);

    /**
     * The firmware upgrade is split into two calls that each take a type and a byte package.
     */
    MxResult<Boolean> enterUpgrade(int nndType, byte[] packFirmwareWithAppLicense);

    MxResult<Boolean> upgrade(int nndType, byte[] packWithSign);

    MxResult<Integer> getFeatureType();

    MxResult<Boolean> setFeatureType(int nndMode);
}
