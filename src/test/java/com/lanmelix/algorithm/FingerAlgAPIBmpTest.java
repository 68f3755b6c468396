package com.lanmelix.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

/** Raw image to 8-bit BMP and back, as FingerAlgAPI's callers convert them. */
@RunWith(RobolectricTestRunner.class)
public class FingerAlgAPIBmpTest {

    @Test
    public void rawToBmpAndBackKeepsEveryPixel() {
        // 0x18001 wide: rows padded by 3 bytes, and width bytes 0x01 0x80 0x01 in the header
        int width = 0x18001, height = 2, stride = width + 3;
        byte[] raw = new byte[width * height];
        new Random(7).nextBytes(raw);
        byte[] bmp = new byte[1078 + stride * height];
        FingerAlgAPI alg = new FingerAlgAPI();
        assertEquals(0, alg.convertRawToBMP(raw, width, height, bmp));
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(bmp.length, header.getInt(2));
        assertEquals(1078, header.getInt(10));

        byte[] back = new byte[raw.length];
        assertEquals(0, alg.convertBMPToRaw(bmp, width, height, back));
        assertArrayEquals(raw, back);
        int[] w = new int[1], h = new int[1];
        FingerAlgAPI.bmp2Raw(bmp, back, w, h);
        assertEquals(width, w[0]);
        assertEquals(height, h[0]);
    }

    @Test
    public void bmpToRawRefusesShortData() {
        int[] w = new int[1], h = new int[1];
        assertEquals(FingerAlgAPI.ERROR_PARAMETER, FingerAlgAPI.bmp2Raw(new byte[25], new byte[4], w, h));
        byte[] bmp = new byte[1078 + 8 * 2];
        FingerAlgAPI.raw2Bmp(bmp, new byte[10], 5, 2);
        assertEquals(FingerAlgAPI.ERROR_PARAMETER, FingerAlgAPI.bmp2Raw(bmp, new byte[9], w, h));
        // cut inside the last (padded) row
        assertEquals(FingerAlgAPI.ERROR_PARAMETER, FingerAlgAPI.bmp2Raw(Arrays.copyOf(bmp, 1078 + 10), new byte[10], w, h));
        // a top-down bitmap (height -2), with room for 254 rows, is refused
        bmp = Arrays.copyOf(bmp, 1078 + 8 * 254);
        ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN).putInt(22, -2);
        assertEquals(FingerAlgAPI.ERROR_PARAMETER, FingerAlgAPI.bmp2Raw(bmp, new byte[5 * 254], w, h));
    }
}
