/*
 * Turns fingerprint image bytes into 8-bit grayscale MxImage objects. decodeBytes checks the
 * leading bytes and routes data to the FIR or WSQ decoders, which call the supplied FingerAlgAPI
 * into a fixed scratch buffer. Other input goes to decodeImage, which lets Android's BitmapFactory
 * decode the bitmap and then averages each pixel's colour channels into one gray byte. Each
 * decoder returns null on failure rather than throwing.
 */
package com.brivetec.finger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanmelix.algorithm.FingerAlgAPI;

import java.io.FileInputStream;
import java.util.Arrays;

public class FpImageUtils {
    public static MxImage decodeBytes(byte[] data, FingerAlgAPI fingerAPI) {
        // The length check protects isFIR, which reads bytes[0] to bytes[3]; null or shorter input
        // gives null.
        if (data == null || data.length < 4) {
            return null;
        }
        // The cheap fixed-signature FIR and WSQ checks run first; isImage's BitmapFactory decode
        // is the fallback.
        if (isFIR(data)) {
            Log.d("ImageType", "FIR");
            // compression data
            return decodeFIR(data, fingerAPI);
        } else if (isWSQ(data)) {
            // compression data
            Log.d("ImageType", "WSQ");
            return decodeWSQ(data, fingerAPI);
        } else if (isImage(data)) {
            Log.d("ImageType", "Image");
            return FpImageUtils.decodeImage(data);
        }
        return null;
    }

    /**
     * Compares the first three bytes to a fixed signature, so callers must supply at least three
     * bytes.
     */
    public static boolean isWSQ(byte[] bytes) {
        return bytes[0] == (byte) 0xFF &&
                bytes[1] == (byte) 0xA0 &&
                bytes[2] == (byte) 0xFF;
    }

    /**
     * Compares the first four bytes to a fixed signature.
     */
    public static boolean isFIR(byte[] bytes) {
        return bytes[0] == 0x46 &&
                bytes[1] == 0x49 &&
                bytes[2] == 0x52 &&
                bytes[3] == 0x00;
    }

    public static boolean isImage(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return !(width == 0 || height == 0);
    }

    public static MxImage decodeImage(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.d("IMAGE SIZE", "width: " + width);
        Log.d("IMAGE SIZE", "height: " + height);
        // One int per pixel in row-major order, since the stride passed equals width.
        int[] argbs = new int[width * height];
        bitmap.getPixels(argbs, 0, width, 0, 0, width, height);
        byte[] rawFromARGB = getRawFromARGB(argbs, width, height);
        // The decoded MIME type becomes the tag, e.g. image/png.
        return new MxImage(rawFromARGB, width, height, options.outMimeType);
    }

    public static MxImage decodeWSQ(byte[] data, FingerAlgAPI fingerAPI) {
        // Fixed output buffer, so a decoded image must fit in 200000 bytes.
        byte[] out = new byte[200000];
        int[] outWidth = new int[1];
        int[] outHeight = new int[1];
        int[] ppi = new int[1];
        int res = fingerAPI.decompressWSQ(data, data.length, out, outWidth, outHeight, ppi);
        if (res == 0) {
            // Trims the buffer to width*height, e.g. 256x360 keeps the first 92160 bytes.
            return new MxImage(Arrays.copyOf(out, outWidth[0] * outHeight[0]), outWidth[0], outHeight[0], "WSQ");
        }
        return null;
    }

    public static MxImage decodeFIR(byte[] data, FingerAlgAPI fingerAPI) {
        byte[] out = new byte[200000];
        int[] outWidth = new int[1];
        int[] outHeight = new int[1];
        int[] ppi = new int[1];
        byte[] compressionAlg = new byte[1];

        int res = fingerAPI.decompressFIR(data, out, compressionAlg, ppi, outWidth, outHeight);
        if (res == 0) {
            String fmt;
            // A compression byte of 0x02 is labelled FIR-WSQ, and any other value FIR-JPEG2000.
            if (compressionAlg[0] == 0x02) {
                fmt = "FIR-WSQ";
            } else {
                fmt = "FIR-JPEG2000";
            }
            return new MxImage(Arrays.copyOf(out, outWidth[0] * outHeight[0]), outWidth[0], outHeight[0], fmt);
        }
        return null;
    }

    private static byte[] readFile(String path) {
        FileInputStream fp = null;
        try {
            fp = new FileInputStream(path);
            int size = fp.available();
            byte[] data = new byte[size];
            int readSize = fp.read(data, 0, data.length);
            // A short read trims the array to the bytes actually read; any exception yields an
            // empty array instead of null.
            if (readSize != size) {
                data = Arrays.copyOf(data, readSize);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            if (fp != null) {
                try {
                    fp.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param argbs  length=width*height
     * @param width  pixels
     * @param height pixels
     * @return grey scale [0x00, 0xFF]
     */
    public static byte[] getRawFromARGB(int[] argbs, int width, int height) {
        if (width == 0) {
            throw new IllegalArgumentException("width can not be 0");
        } else if (height == 0) {
            throw new IllegalArgumentException("height can not be 0");
        } else if (argbs.length != width * height) {
            throw new IllegalArgumentException("argbs length error");
        }
        byte[] data = new byte[width * height];
        // Averages red, green and blue with alpha ignored, e.g. 0xFF102030 gives (16+32+48)/3 =
        // 32; values above 127 read back negative as signed bytes.
        for (int i = 0; i < argbs.length; i++) {
            int argb = argbs[i];
            // 0xFFRRGGBB gray
            int gray = ((argb >> 16 & 0xFF) +
                    (argb >> 8 & 0xFF) +
                    (argb & 0xFF)) / 3;
            data[i] = (byte) gray;
        }
        return data;
    }
}
