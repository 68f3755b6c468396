/*
 * Carries device metadata as ten String properties, each with a plain getter and setter, plus a
 * toString that prints them all; no method transforms or validates a value.
 */
package com.lanmelix.bean;

public class MXDeviceInfo {
    //设备状态
    private String serviceStatus;
    //MDS 版本
    private String mdsVersion;
    //设备目的
    private String purpose;
    //CL 级别
    private String certificationLevel;
    //设备运行环境
    private String environment;
    //规范版本
    private String specVersion;
    //请求类型
    private String requestType;
    //固件版本
    private String fwVersion;
    //Devicesub id
    private String deviceSubId;
    //设备信息 Header
    private String deviceInfoHeader;

    /**
     * Leaves every field null until its setter is called.
     */
    public MXDeviceInfo() {
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    /**
     * Setters store the reference as given, including null or an empty string.
     */
    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getMdsVersion() {
        return mdsVersion;
    }

    public void setMdsVersion(String mdsVersion) {
        this.mdsVersion = mdsVersion;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getCertificationLevel() {
        return certificationLevel;
    }

    public void setCertificationLevel(String certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getDeviceSubId() {
        return deviceSubId;
    }

    public void setDeviceSubId(String deviceSubId) {
        this.deviceSubId = deviceSubId;
    }

    /**
     * deviceInfoHeader is stored like the others; nothing here builds it from the other fields.
     */
    public String getDeviceInfoHeader() {
        return deviceInfoHeader;
    }

    public void setDeviceInfoHeader(String deviceInfoHeader) {
        this.deviceInfoHeader = deviceInfoHeader;
    }

    /**
     * Prints each field between single quotes in declaration order, and a field never set appears
     * as 'null', for example MXDeviceInfo{serviceStatus='null', ...}. Quotes inside values are not
     * escaped, so the output cannot be split back into fields reliably.
     */
    @Override
    public String toString() {
        return "MXDeviceInfo{" +
                "serviceStatus='" + serviceStatus + '\'' +
                ", mdsVersion='" + mdsVersion + '\'' +
                ", purpose='" + purpose + '\'' +
                ", certificationLevel='" + certificationLevel + '\'' +
                ", environment='" + environment + '\'' +
                ", specVersion='" + specVersion + '\'' +
                ", requestType='" + requestType + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", deviceSubId='" + deviceSubId + '\'' +
                ", deviceInfoHeader='" + deviceInfoHeader + '\'' +
                '}';
    }
}
