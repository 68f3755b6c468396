package com.brivetec.finger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the sensor's native image converter (libFingerprintImage behind
 * {@link FingerprintImage}): converts a raw 8-bit grey frame (format 0) to an 8-bit grey BMP
 * (format 1), the one conversion the SDK's capture uses; other conversions answer null.
 */
@Implements(FingerprintImage.class)
public class ShadowFingerprintImage {

    @Implementation
    protected static byte[] convertImage(byte[] srcImgData, int srcImgFmt, int destImgFmt, int[] width,
                                         int[] height, int[] dpi, int[] size, double[] compressionRatio) {
        if (srcImgFmt != FingerprintImage.IMAGE_FORMAT_NO_BIT_PACKING
                || destImgFmt != FingerprintImage.IMAGE_FORMAT_BIT_PACKED) {
            size[0] = 0;
            return null;
        }
        int w = width[0], h = height[0], stride = (w + 3) / 4 * 4;
        byte[] bmp = new byte[1078 + stride * h];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 1078);          // pixels after the 14 + 40 byte headers and 256 palette entries
        putInt(bmp, 14, 40);
        putInt(bmp, 18, w);
        putInt(bmp, 22, h);             // positive height: rows bottom-up
        bmp[26] = 1;                    // planes
        bmp[28] = 8;                    // bits per pixel
        putInt(bmp, 34, stride * h);
        int pixelsPerMetre = (int) Math.round(dpi[0] / 0.0254);
        putInt(bmp, 38, pixelsPerMetre);
        putInt(bmp, 42, pixelsPerMetre);
        putInt(bmp, 46, 256);
        for (int i = 0; i < 256; i++) {
            bmp[54 + 4 * i] = bmp[55 + 4 * i] = bmp[56 + 4 * i] = (byte) i;
        }
        for (int y = 0; y < h; y++) {
            System.arraycopy(srcImgData, y * w, bmp, 1078 + (h - 1 - y) * stride, w);
        }
        size[0] = bmp.length;
        return bmp;
    }

    private static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) b[offset + i] = (byte) (value >> (8 * i));
    }
}
