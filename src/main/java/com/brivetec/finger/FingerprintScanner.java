package com.brivetec.finger;

import android.content.Context;

/**
 * Process-wide scanner handle backed by native code. Every status is returned as one of the int
 * codes below.
 */
public class FingerprintScanner {
    /** Represent the result is OK. */
    public static final int RESULT_OK = 0;
    /** Represent the result is failed. */
    public static final int RESULT_FAIL = -1000;
    // ---------------------------------------------- device error
    /** The connection is not correct. */
    public static final int WRONG_CONNECTION = -1001;
    /** The device is busy, e.g. capturing a image. */
    public static final int DEVICE_BUSY = -1002;
    /** The device is not open yet. */
    public static final int DEVICE_NOT_OPEN = -1003;
    /** The action is timeout. */
    public static final int TIMEOUT = -1004;
    /** The app has no permission to access the device. */
    public static final int NO_PERMISSION = -1005;
    /** The parameter is wrong. */
    public static final int WRONG_PARAMETER = -1006;
    public static final int DECODE_ERROR = -1007;
    /** The device is opened again. */
    public static final int DEVICE_REOPEN = -1013;

    /** Failed to initialize. */
    public static final int INIT_FAIL = -1008;
    /**
     * The codes are not declared in numeric order. -1008 through -1013 are each used once.
     */
    public static final int UNKNOWN_ERROR = -1009;
    public static final int NOT_SUPPORT = -1010;
    public static final int DEVICE_NOT_FOUND = -1012;
    public static final int NOT_ENOUGH_MEMORY = -1011;

    // ---------------------------------------------------------------
    /** There is no finger. */
    public static final int NO_FINGER = -2005;
    /** The finger is fake. */
    public static final int FAKE_FINGER = -2009;

    // ---------------------------------------------- live finger detection levels
    public static final int LFD_LEVEL_OFF = 0;
    /**
     * Levels rise from LFD_LEVEL_OFF (0) to LFD_LEVEL_ULTRA_HIGH (5).
     */
    public static final int LFD_LEVEL_EXTRA_LOW = 1;
    public static final int LFD_LEVEL_LOW = 2;
    public static final int LFD_LEVEL_MEDIUM = 3;
    public static final int LFD_LEVEL_HIGH = 4;
    public static final int LFD_LEVEL_ULTRA_HIGH = 5;

    /**
     * Shared by every getInstance caller and kept for the life of the process.
     */
    protected static FingerprintScanner scanner = null;

    protected FingerprintScanner(Context context) {
        loadSettings(context);
    }

    /**
     * Only the first call builds the scanner and passes its context to loadSettings. Later calls
     * return that same object and ignore their context argument.
     */
    public static FingerprintScanner getInstance(Context context) {
        if (scanner != null)
            return scanner;
        scanner = new FingerprintScanner(context);
        return scanner;
    }

    /**
     * If this is the first call, loadSettings receives a null context.
     */
    public static FingerprintScanner getInstance() {
        return getInstance(null);
    }

    private native void loadSettings(Context context);

    public native int open();

    public native int close();

    public native Result capture();

    private native void setSpiDevPath(String path);

    /** Set the SPI device path. */
    public void setDevicePath(String path) {
        setSpiDevPath(path);
    }

    /** Set the SPI clock speed. */
    public native void setSpiSpeed(int spi);

    static {
        // Loaded when the class loads, before any native method here can run.
        System.loadLibrary("FingerprintScanner");
    }
}
