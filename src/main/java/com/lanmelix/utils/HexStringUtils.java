package com.lanmelix.utils;

/**
 * Upper-case hex text of bytes and numbers, for log lines only.
 */
public class HexStringUtils {

    public static String bytesToHexString(byte[] src) {
        return src == null ? "" : bytesToHexString(src, 0, src.length);
    }

    /** The first n bytes (fewer when src is shorter). */
    public static String bytesToHexString(byte[] src, int n) {
        return src == null ? "" : bytesToHexString(src, 0, Math.min(n, src.length));
    }

    public static String bytesToHexString(byte[] src, int offset, int len) {
        if (src == null || offset < 0 || len <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len && i < src.length; i++) {
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    /** v as n upper-case hex digits, zero-padded on the left. */
    public static String toString(int v, int n) {
        String hex = Integer.toHexString(v).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < n; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }
}
