/*
 * Holds seven String properties describing a digital ID, each with a plain getter and setter, plus
 * a toString listing them all.
 */
package com.lanmelix.bean;

public class MXDigitalid {

    //时间戳
    private String timeStamp;
    //设备子类型
    private String deviceSubType;
    //类型
    private String type;
    //设备提供商
    private String deviceProvider;
    //设备提供商的 ID
    private String deviceProviderID;
    //数字 ID Header
    private String digitalIDHeader;
    //附加参数
    private String additionalParams;

    /**
     * All fields start null.
     */
    public MXDigitalid() {
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * The timestamp is kept as free text; no format is parsed or enforced.
     */
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDeviceSubType() {
        return deviceSubType;
    }

    public void setDeviceSubType(String deviceSubType) {
        this.deviceSubType = deviceSubType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceProvider() {
        return deviceProvider;
    }

    public void setDeviceProvider(String deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    public String getDeviceProviderID() {
        return deviceProviderID;
    }

    public void setDeviceProviderID(String deviceProviderID) {
        this.deviceProviderID = deviceProviderID;
    }

    public String getDigitalIDHeader() {
        return digitalIDHeader;
    }

    public void setDigitalIDHeader(String digitalIDHeader) {
        this.digitalIDHeader = digitalIDHeader;
    }

    /**
     * additionalParams is a single String, so any structure inside it is left to whoever writes
     * and reads it.
     */
    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }

    /**
     * Same format as MXDeviceInfo.toString: quoted values in declaration order, null shown as
     * 'null', no escaping.
     */
    @Override
    public String toString() {
        return "MXDigitalid{" +
                "timeStamp='" + timeStamp + '\'' +
                ", deviceSubType='" + deviceSubType + '\'' +
                ", type='" + type + '\'' +
                ", deviceProvider='" + deviceProvider + '\'' +
                ", deviceProviderID='" + deviceProviderID + '\'' +
                ", digitalIDHeader='" + digitalIDHeader + '\'' +
                ", additionalParams='" + additionalParams + '\'' +
                '}';
    }
}
