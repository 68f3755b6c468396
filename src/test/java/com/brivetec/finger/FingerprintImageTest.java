/*
 * Round-trips a synthetic finger through FingerprintImage. fromBmp wraps a raw frame in an 8-bit
 * BMP and loads it. The image is converted to WSQ, JPEG 2000, PNG or JPEG and decoded again, and
 * difference measures how far each result drifts from the source. Size bounds check the
 * compression, and cut data must decode to null. The remaining tests cover the spot-coloured
 * bitmap and the ISO records that wrap WSQ or JPEG 2000.
 */
package com.brivetec.finger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanmelix.algorithm.FingerAlgAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** FingerprintImage's conversions: BMP in, WSQ / JPEG 2000 / JPEG / PNG out and back, the spot-coloured bitmap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintImageTest {

    private static FingerprintImage fromBmp(byte[] raw) {
        // The buffer is 1078 header bytes plus 256 * 360 = 92160 pixel bytes. Since 256 is a
        // multiple of 4, the BMP rows need no padding.
        byte[] bmp = new byte[1078 + Frames.WIDTH * Frames.HEIGHT];
        FingerAlgAPI.raw2Bmp(bmp, raw, Frames.WIDTH, Frames.HEIGHT);
        return FingerprintImage.fromData(bmp, FingerprintImage.IMAGE_FORMAT_BIT_PACKED);
    }

    /** Mean absolute grey difference between the decoded image and the source, checking size and dpi. */
    static double difference(byte[] raw, FingerprintImage back) {
        // Every decode must keep 256 x 360 and report 500 dpi before its pixels are compared.
        assertEquals(Frames.WIDTH, back.width);
        assertEquals(Frames.HEIGHT, back.height);
        assertEquals(500, back.dpi);
        double sum = 0;
        // Both bytes are masked to 0 to 255 so that, for example, 200 versus 10 counts as 190 and
        // not a signed difference.
        for (int i = 0; i < raw.length; i++) sum += Math.abs((raw[i] & 0xff) - (back.raw[i] & 0xff));
        return sum / raw.length;
    }

    @Test
    public void wsqAndJpeg2000RoundTrip() throws IOException {
        byte[] raw = Frames.finger(true);
        FingerprintImage image = fromBmp(raw);
        assertArrayEquals(raw, image.raw);

        byte[] wsq = image.convert2Wsq();
        assertTrue(FpImageUtils.isWSQ(wsq));
        // With 92160 raw bytes, the WSQ output must be under 46080 bytes, and its mean error under
        // 16 grey levels.
        assertTrue(wsq.length * 2 < raw.length);
        assertTrue(difference(raw, FingerprintImage.fromData(wsq, FingerprintImage.IMAGE_FORMAT_WSQ)) < 16);

        byte[] jp2 = image.convert2Jpeg2000();
        // JP2 signature box
        assertArrayEquals(new byte[]{0, 0, 0, 12, 'j', 'P', ' ', ' '}, Arrays.copyOf(jp2, 8));
        // The JPEG 2000 output must be under a tenth of the raw frame: fewer than 9216 bytes.
        assertTrue(jp2.length * 10 < raw.length);
        assertTrue(difference(raw, FingerprintImage.fromData(jp2, FingerprintImage.IMAGE_FORMAT_JPEG2000)) < 16);

        File file = File.createTempFile("finger", ".JP2");
        Files.write(file.toPath(), jp2);
        // Reading back the same bytes from a .JP2 file must decode just as close as fromData did.
        assertTrue(difference(raw, FingerprintImage.fromFile(file)) < 16);
        file.delete();

        // A WSQ cut to 10 bytes and a JPEG 2000 cut to 100 bytes both decode to null instead of a
        // partial image.
        assertNull(FingerprintImage.fromData(Arrays.copyOf(wsq, 10), FingerprintImage.IMAGE_FORMAT_WSQ));
        assertNull(FingerprintImage.fromData(Arrays.copyOf(jp2, 100), FingerprintImage.IMAGE_FORMAT_JPEG2000));
    }

    @Test
    public void pngIsExactAndJpegClose() {
        byte[] raw = Frames.finger(false);
        FingerprintImage image = fromBmp(raw);
        byte[] png = image.convert2Png();
        // PNG is lossless, so the mean difference must be exactly 0, and decodeBytes also recovers
        // the raw pixels with tag "image/png".
        assertEquals(0, difference(raw, FingerprintImage.fromData(png, FingerprintImage.IMAGE_FORMAT_PNG)), 0);
        MxImage decoded = FpImageUtils.decodeBytes(png, new FingerAlgAPI());
        assertEquals("image/png", decoded.tag);
        assertArrayEquals(raw, decoded.data);

        byte[] jpeg = image.convert2Jpeg();
        assertTrue(difference(raw, FingerprintImage.fromData(jpeg, FingerprintImage.IMAGE_FORMAT_JPEG)) < 8);
        // PNG bytes passed in as JPEG give null, so the declared format decides the decoder.
        assertNull(FingerprintImage.fromData(png, FingerprintImage.IMAGE_FORMAT_JPEG));
    }

    @Test
    public void coloredFingerprintTintsTheRidges() {
        byte[] raw = new byte[Frames.WIDTH * Frames.HEIGHT];
        // The frame is all white except one black pixel at (0, 0), so the ridge colour and the
        // untouched background can each be read from a single pixel.
        Arrays.fill(raw, (byte) 255);
        raw[0] = 0;
        Bitmap red = fromBmp(raw).getColoredFingerprint(1);
        // With spot colour 1 the dark pixel turns red while white stays white; spot colour 0
        // leaves it black.
        assertEquals(Color.RED, red.getPixel(0, 0));
        assertEquals(Color.WHITE, red.getPixel(1, 0));
        assertEquals(Color.BLACK, fromBmp(raw).getColoredFingerprint(0).getPixel(0, 0));
        // a spot colour the renderer has not: no bitmap
        assertNull(fromBmp(raw).getColoredFingerprint(4));
    }

    @Test
    public void isoRecordsHoldWsqOrJpeg2000() {
        FingerprintImage image = fromBmp(Frames.finger(true));
        FingerAlgAPI alg = new FingerAlgAPI();
        // decodeBytes recognises the ISO record and reports its payload as "FIR-WSQ" or
        // "FIR-JPEG2000" together with the frame's size.
        MxImage wsq = FpImageUtils.decodeBytes(image.convert2WsqCompressedIso(), alg);
        assertEquals("FIR-WSQ", wsq.tag);
        assertEquals(Frames.WIDTH, wsq.width);
        MxImage jp2 = FpImageUtils.decodeBytes(image.convert2Jpeg2000CompressedIso(), alg);
        assertEquals("FIR-JPEG2000", jp2.tag);
        assertEquals(Frames.HEIGHT, jp2.height);
    }
}
