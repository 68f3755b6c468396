/*
 * Captures three frames through captureBytes on model FP08: the same whorl twice, then an arch. It
 * checks that the template score and the bitmap score each rank the repeated whorl above the arch.
 * isInit is set right after launch, so capturing does not wait for a licence.
 */
package com.brivetec.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FingerSDK on the tablet's sensor stand-in, behind the licence (the test sets isInit). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerSDKTest {

    /**
     * One shared slot set holds status, bitmap and template. Each capture overwrites it, so the
     * test copies results into locals before the next capture.
     */
    private final Object[] captured = new Object[3];

    /**
     * The frame is placed before captureBytes so the first read finds a finger. Each capture waits
     * up to 10 s and must end with RESULT_OK.
     */
    private void capture(FingerSDK sdk, byte[] frame) throws InterruptedException {
        ShadowFingerprintScanner.placeFinger(frame, Frames.WIDTH, Frames.HEIGHT);
        CountDownLatch done = new CountDownLatch(1);
        sdk.captureBytes(FingerSDK.TEMPLEATES.GAT_1012_2019, (status, bytes, bitmap, template) -> {
            captured[0] = status;
            captured[1] = bitmap;
            captured[2] = template;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(FingerSDK.RESULT_OK, captured[0]);
    }

    @Test
    public void aFingerScoresHigherAgainstItselfThanAgainstAnother() throws Exception {
        ShadowBuild.setModel("FP08");
        FingerSDK sdk = new FingerSDK(Robolectric.buildActivity(Activity.class).get(), (code, message) -> { });
        sdk.launch();
        sdk.isInit = true;
        capture(sdk, Frames.finger(true));
        byte[] first = (byte[]) captured[2];
        Bitmap firstImage = (Bitmap) captured[1];
        capture(sdk, Frames.finger(true));
        byte[] again = (byte[]) captured[2];
        Bitmap againImage = (Bitmap) captured[1];
        capture(sdk, Frames.finger(false));
        // The SDK is released before comparing, so compareTemplateBytes and compareBitmap are
        // expected to work without an open sensor.
        sdk.release();

        FingerSDK.TEMPLEATES type = FingerSDK.TEMPLEATES.GAT_1012_2019;
        int same = sdk.compareTemplateBytes(type, first, again);
        int other = sdk.compareTemplateBytes(type, first, (byte[]) captured[2]);
        // The message shows both scores if the ranking fails.
        assertTrue(same + " > " + other, same > other);
        same = sdk.compareBitmap(firstImage, againImage);
        other = sdk.compareBitmap(firstImage, (Bitmap) captured[1]);
        assertTrue(same + " > " + other, same > other);
    }
}
