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

/** S7: decodeBytes turns an 8-bit BMP into its gray pixels; headerless data is not an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FpImageUtilsTest {

    @Test
    public void decodesABmpToItsGrayPixels() {
        int width = 5, height = 3;
        byte[] raw = new byte[width * height];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (i * 17);
        }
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
        assertNull(FpImageUtils.decodeBytes(raw, new FingerAlgAPI()));
        assertNull(FpImageUtils.decodeBytes(new byte[3], new FingerAlgAPI()));
        assertNull(FpImageUtils.decodeBytes(null, new FingerAlgAPI()));
    }
}
