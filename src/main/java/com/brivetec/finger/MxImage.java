package com.brivetec.finger;

/**
 * Decoded image with one gray byte per pixel (width*height) when built by FpImageUtils.
 */
public class MxImage {
    public final byte[] data;
    public final int width;
    public final int height;
    /**
     * Unlike the other fields, tag can be changed. FpImageUtils stores a format label or MIME type
     * in it.
     */
    public Object tag;
    /**
     * Capture time in ms, set by the com.lanmelix drivers' automatic capture.
     */
    public long time;

    public MxImage(byte[] data, int width, int height) {
        this(data, width, height, null);
    }

    /**
     * Form used by the com.lanmelix drivers; no caller reads x back, so it is not kept.
     */
    public MxImage(int width, int height, int x, byte[] data) {
        this(data, width, height, null);
    }

    public MxImage(byte[] data, int width, int height, Object tag) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "MxImage{" +
                ", width=" + width +
                ", height=" + height +
                ", data=" + (data == null ? 0 : data.length) +
                ", tag=" + tag +
                '}';
    }
}
