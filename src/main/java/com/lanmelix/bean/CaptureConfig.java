/*
 * Holds the settings for one fingerprint capture: lfd, latent and NFIQ levels, an area-score
 * threshold, a timeout, an encryption mode with its AESConfig, and an optional preview callback.
 * It can be filled through its own chained setters starting from newInstance, or through the
 * nested Builder. Builder.build creates a CaptureConfig and copies each of its eight fields across
 * through those same setters. Neither path checks values, and nothing here reads them beyond the
 * getters.
 */
package com.lanmelix.bean;

import com.lanmelix.callback.FpPreviewCallBack;

public class CaptureConfig {

    /**
     * These defaults (0, 3, 3) are repeated in Builder; changing one copy without the other makes
     * newInstance and Builder.build start from different configurations.
     */
    private int lfdLevel = 0, latentLevel = 3, nfiqLevel = 3;

    /**
     * Stored as a long although the timeout constants are int, so 8 * 1000 widens to 8000 here.
     */
    private long timeout = CaptureConfig.DEFAULT_TIMEOUT;

    private int areaScore = CaptureConfig.DEFAULT_AREA_SCORE;

    public final static int DEFAULT_AREA_SCORE = 25;//默认面积分的阈值

    /**
     * The timeout constants share the timeout field with ordinary millisecond values, so 0 and
     * negative numbers carry a special meaning instead of being durations.
     */
    public final static int TIMEOUT_TRY_ONCE = 0;//尝试一次

    public final static int TIMEOUT_FOREVER = -1;//永远等待

    @Deprecated
    public final static int TIMEOUT_ORIGINAL_IMAGE = -2;//返回一次原始图像

    public final static int DEFAULT_TIMEOUT = 8 * 1000;//默认超时8s

    /**
     * AESStatus takes one of these three ints, but setAESStatus accepts any int without checking
     * against them.
     */
    public final static int AES_DEVICE = 2;//设备加密模式

    public final static int AES_HOST = 1;//主机加密模式

    public final static int AES_NONE = 0;//不加密模式

    private int AESStatus = AES_NONE;//默认不加密模式

    private AESConfig AESConfig;//加密参数设置

    private FpPreviewCallBack previewCallBack;

    public FpPreviewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    /**
     * Every setter returns this so calls can be chained, which build relies on.
     */
    public CaptureConfig setPreviewCallBack(FpPreviewCallBack previewCallBack) {
        this.previewCallBack = previewCallBack;
        return this;
    }

    public static CaptureConfig newInstance() {
        return new CaptureConfig();
    }

    public CaptureConfig setLfdLevel(int lfdLevel) {
        this.lfdLevel = lfdLevel;
        return this;
    }

    public CaptureConfig setLatentLevel(int latentLevel) {
        this.latentLevel = latentLevel;
        return this;
    }

    public CaptureConfig setNfiqLevel(int nfiqLevel) {
        this.nfiqLevel = nfiqLevel;
        return this;
    }

    /**
     * No range check: negative values, including the constants above, are kept exactly as given.
     */
    public CaptureConfig setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public CaptureConfig setAreaScore(int areaScore) {
        this.areaScore = areaScore;
        return this;
    }

    public CaptureConfig setAESConfig(com.lanmelix.bean.AESConfig AESConfig) {
        this.AESConfig = AESConfig;
        return this;
    }

    public CaptureConfig setAESStatus(int AESStatus) {
        this.AESStatus = AESStatus;
        return this;
    }

    public int getAESStatus() {
        return AESStatus;
    }

    public com.lanmelix.bean.AESConfig getAESConfig() {
        return AESConfig;
    }

    public int getAreaScore() {
        return areaScore;
    }

    public int getLfdLevel() {
        return lfdLevel;
    }

    public int getLatentLevel() {
        return latentLevel;
    }

    public int getNfiqLevel() {
        return nfiqLevel;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Mirrors the outer class's fields and defaults so a configuration can be assembled before any
     * CaptureConfig exists.
     */
    public static class Builder {

        private int lfdLevel = 0, latentLevel = 3, nfiqLevel = 3;

        private int areaScore = CaptureConfig.DEFAULT_AREA_SCORE;

        private long timeout = CaptureConfig.DEFAULT_TIMEOUT;

        private int AESStatus = AES_NONE;//默认不加密模式

        private AESConfig AESConfig;//加密参数设置

        private FpPreviewCallBack previewCallBack;

        public Builder setLfdLevel(int lfdLevel) {
            this.lfdLevel = lfdLevel;
            return this;
        }

        public Builder setLatentLevel(int latentLevel) {
            this.latentLevel = latentLevel;
            return this;
        }

        public Builder setNfiqLevel(int nfiqLevel) {
            this.nfiqLevel = nfiqLevel;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setAreaScore(int areaScore) {
            this.areaScore = areaScore;
            return this;
        }

        public Builder setAESConfig(AESConfig AESConfig) {
            this.AESConfig = AESConfig;
            return this;
        }

        public Builder setAESStatus(int AESStatus) {
            this.AESStatus = AESStatus;
            return this;
        }

        public Builder setPreviewCallBack(FpPreviewCallBack previewCallBack) {
            this.previewCallBack = previewCallBack;
            return this;
        }

        /**
         * Each call builds a fresh CaptureConfig, so one Builder can produce several configs.
         * Setter order does not matter because every setter writes a separate field. AESConfig and
         * previewCallBack are passed by reference, so configs built from the same Builder share
         * those objects.
         */
        public CaptureConfig build() {
            return new CaptureConfig()
                    .setAESStatus(AESStatus)
                    .setAESConfig(AESConfig)
                    .setLfdLevel(lfdLevel)
                    .setLatentLevel(latentLevel)
                    .setNfiqLevel(nfiqLevel)
                    .setAreaScore(areaScore)
                    .setPreviewCallBack(previewCallBack)
                    .setTimeout(timeout);
        }
    }
}
