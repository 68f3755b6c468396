package com.ixtavex.fingerprint;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor's native matching algorithm (libfingerprint-isoansi-lib behind
 * {@link ISOANSI}): no served package extracts or matches these template formats. It is plain and
 * deterministic: a template is the ridge orientation field of the image on a grid, the score says
 * how closely two orientation fields agree. The algorithm's own licence (zzInit) always refuses.
 * template() and score() are the entry points for other stand-ins (e.g. a fingerprint module's).
 * Its image compression, finger image records and finger segmentation go through ImageCodecs and
 * FirRecords.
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
            if ((t[HEADER + 2 * c + 1] & 0xff) >= MIN_COHERENCE) ridgeCells++;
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
        return data == null ? -100012 : copyOut(data, out, outLen);
    }

    /** data into out and its length into outLen: 1, or -100008 when out is too small. */
    private static int copyOut(byte[] data, byte[] out, int[] outLen) {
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

    /**
     * Marks each ridge cell of the image with a black 3 x 3 point on its ridges: at the darkest of
     * the pixels its gradients read (the cell and the ring around it), in the image as it came.
     */
    @Implementation
    protected static int zzDrawPointImg(byte[] arrIn, int iWidth, int iHeight) {
        if (!readable(arrIn, iWidth, iHeight)) return BAD_IMAGE;
        byte[] t = template(arrIn, iWidth, iHeight), img = arrIn.clone();
        for (int c = 0; c < GRID * GRID; c++) {
            if ((t[HEADER + 2 * c + 1] & 0xff) < MIN_COHERENCE) continue;
            int x0 = Math.max(1, c % GRID * iWidth / GRID - 1), x1 = Math.min(iWidth - 2, (c % GRID + 1) * iWidth / GRID);
            int y0 = Math.max(1, c / GRID * iHeight / GRID - 1), y1 = Math.min(iHeight - 2, (c / GRID + 1) * iHeight / GRID);
            int at = y0 * iWidth + x0;
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) if ((img[y * iWidth + x] & 0xff) < (img[at] & 0xff)) at = y * iWidth + x;
            }
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) arrIn[at + dy * iWidth + dx] = 0;
            }
        }
        return 1;
    }

    @Implementation
    protected static String zzGetAlgVersion() {
        return "ISOANSI stand-in: ridge orientation field, " + GRID + " x " + GRID + " cells, " + SIZE + "-byte templates";
    }

    // Finger image records (FingerAlgAPI's makeFIR* / unmakeFIR* / decompressFIR* / makeFirFmr /
    // createTemplateFMFIR*) through FirRecords, one layout per standard: 1 on success (the template
    // and segmentation calls, whose result reaches the caller as it is: how many fingers); -100015 for
    // an unknown compression, -100007 for pixels that don't fill the image, -100012 when the record
    // can't be made (or made small enough), -100013 when the input is no whole record of that
    // standard, -100008 when an output buffer is too small, -100006 when no finger is found.

    private static int makeFir(int standard, byte[] raw, int w, int h, List<int[]> boxes, int compression,
                               double ratio, int maxBytes, byte[] out, int[] outLen) {
        if (compression != 0 && compression != ISOANSI.TYPE_WSQ && compression != ISOANSI.TYPE_J2K) return -100015;
        if (raw == null || w <= 0 || h <= 0 || raw.length < w * h) return -100007;
        List<ImageCodecs.Image> images = new ArrayList<>();
        for (int[] box : boxes) images.add(ImageCodecs.crop(raw, w, box, 500));
        byte[] fir = FirRecords.write(standard, images, compression, ratio, maxBytes);
        return fir == null ? -100012 : copyOut(fir, out, outLen);
    }

    private static List<int[]> whole(int w, int h) {
        return Collections.singletonList(new int[]{0, 0, w, h});
    }

    /** Parameters as FingerAlgAPI passes them: pixels, width, height, ratio, output, compression, record length. */
    @Implementation
    protected static int zzGetFIRbyRatio(byte[] raw, int w, int h, int ratio, byte[] out, int compression, int[] outLen) {
        return makeFir(ISOANSI.TYPE_ISO2005, raw, w, h, whole(w, h), compression, ratio, 0, out, outLen);
    }

    @Implementation
    protected static int zzGetFIRbyRatio_V2011(byte[] raw, int w, int h, int ratio, byte[] out, int compression, int[] outLen) {
        return makeFir(ISOANSI.TYPE_ISO2011, raw, w, h, whole(w, h), compression, ratio, 0, out, outLen);
    }

    @Implementation
    protected static int zzGetFIRbyRatio_ANSI_V2004(byte[] raw, int w, int h, int ratio, byte[] out, int compression, int[] outLen) {
        return makeFir(ISOANSI.TYPE_ANSI2004, raw, w, h, whole(w, h), compression, ratio, 0, out, outLen);
    }

    @Implementation
    protected static int zzGetFIRbyRatio_ANSI_V2009(byte[] raw, int w, int h, int ratio, byte[] out, int compression, int[] outLen) {
        return makeFir(ISOANSI.TYPE_ANSI2009, raw, w, h, whole(w, h), compression, ratio, 0, out, outLen);
    }

    /** The largest record up to maxSize (and the output's length); minSize can't be raised to. */
    @Implementation
    protected static int zzGetFIRbySize(byte[] raw, int w, int h, int minSize, int maxSize, byte[] out, int compression, int[] outLen) {
        return makeFir(ISOANSI.TYPE_ISO2005, raw, w, h, whole(w, h), compression, 0,
                Math.min(maxSize, out == null ? 0 : out.length), out, outLen);
    }

    @Implementation
    protected static int zzGetFIRbySize_V2011(byte[] raw, int w, int h, int minSize, int maxSize, byte[] out, int compression, int[] outLen) {
        return makeFir(ISOANSI.TYPE_ISO2011, raw, w, h, whole(w, h), compression, 0,
                Math.min(maxSize, out == null ? 0 : out.length), out, outLen);
    }

    /** The record's first finger: pixels, compression, dpi, width, height. */
    private static int unmakeFir(int standard, byte[] fir, byte[] raw, byte[] compression, int[] dpi, int[] w, int[] h) {
        List<FirRecords.Finger> fingers = FirRecords.read(standard, fir);
        if (fingers == null) return -100013;
        ImageCodecs.Image img = fingers.get(0).image;
        if (raw == null || raw.length < img.raw.length) return -100008;
        System.arraycopy(img.raw, 0, raw, 0, img.raw.length);
        compression[0] = (byte) fingers.get(0).compression;
        dpi[0] = img.dpi;
        w[0] = img.width;
        h[0] = img.height;
        return 1;
    }

    @Implementation
    protected static int zzDecompressFIR(byte[] fir, byte[] raw, byte[] compression, int[] dpi, int[] w, int[] h) {
        return unmakeFir(ISOANSI.TYPE_ISO2005, fir, raw, compression, dpi, w, h);
    }

    @Implementation
    protected static int zzDecompressFIR_V2011(byte[] fir, byte[] raw, byte[] compression, int[] dpi, int[] w, int[] h) {
        return unmakeFir(ISOANSI.TYPE_ISO2011, fir, raw, compression, dpi, w, h);
    }

    @Implementation
    protected static int zzDecompressFIR_ANSI_V2004(byte[] fir, byte[] raw, byte[] compression, int[] dpi, int[] w, int[] h) {
        return unmakeFir(ISOANSI.TYPE_ANSI2004, fir, raw, compression, dpi, w, h);
    }

    @Implementation
    protected static int zzDecompressFIR_ANSI_V2009(byte[] fir, byte[] raw, byte[] compression, int[] dpi, int[] w, int[] h) {
        return unmakeFir(ISOANSI.TYPE_ANSI2009, fir, raw, compression, dpi, w, h);
    }

    /** One template() per finger of the record, SIZE bytes each one after another; answers how many. */
    private static int firTemplates(int standard, byte[] fir, byte[] out) {
        List<FirRecords.Finger> fingers = FirRecords.read(standard, fir);
        if (fingers == null) return -100013;
        if (out == null || out.length < fingers.size() * SIZE) return -100008;
        for (int i = 0; i < fingers.size(); i++) {
            ImageCodecs.Image img = fingers.get(i).image;
            System.arraycopy(template(img.raw, img.width, img.height), 0, out, i * SIZE, SIZE);
        }
        return fingers.size();
    }

    /** Parameters as FingerAlgAPI passes them: record, template format (2..5: all give this stand-in's template), templates. */
    @Implementation
    protected static int zzGetTz_FIR_ISO_V2005_MultipleImg(byte[] fir, int templateFormat, byte[] out) {
        return firTemplates(ISOANSI.TYPE_ISO2005, fir, out);
    }

    @Implementation
    protected static int zzGetTz_FIR_ISO_V2011_MultipleImg(byte[] fir, int templateFormat, byte[] out) {
        return firTemplates(ISOANSI.TYPE_ISO2011, fir, out);
    }

    @Implementation
    protected static int zzGetTz_FIR_ANSI_V2004_MultipleImg(byte[] fir, int templateFormat, byte[] out) {
        return firTemplates(ISOANSI.TYPE_ANSI2004, fir, out);
    }

    @Implementation
    protected static int zzGetTz_FIR_ANSI_V2009_MultipleImg(byte[] fir, int templateFormat, byte[] out) {
        return firTemplates(ISOANSI.TYPE_ANSI2009, fir, out);
    }

    /** Side of the square blocks that segmentation marks as finger or background. */
    private static final int BLOCK = 8;

    /**
     * The boxes {x, y, width, height} of the (at most count) largest dark regions on the light
     * background, left to right: blocks where a fifth of the pixels are darker than midway between
     * the image's dark and light levels, joined with their neighbours; empty when the image has no
     * contrast.
     */
    static List<int[]> fingerBoxes(byte[] raw, int w, int h, int count) {
        List<int[]> boxes = new ArrayList<>();
        if (raw == null || w <= 0 || h <= 0 || raw.length < w * h || count <= 0) return boxes;
        int[] histogram = new int[256];
        for (int i = 0; i < w * h; i++) histogram[raw[i] & 0xff]++;
        int dark = 0, light = 255;
        for (int n = 0; n + histogram[dark] <= w * h / 50; dark++) n += histogram[dark];
        for (int n = 0; n + histogram[light] <= w * h / 50; light--) n += histogram[light];
        if (light - dark < 32) return boxes;
        int threshold = (dark + light) / 2, gw = (w + BLOCK - 1) / BLOCK, gh = (h + BLOCK - 1) / BLOCK;
        boolean[] finger = new boolean[gw * gh];
        for (int b = 0; b < finger.length; b++) {
            int x0 = b % gw * BLOCK, y0 = b / gw * BLOCK, x1 = Math.min(w, x0 + BLOCK), y1 = Math.min(h, y0 + BLOCK), n = 0;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) if ((raw[y * w + x] & 0xff) < threshold) n++;
            }
            finger[b] = n * 5 >= (x1 - x0) * (y1 - y0);
        }
        List<int[]> regions = new ArrayList<>();        // {blocks, x0, y0, x1, y1} in blocks
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < finger.length; start++) {
            if (!finger[start]) continue;
            int[] r = {0, gw, gh, 0, 0};
            finger[start] = false;
            queue.add(start);
            while (!queue.isEmpty()) {
                int b = queue.poll(), bx = b % gw, by = b / gw;
                r[0]++;
                r[1] = Math.min(r[1], bx);
                r[2] = Math.min(r[2], by);
                r[3] = Math.max(r[3], bx + 1);
                r[4] = Math.max(r[4], by + 1);
                for (int next : new int[]{bx > 0 ? b - 1 : -1, bx < gw - 1 ? b + 1 : -1, b - gw, b + gw}) {
                    if (next >= 0 && next < finger.length && finger[next]) {
                        finger[next] = false;
                        queue.add(next);
                    }
                }
            }
            if (r[0] >= 6) regions.add(r);
        }
        regions.sort((a, b) -> b[0] - a[0]);
        for (int[] r : regions.subList(0, Math.min(count, regions.size()))) {
            int x = r[1] * BLOCK, y = r[2] * BLOCK;
            boxes.add(new int[]{x, y, Math.min(w, r[3] * BLOCK) - x, Math.min(h, r[4] * BLOCK) - y});
        }
        boxes.sort((a, b) -> a[0] - b[0]);
        return boxes;
    }

    /** Each box's x, y, width, height, four ints a finger, as far as segInfo holds them. */
    private static void putBoxes(List<int[]> boxes, int[] segInfo) {
        for (int i = 0; segInfo != null && i < boxes.size() * 4 && i < segInfo.length; i++) segInfo[i] = boxes.get(i / 4)[i % 4];
    }

    /** Parameters as FingerAlgAPI passes them: pixels, width, height, finger count, boxes, output image (background whitened). */
    @Implementation
    protected static int zzFingerSegment(byte[] raw, int w, int h, int fingerNum, int[] segInfo, byte[] outImage) {
        List<int[]> boxes = fingerBoxes(raw, w, h, fingerNum);
        if (boxes.isEmpty()) return -100006;
        putBoxes(boxes, segInfo);
        if (outImage != null && outImage.length >= w * h) {
            Arrays.fill(outImage, 0, w * h, (byte) 255);
            for (int[] box : boxes) {
                for (int y = box[1]; y < box[1] + box[3]; y++) System.arraycopy(raw, y * w + box[0], outImage, y * w + box[0], box[2]);
            }
        }
        return boxes.size();
    }

    /** Parameters as FingerAlgAPI passes them: pixels, width, height, the finger's pixels, their width, height. */
    @Implementation
    protected static int zzSingleFingerSegment(byte[] raw, int w, int h, byte[] out, int[] outWidth, int[] outHeight) {
        List<int[]> boxes = fingerBoxes(raw, w, h, 1);
        if (boxes.isEmpty()) return -100006;
        ImageCodecs.Image finger = ImageCodecs.crop(raw, w, boxes.get(0), 500);
        if (out == null || out.length < finger.raw.length) return -100008;
        System.arraycopy(finger.raw, 0, out, 0, finger.raw.length);
        outWidth[0] = finger.width;
        outHeight[0] = finger.height;
        return 1;
    }

    /** A record with one image per finger found; answers how many. */
    private static int segmentFir(int standard, byte[] raw, int w, int h, int fingerNum, int[] segInfo, int ratio,
                                  int compression, byte[] out, int[] outLen) {
        List<int[]> boxes = fingerBoxes(raw, w, h, fingerNum);
        if (boxes.isEmpty()) return -100006;
        putBoxes(boxes, segInfo);
        int ret = makeFir(standard, raw, w, h, boxes, compression, ratio, 0, out, outLen);
        return ret == 1 ? boxes.size() : ret;
    }

    /** Parameters as FingerAlgAPI passes them: pixels, width, height, finger count, boxes, ratio, compression, record, its length. */
    @Implementation
    protected static int zzFingerSegment_GetFIR_Ratio_ISO_V2005(byte[] raw, int w, int h, int fingerNum, int[] segInfo,
                                                             int ratio, int compression, byte[] out, int[] outLen) {
        return segmentFir(ISOANSI.TYPE_ISO2005, raw, w, h, fingerNum, segInfo, ratio, compression, out, outLen);
    }

    @Implementation
    protected static int zzFingerSegment_GetFIR_Ratio_ISO_V2011(byte[] raw, int w, int h, int fingerNum, int[] segInfo,
                                                             int ratio, int compression, byte[] out, int[] outLen) {
        return segmentFir(ISOANSI.TYPE_ISO2011, raw, w, h, fingerNum, segInfo, ratio, compression, out, outLen);
    }

    @Implementation
    protected static int zzFingerSegment_GetFIR_Ratio_ANSI_V2004(byte[] raw, int w, int h, int fingerNum, int[] segInfo,
                                                              int ratio, int compression, byte[] out, int[] outLen) {
        return segmentFir(ISOANSI.TYPE_ANSI2004, raw, w, h, fingerNum, segInfo, ratio, compression, out, outLen);
    }

    @Implementation
    protected static int zzFingerSegment_GetFIR_Ratio_ANSI_V2009(byte[] raw, int w, int h, int fingerNum, int[] segInfo,
                                                              int ratio, int compression, byte[] out, int[] outLen) {
        return segmentFir(ISOANSI.TYPE_ANSI2009, raw, w, h, fingerNum, segInfo, ratio, compression, out, outLen);
    }
}
