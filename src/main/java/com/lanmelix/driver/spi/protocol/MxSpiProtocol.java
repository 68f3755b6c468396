package com.lanmelix.driver.spi.protocol;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.brivetec.finger.MxImage;
import com.lanmelix.common.MxResult;

/**
 * Command set for a fingerprint module reached over SPI. Each call reports its outcome and data
 * through MxResult, except setAESStatus.
 */
public interface MxSpiProtocol {
    /**
     * get Internal Version
     */
    MxResult<String> getDeviceInternalVersion();
    MxResult<String> getDevUUID();
    MxResult<String[]> getDeviceFactoryInfo();
    MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model);
    MxResult<String> getDeviceInfo();

    MxResult<String> getDeviceSerialNumber();

    MxResult<Boolean> setDeviceSerialNumber(String sn);

    MxResult<String> getStoreMaxNumber();

    /**
     * The boxed Integer parameter is the only thing that separates this from the no-argument
     * overload. An int argument reaches it through autoboxing.
     */
    MxResult<int[]> getStoreMaxNumber(Integer param);

    MxResult<Boolean> lamp(int color, int type);

    MxResult<MxImage> getFinalImage();

    /**
     * Change behaviour of getting image
     * If there is a finger on the cmos module, waiting for taking off the finger automatically ,
     * otherwise, end the process
     *
     * @param interval : get image interval
     */
    MxResult<MxImage> getFinalImageAutomatically(int interval);

    MxResult<Boolean> fingerEnroll(int psWorkID,int psBuffID, boolean bisOverwrite);

    /**
     * delete the feature at the specified feature index
     * @param idxType
     * @param fingerIndex
     * @return
     */
    MxResult<Boolean> fingerDelete(int idxType, int fingerIndex);

    MxResult<Boolean> fingerErase();

    MxResult<byte[]> uploadFeature(int idType, int fingerIndex);

    MxResult<Boolean> downloadFeature(int idType, int fingerIndex, byte[] feature);

    MxResult<Boolean> match(int idxType1, int fingerIndex1, int idxType2, int fingerIndex2);
    /**
     * search the finger in the inner database
     * @param buffer_id
     * @return finger id.
     */
    MxResult<Integer> fingerSearch(int buffer_id, int finger_ids, int score);

    MxResult<Integer> getFeatureType();

    MxResult<Boolean> setFeatureType(int type);

    MxResult<Boolean> detectFinger();

    MxResult<Integer> captureImages();

    MxResult<int[]> getImageWidthHeight();

    MxResult<MxImage> uploadImage();

    /**
     * enter upgrade mode.
     * @param recvType
     * @param metaData upgrade file header information
     * @return
     */
    MxResult<Boolean> enterUpgrade(int recvType, byte[] metaData);
    /**
     * enterUpgrade takes the upgrade file header; the flash data itself goes through this call.
     */
    MxResult<Boolean> upgrade(int mode, byte[] flashdata);
    MxResult<byte[]> digest(int nType, int dataSource, byte[] data);

    MxResult<byte[]> exportCertificate(int index);

    MxResult<Boolean> importCertificate(int index, int length, byte[] content);

    MxResult<String[]> getManufacturerInfo();

    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    MxResult<byte[]> algHandshake(byte[] ftmData, int nType, int flag);

    /**
     * Returns nothing, so a caller cannot learn from this call whether the AES setting took
     * effect.
     */
    void setAESStatus(boolean isOpen);

    MxResult<Boolean> setAESKey(byte[] password);

    MxResult<Boolean> genRSAKeyAir(int keyId);

    MxResult<byte[]> outRSAKeyAir(int keyId);

    MxResult<byte[]> signData(int keyId, int signType, byte[] input);

    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalID, byte[] deviceInfo, int flag, byte[] extraBytes, int captureExtraLength);
}
