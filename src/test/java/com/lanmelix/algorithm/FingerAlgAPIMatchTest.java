/*
 * Checks the FingerAlgAPI matcher end to end on drawn frames. Each test turns frames into
 * 1024-byte templates with createTemplateISO, then asks verify, search or multiple-feature compare
 * whether two templates come from one finger; other tests check image quality and drawPointImg on
 * whole frames. Frames come from Frames.finger (a whorl and an arch) and from lines, which draws
 * straight ridges. again adds seeded noise, so a second laying of a finger differs from the first
 * but should still match. All tests share one FingerAlgAPI and the W x H size from Frames.
 */
package com.lanmelix.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brivetec.finger.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

/** FingerAlgAPI's verify, search, multiple-feature compare, quality and drawn points on sensor frames. */
@RunWith(RobolectricTestRunner.class)
public class FingerAlgAPIMatchTest {

    private static final int W = Frames.WIDTH, H = Frames.HEIGHT;
    private final FingerAlgAPI alg = new FingerAlgAPI();
    /**
     * Tests that draw on a frame work on a clone, so these stay as made and can be compared
     * against afterwards.
     */
    private final byte[] whorl = Frames.finger(true), arch = Frames.finger(false);

    /** Straight ridges 9 px apart at the given angle: a finger unlike the whorl and the arch. */
    private static byte[] lines(double degrees) {
        return lines(degrees, W, H, 100);
    }

    /** The same on a w x h frame, the ridges contrast grey levels above and below mid-grey. */
    private static byte[] lines(double degrees, int w, int h, int contrast) {
        double cos = Math.cos(Math.toRadians(degrees)), sin = Math.sin(Math.toRadians(degrees));
        byte[] raw = new byte[w * h];
        for (int i = 0; i < raw.length; i++) {
            // A sine of period 9 px taken across the ridges: x * sin - y * cos is a pixel's
            // distance perpendicular to them. At 90 degrees sin = 1 and cos = 0, so the value
            // depends on x alone and the ridges are vertical; at 0 degrees it depends on y alone.
            // With contrast 100 the values span 28..228, and with contrast 26 they span 102..154.
            raw[i] = (byte) (128 + contrast * Math.sin(2 * Math.PI * (i % w * sin - i / w * cos) / 9));
        }
        return raw;
    }

    /** The same finger laid again: the frame with some noise. */
    private static byte[] again(byte[] frame) {
        byte[] raw = frame.clone();
        // The fixed seed makes the noise, and so every match result, the same on each run.
        Random random = new Random(3);
        // nextInt(41) gives 0..40, so each pixel moves by -20..20. The pixel is read unsigned
        // through & 0xff, and the sum is clamped to 0..255 before it is stored.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) Math.max(0, Math.min(255, (raw[i] & 0xff) + random.nextInt(41) - 20));
        return raw;
    }

    private byte[] template(byte[] frame) {
        byte[] template = new byte[1024];
        // Any failure to create a template stops the test here, so it cannot show up later as a
        // wrong match result.
        assertEquals(0, alg.createTemplateISO(frame, W, H, template));
        return template;
    }

    @Test
    public void searchFindsTheFingerAmongThreeAndMissesAStranger() {
        // Three templates laid end to end, with record i starting at i * 1024; the search calls
        // are given this buffer with a count of 3.
        byte[] db = new byte[3 * 1024];
        byte[][] fingers = {whorl, arch, lines(90)};
        for (int i = 0; i < 3; i++) System.arraycopy(template(fingers[i]), 0, db, i * 1024, 1024);
        // The result is the zero-based record index, so the noisy arch is found at record 1.
        assertEquals(1, alg.searchTemplatesISO(db, 3, template(again(arch))));
        assertEquals(2, alg.searchTemplatesISO2011(db, 3, template(again(lines(90)))));
        // A 45-degree ridge pattern matches none of the three records.
        assertEquals(FingerAlgAPI.ERROR_ALG_SEARCH, alg.searchTemplatesISO(db, 3, template(lines(45))));
        assertTrue(alg.searchTemplatesISO(db, 3, new byte[1024]) < 0);
    }

