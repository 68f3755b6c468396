package com.lanmelix.utils;

public class ArrayUtils {

    /** The parts one after another, in order; a null part counts as empty. */
    public static byte[] merge(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        byte[] merged = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, merged, pos, part.length);
                pos += part.length;
            }
        }
        return merged;
    }
}
