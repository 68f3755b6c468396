/*
 * Runs FingerApiFactory's FingerApi jobs against a FingerModule plugged into each bus: USB (plain
 * or mass storage), UART and SPI. Each test checks that the driver reports what the module holds:
 * its info, the frame on its sensor, its template store, files, serial number and baud rate.
 * unplugAll runs before each test and clears FingerModule.BUS along with the factory's static
 * hardware type and cached sensor. connect builds the api, points a UART wrapper at a temporary
 * file, and plugs the module in where that wrapper looks. Most tests loop over BUSES, so one
 * assertion covers all three transports.
 */
package com.lanmelix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.brivetec.finger.MxImage;
import com.ixtavex.fingerprint.ShadowISOANSI;
import com.lanmelix.bean.AESConfig;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.spi.FingerApiSpiWrapper;
import com.lanmelix.driver.uart.FingerApiUartWrapper;
import com.lanmelix.driver.uart.api.FPR220UartApi;
import com.lanmelix.driver.uart.api.FPR220UartApiTest;
import com.lanmelix.driver.usb.FingerApiUsbWrapper;
import com.lanmelix.driver.usb.msc.api.FPR220MscApi;
import com.lanmelix.driver.usb.msc.api.SM228MscApi;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.ShadowModuleUsbConnection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zz.jni.LFDResidualApi92;
import org.zz.jni.ShadowLiveFingerDetecion;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** FingerApiFactory's jobs over USB-VC, UART and SPI, run on the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerModuleJobsTest {

    private static final int[] BUSES = {FingerApiFactory.USB, FingerApiFactory.UART, FingerApiFactory.SPI};
    /** Small enough for SPI, which sends images split: 2 bytes a pixel under a 16-bit length. */
    private static final int W = 120, H = 150;
    /**
     * Expected frames that tests compare captured pixels against; the one test that needs a
     * partial finger copies WHORL before changing it.
     */
    private static final byte[] WHORL = finger(true), ARCH = finger(false);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A fresh temporary file per test, used as the UART device path.
     */
    private String uartPort;

    @Before
    public void unplugAll() throws IOException {
        FingerModule.BUS.clear();
        // These static fields outlive a test, so each is reset here; otherwise a hardware type or
        // sensor found in one test would carry into the next.
        FingerApiFactory.mHardwareType = 0;
        ReflectionHelpers.setStaticField(FingerApiFactory.class, "sensor", null);
        // A new file under the TemporaryFolder rule each time, so a module plugged into one test's
        // port is never seen by another.
        uartPort = folder.newFile("ttyHSL2").getPath();
    }

    /** Ridges 8 px apart over an oval pad, paper white around it: circling its centre, or arching across. */
    private static byte[] finger(boolean whorl) {
        byte[] frame = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // u and v are the pixel's offset from the centre, scaled by 48% of the width and
                // height. u * u + v * v > 1 is therefore outside an oval that nearly fills the
                // frame, and those pixels become paper white (255).
                double u = (x - W / 2.0) / (W * 0.48), v = (y - H / 2.0) / (H * 0.48);
                // d is what the ridges vary along. The radius from the centre gives rings (a
                // whorl); y bent by a 6 px sine of x gives wavy bands across (an arch).
                double d = whorl ? Math.hypot(x - W / 2.0, y - H / 2.0) : y + 6 * Math.sin(x / 20.0);
                // sin(d * pi / 4) repeats every 8 units of d, which gives the 8 px ridge spacing;
                // ridge pixels span 28..228.
                frame[y * W + x] = (byte) (u * u + v * v > 1 ? 255 : 128 + 100 * Math.sin(d * Math.PI / 4));
            }
        }
        return frame;
    }

    /** FingerApiFactory's FingerApi for the bus, the module (if any) plugged in where its wrapper looks. */
    static FingerApi connect(Context context, String uartPort, int bus, FingerModule module) {
        // connect has package access so the security tests can reuse it.
        FingerApi api = FingerApiFactory.getInstance(context, bus);
        if (bus == FingerApiFactory.UART) {
            ((FingerApiUartWrapper) api).setComPath(uartPort);
        }
        // USB modules go through ShadowModuleUsbConnection.plugIn with false, while
        // openMassStorage passes true. UART modules plug into the temporary file path, and SPI
        // modules plug into the wrapper's own getCom() path.
        if (module != null && bus == FingerApiFactory.USB) {
            ShadowModuleUsbConnection.plugIn(context, module, false);
        } else if (module != null) {
            module.plugInto(bus == FingerApiFactory.UART ? uartPort : ((FingerApiSpiWrapper) api).getCom());
        }
        return api;
    }

    private FingerApi open(int bus, FingerModule module) {
        FingerApi api = connect(context, uartPort, bus, module);
        // The test fails unless openDevice returns 0.
        assertEquals(0, api.openDevice());
        return api;
    }

    private static FingerModule sm8ym(byte[] finger) {
        FingerModule module = new FingerModule("SM-811-V1.2", "SM8YM fingerprint module", W, H);
        // A null finger means nothing is on the sensor; tests use this to make captures fail.
        module.finger = finger;
        return module;
    }

    @Test
    public void openReadsTheModulesInfoOnEachBus() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, sm8ym(null));
            assertEquals("SM8YM fingerprint module", api.getDeviceInfo().getData());
            assertEquals("SM-811-V1.2", api.getDeviceInternalVersion().getData());
            // Stored count over capacity: none of the 1000 pages is in use after opening.
            assertEquals("0/1000", api.getStoreMaxNumber().getData());
            assertTrue(api.algHandshakeInit().isSuccess());
            assertTrue(api.algHandshakeFree().isSuccess());
        }
    }

    @Test
    public void closedUartModuleNoLongerAnswers() {
        for (String version : new String[]{"SM-811-V1.2", "SM-92MS-V1.0", "SM-93M-V3.0"}) {
            FingerApi api = open(FingerApiFactory.UART, new FingerModule(version, "module", W, H));
            assertTrue(api.getDeviceInfo().isSuccess());
            assertEquals(0, api.closeDevice());
            // After close, the same api gets no answer from the module.
            assertFalse(api.getDeviceInfo().isSuccess());
        }
    }

    @Test
    public void uartModuleKeepsASupportedBaudRateAndRefusesAnother() {
        for (String version : new String[]{"SM-811-V1.2", "SM-92MS-V1.0", "SM-93M-V3.0", "FPR220-V1.0"}) {
            // plugInto returns the module, so it is kept here to read baudRate later.
            FingerModule module = new FingerModule(version, "module", W, H).plugInto(uartPort);
            FingerApi api;
            if (version.startsWith("FPR220")) {
                // not chosen by FingerApiFactory: built as its callers do
                FPR220UartApi fpr220 = new FPR220UartApi();
                fpr220.setComPathBaudRate(uartPort, 115200);
                api = fpr220;
            } else {
                api = connect(context, uartPort, FingerApiFactory.UART, null);
            }
            assertEquals(0, api.openDevice());
            assertTrue(api.setDeviceBaudRate(57600).isSuccess());
            // Both supported rates succeed, and the module ends at the last one set.
            assertTrue(api.setDeviceBaudRate(115200).isSuccess());
            assertEquals(115200, module.baudRate);
            // An unsupported rate is refused and the module's rate stays 115200.
            assertFalse(api.setDeviceBaudRate(12345).isSuccess());
            assertEquals(115200, module.baudRate);
        }
    }

    @Test
    public void getImageReturnsTheFrameOnTheSensor() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, sm8ym(WHORL));
            MxResult<MxImage> image = api.getImage();
            if (bus == FingerApiFactory.UART) {
                // over UART the module captures and measures; the pixels come up on request
                assertEquals(ShadowISOANSI.area(WHORL, W, H), image.getData().tag);
                image = api.uploadImage();
            }
            assertArrayEquals(WHORL, image.getData().data);
            assertEquals(H, image.getData().height);
        }
        FingerModule sm93m = new FingerModule("SM-93M-V3.0", "SM93M", W, H);
        sm93m.finger = ARCH;
        // Latent level 0 turns off the latent check; the no-finger test below shows that this
        // version fails a capture with the check left on.
        CaptureConfig latentCheckOff = CaptureConfig.newInstance().setLatentLevel(0);
        assertArrayEquals(ARCH, open(FingerApiFactory.USB, sm93m).getImage(latentCheckOff).getData().data);
    }

    @Test
    public void enrolledFingerIsVerifiedAndFoundAnotherIsNot() {
        for (int bus : BUSES) {
            FingerModule module = sm8ym(WHORL);
            FingerApi api = open(bus, module);
            // Enrolls the live finger into page 5; searching pages 0..10 then finds it at 5.
            assertTrue(api.enroll(1, 5, false).isSuccess());
            assertTrue(api.verify(1, 5).isSuccess());
            assertEquals(5, (int) api.search(0, 10).getData());

            // A different frame on the sensor: verify reports SW_NOT_MATCHED in SW1 and search
            // fails.
            module.finger = ARCH;
            assertEquals(FingerModule.SW_NOT_MATCHED, api.verify(1, 5).getSw1());
            assertFalse(api.search(0, 10).isSuccess());
        }
    }

    @Test
    public void searchLooksAtTheStoredPagesFromStartToEnd() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, sm8ym(WHORL));
            api.enroll(1, 7, false);
            // The search range includes its end: 5..6 misses page 7, while 5..7 finds it.
            assertFalse(api.search(5, 6).isSuccess());
            assertEquals(7, (int) api.search(5, 7).getData());
            // buffer 1 now holds the live finger's template: a scratch buffer, no page of the store
            api.fingerEnroll(0, 2, false);
            // Pages 0..6 hold nothing, so this search fails.
            assertFalse(api.fingerSearch(2, 0, 6).isSuccess());
        }
    }

    @Test
    public void deletedSlotNoLongerVerifiesAndEraseEmptiesTheStore() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, sm8ym(WHORL));
            api.enroll(1, 5, false);
            api.enroll(1, 6, false);
            assertTrue(api.verify(1, 5).isSuccess());
            // Two pages are now in use.
            assertEquals("2/1000", api.getStoreMaxNumber().getData());
            assertTrue(api.fingerDelete(1, 5).isSuccess());
            // Once deleted, the page reads as an empty slot both to verify and to a second delete.
            assertEquals(FingerModule.SW_EMPTY_SLOT, api.verify(1, 5).getSw1());
            assertEquals(FingerModule.SW_EMPTY_SLOT, api.fingerDelete(1, 5).getSw1());
            assertTrue(api.fingerErase().isSuccess());
            assertEquals("0/1000", api.getStoreMaxNumber().getData());
        }
    }

    @Test
    public void identityIsReadBackAfterItIsSet() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, new FingerModule("SM-811-V1.2", "SM8YM", W, H));
            // Before anything is set, the first string is empty and the second is the module's
            // description.
            assertArrayEquals(new String[]{"", "SM8YM"}, api.getDeviceFactoryInfo().getData());
            assertTrue(api.setDeviceSerialNumber("FP-2026-0042").isSuccess());
            assertEquals("FP-2026-0042", api.getDeviceSerialNumber().getData());
        }
    }

    @Test
    public void fileWrittenIsReadBackAndGoneAfterItIsDeleted() {
        byte[] certificate = "-----BEGIN CERTIFICATE-----".getBytes(), ftm = "FTM 2026-12-01 PASS".getBytes();
        for (int bus : BUSES) {
            FingerModule module = sm8ym(null);
            FingerApi api = open(bus, module);
            // Location 2 returns the bytes written; after the delete, reading it gives
            // SW_EMPTY_SLOT.
            assertTrue(api.writeFileToDevice(2, certificate.length, certificate).isSuccess());
            assertArrayEquals(certificate, api.readFileFromDevice(2).getData());
            assertTrue(api.deleteFileFromDevice(2).isSuccess());
            assertEquals(FingerModule.SW_EMPTY_SLOT, api.readFileFromDevice(2).getSw1());
            // readFTM returns what the module keeps at file location 9.
            module.files.put(9, ftm);
            assertArrayEquals(ftm, api.readFTM().getData());
        }
        // an SM92MS keeps data by location too
        FingerModule sm92ms = new FingerModule("SM-92MS-V2.1", "SM92MS", W, H);
        FingerApiUsbWrapper usb = (FingerApiUsbWrapper) open(FingerApiFactory.USB, sm92ms);
        // The USB wrapper's own data jobs, tried on a module of another version plugged into USB.
        assertTrue(usb.writeData(3, certificate, certificate.length).isSuccess());
        assertArrayEquals(certificate, usb.readData(3).getData());
        assertTrue(usb.deleteData(3).isSuccess());
        assertEquals(FingerModule.SW_EMPTY_SLOT, usb.readData(3).getSw1());
    }

    @Test
    public void featureUploadedFromOneSlotDownloadsIntoAnother() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, sm8ym(WHORL));
            // The feature type is read from the module and passed back on each upload and
            // download.
            int type = api.getFeatureType().getData();
            api.enroll(1, 2, false);
            byte[] feature = api.uploadFeature(1, 2, type).getData();
            // The uploaded feature is exactly the template ShadowISOANSI makes from the sensor
            // frame.
            assertArrayEquals(ShadowISOANSI.template(WHORL, W, H), feature);

            // Downloading it into page 7 and uploading again returns it byte for byte, and the
            // live finger then verifies against page 7.
            assertTrue(api.downloadFeature(1, 7, type, feature).isSuccess());
            assertArrayEquals(feature, api.uploadFeature(1, 7, type).getData());
            assertTrue(api.verify(1, 7).isSuccess());
        }
    }

    @Test
    public void noFingerAndTheLatentCheckGiveTheSdksErrors() {
        for (int bus : BUSES) {
            FingerApi api = open(bus, sm8ym(null));
            // With TIMEOUT_TRY_ONCE and nothing on the sensor, capture ends at once with
            // ACQUISITION_TIMEOUT instead of waiting.
            assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(),
                    api.getImage(CaptureConfig.newInstance().setTimeout(CaptureConfig.TIMEOUT_TRY_ONCE)).getCode());
            assertEquals(FingerModule.SW_NO_FINGER, api.enroll(1, 5, false).getSw1());
        }
        // SM93M asks for the latent check by default; its licence (LFD authorisation) is refused
        FingerModule sm93m = new FingerModule("SM-93M-V3.0", "SM93M", W, H);
        sm93m.finger = WHORL;
        assertEquals(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(),
                open(FingerApiFactory.USB, sm93m).getImage().getCode());
    }

    @Test
    public void openFailsWithNoModuleOnTheBus() {
        // With nothing plugged in, each bus fails in its own way: NO_DEVICE over USB, -1 over SPI,
        // and FAILED_TO_READ_DATA over UART, where the port file exists but nothing answers.
        assertEquals(MxErrorCode.NO_DEVICE.getCode(), connect(context, uartPort, FingerApiFactory.USB, null).openDevice());
        assertEquals(-1, connect(context, uartPort, FingerApiFactory.SPI, null).openDevice());
        assertEquals(MxErrorCode.FAILED_TO_READ_DATA.getCode(),
                connect(context, uartPort, FingerApiFactory.UART, null).openDevice());
    }

    @Test
    public void usbOpensAfterAUartAttemptFoundNoModule() {
        // A UART open that found nothing must still leave the factory able to open over USB; open
        // fails the test otherwise.
        connect(context, uartPort, FingerApiFactory.UART, null).openDevice();
        open(FingerApiFactory.USB, sm8ym(null));
    }

    @Test
    public void usbOpenOffTheMainThreadGivesUpWhenNoPermissionAnswerComes() throws Exception {
        FingerApi api = connect(context, uartPort, FingerApiFactory.USB, sm8ym(WHORL));
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Revokes the app's permission for every attached device, so openDevice has to ask for it.
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).revokePermission(device, context.getPackageName());
        }
        // Runs openDevice on a worker thread. The 15 s bound on get makes the test fail instead of
        // hang if openDevice never gives up, and the result must be NO_PERMISSION.
        FutureTask<Integer> open = new FutureTask<>(api::openDevice);
        new Thread(open).start();
        assertEquals(MxErrorCode.NO_PERMISSION.getCode(), (int) open.get(15, TimeUnit.SECONDS));
    }

    /** An SM92M, the finger on it, plugged in as USB mass storage and opened through FingerApiFactory. */
    private FingerApi openMassStorage(FingerModule module) {
        module.finger = WHORL;
        ShadowModuleUsbConnection.plugIn(context, module, true);
        FingerApi api = FingerApiFactory.getInstance(context, FingerApiFactory.USB);
        // The same factory call as for a plain USB module; here the mass-storage module is what
        // gets opened.
        assertEquals(0, api.openDevice());
        return api;
    }

    @Test
    public void massStorageModuleRunsTheJobsOverScsi() {
        FingerModule module = new FingerModule("SM-92M-V1.0.8", "SM-92M", W, H);
        FingerApi api = openMassStorage(module);
        assertEquals("SM-92M", api.getDeviceInfo().getData());
        // the latent check, asked for by default, has its licence refused
        assertEquals(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), api.getImage().getCode());
        // With latent level 0 the same capture brings up the frame.
        assertArrayEquals(WHORL, api.getImage(CaptureConfig.newInstance().setLatentLevel(0)).getData().data);

        assertTrue(api.enroll(1, 5, false).isSuccess());
        assertEquals(5, (int) api.search(0, 10).getData());
        int type = api.getFeatureType().getData();
        byte[] feature = api.uploadFeature(1, 5, type).getData();
        // Only the first ShadowISOANSI.SIZE bytes of the uploaded feature are compared with the
        // template.
        assertArrayEquals(ShadowISOANSI.template(WHORL, W, H), Arrays.copyOf(feature, ShadowISOANSI.SIZE));
        assertTrue(api.downloadFeature(1, 7, type, feature).isSuccess());
        assertTrue(api.verify(1, 7).isSuccess());
        assertTrue(api.fingerDelete(1, 7).isSuccess());
        // On this bus SW1 comes back as the module's status ORed with 0x3000.
        assertEquals(0x3000 | FingerModule.SW_EMPTY_SLOT, api.verify(1, 7).getSw1());
        assertTrue(api.setDeviceSerialNumber("FP-2026-0042").isSuccess());
        assertEquals("FP-2026-0042", api.getDeviceSerialNumber().getData());

        module.finger = ARCH;
        MxResult<Boolean> verify = api.verify(1, 5);
        // A mismatch gives INSTRUCTION_EXECUTION_EXCEPTION, with SW_NOT_MATCHED in the same 0x3000
        // form in SW1.
        assertEquals(MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION.getCode(), verify.getCode());
        assertEquals(0x3000 | FingerModule.SW_NOT_MATCHED, verify.getSw1());
        module.finger = null;
        // With no finger on the sensor, enroll's SW1 is 0x3010.
        assertEquals(0x3010, api.enroll(1, 6, false).getSw1());
        assertTrue(api.fingerErase().isSuccess());
        assertEquals("0/1000", api.getStoreMaxNumber().getData());
    }

    @Test
    public void massStorageTryOnceCaptureTakesOneFrame() {
        FingerModule module = new FingerModule("SM-92M-V1.0.8", "SM-92M", W, H);
        FingerApi api = openMassStorage(module);
        CaptureConfig once = CaptureConfig.newInstance().setLatentLevel(0).setTimeout(CaptureConfig.TIMEOUT_TRY_ONCE);
        assertArrayEquals(WHORL, api.getImage(once).getData().data);
        CaptureConfig original = CaptureConfig.newInstance().setLatentLevel(0).setTimeout(CaptureConfig.TIMEOUT_ORIGINAL_IMAGE);
        // TIMEOUT_ORIGINAL_IMAGE also brings up the frame at once.
        assertArrayEquals(WHORL, api.getImage(original).getData().data);
        module.finger = null;
        // With no finger, the try-once capture times out instead of waiting.
        assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(), api.getImage(once).getCode());
    }

    @Test
    public void massStorageCaptureWithNoDeadlineEndsOnceLiveFramesMatchTheRejections() {
        FingerModule module = new FingerModule("SM-92M-V1.0.8", "SM-92M", W, H);
        FingerApi api = openMassStorage(module);
        // the finger's top two thirds: enough area, too few ridges to pass as live at level 3
        module.finger = Arrays.copyOf(WHORL, WHORL.length);
        // Rows 100 onward are painted white; with H = 150, rows 100..149 become paper.
        Arrays.fill(module.finger, 100 * W, WHORL.length, (byte) 255);
        // Counts preview callbacks; it is an array so the lambda can change it.
        int[] frames = {0};
        CaptureConfig forever = CaptureConfig.newInstance().setLatentLevel(0).setLfdLevel(3)
                .setTimeout(CaptureConfig.TIMEOUT_FOREVER).setPreviewCallBack((fingerApi, config, image) -> {
                    // Each preview puts the whole finger back. The assertion stops the test if
                    // capture runs to a tenth frame.
                    module.finger = WHORL;
                    assertTrue("still capturing", ++frames[0] < 10);
                });
        // Lets the live-finger check run: the shadow's authorised flag is set, and
        // LFDResidualApi92's static authAlg and initState are set to 0. The finally block puts
        // back false and -1, so other tests keep seeing the licence refused.
        ShadowLiveFingerDetecion.authorised = true;
        ReflectionHelpers.setStaticField(LFDResidualApi92.class, "authAlg", 0);
        ReflectionHelpers.setStaticField(LFDResidualApi92.class, "initState", 0);
        try {
            assertArrayEquals(WHORL, api.getImage(forever).getData().data);
            // The callback ran exactly twice before capture returned the whole finger.
            assertEquals(2, frames[0]);
        } finally {
            ShadowLiveFingerDetecion.authorised = false;
            ReflectionHelpers.setStaticField(LFDResidualApi92.class, "authAlg", -1);
            ReflectionHelpers.setStaticField(LFDResidualApi92.class, "initState", -1);
        }
    }

    /** Capture under a session key (AES_DEVICE), the latent check (its licence refused) off. */
    private static CaptureConfig encrypted(String sessionKey) {
        AESConfig key = new AESConfig();
        key.setKey(sessionKey);
        return CaptureConfig.newInstance().setLatentLevel(0).setAESStatus(CaptureConfig.AES_DEVICE).setAESConfig(key);
    }

    @Test
    public void encryptedCaptureBringsUpTheFrameOnTheSensor() {
        // Sixteen characters, the key that the other encrypted-capture tests succeed with.
        CaptureConfig aes = encrypted("0123456789abcdef");
        for (String version : new String[]{"SM-811-V1.2", "SM-92MS-V2.1", "SM-93M-V3.0"}) {
            // Only the first version in the list is also run over SPI.
            for (int bus : version.startsWith("SM-811") ? BUSES : new int[]{FingerApiFactory.USB, FingerApiFactory.UART}) {
                FingerModule module = new FingerModule(version, "module", W, H);
                module.finger = WHORL;
                FingerApi api = open(bus, module);
                MxResult<MxImage> image = api.getImage(aes);
                if (bus == FingerApiFactory.UART) {
                    assertEquals(ShadowISOANSI.area(WHORL, W, H), image.getData().tag);
                    image = api.uploadImage();
                }
                assertArrayEquals(WHORL, image.getData().data);
                // enroll takes the same config, so the enrolled capture is encrypted too, and a
                // plain verify still matches it.
                assertTrue(api.enroll(1, 5, false, aes).isSuccess());
                assertTrue(api.verify(1, 5).isSuccess());
            }
        }
        FingerApi sm92m = openMassStorage(new FingerModule("SM-92M-V1.0.8", "SM-92M", W, H));
        assertArrayEquals(WHORL, sm92m.getImage(aes).getData().data);
        assertTrue(sm92m.enroll(1, 5, false, aes).isSuccess());
        // an FPR220 and an SM228 on mass storage, built as their callers do
        for (FingerModule module : new FingerModule[]{new FingerModule("FPR220-V1.0", "FPR220", 256, 360),
                new FingerModule("SM228-V1.0", "SM228", 208, 288)}) {
            module.finger = FPR220UartApiTest.ridges(true, module.width, module.height);
            ShadowModuleUsbConnection.plugIn(context, module, true);
            MxUsbScsiDriver driver = new MxUsbScsiDriver(context, FingerApiFactory.MSC_VID, FingerApiFactory.MSC_PID);
            // The module's bareImages flag picks which of the two mass-storage apis is built.
            FingerApi api = module.bareImages ? new FPR220MscApi(driver, new MxMscProtocolImpl(driver))
                    : new SM228MscApi(driver, new MxMscProtocolImpl(driver));
            assertEquals(0, api.openDevice());
            assertArrayEquals(module.finger, api.getImage(aes).getData().data);
        }
        // an FPR220 over UART, built as its callers do
        FingerModule fpr220 = new FingerModule("FPR220-V1.0", "FPR220", 256, 180).plugInto(uartPort);
        fpr220.finger = FPR220UartApiTest.ridges(true, 256, 180);
        FPR220UartApi uart = new FPR220UartApi();
        uart.setComPath(uartPort);
        assertEquals(0, uart.openDevice());
        // Over UART the encrypted capture still reports the area in tag; the pixels come from
        // uploadImage.
        assertEquals(ShadowISOANSI.area(fpr220.finger, 256, 180), uart.getImage(aes).getData().tag);
        assertArrayEquals(fpr220.finger, uart.uploadImage().getData().data);
        assertTrue(uart.enroll(1, 5, false, aes).isSuccess());
    }

    @Test
    public void sessionKeyThatDoesNotOpenIsRefused() {
        // ten bytes make no AES key: the module refuses it (bad parameter), the host never gets to try it
        CaptureConfig aes = encrypted("0123456789");
        for (int bus : BUSES) {
            // The refusal shows only at the end of the message, as the SW1 value the module
            // returned.
            assertTrue(open(bus, sm8ym(WHORL)).getImage(aes).getMsg().endsWith("SW1 RETURNS : " + FingerModule.SW_BAD_PARAMETER));
        }
        FingerApi sm92m = openMassStorage(new FingerModule("SM-92M-V1.0.8", "SM-92M", W, H));
        // Over mass storage the same status comes back ORed with 0x3000.
        assertTrue(sm92m.getImage(aes).getMsg().endsWith("SW1 RETURNS : " + (0x3000 | FingerModule.SW_BAD_PARAMETER)));
    }
}
