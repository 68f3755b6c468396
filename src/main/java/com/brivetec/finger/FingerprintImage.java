package com.brivetec.finger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Finger image data class. */
public class FingerprintImage {
    /**
     * Format codes passed to the native convertImage as both source and destination. The supported
     * codes run 0 to 5 without gaps, and MIN/MAX below are the bounds checked on them.
     */
    public static final int IMAGE_FORMAT_NO_BIT_PACKING = 0, IMAGE_FORMAT_BIT_PACKED = 1, IMAGE_FORMAT_WSQ = 2,
            IMAGE_FORMAT_JPEG = 3, IMAGE_FORMAT_JPEG2000 = 4, IMAGE_FORMAT_PNG = 5;
    /**
     * Returned by detectImageFormat when the file suffix matches none of the known formats.
     */
    public static final int IMAGE_FORMAT_UNKNOWN = -1;
    private static final int IMAGE_FORMAT_MIN = 0, IMAGE_FORMAT_MAX = 5;

    private static final String TAG = FingerprintImage.class.getSimpleName();

    /** Raw gray image data, i.e. width*height bytes. */
    public final byte[] raw;

    /** raw image width. */
    public final int width;

    /** raw image height. */
    public final int height;

    /** raw image dpi, is 500 default if no dpi is given. */
    public final int dpi;

    /**
     * Falls back to 500 dpi when the source gives none.
     */
    FingerprintImage(byte[] raw, int width, int height) {
        this(raw, width, height, 500);
    }

