/*
 * Builds finger image records with FingerAlgAPI from the whorl frame and reads them back. The ISO
 * 2005 and 2011 formats and the ANSI 2004 and 2009 formats are each checked for size, dpi and
 * compression, and each version is checked to refuse the other's record. A synthetic hand with
 * three ridged fingers is then segmented into boxes. The boxes feed multi-finger records and
 * templates per standard, and a blank hand must fail.
 */
package com.lanmelix.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivetec.finger.FpImageUtils;
import com.brivetec.finger.Frames;
import com.brivetec.finger.MxImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Finger image records made and unmade per standard, and fingers cut from a hand's image into records. */
@RunWith(RobolectricTestRunner.class)
public class FingerAlgAPIFirTest {

    /**
     * WSQ and JPEG2000 are the compression codes passed to the make calls; unmake reports the same
     * code back in type[0].
     */
    private static final int W = Frames.WIDTH, H = Frames.HEIGHT, WSQ = 2, JPEG2000 = 4;
    private final FingerAlgAPI alg = new FingerAlgAPI();
    private final byte[] raw = Frames.finger(true);
    private final byte[] back = new byte[W * H];
    /**
     * These one-element out arrays are shared by every call and assertion helper, so each check
     * reads the values from the call just before it.
     */
    private final int[] w = new int[1], h = new int[1], dpi = new int[1], type = new int[1], size = new int[1];

    private void assertUnmade(int ret, int compression) {
        assertEquals(0, ret);
        assertEquals(W, w[0]);
        assertEquals(H, h[0]);
        assertEquals(500, dpi[0]);
        assertEquals(compression, type[0]);
    }

    @Test
    public void iso2005And2011RecordsMadeAndUnmade() {
        byte[] fir = new byte[W * H];
        assertEquals(0, alg.makeFIR(raw, W, H, WSQ, 10, fir, size));
        MxImage image = FpImageUtils.decodeBytes(fir, alg);
        assertEquals("FIR-WSQ", image.tag);
        assertEquals(W, image.width);
        assertUnmade(alg.unmakeFIR(fir, back, w, h, dpi, type), WSQ);
        // One byte short of the length the make call reported, the record no longer decodes.
        assertNull(FpImageUtils.decodeBytes(Arrays.copyOf(fir, size[0] - 1), alg));
        // Compression code 3 is refused with -100015.
        assertEquals(-100015, alg.makeFIR(raw, W, H, 3, 10, fir, size));

        assertEquals(0, alg.makeFIR2011(raw, W, H, JPEG2000, 10, fir, size));
        assertUnmade(alg.unmakeFIR2011(fir, back, w, h, dpi, type), JPEG2000);
        // A 2011 record does not unmake as a 2005 one.
        assertNotEquals(0, alg.unmakeFIR(fir, back, w, h, dpi, type));

        // FIR by size, then the template of its image matches the finger's
        byte[] fmr = new byte[1024], template = new byte[1024];
        assertEquals(0, alg.makeFirFmr(FingerAlgAPI.ISO_2011, raw, W, H, JPEG2000, fir, size, fmr, new int[1]));
        // makeFirFmr keeps the record within 20480 bytes. Its minutiae record must score at least
        // 80 against a template made from the same raw frame.
        assertTrue(size[0] <= 20480);
        assertEquals(0, alg.createTemplateISO2011(raw, W, H, template));
        assertTrue(alg.compareTemplatesISO2011(fmr, template) >= 80);
    }

    @Test
    public void ansi2004And2009RecordsMadeAndUnmade() {
        byte[] fir = new byte[W * H + 100];
        // Compression 0 stores the pixels as they are, so unmaking returns the raw frame byte for
        // byte.
        assertEquals(0, alg.makeFIRANSI2004(raw, W, H, 0, 1, fir, size));
        assertUnmade(alg.unmakeFIRANSI2004(fir, back, w, h, dpi, type), 0);
        assertArrayEquals(raw, back);
        assertNotEquals(0, alg.unmakeFIRANSI2009(fir, back, w, h, dpi, type));

        assertEquals(0, alg.makeFIRANSI2009(raw, W, H, WSQ, 10, fir, size));
        assertUnmade(alg.unmakeFIRANSI2009(fir, back, w, h, dpi, type), WSQ);
        // A 2009 record cut to 40 bytes fails with -100013.
        assertEquals(-100013, alg.unmakeFIRANSI2009(Arrays.copyOf(fir, 40), back, w, h, dpi, type));
    }

