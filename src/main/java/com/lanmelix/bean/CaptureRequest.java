/*
 * Plain mutable holder of request text and a timeout, read by SM92MSVcApi's capture path. That
 * path base64-decodes the encryption certificate from it and derives the certificate's RSA public
 * key and a base64 digest. It then passes the whole object on to the protocol together with those
 * values. Setters store values unchecked.
 */
package com.lanmelix.bean;

/**
 * Capture request that the module signs with the capture; unset text fields are empty.
 */
public class CaptureRequest {

    /**
     * Text fields default to empty strings, so getters return non-null until a setter stores null.
     */
    private String env = "";
    private String purpose = "";
    private String specVersion = "";
    /**
     * Unset, it is 0, and no unit or range is applied here.
     */
    private int timeOut;
    private String captureTime = "";
    private String transactionId = "";
    private String domainUri = "";
    private String timeStamp = "";
    private String ftmCertHeader = "";
    private String deviceCertHeader = "";
    //base64 encryption certificate
    private String mosipEncryptCert = "";
    private String deviceServiceVersion = "";
    private String additionalParams = "";

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(String captureTime) {
        this.captureTime = captureTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getDomainUri() {
        return domainUri;
    }

    public void setDomainUri(String domainUri) {
        this.domainUri = domainUri;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getFtmCertHeader() {
        return ftmCertHeader;
    }

    public void setFtmCertHeader(String ftmCertHeader) {
        this.ftmCertHeader = ftmCertHeader;
    }

    public String getDeviceCertHeader() {
        return deviceCertHeader;
    }

    public void setDeviceCertHeader(String deviceCertHeader) {
        this.deviceCertHeader = deviceCertHeader;
    }

    /**
     * The capture path decodes this with B64Decode and passes its char count as the byte count,
     * which matches for ASCII base64 text. A decoded length of zero or less fails the capture with
     * BASE64_DECODE_FAILED, and the decoded certificate must fit in 5120 bytes.
     */
    public String getMosipEncryptCert() {
        return mosipEncryptCert;
    }

    /**
     * Must not be null, because the capture path calls getBytes and length on this value before
     * any check.
     */
    public void setMosipEncryptCert(String mosipEncryptCert) {
        this.mosipEncryptCert = mosipEncryptCert;
    }

    public String getDeviceServiceVersion() {
        return deviceServiceVersion;
    }

    public void setDeviceServiceVersion(String deviceServiceVersion) {
        this.deviceServiceVersion = deviceServiceVersion;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }
}
