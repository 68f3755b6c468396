package org.zz.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivetec.finger.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Live-finger and residual detection; authorisation is refused, detection answers only behind it. */
@RunWith(RobolectricTestRunner.class)
public class LFDTest {

    private static final int W = Frames.WIDTH, H = Frames.HEIGHT;
    private final byte[] finger = Frames.finger(true), blank = new byte[W * H];

    @Test
    public void authorisationIsRefusedSoNothingInitialises() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(LFDResidualApi.authAlg(context) < 0);
        assertEquals(LFDResidualApi.authAlg(context), LFDResidualApi.init());
        assertFalse(LFDResidualApi.isInited());
        int[] result = {7};
        assertTrue(LFDResidualApi.fingerLiveWithLevel(finger, W, H, 1, result) < 0);
        assertEquals(7, result[0]);
        assertTrue(LFDResidualApi93.authAlg(context) < 0);
        assertTrue(LFDResidualApi93.init() < 0);
        assertTrue(LFDResidualApi92.authAlg(context, true) < 0);
        assertTrue(LFDResidualApi92.init() < 0);
        assertFalse(LFDResidualApi92.isInited());
        // the SM92 wrapper has no guard of its own: the library answers an error, not a score
        assertTrue(LFDResidualApi92.fingerLiveWithScore(finger, W, H, result) < 0);
        assertTrue(LFDResidualApi92.fingerResidualWithLevel(finger, W, H, 1, result) < 0);
        assertEquals(7, result[0]);
    }

    @Test
    public void behindTheAuthorisationDetectionReadsTheFrame() {
        ReflectionHelpers.setStaticField(LFDResidualApi.class, "authAlg", 0);
        ReflectionHelpers.setStaticField(LFDResidualApi93.class, "authAlg", 0);
        ShadowLiveFingerDetecion.authorised = true;
        try {
            // live: a finger's ridges cover the frame, a blank frame is not live
            int[] onFinger = new int[1], onBlank = new int[1];
            assertEquals(0, LFDResidualApi.fingerLiveWithLevel(finger, W, H, 3, onFinger));
            assertEquals(0, LFDResidualApi93.fingerLiveWithLevel(blank, W, H, 3, onBlank));
            assertArrayEquals(new int[] {0, 1}, new int[] {onFinger[0], onBlank[0]});
            // residual: a faint frame reads as what a finger left on the glass, a finger's does not
            assertEquals(0, LFDResidualApi.fingerResidualWithLevel(finger, W, H, 3, onFinger));
            assertEquals(0, LFDResidualApi93.fingerResidualWithLevel(blank, W, H, 3, onBlank));
            assertArrayEquals(new int[] {0, 1}, new int[] {onFinger[0], onBlank[0]});
            // the SM92 wrapper has no guard of its own
            LFDResidualApi92.fingerLiveWithScore(finger, W, H, onFinger);
            LFDResidualApi92.fingerLiveWithScore(blank, W, H, onBlank);
            assertTrue(onFinger[0] + " > " + onBlank[0], onFinger[0] > onBlank[0]);
            // a frame shorter than its width and height is not read
            assertTrue(LFDResidualApi92.fingerLiveWithScore(new byte[W], W, H, onFinger) < 0);
        } finally {
            ReflectionHelpers.setStaticField(LFDResidualApi.class, "authAlg", -1);
            ReflectionHelpers.setStaticField(LFDResidualApi93.class, "authAlg", -1);
            ShadowLiveFingerDetecion.authorised = false;
        }
    }
}