    /** A light hand image with three ridged fingers 60 x 160, at x 50, 170 and 290. */
    private static byte[] hand(int width, int height) {
        byte[] img = new byte[width * height];
        // Background 240 is light, while ridge pixels swing 28 to 228 around 128, so only the
        // fingers read as dark structure.
        Arrays.fill(img, (byte) 240);
        // Centres 80, 200 and 320 with a horizontal radius of 30 give boxes starting at x 50, 170
        // and 290, 60 wide. The vertical radius of 80 around 150 gives y 70 to 230, 160 high.
        for (int cx = 80; cx < 400; cx += 120) {
            for (int y = 70; y < 230; y++) {
                for (int x = cx - 30; x < cx + 30; x++) {
                    if (Math.hypot((x - cx) / 30.0, (y - 150) / 80.0) < 1) {
                        img[y * width + x] = (byte) (128 + 100 * Math.sin(2 * Math.PI * Math.hypot(x - cx, y - 150) / 9));
                    }
                }
            }
        }
        return img;
    }

    @Test
    public void segmentationCutsTheFingersIntoRecords() {
        int width = 400, height = 300;
        byte[] hand = hand(width, height);
        int[] boxes = new int[16];
        byte[] out = new byte[width * height];
        // Up to 4 fingers are allowed but three are found. boxes holds x, y, width and height per
        // finger, within 8 px for position and 16 px for size.
        assertEquals(3, alg.fingerSegment(hand, width, height, 4, boxes, out));
        for (int i = 0; i < 3; i++) {
            assertEquals(50 + 120 * i, boxes[4 * i], 8);
            assertEquals(70, boxes[4 * i + 1], 8);
            assertEquals(60, boxes[4 * i + 2], 16);
            assertEquals(160, boxes[4 * i + 3], 16);
        }
        // Pixel (140, 150) lies between the first finger (x 50 to 110) and the second (x 170 to
        // 230).
        assertEquals((byte) 255, out[150 * width + 140]);   // between fingers: whitened
        // A limit of 2 caps the count at 2 even though three fingers are present.
        assertEquals(2, alg.fingerSegment(hand, width, height, 2, boxes, out));

        byte[] finger = new byte[width * height];
        // singleFingerSegment returns one finger and writes its size into the shared w and h,
        // about 60 x 160.
        assertEquals(1, alg.singleFingerSegment(hand, width, height, finger, w, h));
        assertEquals(60, w[0], 16);
        assertEquals(160, h[0], 16);

        byte[] fir = new byte[width * height];
        byte[] templates = new byte[3 * 1024];
        assertEquals(3, alg.makeFIRISO2005FMMultiple(hand, width, height, 4, boxes, 10, WSQ, fir, size));
        assertEquals(3, alg.createTemplateFMFIRISO2005(fir, 4, templates));
        // The first finger of the multi-finger ISO 2005 record unmakes to the size of the first
        // box.
        assertUnmadeFinger(alg.unmakeFIR(fir, back, w, h, dpi, type), boxes);
        assertEquals(3, alg.makeFIRANSI2009FMMultiple(hand, width, height, 4, boxes, 10, JPEG2000, fir, size));
        assertEquals(3, alg.createTemplateFMFIRANSI2009(fir, 4, templates));
        // ANSI 2009 multi-finger records are refused by the ISO 2011 template call with -100013.
        assertEquals(-100013, alg.createTemplateFMFIRISO2011(fir, 4, templates));

        Arrays.fill(hand, (byte) 240);
        // With the fingers painted over in background grey, segmentation and multi-finger record
        // building both return negative values.
        assertTrue(alg.fingerSegment(hand, width, height, 4, boxes, out) < 0);
        assertTrue(alg.makeFIRISO2011FMMultiple(hand, width, height, 4, boxes, 10, WSQ, fir, size) < 0);
    }

    private void assertUnmadeFinger(int ret, int[] boxes) {
        assertEquals(0, ret);
        assertEquals(boxes[2], w[0]);
        assertEquals(boxes[3], h[0]);
    }
}
