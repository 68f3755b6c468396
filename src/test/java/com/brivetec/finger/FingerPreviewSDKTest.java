/*
 * Launches FingerPreviewSDK on model FP08 with an activity and an init callback that records
 * result codes. The first test polls the FingerSDK log tag until the licence job writes "License
 * failed". It then checks that the callback never fired and that startPreview refuses. The second
 * test sets isInit itself and places a whorl frame on the sensor shadow. It waits for the first
 * frame's image and template, lifts the finger, and waits for a preview call with null. It then
 * checks a pixel and the template against the same frame.
 */
package com.brivetec.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.ixtavex.fingerprint.ShadowISOANSI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FingerPreviewSDK on the sensor stand-in; the licence is refused, previews run behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPreviewSDKTest {

    private FingerPreviewSDK launched(List<Integer> initResults) {
        // Lifting the finger first clears any frame a previous test left on the shadow. The model
        // is set before construction so the SDK sees it when it is built.
        ShadowFingerprintScanner.liftFinger();
        ShadowBuild.setModel("FP08");
        FingerPreviewSDK sdk = new FingerPreviewSDK(Robolectric.buildActivity(Activity.class).get(),
                (code, message) -> initResults.add(code));
        sdk.launch();
        return sdk;
    }

    @Test
    public void aRefusedLicenceLeavesThePreviewShut() throws Exception {
        List<Integer> initResults = new ArrayList<>();
        FingerPreviewSDK sdk = launched(initResults);
        long end = System.currentTimeMillis() + 10000;
        // The licence job runs off the test thread, so its end shows only in the log; the loop
        // checks every 20 ms for up to 10 s.
        while (ShadowLog.getLogsForTag("FingerSDK").stream().noneMatch(log -> log.msg.equals("License failed"))) {
            assertTrue("the licence job ends in \"License failed\"", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(List.of(), initResults);
        assertFalse(sdk.startPreview(FingerPreviewSDK.TEMPLEATES.GAT_1012_2019, (image, template) -> { }));
        sdk.release();
    }

    @Test
    public void behindTheLicenceThePreviewShowsWhatTheSensorServes() throws Exception {
        FingerPreviewSDK sdk = launched(new ArrayList<>());
        // Setting isInit directly takes the place of a licence that would succeed, which the
        // preview needs before startPreview accepts.
        sdk.isInit = true;
        byte[] frame = Frames.finger(true);
        ShadowFingerprintScanner.placeFinger(frame, Frames.WIDTH, Frames.HEIGHT);
        Object[] seen = new Object[2];
        CountDownLatch framed = new CountDownLatch(1), empty = new CountDownLatch(1);
        assertTrue(sdk.startPreview(FingerPreviewSDK.TEMPLEATES.GAT_1012_2019, (image, template) -> {
            // Only the first frame is kept. A null call counts only after a frame has been seen,
            // so it marks the lifted finger.
            if (image != null && framed.getCount() > 0) {
                seen[0] = image;
                seen[1] = template;
                framed.countDown();
            } else if (image == null && framed.getCount() == 0) {
                empty.countDown();
            }
        }));
        assertTrue(framed.await(10, TimeUnit.SECONDS));
        ShadowFingerprintScanner.liftFinger();
        assertTrue("no finger: preview(null, null)", empty.await(10, TimeUnit.SECONDS));
        sdk.release();

        Bitmap image = (Bitmap) seen[0];
        assertEquals(Frames.HEIGHT, image.getHeight());
        // Pixel (4, 9) must equal raw byte 9 * 256 + 4 = 2308. Both sides are masked to their low
        // 8 bits, the grey value.
        assertEquals(frame[9 * Frames.WIDTH + 4] & 0xff, image.getPixel(4, 9) & 0xff);
        byte[] template = ShadowISOANSI.template(frame, Frames.WIDTH, Frames.HEIGHT);
        assertNotNull(seen[1]);
        // The callback's template may be longer than the one built here, so only its first
        // template.length bytes are compared.
        assertTrue(Arrays.equals(template, Arrays.copyOf((byte[]) seen[1], template.length)));
    }
}
