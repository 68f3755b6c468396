package com.ixtavex.fingerprint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the finger image records (FIR) that the vendor's fingerprint-isoansi-lib writes and
 * reads, shared by ShadowISOANSI and ShadowFingerprintImage. One plain layout per standard, after
 * ISO/IEC 19794-4 (2005, 2011) and ANSI/INCITS 381 (2004, 2009), all numbers big-endian:
 * <ul>
 * <li>ISO 2005: "FIR\0" "010\0", record length (6), capture device (2), acquisition level (2),
 * finger count (1), scale units (1, 1 = pixels per inch), scan and image resolution across and down
 * (2 each), pixel depth (1), compression (1), reserved (2): 32 bytes. ANSI 2004 and ANSI 2009
 * ("020\0") put a 4-byte CBEFF product id after the record length: 36 bytes. Then per finger: data
 * block length (4), position (1), view count (1), view number (1), quality (1), impression (1),
 * width (2), height (2), reserved (1), the image.</li>
 * <li>ISO 2011: "FIR\0" "020\0", record length (4), representation count (2), certification flag
 * (1), distinct fingers (1): 16 bytes. Then per finger: representation length (4), capture time (9),
 * device technology (1), vendor (2), device type (2), quality blocks (1), position (1), representation
 * number (1), scale units (1), scan and image resolution (2 each), bit depth (1), compression (1),
 * impression (1), width (2), height (2), image length (4), the image.</li>
 * </ul>
 * Compression: 0 none (grey bytes), 2 WSQ, 4 JPEG 2000 (the images through {@link ImageCodecs}).
 * Standards are named by ISOANSI's template format codes.
 */
public final class FirRecords {

    private FirRecords() {
    }

    private static boolean iso2011(int standard) {
        return standard == ISOANSI.TYPE_ISO2011;
    }

    private static int headerLength(int standard) {
        return iso2011(standard) ? 16 : standard == ISOANSI.TYPE_ISO2005 ? 32 : 36;
    }

    private static byte[] version(int standard) {
        return (standard == ISOANSI.TYPE_ISO2005 || standard == ISOANSI.TYPE_ANSI2004 ? "010" : "020").getBytes();
    }

    /**
     * A record of the standard holding each image, compressed at ratio (for maxBytes > 0: as little
     * as fits that record size); null for another standard or compression, or images that can't be
     * compressed or don't fit.
     */
    public static byte[] write(int standard, List<ImageCodecs.Image> images, int compression, double ratio, int maxBytes) {
        if (standard < ISOANSI.TYPE_ANSI2004 || standard > ISOANSI.TYPE_ISO2011 || images.isEmpty()
                || compression != 0 && compression != ISOANSI.TYPE_WSQ && compression != ISOANSI.TYPE_J2K) return null;
        int perImage = iso2011(standard) ? 41 : 14;
        int room = (maxBytes - headerLength(standard)) / images.size() - perImage;
        ByteArrayOutputStream fingers = new ByteArrayOutputStream();
        int dpi = images.get(0).dpi;
        for (int i = 0; i < images.size(); i++) {
            ImageCodecs.Image img = images.get(i);
            byte[] data = compression == 0 ? img.raw
                    : ImageCodecs.encode(compression, img.raw, img.width, img.height, dpi, ratio, maxBytes > 0 ? Math.max(1, room) : 0);
            if (data == null || maxBytes > 0 && data.length > room) return null;
            if (iso2011(standard)) {
                put(fingers, perImage + data.length, 4);
                fingers.write(new byte[15], 0, 15);     // capture time, device technology, vendor, device type, no quality blocks
                put(fingers, 0, 1);                     // position: unknown finger
                put(fingers, i + 1, 1);
                resolution(fingers, dpi);
                put(fingers, 8, 1);
                put(fingers, compression, 1);
                put(fingers, 0, 1);                     // impression: live-scan plain
                put(fingers, img.width, 2);
                put(fingers, img.height, 2);
                put(fingers, data.length, 4);
            } else {
                put(fingers, perImage + data.length, 4);
                put(fingers, 0, 1);                     // position: unknown finger
                put(fingers, 1, 1);                     // one view, view 1
                put(fingers, 1, 1);
                put(fingers, (6 - ShadowISOANSI.zzGetQualityNFIQScore(img.raw, img.width, img.height)) * 20, 1);
                put(fingers, 0, 1);                     // impression: live-scan plain
                put(fingers, img.width, 2);
                put(fingers, img.height, 2);
                put(fingers, 0, 1);
            }
            fingers.write(data, 0, data.length);
        }
        int length = headerLength(standard) + fingers.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('F');
        out.write('I');
        out.write('R');
        out.write(0);
        out.write(version(standard), 0, 3);
        out.write(0);
        if (iso2011(standard)) {
            put(out, length, 4);
            put(out, images.size(), 2);
            put(out, 0, 1);                             // no certification blocks
            put(out, 1, 1);                             // distinct fingers: positions are unknown
        } else {
            put(out, length, 6);
            if (standard != ISOANSI.TYPE_ISO2005) put(out, 0, 4);   // CBEFF product id
            put(out, 0, 4);                             // capture device, acquisition level
            put(out, images.size(), 1);
            resolution(out, dpi);
            put(out, 8, 1);
            put(out, compression, 1);
            put(out, 0, 2);
        }
        byte[] fingerBytes = fingers.toByteArray();
        out.write(fingerBytes, 0, fingerBytes.length);
        return out.toByteArray();
    }

