package com.brivetec.finger;

import com.ixtavex.fingerprint.FirRecords;
import com.ixtavex.fingerprint.ISOANSI;
import com.ixtavex.fingerprint.ImageCodecs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;

/**
 * Stand-in for the sensor's native image converter (libFingerprintImage behind
 * {@link FingerprintImage}): converts a raw 8-bit grey frame (format 0) to an 8-bit grey BMP
 * (format 1), JPEG, JPEG 2000 or PNG, WSQ, and BMP, WSQ, JPEG, JPEG 2000 or PNG back to raw, through
 * the codecs in {@link ImageCodecs}, and to ISO finger image records ({@link FirRecords}) holding WSQ
 * or JPEG 2000; raw2Bmp tints the grey ramp with a spot colour. What it cannot
 * read or write answers null with size 0.
 */
@Implements(FingerprintImage.class)
public class ShadowFingerprintImage {

    /** Spot colours by spotColorType: 0 black (plain grey), 1 red, 2 green, 3 blue. */
    private static final int[] SPOT_COLOURS = {0x000000, 0xFF0000, 0x00FF00, 0x0000FF};

    @RealObject
    private FingerprintImage image;

    @Implementation
    protected static byte[] convertImage(byte[] srcImgData, int srcImgFmt, int destImgFmt, int[] width,
                                         int[] height, int[] dpi, int[] size, double[] compressionRatio) {
        byte[] out = null;
        if (srcImgFmt == FingerprintImage.IMAGE_FORMAT_NO_BIT_PACKING && destImgFmt == FingerprintImage.IMAGE_FORMAT_BIT_PACKED) {
            out = bmp(srcImgData, width[0], height[0], dpi[0], SPOT_COLOURS[0]);
        } else if (srcImgFmt == FingerprintImage.IMAGE_FORMAT_NO_BIT_PACKING) {
            out = ImageCodecs.encode(destImgFmt, srcImgData, width[0], height[0], dpi[0], compressionRatio[0], 0);
        } else if (destImgFmt == FingerprintImage.IMAGE_FORMAT_NO_BIT_PACKING && srcImgData != null) {
            ImageCodecs.Image img = ImageCodecs.decode(srcImgFmt, srcImgData, srcImgData.length);
            if (img != null) {
                width[0] = img.width;
                height[0] = img.height;
                dpi[0] = img.dpi;
                out = img.raw;
            }
        }
        size[0] = out == null ? 0 : out.length;
        return out;
    }

    @Implementation
    protected byte[] convert2Wsq(double compressionRatio, String wsqVerStr) {
        return ImageCodecs.encode(ImageCodecs.WSQ, image.raw, image.width, image.height, image.dpi, compressionRatio, 0);
    }

    /** An ISO 19794-4 (2005) finger image record holding the image as WSQ. */
    @Implementation
    protected byte[] convert2WsqCompressedIso(double compressionRatio, String wsqVerStr) {
        return isoRecord(ISOANSI.TYPE_WSQ, compressionRatio);
    }

    /** An ISO 19794-4 (2005) finger image record holding the image as JPEG 2000. */
    @Implementation
    protected byte[] convert2Jpeg2000CompressedIso(double compressionRatio) {
        return isoRecord(ISOANSI.TYPE_J2K, compressionRatio);
    }

    private byte[] isoRecord(int compression, double ratio) {
        ImageCodecs.Image img = ImageCodecs.crop(image.raw, image.width, new int[]{0, 0, image.width, image.height}, image.dpi);
        return FirRecords.write(ISOANSI.TYPE_ISO2005, Collections.singletonList(img), compression, ratio, 0);
    }

    /** An 8-bit BMP whose palette runs from the spot colour (black pixels) to white; null for an unknown type. */
    @Implementation
    protected static byte[] raw2Bmp(byte[] data, int width, int height, int dpi, int spotColorType) {
        if (spotColorType < 0 || spotColorType >= SPOT_COLOURS.length || data == null || data.length < width * height) return null;
        return bmp(data, width, height, dpi, SPOT_COLOURS[spotColorType]);
    }

    private static byte[] bmp(byte[] srcImgData, int w, int h, int dpi, int spot) {
        int stride = (w + 3) / 4 * 4;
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
        int pixelsPerMetre = (int) Math.round(dpi / 0.0254);
        putInt(bmp, 38, pixelsPerMetre);
        putInt(bmp, 42, pixelsPerMetre);
        putInt(bmp, 46, 256);
        for (int i = 0; i < 256; i++) {
            for (int c = 0; c < 3; c++) {
                int s = spot >> (8 * c) & 0xff;     // blue, green, red
                bmp[54 + 4 * i + c] = (byte) (s + (255 - s) * i / 255);
            }
        }
        for (int y = 0; y < h; y++) {
            System.arraycopy(srcImgData, y * w, bmp, 1078 + (h - 1 - y) * stride, w);
        }
        return bmp;
    }

    private static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) b[offset + i] = (byte) (value >> (8 * i));
    }
}