    @Test
    public void verifyTellsTheSameFingerFromAnother() {
        byte[] first = template(whorl);
        // 0 means the two templates are judged to come from one finger.
        assertEquals(0, alg.verifyFingerPrintISO(first, template(again(whorl)), 3));
        assertNotEquals(0, alg.verifyFingerPrintISOV2011(first, template(arch), 3));
        assertNotEquals(0, alg.verifyFingerPrintISO(first, new byte[16], 3));
    }

    /** Faint ridges under light noise: some cells' coherence rounds up to the ridge threshold. */
    @Test
    public void aFaintFingersTemplateIsAcceptedByVerifySearchAndCompare() {
        // A frame size other than W x H, passed to each template call.
        int w = 203, h = 257;
        byte[] faint = new byte[1024], other = new byte[1024];
        // Contrast 26 keeps the ridges within 102..154, and the noise adds up to ±20 on top of
        // that, so the ridges are barely stronger than the noise.
        assertEquals(0, alg.createTemplateISO(again(lines(-35, w, h, 26)), w, h, faint));
        assertEquals(0, alg.createTemplateISO(lines(45, w, h, 100), w, h, other));
        assertEquals(0, alg.verifyFingerPrintISO(faint, faint, 3));
        // The exact code the 2011 verify is expected to give for two different fingers.
        assertEquals(-100011, alg.verifyFingerPrintISOV2011(faint, other, 3));
        // Here the one-record database is other and the probe is faint, so the search must miss.
        assertEquals(FingerAlgAPI.ERROR_ALG_SEARCH, alg.searchTemplatesANSI(other, 1, faint));
        // A template compared with itself scores 100.
        assertEquals(100, alg.compareTemplatesMultipleFeature(4, faint, faint));
    }

    @Test
    public void multipleFeatureCompareScoresTheSameFingerHigher() {
        byte[] first = template(whorl);
        int same = alg.compareTemplatesMultipleFeature(4, first, template(again(whorl)));
        int other = alg.compareTemplatesMultipleFeature(4, first, template(arch));
        // The message shows both scores if the check fails. A different finger must still score
        // zero or more; only the zeroed buffer checked next gives a negative result.
        assertTrue(same + " > " + other, same > other && other >= 0);
        assertTrue(alg.compareTemplatesMultipleFeature(4, first, new byte[1024]) < 0);
    }

    @Test
    public void qualityIsHigherForAFingerThanABlankAndPointsAreDrawnOnItsRidges() {
        byte[] blank = new byte[W * H];
        assertTrue(alg.getImageQuality(whorl, W, H) > alg.getImageQuality(blank, W, H));

        byte[] image = whorl.clone();
        assertEquals(0, alg.drawPointImg(image, W, H));
        // Drawing points changes the whorl's copy.
        assertFalse(Arrays.equals(whorl, image));
        assertEquals(0, alg.drawPointImg(blank, W, H));
        // A blank frame gets no points and stays all zero.
        assertTrue(Arrays.equals(new byte[W * H], blank));
        // A 10-byte buffer is far shorter than W x H and is refused.
        assertNotEquals(0, alg.drawPointImg(new byte[10], W, H));
    }

    /** Ridges that stop at x = 80 on white paper: each point covers a ridge pixel, none sits on the paper. */
    @Test
    public void pointsLandOnTheRidgesWhereTheyStopAtASharpEdge() {
        int w = 240;
        byte[] frame = lines(0, w, H, 100);
        // Horizontal ridges, then every pixel with x of 80 or more set to 255 as white paper.
        for (int i = 0; i < frame.length; i++) if (i % w >= 80) frame[i] = (byte) 255;
        byte[] image = frame.clone();
        assertEquals(0, alg.drawPointImg(image, w, H));
        assertFalse(Arrays.equals(frame, image));
        // Skipping the first row and the last row keeps each changed pixel's 3 x 3 neighbourhood
        // inside the buffer.
        for (int i = w + 1; i < image.length - w - 1; i++) {
            if (image[i] == frame[i]) continue;
            int dark = 0;
            // d / 3 - 1 is the row offset and d % 3 - 1 the column offset: d = 0 is up-left, d = 4
            // the pixel itself, d = 8 down-right. A pixel below 128 in the untouched frame counts
            // as ridge.
            for (int d = 0; d < 9; d++) if ((frame[i + (d / 3 - 1) * w + d % 3 - 1] & 0xff) < 128) dark++;
            assertTrue("point at " + i % w + ", " + i / w + " off the ridges", dark > 0);
        }
    }
}
