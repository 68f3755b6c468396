package com.brivetec.finger;

import android.graphics.Bitmap;

/**
 * Each preview frame comes both as a displayable Bitmap and as its raw bytes.
 */
public interface OnPreviewListener {
    /**
     * Image data preview callback.
     *
     * @param image    Used to get image preview.
     * @param rawImage The raw image.
     */
    void preview(Bitmap image, byte[] rawImage);
}
