/*
 * Converts shorts and ints to and from 2- and 4-byte arrays, and adds up byte ranges as unsigned
 * values. The writers and readers are independent static methods that share no state. A value
 * survives a round trip only when it is read back in the same byte order it was written in.
 */
package com.lanmelix.utils;

/**
 * Byte-order conversions for the module protocols: the *High forms are big-endian, the others
 * little-endian.
 */
public class BytesUtils {

    public static byte[] short2BytesHigh(short s) {
        // The shift drops the low byte and the cast keeps only the low 8 bits, so 0x1234 gives
        // {0x12, 0x34}; short2Bytes gives {0x34, 0x12}.
        return new byte[]{(byte) (s >> 8), (byte) s};
    }

    public static byte[] short2Bytes(short s) {
        return new byte[]{(byte) s, (byte) (s >> 8)};
    }

    public static byte[] int2BytesHigh(int i) {
        return new byte[]{(byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i};
    }

    public static byte[] int2Bytes(int i) {
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    public static int bytesToIntHigh(byte[] b) {
        return bytesToIntHigh(b, 0);
    }

    public static int bytesToIntHigh(byte[] b, int off) {
        // Each byte is masked with 0xFF so that a negative byte such as 0x80 adds only 0x80, not
        // the sign-extended 0xFFFFFF80 that would overwrite the higher bytes; off + 3 must lie
        // inside b.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static short bytes2ShortHigh(byte[] b) {
        return bytes2ShortHigh(b, 0);
    }

    public static short bytes2ShortHigh(byte[] b, int off) {
        // The cast keeps 16 bits, so {0xFF, 0xFF} reads as -1.
        return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
    }

    public static short bytes2Short(byte[] b) {
        return bytes2Short(b, 0);
    }

    public static short bytes2Short(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
    }

    /** Unsigned sum of b[from] .. b[toExclusive - 1]. */
    public static int sum(byte[] b, int from, int toExclusive) {
        int sum = 0;
        for (int i = from; i < toExclusive; i++) {
            // Masking counts each byte as 0..255, so {0xFF, 0x01} sums to 256, not 0; an empty
            // range gives 0.
            sum += b[i] & 0xFF;
        }
        return sum;
    }
}
