/*
 * Callback that receives a preview MxImage along with a FingerApi and a CaptureConfig.
 */
package com.lanmelix.callback;

import com.lanmelix.bean.CaptureConfig;
import com.brivetec.finger.MxImage;
import com.lanmelix.driver.FingerApi;

public interface FpPreviewCallBack {

    void onFrame( FingerApi fingerApi, CaptureConfig captureConfig, MxImage mxImage);
}
