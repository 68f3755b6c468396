/*
 * Drives an SM228 module on the in-memory bus through SM228SpiApi, with MxSpiDriver as the
 * transport and MxSpiProtocolImplSM228 framing requests over that same driver. The module is
 * plugged in at a device path and the driver is pointed at that path before the device is opened;
 * then the device info, finger detection and the image are checked against what the module holds.
 */
package com.lanmelix.driver.spi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.driver.FingerModule;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.sm228.MxSpiProtocolImplSM228;
import com.lanmelix.driver.uart.api.FPR220UartApiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SM228 over SPI (not chosen by FingerApiFactory), in its own framing (MxSpiProtocolImplSM228). */
@RunWith(RobolectricTestRunner.class)
public class SM228SpiApiTest {

    @Test
    public void readsItsInfoSeesTheFingerAndReadsItsImage() {
        // Empties the shared bus first, so a module left by another test cannot answer at this
        // path.
        FingerModule.BUS.clear();
        FingerModule module = new FingerModule("SM228-V1.0", "SM228", 208, 288).plugInto("/dev/spidev1.0");
        MxSpiDriver driver = new MxSpiDriver();
        driver.setCom("/dev/spidev1.0");
        SM228SpiApi api = new SM228SpiApi(driver, new MxSpiProtocolImplSM228(driver));
        assertTrue(api.openDevice() >= 0);
        assertEquals("SM228", api.getDeviceInfo().getData());
        assertFalse(api.detectFinger().getData());
        // Giving the module a frame only after the first detectFinger is what turns detection from
        // false to true.
        module.finger = FPR220UartApiTest.ridges(true, 208, 288);
        assertTrue(api.detectFinger().getData());
        assertArrayEquals(module.finger, api.getImage().getData().data);
        assertEquals(0, api.closeDevice());
    }
}
