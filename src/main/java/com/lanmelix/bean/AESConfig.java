package com.lanmelix.bean;

/**
 * AES session key for encrypted capture (CaptureConfig.AES_DEVICE / AES_HOST).
 */
public class AESConfig {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
