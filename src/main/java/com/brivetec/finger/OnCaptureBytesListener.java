package com.brivetec.finger;

import android.graphics.Bitmap;

/**
 * The template, the rendered Bitmap and the source bytes arrive together in one call.
 */
public interface OnCaptureBytesListener {
    /**
     * Capture callback.
     *
     * @param res The result of the get image operation,is RESULT_OK if the operation succeeds, another error code otherwise.
     * @param template The finger template.
     * @param image The finger image data.
     * @param imageData The finger image source data.
     */
    void capture(int res, byte[] template, Bitmap image, byte[] imageData);
}
