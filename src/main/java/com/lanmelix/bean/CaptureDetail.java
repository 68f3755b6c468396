/*
 * Plain mutable holder that SM92MSVcApi passes, together with a CaptureRequest, to the protocol's
 * captureCompressEncryptAndSign. Setters store values unchecked, so passing null replaces the
 * empty default and the getter then returns null.
 */
package com.lanmelix.bean;

/**
 * Capture details that the module signs with the capture; unset text fields are empty.
 */
public class CaptureDetail {

    /**
     * Text fields start as empty strings, not null, so a detail built without calling every setter
     * still carries a value for each.
     */
    private String type = "";
    private String bioSubType = "";
    /**
     * Not initialised, so an unset score is 0.
     */
    private int requestedScore;
    private String deviceId = "";
    private String deviceSubId = "";
    private String previousHash = "";
    private String additionalParams = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBioSubType() {
        return bioSubType;
    }

    public void setBioSubType(String bioSubType) {
        this.bioSubType = bioSubType;
    }

    public int getRequestedScore() {
        return requestedScore;
    }

    /**
     * Any int is stored, because no range is enforced here.
     */
    public void setRequestedScore(int requestedScore) {
        this.requestedScore = requestedScore;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSubId() {
        return deviceSubId;
    }

    public void setDeviceSubId(String deviceSubId) {
        this.deviceSubId = deviceSubId;
    }

    public String getPreviousHash() {
        return previousHash;
    }

    public void setPreviousHash(String previousHash) {
        this.previousHash = previousHash;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        this.additionalParams = additionalParams;
    }
}
