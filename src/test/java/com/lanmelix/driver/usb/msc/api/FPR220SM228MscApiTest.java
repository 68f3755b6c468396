/*
 * Runs the FPR220 and SM228 APIs over USB mass storage. Each uses an MxUsbScsiDriver found by the
 * factory's MSC vendor and product IDs, with MxMscProtocolImpl framing the commands. The shadow
 * USB connection puts one FingerModule on the bus per test. The APIs then read images, enroll and
 * verify, set a serial number and detect a finger against that module's state.
 */
package com.lanmelix.driver.usb.msc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.FingerModule;
import com.lanmelix.driver.uart.api.FPR220UartApiTest;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.ShadowModuleUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FPR220 and SM228 over USB mass storage (not chosen by FingerApiFactory), built as the SM92M is. */
@RunWith(RobolectricTestRunner.class)
public class FPR220SM228MscApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears the shared bus before plugging in, so the driver, which looks up the device by its
     * IDs, finds only this module.
     */
    private MxUsbScsiDriver plugIn(FingerModule module) {
        FingerModule.BUS.clear();
        ShadowModuleUsbConnection.plugIn(context, module, true);
        return new MxUsbScsiDriver(context, FingerApiFactory.MSC_VID, FingerApiFactory.MSC_PID);
    }

    @Test
    public void fpr220UploadsItsImageAndVerifiesTheEnrolledFinger() {
        // Over mass storage the FPR220 frame is 256 × 360, twice the 180 rows its UART test uses.
        FingerModule module = new FingerModule("FPR220-V1.0", "FPR220", 256, 360);
        module.finger = FPR220UartApiTest.ridges(true, 256, 360);
        MxUsbScsiDriver driver = plugIn(module);
        FPR220MscApi api = new FPR220MscApi(driver, new MxMscProtocolImpl(driver));
        assertEquals(0, api.openDevice());
        assertArrayEquals(module.finger, api.getImage().getData().data);
        assertTrue(api.enroll(1, 5, false).isSuccess());
        assertTrue(api.verify(1, 5).isSuccess());
        module.finger = FPR220UartApiTest.ridges(false, 256, 360);
        // Horizontal ridges against the enrolled vertical ones fail to verify.
        assertFalse(api.verify(1, 5).isSuccess());
    }

    @Test
    public void fpr220TakesASerialNumberAfterCheckingItsOwnVersion() {
        MxUsbScsiDriver driver = plugIn(new FingerModule("FPR220-V1.0", "FPR220", 256, 360));
        MxMscProtocolImpl protocol = new MxMscProtocolImpl(driver);
        FPR220MscApi api = new FPR220MscApi(driver, protocol);
        assertEquals(0, api.openDevice());
        assertTrue(api.setDeviceSerialNumber("FPR2200012").isSuccess());
        assertEquals("FPR2200012", api.getDeviceSerialNumber().getData());
        // The module reports version FPR220-V1.0, so a check against SM92M is refused; the status
        // word carries the bad-parameter code with 0x3000 set above it.
        assertEquals(0x3000 | FingerModule.SW_BAD_PARAMETER, protocol.checkVersion("SM92M").getSw1());
    }

    @Test
    public void sm228ReadsItsInfoAndSeesTheFinger() {
        FingerModule module = new FingerModule("SM228-V1.0", "SM228", 208, 288);
        MxUsbScsiDriver driver = plugIn(module);
        SM228MscApi api = new SM228MscApi(driver, new MxMscProtocolImpl(driver));
        assertEquals(0, api.openDevice());
        assertEquals("SM228", api.getDeviceInfo().getData());
        assertFalse(api.detectFinger().getData());
        // An all-zero frame still counts as a finger, so detection goes by a frame being present,
        // not by its content.
        module.finger = new byte[208 * 288];
        assertTrue(api.detectFinger().getData());
    }
}
