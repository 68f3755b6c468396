package com.brivetec.finger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the tablet's fingerprint sensor (native libFingerprintScanner behind
 * {@link FingerprintScanner}). The sensor is always there; once opened it serves the frame that a
 * test or try has put on it (its "finger": 8-bit grey raw, width*height) until the finger is lifted,
 * and NO_FINGER while it holds none. The result's code is the frame's quality, 0..100.
 */
@Implements(FingerprintScanner.class)
public class ShadowFingerprintScanner {

    private static byte[] frame;
    private static int frameWidth, frameHeight;
    private static boolean opened;

    public static void placeFinger(byte[] raw, int width, int height) {
        frame = raw;
        frameWidth = width;
        frameHeight = height;
    }

    public static void liftFinger() {
        frame = null;
    }

    @Implementation
    protected int open() {
        opened = true;
        return FingerprintScanner.RESULT_OK;
    }

    @Implementation
    protected int close() {
        opened = false;
        return FingerprintScanner.RESULT_OK;
    }

    @Implementation
    protected Result capture() {
        if (!opened) return new Result(FingerprintScanner.DEVICE_NOT_OPEN, null);
        byte[] raw = frame;
        if (raw == null) return new Result(FingerprintScanner.NO_FINGER, null);
        return new Result(contrast(raw), new FingerprintImage(raw.clone(), frameWidth, frameHeight));
    }

    /** The contrast of a grey image: its grey levels' standard deviation, at most 100. */
    public static int contrast(byte[] raw) {
        double sum = 0, squares = 0;
        for (byte b : raw) {
            sum += b & 0xff;
            squares += (b & 0xff) * (b & 0xff);
        }
        double mean = sum / raw.length;
        return (int) Math.min(100, Math.sqrt(squares / raw.length - mean * mean));
    }
}
