package com.lanmelix.driver.uart.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.driver.FingerModule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S3 for the FPR220 over UART (not chosen by FingerApiFactory): built and opened as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class FPR220UartApiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Ridges 8 px apart, across or along: the two score 0 against each other. */
    public static byte[] ridges(boolean vertical, int w, int h) {
        byte[] frame = new byte[w * h];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (128 + 100 * Math.sin((vertical ? i % w : i / w) * Math.PI / 4));
        }
        return frame;
    }

    @Test
    public void imageComesUpWholeAndTheEnrolledFingerIsVerifiedOverThePort() throws Exception {
        String port = folder.newFile("ttyS1").getPath();
        // the driver reads a fixed 46080 bytes of image, with no width or height
        FingerModule module = new FingerModule("FPR220-V1.0", "FPR220", 256, 180).plugInto(port);
        module.finger = ridges(true, 256, 180);
        FPR220UartApi api = new FPR220UartApi();
        api.setComPathBaudRate(port, 115200);
        assertEquals(0, api.openDevice());
        assertEquals("FPR220", api.getDeviceInfo().getData());
        assertTrue(api.getImage().isSuccess());
        assertArrayEquals(module.finger, api.uploadImage().getData().data);

        assertTrue(api.enroll(1, 5, false).isSuccess());
        assertTrue(api.verify(1, 5).isSuccess());
        module.finger = ridges(false, 256, 180);
        assertEquals(FingerModule.SW_NOT_MATCHED, api.verify(1, 5).getSw1());
        assertEquals(0, api.closeDevice());
    }
}
