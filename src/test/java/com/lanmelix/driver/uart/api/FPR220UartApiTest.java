/*
 * Runs FPR220UartApi against a FingerModule plugged into a temporary file that serves as the
 * serial port. The tests cover image upload, enroll and verify, firmware upgrade and the template
 * store. Each test builds the module, plugs it in at a path and sets the API to that path before
 * opening, since the API reaches the module only through that path. ridges gives frames that
 * differ only in orientation, so one orientation enrolls and the other fails to match.
 */
package com.lanmelix.driver.uart.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerModule;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.fpr220.MxUartProtocolFPR220;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The FPR220 over UART (not chosen by FingerApiFactory): built and opened as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class FPR220UartApiTest {

    /**
     * Each test gets a fresh folder, so port files such as ttyHSL2 never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Ridges 8 px apart, across or along: the two score 0 against each other. */
    public static byte[] ridges(boolean vertical, int w, int h) {
        // One byte per pixel, row by row, so index i is column i % w of row i / w.
        byte[] frame = new byte[w * h];
        for (int i = 0; i < frame.length; i++) {
            // Brightness swings 128 ± 100 with a period of 8 px (π/4 per pixel); vertical stripes
            // vary along the row, horizontal ones down the column. For example, column 2 gives 128
            // + 100·sin(π/2) = 228, which is stored as the byte -28.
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
        // Horizontal ridges now replace the enrolled vertical ones, so the same slot gives the
        // not-matched status word.
        assertEquals(FingerModule.SW_NOT_MATCHED, api.verify(1, 5).getSw1());
        assertEquals(0, api.closeDevice());
    }

    /** The module on a port of its own, and the API set to that port. */
    private FPR220UartApi plugIn(FingerModule module) throws Exception {
        String port = folder.newFile("ttyHSL2").getPath();
        module.plugInto(port);
        FPR220UartApi api = new FPR220UartApi();
        api.setComPath(port);
        return api;
    }

    @Test
    public void upgradeSendsTheFirmwareInPiecesAndTheModuleRefusesAShortOne() throws Exception {
        FingerModule module = new FingerModule("FPR220-V1.0", "FPR220", 256, 180);
        FPR220UartApi api = plugIn(module);
        // Opening for upgrade is not enough for the size to be accepted; the module takes it only
        // after enterUpgradeMode.
        assertEquals(0, api.openDeviceForUpgrade());
        assertFalse(api.sendFirmwareSize(600).isSuccess());
        assertTrue(api.enterUpgradeMode().isSuccess());
        assertEquals("FPR220-V1.0", api.getControllerVersion().getData());

        // A 20 × 30 frame is 600 bytes; its content does not matter, only that the module keeps it
        // byte for byte.
        byte[] firmware = ridges(true, 20, 30);
        List<String> progress = new ArrayList<>();
        assertTrue(api.sendFirmwareSize(firmware.length).isSuccess());
        assertTrue(api.sendFirmware(firmware, (sent, total) -> progress.add(sent + "/" + total)).isSuccess());
        assertTrue(api.downloadFirmwareOver().isSuccess());
        // Three progress calls for 600 bytes: the firmware goes out in three pieces, each
        // reporting pieces sent and the total.
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), progress);
        assertArrayEquals(firmware, module.firmware);

        assertTrue(api.enterUpgradeMode().isSuccess());
        // Declaring 600 bytes but sending only 500 leaves the transfer short, and the module
        // reports this only when the download is closed.
        assertTrue(api.sendFirmwareSize(600).isSuccess());
        assertTrue(api.sendFirmware(Arrays.copyOf(firmware, 500), null).isSuccess());
        assertEquals(FingerModule.SW_BAD_PARAMETER, api.downloadFirmwareOver().getSw1());
    }

    @Test
    public void storeCountFollowsTheStoredTemplatesAndAKeyExportWithNoSlotIsRefused() throws Exception {
        FingerModule module = new FingerModule("FPR220-V1.0", "FPR220", 256, 180);
        module.finger = ridges(true, 256, 180);
        FPR220UartApi api = plugIn(module);
        assertEquals(0, api.openDevice());
        // The reported count drops by one for each stored template, from 1000 to 999 after slot 1
        // is enrolled.
        assertEquals("1000", api.getStoreMaxNumber().getData());
        assertTrue(api.enroll(1, 5, false).isSuccess());
        assertEquals("999", api.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999}, api.getStoreMaxNumber(null).getData());

        // the RSA export (72) as the FPR220's protocol frames it, with no slot number
        int port = MxUartConnector.open(api.getComPath(), api.getBaudRate());
        // An anonymous subclass reaches the protocol's setPort and request, sending command 72
        // with an empty payload in place of a slot number.
        MxResult<byte[]> export = new MxUartProtocolFPR220() {
            MxResult<byte[]> withNoSlot() {
                setPort(port);
                return request(72, NULL_BYTES, WRITE_TIMEOUT);
            }
        }.withNoSlot();
        assertEquals(FingerModule.SW_BAD_PARAMETER, export.getSw1());
    }
}
