package com.ixtavex.fingerprint;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the vendor's native matching algorithm (libfingerprint-isoansi-lib behind
 * {@link ISOANSI}): no served package extracts or matches these template formats. It is plain and
 * deterministic: a template is the ridge orientation field of the image on a grid, the score says
 * how closely two orientation fields agree. The algorithm's own licence (zzInit) always refuses.
 * template() and score() are the entry points for other stand-ins (e.g. a fingerprint module's).
 */
@Implements(ISOANSI.class)
public class ShadowISOANSI {

    /** Cells per side of the grid the orientation field is sampled on. */
    public static final int GRID = 12;
    /** Bytes before the cells; the cells hold (angle in degrees 0..180, coherence 0..255) pairs. */
    public static final int HEADER = 64;
    public static final int SIZE = HEADER + 2 * GRID * GRID;
    /** Where FingerAlgAPI reads the minutiae count: MIAIXS, ISO 2005, ANSI 2004, ANSI 2009, ISO 2011. */
    private static final int[] COUNT_INDEXES = {19, 27, 29, 37, 51};
    /** A cell carries ridges when its gradients are strong and mostly in one direction. */
    private static final int MIN_ENERGY = 100, MIN_COHERENCE = 128;

    /** The template of an 8-bit grey image; the number of ridge cells stands in for the minutiae count. */
    public static byte[] template(byte[] img, int w, int h) {
        byte[] t = new byte[SIZE];
        int ridgeCells = 0;
        for (int c = 0; c < GRID * GRID; c++) {
            int x0 = Math.max(1, c % GRID * w / GRID), x1 = Math.min(w - 1, (c % GRID + 1) * w / GRID);
            int y0 = Math.max(1, c / GRID * h / GRID), y1 = Math.min(h - 1, (c / GRID + 1) * h / GRID);
            double gxx = 0, gyy = 0, gxy = 0;
            int n = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++, n++) {
                    int gx = (img[y * w + x + 1] & 0xff) - (img[y * w + x - 1] & 0xff);
                    int gy = (img[(y + 1) * w + x] & 0xff) - (img[(y - 1) * w + x] & 0xff);
                    gxx += gx * gx;
                    gyy += gy * gy;
                    gxy += gx * gy;
                }
            }
            if (n == 0 || (gxx + gyy) / n < MIN_ENERGY) continue;
            double coherence = Math.hypot(gxx - gyy, 2 * gxy) / (gxx + gyy);
            double angle = Math.toDegrees(Math.atan2(2 * gxy, gxx - gyy) / 2) + 90;
            t[HEADER + 2 * c] = (byte) Math.round(angle);
            t[HEADER + 2 * c + 1] = (byte) Math.round(coherence * 255);
            if (coherence * 255 >= MIN_COHERENCE) ridgeCells++;
        }
        for (int index : COUNT_INDEXES) t[index] = (byte) ridgeCells;
        return t;
    }

    /** 0..100: agreement of the orientations over the cells where either template has ridges. */
    public static int score(byte[] t1, byte[] t2) {
        double sum = 0;
        int either = 0;
        for (int c = 0; c < GRID * GRID; c++) {
            boolean r1 = (t1[HEADER + 2 * c + 1] & 0xff) >= MIN_COHERENCE;
            boolean r2 = (t2[HEADER + 2 * c + 1] & 0xff) >= MIN_COHERENCE;
            if (r1 || r2) either++;
            if (r1 && r2) {
                sum += Math.cos(Math.toRadians(2 * ((t1[HEADER + 2 * c] & 0xff) - (t2[HEADER + 2 * c] & 0xff))));
            }
        }
        return either == 0 ? 0 : (int) Math.round(100 * Math.max(0, sum) / either);
    }

    /** The algorithm's licence: refused (-100005, authorisation code verification failed). */
    @Implementation
    protected static int zzInit(Context ctx, String contect) {
        return -100005;
    }

    /** The algorithm's device authorisations (module, TMF20, SM861): refused like zzInit. */
    @Implementation
    protected static int zzInitDevice(Context ctx) {
        return -100005;
    }

    @Implementation
    protected static int zzInitTMF20(Context ctx) {
        return -100005;
    }

    @Implementation
    protected static int zzInitSM861(Context ctx) {
        return -100005;
    }

    /** Success is 1, except for the on-card format (6), whose success is 0. */
    @Implementation
    protected static int zzFingerprintFeatureExtract(int type, byte[] imgData, int imgWidth, int imgHeight,
                                                     byte[] OutResult, int featureLength) {
        byte[] t = template(imgData, imgWidth, imgHeight);
        System.arraycopy(t, 0, OutResult, 0, Math.min(t.length, OutResult.length));
        return type == ISOANSI.TYPE_ISOOnCard ? 0 : 1;
    }

    @Implementation
    protected static int zzFingerprintFeatureMatchScore(int type, byte[] template1, byte[] template2, int nSize) {
        return score(template1, template2);
    }

    /** Percent (0..100) of the image's grid cells that carry ridges: the finger's area on the sensor. */
    public static int area(byte[] img, int w, int h) {
        return (template(img, w, h)[COUNT_INDEXES[0]] & 0xff) * 100 / (GRID * GRID);
    }

    @Implementation
    protected static int zzCalcFingerArea(byte[] rawImg, int iWidth, int iHeight) {
        return area(rawImg, iWidth, iHeight);
    }

    /** NFIQ 1 (best) .. 5 (worst): how clear the ridges are, the mean coherence of the cells with ridges. */
    @Implementation
    protected static int zzGetQualityNFIQScore(byte[] imgData, int imgWidth, int imgHeight) {
        byte[] t = template(imgData, imgWidth, imgHeight);
        int sum = 0, cells = 0;
        for (int c = 0; c < GRID * GRID; c++) {
            int coherence = t[HEADER + 2 * c + 1] & 0xff;
            if (coherence >= MIN_COHERENCE) {
                sum += coherence;
                cells++;
            }
        }
        return cells == 0 ? 5 : Math.min(5, 1 + (255 - sum / cells) / 32);
    }

    // Image compression (FingerAlgAPI's compressWSQ / compressJPEG2000 / decompressWSQ /
    // decompressJPEG2000) through ImageCodecs: 1 on success; -100015 for a type other than WSQ (2) or
    // JPEG 2000 (4), -100012 / -100013 when the data can't be compressed / read, -100008 when the
    // output buffer is too small.

    /** Parameters as FingerAlgAPI passes them: width, height, dpi, pixels, ratio, output, its length, type. */
    @Implementation
    protected static int zzCompress(int width, int height, int dpi, byte[] raw, int ratio, byte[] out, int[] outLen, int type) {
        if (type != ISOANSI.TYPE_WSQ && type != ISOANSI.TYPE_J2K) return -100015;
        byte[] data = ImageCodecs.encode(type, raw, width, height, dpi, ratio, 0);
        if (data == null) return -100012;
        if (out == null || out.length < data.length) return -100008;
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 1;
    }

    @Implementation
    protected static int zzDecompress(byte[] in, int inLen, byte[] out, int[] dpi, int[] width, int[] height, int type) {
        if (type != ISOANSI.TYPE_WSQ && type != ISOANSI.TYPE_J2K) return -100015;
        ImageCodecs.Image img = ImageCodecs.decode(type, in, inLen);
        if (img == null) return -100013;
        if (out.length < img.raw.length) return -100008;
        System.arraycopy(img.raw, 0, out, 0, img.raw.length);
        width[0] = img.width;
        height[0] = img.height;
        dpi[0] = img.dpi;
        return 1;
    }

    // Quality, match result, multiple-feature compare, search, point drawing and version: from the
    // same orientation field and score() as above.

    /** What the library answers for an image it cannot read, for a template or argument it cannot read, for a mismatch. */
    static final int BAD_IMAGE = -100008, BAD_ARGUMENT = -100015, NOT_MATCHED = -100011;

    static boolean readable(byte[] img, int w, int h) {
        return img != null && w > 2 && h > 2 && img.length >= (long) w * h;
    }

    /** A template of this stand-in: its ridge cells are those its count says, with angles 0..180. */
    static boolean valid(byte[] t, int offset) {
        if (t == null || offset < 0 || t.length - offset < SIZE) return false;
        int ridgeCells = 0;
        for (int c = 0; c < GRID * GRID; c++) {
            if ((t[offset + HEADER + 2 * c] & 0xff) > 180) return false;
            if ((t[offset + HEADER + 2 * c + 1] & 0xff) >= MIN_COHERENCE) ridgeCells++;
        }
        for (int index : COUNT_INDEXES) if ((t[offset + index] & 0xff) != ridgeCells) return false;
        return ridgeCells > 0;
    }

    /** The score a safety level (1..5) asks for: 30, 40 … 70; the default level 3 asks for 50. */
    static int matchScore(int safeLevel) {
        return 20 + 10 * safeLevel;
    }

    /** 0..100: the mean coherence over all cells, those without ridges counting 0 (clear ridges over the whole frame). */
    @Implementation
    protected static int zzGetQualityScore(byte[] imgData, int imgWidth, int imgHeight) {
        if (!readable(imgData, imgWidth, imgHeight)) return BAD_IMAGE;
        byte[] t = template(imgData, imgWidth, imgHeight);
        int sum = 0;
        for (int c = 0; c < GRID * GRID; c++) {
            int coherence = t[HEADER + 2 * c + 1] & 0xff;
            if (coherence >= MIN_COHERENCE) sum += coherence;
        }
        return sum * 100 / (255 * GRID * GRID);
    }

    /** 1 when the two templates score at least what the safety level asks for, NOT_MATCHED when not. */
    @Implementation
    protected static int zzFingerprintFeatureMatchResult(int type, byte[] template1, byte[] template2, int nSize) {
        if (!valid(template1, 0) || !valid(template2, 0) || nSize < 1 || nSize > 5) return BAD_ARGUMENT;
        return score(template1, template2) >= matchScore(nSize) ? 1 : NOT_MATCHED;
    }

    /** The templates laid one after another in a multiple-feature template, up to the first that is none. */
    static byte[][] features(byte[] t) {
        int n = 0;
        while (valid(t, n * SIZE)) n++;
        byte[][] features = new byte[n][];
        for (int i = 0; i < n; i++) features[i] = Arrays.copyOfRange(t, i * SIZE, (i + 1) * SIZE);
        return features;
    }

    /** 0..100: for each feature of the first template its best score in the second, averaged. */
    @Implementation
    protected static int zzFingerprintFeatureMatchScore_MultipleFeature(int type, byte[] templateData1, byte[] templateData2, int ulFeatureNum) {
        byte[][] first = features(templateData1), second = features(templateData2);
        if (first.length == 0 || second.length == 0) return BAD_ARGUMENT;
        int sum = 0;
        for (byte[] f1 : first) {
            int best = 0;
            for (byte[] f2 : second) best = Math.max(best, score(f1, f2));
            sum += best;
        }
        return sum / first.length;
    }

    /**
     * 1-based place in templateDB (ulPrioValuesNum templates of equal length) of the best template
     * scoring at least what the default safety level asks for; 0 when none does.
     */
    @Implementation
    protected static int zzFingerprintFeatureSearch(int type, byte[] template, int ulPrioValuesNum, byte[] templateDB) {
        if (!valid(template, 0) || templateDB == null || ulPrioValuesNum < 1) return BAD_ARGUMENT;
        int stride = templateDB.length / ulPrioValuesNum, found = 0, bestScore = matchScore(3) - 1;
        for (int i = 0; i < ulPrioValuesNum; i++) {
            if (!valid(templateDB, i * stride)) return BAD_ARGUMENT;
            int score = score(template, Arrays.copyOfRange(templateDB, i * stride, i * stride + SIZE));
            if (score > bestScore) {
                found = i + 1;
                bestScore = score;
            }
        }
        return found;
    }

    /** Marks each ridge cell of the image with a black 3 x 3 point at its centre. */
    @Implementation
    protected static int zzDrawPointImg(byte[] arrIn, int iWidth, int iHeight) {
        if (!readable(arrIn, iWidth, iHeight)) return BAD_IMAGE;
        byte[] t = template(arrIn, iWidth, iHeight);
        for (int c = 0; c < GRID * GRID; c++) {
            if ((t[HEADER + 2 * c + 1] & 0xff) < MIN_COHERENCE) continue;
            int x = (2 * (c % GRID) + 1) * iWidth / (2 * GRID), y = (2 * (c / GRID) + 1) * iHeight / (2 * GRID);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) arrIn[(y + dy) * iWidth + x + dx] = 0;
            }
        }
        return 1;
    }

    @Implementation
    protected static String zzGetAlgVersion() {
        return "ISOANSI stand-in: ridge orientation field, " + GRID + " x " + GRID + " cells, " + SIZE + "-byte templates";
    }
}