    /** A finger of a record read back: its image and the record's compression. */
    public static final class Finger {
        public final ImageCodecs.Image image;
        public final int compression;

        Finger(ImageCodecs.Image image, int compression) {
            this.image = image;
            this.compression = compression;
        }
    }

    /** The fingers of a whole record of the standard at the start of fir; null when it is no such record. */
    public static List<Finger> read(int standard, byte[] fir) {
        int header = headerLength(standard);
        if (fir == null || fir.length < header || fir[0] != 'F' || fir[1] != 'I' || fir[2] != 'R' || fir[3] != 0
                || fir[4] != version(standard)[0] || fir[5] != version(standard)[1] || fir[6] != version(standard)[2]) return null;
        boolean v2011 = iso2011(standard);
        long length = get(fir, 8, v2011 ? 4 : 6);
        int at = v2011 ? 0 : standard == ISOANSI.TYPE_ISO2005 ? 0 : 4;
        int count = v2011 ? (int) get(fir, 12, 2) : (int) get(fir, 18 + at, 1);
        if (length > fir.length || length < header || count == 0) return null;
        int dpi = v2011 ? 0 : (int) get(fir, 24 + at, 2), compression = v2011 ? 0 : (int) get(fir, 29 + at, 1);
        List<Finger> fingers = new ArrayList<>();
        int offset = header;
        for (int i = 0; i < count; i++) {
            int perImage = v2011 ? 41 : 14;
            if (offset + perImage > length) return null;
            long block = get(fir, offset, 4);
            if (v2011) {
                dpi = (int) get(fir, offset + 26, 2);
                compression = (int) get(fir, offset + 31, 1);
            }
            int w = (int) get(fir, offset + (v2011 ? 33 : 9), 2), h = (int) get(fir, offset + (v2011 ? 35 : 11), 2);
            long dataLength = v2011 ? get(fir, offset + 37, 4) : block - perImage;
            if (block != perImage + dataLength || offset + block > length || w == 0 || h == 0) return null;
            byte[] data = java.util.Arrays.copyOfRange(fir, offset + perImage, (int) (offset + block));
            ImageCodecs.Image img = compression == 0
                    ? data.length == w * h ? new ImageCodecs.Image(data, w, h, dpi) : null
                    : ImageCodecs.decode(compression, data, data.length);
            if (img == null || img.width != w || img.height != h) return null;
            fingers.add(new Finger(new ImageCodecs.Image(img.raw, w, h, dpi), compression));
            offset += (int) block;
        }
        return offset == length ? fingers : null;
    }

    /** Scale units (pixels per inch), then scan and image resolution across and down. */
    private static void resolution(ByteArrayOutputStream out, int dpi) {
        put(out, 1, 1);
        for (int i = 0; i < 4; i++) put(out, dpi, 2);
    }

    private static void put(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.write((int) (value >> (8 * i)));
    }

    private static long get(byte[] b, int offset, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) v = v << 8 | (b[offset + i] & 0xff);
        return v;
    }
}
