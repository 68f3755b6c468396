/*
 * Feeds FpImageUtils.decodeBytes a BMP built by FingerAlgAPI and checks that it gives back the
 * exact grey pixels, size and tag. Raw, tiny or null input gives null. WSQ and JPEG 2000 buffers
 * compressed by the algorithm itself are decoded too, and truncated data is refused with a
 * negative code or null.
 */
package com.brivetec.finger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmelix.algorithm.FingerAlgAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** decodeBytes turns an 8-bit BMP into its gray pixels; headerless data is not an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FpImageUtilsTest {

    @Test
    public void decodesABmpToItsGrayPixels() {
        int width = 5, height = 3;
        byte[] raw = new byte[width * height];
        for (int i = 0; i < raw.length; i++) {
            // Pixel i holds i * 17, so the fifteen pixels run 0, 17, ... 238, all distinct.
            raw[i] = (byte) (i * 17);
        }
        // A row 5 bytes wide is padded to 8 bytes in the BMP, so 3 rows take 24 bytes after the
        // 1078-byte header: 1102 in all.
        byte[] bmp = new byte[1078 + 8 * height];
        FingerAlgAPI alg = new FingerAlgAPI();
        alg.convertRawToBMP(raw, width, height, bmp);
        MxImage image = FpImageUtils.decodeBytes(bmp, alg);
        assertEquals(width, image.width);
        assertEquals(height, image.height);
        assertArrayEquals(raw, image.data);
        assertEquals("image/bmp", image.tag);
    }

    @Test
    public void rawOrShortDataIsNoImage() {
        byte[] raw = new byte[256];
        Arrays.fill(raw, (byte) 0x80);
        // 256 bytes of 0x80 carry no header, so they are not taken as an image. The 3-byte and
        // null inputs also give null rather than throwing.
        assertNull(FpImageUtils.decodeBytes(raw, new FingerAlgAPI()));
        assertNull(FpImageUtils.decodeBytes(new byte[3], new FingerAlgAPI()));
        assertNull(FpImageUtils.decodeBytes(null, new FingerAlgAPI()));
    }

    @Test
    public void wsqAndJpeg2000FromTheAlgorithmDecode() {
        byte[] raw = Frames.finger(true);
        FingerAlgAPI alg = new FingerAlgAPI();
        byte[] wsq = new byte[raw.length];
        int[] size = new int[1];
        // Output buffers are sized to the raw frame; size[0] receives the real length, and only
        // that many bytes are passed on.
        assertEquals(0, alg.compressWSQ(raw, Frames.WIDTH, Frames.HEIGHT, 500, 10, wsq, size));
        MxImage image = FpImageUtils.decodeBytes(Arrays.copyOf(wsq, size[0]), alg);
        assertEquals("WSQ", image.tag);
        assertEquals(Frames.WIDTH, image.width);
        assertEquals(Frames.HEIGHT, image.height);
        // a cut WSQ is no image
        assertNull(FpImageUtils.decodeWSQ(Arrays.copyOf(wsq, 10), alg));

        byte[] jp2 = new byte[raw.length];
        assertEquals(0, alg.compressJPEG2000(raw, Frames.WIDTH, Frames.HEIGHT, 500, 10, jp2, size));
        byte[] back = new byte[raw.length];
        int[] w = new int[1], h = new int[1], dpi = new int[1];
        assertEquals(0, alg.decompressJPEG2000(jp2, size[0], back, w, h, dpi));
        assertEquals(Frames.WIDTH, w[0]);
        assertEquals(500, dpi[0]);
        // Handing the decoder 100 bytes of the stream gives -100013, the same code the WSQ decoder
        // returns for JPEG 2000 data.
        assertEquals(-100013, alg.decompressJPEG2000(jp2, 100, back, w, h, dpi));
        assertEquals(-100013, alg.decompressWSQ(jp2, size[0], back, w, h, dpi));
    }
}
