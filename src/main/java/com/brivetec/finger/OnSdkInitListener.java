package com.brivetec.finger;

/**
 * Reports the initialization result together with the device name.
 */
public interface OnSdkInitListener {
    /**
     * SDK initial result callback.
     *
     * @param res        The result of the initialization.
     * @param deviceName Device name.
     */
    void initResult(int res, String deviceName);
}
