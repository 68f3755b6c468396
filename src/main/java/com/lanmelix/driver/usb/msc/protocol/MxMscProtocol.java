/*
 * Declares the operations a fingerprint device offers behind one interface. They cover image
 * capture and resolution, feature templates (enroll, search, match, delete, upload, download), LED
 * and finger detection, serial and manufacturer data, keys, signing and certificates, firmware
 * upgrade and reboot. Every method but setAESStatus returns an MxResult, which wraps the value and
 * the outcome. captureCompressEncryptAndSign also fills the CaptureDetail passed in.
 */
package com.lanmelix.driver.usb.msc.protocol;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;

public interface MxMscProtocol {

    MxResult<MxImage> getFinalImage();

    MxResult<MxImage> getFinalImageAutomatically(int callBackInfo);

    MxResult<MxImage> getMidImage();

    MxResult<MxImage> uploadImage();

    MxResult<int[]> getImageDPI();

    MxResult<Boolean> readImage();

    MxResult<Boolean> autoExposure(int callBackInfo);

    MxResult<Boolean> setFeatureType(int nNewType);

    MxResult<Integer> getFeatureType();

    MxResult<Boolean> fingerEnroll(int nNewId, int nMergeNum, boolean isCheckFeature);

    MxResult<Integer> fingerSearch(int fakeTimes, int nMergeNum, int nSafeLevel);

    MxResult<Boolean> fingerDelete(int nStartIndex, int nEndIndex);

    MxResult<Boolean> fingerErase();

    MxResult<Boolean> match(int nFeatureType, int nSafeLevel, int nRound, int nNum);

    MxResult<byte[]> uploadFeature(int nFingerId, int nFeatureType, int featureLength);

    MxResult<Boolean> downloadFeature(int nFingerId, int nFeatureType, byte[] buffer);

    MxResult<Boolean> checkVersion(String versionInfo);

    MxResult<Boolean> lamp(int nColor, int nState);

    MxResult<Boolean> detectFinger();

    MxResult<Boolean> setDeviceSerialNumber(String sn);

    MxResult<String> getDeviceSerialNumber();

    MxResult<String[]> getManufacturerInfo();

    MxResult<String[]> getDeviceFactoryInfo();

    MxResult<byte[]> algHandshake(byte[] buff, int nCount, int timeout);

    /**
     * The only method with no MxResult, so its caller gets no outcome back.
     */
    void setAESStatus(boolean bEnable);

    MxResult<Boolean> setAESKey(byte[] bys);

    MxResult<byte[]> digest(int nFlag, int nCount, byte[] buffSign);

    MxResult<byte[]> signData(int nType, int nLength, byte[] buffSign);

    MxResult<Boolean> enterUpgrade();

    MxResult<Boolean> upgrade(int checkID, byte[] buffer);

    MxResult<Boolean> reboot();

    MxResult<String> getDeviceInfo();

    MxResult<String> getBootVersion();
    MxResult<String> getDevUUID();

    @Deprecated
    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail outResult, MXDigitalid mxDigitalid, byte[] baReserve, int nReserveLen, byte[] baOpt, int nOptLen);

    MxResult<Boolean> importCertificate(int nKeyType, int nLen, byte[] keyContext);

    MxResult<byte[]> exportCertificate(int nType);

    MxResult<String> getStoreMaxNumber();

    /**
     * This overload takes a finger ID and returns an int array, where the one without arguments
     * returns a String.
     */
    MxResult<int[]> getStoreMaxNumber(Integer fingerID);

    MxResult<Boolean> genRSAKeyAir(int nKeyIndex);

    MxResult<byte[]> outRSAKeyAir(int nKeyIndex);

    MxResult<int[]> getImageWidthHeight();
}
