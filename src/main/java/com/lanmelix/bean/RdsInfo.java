/*
 * Holds six fixed-size byte fields and lays them end to end in one 3344-byte buffer. Setters copy
 * caller bytes into the front of each field, and getStructPoint rebuilds the buffer from the
 * current field contents, so it must be called after the setters to reflect them.
 */
package com.lanmelix.bean;

public class RdsInfo {

    /**
     * Its size is the sum of the field sizes, 64+64+16+64+64+3072 = 3344, so resizing any field
     * means resizing this too.
     */
    byte[] structPoint=new byte[3344];

    byte[] dpId=new byte[64];
    byte[] rdsId=new byte[64];
    byte[] rdsVer=new byte[16];
    byte[] deviceCode=new byte[64];
    byte[] modelId=new byte[64];
    byte[] deviceInfo=new byte[3072];

    /**
     * Copies the fields in declaration order, giving offsets dpId 0, rdsId 64, rdsVer 128,
     * deviceCode 144, modelId 208 and deviceInfo 272, and returns the same internal array on every
     * call.
     */
    public byte[] getStructPoint(){
        int offsetSize=0;
        for (int i=0;i<dpId.length;i++){
            structPoint[i+offsetSize]=dpId[i];
        }
        offsetSize+=dpId.length;
        for (int i=0;i<rdsId.length;i++){
            structPoint[i+offsetSize]=rdsId[i];
        }
        offsetSize+=rdsId.length;
        for (int i=0;i<rdsVer.length;i++){
            structPoint[i+offsetSize]=rdsVer[i];
        }
        offsetSize+=rdsVer.length;
        for (int i=0;i<deviceCode.length;i++){
            structPoint[i+offsetSize]=deviceCode[i];
        }
        offsetSize+=deviceCode.length;
        for (int i=0;i<modelId.length;i++){
            structPoint[i+offsetSize]=modelId[i];
        }
        offsetSize+=modelId.length;
        for (int i=0;i<deviceInfo.length;i++){
            structPoint[i+offsetSize]=deviceInfo[i];
        }
        offsetSize+=deviceInfo.length;
        return structPoint;
    }

    /**
     * Copies into the start of the 64-byte field. Null or empty input is ignored, input longer
     * than 64 bytes makes arraycopy throw, and bytes past a shorter input keep their earlier
     * values.
     */
    public void setDpId(byte[] dpId) {
        if (dpId != null && dpId.length > 0) {
            System.arraycopy(dpId, 0, this.dpId, 0, dpId.length);
        }
    }

    public void setRdsId(byte[] rdsId) {
        if (rdsId != null && rdsId.length > 0) {
            System.arraycopy(rdsId, 0, this.rdsId, 0, rdsId.length);
        }
    }

    public void setRdsVer(byte[] rdsVer) {
        if (rdsVer != null && rdsVer.length > 0) {
            System.arraycopy(rdsVer, 0, this.rdsVer, 0, rdsVer.length);
        }
    }

    public void setDeviceCode(byte[] deviceCode) {
        if (deviceCode != null && deviceCode.length > 0) {
            System.arraycopy(deviceCode, 0, this.deviceCode, 0, deviceCode.length);
        }
    }

    public void setModelId(byte[] modelId) {
        if (modelId != null && modelId.length > 0) {
            System.arraycopy(modelId, 0, this.modelId, 0, modelId.length);
        }
    }

    public void setDeviceInfo(byte[] deviceInfo) {
        if (deviceInfo != null && deviceInfo.length > 0) {
            System.arraycopy(deviceInfo, 0, this.deviceInfo, 0, deviceInfo.length);
        }
    }
}