    FingerprintImage(byte[] raw, int width, int height, int dpi) {
        this.raw = raw;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Convert the image data to bmp format.
     *
     * @return bmp format data if success, otherwise null.
     */
    public byte[] convert2Bmp() {
        // Single-element arrays act as in/out parameters for the native call. size starts as the
        // input length and, on return, holds the output size. A result is accepted only if it is
        // non-null and size is positive.
        int[] iWidth = new int[1];
        iWidth[0] = width;
        int[] iHeight = new int[1];
        iHeight[0] = height;
        int[] iDpi = new int[1];
        iDpi[0] = dpi;
        int[] size = new int[1];
        size[0] = raw.length;
        double[] compressionRatio = new double[1];
        // A ratio of 0 is passed here because the BMP path takes no compression setting.
        compressionRatio[0] = 0;

        // BIT_PACKED is the code detectImageFormat assigns to ".bmp", so it is the BMP
        // destination.
        byte[] result = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_BIT_PACKED, iWidth, iHeight, iDpi,
                size, compressionRatio);
        if (result == null || size[0] <= 0) {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
        return result;
    }

    /**
     * Convert the image data to Wsq format, compression ratio = 15, Wsq version "WSQ".
     *
     * @return Wsq format data if success, otherwise null.
     */
    public byte[] convert2Wsq() {
        return convert2Wsq(15.0, "WSQ");
    }

    /**
     * Convert the image data to Wsq format.
     *
     * @param compressionRatio Compression ratio.
     * @param wsqVerStr WSQ version string.
     * @return Wsq format data if success, otherwise null.
     */
    public native byte[] convert2Wsq(double compressionRatio, String wsqVerStr);

    /**
     * Convert the image data to Jpeg format, compression ratio = 90.
     *
     * @return Jpeg format data if success, otherwise null.
     */
    public byte[] convert2Jpeg() {
        // The 90 travels through the same compressionRatio parameter that WSQ and JPEG 2000 use
        // with 15.
        return convert2Jpeg(90);
    }

    /**
     * Convert the image data to Jpeg format.
     *
     * @param compressionRatio Compression ratio.
     * @return Jpeg format data if success, otherwise null.
     */
    public byte[] convert2Jpeg(double compressionRatio) {
        int[] iWidth = new int[1];
        iWidth[0] = width;
        int[] iHeight = new int[1];
        iHeight[0] = height;
        int[] iDpi = new int[1];
        iDpi[0] = dpi;
        int[] size = new int[1];
        size[0] = raw.length;
        double[] ratio = new double[1];
        ratio[0] = compressionRatio;

        // Same in/out contract as convert2Bmp. Only the destination code and the ratio differ.
        byte[] result = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_JPEG, iWidth, iHeight, iDpi, size,
                ratio);
        if (result == null || size[0] <= 0) {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
        return result;
    }

    /**
     * Convert the image data to Jpeg 2000 format, compression ratio = 15.
     *
     * @return Jpeg 2000 format data if success, otherwise null.
     */
    public byte[] convert2Jpeg2000() {
        return convert2Jpeg2000(15.0);
    }

    /**
     * Convert the image data to Jpeg 2000 format.
     *
     * @param compressionRatio Compression ratio.
     * @return Jpeg 2000 format data if success, otherwise null.
     */
    public byte[] convert2Jpeg2000(double compressionRatio) {
        int[] iWidth = new int[1];
        iWidth[0] = width;
        int[] iHeight = new int[1];
        iHeight[0] = height;
        int[] iDpi = new int[1];
        iDpi[0] = dpi;
        int[] size = new int[1];
        size[0] = raw.length;
        double[] ratio = new double[1];
        ratio[0] = compressionRatio;

        // Same in/out contract as convert2Bmp, with the JPEG 2000 destination code.
        byte[] result = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_JPEG2000, iWidth, iHeight, iDpi,
                size, ratio);
        if (result == null || size[0] <= 0) {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
        return result;
    }

    /**
     * Convert the image data to PNG format.
     *
     * @return PNG format data if success, otherwise null.
     */
    public byte[] convert2Png() {
        int[] iWidth = new int[1];
        iWidth[0] = width;
        int[] iHeight = new int[1];
        iHeight[0] = height;
        int[] iDpi = new int[1];
        iDpi[0] = dpi;
        int[] size = new int[1];
        size[0] = raw.length;
        double[] compressionRatio = new double[1];
        compressionRatio[0] = 0;

        // Same in/out contract as convert2Bmp. The ratio is 0 for PNG.
        byte[] result = convertImage(raw, IMAGE_FORMAT_NO_BIT_PACKING, IMAGE_FORMAT_PNG, iWidth, iHeight, iDpi, size,
                compressionRatio);
        if (result == null || size[0] <= 0) {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
        return result;
    }

    /**
     * Not supported.
     *
     * @return Always return null.
     */
    public byte[] convert2NoBitPackingIso() {
        return null;
    }

    /**
     * Not supported.
     *
     * @return Always return null.
     */
    public byte[] convert2BitPackedIso() {
        return null;
    }

    /**
     * Convert the image data to Wsq format after compression, compression ratio = 15, Wsq version "WSQ".
     *
     * @return Wsq format data if success, otherwise null.
     */
    public byte[] convert2WsqCompressedIso() {
        return convert2WsqCompressedIso(15.0, "WSQ");
    }

    /**
     * Convert the image data to Wsq format after compression.
     *
     * @param compressionRatio Compression ratio.
     * @param wsqVerStr WSQ version string.
     * @return Wsq format data if success, otherwise null.
     */
    public native byte[] convert2WsqCompressedIso(double compressionRatio, String wsqVerStr);

    /**
     * Not supported.
     *
     * @return Always return null.
     */
    public byte[] convert2JpegCompressedIso() {
        return null;
    }

    /**
     * Convert the image data to Jpeg 2000 format after compression, compression ratio = 15.
     *
     * @return Jpeg 2000 format data if success, otherwise null.
     */
    public byte[] convert2Jpeg2000CompressedIso() {
        return convert2Jpeg2000CompressedIso(15.0);
    }

    /**
     * Convert the image data to Jpeg 2000 format after compression.
     *
     * @param compressionRatio Compression ratio.
     * @return Jpeg 2000 format data if success, otherwise null.
     */
    public native byte[] convert2Jpeg2000CompressedIso(double compressionRatio);

    /**
     * Not supported.
     *
     * @return Always return null.
     */
    public byte[] convert2PngCompressedIso() {
        return null;
    }

    /**
     * Get the grey scale fingerprint image with a spot color.
     *
     * @param spotColorType Spot color type.
     * @return The object of Android Bitmap class.
     */
    public Bitmap getColoredFingerprint(int spotColorType) {
        // Renders the gray raw data to BMP bytes natively, then lets Android decode those bytes
        // into a Bitmap.
        byte[] bmp = raw2Bmp(raw, width, height, dpi, spotColorType);
        if (bmp == null) {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    private static native int initialize();

    static {
        // Runs when the class loads. Every native method here depends on this library; if it
        // cannot be found, loading throws UnsatisfiedLinkError.
        System.loadLibrary("FingerprintImage");
    }

    private static int detectImageFormat(File srcFile) {
        String fileName = srcFile.getName();
        // The suffix is the text after the last dot. A name without a dot is compared as a whole,
        // so a file named "png" counts as PNG. Matching ignores case, so "scan.JPEG" maps to JPEG.
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        int fmt = -1;
        if ("raw".equalsIgnoreCase(suffix)) {
            fmt = IMAGE_FORMAT_NO_BIT_PACKING;
        } else if ("bmp".equalsIgnoreCase(suffix)) {
            fmt = IMAGE_FORMAT_BIT_PACKED;
        } else if ("wsq".equalsIgnoreCase(suffix)) {
            fmt = IMAGE_FORMAT_WSQ;
        } else if ("jpg".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)) {
            fmt = IMAGE_FORMAT_JPEG;
        } else if ("jp2".equalsIgnoreCase(suffix)) {
            fmt = IMAGE_FORMAT_JPEG2000;
        } else if ("png".equalsIgnoreCase(suffix)) {
            fmt = IMAGE_FORMAT_PNG;
        }
        return fmt;
    }

    public static FingerprintImage fromFile(File srcFile) {
        // Need to detect source image format based on its file extension
        int srcImgFmt = detectImageFormat(srcFile);
        // Raw files are rejected here as well as in fromData, so a ".raw" file never reaches the
        // reader.
        if(srcImgFmt == IMAGE_FORMAT_UNKNOWN ||srcImgFmt == IMAGE_FORMAT_NO_BIT_PACKING ||
                srcImgFmt < IMAGE_FORMAT_MIN || srcImgFmt > IMAGE_FORMAT_MAX) {
            Log.e(TAG, "Image format is not supported.");
            return null;}
            FileInputStream fis = null;
            // ok becomes true only after the read finishes. Any exception leaves it false, and the
            // method returns null.
            boolean ok = false;
            byte[] content = null;
            try {
            fis = new FileInputStream(srcFile);
            content = new byte[fis.available()];
            fis.read(content);
            ok = true;
            } catch (FileNotFoundException e) {
            e.printStackTrace();
            } catch (IOException e) {
            e.printStackTrace();
            } finally {
            // The stream is closed on every path once it has been opened. A failure while closing
            // is only printed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            }
            return ok ? fromData(content, srcImgFmt) : null;

    }

    /** Create FingerprintImage object from given data. */
    public static FingerprintImage fromData(byte[] srcImgData, int srcImgFmt) {
        // Same rejection rule as fromFile: only formats 1 to 5 can be a source.
        if (srcImgFmt == IMAGE_FORMAT_UNKNOWN ||srcImgFmt == IMAGE_FORMAT_NO_BIT_PACKING ||
            srcImgFmt < IMAGE_FORMAT_MIN || srcImgFmt > IMAGE_FORMAT_MAX) {
            Log.e(TAG, "Image format is not supported.");
            return null;
        }
        // Width, height and dpi start at 0 and are filled in by the native converter from the
        // source data.
        int[] iWidth = new int[1];
        int[] iHeight = new int[1];
        int[] iDpi = new int[1];
        int[] size = new int[] { srcImgData.length };
        double[] compressionRatio = new double[] { 0 };

        byte[] raw = convertImage(srcImgData, srcImgFmt, IMAGE_FORMAT_NO_BIT_PACKING, iWidth, iHeight, iDpi, size,
                compressionRatio);
        // Each reported value must be positive. For example, a decoded 256x360 image at 500 dpi
        // yields a 92160-byte raw array.
        if (raw == null || iWidth[0] <= 0 || iHeight[0] <= 0 || iDpi[0] <= 0 || size[0] <= 0) {
            Log.e(TAG, "Image covert failed. ");
            return null;
        }
        return new FingerprintImage(raw, iWidth[0], iHeight[0], iDpi[0]);
    }

    /** Convert image source to another specified format. */
    private static native byte[] convertImage(byte[] srcImgData, int srcImgFmt, int destImgFmt, int[] width,
            int[] height, int[] dpi, int[] size, double[] compressionRatio);

    /**
     * Convert the raw data to bmp format.
     *
     * @param data Grey scale image data.
     * @param width Image width.
     * @param height Image height.
     * @param dpi Image dpi.
     * @param spotColorType Spot color type.
     * @return bmp format data if success, otherwise null.
     */
    private static native byte[] raw2Bmp(byte[] data, int width, int height, int dpi, int spotColorType);
}
